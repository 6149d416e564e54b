/*
 * Package-private contract for any object that can supply a URL string.
 */
package BrataZo;

interface URLProvider {

    String getUrl();

}

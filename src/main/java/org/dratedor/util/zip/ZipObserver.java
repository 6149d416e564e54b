/*
 * Told of each file ZipFiles adds, and asked whether to cancel.
 */
package org.dratedor.util.zip;

public interface ZipObserver {
    void currentFile(String absoluteFileName,String relativeFileName);
    void cancelOperation();
    boolean isCancelled();

}

/*
 * A stored word plus the offset of the next word sharing its code.
 */
package syrevo.spellchecker;

public class Node_D extends Node {

    int nextNodeOffset;
    String dataElement;
}

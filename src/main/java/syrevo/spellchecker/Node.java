/*
 * Base node record: its index-file position and a last-access stamp.
 */
package syrevo.spellchecker;

public class Node {

    int nodeOffset;
    long lastAccess;

    public String toString() {
	String returnString;
	returnString = "Node: " + nodeOffset + " Last Access: " + lastAccess;
	return returnString;
    }
}

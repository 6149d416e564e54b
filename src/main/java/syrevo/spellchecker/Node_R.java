/*
 * Root record holding 26 child offsets, one per letter A–Z, where zero means no child yet.
 */
package syrevo.spellchecker;

public class Node_R extends Node {

    int child[] = new int[26];

    public String toString() {
	String returnString;
	returnString = "Node_R: " + nodeOffset + " Children: ";
	int iPos = 0;
	while (iPos < 26) {
	    returnString = returnString + child[iPos] + " ";
	    iPos++;
	}
	return returnString;
    }
}

/*
 * Inner record: seven child offsets for digits 0–6 plus the first stored word's offset; zero means
 * none.
 */
package syrevo.spellchecker;

public class Node_S extends Node {

    int child[] = new int[7];
    int dataOffset;

    public String toString() {
	String returnString;
	returnString = "Node_S: " + nodeOffset + " Data: " + dataOffset +
	" Children: ";
	int iPos = 0;
	while (iPos < 7) {
	    returnString = returnString + child[iPos] + " ";
	    iPos++;
	}
	return returnString;
    }
}

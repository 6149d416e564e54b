/*
 * Holds a server message's number, size, ID and loaded message; entries are ordered and compared
 * by message number alone, so lists can be sorted and matched.
 */
package org.dratedor.server;

import java.util.Comparator;

import org.dratedor.util.Numbers;
import org.dratedor.util.Sort;

class MessageInfo implements Sort.Comparator, Comparator {
	int num;
	int size;
	String id;
	javax.mail.Message message;

	/**
	 * Parses a line of the form "number size", e.g. "3 1200" gives num 3 and size 1200; when there
	 * is no space after the first character, both stay 0.
	 */
	public MessageInfo(String toParse) {
		int space = toParse.indexOf(' ');

		if(space > 0) {
			this.num = Numbers.intValue(toParse.substring(0, space).trim());
			size = Numbers.intValue(toParse.substring(space + 1).trim());
		}
	}

	public MessageInfo(int num, int size) {
		this.num = num;
		this.size = size;
	}

	public int getNumber() { return num; }
	public int getSize() { return size; }

	public String getID() { return id; }
	public javax.mail.Message getMessage() { return message; }

	public void setSize(int size) { this.size = size; }
	public void setID(String id) { this.id = id; }
	public void setMessage(javax.mail.Message msg) { this.message = msg; }

	public int compareTo(Object info) {
		return num - ((MessageInfo)info).num;
	}

	public int compare(Object obj1, Object obj2) {
		return ((MessageInfo)obj1).compareTo((MessageInfo)obj2);
	}

	public boolean equals(Object info) {
		return ((MessageInfo)info).num == num;
	}

	/**
	 * Sets the ID on the first entry whose number matches and returns true, or returns false if
	 * none matches.
	 */
	public static boolean updateID(MessageInfo[] info, int num, String id) {
		for(int i = 0; i < info.length; i++)
			if(info[i].num == num) {
				info[i].setID(id);
				return true;
			}

		return false;
	}
}

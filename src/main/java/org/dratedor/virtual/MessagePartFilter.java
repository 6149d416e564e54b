package org.dratedor.virtual;

import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Base of the criteria that look for words in a part of the message (headers, body, sender): the
 * part matches when it contains any entry of the match list, ignoring case. The entries are edited
 * in one text field, separated by commas.
 */
public abstract class MessagePartFilter implements VirtualFilter {
	private static Logger log = Logger.getLogger(MessagePartFilter.class.getName());

	/**
	 * Entries are trimmed, lower-cased and non-empty, which matches relies on. An empty list never
	 * matches.
	 */
	private String[] matchList = new String[0];
	/**
	 * Transient, so the editor is not saved. It is null until editFilter builds it.
	 */
	private transient TextField field;

	public MessagePartFilter() {
	}

	/**
	 * @return true if the text contains any entry of the match list, ignoring case
	 */
	protected boolean matches(String text) {
		if (text == null)
			return false;
		// Lower-case text is compared with lower-case entries, which makes the match
		// case-insensitive.
		String lower = text.toLowerCase();
		for (int i = 0; i < matchList.length; i++) {
			if (lower.indexOf(matchList[i]) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Sets the entries to look for; empty entries are dropped.
	 */
	public void setMatchList(String[] list) {
		ArrayList<String> entries = new ArrayList<String>();
		for (int i = 0; i < list.length; i++) {
			String s = list[i].trim().toLowerCase();
			if (s.length() > 0)
				entries.add(s);
		}
		matchList = entries.toArray(new String[entries.size()]);
		if (log.isDebugEnabled())
			log.debug(getClass().getName() + " matches " + entries);
	}

	/**
	 * Adds a single text field holding the entries, separated by commas.
	 */
	public void editFilter(Panel container) {
		// Joined with commas, so the text splits back into the same entries in the listener below.
		field = new TextField(String.join(", ", matchList), 30);
		field.addTextListener(new TextListener() {
			public void textValueChanged(TextEvent evt) {
				// Every edit re-parses the whole field. StringTokenizer skips empty tokens such as
				// ",,".
				StringTokenizer tok = new StringTokenizer(field.getText(), ",");
				String[] list = new String[tok.countTokens()];
				for (int i = 0; i < list.length; i++)
					list[i] = tok.nextToken();
				setMatchList(list);
			}
		});
		container.add(field);
	}

	public void clear() {
		// The field is null when the editor was never built.
		matchList = new String[0];
		if (field != null)
			field.setText("");
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Read in writeExternal order, a count and then the entries. setMatchList normalises them
		// again.
		String[] list = new String[in.readInt()];
		for (int i = 0; i < list.length; i++)
			list[i] = in.readUTF();
		setMatchList(list);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// writeUTF limits each entry to 65535 encoded bytes.
		out.writeInt(matchList.length);
		for (int i = 0; i < matchList.length; i++)
			out.writeUTF(matchList[i]);
	}

}

/*
 * Matches message body text against the match list inherited from MessagePartFilter, with a flag
 * that also takes in attachments. Small messages without the flag are scanned straight from the
 * file; the rest go through PopFileProcedure. The flag gets its own checkbox in the editor and is
 * serialized before the inherited state.
 */
package org.dratedor.virtual;

import dalviro.mailer.PopFileProcedure;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.dratedor.mail.Message;
import org.dratedor.util.ResourceManager;

public class BodyFilter extends MessagePartFilter {
	/**
	 * Switches PopFileProcedure's attachment handling on and also bypasses the fast path.
	 */
	private boolean full;

	public boolean filterMessage(Message item) {
		if (!full && item.getSize() < 50000) {
			// read in quickly
			try {
				int size = (int)item.getFile().length();
				// Caps the scan at 256 KiB, that is 262144 bytes.
				if (size > 256 << 10) {
					size = 256 << 10;
				}
				InputStream in = new FileInputStream(item.getFile());
				try {
					byte[] buf = new byte[size];
					int off = 0;
					while (off < size) {
						off += in.read(buf, off, size-off);
					}
					// Each byte becomes one char with a zero high byte.
					String msg = new String(buf, 0);
					buf = null; // encourage collection
					// The body begins after the first empty line, two newlines in a row; without
					// one the message fails.
					int endHeader = msg.indexOf("\n\n");
					if (endHeader == -1) {
						return false;
					}
					return matches(msg.substring(endHeader+2));
				} finally {
					in.close();
				}
			} catch (IOException x) {
				return false;
			}
		}
		PopFileProcedure msg = new PopFileProcedure();
		msg.setHandleAttachments(full);
		return matches(msg.getLineText(item.getFile()));
	}

	public void editFilter(Panel container) {
		super.editFilter(container);
		// Keeps the editor the superclass put at index 0, re-adding it in the centre with the
		// checkbox below.
		Component comp = container.getComponent(0);
		container.removeAll();
		container.setLayout(new BorderLayout());
		container.add(comp, BorderLayout.CENTER);
		final Checkbox cb = new Checkbox(
			ResourceManager.current().getString("vf.body.full"), full);
		cb.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				full = cb.getState();
			}
		});
		container.add(cb, BorderLayout.SOUTH);
	}

	public void readExternal(ObjectInput in) 
		throws IOException, ClassNotFoundException {
		// Stored inverted and ahead of the superclass data; writeExternal uses the same order.
		full = !in.readBoolean();
		super.readExternal(in);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(!full);
		super.writeExternal(out);
	}

	public String getDescriptionID() {
		return "vf.body";
	}

	public int getComplexity() { return full ? 300 : 200; }

	static final long serialVersionUID = -1385598810919906681L;
}

/*
 * Selects messages by one colour code, by the replied flag, or by having any colour code at all.
 * The editor shows one radio checkbox per choice, each with a flag image and a label from the
 * account settings. The chosen index is kept in code and serialized as a single int.
 */
package org.dratedor.virtual;

import dalviro.mailer.ColorCodeList;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;

import org.dratedor.gui.ImageCanvas;
import org.dratedor.mail.Message;
import org.dratedor.util.AccountSettings;

public class ColorCodeFilter implements VirtualFilter {
 /**
  * Default labels, indexed by the value held in code: 0 to 5 are colour codes, followed by the two
  * special choices.
  */
 private static final String[] defDesc =
   {"None", "Priority 1", "Priority 2", "Priority 3", "Priority 4",
    "Priority 5",
    "Replied",
    "Any color" };

 private static final int REPLIED = 6;
	// ... index to above
 private static final int ANY = 7;
 /**
  * Index of the selected choice; values 0 to 5 are compared with the message colour code, while
  * REPLIED and ANY test flags instead.
  */
 private int code;

 private transient Checkbox noneCheckbox;

 public void clear() {
  code = 0;
  noneCheckbox.setState(true);
 }

 public boolean filterMessage(Message item) {
  switch (code) {
	  case REPLIED:
		  return item.isReplied();
	  case ANY:
		  return (item.getColorCode() != 0);
	  default:
		  return item.getColorCode() == code;
  }
  // NOTREACHED
 }

 public void editFilter(Panel container) {
  AccountSettings profile = AccountSettings.getCurrentInstance();
  container.setLayout(new GridLayout(3,3));
  Toolkit tkt = container.getToolkit();
  String[] imgs = ColorCodeList.flag;
  CheckboxGroup group = new CheckboxGroup();
  for (int i=0; i < defDesc.length; ++i) {
   Panel p = new Panel();
   p.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
   container.add(p);
   Component img = null;
   // Choices 1 to 6 show flag image i-1; a malformed URL leaves img null so the placeholder is
   // used.
   if (i>0 && i < 7) {
	try {
	 img = new ImageCanvas(tkt.getImage(new URL(imgs[i-1])));
	} catch (MalformedURLException x) { }
   }
   if (img == null) {
		img = new Label();
		img.setSize(1,1);
		// Placeholder with an arbitrary size
   }
   p.add(img);
   String desc =
    profile.getColorCodeDescription(i);
   if (desc == null || desc.length() == 0) {
    desc = defDesc[i];
   }
   // Labels over 12 characters are cut to 10 plus an ellipsis, so a 15-character name shows as 13.
   if (desc.length() > 12) {
    desc = desc.substring(0,10) + "...";
   }
   final Checkbox cb = new Checkbox(desc, group, false);
   if (i == 0) {
    noneCheckbox = cb;
   }
   p.add(cb);
   // Copied to a final local so each listener records its own checkbox's index.
   final int nr = i;
   cb.addItemListener(new ItemListener() {
	public void itemStateChanged(ItemEvent evt) {
	 if (cb.getState()) {
	  code = nr;
	 }
	}
   });
  }
 }

 public String getDescriptionID() {
  return "vf.is.colorcoded";
 }

 public void readExternal(ObjectInput in) 
	throws IOException, ClassNotFoundException {
  code = in.readInt();
 }

 public void writeExternal(ObjectOutput out) throws IOException {
  out.writeInt(code);
 }

 public int getComplexity() { return 10; }

	static final long serialVersionUID = -2242357517844341546L;
}

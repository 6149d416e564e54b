/*
 * Selects messages whose size is at least a minimum entered in kilobytes; the minimum is held and
 * serialized in bytes as one int.
 */
package org.dratedor.virtual;

import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.dratedor.gui.TextFieldInt;
import org.dratedor.mail.Message;
import org.dratedor.util.Numbers;

public class IsLargerFilter implements VirtualFilter {
 private int minimumSize;
 private transient TextField fld;

 public void clear() {
  minimumSize = 0;
  fld.setText("");
 }

 public boolean filterMessage(Message item) {
  // Inclusive: a message exactly at the minimum passes.
  return (item.getSize() >= minimumSize);
 }

 public void editFilter(Panel container) {
  fld = new TextFieldInt(8);
  // A zero minimum shows as an empty field; otherwise it shows whole kilobytes, rounded down.
  if (minimumSize > 0) {
   fld.setText(String.valueOf(minimumSize / 1024));
  }
  container.add(fld);
  fld.addTextListener(new TextListener() {
   public void textValueChanged(TextEvent evt) {
    String txt = fld.getText();
    // Each text change rewrites the minimum: typing 50 sets 51200 bytes.
    minimumSize = 1024 * Numbers.intValue(txt);
   }
  });
  container.add(new Label("Kbytes"));
 }

 public String getDescriptionID() {
  return "vf.larger";
 }

 public void readExternal(ObjectInput in) 
       throws IOException, ClassNotFoundException {
  minimumSize = in.readInt();
 }

 public void writeExternal(ObjectOutput out) throws IOException {
  out.writeInt(minimumSize);
 }

 public int getComplexity() { return 20; }

	static final long serialVersionUID = -5571795185185921655L;
}

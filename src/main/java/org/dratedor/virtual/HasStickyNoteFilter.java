/*
 * Selects messages that carry a non-empty sticky note. It holds no settings, so clear, editing and
 * serialization do nothing and no data is written.
 */
package org.dratedor.virtual;

import java.awt.Panel;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.dratedor.mail.Message;

public class HasStickyNoteFilter implements VirtualFilter {
 public void clear() { }

 public boolean filterMessage(Message item) {
  // A null notes string and an empty one both fail.
  return (item.notes != null && item.notes.length() > 0);
 }

 public void editFilter(Panel container) { }

 public String getDescriptionID() {
  return "vf.has.stick";
 }

 public void readExternal(ObjectInput in) 
       throws IOException, ClassNotFoundException { }

 public void writeExternal(ObjectOutput out) throws IOException { }

 public int getComplexity() { return 5; }

	static final long serialVersionUID = 800933024438353602L;
}

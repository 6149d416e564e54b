/*
 * Matches the message's header lines, read one at a time from its file, against the inherited
 * match list, stopping at the first line that matches.
 */
package org.dratedor.virtual;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.dratedor.mail.Message;

public class HeaderFilter extends MessagePartFilter {
 public boolean filterMessage(Message item) {
  try {
   // read each line until blank line
   DataInputStream in  = new DataInputStream
    (new BufferedInputStream(new FileInputStream(item.getFile()), 4096));
   try {
    boolean b;
    while (true) {
     String s = in.readLine();
     // An empty line ends the header and end of file ends the scan; either without a match, or any
     // IOException, fails the filter.
     if (s == null || s.length() == 0) {
      return false;
     }
     b = matches(s);
     if (b)
      return b;
    }
   } finally {
    in.close();
   }
  } catch (IOException x) {
   return false;
  }
 }

 public String getDescriptionID() { return "vf.headers"; }

 public int getComplexity() { return 100; }

	static final long serialVersionUID = 8981767338103947458L;
}

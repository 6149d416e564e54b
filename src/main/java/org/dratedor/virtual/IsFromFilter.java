/*
 * Matches the message's sender field against the inherited match list; the array constructor
 * installs a preset list unless given null.
 */
package org.dratedor.virtual;

import org.dratedor.mail.Message;

public class IsFromFilter extends MessagePartFilter {
 public IsFromFilter() {
 }

 public IsFromFilter(String[] match) {
  if (match != null) {
   setMatchList(match);
  }
 }

 public boolean filterMessage(Message item) {
  return matches(item.from);
 }

 public String getDescriptionID() { return "vf.is.from"; }

 public int getComplexity() { return 40; }

	static final long serialVersionUID = 4931850463011374051L;
}

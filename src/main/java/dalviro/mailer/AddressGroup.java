/*
 * Group of member nicknames, stored upper-cased and without duplicates, plus a nickname, a full
 * name, a shortlist flag and two caller-set indexes. A group is filled from a record line by
 * parseGroupRecord or from another group by copy. equals matches nickname and name
 * case-insensitively, while compareTo checks every field and every member in order,
 * case-sensitively.
 */
package dalviro.mailer;

import java.util.Vector;

import org.dratedor.util.ResourceManager;

public class AddressGroup {
  private String nickname="";
  private String fullname="";
  private int groupIndex;
  private int listIndex;
  private boolean shortlist;
  /**
   * Vector of member Strings; add upper-cases each entry.
   */
  private Vector member;
  private static final ResourceManager rm = ResourceManager.current();

  //---------------------------------------------------------------------------
  AddressGroup() {
    member = new Vector();
  }

  //---------------------------------------------------------------------------
  AddressGroup(String a) {
    this();
    parseGroupRecord(a);
  }

  //---------------------------------------------------------------------------
  /** Ueberschreibt equals (Nickname und Name, ohne Gross-/Kleinschreibung) */
  public boolean equals(Object obj) {
  if (obj instanceof AddressGroup) {
    if(obj == this) {
        return true;
    } else {

		AddressGroup ag = (AddressGroup) obj;

		if(nickname.equalsIgnoreCase(ag.nickname) && fullname.equalsIgnoreCase(ag.fullname)) {
			return true;
		} else {
			return false;
		}
	}
  } else {
	  // Any non-group object falls through to Object identity, which here is always false.
	  return super.equals(obj);
  }
 }

  //---------------------------------------------------------------------------
  public void changeGroupNickname(String old, String val)
  {
    // Exact, case-sensitive match: since members are upper case, old must be upper case to be
    // found. val is stored as given.
    int spot = member.indexOf(old);
    if(spot >= 0) {
      member.setElementAt(val, spot);
    }
  }

  //---------------------------------------------------------------------------
  public int getGroupIndex()
  {
    return groupIndex;
  }

  //---------------------------------------------------------------------------
  public int getListIndex()
  {
    return listIndex;
  }

  //---------------------------------------------------------------------------
  public void setGroupIndex(int val)
  {
    groupIndex = val;
  }

  //---------------------------------------------------------------------------
  public void setListIndex(int val)
  {
    listIndex = val;
  }

  //---------------------------------------------------------------------------
  public void decListIndex()
  {
    listIndex--;
  }

  //---------------------------------------------------------------------------
  public int size()
  {
    return member.size();
  }

  //---------------------------------------------------------------------------
  public String getName()
  {
    // Fills fullname with the nickname plus the localized "group" word and stores it, so later
    // equals and compareTo calls see the derived name.
    if((fullname == null) || (fullname.length() == 0))
      fullname = nickname + " " + rm.getString("group");
    return fullname;
  }

  //---------------------------------------------------------------------------
  public String getNickname()
  {
    return nickname;
  }

  //---------------------------------------------------------------------------
  public boolean getShortlist()
  {
    return shortlist;
  }

  //---------------------------------------------------------------------------
  public void setName(String a)
  {
    fullname = a;
  }

  //---------------------------------------------------------------------------
  public void setNickname(String a)
  {
    nickname = a;
  }

  //---------------------------------------------------------------------------
  public void setShortlist(boolean a)
  {
    shortlist = a;
  }

  //---------------------------------------------------------------------------
  public String get(int i)
  {
    String a = null;
    // Returns null for an index past the end; a negative index throws from Vector.
    if(i < member.size())
      a = (String)member.elementAt(i);
    return a;
  }

  //---------------------------------------------------------------------------
  public boolean remove(String a)
  {
    // Upper-cased and trimmed before removal; returns false if no member matched.
    return member.removeElement(a.toUpperCase().trim());
  }

  //---------------------------------------------------------------------------
  public void clear()
  {
    member.removeAllElements();
  }

  //---------------------------------------------------------------------------
  public boolean add(String a)
  {
    boolean ret_code = false;
    // Upper-casing makes the duplicate check case-insensitive; false means the member was already
    // present.
    a = a.toUpperCase();
    if(member.indexOf(a) < 0) {
      member.addElement(a);
      ret_code = true;
    }
    return ret_code;
  }

  //---------------------------------------------------------------------------
  public void parseGroupRecord(String s)
  {
    int spot = 0;
    // Skips the record's first six characters, so a shorter string throws. After them, "Team</B>
    // [TEAM] shortlist" gives name "Team", nickname "TEAM", shortlist true. A missing marker
    // leaves the later fields unchanged.
    s = s.substring(6);
    spot = s.indexOf("</B>");
    if(spot >= 0) {
      fullname = s.substring(0, spot).trim();
      s = s.substring(spot + 4);
      spot = s.indexOf('[');
      if(spot >= 0) {
        s = s.substring(spot + 1);
        spot = s.indexOf(']');
        if(spot >= 0) {
          nickname = s.substring(0, spot);
          s = s.substring(spot + 1).trim();
          shortlist = s.equalsIgnoreCase("shortlist");
        }
      }
    }
  }

  //---------------------------------------------------------------------------
  public void copy(AddressGroup g)
  {
    nickname = g.getNickname();
    // getName on g may store a default name into g as a side effect.
    fullname = g.getName();
    shortlist = g.getShortlist();
    clear();
    for(int i=0; i<g.size(); i++)
      add(g.get(i));
  }

  //---------------------------------------------------------------------------
  public boolean compareTo(AddressGroup g)
  {
    // Returns a boolean, not an ordering. Unlike equals, it is case-sensitive and also compares
    // shortlist and members position by position.
    boolean ret_code = true;
    if((g.getShortlist() != shortlist) || (g.size() != size())
        || (nickname.compareTo(g.getNickname()) != 0)
        || (fullname.compareTo(g.getName()) != 0))
      ret_code = false;
    else {
      for(int i=0; i<size(); i++)
        if(get(i).compareTo(g.get(i)) != 0) {
          ret_code = false;
          break;
        }
    }
    return ret_code;
  }

}

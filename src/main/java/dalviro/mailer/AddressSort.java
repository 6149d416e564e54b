/*
 * Orders Address entries by the column chosen with type. Nickname and full name go through
 * compare(String,String), which first rewrites each name according to style. Email is compared
 * lower-cased, organization as is, and an unknown type makes every pair equal.
 */
package dalviro.mailer;

import org.dratedor.util.Sort;

public class AddressSort implements Sort.Comparator {
  /**
   * style 0 puts first names first, 1 last names first, 3 the last surname word first; any other
   * value compares names unchanged.
   */
  private int type,style;

  //---------------------------------------------------------------------------
  /** @param type is 0: nickname, 1: fullname, 2: email, 3 org. */
  AddressSort(int type, int style) {
    this.type = type;
    this.style = style;
  }

  //---------------------------------------------------------------------------
  public int compare(Object a, Object b) {
    Address _a = (Address) a;
    Address _b = (Address) b;
    int val = 0;

    switch (type) {
      case 0:
      // Nicknames are lower-cased and then also reordered by style.
      val = compare(_a.nickname.toLowerCase(),_b.nickname.toLowerCase());
      break;
      case 1:
      val = compare(_a.getFullnameText(),_b.getFullnameText());
      break;
      case 2:
      val = _a.email.toLowerCase().compareTo(_b.email.toLowerCase());
      break;
      case 3:
      val = _a.getOrgText().compareTo(_b.getOrgText());
      break;
    }
    return val;
  }

  //---------------------------------------------------------------------------
  public int compare(String ao, String bo) {
    String a = ao;
    String b = bo;
    if(style == 0) {
      a = firstNameFirst(ao);
      b = firstNameFirst(bo);
    } else if(style == 1) {
      a = lastNameFirst(ao);
      b = lastNameFirst(bo);
    } else if(style == 3) {
      a = lastPartOfLastNameFirst(ao);
      b = lastPartOfLastNameFirst(bo);
    }
    // Plain String.compareTo, so upper case sorts before lower case.
    return a.compareTo(b);
  }

  //---------------------------------------------------------------------------
  public String firstNameFirst(String s)
  {
    int spot = 0;
    s = s.trim();
    spot = s.indexOf(',');
    if(spot != -1)
      s = s.substring(spot + 1).trim() + " " + s.substring(0, spot).trim();
    return s;
  }

  //---------------------------------------------------------------------------
  public String lastNameFirst(String s)
  {
    int spot = 0;
    s = s.trim();
    spot = s.indexOf(',');
    if(spot == -1) {
      // "John Doe" becomes "Doe, John"; text already containing a comma is kept.
      spot = s.lastIndexOf(' ');
      if(spot != -1)
        s = s.substring(spot + 1) + ", " + s.substring(0, spot);
    }
    return s;
  }

  //---------------------------------------------------------------------------
  public String lastPartOfLastNameFirst(String s)
  {
    int spot = 0;
    s = s.trim();
    spot = s.indexOf(',');
    if(spot == -1) {
      spot = s.lastIndexOf(' ');
      if(spot != -1)
        s = s.substring(spot + 1) + ", " + s.substring(0, spot);
    }
    else {
      // With a comma, the last word before it moves to the end: "Van Doe, John" gives space index
      // 3, so "Doe, John Van".
      spot = s.substring(0, spot).lastIndexOf(' ');
      if(spot != -1)
        s = s.substring(spot + 1) + " " + s.substring(0, spot);
    }
    return s;
  }

}

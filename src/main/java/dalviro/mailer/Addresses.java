/*
 * Converts between address lists and header text. toString joins addresses with commas.
 * doParseAddresses scans the text character by character, splitting at commas outside quotes and
 * parentheses, and lets an entry start with a "Tag:" prefix that sets its header mode. Display
 * parsing stops at 100 entries and appends a "More..." marker.
 */
package dalviro.mailer;

import java.util.ArrayList;
import java.util.Vector;

import org.dratedor.mail.EMailAddress;

public class Addresses {  
  private static final int maxAddresses=100;  
  public static String toString(Vector v)
    {
	EMailAddress[] a= new EMailAddress [v.size()];
	v.copyInto(a);
	return toString(a);
  }

  public static String toString(EMailAddress[] a) {
    // Null gives an empty string; each element is rendered through its own toString.
    if (a==null) return "";
    StringBuffer buf=new StringBuffer();
    String sep="";
    for (int i=0;i<a.length;i++) {
      buf.append(sep).append(a[i]);
      sep=",";
    }
    return buf.toString();
  }
  

  // tag is an address header like to: cc: at in normal case
  public static EMailAddress[] parseAddressesForDisplay(String mode, String tag)
  {
	return doParseAddresses(mode,tag,maxAddresses, false);
  }
  
  public static EMailAddress[] parseAddresses(String mode, String tag)
  {
	return doParseAddresses(mode,tag,-1, false);
  }
  
  public static EMailAddress[] parseAddresses(String mode, String tag, boolean replaceMode) {
  	return doParseAddresses(mode,tag,-1, replaceMode);
  }
  
  private static EMailAddress[] doParseAddresses(String tagMode, String tag,
      int maxAddr, boolean replaceMode)
  {
    ArrayList list=new ArrayList();
    boolean lookForTag=true,quoteOn=false;
    String mode=tagMode;
    int start=-1;
    int count=0;
    int commentLevel=0;
    int l=tag.length();

    for (int i=0;i<l;i++) {
      char c=tag.charAt(i);
      // Whitespace and control characters before an entry are skipped; start marks the first real
      // character.
      if(start==-1) {
        if(c<=' ')
          continue;
        start=i;
      }
      // Parentheses nest; commas inside them don't split, and text after a comment can't be a tag.
      if(c=='(') {
        commentLevel++;
        lookForTag=false;
      }
      else if(c==')') {
        commentLevel--;
        lookForTag=false;
      }

      if(commentLevel==0) {
        // A quote toggles quoting unless preceded by a backslash.
        if(c=='"' && (i==0||tag.charAt(i-1)!='\\')) {
          quoteOn=!quoteOn;
          lookForTag=false;
        }
        if(!quoteOn) {
          if(c==':') {
            if(lookForTag) {
              // A colon before any space, quote or comment makes a tag. "To: x@y" gives mode "To:
              // " and entry "x@y". Mode resets after each entry, so the tag covers only that
              // entry.
              mode=tag.substring(start,i+1)+" ";
              start=i+1;
              lookForTag=false;
            }
          }
          else if(c==' ' && i!=l-1)
            lookForTag=false;
          else if(c==',' || i==l-1) {
            // At the last character j moves past it so it is included; the loop then trims
            // trailing whitespace.
            int j=i;
            if(i==l-1) j++;
            for(;j>start && tag.charAt(j-1)<=' '; j--) ;
            if(j!=start) {
              // replaceMode discards any tag found inside the entry.
              if(replaceMode)
              	mode = tagMode;
              list.add(new EMailAddress(mode,tag.substring(start,j).trim()));
              // With the display limit of 100, the 100th entry is followed by "More..." and
              // parsing stops, giving 101 elements. A limit of -1 is never reached.
              if(++count==maxAddr) {
                list.add(new EMailAddress(mode,"More..."));
                break;
              }
              lookForTag=true;
              mode=tagMode;
            }
            start=-1;
          }
        }
      }
    }

    // Returns null, not an empty array, when no address was found.
    if (list.size()==0) return null;
    EMailAddress[] res=new EMailAddress[list.size()];
    return (EMailAddress[]) list.toArray(res);
  }
}

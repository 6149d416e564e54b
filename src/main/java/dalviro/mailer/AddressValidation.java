/*
 * Checks a header's address text. validateAddresses turns line breaks into spaces and parses the
 * text with Addresses, then checkAddressList walks each entry and collects accepted ones in
 * validatedAddresses. Entries without '@' are looked up as nicknames in the parent's address book
 * and, with expandNicks, replaced by their addresses. Other bare names are kept as newsgroups,
 * turned into newsgroups, rejected, or confirmed by a dialog according to account settings. The
 * return value tells whether the user cancelled, and isValid whether every entry was accepted.
 */
package dalviro.mailer;

import java.awt.Frame;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;

public class AddressValidation {

  private static Logger log = Logger.getLogger (AddressValidation.class.getName());

  private boolean validAddresses;


  private Frame parentFrame;
  private MailerFrame parent;

  private String originalAddresses;
  /**
   * Created only in the constructor, so results from repeated calls on one object accumulate.
   */
  private Vector validatedAddresses;

  private static final ResourceManager rm = ResourceManager.current();


  public AddressValidation(Frame parent_frame, MailerFrame mailer) {
    parentFrame=parent_frame;
    parent = mailer;
    originalAddresses="";
    validatedAddresses=new Vector();
  }

  public final boolean isValid() {
    return validAddresses;
  }

  public final int getAddressCount() {
    return validatedAddresses.size();
  }

  public final EMailAddress[] getValidated() {
    EMailAddress[] a=new EMailAddress[validatedAddresses.size()];
    validatedAddresses.copyInto(a);
    return a;
  }

  public final String getValidatedAsString() {
    return Addresses.toString(getValidated());
  }

  //
  // validate addresses.
  // For normal address header fields (to, cc etc), pass "To:"
  //

  public boolean validateAddresses(String mode, String addresses, boolean expandNicks) {
    return validateAddresses(mode, addresses, expandNicks, false);
  }
  
  public boolean validateAddresses(String mode, String addresses, boolean expandNicks,
      boolean replaceMode) {
    if (log.isDebugEnabled()) { log.debug("validateAddresses( " + addresses + " )"); }
    originalAddresses=addresses;
    String addr=originalAddresses;
    
    // Folded header lines become one line so the parser sees a single list.
    addr=addr.replace('\r',' ').replace('\n',' ').trim();
    
    if (log.isDebugEnabled()) { log.debug("{0}");}
    EMailAddress[] addrList=Addresses.parseAddresses(mode,addr, replaceMode);
    if (log.isDebugEnabled()) { log.debug("{1}");}
    return checkAddressList(addrList,expandNicks);
  }

  private  boolean checkAddressList(EMailAddress[] addrList, boolean expandNicks) {
    // Text with no addresses returns true without touching validAddresses or the list.
    if(addrList == null) return true;
    if (log.isDebugEnabled()) { log.debug("checkAddressList()"); }
    boolean prompt=AccountSettings.getCurrentInstance().isPromptAddress();
    boolean dotIsNews=AccountSettings.getCurrentInstance().isNewsGroup();
    boolean ret_code=true;

    boolean cancel=false;
    for(int i=0; i<addrList.length && !cancel; i++) {
      boolean accepted=true;

      EMailAddress a=addrList[i];

      if (log.isDebugEnabled()) { log.debug(" name is "+a.getName()); }

      String address=a.getAddress();
      // Blank entries and those containing '@' skip all checks and are accepted.
      if(address.trim().length()>0 && address.indexOf('@')<0) {

        AddressNickname nick=AddressBook.lookupNickname(parent.addrbook,a);
        if (log.isDebugEnabled()) { log.debug("nname is "+nick.name); }

        // A lookup with null addresses means the name is not a nickname.
        if(nick.addresses==null) {

          if (log.isDebugEnabled()) { log.debug(" it's not a nickname"); }
          if(a.isNews())
            ; // newsgroup addresses are accepted as they are
          else if(dotIsNews && address.indexOf('.')>0)
            a=a.copy("Newsgroups:");
          else if(prompt && parentFrame==null)
            accepted=false;
          else if(prompt) {
            YesNoDialog msgbox=new YesNoDialog(parentFrame,
                rm.getString("nickname.not.found1")+a+rm.getString("nickname.not.found2")+rm.getString("nickname.not.found3"),
                true);
            // Cancel stops the loop and makes the method return false; otherwise the yes or no
            // answer decides acceptance.
            if(msgbox.isCanceled()) {
              cancel=true;
              ret_code=false;
            }
            else
              accepted=msgbox.isYes();
          }
        } else {
          if (log.isDebugEnabled()) { log.debug(" it's a nickname"); }

          // Expanded addresses are added unchecked, and continue skips adding the nickname itself.
          // Without expandNicks the nickname entry is added as typed.
          if(expandNicks) {
            EMailAddress[] alist=nick.addresses;
            for(int j=0; j<alist.length; j++)
              validatedAddresses.addElement(alist[j]);
            continue;
          }
        }
      }

      if(accepted)
        validatedAddresses.addElement(a);
      else
        ret_code=false;
    }

    // False if any entry was rejected or the dialog was cancelled; the return value reflects only
    // cancel.
    validAddresses=ret_code;
    return !cancel;
  }


}

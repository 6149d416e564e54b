package dalviro.mailer;

import org.apache.log4j.Logger;
import org.dratedor.mail.EMailAddress;

/**
 * One entry of an address book: the nickname it is addressed by, its e-mail address and the
 * person's details. AddressBook reads and writes the fields as they are, one table cell each, so
 * every text field starts as "" and never holds null. The folder is the sent folder of mail to
 * this entry, the persona the one to send it as.
 */
public class Address {
    private static Logger log = Logger.getLogger(Address.class.getName());

    public String nickname = "";
    public String email = "";
    public String fullname = "";
    public String groups = "";
    public String alert = "";
    public String folder = "";
    public String notes = "";
    public String title = "";
    public String org = "";
    public String postal = "";
    public String phone = "";
    public String fax = "";
    public String persona = "";
    public boolean shortlist;

    /**
     * Position of the entry in its book's list; AddressBook.removeAddress moves the later entries
     * up by one.
     */
    public int listindex;

    public Address() {
    }

    /**
     * The entry as an address of a message header, the full name as its display name.
     *
     * @param mode the header mode, e.g. "To:"
     */
    public EMailAddress getEMailAddress(String mode) {
        // The fields are public and may be set to null, so each read is guarded.
        EMailAddress address = new EMailAddress(mode, getFullnameText(), email == null ? "" : email);
        if (log.isDebugEnabled()) {
            log.debug("getEMailAddress(" + mode + ") = " + address);
        }
        return address;
    }

    /**
     * The full name, trimmed; "" when there is none.
     */
    public String getFullnameText() {
        return fullname == null ? "" : fullname.trim();
    }

    /**
     * The organization, trimmed; "" when there is none.
     */
    public String getOrgText() {
        return org == null ? "" : org.trim();
    }

    public String toString() {
        // Gives "nickname: " followed by the header form of the address, full name as display
        // name.
        return nickname + ": " + getEMailAddress("To:");
    }
}

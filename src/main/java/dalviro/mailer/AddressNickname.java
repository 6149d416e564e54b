/*
 * Nickname lookup result: the name, its folder, and the addresses it expands to, which stay null
 * unless filled in.
 */
package dalviro.mailer;

import org.dratedor.mail.EMailAddress;

public class AddressNickname {
  public String name;
  public String folder;
  public EMailAddress[] addresses;

  //-----------------------------------------------------------------------
  AddressNickname(String name, String folder) {
    this.name = name;
    this.folder = folder;
  }

}

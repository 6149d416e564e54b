/*
 * Groups package-private string constants that give short dotted names for profile, index and
 * folder settings.
 */
package dalviro.mailer;

public class ShortName {

  static final String PROFILENAME = "Account.Set";
  static final String REMOTEINDEXFILE = "RemoteF.ind";
  static final String ACCOUNTINDEXFILE = "Account.ind";
  static final String FOLDERPROFILE = "Folder.Set";

}

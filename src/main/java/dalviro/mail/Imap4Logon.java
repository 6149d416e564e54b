package dalviro.mail;

import dalviro.mailer.Base64;

public class Imap4Logon
{
  private Imap4 imap;

  Imap4Logon(Imap4 imap) { this.imap = imap; }

  /**
   * Return whether the logon can proceed.
   *
   * @return always <Code>true</Code>.
   */
  public boolean canProceed() { return(true); }

  /**
   * Log on to the server with the user and password from the state object.
   * @param authenticate Use AUTHENTICATE LOGIN instead of LOGIN.
   * @return <Code>true</Code> if the logon succeeded.
   */
  public boolean logonToServer(boolean authenticate) throws Imap4Exception
  {
    boolean ret_code = false;
    String user = imap.state().getUser();
    String pwd = imap.state().getPassword();
    Imap4Cmd cmd = null;

    imap.setText("Logging on to server using [" + user + "]...");
    if (authenticate)
    {
      // The user and password are passed Base64-encoded as separate arguments rather than in the
      // command text.
      cmd = imap.issueCmd("AUTHENTICATE LOGIN",
                          Base64.encode(user),
                          Base64.encode(pwd),
                          false);
    }
    else
      cmd = imap.issueCmd("LOGIN " + quote(user) + " " + quote(pwd));
    if (cmd.getResult() == 1)
    {
      ret_code = true;
      imap.setText("Logon successful.");
    }
    else
    {
      imap.setText("Logon failed.");
      // Failure throws, so the method only ever returns true.
      throw new Imap4Exception(cmd.getResponse());
    }
    return (ret_code);
  }

  /**
   * Backslashes are escaped before quotes; the other order would double the backslashes added for
   * quotes. Example: a"b\c becomes "a\"b\\c".
   */
  private static String quote(String s)
  {
    return ("\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
  }
}

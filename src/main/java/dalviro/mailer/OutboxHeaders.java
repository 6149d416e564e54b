package dalviro.mailer;

import org.dratedor.mail.EMailAddress;
import org.dratedor.util.RFC822Date;
import org.dratedor.util.Version;

/**
 * Collection of <code>Outbox</code> specific RFC-822 headers like
 * "X-" and X-MailBox won't allow. Contains methods to set all values.
 */
public class OutboxHeaders extends Headers
{
  // 0 = not set yet, 1 = plain content type, 2 = MIME character set
  private int encodingMode;

  /**
   * Constructs an OutboxHeaders object with the constant
   * headers set.
   */
  public OutboxHeaders()
  {
    // The receive date is fixed when the object is constructed, not when the mail is sent.
    put("X-DateReceived:", (new RFC822Date()).toString());
  }

  public void setFrom(String addr)
  {
    put("From:", addr);
  }
  public void setReplyTo(String addr)
  {
    put("Reply-To:", addr);
  }

  @Override
  public String getReplyTo()
  {
    return get("Reply-To:");
  }

  public void setBounce()
  {
    put("X-Bounce:", "Yes");
  }

  public void setPersona(String pers)
  {
    put("X-Persona:", pers);
  }

  public void setTagline(String tagline)
  {
    put("X-Tagline:", tagline);
  }

  public void setSendMode(int sendMode)
  {
    // any other mode is reported as "bcc-multiple"
    String mode = "bcc-multiple";
    // Mode 2 and any unknown value keep the "bcc-multiple" default.
    switch (sendMode)
    {
      case 0:
        mode = "single";
        break;
      case 1:
        mode = "multiple";
        break;
      case 3:
        mode = "undisclosed";
        break;
    }
    put("X-Send-Approach:", mode);
  }

  public void setEncoding(boolean mime)
  {
    put("X-Encoding-Style:", mime ? "MIME" : "UUENCODE");
  }

  public void setAttachments(String att)
  {
    put("X-Attachments:", att);
  }

  public void setFileToFolder(String fldr)
  {
    put("X-File-To:", fldr);
  }

  public void addMimeHeader()
  {
    put("MIME-Version:", "1.0");
  }

  /**
   * Sets the content type and the encoding. This must only be called
   * once and not in addition to
   * <code>setContentTypeAndEncodingMime</code>.
   *
   * @param type such as "text/plain;charset=GB2312"
   * @param encoding the declared encoding, such as "8bit"
   * @see #setContentTypeAndEncodingMime(dalviro.mailer.CharacterSet,java.lang.String)
   */
  public void setContentTypeAndEncodingPlain(String type, String encoding)
  {
    // The two content-type setters share this flag, so a second call to either one throws, even if
    // the first call was to the other setter.
    if (encodingMode != 0)
      throw new Error ("You may only set encoding once");
    put("Content-Type:", type);
    put("Content-Transfer-Encoding:", encoding);
    encodingMode = 1;
  }

  /**
   * Sets the character set and the encoding. This must only be called
   * once and not in addition to
   * <code>setContentTypeAndEncodingPlain</code>.
   *
   * @param charSet the character encoding
   * @param encoding the declared encoding, such as "Quoted-Printable".
   * @see #setContentTypeAndEncodingPlain
   */
  public void setContentTypeAndEncodingMime(
    CharacterSet charSet,
    String encoding
  )
  {
    if (encodingMode != 0)
      throw new Error ("You may only set encoding once");
    // The MIME variant writes X-Charset and X-Text-Encoding rather than Content-Type and
    // Content-Transfer-Encoding.
    put("X-Charset:", charSet.getSet());

    put("X-Text-Encoding:", encoding);
    encodingMode = 2;
  }

  public void setReferences(String ref)
  {
    put("References:", ref);
  }

  public void setSubject(String sub)
  {
    put("Subject:", sub);
  }

  /**
   * Sets the "X-Mailer" header and, optionally, headers describing the
   * platform/OS and the Java VM the mail is sent from.
   *
   * @param includePlatform pass "true" for inclusion of platform/OS info
   * @param includeJVM pass "true" for inclusion of Java VM info
   */
  public void setMailerInfo(
      boolean includePlatform,
      boolean includeJVM
  )
  {
    put("X-Mailer:", Version.getX_MailerHeaderContents());
    if (includePlatform)
      put
        (
          "X-Mailer-Platform:",
          System.getProperty("os.name")
            + "; architecture=" + System.getProperty("os.arch")
            + "; version=" + System.getProperty("os.version")
        )
      ;
    if (includeJVM)
    {
      // When "java.fullversion" is missing or empty, "java.version" is used instead. An unset
      // "java.compiler" appears as the text "null".
      String version = System.getProperty("java.fullversion");
      if (version == null || version.length() == 0)
        version = System.getProperty("java.version");
      put
        (
          "X-Mailer-Java-VM:",
            System.getProperty("java.vendor")
          + "; version=" + version
          + "; compiler=" + System.getProperty("java.compiler")
        )
      ;
    }
  }

  /**
   * Sorts each address into To, Cc, Bcc or Newsgroups; Cc and Bcc take precedence over news. A
   * null array yields no address headers, but autoBcc must not be null.
   */
  public void setupAddresses(EMailAddress[] toaddr, String autoBcc)
  {
    StringBuffer toStr = new StringBuffer(),
      ccStr = new StringBuffer(),
      bccStr = new StringBuffer(),
      newsStr = new StringBuffer();
    StringBuffer buf;
    for (int i = 0; (toaddr != null && i < toaddr.length); i++)
    {
      buf = toStr;
      if (toaddr[i].isCc())
        buf = ccStr;
      else if (toaddr[i].isBcc())
        buf = bccStr;
      else
      {
        if (toaddr[i].isNews())
          buf = newsStr;
      }
      // Once a list holds more than 60 characters, every further address starts on a folded
      // continuation line; the separator comes before the fold, so a line ends with ", " and the
      // next begins with a tab.
      if (buf.length() > 0)
        buf.append(", ");
      if (buf.length() > 60)
        buf.append("\n\t");
      buf.append(toaddr[i]);
    }
    if (toStr.length() > 0)
      put("To:", toStr.toString());
    if (ccStr.length() > 0)
      put("Cc:", ccStr.toString());
    // A Bcc header is written even when only autoBcc is set, so every message can carry it.
    if (bccStr.length() > 0 || autoBcc.length() > 0)
    {
      String bcc = bccStr.toString();
      if (autoBcc.length() > 0)
      {
        if (bcc.length() > 0)
        { // There already are Bcc's
          // The auto Bcc address is added only when its text does not already occur in the Bcc
          // list; as a substring test, an address containing it also counts as present. When
          // added, it is placed first.
          if (bcc.indexOf(autoBcc) == -1)
            bcc = autoBcc + ", " + bcc;
        }
        else
          bcc = autoBcc;
      }
      put("Bcc:", bcc);
    }
    if (newsStr.length() > 0)
      put("Newsgroups:", newsStr.toString());
  }
}

package org.dratedor.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>Trivial class used to keep up the version number, sub version and build number
 *  of the current source files in one place. </p>
 *
 * <p>To increase the build number, it is possible to increase the value manually.
 * When the source code is compiled and ready for distribution, it is also possible
 * to use the main method to increase the build version itself.</p>
 *
 * <p> Version number, sub, and build number are scoped private, so there are only
 * get methods. (this enforces some consistency between the long version string
 * and the mailer header version. (the latter getting it's value from this class.)</p>
 *
 *
 */
public class Version
{
  private static final int major = 1;
  private static final int minor = 27;
  private static final String sub = " CI-606";
  private static final int build = 2325;

  // the long version string for the application
  private static final String  fullVersion = major+"."+minor+sub;
  private static final String  longName = "The Dratedor Mailer";
  private static final String  shortName = "Dratedor";

  private static final int oldMajor = 1;
  private static final int oldMinor = 26;

    /**
     * Rewrites this source file. Without arguments the build number is increased;
     * with the arguments CIBUILD and a number the sub version is set to " CI-" plus that number.
     */
    public static void main( String[] arg) throws IOException
    {
        boolean isCIBuild = false;
        
        // CIBUILD without a number falls back to incrementing the build number.
        if (arg.length > 1 && "CIBUILD".equalsIgnoreCase(arg[0]))
            isCIBuild = true;
        
      // read file in
      byte[] buf = new byte[20000];
      FileInputStream in = new FileInputStream ( "org/dratedor/util/Version.java" );
      int size = in.read( buf );
      String s = new String( buf, 0, size );

      // find "build point"
      int buildNrOffset = 0;
      // The first occurrence of "sub = " or "build = " in the file is the field declaration, since
      // both declarations precede main.
      if (isCIBuild) 
          buildNrOffset = s.indexOf( "sub = ") + "sub = ".length();
      else
          buildNrOffset = s.indexOf( "build = ") + "build = ".length();

      in.close();
      // update build nr
      FileOutputStream out = new FileOutputStream ( "org/dratedor/util/Version.java" );
      // write out current part
      out.write( buf, 0, buildNrOffset );
    /*
      * if we need the cibuild number, it comes in as a cl parameter
      */
      if (isCIBuild) {
          // update sub
          out.write("\" CI-".getBytes());
          // The argument is written verbatim between the quotes, e.g. "606" gives " CI-606".
          out.write(arg[1].getBytes());
          out.write("\"".getBytes());
      }
      else {
          out.write( String.valueOf( build +1 ).getBytes() );
      }

      // Everything between the insertion point and the next ';' is replaced, e.g. "2325" becomes
      // "2326" and the rest of the file is copied from the ';' on.
      int semiColonOffset = s.indexOf( ';', buildNrOffset);
      out.write( buf, semiColonOffset, size - semiColonOffset );
      out.close();
    }

    public static final int getBuildNumber() {return build;}

    /**
     * E.g. "The Dratedor Mailer (1.27 CI-606 build 2325)".
     */
    public static final String getFullVersion() {return longName + " (" + major + "." + minor + sub +" build " + build +")";}

    public static final String getShortVersion() {return shortName + " (" + major + "." + minor + sub +")";}

    public static final String getSub() {return sub;}

    public static final String getX_MailerHeaderContents(){
    	// E.g. "The Dratedor Mailer; version=1.27 CI-606; build=2325".
    	return longName + "; version=" + fullVersion + "; build=" + build;
    }


    public static final boolean isDevelopment() {
        if (build == 0)
            return true;
        if ("dev".equalsIgnoreCase(sub))
            return true;
        if (sub.trim().startsWith("CI-"))
            return true;
        return false;
    }

    /*
     * The previous major and minor version.
     */

    public static final String getOldVersion() {
        return oldMajor + "." + oldMinor;
    }

    /*
     * The previous version as a file extension, built from its component parts.
     */

    public static final String getOldVersionAsFileExtension() {
        // No separator is added: 1 and 26 give "126".
        return String.valueOf(oldMajor) + String.valueOf(oldMinor) ;
    }
  }

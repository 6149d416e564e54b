package org.dratedor.util;

import java.lang.management.ManagementFactory;

import org.apache.log4j.Logger;

/**
 * Utility class for useful methods.
 */
public class Util
{
  private static Logger       log             = Logger.getLogger(
                                                  Util.class.getName());

  private static final String JAVA_OS         = "os.name";
  public static final String  WINDOWS_ID      = "windows";
  public static final String  MACOSX_ID       = "mac os x";
  public static final String  LINUX_ID        = "linux";

  private static double       jdkVersion      = 0.0;
  private static boolean      jdk1dot1        = true;
  private static boolean      jdk7            = false;
  private static boolean      jdk8            = false;
  private static boolean      jdk9plus        = false;

  static {
    // Set JDK version pretty ugly code, because some have extra '.' etc.
    String versionString = System.getProperty( "java.version", "-1.0" );
    if( log.isDebugEnabled() ) {
        log.debug("java.version is " + versionString);
    }
    // Worked example: "1.8.0_292" loses the '_' to give "1.8.0292", then the last '.' to give
    // "1.80292", i.e. 1.80292.
    int pos = versionString.indexOf( '-' );
    if( pos >= 0 ) {
      versionString = versionString.substring( 0, pos );
    }
    // strip stuff after first white space...
    pos = versionString.indexOf( ' ' );
    if( pos >= 0 ) {
      versionString = versionString.substring( 0, pos );
    }
    // strip out '_' as well
    pos = versionString.indexOf( '_' );
    if( pos >= 0 ) {
      versionString = versionString.substring( 0, pos ) + versionString.substring( pos + 1 );
    }
    // remove the last '.' if there is more than one
    pos = versionString.indexOf( '.' );
    int pos2 = versionString.lastIndexOf( '.' );
    if( pos2 > 0 && pos2 != pos ) {
      versionString = versionString.substring( 0, pos2 ) + versionString.substring( pos2+1 );
    }
    try {
      jdkVersion = Double.valueOf( versionString );
    }
    catch( NumberFormatException x ) {
      // Ignore
      jdkVersion = 0.0;
    }
    if( log.isDebugEnabled() ) {
        log.debug("versionString is " + versionString);
        log.debug("jdkVersion is " + jdkVersion);
    }
    // now check the VM specification version
    versionString = System.getProperty( "java.vm.specification.version", "1.1" );
    // For Java 9 and later the spec version is a plain number such as "11", which parses to 11 and
    // passes the 1.90 test; "1.8" does not. An unparsable value throws from this static block, so
    // the class fails to initialize.
    if( ! versionString.equals( "1.1" ) ) {
      jdk1dot1 = false;
      if( versionString.equals( "1.7" ) ) {
        jdk7 = true;
      }
      if( versionString.equals( "1.8" ) ) {
        jdk8 = true;
      }
      Float versionNumeric = Float.valueOf( versionString );
      if( versionNumeric >= 1.90 ) {
        jdk9plus = true;
      }
    }
  }

  /**
   * Returns Java build major version number.
   * Example: version 1.6.0 will return 1.6, not 1.60
   *
   * @return build major version number
   */
  public static double getJdkVersion()
  {
    return jdkVersion;
  }

  /**
   * Returns FX version number.
   * Returns null if JavaFX is not available.
   *
   * @return JavaFX version number as String
   */
  public static String getFxVersion()
  {
    return System.getProperty( "javafx.version" );
  }

  /**
   * isJDK1dot1
   *
   * @return boolean
   */
  public static boolean isJDK1dot1()
  {
    return jdk1dot1;
  }

  /**
   * isJDK7plus
   *
   * @return boolean
   */
  public static boolean isJDK7plus()
  {
    // A spec version of "1.6" or lower leaves all three flags false.
    return jdk7 || jdk8 || jdk9plus;
  }

  /**
   * isLinux
   *
   * @return boolean
   */
  public static boolean isLinux()
  {
	String os = System.getProperty( JAVA_OS ).toLowerCase();
    return os != null && os.startsWith( LINUX_ID );
  }

  /**
   * isOSx
   *
   * @return boolean
   */
  public static boolean isOSx()
  {
	String os = System.getProperty( JAVA_OS ).toLowerCase();
	return os != null && os.startsWith( MACOSX_ID );
  }

  /**
   * isWindows
   *
   * @return boolean
   */
  public static boolean isWindows()
  {
	String os = System.getProperty( JAVA_OS ).toLowerCase();
	return os != null && os.startsWith( WINDOWS_ID );
  }


  /**
   * getAppDataDirectory
   *
   * @return String
   */
  public static String getAppDataDirectory()
  {
    // Returns null when the environment variable is not set.
    if( isWindows() ) {
      return System.getenv( "APPDATA" );
    }
    else if( isOSx() || isLinux() ) {
      return System.getenv( "HOME" );
    }
    else {
      return System.getProperty( "user.dir" );
    }
  }

  /**
   * Returns the current process id (PID).
   * @return PID
   */
  public static String getProcessId()
  {
    String fallback = "0";
    String jvmName = ManagementFactory.getRuntimeMXBean().getName();
    int index = jvmName.indexOf( '@' );

    // The MXBean name usually has the form "pid@host"; an index below 1 covers a missing '@' as
    // well as nothing before it.
    if( index < 1 ) {
        return fallback;
    }

    try {
        return Long.toString( Long.parseLong( jvmName.substring( 0, index ) ) );
    } catch (NumberFormatException e) {
        // ignore
    }
    return fallback;
  }

  /**
   * Wait a little while and then return.
   *
   * @return true if the sleep was interrupted
   */
  public static boolean Sleep(
    long           milliseconds  )
  {
    boolean interrupted = false;
    try {
      Thread.sleep( milliseconds );
      Thread.yield();
    }
    catch( InterruptedException x ) {
      // The interrupt status is not restored here; the return value is the only signal of the
      // interruption.
      interrupted = true;
      if( log.isDebugEnabled() ) {
          log.debug("Sleeping interrupted...");
      }
    }
    return interrupted;
  }
}

/*
 * Registers a Java mail client in the Windows registry and creates its desktop and Start-menu
 * shortcuts, all through native methods bound from PBMREG in the static initializer. setupRegistry
 * builds a launch command with getLaunchCommand and writes it, with icon and mailto entries, under
 * the client's HKEY_LOCAL_MACHINE mail key. setDratedorAsDefault succeeds only once that key has a
 * default value; it copies the stored mailto command to the system mailto handler and then calls
 * showIcons. showIcons and hideIcons create and delete the two polarbar.lnk shortcuts.
 */
package org.dratedor.windows;

import dalviro.mailer.jstreet;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dratedor.InstallValidation;

public class Windows {
    private static Logger log = Logger.getLogger(Windows.class.getName());
    /**
     * Predefined registry root handles; only HKEY_CLASSES_ROOT and HKEY_LOCAL_MACHINE are used
     * here.
     */
    private static final int  HKEY_CLASSES_ROOT           = 0x80000000;
    private static final int  HKEY_CURRENT_USER           = 0x80000001;
    private static final int  HKEY_LOCAL_MACHINE          = 0x80000002;
    private static final int  HKEY_USERS                  = 0x80000003;
    private static final int  HKEY_PERFORMANCE_DATA       = 0x80000004;
    private static final int  HKEY_CURRENT_CONFIG         = 0x80000005;
    private static final int  HKEY_DYN_DATA               = 0x80000006;
    
    /**
     * Launchers tried in this order under java.home; the first that exists wins, so the windowless
     * jrew and javaw come before the console ones.
     */
    private static final String jvm[] = { "\\bin\\jrew.exe", "\\bin\\javaw.exe", "\\bin\\jre.exe", "\\bin\\java.exe" };
    
    /**
     * Standard Win32 message and shell folder ids, passed straight to broadcastMessage and
     * getSystemDirectory.
     */
    private static final int WM_SETTINGCHANGE = 26; 
    private static final int CSIDL_DESKTOPDIRECTORY = 0x0010;
    private static final int CSIDL_PROGRAMS = 0x0002;
    
    static {
        File f;
        String d;
        // The DLL goes in the parent of jstreet.SystemDirectory, or in the working directory when
        // that is null; for example, C:\app\sys gives C:\app\PBMREG.DLL.
        if (jstreet.SystemDirectory != null) {
            d = new File(jstreet.SystemDirectory).getParent();
        } else {
            d = ".";
        }
        f = new File(d, "PBMREG.DLL");
        // The DLL is copied from the jar only when missing, so an existing file is left as it is.
        if (!f.exists()) {
            if (log.isDebugEnabled()) log.debug("copy to " + f);
            InstallValidation.copyJarFile("PBMREG.DLL", f);
        } else {
            if (log.isDebugEnabled()) log.debug("file exists!");
        }
        
        // Every native method below depends on this; if loading fails, the class cannot be
        // initialized.
        System.loadLibrary("PBMREG");
    }
    
    /**
     * Returns null when no launcher from jvm exists; otherwise it returns the quoted launcher
     * path, the class path, the main class, and -d followed by the quoted iniDirectory.
     */
    private static String getLaunchCommand(String iniDirectory) {
        String platformJRE = null;
        File f = new File(iniDirectory);
        String root = f.getParent();
        
        for (int i=0; i < jvm.length; i++) {
            platformJRE = System.getProperty("java.home") + jvm[i];
            f = new File(platformJRE);
            if (f.exists()) {
                break;
            } else {
                platformJRE = null;
            }
        }
        
        if (platformJRE == null) return null;
        
        String jre = platformJRE.toLowerCase();
        // A path containing \jre or \j2re counts as a JRE, which switches to -cp and drops the
        // runtime archives from the class path.
        boolean usingJRE = (jre.indexOf("\\jre") >= 0) || (jre.indexOf("\\j2re") >= 0);
        
        StringBuffer cl = new StringBuffer();
        // Entries are split on ';' and each keeps a trailing ';', including the last.
        StringTokenizer st =  new StringTokenizer(System.getProperty("java.class.path"), ";");
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            String tl = tok.toLowerCase();
            if (usingJRE && ((tl.indexOf("rt.jar") >= 0) || (tl.indexOf("classes.zip") >= 0) || (tl.indexOf("i18n.jar") >= 0))) continue;
            
            f = new File(tok);
            // Relative entries are resolved against the parent of iniDirectory: with C:\pb\ini,
            // lib\a.jar becomes C:\pb\lib\a.jar.
            if (!f.isAbsolute()) {
                tok = (new File(root, tok)).toString();
            }
            // Quoting keeps a path with spaces together as one class path entry.
            if (tok.indexOf(' ') >= 0) {
                cl.append('\"').append(tok).append('\"');
            } else {
                cl.append(tok);
            }
            cl.append(';');
        }
        return '\"' + platformJRE + "\" " + (usingJRE ? "-cp " : "-classpath ") + cl.toString() + " org.dratedor.mailer -d \"" + iniDirectory + '\"';
    }
    
    
    public static void setupRegistry(String iniDirectory) {
        String cl = Windows.getLaunchCommand(iniDirectory);
        // With no launcher, nothing is written, so setDratedorAsDefault will later return false.
        if (cl == null) return;
        
        int hKey = regOpenKey(HKEY_LOCAL_MACHINE, "SOFTWARE\\Clients\\Mail\\Dratedor");
        try {
            regSetString(hKey, "DefaultIcon", '\"' + (new File(iniDirectory)).getParent() + "\\pbmreg.dll\"");
            
            // Each command appends fixed flags to the same launch command, for example cl -nologo
            // -noredirect -hideicons.
            int ik = regOpenKey(hKey, "InstallInfo");
            try {
                regSetString(ik, "HideIconsCommand",   cl + " -nologo -noredirect -hideicons");
                regSetString(ik, "ShowIconsCommand",   cl + " -nologo -noredirect -showicons");
                regSetString(ik, "ReinstallCommand",   cl + " -nologo -noredirect -reinstall");
            } finally {
                regCloseKey(ik);
            }

            ik = regOpenKey(hKey, "shell\\open\\command");
            try {
                regSetString(ik, "", cl);
            } finally {
                regCloseKey(ik);
            }

            ik = regOpenKey(hKey, "Protocols\\mailto");
            try {
                regSetString(ik, "", "URL:MailTo Protocol");
                
                int ik0 = regOpenKey(ik, "shell\\open\\command");
                try {
                    // Windows substitutes the clicked mailto URL for %1.
                    regSetString(ik0, "", cl + " -mailto \"%1\"");
                } finally {
                    regCloseKey(ik0);
                }
            } finally {
                regCloseKey(ik);
            }
            
            // The default value is written last because setDratedorAsDefault treats its absence as
            // "not installed".
            regSetString(hKey, "", "Dratedor");

        } finally {
            regCloseKey(hKey);
        }
    }

    
    /**
     * Returns false and changes nothing unless setupRegistry has written the key's default value.
     */
    public static boolean setDratedorAsDefault(String iniDirectory) {
        int hKey = regOpenKey(HKEY_LOCAL_MACHINE, "SOFTWARE\\Clients\\Mail\\Dratedor");
        try {
            String s = regQueryString(hKey, "");
            if (s == null) return false;
            
            int hKey0 = regOpenKey(HKEY_LOCAL_MACHINE, "SOFTWARE\\Clients\\Mail");
            regSetString(hKey0, "", "Dratedor");
            regCloseKey(hKey0);
            
            // The mailto command stored under Dratedor's key is copied to the system-wide mailto
            // handler.
            int pbm = regOpenKey(hKey, "Protocols\\mailto\\shell\\open\\command");
            s = regQueryString(pbm, "");
            regCloseKey(pbm);
            
            hKey0 = regOpenKey(HKEY_CLASSES_ROOT, "mailto\\shell\\open\\command");
            regSetString(hKey0, "", s);
            regCloseKey(hKey0);
            
            // Sends WM_SETTINGCHANGE with the changed key path so running programs can reread the
            // mail client setting.
            broadcastMessage(WM_SETTINGCHANGE, 0, "SOFTWARE\\Clients\\Mail");
        } finally {
            regCloseKey(hKey);
        }
        // Runs after the finally block, so hKey is already closed when the shortcuts are created.
        Windows.showIcons(iniDirectory);
        return true;
    }

     
    private static String getLaunchCommandFromRegistry() {
        int hKey = regOpenKey(HKEY_LOCAL_MACHINE, "SOFTWARE\\Clients\\Mail\\Polarbar\\shell\\open\\command");
        try {
            return regQueryString(hKey, "");
        } finally {
            regCloseKey(hKey);
        }
    }

    
    public static void showIcons(String iniDirectory) {
        // Prefer the launch command stored by setupRegistry; its "-d" argument gives the working directory.
        String cl = Windows.getLaunchCommandFromRegistry();
        String ini = iniDirectory;
        if (cl != null) {
            // Everything after the first "-d " becomes the directory; for example, ... -d
            // "C:\pb\ini" yields C:\pb\ini once the enclosing quotes are removed.
            int j = cl.indexOf("-d ");
            if (j > 0) {
                ini = cl.substring(j+3);
                // The length check keeps a lone quote from reaching substring(1, 0), which would
                // throw.
                if (ini.length() > 1 && ini.startsWith("\"") && ini.endsWith("\"")) ini = ini.substring(1, ini.length() - 1);
            }
        } else {
            // With no stored command, one is built from the running JVM, and ini stays
            // iniDirectory.
            cl = getLaunchCommand(iniDirectory);
        }
        String s = getDesktopDirectory() + "\\polarbar.lnk";
        // Both shortcuts take their icon from pbmreg.dll in ini at index 0, with ini as the
        // working directory.
        int res = createShortcut(s, cl, ini, "The Dratedor Mailer", ini + "\\pbmreg.dll", 0);

        s = getStartMenu() + "\\polarbar.lnk";
        res = createShortcut(s, cl, ini, "The Dratedor Mailer", ini + "\\pbmreg.dll", 0);
    }
    
    /**
     * File.delete returns false rather than throwing when a file is absent, so missing shortcuts
     * are ignored.
     */
    public static void hideIcons(String iniDirectory) {
        File f = new File(getDesktopDirectory() + "\\polarbar.lnk");
        f.delete();
        f = new File(getStartMenu() + "\\polarbar.lnk");
        f.delete();
    }

    
    /**
     * Registry keys travel as int handles: roots from the constants above, subkeys from
     * regOpenKey.
     */
    private static native int  regOpenKey    (int key, String subKey);
    private static native String regQueryString (int key, String name);
    private static native void regSetString  (int key, String name, String value);
    private static native void regCloseKey   (int key);
    private static native int  createShortcut(String path,
                                              String cmd, String dir,
                                              String description, String pathToIcon, int iconIndex);
    private static native String getSystemDirectory(int dir);
    private static native void broadcastMessage(int msg, int target, String value);
    
    /**
     * getSystemDirectory maps a CSIDL id to a folder: here the user's desktop, and the Programs
     * folder of the Start menu in getStartMenu.
     */
    private static String getDesktopDirectory() {
        return getSystemDirectory(CSIDL_DESKTOPDIRECTORY);
    }
    private static String getStartMenu() {
        return getSystemDirectory(CSIDL_PROGRAMS);
    }
    
    
    /**
     * Creates only the desktop shortcut with fixed paths, without touching the registry.
     */
    public static void main(String[] arg) {
        String s = getDesktopDirectory() + "\\polarbar.lnk";
        createShortcut(s, "c:\\jdk1.3.1\\bin\\javaw.exe", "c:\\polarbar", "The Dratedor Mailer", "c:\\polarbar\\pbmreg.dll", 0);
    }
}

package org.dratedor;

import dalviro.mailer.AccountIndex;
import dalviro.mailer.jstreet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.NewAccount;
import org.dratedor.util.SystemSettings;
import org.dratedor.util.Util;
import org.dratedor.util.Version;

/**
 * The set-up run at every start, after the main window object exists and before logging and the
 * window start: it fixes the system (data) directory, loads the system settings, puts the default
 * files of the jar into the system directory, opens the account index and settles the account to
 * open, asking for a new one on the first start. Its static helpers recover settings files from an
 * interrupted save, keep a copy of a settings file when the program version changes, and copy
 * files out of the jar.
 */
public class InstallValidation {

    private static Logger log = Logger.getLogger(InstallValidation.class.getName());

    /**
     * The section of the system settings for the version and first-run entries.
     */
    private static final String REGISTRATION = "Registration";

    /**
     * Default files copied from the jar into the system directory when missing.
     */
    private static final String[] DEFAULT_FILES = {
        jstreet.KEYFILE, jstreet.CHARSETFILE, jstreet.PLATFORM_SETTINGS,
        jstreet.FONT_COLOR_SETTINGS, jstreet.WEBKIT_CSS
    };

    /**
     * True when this start runs another program version than the last start did.
     */
    private static boolean versionChanged;

    public InstallValidation(jstreet client) {
        // a. the system directory
        String dir = MailerFrame.UserDataDirectory;
        // A blank -d counts as none.
        if (dir == null || dir.trim().length() == 0) {
            String root = Util.getAppDataDirectory();
            // Without an application data directory, the working directory is the root. Example:
            // root "/home/u" gives "/home/u" + separator + MAILER.
            if (root == null) {
                root = System.getProperty("user.dir");
            }
            dir = root + File.separator + jstreet.MAILER;
        }
        // Stored absolute, so files built on it later do not depend on the working directory.
        File sysDir = new File(dir).getAbsoluteFile();
        sysDir.mkdirs();
        // Must be set before the default files are copied below, since instantiateJarSystemFile
        // builds its paths from it.
        MailerFrame.SystemDirectory = sysDir.getPath();
        client.sysDir = sysDir;
        client.collectDir = new File(sysDir, jstreet.COLLECT);

        // b. the system settings
        checkBackupFile(new File(jstreet.getSystemSettingsFile()));
        // Loaded only after checkBackupFile, so a settings file left as its save sibling is read,
        // not replaced by defaults.
        SystemSettings sys = SystemSettings.getInstance();
        jstreet.sysprofile = sys;
        jstreet.longFileNames = sys.getLongFileNames();

        String current = Version.getBuildNumber() + Version.getSub();
        String last = sys.readString(REGISTRATION, jstreet.CURRENT_VERSION, "");
        // With no version stored, this is a first start and not a version change.
        versionChanged = last.length() > 0 && !last.equals(current);
        // The current version is written on every start, so versionChanged always compares with
        // the start before.
        sys.writeString(REGISTRATION, jstreet.CURRENT_VERSION, current);
        // The first-run date is written once, as year-month-day, and never replaced.
        if (sys.readString(REGISTRATION, jstreet.FIRST_RUN_DATE, "").length() == 0) {
            sys.writeString(REGISTRATION, jstreet.FIRST_RUN_DATE,
                    new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        }

        // c. default files and directories
        for (int i = 0; i < DEFAULT_FILES.length; i++) {
            // Only missing files are copied, so the user's edited copies are kept.
            instantiateJarSystemFile(DEFAULT_FILES[i]);
        }
        // mkdir is enough here: the system directory above already exists.
        new File(sysDir, "macros").mkdir();
        new File(sysDir, jstreet.TEMPLATES).mkdir();

        // d. the accounts
        File accountsDir = new File(sysDir, jstreet.MAILDATA);
        accountsDir.mkdir();
        client.setAccountsDirectory(accountsDir.getPath());
        AccountIndex index = new AccountIndex(client);
        client.accountIndex = index;

        // e. the account to open
        String account = client.account;
        // An account given on the command line is trimmed; blank counts as none.
        if (account != null && account.trim().length() > 0) {
            account = account.trim();
            if (!index.exists(account)) {
                // -a names an account that is not known yet: make it.
                accountDirectory(accountsDir, account).mkdirs();
                // The name can be listed while exists() is false; it is added only when not yet
                // listed, so it never appears twice.
                if (!index.getAccounts().contains(account)) {
                    index.add(account);
                }
            }
        } else {
            account = sys.getDefaultAccount();
            // An empty default, or a default whose account is gone, makes the user choose.
            if (account.length() == 0 || !index.exists(account)) {
                account = chooseAccount(client, index, accountsDir);
            }
        }
        // Repeated for every path the account came from; mkdirs does nothing when the directory is
        // there.
        accountDirectory(accountsDir, account).mkdirs();
        client.account = account;
        // Saves the version, the first-run date and any account change made above.
        sys.save();
    }

    /**
     * Asks for a new account when there is none yet, else for one of the known accounts. Leaving
     * either dialog ends the program.
     */
    private static String chooseAccount(jstreet client, AccountIndex index, File accountsDir) {
        String account;
        if (index.getAccounts().isEmpty()) {
            NewAccount dialog = new NewAccount(client, true, index, accountsDir.getPath());
            dialog.show();
            // Cancel or a blank name ends the program, so this method never returns an empty
            // account.
            if (dialog.cancelled() || dialog.getAccount().trim().length() == 0) {
                System.exit(0);
            }
            account = dialog.getAccount().trim();
            // The directory is made before the name enters the index.
            accountDirectory(accountsDir, account).mkdirs();
            index.add(account);
        } else {
            account = index.select(client, true);
            if (account == null || account.trim().length() == 0) {
                System.exit(0);
            }
        }
        return account;
    }

    /**
     * An account holding a path is its own directory; a name lies in the accounts directory.
     */
    private static File accountDirectory(File accountsDir, String account) {
        // A drive letter ("C:" as first two characters) or a separator means a path, used as it
        // stands; "Work" lies at accountsDir/Work.
        if ((account.length() > 1 && account.charAt(1) == ':') || account.indexOf(File.separator) >= 0) {
            return new File(account);
        }
        return new File(accountsDir, account);
    }

    /**
     * A settings file is saved to a sibling whose name has the last character raised by one
     * ("Account.Settings" to "Account.Settingt") and then renamed. When the save was cut off
     * after the old file was deleted, the sibling is renamed back.
     */
    public static void checkBackupFile(File f) {
        // An existing file is never touched; only a missing one is looked for in its sibling.
        if (f.exists()) {
            return;
        }
        String name = f.getAbsolutePath();
        // Example: "Sys.ini" has the sibling "Sys.inj".
        File saved = new File(name.substring(0, name.length() - 1) + (char) (name.charAt(name.length() - 1) + 1));
        if (saved.exists()) {
            // If the rename fails, the error is logged and the file stays missing, so the caller
            // starts from defaults.
            if (saved.renameTo(f)) {
                log.warn("recovered " + f + " from " + saved);
            } else {
                log.error("cannot recover " + f + " from " + saved);
            }
        }
    }

    /**
     * When this start runs a new program version, keeps a copy of the settings file with the
     * previous version as extension (once).
     */
    public static void versionBackup(File f) {
        if (!versionChanged || !f.exists()) {
            return;
        }
        // The extension is the previous version, so each version change keeps its own copy.
        File copy = new File(f.getPath() + "." + Version.getOldVersionAsFileExtension());
        // An existing copy is kept, so only the first start of a new version writes it.
        if (!copy.exists()) {
            try {
                Files.copy(f.toPath(), copy.toPath());
            } catch (IOException x) {
                log.error("cannot keep a copy of " + f + ": " + x);
            }
        }
    }

    /**
     * Copies the class path resource /resource to out.
     *
     * @return false when the resource is missing or cannot be copied
     */
    public static boolean copyJarFile(String resource, File out) {
        // The leading "/" makes the name absolute from the class path root, not relative to this
        // class's package.
        try (InputStream in = InstallValidation.class.getResourceAsStream("/" + resource)) {
            if (in == null) {
                if (log.isDebugEnabled()) {
                    log.debug("no resource " + resource);
                }
                return false;
            }
            // Replaces out when it exists; the stream is closed by the try.
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException x) {
            log.error("cannot copy " + resource + " to " + out + ": " + x);
            return false;
        }
    }

    /**
     * Puts the jar's copy of a file into the system directory unless it is there already.
     */
    public static void instantiateJarSystemFile(String name) {
        File file = new File(MailerFrame.SystemDirectory, name);
        // Only a missing file is copied; an existing one, edited or not, is kept.
        if (!file.exists()) {
            copyJarFile(name, file);
        }
    }
}

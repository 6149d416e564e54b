/*
 * Keeps the list of mail accounts as a text file in the system directory, one account name or path
 * per line, and builds the account menu and account lookups from it. Each public method rereads
 * the whole file through readAccounts, and add and delete rewrite it in full. Deleted accounts are
 * not removed but prefixed with '~', so every line keeps its position: menu action commands and
 * get(int) both use that raw line index, and add later reuses the first '~' line. A failed read
 * sets readFailed, which stops add and delete from overwriting the file.
 */
package dalviro.mailer;

import java.awt.CheckboxMenuItem;
import java.awt.Frame;
import java.awt.Menu;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.dratedor.InstallValidation;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.SelectAccount;
import org.dratedor.gui.PolarCheckboxMenuItem;
import org.dratedor.util.AccountSettings;

public class AccountIndex
{
    private File file;
    private File indexDir;
    private MailerFrame parent;
    /**
     * Set by each readAccounts call when the existing file could not be read; add and delete test
     * it straight after reading.
     */
    private boolean readFailed;
    /**
     * Prefix of each account menu item's action command; the account's line index follows it.
     */
    public static final String ActionLabel = "ACCT";

    public AccountIndex(MailerFrame parent)
    {
        this.parent = parent;
        indexDir = new File(MailerFrame.SystemDirectory);
        file = new File(indexDir, MailerFrame.Jstreet.getAccountIndexName());
    }

    /**
     * Returns every line, blank and '~' ones included, or an empty array when the file is missing
     * or reading fails; lines read before a failure are dropped.
     */
    private String[] readAccounts()
    {
        String[] recs = new String[0];
        readFailed = false;
        if (file.exists())
        {
            try
            {
                // Read the index file
                BufferedReader in = new BufferedReader(new FileReader(file), 1024);
                Vector v = new Vector();
                String text;
                do
                {
                    text = in.readLine();
                    if (text != null)
                    {
                        v.addElement(text);
                    }
                }
                while (text != null);

                recs = new String[v.size()];
                v.copyInto(recs);
                in.close();
            }
            catch (IOException e)
            {
                readFailed = true;
                new OKDialog(parent, jstreet.rm.getString("error") + ": " + e);
            }
        }

        return recs;
    }

    public boolean exists()
    {
        return file.exists();
    }

    /**
     * Example: with lines a, ~b, c, adding d writes a, d, c; with no '~' line, d is appended at
     * the end.
     */
    public void add(String text)
    {
        int index = -1;
        try
        {
            String[] recs = readAccounts();
            // Without this check a failed read would leave recs empty, and the file would be
            // rewritten with only the new line.
            if (readFailed)
            {
                return;
            }
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            for (int i = 0; i < recs.length; i++)
            {
                if (index == -1 && recs[i].trim().length() > 0 && recs[i].charAt(0) == '~')
                {
                    out.write(text + "\n");
                    index = i;
                }
                else
                {
                    out.write(recs[i] + "\n");
                }
            }
            if (index == -1)
            {
                index = recs.length;
                out.write(text + "\n");
            }

            out.close();
        }
        catch (IOException e)
        {
            new OKDialog(parent, jstreet.rm.getString("error") + ": " + e);
        }
    }

    public void delete(String account)
    {
        try
        {
            String[] recs = readAccounts();
            if (readFailed)
            {
                return;
            }
            for (int i = 0; i < recs.length; i++)
            {
                // The match is exact and case-sensitive, and every matching line, duplicates
                // included, is handled.
                if (account.compareTo(recs[i]) == 0)
                {
                    // Only delete if the account is not an absolute reference
                    if (recs[i].indexOf(File.separator) < 0)
                    {
                        // A name with no separator has its data directory under the system
                        // directory's MAILDATA folder removed recursively; a path only loses its
                        // profile file.
                        deleteFiles(new File(indexDir + File.separator + jstreet.MAILDATA, recs[i]));
                    }
                	// Otherwise, delete the profile file
                	else
                	{
                		deleteSettings(recs[i]);
                	}

                    // Marking the line instead of removing it keeps later lines at their indexes
                    // and lets add reuse the slot.
                    recs[i] = "~" + recs[i];
                }
            }

            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            for (int i = 0; i < recs.length; i++)
            {
                out.write(recs[i] + "\n");
            }
            out.close();
        }
        catch (IOException e)
        {
            new OKDialog(parent, jstreet.rm.getString("error") + ": " + e);
        }
    }
    
    /**
     * InstallValidation.checkBackupFile runs before the existence test, as it does in
     * exists(String).
     */
    public void deleteSettings(String dir)
    {
    	File file = new File(dir, jstreet.PROFILENAME);
    	InstallValidation.checkBackupFile(file);
    	if (file.exists())
    	{
    		file.delete();
    	}
    }

    public void addAccounts(Menu menuAccount, String account)
    {
        String[] recs = readAccounts();
        for (int i = 0; i < recs.length; i++)
        {
            if (recs[i].trim().length() > 0 && recs[i].charAt(0) != '~' && checkAccount(recs[i]))
            {
                CheckboxMenuItem item = new PolarCheckboxMenuItem(recs[i]);
                item.setActionCommand(ActionLabel + i);
                item.addItemListener(parent);
                if (account.toLowerCase().compareTo(recs[i].toLowerCase()) == 0)
                {
                    item.setState(true);
                }
                menuAccount.add(item);
            }
        }
    }

    private boolean checkAccount(String text)
    {
        boolean ret_code = false;

        // A second character ':' (a drive letter such as C:) or any separator marks a full path;
        // otherwise the name is resolved under the accounts directory.
        File dir = null;

        // check if account is referenced with a drive or dir. tree
        if ((text.length() > 1 && text.charAt(1) == ':') || text.indexOf(File.separator) != -1)
        {
            dir = new File(text);
        }
        else
        {
            dir = new File(jstreet.Jstreet.getAccountsDirectory(), text);
        }

        ret_code = dir.exists();

        return ret_code;
    }

    public boolean exists(String account)
    {
        boolean ret_code = false;

        String[] recs = readAccounts();
        for (int i = 0; i < recs.length; i++)
        {
            // Only the first live case-insensitive match is tested; when there is none or it is
            // invalid, the name is tried next as a directory holding the profile file.
            if (recs[i].trim().length() > 0 && recs[i].charAt(0) != '~' && account.equalsIgnoreCase(recs[i]))
            {
                ret_code = validAccount(recs[i]);
                break;
            }
        }
        
        // Try to load an account file
        if (!ret_code)
        {
        	File dir = new File(account);
        	if (dir.exists() && dir.isDirectory())
        	{
        		File setfile = new File(dir, jstreet.PROFILENAME);
        		InstallValidation.checkBackupFile(setfile);
        		if (setfile.exists())
        		{
        			ret_code = true;
        		}
        	}
        }

        return ret_code;
    }

    public boolean validAccount(String account)
    {
        boolean ret_code = false;

        File path = null;
        if (account.indexOf(File.separator) >= 0)
        {
            path = new File(account);
        }
        else
        {
            path = new File(jstreet.Jstreet.getAccountsDirectory(), account);
        }

        if (path.exists())
        {
            ret_code = true;
        }

        return ret_code;
    }

    /**
     * The index counts every line, '~' and blank ones too, matching the menu commands; an index at
     * or past the end yields an empty string.
     */
    public String get(int index)
    {
        String text = "";

        String[] recs = readAccounts();
        if (index < recs.length)
        {
            text = recs[index];
        }

        return text;
    }

    /**
     * Deletes depth-first and stops at the first failure, returning false and leaving the rest in
     * place; the directory itself is removed only after all its entries are. When list() gives
     * null, as for a plain file, it just tries to delete dir.
     */
    public static boolean deleteFiles(File dir)
    {
        boolean ret_code = true;

        String names[] = dir.list();
        if (names != null)
        {
            for (int i = 0; i < names.length; i++)
            {
                File file = new File(dir, names[i]);
                if (file.isDirectory())
                {
                    ret_code = deleteFiles(file);
                }
                else
                {
                    ret_code = file.delete();
                }
                if (!ret_code)
                {
                    break;
                }
            }
        }
        if (ret_code)
        {
            ret_code = dir.delete();
        }

        return ret_code;
    }

    public String select(Frame frame)
    {
        return select(frame, false);
    }

    public String select(Frame frame, boolean force)
    {
        String account = "";
        SelectAccount selectaccount = new SelectAccount(frame, this, file,
            new File(indexDir, jstreet.MAILDATA).getAbsolutePath(), force);
        selectaccount.show();
        // Returns an empty string unless the dialog reports OK; a new account is then recorded
        // with add.
        if (selectaccount.isOK())
        {
            account = selectaccount.getAccount();
            if (selectaccount.isNewAccount())
            {
                add(account);
            }
        }

        return account;
    }

	/**
	 * Returns the live accounts in file order, skipping blank and '~' lines.
	 */
	public Vector<String> getAccounts()
	{
		Vector<String> vector = new Vector<>();

        String[] recs = readAccounts();
        if (recs.length > 0)
        {
            for (int i = 0; i < recs.length; i++)
            {
	            if (recs[i].trim().length() > 0 && recs[i].charAt(0) != '~')
	            {
					vector.addElement(recs[i]);
				}
			}
		}

		return vector;
	}

	/**
	 * The profile path is the system directory, then the account, then the profile name.
	 */
	public AccountSettings getProfile(String account)
	{
		return AccountSettings.getInstance(indexDir.getAbsolutePath() + File.separator + account + File.separator + jstreet.Jstreet.getProfileName());
	}
}

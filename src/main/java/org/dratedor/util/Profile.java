package org.dratedor.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Stores settings as combined "app<~>key" entries. Writes are only queued until doSave() runs.
 */
public class Profile extends SortedProperties {
	private static Logger log = Logger.getLogger(Profile.class.getName());

	public static final int DECRYPT = 1;
	public static final int ENCRYPT = 2;
	/**
	 * Shared by every Profile instance. save() only enqueues here, and nothing reaches disk until
	 * doSave().
	 */
	private static final Vector saveQueue = new Vector();
	
	private File file;
	
	public Profile(File f) throws IOException {
		super();
		file = f;

		// readProfile creates an empty file when none exists, so after construction the file is
		// present and saveProfile's canWrite check can pass.
		readProfile();
	}
	
	/**
	 * Save all the profiles on the queue.
	 */
	public static void doSave() throws IOException {
		// If one profile throws while saving, the exception skips removeAllElements. Every queued
		// profile, including those already written, stays queued for the next doSave.
		synchronized(saveQueue) {
			for( int index = 0; index < saveQueue.size(); index++ ) {
				((Profile)saveQueue.elementAt(index)).saveProfile();
			}
		saveQueue.removeAllElements();
		}
	}	

	/**
	 * Load the profile in the file.
	 */
	public void readProfile() throws IOException {
		// Flushes pending writes from all profiles first, so the file read is not older than
		// queued changes.
		doSave();
		synchronized(this) {
		try {	
			if( file.exists() ) {
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				try {
					load(in);
				} finally {
					in.close();
				}
			} else {
				// Try to restore a backed up version.
				StringBuffer fn = new StringBuffer(file.getAbsolutePath());
				// The backup name is the path with its last character incremented, e.g.
				// "settings.ini" becomes "settings.inj". saveProfile uses the same name for its
				// temporary file.
				fn.setCharAt(fn.length() - 1, (char)(fn.charAt(fn.length() - 1) + 1));
				File newFile = new File(fn.toString());
				if( newFile.exists() ) {
					InputStream in = new BufferedInputStream(new FileInputStream(newFile));
					try {
						load(in);
					} finally {
						in.close();
					}
					// A leftover backup is found when a save stopped after deleting the file but
					// before renaming. Renaming it restores the normal name.
					newFile.renameTo(file);
				// Create a new profile file.
				} else {
					OutputStream out = new FileOutputStream(file);
					out.close();
				}
			}
		} catch (IOException e) {
			log.error("readProfile caused: " + e, e);
			throw(e);
		}
		}
	}
	
	/**
	 * Return the file being used by this profile.
	 */
	public final File getFile() {
		return file;
	}

	/**
	 * Convert a application and key pair into a single key
	 * that will work when the two items are combined.
	 */
	private final String createKey(String app, String key) {
		// "a" and "b" become the single property key "a<~>b".
		return app + "<~>" + key;
	}
	
	/**
	 * Read a boolean.
	 */
	public boolean readBool(String app, String key, boolean defaultValue) {
		String v = readString(app, key, "");
		if( v == "" ) {
			return defaultValue;
		}
		return v.equals("true");
	}
	
	
	public int[] readIntArray(String app, String key, String defaultValue) {
		String s = readString(app, key, defaultValue);
		StringTokenizer tok = new StringTokenizer(s, ",");
		// Starts at 20 slots and doubles when full, e.g. 20, 40, 80. It is trimmed to the exact
		// count afterwards.
		int[] x = new int[20];
		int index = 0;
		while (tok.hasMoreTokens()) {
			if (index == x.length) {
				// grow the array
				int[] xn = new int[index * 2];
				System.arraycopy(x, 0, xn, 0, index);
				x = xn;
			}
			x[index++] = Numbers.intValue(tok.nextToken());
		}
		// shrink the array to the correct size
		int[] res = new int[index];
		System.arraycopy(x, 0, res, 0, index);
		return res;
	}
	
	
	
	/**
	 * Read a string.
	 */
	public String readString(String app, String key, String defaultValue) {
		String nkey = createKey(app, key);
		// getProperty already returns the default when the key is absent. The null check covers a
		// null default.
		String value = getProperty(nkey, defaultValue);
		if( value == null ) {
			value = defaultValue;
		}
		return value;
	}
	
	/**
	 * Read a string
	 */
	public String readString(String app, String key, String def, int parm) {
		String value = readString(app, key, def);
		if ( parm == Profile.DECRYPT ) {
			value = decrypt(value);
		}
		return value;
	}
	
	/**
	 * Read a string array.
	 */
	public String[] readStringArray(String app, String key, String[] defaultValues) {
		String s = readString(app, key, null);
		if ((s == null) && (defaultValues != null)) {
			s = StringUtil.convertArrayToDelimitedString(defaultValues, ",");
		}
		String[] strings = new String[0];
		if (s != null) {
			// StringTokenizer drops empty fields, so "a,,b" yields two elements. A value that
			// itself contains a comma is split.
			StringTokenizer tok = new StringTokenizer(s, ",");
			strings = new String[tok.countTokens()];
			int index = 0;
			while (tok.hasMoreTokens()) {
				strings[index++] = tok.nextToken();
			}
		}
		return strings;
	}
	
	/**
	 * Read an int.
	 */
	public int readInt(String app, String key, int defaultValue) {
		String v = readString(app, key, "");
		if( v == "" ) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(v);
		} catch( NumberFormatException x ) {
			return defaultValue;
		}
	}
	
	/**
	 * Read an long.
	 */
	public long readLong(String app, String key, int defaultValue) {
		String v = readString(app, key, "");
		if( v == "" ) {
			return defaultValue;
		}
		try {
			return Long.parseLong(v);
		} catch( NumberFormatException x ) {
			return defaultValue;
		}
	}
	
	/**
	 * Read the new splitter split location or old if new is not found.
	 */
	public int readSplitterPos(String app, String oldkey, String newkey, int defaultValue) {
		// -1 means absent, so a stored -1 under the new key is treated as missing.
		int pos = readInt(app, newkey, -1);
		if( pos == -1 ) {
			pos = readInt(app, oldkey, -1);
			if( pos == -1 ) {
				return defaultValue;
			}
			// A value under the old key comes back negated, e.g. 150 returns -150. A new-key value
			// always comes back non-negative.
			return -pos;
		}
		if( pos < 0 ) {
			return -pos;
		}
		return pos;
	}
	
	/**
	 * Save a bool.
	 */
	public void writeBool(String app, String key, boolean b) {
		writeString(app, key, b ? "true" : "false");
	}
	
	/**
	 * Save an int.
	 */
	public void writeInt(String app, String key, int val) {
		writeString(app, key, String.valueOf(val));
	}
	
	/**
	 * Save an int.
	 */
	public void writeInt(String app, String key, int val, boolean save) {
		writeString(app, key, String.valueOf(val), save);
	}
	
	public void writeIntArray(String app, String key, int[] v) {
		StringBuffer text = new StringBuffer();		
		String sep = "";
		for (int index=0; index<v.length; index++) {
			text.append(sep).append(v[index]);
			sep = ",";
		}
		writeString(app, key, text.toString());
	}
	
	
	/**
	 * Save a long.
	 */
	public void writeLong(String app, String key, long val) {
		writeString(app, key, String.valueOf(val));
	}
	
	/**
	 * Save a long.
	 */
	public void writeLong(String app, String key, long val, boolean save) {
		writeString(app, key, String.valueOf(val), save);
	}
	
	/**
	 * Save a string.
	 */
	public void writeString(String app, String key, String value) {
		writeString(app, key, value, false);
	}
	
	/**
	 * Save a string.
	 */
	public void writeString(String app, String key, String value, boolean save) {
		String nkey = createKey(app, key);
		if( value == null ) {
			// A null value deletes the entry instead of storing it.
			remove(nkey);
		} else {
			put(nkey, value);
		}
		if( save ) {
			save();
		}
	}
	
	/**
	 * Write an array of Strings
	 * @param app       Program section name
	 * @param key       Setting identifier
	 * @param values    String array of values
	 */
	public void writeStringArray(String app, String key, String[] values) {
		writeStringArray(app, key, values, false);
	}
	
/**
 * Write an array of Strings
 * @param app       Program section name
 * @param key       Setting identifier
 * @param values    String array of values
 */
public void writeStringArray(String app, String key, String[] values, boolean save) {
	String  nkey  = createKey(app, key);
	if (values == null) {
		remove(nkey);
	} else {
		String sValue = StringUtil.convertArrayToDelimitedString(values, ",");
		put(nkey, sValue);
	}

	if (save) {
		save();
	}
}

	/**
	 * Save a string.
	 */
	public void writeString(String app, String key, String value, int parm) {
		if( parm == Profile.ENCRYPT ) {
			value = encrypt(value);
		}
		// Always queues a save, whichever parm is given.
		writeString(app, key, value, true);
	}
	
	/**
	 * Save the profile.
	 */
	public boolean save() {
		// indexOf relies on equals, so a profile queued once is saved only once per doSave.
		synchronized(saveQueue) {
			if( saveQueue.indexOf(this) == -1 ) {
				saveQueue.addElement(this);
			}
        }
		return true;
	}

	/**
	 * Save the profile.
	 */
	private synchronized void saveProfile() throws IOException {
		try {
			// A file that cannot be written is skipped without error.
			if( file.canWrite() ) {
				StringBuffer fn = new StringBuffer(file.getAbsolutePath());
				fn.setCharAt(fn.length() - 1, (char)(fn.charAt(fn.length() - 1) + 1));
				File newFile = new File(fn.toString());
				
				// Writes to the backup name first, then deletes the original and renames. A stop
				// between delete and rename leaves the backup for readProfile to restore.
				OutputStream out = new BufferedOutputStream(new FileOutputStream(newFile));
				try {
					String comments = " Dratedor configuration settings\n#\n" +
						"# Manual edits to this file are discouraged.\n#\n" +
						"# Last updated by Dratedor on:\n#";
					store(out, comments);
					out.close();
					out = null;
					
					if( !newFile.exists() ) {
						throw new IOException(ResourceManager.current().getString("account.settings.not.saved"));
					}
					if( !file.delete() ) {
						throw new IOException(ResourceManager.current().getString("account.settings.not.saved"));
					}
					if( !newFile.renameTo(file) ) {
						throw new IOException(ResourceManager.current().getString("account.settings.not.saved"));
					}
				} finally {
					if (out != null) {
						out.close();
					}
				}
			}
		} catch( IOException e ) {
			log.error("saveProfile caused: " + e, e);
			throw(e);
		}
	}

	/**
	 * Decrypt a string.
	 */
	public String decrypt(String val) {
		if( val == null ) {
			return null;
		}
		char[] x = val.toCharArray();
		for( int index = 0; index < x.length; index++ ) {
			// Reverses encrypt's shift of 26. char arithmetic wraps modulo 65536, so the pair
			// round-trips any char.
			x[index] += 26;
		}
		return new String(x);
	}

	/**
	 * Encrypt a string.
	 */
	public String encrypt(String val) {
		if( val == null ) {
			return null;
		}
		char[] x = val.toCharArray();
		for( int index = 0; index < x.length; index++ ) {
			x[index] -= 26;
		}
		return new String(x);
	}
	
	/**
	 * Appends an OS specific text to a setting identifier.  Spaces and
	 * equals are replaced with underscores to ensure that the text can
	 * be included in an identifier.
	 * @return A setting identifier that includes an OS reference.
	 */
	private String osSpecific(String setting) {
		// "Mac OS X" gives "setting.Mac_OS_X".
		return setting + "." + System.getProperty("os.name").replace(' ','_').replace('=','_');
	}

	/**
	 * Reads the string value of an OS Specific Setting
	 * @return value assigned to the setting
	 * @param section         Application identifier
	 * @param setting         Setting identifier
	 * @param defaultValue    Default value to be used if setting is not found
	 */
	protected String readOsSpecific(String section, String setting, String defaultValue) {
		String program = null;

		program = readString(section, osSpecific(setting), defaultValue);
		// A stored OS-specific value equal to the default is indistinguishable from a missing one
		// and falls back to the generic key.
		if (program.equals(defaultValue)) {
			program = readString(section, setting, defaultValue);
			}

		return program;
	}
	
	/**
	 * Writes the value of an Operating Specific Setting to a String
	 */
	protected void writeOsSpecific(String section, String setting, String program) {
		writeString(section, osSpecific(setting), program);
		}
	
}

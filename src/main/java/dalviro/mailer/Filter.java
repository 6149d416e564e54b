package dalviro.mailer;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.dratedor.util.Profile;

/**
 * One mail filter: a test (regular, list or Java class), when it applies (incoming mail, manual
 * runs or both), and up to three result actions. The test and result values are the symbols of
 * FilterDefinitions. A filter is kept as one section of the filter list's Profile file.
 */
public class Filter {
	private static Logger log = Logger.getLogger(Filter.class.getName());

	/** Kinds of test */
	static final int REGULAR = 0;
	static final int LIST = 1;
	static final int JAVA = 2;

	/** When the filter applies (bit flags) */
	static final int INCOMING = 1;
	static final int MANUAL = 2;
	/**
	 * BOTH is 3. applyTo is tested with '&', so BOTH passes for INCOMING (1) and MANUAL (2). The
	 * editor stores its choice index + 1, which gives exactly these values.
	 */
	static final int BOTH = INCOMING | MANUAL;

	/** Number of result actions */
	static final int RESULTS = 3;

	String name = "";
	boolean enabled = true;
	int kind = REGULAR;
	int applyTo = BOTH;

	/** "" tests the first condition only; else the localized "and", "or" or "xor". */
	String regFilterAndOr = "";
	int regFilterType1, regFilterType2;
	int regFilterField1, regFilterField2;
	String regFilterTestValue1 = "", regFilterTestValue2 = "";
	boolean regFilterIgnoreCase1 = true, regFilterIgnoreCase2 = true;

	int listFilterType;
	/** One value per line. */
	String listFilterTestValues = "";
	int listFilterComboValue = 1;

	String javaFilterClassName = "";
	/** Comma-separated. */
	String javaFilterClassArgs = "";

	/** The Java filter instance and its getResult method, made on the first run. */
	transient Object javaFilterObject;
	/**
	 * Transient and not written to the Profile. The editor's store() clears both, so the next run
	 * builds the Java filter again from the new class name and arguments.
	 */
	transient Method javaFilterMethod;

	/** RESULT_* symbols and their parameters (folder, directory, file, address, code or text). */
	int[] result = new int[RESULTS];
	String[] resultParam = { "", "", "" };

	/**
	 * A new filter with the field defaults, filled in by the editor.
	 */
	Filter() {
	}

	/**
	 * Reads the filter from a section of the Profile.
	 */
	Filter(Profile p, String section) {
		// Keys and defaults must stay as write() uses them. A missing key gives the same value as
		// a new filter's field default, so an older or partial section still loads.
		name = p.readString(section, "name", "");
		enabled = p.readBool(section, "enabled", true);
		kind = p.readInt(section, "kind", REGULAR);
		applyTo = p.readInt(section, "applyTo", BOTH);
		regFilterAndOr = p.readString(section, "regFilterAndOr", "");
		regFilterType1 = p.readInt(section, "regFilterType1", 0);
		regFilterType2 = p.readInt(section, "regFilterType2", 0);
		regFilterField1 = p.readInt(section, "regFilterField1", 0);
		regFilterField2 = p.readInt(section, "regFilterField2", 0);
		regFilterTestValue1 = p.readString(section, "regFilterTestValue1", "");
		regFilterTestValue2 = p.readString(section, "regFilterTestValue2", "");
		regFilterIgnoreCase1 = p.readBool(section, "regFilterIgnoreCase1", true);
		regFilterIgnoreCase2 = p.readBool(section, "regFilterIgnoreCase2", true);
		listFilterType = p.readInt(section, "listFilterType", 0);
		listFilterTestValues = p.readString(section, "listFilterTestValues", "");
		listFilterComboValue = p.readInt(section, "listFilterComboValue", 1);
		javaFilterClassName = p.readString(section, "javaFilterClassName", "");
		javaFilterClassArgs = p.readString(section, "javaFilterClassArgs", "");
		for (int i = 0; i < RESULTS; i++) {
			// Keys are numbered from 1: "result1" to "result3" and "resultParam1" to
			// "resultParam3".
			result[i] = p.readInt(section, "result" + (i + 1), 0);
			resultParam[i] = p.readString(section, "resultParam" + (i + 1), "");
		}
		if (log.isDebugEnabled())
			log.debug("read filter '" + name + "' from " + section);
	}

	/**
	 * Writes the filter into a section of the Profile.
	 */
	void write(Profile p, String section) {
		// Every field is written, defaults too, under the key names the reading constructor uses.
		p.writeString(section, "name", name);
		p.writeBool(section, "enabled", enabled);
		p.writeInt(section, "kind", kind);
		p.writeInt(section, "applyTo", applyTo);
		p.writeString(section, "regFilterAndOr", regFilterAndOr);
		p.writeInt(section, "regFilterType1", regFilterType1);
		p.writeInt(section, "regFilterType2", regFilterType2);
		p.writeInt(section, "regFilterField1", regFilterField1);
		p.writeInt(section, "regFilterField2", regFilterField2);
		p.writeString(section, "regFilterTestValue1", regFilterTestValue1);
		p.writeString(section, "regFilterTestValue2", regFilterTestValue2);
		p.writeBool(section, "regFilterIgnoreCase1", regFilterIgnoreCase1);
		p.writeBool(section, "regFilterIgnoreCase2", regFilterIgnoreCase2);
		p.writeInt(section, "listFilterType", listFilterType);
		p.writeString(section, "listFilterTestValues", listFilterTestValues);
		p.writeInt(section, "listFilterComboValue", listFilterComboValue);
		p.writeString(section, "javaFilterClassName", javaFilterClassName);
		p.writeString(section, "javaFilterClassArgs", javaFilterClassArgs);
		for (int i = 0; i < RESULTS; i++) {
			p.writeInt(section, "result" + (i + 1), result[i]);
			p.writeString(section, "resultParam" + (i + 1), resultParam[i]);
		}
	}

	/**
	 * The name, shown in the filter list.
	 */
	public String toString() {
		return name;
	}
}

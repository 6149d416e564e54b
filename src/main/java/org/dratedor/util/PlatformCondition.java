/*
 * Holds one condition as a match type and text for the OS name and for the JVM string, which
 * PlatformElement.test compares against system properties; a condition matches only when both
 * sides match.
 */
package org.dratedor.util;

public class PlatformCondition {
	private int    osConditionType;
	private String osMatchText;
	private int    jvmConditionType;
	private String jvmMatchText;

	/**
	 * Any type outside STARTS_WITH to ENDS_WITH, including NOT_TESTED, makes that side always
	 * match in PlatformElement.test.
	 */
	public static final int NOT_TESTED  = 0;
	public static final int STARTS_WITH = 1;
	public static final int CONTAINS    = 2;
	public static final int ENDS_WITH   = 3;
	
	/**
	 * Constructor
	 */
	public PlatformCondition (int os_type,
							  String os_match,
							  int jvm_type,
							  String jvm_match) {
	 
		this.osConditionType  = os_type;
		this.osMatchText      = os_match;
		this.jvmConditionType = jvm_type;
		this.jvmMatchText     = jvm_match;
	}
	
	public final int getJvmType() {
		return this.jvmConditionType;
	}
	
	public final String getJvmText() {
		return this.jvmMatchText;
	}
	
	public final int getOsType() {
		return this.osConditionType;
	}
	
	public final String getOsText() {
		return this.osMatchText;
	}
	
	public void setJvmText( String match ) {
		this.jvmMatchText = match;
	}
	
	public void setJvmType(int type) {
		this.jvmConditionType = type;
	}
	
	public void setOsText( String match ) {
		this.osMatchText = match;
	}
	
	public void setOsType(int type) {
		this.osConditionType = type;
	}
	
	/**
	 * Provides meaningful object data as a String
	 */
	public final String toString() {
		// A null text throws here because of trim. For example, types 1 and 0 with texts "Win" and
		// "" give ";1,Win ,0, ".
		return ";" + osConditionType + "," + osMatchText.trim() +
			" ," + jvmConditionType + "," + jvmMatchText.trim() + " "; 	
	}
}

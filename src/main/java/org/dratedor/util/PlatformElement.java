package org.dratedor.util;

import java.util.ArrayList;

public class PlatformElement {
	private int elementID;
	private String elementName;
	private boolean elementValue;
	/**
	 * The order of this list decides which condition matches first in test().
	 */
	private ArrayList conditions = new ArrayList(); // ArrayList<PlatformCondition>
	
	// Constructor taking fixed elements
	public PlatformElement (int id, boolean value, String name) {
		this.elementID = id;
		this.elementValue = value;
		this.elementName = name;
	}
	
	/**
	 * Add a subelement to the conditions list
	 */
	public int addCondition ( int os_type, String os_match, int jvm_type, String jvm_match ) {
		PlatformCondition pc = new PlatformCondition( os_type, os_match, jvm_type, jvm_match );
		this.conditions.add( pc );
		return this.conditions.size();
	}
	
	public PlatformCondition getCondition ( int i ) {
		return (PlatformCondition) this.conditions.get(i);
	}
	
	public final int getID() {
		return this.elementID;
	}
	
	public final String getName() {
		return this.elementName;
	}
	
	public final boolean getValue() {
		return this.elementValue;
	}
	
	public int numberOfConditions() {
		return this.conditions.size(); 
	}
	
	public void setName(String name) {
		this.elementName = name;
	}
	
	public void setValue(boolean value) {
		this.elementValue = value;
	}
	
	/**
	 * Removing shifts every later condition down by one index.
	 */
	public void removeCondition(int i) {
		conditions.remove(i);
	}
	
	/**
	 * Test for the elementValue being TRUE or FALSE.<br>
	 * corner-case: if the conditionsList is empty, we always
	 * 		return the value of the element.<br>
	 * If we have conditions, then we check to see if we
	 *		need to return the value, or the inverse.
	 */
	public boolean test(ResourceManager r) {
		
		// With no conditions, the loop never runs and the stored value is returned unchanged.
		boolean ret = this.elementValue;
		
		String os = System.getProperty("os.name");
		// The JVM text is vendor, then the resource text "jvm.pt.2", then version, so JVM patterns
		// must match this combined form.
		String jvm = System.getProperty("java.vendor") +
			r.getString("jvm.pt.2") +
			System.getProperty("java.version");
			
		for (int i = 0; i < numberOfConditions(); i++) {
			// Test each individual element and store the
			//	result in our control variable.
			PlatformCondition pc = this.getCondition(i);

			boolean osTestResult = false;
			boolean jvmTestResult = false;
			
			// An unknown or NOT_TESTED type falls to default and counts as a match. A condition
			// with neither half tested therefore matches every platform.
			switch (pc.getOsType()) {
			case PlatformCondition.STARTS_WITH :
				osTestResult = os.startsWith( pc.getOsText() );
				break;
			case PlatformCondition.CONTAINS :
				osTestResult = os.indexOf( pc.getOsText() ) >= 0;
				break;
			case PlatformCondition.ENDS_WITH :
				osTestResult = os.endsWith( pc.getOsText() );
				break;
			default :
				osTestResult = true;
			}
			
			switch (pc.getJvmType()) {
			case PlatformCondition.STARTS_WITH :
				jvmTestResult = jvm.startsWith( pc.getJvmText() );
				break;
			case PlatformCondition.CONTAINS :
				jvmTestResult = jvm.indexOf( pc.getJvmText() ) >= 0;
				break;
			case PlatformCondition.ENDS_WITH :
				jvmTestResult = jvm.endsWith( pc.getJvmText() );
				break;
			default :
				jvmTestResult = true;
			}

			// Check to see if we have a match for the conditions
			if ( osTestResult && jvmTestResult ) {
				ret = !this.elementValue;
				break;
			}
		}
		
		return ret;
	}
	
	public String toString( ) {
		StringBuffer strBuf = new StringBuffer();
		
		strBuf.append(elementID).append(',').append(elementName).
			append(',').append(elementValue);
		
		for ( int i = 0; i < this.numberOfConditions(); i++ ) {
			PlatformCondition pc = this.getCondition(i);
			strBuf.append(pc.toString());
		}
		
		return strBuf.toString();
	}
}

package org.dratedor.util;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class houses the static method <code>getProperties()</code>
 * which builds printing properties from the current account settings.
 */
public class PrinterSettings {
	private static Logger log = Logger.getLogger(PrinterSettings.class.getName());
	
	/**
	 * Package-private, so outside callers use only the static getProperties().
	 */
	PrinterSettings() { }

	/**
	 * This static method returns a Properties object
	 * set up to the proper settings of the current
	 * PBM user profile's account settings. Some printing
	 * related routines utilize the Properties object rather
	 * than some other method to control their printing parameters.
	 * @return java.util.Properties
	 *
	 */
	public static Properties getProperties() {
		// With no current account, or printer settings turned off, the returned Properties is
		// empty rather than null.
		AccountSettings as = AccountSettings.getCurrentInstance();
		Properties props = new Properties();
		if (as != null) {
			if (as.isUsePrinterSettings()) {
				// do printer settings stuff to props
				String s = "printer";
				// Only 1 selects file output; every other value prints to the printer.
				if (as.getPrintTo() == 1) {
					s = "file";
				}

				props.put("awt.print.destination", s);
				props.put("awt.print.printer", as.getPrintCommand());
				props.put("awt.print.fileName", as.getPrintFile());
				props.put("awt.print.numCopies", as.getPrintCopies());
				props.put("awt.print.options", as.getPrintOptions());

				s = "portrait";
				if (as.getPrintPageOrientation() == 1) {
					s = "landscape";
				}
				props.put("awt.print.orientation", s);

				s = "letter";
				// 1, 2 and 3 map to legal, executive and a4; 0 and any unknown code fall back to
				// letter.
				switch (as.getPrintPageSize()) {
					case 1:
						s = "legal";
						break;
					case 2:
						s = "executive";
						break;
					case 3:
						s = "a4";
						break;
				}
				props.put("awt.print.paperSize", s);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("getProperties(): " + props.toString());
		}
		return props;
	}
}

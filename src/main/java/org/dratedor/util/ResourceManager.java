package org.dratedor.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ResourceManager {
	private static Logger log = Logger.getLogger(ResourceManager.class.getName());
	/**
	 * Created at class load with the default locale, so current() never returns null.
	 */
	private static ResourceManager current_ = new ResourceManager();
	private ResourceBundle resourceBundle_;
	private Locale locale_;
    
    /**
	 * Gets the current instance of the ResourceManager singleton.
	 */
	public static ResourceManager current() {
		return current_;
	}
	
	/**
	 * ResourceManager is a singleton. Users must access the
	 * ResourceManager through the use of the current() method.
	 * Ensures that the singleton ResourceManager gets initialized
	 * with the default locale.
	 */
	private ResourceManager() {
		setLocale(Locale.getDefault());
	}
	
	/**
	 * Sets the Locale for the current ResourceManager
	 */
	public void setLocale(Locale locale) {
		if (locale == null) {
			throw new IllegalArgumentException("locale is null");
		}

		// Replaces the bundle for every caller of current(), since all share this one instance.
		this.locale_ = locale;

		// Have Java find an appropriate resource bundle
		this.resourceBundle_ = ResourceBundle.getBundle(
			"org.dratedor.resources.Resources",this.locale_);
	}
	
	/**
	 * Gets the current ResourceManager Locale.
	 */
	public Locale getLocale() {
		return this.locale_;
	}

	/**
	 * Retrieves a string associated with the given key
	 * from the ResourceManager.
	 */
	public String getString(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		
		String rString = "";
		
		try {
			// A missing key is logged and yields "", so callers always get a non-null string.
			rString = this.resourceBundle_.getString(key);
		}
		catch(Exception e) {
			log.error("getString() exception: Key was '" + key + "'",e);
		}

		return rString;
	}
	
	/**
	 * Retrieves image (i.e. JIF, GIF, PNG, etc.)
	 * associated with an identifying key
	 */
	public Image getImage(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		
		String imagename;
		// Unlike getString, a missing key here throws ResourceBundle's MissingResourceException to
		// the caller.
		imagename = this.resourceBundle_.getString(key);
		return Toolkit.getDefaultToolkit().getImage(imagename);
	}
}

package org.dratedor.settings;

/**
 * Listener interface for PersonaChange events.
 */
public interface PersonaChangeListener
{
	/**
	 * Called after persona settings are saved successfully.
	 */
	public void personaChanged() ;
} // end interface PersonaChangeListener

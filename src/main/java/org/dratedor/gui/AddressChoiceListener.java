/*
 * Callback that AddressChoice.addItem fires after adding or replacing an address.
 */
package org.dratedor.gui;

import java.awt.event.ActionEvent;

public interface AddressChoiceListener
{
   /**
    * Source is the address; ID is its prior index, or -1.
    */
   public void listChanged(ActionEvent evt);
}

/*
 * Asks the user for a search string and whether to ignore case, then closes on any button. The
 * constructor fills findField and ignoreCase, so the base class must have run setupDialog before
 * the constructor body; callers read the trimmed text and checkbox state through getString and
 * ignoreCase.
 */
package org.dratedor.dialogs;

import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;

import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMTextField;

public class FindDialog extends StandardDialog {

   private TextField findField;
   private Checkbox  forward;
   private Checkbox  ignoreCase;


   // Constructors

   public FindDialog (Frame parent, String find, boolean ignore) {

      super (parent, true);

      setTitle (rm.getString ("find"));

      // Position the dialog in the center of the parent frame
      Gui.centerDialog (this, parent);

      // A null search string shows an empty field.
      findField.setText (find == null ? "" : find);
      ignoreCase.setState (ignore);
      show();
   }


   public FindDialog (Frame parent) {
      // Defaults to an empty search with case ignored.
      this (parent, "", true);
   }


   // Protected methods

   /**
    * Here's where the form is constructed.
    */
   protected void setupDialog (Panel upperPanel) {

      Label label = null;

      GridBagLayout upperLayout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      upperPanel.setLayout (upperLayout);
      // One constraints object is reused, so every later component inherits the weight and top
      // inset set here.
      constraints.weightx = 1.0;
      constraints.insets.top = 7;
      constraints.gridx = 0;
      constraints.gridy = 0;

      label = new Label (rm.getString ("find"), Label.RIGHT);
      upperPanel.add (label);
      upperLayout.setConstraints (label, constraints);

      findField = new PBMTextField();
      findField.addKeyListener (this);
      findField.setColumns (60);
      upperPanel.add (findField);
      // The field goes to column 1 and ends the row, beside the label.
      constraints.gridx = constraints.gridx + 1;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      upperLayout.setConstraints (findField, constraints);

      ignoreCase = new Checkbox (rm.getString ("ignore.case"), true);
      ignoreCase.addKeyListener (this);
      upperPanel.add (ignoreCase);
      // The checkbox moves to the next row but keeps column 1, so it sits under the field with
      // extra left and bottom insets.
      constraints.gridy = constraints.gridy + 1;
      constraints.gridwidth = GridBagConstraints.RELATIVE;
      constraints.insets.left = 8;
      constraints.insets.bottom = 4;
      upperLayout.setConstraints (ignoreCase, constraints);

      createButtons (9);
   }


   // Public methods

   public final boolean ignoreCase() {
      return ignoreCase.getState();
   }


   public final String getString() {
      return findField.getText().trim();
   }


   // Implementation of the ActionListener interface.

   public void actionPerformed (ActionEvent ev) {
      super.actionPerformed (ev);
      // Every action closes the dialog; which button was pressed is left to the base class to
      // report.
      dispose();
   }
}

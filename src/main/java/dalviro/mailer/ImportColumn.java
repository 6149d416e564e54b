/*
 * Holds one field of the delimited file: its 1-based position, the value from the record now
 * shown, and the widgets through which the user picks what the field means. addTo creates the
 * widgets. Before addTo, setEnabled and setText touch only the stored text, and getType returns 0,
 * the do-not-use type. While importing, ImportAddressBook fills the text for each record through
 * setText and reads it back through getText and getType.
 */
package dalviro.mailer;

import java.awt.Color;
import java.awt.Label;
import java.awt.Panel;

import org.dratedor.gui.ChoiceControl;
import org.dratedor.util.ResourceManager;

/**
 * ImportColumn represents a column to be imported into PBMailer. Each column has the
 * following components:
 * (1) textLabel - 'Col #{n:}' in blue, display only.
 * (2) dataLabel - text displayed from the imported address fid
 * (3) defLabel  - 'Column Definition' label, followed by an editable choice box
 */
public class ImportColumn
{
   // resource strings
   private static final ResourceManager rm = ResourceManager.current();

   // private constants
   private static final int HEIGHT = 50;  // height of each text/data/editable rows

   // member variables
   private Label  textLabel;   // blue: 'Col #{n:}'
   private Label  dataLabel;   // data from the import address fid
   private Label  defLabel;    // Definition: text
   private ChoiceControl choice; // editible column type
   private int colNumber;      // col# 1..#
   private String text;        // data text


//-----------------------------------------------------------------------------
// ImportColumn
//-----------------------------------------------------------------------------
   ImportColumn(int colNumber, String text)
   {
      this.colNumber = colNumber;
      this.text = text;
   }


//-----------------------------------------------------------------------------
// addTo
//-----------------------------------------------------------------------------
   public void addTo(Panel panel)
   {
      // Each column takes a 50-pixel band, with the label and data on top and the definition label
      // and choice 25 pixels lower. Example: column 3 starts at y=100, its choice sits at y=125,
      // and the panel grows to at least 150 pixels high.
      int start = (this.colNumber - 1) * HEIGHT;
      checkPanelSize(panel, start + HEIGHT);
      textLabel = new Label(rm.getString("column.text1") + colNumber + rm.getString("column.text2"), Label.RIGHT);
      textLabel.setBounds(5, start, 110, 20);
      textLabel.setForeground(Color.blue);
      panel.add(textLabel);
      dataLabel = new Label(text);
      dataLabel.setBounds(120, start, 300, 20);
      panel.add(dataLabel);
      defLabel  = new Label(rm.getString("column.def"), Label.RIGHT);
      defLabel.setBounds(5, start + HEIGHT/2, 110, 20);
      panel.add(defLabel);
      choice = new ChoiceControl();
      // The entry order is the type numbering that ImportAddressBook compares getType with,
      // starting at 0 for do-not-use.
      choice.addItem(rm.getString("do.not.use"));
      choice.addItem(rm.getString("email.address"));
      choice.addItem(rm.getString("fax.number"));
      choice.addItem(rm.getString("first.name"));
      choice.addItem(rm.getString("full.name"));
      choice.addItem(rm.getString("group.members"));
      choice.addItem(rm.getString("group.name"));
      choice.addItem(rm.getString("group.nickname"));
      choice.addItem(rm.getString("last.name"));
      choice.addItem(rm.getString("nickname"));
      choice.addItem(rm.getString("notes"));
      choice.addItem(rm.getString("organization"));
      choice.addItem(rm.getString("persona"));
      choice.addItem(rm.getString("postal.address"));
      choice.addItem(rm.getString("short.list"));
      choice.addItem(rm.getString("tele.number"));
      choice.addItem(rm.getString("title"));
      choice.select(0);
      choice.setBounds(120, start + HEIGHT/2, 200, 20);
      panel.add(choice);
   }


//-----------------------------------------------------------------------------
// setEnabled
//-----------------------------------------------------------------------------
   public void setEnabled(boolean val)
   {
      if (textLabel != null) textLabel.setEnabled(val);
      if (dataLabel != null) dataLabel.setEnabled(val);
      if (defLabel  != null) defLabel.setEnabled(val);
      if (choice    != null) choice.setEnabled(val);
   }


//-----------------------------------------------------------------------------
// setText
//-----------------------------------------------------------------------------
   public void setText(String t)
   {
      // A null, sent for columns that a short record lacks, becomes an empty string so getText
      // always has text to work on.
      if (t == null)
        this.text = "";
      else
        this.text = t;
      if (dataLabel != null) dataLabel.setText(text);
   }


//-----------------------------------------------------------------------------
// checkPanelSize
//-----------------------------------------------------------------------------
   private void checkPanelSize(Panel panel, int cy)
   {
      // Only ever grows the height, so the scroll pane can reach the last column; the width is
      // kept.
      if (panel.getSize().height < cy) panel.setSize(panel.getSize().width, cy);
   }


//-----------------------------------------------------------------------------
// getText
//-----------------------------------------------------------------------------
   public String getText()
   {
      // Double quotes become spaces and the ends are trimmed: '"Lee, Ann"' gives 'Lee, Ann', while
      // quotes inside the text turn into spaces.
      return text.replace('"', ' ').trim();
   }


//-----------------------------------------------------------------------------
// getType
//-----------------------------------------------------------------------------
   public int getType()
   {
      int val = 0;
      // Before addTo there is no choice, so the type stays 0.
      if (choice != null) val = choice.getSelectedIndex();
      return val;
   }
}

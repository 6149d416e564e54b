/*
 * Shows a dialog that lists the message color codes, each row pairing a flag image with a
 * description, and lets the user pick one code or rename its description. The dialog is built and
 * shown from its constructor, which runs setupDialog to lay out the list and the OK, Cancel and
 * Change buttons and to load the descriptions from the current AccountSettings. OK records the
 * selected row as the chosen code and sets the return flag. Change opens EditColorCode on the
 * selected description and writes the result back to the settings. Callers read the outcome
 * through getReturn and getSelectedCode once the dialog is disposed, and any class can fetch a
 * flag image through the static getImage.
 */
package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.font.FontManager;
import org.dratedor.gui.BevelPanel;
import org.dratedor.gui.ColumnListBase;
import org.dratedor.gui.Gui;
import org.dratedor.gui.ImageTools;
import org.dratedor.gui.PBMDialog;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;

public class ColorCodeList extends PBMDialog
implements KeyListener, ActionListener, ItemListener {
    
    /**
     * Flag image for each code from 1 upward: entry i is drawn for code i+1, so code 1 uses entry
     * 0 and code 0 gets no image.
     */
    public static final String[] flag = {
        "cpath:/image/flagblac.gif", "cpath:/image/flagyell.gif", "cpath:/image/flagred.gif",
        "cpath:/image/flaggree.gif", "cpath:/image/flagblue.gif", "cpath:/image/flagrepl.gif" };
    
    /**
     * Fallback description for each code, index 0 being the code with no flag; used when the
     * stored description is null or empty.
     */
    private static final String[] defDesc = {
        "None", "Priority 1", "Priority 2", "Priority 3", "Priority 4", "Priority 5", "Replied" };
    /**
     * Evaluates to 7, one more than the flag count, which matches the length of desc and bounds
     * the loop in readDescriptions.
     */
    private static final int codes = flag.length+1;
    
    private static Component owner;
    /**
     * Flag images shared by all instances, filled on the first call to getImage.
     */
    private static Image img[];
    /**
     * Set by a key press on a button, so a release only acts when its press also arrived here.
     */
    private boolean keyPressed;
    private static final ResourceManager rm = ResourceManager.current();
    private String desc[] = new String[defDesc.length];
    private MailerFrame Jstreet;
    private Frame frame;
    private Button okButton, cancelButton, changeButton;
    /**
     * Stays false on Cancel or window close; only OK with a selected row sets it.
     */
    private boolean ret_code;
    private int selectedCode;
    private CCList list;
    
    /**
     * Two-column list, image then description, with one row per entry of desc; rows are read
     * lazily from desc when painted.
     */
    class CCList extends ColumnListBase {
        CCList() {
            super(16);
            FontManager fontManager = FontManager.getInstance();
            setHeaderFont(fontManager.getFont(4));
            setListFont(fontManager.getFont(11));
            setHeaderBackgroundColor( fontManager.
                    getColors(4).getBackground() );
            setHeaderForegroundColor( fontManager.
                    getColors(4).getForeground() );
            setListBackgroundColor( fontManager.
                    getColors(11).getBackground() );
            setListForegroundColor( fontManager.
                    getColors(11).getForeground() );
            addColumn( new ColumnListBase.ImageColumn("C") {
                protected Image getData(int row) {
                    return getImage(row);
                }
                // Every row reports the same order, so the image column gives no useful sort.
                protected int getOrder(int row) {
                    return 1;
                }
            });
            addColumn( new ColumnListBase.StringColumn("Description") {
                protected String getData(int row) {
                    return desc[row];
                }
                protected String getSortData(int row) {
                    return getData(row);
                }
            });
            setColumnWidths(new int[]{50,175}, new int[]{0,0});
        }
        public int getRowCount() { return desc.length; }
        public Object getRowData(int row) {
            if (row < desc.length && row >= 0)
                return desc[row];
            else
                return null;
        }
        public Dimension getMinimumSize() {
            Dimension size = super.getMinimumSize();
            // Leaves room for three lines above the rows; with 7 rows and a font height of 15 this
            // yields (7+3)*15 = 150.
            size.height = (getRowCount()+3) *
                    getFontMetrics(getListFont()).getHeight();
            return size;
        }
        public Dimension getPreferredSize() {
            return getMinimumSize();
        }
    }
    
    public ColorCodeList(Frame frame, MailerFrame Jstreet) {
        super(frame, true);
              this.frame = frame;
        this.Jstreet = Jstreet;
        setupDialog();
        show();
    }
    
    /**
     * Variant in which row 0 shows altDesc in place of the stored text. Change is disabled so that
     * text cannot be written to the settings, and row 0 starts selected.
     */
    public ColorCodeList(Frame frame, MailerFrame Jstreet, String altDesc) {
        super(frame, true);
              this.frame = frame;
        this.Jstreet = Jstreet;
        setupDialog();
        // Must come after setupDialog, because readDescriptions inside it would overwrite this
        // entry.
        desc[0] = altDesc;
              changeButton.setEnabled(false);
              list.select(0);
        show();
    }
    
    public void actionPerformed(ActionEvent e) {
        if (e.getSource()==okButton) {
            // The selected row index is the code itself, since row 0 is the no-flag code.
            int item = list.getSelectedIndex();
            if (item >= 0) {
                selectedCode = item;
                ret_code = true;
                dispose();
            } else {
                new OKDialog(frame,
                        rm.getString("no.colorcode.selected"));
            }
        } else if (e.getSource()==cancelButton) {
            dispose();
        } else if (e.getSource()==changeButton) {
            int item = list.getSelectedIndex();
            if (item >= 0) {
                EditColorCode edit = new EditColorCode(frame, desc[item]);
                if( edit.getReturn() ) {
                    // The new text is shown at once and also saved to the current account, so
                    // later dialogs read it back through readDescriptions.
                    desc[item] = edit.toString();
                    AccountSettings.getCurrentInstance().
                            setColorCodeDescription(item,desc[item]);
                    list.repaint();
                }
            } else {
                new OKDialog(frame,
                        rm.getString("no.colorcode.selected"));
            }
        }
    }
    
    /**
     * Returns null for code 0; codes 1 to 6 map to img[code-1]. A negative code or one above 6
     * throws ArrayIndexOutOfBoundsException.
     */
    public static Image getImage(int code) {
        if( img == null )
            loadImages();
        if (code == 0)
            return null;
        return img[code-1];
    }
    
    public boolean getReturn() {
        return ret_code;
    }
    
    public int getSelectedCode() {
        return selectedCode;
    }
    
    public void itemStateChanged(ItemEvent e) {
        // A state change equal to 534 is handled exactly like an OK press.
        if (e.getStateChange()==534) {
            actionPerformed(new ActionEvent(okButton,0,""));
        }
    }
    
    public void keyPressed(KeyEvent ke) {
        keyPressed = true;
    }
    
    public void keyReleased(KeyEvent e) {
        if (keyPressed) {
            if (e.getKeyCode()==KeyEvent.VK_ENTER) {
                // Enter on any listened button other than Cancel, the Change button included, is
                // treated as OK.
                Object evt = okButton;
                if (e.getSource()==cancelButton)
                    evt = cancelButton;
                ActionEvent ae = new ActionEvent(evt,ActionEvent.ACTION_PERFORMED,"");
                actionPerformed(ae);
            }
        }
        keyPressed = false;
    }
    
    public void keyTyped(KeyEvent e) {
    }
    
    /**
     * Synchronized and rechecks img, so the unsynchronized null test in getImage leads to a single
     * load.
     */
    private static final synchronized void loadImages() {
        if( img == null ) {
            img = new Image[flag.length];
            for( int i=0; i<img.length; i++ ) {
                img[i] = ImageTools.loadImage(flag[i],jstreet.getInstance());
            }
        }
    }
    
    /**
     * Closing the window disposes it without setting ret_code, so the caller sees it as cancelled.
     */
    public void processWindowEvent(WindowEvent evt) {
        if (evt.getID()==WindowEvent.WINDOW_CLOSING)
            dispose();
        else
            super.processWindowEvent(evt);
    }
    
    public void readDescriptions() {
        // read the color-code descriptions
        AccountSettings profile = AccountSettings.getCurrentInstance();
        for( int i=0; i<codes; i++ ) {
            desc[i] = profile.getColorCodeDescription(i);
            // An unset entry falls back to its default; if index 2 is stored as "", the row shows
            // "Priority 2".
            if( desc[i] == null || desc[i].length() == 0 )
                desc[i] = defDesc[i];
        }
    }
    
    public void setupDialog() {
        setTitle(rm.getString("specify.msg.color.code"));
        setLayout(new BorderLayout());
        BevelPanel p = new BevelPanel(false,2);
        p.setLayout(new GridLayout(1,1));
        list = new CCList();
        list.addItemListener(this);
        p.add(list);
        add(p,BorderLayout.CENTER);
        // Runs after the list exists but before pack; the list only reads desc when it sizes and
        // paints.
        readDescriptions();
        GridBagLayout gbl = new GridBagLayout();
        p = new BevelPanel(false,2);
        p.setLayout(gbl);
        int[] rh = {5,20,5};
        // Seven columns: buttons sit in columns 1, 3 and 5, each 60 wide, with 5-pixel spacer
        // columns between and around them.
        int[] cw = {5,60,5,60,5,60,5};
        double[] rw = { 0.0, 0.0, 0.0};
        double[] cweights = { 0.0,0.0,0.0, 0.0,0.0,0.0, 0.0};
        gbl.rowHeights = rh;
        gbl.columnWidths = cw;
        gbl.rowWeights = rw;
        gbl.columnWeights = cweights;
        GridBagConstraints c = new GridBagConstraints();
        okButton = new Button(rm.getString("ok"));
        okButton.addActionListener(this);
        okButton.addKeyListener(this);
        p.add(okButton);
        jstreet.reset(c);
        c.gridx = 1;
        c.gridy = 1;
        gbl.setConstraints(okButton,c);
        cancelButton = new Button(rm.getString("cancel"));
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(this);
        p.add(cancelButton);
        jstreet.reset(c);
        c.gridx = 3;
        c.gridy = 1;
        gbl.setConstraints(cancelButton,c);
        changeButton = new Button(rm.getString("change"));
        changeButton.addActionListener(this);
        changeButton.addKeyListener(this);
        p.add(changeButton);
        jstreet.reset(c);
        c.gridx = 5;
        c.gridy = 1;
        gbl.setConstraints(changeButton,c);
        add(p,BorderLayout.SOUTH);
        pack();
        setResizable(true);
        Gui.centerDialog( this, frame );
        // Needed so processWindowEvent receives the closing event.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }
}

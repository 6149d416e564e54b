package org.dratedor.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMTextField;

/**
 * Lists the user IDs of the secret keys in a PGP secret keyring (read with Bouncy Castle) and
 * puts the chosen user ID into the PGP ID field of the settings. Modal, shown by the
 * constructor.
 */
public class PgpIDListDialog extends StandardDialog
{  private static Logger log = Logger.getLogger(PgpIDListDialog.class.getName());

   private PBMTextField pgpIdField;
   private String secretKeyringPath;
   private List list;
   /** The user ID of each list row. */
   private ArrayList<String> userIds = new ArrayList<String>();

   /**
    * The keyring path must not be null, as it is trimmed. The constructor returns only after the
    * modal dialog is closed.
    */
   public PgpIDListDialog(Frame parent, PBMTextField pgpIdField, String secretKeyringPath)
   { super(true, parent);
     this.pgpIdField = pgpIdField;
     // Blanks around the path are dropped before the file is opened.
     this.secretKeyringPath = secretKeyringPath.trim();
     // The superclass was built with delayed setup so that the field and the path are set before
     // setupDialog(Panel) reads the keyring.
     setupDialog(rm.getString("pgp.select.id"), true);
     Gui.centerDialog(this, parent);
     show();
   } // end constructor

   @Override
   protected void setupDialog(Panel upperPanel)
   { upperPanel.setLayout(new BorderLayout());
     // The list must exist before readKeyring(), which adds its rows.
     list = new List(8);
     list.addActionListener(this);
     list.addKeyListener(this);
     String error = readKeyring();
     if (error == null && userIds.isEmpty())
       error = rm.getString("pgp.no.secret.ids");
     if (error != null)
       upperPanel.add(new Label(error), BorderLayout.NORTH);
     upperPanel.add(list, BorderLayout.CENTER);
     // Mask 9 is OK (1) plus Cancel (8).
     createButtons(9);
     // buttonList[0] is OK, so there is nothing to confirm when no user ID was found or the
     // keyring could not be read.
     buttonList[0].setEnabled(!userIds.isEmpty());
   } // end setupDialog

   /**
    * Fills the list with "user ID [key ID]" for every user ID of every secret key ring.
    * Returns an error text when the keyring cannot be read.
    */
   private String readKeyring()
   { try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(secretKeyringPath)))
     { PGPSecretKeyRingCollection rings = new PGPSecretKeyRingCollection(in, new JcaKeyFingerprintCalculator());
       for (Iterator<PGPSecretKeyRing> it = rings.getKeyRings(); it.hasNext(); )
       { PGPSecretKeyRing ring = it.next();
         // This is the key ID of the ring's first secret key, so every user ID of one ring is
         // shown with the same key ID.
         long keyId = ring.getSecretKey().getKeyID();
         for (Iterator<String> ids = ring.getSecretKey().getUserIDs(); ids.hasNext(); )
         { String userId = ids.next();
           // userIds and the list rows are added in step, so a list index is also an index into
           // userIds.
           userIds.add(userId);
           // The 64-bit key ID is printed as 16 upper-case hex digits, zero-padded; for example,
           // 255 gives 00000000000000FF.
           list.add(userId + " [" + String.format("%016X", keyId) + "]");
         } // end for each user ID
       } // end for each key ring
       if (!userIds.isEmpty())
         list.select(0);
       return null;
     } // end try
     catch (Exception e)
     { log.warn("Cannot read secret keyring " + secretKeyringPath, e);
       // The message is appended as it is, so an exception without a message adds "null".
       return rm.getString("pgp.keyring.not.read") + e.getMessage();
     } // end catch
   } // end readKeyring

   @Override
   public void setInitialFocus()
   { list.requestFocus();
   } // end setInitialFocus

   /**
    * OK or a double click puts the chosen user ID into the field.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   { super.actionPerformed(e);
     // A double click on a row (the list's action event) counts as OK.
     if (isOK() || e.getSource() == list)
     { int selected = list.getSelectedIndex();
       // With no row selected the dialog stays open.
       if (selected < 0)
         return;
       pgpIdField.setText(userIds.get(selected));
     } // end if OK
     // Any other action (Cancel, the window close) closes the dialog without changing the field.
     dispose();
   } // end actionPerformed
} // end class PgpIDListDialog

/*
 * Lists available font names and builds fonts from a name, style and size. On JDK 1.1 it uses the
 * Toolkit font list; otherwise it takes family names from the local graphics environment and keeps
 * all of its fonts as bases to derive from.
 */
package org.dratedor.font;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import org.dratedor.util.Util;

public class FontFactory {
    private String[] fontNames;
    private Font[] baseFonts;

    public FontFactory() {
        if (Util.isJDK1dot1()) {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            fontNames = toolkit.getFontList();
        } else {
            GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
            fontNames = gEnv.getAvailableFontFamilyNames();
            baseFonts = gEnv.getAllFonts();
        }
    }

    public Font makeFont(String fontName, boolean bold, boolean italic, int size) {
        if (fontName == null) {
            fontName = "Dialog";
        }

        // Style flags are OR-ed; e.g. bold and italic give Font.BOLD | Font.ITALIC.
        int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
        if (!Util.isJDK1dot1()) {
            // The first base font whose name matches exactly, case-sensitive, is derived to the
            // style and size; with no match a new Font is built from the name.
            for (int i = 0; i < baseFonts.length; i++) {
                Font f = baseFonts[i];
                if (fontName.equals(f.getName())) {
                    return f.deriveFont(style, size);
                }
            }
        }
        Font res = new Font(fontName, style, size);
        if (res == null) {
            res = new Font("Dialog", style, 12);
        }
        return res;
    }

    public String[] getFontNames() {
        return fontNames;
    }
}

package org.dratedor.util;

import dalviro.mailer.jstreet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;

/**
 * The platform settings: elements that switch a behaviour on or off depending on the operating
 * system and the Java VM (see {@link PlatformElement}). They are kept in PLATFORM.INI in the
 * system directory, one element a line in PlatformElement.toString() form:
 * <pre>id,name,value;osType,osText ,jvmType,jvmText ;...</pre>
 * Element 104 decides whether a scrollable list is used instead of a drop-down choice.
 */
public class PlatformCollection {
    private static Logger log = Logger.getLogger(PlatformCollection.class.getName());
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static PlatformCollection instance;

    private ArrayList<PlatformElement> elements = new ArrayList<PlatformElement>();

    /**
     * The collection read from PLATFORM.INI, completed with the built-in elements.
     */
    public static synchronized PlatformCollection getInstance() {
        if (instance == null) {
            instance = new PlatformCollection();
            // The file is read first and the defaults only fill gaps, so stored values win over
            // built-in ones.
            instance.readCollection(new File(MailerFrame.SystemDirectory, jstreet.PLATFORM_SETTINGS));
            instance.updateDefaultCollection();
        }
        return instance;
    }

    /**
     * The element with this id, or null.
     */
    public PlatformElement getElementID(int id) {
        for (PlatformElement element : elements) {
            if (element.getID() == id) {
                return element;
            }
        }
        return null;
    }

    public int numberOfElements() {
        return elements.size();
    }

    public PlatformElement getElement(int index) {
        return elements.get(index);
    }

    /**
     * Replaces the elements with those of the file; a missing or unreadable file leaves the
     * collection empty (updateDefaultCollection then adds the built-in elements).
     */
    public void readCollection(File file) {
        // The list is replaced, not appended to, so reading again does not duplicate elements.
        elements = new ArrayList<PlatformElement>();
        if (!file.exists()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().length() > 0) {
                    try {
                        elements.add(parseElement(line));
                    } catch (RuntimeException e) {
                        log.warn("Bad line in " + file + ": " + line);
                    }
                }
            }
        } catch (IOException e) {
            log.error("Cannot read " + file, e);
        }
    }

    /**
     * Adds the built-in elements that the collection lacks.
     */
    public void updateDefaultCollection() {
        // The name of a newly added element comes from the current resource bundle. An element
        // read from the file keeps its stored name.
        if (getElementID(104) == null) {
            elements.add(new PlatformElement(104, false,
                ResourceManager.current().getString("platform.scrollable.list")));
        }
    }

    /**
     * Writes the collection to the file; returns false when that fails.
     */
    public boolean saveCollection(File file) {
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            for (PlatformElement element : elements) {
                out.println(element.toString());
            }
            // PrintWriter does not throw on write errors, so checkError is what reports a failed
            // write.
            return !out.checkError();
        } catch (IOException e) {
            log.error("Cannot write " + file, e);
            return false;
        }
    }

    /**
     * Parses "id,name,value" followed by ";osType,osText ,jvmType,jvmText " for each condition.
     * The name and the texts may hold commas; each text ends at the " ," or the end of its part.
     */
    private static PlatformElement parseElement(String line) {
        // Conditions are split at ';', so no name or text may contain one.
        String[] parts = line.split(";");
        String head = parts[0];
        // The first comma ends the id and the last comma starts the value, so "104,A, B,false"
        // gives the name "A, B".
        int firstComma = head.indexOf(',');
        int lastComma = head.lastIndexOf(',');
        PlatformElement element = new PlatformElement(
            Integer.parseInt(head.substring(0, firstComma).trim()),
            Boolean.parseBoolean(head.substring(lastComma + 1).trim()),
            head.substring(firstComma + 1, lastComma));
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            int osTypeEnd = part.indexOf(',');
            // The OS text ends at " ," (a space before the comma), so a plain comma inside it is
            // kept.
            int osTextEnd = part.indexOf(" ,", osTypeEnd);
            // The JVM type ends at the first comma after " ,". The JVM text runs to the end of the
            // part.
            int jvmTypeEnd = part.indexOf(',', osTextEnd + 2);
            element.addCondition(
                Integer.parseInt(part.substring(0, osTypeEnd).trim()),
                part.substring(osTypeEnd + 1, osTextEnd).trim(),
                Integer.parseInt(part.substring(osTextEnd + 2, jvmTypeEnd).trim()),
                part.substring(jvmTypeEnd + 1).trim());
        }
        return element;
    }
}

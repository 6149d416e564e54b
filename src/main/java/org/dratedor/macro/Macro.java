package org.dratedor.macro;

import dalviro.mailer.FolderList;
import dalviro.mailer.NoteList;
import dalviro.mailer.NoteWin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;

/**
 * Runs a macro file from the Macros menu. Each line names a public method and its arguments:
 * <pre>
 * # file the selected messages
 * gotoFolder inbox
 * selectAllMessages
 * moveToFolder "Old mail"
 * deleteNoteNoTrashPrompt false
 * </pre>
 * A method is one of the window's (the menu commands, gotoFolder, moveToFolder,
 * deleteNoteNoTrashPrompt...), or, written "profile.", "notelist.", "textarea." or
 * "folderlist." before its name, one of the account settings, message list, message view or
 * folder list. Arguments are separated by blanks, may be quoted to hold blanks, and fit String,
 * boolean ("true"/"false") and int parameters. Blank lines and lines starting with "#" are
 * skipped. The lines run in order; the macro stops at the first one that cannot run or whose
 * method answers false.
 */
public class Macro {
    private static Logger log = Logger.getLogger(Macro.class.getName());

    private ResourceManager rm = ResourceManager.current();

    /** The objects a line may address, by prefix; "" is the window. */
    private Map<String, Object> targets = new HashMap<String, Object>();

    public Macro(AccountSettings profile, MailerFrame frame, NoteList notelist, NoteWin textarea, FolderList folderlist) {
        // A command name without a prefix looks up "", the window.
        targets.put("", frame);
        targets.put("profile", profile);
        targets.put("notelist", notelist);
        targets.put("textarea", textarea);
        targets.put("folderlist", folderlist);
    }

    /**
     * Runs the macro file.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if the file cannot be read
     * @throws MacroException if a line cannot be run
     */
    public void runScript(String path) throws IOException, MacroException {
        // FileReader reads with the platform default charset.
        BufferedReader in = new BufferedReader(new FileReader(path));
        try {
            String line;
            int number = 0;
            while ((line = in.readLine()) != null) {
                // Skipped lines are counted too, so the numbers in messages match the file's
                // lines.
                number++;
                line = line.trim();
                // The check follows the trim, so indented comments are skipped as well.
                if (line.length() > 0 && !line.startsWith("#")) {
                    runLine(number, line);
                }
            }
        } finally {
            in.close();
        }
    }

    private void runLine(int number, String line) throws MacroException {
        // The line is trimmed and not empty, so split gives at least one word and remove(0) always
        // succeeds.
        List<String> words = split(line);
        String name = words.remove(0);
        String prefix = "";
        int dot = name.indexOf('.');
        // Only the first dot splits: "a.b.c" gives prefix "a" and name "b.c", which matches no
        // method. A leading dot leaves the name whole with prefix "".
        if (dot > 0) {
            prefix = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        Object target = targets.get(prefix);
        if (target == null) {
            throw new MacroException(lineText(number) + rm.getString("macro.unknown.command") + " " + line);
        }
        // getMethods includes inherited public methods in no fixed order. Among overloads with the
        // same parameter count, the first one the words convert to wins, and which one that is is
        // not fixed.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == words.size()) {
                Object[] args = convert(method.getParameterTypes(), words);
                // A null result means the words do not fit this overload, so the next one is
                // tried.
                if (args != null) {
                    invoke(number, line, target, method, args);
                    return;
                }
            }
        }
        throw new MacroException(lineText(number) + rm.getString("macro.unknown.command") + " " + line);
    }

    private void invoke(int number, String line, Object target, Method method, Object[] args) throws MacroException {
        if (log.isDebugEnabled()) {
            log.debug("macro line " + number + ": " + line);
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // The method itself threw, and its own exception is reported as the cause.
            Throwable cause = e.getCause();
            log.error("macro line " + number + " failed: " + cause, cause);
            throw new MacroException(lineText(number) + rm.getString("macro.command.failed") + " " + line + ": " + cause, cause);
        } catch (IllegalAccessException e) {
            // Thrown, for instance, for a public method of a class that is not public.
            throw new MacroException(lineText(number) + rm.getString("macro.unknown.command") + " " + line, e);
        }
        // Only a Boolean false stops the macro. Void methods return null and carry on, as do other
        // results.
        if (Boolean.FALSE.equals(result)) {
            throw new MacroException(lineText(number) + rm.getString("macro.command.failed") + " " + line);
        }
    }

    /**
     * The arguments as the parameter types want them, or null if they do not fit.
     */
    private Object[] convert(Class<?>[] types, List<String> words) {
        // The caller has already checked that there is one word per parameter.
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String word = words.get(i);
            if (types[i] == String.class) {
                args[i] = word;
            } else if (types[i] == Boolean.class || types[i] == boolean.class) {
                // Boolean.valueOf turns any other word into false, so a misspelt "ture" is
                // rejected here instead of silently running as false.
                if (!word.equalsIgnoreCase("true") && !word.equalsIgnoreCase("false")) {
                    return null;
                }
                args[i] = Boolean.valueOf(word);
            } else if (types[i] == Integer.class || types[i] == int.class) {
                try {
                    // A sign is accepted, as in "-3"; "3.0" and values outside the int range do
                    // not fit.
                    args[i] = Integer.valueOf(word);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                // Any other parameter type (long, double, objects) never fits, so such methods
                // cannot be called from a macro.
                return null;
            }
        }
        return args;
    }

    /**
     * Splits a line at blanks; a double-quoted part is one word without its quotes. MailerFrame
     * splits the command lines of the account's programs with it too.
     */
    public static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            // A quote toggles quoting anywhere in a word, so ab"c d"e gives the single word "abc
            // de". A quote also starts a word, so "" gives an empty word. An unclosed quote runs
            // to the end of the line.
            if (c == '"') {
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    private String lineText(int number) {
        return rm.getString("macro.line") + " " + number + ": ";
    }
}

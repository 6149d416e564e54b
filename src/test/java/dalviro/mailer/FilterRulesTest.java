/*
 * Writes one prize-style message into a temporary folder and runs FilterDefinitions' regular, list
 * and Java filters on it through a FilterWrapper, asserting each outcome. The regular filters
 * share a fixed first condition and vary only the joining word and the second condition. Java
 * filters come either from the test class path (the nested SubjectFilter) or from a class compiled
 * at run time into the FilterClasses directory, which is found through the static
 * MailerFrame.SystemDirectory.
 */
package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.dratedor.MailerFrame;
import org.dratedor.mail.Message;
import org.dratedor.util.ResourceManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The filter tests of FilterDefinitions as the filter records and the message wrapper feed them:
 * two conditions joined by and/or/xor, the Bayesian status, list combinations and a Java filter
 * class, on the class path or in the FilterClasses directory.
 */
public class FilterRulesTest {
    /**
     * A fresh directory for each test; its parent and name become the FolderItem's path, so the
     * folder is this directory.
     */
    @TempDir
    Path dir;

    /** A user filter class as FilterDefinitions.runJavaFilter loads it. */
    public static class SubjectFilter {
        /**
         * With arguments "x,won" the test expects parameterValues[1] to be "won", which the
         * subject "You won" contains; with "x,lost" the result is false.
         */
        public Object getResult(FilterMessage msg) {
            return msg.SUBJECT.contains(msg.parameterValues[1]) && msg.BODY.contains("winner");
        }
    }

    /**
     * Writes the message in ISO-8859-1 and wraps it, so each call gives a new wrapper over the
     * same file name.
     */
    private FilterWrapper message() throws Exception {
        File file = dir.resolve("AAAA0001.POP").toFile();
        Files.write(file.toPath(), ("From: Prize Office <office@prizes.test>\nTo: me@example.com\n"
                + "Subject: You won\n\nFree entry: you are a winner!\n").getBytes(StandardCharsets.ISO_8859_1));
        FolderItem folder = new FolderItem(null, dir.getParent().toString(), dir.getFileName().toString());
        return new FilterWrapper(new Message(folder, file.getName()));
    }

    private static Filter regular(String op, int field2, int test2, String value2) {
        Filter f = new Filter();
        f.regFilterField1 = FilterDefinitions.RFC_FROM;
        f.regFilterType1 = FilterDefinitions.RFT_ENDWITH;
        f.regFilterTestValue1 = "PRIZES.TEST> ";
        f.regFilterAndOr = op;
        f.regFilterField2 = field2;
        f.regFilterType2 = test2;
        f.regFilterTestValue2 = value2;
        return f;
    }

    @Test
    void regularAndListTests() throws Exception {
        ResourceManager rm = ResourceManager.current();
        FilterDefinitions defs = new FilterDefinitions();
        FilterWrapper msg = message();
        int subject = FilterDefinitions.RFC_SUBJECT;
        int equal = FilterDefinitions.RFT_EQUAL;

        // With an empty operator the second condition, which would fail on "nothing", does not
        // matter.
        assertTrue(defs.runRegFilter(msg, regular("", subject, equal, "nothing")));
        assertFalse(defs.runRegFilter(msg, regular(rm.getString("and"), subject, equal, "other")));
        // The operator is lower-cased here, and the test expects it still to be taken as "or".
        assertTrue(defs.runRegFilter(msg, regular(rm.getString("or").toLowerCase(), subject, equal, "other")));
        assertTrue(defs.runRegFilter(msg, regular(rm.getString("xor"), subject, equal, "other")));
        // Subject "You won" equals "you won", so both conditions hold and xor gives false.
        assertFalse(defs.runRegFilter(msg, regular(rm.getString("xor"), subject, equal, "you won")));
        // The body contains "winner", so "does not contain WINNER" fails and "and" gives false.
        assertFalse(defs.runRegFilter(msg, regular(rm.getString("and"), FilterDefinitions.RFC_BODY,
                FilterDefinitions.RFT_NOTCONTAIN, "WINNER")));

        // Marks the message as spam so the Bayesian condition with the spam mark holds.
        msg.getItem().setSpamCorpus();
        assertTrue(defs.runRegFilter(msg, regular(rm.getString("and"), FilterDefinitions.RFC_BAYESIAN,
                FilterDefinitions.BAYESIAN_SPAM_MARK, "")));

        Filter list = new Filter();
        list.kind = Filter.LIST;
        list.listFilterType = FilterDefinitions.LFT_MSGBODY_COMB;
        // The body has "Free" and "winner" but not "prize" (that appears only in From), so two
        // words match: a combo value of 2 passes, 3 fails.
        list.listFilterTestValues = "free\nwinner\nprize";
        list.listFilterComboValue = 2;
        assertTrue(defs.runListFilter(msg, list));
        list.listFilterComboValue = 3;
        assertFalse(defs.runListFilter(msg, list));
    }

    @Test
    void javaFilterClassGetsTheMessageAndArguments() throws Exception {
        Filter f = new Filter();
        f.kind = Filter.JAVA;
        f.javaFilterClassName = SubjectFilter.class.getName();
        f.javaFilterClassArgs = "x,won";
        assertTrue(new FilterDefinitions().runJavaFilter(message(), f));
        f.javaFilterClassArgs = "x,lost";
        assertFalse(new FilterDefinitions().runJavaFilter(message(), f));
    }

    @Test
    void javaFilterClassIsFoundInTheFilterClassesDirectory() throws Exception {
        // Compiles WinnerFilter into FilterClasses with the test class path, so FilterMessage
        // resolves; the compiler returns 0 on success.
        File classes = dir.resolve(jstreet.FILTERCLASSES).toFile();
        classes.mkdir();
        File source = new File(classes, "WinnerFilter.java");
        Files.writeString(source.toPath(), "public class WinnerFilter {\n"
                + "  public Object getResult(dalviro.mailer.FilterMessage m) { return m.BODY.contains(\"winner\"); }\n}\n");
        assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), source.getPath()) == 0);
        // SystemDirectory is static and shared, so the old value is put back in finally.
        String old = MailerFrame.SystemDirectory;
        MailerFrame.SystemDirectory = dir.toString();
        try {
            Filter f = new Filter();
            f.kind = Filter.JAVA;
            f.javaFilterClassName = "WinnerFilter";
            assertTrue(new FilterDefinitions().runJavaFilter(message(), f));
        } finally {
            MailerFrame.SystemDirectory = old;
        }
    }
}

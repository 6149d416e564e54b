/*
 * Runs the mail program's launcher on the main thread while a daemon "test user" thread works its
 * windows: it waits for a window or settings page to show, presses buttons and types by
 * dispatching AWT events, and prints what it observes as "key=value" lines for MailerTest to
 * parse. GUI actions go through onEdt, which returns at once, so each is followed by a waitUntil
 * that polls for its effect. The windows set is shared state: every poll adds the class of each
 * showing window, so the final "windows" line lists them in the order first seen. A watchdog halts
 * the process with status 4 if the program has not ended, a failed job halts it with status 3, and
 * on success the program's own File > Exit ends it.
 */
package org.dratedor;

import dalviro.mailer.FolderItem;
import dalviro.mailer.jstreet;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.dratedor.dialogs.NewAccount;
import org.dratedor.gui.Compose;
import org.dratedor.server.ServerDialog;
import org.dratedor.settings.MailServerMainSettingsPanel;
import org.dratedor.settings.OptionsDialog;
import org.dratedor.settings.PersonaMainSettings;
import org.dratedor.settings.PersonaSettings;
import org.dratedor.settings.PlatformMainSettings;
import org.dratedor.settings.PlatformSettings;
import org.dratedor.settings.ServerDriverSettingsPanel;
import org.dratedor.settings.SettingItem;
import org.dratedor.settings.SettingsPanel;
import org.dratedor.util.ResourceManager;

/**
 * The user's part for MailerTest: started as its own process, it runs the program from its
 * launcher and works the windows the program opens, through their own buttons and menu
 * handlers. The program ends the process itself (File > Exit calls System.exit). What the user
 * sees goes to standard output as "key=value" lines.
 * <pre>
 * MailerUser first|again|getmail|sendmail|settings:SMTP:POP3:IMAP [program arguments]
 * </pre>
 */
public class MailerUser {

    /**
     * Keeps the standard output stream captured at class initialisation; serversAndPersona shadows
     * this name with a local panel variable.
     */
    private static final PrintStream out = System.out;

    /**
     * Milliseconds each waitUntil may poll; the watchdog allows twice this, 120000 ms, which is
     * less than the 150 s MailerTest waits before destroying the process, so a hang is still
     * reported.
     */
    private static final long TIMEOUT = 60000;

    /** The classes of every window seen showing. */
    private static final Set<String> windows = new LinkedHashSet<>();

    public static void main(String[] args) {
        // The first argument picks the job and the rest go to the program, e.g. "getmail -d data
        // -a Test" runs the getmail job with "-d data -a Test".
        String job = args[0];
        Thread user = new Thread(() -> {
            try {
                play(job);
            } catch (Throwable t) {
                t.printStackTrace(out);
                seen("failed", t);
                // Halt rather than exit, so the nonzero status reaches MailerTest even if shutdown
                // hooks or open windows would otherwise delay or change the ending.
                Runtime.getRuntime().halt(3);
            }
        }, "test user");
        // Daemon, so this thread never keeps the JVM alive once the program exits.
        user.setDaemon(true);
        user.start();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(2 * TIMEOUT);
            } catch (InterruptedException x) {
                // An interrupt ends the watchdog quietly without halting.
                return;
            }
            // Prints every stack before halting, since a process that never ends otherwise leaves
            // no clue where it stopped.
            dumpThreads();
            seen("failed", "no end after " + 2 * TIMEOUT + " ms");
            Runtime.getRuntime().halt(4);
        }, "watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
        // The program runs on the main thread; copyOfRange drops the job word from the arguments.
        mailer.main(Arrays.copyOfRange(args, 1, args.length));
    }

    private static void play(String job) throws Exception {
        ResourceManager rm = ResourceManager.current();
        // "settings" is a first start that sets up servers and a persona; the ports follow.
        String[] ports = job.split(":");
        // For "settings:2525:3110:3143" ports holds "settings", then the SMTP, POP3 and IMAP ports
        // at indexes 1, 2 and 3; for "first" it holds one element.
        job = ports[0];
        // Both jobs start on an empty directory, where the program first asks for an account name
        // and then opens the Settings dialog.
        if (job.equals("first") || job.equals("settings")) {
            NewAccount account = waitFor(NewAccount.class);
            onEdt(() -> {
                find(account, TextField.class, null).setText("Test");
                press(account, rm.getString("ok"));
            });
            OptionsDialog settings = waitFor(OptionsDialog.class);
            if (job.equals("settings")) {
                serversAndPersona(settings, ports);
            }
            onEdt(() -> press(settings, rm.getString("ok")));
        }
        // Every listed condition must hold before the frame is read, including that no Settings
        // dialog is still open.
        waitUntil(() -> jstreet.getInstance() != null && jstreet.getInstance().isShowing()
                && MailerFrame.folderlist != null && jstreet.getInstance().ready()
                && !OptionsDialog.isDialogActive());
        jstreet frame = jstreet.getInstance();
        // Lets the status line show what was queued for it.
        EventQueue.invokeAndWait(() -> { });
        seen("title", frame.getTitle());
        StringBuilder folders = new StringBuilder();
        // The walk starts after the root node, so the root itself is not reported.
        for (FolderItem f = MailerFrame.folderlist.getRootNode().getNextOne(); f != null; f = f.getNextOne()) {
            folders.append(f.getTitle()).append(' ');
        }
        seen("folders", folders.toString().trim());
        // Five booleans in a fixed order: folder list, message list, viewer, toolbar and status
        // field, all expected to be showing.
        seen("parts", MailerFrame.folderlist.isShowing() + " " + ((Component) frame.notelist).isShowing()
                + " " + frame.textarea.isShowing() + " " + frame.toolbar.isShowing() + " "
                + frame.getStatusField().isShowing());
        seen("status", frame.getStatusField().getText());

        if (job.equals("getmail")) {
            // File > Get Mail runs on its own thread ("getNewMessages&").
            new Thread(frame::getNewMessages).start();
            FolderItem inbox = MailerFrame.folderlist.getInbasketFolder();
            // Waits for the message to be counted and listed and for the Get Mail menu item to be
            // enabled again.
            waitUntil(() -> inbox.countMessages() > 0 && frame.notelist.getCount() > 0
                    && frame.menus.isFileGetEnabled());
            // Selecting row 0 loads the message into the viewer, whose text the next wait polls
            // for.
            onEdt(() -> frame.notelist.selectMessage(0));
            waitUntil(() -> frame.textarea.getText().trim().length() > 0);
            seen("list", frame.notelist.getMessage(0).subject);
            seen("viewer", frame.textarea.getText().trim());
            // Reported as a name so the test can check no unread count is shown after viewing.
            seen("inbox", inbox.getName());
        } else if (job.equals("sendmail") || job.equals("settings")) {
            new Thread(frame::composeNote).start();
            // composeNote runs off the EDT, and the composer is then found by polling for a
            // showing Compose window.
            Compose compose = waitFor(Compose.class);
            EventQueue.invokeAndWait(() -> {
                compose.getToField().setText("bob@example.test");
                compose.setSubject("Greetings from Alice");
                compose.setText("Hello Bob, sent by the mailer.", false);
            });
            FolderItem sent = folder(jstreet.SENTBOX);
            // The count before sending lets "sent" report only the messages this job added.
            int before = sent.countMessages();
            // The Send Now button runs on its own thread ("sendMessageNow&").
            new Thread(compose::sendMessageNow).start();
            // Sending is taken as finished once the Sent folder grew, the Send menu item is
            // enabled and the outbox is empty.
            waitUntil(() -> sent.countMessages() > before && frame.menus.isFileSendEnabled()
                    && MailerFrame.folderlist.getOutbasketFolder().countMessages() == 0);
            // Reported as the number of messages added, e.g. 1 when the folder went from 0 to 1.
            seen("sent", sent.countMessages() - before);
            if (job.equals("settings")) {
                // Tools > Settings again lists the servers; POP3 moved down, and OK saves the order.
                onEdt(frame::optionsSettings);
                OptionsDialog again = waitFor(OptionsDialog.class);
                ServerDriverSettingsPanel in = all(again, ServerDriverSettingsPanel.class).get(0);
                java.awt.List drivers = find(in, java.awt.List.class, null);
                // The list fills asynchronously; two drivers remain after the first dialog removed
                // one.
                waitUntil(() -> drivers.getItemCount() == 2);
                onEdt(() -> {
                    // Row 0 holds POP3 after the first dialog moved it up; moving it down leaves
                    // IMAP4 first and POP3 second, the order MailerTest expects in storage.
                    pick(drivers, 0);
                    press(in, rm.getString("down"));
                });
                waitUntil(() -> drivers.getItem(1).startsWith("POP3"));
                // A platform page with no conditions is shown; OK still saves.
                PlatformMainSettings platform = all(again, PlatformMainSettings.class).get(0);
                // Switches to a platform page so the OK that follows is pressed while a page
                // without conditions shows.
                onEdt(() -> all(again, PlatformSettings.class).get(0).switchToPlatform(platform.getPlatformElement()));
                waitUntil(platform::isShowing);
                onEdt(() -> press(again, rm.getString("ok")));
                waitUntil(() -> !OptionsDialog.isDialogActive());
            }
        }
        // Printed before Exit, because exit ends the process and nothing after it would run.
        seen("windows", String.join(" ", windows));
        onEdt(frame::exit);
    }

    /**
     * In the Settings dialog: inbound IMAP4, POP3 (connection test), IMAP4; POP3 moved up, the
     * last IMAP4 removed; outbound SMTP; a default persona. Each through the page's own buttons.
     */
    private static void serversAndPersona(OptionsDialog settings, String[] ports) throws Exception {
        // ports[1], ports[2] and ports[3] are the SMTP, POP3 and IMAP ports parsed from the job
        // word.
        ResourceManager rm = ResourceManager.current();
        ServerDriverSettingsPanel in = all(settings, ServerDriverSettingsPanel.class).get(0);
        // The second server list page is the outbound one and the first the inbound one.
        ServerDriverSettingsPanel out = all(settings, ServerDriverSettingsPanel.class).get(1);
        addServer(settings, in, "IMAP4", ports[3]);
        MailServerMainSettingsPanel pop3 = addServer(settings, in, "POP3", ports[2]);
        // The connection test button is the caption of the ConnectionTest item; its label changes
        // to the result.
        Button test = (Button) item(pop3, "ConnectionTest").getCaptionLabel();
        onEdt(() -> press(pop3, rm.getString("connection.test")));
        // The idle label is replaced by the outcome, which is reported unchanged, e.g. "Connection
        // OK".
        waitUntil(() -> !test.getLabel().equals(rm.getString("connection.test")));
        seen("test", test.getLabel());
        // A third inbound server on port 1, added only to be removed again below.
        addServer(settings, in, "IMAP4", "1");
        java.awt.List drivers = find(in, java.awt.List.class, null);
        onEdt(() -> {
            // Row 1 is POP3; moving it up gives the order POP3, IMAP4, IMAP4.
            pick(drivers, 1);
            press(in, rm.getString("up"));
        });
        waitUntil(() -> drivers.getItem(0).startsWith("POP3"));
        onEdt(() -> {
            // Row 2 is the last IMAP4, the one with port 1; removing it leaves two drivers.
            pick(drivers, 2);
            press(in, rm.getString("remove"));
        });
        waitUntil(() -> drivers.getItemCount() == 2);
        addServer(settings, out, "SMTP", ports[1]);

        // Create on the personas page opens a new persona page, which is waited for below.
        onEdt(() -> press(all(settings, PersonaSettings.class).get(0), rm.getString("create")));
        PersonaMainSettings persona = showing(settings, PersonaMainSettings.class, null);
        onEdt(() -> {
            type(persona, "Fromname", "Alice");
            type(persona, "Fromaddr", "alice@example.test");
            Checkbox box = (Checkbox) item(persona, "Default").getInputField();
            box.setState(true);
            // Checkbox.setState fires no ItemEvent in AWT, so the event is dispatched by hand to
            // reach the page's listeners.
            box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box.getLabel(), ItemEvent.SELECTED));
        });
        // The persona is taken as stored only once it reports being the default.
        waitUntil(() -> persona.getPersona().isDefault());
    }

    /** Adds a server of the type with Create and fills in its page: 127.0.0.1, alice, secret, port. */
    private static MailServerMainSettingsPanel addServer(OptionsDialog settings, ServerDriverSettingsPanel list,
            String type, String port) throws Exception {
        ResourceManager rm = ResourceManager.current();
        // The page showing before Create is remembered so the wait below accepts only a different
        // page.
        MailServerMainSettingsPanel before = (MailServerMainSettingsPanel) showing(settings,
                MailServerMainSettingsPanel.class);
        onEdt(() -> press(list, rm.getString("create")));
        ServerDialog choose = waitFor(ServerDialog.class);
        onEdt(() -> {
            java.awt.List types = find(choose, java.awt.List.class, null);
            // Selects each row whose text equals the type; with no match nothing is selected
            // before OK.
            for (int i = 0; i < types.getItemCount(); i++) {
                if (types.getItem(i).equals(type)) {
                    types.select(i);
                }
            }
            press(choose, rm.getString("ok"));
        });
        MailServerMainSettingsPanel server = showing(settings, MailServerMainSettingsPanel.class, before);
        onEdt(() -> {
            type(server, "Host", "127.0.0.1");
            type(server, "User", "alice");
            type(server, "Password", "secret");
            type(server, "Port", port);
        });
        // Waits until the Port field holds the typed value, which confirms the queued typing has
        // run.
        waitUntil(() -> ((TextField) item(server, "Port").getInputField()).getText().equals(port));
        return server;
    }

    /** Waits for the settings page of the type other than the one given to be the one showing. */
    private static <T extends SettingsPanel> T showing(Container dialog, Class<T> type, T other)
            throws InterruptedException {
        // A one-element array lets the lambda store the page it found.
        Object[] page = new Object[1];
        // Compared by identity, so only a different page instance ends the wait; with other null
        // any showing page does.
        waitUntil(() -> (page[0] = showing(dialog, type)) != null && page[0] != other);
        return type.cast(page[0]);
    }

    private static Component showing(Container c, Class<? extends Component> type) {
        // Returns the first showing match in depth-first order, or null when none shows.
        for (Component child : all(c, type)) {
            if (child.isShowing()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Depth-first: a match is listed before the matches nested inside it.
     */
    private static <T> java.util.List<T> all(Container c, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    private static SettingItem item(SettingsPanel page, String attribute) {
        // Returns null when no item of the page has the attribute.
        for (SettingItem item : page.getOptionSettings()) {
            if (attribute.equals(item.getAttribute())) {
                return item;
            }
        }
        return null;
    }

    /** Types into a setting's field (when the page has it), telling the dialog as typing does. */
    private static void type(SettingsPanel page, String attribute, String text) {
        SettingItem item = item(page, attribute);
        // A page without the attribute is left alone, so callers may name fields a server type may
        // not have.
        if (item == null) {
            return;
        }
        TextField field = (TextField) item.getInputField();
        field.setText(text);
        // setText alone is not relied on to notify listeners, so a text-changed event is
        // dispatched as typing would.
        field.dispatchEvent(new TextEvent(field, TextEvent.TEXT_VALUE_CHANGED));
    }

    /** Selects a row of a list as a click does. */
    private static void pick(java.awt.List list, int row) {
        list.select(row);
        // List.select fires no ItemEvent in AWT, so the event is dispatched for the list's
        // listeners.
        list.dispatchEvent(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, row, ItemEvent.SELECTED));
    }

    private static FolderItem folder(String title) {
        FolderItem f = MailerFrame.folderlist.getRootNode();
        // Follows the nodes from the root until the title matches; the title must exist in the
        // folder list.
        while (!f.getTitle().equals(title)) {
            f = f.getNextOne();
        }
        return f;
    }

    private static void seen(String key, Object value) {
        // Newlines become spaces and carriage returns are dropped, so each value stays on the one
        // line MailerTest splits on.
        out.println(key + "=" + String.valueOf(value).replace('\n', ' ').replace("\r", ""));
        out.flush();
    }

    private static void onEdt(Runnable r) {
        // invokeLater: a button may open a modal dialog, which would block invokeAndWait.
        EventQueue.invokeLater(r);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed once, so the whole wait, not each poll, is bounded by TIMEOUT.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            // Windows are recorded only while some condition is being polled, every 100 ms.
            for (Window w : Window.getWindows()) {
                if (w.isShowing()) {
                    // The splash is a plain Window owned by the SplashThread frame.
                    Window named = w.getClass() == Window.class && w.getOwner() != null ? w.getOwner() : w;
                    windows.add(named.getClass().getSimpleName());
                }
            }
            // On timeout, the labels of each showing dialog are collected to show what was on
            // screen.
            if (System.currentTimeMillis() > end) {
                StringBuilder texts = new StringBuilder();
                for (Window w : Window.getWindows()) {
                    if (w instanceof java.awt.Dialog && w.isShowing()) {
                        texts.append(labels(w)).append(';');
                    }
                }
                dumpThreads();
                // The exception reaches the catch in main, which prints it, reports "failed" and
                // halts with status 3.
                throw new IllegalStateException("timed out; windows seen: " + windows + "; dialogs: " + texts);
            }
            Thread.sleep(100);
        }
    }

    /** Every thread's stack, to see where the program hangs. */
    private static void dumpThreads() {
        Thread.getAllStackTraces().forEach((t, stack) -> {
            out.println(t + " " + t.getState());
            for (StackTraceElement e : stack) {
                out.println("\tat " + e);
            }
        });
    }

    private static <T extends Window> T waitFor(Class<T> type) throws InterruptedException {
        // A one-element array lets the lambda hand back the window it matched.
        Window[] found = new Window[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        // Adds the requested class name too, since waitUntil may have recorded only a subclass or
        // nothing.
        windows.add(type.getSimpleName());
        return type.cast(found[0]);
    }

    private static String labels(Container c) {
        // Concatenates the text of every Label depth-first, each followed by a space.
        StringBuilder b = new StringBuilder();
        for (Component child : c.getComponents()) {
            if (child instanceof java.awt.Label) {
                b.append(((java.awt.Label) child).getText()).append(' ');
            } else if (child instanceof Container) {
                b.append(labels((Container) child));
            }
        }
        return b.toString();
    }

    /** The first component of the type (with the label, for buttons) inside the container. */
    private static <T extends Component> T find(Container c, Class<T> type, String label) {
        for (Component child : c.getComponents()) {
            // A non-null label casts the match to Button, so labels are given only when searching
            // for buttons.
            if (type.isInstance(child) && (label == null || label.equals(((Button) child).getLabel()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T inner = find((Container) child, type, label);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** Clicks the button with the label, through the dialog's own action listener. */
    private static void press(Container dialog, String label) {
        // The button must exist; find returns null otherwise and the dispatch fails.
        Button button = find(dialog, Button.class, label);
        // Dispatching the action event runs the listeners as a click would, on whatever thread
        // calls this.
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
    }
}

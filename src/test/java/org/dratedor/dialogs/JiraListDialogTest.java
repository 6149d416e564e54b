/*
 * Serves fake issue-tracker search and issue endpoints from a loopback HTTP server and points the
 * dialog at it through the dratedor.issues.url system property. The server starts in the static
 * initializer, so the property is set before any test creates a dialog, and @AfterAll stops it.
 * The test opens JiraListDialog on its own thread, polls the parent's owned windows until the
 * dialog shows, then reads the private summaries list by reflection.
 */
package org.dratedor.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dratedor.model.JiraListItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Help > Support, Search...: the dialog asks the issue tracker for the open issues (JQL with
 * quoted status names), lists their summaries and shows an issue's description with its comments.
 */
public class JiraListDialogTest {

    /**
     * Shared by the whole class; it binds port 0 on loopback, so it gets a free port.
     */
    private static final HttpServer server;

    static {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
        // Two issues come back only when the query carries the status clause with "In Progress"
        // quoted; any other query gets an empty result, so a wrongly built JQL shows up as zero
        // issues.
        server.createContext("/jira/rest/api/2/search", ex -> answer(ex,
                ex.getRequestURI().getQuery().contains("Status in (Open,\"In Progress\")")
                        ? "{\"total\":2,\"issues\":[{\"key\":\"PBM-1\",\"fields\":{\"summary\":\"Count wrong\",\"description\":\"After delete.\"}},"
                                + "{\"key\":\"PBM-2\",\"fields\":{\"summary\":\"Names garbled\",\"description\":null}}]}"
                        : "{\"total\":0,\"issues\":[]}"));
        // The trailing slash makes this context match every issue path below it; only PBM-1 gets a
        // comment.
        server.createContext("/jira/rest/api/2/issue/", ex -> answer(ex, ex.getRequestURI().getPath().contains("PBM-1")
                ? "{\"total\":1,\"comments\":[{\"body\":\"Seen too.\",\"updated\":\"2024-03-02T10:15:00.000+0000\"}]}"
                : "{\"total\":0,\"comments\":[]}"));
        server.start();
        // Built from the port actually bound, which is only known after create.
        System.setProperty("dratedor.issues.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Sends status 200 with the exact byte length of the UTF-8 body, then closes the exchange,
     * which ends the response.
     */
    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @AfterAll
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void listsOpenIssuesWithComments() throws Exception {
        Frame parent = new Frame();
        // The test treats the constructor as not returning until the dialog is closed, so it runs
        // on its own thread and is joined after dispose.
        Thread open = new Thread(() -> new JiraListDialog(parent));
        open.start();
        JiraListDialog dialog = null;
        // Polls up to 200 times at 100 ms, about 20 seconds, for a showing JiraListDialog owned by
        // the parent frame.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window w : parent.getOwnedWindows()) {
                if (w instanceof JiraListDialog && w.isShowing()) {
                    dialog = (JiraListDialog) w;
                }
            }
        }
        try {
            Field f = JiraListDialog.class.getDeclaredField("summaries");
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<JiraListItem> issues = (List<JiraListItem>) f.get(dialog);
            assertEquals(2, issues.size());
            // The first issue is the one selected, and each summary is the issue key followed by
            // its summary text.
            assertEquals("PBM-1 Count wrong", dialog.getIssueSelected().summary);
            assertEquals("PBM-2 Names garbled", issues.get(1).summary);
            // Only the start of the comment is checked; whatever the dialog adds after the body is
            // not.
            assertTrue(issues.get(0).comments[0].startsWith("Seen too."));
        } finally {
            if (dialog != null) {
                dialog.dispose();
            }
            // Waits at most 5 seconds for the opening thread to finish after the dialog is
            // disposed.
            open.join(5000);
            parent.dispose();
        }
    }
}

package BrataZo;

import java.awt.BorderLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import dalviro.mailer.FolderList;

import org.apache.log4j.Logger;
import org.dratedor.font.FontManager;
import org.dratedor.gui.INode;
import org.dratedor.gui.Node;
import org.dratedor.gui.TabPanel;
import org.dratedor.gui.Tree;
import org.dratedor.util.ResourceManager;

/**
 * The left pane of the help window: a Contents tab with the topic tree and an Index tab with the
 * keyword list. Both are read from HTML pages: the contents page holds nested lists of links
 * (&lt;ul&gt;&lt;li&gt;&lt;a href="page.htm"&gt;Title&lt;/a&gt;...), the index page a flat list of links
 * (&lt;a href="page.htm#anchor"&gt;keyword&lt;/a&gt;). Choosing an entry opens its page.
 */
@SuppressWarnings("serial")
public class HelpContents extends Panel implements ItemListener, ActionListener {

    private static Logger log = Logger.getLogger(HelpContents.class.getName());

    private BrataZo_2 frame;
    private TabPanel tabs;
    private Tree tree;
    private Topic root;
    private List index;
    private ArrayList<String> indexRefs = new ArrayList<>();
    /**
     * File name of the contents page, the home page when it lists no topic.
     */
    private String contentsPage;

    /**
     * A topic of the contents tree; its id is the page it opens.
     */
    private static class Topic extends Node {
        private String name;
        private String href;

        Topic(Topic parent, String name, String href) {
            super(parent, 0);
            this.name = name;
            this.href = href;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return href;
        }
    }

    public HelpContents(BrataZo_2 frame) {
        this.frame = frame;
        ResourceManager rm = ResourceManager.current();
        setLayout(new BorderLayout());
        tabs = new TabPanel();

        tree = new Tree(FolderList.getTreeImage());
        tree.setShowIcons(false);
        tree.setRootVisible(false);
        tree.setFont(FontManager.getInstance().getFont(FontManager.HELP));
        tree.addItemListener(this);
        root = new Topic(null, "", null);
        ScrollPane pane = new ScrollPane();
        pane.add(tree);
        tabs.add(pane, rm.getString("contents"));

        index = new List();
        index.addItemListener(this);
        index.addActionListener(this);
        tabs.add(index, rm.getString("help.index"));

        tabs.selectPage(0);
        add("Center", tabs);
    }

    /**
     * Reads the contents page into the tree and opens the first topic.
     */
    public void loadContentsFile(String url) {
        // The file name after the last '/', e.g. "jar:file:/app/help/contents.htm" gives
        // "contents.htm"; a URL without '/' is kept whole.
        contentsPage = url.substring(url.lastIndexOf('/') + 1);
        // A fresh root, so loading again drops the old topics; if the page cannot be read, the
        // tree stays empty.
        root = new Topic(null, "", null);
        final ArrayList<Topic> parents = new ArrayList<>();
        parse(url, new Links() {
            Topic last;

            public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                super.handleStartTag(t, a, pos);
                if (t == HTML.Tag.UL || t == HTML.Tag.OL) {
                    // A list that follows a link nests under that link's topic; a list before any
                    // link hangs under the root.
                    parents.add(parents.isEmpty() || last == null ? root : last);
                }
            }

            public void handleEndTag(HTML.Tag t, int pos) {
                super.handleEndTag(t, pos);
                if ((t == HTML.Tag.UL || t == HTML.Tag.OL) && !parents.isEmpty()) {
                    // After a list closes, last is the topic it hung under, so a list right after
                    // it nests under that same topic again.
                    last = parents.remove(parents.size() - 1);
                }
            }

            void link(String text, String href) {
                // A link outside any list becomes a top-level topic.
                Topic parent = parents.isEmpty() ? root : parents.get(parents.size() - 1);
                // Every topic that gets children starts expanded.
                parent.setExpanded(INode.STATE_EXPANDED);
                last = new Topic(parent, text, href);
            }
        });
        tree.setRootNode(root);
        // Runs after the tree is rebuilt, so it opens the new first topic or falls back to the
        // contents page.
        setHomePage();
    }

    /**
     * Reads the index page into the keyword list.
     */
    public void loadIndexFile(String url) {
        index.removeAll();
        // The two lists stay in step: entry i of the list opens indexRefs.get(i).
        indexRefs.clear();
        parse(url, new Links() {
            void link(String text, String href) {
                index.add(text);
                indexRefs.add(href);
            }
        });
    }

    /**
     * Opens the first topic of the contents, or the contents page itself.
     */
    public void setHomePage() {
        if (root.getChildCount() > 0) {
            frame.loadUrl(root.getChild(0).getId());
        } else if (contentsPage != null) {
            frame.loadUrl(contentsPage);
        }
    }

    public void requestTreeFocus() {
        tree.requestFocus();
    }

    public void requestTabFocus() {
        tabs.requestFocus();
    }

    /**
     * Nothing of this pane outlives the window; the frame stores the split.
     */
    public void close() {
    }

    public void itemStateChanged(ItemEvent e) {
        // Deselection events are ignored; only a new selection opens a page.
        if (e.getStateChange() != ItemEvent.SELECTED) {
            return;
        }
        if (e.getSource() == index) {
            openIndexEntry();
        } else if (e.getItem() instanceof INode) {
            String href = ((INode) e.getItem()).getId();
            // The root has no href; every topic built from a link has one.
            if (href != null) {
                frame.loadUrl(href);
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        openIndexEntry();
    }

    private void openIndexEntry() {
        int i = index.getSelectedIndex();
        // -1 when nothing is selected.
        if (i >= 0) {
            frame.loadUrl(indexRefs.get(i));
        }
    }

    private void parse(String url, Links links) {
        // The page is always read as UTF-8; true makes the parser ignore a charset named in the
        // page.
        try (Reader in = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
            new ParserDelegator().parse(in, links, true);
        } catch (IOException x) {
            log.error("cannot read help page " + url + ": " + x);
        }
    }

    /**
     * Hands each link of a page, with its text, to link().
     */
    private abstract static class Links extends HTMLEditorKit.ParserCallback {
        private String href;
        private StringBuilder text = new StringBuilder();

        abstract void link(String text, String href);

        public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            // Anchors without href, such as name targets, give no entry.
            if (t == HTML.Tag.A && a.getAttribute(HTML.Attribute.HREF) != null) {
                href = a.getAttribute(HTML.Attribute.HREF).toString();
                text.setLength(0);
            }
        }

        public void handleText(char[] data, int pos) {
            if (href != null) {
                // Text of tags inside the link counts too; text outside any link is dropped.
                text.append(data);
            }
        }

        public void handleEndTag(HTML.Tag t, int pos) {
            if (t == HTML.Tag.A && href != null) {
                link(text.toString().trim(), href);
                href = null;
            }
        }
    }
}

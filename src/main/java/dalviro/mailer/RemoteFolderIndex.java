package dalviro.mailer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.dratedor.MailerFrame;

/**
 * The account's Remote.Folder.Index: the folder directories outside the account directory that
 * belong to its folder tree, one path per line. A line starting with '~' marks a removed entry
 * whose slot add() reuses.
 */
public class RemoteFolderIndex {

    private File file;

    public RemoteFolderIndex(MailerFrame parent) {
        this(parent, new File(jstreet.getAccountDir()));
    }

    RemoteFolderIndex(MailerFrame parent, File accountDir) {
        // Only a jstreet frame supplies its own index name. Any other frame uses the fixed
        // REMOTEINDEXFILE.
        String name = parent instanceof jstreet ? ((jstreet) parent).getRemoteIndexName()
                : jstreet.REMOTEINDEXFILE;
        file = new File(accountDir, name);
    }

    private String[] readLines() throws IOException {
        Vector<String> v = new Vector<String>();
        // A missing file reads as an empty index.
        if (file.exists()) {
            BufferedReader in = new BufferedReader(new FileReader(file));
            try {
                for (String text = in.readLine(); text != null; text = in.readLine())
                    v.addElement(text);
            } finally {
                in.close();
            }
        }
        return v.toArray(new String[v.size()]);
    }

    private void writeLines(String[] recs) throws IOException {
        // The whole file is rewritten on each change. Reading and writing both use the platform
        // default encoding.
        BufferedWriter out = new BufferedWriter(new FileWriter(file));
        try {
            for (int i = 0; i < recs.length; i++)
                out.write(recs[i] + "\n");
        } finally {
            out.close();
        }
    }

    /**
     * Registers a folder directory; the first '~' slot is reused, else it goes at the end.
     */
    public void add(File folderDir) throws IOException {
        // Entries are matched as absolute path strings, so the same folder reached by another path
        // form counts as a different entry.
        String path = folderDir.getAbsolutePath();
        String[] recs = readLines();
        for (int i = 0; i < recs.length; i++) {
            // Already registered: the file is left untouched.
            if (recs[i].equals(path))
                return;
        }
        for (int i = 0; i < recs.length; i++) {
            // Filling a removed slot keeps every other entry on its line.
            if (recs[i].startsWith("~")) {
                recs[i] = path;
                writeLines(recs);
                return;
            }
        }
        String[] more = new String[recs.length + 1];
        System.arraycopy(recs, 0, more, 0, recs.length);
        more[recs.length] = path;
        writeLines(more);
    }

    /**
     * Drops a folder directory from the index (its slot is marked with '~').
     */
    public void remove(File folderDir) throws IOException {
        String path = folderDir.getAbsolutePath();
        String[] recs = readLines();
        for (int i = 0; i < recs.length; i++) {
            if (recs[i].equals(path)) {
                // Only the first matching line is marked. The path is kept after the '~', and
                // add() may later reuse the slot.
                recs[i] = "~" + path;
                writeLines(recs);
                return;
            }
        }
    }

    /**
     * The registered folder directories, in index order.
     */
    public File[] getFolders() throws IOException {
        Vector<File> v = new Vector<File>();
        String[] recs = readLines();
        for (int i = 0; i < recs.length; i++) {
            // Blank lines and removed entries are skipped.
            if (recs[i].trim().length() > 0 && !recs[i].startsWith("~"))
                v.addElement(new File(recs[i]));
        }
        return v.toArray(new File[v.size()]);
    }
}

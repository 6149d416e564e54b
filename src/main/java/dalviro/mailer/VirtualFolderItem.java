package dalviro.mailer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.dratedor.util.ResourceManager;

/**
 * The folder behind a virtual folder window: an index of messages that stay in their own folders
 * (each entry keeps its source folder). Every instance keeps its index in a directory of its own,
 * made in the system directory and removed when the program ends, so that a search can read the
 * previous results while writing new ones and several result windows can be open at once. The
 * directory never holds message files.
 */
public class VirtualFolderItem extends FolderItem {
	private static Logger log = Logger.getLogger(VirtualFolderItem.class.getName());

	/** Name under which the list keeps its settings (sort order) for all virtual folders. */
	private static final String LIST_NAME = "VirtualFolder";

	public VirtualFolderItem(VirtualFolderList owner, File systemDir) {
		// The directory must exist before the superclass is built, so it is made in a static call
		// used as an argument.
		super(owner, systemDir.getPath(), createDirectory(systemDir));
	}

	private static String createDirectory(File systemDir) {
		try {
			// createTempDirectory gives a new, unique name for each instance, so result windows
			// never share an index.
			File dir = Files.createTempDirectory(systemDir.toPath(), "VFolder").toFile();
			// Deleted in reverse order of registration: the index first, then its directory.
			dir.deleteOnExit();
			// Registered after the directory, so it is deleted first. A directory is only deleted
			// once it is empty.
			new File(dir, jstreet.INDEXFILE).deleteOnExit();
			if (log.isDebugEnabled())
				log.debug("virtual folder index in " + dir);
			// The superclass takes the parent path and the directory name separately.
			return dir.getName();
		} catch (IOException x) {
			// A directory that cannot be made aborts the construction.
			throw new UncheckedIOException(x);
		}
	}

	public String getName() {
		// One name for all virtual folders, so they share the list settings.
		return LIST_NAME;
	}

	public String getPathName() {
		return ResourceManager.current().getString("vf.results");
	}
}

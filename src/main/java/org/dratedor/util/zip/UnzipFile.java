/*
 * Unpacks every entry of a zip archive into a destination directory from within the constructor,
 * resolving each entry name against the canonical destination and refusing any entry whose
 * canonical path falls outside it. Directories are created as they are needed, and each file entry
 * is copied by extract, which also carries over the entry's modification time when the archive
 * records one.
 */
package org.dratedor.util.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Extracts a whole zip archive into a directory during construction, as ZipFiles builds one.
 * Entry paths are kept below the directory (an update archive unpacks into its own
 * "DratedorMailer/" folder there); an entry that would land outside it is refused.
 */
public class UnzipFile {
    private static Logger log = Logger.getLogger(UnzipFile.class.getName());

    public UnzipFile(String zipFileName, String destDir) throws IOException {
        // The destination is resolved once, so the startsWith test below compares two canonical
        // paths.
        File dest = new File(destDir).getCanonicalFile();
        ZipFile zip = new ZipFile(zipFileName);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dest, entry.getName()).getCanonicalFile();
                // Path.startsWith compares whole name elements, so a sibling such as "dest2" does
                // not pass for "dest". An entry like "../x" throws and stops the extraction, and
                // files already written stay in place.
                if (!target.toPath().startsWith(dest.toPath())) {
                    throw new IOException("Zip entry " + entry.getName() + " is outside " + dest);
                }
                if (entry.isDirectory()) {
                    makeDirectory(target);
                } else {
                    // Parents are created for file entries too, because an archive need not list a
                    // directory entry before the files in it.
                    makeDirectory(target.getParentFile());
                    extract(zip, entry, target);
                }
            }
        } finally {
            // Closing in finally releases the archive even when an entry throws.
            zip.close();
        }
        log.info("Unzipped " + zipFileName + " into " + dest);
    }

    private void makeDirectory(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
    }

    private void extract(ZipFile zip, ZipEntry entry, File target) throws IOException {
        InputStream in = zip.getInputStream(entry);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                in.transferTo(out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // getTime gives -1 when no time is stored, and File.setLastModified rejects negative
        // values with an IllegalArgumentException.
        if (entry.getTime() != -1) {
            target.setLastModified(entry.getTime());
        }
    }
}

/*
 * Zips a "DratedorMailer" folder with ZipFiles and unpacks it with UnzipFile into a separate
 * application directory, then checks that the bytes and text come back at the same relative paths.
 * A second archive, written by hand, holds one entry named "../outside.txt". UnzipFile must throw
 * IOException for it, write nothing to the parent directory and leave the application directory in
 * place.
 */
package org.dratedor.util.zip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update step of Check4Updates: an archive of a "DratedorMailer" folder (made here with the
 * program's own ZipFiles) unpacks into the application directory with its folder layout, and an
 * archive entry pointing outside that directory is refused.
 */
public class UnzipFileTest {

    @Test
    public void unpacksUpdateArchiveIntoApplicationDirectory(@TempDir Path tmp) throws IOException {
        Path source = Files.createDirectories(tmp.resolve("build/DratedorMailer/lib"));
        Files.write(source.resolve("mail.jar"), new byte[] {1, 2, 3, 4});
        Files.write(source.getParent().resolve("README.TXT"), "new version".getBytes(StandardCharsets.US_ASCII));
        String zip = tmp.resolve("DratedorMailer.zip").toString();
        // Zips the DratedorMailer folder; the paths read below show that entries keep the folder
        // name as their prefix.
        new ZipFiles(source.getParent().toString(), zip, true);

        Path app = Files.createDirectories(tmp.resolve("app"));
        // The constructor does the whole extraction into the given directory.
        new UnzipFile(zip, app.toString());

        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(app.resolve("DratedorMailer/lib/mail.jar")));
        assertEquals("new version", Files.readString(app.resolve("DratedorMailer/README.TXT")));
    }

    @Test
    public void refusesEntryOutsideDestination(@TempDir Path tmp) throws IOException {
        Path zip = tmp.resolve("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
            // Resolved against app, this name points one level up into tmp, outside the
            // destination.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("x".getBytes(StandardCharsets.US_ASCII));
            out.closeEntry();
        }
        Path app = Files.createDirectories(tmp.resolve("app"));

        assertThrows(IOException.class, () -> new UnzipFile(zip.toString(), app.toString()));
        // The refusal must happen before any bytes are written, so no file appears beside the
        // application directory.
        assertFalse(Files.exists(tmp.resolve("outside.txt")));
        assertTrue(Files.isDirectory(app));
    }
}

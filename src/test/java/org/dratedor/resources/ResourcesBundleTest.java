/*
 * Matches the Resources bundle and the classpath images against the main sources by regex-scanning
 * them, then checks that some bundle values keep the shapes and pairings that code depends on. The
 * scan resolves src/main/java against the working directory, and sanity checks on its result stop
 * an empty scan from passing.
 */
package org.dratedor.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Checks the resources the code loads against the sources: every literal bundle key and every
 * cpath:/image/ name used in src/main/java must be present.
 */
public class ResourcesBundleTest {
    /**
     * Loaded once for the default locale.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("org.dratedor.resources.Resources");

    /** Collects group 1 of the pattern over all sources under src/main/java. */
    private static Set<String> scanSources(Pattern pattern) throws IOException {
        Set<String> found = new TreeSet<>();
        List<Path> files;
        // A relative path: with the wrong working directory the walk finds nothing or throws,
        // which the size checks below catch.
        try (Stream<Path> walk = Files.walk(Paths.get("src", "main", "java"))) {
            files = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path file : files) {
            // ISO-8859-1 maps every byte to a character, so no source file fails to decode.
            Matcher m = pattern.matcher(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
            while (m.find()) {
                // The TreeSet drops duplicates and sorts, so a failure lists each name once and in
                // order.
                found.add(m.group(1));
            }
        }
        return found;
    }

    @Test
    public void everyLiteralKeyHasAnEntry() throws IOException {
        // Only getString calls with one literal argument match; keys built at run time, such as
        // "main.header." + h, are not scanned.
        Set<String> keys = scanSources(Pattern.compile("getString\\s*\\(\\s*\"([^\"]+)\"\\s*\\)"));
        Set<String> missing = new TreeSet<>(keys);
        missing.removeAll(BUNDLE.keySet());
        // Guards against a scan that silently found almost nothing.
        assertTrue(keys.size() > 1000, "too few keys found: " + keys.size());
        assertEquals(Set.of(), missing, "keys used in the sources but missing from Resources.properties");
    }

    @Test
    public void everyImageNamedInTheSourcesExists() throws IOException {
        // Accepts one or more slashes after "cpath:" and captures the path from "image/" on, for
        // gif, jpg and png only.
        Set<String> images = scanSources(Pattern.compile("\"cpath:/+(image/[\\w.-]+\\.(?:gif|jpg|png))\""));
        Set<String> missing = new TreeSet<>();
        for (String name : images) {
            // The leading "/" makes the lookup start at the classpath root.
            if (getClass().getResource("/" + name) == null) {
                missing.add(name);
            }
        }
        assertTrue(images.contains("image/toolbar1.gif"), "scan found no images: " + images);
        assertEquals(Set.of(), missing, "images named in the sources but not on the classpath");
    }

    /** Values the code parses or compares with other keys (menu labels double as identifiers). */
    @Test
    public void valuesHaveTheFormsTheCodeRelies() {
        assertEquals(BUNDLE.getString("main.note.forward"), BUNDLE.getString("fwd"));
        assertEquals(BUNDLE.getString("main.help.contents"), BUNDLE.getString("contents") + "...");
        assertEquals(BUNDLE.getString("main.note.revealHeaders"), BUNDLE.getString("revealHeaders"));
        for (String h : new String[] {"none", "brief", "normal", "all"}) {
            assertEquals(BUNDLE.getString("main.header." + h), BUNDLE.getString(h));
        }
        String address = BUNDLE.getString("address");
        // The value must end in a space that is its only one, as "To: " would.
        assertTrue(address.endsWith(" ") && address.indexOf(' ') == address.length() - 1, "address: '" + address + "'");
        assertTrue(BUNDLE.getString("alphabet.numbers").split("\n").length >= 3);
        String zipFailed = BUNDLE.getString("log.file.zip.failed");
        // With limit -1 trailing empty parts are kept, so exactly one "%s" gives two parts:
        // "Failed: %s" splits into "Failed: " and "".
        assertEquals(2, zipFailed.split("%s", -1).length);
        assertTrue(String.format(zipFailed, "[cause]").contains("[cause]"));
        for (String scheme : new String[] {"ftp", "http", "https"}) {
            String value = BUNDLE.getString(scheme);
            // Each value must start with its scheme name and be all lower case.
            assertTrue(value.startsWith(scheme) && value.equals(value.toLowerCase()), scheme);
        }
        assertTrue(!BUNDLE.getString("close").equals(BUNDLE.getString("ok"))
                && !BUNDLE.getString("hide").equals(BUNDLE.getString("unhide"))
                && !BUNDLE.getString("enable").equals(BUNDLE.getString("disable.server")));
    }
}

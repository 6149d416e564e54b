/*
 * Tests the Pgp jobs end to end on two RSA key rings made once per class, with a fresh Alice
 * account written into a temporary directory before each test. Each test writes stored message
 * files with message(), runs a Pgp job on them and checks the returned text, the boolean result,
 * or the text of a dialog that closeNextDialog captures and closes on a background thread. Keys
 * added by a key block, an Autocrypt header or the key server are proven usable when a following
 * encrypt-only call to that recipient returns non-null. The key generators are static and shared
 * by all tests; account settings and the passphrase Pgp holds are reset per test.
 */
package org.dratedor.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.dratedor.io.MessageOutputStream;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.AccountSettings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import dalviro.mailer.CharacterSets;
import dalviro.mailer.OutboxHeaders;

/**
 * The PGP jobs on throwaway RSA keys: sending signed and encrypted text, decrypting and checking
 * it from the message menu, the passphrase test, and adding keys from a key block, an Autocrypt
 * header and an HKP key server. The account is Alice; Bob is a correspondent.
 */
public class PgpTest {

    /**
     * These user IDs double as the signer text that verifySignature is expected to report.
     */
    private static final String ALICE = "Alice <alice@example.test>";
    private static final String BOB = "Bob <bob@example.test>";

    /**
     * Kept as generators so each test can derive public and secret rings on demand; the key
     * material, and so the key IDs, stay the same for the whole class.
     */
    private static PGPKeyRingGenerator alice;
    private static PGPKeyRingGenerator bob;

    @TempDir
    Path dir;

    private AccountSettings profile;

    @BeforeAll
    static void makeKeys() throws Exception {
        alice = keys(ALICE, "alice-phrase");
        bob = keys(BOB, "bob-phrase");
    }

    /** Alice's account: her secret keyring, a public keyring with her own key only, her stored passphrase. */
    @BeforeEach
    void account() throws Exception {
        profile = AccountSettings.getInstance(dir.toString(), true);
        profile.setPgpID(ALICE);
        // The rings go to files in the temp directory, and the account stores only their paths.
        profile.setSecretKeyring(write("secring.gpg", alice.generateSecretKeyRing().getEncoded()));
        profile.setPublicKeyring(write("pubring.gpg", alice.generatePublicKeyRing().getEncoded()));
        profile.setPgpTextPassphrase("alice-phrase");
        // Pgp keeps a passphrase in static state (see getPassphrase), so it is cleared here and no
        // test sees one left by another.
        Pgp.clearPassphrase();
    }

    @Test
    void signedAndEncryptedMailDecryptsAndVerifies() throws Exception {
        // Encrypting to Bob needs his key in Alice's public keyring first.
        addBobsKey();
        Pgp pgp = new Pgp(profile, null);
        String body = "Hello Bob,\n- a dashed line  \nFrom here on.\n";
        // Across these tests the third and fourth arguments select signing and encryption:
        // true,true here, true,false for clear-signing, false,true for encrypt-only.
        StringBuffer sent = pgp.signEncryptMail(null, body, true, true, "",
            new EMailAddress[] {new EMailAddress(BOB)});
        assertTrue(sent.toString().startsWith("-----BEGIN PGP MESSAGE-----"));
        // Only armored ciphertext goes out; no plaintext may show through.
        assertFalse(sent.toString().contains("Hello"));

        File file = message("Subject: secret\n", sent.toString());
        // The body holds a dashed line and trailing blanks, so an exact match proves neither is
        // altered on the way through.
        assertEquals(body, pgp.decrypt(null, file));
        // Expected form is "Good signature from <user ID> [<16-hex-digit key ID>]", the ID coming
        // from keyId().
        assertEquals("Good signature from " + ALICE + " [" + keyId(alice) + "]", pgp.verifySignature(null, file));
    }

    @Test
    void clearSignedMailVerifiesAndATamperedOneFails() throws Exception {
        Pgp pgp = new Pgp(profile, null);
        // The "-- " line and the trailing blanks exercise the clear-signing text rules.
        String body = "Dear all,\n-- \nline with trailing blanks   \n";
        String sent = pgp.signEncryptMail(null, body, true, false, "", new String[0]).toString();
        assertTrue(sent.startsWith("-----BEGIN PGP SIGNED MESSAGE-----"));
        // A line starting with a dash gets "- " in front, so "-- " becomes "- -- ".
        assertTrue(sent.contains("\n- -- \n"), "dash-escaped");

        assertTrue(pgp.verifySignature(null, message("", sent)).startsWith("Good signature from " + ALICE));
        // Changing one word of the signed text must fail verification with this exact message.
        assertEquals("The PGP signature could not be verified.",
            pgp.verifySignature(null, message("", sent.replace("Dear all", "Dear you"))));
        // no key for a recipient: OutboxMessage reports it when the result is null
        assertNull(pgp.signEncryptMail(null, body, true, true, "", new EMailAddress[] {new EMailAddress(BOB)}));
    }

    @Test
    void passphraseTestAndAWrongStoredPassphrase() throws Exception {
        String pub = profile.getPublicKeyring();
        String sec = profile.getSecretKeyring();
        // as the PGP settings panel calls it, from its dialog
        Frame settings = new Frame();
        // The watcher is started before testPassphrase so it is already polling when the dialog
        // appears.
        CompletableFuture<String> shown = closeNextDialog();
        Pgp.testPassphrase(settings, ALICE, pub, sec, "wrong");
        // The timeout makes a dialog that never shows fail the test instead of hanging it.
        assertEquals("The passphrase does not unlock the secret key.", shown.get(10, TimeUnit.SECONDS));
        shown = closeNextDialog();
        Pgp.testPassphrase(settings, ALICE, pub, sec, "alice-phrase");
        assertEquals("The passphrase unlocks the secret key.", shown.get(10, TimeUnit.SECONDS));

        // a wrong stored passphrase fails the signing and is not kept
        profile.setPgpTextPassphrase("wrong");
        // Signing with the wrong stored passphrase returns null.
        assertNull(new Pgp(profile, null).signEncryptMail(null, "x\n", true, false, "", new String[0]));
        profile.setPgpTextPassphrase("alice-phrase");
        // After the failure the stored phrase is read again, so the rejected "wrong" is not what
        // getPassphrase gives back.
        assertEquals("alice-phrase", Pgp.getPassphrase());
        settings.dispose();
    }

    @Test
    void keyBlockAndAutocryptHeaderAddKeys() throws Exception {
        Pgp pgp = new Pgp(profile, null);
        // The armored block sits between ordinary text, so addKeyBlock has to find it inside the
        // body.
        assertTrue(pgp.addKeyBlock(null, message("Subject: my key\n", "Here it is:\n\n" + armored(bob) + "\nBob\n")));
        // Encrypt-only to Bob can succeed only if the key block was added.
        assertNotNull(pgp.signEncryptMail(null, "x\n", false, true, "", new String[] {BOB}));

        // Alice's Autocrypt header, read into an account that has no key of hers
        OutboxHeaders hdr = new OutboxHeaders();
        hdr.setFrom(ALICE);
        // Pgp fills the header from Alice's key, since the From address is hers.
        pgp.setAutocryptHeader(hdr);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MessageOutputStream out = new MessageOutputStream(bytes, CharacterSets.getDefault7bit());
        hdr.write(out);
        out.close();
        // The serialized headers, decoded byte for byte as ISO-8859-1, become the headers of the
        // stored message.
        File file = message(bytes.toString(StandardCharsets.ISO_8859_1), "body\n");
        // Points the public keyring at a file that was never written, so the account no longer has
        // Alice's key.
        profile.setPublicKeyring(dir.resolve("empty.gpg").toString());
        assertTrue(pgp.addAutocryptKey(null, file));
        // A bare address works as the recipient here, with no display name.
        assertNotNull(pgp.signEncryptMail(null, "x\n", false, true, "", new String[] {"alice@example.test"}));
    }

    @Test
    void keyFetchedFromTheKeyServer() throws Exception {
        // Port 0 lets the system pick a free port on loopback; the real one is read back from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String key = armored(bob);
        server.createContext("/pks/lookup", exchange -> {
            // Only the exact machine-readable get for Bob's bare address counts as found; any
            // other query gets a 404.
            boolean found = exchange.getRequestURI().getQuery().equals("op=get&options=mr&search=bob@example.test");
            byte[] answer = (found ? key : "No results found").getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(found ? 200 : 404, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            profile.setPgpKeyServer("hkp://127.0.0.1:" + server.getAddress().getPort());
            Pgp pgp = new Pgp(profile, null);
            // The quoted display name must be stripped, or the query would not match and the
            // lookup would fail.
            assertTrue(pgp.getPublicKeyFromKeyserver(null, "\"Bob\" <bob@example.test>"));
            assertNotNull(pgp.signEncryptMail(null, "x\n", false, true, "", new String[] {BOB}));

            CompletableFuture<String> shown = closeNextDialog();
            // No key for carol: the call returns false and shows a dialog naming the address.
            assertFalse(pgp.getPublicKeyFromKeyserver(null, "carol@example.test"));
            assertEquals("The key server has no key for carol@example.test", shown.get(10, TimeUnit.SECONDS));
        }
        finally {
            server.stop(0);
        }
    }

    private void addBobsKey() throws Exception {
        assertTrue(new Pgp(profile, null).addKeyBlock(null, message("", armored(bob))));
    }

    /** An RSA key ring (signing primary key, encryption subkey) for the user ID. */
    private static PGPKeyRingGenerator keys(String userId, String phrase) throws Exception {
        // SHA-1 serves both as the key ring checksum calculator and as the digest for protecting
        // the secret keys.
        PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        // The user ID gets a positive certification signed with SHA-256; both subpacket vectors
        // are null, and the secret keys are encrypted with AES-256 under the phrase.
        PGPKeyRingGenerator generator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, rsa(), userId,
            sha1, null, null, new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
            new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).build(phrase.toCharArray()));
        // A second RSA pair is added as the subkey.
        generator.addSubKey(rsa());
        return generator;
    }

    private static PGPKeyPair rsa() throws Exception {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // Public exponent 65537 (0x10001), a 1024-bit modulus and prime certainty 12.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 1024, 12));
        // The creation time is now, and it enters the key ID, so IDs differ from run to run.
        return new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, generator.generateKeyPair(), new Date());
    }

    private static String armored(PGPKeyRingGenerator keys) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the armor stream writes the footer before the bytes are read.
        try (ArmoredOutputStream armor = new ArmoredOutputStream(bytes)) {
            keys.generatePublicKeyRing().encode(armor);
        }
        return bytes.toString(StandardCharsets.US_ASCII);
    }

    private static String keyId(PGPKeyRingGenerator keys) {
        // %016X pads the 64-bit key ID to 16 upper-case hex digits; a negative ID prints as two's
        // complement, e.g. -1 gives FFFFFFFFFFFFFFFF.
        return String.format("%016X", keys.generatePublicKeyRing().getPublicKey().getKeyID());
    }

    private String write(String name, byte[] data) throws Exception {
        File file = dir.resolve(name).toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // The returned path is what the account settings store.
        return file.getPath();
    }

    /** A stored message file: headers, an empty line, the body. */
    private File message(String headers, String body) throws Exception {
        // Temp file names are unique, so one test can write several messages.
        Path file = Files.createTempFile(dir, "msg", ".POP");
        Files.writeString(file, "From: " + BOB + "\n" + headers + "\n" + body, StandardCharsets.ISO_8859_1);
        return file.toFile();
    }

    /** Closes the next modal dialog that opens, giving its text. */
    private static CompletableFuture<String> closeNextDialog() {
        // Polls every 50 ms on the common pool and takes the first showing Dialog, whenever it
        // opened; it loops until one appears, so callers bound it with get(timeout), and it
        // returns null if interrupted.
        return CompletableFuture.supplyAsync(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof Dialog && window.isShowing()) {
                        String text = text(window);
                        window.dispose();
                        return text;
                    }
                }
                try {
                    Thread.sleep(50);
                }
                catch (InterruptedException x) {
                    return null;
                }
            }
        });
    }

    private static String text(Container container) {
        // Depth-first search: returns the text of the first TextArea found, or null if there is
        // none.
        for (Component c : container.getComponents()) {
            if (c instanceof TextArea) {
                return ((TextArea) c).getText();
            }
            if (c instanceof Container) {
                String text = text((Container) c);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}

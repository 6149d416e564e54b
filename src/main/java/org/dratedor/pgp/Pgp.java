package org.dratedor.pgp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMTextField;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;

import dalviro.mailer.Headers;
import dalviro.mailer.OutboxHeaders;

/**
 * The PGP work of an account, done with Bouncy Castle on the account's keyring files (OpenPGP,
 * binary or armored): inline signing and encryption of outgoing text, the Autocrypt header,
 * decryption and signature checks of a stored message, and adding keys to the public keyring
 * from a key block in a message, from its Autocrypt header or from an HKP key server. The
 * account's key is the secret key whose user ID is the PGP ID of the settings; its passphrase is
 * kept for the session once given.
 */
public class Pgp {

    private static Logger log = Logger.getLogger(Pgp.class.getName());

    private static final ResourceManager rm = ResourceManager.current();

    private static final String MESSAGE = "PGP MESSAGE";
    private static final String SIGNED_MESSAGE = "PGP SIGNED MESSAGE";
    private static final String SIGNATURE = "PGP SIGNATURE";
    private static final String KEY_BLOCK = "PGP PUBLIC KEY BLOCK";

    /** The passphrase of the session, null until given or after clearPassphrase. */
    private static volatile String passphrase;

    private AccountSettings profile;
    private Frame app;

    public Pgp(AccountSettings profile, Frame app) {
        this.profile = profile;
        this.app = app;
    }

    /**
     * The passphrase of the current account's key: the one given earlier in this session, else the
     * one stored in the settings, else asked of the user. Null when the user cancels.
     */
    public static String getPassphrase() {
        // A cancelled dialog leaves it null, so the next call asks again.
        if (passphrase == null) {
            AccountSettings profile = AccountSettings.getCurrentInstance();
            String stored = profile.getPgpTextPassphrase();
            if (stored.length() > 0) {
                passphrase = stored;
            }
            else {
                PassphraseDialog dlg = new PassphraseDialog(MailerFrame.Jstreet, profile.getPgpID());
                passphrase = dlg.getPassphrase();
            }
        }
        return passphrase;
    }

    public static void clearPassphrase() {
        passphrase = null;
    }

    /**
     * Tells the user whether the phrase unlocks the secret key of the PGP ID in the secret
     * keyring, and whether the public keyring can be read, as the fields stand in the settings.
     */
    public static void testPassphrase(Component dlg, String pgpId, String pubRing, String secRing, String phrase) {
        String text;
        try {
            // The public keyring is only checked for being readable; an empty path skips it.
            if (pubRing.trim().length() > 0) {
                readPublicRings(pubRing.trim());
            }
            // An empty PGP ID matches the first secret key ring.
            PGPSecretKeyRing ring = findRing(readSecretRings(secRing.trim()), pgpId.trim());
            if (ring == null) {
                text = rm.getString("pgp.secret.key.not.found") + pgpId;
            }
            else {
                try {
                    // A wrong phrase throws PGPException; any other failure goes to the outer
                    // catch.
                    unlock(findSigningKey(ring), phrase);
                    text = rm.getString("pgp.passphrase.ok");
                }
                catch (PGPException x) {
                    text = rm.getString("pgp.passphrase.wrong");
                }
            }
        }
        catch (Exception x) {
            log.warn("testPassphrase", x);
            text = rm.getString("pgp.error") + x.getMessage();
        }
        new OKDialog(Gui.getFrame(dlg), rm.getString("test.pgp"), text);
    }

    /**
     * Shows the user IDs and key IDs of the public keyring.
     */
    public void viewPublicPgpIDs(Frame frame) {
        try {
            StringBuilder text = new StringBuilder();
            for (PGPPublicKeyRing ring : readPublicRings(publicKeyring())) {
                // The primary key's ID, repeated on each of the ring's user ID lines.
                String keyId = keyId(ring.getPublicKey().getKeyID());
                for (Iterator<String> ids = ring.getPublicKey().getUserIDs(); ids.hasNext(); ) {
                    text.append(ids.next()).append(" [").append(keyId).append("]\n");
                }
            }
            new OKDialog(frame, rm.getString("pgp.public.ids"), text.toString());
        }
        catch (Exception x) {
            warn(frame, x);
        }
    }

    /**
     * Puts the Autocrypt header (the sender's address and the account's public key) into the
     * headers of an outgoing message.
     */
    public void setAutocryptHeader(OutboxHeaders hdr) {
        try {
            EMailAddress from = hdr.getFromAddress();
            // Without a From address, the address in the PGP ID is used.
            String addr = (from != null) ? from.getAddress() : new EMailAddress(profile.getPgpID()).getAddress();
            PGPSecretKeyRing ring = ownRing();
            if (ring == null) {
                log.warn("No secret key for the Autocrypt header: " + profile.getPgpID());
                return;
            }
            // toCertificate keeps only the public part, so no secret key material goes into the
            // header.
            String keydata = Base64.getEncoder().encodeToString(ring.toCertificate().getEncoded());
            // folded as the Autocrypt specification shows it; a reader drops the white space
            StringBuilder value = new StringBuilder("addr=").append(addr).append("; keydata=");
            // Chunks of 76 characters, each on a continuation line that starts with a space. A
            // keydata of 200 characters gives lines of 76, 76 and 48.
            for (int i = 0; i < keydata.length(); i += 76) {
                value.append("\n ").append(keydata, i, Math.min(keydata.length(), i + 76));
            }
            hdr.setAutocrypt(value.toString());
        }
        catch (Exception x) {
            log.error("setAutocryptHeader", x);
        }
    }

    /**
     * The body of an outgoing message signed and/or encrypted for its addressees (newsgroups left
     * out); see signEncrypt.
     */
    public StringBuffer signEncryptMail(Frame frame, String body, boolean sign, boolean encrypt, String replyTo, EMailAddress[] recipients) {
        List<String> addresses = new ArrayList<String>();
        // With null recipients the list is empty, and the message is encrypted only to the
        // Reply-To key, if known, and to the account's own key.
        for (int i = 0; recipients != null && i < recipients.length; i++) {
            if (!recipients[i].isNews()) {
                addresses.add(recipients[i].getAddress());
            }
        }
        return signEncrypt(body, sign, encrypt, replyTo, addresses);
    }

    /**
     * The same for addresses given as text (none for a draft, which is encrypted to the account's
     * own key only).
     */
    public StringBuffer signEncryptMail(Frame frame, String body, boolean sign, boolean encrypt, String replyTo, String[] recipients) {
        List<String> addresses = new ArrayList<String>();
        for (int i = 0; i < recipients.length; i++) {
            addresses.add(new EMailAddress(recipients[i]).getAddress());
        }
        return signEncrypt(body, sign, encrypt, replyTo, addresses);
    }

    /**
     * Signs the text (clear-signed when it is not encrypted) and/or encrypts it for the
     * recipients, the Reply-To address when its key is known, and the account's own key, as
     * ASCII armor; the text as it is when neither is asked (a sign-only draft). Null when a
     * recipient's key is not in the public keyring or the account's key cannot be used.
     */
    private StringBuffer signEncrypt(String body, boolean sign, boolean encrypt, String replyTo, List<String> addresses) {
        // Neither signing nor encryption asked: the body is returned unchanged, and no key or
        // passphrase is needed.
        if (!sign && !encrypt) {
            return new StringBuffer(body);
        }
        try {
            PGPSecretKeyRing own = ownRing();
            if (own == null) {
                log.error("No secret key for PGP ID " + profile.getPgpID());
                return null;
            }
            PGPSignatureGenerator signer = null;
            if (sign) {
                PGPSecretKey key = findSigningKey(own);
                PGPPrivateKey privateKey;
                try {
                    privateKey = unlock(key, getPassphrase());
                }
                catch (PGPException x) {
                    // a wrong passphrase is asked again next time
                    clearPassphrase();
                    throw x;
                }
                signer = new PGPSignatureGenerator(new BcPGPContentSignerBuilder(key.getPublicKey().getAlgorithm(),
                    HashAlgorithmTags.SHA256), key.getPublicKey());
                // Inside an encrypted message the signature covers the exact UTF-8 bytes. A
                // clear-signed text is signed in canonical text form, because that is the form
                // verifyClearText checks.
                signer.init(encrypt ? PGPSignature.BINARY_DOCUMENT : PGPSignature.CANONICAL_TEXT_DOCUMENT, privateKey);
            }
            if (!encrypt) {
                return new StringBuffer(clearSign(body, signer));
            }
            PGPPublicKeyRingCollection rings = readPublicRings(profile.getPublicKeyring().trim());
            List<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
            for (String addr : addresses) {
                PGPPublicKey key = findEncryptionKey(rings, addr);
                // A single unknown recipient aborts the whole message with null.
                if (key == null) {
                    log.error("No public key for " + addr);
                    return null;
                }
                keys.add(key);
            }
            if (replyTo != null && replyTo.trim().length() > 0) {
                PGPPublicKey key = findEncryptionKey(rings, new EMailAddress(replyTo).getAddress());
                // The Reply-To key is optional and is silently left out when unknown.
                if (key != null) {
                    keys.add(key);
                }
            }
            // The account's own key is always added, so the sender can read its own copy.
            keys.add(encryptionKey(own.toCertificate()));
            return new StringBuffer(encrypt(body.getBytes(StandardCharsets.UTF_8), signer, keys));
        }
        catch (Exception x) {
            log.error("signEncryptMail", x);
            return null;
        }
    }

    /**
     * The cleartext signature form: the text, dash-escaped, between the armor lines.
     */
    private static String clearSign(String body, PGPSignatureGenerator signer) throws IOException, PGPException {
        // One final line end is dropped, because the armor writes the text followed by "\n" and
        // the signature covers the text without it. "Hi\n" is signed as "Hi".
        String text = body.endsWith("\n") ? body.substring(0, body.length() - 1) : body;
        // The signature is made over the canonical form: trailing blanks removed, lines joined
        // with CR LF.
        signer.update(canonical(text));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ArmoredOutputStream armor = new ArmoredOutputStream(bytes);
        armor.beginClearText(HashAlgorithmTags.SHA256);
        armor.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        armor.endClearText();
        // Written after endClearText, so the signature appears as the PGP SIGNATURE block below
        // the text.
        signer.generate().encode(new BCPGOutputStream(armor));
        armor.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * An armored PGP message of the data for these keys, signed inside when a signer is given.
     */
    private static String encrypt(byte[] data, PGPSignatureGenerator signer, List<PGPPublicKey> keys) throws IOException, PGPException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ArmoredOutputStream armor = new ArmoredOutputStream(bytes);
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
            new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true)
                .setSecureRandom(new SecureRandom()));
        for (PGPPublicKey key : keys) {
            generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
        }
        // A buffer rather than a length lets the encrypted data be written without knowing its
        // size in advance.
        OutputStream encrypted = generator.open(armor, new byte[4096]);
        if (signer != null) {
            // The order is one-pass header, then literal data, then signature. decryptBlock reads
            // the packets in that order to check the signature in one pass.
            signer.generateOnePassVersion(false).encode(encrypted);
        }
        PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
        OutputStream out = literal.open(encrypted, PGPLiteralData.UTF8, "", data.length, new Date());
        out.write(data);
        // The literal packet and then the encrypted stream must be closed before the armor, or the
        // output is cut short.
        literal.close();
        if (signer != null) {
            // Updated with the same bytes as the literal data, matching the BINARY_DOCUMENT type
            // set in signEncrypt.
            signer.update(data);
            signer.generate().encode(encrypted);
        }
        generator.close();
        armor.close();
        return new String(bytes.toByteArray(), StandardCharsets.US_ASCII);
    }

    /**
     * The plain text of the PGP message in the message file; null (after telling the user why)
     * when it cannot be decrypted or the passphrase is not given.
     */
    public String decrypt(Frame frame, File file) {
        try {
            // A message with no armored PGP MESSAGE gives null here and the warning below.
            String block = armoredBlock(messageText(file, MESSAGE), MESSAGE);
            if (block == null) {
                warn(frame, rm.getString("pgp.no.encrypted.message"));
                return null;
            }
            Decrypted result = decryptBlock(block);
            return (result == null) ? null : result.text;
        }
        catch (Exception x) {
            warn(frame, x);
            return null;
        }
    }

    /**
     * Checks the signature of a clear-signed or a signed and encrypted message, and says whose it
     * is; null when the passphrase of an encrypted one is not given, or on an error the user is
     * told of.
     */
    public String verifySignature(Frame frame, File file) {
        try {
            // A clear-signed message is looked for first, then a signed and encrypted one.
            String text = messageText(file, SIGNED_MESSAGE);
            if (text != null) {
                return verifyClearText(text);
            }
            String block = armoredBlock(messageText(file, MESSAGE), MESSAGE);
            if (block != null) {
                Decrypted result = decryptBlock(block);
                return (result == null) ? null : result.signature;
            }
            return rm.getString("pgp.not.signed");
        }
        catch (Exception x) {
            warn(frame, x);
            return null;
        }
    }

    /**
     * Adds the public key block in the message to the public keyring.
     */
    public boolean addKeyBlock(Frame frame, File file) {
        try {
            String block = armoredBlock(messageText(file, KEY_BLOCK), KEY_BLOCK);
            if (block == null) {
                warn(frame, rm.getString("pgp.no.key.block"));
                return false;
            }
            // getDecoderStream takes the block whether it is armored or binary.
            addKeys(PGPUtil.getDecoderStream(new ByteArrayInputStream(block.getBytes(StandardCharsets.US_ASCII))));
            return true;
        }
        catch (Exception x) {
            warn(frame, x);
            return false;
        }
    }

    /**
     * Adds the key in the message's Autocrypt header to the public keyring.
     */
    public boolean addAutocryptKey(Frame frame, File file) {
        try {
            String value = new Headers(file).get(Headers.autocrypt_tag);
            // The value is taken from just after "keydata=" (8 characters) up to the next ';'. The
            // white space from folding is removed, so "keydata=AB CD" gives "ABCD".
            int keydata = value.indexOf("keydata=");
            if (keydata < 0) {
                warn(frame, rm.getString("pgp.no.autocrypt.header"));
                return false;
            }
            String base64 = value.substring(keydata + 8).split(";")[0].replaceAll("\\s", "");
            addKeys(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
            return true;
        }
        catch (Exception x) {
            warn(frame, x);
            return false;
        }
    }

    /**
     * Fetches the key of the address (a From value) from the account's key server over HKP and
     * adds it to the public keyring.
     */
    public boolean getPublicKeyFromKeyserver(Frame frame, String from) {
        String addr = new EMailAddress(from).getAddress();
        try {
            // The HKP lookup: op=get asks for the key and options=mr for machine-readable output.
            URL url = new URL(keyServerUrl(profile.getPgpKeyServer()) + "/pks/lookup?op=get&options=mr&search="
                + URLEncoder.encode(addr, "UTF-8"));
            if (log.isDebugEnabled()) {
                log.debug("key server lookup " + url);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are 30 seconds, so a server that does not answer does not hang the
            // caller.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            try {
                // Only 404 is reported as "not found". For other error codes getInputStream
                // throws, and the catch below handles it.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    warn(frame, rm.getString("pgp.key.not.found") + addr);
                    return false;
                }
                try (InputStream in = connection.getInputStream()) {
                    addKeys(PGPUtil.getDecoderStream(in));
                }
            }
            finally {
                // The connection is released on every path, including the early return.
                connection.disconnect();
            }
            return true;
        }
        catch (Exception x) {
            warn(frame, x);
            return false;
        }
    }

    /**
     * The base address of a key server setting: a bare host name is HKPS (https), hkp:// is http
     * on port 11371 unless a port is given, and http:// or https:// is taken as it is.
     */
    private static String keyServerUrl(String server) {
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        if (server.startsWith("hkp://")) {
            String host = server.substring(6);
            // A host that already contains ':' keeps its own port.
            return "http://" + host + (host.indexOf(':') < 0 ? ":11371" : "");
        }
        if (server.startsWith("hkps://")) {
            return "https://" + server.substring(7);
        }
        // A setting with no scheme is taken as HKPS and served over https.
        if (server.indexOf("://") < 0) {
            return "https://" + server;
        }
        return server;
    }

    /**
     * Merges the public key rings read from the stream into the public keyring file.
     */
    private void addKeys(InputStream in) throws IOException, PGPException {
        String path = publicKeyring();
        PGPPublicKeyRingCollection rings = readPublicRings(path);
        // Empty input throws before the keyring file is rewritten.
        PGPPublicKeyRingCollection added = new PGPPublicKeyRingCollection(in, new BcKeyFingerprintCalculator());
        if (added.size() == 0) {
            throw new PGPException(rm.getString("pgp.no.key.block"));
        }
        for (PGPPublicKeyRing ring : added) {
            long keyId = ring.getPublicKey().getKeyID();
            // A ring with the same primary key ID is joined with the new one and replaces it,
            // rather than being added twice.
            if (rings.contains(keyId)) {
                PGPPublicKeyRing old = rings.getPublicKeyRing(keyId);
                rings = PGPPublicKeyRingCollection.removePublicKeyRing(rings, old);
                ring = PGPPublicKeyRing.join(old, ring);
            }
            rings = PGPPublicKeyRingCollection.addPublicKeyRing(rings, ring);
            log.info("Added key " + keyId(keyId) + " to " + path);
        }
        // The whole keyring is rewritten in binary form, even when it was read from armor.
        try (OutputStream out = new FileOutputStream(path)) {
            rings.encode(out);
        }
    }

    /**
     * Checks the cleartext signature in the text.
     */
    private String verifyClearText(String text) throws IOException, PGPException {
        // Starts at the BEGIN line, which messageText ensured is present; lines[0] is that line.
        String[] lines = text.substring(text.indexOf("-----BEGIN " + SIGNED_MESSAGE + "-----")).split("\r?\n", -1);
        int i = 1;
        // armor headers (Hash: ...) up to the empty line
        while (i < lines.length && lines[i].trim().length() > 0) {
            i++;
        }
        List<String> signed = new ArrayList<String>();
        // The i++ steps over the empty line that ends the armor headers.
        for (i++; i < lines.length && !lines[i].startsWith("-----BEGIN " + SIGNATURE); i++) {
            // dash-escaped lines
            signed.add(lines[i].startsWith("- ") ? lines[i].substring(2) : lines[i]);
        }
        String block = armoredBlock(text, SIGNATURE);
        if (block == null) {
            return rm.getString("pgp.not.signed");
        }
        PGPSignatureList signatures = (PGPSignatureList) new BcPGPObjectFactory(
            PGPUtil.getDecoderStream(new ByteArrayInputStream(block.getBytes(StandardCharsets.US_ASCII)))).nextObject();
        // Only the first signature of the list is checked.
        PGPSignature signature = signatures.get(0);
        PGPPublicKeyRing ring = findSignerRing(signature.getKeyID());
        if (ring == null) {
            return rm.getString("pgp.no.public.key") + keyId(signature.getKeyID());
        }
        signature.init(new BcPGPContentVerifierBuilderProvider(), ring.getPublicKey(signature.getKeyID()));
        // Joined with "\n" and then canonicalized, the same form clearSign signed.
        signature.update(canonical(String.join("\n", signed)));
        return signatureResult(signature.verify(), ring);
    }

    /**
     * The result of decrypting a PGP message: its text, and what its signature says (or that it
     * has none).
     */
    private static class Decrypted {
        String text;
        String signature;
    }

    /**
     * Decrypts the armored message with the account's secret keys; null when the passphrase is not
     * given.
     */
    private Decrypted decryptBlock(String block) throws IOException, PGPException {
        BcPGPObjectFactory factory = new BcPGPObjectFactory(
            PGPUtil.getDecoderStream(new ByteArrayInputStream(block.getBytes(StandardCharsets.US_ASCII))));
        Object object = factory.nextObject();
        // Packets before the encrypted data list are skipped.
        while (object != null && !(object instanceof PGPEncryptedDataList)) {
            object = factory.nextObject();
        }
        if (object == null) {
            throw new PGPException(rm.getString("pgp.no.encrypted.message"));
        }
        PGPSecretKeyRingCollection secret = readSecretRings(profile.getSecretKeyring().trim());
        PGPPublicKeyEncryptedData data = null;
        PGPSecretKey key = null;
        // The first session key packet whose key is in the secret keyring is used.
        for (Object encrypted : (PGPEncryptedDataList) object) {
            if (encrypted instanceof PGPPublicKeyEncryptedData) {
                data = (PGPPublicKeyEncryptedData) encrypted;
                key = secret.getSecretKey(data.getKeyID());
                if (key != null) {
                    break;
                }
            }
        }
        if (key == null) {
            throw new PGPException(rm.getString("pgp.no.secret.key.for.message"));
        }
        // The passphrase is asked only after a matching secret key is found, so a message for
        // other keys does not prompt.
        String phrase = getPassphrase();
        if (phrase == null) {
            return null;
        }
        PGPPrivateKey privateKey;
        try {
            privateKey = unlock(key, phrase);
        }
        catch (PGPException x) {
            // Cleared so that the next attempt asks again.
            clearPassphrase();
            throw new PGPException(rm.getString("pgp.passphrase.wrong"), x);
        }
        factory = new BcPGPObjectFactory(data.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey)));
        object = factory.nextObject();
        // A compression layer is optional and is unwrapped when present.
        if (object instanceof PGPCompressedData) {
            factory = new BcPGPObjectFactory(((PGPCompressedData) object).getDataStream());
            object = factory.nextObject();
        }
        PGPOnePassSignature onePass = null;
        PGPPublicKeyRing signer = null;
        if (object instanceof PGPOnePassSignatureList) {
            onePass = ((PGPOnePassSignatureList) object).get(0);
            signer = findSignerRing(onePass.getKeyID());
            // With no key for the signer, onePass is left uninitialized and only the missing key
            // is reported.
            if (signer != null) {
                onePass.init(new BcPGPContentVerifierBuilderProvider(), signer.getPublicKey(onePass.getKeyID()));
            }
            object = factory.nextObject();
        }
        byte[] bytes = ((PGPLiteralData) object).getInputStream().readAllBytes();
        Decrypted result = new Decrypted();
        result.text = new String(bytes, StandardCharsets.UTF_8);
        if (onePass == null) {
            result.signature = rm.getString("pgp.not.signed");
        }
        else if (signer == null) {
            result.signature = rm.getString("pgp.no.public.key") + keyId(onePass.getKeyID());
        }
        else {
            // Text signatures are checked over the canonical form of the decoded text, binary ones
            // over the raw bytes.
            onePass.update(onePass.getSignatureType() == PGPSignature.CANONICAL_TEXT_DOCUMENT
                ? canonical(result.text) : bytes);
            PGPSignatureList signatures = (PGPSignatureList) factory.nextObject();
            result.signature = signatureResult(onePass.verify(signatures.get(0)), signer);
        }
        // The integrity check is valid only after the whole stream has been read. On failure
        // nothing is returned, not even the decrypted text.
        if (data.isIntegrityProtected() && !data.verify()) {
            throw new PGPException(rm.getString("pgp.failed.verification"));
        }
        return result;
    }

    /**
     * "Good signature from" the first user ID of the signer's key ring, or that it failed.
     */
    private static String signatureResult(boolean good, PGPPublicKeyRing signer) {
        if (!good) {
            return rm.getString("pgp.failed.verification");
        }
        Iterator<String> ids = signer.getPublicKey().getUserIDs();
        return rm.getString("pgp.verified") + (ids.hasNext() ? ids.next() + " " : "")
            + "[" + keyId(signer.getPublicKey().getKeyID()) + "]";
    }

    /**
     * Text in the canonical form that text signatures are made over: lines without trailing
     * blanks, ending in CR LF.
     */
    private static byte[] canonical(String text) {
        // The -1 limit keeps trailing empty lines, so a final newline gives a final CR LF. "a \nb"
        // becomes "a\r\nb".
        String[] lines = text.split("\r?\n", -1);
        // One extra character per line for the CR.
        StringBuilder buf = new StringBuilder(text.length() + lines.length);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                buf.append("\r\n");
            }
            buf.append(lines[i].replaceAll("[ \t]+$", ""));
        }
        return buf.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The key ring holding the key that made a signature: from the public keyring, or the
     * account's own; null if neither has it.
     */
    private PGPPublicKeyRing findSignerRing(long keyId) throws IOException, PGPException {
        // Falls back to the account's own ring, so the user's own signatures verify without that
        // key being in the public keyring.
        PGPPublicKeyRing ring = readPublicRings(profile.getPublicKeyring().trim()).getPublicKeyRing(keyId);
        if (ring == null) {
            PGPSecretKeyRing secret = readSecretRings(profile.getSecretKeyring().trim()).getSecretKeyRing(keyId);
            if (secret != null) {
                ring = secret.toCertificate();
            }
        }
        return ring;
    }

    /**
     * The encryption key of the key ring with a user ID of this address.
     */
    private static PGPPublicKey findEncryptionKey(PGPPublicKeyRingCollection rings, String addr) {
        for (PGPPublicKeyRing ring : rings) {
            for (Iterator<String> ids = ring.getPublicKey().getUserIDs(); ids.hasNext(); ) {
                // Only addresses are compared, case-insensitively; names are ignored and the first
                // matching ring wins.
                if (new EMailAddress(ids.next()).getAddress().equalsIgnoreCase(addr)) {
                    return encryptionKey(ring);
                }
            }
        }
        return null;
    }

    /**
     * A subkey for encryption, else the primary key if it can encrypt.
     */
    private static PGPPublicKey encryptionKey(PGPPublicKeyRing ring) {
        for (Iterator<PGPPublicKey> keys = ring.getPublicKeys(); keys.hasNext(); ) {
            PGPPublicKey key = keys.next();
            // Revoked subkeys and the primary key are skipped in this loop.
            if (!key.isMasterKey() && key.isEncryptionKey() && !key.hasRevocation()) {
                return key;
            }
        }
        // Null when neither a subkey nor the primary key can encrypt.
        return ring.getPublicKey().isEncryptionKey() ? ring.getPublicKey() : null;
    }

    /**
     * The secret key ring of the account's PGP ID.
     */
    private PGPSecretKeyRing ownRing() throws IOException, PGPException {
        return findRing(readSecretRings(profile.getSecretKeyring().trim()), profile.getPgpID().trim());
    }

    /**
     * The ring whose user ID is (or contains) the PGP ID, or the first ring when the ID is empty;
     * null if none.
     */
    private static PGPSecretKeyRing findRing(PGPSecretKeyRingCollection rings, String pgpId) {
        for (PGPSecretKeyRing ring : rings) {
            // A case-insensitive substring match, so the first ring with a user ID containing the
            // PGP ID is taken.
            boolean match = pgpId.length() == 0;
            for (Iterator<String> ids = ring.getSecretKey().getUserIDs(); !match && ids.hasNext(); ) {
                match = ids.next().toLowerCase().contains(pgpId.toLowerCase());
            }
            if (match) {
                return ring;
            }
        }
        return null;
    }

    private static PGPSecretKey findSigningKey(PGPSecretKeyRing ring) {
        // The primary key if it can sign, else a signing subkey whose private part is present,
        // else the primary key anyway.
        if (ring.getSecretKey().isSigningKey()) {
            return ring.getSecretKey();
        }
        for (PGPSecretKey key : ring) {
            if (key.isSigningKey() && !key.isPrivateKeyEmpty()) {
                return key;
            }
        }
        return ring.getSecretKey();
    }

    private static PGPPrivateKey unlock(PGPSecretKey key, String phrase) throws PGPException {
        // A wrong phrase throws PGPException, which callers take to mean "passphrase wrong".
        return key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
            .build(phrase.toCharArray()));
    }

    /**
     * The public keyring file named in the settings.
     */
    private String publicKeyring() throws PGPException {
        String path = profile.getPublicKeyring().trim();
        if (path.length() == 0) {
            throw new PGPException(rm.getString("pgp.no.public.keyring"));
        }
        return path;
    }

    /**
     * The key rings of a public keyring file; none when the file does not exist yet.
     */
    private static PGPPublicKeyRingCollection readPublicRings(String path) throws IOException, PGPException {
        // An empty path or a missing file gives an empty collection, so the first addKeys creates
        // the file.
        if (path.length() == 0 || !new File(path).exists()) {
            return new PGPPublicKeyRingCollection(new ArrayList<PGPPublicKeyRing>());
        }
        try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(path))) {
            return new PGPPublicKeyRingCollection(in, new BcKeyFingerprintCalculator());
        }
    }

    private static PGPSecretKeyRingCollection readSecretRings(String path) throws IOException, PGPException {
        // Unlike the public keyring, a missing secret keyring file throws.
        try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(path))) {
            return new PGPSecretKeyRingCollection(in, new BcKeyFingerprintCalculator());
        }
    }

    /**
     * The decoded text of the message file (or of its first part) that holds the armor line
     * "-----BEGIN type-----"; null when none does.
     */
    private static String messageText(File file, String type) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            // A session with no properties: the message is only parsed, nothing is sent.
            return findText(new MimeMessage(Session.getInstance(new Properties()), in), "-----BEGIN " + type + "-----");
        }
    }

    private static String findText(Part part, String marker) throws Exception {
        Object content = part.getContent();
        // Parts are searched depth-first, and the first one holding the marker wins.
        if (content instanceof Multipart) {
            Multipart multipart = (Multipart) content;
            for (int i = 0; i < multipart.getCount(); i++) {
                String text = findText(multipart.getBodyPart(i), marker);
                if (text != null) {
                    return text;
                }
            }
            return null;
        }
        // Content with no text type arrives as a stream. ISO-8859-1 maps every byte to one
        // character, so the ASCII armor survives unchanged.
        String text = (content instanceof InputStream)
            ? new String(((InputStream) content).readAllBytes(), StandardCharsets.ISO_8859_1) : content.toString();
        return text.contains(marker) ? text : null;
    }

    /**
     * The armored block of this type in the text, from its BEGIN to its END line; null if absent.
     */
    private static String armoredBlock(String text, String type) {
        if (text == null) {
            return null;
        }
        int start = text.indexOf("-----BEGIN " + type + "-----");
        String end = "-----END " + type + "-----";
        int stop = text.indexOf(end, start);
        // Both positions are checked after the search. A start of -1 would make indexOf search
        // from 0.
        if (start < 0 || stop < 0) {
            return null;
        }
        // A line end is appended after the END line.
        return text.substring(start, stop + end.length()) + "\n";
    }

    private static String keyId(long keyId) {
        // Always 16 hex digits: 0x1A gives "000000000000001A".
        return String.format("%016X", keyId);
    }

    private void warn(Frame frame, Exception x) {
        log.warn("PGP", x);
        warn(frame, rm.getString("pgp.error") + x.getMessage());
    }

    private void warn(Frame frame, String text) {
        log.warn(text);
        // Falls back to the frame given to the constructor.
        new OKDialog(frame != null ? frame : app, text);
    }

    /**
     * Asks for the passphrase of a PGP ID.
     */
    private static class PassphraseDialog extends StandardDialog {
        private String pgpId;
        private PBMTextField field;

        PassphraseDialog(Frame parent, String pgpId) {
            super(true, parent);
            this.pgpId = pgpId;
            setupDialog(rm.getString("pgp.enter.passphrase"), true);
            Gui.centerDialog(this, parent);
            // getPassphrase reads the field once the dialog has been closed.
            show();
        }

        protected void setupDialog(Panel upperPanel) {
            upperPanel.setLayout(new BorderLayout());
            upperPanel.add(new Label(pgpId), BorderLayout.NORTH);
            field = new PBMTextField(30);
            field.setEchoChar('*');
            field.addKeyListener(this);
            upperPanel.add(field, BorderLayout.CENTER);
            createButtons(9);
        }

        public void setInitialFocus() {
            field.requestFocus();
        }

        public void actionPerformed(ActionEvent e) {
            super.actionPerformed(e);
            // The dialog closes after any button; isOK then tells OK from cancel.
            dispose();
        }

        /** The phrase typed, or null if the dialog was cancelled. */
        String getPassphrase() {
            return isOK() ? field.getText() : null;
        }
    }
}

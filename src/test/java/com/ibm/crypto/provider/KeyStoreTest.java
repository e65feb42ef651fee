/*
 * Checks the provider's key store types using certificate entries: PKCS12 held in memory and
 * loaded from a file written by the JDK's SUN provider, JCERACFKS aliases, an empty PKCS12V2
 * store, and safkeyring URL handling. setUp runs once and builds the two self-signed EC
 * certificates that every test shares. empty returns a loaded store of a given type with zero
 * entries, and jdkFile returns the bytes of a SUN PKCS12 file that holds both certificates.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.x509.CertAndKeyGen;
import com.ibm.security.x509.X500Name;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import javax.crypto.spec.SecretKeySpec;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyStoreTest {

    /**
     * Both are built once in setUp, and the tests only read them.
     */
    static Certificate first;
    static Certificate second;

    @BeforeClass
    public static void setUp() throws Exception {
        IBMJCETest.addProvider();
        first = certificate("CN=First, O=Test");
        second = certificate("CN=Second, O=Test");
    }

    static Certificate certificate(String dn) throws Exception {
        // Each call generates a fresh 256-bit EC key pair, so first and second differ in their
        // keys as well as their names.
        CertAndKeyGen generator = new CertAndKeyGen("EC", "SHA256withECDSA", null);
        generator.generate(256);
        return generator.getSelfCert(new X500Name(dn), 3600);
    }

    static KeyStore empty(String type) throws Exception {
        KeyStore store = KeyStore.getInstance(type, "IBMJCE");
        // Loading from a null stream starts an empty store, and the size check makes each test
        // begin with no entries.
        store.load(null, "secret".toCharArray());
        assertEquals(0, store.size());
        return store;
    }

    @Test
    public void pkcs12KeepsCertificateEntriesInMemory() throws Exception {
        KeyStore store = empty("PKCS12");
        // The alias is stored as "One", yet the lookups below use "one" and "ONE", so alias
        // matching must ignore case.
        store.setCertificateEntry("One", first);
        store.setCertificateEntry("two", second);
        assertEquals(first, store.getCertificate("one"));
        assertTrue(store.isCertificateEntry("ONE"));
        // Looking the entry up by its certificate must return the alias in the case it was stored
        // with.
        assertEquals("two", store.getCertificateAlias(second));
        // The test requires a certificate entry's creation date to be Date(0).
        assertEquals(new Date(0), store.getCreationDate("two"));
        store.deleteEntry("one");
        assertEquals(Collections.singletonList("two"), Collections.list(store.aliases()));
        try {
            // A secret key is not accepted as a PKCS12 entry here: setKeyEntry must throw instead
            // of returning without storing the key.
            store.setKeyEntry("secret", new SecretKeySpec(new byte[16], "AES"), "pw".toCharArray(), null);
            fail("a secret key was taken and not stored");
        } catch (KeyStoreException expected) {
        }
    }

    static byte[] jdkFile(char[] password) throws Exception {
        KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
        jdk.load(null, null);
        jdk.setCertificateEntry("first", first);
        jdk.setCertificateEntry("second", second);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jdk.store(out, password);
        return out.toByteArray();
    }

    @Test
    public void pkcs12LoadsACertificateFileTheJdkWroteAndChecksItsMac() throws Exception {
        byte[] file = jdkFile("filepass".toCharArray());
        KeyStore store = KeyStore.getInstance("PKCS12", "IBMJCE");
        // a stream that hands the file over in two parts, as a network stream may
        int half = file.length / 2;
        // With an odd file length, the first part gets half rounded down and the second part takes
        // the extra byte. The load must read across the boundary between the two streams.
        store.load(new SequenceInputStream(new ByteArrayInputStream(file, 0, half),
            new ByteArrayInputStream(file, half, file.length - half)), "filepass".toCharArray());
        assertEquals(2, store.size());
        assertEquals(first, store.getCertificate("first"));
        assertEquals(second, store.getCertificate("second"));
        try {
            // The same bytes under a different password must fail the MAC check, and the failure
            // must surface as an IOException.
            KeyStore.getInstance("PKCS12", "IBMJCE").load(new ByteArrayInputStream(file), "wrong".toCharArray());
            fail("a wrong password was taken");
        } catch (IOException expected) {
        }
    }

    @Test
    public void jceRacfKeyStoreKeepsCertificatesUnderCaseInsensitiveAliases() throws Exception {
        KeyStore store = empty("JCERACFKS");
        store.setCertificateEntry("Ring Cert", first);
        // Aliases are matched ignoring case here as well. A certificate entry has no key, so it is
        // not a key entry and has no chain.
        assertTrue(store.containsAlias("ring cert"));
        assertEquals(first, store.getCertificate("RING CERT"));
        assertFalse(store.isKeyEntry("ring cert"));
        assertNull(store.getCertificateChain("ring cert"));
        // 32 characters is the longest alias accepted: 33 must throw IllegalArgumentException,
        // while 32 is stored and brings the size to 2.
        String longAlias = "a".repeat(33);
        try {
            store.setCertificateEntry(longAlias, second);
            fail("a 33-character alias was taken");
        } catch (IllegalArgumentException expected) {
        }
        store.setCertificateEntry("a".repeat(32), second);
        assertEquals(2, store.size());
        store.deleteEntry("RING cert");
        assertFalse(store.containsAlias("ring cert"));
        assertEquals(1, store.size());
    }

    @Test
    public void pkcs12V2LoadsEmpty() throws Exception {
        empty("PKCS12V2");
    }

    @Test
    public void safkeyringUrlsOpenThroughTheProviderHandlers() throws Exception {
        // The JDK looks for a handler class named package + "." + protocol + ".Handler", so the
        // property must be set before the URL is constructed, or the constructor throws
        // MalformedURLException. The property stays set for the rest of the JVM.
        System.setProperty("java.protocol.handler.pkgs", "com.ibm.crypto.provider");
        URL url = new URL("safkeyring://user/ring");
        // The part after "//" is parsed as the host, here "user".
        assertEquals("user", url.getHost());
        URLConnection connection = url.openConnection();
        assertEquals("com.ibm.crypto.provider.safkeyring.KeyringURLConnection", connection.getClass().getName());
    }
}

/*
 * Checks symmetric ciphers and their parameter objects from the provider under test against SunJCE
 * output or a fixed known answer. Most tests get the expected ciphertext from a SunJCE cipher and
 * then, through assertRoundTrip or the same steps inline, require the provider's cipher to produce
 * those bytes and decrypt them back. Other tests require wrong key sizes, a missing output buffer
 * and corrupted padding to raise the matching exceptions. The last two require parameter objects
 * to round-trip, or to encode exactly as SunJCE does.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.util.HexFormat;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.BeforeClass;
import org.junit.Test;

public class CipherTest {

    /**
     * The message is 29 ASCII bytes, which is not a multiple of 8, so an 8-byte block cipher with
     * PKCS5 padding turns it into 32 bytes, the last 3 being padding.
     */
    static final byte[] DATA = "Twenty-nine bytes of message.".getBytes();

    @BeforeClass
    public static void addProvider() {
        IBMJCETest.addProvider();
    }

    /**
     * Deterministic filler, so every run uses the same keys and IVs: byte i is seed + 37 * i cut
     * to 8 bits, so bytes(5, 5) gives 5, 42, 79, 116 and then 153, which wraps to -103.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (seed + 37 * i);
        }
        return b;
    }

    /**
     * Each init switches the mode, so one call checks both that the cipher matches the expected
     * bytes and that it reads its own output back.
     */
    static void assertRoundTrip(Cipher ours, SecretKey key, byte[] expected, byte[] plain) throws Exception {
        ours.init(Cipher.ENCRYPT_MODE, key);
        assertArrayEquals(expected, ours.doFinal(plain));
        ours.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(plain, ours.doFinal(expected));
    }

    @Test
    public void blowfishGivesSunJceBytesAndDecryptsBack() throws Exception {
        SecretKey key = new SecretKeySpec(bytes(16, 5), "Blowfish");
        Cipher sun = Cipher.getInstance("Blowfish/ECB/PKCS5Padding", "SunJCE");
        sun.init(Cipher.ENCRYPT_MODE, key);
        // The provider's cipher is requested by the bare name "Blowfish", so this passes only if
        // that default behaves as the ECB with PKCS5 padding that SunJCE was given explicitly.
        assertRoundTrip(Cipher.getInstance("Blowfish", "IBMJCE"), key, sun.doFinal(DATA), DATA);
    }

    @Test
    public void marsMatchesThePublishedKnownAnswerAndDecryptsBack() throws Exception {
        SecretKey key = new SecretKeySpec(new byte[16], "MARS");
        byte[] expected = HexFormat.of().parseHex("dcc07b8dfb0738d6e30a22dfcf27e886");
        // A 16-byte block must encrypt to exactly the 16 expected bytes, so the bare "MARS" name
        // must not add a padding block to block-aligned input.
        assertRoundTrip(Cipher.getInstance("MARS", "IBMJCE"), key, expected, new byte[16]);
    }

    @Test
    public void rc2GivesSunJceBytesForTheSameEffectiveBits() throws Exception {
        SecretKey key = new SecretKeySpec(bytes(16, 9), "RC2");
        // Effective key bits are an RC2 parameter separate from the 16-byte key length. The same
        // spec goes to both providers and to decryption, because a different value gives different
        // ciphertext for the same key.
        for (int bits : new int[] {64, 128}) {
            RC2ParameterSpec spec = new RC2ParameterSpec(bits);
            Cipher sun = Cipher.getInstance("RC2/ECB/PKCS5Padding", "SunJCE");
            sun.init(Cipher.ENCRYPT_MODE, key, spec);
            Cipher ours = Cipher.getInstance("RC2", "IBMJCE");
            ours.init(Cipher.ENCRYPT_MODE, key, spec);
            byte[] encrypted = ours.doFinal(DATA);
            assertArrayEquals(sun.doFinal(DATA), encrypted);
            ours.init(Cipher.DECRYPT_MODE, key, spec);
            assertArrayEquals(DATA, ours.doFinal(encrypted));
        }
    }

    @Test
    public void rc4AndArcfourGiveSunJceBytesOnEveryDoFinal() throws Exception {
        byte[] raw = bytes(16, 3);
        // The key first passes through the provider's own SecretKeyFactory, while SunJCE gets a
        // plain spec of the same raw bytes.
        SecretKey ours = SecretKeyFactory.getInstance("RC4", "IBMJCE").generateSecret(new SecretKeySpec(raw, "RC4"));
        Cipher sun = Cipher.getInstance("ARCFOUR", "SunJCE");
        sun.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "ARCFOUR"));
        byte[] expected = sun.doFinal(DATA);
        for (String name : new String[] {"RC4", "ARCFOUR"}) {
            Cipher cipher = Cipher.getInstance(name, "IBMJCE");
            cipher.init(Cipher.ENCRYPT_MODE, ours);
            assertArrayEquals(name, expected, cipher.doFinal(DATA));
            // A second doFinal must repeat the first output, so each doFinal has to restart the
            // key stream rather than continue it.
            assertArrayEquals(name, expected, cipher.doFinal(DATA));
            // streamed with update, then finished without input: the next message starts the key stream again
            assertArrayEquals(name, expected, cipher.update(DATA));
            // A stream cipher hands all its output out during update, so finishing with no input
            // yields zero bytes.
            assertEquals(name, 0, cipher.doFinal().length);
            assertArrayEquals(name, expected, cipher.doFinal(DATA));
        }
    }

    @Test
    public void keysOfTheWrongSizeAreRefused() throws Exception {
        // Each pair is an algorithm and a key length in bytes. The case fails if init accepts a
        // key of that length.
        String[][] cases = {{"Blowfish", "3"}, {"Blowfish", "57"}, {"MARS", "15"}, {"MARS", "18"}, {"RC2", "129"}};
        for (String[] c : cases) {
            Cipher cipher = Cipher.getInstance(c[0], "IBMJCE");
            try {
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[Integer.parseInt(c[1])], c[0]));
                fail(c[0] + " took a key of " + c[1] + " bytes");
            } catch (InvalidKeyException expected) {
            }
        }
    }

    @Test
    public void paddingAndOutputErrorsAreReported() throws Exception {
        SecretKey key = new SecretKeySpec(bytes(16, 5), "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish", "IBMJCE");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        try {
            // A null output array must count as a buffer with no room and raise
            // ShortBufferException.
            cipher.doFinal(DATA, 0, DATA.length, null);
            fail("no output buffer was taken");
        } catch (ShortBufferException expected) {
        }
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(DATA);
        // In ECB, flipping bits of the last ciphertext byte garbles only the final block, which is
        // the one holding the padding. Because key and data are fixed, the decrypted padding is
        // the same on every run.
        encrypted[encrypted.length - 1] ^= 0x55;
        cipher.init(Cipher.DECRYPT_MODE, key);
        try {
            cipher.doFinal(encrypted);
            fail("a bad padding was taken");
        } catch (BadPaddingException expected) {
        }
    }

    @Test
    public void gcmParametersGiveBackIvAadAndTagLength() throws Exception {
        // The tag length is 96 bits and the IV is 12 bytes, and the 20-byte AAD is set afterwards.
        // getParameterSpec must return all three values, so the AAD has to survive the conversion
        // too.
        ibm.security.internal.spec.GCMParameterSpec spec =
            new ibm.security.internal.spec.GCMParameterSpec(96, bytes(12, 1));
        spec.setAAD(bytes(20, 2));
        AlgorithmParameters params = AlgorithmParameters.getInstance("GCM", "IBMJCE");
        params.init(spec);
        ibm.security.internal.spec.GCMParameterSpec back =
            params.getParameterSpec(ibm.security.internal.spec.GCMParameterSpec.class);
        assertEquals(96, back.getTLen());
        assertArrayEquals(bytes(12, 1), back.getIV());
        assertArrayEquals(bytes(20, 2), back.getAAD());
    }

    @Test
    public void ivParametersEncodeAsTheJdkDoes() throws Exception {
        // Both algorithms use an 8-byte IV. The provider's encoding must equal SunJCE's byte for
        // byte, and decoding SunJCE's encoding and re-encoding it must give the same bytes back.
        for (String name : new String[] {"Blowfish", "DESede"}) {
            AlgorithmParameters sun = AlgorithmParameters.getInstance(name, "SunJCE");
            sun.init(new IvParameterSpec(bytes(8, 7)));
            AlgorithmParameters ours = AlgorithmParameters.getInstance(name, "IBMJCE");
            ours.init(new IvParameterSpec(bytes(8, 7)));
            assertArrayEquals(name, sun.getEncoded(), ours.getEncoded());
            AlgorithmParameters decoded = AlgorithmParameters.getInstance(name, "IBMJCE");
            decoded.init(sun.getEncoded());
            assertArrayEquals(name, sun.getEncoded(), decoded.getEncoded());
        }
    }
}

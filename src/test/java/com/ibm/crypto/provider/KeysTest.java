/*
 * Tests IBMJCE key generators, secret key factories and PBE parameters, comparing the results with
 * SunJCE wherever the JDK offers the same algorithm. A table drives a default size, a requested
 * size and a refused size for each generator. DESede keys are also checked for parity and for the
 * two-key versus three-key layout.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.security.AlgorithmParameters;
import java.util.Arrays;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {

    @BeforeClass
    public static void addProvider() {
        IBMJCETest.addProvider();
    }

    static byte[] generate(KeyGenerator generator) {
        return generator.generateKey().getEncoded();
    }

    @Test
    public void keyGeneratorsGiveDefaultAndRequestedSizesAndRefuseBadOnes() throws Exception {
        // name, default bytes, requested bits, bytes then, a refused size in bits
        Object[][] cases = {
            {"ARCFOUR", 16, 40, 5, 2056}, {"RC4", 16, 2048, 256, 0}, {"Blowfish", 16, 448, 56, 456},
            {"DESede", 24, 168, 24, 128}, {"HmacMD2", 16, 12, 2, 0}, {"HmacMD5", 64, 256, 32, 0},
            {"HmacSHA1", 64, 160, 20, 0}, {"HmacSHA224", 64, 224, 28, 0}, {"HmacSHA256", 64, 256, 32, 0},
            {"HmacSHA384", 128, 384, 48, 0}, {"RC2", 8, 1024, 128, 1032}, {"SEAL", 20, 160, 20, 128}};
        // Example row: ARCFOUR makes 16 bytes by default, 40 bits gives 5 bytes and 2056 bits (257
        // bytes) is refused; HmacMD2 shows a bit size rounding up, with 12 bits giving 2 bytes.
        for (Object[] c : cases) {
            String name = (String) c[0];
            KeyGenerator generator = KeyGenerator.getInstance(name, "IBMJCE");
            // c[1] is a boxed Integer, so it is compared by equals with the boxed key length.
            assertEquals(name, c[1], generate(generator).length);
            // init(int) leaves the choice of random source to the generator, and the new size
            // applies to the next key it makes.
            generator.init((Integer) c[2]);
            assertEquals(name, c[3], generate(generator).length);
            try {
                generator.init((Integer) c[4]);
                generator.generateKey();
                fail(name + " took " + c[4] + " bits");
            } catch (IllegalArgumentException expected) {
                // InvalidParameterException from init, or an empty key refused at generation
            }
        }
    }

    /**
     * Each DES key byte must have an odd number of set bits, so 0x01 passes and 0x03 fails.
     */
    static boolean oddParity(byte[] key) {
        for (byte b : key) {
            if (Integer.bitCount(b & 0xff) % 2 == 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void desedeKeysHaveOddParityAndTwoKeysByDefault() throws Exception {
        // The generator is requested as TripleDES, but the key it makes still reports DESede.
        KeyGenerator generator = KeyGenerator.getInstance("TripleDES", "IBMJCE");
        SecretKey key = generator.generateKey();
        byte[] twoKey = key.getEncoded();
        assertEquals("DESede", key.getAlgorithm());
        assertEquals(true, oddParity(twoKey));
        // By default the key is two-key triple DES: 24 bytes whose last 8 bytes repeat the first
        // 8.
        assertArrayEquals(Arrays.copyOfRange(twoKey, 0, 8), Arrays.copyOfRange(twoKey, 16, 24));
        generator.init(168);
        byte[] threeKey = generate(generator);
        assertEquals(true, oddParity(threeKey));
        // With 168 bits the three 8-byte keys are independent, so the first and the third differ.
        assertFalse(Arrays.equals(Arrays.copyOfRange(threeKey, 0, 8), Arrays.copyOfRange(threeKey, 16, 24)));
    }

    @Test
    public void rc2AndRc4FactoriesGiveBackTheSpecBytes() throws Exception {
        // A 13-byte key must come back from both factories unchanged.
        byte[] raw = CipherTest.bytes(13, 4);
        assertArrayEquals(raw, SecretKeyFactory.getInstance("RC2", "IBMJCE")
            .generateSecret(new RC2KeySpec(raw)).getEncoded());
        assertArrayEquals(raw, SecretKeyFactory.getInstance("RC4", "IBMJCE")
            .generateSecret(new RC4KeySpec(raw)).getEncoded());
    }

    @Test
    public void pkcs5DerivedKeyWithAnHmacGivesTheJdkPbkdf2Bytes() throws Exception {
        char[] password = "correct horse".toCharArray();
        byte[] salt = CipherTest.bytes(16, 8);
        // 1000 iterations and 256 bits give 32 bytes from the JDK's PBKDF2.
        byte[] jdk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "SunJCE")
            .generateSecret(new PBEKeySpec(password, salt, 1000, 256)).getEncoded();
        // PKCS5DerivedKeySpec names its HMAC, so with HmacSHA1 it must produce the same 32 bytes.
        SecretKey ours = SecretKeyFactory.getInstance("PKCS5DerivedKey", "IBMJCE")
            .generateSecret(new PKCS5DerivedKeySpec(password, salt, 1000, 256, "HmacSHA1"));
        assertArrayEquals(jdk, ours.getEncoded());
    }

    @Test
    public void pbeKeyFactoriesGiveKeysCarryingThePassword() throws Exception {
        for (String name : new String[] {"PBEWithSHA1AndDESede", "PBEWithMD5AndRC2", "PBEWithSHA1AndRC4_40"}) {
            // The key holds the password itself rather than a derived key: getEncoded returns its
            // characters as bytes and the format is RAW.
            SecretKey key = SecretKeyFactory.getInstance(name, "IBMJCE").generateSecret(new PBEKeySpec("pa55".toCharArray()));
            assertArrayEquals(name, "pa55".getBytes(), key.getEncoded());
            assertEquals(name, "RAW", key.getFormat());
        }
    }

    @Test
    public void pbeParametersEncodeAndDecodeTheJdkBytes() throws Exception {
        // Uses an 8-byte salt and 2048 iterations. The encoding must equal SunJCE's, and decoding
        // SunJCE's bytes must give back the same salt and count.
        PBEParameterSpec spec = new PBEParameterSpec(CipherTest.bytes(8, 6), 2048);
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("PBE", "SunJCE");
        jdk.init(spec);
        AlgorithmParameters ours = AlgorithmParameters.getInstance("PBE", "IBMJCE");
        ours.init(spec);
        assertArrayEquals(jdk.getEncoded(), ours.getEncoded());
        AlgorithmParameters decoded = AlgorithmParameters.getInstance("PBE", "IBMJCE");
        decoded.init(jdk.getEncoded());
        PBEParameterSpec back = decoded.getParameterSpec(PBEParameterSpec.class);
        assertArrayEquals(spec.getSalt(), back.getSalt());
        assertEquals(2048, back.getIterationCount());
    }
}

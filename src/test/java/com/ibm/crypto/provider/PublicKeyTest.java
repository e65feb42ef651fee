/*
 * Tests the provider's public-key services against the JDK's SUN, SunJCE and SunEC providers. It
 * covers DSA, DH and EC key factories and parameters, DH and ECDH agreement, DSA and ECDSA
 * signatures, and ElGamal encryption. Most key pairs come from jdkPair, and the helpers agree,
 * sign and verify each run one complete operation with a named provider. This lets a test pair the
 * provider under test with a JDK provider in both directions. Agreement checks pass only if both
 * sides compute the same secret, and signature checks only if each side accepts the other's
 * signatures.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.*;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import java.security.spec.*;
import org.junit.BeforeClass;
import org.junit.Test;

public class PublicKeyTest {

    @BeforeClass
    public static void addProvider() {
        IBMJCETest.addProvider();
    }

    /**
     * Only the size is set, so the generator chooses the DSA or DH group, or the EC curve, itself.
     */
    static KeyPair jdkPair(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    @Test
    public void dsaKeyFactoryReadsAndWritesTheJdkEncodings() throws Exception {
        KeyPair jdk = jdkPair("DSA", 2048);
        DSAPublicKey jdkPublic = (DSAPublicKey) jdk.getPublic();
        DSAPrivateKey jdkPrivate = (DSAPrivateKey) jdk.getPrivate();
        DSAParams params = jdkPublic.getParams();
        KeyFactory ours = KeyFactory.getInstance("DSA", "IBMJCE");

        // Building a key from y, p, q and g must give the same X.509 encoding as the JDK key, and
        // building from x must give the same PKCS#8 encoding.
        PublicKey built = ours.generatePublic(
            new DSAPublicKeySpec(jdkPublic.getY(), params.getP(), params.getQ(), params.getG()));
        assertArrayEquals(jdkPublic.getEncoded(), built.getEncoded());
        PrivateKey builtPrivate = ours.generatePrivate(
            new DSAPrivateKeySpec(jdkPrivate.getX(), params.getP(), params.getQ(), params.getG()));
        assertArrayEquals(jdkPrivate.getEncoded(), builtPrivate.getEncoded());

        // Decoding the JDK encodings must restore y, x and the group parameters, and re-encoding
        // the private key must reproduce the original bytes.
        DSAPublicKey decoded = (DSAPublicKey) ours.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded()));
        assertEquals(jdkPublic.getY(), decoded.getY());
        assertEquals(params.getQ(), decoded.getParams().getQ());
        DSAPrivateKey decodedPrivate = (DSAPrivateKey) ours.generatePrivate(new PKCS8EncodedKeySpec(jdkPrivate.getEncoded()));
        assertEquals(jdkPrivate.getX(), decodedPrivate.getX());
        assertEquals(params.getP(), decodedPrivate.getParams().getP());
        assertArrayEquals(jdkPrivate.getEncoded(), decodedPrivate.getEncoded());

        KeyFactory theirs = KeyFactory.getInstance("DSA", "SUN");
        // The reverse direction: SUN must read the provider's encoding back into a key equal to
        // the original.
        assertEquals(jdkPublic, theirs.generatePublic(new X509EncodedKeySpec(built.getEncoded())));
    }

    @Test(expected = InvalidKeySpecException.class)
    public void dsaKeyFactoryRefusesATruncatedEncoding() throws Exception {
        byte[] encoded = jdkPair("DSA", 1024).getPublic().getEncoded();
        // Dropping the last 3 bytes leaves the outer DER length claiming more bytes than remain,
        // and generatePublic must reject this with InvalidKeySpecException.
        byte[] truncated = java.util.Arrays.copyOf(encoded, encoded.length - 3);
        KeyFactory.getInstance("DSA", "IBMJCE").generatePublic(new X509EncodedKeySpec(truncated));
    }

    @Test
    public void dsaParametersEncodeAsTheJdkDoes() throws Exception {
        DSAParams params = ((DSAPublicKey) jdkPair("DSA", 2048).getPublic()).getParams();
        AlgorithmParameters ours = AlgorithmParameters.getInstance("DSA", "IBMJCE");
        ours.init(new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
        AlgorithmParameters theirs = AlgorithmParameters.getInstance("DSA", "SUN");
        theirs.init(new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
        // The DER encoding of the same p, q and g must match SUN's, and decoding SUN's bytes and
        // re-encoding them must reproduce those bytes.
        assertArrayEquals(theirs.getEncoded(), ours.getEncoded());

        AlgorithmParameters decoded = AlgorithmParameters.getInstance("DSA", "IBMJCE");
        decoded.init(theirs.getEncoded());
        assertArrayEquals(theirs.getEncoded(), decoded.getEncoded());
    }

    /**
     * A single doPhase with lastPhase true makes this a two-party agreement, so mine and theirs
     * must share the same group or curve.
     */
    static byte[] agree(String provider, PrivateKey mine, PublicKey theirs, String algorithm) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance(algorithm, provider);
        agreement.init(mine);
        agreement.doPhase(theirs, true);
        return agreement.generateSecret();
    }

    @Test(timeout = 60000)
    public void dhKeyPairFromExplicitParametersAgreesWithSunJce() throws Exception {
        KeyPair jdk = jdkPair("DH", 2048);
        DHParameterSpec params = ((DHPublicKey) jdk.getPublic()).getParams();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", "IBMJCE");
        // The provider is given the JDK pair's p and g, so both pairs share a group and can agree.
        generator.initialize(params, new SecureRandom());
        KeyPair ours = generator.generateKeyPair();
        DHPublicKey ourPublic = (DHPublicKey) ours.getPublic();
        // The public value must equal g^x mod p computed from the provider's own private x.
        assertEquals(params.getG().modPow(((DHPrivateKey) ours.getPrivate()).getX(), params.getP()), ourPublic.getY());
        // SunJCE reads the provider's public-key encoding, which checks that y, p and g are
        // carried correctly. The read-back key then serves as SunJCE's input to the agreement.
        DHPublicKey readBack = (DHPublicKey) KeyFactory.getInstance("DH", "SunJCE")
            .generatePublic(new X509EncodedKeySpec(ourPublic.getEncoded()));
        assertEquals(ourPublic.getY(), readBack.getY());
        assertEquals(params.getP(), readBack.getParams().getP());
        assertEquals(params.getG(), readBack.getParams().getG());
        // Each side combines its own private key with the other side's public key, and both must
        // arrive at the same secret bytes.
        assertArrayEquals(agree("SunJCE", jdk.getPrivate(), readBack, "DH"),
            agree("IBMJCE", ours.getPrivate(), jdk.getPublic(), "DH"));

        // a 256-bit prime: the default private value must stay shorter than the prime
        BigInteger small = BigInteger.probablePrime(256, new SecureRandom());
        generator.initialize(new DHParameterSpec(small, BigInteger.TWO));
        assertTrue(((DHPrivateKey) generator.generateKeyPair().getPrivate()).getX().compareTo(small) < 0);
    }

    static byte[] sign(String algorithm, String provider, PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(algorithm, provider);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    static boolean verify(String algorithm, String provider, PublicKey key, byte[] data, byte[] sig) throws Exception {
        Signature signature = Signature.getInstance(algorithm, provider);
        signature.initVerify(key);
        signature.update(data);
        return signature.verify(sig);
    }

    @Test
    public void dsaSignaturesVerifyWithTheJdkAndTheReverse() throws Exception {
        // Each algorithm is checked in both directions: the provider signs and SUN verifies, then
        // SUN signs and the provider verifies.
        KeyPair jdk = jdkPair("DSA", 1024);
        byte[] data = CipherTest.bytes(100, 1);
        for (String algorithm : new String[] {"SHA1withDSA", "SHA256withDSA"}) {
            assertTrue(algorithm, verify(algorithm, "SUN", jdk.getPublic(), data,
                sign(algorithm, "IBMJCE", jdk.getPrivate(), data)));
            assertTrue(algorithm, verify(algorithm, "IBMJCE", jdk.getPublic(), data,
                sign(algorithm, "SUN", jdk.getPrivate(), data)));
        }
    }

    @Test
    public void tamperedSignaturesFailToVerify() throws Exception {
        KeyPair dsa = jdkPair("DSA", 2048);
        byte[] data = CipherTest.bytes(64, 2);
        byte[] sig = sign("SHA256withDSA", "IBMJCE", dsa.getPrivate(), data);
        byte[] otherData = data.clone();
        // Flipping the lowest bit of the first data byte must make DSA verification fail.
        otherData[0] ^= 1;
        assertFalse(verify("SHA256withDSA", "IBMJCE", dsa.getPublic(), otherData, sig));
        KeyPair ec = jdkPair("EC", 256);
        // NONEwithECDSA signs its input unhashed, so the SHA-256 digest is computed outside.
        // Flipping bit 0x40 of byte 5 must break verification, and the second XOR restores the
        // digest for the cases below.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        byte[] ecSig = sign("NONEwithECDSA", "IBMJCE", ec.getPrivate(), digest);
        digest[5] ^= 0x40;
        assertFalse(verify("NONEwithECDSA", "IBMJCE", ec.getPublic(), digest, ecSig));
        digest[5] ^= 0x40;
        // a refused signature, out of range or cut short, leaves no data behind for the next one
        byte[] zeroR = {0x30, 0x06, 0x02, 0x01, 0x00, 0x02, 0x01, 0x01};
        // Each row holds an algorithm, its key pair, the signed input and that input's valid
        // signature.
        Object[][] cases = {{"SHA256withDSA", dsa, data, sig}, {"NONEwithECDSA", ec, digest, ecSig}};
        for (Object[] c : cases) {
            Signature verifier = Signature.getInstance((String) c[0], "IBMJCE");
            verifier.initVerify(((KeyPair) c[1]).getPublic());
            byte[] good = (byte[]) c[3];
            // The two bad signatures are zeroR and the first 5 bytes of the good signature. verify
            // may either return false or throw SignatureException. Because verify consumes the fed
            // data, the input is supplied again before each call, and the good signature must then
            // verify.
            for (byte[] bad : new byte[][] {zeroR, Arrays.copyOf(good, 5)}) {
                verifier.update((byte[]) c[2]);
                try {
                    assertFalse(verifier.verify(bad));
                } catch (SignatureException refused) {
                }
                verifier.update((byte[]) c[2]);
                assertTrue((String) c[0], verifier.verify(good));
            }
        }
    }

    @Test
    public void ecKeyPairsWorkWithSunEcForEcdhAndEcdsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "IBMJCE");
        KeyPair p256 = generator.generateKeyPair();
        // With no initialize call, the generator must produce keys on a curve with a 256-bit
        // field.
        assertEquals(256, ((ECPublicKey) p256.getPublic()).getParams().getCurve().getField().getFieldSize());
        generator.initialize(new java.security.spec.ECGenParameterSpec("secp384r1"));
        KeyPair p384 = generator.generateKeyPair();
        // For secp384r1 the order is 384 bits, and the loop below uses that value to pick a
        // matching JDK key size.
        assertEquals(384, ((ECPublicKey) p384.getPublic()).getParams().getOrder().bitLength());
        for (KeyPair ours : new KeyPair[] {p256, p384}) {
            int bits = ((ECPublicKey) ours.getPublic()).getParams().getOrder().bitLength();
            // Asking the JDK for the same bit size gives a key on a curve of that size, so ECDH
            // with the provider's pair is possible.
            KeyPair jdk = jdkPair("EC", bits);
            assertArrayEquals(agree("SunEC", jdk.getPrivate(), ours.getPublic(), "ECDH"),
                agree("IBMJCE", ours.getPrivate(), jdk.getPublic(), "ECDH"));
            // The input length in bytes matches the order size, 32 for the 256-bit curve and 48
            // for the 384-bit one, and the filler is signed as is.
            byte[] digest = CipherTest.bytes(bits / 8, 3);
            assertTrue(verify("NONEwithECDSA", "SunEC", ours.getPublic(), digest,
                sign("NONEwithECDSA", "IBMJCE", ours.getPrivate(), digest)));
            assertTrue(verify("NONEwithECDSA", "IBMJCE", jdk.getPublic(), digest,
                sign("NONEwithECDSA", "SunEC", jdk.getPrivate(), digest)));
        }
    }

    @Test
    public void ecKeyFactoryRoundTripsTheJdkEncodings() throws Exception {
        KeyPair jdk = jdkPair("EC", 256);
        ECPublicKey jdkPublic = (ECPublicKey) jdk.getPublic();
        ECPrivateKey jdkPrivate = (ECPrivateKey) jdk.getPrivate();
        KeyFactory ours = KeyFactory.getInstance("EC", "IBMJCE");
        ECPublicKey decoded = (ECPublicKey) ours.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded()));
        assertEquals(jdkPublic.getW(), decoded.getW());
        // Decoding the JDK's X.509 bytes and encoding them again must give identical bytes, and
        // building a key from W and the params must do the same.
        assertArrayEquals(jdkPublic.getEncoded(), decoded.getEncoded());
        PublicKey built = ours.generatePublic(new ECPublicKeySpec(jdkPublic.getW(), jdkPublic.getParams()));
        assertArrayEquals(jdkPublic.getEncoded(), built.getEncoded());
        ECPrivateKey decodedPrivate = (ECPrivateKey) ours.generatePrivate(new PKCS8EncodedKeySpec(jdkPrivate.getEncoded()));
        assertEquals(jdkPrivate.getS(), decodedPrivate.getS());
        PrivateKey builtPrivate = ours.generatePrivate(new ECPrivateKeySpec(jdkPrivate.getS(), jdkPrivate.getParams()));
        // The private key is built from S and the params, and SunEC then reads its PKCS#8 encoding
        // back to the same S.
        ECPrivateKey readBack = (ECPrivateKey) KeyFactory.getInstance("EC", "SunEC")
            .generatePrivate(new PKCS8EncodedKeySpec(builtPrivate.getEncoded()));
        assertEquals(jdkPrivate.getS(), readBack.getS());
        // RFC 5915's publicKey field holds the SEC 1 point, the end of the X.509 encoding
        byte[] point = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(org.bouncycastle.asn1.pkcs.PrivateKeyInfo
            .getInstance(builtPrivate.getEncoded()).parsePrivateKey()).getPublicKey().getBytes();
        byte[] spki = jdkPublic.getEncoded();
        // For this 256-bit curve the uncompressed point is one tag byte plus a 32-byte X and a
        // 32-byte Y, 65 bytes in all. Those are the last 65 bytes of the X.509 encoding.
        assertArrayEquals(Arrays.copyOfRange(spki, spki.length - 65, spki.length), point);
    }

    @Test
    public void elGamalBlocksDecryptByHandWithX() throws Exception {
        // ElGamal is run with a DH key pair: p comes from the group and x is the private exponent
        // used for decryption by hand.
        KeyPair jdk = jdkPair("DH", 2048);
        BigInteger p = ((DHPublicKey) jdk.getPublic()).getParams().getP();
        BigInteger x = ((DHPrivateKey) jdk.getPrivate()).getX();
        Cipher cipher = Cipher.getInstance("ElGamal", "IBMJCE");
        for (String message : new String[] {"first message", "a second, longer message"}) {
            cipher.init(Cipher.ENCRYPT_MODE, jdk.getPublic());
            try {
                // A one-byte buffer cannot hold any output, so update must throw. The doFinal
                // below then checks that the failed call took no input, because the decrypted
                // block must hold the message exactly once.
                cipher.update(message.getBytes(), 0, message.length(), new byte[1]);
                fail("a one-byte output buffer was taken");
            } catch (ShortBufferException refusedBeforeTakingTheInput) {
            }
            byte[] out = cipher.doFinal(message.getBytes());
            // The output is two values, a then c, each 256 bytes long, which is the byte length of
            // the 2048-bit p.
            assertEquals(2 * 256, out.length);
            BigInteger a = new BigInteger(1, Arrays.copyOfRange(out, 0, 256));
            BigInteger c = new BigInteger(1, Arrays.copyOfRange(out, 256, 512));
            // Decrypting by hand computes c * (a^x)^-1 mod p, which gives back the padded block as
            // a number.
            byte[] block = c.multiply(a.modPow(x, p).modInverse(p)).mod(p).toByteArray();
            // toByteArray drops leading zero bytes of a positive number, so 255 bytes with 0x02
            // first means the 256-byte block began with 0x00 followed by 0x02.
            assertEquals(255, block.length);
            assertEquals(2, block[0]);
            // The message fills the end of the block, with a zero byte just before it. For "first
            // message" (13 bytes), end = 255 - 13 = 242, so block[241] must be 0.
            int end = block.length - message.length();
            assertEquals(0, block[end - 1]);
            assertArrayEquals(message.getBytes(), Arrays.copyOfRange(block, end, block.length));
        }
    }
}

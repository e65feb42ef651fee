/*
 * Implements DSA signing and verification over a message digest that each nested subclass chooses
 * in its constructor. An init call stores the key's domain parameters p, q and g together with
 * either the private x or the public y, and resets the digest. The update calls feed that digest.
 * Signing or verifying then finishes the digest, which also resets it, and computes or checks the
 * pair (r, s), encoded as a DER SEQUENCE of two INTEGERs. An init call must come before update,
 * sign or verify, because until then the parameters are null.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.Arrays;

/**
 * Abstract base class for raw DSA signatures computed over the output of a
 * supplied message digest. Signatures are encoded as a DER sequence of the
 * two integers r and s.
 */

abstract class RawDSASignature extends SignatureSpi {

    /**
     * Messages indexed by number, used in exception texts and in toString.
     */
    private static final String[] strings;
    // Strings are stored XOR-encoded and decoded once when the class loads.
    static{
        String[] _s = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        for (int index = 0; index < _s.length; index++) {
            _s[index] = decode(_s[index]);
        }
        strings = _s;
    }

    /**
     * Each char is XORed with a key picked by its position mod 5, so the key pattern repeats every
     * five chars, and applying this twice returns the input; the result is interned so equal texts
     * share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final boolean DEBUG = false;
    private DSAParams params;
    private BigInteger p, q, g;
    private BigInteger publicY;
    private BigInteger privateX;
    private SecureRandom random;
    /**
     * The one digest is owned by this instance and shared by signing and verifying, so the object
     * holds one operation at a time.
     */
    private final MessageDigest digest;

    RawDSASignature(MessageDigest digest) {
        this.digest = digest;
    }

    private static void checkParams(DSAParams params, int digestLen, String algorithm) throws InvalidKeyException {
        // Intentionally performs no checks.
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        // Only DSAPrivateKey is accepted, and the exception message carries the rejected key's
        // toString.
        if (!(key instanceof DSAPrivateKey)) {
            throw new InvalidKeyException(RawDSASignature.strings[9] + key);
        }
        DSAPrivateKey DSAKey = (DSAPrivateKey)key;
        DSAParams params = DSAKey.getParams();
        // p, q and g all come from the params, so a key without them cannot be used.
        if (params == null) {
            throw new InvalidKeyException(RawDSASignature.strings[7]);
        }
        if (digest.getAlgorithm() != RawDSASignature.strings[8]) {
            RawDSASignature.checkParams(params, digest.getDigestLength() * 8 /* number of digest bits */, digest.getAlgorithm());
        }
        this.params = params;
        this.privateX = DSAKey.getX(); 
        // Clearing y means the object holds only the key for the current role.
        this.publicY = null;
        this.p = params.getP();      // prime #1
        this.q = params.getQ();      // prime #2
        this.g = params.getG();      // base
        // Any bytes fed before this init are dropped, so the signature covers only data that comes
        // after it.
        digest.reset();
    }
    
    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (!(key instanceof DSAPublicKey)) {
            throw new InvalidKeyException(RawDSASignature.strings[14] + key);
        }
        DSAPublicKey DSAKey = (DSAPublicKey)key;
        DSAParams params = DSAKey.getParams();
        if (params == null) {
            throw new InvalidKeyException(RawDSASignature.strings[13]);
        }
        this.params = params;
        this.publicY = DSAKey.getY();
        this.privateX = null;
        this.p = params.getP();      // prime #1
        this.q = params.getQ();      // prime #2
        this.g = params.getG();      // base
        digest.reset();
    }

    @Override
    protected void engineUpdate(byte b) {
        digest.update(b);
    }

    @Override
    protected void engineUpdate(byte b[], int off, int len) {
        digest.update(b, off, len);
    }

    @Override
    protected void engineUpdate(ByteBuffer b) {
        digest.update(b);
    }

    @Override
    protected byte [] engineSign() throws SignatureException {
        // A fresh k is drawn on every call. computeS finishes the digest, which resets it, so the
        // next signature starts from empty input.
        BigInteger k = generateNonce(q);// Generate new k vector

        BigInteger r = computeR(p, q, g, k);

        BigInteger s = computeS(privateX, q, r, k);

        try {
            // r and s are written as INTEGERs and then wrapped in a SEQUENCE tag; 100 is only the
            // starting buffer size.
            DerOutputStream ostream = new DerOutputStream(100);

            ostream.putInteger(r);
            ostream.putInteger(s);
            DerValue out = new DerValue(DerValue.tag_Sequence, ostream.toByteArray());
            return out.toByteArray();
        } catch (IOException e) {
            throw new SignatureException(RawDSASignature.strings[10]);
        }
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {

        return engineVerify(signature, 0, signature.length);
    }

    @Override
    protected boolean engineVerify(byte[] signature, int offset, int length) throws SignatureException
    {
        BigInteger r = null;
        BigInteger s = null;

        // decode signature
        try {
            // Setting allowBER to false means strict DER. Any bytes after the two-element sequence
            // fail the available() check below.
            DerInputStream istream = new DerInputStream(signature, offset, length, false /* allowBER */);
            DerValue[] rsvalues = istream.getSequence(2);
            if (rsvalues.length != 2 || istream.available() != 0) {
                throw new IOException(RawDSASignature.strings[12]);
            }
            r  = rsvalues[0].getBigInteger();
            s  = rsvalues[1].getBigInteger();
        } catch (IOException e) {
            // The digest is reset on a decode failure so that the fed data does not carry into the
            // next operation.
            this.digest.reset();
            throw new SignatureException(RawDSASignature.strings[12], e);
        }

        if (r.signum() < 0) {
            // A negative value has its two's-complement bytes read as unsigned. For example, the
            // one byte 0xFF decodes as -1 and becomes 255.
            r = new BigInteger(1, r.toByteArray());
        }

        if (s.signum() < 0) {
            s = new BigInteger(1, s.toByteArray());
        }

        // Both values must lie in 1..q-1; compareTo != -1 means greater than or equal to q.
        if (r.signum() <= 0 || s.signum() <= 0
                || r.compareTo(q) != -1 || s.compareTo(q) != -1) {

            this.digest.reset();
            throw new SignatureException(RawDSASignature.strings[11]);
        }
        // w = s^-1 mod q; p and g are passed but not used by invert.
        BigInteger w = invert(p, q, g, s);

        BigInteger v = computeV(publicY, p, q, g, w, r);

        // The signature holds only when the recomputed v equals r.
        return (v.equals(r));
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        // Always throws, whatever the name or value.
        throw new InvalidParameterException(RawDSASignature.strings[15]);
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        return null;
    }

    /**
     * r = (g^k mod p) mod q. With p=23, q=11, g=4 and k=3: 4^3=64, 64 mod 23=18, 18 mod 11=7.
     */
    private BigInteger computeR(BigInteger p, BigInteger q, BigInteger g, BigInteger k) {
        BigInteger r = g.modPow(k, p);
        r = r.mod(q);

        return r;
    }

    private BigInteger computeS(BigInteger privateX, BigInteger q, BigInteger r, BigInteger k) throws SignatureException {
        byte [] digest;
        BigInteger m;

        try {
            digest = this.digest.digest();
        } catch (RuntimeException re) {
            // Wraps a RuntimeException (ex: unsupported length) into a
            // SignatureException.
            throw new SignatureException(re.getMessage());
        }

        // Keep only as many leading bytes of the hash as q has whole bytes.
        int mBits = q.bitLength() / 8;
        // mBits counts whole bytes. With a 160-bit q, 20 bytes are kept, so a 32-byte SHA-256 hash
        // is cut to 20; with a 256-bit q, a 20-byte SHA-1 hash is used whole.
        if (mBits < digest.length) {
            digest = Arrays.copyOfRange(digest, 0, mBits);
        }

        // Convert Hash, H (message digest of the message to be signed), to an
        // integer, m.
        m = new BigInteger(1, digest);
        BigInteger kInv = k.modInverse(q);
        // s = k^-1 (x r + m) mod q. Continuing the example with x=2, r=7, m=5, k=3: kInv=4 because
        // 3*4=12≡1, so 19*4=76 and 76 mod 11=10.
        BigInteger s = privateX.multiply(r).add(m).multiply(kInv).mod(q);

        return s;
    }

    private BigInteger invert(BigInteger p, BigInteger q, BigInteger g, BigInteger s) {
        return s.modInverse(q);
    }

    private BigInteger computeV(BigInteger publicY, BigInteger p, BigInteger q, BigInteger g, BigInteger w, BigInteger r) throws SignatureException {
        byte [] digest;
        BigInteger m;

        try {
            digest = this.digest.digest();
        } catch (RuntimeException re) {
            // Wraps a RuntimeException (ex: unsupported length) into a
            // SignatureException.
            throw new SignatureException(re.getMessage());
        }

        // Keep only as many leading bytes of the hash as q has whole bytes.
        int mBits = q.bitLength() / 8;
        // The same truncation as in computeS, so m here matches the m that was signed.
        if (mBits < digest.length) {
            digest = Arrays.copyOfRange(digest, 0, mBits);
        }

        // Convert Hash, H (message digest of the message to be signed), to an
        // integer, m.
        m = new BigInteger(1, digest);
        BigInteger u1 = m.multiply(w).mod(q);
        BigInteger u2 = r.multiply(w).mod(q);

        // v = (g^u1 * y^u2 mod p) mod q. In the example y=16, w=10, u1=6, u2=4, g^6 mod 23=2 and
        // 16^4 mod 23=9, so 18 mod 11=7, which equals r.
        BigInteger v = g.modPow(u1, p).multiply(publicY.modPow(u2, p)).mod(p).mod(q);

        return v;
    }

    // Random per-signature value k in the range [1, q - 1].
    protected BigInteger generateNonce(BigInteger q) {
        SecureRandom random = getRandom();
        // The buffer is 8 bytes longer than q, so the random value is far larger than q-1 before
        // reduction. For q=11 it is 2+8=10 bytes.
        byte[] buf = new byte[(q.bitLength() + 7)/8 + 8];	
        random.nextBytes(buf);
        BigInteger k = new BigInteger(1, buf);
        // Reducing mod (q-1) and adding 1 gives k in 1..q-1; for q=11, k is in 1..10.
        k = k.mod(q.subtract(BigInteger.ONE)).add(BigInteger.ONE);
        return k;
    }

    protected SecureRandom getRandom() {
        // The first call takes the SecureRandom given to SignatureSpi, or the default if none was
        // given, and later calls reuse that cached choice.
        if (random == null) {
            if (appRandom != null)
                random = appRandom;
            else
                random = JCAUtil.getSecureRandom();
        }
        return random;
    }

    /**
     * Returns string representation, for debugging.
     */
    @Override
    public String toString() {
        StringBuffer resultString = new StringBuffer(RawDSASignature.strings[4]);
        // p, q and g appear in hex only when all three are set, and y only when present; the
        // private x is never appended.
        if (p != null && q != null && g != null) {
            resultString.append(RawDSASignature.strings[2] + p.toString(16));
            resultString.append(RawDSASignature.strings[1] + q.toString(16));
            resultString.append(RawDSASignature.strings[3] + g.toString(16));
        } else {
            resultString.append(RawDSASignature.strings[0]);
        }

        if (publicY != null) {
            resultString.append(RawDSASignature.strings[6] + publicY.toString(16));
        }

        if (publicY == null && privateX == null) {
            resultString.append(RawDSASignature.strings[5]);
        }

        return resultString.toString();
    }

    private static void debug(Exception e) {
    }

    /**
     * Prints only when DEBUG is true; a null string prints an empty line.
     */
    private static void debug(String string) {
        if (DEBUG) {
            if (string == null) {
                System.out.println();
            } else {
                System.out.println(RawDSASignature.strings[5] + string);
            }
        }
    }

    /**
     * DSA with SHA-1.
     */
    public static final class SHA1withDSA extends RawDSASignature {
        public SHA1withDSA() throws NoSuchAlgorithmException {
            // getInstance throws NoSuchAlgorithmException if the platform lacks SHA-1; each
            // signature object gets its own digest.
            super(MessageDigest.getInstance("SHA-1"));
        }
    }

    /**
     * DSA with SHA-256.
     */
    public static final class SHA256withDSA extends RawDSASignature {
        public SHA256withDSA() throws NoSuchAlgorithmException {
            super(MessageDigest.getInstance("SHA-256"));
        }
    }
}

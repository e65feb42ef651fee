/*
 * Derives TLS key material. tls10Prf splits the secret in two and XORs an MD5 stream with a SHA-1
 * stream, while tls12Prf runs a single stream with a hash the caller names. Both build the label
 * followed by the seed and pass it to expand, which chains HMAC calls that hmac computes on the
 * given MessageDigest. Each MessageDigest is reset and reused for every HMAC, so no other thread
 * may use the same instance during a call. The ASCII labels and SSLv3 pad constants are held as
 * shared static arrays.
 */
package com.ibm.crypto.provider;

import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The pseudo-random functions of TLS 1.0/1.1 (RFC 2246) and TLS 1.2 (RFC 5246), and the SSLv3 pads.
 */
final class TlsPrf {

    /** The SSLv3 pad blocks: "A", "BB", "CCC", ... */
    static final byte[][] SSL3_CONST = new byte[10][];

    static final byte[] LABEL_MASTER_SECRET = label("master secret");
    static final byte[] LABEL_KEY_EXPANSION = label("key expansion");
    static final byte[] LABEL_CLIENT_WRITE_KEY = label("client write key");
    static final byte[] LABEL_SERVER_WRITE_KEY = label("server write key");
    static final byte[] LABEL_IV_BLOCK = label("IV block");

    static {
        // Entry i holds i+1 copies of the byte 'A'+i, so the tenth entry is ten 'J' bytes.
        for (int i = 0; i < SSL3_CONST.length; i++) {
            SSL3_CONST[i] = new byte[i + 1];
            java.util.Arrays.fill(SSL3_CONST[i], (byte) ('A' + i));
        }
    }

    private TlsPrf() {
    }

    private static byte[] label(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * The TLS 1.0 PRF: P_MD5 over the first half of the secret xor P_SHA-1 over the second half.
     */
    static byte[] tls10Prf(byte[] secret, byte[] label, byte[] seed, int len)
        throws NoSuchAlgorithmException, DigestException {
        return prf10(secret, label, seed, len, MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
    }

    static byte[] tls10Prf(byte[] secret, byte[] label, byte[] seed, int len, MessageDigest md5, MessageDigest sha1)
        throws GeneralSecurityException {
        return prf10(secret, label, seed, len, md5, sha1);
    }

    private static byte[] prf10(byte[] secret, byte[] label, byte[] seed, int len, MessageDigest md5,
        MessageDigest sha1) {
        byte[] s = secret == null ? new byte[0] : secret;
        // Rounding up makes the two halves share one byte when the length is odd: a 5-byte secret
        // gives half 3, s1 bytes 0..2 and s2 bytes 2..4, while a 48-byte secret splits exactly
        // into bytes 0..23 and 24..47.
        int half = (s.length + 1) / 2;
        byte[] s1 = java.util.Arrays.copyOfRange(s, 0, half);
        byte[] s2 = java.util.Arrays.copyOfRange(s, s.length - half, s.length);
        byte[] labelAndSeed = concat(label, seed);
        // MD5 and SHA-1 both use a 64-byte HMAC block, and each stream comes back exactly len
        // bytes long, so the XOR loop stays inside both arrays.
        byte[] result = expand(md5, 64, s1, labelAndSeed, len);
        byte[] other = expand(sha1, 64, s2, labelAndSeed, len);
        for (int i = 0; i < len; i++) {
            result[i] ^= other[i];
        }
        return result;
    }

    /**
     * The TLS 1.2 PRF: P_hash with the negotiated hash.
     */
    static byte[] tls12Prf(byte[] secret, byte[] label, byte[] seed, int len, String prfHashAlg, int prfHashLen,
        int prfBlockSize) throws NoSuchAlgorithmException, DigestException {
        MessageDigest md = MessageDigest.getInstance(prfHashAlg);
        // Refuses a hash whose output size differs from the one the caller expects, before any
        // output is produced.
        if (md.getDigestLength() != prfHashLen) {
            throw new DigestException(prfHashAlg + " does not give " + prfHashLen + " bytes");
        }
        // prfBlockSize must be the HMAC block size of that hash, for example 64 for SHA-256 and
        // 128 for SHA-384; a null secret acts as an empty key.
        return expand(md, prfBlockSize, secret == null ? new byte[0] : secret, concat(label, seed), len);
    }

    // P_hash(secret, seed) = HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ..., A(0) = seed.
    private static byte[] expand(MessageDigest md, int blockSize, byte[] secret, byte[] seed, int len) {
        // A len of 0 skips the loop and returns an empty array.
        byte[] result = new byte[len];
        byte[] a = seed;
        for (int done = 0; done < len; ) {
            // Computes A(i) = HMAC(secret, A(i-1)), passing an empty second input.
            a = hmac(md, blockSize, secret, a, new byte[0]);
            // Example: len 48 with SHA-256 takes two rounds, copying 32 bytes and then the first
            // 16 bytes of the second chunk; with MD5 it takes three 16-byte rounds.
            byte[] chunk = hmac(md, blockSize, secret, a, seed);
            int n = Math.min(chunk.length, len - done);
            System.arraycopy(chunk, 0, result, done, n);
            done += n;
        }
        return result;
    }

    // HMAC (RFC 2104) over the concatenation of two inputs.
    private static byte[] hmac(MessageDigest md, int blockSize, byte[] key, byte[] data1, byte[] data2) {
        // Keys longer than one block are replaced by their digest; shorter keys are padded with
        // zero bytes in the loop below.
        byte[] k = key.length > blockSize ? md.digest(key) : key;
        byte[] ipad = new byte[blockSize];
        byte[] opad = new byte[blockSize];
        for (int i = 0; i < blockSize; i++) {
            byte b = i < k.length ? k[i] : 0;
            ipad[i] = (byte) (b ^ 0x36);
            opad[i] = (byte) (b ^ 0x5c);
        }
        // Clears any data a caller left in the digest. digest() also resets it, which is why opad
        // can be fed in straight after the inner hash.
        md.reset();
        md.update(ipad);
        md.update(data1);
        md.update(data2);
        byte[] inner = md.digest();
        md.update(opad);
        return md.digest(inner);
    }
}

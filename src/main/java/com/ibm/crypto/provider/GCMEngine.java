/*
 * Encrypts and decrypts whole messages in Galois/counter mode. init checks the tag length and the
 * IV, keys the AES core and derives the hash key H = E(0^128), held as two longs. Both directions
 * build J0 from the IV, run counter mode from inc32(J0) and form the tag as the GHASH of the AAD,
 * the ciphertext and their bit lengths, masked with E(J0). The state carried between calls is the
 * AAD from updateAad, the IV and the tag, which encrypt stores and decrypt checks against the one
 * given to setTag.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.AEADBadTagException;
import ibm.security.internal.spec.GCMParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.IllegalBlockSizeException;

/**
 * Galois/counter mode (NIST SP 800-38D) over the AES block function. Each encrypt or decrypt is one
 * whole message: the counter and the hash start again from the IV.
 */
final class GCMEngine {

    private final AesCipherCore core = new AesCipherCore();
    private long hashKeyHigh;
    private long hashKeyLow;
    private byte[] iv;
    private int tagLength;
    private byte[] aad;
    private byte[] tag;

    void init(Key key, GCMParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        int tLen = spec.getTLen();
        // Accepts 96, 104, 112, 120 or 128 bits, stored as 12 to 16 bytes in tagLength.
        if (tLen < 96 || tLen > 128 || tLen % 8 != 0) {
            throw new InvalidAlgorithmParameterException("GCM tag lengths are 96 to 128 bits, in steps of 8");
        }
        byte[] newIv = spec.getIV();
        if (newIv.length == 0) {
            throw new InvalidAlgorithmParameterException("GCM needs an IV");
        }
        // The key must be in the core before encryptBlock below derives H with it.
        core.initWithKey(key);
        core.expandKey();
        byte[] h = new byte[16];
        encryptBlock(new byte[16], h);
        // H is read big-endian, high 64 bits first, matching the bit order multiply works in.
        hashKeyHigh = readLong(h, 0);
        hashKeyLow = readLong(h, 8);
        iv = newIv;
        tagLength = tLen / 8;
    }

    void updateAad(byte[] aad) {
        // Replaces any earlier AAD rather than appending to it; null counts as empty in the tag.
        this.aad = aad == null ? null : aad.clone();
    }

    byte[] getTag() {
        // Needs a prior encrypt or setTag, since tag starts null.
        return tag.clone();
    }

    void setTag(byte[] tag) {
        this.tag = tag.clone();
    }

    byte[] getIv() {
        return iv.clone();
    }

    void setIv(byte[] iv) {
        this.iv = iv.clone();
    }

    /**
     * Encrypts <code>len</code> bytes and writes the ciphertext, then the tag.
     */
    void encrypt(byte[] in, int off, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        byte[] j0 = counterBlock();
        byte[] data = new byte[len];
        System.arraycopy(in, off, data, 0, len);
        counterMode(j0, data);
        // The tag covers the ciphertext, because counterMode has already replaced data in place;
        // out needs len + tagLength bytes from outOff.
        tag = computeTag(j0, data);
        System.arraycopy(data, 0, out, outOff, len);
        System.arraycopy(tag, 0, out, outOff + len, tagLength);
    }

    /**
     * Decrypts <code>len</code> bytes, the tag included, after checking the tag set by setTag.
     */
    void decrypt(byte[] in, int off, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException, AEADBadTagException {
        byte[] j0 = counterBlock();
        // Only the first len - tagLength bytes are read; the trailing tag bytes of the input are
        // not compared, because the check uses the tag from setTag.
        byte[] data = new byte[len - tagLength];
        System.arraycopy(in, off, data, 0, data.length);
        // The tag is checked before any decryption, so a mismatch writes nothing to out;
        // MessageDigest.isEqual compares every byte rather than stopping at the first difference.
        if (tag == null || !MessageDigest.isEqual(computeTag(j0, data), tag)) {
            throw new AEADBadTagException("GCM tag mismatch");
        }
        counterMode(j0, data);
        System.arraycopy(data, 0, out, outOff, data.length);
    }

    private void encryptBlock(byte[] in, byte[] out) throws InvalidKeyException {
        try {
            core.encrypt(in, 0, 16, out, 0);
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    // J0: the IV with a 32-bit counter of 1 when it has 12 bytes, else the hash of the IV.
    private byte[] counterBlock() {
        if (iv.length == 12) {
            byte[] j0 = new byte[16];
            System.arraycopy(iv, 0, j0, 0, 12);
            // A 12-byte IV gives IV || 00 00 00 01 with no hashing.
            j0[15] = 1;
            return j0;
        }
        long[] y = new long[2];
        ghash(y, iv);
        // Other IV lengths: GHASH of the zero-padded IV, then a block holding 64 zero bits and the
        // IV length in bits; a 16-byte IV hashes one block, then the length 128.
        ghashLengths(y, 0, (long) iv.length * 8);
        return toBytes(y);
    }

    // Xors the data with the encrypted counter blocks inc32(J0), inc32(inc32(J0)), ...
    private void counterMode(byte[] j0, byte[] data) throws IllegalBlockSizeException {
        byte[] counter = j0.clone();
        byte[] stream = new byte[16];
        for (int i = 0; i < data.length; i += 16) {
            // Incrementing before first use starts the keystream at inc32(J0), leaving E(J0) for
            // the tag mask.
            increment32(counter);
            core.encrypt(counter, 0, 16, stream, 0);
            // A final partial block uses only as many keystream bytes as remain, so no padding is
            // needed.
            for (int j = 0; j < 16 && i + j < data.length; j++) {
                data[i + j] ^= stream[j];
            }
        }
    }

    private byte[] computeTag(byte[] j0, byte[] ciphertext) throws IllegalBlockSizeException {
        long[] y = new long[2];
        byte[] a = aad == null ? new byte[0] : aad;
        ghash(y, a);
        ghash(y, ciphertext);
        ghashLengths(y, (long) a.length * 8, (long) ciphertext.length * 8);
        byte[] s = toBytes(y);
        byte[] mask = new byte[16];
        core.encrypt(j0, 0, 16, mask, 0);
        byte[] result = new byte[tagLength];
        // Truncation keeps the leading tagLength bytes of the masked hash.
        for (int i = 0; i < tagLength; i++) {
            result[i] = (byte) (s[i] ^ mask[i]);
        }
        return result;
    }

    private static void increment32(byte[] counter) {
        // Adds one to the last four bytes big-endian, stopping at the first byte that doesn't
        // wrap: ...00 00 00 FF becomes ...00 00 01 00, and FF FF FF FF wraps to zero without
        // touching the first 12 bytes.
        for (int i = 15; i >= 12 && ++counter[i] == 0; i--) {
        }
    }

    // Hashes the data, padded with zeros to whole blocks, into y.
    private void ghash(long[] y, byte[] data) {
        byte[] block = new byte[16];
        for (int i = 0; i < data.length; i += 16) {
            java.util.Arrays.fill(block, (byte) 0);
            // A trailing partial block is zero-filled by the fill above; empty data hashes no
            // blocks and leaves y unchanged.
            System.arraycopy(data, i, block, 0, Math.min(16, data.length - i));
            y[0] ^= readLong(block, 0);
            y[1] ^= readLong(block, 8);
            multiply(y);
        }
    }

    private void ghashLengths(long[] y, long first, long second) {
        // The first length goes into the high 64 bits and the second into the low 64.
        y[0] ^= first;
        y[1] ^= second;
        multiply(y);
    }

    // y = y * H in GF(2^128), bits taken most significant first.
    private void multiply(long[] y) {
        long zh = 0;
        long zl = 0;
        long vh = hashKeyHigh;
        long vl = hashKeyLow;
        for (int i = 0; i < 128; i++) {
            // Bit i of y, counting from the most significant bit of y[0].
            long bit = i < 64 ? (y[0] >>> (63 - i)) & 1 : (y[1] >>> (127 - i)) & 1;
            if (bit != 0) {
                zh ^= vh;
                zl ^= vl;
            }
            // Shifting V right by one across both longs multiplies it by x in GCM's reflected bit
            // order; a bit shifted out is reduced by XORing the constant R into the top byte.
            boolean carry = (vl & 1) != 0;
            vl = (vl >>> 1) | (vh << 63);
            vh >>>= 1;
            if (carry) {
                vh ^= 0xE100000000000000L;
            }
        }
        y[0] = zh;
        y[1] = zl;
    }

    private static long readLong(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            // Big-endian: b[off] becomes the most significant byte.
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    private static byte[] toBytes(long[] y) {
        byte[] b = new byte[16];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (y[0] >>> (56 - 8 * i));
            b[8 + i] = (byte) (y[1] >>> (56 - 8 * i));
        }
        return b;
    }
}

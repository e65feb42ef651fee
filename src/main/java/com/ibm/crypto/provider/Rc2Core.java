/*
 * Encrypts and decrypts single 8-byte blocks with RC2. An init method expands the key bytes and
 * effective bit count into 64 16-bit subkeys in k, and every init call rewrites k. crypt then
 * unpacks the block into four little-endian words, runs the rounds forward or backward, and packs
 * the words back.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * The RC2 block function of RFC 2268: 64-bit blocks, keys of 1 to 128 bytes, an effective key length
 * of 1 to 1024 bits (by default the key's length in bits).
 */
final class Rc2Core extends CipherEngine {

    // PITABLE of RFC 2268: a permutation of 0..255 from the digits of pi.
    private static final int[] PITABLE = {
        0xd9, 0x78, 0xf9, 0xc4, 0x19, 0xdd, 0xb5, 0xed, 0x28, 0xe9, 0xfd, 0x79, 0x4a, 0xa0, 0xd8, 0x9d,
        0xc6, 0x7e, 0x37, 0x83, 0x2b, 0x76, 0x53, 0x8e, 0x62, 0x4c, 0x64, 0x88, 0x44, 0x8b, 0xfb, 0xa2,
        0x17, 0x9a, 0x59, 0xf5, 0x87, 0xb3, 0x4f, 0x13, 0x61, 0x45, 0x6d, 0x8d, 0x09, 0x81, 0x7d, 0x32,
        0xbd, 0x8f, 0x40, 0xeb, 0x86, 0xb7, 0x7b, 0x0b, 0xf0, 0x95, 0x21, 0x22, 0x5c, 0x6b, 0x4e, 0x82,
        0x54, 0xd6, 0x65, 0x93, 0xce, 0x60, 0xb2, 0x1c, 0x73, 0x56, 0xc0, 0x14, 0xa7, 0x8c, 0xf1, 0xdc,
        0x12, 0x75, 0xca, 0x1f, 0x3b, 0xbe, 0xe4, 0xd1, 0x42, 0x3d, 0xd4, 0x30, 0xa3, 0x3c, 0xb6, 0x26,
        0x6f, 0xbf, 0x0e, 0xda, 0x46, 0x69, 0x07, 0x57, 0x27, 0xf2, 0x1d, 0x9b, 0xbc, 0x94, 0x43, 0x03,
        0xf8, 0x11, 0xc7, 0xf6, 0x90, 0xef, 0x3e, 0xe7, 0x06, 0xc3, 0xd5, 0x2f, 0xc8, 0x66, 0x1e, 0xd7,
        0x08, 0xe8, 0xea, 0xde, 0x80, 0x52, 0xee, 0xf7, 0x84, 0xaa, 0x72, 0xac, 0x35, 0x4d, 0x6a, 0x2a,
        0x96, 0x1a, 0xd2, 0x71, 0x5a, 0x15, 0x49, 0x74, 0x4b, 0x9f, 0xd0, 0x5e, 0x04, 0x18, 0xa4, 0xec,
        0xc2, 0xe0, 0x41, 0x6e, 0x0f, 0x51, 0xcb, 0xcc, 0x24, 0x91, 0xaf, 0x50, 0xa1, 0xf4, 0x70, 0x39,
        0x99, 0x7c, 0x3a, 0x85, 0x23, 0xb8, 0xb4, 0x7a, 0xfc, 0x02, 0x36, 0x5b, 0x25, 0x55, 0x97, 0x31,
        0x2d, 0x5d, 0xfa, 0x98, 0xe3, 0x8a, 0x92, 0xae, 0x05, 0xdf, 0x29, 0x10, 0x67, 0x6c, 0xba, 0xc9,
        0xd3, 0x00, 0xe6, 0xcf, 0xe1, 0x9e, 0xa8, 0x2c, 0x63, 0x16, 0x01, 0x3f, 0x58, 0xe2, 0x89, 0xa9,
        0x0d, 0x38, 0x34, 0x1b, 0xab, 0x33, 0xff, 0xb0, 0xbb, 0x48, 0x0c, 0x5f, 0xb9, 0xb1, 0xcd, 0x2e,
        0xc5, 0xf3, 0xdb, 0x47, 0xe5, 0xa5, 0x9c, 0x77, 0x0a, 0xa6, 0x20, 0x68, 0xfe, 0x7f, 0xc1, 0xad
    };

    /**
     * The 64 expanded subkeys, each below 0x10000; mix rounds use them in order, and mash steps
     * pick one by index.
     */
    private final int[] k = new int[64];
    private int keyBits;

    int getKeyBits() {
        return keyBits;
    }

    @Override
    int getBlockSize() {
        return 8;
    }

    private static byte[] keyBytes(Key key) throws InvalidKeyException {
        byte[] raw = key.getEncoded();
        if (raw == null || raw.length < 1 || raw.length > 128) {
            throw new InvalidKeyException("RC2 keys have 1 to 128 bytes");
        }
        return raw;
    }

    @Override
    void initWithKey(Key key) throws InvalidKeyException {
        byte[] raw = keyBytes(key);
        // Without a spec, the effective length is the full key: 16 key bytes give 128 bits.
        expand(raw, raw.length * 8);
    }

    @Override
    void initWithParams(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(params instanceof RC2ParameterSpec)) {
            // Any other spec, or null, falls back to the full key length.
            initWithKey(key);
            return;
        }
        int bits = ((RC2ParameterSpec) params).getEffectiveKeyBits();
        if (bits < 1 || bits > 1024) {
            throw new InvalidAlgorithmParameterException("RC2 effective key bits are 1 to 1024");
        }
        expand(keyBytes(key), bits);
    }

    private void expand(byte[] raw, int bits) {
        int[] l = new int[128];
        int t = raw.length;
        for (int i = 0; i < t; i++) {
            l[i] = raw[i] & 0xff;
        }
        // Step one extends the key to 128 bytes: each new byte is PITABLE of the previous byte
        // plus the byte t places back, mod 256.
        for (int i = t; i < 128; i++) {
            l[i] = PITABLE[(l[i - 1] + l[i - t]) & 0xff];
        }
        int t8 = (bits + 7) / 8;
        // t8 is the effective length in bytes, and tm masks the unused top bits of its first byte:
        // 63 bits gives t8 = 8 and tm = 0xff >> 1 = 0x7f, while 64 bits gives tm = 0xff.
        int tm = 0xff >> (8 * t8 - bits);
        l[128 - t8] = PITABLE[l[128 - t8] & tm];
        // Step two rewrites the bytes below 128 - t8 from the top down, each from its right
        // neighbour and the byte t8 places on; at 1024 bits, t8 is 128 and the loop does not run.
        for (int i = 127 - t8; i >= 0; i--) {
            l[i] = PITABLE[l[i + 1] ^ l[i + t8]];
        }
        for (int i = 0; i < 64; i++) {
            // Each subkey is built from a pair of bytes, low byte first.
            k[i] = l[2 * i] | (l[2 * i + 1] << 8);
        }
        keyBits = bits;
    }

    private static final int[] SHIFT = {1, 2, 3, 5};

    private void encryptWords(int[] r) {
        int j = 0;
        for (int round = 0; round < 16; round++) {
            for (int i = 0; i < 4; i++) {
                // (i + 3) & 3 is i - 1 mod 4, so word i adds its subkey, the AND of words i-1 and
                // i-2, and the AND of the complement of word i-1 with word i-3; that AND clears
                // the complement's high bits.
                int x = r[i] + k[j++] + (r[(i + 3) & 3] & r[(i + 2) & 3]) + (~r[(i + 3) & 3] & r[(i + 1) & 3]);
                x &= 0xffff;
                r[i] = ((x << SHIFT[i]) | (x >>> (16 - SHIFT[i]))) & 0xffff;
            }
            // Mash steps follow mix rounds 4 and 10, giving 5 mixes, mash, 6 mixes, mash, 5 mixes;
            // each mash step adds the subkey indexed by the low 6 bits of word i-1.
            if (round == 4 || round == 10) {
                for (int i = 0; i < 4; i++) {
                    r[i] = (r[i] + k[r[(i + 3) & 3] & 63]) & 0xffff;
                }
            }
        }
    }

    private void decryptWords(int[] r) {
        // Undoes encryption in exact reverse: subkeys from 63 down, words from 3 down, rotate
        // right before subtracting, and & 0xffff reduces negative differences mod 2^16.
        int j = 63;
        for (int round = 15; round >= 0; round--) {
            for (int i = 3; i >= 0; i--) {
                int x = ((r[i] >>> SHIFT[i]) | (r[i] << (16 - SHIFT[i]))) & 0xffff;
                r[i] = (x - k[j--] - (r[(i + 3) & 3] & r[(i + 2) & 3]) - (~r[(i + 3) & 3] & r[(i + 1) & 3])) & 0xffff;
            }
            // The mash undone here, after mix rounds 11 and 5, is the one that encryption applied
            // after rounds 10 and 4.
            if (round == 5 || round == 11) {
                for (int i = 3; i >= 0; i--) {
                    r[i] = (r[i] - k[r[(i + 3) & 3] & 63]) & 0xffff;
                }
            }
        }
    }

    private void crypt(boolean encrypt, byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        if (len != 8) {
            throw new IllegalBlockSizeException("RC2 blocks have 8 bytes");
        }
        int[] r = new int[4];
        for (int i = 0; i < 4; i++) {
            // Bytes 2i and 2i+1 form word i, low byte first: bytes 0x34, 0x12 give 0x1234.
            r[i] = (in[inOff + 2 * i] & 0xff) | ((in[inOff + 2 * i + 1] & 0xff) << 8);
        }
        if (encrypt) {
            encryptWords(r);
        } else {
            decryptWords(r);
        }
        for (int i = 0; i < 4; i++) {
            out[outOff + 2 * i] = (byte) r[i];
            out[outOff + 2 * i + 1] = (byte) (r[i] >>> 8);
        }
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        crypt(true, in, inOff, len, out, outOff);
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        crypt(false, in, inOff, len, out, outOff);
    }
}

/*
 * Encrypts and decrypts single 16-byte AES blocks using lookup tables that are built once when the
 * class loads. A static initializer fills GF(2^8) log tables, the S-box and its inverse, T-tables
 * that merge SubBytes with MixColumns or its inverse, and the key-schedule round constants.
 * initWithKey checks the key and copies its bytes into keyBytes. expandKey turns keyBytes into
 * roundKeys, encryption words first and decryption words after. encrypt and decrypt check the
 * length and pass the block to crypt, which reads roundKeys, so expandKey must run after the key
 * is set and before any block is processed.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class AesCipherCore extends CipherEngine implements AESConstants {

    /**
     * Expanded schedule of 2*4*(rounds+1) words: the first half is read forward for encryption and
     * the second half for decryption. It is null until expandKey runs.
     */
    private int[] roundKeys = null;
    byte[] keyBytes = null; // the encoded key
    private static final int[] sBox = new int[256]; // SubBytes step
    private static final int[] invSBox = new int[256]; // inverse SubBytes step
    // T-tables: 0-3 for encryption rounds, 4-7 for decryption rounds
    private static final int[][] tTables = new int[12][256];
    // round constants for the key schedule
    private static final byte[] roundConstants = new byte[30];

    static {
        // alogTable[i] holds 3^i in GF(2^8) and logTable is its inverse, so for nonzero a and b
        // the product a*b is alogTable[(logTable[a]+logTable[b]) % 255].
        int[] alogTable = new int[256];
        int[] logTable = new int[256];
        alogTable[0] = 0x00000001;
        int x = 1;
        for (int i = 1; i < 256; ++i) {
            x ^= (x << 1); // multiply by the generator 0x03
            // Reduces by the AES polynomial 0x11B when the product passes 8 bits; e.g. x = 0x80
            // gives 0x80^0x100 = 0x180, then 0x180^0x11B = 0x9B.
            x = (x < 256 ? x : x ^ 0x011B);
            alogTable[i] = x;
            logTable[x] = i;
        }
        // 3^255 is 1, so the loop left logTable[1] at 255; this sets log(1) to 0 instead.
        logTable[1] = 0;
        for (int i = 0; i < 256; ++i) {
            int inner = 0x63;
            int b = 0xf8;
            int bit = 0x80;
            // Affine transform of the multiplicative inverse
            for (int j = 0; j < 8; ++j) {
                // alogTable[255 - logTable[i]] is the multiplicative inverse of i, and 0 and 1 are
                // used as they are. Each j pass masks the inverse with the rotating row b and sets
                // output bit `bit` when that masked value has odd parity; for i = 0 nothing is
                // set, so sBox[0] stays 0x63.
                for (int t = b & (i <= 1 ? i : alogTable[0xFF - logTable[i]]); t > 0 ; t >>>= 1) {
                   inner ^= (t & 0x01) * bit;
                }
                b = (b >>> 1) | ((b & 0x01) << 7);
                bit >>>= 1;
            }
            sBox[i] = (short) inner;
            invSBox[inner] = (short) i;
        }
        for (int i = 0; i < 256; ++i) {
            int a = 0;
            int b = 0;
            int logA = 0;
            for (int j = 0; j < 8; ++j) {
                // Passes 0..3 build encryption tables from sBox, and passes 4..7 build decryption
                // tables from invSBox. The log of the input byte is taken once per group of four.
                if (j % 4 == 0) {
                    if (j == 0) {
                        a = sBox[i];
                        b = 0x02010103; // MixColumns coefficients
                    } else {
                        a = invSBox[i];
                        b = 0x0E090D0B; // InvMixColumns coefficients
                    }

                    logA = logTable[a];
                }
                // Each byte of the entry is a times one coefficient, found as a sum of logs; a = 0
                // gives 0 because zero has no log. For j = 0 the entry reads (2a, a, a, 3a) from
                // high byte to low.
                tTables[j][i] = ( a == 0 ? 0 :
                    alogTable[(logA + logTable[b >>> 24]) % 255] << 24 |
                    alogTable[(logA + logTable[(b >>> 16) & 0xFF]) % 255] << 16 |
                    alogTable[(logA + logTable[(b >>> 8) & 0xFF]) % 255] << 8 |
                    alogTable[(logA + logTable[b & 0xFF]) % 255]
                    );
                // Rotates the coefficients right by one byte, e.g. 0x02010103 becomes 0x03020101,
                // so table j+1 is table j rotated right by 8 bits.
                b = (b << 24) | (b >>> 8);
            }
        }
        roundConstants[0] = (byte) 0x01;
        // roundConstants[r] is 2^r in GF(2^8): 0x01, 0x02, ... 0x80, then 0x100 reduces to 0x1B.
        for (int c = 1, r = 1; r < 30; roundConstants[r++] = (byte) c) {
            c <<= 1;
            c = (c < 256 ? c : c ^ 0x011B);
        }
    }

    AesCipherCore() {
    }

    // 128-bit blocks
    @Override
    int getBlockSize() {
        return 16;
    }

    /**
     * The checks run in this order: null, algorithm name, format, encoded bytes present, size. The
     * null check must come first because every later check calls a method on key.
     */
    @Override
    void initWithKey(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(strings[3]);
        }

        if (!key.getAlgorithm().equalsIgnoreCase(strings[0])) {
            throw new InvalidKeyException(strings[6]);
        }

        if (!key.getFormat().equalsIgnoreCase(strings[1])) {
            throw new InvalidKeyException(strings[4]);
        }

        byte raw[];
        if ((raw = key.getEncoded()) == null) {
            throw new InvalidKeyException(strings[7]);
        }

        if (!isValidKeySize(raw.length)) {
            throw new InvalidKeyException(strings[5] + raw.length + strings[2]);
        }

        // Stores a private copy, so later changes to the caller's array leave keyBytes unchanged;
        // roundKeys is not rebuilt here.
        keyBytes = new byte[raw.length];
        System.arraycopy(raw, 0, keyBytes, 0, raw.length);
    }

    /**
     * The parameter spec is ignored; only the key is checked and stored.
     */
    @Override
    void initWithParams(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
        initWithKey(key);
    }

    /**
     * Takes exactly one 16-byte block; any other length throws before crypt touches either buffer.
     */
    @Override
    void encrypt(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws IllegalBlockSizeException {
        if (inLen != 16)
            throw new IllegalBlockSizeException(strings[8] + inLen);
        crypt(true, input, inOff, output, outOff);
    }

    @Override
    void decrypt(byte[] input, int inOff, int inLen, byte[] output, int outOff) throws IllegalBlockSizeException {
        if (inLen != 16)
            throw new IllegalBlockSizeException(strings[8] + inLen);
        crypt(false, input, inOff, output, outOff);
    }


    /**
     * nk is the key length in 32-bit words. nk 4 and 6 give 10 and 12 rounds, and any other value
     * gives 14. A 16-byte key gives 4*(10+1) = 44 words per direction, 88 in all.
     */
    protected void expandKey() {
        int nk = (keyBytes.length / 4);
        int nr = (nk == 4 ? 10 : (nk == 6 ? 12 : 14));
        int totalWords = 4*(nr+1);

        roundKeys = new int[2*totalWords];

        int i, tmp = 0;
        for (i = 0; i < nk; i++) {
            roundKeys[i] = readWord(keyBytes, i*4); // encryption words
        }

        // tmp carries w[i-1] into the loop; after each step it holds the word just written.
        tmp = roundKeys[i - 1]; // previous key

        for (i = nk; i < totalWords; i++) {
            if (i % nk == 0) {
                // At every nk-th word, RotWord and SubWord happen in one expression, then the
                // round constant goes into the high byte; for nk = 4 and i = 4, index (4-4)/4 = 0
                // selects 0x01.
                tmp = ((sBox[(tmp >>> 16) & 0xFF] << 24) ^ (sBox[(tmp >>> 8) & 0xFF] << 16) ^ (sBox[tmp & 0xFF] << 8) ^ (sBox[tmp >>> 24]));
                tmp ^= (roundConstants[ (i-nk)/nk ]) << 24;
            } else if (nk > 6 && i % nk == 4) {
                // 256-bit keys add a SubWord without rotation at i = 12, 20, 28 and so on.
                tmp = ((sBox[tmp >>> 24] << 24) ^ (sBox[(tmp >>> 16) & 0xFF] << 16) ^ (sBox[(tmp >>> 8) & 0xFF] <<
8) ^ (sBox[tmp & 0xFF]));
            }
            // xor with [i - nk]
            roundKeys[i] = (tmp ^= roundKeys[i - nk]);
        }

        // Decryption keys follow in reverse order; all but the first and
        // last round key pass through InvMixColumns.
        for (int j = 0; --i >= 0; j++) {
            // Word i = totalWords-1-j goes to slot totalWords+j, which reverses the word order
            // inside each round key as well as the round order. For middle rounds, sBox cancels
            // the invSBox built into tables 4-7, leaving only InvMixColumns.
            tmp = roundKeys[i];
            roundKeys[totalWords + j] =
            (((j < 4) || (i < 4)) ? tmp :
                (tTables[4][sBox[tmp >>> 24]] ^
                tTables[5][sBox[(tmp >>> 16) & 0xFF]] ^
                tTables[6][sBox[(tmp >>> 8) & 0xFF]] ^
                tTables[7][sBox[tmp & 0xFF]])
            );
        }
    }

    /**
     * direction true selects encryption. Middle rounds XOR in a round key and then do one table
     * lookup per byte, and the last round uses plain S-box bytes plus the final key.
     */
    private void crypt(boolean direction, byte input[], int inOff, byte output[], int outOff) {
        final int blockSize=16;
        final int blockBytes=16;
        final int roundsEnd = roundKeys.length;
        final boolean cryptoDirection = direction;
        final int []roundKeys = this.roundKeys;
        final int[] table_0;
        final int[] table_1;
        final int[] table_2;
        final int[] table_3;
        int rkOff     = 0;
        int ari; // active round index
        int s0, s1, s2, s3;
        int t0, t1, t2, t3;
        int wOff1, wOff2, wOff3;
        final int rkNext; // offset of the last round key

        final int[] sb;

        if (cryptoDirection) { // encrypt
            table_0 = tTables[0];
            table_1 = tTables[1];
            table_2 = tTables[2];
            table_3 = tTables[3];
            // For a 16-byte key roundsEnd is 88, so rkNext = 40, where the last encryption round
            // key starts.
            rkNext = (roundsEnd / 2) - (blockSize / 4);
            wOff1 = 4;
            wOff2 = 8;
            wOff3 = 12;
            sb = sBox; // forward S-box for the last round
        } else { // decrypt
            table_0 = tTables[4];
            table_1 = tTables[5];
            table_2 = tTables[6];
            table_3 = tTables[7];
            // For a 16-byte key the decryption words are roundKeys[44..87], and rkNext = 84.
            rkOff = roundsEnd / 2; // decryption keys start here
            rkNext = roundsEnd - (blockSize / 4);
            // words are processed from the end of the block
            inOff += blockSize - 4;
            outOff += blockSize - 4;

            wOff1 = -4;
            wOff2 = -8;
            wOff3 = -12;
            sb = invSBox; // inverse S-box for the last round
        }

        // inEnd is computed after the decrypt shift, so the loop runs once for the single block in
        // either direction.
        final int inEnd = inOff + blockBytes;

        // outOff increases simultaneously with inOff.
        while (inOff < inEnd) {
            s0 = readWord(input, inOff);
            s1 = readWord(input, (inOff + wOff1));
            s2 = readWord(input, (inOff + wOff2));
            s3 = readWord(input, (inOff + wOff3));

            // For a 16-byte key, ari = 0, 4, ... 32 run nine table rounds. At ari = 36 the test
            // 36+4 == 40 breaks, and the final round uses ari = 40, for ten rounds in all.
            for (ari = rkOff  ;; ari += 4) {
                t0 = (s0 ^ roundKeys[ari]);
                t1 = (s1 ^ roundKeys[ari + 1]);
                t2 = (s2 ^ roundKeys[ari + 2]);
                t3 = (s3 ^ roundKeys[ari + 3]);

                // last round adds another round key
                if ((ari + 4) == rkNext) break;

                // Output word k takes its top byte from t(k), the next from t(k+1), and so on,
                // which folds ShiftRows into the lookup; the four tables supply MixColumns or its
                // inverse.
                s0 = (table_0[t0 >>> 24] ^
                    table_1[(t1 >>> 16) & 0xFF] ^
                    table_2[(t2 >>> 8) & 0xFF] ^
                    table_3[t3 & 0xFF]);
                s1 = (table_0[t1 >>> 24] ^
                    table_1[(t2 >>> 16) & 0xFF] ^
                    table_2[(t3 >>> 8) & 0xFF] ^
                    table_3[t0 & 0xFF]);
                s2 = (table_0[t2 >>> 24] ^
                    table_1[(t3 >>> 16) & 0xFF] ^
                    table_2[(t0 >>> 8) & 0xFF] ^
                    table_3[t1 & 0xFF]);
                s3 = (table_0[t3 >>> 24] ^
                    table_1[(t0 >>> 16) & 0xFF] ^
                    table_2[(t1 >>> 8) & 0xFF] ^
                    table_3[t2 & 0xFF]);
            }
            ari += 4; // last round key
            // The last round has no MixColumns, so S-box bytes are shifted back into place across
            // t0..t3 and XORed with the last round key.
            s0 = ( sb[t0 >>> 24] << 24 ^
                sb[(t1>>> 16) & 0xFF] << 16 ^
                sb[(t2>>> 8) & 0xFF] << 8 ^
                sb[(t3) & 0xFF] ^
                roundKeys[ari]);
            s1 = ( sb[t1 >>> 24] << 24 ^
                sb[(t2>>> 16) & 0xFF] << 16 ^
                sb[(t3>>> 8) & 0xFF] << 8 ^
                sb[(t0) & 0xFF] ^
                roundKeys[ari+1]);
            s2 = ( sb[t2 >>> 24] << 24 ^
                sb[(t3>>> 16) & 0xFF] << 16 ^
                sb[(t0>>> 8) & 0xFF] << 8 ^
                sb[(t1) & 0xFF] ^
                roundKeys[ari+2]);
            s3 = ( sb[t3 >>> 24] << 24 ^
                sb[(t0>>> 16) & 0xFF] << 16 ^
                sb[(t1>>> 8) & 0xFF] << 8 ^
                sb[(t2) & 0xFF] ^
                roundKeys[ari+3]);
            // output may be null; then nothing is written
            if (output != null) {
                // Words go back at the offsets they were read from, and outOff advances only when
                // a block is written.
                writeWord(s0, output, outOff);
                writeWord(s1, output, outOff + wOff1);
                writeWord(s2, output, outOff + wOff2);
                writeWord(s3, output, outOff + wOff3);
                outOff += blockSize;
            }

            inOff += blockSize;
        }
    }

   /**
    * Reads big-endian. The first byte needs no mask because its sign-extended bits shift out past
    * bit 31.
    */
   private int readWord(byte[] buf, int pos) {
        return (buf[pos] << 24) | ((buf[pos + 1] & 0xFF) << 16)
            | ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
    }

   /**
    * Writes big-endian, the inverse of readWord; each byte cast keeps the low 8 bits.
    */
   static void writeWord(int w, byte[] buf, int pos) {
        buf[pos] = (byte) (w >>> 24);
        buf[pos + 1] = (byte) (w >>> 16);
        buf[pos + 2] = (byte) (w >>> 8);
        buf[pos + 3] = (byte) w;
    }

    /**
     * Linear scan of AES_KEYSIZES; a length that is not listed returns false.
     */
    static final boolean isValidKeySize(int len) {
        for (int i = 0; i < AES_KEYSIZES.length; i++) {
            if (len == AES_KEYSIZES[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Message and name texts read by initWithKey, encrypt and decrypt, filled once by decode at
     * class load.
     */
    private static final String[] strings = new String[9];

    static {
        strings[ 0] = decode("");
        strings[ 1] = decode("");
        strings[ 2] = decode("");
        strings[ 3] = decode("");
        strings[ 4] = decode("");
        strings[ 5] = decode("");
        strings[ 6] = decode("");
        strings[ 7] = decode("");
        strings[ 8] = decode("");
    }

    // XOR with a repeating five-value key
    private static String decode(String s) {
        // Each char is XORed with a value chosen by its position modulo 5, so decoding twice
        // returns the input. Interning makes equal texts share one instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}

/*
 * Implements the DES block cipher on 8-byte blocks, treating each block as two little-endian
 * 32-bit halves. initWithKey checks and stores an 8-byte key, and initKeySchedule expands it
 * through computeSubkeys into keySchedule. Only after that can encrypt, decrypt or cryptBlocks
 * run, since all three read the schedule. cryptBlock handles one block; cryptBlocks runs the same
 * rounds over a run of blocks and, given an IV, chains them in CBC mode and writes the last
 * chaining value back into the IV. The round lookup tables, the subkey table and the exception
 * message strings are built once in static initializers from packed character data.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * Fixes the block size at 8 bytes; state is per instance and unsynchronized, and encrypt, decrypt
 * and initKeySchedule all write fields that the block methods read.
 */
class DESCore extends CipherEngine implements CipherVariant {
    /**
     * Expanded subkeys, two ints per round and 4 ints per key byte, so 32 entries for an 8-byte
     * key. Null until initKeySchedule runs; the block methods fail without it.
     */
    protected int[] keySchedule = null;
    /**
     * Raw key bytes stored by initWithKey; computeSubkeys reads them 8 bytes at a time.
     */
    byte[] key = null;
    /**
     * encrypt and decrypt set this before every block and pass its negation to cryptBlock, so the
     * value initKeySchedule leaves here lasts only until the next block call.
     */
    protected boolean decrypting = false;
    /**
     * Exception message texts at indexes 0 to 7, filled by the first static initializer; the block
     * methods append the rejected length to entry 0.
     */
    private static final String[] strings;

    /**
     * encrypt and decrypt reject any length other than this.
     */
    @Override
    int getBlockSize() {
        return 8;
    }

    /**
     * Checks the key in a fixed order: null, algorithm name, encoding format, encoded bytes
     * present, exactly 8 bytes. It throws InvalidKeyException with a distinct message at the first
     * failure. It only stores the bytes, so initKeySchedule must run afterwards to build subkeys.
     */
    @Override
    void initWithKey(Key k) throws InvalidKeyException {
        // Shadows the field so the bytes stay local until every test passes; a rejected key leaves
        // the stored key unchanged.
        byte[] key;

        if (k == null)
            throw new InvalidKeyException(strings[6]);

        else if (!k.getAlgorithm().equalsIgnoreCase(strings[2]))
            throw new InvalidKeyException(strings[1]);

        else if (!k.getFormat().equalsIgnoreCase(strings[4]))
            throw new InvalidKeyException(strings[7]);

        else if ((key = k.getEncoded()) == null)
            throw new InvalidKeyException(strings[3]);

        else if (key.length != 8)
            throw new InvalidKeyException(strings[5]);

        // The field gets its own array rather than sharing the one returned by getEncoded.
        this.key = new byte[key.length];

        System.arraycopy(key, 0, this.key, 0, key.length);
    }

    /**
     * The parameter spec is not read; the call reduces to the checks and copy of initWithKey.
     */
    @Override
    void initWithParams(Key k, AlgorithmParameterSpec ps) throws InvalidKeyException {
        initWithKey(k);
    }

    /**
     * Enciphers the 8 bytes at in[inOffset] into out[outOffset]. Any other length is rejected; for
     * example, 16 gives the message prefix followed by 16.
     */
    @Override
    void encrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset)
            throws IllegalBlockSizeException {
        // With decrypting false, the argument !decrypting is true, which cryptBlock takes as the
        // encrypt direction.
        decrypting = false;
        if (length != 8)
            throw new IllegalBlockSizeException(strings[0] + length);
        else
            cryptBlock(!decrypting, in, inOffset, out, outOffset);
    }

    /**
     * Uses the same schedule as encrypt, walked from its end, so no separate decryption schedule
     * exists.
     */
    @Override
    void decrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset)
            throws IllegalBlockSizeException {
        decrypting = true;
        if (length != 8)
            throw new IllegalBlockSizeException(strings[0] + length);
        else
            cryptBlock(!decrypting, in, inOffset, out, outOffset);
    }

    /**
     * Enciphers or deciphers one 8-byte block with keySchedule; enc picks whether subkeys are
     * walked front to back or back to front. A null out computes the result but writes nothing.
     * Any exception inside, such as a missing schedule or an offset too near the array end, is
     * printed and replaced by a bare NullPointerException.
     */
    private void cryptBlock(boolean enc, byte[] in, int inOffset, byte[] out,
            int outOffset) {
        try {
            int[] sp1 = spTable1, sp2 = spTable2;

            int[] keySchedule = this.keySchedule;

            int keyLength = keySchedule.length;
            boolean enc_or_dec = enc;

            // Little-endian read: in[inOffset] is the low byte of left and in[inOffset+3] its high
            // byte; right is read the same way from offset 4.
            int left = (in[inOffset] & 0xff) | ((in[inOffset + 1] & 0xff) << 8)
                    | ((in[inOffset + 2] & 0xff) << 16) | ((in[inOffset + 3] & 0xff) << 24);
            int right = (in[inOffset + 4] & 0xff) | ((in[inOffset + 4 + 1] & 0xff) << 8)
                    | ((in[inOffset + 4 + 2] & 0xff) << 16) | ((in[inOffset + 4 + 3] & 0xff) << 24);

            inOffset += 8; // no further use of inOffset

            // initial permutation
            int work = ((right >>> 4) ^ left) & 0x0f0f0f0f;
            // Each step is a masked swap. work holds the bits where the shifted half differs from
            // the other under the mask, and xoring it into both exchanges those groups. The five
            // swaps, with shifts 4, 16, 2, 8 and 1, make up the initial permutation.
            left ^= work;
            right ^= work << 4;

            work = ((left >>> 16) ^ right) & 0x0000ffff;
            right ^= work;
            left ^= work << 16;

            work = ((right >>> 2) ^ left) & 0x33333333;
            left ^= work;
            right ^= work << 2;

            work = ((left >>> 8) ^ right) & 0x00ff00ff;
            right ^= work;
            left ^= work << 8;

            work = ((right >>> 1) ^ left) & 0x55555555;
            left ^= work;
            right ^= work << 1;

            // Both halves are rotated left one bit; the right rotations that open the final
            // permutation undo this, so every round works on rotated halves.
            int prev = (right << 1) | (right >>> 31);
            int cur = (left << 1) | (left >>> 31);

            int keyi, keyiStart, keyiInc;
            // Encrypting takes subkey pairs 0, 2, 4, and so on, and a pass ends when keyiStart
            // reaches keyi, first 32. Decrypting starts at keyLength-2 and steps down by 2, with
            // keyi 32 below the start; for 32 entries that is 30, 28 down to 0, with keyi -2.
            if (enc_or_dec) { // encrypting
                keyi = 32;
                keyiStart = 0;
                keyiInc = 2;
            } else { // decrypting
                keyiInc = -2;
                keyiStart = keyLength - 2;
                keyi = keyiStart - 32;
            }

            // Feistel rounds, two per pass of the inner loop
            int next;
            // One 16-round pass per iteration. With 32 subkeys, encrypting moves keyi from 32 to
            // 64, past keyLength, so it stops after one pass; with 96 it allows three passes
            // ending at 32, 64 and 96. Decrypting 96 moves keyi through 62, 30, -2 and -34,
            // stopping once below -4.
            while (true) {
                next = prev;
                int keyiNext;
                do {
                    // Each inner pass does two rounds. The first xors the round function of cur
                    // into next using the pair at keyiStart; the second xors the function of the
                    // new next into cur using the pair at keyiNext, so the halves alternate
                    // without being swapped.
                    work = cur ^ keySchedule[keyiStart + 1];
                    // The odd subkey word is xored in and the result rotated right by 4. Then 0x40
                    // is set in bytes 0 and 2 and 0xc0 in bytes 1 and 3, so the four lookups below
                    // fall in 0x40-0x7f and 0xc0-0xff of sp1 and sp2.
                    work = (work >>> 4) | (work << 28) | 0xc040c040;
                    // The even word gets 0x80 in bytes 1 and 3. Masking with 0x3f or 0xbf sends
                    // bytes 0 and 2 to 0x00-0x3f and bytes 1 and 3 to 0x80-0xbf, so each of the
                    // eight lookups uses six data bits and reads its own 64-entry quarter of one
                    // table.
                    int work2 = (cur ^ keySchedule[keyiStart]) | 0x80008000;
                    // The eight entries are ORed into one 32-bit round output, which is xored into
                    // the other half.
                    next ^= sp1[work & 0x7f] | sp1[(work >>> 8) & 0xff]
                            | sp2[(work >>> 16) & 0x7f] | sp2[work >>> 24]
                            | sp1[work2 & 0x3f] | sp1[(work2 >>> 8) & 0xbf]
                            | sp2[(work2 >>> 16) & 0x3f] | sp2[(work2 >>> 24) & 0xbf];

                    keyiNext = keyiStart + keyiInc;
                    work = next ^ keySchedule[keyiNext + 1];
                    work = (work >>> 4) | (work << 28) | 0xc040c040;
                    work2 = (next ^ keySchedule[keyiNext]) | 0x80008000;
                    cur ^= sp1[work & 0x7f] | sp1[(work >>> 8) & 0xff]
                            | sp2[(work >>> 16) & 0x7f] | sp2[work >>> 24]
                            | sp1[work2 & 0x3f] | sp1[(work2 >>> 8) & 0xbf]
                            | sp2[(work2 >>> 16) & 0x3f] | sp2[(work2 >>> 24) & 0xbf];
                } while ((keyiStart = keyiNext + keyiInc) != keyi);
                if ((keyi += 16 * keyiInc) < -4 || keyi > keyLength)
                    break;
                // Between passes the halves are exchanged, so the next pass starts from the
                // swapped pair.
                prev = cur;
                cur = next;
            }

            // final permutation
            int outLeft = (next >>> 1) | (next << 31);
            // next becomes the left output and cur the right, each rotated back one bit. The five
            // masked swaps of the initial permutation then run in reverse order (shifts 1, 8, 2,
            // 16, 4), which inverts it.
            int outRight = (cur >>> 1) | (cur << 31);
            work = ((outRight >>> 1) ^ outLeft) & 0x55555555;
            outLeft ^= work;
            outRight ^= work << 1;
            work = ((outLeft >>> 8) ^ outRight) & 0x00ff00ff;
            outRight ^= work;
            outLeft ^= work << 8;
            work = ((outRight >>> 2) ^ outLeft) & 0x33333333;
            outLeft ^= work;
            outRight ^= work << 2;
            work = ((outLeft >>> 16) ^ outRight) & 0x0000ffff;
            outRight ^= work;
            outLeft ^= work << 16;
            work = ((outRight >>> 4) ^ outLeft) & 0x0f0f0f0f;
            outLeft ^= work;
            outRight ^= work << 4;

            // Written little-endian, mirroring the read; out may be the same array as in, since
            // every input byte was read first.
            if (out != null) {
                out[outOffset] = (byte) outLeft;
                out[outOffset + 1] = (byte) (outLeft >>> 8);
                out[outOffset + 2] = (byte) (outLeft >>> 16);
                out[outOffset + 3] = (byte) (outLeft >>> 24);

                out[outOffset + 4] = (byte) outRight;
                out[outOffset + 4 + 1] = (byte) (outRight >>> 8);
                out[outOffset + 4 + 2] = (byte) (outRight >>> 16);
                out[outOffset + 4 + 3] = (byte) (outRight >>> 24);

                outOffset += 8; // no further use of outOffset
            }
        } catch (Exception e) {
            e.printStackTrace();
            NullPointerException npe = new NullPointerException();
            throw npe;
        }
    }

    /**
     * Runs the rounds of cryptBlock over consecutive 8-byte blocks and expects length to be a
     * multiple of 8, since each step reads 8 bytes. With iv null each block stands alone. With an
     * 8-byte iv the blocks are chained, and the last chaining value is stored back into iv so a
     * later call continues the chain. Exceptions become a NullPointerException, here without
     * printing.
     */
    protected void cryptBlocks(boolean enc, byte[] in, int inOffset,
             int length, byte[] out, int outOffset, byte[] iv) {
        try {
            int[] sp1 = spTable1, sp2 = spTable2;

            int[] keySchedule = this.keySchedule;

            // Current chaining value in two halves: iv_b0 holds bytes 0-3 and iv_leftb0 holds
            // bytes 4-7, both little-endian.
            int iv_b0 = 0, iv_leftb0 = 0;
            // Ciphertext of the block being decrypted, kept to become the next chaining value.
            int iwc0 = 0, iwc1 = 0;
            int keyLength = keySchedule.length;
            boolean enc_or_dec = enc;

            if (iv != null) {
                iv_b0 = (iv[0] & 0xff) | ((iv[1] & 0xff) << 8)
                        | ((iv[2] & 0xff) << 16) | ((iv[3] & 0xff) << 24);
                iv_leftb0 = (iv[4] & 0xff) | ((iv[5] & 0xff) << 8)
                        | ((iv[6] & 0xff) << 16) | ((iv[7] & 0xff) << 24);
            }

            int inOffsetEnd = length + inOffset;
            while (inOffset < inOffsetEnd) {
                int left = (in[inOffset] & 0xff) | ((in[inOffset + 1] & 0xff) << 8)
                        | ((in[inOffset + 2] & 0xff) << 16) | ((in[inOffset + 3] & 0xff) << 24);
                int right = (in[inOffset + 4] & 0xff) | ((in[inOffset + 4 + 1] & 0xff) << 8)
                        | ((in[inOffset + 4 + 2] & 0xff) << 16) | ((in[inOffset + 4 + 3] & 0xff) << 24);

                inOffset += 8;

                // CBC chaining: xor before encrypting, keep the ciphertext when decrypting
                if (iv != null) {
                    // Encrypting xors the chaining value into the plaintext before the rounds.
                    // Decrypting saves the ciphertext first, because the rounds transform left and
                    // right and the raw ciphertext is needed as the next chaining value.
                    if (enc_or_dec) {
                        left ^= iv_b0;
                        right ^= iv_leftb0;
                    } else {
                        iwc0 = left;
                        iwc1 = right;
                    }
                }

                // initial permutation
                int work = ((right >>> 4) ^ left) & 0x0f0f0f0f;
                left ^= work;
                right ^= work << 4;
                work = ((left >>> 16) ^ right) & 0x0000ffff;
                right ^= work;
                left ^= work << 16;
                work = ((right >>> 2) ^ left) & 0x33333333;
                left ^= work;
                right ^= work << 2;
                work = ((left >>> 8) ^ right) & 0x00ff00ff;
                right ^= work;
                left ^= work << 8;
                work = ((right >>> 1) ^ left) & 0x55555555;
                left ^= work;
                right ^= work << 1;

                int prev = (right << 1) | (right >>> 31);
                int cur = (left << 1) | (left >>> 31);

                int keyi, keyiStart, keyiInc;
                if (enc) {
                    keyi = 32;
                    keyiStart = 0;
                    keyiInc = 2;
                } else {
                    keyiInc = -2;
                    keyiStart = keyLength - 2;
                    keyi = keyiStart - 32;
                }

                // Feistel rounds, two per pass of the inner loop
                int next;
                while (true) {
                    next = prev;
                    int keyiNext;
                    do {
                        work = cur ^ keySchedule[keyiStart + 1];
                        work = (work >>> 4) | (work << 28) | 0xc040c040;
                        int work2 = (cur ^ keySchedule[keyiStart]) | 0x80008000;
                        next ^= sp1[work & 0x7f] | sp1[(work >>> 8) & 0xff]
                                | sp2[(work >>> 16) & 0x7f] | sp2[work >>> 24]
                                | sp1[work2 & 0x3f] | sp1[(work2 >>> 8) & 0xbf]
                                | sp2[(work2 >>> 16) & 0x3f] | sp2[(work2 >>> 24) & 0xbf];

                        keyiNext = keyiStart + keyiInc;
                        work = next ^ keySchedule[keyiNext + 1];
                        work = (work >>> 4) | (work << 28) | 0xc040c040;
                        work2 = (next ^ keySchedule[keyiNext]) | 0x80008000;
                        cur ^= sp1[work & 0x7f] | sp1[(work >>> 8) & 0xff]
                                | sp2[(work >>> 16) & 0x7f] | sp2[work >>> 24]
                                | sp1[work2 & 0x3f] | sp1[(work2 >>> 8) & 0xbf]
                                | sp2[(work2 >>> 16) & 0x3f] | sp2[(work2 >>> 24) & 0xbf];
                    } while ((keyiStart = keyiNext + keyiInc) != keyi);
                    if ((keyi += 16 * keyiInc) < -4 || keyi > keyLength)
                        break;
                    prev = cur;
                    cur = next;
                }

                // final permutation
                int outLeft = (next >>> 1) | (next << 31);
                int outRight = (cur >>> 1) | (cur << 31);
                work = ((outRight >>> 1) ^ outLeft) & 0x55555555;
                outLeft ^= work;
                outRight ^= work << 1;
                work = ((outLeft >>> 8) ^ outRight) & 0x00ff00ff;
                outRight ^= work;
                outLeft ^= work << 8;
                work = ((outRight >>> 2) ^ outLeft) & 0x33333333;
                outLeft ^= work;
                outRight ^= work << 2;
                work = ((outLeft >>> 16) ^ outRight) & 0x0000ffff;
                outRight ^= work;
                outLeft ^= work << 16;
                work = ((outRight >>> 4) ^ outLeft) & 0x0f0f0f0f;
                outLeft ^= work;
                outRight ^= work << 4;

                // Encrypting makes the new ciphertext the chaining value. Decrypting xors the old
                // chaining value into the output and then replaces it with the saved ciphertext.
                // For ciphertexts C1, C2 and iv V, block 1 yields D(C1)^V, block 2 yields
                // D(C2)^C1, and iv ends as C2.
                if (iv != null) {
                    if (enc_or_dec) {
                        iv_b0 = outLeft;
                        iv_leftb0 = outRight;
                    } else {
                        outLeft ^= iv_b0;
                        outRight ^= iv_leftb0;
                        iv_b0 = iwc0;
                        iv_leftb0 = iwc1;
                    }
                }
                if (out != null) {
                    out[outOffset] = (byte) outLeft;
                    out[outOffset + 1] = (byte) (outLeft >>> 8);
                    out[outOffset + 2] = (byte) (outLeft >>> 16);
                    out[outOffset + 3] = (byte) (outLeft >>> 24);

                    out[outOffset + 4] = (byte) outRight;
                    out[outOffset + 4 + 1] = (byte) (outRight >>> 8);
                    out[outOffset + 4 + 2] = (byte) (outRight >>> 16);
                    out[outOffset + 4 + 3] = (byte) (outRight >>> 24);

                    outOffset += 8;
                }
            }
            // Stores the last chaining value into the caller's iv in the same byte order; with
            // length 0 the loop never runs and iv is rewritten with its own value.
            if (iv != null) {
                iv[0] = (byte) iv_b0;
                iv[1] = (byte) (iv_b0 >>> 8);
                iv[2] = (byte) (iv_b0 >>> 16);
                iv[3] = (byte) (iv_b0 >>> 24);

                iv[4] = (byte) iv_leftb0;
                iv[5] = (byte) (iv_leftb0 >>> 8);
                iv[6] = (byte) (iv_leftb0 >>> 16);
                iv[7] = (byte) (iv_leftb0 >>> 24);
            }
        } catch (Exception e) {
            NullPointerException npe = new NullPointerException();
            throw npe;
        }
    }

    /**
     * Builds subkeys from the stored key, so initWithKey must have run. computeSubkeys does not
     * read enc; the direction of later blocks comes from encrypt or decrypt.
     */
    protected void initKeySchedule(boolean enc) {
        keySchedule = computeSubkeys(enc);
        decrypting = !enc;
    }

    /**
     * Expands the key into 4 ints per key byte, which is 16 rounds of two ints for each 8-byte
     * group. Each group is split into two 28-bit halves, and for every round both halves are
     * rotated and mapped through keyScheduleTable.
     */
    private int[] computeSubkeys(boolean enc) {
        int[] keytable = keyScheduleTable;
        byte[] buffer = key;
        int length = buffer.length;
        // This local key shadows the field; the stored bytes are reached through buffer.
        int[] key = new int[4 * length];
        int keyi = 0;
        int index = 0;
        // lefty flips per 8-byte group: 1 writes a group's subkeys forward at keyi, 0 writes them
        // mirrored at 94-keyi and 95-keyi.
        int lefty = 1;

        do {
            // A group is read as two little-endian ints; the masked swaps that follow rearrange
            // their bits into ckey and dkey.
            int ckey = readIntLE(buffer, index);
            int dkey = readIntLE(buffer, index + 4);
            int work = ((dkey >>> 4) ^ ckey) & 0x0f0f0f0f;
            ckey ^= work;
            dkey ^= work << 4;

            work = (ckey << 18) ^ ckey;
            work &= 0xcccc0000;
            ckey ^= work ^ (work >>> 18);

            work = (dkey << 18) ^ dkey;
            work &= 0xcccc0000;
            dkey ^= work ^ (work >>> 18);

            work = ((dkey >>> 1) ^ ckey) & 0x55555555;
            ckey ^= work;
            dkey ^= work << 1;

            work = ((ckey >>> 8) ^ dkey) & 0x00ff00ff;
            dkey ^= work;
            ckey ^= work << 8;

            work = ((dkey >>> 1) ^ ckey) & 0x55555555;
            ckey ^= work;
            dkey ^= work << 1;
            // Reorders dkey's bytes and takes its top four bits from ckey, so after ckey is masked
            // each half holds 28 meaningful bits.
            dkey = ((dkey << 16) & 0x00ff0000) | (dkey & 0x0000ff00)
                    | ((dkey >> 16) & 0x000000ff) | ((ckey >> 4) & 0x0f000000);

            ckey &= 0x0fffffff;

            do {
                // The rotation for this round is the two-bit field of the constant at bit keyi.
                // Java masks an int shift count to five bits, so keyi 32 to 62 in later groups
                // reads the same fields as 0 to 30.
                int shift = 0x3 & (1789504165 >> keyi);
                // Rotates the 28-bit half right by shift; the mask drops bits pushed above bit 27.
                ckey = (ckey >>> shift) | (ckey << (28 - shift));
                ckey &= 0x0fffffff;

                // Four bit fields of ckey index the 64-entry blocks at 0x00, 0x40, 0x80 and 0xc0
                // of keytable, and their entries are ORed. val1 does the same for dkey with blocks
                // 0x100 to 0x1c0.
                int val0 = keytable[0x3f & ckey]
                                 | keytable[0x40 | (3 & (ckey >> 6))
                                            | (0x3c & (ckey >> 7))]
                                 | keytable[0x80 | (0xf & (ckey >> 13))
                                            | (0x30 & (ckey >> 14))]
                                 | keytable[0xc0 | (1 & (ckey >> 20))
                                            | (6 & (ckey >> 21))
                                            | (0x38 & (ckey >> 22))];

                dkey = (dkey >>> shift) | (dkey << (28 - shift));
                dkey &= 0x0fffffff;

                int val1 = keytable[0x100 | (0x3f & dkey)]
                                 | keytable[0x140 | (3 & (dkey >> 7))
                                            | (0x3c & (dkey >> 8))]
                                 | keytable[0x180 | (0x3f & (dkey >> 15))]
                                 | keytable[0x1c0 | (0xf & (dkey >> 21))
                                            | (0x30 & (dkey >> 22))];

                // The first int of the round takes the low 16 bits of val0 with those of val1
                // shifted up; the second takes the high 16 bits of each, rotated left by 4. With
                // lefty 0, keyi 32 writes entries 62 and 63, and keyi 62 writes entries 32 and 33.
                key[lefty != 0 ? keyi : 94 - keyi] = (val1 << 16) | (val0 & 0xffff);

                int processed = (val0 >>> 16) | (val1 & ~0xffff);

                key[lefty != 0 ? keyi + 1 : 95 - keyi] = (processed << 4) | (processed >>> 28);
                keyi += 2;
            } while ((keyi & 0x1f) != 0);

            // An 8-byte key gives 32 entries, so the outer loop runs once. A 24-byte key gives 96
            // entries in three groups read at indexes 0, 8 and 16, with the middle group stored
            // mirrored; index wraps modulo length.
            lefty ^= 1;
            index = (index + 8) % length;
        } while (keyi < key.length);

        return key;
    }

    /**
     * Packs 7-bit chars into bytes: each char adds 7 bits and a byte is emitted whenever 8 are
     * ready, so 8 chars give 7 bytes and 3 chars give 2 bytes with 5 bits dropped. Only the low
     * bits of data are ever emitted, so overflow from repeated shifts has no effect.
     */
    static final byte[] unpackBytes(String s) {
        int length = s.length();
        byte[] bytes = new byte[length * 7 / 8];
        int b_i = 0, i = 0, bits = 0, data = 0;
        do {
            data = (data << 7) + s.charAt(i);
            bits += 7;
            if (bits >= 8) {
                bits -= 8;
                bytes[b_i++] = (byte) (data >> bits);
            }
        } while (++i < length);
        return bytes;
    }

    /**
     * Reads bits bits from bit pos of a stream of 7-bit chars, high bit first. For pos 10 and bits
     * 5: char 1, offset 3 and mask 15 give 4 bits, extra is 1, and the top bit of char 2 is
     * appended. A negative extra shifts the result down to the requested width.
     */
    private static byte extractBits(String s, int pos, int bits) {
        int idx = pos / 7;
        int offset = pos % 7;
        int mask = 127 >>> offset;
        byte part = (byte) ((byte) s.charAt(idx) & mask);
        int extra = bits - (7 - offset);
        if (extra > 0)
            return (byte) ((part << extra) | (byte) s.charAt(idx + 1) >>> (7 - extra));
        if (extra < 0)
            return (byte) (part >>> (-extra));
        return part;
    }

    static {
        // Builds eight strings through charsToString and interns them; the position of each entry
        // fixes which exception uses it.
        String[] spTuple = new String[8];
        int tupleIndex = 0;
        String row = "";
        do {
            spTuple[tupleIndex] = charsToString(stringToChars(row));
            row = "";
        } while (++tupleIndex < 8);

        strings = spTuple;
    }

    private static final int[] spTable1;
    private static final int[] spTable2;
    static {
        // 256 ints each, read in four 64-entry quarters as the round function masks its lookups.
        spTable1 = new int[256];
        spTable2 = new int[256];

        byte[] bytes = unpackBytes(charsToString(stringToChars("")));
        byte[] buffer = unpackBytes(charsToString(stringToChars("")));
        int[] Asp = spTable1;
        // Decodes the first byte stream into spTable1, then points Asp and bytes at the second
        // stream for spTable2; the test at the end stops after the second table.
        while (true) {
            int bitPos = 0;
            int bit2shift = 63;
            int bytesW = 0;
            int value = 0;
            long data = 0L;
            int byteShift = 3;
            // Four passes, one per byte lane from byteShift 3 down; each pass ORs the current
            // value into that lane for the entries whose mask bits are set.
            do {
                int j = 0;
                do {
                    // With no mask word loaded, a control byte is read. 0 skips 64 entries, and
                    // 0xff makes the next three value-and-word groups cover the same 64 entries.
                    // Any other byte becomes the value and is followed by an 8-byte big-endian
                    // mask word.
                    if (data == 0L) {
                        if ((value = 0xff & bytes[bitPos++]) == 0) {
                            j += 64;
                            continue;
                        }
                        if (value == 0xff) {
                            bytesW = 2;
                            continue;
                        }
                        data = 0L;
                        int m = 0;
                        do {
                            data = (data << 8) | (0xff & bytes[bitPos++]);
                        } while (++m < 8);
                    }

                    // Bit 63 of the word maps to the first entry of its 64-entry run and bit 0 to
                    // the last.
                    if ((data & (1L << bit2shift)) != 0L)
                        Asp[j] |= value << (8 * byteShift);

                    ++j;
                    if (--bit2shift < 0) {
                        bit2shift = 63;
                        data = 0L;
                        // After a full word, a pending repeat count rewinds j by 64 so the next
                        // word covers the same entries.
                        if (bytesW > 0) {
                            --bytesW;
                            j -= 64;
                        }
                    }
                } while (j < 256);
            } while (--byteShift >= 0);

            if (Asp != spTable1)
                break;
            Asp = spTable2;
            bytes = buffer;
        }
    }

    private static final int[] keyScheduleTable;
    static {
        // 512 entries in eight 64-entry blocks, one for each bit field computeSubkeys reads.
        keyScheduleTable = new int[512];

        byte[] s = unpackBytes(charsToString(stringToChars("")));
        int bitShift = 0;
        int bytesW = 0;
        int i = 0;
        do {
            // Each non-space byte c names an output bit: every index d in the current block with
            // bit bitShift set gets bit c ORed in, so each entry combines the output bits of its
            // set input bits. A 0x20 byte is skipped without advancing bitShift.
            byte c = s[i];
            if (c == 0x20)
                continue;

            int d = 0;
            do {
                int bit = 1 << bitShift;
                if ((bit & d) != 0)
                    keyScheduleTable[bytesW + d] |= (1 << c);
            } while (++d < 64);

            // Six accepted bytes fill a block; bytesW then moves to the next 64 entries.
            bitShift = (bitShift + 1) % 6;
            if (bitShift == 0)
                bytesW += 64;
        } while (++i < 56);
    }

    /**
     * buf[pos] is the least significant byte.
     */
    private static int readIntLE(byte[] buf, int pos) {
        byte b0 = buf[pos + 0];
        byte b1 = buf[pos + 1];
        byte b2 = buf[pos + 2];
        byte b3 = buf[pos + 3];
        return (b0 & 0xff) |
               ((b1 & 0xff) << 8) |
               ((b2 & 0xff) << 16) |
               ((b3 & 0xff) << 24);
    }

    /**
     * Inverse of readIntLE: stores val low byte first in buf[pos] to buf[pos+3].
     */
    private static void writeIntLE(int val, byte[] buf, int pos) {
        byte b0 = (byte)val;
        val >>>= 8;
        byte b1 = (byte)val;
        val >>>= 8;
        byte b2 = (byte)val;
        val >>>= 8;
        byte b3 = (byte)val;
        buf[pos + 0] = b0;
        buf[pos + 1] = b1;
        buf[pos + 2] = b2;
        buf[pos + 3] = b3;
    }

    /**
     * Only a one-char string is changed, its char xored with 5; longer strings pass through as
     * copied by toCharArray.
     */
    private static char[] stringToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 5;
        return chars;
    }

    /**
     * Xors each char in place with a value chosen by its position modulo 5 and returns the
     * interned string; applying the same cycle twice restores the chars.
     */
    private static String charsToString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
            case 0: chars[i] ^= 0x34; break;
            case 1: chars[i] ^= 0x5F; break;
            case 2: chars[i] ^= 0x13; break;
            case 3: chars[i] ^= 0x0A; break;
            default: chars[i] ^= 0x05; break;
            }
        }
        return new String(chars).intern();
    }

}

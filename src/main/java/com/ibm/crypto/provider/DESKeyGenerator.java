/*
 * Provides odd-parity adjustment of an 8-byte DES key as a static helper, which DESedeKey applies
 * to each third.
 */
package com.ibm.crypto.provider;

/**
 * Helpers of DES key generation.
 */
final class DESKeyGenerator {

    private DESKeyGenerator() {
    }

    /**
     * Sets odd parity on the eight key bytes at <code>offset</code>: the low bit of each byte makes
     * its count of one bits odd.
     */
    static void setParityBit(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xfe;
            // Example: 0x00 becomes 0x01 and 0x03 becomes 0x02.
            key[i] = (byte) (high | ((Integer.bitCount(high) & 1) ^ 1));
        }
    }
}

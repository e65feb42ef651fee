/*
 * Adds and strips PKCS#5 padding for a fixed block size, which is 8 by default.
 */
package com.ibm.crypto.provider;

/**
 * PKCS#5 padding: each pad byte holds the number of pad bytes.
 */
final class PKCS5Padding implements Padding {

    private final int blockSize;

    PKCS5Padding() {
        this(8);
    }

    PKCS5Padding(int blockSize) {
        this.blockSize = blockSize;
    }

    public int padLength(int len) {
        // At least one byte is always added: with block 8, a length of 13 gives 3 and a length of
        // 16 gives a whole block of 8.
        return blockSize - (len % blockSize);
    }

    public void padWithLen(byte[] buf, int off, int padLen) {
        for (int i = 0; i < padLen; i++) {
            buf[off + i] = (byte) padLen;
        }
    }

    public int unpad(byte[] buf, int off, int len) {
        // Returns -1 when the data is not a positive multiple of the block, when the last byte
        // lies outside 1..blockSize, or when any pad byte differs from it.
        if (len < blockSize || len % blockSize != 0) {
            return -1;
        }
        int padLen = buf[off + len - 1] & 0xff;
        if (padLen < 1 || padLen > blockSize) {
            return -1;
        }
        for (int i = len - padLen; i < len; i++) {
            if ((buf[off + i] & 0xff) != padLen) {
                return -1;
            }
        }
        return len - padLen;
    }
}

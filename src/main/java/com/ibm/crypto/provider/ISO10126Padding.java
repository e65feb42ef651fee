/*
 * Pads and unpads data for block ciphers in the ISO 10126 layout: padLength sizes the pad,
 * padWithLen fills it with random bytes and a final count byte, and unpad reads that count back.
 */
package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * ISO 10126 padding: random pad bytes, the last of which holds the number of pad bytes.
 */
final class ISO10126Padding implements Padding {

    private final int blockSize;
    private final SecureRandom random = new SecureRandom();

    ISO10126Padding(int blockSize) {
        this.blockSize = blockSize;
    }

    public int padLength(int len) {
        // Always 1 to blockSize: with blockSize 8, len 13 gives 3 and len 16 gives a full 8.
        return blockSize - (len % blockSize);
    }

    public void padWithLen(byte[] buf, int off, int padLen) {
        byte[] pad = new byte[padLen];
        random.nextBytes(pad);
        pad[padLen - 1] = (byte) padLen;
        System.arraycopy(pad, 0, buf, off, padLen);
    }

    public int unpad(byte[] buf, int off, int len) {
        if (len < blockSize || len % blockSize != 0) {
            return -1;
        }
        // Only the last byte can be checked, since the other pad bytes are random; -1 signals bad
        // padding.
        int padLen = buf[off + len - 1] & 0xff;
        if (padLen < 1 || padLen > blockSize) {
            return -1;
        }
        return len - padLen;
    }
}

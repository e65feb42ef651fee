package com.ibm.crypto.provider;

/**
 * A padding scheme of a block cipher.
 */
interface Padding {

    /**
     * Returns the number of pad bytes, 1 to the block size, to add to data of the given length.
     */
    int padLength(int len);

    /**
     * Writes <code>padLen</code> pad bytes at <code>off</code>.
     */
    void padWithLen(byte[] buf, int off, int padLen);

    /**
     * Returns the length of the data without its padding, or a negative number when the padding is bad.
     */
    int unpad(byte[] buf, int off, int len);
}

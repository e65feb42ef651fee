package com.ibm.crypto.provider;

/**
 * A mode of operation that chains its blocks through a feedback register started from an IV.
 */
interface FeedbackCipher {

    /**
     * Returns the IV.
     */
    public byte[] getIV();

    /**
     * Puts the IV back into the feedback register.
     */
    public void reset();

    /**
     * Returns the name of the feedback mode.
     */
    public String getFeedback();
}

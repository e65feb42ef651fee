package com.ibm.crypto.provider;

import java.nio.ByteBuffer;

/**
 * The steps of a Hash_DRBG of NIST SP 800-90A.
 */
interface IHashDrbg {

    /**
     * Chooses the digest and strength and takes the entropy input; returns the security strength.
     */
    int init(String digest, int strength, ByteBuffer entropy, boolean resist) throws IllegalArgumentException;

    /**
     * Instantiates the state from the entropy input, the nonce and the personalization string.
     */
    void instantiate(byte[] nonce, byte[] personalization);

    /**
     * Generates <code>size</code> bytes, reseeding first when prediction resistance is asked for.
     */
    byte[] generate(int size, boolean resist, byte[] additional);

    /**
     * Reseeds the state with fresh entropy and the additional input.
     */
    void reseed(byte[] additional);
}

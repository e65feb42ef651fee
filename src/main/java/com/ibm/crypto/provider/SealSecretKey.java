/*
 * Holds a SEAL secret key in a private 20-byte array. The array is copied in at construction and
 * copied out again by getEncoded, so no caller ever shares the stored array.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A SEAL key: 20 bytes.
 */
final class SealSecretKey implements SecretKey {

    static final long serialVersionUID = 1L;

    private final byte[] key;

    SealSecretKey(byte[] key) throws InvalidKeyException {
        if (key == null || key.length < 20) {
            throw new InvalidKeyException("SEAL keys have 20 bytes");
        }
        // Arrays longer than 20 bytes are accepted but cut to their first 20 bytes; null or
        // shorter arrays were already refused above.
        this.key = Arrays.copyOf(key, 20);
    }

    public String getAlgorithm() {
        return "SEAL";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}

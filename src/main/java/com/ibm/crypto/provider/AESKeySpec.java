/*
 * Wraps AES key material, rejecting a null array and any length AesCipherCore.isValidKeySize
 * refuses; the constructor and getKey both clone, so callers never share the stored array.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

/**
 * The key material of an AES key: 16, 24 or 32 bytes.
 */
public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) throws InvalidKeyException {
        if (key == null || !AesCipherCore.isValidKeySize(key.length)) {
            throw new InvalidKeyException("AES keys have 16, 24 or 32 bytes");
        }
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}

/*
 * Overrides only the keying of the inherited block function: it takes a 24-byte encoding and
 * stores a copy in the inherited key field.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * The triple DES block function: DESCore keyed with the 24 bytes of three DES keys, whose key schedule
 * already chains the three.
 */
final class DesEdeCore extends DESCore {

    @Override
    void initWithKey(Key k) throws InvalidKeyException {
        byte[] encoded;
        if (k == null || (encoded = k.getEncoded()) == null || encoded.length != 24) {
            throw new InvalidKeyException("Triple DES keys have 24 bytes");
        }
        this.key = encoded.clone();
    }
}

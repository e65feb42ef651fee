/*
 * Holds raw key bytes as a SecretKey named AES in RAW format; copies are taken on construction and
 * in getEncoded, so the stored array stays private.
 */
package com.ibm.crypto.provider;

import javax.crypto.SecretKey;

/**
 * An AES secret key.
 */
final class AESSecretKey implements SecretKey {

    static final long serialVersionUID = 1L;

    private final byte[] key;

    AESSecretKey(byte[] key) {
        this.key = key.clone();
    }

    public String getAlgorithm() {
        return "AES";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}

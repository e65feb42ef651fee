/*
 * Builds a triple DES SecretKey from at least 24 bytes, keeping only the first 24 and forcing odd
 * parity on each 8-byte part, so the stored bytes can differ from the input in their low bits.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A triple DES key: three DES keys, 24 bytes, each with odd parity.
 */
final class DESedeKey implements SecretKey {

    static final long serialVersionUID = 1L;

    private final byte[] key;

    DESedeKey(byte[] keyBytes) throws InvalidKeyException {
        if (keyBytes == null || keyBytes.length < 24) {
            throw new InvalidKeyException("Triple DES keys have 24 bytes");
        }
        key = Arrays.copyOf(keyBytes, 24);
        for (int i = 0; i < 24; i += 8) {
            DESKeyGenerator.setParityBit(key, i);
        }
    }

    public byte[] getEncoded() {
        return key.clone();
    }

    public String getAlgorithm() {
        return "DESede";
    }

    public String getFormat() {
        return "RAW";
    }

    public int hashCode() {
        return Arrays.hashCode(key);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SecretKey) || !((SecretKey) obj).getAlgorithm().equalsIgnoreCase("DESede")) {
            return false;
        }
        // MessageDigest.isEqual compares length and content without stopping at the first
        // differing byte; any SecretKey named DESede, in any letter case, can be equal.
        return MessageDigest.isEqual(key, ((SecretKey) obj).getEncoded());
    }
}

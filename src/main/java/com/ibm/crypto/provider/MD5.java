/*
 * Hands MD5 work to a JDK MessageDigest behind engineUpdate and engineDigest; when the platform
 * lacks MD5, the constructor throws ProviderException instead of a checked exception.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

/**
 * The MD5 digest, handed on to the JDK's.
 */
final class MD5 {

    private final MessageDigest md;

    MD5() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }

    void engineUpdate(byte[] input, int offset, int len) {
        md.update(input, offset, len);
    }

    /**
     * Returns the 16-byte digest and starts again.
     */
    byte[] engineDigest() {
        return md.digest();
    }
}

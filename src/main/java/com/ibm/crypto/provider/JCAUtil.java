/*
 * Keeps one SecureRandom, created when the class loads and shared by every caller of
 * getSecureRandom; the private constructor stops instances.
 */
package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * Shared helpers of the provider.
 */
final class JCAUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private JCAUtil() {
    }

    /**
     * The shared default source of randomness.
     */
    static SecureRandom getSecureRandom() {
        return RANDOM;
    }
}

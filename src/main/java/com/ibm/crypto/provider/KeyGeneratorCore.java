/*
 * Produces random RC4 secret keys: the init methods set the key length and the source of
 * randomness, and generateKey fills a byte array of that length and wraps it in an
 * ARCFOURSecretKey. The algorithm name appears only in the error text.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * The work of the RC4 key generators: random keys of 8 to 2048 bits, 128 by default.
 */
final class KeyGeneratorCore {

    private final String algorithm;
    /**
     * Length in bytes, not bits; 16 bytes gives the 128-bit default.
     */
    private int keySize = 16;
    private SecureRandom random;

    KeyGeneratorCore(String algorithm) {
        this.algorithm = algorithm;
    }

    void init(SecureRandom random) {
        this.random = random;
    }

    void init(int keyBits, SecureRandom random) {
        if (keyBits < 8 || keyBits > 2048) {
            throw new InvalidParameterException(algorithm + " keys have 8 to 2048 bits");
        }
        // Rounds bits up to whole bytes: 12 bits gives (12 + 7) / 8 = 2 bytes.
        this.keySize = (keyBits + 7) / 8;
        this.random = random;
    }

    SecretKey generateKey() {
        // A null source, left by no init or by init(null), is replaced with a new SecureRandom on
        // first use and then kept.
        if (random == null) {
            random = new SecureRandom();
        }
        byte[] key = new byte[keySize];
        random.nextBytes(key);
        try {
            return new ARCFOURSecretKey(key, 0);
        } catch (InvalidKeyException e) {
            throw new ProviderException(e.getMessage());
        }
    }
}

/*
 * Exposes Cipher's protected constructor so a CipherSpi can be wrapped with a given provider and
 * transformation name without a provider lookup.
 */
package com.ibm.crypto.provider;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

/**
 * A Cipher over one of this provider's cipher engines, for KeyProtector.
 */
final class CipherForKeyProtector extends Cipher {

    CipherForKeyProtector(CipherSpi cipher, Provider provider, String transformation) {
        super(cipher, provider, transformation);
    }
}

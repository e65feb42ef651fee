/*
 * Builds a raw secret key from a key spec. A SecretKeySpec gives its encoded bytes as they are. A
 * password spec gives its characters cut to one byte each, and the password array taken from the
 * spec is then overwritten with spaces.
 */
package com.ibm.crypto.provider;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password-based encryption key: the password, one byte per character.
 */
final class PBEKey implements SecretKey {

    static final long serialVersionUID = 1L;

    private final byte[] key;
    private final String algorithm;

    PBEKey(KeySpec spec, String algorithm) throws InvalidKeySpecException {
        if (spec instanceof SecretKeySpec) {
            this.key = ((SecretKeySpec) spec).getEncoded();
        } else {
            char[] password;
            if (spec instanceof PBEKeySpec) {
                password = ((PBEKeySpec) spec).getPassword();
            } else if (spec instanceof PKCS5DerivedKeySpec) {
                password = ((PKCS5DerivedKeySpec) spec).getPassword();
            } else {
                throw new InvalidKeySpecException("A PBE key needs a PBEKeySpec, PKCS5DerivedKeySpec or SecretKeySpec");
            }
            this.key = new byte[password.length];
            for (int i = 0; i < password.length; i++) {
                // The cast keeps only the low 8 bits, so U+0141 and 'A' both give the byte 0x41.
                this.key[i] = (byte) password[i];
            }
            java.util.Arrays.fill(password, ' ');
        }
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        // Returns a copy, so callers cannot change the stored key.
        return key.clone();
    }
}

/*
 * Creates PBKDF2 secret keys for this provider from password-based key specs, turns such keys back
 * into specs, and converts other password-based keys into this provider's key type. Key creation
 * and conversion both end in a PBKDF2KeyImpl built from a PBEKeySpec and the same algorithm-name
 * string. Every exception message is taken from a static table that is filled when the class
 * loads. The constructor must pass a provider integrity check before any of this can run.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * This class implements the PBKDF2HmacSHA1 secret-key factory.
 */

public final class PBKDF2HmacSHA1Factory extends SecretKeyFactorySpi {

    /**
     * If the integrity check fails, the constructor throws, so no factory object is ever created.
     */
    public PBKDF2HmacSHA1Factory() {
        if (!IBMJCE.verifySelfIntegrity(getClass())) {
            throw new SecurityException(strings[6]);
        }
    }

    protected SecretKey engineGenerateSecret(KeySpec keySpec)
        throws InvalidKeySpecException {

        if(!(keySpec instanceof PBEKeySpec)) {
            throw new InvalidKeySpecException(strings[5]);
        }

        // get parameters from key spec
        PBEKeySpec pBEKeySpec = (PBEKeySpec)keySpec;

        // Any InvalidKeySpecException raised while the key is built is passed on to the caller
        // unchanged.
        return new PBKDF2KeyImpl(pBEKeySpec, strings[3]);
    }

    protected KeySpec engineGetKeySpec(SecretKey keyIn, Class keySpec)
        throws InvalidKeySpecException {
        if(!(keyIn instanceof PBEKey)) {
            throw new InvalidKeySpecException(strings[0]);
        }

        // Because of isAssignableFrom, a subclass of PBEKeySpec is accepted here, but the method
        // still returns a plain PBEKeySpec.
        if ((keySpec == null) || !PBEKeySpec.class.isAssignableFrom(keySpec)) {
            throw new InvalidKeySpecException(strings[5]);
        }

        PBEKey pBEKey = (PBEKey)keyIn;

        // get parameters from key
        char[] password = pBEKey.getPassword();
        byte[] salt = pBEKey.getSalt();
        int iterationCount = pBEKey.getIterationCount();
        // Encoded length is in bytes and the spec wants bits, so a 20-byte key gives 8 * 20 = 160.
        int keyLength = 8 * pBEKey.getEncoded().length; // bytes to bits

        return new PBEKeySpec(password, salt, iterationCount, keyLength);
    }

    protected SecretKey engineTranslateKey(SecretKey key)
        throws InvalidKeyException {

        // The null check runs first, so getAlgorithm and getFormat are never called on a null key.
        if (key == null ||
                !key.getAlgorithm().equalsIgnoreCase(strings[4]) ||
                !key.getFormat().equalsIgnoreCase(strings[2])) {
            throw new InvalidKeyException(strings[0]);
        }

        // A key that is already this provider's type is returned as the same object.
        if (key instanceof PBKDF2KeyImpl) {
            return key;
        }

        if (!(key instanceof PBEKey)) {
            throw new InvalidKeyException(strings[0]);
        }

        PBEKey pbeKey = (PBEKey)key;
        try {
            // The key is rebuilt from its password, salt, count and bit length so that
            // PBKDF2KeyImpl derives it again.
            PBEKeySpec pbeKeySpec = new PBEKeySpec(pbeKey.getPassword(),
                                                   pbeKey.getSalt(),
                                                   pbeKey.getIterationCount(),
                                                   8*pbeKey.getEncoded().length);

            return new PBKDF2KeyImpl(pbeKeySpec, strings[3]);
        } catch (InvalidKeySpecException ikse) {
            // A spec failure is reported as a key failure, and the original exception is kept as
            // its cause.
            InvalidKeyException ike = new InvalidKeyException(strings[1]);
            ike.initCause(ikse);
            throw ike;
        }
    }

    // Decodes an XOR-obfuscated string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with one of five values chosen by its index mod 5, so the
            // pattern repeats every five characters.
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Filled once during class initialization; each exception in this class picks its message by
     * index.
     */
    private static final String strings[] = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode("")
    };
}

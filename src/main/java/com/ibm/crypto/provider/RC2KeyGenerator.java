package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class generates secret keys for the RC2 encryption algorithm.
 *
 */

public final class RC2KeyGenerator extends KeyGeneratorSpi {

    private SecureRandom rand = null;
    private int numBits = 64;
    private static final String[] strings = new String[4];

    // Decodes the string table.
    static {
        int k = 0;
        char[] cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 87;
                break;
            case 1:
                cs[c] ^= 101;
                break;
            case 2:
                cs[c] ^= 85;
                break;
            case 3:
                cs[c] ^= 65;
                break;
            default:
                cs[c] ^= 75;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 87;
                break;
            case 1:
                cs[c] ^= 101;
                break;
            case 2:
                cs[c] ^= 85;
                break;
            case 3:
                cs[c] ^= 65;
                break;
            default:
                cs[c] ^= 75;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 87;
                break;
            case 1:
                cs[c] ^= 101;
                break;
            case 2:
                cs[c] ^= 85;
                break;
            case 3:
                cs[c] ^= 65;
                break;
            default:
                cs[c] ^= 75;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 87;
                break;
            case 1:
                cs[c] ^= 101;
                break;
            case 2:
                cs[c] ^= 85;
                break;
            case 3:
                cs[c] ^= 65;
                break;
            default:
                cs[c] ^= 75;
            }
        strings[k++] = new String(cs).intern();
    }

    //------------------------------------
    /**
     * Constructs the key generator after checking that this class is trusted.
     */
    public RC2KeyGenerator() {
        if (!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(strings[3]);
    }

    //------------------------------------
    /**
     * Initializes the key generator.
     *
     * @param random The source of randomness for this generator.
     */
    protected void engineInit(SecureRandom random) {
        rand = random;
    }

    //----------------------------------
    /**
     * Always throws, since this generator takes no algorithm parameters.
     *
     * @param algParamSpec  Parameters to be used during the generation of keys.
     * @param random        The source of randomness for this generator.
     *
     */
    protected void engineInit(AlgorithmParameterSpec algParamSpec,
                              SecureRandom random)
    throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(strings[0]);
    }

    //----------------------------------
    /**
     * Initializes the key generator.
     * This form of init allows the generation of
     * keys for which the size must be known in advance.
     *
     * @param keysize   The length of the generated keys, from 8 to 1024 bits.
     * @param random    The source of randomness for this generator.
     */
    protected void engineInit(int keysize, SecureRandom random) {
        if (keysize < 8 || keysize > 1024) {
            throw new InvalidParameterException(strings[2]);
        }
        numBits = keysize;
        rand = random;
    }

    //-----------------------------------
    /**
     * Generates the key and returns it as an RC2 secret key.
     *
     * @return An RC2 secret key.
     */
    protected SecretKey engineGenerateKey() {
        RC2SecretKey key = null;

        if (rand == null) {
            try {
                rand = SecureRandom.getInstance(strings[1]);
            } catch (NoSuchAlgorithmException e) {
                rand = new SecureRandom();
            }
        }

        byte[] keyBytes = new byte[numBits/8];
        rand.nextBytes(keyBytes);
        try {
            key = new RC2SecretKey(keyBytes);
        } catch (InvalidKeyException e) {}

        return key;
    }
}

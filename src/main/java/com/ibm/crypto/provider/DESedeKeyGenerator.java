package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class generates triple-DES keys.
 **/
 

public final class DESedeKeyGenerator extends KeyGeneratorSpi {

    private java.security.SecureRandom random;
    private int keySize;

    // encoded message and algorithm strings, decoded when the class is loaded
    private static final String[] strings;

    /*
     * Fails unless the provider accepts this class.
     */
    public DESedeKeyGenerator() {
        if (!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(strings[3]);
    }


    // Generates a triple-DES key.
    protected SecretKey engineGenerateKey() {

        if (random == null) {
            try {
                random = java.security.SecureRandom.getInstance(strings[2]);
            } catch (NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
            }
        }
    
        // create triple-DES key with odd parity
        byte[] keyBytes = new byte[24];

        // a 168-bit key size uses three independent keys, otherwise two-key triple-DES is generated
        if (keySize == 168) {
           random.nextBytes(keyBytes);
           DESKeyGenerator.setParityBit(keyBytes,0);
           DESKeyGenerator.setParityBit(keyBytes,8);
           DESKeyGenerator.setParityBit(keyBytes,16);
        }
        else {
           byte temp[] = new byte[16];
           random.nextBytes(temp);
           DESKeyGenerator.setParityBit(temp,0);  
           DESKeyGenerator.setParityBit(temp,8);
           // initialize the triple-DES byte array, the third key repeats the first
           System.arraycopy(temp, 0, keyBytes, 0, temp.length);
           System.arraycopy(temp, 0, keyBytes, 16, 8);
           // erase temporary array we no longer need
           Arrays.fill(temp, (byte)0);
        }

        SecretKey key;
        try {
           key = new DESedeKey(keyBytes);
        } catch (InvalidKeyException e) {
           throw new RuntimeException(e.getMessage());
        }

        Arrays.fill(keyBytes, (byte)0);
        return key;
   }


    // Sets the parameters for the key generator.
    protected void engineInit(java.security.SecureRandom random) {
        this.random = random;
    }


    // Sets the parameters for the key generator.
    protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(strings[0]);
    }


    // Sets the key length and key generator's strength for key generation.
    protected void engineInit(int keysize, java.security.SecureRandom random) {
        if ( (keysize != 112) && (keysize != 168)) {
           throw new InvalidParameterException(strings[1]);
        }
           
        this.keySize = keysize;
        engineInit(random);
    }

    
    static {
        String[] encoded = { "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0: key = 102; break;
                    case 1: key = 123; break;
                    case 2: key = 90; break;
                    case 3: key = 82; break;
                    default: key = 99;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}

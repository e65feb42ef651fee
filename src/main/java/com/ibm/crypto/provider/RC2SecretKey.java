package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This class implements a secret key for the RC2 algorithm.
 *
 */

final class RC2SecretKey implements SecretKey {

    static final long serialVersionUID = 6747031219036560126L;

    private byte[] key;
    private static final String[] strings = new String[3];

    // Decodes the string table.
    static {
        int k = 0;
        char[] cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 43;
                break;
            case 1:
                cs[c] ^= 50;
                break;
            case 2:
                cs[c] ^= 119;
                break;
            case 3:
                cs[c] ^= 64;
                break;
            default:
                cs[c] ^= 69;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 43;
                break;
            case 1:
                cs[c] ^= 50;
                break;
            case 2:
                cs[c] ^= 119;
                break;
            case 3:
                cs[c] ^= 64;
                break;
            default:
                cs[c] ^= 69;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 43;
                break;
            case 1:
                cs[c] ^= 50;
                break;
            case 2:
                cs[c] ^= 119;
                break;
            case 3:
                cs[c] ^= 64;
                break;
            default:
                cs[c] ^= 69;
            }
        strings[k++] = new String(cs).intern();
    }

    //---------------------------------------------------
    /**
     * Constructs a secret key from the byte array of key data.
     * The keyData must be at least one byte long; and, if it is more than
     * 128 bytes long, only the first 128 bytes are used in the key.
     *
     * @param keyData The byte array to instantiate the key from.
     *
     * @exception InvalidKeyException Is thrown if keyData is null or if
     * it is less then one byte long.
     */
    public RC2SecretKey(byte[] keyData) throws InvalidKeyException {
        this(keyData, 0);
    }

    //------------------------------------------------------
    /**
     * Constructs a secret key from the byte array of key data.
     * The keyData must be at least one byte long; and, if it is more than
     * 128 bytes long, only the first 128 bytes are used in the key.
     *
     * @param keyData The byte array to instantiate the key from.
     * @param offset  The offset into keyData at which the key starts.
     *
     * @exception InvalidKeyException Is thrown if keyData is null or if
     * it is less then one byte long.
     */
    public RC2SecretKey(byte[] keyData, int offset) throws InvalidKeyException {
        if (keyData == null ||
            (keyData.length - offset) < 1) {
            throw new InvalidKeyException(strings[1]);
        }

        int keyLength = (keyData.length - offset) > 128 ? 128 :
                        (keyData.length - offset);
        key = new byte[keyLength];
        System.arraycopy(keyData, offset, key, 0, keyLength);
    }

    //----------------------------------------
    /**
     * Returns the encoded secret key.
     *
     * @return The encoded secret key.
     */
    public byte[] getEncoded() {
        return key.clone();
    }

    //-----------------------------------------
    /**
     * Returns the name of the algorithm.
     *
     * @return The algorithm name.
     */
    public String getAlgorithm() {
        return strings[0];
    }

    //----------------------------------------
    /**
     * Returns the format of the key.
     *
     * @return The key format.
     */
    public String getFormat() {
        return strings[2];
    }

    /**
     * Finalizes the key by filling the key data bytes with zeros before
     * the RC2SecretKey object is garbage collected.
     */
    protected void finalize() {
        if (key != null) {
            Arrays.fill(key, (byte)0);
            key = null;
        }
    }
}

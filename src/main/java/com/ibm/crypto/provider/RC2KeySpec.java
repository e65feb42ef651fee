package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * This class specifies an RC2 raw secret key (as opposed to
 * a "key object"), which is available as a byte array. Objects of this class
 * are transparent representations of RC2 keys.
 *
 */

public class RC2KeySpec implements KeySpec {
    private byte[] keyBytes;
    private static final String[] strings = new String[3];

    // Decodes the string table.
    static {
        int k = 0;
        char[] cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 109;
                break;
            case 1:
                cs[c] ^= 76;
                break;
            case 2:
                cs[c] ^= 75;
                break;
            case 3:
                cs[c] ^= 14;
                break;
            default:
                cs[c] ^= 44;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 109;
                break;
            case 1:
                cs[c] ^= 76;
                break;
            case 2:
                cs[c] ^= 75;
                break;
            case 3:
                cs[c] ^= 14;
                break;
            default:
                cs[c] ^= 44;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 109;
                break;
            case 1:
                cs[c] ^= 76;
                break;
            case 2:
                cs[c] ^= 75;
                break;
            case 3:
                cs[c] ^= 14;
                break;
            default:
                cs[c] ^= 44;
            }
        strings[k++] = new String(cs).intern();
    }

    /**
     * Constructs a specification for an RC2 key, given the key bytes.
     *
     * @param keyBytes  The RC2 key.
     *
     * @exception InvalidKeyException This is thrown if <code>keyBytes</code>
     * are not valid RC2 key bytes, e.g. because they have an incorrect
     * length.
     */
    public RC2KeySpec(byte[] keyBytes)
    throws InvalidKeyException {
        this(keyBytes, 0);
    }


    /**
     * Constructs a specification for an RC2 key, given the key bytes.
     *
     * @param keyBytes  The RC2 key.
     * @param offset    The offset where the key starts.
     *
     * @exception InvalidKeyException This is thrown if <code>keyBytes</code>
     * are not valid RC2 key bytes, e.g. because they have an incorrect
     * length.
     */
    public RC2KeySpec(byte[] keyBytes, int offset)
    throws InvalidKeyException {
        if (keyBytes == null)
            throw new InvalidKeyException(strings[2]);

        if (keyBytes.length == 0)
            throw new InvalidKeyException(strings[0]);

        if ((keyBytes.length - offset) < 0)
            throw new InvalidKeyException(strings[1]);

        this.keyBytes = new byte[keyBytes.length - offset];
        System.arraycopy(keyBytes, offset, this.keyBytes, 0,
                         keyBytes.length - offset);
    }


    /**
     * Returns the RC2 key.
     *
     * @return The RC2 key.
     */
    public byte[] getKey() {
        return keyBytes.clone();
    }

    /**
     * Finalizes the specification by filling its key bytes with zeros
     * before the RC2KeySpec object is garbage collected.
     */
    protected void finalize() {
        if (keyBytes != null) {
            Arrays.fill(keyBytes, (byte)0);
            keyBytes = null;
        }
    }
}

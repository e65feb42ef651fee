/*
 * Holds a private copy of RC4 key bytes taken from a caller's array from an offset onward,
 * rejecting null, empty or over-long input with InvalidKeyException. getKey hands out a fresh
 * clone each time, and finalize zeroes the held bytes when the object is collected.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

public class RC4KeySpec
    implements KeySpec
{

    public RC4KeySpec(byte key[])
        throws InvalidKeyException
    {
        this(key, 0);
    }

    public RC4KeySpec(byte key[], int off)
        throws InvalidKeyException
    {
        if(key == null)
            throw new InvalidKeyException(messages[1]);
        if(key.length == 0) {
            throw new InvalidKeyException(messages[3]);
	    }
        // Catches an offset past the end; for example a 10-byte array with offset 12 gives -2.
        if (key.length - off < 0) {
            throw new InvalidKeyException(messages[0]);
	    }
        // The bytes from the offset onward form the key and may number at most 256; a 300-byte
        // array with offset 50 leaves 250 and is accepted.
        if (key.length - off > 256) {
            throw new InvalidKeyException(messages[2]);
	    }
        keyBytes = new byte[key.length - off];
        System.arraycopy(key, off, keyBytes, 0, key.length - off);
    }

    public byte[] getKey()
    {
        // A clone, so callers cannot alter the stored key through the returned array.
        return keyBytes.clone();
    }

    protected void finalize()
    {
        if(keyBytes != null){
            Arrays.fill(keyBytes, (byte)0);
            keyBytes = null;
        }
    }

    private byte keyBytes[];
    private static final String[] messages;

    // message strings are stored XOR-masked
    static
    {
        String[] masked = { "", "", "", "" };
        String[] unmasked = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // Same position-modulo-5 XOR scheme as the other classes here, with this class's
                // own five mask values.
                switch (j % 5) {
                    case 0:
                        mask = 14;
                        break;
                    case 1:
                        mask = 39;
                        break;
                    case 2:
                        mask = 38;
                        break;
                    case 3:
                        mask = 110;
                        break;
                    default:
                        mask = 99;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            unmasked[n] = new String(chars).intern();
        }
        messages = unmasked;
    }
}

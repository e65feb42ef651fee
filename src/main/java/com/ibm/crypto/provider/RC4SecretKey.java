/*
 * Represents an RC4 secret key of 1 to 256 bytes as a JCE SecretKey whose algorithm and format
 * names come from decoded message strings. The offset constructor bounds-checks and copies its
 * input, while the single-argument constructor keeps the array it is given. getEncoded returns a
 * clone, and finalize zeroes the bytes once the key is collected.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class RC4SecretKey
    implements SecretKey
{

    public RC4SecretKey(byte keydata[], int keyOffset)
        throws InvalidKeyException
    {
        // One test covers null, an empty array and an offset at or past the end, since each leaves
        // fewer than one byte.
        if(keydata == null || keydata.length - keyOffset < 1) {
            throw new InvalidKeyException(messages[1]);
        } else {

            if (keydata.length - keyOffset > 256) {
                throw new InvalidKeyException(messages[0]);
            }
            // For example a 20-byte array with offset 4 yields a 16-byte key.
            int keySize = keydata.length - keyOffset;
            key = new byte[keySize];
            System.arraycopy(keydata, keyOffset, key, 0, keySize);
            return;
        }
    }

    public RC4SecretKey(byte keydata[])
        throws InvalidKeyException
    {
        if(keydata == null) {
            throw new InvalidKeyException(messages[3]);
        } else {
            // No copy and no length check here; RC4SecretKeyFactory passes arrays freshly returned
            // by RC4KeySpec.getKey or SecretKeySpec.getEncoded.
            key = keydata;
            return;
        }
    }

    public String getAlgorithm()
    {
        // A new String on each call rather than the interned constant itself.
        return new String(messages[2]);
    }

    public String getFormat()
    {
        return new String(messages[4]);
    }

    public byte[] getEncoded()
    {
        // A clone, so callers cannot change the stored key bytes.
        return key.clone();
    }

    protected void finalize()
    {
        if(key != null) {
            Arrays.fill(key, (byte)0);
            key = null;
        }
    }

    static final long serialVersionUID = -5823718662294584643L;
    private byte key[];
    private static final String[] messages;

    // message strings are stored XOR-masked
    static
    {
        String[] masked = { "", "", "", "", "" };
        String[] unmasked = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 84;
                        break;
                    case 1:
                        mask = 16;
                        break;
                    case 2:
                        mask = 49;
                        break;
                    case 3:
                        mask = 69;
                        break;
                    default:
                        mask = 52;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            unmasked[n] = new String(chars).intern();
        }
        messages = unmasked;
    }
}

/*
 * Holds one 8-byte DES secret key copied from a caller's array, passes that copy through
 * DESKeyGenerator.setParityBit, and hands out only clones of it. equals accepts any SecretKey with
 * a matching algorithm name and equal encoded bytes, compared with MessageDigest.isEqual.
 * Deserialization re-clones the array, and finalize zeroes it.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;

class DESKey implements SecretKey {

    DESKey(byte[] keyBytes) throws InvalidKeyException {
        this(keyBytes, 0);
    }

    DESKey(byte[] keyBytes, int offset) throws InvalidKeyException {
        // At least 8 bytes must remain from offset. A 12-byte array works with offset 4 but fails
        // with offset 5, and bytes past the eighth are ignored.
        if (keyBytes == null || ((keyBytes.length - offset) < 8)) {
            throw new InvalidKeyException(strings[3]);
        }
        key = new byte[8];
        System.arraycopy(keyBytes, offset, key, 0, 8);
        // The parity step works on the private copy, so the caller's array is left unchanged.
        DESKeyGenerator.setParityBit(key, 0);
    }

    public synchronized byte[] getEncoded() {
        // A clone is returned so callers cannot change the stored key bytes.
        return key.clone();
    }

    public String getAlgorithm() {
        return strings[1];
    }

    public String getFormat() {
        return strings[2];
    }

    public int hashCode() {
        int retval = 0;
        // The loop starts at 1 because index 0 would be weighted by zero anyway. Bytes are signed,
        // so key[1]=2 and key[2]=-1 contribute 2 + (-2) = 0.
        for (int i = 1; i < key.length; i++) {
            retval += key[i] * i;
        }
        return (retval ^= strings[0].hashCode());
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof SecretKey))
            return false;
        if (!((SecretKey) obj).getAlgorithm().equalsIgnoreCase(strings[1]))
            return false;
        byte[] thatKey = ((SecretKey) obj).getEncoded();
        boolean result = MessageDigest.isEqual(this.key, thatKey);
        // The other key's encoded array is zeroed once the comparison is done.
        Arrays.fill(thatKey, (byte) 0);
        return result;
    }
    /**
     * readObject is called to restore the state of the key from a stream.
     */
    private void readObject(ObjectInputStream s)
         throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        // Re-cloning gives this key an array it does not share with any other object restored from
        // the same stream.
        key = key.clone();
    }

    protected void finalize() {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
    }

    private byte[] key;

    /**
     * Fixed so that serialized keys stay readable while the fields are unchanged.
     */
    static final long serialVersionUID = 3275551846378258804L;

    private static final String[] strings;
    // Decode the XOR-obfuscated strings
    static {
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[4];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 75;
                        break;
                    case 1:
                        mask = 115;
                        break;
                    case 2:
                        mask = 10;
                        break;
                    case 3:
                        mask = 17;
                        break;
                    default:
                        mask = 99;
                        break;
                }
                // Every character is XORed with a mask picked by its index modulo 5, and the
                // interned results form the strings table.
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

}

package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This class instantiates a secret key.
 */
final class ARCFOURSecretKey implements SecretKey {
// Initizlised in constructor.
    private byte[] key;
// Used for serialization.
    static final long serialVersionUID = -5823718662294584643L;
// Shared strings.
    private static final String[] strings = new String[5];

// Load strings for the static part of this class.
    static {
	strings[0] = decode("");
	strings[1] = decode("");
	strings[2] = decode("");
	strings[3] = decode("");
	strings[4] = decode("");
    }

/**
 * Decodes a stored string by XOR-ing each character with a repeating
 * five-value mask, then interns the result.
 *
 * @param s the encoded string.
 *
 * @return the decoded string.
 */
    private static String
    decode(String s) {
	char[] chars = s.toCharArray();
	for (int k = 0; k < chars.length; k++) {
	    int mask;
	    switch (k % 5) {
	    case 0:
		mask = 46;
		break;
	    case 1:
		mask = 67;
		break;
	    case 2:
		mask = 105;
		break;
	    case 3:
		mask = 2;
		break;
	    default:
		mask = 1;
		break;
	    }
	    chars[k] = (char) (chars[k] ^ mask);
	}
	return new String(chars).intern();
    }

/**
 * Creates a secret key using the secret key.
 *
 * @param key the key.
 * @param offset the offset into the data to start from.
 *
 * @exception InvalidKeyException if the given key <code>key</code> is
 * <code>null</code>, or <code>key.length - offset</code> is less than
 * <code>1</code>, or <code>key.length - offset</code> is more than
 * <code>256</code>.
 */
    public ARCFOURSecretKey(byte[] key, int offset) throws InvalidKeyException {
	if (key == null || key.length - offset < 1)
	    throw new InvalidKeyException(strings[1]);
	if (key.length - offset > 256)
	    throw new InvalidKeyException(strings[2]);
	this.key = new byte[key.length - offset];
	System.arraycopy(key, offset, this.key, 0, this.key.length);
    }

/**
 * Creates a secret key using the secret key.
 *
 * @param key the key used to generate the ARCFOUR key.
 *
 * @exception InvalidKeyException if the given key <code>key</code>
 *  is <code>null</code>.
 */
    public ARCFOURSecretKey(byte[] key) throws InvalidKeyException {
	if (key == null)
	    throw new InvalidKeyException(strings[4]);
	this.key = key;
    }

/**
 * Returns the name of the secret-key algorithm.
 *
 * @return the name of the secret-key algorithm.
 */
    public String
    getAlgorithm() {
	return new String(strings[3]);
    }

/**
 * Returns the name of the primary encoding format of this key, or null
 * if there is no encoding.
 *
 * @return the primary encoding format of this key.
 */
    public String
    getFormat() {
	return new String(strings[0]);
    }

/**
 * Returns the key.
 *
 * @return the key.
 */
    public byte[]
    getEncoded() {
	    return key.clone();
	}
/**
 * Zeros out the key if the key is garbage collected.
 */
    protected void
    finalize() {
	if (key != null) {
	    Arrays.fill(key, (byte) 0);
	    key = null;
	}
    }
}

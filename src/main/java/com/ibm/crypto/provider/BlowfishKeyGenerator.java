package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 This class generates keys for the Blowfish block cipher algorithm.
 */

public final class BlowfishKeyGenerator extends KeyGeneratorSpi {
// Set by engineInit(); created on demand in engineGenerateKey() if unset.
    private SecureRandom random = null;
// Key length in bytes.
    private int keyLength = 16;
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
		mask = 55;
		break;
	    case 1:
		mask = 90;
		break;
	    case 2:
		mask = 91;
		break;
	    case 3:
		mask = 21;
		break;
	    default:
		mask = 93;
		break;
	    }
	    chars[k] = (char) (chars[k] ^ mask);
	}
	return new String(chars).intern();
    }

/**
 * Constructor
 */
    public
    BlowfishKeyGenerator() {
	if (!IBMJCE.verifySelfIntegrity(getClass()))
	    throw new SecurityException(strings[4]);
    }

/**
 * Initializes this key generator.
 *
 * @param random the source of randomness for this generator.
 */
    protected void
    engineInit(SecureRandom random) {
	this.random = random;
    }

/**
 * Initializes this key generator with the specified parameter set.
 *
 * @param params the key generation parameters.
 * @param random the source of randomness for this generator.
 *
 * @exception InvalidAlgorithmParameterException if the given parameters
 *  are inappropriate for this key generator.
 */
    protected void
    engineInit(AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidAlgorithmParameterException {
	throw new InvalidAlgorithmParameterException(strings[0]);
    }

/**
 * Initializes this key generator for a certain key size.
 *
 * @param keySize the key size (in bits).
 * @param random the source of randomness for this generator.
 */
    protected void
    engineInit(int keySize, SecureRandom random) {

// Blowfish key can be 4 to 56 bytes long so is 32 to 448 bits long.
	if ((keySize % 8 != 0) || (keySize < 32) || (keySize > 448))
	    throw new InvalidParameterException(strings[3]);
	keyLength = keySize / 8;
	engineInit(random);
    }

/**
 * Generates a secret key.
 *
 * @return the new key.
 */
    protected SecretKey
    engineGenerateKey() {
	if (random == null) {
	    try {
		random = SecureRandom.getInstance(strings[2]);
	    } catch (NoSuchAlgorithmException e) {
// Fall back to the default SecureRandom implementation.
		random = new SecureRandom();
	    }
	}
	byte[] key = new byte[keyLength];
	random.nextBytes(key);
	return new SecretKeySpec(key, strings[1]);
    }
}

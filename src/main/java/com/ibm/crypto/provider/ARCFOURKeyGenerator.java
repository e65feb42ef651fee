package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 This class generates random bytes used as keys for ARCFOUR.
 */

public final class ARCFOURKeyGenerator extends KeyGeneratorSpi {
// Initialized in constructor.
    private KeyGeneratorCore delegate;
// Shared strings.
    private static final String[] strings = new String[3];

// Load strings for the static part of this class.
    static {
	strings[0] = decode("");
	strings[1] = decode("");
	strings[2] = decode("");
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
		mask = 108;
		break;
	    case 1:
		mask = 28;
		break;
	    case 2:
		mask = 9;
		break;
	    case 3:
		mask = 22;
		break;
	    default:
		mask = 97;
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
    ARCFOURKeyGenerator() {
	if (!IBMJCE.verifySelfIntegrity(getClass()))
	    throw new SecurityException(strings[1]);
	delegate = new KeyGeneratorCore(strings[0]);
    }

/**
 * Initializes this key generator.
 *
 * @param random the source of randomness for this generator.
 */
    protected void
    engineInit(SecureRandom random) {
	delegate.init(random);
    }

/**
 * Initializes this key generator with the specified parameter set.
 *
 * @param algorithmParameterSpec the key generation parameters.
 * @param random the source of randomness for this generator.
 *
 * @exception InvalidAlgorithmParameterException if the given parameters
 *  are inappropriate for this key generator.
 */
    protected void
    engineInit(AlgorithmParameterSpec algorithmParameterSpec, SecureRandom random)
	throws InvalidAlgorithmParameterException {
	    throw new InvalidAlgorithmParameterException(strings[2]);
	}

/**
 * Initializes this key generator for a certain key size.
 *
 * @param keySize the key size (in bits).
 * @param random the source of randomness for this generator.
 */
    protected void
    engineInit(int keySize, SecureRandom random) {
	delegate.init(keySize, random);
    }

/**
 * Generates a secret key.
 *
 * @return the new key.
 */
    protected SecretKey
    engineGenerateKey() {
	return delegate.generateKey();
    }
}

package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class AESKeyFactory extends SecretKeyFactorySpi {
	private static final String[] strings;

	public AESKeyFactory() {
		if(!IBMJCE.verifySelfIntegrity(this.getClass()))
			throw new SecurityException(strings[0]);
	}

	/**
	 * Generates a SecretKey object from the provided key
	 * specification (key material).
	 *
	 * @param keySpec the specification (key material) of the
	 * secret key.
	 *
	 * @return the secret key.
	 *
	 * @exception InvalidKeySpecException if the given key specification
	 * is inappropriate for this secret-key factory to produce a secret
	 * key.
	 */
	protected SecretKey engineGenerateSecret(KeySpec keySpec)
			throws InvalidKeySpecException {
		SecretKey key = null;
		if (keySpec != null && (keySpec instanceof AESKeySpec || keySpec instanceof javax.crypto.spec.SecretKeySpec)) {
			try {
				if (keySpec instanceof javax.crypto.spec.SecretKeySpec) {
					byte[] b = ((javax.crypto.spec.SecretKeySpec)keySpec).getEncoded();
					AESKeySpec ks = new AESKeySpec(b);
					key = new AESSecretKey(ks.getKey());
				} else {
					AESKeySpec ks = (AESKeySpec)keySpec;
					key = new AESSecretKey(ks.getKey());
				}
			} catch (InvalidKeyException e) {
				throw new InvalidKeySpecException(strings[2] + e.getMessage());
			}
		} else {
			throw new InvalidKeySpecException(strings[1]);
		}

		return key;
	}

	/**
	 * Returns a specification (key material) of the given key
	 * object.
	 * @param key the key.
	 * @param keySpec the requested type of key specification.
	 *
	 * @return the underlying key specification (key material) in an
	 * instance of the requested specification type.
	 *
	 * @exception InvalidKeySpecException if the requested key specification is
	 * inappropriate for the given key, or the given key cannot be dealt with
	 * (e.g., the given key has an algorithm or format not supported by this
	 * secret-key factory).
	 */
	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
		AESKeySpec spec = null;
		try {
			if (key == null || (!(key instanceof SecretKey)) || 
					(!key.getAlgorithm().equalsIgnoreCase(strings[8])) || 
					(!key.getFormat().equalsIgnoreCase(strings[6]))) {
				throw new InvalidKeySpecException(strings[4]);
			}

			Class supportedSpecClass = Class.forName(strings[7]);

			if (keySpec != null && supportedSpecClass.isAssignableFrom(keySpec)) {
				spec = new AESKeySpec(key.getEncoded()); 
			} else {
				throw new InvalidKeySpecException(strings[1]);
			}
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(strings[5]);
		} catch (ClassNotFoundException e) {
			throw new InvalidKeySpecException(strings[3] + e.getMessage());
		}
		return spec;
	}

	/**
	 * Translates a SecretKey object, 
	 * whose provider may be unknown or potentially untrusted, 
	 * into a corresponding SecretKey object of this secret-key factory.
	 * @param key the key whose provider is unknown or untrusted.
	 *
	 * @return the translated key.
	 *
	 * @exception InvalidKeyException if the given key cannot be processed
	 * by this secret-key factory.
	 */
	protected SecretKey engineTranslateKey(SecretKey key)
			throws InvalidKeyException {
		SecretKey sKey = null;
		try {
			if (key == null || (!key.getAlgorithm().equalsIgnoreCase(strings[8])) || 
					(!key.getFormat().equalsIgnoreCase(strings[6]))) {
				throw new InvalidKeyException(strings[4]);
			}

			if (key instanceof AESSecretKey) {
				sKey = key;
			} else {
				sKey = engineGenerateSecret((AESKeySpec)engineGetKeySpec(key, AESKeySpec.class));
			}

		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(strings[9]);
		}
		return sKey;
	}

	// XOR-decodes one entry of the string table
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 74;
				break;
			case 1:
				key = 29;
				break;
			case 2:
				key = 106;
				break;
			case 3:
				key = 95;
				break;
			default:
				key = 91;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		return new String(chars).intern();
	}
	
	static {
		String[] encoded = {
			"", "", "", "", "",
			"", "", "", "", ""
		};
		String[] table = new String[10];
		for (int index = 0; index < table.length; index++) {
			table[index] = decode(encoded[index]);
		}
		strings = table;
	}
}

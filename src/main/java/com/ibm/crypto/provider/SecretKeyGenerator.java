/*
 * Generates secret keys made of random bytes for one algorithm name, through the JCE
 * KeyGeneratorSpi hooks. The constructor sets the algorithm name and a default length, and throws
 * SecurityException unless IBMJCE.verifySelfIntegrity accepts the class. The init calls can
 * replace the random source and the length. engineGenerateKey fills a new array from the stored
 * random source, or from a fallback one, and wraps it in a SecretKeySpec.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class SecretKeyGenerator extends KeyGeneratorSpi
{
	private java.security.SecureRandom random = null;
	private int    keySize;
	private String algorithm;

	private static final String[] strings = new String[3];
	static {
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
	}

	/** Decodes a string constant by XOR-ing each character with a repeating key. */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 68;
					break;
				case 1:
					key = 77;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 52;
					break;
				default:
					key = 80;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public SecretKeyGenerator(String alg_name, int keySize)
	{
		algorithm = alg_name;
		this.keySize = keySize;
		// Refuse to run if the provider does not verify this class
		if (!IBMJCE.verifySelfIntegrity(getClass())) {
			throw new SecurityException(strings[0]);
		}
	}

	@Override
	protected void engineInit(java.security.SecureRandom sr)
	{
		random = sr;
	}
	
	@Override
	protected void engineInit(AlgorithmParameterSpec params,
							  java.security.SecureRandom sr)
		throws InvalidAlgorithmParameterException
	{
		// Parameter specs are not supported.
		throw new InvalidAlgorithmParameterException(strings[1]);
	}
	
	@Override
	protected void engineInit(int keysize, java.security.SecureRandom sr)
	{
		// The requested size is in bits and is stored as a byte count rounded up, so 56 bits gives
		// (56+7)/8 = 7 bytes and 57 bits gives 8.
		this.keySize = (keysize+7)/8;
		engineInit(sr); // Stores the random source
	}

	@Override
	protected SecretKey engineGenerateKey()
	{
		// With no caller-supplied source, a named SecureRandom is requested, falling back to the
		// default one if that algorithm is absent; the choice is kept for later keys.
		if(random == null) {
			try {
				random = java.security.SecureRandom.getInstance(strings[2]);
			}
			catch(NoSuchAlgorithmException nsae) {
				random = new java.security.SecureRandom();
			}	
		}
		byte [] keyval_tmp = new byte[this.keySize];
		random.nextBytes(keyval_tmp);
		return new SecretKeySpec(keyval_tmp,this.algorithm);
	}

}

/*
 * Converts RSA keys between key specs, encoded forms and this package's own key classes, and
 * enforces the modulus and public exponent length limits that key generation also uses. The
 * generate methods build keys from spec or encoded data, engineGetKeySpec goes the other way, and
 * engineTranslateKey chains the two to rebuild a key of another class as a local one. toRSAKey
 * works through one shared instance made in the static initializer. That initializer also fills
 * the strings table of messages and class names and reads the exponent restriction flag from a
 * system property, and class initialization completes both before any static method here can run.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import sun.security.action.GetPropertyAction;

/**
 * <p>RSA KeyFactory implementation for PKCS #1 keys.
 *
 */
public final class RSAKeyFactory extends KeyFactorySpi
{
	/** Minimum modulus length allowed for RSA keys */
	public static final int MIN_MODLEN = 512;

	/** Maximum modulus length allowed for RSA keys */
	public static final int MAX_MODLEN = 16384;

	/** Maximum modulus length for keys that have restricted exponents */
	public static final int MAX_MODLEN_RESTRICT_EXP = 3072;

	/** Maximum public exponent length when key has restricted exponent */
	public static final int MAX_RESTRICTED_EXPLEN = 64;

	/**
	 * Shared factory used by toRSAKey to translate keys that are not already of this package's
	 * classes; it is created last in the static initializer.
	 */
	private static final RSAKeyFactory instance;

	/**
	 * Whether checkKeyLengths limits the public exponent size for moduli above
	 * MAX_MODLEN_RESTRICT_EXP bits; it is set once from a system property when the class loads.
	 */
	private static final boolean restrictExponent;

	/**
	 * Returns a key usable as this package's RSA key. A local CRT private key whose CRT
	 * coefficient is null is rebuilt as a plain private key from only its modulus and private
	 * exponent. Keys already of the local classes are returned as they are. Anything else goes to
	 * engineTranslateKey, which throws InvalidKeyException for keys that are not RSA keys.
	 */
	public static RSAKey toRSAKey(Key key) throws InvalidKeyException
	{
		if (key instanceof RSAPrivateCrtKey)
		{
			java.security.interfaces.RSAPrivateCrtKey ckey = (java.security.interfaces.RSAPrivateCrtKey) key;

			if (ckey.getCrtCoefficient() == null)
				return new RSAPrivateKey(ckey.getModulus(), ckey.getPrivateExponent());
		}

		if (key instanceof RSAPrivateKey || key instanceof RSAPrivateCrtKey || key instanceof RSAPublicKey)
			return (RSAKey) key;

		return (RSAKey) instance.engineTranslateKey(key);
	}

	/**
	 * Throws InvalidKeyException unless keyLength is within the bounds. A minLen of zero or less
	 * turns off the lower bound, and the upper bound is the smaller of maxLen and MAX_MODLEN. For
	 * example, a maxLen of 65536 gives an effective limit of 16384 bits, so 20000 is rejected
	 * while 16384 passes. A null exponent skips the exponent check.
	 */
	public static void checkKeyLengths(int keyLength, BigInteger exponent, int minLen, int maxLen)
		throws InvalidKeyException
	{
		if (minLen > 0 && keyLength < minLen)
			throw new InvalidKeyException(strings[13] + minLen + strings[10]);

		int l = Math.min(maxLen, MAX_MODLEN);

		if (keyLength > l)
			throw new InvalidKeyException(strings[12] + l + strings[11]);

		// restrict public exponent length for large moduli

		if (restrictExponent && exponent != null && keyLength > MAX_MODLEN_RESTRICT_EXP)
		{
			// With the restriction on, a 4096-bit modulus (above 3072) accepts an exponent of at
			// most 64 bits; F4 is 65537, which has 17 bits, so it passes.
			if (exponent.bitLength() > MAX_RESTRICTED_EXPLEN)
				throw new InvalidKeyException(strings[9]);
		}
	}

	/**
	 * Rounds keyLength up to the next multiple of 8 before checking, with the 512-bit minimum and
	 * only the MAX_MODLEN ceiling. For example, 1023 becomes (1030 & ~7) = 1024, 1024 stays 1024
	 * and 1025 becomes 1032.
	 */
	static void checkRoundedKeyLength(int keyLength, BigInteger exponent) throws InvalidKeyException
	{
		checkKeyLengths((keyLength + 7) & ~7, exponent, MIN_MODLEN, Integer.MAX_VALUE);
	}

	/**
	 * Generate a public key object from the provided key
	 * specification (key material).
	 *
	 * @param	keySpec	the specification (key material) of the public key.
	 *
	 * @exception	java.security.spec.InvalidKeySpecException
	 */
	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec)
		throws InvalidKeySpecException
	{
		try
		{
			// A modulus and exponent spec is used directly, while an X.509 encoding is parsed by
			// the RSAPublicKey constructor. An InvalidKeyException from either constructor is
			// rethrown as InvalidKeySpecException with its message appended.
			if (keySpec instanceof RSAPublicKeySpec)
			{
				RSAPublicKeySpec ps = (RSAPublicKeySpec) keySpec;

				return new RSAPublicKey(ps.getModulus(), ps.getPublicExponent());
			}
			else if (keySpec instanceof X509EncodedKeySpec)
				return new RSAPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
			else
				throw new InvalidKeySpecException(strings[6]);
		}
		catch (InvalidKeyException e)
		{
			throw new InvalidKeySpecException(strings[8] + e.getMessage());
		}
	}

	/**
	 * Generate a private key object from the provided key
	 * specification (key material).
	 *
	 * @param	keySpec	the specification (key material) of the private key.
	 *
	 * @exception	java.security.spec.InvalidKeySpecException
	 */
	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
		throws InvalidKeySpecException
	{
		try
		{
			// Encoded PKCS #8 input is first parsed as a CRT key. The same encoding is parsed as a
			// plain private key only if that constructor throws, and a failure there reaches the
			// outer catch.
			if (keySpec instanceof PKCS8EncodedKeySpec)
			{
				try
				{
					// try CRT format
					return new RSAPrivateCrtKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
				}
				catch (InvalidKeyException iknfe)
				{
					// try non-CRT format
					return new RSAPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
				}
			}
			else if (keySpec instanceof RSAPrivateCrtKeySpec)
			{
				// RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so this test must stay ahead of
				// the plain spec test, or CRT specs would be built as plain keys and lose their
				// CRT fields.
				RSAPrivateCrtKeySpec crtSpec = (RSAPrivateCrtKeySpec) keySpec;

				return new RSAPrivateCrtKey(
					crtSpec.getModulus(),
					crtSpec.getPrivateExponent(),
					crtSpec.getPublicExponent(),
					crtSpec.getPrimeP(), crtSpec.getPrimeQ(),
					crtSpec.getPrimeExponentP(), crtSpec.getPrimeExponentQ(),
					crtSpec.getCrtCoefficient());
			}
			else if (keySpec instanceof RSAPrivateKeySpec)
			{
				RSAPrivateKeySpec plainSpec = (RSAPrivateKeySpec) keySpec;

				return new RSAPrivateKey(plainSpec.getModulus(), plainSpec.getPrivateExponent());
			}
			else
				throw new InvalidKeySpecException(strings[6]);
		}
		catch (InvalidKeyException e)
		{
			throw new InvalidKeySpecException(strings[8] + e.getMessage());
		}
	}

	/**
	 * Get the specification (key material) of the given key.
	 *
	 * @param	key			the key.
	 * @param	keySpecCls	identifies the specification class to return the
     *                                                  key material in.
	 *
	 * @exception	java.security.spec.InvalidKeySpecException
	 */
	@Override
	protected KeySpec engineGetKeySpec(Key key, Class keySpecCls)
		throws InvalidKeySpecException
	{
		try
		{
			// Each branch looks up two spec classes by name from the table and accepts keySpecCls
			// when it is that class or a subclass of it, taking the first match. The CRT interface
			// is tested before the plain private one because it extends it. A failed class lookup
			// surfaces as InvalidKeySpecException.
			if (key instanceof java.security.interfaces.RSAPublicKey)
			{
				Class plainSpecCls = Class.forName(strings[0]);
				Class x509SpecCls = Class.forName(strings[7]);
	
				if (plainSpecCls.isAssignableFrom(keySpecCls))
				{
					java.security.interfaces.RSAPublicKey plainKey = (java.security.interfaces.RSAPublicKey) key;
	
					return new RSAPublicKeySpec(plainKey.getModulus(), plainKey.getPublicExponent());
				}
				else if (x509SpecCls.isAssignableFrom(keySpecCls))
					return new X509EncodedKeySpec(key.getEncoded());
				else
					throw new InvalidKeySpecException(strings[6]);
			}
			else if (key instanceof java.security.interfaces.RSAPrivateCrtKey)
			{
				Class crtSpecCls = Class.forName(strings[4]);
				Class pkcs8SpecCls = Class.forName(strings[5]);
	
				if (crtSpecCls.isAssignableFrom(keySpecCls))
				{
					java.security.interfaces.RSAPrivateCrtKey crtKey = (java.security.interfaces.RSAPrivateCrtKey) key;
	
					// The arguments follow the RSAPrivateCrtKeySpec constructor, which takes the
					// public exponent before the private one. The RSAPrivateCrtKey constructor
					// calls in this package pass the private exponent first.
					return new RSAPrivateCrtKeySpec(
						crtKey.getModulus(),
						crtKey.getPublicExponent(),
						crtKey.getPrivateExponent(),
						crtKey.getPrimeP(), crtKey.getPrimeQ(),
						crtKey.getPrimeExponentP(), crtKey.getPrimeExponentQ(),
						crtKey.getCrtCoefficient());
				}
				else if (pkcs8SpecCls.isAssignableFrom(keySpecCls))
					return new PKCS8EncodedKeySpec(key.getEncoded());
				else
					throw new InvalidKeySpecException(strings[6]);
			}
			else if (key instanceof java.security.interfaces.RSAPrivateKey)
			{
				Class plainSpecCls = Class.forName(strings[1]);
				Class pkcs8SpecCls = Class.forName(strings[5]);

				if (plainSpecCls.isAssignableFrom(keySpecCls))
				{
					java.security.interfaces.RSAPrivateKey plainKey = (java.security.interfaces.RSAPrivateKey) key;

					return new RSAPrivateKeySpec(plainKey.getModulus(), plainKey.getPrivateExponent());
				}
				else if (pkcs8SpecCls.isAssignableFrom(keySpecCls))
					return new PKCS8EncodedKeySpec(key.getEncoded());
				else
					throw new InvalidKeySpecException(strings[6]);
			}
			else
				throw new InvalidKeySpecException(strings[2]);
		}
		catch (ClassNotFoundException cnf)
		{
			throw new InvalidKeySpecException(strings[3] + cnf.getMessage());
		}
	}

	/**
	 * Translate a key from an external or unknown type to a key of type
	 * RSA[Public|Private][CRT]Key.
	 */
	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		try
		{
			// Keys already of the local class are returned unchanged. Other keys are copied by
			// extracting their spec and regenerating, so they are built by the same constructors
			// as in engineGeneratePublic and engineGeneratePrivate. For a CRT key, the CRT spec is
			// cast to its superclass only to fit the parameter type, and engineGeneratePrivate
			// still takes its CRT branch.
			if (key instanceof java.security.interfaces.RSAPublicKey)
			{
				if (key instanceof RSAPublicKey)
					return key;

				return engineGeneratePublic(
					(RSAPublicKeySpec) engineGetKeySpec(
						key, RSAPublicKeySpec.class));
			}
			else if (key instanceof java.security.interfaces.RSAPrivateCrtKey)
			{
				if (key instanceof RSAPrivateCrtKey)
					return key;

				return engineGeneratePrivate(
					(RSAPrivateKeySpec) engineGetKeySpec(
						key, RSAPrivateCrtKeySpec.class));
			}
			else if (key instanceof java.security.interfaces.RSAPrivateKey)
			{
				if (key instanceof RSAPrivateKey)
					return key;

				return engineGeneratePrivate(
					(RSAPrivateKeySpec) engineGetKeySpec(
						key, RSAPrivateKeySpec.class));
			}
			else
				throw new InvalidKeyException(strings[15]);
		}
		catch (InvalidKeySpecException e)
		{
			// Spec failures, including unsupported spec requests, become InvalidKeyException with
			// the original message appended.
			throw new InvalidKeyException(strings[14] + e.getMessage());
		}
	}

	private static final String[] strings;

	/**
	 * Fills the 18-entry strings table. Each pass XORs the characters of holder with a key that
	 * repeats every five characters, interns the result and stores it at position. The switch on
	 * next_state then moves position forward by one: the default case stores index 0 on the first
	 * pass, and state 16 stores index 17 and ends the loop.
	 */
	static
	{
		String[] localStrings = new String[18];
		int next_state = -1;
		int position = 0;
		String holder = "";
		do
		{
			// XOR-decode the current entry
			char[] charArray = holder.toCharArray();
			int count = charArray.length;
			for (int j = 0; j < count; ++j)
			{
				int keyVar = 0;
				switch (j % 5)
				{
					case 0:
						keyVar = 115;
						break;
					case 1:
						keyVar = 58;
						break;
					case 2:
						keyVar = 125;
						break;
					case 3:
						keyVar = 47;
						break;
					default:
						keyVar = 66;
				}
				charArray[j] = (char) (charArray[j] ^ keyVar);
			}
			String string = new String(charArray).intern();
			switch (next_state)
			{
				case 0:
					localStrings[position] = string;
					position = 2;
					holder = "";
					next_state = 1;
					continue;
				case 1:
					localStrings[position] = string;
					position = 3;
					holder = "";
					next_state = 2;
					continue;
				case 2:
					localStrings[position] = string;
					position = 4;
					holder = "";
					next_state = 3;
					continue;
				case 3:
					localStrings[position] = string;
					position = 5;
					holder = "";
					next_state = 4;
					continue;
				case 4:
					localStrings[position] = string;
					position = 6;
					holder = "";
					next_state = 5;
					continue;
				case 5:
					localStrings[position] = string;
					position = 7;
					holder = "";
					next_state = 6;
					continue;
				case 6:
					localStrings[position] = string;
					position = 8;
					holder = "";
					next_state = 7;
					continue;
				case 7:
					localStrings[position] = string;
					position = 9;
					holder = "";
					next_state = 8;
					continue;
				case 8:
					localStrings[position] = string;
					position = 10;
					holder = "";
					next_state = 9;
					continue;
				case 9:
					localStrings[position] = string;
					position = 11;
					holder = "";
					next_state = 10;
					continue;
				case 10:
					localStrings[position] = string;
					position = 12;
					holder = "";
					next_state = 11;
					continue;
				case 11:
					localStrings[position] = string;
					position = 13;
					holder = "";
					next_state = 12;
					continue;
				case 12:
					localStrings[position] = string;
					position = 14;
					holder = "";
					next_state = 13;
					continue;
				case 13:
					localStrings[position] = string;
					position = 15;
					holder = "";
					next_state = 14;
					continue;
				case 14:
					localStrings[position] = string;
					position = 16;
					holder = "";
					next_state = 15;
					continue;
				case 15:
					localStrings[position] = string;
					position = 17;
					holder = "";
					next_state = 16;
					continue;
				case 16:
					localStrings[position] = string;
					break;
				default:
					localStrings[position] = string;
					position = 1;
					holder = "";
					next_state = 0;
					continue;
			}
			break;
		}
		while (true);
		strings = localStrings;

		// The property named by entry 16 is read with entry 17 as its default. The restriction is
		// therefore on when the property is unset or equals entry 17 ignoring case, and off for
		// any other value. The read runs inside doPrivileged, so callers without permission to
		// read properties do not cause it to fail.
		restrictExponent = strings[17].equalsIgnoreCase(AccessController.doPrivileged(new GetPropertyAction(strings[16], strings[17])));
		// Created after strings and restrictExponent are set, because the factory's methods read
		// both.
		instance = new RSAKeyFactory();
	}
}

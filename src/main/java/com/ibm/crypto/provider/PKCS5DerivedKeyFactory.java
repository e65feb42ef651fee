/*
 * Serves as the secret-key factory for PKCS#5-derived keys: generating a key builds a
 * PKCS5DerivedKey from a PKCS5DerivedKeySpec, whose constructor runs the derivation at once.
 * Getting a spec goes the other way, parsing the key's encoded bytes as a DER stream and
 * rebuilding a spec from its fields. Translating a key that is not a PKCS5DerivedKey chains the
 * two, so it passes only if its encoding parses and its fields satisfy the spec constructor's
 * checks. Parse failures surface as InvalidKeySpecException, or InvalidKeyException when
 * translating, with a message taken from the static strings table.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * This class implements SecretKeyFactorySpi for PKCS#5 derived key.
 * 
 */
public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi {

	/**
	 * Constructs a new <code>PKCS5DerivedKeyFactory</code>.
	 */
	public PKCS5DerivedKeyFactory() {
		// Each construction first calls IBMJCE.verifySelfIntegrity and refuses to build a factory
		// when it returns false.
		if (!IBMJCE.verifySelfIntegrity(getClass()))
			throw new SecurityException(strings[7]);

	}

	protected SecretKey engineGenerateSecret(KeySpec keySpec) 
		throws InvalidKeySpecException {
		if (keySpec == null || ! (keySpec instanceof PKCS5DerivedKeySpec))
			throw new InvalidKeySpecException(strings[2]);
		// The spec is used as given; PKCS5DerivedKey's constructor performs the derivation and
		// throws InvalidKeySpecException if the derivation yields no key.
		return new PKCS5DerivedKey((PKCS5DerivedKeySpec)keySpec);
	}

    /**
     * Obtains a specification of this key, as a <code>KeySpec</code>
     * (or a subclass thereof). It is expected that the key supports this
     * operation. The class argument specifies the specification class to
     * return.
     *
     * @param key the key requested.
     * @param keySpec the requested type of key specification.
     *
     * @exception InvalidKeySpecException if the requested key specification is
     * inappropriate for this key.
     * @return a specification of this key.
     */
	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
		throws InvalidKeySpecException 
    {
		try {
			if (key == null || 
				! (key instanceof SecretKey) || 
				! (key.getFormat().equalsIgnoreCase(strings[3]))) {
				throw new InvalidKeySpecException(strings[1]);
			}
			// The requested spec class must be assignable to the class loaded by this name; if the
			// lookup fails, the catch at the end of the method turns it into
			// InvalidKeySpecException.
			Class pbeSpecClass = Class.forName(strings[5]);
			if (keySpec == null || ! pbeSpecClass.isAssignableFrom(keySpec))
				throw new InvalidKeySpecException(strings[2]);
	
			PKCS5DerivedKeySpec pbeSpec;
			byte[] encodedKey = key.getEncoded();
	
			byte[] pwd;
			byte[] salt;
			int iCount;
			int keyLen;
			String encr;
	
			DerInputStream in;
			try {
				in = new DerInputStream(encodedKey);
				// Fields are read in the order PKCS5DerivedKey.getEncodedKey writes them (key
				// bits, password, salt, iteration count, key length, function name); the key bits
				// are skipped because the spec does not carry them.
				in.getOctetString();
			} catch (IOException ioe) {
				throw new InvalidKeySpecException(strings[4]);
			}
			try {
				pwd = in.getOctetString();
			} catch (IOException ioe) {
				throw new InvalidKeySpecException(strings[4]);
			}
			// Each byte is masked to 7 bits to turn it back into a char, matching how
			// PKCS5DerivedKey narrows password chars to bytes; for example, byte 0x41 becomes 'A'.
			char[] tmpPwd = new char[pwd.length];
			for (int i = 0; i < tmpPwd.length; i++)
				tmpPwd[i] = (char)(pwd[i] & 0x007F);
			try {
				salt = in.getOctetString();
			} catch (IOException ioe) {
				throw new InvalidKeySpecException(strings[4]);
			}
			try {
				iCount = (in.getInteger()).intValue();
			} catch (IOException ioe) {
				throw new InvalidKeySpecException(strings[4]);
			}
			try {
				keyLen = (in.getInteger()).intValue();
			} catch (IOException ioe) {
				throw new InvalidKeySpecException(strings[4]);
			}
			try {
				encr = in.getDerValue().getPrintableString();
			} catch (IOException ioe) {
				throw new InvalidKeySpecException(strings[4]);
			}
	
			pbeSpec = new PKCS5DerivedKeySpec(tmpPwd, salt, iCount, keyLen, encr);
			// The spec constructor clones the password, so clearing these temporary copies leaves
			// the returned spec intact.
			Arrays.fill(tmpPwd, ' ');
			Arrays.fill(pwd, (byte)0);
			return pbeSpec;
		} catch (ClassNotFoundException cnfe) {
			// The class-lookup failure message is appended after the table string.
			throw new InvalidKeySpecException(strings[6] + cnfe.getMessage());
		}
	}

	protected SecretKey engineTranslateKey(SecretKey key) 
		throws InvalidKeyException 
	{
		try {
			if (key == null)
				throw new InvalidKeyException(strings[1]);
			// Any other SecretKey is round-tripped through its spec, so it must pass the same
			// format and parameter checks as a newly generated key.
			if (key instanceof PKCS5DerivedKey)
				return key;                           /* key is already valid */
			PKCS5DerivedKeySpec ks = (PKCS5DerivedKeySpec)
								engineGetKeySpec(key, PKCS5DerivedKeySpec.class);
			return engineGenerateSecret(ks);	        /* key is valid */
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(strings[0] + e.getMessage());
		}
	}

	private static final String[] strings;
	// Decodes the XOR-masked message strings.
	static {
		// Each loop pass XORs the characters of text with a mask chosen by index mod 5, interns
		// the result into the next slot, and advances i from -1 up to 6, so exactly eight entries
		// are filled before break decode ends the loop.
		String[] decoded = new String[8];
		int total = 0;
		int i = -1;
		String text = "";
		decode:
		while (true) {
			int length, index, mask;
			char[] chars = text.toCharArray();
			for (index=0, length = chars.length; length > index; index++) {
				switch(index%5) {
					case 0:
						mask = 0x0071; break;
					case 1:
						mask = 0x002F; break;
					case 2:
						mask = 0x0065; break;
					case 3:
						mask = 0x0050; break;
					default:
						mask = 0x0053;
				}
				chars[index]^=mask;
			}
			text = new String(chars);
			switch(i) {
				case 0:
					decoded[total++] = text.intern();
					text = "";
					i = 1;
					break;
				case 1:
					decoded[total++] = text.intern();
					text = "";
					i = 2;
					break;
				case 2:
					decoded[total++] = text.intern();
					text = "";
					i = 3;
					break;
				case 3:
					decoded[total++] = text.intern();
					text = "";
					i = 4;
					break;
				case 4:
					decoded[total++] = text.intern();
					text = "";
					i = 5;
					break;
				case 5:
					decoded[total++] = text.intern();
					text = "";
					i = 6;
					break;
				case 6:
					decoded[total++] = text.intern();
					break decode;
				default:
					decoded[total++] = text.intern();
					text = "";
					i = 0;
			}
		}
		strings = decoded;
	}
}

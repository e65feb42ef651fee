package com.ibm.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * This class specifies a PKCS#5 derived key.
 * 
 */
public class PKCS5DerivedKeySpec implements KeySpec {

	private char[] password;
	private byte[] salt;
	private int iterationCount;
	private int keyLength;
	private String encryptionFunction;

	/**
	 * Constructs a new <code>PKCS5DerivedKeySpec</code>.
	 * @param pwd the password.
	 * @param saltArg the salt.
	 * @param icount the iteration count.
	 * @param keyLen the number of bits of the key.
	 * @param encrFunc the encryption function used to derive the key.
	 * @exception IllegalArgumentException if the password, salt or 
	 *            encryption function is <code>null</code> or empty, or if
	 *            the salt has an unsuitable length, or if the iteration
	 *            count is less than 1, or if the key length is larger than
	 *            what the encryption function can produce.
	 */
	public PKCS5DerivedKeySpec(char[] pwd, byte[] saltArg, int icount, int keyLen,  
							   String encrFunc) {
		if (pwd == null || pwd.length == 0)
			throw new IllegalArgumentException(strings[6]);
		password = pwd.clone();
		if (encrFunc == null || encrFunc.length() == 0)
			throw new IllegalArgumentException(strings[7]);
		encryptionFunction = new String(encrFunc);
		if (saltArg == null) {
			throw new IllegalArgumentException(strings[5]);
		} else if (encryptionFunction.equals(strings[2]) ||
				   encryptionFunction.equals(strings[1]) ||
				   encryptionFunction.equals(strings[10])) {
			if (saltArg.length != 8)
				throw new IllegalArgumentException(strings[9]);
		} else if (saltArg.length < 8) {
			throw new IllegalArgumentException(strings[8]);
		}
		salt = saltArg;
		if (icount < 1)
			throw new IllegalArgumentException(strings[4]);
		iterationCount = icount;
		if ((keyLen > 128) && (encryptionFunction.equals(strings[2]) || 
			encryptionFunction.equals(strings[1])))
			throw new IllegalArgumentException(strings[0]+keyLen+strings[3]+
				encryptionFunction+"");
		else if ((keyLen > 160) && (encryptionFunction.equals(strings[10])))
			throw new IllegalArgumentException(strings[0]+keyLen+strings[3]+
				encryptionFunction+"");
		else
			keyLength = keyLen / 8;
	}

	/**
	 * Get the standard name of the algorithm of the derived key.
	 * @return always <code>null</code>.
	 */  
	public final String getAlgorithm() {
		return null;
	}

	/**
	 * Get the name of the function used to derive the key.
	 * @return the name of the function, represented as a <code>String</code>.
	 */  
	public final String getEncryptionFunction() {
		return new String(encryptionFunction);
	}

	/**
	 * Gets a copy of the password for the derived key specified in the
	 * constructor.
	 */
	public final synchronized char[] getPassword() {
		return password.clone();
	}

	/**
	 * Gets the salt value of the  derived key specified in the constructor.
	 */
	public final byte[] getSalt() {
		return salt.clone();
	}

	/**
	 * Gets the iteration count for the  derived key specified in the constructor.
	 */
	public final int getIterationCount() {
		return iterationCount;
	}

	/**
	 * Gets the key length (in bytes) for  the derived key specified in the 
	 * constructor.
	 */
	public final int getKeyLength() {
		return keyLength;
	}

	protected void finalize() {
		if (password != null) {
			Arrays.fill(password, ' ');
			password = null;
		}
	}

	private static final String[] strings;
	// Decodes the XOR-masked message strings.
	static {
		String[] decoded = new String[11];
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
						mask = 0x0075; break;
					case 1:
						mask = 0x0061; break;
					case 2:
						mask = 0x0037; break;
					case 3:
						mask = 0x003B; break;
					default:
						mask = 0x004E;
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
					text = "";
					i = 7;
					break;
				case 7:
					decoded[total++] = text.intern();
					text = "";
					i = 8;
					break;
				case 8:
					decoded[total++] = text.intern();
					text = "";
					i = 9;
					break;
				case 9:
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

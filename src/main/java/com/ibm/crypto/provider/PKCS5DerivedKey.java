package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents a Secret Key derived using the PKCS#5 algorithm.
 * 
 */
class PKCS5DerivedKey implements javax.crypto.SecretKey {

	static final long serialVersionUID = 463050993315590179L;

	private String IBM_PROVIDER = strings[3];

	/** The bits of the derived key. Must be zeroized. */
	private byte[] key;
	/** The password used to derive the key. Must be zeroized. */
	private byte[] pwd;
	/** The salt used to derive the key. */
	private byte[] salt;
	/** The iteration count used to derive the key. */
	private int iCount;
	/** The number of bytes of the derived key. */
	private int keyLen;
	/** The name of the algorithm used to derive the key. */
	private String encrFunction;
	/** The name of the algorithm of the derived key. */
	private String algorithm;
	private Mac prf;

	public PKCS5DerivedKey(PKCS5DerivedKeySpec keyspec) 
		throws InvalidKeySpecException {
		char[] pwdChar = keyspec.getPassword();
		pwd = new byte[pwdChar.length];
		for (int i = 0; i < pwdChar.length; i++)
			pwd[i] = (byte)(pwdChar[i] & 0x007F);
		Arrays.fill(pwdChar, ' ');
		salt = keyspec.getSalt();
		iCount = keyspec.getIterationCount();
		keyLen = keyspec.getKeyLength();
		encrFunction = keyspec.getEncryptionFunction();
		algorithm = keyspec.getEncryptionFunction();
		if (encrFunction.equals(strings[1]) ||
			encrFunction.equals(strings[5]) ||
			encrFunction.equals(strings[4]))
			key = deriveKeyPbkdf1();
		else
			key = deriveKeyPbkdf2();
		if (key == null)
			throw new InvalidKeySpecException(strings[2]);
	}

	/**
	 * Get the standard name of the algorithm of this key.
	 * @return always <code>null</code>.
	 */  
	public String getAlgorithm() {
		return null;
	}

	/**
	 * Get the name of the function used to derive the bits of the key.
	 * @return the name of the function, represented as a <code>String</code>.
	 */  
	public String getEncryptionFunction() {
		return new String(encrFunction);
	}

	/**
	 * Returns a copy of the bits of this key.
	 * 
	 * @return the bits of the key. The caller should zeroize them after use.
	 */
	public synchronized byte[] getEncoded() {
		return key.clone();
	}

	/**
	 * Returns the name of the encoding format of this secret key.
	 */
	public String getFormat() {
		return strings[0];
	}

	protected void finalize() {
		if (key != null) {
			Arrays.fill(key, (byte)0);
			key = null;
		}
		if (pwd != null) {
			Arrays.fill(pwd, (byte)0);
			pwd = null;
		}
	}

	public synchronized byte[] getEncodedKey(){
		DerOutputStream out = new DerOutputStream();
		try {
			out.putOctetString(key);
			out.putOctetString(pwd);
			out.putOctetString(salt);
			out.putInteger(BigInteger.valueOf(iCount));
			out.putInteger(BigInteger.valueOf(keyLen));
			out.putPrintableString(encrFunction);
		} catch (IOException ioe) {
			return null;
		}
		return out.toByteArray();
	}

    /**
     * Compares this key with the specified object for equality.
     *
     * @param  other the object to which this key to be compared for equality. 
     * @return <code>true</code> if the specified object is equal to this key;
     *         <code>false</code> otherwise.
     */
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof SecretKey))
            return false;
		byte[] otherEncoded = ((SecretKey)other).getEncoded();
		boolean result = MessageDigest.isEqual(getEncoded(), otherEncoded);
		Arrays.fill(otherEncoded, (byte)0);
		return result;
	}

    /**
     * Calculates a hashcode for this key from the index-weighted bytes of
	 * the key and the salt (skipping the first byte of each), the iteration
	 * count, the key length and the lower-case name of the function.
     *
     * @return the hash code for this key.
     */
	public int hashCode() {
		int k = 0;
		for (int i = 1; i < key.length; i++) {
			k += key[i] * i;
		}
		for (int i = 1; i < salt.length; i++) {
			k += salt[i] * i;
		}
		return k ^ iCount ^ keyLen ^ getEncryptionFunction().toLowerCase().hashCode();
	}

	/**
	 * Private method that derives the key using the PKCS#5 algorithm
	 * (PBKDF1).
	 * @return the bits of the key, or <code>null</code> on failure.
	 *         The returned key must be zeroized after use.
	 */
	private byte[] deriveKeyPbkdf1() {
		byte[] t0 = new byte[pwd.length + salt.length];
		System.arraycopy(pwd, 0, t0, 0, pwd.length);
		System.arraycopy(salt, 0, t0, pwd.length, salt.length);

		MessageDigest md;
		try {
			md = MessageDigest.getInstance(encrFunction, IBM_PROVIDER);
		} catch (Exception e) {
			try {
				md = MessageDigest.getInstance(encrFunction);
			} catch (Exception ex) {
				return null;
			}
		}
		// T1 = Hn(P || S)
		md.update(t0);
		byte[] t1 = md.digest();
		// Tj = Hn(Tj-1)
		for (int j = 1; j < iCount; j++) {
			md.update(t1);
			t1 = md.digest();
		}
		// destroy intermediate values
		Arrays.fill(t0, (byte)0);
		byte[] key = new byte[keyLen];
		System.arraycopy(t1, 0, key, 0, keyLen);
		return key;
	}

	private byte[] deriveKeyPbkdf2() 
		throws InvalidKeySpecException 
	{
		try {
			prf = Mac.getInstance(encrFunction);
		} catch (NoSuchAlgorithmException e) {
			InvalidKeySpecException e2 = new InvalidKeySpecException();
			e2.initCause(e);
			throw e2;
		}
		byte[] key = new byte[keyLen];
		try {
			int hLen = prf.getMacLength();
			int l = (keyLen + hLen - 1) / hLen;
			int r = keyLen - (l - 1) * hLen;
			int k;
			byte[] U = new byte[hLen];
			byte[] T_i = new byte[hLen];
			SecretKeySpec ks = new SecretKeySpec(pwd, prf.getAlgorithm());
			prf.init(ks);
			byte[] intData = new byte[4];
			for (int i = 1; i <= l; i++) {
				prf.update(salt);
				intData[3] = (byte)(i);
				intData[2] = (byte)((i >> 8) & 0x00FF);
				intData[1] = (byte)((i >> 16) & 0x00FF);
				intData[0] = (byte)((i >> 24) & 0x00FF);
				prf.update(intData);
				// U_1
				prf.doFinal(U, 0);
				System.arraycopy(U, 0, T_i, 0, U.length);
				for (int j = 2; j <= iCount; j++) {
					// U_j
					prf.update(U);
					prf.doFinal(U, 0);
					for (k = 0; k < U.length; k++)
						T_i[k] ^= U[k];
				}
				if (i == l)
					System.arraycopy(T_i, 0, key, (i - 1) * hLen, r);
				else
					System.arraycopy(T_i, 0, key, (i - 1) * hLen, hLen);
			}
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(strings[6]);
		}
		return key;
	}

	private static final String[] strings;
	// Decodes the XOR-masked message strings.
	static {
		String[] decoded = new String[7];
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
						mask = 0x0039; break;
					case 1:
						mask = 0x0003; break;
					case 2:
						mask = 0x0016; break;
					case 3:
						mask = 0x0065; break;
					default:
						mask = 0x0028;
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

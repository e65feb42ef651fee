/*
 * Protects keystore keys with a password: private keys become DER-encoded EncryptedPrivateKeyInfo
 * blobs under one of two password-based triple DES schemes, and other keys are serialized into a
 * SealedObject. recoverPrivateKey picks the scheme from the algorithm OID. A third OID is accepted
 * only on recovery and is handled by unmaskData's digest-chained XOR with a trailing check digest.
 * Every path derives its key from the same password array passed to the constructor. The algorithm
 * OIDs, provider name and messages all come from a string table that the static initializer builds
 * before any instance exists.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.NotSerializableException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Protects keys of a keystore with a password.
 * Private keys are wrapped into an <CODE>EncryptedPrivateKeyInfo</CODE>,
 * other keys are sealed into a <CODE>SealedObject</CODE>. Both can be
 * recovered again with the same password.
 **/
final class KeyProtector
{
	/**
	 * Thirteen strings copied from the unmasked table in the static block, indexed 0..12 and used
	 * as provider names, algorithm names and exception messages.
	 */
	private static final String strings[];

	/**
	 * OID that sends recovery to unmaskData instead of a cipher; no method here produces data
	 * under it.
	 */
	private static final String customOid;
	private static final String md5TripleDesOid;
	private static final String sha3DesOid;
	/**
	 * PBE iteration count written into every salt spec produced here; decryption instead reads the
	 * count stored with the data.
	 */
	private static final int iterationCount = 10000;
	/**
	 * Taken as the output size of the digest used in unmaskData; the seed, each mask block and the
	 * trailing check are this many bytes.
	 */
	private static final int digestLength = 20;
	/**
	 * Held by reference, not copied, so a caller who later clears the array changes every key
	 * derived afterwards.
	 */
	private char[] password;
	/**
	 * Non-null only while unmaskData runs; it is zeroed and dropped before that method's final
	 * digest check.
	 */
	private byte[] passwordBytes;
	/**
	 * Resolved once from strings[2] in the static block; Security.getProvider returns null when no
	 * provider of that name is installed.
	 */
	private static Provider provider;

/**
 * Create a private key protector instance for protecting keys like these
 * in a keystore.
 */
	KeyProtector ( char password[] )
	{
		// A null password fails at once rather than at the first protect or recover call.
		if (password == null)
			throw new IllegalArgumentException(strings[8]);
		this.password = password;
	}
/**
 * Clean the internal key array.
 */
	protected void finalize()
	{
		// Zeroes any leftover byte form of the password before the object is collected.
		if (passwordBytes != null) {
			Arrays.fill(passwordBytes, (byte)0);
			passwordBytes = null;
		}
	}
/**
 * Encrypts (protects) a <CODE>PrivateKey</CODE> with the password based
 * MD5 and triple DES cipher.
 * @param privKey the <CODE>PrivateKey</CODE> to protect.
 * @return the DER encoded <CODE>EncryptedPrivateKeyInfo</CODE>.
 */
	byte[] encryptWithMd5 ( PrivateKey privKey )
    throws Exception
	{
		SecureRandom random;
		try {
			// Falls back to the default SecureRandom when the named algorithm is not available.
			random = SecureRandom.getInstance(strings[6]);
		}
		catch (NoSuchAlgorithmException e) {
			random = new SecureRandom();
		}
		// Fresh random salt on every call, so protecting the same key twice gives different
		// output.
		byte salt[] = new byte[8];
		random.nextBytes(salt);
		// The TripleDES Key derivation uses an 8 byte salt
		PBEParameterSpec pbeParam = new PBEParameterSpec(salt, iterationCount);
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
		// The key algorithm name strings[5] must match the one used in the MD5 branch of
		// recoverPrivateKey, or decryption derives a different key.
		PBEKey pbeKey = new PBEKey(pbeKeySpec, strings[5]);
		Arrays.fill(pbeKeySpec.getPassword(), ' ');
		PBEWithMD5AndTripleDESCipher cipher;
		cipher = new PBEWithMD5AndTripleDESCipher();
		cipher.engineInit(Cipher.ENCRYPT_MODE, pbeKey, pbeParam, null);
		// The key's own encoding is what gets encrypted; recovery later parses the decrypted bytes
		// as a PrivateKeyInfo.
		byte encryptedKeyParaBlobbyB[] = privKey.getEncoded();
		encryptedKeyParaBlobbyB =
			cipher.engineDoFinal(encryptedKeyParaBlobbyB, 0, encryptedKeyParaBlobbyB.length);
		// Salt and iteration count are encoded as the algorithm parameters so recovery can rebuild
		// the same PBE spec.
		PBEParameters params = new PBEParameters();
		params.engineInit(pbeParam);
		
		// The OID stored here is what recoverPrivateKey compares to choose its decryption branch.
		AlgorithmId pbeAlgId =
		  new AlgorithmId(md5TripleDesOid, params.engineGetEncoded());
		EncryptedPrivateKeyInfo pki =
			new EncryptedPrivateKeyInfo(pbeAlgId, encryptedKeyParaBlobbyB);

		DerOutputStream out = new DerOutputStream();
		pki.encode(out);
		return out.toByteArray();
	}

/**
 * Encrypts a <CODE>PrivateKey</CODE> with the password based SHA and
 * three key triple DES cipher.
 * @param privKey the <CODE>PrivateKey</CODE> to encrypt.
 * @return the DER encoded <CODE>EncryptedPrivateKeyInfo</CODE>.
 */
	byte[] encryptWithSha3Des (PrivateKey privKey) throws Exception
	{
		SecureRandom random;
		try {
			random = SecureRandom.getInstance(strings[6]);
		}
		catch (NoSuchAlgorithmException e) {
			random = new SecureRandom();
		}
		byte salt[] = new byte[8];
		random.nextBytes(salt);
		// The TripleDES Key derivation uses an 8 byte salt
		PBEParameterSpec pbeParam = new PBEParameterSpec(salt, iterationCount);
		PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
		// Uses strings[3], the name the SHA branch of recoverPrivateKey also uses; otherwise
		// identical to encryptWithMd5 except for the cipher and OID.
		PBEKey pbeKey = new PBEKey(pbeKeySpec,strings[3]);
		Arrays.fill(pbeKeySpec.getPassword(), ' ');
		PBEWithSHAAnd3KeyTripleDESCipher cipher;
		cipher = new PBEWithSHAAnd3KeyTripleDESCipher();
		cipher.engineInit(Cipher.ENCRYPT_MODE, pbeKey, pbeParam, null);
		byte encryptedKeyParaBlobbyB[] = privKey.getEncoded();
		encryptedKeyParaBlobbyB = cipher.engineDoFinal(encryptedKeyParaBlobbyB, 0,
			encryptedKeyParaBlobbyB.length);
		PBEParameters params = new PBEParameters();
		params.engineInit(pbeParam);
		
		AlgorithmId pbeAlgId =
		  new AlgorithmId(sha3DesOid, params.engineGetEncoded());
		EncryptedPrivateKeyInfo pki =
			new EncryptedPrivateKeyInfo(pbeAlgId, encryptedKeyParaBlobbyB);
		DerOutputStream out = new DerOutputStream();
		pki.encode(out);
		return out.toByteArray();
	}
/**
 * Decrypts (recovers) a <CODE>PrivateKey</CODE> from its <CODE>EncryptedPrivateKeyInfo</CODE>.
 * The protection algorithm is chosen by the algorithm identifier of the
 * <CODE>EncryptedPrivateKeyInfo</CODE>.
 * @param epki the <CODE>EncryptedPrivateKeyInfo</CODE>.
 * @return the recovered private key.
 */

	Key recoverPrivateKey(EncryptedPrivateKeyInfo epki)
	throws
		UnrecoverableKeyException,
		NoSuchAlgorithmException
	{
		try {
			PBEParameterSpec pbeSpec;
			String encryptedAlg =
				epki.getAlgorithmId().getOID().toString();
			byte[] encryptedKey;
			// Compared in order: the custom masking OID, then the MD5 scheme, then the SHA scheme;
			// any other OID is rejected.
			if (encryptedAlg.equals(customOid)) {
				encryptedKey = unmaskData(epki.getEncryptedData());
			}
			else if (encryptedAlg.equals(md5TripleDesOid)) {
				PBEParameters pbeParams = new PBEParameters();
				// Decodes the salt and iteration count stored beside the ciphertext and converts
				// them to a PBEParameterSpec of the class named by strings[1].
				pbeParams.engineInit(epki.getAlgorithmId().getParameters());
				pbeSpec = (PBEParameterSpec)
					pbeParams.engineGetParameterSpec(
					Class.forName(strings[1]));
				PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
				PBEKey pbeKey = new PBEKey(pbeKeySpec, strings[5]);
				Arrays.fill(pbeKeySpec.getPassword(), ' ');
				PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
				cipher.engineInit(Cipher.DECRYPT_MODE, pbeKey, pbeSpec, null);
				// A wrong password usually surfaces here as BadPaddingException, which the catch
				// below turns into UnrecoverableKeyException.
				encryptedKey = cipher.engineDoFinal(epki.getEncryptedData(), 0,
					epki.getEncryptedData().length);
			}
			else if (encryptedAlg.equals(sha3DesOid)) {
				PBEParameters pbeParams = new PBEParameters();
				pbeParams.engineInit(epki.getAlgorithmId().getParameters());
				pbeSpec = (PBEParameterSpec)
					pbeParams.engineGetParameterSpec(
					Class.forName(strings[1]));
				PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
				PBEKey pbeKey = new PBEKey(pbeKeySpec, strings[3]);
				Arrays.fill(pbeKeySpec.getPassword(), ' ');
				PBEWithSHAAnd3KeyTripleDESCipher cipher = new PBEWithSHAAnd3KeyTripleDESCipher();
				cipher.engineInit(Cipher.DECRYPT_MODE, pbeKey, pbeSpec, null);
				encryptedKey = cipher.engineDoFinal(epki.getEncryptedData(), 0,
					epki.getEncryptedData().length);
			}
			else
				throw
					new UnrecoverableKeyException(strings[4]);
			// The decrypted bytes are parsed only to learn the key's algorithm OID; the variable
			// is reused to hold that OID.
			PrivateKeyInfo pki = new PrivateKeyInfo(encryptedKey);
			encryptedAlg = pki.getAlgorithmId().getOID().toString();
			KeyFactory keyFactory = null;
			try {
				// Tries the provider named strings[2] first; only a missing algorithm there leads
				// to the second provider strings[0].
				keyFactory = KeyFactory.getInstance(
					encryptedAlg,
					strings[2]);
			}
			catch (NoSuchAlgorithmException e) {
				try {
					keyFactory = KeyFactory.getInstance(
						encryptedAlg,
						strings[0]);
				}
				catch (NoSuchProviderException e2) {
					// no such algorithm/provider found
				}
			}
			catch (NoSuchProviderException e) {
				// A missing first provider is treated as a configuration error and raised
				// unchecked, not as an unrecoverable key.
				throw
					new RuntimeException( e.getMessage() );
			}
			// The whole decrypted encoding is handed to the key factory to build the PrivateKey.
			PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(encryptedKey);
			return keyFactory.generatePrivate(pkcs8KeySpec);
		}
		catch (IOException ioe) {
			// Each checked failure from decoding, decryption or key building is rethrown as
			// UnrecoverableKeyException carrying only the original message.
			throw new UnrecoverableKeyException(
				ioe.getMessage());
		}
		catch (ClassNotFoundException cnfe) {
			throw new UnrecoverableKeyException(
				cnfe.getMessage());
		}
		catch (NoSuchPaddingException nspe) {
			throw new UnrecoverableKeyException(
				nspe.getMessage());
		}
		catch (IllegalBlockSizeException ibse) {
			throw new UnrecoverableKeyException(
				ibse.getMessage());
		}
		catch (InvalidParameterException ipe) {
			throw new UnrecoverableKeyException(
				ipe.getMessage());
		}
		catch (InvalidAlgorithmParameterException iapa) {
			throw new UnrecoverableKeyException(
				iapa.getMessage());
		}
		catch (InvalidParameterSpecException ipe) {
			throw new UnrecoverableKeyException(
				ipe.getMessage());
		}
		catch (InvalidKeyException ike) {
			throw new UnrecoverableKeyException(
				ike.getMessage());
		}
		catch (InvalidKeySpecException ikse) {
			throw new UnrecoverableKeyException(
				ikse.getMessage());
		}
		catch (BadPaddingException bpe) {
			throw new UnrecoverableKeyException(
				bpe.getMessage());
		}
	}
/**
 * Unmasks the <CODE>encryptedData</CODE> private key stream with a keystream
 * derived from the password by chained message digests, then checks the
 * trailing digest over password and recovered data.
 * The data is laid out as: digest-sized seed, masked data, digest.
 * @param encryptedData the data of the private key to unmask.
 * @return the unmasked private key bytes.
 */
    byte[] unmaskData(byte[] encryptedData)
	throws UnrecoverableKeyException, NoSuchAlgorithmException
	{
		MessageDigest messageDigest;
		try {
			// Digest strings[11] is looked up with the same provider order as the key factory:
			// strings[2], then strings[0] if the algorithm is missing there.
			messageDigest =
				MessageDigest.getInstance(strings[11], strings[2]);
		}
		catch (NoSuchProviderException e) {
			throw new RuntimeException( e.getMessage() );
		}
		catch (NoSuchAlgorithmException e) {
			try {
				messageDigest =
					MessageDigest.getInstance(strings[11], strings[0]);
			}
			catch (NoSuchProviderException err1) {
				throw
					new NoSuchAlgorithmException(strings[10]);
			}
		}
		// The first digestLength bytes are the seed that starts the mask chain.
		byte[] digestIn = new byte[digestLength];
		System.arraycopy(encryptedData, 0, digestIn, 0, digestLength);
		// Input is expected to hold at least two digests' worth of bytes; for a 95-byte input this
		// gives 95 - 20 - 20 = 55 masked bytes.
		int maskDataSize = encryptedData.length - digestLength - digestLength;
		// Rounds up: 55 / 20 = 2 with remainder 15, so 3 passes are needed.
		int count = maskDataSize / digestLength;
		if ((maskDataSize % digestLength) != 0)
		  count++;
		byte[] maskData =
		  new byte[maskDataSize];
		System.arraycopy(encryptedData, digestLength, maskData, 0,  maskDataSize);
		byte[] xorKey =
		  new byte[maskData.length];
// convert the password to its byte representation
		passwordBytes = new byte[password.length * 2];
		// Each char becomes two bytes, high byte first, so 'A' (0x0041) yields 0x00 then 0x41.
		for (int i=0, j=0; i<password.length; i++) {
			passwordBytes[j++] = (byte) (password[i] >> 8);
			passwordBytes[j++] = (byte) (password[i] >> 0);
		}

		// Pass one hashes password bytes plus the seed; every later pass hashes password bytes
		// plus the previous digest.
		byte[] xor = digestIn;// feed the vector for XOR masking
		int xorOffSet = 0;
		for (int i1=0; i1<count; i1++) {
			messageDigest.update(passwordBytes);
			messageDigest.update(xor);
			xor = messageDigest.digest();
			messageDigest.reset();
			// All passes but the last copy a full digest; with 55 masked bytes the third pass
			// copies only 55 - 40 = 15 bytes.
			if (i1 < count-1)
				System.arraycopy(xor, 0, xorKey, xorOffSet, xor.length);
			else
				System.arraycopy(xor, 0, xorKey, xorOffSet,
				  xorKey.length - xorOffSet);
			xorOffSet += digestLength; // one digest length per pass
		}
		// XORing with the same keystream undoes the masking byte by byte.
		byte[] recoverData = new byte[maskData.length];
		for (int i=0; i<recoverData.length; i++)
			recoverData[i] = (byte) (maskData[i] ^ xorKey[i]);
		// The check digest covers the password bytes followed by the recovered data, so a wrong
		// password or altered data gives a mismatch.
		messageDigest.update(passwordBytes);
		// Password bytes are cleared before the comparison, so a failed check leaves no byte copy
		// in the field.
		Arrays.fill(passwordBytes, (byte)0);
		passwordBytes = null;
		messageDigest.update(recoverData); // check the trailing digest
		byte[] digestOut = messageDigest.digest();
		messageDigest.reset();
		// Compared against the last digestLength bytes of the input, which start right after the
		// seed and masked data.
		for (int i=0; i<digestOut.length; i++)
			if (digestOut[i] != encryptedData[digestLength + maskDataSize + i])
				throw new UnrecoverableKeyException(strings[12]);
		return recoverData;
	}
/**
 * Seals a <CODE>Key</CODE> with the password based MD5 and triple DES cipher.
 * @param key the <CODE>Key</CODE> to seal.
 * @return the <CODE>SealedObject</CODE>.
 */
	SealedObject sealKey (Key key)
		throws Exception
	{
		SecureRandom random;
		try {
			// Same salt generation as the encrypt methods: named SecureRandom if present, else the
			// default one.
			random = SecureRandom.getInstance(strings[6]);
		}
		catch (NoSuchAlgorithmException e) {
			random = new SecureRandom();
		}
		byte salt[] = new byte[8];
		random.nextBytes(salt);
		PBEParameterSpec params = new PBEParameterSpec(salt, iterationCount);
		PBEKeySpec keySpec = new PBEKeySpec(password);
		PBEKey k = new PBEKey(keySpec, strings[5]);
		Arrays.fill(keySpec.getPassword(), ' ');
		PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
		// Wraps the cipher implementation so it can be passed to SealedObject as a Cipher bound to
		// the provider field and algorithm strings[5].
		Cipher cc = new CipherForKeyProtector(cipher, provider, strings[5]);
		cc.init(Cipher.ENCRYPT_MODE, k, params);
		try {
			// SealedObject serializes the key, encrypts it with cc and keeps the cipher's
			// parameters, which unsealKey later needs.
			return
				new SealedObject(key, cc);
		}
		catch (NotSerializableException nse)  {
			// A key that cannot be serialized is reported as UnrecoverableKeyException with
			// message strings[9].
			throw new UnrecoverableKeyException(strings[9]);
		}
	}
/**
 * Unseals a <CODE>Key</CODE>.
 * @param object the <CODE>SealedObject</CODE>.
 * @return the unsealed <CODE>Key</CODE>.
 */
	Key unsealKey(SealedObject object) 
		throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		try {
			PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
			PBEKey pbeKey =
				new PBEKey (pbeKeySpec, strings[5]);
			Arrays.fill(pbeKeySpec.getPassword(), ' ');
			SealedObjectForKeyProtector sealedObj = null;
			// A plain SealedObject is wrapped before its parameters are read.
			if (!(object instanceof SealedObjectForKeyProtector)) {
				sealedObj = new SealedObjectForKeyProtector(object);
			}
			else
				sealedObj = (SealedObjectForKeyProtector)object;
			AlgorithmParameters params = sealedObj.getParameters();
			// Without the stored salt and iteration count the key cannot be derived, so recovery
			// stops here.
			if (params == null)
				throw new UnrecoverableKeyException(strings[7]);
			PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
			Cipher c = new CipherForKeyProtector(cipher, provider, strings[5]);
			// Initialized with the parameters read from the sealed object, not with new ones.
			c.init(Cipher.DECRYPT_MODE, pbeKey, params);
			// The cast assumes the sealed content is a Key; getObject decrypts with c and
			// deserializes.
			return (Key)sealedObj.getObject(c);
		}
		catch (IOException ioe) {
			// As in recoverPrivateKey, checked failures become UnrecoverableKeyException with the
			// original message.
			throw new UnrecoverableKeyException(ioe.getMessage());
		}
		catch (ClassNotFoundException cnfe) {
			throw new UnrecoverableKeyException(cnfe.getMessage());
		}
		catch (InvalidKeyException ike) {
			throw new UnrecoverableKeyException(ike.getMessage());
		}
		catch (InvalidKeySpecException ikse) {
			throw new UnrecoverableKeyException(ikse.getMessage());
		}
		catch (NoSuchPaddingException nspe) {
			throw new UnrecoverableKeyException(nspe.getMessage());
		}
		catch (IllegalBlockSizeException ibse) {
			throw new UnrecoverableKeyException(ibse.getMessage());
		}
		catch (InvalidAlgorithmParameterException iapa) {
			throw new UnrecoverableKeyException(iapa.getMessage());
		}
		catch (BadPaddingException bpe) {
			throw new UnrecoverableKeyException(bpe.getMessage());
		}
	}  // eof unsealKey

  /**
   * Runs once at class load and fills every static final table and OID before any instance exists.
   */
  static 
  {
    // masked constants in the order they are unmasked:
    // customOid, sha3DesOid, md5TripleDesOid, then strings[0..12]
    String masked[] = new String[] {
      "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    // Each entry is unmasked into a new interned string in the same position.
    String unmasked[] = new String[masked.length];
    for (int k = 0; k < masked.length; k++)
    {
      char v[] = masked[k].toCharArray();
      for (int o = 0; o < v.length; o++)
      {
        int n;
        // Each char is XORed with one of five fixed values picked by its index modulo 5, so index
        // 7 uses the value for case 2; running the same step again gives back the input.
        switch (o % 5)
        {
          case 0:	n=45;break;
          case 1:	n=109;break;
          case 2:	n=119;break;
          case 3:	n=119;break;
          default	:
            n=127;
            break;
        }
        v[o] = (char) (v[o] ^ n);
      }
      unmasked[k] = (new String(v)).intern();
    }
    // The first three unmasked entries are the OIDs, in the order listed in the comment above the
    // table.
    customOid = unmasked[0];
    sha3DesOid = unmasked[1];
    md5TripleDesOid = unmasked[2];
    strings = new String[13];
    // The remaining 13 entries become strings[0..12]; the table must therefore hold exactly 16
    // entries.
    System.arraycopy(unmasked, 3, strings, 0, 13);
    // Must follow the copy above, since it reads strings[2].
    provider = Security.getProvider(strings[2]);
  }

}

/*
 * Implements a password-based stream cipher that derives a 5-byte RC4 key from a PBE key, a salt
 * and an iteration count through PKCS#12 derivation. It passes all data work to an inner RC4
 * instance. The AlgorithmParameterSpec overload of engineInit does the derivation, and the other
 * two overloads convert their input and call it. That overload records the salt and count that
 * engineGetParameters returns later. Mode and padding cannot be set at all, and messages and
 * lookup names come from the strings table filled by the class initializer.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd40BitRC4 extends CipherSpi {
    /**
     * Inner stream cipher, created in the constructor and keyed by engineInit with the derived
     * key.
     */
    protected RC4 rc4Cipher;
    /**
     * Salt from the latest init; while it is null, engineGetParameters returns null.
     */
    protected byte[] salt;
    /**
     * Derivation count, 10 unless a PBEParameterSpec supplies another; an init without parameters
     * keeps the current value.
     */
    protected int iterationCount = 10;
	
	// Decodes the string table; each character is XORed with a repeating five-value mask.
	static {
		// Fifteen slots, which the loop fills in order from 0 to 14.
		final String[] copyFromBlob = new String[15];
		final int[] masks = new int[5];
		masks [0] = 70;
		masks [1] = 42;
		masks [2] = 75;
		masks [3] = 27;
		masks [4] = 45;
		String[] target = copyFromBlob;
		int k = 0;
		String str = "";
		// Starting at -1 routes the first pass through the default branch, which writes slot 0 and
		// moves to state 0.
		int code = - 1;
		while (true) {
			int state = code;
			char[] chars = str.toCharArray ();
			int length = chars.length;
			char[] work = chars;
			// Character i is XORed with masks[i % 5]; position 6, for instance, uses masks[1].
			for (int i = 0; length>i; ++i) {
				char[] buffer = work;
				int pos = i;
				char c = buffer [pos];
				int mask = masks [i % 5];
				buffer[pos] = (char)(c ^ mask);
			}
			String decoded = (new String (chars)).intern ();
			int decodedLength = length;
			// State n stores the result at slot n+1, then advances both the state and the slot.
			switch (state) {
				case 0: 
					target [k] = decoded;
					code = 1;
					str = "";
					k = 2;
					target = copyFromBlob;
					continue;
				
				case 1: 
					target [k] = decoded;
					code = 2;
					str = "";
					k = 3;
					target = copyFromBlob;
					continue;
				
				case 2: 
					target [k] = decoded;
					code = 3;
					str = "";
					k = 4;
					target = copyFromBlob;
					continue;
				
				case 3: 
					target [k] = decoded;
					code = 4;
					str = "";
					k = 5;
					target = copyFromBlob;
					continue;
				
				case 4: 
					target [k] = decoded;
					code = 5;
					str = "";
					k = 6;
					target = copyFromBlob;
					continue;
				
				case 5: 
					target [k] = decoded;
					code = 6;
					str = "";
					k = 7;
					target = copyFromBlob;
					continue;
				
				case 6: 
					target [k] = decoded;
					code = 7;
					str = "";
					k = 8;
					target = copyFromBlob;
					continue;
				
				case 7: 
					target [k] = decoded;
					code = 8;
					str = "";
					k = 9;
					target = copyFromBlob;
					continue;
				
				case 8: 
					target [k] = decoded;
					code = 9;
					str = "";
					k = 10;
					target = copyFromBlob;
					continue;
				
				case 9: 
					target [k] = decoded;
					code = 10;
					str = "";
					k = 11;
					target = copyFromBlob;
					continue;
				
				case 10: 
					target [k] = decoded;
					code = 11;
					str = "";
					k = 12;
					target = copyFromBlob;
					continue;
				
				case 11: 
					target [k] = decoded;
					code = 12;
					str = "";
					k = 13;
					target = copyFromBlob;
					continue;
				
				case 12: 
					target [k] = decoded;
					code = 13;
					str = "";
					k = 14;
					target = copyFromBlob;
					continue;
				
				// The final state writes slot 14, and the break after the switch ends the loop.
				case 13: 
					target [k] = decoded;
					break;
				
				default: 
					target [k] = decoded;
					code = 0;
					str = "";
					k = 1;
					target = copyFromBlob;
					continue;
				
			} 
			break;
		} 
		// The field is assigned after every slot is set.
		strings = copyFromBlob;
	}
    /**
     * Fails with SecurityException if the provider's integrity check of this class fails;
     * otherwise it creates the inner RC4 cipher.
     */
    public PBEWithSHAAnd40BitRC4() throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(strings[8]);

        rc4Cipher = new RC4();
        return;
    }

    /**
     * Throws for every argument, null included, since a stream cipher takes no mode.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            throw new NoSuchAlgorithmException(strings[2]);
    }

    /**
     * Throws for every argument; no padding can be set.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            throw new NoSuchPaddingException(strings[0]);
    }

    protected int engineGetBlockSize() {
        return rc4Cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return rc4Cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return rc4Cipher.engineGetIV();
    }

    /**
     * Creates a new parameters object from the current salt and count on each call, looked up with
     * two table entries; a lookup or init failure becomes an unchecked exception.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        if (salt == null)
            return null;
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
        try {
            params = AlgorithmParameters.getInstance(strings[14], strings[10]);
            params.init(pbeSpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[11]);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(pbeSpec.getClass() + strings[12]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[13]);
        }
        return params;
    }

    /**
     * Decrypt and unwrap are refused here because there are no parameters to carry the sender's
     * salt. Other modes go on with a null spec, which gives a random salt; the checked parameter
     * exception is rethrown unchecked.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(strings[5]);
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Decrypt must reuse the sender's salt and count, so a null spec is refused for it.
        if (opmode == Cipher.DECRYPT_MODE && params == null)
          throw new InvalidAlgorithmParameterException(strings[5]);
        try {
            // The upper-cased algorithm name of the key must start with strings[3]; a null key
            // fails the same test.
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[3]))
                throw new InvalidKeyException(strings[6]);
            if (params == null) {
                // A random 8-byte salt from the caller's source; the iteration count keeps its
                // value.
                salt = new byte[8];
                random.nextBytes(salt);
            } else if (params instanceof PBEParameterSpec) {
                // The supplied salt is used at whatever length it has.
                salt = ((PBEParameterSpec)params).getSalt();
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            } else {
                throw new InvalidAlgorithmParameterException(strings[7]);
            }
            byte encoded[] = key.getEncoded();
            String algorithm = strings[4];
            // One password char per key byte, keeping the low 7 bits, e.g. 0xC1 & 0x7f = 0x41,
            // which is 'A'.
            char password[] = new char[encoded.length];
            for(int k = 0; k < password.length; k++)
                password[k] = (char)(encoded[k] & 0x7f);

            // Zeroes the encoded array once its bytes are in the password.
            Arrays.fill(encoded, (byte)0);
            // Derivation ID 1 with length 5 gives 40 key bits; RC4 takes no IV, so there is no
            // second derivation.
            encoded = Pkcs12KeyDerivation.deriveKey((byte)1, algorithm, password, salt, iterationCount, 5);
            // The password is blanked once the only derivation has used it.
            Arrays.fill(password, ' ');
            RC4SecretKey secretkey = new RC4SecretKey(encoded);
            // Keys the inner stream cipher with the derived key and no parameter spec.
            rc4Cipher.engineInit(opmode, secretkey, random);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm during derivation or setup is reported as a key error.
            throw new InvalidKeyException(e.toString());
        }
    }

    /**
     * Pulls a PBEParameterSpec out of the parameters, or passes null when none are given, and lets
     * the spec overload apply its null rules.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeSpec = null;
        if (params != null)
            try {
                pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[1]);
            }
        engineInit(opmode, key, pbeSpec, random);
    }

    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen) {
        return rc4Cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset) throws ShortBufferException {
        return rc4Cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return rc4Cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return rc4Cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * Returns 40 for any key, matching the 5-byte derivation.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 40;
    }

    /**
     * Encrypts the key's encoding in a single doFinal call; a null or empty encoding is refused,
     * and a BadPaddingException gives a null result.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte result[] = null;
        try {
            byte encodedKey[] = key.getEncoded();
            if (encodedKey == null || encodedKey.length == 0)
                throw new InvalidKeyException(strings[9]);
            result = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException e) {
            result = null;
        }
        return result;
    }

    /**
     * Decrypts in one doFinal call and maps padding or block-size failures to InvalidKeyException.
     * It then rebuilds the key by type; an unknown type returns null.
     */
    protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte encodedKey[];
        try {
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        if (wrappedKeyType == Cipher.SECRET_KEY)
            key = ConstructKeys.decodeSecretKey(encodedKey, wrappedKeyAlgorithm);
        else if (wrappedKeyType == Cipher.PUBLIC_KEY)
            key = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
        else if (wrappedKeyType == Cipher.PRIVATE_KEY)
            key = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
        return key;
    }

	 /**
	  * Filled once by the static initializer and read by fixed index.
	  */
	 private static final String[] strings;

}

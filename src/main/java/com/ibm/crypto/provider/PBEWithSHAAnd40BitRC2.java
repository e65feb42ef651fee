/*
 * Implements a password-based cipher that turns a PBE key, a salt and an iteration count into a
 * 40-bit RC2 key and an 8-byte IV through PKCS#12 derivation. After that it passes every data
 * operation to an inner RC2 instance. The AlgorithmParameterSpec overload of engineInit does the
 * derivation, and the other two overloads convert their input and call it. That overload also
 * records the salt and count that engineGetParameters reports later. Exception messages, the mode
 * and padding names, and the lookup names come from the strings table that the class initializer
 * fills.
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
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithSHAAnd40BitRC2 extends CipherSpi {
    /**
     * Inner cipher that does the encryption once engineInit has installed the derived key and IV
     * in it; it is created once, in the constructor.
     */
    protected RC2 rc2Cipher;
    /**
     * Salt from the latest init; it stays null until engineInit runs, and while it is null
     * engineGetParameters returns null.
     */
    protected byte[] salt;
    /**
     * Derivation count, 10 unless a PBEParameterSpec supplies another; an init without parameters
     * keeps whatever value is current.
     */
    protected int iterationCount = 10;
    /**
     * Length of the salt generated when no parameters are given; a supplied salt only has to be 8
     * bytes or longer.
     */
    private static final int saltLength = 20;
	
	// Decodes the string table; each character is XORed with a repeating five-value mask.
	static {
		// Eighteen slots, which the loop below fills in index order from 0 to 17.
		final String[] copyFromBlob = new String[18];
		final int[] masks = new int[5];
		masks [0] = 111;
		masks [1] = 73;
		masks [2] = 56;
		masks [3] = 23;
		masks [4] = 50;
		String[] target = copyFromBlob;
		int k = 0;
		String str = "";
		// Starting at -1 sends the first pass to the default branch, which fills slot 0 and moves
		// to state 0.
		int code = - 1;
		while (true) {
			int state = code;
			char[] chars = str.toCharArray ();
			int length = chars.length;
			char[] work = chars;
			// Character i is XORed with masks[i % 5], so position 7 uses masks[2] and position 10
			// wraps back to masks[0].
			for (int i = 0; length>i; ++i) {
				char[] buffer = work;
				int pos = i;
				char c = buffer [pos];
				int mask = masks [i % 5];
				buffer[pos] = (char)(c ^ mask);
			}
			// Interning lets equal entries share one String instance.
			String decoded = (new String (chars)).intern ();
			int decodedLength = length;
			// Each state stores the current result at slot k, then sets the next state and slot,
			// so state n writes slot n+1.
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
				
				case 13: 
					target [k] = decoded;
					code = 14;
					str = "";
					k = 15;
					target = copyFromBlob;
					continue;
				
				case 14: 
					target [k] = decoded;
					code = 15;
					str = "";
					k = 16;
					target = copyFromBlob;
					continue;
				
				case 15: 
					target [k] = decoded;
					code = 16;
					str = "";
					k = 17;
					target = copyFromBlob;
					continue;
				
				// The last state writes slot 17 and leaves the switch, and the break after it ends
				// the loop.
				case 16: 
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
		// The field is assigned only after every slot is set.
		strings = copyFromBlob;
	}
    /**
     * Construction fails with SecurityException if the provider's integrity check of this class
     * fails. Otherwise it builds the inner RC2 cipher from the same two table entries that are the
     * only mode and padding accepted below.
     */
    public PBEWithSHAAnd40BitRC2() throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(strings[12]);

        rc2Cipher = new RC2(strings[11], strings[8]);
        return;
    }

    /**
     * A null mode, or one that matches strings[11] ignoring case, is accepted and changes nothing;
     * any other mode throws.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if(mode != null && !mode.equalsIgnoreCase(strings[11]))
            throw new NoSuchAlgorithmException(strings[10] + mode);
        else
            return;
    }

    /**
     * Same rule as for the mode: only null or strings[8], ignoring case, passes.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if(padding != null && !padding.equalsIgnoreCase(strings[8]))
            throw new NoSuchPaddingException(strings[7] + padding);
        else
            return;
    }

    protected int engineGetBlockSize() {
        return rc2Cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return rc2Cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return rc2Cipher.engineGetIV();
    }

    /**
     * Builds a new parameters object from the current salt and count on each call, using two table
     * entries as algorithm and provider name. Any failure in the lookup or the init becomes an
     * unchecked exception.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        if (salt == null)
            return null;
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
        try {
            params = AlgorithmParameters.getInstance(strings[15], strings[13]);
            params.init(pbeSpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[14]);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(pbeSpec.getClass() + strings[17]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[16]);
        }
        return params;
    }

    /**
     * With no parameters there is no sender's salt, so decrypt and unwrap are refused. Encrypt and
     * wrap go on with a null spec, which makes the main overload generate a random salt; its
     * checked parameter exception is rethrown unchecked because this signature cannot declare it.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(strings[2]);
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Decrypt and unwrap must reuse the sender's salt and count, so a null spec is refused for
        // them.
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
          throw new InvalidAlgorithmParameterException(strings[2]);
        try {
            // The key's algorithm name, in upper case, must start with strings[5]; a null key is
            // refused by the same check.
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[5]))
                throw new InvalidKeyException(strings[1]);
            if (params == null) {
                // A fresh 20-byte salt from the caller's random source; the iteration count is not
                // reset.
                salt = new byte[saltLength];
                random.nextBytes(salt);
            } else if (params instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec)params).getSalt();
                // Salts shorter than 8 bytes are refused before any state changes except the salt
                // field itself.
                if (salt.length < 8)
                    throw new InvalidAlgorithmParameterException(strings[4]);
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            } else {
                throw new InvalidAlgorithmParameterException(strings[3]);
            }
            byte encoded[] = key.getEncoded();
            String algorithm = strings[6];
            // Each key byte becomes one password char that keeps the byte's low 7 bits, e.g. 0xC1
            // & 0x7f = 0x41, which is 'A'.
            char password[] = new char[encoded.length];
            for(int k = 0; k < password.length; k++)
                password[k] = (char)(encoded[k] & 0x7f);

            // Zeroes the encoded array once its bytes have been copied into the password.
            Arrays.fill(encoded, (byte)0);
            // Derivation ID 1 with length 5 gives the key bytes: 5 × 8 = 40 bits, the value
            // engineGetKeySize reports.
            encoded = Pkcs12KeyDerivation.deriveKey((byte)1, algorithm, password, salt, iterationCount, 5);
            RC2SecretKey secretkey = new RC2SecretKey(encoded);
            // ID 2 with length 8 gives the IV, one RC2 block; it uses the same password, salt and
            // count, so both sides derive the same key and IV.
            encoded = Pkcs12KeyDerivation.deriveKey((byte)2, algorithm, password, salt, iterationCount, 8);
            // The password is blanked only after both derivations have used it.
            Arrays.fill(password, ' ');
            // Effective key size of 40 bits, with the 8-byte IV derived above.
            RC2ParameterSpec rc2Spec = new RC2ParameterSpec(40, encoded);
            rc2Cipher.engineInit(opmode, secretkey, rc2Spec, random);
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm during derivation or cipher setup is reported as a key error.
            throw new InvalidKeyException(e.toString());
        }
    }

    /**
     * Extracts a PBEParameterSpec and passes null through when no parameters are given, so the
     * spec overload applies its own null rules.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeSpec = null;
        if (params != null)
            try {
                pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[0]);
            }
        engineInit(opmode, key, pbeSpec, random);
    }

    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen) {
        return rc2Cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset) throws ShortBufferException {
        return rc2Cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return rc2Cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return rc2Cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * Returns 40 for any key passed in.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 40;
    }

    /**
     * Encrypts the key's encoded form in a single doFinal call; a null or empty encoding is
     * refused, and a BadPaddingException gives a null result.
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
     * Decrypts in one doFinal call and turns padding or block-size failures into
     * InvalidKeyException. It then rebuilds the key by its type; any type other than secret,
     * public or private returns null.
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
	  * Filled once by the static initializer; the code reads it by fixed index.
	  */
	 private static final String[] strings;

}

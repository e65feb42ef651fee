package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 The ARCFOUR Cipher with a free variable length key.
*/

public final class ARCFOUR extends CipherSpi {
// Initialized in engineInit().
    private int[] state;
// The state right after key setup, restored by doFinal.
    private int[] keyState;
    private short iIndex; 
    private short jIndex;
// Shared strings.
    private static final String[] strings = new String[9];

// Load strings for the static part of this class.
    static {
	strings[0] = decode("");
	strings[1] = decode("");
	strings[2] = decode("");
	strings[3] = decode("");
	strings[4] = decode("");
	strings[5] = decode("");
	strings[6] = decode("");
	strings[7] = decode("");
	strings[8] = decode("");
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
		mask = 22;
		break;
	    case 1:
		mask = 31;
		break;
	    case 2:
		mask = 42;
		break;
	    case 3:
		mask = 11;
		break;
	    default:
		mask = 127;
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
    ARCFOUR() {
	if (!IBMJCE.verifySelfIntegrity(getClass()))
	    throw new SecurityException(strings[1]);
    }

/**
 * Sets the mode of this cipher.
 *
 * @param mode the cipher mode.
 *
 * @exception NoSuchAlgorithmException if the request algorithm is not available
 *  from the provider.
 */
    public void
    engineSetMode(String mode) throws NoSuchAlgorithmException {
	if (mode != null)
	    throw new NoSuchAlgorithmException(strings[6]);
    }

/**
 * Sets the padding mechanism of this cipher.
 *
 * @param padding the padding scheme.
 *
 * @exception NoSuchPaddingException if the request padding mechanism is not
 * available from the provider.
 */
    public void
    engineSetPadding(String padding) throws NoSuchPaddingException {
	throw new NoSuchPaddingException(strings[0]);
    }

/**
 * Returns the block size of the algorithm.
 *
 * @return 0 as this is a stream cipher algorithm.
 */
    protected int
    engineGetBlockSize() {
	return 0;
    }

/**
 * Returns the length in bytes for a buffer required to store output 
 * produced by a cipher operation.
 *
 * @return the number of input bytes.
 */
    protected int
    engineGetOutputSize(int length) {
	return length;
    }

/**
 * Returns the initialization vector used by this cipher.
 *
 * @return null as this cipher does not use an initialization vector.
 */
    protected byte[]
    engineGetIV() {
	return null;
    }

/**
 * Returns AlgorithmParameters used by this cipher.
 *
 * @return the AlgorithmParameters used by this cipher, or null if the
 * cipher does not use any parameters.
 */
    protected AlgorithmParameters
    engineGetParameters() { 
	return null;
    }

/**
 * Initializes this cipher object for encrypting or decrypting data.
 *
 * @param opmode the operation mode of this cipher.
 * @param key the encryption key.
 * @param random the source of randomness.
 *
 * @exception InvalidKeyException if the given key is inappropriate.
 */
    protected void
    engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
	byte k[] = new byte[256];
	short j = 0;

	if (key == null)
	    throw new InvalidKeyException(strings[3]);
	if (!key.getAlgorithm().equals(strings[4]))
	    throw new InvalidKeyException(strings[5]);
	byte[] encoded = key.getEncoded();
	int keylen = encoded.length;

	state = new int[256];
	for (short i = 0; i < 256; i++) {
	    state[i] = i;
	    k[i] = encoded[i % keylen];
	};
	for (short i = 0; i < 256; i++) {
	    j = (short) positiveMod(j + state[i] + k[i], 256);
	    swap(state, i, j);
	}
	keyState = state.clone();
	iIndex = jIndex = 0;
    }

/**
 * Initializes this cipher object for encrypting or decrypting data.
 *
 * @param opmode the operation mode of this cipher.
 * @param key the encryption key.
 * @param params the parameters for cipher. This param should be null.
 * @param random the source of randomness.
 *
 * @exception InvalidKeyException if the given key is inappropriate.
 */
    protected void
    engineInit(int opmode, Key key, AlgorithmParameterSpec params,
	SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
	engineInit(opmode, key, random);
    }

/**
 * Initializes this cipher object for encrypting or decrypting data.
 *
 * @param opmode the operation mode of this cipher.
 * @param key the encryption key.
 * @param params the parameters for cipher. This param should be null.
 * @param random the source of randomness.
 *
 * @exception InvalidKeyException if the given key is inappropriate.
 */
    protected void
    engineInit(int opmode, Key key, AlgorithmParameters params,
	SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
	engineInit(opmode, key, random);
    }

/**
 * Continues with the encryption or decryption operation in the currently
 * specified mode.
 *
 * @param input the input byte array to be encrypted or decrypted.
 * @param inputOffset the offset of the input array.
 * @param inputLen the length of the input array.
 *
 * @return a new buffer with the result of encryption or decryption.
 */
    protected byte[]
    engineUpdate(byte[] input, int inputOffset, int inputLen) {
	byte[] result= new byte[inputLen];
	try {
	    engineUpdate(input, inputOffset, inputLen, result, 0);
	} catch (ShortBufferException absolutelyNeverThrowsThis) {
	    // Never reaches this
	}
	return result;
    }

/**
 * Continues with the encryption or decryption operation in the currently
 * specified mode.
 *
 * @param input the input byte array to be encrypted or decrypted.
 * @param inputOffset the offset of the input array.
 * @param inputLen the length of the input array.
 * @param output the output byte array which holds the result.
 * @param outputOffset the offset of the output array.
 *
 * @return the number of bytes stored in output.
 */
    protected int
    engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
	int outputOffset) throws ShortBufferException {
	if (inputLen > output.length - outputOffset)
	    throw new ShortBufferException(strings[8]);
	crypt(input, inputOffset, inputLen, output, outputOffset);
	return inputLen;
    }

/**
 * Encrypts or decrypts data until more data is to processed.
 *
 * @param input the byte array used for the first part of the data.
 * @param inputOffset the offset in input where the input starts.
 * @param inputLen the length of the input.
 *
 * @return the result of the encryption or decryption.
 */
    protected byte[]
    engineDoFinal(byte[] input, int inputOffset, int inputLen) throws 
	IllegalBlockSizeException, BadPaddingException {
	byte[] output = null;
	try {
	    output = new byte[inputLen];
	    engineDoFinal(input, inputOffset, inputLen, output, 0);
	} catch (ShortBufferException absolutelyNeverThrowsThis) {
	    // Does not reach here since the length for output is inputLen.
	}
	return output;
    }

/**
 * Encrypts or decrypts data until more data is to processed.
 *
 * @param input the byte array used for the first part of the data.
 * @param inputOffset the offset in input where the input starts.
 * @param inputLen the length of the input.
 * @param output the output byte array.
 * @param outputOffset the offset of the output array.
 *
 * @return the number of bytes stored in output.
 */
    protected int
    engineDoFinal(byte[] input, int inputOffset, int inputLen,
	byte[] output, int outputOffset) throws 
	IllegalBlockSizeException, ShortBufferException, BadPaddingException {
	if (output.length - outputOffset < inputLen)
	    throw new ShortBufferException(strings[2]);
	if (input != null)
	    crypt(input, inputOffset, inputLen, output, outputOffset);
	state = keyState.clone();
	iIndex = jIndex = 0;
	return inputLen;
    }

/**
 * The heart of the entire algorithm - cryption is the same as decryption.
 *
 * @param input the input byte array is either encrypted or decrypted.
 * @param inputOffset the offset of the input array.
 * @param inputLen the length of the data.
 * @param output the output byte array.
 * @param outputOffset the offset of the output array.
 */
    private void
    crypt(byte[] input, int inputOffset, int inputLen, byte[]output, int outputOffset) {
	byte[] temp = null;   // if input=output and offsets overlap this is needed.
	if (input == output &&
	   (inputOffset == outputOffset ||
	   (inputOffset < outputOffset && outputOffset < inputOffset + inputLen) ||
	   (inputOffset > outputOffset && inputOffset < outputOffset + engineGetOutputSize(inputLen)))) {
	    temp = new byte[inputLen];
	    System.arraycopy(input, inputOffset, temp, 0, inputLen);
	    input = temp;
	    inputOffset = 0;
	}
	for (int k = 0; k < inputLen; k++) {
	    iIndex = (short) ((iIndex + 1) % 256);
	    jIndex = (short) ((jIndex + state[iIndex]) % 256);
	    swap(state, iIndex, jIndex);

	    output[outputOffset + k] = (byte)(input[inputOffset + k] ^ state[(short)((state[iIndex] + state[jIndex]) % 256)]);
	}
	if (temp != null)
	    Arrays.fill(temp, (byte) 0);
    }

/**
 * To ensure the new array index is a positive number.
 *
 * @param x the number to be modulated.
 * @param modulus the modulus value.
 *
 * @return the positive modulo.
 */
    private int
    positiveMod(int x, int modulus) {
	return x < 0 ? x % modulus + modulus : x % modulus;
    }

/**
 * swap the elements at the indexed position.
 *
 * @param a the array of the numbers to be re-arranged.
 * @param i the first index.
 * @param j the second index.
 */
    private void
    swap(int[]a, int i, int j) {
	int temp = a[i];
	a[i] = a[j];
	a[j] = temp;
    }

/**
 * Returns the key size of the given key object (in number of bits).
 *
 * @param key the key from which its key size is to be determined.
 *
 * @return the key size of the given key object in number of bits.
 *
 * @exception InvalidKeyException if the given key is inappropriate.
 */
    protected int
    engineGetKeySize(Key key) throws InvalidKeyException {
	return key.getEncoded().length * 8;
    }

/**
 * Wraps a key.
 *
 * @param key the key to be wrapped.
 *
 * @return the wrapped key.
 *
 * @exception IllegalBlockSizeException if Cipher is a block cipher, no
 * padding has been requested, and the length of the encoding of the key
 * to be wrapped is not a multiple of the block size.
 *
 * @exception InvalidKeyException if it is impossible or unsafe to 
 * wrap the key with the Cipher. The actual need for this must be 
 * properly modeled by encoding the key.
 *
 */
    protected byte[]
    engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
	byte[] result = null;
	try {
	    byte[] encodedKey = key.getEncoded();
	    if (encodedKey == null || encodedKey.length == 0)
		throw new InvalidKeyException(strings[7]);
	    result = engineDoFinal(encodedKey, 0, encodedKey.length);
	} catch (BadPaddingException absolutelyNeverThrowsThis) {
	    // Does not reach here ...
	} 
	return result;
    }

/**
 * Unwraps a key.
 *
 * @param wrappedKey the key to be unwrapped.
 * @param algorithm the algorithm associated with the wrapped key.
 * @param wrappedKeyType the type of the wrapped key 
 *
 * @return the unwrapped key.
 *
 * @exception InvalidKeyException if the wrappedKey is not a wrapped key,
 * the algorithm doesn't match or the key type (public/private/secret) 
 * doesn't match.
 *
 * @exception NoSuchAlgorithmException if no installed providers can create keys of type
 * specified and for the wrapped key.
 *
 */
    protected Key
    engineUnwrap(byte[] wrappedKey, String algorithm, int wrappedKeyType) throws
	InvalidKeyException, NoSuchAlgorithmException {
	Key result = null;
	byte[] unWrappedKey;
	try {
	    unWrappedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException e) {
	    throw new InvalidKeyException();
	} catch (IllegalBlockSizeException e) {
	    throw new InvalidKeyException();
	}

	switch (wrappedKeyType) {
	    case Cipher.PRIVATE_KEY:
		result = ConstructKeys.decodePrivateKey(unWrappedKey, algorithm);
		break;
	    case Cipher.PUBLIC_KEY:
		result = ConstructKeys.decodePublicKey(unWrappedKey, algorithm);
		break;
	    case Cipher.SECRET_KEY:
		result = ConstructKeys.decodeSecretKey(unWrappedKey, algorithm);
		break;
			
	}
	return result;
    }
}

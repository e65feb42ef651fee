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
 * This class implements the RC4 encryption algorithm
 */

public final class RC4 extends CipherSpi
{
    private int[] state;
    // The state right after key setup, restored by doFinal.
    private int[] keyState;
    private short i, j;
    private static final String[] strings = new String[9];

    // Decodes the string table.
    static {
        int k = 0;
        char[] cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 20;
                break;
            case 1:
                cs[c] ^= 10;
                break;
            case 2:
                cs[c] ^= 53;
                break;
            case 3:
                cs[c] ^= 8;
                break;
            default:
                cs[c] ^= 59;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 20;
                break;
            case 1:
                cs[c] ^= 10;
                break;
            case 2:
                cs[c] ^= 53;
                break;
            case 3:
                cs[c] ^= 8;
                break;
            default:
                cs[c] ^= 59;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 20;
                break;
            case 1:
                cs[c] ^= 10;
                break;
            case 2:
                cs[c] ^= 53;
                break;
            case 3:
                cs[c] ^= 8;
                break;
            default:
                cs[c] ^= 59;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 20;
                break;
            case 1:
                cs[c] ^= 10;
                break;
            case 2:
                cs[c] ^= 53;
                break;
            case 3:
                cs[c] ^= 8;
                break;
            default:
                cs[c] ^= 59;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 20;
                break;
            case 1:
                cs[c] ^= 10;
                break;
            case 2:
                cs[c] ^= 53;
                break;
            case 3:
                cs[c] ^= 8;
                break;
            default:
                cs[c] ^= 59;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 20;
                break;
            case 1:
                cs[c] ^= 10;
                break;
            case 2:
                cs[c] ^= 53;
                break;
            case 3:
                cs[c] ^= 8;
                break;
            default:
                cs[c] ^= 59;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 20;
                break;
            case 1:
                cs[c] ^= 10;
                break;
            case 2:
                cs[c] ^= 53;
                break;
            case 3:
                cs[c] ^= 8;
                break;
            default:
                cs[c] ^= 59;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 20;
                break;
            case 1:
                cs[c] ^= 10;
                break;
            case 2:
                cs[c] ^= 53;
                break;
            case 3:
                cs[c] ^= 8;
                break;
            default:
                cs[c] ^= 59;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 20;
                break;
            case 1:
                cs[c] ^= 10;
                break;
            case 2:
                cs[c] ^= 53;
                break;
            case 3:
                cs[c] ^= 8;
                break;
            default:
                cs[c] ^= 59;
            }
        strings[k++] = new String(cs).intern();
    }

    //-----------------------------------------------------------
    /**
     * Constructs the RC4 CipherSpi after checking that this class
     * is trusted.
     */
    public RC4 () {
        if (!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(strings[5]);
    }

    /**
     * Sets the mode of this cipher.
     *
     * @param mode The cipher mode.
     *
     * @exception NoSuchAlgorithmException Thrown if the mode
     * is not null.
     */
    public void engineSetMode(String mode)
    throws NoSuchAlgorithmException {
        if ( mode != null) {
            throw new NoSuchAlgorithmException(strings[4]);
        }
    }

    /**
     * Sets the padding mechanism of this cipher.
     *
     * @param padding The padding mechanism.
     *
     * @exception NoSuchPaddingException Always thrown, since this cipher
     * accepts no padding setting.
     */
    public void engineSetPadding(String padding)
    throws NoSuchPaddingException {
        throw new NoSuchPaddingException(strings[7]);
    }

    /**
     * Returns zero, since the cipher does not have a block size.
     *
     * @return zero
     */
    protected int engineGetBlockSize() {
        return 0;
    }

    /**
     * Returns the output size when <code>inLen</code> bytes are to be
     * processed.
     *
     * @param inLen The input length.
     *
     * @return The amount of output bytes.
     */
    protected int engineGetOutputSize(int inLen) {
        return inLen;
    }

    /**
     * Returns null, since this cipher has no initialization vector.
     *
     * @return null
     */
    protected byte[] engineGetIV() {
        return null;
    }

    /**
     * Returns the parameters used with this cipher.
     *
     * @return Always returns null.
     */
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    //------------------------------------------------
    /**
     * Initializes the cipher.
     *
     * @param opmode The operation, either Cipher.ENCRYPT_MODE
     * or Cipher.DECRYPT_MODE.
     * @param key The RC4 key.
     * @param random This is ignored in this implementation.
     *
     * @exception InvalidKeyException If the given key is not a valid
     * RC4 key.
     */
    protected void engineInit (int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
    {
        int m = 256; // 2^8 possible field elements
        byte[] k = new byte[m];
        byte[] encodedKey;
        short x = 0;

        // Test for valid key
        if (key == null)
            throw new InvalidKeyException(strings[2]);

        if (!key.getAlgorithm().equals(strings[3])) {
            throw new InvalidKeyException(strings[1]);
        }

        // encodedKey holds the raw key bytes
        encodedKey = key.getEncoded();
        int encodedKeyLength = encodedKey.length;

        state = new int[m];

        for (short n = 0; n < m; n++) {
            state[n] = n;
            k[n] = encodedKey[n % encodedKeyLength];
        }

        for (short n = 0; n < m; n++) {
            x = (short) positiveMod((x + state[n] + k[n]), m);
            swap(state, n, x);
        }
        keyState = state.clone();
        i = 0;
        j = 0;
    }

    /**
     * Initializes the cipher.
     *
     * @param opmode The operation, either Cipher.ENCRYPT_MODE or
     * Cipher.DECRYPT_MODE.
     * @param key The RC4 key.
     * @param params This is ignored in this implementation.
     * @param random This is ignored in this implementation.
     *
     * @exception InvalidKeyException If the given key is not
     * a valid RC4 key.
     * @exception InvalidAlgorithmParameterException If the given parameters
     * are inappropriate for the cipher.
     */
    protected void engineInit (int opmode, Key key,
                               AlgorithmParameterSpec params,
                               SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineInit(opmode, key, random);
    }

    /**
     * Initializes the cipher.
     *
     * @param opmode The operation, either
     * Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
     * @param key The RC4 key.
     * @param params This is ignored in this implementation.
     * @param random This is ignored in this implementation.
     *
     * @exception InvalidKeyException If the given key is not a valid
     * RC4 key.
     * @exception InvalidAlgorithmParameterException If the given parameters
     * are inappropriate for the cipher.
     */
    protected void engineInit (int opmode, Key key,
                               AlgorithmParameters params,
                               SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineInit(opmode, key, random);
    }

    //-------------------------------------------------------------
    /**
     * Continues the cipher operation.
     *
     * @param inBuf The input buffer containing input to be
     * ciphered or deciphered.
     * @param inOffset The offset in the input buffer where input
     * starts.
     * @param inLen The length of the region in the input buffer.
     *
     * @return The resulting ciphered or deciphered output, as a byte
     * array of the input length.
     */
    protected byte[] engineUpdate (byte[] inBuf, int inOffset, int inLen)
    {
        byte[] outBuf = new byte[inLen];

        try {
            engineUpdate(inBuf, inOffset, inLen, outBuf, 0);
        } catch (ShortBufferException e){}

        return outBuf;
    }

    /**
     * Continues the cipher operation.  The cipher state is not reset in this method.
     *
     * @param inBuf The input buffer containing input to be
     * ciphered or deciphered.
     * @param inOffset The offset in the input buffer where the input
     * starts.
     * @param inLen The length of the region in the input buffer.
     * @param outBuf the output buffer where the output is stored.
     * @param outOffset the offset in the output buffer where the ciphered
     * or deciphered output is to be stored.
     *
     * @return The number of encoded bytes in the outBuf starting
     * from the offset.
     *
     * @exception ShortBufferException If outBuf is too small to hold
     * the ciphered output.
     */
    protected int engineUpdate (byte[] inBuf, int inOffset,
                                int inLen, byte[] outBuf, int outOffset)
    throws ShortBufferException
    {
        if (inLen > (outBuf.length- outOffset)) {
            throw new ShortBufferException(strings[6]);
        }

        processBytes(inBuf, inOffset, inLen, outBuf, outOffset);
        return inLen;
    }

    /**
     * Completes the last operation in the cipher.
     *
     * @param inBuf The input buffer containing input to be
     * ciphered or deciphered.
     * @param inOffset The offset in the input buffer where the input
     * starts.
     * @param inLen The length of the region in the input buffer.
     *
     * @return The resulting ciphered or deciphered output,
     * as a byte array.
     *
     * @exception IllegalBlockSizeException Declared by the interface.
     * @exception BadPaddingException Declared by the interface.
     */
    protected byte[] engineDoFinal (byte[] inBuf, int inOffset, int inLen)
    throws IllegalBlockSizeException, BadPaddingException
    {
        byte[] outBuf = null;

        try {
            outBuf = new byte[inLen];
            engineDoFinal(inBuf, inOffset, inLen, outBuf, 0);
        } catch (ShortBufferException e){}

        return outBuf;
    }


    /**
     * Completes the last operation in the cipher.
     *
     * @param inBuf The input buffer containing input to be
     * ciphered or deciphered.
     * @param inOffset The offset in the input buffer where the input
     * starts.
     * @param inLen The length of the region in the input buffer.
     * @param outBuf The output buffer where the result is returned.
     * @param outOffset The offset in outBuf where the result is
     * stored.
     *
     * @return The number of bytes stored in outBuf starting from the offset.
     *
     * @exception IllegalBlockSizeException Declared by the interface.
     * @exception ShortBufferException If outBuf is too short to hold the
     * ciphered or deciphered output.
     * @exception BadPaddingException Declared by the interface.
     */
    protected int engineDoFinal (byte[] inBuf, int inOffset, int inLen,
                                 byte[] outBuf, int outOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        if ((outBuf.length - outOffset) < inLen) {
            throw new ShortBufferException(strings[0]);
        }

        if (inBuf != null) {
            processBytes(inBuf, inOffset, inLen, outBuf, outOffset);
        }
        // restart the key stream: the key-setup state, i and j
        state = keyState.clone();
        i = j = 0;
        return inLen;
    }


    //------------------------------------------------------
    /*
     * Helper method performs the encipher/decipher.  This method handles
     * keystream generation
     */
    private void processBytes(byte[] inBuf, int inOffset, int inLen,
                              byte[] outBuf, int outOffset)
    {
        int k = 0;
        byte[] tmpBuf = null;

        /*
        * If running on the same data buffer and the output data will
        * be written to the input buffer before we are done encrypting/decrypting,
        * store the input data in a temporary buffer and use that as
        * the input buffer.
        */
        if ((inBuf == outBuf) &&
            ((inOffset == outOffset) ||
             ((inOffset < outOffset) && (outOffset < (inOffset + inLen))) ||
             ((inOffset > outOffset) && (inOffset < (outOffset +
                     engineGetOutputSize(inLen)))))) {
            tmpBuf = new byte[inLen];
            System.arraycopy(inBuf, inOffset, tmpBuf, 0, inLen);
            inBuf = tmpBuf;
            inOffset = 0;
        }

        for (k = 0; k < inLen; k++) {
            i = (short) ((i + 1) % 256);
            j = (short) ((j + state[i]) % 256);
            swap(state, i, j);
            outBuf[outOffset + k] = (byte) (inBuf[inOffset + k] ^
                                            state[(short) ((state[i] +
                                                            state[j]) % 256)]);
        }

        if (tmpBuf != null) {
            Arrays.fill(tmpBuf, (byte)0);
        }
    }

    // Keeps the result non-negative when m is negative
    private int positiveMod(int m, int modulus) {
        if (m < 0) {
            return m % modulus + modulus;
        } else {
            return m % modulus;
        }
    }

    // Swaps the m-th and the x-th item in the int array
    private void swap(int state[], int m, int x) {
        int temp = state[m];
        state[m] = state[x];
        state[x] = temp;
    }


    /**
     * Gets the keysize of the given key
     *
     * @param key The key whose size will be output.
     *
     * @return The size of the key
     *
     * @exception InvalidKeyException If the key is invalid.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return (key.getEncoded().length * 8);
    }


    /**
     * Wraps a key.
     *
     * @param key The key to be wrapped.
     *
     * @return The wrapped key.
     *
     * @exception IllegalBlockSizeException Declared by the interface.
     * @exception InvalidKeyException If the key cannot be wrapped.
     */
    protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] k, w;
        w = null;

        try {
            k = key.getEncoded();
            if ((k == null) || (k.length == 0)) {
                throw new InvalidKeyException(strings[8]);
            }
            w = engineDoFinal(k, 0, k.length);
        } catch (BadPaddingException e){}

        return w;
    }


    /**
     * Unwraps a previously wrapped key.
     *
     * @param wrappedKey The key to be unwrapped.
     * @param wrappedKeyAlgorithm The algorithm associated with the
     * wrapped key.
     * @param wrappedKeyType the type of the wrapped key.  This is one of
     * Cipher.SECRET_KEY, Cipher.PRIVATE_KEY, or Cipher.PUBLIC_KEY.
     *
     * @return The unwrapped key.
     *
     * @exception InvalidKeyException If wrappedKey does not represent a
     * wrapped key.
     * @exception NoSuchAlgorithmException If there is no installed
     * provider that can create keys of type <i>wrappedKeyType</i> for the
     * unwrapping the wrapped key.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                               int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;

        byte[] k = null;

        try {
            k = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        switch (wrappedKeyType) {
        case Cipher.SECRET_KEY:
            key = ConstructKeys.decodeSecretKey(k, wrappedKeyAlgorithm);
            break;
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(k, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(k, wrappedKeyAlgorithm);
            break;
        }

        return key;
    }
}

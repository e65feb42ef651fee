package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class DCNP extends CipherSpi {
    private DESCipher cipher;

    public DCNP() {
        try {
            cipher = new DESCipher(strings[1], strings[0]);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    // Set the feedback mode of the underlying cipher
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
        cipher.engineSetMode(mode);
    }

    // Set the padding mechanism of the underlying cipher
    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
        cipher.engineSetPadding(padding);
    }

    // Return the block size of the underlying cipher
    protected int engineGetBlockSize()
    {
        return 8;
    }

    // Return the output size of the underlying cipher
    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    // Returns the initialization vector (IV) of the underlying cipher
    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    // Return the parameters of the underlying cipher
    protected AlgorithmParameters engineGetParameters()
    {
        return cipher.engineGetParameters();
    }

    // Initialize this cipher with a key and a source of randomness
    protected void engineInit(int opmode, java.security.Key key, java.security.SecureRandom randomSrc) 
                throws InvalidKeyException{
        cipher.engineInit(opmode,key,randomSrc);
    }

    // Initialize this cipher with a key, a set of algorithm parameters, and a source of randomness
    protected void engineInit(int opmode, java.security.Key key, AlgorithmParameterSpec params, java.security.SecureRandom randomSrc) 
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        cipher.engineInit(opmode,key,params,randomSrc);
    }

    // Initialize this cipher with a key, a set of algorithm parameters, and a source of randomness
    protected void engineInit(int opmode, java.security.Key key, AlgorithmParameters params, java.security.SecureRandom randomSrc) 
                throws InvalidKeyException, InvalidAlgorithmParameterException{
        cipher.engineInit(opmode,key,params,randomSrc);
    }

    // Continue a multiple-part encryption/decryption using the underlying cipher when all output should be sent to a new buffer
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.engineUpdate(input,inputOffset,inputLen);
    }

    // Continue a multiple-part encryption/decryption using the underlying cipher when the output should be sent to an existing buffer
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)  throws ShortBufferException {
        return cipher.engineUpdate(input,inputOffset,inputLen,output,outputOffset);
    }

    // Finish a multiple-part encryption or decryption operation when all output should be sent to a new buffer
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input,inputOffset,inputLen);
    }

    // Finish a multiple-part encryption or decryption operation when the output should be sent to an existing buffer
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                    throws IllegalBlockSizeException, ShortBufferException,  BadPaddingException {
            return cipher.engineDoFinal(input,inputOffset,inputLen,output,outputOffset);
        }

    // Return the effective size of a key
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return cipher.engineGetKeySize(key);
    }

    // Wrap a key by encrypting its encoded key material
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        return cipher.engineWrap(key);
    }

    // Unwrap a key by decrypting and then decoding the ciphertext
    protected Key engineUnwrap(byte[] wrappedKey, String algName, int type) throws InvalidKeyException, NoSuchAlgorithmException {
        return cipher.engineUnwrap(wrappedKey,algName,type);
    }

    private static final String[] strings;
    // Decode the XOR-obfuscated strings
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[2];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 29;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 50;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}

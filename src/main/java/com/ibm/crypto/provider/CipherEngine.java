/*
 * Defines the contract every cipher engine here follows: report a block size, be keyed through one
 * of the two init methods, then transform byte ranges with encrypt and decrypt. The final-part
 * methods default to the plain ones, so only engines whose last part differs need to change them.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * The engine of a symmetric cipher: a block core, or a mode of operation over one.
 */
abstract class CipherEngine {

    /**
     * Returns the block size in bytes.
     */
    abstract int getBlockSize();

    /**
     * Keys the engine; a mode also makes a random IV.
     */
    abstract void initWithKey(Key key) throws InvalidKeyException;

    /**
     * Keys the engine; a mode takes its IV from the parameters.
     */
    abstract void initWithParams(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    /**
     * Transforms len bytes of in from inOff into out from outOff; BlockCore accepts exactly one
     * 16-byte block and throws IllegalBlockSizeException otherwise.
     */
    abstract void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException;

    /**
     * Encrypts the last part of the data; a mode that steals ciphertext overrides it.
     */
    void encryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        // Plain delegation, so an engine without special last-part handling behaves the same on
        // its final call as on any other.
        encrypt(in, inOff, len, out, outOff);
    }

    /**
     * Decrypts the last part of the data; a mode that steals ciphertext overrides it.
     */
    void decryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        decrypt(in, inOff, len, out, outOff);
    }
}

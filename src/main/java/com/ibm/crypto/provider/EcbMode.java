/*
 * Runs a block cipher in electronic codebook mode. setCipher must be called first: it fixes the
 * block size and the core that key setup and every block call are forwarded to. Each block is
 * transformed on its own with no IV, so identical plaintext blocks give identical ciphertext
 * blocks.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * Electronic codebook mode: each block through the core on its own; no IV.
 */
final class EcbMode extends CipherEngine {

    private CipherEngine cipher;
    private int blockSize = -1;

    void setCipher(CipherEngine cipher) throws NoSuchAlgorithmException {
        // The core's size is read once and cached for the block loops; a null cipher
        // short-circuits before any read.
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0) {
            throw new NoSuchAlgorithmException("ECB needs a block cipher");
        }
        this.cipher = cipher;
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    @Override
    void initWithKey(Key key) throws InvalidKeyException {
        cipher.initWithKey(key);
    }

    @Override
    void initWithParams(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.initWithParams(key, params);
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        // Only whole blocks are processed: with 16-byte blocks and len 40, blocks start at 0 and
        // 16 and the last 8 bytes are not written, so callers pass multiples of the block size.
        for (int i = 0; i + blockSize <= len; i += blockSize) {
            cipher.encrypt(in, inOff + i, blockSize, out, outOff + i);
        }
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        for (int i = 0; i + blockSize <= len; i += blockSize) {
            cipher.decrypt(in, inOff + i, blockSize, out, outOff + i);
        }
    }
}

/*
 * Chains a block cipher core in PCBC mode. setCipher must come first to fix the block size and
 * buffers; an init method then loads the key and puts an IV into the register, and encrypt and
 * decrypt walk the data one block at a time. Between blocks, register holds P xor C of the last
 * block, so consecutive calls continue one chain until reset returns it to the IV.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Propagating cipher block chaining: C(i) = E(P(i) xor P(i-1) xor C(i-1)), the IV in place of the first
 * P xor C.
 */
final class PCBCMode extends CipherEngine implements FeedbackCipher {

    private CipherEngine cipher;
    private int blockSize = -1;
    private byte[] iv;
    private byte[] register;
    private byte[] block;

    void setCipher(CipherEngine cipher) throws NoSuchAlgorithmException {
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0) {
            throw new NoSuchAlgorithmException("PCBC needs a block cipher");
        }
        this.cipher = cipher;
        register = new byte[blockSize];
        block = new byte[blockSize];
    }

    public String getFeedback() {
        return "PCBC";
    }

    public byte[] getIV() {
        return iv;
    }

    public void reset() {
        System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    @Override
    void initWithKey(Key key) throws InvalidKeyException {
        cipher.initWithKey(key);
        iv = new byte[blockSize];
        new SecureRandom().nextBytes(iv);
        reset();
    }

    @Override
    void initWithParams(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (!(params instanceof IvParameterSpec) || ((IvParameterSpec) params).getIV().length != blockSize) {
            throw new InvalidAlgorithmParameterException("PCBC needs an IV of " + blockSize + " bytes");
        }
        cipher.initWithKey(key);
        iv = ((IvParameterSpec) params).getIV();
        reset();
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        // Only whole blocks are processed: with 20 bytes and an 8-byte block, bytes 0..15 are
        // handled and the last 4 are left alone.
        for (int i = 0; i + blockSize <= len; i += blockSize) {
            for (int j = 0; j < blockSize; j++) {
                block[j] = (byte) (in[inOff + i + j] ^ register[j]);
                register[j] = in[inOff + i + j];
            }
            cipher.encrypt(block, 0, blockSize, out, outOff + i);
            // The register already holds P(i) from the loop above, so xoring in C(i) leaves P(i)
            // xor C(i) for the next block.
            for (int j = 0; j < blockSize; j++) {
                register[j] ^= out[outOff + i + j];
            }
        }
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        for (int i = 0; i + blockSize <= len; i += blockSize) {
            // The ciphertext block is copied first, so it survives when in and out are the same
            // array.
            System.arraycopy(in, inOff + i, block, 0, blockSize);
            cipher.decrypt(block, 0, blockSize, out, outOff + i);
            for (int j = 0; j < blockSize; j++) {
                out[outOff + i + j] ^= register[j];
                // The recovered P(i) xor C(i) becomes the register for the next block.
                register[j] = (byte) (out[outOff + i + j] ^ block[j]);
            }
        }
    }
}

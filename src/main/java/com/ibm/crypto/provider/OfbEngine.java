/*
 * Runs a block cipher core in output feedback mode. setCipher must come first, since it fixes the
 * block size and allocates the register and keystream buffers. An init method then loads the key
 * and puts the IV into the register, and encrypt produces output one segment at a time. decrypt
 * simply calls encrypt, and reset returns the register to the IV so the same keystream can be
 * produced again.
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
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Output feedback mode with a feedback of n bytes: the register is refilled from the core's output,
 * and the data is xored with that output. The core always runs forward; encryption and decryption are
 * the same, and the last segment may be shorter than n.
 */
final class OfbEngine extends CipherEngine implements FeedbackCipher {

    private CipherEngine cipher;
    private int feedbackSize;
    private int blockSize = -1;
    private byte[] iv;
    private byte[] register;
    private byte[] keyStream;

    OfbEngine(int feedbackSize) {
        this.feedbackSize = feedbackSize;
    }

    void setCipher(CipherEngine cipher) throws NoSuchAlgorithmException {
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0) {
            throw new NoSuchAlgorithmException("OFB needs a block cipher");
        }
        this.cipher = cipher;
        register = new byte[blockSize];
        keyStream = new byte[blockSize];
        // A feedback size larger than the block is cut to the block size, so 16 on an 8-byte core
        // becomes 8.
        if (feedbackSize > blockSize) {
            feedbackSize = blockSize;
        }
    }

    public String getFeedback() {
        return "OFB";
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
        // Without parameters, a fresh random IV is drawn, and callers learn it through getIV.
        new SecureRandom().nextBytes(iv);
        reset();
    }

    @Override
    void initWithParams(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params instanceof IvParameterSpec) {
            iv = ((IvParameterSpec) params).getIV();
            if (iv.length != blockSize) {
                throw new InvalidAlgorithmParameterException("OFB needs an IV of " + blockSize + " bytes");
            }
            cipher.initWithKey(key);
        } else if (params instanceof RC2ParameterSpec) {
            iv = ((RC2ParameterSpec) params).getIV();
            if (iv == null || iv.length != blockSize) {
                throw new InvalidAlgorithmParameterException("OFB needs an IV of " + blockSize + " bytes");
            }
            // The whole RC2 spec is passed on to the core, so its other settings, such as
            // effective key bits, reach the core as well as the IV.
            cipher.initWithParams(key, params);
        } else {
            throw new InvalidAlgorithmParameterException("OFB needs an IV");
        }
        reset();
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        for (int done = 0; done < len; done += feedbackSize) {
            // Each segment encrypts the whole register, whatever the feedback size; only the first
            // n keystream bytes are used.
            cipher.encrypt(register, 0, blockSize, keyStream, 0);
            int n = Math.min(feedbackSize, len - done);
            for (int j = 0; j < n; j++) {
                out[outOff + done + j] = (byte) (in[inOff + done + j] ^ keyStream[j]);
            }
            // Shifts the register left by feedbackSize bytes and appends the first feedbackSize
            // keystream bytes: with an 8-byte block and feedback 2, bytes 2..7 move to 0..5 and
            // keystream bytes 0..1 fill 6..7. The shift is by the full feedback even on a short
            // last segment.
            System.arraycopy(register, feedbackSize, register, 0, blockSize - feedbackSize);
            System.arraycopy(keyStream, 0, register, blockSize - feedbackSize, feedbackSize);
        }
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        encrypt(in, inOff, len, out, outOff);
    }
}

/*
 * Runs cipher feedback (CFB) mode on top of a block CipherEngine. setCipher must be called first:
 * it fixes blockSize, allocates the register and keystream buffers and caps the segment size.
 * initWithKey (random IV) or initWithParams (caller's IV) then loads the IV into feedbackRegister.
 * encrypt and decrypt both run the underlying cipher's encrypt on the register, XOR the front of
 * the result with the data, and shift ciphertext into the register. The register's state carries
 * over from call to call until reset copies the IV back.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CfbMode extends CipherEngine implements FeedbackCipher {


    /**
     * Both are filled by decode when the class loads; feedbackName is what getFeedback returns,
     * and strings holds exception messages and a generator name.
     */
    private static final String feedbackName;
    private static final String[] strings;
    static {
        feedbackName = decode("");
        String[] s = new String[4];
        s[0] = decode("");
        s[1] = decode("");
        s[2] = decode("");
        s[3] = decode("");
        strings = s;
    }


    /**
     * blockSize bytes of input for the next keystream block; it starts as the IV and takes in
     * every ciphertext byte produced or consumed.
     */
    private byte[] feedbackRegister = null;
    private CipherEngine cipher;
    private byte[] iv = null;
    /**
     * Stays -1 until setCipher reads it from the underlying cipher.
     */
    private int blockSize = -1;
    /**
     * Number of bytes handled per block encryption, not bits, as getFeedbackBits shows by
     * multiplying by 8.
     */
    private int segmentSize = 8;

    /* Holds the encrypted feedback register */
    private byte[] keyStream;

    CfbMode() {
    }

    /**
     * The argument is stored unchanged and used as a byte count; a value of 0 makes encrypt and
     * decrypt throw ArithmeticException at len / segmentLen.
     */
    CfbMode(int bits) {
        segmentSize = bits;
    }

    @Override
    public String getFeedback() {
        return feedbackName;
    }

    @Override
    public byte[] getIV() {
        return iv;
    }

    /**
     * The assignment inside the condition sets blockSize before the check, so a rejected cipher
     * still leaves blockSize changed.
     */
    void setCipher(CipherEngine cipher) throws NoSuchAlgorithmException {
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0)
            throw new NoSuchAlgorithmException(strings[0]);
        this.cipher = cipher;
        keyStream = new byte[blockSize];
        feedbackRegister = new byte[blockSize];
        // Capping keeps boundryKS in encrypt and decrypt at zero or above, so the register shift
        // never has a negative length.
        if (segmentSize > blockSize)
            segmentSize = blockSize;
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    int getFeedbackBits() {
        return segmentSize * 8;
    }



    @Override
    void initWithKey(Key key) throws InvalidKeyException {
        // generate a random iv
        cipher.initWithKey(key);
        java.security.SecureRandom random = null;
        try {
            // Asks for the generator named by strings[1]; if it is not available, the default
            // SecureRandom is used instead.
            random = java.security.SecureRandom.getInstance(strings[1]);
        }
        catch (NoSuchAlgorithmException e) {
            // fall back to the default generator
            random = new java.security.SecureRandom();
        }
        iv = new byte[blockSize];
        random.nextBytes(iv);
        //Start feedback register as the IV
        System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
    }

    @Override
    void initWithParams(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.initWithKey(key);
        // instanceof is already false for null; either way a missing or wrong spec is rejected
        // before the IV is read.
        if (params == null || !(params instanceof IvParameterSpec))
            throw new InvalidAlgorithmParameterException(strings[3]);
        iv = ((IvParameterSpec)params).getIV();
        if (iv == null || iv.length != blockSize)
            throw new InvalidAlgorithmParameterException(strings[2]);
        System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
    }

    @Override
    public void reset() {
        // Rewinds the stream so the next call starts again from the IV; before any init, iv is
        // null and arraycopy throws NullPointerException.
        System.arraycopy(iv, 0, feedbackRegister, 0, blockSize);
    }

    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        // The data is split into full segments plus a trailing partial one. With blockSize 16,
        // segmentSize 8 and len 20: groups is 2, extra is 4 and boundryKS is 8.
        int boundryIn = inOfs + len;
        int segmentLen = segmentSize;
        int groups = len / segmentLen;
        int extra = len % segmentLen;

        // Segment size equals block size: no shifting of the feedback register
        int boundryKS = blockSize-segmentLen;
        // When a segment fills the whole block, the ciphertext simply replaces the register.
        if (boundryKS == 0) {
            while (groups > 0) {
                // encrypt feedback to keyStream
                cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);
                for (int k = 0; k < blockSize; k++) {
                    byte c = (byte) (keyStream[k] ^ in[k+inOfs]);
                    feedbackRegister[k] = out[k+outOfs] = c;
                }
                inOfs += segmentLen;
                outOfs += segmentLen;
                groups--;
            }
            if (extra > 0) {
                // encrypt feedback to keystream
                cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);
                for (int k = 0; k < extra; k++) {
                    byte c = (byte) (keyStream[k] ^ in[k+inOfs]);
                    feedbackRegister[k] = out[k+outOfs] = c;
                }
            }
        } else {
            while (groups > 0) {
                // encrypt feedback to keyStream
                cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);
                // Moves the register's last boundryKS bytes to the front, making room for the new
                // ciphertext segment at the tail.
                System.arraycopy(feedbackRegister,segmentLen,feedbackRegister,0,boundryKS);
                for (int k = 0; k < segmentLen; k++) {
                    byte c = (byte) (keyStream[k] ^ in[k+inOfs]);
                    // Each ciphertext byte goes both to the output and into the register's tail,
                    // at offset boundryKS + k.
                    feedbackRegister[k+boundryKS] = out[k+outOfs] = c;
                }
                inOfs += segmentLen;
                outOfs += segmentLen;
                groups--;
            }
            // Only extra bytes are written into the tail; the rest of the tail keeps bytes that
            // were shifted in before.
            if (extra != 0) {
                // encrypt feedback to keystream
                cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);
                System.arraycopy(feedbackRegister,segmentLen,feedbackRegister,0,boundryKS);
                for (int k = 0; k < extra; k++) {
                    byte c = (byte) (keyStream[k] ^ in[k+inOfs]);
                    feedbackRegister[k+boundryKS] = out[k+outOfs] = c;
                }
            }
        }
    }

    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
        int boundryIn = inOfs + len;
        int segmentLen = segmentSize;
        int groups = len / segmentLen;
        int extra = len % segmentLen;

        // Segment size equals block size: no shifting of the feedback register
        int boundryKS = blockSize - segmentLen;
        if (boundryKS == 0) {
            while (groups > 0) {
                // Decryption also uses the cipher's encrypt direction, because in CFB the
                // keystream comes from encrypting the register.
                cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);
                // encrypt feedback to keystream
                for (int k = 0; k < blockSize; k++) {
                    // The input byte is ciphertext, so it is saved into the register before being
                    // XORed into plaintext. Keeping this order lets in and out be the same array.
                    byte c = in[k+inOfs];
                    feedbackRegister[k] = c;
                    out[k+outOfs] = (byte) (c ^ keyStream[k]);
                }
                outOfs += segmentLen;
                inOfs += segmentLen;
                groups--;
            }
            if (extra > 0) {
                // encrypt feedback to keystream
                cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);
                for (int k = 0; k < extra; k++) {
                    byte c = in[k+inOfs];
                    feedbackRegister[k] = c;
                    out[k+outOfs] = (byte) (c ^ keyStream[k]);
                }
            }
        } else {
            while (groups > 0) {
                // encrypt feedback to keyStream
                cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);
                // Same shift as in encrypt, so both sides keep identical registers and stay in
                // step.
                System.arraycopy(feedbackRegister,segmentLen,feedbackRegister,0,boundryKS);
                for (int k = 0; k < segmentLen; k++) {
                    byte c = in[k+inOfs];
                    feedbackRegister[k+boundryKS] = c;
                    out[k+outOfs] = (byte) (c ^ keyStream[k]);
                }
                outOfs += segmentLen;
                inOfs += segmentLen;
                groups--;
            }
            if (extra != 0) {
                // encrypt feedback to keystream
                cipher.encrypt(feedbackRegister, 0, blockSize, keyStream, 0);
                System.arraycopy(feedbackRegister,segmentLen,feedbackRegister,0,boundryKS);
                for (int k = 0; k < extra; k++) {
                    byte c = in[k+inOfs];
                    feedbackRegister[k+boundryKS] = c;
                    out[k+outOfs] = (byte) (c ^ keyStream[k]);
                }
            }
        }
    }



    // XOR each char with a repeating five-value key
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its position modulo 5, so the same call undoes
        // itself.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 32;
                break;
            case 1:
                key = 5;
                break;
            case 2:
                key = 40;
                break;
            case 3:
                key = 67;
                break;
            default:
                key = 16;
                break;
            }
            chars[i] ^= key;
        }
        // intern returns the canonical pooled instance of the result.
        return new String(chars).intern();
    }



}

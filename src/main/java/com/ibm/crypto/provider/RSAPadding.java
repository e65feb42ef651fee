/*
 * Builds and checks padded RSA blocks of one fixed length. getInstance validates the type and the
 * length, pad builds type 1 blocks only, and unpad either strips a type 1 block or hands back a
 * PSS encoded message.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * Paddings of RSA blocks of <code>paddedLen</code> bytes: type 1, PKCS#1 v1.5 for signatures
 * (00 01 FF..FF 00 data); type 5, PSS, whose encoded message is checked by the signature itself.
 */
final class RSAPadding {

    static final int PKCS1_SIGNATURE = 1;
    static final int PSS = 5;

    private final int type;
    private final int paddedLen;

    private RSAPadding(int type, int paddedLen) {
        this.type = type;
        this.paddedLen = paddedLen;
    }

    static RSAPadding getInstance(int type, int paddedLen) throws InvalidAlgorithmParameterException {
        return getInstance(type, paddedLen, null);
    }

    static RSAPadding getInstance(int type, int paddedLen, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        if (type != PKCS1_SIGNATURE && type != PSS) {
            throw new InvalidAlgorithmParameterException("Unknown RSA padding type " + type);
        }
        // 12 is the smallest length that leaves room for the 11 bytes of type 1 overhead plus one
        // data byte.
        if (paddedLen < 12) {
            throw new InvalidAlgorithmParameterException("RSA blocks are too short: " + paddedLen);
        }
        return new RSAPadding(type, paddedLen);
    }

    byte[] pad(byte[] data) throws BadPaddingException {
        // A PSS instance cannot pad. Type 1 needs 00 01, at least 8 FF bytes and a 00 separator,
        // which is 11 bytes in all.
        if (type != PKCS1_SIGNATURE || data.length > paddedLen - 11) {
            throw new BadPaddingException("Data too long for a PKCS#1 block of " + paddedLen + " bytes");
        }
        byte[] block = new byte[paddedLen];
        block[1] = 1;
        // With paddedLen 16 and 5 data bytes, FF fills indexes 2..9, index 10 stays 0 as the
        // separator, and the data takes 11..15.
        Arrays.fill(block, 2, paddedLen - data.length - 1, (byte) 0xff);
        System.arraycopy(data, 0, block, paddedLen - data.length, data.length);
        return block;
    }

    /**
     * The data of a type 1 block; for PSS, the encoded message EM (without the leading zero byte that
     * the modulus length leaves when its bit count is 1 mod 8).
     */
    byte[] unpad(byte[] block) throws BadPaddingException {
        if (block.length != paddedLen) {
            throw new BadPaddingException("RSA block of " + block.length + " bytes where " + paddedLen + " were due");
        }
        if (type == PSS) {
            return block[0] == 0 ? Arrays.copyOfRange(block, 1, block.length) : block;
        }
        if (block[0] != 0 || block[1] != 1) {
            throw new BadPaddingException("Not a PKCS#1 signature block");
        }
        int i = 2;
        while (i < block.length && block[i] == (byte) 0xff) {
            i++;
        }
        // i starts at 2, so i < 10 means fewer than 8 FF bytes; the byte after the FF run must be
        // the 0 separator, and a block of only FF bytes is rejected.
        if (i == block.length || block[i] != 0 || i < 10) {
            throw new BadPaddingException("Bad PKCS#1 padding");
        }
        return Arrays.copyOfRange(block, i + 1, block.length);
    }
}

/*
 * Derives a key once, in the constructor, from a PBEKeySpec and the name of a Mac algorithm used
 * as the PRF. It keeps the password, salt, count and result for the getters, which hand out
 * copies. The password is encoded as UTF-8 bytes, which become the Mac key inside derive and are
 * zeroed afterwards.
 */
package com.ibm.crypto.provider;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A key derived with PBKDF2 (RFC 8018) from a password, salt and iteration count, with an HMAC as PRF.
 */
final class PBKDF2KeyImpl implements PBEKey {

    static final long serialVersionUID = 1L;

    private final char[] password;
    private final byte[] salt;
    private final int iterationCount;
    private final byte[] key;
    private final String prfName;

    PBKDF2KeyImpl(PBEKeySpec spec, String prfName) throws InvalidKeySpecException {
        this.password = spec.getPassword();
        this.salt = spec.getSalt();
        this.iterationCount = spec.getIterationCount();
        this.prfName = prfName;
        if (salt == null || iterationCount <= 0 || spec.getKeyLength() <= 0) {
            throw new InvalidKeySpecException("PBKDF2 needs a salt, an iteration count and a key length");
        }
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        // The buffer's backing array can be longer than the encoded text, so only limit() bytes
        // are copied.
        byte[] passwordBytes = Arrays.copyOf(encoded.array(), encoded.limit());
        try {
            // The key length is given in bits: 100 bits needs (100 + 7) / 8 = 13 bytes.
            this.key = derive(passwordBytes, (spec.getKeyLength() + 7) / 8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException is caught as well, since SecretKeySpec throws it for an
            // empty key, which an empty password produces.
            throw new InvalidKeySpecException(e.getMessage(), e);
        } finally {
            Arrays.fill(passwordBytes, (byte) 0);
        }
    }

    // T_i = U_1 xor ... xor U_c, U_1 = PRF(P, S || INT(i)), U_j = PRF(P, U_j-1).
    private byte[] derive(byte[] passwordBytes, int length) throws GeneralSecurityException {
        Mac prf = Mac.getInstance(prfName);
        prf.init(new SecretKeySpec(passwordBytes, prfName));
        byte[] result = new byte[length];
        // Each block yields one Mac output: with a 32-byte Mac and a 40-byte key, block 1 gives
        // bytes 0..31 and block 2 gives the first 8 of its 32.
        for (int block = 1, done = 0; done < length; block++) {
            prf.update(salt);
            // doFinal resets the Mac, so each block starts again with the salt; the block number
            // is appended as 4 big-endian bytes.
            byte[] u = prf.doFinal(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
            byte[] t = u.clone();
            for (int j = 1; j < iterationCount; j++) {
                u = prf.doFinal(u);
                for (int k = 0; k < t.length; k++) {
                    t[k] ^= u[k];
                }
            }
            int n = Math.min(t.length, length - done);
            System.arraycopy(t, 0, result, done, n);
            done += n;
        }
        return result;
    }

    public byte[] getEncoded() {
        return key.clone();
    }

    public String getAlgorithm() {
        return "PBKDF2With" + prfName;
    }

    public String getFormat() {
        return "RAW";
    }

    public char[] getPassword() {
        return password.clone();
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    public int getIterationCount() {
        return iterationCount;
    }
}

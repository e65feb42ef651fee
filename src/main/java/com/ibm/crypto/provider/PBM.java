package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class constitutes the core of the Password-based MAC ("PBM")
 * implementation.
 */

public final class PBM extends MacSpi implements Cloneable {

    /**
     * Constructs a new PBM.
     */
    public PBM() throws NoSuchAlgorithmException {
        if (!IBMJCE.verifySelfIntegrity(getClass())) {
			throw new SecurityException(strings[0]);
        }
    }

    /**
     * Returns the length of the MAC, in bytes.
     */
    protected int engineGetMacLength() {
        return macLength;
    }

    /**
     * Initializes the PBM with the given key (password) and
     * parameters (salt).
     *
     * @param key the key for this MAC.
     * @param params salt and iteration count for this MAC.
     * @exception InvalidKeyException if the given key is inappropriate
     *                                for initializing this MAC.
     * @exception InvalidAlgorithmParameterException if the given
     *                                               parameters are
     *                                               inappropriate for
     *                                               initializing this
     *                                               MAC.
     */
    protected void engineInit(final Key key, final AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        MessageDigest owf;
        byte[] pwd, salt;
        int iterationCount;
        int i;

        if ((key == null) || !(key instanceof SecretKey)) {
            throw new InvalidKeyException(strings[5]);
        }
        pwd = key.getEncoded();
        if ((pwd == null) || (pwd.length == 0)) {
            throw new InvalidKeyException(strings[12]);
        }

        // get parameters; they must be of type PBMParameterSpec
        if (!(params instanceof PBMParameterSpec)) {
            throw new InvalidAlgorithmParameterException(strings[8]);
        }
        salt = ((PBMParameterSpec)params).getSalt();
        if ((salt == null) || (salt.length == 0)) {
            throw new InvalidAlgorithmParameterException(strings[15]);
        }
        iterationCount = ((PBMParameterSpec)params).getIterationCount();
        if (iterationCount < 1) {
            throw new InvalidAlgorithmParameterException(strings[1]);
        }
        // create a message digest using the given OWF oid
        AlgorithmId owfID = ((PBMParameterSpec)params).getOwf();
        if (owfID == null) {
            throw new InvalidAlgorithmParameterException(strings[10]);
        }
        String owfName = owfID.getName();
        if ((!owfName.equalsIgnoreCase(strings[6])) &&
            (!owfName.equalsIgnoreCase(strings[7]))) {
            throw new InvalidAlgorithmParameterException(strings[11] +
                owfName + strings[4]);
        }
        try {
            try {
                owf = MessageDigest.getInstance(owfName, providerName);
            } catch (NoSuchProviderException nspe) {
                owf = MessageDigest.getInstance(owfName);
            }
        } catch (NoSuchAlgorithmException nsae) {
            throw new InvalidAlgorithmParameterException(strings[11] +
                owfName + strings[4]);
        }

        // create a mac using the given Mac oid
        AlgorithmId macID = ((PBMParameterSpec)params).getMac();
        if (macID == null) {
            throw new InvalidAlgorithmParameterException(strings[13]);
        }
        String macName = macID.getName();
        if ((!macName.equalsIgnoreCase(strings[3])) &&
            (!macName.equalsIgnoreCase(strings[2]))) {
            throw new InvalidAlgorithmParameterException(strings[14] +
                macName + strings[4]);
        }
        try {
            try {
                mac = Mac.getInstance(macName, providerName);
            } catch (NoSuchProviderException nspe) {
                mac = Mac.getInstance(macName);
            }
        } catch (NoSuchAlgorithmException nsae) {
            throw new InvalidAlgorithmParameterException(strings[14] +
                macName + strings[4]);
        }

        // concatenate the given password and salt
        byte[] passAndSalt = new byte[pwd.length + salt.length];
        System.arraycopy(pwd, 0, passAndSalt, 0, pwd.length);
        System.arraycopy(salt, 0, passAndSalt, pwd.length, salt.length);

        // iterationCount times, compute the hash of the concatenation
        do {
            passAndSalt = owf.digest(passAndSalt);
            iterationCount--;
        } while (iterationCount > 0);

        // create a key with the generated hash and init the mac
        SecretKeySpec keySpec = new SecretKeySpec(
            passAndSalt, strings[9]);
        mac.init(keySpec);

        // zero out all sensitive data
        for (i = 0; i < pwd.length; i++) {
            pwd[i] = 0;
        }
        for (i = 0; i < salt.length; i++) {
            salt[i] = 0;
        }
        pwd = passAndSalt = salt = null;
    }

    /**
     * Processes the given byte.
     *
     * @param input the input byte to be processed.
     */
    protected void engineUpdate(byte input) {
        mac.update(input);
    }

    /**
     * Processes the given array of bytes.
     *
     * @param input the input buffer to be processed.
     * @param offset the offset in <code>input</code> where the input
     * starts.
     * @param len the number of bytes to process.
     */
    protected void engineUpdate(byte input[], int offset, int len) {
        mac.update(input, offset, len);
    }

    /**
     * Completes the MAC computation and resets the MAC.
     *
     * @return the MAC result.
     */
    protected byte[] engineDoFinal() {
        return mac.doFinal();
    }

    /**
     * Resets the MAC.
     */
    protected void engineReset() {
        mac.reset();
    }

    /**
     * Returns a copy of this PBM with its own MAC state.
     */
    public Object clone() throws CloneNotSupportedException {
        PBM that = (PBM) super.clone();
        if (mac != null) {
            that.mac = (Mac) mac.clone();
        }
        return that;
    }

    // Decodes an XOR-obfuscated string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private Mac mac = null;
    private static final int macLength = 20;        // MAC in bytes
    private static final int blockSize = 64;        // MAC block size in bytes
    private static final String providerName = decode("");

    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };
}

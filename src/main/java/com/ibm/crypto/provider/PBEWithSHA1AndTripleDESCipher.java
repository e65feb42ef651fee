/*
 * Turns a password key plus a salt and an iteration count into a triple-DES key and IV, then hands
 * all block work to a DESedeCipher whose mode and padding are fixed at construction. The two other
 * engineInit overloads both call the four-argument one, which fills the salt and iterationCount
 * fields that engineGetParameters later reports. Update, final, block-size, output-size and IV
 * calls pass straight to the delegate. Wrap and unwrap each run one engineDoFinal over the key
 * bytes. engineInit must run before any data call, because only it keys the delegate.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHA1AndTripleDESCipher extends javax.crypto.CipherSpi {
    /**
     * Delegate that does the actual encryption; it receives the derived key and IV at the end of
     * engineInit.
     */
    protected DESedeCipher cipher;
    /**
     * Null until the first engineInit, and engineGetParameters returns null while it stays null.
     */
    protected byte[] salt;
    /**
     * Starts at 10 and is replaced only when a PBEParameterSpec is supplied, so an init without
     * parameters keeps whatever count an earlier init set.
     */
    protected int iterationCount;
    private static final int saltLength = 20;
    private static final String[] lookupStrings;

    /**
     * Refuses to build the cipher if the class integrity check fails, then fixes the delegate's
     * mode and padding to the single values this class accepts.
     */
    public PBEWithSHA1AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        iterationCount = 10;
        if (!IBMJCE.verifySelfIntegrity(this.getClass())) {
            throw new SecurityException(PBEWithSHA1AndTripleDESCipher.lookupStrings[16]);
        }
        this.cipher = new DESedeCipher();
        this.cipher.engineSetMode(PBEWithSHA1AndTripleDESCipher.lookupStrings[1]);
        this.cipher.engineSetPadding(PBEWithSHA1AndTripleDESCipher.lookupStrings[9]);
    }
    
    /**
     * Accepts null or the one supported mode name, compared ignoring case, and rejects anything
     * else; the delegate's mode is never changed here.
     */
    protected void engineSetMode(final String mode) throws NoSuchAlgorithmException {
        if (mode != null && !mode.equalsIgnoreCase(PBEWithSHA1AndTripleDESCipher.lookupStrings[1])) {
            throw new NoSuchAlgorithmException(PBEWithSHA1AndTripleDESCipher.lookupStrings[0] + mode);
        }
    }
    
    /**
     * Follows the same rule as engineSetMode, applied to the padding name.
     */
    protected void engineSetPadding(final String padding) throws NoSuchPaddingException {
        if (padding != null && !padding.equalsIgnoreCase(PBEWithSHA1AndTripleDESCipher.lookupStrings[9])) {
            throw new NoSuchPaddingException(PBEWithSHA1AndTripleDESCipher.lookupStrings[8] + padding);
        }
    }
    
    protected int engineGetBlockSize() {
        return this.cipher.engineGetBlockSize();
    }
    
    protected int engineGetOutputSize(final int inputLength) {
        return this.cipher.engineGetOutputSize(inputLength);
    }
    
    protected byte[] engineGetIV() {
        return this.cipher.engineGetIV();
    }
    
    /**
     * Reports only the salt and the iteration count, not the IV, because a decrypting instance
     * rebuilds the IV from those two values in engineInit.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters parameters = null;
        if (this.salt == null) {
            return null;
        }
        final PBEParameterSpec paramSpec = new PBEParameterSpec(this.salt, this.iterationCount);
        try {
            parameters = AlgorithmParameters.getInstance(PBEWithSHA1AndTripleDESCipher.lookupStrings[6], PBEWithSHA1AndTripleDESCipher.lookupStrings[4]);
            parameters.init(paramSpec);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(PBEWithSHA1AndTripleDESCipher.lookupStrings[5]);
        }
        catch (InvalidParameterSpecException ipse) {
            throw new RuntimeException(paramSpec.getClass() + PBEWithSHA1AndTripleDESCipher.lookupStrings[3]);
        }
        catch (NoSuchProviderException nspe) {
            throw new RuntimeException(PBEWithSHA1AndTripleDESCipher.lookupStrings[7]);
        }
        return parameters;
    }
    
    /**
     * Without parameters a new random salt would be drawn, so decryption could not reproduce the
     * key; decrypt and unwrap modes are therefore refused, and other modes go on through the
     * four-argument overload.
     */
    protected void engineInit(final int opmode, final Key key, final SecureRandom random) throws InvalidKeyException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            throw new InvalidKeyException(PBEWithSHA1AndTripleDESCipher.lookupStrings[12]);
        }
        try {
            this.engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec params, final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Decryption needs the encrypting side's salt and count, because a null spec would lead to
        // a freshly generated salt.
        if (opmode == Cipher.DECRYPT_MODE && params == null) {
            throw new InvalidAlgorithmParameterException(PBEWithSHA1AndTripleDESCipher.lookupStrings[12]);
        }
        IvParameterSpec ivspec = null;
        try {
            // A null key is rejected before getAlgorithm is reached; otherwise the upper-cased
            // algorithm name must start with the expected prefix.
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(PBEWithSHA1AndTripleDESCipher.lookupStrings[15])) {
                throw new InvalidKeyException(PBEWithSHA1AndTripleDESCipher.lookupStrings[11]);
            }
            final byte[] rawKey = key.getEncoded();
            if (params == null) {
                // Encryption without parameters draws a fresh 20-byte salt from the caller's
                // random source and keeps the current iteration count.
                this.salt = new byte[20];
                random.nextBytes(this.salt);
            }
            else {
                if (!(params instanceof PBEParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(PBEWithSHA1AndTripleDESCipher.lookupStrings[13]);
                }
                this.salt = ((PBEParameterSpec)params).getSalt();
                // At least 8 bytes are needed because the check below compares bytes 0-3 with
                // bytes 4-7.
                if (this.salt.length < 8) {
                    throw new InvalidAlgorithmParameterException(PBEWithSHA1AndTripleDESCipher.lookupStrings[14]);
                }
                this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }
            final MessageDigest md = MessageDigest.getInstance(PBEWithSHA1AndTripleDESCipher.lookupStrings[10], PBEWithSHA1AndTripleDESCipher.lookupStrings[4]);
            int q;
            // Counts how many of the first four salt bytes match the byte four places later; q
            // reaches 4 only when both 4-byte groups are identical.
            for (q = 0; q < 4 && this.salt[q] == this.salt[q + 4]; ++q) {}
            if (q == 4) {
                // Rearranges the first four bytes when the groups match. Tracing both passes, s0
                // s1 s2 s3 becomes s3 s0 s1 s3, so a salt starting 1,2,3,4,1,2,3,4 then starts
                // 4,1,2,4, and in that example the groups differ.
                for (int j = 0; j < 2; ++j) {
                    final byte byteTemp = this.salt[j];
                    this.salt[j] = this.salt[3 - j];
                    this.salt[2] = byteTemp;
                }
            }
            byte[] digestKey = null;
            DESedeKey desKey = null;
            // Each pass hashes one half of the salt, starting at offset i times len/2. A 20-byte
            // salt gives two 10-byte halves, and with an odd length the last byte is never used.
            for (int i = 0; i < 2; ++i) {
                byte[] digestTemp = new byte[this.salt.length / 2];
                System.arraycopy(this.salt, i * (this.salt.length / 2), digestTemp, 0, digestTemp.length);
                // Each round hashes the previous value followed by the password bytes, and
                // digest() resets md so rounds and halves share no state. The digest must yield at
                // least 16 bytes and iterationCount must be at least 1; otherwise digestTemp stays
                // the salt half and the copies below run past its end.
                for (int digestIter = 0; digestIter < this.iterationCount; ++digestIter) {
                    md.update(digestTemp);
                    md.update(rawKey);
                    digestTemp = md.digest();
                }
                // Key bytes 0-15 come from the first half's final digest.
                if (i == 0) {
                    digestKey = new byte[24];
                    System.arraycopy(digestTemp, 0, digestKey, 0, 16);
                }
                else {
                    // Key bytes 16-23 take the second digest's first 8 bytes, and its bytes 8-15
                    // become the IV, giving a 24-byte key and an 8-byte IV.
                    System.arraycopy(digestTemp, 0, digestKey, 16, 8);
                    ivspec = new IvParameterSpec(digestTemp, 8, 8);
                }
            }
            // Clears the encoded password bytes once both halves have been hashed.
            Arrays.fill(rawKey, (byte)0);
            desKey = new DESedeKey(digestKey);
            // Encrypting and decrypting instances given the same password, salt and count derive
            // the same key and IV here.
            this.cipher.engineInit(opmode, desKey, ivspec, random);
        }
        catch (NoSuchAlgorithmException nsae) {
            // Failures to look up the digest are turned into unchecked exceptions, since none of
            // these init methods declares them.
            throw new RuntimeException(nsae.getMessage());
        }
        catch (NoSuchProviderException nspe) {
            throw new RuntimeException(nspe.getMessage());
        }
    }
    
    /**
     * Extracts a PBEParameterSpec for the shared overload to validate. Null parameters pass
     * through as null and take the no-parameter path, including the decrypt check.
     */
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameters params, final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec p = null;
        if (params != null) {
            try {
                p = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(PBEWithSHA1AndTripleDESCipher.lookupStrings[17]);
            }
        }
        this.engineInit(opmode, key, p, random);
    }
    
    protected byte[] engineUpdate(final byte[] input, final int inputOffset, final int inputLength) {
        return this.cipher.engineUpdate(input, inputOffset, inputLength);
    }
    
    protected int engineUpdate(final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOffset) throws ShortBufferException {
        return this.cipher.engineUpdate(input, inputOffset, inputLength, output, outputOffset);
    }
    
    protected byte[] engineDoFinal(final byte[] input, final int inputOffset, final int inputLength) throws IllegalBlockSizeException, BadPaddingException {
        return this.cipher.engineDoFinal(input, inputOffset, inputLength);
    }
    
    protected int engineDoFinal(final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return this.cipher.engineDoFinal(input, inputOffset, inputLength, output, outputOffset);
    }
    
    /**
     * Always 168, whatever key is passed: three 56-bit DES keys.
     */
    protected int engineGetKeySize(final Key key) throws InvalidKeyException {
        return 168;
    }
    
    /**
     * Wrapping is one engineDoFinal over the key's encoding, and a key with no encoding or an
     * empty one is rejected.
     */
    protected byte[] engineWrap(final Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrappingKey = null;
        try {
            final byte[] encodingKey = key.getEncoded();
            if (encodingKey != null && encodingKey.length != 0) {
                wrappingKey = this.engineDoFinal(encodingKey, 0, encodingKey.length);
            }
            else {
                throw new InvalidKeyException(PBEWithSHA1AndTripleDESCipher.lookupStrings[2]);
            }
        }
        catch (BadPaddingException ex) {}
        return wrappingKey;
    }
    
    protected Key engineUnwrap(final byte[] wrappedKey, final String wrappedKeyAlgorithm, final int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        Key recoveredKey = null;
        byte[] plainText = null;
        try {
            // Padding or length errors from decrypting the wrapped bytes are reported as an
            // InvalidKeyException with no message.
            plainText = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException e) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        // ConstructKeys rebuilds the decrypted bytes according to the requested key type; any
        // other type value leaves the result null.
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY: {
                recoveredKey = ConstructKeys.decodePublicKey(plainText, wrappedKeyAlgorithm);
                break;
            }
            case Cipher.PRIVATE_KEY: {
                recoveredKey = ConstructKeys.decodePrivateKey(plainText, wrappedKeyAlgorithm);
                break;
            }
            case Cipher.SECRET_KEY: {
                recoveredKey = ConstructKeys.decodeSecretKey(plainText, wrappedKeyAlgorithm);
                break;
            }
        }
        return recoveredKey;
    }

    // Decodes an obfuscated string constant with a repeating five-value XOR mask.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int mask;
            // The mask cycles through 113, 94, 120, 51 and 83 by index modulo 5, so index 5 uses
            // 113 again. XOR with the same mask restores a character, so the same routine serves
            // both directions.
            switch (i % 5) {
                case 0:
                    mask = 113;
                    break;
                case 1:
                    mask = 94;
                    break;
                case 2:
                    mask = 120;
                    break;
                case 3:
                    mask = 51;
                    break;
                default:
                    mask = 83;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interned so that equal results share one String instance.
        return new String(chars).intern();
    }
    
    static {
        // The eighteen slots, indexes 0 through 17, hold the mode and padding names, provider and
        // algorithm names, and exception messages used above. They are filled completely before
        // the array is published to lookupStrings.
        final String[] lookup = new String[18];
        
        lookup[0] = decode("");
        lookup[1] = decode("");
        lookup[2] = decode("");
        lookup[3] = decode("");
        lookup[4] = decode("");
        lookup[5] = decode("");
        lookup[6] = decode("");
        lookup[7] = decode("");
        lookup[8] = decode("");
        lookup[9] = decode("");
        lookup[10] = decode("");
        lookup[11] = decode("");
        lookup[12] = decode("");
        lookup[13] = decode("");
        lookup[14] = decode("");
        lookup[15] = decode("");
        lookup[16] = decode("");

        lookup[17] = decode("");
        
        lookupStrings = lookup;
    }
}

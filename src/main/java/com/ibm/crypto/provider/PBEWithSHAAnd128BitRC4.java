/*
 * Implements a password-based stream cipher that derives a 128-bit RC4 key from a password-style
 * key and hands all data processing to an inner RC4 instance. The engineInit overloads all lead
 * into the one taking an AlgorithmParameterSpec. That overload settles the salt and iteration
 * count, runs one PKCS #12 style key derivation, and keys the inner cipher without an IV. Update,
 * doFinal, wrap and unwrap then go through that cipher. The stored salt and count let
 * engineGetParameters supply the decrypting side.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd128BitRC4
    extends javax.crypto.CipherSpi
{
    /**
     * Does all stream processing; created in the constructor and keyed only by engineInit.
     */
    protected RC4 cipher;
    /**
     * Null until engineInit runs, and engineGetParameters returns null while it is null.
     */
    protected byte[] salt;
    /**
     * Used as-is when engineInit gets no parameters; otherwise replaced by the spec's count.
     */
    protected int iterationCount = 10;

    public PBEWithSHAAnd128BitRC4()
       throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // The inner cipher exists only if verifySelfIntegrity passes; otherwise construction fails
        // with SecurityException.
        if (IBMJCE.verifySelfIntegrity (getClass())) {
            cipher = new RC4();
        }
        else {
            throw new SecurityException (strings[13]);
        }
    }

    protected void engineSetMode (String mode)
        throws NoSuchAlgorithmException
    {
        // Every mode request fails, including null, since a stream cipher has no mode to choose.
        throw new NoSuchAlgorithmException (strings[7]);
    }

    protected void engineSetPadding (String padding)
        throws NoSuchPaddingException
    {
        // Every padding request fails, including null, for the same reason.
        throw new NoSuchPaddingException (strings[6]);
    }

    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize (int inputLen)
    {
        return cipher.engineGetOutputSize (inputLen);
    }

    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    protected java.security.AlgorithmParameters engineGetParameters()
    {
        if (salt == null) {
            return null;
        }
        java.security.AlgorithmParameters params = null;
        PBEParameterSpec paramSpec;
        paramSpec = new PBEParameterSpec (salt, iterationCount);
        try {
            // Wraps the current salt and count so a decrypting cipher can be given the same
            // values; the checked failures become RuntimeException because this method cannot
            // throw them.
            params = java.security.AlgorithmParameters.getInstance (strings[4],
                                                                    strings[0]);
            params.init (paramSpec);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException (strings[1]);
        }
        catch (InvalidParameterSpecException e) {
            throw new RuntimeException (paramSpec.getClass() + strings[2]);
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException (strings[3]);
        }
        return params;
    }

    protected void engineInit (int opmode, Key key,
                               java.security.SecureRandom random)
        throws InvalidKeyException
    {
        // Decryption needs the salt used to encrypt, which this overload cannot receive, so
        // decrypt and unwrap modes are refused here.
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
            throw new InvalidKeyException (strings[10]);
        }
        try {
            // Encrypt and wrap modes pass null parameters, giving a random salt and the current
            // count; the checked parameter exception is rethrown unchecked because this signature
            // allows only InvalidKeyException.
            engineInit (opmode, key, (java.security.spec.AlgorithmParameterSpec) null,
                        random);
        }
        catch (InvalidAlgorithmParameterException e) {
            // due to null algorithm parameters
            throw new RuntimeException (e.getMessage());
        }
    }

    protected void engineInit (int opmode, Key key,
                               java.security.spec.AlgorithmParameterSpec params,
                               java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // This runs before the key check, so missing decrypt parameters are reported even when the
        // key is also bad.
        if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) &&
                (params == null))
        {
            throw new InvalidAlgorithmParameterException (strings[10]);
        }
        try {
            // Null is tested first so getAlgorithm never runs on null; the upper-cased algorithm
            // name must start with a fixed prefix.
            if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith (strings[8]))) {
                throw new InvalidKeyException (strings[11]);
            }
            if (params == null) {
                // Eight random bytes from the caller's SecureRandom; iterationCount keeps its
                // value.
                salt = new byte[8];
                random.nextBytes (salt);
            }
            else {
                if (params instanceof PBEParameterSpec) {
                    salt = ((PBEParameterSpec)params).getSalt();
                    iterationCount = ((PBEParameterSpec)params).getIterationCount();
                }
                else {
                    // Only a PBEParameterSpec carries the salt and count the derivation needs.
                    throw new InvalidAlgorithmParameterException (strings[12]);
                }
            }
            byte[] keyBytes = key.getEncoded();
            // key bytes become 7-bit password characters
            char[] password = new char [keyBytes.length];
            for (int y=0;y<password.length;y++) {
                // Each byte keeps its low seven bits: 0xC1 becomes 0x41, 'A'. The encoded key is
                // zeroed right after the copy.
                password [y] = (char)(keyBytes [y] & 0x7f);
            }
            Arrays.fill (keyBytes, (byte)0);
            // ID byte 1 requests key material, 16 bytes for a 128-bit RC4 key. RC4 takes no IV, so
            // this is the only derivation, and the password can be blanked straight after.
            byte[] derivedKey = Pkcs12KeyDerivation.deriveKey ((byte)1, strings[9],
                                                               password, salt,
                                                               iterationCount,
                                                               16);
            Arrays.fill (password, ' ');
            RC4SecretKey secretKey = new RC4SecretKey (derivedKey);
            // Keyed without parameters, since the derived key is all RC4 uses.
            cipher.engineInit (opmode, secretKey, random);
        }
        catch (NoSuchAlgorithmException e) {
            // A missing derivation algorithm surfaces as InvalidKeyException, which this method is
            // allowed to throw.
            throw new InvalidKeyException (e.toString());
        }
    }

    protected void engineInit (int opmode, Key key,
                               java.security.AlgorithmParameters params,
                               java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Left null when params is null, so the spec overload applies its rules: a random salt
        // when encrypting and an error when decrypting.
        java.security.spec.AlgorithmParameterSpec paramSpec = null;
        if (params != null) {
            try {
                // Fails when the parameters cannot be expressed as a PBEParameterSpec.
                paramSpec = params.getParameterSpec (PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException (strings[5]);
            }
       }
       engineInit (opmode, key, paramSpec, random);
    }

    protected byte[] engineUpdate (byte[] input, int inputOffset,
                                   int inputLen)
    {
        // Data methods pass straight to the inner cipher and need a prior engineInit.
        return cipher.engineUpdate (input, inputOffset, inputLen);
    }

    protected int engineUpdate (byte[] input, int inputOffset,
                                int inputLen,
                                byte[] output, int outputOffset)
        throws ShortBufferException
    {
        return cipher.engineUpdate (input, inputOffset, inputLen, output,
                                    outputOffset);
    }

    protected byte[] engineDoFinal (byte[] input, int inputOffset,
                                    int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal (input, inputOffset, inputLen);
    }

    protected int engineDoFinal (byte[] input, int inputOffset,
                                 int inputLen,
                                 byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal (input, inputOffset, inputLen, output,
                                     outputOffset);
    }

    protected int engineGetKeySize (Key key)
        throws InvalidKeyException
    {
        // Always 128 whatever key is given, matching the 16-byte derived key.
        return 128;
    }

   protected byte[] engineWrap (Key key)
       throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] result = null;
        try {
            byte[] encoding = key.getEncoded();
            // A null or empty encoding is rejected before anything is encrypted.
            if ((encoding == null) || (encoding.length == 0)) {
                throw new InvalidKeyException (strings[14]);
            }
            result = engineDoFinal (encoding, 0, encoding.length);
        }
        catch (BadPaddingException e) { }
        return result;
    }

    protected Key engineUnwrap (byte[] wrappedKey, String algorithm,
                                   int type)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] encoding;
        try {
            // The whole wrapped array is decrypted in one call; padding and block-size failures
            // become an InvalidKeyException with no message.
            encoding = engineDoFinal (wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException e) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        Key result = null;
        // The decrypted bytes are rebuilt by ConstructKeys for the requested type; any other type
        // value returns null.
        switch (type) {
        case Cipher.SECRET_KEY:
            result = ConstructKeys.decodeSecretKey (encoding, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            result = ConstructKeys.decodePrivateKey (encoding, algorithm);
            break;
        case Cipher.PUBLIC_KEY:
            result = ConstructKeys.decodePublicKey (encoding, algorithm);
            break;
        }
        return result;
    }
/**
 * Message and name table shared by all methods, built once at class load, before any constructor
 * runs.
 */
private static final String[] strings;
static
{
    String[] as = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
    // each entry is XOR-decoded with a repeating five-value key
    int[] xorKey = { 0x6b, 0x2a, 0x5a, 0x11, 0x38 };
    for (int l = 0; l < as.length; l++) {
        char[] ac = as[l].toCharArray();
        for (int j = 0; j < ac.length; j++) {
            // The key index repeats every five characters, so character 12 uses entry 12 % 5 = 2.
            ac[j] = (char) (ac[j] ^ xorKey[j % 5]);
        }
        as[l] = new String(ac).intern();
    }
    strings = as;
}
}

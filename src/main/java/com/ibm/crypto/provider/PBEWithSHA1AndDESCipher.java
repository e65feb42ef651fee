/*
 * Implements a password-based cipher service. It turns a password key and an 8-byte salt into a
 * DES key and IV by repeated hashing, then passes all encryption, decryption and key wrapping to
 * an inner DESCipher. engineInit must run first: it checks the key and parameters, derives the key
 * material and initializes the inner cipher, and the update, final, wrap and unwrap calls only
 * forward to that cipher. The salt and iteration count are kept in fields so engineGetParameters
 * can report them for a later decryption. Messages and algorithm names come from a static string
 * table filled once when the class loads.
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

public final  class PBEWithSHA1AndDESCipher
extends CipherSpi
{

    /**
     * Does the block work. It is created once in the constructor with the mode and padding names
     * from table entries 2 and 3, and each engineInit initializes it again.
     */
    protected DESCipher cipher;
    /**
     * Salt from the most recent init. It stays null until engineInit runs, and while it is null
     * engineGetParameters returns null.
     */
    protected byte salt[];
    /**
     * Set to 10 by the constructor and replaced only when a PBEParameterSpec is given, so an init
     * with null parameters keeps the value from the constructor or from an earlier spec.
     */
    protected int iterationCount;
    private static final String[] stringTable;

    public PBEWithSHA1AndDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        iterationCount = 10;
        // The integrity check runs before the inner cipher is built; if it fails, construction
        // ends with a SecurityException.
        if(!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(stringTable[4]);
        cipher = new DESCipher(stringTable[2], stringTable[3]);
    }

    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        // Accepts only the mode name in entry 2, ignoring case, or null; nothing is changed either
        // way, because the inner cipher's mode is fixed at construction.
        if(mode != null && !mode.equalsIgnoreCase(stringTable[2]))
            throw new NoSuchAlgorithmException(stringTable[1] + mode);
        else
            return;
    }

    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        // Same rule for padding, checked against entry 3.
        if(padding != null && !padding.equalsIgnoreCase(stringTable[3]))
            throw new NoSuchPaddingException(stringTable[17] + padding);
        else
            return;
    }

    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
        // After init this is the IV that engineInit derived and handed to the inner cipher.
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters algorithmparameters = null;
        // Before any init there is no salt, so there are no parameters to report.
        if(salt == null)
            return null;
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
        try
        {
            // Lookup failures are rethrown as RuntimeException because this method can declare no
            // checked exceptions.
            algorithmparameters = AlgorithmParameters.getInstance(stringTable[9], stringTable[7]);
            algorithmparameters.init(pbeSpec);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(stringTable[8]);
        }
        catch(InvalidParameterSpecException e)
        {
            throw new RuntimeException(pbeSpec.getClass() + stringTable[6]);
        }
        catch(NoSuchProviderException e)
        {
            throw new RuntimeException(stringTable[5]);
        }
        return algorithmparameters;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        // Without parameters the salt cannot be recovered, so decrypt and unwrap are refused here;
        // other modes go on with a null spec, which leads to a random salt.
        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(stringTable[0]);
        try
        {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch(InvalidAlgorithmParameterException e)
        {
            // Rethrown unchecked because this signature allows only InvalidKeyException.
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // The same rule is checked again for callers that come straight to this overload.
        if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
            throw new InvalidAlgorithmParameterException(stringTable[0]);
        try
        {
            // A null key is rejected, and so is any key whose upper-cased algorithm name does not
            // start with entry 11.
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(stringTable[11]))
                throw new InvalidKeyException(stringTable[13]);
            if(params == null)
            {
                // With no parameters, a fresh 8-byte salt is drawn from the supplied random; the
                // iteration count is left alone.
                salt = new byte[8];
                random.nextBytes(salt);
            } else
            if(params instanceof PBEParameterSpec)
            {
                salt = ((PBEParameterSpec)params).getSalt();
                // The salt must be exactly 8 bytes; any other length is rejected before the count
                // is read.
                if (salt.length != 8) {
                    throw new InvalidAlgorithmParameterException(stringTable[15]);
                }
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            } else
            {
                throw new InvalidAlgorithmParameterException(stringTable[14]);
            }
            byte passwdBytes[] = key.getEncoded();
            // The hash input is the password bytes followed by the salt, so a 6-byte password
            // gives a 14-byte buffer.
            byte toBeHashed[] = new byte[passwdBytes.length + salt.length];
            System.arraycopy(passwdBytes, 0, toBeHashed, 0, passwdBytes.length);
            // The password copy is cleared once it has been copied; the next line only needs its
            // length, which clearing does not change.
            Arrays.fill(passwdBytes, (byte)0);
            System.arraycopy(salt, 0, toBeHashed, passwdBytes.length, salt.length);
            // Iterated digest of password and salt: bytes 0-7 form the key, bytes 8-15 the IV
            MessageDigest messagedigest = MessageDigest.getInstance(stringTable[12], stringTable[7]);
            byte derivedKey[] = toBeHashed;
            // Each round digests the previous round's output, and the first round digests the
            // password-and-salt buffer. With a count of 10, the digest is applied ten times in a
            // chain.
            for(int j = 0; j < iterationCount; j++)
            {
                messagedigest.update(derivedKey);
                derivedKey = messagedigest.digest();
            }

            // The concatenated password and salt buffer is zeroed once the digest chain is done.
            Arrays.fill(toBeHashed, (byte)0);
            DESKey deskey = new DESKey(derivedKey);
            // IvParameterSpec needs at least 16 bytes here, so the digest output must be that
            // long.
            IvParameterSpec ivparameterspec = new IvParameterSpec(derivedKey, 8, 8);
            // The inner cipher is initialized with the same opmode, so wrap and unwrap modes pass
            // through unchanged.
            cipher.engineInit(opmode, deskey, ivparameterspec, random);
        }
        catch(NoSuchAlgorithmException e)
        {
            // Checked lookup failures from the digest become unchecked exceptions.
            throw new RuntimeException(e.getMessage());
        }
        catch(NoSuchProviderException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        AlgorithmParameterSpec pbeSpec = null;
        if(params != null)
            try
            {
                // Only a PBEParameterSpec view is asked for, and parameters that cannot supply one
                // are rejected. Null parameters go on to the spec overload with its decrypt rule
                // and its random-salt path.
                pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch(InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException(stringTable[16]);
            }
        engineInit(opmode, key, pbeSpec, random);
    }

    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
    {
        // Streaming input goes straight to the inner cipher, which keeps any partial block between
        // calls.
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        // Finishing, including the handling of the padding named in entry 3, happens in the inner
        // cipher.
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        // Reports 56 for any key without looking at it.
        return 56;
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte result[] = null;
        try
        {
            byte encodedKey[] = key.getEncoded();
            // A null or empty encoding is rejected; otherwise the encoded bytes are encrypted in
            // one final call.
            if(encodedKey == null || encodedKey.length == 0)
                throw new InvalidKeyException(stringTable[10]);
            result = engineDoFinal(encodedKey, 0, encodedKey.length);
        }
        catch(BadPaddingException e) { }
        return result;
    }

    protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;
        byte encodedKey[] = null;
        try
        {
            // The whole wrapped array is decrypted in one final call; padding and block-size
            // errors come back as an InvalidKeyException with no message.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch(BadPaddingException e)
        {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException e)
        {
            throw new InvalidKeyException();
        }
        // The decrypted bytes are rebuilt according to the key type; a type other than these three
        // leaves key null, and null is returned.
        switch(wrappedKeyType)
        {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
            break;

        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
            break;

        case Cipher.SECRET_KEY:
            key = ConstructKeys.decodeSecretKey(encodedKey, wrappedKeyAlgorithm);
            break;
        }
        return key;
    }

    // Builds the string table by XOR-decoding each entry.
    static 
    {
        // Eighteen slots, filled in order from index 0 to 17.
        String as[] = new String[18];
        String s = "";
        // State counter: it starts at -1, so the default branch stores index 0 and moves to state
        // 0. State n then stores index n+1, and state 16 stores index 17.
        byte byte0 = -1;
        String as1[] = as;
        int i = 0;
        do
        {
            char ac[] = s.toCharArray();
            // Each character is XORed with a key chosen by its position mod 5, cycling 12, 11,
            // 120, 12, 14; position 7 gives 7 % 5 = 2, so key 120. The loop condition rebuilds s
            // from ac on every pass, so after the loop s holds the converted text.
            for(int j = 0; j < (s = new String(ac)).length(); j++)
            {
                char c = ac[j];
                int k;
                switch(j % 5)
                {
                case 0:
                    k = 12;
                    break;

                case 1:
                    k = 11;
                    break;

                case 2:
                    k = 120;
                    break;

                default:
                    k = 14;
                    break;

                case 3:
                    k = 12;
                    break;
                }
                ac[j] = (char)(c ^ k);
            }

            // Interning makes equal table entries share one String instance.
            s = s.intern();
            switch(byte0)
            {
            case 0:
                as1[i] = s;
                s = "";
                byte0 = 1;
                as1 = as;
                i = 2;
                continue;

            case 1:
                as1[i] = s;
                s = "";
                byte0 = 2;
                as1 = as;
                i = 3;
                continue;

            case 2:
                as1[i] = s;
                s = "";
                byte0 = 3;
                as1 = as;
                i = 4;
                continue;

            case 3:
                as1[i] = s;
                s = "";
                byte0 = 4;
                as1 = as;
                i = 5;
                continue;

            case 4:
                as1[i] = s;
                s = "";
                byte0 = 5;
                as1 = as;
                i = 6;
                continue;

            case 5:
                as1[i] = s;
                s = "";
                byte0 = 6;
                as1 = as;
                i = 7;
                continue;

            case 6:
                as1[i] = s;
                s = "";
                byte0 = 7;
                as1 = as;
                i = 8;
                continue;

            case 7:
                as1[i] = s;
                s = "";
                byte0 = 8;
                as1 = as;
                i = 9;
                continue;

            case 8:
                as1[i] = s;
                s = "";
                byte0 = 9;
                as1 = as;
                i = 10;
                continue;

            case 9:
                as1[i] = s;
                s = "";
                byte0 = 10;
                as1 = as;
                i = 11;
                continue;

            case 10:
                as1[i] = s;
                s = "";
                byte0 = 11;
                as1 = as;
                i = 12;
                continue;

            case 11:
                as1[i] = s;
                s = "";
                byte0 = 12;
                as1 = as;
                i = 13;
                continue;

            case 12:
                as1[i] = s;
                s = "";
                byte0 = 13;
                as1 = as;
                i = 14;
                continue;

            case 13:
                as1[i] = s;
                s = "";
                byte0 = 14;
                as1 = as;
                i = 15;
                continue;

            case 14:
                as1[i] = s;
                s = "";
                byte0 = 15;
                as1 = as;
                i = 16;
                continue;

            case 15:
                as1[i] = s;
                s = "";
                byte0 = 16;
                as1 = as;
                i = 17;
                continue;

            case 16:
                as1[i] = s;
                // The table is assigned only after the last entry is stored, so the static final
                // field is set exactly once.
                stringTable = as;
                break;

            default:
                as1[i] = s;
                s = "";
                byte0 = 0;
                as1 = as;
                i = 1;
                continue;
            }
            // Reached only from state 16; it leaves the otherwise endless do-while loop.
            break;
        } while(true);
    }
}

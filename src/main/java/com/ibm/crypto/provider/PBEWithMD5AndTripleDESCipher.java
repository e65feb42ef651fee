/*
 * Implements password-based encryption by deriving a triple-DES key and IV from a password, an
 * 8-byte salt and an iteration count with MD5, then passing every block operation to a wrapped
 * DESedeCipher. The constructor fixes the inner cipher's mode and padding. engineInit derives the
 * key material and initializes the inner cipher, so it must run before update, doFinal, wrap or
 * unwrap. Salt and iteration count stay in fields so engineGetParameters can report them after
 * init. Wrap and unwrap reuse engineDoFinal on encoded key bytes.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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

public final class PBEWithMD5AndTripleDESCipher extends CipherSpi
{
    /**
     * Runs once at class load and fills stringTable with 17 interned strings, which every message
     * and algorithm name in this class is read from by index.
     */
    static
    {
        // Each entry is XOR-decoded with a repeating 5-character key
        String encoded[] = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String as[] = new String[17];
        for(int i = 0; i < as.length; i++)
        {
            char ac1[] = encoded[i].toCharArray();
            int byte2 = ac1.length;
            for(int j = 0; j < byte2; j++)
            {
                int k;
                // The key value depends on the character's position modulo 5. For example, index 6
                // takes case 1, and indexes 4 and 9 fall to the default branch.
                switch(j % 5)
                {
                default:
                    k = 96;
                    break;

                case 0: // '\0'
                    k = 69;
                    break;

                case 1: // '\001'
                    k = 74;
                    break;

                case 2: // '\002'
                    k = 53;
                    break;

                case 3: // '\003'
                    k = 108;
                    break;
                }
                ac1[j] = (char)(ac1[j] ^ k);
            }
            as[i] = (new String(ac1)).intern();
        }
        stringTable = as;
    }

    public PBEWithMD5AndTripleDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // The integrity check runs before any inner cipher exists, so a failure throws
        // SecurityException and no usable instance is built.
        if(!IBMJCE.verifySelfIntegrity(getClass()))
        {
            throw new SecurityException(stringTable[14]);
        } else
        {
            // Mode and padding are set on the inner cipher only here. engineSetMode and
            // engineSetPadding below just compare the requested value with the same table entries
            // and never change the inner cipher.
            cipher = new DESedeCipher();
            cipher.engineSetMode(stringTable[13]);
            cipher.engineSetPadding(stringTable[6]);
            return;
        }
    }

    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        // A null mode is accepted and changes nothing. Any other value must match
        // case-insensitively or the call throws.
        if(mode != null && !mode.equalsIgnoreCase(stringTable[13]))
        {
            throw new NoSuchAlgorithmException(stringTable[16] + mode);
        } else
        {
            return;
        }
    }

    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        if(padding != null && !padding.equalsIgnoreCase(stringTable[6]))
        {
            throw new NoSuchPaddingException(stringTable[5] + padding);
        } else
        {
            return;
        }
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
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
        // Before an init has set salt there is nothing to describe, so null is returned.
        // Afterwards the current salt and iterationCount are packaged, and each checked lookup
        // failure is rethrown unchecked.
        if(salt == null)
            return null;
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
        try
        {
            AlgorithmParameters algorithmparameters = AlgorithmParameters.getInstance(stringTable[0], stringTable[3]);
            algorithmparameters.init(pbeSpec);
            return algorithmparameters;
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(stringTable[4]);
        }
        catch(InvalidParameterSpecException e)
        {
            throw new RuntimeException(pbeSpec.getClass() + stringTable[2]);
        }
        catch(NoSuchProviderException e)
        {
            throw new RuntimeException(stringTable[1]);
        }
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        // This overload has no parameters, so decrypt and unwrap are refused up front. The other
        // modes delegate with a null spec, which generates a random salt, and any parameter
        // exception is rethrown as a RuntimeException with the same message.
        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(stringTable[10]);
        try
        {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
            return;
        }
        catch(InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Decryption needs the salt used at encryption, so it cannot proceed without params.
        if(opmode == Cipher.DECRYPT_MODE && params == null)
            throw new InvalidAlgorithmParameterException(stringTable[10]);
        // The key's algorithm name is upper-cased and checked by prefix against a table entry. A
        // null key is rejected before getEncoded is called.
        if(key == null || !key.getAlgorithm().toUpperCase().startsWith(stringTable[7]))
            throw new InvalidKeyException(stringTable[9]);
        byte passwdBytes[] = key.getEncoded();
        IvParameterSpec ivparameterspec = null;
        // With no params, a fresh 8-byte salt comes from random, which must then be non-null.
        // iterationCount keeps its current value: 10, unless an earlier init supplied another.
        if(params == null)
        {
            salt = new byte[8];
            random.nextBytes(salt);
        } else
        {
            if(!(params instanceof PBEParameterSpec))
                throw new InvalidAlgorithmParameterException(stringTable[11]);
            salt = ((PBEParameterSpec)params).getSalt();
            // Exactly 8 bytes are required because derivation splits the salt into two 4-byte
            // halves.
            if(salt.length != 8)
                throw new InvalidAlgorithmParameterException(stringTable[8]);
            iterationCount = ((PBEParameterSpec)params).getIterationCount();
        }
        MD5 md5 = new MD5();
        int j = 0;
        // The loop compares salt[j] with salt[j+4] for j from 0 to 3. It reaches j == 4 only when
        // both halves are equal. The swap loop then rewrites the first half in place, so salt 01
        // 02 03 04 01 02 03 04 becomes 04 01 02 04 01 02 03 04. The salt field, and so
        // engineGetParameters, holds the rewritten bytes.
        do
        {
            if(j >= 4 || salt[j] != salt[j + 4])
                break;
            j++;
        } while(true);
        if(j == 4)
        {
            for(int k = 0; k < 2; k++)
            {
                byte byte0 = salt[k];
                salt[k] = salt[3 - k];
                salt[2] = byte0;
            }

        }
        byte digest[] = null;
        byte keyBytes[] = null;
        // There are two chains: l == 0 starts from salt[0..3] and l == 1 from salt[4..7]. Each
        // chain sets digest to MD5(digest followed by password) iterationCount times, so with a
        // count of at least 1 each chain ends with a 16-byte digest.
        for(int l = 0; l < 2; l++)
        {
            digest = new byte[salt.length / 2];
            System.arraycopy(salt, l * (salt.length / 2), digest, 0, digest.length);
            for(int i1 = 0; i1 < iterationCount; i1++)
            {
                md5.engineUpdate(digest, 0, digest.length);
                md5.engineUpdate(passwdBytes, 0, passwdBytes.length);
                digest = md5.engineDigest();
            }

            // The first chain's 16 bytes fill keyBytes[0..15]. The second chain's first 8 bytes
            // fill keyBytes[16..23] and its last 8 become the IV, giving a 24-byte key and an
            // 8-byte IV.
            if(l == 0)
            {
                keyBytes = new byte[24];
                System.arraycopy(digest, 0, keyBytes, 0, digest.length);
                continue;
            }
            System.arraycopy(digest, 0, keyBytes, digest.length, digest.length / 2);
            ivparameterspec = new IvParameterSpec(digest, digest.length / 2, digest.length / 2);
        }

        // The password bytes are cleared once both chains have consumed them.
        Arrays.fill(passwdBytes, (byte)0);
        DESedeKey desedekey = new DESedeKey(keyBytes);
        cipher.engineInit(opmode, desedekey, ivparameterspec, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // The parameters are converted to a PBEParameterSpec. Null params pass through as null, so
        // the spec overload's random-salt path applies.
        PBEParameterSpec pbeSpec = null;
        if(params != null)
            try
            {
                pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch(InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException(stringTable[12]);
            }
        engineInit(opmode, key, pbeSpec, random);
    }

    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
    {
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
        // The key size is fixed and does not depend on the supplied key, which is not inspected.
        return 168;
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte result[] = null;
        try
        {
            // Wrapping encrypts the key's encoding through engineDoFinal, so the cipher must
            // already be initialized for wrapping. A null or empty encoding is rejected. If a
            // BadPaddingException occurs, null is returned.
            byte encoded[] = key.getEncoded();
            if(encoded == null || encoded.length == 0)
                throw new InvalidKeyException(stringTable[15]);
            result = engineDoFinal(encoded, 0, encoded.length);
        }
        catch(BadPaddingException e) { }
        return result;
    }

    protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte encodedKey[] = null;
        Key key = null;
        try
        {
            // The whole wrapped buffer is decrypted, and padding or block-size failures both
            // surface as an InvalidKeyException with no message.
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
        // wrappedKeyType selects the ConstructKeys decoder. Any other type value leaves key null,
        // which is then returned.
        switch(wrappedKeyType)
        {
        default:
            break;

        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
            break;

        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
            break;

        case Cipher.SECRET_KEY:
            key = ConstructKeys.decodeSecretKey(encodedKey, wrappedKeyAlgorithm);
            break;
        }
        return key;
    }

    /**
     * The inner cipher does all the block work. salt is shared between engineInit and
     * engineGetParameters, and iterationCount changes only when a PBEParameterSpec is supplied.
     */
    protected DESedeCipher cipher;
    protected byte salt[];
    protected int iterationCount = 10;
    private static final String stringTable[];

}

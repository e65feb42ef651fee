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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD5AndTripleDESCipher extends CipherSpi
{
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
        if(!IBMJCE.verifySelfIntegrity(getClass()))
        {
            throw new SecurityException(stringTable[14]);
        } else
        {
            cipher = new DESedeCipher();
            cipher.engineSetMode(stringTable[13]);
            cipher.engineSetPadding(stringTable[6]);
            return;
        }
    }

    protected void engineSetMode(String s)
        throws NoSuchAlgorithmException
    {
        if(s != null && !s.equalsIgnoreCase(stringTable[13]))
        {
            throw new NoSuchAlgorithmException(stringTable[16] + s);
        } else
        {
            return;
        }
    }

    protected void engineSetPadding(String s)
        throws NoSuchPaddingException
    {
        if(s != null && !s.equalsIgnoreCase(stringTable[6]))
        {
            throw new NoSuchPaddingException(stringTable[5] + s);
        } else
        {
            return;
        }
    }

    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int i)
    {
        return cipher.engineGetOutputSize(i);
    }

    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
        if(salt == null)
            return null;
        PBEParameterSpec pbeparameterspec = new PBEParameterSpec(salt, iterationCount);
        try
        {
            AlgorithmParameters algorithmparameters = AlgorithmParameters.getInstance(stringTable[0], stringTable[3]);
            algorithmparameters.init(pbeparameterspec);
            return algorithmparameters;
        }
        catch(NoSuchAlgorithmException _ex)
        {
            throw new RuntimeException(stringTable[4]);
        }
        catch(InvalidParameterSpecException _ex)
        {
            throw new RuntimeException(pbeparameterspec.getClass() + stringTable[2]);
        }
        catch(NoSuchProviderException _ex)
        {
            throw new RuntimeException(stringTable[1]);
        }
    }

    protected void engineInit(int i, Key key, SecureRandom securerandom)
        throws InvalidKeyException
    {
        if(i == 2 || i == 4)
            throw new InvalidKeyException(stringTable[10]);
        try
        {
            engineInit(i, key, (AlgorithmParameterSpec)null, securerandom);
            return;
        }
        catch(InvalidAlgorithmParameterException invalidalgorithmparameterexception)
        {
            throw new RuntimeException(invalidalgorithmparameterexception.getMessage());
        }
    }

    protected void engineInit(int i, Key key, AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(i == 2 && algorithmparameterspec == null)
            throw new InvalidAlgorithmParameterException(stringTable[10]);
        if(key == null || !key.getAlgorithm().toUpperCase().startsWith(stringTable[7]))
            throw new InvalidKeyException(stringTable[9]);
        byte abyte0[] = key.getEncoded();
        IvParameterSpec ivparameterspec = null;
        if(algorithmparameterspec == null)
        {
            salt = new byte[8];
            securerandom.nextBytes(salt);
        } else
        {
            if(!(algorithmparameterspec instanceof PBEParameterSpec))
                throw new InvalidAlgorithmParameterException(stringTable[11]);
            salt = ((PBEParameterSpec)algorithmparameterspec).getSalt();
            if(salt.length != 8)
                throw new InvalidAlgorithmParameterException(stringTable[8]);
            iterationCount = ((PBEParameterSpec)algorithmparameterspec).getIterationCount();
        }
        MD5 md5 = new MD5();
        int j = 0;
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
        byte abyte1[] = null;
        byte abyte2[] = null;
        for(int l = 0; l < 2; l++)
        {
            abyte1 = new byte[salt.length / 2];
            System.arraycopy(salt, l * (salt.length / 2), abyte1, 0, abyte1.length);
            for(int i1 = 0; i1 < iterationCount; i1++)
            {
                md5.engineUpdate(abyte1, 0, abyte1.length);
                md5.engineUpdate(abyte0, 0, abyte0.length);
                abyte1 = md5.engineDigest();
            }

            if(l == 0)
            {
                abyte2 = new byte[24];
                System.arraycopy(abyte1, 0, abyte2, 0, abyte1.length);
                continue;
            }
            System.arraycopy(abyte1, 0, abyte2, abyte1.length, abyte1.length / 2);
            ivparameterspec = new IvParameterSpec(abyte1, abyte1.length / 2, abyte1.length / 2);
        }

        Arrays.fill(abyte0, (byte)0);
        DESedeKey desedekey = new DESedeKey(abyte2);
        cipher.engineInit(i, desedekey, ivparameterspec, securerandom);
    }

    protected void engineInit(int i, Key key, AlgorithmParameters algorithmparameters, SecureRandom securerandom)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec pbeparameterspec = null;
        if(algorithmparameters != null)
            try
            {
                pbeparameterspec = algorithmparameters.getParameterSpec(PBEParameterSpec.class);
            }
            catch(InvalidParameterSpecException invalidparameterspecexception)
            {
                throw new InvalidAlgorithmParameterException(stringTable[12]);
            }
        engineInit(i, key, pbeparameterspec, securerandom);
    }

    protected byte[] engineUpdate(byte abyte0[], int i, int j)
    {
        return cipher.engineUpdate(abyte0, i, j);
    }

    protected int engineUpdate(byte abyte0[], int i, int j, byte abyte1[], int k)
        throws ShortBufferException
    {
        return cipher.engineUpdate(abyte0, i, j, abyte1, k);
    }

    protected byte[] engineDoFinal(byte abyte0[], int i, int j)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(abyte0, i, j);
    }

    protected int engineDoFinal(byte abyte0[], int i, int j, byte abyte1[], int k)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(abyte0, i, j, abyte1, k);
    }

    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        return 168;
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte abyte0[] = null;
        try
        {
            byte encoded[] = key.getEncoded();
            if(encoded == null || encoded.length == 0)
                throw new InvalidKeyException(stringTable[15]);
            abyte0 = engineDoFinal(encoded, 0, encoded.length);
        }
        catch(BadPaddingException _ex) { }
        return abyte0;
    }

    protected Key engineUnwrap(byte abyte0[], String s, int i)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte abyte1[] = null;
        Key key = null;
        try
        {
            abyte1 = engineDoFinal(abyte0, 0, abyte0.length);
        }
        catch(BadPaddingException _ex)
        {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException _ex)
        {
            throw new InvalidKeyException();
        }
        switch(i)
        {
        default:
            break;

        case 2: // '\002'
            key = ConstructKeys.decodePrivateKey(abyte1, s);
            break;

        case 1: // '\001'
            key = ConstructKeys.decodePublicKey(abyte1, s);
            break;

        case 3: // '\003'
            key = ConstructKeys.decodeSecretKey(abyte1, s);
            break;
        }
        return key;
    }

    protected DESedeCipher cipher;
    protected byte salt[];
    protected int iterationCount = 10;
    private static final String stringTable[];

}

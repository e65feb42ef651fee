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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final  class PBEWithSHA1AndDESCipher
extends CipherSpi
{

    protected DESCipher cipher;
    protected byte salt[];
    protected int iterationCount;
    private static final String[] stringTable;

    public PBEWithSHA1AndDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        iterationCount = 10;
        if(!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(stringTable[4]);
        cipher = new DESCipher(stringTable[2], stringTable[3]);
    }

    protected void engineSetMode(String s)
        throws NoSuchAlgorithmException
    {
        if(s != null && !s.equalsIgnoreCase(stringTable[2]))
            throw new NoSuchAlgorithmException(stringTable[1] + s);
        else
            return;
    }

    protected void engineSetPadding(String s)
        throws NoSuchPaddingException
    {
        if(s != null && !s.equalsIgnoreCase(stringTable[3]))
            throw new NoSuchPaddingException(stringTable[17] + s);
        else
            return;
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
        AlgorithmParameters algorithmparameters = null;
        if(salt == null)
            return null;
        PBEParameterSpec pbeparameterspec = new PBEParameterSpec(salt, iterationCount);
        try
        {
            algorithmparameters = AlgorithmParameters.getInstance(stringTable[9], stringTable[7]);
            algorithmparameters.init(pbeparameterspec);
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            throw new RuntimeException(stringTable[8]);
        }
        catch(InvalidParameterSpecException invalidparameterspecexception)
        {
            throw new RuntimeException(pbeparameterspec.getClass() + stringTable[6]);
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            throw new RuntimeException(stringTable[5]);
        }
        return algorithmparameters;
    }

    protected void engineInit(int i, Key key, SecureRandom securerandom)
        throws InvalidKeyException
    {
        if(i == 2 || i == 4)
            throw new InvalidKeyException(stringTable[0]);
        try
        {
            engineInit(i, key, (AlgorithmParameterSpec)null, securerandom);
        }
        catch(InvalidAlgorithmParameterException invalidalgorithmparameterexception)
        {
            throw new RuntimeException(invalidalgorithmparameterexception.getMessage());
        }
    }

    protected void engineInit(int i, Key key, AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if((i == 2 || i == 4) && algorithmparameterspec == null)
            throw new InvalidAlgorithmParameterException(stringTable[0]);
        try
        {
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(stringTable[11]))
                throw new InvalidKeyException(stringTable[13]);
            if(algorithmparameterspec == null)
            {
                salt = new byte[8];
                securerandom.nextBytes(salt);
            } else
            if(algorithmparameterspec instanceof PBEParameterSpec)
            {
                salt = ((PBEParameterSpec)algorithmparameterspec).getSalt();
                if (salt.length != 8) {
                    throw new InvalidAlgorithmParameterException(stringTable[15]);
                }
                iterationCount = ((PBEParameterSpec)algorithmparameterspec).getIterationCount();
            } else
            {
                throw new InvalidAlgorithmParameterException(stringTable[14]);
            }
            byte abyte1[] = key.getEncoded();
            byte abyte0[] = new byte[abyte1.length + salt.length];
            System.arraycopy(abyte1, 0, abyte0, 0, abyte1.length);
            Arrays.fill(abyte1, (byte)0);
            System.arraycopy(salt, 0, abyte0, abyte1.length, salt.length);
            // Iterated digest of password and salt: bytes 0-7 form the key, bytes 8-15 the IV
            MessageDigest messagedigest = MessageDigest.getInstance(stringTable[12], stringTable[7]);
            byte abyte2[] = abyte0;
            for(int j = 0; j < iterationCount; j++)
            {
                messagedigest.update(abyte2);
                abyte2 = messagedigest.digest();
            }

            Arrays.fill(abyte0, (byte)0);
            DESKey deskey = new DESKey(abyte2);
            IvParameterSpec ivparameterspec = new IvParameterSpec(abyte2, 8, 8);
            cipher.engineInit(i, deskey, ivparameterspec, securerandom);
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            throw new RuntimeException(nosuchalgorithmexception.getMessage());
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            throw new RuntimeException(nosuchproviderexception.getMessage());
        }
    }

    protected void engineInit(int i, Key key, AlgorithmParameters algorithmparameters, SecureRandom securerandom)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        AlgorithmParameterSpec algorithmparameterspec = null;
        if(algorithmparameters != null)
            try
            {
                algorithmparameterspec = algorithmparameters.getParameterSpec(PBEParameterSpec.class);
            }
            catch(InvalidParameterSpecException invalidparameterspecexception)
            {
                throw new InvalidAlgorithmParameterException(stringTable[16]);
            }
        engineInit(i, key, algorithmparameterspec, securerandom);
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
        return 56;
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte abyte1[] = null;
        try
        {
            byte abyte0[] = key.getEncoded();
            if(abyte0 == null || abyte0.length == 0)
                throw new InvalidKeyException(stringTable[10]);
            abyte1 = engineDoFinal(abyte0, 0, abyte0.length);
        }
        catch(BadPaddingException badpaddingexception) { }
        return abyte1;
    }

    protected Key engineUnwrap(byte abyte0[], String s, int i)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        Object obj = null;
        byte abyte1[] = null;
        try
        {
            abyte1 = engineDoFinal(abyte0, 0, abyte0.length);
        }
        catch(BadPaddingException badpaddingexception)
        {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException illegalblocksizeexception)
        {
            throw new InvalidKeyException();
        }
        switch(i)
        {
        case 1:
            obj = ConstructKeys.decodePublicKey(abyte1, s);
            break;

        case 2:
            obj = ConstructKeys.decodePrivateKey(abyte1, s);
            break;

        case 3:
            obj = ConstructKeys.decodeSecretKey(abyte1, s);
            break;
        }
        return ((Key) (obj));
    }

    // Builds the string table by XOR-decoding each entry.
    static 
    {
        String as[] = new String[18];
        String s = "";
        byte byte0 = -1;
        String as1[] = as;
        int i = 0;
        do
        {
            char ac[] = s.toCharArray();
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
            break;
        } while(true);
    }
}

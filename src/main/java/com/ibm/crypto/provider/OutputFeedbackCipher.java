/*
 * Turns a block CipherEngine into a byte-oriented stream cipher. The wrapped cipher encrypts a
 * counter block that starts at the IV and is incremented after each use, and the output is XORed
 * with the data, so encrypt and decrypt are the same operation. setCipher must come first, because
 * it fixes blockSize and allocates the buffers; initWithKey or initWithParams then sets the IV and
 * calls reset. keystreamPos carries unused keystream bytes across calls, so data may arrive in
 * pieces of any length.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class OutputFeedbackCipher
extends CipherEngine
implements FeedbackCipher
{
    private byte[] feedbackBlock=null;

    private byte[] keystream=null;

    private int keystreamPos;

    private byte[] iv=null;

    private CipherEngine cipher;

    private int blockSize=-1;

    private static final String[] strings;

    @Override
    public String getFeedback()
    {
        return(feedbackName);
    }

    void setCipher(CipherEngine cipher)
    throws NoSuchAlgorithmException
    {
        // blockSize is assigned inside the condition, so it already holds the rejected value when
        // a size of zero or less throws.
        if ((cipher==null)||((blockSize=cipher.getBlockSize())<=0))
        {
            throw new NoSuchAlgorithmException(strings[5]);
        }
        this.cipher=cipher;
        feedbackBlock=new byte[blockSize];
        keystream=new byte[blockSize];
    }

    @Override
    int getBlockSize()
    {
        return(blockSize);
    }

    @Override
    public byte[] getIV()
    {
        // Returns the stored array itself, so changes made by the caller affect the next reset.
        return(iv);
    }

    @Override
    void initWithKey(Key key)
    throws InvalidKeyException
    {
        cipher.initWithKey(key);
        java.security.SecureRandom random=null;
        try
        {
            // Draws a fresh one-block random IV, using the named SecureRandom algorithm when it is
            // available and the default SecureRandom otherwise.
            random=java.security.SecureRandom.getInstance(strings[4]);
        }
        catch(NoSuchAlgorithmException nsae)
        {
            random=new java.security.SecureRandom();
        }

        iv=new byte[blockSize];
        random.nextBytes(iv);
        reset();
    }

    @Override
    void initWithParams(Key key,AlgorithmParameterSpec params)
    throws InvalidKeyException,InvalidAlgorithmParameterException
    {
        if ((params!=null)&&(params instanceof IvParameterSpec))
        {
            iv=((IvParameterSpec)params).getIV();
            // An IvParameterSpec IV must match blockSize, and only the key is passed to the
            // wrapped cipher.
            if ((iv==null)||(iv.length!=blockSize))
            {
                throw new InvalidAlgorithmParameterException(strings[3]+blockSize
                                                             +strings[2]);
            }
            cipher.initWithKey(key);
        }
        else
        if ((params!=null)&&(params instanceof RC5ParameterSpec))
        {
            iv=((RC5ParameterSpec)params).getIV();
            // RC5 and RC2 specs need an 8-byte IV whatever blockSize is, and the whole spec is
            // passed on to the wrapped cipher.
            if ((iv==null)||(iv.length!=8))
            {
                throw new InvalidAlgorithmParameterException(strings[1]);
            }
            cipher.initWithParams(key,params);
        }
        else
        if ((params!=null)&&(params instanceof RC2ParameterSpec))
        {
            iv=((RC2ParameterSpec)params).getIV();
            if ((iv==null)||(iv.length!=8))
            {
                throw new InvalidAlgorithmParameterException(strings[1]);
            }
            cipher.initWithParams(key,params);
        }
        else
        {
            throw new InvalidAlgorithmParameterException(strings[0]);
        }

        reset();
    }

    @Override
    public void reset()
    {
        // Requires iv to have been set by an init method; setting keystreamPos to blockSize forces
        // a new keystream block before the next byte is processed.
        System.arraycopy(iv,0,feedbackBlock,0,blockSize);
        keystreamPos=blockSize;
    }

    @Override
    void encrypt(byte[] input,int inOffset,int length,byte[] output,
                 int outOffset)
    throws IllegalBlockSizeException
    {
        xorWithKeystream(input,inOffset,length,output,outOffset);
    }

    @Override
    void decrypt(byte[] input,int inOffset,int length,byte[] output,
                 int outOffset)
    throws IllegalBlockSizeException
    {
        xorWithKeystream(input,inOffset,length,output,outOffset);
    }

    // Big-endian increment of the counter block
    private static void incrementCounter(byte[] counter)
    {
        // Adds one at the last byte and carries left while a byte wraps to zero: {0x00, 0xFF}
        // becomes {0x01, 0x00}, and an all-0xFF block wraps to all zeros, with the loop stopping
        // once i drops below zero.
        int i=counter.length-1;
        while ((i>=0)&&(++counter[i--]==0x00))
        {
            ;
        }
    }

    private void xorWithKeystream(byte[] input,int inOffset,int length,
                                  byte[] output,int outOffset)
    throws IllegalBlockSizeException
    {
        // With blockSize 8, processing 5 bytes and then 5 more uses keystream bytes 0-4, then 5-7,
        // then a new block and its bytes 0-1. Each input byte is read before its output byte is
        // written, so input and output may share an array and offset. The wrapped cipher always
        // encrypts, even during decryption.
        while ((length--)>0)
        {
            if (keystreamPos>=blockSize)
            {
                cipher.encrypt(feedbackBlock,0,blockSize,keystream,0);
                incrementCounter(feedbackBlock);
                keystreamPos=0;
            }
            output[outOffset++]=(byte)(input[inOffset++]^keystream[keystreamPos++]);
        }
    }

    static 
    {
        // Decode the feedback name, then the message table
        feedbackName=decodeString("".toCharArray());
        String[] decoded=new String[6];
        decoded[0]=decodeString("".toCharArray());
        decoded[1]=decodeString("".toCharArray());
        decoded[2]=decodeString("".toCharArray());
        decoded[3]=decodeString("".toCharArray());
        decoded[4]=decodeString("".toCharArray());
        decoded[5]=decodeString("".toCharArray());
        strings=decoded;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index mod 5, and returns
     * the interned string.
     */
    private static String decodeString(char[] chars)
    {
        for (int i=0, len=chars.length; i<len; i++)
        {
            char c = chars[i];
            switch (i % 5)
            {
                case 0:
                    c = (char)(c ^ 0x3A);
                    break;
                case 1:
                    c = (char)(c ^ 0x2E);
                    break;
                case 2:
                    c = (char)(c ^ 0x48);
                    break;
                case 3:
                    c = (char)(c ^ 0x5F);
                    break;
                default:
                    c = (char)(c ^ 0x04);
            }
            chars[i] = c;
        }
        return((new String(chars)).intern());
    }

    /**
     * Assigned in the static block above, which Java allows for a blank static final that is only
     * written there.
     */
    private static final String feedbackName;
}

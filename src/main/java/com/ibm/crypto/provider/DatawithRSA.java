package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;

import javax.crypto.BadPaddingException;

public final class DatawithRSA extends SignatureSpi
{

    // private key, if initialized for signing
    private java.security.interfaces.RSAPrivateKey privateKey;
    // public key, if initialized for verifying
    private java.security.interfaces.RSAPublicKey publicKey;
    private RSAPadding padding;
    // size of the input buffer
    private static final int INITIAL_BUFFER_SIZE = 256;
    // number of bytes currently buffered
    private int bufferedCount = 0;
    private byte[] buffer = new byte[INITIAL_BUFFER_SIZE];
    private static final String strings;
    
    protected void engineSetParameter(String s, Object obj)
    {
    }

    protected Object engineGetParameter(String s)
    {
        return null;
    }

    // initialize for signing
    protected void engineInitSign(PrivateKey paramKey)
        throws InvalidKeyException
    {
        java.security.interfaces.RSAPrivateKey localRSAPrivateKey =
        (java.security.interfaces.RSAPrivateKey) RSAKeyFactory.toRSAKey(paramKey);
        this.privateKey = localRSAPrivateKey;
        this.publicKey = null;
        initPadding(localRSAPrivateKey);
    }

    // initialize for verifying
    protected void engineInitVerify(PublicKey paramKey)
        throws InvalidKeyException
    {
        java.security.interfaces.RSAPublicKey localRSAPublicKey =
        (java.security.interfaces.RSAPublicKey) RSAKeyFactory.toRSAKey(paramKey);
        this.privateKey = null;
        this.publicKey = localRSAPublicKey;
        initPadding(localRSAPublicKey);
    }
    
    private void initPadding(RSAKey paramRSAKey)
        throws InvalidKeyException
    {
        this.bufferedCount = 0;
        int i = RSACore.getByteLength(paramRSAKey);
        try
        {
            this.padding = RSAPadding.getInstance(1, i);
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            throw new InvalidKeyException(ex.getMessage());
        }
    }

    // update the signature with the plaintext data
    protected void engineUpdate(byte b)
    {
        if (this.buffer.length <= this.bufferedCount + 1)
        {
            byte[] arrayOfByte = new byte[this.bufferedCount
            + INITIAL_BUFFER_SIZE];
            System.arraycopy(this.buffer, 0, arrayOfByte, 0,
                this.bufferedCount);
            this.buffer = arrayOfByte;
        }
        this.buffer[this.bufferedCount] = b;
        this.bufferedCount++;
    }

    protected void engineUpdate(byte[] paramArrayOfByte, int paramInt1,
        int paramInt2)
    {
        if (this.buffer.length <= this.bufferedCount + paramInt2)
        {
            byte[] arrayOfByte = new byte[this.bufferedCount + paramInt2
            + INITIAL_BUFFER_SIZE];
            System.arraycopy(this.buffer, 0, arrayOfByte, 0,
                this.bufferedCount);
            this.buffer = arrayOfByte;
        }
        System.arraycopy(paramArrayOfByte, paramInt1, this.buffer,
            this.bufferedCount, paramInt2);
        this.bufferedCount += paramInt2;
    }

    // sign the data and return the signature
    protected byte[] engineSign()
        throws SignatureException
    {
        byte[] arrayOfByte1 = null;
        int i = 36;
        if (this.bufferedCount >= i)
        {
            arrayOfByte1 = new byte[i];
            System.arraycopy(this.buffer, 0, arrayOfByte1, 0, i);
        }
        else
        {
            arrayOfByte1 = new byte[this.bufferedCount];
            System.arraycopy(this.buffer, 0, arrayOfByte1, 0,
                this.bufferedCount);
            i = this.bufferedCount;
        }
        this.bufferedCount = 0;
        try
        {
            byte[] arrayOfByte2 = this.padding.pad(arrayOfByte1);
            return RSACore
            .rsa(arrayOfByte2, this.privateKey);
        }
        catch (GeneralSecurityException localGeneralSecurityException)
        {
            throw new SignatureException(strings,
            localGeneralSecurityException);
        }
    }

    // verify the data and return the result.
    protected boolean engineVerify(byte[] paramArrayOfByte)
        throws SignatureException
    {
        byte[] arrayOfByte1 = null;
        int i = 36;
        if (this.bufferedCount >= i)
        {
            arrayOfByte1 = new byte[i];
            System.arraycopy(this.buffer, 0, arrayOfByte1, 0, i);
        }
        else
        {
            if (this.bufferedCount == 0)
                return false; // no update was called.
            arrayOfByte1 = new byte[this.bufferedCount];
            System.arraycopy(this.buffer, 0, arrayOfByte1, 0,
                this.bufferedCount);
            i = this.bufferedCount;
        }
        this.bufferedCount = 0;
        try
        {
            byte[] arrayOfByte2 =
            RSACore.rsa(paramArrayOfByte, this.publicKey);
            return MessageDigest.isEqual(arrayOfByte1, this.padding.unpad(arrayOfByte2));
        }
        catch (BadPaddingException localBadPaddingException)
        {
            return false;
        }
    }

    static
    {
        char[] tmp = "".toCharArray();
        for (int i = 0, len = tmp.length; i < len; ++i)
            tmp[i] = (char) (tmp[i] ^ (i % 5 == 0?'[':i % 5 == 1?'_':
                i % 5 == 2?'w':i % 5 == 3?'I':'s'));
        
        strings = new String(tmp).intern();
    }
}

/*
 * Produces and checks RSA signatures over raw data that the caller has already digested, without
 * hashing it here. Update calls append bytes to a growing buffer. Sign and verify use at most the
 * first 36 buffered bytes, then reset the count. Signing applies PKCS#1 signature padding sized to
 * the key and then the RSA private-key operation. Verifying applies the public-key operation,
 * strips the padding and compares the result with the buffered bytes. Each init resets the buffer
 * and builds padding for the new key's modulus length, so sign or verify need an init call first.
 */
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
    /**
     * PKCS#1 signature padding built by initPadding for the current key's byte length; it is null
     * until the first init.
     */
    private RSAPadding padding;
    // size of the input buffer
    private static final int INITIAL_BUFFER_SIZE = 256;
    // number of bytes currently buffered
    private int bufferedCount = 0;
    /**
     * The buffer grows but never shrinks; only bufferedCount is reset, so later writes overwrite
     * the old bytes.
     */
    private byte[] buffer = new byte[INITIAL_BUFFER_SIZE];
    /**
     * Message text used by engineSign when it wraps a failure in a SignatureException.
     */
    private static final String strings;
    
    /**
     * Accepts any parameter and ignores it.
     */
    protected void engineSetParameter(String s, Object obj)
    {
    }

    protected Object engineGetParameter(String s)
    {
        return null;
    }

    // initialize for signing
    protected void engineInitSign(PrivateKey key)
        throws InvalidKeyException
    {
        java.security.interfaces.RSAPrivateKey rsaKey =
        (java.security.interfaces.RSAPrivateKey) RSAKeyFactory.toRSAKey(key);
        // Clearing publicKey keeps only one mode active, so a later verify cannot reuse a key from
        // an earlier init.
        this.privateKey = rsaKey;
        this.publicKey = null;
        initPadding(rsaKey);
    }

    // initialize for verifying
    protected void engineInitVerify(PublicKey key)
        throws InvalidKeyException
    {
        java.security.interfaces.RSAPublicKey rsaKey =
        (java.security.interfaces.RSAPublicKey) RSAKeyFactory.toRSAKey(key);
        this.privateKey = null;
        this.publicKey = rsaKey;
        initPadding(rsaKey);
    }
    
    private void initPadding(RSAKey key)
        throws InvalidKeyException
    {
        // Discards data buffered under the previous key.
        this.bufferedCount = 0;
        int i = RSACore.getByteLength(key);
        try
        {
            // Padding length follows the modulus length, for example 256 for a 2048-bit key.
            this.padding = RSAPadding.getInstance(RSAPadding.PKCS1_SIGNATURE, i);
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            throw new InvalidKeyException(ex.getMessage());
        }
    }

    // update the signature with the plaintext data
    protected void engineUpdate(byte b)
    {
        // The buffer grows one step early: with 255 bytes held in a 256-byte array, 256 <= 256, so
        // it is copied into a 511-byte array.
        if (this.buffer.length <= this.bufferedCount + 1)
        {
            byte[] newBuffer = new byte[this.bufferedCount
            + INITIAL_BUFFER_SIZE];
            System.arraycopy(this.buffer, 0, newBuffer, 0,
                this.bufferedCount);
            this.buffer = newBuffer;
        }
        this.buffer[this.bufferedCount] = b;
        this.bufferedCount++;
    }

    protected void engineUpdate(byte[] data, int off,
        int len)
    {
        // Grows to fit the whole chunk plus spare room: 10 bytes held in a 256-byte array and 300
        // new bytes gives 256 <= 310, so the new length is 566.
        if (this.buffer.length <= this.bufferedCount + len)
        {
            byte[] newBuffer = new byte[this.bufferedCount + len
            + INITIAL_BUFFER_SIZE];
            System.arraycopy(this.buffer, 0, newBuffer, 0,
                this.bufferedCount);
            this.buffer = newBuffer;
        }
        System.arraycopy(data, off, this.buffer,
            this.bufferedCount, len);
        this.bufferedCount += len;
    }

    // sign the data and return the signature
    protected byte[] engineSign()
        throws SignatureException
    {
        byte[] data = null;
        // Only the first 36 bytes are signed; anything buffered after them is ignored, and fewer
        // bytes are signed as they are.
        int i = 36;
        if (this.bufferedCount >= i)
        {
            data = new byte[i];
            System.arraycopy(this.buffer, 0, data, 0, i);
        }
        else
        {
            data = new byte[this.bufferedCount];
            System.arraycopy(this.buffer, 0, data, 0,
                this.bufferedCount);
            i = this.bufferedCount;
        }
        // The count is reset before padding, so a failed sign still starts the next signature
        // empty.
        this.bufferedCount = 0;
        try
        {
            byte[] padded = this.padding.pad(data);
            return RSACore
            .rsa(padded, this.privateKey);
        }
        catch (GeneralSecurityException e)
        {
            throw new SignatureException(strings,
            e);
        }
    }

    // verify the data and return the result.
    protected boolean engineVerify(byte[] sigBytes)
        throws SignatureException
    {
        byte[] data = null;
        int i = 36;
        if (this.bufferedCount >= i)
        {
            data = new byte[i];
            System.arraycopy(this.buffer, 0, data, 0, i);
        }
        else
        {
            // With nothing buffered, verification fails without touching the signature.
            if (this.bufferedCount == 0)
                return false; // no update was called.
            data = new byte[this.bufferedCount];
            System.arraycopy(this.buffer, 0, data, 0,
                this.bufferedCount);
            i = this.bufferedCount;
        }
        this.bufferedCount = 0;
        try
        {
            byte[] decrypted =
            RSACore.rsa(sigBytes, this.publicKey);
            // Unpadding recovers the signed bytes; a padding error is reported as a mismatch
            // rather than an exception.
            return MessageDigest.isEqual(data, this.padding.unpad(decrypted));
        }
        catch (BadPaddingException e)
        {
            return false;
        }
    }

    static
    {
        // Builds the message string by XOR-ing each character with a five-character repeating key,
        // then interns it.
        char[] tmp = "".toCharArray();
        for (int i = 0, len = tmp.length; i < len; ++i)
            tmp[i] = (char) (tmp[i] ^ (i % 5 == 0?'[':i % 5 == 1?'_':
                i % 5 == 2?'w':i % 5 == 3?'I':'s'));
        
        strings = new String(tmp).intern();
    }
}

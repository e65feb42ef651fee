/*
 * Runs a wrapped block cipher in cipher feedback (CFB) mode, turning it into a stream cipher whose
 * segment size is feedbackSize bytes. Calls must come in order: a constructor, then setCipher,
 * which sizes the buffers and clamps the segment size, then initWithKey (random IV) or
 * initWithParams (IV supplied by the caller), and only then encrypt or decrypt. The register is
 * shared state between calls: each call continues from where the last one left it, and reset
 * rewinds it to the IV. Both directions use only the wrapped cipher's encrypt call, which produces
 * the keystream from the register.
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

class CfbEngine extends CipherEngine implements FeedbackCipher
{

    /**
     * Wrapped cipher; only its encrypt direction is used, for both encryption and decryption.
     */
    private CipherEngine blockCipher;

    /**
     * IV from the last init; reset copies it back into the register.
     */
    private byte[] iv = null;

    /**
     * Stays -1 until setCipher copies the wrapped cipher's block size.
     */
    private int blockSize;

    /**
     * Shift register fed to the block cipher; after each full segment its tail holds the latest
     * ciphertext bytes.
     */
    private byte[] register;

    /**
     * Segment size in bytes, never above blockSize after setCipher.
     */
    private int feedbackSize;

    /**
     * Output of one block-cipher call; each segment uses only its first feedbackSize bytes.
     */
    private byte[] keyStream;

    private static final String feedbackName;
    private static final String[] strings;
    /*
     * =============================================== static initialization
     * block to utilize XOR string hiding
     */
    static
    {
	// Fills feedbackName first (step 5), then slot 0 (default), then slots 1 to 5 (steps 0 to 4);
	// case 4 leaves the loop.
	String[] table = new String[6];
	String feedback = null;
	int slot = 0;
	String encoded = "";
	int step = 5;
	decodeLoop:	while (true) {
	  char[] chars = encoded.toCharArray();
	  for (int pos = 0; pos < chars.length; pos++)
	  {
	    int mask;
	    switch (pos % 5) {
	      case 0:	mask = 35; break;
	      case 1:	mask = 35; break;
	      case 2:	mask = 82; break;
	      case 3:	mask = 21; break;
	      default:	mask = 31; break;
	    }
	    chars[pos] = (char) (chars[pos] ^ mask);
	  }
	  String decoded = new String(chars).intern();
	  switch (step) {
	    case 0:	table[slot] = decoded;
			slot = 2;
			encoded = "";
			step = 1;
			continue;
	    case 1:	table[slot] = decoded;
			slot = 3;
			encoded = "";
			step = 2;
			continue;
	    case 2:	table[slot] = decoded;
			slot = 4;
			encoded = "";
			step = 3;
			continue;
	    case 3:	table[slot] = decoded;
			slot = 5;
			encoded = "";
			step = 4;
			continue;
	    case 4:	table[slot] = decoded;
			break decodeLoop;
	    case 5:	feedback = decoded;
			encoded = "";
			step = -1;
			continue;
	    default:	table[slot] = decoded;
			slot = 1;
			encoded = "";
			step = 0;
			continue;
	  }
	}
	feedbackName = feedback;
	strings = table;
    }
    /*
     * =============================================== end of static
     * initialization block to utilize XOR string hiding
     */

    CfbEngine(int feedbackSize)
    {
	this.feedbackSize = feedbackSize;
	this.blockSize = -1;
    }

    CfbEngine()
    {
	this.feedbackSize = 8;
	this.blockSize = -1;
    }

    void setCipher(CipherEngine blockCipher)
	    throws java.security.NoSuchAlgorithmException
    {

	// The null check runs first, and blockSize is assigned inside the test, so the buffers below
	// are sized to the wrapped cipher's block.
	if (blockCipher == null || (blockSize = blockCipher.getBlockSize()) <= 0)
	    throw new NoSuchAlgorithmException(strings[4]);

	this.blockCipher = blockCipher;
	keyStream = new byte[blockSize];
	register = new byte[blockSize];

	// Example: a 16-byte segment over an 8-byte block becomes 8.
	if (feedbackSize > blockSize)
	    feedbackSize = blockSize;
    }

    @Override
    public String getFeedback()
    {
	return feedbackName;
    }

    @Override
    public byte[] getIV()
    {
	return iv;
    }

    @Override
    int getBlockSize()
    {
	return blockSize;
    }

    int getFeedbackBits()
    {
	// Example: 8 bytes gives 64 bits.
	return feedbackSize * 8;
    }

    @Override
    void initWithKey(java.security.Key key) throws java.security.InvalidKeyException
    {
	blockCipher.initWithKey(key);

	// Asks for the named generator and falls back to the default SecureRandom when that algorithm
	// is unavailable.
	java.security.SecureRandom random = null;
	try
	{
	    random = java.security.SecureRandom
		    .getInstance(strings[5]);
	} catch (NoSuchAlgorithmException e)
	{
	    random = new java.security.SecureRandom();
	}
	// Each call creates a fresh IV of one block; the caller must read it with getIV to decrypt
	// later.
	iv = new byte[blockSize];
	random.nextBytes(iv);

	System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    void initWithParams(java.security.Key key,
	    java.security.spec.AlgorithmParameterSpec params)
	    throws java.security.InvalidKeyException,
	    java.security.InvalidAlgorithmParameterException
    {
	if (params != null
		&& ((params instanceof javax.crypto.spec.IvParameterSpec)))
	{
	    iv = ((javax.crypto.spec.IvParameterSpec) params).getIV();

	    // Because && binds tighter than ||, the IV must be non-null, 8 or 16 bytes, and exactly
	    // blockSize; a 16-byte block with an 8-byte IV is rejected.
	    if (iv == null || iv.length != 8 && iv.length != 16
		    || iv.length != blockSize)
	    {
		throw new java.security.InvalidAlgorithmParameterException(
			strings[3] + blockSize
				+ strings[2]);
	    } else
	    {
		System.arraycopy(iv, 0, register, 0, blockSize);
		// This path keys the wrapped cipher with the key alone, while the RC5 and RC2 paths below
		// pass the whole spec on.
		blockCipher.initWithKey(key);
	    }
	} else
	{
	    if (params != null
		    && ((params instanceof javax.crypto.spec.RC5ParameterSpec)))
	    {
		iv = ((javax.crypto.spec.RC5ParameterSpec) params).getIV();

		if (iv == null || iv.length != 8)
		    throw new java.security.InvalidAlgorithmParameterException(
			    strings[1]);
		else
		{
		    System.arraycopy(iv, 0, register, 0, blockSize);
		    blockCipher.initWithParams(key, params);
		}
	    } else
	    {
		if (params != null
			&& ((params instanceof javax.crypto.spec.RC2ParameterSpec)))
		{
		    iv = ((javax.crypto.spec.RC2ParameterSpec) params).getIV();

		    if (iv == null || iv.length != 8)
			throw new java.security.InvalidAlgorithmParameterException(
				strings[1]);
		    else
		    {
			System.arraycopy(iv, 0, register, 0, blockSize);
			blockCipher.initWithParams(key, params);
		    }
		} else
		{
		    // Thrown for null or any other spec type.
		    throw new java.security.InvalidAlgorithmParameterException(
			    strings[0]);
		}

	    }
	}
    }

    @Override
    public void reset()
    {
	// Rewinds the stream to the IV so another message can run under the same key; an init must
	// have set iv first.
	System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    void encrypt(byte[] plainText, int offset, int len, byte[] out, int outOff)
	    throws javax.crypto.IllegalBlockSizeException
    {

	// begin counts the register bytes kept from before each step; with an 8-byte block and a
	// 1-byte segment, begin is 7.
	int begin = blockSize - feedbackSize;
	int lastByte = offset + len;
	// Example: len 20 and segment 8 give 2 full segments and 4 leftover bytes.
	int feedbackBlocks = len / feedbackSize;
	int leftOver = len % feedbackSize;

	// Full-block feedback: the ciphertext replaces the register outright, so no shift is needed.
	if (begin == 0)
	{

	    for (; feedbackBlocks > 0; feedbackBlocks--)
	    {
		blockCipher.encrypt(register, 0, blockSize, keyStream, 0);
		for (int j = 0; j < blockSize; j++)
		    out[j + outOff] = register[j] = (byte) (keyStream[j] ^ plainText[j
			    + offset]);
		offset += feedbackSize;
		outOff += feedbackSize;
	    }
	    // A trailing partial segment uses only the first leftOver keystream bytes and register
	    // bytes.
	    if (leftOver > 0)
	    {
		blockCipher.encrypt(register, 0, blockSize, keyStream, 0);
		for (int j = 0; j < leftOver; j++)
		    out[j + outOff] = register[j] = (byte) (keyStream[j] ^ plainText[j
			    + offset]);
	    }

	} else
	{

	    for (; feedbackBlocks > 0; feedbackBlocks--)
	    {
		blockCipher.encrypt(register, 0, blockSize, keyStream, 0);
		// The shift comes after the block-cipher call, so the keystream comes from the old
		// register; the new ciphertext then fills the freed tail.
		System.arraycopy(register, feedbackSize, register, 0, begin);
		for (int j = 0; j < feedbackSize; j++)
		    out[j + outOff] = register[j + begin] = (byte) (keyStream[j] ^ plainText[j
			    + offset]);
		offset += feedbackSize;
		outOff += feedbackSize;
	    }
	    if (leftOver != 0)
	    {
		blockCipher.encrypt(register, 0, blockSize, keyStream, 0);
		System.arraycopy(register, feedbackSize, register, 0, begin);
		for (int j = 0; j < leftOver; j++)
		    out[j + outOff] = register[j + begin] = (byte) (keyStream[j] ^ plainText[j
			    + offset]);
	    }

	}

    }

    @Override
    void decrypt(byte[] cipherText, int offset, int len, byte[] out, int outOff)
	    throws javax.crypto.IllegalBlockSizeException
    {
	// Segment arithmetic is the same as in encrypt.
	int begin = blockSize - feedbackSize;
	int lastByte = offset + len;
	int feedbackBlocks = len / feedbackSize;
	int leftOver = len % feedbackSize;

	if (begin == 0)
	{

	    for (; feedbackBlocks > 0; feedbackBlocks--)
	    {
		// Decryption also encrypts the register; the ciphertext input, not the output, feeds back.
		blockCipher.encrypt(register, 0, blockSize, keyStream, 0);
		for (int j = 0; j < blockSize; j++)
		{
		    // The ciphertext byte is read into the register before out is written, so the result
		    // stays correct when out is the same array as cipherText.
		    register[j] = cipherText[j + offset];
		    out[j + outOff] = (byte) (cipherText[j + offset] ^ keyStream[j]);
		}
		outOff += feedbackSize;
		offset += feedbackSize;
	    }
	    if (leftOver > 0)
	    {
		blockCipher.encrypt(register, 0, blockSize, keyStream, 0);
		for (int j = 0; j < leftOver; j++)
		{
		    register[j] = cipherText[j + offset];
		    out[j + outOff] = (byte) (cipherText[j + offset] ^ keyStream[j]);
		}
	    }

	} else
	{

	    for (; feedbackBlocks > 0; feedbackBlocks--)
	    {
		blockCipher.encrypt(register, 0, blockSize, keyStream, 0);
		// Shifts the kept bytes to the front before the incoming ciphertext fills the tail.
		System.arraycopy(register, feedbackSize, register, 0, begin);
		for (int j = 0; j < feedbackSize; j++)
		{
		    register[j + begin] = cipherText[j + offset];
		    out[j + outOff] = (byte) (cipherText[j + offset] ^ keyStream[j]);
		}
		outOff += feedbackSize;
		offset += feedbackSize;
	    }
	    if (leftOver != 0)
	    {
		blockCipher.encrypt(register, 0, blockSize, keyStream, 0);
		System.arraycopy(register, feedbackSize, register, 0, begin);
		for (int j = 0; j < leftOver; j++)
		{
		    register[j + begin] = cipherText[j + offset];
		    out[j + outOff] = (byte) (cipherText[j + offset] ^ keyStream[j]);
		}
	    }

	}
    }
}

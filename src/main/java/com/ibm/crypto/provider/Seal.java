package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * This class implements the SEAL stream cipher.  It requires a 20-byte secret key.
 * <p>
 * This class implements the CipherSpi interface for the JCE.  Since SEAL is a synchronous
 * stream cipher, padding and block sizes do not apply here.  Keystream is generated and
 * buffered internally in 1K blocks.
 *
 * @see javax.crypto.Cipher
 */

public final class Seal extends CipherSpi {

  // State variables
  private int counter = 0;
  private int bufferOffset = 1024;
  private byte[] keystream = null;


  // Constants specific to SHA-1 hash algorithm.
  private static final int ROUND_1_CONSTANT = 0x5A827999;  // 0 <= t <= 19
  private static final int ROUND_2_CONSTANT = 0x6ED9EBA1;  // 20 <= t <= 39
  private static final int ROUND_3_CONSTANT = 0x8F1BBCDC;  // 40 <= t <= 59
  private static final int ROUND_4_CONSTANT = 0xCA62C1D6;  // 60 <= t <= 79

  /**
   * Table index mask.
   */
  private static final int TABLE_INDEX_MASK = 0x07FC;  // (lower 11 bits set, last 2 are off)

  // private arrays to hold the 5 key words used during table initialization as
  // well as 3 tables.
  private int[] sha1State = null;
  private int[] tableT = null;
  private int[] tableS = null;
  private int[] tableR = null;


  //
  // The following private methods are the round functions of SHA-1.


  // Choose:  if x, then y else z.
  private static int choose(int x, int y, int z) {
    return ((x & y) | ((~x) & z));
  }


  private static int parity(int x, int y, int z) {
    return (x ^ y ^ z);
  }


  private static int majority(int x, int y, int z) {
    return ((x & y) | (x & z) | (y & z));
  }


  private static int rotateLeft(int n,int x) {
    return x << n | x >>> 32 - n;
  }


  private static int rotateRight(int x,int n) {
    return x >>> n | x << 32 - n;
  }


  /**
   * 0-parameter constructor, used to instantiate this class.  Class instantiations
   * should be handled from the factory methods of javax.crypto.Cipher.
   */
  public Seal() {
    if ( IBMJCE.verifySelfIntegrity(getClass()) == false ) {
      throw new SecurityException(strings[9]);
    }
  }


  /**
   * Set the mode.
   *
   * @param modeName The name of the cipher mode.  This implementation does not support
   *                 any modes, so anything but null is invalid.
   * @exception NoSuchAlgorithmException Thrown if the requested mode is invalid.
   */
  @Override
  public void engineSetMode(String modeName) throws NoSuchAlgorithmException {
    // Mode name must be null
    if( modeName != null ) {
      throw new NoSuchAlgorithmException(strings[8]);
    }
  }


  /**
   * Set the padding scheme.
   *
   * @param paddingScheme The padding scheme.  Since this class does not support
   *                padding, this method always throws.
   * @exception NoSuchPaddingException Always thrown.
   */
  @Override
  public void engineSetPadding(String paddingScheme) throws NoSuchPaddingException {
    throw new NoSuchPaddingException(strings[5]);
  }


  /**
   * Get the block size used for this algorithm.  SEAL is a stream cipher,
   * and as such, it does not require padding.
   *
   * @return int  This method always returns 0 for SEAL.
   */
  @Override
  protected int engineGetBlockSize() {
    // SEAL is a stream cipher.
    return 0;
  }


  /**
   * Return the length of the output buffer required for a call to engineUpdate
   * or doFinal with the specified input buffer size.
   *
   * @param inputLen int with the size of the input buffer.
   * @return <code>inputLen</code>, since SEAL does not require padding.
   */
  @Override
  protected int engineGetOutputSize(int inputLen) {
    // SEAL doesn't require block padding.
    return inputLen;
  }


  /**
   * Returns the initialization vector (IV) which was used to initialize the cipher.
   * This class does not use an IV.
   *
   * @return byte[]  The IV value (null).
   */
  @Override
  protected byte[] engineGetIV() {
    return null;
  }


  /**
   * Returns an instance of AlgorithmParameters used by the underlying Cipher.
   * This particular Cipher does not use additional parameters, so this routine
   * returns null.
   *
   * @return AlgorithmParameters  Always returns null.
   */
  @Override
  protected AlgorithmParameters engineGetParameters() {
    return null;
  }


  /**
   * Initialize the cipher with a secret key.
   *
   * @param opmode int indicating the operation mode (not used, encryption and
   *               decryption are the same operation).
   * @param key Key built from a secret.  Its algorithm name is checked and it must
   *            hold at least 20 bytes of key material.
   * @param random Not used.
   * @exception InvalidKeyException Thrown if the key is null, of the wrong algorithm
   *            or too short.
   */
  @Override
  protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
  throws InvalidKeyException {
    // Initialize encryption buffers.
    counter = 0;
    bufferOffset = 1024;
    keystream = new byte[1024];

    // Check that the key isn't null.
    if (key == null) {
      throw new InvalidKeyException(strings[2]);
    }
    
    // Verify the target algorithm.
    if( !key.getAlgorithm().equals(strings[3])) {
      throw new InvalidKeyException(strings[1]);
    }

    // Gather the actual key material.
    byte[] keyBytes = key.getEncoded();
    if (keyBytes.length < 20) {
      throw new InvalidKeyException(strings[0]);
    }


    // Initialize the 5 key values.
    sha1State = new int[5];
    for (int i = 0; i < 5; i++) {
      sha1State[i] = loadIntLittleEndian(keyBytes, i * 4);
    }


    // Create T, S, R tables.
    tableT = new int[256];
    tableS = new int[256];
    tableR = new int[512];

    fillTables(tableT, 0x666);
    fillTables(tableS, 0x333);
    fillTables(tableR, 0);
  }


  /**
   * Initialize the cipher with a secret key.  The parameters are ignored.
   *
   * @param opmode int indicating the operation mode.
   * @param key Key built from a secret.
   * @param params Not used.
   * @param random Not used.
   * @exception InvalidKeyException Thrown if the key is invalid.
   */
  @Override
  protected void engineInit(
    int opmode,
    Key key,
    AlgorithmParameterSpec params,
    java.security.SecureRandom random) throws
    InvalidKeyException, InvalidAlgorithmParameterException {
    engineInit(opmode, key, random);
  }


  /**
   * Initialize the cipher with a secret key.  The parameters are ignored.
   *
   * @param opmode int indicating the operation mode.
   * @param key Key built from a secret.
   * @param parameters Not used.
   * @param random Not used.
   * @exception InvalidKeyException Thrown if the key is invalid.
   */
  @Override
  protected void engineInit(
    int opmode,
    Key key,
    AlgorithmParameters parameters,
    java.security.SecureRandom random) throws
    InvalidKeyException, InvalidAlgorithmParameterException {
    engineInit(opmode, key, random);
  }


  /**
   * Continue a multiple part encryption or decryption operation.  This method may be
   * called multiple times.
   * engineDoFinal() should be called after the last call to engineUpdate().
   *
   * @param input byte array containing the input bytes.
   * @param inputOffset Offset pointer into the input buffer where data starts.
   * @param inputLen Number of bytes to encrypt/decrypt.
   * @return byte[] of encrypted/decrypted information.
   */
  @Override
  protected byte[] engineUpdate(
    byte input[],
    int inputOffset,
    int inputLen) {

    byte[] output = new byte[inputLen];
    try {
      engineUpdate(input, inputOffset, inputLen, output, 0);
    }
    catch (ShortBufferException e) {
      // This exception will never be thrown.
    }
    return output;
  }


  /**
   * Continue a multiple part encryption or decryption operation.  This method
   * may be called multiple times.
   * engineDoFinal() should be called after the last call to engineUpdate().
   * <p>
   * Input bytes from the input buffer are encrypted or decrypted and stored in
   * the output buffer.  This method will return how many bytes it put into the
   * output buffer.
   *
   * @param input byte array containing the input bytes.
   * @param inputOffset Offset pointer into the input buffer where data starts.
   * @param inputLen Number of bytes to be encrypted.
   * @param output byte array to hold the encrypted/decrypted bytes.
   * @param outputOffset Offset within output buffer to begin storing data.
   * @exception ShortBufferException Thrown if the given output buffer is too
   *            small to hold the result.
   * @return int, the number of bytes stored in output.
   */
  @Override
  protected int engineUpdate(
    byte[] input,
    int inputOffset,
    int inputLen,
    byte[] output,
    int outputOffset)
    throws ShortBufferException {

    if( inputLen > ( output.length - outputOffset) ) {
      throw new ShortBufferException(strings[4]);
    }


    byte[] saveBuf = null;

    // Check for overlap in the buffers and expand if needed.
    if (input == output &&
      (inputOffset == outputOffset ||
      (inputOffset < outputOffset && outputOffset < inputOffset + inputLen) ||
      (inputOffset > outputOffset && inputOffset < outputOffset + engineGetOutputSize(inputLen)))) {
      saveBuf = new byte[inputLen];
      System.arraycopy(input, inputOffset, saveBuf, 0, inputLen);
      input = saveBuf;
      inputOffset = 0;
    }



    // iterate the buffer
    int bytesLeft = inputLen;
    int ioffset = inputOffset;
    int ooffset = outputOffset;

    while (bytesLeft > 0) {
      // If the buffer is empty, refill with next block.
      if (bufferOffset >= 1024) {
        bufferOffset = 0;
        counter = generateBlock(keystream, counter);
      }


      // XOR the input with the buffered keystream.
      int len = Math.min(bytesLeft, 1024 - bufferOffset);
      bytesLeft -= len;

      while (len-- > 0) {
        output[ooffset++] = (byte) (keystream[bufferOffset++] ^ input[ioffset++]);
      }
    }


    if (saveBuf != null) {
      Arrays.fill(saveBuf, (byte) 0);
    }

    return (ooffset - outputOffset);
  }


  /**
   * Encrypts/decrypts the given input and finishes a multiple part operation.
   *
   * @param input byte array holding the input bytes.
   * @param inputOffset Offset pointer into the input buffer where data starts.
   * @param inputLen Number of bytes to be encrypted/decrypted.
   * @return byte[] of encrypted/decrypted information.
   */
  @Override
  protected byte[] engineDoFinal(
    byte[] input,
    int inputOffset,
    int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {

    byte[] output = null;
    try {
      output = new byte[inputLen];
      engineDoFinal(input, inputOffset, inputLen, output, 0);
    }
    catch (ShortBufferException e) {
      // This exception will never be thrown.
    }
    return output;
  }


  /**
   * Encrypts/decrypts the data in the source buffer and stores
   * the result into the destination buffer.
   * This operation finishes a multiple part operation.
   * The buffers can be the same; overlapping input is copied before it is processed.
   * <p>
   * After the doFinal operation the keystream position is reset to its start.
   *
   * @param input byte array holding the input bytes.
   * @param inputOffset Offset pointer into the input buffer where data starts.
   * @param inputLen Number of bytes to be encrypted/decrypted, starting at inputOffset.
   * @param output byte array to hold the encrypted/decrypted bytes.
   * @param outputOffset Offset within output buffer to begin storing data.
   * @exception ShortBufferException Thrown if the given output buffer is too small to hold the result.
   * @return int, the number of bytes stored in output.
   */
  @Override
  protected int engineDoFinal(
    byte[] input,
    int inputOffset,
    int inputLen,
    byte[] output,
    int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {

    if (input == null) {
      // reinitialize the cipher
      counter = 0;
      bufferOffset = 1024;
      return 0;
    }

    if (output.length - outputOffset < inputLen) {
      throw new ShortBufferException(strings[7]);
    }


    byte[] saveBuf = null;

    // Check for overlap in the buffers and expand if needed.
    if (input == output &&
      (inputOffset == outputOffset ||
      (inputOffset < outputOffset && outputOffset < inputOffset + inputLen) ||
      (inputOffset > outputOffset && inputOffset < outputOffset + engineGetOutputSize(inputLen)))) {
      saveBuf = new byte[inputLen];
      System.arraycopy(input, inputOffset, saveBuf, 0, inputLen);
      input = saveBuf;
      inputOffset = 0;
    }


    // iterate the buffer
    int bytesLeft = inputLen;
    int ioffset = inputOffset;
    int ooffset = outputOffset;

    while (bytesLeft > 0) {
      // If the buffer is empty, refill with next block.
      if (bufferOffset >= 1024) {
        bufferOffset = 0;
        counter = generateBlock(keystream, counter);
      }


      // XOR the input with the buffered keystream.
      int len = Math.min(bytesLeft, 1024 - bufferOffset);
      bytesLeft -= len;

      while (len-- > 0) {
        output[ooffset++] = (byte) (keystream[bufferOffset++] ^ input[ioffset++]);
      }
    }


    // reinitialize the cipher
    counter = 0;
    bufferOffset = 1024;

    if (saveBuf != null) {
      Arrays.fill(saveBuf, (byte) 0);  // sanitize the buffer
    }

    return (ooffset - outputOffset);
  }


  /**
   * Store an int into a byte[] using little-endian format.
   *
   * @param value in int that needs to be stored in specified byte array
   * @param data the byte array in which to store the int value
   * @param offset offset of value to be copied to byte array
   */
  private static void storeIntLittleEndian(int value, byte[] data, int offset) {
    data[offset] = (byte) value;
    data[offset + 1] = (byte) (value >> 8);
    data[offset + 2] = (byte) (value >> 16);
    data[offset + 3] = (byte) (value >> 24);
  }


  /**
   * Load a little-endian int from a byte[].
   *
   * @param data an byte array from which to load the int value
   * @param offset offset to copy int value from specified data array
   */
  private static int loadIntLittleEndian(byte[] data, int offset) {
    return ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8) +
          ((data[offset + 2] & 0xFF) << 16) + (data[offset + 3] << 24));
  }


  /**
   * Fill a table by running the SHA-1 compression on successive input words,
   * starting from the key words.
   *
   * @param table the table to fill, five words at a time
   * @param input the first input word, incremented for each compression
   */
  private void fillTables(int[] table, int input) {
    int[] temp = new int[80];
    int counterA = 0;
    int i;

    while (counterA < table.length) {
      temp[0] = input++;


      for (i = 1; i < 16; i++) {
        temp[i] = 0;
      }

      for (i = 16; i < 80; i++) {
        temp[i] = rotateLeft(1, temp[i - 3] ^ temp[i - 8] ^ temp[i - 14] ^ temp[i - 16]);
      }


      int aa = sha1State[0];
      int bb = sha1State[1];
      int cc = sha1State[2];
      int dd = sha1State[3];
      int ee = sha1State[4];


      for (i = 0; i < 20; i++) {
        int e = ee + rotateLeft(5, aa) + choose(bb, cc, dd) + temp[i] + ROUND_1_CONSTANT;
        ee = dd;
        dd = cc;
        cc = rotateLeft(30, bb);
        bb = aa;
        aa = e;
      }

      for (; i < 40; i++) {
        int e = ee + rotateLeft(5, aa) + parity(bb, cc, dd) + temp[i] + ROUND_2_CONSTANT;
        ee = dd;
        dd = cc;
        cc = rotateLeft(30, bb);
        bb = aa;
        aa = e;
      }

      for (; i < 60; i++) {
        int e = ee + rotateLeft(5, aa) + majority(bb, cc, dd) + temp[i] + ROUND_3_CONSTANT;
        ee = dd;
        dd = cc;
        cc = rotateLeft(30, bb);
        bb = aa;
        aa = e;
      }

      for (; i < 80; i++) {
        int e = ee + rotateLeft(5, aa) + parity(bb, cc, dd) + temp[i] + ROUND_4_CONSTANT;
        ee = dd;
        dd = cc;
        cc = rotateLeft(30, bb);
        bb = aa;
        aa = e;
      }


      try {
        table[counterA++] = sha1State[0] + aa;
        table[counterA++] = sha1State[1] + bb;
        table[counterA++] = sha1State[2] + cc;
        table[counterA++] = sha1State[3] + dd;
        table[counterA++] = sha1State[4] + ee;
      }
      catch (IndexOutOfBoundsException e) {
        // the table length need not be a multiple of five; stop at its end
      }

    }

  }


  /**
   * Generate the next 1K block of keystream values.
   *
   * @param output byte array to hold new keystream values.
   * @param counter integer index into keystream.
   * @return int, the next counter value.
   */
  protected int generateBlock(byte[] output, int counter) {
    int n1 = 0;
    int n2 = 0;
    int n3 = 0;
    int n4 = 0;

    int l = counter / 256;
    int m = counter % 256;

    // Initialize registers with iteration number and initial values from T.
    int a = l ^ tableT[m + 0];
    int b = rotateRight(l, 8) ^ tableT[m + 1];
    int c = rotateRight(l, 16) ^ tableT[m + 2];
    int d = rotateRight(l, 24) ^ tableT[m + 3];


    // First round sbox/permutation expansions.
    for (int i = 0; i < 4; i++) {
      if (i == 2) {
        n1 = d;
        n2 = b;
        n3 = a;
        n4 = c;
      }
      else {
        b += tableR[(a & TABLE_INDEX_MASK) >>> 2];
        a = rotateRight(a, 9);
        c += tableR[(b & TABLE_INDEX_MASK) >>> 2];
        b = rotateRight(b, 9);
        d += tableR[(c & TABLE_INDEX_MASK) >>> 2];
        c = rotateRight(c, 9);
        a += tableR[(d & TABLE_INDEX_MASK) >>> 2];
        d = rotateRight(d, 9);
      }
    }

    int tableSIndex = 0;
    int outputOffset = 0;

    // Final generation rounds, 32 * 2 = 64 steps of 16 output bytes each.
    for (int i = 0; i < 32; i++) {
      for (int j = 0; j < 2; j++) {
        int p = a & TABLE_INDEX_MASK;
        b += tableR[p >>> 2];
        a = rotateRight(a, 9);
        b ^= a;

        int q = b & TABLE_INDEX_MASK;
        c ^= tableR[q >>> 2];
        b = rotateRight(b, 9);
        c += b;

        p = (p + c) & TABLE_INDEX_MASK;
        d += tableR[p >>> 2];
        c = rotateRight(c, 9);
        d ^= c;

        q = (q + d) & TABLE_INDEX_MASK;
        a ^= tableR[q >>> 2];
        d = rotateRight(d, 9);
        a += d;

        p = (p + a) & TABLE_INDEX_MASK;
        b ^= tableR[p >>> 2];
        a = rotateRight(a, 9);

        q = (q + b) & TABLE_INDEX_MASK;
        c += tableR[q >>> 2];
        b = rotateRight(b, 9);

        p = (p + c) & TABLE_INDEX_MASK;
        d ^= tableR[p >>> 2];
        c = rotateRight(c, 9);

        q = (q + d) & TABLE_INDEX_MASK;
        a += tableR[q >>> 2];
        d = rotateRight(d, 9);

        storeIntLittleEndian(b + tableS[tableSIndex++], output, outputOffset);
        outputOffset += 4;
        storeIntLittleEndian(c ^ tableS[tableSIndex++], output, outputOffset);
        outputOffset += 4;
        storeIntLittleEndian(d + tableS[tableSIndex++], output, outputOffset);
        outputOffset += 4;
        storeIntLittleEndian(a ^ tableS[tableSIndex++], output, outputOffset);
        outputOffset += 4;

        if (j == 0) {
          a += n1;
          b += n2;
          c ^= n1;
          d ^= n2;
        }
        else {
          a += n3;
          b += n4;
          c ^= n3;
          d ^= n4;
        }
      }
    }

    counter += 4;

    return counter;
  }


  /**
   * Returns the key size of the given key object in number of bits.
   *
   * @return int, The key size, in bits.
   */
  @Override
  protected int engineGetKeySize(Key key)
  throws InvalidKeyException {
    return (key.getEncoded().length * 8);
  }


  /**
   * Wrap a key.
   *
   * @param key Key object to be wrapped.
   * @return byte array holding the wrapped key.
   */
  @Override
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] retval = null;

    try {
      byte[] encodedKey = key.getEncoded();
      
      if(encodedKey == null || encodedKey.length == 0) {
        throw new InvalidKeyException(strings[6]);        
      }
      
      retval = engineDoFinal(encodedKey, 0, encodedKey.length);
    }
    catch (BadPaddingException e) {
      // This exception will never be thrown.
    }

    return retval;
  }


  /**
   * Unwrap a previously wrapped key.
   *
   * @param wrappedKey byte array holding the wrapped key.
   * @param wrappedKeyAlgorithm The algorithm associated with wrapped key.
   * @param wrappedKeyType The type of the wrapped key, one of Cipher.SECRET_KEY,
   *                       Cipher.PRIVATE_KEY, or Cipher.PUBLIC_KEY.
   * @return Key the unwrapped Key Object.
   */
  @Override
  protected Key engineUnwrap(
    byte[] wrappedKey,
    String wrappedKeyAlgorithm,
    int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException {

    byte[] encodedKey;
    Key key = null;

    try {
      encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e) {
      throw new InvalidKeyException();
    }
    catch( IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }


    switch (wrappedKeyType) {
    case Cipher.PUBLIC_KEY:
      key = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY:
      key = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
      break;
    case Cipher.SECRET_KEY:
      key = ConstructKeys.decodeSecretKey(encodedKey, wrappedKeyAlgorithm);
      break;
    default:
      break;
    }

    return key;
  }


  /*
   * String data
  */
  private static final String[] strings = decodeStrings(new String[] {
      "", "", "", "", "", "", "", "", "", "",
  });


  // Decodes each entry with a repeating five-value XOR key.
  private static String[] decodeStrings(String[] encoded) {
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int keyValue;
        switch (i % 5) {
        case 0:
          keyValue = 59;
          break;
        case 1:
          keyValue = 8;
          break;
        case 2:
          keyValue = 94;
          break;
        case 3:
          keyValue = 56;
          break;
        default:
          keyValue = 85;
          break;
        }
        chars[i] = (char) (chars[i] ^ keyValue);
      }
      decoded[n] = new String(chars).intern();
    }
    return decoded;
  }

}

package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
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
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * ELGamalCipher class, implements the ElGamal Encryption Scheme.
 * (rsa-pkcs1 style padding is added to each block before it is encrypted)
 *
 */
public final class ELGamalCipher extends CipherSpi
{

  private ElGamalEncrypter encrypter;
  private ElGamalDecrypter decrypter;
  private byte buffer[] = new byte[0];
  private int opMode;
  private byte[] ephemeralKey = null;
  private int modulusLength = 0;
  private static Debug debug;
  private static String className;
  private int padding = 0;
  private java.security.SecureRandom random = null;
  private boolean debugEnabled = false;

  /**
   * Initializes the cipher with a key and a source of randomness.
   *
   * @param opMode The operation mode (encrypt or decrypt)
   * @param key The key to be used in the operation
   * @param random The SecureRandom object provided for the operation
   * @exception InvalidKeyException Thrown when an invalid key is provided
   */
  @Override
  protected void engineInit(int opMode, Key key, java.security.SecureRandom random)
    throws InvalidKeyException
  {
    if (debug != null && debugEnabled) {
      Object[] objs = {opMode, key, random};
      debug.entry(16384L, className, strings[12], objs);
    }
    if (key == null) {
      if (debug != null && debugEnabled) {
        debug.text(16384L, className, strings[12], strings[31]);
        debug.exit(16384L, className, strings[12]);
      }
      throw new InvalidKeyException(strings[31]);
    }
    ephemeralKey = null;
    encrypter = null;
    decrypter = null;
    if (this.opMode == Cipher.ENCRYPT_MODE && buffer != null)
      java.util.Arrays.fill(buffer, (byte) 0);
    buffer = new byte[0];
    modulusLength = 0;
    this.opMode = opMode;
    this.random = random;
    if (this.opMode == Cipher.ENCRYPT_MODE) {
      if (!(key instanceof DHPublicKey)) {
        if (debug != null && debugEnabled) {
          debug.text(16384L, className, strings[12], strings[33]);
          debug.exit(16384L, className, strings[12]);
        }
        throw new InvalidKeyException(strings[33]);
      }
      DHPublicKey publicKey = (DHPublicKey) key;
      BigInteger modulus = publicKey.getParams().getP();
      modulusLength = BigIntegerUtil.toUnsignedBytes(modulus).length;
      if (modulusLength < 128 || modulusLength > 512 || (modulusLength % 8) != 0)
        throw new InvalidKeyException(strings[32] + modulusLength + strings[29]);
      encrypter = new ElGamalEncrypter(publicKey.getY(),
                                       modulus,
                                       publicKey.getParams().getG(),
                                       modulusLength,
                                       this.random);
    }
    else {
      if (!(key instanceof DHPrivateKey)) {
        if (debug != null && debugEnabled) {
          debug.text(16384L, className, strings[12], strings[30]);
          debug.exit(16384L, className, strings[12]);
        }
        throw new InvalidKeyException(strings[30]);
      }
      DHPrivateKey privateKey = (DHPrivateKey) key;
      BigInteger modulus = privateKey.getParams().getP();
      modulusLength = BigIntegerUtil.toUnsignedBytes(modulus).length;
      if (modulusLength < 128 || modulusLength > 512 || (modulusLength % 8) != 0)
        throw new InvalidKeyException(strings[32] + modulusLength + strings[29]);
      decrypter = new ElGamalDecrypter(privateKey.getX(),
                                       modulus);
    }
    if (debug != null && debugEnabled)
      debug.exit(16384L, className, strings[12]);
  }


  /**
   * Initialization with algorithm parameter specs is not supported by this
   * cipher; this method always throws a <code>RuntimeException</code>.
   *
   * @param opmode the operation mode of this cipher
   *
   * @param key the encryption key
   *
   * @param params the algorithm parameter spec
   *
   * @param random the source of randomness
   */
  @Override
  protected void engineInit(int opmode,
                            Key key,
                            AlgorithmParameterSpec params,
                            java.security.SecureRandom random)
  {
    if (debug != null && debugEnabled) {
      Object[] objs = {opmode, key, params, random};
      debug.entry(16384L, className, strings[12], objs);
      debug.text(16384L, className, strings[12], strings[23]);
      debug.exit(16384L, className, strings[12]);
    }
    throw new RuntimeException(strings[23]);
  }

  /**
   * Initialization with algorithm parameters is not supported by this
   * cipher; this method always throws a <code>RuntimeException</code>.
   *
   * @param opmode the operation mode of this cipher
   *
   * @param key the encryption key
   *
   * @param params the algorithm parameters
   *
   * @param random the source of randomness
   */
  @Override
  protected void engineInit(int opmode,
                            Key key,
                            AlgorithmParameters params,
                            java.security.SecureRandom random)
    throws InvalidKeyException,
           InvalidAlgorithmParameterException
  {
    if (debug != null && debugEnabled) {
      Object[] objs = {opmode, key, params, random};
      debug.entry(16384L, className, strings[12], objs);
      debug.text(16384L, className, strings[12], strings[11]);
      debug.exit(16384L, className, strings[12]);
    }
    throw new RuntimeException(strings[11]);
  }

  /**
   * Returns the algorithm parameters used by this cipher.
   * This cipher uses no parameters.
   *
   * @return always null
   */
  @Override
  protected AlgorithmParameters engineGetParameters()
  {
    if (debug != null && debugEnabled) {
      debug.entry(16384L, className, strings[28]);
      debug.exit(16384L, className, strings[28], null);
    }
    return null;
  }

  /**
   * Initialization vectors are not supported by this cipher; this method
   * always throws a <code>RuntimeException</code>.
   *
   * @return never returns normally
   */
  @Override
  protected byte[] engineGetIV()
  {
    if (debug != null && debugEnabled) {
      debug.entry(16384L, className, strings[1]);
      debug.text(16384L, className, strings[1], strings[0]);
      debug.exit(16384L, className, strings[1]);
    }
    throw new RuntimeException(strings[0]);
  }

  /**
   * Returns the size the output buffer will need to be based on the number
   * of bytes to be sent to a subsequent call to engineUpdate().  This is
   * affected by the number of bytes that are currently buffered in the
   * cipher.
   *
   * @param inputLen The number of bytes of input to be provided to engineUpdate()
   * @return the size of the output buffer, based on the inputLen
   */
  @Override
  protected int engineGetOutputSize(int inputLen)
  {
    if (debug != null && debugEnabled) {
      Object[] objs = {inputLen};
      debug.entry(16384L, className, strings[19], objs);
    }
    if (encrypter == null && decrypter == null) {
      if (debug != null && debugEnabled) {
        debug.text(16384L, className, strings[19], strings[17]);
        debug.exit(16384L, className, strings[19]);
      }
      throw new IllegalStateException(strings[17]);
    }
    if (inputLen + buffer.length > (modulusLength - 10)) {
      int result = 2 * modulusLength + ( (inputLen + buffer.length) / (modulusLength - 10)) * modulusLength;
      if (debug != null && debugEnabled) {
        debug.exit(16384L, className, strings[19], result);
      }
      return result;
    }
    if (debug != null && debugEnabled) {
      debug.exit(16384L, className, strings[19], 2 * modulusLength);
    }
    return 2 * modulusLength;
  }

  /**
   * Returns the block size for this cipher, which is the length of the
   * modulus in bytes.
   *
   * @return the block size (in bytes)
   */
  @Override
  protected int engineGetBlockSize()
  {
    if (debug != null && debugEnabled) {
      debug.entry(16384L, className, strings[18]);
      debug.exit(16384L, className, strings[18], modulusLength);
    }
    return modulusLength;
  }

  /**
   * Sets the padding mechanism of this cipher.
   * Only one padding scheme is accepted; any other is rejected.
   *
   * @param padding The padding mechanism
   * @exception NoSuchPaddingException if the padding scheme is unavailable.
   */
  @Override
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    if (debug != null && debugEnabled) {
      Object[] objs = {padding};
      debug.entry(16384L, className, strings[14], objs);
      debug.exit(16384L, className, strings[14], padding);
    }
    if (padding.equalsIgnoreCase(strings[13]))
      this.padding = 0;
    else {
      NoSuchPaddingException e = new NoSuchPaddingException(strings[15] +
                                                            padding +
                                                            strings[3]);
      if (debug != null && debugEnabled) {
        debug.text(16384L, className, strings[14], strings[15] +
                                                   padding +
                                                   strings[3]);
        debug.exception(16384L, className, strings[14], e);
        debug.exit(16384L, className, strings[14]);
      }
      throw e;
    }
  }

  /**
   * Sets the mode of this cipher.
   * A blank, empty or the one supported mode name is accepted and
   * changes nothing; any other non-null mode is rejected.
   *
   * @param aMode The cipher mode
   * @exception NoSuchAlgorithmException if the cipher mode is unknown.
   */
  @Override
  protected void engineSetMode(String aMode) throws NoSuchAlgorithmException
  {
    if (debug != null && debugEnabled) {
      Object[] objs = {aMode};
      debug.entry(16384L, className, strings[5], objs);
    }
    if (aMode != null && (aMode.equals(" ") || aMode.equals("") || aMode.equals(strings[2]))) {
      if (debug != null && debugEnabled)
        debug.exit(16384L, className, strings[5]);
      return;
    }
    if (aMode != null) {
      NoSuchAlgorithmException e = new NoSuchAlgorithmException(strings[4] +
                                                                aMode +
                                                                strings[3]);
      if (debug != null && debugEnabled) {
        debug.text(16384L, className, strings[5], strings[4] +
                                                  aMode +
                                                  strings[3]);
        debug.exception(16384L, className, strings[5], e);
        debug.exit(16384L, className, strings[5]);
      }
      throw e;
    }
  }

  /**
   * Continues a multi-part update of an ElGamal encryption or decryption 
   * operation, ensuring that the encrypted amount of data is not greater than 
   * (modulusLength - 10). If not enough data is provided to perform the
   * encryption or decryption, the extra data is stored in a buffer.
   *
   *
   * @param input The input buffer
   * @param inputOffset The offset in <code>input</code> where the input
   * starts
   * @param inputLen the input length
   * @return The number of bytes placed into the <code>output</code> buffer
   * @exception IllegalStateException if this cipher is in a wrong state
   * (e.g., has not been initialized)
   */
  @Override
  protected int engineUpdate(byte[] input,
                             int inputOffset,
                             int inputLen,
                             byte[] output,
                             int outputOffset)
    throws ShortBufferException
  {
    if (debug != null && debugEnabled) {
      Object[] objs = {input, inputOffset, inputLen, output, outputOffset};
      debug.entry(16384L, className, strings[27], objs);
    }
    // refuse a short output buffer before any input is consumed
    int needed = engineGetOutputSize(inputLen);
    if (needed > output.length - outputOffset)
      throw new ShortBufferException(strings[24] + (output.length - outputOffset) +
                                     strings[26] + needed + strings[25]);
    byte[] result = engineUpdate(input, inputOffset, inputLen);
    if (result == null || result.length == 0)
      return 0;
    else if (result.length > output.length - outputOffset) {
      if (debug != null && debugEnabled) {
        debug.text(16384L, className, strings[27], strings[24] +
                                                   (output.length -
                                                    outputOffset) +
                                                   strings[26] +
                                                   result.length);
        debug.exit(16384L, className, strings[27]);
      }
      if (opMode == Cipher.DECRYPT_MODE)
        java.util.Arrays.fill(result, (byte) 0);
      throw new ShortBufferException(strings[24] +
                                     (output.length -
                                      outputOffset) +
                                     strings[26] +
                                     result.length +
                                     strings[25]);
    }
    System.arraycopy(result,
                     0,
                     output,
                     outputOffset,
                     result.length);
    if (debug != null && debugEnabled) {
      debug.exit(16384L, className, strings[27], result.length);
    }
    if (opMode == Cipher.DECRYPT_MODE)
      java.util.Arrays.fill(result, (byte) 0);
    return result.length;
  }

  /**
   * Continues a multi-part update of an ElGamal encryption or decryption 
   * operation, ensuring that the encrypted amount of data is not greater than 
   * (modulusLength - 10).  If not enough data is provided to perform the
   * encryption or decryption, the extra data is stored in a buffer.
   *
   * @param input The input buffer
   * @param inputOffset The offset in <code>input</code> where the input
   * starts
   * @param inputLen the input length
   * @return The new buffer with the result
   */
  @Override
  protected byte[] engineUpdate(byte[] input,
                                int inputOffset,
                                int inputLen)
  {
    if (debug != null && debugEnabled) {
      Object[] objs = {input, inputOffset, inputLen};
      debug.entry(16384L, className, strings[27], objs);
    }
    if (encrypter == null && decrypter == null) {
      if (debug != null && debugEnabled) {
        debug.text(16384L, className, strings[27], strings[17]);
        debug.exit(16384L, className, strings[27]);
      }
      throw new IllegalStateException(strings[17]);
    }
    byte[] origBuf = BigIntegerUtil.copyBytes(input, inputOffset, inputLen);
    byte[] res = transform(origBuf);
    if (debug != null && debugEnabled)
      debug.exit(16384L, className, strings[27]);
    if (opMode == Cipher.ENCRYPT_MODE &&
        origBuf != input &&
        origBuf != buffer) {
      java.util.Arrays.fill(origBuf, (byte) 0);
    }
    return res;
  }

  /**
   * Finishes a multi-part ElGamal encryption or decryption operation and
   * copies the result into <code>output</code>.
   *
   *
   * @param input The input buffer
   * @param inputOffset The offset in <code>input</code> where the input
   * starts
   * @param inputLen The input length
   * @return the number of bytes placed into the <code>output</code> buffer
   */
  @Override
  protected int engineDoFinal(byte[] input,
                              int inputOffset,
                              int inputLen,
                              byte[] output,
                              int outputOffset)
    throws IllegalBlockSizeException,
           ShortBufferException,
           BadPaddingException
  {
    if (debug != null && debugEnabled) {
      Object[] objs = {input, inputOffset, inputLen, output, outputOffset};
      debug.entry(16384L, className, strings[16], objs);
    }
    // refuse a short output buffer before any input is consumed
    int needed = engineGetOutputSize(inputLen);
    if (needed > output.length - outputOffset)
      throw new ShortBufferException(strings[24] + (output.length - outputOffset) +
                                     strings[26] + needed + strings[25]);
    byte[] result = engineDoFinal(input, inputOffset, inputLen);
    if (result.length > output.length - outputOffset) {
      if (debug != null && debugEnabled) {
        debug.text(16384L, className, strings[16], strings[24] +
                                                   (output.length -
                                                    outputOffset) +
                                                   strings[26] +
                                                   result.length);
        debug.exit(16384L, className, strings[16]);
      }
      if (opMode == Cipher.DECRYPT_MODE)
        java.util.Arrays.fill(result, (byte) 0);
      throw new ShortBufferException(strings[24] +
                                     (output.length -
                                      outputOffset) +
                                     strings[26] +
                                     result.length +
                                     strings[25]);
    }
    System.arraycopy(result,
                     0,
                     output,
                     outputOffset,
                     result.length);
    if (debug != null && debugEnabled)
      debug.exit(16384L, className, strings[16], result.length);
    if (opMode == Cipher.DECRYPT_MODE)
      java.util.Arrays.fill(result, (byte) 0);
    return result.length;
  }

  /**
   * Finishes a multi-part update of an ElGamal encryption or decryption 
   * operation, ensuring that the encrypted amount of data is not greater than 
   * (modulusLength - 10), and zeroizing the buffer.
   *
   *
   * @param input The input buffer
   * @param inputOffset The offset in <code>input</code> where the input
   * starts
   * @param inputLen The input length
   * @return the encrypted or decrypted bytes; of length 0 if nothing was
   * left to process
   */
  @Override
  protected byte[] engineDoFinal(byte[] input,
                                 int inputOffset,
                                 int inputLen)
    throws IllegalBlockSizeException,
           BadPaddingException
  {
    if (debug != null && debugEnabled) {
      Object[] objs = {input, inputOffset, inputLen};
      debug.entry(16384L, className, strings[16], objs);
    }
    if (encrypter == null && decrypter == null) {
      if (debug != null && debugEnabled) {
        debug.text(16384L, className, strings[16], strings[17]);
        debug.exit(16384L, className, strings[16]);
      }
      throw new IllegalStateException(strings[17]);
    }
    byte[] result;
    if (input != null) {
      result = engineUpdate(input, inputOffset, inputLen);
      byte[] result2 = finishBuffered();
      if (debug != null && debugEnabled) {
        debug.exit(16384L, className, strings[16]);
      }
      byte[] temp = BigIntegerUtil.concatBytes(result, result2);
      if (opMode == Cipher.DECRYPT_MODE) {
        if (temp != result)
          java.util.Arrays.fill(result, (byte) 0);
        if (temp != result2)
          java.util.Arrays.fill(result2, (byte) 0);
      }
      else
        java.util.Arrays.fill(buffer, (byte) 0);
      ephemeralKey = null;
      buffer = new byte[0];
      encrypter = null;
      decrypter = null;
      modulusLength = 0;
      return temp;
    }
    result = finishBuffered();
    if (debug != null && debugEnabled)
      debug.exit(16384L, className, strings[16]);
    if (opMode == Cipher.ENCRYPT_MODE)
      java.util.Arrays.fill(buffer, (byte) 0);
    ephemeralKey = null;
    buffer = new byte[0];
    encrypter = null;
    decrypter = null;
    modulusLength = 0;
    return result;
  }

  private byte[] transform(byte[] input)
  {
    if (debug != null && debugEnabled) {
      Object[] objs = {input};
      debug.entry(16384L, className, strings[7], objs);
    }
    byte[] result = new byte[0];
    byte[] tempResult = new byte[0];
    byte[] currentBlock = new byte[0];
    byte[] currentByte = new byte[1];
    int next = 0;
    try {
      if (random == null)
        random = java.security.SecureRandom.getInstance(strings[6], strings[10]);
    }
    catch (Exception e) {
      if (debug != null && debugEnabled) {
        debug.exit(16384L, className, strings[7]);
        debug.exception(16384L, className, strings[7], e);
      }
    }

    byte[] temp = BigIntegerUtil.concatBytes(buffer, input);
    if (opMode == Cipher.ENCRYPT_MODE && temp != buffer)
      java.util.Arrays.fill(buffer, (byte) 0);
    buffer = temp;
    if (opMode == Cipher.ENCRYPT_MODE) {
      if (ephemeralKey == null) {
        ephemeralKey = encrypter.calculateA();
        int count = 0;
        while (ephemeralKey.length != modulusLength) {
          if (debug != null && debugEnabled) {
            debug.text(16384L, className, strings[7], strings[9] + count++);
          }
          ephemeralKey = encrypter.calculateA();
        }
        result = BigIntegerUtil.concatBytes(result, ephemeralKey);
      }
      if (debug != null && debugEnabled) {
        debug.text(16384L, className, strings[7], strings[8]);
      }
      while (buffer.length > (modulusLength - 10)) {
        currentBlock = new byte[modulusLength];
        //Add rsa-pkcs1 padding
        next = 0;
        currentBlock[next++] = 0;
        currentBlock[next++] = 2;

        while (next < 9) {
          do {
            random.nextBytes(currentByte);
          } while (currentByte[0] == 0);
          currentBlock[next] = currentByte[0];
          next++;
        }
        currentBlock[next++] = 0;
        //end of padding
        for (int i = 0; next < modulusLength; next++, i++)
          currentBlock[next] = buffer[i];
        tempResult = encrypter.encrypt(currentBlock);
        result = BigIntegerUtil.concatBytes(result, tempResult);
        temp = BigIntegerUtil.copyBytes(buffer,
                                        (modulusLength - 10),
                                        buffer.length -
                                        (modulusLength - 10));
        if (temp != buffer)
          java.util.Arrays.fill(buffer, (byte) 0);
        buffer = temp;
      }
    }
    else {
      while (buffer.length > modulusLength) {
        if (ephemeralKey == null) {
          ephemeralKey = BigIntegerUtil.copyBytes(buffer,
                                                  0,
                                                  modulusLength);
          decrypter.setA(ephemeralKey);
          buffer = BigIntegerUtil.copyBytes(buffer,
                                            modulusLength,
                                            buffer.length -
                                            modulusLength);
        }
        else {
          temp = BigIntegerUtil.copyBytes(buffer,
                                          0,
                                          modulusLength);
          currentBlock = decrypter.decrypt(temp);
          //strip rsa-pkcs1 padding
          next = findDataStart(currentBlock);
          if (next < 0) {
            java.util.Arrays.fill(currentBlock, (byte) 0);
            java.util.Arrays.fill(result, (byte) 0);
            if (debug != null && debugEnabled) {
              debug.text(16384L, className, strings[7], strings[20]);
              debug.exit(16384L, className, strings[7]);
            }
            throw new RuntimeException(strings[20]);
          }
          temp = BigIntegerUtil.copyBytes(currentBlock, next,
                                          modulusLength - next);
          tempResult = BigIntegerUtil.concatBytes(result,
                                                  temp);
          //end of padding
          if (tempResult != result)
            java.util.Arrays.fill(result, (byte) 0);
          if (tempResult != temp)
            java.util.Arrays.fill(temp, (byte) 0);
          result = tempResult;
          buffer = BigIntegerUtil.copyBytes(buffer,
                                            modulusLength,
                                            buffer.length -
                                            modulusLength);
          java.util.Arrays.fill(currentBlock, (byte) 0);
        }
      }
    }
    if (debug != null && debugEnabled)
      debug.exit(16384L, className, strings[7]);
    return result;
  }

  //should have gotten finish on buffer which should be <= one block
  private byte[] finishBuffered() throws IllegalBlockSizeException, BadPaddingException
  {
    if (debug != null && debugEnabled)
      debug.entry(16384L, className, strings[21]);
    try {
      if (random == null)
        random = java.security.SecureRandom.getInstance(strings[6], strings[10]);
    }
    catch (Exception e) {
      if (debug != null && debugEnabled) {
        debug.exit(16384L, className, strings[21]);
        debug.exception(16384L, className, strings[21], e);
      }
    }
    if (ephemeralKey == null && buffer.length == 0) {
      if (debug != null && debugEnabled) {
        debug.text(16384L, className, strings[21], strings[22]);
        debug.exit(16384L, className, strings[21]);
      }
      return new byte[0];
    }
    int next = 0;
    byte[] currentByte = new byte[1];
    byte[] currentBlock = new byte[modulusLength];
    if (opMode == Cipher.ENCRYPT_MODE) {
      //Add rsa-pkcs1 padding
      currentBlock[next++] = 0;
      currentBlock[next++] = 2;

      while (next < modulusLength - buffer.length - 1) {
        do {
          random.nextBytes(currentByte);
        } while (currentByte[0] == 0);
        currentBlock[next] = currentByte[0];
        next++;
      }
      currentBlock[next++] = 0;
      //end of padding
      for (int i = 0; next < modulusLength; next++, i++)
        currentBlock[next] = buffer[i];

      java.util.Arrays.fill(buffer, (byte) 0);
      buffer = new byte[0];
      byte[] result = encrypter.encrypt(currentBlock);
      java.util.Arrays.fill(currentBlock, (byte) 0);
      if (debug != null && debugEnabled) {
        debug.exit(16384L, className, strings[21]);
      }
      return result;
    }
    if (ephemeralKey == null) {
      if (buffer.length < modulusLength) {
        if (debug != null && debugEnabled) {
          debug.text(16384L, className, strings[21], strings[20]);
          debug.exit(16384L, className, strings[21]);
        }
        throw new RuntimeException(strings[20]);
      }
      ephemeralKey = BigIntegerUtil.copyBytes(buffer,
                                              0,
                                              modulusLength);
      decrypter.setA(ephemeralKey);
      buffer = BigIntegerUtil.copyBytes(buffer,
                                        modulusLength,
                                        buffer.length - modulusLength);
    }
    byte[] temp = BigIntegerUtil.copyBytes(buffer, 0, buffer.length);
    currentBlock = decrypter.decrypt(temp);
    if (currentBlock.length <= 2) {
      if (debug != null && debugEnabled) {
        debug.text(16384L, className, strings[21], strings[20]);
        debug.exit(16384L, className, strings[21]);
      }
      throw new RuntimeException(strings[20]);
    }
    //strip rsa-pkcs1 padding
    next = findDataStart(currentBlock);
    buffer = new byte[0];
    ephemeralKey = null;
    if (next < 0) {
      java.util.Arrays.fill(currentBlock, (byte) 0);
      if (debug != null && debugEnabled) {
        debug.text(16384L, className, strings[21], strings[20]);
        debug.exit(16384L, className, strings[21]);
      }
      throw new BadPaddingException(strings[20]);
    }
    byte[] result = BigIntegerUtil.copyBytes(currentBlock, next,
                                             modulusLength - next);
    if (result != currentBlock)
      java.util.Arrays.fill(currentBlock, (byte) 0);
    if (debug != null && debugEnabled)
      debug.exit(16384L, className, strings[21]);
    return result;
  }

  // returns the index of the first data byte of a padded block, or -1
  // if the block does not carry 0x00 0x02, at least seven non-zero
  // padding bytes and a zero separator; every byte is examined
  private int findDataStart(byte[] block)
  {
    if (block == null || block.length < modulusLength || modulusLength < 11)
      return -1;
    int bad = (block[0] & 0xff) | ((block[1] & 0xff) ^ 2);
    int zeroIndex = 0;
    int looking = 1;
    for (int i = 2; i < modulusLength; i++) {
      int isZero = ((block[i] & 0xff) - 1) >>> 31;
      int take = isZero & looking;
      zeroIndex |= (-take) & i;
      looking &= ~isZero & 1;
    }
    bad |= looking;
    bad |= (zeroIndex - 9) >>> 31;
    return bad == 0 ? zeroIndex + 1 : -1;
  }

  private static String decodeString(char anArray[]) {
    char c;
    String aString;
    for (int i = 0, n = anArray.length; i < n; i++) {
      c = anArray[i];
      switch ( i%5 ) {
      case 0:
	anArray[i] = (char) (c ^ 20);
	break;
      case 1:
	anArray[i] = (char) (c ^ 115);
	break;
      case 2:
	anArray[i] =( char) (c ^ 21);
	break;
      case 3:
	anArray[i] = (char) (c ^ 34);
	break;
      default:
	anArray[i] = (char) (c ^ 39);
	break;
      }
    }
    aString = new String(anArray);
    return aString.intern();
  }

  private static char[] unpackChars(String aString) {
    char c[] = aString.toCharArray();
    if (c.length == 1) {
      c[0] = (char)(c[0]^39);
      return c;
    }
    return c;
  }

  private static final String[] strings = new String[34];

  // decodes the string table, then the debug settings
  static {
    int i=0;

    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    strings[i++] = decodeString(unpackChars(""));
    debug = Debug.getInstance(decodeString(unpackChars("")));
    className = decodeString(unpackChars(""));
  }
}

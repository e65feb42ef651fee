/*
 * Generates random secret keys for an HMAC algorithm through the JCE KeyGeneratorSpi contract. The
 * engineInit overloads can store a key length and a SecureRandom. engineGenerateKey fills a byte
 * array of the stored length from that source, or from a source it picks on first use, and wraps
 * the array in a SecretKeySpec. Messages and algorithm names come from a string table that the
 * static initializer builds once.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final public class HmacMD2KeyGenerator extends KeyGeneratorSpi
{
  private SecureRandom random = null;
  /**
   * Length in bytes, not bits. It is used unchanged unless engineInit(int, SecureRandom) replaces
   * it.
   */
  private int keyLength = 16;

    public HmacMD2KeyGenerator()
    {
        // Construction throws SecurityException when the integrity check on the runtime class
        // returns false, so no instance exists unless the check passes.
        if(!IBMJCE.verifySelfIntegrity(super.getClass()))
        {
            throw new SecurityException(strings[3]);
        }
    }

  protected void engineInit(SecureRandom random)
  {
    this.random = random;
  }

  protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random) throws InvalidAlgorithmParameterException
  {
    // Parameter specs are never accepted, and the stored length and random source stay unchanged.
    throw new InvalidAlgorithmParameterException(strings[0]);
  }

  protected void engineInit(int keySize, SecureRandom random)
  {
    // Rounds bits up to whole bytes: 128 gives 16, and 129 gives (129+7)/8 = 17.
    keyLength = (keySize + 7) / 8;
    // A null random leaves the choice of source to engineGenerateKey.
    engineInit(random);
  }

  protected SecretKey engineGenerateKey()
  {
    byte[] keyBytes;

    // The source is chosen lazily on the first key and kept in the field, so later keys reuse it.
    if(random == null)
    {
      try
      {
        random = SecureRandom.getInstance(strings[1]);
      }
      catch(NoSuchAlgorithmException exception)
      {
        // Falls back to the platform default SecureRandom when the named algorithm is unavailable.
        random = new SecureRandom();
      }
    }

    keyBytes = new byte[keyLength];

    random.nextBytes(keyBytes);

    // SecretKeySpec rejects an empty array with IllegalArgumentException, so a keySize of 0, which
    // gives zero bytes, fails here.
    return new SecretKeySpec(keyBytes, strings[2]);
  }
  private static final String[] strings;
  // Decodes the XOR-masked string table.
  static
  {
    int stringCount = 4;
    String[] strings0 = new String[stringCount];
    String[] strings1 = strings0;
    int stringIndex = 0;
    String currentString = "";
    int state = -1;
    while(true)
    {
      char[] stringChars = currentString.toCharArray();
      // Each char is XORed with one of five masks chosen by its position mod 5, so positions 0, 5
      // and 10 share a mask.
      for(int index = 0, count = stringChars.length; index < count; index++)
      {
        switch(index % 5)
        {
          case 0:
          stringChars[index] ^= 105;
          break;
          case 1:
          stringChars[index] ^= 96;
          break;
          case 2:
          stringChars[index] ^= 8;
          break;
          case 3:
          stringChars[index] ^= 96;
          break;
          default:
          stringChars[index] ^= 100;
        }
      }
      currentString = new String(stringChars).intern();

      // The state steps through -1, 0, 1 and 2, filling slots 0, 1, 2 and 3 in that order. Every
      // state except 2 resets currentString and loops again.
      switch(state)
      {
        case 0:
        strings1[stringIndex] = currentString;
        stringIndex = 2;
        strings1 = strings0;
        currentString = "";
        state = 1;
        continue;
        case 1:
        strings1[stringIndex] = currentString;
        stringIndex = 3;
        strings1 = strings0;
        currentString = "";
        state = 2;
        continue;
        case 2:
        strings1[stringIndex] = currentString;
        break;
        default:
        strings1[stringIndex] = currentString;
        stringIndex = 1;
        strings1 = strings0;
        currentString = "";
        state = 0;
        continue;
        }
        // Reached only from state 2, which ends the loop once all four slots are set.
        break;
      }
          strings = strings0;
  }
}

/*
 * Computes a keyed MAC over a MessageDigest found by the algorithm and provider names in the
 * string table, with a 64-byte block. engineInit turns the key into an inner pad and an outer pad.
 * The first update feeds the inner pad ahead of the message, and engineDoFinal hashes that inner
 * result again behind the outer pad. The needInnerPad flag ties these steps together: reset and
 * each final set it, and the first update clears it. clone copies the digest, the pads and the
 * flag, so a partial MAC can be forked.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

final public class HmacSHA1 extends MacSpi implements Cloneable
{
  /**
   * Keys are hashed down to or zero-padded up to this size, and both pads have this length.
   */
  private static final int blockSize = 64;
  private MessageDigest digest;
  private byte[] innerPad;
  private byte[] outerPad;
  /**
   * True while the inner pad has not yet been fed for the current message.
   */
  private boolean needInnerPad = true;
  private static final int digestLength = 20;

  public HmacSHA1() throws NoSuchAlgorithmException
  {
    try
    {
      // Both lookup failures are rethrown as unchecked RuntimeException with the original message,
      // so the declared NoSuchAlgorithmException never comes from this lookup.
      digest = MessageDigest.getInstance(strings[4], strings[2]);
    }
    catch(NoSuchAlgorithmException nsae)
    {
      throw new RuntimeException(nsae.getMessage());
    }
    catch(NoSuchProviderException nspe)
    {
      throw new RuntimeException(nspe.getMessage());
    }

    innerPad = new byte[blockSize];
    outerPad = new byte[blockSize];
    if(!IBMJCE.verifySelfIntegrity(super.getClass()))
    {
            throw new SecurityException(strings[3]);
        }
    }

  protected int engineGetMacLength()
  {
    // Returns the digest's own output length, so the value follows whichever digest was obtained.
    return digest.getDigestLength();
  }

  protected void engineInit(final Key key, final AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if(key == null || !(key instanceof SecretKey))
    {
      // Only SecretKey instances are accepted; params is not read.
      throw new InvalidKeyException(strings[0]);
    }

    byte[] keyBytes = key.getEncoded();

    if (keyBytes == null || keyBytes.length == 0)
    {
      throw new InvalidKeyException(strings[1]);
    }
    // Resetting before building the pads drops any data hashed under an earlier key, so the next
    // update starts with the new inner pad.
    engineReset();

    if (keyBytes.length > blockSize)
    {
      // A key longer than the block is replaced by its digest: a 100-byte key shrinks to the
      // digest length, for example 20 bytes, and is then padded to 64.
      keyBytes = digest.digest(keyBytes);
    }

    byte[] paddedKeyBytes = null;

    if (keyBytes.length == blockSize)
    {
      // A key of exactly 64 bytes is used in place, so paddedKeyBytes and keyBytes refer to the
      // same array.
      paddedKeyBytes = keyBytes;
    }
    else
    {
      paddedKeyBytes = new byte[blockSize];
      System.arraycopy(keyBytes, 0, paddedKeyBytes, 0, keyBytes.length);
      for (int i = keyBytes.length; i < blockSize; i++)
      {
        paddedKeyBytes[i] = (byte) 0x00;
      }
    }

    for (int i = 0; i < blockSize; i++)
    {
      // Each byte gives key^0x36 for the inner pad and key^0x5c for the outer pad, so zero padding
      // bytes become 0x36 and 0x5c.
      innerPad[i] = (byte) (paddedKeyBytes[i] ^ (byte) 0x36);
      outerPad[i] = (byte) (paddedKeyBytes[i] ^ (byte) 0x5c);
    }

    // Clears the encoded key, or the digest that replaced it, once the pads are derived.
    for (int i = 0; i < keyBytes.length; i++)
    {
      keyBytes[i] = (byte) 0x00;
    }

    // Skipped when the two arrays are the same, because the previous loop already cleared that
    // array.
    if(paddedKeyBytes != keyBytes)
    {
      for (int i = 0; i < paddedKeyBytes.length; i++)
      {
        paddedKeyBytes[i] = (byte) 0x00;
      }
    }

    paddedKeyBytes = null;
    keyBytes = null;
  }

  protected void engineUpdate(byte input)
  {
    if(needInnerPad)
    {
      // Feeding the pad lazily means the digest always holds the inner pad before any message
      // byte.
      digest.update(innerPad);
      needInnerPad = false;
    }
    digest.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len)
  {
    if(needInnerPad)
    {
      digest.update(innerPad);
      needInnerPad = false;
    }
    digest.update(input, offset, len);
  }

  protected byte[] engineDoFinal()
  {
    // With no data since reset the inner pad is still fed, so an empty message gives a MAC over
    // the pad alone; either branch leaves the flag true for the next message.
    if(needInnerPad)
    {
      digest.update(innerPad);
    }
    else
    {
      needInnerPad = true;
    }
    // digest() returns the inner hash and resets the digest, so the result is H(outerPad ||
    // H(innerPad || message)), and the digest ends reset for the next message.
    byte[] dig = digest.digest();
    digest.update(outerPad);
    return digest.digest(dig);
  }

  protected void engineReset()
  {
    digest.reset();
    needInnerPad = true;
  }

  public Object clone()
  {
    HmacSHA1 copy = null;
    try
    {
      copy = (HmacSHA1)super.clone();
      // The digest and pads are copied, so the copy and the original can continue independently
      // from the same partial state.
      copy.digest = (MessageDigest) this.digest.clone();
      copy.innerPad = this.innerPad.clone();
      copy.outerPad = this.outerPad.clone();
      copy.needInnerPad = this.needInnerPad;
    }
    catch(CloneNotSupportedException cnse)
    {
    }
    return copy;
  }
  private static final String[] strings;
  // Decodes the XOR-masked string table.
  static
  {
    int stringCount = 5;
    String[] strings0 = new String[stringCount];
    String[] strings1 = strings0;
    int stringIndex = 0;
    String currentString = "";
    int state = -1;
    while(true)
    {
      char[] stringChars = currentString.toCharArray();
      for(int index = 0, count = stringChars.length; index < count; index++)
      {
        // Each char's position mod 5 picks which of five XOR masks applies.
        switch(index % 5)
        {
          case 0:
          stringChars[index] ^= 73;
          break;
          case 1:
          stringChars[index] ^= 42;
          break;
          case 2:
          stringChars[index] ^= 3;
          break;
          case 3:
          stringChars[index] ^= 114;
          break;
          default:
          stringChars[index] ^= 107;
        }
      }
      currentString = new String(stringChars).intern();

      // States -1, 0, 1, 2 and 3 fill slots 0 to 4 in turn, and state 3 breaks out after the fifth
      // slot.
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
        stringIndex = 4;
        strings1 = strings0;
        currentString = "";
        state = 3;
        continue;
        case 3:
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
        break;
      }
          strings = strings0;
  }
}

package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * This class specifies an SEAL key with its encoding.  Seal supports 160-bit (20 byte) keys.
 * Shorter key material will generate invalid key exceptions.
 */
public class SealKeySpec implements KeySpec {

  // The key
  private byte[] key;

  /**
   * Creates an SealKeySpec object using the first 20 bytes in <code>key</code>
   * as the key material for the SEAL key.
   *
   * @param key the key material for the SEAL key
   * @exception InvalidKeyException if the length of <code>key</code> is less than 20,
   *            or if the given <code>key</code> is null.
   */
  public SealKeySpec( byte[] key ) throws InvalidKeyException {
    this(key, 0);
  }

  /**
   * Creates an SealKeySpec object using the 20 bytes in <code>key</code>,
   * starting at <code>offset</code> inclusive, as the key material for the SEAL key.
   *
   * @param key the key material for the SEAL key
   * @param offset the offset in <code>key</code> where the key starts.
   * @exception InvalidKeyException if fewer than 20 bytes are available starting
   *            at <code>offset</code>, or if <code>key</code> is null or empty.
   */
  public SealKeySpec( byte[] key, int offset ) throws InvalidKeyException {
    if(key == null) {
      throw new InvalidKeyException( strings[2] );
    }
    if(key.length == 0) {
      throw new InvalidKeyException( strings[0] );
    }
    if( key.length - offset < 1 ) {
      throw new InvalidKeyException( strings[1] );
    }
    if( (key.length - offset < 20) ) {
      throw new InvalidKeyException( strings[3] );
    }

    // copy the key material
    this.key = new byte[20];
    System.arraycopy(key, offset, this.key, 0, 20);

    // key is valid, return from constructor
  }

  /**
   * Returns the SEAL key.
   *
   * <P>Returns a copy of the key, so subsequent changes to the array do not
   * affect this SealKeySpec object.
   * 
   * @return the SEAL key.
   */
  public byte[] getKey() {
    return key.clone();
  }

  /**
   * Cleanses the internal byte[] before GC.
   */
  @Override
  protected void finalize() {
    // clear off the key material
    if(key != null) {
      Arrays.fill(key, (byte)0);
      key = null;
    }
  }

  /*
   * String data
  */
  private static final String[] strings = decodeStrings(new String[] {
      "", "", "", "",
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
          keyValue = 94;
          break;
        case 1:
          keyValue = 8;
          break;
        case 2:
          keyValue = 116;
          break;
        case 3:
          keyValue = 85;
          break;
        default:
          keyValue = 109;
          break;
        }
        chars[i] = (char) (chars[i] ^ keyValue);
      }
      decoded[n] = new String(chars).intern();
    }
    return decoded;
  }

}

package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class generates a secret key for the SEAL stream cipher.
 * It generates a 20-byte secret key.
 * <p>
 * There are no seeding requirements, a secure random source will
 * be used if none is supplied by the caller.
 */

public final class SealKeyGenerator extends KeyGeneratorSpi {

  // Algorithm size, hard-coded for SEAL.
  private int keySize = 160;  // bits
  private java.security.SecureRandom random = null;


  /**
   * 0-parameter constructor, used to instantiate this class.
   */
  public SealKeyGenerator() {
    if ( IBMJCE.verifySelfIntegrity(getClass()) == false ) {
      throw new SecurityException(strings[1]);
    }
  }


  /**
   * Initialize the key generator.
   *
   * @param random SecureRandom number generator used to create keys.
   */
  @Override
  protected void engineInit(java.security.SecureRandom random) {
    // always use the specified random seed to create random keys
    this.random = random;
  }


  /**
   * Initialize the key generator with algorithm parameters.
   *
   * @param param AlgorithmParameterSpec specifying algorithm specific parameters.
   * @param random SecureRandom number generator (ignored).
   * @exception InvalidAlgorithmParameterException Always thrown; not supported for SEAL.
   */
  @Override
  protected void engineInit(
    AlgorithmParameterSpec param,
    java.security.SecureRandom random)
    throws
    InvalidAlgorithmParameterException {

    throw new InvalidAlgorithmParameterException(strings[2]);
  }


  /**
   * Initialize the key generator for a certain key size (in bits).
   * Only 160 bits is supported.
   *
   * @param keySize In bits.
   * @param random SecureRandom number generator.
   *
   * @exception InvalidParameterException if the key size is not 160 bits.
   */
  @Override
  protected void engineInit(int keySize, java.security.SecureRandom random) {

    if( keySize == this.keySize ) {
      engineInit( random );
    } else {
      throw new InvalidParameterException(strings[3]);
    }
  }


  /**
   * Generates the key.
   *
   * @return SecretKey key object created based on the KeyGenerator spec.
   */
  @Override
  protected SecretKey engineGenerateKey() {
    SealSecretKey key = null;

    // create a random source if none was supplied
    if (random == null) {
      // get the default random provider
      try {
        this.random = java.security.SecureRandom.getInstance(strings[0]);
      }
      catch (NoSuchAlgorithmException e) {
        this.random = new java.security.SecureRandom();
      }
    }

    // create a byte array which will contain the key.
    byte[] keyBits = new byte[keySize/8];

    // now get some random bits.
    random.nextBytes(keyBits);


    // create and return the key.
    try {
      key = new SealSecretKey(keyBits);
    } catch (InvalidKeyException e) {
      // this should never occur
    }

    return key;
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
          keyValue = 76;
          break;
        case 1:
          keyValue = 44;
          break;
        case 2:
          keyValue = 84;
          break;
        case 3:
          keyValue = 97;
          break;
        default:
          keyValue = 126;
          break;
        }
        chars[i] = (char) (chars[i] ^ keyValue);
      }
      decoded[n] = new String(chars).intern();
    }
    return decoded;
  }

}

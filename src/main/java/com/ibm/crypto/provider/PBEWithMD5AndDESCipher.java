/*
 * Implements a password-based cipher service that turns a password key and an 8-byte salt into a
 * DES key and IV, then passes all data processing to an inner DESCipher. The parameter-spec
 * engineInit does the derivation: it hashes the password bytes followed by the salt, rehashes that
 * digest until iterationCount hashes have run, and initialises the inner cipher from the result.
 * Salt and iteration count are kept as fields so engineGetParameters can report them. Encryption
 * may pick a random salt, while decryption needs them supplied. Update, final and wrap calls rely
 * on the inner cipher having been initialised.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD5AndDESCipher
  extends CipherSpi
{
  /**
   * Does all block processing and is re-initialised with the derived key and IV on each
   * engineInit.
   */
  protected DESCipher cipher;
  /**
   * Holds the salt from the last init and stays null until then, which makes engineGetParameters
   * return null.
   */
  protected byte[] salt;
  /**
   * Starts at 10. An init with a PBEParameterSpec overwrites it, and a later init without
   * parameters keeps that value rather than going back to 10.
   */
  protected int iterationCount = 10;
  private static final String[] strArray;
  

  public PBEWithMD5AndDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // Construction fails with SecurityException when the provider's integrity check of this class
    // fails, before the inner cipher is created.
    if (!IBMJCE.verifySelfIntegrity(getClass())) {
      throw new SecurityException(strArray[5]);
    }
    // The inner cipher's mode and padding are the same strings that engineSetMode and
    // engineSetPadding compare against.
    cipher = new DESCipher(strArray[3], strArray[4]);
  }
  


  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    // Only null or the inner cipher's own mode, compared case-insensitively, is accepted, so a
    // match changes nothing.
    if ((mode != null) && (!mode.equalsIgnoreCase(strArray[3]))) {
      throw new NoSuchAlgorithmException(strArray[2] + mode);
    }
  }
  

  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    // Like the mode, padding is fixed and only null or the matching name is accepted.
    if ((padding != null) && (!padding.equalsIgnoreCase(strArray[4]))) {
      throw new NoSuchPaddingException(strArray[17] + padding);
    }
  }
  

  protected int engineGetBlockSize()
  {
    return cipher.engineGetBlockSize();
  }
  

  protected int engineGetOutputSize(int inputLen)
  {
    return cipher.engineGetOutputSize(inputLen);
  }
  

  protected byte[] engineGetIV()
  {
    return cipher.engineGetIV();
  }
  

  protected AlgorithmParameters engineGetParameters()
  {
    if (salt == null) {
      return null;
    }
    AlgorithmParameters algParams = null;
    PBEParameterSpec algSpec = new PBEParameterSpec(salt, iterationCount);
    
    try
    {
      // Reports the salt and count so the decrypting side can rebuild the same key. Provider
      // lookup failures become unchecked exceptions.
      algParams = AlgorithmParameters.getInstance(strArray[8], strArray[7]);
      algParams.init(algSpec);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(strArray[9]);
    } catch (InvalidParameterSpecException e) {
      throw new RuntimeException(algSpec.getClass() + strArray[6]);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strArray[10]);
    }
    return algParams;
  }
  

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Without parameters there is no salt or iteration count to rebuild a decryption key from, so
    // decrypt and unwrap modes are refused here.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      throw new InvalidKeyException(strArray[0]); }
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException e) {
      // This overload does not declare the parameter exception, so it is rethrown unchecked with
      // its message.
      throw new RuntimeException(e.getMessage());
    }
  }
  

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null)) {
      throw new InvalidAlgorithmParameterException(strArray[0]);
    }
    try {
      // The key must be non-null, and its upper-cased algorithm name must start with the expected
      // prefix, so a lower-case name that matches after upper-casing passes.
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(strArray[13]))) {
        throw new InvalidKeyException(strArray[15]);
      }
      
      if (params == null) {
        // Without parameters a fresh 8-byte salt is drawn from random and the current
        // iterationCount is kept.
        salt = new byte[8];
        random.nextBytes(salt);
      } else {
        if (!(params instanceof PBEParameterSpec)) {
          throw new InvalidAlgorithmParameterException(strArray[12]);
        }
        salt = ((PBEParameterSpec)params).getSalt();
        // Only 8-byte salts are allowed, so a 16-byte salt is rejected here.
        if (salt.length != 8) {
          throw new InvalidAlgorithmParameterException(strArray[14]);
        }
        
        iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }
      
      byte[] pwb = key.getEncoded();
      // The buffer is the password bytes followed by the salt, so a 5-byte password gives a
      // 13-byte buffer.
      byte[] result = new byte[pwb.length + salt.length];
      System.arraycopy(pwb, 0, result, 0, pwb.length);
      // Password bytes are cleared as soon as they have been copied into the buffer.
      Arrays.fill(pwb, (byte)0);
      System.arraycopy(salt, 0, result, pwb.length, salt.length);
      
      MessageDigest md = MessageDigest.getInstance(strArray[11], strArray[7]);
      byte[] digest = result;
      
      // Each pass digests the previous output. With the default of 10, the first pass hashes
      // password plus salt and nine more passes rehash the digest.
      for (int i = 0; i < iterationCount; i++) {
        md.update(digest);
        digest = md.digest();
      }
      
      Arrays.fill(result, (byte)0);
      
      key = new DESKey(digest);
      // Bytes 8 to 15 of the final digest become the IV, so IvParameterSpec needs a digest of at
      // least 16 bytes. The whole digest is handed to DESKey for the key.
      params = new IvParameterSpec(digest, 8, 8);
      
      cipher.engineInit(opmode, key, params, random);
    }catch (NoSuchAlgorithmException e) { throw new RuntimeException(e.getMessage());
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(e.getMessage());
    }
  }
  

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    AlgorithmParameterSpec algParams = null;
    if (params != null) {
      try {
        // Parameters must convert to a PBEParameterSpec. Null stays null, so the null-parameter
        // rules of the spec overload apply.
        algParams = params.getParameterSpec(PBEParameterSpec.class);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(strArray[16]);
      }
    }
    engineInit(opmode, key, algParams, random);
  }
  

  protected byte[] engineUpdate(byte[] b, int offset, int inputLen)
  {
    // Data calls go straight to the inner cipher, which keeps all buffering and padding state.
    return cipher.engineUpdate(b, offset, inputLen);
  }
  

  protected int engineUpdate(byte[] b, int offset, int inputLen, byte[] out, int outOffset)
    throws ShortBufferException
  {
    return cipher.engineUpdate(b, offset, inputLen, out, outOffset);
  }
  

  protected byte[] engineDoFinal(byte[] b, int offset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return cipher.engineDoFinal(b, offset, inputLen);
  }
  

  protected int engineDoFinal(byte[] b, int offset, int inputLen, byte[] out, int outOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return cipher.engineDoFinal(b, offset, inputLen, out, outOffset);
  }
  

  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Reports 56 for any key, the effective DES key length in bits, whatever the password length.
    return 56;
  }
  

  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] out = null;
    try
    {
      byte[] encodedKey = key.getEncoded();
      // A key without an encoded form cannot be wrapped.
      if ((encodedKey == null) || (encodedKey.length == 0)) {
        throw new InvalidKeyException(strArray[1]);
      }
      
      // Wrapping encrypts the key's encoded bytes in one final call. A BadPaddingException is
      // caught here, leaving null as the result.
      out = engineDoFinal(encodedKey, 0, encodedKey.length);
    }
    catch (BadPaddingException bpe) {}
    
    return out;
  }
  

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    byte[] b;
    try {
      // Decryption failures surface as InvalidKeyException without a message.
      b = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException bpe) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException ibse) {
      throw new InvalidKeyException();
    }
    
    // The decrypted bytes are rebuilt by key type through ConstructKeys, and any other type leaves
    // the key null.
    switch (wrappedKeyType)
    {
    case Cipher.PUBLIC_KEY: 
      key = ConstructKeys.decodePublicKey(b, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY: 
      key = ConstructKeys.decodePrivateKey(b, wrappedKeyAlgorithm);
      break;
    case Cipher.SECRET_KEY: 
      key = ConstructKeys.decodeSecretKey(b, wrappedKeyAlgorithm);
    }
    return key;
  }
  
  static
  {
    // Each entry is passed through decrypt and stored at the same index of strArray, which is the
    // index the code above uses.
    String[] encrypted = {
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    strArray = new String[encrypted.length];
    for (int n = 0; n < encrypted.length; n++) {
      strArray[n] = decrypt(encrypted[n]);
    }
  }
  
  // XOR-decodes an obfuscated string constant with a repeating five-value key
  private static String decrypt(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The position is i % 5, so character 7 uses the same value as character 2 and the pattern
      // repeats every five characters.
      switch (i % 5) {
      case 0:
        key = 125;
        break;
      case 1:
        key = 58;
        break;
      case 2:
        key = 125;
        break;
      case 3:
        key = 105;
        break;
      default:
        key = 113;
        break;
      }
      // XOR with the same value twice returns the input, so running this method on its own output
      // restores the string.
      chars[i] = (char)(chars[i] ^ key);
    }
    // Results are interned, so equal strings share one instance.
    return new String(chars).intern();
  }
}

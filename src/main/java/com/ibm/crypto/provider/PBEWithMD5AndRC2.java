/*
 * Implements a password-based cipher: a password key and an 8-byte salt are hashed with MD5 as
 * many times as the iteration count says, and the final digest supplies both the key and the IV of
 * an inner RC2 cipher. Every engineInit overload funnels into the one taking an
 * AlgorithmParameterSpec, which fixes the salt and count, derives the key and initializes the
 * inner cipher. Update, final, block size, output size and IV calls are then forwarded to that
 * cipher unchanged. Salt and count stay in fields so engineGetParameters can hand them to the
 * decrypting side, and wrap and unwrap reuse engineDoFinal on encoded keys.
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

public final class PBEWithMD5AndRC2 extends CipherSpi
{
  /**
   * Built once in the constructor; every data operation and the IV come from it, so engineInit
   * must run before any update or final call.
   */
  protected RC2 cipher;
  /**
   * Null until the first engineInit; then either 8 fresh random bytes or the caller's salt, and
   * read by engineGetParameters.
   */
  protected byte[] salt;
  /**
   * Starts at 10 and is replaced only when a PBEParameterSpec is given, so an init without
   * parameters reuses whatever count an earlier init left here.
   */
  protected int iterationCount = 10;
  private static final String[] STRINGS;

  // Message and algorithm strings, stored XOR-masked with a repeating 5-byte key
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        // The mask is chosen by position modulo 5, so positions 0 and 5 share a mask; interning
        // makes each result the pooled String instance.
        switch (pos % 5) {
        case 0:
          mask = 112;
          break;
        case 1:
          mask = 88;
          break;
        case 2:
          mask = 41;
          break;
        case 3:
          mask = 65;
          break;
        default:
          mask = 73;
          break;
        }
        chars[pos] = (char)(chars[pos] ^ mask);
      }
      decoded[n] = new String(chars).intern();
    }
    STRINGS = decoded;
  }

  public PBEWithMD5AndRC2()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // No instance is built, and no inner cipher created, when the integrity check of this class
    // fails.
    if (!IBMJCE.verifySelfIntegrity(getClass())) {
      throw new SecurityException(STRINGS[12]);
    }
    // The mode and padding names passed here are the same ones the two setters accept, so those
    // setters only validate and never change the inner cipher.
    this.cipher = new RC2(STRINGS[6], STRINGS[2]);
  }

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // A null mode is accepted and changes nothing.
    if ((mode != null) && (!mode.equalsIgnoreCase(STRINGS[6]))) {
      throw new NoSuchAlgorithmException(STRINGS[5] + mode);
    }
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if ((padding != null) && (!padding.equalsIgnoreCase(STRINGS[2]))) {
      throw new NoSuchPaddingException(STRINGS[1] + padding);
    }
  }

  protected int engineGetBlockSize() {
    return this.cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int inputLen) {
    return this.cipher.engineGetOutputSize(inputLen);
  }

  protected byte[] engineGetIV() {
    return this.cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    AlgorithmParameters params = null;
    // Before any init has set a salt there are no parameters to report.
    if (this.salt == null) {
      return null;
    }
    PBEParameterSpec spec = new PBEParameterSpec(this.salt, this.iterationCount);
    try {
      // Lookup and init failures are rethrown unchecked because this method cannot declare checked
      // exceptions.
      params = AlgorithmParameters.getInstance(STRINGS[7], STRINGS[11]);

      params.init(spec);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(STRINGS[8]);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new RuntimeException(spec.getClass() + STRINGS[10]);
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(STRINGS[9]);
    }

    return params;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Decryption needs the encryptor's salt and count, so this overload, which has no parameters,
    // allows only encrypt and wrap.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      throw new InvalidKeyException(STRINGS[3]);
    }
    try
    {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Repeated here because the other overloads pass null parameters through to this one.
    if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null)) {
      throw new InvalidAlgorithmParameterException(STRINGS[3]);
    }
    try {
      byte[] derivedKey;
      // The key's algorithm name is matched case-insensitively by prefix, and its encoded bytes
      // are used as the raw password.
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(STRINGS[14]))) {
        throw new InvalidKeyException(STRINGS[16]);
      }
      // With no parameters an 8-byte salt is drawn from the supplied random, and the count stays
      // as the field holds it.
      if (params == null) {
        this.salt = new byte[8];
        random.nextBytes(this.salt);
      }
      else {
        if (!(params instanceof PBEParameterSpec)) {
          throw new InvalidAlgorithmParameterException(STRINGS[13]);
        }

        this.salt = ((PBEParameterSpec)params).getSalt();

        // Only 8-byte salts are accepted, the same length that is generated above.
        if (this.salt.length != 8) {
          throw new InvalidAlgorithmParameterException(STRINGS[15]);
        }

        this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }

      byte[] passwdBytes = key.getEncoded();

      // The hash input is the password bytes followed by the salt, e.g. a 6-byte password gives a
      // 14-byte buffer.
      byte[] toBeHashed = new byte[passwdBytes.length + this.salt.length];

      System.arraycopy(passwdBytes, 0, toBeHashed, 0, passwdBytes.length);

      // The password copy from getEncoded is cleared once it is in the buffer; its length is still
      // valid for the next copy.
      Arrays.fill(passwdBytes, (byte)0);

      System.arraycopy(this.salt, 0, toBeHashed, passwdBytes.length, this.salt.length);

      MessageDigest md5 = MessageDigest.getInstance(STRINGS[17], STRINGS[11]);
      derivedKey = toBeHashed;
      int i = 0;
      // The first round hashes the whole buffer and each later round hashes the previous 16-byte
      // digest, so with a count of 10 the 14-byte input is hashed once and the digest nine more
      // times.
      while (i < this.iterationCount) {
        md5.update(derivedKey);
        derivedKey = md5.digest();

        i++;
      }

      Arrays.fill(toBeHashed, (byte)0);

      RC2SecretKey cipherKey = new RC2SecretKey(derivedKey);

      // Bytes 8 to 15 of the final digest become the IV, while the whole digest is handed to the
      // key object.
      IvParameterSpec cipherIv = new IvParameterSpec(derivedKey, 8, 8);

      this.cipher.engineInit(opmode, cipherKey, cipherIv, random);
    }
    catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.getMessage());
    }
    catch (NoSuchProviderException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec pbeSpec = null;

    // A null AlgorithmParameters stays null, so the spec overload applies its own null rules.
    if (params != null) {
      try {
        pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(STRINGS[0]);
      }
    }

    engineInit(opmode, key, pbeSpec, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    // Data calls go straight to the inner cipher, which holds the derived key and IV.
    return this.cipher.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException
  {
    // Reports 128 bits for any key without inspecting it.
    return 128;
  }

  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] result = null;
    try {
      // The key is wrapped by encrypting its encoded bytes through the same doFinal path as data.
      byte[] encodedKey = key.getEncoded();
      if ((encodedKey == null) || (encodedKey.length == 0)) {
        throw new InvalidKeyException(STRINGS[4]);
      }
      result = engineDoFinal(encodedKey, 0, encodedKey.length);
    }
    catch (BadPaddingException e) {}
    return result;
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key result = null;
    byte[] encodedKey;
    try {
      // Bad padding and bad block size are both reported as InvalidKeyException, with no message.
      encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }

    // The decrypted bytes are rebuilt by ConstructKeys according to the key type; any other type
    // value leaves the result null.
    switch (wrappedKeyType)
    {
    case Cipher.PUBLIC_KEY:
      result = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY:
      result = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
      break;
    case Cipher.SECRET_KEY:
      result = ConstructKeys.decodeSecretKey(encodedKey, wrappedKeyAlgorithm);
    }

    return result;
  }
}

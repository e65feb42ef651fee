/*
 * Implements a password-based cipher service. It turns a password key, a salt and an iteration
 * count into a 24-byte triple-DES key and an 8-byte IV, then passes all block processing to an
 * inner DESedeCipher. Every engineInit overload ends in the one taking an AlgorithmParameterSpec,
 * which sets the salt and iterationCount fields. engineGetParameters reports those same fields, so
 * it returns null until an init has set a salt. Wrap and unwrap go through this class's own
 * doFinal, and all messages and names come from the strings table that the static block fills when
 * the class loads.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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

public final class PBEWithSHAAnd3KeyTripleDESCipher extends CipherSpi
{
  /**
   * Used when init gets no PBEParameterSpec. Once a spec sets it, the value carries over to later
   * inits on the same instance, so an init with count 2048 followed by one with a null spec
   * derives with 2048 both times.
   */
  protected int iterationCount = 10;
  /**
   * Null until the first engineInit; engineGetParameters treats null as having no parameters to
   * report.
   */
  protected byte[] salt;
  /**
   * Does all block work; its mode and padding are fixed once in the constructor and never changed
   * afterwards.
   */
  protected DESedeCipher cipher;
  

public PBEWithSHAAnd3KeyTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // The integrity check runs before the inner cipher is built, so a failed check yields no
    // instance at all.
    if (!IBMJCE.verifySelfIntegrity(getClass())) {
      throw new SecurityException(strings[1]);
    }
    cipher = new DESedeCipher();
    // The mode and padding set here are the only values engineSetMode and engineSetPadding accept
    // later.
    cipher.engineSetMode(strings[0]);
    cipher.engineSetPadding(strings[2]);
  }
  
  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException
  {
    // Null is allowed and changes nothing; any other value must equal the mode already fixed on
    // the inner cipher, ignoring case, because the inner cipher is never reconfigured.
    if ((mode != null) && (!mode.equalsIgnoreCase(strings[0]))) {
      throw new NoSuchAlgorithmException(strings[5] + mode);
    }
  }
  
  @Override
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    // Same rule as engineSetMode, applied to the padding fixed in the constructor.
    if ((padding != null) && (!padding.equalsIgnoreCase(strings[2]))) {
      throw new NoSuchPaddingException(strings[11] + padding);
    }
  }
  
  @Override
  protected int engineGetBlockSize()
  {
    return cipher.engineGetBlockSize();
  }
  
  @Override
  protected int engineGetOutputSize(int inputLen)
  {
    return cipher.engineGetOutputSize(inputLen);
  }
  
  @Override
  protected byte[] engineGetIV()
  {
    // After init, this is the 8-byte IV derived from the password and salt, not one chosen by the
    // caller.
    return cipher.engineGetIV();
  }
  
  @Override
  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters params = null;
    if (salt == null) {
      return null;
    }
    // Rebuilds the spec from the current fields, so it reflects the most recent init, including a
    // randomly generated salt.
    PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
    try
    {
      params = AlgorithmParameters.getInstance(strings[6], strings[9]);
      params.init(pbeSpec);
      return params;
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(strings[10]);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new RuntimeException(pbeSpec.getClass() + strings[8]);
    }
    catch (NoSuchProviderException e) {}
    // NoSuchProviderException falls through its empty catch to this throw, so each of the three
    // lookup failures ends as an unchecked exception.
    throw new RuntimeException(strings[7]);
  }
  
  @Override
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Decryption and unwrapping need the salt and count used when encrypting, which this overload
    // cannot receive, so these modes are refused before a random salt could be made.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      throw new InvalidKeyException(strings[4]);
    }
    try
    {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      // The null spec cannot fail the parameter checks for the remaining modes, so this checked
      // exception is rethrown unchecked.
      throw new RuntimeException(e.getMessage());
    }
  }
  
  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Only DECRYPT_MODE is refused here when no spec is given; other modes fall through to random
    // salt generation.
    if ((opmode == Cipher.DECRYPT_MODE) && (paramSpec == null)) {
      throw new InvalidAlgorithmParameterException(strings[4]);
    }
    try
    {
      // The key must be non-null and its algorithm name, uppercased, must start with strings[13].
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(strings[13]))) {
        throw new InvalidKeyException(strings[15]);
      }
      byte[] encoded = key.getEncoded();
      if (paramSpec == null)
      {
        // A fresh 20-byte salt is drawn while iterationCount keeps its current value;
        // engineGetParameters later exposes both, so the other side can derive the same key.
        salt = new byte[20];
        random.nextBytes(salt);
      }
      else if ((paramSpec instanceof PBEParameterSpec))
      {
        // The salt array from the spec is kept in the field as returned by getSalt.
        salt = ((PBEParameterSpec)paramSpec).getSalt();
        iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();
      }
      else
      {
        throw new InvalidAlgorithmParameterException(strings[16]);
      }
      String algorithm = strings[14];
      // Each encoded byte becomes one char holding its low 7 bits, so 0xC1 becomes 0x41 and the
      // password has as many chars as the encoding has bytes.
      char[] password = new char[encoded.length];
      for (int i = 0; i < password.length; i++) {
        password[i] = ((char)(encoded[i] & 0x7F));
      }
      // The key encoding is zeroed as soon as it has been copied into the password.
      Arrays.fill(encoded, (byte)0);
      // derivation id 1 yields the key material, id 2 the IV
      byte[] keyBytes = Pkcs12KeyDerivation.deriveKey((byte)1, algorithm, password, salt, iterationCount, 24);
      DESedeKey desedeKey = new DESedeKey(keyBytes);
      // Reuses the encoded variable for the 8-byte IV, one DES block long.
      encoded = Pkcs12KeyDerivation.deriveKey((byte)2, algorithm, password, salt, iterationCount, 8);
      // The password is blanked only after both derivations have used it.
      Arrays.fill(password, ' ');
      IvParameterSpec ivSpec = new IvParameterSpec(encoded, 0, 8);
      // opmode and random pass through unchanged, so the inner cipher decides what the mode means.
      cipher.engineInit(opmode, desedeKey, ivSpec, random);
    }
    catch (NoSuchAlgorithmException e)
    {
      // A failed lookup inside derivation is reported to the caller as a key problem.
      throw new InvalidKeyException(e.toString());
    }
  }
  
  @Override
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec pbeSpec = null;
    if (params != null) {
      try
      {
        // Only a PBE form of the parameters is accepted; any conversion failure becomes a
        // parameter error.
        pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException e)
      {
        throw new InvalidAlgorithmParameterException(strings[12]);
      }
    }
    // Null params give a null spec here, so decrypting without parameters is refused by the
    // overload called.
    engineInit(opmode, key, (AlgorithmParameterSpec)pbeSpec, random);
  }
  
  @Override
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return cipher.engineUpdate(input, inputOffset, inputLen);
  }
  
  @Override
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
  {
    return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }
  
  @Override
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
  {
    return cipher.engineDoFinal(input, inputOffset, inputLen);
  }
  
  @Override
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }
  
  @Override
  protected int engineGetKeySize(Key key) throws InvalidKeyException
  {
    // Fixed regardless of the key passed: three 56-bit DES keys give 168 bits.
    return 168;
  }
  
  @Override
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] wrapped = null;
    try
    {
      byte[] encoded = key.getEncoded();
      // A key with no encoding, or an empty one, cannot be wrapped.
      if ((encoded == null) || (encoded.length == 0)) {
        throw new InvalidKeyException(strings[3]);
      }
      // Encrypts the key encoding with the derived key and IV. A BadPaddingException is caught
      // with no action, which leaves wrapped null and returns it.
      wrapped = engineDoFinal(encoded, 0, encoded.length);
    }
    catch (BadPaddingException e) {}
    return wrapped;
  }
  
  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key unwrapped = null;
    byte[] encoded;
    try
    {
      // Decrypts the whole wrapped array in one call; both padding and block-size failures become
      // an InvalidKeyException with no message.
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e)
    {
      throw new InvalidKeyException();
    }
    // Any key type other than the three handled leaves unwrapped null, which is then returned.
    switch (wrappedKeyType)
    {
    case Cipher.PUBLIC_KEY: 
      unwrapped = ConstructKeys.decodePublicKey(encoded, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY: 
      unwrapped = ConstructKeys.decodePrivateKey(encoded, wrappedKeyAlgorithm);
      break;
    case Cipher.SECRET_KEY: 
      unwrapped = ConstructKeys.decodeSecretKey(encoded, wrappedKeyAlgorithm);
    }
    return unwrapped;
  }
  
    /**
     * Holds 17 entries, used by index for messages, algorithm names and the mode and padding
     * names; it is assigned only after every slot is filled.
     */
    private static final String strings[];
    
    static
    {
        String[] decoded = new String[17];
        String[] target = decoded;
        int index = 0;
        String encrypted = "";
        // Loop state: -1 marks the first pass, and each later pass uses the value set by the
        // previous case.
        int next = -1;
        while (true)
        {
            int current = next;
            char[] chars = encrypted.toCharArray();
            int length = chars.length;
            // Each char is XORed with a mask chosen by its position modulo 5, so the five mask
            // values repeat along the string.
            for (int pos = 0; length > pos; pos++)
            {
                char ch = chars[pos];
                int mask;
                switch (pos % 5)
                {
                case 0:
                    mask = 86;
                    break;
                case 1:
                    mask = 5;
                    break;
                case 2:
                    mask = 86;
                    break;
                case 3:
                    mask = 99;
                    break;
                default:
                    mask = 22;
                    break;
                }
                chars[pos] = (char)(ch ^ mask);
            }

            String value = (new String(chars)).intern();
            // Each case stores the value at the current index, then moves index to the next slot
            // and next to the next state. The default case, reached on the first pass, fills slot
            // 0, and cases 0 to 14 fill slots 1 to 15.
            switch (current)
            {
            case 0:
                target[index] = value;
                target = decoded;
                index = 2;
                encrypted = "";
                next = 1;
                continue;
            case 1:
                target[index] = value;
                target = decoded;
                index = 3;
                encrypted = "";
                next = 2;
                continue;
            case 2:
                target[index] = value;
                target = decoded;
                index = 4;
                encrypted = "";
                next = 3;
                continue;
            case 3:
                target[index] = value;
                target = decoded;
                index = 5;
                encrypted = "";
                next = 4;
                continue;
            case 4:
                target[index] = value;
                target = decoded;
                index = 6;
                encrypted = "";
                next = 5;
                continue;
            case 5:
                target[index] = value;
                target = decoded;
                index = 7;
                encrypted = "";
                next = 6;
                continue;
            case 6:
                target[index] = value;
                target = decoded;
                index = 8;
                encrypted = "";
                next = 7;
                continue;
            case 7:
                target[index] = value;
                target = decoded;
                index = 9;
                encrypted = "";
                next = 8;
                continue;
            case 8:
                target[index] = value;
                target = decoded;
                index = 10;
                encrypted = "";
                next = 9;
                continue;
            case 9:
                target[index] = value;
                target = decoded;
                index = 11;
                encrypted = "";
                next = 10;
                continue;
            case 10:
                target[index] = value;
                target = decoded;
                index = 12;
                encrypted = "";
                next = 11;
                continue;
            case 11:
                target[index] = value;
                target = decoded;
                index = 13;
                encrypted = "";
                next = 12;
                continue;
            case 12:
                target[index] = value;
                target = decoded;
                index = 14;
                encrypted = "";
                next = 13;
                continue;
            case 13:
                target[index] = value;
                target = decoded;
                index = 15;
                encrypted = "";
                next = 14;
                continue;
            case 14:
                target[index] = value;
                target = decoded;
                index = 16;
                encrypted = "";
                next = 15;
                continue;
            case 15:
                target[index] = value;
                // Case 15 fills slot 16 and publishes the array; the break leaves the switch, and
                // the break after it ends the loop.
                strings = decoded;
                break;
            default:
                target[index] = value;
                target = decoded;
                index = 1;
                encrypted = "";
                next = 0;
                continue;
            }
            break;
        }
    }
}

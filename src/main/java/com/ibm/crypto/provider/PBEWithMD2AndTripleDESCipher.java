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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndTripleDESCipher extends CipherSpi {

 protected DESedeCipher cipher;
 protected int iterationCount = 10;
 protected byte[] salt;
 private static final String[] encodedStrings;

    // decodes the XOR-obfuscated string table
    static {
        final int stringPartsCount = 18;
        java.lang.String[] strings = new java.lang.String[stringPartsCount];

        String t = "";
        int tN = -1;
        char[ ] tC;
        while (true) {
            switch (++tN) {
                case 0:
                    t = "";
                    break;
                case 1:
                    t = "";
                    break;
                case 2:
                    t = "";
                    break;
                case 3:
                    t = "";
                    break;
                case 4:
                    t = "";
                    break;
                case 5:
                    t = "";
                    break;
                case 6:
                    t = "";
                    break;
                case 7:
                    t = "";
                    break;
                case 8:
                    t = "";
                    break;
                case 9:
                    t = "";
                    break;
                case 10:
                    t = "";
                    break;
                case 11:
                    t = "";
                    break;
                case 12:
                    t = "";
                    break;
                case 13:
                    t = "";
                    break;
                case 14:
                    t = "";
                    break;
                case 15:
                    t = "";
                    break;
                case 16:
                    t = "";
                    break;
                case 17:
                    t = "";
                    break;
             }

            tC = t.toCharArray();
            int tCL = tC.length;
            for (int i=0; tCL>i; i++){
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 57;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 69;
                        break;
                    default:
                        mask = 101;
                        break;
                }
                tC[i] ^= mask;
            }
            strings[tN] = new String(tC).intern();
            if (tN==(stringPartsCount-1)) {
                break;
            }

        }
        encodedStrings = strings;
    }

    // Class Constructor
    public PBEWithMD2AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
      // verify the class with the provider
      if (!IBMJCE.verifySelfIntegrity(getClass())) {
        throw new SecurityException(encodedStrings[8]);
      }
      cipher = new DESedeCipher();
      cipher.engineSetMode(encodedStrings[9]);
      cipher.engineSetPadding(encodedStrings[10]);
    }

    // Wrap a key using DESede
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] result = null;

        try {
            byte[] encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0) throw new InvalidKeyException(encodedStrings[11]);

            result = engineDoFinal(encoded, 0, encoded.length);
        }
        catch (BadPaddingException e) {
        }

        return result;
    }

    // Unwrap a key using DESede
    protected Key engineUnwrap(byte[] wrapped, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    Key keyValue = null;
    byte[] encBytes = null;   // encoded key bytes
    try {
      encBytes = engineDoFinal(wrapped, 0, wrapped.length);
    }
    catch (BadPaddingException e) {
        throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e) {
        throw new InvalidKeyException();
    }

    switch (wrappedKeyType){
        case Cipher.PUBLIC_KEY:

            keyValue = ConstructKeys.decodePublicKey(encBytes, wrappedKeyAlgorithm);
            break;

        case Cipher.PRIVATE_KEY:

            keyValue = ConstructKeys.decodePrivateKey(encBytes, wrappedKeyAlgorithm);
            break;

        case Cipher.SECRET_KEY:

            keyValue = ConstructKeys.decodeSecretKey(encBytes, wrappedKeyAlgorithm);
            break;

      }
    return keyValue;
  }

 /**
     * Returns this cipher's block size.
     */
  protected int engineGetBlockSize(){
    return cipher.engineGetBlockSize();
  }

    /**
     * Returns this cipher's output size, given the indicated input length.
     */
  protected int engineGetOutputSize(int inputLen){
    return cipher.engineGetOutputSize(inputLen);
  }

    /**
     * Returns the initialization vector if there is one and the cipher
     * expects it, otherwise returns null.
     */
  protected byte[] engineGetIV(){
    return cipher.engineGetIV();
  }

    /**
     * Returns the required parameters (just the salt and iteration
     * count).
     */
  protected AlgorithmParameters engineGetParameters(){
    AlgorithmParameters ap = null;
    if (salt == null) return null;
    else {
      // Create Algorithm Specified Parameter Specification object
      java.security.spec.AlgorithmParameterSpec spec = new javax.crypto.spec.PBEParameterSpec(salt, iterationCount);

      // Create Algorithm Parameters Object
    try{
           ap = AlgorithmParameters.getInstance(encodedStrings[13], encodedStrings[5]);
           ap.init(spec);
     }catch (NoSuchAlgorithmException nsae){
            throw new RuntimeException(encodedStrings[14]);
     }catch (InvalidParameterSpecException ipse){
            throw new RuntimeException(spec.getClass() + encodedStrings[16]);
     }catch (NoSuchProviderException nspe){
            throw new RuntimeException(encodedStrings[15]);
     }
     return ap;
    }
  }

    /**
     * Initializes this cipher with a key and a source
     * of randomness.
  */
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    if (opmode==Cipher.DECRYPT_MODE || opmode==Cipher.UNWRAP_MODE) throw new InvalidKeyException(encodedStrings[4]);
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    }catch (InvalidAlgorithmParameterException error) {
      throw new RuntimeException(error.getMessage());
    }
  }

    /**
     * Initializes this cipher with a key, a set of
     * algorithm parameters, and a source of randomness.
     */
  protected void engineInit(int opmode, Key key, java.security.spec.AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException{
    if (opmode==Cipher.DECRYPT_MODE && params == null) throw new InvalidAlgorithmParameterException(encodedStrings[4]);
    try {
      if (key==null || !key.getAlgorithm().toUpperCase().startsWith(encodedStrings[1])) {
        throw new InvalidKeyException(encodedStrings[3]);
      }
      // Get key data
      byte[] rawKey = key.getEncoded();
      if (params==null) {
        // Use a random salt
        salt = new byte[8];
        random.nextBytes(salt);
      } else {
        if (params instanceof PBEParameterSpec==false) {
          throw new InvalidAlgorithmParameterException(encodedStrings[0]);
        }
        salt = ((PBEParameterSpec)params).getSalt();
        if (salt.length!=8) {
          throw new InvalidAlgorithmParameterException(encodedStrings[2]);
        }
        iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }
      MessageDigest md = MessageDigest.getInstance(encodedStrings[6], encodedStrings[5]);
      // check to see if halves of salt are identical
      int i=0;
      for (; i<4; i++) if (salt[i]!=salt[i+4]) break;
      if (i==4) for (i=0; i<2; i++) {
        byte b = salt[i];
        salt[i] = salt[3-i];
        salt[2] = b;
      }
      byte[] key2 = null;
      byte[] iv = null;
      for (int pass=0; pass<2; pass++) {
        // Chop salt in half
        byte[] salt2 = new byte[salt.length/2];
        System.arraycopy(salt, pass*salt2.length, salt2, 0, salt2.length);
        for (int count=0; count<iterationCount; count++) {
          md.update(salt2);
          md.update(rawKey);
          salt2 = md.digest();
        }
        if (pass==0) {
          key2 = new byte[24];
          System.arraycopy(salt2, 0, key2, 0, salt2.length);
        } else {
          System.arraycopy(salt2, 0, key2, salt2.length, salt2.length/2);
          iv = new byte[salt2.length/2];
          System.arraycopy(salt2, salt2.length/2, iv, 0, salt2.length/2);
        }
      }
      // Clear raw key data
      java.util.Arrays.fill(rawKey, (byte)0);
      // Create DESede key
      Key symKey = new DESedeKey(key2);
      // Create IvParamterSpec
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      cipher.engineInit(opmode, symKey, ivSpec, random);
     } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.getMessage());
     } catch (NoSuchProviderException e) {
    throw new RuntimeException(e.getMessage());
     }
  }

    /**
     * Initializes this cipher with a key, a set of
     * algorithm parameters, and a source of randomness.
    */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    PBEParameterSpec pSpec = null;
    if (params!=null) {
      try {
        pSpec = params.getParameterSpec(PBEParameterSpec.class);
      }catch (InvalidParameterSpecException error) {
        throw new InvalidAlgorithmParameterException(encodedStrings[7]);
      }
    }
    engineInit(opmode, key, pSpec, random);
  }

    /**
     * Continues a multiple-part encryption or decryption operation
     * depending on how this cipher was initialized.
     *
     * <p>The first <code>inputLen</code> bytes from the input byte array
     * starting at offset <code>inputOffset</code>
     * are processed, and the result is stored in a new buffer.
  */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen){
    return cipher.engineUpdate(input, inputOffset, inputLen);
  }

    /**
     * Continues a multiple-part encryption or decryption operation
     * depending on how this cipher was initialized.
     *
     * <p>The first <code>inputLen</code> bytes from the input byte array
     * starting at offset <code>inputOffset</code>
     * are processed, and the result is stored in the <code>output</code>
     * buffer starting at <code>outputOffset</code>.
     */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException{
    return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

    /**
     * Encrypts or decrypts data in a single-part operation,
     * or finishes a multiple-part operation. The data is
     * encrypted or decrypted, depending on how this cipher was initialized.
     */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException{
    return cipher.engineDoFinal(input, inputOffset, inputLen);
  }

    /**
     * Finishes a multiple-part encryption or decryption operation,
     * depending on how this cipher was initialized, storing the result
     * in the <code>output</code> buffer, starting at <code>outputOffset</code>
     * inclusive.
    */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException{
    return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

    /**
     * Sets the mode of this cipher.
    */
    protected void engineSetMode(String modeName) throws NoSuchAlgorithmException  {
      if (modeName !=null && !modeName.equalsIgnoreCase(encodedStrings[9]))
        throw new NoSuchAlgorithmException(encodedStrings[12] + modeName);
    }

    /**
     * Sets the padding mechanism of this cipher
     */
    protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
      if (paddingName !=null && !paddingName.equalsIgnoreCase(encodedStrings[10]))
        throw new NoSuchPaddingException(encodedStrings[17] + paddingName);
    }

    /**
     * This method returns the size of the key in bits, for this Cipher
     */
    protected int engineGetKeySize(Key theKey) throws InvalidKeyException {
    return 168;
    }

}

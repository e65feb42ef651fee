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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD5AndRC2 extends CipherSpi
{
  protected RC2 cipher;
  protected byte[] salt;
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
    if (!IBMJCE.verifySelfIntegrity(getClass())) {
      throw new SecurityException(STRINGS[12]);
    }
    this.cipher = new RC2(STRINGS[6], STRINGS[2]);
  }

  protected void engineSetMode(String paramString) throws NoSuchAlgorithmException {
    if ((paramString != null) && (!paramString.equalsIgnoreCase(STRINGS[6]))) {
      throw new NoSuchAlgorithmException(STRINGS[5] + paramString);
    }
  }

  protected void engineSetPadding(String paramString) throws NoSuchPaddingException {
    if ((paramString != null) && (!paramString.equalsIgnoreCase(STRINGS[2]))) {
      throw new NoSuchPaddingException(STRINGS[1] + paramString);
    }
  }

  protected int engineGetBlockSize() {
    return this.cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int paramInt) {
    return this.cipher.engineGetOutputSize(paramInt);
  }

  protected byte[] engineGetIV() {
    return this.cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    AlgorithmParameters params = null;
    if (this.salt == null) {
      return null;
    }
    PBEParameterSpec spec = new PBEParameterSpec(this.salt, this.iterationCount);
    try {
      params = AlgorithmParameters.getInstance(STRINGS[7], STRINGS[11]);

      params.init(spec);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      throw new RuntimeException(STRINGS[8]);
    }
    catch (InvalidParameterSpecException localInvalidParameterSpecException)
    {
      throw new RuntimeException(spec.getClass() + STRINGS[10]);
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      throw new RuntimeException(STRINGS[9]);
    }

    return params;
  }

  protected void engineInit(int paramInt, Key paramKey, SecureRandom paramSecureRandom)
    throws InvalidKeyException
  {
    if ((paramInt == 2) || (paramInt == 4)) {
      throw new InvalidKeyException(STRINGS[3]);
    }
    try
    {
      engineInit(paramInt, paramKey, (AlgorithmParameterSpec)null, paramSecureRandom);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new RuntimeException(localInvalidAlgorithmParameterException.getMessage());
    }
  }

  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (((paramInt == 2) || (paramInt == 4)) && (paramAlgorithmParameterSpec == null)) {
      throw new InvalidAlgorithmParameterException(STRINGS[3]);
    }
    try {
      Object localObject1;
      if ((paramKey == null) || (!paramKey.getAlgorithm().toUpperCase().startsWith(STRINGS[14]))) {
        throw new InvalidKeyException(STRINGS[16]);
      }
      if (paramAlgorithmParameterSpec == null) {
        this.salt = new byte[8];
        paramSecureRandom.nextBytes(this.salt);
      }
      else {
        if (!(paramAlgorithmParameterSpec instanceof PBEParameterSpec)) {
          throw new InvalidAlgorithmParameterException(STRINGS[13]);
        }

        this.salt = ((PBEParameterSpec)paramAlgorithmParameterSpec).getSalt();

        if (this.salt.length != 8) {
          throw new InvalidAlgorithmParameterException(STRINGS[15]);
        }

        this.iterationCount = ((PBEParameterSpec)paramAlgorithmParameterSpec).getIterationCount();
      }

      byte[] arrayOfByte1 = paramKey.getEncoded();

      byte[] arrayOfByte2 = new byte[arrayOfByte1.length + this.salt.length];

      System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, arrayOfByte1.length);

      Arrays.fill(arrayOfByte1, (byte)0);

      System.arraycopy(this.salt, 0, arrayOfByte2, arrayOfByte1.length, this.salt.length);

      MessageDigest localMessageDigest = MessageDigest.getInstance(STRINGS[17], STRINGS[11]);
      localObject1 = arrayOfByte2;
      int i = 0;
      while (i < this.iterationCount) {
        localMessageDigest.update((byte[])localObject1);
        localObject1 = localMessageDigest.digest();

        i++;
      }

      Arrays.fill(arrayOfByte2, (byte)0);

      RC2SecretKey localRC2SecretKey = new RC2SecretKey((byte[])localObject1);

      IvParameterSpec localIvParameterSpec = new IvParameterSpec((byte[])localObject1, 8, 8);

      this.cipher.engineInit(paramInt, localRC2SecretKey, localIvParameterSpec, paramSecureRandom);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      throw new RuntimeException(localNoSuchAlgorithmException.getMessage());
    }
    catch (NoSuchProviderException localNoSuchProviderException) {
      throw new RuntimeException(localNoSuchProviderException.getMessage());
    }
  }

  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameters paramAlgorithmParameters, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec localPBEParameterSpec = null;

    if (paramAlgorithmParameters != null) {
      try {
        localPBEParameterSpec = paramAlgorithmParameters.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException localInvalidParameterSpecException) {
        throw new InvalidAlgorithmParameterException(STRINGS[0]);
      }
    }

    engineInit(paramInt, paramKey, localPBEParameterSpec, paramSecureRandom);
  }

  protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    return this.cipher.engineUpdate(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3) throws ShortBufferException
  {
    return this.cipher.engineUpdate(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  protected int engineGetKeySize(Key paramKey) throws InvalidKeyException
  {
    return 128;
  }

  protected byte[] engineWrap(Key paramKey) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] arrayOfByte1 = null;
    try {
      byte[] arrayOfByte2 = paramKey.getEncoded();
      if ((arrayOfByte2 == null) || (arrayOfByte2.length == 0)) {
        throw new InvalidKeyException(STRINGS[4]);
      }
      arrayOfByte1 = engineDoFinal(arrayOfByte2, 0, arrayOfByte2.length);
    }
    catch (BadPaddingException localBadPaddingException) {}
    return arrayOfByte1;
  }

  protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt) throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key localKey = null;
    byte[] arrayOfByte;
    try {
      arrayOfByte = engineDoFinal(paramArrayOfByte, 0, paramArrayOfByte.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException localIllegalBlockSizeException) {
      throw new InvalidKeyException();
    }

    switch (paramInt)
    {
    case 1:
      localKey = ConstructKeys.decodePublicKey(arrayOfByte, paramString);
      break;
    case 2:
      localKey = ConstructKeys.decodePrivateKey(arrayOfByte, paramString);
      break;
    case 3:
      localKey = ConstructKeys.decodeSecretKey(arrayOfByte, paramString);
    }

    return localKey;
  }
}

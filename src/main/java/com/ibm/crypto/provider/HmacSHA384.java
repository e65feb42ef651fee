/*
 * Implements HMAC with a 128-byte block over a digest named, with its provider, by entries of the
 * string table. The key is folded into inner and outer pads at init time. Message bytes then flow
 * into the digest after the inner pad, which is fed at the first update. The final call hashes the
 * inner digest again behind the outer pad. innerPadPending ties these calls together: it keeps the
 * inner pad to one feed per message and returns to true after reset or final, allowing reuse with
 * one key.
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

public final class HmacSHA384 extends MacSpi
  implements Cloneable
{
  /**
   * Carries key hashing and both passes; every digest() call resets it.
   */
  private MessageDigest digest;
  private byte[] innerPad, outerPad;
  /**
   * Set while the inner pad has not yet been fed for the message in progress.
   */
  private boolean innerPadPending = true;
  /**
   * 128 bytes here: larger keys are digested, smaller ones zero-padded to it.
   */
  private static final int blockLength = 128;

  public HmacSHA384() throws NoSuchAlgorithmException
  {
    try
    {
      // Note the argument order: entry 2 is the algorithm and entry 4 the provider. Either lookup
      // failure is rethrown as RuntimeException.
      digest = MessageDigest.getInstance(strings[2], strings[4]);
    } catch (NoSuchAlgorithmException e) {
    	throw new RuntimeException(e.getMessage());
    } catch (NoSuchProviderException e) {
    	throw new RuntimeException(e.getMessage());
    }
    innerPad = new byte[blockLength];
    outerPad = new byte[blockLength];

    // Fails construction with SecurityException if this class's integrity check does not pass.
    if (!IBMJCE.verifySelfIntegrity(this.getClass()))
      throw new SecurityException(strings[3]);
  }

  protected int engineGetMacLength()
  {
    // The result is one outer digest, hence the digest length.
    return digest.getDigestLength();
  }

  protected void engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // params plays no part; the key must be a SecretKey with non-empty encoding.
    if (key == null || !(key instanceof SecretKey))
      throw new InvalidKeyException(strings[1]);
    byte keyBytes[] = key.getEncoded();
    if (keyBytes == null || keyBytes.length == 0) 
      throw new InvalidKeyException(strings[0]);
    // Reset before the key may be hashed, discarding any unfinished message.
    engineReset();
    byte adjustedKey[] = keyBytes;
    // Example: a 200-byte key exceeds 128 and is digested; a 20-byte key stays and gains 108 zero
    // bytes.
    if (keyBytes.length > blockLength)
      adjustedKey = digest.digest(keyBytes);
    byte paddedKey[];
    if (adjustedKey.length == blockLength)
      paddedKey = adjustedKey;
    else 
    {
      paddedKey = new byte[blockLength];
      System.arraycopy(adjustedKey, 0, paddedKey, 0, adjustedKey.length);
      for (int i = adjustedKey.length; i < blockLength; i++)
        paddedKey[i] = (byte) 0;
    }
    // Masks each key byte with 0x36 for the inner pad and 0x5c for the outer pad.
    for (int i = 0; i < blockLength; i++) 
    {
      innerPad[i] = (byte) (paddedKey[i] ^ (byte) 0x36);
      outerPad[i] = (byte) (paddedKey[i] ^ (byte) 0x5c);
    }
    // Zeroes the temporary key arrays, skipping the second loop when they are the same array.
    for (int i = 0; i < adjustedKey.length; i++)
      adjustedKey[i] = 0;
    if (paddedKey != adjustedKey) 
      for (int i = 0; i < paddedKey.length; i++)
        paddedKey[i] = 0;
    keyBytes = adjustedKey = paddedKey = null;
  }

  protected void engineUpdate(byte input) 
  {
    if (innerPadPending) 
    {
      digest.update(innerPad); 
      innerPadPending = false; 
    } 
    digest.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len)
  {
    if (innerPadPending) 
    {
      digest.update(innerPad); 
      innerPadPending = false; 
    } 
    digest.update(input, offset, len);
  }

  protected byte[] engineDoFinal()
  {
    // Without prior updates the inner pad is fed now; with them the flag is reset, so the next
    // message starts correctly.
    if (innerPadPending) 
      digest.update(innerPad);
    else 
      innerPadPending = true;

    // Inner digest, resetting the object for the outer pass.
    byte [] tmp = digest.digest();

    digest.update(outerPad);
    // Outer digest of pad plus inner result; the reset it causes readies the instance for another
    // message.
    return digest.digest(tmp);
  }

  protected void engineReset()
  {
    digest.reset();
    innerPadPending = true;
  }

  public Object clone()
  {
    HmacSHA384 that = null;
    try
    {
      // Pads and digest state are duplicated so the clone continues independently.
      that = (HmacSHA384) super.clone();
      that.digest = (MessageDigest) digest.clone();
      that.innerPad = innerPad.clone();
      that.outerPad = outerPad.clone();
      that.innerPadPending = innerPadPending;
      return that;
    } catch (CloneNotSupportedException e) 
    {
      return that;
    }
  }
  private static final String[] strings;

// Decodes the XOR-obfuscated string table
static {
// Five passes fill A[0] to A[4] as M goes from -1 to 3. Each XORs characters with five
// position-cycled values, interns the result and stores it at I; the M == 3 pass exits.
String[] A = new String[5];
String[] target = A;
int I = 0;
String s = "";
int M = -1;
while (true) {
String S = s;
int icSize = S.toCharArray().length;
char[] cA = S.toCharArray();
for (int i = 0; icSize > i; i++) {
switch (i%5)
{
case 0: cA[i] = ((char) (cA[i]^0x3C)); break;
case 1: cA[i] = ((char) (cA[i]^0x60)); break;
case 2: cA[i] = ((char) (cA[i]^0x52)); break;
case 3: cA[i] = ((char) (cA[i]^0x4F)); break;
default: cA[i] = ((char) (cA[i]^0x50)); break;
}
}
S = new String(cA).intern();
switch (M)
{
case 0: target[I] = S; target = A; I = 2; s = ""; M = 1; continue;
case 1: target[I] = S; target = A; I = 3; s = ""; M = 2; continue;
case 2: target[I] = S; target = A; I = 4; s = ""; M = 3; continue;
case 3: target[I] = S; break;
default: target[I] = S; target = A; I = 1; s = ""; M = 0; continue;
}
break;
}
strings = A;
}
}

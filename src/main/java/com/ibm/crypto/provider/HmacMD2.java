/*
 * Computes an HMAC with MD2 as a JCE MacSpi. engineInit turns the secret key into inner and outer
 * pads: the key is XORed with 0x36 and 0x5c after being hashed if longer than one 16-byte block,
 * or zero-padded if shorter. The needsInnerPad flag makes the inner pad go into the digest once,
 * on the first update or at doFinal. engineDoFinal finishes the inner hash, then hashes the outer
 * pad followed by that inner result. engineInit must run before any data is fed, because the pads
 * start as all zeros.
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

/**
 * This class implements the HmacMD2 algorithm.
 * 
 * <p>
 * The HMAC_MD2 algorithm can be used to compute the HMAC with MD2 and a
 * user-provided key.
 */
public final class HmacMD2 extends MacSpi implements Cloneable {

  private MessageDigest digest;
  private byte innerPad[];
  private byte outerPad[];
  /**
   * True while the inner pad has not yet been fed to the digest since the last reset or final.
   */
  private boolean needsInnerPad;
  /**
   * MD2 works on 16-byte blocks, so the pads and the normalized key are this long.
   */
  private static final int BLOCK_SIZE = 16;
  private static final int KEY_SIZE = 16;

  private static final String[] STRINGS;
  static {
      // Decodes the string constants of this class.
      STRINGS = new String[5];
      final String[] s = STRINGS;
      int x = -1;
      String v = "";
      while (true) {
          char[] ca = v.toCharArray();
          int l = ca.length;
          for (int i = 0; l > i; i++) {
              int key;
              switch (i % 5) {
              case 0:
                  key = 3;
                  break;
              case 1:
                  key = 51;
                  break;
              case 2:
                  key = 79;
                  break;
              case 3:
                  key = 60;
                  break;
              default:
                  key = 17;
                  break;
              }
              ca[i] ^= key;
          }
          String r = new String(ca).intern();
          switch (x) {
          case 3:
              s[4] = r;
              break;
          default:
              s[x + 1] = r;
              x++;
              v = "";
              continue;
          }
          break;
      }
  }

  public HmacMD2() {
    try {
      // The algorithm and provider names are looked up by index in STRINGS.
      digest = MessageDigest.getInstance(STRINGS[2], STRINGS[3]);
    }
    catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.getMessage());
    }
    catch (NoSuchProviderException e) {
      throw new RuntimeException(e.getMessage());
    }
    innerPad = new byte[BLOCK_SIZE];
    outerPad = new byte[BLOCK_SIZE];
    needsInnerPad = true;
    // The object cannot be built if the integrity check on this class fails.
    if (!IBMJCE.verifySelfIntegrity(this.getClass()))
        throw new SecurityException(STRINGS[4]);

  }


  protected int engineGetMacLength() {
    return digest.getDigestLength();
  }

  protected void engineInit(Key key, AlgorithmParameterSpec
    params) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (key == null || !(key instanceof SecretKey)) {
      throw new InvalidKeyException(STRINGS[1]);
    }
    byte[] k = key.getEncoded();
    if ((k == null) || (k.length == 0)) {
      throw new InvalidKeyException(STRINGS[0]);
    }
    // Resetting first discards any data fed under an earlier key and sets needsInnerPad again.
    engineReset();
    // For example, a 20-byte key becomes its 16-byte MD2 digest and then needs no padding.
    if (k.length > BLOCK_SIZE) {
      k = digest.digest(k);
    }

    byte[] keyBytes = null;
    if (k.length == BLOCK_SIZE) {
        keyBytes = k;
    } else {
        keyBytes = new byte[BLOCK_SIZE];
        System.arraycopy(k, 0, keyBytes, 0, k.length);
        for (int i = k.length; i < BLOCK_SIZE; i++)
            keyBytes[i] = 0;
    }

    for (int i = 0; i < BLOCK_SIZE; i++) {
      innerPad[i] = (byte)(keyBytes[i] ^ 0x36);
      outerPad[i] = (byte)(keyBytes[i] ^ 0x5c);
    }
    // Key bytes are overwritten once they are folded into the pads, so the key copies do not stay
    // in memory.
    for (int i = 0; i < k.length; i++)
        k[i] = 0;

    if (keyBytes != k)
        for (int i = 0; i < keyBytes.length; i++)
          keyBytes[i] = 0;

    k = null;
    // Inner padding is done in engineUpdate, where we avoid array copies
    // Now we're all set to accept data or else reset
  }

  protected void engineUpdate(byte input) {
    if(needsInnerPad) {
      digest.update(innerPad);
      needsInnerPad = false;
    }
    digest.update(input);
  }

  protected void engineUpdate(byte[] input, int offset, int len) {
    if(needsInnerPad) {
      digest.update(innerPad);
      needsInnerPad = false;
    }
    digest.update(input, offset, len);
  }

  /**
   * If no data was fed, the pad goes in here, so an empty message still gets a correct HMAC;
   * otherwise the flag is set again for the next message.
   */
  protected byte[] engineDoFinal() {
    if(needsInnerPad) {
      digest.update(innerPad);
    }
    else  // Set up for the next call (this was last call)
      needsInnerPad = true;
    byte msgdigest[] = digest.digest();
    // digest() has reset the digest, so this starts the outer hash fresh.
    digest.update(outerPad);
    byte ret[] = digest.digest(msgdigest);
    return ret;
  }

  protected void engineReset() {
    digest.reset();  // inner pad not yet supplied
    needsInnerPad = true;
  }

  public Object clone() {
    HmacMD2 result = null;
    try {
      result = (HmacMD2)super.clone();
      // The digest and pads are copied so the clone and the original can be updated on their own.
      result.digest = (MessageDigest)digest.clone();
      result.innerPad = innerPad.clone();
      result.outerPad = outerPad.clone();
      result.needsInnerPad = needsInnerPad;
    }
    catch (CloneNotSupportedException e) {}
    return result;
  }
}

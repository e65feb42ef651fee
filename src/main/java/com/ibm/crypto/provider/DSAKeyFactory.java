/*
 * Converts between DSA key objects of this provider and key specifications. Parameter specs (p, q,
 * g with x or y) and encoded specs (PKCS#8 for private, X.509 for public) become DSAPrivateKey or
 * DSAPublicKey instances. engineGetKeySpec goes the other way, choosing the spec by the requested
 * class, and engineTranslateKey chains the two to rebuild a foreign DSA key as this provider's
 * type. Failures surface as InvalidKeySpecException or InvalidKeyException with texts from the
 * strings table.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSAKeyFactory extends KeyFactorySpi {
  /**
   * A parameter spec builds DSAPrivateKey(x, p, q, g), and any exception from that constructor is
   * swallowed so null is returned. A PKCS8EncodedKeySpec is parsed from its bytes, and an
   * InvalidKeyException from there is wrapped with strings[7] prefixed.
   */
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec instanceof DSAPrivateKeySpec) {
        DSAPrivateKeySpec dsaPrivateKeySpec = (DSAPrivateKeySpec)keySpec;
        BigInteger p = dsaPrivateKeySpec.getP();
        BigInteger q = dsaPrivateKeySpec.getQ();
        BigInteger g = dsaPrivateKeySpec.getG();
        BigInteger x = dsaPrivateKeySpec.getX();
        PrivateKey privateKey = null;
        try {
          privateKey = new DSAPrivateKey(x, p, q, g);
        } catch (Exception e) {
          privateKey = null;
        } 
        return privateKey;
      } 
      if (keySpec instanceof PKCS8EncodedKeySpec) {
        byte[] encodedKey = ((PKCS8EncodedKeySpec)keySpec).getEncoded();
        return new DSAPrivateKey(encodedKey);
      } 
      // Any other spec type is refused.
      throw new InvalidKeySpecException(strings[8]);
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(strings[7] + e);
    } 
  }

  /**
   * Mirrors engineGeneratePrivate: a DSAPublicKeySpec gives DSAPublicKey(y, p, q, g), or null on
   * any exception, and an X509EncodedKeySpec is decoded from its bytes.
   */
  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    try {
      if (keySpec instanceof DSAPublicKeySpec) {
        DSAPublicKeySpec dsaPublicKeySpec = (DSAPublicKeySpec)keySpec;
        BigInteger p = dsaPublicKeySpec.getP();
        BigInteger q = dsaPublicKeySpec.getQ();
        BigInteger g = dsaPublicKeySpec.getG();
        BigInteger y = dsaPublicKeySpec.getY();
        PublicKey publicKey = null;
        try {
          publicKey = new DSAPublicKey(y, p, q, g);
        } catch (Exception e) {
          publicKey = null;
        } 
        return publicKey;
      } 
      if (keySpec instanceof X509EncodedKeySpec) {
        byte[] encodedKey = ((X509EncodedKeySpec)keySpec).getEncoded();
        return new DSAPublicKey(encodedKey);
      } 
      throw new InvalidKeySpecException(strings[8]);
    } catch (InvalidKeyException e) {
      throw new InvalidKeySpecException(strings[7] + e);
    } 
  }

  /**
   * Spec classes are resolved by name at run time from strings. A requested class assignable to
   * the first gets a spec rebuilt from y or x plus the key's DSAParams, and one assignable to the
   * second gets the key's encoding wrapped. Anything else is refused, and subclasses of a resolved
   * class also match.
   */
  protected KeySpec engineGetKeySpec(Key key, Class keySpecClazz) throws InvalidKeySpecException {
    try {
      if (key instanceof java.security.interfaces.DSAPublicKey) {
        Class<?> clazz1 = Class.forName(strings[6]);
        Class<?> clazz2 = Class.forName(strings[2]);
        if (clazz1.isAssignableFrom(keySpecClazz)) {
          java.security.interfaces.DSAPublicKey dsaPublicKey = (java.security.interfaces.DSAPublicKey)key;
          DSAParams dsaParams = dsaPublicKey.getParams();
          return new DSAPublicKeySpec(dsaPublicKey.getY(), dsaParams
                .getP(), dsaParams.getQ(), dsaParams.getG());
        } 
        if (clazz2.isAssignableFrom(keySpecClazz))
          return new X509EncodedKeySpec(key.getEncoded()); 
        throw new InvalidKeySpecException(strings[3]);
      } 
      if (key instanceof java.security.interfaces.DSAPrivateKey) {
        Class<?> clazz1 = Class.forName(strings[0]);
        Class<?> clazz2 = Class.forName(strings[5]);
        if (clazz1.isAssignableFrom(keySpecClazz)) {
          java.security.interfaces.DSAPrivateKey dsaPrivateKey = (java.security.interfaces.DSAPrivateKey)key;
          DSAParams dsaParams = dsaPrivateKey.getParams();
          return new DSAPrivateKeySpec(dsaPrivateKey.getX(), dsaParams
                .getP(), dsaParams.getQ(), dsaParams.getG());
        } 
        if (clazz2.isAssignableFrom(keySpecClazz))
          return new PKCS8EncodedKeySpec(key.getEncoded()); 
        throw new InvalidKeySpecException(strings[3]);
      } 
      // Keys that are neither DSA public nor DSA private keys are refused.
      throw new InvalidKeySpecException(strings[1]);
    } catch (ClassNotFoundException e) {
      // A class name that cannot be loaded surfaces as InvalidKeySpecException with the loader's
      // message appended.
      throw new InvalidKeySpecException(strings[4] + e
          .getMessage());
    } 
  }

  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    try {
      if (key instanceof java.security.interfaces.DSAPublicKey) {
        // Keys already of this provider's class are returned unchanged.
        if (key instanceof DSAPublicKey)
          return key; 
        // A foreign public key is round-tripped: its y, p, q and g go into a DSAPublicKeySpec,
        // which engineGeneratePublic turns into this provider's key; since that method returns
        // null when construction fails, so can this one.
        return engineGeneratePublic((DSAPublicKeySpec) engineGetKeySpec(key, DSAPublicKeySpec.class));
      } 
      if (key instanceof java.security.interfaces.DSAPrivateKey) {
        if (key instanceof DSAPrivateKey)
          return key; 
        // Same round trip for private keys through DSAPrivateKeySpec, with the same possible null
        // result.
        return engineGeneratePrivate((DSAPrivateKeySpec) engineGetKeySpec(key, DSAPrivateKeySpec.class));
      } 
      throw new InvalidKeyException(strings[9]);
    } catch (InvalidKeySpecException e) {
      // Spec errors from either step are rethrown as InvalidKeyException, prefixed with
      // strings[10].
      throw new InvalidKeyException(strings[10] + e
          .getMessage());
    } 
  }
  
  private static final String[] strings;

  static {
    // Each entry is passed through decode when the class loads.
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "", ""
    };
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strings[i] = decode(encoded[i]);
    }
  }

  // Reverses the XOR masking applied to the message strings.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // Masks cycle with period five; index 12 gives 12 % 5 = 2 and therefore mask 53.
      switch (i % 5) {
        case 0:
          mask = 20;
          break;
        case 1:
          mask = 93;
          break;
        case 2:
          mask = 53;
          break;
        case 3:
          mask = 22;
          break;
        default:
          mask = 99;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interned so equal message texts share one instance.
    return new String(chars).intern();
  }

}

/*
 * Represents a Diffie-Hellman public value y with its group parameters p, g and optional l, and
 * converts both ways with a DER encoding shaped as SEQUENCE { SEQUENCE { OID, SEQUENCE { p, g, [l]
 * } }, BIT STRING holding the INTEGER y }. The value constructors build the INTEGER bytes in key
 * and then call getEncoded to fill and cache encodedKey. The byte-array constructor walks the same
 * structure, reading p, g and l, then y through parseY. getEncoded, getParams and toString treat
 * an l of zero as absent, and equals and hashCode look only at y, p and g.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.spec.DHParameterSpec;

class DHPublicKey implements PublicKey, javax.crypto.interfaces.DHPublicKey, Serializable {
  static final long serialVersionUID = 2607870640963059136L;

  private BigInteger y;

  /**
   * DER INTEGER encoding of y; it forms the payload of the BIT STRING in the encoded form, and
   * parseY reads y back from it.
   */
  private byte[] key;

  /**
   * Cached full encoding; getEncoded builds it only while it is null and hands out clones, so
   * callers cannot alter the cache.
   */
  private byte[] encodedKey;

  private BigInteger p;

  private BigInteger g;

  /**
   * Private-value length in bits passed to DHParameterSpec; 0 means absent, so it is neither
   * encoded nor returned by getParams.
   */
  private int l;
  
  /**
   * Arcs of the object identifier that getEncoded writes as the algorithm.
   */
  private int[] DH_data = new int[] { 1, 2, 840, 113549, 1, 3, 1 };

  public DHPublicKey(BigInteger y, BigInteger p, BigInteger g) throws InvalidKeyException {
      // Delegates with l = 0, so the key carries no length parameter.
      this(y, p, g, 0);
  }

  public DHPublicKey(BigInteger y, BigInteger p, BigInteger g, int l)
                 throws InvalidKeyException {
    this.y = y;
    this.p = p;
    this.g = g;

    this.l = l;

    try {
      // Tag 2 is the DER INTEGER tag; toByteArray gives y's two's-complement bytes, so a positive
      // y with its top bit set gains a leading zero byte, e.g. 255 becomes 00 FF.
      key = new DerValue((byte) 2, this.y.toByteArray()).toByteArray();
    } catch (IOException e) {
      throw new InvalidKeyException(encodedStrings[0]);
    }
    // Runs last because getEncoded reads key, p, g and l while encodedKey is still null.
    encodedKey = getEncoded(); 
  }

  public DHPublicKey(byte[] encodedKey) throws InvalidKeyException {
    ByteArrayInputStream byteStream = new ByteArrayInputStream(encodedKey);

    DerValue seq = null;
    try {
      seq = new DerValue(byteStream);
      // Tag 48 is a DER SEQUENCE; the outer one must wrap the algorithm block and the BIT STRING.
      if (seq.getTag() != 48) throw new InvalidKeyException(encodedStrings[7]);

      DerValue algorithmInfo = seq.getData().getDerValue();
      if (algorithmInfo.getTag() != 48)
        throw new InvalidKeyException(encodedStrings[2]);

      DerInputStream algInfoIn = algorithmInfo.toDerInputStream();

      // The OID is read only to move past it to the parameters; an algorithm block with nothing
      // after the OID is rejected.
      algInfoIn.getOID();
      if (algInfoIn.available() == 0)
        throw new InvalidKeyException(encodedStrings[4]);

      DerValue algParams = algInfoIn.getDerValue();

      // A NULL (tag 5) parameter field is refused because p and g are required.
      if (algParams.getTag() == 5) {
        throw new InvalidKeyException(encodedStrings[6]);
      }

      if (algParams.getTag() != 48) {
        throw new InvalidKeyException(encodedStrings[1]);
      }

      // Rewinds the parameters' content stream so p and g are read from its start in order; a
      // third INTEGER, if present, becomes l, and anything beyond that is rejected.
      algParams.getData().reset();
      p = algParams.getData().getInteger();
      g = algParams.getData().getInteger();
      if (algParams.getData().available() != 0) {
        l = algParams.getData().getInteger().intValue();
      }

      if (algParams.getData().available() != 0)
        throw new InvalidKeyException(encodedStrings[3]);

      // The BIT STRING bytes are kept as key and must themselves be a DER INTEGER for parseY to
      // succeed.
      key = seq.getData().getBitString();
      parseY();

      if (seq.getData().available() != 0)
        throw new InvalidKeyException(encodedStrings[5]);
      // Keeps a private copy of the caller's bytes so later changes to their array do not alter
      // the cache.
      this.encodedKey = encodedKey.clone();
    } catch (NumberFormatException e) {
      throw new InvalidKeyException(encodedStrings[8]);
    } catch (IOException e) {
      throw new InvalidKeyException(e.toString());
    }
  }

  public String getFormat() {
    return encodedStrings[9];
  }

  public String getAlgorithm() {
    return encodedStrings[10];
  }

  /**
   * Synchronized so concurrent first calls see one built encoding; with l = 160 the parameter
   * SEQUENCE holds three INTEGERs, with l = 0 only p and g. An IOException while building yields
   * null instead of bytes.
   */
  public synchronized byte[] getEncoded() {
    if (encodedKey == null) {
      try {
        DerOutputStream algorithmInfo = new DerOutputStream();
        algorithmInfo.putOID(new ObjectIdentifier(DH_data));

        DerOutputStream params = new DerOutputStream();
        params.putInteger(p);
        params.putInteger(g);
        if (l != 0) {
          params.putInteger(BigInteger.valueOf(l));
        }
        DerValue algParams = new DerValue((byte) 48, params.toByteArray());

        algorithmInfo.putDerValue(algParams);

        DerOutputStream tmp1 = new DerOutputStream();
        tmp1.write((byte) 48, algorithmInfo);
        tmp1.putBitString(key);
        DerOutputStream tmp2 = new DerOutputStream();

        tmp2.write((byte) 48, tmp1);

        encodedKey = tmp2.toByteArray();
      } catch (IOException e) {
        return null;
      }
    } 
    return encodedKey.clone();
  }

  public BigInteger getY() {
    return y;
  }

  public DHParameterSpec getParams() {
    if (l != 0) {
      return new DHParameterSpec(p, g, l);
    } 
    return new DHParameterSpec(p, g);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(encodedStrings[11] + y.toString() + "\n" +
                                       encodedStrings[12] + p.toString() + "\n" + encodedStrings[14] + g.toString());
    if (l != 0) {
      sb.append(encodedStrings[13] + l);
    }
    return sb.toString();
  }

  private void parseY() throws InvalidKeyException {
    try {
      DerInputStream in = new DerInputStream(key);
      // Reads the first INTEGER in key; an IOException is rethrown as InvalidKeyException carrying
      // its text.
      y = in.getInteger();
    } catch (IOException e) {
      throw new InvalidKeyException(e.toString());
    } 
  }

  public int hashCode() {
    // Hashes y, p and g but not l, matching the fields equals compares.
    return Arrays.hashCode(new Object[] { y, p, g });
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (! (o instanceof javax.crypto.interfaces.DHPublicKey)) {
      return false;
    } 
    javax.crypto.interfaces.DHPublicKey other = (javax.crypto.interfaces.DHPublicKey)o;
    DHParameterSpec otherDHParams = other.getParams();
    if (this.y.compareTo(other.getY()) == 0 &&
        this.p.compareTo(otherDHParams.getP()) == 0 &&
        this.g.compareTo(otherDHParams.getG()) == 0) {
      // Keys of this class with equal y, p and g are equal outright; any other DHPublicKey
      // implementation must also report the same hashCode.
      if (o instanceof DHPublicKey) {
        return true;
      }
      return hashCode() == o.hashCode();
    }
    return false;
  }
  
  private static final String[] encodedStrings;

  static {
    // Each entry is passed through decode when the class loads.
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    encodedStrings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      encodedStrings[i] = decode(encoded[i]);
    }
  }

  // Reverses the XOR masking applied to the message strings.
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask repeats every five characters; for index 7, 7 % 5 = 2 selects 102, and XOR with
      // the same mask is its own inverse.
      switch (i % 5) {
        case 0:
          mask = 4;
          break;
        case 1:
          mask = 46;
          break;
        case 2:
          mask = 102;
          break;
        case 3:
          mask = 30;
          break;
        default:
          mask = 60;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interned so equal message texts share one instance.
    return new String(chars).intern();
  }
}

/*
 * Represents a DSA public key as an X.509 key whose key bits are a DER INTEGER y and whose
 * algorithm identifier carries p, q and g. It is built either from numbers, by encoding y and
 * calling encode, or from bytes through the inherited decode. parseKeyBits fills y from the raw
 * key bits, and getParams hands back the domain parameters. toString prints y after a label from
 * the string table.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey extends X509Key implements java.security.interfaces.DSAPublicKey, Serializable {
  static final long serialVersionUID = -2034453286688059956L;
  
  private BigInteger y;
  
  public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) throws InvalidKeyException {
    this.y = y;
    // AlgIdDSA keeps the domain parameters alongside the key so they travel with its encoding.
    this.algid = new AlgIdDSA(p, q, g);
    try {
      // Tag 2 marks a DER INTEGER, and toByteArray gives minimal two's-complement bytes, so a y
      // whose top bit is set gains a leading zero byte and stays positive.
      this.key = (new DerValue((byte)2, y.toByteArray())).toByteArray();
      encode();
    } catch (IOException iOException) {
      // Encoding errors become InvalidKeyException, with a label from the table placed before the
      // cause's message.
      throw new InvalidKeyException(strings[2] + iOException.getMessage());
    } 
  }
  
  public DSAPublicKey(byte[] encoded) throws InvalidKeyException {
    // There is no try block here, so whatever decode throws passes out unchanged.
    decode(encoded);
  }
  
  public BigInteger getY() {
    return this.y;
  }
  
  public DSAParams getParams() {
    try {
      // An identifier that is itself DSAParams is returned directly, and any other goes through
      // its AlgorithmParameters.
      if (this.algid instanceof DSAParams)
        return (DSAParams)this.algid; 
      AlgorithmParameters algorithmParameters = this.algid.getAlgParameters();
      if (algorithmParameters == null)
        return null; 
      return algorithmParameters.getParameterSpec(DSAParameterSpec.class);
    } catch (InvalidParameterSpecException invalidParameterSpecException) {
      // A failed conversion to DSAParameterSpec gives null, and so does an identifier with no
      // parameters.
      return null;
    } 
  }
  
  protected void parseKeyBits() throws InvalidKeyException {
    try {
      DerInputStream derInputStream = new DerInputStream(this.key);
      // Only the first INTEGER is read, and y keeps its old value if parsing throws, because the
      // assignment never happens.
      this.y = derInputStream.getInteger();
    } catch (IOException iOException) {
      throw new InvalidKeyException(strings[1] + iOException.getMessage());
    } 
  }
  
  public String toString() {
    // Throws NullPointerException if y was never set.
    return strings[0] + this.y.toString() + "\n";
  }
  
  /**
   * Holds three entries: index 0 labels toString, and indices 1 and 2 prefix exception messages.
   */
  private static final String[] strings;
  
  // Decodes the XOR-masked message strings.
  static {
    String[] decoded = new String[3];
    String[] target = decoded;
    byte index = 0;
    String encoded = "";
    int next = -1;
    // Uses the same state machine as the other tables: default fills index 0, case 0 fills index
    // 1, and case 1 fills index 2 and publishes the array.
    while (true) {
      int current = next;
      char[] chars = encoded.toCharArray();
      for (int pos = 0; chars.length > pos; pos++)
        chars[pos] = (char)(chars[pos] ^ ((pos % 5 != 0) ? ((pos % 5 != 1) ? ((pos % 5 != 2) ? ((pos % 5 != 3) ? 95 : 89) : 7) : 62) : 28)); 
      String value = (new String(chars)).intern();
      switch (current) {
        default:
          target[index] = value;
          target = decoded;
          index = 1;
          encoded = "";
          next = 0;
          continue;
        case 0:
          target[index] = value;
          target = decoded;
          index = 2;
          encoded = "";
          next = 1;
          continue;
        case 1:
          target[index] = value;
          strings = decoded; break;
      } 
      break;
    } 
  }
}

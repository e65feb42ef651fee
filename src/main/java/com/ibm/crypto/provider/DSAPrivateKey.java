/*
 * Represents a DSA private key as a PKCS#8 PrivateKeyInfo whose key bits are one DER INTEGER x and
 * whose algorithm identifier carries p, q and g. One constructor builds the encoding from numbers,
 * and the other parses existing bytes through the inherited decode. parseKeyBits, an override of
 * the base class hook, recovers x from the raw key bytes. getParams returns the domain parameters
 * either straight from the identifier or through its AlgorithmParameters.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.DSAPrivateKey, Serializable {
  static final long serialVersionUID = 6681063074876594473L;
  
  private BigInteger x;
  
  public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g) throws InvalidKeyException {
    this.x = x;
    // AlgIdDSA records p, q and g so the encoded key carries its domain parameters.
    this.algid = new AlgIdDSA(p, q, g);
    try {
      // Tag 2 is the DER INTEGER tag, and toByteArray gives the big-endian two's-complement form,
      // so x = 255 becomes 00 FF and the key bits are 02 02 00 FF.
      this.key = (new DerValue((byte)2, x.toByteArray())).toByteArray();
      // Both algid and key are set before encode() runs.
      encode();
    } catch (IOException iOException) {
      throw new InvalidKeyException(strings + iOException.getMessage());
    } 
  }
  
  public DSAPrivateKey(byte[] encoded) throws InvalidKeyException {
    try {
      decode(encoded);
    } catch (IOException iOException) {
      // I/O failures while parsing become InvalidKeyException with the same message.
      throw new InvalidKeyException(iOException.getMessage());
    } 
  }
  
  public DSAParams getParams() {
    try {
      // An identifier that already implements DSAParams is returned as is, and any other is
      // converted through AlgorithmParameters.
      if (this.algid instanceof DSAParams)
        return (DSAParams)this.algid; 
      AlgorithmParameters algorithmParameters = this.algid.getAlgParameters();
      if (algorithmParameters == null)
        return null; 
      return algorithmParameters.getParameterSpec(DSAParameterSpec.class);
    } catch (InvalidParameterSpecException invalidParameterSpecException) {
      // A spec that cannot be produced yields null rather than an exception, as does an identifier
      // without parameters.
      return null;
    } 
  }
  
  public BigInteger getX() {
    return this.x;
  }
  
  protected void parseKeyBits() throws IOException {
    DerInputStream derInputStream = new DerInputStream(this.key);
    try {
      // Reads exactly one INTEGER from the key bytes, and any trailing bytes are not checked.
      this.x = derInputStream.getInteger();
    } catch (IOException iOException) {
      throw new IOException(iOException.getMessage());
    } 
  }
  
  private static final String strings;
  
  // Decodes the XOR-masked message string.
  static {
    char[] chars = "".toCharArray();
    // Applies the same five-position XOR pattern as the other tables to a single string.
    for (byte pos = 0; chars.length > pos; pos++)
      chars[pos] = (char)(chars[pos] ^ ((pos % 5 != 0) ? ((pos % 5 != 1) ? ((pos % 5 != 2) ? ((pos % 5 != 3) ? 100 : 75) : 2) : 15) : 1)); 
    strings = (new String(chars)).intern();
  }
}

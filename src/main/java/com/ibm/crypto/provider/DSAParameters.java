/*
 * Holds the DSA domain parameters p, q and g behind the AlgorithmParametersSpi contract, filling
 * them from a DSAParameterSpec or from a DER SEQUENCE of three INTEGERs and producing either form
 * again. Encoding writes prime, subprime and base in that order, and decoding reads them back in
 * the same order, so the two paths are inverses over the same fields. The fields stay null until
 * an engineInit overload has run, so engineGetEncoded, engineGetParameterSpec and engineToString
 * belong after initialisation. The format names are ignored and every format is treated as DER.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameters extends AlgorithmParametersSpi {
  /**
   * Modulus p, written by either engineInit and read by encoding, spec export and engineToString.
   */
  protected BigInteger prime;
  
  /**
   * Subprime q, which sits between p and g in every read and write order.
   */
  protected BigInteger subprime;
  
  protected BigInteger base;
  
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    // Only a DSAParameterSpec carries p, q and g, so any other spec is rejected before a field
    // changes and earlier values stay in place.
    if (!(paramSpec instanceof DSAParameterSpec))
      throw new InvalidParameterSpecException(strings[3]); 
    this.prime = ((DSAParameterSpec)paramSpec).getP();
    this.subprime = ((DSAParameterSpec)paramSpec).getQ();
    this.base = ((DSAParameterSpec)paramSpec).getG();
  }
  
  protected void engineInit(byte[] encoded) throws IOException {
    DerValue derValue = new DerValue(encoded);
    // Tag 48 is 0x30, the DER tag for a constructed SEQUENCE; any other outer type is refused.
    if (derValue.getTag() != 48)
      throw new IOException(strings[7]); 
    // Rewinds the contents stream so the three getInteger reads start at its first byte.
    derValue.getData().reset();
    this.prime = derValue.getData().getInteger();
    this.subprime = derValue.getData().getInteger();
    this.base = derValue.getData().getInteger();
    // Bytes left after the third integer mean extra fields, and the message reports how many
    // remain.
    if (derValue.getData().available() != 0)
      throw new IOException(strings[8] + derValue.getData().available() + strings[9]); 
  }
  
  protected void engineInit(byte[] encoded, String format) throws IOException {
    // The format argument is not examined, so the bytes are always parsed as DER.
    engineInit(encoded);
  }
  
  protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
    try {
      // The table entry at index 5 is loaded by name, and the request passes only when specClass
      // is that class or one of its subtypes.
      if (!Class.forName(strings[5]).isAssignableFrom(specClass))
        throw new InvalidParameterSpecException(strings[4]); 
      // A new spec object is built on each call from the current fields.
      return new DSAParameterSpec(this.prime, this.subprime, this.base);
    } catch (ClassNotFoundException classNotFoundException) {
      // A class that cannot be loaded is reported as InvalidParameterSpecException with the
      // loader's message appended.
      throw new InvalidParameterSpecException(strings[6] + classNotFoundException.getMessage());
    } 
  }
  
  protected byte[] engineGetEncoded() throws IOException {
    DerOutputStream out = new DerOutputStream();
    // The integers go into a separate stream first so the outer write can prefix the SEQUENCE tag
    // and the total length.
    DerOutputStream contents = new DerOutputStream();
    contents.putInteger(this.prime);
    contents.putInteger(this.subprime);
    contents.putInteger(this.base);
    out.write((byte)48, contents);
    return out.toByteArray();
  }
  
  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }
  
  protected String engineToString() {
    // Joins labels from the table with the decimal values; a null field from a missing init raises
    // NullPointerException here.
    return strings[0] + this.prime.toString() + strings[2] + this.subprime.toString() + strings[1] + this.base.toString() + "\n";
  }
  
  /**
   * Filled once by the static initializer: indices 0 to 2 are engineToString labels, index 5 is a
   * class name and the rest prefix exception messages.
   */
  private static final String[] strings;
  
  // Decodes the XOR-masked message strings.
  static {
    String[] decoded = new String[10];
    String[] target = decoded;
    byte index = 0;
    String encoded = "";
    int next = -1;
    // A small state machine: next picks the case, and each case stores the decoded value at index
    // and sets index and next for the following pass. Starting from next = -1 runs default first,
    // which fills index 0, and case 8 fills index 9 and publishes the array.
    while (true) {
      int current = next;
      char[] chars = encoded.toCharArray();
      for (int pos = 0; chars.length > pos; pos++)
        chars[pos] = (char)(chars[pos] ^ ((pos % 5 != 0) ? ((pos % 5 != 1) ? ((pos % 5 != 2) ? ((pos % 5 != 3) ? 126 : 61) : 39) : 41) : 104)); 
      // intern() makes equal texts share one String instance.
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
          target = decoded;
          index = 3;
          encoded = "";
          next = 2;
          continue;
        case 2:
          target[index] = value;
          target = decoded;
          index = 4;
          encoded = "";
          next = 3;
          continue;
        case 3:
          target[index] = value;
          target = decoded;
          index = 5;
          encoded = "";
          next = 4;
          continue;
        case 4:
          target[index] = value;
          target = decoded;
          index = 6;
          encoded = "";
          next = 5;
          continue;
        case 5:
          target[index] = value;
          target = decoded;
          index = 7;
          encoded = "";
          next = 6;
          continue;
        case 6:
          target[index] = value;
          target = decoded;
          index = 8;
          encoded = "";
          next = 7;
          continue;
        case 7:
          target[index] = value;
          target = decoded;
          index = 9;
          encoded = "";
          next = 8;
          continue;
        case 8:
          target[index] = value;
          strings = decoded; break;
      } 
      break;
    } 
  }
}

/*
 * Implements ECDSA as a SignatureSpi that signs and verifies the buffered input bytes themselves,
 * read as one unsigned integer, with no digest applied first. engineInitSign or engineInitVerify
 * copies the key's curve, generator, order and field size into fields and empties the buffer.
 * engineUpdate appends to a growable buffer, and sign or engineVerify then takes the buffer and
 * resets its length to zero, so each signature covers only the data since the last init or sign or
 * verify. Curve arithmetic goes to ECUtils, and signatures are DER SEQUENCEs of the two INTEGERs r
 * and s.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class DatawithECDSA extends SignatureSpi {
  private static final int unsetState = 0;
  
  private static final int signState = 1;
  
  private static final int verifyState = 2;
  
  /**
   * Holds 0, 1 or 2 as in the constants above; the init methods set it, and sign and verify do not
   * read it.
   */
  private int state = 0;
  
  private static final int bufferSize = 256;
  
  /**
   * Count of valid bytes at the start of buffer; anything past it is stale.
   */
  private int bufferLength = 0;
  
  /**
   * Starts at 256 bytes and only grows, so a large message keeps its memory until the object is
   * dropped.
   */
  private byte[] buffer = new byte[256];
  
  private ECParameterSpec params;
  
  private EllipticCurve curve;
  
  private ECPoint generator;
  
  private BigInteger order;
  
  private int cofactor;
  
  /**
   * Bit length of the field, used as the size of each random nonce candidate.
   */
  private int fieldSize;
  
  private BigInteger privateValue;
  
  private ECPoint publicPoint;
  
  public DatawithECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {}
  
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    // Named parameters are not supported, and every call throws.
    throw new UnsupportedOperationException();
  }
  
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    // Only an ECPrivateKey is accepted, because the private scalar is read through getS.
    if (!(privateKey instanceof ECPrivateKey))
      throw new InvalidKeyException(strings[1] + privateKey); 
    this.state = 1;
    ECPrivateKey ecKey = (ECPrivateKey)privateKey;
    this.privateValue = ecKey.getS();
    this.params = ecKey.getParams();
    // A key without domain parameters has no curve to work on, so it is refused.
    if (this.params == null)
      throw new InvalidKeyException(strings[2]); 
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();
    // Resetting the length discards any bytes buffered under an earlier key.
    this.bufferLength = 0;
  }
  
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    if (!(publicKey instanceof ECPublicKey))
      throw new InvalidKeyException(strings[4] + publicKey); 
    this.state = 2;
    ECPublicKey ecKey = (ECPublicKey)publicKey;
    // getW gives the public point Q that verification multiplies by u2.
    this.publicPoint = ecKey.getW();
    this.params = ecKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(strings[2]); 
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();
    this.bufferLength = 0;
  }
  
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }
  
  protected byte[] engineSign() throws SignatureException {
    // A fresh SecureRandom is made for each signature, and sign can also be called directly with
    // another random source.
    SecureRandom secureRandom = new SecureRandom();
    return sign(secureRandom);
  }
  
  protected byte[] sign(SecureRandom random) throws SignatureException {
    // The data is copied and the buffer cleared at once, so the next message starts empty even if
    // signing later fails.
    byte[] data = new byte[this.bufferLength];
    System.arraycopy(this.buffer, 0, data, 0, this.bufferLength);
    this.bufferLength = 0;
    BigInteger nonce = null;
    boolean inRange = false;
    // Draw a random value strictly between 1 and the curve order.
    do {
      // Draws fieldSize-bit candidates and keeps only those in 2..order-1; with order 11 and
      // fieldSize 4, candidates run 0..15 and 0, 1 and 11..15 are drawn again.
      nonce = new BigInteger(this.fieldSize, random);
      inRange = (nonce.compareTo(this.order) < 0 && nonce.compareTo(BigInteger.ONE) > 0) ? true : false;
    } while (!inRange);
    ECPoint point = ECUtils.multiply(nonce, this.generator, this.curve);
    // r is the x coordinate of nonce·G reduced mod the order n.
    BigInteger r = point.getAffineX().mod(this.order);
    BigInteger message = new BigInteger(1, data);
    // s = k⁻¹(m + r·d) mod n with m the whole buffer as a positive integer; for n = 11, k = 3
    // (inverse 4), m = 6, r = 2 and d = 3, s = 4·12 mod 11 = 4.
    BigInteger s = modInverse(nonce, this.order).multiply(message
        .add(r.multiply(this.privateValue)))
      .mod(this.order);
    BigInteger[] signature = { r, s };
    try {
      // 100 is only the starting capacity of the stream.
      DerOutputStream out = new DerOutputStream(100);
      out.putInteger(signature[0]);
      out.putInteger(signature[1]);
      // Tag 48 wraps r and s in a DER SEQUENCE.
      DerValue sequence = new DerValue((byte)48, out.toByteArray());
      return sequence.toByteArray();
    } catch (IOException iOException) {
      throw new SignatureException(strings[0]);
    } 
  }
  
  protected void engineUpdate(byte b) throws SignatureException {
    // Growth is triggered one byte before the array is full and leaves 256 spare bytes past the
    // current length.
    if (this.buffer.length <= this.bufferLength + 1) {
      byte[] grown = new byte[this.bufferLength + 256];
      System.arraycopy(this.buffer, 0, grown, 0, this.bufferLength);
      this.buffer = grown;
    } 
    this.buffer[this.bufferLength] = b;
    this.bufferLength++;
  }
  
  protected void engineUpdate(byte[] data, int offset, int len) throws SignatureException {
    // The new capacity is the length plus len plus 256, so one large update needs a single copy;
    // offset and len are not checked here, and System.arraycopy throws on out-of-range values.
    if (this.buffer.length <= this.bufferLength + len) {
      byte[] grown = new byte[this.bufferLength + len + 256];
      System.arraycopy(this.buffer, 0, grown, 0, this.bufferLength);
      this.buffer = grown;
    } 
    System.arraycopy(data, offset, this.buffer, this.bufferLength, len);
    this.bufferLength += len;
  }
  
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    byte[] data = new byte[this.bufferLength];
    System.arraycopy(this.buffer, 0, data, 0, this.bufferLength);
    this.bufferLength = 0;
    BigInteger r, s;
    try {
      DerInputStream in = new DerInputStream(sigBytes, 0, sigBytes.length, false);
      DerValue[] values = in.getSequence(2);
      // Exactly two values and no trailing bytes are accepted, and anything else becomes a
      // SignatureException.
      if (values.length != 2 || in.available() != 0)
        throw new IOException(strings[3]); 
      r = values[0].getInteger();
      s = values[1].getInteger();
    } catch (IOException iOException) {
      throw new SignatureException(strings[3], iOException);
    } 
    // r and s must both lie in 1..n-1, and out-of-range values make verification return false
    // instead of throwing.
    if (r.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (s.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (r.compareTo(this.order) >= 0)
      return false; 
    if (s.compareTo(this.order) >= 0)
      return false; 
    // Empty input is rejected outright and never checked against the signature.
    if (data.length == 0)
      return false; 
    BigInteger message = new BigInteger(1, data);
    // With u1 = m·s⁻¹ and u2 = r·s⁻¹ mod n, the signature holds when the x coordinate of u1·G +
    // u2·Q, reduced mod n, equals r.
    BigInteger u1 = message.multiply(modInverse(s, this.order)).mod(this.order);
    BigInteger u2 = r.multiply(modInverse(s, this.order)).mod(this.order);
    ECPoint point1 = ECUtils.multiply(u1, this.generator, this.curve);
    ECPoint point2 = ECUtils.multiply(u2, this.publicPoint, this.curve);
    ECPoint sum = ECUtils.add(point1, point2, this.curve);
    BigInteger v = sum.getAffineX().mod(this.order);
    return (v.compareTo(r) == 0);
  }
  
  // Extended Euclidean algorithm: inverse of value modulo modulus.
  private BigInteger modInverse(BigInteger value, BigInteger modulus) {
    // Extended Euclid keeps successive remainders in previous and remainder and their multipliers
    // of value in the two coefficients; value must be nonzero, because dividing by zero throws
    // ArithmeticException. For value 3 and modulus 11 the quotients are 3, 1 and 2, and the loop
    // ends with coefficient 4, since 3·4 = 12 ≡ 1.
    BigInteger previous = modulus;
    BigInteger remainder = value;
    BigInteger coefficient = BigInteger.ZERO;
    BigInteger nextCoefficient = BigInteger.ONE;
    do {
      BigInteger quotient = previous.divide(remainder);
      BigInteger temp = remainder;
      remainder = previous.subtract(quotient.multiply(temp));
      previous = temp;
      temp = nextCoefficient;
      nextCoefficient = coefficient.subtract(quotient.multiply(temp));
      coefficient = temp;
    } while (remainder.compareTo(BigInteger.ZERO) > 0);
    // mod brings a negative coefficient into 0..modulus-1.
    return coefficient.mod(modulus);
  }

  /**
   * Holds five exception texts, read by index in the methods above.
   */
  private static final String[] strings;

  // Decodes the XOR-masked message strings.
  static {
    String[] decoded = new String[5];
    String[] target = decoded;
    byte index = 0;
    String encoded = "";
    int next = -1;
    // Uses the same state machine: default fills index 0, cases 0 to 2 fill indices 1 to 3, and
    // case 3 fills index 4 and publishes the array.
    while (true) {
      int current = next;
      char[] chars = encoded.toCharArray();
      for (int pos = 0; chars.length > pos; pos++)
        chars[pos] = (char)(chars[pos] ^ ((pos % 5 != 0) ? ((pos % 5 != 1) ? ((pos % 5 != 2) ? ((pos % 5 != 3) ? 70 : 74) : 93) : 114) : 19)); 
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
          strings = decoded; break;
      } 
      break;
    } 
  }
}

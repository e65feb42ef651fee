/*
 * Produces and checks RSA signatures in the PSS layout: message bytes are hashed by a
 * MessageDigest, the digest is salted, hashed again and masked with an MGF1 stream into an encoded
 * block, and that block is passed through RSACore.rsa with the key. Initialising for signing or
 * verifying records the key, derives the encoded-block sizes from the modulus and resets the
 * running digest. Parameters must be set, which the constructors do, before any init or update
 * call, because every later step uses the MessageDigest chosen from the parameter spec. Signing
 * and verifying share that one digest object, so each finish step also resets it for the next
 * message.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

public class RSAPSSSignature
  extends SignatureSpi
{
  private static final String[] strings;
  
  // decodes the obfuscated message strings
  static
  {
    // Each of the twenty slots is built from a char array whose characters are XORed with a key
    // that repeats every five positions, then interned.
    String[] decoded = new String[20];
    for (int index = 0; index < decoded.length; index++)
    {
      char[] chars = "".toCharArray();
      for (int pos = 0; pos < chars.length; pos++)
      {
        int key;
        switch (pos % 5)
        {
        case 0: 
          key = 21;
          break;
        case 1: 
          key = 30;
          break;
        case 2: 
          key = 53;
          break;
        case 3: 
          key = 86;
          break;
        default: 
          key = 81;
        }
        chars[pos] = ((char)(chars[pos] ^ key));
      }
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }
  
  /**
   * modulusBits, emBits and emLen are set together on each init; for a 2048-bit modulus they are
   * 2048, 2047 and ceil(2047/8) = 256.
   */
  double modulusBits = 0.0D;
  private int emLen;
  private double emBits;
  private MessageDigest messageDigest;
  private MessageDigest mgfDigest;
  private boolean digestReset = false;
  private RSAPadding padding;
  /**
   * Only one of pk and pubK is non-null after an init, matching whether the object signs or
   * verifies.
   */
  private RSAPrivateKey pk;
  protected SecureRandom secureRandom;
  private RSAPublicKey pubK;
  PSSParameterSpec pssParams;
  
  RSAPSSSignature(PSSParameterSpec psspecs)
  {
    // A starting value is set before the given spec replaces it; a null or unusable spec makes
    // engineSetParameter throw, and that is rethrown as the unchecked ProviderException.
    pssParams = PSSParameterSpec.DEFAULT;
    try
    {
      engineSetParameter(psspecs);
      return;
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new ProviderException(e);
    }
  }
  
  public RSAPSSSignature()
  {
    // The spec asks for MGF1 with SHA-1, a 20-byte salt and trailer field 1.
    this(new PSSParameterSpec(strings[10], strings[9], MGF1ParameterSpec.SHA1, 20, 1));
  }
  
  @Override
  protected void engineInitVerify(PublicKey publickey)
    throws InvalidKeyException
  {
    RSAPublicKey rsapublickey = (RSAPublicKey)RSAKeyFactory.toRSAKey(publickey);
    // Clearing the private key switches this object to verify mode, so a later sign would have no
    // key to use.
    pk = null;
    pubK = rsapublickey;
    secureRandom = JCAUtil.getSecureRandom();
    modulusBits = rsapublickey.getModulus().bitLength();
    emBits = (modulusBits - 1.0D);
    // A 2048-bit key gives emBits 2047 and emLen 256; a 2049-bit key gives emBits 2048 and still
    // emLen 256.
    emLen = ((int)Math.ceil(emBits / 8.0D));
    initKey(rsapublickey, secureRandom);
  }
  
  @Override
  protected void engineInitSign(PrivateKey privatekey)
    throws InvalidKeyException
  {
    secureRandom = JCAUtil.getSecureRandom();
    engineInitSign(privatekey, secureRandom);
  }
  
  @Override
  protected void engineInitSign(PrivateKey privatekey, SecureRandom securerandom)
    throws InvalidKeyException
  {
    RSAPrivateKey rsaprivatekey = (RSAPrivateKey)RSAKeyFactory.toRSAKey(privatekey);
    modulusBits = rsaprivatekey.getModulus().bitLength();
    emBits = (modulusBits - 1.0D);
    emLen = ((int)Math.ceil(emBits / 8.0D));
    pk = rsaprivatekey;
    pubK = null;
    secureRandom = securerandom;
    initKey(rsaprivatekey, securerandom);
  }
  
  private void initKey(RSAKey rsakey, SecureRandom securerandom)
    throws InvalidKeyException
  {
    int i = RSACore.getByteLength(rsakey);
    try
    {
      // The padding object is sized to the key's byte length; a failure to build it is reported as
      // a key problem so callers of init see InvalidKeyException.
      padding = RSAPadding.getInstance(RSAPadding.PSS, i, securerandom);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new InvalidKeyException(e.getMessage());
    }
    // Discards any bytes fed before this init so the next signature covers only later updates.
    resetDigest();
  }
  
  private void resetDigest()
  {
    messageDigest.reset();
    digestReset = true;
  }
  
  private byte[] finishDigest()
  {
    digestReset = true;
    // MessageDigest.digest also resets the digest, so the next update starts a new message.
    return messageDigest.digest();
  }
  
  @Override
  protected void engineUpdate(byte value)
    throws SignatureException
  {
    messageDigest.update(value);
    digestReset = false;
  }
  
  @Override
  protected void engineUpdate(byte[] bytes, int offset, int length)
    throws SignatureException
  {
    messageDigest.update(bytes, offset, length);
    digestReset = false;
  }
  
  @Override
  protected void engineUpdate(ByteBuffer bytebuffer)
  {
    messageDigest.update(bytebuffer);
    digestReset = false;
  }
  
  @Override
  protected byte[] engineSign()
    throws SignatureException
  {
 
    // The accumulated digest of all updates becomes mHash for the encoding step.
    byte[] message = finishDigest();
    int i = 0;
    try
    {
      byte[] res = encodeSignature(message);
    // rsa
    byte[] rsares = RSACore.rsa(res, pk);
      i = ((int)modulusBits + 7) / 8;
      return rsares;
    }
    catch (GeneralSecurityException e) {
    	// Only checked exceptions are wrapped here; the SecurityException thrown by
    	// encodeSignature for a too-small key is unchecked and escapes as is.
    	throw new SignatureException(strings[13], e);
    }
  }
  
  @Override
  protected boolean engineVerify(byte[] sigBytes)
    throws SignatureException
  {
    byte[] digest = finishDigest();
    
    // A signature must be exactly the key's byte length, e.g. 256 bytes for a 2048-bit modulus;
    // anything else is an error, not a false result.
    if (sigBytes.length != RSACore.getByteLength(pubK)) {
        throw new SignatureException(new StringBuilder().append(strings[16])
        .append(sigBytes.length)
        .append(strings[15])
        .append(RSACore.getByteLength(pubK)).toString());
      }

    int i = ((int)modulusBits + 7) / 8;
    if (sigBytes.length != i) {
        throw new SignatureException(new StringBuilder().append(strings[16])
        .append(sigBytes.length)
        .append(strings[15])
        .append(RSACore.getByteLength(pubK)).toString());
      }
      

    try
    {
      byte[] rsa1 = RSACore.rsa(sigBytes, pubK);
      byte[] unpad = padding.unpad(rsa1);
  
      if (unpad.length > emLen) {
          return false;
      }
      
      // A shorter result is left-padded with zeros to emLen, e.g. 255 bytes land at positions 1 to
      // 255 of a 256-byte block.
      if (unpad.length < emLen) {        
        byte[] temp = new byte[emLen];
        System.arraycopy(unpad, 0, temp, emLen - unpad.length, unpad.length);
        unpad = temp;
      }
 
      // SignatureException from decodeSignature on a malformed block is not caught below, so such
      // blocks throw instead of returning false.
      return decodeSignature(unpad, digest);
    }
    catch (BadPaddingException e)
    {
      return false;
    }
    catch (InvalidKeyException e)
    {
      return false;
    }
    catch (InvalidAlgorithmParameterException e)
    {
      return false;
    }
    catch (IOException ioe)
    {
      throw new SignatureException(strings[14], ioe);
    }
  }
  
  public byte[] encodeSignature(byte[] message) throws InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {
      // EM must hold the hash, the salt and two more bytes; with a 256-byte emLen, a 20-byte hash
      // and a 20-byte salt, 42 bytes are needed.
      if (emLen < message.length + pssParams.getSaltLength()+2) {
          throw new SecurityException(strings[12]);
      }
	
      byte[] salt = new byte[pssParams.getSaltLength()];
      secureRandom.nextBytes(salt);
      byte[] padding1 = { 0, 0, 0, 0, 0, 0, 0, 0 }; // zero prefix of M'
      // M' is eight zero bytes, then the message hash, then the salt; the zero bytes come from the
      // new array.
      byte[] mPrime = new byte[8 + message.length + salt.length];
      System.arraycopy(message, 0, mPrime, padding1.length, message.length); //padding1 just to make array size
      System.arraycopy(salt, 0, mPrime, padding1.length + message.length, salt.length);
      // The shared digest is reset because finishDigest has already consumed the message data and
      // H must cover only M'.
      messageDigest.reset();
      messageDigest.update(mPrime);
      byte[] h = messageDigest.digest(); // H
      // For emLen 256, a 20-byte hash and a 20-byte salt, PS is 214 zero bytes and DB is 235
      // bytes.
      int ps_len = emLen - h.length - salt.length - 2;
      byte[] ps = new byte[ps_len]; 
      for (int i = 0; i < ps.length; i++) {
          ps[i] = 0;
      }
      byte[] db = new byte[emLen - h.length - 1];
      if (ps.length > 0) {
          System.arraycopy(ps, 0, db, 0, ps.length);
      }
      // The 0x01 byte separates the zero run from the salt so the verifier can find where the salt
      // begins.
      db[ps.length] = 0x01;
      System.arraycopy(salt, 0, db, ps.length + 1, salt.length);
      byte[] mgf_db = mgf1(h, new byte[ps.length + 1 + salt.length].length);
      byte[] maskedDB = new byte[ps.length + 1 + salt.length];
      for(int i=0, j=0; mgf_db.length > i; i++) {
          maskedDB[i] = (byte) (mgf_db[i] ^ db[j++]);
      }
      // Clears the top bits of the first byte so EM is below the modulus; with emLen 256 and
      // emBits 2047 one bit is cleared, mask 0x7F.
      int zeros = 8 * emLen - (int) emBits;
      if (zeros > 0) {
          maskedDB[0] &= (byte)(0xFF >>> zeros);
      }
      //EM construction
      byte[] EM = new byte[emLen];
      System.arraycopy(maskedDB, 0, EM, 0, maskedDB.length);
      System.arraycopy(h, 0, EM, maskedDB.length, h.length);
      // EM ends with maskedDB, then H, then the 0xbc trailer byte at index emLen - 1.
      EM[maskedDB.length + h.length] = (byte)0xbc;
    return EM;
  }
  
  
  public boolean decodeSignature(byte[] signature, byte[] digest) throws IOException, SignatureException, InvalidKeyException, InvalidAlgorithmParameterException, BadPaddingException {

      //PSS Decoding
      //length check
      if (emLen < digest.length + 2 + pssParams.getSaltLength()) {
          throw new SignatureException(strings[7]);
      }
      //trailer field check
      if ((signature[emLen - 1] & 0xff) != 0xbc) {
          throw new SignatureException(strings[7]);
      }
      
      // Splits the block into maskedDB (the first emLen - hashLen - 1 bytes) and H (the hashLen
      // bytes before the trailer).
      byte[] masked_DB = Arrays.copyOfRange(signature, 0,
              emLen - digest.length - 1);
      byte[] h = Arrays.copyOfRange(signature, masked_DB.length, emLen - 1);
      // leftmost unused bits of maskedDB must be zero
      int zeros = 8 - (8 * emLen - (int) emBits);
      if (zeros > 0) {
          byte out = (byte) (masked_DB[0] & (byte) (0xFF << zeros));
          if (out != 0) {
              throw new SignatureException(strings[6]);
          }
      }
      byte[] dbMask = mgf1(h, new byte[emLen - h.length - 1].length);
      byte[] db = new byte[dbMask.length];
      for (int i = 0, j = 0; dbMask.length > i; i++)
          db[j] = (byte) (dbMask[i] ^ masked_DB[j++]);
      // The same top bits are cleared after unmasking so they do not affect the PS check below.
      zeros = 8 * emLen - (int) emBits;
      if (zeros > 0) {
          db[0] &= (byte) (0xFF >>> zeros);
      }
  
      // psEnd is where the 0x01 separator must sit; for emLen 256, a 20-byte H and a 20-byte salt
      // it is 214, and the salt is db[215..234].
      int psEnd = emLen - h.length - pssParams.getSaltLength() - 2;
      if (psEnd > 0) {
          for (int i = 0; i < psEnd; i++) {
              if (db[i] != 0x00) {
                  throw new SignatureException(strings[6]);
              }
          }
      }
      if (db[psEnd] != 0x01) {
          throw new SignatureException(strings[6]);
      }
      byte[] salt = Arrays.copyOfRange(db, psEnd + 1, db.length);
      byte[] padding = { 0, 0, 0, 0, 0, 0, 0, 0 };
      byte[] mPrime = new byte[8 + digest.length + salt.length];
      System.arraycopy(padding, 0, mPrime, 0, padding.length);
      System.arraycopy(digest, 0, mPrime, padding.length, digest.length);
      System.arraycopy(salt, 0, mPrime, padding.length + digest.length, salt.length);
      messageDigest.reset();
      messageDigest.update(mPrime);
      // MessageDigest.isEqual compares the recomputed H' with H in time that does not depend on
      // where they differ.
      return MessageDigest.isEqual(h, messageDigest.digest());
  }
  
  @Override
  @Deprecated
  protected void engineSetParameter(String s, Object obj)
    throws InvalidParameterException
  {
    // The deprecated string-keyed parameter API is refused; parameters can only be set through a
    // spec.
    throw new UnsupportedOperationException(strings[11]);
  }
  
  @Override
  @Deprecated
  protected Object engineGetParameter(String s)
    throws InvalidParameterException
  {
    throw new UnsupportedOperationException(strings[8]);
  }
  
  @Override
  protected void engineSetParameter(AlgorithmParameterSpec algorithmparameterspec)
    throws InvalidAlgorithmParameterException
  {
    if (!(algorithmparameterspec instanceof PSSParameterSpec)) {
      throw new InvalidAlgorithmParameterException();
    }
    // The spec's digest algorithm picks the MessageDigest that all hashing here uses; an unknown
    // name is reported as an invalid parameter.
    pssParams = ((PSSParameterSpec)algorithmparameterspec);
    try {
      this.messageDigest = MessageDigest.getInstance(pssParams.getDigestAlgorithm());
    } catch (NoSuchAlgorithmException e) {
      throw new InvalidAlgorithmParameterException(e);
    }
    digestReset = true;
  }
  
  /**
   * Builds len mask bytes by hashing the seed with a 4-byte big-endian counter 0, 1, 2, ... and
   * concatenating the outputs.
   */
  private byte[] mgf1(byte[] seed, int len)
    throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException
  {
    String digestAlg = pssParams.getDigestAlgorithm();
    String mgf = pssParams.getMGFAlgorithm();
    // Only the MGF whose name matches strings[9], ignoring case, is accepted.
    if (!mgf.equalsIgnoreCase(strings[9])) {
        throw new InvalidAlgorithmParameterException(strings[18] + mgf);
    }
    String mgfDigestAlg;
    // Without MGF parameters the main digest algorithm is reused; otherwise the spec is cast to
    // MGF1ParameterSpec for its digest.
    if (pssParams.getMGFParameters() == null) {
      mgfDigestAlg = digestAlg;
    } else {
      MGF1ParameterSpec mgfSpec = (MGF1ParameterSpec) pssParams.getMGFParameters();
      mgfDigestAlg = mgfSpec.getDigestAlgorithm();
    }
    try {
        mgfDigest = MessageDigest.getInstance(mgfDigestAlg);
    } catch(NoSuchAlgorithmException e) {
        throw new InvalidKeyException(strings[19]+digestAlg+strings[17], e);
    }

    byte[] outBytes = new byte[len];
    int mgfDigestLen = mgfDigest.getDigestLength();
    // Rounds up: len 235 with a 20-byte digest gives 11 full blocks plus 15 bytes, so 12
    // iterations.
    int iterations = len / mgfDigestLen;
    if (len % mgfDigestLen > 0) {
      iterations++;
    }
    byte[] tempBytes = new byte[4];
    byte[] tempOut = new byte[mgfDigestLen];
    for (int i = 0; i < iterations; i++)
    {
      tempBytes[0] = ((byte)(i >>> 24));
      tempBytes[1] = ((byte)(i >>> 16));
      tempBytes[2] = ((byte)(i >>> 8));
      tempBytes[3] = ((byte)i);
      mgfDigest.update(seed, 0, seed.length);
      mgfDigest.update(tempBytes);
      try
      {
    	// This digest call also resets mgfDigest, so each counter value hashes only the seed and
    	// that counter.
    	mgfDigest.digest(tempOut, 0, tempOut.length);
      }
      catch (DigestException e)
      {
        throw new BadPaddingException(e.toString());
      }
      // The last block is cut off at len, e.g. only 15 of 20 bytes are copied on the twelfth pass.
      for (int k = 0; (k < tempOut.length) && (i * mgfDigestLen + k < len); k++) {
        outBytes[(i * mgfDigestLen + k)] = tempOut[k];
      }
    }
    return outBytes;
  }
  
  @Override
  protected AlgorithmParameters engineGetParameters()
    throws InvalidParameterException
  {
    AlgorithmParameters ap = null;
    if (pssParams == null) {
      return null;
    }
    try
    {
      // Lookup failures become unchecked RuntimeExceptions because the overridden method declares
      // only InvalidParameterException.
      ap = AlgorithmParameters.getInstance(strings[1], strings[2]);
    }
    catch (NoSuchAlgorithmException nsae)
    {
      nsae.printStackTrace();
      throw new RuntimeException(strings[4] + nsae.getMessage());
    }
    catch (NoSuchProviderException nspe)
    {
      throw new RuntimeException(strings[0]);
    }
    try
    {
      // The returned object is initialised with the current spec, so it reflects the latest
      // engineSetParameter call.
      ap.init(pssParams);
    }
    catch (InvalidParameterSpecException ipse)
    {
      ipse.printStackTrace();
      throw new RuntimeException(strings[3] + ipse.getMessage());
    }
    return ap;
  }
  
  String toHexString(byte[] bytes) {
      String string = strings[5];
      StringBuffer stringBuffer = new StringBuffer();
      for (int i = 0; i < bytes.length; i++) {
          int i1 = bytes[i] & 0xff;
          // Each byte becomes two characters from strings[5], chosen by its high then low four
          // bits; 0xAB picks indexes 10 then 11.
          stringBuffer.append(string.charAt(i1 >> 4));
          stringBuffer.append(string.charAt(i1 & 0xf));
      }
      return stringBuffer.toString();
  }
}

/*
 * Implements ECDSA signing and verification as a JCA signature service over a message digest
 * created in the constructor. Bytes passed to the update methods go into that digest. One of the
 * init methods must run first: it copies the curve, generator, order and field size from the key
 * and resets the digest. Signing hashes the data, computes r and s with a random or fixed k, and
 * DER-encodes them as a two-integer SEQUENCE. Verification parses that encoding, range-checks r
 * and s, and compares r with the x coordinate of u1·G + u2·W reduced mod the order.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class SHA5withECDSA extends SignatureSpi
{
   private static final int MODE_NONE          = 0;
   private static final int MODE_SIGN          = 1;
   private static final int MODE_VERIFY        = 2;

   private int mode = MODE_NONE;

   private MessageDigest messageDigest;
   private ECParameterSpec params;
   private EllipticCurve curve;
   private ECPoint generator;
   private BigInteger order;
   private int cofactor;
   private int fieldSize;
   private BigInteger privateS;
   private ECPoint publicPoint;
   /**
    * When non-null, signWithRandom uses this value as k instead of drawing one; engineSetParameter
    * sets and clears it.
    */
   private BigInteger fixedK;

   public SHA5withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException
   {
      super();
      // The digest algorithm name is table entry 1 and the provider name is entry 0; the
      // constructor fails if either cannot be found.
      messageDigest = MessageDigest.getInstance(encodedStrings[1], encodedStrings[0]);
   }

   @Override
   protected Object engineGetParameter(String name) throws InvalidParameterException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   protected void engineInitSign(PrivateKey key) throws InvalidKeyException
   {
      if (key instanceof java.security.interfaces.ECPrivateKey) {
         mode = MODE_SIGN;
         final java.security.interfaces.ECPrivateKey ecPrivateKey = (java.security.interfaces.ECPrivateKey) key;
         privateS = ecPrivateKey.getS();

         params = ecPrivateKey.getParams();
         if (null == params) {
            throw new InvalidKeyException(encodedStrings[5]);
         }
         curve = params.getCurve();
         generator = params.getGenerator();
         order = params.getOrder();
         cofactor = params.getCofactor();
         // The field size in bits sets both the bit length of random k candidates and the point at
         // which the digest is truncated.
         fieldSize = curve.getField().getFieldSize();

         // The reset drops any bytes fed before this init, so the signature covers only data
         // supplied afterwards.
         messageDigest.reset();
      } else {
         throw new InvalidKeyException(encodedStrings[4] + key);
      }
   }

   @Override
   protected void engineInitVerify(PublicKey key) throws InvalidKeyException
   {
      if (key instanceof java.security.interfaces.ECPublicKey) {
         mode = MODE_VERIFY;
         final java.security.interfaces.ECPublicKey ecPublicKey = (java.security.interfaces.ECPublicKey) key;
         publicPoint = ecPublicKey.getW();

         params = ecPublicKey.getParams();
         if (null == params) {
            throw new InvalidKeyException(encodedStrings[5]);
         }
         curve = params.getCurve();
         generator = params.getGenerator();
         order = params.getOrder();
         cofactor = params.getCofactor();
         fieldSize = curve.getField().getFieldSize();

         // Both init paths fill the same curve fields, so whichever init ran last decides the
         // curve that sign or verify uses.
         messageDigest.reset();
      } else {
         throw new InvalidKeyException(encodedStrings[6] + key);
      }
   }

   /**
    * Sets (decimal string) or clears (null) a fixed k under the empty parameter name.
    */
   @Override
   protected void engineSetParameter(String key, Object param) throws InvalidParameterException
   {
      // Only the empty name is accepted, with null to clear or a decimal string such as "12345" to
      // set. Any other name or value type, or an unparsable string, ends in
      // UnsupportedOperationException.
      if ("".equals(key)) {
         if (null == param) {
            fixedK = null;
            return;
         }
         if (param instanceof String) {
            try {
               fixedK = new BigInteger((String) param);
               return;
            } catch (final Exception e) {
               throw new UnsupportedOperationException(e);
            }
         }
      }
      throw new UnsupportedOperationException();
   }

   @Override
   protected byte[] engineSign() throws SignatureException
   {
      // A new SecureRandom is created for each signature; signWithRandom lets a caller supply its
      // own source instead.
      final SecureRandom random = new SecureRandom();
      return signWithRandom(random);
   }

   /**
    * Signs the current digest using the given source of randomness.
    *
    * @param random a feed of random bits
    * @return a generated signature
    */
   protected byte[] signWithRandom(SecureRandom random) throws SignatureException
   {
      // digest() also resets the digest, so the next signature starts from empty input.
      final byte[] message = messageDigest.digest();
      // Draw k at random where 1 < k < q
      final BigInteger k;
      if (null != fixedK) {
         k = fixedK;
      } else {
         BigInteger nextk = null;
         // Rejection sampling: candidates of fieldSize bits are drawn until 1 < k < order, so
         // values at or above the order, and 0 or 1, are discarded.
         do {
            nextk = new BigInteger(fieldSize, random);
         } while (!((nextk.compareTo(order) < 0) && (nextk.compareTo(BigInteger.ONE) > 0)));
         k = nextk;
      }
      // r is the affine x coordinate of k·G, reduced mod the order.
      final BigInteger r = ECUtils.multiply(k, generator, curve).getAffineX().mod(order);
      final byte[] digest;
      // If the hash has more bits than the field, only its leftmost fieldSize/8 bytes are kept. A
      // 64-byte hash on a 384-bit field keeps 48 bytes; on a 521-bit field, 512 ≤ 521, so the
      // whole hash is used.
      if (message.length << 3 > fieldSize) {
         digest = new byte[fieldSize >> 3];
         System.arraycopy(message, 0, digest, 0, digest.length);
      } else {
         digest = message;
      }
      // Signum 1 keeps e non-negative even when the first digest byte has its top bit set.
      final BigInteger e = new BigInteger(1, digest);

      // Derive signature
      final BigInteger s = modInverse(k, order).multiply(e.add(r.multiply(privateS))).mod(order);
      final BigInteger[] res = new BigInteger[] {r, s};

      try {
         final DerOutputStream out = new DerOutputStream(100);
         out.putInteger(res[0]);
         out.putInteger(res[1]);
         // Tag 48 (0x30) is the DER SEQUENCE tag that wraps the two INTEGERs.
         final DerValue result = new DerValue((byte) 48, out.toByteArray());
         return result.toByteArray();
      } catch (final IOException ioe) {
         throw new SignatureException (encodedStrings[3]);
      }
   }

   @Override
   protected void engineUpdate(byte b) throws SignatureException
   {
      messageDigest.update(b);
   }

   @Override
   protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
   {
      messageDigest.update(b, off, len);
   }

   @Override
   protected boolean engineVerify(byte[] sig) throws SignatureException
   {
      final byte[] message = messageDigest.digest();
      final BigInteger r;
      final BigInteger s;
      try {
          final DerInputStream in = new DerInputStream(sig, 0, sig.length, false);
          final DerValue[] values = in.getSequence(2);
          // getSequence may return a different count; this check also rejects bytes left over
          // after the sequence.
          if (values.length != 2 || in.available() != 0) {
              throw new IOException(encodedStrings[2]);
          }
          r = values[0].getInteger();
          s = values[1].getInteger();
      } catch (IOException ex) {
         // A malformed encoding raises an exception, while well-formed but out-of-range values
         // make the method return false.
         throw new SignatureException(encodedStrings[2], ex);
      }

      // check r > 0
      if (r.compareTo(BigInteger.ZERO) <= 0) {
         return false;
      }

      // check s > 0
      if (s.compareTo(BigInteger.ZERO) <= 0) {
         return false;
      }

      // check r < q
      if (r.compareTo(order) >= 0) {
         return false;
      }

      // check s < q
      if (s.compareTo(order) >= 0) {
         return false;
      }

      final byte[] digest;
      // The truncation is the same as in signing, so both sides derive the same e from the same
      // data.
      if (message.length << 3 > fieldSize) {
         digest = new byte[fieldSize >> 3];
         System.arraycopy(message, 0, digest, 0, digest.length);
      } else {
         digest = message;
      }
      final BigInteger e = new BigInteger(1, digest);

      // Compute u1 and u2
      final BigInteger u1 = e.multiply(modInverse(s, order)).mod(order);
      final BigInteger u2 = r.multiply(modInverse(s, order)).mod(order);

       // Check r == (u1*G + u2*W).x mod q
      return ECUtils.add(
         ECUtils.multiply(u1, generator, curve),
         ECUtils.multiply(u2, publicPoint, curve),
         curve).getAffineX().mod(order).compareTo(r) == 0;
   }

   /**
    * Extended Euclid: with v0 the input, u1·v0 ≡ v and u2·v0 ≡ m (mod p) hold on each pass, so m
    * ends as the gcd and u2 as its coefficient. The result is an inverse only when the gcd is 1.
    * For v=3, p=7, the passes give v=1, u2=1, then v=0, u2=-2, and -2 mod 7 = 5, since 3·5 = 15 ≡
    * 1.
    */
   private BigInteger modInverse(BigInteger v, BigInteger p)
   {
      BigInteger u1 = BigInteger.ONE;
      BigInteger u2 = BigInteger.ZERO;
      BigInteger m = p;
      do {
        final BigInteger q = m.divide(v);
        final BigInteger oldV = v;
        v = m.subtract(q.multiply(v));
        m = oldV;
        final BigInteger oldU1 = u1;
        u1 = u2.subtract(q.multiply(u1));
        u2 = oldU1;
      } while(v.compareTo(BigInteger.ZERO) > 0);
      return u2.mod(p);
   }

   /**
    * Declared above encodedStrings because static fields initialise in source order and decode
    * reads this key while the table is built.
    */
   private final static int[] xorKey = {
       109, 5, 44, 106, 11
   };

   /**
    * Entries, as used: 0 provider, 1 digest algorithm, 2 verify parse error, 3 sign encoding
    * error, 4 and 6 key-type error prefixes for sign and verify, 5 missing-parameters message.
    */
   private final static String[] encodedStrings = {
       decode(""),
       decode(""),
       decode(""),
       decode(""),
       decode(""),
       decode(""),
       decode(""),
   };

   // XORs each character with a repeating five-value key
   private final static String decode(String encoded)
   {
       final char[] doCrypt = encoded.toCharArray();
       for (int i = 0; i < doCrypt.length; i++) {
          doCrypt[i] = (char)(doCrypt[i] ^ xorKey[i % 5]);
       }
       final String newString = new String(doCrypt);
       // Interning makes equal decoded strings share one instance.
       return newString.intern();
   }
}

/*
 * Implements an ECDSA signature engine for the JCA Signature API. Message bytes from both
 * engineUpdate overloads go into one MessageDigest, and sign or verify finalizes it.
 * engineInitSign or engineInitVerify must run first: each copies the key's curve, generator, order
 * and field size into fields and resets the digest. Signing picks a nonce k (random, or one set
 * through engineSetParameter), computes r and s and DER-encodes them as a SEQUENCE of two
 * INTEGERs. Verification decodes that SEQUENCE, range-checks r and s and compares the x-coordinate
 * of u1*G + u2*Q, reduced mod n, with r.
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

/**
 * the class for SHA2withECDSA signature implemention.
 */
public class SHA2withECDSA extends SignatureSpi {
    //initial state
    private static final int UNINITIALIZED_STATE = 0;
    private static final int SIGN_STATE = 1;
    private static final int VERIFY_STATE = 2;

    private int state = UNINITIALIZED_STATE;

    /**
     * Holds the running hash of the message; the init methods reset it and digest() in sign or
     * verify finalizes and resets it, so one instance can process message after message.
     */
    private MessageDigest digest;
    /**
     * The domain fields below are overwritten on every init, so they always describe the key of
     * the latest init call.
     */
    private ECParameterSpec params;
    private EllipticCurve curve;
    private ECPoint generator;//dp
    private BigInteger order;//Q
    private int cofactor;//h
    private int fieldSize;//q
    /**
     * Set only by engineInitSign; publicPoint is set only by engineInitVerify, so each keeps
     * whatever an earlier init left.
     */
    private BigInteger privateScalar; //d
    private ECPoint publicPoint;//QU
    /**
     * When non-null, used instead of a random nonce by the next signWithRandom call, which then
     * clears it.
     */
    private BigInteger presetNonce;



    /**
     * Looks up the digest by algorithm and provider name from the decoded string table; throws if
     * that pair is unavailable.
     */
    public  SHA2withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
        digest = MessageDigest.getInstance(strings[4], strings[5]);
    }

    /**
     * No parameters can be read; every call throws.
     */
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    /**
     * Rejects keys that are not ECPrivateKey, with a message that includes the key's string form.
     */
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof java.security.interfaces.ECPrivateKey)) {
            throw new InvalidKeyException(strings[0] + privateKey);
        }
        state = SIGN_STATE;
        java.security.interfaces.ECPrivateKey sk = (java.security.interfaces.ECPrivateKey) privateKey;
        privateScalar = sk.getS();
        //get and preprocess the domain parameters
        params = sk.getParams();
        // When this throws, state and privateScalar have already been overwritten.
        if (params == null) {
            throw new InvalidKeyException(strings[1]);
        }
        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        // Bit count of the field; signing uses it as the nonce bit length, and both paths use it
        // as the hash truncation threshold.
        fieldSize = curve.getField().getFieldSize();

        // Discards any bytes fed before this init.
        digest.reset();
    }

    /**
     * Mirrors engineInitSign but stores the public point W instead of the private scalar.
     */
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof java.security.interfaces.ECPublicKey)) {
            throw new InvalidKeyException(strings[2] + publicKey);
        }
        state = VERIFY_STATE;
        java.security.interfaces.ECPublicKey pk = (java.security.interfaces.ECPublicKey) publicKey;
        publicPoint = pk.getW();
        //get and preprocess the domain parameters
        params = pk.getParams();
        if (params == null) {
            throw new InvalidKeyException(strings[1]);
        }
        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();

        digest.reset();
    }

    /**
     * Sets or clears the preset nonce: a null value clears it, and a String value is parsed as a
     * decimal integer. Any other parameter name or value type throws
     * UnsupportedOperationException.
     */
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        if ("".equals(param)) {
            if (value == null) {
                presetNonce = null;
            }else if (value instanceof String) {
                try {
                    // For example "12345" gives k = 12345; a non-numeric string is rethrown
                    // wrapped in UnsupportedOperationException.
                    presetNonce = new BigInteger((String) value);
                } catch (Exception e) {
                    throw new UnsupportedOperationException(e);
                }
            }else {
                throw new UnsupportedOperationException();
            }
        }else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Uses a fresh SecureRandom for each signature.
     */
    protected byte[] engineSign() throws SignatureException {
        return signWithRandom(new SecureRandom());
    }

    /**
     * Produces DER(SEQUENCE{r, s}) for the digest of everything fed since the last init, digest()
     * or sign.
     */
    protected byte[] signWithRandom(SecureRandom random) throws SignatureException {
        BigInteger k=BigInteger.ONE;
        BigInteger r=BigInteger.ZERO;
        BigInteger s=BigInteger.ZERO;
        int nlen = this.fieldSize;
        // Finalizing here also resets the digest for the next message.
        byte[] sbytes = this.digest.digest();
        if(null == presetNonce) {

            //generate nonce k
            do {
                // Draws k uniformly from [0, 2^fieldSize) and retries until 1 < k < order.
                k = new BigInteger(nlen, random);

            } while (!(k.compareTo(this.order) < 0 && k.compareTo(BigInteger.ONE) > 0));
        }else {
            k=presetNonce;
            // a preset nonce signs one message only
            presetNonce=null;
        }

        //r=(k*G).x mod n
        r = ECUtils.multiply(k, generator, curve).getAffineX().mod(this.order);

        //truncate the hash to the highest nlen-bits
        if (sbytes.length << 3 > fieldSize && fieldSize != 239) {
            // Keeps the leftmost fieldSize bits, except when fieldSize is 239. For example, a
            // 64-byte digest with fieldSize 256 is shifted right by 512 - 256 = 256 bits.
            sbytes = new BigInteger(1, sbytes).shiftRight((sbytes.length << 3) - fieldSize).toByteArray();
        }

        //calculate z
        BigInteger z = new BigInteger(1, sbytes);

        //s=k^-1*(z+rd) mod n
        s = this.modInverse(k, this.order).multiply(z.add(r.multiply(this.privateScalar))).mod(this.order);

        //generate the signature
        BigInteger[] sig =
                new BigInteger[]{r,s};

        //ASN1 encode
        try {
            // 100 is only the initial buffer size; the stream grows as needed.
            DerOutputStream out = new DerOutputStream(100);
            out.putInteger(sig[0]);
            out.putInteger(sig[1]);
            //SEQUENCE tag
            DerValue seq = new DerValue((byte) 48, out.toByteArray());
            // Returns tag, length and the two encoded INTEGERs.
            return seq.toByteArray();
        } catch (IOException e) {
            // The encoding failure cause is not attached.
            throw new SignatureException(strings[6]);
        }
    }

    /**
     * Only feeds the digest; signing and verifying read it later.
     */
    protected void engineUpdate(byte oneByte) throws SignatureException {
        digest.update(oneByte);
    }

    protected void engineUpdate(byte[] inputBytes, int inOffset, int inLen) throws SignatureException {
        digest.update(inputBytes, inOffset, inLen);
    }

    /**
     * Returns false for an out-of-range r or s or a mismatch, but throws SignatureException when
     * the bytes are not a well-formed two-INTEGER SEQUENCE.
     */
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        byte[] sbytes = digest.digest();
        BigInteger r = BigInteger.ZERO;
        BigInteger s = BigInteger.ZERO;

        //ASN1 decode
        try {
            // Parses the whole array; the final false argument is passed through to the library.
            DerInputStream in = new DerInputStream(sigBytes, 0, sigBytes.length, false);
            DerValue[] values = in.getSequence(2);
            // Rejects trailing bytes after the SEQUENCE, so the same r, s cannot be followed by
            // extra data.
            if (values.length != 2 || in.available() != 0) {
                throw new IOException(strings[3]);
            }
            r = values[0].getInteger();
            s = values[1].getInteger();
        } catch (IOException e) {
            throw new SignatureException(strings[3], e);
        }

        //validate r and s
        if (r.compareTo(BigInteger.ZERO) <= 0)
            return false;
        // Both values must lie in [1, order-1]; zero or negative values are rejected before any
        // inverse is taken, since modInverse cannot handle zero.
        if (s.compareTo(BigInteger.ZERO) <= 0)
            return false;
        if (r.compareTo(this.order) >= 0)
            return false;
        if (s.compareTo(this.order) >= 0)
            return false;

        //calculate z
        BigInteger z = new BigInteger(1, sbytes);

        //truncate the hash to the highest nlen-bits
        if ((sbytes.length << 3) > fieldSize && fieldSize!=239) {
            // Same leftmost-bits truncation, with the same fieldSize 239 exception, as in signing.
            z = z.shiftRight((sbytes.length << 3) - fieldSize);
        }

        //?=r mod n
        //x=z*s^-1*G + r*s^-1*U
        BigInteger t1 = z.multiply(this.modInverse(s, this.order)).mod(this.order);
        // u1 = z/s and u2 = r/s mod n; the inverse of s is computed twice.
        BigInteger t2 = r.multiply(this.modInverse(s, this.order)).mod(this.order);
        // Valid when the x-coordinate of u1*G + u2*Q, reduced mod n, equals r.
        return ECUtils.add(ECUtils.multiply(t1, generator, curve),ECUtils.multiply(t2, publicPoint, curve),curve)
                .getAffineX()
                .mod(this.order).compareTo(r)==0;
    }

    //modInverse(a,b) returning d = a^-1 mod b
    private BigInteger modInverse(BigInteger a, BigInteger b) {
        // Requires a non-zero and coprime to b. For example, a=3, b=7 gives the quotients 2 and 3;
        // x moves through 1 and then -2, and -2 mod 7 = 5, where 3*5 = 15 ≡ 1.
        BigInteger lelf = b;
        BigInteger right = a;
        BigInteger x = BigInteger.ZERO;
        BigInteger y = BigInteger.ONE;
        // extended Euclid: x tracks the coefficient of a for the remainder in lelf
        do {
            // If a > b, the first pass has quotient 0 and simply swaps the operands.
            BigInteger temp = lelf.divide(right);
            BigInteger temp2 = right;
            right = lelf.subtract(temp.multiply(temp2));
            lelf = temp2;
            BigInteger temp3 = y;
            y = x.subtract(temp.multiply(temp3));
            x = temp3;
        } while (right.compareTo(BigInteger.ZERO) > 0);
        // Brings a negative coefficient into [0, b).
        return x.mod(b);
    }

    /**
     * Holds the seven strings used for the digest lookup and error messages.
     */
    private static final String[] strings;
    // XOR-decodes the class's string constants
    static {
        // Each pass of the loop XORs the characters of key with a mask that repeats every five
        // positions, interns the result and stores it in the next slot.
        String orig[] = new String[7];
        String key = "";
        int ii = -1;
        // The switch on ii fills orig[0] (ii = -1) first, then orig[1] to orig[6]; filling slot 6
        // takes the labeled break out of the loop.
        decode:
        while (true) {
            char c[] = key.toCharArray();
            int length = c.length;
            for (int j = 0; length > j; j++) {
                char b1=c[j];
                char b2;
                switch (j % 5) {
                    case 0:
                        b2 = '$';
                        break;
                    case 1:
                        b2 = 'c';
                        break;
                    case 2:
                        b2 = ' ';
                        break;
                    case 3:
                        b2 = 'n';
                        break;
                    default:
                        b2 = 'r';
                        break;
                }

                // The mask character is chosen by j % 5.
                c[j] = (char) (b1 ^ b2);
            }

            String str = new String(c);
            str = str.intern();
            switch (ii) {
                case 0:
                    orig[1] = str;
                    ii = 1;
                    key = "";
                    break;
                case 1:
                    orig[2] = str;
                    ii = 2;
                    key = "";
                    break;
                case 2:
                    orig[3] = str;
                    ii = 3;
                    key = "";
                    break;
                case 3:
                    orig[4] = str;
                    ii = 4;
                    key = "";
                    break;
                case 4:
                    orig[5] = str;
                    ii = 5;
                    key = "";
                    break;
                case 5:
                    orig[6] = str;
                    break decode;
                default:
                    orig[0] = str;
                    ii = 0;
                    key = "";
                    break;
            }
        }
        // Publishes the filled table once, after all seven slots are set.
        strings = orig;
    }

}

/*
 * Generates elliptic-curve key pairs over prime fields, as the KeyPairGeneratorSpi behind a
 * KeyPairGenerator. The two initialize methods set shared state (key size, curve parameters and
 * random source), and each call replaces what an earlier call set. generateKeyPair fills any gaps
 * on use: a SecureRandom when none was given and, when no parameters are set, one of five built-in
 * curves chosen by key size. It then draws a private value below the curve order and multiplies
 * the generator by it to get the public point. Without any initialize call it uses the 256-bit
 * curve.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

public final class ECKeyPairGenerator extends KeyPairGeneratorSpi {

    /**
     * Default when initialize is never called; read by selectCurveParams only while params is
     * null.
     */
    private int keySize = 256;
    /**
     * Null means the curve is still to be picked from keySize; package-private, so classes in the
     * same package can reach it.
     */
    ECParameterSpec params;
    /**
     * Null until initialize supplies one; generateKeyPair then creates one and keeps it for later
     * calls.
     */
    SecureRandom random = null;

    private static final String[] strings;

    // Decodes the class's string table.
    static {
        String[] encoded = {"", "", "", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            // The mask repeats every five characters; position 9, for example, gives 9 % 5 = 4 and
            // the default mask 40.
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 81;
                        break;
                    case 1:
                        mask = 77;
                        break;
                    case 2:
                        mask = 33;
                        break;
                    case 3:
                        mask = 96;
                        break;
                    default:
                        mask = 40;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
    }

    public ECKeyPairGenerator() {}

    @Override
    public void initialize(int keysize, SecureRandom random) {
        //  Make sure the keysize is between 192 bits and 521
        //     bits.
        if (keysize < 192 || keysize > 521 || !((keysize == 192) || (keysize == 224) ||
                (keysize == 256) || (keysize == 384) || (keysize == 521))) {
            // Reached for any size other than 192, 224, 256, 384 or 521: 200, for example, lies
            // within the bounds but matches none. The exception is unchecked.
            throw new InvalidParameterException(strings[0]);
        }

        this.keySize = keysize;
        // May be null; generateKeyPair then creates a SecureRandom on first use.
        this.random = random;

        // Once the key size has been explicitely set, set the parameter
        //   spec to null so that the key size is used to create the
        //   parameter spec.
        this.params = null;

    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (params instanceof ECParameterSpec) {
            // The curve's field size is checked through initialize(int), which also clears params,
            // so params has to be assigned after that call. A field size outside the five accepted
            // values throws the unchecked InvalidParameterException, not the declared checked
            // exception.
            initialize(((ECParameterSpec) params).getCurve().getField().getFieldSize(), random);
            this.params = (ECParameterSpec) params;
        } else if (params instanceof ECGenParameterSpec) {
            // Looks up the curve by name; on success, keySize follows from its field size without
            // the five-size check used above.
            this.params = ECNamedCurve.getECParameterSpec(((ECGenParameterSpec) params).getName());

            if (this.params != null) {
                this.random = random;

                // Use the curve's field size as the key size.
                this.keySize = this.params.getCurve().getField().getFieldSize();
            } else {
                // The name matched no known curve, and the lookup returned null.
                throw new InvalidAlgorithmParameterException(strings[3]);
            }

        } else {
            // Any other spec type, including null, is rejected.
            throw new InvalidAlgorithmParameterException(strings[2]);
        }
    }

    @Override
    public KeyPair generateKeyPair() {
        // If a key size was not specified, or was not determined by
        //   a parameter spec, use the default key size.
        // Declare a key pair.
        KeyPair kp;

        // If initalize wasn't called prior to this, create a
        //   SecureRandom.
        if (random == null) {
            random = null;
            try {
                // Tries the algorithm named in the table first and falls back to the platform
                // default if it is unavailable.
                random = SecureRandom.getInstance(strings[1]);
            } catch (NoSuchAlgorithmException e) {
                random = new SecureRandom();
            }
        }

        // If a parameter spec wasn't specified, use
        //   the default parameter spec associated with the key size.
        if (params == null) {
            // params is still null only when no parameter spec was given, or when a later
            // initialize(int) cleared it.
            selectCurveParams();
        }

        // Generate a random number between 0 and q
        int bits = params.getCurve().getField().getFieldSize();

        BigInteger s = new BigInteger(bits, random);
        s = s.abs();
        // Rejection sampling: compareTo returns -1 only when s is below the order, so any draw at
        // or above the order is replaced, leaving s in [0, order). For a 256-bit field each draw
        // is below 2^256, and the values from the order up to 2^256 - 1 are redrawn.
        while (s.compareTo(params.getOrder()) != -1) {
            s = new BigInteger(bits, random);
            s = s.abs();
        }


        // Create new public and private keys
        try {
            // The public point is W = s times the generator; passing it into the private-key
            // constructor spares that constructor from deriving it again.
            ECPublicKey pub = new ECPublicKey(
                    ECUtils.multiply(s, params.getGenerator(), params.getCurve()), params);
            ECPrivateKey priv = new ECPrivateKey(s, params, pub);
            kp = new KeyPair(pub, priv);
        } catch (InvalidKeyException ik) {
            // generateKeyPair declares no checked exceptions, so key construction failures surface
            // as unchecked ProviderException.
            throw new ProviderException(ik.getMessage());
        } catch (InvalidParameterSpecException ips) {
            throw new ProviderException(ips.getMessage());
        }

        return kp;
    }

    // This internal method is used to select the elliptic
    //    curve parameters based on the key size.
    private void selectCurveParams() {
        // Select the appropriate parameter values that correspond
        //   to the keysize chosen.
        switch (keySize) {
            // keySize here has passed initialize(int)'s check or is the default 256, so one of the
            // five cases matches. Each case builds a prime-field curve from CurveConstants,
            // reducing the shared coefficient A modulo that case's prime so that it lies in [0,
            // p), as EllipticCurve requires for a prime field.
            case 192: {
                java.security.spec.ECField f = new ECFieldFp(CurveConstants.PRIME_192);

                java.security.spec.EllipticCurve ec = new EllipticCurve(f,
                        (CurveConstants.COEFFICIENT_A.mod(CurveConstants.PRIME_192)),
                        CurveConstants.COEFFICIENT_B_192);

                // Cofactor 1 is passed. generateKeyPair reads the order set here as the exclusive
                // upper bound for the private value.
                params = new ECParameterSpec(ec,
                        CurveConstants.GENERATOR_192,
                        CurveConstants.ORDER_192,
                        1);
                break;
            }
            case 224: {
                java.security.spec.ECField f = new ECFieldFp(CurveConstants.PRIME_224);

                java.security.spec.EllipticCurve ec = new EllipticCurve(f,
                        (CurveConstants.COEFFICIENT_A.mod(CurveConstants.PRIME_224)),
                        CurveConstants.COEFFICIENT_B_224);

                params = new ECParameterSpec(ec,
                        CurveConstants.GENERATOR_224,
                        CurveConstants.ORDER_224,
                        1);
                break;
            }
            case 256: {
                java.security.spec.ECField f = new ECFieldFp(CurveConstants.PRIME_256);

                java.security.spec.EllipticCurve ec = new EllipticCurve(f,
                        (CurveConstants.COEFFICIENT_A.mod(CurveConstants.PRIME_256)),
                        CurveConstants.COEFFICIENT_B_256);

                params = new ECParameterSpec(ec,
                        CurveConstants.GENERATOR_256,
                        CurveConstants.ORDER_256,
                        1);
                break;
            }
            case 384: {
                java.security.spec.ECField f = new ECFieldFp(CurveConstants.PRIME_384);

                java.security.spec.EllipticCurve ec = new EllipticCurve(f,
                        (CurveConstants.COEFFICIENT_A.mod(CurveConstants.PRIME_384)),
                        CurveConstants.COEFFICIENT_B_384);

                params = new ECParameterSpec(ec,
                        CurveConstants.GENERATOR_384,
                        CurveConstants.ORDER_384,
                        1);
                break;
            }
            // Same construction as the other cases, using the 521 constants; generateKeyPair then
            // draws values as wide as this curve's field.
            case 521: {
                java.security.spec.ECField f = new ECFieldFp(CurveConstants.PRIME_521);

                java.security.spec.EllipticCurve ec = new EllipticCurve(f,
                        (CurveConstants.COEFFICIENT_A.mod(CurveConstants.PRIME_521)),
                        CurveConstants.COEFFICIENT_B_521);

                params = new ECParameterSpec(ec,
                        CurveConstants.GENERATOR_521,
                        CurveConstants.ORDER_521,
                        1);
                break;
            }
        }
    }
}

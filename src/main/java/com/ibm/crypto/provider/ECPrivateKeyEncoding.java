/*
 * Converts EC key material between JDK types and byte forms: curve parameters become an "EC"
 * AlgorithmParameters, two's-complement integers become unsigned octets, and affine points go to
 * and from the uncompressed SEC 1 layout. encodePoint uses toKeyBytes and fieldBytes to
 * right-align each coordinate in a slot of the field's byte width. decodePoint uses the same width
 * to split its input, so for finite points of one curve the two are inverses.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

/**
 * Encodings of EC keys: the curve parameters, the private value and SEC 1 points.
 */
final class ECPrivateKeyEncoding {

    private ECPrivateKeyEncoding() {
    }

    /**
     * The JDK's "EC" parameters for the curve.
     */
    static AlgorithmParameters toAlgorithmParameters(ECParameterSpec params) throws InvalidParameterSpecException {
        try {
            AlgorithmParameters result = AlgorithmParameters.getInstance("EC");
            result.init(params);
            return result;
        } catch (NoSuchAlgorithmException e) {
            // The missing-algorithm case is rethrown as the one checked type callers already
            // handle; only the message is kept.
            throw new InvalidParameterSpecException(e.getMessage());
        }
    }

    /**
     * The unsigned octets of a two's-complement value.
     */
    static byte[] toKeyBytes(byte[] twosComplement) {
        // BigInteger.toByteArray adds a leading zero byte when the top bit is set, so 255 arrives
        // as {0x00, 0xFF} and leaves as {0xFF}; a lone {0x00} is kept so that zero still has one
        // byte.
        int start = twosComplement.length > 1 && twosComplement[0] == 0 ? 1 : 0;
        return Arrays.copyOfRange(twosComplement, start, twosComplement.length);
    }

    static ECNamedCurve getNamedCurve(ECParameterSpec params) {
        return ECNamedCurve.forParameters(params);
    }

    private static int fieldBytes(EllipticCurve curve) {
        // Rounds the field size in bits up to whole bytes: 521 bits give 66, 256 bits give 32.
        return (curve.getField().getFieldSize() + 7) / 8;
    }

    /**
     * Reads an uncompressed SEC 1 point: 04, X, Y.
     */
    static ECPoint decodePoint(byte[] data, EllipticCurve curve) throws IOException {
        int n = fieldBytes(curve);
        // Only the 0x04 form of exactly 2n+1 bytes is accepted; compressed points and the
        // single-byte point at infinity are rejected here.
        if (data.length != 2 * n + 1 || data[0] != 4) {
            throw new IOException("Not an uncompressed point of this curve");
        }
        return new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 1, n + 1)),
            new BigInteger(1, Arrays.copyOfRange(data, n + 1, 2 * n + 1)));
    }

    /**
     * Writes an uncompressed SEC 1 point, each coordinate padded to the field size.
     */
    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        int n = fieldBytes(curve);
        byte[] result = new byte[2 * n + 1];
        result[0] = 4;
        // Needs a finite point, since the point at infinity has no affine coordinates; a 31-byte X
        // in a 32-byte field is copied at offset 1 + 32 - 31 = 2, leaving one leading zero byte.
        byte[] x = toKeyBytes(point.getAffineX().toByteArray());
        byte[] y = toKeyBytes(point.getAffineY().toByteArray());
        System.arraycopy(x, 0, result, 1 + n - x.length, x.length);
        System.arraycopy(y, 0, result, 1 + 2 * n - y.length, y.length);
        return result;
    }
}

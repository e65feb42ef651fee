/*
 * Computes point sums and scalar multiples on curves over a prime field with the affine
 * chord-and-tangent formulas. multiply runs a left-to-right double-and-add loop over the private
 * add and passes it the field prime, which it reads once; the public add reads the prime itself
 * for a single addition. A curve over any other field type fails the ECFieldFp cast.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Point arithmetic on prime curves, in affine coordinates; the point at infinity is
 * ECPoint.POINT_INFINITY.
 */
final class ECUtils {

    private ECUtils() {
    }

    /**
     * Returns k * p.
     */
    static ECPoint multiply(BigInteger k, ECPoint p, EllipticCurve c) {
        BigInteger prime = ((ECFieldFp) c.getField()).getP();
        ECPoint result = ECPoint.POINT_INFINITY;
        // Scans k from its top bit, doubling each step and adding p on set bits: for k = 5 (binary
        // 101) the result goes p, 2p, 4p, 5p; k = 0 has no bits and yields the point at infinity.
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add(result, result, c, prime);
            if (k.testBit(i)) {
                result = add(result, p, c, prime);
            }
        }
        return result;
    }

    /**
     * Returns p + q.
     */
    static ECPoint add(ECPoint p, ECPoint q, EllipticCurve c) {
        return add(p, q, c, ((ECFieldFp) c.getField()).getP());
    }

    private static ECPoint add(ECPoint p, ECPoint q, EllipticCurve c, BigInteger prime) {
        if (p.equals(ECPoint.POINT_INFINITY)) {
            return q;
        }
        if (q.equals(ECPoint.POINT_INFINITY)) {
            return p;
        }
        BigInteger x1 = p.getAffineX();
        BigInteger y1 = p.getAffineY();
        BigInteger x2 = q.getAffineX();
        BigInteger y2 = q.getAffineY();
        BigInteger slope;
        if (x1.equals(x2)) {
            // Equal x with different y means q is -p, and a point with y = 0 is its own negative;
            // both sums are the point at infinity, which also keeps modInverse off a zero
            // denominator.
            if (!y1.equals(y2) || y1.signum() == 0) {
                return ECPoint.POINT_INFINITY;
            }
            BigInteger three = BigInteger.valueOf(3);
            // Tangent slope for doubling: (3x² + a) / 2y mod p.
            slope = x1.pow(2).multiply(three).add(c.getA()).multiply(y1.shiftLeft(1).modInverse(prime)).mod(prime);
        } else {
            // Chord slope for distinct x: (y2 - y1) / (x2 - x1) mod p.
            slope = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(prime)).mod(prime);
        }
        BigInteger x3 = slope.pow(2).subtract(x1).subtract(x2).mod(prime);
        // Reflects the third intersection point: y3 = slope·(x1 - x3) - y1, reduced mod p so it is
        // nonnegative.
        BigInteger y3 = slope.multiply(x1.subtract(x3)).subtract(y1).mod(prime);
        return new ECPoint(x3, y3);
    }
}

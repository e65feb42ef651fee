/*
 * Stand-in for the platform's com.ibm.security.util.KeyUtil, which no registry serves:
 * checks of peer public keys and a helper for secrets.
 */
package com.ibm.security.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import javax.crypto.interfaces.DHPublicKey;

public final class KeyUtil {

    private KeyUtil() {
    }

    /**
     * Refuses a DH public key outside [2, p-2] and an EC public key that is not a point of its curve.
     */
    public static void validate(Key key) throws InvalidKeyException {
        if (key instanceof DHPublicKey) {
            DHPublicKey dh = (DHPublicKey) key;
            BigInteger y = dh.getY();
            BigInteger p = dh.getParams().getP();
            if (y.compareTo(BigInteger.TWO) < 0 || y.compareTo(p.subtract(BigInteger.TWO)) > 0) {
                throw new InvalidKeyException("Diffie-Hellman public key is out of range");
            }
        } else if (key instanceof ECPublicKey) {
            ECPublicKey ec = (ECPublicKey) key;
            ECPoint w = ec.getW();
            EllipticCurve curve = ec.getParams().getCurve();
            if (w.equals(ECPoint.POINT_INFINITY) || !(curve.getField() instanceof ECFieldFp)) {
                throw new InvalidKeyException("EC public key is not a point of a prime curve");
            }
            BigInteger p = ((ECFieldFp) curve.getField()).getP();
            BigInteger x = w.getAffineX();
            BigInteger y = w.getAffineY();
            BigInteger rhs = x.pow(3).add(curve.getA().multiply(x)).add(curve.getB()).mod(p);
            if (x.signum() < 0 || x.compareTo(p) >= 0 || y.signum() < 0 || y.compareTo(p) >= 0
                    || !y.multiply(y).mod(p).equals(rhs)) {
                throw new InvalidKeyException("EC public key is not on its curve");
            }
        }
    }

    /**
     * Drops the leading zero bytes.
     */
    public static byte[] trimZeroes(byte[] b) {
        int i = 0;
        while (i < b.length - 1 && b[i] == 0) {
            i++;
        }
        byte[] result = new byte[b.length - i];
        System.arraycopy(b, i, result, 0, result.length);
        return result;
    }
}

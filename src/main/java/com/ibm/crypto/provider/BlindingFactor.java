/*
 * Hands out RSA blinding pairs for one key. The constructor draws a random r and derives the first
 * pair; getPair returns the current pair only if e, d and n match, then squares both values under
 * the object's lock, so concurrent callers get distinct pairs.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * The blinding values of one RSA key, for a random r: (r^e, r^-1) when the public exponent is known,
 * else (r, r^-d). Each use squares both, so no pair is used twice.
 */
final class BlindingFactor {

    private final BigInteger e;
    private final BigInteger d;
    private final BigInteger n;
    private BigInteger blindingValue;
    private BigInteger unblindingValue;

    BlindingFactor(BigInteger e, BigInteger d, BigInteger n) {
        this.e = e;
        this.d = d;
        this.n = n;
        BigInteger r;
        do {
            // Drawing n.bitLength() random bits and reducing mod n gives a value below n; zero and
            // values sharing a factor with n are redrawn because they have no inverse mod n.
            r = new BigInteger(n.bitLength(), JCAUtil.getSecureRandom()).mod(n);
        } while (r.signum() == 0 || !r.gcd(n).equals(BigInteger.ONE));
        if (e != null) {
            blindingValue = r.modPow(e, n);
            unblindingValue = r.modInverse(n);
        } else {
            blindingValue = r;
            // Without e, r itself blinds and (r^d)^-1 unblinds: ((m*r)^d * r^-d) mod n = m^d mod
            // n.
            unblindingValue = r.modPow(d, n).modInverse(n);
        }
    }

    /**
     * The next pair, or null when this factor was made for another key.
     */
    synchronized BlindingPair getPair(BigInteger e, BigInteger d, BigInteger n) {
        if (!this.n.equals(n) || !this.d.equals(d) || (this.e == null ? e != null : !this.e.equals(e))) {
            return null;
        }
        BlindingPair pair = new BlindingPair(blindingValue, unblindingValue);
        // Squaring keeps the two values matched: (r^e)^2 = (r^2)^e and (r^-1)^2 = (r^2)^-1.
        blindingValue = blindingValue.multiply(blindingValue).mod(n);
        unblindingValue = unblindingValue.multiply(unblindingValue).mod(n);
        return pair;
    }
}

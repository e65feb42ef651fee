/*
 * Carries one blinding value and its matching unblinding value from BlindingFactor.getPair to a
 * private-key operation; both fields are final.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * A pair of values that blind an RSA private operation: ((m * blindingValue)^d * unblindingValue) mod n
 * = m^d mod n.
 */
final class BlindingPair {

    final BigInteger blindingValue;
    final BigInteger unblindingValue;

    BlindingPair(BigInteger blindingValue, BigInteger unblindingValue) {
        this.blindingValue = blindingValue;
        this.unblindingValue = unblindingValue;
    }
}

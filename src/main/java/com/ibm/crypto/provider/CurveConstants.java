/*
 * Holds the domain parameters ECNamedCurve builds on: one coefficient a shared by all curves and,
 * per curve size, the prime p, coefficient b, group order and base point. Values are parsed once
 * from hexadecimal text at class initialization, and ECNamedCurve combines each set into an
 * ECParameterSpec with cofactor 1. The class only holds constants and cannot be instantiated.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * The NIST prime curves P-192, P-224, P-256, P-384 and P-521 (FIPS 186): y^2 = x^3 - 3x + b mod p,
 * cofactor 1.
 */
final class CurveConstants {

    private CurveConstants() {
    }

    /**
     * Parses base-16 text as a non-negative BigInteger; being static, it can run inside the field
     * initializers below, and a malformed string would make class initialization fail.
     */
    private static BigInteger hex(String s) {
        return new BigInteger(s, 16);
    }

    /**
     * Kept as -3 rather than p - 3 so one value serves every prime; users reduce it mod p, as
     * ECNamedCurve does, because EllipticCurve rejects a coefficient outside 0 to p - 1. For
     * example, with p = 23 it becomes 20.
     */
    static final BigInteger COEFFICIENT_A = BigInteger.valueOf(-3);

    static final BigInteger PRIME_192 = hex("fffffffffffffffffffffffffffffffeffffffffffffffff");
    static final BigInteger COEFFICIENT_B_192 = hex("64210519e59c80e70fa7e9ab72243049feb8deecc146b9b1");
    static final BigInteger ORDER_192 = hex("ffffffffffffffffffffffff99def836146bc9b1b4d22831");
    static final ECPoint GENERATOR_192 = new ECPoint(hex("188da80eb03090f67cbf20eb43a18800f4ff0afd82ff1012"),
        hex("07192b95ffc8da78631011ed6b24cdd573f977a11e794811"));

    static final BigInteger PRIME_224 = hex("ffffffffffffffffffffffffffffffff000000000000000000000001");
    static final BigInteger COEFFICIENT_B_224 = hex("b4050a850c04b3abf54132565044b0b7d7bfd8ba270b39432355ffb4");
    static final BigInteger ORDER_224 = hex("ffffffffffffffffffffffffffff16a2e0b8f03e13dd29455c5c2a3d");
    static final ECPoint GENERATOR_224 = new ECPoint(hex("b70e0cbd6bb4bf7f321390b94a03c1d356c21122343280d6115c1d21"),
        hex("bd376388b5f723fb4c22dfe6cd4375a05a07476444d5819985007e34"));

    static final BigInteger PRIME_256 = hex("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff");
    static final BigInteger COEFFICIENT_B_256 = hex("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b");
    static final BigInteger ORDER_256 = hex("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551");
    static final ECPoint GENERATOR_256 = new ECPoint(
        hex("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296"),
        hex("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5"));

    /**
     * Long values are split into two literals joined with + into one hex string before parsing, so
     * the split has no effect on the value.
     */
    static final BigInteger PRIME_384 = hex("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffe"
        + "ffffffff0000000000000000ffffffff");
    static final BigInteger COEFFICIENT_B_384 = hex("b3312fa7e23ee7e4988e056be3f82d19181d9c6efe8141120314088f5013875a"
        + "c656398d8a2ed19d2a85c8edd3ec2aef");
    static final BigInteger ORDER_384 = hex("ffffffffffffffffffffffffffffffffffffffffffffffffc7634d81f4372ddf"
        + "581a0db248b0a77aecec196accc52973");
    static final ECPoint GENERATOR_384 = new ECPoint(
        hex("aa87ca22be8b05378eb1c71ef320ad746e1d3b628ba79b9859f741e082542a385502f25dbf55296c3a545e3872760ab7"),
        hex("3617de4a96262c6f5d9e98bf9292dc29f8f41dbd289a147ce9da3113b5f0b8c00a60b1ce1d7e819d7a431d7c90ea0e5f"));

    /**
     * Built arithmetically as 2^521 - 1 instead of from hex: one shift and one subtraction give
     * the 521-bit all-ones prime.
     */
    static final BigInteger PRIME_521 = BigInteger.ONE.shiftLeft(521).subtract(BigInteger.ONE);
    static final BigInteger COEFFICIENT_B_521 = hex("51953eb9618e1c9a1f929a21a0b68540eea2da725b99b315f3b8b489918ef109"
        + "e156193951ec7e937b1652c0bd3bb1bf073573df883d2c34f1ef451fd46b503f00");
    static final BigInteger ORDER_521 = hex("1fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff"
        + "a51868783bf2f966b7fcc0148f709a5d03bb5c9b8899c47aebb6fb71e91386409");
    static final ECPoint GENERATOR_521 = new ECPoint(
        hex("c6858e06b70404e9cd9e3ecb662395b4429c648139053fb521f828af606b4d3dbaa14b5e77efe75928fe1dc127a2ffa8de"
            + "3348b3c1856a429bf97e7e31c2e5bd66"),
        hex("11839296a789a3bc0045c8a5fb42c7d1bd998f54449579b446817afbd17273e662c97ee72995ef42640c550b9013fad076"
            + "1353c7086a272c24088be94769fd16650"));
}

/*
 * Maps between curve names, object identifiers and ECParameterSpec values for the five entries of
 * CURVES. Each entry is built once during class initialization from CurveConstants, with a reduced
 * mod p and cofactor 1. Lookups scan the fixed array in order, by SEC or NIST name ignoring case,
 * by OID, or by full parameters, and return null when nothing matches.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * The named prime curves the provider knows: their SEC and NIST names, OIDs and parameters.
 */
final class ECNamedCurve {

    private static final ECNamedCurve[] CURVES = {
        new ECNamedCurve("secp192r1", "P-192", "1.2.840.10045.3.1.1", CurveConstants.PRIME_192,
            CurveConstants.COEFFICIENT_B_192, CurveConstants.GENERATOR_192, CurveConstants.ORDER_192),
        new ECNamedCurve("secp224r1", "P-224", "1.3.132.0.33", CurveConstants.PRIME_224,
            CurveConstants.COEFFICIENT_B_224, CurveConstants.GENERATOR_224, CurveConstants.ORDER_224),
        new ECNamedCurve("secp256r1", "P-256", "1.2.840.10045.3.1.7", CurveConstants.PRIME_256,
            CurveConstants.COEFFICIENT_B_256, CurveConstants.GENERATOR_256, CurveConstants.ORDER_256),
        new ECNamedCurve("secp384r1", "P-384", "1.3.132.0.34", CurveConstants.PRIME_384,
            CurveConstants.COEFFICIENT_B_384, CurveConstants.GENERATOR_384, CurveConstants.ORDER_384),
        new ECNamedCurve("secp521r1", "P-521", "1.3.132.0.35", CurveConstants.PRIME_521,
            CurveConstants.COEFFICIENT_B_521, CurveConstants.GENERATOR_521, CurveConstants.ORDER_521)};

    private final String name;
    private final String nistName;
    private final ObjectIdentifier oid;
    private final ECParameterSpec spec;

    private ECNamedCurve(String name, String nistName, String oid, BigInteger p, BigInteger b, ECPoint g,
        BigInteger n) {
        this.name = name;
        this.nistName = nistName;
        try {
            // ObjectIdentifier's constructor declares IOException; since this runs while CURVES is
            // initialized, a bad OID string becomes ExceptionInInitializerError and the class
            // cannot load.
            this.oid = new ObjectIdentifier(oid);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        // -3 mod p gives p - 3, the form EllipticCurve accepts, so the one shared a is correct for
        // every prime.
        EllipticCurve curve = new EllipticCurve(new ECFieldFp(p), CurveConstants.COEFFICIENT_A.mod(p), b);
        this.spec = new ECParameterSpec(curve, g, n, 1);
    }

    String getName() {
        return name;
    }

    private static ECNamedCurve byName(String name) {
        for (ECNamedCurve c : CURVES) {
            // Either name form matches, ignoring case: "P-256", "p-256" and "SECP256R1" all return
            // the secp256r1 entry; a null name matches nothing, since equalsIgnoreCase returns
            // false for null.
            if (c.name.equalsIgnoreCase(name) || c.nistName.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The parameters of the curve of that SEC or NIST name, or null.
     */
    static ECParameterSpec getECParameterSpec(String name) {
        ECNamedCurve c = byName(name);
        return c == null ? null : c.spec;
    }

    static ObjectIdentifier getOIDFromName(String name) {
        ECNamedCurve c = byName(name);
        return c == null ? null : c.oid;
    }

    static ECParameterSpec getECParameterSpecForOID(ObjectIdentifier oid) {
        for (ECNamedCurve c : CURVES) {
            // OIDs are compared with equals, and the first entry in array order wins.
            if (c.oid.equals(oid)) {
                return c.spec;
            }
        }
        return null;
    }

    /**
     * The named curve with these parameters, or null.
     */
    static ECNamedCurve forParameters(ECParameterSpec params) {
        for (ECNamedCurve c : CURVES) {
            // EllipticCurve equality covers the field and the coefficients a and b; generator,
            // order and cofactor must match too, so a spec with a different base point is not
            // treated as named.
            if (c.spec.getCurve().equals(params.getCurve()) && c.spec.getGenerator().equals(params.getGenerator())
                && c.spec.getOrder().equals(params.getOrder()) && c.spec.getCofactor() == params.getCofactor()) {
                return c;
            }
        }
        return null;
    }
}

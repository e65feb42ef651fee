/*
 * Stand-in for the platform's com.ibm.security.x509.AlgIdDSA, which no registry serves:
 * the DSA AlgorithmIdentifier (id-dsa with Dss-Parms), which is also the key's DSAParams.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public class AlgIdDSA extends AlgorithmId implements DSAParams {

    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super(oid("1.2.840.10040.4.1"), encodeParams(p, q, g));
        this.p = p;
        this.q = q;
        this.g = g;
    }

    // Dss-Parms ::= SEQUENCE { p INTEGER, q INTEGER, g INTEGER }
    private static byte[] encodeParams(BigInteger p, BigInteger q, BigInteger g) {
        try {
            DerOutputStream content = new DerOutputStream();
            content.putInteger(p);
            content.putInteger(q);
            content.putInteger(g);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, content);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getG() {
        return g;
    }
}

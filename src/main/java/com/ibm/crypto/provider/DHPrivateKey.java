/*
 * Holds a Diffie-Hellman private value x with its group p, g and optional private-value length l,
 * and converts between those fields and a DER encoding. The numeric constructors store their
 * arguments as given; the byte constructor parses the encoding, and getEncoded writes the same
 * structure back. An l of 0 means no length: it is neither encoded nor passed to DHParameterSpec.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

import javax.crypto.spec.DHParameterSpec;

/**
 * A Diffie-Hellman private key: x with the group's p, g and private value length l; encoded in PKCS#8
 * with the PKCS#3 parameters.
 */
final class DHPrivateKey implements PrivateKey, javax.crypto.interfaces.DHPrivateKey, Serializable {

    static final long serialVersionUID = 1L;

    private BigInteger x;
    private BigInteger p;
    private BigInteger g;
    private int l;

    DHPrivateKey(BigInteger x, BigInteger p, BigInteger g) throws InvalidKeyException {
        this(x, p, g, 0);
    }

    DHPrivateKey(BigInteger x, BigInteger p, BigInteger g, int l) throws InvalidKeyException {
        this.x = x;
        this.p = p;
        this.g = g;
        this.l = l;
    }

    /**
     * Reads PrivateKeyInfo { 0, { OID, { p, g, l OPTIONAL } }, OCTET STRING { INTEGER x } }.
     */
    DHPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue info = new DerValue(encoded);
            if (info.getTag() != DerValue.tag_Sequence) {
                throw new IOException("PrivateKeyInfo is not a SEQUENCE");
            }
            // The version INTEGER and, below, the algorithm OID are read only to move past them.
            info.getData().getInteger();
            DerValue algid = info.getData().getDerValue();
            algid.getData().getOID();
            DerValue params = algid.getData().getDerValue();
            p = params.getData().getInteger();
            g = params.getData().getInteger();
            // l is optional, so it is read only when the parameter SEQUENCE has bytes left;
            // otherwise l stays 0.
            if (params.getData().available() != 0) {
                l = params.getData().getInteger().intValue();
            }
            // x is DER inside the OCTET STRING, so those octets are parsed again as an INTEGER.
            x = new DerInputStream(info.getData().getOctetString()).getInteger();
        } catch (IOException e) {
            // Any parse failure, including a wrong tag, surfaces as InvalidKeyException with the
            // cause kept.
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public BigInteger getX() {
        return x;
    }

    public DHParameterSpec getParams() {
        return l != 0 ? new DHParameterSpec(p, g, l) : new DHParameterSpec(p, g);
    }

    public String getAlgorithm() {
        return "DH";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        try {
            DerOutputStream params = new DerOutputStream();
            params.putInteger(p);
            params.putInteger(g);
            // Writing l only when nonzero matches the decoding constructor, which leaves l at 0
            // when it is absent.
            if (l != 0) {
                params.putInteger(BigInteger.valueOf(l));
            }
            DerOutputStream algid = new DerOutputStream();
            algid.putOID(new ObjectIdentifier("1.2.840.113549.1.3.1"));
            algid.write(DerValue.tag_Sequence, params);
            DerOutputStream privateKey = new DerOutputStream();
            privateKey.putInteger(x);
            DerOutputStream content = new DerOutputStream();
            // Order: version 0, the algorithm identifier, then x as an INTEGER wrapped in an OCTET
            // STRING, all inside one outer SEQUENCE.
            content.putInteger(BigInteger.ZERO);
            content.write(DerValue.tag_Sequence, algid);
            content.putOctetString(privateKey.toByteArray());
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, content);
            return out.toByteArray();
        } catch (IOException e) {
            // An encoding error yields null rather than an exception, so callers must handle a
            // null result.
            return null;
        }
    }
}

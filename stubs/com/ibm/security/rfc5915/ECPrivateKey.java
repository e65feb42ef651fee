/*
 * Stand-in for the platform's com.ibm.security.rfc5915.ECPrivateKey, which no registry serves:
 * the RFC 5915 structure ECPrivateKey ::= SEQUENCE { version 1, OCTET STRING privateKey,
 * [0] OID namedCurve OPTIONAL, [1] BIT STRING publicKey OPTIONAL }.
 */
package com.ibm.security.rfc5915;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;

public class ECPrivateKey {

    private static final byte TAG_CURVE = (byte) 0xA0;
    private static final byte TAG_PUBLIC_KEY = (byte) 0xA1;

    private final byte[] keyBytes;
    private ObjectIdentifier namedCurve;
    private byte[] publicKeyBytes;
    private final byte[] encoded;

    public ECPrivateKey(byte[] privateKey, ObjectIdentifier curve, byte[] publicKey) throws IOException {
        this.keyBytes = privateKey.clone();
        this.namedCurve = curve;
        this.publicKeyBytes = publicKey == null ? null : publicKey.clone();
        DerOutputStream content = new DerOutputStream();
        content.putInteger(BigInteger.ONE);
        content.putOctetString(keyBytes);
        if (curve != null) {
            DerOutputStream oid = new DerOutputStream();
            oid.putOID(curve);
            content.write(TAG_CURVE, oid);
        }
        if (publicKey != null) {
            DerOutputStream bits = new DerOutputStream();
            bits.putBitString(publicKey);
            content.write(TAG_PUBLIC_KEY, bits);
        }
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, content);
        this.encoded = out.toByteArray();
    }

    public ECPrivateKey(byte[] der) throws IOException {
        DerValue value = new DerValue(der);
        if (value.getTag() != DerValue.tag_Sequence || !BigInteger.ONE.equals(value.getData().getInteger())) {
            throw new IOException("Not an RFC 5915 ECPrivateKey");
        }
        keyBytes = value.getData().getOctetString();
        while (value.getData().available() != 0) {
            DerValue field = value.getData().getDerValue();
            if (field.getTag() == TAG_CURVE) {
                namedCurve = field.getData().getOID();
            } else if (field.getTag() == TAG_PUBLIC_KEY) {
                publicKeyBytes = field.getData().getBitString();
            } else {
                throw new IOException("Unknown field in ECPrivateKey");
            }
        }
        encoded = der.clone();
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    public byte[] getKeyBytes() {
        return keyBytes.clone();
    }

    public ObjectIdentifier getNamedCurve() {
        return namedCurve;
    }

    public byte[] getPublicKeyBytes() {
        return publicKeyBytes == null ? null : publicKeyBytes.clone();
    }
}

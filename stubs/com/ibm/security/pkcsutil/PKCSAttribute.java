/*
 * Stand-in for the platform's com.ibm.security.pkcsutil.PKCSAttribute, which no registry serves:
 * one PKCS#9 attribute, held as BouncyCastle's ASN.1 Attribute.
 */
package com.ibm.security.pkcsutil;

import com.ibm.security.util.ObjectIdentifier;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;

public class PKCSAttribute {

    private final Attribute attribute;

    /** An attribute whose value is an OCTET STRING, such as localKeyID. */
    public PKCSAttribute(ObjectIdentifier oid, byte[] value) {
        this(oid, new DEROctetString(value));
    }

    /** An attribute whose value is a BMPString, such as friendlyName. */
    public PKCSAttribute(ObjectIdentifier oid, String value) {
        this(oid, new DERBMPString(value));
    }

    private PKCSAttribute(ObjectIdentifier oid, ASN1Encodable value) {
        this.attribute = new Attribute(new ASN1ObjectIdentifier(oid.toString()), new DERSet(value));
    }

    public Attribute toASN1Structure() {
        return attribute;
    }
}

/*
 * Stand-in for the platform's com.ibm.security.pkcsutil.PKCSAttributes, which no registry serves:
 * a set of PKCS#9 attributes.
 */
package com.ibm.security.pkcsutil;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;

public class PKCSAttributes {

    private final PKCSAttribute[] attributes;

    public PKCSAttributes(PKCSAttribute[] attributes) {
        this.attributes = attributes.clone();
    }

    /**
     * A new set: these attributes and one more.
     */
    public PKCSAttributes addAttribute(PKCSAttribute attribute) {
        PKCSAttribute[] more = Arrays.copyOf(attributes, attributes.length + 1);
        more[attributes.length] = attribute;
        return new PKCSAttributes(more);
    }

    public ASN1Set toASN1Set() {
        ASN1Encodable[] values = new ASN1Encodable[attributes.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = attributes[i].toASN1Structure();
        }
        return new DERSet(values);
    }
}

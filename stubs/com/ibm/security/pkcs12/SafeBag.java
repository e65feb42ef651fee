/*
 * Stand-in for the platform's com.ibm.security.pkcs12.SafeBag, which no registry serves: a PKCS#12
 * safe bag with its attributes.
 */
package com.ibm.security.pkcs12;

import com.ibm.security.pkcsutil.PKCSAttributes;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.bouncycastle.pkcs.PKCS12SafeBag;

public class SafeBag {

    private final Object value;
    private final PKCSAttributes attributes;

    public SafeBag(ShroudedKeyBag bag, PKCSAttributes attributes) {
        this.value = bag.key;
        this.attributes = attributes;
    }

    public SafeBag(CertBag bag, PKCSAttributes attributes) {
        this.value = bag.certificate;
        this.attributes = attributes;
    }

    PKCS12SafeBag toSafeBag() throws IOException, GeneralSecurityException {
        return PFX.safeBag(value, attributes.toASN1Set());
    }
}

/*
 * Stand-in for the platform's com.ibm.security.pkcs12.CertBag, which no registry serves: the
 * certificate of a PKCS#12 certBag.
 */
package com.ibm.security.pkcs12;

import java.security.cert.Certificate;

public class CertBag {

    final Certificate certificate;

    public CertBag(Certificate certificate) {
        this.certificate = certificate;
    }
}

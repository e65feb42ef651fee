/*
 * Stand-in for the platform's com.ibm.security.x509.CertificateValidity, which no registry serves: the
 * validity period of a certificate.
 */
package com.ibm.security.x509;

import java.util.Date;

public class CertificateValidity {

    final Date notBefore;
    final Date notAfter;

    public CertificateValidity(Date notBefore, Date notAfter) {
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }
}

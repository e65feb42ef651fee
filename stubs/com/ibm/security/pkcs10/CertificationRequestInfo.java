/*
 * Stand-in for the platform's com.ibm.security.pkcs10.CertificationRequestInfo, which no registry
 * serves: the subject, public key and attributes of a PKCS#10 request.
 */
package com.ibm.security.pkcs10;

import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.x509.X500Name;

import java.security.PublicKey;

public class CertificationRequestInfo {

    final X500Name subject;
    final PublicKey key;
    final PKCSAttributes attributes;

    public CertificationRequestInfo(X500Name subject, PublicKey key, PKCSAttributes attributes) {
        this.subject = subject;
        this.key = key;
        this.attributes = attributes;
    }
}

/*
 * Stand-in for the platform's com.ibm.security.x509.CertificateSerialNumber, which no registry serves:
 * the serial number of a certificate.
 */
package com.ibm.security.x509;

import java.math.BigInteger;

public class CertificateSerialNumber {

    final BigInteger serial;

    public CertificateSerialNumber(int serial) {
        this.serial = BigInteger.valueOf(serial);
    }

    CertificateSerialNumber(BigInteger serial) {
        this.serial = serial;
    }
}

/*
 * Stand-in for the platform's com.ibm.security.x509.AlgIdRSA, which no registry serves:
 * the rsaEncryption AlgorithmIdentifier with NULL parameters.
 */
package com.ibm.security.x509;

public class AlgIdRSA extends AlgorithmId {

    public AlgIdRSA() {
        super(oid("1.2.840.113549.1.1.1"), new byte[] {0x05, 0x00});
    }
}

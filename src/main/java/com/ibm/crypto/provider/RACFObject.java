/*
 * Read-only view of one key ring record. No setter exists here, and the getters return the stored
 * arrays themselves rather than copies.
 */
package com.ibm.crypto.provider;

/**
 * One record of a RACF key ring, as the native RACF library hands it over: the certificate, its usage
 * and owner, and the private key when the record has one.
 */
class RACFObject {

    private byte[] cert;
    private int usage;
    private String certOwner;
    private int keyLength;
    private int keyType;
    private byte[] key;

    /** The DER encoding of the certificate, or null. */
    byte[] getCert() {
        return cert;
    }

    /** 2 for CERTAUTH, 8 for PERSONAL. */
    int getUsage() {
        return usage;
    }

    String getCertOwner() {
        return certOwner;
    }

    /** 0 when the record holds no private key. */
    int getKeyLength() {
        return keyLength;
    }

    /** 1 for a software key, 2 for ICSF, 3 for PCICC. */
    int getKeyType() {
        return keyType;
    }

    /** The PKCS#8 encoding of the private key. */
    byte[] getKey() {
        return key;
    }
}

/*
 * Plain serializable holder of one key ring entry; its fields are package-visible and have no
 * accessors or checks.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A private key entry of a RACF key ring: the key encrypted by KeyProtector.encryptWithMd5, its chain,
 * and the owner of the certificate when the entry came from RACF.
 */
class PrivateKeyEntryRACF implements Serializable {

    static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    byte[] protectedKey;
    Certificate[] chain;
}

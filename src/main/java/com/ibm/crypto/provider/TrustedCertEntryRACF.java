/*
 * Plain serializable holder whose package-private alias, owner, date and certificate fields are
 * accessed directly, with no checks or copying.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of a RACF key ring, with the owner of the certificate when the entry came
 * from RACF.
 */
class TrustedCertEntryRACF implements Serializable {

    static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    Certificate cert;
}

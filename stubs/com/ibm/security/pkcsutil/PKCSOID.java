/*
 * Stand-in for the platform's com.ibm.security.pkcsutil.PKCSOID, which no registry serves:
 * object identifiers of the PKCS standards.
 */
package com.ibm.security.pkcsutil;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

public final class PKCSOID {

    /** pbeWithSHAAnd3-KeyTripleDES-CBC, PKCS#12. */
    public static final ObjectIdentifier PBEWITHSHAAND3KEYTRIPLEDESCBC_OID = oid("1.2.840.113549.1.12.1.3");

    /** friendlyName, PKCS#9. */
    public static final ObjectIdentifier FRIENDLY_NAME_OID = oid("1.2.840.113549.1.9.20");

    /** localKeyID, PKCS#9. */
    public static final ObjectIdentifier LOCAL_KEY_ID_OID = oid("1.2.840.113549.1.9.21");

    private PKCSOID() {
    }

    private static ObjectIdentifier oid(String dotted) {
        try {
            return new ObjectIdentifier(dotted);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}

/*
 * Stand-in for the platform's com.ibm.security.x509.X509CertInfo, which no registry serves: the fields
 * of a certificate to be signed, by name: "serialNumber", "validity", "issuer", "subject", "key",
 * "algorithmID" and "extensions". Any other name is refused.
 */
package com.ibm.security.x509;

import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class X509CertInfo {

    private static final Set<String> NAMES =
        Set.of("serialNumber", "validity", "issuer", "subject", "key", "algorithmID", "extensions");

    private final Map<String, Object> fields = new HashMap<>();

    public void set(String name, Object value) throws CertificateException {
        if (!NAMES.contains(name)) {
            throw new CertificateException("No certificate field \"" + name + "\"");
        }
        fields.put(name, value);
    }

    public Object get(String name) throws CertificateException {
        if (!NAMES.contains(name)) {
            throw new CertificateException("No certificate field \"" + name + "\"");
        }
        return fields.get(name);
    }
}

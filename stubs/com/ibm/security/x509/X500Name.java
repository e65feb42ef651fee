/*
 * Stand-in for the platform's com.ibm.security.x509.X500Name, which no registry serves: an X.500
 * distinguished name, held as the JDK's X500Principal.
 */
package com.ibm.security.x509;

import java.io.IOException;
import javax.security.auth.x500.X500Principal;

public class X500Name {

    private final X500Principal principal;

    /**
     * A name from its string form, such as "CN=Duke, OU=Java, O=Oracle, L=Cupertino, ST=CA, C=US".
     */
    public X500Name(String dn) throws IOException {
        try {
            this.principal = new X500Principal(dn);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public X500Name(String commonName, String organizationUnit, String organizationName, String localityName,
        String stateName, String country) throws IOException {
        this("CN=" + escape(commonName) + ", OU=" + escape(organizationUnit) + ", O=" + escape(organizationName)
            + ", L=" + escape(localityName) + ", ST=" + escape(stateName) + ", C=" + escape(country));
    }

    // Escapes an attribute value as RFC 2253 asks.
    private static String escape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (",+\"\\<>;=".indexOf(c) >= 0 || (c == '#' || c == ' ') && i == 0 || c == ' ' && i == value.length() - 1) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public X500Principal asX500Principal() {
        return principal;
    }

    public String toString() {
        return principal.toString();
    }
}

/*
 * Stand-in for the platform's ibm.security.internal.interfaces.TlsMasterSecret, which no registry serves:
 * a TLS master secret with its protocol version.
 */
package ibm.security.internal.interfaces;

import javax.crypto.SecretKey;

public interface TlsMasterSecret extends SecretKey {

    int getMajorVersion();

    int getMinorVersion();
}

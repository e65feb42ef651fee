/*
 * Stand-in for the platform's ibm.security.internal.AEADBadTagException, which no registry serves:
 * the JDK's AEADBadTagException under the platform's name.
 */
package ibm.security.internal;

public class AEADBadTagException extends javax.crypto.AEADBadTagException {

    private static final long serialVersionUID = 1L;

    public AEADBadTagException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the platform's ibm.security.internal.spec.GCMParameterSpec, which no registry serves:
 * the JDK's GCMParameterSpec together with the additional authenticated data.
 */
package ibm.security.internal.spec;

public class GCMParameterSpec extends javax.crypto.spec.GCMParameterSpec {

    private byte[] aad;

    public GCMParameterSpec(int tLen, byte[] iv) {
        super(tLen, iv);
    }

    /**
     * The additional authenticated data, or null when unset.
     */
    public byte[] getAAD() {
        return aad == null ? null : aad.clone();
    }

    public void setAAD(byte[] aad) {
        this.aad = aad == null ? null : aad.clone();
    }
}

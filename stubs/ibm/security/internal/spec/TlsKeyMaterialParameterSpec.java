/*
 * Stand-in for the platform's ibm.security.internal.spec.TlsKeyMaterialParameterSpec, which no registry
 * serves: the inputs of the TLS key block derivation.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.SecretKey;

public class TlsKeyMaterialParameterSpec implements AlgorithmParameterSpec {

    private final SecretKey masterSecret;
    private final int majorVersion;
    private final int minorVersion;
    private final byte[] clientRandom;
    private final byte[] serverRandom;
    private final String cipherName;
    private final String cipherAlgorithm;
    private final int cipherKeyLength;
    private final int expandedCipherKeyLength;
    private final int ivLength;
    private final int macKeyLength;
    private final String prfHashAlg;
    private final int prfHashLength;
    private final int prfBlockSize;

    public TlsKeyMaterialParameterSpec(SecretKey masterSecret, int majorVersion, int minorVersion,
            byte[] clientRandom, byte[] serverRandom, String cipherName, String cipherAlgorithm,
            int cipherKeyLength, int expandedCipherKeyLength, int ivLength, int macKeyLength,
            String prfHashAlg, int prfHashLength, int prfBlockSize) {
        this.masterSecret = masterSecret;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.clientRandom = clientRandom.clone();
        this.serverRandom = serverRandom.clone();
        this.cipherName = cipherName;
        this.cipherAlgorithm = cipherAlgorithm;
        this.cipherKeyLength = cipherKeyLength;
        this.expandedCipherKeyLength = expandedCipherKeyLength;
        this.ivLength = ivLength;
        this.macKeyLength = macKeyLength;
        this.prfHashAlg = prfHashAlg;
        this.prfHashLength = prfHashLength;
        this.prfBlockSize = prfBlockSize;
    }

    public SecretKey getMasterSecret() {
        return masterSecret;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public byte[] getClientRandom() {
        return clientRandom.clone();
    }

    public byte[] getServerRandom() {
        return serverRandom.clone();
    }

    public String getCipherName() {
        return cipherName;
    }

    public String getCipherAlgorithm() {
        return cipherAlgorithm;
    }

    public int getCipherKeyLength() {
        return cipherKeyLength;
    }

    public int getExpandedCipherKeyLength() {
        return expandedCipherKeyLength;
    }

    public int getIvLength() {
        return ivLength;
    }

    public int getMacKeyLength() {
        return macKeyLength;
    }

    public String getPRFHashAlg() {
        return prfHashAlg;
    }

    public int getPRFHashLength() {
        return prfHashLength;
    }

    public int getPRFBlockSize() {
        return prfBlockSize;
    }
}

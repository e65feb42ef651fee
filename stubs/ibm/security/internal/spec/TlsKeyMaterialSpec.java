/*
 * Stand-in for the platform's ibm.security.internal.spec.TlsKeyMaterialSpec, which no registry serves:
 * the keys and IVs of a TLS key block, handed back as one SecretKey.
 */
package ibm.security.internal.spec;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class TlsKeyMaterialSpec implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final SecretKey clientMacKey;
    private final SecretKey serverMacKey;
    private final SecretKey clientCipherKey;
    private final IvParameterSpec clientIv;
    private final SecretKey serverCipherKey;
    private final IvParameterSpec serverIv;

    public TlsKeyMaterialSpec(SecretKey clientMacKey, SecretKey serverMacKey) {
        this(clientMacKey, serverMacKey, null, null, null, null);
    }

    public TlsKeyMaterialSpec(SecretKey clientMacKey, SecretKey serverMacKey, SecretKey clientCipherKey,
            IvParameterSpec clientIv, SecretKey serverCipherKey, IvParameterSpec serverIv) {
        this.clientMacKey = clientMacKey;
        this.serverMacKey = serverMacKey;
        this.clientCipherKey = clientCipherKey;
        this.clientIv = clientIv;
        this.serverCipherKey = serverCipherKey;
        this.serverIv = serverIv;
    }

    public String getAlgorithm() {
        return "TlsKeyMaterial";
    }

    // The key material has no single encoding.
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}

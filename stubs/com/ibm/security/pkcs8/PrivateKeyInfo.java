/*
 * Stand-in for the platform's com.ibm.security.pkcs8.PrivateKeyInfo, which no registry serves:
 * a private key in its PKCS#8 encoding; subclasses parse the key bits.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

public class PrivateKeyInfo implements PrivateKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] encodedKey;

    public PrivateKeyInfo() {
    }

    public PrivateKeyInfo(byte[] encoded) throws IOException {
        decode(encoded);
    }

    /**
     * Parses PrivateKeyInfo ::= SEQUENCE { version, AlgorithmIdentifier, OCTET STRING, ... }, then the key bits.
     */
    public void decode(byte[] encoded) throws IOException {
        DerValue info = new DerValue(encoded);
        if (info.getTag() != DerValue.tag_Sequence) {
            throw new IOException("PrivateKeyInfo is not a SEQUENCE");
        }
        if (info.getData().getInteger().intValue() > 1) {
            throw new IOException("Unknown PrivateKeyInfo version");
        }
        algid = AlgorithmId.parse(info.getData().getDerValue());
        key = info.getData().getOctetString();
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    public void encode() throws IOException {
        DerOutputStream content = new DerOutputStream();
        content.putInteger(BigInteger.ZERO);
        algid.encode(content);
        content.putOctetString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, content);
        encodedKey = out.toByteArray();
    }

    protected void parseKeyBits() throws IOException {
    }

    public byte[] getEncoded() {
        if (encodedKey == null) {
            try {
                encode();
            } catch (IOException e) {
                return null;
            }
        }
        return encodedKey.clone();
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }
}

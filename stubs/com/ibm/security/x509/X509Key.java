/*
 * Stand-in for the platform's com.ibm.security.x509.X509Key, which no registry serves:
 * a public key in its X.509 SubjectPublicKeyInfo encoding; subclasses parse the key bits.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

public class X509Key implements PublicKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] encodedKey;

    public X509Key() {
    }

    /**
     * Parses SubjectPublicKeyInfo ::= SEQUENCE { AlgorithmIdentifier, BIT STRING }, then the key bits.
     */
    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue spki = new DerValue(encoded);
            if (spki.getTag() != DerValue.tag_Sequence) {
                throw new IOException("SubjectPublicKeyInfo is not a SEQUENCE");
            }
            algid = AlgorithmId.parse(spki.getData().getDerValue());
            key = spki.getData().getBitString();
            if (spki.getData().available() != 0) {
                throw new IOException("Extra data in SubjectPublicKeyInfo");
            }
            encodedKey = encoded.clone();
            parseKeyBits();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    public void encode() throws IOException {
        DerOutputStream content = new DerOutputStream();
        algid.encode(content);
        content.putBitString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, content);
        encodedKey = out.toByteArray();
    }

    protected void parseKeyBits() throws IOException, InvalidKeyException {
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
        return "X.509";
    }
}

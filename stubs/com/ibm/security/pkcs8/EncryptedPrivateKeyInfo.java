/*
 * Stand-in for the platform's com.ibm.security.pkcs8.EncryptedPrivateKeyInfo, which no registry serves:
 * a PKCS#8 EncryptedPrivateKeyInfo; encryption and decryption are handed on to the JDK.
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class EncryptedPrivateKeyInfo {

    private final AlgorithmId algid;
    private final byte[] encryptedData;

    /**
     * Parses EncryptedPrivateKeyInfo ::= SEQUENCE { AlgorithmIdentifier, OCTET STRING }.
     */
    public EncryptedPrivateKeyInfo(byte[] der) throws IOException {
        DerValue value = new DerValue(der);
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("EncryptedPrivateKeyInfo is not a SEQUENCE");
        }
        algid = AlgorithmId.parse(value.getData().getDerValue());
        encryptedData = value.getData().getOctetString();
        if (value.getData().available() != 0) {
            throw new IOException("Extra data in EncryptedPrivateKeyInfo");
        }
    }

    public EncryptedPrivateKeyInfo(AlgorithmId algid, byte[] encryptedData) {
        this.algid = algid;
        this.encryptedData = encryptedData.clone();
    }

    /**
     * Encrypts the key with a password-based cipher of that name, from that provider (or any, when null).
     */
    public EncryptedPrivateKeyInfo(char[] password, PrivateKeyInfo key, String pbeAlgorithm, String provider)
            throws GeneralSecurityException, IOException {
        byte[] salt = new byte[20];
        new SecureRandom().nextBytes(salt);
        Cipher cipher = provider == null ? Cipher.getInstance(pbeAlgorithm) : Cipher.getInstance(pbeAlgorithm, provider);
        cipher.init(Cipher.ENCRYPT_MODE, passwordKey(password, pbeAlgorithm, provider), new PBEParameterSpec(salt, 2048));
        javax.crypto.EncryptedPrivateKeyInfo info =
            new javax.crypto.EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(key.getEncoded()));
        DerValue value = new DerValue(info.getEncoded());
        this.algid = AlgorithmId.parse(value.getData().getDerValue());
        this.encryptedData = info.getEncryptedData();
    }

    private static SecretKey passwordKey(char[] password, String pbeAlgorithm, String provider)
            throws GeneralSecurityException {
        SecretKeyFactory factory = provider == null
            ? SecretKeyFactory.getInstance(pbeAlgorithm) : SecretKeyFactory.getInstance(pbeAlgorithm, provider);
        return factory.generateSecret(new PBEKeySpec(password));
    }

    /**
     * Decrypts with the password and returns the PKCS#8 encoding of the key.
     */
    public byte[] decrypt(char[] password) throws GeneralSecurityException, IOException {
        javax.crypto.EncryptedPrivateKeyInfo info = new javax.crypto.EncryptedPrivateKeyInfo(encode());
        return info.getKeySpec(passwordKey(password, info.getAlgName(), null)).getEncoded();
    }

    public byte[] encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        encode(out);
        return out.toByteArray();
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream content = new DerOutputStream();
        algid.encode(content);
        content.putOctetString(encryptedData);
        out.write(DerValue.tag_Sequence, content);
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    public byte[] getEncryptedData() {
        return encryptedData.clone();
    }
}

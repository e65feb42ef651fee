/*
 * Stand-in for the platform's com.ibm.security.pkcs12.PFX, which no registry serves: a PKCS#12 file
 * (RFC 7292) of certificates and keys with friendlyName and localKeyID attributes, password privacy
 * and a password integrity MAC. Reading, writing, encryption and the MAC are handed on to
 * BouncyCastle's PKCS#12 classes.
 */
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class PFX {

    private static final Provider BC = new BouncyCastleProvider();

    // One bag: a Certificate, PrivateKeyInfo or EncryptedPrivateKeyInfo, with its attributes.
    static final class Bag {
        final Object value;
        final String friendlyName;
        final byte[] localKeyId;

        Bag(Object value, String friendlyName, byte[] localKeyId) {
            this.value = value;
            this.friendlyName = friendlyName;
            this.localKeyId = localKeyId;
        }

        PKCS12SafeBag toSafeBag() throws IOException, GeneralSecurityException {
            List<Attribute> attributes = new ArrayList<>();
            if (friendlyName != null) {
                attributes.add(new Attribute(PKCS12SafeBag.friendlyNameAttribute, new DERSet(new DERBMPString(friendlyName))));
            }
            if (localKeyId != null) {
                attributes.add(new Attribute(PKCS12SafeBag.localKeyIdAttribute, new DERSet(new DEROctetString(localKeyId))));
            }
            return safeBag(value, new DERSet(attributes.toArray(new ASN1Encodable[0])));
        }
    }

    /**
     * A safe bag of a Certificate (certBag), EncryptedPrivateKeyInfo (pkcs8ShroudedKeyBag) or
     * PrivateKeyInfo (keyBag), with its attributes.
     */
    static PKCS12SafeBag safeBag(Object value, ASN1Set attributes) throws IOException, GeneralSecurityException {
        ASN1ObjectIdentifier type;
        ASN1Encodable content;
        if (value instanceof Certificate) {
            type = PKCSObjectIdentifiers.certBag;
            content = new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(((Certificate) value).getEncoded()));
        } else if (value instanceof EncryptedPrivateKeyInfo) {
            type = PKCSObjectIdentifiers.pkcs8ShroudedKeyBag;
            content = org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(((EncryptedPrivateKeyInfo) value).encode());
        } else {
            type = PKCSObjectIdentifiers.keyBag;
            content = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(((PrivateKeyInfo) value).getEncoded());
        }
        return new PKCS12SafeBag(new org.bouncycastle.asn1.pkcs.SafeBag(type, content, attributes));
    }

    private PKCS12PfxPdu pdu;
    private List<Bag> bags;

    public PFX() {
        bags = new ArrayList<>();
    }

    public PFX(byte[] der) throws IOException {
        pdu = new PKCS12PfxPdu(der);
    }

    void setPdu(PKCS12PfxPdu pdu) {
        this.pdu = pdu;
    }

    PKCS12PfxPdu getPdu() {
        return pdu;
    }

    /**
     * Checks the password integrity MAC; a file without a MAC passes.
     */
    public boolean verifyMac(char[] password) throws IOException {
        try {
            return !pdu.hasMac()
                || pdu.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password);
        } catch (PKCSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void addShroudedKey(EncryptedPrivateKeyInfo key, String friendlyName, byte[] localKeyId) {
        bags.add(new Bag(key, friendlyName, localKeyId));
    }

    public void addPrivateKey(PrivateKey key, String friendlyName, byte[] localKeyId) throws IOException {
        bags.add(new Bag(new PrivateKeyInfo(key.getEncoded()), friendlyName, localKeyId));
    }

    public void addCertificate(Certificate certificate, String friendlyName, byte[] localKeyId) {
        bags.add(new Bag(certificate, friendlyName, localKeyId));
    }

    // The OID of a password-based cipher name, as the installed providers alias it.
    static ASN1ObjectIdentifier pbeOid(String pbeAlgorithm) throws NoSuchAlgorithmException {
        for (Provider provider : Security.getProviders()) {
            for (String key : provider.stringPropertyNames()) {
                if (key.startsWith("Alg.Alias.Cipher.OID.") && provider.getProperty(key).equalsIgnoreCase(pbeAlgorithm)) {
                    return new ASN1ObjectIdentifier(key.substring("Alg.Alias.Cipher.OID.".length()));
                }
            }
        }
        throw new NoSuchAlgorithmException("No password-based cipher named \"" + pbeAlgorithm + "\"");
    }

    static OutputEncryptor encryptor(String pbeAlgorithm, char[] password) throws GeneralSecurityException {
        try {
            return new JcePKCSPBEOutputEncryptorBuilder(pbeOid(pbeAlgorithm)).setProvider(BC).build(password);
        } catch (org.bouncycastle.operator.OperatorCreationException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    /**
     * Builds the file: the shrouded keys in plain content, the certificates and keys encrypted with the
     * named password-based cipher, all under a SHA-1 MAC keyed by the password.
     */
    public void protect(String pbeAlgorithm, char[] password) throws IOException, GeneralSecurityException {
        OutputEncryptor encryptor = encryptor(pbeAlgorithm, password);
        PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
        List<PKCS12SafeBag> secret = new ArrayList<>();
        for (Bag bag : bags) {
            PKCS12SafeBag safeBag = bag.toSafeBag();
            if (bag.value instanceof EncryptedPrivateKeyInfo) {
                builder.addData(safeBag);
            } else {
                secret.add(safeBag);
            }
        }
        if (!secret.isEmpty()) {
            builder.addEncryptedData(encryptor, secret.toArray(new PKCS12SafeBag[0]));
        }
        try {
            pdu = builder.build(new BcPKCS12MacCalculatorBuilder(), password);
        } catch (PKCSException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    public void encode(OutputStream out) throws IOException {
        out.write(pdu.getEncoded());
    }

    // The bags of the file, decrypted with the password the first time they are asked for.
    List<Bag> bags(char[] password) throws IOException, GeneralSecurityException {
        if (bags == null) {
            List<Bag> found = new ArrayList<>();
            CertificateFactory certificates = CertificateFactory.getInstance("X.509");
            try {
                for (ContentInfo info : pdu.getContentInfos()) {
                    PKCS12SafeBagFactory factory = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
                        ? new PKCS12SafeBagFactory(info, new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password))
                        : new PKCS12SafeBagFactory(info);
                    for (PKCS12SafeBag bag : factory.getSafeBags()) {
                        Object value = bag.getBagValue();
                        if (value instanceof X509CertificateHolder) {
                            byte[] der = ((X509CertificateHolder) value).getEncoded();
                            value = certificates.generateCertificate(new ByteArrayInputStream(der));
                        } else if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
                            value = new EncryptedPrivateKeyInfo(((PKCS8EncryptedPrivateKeyInfo) value).getEncoded());
                        } else if (value instanceof org.bouncycastle.asn1.pkcs.PrivateKeyInfo) {
                            value = new PrivateKeyInfo(((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) value).getEncoded());
                        } else {
                            continue;
                        }
                        String friendlyName = null;
                        byte[] localKeyId = null;
                        for (Attribute attribute : bag.getAttributes() == null ? new Attribute[0] : bag.getAttributes()) {
                            ASN1Encodable first = attribute.getAttrValues().getObjectAt(0);
                            if (attribute.getAttrType().equals(PKCS12SafeBag.friendlyNameAttribute)) {
                                friendlyName = ((ASN1String) first).getString();
                            } else if (attribute.getAttrType().equals(PKCS12SafeBag.localKeyIdAttribute)) {
                                localKeyId = ((ASN1OctetString) first).getOctets();
                            }
                        }
                        found.add(new Bag(value, friendlyName, localKeyId));
                    }
                }
            } catch (PKCSException e) {
                throw new IOException(e.getMessage(), e);
            }
            bags = found;
        }
        return bags;
    }

    @SuppressWarnings("unchecked")
    <T> T[] select(char[] password, Class<T> type, Predicate<Bag> filter, T[] empty)
        throws IOException, GeneralSecurityException {
        List<T> result = new ArrayList<>();
        for (Bag bag : bags(password)) {
            if (type.isInstance(bag.value) && filter.test(bag)) {
                result.add((T) bag.value);
            }
        }
        return result.toArray(empty);
    }

    private static Predicate<Bag> named(String friendlyName) {
        return bag -> friendlyName.equals(bag.friendlyName);
    }

    public String[] getFriendlyNames(char[] password) throws IOException, GeneralSecurityException {
        Set<String> names = new LinkedHashSet<>();
        for (Bag bag : bags(password)) {
            if (bag.friendlyName != null) {
                names.add(bag.friendlyName);
            }
        }
        return names.toArray(new String[0]);
    }

    public Certificate[] getCertificates(char[] password) throws IOException, GeneralSecurityException {
        return select(password, Certificate.class, bag -> true, new Certificate[0]);
    }

    public PrivateKeyInfo[] getPrivateKeys(char[] password) throws IOException, GeneralSecurityException {
        return select(password, PrivateKeyInfo.class, bag -> true, new PrivateKeyInfo[0]);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password) throws IOException, GeneralSecurityException {
        return select(password, EncryptedPrivateKeyInfo.class, bag -> true, new EncryptedPrivateKeyInfo[0]);
    }

    public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String friendlyName)
        throws IOException, GeneralSecurityException {
        return select(password, PrivateKeyInfo.class, named(friendlyName), new PrivateKeyInfo[0]);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String friendlyName)
        throws IOException, GeneralSecurityException {
        return select(password, EncryptedPrivateKeyInfo.class, named(friendlyName), new EncryptedPrivateKeyInfo[0]);
    }

    public Certificate[] getCertificatesByFriendlyName(char[] password, String friendlyName)
        throws IOException, GeneralSecurityException {
        return select(password, Certificate.class, named(friendlyName), new Certificate[0]);
    }

    public Certificate[] getCertificatesByLocalKeyId(char[] password, byte[] localKeyId)
        throws IOException, GeneralSecurityException {
        return select(password, Certificate.class, bag -> Arrays.equals(localKeyId, bag.localKeyId), new Certificate[0]);
    }

    // The bag holding a key with this encoding.
    private Bag bagOf(byte[] encoding, char[] password) throws IOException, GeneralSecurityException {
        for (Bag bag : bags(password)) {
            byte[] other = bag.value instanceof PrivateKeyInfo ? ((PrivateKeyInfo) bag.value).getEncoded()
                : bag.value instanceof EncryptedPrivateKeyInfo ? ((EncryptedPrivateKeyInfo) bag.value).encode() : null;
            if (Arrays.equals(encoding, other)) {
                return bag;
            }
        }
        return null;
    }

    public byte[] getLocalKeyIdOfPrivateKey(PrivateKeyInfo key, char[] password)
        throws IOException, GeneralSecurityException {
        Bag bag = bagOf(key.getEncoded(), password);
        return bag == null ? null : bag.localKeyId;
    }

    public byte[] getLocalKeyIdOfShroudedKey(EncryptedPrivateKeyInfo key, char[] password)
        throws IOException, GeneralSecurityException {
        Bag bag = bagOf(key.encode(), password);
        return bag == null ? null : bag.localKeyId;
    }

    public String getFriendlyNameOfShroudedKey(EncryptedPrivateKeyInfo key, char[] password)
        throws IOException, GeneralSecurityException {
        Bag bag = bagOf(key.encode(), password);
        return bag == null ? null : bag.friendlyName;
    }
}

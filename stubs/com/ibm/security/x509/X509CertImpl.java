/*
 * Stand-in for the platform's com.ibm.security.x509.X509CertImpl, which no registry serves: an X.509
 * certificate built from an X509CertInfo and signed with BouncyCastle's certificate builder, or read
 * from its encoding; the certificate methods hand on to the JDK's X509Certificate. get() knows the
 * names "info" and "algorithm" (the signature's AlgorithmId).
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509CertImpl extends X509Certificate {

    private static final long serialVersionUID = 1L;

    private final X509CertInfo info;
    private X509Certificate cert;

    public X509CertImpl(byte[] encoded) throws CertificateException {
        cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoded));
        info = new X509CertInfo();
        try {
            info.set("serialNumber", new CertificateSerialNumber(cert.getSerialNumber()));
            info.set("validity", new CertificateValidity(cert.getNotBefore(), cert.getNotAfter()));
            info.set("issuer", new com.ibm.security.x509.X500Name(cert.getIssuerX500Principal().getName()));
            info.set("subject", new com.ibm.security.x509.X500Name(cert.getSubjectX500Principal().getName()));
            info.set("key", cert.getPublicKey());
            info.set("algorithmID", signatureAlgorithm(cert));
            info.set("extensions", new X509CertificateHolder(encoded).getExtensions());
        } catch (IOException e) {
            throw new CertificateException(e.getMessage(), e);
        }
    }

    public X509CertImpl(X509CertInfo info) {
        this.info = info;
    }

    private static AlgorithmId signatureAlgorithm(X509Certificate cert) throws IOException {
        return new AlgorithmId(new ObjectIdentifier(cert.getSigAlgOID()), cert.getSigAlgParams());
    }

    public Object get(String name) throws CertificateException, IOException {
        if (name.equals("info")) {
            return info;
        }
        if (name.equals("algorithm") && cert != null) {
            return signatureAlgorithm(cert);
        }
        throw new CertificateException("No certificate attribute \"" + name + "\"");
    }

    /**
     * Signs the fields of the info with the key, by that signature algorithm, from that provider (or
     * any, when null).
     */
    public void sign(PrivateKey key, String sigAlg, String provider) throws CertificateException {
        try {
            CertificateValidity validity = (CertificateValidity) info.get("validity");
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                ((com.ibm.security.x509.X500Name) info.get("issuer")).asX500Principal(),
                ((CertificateSerialNumber) info.get("serialNumber")).serial, validity.notBefore, validity.notAfter,
                ((com.ibm.security.x509.X500Name) info.get("subject")).asX500Principal(), (PublicKey) info.get("key"));
            Extensions extensions = (Extensions) info.get("extensions");
            if (extensions != null) {
                for (org.bouncycastle.asn1.ASN1ObjectIdentifier oid : extensions.getExtensionOIDs()) {
                    Extension e = extensions.getExtension(oid);
                    builder.addExtension(oid, e.isCritical(), e.getParsedValue());
                }
            }
            JcaContentSignerBuilder signer = new JcaContentSignerBuilder(sigAlg);
            if (provider != null) {
                signer.setProvider(provider);
            }
            byte[] encoded = builder.build(signer.build(key)).getEncoded();
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (IOException | OperatorCreationException e) {
            throw new CertificateException(e.getMessage(), e);
        }
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    public int getVersion() {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    public Principal getIssuerDN() {
        return cert.getIssuerX500Principal();
    }

    public Principal getSubjectDN() {
        return cert.getSubjectX500Principal();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature() {
        return cert.getSignature();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
        NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    public String toString() {
        return cert.toString();
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }
}

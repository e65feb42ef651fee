/*
 * Stand-in for the platform's com.ibm.security.x509.CertAndKeyGen, which no registry serves: makes a
 * key pair and a self-signed certificate for it.
 */
package com.ibm.security.x509;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

public class CertAndKeyGen {

    private final String keyAlg;
    private final String sigAlg;
    private final String provider;
    private KeyPair pair;

    public CertAndKeyGen(String keyAlg, String sigAlg, String provider) {
        this.keyAlg = keyAlg;
        this.sigAlg = sigAlg;
        this.provider = provider;
    }

    public void generate(int keySize) throws GeneralSecurityException {
        KeyPairGenerator generator = provider == null
            ? KeyPairGenerator.getInstance(keyAlg) : KeyPairGenerator.getInstance(keyAlg, provider);
        generator.initialize(keySize);
        pair = generator.generateKeyPair();
    }

    public PrivateKey getPrivateKey() {
        return pair.getPrivate();
    }

    /**
     * A certificate of the public key, issued to and by that name, valid from now for that many seconds.
     */
    public X509Certificate getSelfCert(X500Name name, long validitySeconds) throws GeneralSecurityException {
        Date now = new Date();
        X509CertInfo info = new X509CertInfo();
        info.set("serialNumber", new CertificateSerialNumber(new BigInteger(63, new SecureRandom())));
        info.set("validity", new CertificateValidity(now, new Date(now.getTime() + validitySeconds * 1000)));
        info.set("issuer", name);
        info.set("subject", name);
        info.set("key", pair.getPublic());
        X509CertImpl cert = new X509CertImpl(info);
        cert.sign(pair.getPrivate(), sigAlg, provider);
        return cert;
    }
}

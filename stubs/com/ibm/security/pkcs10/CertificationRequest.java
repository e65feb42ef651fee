/*
 * Stand-in for the platform's com.ibm.security.pkcs10.CertificationRequest, which no registry serves:
 * a PKCS#10 certificate request, signed with BouncyCastle's request builder and printed as PEM.
 */
package com.ibm.security.pkcs10;

import java.io.IOException;
import java.io.PrintStream;
import java.security.PrivateKey;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CertificationRequest {

    private final CertificationRequestInfo info;
    private final String provider;
    private byte[] encoded;

    public CertificationRequest(CertificationRequestInfo info, String provider) {
        this.info = info;
        this.provider = provider;
    }

    /**
     * Signs the request with the key, by that signature algorithm.
     */
    public CertificationRequest sign(String sigAlg, PrivateKey key) throws IOException, OperatorCreationException {
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
            X500Name.getInstance(info.subject.asX500Principal().getEncoded()), info.key);
        if (info.attributes != null) {
            for (int i = 0; i < info.attributes.toASN1Set().size(); i++) {
                Attribute attribute = Attribute.getInstance(info.attributes.toASN1Set().getObjectAt(i));
                builder.addAttribute(attribute.getAttrType(), attribute.getAttributeValues());
            }
        }
        JcaContentSignerBuilder signer = new JcaContentSignerBuilder(sigAlg);
        if (provider != null) {
            signer.setProvider(provider);
        }
        encoded = builder.build(signer.build(key)).getEncoded();
        return this;
    }

    public void print(PrintStream out) {
        out.println("-----BEGIN NEW CERTIFICATE REQUEST-----");
        out.println(Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(encoded));
        out.println("-----END NEW CERTIFICATE REQUEST-----");
    }
}

/*
 * Stand-in for the platform's com.ibm.security.x509.AlgorithmId, which no registry serves:
 * an X.509 AlgorithmIdentifier (an OID and optional encoded parameters).
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.Provider;
import java.security.Security;

public class AlgorithmId {

    public static final ObjectIdentifier EC_oid = oid("1.2.840.10045.2.1");

    // Service types searched, in this order, for the JCA name of an OID.
    private static final String[] TYPES = {"KeyFactory", "Cipher", "Signature", "AlgorithmParameters",
        "MessageDigest", "Mac", "SecretKeyFactory", "KeyAgreement"};

    private final ObjectIdentifier algid;
    private byte[] encodedParams;
    private AlgorithmParameters algParams;

    static ObjectIdentifier oid(String dotted) {
        try {
            return new ObjectIdentifier(dotted);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public AlgorithmId(ObjectIdentifier oid) {
        this(oid, (byte[]) null);
    }

    public AlgorithmId(ObjectIdentifier oid, byte[] encodedParams) {
        this.algid = oid;
        this.encodedParams = encodedParams == null ? null : encodedParams.clone();
    }

    public AlgorithmId(ObjectIdentifier oid, AlgorithmParameters algParams) {
        this.algid = oid;
        this.algParams = algParams;
    }

    public AlgorithmId(String dottedOid, byte[] encodedParams) throws IOException {
        this(new ObjectIdentifier(dottedOid), encodedParams);
    }

    /**
     * Reads an AlgorithmIdentifier: SEQUENCE { OID, parameters OPTIONAL }.
     */
    public static AlgorithmId parse(DerValue value) throws IOException {
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("AlgorithmIdentifier is not a SEQUENCE");
        }
        ObjectIdentifier oid = value.getData().getOID();
        byte[] params = null;
        if (value.getData().available() != 0) {
            params = value.getData().getDerValue().toByteArray();
        }
        if (value.getData().available() != 0) {
            throw new IOException("Extra data in AlgorithmIdentifier");
        }
        return new AlgorithmId(oid, params);
    }

    public ObjectIdentifier getOID() {
        return algid;
    }

    /**
     * The encoded parameters, or null when there are none.
     */
    public byte[] getParameters() {
        if (encodedParams == null && algParams != null) {
            try {
                encodedParams = algParams.getEncoded();
            } catch (IOException e) {
                return null;
            }
        }
        return encodedParams == null ? null : encodedParams.clone();
    }

    /**
     * The parameters given, or those built from the encoded ones; null when there are none.
     */
    public AlgorithmParameters getAlgParameters() {
        if (algParams == null && encodedParams != null && encodedParams[0] != DerValue.tag_Null) {
            try {
                AlgorithmParameters params = AlgorithmParameters.getInstance(getName());
                params.init(encodedParams);
                algParams = params;
            } catch (Exception e) {
                return null;
            }
        }
        return algParams;
    }

    /**
     * The JCA name of the OID, as the installed providers know it, else the dotted form.
     */
    public String getName() {
        String dotted = algid.toString();
        for (Provider provider : Security.getProviders()) {
            for (String type : TYPES) {
                Provider.Service service = provider.getService(type, dotted);
                if (service != null) {
                    return service.getAlgorithm();
                }
            }
        }
        return dotted;
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream content = new DerOutputStream();
        content.putOID(algid);
        byte[] params = getParameters();
        if (params != null) {
            content.write(params);
        }
        out.write(DerValue.tag_Sequence, content);
    }

    public String toString() {
        return getName();
    }
}

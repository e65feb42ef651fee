package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class ECPrivateKey extends PrivateKeyInfo implements java.security.interfaces.ECPrivateKey, ECKey, Serializable {
    private ECParameterSpec params;
    private BigInteger s;
    private ECPublicKey publicKey = null;
    private byte[] publicKeyBytes = null;

    static final long serialVersionUID = -6195576206652962695L;

    private static final String[] strings;

    // Decodes the class's string table.
    static {
        String[] encoded = {"", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 60;
                        break;
                    case 3:
                        mask = 33;
                        break;
                    default:
                        mask = 32;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
    }

    //  This constructor creates the ECPrivateKey from the input
    //     encoding. It calls the parent constructor of its parent class
    // and then calls decode().
    public ECPrivateKey(byte[] encoding) throws InvalidKeyException {

        try {
            decode(encoding);
        } catch (IOException e) {
            throw new InvalidKeyException(e);
        }
    }

    // This constructor initializes the private key
    //   using the input private value "s" and the elliptic curve
    //   parameters.
    public ECPrivateKey(BigInteger s, ECParameterSpec params) throws InvalidKeyException, InvalidParameterSpecException {


        this(s, params, null);

    }

    // This constructor initializes the private key
    //   using the input private value "s", the elliptic curve
    //   parameters and a pre-calculated public key
    public ECPrivateKey(BigInteger s, ECParameterSpec params, ECPublicKey publicKey) throws InvalidKeyException, InvalidParameterSpecException {

        this.s = s;
        this.params = params;
        this.publicKey = publicKey;

        if (this.publicKey == null) {
            try {
                this.publicKey = ECPrivateKey.derivePublicKey(s, params);
            } catch (Exception e) {}
        }

        //Internal method calls elliptic curve parameter encoder
        AlgorithmParameters ec = ECPrivateKeyEncoding.toAlgorithmParameters(params);

        //set the private key object's algid variable
        this.algid = new AlgorithmId(AlgorithmId.EC_oid, ec);

        try {
            byte[] privateKeyBytes = ECPrivateKeyEncoding.toKeyBytes(s.toByteArray());

            ECNamedCurve curve = ECPrivateKeyEncoding.getNamedCurve(params);
            ObjectIdentifier curveID = null;

            if (curve != null)
                curveID = ECNamedCurve.getOIDFromName(curve.getName());

            byte[] publicKeyBytes = null;

            if (this.publicKey != null)
                publicKeyBytes = ECPrivateKeyEncoding.encodePoint(this.publicKey.getW(), params.getCurve());

            com.ibm.security.rfc5915.ECPrivateKey rfc5915ECPrivateKey = new com.ibm.security.rfc5915.ECPrivateKey(
                    privateKeyBytes,
                    curveID,
                    publicKeyBytes);

            //encode the private key object's key field
            this.key = rfc5915ECPrivateKey.getEncoded();

        } catch (IOException e) {
            throw new InvalidKeyException(e);

        }
    }

    // This constructor initializes the private key from an RFC 5915
    //   encoded key spec.
    public ECPrivateKey(RFC5915ECPrivateKeyEncodedKeySpec key) throws InvalidKeyException {

        try {
            //Parse the RFC5915 key
            com.ibm.security.rfc5915.ECPrivateKey rfc5915ECPrivateKey = new com.ibm.security.rfc5915.ECPrivateKey(key.getEncoded());

            this.key = key.getEncoded();
            this.s = new BigInteger(1, rfc5915ECPrivateKey.getKeyBytes());

            ObjectIdentifier curveID = rfc5915ECPrivateKey.getNamedCurve();

            if (curveID != null) {
                this.params = ECNamedCurve.getECParameterSpecForOID(curveID);
            } else {
                throw new InvalidKeyException(strings[4]);
            }

            this.publicKeyBytes = rfc5915ECPrivateKey.getPublicKeyBytes();

            this.algid = new AlgorithmId(AlgorithmId.EC_oid, ECPrivateKeyEncoding.toAlgorithmParameters(params));
        } catch (IOException e) {
            throw new InvalidKeyException(e);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidKeyException(e);
        }
    }

    // This method is called by the superclass's decode() method
    //    and performs the job of parsing the encoded private key.
    protected void parseKeyBits() throws IOException {

        try {
            //Get elliptic curve parameters from AlgorithmId class
            AlgorithmParameters ap = algid.getAlgParameters();

            if (ap != null) {
                params = ap.getParameterSpec(ECParameterSpec.class);
            } else {
                throw new IOException(strings[3]);
            }

            com.ibm.security.rfc5915.ECPrivateKey rfc5915EC = new com.ibm.security.rfc5915.ECPrivateKey(this.key);

            //Get the private value "s"
            this.s = new BigInteger(1, rfc5915EC.getKeyBytes());

            this.publicKeyBytes = rfc5915EC.getPublicKeyBytes();
        } catch (IOException e) {
            throw new IOException(strings[4]);
        } catch (InvalidParameterSpecException e) {
            throw new IOException(strings[4]);
        }
    }

    public BigInteger getS() {
        return s;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    public ECPublicKey getPublicKey() {
        //Decode the stored public key, or derive it from the private value
        if (this.publicKey == null) {
            if (publicKeyBytes != null) {
                try {
                    publicKey = new ECPublicKey(ECPrivateKeyEncoding.decodePoint(publicKeyBytes, params.getCurve()), params);
                } catch (Exception e) {}
            }
            if (publicKey == null) {
                try {
                    publicKey = ECPrivateKey.derivePublicKey(s, params);
                } catch (Exception e) {}
            }
            if (publicKey == null) {
                throw new RuntimeException(strings[5]);
            }
        }
        return this.publicKey;
    }

    // This method returns the DER-encoding of the private key.
    public byte[] getEncoded(java.lang.String format) {
        //depending on the requested format, return the parent's
        //    encoding or the key field
        if (format.equals(strings[1])) {
            return getEncoded();
        } else if (format.equals(strings[0])) {
            return this.key;
        } else {
            throw new InvalidParameterException(strings[2] + format);
        }
    }

    private static ECPublicKey derivePublicKey(BigInteger s, ECParameterSpec params) throws InvalidKeyException, InvalidParameterSpecException {
        //Calculate public key from private value and long term discrete base
        java.security.spec.ECPoint w = ECUtils.multiply(s, params.getGenerator(), params.getCurve());

        return new ECPublicKey(w, params);
    }
}

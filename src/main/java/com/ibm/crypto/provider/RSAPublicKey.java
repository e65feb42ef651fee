/*
 * Builds an X.509 public key from a modulus and public exponent or from an encoding. The first
 * constructor sets the two BigInteger fields directly; otherwise parseKeyBits sets them from the
 * key bits.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * An RSA public key: the key bits are RSAPublicKey ::= SEQUENCE { modulus, publicExponent }.
 */
final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey, Serializable {

    static final long serialVersionUID = 1L;

    private BigInteger modulus;
    private BigInteger publicExponent;

    RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.algid = new AlgIdRSA();
        try {
            DerOutputStream out = new DerOutputStream();
            // Each number becomes a DER INTEGER (tag 2) of BigInteger's two's-complement bytes, so
            // a modulus with its top bit set gains a leading zero byte.
            out.putSequence(new DerValue[] {new DerValue((byte) 2, modulus.toByteArray()),
                new DerValue((byte) 2, publicExponent.toByteArray())});
            this.key = out.toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    RSAPublicKey(byte[] encoded) throws InvalidKeyException {
        // decode can throw no checked exception other than InvalidKeyException, so nothing is
        // caught here.
        decode(encoded);
    }

    protected void parseKeyBits() throws InvalidKeyException {
        try {
            DerValue value = new DerValue(this.key);
            modulus = value.getData().getInteger();
            publicExponent = value.getData().getInteger();
            // Anything after the exponent makes the key bits invalid; parse errors surface as
            // InvalidKeyException carrying the parser's message.
            if (value.getData().available() != 0) {
                throw new IOException("Extra data in RSAPublicKey");
            }
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }
}

/*
 * Builds a PKCS#8 private key either from a modulus and private exponent or from an encoding.
 * parseKeyBits reads the same two numbers back from the key bits and skips the fields that are
 * written as zero.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * An RSA private key of modulus and private exponent only: a PKCS#1 RSAPrivateKey whose other fields
 * are 0.
 */
final class RSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateKey, Serializable {

    static final long serialVersionUID = 1L;

    private BigInteger modulus;
    private BigInteger privateExponent;

    RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) throws InvalidKeyException {
        this.modulus = modulus;
        this.privateExponent = privateExponent;
        this.algid = new AlgIdRSA();
        try {
            // Tag 2 is DER INTEGER, and BigInteger.toByteArray gives the minimal two's-complement
            // bytes that an INTEGER needs.
            DerValue zero = new DerValue((byte) 2, BigInteger.ZERO.toByteArray());
            DerOutputStream out = new DerOutputStream();
            // The field order is version, modulus, publicExponent, privateExponent, prime1,
            // prime2, exponent1, exponent2, coefficient; every field except the two stored numbers
            // is zero.
            out.putSequence(new DerValue[] {zero, new DerValue((byte) 2, modulus.toByteArray()), zero,
                new DerValue((byte) 2, privateExponent.toByteArray()), zero, zero, zero, zero, zero});
            this.key = out.toByteArray();
            // algid and key are both set before encode() runs.
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    RSAPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            decode(encoded);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    protected void parseKeyBits() throws IOException {
        DerValue value = new DerValue(this.key);
        // Reads in field order and discards the version and the public exponent; the fields after
        // the private exponent are not read.
        value.getData().getInteger();
        modulus = value.getData().getInteger();
        value.getData().getInteger();
        privateExponent = value.getData().getInteger();
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }
}

/*
 * Holds the four PBMParameter fields unchanged. The salt is copied both in and out, so the
 * caller's array and this object's array stay independent, and a null salt stays null.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of the password-based MAC of RFC 4210 (PBMParameter): salt, one-way function,
 * iteration count and MAC.
 */
public class PBMParameterSpec implements AlgorithmParameterSpec {

    private final byte[] salt;
    /**
     * The AlgorithmId values are stored and returned as passed, without copies.
     */
    private final AlgorithmId owf;
    private final int iterationCount;
    private final AlgorithmId mac;

    public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterationCount, AlgorithmId mac) {
        this.salt = salt == null ? null : salt.clone();
        this.owf = owf;
        this.iterationCount = iterationCount;
        this.mac = mac;
    }

    public byte[] getSalt() {
        return salt == null ? null : salt.clone();
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public AlgorithmId getOwf() {
        return owf;
    }

    public AlgorithmId getMac() {
        return mac;
    }
}

/*
 * Holds an RSA private key in Chinese remainder form and keeps its nine DER integers in step with
 * the inherited key bytes. One constructor takes eight numbers and treats any zero as absent.
 * completeCrtComponents then derives what is missing and puts the larger prime first, and the
 * constructor checks the key length, DER-encodes the numbers into key and calls encode. The other
 * constructor passes encoded bytes to the inherited decode, and parseKeyBits reads the integers
 * back from key in the same order. Error texts come from errorMessages, which the static
 * initializer fills once.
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

final class RSAPrivateCrtKey
extends com.ibm.security.pkcs8.PrivateKeyInfo implements java.security.interfaces.RSAPrivateCrtKey, Serializable
{
    static final long serialVersionUID = 4979297236007557055L;
    /**
     * Both constructors start this at zero; only parseKeyBits replaces it, with the value read
     * from the encoding.
     */
    private BigInteger version;
    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;
    /**
     * Slots in use: 0 for bytes left after the last integer, 1 as a prefix for any parse failure,
     * 2 for failures while completing components, and 3 for DER encoding failures.
     */
    private static final String[] errorMessages;

    public RSAPrivateCrtKey(final BigInteger modulus, final BigInteger privateExponent, final BigInteger publicExponent, final BigInteger primeP, final BigInteger primeQ, final BigInteger primeExponentP, final BigInteger primeExponentQ, final BigInteger crtCoefficient) throws InvalidKeyException {
        this.version = BigInteger.ZERO;
        this.algid = new AlgIdRSA();
        // A zero argument becomes null, which completeCrtComponents reads as missing, so a zero
        // modulus is recomputed from the primes. A null argument throws NullPointerException here,
        // before the try block.
        final byte[] modulus2 = (modulus.compareTo(BigInteger.ZERO) == 0) ? null : modulus.toByteArray();
        final byte[] privateExponent2 = (privateExponent.compareTo(BigInteger.ZERO) == 0) ? null : privateExponent.toByteArray();
        final byte[] publicExponent2 = (publicExponent.compareTo(BigInteger.ZERO) == 0) ? null : publicExponent.toByteArray();
        final byte[] primeP2 = (primeP.compareTo(BigInteger.ZERO) == 0) ? null : primeP.toByteArray();
        final byte[] primeQ2 = (primeQ.compareTo(BigInteger.ZERO) == 0) ? null : primeQ.toByteArray();
        final byte[] primeExponentP2 = (primeExponentP.compareTo(BigInteger.ZERO) == 0) ? null : primeExponentP.toByteArray();
        final byte[] primeExponentQ2 = (primeExponentQ.compareTo(BigInteger.ZERO) == 0) ? null : primeExponentQ.toByteArray();
        final byte[] crtCoefficient2 = (crtCoefficient.compareTo(BigInteger.ZERO) == 0) ? null : crtCoefficient.toByteArray();
        // The order here (n, d, e, p, q, dP, dQ, qInv) is the index contract with
        // completeCrtComponents. It differs from the DER order below, where e comes before d.
        final byte[][] components = { modulus2, privateExponent2, publicExponent2, primeP2, primeQ2, primeExponentP2, primeExponentQ2, crtCoefficient2 };
        try {
            // Any failure is rethrown as InvalidKeyException prefixed with errorMessages[2]. This
            // includes a NullPointerException when a prime or the public exponent is missing, and
            // an ArithmeticException from a value with no inverse.
            completeCrtComponents(components);
        }
        catch (Exception ex) {
            throw new InvalidKeyException(RSAPrivateCrtKey.errorMessages[2] + ex.getMessage());
        }
        // The fields come from the completed array, not from the arguments, so p and q may be
        // swapped relative to what the caller passed.
        this.modulus = new BigInteger(components[0]);
        this.privateExponent = new BigInteger(components[1]);
        this.publicExponent = new BigInteger(components[2]);
        this.primeP = new BigInteger(components[3]);
        this.primeQ = new BigInteger(components[4]);
        this.primeExponentP = new BigInteger(components[5]);
        this.primeExponentQ = new BigInteger(components[6]);
        this.crtCoefficient = new BigInteger(components[7]);
        // This check runs after completion, so it sees the derived modulus when none was given.
        RSAKeyFactory.checkRoundedKeyLength(this.modulus.bitLength(), this.publicExponent);
        try {
            // Tag 2 is DER INTEGER. The nine values follow the PKCS#1 RSAPrivateKey order, which
            // parseKeyBits reads back in the same sequence.
            final DerValue[] values = { new DerValue((byte) 2, this.version.toByteArray()), new DerValue((byte) 2, this.modulus.toByteArray()), new DerValue((byte) 2, this.publicExponent.toByteArray()), new DerValue((byte) 2, this.privateExponent.toByteArray()), new DerValue((byte) 2, this.primeP.toByteArray()), new DerValue((byte) 2, this.primeQ.toByteArray()), new DerValue((byte) 2, this.primeExponentP.toByteArray()), new DerValue((byte) 2, this.primeExponentQ.toByteArray()), new DerValue((byte) 2, this.crtCoefficient.toByteArray()) };
            final DerOutputStream derOutputStream = new DerOutputStream();
            derOutputStream.putSequence(values);
            this.key = derOutputStream.toByteArray();
            // encode is called only after both key and algid are set.
            this.encode();
        }
        catch (IOException ex2) {
            throw new InvalidKeyException(RSAPrivateCrtKey.errorMessages[3] + ex2.getMessage());
        }
    }
    
    public RSAPrivateCrtKey(final byte[] key) throws InvalidKeyException {
        this.version = BigInteger.ZERO;
        try {
            this.decode(key);
            // The check reads the modulus and publicExponent left by decoding. An IOException from
            // decoding or from the check is rethrown as InvalidKeyException, keeping only its
            // message.
            RSAKeyFactory.checkRoundedKeyLength(this.modulus.bitLength(), this.publicExponent);
        }
        catch (IOException ex) {
            throw new InvalidKeyException(ex.getMessage());
        }
    }
    
    public BigInteger getModulus() {
        return this.modulus;
    }
    
    public BigInteger getPrivateExponent() {
        return this.privateExponent;
    }
    
    public BigInteger getPublicExponent() {
        return this.publicExponent;
    }
    
    public BigInteger getPrimeP() {
        return this.primeP;
    }
    
    public BigInteger getPrimeQ() {
        return this.primeQ;
    }
    
    public BigInteger getPrimeExponentP() {
        return this.primeExponentP;
    }
    
    public BigInteger getPrimeExponentQ() {
        return this.primeExponentQ;
    }
    
    public BigInteger getCrtCoefficient() {
        return this.crtCoefficient;
    }
    
    protected void parseKeyBits() throws IOException {
        try {
            // Each getData().getInteger() call takes the next INTEGER from the sequence contents,
            // so the order of these fields must match the constructor's encoding.
            final DerValue derValue = new DerValue(this.key);
            this.version = derValue.getData().getInteger();
            this.modulus = derValue.getData().getInteger();
            this.publicExponent = derValue.getData().getInteger();
            this.privateExponent = derValue.getData().getInteger();
            this.primeP = derValue.getData().getInteger();
            this.primeQ = derValue.getData().getInteger();
            this.primeExponentP = derValue.getData().getInteger();
            this.primeExponentQ = derValue.getData().getInteger();
            this.crtCoefficient = derValue.getData().getInteger();
            // Bytes after the ninth integer are rejected. That IOException is caught just below
            // and rewrapped with errorMessages[1] as a prefix, like every other failure here.
            if (derValue.getData().available() != 0) {
                throw new IOException(RSAPrivateCrtKey.errorMessages[0]);
            }
        }
        catch (Exception ex) {
            throw new IOException(RSAPrivateCrtKey.errorMessages[1] + ex.getMessage());
        }
    }
    
    // Fills in missing CRT components (passed as null) and orders the primes so that p > q.
    private static void completeCrtComponents(final byte[][] encoded) {
        final BigInteger[] components = new BigInteger[8];
        for (int i = 0; i < 8; ++i) {
            if (encoded[i] != null) {
                // Magnitudes are read as unsigned values; missing entries stay null.
                components[i] = new BigInteger(1, encoded[i]);
            }
        }
        // Swapping the primes also swaps their exponents and drops qInv. A coefficient given for
        // the old order would be the inverse of the wrong prime, so it is recomputed below.
        if (components[3].compareTo(components[4]) < 0) {
            final BigInteger bigInteger = components[3];
            components[3] = components[4];
            components[4] = bigInteger;
            final BigInteger bigInteger2 = components[5];
            components[5] = components[6];
            components[6] = bigInteger2;
            components[7] = null;
        }
        // The derivation order matters. qInv and n need only the primes, d needs e and both
        // primes, and dP and dQ need d, so each step uses values that are already settled.
        if (components[7] == null) {
            components[7] = components[4].modInverse(components[3]);
        }
        if (components[0] == null) {
            components[0] = components[3].multiply(components[4]);
        }
        if (components[1] == null) {
            components[1] = components[2].modInverse(components[3].subtract(BigInteger.ONE).multiply(components[4].subtract(BigInteger.ONE)));
        }
        if (components[5] == null) {
            components[5] = components[1].mod(components[3].subtract(BigInteger.ONE));
        }
        if (components[6] == null) {
            components[6] = components[1].mod(components[4].subtract(BigInteger.ONE));
        }
        // Every slot is non-null at this point. toByteArray adds a leading zero byte when the top
        // bit is set, so the constructor's new BigInteger(byte[]) reads each value back as
        // positive.
        for (int j = 0; j < 8; ++j) {
            encoded[j] = components[j].toByteArray();
        }
    }
    
    // Decodes the XOR-masked message strings.
    static {
        final String[] errorMessages2 = new String[4];
        String s = "";
        int step = -1;
        String[] target = errorMessages2;
        int index = 0;
    Label_0003:
        while (true) {
            final String s2 = s;
            final char[] charArray = s2.toCharArray();
            // Each character is XORed with one of five masks picked by its position modulo 5, so a
            // given position always gets the same mask.
            for (int length = charArray.length, i = 0; i < length; ++i) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 95;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 105;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                charArray[i] ^= (char) mask;
            }
            // The text is interned, so equal texts share one String instance.
            final String intern = new String(charArray).intern();
            switch (step) {
                default: {
                    target[index] = intern;
                    target = errorMessages2;
                    index = 1;
                    s = "";
                    step = 0;
                    continue Label_0003;
                }
                case 0: {
                    target[index] = intern;
                    target = errorMessages2;
                    index = 2;
                    s = "";
                    step = 1;
                    continue Label_0003;
                }
                case 1: {
                    target[index] = intern;
                    target = errorMessages2;
                    index = 3;
                    s = "";
                    step = 2;
                    continue Label_0003;
                }
                case 2: {
                    target[index] = intern;
                    errorMessages = errorMessages2;
                }
            }
            break;
        }
    }
}

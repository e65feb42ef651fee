/*
 * Generates DSA key pairs for the KeyPairGenerator API. The initialize overloads record a key
 * size, a randomness source and, optionally, a domain parameter set (p, q, g). generateKeyPair
 * turns that state into a key pair. If no parameter set is held at generation time, one is taken
 * from DSAParameterGenerator's fixed tables for 512, 768, 1024 or 2048 bits, or freshly generated
 * for any other allowed size. Each initialize call overwrites the fields that earlier calls set.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator
extends KeyPairGenerator
implements java.security.interfaces.DSAKeyPairGenerator {

    /**
     * Bit length of p. It is accepted only in 512..2048 in steps of 64, and it picks both the
     * fixed parameter table and the size of q used for the private value.
     */
    private int keySize = 2048;
    /**
     * Stays null until a caller supplies a source or generateKeyPair fills one in.
     */
    private SecureRandom random;
    /**
     * Null means parameters are resolved from keySize when the next pair is generated.
     */
    private DSAParameterSpec paramSpec;
    /**
     * Holds eight text entries, filled by the static block below before any constructor runs.
     */
    private static final String[] strings;

    /**
     * Registers under the algorithm name in slot 5, then takes the 2048-bit default with no random
     * source and no parameters, so both are resolved lazily.
     */
    public DSAKeyPairGenerator() {
        super(strings[5]);
        initialize(2048, null);
    }

    /**
     * Stores the spec as given and leaves keySize unchanged.
     */
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        this.paramSpec = (DSAParameterSpec)params;
        this.random = random;
    }

    public void initialize(int keysize, SecureRandom random) {
        // For example, 1088 passes (17 × 64) and later takes the generated-parameters branch,
        // while 1000 fails because 1000 % 64 = 40.
        if (keysize < 512 || keysize > 2048 || keysize % 64 != 0) {
            throw new InvalidParameterException(strings[3]);
        }
        this.keySize = keysize;
        this.random = random;
        this.paramSpec = null;
    }

    public void initialize(int keysize, boolean random, SecureRandom param) {
        if (keysize < 512 || keysize > 2048 || keysize % 64 != 0) {
            throw new InvalidParameterException(strings[3]);
        }
        this.keySize = keysize;
        this.random = param;
        // True defers parameter selection to generateKeyPair. False resolves the parameters
        // immediately from keySize.
        if (random) {
            this.paramSpec = null;
        } else {
            this.setDefaultParams();
            if (this.paramSpec == null) {
                throw new InvalidParameterException(strings[4]);
            }
        }
    }

    public void initialize(DSAParams parameters, SecureRandom random) {
        if (parameters == null) {
            throw new InvalidParameterException(strings[6]);
        }
        DSAParameterSpec newParamSpec = new DSAParameterSpec(parameters.getP(), parameters.getQ(), parameters.getG());
        // The key size is derived from p, so a 1024-bit p sets keySize to 1024 and must pass the
        // same range check.
        int newKeySize = parameters.getP().bitLength();
        if (newKeySize < 512 || newKeySize > 2048 || newKeySize % 64 != 0) {
            throw new InvalidParameterException(strings[3]);
        }
        this.keySize = newKeySize;
        this.paramSpec = newParamSpec;
        this.random = random;
    }

    private static final BigInteger TWO = BigInteger.valueOf(2L);

    /**
     * Draws two random numbers of q's byte size, adds them modulo 2^qSizeInBits, hashes the sum
     * and reduces the digest mod q.
     */
    private BigInteger generatePrivateValue() {
        int qSizeInBits;
        String messageDigestAlgorithm;
        // With 2048 bits, the random values are 256 bits (32 bytes each). Any other size uses 160
        // bits (20 bytes each) and a different digest.
        if (this.keySize == 2048) {
            qSizeInBits = 256;
            messageDigestAlgorithm = strings[1];
        } else {
            qSizeInBits = 160;
            messageDigestAlgorithm = strings[2];
        }
        int exp = qSizeInBits;
        int randomBytes = qSizeInBits / 8;
        byte[] temp = new byte[randomBytes];
        this.random.nextBytes(temp);
        byte[] temp2 = new byte[randomBytes];
        this.random.nextBytes(temp2);
        // Each draw is below 2^256, so the sum is below 2^257, and the mod folds it back under
        // 2^256. toByteArray is two's complement, so a result with its top bit set yields 33
        // bytes, leading zero included, and all of them are hashed.
        temp = new BigInteger(1, temp).add(new BigInteger(1, temp2)).mod(TWO.pow(exp)).toByteArray();
        MessageDigest messageDigest = null;
        try {
            // A missing algorithm or provider is rethrown unchecked, because generateKeyPair
            // declares no checked exceptions.
            messageDigest = MessageDigest.getInstance(messageDigestAlgorithm, strings[0]);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
        messageDigest.update(temp, 0, temp.length);
        temp = messageDigest.digest();
        // The result lies in 0..q-1.
        return new BigInteger(1, temp).mod(this.paramSpec.getQ());
    }

    /**
     * Computes y = g^x mod p. For instance, g = 2, x = 3, p = 7 gives 8 mod 7 = 1.
     */
    private BigInteger computePublicValue(BigInteger privateValue) {
        return this.paramSpec.getG().modPow(privateValue, this.paramSpec.getP());
    }

    public KeyPair generateKeyPair() {
        // Parameters must exist before the private value is reduced by q.
        if (this.paramSpec == null) {
            this.setDefaultParams();
        }
        // If no source was supplied, the generator asks for the algorithm named in slot 7 and
        // falls back to the default SecureRandom constructor if that name is unavailable.
        if (this.random == null) {
            try {
                this.random = SecureRandom.getInstance(strings[7]);
            }
            catch (NoSuchAlgorithmException e) {
                this.random = new SecureRandom();
            }
        }
        // The private value is computed first because the public value is derived from it.
        BigInteger privateValue = this.generatePrivateValue();
        DSAPrivateKey privateKey = null;
        // If a key constructor throws, the exception is dropped and that key stays null in the
        // returned pair.
        try {
            privateKey = new DSAPrivateKey(privateValue, this.paramSpec.getP(), this.paramSpec.getQ(), this.paramSpec.getG());
        }
        catch (Exception exception) {}
        BigInteger publicValue = this.computePublicValue(privateValue);
        DSAPublicKey publicKey = null;
        try {
            publicKey = new DSAPublicKey(publicValue, this.paramSpec.getP(), this.paramSpec.getQ(), this.paramSpec.getG());
        }
        catch (Exception exception) {}
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Selects parameters by keySize. The four table sizes reuse precomputed values, and every
     * other size runs a parameter generator, which can be slow for large sizes.
     */
    private void setDefaultParams() {
        switch (this.keySize) {
            case 512: {
                this.paramSpec = new DSAParameterSpec(DSAParameterGenerator.p512, DSAParameterGenerator.q512, DSAParameterGenerator.g512);
                break;
            }
            case 768: {
                this.paramSpec = new DSAParameterSpec(DSAParameterGenerator.p768, DSAParameterGenerator.q768, DSAParameterGenerator.g768);
                break;
            }
            case 1024: {
                this.paramSpec = new DSAParameterSpec(DSAParameterGenerator.p1024, DSAParameterGenerator.q1024, DSAParameterGenerator.g1024);
                break;
            }
            case 2048: {
                this.paramSpec = new DSAParameterSpec(DSAParameterGenerator.p2048, DSAParameterGenerator.q2048, DSAParameterGenerator.g2048);
                break;
            }
            // Reached for sizes such as 576 or 1088. Fresh parameters are generated from the
            // current random field.
            default: {
                AlgorithmParameterGenerator dsaParameterGenerator = null;
                try {
                    dsaParameterGenerator = AlgorithmParameterGenerator.getInstance(strings[5], strings[0]);
                }
                catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e.getMessage());
                }
                catch (NoSuchProviderException e) {
                    throw new RuntimeException(e.getMessage());
                }
                dsaParameterGenerator.init(this.keySize, this.random);
                AlgorithmParameters params = dsaParameterGenerator.generateParameters();
                try {
                    this.paramSpec = params.getParameterSpec(DSAParameterSpec.class);
                }
                catch (InvalidParameterSpecException e) {
                    // Failing to read back a DSAParameterSpec is treated as unrecoverable.
                    throw new Error();
                }
            }
        }
    }

    // Decodes the obfuscated string table
    static {
        // All entries are written into this one array, which is published to strings only after
        // the last slot is set.
        String[] stringArray = new String[8];
        String[] stringArray2 = stringArray;
        String string = "";
        int n = -1;
        while (true) {
            int n2 = n;
            int n3 = 0;
            char[] cArray = string.toCharArray();
            int n4 = cArray.length;
            char[] cArray2 = cArray;
            while (n4 > n3) {
                char[] cArray3 = cArray2;
                int n5 = n3;
                // Each character is XORed with the key character at position n3 mod 5, so the key
                // repeats every five characters.
                cArray3[n5] = (char)(cArray3[n5] ^ "/k\ny%".charAt(n3 % 5));
                ++n3;
            }
            string = new String(cArray2).intern();
            // n2 is the pass number. Pass -1 hits default and fills slot 0. Passes 0 to 5 fill
            // slots 1 to 6 and advance n. Pass 6 fills slot 7 and publishes the array. That makes
            // eight passes in all.
            switch (n2) {
                case 0: {
                    stringArray2[1] = string;
                    stringArray2 = stringArray;
                    string = "";
                    n = 1;
                    continue;
                }
                case 1: {
                    stringArray2[2] = string;
                    stringArray2 = stringArray;
                    string = "";
                    n = 2;
                    continue;
                }
                case 2: {
                    stringArray2[3] = string;
                    stringArray2 = stringArray;
                    string = "";
                    n = 3;
                    continue;
                }
                case 3: {
                    stringArray2[4] = string;
                    stringArray2 = stringArray;
                    string = "";
                    n = 4;
                    continue;
                }
                case 4: {
                    stringArray2[5] = string;
                    stringArray2 = stringArray;
                    string = "";
                    n = 5;
                    continue;
                }
                case 5: {
                    stringArray2[6] = string;
                    stringArray2 = stringArray;
                    string = "";
                    n = 6;
                    continue;
                }
                // The final pass leaves the switch with break, and the break after the switch then
                // ends the outer loop.
                case 6: {
                    stringArray2[7] = string;
                    strings = stringArray;
                    break;
                }
                default: {
                    stringArray2[0] = string;
                    stringArray2 = stringArray;
                    string = "";
                    n = 0;
                    continue;
                }
            }
            break;
        }
    }
}

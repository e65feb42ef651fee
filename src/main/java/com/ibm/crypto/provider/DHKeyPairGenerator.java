/*
 * Generates Diffie-Hellman key pairs: initialize picks a prime size or an explicit group spec, and
 * generateKeyPair resolves whatever is still unset before drawing the private exponent. Missing
 * groups come from fixed primes and generators held by DSAParameterGenerator for 512, 768, 1024
 * and 2048 bits, and are generated freshly through DHParameterGenerator for any other accepted
 * size. The resolved random source, private length and group are stored in fields, so later calls
 * on the same instance reuse them. initialize(int) clears the group and private length again.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

public final class DHKeyPairGenerator extends KeyPairGeneratorSpi {

    /**
     * Without initialize, generation uses a 1024-bit group and a random source looked up on first
     * use.
     */
    public DHKeyPairGenerator()
    {
        keySize = 1024;
        params = null;
    }

    @Override
    public void initialize(int keysize, SecureRandom securerandom)
    {
        // Accepted sizes are multiples of 64 from 256 to 2048; for example 512 and 576 pass, while
        // 520 (remainder 8) fails.
        if(keysize < 256 || keysize > 2048 || keysize % 64 != 0)
        {
            throw new InvalidParameterException(strings[0]);
        } else
        {
            keySize = keysize;
            // Zeroing privateLength and params makes generateKeyPair derive both from the new
            // size.
            privateLength = 0;
            random = securerandom;
            params = null;
            return;
        }
    }

    @Override
    public void initialize(AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
        throws InvalidAlgorithmParameterException
    {
        if(!(algorithmparameterspec instanceof DHParameterSpec))
        {
            throw new InvalidAlgorithmParameterException(strings[2]);
        } else
        {
            params = (DHParameterSpec)algorithmparameterspec;
            // The prime's bit length becomes the key size and must meet the same 256 to 2048,
            // multiple-of-64 rule.
            keySize = params.getP().bitLength();
            if(keySize < 256 || keySize > 2048 || keySize % 64 != 0)
            {
                throw new InvalidAlgorithmParameterException(strings[3]);
            } else
            {
                // An l of 0 means no private length was given, so generateKeyPair derives one; a
                // nonzero l may equal the prime size but not exceed it.
                privateLength = params.getL();
                random = securerandom;
                if(privateLength != 0 && privateLength > keySize)
                    throw new InvalidAlgorithmParameterException(strings[1]);
                else
                    return;
            }
        }
    }

    @Override
    public KeyPair generateKeyPair()
    {
        if(random == null)
            try {
                random = SecureRandom.getInstance(strings[4], strings[5]);
            } catch(NoSuchProviderException e) { 
            } catch(NoSuchAlgorithmException e) { }
        // The default private length is half the key size, raised to 384 but never past keySize -
        // 1. For example, 1024 gives 512, 512 gives 256 then 384, and 256 gives 128 then min(384,
        // 255) = 255.
        if(privateLength <= 0)
        {
            privateLength = keySize >> 1;
            if(privateLength < 384)
                privateLength = Math.min(384, keySize - 1);
        }
        // Any size other than the four fixed ones gets a new group whose exponent size is
        // privateLength; a checked failure there is rethrown unchecked, keeping only its message.
        if(params == null)
            switch(keySize)
            {
            case 512: 
                params = new DHParameterSpec(DSAParameterGenerator.p512, DSAParameterGenerator.g512);
                break;

            case 1024: 
                params = new DHParameterSpec(DSAParameterGenerator.p1024, DSAParameterGenerator.g1024);
                break;

            case 768: 
                params = new DHParameterSpec(DSAParameterGenerator.p768, DSAParameterGenerator.g768);
                break;

            case 2048: 
                params = new DHParameterSpec(DSAParameterGenerator.p2048, DSAParameterGenerator.g2048);
                break;

            default:
                try {
                    DHGenParameterSpec dhgenparameterspec = new DHGenParameterSpec(keySize, privateLength);
                    DHParameterGenerator dhparametergenerator = new DHParameterGenerator();
                    dhparametergenerator.engineInit(dhgenparameterspec, random);
                    AlgorithmParameters algorithmparameters = dhparametergenerator.engineGenerateParameters();
                    params = algorithmparameters.getParameterSpec(DHParameterSpec.class);
                } catch(Exception exception) {
                    throw new RuntimeException(exception.getMessage());
                }
                break;
            }
        BigInteger p = params.getP();
        BigInteger g = params.getG();
        // Rejection sampling keeps a candidate of privateLength random bits only if its top bit is
        // set and it lies in 1..p-2. With 384 bits and a 1024-bit p the range bound never rejects,
        // so about half of the draws pass on the top-bit test alone.
        BigInteger maxExponent = p.subtract(BigInteger.valueOf(2L));
        BigInteger x;
        do
            x = new BigInteger(privateLength, random);
        while(x.compareTo(BigInteger.ONE) < 0 || x.compareTo(maxExponent) > 0 || x.bitLength() != privateLength);
        // The public value is g^x mod p, and both keys record p, g and the private length. A
        // constructor's InvalidKeyException becomes a RuntimeException.
        BigInteger y = g.modPow(x, p);
        try {
            DHPublicKey dhpublickey = new DHPublicKey(y, p, g, privateLength);
            DHPrivateKey dhprivatekey = new DHPrivateKey(x, p, g, privateLength);
            return new KeyPair(dhpublickey, dhprivatekey);
        } catch(InvalidKeyException invalidkeyexception) {
            throw new RuntimeException(invalidkeyexception.getMessage());
        }
    }

    /**
     * Prime size in bits; when params is null it also selects a fixed group or triggers
     * generation.
     */
    private int keySize;
    /**
     * Private exponent length in bits; a value of 0 or less means generateKeyPair derives it.
     */
    private int privateLength;
    private DHParameterSpec params;
    private SecureRandom random;
    private static final String strings[];
    static 
    {
        String as[] = {
            "", "", "", "", "", ""
        };
        // Each entry is XOR-decoded with a repeating five-value mask.
        for(int j = 0; j < as.length; j++)
        {
            char ac[] = as[j].toCharArray();
            for(int k = 0; k < ac.length; k++)
            {
                int mask;
                switch(k % 5)
                {
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 87;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 81;
                    break;
                default:
                    mask = 122;
                    break;
                }
                ac[k] ^= mask;
            }
            as[j] = (new String(ac)).intern();
        }
        strings = as;
    }
}

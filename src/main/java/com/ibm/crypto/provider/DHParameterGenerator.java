/*
 * Produces Diffie-Hellman group parameters by asking a parameter generator, looked up by names
 * from the decoded table, for a prime of the requested size. It then copies that generator's p and
 * g into a DHParameterSpec carrying the chosen exponent size. Either engineInit variant sets the
 * prime size, but only the spec variant sets the exponent size, and engineGenerateParameters fills
 * in defaults for anything left unset. The result is an AlgorithmParameters object, also obtained
 * by table names, initialised with that spec.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

public final class DHParameterGenerator extends AlgorithmParameterGeneratorSpi {

    /**
     * exponentSize starts at 0, which engineGenerateParameters treats as unset.
     */
    public DHParameterGenerator()
    {
        primeSize = 1024;
    }

    @Override
    protected void engineInit(int size, SecureRandom securerandom)
    {
        // Same rule as the key pair generator: a multiple of 64 from 256 to 2048; a previously set
        // exponent size is kept.
        if(size < 256 || size > 2048 || size % 64 != 0)
        {
            throw new InvalidParameterException(strings[8]);
        } else
        {
            primeSize = size;
            random = securerandom;
            return;
        }
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
        throws InvalidAlgorithmParameterException
    {
        if(!(algorithmparameterspec instanceof DHGenParameterSpec))
            throw new InvalidAlgorithmParameterException(strings[7]);
        DHGenParameterSpec dhgenparameterspec = (DHGenParameterSpec)algorithmparameterspec;
        // The prime size is range-checked as in engineInit(int), and the exponent size must lie in
        // 1..primeSize-1, so with a 512-bit prime 384 passes and 512 fails.
        primeSize = dhgenparameterspec.getPrimeSize();
        if(primeSize < 256 || primeSize > 2048 || primeSize % 64 != 0)
        {
            throw new InvalidAlgorithmParameterException(strings[4]);
        } else
        {
            exponentSize = dhgenparameterspec.getExponentSize();
            if(exponentSize <= 0)
                throw new InvalidAlgorithmParameterException(strings[6]);
            if(exponentSize >= primeSize)
                throw new InvalidAlgorithmParameterException(strings[5]);
            else
                return;
        }
    }

    @Override
    protected AlgorithmParameters engineGenerateParameters()
    {
        AlgorithmParameters algorithmparameters = null;
        // An unset exponent size defaults to primeSize - 1, for example 1023 for the default
        // 1024-bit prime, so it is always positive below.
        if(exponentSize == 0)
            exponentSize = primeSize - 1;
        // A missing random source is looked up by a table name, with a default SecureRandom as the
        // fallback if that algorithm is unavailable.
        if(random == null)
            try {
                random = SecureRandom.getInstance(strings[1]);
            } catch(NoSuchAlgorithmException e) {
                random = new SecureRandom();
            }
        try {
            // The underlying generator is given only the prime size and random source. Its result
            // is read back as a DSAParameterSpec, and only p and g are copied into the DH spec, so
            // q is dropped.
            AlgorithmParameterGenerator algorithmparametergenerator = AlgorithmParameterGenerator.getInstance(strings[0], strings[3]);
            algorithmparametergenerator.init(primeSize, random);
            AlgorithmParameters dsaParameters = algorithmparametergenerator.generateParameters();
            DSAParameterSpec dsaparameterspec = dsaParameters.getParameterSpec(DSAParameterSpec.class);
            DHParameterSpec dhparameterspec;
            if(exponentSize > 0)
                dhparameterspec = new DHParameterSpec(dsaparameterspec.getP(), dsaparameterspec.getG(), exponentSize);
            else
                dhparameterspec = new DHParameterSpec(dsaparameterspec.getP(), dsaparameterspec.getG());
            // Lookup and conversion failures are rethrown as RuntimeException with only their
            // message, so callers such as DHKeyPairGenerator see an unchecked error.
            algorithmparameters = AlgorithmParameters.getInstance(strings[2], strings[3]);
            algorithmparameters.init(dhparameterspec);
        } catch(InvalidParameterSpecException invalidparameterspecexception) {
            throw new RuntimeException(invalidparameterspecexception.getMessage());
        } catch(NoSuchAlgorithmException nosuchalgorithmexception) {
            throw new RuntimeException(nosuchalgorithmexception.getMessage());
        } catch(NoSuchProviderException nosuchproviderexception) {
            throw new RuntimeException(nosuchproviderexception.getMessage());
        } 
        return algorithmparameters;
    }

    /**
     * Requested prime size in bits; the default is 1024.
     */
    private int primeSize;
    /**
     * Private exponent size in bits; 0 means unset.
     */
    private int exponentSize;
    private SecureRandom random;
    private static final String strings[];
    static 
    {
        String as[] = {
            "", "", "", "", "", "", "", "", ""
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
                    mask = 90;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 9;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 39;
                    break;
                }
                ac[k] ^= mask;
            }
            as[j] = (new String(ac)).intern();
        }
        strings = as;
    }
}

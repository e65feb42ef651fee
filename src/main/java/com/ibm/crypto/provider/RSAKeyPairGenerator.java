/*
 * Generates RSA key pairs. The initialize methods check and store a key size, public exponent and
 * random source, and generateKeyPair uses them to search for two primes and build a public key and
 * a CRT private key. Checking is done by RSAKeyFactory.checkKeyLengths, so the 512-bit floor and
 * the MAX_MODLEN ceiling match those of the key factory. If initialize is never called, a pair is
 * generated with 2048 bits, exponent F4 and a random source created on first use. Messages and the
 * random algorithm name come from the strings table filled when the class loads.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * This class generates public/private keys for the RSA algorithm.
 */
public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi
{
    /**
     * Modulus size in bits; every initialize path requires a multiple of 8, so each prime gets
     * exactly half.
     */
    private int keySize = 2048;
    /**
     * Null until initialize runs; generateKeyPair then falls back to F4.
     */
    private BigInteger publicExponent;
    /**
     * Null means generateKeyPair creates a source on demand; a null passed to initialize is stored
     * as given.
     */
    java.security.SecureRandom random = null;

    /**
     * Initialize the key pair generator for the given key size and source of
     * randomness, using the public exponent RSAKeyGenParameterSpec.F4.
     *
     * @param keysize The desired key length in bits.
     * @param random A cryptographically strong random number generator.
     * @exception java.security.InvalidParameterException If the key size is
     * not a multiple of 8 or outside the allowed range.
     */
    @Override
    public void initialize(int keysize, java.security.SecureRandom random)
    {
        // Only multiples of 8 are accepted, so 2048 passes and 2047 is rejected before the range
        // check.
        if (keysize % 8 != 0)
        {
            throw new InvalidParameterException(strings[0]);
        }
        try
        {
            // The check uses F4, whose 17 bits stay under the 64-bit restricted limit, so only the
            // size range matters here: 512 to 16384 bits, after 65536 is clamped to MAX_MODLEN.
            RSAKeyFactory.checkKeyLengths(keysize, RSAKeyGenParameterSpec.F4, 512, 65536);
        }
        catch (InvalidKeyException e)
        {
            throw new InvalidParameterException(e.getMessage());
        }
        this.keySize = keysize;
        this.random = random;
        this.publicExponent = RSAKeyGenParameterSpec.F4;
    }

    /**
     * Initialize the key pair generator for the given key size with a default
     * source of randomness and the public exponent RSAKeyGenParameterSpec.F4.
     *
     * @param keysize The desired key length in bits.
     * @exception java.security.InvalidParameterException If the key size is
     * not a multiple of 8 or outside the allowed range.
     */
    public void initialize(int keysize)
    {
        if (keysize % 8 != 0)
        {
            throw new InvalidParameterException(strings[0]);
        }
        this.keySize = keysize;
        try
        {
            // Tries the algorithm named in the table and falls back to the platform default
            // SecureRandom when that algorithm is unavailable; generateKeyPair makes the same
            // choice.
            random = java.security.SecureRandom.getInstance(strings[2]);
        }
        catch (NoSuchAlgorithmException e)
        {
            random = new java.security.SecureRandom();
        }
        this.publicExponent = RSAKeyGenParameterSpec.F4;
        try
        {
            // Unlike the two-argument form, this range check runs after keySize and random are
            // stored, and a failure reports a fixed table message instead of the factory's
            // message.
            RSAKeyFactory.checkKeyLengths(this.keySize, this.publicExponent, 512, 65536);
        }
        catch (InvalidKeyException e)
        {
            throw new InvalidParameterException(strings[1]);
        }
    }

    /**
     * Initialize the key pair generator using the specified parameter set and user-provided
     * source of randomness.
     */
    @Override
    public void initialize(AlgorithmParameterSpec algParamSpec,
                           java.security.SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        if (!(algParamSpec instanceof RSAKeyGenParameterSpec))
        {
            throw new InvalidAlgorithmParameterException(strings[3]);
        }
        RSAKeyGenParameterSpec rsaSpec = (RSAKeyGenParameterSpec) algParamSpec;
        // Size and exponent come from the spec. A null exponent passes the length check, since
        // checkKeyLengths skips exponent tests for null, and is then replaced by F4.
        int tmpSize = rsaSpec.getKeysize();
        this.publicExponent = rsaSpec.getPublicExponent();
        this.random = random; // allow null
        if (tmpSize % 8 != 0)
        {
            throw new InvalidAlgorithmParameterException(strings[0]);
        }
        try
        {
            RSAKeyFactory.checkKeyLengths(tmpSize, publicExponent, 512, 65536);
        }
        catch (InvalidKeyException e)
        {
            throw new InvalidAlgorithmParameterException(strings[1], e);
        }
        this.keySize = tmpSize;
        if (publicExponent == null)
        {
            publicExponent = RSAKeyGenParameterSpec.F4;
        }
        else
        {
            // Exponents below F0 (3) are rejected, as is any exponent with more bits than the
            // modulus. For example, a 2048-bit size accepts exponents of up to 2048 bits, and
            // sizes above 3072 bits also face the 64-bit limit when the restriction is on.
            if (publicExponent.compareTo(RSAKeyGenParameterSpec.F0) < 0)
            {
                throw new InvalidAlgorithmParameterException(strings[5]);
            }
            if (publicExponent.bitLength() > tmpSize)
            {
                throw new InvalidAlgorithmParameterException(strings[4]);
            }
		}
    }

    /**
     * Generate a new public/private key pair.
     */
    @Override
    public KeyPair generateKeyPair()
    {
        if (random == null)
        {
            random = null;
            try
            {
                random = java.security.SecureRandom.getInstance(strings[2]);
            }
            catch (NoSuchAlgorithmException e)
            {
                random = new java.security.SecureRandom();
            }
        }
        BigInteger exponent = (publicExponent != null ? publicExponent : RSAKeyGenParameterSpec.F4);
        BigInteger p, q, n;
        BigInteger p1;
		BigInteger q1;
        BigInteger phi;
        BigInteger d;
        // The outer loop draws new primes until the exponent is coprime to phi = (p-1)(q-1), which
        // modInverse below needs. With F4, which is prime, a redraw happens only when 65537
        // divides p-1 or q-1.
        do
        {
            do
            {
                // Each prime has exactly keySize/2 bits and is prime with probability above 1 -
                // 2^-10. The product of two such numbers has keySize or keySize - 1 bits, so the
                // pair is redrawn until n has exactly keySize bits, for example two 1024-bit
                // primes giving a 2048-bit n.
                p = new BigInteger(keySize / 2, 10, random);
                q = new BigInteger(keySize / 2, 10, random);
                n = p.multiply(q);
            }
            while (n.bitLength() != keySize);
            p1 = p.subtract(BigInteger.ONE);
            q1 = q.subtract(BigInteger.ONE);
            phi = p1.multiply(q1);
        }
        while (!exponent.gcd(phi).equals(BigInteger.ONE));
        // d is the private exponent, so exponent times d is 1 modulo phi. dP, dQ and qInv are the
        // CRT values d mod (p-1), d mod (q-1) and the inverse of q modulo p, which the private key
        // stores.
        d = exponent.modInverse(phi);
        BigInteger dP = d.mod(p1);
        BigInteger dQ = d.mod(q1);
        BigInteger qInv = q.modInverse(p);

        // Key constructor failures become the unchecked ProviderException, since generateKeyPair
        // declares no checked exceptions.
        try
        {
            RSAPublicKey rsaPublic = new RSAPublicKey(n, exponent);
            RSAPrivateCrtKey rsaPrivate =
                new RSAPrivateCrtKey(n, d,
                                                        exponent,
                                                        p, q, dP, dQ,
                                                        qInv);
            return new KeyPair(rsaPublic, rsaPrivate);
        }
        catch (InvalidKeyException e)
        {
            throw new ProviderException(e.getMessage());
        }
    }

    private static final String[] strings;

    /**
     * Fills the six-entry strings table the same way as in RSAKeyFactory. Each pass XORs holder
     * with a five-value repeating key, interns the result and stores it at position. The state
     * switch moves from index 0 in the default case up to index 5 in state 4, which ends the loop.
     */
    static
    {
        String[] localStrings = new String[6];
        int next_state = -1;
        int position = 0;
        String holder = "";
        do
        {
            // XOR-decode the current entry
            char[] charArray = holder.toCharArray();
            int count = charArray.length;
            for (int j = 0; j < count; ++j)
            {
                int keyVar = 0;
                switch (j % 5)
                {
                    case 0:
                        keyVar = 69;
                        break;
                    case 1:
                        keyVar = 4;
                        break;
                    case 2:
                        keyVar = 37;
                        break;
                    case 3:
                        keyVar = 122;
                        break;
                    default:
                        keyVar = 9;
                }
                charArray[j] = (char) (charArray[j] ^ keyVar);
            }
            String string = new String(charArray).intern();
            switch (next_state)
            {
                case 0:
                    localStrings[position] = string;
                    position = 2;
                    holder = "";
                    next_state = 1;
                    continue;
                case 1:
                    localStrings[position] = string;
                    position = 3;
                    holder = "";
                    next_state = 2;
                    continue;
                case 2:
                    localStrings[position] = string;
                    position = 4;
                    holder = "";
                    next_state = 3;
                    continue;
                case 3:
                    localStrings[position] = string;
                    position = 5;
                    holder = "";
                    next_state = 4;
                    continue;
                case 4:
                    localStrings[position] = string;
                    break;
                default:
                    localStrings[position] = string;
                    position = 1;
                    holder = "";
                    next_state = 0;
                    continue;
            }
            break;
        }
        while (true);
        strings = localStrings;
    }
}

/*
 * Generates DSA domain parameters p, q and g for the key size set by engineInit, or wraps a
 * caller-supplied spec instead. engineInit either stores the size and random source and clears any
 * cached result, or builds the parameters object from a spec at once. engineGenerateParameters
 * runs generateParams only when nothing is cached: it derives a prime q from two digests of a
 * random seed, searches candidates for a prime p with q dividing p-1, picks a generator of order q
 * and stores the triple through initParams.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi
{
	private int keySize = 2048;
	private SecureRandom random;
	/**
	 * Cached result; null means the next engineGenerateParameters call must generate new values.
	 */
	private AlgorithmParameters params;
	static final BigInteger q1024;
	static final BigInteger g512;
	static final BigInteger q768;
	static final BigInteger p2048;
	static final BigInteger p512;
	static final BigInteger g768;
	static final BigInteger p1024;
	static final BigInteger q512;
	static final BigInteger g1024;
	static final BigInteger g2048;
	static final BigInteger q2048;
	static final BigInteger p768;
	private static final String[] lookupStrings;

	protected AlgorithmParameters engineGenerateParameters()
	{
		if(params == null)
			generateParams();
		return  params;
	}

	protected void engineInit(AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
	throws InvalidAlgorithmParameterException
	{
		random = securerandom;
		initParams(algorithmparameterspec);
	}

	private void initParams(AlgorithmParameterSpec algorithmparameterspec)
	throws InvalidAlgorithmParameterException
	{
		AlgorithmParameters algorithmparameters;
		try
		{
			// When the algorithm lookup fails, params is left null, so a later generation also
			// yields null.
			algorithmparameters = AlgorithmParameters.getInstance(lookupStrings[2], lookupStrings[1]);
		}
		catch(NoSuchAlgorithmException nosuchalgorithmexception)
		{
			params = null;
			return;
		}
		catch(NoSuchProviderException nosuchproviderexception)
		{
			throw new RuntimeException(nosuchproviderexception.getMessage());
		}
		try
		{
			algorithmparameters.init(algorithmparameterspec);
		}
		catch(InvalidParameterSpecException invalidparameterspecexception)
		{
			throw new InvalidAlgorithmParameterException();
		}
		params = algorithmparameters;
	}

	protected void engineInit(int i, SecureRandom securerandom)
	{
		// Accepts sizes from 512 to 2048 in steps of 64: 1024 passes, while 1000 (1000 % 64 = 40)
		// and 2080 are rejected.
		if(i < 512 || i > 2048 || i % 64 != 0)
			throw new InvalidParameterException(lookupStrings[0]);
		else
		{
			keySize = i;
			random = securerandom;
			// Clearing the cache forces the next request to generate parameters at the new size.
			params = null;
			return;
		}
	}

	private BigInteger computeGenerator(BigInteger p, BigInteger q) {
		BigInteger h;
		BigInteger g;
		// With q dividing p-1, h^e satisfies g^q = h^(p-1) = 1 mod p, so any g other than 1 has
		// order exactly q.
		BigInteger e = p.subtract(BigInteger.ONE).divide(q);
		do {
			// pick h with 1 < h < p
			do {
				// Draws values with as many bits as p and keeps only those strictly between 1 and
				// p.
				h = new BigInteger(p.bitLength(), random);
			} while (!(h.compareTo(p) < 0 && h.compareTo(BigInteger.ONE) > 0));
			g = h.modPow(e, p);
		} while (g.compareTo(BigInteger.ONE) == 0);
		return g;
	}

	private void initFromValues(BigInteger p, BigInteger q, BigInteger g) {
		try {
			initParams(new DSAParameterSpec(p, q, g));
		} catch(InvalidAlgorithmParameterException e) {
			// A failure here becomes unchecked because the callers of generateParams declare no
			// checked exceptions.
			throw new RuntimeException(e.toString());
		}
	}

	private byte[] xorBytes(byte[] bs1, byte[] bs2) {
		byte[] result = new byte[bs1.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (bs1[i] ^ bs2[i]);
		}
		return result;
	}

	private void generateParams() {
		BigInteger two = BigInteger.valueOf(2);
		// q has 256 bits for 2048-bit keys and 160 bits otherwise; the seed is q's bit length in
		// bytes, so 32 or 20.
		int g = (keySize == 2048 ? 256 : 160);
		BigInteger modBase = two.pow(g);
		int certainty = 80;
		String sha = (keySize == 2048 ? lookupStrings[3] : lookupStrings[4]);
		int ql = keySize;
		// Splits the L-1 bits of p into n full g-bit blocks plus b leftover bits; for L=1024,
		// g=160 this gives n=6, b=63, and for L=2048, g=256 it gives n=7, b=255.
		int n = (ql - 1)/g;
		int b = (ql-1) - (n*g);
		BigInteger offsetBase = two.pow(ql-1);
		BigInteger offsetLimit = two.pow(b);

		BigInteger p;

		while (true) {
			// Generate q
			BigInteger q;
			BigInteger seedValue;
			do {
				byte[] seed = new byte[g/8];
				random.nextBytes(seed);

				seedValue = new BigInteger(1, seed);

				byte[] u;
				MessageDigest digest;
				try {
					digest = MessageDigest.getInstance(sha, lookupStrings[1]);
				} catch(NoSuchAlgorithmException e) {
					throw new RuntimeException(e.getMessage());
				} catch(NoSuchProviderException e) {
					throw new RuntimeException(e.getMessage());
				}

				digest.update(seed, 0, seed.length);
				u = digest.digest();

				BigInteger tWhole = seedValue.add(BigInteger.ONE).mod(modBase);
				digest.reset();

				// toByteArray may prepend a zero sign byte, so the second digest input can be one
				// byte longer than the seed.
				byte[] tBytes = tWhole.toByteArray();

				digest.update(tBytes, 0, tBytes.length);
				byte[] uBytes = digest.digest();

				// Both digests come from the same algorithm, so the lengths match as xorBytes
				// requires.
				byte[] xorOutput = xorBytes(u, uBytes);

				q = new BigInteger(1, xorOutput);
				// Setting bit 0 makes q odd, and setting bit g-1 gives it exactly g bits.
				q = q.setBit(0).setBit(g-1);
			}while (!q.isProbablePrime(certainty));


			// Generate p
			// At most 4096 candidates for p are tested; after that generation
			// restarts with a new random seed
			BigInteger offsetVal = two;
			for (int counter = 0; counter < 4096; counter++) {
				BigInteger[] vValues = new BigInteger[n+1];
				// Each V[i] is seed+offset+i reduced modulo 2^g.
				BigInteger vBase = seedValue.add(offsetVal);
				for (int i = 0; i <= n; i++)
					vValues[i] = vBase.add(BigInteger.valueOf(i)).mod(modBase);

				BigInteger x = vValues[0];
				for (int i = 1; i < n; i++) {
					x = x.add(vValues[i].shiftLeft(g*i));
				}
				// x = V[0] + V[1]*2^g + ... + V[n-1]*2^((n-1)g) + (V[n] mod 2^b)*2^(ng)
				x = x.add(vValues[n].mod(offsetLimit).shiftLeft(g*n));

				// Adding 2^(L-1) sets the top bit so x has L bits.
				x = x.add(offsetBase);
				// With r = x mod 2q, p = x - r + 1, so p ≡ 1 mod 2q and q divides p-1; when r is
				// 0, p is x+1.
				p = x.subtract(x.mod((two.multiply(q))).subtract(BigInteger.ONE));

				// accept p only if it is at least 2^(L-1) and probably prime
				if (p.compareTo(offsetBase) >= 0 && p.isProbablePrime(certainty)) {
					// Generate Generator
					BigInteger generator = computeGenerator(p, q);

					initFromValues(p, q, generator);
					return;
				}

				// The offset becomes 2*offset + n + 1; from 2 with n=6 it runs 11, then 29.
				offsetVal = offsetVal.add(offsetVal).add(BigInteger.valueOf(n)).add(BigInteger.ONE);
			}
		}
	}

	static
	{
		// Each entry is decoded by xoring its characters with a repeating five-value key
		String encodedStrings[] = {
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		String tempStrings[] = new String[17];

		for (int j = 0; j < tempStrings.length; j++) {
			char strChars[] = encodedStrings[j].toCharArray();
			for (int k = 0; k < strChars.length; k++) {
				switch (k % 5) {
					case 0:
						strChars[k] ^= 98;
						break;
					case 1:
						strChars[k] ^= 122;
						break;
					case 2:
						strChars[k] ^= 66;
						break;
					case 3:
						strChars[k] ^= 117;
						break;
					default:
						strChars[k] ^= 73;
						break;
				}
			}
			// Interning lets later lookups share one String instance per distinct value.
			tempStrings[j] = new String(strChars).intern();
		}
		lookupStrings = tempStrings;
		// Slots 5 to 16 are parsed as hexadecimal into p, q, g triples for 512, 768, 1024 and 2048
		// bits.
		q1024 = new BigInteger(lookupStrings[12], 16);
		g512 = new BigInteger(lookupStrings[7], 16);
		q768 = new BigInteger(lookupStrings[9], 16);
		p2048 = new BigInteger(lookupStrings[14], 16);
		p512 = new BigInteger(lookupStrings[5], 16);
		g768 = new BigInteger(lookupStrings[10], 16);
		p1024 = new BigInteger(lookupStrings[11], 16);
		q512 = new BigInteger(lookupStrings[6], 16);
		g1024 = new BigInteger(lookupStrings[13], 16);
		g2048 = new BigInteger(lookupStrings[16], 16);
		q2048 = new BigInteger(lookupStrings[15], 16);
		p768 = new BigInteger(lookupStrings[8], 16);
	}
}

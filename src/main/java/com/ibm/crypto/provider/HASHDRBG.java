package com.ibm.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandomSpi;

/**
 * Hash-based deterministic random bit generator (Hash_DRBG).
 */
public class HASHDRBG extends SecureRandomSpi implements IHashDrbg {

	private static final long serialVersionUID = 2596920209735836086L;

	/** The minimum supported cryptographic strength, in bits. */
	public static final int MIN_STRENGTH = 112;

	/** The maximum supported cryptographic strength, in bits. */
	public static final int MAX_STRENGTH = 256;

	/** The strength of SHA-1, in bits. Used with this DRBG. */
	public static final int SHA1_MAX_STRENGTH = 128;

	/**
	 * The strength of 224-bit digests, in bits. Used with this DRBG.
	 */
	public static final int SHA224_MAX_STRENGTH = 192;

	/** The minimum supported entropy length, in bits. */
	public static final int MIN_SEED_LENGTH = 440;

	/** The maximum supported entropy length, in bits. */
	public static final int MAX_SEED_LENGTH = 888;

	public static final String DEFAULT_DIGEST_ALG;

	/** The default cryptographic strength, in bits. */
	public static final int DEFAULT_STRENGTH = MAX_STRENGTH;

	/**
	 * The number of bytes of entropy required to meet minimum requirements.
	 */
	private static final int MIN_SEED_BYTES = MIN_SEED_LENGTH >> 3;

	/** The max allowed seed size in bytes. */
	private static final int MAX_SEED_BYTES = MAX_SEED_LENGTH >> 3;

	/** The max allowed number of blocks before reseed is required. */
	private static final long MAX_UNTIL_RESEED = Long.parseLong("1000000000000", 16); //$NON-NLS-1$

	/** The digest algorithm name. */
	protected String hashAlgName;

	/** Requested security strength, in bits. */
	protected int security_strength = 0;

	/** Underlying security strength in bytes. */
	protected int ss_bytes = 0;

	/**
	 * The number of seed bytes. Customarily MIN_SEED_BYTES, but MAX_SEED_BYTES
	 * for digests longer than 32 bytes.
	 */
	protected int seed_byte_count;

	/** entropy input is the bytes feeding the security strength of this RNG. */
	protected ByteBuffer entropy;

	/** The underlying hash digest. */
	protected MessageDigest hash;

	/**
	 * seedlen is determined by digest algorithm. 888 is used for digests longer
	 * than 32 bytes, 440 otherwise.
	 */
	private int seedlen;

	/**
	 * The digest output length, in bits.
	 */
	private int outlenbits;

	/** state variable V is used each time this generator is called. */
	protected byte[] V;

	/**
	 * 2nd state variable, C, is used for reseed operations which typically are far
	 * less frequent than number of calls to this generator.
	 */
	protected byte[] C;

	/** Counter keeps track of number of calls since reseeding. */
	protected long reseed_counter = 0L;

	/** Default instance used to generate seed if instance is unseeded. */
	protected java.security.SecureRandom sr;

	/**
	 * This indicates prediction resistance. Defaults to false.
	 */
	protected boolean resistant;

	/**
	 * This indicates whether this class has been initialized.
	 */
	protected boolean initDone;

	private static final String[] STRINGS;
	static {
		// Decodes the string constants of this class.
		STRINGS = new String[15];
		final String[] s = STRINGS;
		String defaultDigest = null;
		int x = 14;
		String v = "";
		while (true) {
			char[] ca = v.toCharArray();
			int l = ca.length;
			for (int i = 0; l > i; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 127;
						break;
					case 1:
						key = 108;
						break;
					case 2:
						key = 66;
						break;
					case 3:
						key = 64;
						break;
					default:
						key = 114;
						break;
				}
				ca[i] ^= key;
			}
			String r = new String(ca).intern();
			switch (x) {
				case 14:
					defaultDigest = r;
					x = -1;
					v = "";
					continue;
				case 13:
					s[14] = r;
					break;
				default:
					s[x + 1] = r;
					x++;
					v = "";
					continue;
			}
			break;
		}
		DEFAULT_DIGEST_ALG = defaultDigest;
	}

	/**
	 * Constructor for default uninstantiated HASH-DRBG implementation.
	 * 
	 * @see SecureRandomSpi
	 */
	public HASHDRBG() {
	}

	/**
	 * The configured constructor for this class.
	 * 
	 * @param hashAlgName       The digest algorithm name.
	 * @param security_strength The security strength, in bits.
	 */
	protected HASHDRBG(String hashAlgName, int security_strength) {
		this.security_strength = security_strength;

		if (security_strength < 112) {
			throw new IllegalArgumentException(STRINGS[5]);
		}
		if (security_strength > 256) {
			throw new IllegalArgumentException(STRINGS[4]);
		}

		this.hashAlgName = hashAlgName;
		try {
			hash = MessageDigest.getInstance(hashAlgName, STRINGS[0]);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}

	}

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		byte[] buf = new byte[numBytes];
		engineNextBytes(buf);
		return buf;
	}

	@Override
	protected void engineNextBytes(byte[] bytes) {
		if (!initDone) {
			if (hashAlgName == null) {
				hashAlgName = DEFAULT_DIGEST_ALG;
			}
			if (security_strength <= 0) {
				security_strength = DEFAULT_STRENGTH;
			}
			engineSetSeed(null);
		}
		byte[] buf = generate(bytes.length, false, null);
		if (buf.length == bytes.length) {
			System.arraycopy(buf, 0, bytes, 0, buf.length);
		} else {
			throw new IllegalStateException(STRINGS[2]);
		}
	}

	@Override
	protected void engineSetSeed(byte[] seed) {
		if (seed == null) {
			seed = randomSeed(ss_bytes);
		}

		if (!initDone) {
			if (hashAlgName == null) {
				init(DEFAULT_DIGEST_ALG, DEFAULT_STRENGTH, ByteBuffer.wrap(seed), false);
			} else {
				init(hashAlgName, security_strength, ByteBuffer.wrap(seed), false);
			}

			if (seed.length < ss_bytes) {
				throw new IllegalArgumentException(STRINGS[7] + ss_bytes + STRINGS[6]);
			}
		} else {
			if (seed.length < ss_bytes) {
				throw new IllegalArgumentException(STRINGS[7] + ss_bytes + STRINGS[6]);
			}
			entropy = ByteBuffer.wrap(seed, 0, ss_bytes);
		}

		if (reseed_counter < 1L) {
			byte[] p = new byte[0];
			if (seed.length > ss_bytes) {
				p = new byte[seed.length - ss_bytes];
				System.arraycopy(seed, ss_bytes, p, 0, seed.length - ss_bytes);
			}
			instantiate(p, null);
		} else {
			reseed(null);
		}

	}

	@Override
	public int init(String digest, int strength, ByteBuffer entropy, boolean resist) throws IllegalArgumentException {

		if (digest == null || !(digest.startsWith(STRINGS[10]))) {
			throw new IllegalArgumentException(STRINGS[12]);
		} else if (hashAlgName == null || hashAlgName.equalsIgnoreCase(digest)) {
			try {
				this.hash = MessageDigest.getInstance(digest, STRINGS[0]);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
			byte[] outByte = hash.digest();
			this.seed_byte_count = MIN_SEED_BYTES;
			this.seedlen = MIN_SEED_LENGTH;

			if (outByte != null && outByte.length >= 20) {
				this.outlenbits = outByte.length << 3;
				ss_bytes = (strength >> 3);
				if ((ss_bytes << 3) != strength) {
					throw new IllegalArgumentException(STRINGS[9]);
				} else {
					if (strength <= MIN_STRENGTH) {
						strength = MIN_STRENGTH;

					} else if (outByte.length == 20) {
						if (strength <= SHA1_MAX_STRENGTH) {
							security_strength = SHA1_MAX_STRENGTH;
						} else {
							throw new IllegalArgumentException(STRINGS[13]);
						}

					} else if (outByte.length == 28) {
						if (strength <= SHA224_MAX_STRENGTH) {
							if (strength > MIN_STRENGTH && strength <= SHA1_MAX_STRENGTH)
								security_strength = SHA1_MAX_STRENGTH;
							else if (strength > SHA1_MAX_STRENGTH && strength <= SHA224_MAX_STRENGTH)
								security_strength = SHA224_MAX_STRENGTH;
						} else {
							throw new IllegalArgumentException(STRINGS[13]);
						}

					} else {
						if (outByte.length > 32) {
							this.seed_byte_count = MAX_SEED_BYTES;
							this.seedlen = MAX_SEED_LENGTH;
						}
						if (strength <= MAX_STRENGTH) {
							if (strength > MIN_STRENGTH && strength <= SHA1_MAX_STRENGTH)
								security_strength = SHA1_MAX_STRENGTH;
							else if (strength > SHA1_MAX_STRENGTH && strength <= SHA224_MAX_STRENGTH)
								security_strength = SHA224_MAX_STRENGTH;
							else if (strength > SHA224_MAX_STRENGTH && strength <= MAX_STRENGTH)
								security_strength = MAX_STRENGTH;

						} else {
							throw new IllegalArgumentException(STRINGS[13]);
						}
					}
				}
			} else {
				throw new IllegalArgumentException(STRINGS[13]);
			}

			this.entropy = entropy;
			this.resistant = resist;
			this.initDone = true;

			return security_strength;
		}
		throw new IllegalStateException(STRINGS[11]);
	}

	@Override
	public void instantiate(byte[] nonce, byte[] personalization) {		
		int plen = 0;
		int nlen = 0;
		if (personalization != null)
			plen = personalization.length;
		if (nonce != null)
			nlen = nonce.length;

		byte[] seedBytes = null;
		if (entropy != null && entropy.remaining() != 0) {
			seedBytes = new byte[ss_bytes];
			try {
				entropy.get(seedBytes);
			} catch (Exception e) {
				throw new IllegalStateException(STRINGS[3], e);
			}
		} else {
			seedBytes = randomSeed(0);
		}

		byte[] inputSeed = new byte[seedBytes.length + nlen + plen];
		System.arraycopy(seedBytes, 0, inputSeed, 0, seedBytes.length);

		if (nlen > 0)
			System.arraycopy(nonce, 0, inputSeed, seedBytes.length, nonce.length);

		if (plen != 0)
			System.arraycopy(personalization, 0, inputSeed, seedBytes.length + nlen, plen);

		V = derive(hash, this.outlenbits, inputSeed, seedlen);
		byte[] C0 = new byte[V.length + 1];
		C0[0] = 0;
		System.arraycopy(V, 0, C0, 1, V.length);
		C = derive(hash, this.outlenbits, C0, seedlen);
		reseed_counter = 1L;				
	}

	@Override
	public byte[] generate(int size, boolean resist, byte[] additional) {
		int len = size << 3;

		if (resist && !resistant) {
			throw new IllegalArgumentException(STRINGS[14]);
		}

		if (reseed_counter >= MAX_UNTIL_RESEED || resist) {
			reseed(additional);			
			additional = null;
		}
		
		byte[] outBytes = null;
		if (additional != null) {
			outBytes = null;
			hash.update((byte) 0x2);
			hash.update(V);
			
			byte[] h = hash.digest(additional);
			V = ByteAdder.add(seed_byte_count, V, h);
		}

		int blen = blocksNeeded(len, outlenbits);

		byte[] Wi = V.clone();
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		for (int i = 1; i <= blen; i++) {
			try {
				byte[] digest = hash.digest(Wi);
				output.write(digest);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			Wi = ByteAdder.add(seed_byte_count, Wi, intBytes(1));
		}
		outBytes = output.toByteArray();
		byte[] ret = null;
		if (outBytes.length > size) {
			ret = new byte[size];
			System.arraycopy(outBytes, 0, ret, 0, ret.length);
		} else {
			ret = outBytes;
		}

		// Update V with the hash of V, C and the reseed counter
		outBytes = null;		

		hash.update((byte) 0x3);
		byte[] h = hash.digest(V);
		V = ByteAdder.add(seed_byte_count, V, h, C, intBytes((int) reseed_counter)); 

		reseed_counter += 1L;

		return ret;
	}

	@Override
	public void reseed(byte[] additional) {
		int alen = 0;
		if (additional != null) {
			alen = additional.length;
		}
		byte[] seedBytes = new byte[ss_bytes];
		try {
			entropy.get(seedBytes);
		} catch (Exception e) {
			throw new IllegalStateException(STRINGS[3], e);
		}

		byte[] inputSeed = new byte[1 + V.length + seedBytes.length + alen];
		inputSeed[0] = 0x1;
		int off = 1;
		System.arraycopy(V, 0, inputSeed, off, V.length);
		off += V.length;
		System.arraycopy(seedBytes, 0, inputSeed, off, seedBytes.length);
		off += seedBytes.length;
		if (alen != 0) {
			System.arraycopy(additional, 0, inputSeed, off, alen);
		}
		
		V = derive(hash, this.outlenbits, inputSeed, seedlen);
		byte[] C0 = new byte[V.length + 1];
		C0[0] = 0;
		System.arraycopy(V, 0, C0, 1, V.length);
		C = derive(hash, this.outlenbits, C0, seedlen);
		reseed_counter = 1L;
	}
	
	private byte[] derive(MessageDigest md, int outlenbits, byte[] input, int seedlen) {
		byte[] outbytes = null;
		int lim = blocksNeeded(seedlen, outlenbits);
		int stop = (seedlen + 7) >> 3;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(stop);
		for (int i = 1; i <= lim; i++) {
			md.update((byte) i);
			md.update(intBytes(seedlen));
			try {
				byte[] b = md.digest(input);
				baos.write(b);
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		outbytes = baos.toByteArray();
		if (outbytes.length > stop) {
			byte[] tmp = outbytes;
			outbytes = new byte[stop];
			System.arraycopy(tmp, 0, outbytes, 0, outbytes.length);
		}
		return outbytes;
	}

	/**
	 * Write integer in big endian into destination an offset.
	 * 
	 * @param i   The integer to write.
	 * @param bts The byte array to receive the int.
	 * @param off The offset of the byte array at which to start writing.
	 */
	private static final void writeInt(int i, byte[] bts, int off) {
		bts[off] = (byte) (i >>> 24);
		bts[off + 1] = (byte) (i >>> 16);
		bts[off + 2] = (byte) (i >>> 8);
		bts[off + 3] = (byte) i;
	}

	private static final byte[] intBytes(int i) {
		byte[] ret = new byte[4];
		writeInt(i, ret, 0);
		return ret;
	}

	/**
	 * Returns the number of blocks of the given size needed to hold nbits.
	 * 
	 * @param nbits      The number of bits; its absolute value is used.
	 * @param multiplier The block size in bits.
	 * @return nbits divided by multiplier, rounded up.
	 */
	private int blocksNeeded(int nbits, int multiplier) {
		if (multiplier <= 0) {
			throw new IllegalArgumentException(STRINGS[8]);
		}
		if (nbits < 0)
			nbits = -nbits;
		int ret = nbits / multiplier;

		if (ret * multiplier != nbits)
			ret++;

		return ret;
	}

	/**
	 * Uses the built-in provider-based secure random number to obtain seed bytes.
	 * 
	 * @param reqStrength The requested seed length in bytes.
	 * @return Randomly generated bytes of requested seed length.
	 */
	private byte[] randomSeed(int reqStrength) {
		if (reqStrength <= 0)
			reqStrength = MAX_STRENGTH;

		if (sr == null) {
			try {
				sr = java.security.SecureRandom.getInstance(STRINGS[1], STRINGS[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		int reqsize = reqStrength;

		return sr.generateSeed(reqsize);
	}	
}

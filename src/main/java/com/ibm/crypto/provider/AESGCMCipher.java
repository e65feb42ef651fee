/*
 * Implements AES in GCM mode as a JCE cipher service that takes each message in a single doFinal
 * call, since both update methods throw. An engineInit overload picks the direction and
 * parameters, storing them both in an AlgorithmParameters object and in a GCMEngine that does the
 * cryptography. When encrypting without a caller IV, generateIv builds 12-byte IVs from a 4-byte
 * random prefix and a counter that counts down, and each encryption moves the engine on to the
 * next IV. The doFinal methods read the tag length from the stored parameters, so an engineInit
 * overload must run first; the tag is appended on encryption and split off the input's end on
 * decryption.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.AEADBadTagException;
import ibm.security.internal.spec.GCMParameterSpec;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class AESGCMCipher extends CipherSpi implements AESConstants, GCMConstants {
	/**
	 * Message table filled once by the static initializer through decode; entries serve as
	 * exception texts and as algorithm names for lookups.
	 */
	private static final String[] strings;
	private GCMEngine gcmEngine = null;
	private boolean decrypting = false;
	/**
	 * Count-down part of generated IVs; set by generateIv(true) and decremented after each IV is
	 * built.
	 */
	private BigInteger counter = null;
	/**
	 * Four random bytes that prefix every generated IV; separate from the local iv variables in
	 * generateIv and engineInit.
	 */
	private byte[] iv = null;
	/**
	 * Set by the generated-IV init path; tells an encrypting doFinal to move the engine to a fresh
	 * IV afterwards.
	 */
	private boolean generatingIv = false;
	/**
	 * Parameters of the current or last operation: doFinal reads tag length and AAD from here, and
	 * encryption replaces them with the IV just used.
	 */
	private AlgorithmParameters params; 	

	public AESGCMCipher() {
		// The integrity check runs before the engine is created, so a failed check leaves no
		// usable cipher.
		if(!IBMJCE.verifySelfIntegrity(this.getClass()))
			throw new SecurityException(strings[9]);
		gcmEngine = new GCMEngine();
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException, AEADBadTagException {
		byte[] output = null;
		try {
			GCMParameterSpec gcmspec;
			gcmspec = params.getParameterSpec(GCMParameterSpec.class);

			if(!decrypting) {
				// Ciphertext plus tag: with a 128-bit tag, 100 input bytes need 100 + 16 = 116
				// output bytes.
				output = new byte[inputLen + (gcmspec.getTLen()/8)];
			}
			else {
				// An input shorter than the tag cannot hold one, so it is rejected before a
				// negative array size is computed.
				if(inputLen < (gcmspec.getTLen()/8)) {
					throw new AEADBadTagException(strings[1]);
				}
				output = new byte[inputLen - (gcmspec.getTLen()/8)];
			}
			engineDoFinal(input, inputOffset, inputLen, output, 0);
		} catch (InvalidParameterSpecException e) {
			// Both checked failures are reported as IllegalBlockSizeException, which this method's
			// signature allows.
			throw new IllegalBlockSizeException(e.getMessage());
		} catch (ShortBufferException e) {
			throw new IllegalBlockSizeException(e.getMessage());
		}
		return output;
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException, AEADBadTagException, IllegalStateException {
		try {
			GCMParameterSpec gcmspec = params.getParameterSpec(GCMParameterSpec.class); 
			// AAD is fed to the engine before any data, as GCM authenticates it ahead of the
			// ciphertext.
			gcmEngine.updateAad(gcmspec.getAAD());  
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(e.getMessage());
		}
		if(!decrypting) {
			gcmEngine.encrypt(input, inputOffset, inputLen, output, outputOffset);
			// Captures the tag length in bits and the IV just used, before the IV may be advanced
			// below.
			GCMParameterSpec spec = new GCMParameterSpec(gcmEngine.getTag().length*8, gcmEngine.getIv());
			
			if (generatingIv) {
				// Advancing after each encryption keeps later encryptions under this key from
				// reusing a generated IV until the counter runs out.
				gcmEngine.setIv(generateIv(false));
			}
			
			if (output.length - outputOffset < inputLen + gcmEngine.getTag().length) {
				throw new ShortBufferException(strings[14]);
			}

			try {
				// The stored parameters now describe only the finished encryption's IV and tag
				// length, so getParameters reports the IV needed to decrypt that ciphertext.
				params = AlgorithmParameters.getInstance(strings[8]);
				params.init(spec);
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e.getMessage());
			} catch (InvalidParameterSpecException e) {
				throw new RuntimeException(e.getMessage());
			}

			return inputLen + spec.getTLen()/8;
		} else {
			GCMParameterSpec spec = null;
			try {
				spec = params.getParameterSpec(GCMParameterSpec.class);
				if(inputLen < spec.getTLen()/8) {
					throw new AEADBadTagException(strings[1]);
				}
				
				if (output.length - outputOffset < inputLen - spec.getTLen()/8) {
					throw new ShortBufferException(strings[13]);
				}

				byte[] tag = new byte[spec.getTLen()/8];
				// The tag is the last tLen/8 bytes of the input: 50 input bytes with a 128-bit tag
				// put it at offsets 34 to 49 and yield 34 plaintext bytes.
				System.arraycopy(input, inputOffset+inputLen-(spec.getTLen()/8), 
						tag, 0, tag.length);
				gcmEngine.setTag(tag);
				// The engine receives the whole input, tag included, with the expected tag set
				// just before.
				gcmEngine.decrypt(input, inputOffset, inputLen, output, outputOffset);
			} catch (InvalidParameterSpecException e) {
				throw new RuntimeException(e.getMessage());
			}
			return inputLen - (spec.getTLen()/8);
		}
	}

	protected int engineGetBlockSize() {
		// AES block size in bytes.
		return 16;

	}

	protected byte[] engineGetIV() {
		// The engine's current IV; after an encryption with generated IVs this is already the next
		// IV, while params still holds the one that was used.
		return gcmEngine.getIv();
	}

	protected int engineGetOutputSize(int inputLen) {
		try {
			if(!decrypting)
				return inputLen + (params.getParameterSpec(GCMParameterSpec.class).getTLen() /8);
			return inputLen - (params.getParameterSpec(GCMParameterSpec.class).getTLen() /8);
		} catch (InvalidParameterSpecException e) {
			throw new ProviderException(strings[0]);
		}
	}

	protected AlgorithmParameters engineGetParameters() {
		return params;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException, IllegalStateException {
		// Without parameters a decryptor has no IV, so decrypt and unwrap modes are refused here.
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
			decrypting = true;
			throw new RuntimeException(strings[6]);
		}
		decrypting = false;

		generatingIv = true;
		
		if (key == null) {
			throw new InvalidKeyException(strings[7]);
		}

		// Seeds a new random prefix and counter, then takes the first IV from them.
		byte[] iv = generateIv(true);
		// The tag length is fixed at 128 bits here; the spec overload rebuilds the parameters with
		// the caller's tag length.
		GCMParameterSpec spec = new GCMParameterSpec(128, iv);

		try {
			params = AlgorithmParameters.getInstance(strings[8]);
			params.init(spec);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(e.getMessage());
		}

		try {
			gcmEngine.init(key, spec);
		} catch (InvalidAlgorithmParameterException e) {
			// ignored: the parameters were generated here
		} 

	}

	private byte[] generateIv(boolean init) throws IllegalStateException {
		byte[] iv = null;
		
		if (init) {
			java.security.SecureRandom sr = null;
			try {
				sr = java.security.SecureRandom.getInstance(strings[10]);
			} catch (NoSuchAlgorithmException e) {
				// Falls back to the default SecureRandom when the named algorithm is unavailable.
				sr = new java.security.SecureRandom();
			}

			this.iv = new byte[4];
			sr.nextBytes(this.iv);
			this.counter = new BigInteger(strings[12]);
		}

		// The check comes before the IV is built, so a counter of zero is never placed in an IV;
		// once the last value has been used, the next call throws.
		if (counter.equals(BigInteger.ZERO)) {
			throw new IllegalStateException(strings[11]);
		}

		// Layout: random bytes at 0..3, the counter right-aligned at the end, zeros in between; a
		// counter of 5 ends up as byte 11 = 0x05.
		iv = new byte[12];
		System.arraycopy(this.iv, 0, iv, 0, 4);

		// toByteArray can add a leading zero sign byte, which stripSignByte may drop before the
		// counter is right-aligned.
		byte[] bc = stripSignByte(counter.toByteArray());
		System.arraycopy(bc, 0, iv, iv.length - bc.length, bc.length);

		counter = counter.subtract(BigInteger.ONE);

		return iv;
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
			decrypting = true;
		} else{
			decrypting = false;
			generatingIv = false;
		}

		if (key == null) {
			throw new InvalidKeyException(strings[7]);
		}

		if (params != null) {
			if (!(params instanceof GCMParameterSpec)) {
				throw new InvalidAlgorithmParameterException(strings[5]);
			}

			// An empty IV in the caller's spec asks for a generated one, which only encryption
			// allows.
			if (((GCMParameterSpec)params).getIV().length == 0) {
				if (decrypting) {
					throw new InvalidAlgorithmParameterException(strings[6]);
				}

				// Reuses the generated-IV path, which also sets generatingIv, then rebuilds
				// parameters and engine with the caller's tag length.
				engineInit(opmode, key, random);

				byte[] iv = gcmEngine.getIv();
				int tLen = ((GCMParameterSpec)params).getTLen();
				GCMParameterSpec spec = new GCMParameterSpec(tLen, iv);

				try {
					this.params = AlgorithmParameters.getInstance(strings[8]);
					this.params.init(spec);
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException(e.getMessage());
				} catch (InvalidParameterSpecException e) {
					throw new InvalidAlgorithmParameterException(e.getMessage());

				}
				gcmEngine.init(key, spec);			
			} else {
				// A caller IV is used as given; for encryption generatingIv was cleared above, so
				// doFinal leaves the IV unchanged.
				try {
					this.params = AlgorithmParameters.getInstance(strings[8]);
					this.params.init(params);
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException(e.getMessage());
				} catch (InvalidParameterSpecException e) {
					throw new InvalidAlgorithmParameterException(e.getMessage());

				}
				gcmEngine.init(key, (GCMParameterSpec)params);
			}
		} else {

			if (decrypting) {
				throw new InvalidAlgorithmParameterException(strings[6]);
			} else {
				engineInit(opmode, key, random);
			}
		}

	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
			decrypting = true;
		} else {
			decrypting = false;
			generatingIv = false;
		}

		if (key == null) {
			throw new InvalidKeyException(strings[7]);
		}

		AlgorithmParameterSpec spec = null;

		if (params != null) {
			try {
				// Only a GCMParameterSpec can be extracted; anything else is reported as an
				// invalid parameter.
				spec = params.getParameterSpec(GCMParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(strings[5]);
			}
			// Delegates so that both overloads share the IV and mode checks.
			engineInit(opmode, key, spec, random);
		} else {

			if (decrypting) {
				throw new InvalidAlgorithmParameterException(strings[6]);
			} else {
				engineInit(opmode, key, random);
			}	
		}

	}

	/**
	 * Any mode or padding name is accepted without effect.
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// Nothing is buffered: the whole message must go through one doFinal call.
		throw new ProviderException(strings[2]);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		throw new ProviderException(strings[2]);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		byte[] encoded = key.getEncoded();
		if (!AesCipherCore.isValidKeySize(encoded.length)) {
			throw new InvalidKeyException(strings[4] + encoded.length + strings[3]);
		}
		// Bytes to bits: a 32-byte key gives 32 << 3 = 256.
		return encoded.length << 3; 
	}

	private byte[] stripSignByte(byte[] arg) {
		byte[] ret = arg;

		// Drops the first byte only for an odd length above one that starts with 0x00 followed by
		// a byte with its top bit set: {0x00,0x80,0x00} becomes {0x80,0x00}, while {0x00,0x80} is
		// returned unchanged.
		if (arg != null && arg.length > 1 && arg.length % 2 == 1 && arg[0] == 0x00  && (arg[1] & (byte)0x80) == (byte)0x80) {
			ret = new byte[arg.length - 1];
			System.arraycopy(arg, 1, ret, 0, ret.length);
		}

		return ret;
	}

	// XOR-decodes one entry of the string table
	private static String decode(String encoded) {
		// Each char is XORed with one of five values chosen by its position modulo 5, and the
		// result is interned.
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 95;
				break;
			case 1:
				key = 4;
				break;
			case 2:
				key = 107;
				break;
			case 3:
				key = 16;
				break;
			default:
				key = 96;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		return new String(chars).intern();
	}
	
	static {
		String[] encoded = {
			"", "", "", "", "",
			"", "", "", "", "",
			"", "", "", "", ""
		};
		String[] table = new String[15];
		// Every entry is decoded once at class load, so later lookups are plain array reads.
		for (int index = 0; index < table.length; index++) {
			table[index] = decode(encoded[index]);
		}
		strings = table;
	}
}

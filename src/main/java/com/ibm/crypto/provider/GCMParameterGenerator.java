/*
 * Generates GCM algorithm parameters, either from a fresh random 16-byte IV with a 128-bit tag
 * length or from a caller-supplied GCMParameterSpec. Both init paths fetch an AlgorithmParameters
 * instance, passing strings[1] as the algorithm name and strings[0] as the provider name. They
 * initialise that instance with the spec and store it for engineGenerateParameters to return. An
 * engineInit overload must run first; otherwise, or when the algorithm lookup fails, generation
 * yields null.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.GCMParameterSpec;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class GCMParameterGenerator extends AlgorithmParameterGeneratorSpi implements AESConstants, GCMConstants {
	private GCMParameterSpec spec;
	private AlgorithmParameters algorithmParameters;

	/**
	 * Two entries filled by the static block: index 0 is passed as the provider name and index 1
	 * as the algorithm name.
	 */
	private static final String[] strings;

	static {
		// The first pass runs with current at -1 and takes the default branch, storing index 0 and
		// moving on to index 1. The second pass runs with current at 0, stores index 1 and
		// publishes the array.
		String[] buffer = new String[2];
		int index = 0;
		int current = -1;
		String data_ = "";

		while (true) {
			char chars[] = data_.toCharArray();
			for (int z = 0, l = chars.length; l > z; z++) {
				char c = chars[z];
				switch (z % 5) {
				case 0:
					c ^= 22;
					break;
				case 1:
					c ^= 97;
					break;
				case 2:
					c ^= 13;
					break;
				case 3:
					c ^= 52;
					break;
				default:
					c ^= 114;
				}
				chars[z] = c;
			}
			String data = new String(chars).intern();
			switch (current) {
			case 0:
				buffer[index] = data;
				strings = buffer;
				break;
			default:
				buffer[index] = data;
				index = 1;
				current = 0;
				data_ = "";
				continue;
			}
			break;
		}
	}

	@Override
	protected void engineInit(int size, SecureRandom random) {
		// The size argument is not used; the IV is always 16 bytes, paired below with a 128-bit
		// tag length.
		byte[] iv = new byte[16];
		// A null source of randomness falls back to a new SecureRandom.
		if (random == null) {
			random = new SecureRandom();
		}
		random.nextBytes(iv);

		spec = new GCMParameterSpec(128, iv);
		AlgorithmParameters instance;
		try {
			// A missing algorithm clears the result and returns quietly. A missing provider
			// becomes an unchecked exception, since this overload declares no checked ones.
			instance = AlgorithmParameters.getInstance(strings[1], strings[0]);
		} catch (NoSuchAlgorithmException e) {
			algorithmParameters = null;
			return;
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}
		try {
			instance.init(spec);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(e.getMessage());
		}
		algorithmParameters = instance;
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		// Specs of any other type are ignored, leaving earlier state unchanged.
		if (genParamSpec instanceof GCMParameterSpec) {
			AlgorithmParameters instance;
			try {
				instance = AlgorithmParameters.getInstance(strings[1], strings[0]);
			} catch (NoSuchAlgorithmException e) {
				algorithmParameters = null;
				return;
			} catch (NoSuchProviderException e) {
				throw new RuntimeException(e.getMessage());
			}
			try {
				this.spec = (GCMParameterSpec) genParamSpec;
				instance.init(genParamSpec);
			} catch (InvalidParameterSpecException e) {
				// Initialisation failure surfaces as the checked type this overload declares.
				throw new InvalidAlgorithmParameterException();
			}
			algorithmParameters = instance;
		}
	}

	@Override
	protected AlgorithmParameters engineGenerateParameters() {
		// Returns the instance stored by the last successful init, or null.
		return algorithmParameters;
	}
}

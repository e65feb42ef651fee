/*
 * Holds GCM parameters for the provider: the IV, optional additional authenticated data, and the
 * tag length. Values enter only through engineInit with a GCMParameterSpec, which copies the
 * arrays, and leave through engineGetParameterSpec, which rebuilds a spec from them. The
 * byte-array init and the encoding methods always throw IOException, so no encoded form exists.
 * strings supplies the three exception messages.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class GCMParameters extends AlgorithmParametersSpi implements AESConstants, GCMConstants {
	private byte[] iv;
	private byte[] aad;
	/**
	 * -1 means no tag length was given; engineGetParameterSpec then substitutes 128.
	 */
	private int tLen = -1;

	private static final String[] strings;

	static {
		// Three passes fill indexes 0, 1 and 2 as current steps from -1 to 0 to 1; the third pass
		// publishes the array.
		String[] buffer = new String[3];
		int index = 0;
		int current = -1;
		String data_ = "";

		while (true) {
			char chars[] = data_.toCharArray();
			for (int z = 0, l = chars.length; l > z; z++) {
				char c = chars[z];
				switch (z % 5) {
				case 0:
					c ^= 4;
					break;
				case 1:
					c ^= 50;
					break;
				case 2:
					c ^= 4;
					break;
				case 3:
					c ^= 57;
					break;
				default:
					c ^= 1;
				}
				chars[z] = c;
			}
			String data = new String(chars).intern();
			switch (current) {
			case 0:
				buffer[index] = data;
				index = 2;
				current = 1;
				data_ = "";
				continue;
			case 1:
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
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		if (!(paramSpec instanceof GCMParameterSpec)) {
			throw new InvalidParameterSpecException(strings[0]);
		}
		// Arrays are cloned so later changes to the caller's spec do not alter these parameters;
		// the spec's IV must be non-null here.
		iv = ((GCMParameterSpec) paramSpec).getIV().clone();
		byte[] aad_ = ((GCMParameterSpec) paramSpec).getAAD();
		// When the spec carries no AAD, the field keeps its previous value, which is null on a
		// fresh object.
		if (aad_ != null) {
			aad = aad_.clone();
		}
		tLen = ((GCMParameterSpec) paramSpec).getTLen();
	}

	@Override
	protected void engineInit(byte[] params) throws IOException {
		throw new IOException(strings[1]);
	}

	@Override
	protected void engineInit(byte[] b, String format) throws IOException {
		// The format is not consulted; this delegates to the overload that always throws.
		engineInit(b);
	}

	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
		if (GCMParameterSpec.class.isAssignableFrom(paramSpec)) {
			// Four cases by AAD present or absent and tag length set or unset. For example, with
			// no AAD and tLen at -1, the result is a spec with tag length 128 and the stored IV.
			if (aad == null) {
				if (tLen != -1) {
					return new GCMParameterSpec(tLen, iv);
				}
				return new GCMParameterSpec(128, iv);
			}
			if (tLen != -1) {
				GCMParameterSpec gcmParams = new GCMParameterSpec(tLen, iv);
				gcmParams.setAAD(aad);
				return gcmParams;
			}
			GCMParameterSpec gcmParams = new GCMParameterSpec(128, iv);
			gcmParams.setAAD(aad);
			return gcmParams;
		}

		throw new InvalidParameterSpecException(strings[0]);
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		throw new IOException(strings[2]);
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		return engineGetEncoded();
	}

	/**
	 * Requires AAD to have been set by an earlier init; returns a copy so callers cannot change
	 * the stored array.
	 */
	protected byte[] getAAD2() {
		return aad.clone();
	}

	@Override
	protected String engineToString() {
		// No textual description is provided.
		return null;
	}
}

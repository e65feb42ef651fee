/*
 * Represents an elliptic-curve public key as an X.509 key, keeping the superclass encoding fields
 * algid and key alongside the decoded point and curve parameters. The byte-array constructor hands
 * the encoding to decode. parseKeyBits rebuilds params from algid and then the point from the key
 * bits. The other constructor goes the opposite way, building algid and key from a given point and
 * params. Both directions use ECPrivateKeyEncoding for parameter conversion and point coding.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

public final class ECPublicKey extends X509Key implements java.security.interfaces.ECPublicKey, ECKey,
		Serializable {

	/**
	 * Fixed so that serialized instances stay compatible as long as this value is unchanged.
	 */
	static final long serialVersionUID = -6195576206652962694L;

	/** the public point Q */
	private ECPoint point;

	/* the associated elliptic curve domain parameters */
	private ECParameterSpec params;

	/**
	 * Built once at class load and used as the message of every InvalidKeyException thrown by
	 * parseKeyBits.
	 */
	private static final String errorMessage;

	static {
		char buffer[] = "".toCharArray();
		for (int z = 0, l = buffer.length; l > z; z++) {
			char c = buffer[z];
			// Each character is XORed with one of five keys chosen by its index mod 5, e.g. index
			// 7 gives 7 % 5 = 2 and key 71.
			switch (z % 5) {
			case 0:
				c ^= 58;
				break;
			case 1:
				c ^= 119;
				break;
			case 2:
				c ^= 71;
				break;
			case 3:
				c ^= 120;
				break;
			default:
				c ^= 23;
			}
			buffer[z] = c;
		}

		errorMessage = new String(buffer).intern();
	}

	public ECPublicKey(byte[] encodedKey) throws InvalidKeyException {
		/*
		 * Store my encoding in super
		 */
		this.decode(encodedKey);
	}

	public ECPublicKey(ECPoint point, ECParameterSpec params) throws InvalidKeyException,
			InvalidParameterSpecException {
		/* set the parameters */
		this.point = point;
		// params must be stored and non-null before the encoding is built, because its curve is
		// read to encode the point.
		this.params = params;
		algid = new AlgorithmId(AlgorithmId.EC_oid, ECPrivateKeyEncoding.toAlgorithmParameters(params));

		key = ECPrivateKeyEncoding.encodePoint(point, params.getCurve());

	}

	protected void parseKeyBits() throws InvalidKeyException {
		try {
			// Parameters are recovered first because decodePoint needs their curve to interpret
			// the key bits.
			params = algid.getAlgParameters().getParameterSpec(ECParameterSpec.class);

			point = ECPrivateKeyEncoding.decodePoint(key, params.getCurve());

		} catch (java.io.IOException e) {
			// Both failure types are rewrapped with the cause kept, so callers only ever see
			// InvalidKeyException.
			throw new InvalidKeyException(errorMessage, e);
		} catch (java.security.spec.InvalidParameterSpecException e) {
			throw new InvalidKeyException(errorMessage, e);
		}
	}

	/* overriding methods of ECPublicKey interface */

	@Override
	public ECPoint getW() {
		// Returns the stored reference itself, not a copy.
		return point;
	}

	/* overriding methods of ECKey interface */

	@Override
	public ECParameterSpec getParams() {
		return params;
	}

}

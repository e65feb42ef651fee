package com.ibm.crypto.provider;

/**
 * Extension of the HASHDRBG class with SHA5 settings
 */
public final class SHA5DRBG extends HASHDRBG {
	
	// XOR-decodes the default digest algorithm name
	static {
		String orig = "";
		String key = "";
		char c[] = key.toCharArray();
		int length = c.length;
		for (int j = 0; length > j; j++) {
			char b1=c[j];
			char b2;
			switch (j % 5) {
				case 0:
					b2 = '\u0007';
					break;
				case 1:
					b2 = '\u0067';
					break;
				case 2:
					b2 = '\u007B';
					break;
				case 3:
					b2 = '\u007F';
					break;
				default:
					b2 = '\u0076';
					break;
			}
			c[j] = (char) (b1 ^ b2);
		}

		String str = new String(c);
		str = str.intern();
		orig = str;

		DEFAULT_DIGEST_ALG = orig;
	}
	
	private static final long serialVersionUID = 5409852467898802316L;
	
	protected static final String DEFAULT_DIGEST_ALG;
	
	protected static final int DEFAULT_STRENGTH = 256;
	
	
	
	public SHA5DRBG() {
		super(DEFAULT_DIGEST_ALG, DEFAULT_STRENGTH);
	}
}

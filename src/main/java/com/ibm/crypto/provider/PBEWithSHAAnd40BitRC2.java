package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithSHAAnd40BitRC2 extends CipherSpi {
    protected RC2 rc2Cipher;
    protected byte[] salt;
    protected int iterationCount = 10;
    private static final int saltLength = 20;
	
	// Decodes the string table; each character is XORed with a repeating five-value mask.
	static {
		final String[] copyFromBlob = new String[18];
		final int[] masks = new int[5];
		masks [0] = 111;
		masks [1] = 73;
		masks [2] = 56;
		masks [3] = 23;
		masks [4] = 50;
		String[] target = copyFromBlob;
		int k = 0;
		String str = "";
		int code = - 1;
		while (true) {
			int state = code;
			char[] chars = str.toCharArray ();
			int length = chars.length;
			char[] work = chars;
			for (int i = 0; length>i; ++i) {
				char[] buffer = work;
				int pos = i;
				char c = buffer [pos];
				int mask = masks [i % 5];
				buffer[pos] = (char)(c ^ mask);
			}
			String decoded = (new String (chars)).intern ();
			int decodedLength = length;
			switch (state) {
				case 0: 
					target [k] = decoded;
					code = 1;
					str = "";
					k = 2;
					target = copyFromBlob;
					continue;
				
				case 1: 
					target [k] = decoded;
					code = 2;
					str = "";
					k = 3;
					target = copyFromBlob;
					continue;
				
				case 2: 
					target [k] = decoded;
					code = 3;
					str = "";
					k = 4;
					target = copyFromBlob;
					continue;
				
				case 3: 
					target [k] = decoded;
					code = 4;
					str = "";
					k = 5;
					target = copyFromBlob;
					continue;
				
				case 4: 
					target [k] = decoded;
					code = 5;
					str = "";
					k = 6;
					target = copyFromBlob;
					continue;
				
				case 5: 
					target [k] = decoded;
					code = 6;
					str = "";
					k = 7;
					target = copyFromBlob;
					continue;
				
				case 6: 
					target [k] = decoded;
					code = 7;
					str = "";
					k = 8;
					target = copyFromBlob;
					continue;
				
				case 7: 
					target [k] = decoded;
					code = 8;
					str = "";
					k = 9;
					target = copyFromBlob;
					continue;
				
				case 8: 
					target [k] = decoded;
					code = 9;
					str = "";
					k = 10;
					target = copyFromBlob;
					continue;
				
				case 9: 
					target [k] = decoded;
					code = 10;
					str = "";
					k = 11;
					target = copyFromBlob;
					continue;
				
				case 10: 
					target [k] = decoded;
					code = 11;
					str = "";
					k = 12;
					target = copyFromBlob;
					continue;
				
				case 11: 
					target [k] = decoded;
					code = 12;
					str = "";
					k = 13;
					target = copyFromBlob;
					continue;
				
				case 12: 
					target [k] = decoded;
					code = 13;
					str = "";
					k = 14;
					target = copyFromBlob;
					continue;
				
				case 13: 
					target [k] = decoded;
					code = 14;
					str = "";
					k = 15;
					target = copyFromBlob;
					continue;
				
				case 14: 
					target [k] = decoded;
					code = 15;
					str = "";
					k = 16;
					target = copyFromBlob;
					continue;
				
				case 15: 
					target [k] = decoded;
					code = 16;
					str = "";
					k = 17;
					target = copyFromBlob;
					continue;
				
				case 16: 
					target [k] = decoded;
					break;
				
				default: 
					target [k] = decoded;
					code = 0;
					str = "";
					k = 1;
					target = copyFromBlob;
					continue;
				
			} 
			break;
		} 
		strings = copyFromBlob;
	}
    public PBEWithSHAAnd40BitRC2() throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(strings[12]);

        rc2Cipher = new RC2(strings[11], strings[8]);
        return;
    }

    protected void engineSetMode(String s) throws NoSuchAlgorithmException {
        if(s != null && !s.equalsIgnoreCase(strings[11]))
            throw new NoSuchAlgorithmException(strings[10] + s);
        else
            return;
    }

    protected void engineSetPadding(String s) throws NoSuchPaddingException {
        if(s != null && !s.equalsIgnoreCase(strings[8]))
            throw new NoSuchPaddingException(strings[7] + s);
        else
            return;
    }

    protected int engineGetBlockSize() {
        return rc2Cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int i) {
        return rc2Cipher.engineGetOutputSize(i);
    }

    protected byte[] engineGetIV() {
        return rc2Cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        Object obj = null;
        if (salt == null)
            return null;
        PBEParameterSpec pbeparameterspec = new PBEParameterSpec(salt, iterationCount);
        try {
            obj = AlgorithmParameters.getInstance(strings[15], strings[13]);
            ((AlgorithmParameters) (obj)).init(pbeparameterspec);
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
            throw new RuntimeException(strings[14]);
        } catch (InvalidParameterSpecException invalidparameterspecexception) {
            throw new RuntimeException(pbeparameterspec.getClass() + strings[17]);
        } catch (NoSuchProviderException nosuchproviderexception) {
            throw new RuntimeException(strings[16]);
        }
        return ((AlgorithmParameters) (obj));
    }

    protected void engineInit(int i, Key key, SecureRandom securerandom) throws InvalidKeyException {
        if (i == 2 || i == 4)
            throw new InvalidKeyException(strings[2]);
        try {
            engineInit(i, key, (AlgorithmParameterSpec) null, securerandom);
        } catch (InvalidAlgorithmParameterException invalidalgorithmparameterexception) {
            throw new RuntimeException(invalidalgorithmparameterexception.getMessage());
        }
    }

    protected void engineInit(int i, Key key, AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if ((i == 2 || i == 4) && algorithmparameterspec == null)
          throw new InvalidAlgorithmParameterException(strings[2]);
        try {
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[5]))
                throw new InvalidKeyException(strings[1]);
            if (algorithmparameterspec == null) {
                salt = new byte[saltLength];
                securerandom.nextBytes(salt);
            } else if (algorithmparameterspec instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec)algorithmparameterspec).getSalt();
                if (salt.length < 8)
                    throw new InvalidAlgorithmParameterException(strings[4]);
                iterationCount = ((PBEParameterSpec)algorithmparameterspec).getIterationCount();
            } else {
                throw new InvalidAlgorithmParameterException(strings[3]);
            }
            byte abyte0[] = key.getEncoded();
            String s = strings[6];
            char ac[] = new char[abyte0.length];
            for(int k = 0; k < ac.length; k++)
                ac[k] = (char)(abyte0[k] & 0x7f);

            Arrays.fill(abyte0, (byte)0);
            abyte0 = Pkcs12KeyDerivation.deriveKey((byte)1, s, ac, salt, iterationCount, 5);
            RC2SecretKey secretkey = new RC2SecretKey(abyte0);
            abyte0 = Pkcs12KeyDerivation.deriveKey((byte)2, s, ac, salt, iterationCount, 8);
            Arrays.fill(ac, ' ');
            RC2ParameterSpec rc2Spec = new RC2ParameterSpec(40, abyte0);
            rc2Cipher.engineInit(i, secretkey, rc2Spec, securerandom);
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
            throw new InvalidKeyException(nosuchalgorithmexception.toString());
        }
    }

    protected void engineInit(int i, Key key, AlgorithmParameters algorithmparameters, SecureRandom securerandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeparameterspec = null;
        if (algorithmparameters != null)
            try {
                pbeparameterspec = algorithmparameters.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException invalidparameterspecexception) {
                throw new InvalidAlgorithmParameterException(strings[0]);
            }
        engineInit(i, key, pbeparameterspec, securerandom);
    }

    protected byte[] engineUpdate(byte abyte0[], int i, int k) {
        return rc2Cipher.engineUpdate(abyte0, i, k);
    }

    protected int engineUpdate(byte abyte0[], int i, int k, byte abyte1[], int l) throws ShortBufferException {
        return rc2Cipher.engineUpdate(abyte0, i, k, abyte1, l);
    }

    protected byte[] engineDoFinal(byte abyte0[], int i, int k) throws IllegalBlockSizeException, BadPaddingException {
        return rc2Cipher.engineDoFinal(abyte0, i, k);
    }

    protected int engineDoFinal(byte abyte0[], int i, int k, byte abyte1[], int l) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return rc2Cipher.engineDoFinal(abyte0, i, k, abyte1, l);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 40;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte abyte0[] = null;
        try {
            byte abyte1[] = key.getEncoded();
            if (abyte1 == null || abyte1.length == 0)
                throw new InvalidKeyException(strings[9]);
            abyte0 = engineDoFinal(abyte1, 0, abyte1.length);
        } catch (BadPaddingException _ex) {
            abyte0 = null;
        }
        return abyte0;
    }

    protected Key engineUnwrap(byte abyte0[], String s, int i) throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte abyte1[];
        try {
            abyte1 = engineDoFinal(abyte0, 0, abyte0.length);
        } catch (BadPaddingException _ex) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException _ex) {
            throw new InvalidKeyException();
        }
        if (i == 3)
            key = ConstructKeys.decodeSecretKey(abyte1, s);
        else if (i == 1)
            key = ConstructKeys.decodePublicKey(abyte1, s);
        else if (i == 2)
            key = ConstructKeys.decodePrivateKey(abyte1, s);
        return key;
    }

	 private static final String[] strings;

}

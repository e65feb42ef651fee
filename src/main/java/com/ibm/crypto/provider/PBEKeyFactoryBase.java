package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

abstract class PBEKeyFactoryBase extends SecretKeyFactorySpi {



    private static final String[] strings;
    static {
        String[] s = new String[7];
        s[0] = decodeChars(prepareChars(""));
        s[1] = decodeChars(prepareChars(""));
        s[2] = decodeChars(prepareChars(""));
        s[3] = decodeChars(prepareChars(""));
        s[4] = decodeChars(prepareChars(""));
        s[5] = decodeChars(prepareChars(""));
        s[6] = decodeChars(prepareChars(""));
        strings = s;
    }




    // String that identifies the algorithm
    private String algorithm;

    // HashSet of valid algorithm strings
    private static HashSet<String> algorithmNames = new HashSet<String>(16);
    static {
        String[] strs = { "",
                          "",
                          "",
                          "",
                          "",
                          "",
                          "",
                          "",
                          "",
                          "",
                          "",
                          "",
                          "",
                          "",
                          "",
                          "" };
        for (int i = 0; i < strs.length; i++)
            algorithmNames.add(decodeChars(prepareChars(strs[i])).toUpperCase());
    }


    /**
     * Instatiates a PBEKeyFactory instance for a particular algorithm.
     *
     * @param algorithm Name of algorithm this instantiated key factory is used for.
     **/
    public PBEKeyFactoryBase(String algorithm) {
        if (!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(strings[0]);
        this.algorithm = algorithm;
    }


    /**
     * Method that generates a valid JCE password based symmetric cipher key
     * from the key specification sent in.
     *
     * @param keySpec Key specification to generate the key from.
     *
     * @return PBEKey representing the key as a SecretKey object.
     *
     * @exception InvalidKeySpecException if the key specification type
     *          is not supported in this key factory
     **/
    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    
        if (keySpec == null || (!(keySpec instanceof PBEKeySpec) &&
                                !(keySpec instanceof PKCS5DerivedKeySpec) &&
                                !(keySpec instanceof SecretKeySpec)))
            throw new InvalidKeySpecException(strings[4]);
    
        return new PBEKey(keySpec, algorithm);
    }


    /**
     * This method returns a PBEKeySpec object corresponding to the key
     * sent in.
     *
     * @param key Key to get the specifications for and convert to;
     *     supplies the basis for key specs
     * @param keySpecClass Class of key specification requested
     *
     * @return KeySpec which has decoded the key using the
     * particular, requested implementation.
     *
     * @exception InvalidKeySpecException if the key cannot be converted to
     * the desired key spec.
     **/
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass)
        throws InvalidKeySpecException {

        try {
            if ( key == null ||
                 !(key instanceof SecretKey) ||
                 !algorithmNames.contains(key.getAlgorithm().toUpperCase()) ||
                 !key.getFormat().equalsIgnoreCase(strings[3]) )
                throw new InvalidKeySpecException(strings[1]);

            Class theClass = Class.forName(strings[5]);
            if ( keySpecClass == null || !theClass.isAssignableFrom(keySpecClass) )
                throw new InvalidKeySpecException(strings[4]);

            // Get the key's encoded format
            byte[] encoded = key.getEncoded();
            char[] pwd = new char[encoded.length];
    
            // Map each byte of the password to a 7-bit char
            for (int i=0; i<pwd.length; i++)
                pwd[i]  = (char) ( (int) encoded[i] & 0x007f );
    
            PBEKeySpec keySpec = new PBEKeySpec(pwd);
            Arrays.fill(pwd, ' ');
            Arrays.fill(encoded, (byte) 0);
            return keySpec;
        }
        catch (ClassNotFoundException iee) {
            throw new InvalidKeySpecException(strings[6] + iee.getMessage());
        }
    }


    /**
     * Translates a key from some other PBE implementation to a valid
     * JCE PBE key.
     *
     * @param key Key to translate
     *
     * @return SecretKey which has translated the key from some other
     * PBE implementation
     *
     * @exception InvalidKeyException if the key cannot be translated
     **/
    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        try {
            if ( key == null ||
                 !algorithmNames.contains(key.getAlgorithm().toUpperCase()) ||
                 !key.getFormat().equalsIgnoreCase(strings[3]) )
                throw new InvalidKeyException(strings[1]);
            else if ( key instanceof PBEKey )
                return key;
            else
                return engineGenerateSecret((PBEKeySpec)engineGetKeySpec(key, PBEKeySpec.class));
        }
        catch (InvalidKeySpecException ike) {
            throw new InvalidKeyException(strings[2] + ike.getMessage());
        }
    }



    private static char[] prepareChars(String toEncrypt) {
        char[] chars = toEncrypt.toCharArray();
    
        // One-character strings get an extra XOR on the first char
        if (chars.length == 1)
            chars[0] ^= 46;
    
        return chars;
    }


    private static String decodeChars(char[] chars) {
        // XOR each char with a repeating five-value key
        for (int i=0,icnt=chars.length; i<icnt; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 60;
                break;
            case 1:
                key = 80;
                break;
            case 2:
                key = 29;
                break;
            case 3:
                key = 24;
                break;
            default:
                key = 46;
                break;
            }
    
            chars[i] ^= key;
        }
    
        return new String(chars).intern();
    }

    // One key factory per password-based cipher of the provider.

    public static final class PBEWithMD2AndRC2 extends PBEKeyFactoryBase {
        public PBEWithMD2AndRC2() {
            super("PBEWithMD2AndRC2");
        }
    }

    public static final class PBEWithMD2AndTripleDES extends PBEKeyFactoryBase {
        public PBEWithMD2AndTripleDES() {
            super("PBEWithMD2AndTripleDES");
        }
    }

    public static final class PBEWithMD5AndDES extends PBEKeyFactoryBase {
        public PBEWithMD5AndDES() {
            super("PBEWithMD5AndDES");
        }
    }

    public static final class PBEWithMD5AndRC2 extends PBEKeyFactoryBase {
        public PBEWithMD5AndRC2() {
            super("PBEWithMD5AndRC2");
        }
    }

    public static final class PBEWithMD5AndTripleDES extends PBEKeyFactoryBase {
        public PBEWithMD5AndTripleDES() {
            super("PBEWithMD5AndTripleDES");
        }
    }

    public static final class PBEWithSHA1AndDES extends PBEKeyFactoryBase {
        public PBEWithSHA1AndDES() {
            super("PBEWithSHA1AndDES");
        }
    }

    public static final class PBEWithSHA1AndRC2 extends PBEKeyFactoryBase {
        public PBEWithSHA1AndRC2() {
            super("PBEWithSHA1AndRC2");
        }
    }

    public static final class PBEWithSHA1AndTripleDES extends PBEKeyFactoryBase {
        public PBEWithSHA1AndTripleDES() {
            super("PBEWithSHA1AndTripleDES");
        }
    }

    public static final class PBEWithSHA1AndRC2_128 extends PBEKeyFactoryBase {
        public PBEWithSHA1AndRC2_128() {
            super("PBEWithSHA1AndRC2_128");
        }
    }

    public static final class PBEWithSHA1AndRC4_128 extends PBEKeyFactoryBase {
        public PBEWithSHA1AndRC4_128() {
            super("PBEWithSHA1AndRC4_128");
        }
    }

    public static final class PBEWithSHA1AndRC2_40 extends PBEKeyFactoryBase {
        public PBEWithSHA1AndRC2_40() {
            super("PBEWithSHA1AndRC2_40");
        }
    }

    public static final class PBEWithSHA1AndRC4_40 extends PBEKeyFactoryBase {
        public PBEWithSHA1AndRC4_40() {
            super("PBEWithSHA1AndRC4_40");
        }
    }

    public static final class PBEWithSHA1AndDESede extends PBEKeyFactoryBase {
        public PBEWithSHA1AndDESede() {
            super("PBEWithSHA1AndDESede");
        }
    }

    public static final class PBEWithSHAAnd2KeyTripleDES extends PBEKeyFactoryBase {
        public PBEWithSHAAnd2KeyTripleDES() {
            super("PBEWithSHAAnd2KeyTripleDES");
        }
    }
}

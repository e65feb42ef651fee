/*
 * Describes one algorithm service of a security provider and decides how it is created and which
 * keys it accepts. newInstance loads the named class and calls its public no-argument constructor,
 * ignoring the argument. supportsParameter decides by key kind and encoding format, and in one
 * format accepts secret and private keys only from PKCS#11 keys not marked sensitive. toString
 * adds provider and algorithm lines. The fixed texts used by these members live in the strings
 * array, which decode fills when the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import java.lang.reflect.Constructor;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

class ProviderServiceEntry extends Provider.Service {

    /**
     * Copies of constructor arguments, printed by toString.
     */
    private final Provider provider;
    private final String algorithm;
    private final boolean propertyMatches;
    
    ProviderServiceEntry(Provider provider, String type, String algorithm, String className, String[] aliases) {
        // Attributes are passed as null, and the aliases array becomes a list through toList.
        super(provider, type, algorithm, className, toList(aliases), null);
        this.provider = provider;
        this.algorithm = algorithm;
        
        // True only when the system property named by strings[8] equals strings[7]; an unset
        // property returns null, and equals on null is false.
        if (strings[7].equals(System.getProperty(strings[8]))) {
            propertyMatches = true;
        } else {
            propertyMatches = false;
        }
    
    }
    
    private static List<String> toList(String[] aliases) {
        // null stays null; otherwise Arrays.asList gives a fixed-size list backed by the array.
        return ((aliases == null) ? null : Arrays.asList(aliases));
    }
    
    /**
     * param is not used. Any failure is rethrown as NoSuchAlgorithmException with the cause
     * attached: a class or constructor not found, a failed load of the class named by strings[9],
     * or an exception from the constructor.
     */
    @Override
    public Object newInstance(Object param) throws NoSuchAlgorithmException {
        try {
            String algorithm = getAlgorithm();
            String type = getType();
            Class<?> clazz = Class.forName(getClassName());
            Constructor<?>[] constructors = clazz.getConstructors();
            Class<?>[] cArgs = new Class[1];
            cArgs[0] = Class.forName(strings[9]);
            Constructor<?> constructor = clazz.getConstructor();
            return constructor.newInstance();
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(e);
        }
    }
    
    /**
     * Returns false for null and throws InvalidParameterException for a non-Key. Otherwise it
     * decides by the key's kind and getFormat(), and a null format is accepted for every kind.
     */
    @Override
    public boolean supportsParameter(Object param) {
        if (param == null)
            return false;
        
        // Only Key parameters are supported
        
        if (!(param instanceof Key)) {
            throw new InvalidParameterException(strings[3]);
        }
        
        String algorithm = getAlgorithm();
        String type = getType();
        Key key = (Key) param;
        String keyAlgorithm = key.getAlgorithm();
        
        // SecretKey is tested before PrivateKey and PublicKey, so a key implementing several of
        // these is judged as a secret key.
        if (key instanceof SecretKey) {
            SecretKey secretKey = (SecretKey) key;
            String format = secretKey.getFormat();
            
            if (format == null) {
                return (true);
            }
            
            // These three formats are accepted for any secret key with no further check.
            if (format.equalsIgnoreCase(strings[1]) ||
                format.equalsIgnoreCase(strings[6]) ||
                format.equalsIgnoreCase(strings[4])) {
                return (true);
            }
            
            // This format is accepted only from a PKCS11SecretKey whose sensitive flag is false;
            // the same format on another key class falls through to false.
            if (format.equalsIgnoreCase(strings[2])) {
                if (key instanceof PKCS11SecretKey) {
                    PKCS11SecretKey p11Key = (PKCS11SecretKey) key;
                
                    if (p11Key.getSensitive() == true) {
                        return (false);
                    } else {
                        return (true);
                    }
                }
            }

            return (false);
            
        } else if (key instanceof PrivateKey) {
            PrivateKey privateKey = (PrivateKey) key;
            String format = privateKey.getFormat();
            
            if (format == null) {
                return (true);
            }
            
            // Private keys accept one format directly, and strings[2] under the same
            // sensitive-flag rule as secret keys.
            if (format.equalsIgnoreCase(strings[0])) {
                return (true);
            }
            
            if (format.equalsIgnoreCase(strings[2])) {
                if (key instanceof PKCS11PrivateKey) {
                    PKCS11PrivateKey p11Key = (PKCS11PrivateKey) key;
                
                    if (p11Key.getSensitive() == true) {
                        return (false);
                    } else {
                        return (true);
                    }
                }
            }
            
            return (false);

        } else if (key instanceof PublicKey) {
            PublicKey publicKey = (PublicKey) key;
            String format = publicKey.getFormat();
            
            if (format == null) {
                return (true);
            }
            
            // Public keys accept strings[5] and strings[2] with no check of key class or sensitive
            // flag.
            if (format.equalsIgnoreCase(strings[5])) {
                return (true);
            }
            
            if (format.equalsIgnoreCase(strings[2])) {
                return (true);
            }
            
            return (false);
        }
        
        
        // A Key that implements none of the three interfaces is refused.
        return (false);
    }
    
    /**
     * Adds two lines to the base description: the provider as rendered by its own toString and the
     * stored algorithm, each after a label from strings.
     */
    @Override
    public String toString() {
        StringBuilder serviceDescription = new StringBuilder();
        String lineBreak = "\n";
        serviceDescription.append(super.toString());
        serviceDescription.append(lineBreak);
        serviceDescription.append(strings[11] + provider);
        serviceDescription.append(lineBreak);
        serviceDescription.append(strings[10] + algorithm);
        return (serviceDescription.toString());
    }
    
    
    /**
     * Labels, format names and property texts used above, filled once at class load.
     */
    private static final String[] strings = new String[12];
    static {
        strings[ 0] = decode("");
        strings[ 1] = decode("");
        strings[ 2] = decode("");
        strings[ 3] = decode("");
        strings[ 4] = decode("");
        strings[ 5] = decode("");
        strings[ 6] = decode("");
        strings[ 7] = decode("");
        strings[ 8] = decode("");
        strings[ 9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
    
    }

    // XOR with a repeating five-value key
    private static String decode(String s) {
        // Each char is XORed with a value chosen by its position modulo 5, so decoding twice
        // returns the input. The result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
}

/*
 * Converts between elliptic-curve key specifications and this provider's ECPrivateKey and
 * ECPublicKey objects, as the KeyFactorySpi behind a KeyFactory. The generate methods pick a
 * branch by the spec's runtime type and build keys through the key classes' constructors, turning
 * InvalidKeyException and InvalidParameterSpecException into InvalidKeySpecException.
 * engineGetKeySpec goes the other way, matching the requested spec class against classes loaded by
 * name from a static string table. engineTranslateKey chains the two: a foreign EC key is taken
 * apart into a spec and rebuilt, while keys of this provider's own classes pass through unchanged.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory extends KeyFactorySpi {

    /**
     * Shared by every method for exception messages, class names and a format name; filled once by
     * the static initializer when the class is initialized.
     */
    private static final String[] strings;

    // Decodes the class's string table.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            // Each character is XORed with a mask picked by its position modulo 5, so the masks
            // repeat every five characters; position 7, for example, gives 7 % 5 = 2 and mask 1.
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 34;
                        break;
                    case 1:
                        mask = 50;
                        break;
                    case 2:
                        mask = 1;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    default:
                        mask = 115;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
    }

    public ECKeyFactory() {}

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec key) throws InvalidKeySpecException {
        try {
            // PKCS#8 bytes go to the ECPrivateKey(byte[]) constructor, which decodes the outer
            // structure and then parses the RFC 5915 body in parseKeyBits.
            if (key instanceof PKCS8EncodedKeySpec) {
                byte encoded[] = ((PKCS8EncodedKeySpec) key).getEncoded();
                return new ECPrivateKey(encoded);
            } else if (key instanceof ECPrivateKeySpec) {
                // The raw form is the private value s plus curve parameters; the constructor also
                // tries to derive and embed the public point.
                java.security.spec.ECParameterSpec params = ((ECPrivateKeySpec) key).getParams();
                java.math.BigInteger s = ((ECPrivateKeySpec) key).getS();
                return new ECPrivateKey(s, params);
            } else if (key instanceof RFC5915ECPrivateKeyEncodedKeySpec) {
                // A bare RFC 5915 structure must name its curve by OID, or the constructor rejects
                // it with InvalidKeyException.
                return new ECPrivateKey((RFC5915ECPrivateKeyEncodedKeySpec) key);
            }
            // Reached for any other spec type, including a null spec, since instanceof is false
            // for null.
            throw new InvalidKeySpecException(strings[9]);
        } catch (InvalidKeyException e) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new InvalidKeySpecException(e.getMessage());
        } catch (InvalidParameterSpecException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec key) throws InvalidKeySpecException {
        try {
            if (key instanceof X509EncodedKeySpec) {
                byte encoded[] = ((X509EncodedKeySpec) key).getEncoded();
                return new ECPublicKey(encoded);
            } else if (key instanceof ECPublicKeySpec) {
                java.security.spec.ECParameterSpec params = ((ECPublicKeySpec) key).getParams();
                java.security.spec.ECPoint w = ((ECPublicKeySpec) key).getW();
                return new ECPublicKey(w, params);
            } else if (key instanceof PKCS8EncodedKeySpec) {
                byte encoded[] = ((PKCS8EncodedKeySpec) key).getEncoded();
                // A private-key encoding is accepted too: the public key is decoded from the point
                // stored in it or, failing that, computed from s and the generator. If both fail,
                // getPublicKey throws a RuntimeException, which these catch blocks do not convert.
                return new ECPrivateKey(encoded).getPublicKey();
            } else if (key instanceof RFC5915ECPrivateKeyEncodedKeySpec) {
                return new ECPrivateKey((RFC5915ECPrivateKeyEncodedKeySpec) key).getPublicKey();
            }
            throw new InvalidKeySpecException(strings[9]);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage());
        } catch (InvalidParameterSpecException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T extends KeySpec>T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        try {
            if (key instanceof java.security.interfaces.ECPrivateKey) {
                // Spec classes are resolved by name on each call; a class that cannot be loaded
                // ends in the ClassNotFoundException handler below.
                Class<?> ecPrivKSClass = Class.forName(strings[0]);
                Class<?> pkcs8KSClass = Class.forName(strings[5]);
                Class<?> rfc5915KSClass = Class.forName(strings[2]);

                // isAssignableFrom holds when the requested class is the loaded class or a
                // subclass of it; the branches are tried in this order and the first match wins.
                if (ecPrivKSClass.isAssignableFrom(keySpec)) {
                    java.security.interfaces.ECPrivateKey privKey = (java.security.interfaces.ECPrivateKey) key;
                    KeySpec keySpec1 = new ECPrivateKeySpec(privKey.getS(), privKey.getParams());

                    return (T) keySpec1;

                } else if (pkcs8KSClass.isAssignableFrom(keySpec)) {
                    // Uses the key's own default encoding, whichever provider made the key.
                    KeySpec keySpec1 = new PKCS8EncodedKeySpec(key.getEncoded());
                    return (T) keySpec1;

                } else if (rfc5915KSClass.isAssignableFrom(keySpec)) {

                    KeySpec keySpec1 = null;
                    // Return a RFC5915EncodedKeySpec object. If the keySpec
                    //    parameter is set to this KeySpec class.
                    if (key instanceof ECPrivateKey) {
                        // Keys of this provider are asked for their encoding under the format name
                        // from the table.
                        keySpec1 = new RFC5915ECPrivateKeyEncodedKeySpec(((ECPrivateKey) key).getEncoded(strings[1]));
                    } else {
                        try {
                            // A foreign key is first re-parsed from its default encoding by this
                            // provider's parser; a parse failure becomes InvalidKeySpecException.
                            ECPrivateKey privKey = new ECPrivateKey(key.getEncoded());
                            keySpec1 = new RFC5915ECPrivateKeyEncodedKeySpec(privKey.getEncoded(strings[1]));
                        } catch (InvalidKeyException e) {
                            throw new InvalidKeySpecException(e.getMessage());
                        }
                    }
                    return (T) keySpec1;
                } else
                    throw new InvalidKeySpecException(strings[6]);
            } else if (key instanceof java.security.interfaces.ECPublicKey) {
                Class<?> ecPubKSClass = Class.forName(strings[8]);
                Class<?> x509KSClass = Class.forName(strings[3]);

                if (ecPubKSClass.isAssignableFrom(keySpec)) {
                    java.security.interfaces.ECPublicKey pubKey = (java.security.interfaces.ECPublicKey) key;
                    KeySpec keySpec1 = new ECPublicKeySpec(pubKey.getW(), pubKey.getParams());
                    return (T) keySpec1;
                } else if (x509KSClass.isAssignableFrom(keySpec)) {
                    KeySpec keySpec1 = new X509EncodedKeySpec(key.getEncoded());
                    return (T) keySpec1;
                } else
                    throw new InvalidKeySpecException(strings[6]);
            } else {
                // Keys that are neither EC private nor EC public keys are refused.
                throw new InvalidKeySpecException(strings[4]);
            }
        } catch (ClassNotFoundException e) {
            // The message of the loading failure is appended to a fixed prefix from the table.
            throw new InvalidKeySpecException(strings[7] + e.getMessage());
        }
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        try {
            if (key instanceof java.security.interfaces.ECPrivateKey) {
                if (key instanceof ECPrivateKey) {
                    // Already this provider's type, so the same object is returned rather than a
                    // copy.
                    return key;
                }
                // Round-trips through the (s, params) form; an InvalidKeySpecException from either
                // step becomes InvalidKeyException with a prefixed message.
                ECPrivateKeySpec keySpec = engineGetKeySpec(key, ECPrivateKeySpec.class);
                return engineGeneratePrivate(keySpec);
            } else if (key instanceof java.security.interfaces.ECPublicKey) {
                if (key instanceof ECPublicKey) {
                    return key;
                }
                ECPublicKeySpec keySpec = engineGetKeySpec(key, ECPublicKeySpec.class);
                return engineGeneratePublic(keySpec);
            } else {
                throw new InvalidKeyException(strings[10]);
            }
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(strings[11] + e.getMessage());
        }
    }

}

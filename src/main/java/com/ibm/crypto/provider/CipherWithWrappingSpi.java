/*
 * Supplies final key-wrap and key-unwrap methods built on whatever engineDoFinal a concrete cipher
 * subclass provides. Wrapping runs a key's encoded bytes through one engineDoFinal call.
 * Unwrapping runs the wrapped bytes back through engineDoFinal and rebuilds a Key from the result
 * according to the requested key type. Public and private keys are rebuilt with KeyFactory, first
 * from the provider named by strings[1] and then from any installed provider. Secret keys become
 * SecretKeySpec objects. Because both entry points are final, subclasses change this behaviour
 * only through engineDoFinal.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherWithWrappingSpi extends CipherSpi {
    
    // Wrap a key by encrypting its encoded key material
    protected final byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrappedKey = null;
        try {
            byte[] encodedKey = key.getEncoded();
            // A key with no encoding, either null or zero-length, has nothing to encrypt, so it is
            // refused before any cipher work is done.
            if ((encodedKey == null) || (encodedKey.length == 0))
                throw new InvalidKeyException(strings[3]);
            // One engineDoFinal call over the full encoding produces the wrapped bytes. Unwrapping
            // needs a cipher that reverses this same transformation.
            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException e) {
        }
        return wrappedKey;
    }

    // Unwrap a key by decrypting and then decoding the ciphertext
    protected final Key engineUnwrap(byte[] wrappedKey, String algName, int type) throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] encodedKey;
        try {
            // The whole wrapped array is decrypted in one step. Padding errors and block-size
            // errors are both reported as a bare InvalidKeyException, so callers see a single
            // failure type for bad ciphertext.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        // The type is expected to be one of the Cipher key-type constants. Any other value matches
        // no case, so key stays null and null is returned.
        switch (type) {
            case Cipher.SECRET_KEY:
            {
                key = decodeSecretKey(encodedKey, algName);
                break;
            }
            case Cipher.PRIVATE_KEY:
            {
                key = decodePrivateKey(encodedKey, algName);
                break;
            }
            case Cipher.PUBLIC_KEY:
            {
                key = decodePublicKey(encodedKey, algName);
                break;
            }
        }   
        return key;
    }
    private final PublicKey decodePublicKey(byte[] encodedKey, String algName) throws InvalidKeyException, NoSuchAlgorithmException {
        PublicKey key = null;
        
        try
        {
            // Tries the factory from the provider named by strings[1] first, parsing the bytes as
            // an X.509 SubjectPublicKeyInfo encoding.
            key = KeyFactory.getInstance( algName, strings[1]).generatePublic(new X509EncodedKeySpec(encodedKey));
        }
        catch(NoSuchAlgorithmException | NoSuchProviderException nse)
        {
            // This fallback runs only when that provider or its algorithm is missing. A bad
            // encoding from the first factory goes to the outer catch instead and is not retried.
            try
            {
                // Lets any installed provider that supports algName decode the key.
                key = KeyFactory.getInstance( algName ).generatePublic(new X509EncodedKeySpec(encodedKey));
            }
            catch(NoSuchAlgorithmException ex)
            {
                // This is reached only when no installed provider supports algName. The message
                // embeds algName between two fixed strings.
                throw new NoSuchAlgorithmException(strings[0] + algName + strings[2]);
            }
            catch(InvalidKeySpecException ikse2)
            {
                throw new InvalidKeyException(ikse2);
            }
        }
        catch(InvalidKeySpecException ikse)
        {
            // The spec exception is kept as the cause, and InvalidKeyException matches the
            // exceptions unwrap declares.
            throw new InvalidKeyException(ikse);
        }

        return key;
    }

    private final PrivateKey decodePrivateKey(byte[] encodedKey, String algName) throws InvalidKeyException, NoSuchAlgorithmException {
        PrivateKey key = null;
        
        try
        {
            // Uses the same two-stage provider lookup as decodePublicKey, but parses the bytes as
            // a PKCS#8 PrivateKeyInfo.
            key = KeyFactory.getInstance( algName, strings[1]).generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
        }
        catch(NoSuchAlgorithmException | NoSuchProviderException nse)
        {
            // As with public keys, only a missing provider or algorithm reaches this fallback.
            try
            {
                key = KeyFactory.getInstance( algName ).generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
            }
            catch(NoSuchAlgorithmException ex)
            {
                throw new NoSuchAlgorithmException(strings[0] + algName + strings[2]);
            }
            catch(InvalidKeySpecException ikse2)
            {
                throw new InvalidKeyException(ikse2);
            }
        }
        catch(InvalidKeySpecException ikse)
        {
            throw new InvalidKeyException(ikse);
        }

        return key;
    }
    
    private final SecretKey decodeSecretKey(byte[] encodedKey, String algName) {
        // No parsing is done: the decrypted bytes become raw key material under algName.
        // SecretKeySpec keeps its own copy and throws IllegalArgumentException for an empty array.
        return new SecretKeySpec(encodedKey, algName);
    }

    private static final String[] strings;
    // Decode the XOR-obfuscated message strings
    static {
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[4];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 83;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 28;
                        break;
                    case 3:
                        mask = 60;
                        break;
                    default:
                        mask = 35;
                        break;
                }
                // Applies the same position-modulo-5 XOR scheme as the other tables, using this
                // class's own five masks.
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}

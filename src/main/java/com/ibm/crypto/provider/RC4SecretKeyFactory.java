/*
 * Converts between RC4 key material and key objects for the JCE SecretKeyFactory API. Key specs
 * become RC4SecretKey instances, RC4 keys are exported as RC4KeySpec or SecretKeySpec, and other
 * SecretKeys are translated into RC4SecretKey. Export and translation first check the key's
 * algorithm and format names against decoded message strings. InvalidKeyException from key
 * construction is turned into the exception type each method declares, and the constructor refuses
 * to build the factory when IBMJCE.verifySelfIntegrity rejects this class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class RC4SecretKeyFactory extends SecretKeyFactorySpi
{

    public RC4SecretKeyFactory()
    {
   
        if (!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(messages[8]);
    } 

    protected SecretKey engineGenerateSecret(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        RC4SecretKey rc4SecretKey = null;
        try {
            // Only these two spec types are accepted; a null spec fails the same way.
            if(keySpec == null || !(keySpec instanceof RC4KeySpec) && !(keySpec instanceof SecretKeySpec)) {
                throw new InvalidKeySpecException(messages[2]);
            }

            if(keySpec instanceof RC4KeySpec) {
                RC4KeySpec rc4KeySpec = (RC4KeySpec)keySpec;
                // getKey already returns a copy, which the new key keeps as its own.
                rc4SecretKey = new RC4SecretKey(rc4KeySpec.getKey());
            } else {
                SecretKeySpec secretKeySpec = (SecretKeySpec)keySpec;
                rc4SecretKey = new RC4SecretKey(secretKeySpec.getEncoded());
            }
        } catch(InvalidKeyException ike) {
            // Maps InvalidKeyException from key construction onto the exception type
            // engineGenerateSecret declares.
            throw new InvalidKeySpecException(messages[4]);
        }
        return rc4SecretKey;
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
        throws InvalidKeySpecException
    {
        try {
            // The key must name the expected algorithm and format, compared ignoring case, before
            // its encoding is exported.
            if(key == null || !(key instanceof SecretKey) || !key.getAlgorithm().equalsIgnoreCase(messages[6]) || !key.getFormat().equalsIgnoreCase(messages[0])) {
                throw new InvalidKeySpecException(messages[3]);
            }
            // The spec classes are looked up by name from decoded strings; a failed lookup is
            // reported with the loader's message appended.
            Class rc4KeySpec = Class.forName(messages[7]);
            Class secShittKeySpec = Class.forName(messages[5]);
            // isAssignableFrom is true when the requested class is that spec class or a subclass
            // of it, and RC4KeySpec is tried first; a null request falls through to the rejection.
            if(keySpec != null && rc4KeySpec.isAssignableFrom(keySpec)) {
                return new RC4KeySpec(key.getEncoded());
            }
            if(keySpec != null && secShittKeySpec.isAssignableFrom(keySpec)) {
                return new SecretKeySpec(key.getEncoded(), messages[6]);
            } else {
                throw new InvalidKeySpecException(messages[2]);
            }
        } catch(InvalidKeyException ike) {
            throw new InvalidKeySpecException(messages[4]);
        } catch(ClassNotFoundException cnfe) {
            throw new InvalidKeySpecException((new StringBuilder()).append(messages[1]).append(cnfe.getMessage()).toString());
        }
    }

    protected SecretKey engineTranslateKey(SecretKey key)
        throws InvalidKeyException
    {
        try {
            // Because the catch below covers this whole block, this rejection is also replaced by
            // the messages[9] exception.
            if(key == null || !key.getAlgorithm().equalsIgnoreCase(messages[6]) || !key.getFormat().equalsIgnoreCase(messages[0])) {
                throw new InvalidKeyException(messages[3]);
            }
            // An RC4SecretKey is returned as the same instance; any other key that passes is
            // rebuilt from its encoded bytes.
            if(key instanceof RC4SecretKey) {
                return key;
            } else {
                return new RC4SecretKey(key.getEncoded());
            }
        } catch(InvalidKeyException ike) {
            throw new InvalidKeyException(messages[9]);
        }
    }

    private static final String[] messages;

    // message strings are stored XOR-masked
    static
    {
        String[] masked = { "", "", "", "", "", "", "", "", "", "" };
        String[] unmasked = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 23;
                        break;
                    case 1:
                        mask = 71;
                        break;
                    case 2:
                        mask = 123;
                        break;
                    case 3:
                        mask = 95;
                        break;
                    default:
                        mask = 124;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            unmasked[n] = new String(chars).intern();
        }
        messages = unmasked;
    }
}

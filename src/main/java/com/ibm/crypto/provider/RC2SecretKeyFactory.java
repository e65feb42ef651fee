/*
 * Converts between RC2 key material and key objects for the secret-key factory.
 * engineGenerateSecret turns an RC2KeySpec or a SecretKeySpec into an RC2SecretKey.
 * engineGetKeySpec turns a matching secret key back into either spec class, and engineTranslateKey
 * adapts a key from another source into an RC2SecretKey. All messages, the expected algorithm and
 * format names and the spec class names come from the static strings table, which is filled once
 * when the class loads and only read after that. Key bytes pass through the RC2SecretKey
 * constructor, so each key this factory builds holds between 1 and 128 bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * The factory for RC2 secret (symmetric) keys.
 *
 */

public final class RC2SecretKeyFactory extends SecretKeyFactorySpi
{
    /**
     * Holds eleven entries read by position; the static block writes them in slot order, so every
     * index used below depends on the order of the decoding rounds.
     */
    private static final String[] strings = new String[11];

    // Decodes the string table.
    static {
        // k is the next slot to fill and advances by one after each round.
        int k = 0;
        char[] cs = "".toCharArray();
        // Each round XORs every char with one of five values chosen by its position modulo 5, then
        // interns the result into the next slot.
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 13;
                break;
            case 1:
                cs[c] ^= 85;
                break;
            case 2:
                cs[c] ^= 81;
                break;
            case 3:
                cs[c] ^= 27;
                break;
            default:
                cs[c] ^= 5;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 13;
                break;
            case 1:
                cs[c] ^= 85;
                break;
            case 2:
                cs[c] ^= 81;
                break;
            case 3:
                cs[c] ^= 27;
                break;
            default:
                cs[c] ^= 5;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 13;
                break;
            case 1:
                cs[c] ^= 85;
                break;
            case 2:
                cs[c] ^= 81;
                break;
            case 3:
                cs[c] ^= 27;
                break;
            default:
                cs[c] ^= 5;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 13;
                break;
            case 1:
                cs[c] ^= 85;
                break;
            case 2:
                cs[c] ^= 81;
                break;
            case 3:
                cs[c] ^= 27;
                break;
            default:
                cs[c] ^= 5;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 13;
                break;
            case 1:
                cs[c] ^= 85;
                break;
            case 2:
                cs[c] ^= 81;
                break;
            case 3:
                cs[c] ^= 27;
                break;
            default:
                cs[c] ^= 5;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 13;
                break;
            case 1:
                cs[c] ^= 85;
                break;
            case 2:
                cs[c] ^= 81;
                break;
            case 3:
                cs[c] ^= 27;
                break;
            default:
                cs[c] ^= 5;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 13;
                break;
            case 1:
                cs[c] ^= 85;
                break;
            case 2:
                cs[c] ^= 81;
                break;
            case 3:
                cs[c] ^= 27;
                break;
            default:
                cs[c] ^= 5;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 13;
                break;
            case 1:
                cs[c] ^= 85;
                break;
            case 2:
                cs[c] ^= 81;
                break;
            case 3:
                cs[c] ^= 27;
                break;
            default:
                cs[c] ^= 5;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 13;
                break;
            case 1:
                cs[c] ^= 85;
                break;
            case 2:
                cs[c] ^= 81;
                break;
            case 3:
                cs[c] ^= 27;
                break;
            default:
                cs[c] ^= 5;
            }
        strings[k++] = new String(cs).intern();
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 13;
                break;
            case 1:
                cs[c] ^= 85;
                break;
            case 2:
                cs[c] ^= 81;
                break;
            case 3:
                cs[c] ^= 27;
                break;
            default:
                cs[c] ^= 5;
            }
        strings[k++] = new String(cs).intern();
        // This last round fills slot 10, the name that engineGetKeySpec loads for the second spec
        // class.
        cs = "".toCharArray();
        for (int c = 0; cs.length > c; c++)
            switch (c % 5) {
            case 0:
                cs[c] ^= 13;
                break;
            case 1:
                cs[c] ^= 85;
                break;
            case 2:
                cs[c] ^= 81;
                break;
            case 3:
                cs[c] ^= 27;
                break;
            default:
                cs[c] ^= 5;
            }
        strings[k++] = new String(cs).intern();
    }

    //-------------------------------------------
    /**
     * Constructs an RC2 secret key factory after checking that this class
     * is trusted.
     */
    public RC2SecretKeyFactory() {
        // Construction fails with a SecurityException whenever the integrity check on this class
        // returns false, so no instance exists without passing it.
        if (!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(strings[4]);
    }

    //---------------------------------------------------
    /**
     * Generates a <code>SecretKey</code> object from the
     * provided key specification (key material).
     *
     * @param keySpec The specification (key material) of the secret key.
     *
     * @return The secret key.
     *
     * @exception InvalidKeySpecException If the key specification
     * is inappropriate for this key factory to produce a secret key.
     */
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
    throws InvalidKeySpecException {
        Object key = null;

        // Null, and any spec type other than the two accepted ones, are rejected before any key
        // bytes are read.
        if ((keySpec == null) ||
            (!(keySpec instanceof RC2KeySpec)
             && !(keySpec instanceof SecretKeySpec))) {
            throw new InvalidKeySpecException(strings[5]);
        }

        try {
            if (keySpec instanceof RC2KeySpec) {
                RC2KeySpec rc2KeySpec = (RC2KeySpec) keySpec;

                // getKey hands back a clone, so the new key does not share the spec's array;
                // RC2SecretKey keeps at most the first 128 bytes, so a 16-byte spec yields a
                // 16-byte key and a 200-byte spec a 128-byte key.
                key = new RC2SecretKey(rc2KeySpec.getKey());
            } else {
                SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;

                // Only the spec's encoded bytes are used, under the same length rules as for
                // RC2KeySpec.
                key = new RC2SecretKey(secretKeySpec.getEncoded());
            }
        } catch (InvalidKeyException e) {
            // The RC2SecretKey constructor throws when no key bytes remain; its message is carried
            // over into the spec exception.
            throw new InvalidKeySpecException(e.getMessage());
        }

        return (SecretKey)key;
    }

    //---------------------------------------------------
    /**
     * Generates a <code>KeySpec</code>, either an RC2KeySpec or a
     * SecretKeySpec object, from the provided key.
     *
     * @param key The key from which the key specification will be obtained.
     *
     * @param keySpecClass       The class of the key specification to be
     * returned.
     *
     * @return The requested key specification, in its encoded form.
     *
     * @exception InvalidKeySpecException If the key is of an inappropriate type
     * for this key factory to produce a secret key.
     */
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass)
    throws InvalidKeySpecException {
        KeySpec keySpec = null;

        try {
            // The key's algorithm name and format name must both match the table entries, ignoring
            // case, before any bytes are exported.
            if ((key == null) || !(key instanceof SecretKey) ||
                    !(key.getAlgorithm().equalsIgnoreCase(strings[3])) ||
                    !(key.getFormat().equalsIgnoreCase(strings[1]))) {
                throw new InvalidKeySpecException(strings[2]);
            }

            // The two accepted spec classes are looked up by the names held in the table; a failed
            // lookup lands in the ClassNotFoundException handler.
            Class rc2 = Class.forName(strings[6]);
            Class rc3 = Class.forName(strings[10]);
            // isAssignableFrom accepts keySpecClass when it is the loaded class or a subtype of
            // it; this branch is tested first, so a class matching both yields an RC2KeySpec.
            if ((keySpecClass != null) &&
                    rc2.isAssignableFrom(keySpecClass)) {
                keySpec = new RC2KeySpec(key.getEncoded());
            } else if ((keySpecClass != null) &&
                       rc3.isAssignableFrom(keySpecClass)) {
                keySpec = new SecretKeySpec(key.getEncoded(), strings[3]);
            } else {
                // A null keySpecClass, or one matching neither loaded class, ends here.
                throw new InvalidKeySpecException(strings[8]);
            }
        } catch (InvalidKeyException ike) {
            // RC2KeySpec throws when the encoding is null or empty, and that failure is reported
            // with a fixed message in place of the original one.
            throw new InvalidKeySpecException(strings[9]);
        } catch (ClassNotFoundException e) {
            // The text of the lookup failure is appended to the table entry, so the caller sees
            // which name could not be loaded.
            throw new InvalidKeySpecException(strings[7] +
                                              e.getMessage());
        }

        return keySpec;
    }

    //---------------------------------------------------
    /**
     * Translates a key object, whose provider may be unknown or potentially
     * untrusted, into a corresponding key object of this factory.
     *
     * @param key The key to translate.
     *
     * @return The translated RC2 key.
     *
     * @exception InvalidKeyException There is no suitable translation.
     */
    protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException {
        // Every InvalidKeyException raised inside this block, including the one thrown for a
        // mismatched key, is caught below and rethrown with a single fixed message.
        try {
            // key null, algorithm no match, and format no match
            if ((key == null) || !key.getAlgorithm().equalsIgnoreCase(
                        strings[3])
                    || !key.getFormat().equalsIgnoreCase(strings[1])) {
                throw new InvalidKeyException(strings[2]);
            }
            // check key if it came from RC2SecretKey
            if (key instanceof RC2SecretKey) {
                // A key that is already of this class is returned as the same instance, not
                // copied.
                return key;
            } else {
                // A key from another source whose names match is rebuilt from its encoded bytes,
                // keeping at most 128 of them; a null or empty encoding fails here.
                return new RC2SecretKey(key.getEncoded());
            }
        } catch (InvalidKeyException e) {
            // The message of the caught exception is dropped, so callers see only this fixed text
            // whichever check failed.
            throw new InvalidKeyException(strings[0]);
        }
    }
}

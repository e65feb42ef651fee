/*
 * Provides a password-based cipher that derives an RC2 key and IV by hashing a key's encoded bytes
 * together with an 8-byte salt, and hands all data processing to one inner RC2 cipher. The three
 * engineInit overloads all end in the AlgorithmParameterSpec overload. That overload picks or
 * generates the salt, stores the salt and iteration count in fields, derives the key material and
 * initializes the inner cipher. Update, doFinal, block size, output size and IV calls are then
 * forwarded to that cipher, and engineGetParameters reads the same salt and count fields. Wrap and
 * unwrap go through doFinal, so they follow an init too.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Mode and padding are fixed by the inner cipher, and the only state kept here is the salt and
 * iteration count from the last init.
 */
final public class PBEWithSHA1AndRC2 extends CipherSpi {
    // Fields
    protected RC2 rc2Cipher;
    protected byte[] salt;
    /**
     * Used when an init supplies no parameters; a PBEParameterSpec overwrites it, and the new
     * value stays for later inits without parameters.
     */
    protected int iterationCount = 10;
    /**
     * Filled once by the static initializer with 18 entries, which supply algorithm names, the
     * provider name and exception messages.
     */
    static private final String[] strings;

    /**
     * Construction is refused when the integrity check on this class fails; the inner cipher is
     * built with table entries 3 and 1, the same entries the mode and padding setters accept.
     */
    public PBEWithSHA1AndRC2() throws NoSuchAlgorithmException,
            NoSuchPaddingException {
        if (!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(strings[12]);
        rc2Cipher = new RC2(strings[3], strings[1]);
    }

    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException {
        // A null mode is a no-op; any other mode must match the inner cipher's mode, ignoring
        // case, because that mode cannot be changed here.
        if (mode != null && !mode.equalsIgnoreCase(strings[3]))
            throw new NoSuchAlgorithmException(strings[2] + mode);
    }

    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        // As with the mode, only null or the padding the inner cipher was built with is accepted.
        if (padding != null && !padding.equalsIgnoreCase(strings[1]))
            throw new NoSuchPaddingException(strings[0] + padding);
    }

    protected int engineGetBlockSize() {
        return rc2Cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return rc2Cipher.engineGetOutputSize(inputLen);
    }

    /**
     * After an init this holds bytes 8 to 15 of the derived material.
     */
    protected byte[] engineGetIV() {
        return rc2Cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        // salt is set only by engineInit, so before any init there are no parameters to report.
        if (salt == null)
            return null;
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt,
                iterationCount);
        // Lookup and init failures become unchecked RuntimeExceptions because this method declares
        // no checked exceptions.
        try {
            AlgorithmParameters algorithmParameters = AlgorithmParameters
                    .getInstance(strings[16], strings[6]);
            algorithmParameters.init(pbeSpec);
            return algorithmParameters;
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            throw new RuntimeException(strings[15]);
        } catch (InvalidParameterSpecException invalidParameterSpecException) {
            throw new RuntimeException(pbeSpec.getClass()
                    + strings[14]);
        } catch (NoSuchProviderException noSuchProviderException) {
            throw new RuntimeException(strings[13]);
        }
    }

    protected void engineInit(int opmode, Key key,
            java.security.SecureRandom random)
            throws InvalidKeyException {
        // Without parameters a fresh random salt is made, which would not match the salt used to
        // encrypt, so decrypt and unwrap are refused before delegating.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(strings[8]);
        try {
            // The checked parameter exception of the fuller overload is rethrown unchecked because
            // this signature does not declare it.
            engineInit(opmode, key, (AlgorithmParameterSpec) null,
                    random);
        } catch (InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
            throw new RuntimeException(
                    invalidAlgorithmParameterException.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec params,
            java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Decrypting or unwrapping needs the salt and iteration count
        if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
                && (params == null))
            throw new InvalidAlgorithmParameterException(strings[8]);
        Object digest;
        try {
            // A null key, or one whose upper-cased algorithm name lacks the expected prefix, is
            // rejected before salt or iterationCount change.
            if ((key == null)
                    || (!key.getAlgorithm().toUpperCase().startsWith(
                            strings[4]))) {
                throw new InvalidKeyException(strings[7]);
            }
            // With no parameters a new 8-byte salt comes from random, which must then be non-null;
            // iterationCount keeps its current value, 10 by default or whatever an earlier init
            // set.
            if (params == null) {
                salt = new byte[8];
                random.nextBytes(salt);
            } else {
                if (!(params instanceof PBEParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(strings[9]);
                }
                salt = ((PBEParameterSpec) params)
                        .getSalt();
                // Only 8-byte salts are accepted.
                if (salt.length != 8)
                    throw new InvalidAlgorithmParameterException(strings[10]);
                iterationCount = ((PBEParameterSpec) params)
                        .getIterationCount();
            }
            byte[] encodedKey = key.getEncoded();
            // The encoded key comes first and the salt follows; a 10-byte encoding, for example,
            // gives an 18-byte buffer with the salt at offsets 10 to 17.
            byte[] keyAndSalt = new byte[encodedKey.length + salt.length];
            System.arraycopy(encodedKey, 0, keyAndSalt, 0,
                    encodedKey.length);
            // The array returned by getEncoded is zeroed once it has been copied, and keyAndSalt
            // is zeroed after hashing, so the key bytes are not left in these buffers.
            Arrays.fill(encodedKey, (byte) 0);
            System.arraycopy(salt, 0, keyAndSalt, encodedKey.length,
                    salt.length);
            // Missing digest algorithm or provider surfaces below as a RuntimeException carrying
            // the original message.
            digest = MessageDigest.getInstance(strings[5], strings[6]);
            // Hash password and salt repeatedly; the first 8 bytes form the key, the next 8 the IV
            byte[] derived = keyAndSalt;
            // Each round hashes the previous output, and digest() resets the MessageDigest so the
            // next round starts fresh. With iterationCount 3: d1 = H(keyAndSalt), d2 = H(d1), d3 =
            // H(d2), and d3 supplies the key and IV.
            for (int i = 0; i < iterationCount; i++) {
                ((MessageDigest) digest).update(derived);
                derived = ((MessageDigest) digest).digest();
            }
            Arrays.fill(keyAndSalt, (byte) 0);
            // The whole digest array goes to RC2SecretKey. The IV is the 8-byte slice at offset 8,
            // so the digest must be at least 16 bytes or IvParameterSpec throws
            // IllegalArgumentException.
            RC2SecretKey rc2Key = new RC2SecretKey(derived);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(derived,
                    8, 8);
            // opmode and random are passed through unchanged, so the inner cipher runs in the
            // caller's mode with the derived key and IV.
            rc2Cipher.engineInit(opmode, rc2Key, ivParameterSpec,
                    random);
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            throw new RuntimeException(noSuchAlgorithmException.getMessage());
        } catch (NoSuchProviderException noSuchProviderException) {
            throw new RuntimeException(noSuchProviderException.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key,
            AlgorithmParameters params,
            java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeSpec = null;
        // A null AlgorithmParameters leads to a null spec, which takes the random-salt path for
        // encryption and is refused for decrypt or unwrap by the spec overload.
        if (params != null) {
            try {
                pbeSpec = params
                        .getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException invalidParameterSpecException) {
                // Parameters that cannot be turned into a PBEParameterSpec are reported as invalid
                // algorithm parameters.
                throw new InvalidAlgorithmParameterException(strings[11]);
            }
        }
        engineInit(opmode, key, (AlgorithmParameterSpec) pbeSpec,
                random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset,
            int inputLen) {
        // The inner cipher gets its key and IV only through engineInit, so these forwarded calls
        // must follow an init.
        return rc2Cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset,
            int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        return rc2Cipher.engineUpdate(input, inputOffset, inputLen,
                output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset,
            int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return rc2Cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset,
            int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        return rc2Cipher.engineDoFinal(input, inputOffset, inputLen,
                output, outputOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // The same value, 128, is returned for every key without examining it.
        return 128;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {
        byte[] wrapped = null;
        try {
            byte[] encoded = key.getEncoded();
            // A null or empty encoding cannot be wrapped and is rejected.
            if ((encoded == null) || (encoded.length == 0)) {
                throw new InvalidKeyException(strings[17]);
            }
            // Wrapping is one doFinal over the encoding; a BadPaddingException is dropped, leaving
            // wrapped null as the result.
            wrapped = engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException badPaddingException) {
        }
        return wrapped;
    }

    protected Key engineUnwrap(byte[] wrappedKey,
            String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException,
            NoSuchAlgorithmException {
        Key key = null;
        byte[] encoded;
        try {
            // The whole wrapped array is decrypted in one doFinal; padding or block-size failures
            // become an InvalidKeyException with no message.
            encoded = engineDoFinal(wrappedKey, 0,
                    wrappedKey.length);
        } catch (BadPaddingException badPaddingException) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException illegalBlockSizeException) {
            throw new InvalidKeyException();

        }
        // ConstructKeys rebuilds the key from the decrypted bytes according to the requested type;
        // any other type value leaves key null, and null is returned.
        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(encoded, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(encoded, wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.decodeSecretKey(encoded, wrappedKeyAlgorithm);
            break;
        default:
            break;
        }
        return key;
    }

    // Decodes the string table used for algorithm names and messages
    static {
        // Eighteen slots are filled, one per pass of the loop below, and the array is published
        // only when the last slot is set.
        String[] decoder = new String[18];
        String[] str = decoder;
        int index = 0;
        String current = "";
        // A starting state of -1 sends the first pass to the default branch, which fills slot 0;
        // each later state k fills slot k+1, so the slots are filled in order from 0 to 17.
        int state = -1;
        while (true) {
            int prev = state;
            char[] chars = current.toCharArray();
            int len = chars.length;
            for (int b = 0; len > b; b++) {
                char[] d = chars;
                int cond1 = b;
                int cond2;
                // Each character is XORed with one of five constants picked by its position modulo
                // 5, so positions 0, 5, 10 and so on share the same constant.
                switch (b % 5) {
                case 0:
                    cond2 = 63;
                    break;

                case 1:
                    cond2 = 121;
                    break;

                case 2:
                    cond2 = 31;
                    break;

                case 3:
                    cond2 = 31;
                    break;

                default:
                    cond2 = 20;
                }
                d[cond1] = (char) (d[cond1] ^ cond2);
            }
            // Interning makes each stored entry the canonical shared instance of its text.
            String s = new String(chars).intern();
            switch (prev) {
            case 0:
                str[index] = s;
                str = decoder;
                index = 2;
                current = "";
                state = 1;
                continue;
            case 1:
                str[index] = s;
                str = decoder;
                index = 3;
                current = "";
                state = 2;
                continue;
            case 2:
                str[index] = s;
                str = decoder;
                index = 4;
                current = "";
                state = 3;
                continue;
            case 3:
                str[index] = s;
                str = decoder;
                index = 5;
                current = "";
                state = 4;
                continue;
            case 4:
                str[index] = s;
                str = decoder;
                index = 6;
                current = "";
                state = 5;
                continue;
            case 5:
                str[index] = s;
                str = decoder;
                index = 7;
                current = "";
                state = 6;
                continue;
            case 6:
                str[index] = s;
                str = decoder;
                index = 8;
                current = "";
                state = 7;
                continue;
            case 7:
                str[index] = s;
                str = decoder;
                index = 9;
                current = "";
                state = 8;
                continue;
            case 8:
                str[index] = s;
                str = decoder;
                index = 10;
                current = "";
                state = 9;
                continue;
            case 9:
                str[index] = s;
                str = decoder;
                index = 11;
                current = "";
                state = 10;
                continue;
            case 10:
                str[index] = s;
                str = decoder;
                index = 12;
                current = "";
                state = 11;
                continue;
            case 11:
                str[index] = s;
                str = decoder;
                index = 13;
                current = "";
                state = 12;
                continue;
            case 12:
                str[index] = s;
                str = decoder;
                index = 14;
                current = "";
                state = 13;
                continue;
            case 13:
                str[index] = s;
                str = decoder;
                index = 15;
                current = "";
                state = 14;
                continue;
            case 14:
                str[index] = s;
                str = decoder;
                index = 16;
                current = "";
                state = 15;
                continue;
            case 15:
                str[index] = s;
                str = decoder;
                index = 17;
                current = "";
                state = 16;
                continue;
            // The final state stores slot 17, assigns the finished array to strings, and the break
            // below then leaves the loop; strings is assigned nowhere else.
            case 16:
                str[index] = s;
                strings = decoder;
                break;
            // Reached only on the first pass, because state starts at -1 and every later pass sets
            // a state from 0 to 16.
            default:
                str[index] = s;
                str = decoder;
                index = 1;
                current = "";
                state = 0;
                continue;
            }
            break;
        }
    }
}

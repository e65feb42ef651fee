/*
 * Implements a password-based cipher engine that turns a password key into a two-key triple DES
 * key and IV, then hands all block work to an inner DESedeCipher. Every init overload ends in the
 * AlgorithmParameterSpec overload, which settles the salt and iteration count, runs two key
 * derivation passes and initializes the inner cipher. The update, final, block size, output size
 * and IV calls simply forward to that inner cipher. Salt and iteration count are kept as fields so
 * engineGetParameters can report them after init, and wrap and unwrap are built on engineDoFinal,
 * so init must come first.
 */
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
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd2KeyTripleDESCipher extends CipherSpi {
    /**
     * Inner engine that does every block operation; its mode and padding are fixed in the
     * constructor and never changed afterwards.
     */
    protected DESedeCipher cipher;
    /**
     * Null until an init call with an accepted password key succeeds; engineGetParameters returns
     * null while it stays null.
     */
    protected byte[] salt;
    /**
     * Used by both derivation passes; an init without parameters keeps whatever value is already
     * here, either the default 10 or the count from an earlier init.
     */
    protected int iterationCount = 10;
    /**
     * Shared string table used for exception messages, the fixed mode and padding names, the
     * parameter algorithm and provider names, the key algorithm prefix and the derivation label;
     * filled once, when the class is initialized, by the static block below.
     */
    private static final String[] android;
    static {
        
        // Seventeen slots, filled in index order 0 through 16, one per pass of the loop below.
        final java.lang.String[] strArray = new java.lang.String[17];
        int intVal = -1;
        java.lang.String decryptString = "";
        java.lang.String sArray[] = strArray;
        int ictr = 0;
        boolean bln = false;
        // Each pass transforms the current string, then the switch on intVal stores it in slot
        // ictr and sets up the next pass; intVal starts at -1 so the first pass lands in the
        // default case.
        while (true) {
            char[] charList = decryptString.toCharArray();
            int charListLength = charList.length;
            // bln is false on every pass here, so the transform always starts at the first
            // character.
            int charListIter = bln ? 1 : 0;
            {
                char encodeChar;
                char currentChar;
                while ((charListLength = charListLength) > charListIter) {
                    currentChar = charList[charListIter];
                    // The XOR value repeats every five characters and is chosen by the character
                    // position modulo 5; for example, characters 0 and 5 use the same value.
                    switch (charListIter % 5) {
                        case 0:
                            encodeChar = 69;
                            break;
                        case 1:
                            encodeChar = 30;
                            break;
                        case 2:
                            encodeChar = 99;
                            break;
                        case 3:
                            encodeChar = 79;
                            break;
                        default:
                            encodeChar = 123;
                            break;
                    }
                    // XOR is its own inverse, so applying the same five-value cycle a second time
                    // gives back the input.
                    charList[charListIter] = (char) (currentChar ^ encodeChar);
                    charListIter++;
                }
                // Interning makes equal strings share a single instance.
                decryptString = new java.lang.String(charList).intern();
            }
            // Each case stores the finished string, then advances ictr and intVal together, so
            // case n always fills slot n + 1.
            switch (intVal) {
                case 0:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 2;
                    bln = false;
                    intVal = 1;
                    decryptString = "";
                    continue;
                case 1:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 3;
                    bln = false;
                    intVal = 2;
                    decryptString = "";
                    continue;
                case 2:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 4;
                    bln = false;
                    intVal = 3;
                    decryptString = "";
                    continue;
                case 3:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 5;
                    bln = false;
                    intVal = 4;
                    decryptString = "";
                    continue;
                case 4:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 6;
                    bln = false;
                    intVal = 5;
                    decryptString = "";
                    continue;
                case 5:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 7;
                    bln = false;
                    intVal = 6;
                    decryptString = "";
                    continue;
                case 6:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 8;
                    bln = false;
                    intVal = 7;
                    decryptString = "";
                    continue;
                case 7:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 9;
                    bln = false;
                    intVal = 8;
                    decryptString = "";
                    continue;
                case 8:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 10;
                    bln = false;
                    intVal = 9;
                    decryptString = "";
                    continue;
                case 9:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 11;
                    bln = false;
                    intVal = 10;
                    decryptString = "";
                    continue;
                case 10:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 12;
                    bln = false;
                    intVal = 11;
                    decryptString = "";
                    continue;
                case 11:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 13;
                    bln = false;
                    intVal = 12;
                    decryptString = "";
                    continue;
                case 12:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 14;
                    bln = false;
                    intVal = 13;
                    decryptString = "";
                    continue;
                case 13:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 15;
                    bln = false;
                    intVal = 14;
                    decryptString = "";
                    continue;
                case 14:
                    sArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 16;
                    bln = false;
                    intVal = 15;
                    decryptString = "";
                    continue;
                case 15:
                    sArray[ictr] = decryptString;
                    // The array is published to the static field only after the last slot, 16, is
                    // filled, so no method can see a partly filled table.
                    android = strArray;
                    break;
                default:
                    // First pass, with intVal at -1: fills slot 0 and moves on to case 0, which
                    // fills slot 1.
                    strArray[ictr] = decryptString;
                    sArray = strArray;
                    ictr = 1;
                    bln = false;
                    intVal = 0;
                    decryptString = "";
                    continue;
            }
            break;
        }
    }

    public PBEWithSHAAnd2KeyTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        super();
        // The object is refused with a SecurityException when the provider's integrity check of
        // this class fails, before any cipher state is created.
        if (!IBMJCE.verifySelfIntegrity(getClass())) throw new SecurityException(android[2]);
        cipher = new DESedeCipher();
        // The inner cipher's mode and padding are set here once; engineSetMode and
        // engineSetPadding below only check a request against these same names.
        cipher.engineSetMode(android[1]);
        cipher.engineSetPadding(android[0]);
    }
    
    /**
     * Accepts null or the fixed mode name in any letter case and changes nothing; any other mode
     * is rejected with the requested name in the message.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if ( (mode != null) && !mode.equalsIgnoreCase(android[1]) )
            throw new NoSuchAlgorithmException(android[5] + mode);
    }
    
    protected void engineSetPadding(String padding)
    throws NoSuchPaddingException 
    {
        // Same rule as engineSetMode, applied to the fixed padding name.
        if ( (padding != null) && !padding.equalsIgnoreCase(android[0]) )
            throw new NoSuchPaddingException(android[11] + padding);
    } 
    
    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    } 
    
    /**
     * Forwards to the inner cipher, so the answer reflects the input it has buffered and its
     * padding.
     */
    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }    
    
    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }
    
    protected AlgorithmParameters engineGetParameters() {
        final AlgorithmParameters aps = null;
        // Before a successful password init there is no salt to report, so null is returned.
        if (salt == null) {
            return aps;
        }
        PBEParameterSpec pbeSpec = new PBEParameterSpec (salt, iterationCount);
        try {
            // The iteration count in the spec is the field value, which may still be the default
            // 10 if no init has supplied parameters.
            AlgorithmParameters result = AlgorithmParameters.getInstance(android[10],
                                                                         android[8]);
            result.init(pbeSpec);
            return result;
        } catch (NoSuchAlgorithmException nsae) {
            // Lookup and spec failures become unchecked exceptions, since this method declares no
            // checked ones.
            throw new RuntimeException(android[9]);
        } catch (InvalidParameterSpecException ipse) {
            throw new RuntimeException(pbeSpec.getClass() + android[7]);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(android[6]);
        }
    }
    
    protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException 
    {
        // Without parameters a fresh random salt would be made, which cannot match the data to be
        // decrypted, so decrypt and unwrap are refused here.
        if ( (opmode == Cipher.UNWRAP_MODE) || (opmode == Cipher.DECRYPT_MODE) )
            throw new InvalidKeyException(android[4]);
        try {
            // The spec overload declares InvalidAlgorithmParameterException but this overload
            // cannot, so it is rethrown unchecked with the same message.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException iape) {
            throw new RuntimeException(iape.getMessage());
        }
    }
    
    protected void engineInit(int opmode, Key key, 
                              AlgorithmParameterSpec params,
                              SecureRandom random)
    throws InvalidKeyException, 
           InvalidAlgorithmParameterException 
    {
        // params cannot be null during decrypt
        if ((opmode == Cipher.DECRYPT_MODE) && (params == null)) {
            throw new InvalidAlgorithmParameterException(android[4]); 
        }
        try {
            // Only a non-null key whose algorithm name, upper-cased, begins with the expected
            // prefix is used; every other key, null included, falls through to the
            // InvalidKeyException at the end.
            if (key != null && key.getAlgorithm().toUpperCase().startsWith(android[13])) {
                byte[] kb = key.getEncoded();

                // decide what the salt and iteration count are; generate salt if necessary
                if (params == null) {
                    // Twenty random bytes of salt come from the caller's random source; the
                    // iteration count is left as it is.
                    salt = new byte[20];
                    random.nextBytes(salt);
                } else if (params instanceof PBEParameterSpec) {
                    // The salt and count from the spec replace the stored ones; a spec of any
                    // other type is rejected.
                    salt = ((PBEParameterSpec)params).getSalt();
                    iterationCount = ((PBEParameterSpec)params).getIterationCount();
                } else {
                    throw new InvalidAlgorithmParameterException(android[16]);
                }

                // create a char[] version for the key derivation - must defer calling Arrays.fill() until
                // both key derivations done!

                String passwdLabel = android[14];
                // One char per encoded key byte, so a 6-byte password gives a 6-char array.
                char[] pwd = new char[kb.length];
                for (int i = 0; i < pwd.length; i++)
                    pwd[i] = (char)(kb[i] & 0x7f);  // strip off high bit

                // overwrite user password bytes
                Arrays.fill(kb, (byte)0);

                // make key - we run two 'passes' to generate the key and IV here
                kb = Pkcs12KeyDerivation.deriveKey ((byte)1, passwdLabel, pwd, salt, iterationCount, 16);

                // Two-key triple DES layout K1, K2, K1: the 16 derived bytes fill slots 0 to 15,
                // and derived bytes 0 to 7 are copied again into slots 16 to 23.
                byte[] tripleKey = new byte[24];
                System.arraycopy(kb, 0, tripleKey, 0, 16);
                System.arraycopy(kb, 0, tripleKey, 16, 8);

                DESedeKey des = new DESedeKey (tripleKey);

                // get second set of bytes - initialization vector
                byte[] iv = Pkcs12KeyDerivation.deriveKey  ((byte)2, passwdLabel, pwd, salt, iterationCount, 8);

                Arrays.fill (pwd, ' ');

                // The 8-byte IV from the second pass matches the DES block size.
                IvParameterSpec iParams = new IvParameterSpec(iv, 0, 8);
                // The caller's opmode and random source go straight to the inner cipher together
                // with the derived key and IV.
                cipher.engineInit(opmode, des, iParams, random);
                return;
            }
        } catch (NoSuchAlgorithmException nsae) {
            // treat as invalid key
            throw new InvalidKeyException(nsae.toString());
        }
        // Reached when the key is null or its algorithm name does not begin with the expected
        // prefix.
        throw new InvalidKeyException(android[15]);
    }
    
    protected void engineInit(int opmode, Key key, 
                              AlgorithmParameters params,
                              SecureRandom random)
    throws InvalidKeyException, 
           InvalidAlgorithmParameterException 
    {
        PBEParameterSpec pbeSpec = null;
        if (params != null) {
            try {
                // Only a PBEParameterSpec is taken from the parameters; null parameters are passed
                // on as a null spec, which the spec overload refuses for decrypt.
                pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException(android[12]);
            }
        } 
        engineInit(opmode, key, pbeSpec, random);     
    }
    
    /**
     * Update and final calls forward directly, so all buffering and padding state lives in the
     * inner cipher.
     */
    protected byte[] engineUpdate(byte[] input, 
                                  int inputOffset, 
                                  int inputLen) 
    {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }
    
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, 
                               byte[] output, int outputOffset) 
    throws ShortBufferException 
    {
        return cipher.engineUpdate(input, inputOffset, inputLen, 
                                   output, outputOffset);
    }
    
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) 
    throws IllegalBlockSizeException,  BadPaddingException 
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }
    
    protected int engineDoFinal(byte[] input, int inputOffset, 
                                 int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException 
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen, 
                                    output, outputOffset);
    }
    
    /**
     * The same fixed value is returned for any key passed in, without inspecting it.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 168;
    }
    
    /** Wrap the input Key */
    protected byte[] engineWrap (Key key)
    throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] result = null;
        try {
            // get the input key bytes
            byte[] encoded = key.getEncoded();

            // A key with no encoding cannot be wrapped and is rejected before any cipher call.
            if (encoded == null || encoded.length == 0) {
                throw new InvalidKeyException(android[3]);
            }

            // Wrapping is a full encryption of the encoded key, which also completes the inner
            // cipher's current operation.
            result = engineDoFinal(encoded, 0, encoded.length);            
        }  
        // can only come from bad padding in engineDoFinal
        catch (BadPaddingException e) 
            { return null; }

        return result;
    }
    
    protected Key engineUnwrap (byte[] wrappedKey, String wrappedKeyAlgorithm, 
                                int wrappedKeyType) 
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] encoded;
        try {
            // Decrypts the whole wrapped array in one call; padding and length failures are
            // reported as InvalidKeyException without the cause.
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } 
        catch (BadPaddingException bpe) 
            { throw new InvalidKeyException(); } 
        catch (IllegalBlockSizeException ibse)
            { throw new InvalidKeyException(); } 

        Key result = null;
        // create the key 
        switch (wrappedKeyType) {
        // ConstructKeys rebuilds the decrypted bytes according to the requested key type; any
        // other type value leaves the result null.
        case Cipher.PUBLIC_KEY:
            result = ConstructKeys.decodePublicKey(encoded, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            result = ConstructKeys.decodePrivateKey(encoded, wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            result = ConstructKeys.decodeSecretKey(encoded, wrappedKeyAlgorithm);
            break;
        } 
        return result;
    }
}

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
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * RC2 cipher with a selectable mode of operation and padding.
 *
 * @see java.security.Provider
 */
public final class RC2
    extends CipherSpi
    implements SymmetricCipher
{
    // internal states to hold user input
    private byte[] inputBuffer = null;
    private int feedbackSize = 0;
    private int bufferedCount = 0;
    private int holdback = 0; // back off of cipher text's trailing bytes
    private int residual = 8;  // bytes still missing to complete the current block

    private com.ibm.crypto.provider.Padding padding = null;
    // states to hold mode/initVector
    private CipherEngine modeCipher = null;

    private int modeId;
    private boolean decrypting = false;
    private static final int ECB_MODE = 0;
    private static final int CBC_MODE = 1;
    private static final int CFB_MODE = 2;
    private static final int OFB_MODE = 3;
    private static final int PCBC_MODE = 4;
    private static final int CFB8_MODE = 5;
    private static final int CTS_MODE = 6;

    /**
     * RC2 Core
     */
    private CipherEngine core;

    /**
     * Create an RC2 instance with default ECB mode and PKCS5 padding.
     */
    public RC2()
    {
        // refuse to run unless the provider verifies this class
        if (!IBMJCE.verifySelfIntegrity (getClass()) )
        {
            throw new SecurityException (STRINGS[16]);
        }
        try
        {
            createCore ();
            feedbackSize = 8;
            inputBuffer = new byte [16];
            modeId = ECB_MODE;
            EcbMode e = new EcbMode ();
            e.setCipher (core);
            modeCipher = e;
            padding = new PKCS5Padding ();
        }
        catch (NoSuchAlgorithmException ex)
        {
        }
    }

    /**
     * Create a RC2 instance with specified mode and padding
     */
    public RC2(String mode, String paddingScheme)
        throws NoSuchAlgorithmException,
               NoSuchPaddingException
    {
        // refuse to run unless the provider verifies this class
        if (!IBMJCE.verifySelfIntegrity (getClass()) )
        {
            throw new SecurityException (STRINGS[16]);
        }
        createCore ();
        feedbackSize = 8;
        inputBuffer = new byte [16];
        if (mode.equalsIgnoreCase (STRINGS[5]))
        {
            modeId = ECB_MODE;
            EcbMode e = new EcbMode ();
            e.setCipher (core);
            modeCipher = e;
        }
        else
        {
            engineSetMode (mode);
        }
        if (paddingScheme.equalsIgnoreCase (STRINGS[15]))
        {
            padding = new PKCS5Padding ();
        }
        else
        {
            engineSetPadding (paddingScheme);
        }
    }

    /**
     * All we need to do is create the core class
     */
    private void createCore()
    {
        core = new Rc2Core ();
    }

    /**
     * Set the mode of operation.
     */
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        if (mode == null)
        {
            throw new NoSuchAlgorithmException (STRINGS[10]);
        }

        String modeUC = mode.toUpperCase (Locale.ENGLISH);

        if (modeUC.equals (STRINGS[5]))
        {
            return;     // Default Mode
        }
        else if (modeUC.equals (STRINGS[11]))
        {
            modeId = CBC_MODE;
            CipherBlockChainingParams e = new CipherBlockChainingParams ();
            e.setCipher (core);
            modeCipher = e;
        }
        else if (modeUC.equals (STRINGS[7]))
        {
            modeId = CTS_MODE;
            modeCipher = new CtsMode (core);
            holdback = 8 + 1;   // hold back one block plus one byte
            padding = null;
        }
        else if (modeUC.startsWith (STRINGS[9]))
        {
            modeId = CFB_MODE;
            // an optional suffix gives the feedback size in bits;
            // without it the feedback size is 8 bytes
            feedbackSize = parseBitSuffix(mode, STRINGS[9].length() , 8 );
            CfbEngine e = new CfbEngine (feedbackSize);
            e.setCipher (core);
            modeCipher = e;
        }
        else if (modeUC.startsWith (STRINGS[14]))
        {
            modeId = OFB_MODE;
            // an optional suffix gives the feedback size in bits;
            // without it the feedback size is 8 bytes
            feedbackSize = parseBitSuffix(mode, STRINGS[14].length() , 8 );
            OfbEngine e = new OfbEngine (feedbackSize);
            e.setCipher (core);
            modeCipher = e;
        }
        else if (modeUC.equals (STRINGS[13]))
        {
            modeId = PCBC_MODE;
            OutputFeedbackCipher e = new OutputFeedbackCipher ();
            e.setCipher (core);
            modeCipher = e;
        }
        else if (modeUC.equals (STRINGS[8]))
        {
            modeId = CFB8_MODE;
            // feedback of a single byte
            feedbackSize = 1;
            OutputFeedbackCipher e = new OutputFeedbackCipher ();
            e.setCipher (core);
            modeCipher = e;
            padding = null;
        }
        else
        {
            throw new NoSuchAlgorithmException (STRINGS[6]
                + mode + STRINGS[12]);
        }
    }

    private static int parseBitSuffix(String mode, int pos, int defaultValue) throws NoSuchAlgorithmException
    {
        int val = defaultValue;
        if (mode.length() > pos)
        {
            //
            // parse a feedback size (in bits) from the mode suffix
            //
            String bitValue = mode.substring (pos);
            try
            {
                int bits = java.lang.Integer.valueOf (bitValue).intValue ();
                val = bits >> 3;
                if ( 0 != (bits % 8) || (val > defaultValue)) {
                    throw new NoSuchAlgorithmException (STRINGS[4]
                        + mode);
                }
            }
            catch (NumberFormatException ex)
            {
                throw new NoSuchAlgorithmException (STRINGS[2]
                    + mode + STRINGS[3]);
            }
        }
        return val;
    }


    /**
     * Set the padding mechanism
     */
    protected void engineSetPadding(String paddingName)
        throws NoSuchPaddingException
    {
        if (paddingName == null)
        {
            throw new NoSuchPaddingException (STRINGS[33]);
        }

        if (paddingName.equalsIgnoreCase (STRINGS[37]))
        {
            padding = null;
        }
        else if (paddingName.equalsIgnoreCase (STRINGS[35]))
        {
            padding = new ISO10126Padding (8);
        }
        else if (paddingName.equalsIgnoreCase (STRINGS[15]))
        {
            if ((modeCipher == null) || (modeId != CFB8_MODE && modeId != CTS_MODE)) {
                return;
            } else {
            // CFB8 and CTS do not use padding.
                padding = null;
                throw new NoSuchPaddingException ((modeId == CFB8_MODE ? STRINGS[8] : STRINGS[7]) + STRINGS[36]);
            }
        }
        else
            throw new NoSuchPaddingException (STRINGS[34]
                + paddingName + STRINGS[3]);
    }

    /**
     * Return the block size.
     */
    protected int engineGetBlockSize()
    {
        return 8;
    }

    /**
     * Return the length of output bytes for a given amount of input bytes.
     */
    protected int engineGetOutputSize(int inputLen)
    {
        int rc2OutputLen = bufferedCount + inputLen;

        if (padding == null)
            return rc2OutputLen;  // does not account for any holdback

        // no padding is added when decrypting
        if (this.decrypting)
            return rc2OutputLen;

        if ( feedbackSize != 8) {
            // the final block is completed up to the tracked residual
            if(rc2OutputLen < residual)
                return residual;
            return rc2OutputLen + 8 - ((rc2OutputLen - residual) % 8);
        }

        // room for the padding bytes
        return rc2OutputLen +
            padding.padLength (rc2OutputLen);
    }

    /**
     * Return the IV of the cipher or return null if there is no IV used.
     */
    protected byte[] engineGetIV()
    {
        if (modeId == ECB_MODE)
            return null;
        return ((FeedbackCipher)modeCipher).getIV();
    }


    protected int getEffectiveKeyBits()
    {
        return ((Rc2Core)core).getKeyBits();
    }

    /**
     * Return the parameters used with this cipher.
     */
    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters ap = null;

        if (modeId == ECB_MODE)
            return null;

        byte[] iv = engineGetIV();
        if (iv == null)
            return null;

        RC2ParameterSpec rc2Spec =
            new RC2ParameterSpec(getEffectiveKeyBits(), iv);
        try {
            ap = AlgorithmParameters.getInstance(STRINGS[23], STRINGS[22]);
        } catch (NoSuchAlgorithmException ex) {
            // We Should never get here ..
            throw new RuntimeException (STRINGS[25]);
        } catch (NoSuchProviderException ex) {
            // We Should never get here ..
            throw new RuntimeException (STRINGS[25]);
        }

        try {
            ap.init(rc2Spec);
        } catch (java.security.spec.InvalidParameterSpecException ex) {
            throw new RuntimeException (STRINGS[24]);
        }
        return ap;
    }

    /**
     * Inits this cipher with a key, a source of randomness, and an
     * operation mode.
     */
    protected void engineInit(int opmode, Key key, SecureRandom sr)
        throws InvalidKeyException
    {
        if( (opmode == Cipher.UNWRAP_MODE) || (opmode == Cipher.DECRYPT_MODE)) {
            if (modeId != ECB_MODE) {
                throw new InvalidKeyException (STRINGS[1]);
            }
            decrypting = true;
            // Fall thru to the rest of the processing
        } else {
            decrypting = false;
        }

        if (key == null)
        {
            throw new InvalidKeyException (STRINGS[0]);
        }
        //initialize the internal state
        bufferedCount = 0;
        residual = 8;

        if (modeId == ECB_MODE) {
            //if mode is ecb/ treat init() as initWithKey()
            modeCipher.initWithKey(key);
        } else {
            // CFB8 mode always runs through the encrypting path
            if (modeId == CFB8_MODE) this.decrypting = false;
            // generate a random IV
            byte[] iv = new byte[8];
            if (sr == null) sr = new SecureRandom();
            sr.nextBytes(iv);
            IvParameterSpec ivspec = new IvParameterSpec (iv);
            try
            {
                modeCipher.initWithParams(key, ivspec);
            }
            catch (InvalidAlgorithmParameterException ex)
            {
            }
        }
    }

    /**
     * Inits this cipher with a key, a set of algorithm parameters,
     * and a source of randomness.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec ps,
                              SecureRandom sr)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if( (opmode == Cipher.UNWRAP_MODE) || (opmode == Cipher.DECRYPT_MODE)) {
            if (modeId != ECB_MODE && ps == null) {
                throw new InvalidAlgorithmParameterException (STRINGS[1]);
            }
            decrypting = true;
            // Fall thru to the rest of the processing
        } else {
            decrypting = false;
        }
        if (key == null)
            throw new InvalidKeyException (STRINGS[0]);

        //initialize the internal state
        bufferedCount = 0;
        residual = 8;

        // treat init() as initWithKey()
        if (modeId == ECB_MODE) {
            if (ps != null)
                modeCipher.initWithParams(key, ps);
            else
                modeCipher.initWithKey(key);
            return;
        }

        // CFB8 mode always runs through the encrypting path
        if (modeId == CFB8_MODE) this.decrypting = false;

        if (ps != null)
        {
            if (ps instanceof RC2ParameterSpec) {
                modeCipher.initWithParams(key, ps);
            } else if (ps instanceof IvParameterSpec) {
                modeCipher.initWithParams(key, ps);
            } else
                /* Not a valid AlgorithmParameterSpec */
                throw new InvalidAlgorithmParameterException (
                                                 STRINGS[20]);

        } else {
            // if there is a random source, then need to generate IV
            byte[] iv = new byte[8];
            if (sr == null) {
                modeCipher.initWithKey (key);
                return;
            }
            sr.nextBytes(iv);
            IvParameterSpec ivspec = new IvParameterSpec (iv);
            modeCipher.initWithParams (key, ivspec);
        }
    }

    /**
     * Inits this cipher with a key, a set of algorithm parameters,
     * and a source of randomness.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters ap,
                              SecureRandom sr)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        RC2ParameterSpec ps = null;
        if (ap != null) {
            try {
                ps = ap.getParameterSpec(RC2ParameterSpec.class);
            } catch (InvalidParameterSpecException ex) {
                throw new InvalidAlgorithmParameterException (
                                                 STRINGS[20]);
            }
        }
        engineInit(opmode, key, ps, sr);
    }

    /**
     * Continues a multiple-part encryption or decryption operation.
     */
    protected byte[] engineUpdate(byte[] input, int offset, int inputLen)
    {
        byte[] rc2Output = null;
        try {
            rc2Output = new byte[engineGetOutputSize(inputLen)];
            int outLen = engineUpdate(input, offset, inputLen,
                                      rc2Output, 0);
            if (outLen == rc2Output.length) return rc2Output;

            byte[] out = new byte[outLen];
            System.arraycopy(rc2Output, 0, out, 0, outLen);
            if (decrypting) Arrays.fill(rc2Output, 0, outLen, (byte)0x00);
            return out;
        } catch (ShortBufferException ex) {
            return null; /* the buffer is sized by engineGetOutputSize */
        }
    }

    /**
     * Continues a multiple-part encryption or decryption operation
     * (finish off with partial input that has to fill out either
     * for decryption or for encryption with padding).
     */
    protected int engineUpdate(byte[] input, int inOffset, int inputLen,
                               byte[] outBuf, int outOffset)
        throws ShortBufferException
    {
        byte[] inBuf;
        int outputIn; // The ammount of input an update consumes
        int outLen; // Used to calculate the output len from the number
                          // of whole blocks and the holdback
        byte[] tmpBuf[] = new byte[5][];
        int tmpBufCnt = 0;
        inBuf = input;
        try {
            if ((input == outBuf))  // In-Place Processing
            {
                int delta = inOffset - outOffset;

                // if the distance is greater or equal to the buffered data
                // then we can modify the output.
                if (((delta < 0) && (delta > -inputLen)) ||
                    ((delta >= 0) && (delta < (bufferedCount +
                                     engineGetBlockSize()))))
                {
                    // there is danger with modifying the output in a bad way
                    // so to be safe, need to copy the input data (sigh
                    // extra copying).

                    inBuf = new byte[inputLen];
                    System.arraycopy(input, inOffset, inBuf, 0, inputLen);
                    inOffset = 0;
                    if (!decrypting) tmpBuf[tmpBufCnt++] = inBuf;   //remember for wipe
                }
            }

            outLen = bufferedCount + inputLen - holdback;
                /* If we're decrypting, we always hold back the entire last
                 * block, since that last block may need to be modified (by
                 * removing padding bytes).
                 */
            if ((padding != null) && (decrypting))
                outLen -= 8;

            if (outLen > 0) {
                int remainder = outLen % feedbackSize;
                outLen -= remainder;
            }
            else
                // outLen can not be negative. if it is, we reset it to zero, which means
                // there is nothing available for encrypting/decrypting at the time.
                outLen = 0;

            if ((outBuf == null) || ((outBuf.length - outOffset) < outLen))
            {
                throw new ShortBufferException (STRINGS[32]
                    + outLen + STRINGS[31]);
            }

            if (outLen != 0)
            {
                byte[] combinedBuf;
                combinedBuf = new byte[outLen];

                outputIn = outLen - bufferedCount;
                int preIn = bufferedCount;
                if (outputIn < 0)
                {
                    // the buffer contains only a part of the intended encryption text
                    outputIn = 0;
                    // copy the whole buffer to the combinedBuffer to make a complete
                    // chunk for encrypt/decrypt.
                    preIn = outLen;
                }
                if (bufferedCount != 0)
                {
                    System.arraycopy (
                        inputBuffer,
                        0,
                        combinedBuf,
                        0,
                        preIn);
                }
                if (outputIn > 0) {
                    System.arraycopy (
                        inBuf,
                        inOffset,
                        combinedBuf,
                        preIn,
                        outputIn);
                }
                if (!decrypting) tmpBuf[tmpBufCnt++] = combinedBuf;
                try
                {
                    if (decrypting)
                    {
                        modeCipher.decrypt (
                            combinedBuf,
                            0,
                            outLen,
                            outBuf,
                            outOffset);
                    }
                    else // encrypting
                    {
                        modeCipher.encrypt (
                            combinedBuf,
                            0,
                            outLen,
                            outBuf,
                            outOffset);
                    }
                } catch (javax.crypto.IllegalBlockSizeException z) {}

                if ( feedbackSize != 8) { //the residual is to be tracked
                    if( outLen < residual) {
                        residual -= outLen;
                    } else { // outLen CANNOT be equal to residual.
                        residual = 8 - ((outLen - residual) % 8);
                    }
                }
                inputLen -= outputIn;
                inOffset += outputIn;
                outOffset += outLen;
                bufferedCount -= preIn;
                if (bufferedCount > 0) {
                    System.arraycopy(inputBuffer, preIn, inputBuffer, 0, bufferedCount);
                }
            }
           // buffer the rest.
           if (inputLen > 0) {
                System.arraycopy(inBuf, inOffset, inputBuffer, bufferedCount, inputLen);
            }
            bufferedCount += inputLen;
        }
        finally
        {
            while (tmpBuf != null && tmpBufCnt-- > 0) {     //wipe only if this is !decrypting
                Arrays.fill(tmpBuf[tmpBufCnt], (byte)0x00 );
            }
        }
        return (outLen < 0 ? 0 : outLen);
    }

    /**
     * Encrypts or decrypts data in a single-part operation, or finishes
     * a multiple-part operation.
     */
    protected byte[]
        engineDoFinal(byte[] input, int inOffset, int inputLen)
        throws IllegalBlockSizeException,
               BadPaddingException
    {
        byte[] rc2Output = null;
        try {
            rc2Output = new byte[engineGetOutputSize(inputLen)];
            int outLen = engineDoFinal(input, inOffset, inputLen,
                                       rc2Output, 0);
            if (outLen >= rc2Output.length) return rc2Output;

            byte[] out = new byte[outLen];
            if (outLen == 0) return out;
            System.arraycopy(rc2Output, 0, out, 0, outLen);
            // wipe clean the output buffer only for decrypt
            if (decrypting) Arrays.fill(rc2Output, 0, outLen, (byte)0x00);
            return out;
        } catch (ShortBufferException ex) {
            return null; /* the buffer is sized by engineGetOutputSize */
        }
    }

    /**
     * Encrypts or decrypts data in a single-part operation, or finishes
     * a multiple-part operation.
     */
    protected int engineDoFinal(byte[] input, int inOffset, int inputLen,
                                byte[] output, int outOffset)
        throws IllegalBlockSizeException,
               ShortBufferException,
               BadPaddingException
    {
        byte[] processBuf = null;      // copy of the input for in-place processing
        byte[] tmpBuf[] = new byte[5][];
        int tmpBufCnt = 0;

        try {
            if (input == output) { // In-Place Processing, or has to do a copy.
                int delta = inOffset - outOffset;
                // if the distance is greater or equal to the buffered data
                // then we can modify the output.
                if (((delta < 0) && (delta > -inputLen)) ||
                    ((delta >= 0) && (delta < (bufferedCount +
                                               engineGetBlockSize()))))
                {
                    // there is danger with modifying the output in a bad way
                    // so to be safe, need to copy the input data (sigh
                    // extra copying).
                    processBuf = new byte[inputLen];
                    System.arraycopy(input, inOffset, processBuf, 0, inputLen);
                    input = processBuf;
                    inOffset = 0;
                    if (!decrypting) tmpBuf[tmpBufCnt++] = processBuf;          //remember for wipe
                }
            }

            int rc2InLen = bufferedCount + inputLen;
            int rc2OutLen = rc2InLen;
            int padLen = 0;

            if ( feedbackSize != 8) { //the residual is to be tracked
                if( rc2InLen < residual) {
                    residual -= rc2InLen;
                } else { // rc2InLen CANNOT be equal to residual.
                    residual = 8 - ((rc2InLen - residual) % 8);
                }
                padLen = residual;
            } else if (padding != null)
                padLen = padding.padLength (rc2InLen);

            if ( residual > 0 && residual != 8 && padding != null && decrypting )
                throw new IllegalBlockSizeException (STRINGS[27]);

            // when encrypting with padding, the output also holds the pad bytes
            if (!decrypting && padding != null )
                rc2OutLen += padLen;

            if ((output == null) || (output.length - outOffset < rc2OutLen
                    && (!decrypting || padding == null))) {
                throw new ShortBufferException(STRINGS[29] +
                    (output == null ? 0 : output.length - outOffset) + STRINGS[30] +
                    rc2OutLen + STRINGS[26]);
            }

            byte[] padBuf = null; // decrypted data that still carries its padding
            int unpaddedLen = 0;
            if ((padding == null) || decrypting) {
                byte[] targetBuf = output;
                int targetOffset = outOffset;
                if (padding != null) {
                    // decrypt into a scratch buffer so the padding can be removed
                    padBuf = new byte[rc2InLen];
                    targetBuf = padBuf;
                    targetOffset = 0;
                    if (decrypting) tmpBuf[tmpBufCnt++] = padBuf;               //remember for wipe
                }
                if (bufferedCount == 0)
                {
                    unpaddedLen = processBlocks (input, inOffset, inputLen,
                                             targetBuf, targetOffset);
                }
                else
                {
                    byte[] combBuffer= new byte [rc2InLen];  // clear text array
                    System.arraycopy (inputBuffer, 0, combBuffer, 0,
                                      bufferedCount);
                    if (inputLen != 0)        //got something to include
                    {
                        System.arraycopy (input, inOffset, combBuffer,
                                          bufferedCount, inputLen);
                    }
                    if (!decrypting) tmpBuf[tmpBufCnt++] = combBuffer;          //remember for wipe
                    unpaddedLen = processBlocks (combBuffer, 0,
                                                 rc2InLen,
                                                 targetBuf, targetOffset);
                } // end combBuffer else
            } // end processing without padding
            else // encrypting with padding
            {
                // pad a copy of the buffered and new input before processing
                padBuf = new byte[rc2OutLen];
                if (bufferedCount != 0)        //got something left in the buffer
                    System.arraycopy (inputBuffer, 0, padBuf, 0, bufferedCount);
                if (inputLen != 0)        //got something to include
                {
                    System.arraycopy (input, inOffset, padBuf, bufferedCount, inputLen);
                }
                if (!decrypting) tmpBuf[tmpBufCnt++] = padBuf;              //remember for wipe
                if (!decrypting) padding.padWithLen(padBuf, rc2InLen, padLen);
                unpaddedLen = processBlocks (padBuf, 0, rc2OutLen,
                                             output, outOffset);
            } // end encrypting with padding

            if (decrypting  && padding != null)
            {
                // we are decrypting with padding: strip the padding and
                // copy the remaining data to the output.
                int finalLen = padding.unpad (padBuf, 0, unpaddedLen);
                if (finalLen < 0) {
                    throw new BadPaddingException (STRINGS[28]);
                }
                unpaddedLen = finalLen;
                if (output.length - outOffset < unpaddedLen) {
                    throw new ShortBufferException(STRINGS[29] +
                        (output.length - outOffset) + STRINGS[30] +
                        unpaddedLen + STRINGS[26]);
                }
                for ( int i = 0; i < unpaddedLen; i++ ) {
                    output[i+outOffset] = padBuf[i];
                }
            }
            bufferedCount = 0;          //reset buffer
            residual = 8;
            if (modeId != ECB_MODE)
                ((FeedbackCipher)modeCipher).reset();       // if not ECB mode then reset

            if (!decrypting && inputBuffer != null)
                tmpBuf[tmpBufCnt++] = inputBuffer;
            return unpaddedLen;
        }
        finally
        {
            while (tmpBuf != null && tmpBufCnt-- > 0) {
                Arrays.fill(tmpBuf[tmpBufCnt], (byte)0x00 );
            }
        }
    }

    private int processBlocks(byte[] input, int offset, int inputLen,
                              byte[] outBuf, int outOffset)
        throws IllegalBlockSizeException
    {
        if ( (input == null) || (inputLen == 0) )
            return 0;

        // CFB, OFB, CFB8 and CTS accept any data length; the other modes
        // need a multiple of the feedback size.
        if ((modeId != CFB_MODE)&&(modeId != OFB_MODE)&&(modeId != CFB8_MODE)&&(modeId != CTS_MODE)) {
            if (inputLen % feedbackSize != 0) {
                if (padding != null)
                    throw new IllegalBlockSizeException (STRINGS[17] +
                                                         feedbackSize +
                                                         STRINGS[18]);
                else
                    throw new IllegalBlockSizeException (STRINGS[19] +
                                                         feedbackSize +
                                                         STRINGS[18]);
            }
        }

        if (decrypting)
            modeCipher.decryptFinal(input, offset, inputLen, outBuf, outOffset);
        else // encrypting
            modeCipher.encryptFinal(input, offset, inputLen, outBuf, outOffset);
        return inputLen;
    }

    /**
     * Return the key size of the given key object (in bits).
     */
    protected int engineGetKeySize(Key key)
         throws InvalidKeyException
    {
        // length of the encoded key in bits
        return key.getEncoded().length * 8;
    }

    /**
     * Key wrapping method.
     */
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException,
               InvalidKeyException
    {
        byte[] rc2Output = null;
        try {
        // see if the key is extractable.
            byte[] keyBytes = key.getEncoded();
            if (keyBytes != null && keyBytes.length != 0) {
                rc2Output = engineDoFinal (keyBytes, 0, keyBytes.length);
            }
            else
                throw new InvalidKeyException (STRINGS[21]);
        } catch (BadPaddingException ex) {
            // ignore as encrypting does not throw bad padding
        }
        return rc2Output;
    }

    /**
     * Key unwrapping method.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                               int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] rc2Output = null;
        try {
            rc2Output = engineDoFinal (wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException ex) {
            throw new InvalidKeyException ();
        } catch (IllegalBlockSizeException ex) {
            throw new InvalidKeyException ();
        }
        Key unwrapKey = null;

        switch (wrappedKeyType)
        {
            case Cipher.PUBLIC_KEY:
                unwrapKey =
                    ConstructKeys.decodePublicKey(rc2Output,
                                                  wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                unwrapKey =
                    ConstructKeys.decodePrivateKey(rc2Output,
                                                  wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                unwrapKey =
                    ConstructKeys.decodeSecretKey(rc2Output,
                                                  wrappedKeyAlgorithm);
                break;
        }
        return (unwrapKey);
    }

    private static final String[] STRINGS;

    // decode the string table
    static
    {
        String[] table = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        for (int index = 0; index < table.length; index++)
        {
            char[] chars = table[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++)
            {
                int mask;
                switch (pos % 5)
                {
                    case 0:
                        mask = 38;
                        break;
                    case 1:
                        mask = 1;
                        break;
                    case 2:
                        mask = 88;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    default:
                        mask = 29;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            table[index] = new String(chars).intern();
        }
        STRINGS = table;
    }

}

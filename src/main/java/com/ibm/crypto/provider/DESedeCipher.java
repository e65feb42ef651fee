/*
 * Provides a javax.crypto cipher service with an 8-byte block whose block transform is a
 * DesEdeCore, and which supports several chaining and feedback modes and optional padding. A
 * constructor first checks the class's integrity, then builds the core and wires it into an ECB or
 * other mode engine plus a padding object. Each engineInit variant sets the direction, clears
 * buffered state, and keys both the mode engine and the core schedule, so an init must come before
 * any update or final call. engineUpdate merges buffered bytes with new input, passes whole blocks
 * to the mode in one call, and keeps the rest in buffer. engineDoFinal pads or unpads, runs the
 * remaining bytes through the mode's final call, resets state and zeroes scratch arrays; wrap and
 * unwrap are built on engineDoFinal.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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

/**
 * Keeps the state for one streaming operation: a carry-over buffer, the mode engine, the padding
 * object and the direction flag. The state is not synchronized, so each instance serves one caller
 * at a time.
 */
final public class DESedeCipher
    extends javax.crypto.CipherSpi
    implements BlockCipher
{
    /**
     * Holds input bytes not yet given to the mode. Both constructors allocate 2 * blockSize (16)
     * bytes, and bufferedLength tells how many leading bytes are valid.
     */
    private byte buffer[] = null;
    /**
     * Segment size in bytes. It is 8 by default, is set from the CFB/OFB bit suffix, and is 1 for
     * CFB1. engineGetBlockSize still reports 8, so this value only drives the internal rounding
     * and pad counting.
     */
    private int blockSize = 0;
    private int bufferedLength = 0;
    /**
     * Bytes each update holds back. It stays 0 except in CTS mode, where 9 bytes are kept so that
     * the final call always has more than one block to process.
     */
    private int tailSize = 0;
    /**
     * Only used when blockSize != 8. It counts bytes until the next 8-byte boundary, ranges from 1
     * to 8, and is reset to 8 by every init and every doFinal.
     */
    private int padRemaining = 8;       // amount of padding remaining in the last block

    /**
     * A null value means no padding. CTS and CFB1 clear it because they produce output of the same
     * length as the input.
     */
    private Padding padding = null;
    private CipherEngine mode = null;
    /**
     * One of the MODE_* values below. It picks the branches in init, doFinal and cipherBlocks, and
     * it must always match the class of the mode object.
     */
    protected int modeId;
    /**
     * Written by engineInit and read by every update and final path to choose between encrypt and
     * decrypt calls and to decide which scratch arrays get zeroed.
     */
    private boolean decrypting = false;

    protected static final int MODE_ECB = 0;
    protected static final int MODE_CBC = 1;
    protected static final int MODE_CFB = 2;
    protected static final int MODE_OFB = 3;
    protected static final int MODE_PCBC = 4;
    protected static final int MODE_CFB1 = 5;
    private static final int MODE_CTS = 6;
    protected DesEdeCore core;

    /**
     * A table of 38 strings used for mode and padding names and for exception messages. The static
     * initializer fills it exactly once.
     */
    private static final String[] A;

    // Decodes the table of encoded strings used for names and messages
    static {
        // Each pass XORs the characters of the encoded string with a key that cycles through five
        // values by position, interns the result and stores it in the next slot. Because next
        // starts at -1, the first pass hits default and fills slot 0; each case k then fills slot
        // k + 1.
        final String[] strings = new String[38];
        int index = 0;
        int next = -1;
        String encoded = "";
        decoding:
        while (true) {
            final int step = next;
            final char[] charArray = encoded.toCharArray();
            for (int length = charArray.length, pos = 0; length > pos; ++pos) {
                final char[] array = charArray;
                final int n = pos;
                // pos % 5 selects which of the five key characters is applied to this character.
                array[n] ^= (char)((n % 5 != 0) ? ((n % 5 != 1) ? ((n % 5 != 2) ? ((n % 5 != 3) ? 23 : 73) : 12) : 64) : 106);
            }
            // Interning makes equal decoded strings share a single instance.
            final String s = new String(charArray).intern();
            switch (step) {
                default: {
                    strings[index] = s;
                    index = 1;
                    next = 0;
                    encoded = "";
                    continue;
                }
                case 0: {
                    strings[index] = s;
                    index = 2;
                    next = 1;
                    encoded = "";
                    continue;
                }
                case 1: {
                    strings[index] = s;
                    index = 3;
                    next = 2;
                    encoded = "";
                    continue;
                }
                case 2: {
                    strings[index] = s;
                    index = 4;
                    next = 3;
                    encoded = "";
                    continue;
                }
                case 3: {
                    strings[index] = s;
                    index = 5;
                    next = 4;
                    encoded = "";
                    continue;
                }
                case 4: {
                    strings[index] = s;
                    index = 6;
                    next = 5;
                    encoded = "";
                    continue;
                }
                case 5: {
                    strings[index] = s;
                    index = 7;
                    next = 6;
                    encoded = "";
                    continue;
                }
                case 6: {
                    strings[index] = s;
                    index = 8;
                    next = 7;
                    encoded = "";
                    continue;
                }
                case 7: {
                    strings[index] = s;
                    index = 9;
                    next = 8;
                    encoded = "";
                    continue;
                }
                case 8: {
                    strings[index] = s;
                    index = 10;
                    next = 9;
                    encoded = "";
                    continue;
                }
                case 9: {
                    strings[index] = s;
                    index = 11;
                    next = 10;
                    encoded = "";
                    continue;
                }
                case 10: {
                    strings[index] = s;
                    index = 12;
                    next = 11;
                    encoded = "";
                    continue;
                }
                case 11: {
                    strings[index] = s;
                    index = 13;
                    next = 12;
                    encoded = "";
                    continue;
                }
                case 12: {
                    strings[index] = s;
                    index = 14;
                    next = 13;
                    encoded = "";
                    continue;
                }
                case 13: {
                    strings[index] = s;
                    index = 15;
                    next = 14;
                    encoded = "";
                    continue;
                }
                case 14: {
                    strings[index] = s;
                    index = 16;
                    next = 15;
                    encoded = "";
                    continue;
                }
                case 15: {
                    strings[index] = s;
                    index = 17;
                    next = 16;
                    encoded = "";
                    continue;
                }
                case 16: {
                    strings[index] = s;
                    index = 18;
                    next = 17;
                    encoded = "";
                    continue;
                }
                case 17: {
                    strings[index] = s;
                    index = 19;
                    next = 18;
                    encoded = "";
                    continue;
                }
                case 18: {
                    strings[index] = s;
                    index = 20;
                    next = 19;
                    encoded = "";
                    continue;
                }
                case 19: {
                    strings[index] = s;
                    index = 21;
                    next = 20;
                    encoded = "";
                    continue;
                }
                case 20: {
                    strings[index] = s;
                    index = 22;
                    next = 21;
                    encoded = "";
                    continue;
                }
                case 21: {
                    strings[index] = s;
                    index = 23;
                    next = 22;
                    encoded = "";
                    continue;
                }
                case 22: {
                    strings[index] = s;
                    index = 24;
                    next = 23;
                    encoded = "";
                    continue;
                }
                case 23: {
                    strings[index] = s;
                    index = 25;
                    next = 24;
                    encoded = "";
                    continue;
                }
                case 24: {
                    strings[index] = s;
                    index = 26;
                    next = 25;
                    encoded = "";
                    continue;
                }
                case 25: {
                    strings[index] = s;
                    index = 27;
                    next = 26;
                    encoded = "";
                    continue;
                }
                case 26: {
                    strings[index] = s;
                    index = 28;
                    next = 27;
                    encoded = "";
                    continue;
                }
                case 27: {
                    strings[index] = s;
                    index = 29;
                    next = 28;
                    encoded = "";
                    continue;
                }
                case 28: {
                    strings[index] = s;
                    index = 30;
                    next = 29;
                    encoded = "";
                    continue;
                }
                case 29: {
                    strings[index] = s;
                    index = 31;
                    next = 30;
                    encoded = "";
                    continue;
                }
                case 30: {
                    strings[index] = s;
                    index = 32;
                    next = 31;
                    encoded = "";
                    continue;
                }
                case 31: {
                    strings[index] = s;
                    index = 33;
                    next = 32;
                    encoded = "";
                    continue;
                }
                case 32: {
                    strings[index] = s;
                    index = 34;
                    next = 33;
                    encoded = "";
                    continue;
                }
                case 33: {
                    strings[index] = s;
                    index = 35;
                    next = 34;
                    encoded = "";
                    continue;
                }
                case 34: {
                    strings[index] = s;
                    index = 36;
                    next = 35;
                    encoded = "";
                    continue;
                }
                case 35: {
                    strings[index] = s;
                    index = 37;
                    next = 36;
                    encoded = "";
                    continue;
                }
                case 36: {
                    // Case 36 fills slot 37, the last one. All 38 slots are now set, so the table
                    // is published to the final field A and the loop exits.
                    strings[index] = s;
                    A = strings;
                    break decoding;
                }
            }
        }
    }

    // Constructors
    public DESedeCipher()
    {

        // The integrity check runs before any state is built; when it fails, the constructor
        // throws and no cipher is created.
        if (!IBMJCE.verifySelfIntegrity(getClass())) {
            throw new SecurityException(A[14]);
        }

        try {
            createCore();

            // The default setup is an 8-byte block, a 16-byte carry buffer, ECB mode over the new
            // core, and PKCS5Padding.
            blockSize = 8;
            buffer = new byte[2 * blockSize];
            modeId = MODE_ECB;
            EcbMode ecb = new EcbMode() ;
            ecb.setCipher(core);
            mode = ecb;
            padding = new PKCS5Padding();
        } catch (NoSuchAlgorithmException ee) {
        }
    }

    /**
     * The mode is set before the padding. engineSetMode may clear padding (CTS, CFB1), and
     * engineSetPadding reads modeId to reject A[0] for those modes, so reversing the order would
     * lose both effects.
     */
    public DESedeCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {

        if (!IBMJCE.verifySelfIntegrity(getClass())) {
            throw new SecurityException(A[14]);
        }
        createCore();
        blockSize = 8;      // initialize block size
        buffer = new byte[2 * blockSize];
        // A[15] selects ECB directly here. Any other name goes through engineSetMode, which throws
        // NoSuchAlgorithmException if it does not recognize it.
        if (mode.equalsIgnoreCase(A[15])) {
            modeId = MODE_ECB;
            EcbMode ecb = new EcbMode() ;
            ecb.setCipher(core);
            this.mode = ecb;
        } else {
            engineSetMode(mode);
        }

        if (padding.equalsIgnoreCase(A[0])) {
            this.padding = new PKCS5Padding();
        } else {
            engineSetPadding(padding);
        }
    }

    /**
     * This is an overridable hook for supplying the core. It must run before any mode object is
     * built, because every mode receives core through setCipher or its constructor.
     */
    protected void createCore() {
        this.core = new DesEdeCore();
    }

    // methods
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode == null)
        {
            throw new NoSuchAlgorithmException(A[25]);
        }

        // Locale.ENGLISH keeps case folding the same under every default locale, so name matching
        // does not depend on where the code runs.
        String upperMode = mode.toUpperCase(Locale.ENGLISH);    // set to upper case
        // Matching A[15] returns without changes, so whatever mode and modeId are already in place
        // stay as they are.
        if (upperMode.equals(A[15])) {
            return;
        } else if (upperMode.equals(A[27])) {
            modeId = MODE_CBC ;
            CipherBlockChaining cbc = new CipherBlockChaining() ;
            cbc.setCipher(core);
            this.mode = cbc;

        } else if (upperMode.equals(A[3])) {
            // CTS holds back 9 bytes per update through tailSize and drops padding, because its
            // output is as long as its input.
            modeId = MODE_CTS;
            this.mode = new CtsMode(core) ;
            this.tailSize = 9;
            this.padding = null;

        } else if (upperMode.startsWith(A[26])) {
            modeId = MODE_CFB ;
            // The bit suffix is read from the caller's original string, which has the same digits
            // as upperMode. With no suffix the segment is 8 bytes; a suffix of 64 gives 8, and 8
            // gives 1.
            blockSize = parseBitLength(mode, A[26].length(), 8);    // calculate block size
            CfbMode cfb = new CfbMode(blockSize);
            cfb.setCipher(core);
            this.mode = cfb;

        } else if (upperMode.startsWith(A[30])) {
            modeId = MODE_OFB ;
            blockSize = parseBitLength(mode, A[30].length(), 8) ;   // calculate block size
            OfbEngine ofb = new OfbEngine(blockSize) ;
            ofb.setCipher(core) ;
            this.mode = ofb ;

        } else if (upperMode.equals(A[29])) {
            modeId = MODE_PCBC;
            PCBCMode pcbc = new PCBCMode();
            pcbc.setCipher(core);
            this.mode = pcbc;

        } else if (upperMode.equals(A[8])) {
            // CFB1 runs one byte at a time, so blockSize becomes 1, and padding is cleared since
            // the output matches the input length.
            modeId = MODE_CFB1 ;
            OutputFeedbackCipher cfb1 = new OutputFeedbackCipher() ;
            cfb1.setCipher(core) ;
            this.mode = cfb1 ;

            this.blockSize = 1 ;
            this.padding = null ;

        } else {
            throw new NoSuchAlgorithmException(A[24] + mode
                                            + A[28]);
        }
    }

    /**
     * Turns the decimal bit count that follows position start into a byte count. For example, a
     * suffix of 64 gives 64 >> 3 = 8, which is returned; 12 fails because 12 % 8 != 0; 72 fails
     * because 9 > max 8; a non-number becomes NoSuchAlgorithmException; and an empty suffix
     * returns max.
     */
    private static int parseBitLength(String s, int start, int max)
            throws NoSuchAlgorithmException
            {
        if (s.length() > start) {
            try {
                int bitLength = Integer.valueOf(s.substring(start));
                int bytes = bitLength >> 3;
                if ((bitLength % 8 != 0) || (bytes > max)) {
                    throw new NoSuchAlgorithmException(A[13] + s);
                }
                return bytes;

            } catch(NumberFormatException e) {
                throw new NoSuchAlgorithmException(A[12] + s + A[5]);
            }
        } else {
            return max;
        }
    }

    /**
     * A[1] removes padding and A[7] installs ISO10126Padding over 8-byte blocks. A[0] is refused
     * for CFB1 and CTS (padding is cleared first, then the exception is thrown); for other modes
     * it leaves the current padding object as it is.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (padding == null) {
            throw new NoSuchPaddingException(A[4]);
        } else if (padding.equalsIgnoreCase(A[1])) {
            this.padding = null;
        } else if (padding.equalsIgnoreCase(A[7])) {
            this.padding = new ISO10126Padding(8);
        } else if (padding.equalsIgnoreCase(A[0])) {
            if ( mode != null && ((modeId == MODE_CFB1) ||(modeId == MODE_CTS))) {
                this.padding = null ;
                throw new NoSuchPaddingException( ((modeId == MODE_CFB1) ? A[8] : A[3]) + A[2]);
            }
        } else {
            throw new NoSuchPaddingException(A[6] + padding
                                                + A[5]);
        }
    }

    /**
     * Always reports 8, even when CFB/OFB run with a shorter segment or CFB1 runs byte by byte.
     */
    protected int engineGetBlockSize() {
        return 8;
    }

    /**
     * Gives an upper bound on the output for bufferedLength + inputLen bytes. Without padding, or
     * when decrypting, it is just n. For feedback segments it rounds up to the pad boundary that
     * padRemaining tracks; otherwise it adds padding.padLength(n). tailSize is not subtracted, so
     * the bound can exceed what an update actually writes.
     */
    protected int engineGetOutputSize(int inputLen) {
        int n = bufferedLength + inputLen;
        if (padding == null) {
            return n;
        }
    if (this.decrypting) {
        return n ;
    }
    // Example: with padRemaining 8, n = 10 gives 10 + 8 - 2 = 16, and n = 5 gives 8.
    if (blockSize != 8) {   // FeedbackCipher mode
        if (n < padRemaining) {
            return padRemaining;        // the remaining padding count
            } else {
                return n + 8 - (n - padRemaining) % 8;  // pad needed to complete block
            }
        }
        return n + padding.padLength(n);
    }


    protected byte[] engineGetIV()
    {
        if (modeId == MODE_ECB) {
            return null;
        } else {
            // Every non-ECB mode object is cast to FeedbackCipher; a mode object of another type
            // would raise ClassCastException here.
            FeedbackCipher fmode = (FeedbackCipher) mode;
            return fmode.getIV() ;
        }
    }

    /**
     * Without parameters, decryption or unwrapping is accepted only in ECB, where no IV is needed.
     * Any other mode throws, so every later non-ECB step in this method runs with decrypting
     * false.
     */
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {

        // get the decryption flag
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (modeId == MODE_ECB) {
                decrypting = true;
            } else {
                throw new InvalidKeyException(A[11]);
            }
        } else {
            decrypting = false;
        }

        // The direction flag has already been written when a null key is rejected.
        if (key == null)
        {
            throw new InvalidKeyException(A[10]);
        }

        // Clearing the carry-over and the pad counter stops bytes from an earlier, unfinished
        // operation from mixing into the new one.
        bufferedLength = 0;
        padRemaining = 8;

        if (modeId == MODE_ECB) {
            mode.initWithKey(key);
            // The core schedule is keyed with true for encryption and false for decryption.
            core.initKeySchedule(!decrypting);    // use inverted decrypting flag
        } else {
            if (modeId == MODE_CFB1) {
                decrypting = false ; // feedback ciphers always need core to encrypt
            }

            // Non-ECB encryption gets a fresh random 8-byte IV, and a new SecureRandom is created
            // when the caller gives none; the IV can later be read through engineGetIV.
            byte[] ivb = new byte[8];
            if (random == null) {
                random = new java.security.SecureRandom();
            }
            random.nextBytes(ivb) ;     // get some IV
            IvParameterSpec iv = new IvParameterSpec(ivb) ;

            try {
                mode.initWithParams(key, iv) ;
                core.initKeySchedule(!decrypting);    // use inverted decrypting flag
            } catch (InvalidAlgorithmParameterException ex) {
            }
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        // get the decryption flag
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            // Decryption is allowed when the mode needs no IV (ECB) or when parameters supply one.
            if ((modeId == MODE_ECB) || (params != null)) {
                decrypting = true;
            } else {
                throw new InvalidAlgorithmParameterException(A[11]);
            }
        } else{
            decrypting = false;
        }

        if (key == null)
        {
            throw new InvalidKeyException(A[10]);
        }

        bufferedLength = 0;
        padRemaining = 8;

        if (modeId == MODE_ECB) {
            mode.initWithKey(key);
            core.initKeySchedule(!decrypting);    // use inverted decrypting flag
        } else {
            if (modeId == MODE_CFB1) {
                decrypting = false ; // feedback ciphers always need core to encrypt
            }

            // Only an IvParameterSpec is accepted; any other spec type throws
            // InvalidAlgorithmParameterException.
            if (params != null) {
                if (  params instanceof IvParameterSpec) {
                    mode.initWithParams(key, (IvParameterSpec)  params) ;}
                else {
                    throw new InvalidAlgorithmParameterException(A[9]) ;
                }

                // CFB and OFB build their keystream by encrypting, so their core is keyed forward
                // even for decryption; the other modes follow the direction.
                if ((modeId == MODE_CFB) || (modeId == MODE_OFB)) {
                    core.initKeySchedule(true);    // cfb and ofb always run the core forward
                } else {
                    core.initKeySchedule(!decrypting);    // use inverted decrypting flag
                }
            } else if (random == null) {
                mode.initWithKey(key);
                if ((modeId == MODE_CFB) || (modeId == MODE_OFB)) {
                    core.initKeySchedule(true);    // cfb and ofb always run the core forward
                } else {
                    core.initKeySchedule(!decrypting);    // use inverted decrypting flag
                }
            } else {
                // A random source but no parameters: a random 8-byte IV is drawn from it. This
                // also applies only to encryption.
                byte[] ivb = new byte[8];
                random.nextBytes(ivb) ;     // get some IV
                IvParameterSpec iv = new IvParameterSpec(ivb) ;
                mode.initWithParams(key, iv) ;

                if ((modeId == MODE_CFB) || (modeId == MODE_OFB)) {
                    core.initKeySchedule(true);    // cfb and ofb always run the core forward
                } else {
                    core.initKeySchedule(!decrypting);    // use inverted decrypting flag
                }
            }
        }
    }

    /**
     * Extracts an IvParameterSpec and hands it to the spec-based overload. A null params gives a
     * null spec, which then follows that overload's no-parameter rules; a conversion failure
     * becomes InvalidAlgorithmParameterException.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        IvParameterSpec iv = null ;

        if (params != null) {
            try {
                iv = params.getParameterSpec(IvParameterSpec.class) ;
            } catch (InvalidParameterSpecException ex) {
                throw new InvalidAlgorithmParameterException(A[9]) ;
            }
        }

        engineInit(opmode, key, (AlgorithmParameterSpec)iv, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {

        try {
            byte out[] = null;
            // tmp is sized by engineGetOutputSize, which is at least bufferedLength + inputLen,
            // the most this update can write.
            byte tmp[] = new byte[engineGetOutputSize(inputLen)];
            int n = engineUpdate(input, inputOffset, inputLen, tmp, 0);

            // tmp is returned as is when it is exactly full. Otherwise a trimmed copy is made, and
            // when decrypting, the plaintext left in tmp is zeroed.
            if (n == tmp.length) {
                out = tmp;
            } else {
                out = new byte[n];
                System.arraycopy(tmp, 0, out, 0, n);
                if (decrypting) {
                    Arrays.fill(tmp, 0, n, (byte) 0); // wash out decrypted data
                }
            }
            return out;
        } catch (ShortBufferException e) {
        }
        return null;
    }

    /**
     * Output is written only in whole segments; any remaining bytes stay in buffer for the next
     * call. Scratch arrays that hold plaintext are recorded in b, counted by bn, and zeroed in the
     * finally block, even when an exception occurs.
     */
    protected int engineUpdate(byte[] inBuf, int inOffset, int inLen, byte outBuf[], int outOffset) throws ShortBufferException {

        // engineUpdate(null, 0, 0, tmp, 0) is allowed

        byte[][] b = new byte[5][] ;
        int bn = 0 ;

        try {

            // If input and output buffers overlap, copy the input first
            if (inBuf == outBuf && (inOffset == outOffset
                || (inOffset < outOffset && (outOffset < (inOffset+inLen)))
                || (inOffset > outOffset && (inOffset < (outOffset + engineGetOutputSize(inLen)))) )) {
                // When the input and output ranges share an array and overlap, the input is copied
                // first so that writing output cannot overwrite bytes that have not been read yet.
                // The copy holds plaintext only when encrypting, so only then is it added to the
                // wipe list.
                byte[] ibuf = new byte[inLen];
                System.arraycopy(inBuf, inOffset, ibuf,0,inLen);
                inBuf = ibuf;
                inOffset = 0;
                if (!decrypting)
                    b[bn++] = ibuf ;
            }

            // Bytes available to process now, minus the CTS hold-back. Example for CTS: 3 buffered
            // + 20 new - 9 = 14.
            int total = bufferedLength + inLen - tailSize;

            // if in decryption mode, must leave final block in case padding present
            if (padding != null && decrypting) {
                // When decrypting with padding, the last block is kept back so doFinal can check
                // and strip the padding.
                total -= 8 ;
            }

            // Rounds down to a whole number of segments. Example: encrypting with 3 buffered and
            // 20 new bytes gives 23, rounded to 16, leaving 7 bytes buffered; when decrypting with
            // padding, 23 - 8 = 15 rounds to 8, leaving 15 buffered.
            total = total > 0 ? total - total % blockSize : 0; // nearest multiple of blocksize

            if (outBuf == null || outBuf.length - outOffset < total) {
                throw new ShortBufferException(A[37] + total
                                                    + A[36]);
            }

            if (total != 0) {

                // allocate total size
                byte b0[] = new byte[total];

                // Buffered bytes are consumed before new ones. If the buffer alone exceeds total,
                // no new bytes are used: with 15 buffered, 1 new, and decrypting with padding,
                // total is 8, used would be -7, so it is set to 0 and use to 8.
                int used = total - bufferedLength ;    // number of new bytes to be used
                int use = bufferedLength ;             // number of buffered bytes to use
                if (used < 0) {
                    used = 0 ;
                    use = total ;
                }

                // coalesce the input so the mode is called only once
                if (bufferedLength != 0) {
                    // Buffered bytes and new input are joined into b0 so the mode is called once
                    // per update and sees them in order.
                    System.arraycopy(buffer, 0,b0,0,use);
                }

                if (used > 0) {
                    System.arraycopy(inBuf, inOffset, b0, use, used);
                }
                if (!decrypting)
                    b[bn++] = b0;

                try {
                    if (decrypting) {
                        mode.decrypt(b0, 0, total, outBuf, outOffset) ;
                    } else {
                        mode.encrypt(b0, 0, total, outBuf, outOffset) ;
                    }
                } catch (IllegalBlockSizeException ex) {
                }

                // set the pad remaining count
                if (blockSize != 8) {
                    if (total < padRemaining) {
                        padRemaining -= total;
                    } else {
                        padRemaining = 8 - (total - padRemaining)%8;
                    }
                }

                inLen -= used;      // number of new bytes used
                inOffset += used;   // offset into new bytes
                outOffset += total; // offset into output

                // Removes the consumed buffered bytes, then moves any left over to the front of
                // buffer so its data always starts at index 0.
                bufferedLength -= use ;        // number old buffer bytes used

                if (bufferedLength > 0) {
                    System.arraycopy(buffer, use, buffer, 0, bufferedLength);
                }
            }
            // Any new input not consumed is appended after the remaining buffered bytes.
            if (inLen > 0) {
                // concatenate inLen bytes from inOffset to buffer[bufferedLength]
                System.arraycopy(inBuf, inOffset, buffer, bufferedLength, inLen);
            }
            bufferedLength += inLen;
            return total < 0 ? 0 : total;

        } finally {
            // wash out byte array storage if necessary
            if (b != null) {
                for ( int i = 0 ; i < bn ; ++i) {
                    Arrays.fill(b[i], (byte) 0);
                }
            }
        }
    }

    protected byte[] engineDoFinal(byte[] inBuf, int inOffset, int inLen) throws IllegalBlockSizeException, BadPaddingException {
        byte out[] = null;

        try {
            byte tmp[] = new byte[engineGetOutputSize(inLen)];
            int n = engineDoFinal(inBuf, inOffset, inLen, tmp, 0);
            if (n < tmp.length) {
                out = new byte[n];
                if (n != 0) {
                    System.arraycopy(tmp, 0, out, 0, n);
                    if (decrypting) {
                        Arrays.fill(tmp, 0, n, (byte) 0); // wash out decrypted data
                    }
                }
            } else {
                out = tmp;
            }
            return out;
        } catch (ShortBufferException e) {
        }
        return null;
    }

    /**
     * Finishes the operation. When encrypting with padding, it pads and ciphers all remaining
     * bytes. When decrypting with padding, it deciphers into a scratch array, strips the padding,
     * then copies the result out. Otherwise it ciphers straight into outBuf. It then clears
     * buffering and resets the mode, so the instance can be reused with the same key.
     */
    protected int engineDoFinal(byte[] inBuf, int inOffset, int inLen, byte outBuf[], int outOffset) throws IllegalBlockSizeException,
                ShortBufferException, BadPaddingException {
        byte[][] b = new byte[5][] ;
        int bn = 0 ;                    // 0-4 allowed

        try {

            // If input and output buffers overlap, copy the input first
            if (inBuf == outBuf && (inOffset == outOffset
                || (inOffset < outOffset && (outOffset < (inOffset+inLen)))
                || (inOffset > outOffset && (inOffset < (outOffset + engineGetOutputSize(inLen)))) )) {
                byte[] ibuf = new byte[inLen];
                System.arraycopy(inBuf, inOffset,ibuf, 0,inLen);
                inBuf = ibuf;
                inOffset = 0;
                if (!decrypting)
                    b[bn++] = ibuf ;
            }

            int n = bufferedLength + inLen ; // total input
            int mtc = n ;             // multiple of block count
            int pvb = 0 ;             // pad length

            // In feedback-segment modes, the pad length is whatever is needed to reach the next
            // 8-byte boundary. Example: padRemaining 8 and n = 3 leave padRemaining 5, so pvb is
            // 5.
            if ( blockSize != 8) {
                if (n < padRemaining) {
                    padRemaining -= n;
                } else {
                    padRemaining = 8 - (n - padRemaining)%8;
                }
                pvb = padRemaining ;
            } else if (padding != null) {
                pvb = padding.padLength(n); }

            // For decryption with padding in a feedback-segment mode, the total length must land
            // on an 8-byte boundary. With 8-byte segments padRemaining stays 8, so this check
            // never fires.
            if ((padRemaining > 0) && padRemaining != 8 && padding != null && decrypting) {
                throw new IllegalBlockSizeException(A[17]) ;
            }

            if (!decrypting && padding != null) {
                mtc += pvb;
            }

            // Because && binds tighter than ||, a null outBuf always throws. The length check
            // applies only when encrypting or when there is no padding; a padded decryption is
            // checked after unpadding, when its real length is known.
            if (outBuf == null || outBuf.length - outOffset < mtc && (!decrypting || padding == null)) {
                throw new ShortBufferException(A[20] + (outBuf == null ? 0 : outBuf.length - outOffset) + A[16] + mtc + A[19]);
            }

            byte tmp[] = null ;             // the temporary unpadded buffer
            byte tmp2[] = null ;            // the padding input buffer

            // Encryption with padding: buffered bytes and input are joined into tmp2, padWithLen
            // fills pvb bytes after the first n, and all mtc bytes are ciphered at once.
            if (padding != null && !decrypting) {
                tmp2 = new byte[mtc];
                if (bufferedLength != 0)
                    System.arraycopy(buffer, 0,tmp2,0,bufferedLength);
                if (inLen != 0)
                    System.arraycopy(inBuf, inOffset,tmp2,bufferedLength,inLen);
                if (!decrypting)
                    b[bn++] = tmp2 ;
                padding.padWithLen(tmp2, n, pvb); // invoke padding
                n = cipherBlocks(tmp2, 0, outBuf, outOffset, mtc) ;
            } else {
                tmp = outBuf ;      // by default the output goes to user buffer
                int tmpOff = outOffset ;

                // Reaching this point with padding != null means decrypting. The padded plaintext
                // goes into a scratch array, which is wiped afterwards, instead of into outBuf.
                if (padding != null) {
                    tmp = new byte[n];
                    tmpOff = 0 ;
                    if (decrypting)
                        b[bn++] = tmp ;
                }

                if (bufferedLength == 0) {
                    n = cipherBlocks(inBuf, inOffset, tmp, tmpOff, inLen);
                } else {
                    tmp2 = new byte[n];
                    System.arraycopy(buffer, 0,tmp2,0,bufferedLength);
                    if (inLen != 0)
                        System.arraycopy(inBuf, inOffset,tmp2,bufferedLength,inLen);
                    if (!decrypting)
                        b[bn++] = tmp2;
                    n = cipherBlocks(tmp2, 0, tmp, tmpOff, n);
                }

            }

            if (decrypting && padding != null) {
                int padLen ;
                // A negative result from unpad is treated as bad padding; otherwise it is the
                // plaintext length, which is checked against the room in outBuf before copying.
                padLen = (padding.unpad(tmp, 0, n));

                if (padLen < 0) {
                    throw new BadPaddingException(A[18]);
                }

                n = padLen ;
                if ((outBuf.length - outOffset) < n) {
                    throw new ShortBufferException(A[20] + (outBuf.length - outOffset)
                                    +A[16] + n + A[19]);
                }

                for (int i = 0 ; i < n ; ++i) {
                    outBuf[outOffset + i] = tmp[i] ;
                }
            }

            // Clears buffering and the pad counter and resets the feedback mode, so the next
            // operation starts fresh with the same key.
            bufferedLength = 0;
            padRemaining = 8 ;      // reset pad remaining
            if (modeId != MODE_ECB) {
                FeedbackCipher fmode = (FeedbackCipher)mode ;
                fmode.reset();
            }

            // wash out the buffer
            if (!decrypting && buffer != null) {
                b[bn++] = buffer ;
            }
            return n;

        } finally {
            // wash out byte array storage if necessary
            if (b != null) {
                for ( int i = 0 ; i < bn ; ++i) {
                    Arrays.fill(b[i], (byte) 0);
                }
            }
        }
    }

    /**
     * Runs one final mode call over n bytes and returns n. A null input or zero length returns 0
     * without calling the mode. Block-based modes need n to be a multiple of blockSize: for
     * example, ECB with n = 12 gives 12 % 8 = 4 and throws, with a message that depends on whether
     * padding is set.
     */
    private int cipherBlocks(byte[] in, int inOffset, byte[] out, int outOffset, int n)
            throws IllegalBlockSizeException {
        if ((in == null) || (n == 0)) {
            return 0 ;
        }

        if (modeId != MODE_CFB && modeId != MODE_OFB && modeId != MODE_CFB1
                && modeId != MODE_CTS && (n % blockSize != 0)) {
            if (padding != null)
                throw new IllegalBlockSizeException(A[23] + blockSize
                                                            + A[22]);
            else
                throw new IllegalBlockSizeException(A[21] + blockSize
                                                            + A[22]);
        }
        if (decrypting) {
            mode.decryptFinal(in, inOffset, n, out, outOffset) ;
        } else {
            mode.encryptFinal(in, inOffset, n, out, outOffset) ;
        }
        return n ;
    }

    /**
     * Returns null for ECB or when no IV exists. Otherwise it wraps the current IV in
     * AlgorithmParameters from a named provider, and any lookup or init failure becomes an
     * unchecked RuntimeException.
     */
    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters params = null ;

        if (modeId == MODE_ECB) {
            return null;
        } else {
            byte[] iv = engineGetIV() ;
            if (iv == null) {
                return null ;
            }
            IvParameterSpec specIV = new IvParameterSpec(iv) ;

            try {
                params = AlgorithmParameters.getInstance(A[31], A[33]) ;
            } catch (NoSuchAlgorithmException ex) {
                throw new RuntimeException(A[32]) ;
            } catch (NoSuchProviderException ex) {
                throw new RuntimeException(A[32]) ;
            }
            try {
                params.init(specIV) ;
            } catch (InvalidParameterSpecException ex) {
                throw new RuntimeException(A[34]) ;
            }
        }
        return params ;
    }

    /**
     * Only a 24-byte key encoding is accepted. The reported 168 is 24 × 7, matching DES keys,
     * where one bit of each byte is parity.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        byte[] keyData =key.getEncoded();
        switch (keyData.length) {
            case 24:
                break;
            default:
                throw new InvalidKeyException();
        }
        return 168;
    }

    /**
     * The key's encoded bytes are encrypted with engineDoFinal, so the cipher must first be
     * initialized for wrapping. A null or empty encoding is rejected.
     */
    protected byte[] engineWrap( Key key ) throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] out = null;

        try {
            byte[] keyData = key.getEncoded();

            if (keyData == null || keyData.length == 0) {
                throw new InvalidKeyException(A[35]);
            }
            out = engineDoFinal(keyData,0,keyData.length);
        } catch (BadPaddingException bpe) {
        }
        return out;
    }

    /**
     * Decrypts the wrapped bytes, turning padding and block-size errors into InvalidKeyException,
     * then rebuilds a public, private or secret key through ConstructKeys. Any other type value
     * leaves the result null.
     */
    protected java.security.Key
    engineUnwrap( byte[] wrappedKey, String wrappedKeyAlg, int wrappedKeyType ) throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] unwrapped;
        Key key = null;

        try {
            unwrapped = engineDoFinal(wrappedKey,0,wrappedKey.length);
        } catch (BadPaddingException bpe) { throw new InvalidKeyException(); }
          catch (IllegalBlockSizeException ibse) { throw new InvalidKeyException(); }

        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.decodePublicKey(unwrapped, wrappedKeyAlg);
                break;
            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.decodePrivateKey(unwrapped, wrappedKeyAlg);
                break;
            case Cipher.SECRET_KEY:
                key = ConstructKeys.decodeSecretKey(unwrapped, wrappedKeyAlg);
                break;
            default:
                break;
        }
        return key;
    }
}

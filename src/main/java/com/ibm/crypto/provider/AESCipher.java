/*
 * Implements an AES CipherSpi. Callers choose a feedback engine and a padding by name, initialise
 * with a key and optionally an IV, then stream data through update and finish with doFinal. Every
 * engine is handed the same AesCipherCore key state, and each init path that reaches the engine
 * calls expandKey on it afterwards. Update encrypts or decrypts only whole blockSize units and
 * carries the rest, plus any holdback, in a 32-byte buffer. doFinal joins that buffer with the
 * last input, pads or unpads, runs the engine's final step and resets the stream state, and zeroes
 * the temporary arrays listed in toclear.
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
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public final class AESCipher
        extends CipherSpi
        implements AESConstants {
    /**
     * Input carried between update calls. It holds the bytes left over after rounding down to
     * blockSize, plus holdback, plus 16 when decrypting with padding, so that leftover must fit in
     * its 32 bytes. With holdback 17 and blockSize 16 the largest leftover is 15 + 17 = 32.
     */
    private byte[] buffer = null;
    /**
     * Unit that update and cryptBlocks work in. It is 16 by default, the parsed feedback size in
     * bytes for modeId 2 and 3, and 1 for modeId 5.
     */
    private int blockSize = 0;
    /**
     * Count of valid bytes at the start of buffer. Both init paths and every doFinal reset it to
     * 0.
     */
    private int bufferedCount = 0;
    /**
     * Bytes that update always keeps back from processing, so doFinal still receives them. Only
     * modeId 6 sets it, to 17.
     */
    private int holdback = 0;
    /**
     * Used only when blockSize is not 16. It counts how many more bytes reach the next 16-byte
     * boundary of all data processed so far, so 16 means the data sits on a boundary. It is reset
     * to 16 on init and after doFinal.
     */
    private int residual = 16;

    /**
     * Padding applied in doFinal. Null means none, which makes output size equal input size and
     * lets doFinal skip the pad and unpad steps.
     */
    private Padding padding = null;
    private CipherEngine cipherEngine = null;

    /**
     * Values in use here are 0 to 6, as assigned by the constructors and engineSetMode. Any value
     * other than 0 means the engine is cast to FeedbackCipher for the IV and for reset.
     */
    private int modeId;
    private boolean decrypting = false;

    private static final int modeNone = 0;
    private static final int modeEcb = 1;
    private static final int modeCbc = 2;
    private static final int modeCfb = 3;
    private static final int modeOfb = 4;
    private static final int modeCtr = 5;
    private static final int modeGcm = 6;

    /**
     * Key schedule shared by the current engine through setCipher. The init methods call expandKey
     * on it after the engine has taken the key.
     */
    private AesCipherCore keyState;

    /**
     * Message and name table indexed by position. The static initialiser fills it, and it is used
     * both for exception texts and for matching mode and padding names.
     */
    private static final String[] strings;

    /**
     * The default configuration is modeId 0 with EcbMode and PKCS5Padding over 16-byte blocks. A
     * failed self-integrity check throws SecurityException before any state is built.
     */
    public AESCipher() {
        if (!IBMJCE.verifySelfIntegrity(getClass())) {
            throw new SecurityException(strings[4]);
        }
        try {
            // The key state must exist before setCipher hands it to the engine, otherwise the
            // engine would hold null.
            initKeyState();
            blockSize = 16;
            // Leftover input between updates must fit within these 32 bytes.
            buffer = new byte[32];
            modeId = 0;
            EcbMode ecb = new EcbMode();
            ecb.setCipher(this.keyState);
            this.cipherEngine = ecb;
            this.padding = new PKCS5Padding(16);
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * Builds the same default state, then applies the named mode and padding. A mode equal to
     * strings[5] or a padding equal to strings[6] is set up directly here without going through
     * the setter.
     */
    public AESCipher(String mode, String padding)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.verifySelfIntegrity(getClass())) {
            throw new SecurityException(strings[4]);
        }
        initKeyState();
        this.blockSize = 16;
        this.buffer = new byte[32];
        if (mode.equalsIgnoreCase(strings[5])) {
            this.modeId = 0;
            EcbMode ecb = new EcbMode();
            ecb.setCipher(this.keyState);
            this.cipherEngine = ecb;
        } else {
            // For any mode other than strings[5], engineSetMode replaces the engine and may change
            // blockSize, holdback and padding. An unknown name throws NoSuchAlgorithmException.
            engineSetMode(mode);
        }
        if (padding.equalsIgnoreCase(strings[6])) {
            this.padding = new PKCS5Padding(16);
        } else {
            engineSetPadding(padding);
        }
    }

    private void initKeyState() { this.keyState = new AesCipherCore(); }

    /**
     * Matching ignores case, because the name is upper-cased with an English locale. That locale
     * keeps the result from depending on the default locale's case rules. A name equal to
     * strings[5] returns without touching the current engine.
     */
    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException {
        if (mode == null) {
            throw new NoSuchAlgorithmException(strings[34]);
        }
        String modeUC = mode.toUpperCase(Locale.ENGLISH);
        if (modeUC.equals(strings[5])) {
            return;
        }
        if (modeUC.equals(strings[36])) {
            this.modeId = 1;
            CipherBlockChainingParams cbc = new CipherBlockChainingParams();
            cbc.setCipher(this.keyState);
            this.cipherEngine = cbc;
        } else if (modeUC.equals(strings[11])) {
            this.modeId = 6;
            this.cipherEngine = new CtsMode(this.keyState);
            // Keeping 17 bytes back means update never processes the last block plus one byte, so
            // doFinal always has data to finish the stream with.
            this.holdback = 17;
            this.padding = null;
        } else if (modeUC.startsWith(strings[35])) {
            this.modeId = 2;
            // Any decimal text after the prefix gives the feedback size in bits. Without a suffix
            // the block stays 16 bytes.
            this.blockSize = parseKeySize(mode, strings[35].length(), 16);
            CfbEngine fb = new CfbEngine(this.blockSize);
            fb.setCipher(this.keyState);
            this.cipherEngine = fb;
        } else if (modeUC.startsWith(strings[32])) {
            this.modeId = 3;
            this.blockSize = parseKeySize(mode, strings[32].length(), 16);
            OfbEngine fb = new OfbEngine(this.blockSize);
            fb.setCipher(this.keyState);
            this.cipherEngine = fb;
        } else if (modeUC.equals(strings[38])) {
            this.modeId = 4;
            OutputFeedbackCipher fb = new OutputFeedbackCipher();
            fb.setCipher(this.keyState);
            this.cipherEngine = fb;
        } else if (modeUC.equals(strings[14])) {
            this.modeId = 5;
            OutputFeedbackCipher fb = new OutputFeedbackCipher();
            fb.setCipher(this.keyState);
            this.cipherEngine = fb;
            // This engine processes single bytes, so update rounds to nothing and forwards all
            // available input.
            this.blockSize = 1;
            this.padding = null;
        } else {
            // The NoSuchAlgorithmException message wraps the rejected name, unchanged, between two
            // table strings.
            throw new NoSuchAlgorithmException(strings[33] + mode + strings[37]);
        }
    }

    /**
     * Reads the decimal bit count that follows keySizeOffset and returns it in bytes, falling back
     * to defaultSize when nothing follows. A suffix of 64 gives 64 >> 3 = 8. A suffix of 12 fails
     * the multiple-of-8 test, and 256 gives 32, which exceeds 16; both throw. Text that is not a
     * number throws as well, with the mode name in the message.
     */
    private static int parseKeySize(String mode, int keySizeOffset, int defaultSize)
            throws NoSuchAlgorithmException {
        int out = defaultSize;
        if (mode.length() > keySizeOffset) {
            int encodedSize = 0;
            try {
                encodedSize = Integer.valueOf(mode.substring(keySizeOffset)).intValue();

                // Shifting right by 3 divides the bit count by 8. The divisibility check below
                // rejects sizes that would lose bits here.
                out = encodedSize >> 3;
            } catch (NumberFormatException e) {
                throw new NoSuchAlgorithmException(strings[18] + mode + strings[15]);
            }
            if ((encodedSize % 8 != 0) || (out > defaultSize)) {
                throw new NoSuchAlgorithmException(strings[19] + mode);
            }
        }
        return out;
    }

    /**
     * Comparison ignores case. strings[9] clears the padding, strings[16] installs
     * ISO10126Padding, and strings[6] leaves the current padding as it is. For modeId 5 or 6,
     * strings[6] instead clears padding and throws. Any other name throws NoSuchPaddingException.
     */
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        if (padding == null) {
            throw new NoSuchPaddingException(strings[12]);
        }
        if (padding.equalsIgnoreCase(strings[9])) {
            this.padding = null;
        } else if (padding.equalsIgnoreCase(strings[16])) {
            this.padding = new ISO10126Padding(16);
        } else if (padding.equalsIgnoreCase(strings[6])) {
            if ((this.cipherEngine != null) &&
                    ((this.modeId == 5) || (this.modeId == 6))) {
                // Padding is cleared before the throw, so the instance stays without padding even
                // though the call failed.
                this.padding = null;
                throw new NoSuchPaddingException(((this.modeId == 5) ? strings[14] : strings[11])
                        + strings[10]);
            }
        } else {
            throw new NoSuchPaddingException(strings[13] + padding + strings[15]);
        }
    }

    /**
     * Reports 16 whatever the blockSize field holds, including after a feedback size or the
     * byte-wise mode changes it.
     */
    protected int engineGetBlockSize() { return 16; }

    /**
     * Result counts buffered bytes plus new input. Decryption and no padding return that sum
     * unchanged, since encryption only grows output by padding.
     */
    protected int engineGetOutputSize(int inputLen) {
        int buffSize = this.bufferedCount + inputLen;
        if (this.padding == null) {
            return buffSize;
        }
        if (this.decrypting) {
            return buffSize;
        }
        // With a feedback size below 16 the output is rounded up to the next 16-byte boundary,
        // using residual as the gap. For example, with residual 16 and buffSize 20: 20 + 16 - (4 %
        // 16) = 32. With buffSize 5, the result is residual, 16.
        if (this.blockSize != 16) {
            return buffSize < this.residual ? this.residual :
                    (buffSize + 16 - (buffSize - this.residual) % 16);
        }

        // For a 16-byte blockSize, the padding object decides the extra length for this total.
        return buffSize + this.padding.padLength(buffSize);
    }

    /**
     * modeId 0 has no IV. Every other mode relies on the engine being a FeedbackCipher, so a
     * non-feedback engine there would fail the cast.
     */
    protected byte[] engineGetIV() {
        if (this.modeId == 0) {
            return null;
        }
        return ((FeedbackCipher) this.cipherEngine).getIV();
    }

    /**
     * Returns null when the mode has no IV or the engine has none yet. Otherwise it wraps the IV
     * in AlgorithmParameters for algorithm strings[3] from provider strings[1]. A lookup or init
     * failure becomes an unchecked RuntimeException, because this method cannot throw checked
     * exceptions.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        if (this.modeId == 0) {
            return null;
        }
        byte[] iv = engineGetIV();
        if (iv == null) {
            return null;
        }
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        try {
            params = AlgorithmParameters.getInstance(strings[3], strings[1]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[0]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[0]);
        }
        try {
            params.init(ivspec);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(strings[2]);
        }

        return params;
    }

    /**
     * With no parameters supplied, decryption is only possible for modeId 0, since any other mode
     * would need an IV the caller never gave. Encryption in other modes draws a fresh 16-byte IV
     * from sr, or from a new SecureRandom when sr is null.
     */
    protected void engineInit(int opmode, Key key, SecureRandom sr)
            throws InvalidKeyException {
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
            if (this.modeId != 0) {
                throw new InvalidKeyException(strings[31]);
            }
            this.decrypting = true;
        } else {
            this.decrypting = false;
        }
        if (key == null) {
            throw new InvalidKeyException(strings[30]);
        }
        // Starting a new operation drops any leftover input and boundary tracking from an earlier
        // one.
        this.bufferedCount = 0;
        this.residual = 16;
        if (this.modeId == 0) {
            this.cipherEngine.initWithKey(key);
            this.keyState.expandKey();
            return;
        }
        // modeId 5 always runs the engine's encrypt direction, even for DECRYPT_MODE. Decryption
        // then produces the same keystream transform as encryption.
        if (this.modeId == 5) {
            this.decrypting = false;
        }
        byte[] iv = new byte[16];
        if (sr == null) {
            sr = new SecureRandom();
        }
        sr.nextBytes(iv);
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        try {
            this.cipherEngine.initWithParams(key, ivspec);
            this.keyState.expandKey();
        } catch (InvalidAlgorithmParameterException e) {
        }
    }

    /**
     * Decryption in any mode other than 0 needs an explicit IV spec. Non-null parameters must be
     * an IvParameterSpec, otherwise InvalidAlgorithmParameterException is thrown.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec aps, SecureRandom sr)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
            if ((this.modeId != 0) && (aps == null)) {
                throw new InvalidAlgorithmParameterException(strings[31]);
            }
            this.decrypting = true;
        } else {
            this.decrypting = false;
        }
        if (key == null) {
            throw new InvalidKeyException(strings[30]);
        }
        this.bufferedCount = 0;
        this.residual = 16;
        if (this.modeId == 0) {
            this.cipherEngine.initWithKey(key);
            this.keyState.expandKey();
            return;
        }
        if (this.modeId == 5) {
            this.decrypting = false;
        }
        if (aps != null) {
            if ((aps instanceof IvParameterSpec)) {
                this.cipherEngine.initWithParams(key, (IvParameterSpec) aps);
                this.keyState.expandKey();
            } else {
                throw new InvalidAlgorithmParameterException(strings[17]);
            }
        } else {
            // With neither parameters nor a random source, the engine is initialised from the key
            // alone and no IV is generated here.
            if (sr == null) {
                this.cipherEngine.initWithKey(key);
                this.keyState.expandKey();
                return;
            }
            byte[] iv = new byte[16];
            sr.nextBytes(iv);
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            this.cipherEngine.initWithParams(key, ivspec);
            this.keyState.expandKey();
        }
    }

    /**
     * Unpacks an IvParameterSpec from the parameters and delegates to the spec-based init. Null
     * params pass through as a null spec, so the no-IV rules of that method apply.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom sr)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec aps = null;
        if (params != null) {
            try {
                aps = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[17]);
            }
        }
        engineInit(opmode, key, aps, sr);
    }

    /**
     * Allocates using the worst-case output size, then trims to the count actually produced. When
     * decrypting, the plaintext left in the oversized array is zeroed before the trimmed copy is
     * returned.
     */
    protected byte[] engineUpdate(byte[] in, int inOff, int inLen) {
        byte[] out = null;
        try {
            byte[] buf = new byte[engineGetOutputSize(inLen)];
            int n = engineUpdate(in, inOff, inLen, buf, 0);
            out = buf;
            if (n != out.length) {
                byte[] tmpbuf = new byte[n];
                System.arraycopy(out, 0, tmpbuf, 0, n);
                if (this.decrypting) {
                    Arrays.fill(out, 0, n, (byte) 0);
                }
                out = tmpbuf;
            }
        } catch (ShortBufferException e) {
        }
        return out;
    }

    protected int engineUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff)
            throws ShortBufferException {
        // Arrays that may hold plaintext are collected here and zeroed in the finally block,
        // whether the method returns or throws.
        byte[][] toclear = new byte[5][];
        int clrcnt = 0;
        try {
            // Overlapping input and output: work on a copy of the input
            if ((in == out) && ((inOff == outOff) || ((inOff < outOff) && (outOff < inOff + inLen)) || (
                    (inOff > outOff) && (inOff < outOff + engineGetOutputSize(inLen))))) {
                // Input is copied when it shares the output array and the regions overlap, because
                // writing output could otherwise overwrite input not yet read. When encrypting,
                // the copy is plaintext, so it is queued for wiping.
                byte[] tmp = new byte[inLen];
                System.arraycopy(in, inOff, tmp, 0, inLen);
                in = tmp;
                inOff = 0;
                if (!this.decrypting) {
                    toclear[(clrcnt++)] = tmp;
                }
            }
            // Bytes free to process now are everything buffered plus new input, minus the holdback
            // kept for doFinal.
            int availableBytes = this.bufferedCount + inLen - this.holdback;
            if ((this.padding != null) && (this.decrypting)) {
                // When decrypting with padding, one more 16-byte block is kept back so doFinal can
                // see and strip the padding.
                availableBytes -= 16;
            }
            // The amount is rounded down to whole blockSize units. For example, with 5 buffered,
            // 30 new, blockSize 16 and nothing held back, 35 bytes are available and 32 are
            // processed, leaving 3 in buffer.
            int canBeCryptedBytes = availableBytes > 0 ? availableBytes - availableBytes %
                    this.blockSize :
                    0;
            // The output must be able to take every byte processed in this call. The check runs
            // before any state changes, so a ShortBufferException leaves the buffer intact.
            if ((out == null) || (out.length - outOff < canBeCryptedBytes)) {
                throw new ShortBufferException(strings[7] + canBeCryptedBytes + strings[8]);
            }
            if (canBeCryptedBytes != 0) {
                byte[] tmpbuf = new byte[canBeCryptedBytes];
                // Buffered bytes come first in stream order, and the caller supplies the rest.
                int bytesFromCaller = canBeCryptedBytes - this.bufferedCount;
                int bytesFromBuffer = this.bufferedCount;
                // When holdback or the kept padding block makes the processed amount smaller than
                // what is buffered, everything comes from the buffer. The unused tail is then
                // shifted down afterwards.
                if (bytesFromCaller < 0) {
                    bytesFromCaller = 0;
                    bytesFromBuffer = canBeCryptedBytes;
                }
                if (this.bufferedCount != 0) {
                    System.arraycopy(this.buffer, 0, tmpbuf, 0, bytesFromBuffer);
                }
                if (bytesFromCaller > 0) {
                    System.arraycopy(in, inOff, tmpbuf, bytesFromBuffer, bytesFromCaller);
                }
                if (!this.decrypting) {
                    toclear[(clrcnt++)] = tmpbuf;
                }
                try {
                    if (this.decrypting) {
                        this.cipherEngine.decrypt(tmpbuf, 0, canBeCryptedBytes, out, outOff);
                    } else {
                        this.cipherEngine.encrypt(tmpbuf, 0, canBeCryptedBytes, out, outOff);
                    }
                } catch (IllegalBlockSizeException e) {
                }
                // Advances the 16-byte boundary counter by the bytes just processed. Starting from
                // residual 8, processing 20 bytes gives 16 - (12 % 16) = 4, because 28 bytes end 4
                // short of 32. Processing exactly 8 gives 16, meaning the data now sits on a
                // boundary again.
                if (this.blockSize != 16) {
                    if (canBeCryptedBytes < this.residual) {
                        this.residual -= canBeCryptedBytes;
                    } else {
                        this.residual = (16 - (canBeCryptedBytes - this.residual) % 16);
                    }
                }
                inLen -= bytesFromCaller;
                inOff += bytesFromCaller;
                outOff += canBeCryptedBytes;
                this.bufferedCount -= bytesFromBuffer;
                if (this.bufferedCount > 0) {
                    // Moves the bytes not consumed to the front, keeping the invariant that valid
                    // buffered data starts at index 0.
                    System.arraycopy(this.buffer, bytesFromBuffer, this.buffer, 0,
                            this.bufferedCount);
                }
            }
            // Input that was not processed is appended after what remains buffered, to wait for
            // the next call or doFinal.
            if (inLen > 0) {
                System.arraycopy(in, inOff, this.buffer, this.bufferedCount, inLen);
            }
            this.bufferedCount += inLen;

            return canBeCryptedBytes < 0 ? 0 : canBeCryptedBytes;
        } finally {
            if (toclear != null) {
                for (int i = 0; i < clrcnt; i++) {
                    Arrays.fill(toclear[i], (byte) 0);
                }
            }
        }
    }

    /**
     * Same sizing and trimming as the array-returning update. Decrypted bytes left in the larger
     * scratch array are zeroed before it is dropped.
     */
    protected byte[] engineDoFinal(byte[] in, int inOff, int inLen)
            throws IllegalBlockSizeException, BadPaddingException {
        byte[] out = null;
        try {
            byte[] buf = new byte[engineGetOutputSize(inLen)];
            int n = engineDoFinal(in, inOff, inLen, buf, 0);
            out = buf;
            if (n < out.length) {
                byte[] tmpbuf = new byte[n];
                if (n != 0) {
                    System.arraycopy(out, 0, tmpbuf, 0, n);
                    if (this.decrypting) {
                        Arrays.fill(out, 0, n, (byte) 0);
                    }
                }
                out = tmpbuf;
            }
        } catch (ShortBufferException e) {
        }
        return out;
    }

    /**
     * Processes buffered bytes plus the final input in one step. Encrypting with padding pads and
     * then encrypts. Decrypting with padding decrypts into a scratch array, checks and strips the
     * padding, then copies the result out. Without padding the engine writes directly to the
     * output. On success the stream state is reset, so the same key and IV can start a new
     * operation.
     */
    protected int engineDoFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        byte[][] toclear = new byte[5][];
        int clrcnt = 0;
        try {
            // Overlapping input and output: work on a copy of the input
            if ((in == out) && ((inOff == outOff) || ((inOff < outOff) && (outOff < inOff + inLen)) || (
                    (inOff > outOff) && (inOff < outOff + engineGetOutputSize(inLen))))) {
                byte[] tmp = new byte[inLen];
                System.arraycopy(in, inOff, tmp, 0, inLen);
                in = tmp;
                inOff = 0;
                if (!this.decrypting) {
                    toclear[(clrcnt++)] = tmp;
                }
            }
            int availableBytes = this.bufferedCount + inLen;
            int remainingBytes = availableBytes;
            int padlen = 0;
            // Below a 16-byte blockSize, the padding length is the gap to the next 16-byte
            // boundary. From residual 16 with 20 bytes it becomes 16 - (4 % 16) = 12. With no data
            // at all it stays 16, so a full 16 bytes of padding are added.
            if (this.blockSize != 16) {
                if (availableBytes < this.residual) {
                    this.residual -= availableBytes;
                } else {
                    this.residual = (16 - (availableBytes - this.residual) % 16);
                }
                padlen = this.residual;
            } else if (this.padding != null) {
                padlen = this.padding.padLength(availableBytes);
            }
            // A padded decryption whose total length is not on a 16-byte boundary cannot hold
            // valid padding, so it is rejected before decrypting.
            if ((this.residual > 0) && (this.residual != 16) &&
                    (this.padding != null) && (this.decrypting)) {
                throw new IllegalBlockSizeException(strings[26]);
            }
            if ((!this.decrypting) && (this.padding != null)) {
                remainingBytes += padlen;
            }
            // For padded decryption the size check is postponed, because the final length is only
            // known after unpad. It is repeated after unpadding instead.
            if ((out == null) || (((out.length - outOff < remainingBytes) &&
                    ((!this.decrypting) || (this.padding == null))))) {
                throw new ShortBufferException(strings[25] + (out.length - outOff) +
                        strings[24] + remainingBytes + strings[28]);
            }
            byte[] dataBlock = null;
            byte[] paddingBlock = null;
            int ret;
            if ((this.padding != null) && (!this.decrypting)) {
                // Holds buffered bytes, new input and padlen bytes of padding, in that order. It
                // is plaintext, so it is queued for wiping.
                paddingBlock = new byte[remainingBytes];
                if (this.bufferedCount != 0) {
                    System.arraycopy(this.buffer, 0, paddingBlock, 0, this.bufferedCount);
                }
                if (inLen != 0) {
                    System.arraycopy(in, inOff, paddingBlock, this.bufferedCount, inLen);
                }
                toclear[(clrcnt++)] = paddingBlock;
                // Padding is written after the availableBytes of data, making remainingBytes a
                // whole number of blocks for cryptBlocks.
                this.padding.padWithLen(paddingBlock, availableBytes, padlen);
                ret = cryptBlocks(paddingBlock, 0, out, outOff, remainingBytes);
            } else {
                dataBlock = out;
                int dataOff = outOff;
                // With padding present here the direction is decrypt. Output first goes to a
                // scratch array, so the caller's buffer never receives padding bytes or fails on
                // length.
                if (this.padding != null) {
                    paddingBlock = new byte[availableBytes];
                    dataBlock = paddingBlock;
                    dataOff = 0;
                    if (this.decrypting) {
                        toclear[(clrcnt++)] = paddingBlock;
                    }
                }
                // With nothing buffered, the input is fed straight to the engine. Otherwise
                // buffered and new bytes are first joined into one contiguous array.
                if (this.bufferedCount == 0) {
                    ret = cryptBlocks(in, inOff, dataBlock, dataOff, inLen);
                } else {
                    byte[] tmpbuf = new byte[availableBytes];
                    System.arraycopy(this.buffer, 0, tmpbuf, 0, this.bufferedCount);
                    if (inLen != 0) {
                        System.arraycopy(in, inOff, tmpbuf, this.bufferedCount, inLen);
                    }
                    if (!this.decrypting) {
                        toclear[(clrcnt++)] = tmpbuf;
                    }
                    ret = cryptBlocks(tmpbuf, 0, dataBlock, dataOff, availableBytes);
                }
            }
            if ((this.decrypting) && (this.padding != null)) {
                int toClearBytes;
                // unpad returns the data length left after removing padding, or a negative value
                // when the padding is invalid. Invalid padding raises BadPaddingException.
                if ((toClearBytes = this.padding.unpad(paddingBlock, 0, ret)) < 0) {
                    throw new BadPaddingException(strings[27]);
                }
                ret = toClearBytes;
                if (out.length - outOff < ret) {
                    throw new ShortBufferException(strings[25] + (out.length - outOff) +
                            strings[24] + ret + strings[28]);
                }
                // Only the unpadded plaintext is copied to the caller. The scratch array itself is
                // wiped in the finally block.
                for (int i = 0; i < ret; i++)
                    out[(outOff + i)] = paddingBlock[i];
            }
            // Resets stream state so the next update starts a fresh message. Feedback engines are
            // also reset, which requires the engine to be a FeedbackCipher for every mode except
            // 0.
            this.bufferedCount = 0;
            this.residual = 16;
            if (this.modeId != 0) {
                ((FeedbackCipher) this.cipherEngine).reset();
            }
            // After encryption the internal buffer may still hold plaintext, so it is added to the
            // wipe list.
            if ((!this.decrypting) && (this.buffer != null)) {
                toclear[(clrcnt++)] = this.buffer;
            }
            return ret;
        } finally {
            if (toclear != null) {
                for (int i = 0; i < clrcnt; i++)
                    Arrays.fill(toclear[i], (byte) 0);
            }
        }
    }

    /**
     * Runs the engine's final step over exactly inLen bytes and reports inLen as the count
     * written. Null or empty input yields 0 without touching the engine. Modes 2, 3, 5 and 6
     * accept any length. The others need a multiple of blockSize, and they throw
     * IllegalBlockSizeException with a message that depends on whether padding is set.
     */
    private int cryptBlocks(byte[] in, int inOff, byte[] out, int outOff, int inLen)
            throws IllegalBlockSizeException {
        int ret = 0;
        if ((in == null) || (inLen == 0)) {
            return 0;
        }
        ret = inLen;
        if ((this.modeId != 2) && (this.modeId != 3) && (this.modeId != 5) &&
                (this.modeId != 6) && (inLen % this.blockSize != 0)) {
            if (this.padding != null) {
                throw new IllegalBlockSizeException(strings[23] + this.blockSize +
                        strings[21]);
            }
            throw new IllegalBlockSizeException(strings[22] + this.blockSize +
                    strings[21]);
        }

        if (this.decrypting) {
            this.cipherEngine.decryptFinal(in, inOff, inLen, out, outOff);
        } else {
            this.cipherEngine.encryptFinal(in, inOff, inLen, out, outOff);
        }
        return ret;
    }

    /**
     * Wrapping encrypts the key's encoded form in a single doFinal. A key without an encoding, or
     * with an empty one, is rejected with InvalidKeyException.
     */
    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        byte[] result = null;
        try {
            byte[] encodedkey = key.getEncoded();
            if ((encodedkey == null) || (encodedkey.length == 0)) {
                throw new InvalidKeyException(strings[29]);
            }
            result = engineDoFinal(encodedkey, 0, encodedkey.length);
        } catch (BadPaddingException e) {
        }
        return result;
    }

    /**
     * Decrypts in a single doFinal and reports padding or length errors as InvalidKeyException.
     * The bytes are then rebuilt according to the requested key type, and a type other than the
     * three handled leaves the result null.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int wrappedKeytype)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] encodedkey;
        try {
            encodedkey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        switch (wrappedKeytype) {
            case Cipher.SECRET_KEY:
                key = ConstructKeys.decodeSecretKey(encodedkey, algorithm);
                break;
            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.decodePrivateKey(encodedkey, algorithm);
                break;
            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.decodePublicKey(encodedkey, algorithm);
        }
        return key;
    }

    /**
     * The encoded key length must be one AesCipherCore accepts. The size is returned in bits, so a
     * 16-byte key gives 128.
     */
    protected int engineGetKeySize(Key key)
            throws InvalidKeyException {
        byte[] keybytes = key.getEncoded();
        if (!AesCipherCore.isValidKeySize(keybytes.length)) {
            throw new InvalidKeyException(strings[20] + keybytes.length + strings[21]);
        }
        return keybytes.length * 8;
    }

    static {
        // Builds the 39-entry table at class load. Each pass XORs every character of the current
        // encoded text with one of five constants, chosen by its position mod 5, then interns the
        // result. Each pass then stores the result at index i and moves i and j on to the next
        // slot.
        String[] table = new String[39];
        String[] target = table;
        int i = 0;
        String encoded = "";
        int j = -1;
        // Decodes the message table entry by entry; j selects the next slot
        decode:
        do {
            String decoded = encoded;
            char chars[] = decoded.toCharArray();
            int k = chars.length;
            // The constant cycles with the position, so the character at position 7 uses the case
            // for 7 % 5 = 2.
            for (int l = 0; k > l; l++) {
                int pos = l;
                char ch = chars[pos];
                int key;
                switch (l % 5) {
                    case 0:
                        key = 100;
                        break;

                    case 1:
                        key = 63;
                        break;

                    case 2:
                        key = 30;
                        break;

                    case 3:
                        key = 42;
                        break;

                    default:
                        key = 24;
                        break;
                }
                chars[pos] = (char) (ch ^ key);
            }
            decoded = (new String(chars)).intern();
            // j starts at -1, so the default branch fills slot 0. Each case k then fills slot k +
            // 1 and sets up the next pass.
            switch (j) {
                default:
                    target[i] = decoded;
                    target = table;
                    i = 1;
                    encoded = "";
                    j = 0;
                    break;

                case 0:
                    target[i] = decoded;
                    target = table;
                    i = 2;
                    encoded = "";
                    j = 1;
                    break;

                case 1:
                    target[i] = decoded;
                    target = table;
                    i = 3;
                    encoded = "";
                    j = 2;
                    break;

                case 2:
                    target[i] = decoded;
                    target = table;
                    i = 4;
                    encoded = "";
                    j = 3;
                    break;

                case 3:
                    target[i] = decoded;
                    target = table;
                    i = 5;
                    encoded = "";
                    j = 4;
                    break;

                case 4:
                    target[i] = decoded;
                    target = table;
                    i = 6;
                    encoded = "";
                    j = 5;
                    break;

                case 5:
                    target[i] = decoded;
                    target = table;
                    i = 7;
                    encoded = "";
                    j = 6;
                    break;

                case 6:
                    target[i] = decoded;
                    target = table;
                    i = 8;
                    encoded = "";
                    j = 7;
                    break;

                case 7:
                    target[i] = decoded;
                    target = table;
                    i = 9;
                    encoded = "";
                    j = 8;
                    break;

                case 8:
                    target[i] = decoded;
                    target = table;
                    i = 10;
                    encoded = "";
                    j = 9;
                    break;

                case 9:
                    target[i] = decoded;
                    target = table;
                    i = 11;
                    encoded = "";
                    j = 10;
                    break;

                case 10:
                    target[i] = decoded;
                    target = table;
                    i = 12;
                    encoded = "";
                    j = 11;
                    break;

                case 11:
                    target[i] = decoded;
                    target = table;
                    i = 13;
                    encoded = "";
                    j = 12;
                    break;

                case 12:
                    target[i] = decoded;
                    target = table;
                    i = 14;
                    encoded = "";
                    j = 13;
                    break;

                case 13:
                    target[i] = decoded;
                    target = table;
                    i = 15;
                    encoded = "";
                    j = 14;
                    break;

                case 14:
                    target[i] = decoded;
                    target = table;
                    i = 16;
                    encoded = "";
                    j = 15;
                    break;

                case 15:
                    target[i] = decoded;
                    target = table;
                    i = 17;
                    encoded = "";
                    j = 16;
                    break;

                case 16:
                    target[i] = decoded;
                    target = table;
                    i = 18;
                    encoded = "";
                    j = 17;
                    break;

                case 17:
                    target[i] = decoded;
                    target = table;
                    i = 19;
                    encoded = "";
                    j = 18;
                    break;

                case 18:
                    target[i] = decoded;
                    target = table;
                    i = 20;
                    encoded = "";
                    j = 19;
                    break;

                case 19:
                    target[i] = decoded;
                    target = table;
                    i = 21;
                    encoded = "";
                    j = 20;
                    break;

                case 20:
                    target[i] = decoded;
                    target = table;
                    i = 22;
                    encoded = "";
                    j = 21;
                    break;

                case 21:
                    target[i] = decoded;
                    target = table;
                    i = 23;
                    encoded = "";
                    j = 22;
                    break;

                case 22:
                    target[i] = decoded;
                    target = table;
                    i = 24;
                    encoded = "";
                    j = 23;
                    break;

                case 23:
                    target[i] = decoded;
                    target = table;
                    i = 25;
                    encoded = "";
                    j = 24;
                    break;

                case 24:
                    target[i] = decoded;
                    target = table;
                    i = 26;
                    encoded = "";
                    j = 25;
                    break;

                case 25:
                    target[i] = decoded;
                    target = table;
                    i = 27;
                    encoded = "";
                    j = 26;
                    break;

                case 26:
                    target[i] = decoded;
                    target = table;
                    i = 28;
                    encoded = "";
                    j = 27;
                    break;

                case 27:
                    target[i] = decoded;
                    target = table;
                    i = 29;
                    encoded = "";
                    j = 28;
                    break;

                case 28:
                    target[i] = decoded;
                    target = table;
                    i = 30;
                    encoded = "";
                    j = 29;
                    break;

                case 29:
                    target[i] = decoded;
                    target = table;
                    i = 31;
                    encoded = "";
                    j = 30;
                    break;

                case 30:
                    target[i] = decoded;
                    target = table;
                    i = 32;
                    encoded = "";
                    j = 31;
                    break;

                case 31:
                    target[i] = decoded;
                    target = table;
                    i = 33;
                    encoded = "";
                    j = 32;
                    break;

                case 32:
                    target[i] = decoded;
                    target = table;
                    i = 34;
                    encoded = "";
                    j = 33;
                    break;

                case 33:
                    target[i] = decoded;
                    target = table;
                    i = 35;
                    encoded = "";
                    j = 34;
                    break;

                case 34:
                    target[i] = decoded;
                    target = table;
                    i = 36;
                    encoded = "";
                    j = 35;
                    break;

                case 35:
                    target[i] = decoded;
                    target = table;
                    i = 37;
                    encoded = "";
                    j = 36;
                    break;

                case 36:
                    target[i] = decoded;
                    target = table;
                    i = 38;
                    encoded = "";
                    j = 37;
                    break;

                // The pass with j equal to 37 fills slot 38, publishes the finished table to
                // strings and leaves the loop.
                case 37:
                    target[i] = decoded;
                    strings = table;
                    break decode;
            }
        } while (true);
    }
}

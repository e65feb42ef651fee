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

public final class Mars extends CipherSpi implements CipherAlgorithm {
    private byte[]           buffer              = null;

    private int              blockSize           = 0;
    private int              bufferedCount       = 0;
    private int              trailerLength       = 0;

    private Padding          padding             = null;
    private CipherEngine     engine              = null;

    private int              mode;
    private boolean          decrypting          = false;
    private CipherEngine     core;

    /**
     * Constructs a MARS cipher.
     */
    public Mars() {
        if (IBMJCE.verifySelfIntegrity(getClass())) {
            try {
                createCore();
                blockSize = 16;
                buffer = new byte[32];
                mode = MODE_CBC;
                EcbMode modeEngine = new EcbMode();
                modeEngine.setCipher(core);
                engine = modeEngine;
            } catch (NoSuchAlgorithmException _ex) {
            }
        } else {
            throw new SecurityException(strings[12]);
        }
    }

    /**
     * Constructs a MARS cipher of the specified mode and padding scheme.
     * 
     * @param mode The cipher mode.
     * @param padding The cipher padding scheme.
     */
    public Mars(String mode, String padding) throws NoSuchAlgorithmException,
            NoSuchPaddingException {
        if (IBMJCE.verifySelfIntegrity(getClass())) {
            createCore();
            blockSize = 16;
            buffer = new byte[32];
            if (mode.equalsIgnoreCase(strings[6])) {
                this.mode = MODE_CBC;
                EcbMode modeEngine = new EcbMode();
                modeEngine.setCipher(core);
                engine = modeEngine;
            } else {
                engineSetMode(mode);
            }
            engineSetPadding(padding);
        } else {
            throw new SecurityException(strings[12]);
        }
    }

    private void createCore() {
        core = new BlockCore();
    }

    /**
     * Sets the cipher mode.
     * 
     * @param mode New cipher mode.
     */
    @Override
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode == null) {
            throw new NoSuchAlgorithmException(strings[11]);
        }
        String mUC = mode.toUpperCase(Locale.ENGLISH);
        if (mUC.equals(strings[6])) {
            return;
        } else if (mUC.equals(strings[10])) {
            this.mode = MODE_ECB;
            CipherBlockChainingParams modeEngine = new CipherBlockChainingParams();
            modeEngine.setCipher(core);
            engine = modeEngine;
        } else if (mUC.startsWith(strings[9])) {
            this.mode = MODE_CFB;
            blockSize = parseKeySize(mode, strings[9].length(), 16);
            CfbEngine modeEngine = new CfbEngine(blockSize);
            modeEngine.setCipher(core);
            engine = modeEngine;
        } else if (mUC.startsWith(strings[4])) {
            this.mode = MODE_OFB;
            blockSize = parseKeySize(mode, strings[4].length(), 16);
            OfbEngine modeEngine = new OfbEngine(blockSize);
            modeEngine.setCipher(core);
            engine = modeEngine;
        } else if (mUC.equals(strings[3])) {
            this.mode = MODE_CTR;
            OutputFeedbackCipher modeEngine = new OutputFeedbackCipher();
            modeEngine.setCipher(core);
            engine = modeEngine;
        } else if (mUC.equals(strings[5])) {
            this.mode = MODE_PCBC;
            OutputFeedbackCipher modeEngine = new OutputFeedbackCipher();
            modeEngine.setCipher(core);
            engine = modeEngine;
            blockSize = 1;
            padding = null;
        } else {
            throw new NoSuchAlgorithmException(strings[8] + mode + strings[7]);
        }
    }

    private static int parseKeySize(String mode, int start, int maxKeySize) throws NoSuchAlgorithmException {
        int size = maxKeySize;
        if (mode.length() > start) {
            int i;
            try {
                i = Integer.valueOf(mode.substring(start)).intValue();
                size = i >> 3;
            } catch (NumberFormatException _ex) {
                throw new NoSuchAlgorithmException(strings[1] + mode + strings[2]);
            }
            if ((i % 8 != 0) || ((size > maxKeySize)))
                throw new NoSuchAlgorithmException(strings[0] + mode);
        }
        return size;
    }

    /**
     * Sets the cipher padding mechanism.
     * 
     * @param padding Cipher padding method.
     */
    @Override
    public void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        if (!padding.equalsIgnoreCase(strings[23])) {
            throw new NoSuchPaddingException(strings[24]);
        }
    }

    /**
     * Returns the block size in bytes.
     * 
     * @return The block size in bytes.
     */
    @Override
    protected int engineGetBlockSize() {
        return 16;
    }

    /**
     * Computes the size based on the specified input length.
     * 
     * @param inputLen The input length.
     * @return Buffer size.
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        return bufferedCount + inputLen;
    }

    /**
     * Returns the IV used by this cipher
     * 
     * @return Cipher IV.
     */
    @Override
    protected byte[] engineGetIV() {
        if (mode == MODE_CBC)
            return null;
        return ((FeedbackCipher) engine).getIV();
    }

    /**
     * Returns the parameters used with this cipher.
     * 
     * @return AlgorithmParameters parameter.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters ap = null;
        if (mode == MODE_CBC)
            return null;
        byte[] iv = engineGetIV();
        if (iv == null)
            return null;

        IvParameterSpec spec = new IvParameterSpec(iv);

        try {
            ap = AlgorithmParameters.getInstance(strings[20], strings[18]);
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(strings[19]);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(strings[19]);
        }
        try {
            ap.init(spec);
        } catch (InvalidParameterSpecException ipse) {
            throw new RuntimeException(strings[21]);
        }
        return ap;
    }

    /**
     * Initializes the cipher in the specified mode with the given key and
     * random source.
     * 
     * @param mode The operation mode.
     * @param key The user specified key.
     * @param sr Random number generator.
     */
    @Override
    protected void engineInit(int mode, Key key, SecureRandom sr)
            throws InvalidKeyException {
        if (mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) {
            if (this.mode == MODE_CBC)
                decrypting = true;
            else
                throw new InvalidKeyException(strings[15]);
        } else
            decrypting = false;

        if (key == null)
            throw new InvalidKeyException(strings[14]);
        bufferedCount = 0;
        if (this.mode == MODE_CBC) {
            engine.initWithKey(key);
            return;
        }
        if (this.mode == MODE_PCBC)
            decrypting = false;
        byte[] iv = new byte[16];
        if (sr == null)
            sr = new SecureRandom();
        sr.nextBytes(iv);
        IvParameterSpec ips = new IvParameterSpec(iv);
        try {
            engine.initWithParams(key, ips);
        } catch (InvalidAlgorithmParameterException _ex) {
        }
    }

    /**
     * Initializes the cipher in the specified mode with the given key and
     * random source.
     * 
     * @param mode The operation mode.
     * @param key The secret key.
     * @param ps The algorithm parameters.
     * @param sr The random bytes source.
     */
    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameterSpec ps,
            SecureRandom sr) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        if (mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) {
            if (this.mode == MODE_CBC || ps != null)
                decrypting = true;
            else
                throw new InvalidAlgorithmParameterException(strings[15]);
        } else {
            decrypting = false;
        }
        if (key == null)
            throw new InvalidKeyException(strings[14]);
        bufferedCount = 0;
        if (this.mode == MODE_CBC) {
            engine.initWithKey(key);
            return;
        }
        if (this.mode == MODE_PCBC)
            decrypting = false;
        if (ps != null) {
            if (ps instanceof IvParameterSpec) {
                engine.initWithParams(key, (IvParameterSpec) ps);
            } else {
                throw new InvalidAlgorithmParameterException(strings[13]);
            }
        } else if (sr == null) {
            engine.initWithKey(key);
        } else {
            byte[] iv = new byte[16];
            sr.nextBytes(iv);
            IvParameterSpec ips = new IvParameterSpec(iv);
            engine.initWithParams(key, ips);
        }
    }

    /**
     * Initializes the cipher in the specified mode and with the given key,
     * parameters and random source.
     * 
     * @param mode The operation mode.
     * @param key The secret key.
     * @param ap The algorithm parameters.
     * @param sr The random number generator.
     */
    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameters ap,
            SecureRandom sr) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        IvParameterSpec ips = null;
        if (ap != null)
            try {
                ips = ap.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException _ex) {
                throw new InvalidAlgorithmParameterException(strings[13]);
            }
        engineInit(mode, key, ips, sr);
    }

    /**
     * Updates cipher with the specified byte stream.
     * 
     * @param dataIn The input data.
     * @param offset The offset, in bytes.
     * @param length The length of in input data chunck, in bytes.
     * @return byte[] The output buffer.
     */
    @Override
    protected byte[] engineUpdate(byte[] dataIn, int offset, int length) {
        byte[] bytes = null;
        try {
            byte[] dataOut = new byte[engineGetOutputSize(length)];
            int outputOffset = engineUpdate(dataIn, offset, length, dataOut, 0);
            if (outputOffset == dataOut.length) {
                bytes = dataOut;
            } else {
                bytes = new byte[outputOffset];
                System.arraycopy(dataOut, 0, bytes, 0, outputOffset);
                if (decrypting) {
                    Arrays.fill(dataOut, 0, outputOffset, (byte) 0);
                }
            }
        } catch (ShortBufferException _ex) {
        }
        return bytes;
    }

    /**
     * Updates cipher with the specified byte stream.
     * 
     * @param dataIn The input data.
     * @param offset The offset, in bytes.
     * @param length The length of in input data chunck, in bytes.
     * @param dataOut The output byte array.
     * @param outputOffset The offset of output byte array where ciphers should
     *        be stored.
     * @return Amount of processed bytes.
     */
    @Override
    protected int engineUpdate(byte[] dataIn, int offset, int length,
            byte[] dataOut, int outputOffset) throws ShortBufferException {
        byte[][] doLater = new byte[5][];
        int wipeCount = 0;
        try {
            if (dataIn == dataOut) {
                // Work on a copy of the input when it overlaps the output region
                int ichopped = offset - outputOffset;
                if ((ichopped < 0 && ichopped > -length)
                        || (ichopped >= 0 && ichopped < bufferedCount + engineGetBlockSize())) {
                    byte[] db = new byte[length];
                    System.arraycopy(dataIn, offset, db, 0, length);
                    dataIn = db;
                    offset = 0;

                    if (!decrypting)
                        doLater[wipeCount++] = db;
                }
            }
            int n = (bufferedCount + length) - trailerLength;
            if (padding != null && decrypting) {
                n -= 16;
            }
            n = n > 0 ? n - n % blockSize : 0;
            if (dataOut == null || dataOut.length - outputOffset < n)
                throw new ShortBufferException(strings[17] + n + strings[16]);
            if (n != 0) {
                byte[] inputBlocks = new byte[n];
                int pi = n - bufferedCount;
                int fromBuffer = bufferedCount;
                if (pi < 0) {
                    pi = 0;
                    fromBuffer = n;
                }
                if (bufferedCount != 0) {
                    System.arraycopy(buffer, 0, inputBlocks, 0, fromBuffer);
                }
                if (pi > 0) {
                    System.arraycopy(dataIn, offset, inputBlocks, fromBuffer, pi);
                }
                if (!decrypting)
                    doLater[wipeCount++] = inputBlocks;
                try {
                    if (decrypting) {
                        engine.decrypt(inputBlocks, 0, n, dataOut, outputOffset);
                    } else {
                        engine.encrypt(inputBlocks, 0, n, dataOut, outputOffset);
                    }
                } catch (IllegalBlockSizeException _ex) {
                }
                length -= pi;
                offset += pi;
                outputOffset += n;
                bufferedCount -= fromBuffer;
                if (bufferedCount > 0)
                    System.arraycopy(buffer, fromBuffer, buffer, 0, bufferedCount);
            }
            if (length > 0)
                System.arraycopy(dataIn, offset, buffer, bufferedCount, length);
            bufferedCount += length;
            return n < 0 ? 0 : n;
        } finally {
            if (doLater != null)
                for (int i = 0; i < wipeCount; i++)
                    Arrays.fill(doLater[i], (byte) 0);
        }
    }

    /**
     * Finishes cipher processing.
     * 
     * @param dataIn The input byte array.
     * @param offset The offset, in bytes.
     * @param length The length of in input data chunck, in bytes.
     */
    @Override
    protected byte[] engineDoFinal(byte[] dataIn, int offset, int length)
            throws IllegalBlockSizeException, BadPaddingException {
        byte[] bytes = null;
        try {
            byte[] dataOut = new byte[engineGetOutputSize(length)];
            int outputOffset = engineDoFinal(dataIn, offset, length, dataOut, 0);
            if (outputOffset < dataOut.length) {
                bytes = new byte[outputOffset];
                if (outputOffset != 0) {
                    System.arraycopy(dataOut, 0, bytes, 0, outputOffset);
                    if (decrypting) {
                        Arrays.fill(dataOut, 0, outputOffset, (byte) 0);
                    }
                }
            } else {
                bytes = dataOut;
            }
        } catch (ShortBufferException _ex) {
        }
        return bytes;
    }

    /**
     * Finishes cipher processing.
     * 
     * @param dataIn The input data.
     * @param offset The offset, in bytes.
     * @param length The length of in input data chunck, in bytes.
     * @param dataOut The output byte array.
     * @param outputOffset The offset of output byte array where ciphers should
     *        be stored.
     * @return Number of processed bytes.
     */
    @Override
    protected int engineDoFinal(byte[] dataIn, int offset, int length,
            byte[] dataOut, int outputOffset) throws IllegalBlockSizeException,
            ShortBufferException, BadPaddingException {
        byte[][] doLater = new byte[5][];
        int wipeCount = 0;

        try {
            if (dataIn == dataOut) {
                // Work on a copy of the input when it overlaps the output region
                int ichopped = offset - outputOffset;
                if ((ichopped < 0 && ichopped > -length)
                        || (ichopped >= 0 && ichopped < this.bufferedCount + engineGetBlockSize())) {
                    byte[] db = new byte[length];
                    System.arraycopy(dataIn, offset, db, 0, length);
                    dataIn = db;
                    offset = 0;

                    if (!decrypting)
                        doLater[wipeCount++] = db;
                }
            }
            int n = bufferedCount + length;

            if (dataOut == null || dataOut.length - outputOffset < n) {
                throw new ShortBufferException(strings[22]);
            }
            int result;
            if (bufferedCount == 0) {
                result = cryptBlocks(dataIn, offset, dataOut, outputOffset, length);
            } else {
                byte[] jbuffer = new byte[n];
                System.arraycopy(buffer, 0, jbuffer, 0, bufferedCount);

                if (length != 0)
                    System.arraycopy(dataIn, offset, jbuffer, bufferedCount,
                        length);
                if (!decrypting)
                    doLater[wipeCount++] = jbuffer;
                result = cryptBlocks(jbuffer, 0, dataOut, outputOffset, n);
            }
            bufferedCount = 0;
            if (mode != MODE_CBC) {
                ((FeedbackCipher) engine).reset();
            }
            if (!decrypting && buffer != null)
                doLater[wipeCount++] = buffer;
            return result;
        } finally {
            if (doLater != null)
                for (int i = 0; i < wipeCount; i++)
                    Arrays.fill(doLater[i], (byte) 0);
        }
    }

    private int cryptBlocks(byte[] bb, int offset, byte[] output, int outputOffset, int inLenNBlocks) throws IllegalBlockSizeException {
        if (bb == null || inLenNBlocks == 0) {
            return 0;
        }
        if (mode != MODE_CFB && mode != MODE_OFB) {
            if (mode != MODE_PCBC && inLenNBlocks % blockSize != 0 && mode != MODE_STREAM) {
                throw new IllegalBlockSizeException(strings[27] + blockSize + strings[26]);
            }
        }
        if (decrypting) {
            engine.decryptFinal(bb, offset, inLenNBlocks, output, outputOffset);
        } else {
            engine.encryptFinal(bb, offset, inLenNBlocks, output, outputOffset);
        }
        return inLenNBlocks;
    }

    /**
     * Returns the key size in bits.
     * 
     * @param key The user specified key.
     * @return Key size.
     */
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return key.getEncoded().length * 8;
    }

    /**
     * Wraps the specified key.
     * 
     * @param key Key to be wrapped.
     * @return Wrapped key as a byte array.
     */
    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {
        byte[] encoded = null;
        try {
            encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0)
                throw new InvalidKeyException(strings[25]);
            return engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException _ex) {
        }
        return null;
    }

    /**
     * Unwraps the specified key.
     * 
     * @param data Key to be unwrapped.
     * @param algorithm Algorithm.
     * @param type Key type.
     * @return Unwrapped key.
     */
    @Override
    protected Key engineUnwrap(byte[] data, String algorithm, int type)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] output = null;
        Key key = null;

        try {
            output = engineDoFinal(data, 0, data.length);
        } catch (BadPaddingException ex) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException ex) {
            throw new InvalidKeyException();
        }
        switch (type) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(output, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(output, algorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.decodeSecretKey(output, algorithm);
            break;
        default:
            break;
        }
        return key;
    }

    private static final String strings[] = init(new String [28]);

    private static final String[] init(String[] s) {
        String[] encoded = {
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };
        for (int k = 0; k < s.length; k++) {
            s[k] = decode(encoded[k]);
        }
        return s;
    }

    /** Reverses the XOR masking applied to the entries of the string table. */
    private static String decode(String cur) {
        char[] chars = cur.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int mask;
            switch (k % 5) {
            case 0:
                mask = 16;
                break;
            case 1:
                mask = 54;
                break;
            case 2:
                mask = 28;
                break;
            case 3:
                mask = 65;
                break;
            default:
                mask = 83;
                break;
            }
            chars[k] = (char) (chars[k] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        initialized = false;
    }

    /*-------------------------------------------------------------------*/

    private static final int MODE_CBC    = 0;
    private static final int MODE_ECB    = 1;
    private static final int MODE_CFB    = 2;
    private static final int MODE_OFB    = 3;
    private static final int MODE_CTR    = 4;
    private static final int MODE_PCBC   = 5;
    private static final int MODE_STREAM = 6;

    private static boolean initialized;

} //Class Mars

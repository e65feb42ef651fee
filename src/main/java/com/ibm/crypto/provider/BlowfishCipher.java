/*
 * Provides a javax.crypto CipherSpi over an 8-byte block core created by initCore. The core is
 * wrapped in one of several CipherEngine mode objects chosen by engineSetMode and combined with an
 * optional Padding chosen by engineSetPadding. The engineInit overloads clear the carried-over
 * state and key the mode object, either with the key alone or with an IV that is supplied or drawn
 * from a SecureRandom. engineUpdate passes whole units of input through the mode object and keeps
 * the rest in buffer; engineDoFinal joins buffered and new bytes, pads or unpads them, makes the
 * final mode call and resets the state, and wrap and unwrap reuse that doFinal path. The expected
 * call order is construct, optionally set mode and padding, init, any number of updates, then
 * doFinal.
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

/**
 * Per-operation state (buffer, bufferedCount, residue, decrypting) is changed by every update and
 * doFinal without synchronization, so one instance serves one operation sequence at a time.
 */
final public class BlowfishCipher extends CipherSpi implements KeyAgreementMarker {

    /**
     * Bytes held back between update calls, always kept at the front of the array; allocated as
     * two 8-byte units by the constructors.
     */
    private byte[] buffer = null;
    /**
     * Unit in which update releases data: 8 by default, the byte count from parseBits for the two
     * prefix modes, and 1 for MODE_CFB1; engineGetBlockSize still reports 8.
     */
    private int blockSize = 0;
    /**
     * Number of valid bytes at the start of buffer; zeroed by every engineInit and by a completed
     * engineDoFinal.
     */
    private int bufferedCount = 0;
    /**
     * Extra bytes withheld by each update beyond unit rounding; 0 unless MODE_CTR was selected,
     * which sets it to 9.
     */
    private int lookahead = 0;
    /**
     * Used only when blockSize is not 8: the number of bytes still needed to finish the current
     * 8-byte span, counted from 8 down.
     */
    private int residue = 8;
    private Padding padding = null;
    private CipherEngine cipherMode = null;
    /**
     * Tells which mode object cipherMode holds; MODE_CBC is the default and is the only id keyed
     * without an IV and reporting no IV or parameters.
     */
    private int modeId;
    /**
     * Chooses the decrypt or encrypt calls on cipherMode and whether plaintext copies are wiped;
     * set by engineInit.
     */
    private boolean decrypting = false;
    private static final int MODE_CBC = 0;
    private static final int MODE_ECB = 1;
    private static final int MODE_OFB = 2;
    private static final int MODE_CFB = 3;
    private static final int MODE_PCBC = 4;
    private static final int MODE_CFB1 = 5;
    private static final int MODE_CTR = 6;

    /**
     * Shared core passed to each mode object through setCipher or its constructor; replaced only
     * by initCore.
     */
    private CipherEngine engine;

    /**
     * Filled once by the static block below; indices select accepted mode and padding names and
     * exception texts.
     */
    private static final String[] messages = new String[38];
    static {
        // cpt starts at -1 so the first pass hits the default case and fills slot 0; each later
        // case fills the next slot and advances cpt, so 38 passes fill slots 0 to 37 in order.
        String m = "";
        int cpt = -1;
        while (true) {
            char[] ca = m.toCharArray();
            for (int i = 0, il = ca.length; i < il; i++) {
                // XOR each character with a key that repeats every five positions, chosen by i %
                // 5; for example, index 6 gives 6 % 5 = 1 and so uses 0x73.
                ca[i] ^= (char) (i % 5 == 0 ? 0x50 : i % 5 == 1 ? 0x73 : i % 5 == 2 ? 0x3E : i % 5 == 3 ? 0x7E : 0x24);
            }
            // Interning lets equal results share one String instance.
            String decrypted = new String(ca).intern();
            switch (cpt) {
                default:
                    messages[0] = decrypted;
                    cpt = 0;
                    m = "";
                    continue;
                case 0:
                    messages[1] = decrypted;
                    cpt = 1;
                    m = "";
                    continue;
                case 1:
                    messages[2] = decrypted;
                    cpt = 2;
                    m = "";
                    continue;
                case 2:
                    messages[3] = decrypted;
                    cpt = 3;
                    m = "";
                    continue;
                case 3:
                    messages[4] = decrypted;
                    cpt = 4;
                    m = "";
                    continue;
                case 4:
                    messages[5] = decrypted;
                    cpt = 5;
                    m = "";
                    continue;
                case 5:
                    messages[6] = decrypted;
                    cpt = 6;
                    m = "";
                    continue;
                case 6:
                    messages[7] = decrypted;
                    cpt = 7;
                    m = "";
                    continue;
                case 7:
                    messages[8] = decrypted;
                    cpt = 8;
                    m = "";
                    continue;
                case 8:
                    messages[9] = decrypted;
                    cpt = 9;
                    m = "";
                    continue;
                case 9:
                    messages[10] = decrypted;
                    cpt = 10;
                    m = "";
                    continue;
                case 10:
                    messages[11] = decrypted;
                    cpt = 11;
                    m = "";
                    continue;
                case 11:
                    messages[12] = decrypted;
                    cpt = 12;
                    m = "";
                    continue;
                case 12:
                    messages[13] = decrypted;
                    cpt = 13;
                    m = "";
                    continue;
                case 13:
                    messages[14] = decrypted;
                    cpt = 14;
                    m = "";
                    continue;
                case 14:
                    messages[15] = decrypted;
                    cpt = 15;
                    m = "";
                    continue;
                case 15:
                    messages[16] = decrypted;
                    cpt = 16;
                    m = "";
                    continue;
                case 16:
                    messages[17] = decrypted;
                    cpt = 17;
                    m = "";
                    continue;
                case 17:
                    messages[18] = decrypted;
                    cpt = 18;
                    m = "";
                    continue;
                case 18:
                    messages[19] = decrypted;
                    cpt = 19;
                    m = "";
                    continue;
                case 19:
                    messages[20] = decrypted;
                    cpt = 20;
                    m = "";
                    continue;
                case 20:
                    messages[21] = decrypted;
                    cpt = 21;
                    m = "";
                    continue;
                case 21:
                    messages[22] = decrypted;
                    cpt = 22;
                    m = "";
                    continue;
                case 22:
                    messages[23] = decrypted;
                    cpt = 23;
                    m = "";
                    continue;
                case 23:
                    messages[24] = decrypted;
                    cpt = 24;
                    m = "";
                    continue;
                case 24:
                    messages[25] = decrypted;
                    cpt = 25;
                    m = "";
                    continue;
                case 25:
                    messages[26] = decrypted;
                    cpt = 26;
                    m = "";
                    continue;
                case 26:
                    messages[27] = decrypted;
                    cpt = 27;
                    m = "";
                    continue;
                case 27:
                    messages[28] = decrypted;
                    cpt = 28;
                    m = "";
                    continue;
                case 28:
                    messages[29] = decrypted;
                    cpt = 29;
                    m = "";
                    continue;
                case 29:
                    messages[30] = decrypted;
                    cpt = 30;
                    m = "";
                    continue;
                case 30:
                    messages[31] = decrypted;
                    cpt = 31;
                    m = "";
                    continue;
                case 31:
                    messages[32] = decrypted;
                    cpt = 32;
                    m = "";
                    continue;
                case 32:
                    messages[33] = decrypted;
                    cpt = 33;
                    m = "";
                    continue;
                case 33:
                    messages[34] = decrypted;
                    cpt = 34;
                    m = "";
                    continue;
                case 34:
                    messages[35] = decrypted;
                    cpt = 35;
                    m = "";
                    continue;
                case 35:
                    messages[36] = decrypted;
                    cpt = 36;
                    m = "";
                    continue;
                case 36:
                    messages[37] = decrypted;
                    break;
            }
            // Reached only after case 36 breaks out of the switch; every other case uses continue,
            // so this break ends the loop after the last slot.
            break;
        }
    }

    public BlowfishCipher() {
        // The integrity check runs before any field is set, so a failed check leaves no usable
        // instance.
        if (!IBMJCE.verifySelfIntegrity(getClass())) {
        	throw new SecurityException(messages[9]);
		}

        try {
            initCore();

            blockSize = 8; // # of bytes per block
            // Two 8-byte units, enough to hold back a full unit plus a partial one between
            // updates.
            buffer = new byte[2 * blockSize];
            modeId = MODE_CBC;
            EcbMode CBC = new EcbMode();
            CBC.setCipher(engine);
            cipherMode = CBC;
            padding = new PKCS5Padding();
        } catch (NoSuchAlgorithmException ex) {
        }
    }

    /**
     * The mode is set before the padding, so engineSetPadding can see modeId when it rejects
     * padding for MODE_CFB1 or MODE_CTR. A mode name equal to messages[8] (compared ignoring case)
     * gives the same default mode as the no-argument constructor, and any other name goes through
     * engineSetMode, which throws for unknown names.
     */
    public BlowfishCipher(String mode, String padding)
    throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.verifySelfIntegrity(getClass())) {
        	throw new SecurityException(messages[9]);
		}

        initCore();

        blockSize = 8;
        buffer = new byte[2 * blockSize];

        if (mode.equalsIgnoreCase(messages[8])) {
            modeId = MODE_CBC;
            EcbMode CBC = new EcbMode();
            CBC.setCipher(engine);
            cipherMode = CBC;
        } else {
			engineSetMode(mode);
		}

        // A padding name equal to messages[7] installs PKCS5Padding directly; other names go
        // through engineSetPadding.
        if (padding.equalsIgnoreCase(messages[7])) {
			this.padding = new PKCS5Padding();
		} else {
			engineSetPadding(padding);
		}
    }

    private void initCore() {
        // Each instance gets its own core, so keys set through one cipher's mode object are not
        // seen by another.
        engine = new BlowfishCore();
    }

    @Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // A null mode is rejected before uppercasing, which would otherwise throw
        // NullPointerException.
        if (mode == null) {
			throw new NoSuchAlgorithmException(messages[33]);
		}

        // Locale.ENGLISH keeps case mapping independent of the default locale, so names with the
        // letter i compare the same everywhere.
        String sMode = mode.toUpperCase(Locale.ENGLISH);

        // A match on messages[8] returns without touching cipherMode, so whatever mode is already
        // installed stays.
        if (sMode.equals(messages[8])) {
            return;
        } else if (sMode.equals(messages[31])) {
            modeId = MODE_ECB;
            CipherBlockChaining ECB = new CipherBlockChaining();
            ECB.setCipher(engine);
            cipherMode = ECB;
        } else if (sMode.equals(messages[11])) {
            modeId = MODE_CTR;
            cipherMode = new CtsMode(engine);
            // Nine bytes are withheld on each update and padding is dropped for this mode.
            lookahead = 9;
            padding = null;
        } else if (sMode.startsWith(messages[30])) {
            modeId = MODE_OFB;
            // parseBits reads the digits after the prefix from the caller's original string; with
            // no digits the unit stays 8 bytes.
            blockSize = parseBits(mode, messages[30].length(), 8);
            CfbMode OFB = new CfbMode(blockSize);
            OFB.setCipher(engine);
            cipherMode = OFB;
        } else if (sMode.startsWith(messages[36])) {
            modeId = MODE_CFB;
            blockSize = parseBits(mode, messages[36].length(), 8);
            CfbMode CFB = new CfbMode(blockSize);
            CFB.setCipher(engine);
            cipherMode = CFB;
        } else if (sMode.equals(messages[35])) {
            modeId = MODE_PCBC;
            PCBCMode PCBC = new PCBCMode();
            PCBC.setCipher(engine);
            cipherMode = PCBC;
        } else if (sMode.equals(messages[13])) {
            modeId = MODE_CFB1;
            OutputFeedbackCipher CFB1 = new OutputFeedbackCipher();
            CFB1.setCipher(engine);
            cipherMode = CFB1;
            // This mode releases data byte by byte and runs without padding.
            blockSize = 1;
            padding = null;
        } else {
            // Unknown names are reported with the caller's original spelling.
            throw new NoSuchAlgorithmException(messages[34] + mode + messages[32]);
        }
    }

    /**
     * Converts an optional bit count after idx into bytes. The count must parse as an integer, be
     * divisible by 8, and give at most bitSize bytes. For example, a suffix of 16 gives 16 >> 3 =
     * 2 bytes, 12 fails the multiple-of-8 test, and 72 gives 9, which exceeds 8 and throws. A
     * string no longer than idx returns bitSize unchanged.
     */
    private static int parseBits(String mode, int idx, int bitSize)
    throws NoSuchAlgorithmException {
        int val;
        if (mode.length() > idx) {
            int bits;
            try {
                bits = Integer.valueOf(mode.substring(idx));
            } catch (NumberFormatException ex) {
                throw new NoSuchAlgorithmException(messages[19] + mode + messages[14]);
            }

            val = bits >> 3;
            if (bits % 8 != 0 || val > bitSize) {
				throw new NoSuchAlgorithmException(messages[20] + mode);
			}
        } else {
			val = bitSize;
		}

        return val;
    }

    @Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (padding == null) {
			throw new NoSuchPaddingException(messages[16]);
		}

        if (padding.equalsIgnoreCase(messages[12])) {
			this.padding = null;
		} else if (padding.equalsIgnoreCase(messages[15])) {
			this.padding = new ISO10126Padding(8);
		} else if (padding.equalsIgnoreCase(messages[7])) {
            // The cipherMode null test keeps this check from applying before any mode object
            // exists.
            if (cipherMode != null && (modeId == MODE_CFB1 || modeId == MODE_CTR)) {
                this.padding = null;
                throw new NoSuchPaddingException(((modeId == MODE_CFB1) ? messages[13] : messages[11]) +
                                                messages[10]);
            }
        } else {
			throw new NoSuchPaddingException(messages[17] + padding + messages[14]);
		}
    }

    @Override
	protected int engineGetBlockSize() {
        // Always 8, even after a prefix mode or MODE_CFB1 changes the internal unit.
        return 8;
    }

    @Override
	protected int engineGetOutputSize(int len) {
        int residue = bufferedCount + len;
        if (padding == null) { return residue; }
        if (decrypting) { return residue; }

        if (blockSize != 8) {
            if (residue < this.residue) {
				return this.residue;
			} else {
				return residue + 8 - ((residue - this.residue) % 8);
			}
        } else {
			return (residue + padding.padLength(residue));
		}
    }

    @Override
	protected byte[] engineGetIV() {
        // The default mode id is keyed without an IV, so there is none to report.
        if (modeId == MODE_CBC) {
			return null;
		}
        // Relies on cipherMode being a FeedbackCipher for every non-default mode id; otherwise the
        // cast throws ClassCastException.
        FeedbackCipher C = (FeedbackCipher)cipherMode;
        return C.getIV();
    }

    @Override
	protected AlgorithmParameters engineGetParameters() {
        if (modeId == MODE_CBC) {
			return null;
		}
        byte[] iv = engineGetIV();
        if (iv == null) {
			return null;
		}
        IvParameterSpec bps = new IvParameterSpec(iv);
        AlgorithmParameters res;
        try {
            res = AlgorithmParameters.getInstance(messages[27], messages[26]);
        } catch (NoSuchAlgorithmException exc) {
            throw new RuntimeException(messages[29]);
        } catch (NoSuchProviderException exc) {
            throw new RuntimeException(messages[29]);
        }
        try {
            res.init(bps);
        } catch (InvalidParameterSpecException exc) {
            throw new RuntimeException(messages[28]);
        }
        return res;
    }

    @Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (modeId != MODE_CBC) {
				throw new InvalidKeyException(messages[1]);
			}
			// The direction flag is set before the key is checked, so a null key still leaves it
			// changed.
			decrypting = true;
        } else {
			decrypting = false;
		}

        if (key == null) {
			throw new InvalidKeyException(messages[0]);
		}
        // Discards bytes held from any earlier unfinished operation.
        bufferedCount = 0;
        residue = 8;
        if (modeId == MODE_CBC) {
			cipherMode.initWithKey(key);
		} else {
            if (modeId == MODE_CFB1) {
				// MODE_CFB1 always runs through the encrypt calls of its mode object.
				decrypting = false;
			}
            // An 8-byte IV is drawn from the given source, or from a new SecureRandom when none is
            // given.
            byte[] iv = new byte[8];
            if (random == null) {
				random = new SecureRandom();
			}
            random.nextBytes(iv);
            IvParameterSpec bps = new IvParameterSpec(iv);
            try {
                cipherMode.initWithParams(key, bps);
            } catch (InvalidAlgorithmParameterException ex) {
                // this should never happen, since our own IV must be ok
            }
        }
    }

    @Override
	protected void engineInit(int opmode, Key key,
                    AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (modeId != MODE_CBC && params == null) {
				throw new InvalidAlgorithmParameterException(messages[1]);
			}
			decrypting = true;
        } else {
			decrypting = false;
		}

        if (key == null) {
			throw new InvalidKeyException(messages[0]);
		}
        bufferedCount = 0;
        residue = 8;
        if (modeId == MODE_CBC) {
			cipherMode.initWithKey(key);
		} else {
            // MODE_CFB1 uses the encrypt calls of its mode object in every opmode, including
            // DECRYPT_MODE.
            if (modeId == MODE_CFB1) {
				decrypting = false;
			}
            if (params != null) {
                if (params instanceof IvParameterSpec) {
					cipherMode.initWithParams(key, (IvParameterSpec) params);
				} else {
					throw new InvalidAlgorithmParameterException(messages[18]);
				}
            } else {
                if (random == null) {
					cipherMode.initWithKey(key);
				} else {
                    byte[] iv = new byte[8];
                    random.nextBytes(iv);
                    IvParameterSpec bps = new IvParameterSpec(iv);
                    cipherMode.initWithParams(key, bps);
                }
            }
        }
    }

    @Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                    SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec algParams = null;
        if (params != null) {
            try {
                algParams = params.
                    getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException ex) {
                throw new InvalidAlgorithmParameterException(messages[18]);
            }
        }
        engineInit(opmode, key, algParams, random);
    }

    @Override
	protected byte[] engineUpdate(byte[] in, int i, int len) {
        byte[] out = null;

        try {
            byte[] tmp = new byte[engineGetOutputSize(len)];
            int bytes = engineUpdate(in, i, len, tmp, 0);
            if (bytes == tmp.length) {
				out = tmp;
			} else {
                out = new byte[bytes];
                System.arraycopy(tmp, 0, out, 0, bytes);

                // When decrypting, tmp holds plaintext that has been copied
                // out, so it is wiped.
                if (decrypting) {
					Arrays.fill(tmp, 0, bytes, (byte)0x00);
				}
            }
        } catch (ShortBufferException ex) {
            // This should never happen since no out array is given.
        }
        return out;
    }

    @Override
	protected int engineUpdate(byte[] in, int inOffset, int len, byte[] out,
                            int outOffset) throws ShortBufferException {
        byte[][] dup = new byte[5][];
        int ii = 0;

        try {
            if (in == out) {
                int relativePos = inOffset - outOffset;
                if (((relativePos < 0) && (relativePos > -len)) ||
                    ((relativePos >= 0) && (relativePos < bufferedCount + engineGetBlockSize()))) {
                    byte[] tmp = new byte[len];
                    System.arraycopy(in, inOffset, tmp, 0, len);
                    inOffset = 0;
                    in = tmp;

                    // During encryption this copy holds plaintext and is
                    // wiped when done.
                    if (!decrypting) {
						dup[ii++] = tmp;
					}
                }
            }

            // Keep some input blocks around until we get additional input.
            int left = bufferedCount + len;
			// Withheld lookahead bytes are never released by update.
			left -= lookahead;
            if ((padding != null) && (decrypting)) {
				// When decrypting with padding, one full 8-byte unit is always held back so
				// engineDoFinal has the padded last unit to unpad.
				left -= 8;
			}
            // Only whole units are released. For example, bufferedCount 5, len 20, no lookahead,
            // encrypting with 8-byte units gives left 25, keep 1 and size 24: all 5 buffered bytes
            // and 19 input bytes are processed, and 1 byte is buffered.
            int keep = left > 0 ? left % blockSize : 0;
            int size = (left > 0) ? (left - keep) : 0;

			// A null out array throws even when size is 0.
			if (out == null || (out.length - outOffset) < size) {
				throw new ShortBufferException(messages[22] + size + messages[21]);
			}

            if (size != 0) {
                byte[] ad = new byte[size];
                int progress = size - bufferedCount;
                int use = bufferedCount;
                // Fewer bytes are due than are buffered. For example, decrypting with padding,
                // bufferedCount 12 and len 5 give left 9 and size 8: the first 8 buffered bytes
                // are used, the other 4 are shifted down, and all 5 input bytes are appended,
                // leaving 9.
                if (progress < 0) {
                    progress = 0;
                    use = size;
                }

                // Buffered bytes first.
                if (bufferedCount != 0) {
					System.arraycopy(buffer, 0, ad, 0, use);
				}

                // Input bytes next.
                if (progress > 0) {
					System.arraycopy(in, inOffset, ad, use, progress);
				}

                // During encryption this array holds plaintext and is wiped
                // when done.
                if (!decrypting) {
					dup[ii++] = ad;
				}
                try {
                    if (decrypting) {
						cipherMode.decrypt(ad, 0, size, out, outOffset);
					} else {
						cipherMode.encrypt(ad, 0, size, out, outOffset);
					}
                } catch (IllegalBlockSizeException ex) {
                }

                // For non-8 units, track the position within the 8-byte span. For example, residue
                // 8 and size 2 give 6; then size 10 gives 8 - (4 % 8) = 4.
                if (blockSize != 8) {
                    if (size < residue) {
						residue -= size;
					} else {
						residue = 8 - ((size - residue) % 8);
					}
                }
                len -= progress;
                inOffset += progress;
                outOffset += size;
                bufferedCount -= use;
                // Unused buffered bytes move to the front so buffer always starts with the oldest
                // held byte.
                if (bufferedCount > 0) {
                    System.arraycopy(buffer, use, buffer, 0, bufferedCount);
                }
            }
            // Buffer any remaining input bytes until the next update.
            if (len > 0) {
				System.arraycopy(in, inOffset, buffer, bufferedCount, len);
			}
            bufferedCount += len;

            return size < 0 ? 0 : size;
        } finally {
            // Every recorded plaintext copy is zeroed, even when an exception escapes.
            if (dup != null) {
                for (int i = 0; i < ii; i++) {
					Arrays.fill(dup[i], (byte)0x00);
				}
            }
        }
    }

    @Override
	protected byte[] engineDoFinal(byte[] in, int inOffset, int len)
    throws IllegalBlockSizeException, BadPaddingException {
        byte[] out = null;

        try {
            byte[] tmp = new byte[engineGetOutputSize(len)];
            int outLen = engineDoFinal(in, inOffset, len, tmp, 0);
            if (outLen < tmp.length) {
                out = new byte[outLen];
                // Nothing to copy when no output was produced.
                if (outLen != 0) {
					System.arraycopy(tmp, 0, out, 0, outLen);

                    // When decrypting, tmp holds plaintext that has been
                    // copied out, so it is wiped.
                    if (decrypting) {
						Arrays.fill(tmp, 0, outLen, (byte)0x00);
					}
                }
            } else {
					out = tmp;
				} // Skip the second copy.
        } catch (ShortBufferException ex) {
            // This should never happen since no out array is given.
        }
        return out;
    }

    @Override
	protected int engineDoFinal(byte[] in, int inOffset, int len, byte[] out,
                            int outOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        byte[][] dup = new byte[5][];
        int ii = 0;

        try {
            if (in == out) {
                // Input array is identical to output array.
                int relativePos = inOffset - outOffset;
                if (((relativePos < 0) && (relativePos > -len)) ||
                    ((relativePos >= 0) && (relativePos < bufferedCount + engineGetBlockSize()))) {
                    byte[] tmp = new byte[len];
                    System.arraycopy(in, inOffset, tmp, 0, len);
                    in = tmp;
                    inOffset = 0;

                    // During encryption this copy holds plaintext and is
                    // wiped when done.
                    if (!decrypting) {
						dup[ii++] = tmp;
					}
                }
            }

            int input = bufferedCount + len;
            int blocks = input;
            int padLen = 0;
            // For non-8 units the padding length is whatever completes the current 8-byte span;
            // the loop uses this only when padding is set.
            if (blockSize != 8) {
                if (input < residue) {
					residue -= input;
				} else {
					residue = 8 - ((input - residue) % 8);
				}
                padLen = residue;
            } else {
                if (padding != null) {
					padLen = padding.padLength(input);
				}
            }

				// Decrypting with padding needs a completed span. Because residue changes only
				// when blockSize is not 8, this fires only for those units; for example, with
				// residue 8 and 6 input bytes, residue becomes 2 and the call throws.
				if (residue > 0 && residue != 8 && padding != null && decrypting) {
				throw new IllegalBlockSizeException(messages[2]);
			}

            if (!decrypting && padding != null) {
				blocks += padLen;
			}

			// && binds tighter than ||, so a short buffer is rejected here only when encrypting or
			// unpadded. When decrypting with padding the final length is known only after unpad,
			// so the size check waits until then.
			if (out == null
                || ((out.length - outOffset) < (blocks))
                && (!decrypting || padding == null)) {
                throw new ShortBufferException(messages[5] + (out == null ? 0 : out.length - outOffset) +
                                               messages[6] + blocks + messages[3]);
            }

            int outIndex = 0;
            byte[] pb = null;
            // Buffered bytes, new bytes and padLen padding bytes written by padWithLen at offset
            // input form one array of blocks bytes, which is processed in a single final call.
            if (padding != null && !decrypting) {
                byte[] scratch = new byte[blocks];

                if (bufferedCount != 0) {
					System.arraycopy(buffer, 0, scratch, 0, bufferedCount);
				}
                if (len != 0) {
					System.arraycopy(in, inOffset, scratch, bufferedCount, len);
				}

                // The padded input array holds plaintext during encryption
                // and is wiped when done.
                if (!decrypting) {
					dup[ii++] = scratch;
				}

                padding.padWithLen(scratch, input, padLen);

                // The input is simply the data from scratch.
                outIndex = processBlocks(scratch, outIndex, out, outOffset, blocks);
            } else {
                // During decryption or with no padding, the input is composed
                // of all data buffered and data provided in this call.

                pb = out;
                int index = outOffset;
                // When decrypting with padding, output goes to a private array first, so padding
                // bytes never reach the caller's buffer and the plaintext can be wiped later.
                if (padding != null) {
                    pb = new byte[input];
                    index = 0;

                    // The padded array is always an internal array.  During
                    // encryption we can not wipe this array but during
                    // decryption we can wipe this array with impunity.
                    if (decrypting) {
						dup[ii++] = pb;
					}
                }

                if (bufferedCount == 0) {
					outIndex = processBlocks(in, inOffset, pb, index, len);
				} else {
                    byte[] data = new byte[input];
                    System.arraycopy(buffer, 0, data, 0, bufferedCount);
                    if (len != 0) {
						System.arraycopy(in, inOffset, data, bufferedCount, len);
					}

                    // During encryption this array holds plaintext and is
                    // wiped when done.
                    if (!decrypting) {
						dup[ii++] = data;
					}

                    outIndex = processBlocks(data, 0, pb, index, input);
                }
            }

            if (decrypting && padding != null) {
                // unpad gives the plaintext length, or a negative value when the padding is
                // malformed.
                int actualOutLen = padding.unpad(pb, 0, outIndex);
                if (actualOutLen < 0) {
					throw new BadPaddingException(messages[4]);
				}
                outIndex = actualOutLen;

                if ((out.length - outOffset) < outIndex) {
                    throw new ShortBufferException(messages[5] +
                                                   (out.length - outOffset) +
                                                   messages[6] + outIndex + messages[3]);
                }
                // Only the unpadded plaintext is copied to the caller's array.
                for (int i = 0; i < outIndex; i++) {
					out[outOffset + i] = pb[i];
				}
            }

            // Reset operation mode engine and clear any buffered data.
            bufferedCount = 0;
            // If any earlier step threw, buffered bytes and residue are left as they were.
            residue = 8;
            // Do not need to reset buffer itself, just the length indicator.
            if (modeId != MODE_CBC) {
                ((FeedbackCipher)cipherMode).reset();
			}

            // During encryption the buffer held plaintext and is wiped when
            // done.
            if (!decrypting && buffer != null) {
				dup[ii++] = buffer;
			}

			return outIndex;
        } finally {
            if (dup != null) {
                for (int i = 0; i < ii; i++) {
					Arrays.fill(dup[i], (byte)0x00);
				}
            }
        }
    }

    /**
     * Returns 0 for null or empty input. Outside the OFB, CFB, MODE_CFB1 and CTR ids, len must be
     * a multiple of blockSize: for example, 13 bytes with 8-byte units leaves 5 and throws, with a
     * message that depends on whether padding is set. Otherwise the final decrypt or encrypt call
     * runs, and len is reported as the number of bytes written.
     */
    private int processBlocks(byte[] in, int inOffset, byte[] out, int outOffset, int len)
    throws IllegalBlockSizeException {

        if (in == null || len == 0) {
			return 0;
		}

		if (modeId != MODE_OFB && modeId != MODE_CFB && modeId != MODE_CFB1 && modeId != MODE_CTR &&
			len % blockSize != 0) {
			if (padding != null) {
				throw new IllegalBlockSizeException(messages[24] + blockSize +
                                                                    messages[25]);
			} else {
				throw new IllegalBlockSizeException(messages[23] + blockSize +
                                                                    messages[25]);
			}
		}

        if (decrypting) {
			cipherMode.decryptFinal(in, inOffset, len, out, outOffset);
		} else {
			cipherMode.encryptFinal(in, inOffset, len, out, outOffset);
		}

         return len;
    }

    @Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Size in bits is the encoded length times 8; a 16-byte encoding gives 128.
        return key.getEncoded().length * 8;
    }

    @Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] out = null;

        try {
            byte[] keyBytes = key.getEncoded();
            if (keyBytes == null || keyBytes.length == 0) {
				throw new InvalidKeyException(messages[37]);
			}
            out = engineDoFinal(keyBytes, 0, keyBytes.length);
        } catch (BadPaddingException e) {
        }

        return out;
    }

    @Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlg,
                            int type)
    throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] keyBytes;
        try {
            keyBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException ex) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException ex) {
            throw new InvalidKeyException();
        }

        Key output = null;
        switch (type) {
        case Cipher.SECRET_KEY:
            output = ConstructKeys.decodeSecretKey(keyBytes, wrappedKeyAlg);
            break;
        case Cipher.PRIVATE_KEY:
            output = ConstructKeys.decodePrivateKey(keyBytes, wrappedKeyAlg);
            break;
        case Cipher.PUBLIC_KEY:
            output = ConstructKeys.decodePublicKey(keyBytes, wrappedKeyAlg);
            break;
        default:
                break;
        }
        return output;
    }

}

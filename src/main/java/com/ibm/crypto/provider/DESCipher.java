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
 * This class represents the DES cipher used for encryption and
 * decryption.
 */
public final class DESCipher extends CipherSpi implements BlockCipher {

	/** CONSTRUCTORS **/

	/**
	 * Constructs a new DESCipher
	 */
	public DESCipher() {
		if (IBMJCE.verifySelfIntegrity(getClass()) == false) {
			throw new SecurityException(messages[3]);
		}

		try {
			createCore();
			// Set defaults: block size 8, buffer of two blocks
			blockSize = 8;
			buffer = new byte[2 * blockSize];
			// Set default mode and set engine
			mode = MODE_ECB;
			EcbMode m = new EcbMode();
			m.setCipher(core);
			engine = m;
			// Set default padding mechanism
			padding = new PKCS5Padding();
		} catch (NoSuchAlgorithmException nsae) {}
	}

	/**
	 * Constructs a new DESCipher for the specified Mode, PaddingScheme
	 * @param  theMode       Cipher Mode
	 * @param  thePadding    Padding Scheme
	 * @exception            NoSuchAlgorithmException illegal mode.
	 * @exception            NoSuchPaddingException illegal padding.
	 */
	public DESCipher(String theMode, String thePadding)
			throws NoSuchAlgorithmException, NoSuchPaddingException {
		if (IBMJCE.verifySelfIntegrity(getClass()) == false) {
			throw new SecurityException(messages[3]);
		}

		createCore();

		//fixed block size, buffer of two blocks
		blockSize = 8;
		buffer = new byte[2 * blockSize];

		//set mode and engine
		if (theMode.equalsIgnoreCase(messages[19])) {
			mode = MODE_ECB;
			EcbMode m = new EcbMode();
			m.setCipher(core);
			engine = m;
		} else {
			//flesh out mode and engine and possible custom stream mode blocksize
			engineSetMode(theMode);
		}

		//set padding scheme
		if (thePadding.equalsIgnoreCase(messages[11])) {
			padding = new PKCS5Padding();
		} else {
			//resolve other padding schemes
			engineSetPadding(thePadding);
		}
	}

	/**
	 * factory method for the DES core
	 *
	 */
	protected void createCore() {
		core = new DESCore();
	}

	/**
	 * This method sets the MODE field of a DES cipher
	 * @param  mode                       Mode settings.
	 * @exception                         NoSuchAlgorithmException
	 */
	@Override
	protected void engineSetMode(String mode)
			throws NoSuchAlgorithmException {
		if (mode == null) {
			throw new NoSuchAlgorithmException(messages[21]);
		}

		String theMode = mode.toUpperCase(Locale.ENGLISH);
		if (theMode.equals(messages[19])) {
			return;
		} else if (theMode.equals(messages[25])) {
			this.mode = MODE_CBC;
			CipherBlockChaining m = new CipherBlockChaining();
			m.setCipher(this.core);
			this.engine = m;
		} else if (theMode.equals(messages[9])) {
			this.mode = MODE_CTR;
			engine = new CtsMode(core);
			this.tailReserve = 9; //tail bytes held back until the final call
			padding = null;
		} else if (theMode.startsWith(messages[24])) {
			this.mode = MODE_CFB;
			blockSize = parseModeBits(mode, messages[24].length(), 8);
			CfbMode m = new CfbMode(blockSize);
			m.setCipher(this.core);
			this.engine = m;
		} else if (theMode.startsWith(messages[23])) {
			this.mode = MODE_OFB;
			this.blockSize = parseModeBits(mode, messages[23].length(),
					8);
			OfbEngine m = new OfbEngine(blockSize);
			m.setCipher(this.core);
			this.engine = m;
		} else if (theMode.equals(messages[22])) {
			this.mode = MODE_PCBC;
			PCBCMode m = new PCBCMode();
			m.setCipher(this.core);
			engine = m;
		} else if (theMode.equals(messages[13])) {
			this.mode = MODE_CTS;
			OutputFeedbackCipher m = new OutputFeedbackCipher();
			m.setCipher(this.core);
			engine = m;
			blockSize = 1;
			padding = null;
		} else {
			throw new NoSuchAlgorithmException(messages[26] + mode
					+ messages[20]);
		}
	}

	static private int parseModeBits(String mode, int index, int BLOCK_SIZE)
			throws NoSuchAlgorithmException {
		int blockSize = BLOCK_SIZE;
		//Set feedback size for modes that support blocksize operations
		if (mode.length() > index) {
			try {
				String split = mode.substring(index);

				int value = Integer.valueOf(split);

				blockSize = value >> 3;

				if (value % 8 != 0 || blockSize > BLOCK_SIZE)
					throw new NoSuchAlgorithmException(messages[33]
							+ mode);
			} catch (NumberFormatException nfe) {
				throw new NoSuchAlgorithmException(messages[32]
						+ mode + messages[10]);
			}
		}

		return blockSize;
	}

	/**
	 * This method sets the PADDING field of a DES cipher
	 * @param  thePadding                    Padding scheme to set
	 * @exception                            NoSuchPaddingException
	 */
	@Override
	protected void engineSetPadding(String thePadding)
			throws NoSuchPaddingException {
		if (thePadding == null) {
			throw new NoSuchPaddingException(messages[16]);
		}

		if (thePadding.equalsIgnoreCase(messages[12])) {
			padding = null;
		} else if (thePadding.equalsIgnoreCase(messages[14])) {
			padding = new ISO10126Padding(8);
		} else if (thePadding.equalsIgnoreCase(messages[11])) {
			if (engine != null && (mode == MODE_CTS || mode == MODE_CTR)) {
				padding = null;
				throw new NoSuchPaddingException(
						(mode == MODE_CTS ? messages[13]
								: messages[9])
								+ messages[15]);
			}
			return;
		} else {
			throw new NoSuchPaddingException(messages[8] + thePadding
					+ messages[10]);
		}
	}

	/**
	 * This method returns the length of an input block
	 * @return   The block length.
	 */
	@Override
	protected int engineGetBlockSize() {
		return FORCED_KEY_BLOCK_SIZE;
	}

	/**
	 * This method returns the output size of the buffer needed
	 * @param   inputLen  Input length.
	 * @return            ouput size.
	 */
	@Override
	protected int engineGetOutputSize(int inputLen) {
		int outSize = bufferedLen + inputLen;
		//take care of stream modes first
		if (padding == null) {
			return outSize;
		}
		//decrypting never yields more than the input
		else if (decrypting) {
			return outSize;
		} else if (blockSize != 8) {
			if (outSize < pendingBlockBytes)
				return pendingBlockBytes;
			else {
				return outSize + 8 - (outSize - pendingBlockBytes) % 8;
			}
		} else {
			//BLOCK_SIZE 8 exact outsizes
			return outSize
					+ padding.padLength(outSize);
		}
	}

	/**
	 * Returns the initialization vector used in the chaining modes
	 */
	@Override
	protected byte[] engineGetIV() {
		if (mode == MODE_ECB) {
			return null;
		} else {
			return ((FeedbackCipher) engine).getIV();
		}
	}

	/**
	 * Return algorithm PARAMETERS for supported chaining modes
	 * @return                                    Algorithm Parameters.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() {
		IvParameterSpec ret = null;
		AlgorithmParameters algParams = null;
		byte[] iv = null;

		if (mode == MODE_ECB) {
			return null;
		}
		iv = engineGetIV();

		if (iv == null) {
			return null;
		}
		ret = new IvParameterSpec(iv);

		try {
			algParams = AlgorithmParameters.getInstance(messages[6],
					messages[4]);
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException(messages[7]);
		} catch (NoSuchProviderException nspe) {
			throw new RuntimeException(messages[7]);
		}
		try {
			algParams.init(ret);
		} catch (InvalidParameterSpecException ipse) {
			throw new RuntimeException(messages[5]);
		}
		return algParams;
	}

	/**
	 * This method initializes the cipher.
	 * @param  opmode                     Operation mode of this cipher.
	 * @param  key                        The secret key.
	 * @param  random                     The source of randomness.
	 * @exception                         InvalidKeyException
	 */
	@Override
	protected void engineInit(int opmode, Key key,
			SecureRandom random) throws InvalidKeyException {
		if ((opmode == Cipher.DECRYPT_MODE)
				|| (opmode == Cipher.UNWRAP_MODE)) {
			if (mode != MODE_ECB) {
				throw new InvalidKeyException(messages[18]);
			}
			decrypting = true;
		} else {
			decrypting = false;
		}

		if (key == null) {
			throw new NullPointerException();
		}

		bufferedLen = 0;
		pendingBlockBytes = 8;
		if (mode == MODE_ECB) {
			engine.initWithKey(key);
			core.initKeySchedule(!decrypting);
			return;
		}

		//force specified operation for stream modes encryption only
		if (mode == MODE_CTS) {
			decrypting = false;
		}

		//encryption needs a valid IV
		byte[] iv = new byte[8];
		//check randomness
		if (random == null) {
			random = new SecureRandom();
		}

		random.nextBytes(iv);
		IvParameterSpec ivobj = new IvParameterSpec(iv);

		try {
			engine.initWithParams(key, ivobj);
			core.initKeySchedule(!decrypting);
		} catch (InvalidAlgorithmParameterException ialpe) {}
	}

	/**
	 * This method initializes the cipher
	 * @param  opmode                                 Operation mode of this cipher.
	 * @param  key                                    The secret key.
	 * @param  params                                 The parameter specs.
	 * @param  random                                 The source of randomness.
	 * @exception                                     InvalidKeyException
	 * @exception                                     InvalidAlgorithmParameterException
	 */
	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		if ((opmode == Cipher.DECRYPT_MODE)
				|| (opmode == Cipher.UNWRAP_MODE)) {
			if ((mode != MODE_ECB) && (params == null)) {
				throw new InvalidAlgorithmParameterException(
						messages[18]);
			}
			decrypting = true;
		} else {
			decrypting = false;
		}

		if (key == null) {
			throw new NullPointerException();
		}

		bufferedLen = 0;
		pendingBlockBytes = 8;
		if (mode == MODE_ECB) {
			engine.initWithKey(key);
			core.initKeySchedule(!decrypting);
			return;
		}
		//force specified operation for stream modes
		if (mode == MODE_CTS) {
			decrypting = false;
		}

		//verify parameter specs
		if (params != null) {
			if (!(params instanceof IvParameterSpec)) {
				throw new InvalidAlgorithmParameterException(
						messages[17]);
			}
			engine.initWithParams(key, (IvParameterSpec) params);
			if (mode == MODE_CFB || mode == MODE_OFB) {
				core.initKeySchedule(true);
			} else {
				core.initKeySchedule(!decrypting);
			}
		} else if (random == null) {
			engine.initWithKey(key);
			if (mode == MODE_CFB || mode == MODE_OFB) {
				core.initKeySchedule(true);
			} else {
				core.initKeySchedule(!decrypting);
			}
		} else {
			//generate an IV
			byte[] iv = new byte[8];

			random.nextBytes(iv);
			IvParameterSpec ivobj = new IvParameterSpec(iv);
			engine.initWithParams(key, ivobj);
			if (mode == MODE_CFB || mode == MODE_OFB) {
				core.initKeySchedule(true);
			} else {
				core.initKeySchedule(!decrypting);
			}
		}
	}

	/**
	 * This method initializes the cipher
	 * @param  opmode                                 Operation mode of this cipher.
	 * @param  key                                    The secret key.
	 * @param  params                                 The parameters.
	 * @param  random                                 The source of randomness.
	 * @exception                                     InvalidKeyException
	 * @exception                                     InvalidAlgorithmParameterException
	 */
	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		IvParameterSpec ret = null;
		if (params != null) {
			try {
				ret = params
						.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException ipse) {
				throw new InvalidAlgorithmParameterException(
						messages[17]);
			}
		}

		engineInit(opmode, key, ret, random);
	}

	/**
	 * This method continues a multiple-part encryption or decryption operation.
	 * @param  input    The data.
	 * @param  off      The offset of the start of the data in 'input'.
	 * @param  len      The length of the data.
	 * @return          The result data.
	 */
	@Override
	protected byte[] engineUpdate(byte[] input, int off, int len) {
		byte[] ret = null;
		int outLen = 0;

		try {
			byte[] out = new byte[engineGetOutputSize(len)];
			outLen = engineUpdate(input, off, len, out, 0);
			if (outLen == out.length) {
				ret = out;
			} else {
				ret = new byte[outLen];
				System.arraycopy(out, 0, ret, 0, outLen);
				if (decrypting) {
					//clear the plaintext left in the oversized buffer
					Arrays.fill(out, 0, outLen, (byte) 0x00);
				}
			}
		} catch (ShortBufferException sbe) {}
		return ret;
	}

	/**
	 * This method continues a multiple-part encryption or decryption operation.
	 * @param  input                   The data.
	 * @param  off                     The offset of the start of the data in 'input'.
	 * @param  len                     The length of the data.
	 * @param  output                  The result data.
	 * @param  outOff                  The offset of the start of 'output'.
	 * @return                         The number of data written into 'output'.
	 * @exception                      ShortBufferException
	 */
	@Override
	protected int engineUpdate(byte[] input, int off, int len,
			byte[] output, int outOff) throws ShortBufferException {
		//always nulled-out temporary buffers
		byte[][] cleanData = new byte[5][];
		int nClean = 0;
		byte[] data = null;

		try {
			//copy the input if it may be overwritten by the output
			if (input == output) {
				if ((off == outOff)
						|| ((off < outOff) && (outOff < (off + len)))) {
					data = new byte[len];
					System.arraycopy(input, off, data, 0, len);
					off = 0;
					if (!decrypting) {
						cleanData[nClean++] = data;
					}
				} else if ((off > outOff)
						&& (off < (outOff + engineGetOutputSize(len)))) {
					data = new byte[len];
					System.arraycopy(input, off, data, 0, len);
					off = 0;
					if (!decrypting) {
						cleanData[nClean++] = data;
					}
				} else {
					data = input;
				}
			} else {
				data = input;
			}

			// this is the actual amount of data we have to process
			// once it has been combined with any buffered data
			int optimalSize = len + bufferedLen - tailReserve;

			// if we have padding and are decrypting, we are not
			// supposed to return the actual padding bytes, so
			// the optimal size decreases by one block
			if (padding != null && decrypting) {
				optimalSize -= FORCED_KEY_BLOCK_SIZE;
			}
			// data we process in this round is the optimal size
			// rounded down to whole blocks
			int dataSize =
					optimalSize > 0 ? optimalSize
							- optimalSize % blockSize : 0;

			if (output == null
					|| output.length - outOff < dataSize) {
				throw new ShortBufferException(messages[1]
						+ dataSize + messages[0]);
			}
			// if the data to be processed is non-zero
			if (dataSize != 0) {
				byte[] c = new byte[dataSize];
				int bufCount = bufferedLen;
				if (dataSize < bufferedLen) {
					bufCount = dataSize;
				}
				// use the buffered data first, then the source data
				int dCount = dataSize - bufCount;

				if (bufferedLen != 0) {
					System.arraycopy(buffer, 0, c, 0, bufCount);
				}

				if (dCount != 0) {
					System.arraycopy(data, off, c, bufCount, dCount);
				}

				if (!decrypting) {
					cleanData[nClean++] = c;
				}

				try {
					if (decrypting) {
						engine.decrypt(c, 0, dataSize, output, outOff);
					} else {
						engine.encrypt(c, 0, dataSize, output, outOff);
					}
				} catch (IllegalBlockSizeException ibse) {}
				if (blockSize != 8) {
					if (dataSize < pendingBlockBytes) {
						pendingBlockBytes -= dataSize;
					} else {
						pendingBlockBytes = 8 - (dataSize - pendingBlockBytes) % 8;
					}
				}
				// adjust for any data we processed from source
				// plus freshly created output buffer size
				len -= dCount;
				off += dCount;
				outOff += dataSize;
				//adjust buffered data
				bufferedLen -= bufCount;
				// if any remaining buffered data adjust buffer so it represents
				// correct unprocessed state
				if (bufferedLen > 0) {
					System.arraycopy(buffer, bufCount, buffer, 0,
							bufferedLen);
				}
			}
			// buffer the source data we did not process
			if (len > 0) {
				System.arraycopy(data, off, buffer,
						bufferedLen, len);
			}
			// account for new bytes we could not process yet
			bufferedLen += len;
			return dataSize < 0 ? 0 : dataSize;
		} finally {
			if (cleanData != null) {
				for (int i = 0; i < nClean; i++) {
					Arrays.fill(cleanData[i], (byte) 0x00);
				}
			}
		}
	}

	/**
	 * This method finishes a multiple-part operation.
	 * @param  input                              The data.
	 * @param  off                                The offset of the start of the data in 'input'.
	 * @param  len                                The length of the data.
	 * @return                                    The result data.
	 * @exception                                 IllegalBlockSizeException
	 * @exception                                 BadPaddingException
	 */
	@Override
	protected byte[] engineDoFinal(byte[] input, int off, int len)
			throws IllegalBlockSizeException, BadPaddingException {
		byte[] ret = null;
		int outLen = 0;
		try {
			byte[] out = new byte[engineGetOutputSize(len)];
			outLen = engineDoFinal(input, off, len, out, 0);
			if (outLen < out.length) {
				ret = new byte[outLen];
				if (outLen != 0) {
					System.arraycopy(out, 0, ret, 0, outLen);
					if (decrypting) {
						//clear the plaintext left in the oversized buffer
						Arrays.fill(out, 0, outLen, (byte) 0x00);
					}
				}
			} else {
				ret = out;
			}
		} catch (ShortBufferException sbe) {}
		return ret;
	}

	/**
	 * This method finishes a multiple-part encryption or decryption operation.
	 * @param  input                              The data.
	 * @param  off                                The offset of the start of the data in 'input'.
	 * @param  len                                The length of the data.
	 * @param  output                             The result data.
	 * @param  outOff                             The offset of the start of 'output'.
	 * @return                                    The number of data written into 'output'.
	 * @exception                                 BadPaddingException
	 * @exception                                 IllegalBlockSizeException
	 * @exception                                 ShortBufferException
	 */
	@Override
	protected int engineDoFinal(byte[] input, int off, int len,
			byte[] output, int outOff)
			throws IllegalBlockSizeException, ShortBufferException,
			BadPaddingException {
		int outLen = 0;
		//always nulled-out temporary buffers in case of error
		byte[][] cleanData = new byte[5][];
		int nClean = 0;
		byte[] data = null;
		byte[] tempOutput = null;

		try {
			//copy the input if it may be overwritten by the output
			if (input == output) {
				if ((off == outOff)
						|| ((off < outOff) && (outOff < (off + len)))) {
					data = new byte[len];
					System.arraycopy(input, off, data, 0, len);
					off = 0;
					if (!decrypting) {
						cleanData[nClean++] = data;
					}
				} else if ((off > outOff)
						&& (off < (outOff + engineGetOutputSize(len)))) {
					data = new byte[len];
					System.arraycopy(input, off, data, 0, len);
					off = 0;
					if (!decrypting) {
						cleanData[nClean++] = data;
					}
				} else {
					data = input;
				}
			} else {
				data = input;
			}

			// account for the buffered data plus currently passed in data
			int totalLen = bufferedLen + len;
			int dataSize = totalLen;
			int padLen = 0;
			if (blockSize != 8) {
				if (totalLen < pendingBlockBytes) {
					pendingBlockBytes -= totalLen;
				} else {
					pendingBlockBytes = 8 - (totalLen - pendingBlockBytes) % 8;
				}
				padLen = pendingBlockBytes;
			} else if (padding != null) {
				// this encrypting operation will need this data size (input)
				// padded to proper length
				padLen = padding.padLength(totalLen);
			}

			// if we are decrypting we have to make sure that the total is
			// appropriate for block size
			if (pendingBlockBytes > 0 && pendingBlockBytes != 8
					&& padding != null && decrypting) {
				throw new IllegalBlockSizeException(
						messages[29]);
			}
			// add the padding bytes onto our data length only if we are not
			// decrypting
			if (!decrypting && padding != null) {
				dataSize += padLen;
			}

			// the output buffer must hold the result; when decrypting with
			// padding the check is made after unpadding
			if (output == null
					|| (output.length - outOff < dataSize && (!decrypting || padding == null))) {
				throw new ShortBufferException(messages[31]
						+ (output.length - outOff) + messages[30]
						+ dataSize + messages[27]);
			}
			// if data will be produced by a pad operation
			if (padding != null && !decrypting) {
				// create an array of the padded data size
				byte[] init = new byte[dataSize];
				if (bufferedLen != 0) {
					// save any buffered bytes for use
					System.arraycopy(buffer, 0, init, 0, bufferedLen);
				}
				if (len != 0) {
					// save any remaining source bytes for use
					System.arraycopy(data, off, init, bufferedLen, len);
				}
				// take note of init so it can be cleaned later
				cleanData[nClean++] = init;

				// pad it up
				padding.padWithLen(init, totalLen, padLen);
				// now we just send the data through the engine to the output
				// buffer with any app-specified offset
				outLen = processBlocks(init, 0, output, outOff, dataSize);
			} else {
				byte[] target = output;
				int targetOff = outOff;
				if (padding != null) {
					//during decrypting with padding the result is unpadded later
					tempOutput = new byte[totalLen];
					target = tempOutput;
					targetOff = 0;
					if (decrypting) {
						cleanData[nClean++] = tempOutput;
					}
				}

				//if we don't have buffered data simply process quantum
				if (bufferedLen == 0) {
					outLen = processBlocks(data, off, target, targetOff, len);
				}
				//buffered data, create a correct quantum for processing and
				//   include any fresh data given
				else {
					byte[] temp = new byte[totalLen];
					System.arraycopy(buffer, 0, temp, 0, bufferedLen);
					if (len != 0) {
						System.arraycopy(data, off, temp, bufferedLen, len);
					}
					if (!decrypting) {
						cleanData[nClean++] = temp;
					}

					outLen = processBlocks(temp, 0, target, targetOff,
							totalLen);
				}
			}
			// if we unpad, then tempOutput is different from the caller's array
			// so we must fill in the caller's array starting at its offset
			if (decrypting && padding != null) {
				outLen = padding.unpad(tempOutput, 0, outLen);
				if (outLen < 0) {
					throw new BadPaddingException(
							messages[28]);
				}

				//not enough output room for the unpadded data
				if (output.length - outOff < outLen) {
					throw new ShortBufferException(messages[31]
							+ (output.length - outOff)
							+ messages[30] + outLen + messages[27]);
				}
				// copy the unpadded data to their output buffer at their offset
				for (int j = 0; j < outLen; ++j) {
					output[outOff + j] = tempOutput[j];
				}

			}
			bufferedLen = 0;
			pendingBlockBytes = 8;
			if (mode != MODE_ECB) {
				((FeedbackCipher) engine).reset();
			}

			if (!decrypting && this.buffer != null) {
				cleanData[nClean++] = this.buffer;
			}
			return outLen;
		} finally {
			if (cleanData != null) {
				for (int i = 0; i < nClean; i++) {
					Arrays.fill(cleanData[i], (byte) 0x00);
				}
			}
		}
	}

	/**
	 * This method executes ciphering
	 * @param  data        The data.
	 * @param  off         The offset of the start of the data in 'data'.
	 * @param  output      The result data.
	 * @param  outOff      The offset of the start of 'output'.
	 * @param  len         The length of the data.
	 * @exception          IllegalBlockSizeException
	 */
	private int processBlocks(byte[] data, int off, byte[] output,
			int outOff, int len)
			throws IllegalBlockSizeException {
		//nothing to process
		if (data == null || len == 0) {
			return 0;
		}

		//modes other than CFB, OFB, CTS and CTR need whole blocks
		if (mode != MODE_CFB && mode != MODE_OFB
				&& mode != MODE_CTS && mode != MODE_CTR
				&& len % blockSize != 0) {
			if (padding != null) {
				throw new IllegalBlockSizeException(
						messages[35] + blockSize
								+ messages[36]);
			} else {
				throw new IllegalBlockSizeException(
						messages[34] + blockSize
								+ messages[36]);
			}
		}
		if (decrypting) {
			engine.decryptFinal(data, off, len, output, outOff);
		} else {
			engine.encryptFinal(data, off, len, output, outOff);
		}
		return len;
	}

	/**
	 * Returns the DES key size in bits.
	 * @param  key                   The Key.
	 * @return                       DES key size.
	 */
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if (key.getEncoded().length != 8) {
			throw new InvalidKeyException();
		}
		return 56;
	}

	@Override
	protected byte[] engineWrap(Key key)
			throws IllegalBlockSizeException, InvalidKeyException {
		byte[] ret = null;
		try {
			byte[] k = key.getEncoded();
			if (k == null || k.length == 0) {
				throw new InvalidKeyException(messages[2]);
			}
			ret = engineDoFinal(k, 0, k.length);
		} catch (BadPaddingException bpe) {}
		return ret;
	}

	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		Key ret = null;
		byte[] k = null;
		try {
			k = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException bpe) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException ibse) {
			throw new InvalidKeyException();
		}
		switch (wrappedKeyType) {
		case Cipher.PRIVATE_KEY:
			ret = ConstructKeys.decodePrivateKey(k, wrappedKeyAlgorithm);
			break;
		case Cipher.PUBLIC_KEY:
			ret = ConstructKeys.decodePublicKey(k, wrappedKeyAlgorithm);
			break;
		case Cipher.SECRET_KEY:
			ret = ConstructKeys.decodeSecretKey(k, wrappedKeyAlgorithm);
			break;
		default:
			break;
		}

		return ret;
	}


	//STATE VARIABLES
	private byte[] buffer = null;
	private int blockSize = 0;
	private int bufferedLen = 0;
	private int tailReserve = 0;
	protected int mode;
	private int pendingBlockBytes = 8;
	private Padding padding = null;
	private CipherEngine engine = null;
	private boolean decrypting = false;

	//Modes of operation supported
	protected static final int MODE_ECB = 0;
	protected static final int MODE_CBC = 1;
	protected static final int MODE_CFB = 2;
	protected static final int MODE_OFB = 3;
	protected static final int MODE_PCBC = 4;
	protected static final int MODE_CTS = 5;
	private static final int MODE_CTR = 6;

	private static final int FORCED_KEY_BLOCK_SIZE = 8;
	protected DESCore core;

	private static final String[] messages;

	// messages are stored XOR-masked
	static {
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "" };
		messages = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
				case 0:
					mask = 46;
					break;
				case 1:
					mask = 110;
					break;
				case 2:
					mask = 36;
					break;
				case 3:
					mask = 27;
					break;
				default:
					mask = 114;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			messages[index] = new String(chars).intern();
		}
	}
}

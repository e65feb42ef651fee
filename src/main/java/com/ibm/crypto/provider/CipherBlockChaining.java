package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CipherBlockChaining extends CipherEngine
                          implements FeedbackCipher
{
	private static final String feedbackName;

    private byte [] iv = null;
    
    // The feedback register is used internally to implement feedback.
    protected byte [] feedbackRegister;
    
    protected CipherEngine underlyingCipher;
    // The block size here is the block size of the underlying cipher.
    // It gets set in setCipher.
    protected int blockSize = -1; 
    // Buffer in which to stash cleartext before encryption, or ciphertext
    // before decryption.  Avoids allocating it each and every time.
    protected byte [] blockBuffer;

    private static final String[] strings = new String[4];
    static {
        feedbackName = decode("");
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
    }

    /** Decodes a string constant by XOR-ing each character with a repeating key. */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
        
    void setCipher(CipherEngine c) throws NoSuchAlgorithmException {
		// NOTE: The setCipher() method must be called before init()!
		// The block size used here is the block size of the underlying cipher.
        if (c == null || (blockSize = c.getBlockSize()) <= 0) {
            throw new NoSuchAlgorithmException(strings[3]);
        }
        underlyingCipher = c;
        blockBuffer = new byte[blockSize];
        feedbackRegister = new byte[blockSize];
    }
    
    @Override
    public String getFeedback(){
        return feedbackName;
    }

    // The block size is the one of the underlying cipher, set in setCipher.
    @Override
    int getBlockSize() {
        return blockSize;
    }
    
    @Override
    public byte[] getIV() {
    	return iv;
    }

    @Override
    void initWithKey(Key k) throws InvalidKeyException {
        underlyingCipher.initWithKey(k); // will throw InvalidKeyException

        // Generate a random default IV
        java.security.SecureRandom rand = null;
    	try {
    		rand = java.security.SecureRandom.getInstance(strings[0]);
    	}
    	catch(NoSuchAlgorithmException nsae) {
    	    rand = new java.security.SecureRandom();
    	}	

        iv = new byte[blockSize];
        rand.nextBytes(iv);
        
        // Prepare our feedback register
        System.arraycopy(iv,0,feedbackRegister,0,blockSize);
    }

    @Override
    void initWithParams(Key k, AlgorithmParameterSpec p) throws InvalidKeyException,InvalidAlgorithmParameterException {
        underlyingCipher.initWithKey(k); // will throw InvalidKeyException
        if (p == null || !(p instanceof IvParameterSpec)) {        
            throw new InvalidAlgorithmParameterException(strings[1]);
        }
        
        iv = ((IvParameterSpec)p).getIV();

	if (iv == null || iv.length != 8) {
		throw new InvalidAlgorithmParameterException(strings[2]);
	}
	
        // Prepare our feedback register
        System.arraycopy(iv,0,feedbackRegister,0,blockSize);
    }
    
    @Override
    public void reset() {
		System.arraycopy(iv,0,feedbackRegister,0,this.blockSize);
    }
    
    @Override
    void encrypt(byte [] in,int in_offset,
    int amt_to_encrypt,byte [] out,int out_offset) throws IllegalBlockSizeException {
        int remaining = in_offset + amt_to_encrypt;

        if(underlyingCipher instanceof DESCore){
                // The DES core chains the blocks itself.
                ((DESCore)underlyingCipher).cryptBlocks(true,in,in_offset,amt_to_encrypt,out,out_offset,feedbackRegister);

        }else{
            while(in_offset < remaining){
                // XOR the input block with the feedback register
        	    for(int j=0;j<this.blockSize; j++) {
                	blockBuffer[j] = (byte) (in[in_offset+j] ^ feedbackRegister[j]);
        	    }

                // Encrypt the intermediate block into the output
		        underlyingCipher.encrypt(blockBuffer,0,this.blockSize,out,out_offset);

                // The ciphertext block becomes the next feedback value
		        System.arraycopy(out,out_offset,feedbackRegister,0,this.blockSize);

                in_offset+=this.blockSize;
                out_offset+=this.blockSize;
            }
        }
    }

    @Override
    void decrypt(byte [] in,int in_offset,
    int amt_to_decrypt,byte [] out,int out_offset) throws IllegalBlockSizeException {
        byte [] in_ptr = in;
        // Keep a copy of the input when the output overwrites it in place
        if(in == out && in_offset >= out_offset && in_offset - out_offset < this.blockSize) {
            in_ptr = in.clone();
        }
        int endIn = in_offset + amt_to_decrypt;

        // We have to perform normal deciphering if someone plugs in a different cipher
        if(underlyingCipher instanceof DESCore){
	    ((DESCore)underlyingCipher).cryptBlocks(false,in,in_offset,amt_to_decrypt,out,out_offset,feedbackRegister);
        }
	else {
		while(in_offset < endIn){
			// Apply the block cipher to the ciphertext block
			underlyingCipher.decrypt(in,in_offset,this.blockSize,blockBuffer,0);

			// XOR the cipher output with the feedback register
		        for(int j=0;j<this.blockSize; j++) {
                		out[j+out_offset] = (byte) (blockBuffer[j] ^ feedbackRegister[j]);
			} 

			// The ciphertext block becomes the next feedback value
			if(in_ptr == in)
				System.arraycopy(in,in_offset,feedbackRegister,0,this.blockSize);
			else
				System.arraycopy(in_ptr,in_offset,feedbackRegister,0,this.blockSize);

			in_offset+=this.blockSize;
			out_offset+=this.blockSize;
		}
        }
    }
}

package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CipherBlockChainingParams extends CipherEngine
                          implements FeedbackCipher
{
	private static final String feedbackName;

    private byte [] iv = null;
    
    // The feedback register is used internally to implement feedback.
    protected byte [] feedbackRegister;
    
    // Buffer in which to stash cleartext before encryption, or ciphertext
    // before decryption.  Avoids allocating it each and every time.
    private byte [] blockBuffer;

    protected CipherEngine underlyingCipher;
    // The block size here is the block size of the underlying cipher.
    // It gets set in setCipher.
    protected int blockSize = -1; 

    private static final String[] strings = new String[6];
    static {
        feedbackName = decode("");
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
    }

    /** Decodes a string constant by XOR-ing each character with a repeating key. */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 82;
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
            throw new NoSuchAlgorithmException(strings[5]);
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
    public byte [] getIV() {
    	return iv;
    }

    @Override
    void initWithKey(Key k) throws InvalidKeyException {
        underlyingCipher.initWithKey(k); // init our cipher, doing key validity checking
        
        // Get PRNG used to generate the default IV:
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
        if (p != null && (p instanceof IvParameterSpec)) {        
        	iv = ((IvParameterSpec)p).getIV();
        	
        	if (iv == null || (iv.length != 8 && iv.length != 16) ||
				iv.length != blockSize){
            throw new InvalidAlgorithmParameterException(strings[3]+blockSize+strings[2]);
        	}
        	else {
        		// Prepare our feedback register
        		System.arraycopy(iv,0,feedbackRegister,0,blockSize);
			// Initialize the underlying cipher with the key
			underlyingCipher.initWithKey(k);
        	}
        } else if (p != null && (p instanceof RC5ParameterSpec)) {
        	iv = ((RC5ParameterSpec) p).getIV();
        	if (iv == null || iv.length != 8){
            	throw new InvalidAlgorithmParameterException(strings[1]);
        	}
		else{
        		// Prepare our feedback register
        		System.arraycopy(iv,0,feedbackRegister,0,blockSize);
			// Let the underlying cipher initialize itself from the RC5 spec
			underlyingCipher.initWithParams(k,p);
		}
        } else if (p != null && (p instanceof RC2ParameterSpec)) {
        	
        	iv = ((RC2ParameterSpec) p).getIV();
        	if (iv == null || iv.length != 8){
            	throw new InvalidAlgorithmParameterException(strings[1]);

        	}
		else{
        		// Prepare our feedback register
        		System.arraycopy(iv,0,feedbackRegister,0,blockSize);
			// Let the underlying cipher initialize itself from the RC2 spec
			underlyingCipher.initWithParams(k,p);
		}
       	} else {
            // Unrecognized parameter specs are rejected.
            throw new InvalidAlgorithmParameterException(strings[4]);
        }	
    }
    
    @Override
    public void reset() {
		System.arraycopy(iv,0,feedbackRegister,0,blockSize);
    }
    
    @Override
    void encrypt(byte [] in,int in_offset,int amt_to_encrypt,
        byte [] out,int out_offset) throws IllegalBlockSizeException
    {
    	int remaining = in_offset + amt_to_encrypt;

    	if(underlyingCipher instanceof DESCore){
        	// The DES core chains the blocks itself.
        	((DESCore)underlyingCipher).cryptBlocks(true,in,in_offset,
                    amt_to_encrypt,out,out_offset,feedbackRegister);
    	} else {
        	while(in_offset < remaining){
			
		// XOR the IV (the first time) or the previous ciphertext
		// block (the remaining times) with the input block
        		for(int j=0;j<this.blockSize; j++) {
                		blockBuffer[j] = (byte) (in[in_offset+j] ^ feedbackRegister[j]);
        		}
    
        		// Encrypt the intermediate block into the output
        		underlyingCipher.encrypt(blockBuffer,0,this.blockSize,out,out_offset);
        		
        		// The ciphertext block becomes the next feedback value
        		System.arraycopy(out,out_offset,feedbackRegister,0,this.blockSize);
    
			// Proceed to the next block
			in_offset+=this.blockSize;
       			out_offset+=this.blockSize;
        	}

        }
    }
    
    @Override
    void decrypt(byte [] in,int in_offset,
        int amt_to_decrypt,byte [] out,int out_offset)
        throws IllegalBlockSizeException
    {
        byte [] in_ptr = in;
        // Keep a copy of the input when the output overwrites it in place
        if(in == out && in_offset >= out_offset && in_offset - out_offset < this.blockSize) {
            in_ptr = in.clone();
        }
	
	int remaining = in_offset + amt_to_decrypt;
	
	// We have to perform normal deciphering if someone plugs in a different cipher
	if(underlyingCipher instanceof DESCore){
		((DESCore)underlyingCipher).cryptBlocks(false,in,in_offset,amt_to_decrypt,out,out_offset,feedbackRegister);

	}else{
		while(in_offset < remaining){
			// Apply the block cipher to the ciphertext block
			underlyingCipher.decrypt(in,in_offset,
			this.blockSize,blockBuffer,0);

	// XOR the output block of the block cipher and the
	// feedback register to get the plaintext.
			for(int j=0;j<this.blockSize; j++) {
                		out[j+out_offset] = (byte) (blockBuffer[j] ^ feedbackRegister[j]);
			} 

	// Set our feedback register to the previous cipher text block 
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

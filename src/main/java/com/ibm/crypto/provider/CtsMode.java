package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;

final
class CtsMode
extends CipherBlockChainingParams {



//--------------------------Constructor----------

    CtsMode(CipherEngine cipherEngine)
      throws NoSuchAlgorithmException {

        setCipher(cipherEngine);
    }

    // ----------------------------------





	private static final String feedbackMode;

	private static final String blockSizeError;
static{
        blockSizeError= decodeString("");
        feedbackMode= decodeString("");
}

    // xor decoding of the static strings
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public String getFeedback() {
        return feedbackMode;
    }

/**
 * cts final encryption
 *
 * @param input byte[]
        Indata to encrypt.

	@param inputOffset int
		Start index into indata.

	@param inLen int
	        Length of indata.

	@param output byte[]
        	Encrypted data output area.

	@param outputOffset int
	        Start index into the output area.

 * @exception IllegalBlockSizeException thrown if inLen is less than the block size
 */

    @Override
    void encryptFinal(byte[] input, int inputOffset, int inLen,
        byte[] output, int outputOffset) throws IllegalBlockSizeException {

        if (inLen < blockSize){ throw new IllegalBlockSizeException(blockSizeError); }
        if (inLen == blockSize){ encrypt(input, inputOffset, inLen,
                                     output, outputOffset);
            return;
        }

            int remainder= inLen % blockSize;

//------encrypt final two blocks------
	if (remainder == 0){ //swap final cipher blocks
		encrypt(input, inputOffset,inLen, output, outputOffset);
		int offset1=outputOffset + inLen -blockSize;
		int offset2=offset1 - blockSize;
		byte[] save=new byte[blockSize];
		System.arraycopy(output,offset1, save,0, blockSize);
		System.arraycopy(output,offset2,output, offset1, blockSize);
		System.arraycopy(save,0,output, offset2, blockSize);


	}else{
//-----enc all but last complete block plus tail---------

	    int encLen= inLen - (remainder + blockSize);
	    if (encLen > 0){
		encrypt(input, inputOffset, encLen, output, outputOffset);
		inputOffset+=encLen; outputOffset+=encLen;
	    }
//------save and encrypt next to last complete block
	    byte[] block= new byte[blockSize];
	    for (int i= 0; i < blockSize; i++){
	    	block[i]= (byte)(input[inputOffset + i] ^ feedbackRegister[i]);
	    }

	    byte[] endBlock= new byte[blockSize];
	    underlyingCipher.encrypt(block, 0, blockSize, endBlock, 0);
//-------place the first remainder bytes of endBlock in Output
	    System.arraycopy(endBlock,0, output, outputOffset + blockSize,
	     	remainder);
//--------XOR endBlock with indata in last partial block

	    for (int i= 0; i < remainder; i++){
		endBlock[i]= (byte)(input[inputOffset + blockSize + i] ^
			endBlock[i]);
	    }

	    underlyingCipher.encrypt(endBlock, 0, blockSize, output, outputOffset
		);
        }
    }


/**
 * cts final decryption
 *
 * @param input byte[]
        Indata to decrypt.

	@param inputOffset int
		Start index into indata.

	@param inLen int
	        Length of indata.

	@param output byte[]
        	Decrypted data output area.

	@param outputOffset int
	        Start index into the output area.

 * @exception IllegalBlockSizeException thrown if inLen is less than the block size
 */

@Override
void decryptFinal(byte[] input, int inputOffset, int inLen,
  byte[] output, int outputOffset)
  throws IllegalBlockSizeException {
      if (inLen < blockSize){ throw new IllegalBlockSizeException(blockSizeError); }
      if (inLen == blockSize){ decrypt(input, inputOffset, inLen,
        	output, outputOffset);
        return;
       }

   int remainder= inLen % blockSize;
   if (remainder == 0){
      	int offset1= inputOffset + inLen - blockSize;
      	int offset2= inputOffset + inLen - (2 * blockSize);
	byte[] save= new byte[2*blockSize];
      	System.arraycopy(input, offset1, save, 0, blockSize);
       	System.arraycopy(input,offset2, save, blockSize, blockSize);
       	int len= inLen-(2 * blockSize);
        decrypt(input,inputOffset,len,output, outputOffset);
	len= 2 * blockSize;
      	decrypt(save,0,len, output, outputOffset+inLen-(2 * blockSize));
      }else{
	int decLen= inLen - (remainder + blockSize);
        if (decLen > 0){
          decrypt(input, inputOffset, decLen, output, outputOffset);
          inputOffset+=decLen; outputOffset+=decLen;
        }

        byte[] tmpBlock= new byte[blockSize];
        underlyingCipher.decrypt(input, inputOffset, blockSize, tmpBlock, 0);
        for (int i= 0; i < remainder; i++){ //xor the tail with the decrypted block
           output[outputOffset + blockSize + i]= (byte)
	       (input[inputOffset + blockSize + i] ^ tmpBlock[i]);
           }

      System.arraycopy(input, inputOffset + blockSize, tmpBlock, 0, remainder
      );
      underlyingCipher.decrypt(tmpBlock, 0, blockSize, output, outputOffset);

      for (int i= 0; i < blockSize; i++) {//xor the decrypted block with the chaining block
           output[outputOffset + i]= (byte)(output[outputOffset + i] ^ feedbackRegister[i]
           	);
	 }
    }
}


}

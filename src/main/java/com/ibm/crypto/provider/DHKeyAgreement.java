package com.ibm.crypto.provider;

import com.ibm.security.util.KeyUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the Diffie-Hellman key agreement protocol between
 * two parties.
 **/
 

public final class DHKeyAgreement extends KeyAgreementSpi implements KeyAgreementMarker {

    
    // true once a phase has supplied the other party's public value
    // and the secret can be generated
    private boolean agreed = false;
    
    // the prime
    private BigInteger prime = null;
    
    // the generator
    private BigInteger generator = null;

    // the private value
    private BigInteger privateKey;

    // the public value
    private BigInteger publicKey;

    // encoded message and algorithm strings, decoded when the class is loaded
    private static final String[] strings;

    /**
     * Fails unless the provider accepts this class.
     */
    public DHKeyAgreement() {
       if (!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(strings[3]);
    }



    /**
     * Initializes this key agreement with a key and a source of randomness.
     * The given key is required to contain all the algorithm parameters required for this key agreement.
     *
     * @param key The party's private information.
     * @param random The source of randomness.
     *
     * @exception InvalidKeyException if the given key is inappropriate for this key agreement, e.g., is of the wrong type or has an incompatible algorithm type.
     **/
    protected void engineInit(Key key, java.security.SecureRandom random) throws InvalidKeyException {
        try {
            engineInit(key, null, random);
        } catch (InvalidAlgorithmParameterException e) {
        }
    }



    /**
     * Initializes this key agreement with a key, a set of algorithm parameters, and a source of randomness.
     *
     * @param key The party's private information.
     * @param params The key agreement parameters.
     * @param random The source of randomness.
     *
     * @exception InvalidKeyException if the given key is inappropriate for this key agreement, e.g., is of the wrong type or has an incompatible algorithm type.
     * @exception InvalidAlgorithmParameterException if the given parameters are inappropriate for this key agreement.
     **/
    protected void engineInit(Key key, AlgorithmParameterSpec params, java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
        {

        // reset all instance variables
        agreed = false;
        prime = null;
        generator = null;

        if (params != null && !(params instanceof DHParameterSpec))
            throw new InvalidAlgorithmParameterException(strings[17]);

        if (!(key instanceof javax.crypto.interfaces.DHPrivateKey))
            throw new InvalidKeyException(strings[19]);

        javax.crypto.interfaces.DHPrivateKey key_ = (javax.crypto.interfaces.DHPrivateKey) key;

        if (params != null) {
            prime = ((DHParameterSpec) params).getP();
            generator = ((DHParameterSpec) params).getG();
        }

        BigInteger prime_ = key_.getParams().getP();
        BigInteger generator_ = key_.getParams().getG();

        // if prime of g in the AlgorithmParameterSpec are specified, these
        // prime and g values must match the prime and g values
        if (prime != null && prime_ != null && !prime.equals(prime_))
            throw new InvalidKeyException(strings[0]);
        if (generator != null && generator_ != null && !generator.equals(generator_))
            throw new InvalidKeyException(strings[0]);

        // if neither prime or g are in the appropiate params field
        // then they must be specified in the Key object
        if ( (prime == null && prime_ == null) || (generator == null && generator_ == null) )
            throw new InvalidKeyException(strings[18]);

        prime = prime_;
        generator = generator_;

        privateKey = key_.getX();
        }



    /**
     * Executes the next phase of this key agreement with the given key that was received from one of the other parties involved in this key agreement.
     *
     * @param key The key for this phase.
     * @param last Flag which indicates whether or not this is the last phase of this key agreement.
     *
     * @return If this is not the last phase, the intermediate key resulting from the execution of the phase; otherwise null.
     *
     * @exception InvalidKeyException if the given key is inappropriate for this phase.
     * @exception IllegalStateException if this key agreement has not been initialized.
     **/
    protected Key engineDoPhase(Key key, boolean lastPhase)
        throws InvalidKeyException, IllegalStateException {
        if (!(key instanceof javax.crypto.interfaces.DHPublicKey))
            throw new InvalidKeyException(DHKeyAgreement.strings[2]);

        javax.crypto.interfaces.DHPublicKey key_ = (javax.crypto.interfaces.DHPublicKey) key;
        // the next phase can only complete successfully if the first phase
        // completed successfully
        if (prime == null || generator == null)
            throw new IllegalStateException(DHKeyAgreement.strings[1]);
    
        // if the prime or generaotr in the AlgorithmParameterSpec don't match
        // the prime or g values in the key, throw an exception
        //
        BigInteger prime_ = key_.getParams().getP();
        BigInteger generator_ = key_.getParams().getG();

        if (prime_ != null && !prime.equals(prime_)) 
          throw new InvalidKeyException(DHKeyAgreement.strings[0]);
        if (generator_ != null && !generator.equals(generator_)) 
          throw new InvalidKeyException(DHKeyAgreement.strings[0]);

        KeyUtil.validate(key_);

        publicKey = key_.getY();
        agreed = true;

        if (!lastPhase) {
          byte tmp[] = engineGenerateSecret();
          return new DHPublicKey(new java.math.BigInteger(1, tmp), prime, generator);
        }
        return null;
    }




    /**
     * Generates the shared secret.
     *
     * @return the new buffer with the shared secret
     *
     * @exception IllegalStateException if this key agreement has not been completed yet
     **/
    protected byte[] engineGenerateSecret() throws IllegalStateException {

        if (!agreed) 
          throw new IllegalStateException(strings[4]);

        // set the state back to not agreed for the next operation
        agreed = false;

        BigInteger prime = this.prime;

        // creates the shared secret
        int size = (prime.bitLength() + 7) >>> 3;

        // BigInteger.toByteArray() returns array containing the minimum number of bytes
        // needed to hold the value plus one byte (sign).  The DH key agrement
        // algorithm states that the shared secret generated will be the same as
        // the other party's shared secret (plus padding if the bitlenght is not a multiple
        // of 8.  Removing the sign byte insures that the result will be the same.
        byte[] sharedSecret = publicKey.modPow(privateKey, prime).toByteArray();

        // if array is of the minimum size needed
        if (sharedSecret.length == size)
            return sharedSecret;

        // otherwise add padding if necessary
        byte[] newArray = new byte[size]; 
        // array is actually smaller then required size
        if (sharedSecret.length < size) {
            System.arraycopy(sharedSecret, 0, newArray, size - sharedSecret.length, sharedSecret.length);
        }
        // if array is larger then expected size because sign bit!!!
        else {
           if ((sharedSecret.length == size+1) && (sharedSecret[0] == 0) ) 
              System.arraycopy(sharedSecret, 1, newArray, 0, size);
           else 
              throw new ProviderException(strings[5]);
        } 
        return newArray;
    }




    /**
     * Generates the shared secret, and places it into the buffer sharedSecret, beginning at offset inclusive.
     *
     * @param sharedSecret The buffer for the shared secret
     * @param offset The offset
     *
     * @return the number of bytes placed into sharedSecret
     *
     * @exception IllegalStateException if this key agreement has not been completed yet
     * @exception ShortBufferException if the given output buffer is too small to hold the secret
     **/
    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
        if (!agreed)
          throw new IllegalStateException(strings[4]);

        if (sharedSecret == null) 
          throw new ShortBufferException(strings[15]);

        byte[] secret = engineGenerateSecret(); 
        if (sharedSecret.length-offset < secret.length) {
            agreed = true;
            throw new ShortBufferException(strings[16]);
        }
        System.arraycopy(secret, 0, sharedSecret, offset, secret.length);          // return length of secret
        return secret.length;
    }



    /**
     * Generates the shared secret, and returns it as a secret key object of the requested algorithm.
     *
     * @param algorithm the requested secret-key algorithm
     *
     * @return the shared secret key
     *
     * @exception IllegalStateException if this key agreement has not been completed yet
     * @exception NoSuchAlgorithmException if the specified secret-key algorithm is not available
     * @exception InvalidKeyException if the shared secret-key material cannot be used to generate a secret key of the specified algorithm
     **/
    protected SecretKey engineGenerateSecret(String algorithm)
          throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {

        if (algorithm == null)
          throw new NoSuchAlgorithmException(strings[12]);

        SecretKey result;

        byte secret[] = engineGenerateSecret();

        if (algorithm.equalsIgnoreCase(strings[10])) {
          result = new DESKey(secret);
        } 
        else if (algorithm.equalsIgnoreCase(strings[8]) || algorithm.equalsIgnoreCase(strings[9])) {
          result = new DESedeKey(secret);
        } 
        else if (algorithm.equalsIgnoreCase(strings[14])) {
          int length = (secret.length < 56) ? secret.length : 56;
          result = new SecretKeySpec(secret, 0, length, strings[14]);
        }
        else if (algorithm.equalsIgnoreCase(strings[6])) {
          int length = secret.length;
          int lengthAES = AESConstants.AES_KEYSIZES.length;

          result = null;
          for (int i=lengthAES-1; result==null && i>=0; i--) {
            if (length >= AESConstants.AES_KEYSIZES[i]) {
              length = AESConstants.AES_KEYSIZES[i];
              result = new SecretKeySpec(secret, 0, length, strings[6]);
            }
          }

          if (result==null) {
            throw new InvalidKeyException(strings[13]);
          }
        }
        else if (algorithm.equals(strings[11])) {
          result = new SecretKeySpec(com.ibm.security.util.KeyUtil.trimZeroes(secret), strings[11]);
        } else {
          throw new NoSuchAlgorithmException(strings[7] + algorithm);
        }

        return result;
    }


    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0: key = 53; break;
                    case 1: key = 12; break;
                    case 2: key = 61; break;
                    case 3: key = 68; break;
                    default: key = 94;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

}

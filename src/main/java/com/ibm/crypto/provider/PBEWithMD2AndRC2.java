/*
 * Derives an RC2 key and IV from a password-style key plus salt by repeated hashing, then hands
 * all block work to a wrapped RC2 cipher. The init overloads share one path: the key and
 * algorithm-parameter overloads funnel into the spec-based engineInit, which fixes the salt and
 * iteration count, derives the key, and initializes the RC2 cipher. Update, doFinal, wrap and
 * unwrap only forward to that cipher, so they need a prior init. Every message and name used here
 * comes from a string table filled once in the static initializer.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD2AndRC2 extends CipherSpi {

   /**
    * Inner RC2 engine that does all encryption; built once in the constructor and re-keyed by each
    * init.
    */
   protected RC2 cipher;
   /**
    * Salt from the last init; it stays null until then, which is how engineGetParameters tells
    * that no init has happened.
    */
   protected byte[] salt;
   /**
    * Starts at 10 and changes only when an init supplies a PBEParameterSpec, so a later init
    * without parameters reuses the count from any earlier one.
    */
   protected int iterationCount = 10;
   /**
    * Message and algorithm names, indexed by position; filled by the static initializer before any
    * instance exists.
    */
   private static final String[] strings;


   /**
    * Throws a SecurityException if the provider's integrity check on this class fails; otherwise
    * it builds the inner cipher from table entries 10 and 8, the same entries the mode and padding
    * setters accept.
    */
   public PBEWithMD2AndRC2() throws NoSuchAlgorithmException, NoSuchPaddingException {
      if(!IBMJCE.verifySelfIntegrity(this.getClass())) {
         throw new SecurityException(strings[9]);
      } else {
         this.cipher = new RC2(strings[10], strings[8]);
      }
   }

   protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      // Null or the mode the inner cipher already uses is accepted without change, and any other
      // mode is rejected.
      if(mode != null && !mode.equalsIgnoreCase(strings[10])) {
         throw new NoSuchAlgorithmException(strings[13] + mode);
      }
   }

   protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      // Like engineSetMode: only null or the padding name given to the inner cipher passes.
      if(padding != null && !padding.equalsIgnoreCase(strings[8])) {
         throw new NoSuchPaddingException(strings[11] + padding);
      }
   }

   protected int engineGetBlockSize() {
      return this.cipher.engineGetBlockSize();
   }

   protected int engineGetOutputSize(int inputLen) {
      return this.cipher.engineGetOutputSize(inputLen);
   }

   protected byte[] engineGetIV() {
      return this.cipher.engineGetIV();
   }

   protected AlgorithmParameters engineGetParameters() {
      AlgorithmParameters params = null;
      // Before any init there is no salt, so null is returned and no parameters object is built.
      if(this.salt == null) {
         return null;
      } else {
         PBEParameterSpec spec = new PBEParameterSpec(this.salt, this.iterationCount);

         try {
            params = AlgorithmParameters.getInstance(strings[15], strings[2]);
            params.init(spec);
            return params;
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[16]);
         } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(spec.getClass() + strings[14]);
         } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[17]);
         }
      }
   }

   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      // Decrypt and unwrap need the encryptor's salt and count, so they cannot proceed without
      // parameters; other modes go on with a freshly generated salt.
      if(opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
         try {
            this.engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
         } catch (InvalidAlgorithmParameterException e) {
            // The spec is null here, so the spec check cannot fail; the checked exception is still
            // rethrown unchecked.
            throw new RuntimeException(e.getMessage());
         }
      } else {
         throw new InvalidKeyException(strings[1]);
      }
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null) {
         throw new InvalidAlgorithmParameterException(strings[1]);
      } else {
         try {
            int round;
            // The key algorithm is compared upper-cased by prefix, so any case of a name that
            // starts with table entry 5 passes.
            if(key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[5])) {
               throw new InvalidKeyException(strings[0]);
            }

            if(params == null) {
               // Without parameters, 8 random salt bytes are drawn, so random must be non-null on
               // this path.
               this.salt = new byte[8];
               random.nextBytes(this.salt);
            } else {
               if(!(params instanceof PBEParameterSpec)) {
                  throw new InvalidAlgorithmParameterException(strings[4]);
               }

               this.salt = ((PBEParameterSpec)params).getSalt();
               // Only an 8-byte salt is accepted, matching the length generated above.
               if(this.salt.length != 8) {
                  throw new InvalidAlgorithmParameterException(strings[6]);
               }

               this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }

            // The key's encoded bytes followed by the salt form the first hash input; e.g. a
            // 5-byte key and 8-byte salt give a 13-byte buffer.
            byte[] derived = key.getEncoded();
            byte[] keyAndSalt = new byte[derived.length + this.salt.length];
            System.arraycopy(derived, 0, keyAndSalt, 0, derived.length);
            // The raw key bytes are zeroed as soon as they have been copied.
            Arrays.fill(derived, (byte)0);
            System.arraycopy(this.salt, 0, keyAndSalt, derived.length, this.salt.length);
            MessageDigest digest = MessageDigest.getInstance(strings[3], strings[2]);
            derived = keyAndSalt;

            // Each round hashes the previous round's output, so with the default count of 10 the
            // digest runs ten times and the result has the digest's length.
            for(round = 0; round < this.iterationCount; ++round) {
               digest.update(derived);
               derived = digest.digest();
            }

            Arrays.fill(keyAndSalt, (byte)0);
            // The whole final digest becomes the RC2 key, and bytes 8 to 15 of that same digest
            // become the IV, so the digest must be at least 16 bytes long.
            RC2SecretKey rc2Key = new RC2SecretKey(derived);
            IvParameterSpec iv = new IvParameterSpec(derived, 8, 8);
            this.cipher.engineInit(opmode, rc2Key, iv, random);
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
         } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
         }
      }
   }

   /**
    * Pulls a PBEParameterSpec out of the parameters object and delegates; null parameters pass
    * through as a null spec.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      PBEParameterSpec spec = null;

      try {
         if(params != null) {
            spec = params.getParameterSpec(PBEParameterSpec.class);
         }

         this.engineInit(opmode, key, spec, random);
      } catch (InvalidParameterSpecException e) {
         // Parameters that cannot give a PBEParameterSpec are reported as an invalid parameter
         // error.
         throw new InvalidAlgorithmParameterException(strings[7]);
      }
   }

   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      return this.cipher.engineUpdate(input, inputOffset, inputLen);
   }

   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
   }

   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
      return this.cipher.engineDoFinal(input, inputOffset, inputLen);
   }

   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
   }

   /**
    * Returns 128 for every key, without looking at it.
    */
   protected int engineGetKeySize(Key key) throws InvalidKeyException {
      return 128;
   }

   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      byte[] wrapped = null;

      try {
         byte[] encoded = key.getEncoded();
         // Keys with no encoding or an empty encoding cannot be wrapped.
         if(encoded == null || encoded.length == 0) {
            throw new InvalidKeyException(strings[12]);
         }

         // Wrapping is a single doFinal over the key's encoded bytes with the inner cipher.
         wrapped = this.engineDoFinal(encoded, 0, encoded.length);
      } catch (BadPaddingException e) {
      }

      return wrapped;
   }

   protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
      Key key = null;
      byte[] encoded = null;

      try {
         // Padding and block-size errors while decrypting both surface as an InvalidKeyException
         // with no message.
         encoded = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } catch (BadPaddingException e) {
         throw new InvalidKeyException();
      } catch (IllegalBlockSizeException e) {
         throw new InvalidKeyException();
      }

      // The decrypted bytes are rebuilt by key type; any other type leaves the result null.
      switch(keyType) {
      case Cipher.PUBLIC_KEY:
         key = ConstructKeys.decodePublicKey(encoded, algorithm);
         break;
      case Cipher.PRIVATE_KEY:
         key = ConstructKeys.decodePrivateKey(encoded, algorithm);
         break;
      case Cipher.SECRET_KEY:
         key = ConstructKeys.decodeSecretKey(encoded, algorithm);
      }

      return key;
   }

   static {
      // Fills 18 slots, one per pass of the loop below, from slot 0 up to slot 17.
      String[] table = new String[18];
      int index = 0;
      String encoded = "";
      // State -1 marks the first pass, which writes slot 0; each later state writes the current
      // slot and moves index and state on by one.
      int state = -1;

      decode:
      while(true) {
         char[] chars = encoded.toCharArray();

         for(int pos = 0; pos < chars.length; ++pos) {
            int mask;
            // Each char is XORed with one of five masks chosen by its position mod 5; e.g.
            // position 7 gives 7 % 5 = 2, so mask 121.
            switch(pos % 5) {
            case 0:
               mask = 40;
               break;
            case 1:
               mask = 108;
               break;
            case 2:
               mask = 121;
               break;
            case 3:
               mask = 30;
               break;
            default:
               mask = 16;
            }

            chars[pos] = (char)(chars[pos] ^ mask);
         }

         // Interning makes each table entry the same String instance as an equal literal or other
         // interned string.
         String decoded = (new String(chars)).intern();
         switch(state) {
         case 0:
            table[index] = decoded;
            index = 2;
            encoded = "";
            state = 1;
            break;
         case 1:
            table[index] = decoded;
            index = 3;
            encoded = "";
            state = 2;
            break;
         case 2:
            table[index] = decoded;
            index = 4;
            encoded = "";
            state = 3;
            break;
         case 3:
            table[index] = decoded;
            index = 5;
            encoded = "";
            state = 4;
            break;
         case 4:
            table[index] = decoded;
            index = 6;
            encoded = "";
            state = 5;
            break;
         case 5:
            table[index] = decoded;
            index = 7;
            encoded = "";
            state = 6;
            break;
         case 6:
            table[index] = decoded;
            index = 8;
            encoded = "";
            state = 7;
            break;
         case 7:
            table[index] = decoded;
            index = 9;
            encoded = "";
            state = 8;
            break;
         case 8:
            table[index] = decoded;
            index = 10;
            encoded = "";
            state = 9;
            break;
         case 9:
            table[index] = decoded;
            index = 11;
            encoded = "";
            state = 10;
            break;
         case 10:
            table[index] = decoded;
            index = 12;
            encoded = "";
            state = 11;
            break;
         case 11:
            table[index] = decoded;
            index = 13;
            encoded = "";
            state = 12;
            break;
         case 12:
            table[index] = decoded;
            index = 14;
            encoded = "";
            state = 13;
            break;
         case 13:
            table[index] = decoded;
            index = 15;
            encoded = "";
            state = 14;
            break;
         case 14:
            table[index] = decoded;
            index = 16;
            encoded = "";
            state = 15;
            break;
         case 15:
            table[index] = decoded;
            index = 17;
            encoded = "";
            state = 16;
            break;
         case 16:
            // Slot 17 is the last slot, so this pass ends the loop.
            table[index] = decoded;
            break decode;
         default:
            // Handles only the first pass (state -1), which writes slot 0.
            table[index] = decoded;
            index = 1;
            encoded = "";
            state = 0;
         }
      }

      // Published only after all 18 slots are written, so later code sees a complete table.
      strings = table;
   }

}

/*
 * Runs elliptic-curve Diffie-Hellman key agreement. Init takes the local EC private key and
 * optional domain parameters, given either directly or by curve name. It checks that these agree
 * with the key's own parameters, then keeps the key's parameters and private scalar. Each doPhase
 * checks the peer's public key against those parameters, stores its point and marks one secret as
 * ready. Generating the secret multiplies the private scalar by the peer point. It returns the
 * x-coordinate as big-endian bytes padded to the field size, and consumes the ready flag. A
 * non-final phase consumes the secret at once to derive and return an intermediate public key.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.KeyUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ECDHKeyAgreement extends KeyAgreementSpi
implements KeyAgreementMarker
{
    /**
     * Set by engineDoPhase and cleared by engineInit and by each secret generation, so each phase
     * yields at most one secret.
     */
    private boolean secretReady = false;    
    /**
     * Assigned by engineInit's parameter argument, which is a local of the same name; this field
     * itself is never assigned.
     */
    private ECParameterSpec params; 
    private EllipticCurve curve 		= null;                
    private ECPoint generator 		= null;              
    private BigInteger order 		= null;                   
    /**
     * The domain parameters above, with this cofactor, come from the private key passed to
     * engineInit.
     */
    private int cofactor			= 1;					
    /**
     * Private scalar of the local key; the shared point is this value times the peer's point.
     */
    private BigInteger privateS; 				
    private ECPoint peerPublicPoint;
    private static final String[] strings;
    
    public ECDHKeyAgreement() {
        // Refuses to construct when IBMJCE.verifySelfIntegrity rejects this class.
        if( !IBMJCE.verifySelfIntegrity( this.getClass()) )
            throw new SecurityException( strings[8]);
    }
    
    protected Key engineDoPhase(Key key, boolean lastPhase)
    throws InvalidKeyException, IllegalStateException
    { 
    	EllipticCurve tmpcurve = null;                  
    	ECPoint tmpgenerator = null;               
    	BigInteger tmporder = null;                     
    	int tmpcofactor = 1;
    	
    	if( !(key instanceof java.security.interfaces.ECPublicKey) )   
            throw new InvalidKeyException(strings[2]);
        
        java.security.interfaces.ECPublicKey tmpkey = (java.security.interfaces.ECPublicKey) key;
       
        // The domain fields are set only by a successful engineInit; until then any phase is
        // rejected.
        if( curve == null || generator == null || order == null )   
            throw new IllegalStateException(strings[1]);
        
        tmpcurve = tmpkey.getParams().getCurve();
        tmpgenerator = tmpkey.getParams().getGenerator();
        tmporder = tmpkey.getParams().getOrder();
        tmpcofactor = tmpkey.getParams().getCofactor();
        
        // Null curve, generator or order in the peer's parameters skip their check, but the
        // cofactor is always compared.
        if((tmpcurve != null) && !curve.equals(tmpcurve))
            throw new InvalidKeyException(strings[0]);
        
        if((tmpgenerator != null) && !generator.equals(tmpgenerator))
            throw new InvalidKeyException(strings[0]);
            
        if((tmporder != null) && !order.equals(tmporder))
            throw new InvalidKeyException(strings[0]);
        
        if(cofactor != tmpcofactor)
            throw new InvalidKeyException(strings[0]);
	
        // The peer key goes through KeyUtil.validate before its point is stored for use.
        KeyUtil.validate(tmpkey);
        
        peerPublicPoint = tmpkey.getW();
        secretReady = true;
        
        // For an intermediate phase, the secret bytes are read as an unsigned integer and
        // multiplied by the generator. This gives a public key on the same domain parameters.
        // Because generating the secret clears secretReady, a further doPhase is needed before
        // another secret can be produced.
        if(!lastPhase) {
            byte[] bytes = engineGenerateSecret();
            BigInteger s = new BigInteger(1, bytes);
            try {
            	ECPoint tmpPublicPoint = ECUtils.multiply(s, generator, curve );
            	ECParameterSpec tmpParams = new ECParameterSpec(curve, generator, order, cofactor);
            	return new ECPublicKey(tmpPublicPoint, tmpParams);
            } catch( InvalidParameterSpecException e) {
               throw new InvalidKeyException(strings[3]);
            }
        }
        else
            return null;
    }

    protected byte[] engineGenerateSecret()
    throws IllegalStateException
    { 
    	if(!secretReady) 
            throw new IllegalStateException(strings[9]);
        else
            secretReady = false;
        
        BigInteger order = this.order;
        // Shared point: private scalar times the peer's public point; only its x-coordinate
        // becomes the secret.
        ECPoint commonPrivatePoint = ECUtils.multiply(privateS, peerPublicPoint, curve);
        BigInteger t = commonPrivatePoint.getAffineX();
        byte[] rawsecret = t.toByteArray();
        
        // toByteArray adds a leading 0x00 sign byte when the bit length is a multiple of 8. For
        // example, x = 0x80FF gives {00, 80, FF}, which is stripped to {80, FF}. When x is zero,
        // {00} is stripped to an empty array and then padded to all zeros.
        if( (t.bitLength() % 8) == 0) {
            byte[] s = new byte[rawsecret.length - 1];    
            System.arraycopy(rawsecret, 1, s, 0, s.length);   
            rawsecret = s;
        }
        
       // Pad with Zeros if rawsecret.length < r_feildsize in bytes
        int field_size = (curve.getField().getFieldSize() + 7) / 8;
        // Left-pads to the field byte length, (bits + 7) / 8. A 256-bit field gives 32 bytes, so a
        // 31-byte x gets one leading zero.
        if(rawsecret.length < field_size) {
        	byte[] t_rawsecret = rawsecret;
        	rawsecret = new byte[field_size];
        	int i = 0;
        	for(; i < (field_size - t_rawsecret.length); i++) {
        		rawsecret[i] = 0;
        	}
        	System.arraycopy(t_rawsecret, 0, rawsecret, i, t_rawsecret.length);
             
        	// both branches return the padded secret
        	BigInteger T_Value = new BigInteger(t_rawsecret); 
        	BigInteger R_Value = new BigInteger(rawsecret);
        	if(T_Value.compareTo(R_Value) == 0)
        		return rawsecret;
        	else
        	return rawsecret;
        }
        else { 
        	return rawsecret;
        }
    }

    protected SecretKey engineGenerateSecret(String alg)
    throws IllegalStateException, NoSuchAlgorithmException,
    InvalidKeyException
    {
        // Checks for a null name before the secret is consumed.
        if (alg == null)
            throw new NoSuchAlgorithmException(strings[11]);
        
        byte[] rawsecret = engineGenerateSecret();
        // Every named branch consumes the secret. DES and DESede keys get the full secret, and
        // their classes decide how much of it they use.
        if( alg.equalsIgnoreCase(strings[18])) {
            return new DESKey(rawsecret);
        }
        else if( alg.equalsIgnoreCase(strings[16])
        || alg.equalsIgnoreCase(strings[17])
        ) { 
            return new DESedeKey(rawsecret);
        } else 
            if( alg.equalsIgnoreCase(strings[13])) {
            	int rawlen = rawsecret.length;
            	int keysize = 56;
            	// Takes the first min(56, length) bytes of the secret.
            	if (rawlen < keysize) keysize = rawlen; 
              	return new SecretKeySpec( rawsecret, 0, keysize, strings[13]);
            }
            else 
                if( alg.equalsIgnoreCase(strings[14])) {
                    int rawlen = rawsecret.length;  
                    int i = AESConstants.AES_KEYSIZES.length - 1; // array of supported keysizes
                    int keysize;                        // first (largest) keysize to use
                    SecretKeySpec skey = null;
                    // Scans AES_KEYSIZES from its last entry toward its first and uses the first
                    // size that fits within the secret, truncating the secret to it. If no size
                    // fits, an InvalidKeyException is thrown.
                    while((skey == null) && (i >= 0)) {
                        if(rawlen >= AESConstants.AES_KEYSIZES[i]) {
                            keysize = AESConstants.AES_KEYSIZES[i]; // truncate
                            skey = new SecretKeySpec(rawsecret, 0, keysize, strings[14]);
                        }
                        else i--; // try next smaller keysize
                    }
                    if(skey == null) throw new InvalidKeyException(strings[12]);
                    return skey;
                }
                else if (alg.equals(strings[19])) {
                    return new javax.crypto.spec.SecretKeySpec(rawsecret,
strings[19]);
                }
                else
                    throw new NoSuchAlgorithmException(strings[15] + alg);
    }

    protected int engineGenerateSecret(byte[] sharedSecret, int offset)
    throws IllegalStateException, javax.crypto.ShortBufferException
    {
        // The ready check comes first, so a missing phase is reported before a null buffer is.
        if (!secretReady) {
            throw new IllegalStateException(strings[9]);
        }
        if (sharedSecret == null) {
           throw new javax.crypto.ShortBufferException(strings[10]);
        }

         byte[] rawsecret = engineGenerateSecret();
         // The caller must leave room for the full field length from offset; System.arraycopy
         // throws IndexOutOfBoundsException if the array is too short.
         System.arraycopy(rawsecret,0,sharedSecret,offset,rawsecret.length);
         return rawsecret.length;
    }

    protected void engineInit(Key key, java.security.SecureRandom randomSource)
    throws InvalidKeyException
    {
        try {
            // The random source is passed on but not used in either init.
            engineInit(key,null,randomSource);
        } catch (InvalidAlgorithmParameterException e) {
            // exception never thrown,
            // ignore it (but surpress warning)
        }
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params, java.security.SecureRandom randomSource)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    { 
    	// Re-init cancels any secret left from an earlier phase.
    	secretReady = false;
        
        EllipticCurve localcurve;
        ECPoint localgenerator;
        BigInteger localorder;
        int localcofactor;
        
        curve = null;                  
        generator = null;               
        order = null;                     
        cofactor = 1;
        
        if( params != null && //CheckParams ..Begin
            !(params instanceof ECParameterSpec) && 
            !(params instanceof ECGenParameterSpec) )
            throw new InvalidAlgorithmParameterException(strings[5]); 
            
        // A curve name is resolved through ECNamedCurve; an unknown name fails with an
        // InvalidAlgorithmParameterException.
        if( params instanceof ECGenParameterSpec) {
            ECParameterSpec temp_params = ECNamedCurve.getECParameterSpec(((ECGenParameterSpec)params).getName());    
            if( temp_params == null)
                throw new InvalidAlgorithmParameterException(strings[4]);
                
            else params = temp_params;
        }
        //CheckParams ..End
        
        if( !(key instanceof java.security.interfaces.ECPrivateKey) )    
            throw new InvalidKeyException(strings[6]);

        java.security.interfaces.ECPrivateKey descKey = (java.security.interfaces.ECPrivateKey) key;
        // Values from the parameter spec are held only so they can be compared with the key's own
        // values below.
        if( params != null) {
            curve = ((ECParameterSpec)params).getCurve();
            generator = ((ECParameterSpec)params).getGenerator();
            order = ((ECParameterSpec)params).getOrder();
            cofactor = ((ECParameterSpec)params).getCofactor();
        }
        localcurve = descKey.getParams().getCurve();
        localgenerator = descKey.getParams().getGenerator();
        localorder = descKey.getParams().getOrder();
        localcofactor = descKey.getParams().getCofactor();
        
        // Each element is compared only when both sides give a value; the cofactor is compared
        // only when a spec was passed.
        if( curve != null && localcurve != null)
        	if(!curve.equals(localcurve))
        		throw new InvalidKeyException(strings[0]);
        if( generator != null && localgenerator != null)
        	if(!generator.equals(localgenerator))
        		throw new InvalidKeyException(strings[0]);
        if( order != null && localorder != null)
        	if(!order.equals(localorder))
        		throw new InvalidKeyException(strings[0]);
        if( params != null)
        	if(cofactor != localcofactor)
        		throw new InvalidKeyException(strings[0]);
        //After above 4 tests current param info should be either
        //from params or localparams
        
        if( ( curve == null && localcurve == null)   ||
             ( generator == null && localgenerator == null)   ||
             ( order == null && localorder == null))
        	throw new InvalidKeyException(strings[7]);

        // The key's own parameters always replace those from the spec, so the spec only serves as
        // a consistency check.
        curve = localcurve;
        generator = localgenerator;
        order = localorder;
        cofactor = localcofactor;
        privateS = descKey.getS();
    }
    
    static {
        // Builds a 20-entry message table by XOR-ing each character with a five-value repeating
        // key; index 0 is the parameter-mismatch message.
        String strs[] = new String[20];
        for (int i = 0, len = strs.length; i < len; ++i) {
            char[] tmp = "".toCharArray();
            for (int j = 0, len2 = tmp.length; j < len2; ++j)
                tmp[j] = (char) (tmp[j] ^ (j % 5 == 0?7:j % 5 == 1?13:
                    j % 5 == 2?127:j % 5 == 3?19:80));
            
            strs[i] = new String(tmp).intern();
        }
        strings = strs;
    }
}

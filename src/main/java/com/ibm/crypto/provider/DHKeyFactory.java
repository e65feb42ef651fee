/*
 * Converts Diffie-Hellman keys between key objects and key specifications for a provider key
 * factory. Public keys are built from a y, p, g spec or an X.509 encoding, and private keys from
 * an x, p, g spec or a PKCS#8 encoding, through this package's own DHPublicKey and DHPrivateKey
 * constructors. engineGetKeySpec reads values back out of any key that implements the javax.crypto
 * DH interfaces. engineTranslateKey chains it with the generate methods to rebuild such keys as
 * this package's classes. Error messages and the class names compared against come from a static
 * table decoded once at class load.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class DHKeyFactory extends KeyFactorySpi {

    public DHKeyFactory()
    {
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keyspec)
        throws InvalidKeySpecException
    {
        // Only two spec types are accepted; any other KeySpec, null included, falls through to the
        // throw. An InvalidKeyException from a key constructor is rethrown as
        // InvalidKeySpecException with only a table message, so the original exception and its
        // text are lost.
        try {
            if(keyspec instanceof DHPublicKeySpec)
            {
                DHPublicKeySpec dhpublickeyspec = (DHPublicKeySpec)keyspec;
                // Unqualified DHPublicKey is this package's class, not the javax.crypto interface
                // tested in the later methods; y, p and g are passed to it unchecked here.
                return new DHPublicKey(dhpublickeyspec.getY(), dhpublickeyspec.getP(), dhpublickeyspec.getG());
            }
            if(keyspec instanceof X509EncodedKeySpec)
            {
                X509EncodedKeySpec x509encodedkeyspec = (X509EncodedKeySpec)keyspec;
                // The encoding is parsed by the constructor, and any InvalidKeyException it raises
                // is mapped by the catch below.
                return new DHPublicKey(x509encodedkeyspec.getEncoded());
            }
            throw new InvalidKeySpecException(strings[0]);
        } catch(InvalidKeyException e) {
            throw new InvalidKeySpecException(strings[0]);
        } 
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keyspec)
        throws InvalidKeySpecException
    {
        // Same scheme as engineGeneratePublic: an x, p, g spec or a PKCS#8 encoding, with the same
        // exception mapping.
        try {
            if(keyspec instanceof DHPrivateKeySpec)
            {
                DHPrivateKeySpec dhprivatekeyspec = (DHPrivateKeySpec)keyspec;
                return new DHPrivateKey(dhprivatekeyspec.getX(), dhprivatekeyspec.getP(), dhprivatekeyspec.getG());
            }
            if(keyspec instanceof PKCS8EncodedKeySpec)
            {
                PKCS8EncodedKeySpec pkcs8encodedkeyspec = (PKCS8EncodedKeySpec)keyspec;
                return new DHPrivateKey(pkcs8encodedkeyspec.getEncoded());
            }
            throw new InvalidKeySpecException(strings[0]);
        } catch(InvalidKeyException e) {
            throw new InvalidKeySpecException(strings[0]);
        } 
    }

    @Override
    protected KeySpec engineGetKeySpec(Key key, Class specClass)
        throws InvalidKeySpecException
    {
    // Both class names for a key kind are loaded before either is tested, so a
    // ClassNotFoundException for either aborts the call and is reported below with the loader's
    // message appended to a table prefix.
    try {
        if(key instanceof javax.crypto.interfaces.DHPublicKey)
        {
            Class publicSpecClass = Class.forName(strings[1]);
            Class encodedSpecClass = Class.forName(strings[5]);
            // isAssignableFrom is true when specClass is the loaded class or a subtype of it, and
            // the value form is tested before the encoded form.
            if(publicSpecClass.isAssignableFrom(specClass))
            {
                javax.crypto.interfaces.DHPublicKey dhpublickey = (javax.crypto.interfaces.DHPublicKey)key;
                // p and g come from getParams(); a null result there would raise
                // NullPointerException rather than InvalidKeySpecException.
                DHParameterSpec dhparameterspec = dhpublickey.getParams();
                return new DHPublicKeySpec(dhpublickey.getY(), dhparameterspec.getP(), dhparameterspec.getG());
            }
            if(encodedSpecClass.isAssignableFrom(specClass))
                return new X509EncodedKeySpec(key.getEncoded());
            throw new InvalidKeySpecException(strings[0]);
        }
        if(key instanceof javax.crypto.interfaces.DHPrivateKey)
        {
            Class privateSpecClass = Class.forName(strings[3]);
            Class pkcs8SpecClass = Class.forName(strings[6]);
            if(privateSpecClass.isAssignableFrom(specClass))
            {
                javax.crypto.interfaces.DHPrivateKey dhprivatekey = (javax.crypto.interfaces.DHPrivateKey)key;
                DHParameterSpec privateParams = dhprivatekey.getParams();
                return new DHPrivateKeySpec(dhprivatekey.getX(), privateParams.getP(), privateParams.getG());
            }
            if(pkcs8SpecClass.isAssignableFrom(specClass))
                return new PKCS8EncodedKeySpec(key.getEncoded());
            throw new InvalidKeySpecException(strings[0]);
        } else
        {
            // Keys that implement neither DH interface, and a null key, end here with a separate
            // table message.
            throw new InvalidKeySpecException(strings[4]);
        }
    } catch(ClassNotFoundException classnotfoundexception) {
        throw new InvalidKeySpecException(strings[2] + classnotfoundexception.getMessage());
    } 
    }

    @Override
    protected Key engineTranslateKey(Key key)
        throws InvalidKeyException
    {
        // Keys that are already this package's classes are returned unchanged. Other DH keys are
        // rebuilt by extracting a value spec and regenerating from it, and any
        // InvalidKeySpecException on the way becomes InvalidKeyException with the cause dropped.
        try {
            if(key instanceof javax.crypto.interfaces.DHPublicKey)
            {
                if(key instanceof DHPublicKey)
                    return key;
                DHPublicKeySpec dhpublickeyspec = (DHPublicKeySpec)engineGetKeySpec(key, DHPublicKeySpec.class);
                return engineGeneratePublic(dhpublickeyspec);
            }
            if(key instanceof javax.crypto.interfaces.DHPrivateKey)
            {
                if(key instanceof DHPrivateKey)
                    return key;
                DHPrivateKeySpec dhprivatekeyspec = (DHPrivateKeySpec)engineGetKeySpec(key, DHPrivateKeySpec.class);
                return engineGeneratePrivate(dhprivatekeyspec);
            } else
            {
                throw new InvalidKeyException(strings[8]);
            }
        } catch(InvalidKeySpecException e) {
            throw new InvalidKeyException(strings[7]);
        } 
    }

    private static final String strings[];
    static 
    {
        String as[] = {
            "", "", "", "", "", "", "", "", ""
        };
        // Each entry is XOR-decoded with a repeating five-value mask.
        for(int j = 0; j < as.length; j++)
        {
            char ac[] = as[j].toCharArray();
            for(int k = 0; k < ac.length; k++)
            {
                int mask;
                switch(k % 5)
                {
                case 0:
                    mask = 55;
                    break;
                case 1:
                    mask = 44;
                    break;
                case 2:
                    mask = 23;
                    break;
                case 3:
                    mask = 76;
                    break;
                default:
                    mask = 7;
                    break;
                }
                ac[k] ^= mask;
            }
            as[j] = (new String(ac)).intern();
        }
        strings = as;
    }
}

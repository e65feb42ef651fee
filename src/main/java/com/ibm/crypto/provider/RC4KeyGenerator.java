/*
 * Provides an RC4 secret-key generator through the JCE KeyGeneratorSpi hooks. Construction is
 * refused unless IBMJCE.verifySelfIntegrity accepts this class. Otherwise every init and
 * generateKey call goes straight to one KeyGeneratorCore built from a decoded message string.
 * Initialization by parameter spec is always refused, so only the random and keysize forms of init
 * are usable.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class RC4KeyGenerator extends KeyGeneratorSpi
{
    /**
     * Created once in the constructor and used by every later engine call.
     */
    private KeyGeneratorCore impl;
       
    public RC4KeyGenerator()
    {
   
        if (!IBMJCE.verifySelfIntegrity(getClass()))
            throw new SecurityException(messages[1]);
        
        impl = new KeyGeneratorCore(messages[0]);
       
    }

    protected void engineInit(SecureRandom random)
    {
        impl.init(random);
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        // No parameter spec is accepted, whatever its type, including null.
        throw new InvalidAlgorithmParameterException(messages[2]);
    }

    protected void engineInit(int keysize, SecureRandom random)
    {
        impl.init(keysize, random);
    }

    protected SecretKey engineGenerateKey()
    {
        return impl.generateKey();
    }

    private static final String[] messages;

    // message strings are stored XOR-masked
    static
    {
        String[] masked = { "", "", "" };
        String[] unmasked = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask repeats every five characters, picked by the character's position
                // modulo 5; XOR with the same mask restores each character before the result is
                // interned.
                switch (j % 5) {
                    case 0:
                        mask = 72;
                        break;
                    case 1:
                        mask = 125;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 3;
                        break;
                    default:
                        mask = 84;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            unmasked[n] = new String(chars).intern();
        }
        messages = unmasked;
    }
}

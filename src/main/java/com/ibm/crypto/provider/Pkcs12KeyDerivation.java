package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

/**
 * This is the derivation function used to generate keys for PKCS #12.
 */
class Pkcs12KeyDerivation
{
    static final String providerName;

    /** use this byte to get the encryption key */
    static final byte KEY_ID = 1;

    /** use this byte to get the IV */
    static final byte IV_ID = 2;

    private static final String[] strings = new String[13];
    static {
        providerName = decode("");
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
    }

    /** Decodes a string constant by XOR-ing each character with a repeating key. */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Derive an encryption key, IV, or MAC key as specified by the
     * PKCS #12 standard.
     *
     * @param kidByte is KEY_ID, IV_ID, or the MAC key id (3)
     *
     * @param hashAlg is the hash algorithm
     *
     * @param password is the key password
     *
     * @param salt is the salt
     *
     * @param iterationCount must be a positive number
     *
     * @param n is the number of bytes to derive.
     */
    protected static byte [] deriveKey( byte kidByte, String hashAlg,
                     char [] password, byte [] salt, int iterationCount, int n )
     throws NoSuchAlgorithmException
    {
        if (kidByte != KEY_ID && kidByte != IV_ID && kidByte != 3) {
            throw new IllegalArgumentException( strings[9] + kidByte + strings[11] );
        }
        if (hashAlg == null || hashAlg.length() == 0) {
            throw new IllegalArgumentException(strings[4]);
        }
        if (iterationCount <= 0) {
            throw new IllegalArgumentException(strings[8]);
        }
        if (n <= 0) {
            throw new IllegalArgumentException(strings[7]);
        }

        int u;
        int v;

        if (hashAlg.equalsIgnoreCase(strings[3]) ||
            hashAlg.equalsIgnoreCase(strings[1]) ||
            hashAlg.equalsIgnoreCase(strings[2]))
        {
            u = 20;
            v = 64;
        } else if ( hashAlg.equalsIgnoreCase(strings[6]) ||
                     hashAlg.equalsIgnoreCase(strings[5])    )
        {
            u = 16;
            v = 64;
        } else {
            throw new IllegalArgumentException( strings[0]
                      + hashAlg
                      + strings[12]);
        }

        byte [] pw = toBytes(password);

        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance(hashAlg,providerName);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(strings[10]);
        }

        int c = roundUp(n,u)/u;

        byte [] D = new byte[ v ];  // diversifier
        byte [] I = new byte[  roundUp(salt.length, v) +
                               roundUp(pw.length, v)   ];
        byte[] A = new byte[n];

        Arrays.fill(D, kidByte);

        fillCyclic(salt,I,0, roundUp(salt.length, v));
        fillCyclic(pw,I,roundUp(salt.length, v), roundUp(pw.length, v) );

        byte [] B = new byte[v];
        byte [] cb = new byte[v];

        for (int i=0;;) { // while (true)
            digester.update(D);
            digester.update(I);
            byte [] digest = digester.digest();
            for (int pass=1; pass<iterationCount; pass++)
                digest = digester.digest(digest);
            System.arraycopy(digest,0,A,i*u,Math.min(n,u));

            i++;
            if (i == c) {
                Arrays.fill(pw,(byte)0);
                return A;
            }

            fillCyclic(digest,B,0,B.length);

            BigInteger B1 = (new BigInteger(1,B)).add(BigInteger.ONE);
            for (int j=0; j<I.length; j+=v) {
                if (cb.length != v)
                    cb = new byte [v];
                System.arraycopy(I, j, cb, 0, v);
                cb = (new BigInteger(1,cb)).add(B1).toByteArray();
                int k = cb.length - v;
                if (k >= 0)
                    System.arraycopy(cb,k,I,j,v);
                else if (k < 0) {
                    Arrays.fill(I,j,j-k,(byte)0);
                    System.arraycopy(cb,0,I,j-k,cb.length);
                }
            }
            n -= u;
        }
    }

    /** return x rounded up to the next highest multiple of y */
    private static int roundUp(int x,int y) {
        return ((x+(y-1))/y)*y;
    }

    /**
     * start at offset in dest and fill length bytes of dest, copying
     * from src cyclically.
     */
    private static void fillCyclic(byte [] src, byte [] dest, int start,int length) {
        int n=0;
        if (src.length > 0)
    	    n = length/src.length;
        int i_dest=0;
        for (int i=0; i<n; i++) {
            System.arraycopy(src,0,dest,start+i_dest,src.length);
            i_dest += src.length;
        }
        System.arraycopy(src,0,dest,start+i_dest, length-i_dest);
    }

    /** Converts the password to big-endian bytes followed by two zero bytes. */
    private static byte [] toBytes(char [] passwd) {
        byte [] pw = new byte [0];
        if (passwd == null) return pw;
        if (passwd.length > 0)
    	    pw = new byte[(passwd.length+1)*2];
        for (int i=0,j=0;i<passwd.length;i++,j+=2) {
            pw[j]   = (byte)((passwd[i]>>>8) & 0x00ff);
            pw[j+1] = (byte)(passwd[i] & 0x00ff);
        }
        return pw;
    }
}

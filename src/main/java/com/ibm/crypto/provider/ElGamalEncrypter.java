/*
 * Performs ElGamal encryption in a prime group from a public key y, a modulus p and a generator g.
 * calculateA draws an ephemeral exponent k and returns g^k mod p; encrypt then returns y^k·m mod p
 * with that same k held in a field. For this reason calculateA has to run before each encrypt, and
 * a second encrypt without it reuses k. Each step is wrapped in trace calls that run only when a
 * Debug instance exists and debugEnabled is set, and that name themselves by entries of the static
 * string table.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;

class ElGamalEncrypter
extends Object
{

    /**
     * Exponent k, written by generateEphemeralKey and read by encrypt; null until calculateA has
     * run.
     */
    private BigInteger ephemeralKey;

    private BigInteger modulus;

    private BigInteger generator;

    private BigInteger publicKey;

    private BigInteger cipherResult;

    private BigInteger message;

    private BigInteger generatorPower;

    /**
     * Used as the byte length of each random candidate for k.
     */
    private int keySize=0;

    private static Debug debugger;

    private static String className;

    /**
     * Supplied by the caller, or fetched on first use by generateEphemeralKey when null.
     */
    private java.security.SecureRandom random=null;

    private boolean debugEnabled=false;

    private static final String[] strings;

    public ElGamalEncrypter(BigInteger publicKeyIn2, BigInteger modulusIn2,
                         BigInteger generatorIn, int keySizeIn,
                         java.security.SecureRandom randomIn)
    {
        if ((debugger!=null)&&debugEnabled)
        {
            Object fArray[]=new Object[5];
            fArray[0]=((Object)publicKeyIn2);
            fArray[1]=((Object)modulusIn2);
            fArray[2]=((Object)generatorIn);
            fArray[3]=Integer.valueOf(keySizeIn);
            fArray[4]=randomIn;
            debugger.entry(16384L,className,strings[6],fArray);
        }
        publicKey=publicKeyIn2;
        modulus=modulusIn2;
        generator=generatorIn;
        keySize=keySizeIn;
        random=randomIn;
        if ((debugger!=null)&&debugEnabled)
        {
            debugger.exit(16384L,className,strings[6]);
        }
    }

    public byte[] encrypt(byte[] messageIn)
    {
        if ((debugger!=null)&&debugEnabled)
        {
            Object fArray[]=new Object[1];
            fArray[0]=((Object)messageIn);
            debugger.entry(16384L,className,strings[0],fArray);
        }
        byte[] returnArray=null;
        byte[] temp;
        if ((debugger!=null)&&debugEnabled)
        {
            debugger.text(16384L,className,strings[0],strings[4]);
            debugger.text(16384L,className,strings[0],strings[1]);
        }
        message=BigIntegerUtil.toBigInteger(messageIn);
        // B = (y^k mod p)·m mod p, using the k left by the last calculateA; with k still null the
        // modPow call fails.
        cipherResult=publicKey.modPow(ephemeralKey,modulus);
        cipherResult=cipherResult.multiply(message);
        cipherResult=cipherResult.mod(modulus);
        temp=BigIntegerUtil.toUnsignedBytes(cipherResult);
        // The unsigned form drops leading zero bytes, so a 128-byte message whose result needs 127
        // bytes gets one zero byte prepended; a result at least as long as the input is returned
        // as is.
        if (messageIn.length>temp.length)
        {
            if ((debugger!=null)&&debugEnabled)
            {
                debugger.text(16384L,className,strings[0],strings[3]);
                debugger.exit(16384L,className,strings[5]);
            }
            // Pad the result back to the length of the input
            returnArray=BigIntegerUtil.concatBytes(new byte[messageIn.length-temp.length],temp);
        }
        else
        {
            if ((debugger!=null)&&debugEnabled)
            {
                debugger.exit(16384L,className,strings[2]);
            }
            returnArray=temp;
        }

        return returnArray;
    }

    private void generateEphemeralKey()
    {
        if ((debugger!=null)&&debugEnabled)
        {
            debugger.entry(16384L,className,strings[11]);
            debugger.text(16384L,className,strings[11],strings[13]);
        }
        byte[] r=null;
        BigInteger modMinusOne=null;
        try
        {
            // Without a caller's SecureRandom, one is requested by the algorithm and provider
            // names held in the string table; a failure is only traced here.
            if (random==null)
            {
                random=java.security.SecureRandom.getInstance(strings[9],strings[10]);
            }

        }
        catch(Exception e)
        {
            if ((debugger!=null)&&debugEnabled)
            {
                debugger.exit(16384L,className,strings[11]);
                debugger.exception(16384L,className,strings[11],e);
            }
        }
        r=new byte[keySize];
        random.nextBytes(r);
        ephemeralKey=BigIntegerUtil.toBigInteger(r);
        // abs keeps the candidate nonnegative whatever sign the byte conversion gives.
        ephemeralKey=ephemeralKey.abs();
        modMinusOne=modulus.subtract(BigInteger.ONE);
        // Retry until the key is below p-1 and coprime to it
        while ((ephemeralKey.compareTo(modMinusOne)!=-1)||(ephemeralKey.gcd(modMinusOne).compareTo(BigInteger.ONE)!=0))
        {

            if ((debugger!=null)&&debugEnabled)
            {
                debugger.text(16384L,className,strings[11],strings[12]);
            }
            // Refills the same buffer, so every candidate has keySize bytes; any k at or above p-1
            // is redrawn, and for p > 2 zero never passes because gcd(0, p-1) is p-1.
            random.nextBytes(r);
            ephemeralKey=BigIntegerUtil.toBigInteger(r);
            ephemeralKey=ephemeralKey.abs();
        }

        if ((debugger!=null)&&debugEnabled)
        {
            debugger.exit(16384L,className,strings[11]);
        }
    }

    public byte[] calculateA()
    {
        if ((debugger!=null)&&debugEnabled)
        {
            debugger.entry(16384L,className,strings[8]);
        }
        byte[] ba=null;
        generateEphemeralKey();
        if ((debugger!=null)&&debugEnabled)
        {
            debugger.text(16384L,className,strings[8],strings[7]);
        }
        // A = g^k mod p, the first half of the ciphertext, kept in generatorPower and returned as
        // unsigned bytes.
        generatorPower=generator.modPow(ephemeralKey,modulus);
        ba=BigIntegerUtil.toUnsignedBytes(generatorPower);
        if ((debugger!=null)&&debugEnabled)
        {
            debugger.exit(16384L,className,strings[8],((Object)ba));
        }
        return ba;
    }

    static 
    {
        // Decode the message table, then the debug component and class names
        String[] decoded=new String[14];
        // Trace calls refer to these entries only by fixed index, so the order of the table must
        // not change.
        decoded[0]=decodeString(xorChars(""));
        decoded[1]=decodeString(xorChars(""));
        decoded[2]=decodeString(xorChars(""));
        decoded[3]=decodeString(xorChars(""));
        decoded[4]=decodeString(xorChars(""));
        decoded[5]=decodeString(xorChars(""));
        decoded[6]=decodeString(xorChars(""));
        decoded[7]=decodeString(xorChars(""));
        decoded[8]=decodeString(xorChars(""));
        decoded[9]=decodeString(xorChars(""));
        decoded[10]=decodeString(xorChars(""));
        decoded[11]=decodeString(xorChars(""));
        decoded[12]=decodeString(xorChars(""));
        decoded[13]=decodeString(xorChars(""));
        strings=decoded;
        debugger=Debug.getInstance(decodeString(xorChars("")));
        className=decodeString(xorChars(""));
    }

    private static char[] xorChars(String s)
    {
        char[] chars = s.toCharArray();
        // Only one-character strings are changed here, XORed with 0x5E; longer ones pass through
        // unchanged to decodeString.
        if (chars.length == 1)
            chars[0] = (char)(chars[0] ^ 0x5E);
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        for (int i=0, len=chars.length; i<len; i++)
        {
            char c = chars[i];
            // Each character is XORed with one of five constants picked by its index modulo 5, so
            // the key pattern repeats every five characters.
            switch (i % 5)
            {
                case 0:
                    c = (char)(c ^ 0x31);
                    break;
                case 1:
                    c = (char)(c ^ 0x71);
                    break;
                case 2:
                    c = (char)(c ^ 0x4D);
                    break;
                case 3:
                    c = (char)(c ^ 0x22);
                    break;
                default:
                    c = (char)(c ^ 0x5E);
            }
            chars[i] = c;
        }
        // Interning makes equal decoded strings share one instance.
        return((new String(chars)).intern());
    }
}

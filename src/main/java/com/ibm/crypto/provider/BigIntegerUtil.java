/*
 * Converts between BigInteger values and unsigned big-endian byte arrays, with small helpers for
 * copying, joining, bit testing and hex-dump formatting. toUnsignedBytes and toBigInteger work in
 * opposite directions: one strips the leading zero bytes of the two's-complement form, and the
 * other adds a zero byte when the top bit is set so the value reads as non-negative. The message
 * table and debug handles are filled once in the static initializer. Trace calls run only when a
 * debugger exists and debugEnabled is true.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.math.BigInteger;

class BigIntegerUtil
extends Object
{

    /**
     * Set in the static block; while it is null, toBigInteger skips its entry and exit tracing.
     */
    private static Debug debugger;

    private static String className;

    private static boolean debugEnabled=false;

    private static final String[] strings;

    /**
     * Skips leading zero bytes but stops at the last byte, so at least one byte always remains;
     * for 128, toByteArray gives {0x00, 0x80} and the result is {0x80}, while zero gives {0x00}.
     */
    protected static byte[] toUnsignedBytes(BigInteger bi)
    {
        byte[] ba=null;
        byte[] unsignedba=null;
        ba=bi.toByteArray();
        int pos;
        for (pos=0;pos<ba.length-1&&ba[pos]==0;pos++)
        {
            ;
        }

        unsignedba=copyBytes(ba,pos,ba.length-pos);
        return unsignedba;
    }

    protected static final byte[] concatBytes(byte[] ba1,byte[] ba2)
    {
        // When one side is null or empty, the other argument is returned itself rather than a new
        // array, so two null arguments yield null.
        if (ba1==null||(ba1.length==0))
        {
            return ba2;
        }

        if (ba2==null||(ba2.length==0))
        {
            return ba1;
        }

        byte[] returnBa=new byte[ba1.length+ba2.length];
        System.arraycopy(ba1,0,returnBa,0,ba1.length);
        System.arraycopy(ba2,0,returnBa,ba1.length,ba2.length);
        return returnBa;
    }

    protected static final byte[] copyBytes(byte[] ba,int start,int length)
    {
        byte[] returnBa=new byte[length];
        System.arraycopy(ba,start,returnBa,0,length);
        return returnBa;
    }

    protected static String formatHexDump(String msg,byte[] ba)
    {
        StringBuffer strbuf=null;
        HexDumpEncoder hde=null;
        strbuf=new StringBuffer(strings[2]+msg+strings[1]);
        hde=new HexDumpEncoder();
        strbuf.append(hde.encodeBuffer(ba));
        strbuf.append(strings[0]);
        return strbuf.toString();
    }

    // Bit n counted from the most significant bit of the first byte
    protected static boolean testBit(byte[] ba,int n)
    {
        // n>>>3 picks the byte and 7-(n&7) the shift, so n = 9 reads byte 1 shifted by 6, which is
        // its second-highest bit.
        int value=ba[n>>>3];
        return ((value>>>(7-(n&7)))&0x01)==1?true:false;
    }

    protected static BigInteger toBigInteger(byte[] ba)
    {
        if ((debugger!=null)&&debugEnabled)
        {
            Object fArray[]=new Object[1];
            fArray[0]=((Object)ba);
            debugger.entry(16384L,className,strings[5],fArray);
        }
        BigInteger bi=null;
        // Prepend a zero byte so a set top bit is not read as a sign
        if (testBit(ba,0))
        {
            // For {0x80} this builds {0x00, 0x80} and gives 128 instead of -128; an empty array
            // makes testBit throw ArrayIndexOutOfBoundsException before this point.
            bi=new BigInteger(concatBytes(new byte[] { 0 },ba));
            if ((debugger!=null)&&debugEnabled)
            {
                debugger.exit(16384L,className,strings[4],bi);
            }
        }
        else
        {
            bi=new BigInteger(ba);
            if ((debugger!=null)&&debugEnabled)
            {
                debugger.exit(16384L,className,strings[3],bi);
            }
            return bi;
        }

        return bi;
    }

    static 
    {
        // Decode the message table, then the debug component and class names
        String[] decoded=new String[6];
        decoded[0]=decodeString(xorChars(""));
        decoded[1]=decodeString(xorChars(""));
        decoded[2]=decodeString(xorChars(""));
        decoded[3]=decodeString(xorChars(""));
        decoded[4]=decodeString(xorChars(""));
        decoded[5]=decodeString(xorChars(""));
        strings=decoded;
        debugger=Debug.getInstance(decodeString(xorChars("")));
        className=decodeString(xorChars(""));
    }

    /**
     * Flips a one-character string with 0x23 and leaves any other length unchanged, before
     * decodeString applies its own keys.
     */
    private static char[] xorChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] = (char)(chars[0] ^ 0x23);
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index mod 5, then returns
     * the interned result.
     */
    private static String decodeString(char[] chars)
    {
        for (int i=0, len=chars.length; i<len; i++)
        {
            char c = chars[i];
            switch (i % 5)
            {
                case 0:
                    c = (char)(c ^ 0x1F);
                    break;
                case 1:
                    c = (char)(c ^ 0x16);
                    break;
                case 2:
                    c = (char)(c ^ 0x28);
                    break;
                case 3:
                    c = (char)(c ^ 0x3C);
                    break;
                default:
                    c = (char)(c ^ 0x23);
            }
            chars[i] = c;
        }
        return((new String(chars)).intern());
    }
}

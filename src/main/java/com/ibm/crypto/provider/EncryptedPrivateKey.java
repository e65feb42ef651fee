/*
 * Holds an encrypted private key as an algorithm identifier plus encrypted bytes, and converts it
 * to and from a DER SEQUENCE of those two fields. One constructor parses and validates an encoding
 * and keeps a copy of it. The other takes the parts and leaves the encoding to getEncoded, which
 * builds it on first use and caches it. Byte arrays are cloned on the way in and out, so callers
 * cannot change the stored state, and equals compares the DER encodings byte by byte.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;

class EncryptedPrivateKey
extends Object
{

    private AlgorithmId algorithmId;

    private byte[] encryptedData;

    private byte[] encodedForm;

    private static final String[] strings;

    public EncryptedPrivateKey(byte[] encoding)
    throws IOException
    {
        super();
        byte[] intern;
        if (encoding==null)
        {
            throw new IllegalArgumentException(strings[0]);
        }
        // The outer value must be a SEQUENCE holding an AlgorithmId followed by an OCTET STRING
        // with nothing after them; otherwise an IOException is thrown.
        DerValue val=new DerValue(encoding);
        if (val.getTag()!=DerValue.tag_Sequence)
        {
            throw new IOException(strings[2]);
        }
        algorithmId=AlgorithmId.parse(val.getData().getDerValue());
        encryptedData=val.getData().getOctetString();
        if (val.getData().available()!=0)
        {
            throw new IOException(strings[1]);
        }
        intern=encoding;
        // The caller's array is cloned, so later changes to it do not alter the cached encoding
        // returned by getEncoded.
        encodedForm=intern.clone();

    }

    public EncryptedPrivateKey(AlgorithmId algid,byte[] encryptedData)
    {
        super();
        this.algorithmId=algid;
        // Only the data is cloned; a null encryptedData throws NullPointerException here, and
        // encodedForm stays null until getEncoded builds it.
        this.encryptedData=encryptedData.clone();
    }

    public AlgorithmId getAlgorithmId()
    {
        return algorithmId;
    }

    public byte[] getEncryptedData()
    {
        return encryptedData.clone();
    }

    public byte[] getEncoded()
    throws IOException
    {
        if (encodedForm!=null)
        {
            return encodedForm.clone();
        }
        // Encodes the AlgorithmId and the OCTET STRING into tmp, wraps them in a SEQUENCE, and
        // caches the bytes so later calls skip re-encoding.
        DerOutputStream out=new DerOutputStream();
        DerOutputStream tmp=new DerOutputStream();
        this.algorithmId.encode(tmp);
        tmp.putOctetString(this.encryptedData);
        out.write(DerValue.tag_Sequence,tmp);
        byte[] intern=out.toByteArray();
        this.encodedForm=intern;
        return encodedForm.clone();

    }

    @Override
    public boolean equals(Object obj)
    {
        if (this==obj)
        {
            return true;
        }
        if (obj instanceof EncryptedPrivateKey==false)
        {
            return false;
        }
        byte[] thisEncoded;
        byte[] thatEncoded;
        try
        {
            thisEncoded=this.getEncoded();
            thatEncoded=((EncryptedPrivateKey)obj).getEncoded();
        }
        catch(IOException ioe)
        {
            // A failure to encode either key counts as not equal rather than propagating the
            // exception.
            return false;
        }

        if (thisEncoded.length!=thatEncoded.length)
        {
            return false;
        }
        for (int i=0;i<thisEncoded.length;i++)
        {
            if (thisEncoded[i]!=thatEncoded[i])
            {
                return false;
            }
        }

        return true;
    }

    static 
    {
        // Decode the message table
        String[] decoded=new String[3];
        decoded[0]=decodeString("".toCharArray());
        decoded[1]=decodeString("".toCharArray());
        decoded[2]=decodeString("".toCharArray());
        strings=decoded;
    }

    private static String decodeString(char[] chars)
    {
        for (int i=0, len=chars.length; i<len; i++)
        {
            char c = chars[i];
            switch (i % 5)
            {
                case 0:
                    c = (char)(c ^ 0x42);
                    break;
                case 1:
                    c = (char)(c ^ 0x4E);
                    break;
                case 2:
                    c = (char)(c ^ 0x65);
                    break;
                case 3:
                    c = (char)(c ^ 0x58);
                    break;
                default:
                    c = (char)(c ^ 0x6A);
            }
            chars[i] = c;
        }
        return((new String(chars)).intern());
    }
}

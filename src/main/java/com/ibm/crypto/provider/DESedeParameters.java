package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

final public class DESedeParameters extends AlgorithmParametersSpi {

    private byte iv[];

    // encoded message and class name strings, decoded when the class is loaded
    private static final String[] strings;

    /*
     * Initializes this parameter object using the parameters
     * encoded in the specified algorithm parameter specification.
     **/
    protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException {

        if (!(paramSpec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException(strings[4]);
        }
        byte iv[] = ((IvParameterSpec) paramSpec).getIV();
        if (iv.length != 8) {
            throw new InvalidParameterSpecException(strings[1]);
        }
        this.iv = iv.clone();
    }

    /**
     * Imports the specified parameters and decodes them
     * according to the specified decoding schema.
     **/
    protected void engineInit(byte[] params) throws java.io.IOException {

          DerInputStream der;
          try {
            der = new DerInputStream(params);
          } catch(ArrayIndexOutOfBoundsException e) {
            throw new java.io.IOException(e.getMessage());
          }
          byte octetString[] = der.getOctetString();
          if (der.available() != 0) {
            throw new java.io.IOException(strings[0]); 
          }
          if (octetString.length != 8) {
            throw new java.io.IOException(strings[1]);
          }
        iv = octetString;
    }

    protected void engineInit(byte[] params, String decodingMethod) 
    throws java.io.IOException {
        engineInit(params);
    }


    /**
     * Returns a (transparent) specification of this parameter.
     * @param paramSpec the specification class in which
     * the parameters should be returned. 
     **/
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
    throws InvalidParameterSpecException {
        try {
            if (!Class.forName(strings[2]).isAssignableFrom(paramSpec)) {
                throw new InvalidParameterSpecException(strings[4]);
            }
        } catch (ClassNotFoundException e) {
            throw new InvalidParameterSpecException(strings[3] + e.getMessage());
        }
        return new IvParameterSpec(iv);  
    }


    /*
     * Returns the parameters
     * in its primary encoding format.
     **/
    protected byte[] engineGetEncoded() throws java.io.IOException {
       DerOutputStream out = new DerOutputStream();
       out.putOctetString(iv);
       return out.toByteArray();
    }


    /**
     * Returns the parameters
     * in the specified encoding format.
     **/
    protected byte[] engineGetEncoded(String encodingMethod)
    throws java.io.IOException {
        return engineGetEncoded();
    }


    /**
     * Returns a formatted string describing the parameters.
     **/
    protected String engineToString() {
        String result = strings[6];
        HexDumpEncoder hexDumper = new HexDumpEncoder();
        result += hexDumper.encodeBuffer(iv);
        result += strings[5];
        return result;
    }

    
    static {
        String[] encoded = { "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0: key = 83; break;
                    case 1: key = 76; break;
                    case 2: key = 21; break;
                    case 3: key = 85; break;
                    default: key = 79;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}

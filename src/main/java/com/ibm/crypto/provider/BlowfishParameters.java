/*
 * Holds the 8-byte initialization vector used as algorithm parameters and converts it between
 * forms. The vector can be set from an IvParameterSpec or from a DER encoding, and read back as an
 * IvParameterSpec, a DER OCTET STRING or a hex dump. Both init paths enforce the same 8-byte
 * length, so the getters always work on a vector of that size. The getters assume that one
 * engineInit call has already succeeded.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class BlowfishParameters extends AlgorithmParametersSpi {
    /**
     * This is the only state. It is null until an engineInit call succeeds and holds exactly 8
     * bytes afterwards.
     */
    private byte[] iv;
    public BlowfishParameters() {
    }

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException(strings[1]);
        }
        byte[] ivBytes = ((IvParameterSpec)paramSpec).getIV();
        // Any length other than 8 is rejected; a 16-byte vector, for example, fails here.
        if (ivBytes.length != 8) {
            throw new InvalidParameterSpecException(strings[0]);
        }
        // The vector is stored as a clone, so later writes to the spec's array cannot alter these
        // parameters.
        iv = ivBytes.clone();
    }

    protected void engineInit(byte[] params) throws IOException {
        byte[] ivBytes = null;
        DerInputStream derInputStream;
        try {
            derInputStream = new DerInputStream(params);
        }
        catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            // Malformed input that makes the parser index past the end is rethrown as IOException
            // with the same message, which is the only checked exception this method declares.
            throw new IOException(arrayIndexOutOfBoundsException.getMessage());
        }
        ivBytes = derInputStream.getOctetString();
        // Bytes left over after the octet string mean the input is more than one encoding, so it
        // is refused.
        if (derInputStream.available() != 0) {
            throw new IOException(strings[2]);
        }
        if (ivBytes.length != 8) {
            throw new IOException(strings[0]);
        }
        iv = ivBytes;
    }

    protected void engineInit(byte[] params, String format) throws IOException {
        // The format name is ignored and every input is parsed as DER.
        engineInit(params);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
        try {
            // The requested class must be the class named by strings[4] or a subtype of it. If
            // that name cannot be loaded, the catch below reports it.
            if (!Class.forName(strings[4]).isAssignableFrom(specClass)) {
                throw new InvalidParameterSpecException(strings[1]);
            }
            // IvParameterSpec copies the array it is given, so callers cannot change iv through
            // the returned spec.
            return new IvParameterSpec(iv);
        }
        catch (ClassNotFoundException classNotFoundException) {
            throw new InvalidParameterSpecException(strings[3] + classNotFoundException.getMessage());
        }
    }

    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream derOutputStream = new DerOutputStream();
        // An 8-byte vector encodes to 10 bytes: the tag 0x04, the length 0x08, then the eight
        // vector bytes.
        derOutputStream.putOctetString(iv);
        return derOutputStream.toByteArray();
    }

    protected byte[] engineGetEncoded(String format) throws IOException {
        // The format name is ignored here too, so the output is always the DER form.
        return engineGetEncoded();
    }

    protected String engineToString() {
        String string = strings[6];
        HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
        // The hex dump of the vector is placed between two fixed message strings.
        string = string + hexDumpEncoder.encodeBuffer(iv);
        String string2 = strings[5];
        string = string + string2;
        return string;
    }

    private static final String[] strings;
    // Decode the XOR-obfuscated message strings
    static {
        String[] encoded = {"", "", "", "", "", "", ""};
        String[] decoded = new String[7];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 13;
                        break;
                    case 1:
                        mask = 42;
                        break;
                    case 2:
                        mask = 123;
                        break;
                    case 3:
                        mask = 69;
                        break;
                    default:
                        mask = 1;
                        break;
                }
                // Each character is XORed with a mask picked by its position modulo 5, so the five
                // masks repeat every five characters. The interned results fill the strings table.
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}

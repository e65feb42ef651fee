/*
 * Stand-in for the platform's com.ibm.security.util.DerOutputStream, which no registry serves:
 * writes DER values.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
        super();
    }

    public DerOutputStream(int initialSize) {
        super(initialSize);
    }

    // Writes one value: tag, DER length, content.
    void write(byte tag, byte[] content) {
        write(tag);
        int length = content.length;
        if (length < 0x80) {
            write(length);
        } else {
            int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            write(0x80 | count);
            for (int shift = 8 * (count - 1); shift >= 0; shift -= 8) {
                write(length >>> shift);
            }
        }
        write(content, 0, content.length);
    }

    public void write(byte tag, DerOutputStream content) throws IOException {
        write(tag, content.toByteArray());
    }

    public void putInteger(BigInteger value) throws IOException {
        write(DerValue.tag_Integer, value.toByteArray());
    }

    public void putOctetString(byte[] octets) throws IOException {
        write(DerValue.tag_OctetString, octets);
    }

    public void putPrintableString(String s) throws IOException {
        write(DerValue.tag_PrintableString, s.getBytes(StandardCharsets.US_ASCII));
    }

    public void putGeneralString(String s) throws IOException {
        write(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        write(DerValue.tag_ObjectId, oid.toContent());
    }

    public void putDerValue(DerValue value) throws IOException {
        write(value.toByteArray());
    }

    /**
     * Writes a BIT STRING of whole bytes.
     */
    public void putBitString(byte[] bits) throws IOException {
        byte[] content = new byte[bits.length + 1];
        System.arraycopy(bits, 0, content, 1, bits.length);
        write(DerValue.tag_BitString, content);
    }

    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream content = new DerOutputStream();
        for (DerValue value : values) {
            content.putDerValue(value);
        }
        write(DerValue.tag_Sequence, content);
    }
}

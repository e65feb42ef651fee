/*
 * Stand-in for the platform's com.ibm.security.util.DerInputStream, which no registry serves:
 * reads DER values one after another from a byte array.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DerInputStream {

    private final byte[] data;
    private final int start;
    private final int end;
    private int pos;

    public DerInputStream(byte[] data) {
        this(data, 0, data.length);
    }

    public DerInputStream(byte[] data, int offset, int len) {
        this.data = data;
        this.start = offset;
        this.end = offset + len;
        this.pos = offset;
    }

    // BER's indefinite lengths are not read; definite lengths are read in either case.
    public DerInputStream(byte[] data, int offset, int len, boolean allowBER) {
        // The allowBER argument is ignored here, unlike the platform class, which accepts
        // indefinite-length BER encodings when it is true.
        this(data, offset, len);
    }

    /**
     * Reads the next value, whatever its tag.
     */
    public DerValue getDerValue() throws IOException {
        if (pos >= end) {
            throw new IOException("No more DER data");
        }
        byte tag = data[pos];
        int index = pos + 1;
        if (index >= end) {
            throw new IOException("Truncated DER value");
        }
        int length = data[index++] & 0xff;
        if (length > 0x80) {
            int count = length & 0x7f;
            if (count > 4 || index + count > end) {
                throw new IOException("Invalid DER length");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[index++] & 0xff);
            }
            if (length < 0) {
                throw new IOException("Invalid DER length");
            }
        } else if (length == 0x80) {
            throw new IOException("Indefinite length is not DER");
        }
        if (length > end - index) {
            throw new IOException("Truncated DER value");
        }
        byte[] content = new byte[length];
        System.arraycopy(data, index, content, 0, length);
        pos = index + length;
        return new DerValue(tag, content);
    }

    private byte[] getContent(int tag) throws IOException {
        DerValue value = getDerValue();
        if (value.getTag() != (byte) tag) {
            throw new IOException("DER tag " + value.getTag() + " found where " + tag + " was expected");
        }
        return value.content();
    }

    public BigInteger getInteger() throws IOException {
        byte[] content = getContent(DerValue.tag_Integer);
        if (content.length == 0) {
            throw new IOException("Empty INTEGER");
        }
        return new BigInteger(content);
    }

    public byte[] getOctetString() throws IOException {
        return getContent(DerValue.tag_OctetString);
    }

    /**
     * Reads a BIT STRING and returns its bits, without the count of unused bits.
     */
    public byte[] getBitString() throws IOException {
        // The first content byte, the count of unused bits, is neither checked nor used to clear
        // the trailing bits here, unlike the platform class, which rejects a count above 7 and
        // masks the unused bits off.
        byte[] content = getContent(DerValue.tag_BitString);
        if (content.length == 0) {
            throw new IOException("Empty BIT STRING");
        }
        byte[] bits = new byte[content.length - 1];
        System.arraycopy(content, 1, bits, 0, bits.length);
        return bits;
    }

    public ObjectIdentifier getOID() throws IOException {
        return ObjectIdentifier.fromContent(getContent(DerValue.tag_ObjectId));
    }

    public String getGeneralString() throws IOException {
        return new String(getContent(DerValue.tag_GeneralString), StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads a SEQUENCE and returns its elements.
     */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerInputStream in = new DerInputStream(getContent(DerValue.tag_Sequence));
        List<DerValue> values = new ArrayList<>(startLen);
        while (in.available() > 0) {
            values.add(in.getDerValue());
        }
        return values.toArray(new DerValue[0]);
    }

    public int available() {
        return end - pos;
    }

    public void reset() {
        pos = start;
    }
}

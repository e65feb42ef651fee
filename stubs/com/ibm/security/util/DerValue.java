/*
 * Stand-in for the platform's com.ibm.security.util.DerValue, which no registry serves:
 * one DER value (tag, length, content).
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_Null = 0x05;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_PrintableString = 0x13;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] content;
    private final DerInputStream data;

    public DerValue(byte tag, byte[] content) throws IOException {
        this.tag = tag;
        this.content = content.clone();
        this.data = new DerInputStream(this.content);
    }

    /**
     * Reads one value from the stream.
     */
    public DerValue(InputStream in) throws IOException {
        this(readValue(in));
    }

    /**
     * Parses the value at the start of the encoding.
     */
    public DerValue(byte[] encoding) throws IOException {
        this(new DerInputStream(encoding).getDerValue());
    }

    private DerValue(DerValue other) {
        this.tag = other.tag;
        this.content = other.content;
        this.data = new DerInputStream(this.content);
    }

    private static DerValue readValue(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(readByte(in));
        int length = readByte(in);
        buf.write(length);
        // An indefinite length (0x80) ends in an IOException here, unlike the platform class,
        // which reads indefinite-length BER values from a stream.
        if (length > 0x80) {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count && i < 4; i++) {
                int b = readByte(in);
                buf.write(b);
                length = (length << 8) | b;
            }
        }
        byte[] content = in.readNBytes(Math.max(length, 0));
        if (content.length != length) {
            throw new IOException("Truncated DER value");
        }
        buf.write(content);
        return new DerInputStream(buf.toByteArray()).getDerValue();
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("Truncated DER value");
        }
        return b;
    }

    public static byte createTag(byte tagClass, boolean constructed, byte tag) {
        return (byte) (tagClass | (constructed ? 0x20 : 0) | tag);
    }

    public byte getTag() {
        return tag;
    }

    /**
     * The content as a stream; the same stream on every call.
     */
    public DerInputStream getData() {
        return data;
    }

    public DerInputStream toDerInputStream() {
        return new DerInputStream(content);
    }

    byte[] content() {
        return content;
    }

    private void expect(byte expected) throws IOException {
        if (tag != expected) {
            throw new IOException("DER tag " + tag + " found where " + expected + " was expected");
        }
    }

    public BigInteger getInteger() throws IOException {
        expect(tag_Integer);
        if (content.length == 0) {
            throw new IOException("Empty INTEGER");
        }
        return new BigInteger(content);
    }

    public BigInteger getBigInteger() throws IOException {
        return getInteger();
    }

    public ObjectIdentifier getOID() throws IOException {
        expect(tag_ObjectId);
        return ObjectIdentifier.fromContent(content);
    }

    public String getPrintableString() throws IOException {
        expect(tag_PrintableString);
        return new String(content, StandardCharsets.US_ASCII);
    }

    /**
     * The whole encoding: tag, length and content.
     */
    public byte[] toByteArray() {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, content);
        return out.toByteArray();
    }
}

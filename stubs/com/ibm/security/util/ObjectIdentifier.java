/*
 * Stand-in for the platform's com.ibm.security.util.ObjectIdentifier, which no registry serves:
 * an ASN.1 OBJECT IDENTIFIER, with its DER content encoding.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class ObjectIdentifier {

    private final int[] components;

    /**
     * An OID from its components; an OID needs at least two.
     */
    public ObjectIdentifier(int[] components) throws IOException {
        if (components.length < 2 || components[0] > 2 || components[0] < 0
                || components[1] < 0 || components[0] < 2 && components[1] > 39) {
            throw new IOException("Invalid object identifier " + Arrays.toString(components));
        }
        this.components = components.clone();
    }

    /**
     * An OID from its dotted form, such as "1.2.840.113549.1.1.1".
     */
    public ObjectIdentifier(String dotted) throws IOException {
        this(parse(dotted));
    }

    private static int[] parse(String dotted) throws IOException {
        String[] parts = dotted.split("\\.");
        int[] result = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                result[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            throw new IOException("Invalid object identifier \"" + dotted + "\"");
        }
        return result;
    }

    // An OID from the content octets of its DER encoding.
    static ObjectIdentifier fromContent(byte[] content) throws IOException {
        int[] values = new int[content.length + 1];
        int count = 0;
        long value = 0;
        for (int i = 0; i < content.length; i++) {
            value = (value << 7) | (content[i] & 0x7f);
            if ((content[i] & 0x80) == 0) {
                if (value > Integer.MAX_VALUE) {
                    throw new IOException("Object identifier component too large");
                }
                if (count == 0) {
                    int first = value < 80 ? (int) value / 40 : 2;
                    values[count++] = first;
                    values[count++] = (int) value - 40 * first;
                } else {
                    values[count++] = (int) value;
                }
                value = 0;
            } else if (i == content.length - 1) {
                throw new IOException("Truncated object identifier");
            }
        }
        return new ObjectIdentifier(Arrays.copyOf(values, count));
    }

    // The content octets of the DER encoding.
    byte[] toContent() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < components.length; i++) {
            long value = i == 1 ? 40L * components[0] + components[1] : components[i];
            int shift = 0;
            while ((value >>> (shift + 7)) != 0) {
                shift += 7;
            }
            for (; shift > 0; shift -= 7) {
                out.write((int) ((value >>> shift) & 0x7f) | 0x80);
            }
            out.write((int) (value & 0x7f));
        }
        return out.toByteArray();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int c : components) {
            sb.append(sb.length() == 0 ? "" : ".").append(c);
        }
        return sb.toString();
    }

    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier
            && Arrays.equals(components, ((ObjectIdentifier) other).components);
    }

    public int hashCode() {
        return Arrays.hashCode(components);
    }
}

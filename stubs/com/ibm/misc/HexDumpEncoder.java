/*
 * Stand-in for the platform's com.ibm.misc.HexDumpEncoder, which no registry serves:
 * a text hex dump, 16 bytes a line: offset, hexadecimal bytes, printable characters.
 */
package com.ibm.misc;

import java.util.HexFormat;

public class HexDumpEncoder {

    public String encodeBuffer(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        HexFormat hex = HexFormat.of().withUpperCase();
        for (int line = 0; line < buf.length; line += 16) {
            int end = Math.min(line + 16, buf.length);
            sb.append(hex.toHexDigits((short) line)).append(": ");
            for (int i = line; i < line + 16; i++) {
                sb.append(i < end ? hex.toHexDigits(buf[i]) + " " : "   ");
            }
            sb.append(' ');
            for (int i = line; i < end; i++) {
                sb.append(buf[i] >= 0x20 && buf[i] < 0x7f ? (char) buf[i] : '.');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}

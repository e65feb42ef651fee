/*
 * Stand-in for the platform's com.ibm.misc.BASE64Encoder, which no registry serves: line-wrapped
 * Base64, handed on to java.util.Base64.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class BASE64Encoder {

    /**
     * Writes the bytes as Base64 lines of 64 characters, the last one ended by a line break too.
     */
    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        out.write(Base64.getMimeEncoder(64, new byte[] {'\n'}).encode(data));
        out.write('\n');
    }
}

/*
 * Stand-in for the platform's com.ibm.security.util.Password, which no registry serves: reads a
 * password line, without echo when it comes from the console.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Console;

public final class Password {

    private Password() {
    }

    /**
     * Reads one line; null on an empty line or at the end of the input.
     */
    public static char[] readPassword(InputStream in) throws IOException {
        Console console = System.console();
        if (in == System.in && console != null) {
            char[] line = console.readPassword();
            return line == null || line.length == 0 ? null : line;
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.size() == 0 ? null : line.toString().toCharArray();
    }
}

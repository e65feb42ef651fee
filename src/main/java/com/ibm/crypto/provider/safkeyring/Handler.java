/*
 * Parses a URL spec into a host and a path, records them on the URL with the protocol held in
 * strings and port 0, and opens a KeyringURLConnection on demand.
 */
package com.ibm.crypto.provider.safkeyring;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    private static final String strings;
    // The protocol string is stored XOR-encoded and decoded when the class loads.
    static{
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        strings = new String(chars).intern();
    }

public Handler() {
	}

@Override
public void parseURL(URL u, String spec, int start, int limit) {

		// Get host
		int hoststart  = spec.indexOf('/', spec.indexOf('/') + 1);
		int hostend    = spec.indexOf('/', hoststart + 1);
		String host    = spec.substring(hoststart + 1, hostend);

		// Get file
		String file = spec.substring(hostend);

		String authority = null;  
    	if ((host != null) && host.length() != 0) {
    		authority = host + "" + 0;
    	}

		// Query, ref and user info are set to null, and the port is set to 0.
		super.setURL(u, strings, host, 0, authority, null, file, null, null);
}

@Override
public URLConnection openConnection(URL u) {

	// Each call returns a new connection, and no I/O happens until a stream is asked for.
	return new KeyringURLConnection(u);
	}
}

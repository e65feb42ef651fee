/*
 * Maps a URL to a pair of streams. The constructor takes the URL's host and its path without the
 * leading character; connect does nothing, and each stream getter checks both values and then
 * builds a new input or output stream from them, passing null as the third argument.
 */
package com.ibm.crypto.provider.safkeyring;

import com.ibm.crypto.provider.RACFInputStream;
import com.ibm.crypto.provider.RACFOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class KeyringURLConnection extends URLConnection {

    String host = null;
    String resourceName = null;
    private static final String[] strings;
    // Strings are stored XOR-encoded and decoded once when the class loads.
    static{
        String[] _s = { "", "" };
        for (int index = 0; index < _s.length; index++) {
            char[] chars = _s[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 55;
                        break;
                    case 1:
                        key = 3;
                        break;
                    case 2:
                        key = 30;
                        break;
                    case 3:
                        key = 100;
                        break;
                    default:
                        key = 106;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            _s[index] = new String(chars).intern();
        }
        strings = _s;
    }

public KeyringURLConnection(URL url) {
    	super(url);
    	host = url.getHost();
    	// Dropping the first char turns "/def" into "def"; an empty file makes substring throw
    	// StringIndexOutOfBoundsException.
    	resourceName = url.getFile().substring(1);
    }

/**
 * Nothing is opened here; each getter opens its own stream.
 */
@Override
public void connect() throws IOException {
	}

@Override
public InputStream getInputStream() throws IOException {
		if (host == null) {
 			throw new IOException(strings[0]);
 			}
    	if (resourceName == null) {
 			throw new IOException(strings[1]);
 			}
    	// A new stream is built on every call, so callers own it and must close it.
    	return new RACFInputStream(host, resourceName, null);
	}

@Override
public OutputStream getOutputStream() throws IOException {

		if (host == null) {
			throw new IOException(strings[0]);
		}
		if (resourceName == null) {
			throw new IOException(strings[1]);
		}
		// Uses the same host and resource checks as getInputStream, so both directions name the
		// same resource.
		return new RACFOutputStream(host, resourceName, null);
	}
	}

package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RACFInputStream extends InputStream {
Vector entries = null;
	ByteArrayOutputStream byteOut = null;
	DataOutputStream dataOut = null;
	private static final int JCERACFKS_MAGIC = 0xCECECACF;
	private static final int VERSION_1 = 1;
	private static final int VERSION_2 = 2;
	
    /**
     * Construct a RACFInputStream that holds the keystore image built
     * from the entries of the RACF key ring named by spec.
     */
    public RACFInputStream(String userId, String spec, char[] password) throws IOException {
        if (debug != null) {
            // the password itself is not passed to the trace
            Object[] args = {userId, spec, (password == null ? null : "********")};
            debug.entry(16384L, className, STRINGS[7], args);
        }
        
		char[] passwd = null;
		String authUserId = null;
		
		if (password == null) {
			// no password was specified, use the default password
			
			passwd = STRINGS[6].toCharArray();
		}
		else {
			// create our own copy of the password array
			
			passwd = password.clone();
		}
		
		if (userId != null) {
			authUserId = userId.toUpperCase();
		}
		
		if (spec != null) {
			
			byteOut = new ByteArrayOutputStream();
			MessageDigest digest = null;
			
			if (passwd != null) {
				// create the digest for the dataOut stream
				
				try {
					digest = createDigest(passwd);
				}
				
				catch (Exception e) {
					if (debug != null)
						debug.exception(16384L, className, STRINGS[7], e);

					throw new IOException(e.getMessage());
				}
				
			}
			
			try {
				certFactory = CertificateFactory.getInstance(STRINGS[3], STRINGS[2]);
			}
			catch (Exception e) {
				if (debug != null)
					debug.exception(16384L, className, STRINGS[7], e);

				throw new IOException(e.getMessage());
			}
			
			if (passwd != null) {
				// create an output stream that also creates a digest
			
				dataOut = new DataOutputStream(new DigestOutputStream(byteOut, digest));
			}
			else {
				// create a straight output stream
				
				dataOut = new DataOutputStream(byteOut);
			}
			
			racf = new RACF();
			
			if (debug != null)
				racf.setDebug(true);
			
			// get the list of certificates and private keys
			
			entries = loadEntries(authUserId, spec, passwd);
			
			// write the magic number, version number, and number of entries 
			// to the output stream
			
			dataOut.writeInt(JCERACFKS_MAGIC);
			dataOut.writeInt(VERSION_2);
			dataOut.writeInt(entries.size());

			// write each item in entries to the output stream
			
			try {
				for (int cnt = 0; cnt < entries.size(); cnt++) {
					
					Object obj = entries.elementAt(cnt);
					
					if (obj instanceof HWKeyEntry) {
						
						HWKeyEntry entry = (HWKeyEntry)obj;
						String alias = entry.alias;
						String certOwner = entry.certOwner;
						
						// write the keyEntry type (1) to the output stream
						
						dataOut.writeInt(1);
						
						// write the alias, certOwner, and date to the output stream
						
						dataOut.writeUTF(alias);
						dataOut.writeUTF(certOwner);
						dataOut.writeLong(entry.date.getTime());
						
						// write the encrypted private key to the output stream
						
						dataOut.writeInt(entry.encToken.length);
						dataOut.write(entry.encToken);
						
						// write the number of certificates in the certificate chain
						// to the output stream
						
						int chainLen = (entry.chain == null ? 0 :
											entry.chain.length);
						
						dataOut.writeInt(chainLen);
						
						// write each certificate in the certificate chain to
						// the output stream
						
						for (int cerCnt = 0; cerCnt < chainLen; cerCnt++) {
							
							byte[] cerEncoded = entry.chain[cerCnt].getEncoded();
							
							// write the cert type to the output stream
							
							dataOut.writeUTF(entry.chain[cerCnt].getType());
							
							// write the encoded certificate to the output stream
							
							dataOut.writeInt(cerEncoded.length);
							dataOut.write(cerEncoded);
						}
					}
					else if (obj instanceof TrustedCertEntryRACF) {
						
						TrustedCertEntryRACF certEntry = (TrustedCertEntryRACF)obj;
						String alias = certEntry.alias;
						String certOwner = certEntry.certOwner;
						
						// write the trustedCertEntry type (2) to the output stream
						
						dataOut.writeInt(2);
						
						// write the alias, certOwner, and date to the output stream
						
						dataOut.writeUTF(alias);
						dataOut.writeUTF(certOwner);
						dataOut.writeLong(certEntry.date.getTime());
						
						// write encoded certificate to the output stream
						
						byte[] cerEncoded = certEntry.cert.getEncoded();
						
						// write the cert type to the output stream
						
						dataOut.writeUTF(certEntry.cert.getType());
						
						// write the encoded certificate to the output stream
						
						dataOut.writeInt(cerEncoded.length);
						dataOut.write(cerEncoded);
					}
				}
				
				if (passwd != null) {
					// write the digest to the output stream
					
					byte[] digestBytes = digest.digest();
					dataOut.write(digestBytes);
				}
				
				dataOut.flush();
				data = byteOut.toByteArray();
			}

			catch (Exception e) {
				
				e.printStackTrace();
				if (debug != null)
					debug.text(16384L, className, STRINGS[7], STRINGS[5] + e.toString() + STRINGS[4]);
				
				throw new IOException(e.toString());
			}
		}
		
		if (data == null) {
			
			if (debug != null)
				debug.text(16384L, className, STRINGS[7], STRINGS[1]);
			
			throw new IOException(STRINGS[1]);

		}

		if (debug != null)
			debug.exit(16384L, className, STRINGS[7]);
    }	


    /**
     * Read data from the RACFInputStream into the buffer.
     * Delegate to read(byte, int, int).
     * 
     * @param   b       buffer for input into
     * @throws  IOException If an error occurs reading from the input stream.
     * @return  number of bytes read into the buffer
     */
    public int read(byte[] b) throws IOException {
        if (debug != null) {
            Object[] args = {b};
            debug.entry(16384L, className, STRINGS[0], args);
        }
         
        return read(b, 0, b.length);
    }    

    /**
     * Read data from the RACFInputStream into the buffer.
     * 
     * @param   b       buffer for input into
     * @param   off     offset in buffer
     * @param   len     number of characters to read
     * @throws  IOException If an error occurs reading from the input stream.
     * @return  number of bytes read into the buffer
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (debug != null) {
            Object[] args = {b, new Integer(off), new Integer(len)};
            debug.entry(16384L, className, STRINGS[0], args);
        }
        
        if (b.length - off < len) return -1;
        if (data.length <= position) return -1;
        len = Math.min(len, data.length - position);

        System.arraycopy(data, position, b, off, len);
        position = position + len;
        
        if (debug != null)
            debug.exit(16384L, className, STRINGS[0], len);
        
        return len;
    }    



    /**
     * Read byte from the RACFInputStream
     * 
     * @throws  IOException If an error occurs reading from the input stream.
     * @return  byte read  -1 end of file
     */
    public int read() throws IOException {  
    	if (debug != null)
    		debug.entry(16384L, className, STRINGS[0]);
        
    	if (data.length <= position) return -1;
    	int ret = (0x000000FF & ((int)data[position]));
    	position++;
    	
    	if (debug != null)
    		debug.exit(16384L, className, STRINGS[0], ret);
    	
    	return ret;
    }    

    /**
     * Get number of bytes currently available to be read from
     * the RACFInputStream.
     * 
     * @return  currently available bytes
     */
    public int available() {
    	return data.length - position;
    }


    public boolean markSupported()
    {
        return false;
    }

    /**
     * Closes the RACFInputStream.
     */
    public void close() throws IOException {
    	byteOut.close();
    }    


    /**
     * Marks this input stream. Since IS does not support this action,
     * method is empty.
     */
    public synchronized void mark(int limit){ }

    /**
     * Resets input stream. Since IS does not support this action,
     * method throws an IOException .
     * 
     * @throws IOException for this implementation
     */
    public synchronized void reset() throws IOException{
     throw new IOException(STRINGS[50]);
    }

    private MessageDigest createDigest(char[] password) 
    throws NoSuchAlgorithmException, UnsupportedEncodingException {
    	
    	MessageDigest digest = null;
		
		try {
			// create the digest for the dataOut stream
			
			digest = MessageDigest.getInstance(STRINGS[51], STRINGS[2]);
		}
		catch (NoSuchProviderException e) {
			// fall back to the default provider
			
			digest = MessageDigest.getInstance(STRINGS[51]);
		}
		
		// load the password into a byte array in unicode format
		
		byte[] passwdBytes = new byte[password.length * 2];
		int cnt2 = 0;
		
		for (int cnt1 = 0; cnt1 < password.length; cnt1++) {
			// load the char (2 bytes) into two bytes of the array
			passwdBytes[cnt2++] = (byte)(password[cnt1] >> 8);
			passwdBytes[cnt2++] = (byte)password[cnt1];
		}
		
		// add the password to the digest
		
		digest.update(passwdBytes);
		
		// zeroize the unicode password in the password byte array
		
		for (int cnt1 = 0; cnt1 < passwdBytes.length; cnt1++)
			passwdBytes[cnt1] = (byte)0;
		
		// add a fixed string to the digest
		
		digest.update(STRINGS[53].getBytes(STRINGS[52]));
		
		// return the digest
		
		return digest;
    }




    private Vector loadEntries(String authUserId, String spec, char[] passwd)
    throws IOException {
    	
    	Object oKey = null;
    	Enumeration e;
		Vector keyEntries = new Vector();
		Vector entries = new Vector();
    	CertificateChainBuilder chainBuilder = null;
    	
		if (debug != null) {
			Object[] args = {authUserId, spec};
			debug.entry(16384L, className, STRINGS[39], args);
		}
		
		RACF racf = new RACF();
        
		final int MAXDIGITS = 8;
		int returnValue = 0;
		
		try {
			returnValue = racf.getRecords(authUserId,
				STRINGS[49], spec);
		}
		
		catch (Exception ex) {
			if (debug != null)
				debug.exception(16384L, className, STRINGS[39], ex);

			throw new IOException(ex.getMessage());
		}
		
		// are there too many records
		
		if (returnValue > MAXDIGITS) {
			// too many records were found, no entries are read

		}
		
		else {
			// there are few enough records, read them
			
			Hashtable hashtable = racf.getRACFHashtable();
			
			e = hashtable.keys();

			while (e.hasMoreElements()) {
				
				String alias = (String)e.nextElement();
				if (debug != null)
					debug.text(16384L, className, STRINGS[39], STRINGS[48] + alias);
	            
	    		// get the certificate entry
	    		
	            oKey = getEntry(hashtable, alias, passwd);
				
	            if (oKey != null) {
	            	// we found the certificate
    	    		
	            	keyEntries.addElement(oKey);
	            }
	            else {
	            	// we did not find a cert for this alias, go to the next alias
	            	if (debug != null)
	            		debug.text(16384L, className, STRINGS[39], STRINGS[37] + alias + STRINGS[44]);
	            }
			}
		}
		
		try {
			ArrayList list = new ArrayList();
			HashSet set = new HashSet();
    		
			// initialize the sets of certificates and anchors

			Enumeration ke = keyEntries.elements();
			
			while (ke.hasMoreElements()) {

				oKey = ke.nextElement();
				
				if (oKey instanceof HWKeyEntry) {
					if (debug != null) {
						debug.text(16384L, className, STRINGS[39], STRINGS[41] + ((HWKeyEntry)oKey).chain[0].getClass().getName());
						debug.text(16384L, className, STRINGS[39], STRINGS[46] + ((HWKeyEntry)oKey).alias);
					}
				    list.add(((HWKeyEntry)oKey).chain[0]);
				}
				
				else if (oKey instanceof TrustedCertEntryRACF) {
					if (debug != null) {
						debug.text(16384L, className, STRINGS[39], STRINGS[41] + ((TrustedCertEntryRACF)oKey).cert.getClass().getName());
						debug.text(16384L, className, STRINGS[39], STRINGS[46] + ((TrustedCertEntryRACF)oKey).alias);
					}
				    set.add(new TrustAnchor((X509Certificate) ((TrustedCertEntryRACF) oKey).cert, null));
				    list.add(((TrustedCertEntryRACF)oKey).cert);
				}
			}
			
			// go through the list and build the chain for each key
			
			ke = keyEntries.elements();
			
			while (ke.hasMoreElements()) {
				oKey = ke.nextElement();
				
				if (oKey instanceof HWKeyEntry) {

					if (debug != null)
						debug.text(16384L, className, STRINGS[39], STRINGS[42] + ((HWKeyEntry)oKey).alias);
		    		
					try {
						X509Certificate cert = ((HWKeyEntry)oKey).chain[0];
						
						chainBuilder = new CertificateChainBuilder();
						chainBuilder.setCertificatePath(cert,list);
					
					
						if ((chainBuilder != null) && 
							(oKey instanceof HWKeyEntry)) {
						
							int cerCnt = 0;
							List pathList = 
								chainBuilder.getCertificates();
				    	
							((HWKeyEntry)oKey).chain = 
								new X509Certificate[pathList.size() + 1];

							Iterator pathCnt = pathList.iterator();
					
							while (pathCnt.hasNext())
								((HWKeyEntry)oKey).chain[cerCnt++] = (X509Certificate)pathCnt.next();
							
							((HWKeyEntry)oKey).chain[cerCnt] = 
								(X509Certificate)chainBuilder.getRootCertificate();
						}
					
						if (chainBuilder != null) {
							
							if (debug != null)
								debug.text(16384L, className, STRINGS[39], STRINGS[45] + ((HWKeyEntry)oKey).alias);
							
							entries.addElement(oKey);
						}
						else {
							// the certificate chain could not be built,
							// but save it anyway
							
							if (debug != null)
								debug.text(16384L, className, STRINGS[39], STRINGS[45] + ((HWKeyEntry)oKey).alias);
							
							entries.addElement(oKey);
						}
					}
					catch (CertificateException ce) {
						// there was an exception in the CertificateChainBuilder
						// so just add the key entry as it is

						if (debug != null) {
							debug.exception(16384L, className, STRINGS[39], ce);
							debug.text(16384L, className, STRINGS[39], STRINGS[40] + ce.getMessage());
						}
						
						if (debug != null)
							debug.text(16384L, className, STRINGS[39], STRINGS[45] + ((HWKeyEntry)oKey).alias);
						
						entries.addElement(oKey);
					}
				}
				
				else if (oKey instanceof TrustedCertEntryRACF) {
					
					if (debug != null)
						debug.text(16384L, className, STRINGS[39], STRINGS[43] + ((TrustedCertEntryRACF)oKey).alias);
		    		
					entries.addElement(oKey);
				}
			}
		}

		catch (InvalidAlgorithmParameterException iape) {
			
			if (debug != null) {
				debug.exception(16384L, className, STRINGS[39], iape);
				debug.text(16384L, className, STRINGS[39], STRINGS[47]);
			}
			
			throw new IOException(STRINGS[47]);
		}
		
		catch (Exception ex) {
			
			if (debug != null) {
				debug.exception(16384L, className, STRINGS[39], ex);
				debug.text(16384L, className, STRINGS[39], ex.getMessage());
			}
			
			throw new IOException(ex.getMessage());
		}

		if (debug != null)
			debug.exit(16384L, className, STRINGS[39], entries);

		return entries;
    }
	
	
	// returns the key entry or trusted certificate entry for alias,
	// or null if there is none
    
    public Object getEntry(Hashtable hashtable, String alias, char[] passwd) 
    throws IOException {

    	X509Certificate cert = null;
    	Object key = null;
    	HWKeyEntry hwKeyEntry = null;
    	TrustedCertEntryRACF certEntry = null;
		
		if (debug != null)
			debug.entry(16384L, className, STRINGS[22], hashtable, alias);
		
		char[] passwd2 = passwd;
		
		if (passwd == null) {
			// no password was specified, use the default password
			
			passwd2 = STRINGS[6].toCharArray();
		}
		
		RACFObject obj = (RACFObject)hashtable.get(alias);
		
		if (obj == null)  {
			
			if (debug != null) {
				debug.text(16384L, className, STRINGS[22], STRINGS[19] + alias);
				debug.exit(16384L, className, STRINGS[25], null);
			}
			
			return null;
		}
		
		if (obj.getCert() == null) {

			if (debug != null) {
				debug.text(16384L, className, STRINGS[22], STRINGS[16] + alias);
				debug.exit(16384L, className, STRINGS[26], null);
			}

			return null;
		}
		
		try {
			cert = (X509Certificate)certFactory.generateCertificate(new 
				ByteArrayInputStream(obj.getCert()));
		}
		catch (Exception e) {
			// the certificate could not be parsed
			
			if (debug != null) {
				debug.text(16384L, className, STRINGS[22], STRINGS[17] + e.toString() + STRINGS[36]);
				debug.exception(16384L, className, STRINGS[22], e);
			}

			throw new IOException(e.getMessage());
		}
		
		if (debug != null) {
			debug.text(16384L, className, STRINGS[22], STRINGS[37] + alias + STRINGS[15]);
			debug.text(16384L, className, STRINGS[22], STRINGS[37] + alias + STRINGS[20] + obj.getUsage());
		}

		if (obj.getUsage() == RACF.RACF_CERTAUTH) {

			if (debug != null)
				debug.text(16384L, className, STRINGS[22], STRINGS[37] + alias + STRINGS[28]);
			
			certEntry = new TrustedCertEntryRACF();
			certEntry.alias = new String(alias);
			certEntry.certOwner = obj.getCertOwner();
			certEntry.date = new Date();
			certEntry.cert = cert;
			key = certEntry;
			
			if (debug != null)
				debug.exit(16384L, className, STRINGS[29], key);
			
			return key;
		}
		else if (obj.getUsage() == RACF.RACF_PERSONAL) {
			
			if (obj.getKeyLength() == 0) {
				// a user certificate without a private key is rejected
				
				if (debug != null)
					debug.text(16384L, className, STRINGS[22], STRINGS[34] + alias + STRINGS[35]);

				throw new IOException(STRINGS[34] + alias +
					STRINGS[35]);
			}
			
			if (debug != null)
				debug.text(16384L, className, STRINGS[22], STRINGS[37] + alias + STRINGS[21]);

			if (obj.getKeyType() == RACF.RACF_ICSF_KEY || obj.getKeyType() == RACF.RACF_PCICC_KEY) {
				
				// keys of these types are not loaded, no entry is returned
				
				if (debug != null) {
					debug.text(16384L, className, STRINGS[22], STRINGS[37] + alias + STRINGS[23] + obj.getKeyType() + STRINGS[18]);
					debug.text(16384L, className, STRINGS[22], STRINGS[33] + alias);
				}
			}
			else if (obj.getKeyType() == RACF.RACF_SOFTWARE_KEY) {
				
				if (debug != null)
					debug.text(16384L, className, STRINGS[22], STRINGS[37] + alias + STRINGS[24]);
				
				try {
				    hwKeyEntry = new HWKeyEntry();
				    hwKeyEntry.date = new Date();
				    hwKeyEntry.alias = new String(alias);
				    hwKeyEntry.certOwner = obj.getCertOwner();
				    hwKeyEntry.chain = new X509Certificate[1];
				    hwKeyEntry.chain[0] = cert;
				    hwKeyEntry.keyType = obj.getKeyType();
				    
					KeyProtector jprotect = new KeyProtector(passwd2);
					PKCS8EncodedKeySpec eks = new PKCS8EncodedKeySpec(obj.getKey());
					KeyFactory kf = KeyFactory.getInstance(STRINGS[27], STRINGS[2]);
					PrivateKey priKey = kf.generatePrivate(eks);
					hwKeyEntry.encToken = jprotect.encryptWithMd5(priKey);
				}
				
				catch (Exception e) {
					// the private key could not be loaded
					
					if (debug != null) {
						debug.text(16384L, className, STRINGS[22], STRINGS[17] + e.toString() + STRINGS[36]);
						debug.exception(16384L, className, STRINGS[22], e);
					}

					throw new IOException(e.getMessage());
				}
				
				key = hwKeyEntry;
			}
			else {
				
				// unsupported key type
				
				if (debug != null)
					debug.text(16384L, className, STRINGS[22], STRINGS[34] + alias + STRINGS[32]);
				
				throw new IOException(STRINGS[34] + alias +
					STRINGS[30]);
			}
		}
		else {
			// unsupported certificate usage
			
			if (debug != null)
				debug.text(16384L, className, STRINGS[22], STRINGS[31] + alias + STRINGS[38]);
			
			throw new IOException(STRINGS[31] + alias +
				STRINGS[38]);
		}
		
		if (debug != null)
			debug.exit(16384L, className, STRINGS[22], key);
		
		return key;
    }
    

    
    public String x2c(byte[] input) {
    	
    	StringBuffer output = null;
    	byte[] bArray = input;
    	String atez = STRINGS[10];
    	
    	// Translate bArray

    	output = new StringBuffer(bArray.length + 100);

    	output.append(STRINGS[13] + bArray.length + STRINGS[9] + STRINGS[8]);

    	for (int x = 0; x < bArray.length; ++x)	{
	    	
    		int i = new Byte(bArray[x]).intValue();

    		i = 0x000000FF & i;

		    if (i < 16) {
				output.append("");
		    }

		    output.append(Integer.toHexString(i));

		    try {
		    	
			    if (x%16 == 15) {

					output.append(STRINGS[12]
						+ new String(bArray, x-15, 16, STRINGS[11]) + STRINGS[8]);

			    }
			    else if ((x+1) == bArray.length) {
	
					output.append(atez.substring((x % 16 * 2) + (x % 16)/4));
					output.append(new String(bArray, x-(x%16), (x%16)+1, 
						STRINGS[11]) + STRINGS[8]);
			    }
			    else if (x % 4 == 3) {
	
					output.append(" ");
			    }
			}
		    catch (Exception ex) {
		    	if (debug != null)
		    		debug.exception(16384L, className, STRINGS[14], ex);
		    }
		}

		return output.toString();
    }

    RACF racf = null;
    CertificateFactory certFactory = null;
    byte[] data = null;
    int position = 0;

    private static Debug debug;
    private static String className;
    // decoded strings for algorithm names, providers and messages
    private static final String[] STRINGS;

    static {
    	String[] encoded = {
    		"", "", "", "", "", "", "", "", "", "",
    		"", "", "", "", "", "", "", "", "", "",
    		"", "", "", "", "", "", "", "", "", "",
    		"", "", "", "", "", "", "", "", "", "",
    		"", "", "", "", "", "", "", "", "", "",
    		"", "", "", ""
    	};
    	String[] decoded = new String[encoded.length];
    	for (int cnt = 0; cnt < encoded.length; cnt++)
    		decoded[cnt] = decodeChars(prepareChars(encoded[cnt]));
    	STRINGS = decoded;

    	debug = Debug.getInstance(decodeChars(prepareChars("")));
    	className = decodeChars(prepareChars(""));
    }

    private static char[] prepareChars(String text) {
    	char[] chars = text.toCharArray();
    	if (chars.length == 1) {
    		chars[0] ^= 0x5e;
    	}
    	return chars;
    }

    // XOR each char with a key that cycles through five values
    private static String decodeChars(char[] chars) {
    	for (int cnt = 0; cnt < chars.length; cnt++) {
    		int mask;
    		switch (cnt % 5) {
    			case 0:
    				mask = 123;
    				break;
    			case 1:
    				mask = 10;
    				break;
    			case 2:
    				mask = 70;
    				break;
    			case 3:
    				mask = 4;
    				break;
    			default:
    				mask = 94;
    				break;
    		}
    		chars[cnt] = (char)(chars[cnt] ^ mask);
    	}
    	return new String(chars).intern();
    }

    // A key entry read from RACF: the key encrypted by KeyProtector.encryptWithMd5, its chain and kind.
    static class HWKeyEntry {
        String alias;
        String certOwner;
        Date date;
        byte[] encToken;
        X509Certificate[] chain;
        // 1 for a software key
        int keyType;
    }
}

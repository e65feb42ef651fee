/*
 * Provides a KeyStoreSpi whose entries live in one Hashtable keyed by lowercased alias. Each value
 * is one of four entry kinds: two hold a KeyProtector-encrypted private key with its certificate
 * chain, and two hold a single certificate. The setters and getters work only on that table.
 * engineStore turns the table into a PFX object, and engineLoad parses a PFX, checks its MAC and
 * rebuilds the table, pairing each private key with its certificates through buildChain. The
 * static strings table supplies exception messages, algorithm names and the provider name passed
 * to getInstance, so the class initializer must fill it before any method runs.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

				/**
				 * Hashtable methods lock on the table itself, so the synchronized(entries) blocks
				 * in the writers also make single lookups wait until a whole set, delete, store or
				 * load has finished.
				 */
				public class PKCS12KeyStore extends KeyStoreSpi
				{

				/**
				 * The table starts empty; entries appear only through the setters or engineLoad.
				 */
				public PKCS12KeyStore()
				{
				    entries = new Hashtable();

				}

				@Override
				public Key engineGetKey(String alias, char[] password)
				    throws NoSuchAlgorithmException, UnrecoverableKeyException
				{
				    Key key = null;
				    // Aliases are lowercased on every put and get, so lookups ignore case; a null
				    // alias throws NullPointerException here.
				    Object obj = entries.get(alias.toLowerCase());
				    
				    // Absent aliases and both certificate-only kinds skip this block, so the
				    // method returns null for them rather than throwing.
				    if(obj!=null &&
				       !((obj instanceof TrustedCertificateEntry)||(obj instanceof CertificateOnlyEntry)))
				    {
				        // The protector is built from the caller's password, which has to be the
				        // one the entry was encrypted with by encryptWithSha3Des in
				        // engineSetKeyEntry or engineLoad.
				        KeyProtector protector = new KeyProtector(password);
				    
				        if(obj instanceof PrivateKeyEntry)
				        {
				           
				            // Key entries keep only the encrypted encoding, never the plaintext
				            // key.
				            byte encodedKey[] = ((PrivateKeyEntry)obj).encryptedKey;
				            EncryptedPrivateKeyInfo keyInfo;
				            try
				            {
				                // A parse failure is reported as UnrecoverableKeyException with
				                // message strings[9], and the IOException cause is not attached.
				                keyInfo = new EncryptedPrivateKeyInfo(encodedKey);
				            }
				            catch(IOException ioe)
				            {
				                throw new UnrecoverableKeyException(strings[9]);
				            }
				            key = protector.recoverPrivateKey(keyInfo);
				        }
				        else
				        if(obj instanceof ShroudedKeyEntry)
				        {
				            // Same recovery path as the branch above, because both key entry kinds
				            // store their key in the same encrypted form.
				            byte encodedKey[] = ((ShroudedKeyEntry)obj).encryptedKey;
				            EncryptedPrivateKeyInfo keyInfo;
				            try
				            {
				                keyInfo = new EncryptedPrivateKeyInfo(encodedKey);
				            }
				            catch(IOException ioe)
				            {
				                throw new UnrecoverableKeyException(strings[9]);
				            }
				            key = protector.recoverPrivateKey(keyInfo);
				        }
				    }
				    return key;
				}

				@Override
				public Certificate[] engineGetCertificateChain(String alias)
				{
					Certificate certs[] = null;
				    Object obj = entries.get(alias.toLowerCase());
				    
				    if(obj!=null)
				    {
				        // A clone is returned so callers cannot replace certificates in the stored
				        // chain; certificate entries and key entries without a chain give null.
				        if((obj instanceof PrivateKeyEntry) &&
				           (((PrivateKeyEntry)obj).chain!=null))
				        
				            certs = ((PrivateKeyEntry)obj).chain.clone();
				        else
				        if((obj instanceof ShroudedKeyEntry) &&
				           (((ShroudedKeyEntry)obj).chain!=null))
				        
				            certs = ((ShroudedKeyEntry)obj).chain.clone();
				        
				    }
				    return certs;
				}

				@Override
				public Certificate engineGetCertificate(String alias)
				{
				    Certificate cert = null;
				    Object obj = entries.get(alias.toLowerCase());
				    
				    if(obj!=null)
				    {
				        // Certificate entries give their one certificate, and key entries give
				        // chain[0], the end-entity certificate, which engineSetKeyEntry and
				        // buildChain both place first.
				        if(obj instanceof TrustedCertificateEntry)
				        
				            cert = ((TrustedCertificateEntry)obj).cert;
				        else  
				        if(obj instanceof CertificateOnlyEntry)
						    
						    cert = ((CertificateOnlyEntry)obj).cert;
						else					    
				        if((obj instanceof PrivateKeyEntry) &&
				           (((PrivateKeyEntry)obj).chain!=null))
				        
				            cert = ((PrivateKeyEntry)obj).chain[0];
				        else
				        if((obj instanceof ShroudedKeyEntry) &&
				           (((ShroudedKeyEntry)obj).chain!=null))
				        
				            cert = ((ShroudedKeyEntry)obj).chain[0];
				        
				    }
				    return cert;
				}

				@Override
				public Date engineGetCreationDate(String alias)
				{
				    Object obj = entries.get(alias.toLowerCase());
				    Date date = null;
				    
				    if(obj!=null)
				    {
				        // Entries made by engineSetCertificateEntry, and the certificate and
				        // ShroudedKeyEntry entries made by engineLoad, never have setDate called
				        // on them, so their date is null.
				        if(obj instanceof PrivateKeyEntry)
				        
				            date = ((PrivateKeyEntry)obj).getDate();
				        else
				        if(obj instanceof TrustedCertificateEntry)
				        
				            date = ((TrustedCertificateEntry)obj).getDate();
				        else
				        if(obj instanceof CertificateOnlyEntry)
						    
						    date = ((CertificateOnlyEntry)obj).getDate();
						else
				        if(obj instanceof ShroudedKeyEntry)
				        
				            date = ((ShroudedKeyEntry)obj).getDate();
				        
				    }
				    // A missing date is reported as new Date(0L), the zero-millisecond instant,
				    // instead of null.
				    if(date!=null)
				        return date;
				    else
				        return new Date(0L);
				}

				@Override
				public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate chain[])
				    throws KeyStoreException
				{
				    // The lock makes the encrypt-and-put sequence atomic with respect to store,
				    // load and the other setters.
				    synchronized(entries)
				    {
				        try
				        {
				            // The key is encrypted at once with this password, so later
				            // engineGetKey calls must pass the same password.
				            KeyProtector protector = new KeyProtector(password);
				            if(key instanceof PrivateKey)
				            {
				                PrivateKeyEntry keyentry = new PrivateKeyEntry(this);
				                keyentry.setDate(new Date());
				                keyentry.encryptedKey = protector.encryptWithSha3Des((PrivateKey)key);
				                if(chain!=null)
				                {
				                    // A one-certificate chain skips the order check. Longer chains
				                    // must link issuer to subject and contain no duplicates; for
				                    // example, [leaf, intermediate, root] passes when the leaf's
				                    // issuer equals the intermediate's subject and the
				                    // intermediate's issuer equals the root's subject.
				                    if(chain.length > 1)
				                    {
				                        boolean flag = isValidChain(chain);
				                        if(!flag)
				                            throw new KeyStoreException(strings[8]);
				                    }
				                    // Cloning keeps later changes to the caller's array out of the
				                    // stored entry.
				                    keyentry.chain = chain.clone();
				                }
				                // An existing entry of any kind under the same alias is replaced.
				                entries.put(alias.toLowerCase(), keyentry);
				            }
				            else
				                throw new KeyStoreException("only a private key can be stored");
				        }
				        catch(Exception ex)
				        {
				            // Every failure, including the non-private-key rejection above and any
				            // encryption or chain error, is rethrown as a new KeyStoreException
				            // carrying only the message.
				            throw new KeyStoreException(ex.getMessage());
				        }
				    }
				}

				@Override
				public void engineSetKeyEntry(String alias, byte key[], Certificate chain[])
				    throws KeyStoreException
				{
				    // Pre-protected key bytes cannot be stored; every call throws with message
				    // strings[7].
				    throw new KeyStoreException(strings[7]);
				}

				@Override
				public void engineSetCertificateEntry(String alias, Certificate cert)
				    throws KeyStoreException
				{
				    synchronized(entries)
				    {
				        Object obj = entries.get(alias.toLowerCase());
				        // An existing PrivateKeyEntry under the alias blocks the call with message
				        // strings[6]; any other existing entry is replaced.
				        if(obj!=null&&(obj instanceof PrivateKeyEntry))
				            throw new KeyStoreException(strings[6]);
				        TrustedCertificateEntry certentry = new TrustedCertificateEntry(this);
				        // The certificate is stored by reference as given.
				        certentry.cert = cert;
				        entries.put(alias.toLowerCase(), certentry);
				    }
				}

				@Override
				public void engineDeleteEntry(String alias)
				    throws KeyStoreException
				{
				    synchronized(entries)
				    {
				        // Removing an absent alias does nothing.
				        entries.remove(alias.toLowerCase());
				    }
				}

				@Override
				public Enumeration engineAliases()
				{
				    // Yields the lowercased keys as stored, not the case the caller used when
				    // adding them.
				    return entries.keys();
				}

				@Override
				public boolean engineContainsAlias(String alias)
				{
				    return entries.containsKey(alias.toLowerCase());
				}

				@Override
				public int engineSize()
				{
				    return entries.size();
				}

				@Override
				public boolean engineIsKeyEntry(String alias)
				{
				    boolean flag = false;
				    Object obj = entries.get(alias.toLowerCase());
				    // Only the two private-key kinds count as key entries.
				    if(obj!=null)
				        if((obj instanceof PrivateKeyEntry)||(obj instanceof ShroudedKeyEntry))
				            flag = true;
				    return flag;
				}

				@Override
				public boolean engineIsCertificateEntry(String alias)
				{
				    boolean flag = false;
				    Object obj = entries.get(alias.toLowerCase());
				    if(obj!=null)
				        if((obj instanceof TrustedCertificateEntry)||(obj instanceof CertificateOnlyEntry))
				            flag = true;
				    return flag;
				}

				@Override
				public String engineGetCertificateAlias(Certificate c)
				{
				    // The table is walked in Hashtable enumeration order, which is unspecified, so
				    // when several entries hold an equal certificate any one of their aliases may
				    // be returned.
				    Enumeration enumeration = entries.keys();
				    while(enumeration.hasMoreElements())
				    {
				        String alias = (String)enumeration.nextElement();
				        Object obj = entries.get(alias);
				        Certificate cert;
				        // Each entry exposes one certificate by the same rule as
				        // engineGetCertificate; key entries without a chain are skipped.
				        if(obj instanceof TrustedCertificateEntry)
				            cert = ((TrustedCertificateEntry)obj).cert;
				        else if(obj instanceof CertificateOnlyEntry)
				            cert = ((CertificateOnlyEntry)obj).cert;
				        else if((obj instanceof PrivateKeyEntry) && (((PrivateKeyEntry)obj).chain != null))
				            cert = ((PrivateKeyEntry)obj).chain[0];
				        else if((obj instanceof ShroudedKeyEntry) && (((ShroudedKeyEntry)obj).chain != null))
				            cert = ((ShroudedKeyEntry)obj).chain[0];
				        else
				            continue;
				        // Certificate.equals compares encoded forms, so a separately parsed copy
				        // of the same certificate still matches.
				        if(cert.equals(c))
				            return alias;
				    }
				    return null;
				}

				@Override
				public void engineStore(OutputStream stream, char password[])
				    throws IOException, NoSuchAlgorithmException, CertificateException
				{
				    synchronized(entries)
				    {
				        // A null password is rejected before anything is written to the stream.
				        if(password == null) throw new IllegalArgumentException(strings[1]);
				        // The current time in milliseconds seeds the local key id counter; each
				        // use takes the current value and then adds one.
				        long l = (new Date()).getTime();
				        
				        try {
				        	byte 	localKeyId[];
				        	long 	pfxCounter = l;
				          	Object  entry;
				        	PFX 	pfxEncodedKeystore = new PFX();
				        	String 	alias;
				            
				            //iterate through entries
				            Enumeration enumeration = entries.keys();
				            while(enumeration.hasMoreElements()) {
				                alias = (String)enumeration.nextElement();
				                entry = entries.get(alias);
				                // For a PrivateKeyEntry with the counter at 5000, a date of 1234
				                // ms and a two-certificate chain, the key and chain[0] get id
				                // "1234", chain[1] gets "5001", and the counter ends at 5003.
				                // Writing the date as the key's id lets engineLoad restore the
				                // creation date.
				                if(entry instanceof PrivateKeyEntry) {
				                    l = pfxCounter;
				                    pfxCounter = l + 1L;
				                    localKeyId = String.valueOf(l).getBytes();
				                    KeyProtector protector = new KeyProtector(password);
				                    byte encodedKey[] = ((PrivateKeyEntry)entry).encryptedKey;
				                    EncryptedPrivateKeyInfo keyInfo = new EncryptedPrivateKeyInfo(encodedKey);
				                    // Recovery with the store password has to succeed; an entry
				                    // protected with a different password throws here, which ends
				                    // the whole store with an IOException before anything is
				                    // encoded.
				                    protector.recoverPrivateKey(keyInfo);
				                    Date date1 = ((PrivateKeyEntry)entry).getDate();
				                    
				                    if(date1!=null)
				                        localKeyId = String.valueOf(date1.getTime()).getBytes();
				                    
				                    // The still-encrypted key is handed to PFX with the alias as
				                    // its friendly name.
				                    pfxEncodedKeystore.addShroudedKey(keyInfo, alias, localKeyId);
				                    
				                    Certificate chain[] = ((PrivateKeyEntry)entry).chain;
				                    if(chain!=null) {
				                        for(int j = 0; j<chain.length; j++) {
				                        	// Only the first certificate shares the key's id; each
				                        	// later certificate gets a fresh counter value.
				                        	pfxEncodedKeystore.addCertificate(chain[j], alias, localKeyId);
				                            l = pfxCounter;
				                            pfxCounter = l + 1L;
				                            localKeyId = String.valueOf(l).getBytes();
				                        }
				                    }
				                } 
				                else if (entry instanceof ShroudedKeyEntry) {
				                    // Shrouded entries keep the counter-based id and never use
				                    // their date, so no creation date is written for them.
				                    l = pfxCounter;
				                    pfxCounter = l + 1L;
				                    localKeyId = String.valueOf(l).getBytes();
				                    KeyProtector protector = new KeyProtector(password);
				                    byte encodedKey[] = ((ShroudedKeyEntry)entry).encryptedKey;
				                    EncryptedPrivateKeyInfo keyInfo = new EncryptedPrivateKeyInfo(encodedKey);
				                    protector.recoverPrivateKey(keyInfo);
				                    pfxEncodedKeystore.addShroudedKey(keyInfo, alias, localKeyId);
				                    Certificate chain[] = ((ShroudedKeyEntry)entry).chain;
				                    if(chain!=null)
				                    {
				                    	for(int k = 0; k<chain.length; k++) {
				                            // Chain certificates of a shrouded entry are written
				                            // without a friendly name.
				                            pfxEncodedKeystore.addCertificate(chain[k], null, localKeyId);
				                            l = pfxCounter;
				                            pfxCounter = l + 1L;
				                            localKeyId = String.valueOf(l).getBytes();
				                        }
				                    }
				                } 
				                else if (entry instanceof TrustedCertificateEntry) {
				                    l = pfxCounter;
				                    pfxCounter = l + 1L;
				                    localKeyId = String.valueOf(l).getBytes();
				                    // Trusted certificates keep their alias as friendly name, and
				                    // engineLoad turns a named certificate with no key back into a
				                    // TrustedCertificateEntry.
				                    pfxEncodedKeystore.addCertificate(((TrustedCertificateEntry)entry).cert, alias, localKeyId);
				                } 
				                else if (entry instanceof CertificateOnlyEntry) {
				                    l = pfxCounter;
				                    pfxCounter = l + 1L;
				                    localKeyId = String.valueOf(l).getBytes();
				                    // Certificate-only entries have no friendly name, so a reload
				                    // sends them through the unnamed-certificate paths again.
				                    pfxEncodedKeystore.addCertificate(((CertificateOnlyEntry)entry).cert, null, localKeyId);
				                }
				            }
				            // Protection and encoding run only after every entry has been added;
				            // strings[0] is passed to protect together with the password.
				            pfxEncodedKeystore.protect(strings[0], password);
				            pfxEncodedKeystore.encode(stream);
				        }
				        catch(Exception ex)
				        {
				            // Any failure, including one from KeyProtector or PFX, becomes an
				            // IOException whose message is strings[2] followed by the cause's
				            // message.
				            throw new IOException(strings[2] + ex.getMessage());
				        }
				    }
				}

				@Override
				public void engineLoad(InputStream stream, char password[])
				    throws IOException, NoSuchAlgorithmException, CertificateException
				{
				    synchronized(entries)
				    {
					    
				        // A null stream leaves the table unchanged, so a load with no stream just
				        // leaves the current store in place.
				        if(stream==null) return;
				        // A null password also returns without reading, while engineStore throws
				        // for one.
				        if(password == null) return;
				        
				        // The whole stream is read into memory before parsing. Entries already in
				        // the table are not cleared, and loaded aliases may overwrite them.
				        byte data[] = stream.readAllBytes();
				        PFX pfxEncodedKeystore=null;
				        try
				        {
				            pfxEncodedKeystore = new PFX(data);
				        }
				        catch(IOException ioe)
				        {
				            throw new IOException(strings[5], ioe);
				        }
				        // A failed MAC check stops the load before any entry is touched.
				        if(!pfxEncodedKeystore.verifyMac(password))
				            throw new IOException(strings[3]);
				        
				        String friendlyNames[]=null;

				        //get friendly names
				        try
				        {
				            // A failure to read friendly names is treated as having none, which
				            // sends every key and certificate down the unnamed paths below.
				            friendlyNames = pfxEncodedKeystore.getFriendlyNames(password);
				        }
				        catch(Exception e)
				        {
				        	friendlyNames=null;
				        }
				        
				        Certificate allCerts[] = null;
				        PrivateKeyInfo privateKeys[] = null;
				        EncryptedPrivateKeyInfo shroudedKeys[] = null;
				        
				        // These vectors record what the named pass used: certificates, plain keys
				        // and shrouded keys found by name, plus certsUsed, which holds the first
				        // certificate of every chain built. The unnamed passes subtract them to
				        // find what is left over.
				        Vector CAsByFriendlyName=null;
				        Vector keysByFriendlyName=null;
				        Vector shroudedByFriendlyName=null;
				        Vector certsUsed=null;

				        CAsByFriendlyName = new Vector();
				        keysByFriendlyName = new Vector();
				        shroudedByFriendlyName = new Vector();
				        certsUsed = new Vector();

				        //get trusted CAs, private keys and shrouded private keys fetched by PFX
				        try
				        {
                            // All three lists are fetched up front; any failure aborts the load
                            // with strings[4] followed by the cause's message.
                            allCerts = pfxEncodedKeystore.getCertificates(password);
				            privateKeys = pfxEncodedKeystore.getPrivateKeys(password);
				            shroudedKeys = pfxEncodedKeystore.getShroudedKeys(password);
				        }
				        catch(Exception e)
				        {
				            throw new IOException(strings[4] + e.getMessage());
				        }
				        
				        int i;
				        //Search friendly names and build chains with friendly names
				        if(friendlyNames!=null) {
				        	try {
					            // Each friendly name yields at most one table entry, chosen by
					            // priority: a plain private key first, then a shrouded key, then
					            // the name's certificates.
					            for(i = 0; i<friendlyNames.length; i++) {
						        	//get cas, key and shrouded keys using friendly names
						            PrivateKeyInfo[] keysByName = pfxEncodedKeystore.getPrivateKeysByFriendlyName(password, friendlyNames[i]);
						            EncryptedPrivateKeyInfo[] shroudedByName = pfxEncodedKeystore.getShroudedKeysByFriendlyName(password, friendlyNames[i]);
						            Certificate[] certsByName = pfxEncodedKeystore.getCertificatesByFriendlyName(password, friendlyNames[i]);
						            if(certsByName!=null) {
							        	for(int i1 = 0; i1<certsByName.length; i1++)
							        	{
							        		CAsByFriendlyName.add(certsByName[i1]);
							        	}
							        }
						            PrivateKey key1=null;
							        if(keysByName!=null) {
							            for(int j1 = 0; j1<keysByName.length; j1++)
							        	{
							        		keysByFriendlyName.add(keysByName[j1]);
							        	}
							        }
							        if(shroudedByName!=null) {
							            for(int i2 = 0; i2<shroudedByName.length; i2++)
							        	{
							        		shroudedByFriendlyName.add(shroudedByName[i2]);
							        	}
							        }
							        // Only the first key under a name is used, and its chain is
							        // searched among all certificates in the file, not just those
							        // sharing the name.
							        if(keysByName!=null && keysByName.length!=0) //PrivateKey
							        {
							        	Certificate   chainsOnly[] = allCerts;
							            key1 = recreatePrivateKey(keysByName[0]);
							            Certificate[] chain = buildChain(key1, chainsOnly);
							            // The key's local key id is parsed as milliseconds, the
							            // inverse of engineStore, which writes the creation date
							            // as the id. For example, id bytes "1234" give Date(1234),
							            // and a non-numeric id leaves creationDate at 0.
							            byte[] localKeyId = pfxEncodedKeystore
							                        .getLocalKeyIdOfPrivateKey(
							                            new PrivateKeyInfo(key1.getEncoded()), 
							                            password);
							            long creationDate = 0;
							            try {
								            creationDate = Long.parseLong(new String(localKeyId));
							            } catch(Exception exe) {  }
							            PrivateKeyEntry pvtKeyEntry = new PrivateKeyEntry(this);
							            pvtKeyEntry.setDate(new Date(creationDate));
							            // When no certificate matches the key, the entry is stored
							            // without a chain.
							            if(chain!=null)
							            {
							                pvtKeyEntry.chain = chain.clone();
							                // Only the leaf is recorded as used, so the other
							                // certificates of this chain can still become
							                // certificate-only entries in the pass below.
							                certsUsed.add(pvtKeyEntry.chain[0]);
							            }
							            KeyProtector protector = new KeyProtector(password);
							            // The key is encrypted again under the load password, so
							            // the table never keeps it in plaintext and engineGetKey
							            // needs that same password.
							            pvtKeyEntry.encryptedKey = protector.encryptWithSha3Des(keysByName[0]);
							            entries.put(friendlyNames[i].toLowerCase(), pvtKeyEntry);
							        }
							        else if(shroudedByName!=null && shroudedByName.length!=0) //Shrouded Key
							        {
							        	EncryptedPrivateKeyInfo encryptedKey[] = shroudedByName;
							            // The shrouded key is decrypted with the load password to
							            // find its chain, and it then becomes a PrivateKeyEntry
							            // like the plain case, dated from the shrouded key's own
							            // local key id.
							            PrivateKey privateKey1 = recreatePrivateKey(
							                                    	new PrivateKeyInfo(
							                                    		encryptedKey[0].decrypt(password)));
							            Certificate   allCas[] = pfxEncodedKeystore.getCertificates(password);
							            Certificate[] chain = buildChain(privateKey1, allCas);

							            byte[] localKeyId = pfxEncodedKeystore
							                        .getLocalKeyIdOfShroudedKey(
							                            encryptedKey[0], 
							                            password);
							            
							            long creationDate = 0;
							            try {
								            creationDate = Long.parseLong(new String(localKeyId));
							            } catch(Exception exe) {  }
							            PrivateKeyEntry pvtKeyEn = new PrivateKeyEntry(this);
							            pvtKeyEn.setDate(new Date(creationDate));
							            if(chain!=null)
							            {
							                pvtKeyEn.chain = chain.clone();
							                certsUsed.add(pvtKeyEn.chain[0]);
							            }
							            KeyProtector protector = new KeyProtector(password);
							            pvtKeyEn.encryptedKey = protector.encryptWithSha3Des(privateKey1);
							            entries.put(friendlyNames[i].toLowerCase(), pvtKeyEn);
							        }
							        else  //CA
							        {
							        	// With no key under the name, the name's certificates
							        	// become one trusted entry holding the last of them; the
							        	// earlier ones under that name are not kept in this entry.
							        	Certificate   chainsOnly[] = certsByName;
							            if((chainsOnly!=null)&&
								           (chainsOnly.length!=0))
								        {
								             TrustedCertificateEntry trustedCertificateEntry = new TrustedCertificateEntry(this);
								             trustedCertificateEntry.cert=chainsOnly[chainsOnly.length-1];
								             entries.put(friendlyNames[i].toLowerCase(), trustedCertificateEntry);
								        }
							        }
							    }
							} catch(Exception e) {
					            // Any failure in the named pass aborts the load with strings[4]
					            // and the cause's message, and entries put before the failure stay
					            // in the table.
					            throw new IOException(strings[4] + e.getMessage());
							}
						}
				        
				        //check remaining keys, if found OK
				        if(privateKeys!=null && privateKeys.length!=0) 
				        {
				        	//No private keys were found by friendly name:
				        	//store all of them
				        	if(keysByFriendlyName.size()==0)
				        	{
					        	// When no plain key was found by name, every plain private key in
					        	// the file gets its own entry if a matching certificate exists; a
					        	// key with no chain is skipped without error.
					        	for(i = 0; i<privateKeys.length; i++)
					            {
					            	try {
						                //Pick up private keys one by one
						                // from an array of keys; 
						                //Try to rebuild key from scratch
						                //If unable to rebuild key, show error

						            	Certificate   allCas[] = allCerts;
							            PrivateKey 	  privateKey1 = recreatePrivateKey(privateKeys[i]);
							            Certificate[] chain = buildChain(privateKey1, allCas);
							            ShroudedKeyEntry pvtKeyEntry = new ShroudedKeyEntry(this);
							            if(chain!=null)
							            {
							                pvtKeyEntry.chain = chain.clone();
							                certsUsed.add(pvtKeyEntry.chain[0]);
						                    KeyProtector protector = new KeyProtector(password);
											pvtKeyEntry.encryptedKey = protector.encryptWithSha3Des(privateKeys[i]);
											//Alias of a private key is serial number + subject DN + issuer DN
						                    String alias = ((X509Certificate)pvtKeyEntry.chain[0]).getSerialNumber().toString();
						                    alias = alias + ((X509Certificate)pvtKeyEntry.chain[0]).getSubjectDN().toString();
						                    alias = alias + ((X509Certificate)pvtKeyEntry.chain[0]).getIssuerDN().toString();
						                    entries.put(alias.toLowerCase(), pvtKeyEntry);
							            }
					            	} catch(Exception e){
					            		// In this pass any failure aborts the load, while the
					            		// leftover pass below skips failing keys.
					            		throw new IOException(e.getMessage());
					            	}
					            }
								
				            }
				            else if(keysByFriendlyName.size()<privateKeys.length) 
				            {
				            	// The code starts from all plain keys and, for each key already
				            	// loaded by name, removes the first one with identical encoding,
				            	// then stores the rest. For example, keys A, B and C with A found
				            	// by name leave B and C.
				            	Vector privateKeysPlistedInCAsByFriendlyName=new Vector();

						   		for(i=0; i<privateKeys.length; i++)
						    		privateKeysPlistedInCAsByFriendlyName.add(privateKeys[i]);
						   	    
						   		Enumeration e = keysByFriendlyName.elements();
						   		while(e.hasMoreElements())
						   		{
						    		PrivateKey tmpKey = (PrivateKey)(e.nextElement());
						    		for(int i1=0; i1< privateKeysPlistedInCAsByFriendlyName.size(); i1++)
						     		 if(bytesEqual(tmpKey.getEncoded(),   ((PrivateKey) privateKeysPlistedInCAsByFriendlyName.elementAt(i1)).getEncoded())){
						                    privateKeysPlistedInCAsByFriendlyName.remove(i1);
						                    // Setting i1 to the size ends the inner loop, so at
						                    // most one copy is removed for each named key.
						                    i1=privateKeysPlistedInCAsByFriendlyName.size();
						      		 }
						   		}
						   		// The leftovers become ShroudedKeyEntry objects; a key whose chain
						   		// or encryption fails is dropped and the others carry on.
						   		if(privateKeysPlistedInCAsByFriendlyName.size()!=0)
						   		{
					            	for(i = 0; i<privateKeysPlistedInCAsByFriendlyName.size(); i++)
					               	try
					                {
							            PrivateKey key2 =  recreatePrivateKey((PrivateKey)privateKeysPlistedInCAsByFriendlyName.elementAt(i));
						            	Certificate   allCas[] = allCerts;
							            Certificate[] chain = buildChain(key2, allCas);
							            ShroudedKeyEntry pvtKeyEntry = new ShroudedKeyEntry(this);
							            if(chain!=null)
							            {
							                pvtKeyEntry.chain = chain.clone();
							                certsUsed.add(pvtKeyEntry.chain[0]);

						                    KeyProtector protector = new KeyProtector(password);
											pvtKeyEntry.encryptedKey = protector.encryptWithSha3Des(key2);
											//Alias of a private key is serial number + subject DN + issuer DN
						                    String alias = ((X509Certificate)pvtKeyEntry.chain[0]).getSerialNumber().toString();
						                    alias = alias + ((X509Certificate)pvtKeyEntry.chain[0]).getSubjectDN().toString();
						                    alias = alias + ((X509Certificate)pvtKeyEntry.chain[0]).getIssuerDN().toString();
						                    entries.put(alias.toLowerCase(), pvtKeyEntry);
							            }
						        	} 
						            catch(Exception e1) {  }
						        }
				           }
				        }
				        //check remaining shrouded keys, if found OK
				        if(shroudedKeys!=null && shroudedKeys.length!=0) 
				        {
				        	//No shrouded keys were found by friendly name:
				        	//store all of them
				        	if(shroudedByFriendlyName.size()==0)
					            for(i = 0; i<shroudedKeys.length; i++)
					            try
					            {
					            	// When no shrouded key was found by name, each one is
					            	// decrypted with the load password and stored like an unnamed
					            	// plain key; a decryption failure aborts the load.
					            	PrivateKeyInfo tmpKeys = new PrivateKeyInfo(
					                                    	shroudedKeys[i].decrypt(password));
	
					            	Certificate   allCas[] = allCerts;
						            PrivateKey 	  privateKey1 = recreatePrivateKey(tmpKeys);
						            Certificate[] chain = buildChain(privateKey1, allCas);
						            ShroudedKeyEntry shroudedKeyEntry = new ShroudedKeyEntry(this);
						            if(chain!=null)
						            {
						                shroudedKeyEntry.chain = chain.clone();
						                certsUsed.add(shroudedKeyEntry.chain[0]);
					                    KeyProtector protector = new KeyProtector(password);
										shroudedKeyEntry.encryptedKey = protector.encryptWithSha3Des(tmpKeys);
										//Alias of a private key is serial number + subject DN + issuer DN
					                    String alias = ((X509Certificate)shroudedKeyEntry.chain[0]).getSerialNumber().toString();
					                    alias = alias + ((X509Certificate)shroudedKeyEntry.chain[0]).getSubjectDN().toString();
					                    alias = alias + ((X509Certificate)shroudedKeyEntry.chain[0]).getIssuerDN().toString();
					                    entries.put(alias.toLowerCase(), shroudedKeyEntry);
						            }
					            }
					            catch(Exception e1) {
					            	throw new IOException(e1.getMessage());
					            }
				            else if(shroudedByFriendlyName.size()<shroudedKeys.length) 
				            {
				            	// This is the same subtraction as for plain keys, but shrouded
				            	// keys are compared by the full encoding of their
				            	// EncryptedPrivateKeyInfo.
				            	Vector EncryptedKeysPlistedInCAsByFriendlyName=new Vector();

							   	for(i=0; i<shroudedKeys.length; i++)
							    	EncryptedKeysPlistedInCAsByFriendlyName.add(shroudedKeys[i]);

						   		Enumeration e = shroudedByFriendlyName.elements();
						   		while(e.hasMoreElements())
						   		{
						   			byte EncryptionAlgorithm[] = null;
						   			byte EncryptedData[] = null;
						    		EncryptedPrivateKeyInfo tmpKey = (EncryptedPrivateKeyInfo)(e.nextElement());
						    		// EncryptionAlgorithm holds the complete encoding of the key
						    		// loaded by name, and EncryptedData holds that of each
						    		// candidate in turn.
						    		EncryptionAlgorithm = tmpKey.encode();
						    		for(int i1=0; i1< EncryptedKeysPlistedInCAsByFriendlyName.size(); i1++)
						    		{
						    		 EncryptedData=((EncryptedPrivateKeyInfo) 
						    		 	EncryptedKeysPlistedInCAsByFriendlyName.elementAt(i1)).encode();
									 if(bytesEqual(EncryptionAlgorithm, EncryptedData))
									 {
						                EncryptedKeysPlistedInCAsByFriendlyName.remove(i1);
						               	i1=EncryptedKeysPlistedInCAsByFriendlyName.size();
					      			 }
					      			}
						   		}
						   		// Remaining shrouded keys are decrypted and stored one by one, and
						   		// any key that fails is skipped.
						   		if(EncryptedKeysPlistedInCAsByFriendlyName.size()!=0)
						   		{
					            	for(i = 0; i<EncryptedKeysPlistedInCAsByFriendlyName.size(); i++)
					               	try
					                {
					                	EncryptedPrivateKeyInfo encryptedKey = (EncryptedPrivateKeyInfo)
				                    		EncryptedKeysPlistedInCAsByFriendlyName.elementAt(i);
					                	PrivateKeyInfo tmpKeys = new PrivateKeyInfo(
					                                    	encryptedKey.decrypt(password));
					            	
					            		PrivateKey  key2 = recreatePrivateKey(tmpKeys);
						            	Certificate   allCas[] = allCerts;
							            Certificate[] chain = buildChain(key2, allCas);
							            ShroudedKeyEntry shroudedKeyEntry = new ShroudedKeyEntry(this);
							            if(chain!=null)
							            {
							                shroudedKeyEntry.chain = chain.clone();
							                certsUsed.add(shroudedKeyEntry.chain[0]);

						                    KeyProtector protector = new KeyProtector(password);
											shroudedKeyEntry.encryptedKey = protector.encryptWithSha3Des(key2);
											//Alias of a private key is serial number + subject DN + issuer DN
						                    String alias = ((X509Certificate)shroudedKeyEntry.chain[0]).getSerialNumber().toString();
						                    alias = alias + ((X509Certificate)shroudedKeyEntry.chain[0]).getSubjectDN().toString();
						                    alias = alias + ((X509Certificate)shroudedKeyEntry.chain[0]).getIssuerDN().toString();
						                    entries.put(alias.toLowerCase(), shroudedKeyEntry);
							            }
						        	} 
						            catch(Exception e1) {  }
						        }
				           }
				        }
				        //check remaining CAs, if found OK
				        if(allCerts!=null && allCerts.length!=0) 
				        {
				        	//No CAs were found by friendly name or used in a chain:
				        	//store all of them
				        	if(CAsByFriendlyName.size()==0 && certsUsed.size()==0)
					        {
					            // When no certificate was named and no chain was built, every
					            // certificate in the file becomes a certificate-only entry keyed
					            // by serial number, subject DN and issuer DN.
					            for(i = 0; i<allCerts.length; i++)
					            try
					            {
					            	CertificateOnlyEntry certificateOnlyEntry = new CertificateOnlyEntry(this);
							        certificateOnlyEntry.cert=allCerts[i];
							        //Alias of a certificate is serial number + subject DN + issuer DN
						            String alias = ((X509Certificate)certificateOnlyEntry.cert).getSerialNumber().toString();
						            alias = alias+((X509Certificate)certificateOnlyEntry.cert).getSubjectDN().toString();
						            alias = alias+((X509Certificate)certificateOnlyEntry.cert).getIssuerDN().toString();
						            entries.put(alias.toLowerCase(), certificateOnlyEntry);
					            }
					            catch(Exception e1) {
					            	throw new IOException(e1.getMessage());
					            }
					            
					        }
				           	else if(CAsByFriendlyName.size()<allCerts.length) 
				           	{
				           		//store the CAs neither found by friendly name nor used in a chain
				           		Vector CAsPlistedInCAsByFriendlyName=new Vector();
						   		// The code starts from all certificates and removes those already
						   		// found by name and those used as chain leaves; a match needs an
						   		// equal serial number and an identical encoding.
						   		for(i=0; i<allCerts.length; i++)
						    		CAsPlistedInCAsByFriendlyName.add(allCerts[i]);

						   		Enumeration e = CAsByFriendlyName.elements();
						   		while(e.hasMoreElements())
						   		{
						    		Certificate tmpCAs = (Certificate)(e.nextElement());
						    		// As with keys, i1 is set to the size so each named
						    		// certificate removes at most one match.
						    		for(int i1=0; i1< CAsPlistedInCAsByFriendlyName.size(); i1++)
						     		 if(((X509Certificate)tmpCAs).getSerialNumber().
						     		 	compareTo(((X509Certificate)CAsPlistedInCAsByFriendlyName.elementAt(i1)).getSerialNumber())==0 &&
						     		 	bytesEqual(
						     		 		tmpCAs.getEncoded(),
						     		 		((X509Certificate)CAsPlistedInCAsByFriendlyName.elementAt(i1)).getEncoded()))
						      		 {
						                CAsPlistedInCAsByFriendlyName.remove(i1);
						                i1=CAsPlistedInCAsByFriendlyName.size();
						      		 }
						   		}
						   		if(certsUsed.size()!=0)
						   		{
						    		// Leaf certificates of chains built above are removed by the
						    		// same serial-and-encoding test.
						    		e = certsUsed.elements();
						   			while(e.hasMoreElements())
						   			{
						    			Certificate tmpCAs = (Certificate)(e.nextElement());
						    			for(int i1=0; i1< CAsPlistedInCAsByFriendlyName.size(); i1++)
						     		 		if(((X509Certificate)tmpCAs).getSerialNumber().
						     		 			compareTo(((X509Certificate)CAsPlistedInCAsByFriendlyName.elementAt(i1)).getSerialNumber())==0 &&
						     		 				bytesEqual(
						     		 			tmpCAs.getEncoded(),
						     		 			((X509Certificate)CAsPlistedInCAsByFriendlyName.elementAt(i1)).getEncoded()))
						      		 	{
						                	CAsPlistedInCAsByFriendlyName.remove(i1);
						                	i1=CAsPlistedInCAsByFriendlyName.size();
						      		 	}
						   		 	}
						   		}
				           		// Every certificate still in the list becomes a certificate-only
				           		// entry.
				           		if(CAsPlistedInCAsByFriendlyName.size()!=0)
				            	{
				            		for(i = 0; i<CAsPlistedInCAsByFriendlyName.size(); i++)
				               		{
				            			CertificateOnlyEntry certificateOnlyEntry = new CertificateOnlyEntry(this);
				            			certificateOnlyEntry.cert= (Certificate)CAsPlistedInCAsByFriendlyName.elementAt(i);
		                        	
				            			// Here the alias is the serial number followed by the
				            			// issuer DN only.
				            			String alias = ((X509Certificate)certificateOnlyEntry.cert).getSerialNumber().toString();
				            			alias = alias+((X509Certificate)certificateOnlyEntry.cert).getIssuerDN().toString();
							        	entries.put(alias.toLowerCase(), certificateOnlyEntry);
				               		}
							    }
				            }
				        }
   				    }            
				}

				/**
				 * The key is rebuilt through a KeyFactory for its own algorithm from provider
				 * strings[10], using its PKCS#8 encoding, so the result is that provider's key
				 * object rather than the object passed in; any lookup or spec failure reaches the
				 * caller.
				 */
				private PrivateKey recreatePrivateKey(PrivateKey privateKey) throws Exception
				{
					PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
					KeyFactory kf = KeyFactory.getInstance(privateKey.getAlgorithm(), strings[10]);
					return kf.generatePrivate(pkcs8EncodedKeySpec);
				}

				/**
				 * Compares byte by byte: different lengths give false at once, two empty arrays
				 * are equal, and a null argument throws NullPointerException.
				 */
				private boolean bytesEqual(byte[] XEncoded, byte[] YEncoded)
				{    
				  		int xBytesLen = XEncoded.length;
					    if(xBytesLen != YEncoded.length) return false;
					    for(int i=0; i<xBytesLen; i++) 
					   	if(XEncoded[i] != YEncoded[i]) return false;
					    return true;  
				}

				/**
				 * Returns the chain leaf first, or null when no certificate pairs with privateKey.
				 * The leaf is the first certificate whose public key verifies a signature made
				 * with privateKey over signedData. Issuers are then appended by subject-DN match
				 * and signature check until a self-issued certificate, a repeat, or a missing
				 * issuer ends the walk.
				 */
				private Certificate[] buildChain(PrivateKey privateKey, 
												 Certificate[] allCaSs) throws Exception
				{
					
					Signature	sig=null;
					boolean		flagFirstInLine=false;

					String algorithm = privateKey.getAlgorithm();
		            
					Certificate certChain = null;
		            
					// The loop stops at the first matching certificate; the signature algorithm
					// depends only on the key's algorithm, compared without regard to case against
					// entries of strings.
					for(int i=0; !flagFirstInLine && i<allCaSs.length; i++)
	    			{
		             
		             	if(algorithm.equalsIgnoreCase(strings[14]) ||
		             		algorithm.equalsIgnoreCase(strings[12]))
		             		sig= Signature.getInstance(strings[11], strings[10]);
		             	else if(algorithm.equalsIgnoreCase(strings[13]))
		             		sig= Signature.getInstance(strings[15], strings[10]);
		             	else if(algorithm.equalsIgnoreCase(strings[17]))
		             		sig= Signature.getInstance(strings[16], strings[10]);
		             
		             	// Any exception, for example from a certificate whose key type does not
		             	// fit the signature, is swallowed so the search moves on to the next
		             	// certificate.
		             	try {
		            		sig.initSign(privateKey);

							sig.update(signedData);
				            
		        			byte[] by = sig.sign();
				            
		        			sig.initVerify(allCaSs[i].getPublicKey());
						    sig.update(signedData);
							// Verification succeeds only when the certificate's public key pairs
							// with privateKey, so the leaf is found without comparing key bytes.
							if(sig.verify(by) == true)
							{
								certChain = allCaSs[i];
								flagFirstInLine = true;
							}
		       			 } catch(Exception ex){}

	    			}
	    			//PK doesn't match with any Certificate
	    			if(!flagFirstInLine) return null;
	    			try {
	    			  // A leaf that verifies under its own key is self-signed and forms a
	    			  // one-element chain; otherwise the exception sends control to the issuer
	    			  // walk.
	    			  certChain.verify(certChain.getPublicKey()); 
	    			  
					  return new Certificate[]{certChain};
	    				
					} catch(Exception ex1) {
	    		  
	    		  	  //build a chain and try to verify it with previous Certificates
		 	      	  Certificate nextChain = certChain;
	    		  	  boolean 	  flagChainBroken=false;
	    		  	  int  		  i=0;
	    		  	  Vector 	  newChain;

	    		  	  newChain = new Vector();
	    		  	  newChain.addElement(certChain);
	   		  	
          		  	  Principal toBeFound=((X509Certificate)nextChain).getIssuerDN();
	    		  	  // Each round scans allCaSs for a certificate whose subject equals the wanted
	    		  	  // issuer and whose key verifies the current certificate. On a match, i
	    		  	  // resets to 0 so the next issuer is searched from the start; if a scan
	    		  	  // reaches the end with no match, the walk stops and the partial chain is
	    		  	  // returned.
	    		  	  while(!flagChainBroken && i !=allCaSs.length)
		  	  		  { 
	    		  		Principal nextOne = ((X509Certificate)allCaSs[i]).getSubjectDN();
		    		  
		    		  	if(nextOne.equals(toBeFound))
	    		  		try
			      		{
	    					((X509Certificate)nextChain).verify(((X509Certificate)allCaSs[i])
	    			                                        		.getPublicKey());
				   			// A certificate already in the chain ends the walk, so issuer cycles
				   			// cannot loop forever.
				   			if(!newChain.isEmpty() && 
							   newChain.contains(allCaSs[i])) break;
							newChain.addElement(allCaSs[i]);
			       
	    			  		toBeFound=((X509Certificate)allCaSs[i]).getIssuerDN();
			     			// A certificate whose subject equals its own issuer is added and then
			     			// ends the walk. For example, a leaf issued by CA1, CA1 issued by
			     			// Root, and Root issued by Root gives [leaf, CA1, Root].
			     			if(nextOne.equals(toBeFound)) flagChainBroken=true;
			       
							nextChain = allCaSs[i];
							i = 0; continue;
			    			} catch(Exception exception)
				 			{}
	 		    			i++;
		    	  		}
			   		// The vector is copied into an array in insertion order, which keeps the leaf
			   		// at index 0.
			   		Certificate[] chains = new Certificate[newChain.size()]; 

			   		for (int k=0; k<chains.length; k++)
			   		{ 
			    	  chains[k] = (Certificate)newChain.elementAt(k);
			  		}
	    		  	newChain.removeAllElements();
					return chains; 
	    	  }
    	}

   				/**
   				 * Checks that each certificate's issuer equals the next one's subject as
   				 * X500Principals, and that no two certificates are equal. Non-X509 certificates
   				 * throw ClassCastException, which engineSetKeyEntry turns into a
   				 * KeyStoreException.
   				 */
   				private boolean isValidChain(Certificate[] c)
				{  
					//check if chain's in order			
				    for(int i = 0; i < c.length - 1; i++)
				        if(!((X509Certificate)c[i]).getIssuerX500Principal().
				           equals(((X509Certificate)c[i+1]).getSubjectX500Principal()))
				            return false;
				    // Equal certificates collapse in the set, so a size smaller than the array
				    // length means a repeat; for example, [A, B, A] gives size 2 against length 3.
				    HashSet set = new HashSet(Arrays.asList(c));
				    //check if no duplicates are there
				    return set.size() == c.length;
				}

				/**
				 * Entries 0 to 17 are filled by the static initializer and are read by index
				 * throughout the class.
				 */
				private static final String[] strings = new String[18];

				/**
				 * Maps each lowercased alias to one of the four entry kinds; writers lock on it.
				 */
				private Hashtable entries;

				/**
				 * On each pass, decodeString runs over t and the result is stored at strings[i].
				 * The switch on step then advances i and step together, so entries 0 through 17
				 * are written once each, in order.
				 */
				static 
				{
				  String[] s=strings;
				  int i=0;
				  String t="";
				  char[] buffer=new char[0];
				  // Starting step at -1 sends the first pass to the default branch, which writes
				  // strings[0].
				  int step=-1;
				  while(true)	   		     		   
				  {
				  	buffer=toCharArray(t);
			      	t=decodeString(buffer);
			      	switch(step)
			      	{
			       	  default:
					  			 s[i] = t;
					  			 i=1;
					  			 t="";
					  			 step=0;
					  			 s=strings;
					  			 continue;
				         case 0:
				                 s[i] = t;
				                 i=2;
				                 t="";
				                 step=1;
				                 s=strings;
				                 continue;
				         case 1:
				                 s[i] = t;
				   		         i=3;
				   		         t="";
				                 step=2;
				                 s=strings;
				                 continue;
				         case 2:
				                 s[i] = t;
				   		         i=4;
				   		         t="";
				                 step=3;
				                 s=strings;
				                 continue;
				         case 3:
				                 s[i] = t;
				   		         i=5;
				   		         t="";
				                 step=4;
				                 s=strings;
				                 continue;
				         case 4:
				                 s[i] = t;
				   		         i=6;
				   		         t="";
				                 step=5;
				                 s=strings;
				                 continue;
				         case 5:
				                 s[i] = t;
				   		         i=7;
				   		         t="";
				                 step=6;
				                 s=strings;
				                 continue;
				    	 case 6:
			   			         s[i] = t;
			   		             i=8;
			   		             t="";
			  		             step=7;
			                     s=strings;
				                 continue;
				    	 case 7:
			   			         s[i] = t;
			   		             i=9;
			   		             t="";
			  		             step=8;
			                     s=strings;
				                 continue;
				         case 8:
				                 s[i] = t;
				                 i=10;
			    		         t="";
			                     step=9;
				                 s=strings;
				                 continue;
				         case 9:
				                 s[i] = t;
				                 i=11;
				                 t="";
				                 step=10;
				                 s=strings;
				                 continue;
				   		 case 10:
					   	         s[i] = t;
					   		     i=12;
					   		     t="";
					  		     step=11;
				                 s=strings;
				                 continue;  
				    	 case 11:
		   			             s[i] = t;
		   		                 i=13;
		   		                 t="";
		  		                 step=12;
		                         s=strings;
		        	        	 continue; 
				    	 case 12:
				   			     s[i] = t;
				   			     i=14;
				   			     t="";
				  			     step=13;
				                 s=strings;
				       	  		 continue; 
				    	 case 13:
				   			     s[i] = t;
				   			     i=15;
				   			     t="";
				  			     step=14;
				                 s=strings;
				       	  		 continue; 
				         case 14:
				   			     s[i] = t;
				   			     i=16;
				   			     t="";
				  			     step=15;
				                 s=strings;
				       	  		 continue; 
				         case 15:
				   			     s[i] = t;
				   			     i=17;
				   			     t="";
				  			     step=16;
				                 s=strings;
				       	  		 continue; 
				    	 case 16:
					  		     s[i] = t;
					  		     // The last step also sets epoch and signedData, the fixed bytes
					  		     // that buildChain signs and verifies when pairing keys with
					  		     // certificates.
					  		     epoch = new Date(0L);
					  		     buffer=toCharArray("");
					  		     signedData = decodeString(buffer).getBytes();
					  		     break;			  			 
			        }
			        // This break is reached only after case 16, since every other case continues
			        // the loop.
			        break;
				  }
				  
				}
		/**
		 * A one-character string gets an extra XOR with 0x6d on its single char before
		 * decodeString; strings of any other length pass through unchanged.
		 */
		private static char[] toCharArray(String s)
    	{
        	char[] chars = s.toCharArray();
	    	if (chars.length == 1) chars[0] ^= 0x6d;
			return chars;
    	} 
   		/**
   		 * Each char is XORed in place with one of five constants chosen by position modulo 5, so
   		 * index 7 uses the case 2 constant. The input array is overwritten and the interned result
   		 * is returned.
   		 */
   		private static String decodeString(char[] c)
   		{
   		 	int key;
   		 	
   		 	for(int i=0, len=c.length; i<len;i++)
		 	{ 		
		 		switch(i%5)
		 		{
		 			case 0: key = 0x76; break;
		 			case 1: key = 0x5b; break;
	 				case 2: key = 0x3b; break;
		 			case 3: key = 0x0a; break;
		 			default: key = 0x6d;
				}
		     	c[i] = (char)(c[i]^key);
		 	}  
			return (new String(c)).intern();		     						    	   
		}

				/**
				 * This is the fixed input for the trial signature in buildChain; the static
				 * initializer sets it once.
				 */
				private static final byte[] signedData;
				private static Date epoch;

				// The entries of the store; each is made with the store it belongs to.
				private static class Entry {
				    /**
				     * Creation date; it stays null unless setDate is called.
				     */
				    private Date date;

				    Date getDate() {
				        return date;
				    }

				    void setDate(Date date) {
				        this.date = date;
				    }
				}

				// A private key, encrypted by KeyProtector.encryptWithSha3Des, and its chain (the leaf first).
				private static class PrivateKeyEntry extends Entry {
				    /**
				     * The encoding of an EncryptedPrivateKeyInfo, as produced by KeyProtector and
				     * parsed back in engineGetKey and engineStore.
				     */
				    byte[] encryptedKey;
				    /**
				     * Leaf first; null when no chain was given or found.
				     */
				    Certificate[] chain;

				    PrivateKeyEntry(PKCS12KeyStore store) {
				    }
				}

				// A key read from a file without a friendly name.
				private static class ShroudedKeyEntry extends Entry {
				    /**
				     * Same form as PrivateKeyEntry.encryptedKey; only engineLoad makes entries of
				     * this kind.
				     */
				    byte[] encryptedKey;
				    /**
				     * Always set by engineLoad, which stores this kind only when a chain was
				     * found.
				     */
				    Certificate[] chain;

				    ShroudedKeyEntry(PKCS12KeyStore store) {
				    }
				}

				/**
				 * A certificate added by engineSetCertificateEntry or loaded under a friendly
				 * name; engineStore writes it with its alias.
				 */
				private static class TrustedCertificateEntry extends Entry {
				    Certificate cert;

				    TrustedCertificateEntry(PKCS12KeyStore store) {
				    }
				}

				// A certificate read from a file that no alias names.
				private static class CertificateOnlyEntry extends Entry {
				    /**
				     * Only engineLoad makes this kind, and engineStore writes it without a
				     * friendly name.
				     */
				    Certificate cert;

				    CertificateOnlyEntry(PKCS12KeyStore store) {
				    }
				}
}

package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Vector;

/**
 * This class writes objects to a RACF dataset and updates a 
 * RACF keyring.
 * <p/>
 * You pass an <code>OutputStream</code> to a <code>KeyStore.store(OutputStream, char[])</code>
 * call in order to store your certificates and keys.  The <code>KeyStore</code> implementation
 * writes the key and certificate information to the <code>RACFOutputStream</code> using serialized
 * objects.  A header specifies how many protected objects and how many unprotected objects
 * follow, and the objects are followed by a hash that a valid password will produce.
 * The <code>RACFOutputStream</code> verifies the hash to ensure that the correct password is being used.
 * <p/>
 * <ul>
 *  <li>java.lang.String (format tag)</li>
 *  <li>magic (a constant 0xCECECACF)</li>
 *  <li>version number (which is equal to 1)</li>
 *  <li>number of protected objects written</li>
 *  <li>number of unprotected objects written</li>
 *  <li>object (1...n)</li>
 *  <li>hash</li>
 * </ul>
 */
public class RACFOutputStream
extends OutputStream
{
    /**
     * Format tag
     */
    private final static String formatTag;

    /**
     * Format version number
     */
    private static final int formatVersion = 1;
  
    /**
     * MAGIC constant
     */
    private static final int magic = 0xCECECACF;

    /**
     * Buffer for collection of records.
     */
    ByteArrayOutputStream buffer = null;

    /**
     * Flag to indicate whether stream is opened or closed.
     */
    private boolean open = false;

    /**
     * The userID.
     */
    private String userName = null;

    /**
     * Data set name.
     */
    private String dataSetName = null;

    /**
     * Encoded userID.
     */
    private byte[] userNameBytes = null;

    /**
     * Encoded data set name.
     */
    private byte[] dataSetNameBytes = null;

    /**
     * Key store password.
     */
    private char[] password = null;

    // Charset name for code page
    private static String charsetName;

    private static final int recordFlag = 1;
                                                                          
    // Maximum length of a RACF keyring or data set name
    private static final int maxNameLength = 237;
                
    // Maximum length of a RACF user id
    private static final int maxUserNameLength = 8;

    // Debug variables
    private static String debugKeyword;
    private static Debug debug;
    private static String debugSourceClass;
  
    private static final String[] decodedStrings;


    // Decode the obfuscated strings.
    static {
        formatTag = xorToString(toXorChars(""));

        String[] strings = new String[47];
        for (int index = 0; index < strings.length; index++) {
            char[] encoded_chars = toXorChars("");
            String decoded_chars = xorToString(encoded_chars);
            strings[index] = decoded_chars;
        }
        decodedStrings = strings;

        charsetName = xorToString(toXorChars(""));
        debugKeyword = xorToString(toXorChars(""));
        debug = Debug.getInstance(xorToString(toXorChars("")));
        debugSourceClass = xorToString(toXorChars(""));
    }
    
    // Constructors

    /**
     * Create a new <code>RACFOutputStream</code> to write to a RACF dataset and update a RACF keyring.
     * @param userName The current RACF userID.
     * @param dataSetName The RACF keyring or data set name.
     * @param password The protection password for the keystore.
     * @exception IOException
     */
    public RACFOutputStream( String userName, String dataSetName, char[] password ) 
    throws IOException
    {
        if (debug != null) {
            // the password itself is not passed to the trace
            Object[] msgClean_ = {userName, dataSetName, (password == null ? null : "********")};
            debug.entry(16384L, debugSourceClass, decodedStrings[31], msgClean_);
        }    
    
        if ( dataSetName == null ) {
            IllegalArgumentException exception = new IllegalArgumentException(decodedStrings[32]);
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[31], exception);
                debug.exit(16384L, debugSourceClass, decodedStrings[31]);
            }    
    
            throw exception;
        }

        if ( dataSetName.length() < 1 ) {
            IllegalArgumentException exception = new IllegalArgumentException(decodedStrings[30]);
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[31], exception);
                debug.exit(16384L, debugSourceClass, decodedStrings[31]);
            }    
    
            throw exception;
        }

        if ( dataSetName.length() > maxNameLength ) {
            IllegalArgumentException exception = new IllegalArgumentException(decodedStrings[29]);
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[31], exception);
                debug.exit(16384L, debugSourceClass, decodedStrings[31]);
            }    
    
            throw exception;
        }
      
        this.dataSetName = new String( dataSetName );

        // Set key store protection password.
        if ( password == null )
            this.password = decodedStrings[26].toCharArray(); 
        else
            this.password = password.clone();

        // Upper case the userID.
        if (userName == null)
            this.userName = new String("");
        else     
            this.userName = new String( userName.toUpperCase() );

        if ( this.userName.length() > maxUserNameLength ) {
            IllegalArgumentException exception = new IllegalArgumentException(decodedStrings[27]);
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[31], exception);
                debug.exit(16384L, debugSourceClass, decodedStrings[31]);
            }      
            throw exception;
        } 
        try {
            this.userNameBytes = this.userName.getBytes( charsetName );
            this.dataSetNameBytes = this.dataSetName.getBytes( charsetName );
        }
        catch ( UnsupportedEncodingException exception ) {
            IOException ioeexception = new IOException( decodedStrings[28] + exception.getMessage(), exception );
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[31], exception);
                debug.exception(16384L, debugSourceClass, decodedStrings[31], ioeexception);
                debug.exit(16384L, debugSourceClass, decodedStrings[31]);
            }    
    
            throw ioeexception;
         }

        // Set output collection buffer.
        buffer = new ByteArrayOutputStream();
        open = true;
     
        if (debug != null) {
            debug.exit(16384L, debugSourceClass, decodedStrings[31]);
         }    
    }


    // Methods

    /**
     * Writes 1 byte to the stream buffer.
     * @param b byte to write.
     * @exception IOException
     */
    @Override
    public void write( int b ) 
    throws IOException 
    {
        if (debug != null) {
            Object[] msgClean_ = {Integer.valueOf(b)};
            debug.entry(16384L, debugSourceClass, decodedStrings[23], msgClean_);
        }    
    
        if ( !open ) {
            IOException ioeexception = new IOException(decodedStrings[12]);
        
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[23], ioeexception);
                debug.exit(16384L, debugSourceClass, decodedStrings[23]);
            }    
    
            throw ioeexception;
        }
      
        buffer.write(b);
     
        if (debug != null) {
            debug.exit(16384L, debugSourceClass, decodedStrings[23]);
        }    
    }


    /**
     * Replaces the super().write(byte[]) that loops on write(int).
     * This version also checks for a closed stream.
     * Writes all bytes of buff to the stream buffer.
     * @param buff Buffer containing bytes to be written.
     * @exception IOException
     */
    @Override
    public void write( byte[] buff )
    throws IOException
    {
        if (debug != null) {
            Object[] msgClean_ = new Object[1];
            String b_string_ = null;
            HexDumpEncoder encoder = new HexDumpEncoder();
            if (null == buff) {
                b_string_ = "";
            }
            else {
                b_string_ = encoder.encodeBuffer(buff);
            }
            msgClean_[0] = b_string_ ;
            debug.entry(16384L, debugSourceClass, decodedStrings[23], msgClean_);
        }
    
        if ( !open ) {
            IOException ioeexception = new IOException(decodedStrings[12]);
        
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[23], ioeexception);
                debug.exit(16384L, debugSourceClass, decodedStrings[23]);
            }    

        
            throw ioeexception;
        }

        buffer.write(buff);
     
        if (debug != null) {
            debug.exit(16384L, debugSourceClass, decodedStrings[23]);
        }    
    }


    /**
     * Replaces the super().write(byte[] int, int) that loops on write(int).
     * This version also checks for a closed stream.
     * Writes length bytes from b starting at offset off to the stream output.
     * @param b Buffer containing bytes to be written.
     * @param off Offset in buffer to start reading bytes from.
     * @param len Number of bytes to be written.
     * @exception IOException
     */
    @Override
    public void write( byte[] b, int off, int len )
    throws IOException
    {
        if (debug != null) {
            Object[] msgClean_ = new Object[3];
            String b_string_ = null;
            HexDumpEncoder encoder = new HexDumpEncoder();
            if (null == b) {
                b_string_ = "";
            }
            else {
                b_string_ = encoder.encodeBuffer(b);
            }
            msgClean_[0] = b_string_ ;
            msgClean_[1] = Integer.valueOf(off);
            msgClean_[2] = Integer.valueOf(len);
            debug.entry(16384L, debugSourceClass, decodedStrings[23], msgClean_);
        }
    
        if ( !open ) {
            IOException ioeexception = new IOException(decodedStrings[12]);
        
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[23], ioeexception);
                debug.exit(16384L, debugSourceClass, decodedStrings[23]);
            }    
        
            throw ioeexception;
        }

        buffer.write(b, off, len);
     
        if (debug != null) {
            debug.exit(16384L, debugSourceClass, decodedStrings[23]);
        }    
    }


    /**
     * Does <b>NOT</b> flush remaining buffer.
     * RACFOutputStream is built for one time store operation with flush issued prior to close.
     * This also closes the byte[] buffer.
     * @exception IOException
     */
    @Override
    public void close()
    throws IOException
    {
        if (debug != null) {
            debug.entry(16384L, debugSourceClass, decodedStrings[33]);
        }

        if ( open ) {
            open = false;
            if ( buffer != null )
                buffer.close();
        }
     
        if (debug != null) {
            debug.exit(16384L, debugSourceClass, decodedStrings[33]);
        }    
    }


    /**
     * Flush buffered bytes.
     * Reads the serialized objects from the buffered bytes, converts them to
     * records and passes the records to RACF.
     * @exception IOException
     */
    @Override
    public void flush()
    throws IOException
    {
        if (debug != null) {
            debug.entry(16384L, debugSourceClass, decodedStrings[17]);
        }
    
        if ( !open ) {
            IOException ioeexception = new IOException(decodedStrings[12]);
        
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[17], ioeexception);
                debug.exit(16384L, debugSourceClass, decodedStrings[17]);
            }    
        
            throw ioeexception;
        }

        if ( buffer == null ) {
            IOException ioeexception = new IOException(decodedStrings[13]);
        
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[17], ioeexception);
                debug.exit(16384L, debugSourceClass, decodedStrings[17]);
            }    
       
            throw ioeexception;
        }

        // If 0 length, just ignore, return, and assume that buffer was previously flushed.
        if ( buffer.size() == 0 ) {
            if (debug != null) {
                debug.text(16384L, debugSourceClass, decodedStrings[17], decodedStrings[15]);
                debug.exit(16384L, debugSourceClass, decodedStrings[17]);
            }    
       
            return;
        }

        // Create an input stream for object deserialization.
        ByteArrayInputStream bytesIn = new ByteArrayInputStream( buffer.toByteArray() );
        ObjectInputStream objectsIn = null;

        // Digest for hash verification.
        MessageDigest digest = null;

        try {
            digest = createDigest( password );
        }
        catch ( NoSuchAlgorithmException exception ) {
            IOException ioeexception = new IOException( decodedStrings[16] + exception.getMessage(), exception );
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[17], exception);
                debug.exception(16384L, debugSourceClass, decodedStrings[17], ioeexception);
                debug.exit(16384L, debugSourceClass, decodedStrings[17]);
            }    
        
            throw ioeexception;
        }

        // digest stream to retrieve final objects digest.
        try {
            objectsIn = new ObjectInputStream( new DigestInputStream( bytesIn, digest ) );
        }
        catch ( Exception exception ) {
            IOException ioeexception = new IOException( decodedStrings[22] + exception.getMessage(), exception );
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[17], exception);
                debug.exception(16384L, debugSourceClass, decodedStrings[17], ioeexception);
                debug.exit(16384L, debugSourceClass, decodedStrings[17]);
            }    
        
            throw ioeexception;
        }

        // Extract headers
        String tag;
        int magicNumber;
        int versionNumber;
        int numProtectedObjects;
        int numUnprotectedObjects;
        int numObjects;
        try {
            tag = (String)objectsIn.readObject();
            magicNumber = objectsIn.readInt();
            versionNumber = objectsIn.readInt();
            numProtectedObjects = objectsIn.readInt();
            numUnprotectedObjects = objectsIn.readInt();
      
            numObjects = numProtectedObjects + numUnprotectedObjects;
        } // try()
        catch ( Exception exception ) {
            IOException ioeexception = new IOException( decodedStrings[20] + exception.getMessage(), exception );
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[17], exception);
                debug.exception(16384L, debugSourceClass, decodedStrings[17], ioeexception);
                debug.exit(16384L, debugSourceClass, decodedStrings[17]);
            }    
        
            throw ioeexception;
        } // catch()
      
        if ( magicNumber != this.magic || versionNumber != formatVersion ||  !tag.equals( formatTag ) ) {
            IOException ioeexception = new IOException(decodedStrings[19]);
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[17], ioeexception);
                debug.exit(16384L, debugSourceClass, decodedStrings[17]);
            }    

            throw ioeexception;
        } // if( magicNumber != this.magic ... )
      
        // Create a buffer for writing the records.
        ByteArrayOutputStream newBytesOutputStream = new ByteArrayOutputStream();
        DataOutputStream newObjectsOutputStream = null;
        newObjectsOutputStream = new DataOutputStream( newBytesOutputStream );

        // Used to avoid writing duplicate certificates and to
        // collect new ones.
        Vector chainCertificates = new Vector();
        Vector newChainCertificates = new Vector();
        for ( int i = 0; i < numObjects; i++ ) {
            if (debug != null) {
                debug.text(16384L, debugSourceClass, decodedStrings[17], decodedStrings[14] + i + "");
            }    
      
            Object obj = null;
            try {
                obj = objectsIn.readObject();
            }
            catch ( Exception exception ) {
                IOException ioeexception = new IOException( decodedStrings[21] + exception.getMessage(), exception );
                if (debug != null) {
                    debug.exception(16384L, debugSourceClass, decodedStrings[17], exception);
                    debug.exception(16384L, debugSourceClass, decodedStrings[17], ioeexception);
                    debug.exit(16384L, debugSourceClass, decodedStrings[17]);
                }    
          
                throw ioeexception;
            }

            if ( i < numProtectedObjects ) // Write protected objects.
                writeEntry( obj, newObjectsOutputStream ); 
            else // Write unprotected objects.
                writeEntryWithChain( obj, newObjectsOutputStream, chainCertificates, newChainCertificates );         
        } // for( int i = 0; i < numObjects; i++ )
    
        // Verify hash if there is a password and there are objects.
        if ( this.password != null && numObjects != 0 ) {
            // Get calculated digest and compare with the digest that
            // follows the objects in the input stream.
            byte actualDigest[] = digest.digest();
            byte entryDigest[] = new byte[ actualDigest.length ];

            objectsIn.readFully( entryDigest );
            for ( int i = 0; i < actualDigest.length; i++ ) {
                if ( actualDigest[i] != entryDigest[i] ) {
                    IOException ioeexception = new IOException(decodedStrings[18]);
                    if (debug != null) {
                        debug.exception(16384L, debugSourceClass, decodedStrings[17], ioeexception);
                        debug.exit(16384L, debugSourceClass, decodedStrings[17]);
                    }    
            
                    throw ioeexception;
                }
            } // for( int i = 0; i < actualDigest.length; i++ )
        } // if( this.password != null && numObjects != 0 )
    
        buffer.reset();
    
        // Pass the records, including any new chain certificates, to RACF.
        applyRacfRecords( newBytesOutputStream, numProtectedObjects, numUnprotectedObjects
                                    + writeNewCertificates( newObjectsOutputStream,
                                                            chainCertificates, 
                                                            newChainCertificates) );
     
        if (debug != null) {
            debug.exit(16384L, debugSourceClass, decodedStrings[17]);
        }    
    }


    /*
     * Writes a record holding the certificate owner and alias of the supplied
     * TrustedCertEntryRACF or PrivateKeyEntryRACF.
     */
    private void writeEntry( Object entry, DataOutputStream objectsOut )
    throws IOException
    { 
        if (debug != null) {
            Object[] msgClean_ = {entry, objectsOut};
            debug.entry(16384L, debugSourceClass, decodedStrings[25], msgClean_);
        }    
    
        String certificateOwner = null;
        String entryAlias = null;
        if ( entry instanceof TrustedCertEntryRACF ) {
           TrustedCertEntryRACF trustedCert = (TrustedCertEntryRACF)entry;
           certificateOwner = trustedCert.certOwner;
           entryAlias = trustedCert.alias;
        } // if( entry instanceof TrustedCertEntryRACF )
        else {
           if ( entry instanceof PrivateKeyEntryRACF ) {
              PrivateKeyEntryRACF privateKey = (PrivateKeyEntryRACF)entry;
              certificateOwner = privateKey.certOwner; 
              entryAlias = privateKey.alias;
           } // if( entry instanceof PrivateKeyEntryRACF )
           else {
              IOException ioeexception = new IOException(decodedStrings[24]);
              if (debug != null) {
                  debug.exception(16384L, debugSourceClass, decodedStrings[25], ioeexception);
                  debug.exit(16384L, debugSourceClass, decodedStrings[25]);
              }    
          
              throw ioeexception;
           } // else
        } // else

        writeRecord( objectsOut, 0, certificateOwner, entryAlias, null, null );
        if (debug != null) {
           debug.exit(16384L, debugSourceClass, decodedStrings[25]);
        }    
    } // writeEntry()


    /*
     * Writes a record holding the alias, the encoded certificate and, for a
     * PrivateKeyEntryRACF, the recovered private key of the supplied entry.
     * The entry's certificate is added to certs and the rest of its
     * certificate chain to certChain.
     */
    private void writeEntryWithChain( Object entry, DataOutputStream objectsOut,
                                      Vector certs, Vector certChain )
    throws IOException
    {  
        if (debug != null) {
            Object[] msgClean_ = {entry, objectsOut, certs, certChain};
            debug.entry(16384L, debugSourceClass, decodedStrings[45], msgClean_);
        }    
    
        int numChainCerts = 1;
        Certificate chains[] = null;
        String entryAlias = null;
        Certificate lastCert = null;
        int recordType = 0;
        byte privateKey[] = null;
        if ( entry instanceof TrustedCertEntryRACF ) {
           TrustedCertEntryRACF trustedCert = (TrustedCertEntryRACF)entry;
           recordType = 2;
           entryAlias = trustedCert.alias;
           lastCert = trustedCert.cert;
        } // if( entry instanceof TrustedCertEntryRACF )
        else {
           if ( entry instanceof PrivateKeyEntryRACF ) {
              PrivateKeyEntryRACF privateKey2 = (PrivateKeyEntryRACF)entry;
              recordType = 8;
              entryAlias = privateKey2.alias;
              numChainCerts = privateKey2.chain.length;
              lastCert = privateKey2.chain[ 0 ];
              chains = privateKey2.chain;
              privateKey = recoverKey( privateKey2.protectedKey );
           } // if( entry instanceof PrivateKeyEntryRACF )
           else {
              IOException ioeexception = new IOException(decodedStrings[24]);
              if (debug != null) {
                  debug.exception(16384L, debugSourceClass, decodedStrings[45], ioeexception);
                  debug.exit(16384L, debugSourceClass, decodedStrings[45]);
              }    
          
              throw ioeexception;
           } // else
        } // else

        byte encoded[] = null;
        try {
            encoded = lastCert.getEncoded();
        }
        catch ( CertificateEncodingException exception ) {
            IOException ioeexception = new IOException( decodedStrings[7] + exception.getMessage(), exception );
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[45], exception);
                debug.exception(16384L, debugSourceClass, decodedStrings[45], ioeexception);
                debug.exit(16384L, debugSourceClass, decodedStrings[45]);
            }    
        
            throw ioeexception;
        }
    
        // Add the entry's certificate to vector of collected certificates.
        certs.add( lastCert );
    
        // append the rest of the chain into certChain
        for ( int j = 1; j < numChainCerts; j++ )
            certChain.add( chains[j] );
    
        writeRecord( objectsOut, recordType, null, entryAlias, encoded, privateKey );
     
        if (debug != null) {
            debug.exit(16384L, debugSourceClass, decodedStrings[46]);
        }    
    } // writeEntryWithChain()


    // recovers a key from the wrapped private key bytes in a PrivateKeyEntryRACF

    private byte[] recoverKey( byte wrappedKey[] )
    throws IOException
    {
        if (debug != null) {
            debug.entry(16384L, debugSourceClass, decodedStrings[10], wrappedKey);
        }    
        
        Key key;
        EncryptedPrivateKeyInfo encrInfo;
        KeyProtector keyProtector = new KeyProtector(password);
        try {
           encrInfo = new EncryptedPrivateKeyInfo( wrappedKey );
           key = keyProtector.recoverPrivateKey( encrInfo );
        } 
        catch ( UnrecoverableKeyException exception ) {
           IOException ioeexception = new IOException( decodedStrings[11] + exception.getMessage(), exception );
           if (debug != null) {
               debug.exception(16384L, debugSourceClass, decodedStrings[10], exception);
               debug.exception(16384L, debugSourceClass, decodedStrings[10], ioeexception);
               debug.exit(16384L, debugSourceClass, decodedStrings[10]);
           }    
           
           throw ioeexception;
        } 
        catch ( NoSuchAlgorithmException exception ) {
           IOException ioeexception = new IOException( decodedStrings[9] + exception.getMessage(), exception );
           if (debug != null) {
               debug.exception(16384L, debugSourceClass, decodedStrings[10], exception);
               debug.exception(16384L, debugSourceClass, decodedStrings[10], ioeexception);
               debug.exit(16384L, debugSourceClass, decodedStrings[10]);
           }    
           
           throw ioeexception;
        }
        byte[] r = key.getEncoded();
        if (debug != null) {
            debug.exit(16384L, debugSourceClass, decodedStrings[10]);
        }    
        return r;
     }

    // writes any certificates from certChain that are not already in certs.
    // Returns the number added.

    private int writeNewCertificates( DataOutputStream objectsOut, 
                                      Vector certs, Vector certChain )
    throws IOException
    {
        if (debug != null) {
            Object[] msgClean_ = {objectsOut, certs, certChain};
            debug.entry(16384L, debugSourceClass, decodedStrings[8], msgClean_);
        }    
    
        int numCerts = 0;
        for ( int j = 0; j < certChain.size(); j++ ) {
            if ( !certs.contains( certChain.elementAt( j ) ) ) {
                numCerts++;
                certs.add( certChain.elementAt( j ) );

                byte encoded[] = null;
                try {
                    encoded = ( (Certificate) certChain.elementAt( j ) ).getEncoded();
                }
                catch ( CertificateEncodingException exception ) {
                    IOException ioeexception = new IOException( decodedStrings[7] + exception.getMessage(), exception );
                    if (debug != null) {
                        debug.exception(16384L, debugSourceClass, decodedStrings[8], exception);
                        debug.exception(16384L, debugSourceClass, decodedStrings[8], ioeexception);
                        debug.exit(16384L, debugSourceClass, decodedStrings[8]);
                    }    
              
                    throw ioeexception;
                }
                writeRecord( objectsOut, 2, null, null, encoded, null ); 
            } // if( !certs.contains( certChain.elementAt( j ) ) )
        } // for( int j = 0; j < certChain.size(); j++ )
    
        if (debug != null) {
            debug.exit(16384L, debugSourceClass, decodedStrings[8], numCerts);
        }    
    
        return numCerts;
    } // writeNewCertificates()


    // writes a record to objectsOut
    // Format is:
    // int type
    // int certOwner length
    // int alias length
    // int encoded cert length
    // int privatekey length
    // certOwner
    // alias
    // encoded cert
    // private key

    private void writeRecord( DataOutputStream objectsOut, int type,
                              String certOwner, String alias, byte encodedCert[], 
                              byte privateKey[] )
    throws IOException
    {  
        if (debug != null) {
            Object[] msgClean_ = {objectsOut, Integer.valueOf(type), certOwner, alias, encodedCert, privateKey};
            debug.entry(16384L, debugSourceClass, decodedStrings[38], msgClean_);
        }    
        
        int certOwnerLength = certOwner == null ? 0 : certOwner.length();
        int aliasLength = alias == null ? 0 : alias.length();
        int encodedLength = encodedCert == null ? 0 : encodedCert.length;
        int privateKeyLength = privateKey == null ? 0 : privateKey.length;

        if (debug != null) {
            debug.text(16384L, debugSourceClass, decodedStrings[38], decodedStrings[36] + alias
                   + decodedStrings[40] + type + decodedStrings[43] + certOwner
                   + decodedStrings[42] + certOwnerLength
                   + decodedStrings[34] + aliasLength
                   + decodedStrings[44] + encodedLength
                   + decodedStrings[41] + privateKeyLength + "");
        }    
       
        // include the leading flag.
        objectsOut.writeInt( type );
        objectsOut.writeInt( certOwnerLength );
        objectsOut.writeInt( aliasLength );
        objectsOut.writeInt( encodedLength );
        objectsOut.writeInt( privateKeyLength );

        // now write each of the strings.

        if ( certOwnerLength > 0 )
        try {
            objectsOut.write( certOwner.getBytes( charsetName ), 0, certOwner.length() );
        }
        catch ( UnsupportedEncodingException exception ) {
            IOException ioeexception = new IOException( decodedStrings[37] + certOwner + decodedStrings[35] 
                                          + exception.getMessage() );
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[38], exception);
                debug.exception(16384L, debugSourceClass, decodedStrings[38], ioeexception);
                debug.exit(16384L, debugSourceClass, decodedStrings[38]);
            }    

            throw ioeexception;
        }
     
        if (aliasLength > 0) {
            try {
                objectsOut.write(alias.getBytes(charsetName), 0, alias.length());
            }
            catch ( UnsupportedEncodingException exception ) {
                IOException ioeexception = new IOException( decodedStrings[39] + alias + decodedStrings[35] + exception.getMessage() );
                if (debug != null) {
                    debug.exception(16384L, debugSourceClass, decodedStrings[38], exception);
                    debug.exception(16384L, debugSourceClass, decodedStrings[38], ioeexception);
                    debug.exit(16384L, debugSourceClass, decodedStrings[38]);
                }    

                throw ioeexception;
            }
         }
      
        // now write the certificate encoding and private key
        if (encodedLength > 0) {
            objectsOut.write(encodedCert, 0, encodedCert.length);
        }
     
        if (privateKeyLength > 0) {
            objectsOut.write(privateKey, 0, privateKeyLength);
        }
      
        if (debug != null) {
            debug.exit(16384L, debugSourceClass, decodedStrings[38]);
        }    
    }


    // Passes the records in the stream to RACF.

    private void applyRacfRecords( ByteArrayOutputStream byteStream, int numKeys, int numCerts )
    throws IOException
    {
        if (debug != null) {
            Object[] msgClean_ = {byteStream, Integer.valueOf(numKeys), Integer.valueOf(numCerts)};
            debug.entry(16384L, debugSourceClass, decodedStrings[6], msgClean_);
        }    
    
        RACFResults results = new RACFResults();
        RACF racf = new RACF();
        if ( debug != null )
            racf.setDebug( true );

        try {
            racf.putRecords( results, this.userNameBytes, this.dataSetNameBytes,
                                   numKeys, numCerts, byteStream.toByteArray() );
        } 
        catch ( Exception exception ) {
            IOException ioeexception = new IOException( decodedStrings[5] + exception.getMessage(), exception );
            if (debug != null) {
                debug.exception(16384L, debugSourceClass, decodedStrings[6], exception);
                debug.exception(16384L, debugSourceClass, decodedStrings[6], ioeexception);
                debug.exit(16384L, debugSourceClass, decodedStrings[6]);
            }    

            throw ioeexception;
        }

        results.checkResults();
     
        if (debug != null) {
            debug.exit(16384L, debugSourceClass, decodedStrings[6]);
        }    
    }


    // creates the Message Digest for hashing the keystore, seeded with the password
    private MessageDigest createDigest( char[] password )
    throws NoSuchAlgorithmException,UnsupportedEncodingException
    {
        if (debug != null) {
            debug.entry(16384L, debugSourceClass, decodedStrings[2]);
        }    
    
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance( decodedStrings[1], decodedStrings[3] );
        }
        catch ( NoSuchProviderException exception ) {
            // Try using system supported ones.
            digest = MessageDigest.getInstance( decodedStrings[1]);
        }

        // always process the password bytes in UTF-16BE
        // encoding
        byte[] passwdBytes = new byte[ password.length * 2 ];
        for ( int i = 0, j = 0; i < password.length; i++ ) {
            passwdBytes[ j++ ] = (byte) ( password[ i ] >> 8 );
            passwdBytes[ j++ ] = (byte)password[ i ];
        } // for( int i = 0, j = 0; i < password.length; i++ )

        digest.update( passwdBytes );
        for ( int i = 0; i < passwdBytes.length; i++ ) {
            passwdBytes[i] = 0;
        }
     
        digest.update( decodedStrings[4].getBytes( decodedStrings[0] ) );
        if (debug != null) {
            debug.exit(16384L, debugSourceClass, decodedStrings[2], digest);
        }
     
        // we have a MessageDigest object
        return digest;
    } // createDigest()



    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        // a one-character string gets its first character xor'ed with 0x7c

        if (chars.length == 1) {
                chars[0] = (char)(chars[0] ^ 0x7c);
        }
        return chars;
    }

    private static String xorToString(char[] s) {
        for (int i = 0, n = s.length; i < n; i++) {
                char c;
                switch (i % 5) {
                case 0: c = (char)(s[i] ^ 0x18); break;
                case 1: c = (char)(s[i] ^ 0x16); break;
                case 2: c = (char)(s[i] ^ 0x3b); break;
                case 3: c = (char)(s[i] ^ 0x14); break;
                default:  c = (char)(s[i] ^ 0x7c); break;
                };
                s[i] = c;
        }
        return new String(s).intern();
    }
}

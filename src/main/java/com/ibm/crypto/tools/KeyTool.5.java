package com.ibm.crypto.tools;

import com.ibm.security.util.Password;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertificateSerialNumber;
import com.ibm.security.x509.CertificateValidity;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 *
 *	This class functions as a minimal key and certificate management tool.
 */

public final class KeyTool
{
    private static boolean verbose = false;
    private String alias = null;
    private String dname = null;
    private String dname2 = null;

    private boolean verbose2 = false;
    private boolean forceFlag = false;
    private long validityDays = 90;
    private String alias2 = null;
    private String distinguishedName = null;
    private String destAlias = null;
    private String defaultAlias = stringTable[119];
    private String outputFile = null;

    private String providerName = null;
    private String sigProviderName = null;
    private char[] storePassword = null;
    private char[] keyPassword = null;
    private char[] newKeyPass = null;
    private char[] caPass = null;
    private URL destUrl = null;
    boolean protectedPath = false;
    boolean destProtected = false;

    private KeyStore keyStore = null;
    private boolean noPrompt = false;
    private boolean noPrompt2 = false;
    private boolean listAllAliases = false;
    private boolean noPasswordPrompt = false;

    private CertificateFactory certFactory = null;
    private KeyStore cacertsStore = null;

    private char[] password = null;
    private String destStoreType = null;
    /**
     * HashSet of char[] compares arrays by identity, so equal passwords typed twice are kept as
     * separate entries, and blanking an array later does not disturb the set.
     */
    private Set<char[]> enteredPasswords = new HashSet();  // passwords entered at the prompts
    
    private static final String noStreamKeystore;
    private static final String noStreamStoreType;
  
    private static final ResourceBundle resources;
    private static final String[] stringTable;

    /**
     * Opens the source keystore named by outputFile and returns it loaded. On the protected path
     * it is read from a URL with a fixed password, otherwise from a file, or with no stream for
     * the noStreamStoreType type.
     */
    KeyStore loadKeyStore() throws Exception
    {
        InputStream in = null;
        if (destProtected) {
            if (outputFile == null) {

                throw new Exception(resources.getString(stringTable[63]));
            }
            if (noStreamKeystore.equals(outputFile))
                throw new Exception(resources.getString(stringTable[71]));

            try {
                destUrl = new URL(outputFile);
                in = destUrl.openStream();

            } catch (IOException e) {
                // Only IOExceptions whose message contains stringTable[69] get the resource
                // message; any other I/O failure is rethrown unchanged.
                if (e.getMessage().indexOf(stringTable[69]) > -1)

                    throw new Exception(resources.getString(stringTable[70])+outputFile);
                else
                    throw e;
            }
            // On the protected path the password is fixed here, so the prompt below is always
            // skipped.
            password = stringTable[24].toCharArray() ;
        } else {
            // For this store type nothing is opened and in stays null, so load below gets no
            // stream; outputFile must then equal noStreamKeystore or the tool fails.
            if (noStreamStoreType.equalsIgnoreCase(destStoreType))  {
                if (!noStreamKeystore.equals(outputFile))
                {
                    java.text.MessageFormat form = new java.text.MessageFormat(resources.getString(stringTable[65]));
                    Object[] source = {destStoreType};

                    System.err.println(form.format(source));
                    System.err.println();
                    failWithError();
                }
            } else {
                if (outputFile == null)
                    throw new Exception(resources.getString(stringTable[68]));
                File kf = new File(outputFile);
                // An existing but zero-length file is rejected here, before the KeyStore tries to
                // parse it. A missing file fails in the FileInputStream constructor instead.
                if (kf.exists() && kf.length() == 0) {
                    throw new Exception(resources.getString(stringTable[67])+outputFile);
                }
                in = new FileInputStream(kf);
            }
        }

        KeyStore ks = null;
        if (providerName == null) {
            ks = KeyStore.getInstance(destStoreType);
        } else {
            ks = KeyStore.getInstance(destStoreType, providerName);
        }


        // prompt for the store password unless prompting is disabled
        if( password == null && !noPasswordPrompt ) {

            System.err.print(resources.getString(stringTable[64]));
            System.err.flush();
            password = Password.readPassword(System.in);
            // Each typed password is recorded in enteredPasswords.
            enteredPasswords.add(password);
        }

        // When the store type passes isKnownOption and both passwords are set but differ, a
        // message is printed and caPass is replaced by the store password. Entries are then read
        // with the store password.
        if (isKnownOption(destStoreType)
                && caPass!=null
                && password!=null) {
            if(!Arrays.equals(password, caPass)) {
                final MessageFormat form = new MessageFormat(resources.getString(stringTable[62]));
                final Object[] errArgs = {stringTable[66]};
                System.err.println(form.format(errArgs));
                caPass = password;
            }
        }

        // With a null password KeyStore.load does not check store integrity, which is why the
        // warning block below is printed.
        ks.load(in, password);

        if (password == null) {
            System.err.println();
            System.err.println(resources.getString(stringTable[30]));
            System.err.println(resources.getString(stringTable[29]));
            System.err.println(resources.getString(stringTable[28]));
            System.err.println(resources.getString(stringTable[27]));
            System.err.println(resources.getString(stringTable[30]));
            System.err.println();
        }

        return ks;
    }

    /**
     * Import from other sources
     */
    private void importFromSource() throws Exception
    {
        // With alias2 set, only that entry is imported. Otherwise every entry is imported, and
        // destAlias, caPass and newKeyPass are rejected because they make sense only for a single
        // entry.
        if (alias2 != null) {
            KeyStore loadedKeyStore = loadKeyStore();
            importEntry(loadedKeyStore, alias2);
        } else {
            if (destAlias != null || caPass != null || newKeyPass != null)

                throw new Exception(resources.getString(stringTable[118]));
            importAllEntries(loadKeyStore());

        }
    }

    /**
     * import a JKS/JCEKS key entry
     * return  1 - entry imported. 
     * return  2 - error, entry not imported. 
     * return  0 - entry skipped. 	
     */
    private int importEntry(KeyStore loadedKeyStore, String alias)
    throws Exception
    {
        String nalias = (destAlias == null) ? alias : destAlias;
        final Object[] errArgs = {alias};

        // On a name clash with noPrompt2 set, only a message is printed and setEntry below
        // replaces the existing entry. When prompting, the reply stringTable[10] asks for another
        // alias. An empty answer skips the entry, and any other reply overwrites the entry.
        if (keyStore.containsAlias(nalias)) {
            if (noPrompt2) {
                final MessageFormat form = new MessageFormat(resources.getString(stringTable[25]));

                System.err.println(form.format(errArgs));
 
            } else {
                String reply = promptYesNo(new MessageFormat(resources.getString(stringTable[8])).format(errArgs));
                if (stringTable[10].equals(reply)) {

                    // The alias typed here is not checked against keyStore again.
                    nalias = readLine2(resources.getString(stringTable[9]));
                    if ("".equals(nalias)) {
 
                        System.err.println(new MessageFormat(resources.getString(stringTable[17])).format(errArgs));
                        return 0;
                    }
                }
            }
        }

        KeyStore.PasswordProtection kspp = null;
        Object[] obj = null;
        KeyStore.Entry ksEntry = null;

        try {
            // Verbose output shows only whether a password is set; the characters are always
            // masked.
            if (verbose == true) {

                if (password == null) {
                    System.err.println(stringTable[26]);
                } else {
                    System.err.println(stringTable[23] + "********");
                }

                if (caPass == null) {
                    System.err.println(stringTable[21]);
                } else {
                    System.err.println(stringTable[19] + "********");
                }
            }

            // obj[0] is the entry read with the store password and caPass. obj[1] is used below as
            // the entry's password when no other protection is chosen.
            obj = getKeyStoreEntry(loadedKeyStore, alias, password, caPass);

            ksEntry = (KeyStore.Entry) obj[0];


        } catch (UnrecoverableKeyException e) {
            System.err.println(e);
            System.err.println(new MessageFormat(resources.getString(stringTable[17])).format(errArgs));
            return 2;
        }

        // On the protected path a private key entry always gets the fixed password, and any other
        // entry gets none, overriding a newKeyPass given by the caller.
        if (protectedPath) {
            if (loadedKeyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                newKeyPass = stringTable[24].toCharArray();
            } else {
                newKeyPass = null;
            }
        }

        if (verbose == true) {
 
            if (newKeyPass == null) {
                System.err.println(stringTable[16]);
            } else {
                System.err.println(stringTable[14] + "********");
            }


            if (loadedKeyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {

                System.err.println(stringTable[12] + alias + stringTable[11]);
            } else if (loadedKeyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)){
                System.err.println(stringTable[12] + alias + stringTable[7]);

            } else if (loadedKeyStore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)){
                System.err.println(stringTable[12] + alias + stringTable[13]);

            } else {

                System.err.println(stringTable[12]+ alias +stringTable[15]);
            }
        }

        //set up new password
        if (newKeyPass != null) {
            kspp = new KeyStore.PasswordProtection(newKeyPass);
        } else if (destProtected) {
            kspp = new KeyStore.PasswordProtection(storePassword);

           if (verbose == true) {
               System.err.println(stringTable[22]+ "********" + stringTable[18]);
           }


        } else {
            if (obj[1] != null) {
                kspp = new KeyStore.PasswordProtection((char[])obj[1]);
            }
        }
        // let's write the data into keyStore

        try {
            // Secret key entries cannot be written on the protected path. This check comes after
            // the entry is read, so such entries count as errors (2), not as skipped (0).
            if (protectedPath && loadedKeyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class) ) {

                    final MessageFormat form = new MessageFormat(resources.getString(stringTable[20]));

                    System.err.println(form.format(errArgs));
                    return 2;
            }
    
            // setEntry replaces any entry already stored under nalias.
            keyStore.setEntry(nalias, ksEntry, kspp);

        } catch (final KeyStoreException kse) {
            final Object[] source = {alias, kse.toString()};

            final MessageFormat form = new MessageFormat(resources.getString(stringTable[6]));

            System.err.println(form.format(source));
            return 2;
        }
        return 1;
    }

    /*
     * Import all entries of the loaded keystore
     */
    private void importAllEntries(KeyStore loadedKeyStore) throws Exception
    {
        // The "not imported" count is totalnum - successnum, so it covers both skipped (0) and
        // failed (2) entries.
        int totalnum = loadedKeyStore.size();
        int successnum = 0;
        int res = 0;

        for (Enumeration aliases = loadedKeyStore.aliases(); aliases.hasMoreElements(); ) {
            String alias = (String) aliases.nextElement();
            res = importEntry(loadedKeyStore, alias);
            if (res == 2) {
                 // After a failure the user may stop the loop with stringTable[75]. With noPrompt2
                 // set, the loop always carries on.
                 if (!noPrompt2) {
                    String reply = promptYesNo(stringTable[73]);
                    if (stringTable[75].equals(reply)) {
                        break;
                    }
                 }
            }
            else if (res == 1) {
                successnum++;
                final Object[] errArgs = {alias};
                final MessageFormat form = new MessageFormat(resources.getString(stringTable[72]));

                System.err.println(form.format(errArgs));
            }
        }

        final Object[] source = {Integer.valueOf(successnum), Integer.valueOf(totalnum - successnum)};

        final MessageFormat form = new MessageFormat(resources.getString(stringTable[74]));


        System.err.println(form.format(source));
    }

    /**
     * Prints the contents of a keystore entry.
     */
    private void printEntry(String alias, PrintStream out, boolean checkWarn)
    throws Exception
    {
        if (storePassword == null && checkWarn && !protectedPath) {
            printWarning();
        }

        if (!keyStore.containsAlias(alias)) {
            final MessageFormat form = new MessageFormat(resources.getString(stringTable[38]));
            final Object[] source = {alias};

            throw new Exception(form.format(source));
        }
        // Any of verbose2, forceFlag or verbose selects the long form. noPrompt leaves out the
        // creation date in both forms.
        if (verbose2 == true || forceFlag == true || verbose == true) {
            final MessageFormat form = new MessageFormat(resources.getString(stringTable[93]));
            final Object[] source = {alias};

            out.println(form.format(source));


            if (!noPrompt) {
                final MessageFormat form2 = new MessageFormat(resources.getString(stringTable[94]));
                final Object[] source2 ={keyStore.getCreationDate(alias)};

                out.println(form2.format(source2));
            }
        } else {
            if (!noPrompt) {
                final MessageFormat form = new MessageFormat(resources.getString(stringTable[91]));
                final Object[] source = {alias, keyStore.getCreationDate(alias)};

                out.print(form.format(source));
            } else {
                final MessageFormat form = new MessageFormat(resources.getString(stringTable[92]));
                final Object[] source = {alias};

                out.print(form.format(source));
            }
        }


        if (keyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class))
        {
            if (verbose2 == true || forceFlag == true || verbose == true) {
                final Object[] source2 = {stringTable[102]};
                final MessageFormat form2 = new MessageFormat(resources.getString(stringTable[98]));
                out.println(form2.format(source2));

            } else {
                out.println(resources.getString(stringTable[99]));
            }
        } else if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {

            if (verbose2 == true || forceFlag == true || verbose == true) {
                out.println(resources.getString(stringTable[97]));
            } else {
                out.println(resources.getString(stringTable[90]));
            }

            Certificate[] certChain = keyStore.getCertificateChain(alias);
            if (certChain != null) {

                if (verbose2 == true || forceFlag == true || verbose == true) {
                    out.println(resources.getString(stringTable[103])+certChain.length);

                    for (int i = 0; i < certChain.length; i++) {
                        out.println(new MessageFormat(resources.getString(stringTable[34])).format(
                                new Object[] {new Integer(i + 1)}));

                        // Per chain certificate, verbose2 (for X.509 certificates) gives the full
                        // info and verbose gives toString. Otherwise writeCertificate is used,
                        // which is the case reached through forceFlag alone.
                        if ((verbose2 == true) &&
                                certChain[i] instanceof X509Certificate) {
                            printCertificateInfo((X509Certificate) certChain[i], out);
                        } else if (verbose == true) {
                            out.println(certChain[i].toString());
                        } else {
                            writeCertificate(certChain[i], out);
                        }
                    }
                } else {
                    // The short form shows only the fingerprint of certChain[0], using the
                    // stringTable[85] algorithm.
                    out.println(resources.getString(stringTable[101])
                        + getCertificateFingerprint(stringTable[85], certChain[0]));
                 }
            }

        } else if (keyStore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {

            Certificate cert = keyStore.getCertificate(alias);

            // For trusted certificates the precedence is verbose2 (X.509 only), then forceFlag,
            // then verbose, then the short fingerprint form.
            if (verbose2 == true && (cert instanceof X509Certificate)) {

                out.println(resources.getString(stringTable[96]));
                printCertificateInfo((X509Certificate)cert, out);

            } else {
                if (forceFlag == true) {
                    out.println(resources.getString(stringTable[96]));
                    writeCertificate(cert, out);

                } else if (verbose == true) {
                    out.println(cert.toString());
                } else {
                    out.println(resources.getString(stringTable[95]));
                    out.println(resources.getString(stringTable[101])
                            + getCertificateFingerprint(stringTable[85], cert));
                }
            }
        } else {
            out.println(resources.getString(stringTable[100]));
        }
    }

    /**
     * Prints the contents of a keystore.
     */
    private void printKeyStore(PrintStream out)
    throws Exception
    {
        // Without a store password, outside the protected path, the warning replaces the leading
        // blank line.
        if (storePassword == null && !protectedPath) {
            printWarning();
        } else {
            out.println();
        }

        out.println(resources.getString(stringTable[313])+keyStore.getType());
        out.println(resources.getString(stringTable[308])+keyStore.getProvider().getName());
        out.println();

        // The message form is chosen by count, one form for exactly one entry and another for any
        // other number, including zero.
        final MessageFormat form = (keyStore.size() == 1) ?
                                   new MessageFormat(resources.getString(stringTable[310])) :
                                   new MessageFormat(resources.getString(stringTable[312]));

        final Object[] source = {new Integer(keyStore.size())};



        out.println((form.format(source)));

         out.println();


        for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
            printEntry(((String)aliases.nextElement()), out, false);

        // This separator sits inside the loop, so it follows every entry, including the last.
        if (verbose2 == true || forceFlag == true) {
            out.println(resources.getString("\n"));
            out.println(resources.getString(stringTable[311]));
            out.println(resources.getString(stringTable[309]));
         }
        }
    }

    /**
     * Prints a certificate.
     */
    private void printCertificates(InputStream in, PrintStream out)
    throws Exception
    {

        Collection c = null;

        try {
            c = certFactory.generateCertificates(in);
        } catch (CertificateException ce) {
            throw new Exception(resources.getString(stringTable[33]), ce);
        }

        // Empty input is an error, not an empty listing.
        if (c.isEmpty()) {
            throw new Exception(resources.getString(stringTable[32]));
        } else {
            Certificate[] certs =
                (Certificate[])c.toArray(new Certificate[c.size()]);

            for (int i = 0; i < certs.length; i++) {
                X509Certificate x509Cert = null;
                try {
                    // Any non-X.509 certificate in the input aborts the whole listing, even after
                    // earlier certificates were printed.
                    x509Cert = (X509Certificate) certs[i];
                } catch (ClassCastException cce) {
                    throw new Exception(resources.getString(stringTable[31]));
                }

                // Numbered headings appear only when the input holds more than one certificate,
                // with blank lines only between them.
                if (certs.length > 1) {
                    out.println(new MessageFormat(resources.getString(stringTable[34])).format(
                            new Object[] {new Integer(i + 1)}));
                }
                printCertificateInfo(x509Cert, out);

                if (i < certs.length-1) {
                    out.println();
                }
            }
        }
    }

    /**
     * Creates a self-signed certificate, and stores it as a single-element
     * certificate chain.
     */
    private void selfSignCertificate(String alias, String dname, String sigAlgName)
    throws Exception
    {
        // if no alias is specified, use the default alias
        if (alias == null) {
            alias = defaultAlias;
        }


        // First unlock the keystore entry:
        Object[] objs =
            getKeyAndPassword(alias, storePassword, keyPassword);

        PrivateKey privateKey = (PrivateKey) objs[0];
        // The password that unlocked the key is kept, so setKeyEntry below stores the key under
        // the same password.
        if ( keyPassword == null ) {
            keyPassword = (char[]) objs[1];
        }

        // Determine the signature algorithm from the key algorithm:
        if (sigAlgName == null) {
            String keyAlgName = privateKey.getAlgorithm();
            if (keyAlgName.equalsIgnoreCase(stringTable[116])) {
                sigAlgName = stringTable[121];
            } else if (keyAlgName.equalsIgnoreCase(stringTable[141])) {
                sigAlgName = stringTable[121];
            } else if (keyAlgName.equalsIgnoreCase(stringTable[114])) {
                sigAlgName = stringTable[120];
            } else if (keyAlgName.equalsIgnoreCase(stringTable[122])) {
                sigAlgName = stringTable[133];
            } else {
                throw new Exception(resources.getString(stringTable[125]));
            }
        }

        Certificate oldCert = keyStore.getCertificate(alias);
        if (oldCert == null) {
            final MessageFormat form = new MessageFormat(resources.getString(stringTable[287]));
            final Object[] source = {alias};

            throw new Exception(form.format(source));
        }

        if (!(oldCert instanceof X509Certificate)) {
            final MessageFormat form = new MessageFormat(resources.getString(stringTable[294]));
            final Object[] source = {alias};

            throw new Exception(form.format(source));
        }

        // Convert the old cert:
        byte[] encoded = oldCert.getEncoded();
        X509CertImpl oldCertImpl = new X509CertImpl(encoded);
        X509CertInfo info = (X509CertInfo) oldCertImpl.get(stringTable[288]);

        // Determine new validity:
        Date firstDate = new Date();
        Date lastDate = new Date();
        // validityDays is a long, so the product is computed in long. For example, 90 days gives
        // 90*86,400,000 = 7,776,000,000 ms, which is beyond int range.
        lastDate.setTime(firstDate.getTime() + validityDays*1000*24*60*60);
        CertificateValidity interval = new CertificateValidity(firstDate, lastDate);

        info.set(stringTable[291], interval);

        // Need a new serial number:
        CertificateSerialNumber serialNum =
            new CertificateSerialNumber((int)(firstDate.getTime()/1000));
        info.set(stringTable[293], serialNum);

        // We can use either the old or new issuer name:
        X500Name issuer = null;
        // A null dname keeps the old issuer name. Either way, the chosen issuer is also stored
        // under stringTable[286].
        if (dname == null) {
            // Keep old issuer:
            issuer = (X500Name)info.get(stringTable[292]);
        } else {
            // Use new issuer:
            issuer = new X500Name(dname);
            info.set(stringTable[292], issuer);
        }

        info.set(stringTable[286], issuer);

        X509CertImpl newCert = new X509CertImpl(info);

        // The first signature is made only to obtain the AlgorithmId the signer chose. That id is
        // written into info, and the certificate is rebuilt and signed again so the signed content
        // carries it.
        newCert.sign(privateKey, sigAlgName, sigProviderName);

        AlgorithmId algID = (AlgorithmId)newCert.get(stringTable[289]);
        info.set(stringTable[290], algID);

        newCert = new X509CertImpl(info);
        newCert.sign(privateKey, sigAlgName, sigProviderName);

        // The entry's chain is replaced by this single certificate. The key password falls back to
        // the store password when none is known.
        keyStore.setKeyEntry(alias, privateKey,
                             (keyPassword != null) ? keyPassword : storePassword,
                             new Certificate[] { newCert });

        if (verbose2 == true) {
            System.err.println(resources.getString(stringTable[295]));
            System.err.print(newCert.toString());
            System.err.println();
        }
    }

    /**
     * Reads a single certificate or a certificate chain from an input stream
     * and stores the resulting chain with the key entry of the alias.
     */
    private boolean importCertReply(String alias, InputStream instream)
    throws Exception
    {
        if (alias == null) {
            alias=defaultAlias;
        }

        java.security.PrivateKey privateKey;

        Object[] objs =
            getKeyAndPassword(alias, storePassword, keyPassword);

        privateKey = (PrivateKey) objs[0];
        if ( keyPassword == null ) {
            keyPassword = (char[]) objs[1];
        }

        Certificate oldCert = keyStore.getCertificate(alias);
        // A reply can only be attached to an alias that already has a certificate.
        if (oldCert == null) {
            final MessageFormat form = new MessageFormat(resources.getString(stringTable[140]));
            final Object[] source = {alias};

            throw new Exception(form.format(source));
        }

        Collection c = certFactory.generateCertificates(instream);

        if (c.isEmpty()) {
            throw new Exception(resources.getString(stringTable[377]));
        }

        Certificate[] certs = (Certificate[])c.toArray(new Certificate[c.size()]);

        Certificate[] certChain;
        // A single certificate is completed from the stores, while several are put in order as a
        // chain. Either call may return null, meaning nothing is stored.
        if (certs.length == 1) {
            certChain = buildChainFromStores(oldCert, certs[0]);
        } else {
            certChain = arrangeCertificateChain(alias, oldCert, certs);
        }

        if (certChain != null) {
            keyStore.setKeyEntry(alias, privateKey,
                                 (keyPassword != null) ? keyPassword : storePassword,
                                 certChain);
            return true;
        }
        return false;
    }


    /**
     * Reads from an input stream a single certificate.
     */
    private boolean importCertificate(String alias, InputStream instream)
    throws Exception
    {
        // The alias is required here, since there is no default, and it must not exist yet.
        if (alias == null) {

            throw new Exception(resources.getString(stringTable[115]));
        }

        if (keyStore.containsAlias(alias)) {
            final MessageFormat form = new MessageFormat(resources.getString(stringTable[113]));
            final Object[] source = {alias};

            throw new Exception(form.format(source));
        }

        X509Certificate cert = null;

        // A parse failure and a non-X.509 result give the same message.
        try {
            cert = (X509Certificate) certFactory.generateCertificate(instream);
        } catch (ClassCastException cce) {
            throw new Exception(resources.getString(stringTable[306]));
        } catch (CertificateException e) {
            throw new Exception(resources.getString(stringTable[306]));
        }

        boolean selfSigned = false;
        String reply = null;

        String aliasInCacerts = null;

        if (isSelfSigned(cert)) {
            // verify throws on a bad self-signature, which aborts the import before any prompt.
            cert.verify(cert.getPublicKey());  // verify the self-signature
            selfSigned = true;

        }

        // check if cert already exist in keyStore
        aliasInCacerts = keyStore.getCertificateAlias(cert);
        // A certificate already present under another alias is an error on the protected path.
        // Otherwise the user is asked.
        if (aliasInCacerts != null) {

            if (protectedPath)

                throw new Exception(new MessageFormat(
                    resources.getString(stringTable[303])).format(
                        new Object[] {aliasInCacerts}));

            if (!noPrompt2) {
                final MessageFormat form = new MessageFormat(resources.getString(stringTable[304]));
                final Object[] source = {aliasInCacerts};

                System.err.println(form.format(source));

                reply = promptYesNo(resources.getString(stringTable[302]));
            }
        } else if (selfSigned) {
            // check if the self-signed cert already exists in the CA store

            if (listAllAliases && cacertsStore != null) {
                aliasInCacerts = cacertsStore.getCertificateAlias(cert);

                if (aliasInCacerts != null) {
                    if (protectedPath) {
                        throw new Exception(new MessageFormat(
                            resources.getString(stringTable[300])).format(
                                new Object[] {aliasInCacerts}));
                    }

                    if (!noPrompt2) {
                        final MessageFormat form = new MessageFormat(resources.getString(stringTable[301]));
                        final Object[] source = {aliasInCacerts};

                        System.err.println(form.format(source));

                        reply = promptYesNo(resources.getString(stringTable[305]));
                    }
                }
            }

            // A self-signed certificate found in neither store is shown and must be confirmed.
            if (aliasInCacerts == null && !noPrompt2) {

                // show the self-signed cert and prompt the user
                printCertificateInfo(cert, System.out);
                reply = promptYesNo(resources.getString(stringTable[299]));
            }
        }

        // With noPrompt2, or after the reply stringTable[75], the certificate is stored without a
        // chain check. A reply of stringTable[10] rejects it. No question or any other reply means
        // the chain is checked first, and a null chain rejects it.
        if (!noPrompt2 && (reply == null || !reply.equals(stringTable[75]))) {
            if (reply != null && reply.equals(stringTable[10])) {
                return false; // the cert is not imported
            }
            try {

                if (buildChainFromStores((Certificate)null, (Certificate)cert) == null)
                    return false;
                keyStore.setCertificateEntry(alias, cert);
            } catch (Exception e) {

                // show the cert and prompt the user
                printCertificateInfo(cert, System.out);
                if (promptYesNo(resources.getString(stringTable[299])).equals(stringTable[75])) {
                    keyStore.setCertificateEntry(alias, cert);
                } else {
                    return false; // the cert is not imported
                }
            }
        } else {
            keyStore.setCertificateEntry(alias, cert);
        }

        return true;
    }

    /**
     * Prompts for a new password and its confirmation, up to three times.
     * @param alias alias shown in the prompts
     * @param oldPasswd the original password, which the new one must differ from
     * @return new password
     * @exception Exception if no valid password was entered
     */
    private char[] readConfirmedPassword(String alias, char[] oldPasswd)
        throws Exception
    {
        final int maxtry = 3;
        char[] pw1 = null;
        char[] pw2 = null;

        for (int i = 0; i < maxtry; i++) {
            final MessageFormat form = new MessageFormat(resources.getString(stringTable[201]));
            final Object[] source = {alias};


            System.err.print(form.format(source));


            pw1 = Password.readPassword(System.in);
            enteredPasswords.add(pw1);

            if (pw1 == null || pw1.length < 6) {
                System.err.println(resources.getString(stringTable[199]));

            } else if (Arrays.equals(pw1, oldPasswd)) {
                System.err.println(resources.getString(stringTable[203]));
            } else {
                final MessageFormat form2 = new MessageFormat(resources.getString(stringTable[200]));
                final Object[] source2 = {alias};


                System.err.print(form2.format(source2));

                pw2 = Password.readPassword(System.in);
                enteredPasswords.add(pw2);

                // On a match only pw2 is blanked, because pw1 is returned. The caller owns that
                // array and the copy recorded in enteredPasswords.
                if (Arrays.equals(pw1, pw2)) {
                    Arrays.fill(pw2, ' ');
                    return pw1;
                } else {
                    System.err.println(resources.getString(stringTable[202]));

                }
            }

            // After a failed attempt both arrays are blanked in place, which also blanks the same
            // arrays held in enteredPasswords.
            if (pw1 != null) {
                Arrays.fill(pw1, ' ');
                pw1 = null;
            }
            if (pw2 != null) {
                Arrays.fill(pw2, ' ');
                pw2 = null;
            }
        }

        throw new Exception(resources.getString(stringTable[134]));
    }

    /**
     * Prints a prompt and then reads a line of input.
     */
    private String readPromptedLine(String prompt)
    throws Exception
    {
        // A null prompt prints the generic stringTable[208] prompt instead of the formatted one.
        if (prompt != null) {
            final MessageFormat form = new MessageFormat(resources.getString(stringTable[207]));
            final Object[] source = {prompt};

            System.err.print(form.format(source));

        } else {
            System.err.print(resources.getString(stringTable[208]));
        }
        // Returns null at end of input.
        InputStreamReader sysin = new InputStreamReader(System.in);
        BufferedReader inr = new BufferedReader(sysin);
        return inr.readLine();
    }

    /**
     * Prints the prompt as given, without resource lookup or formatting, and returns null at end
     * of input.
     */
    private String readLine2(String prompt) throws Exception {
        System.err.print(prompt);
        InputStreamReader sysin = new InputStreamReader(System.in);
        BufferedReader inr = new BufferedReader(sysin);
        String line=inr.readLine();
        return line;
    }


}

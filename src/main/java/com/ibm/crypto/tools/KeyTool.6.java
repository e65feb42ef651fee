package com.ibm.crypto.tools;
import com.ibm.misc.BASE64Encoder;
import com.ibm.security.pkcs12.CertBag;
import com.ibm.security.pkcs12.PKCS12PFX;
import com.ibm.security.pkcs12.SafeBag;
import com.ibm.security.pkcs12.ShroudedKeyBag;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.Password;
import com.ibm.security.x509.X500Name;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * Command-line keystore tool. Prompts and messages go to System.err, answers are read from
 * System.in, and message text comes from resources looked up by keys held in stringTable.
 */
public final class KeyTool {
    ////////////////////////////////////////////////////////////////////////////////////
    // Instance variables
    ////////////////////////////////////////////////////////////////////////////////////
    private String alias = null;
    private boolean verbose2 = false;
    private int keySize = -1;
    private boolean forceFlag = false; // write output Base64 encoded
    private String alias2 = null;
    private String defaultAlias = stringTable[119]; // default certificate alias
    private String storeType = null; // keystore type
    private String destAlias2 = null;
    private String providerName = null; // provider name
    private char[] storePassword = null; // store password
    private char[] keyPassword = null; // key password
    boolean protectedPath = false; // true if the private key is read with a fixed password
    private KeyStore keyStore = null; // the keystore
    private boolean noPrompt = false; // don't prompt for a key password
    private boolean noPrompt2 = false; // don't prompt user during certificate chain construction
    private boolean listAllAliases = false; // also use cacertsStore when checking trust
    private KeyStore cacertsStore = null; // keystore containing CAs

    /**
     * Every array returned by readPassword is added here. char[] uses identity equality, so the
     * same password typed twice is kept as two separate entries.
     */
    private Set<char[]> enteredPasswords = new HashSet<>(); // Collection of passwords as user enters them

    private final static String hardwareStoreType;
    private static boolean verbose = false;

    /**
     * With a null password, the user is prompted up to three times while reads return null, and
     * then this throws. With a non-null password the loop runs once, and that password is kept if
     * the read returns null.
     */
    private char[] readPassword(String alias, String startingMsg, char[] password)
            throws Exception {
        int count = 0;
        char[] readPw = null;
        String fmsg = null;

        do {
            if (password != null) {
                fmsg = new MessageFormat(KeyTool.resources.getString(stringTable[131])).format(new Object[] {alias});
                System.err.println(fmsg);
                fmsg = new MessageFormat(KeyTool.resources.getString(stringTable[135])).format(new Object[] {startingMsg});
                System.err.print(fmsg);
            } else {
                fmsg = new MessageFormat(KeyTool.resources.getString(stringTable[131])).format(new Object[] {alias});
                System.err.print(fmsg);
            }
            System.err.flush();
            readPw = Password.readPassword(System.in);
            enteredPasswords.add(readPw);

            // A null read keeps the previous value, so a supplied password acts as the fallback.
            password = (readPw == null) ? password : readPw;

        } while (password == null && ++count < 3);

        if (password == null) {
            throw new Exception(KeyTool.resources.getString(stringTable[134]));
        }

        return password;
    }

    /**
     * The array order must match the placeholders in the message pattern. The serial number is
     * printed in hex, and three fingerprints are computed with different digest names.
     */
    private void printCertificateInfo(X509Certificate cert, PrintStream ps) throws Exception {
        MessageFormat form = new MessageFormat(KeyTool.resources.getString(stringTable[84]));
        ps.println(form.format(new Object[] {
                cert.getSubjectDN().toString(),
                cert.getIssuerDN().toString(),
                cert.getSerialNumber().toString(16),
                cert.getNotBefore(),
                cert.getNotAfter(),
                getCertificateFingerprint(stringTable[83], cert),
                getCertificateFingerprint(stringTable[85], cert),
                getCertificateFingerprint(stringTable[86], cert),
                cert.getSigAlgName(),
                cert.getVersion()
        }));
    }

    /**
     * Compares names only and does no signature check.
     */
    private boolean isSelfSigned(X509Certificate cert) {
        return cert.getSubjectDN().equals(cert.getIssuerDN());
    }

    /**
     * cacerts is consulted only when listAllAliases is set.
     */
    private boolean isCertificateStored(Certificate cert) throws Exception {
        // is this certificate already in one of the keystores?
        if (keyStore.getCertificateAlias(cert) != null) {
            return true;
        } else if (listAllAliases && (cacertsStore != null) && (cacertsStore.getCertificateAlias(cert) != null)) {
            return true;
        }
        return false;
    }

    /**
     * Each pass reuses the previous answers as defaults, so a re-prompt only changes the fields
     * the user retypes. Two answers, compared by collator, confirm the name.
     */
    private X500Name readDistinguishedName() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        X500Name dname;
        String cn = KeyTool.resources.getString(stringTable[47]);
        String orgunit = KeyTool.resources.getString(stringTable[47]);
        String org = KeyTool.resources.getString(stringTable[47]);
        String loc = KeyTool.resources.getString(stringTable[47]);
        String st = KeyTool.resources.getString(stringTable[47]);
        String cont = KeyTool.resources.getString(stringTable[47]);
        String userInput;

        while (true) {
            cn = promptLine(reader, KeyTool.resources.getString(stringTable[39]), cn);
            orgunit = promptLine(reader, KeyTool.resources.getString(stringTable[41]), orgunit);
            org = promptLine(reader, KeyTool.resources.getString(stringTable[42]), org);
            loc = promptLine(reader, KeyTool.resources.getString(stringTable[48]), loc);
            st = promptLine(reader, KeyTool.resources.getString(stringTable[46]), st);
            cont = promptLine(reader, KeyTool.resources.getString(stringTable[40]), cont);

            dname = new X500Name(cn, orgunit, org, loc, st, cont);

            MessageFormat form = new MessageFormat(KeyTool.resources.getString(stringTable[44]));
            Object[] values = new Object[] {dname};
            userInput = promptLine(reader, form.format(values), KeyTool.resources.getString(stringTable[45]));
            if (collator.compare(userInput, KeyTool.resources.getString(stringTable[43])) == 0 || collator.compare(userInput, KeyTool.resources.getString("y")) == 0) {
                break;
            }
        }
        System.err.println();

        return dname;
    }

    /**
     * End of input or an empty line returns defaultVal.
     */
    private String promptLine(BufferedReader reader, String prompt, String defaultVal)
            throws IOException {
        String inputStr;

        System.err.println(prompt);
        String result = new MessageFormat(KeyTool.resources.getString(stringTable[0])).format(new Object[] {defaultVal});
        System.err.print(result);
        System.err.flush();
        inputStr = reader.readLine();

        return ((inputStr == null) ||
                (collator.compare(inputStr, "") == 0)) ? defaultVal : inputStr;
    }

    /**
     * With forceFlag the certificate is written as Base64 between header and footer lines.
     * Otherwise raw encoded bytes are written.
     */
    private void writeCertificate(Certificate value, PrintStream toOutput) throws IOException, CertificateException {
        if (forceFlag) {
            BASE64Encoder encoder = new BASE64Encoder();
            byte[] bytes = null;

            try {
                bytes = stringTable[61].getBytes(stringTable[59]);
            } catch (java.io.UnsupportedEncodingException e) {
                bytes = stringTable[61].getBytes();
            }

            toOutput.write(bytes, 0, bytes.length);
            String cert = new String(value.getEncoded());
            encoder.encodeBuffer(value.getEncoded(), toOutput);
            try {
                bytes = stringTable[60].getBytes(stringTable[59]);
            } catch (java.io.UnsupportedEncodingException e) {
                bytes = stringTable[60].getBytes();
            }

            toOutput.write(bytes, 0, bytes.length);
        } else {
            toOutput.write(value.getEncoded());
        }
    }

    /**
     * Writes a PKCS#12 PFX for the alias: one shrouded key bag plus one certificate bag per chain
     * entry. All bags carry the same localKeyID and friendlyName so importers can pair the key
     * with its certificates.
     */
    private void exportKeyEntry(String alias, PrintStream out) throws Exception {
        String kaString = alias;

        // The key password is kept in the field, so later calls reuse it without prompting. The
        // prompt runs before a null alias is replaced by defaultAlias, so it shows the alias as
        // given.
        if (keyPassword == null) {
            // Prompt the user for the password
            keyPassword = readPassword(kaString, null, null);
        }

        if (storePassword == null && !protectedPath) {
            printWarning();
        }

        if (kaString == null) {
            kaString = defaultAlias;
        }

        if (!keyStore.containsAlias(kaString)) {
            throw new Exception(new MessageFormat(KeyTool.resources.getString(stringTable[38])).format(new Object[] {kaString}));
        }

        // Get the certificate chain for the alias
        Certificate[] chain = keyStore.getCertificateChain(kaString);
        // getCertificateChain returns null for an entry without a chain.
        if (chain == null) {
            // No chain: fall back to the single certificate
            chain = new Certificate[1];
            chain[0] = keyStore.getCertificate(kaString);
            if (chain[0] == null)
                throw new Exception(new MessageFormat(KeyTool.resources.getString(stringTable[87])).format(new Object[] {kaString}));
        }

        // Make sure the cipher is available
        Security.getProviders();
        // The results are discarded. A missing cipher throws here, before anything is written to
        // out.
        Cipher.getInstance(stringTable[104]);

        // Put an empty PKCS12 package together
        PKCS12PFX pkcs12Data = new PKCS12PFX();

        // A hash of the public key ties the friendlyName to the key.

        PKCSAttribute localKeyID;

        // chain[0] must hold the private key's certificate, because its public key digest becomes
        // the localKeyID.
        byte[] pubKeyStuff = chain[0].getPublicKey().getEncoded();

        MessageDigest md = MessageDigest.getInstance(stringTable[85]);
        md.update(pubKeyStuff);
        byte[] idHash = md.digest();

        String friendlyName = kaString;
        localKeyID = new PKCSAttribute(PKCSOID.LOCAL_KEY_ID_OID, idHash);

        PKCSAttribute attr;
        PKCSAttribute[] attrs;
        PKCSAttributes keyAttributes;

        attrs = new PKCSAttribute[1];

        attrs[0] = localKeyID;

        keyAttributes = new PKCSAttributes(attrs);
        attr = new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID, friendlyName);

        keyAttributes = keyAttributes.addAttribute(attr);

        // If the 'protectedPath' flag is 'true', the key is read with a fixed
        // password instead of the key password.
        PrivateKey privKey;
        if (protectedPath) {
            // This password only unlocks the stored key. The export is still protected with
            // keyPassword.
            privKey = (PrivateKey) keyStore.getKey(kaString, stringTable[24].toCharArray());

        } else {
            privKey = (PrivateKey) keyStore.getKey(kaString, keyPassword);
        }

        ShroudedKeyBag pkcsKey;
        EncryptedPrivateKeyInfo encryptInfo;
        SafeBag safeBag;

        // encrypt the private key with a Password-Based encryption algorithm
        PrivateKeyInfo pki = new PrivateKeyInfo(privKey.getEncoded());
        // keyPassword encrypts the key, encrypts the certificate bags and keys the MAC, so one
        // password opens the whole file.
        encryptInfo =
                new EncryptedPrivateKeyInfo(
                        keyPassword,
                        pki,
                        stringTable[107],
                        stringTable[106]);
        pkcsKey = new ShroudedKeyBag(encryptInfo);

        safeBag = new SafeBag(pkcsKey, keyAttributes);

        // Put the key in the PFX.
        SafeBag[] allSafeBags = new SafeBag[1];

        allSafeBags[0] = safeBag;

        pkcs12Data.addSafeBags(allSafeBags);

        // Now bundle up the certs.
        int k;
        SafeBag[] nakedCertBags = new SafeBag[chain.length];
        SafeBag[] certBags;

        // CA certificates get the same localKeyID and friendlyName as the end-entity certificate.
        for (k = 0; k < chain.length; k++) {
            // Set the attributes for the certs
            PKCSAttribute[] attr2s = new PKCSAttribute[1];
            attr2s[0] = localKeyID;

            PKCSAttributes attributes2;
            PKCSAttribute attribute2;

            attributes2 = new PKCSAttributes(attr2s);
            attribute2 = new PKCSAttribute(PKCSOID.FRIENDLY_NAME_OID, friendlyName);
            attributes2 = attributes2.addAttribute(attribute2);

            CertBag cBag = new CertBag(chain[k]);
            nakedCertBags[k] = new SafeBag(cBag, attributes2);
        }
        certBags = nakedCertBags;
        pkcs12Data.addSafeBagsWithPasswordPrivacy(certBags,
                stringTable[105],
                keyPassword);

        // The MAC is applied after all bags are added so that it covers them.
        pkcs12Data.applyMac(keyPassword);

        // Base64 output sits between a header and a footer line, encoded with the charset named in
        // stringTable[59], or the platform default if that charset is unsupported.
        if (forceFlag) {
            // Write the stuff out using Base64 encoding
            BASE64Encoder encoder = new BASE64Encoder();
            byte[] bytes = null;

            try {
                bytes = stringTable[61].getBytes(stringTable[59]);
            } catch (java.io.UnsupportedEncodingException e) {
                bytes = stringTable[61].getBytes();
            }
            out.write(bytes, 0, bytes.length);
            encoder.encodeBuffer(pkcs12Data.encode(), out);

            try {
                bytes = stringTable[60].getBytes(stringTable[59]);
            } catch (java.io.UnsupportedEncodingException e) {
                bytes = stringTable[60].getBytes();
            }

            out.write(bytes, 0, bytes.length);
        } else {
            out.write(pkcs12Data.encode());
        }
    }

    /**
     * Masking before the shift keeps the sign bit out of the index. For b = (byte)0xAB (-85), c =
     * 0xA0 >> 4 = 10 ('A') and d = 11 ('B'). An unmasked b >> 4 would give -6 and fail the array
     * lookup.
     */
    private void appendHexByte(byte b, StringBuffer ret) {
        char[] hexChars =
                new char[] {
                        '0',
                        '1',
                        '2',
                        '3',
                        '4',
                        '5',
                        '6',
                        '7',
                        '8',
                        '9',
                        'A',
                        'B',
                        'C',
                        'D',
                        'E',
                        'F'};
        int c = (b & 0xf0) >> 4;
        int d = (b & 0x0f);

        ret.append(hexChars[c]);
        ret.append(hexChars[d]);
    }

    /**
     * Two uppercase hex digits per byte, colon-separated with no trailing colon. {0x0A, 0xFF}
     * gives "0A:FF" and an empty array gives "".
     */
    private String toColonHex(byte[] bytes) {
        StringBuffer ret = new StringBuffer();
        int length = bytes.length;

        for (int i = 0; i < length; i++) {
            appendHexByte(bytes[i], ret);
            if (i < length - 1) {
                ret.append(':');
            }
        }

        return ret.toString();
    }

    /**
     * Returns {entry, password that opened it}. The password is null when the entry opened without
     * one.
     */
    private Object[] getKeyStoreEntry(
            KeyStore keyStore, String alias, char[] storePass,
            char[] keyPass) throws Exception {
        // does the alias exist?
        if (!keyStore.containsAlias(alias)) {
            throw new Exception(new MessageFormat(KeyTool.resources.getString(stringTable[38]))
                    .format(new Object[] {alias}));
        }

        // If necessary, prompt for key password
        KeyStore.Entry entry = null;
        KeyStore.ProtectionParameter param = null;
        try {
            if (keyStore.isCertificateEntry(alias) ||
                    keyStore.isKeyEntry(alias) ||
                    storeType.equals(hardwareStoreType)) {
                // A null protection parameter is tried first. Any failure falls through to the
                // password attempts below.
                entry = keyStore.getEntry(alias, param);
            }
            keyPass = null;
        } catch (Exception e) {
            if (hardwareStoreType.equalsIgnoreCase(keyStore.getType())) {
                // No password retry for this store type
                throw e;
            }

            // A given key password gets a single attempt with no prompt.
            if (keyPass != null) {
                param = new KeyStore.PasswordProtection(keyPass);
                entry = keyStore.getEntry(alias, param);
            } else {
                // try storePass first
                try {
                    param = new KeyStore.PasswordProtection(storePass);

                    entry = keyStore.getEntry(alias, param);
                    keyPass = storePass;
                } catch (UnrecoverableEntryException e2) {
                    if (isKnownOption(keyStore.getType())) {
                        // No password prompt for these store types
                        throw e2;
                    }

                    keyPass = readPassword(alias, null, null);
                    param = new KeyStore.PasswordProtection(keyPass);
                    entry = keyStore.getEntry(alias, param);
                }
            }
        }
        return new Object[] {entry, keyPass};
    }

    /**
     * Only private or secret key entries are accepted. Returns {key, password that opened it}. The
     * store password is tried first, then one prompt unless noPrompt is set. A second failure
     * propagates.
     */
    private Object[] getKeyAndPassword(String alias, char[] _storepass,
                                       char[] _keypass) throws Exception {
        Key key = null;

        // does the alias exist?
        if (!keyStore.containsAlias(alias)) {
            throw new Exception(new MessageFormat(KeyTool.resources.getString(stringTable[38]))
                    .format(new Object[] {alias}));
        }
        if (!(keyStore.entryInstanceOf(alias,
                KeyStore.PrivateKeyEntry.class)) &&
                !(keyStore.entryInstanceOf(alias,
                        KeyStore.SecretKeyEntry.class))) {
            throw new Exception(new MessageFormat(
                    KeyTool.resources.getString(stringTable[37])).format(new Object[] {alias}));
        }

        // If necessary, prompt for key password
        if (_keypass == null) {
            // try storepass first
            try {
                key = keyStore.getKey(alias, _storepass);
                _keypass = _storepass;
            } catch (UnrecoverableKeyException e1) {
                if (noPrompt) {
                    throw e1;
                }
                _keypass = readPassword(alias, null, null);
                key = keyStore.getKey(alias, _keypass);
            }
        } else {
            key = keyStore.getKey(alias, _keypass);
        }
        return new Object[] {key, _keypass};
    }

    /**
     * providerName is tried first. An unknown provider, or an algorithm that provider lacks, falls
     * back to any installed provider.
     */
    private String getCertificateFingerprint(String fingerprintType, Certificate cert)
            throws Exception {
        byte[] certInfo = cert.getEncoded();
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance(fingerprintType, providerName);
        } catch (NoSuchProviderException nspe) {
            md = MessageDigest.getInstance(fingerprintType);
        } catch (NoSuchAlgorithmException nsae) {
            md = MessageDigest.getInstance(fingerprintType);
        }
        byte[] digest = md.digest(certInfo);

        return toColonHex(digest);
    }

    /**
     * Warning lines printed between two identical separator lines.
     */
    private void printWarning() {
        System.err.println();
        System.err.println(KeyTool.resources.getString(stringTable[30]));
        System.err.println(KeyTool.resources.getString(stringTable[29]));
        System.err.println(KeyTool.resources.getString(stringTable[28]));
        System.err.println(KeyTool.resources.getString(stringTable[27]));
        System.err.println(KeyTool.resources.getString(stringTable[30]));
        System.err.println();
    }

    /**
     * Reorders the caller's array in place so that chain[0] holds cert's public key and each
     * following certificate is the issuer of the one before. It then checks every signature and
     * the trust of the last certificate. It returns null if the user declines, and may return a
     * longer array with a trusted CA appended.
     */
    private Certificate[] arrangeCertificateChain(String alias, Certificate cert, Certificate[] chain)
            throws Exception {
        PublicKey key = cert.getPublicKey();

        // Find the certificate in the chain that holds the public key of cert

        int i = 0;
        // Matching is by public key, not by name, so chain[0] may be a different certificate for
        // the same key.
        while (i < chain.length && !key.equals(chain[i].getPublicKey())) {
            i++;
        }

        if (i == chain.length) {
            throw new Exception(new MessageFormat(
                    KeyTool.resources.getString(stringTable[204])).format(new Object[] {alias}));
        }

        // do we need to rearrange it?
        if (i > 0) {
            Certificate tempCert = chain[0];

            chain[0] = chain[i];
            chain[i] = tempCert;
        }

        // Beginning w/ 1st cert in CertPath, build CertPath
        Principal thisIssuer = ((X509Certificate) chain[0]).getIssuerDN();

        // Selection by issuer name: positions before i are fixed, so only the remaining tail is
        // searched. The last position takes whatever is left, and the signature loop below
        // confirms it.
        for (i = 1; i < (chain.length - 1); i++) {
            // Does some cert have this as its issuer?
            int j;
            for (j = i; j < chain.length; j++) {
                Principal thisSubject =
                        ((X509Certificate) chain[j]).getSubjectDN();

                if (thisSubject.equals(thisIssuer)) {
                    Certificate tempCert = chain[i];

                    chain[i] = chain[j];
                    chain[j] = tempCert;
                    thisIssuer = ((X509Certificate) chain[i]).getIssuerDN();
                    break;
                }
            }
            if (j == chain.length) {
                throw new Exception(KeyTool.resources.getString(stringTable[206]));
            }
        }

        // Check that everything verifies

        for (i = 0; i < (chain.length - 1); i++) {
            PublicKey pubKey = chain[i + 1].getPublicKey();

            try {
                chain[i].verify(pubKey);
            } catch (Exception e) {
                throw new Exception(KeyTool.resources.getString(stringTable[205]) + e.getMessage());
            }
        }
        // Skip the trust check if requested
        if (noPrompt2) {
            return chain;
        }

        // The last certificate is the trust anchor candidate. It is trusted outright if it is
        // already stored, and otherwise if a cacerts certificate verifies it.
        Certificate certificate = chain[chain.length - 1];
        if (!isCertificateStored(certificate)) {
            // do we trust this cert?
            boolean trustThisCert = false;
            Certificate trustedCert = null;

            if (listAllAliases && (cacertsStore != null)) {
                for (Enumeration<String> caCertAliases = cacertsStore.aliases(); caCertAliases.hasMoreElements(); ) {
                    String caCertAlias = caCertAliases.nextElement();

                    trustedCert = cacertsStore.getCertificate(caCertAlias);
                    if (trustedCert != null) {
                        try {
                            // Try to verify
                            certificate.verify(trustedCert.getPublicKey());
                            trustThisCert = true;
                            break;
                        } catch (Exception e) {
                            // not signed by this CA; try the next one
                        }
                    }
                }
            }

            if (!trustThisCert) {
                System.err.println();
                System.err.println(KeyTool.resources.getString(stringTable[194]));
                printCertificateInfo((X509Certificate) certificate, System.out);

                System.err.println();
                System.err.print(KeyTool.resources.getString(stringTable[197]));
                if (promptYesNo(KeyTool.resources.getString(stringTable[195])).equals(stringTable[10])) {
                    return null;
                }
            } else {
                // self-signed certs are sometimes omitted in a certchain...
                if (!isSelfSigned((X509Certificate) certificate)) {
                    // Appending the CA that verified the anchor makes the chain end at a stored
                    // root. A self-signed anchor already is one.
                    Certificate[] newChain = new Certificate[chain.length + 1];

                    System.arraycopy(chain, 0, newChain, 0, chain.length);
                    newChain[newChain.length - 1] = trustedCert;
                    chain = newChain;
                }
            }
        }
        return chain;
    }

    /**
     * eeCert must carry the same public key as existingCert and must not equal it. Candidate
     * issuers are grouped by subject from the keystore, and from cacerts as well when
     * listAllAliases is set.
     */
    private Certificate[] buildChainFromStores(Certificate existingCert, Certificate eeCert)
            throws Exception {
        if (existingCert != null) {
            // 1st validate the user's information
            if (!existingCert.getPublicKey().equals(eeCert.getPublicKey())) {
                throw new Exception(KeyTool.resources.getString(stringTable[108]));
            }

            if (eeCert.equals(existingCert)) {
                // Can't replace a certificate with itself...
                throw new Exception(KeyTool.resources.getString(stringTable[109]));
            }
        }

        // Build a collection of the CA certs
        Hashtable<Principal, Vector<X509Certificate>> caHash = null;

        if (keyStore.size() > 0) {
            caHash = new Hashtable<>(11);
            collectCertificatesBySubject(keyStore, caHash);
        }
        if (listAllAliases && (cacertsStore != null) && (cacertsStore.size() > 0)) {
            if (caHash == null) {
                caHash = new Hashtable<>(11);
            }
            collectCertificatesBySubject(cacertsStore, caHash);
        }

        // check if we can construct the chain
        Vector<Certificate> v = new Vector<>(2);

        if (collectChain((X509Certificate) eeCert, v, caHash) == true) {
            // construct the chain from the vector
            Certificate[] chain = new Certificate[v.size()];

            // Reverses collectChain's root-first order. v = [root, ca, ee] gives chain = [ee, ca,
            // root].
            for (int i = 0, j = v.size() - 1; j >= 0; i++, j--) {
                chain[i] = v.elementAt(j);
            }

            return chain; // return chain from keystore or cacerts
        } else
            throw new Exception(
                    KeyTool.resources.getString(stringTable[110]));
    }

    /**
     * Depth-first search toward a self-signed certificate. Candidates come from caHash under the
     * issuer name and are kept only if their key verifies eeCert. Certificates are appended on the
     * way back out, so on success the vector runs root first and eeCert last. A failed branch
     * appends nothing, so on false the vector is unchanged.
     */
    private boolean collectChain(X509Certificate eeCert,
                                 Vector<Certificate> keyStoreChain,
                                 Hashtable<Principal, ? extends Vector<? extends Certificate>> caHash) {
        Principal eeSubject = eeCert.getSubjectDN();
        Principal parentIssuer = eeCert.getIssuerDN();

        // Self-signed here means subject equals issuer by name. No signature is checked for the
        // root.
        if (eeSubject.equals(parentIssuer)) { // base case: single self-signed certificate
            keyStoreChain.addElement(eeCert);
            return true;
        } else {
            Vector<? extends Certificate> caCerts = caHash.get(parentIssuer);

            if (caCerts == null)
                return false; // A cert we can't chain to!
            for (Enumeration<? extends Certificate> e = caCerts.elements(); e.hasMoreElements(); ) {
                X509Certificate parentCert = (X509Certificate) e.nextElement();
                PublicKey parentCertPublicKey = parentCert.getPublicKey();

                try {
                    eeCert.verify(parentCertPublicKey);
                } catch (Exception ex2) {
                    continue; // Try again w/ other CA
                }

                if (collectChain(parentCert, keyStoreChain, caHash)) {
                    // construct the chain
                    keyStoreChain.addElement(eeCert);
                    return true;
                }
            }
            return false; // all avenues exhausted
        }
    }

    /**
     * Takes certificates in any order and returns them end-entity first. Certificates are grouped
     * by subject, and repeats of the same certificate under one subject are stored once. Every
     * input certificate must chain to a self-signed certificate within the set, or this throws.
     */
    private Certificate[] orderCertificateChain(Certificate[] certChain)
            throws Exception {
        Certificate[] candidateChain = new Certificate[certChain.length];
        Hashtable<Principal, Vector<Certificate>> certs = new Hashtable<>();

        for (int i = 0; i < certChain.length; i++) {
            Principal subject = ((X509Certificate) certChain[i])
                    .getSubjectDN();
            Vector<Certificate> vec = certs.get(subject);

            if (vec == null) { // new principal
                vec = new Vector<>();
                vec.addElement(certChain[i]);
            } else if (!vec.contains(certChain[i])) {
                vec.addElement(certChain[i]);
            }
            certs.put(subject, vec);
        }

        for (int i = 0; i < certChain.length; i++) {
            Vector<Certificate> v = new Vector<>();

            // Each certificate is tried as the end entity, and the first one whose chain has
            // length certChain.length is used.
            if (!collectChain((X509Certificate) certChain[i], v, certs)) {
                // this cert can't be chained
                throw new Exception(stringTable[198]);
            }

            // the end-entity cert is the one whose chain covers all certs
            if (v.size() == certChain.length) {
                // construct the chain
                for (int k = 0, j = v.size() - 1; j >= 0; k++, j--) {
                    candidateChain[k] = v.elementAt(j);
                }

                break;
            }
        }

        // Check that everything verifies

        for (int i = 0; i < candidateChain.length - 1; i++) {
            PublicKey pubKey = candidateChain[i + 1].getPublicKey();

            try {
                candidateChain[i].verify(pubKey);
            } catch (Exception e) {
                throw new Exception(KeyTool.resources.getString(stringTable[196]) + e.getMessage());
            }
        }

        // Skip the trust check if requested
        if (noPrompt2) {
            return candidateChain;
        }

        Certificate certificate = candidateChain[candidateChain.length - 1];

        if (!isCertificateStored(certificate)) {
            boolean trustCertificate = false;
            Certificate trustedCert = null;

            if (listAllAliases && (cacertsStore != null)) {
                for (Enumeration<String> caCertAliases = cacertsStore.aliases(); caCertAliases.hasMoreElements(); ) {
                    String caCertAlias = caCertAliases.nextElement();

                    trustedCert = cacertsStore.getCertificate(caCertAlias);
                    if (trustedCert != null) {
                        try {
                            // Try to verify
                            certificate.verify(trustedCert.getPublicKey());
                            trustCertificate = true;
                            break;
                        } catch (Exception e) {
                            // Ignore for this purpose
                        }
                    }
                }
            }

            if (!trustCertificate) {
                System.err.println();
                System.err.println(KeyTool.resources.getString(stringTable[194]));
                printCertificateInfo((X509Certificate) certificate, System.out);

                System.err.println();
                System.err.print(KeyTool.resources.getString(stringTable[197]));
                if (promptYesNo(KeyTool.resources.getString(stringTable[195])).equalsIgnoreCase(stringTable[10])) {
                    return null;
                }
            } else {
                // self-signed certs are sometimes omitted in a certchain...
                if (!isSelfSigned((X509Certificate) certificate)) {
                    Certificate[] newChain = new Certificate[candidateChain.length + 1];

                    System.arraycopy(candidateChain, 0, newChain, 0, candidateChain.length);
                    newChain[newChain.length - 1] = trustedCert;
                    candidateChain = newChain;
                }
            }
        }
        return candidateChain;
    }

    private static final ResourceBundle resources;
    private static final Collator collator;

    private final static String[] stringTable;
}

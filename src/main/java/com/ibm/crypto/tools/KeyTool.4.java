package com.ibm.crypto.tools;

import com.ibm.crypto.provider.IdentityDatabase;
import com.ibm.crypto.provider.SystemIdentity;
import com.ibm.crypto.provider.SystemSigner;
import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcs12.PKCS12PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.Password;
import com.ibm.security.x509.CertAndKeyGen;
import com.ibm.security.x509.X500Name;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.Identity;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class KeyTool {

    private static boolean debug;

    private String     command                = null;

    private boolean    verbose2               = false;

    private int        keySize                = -1;

    private boolean    forceFlag              = false;

    private long       validityDays           = 90L;

    private String     alias                  = null;

    private String     defaultAlias           = stringTable[119];

    private String     storeType              = null;

    private String     keyStoreName           = null;

    private String     providerName           = null;

    private char[]     storePassword          = null;

    private char[]     keyPassword            = null;

    private char[]     entryPassword          = null;

    boolean protectedPath   = false;

    private KeyStore keyStore               = null;

    private boolean    noPrompt               = false;

    private boolean    importedAny            = false;

    private CertificateFactory certFactory    = null;

    /*
     * Every password read from the console.
     */
    private Set<char[]> enteredPasswords           = new HashSet<>();

    private static final    ResourceBundle  resources;
    private static final    String[]        stringTable;

    private boolean importPkcs12Entry(String alias, InputStream in)
            throws Exception {

        if (alias == null) {
            throw new Exception(resources.getString(stringTable[115]));
        }

        if (keyStore.containsAlias(alias)) {
            MessageFormat form = new MessageFormat(
                                        resources.getString(stringTable[113]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }

        if (keyPassword == null) {
            keyPassword = readPassword(alias, (String) null, (char[]) null);
        }

        byte[] pkcs12Bytes = null;

        if (forceFlag) {
            pkcs12Bytes = readPemBody(in);
        } else {
            pkcs12Bytes = new byte[in.available()];
            in.read(pkcs12Bytes);
        }

        PKCS12PFX pkcs12PFX = new PKCS12PFX(pkcs12Bytes);

        if (pkcs12PFX.verifyMac(keyPassword) == false) {
            throw new Exception(resources.getString(stringTable[117]));
        }

        // load the certificates from the PKCS12 blob
        Certificate certs[] = pkcs12PFX.getCertificates(keyPassword, null, null);
        Certificate certChain[] = null;

        if (certs != null) {
            if (certs.length == 1)
                certChain = buildChainFromStores(null, certs[0]);
            else
                certChain = orderCertificateChain(certs);
        }

        // load the shrouded keys from the PKCS12 blob
        EncryptedPrivateKeyInfo shroudedKeys[] =
            pkcs12PFX.getShroudedKeys(null, null, null);

        if (shroudedKeys != null && shroudedKeys.length > 0) {
        for
            (int i = 0; i < shroudedKeys.length; i++) {
                byte[] infobuf = shroudedKeys[i].decrypt(keyPassword);
                PrivateKeyInfo spki = new PrivateKeyInfo(infobuf);
                PrivateKey pKey = null;
                if (spki.getAlgorithm()
                        .equalsIgnoreCase(stringTable[116])) {
                    pKey =
                        KeyFactory
                            .getInstance(stringTable[116],
                                         stringTable[111])
                                .generatePrivate(
                                        new PKCS8EncodedKeySpec(infobuf));
                } else if (spki.getAlgorithm()
                            .equalsIgnoreCase(stringTable[114])) {
                    pKey =
                        KeyFactory
                            .getInstance(stringTable[114],
                                         stringTable[111])
                                .generatePrivate(new PKCS8EncodedKeySpec(infobuf));
                } else {
                    throw new Exception
                        (resources.getString(stringTable[112]));
                }

                if (protectedPath) {
                    keyStore.setKeyEntry
                            (alias, pKey, stringTable[24].toCharArray(), certChain);
                } else {
                    keyStore.setKeyEntry(alias, pKey, keyPassword, certChain);
                }
            }
            return true;
        }

        // load the private keys from the PKCS12 blob
        PrivateKeyInfo privateKeys[] =
                                    pkcs12PFX.getPrivateKeys(null, null, null);

        if (privateKeys != null && privateKeys.length > 0) {
        for
            (int i = 0; i < privateKeys.length; i++) {
                if (protectedPath) {
                    keyStore.setKeyEntry(alias, privateKeys[i], stringTable[24].toCharArray(), certChain);
                } else {
                    keyStore.setKeyEntry(alias, privateKeys[i], keyPassword, certChain);
                }
            }
            return true;
        }

        return false;
    }

    private byte[] readPemBody(InputStream in) throws IOException {
        long   pos     = 0;

        StringBuffer sb  = null;
        BufferedInputStream bis  = null;
        InputStreamReader reader = null;
        BufferedReader br = null;

        bis = new BufferedInputStream(in);

        try {
            reader = new InputStreamReader(bis, stringTable[59]);
        } catch
                (UnsupportedEncodingException e) {
            // fall back to the platform default encoding
            reader = new InputStreamReader(bis);
        }
        br = new BufferedReader(reader);

        String line = readPemLine(br);

        if (line != null && line.startsWith(stringTable[315])) {
            pos += line.length();
            sb   = new StringBuffer();
            while
                    ((line = readPemLine(br)) != null) {
                if (line.startsWith(stringTable[314])) {
                    break;
                }
                sb.append(line);
            }
            if (line == null) {
                throw new IOException(
                        resources.getString(stringTable[316]));
            }
            pos += line.length();
        } else {
            throw new IOException(
                    resources.getString(stringTable[316]));
        }

        BASE64Decoder dec = new BASE64Decoder();
        return dec.decodeBuffer(sb.toString());
    }

    private String readPemLine(BufferedReader br) throws IOException {
        int     ne = -1;
        int     idx = 0;
        char[]  ca = { '-', '-', '-', '-', '-', 'E', 'N', 'D' };
        int     matching = 1;
        boolean hd = false;
        StringBuffer sb = new StringBuffer(80);

        do {
            ne = br.read();
            // compare the start of the line with the END marker
            if (matching != 0 && idx < ca.length)
                matching = (char) ne == ca[idx++] ? 1 : 0;
            // remember whether the whole END marker was seen
            if (!hd)
                hd = matching != 0 && idx == ca.length ? true : false;

            sb.append((char) ne);
            if (ne == -1 || ne == '\n' || ne == '\r')
                break;

        } while (true);

        // at end of input only a line holding the END marker is returned
        if (!hd && ne == -1)
            return null;
        if (ne == '\r') {
            br.mark(1);
            if (br.read() == '\n')
                sb.append((char) ne);
            else
                br.reset();
        }
        return sb.toString();
    }

    private void printCertRequest(String alias,
                                    String sigAlgName,
                                    PrintStream out)
            throws Exception {

        if (alias == null) {
            alias = defaultAlias;
        }

        Object[] source =
                    getKeyAndPassword(alias, storePassword, keyPassword);
        PrivateKey privKey = (PrivateKey)source[0];
        if (keyPassword == null) {
            keyPassword = (char[])source[1];
        }

        Certificate cert = keyStore.getCertificate(alias);
        if (cert == null) {
            MessageFormat form = new MessageFormat(
                        resources.getString(stringTable[140]));
            Object[] source2 = { alias };
            throw new Exception(form.format(source2));
        }

        X500Name x500Name =
                new X500Name(((X509Certificate)cert).getSubjectDN().toString());
        CertificationRequestInfo cri =
                    new CertificationRequestInfo(x500Name,
                                                 cert.getPublicKey(),
                                                 null);

        CertificationRequest certRequest =
                    new CertificationRequest(cri, providerName);

        // Determine the signature algorithm
        if (sigAlgName == null) {
            String keyAlg = privKey.getAlgorithm();
            if (keyAlg.equalsIgnoreCase(stringTable[116])
                        || keyAlg.equalsIgnoreCase(stringTable[141])) {
                sigAlgName = stringTable[121];
            } else if (keyAlg.equalsIgnoreCase(stringTable[114])) {
                sigAlgName = stringTable[120];
            }else if (keyAlg.equalsIgnoreCase(stringTable[122])) {
                sigAlgName = stringTable[133];
            } else {
                throw new Exception(resources.getString(stringTable[125]));
            }
        }
        certRequest.sign(sigAlgName, privKey).print(out);
    }

    private void deleteAlias(String alias) throws Exception {

        if (!keyStore.containsAlias(alias)) {
            MessageFormat form1 = new MessageFormat(
                        resources.getString(stringTable[38]));
            Object[] source1 = { alias };
            throw new Exception(form1.format(source1));
        }

        keyStore.deleteEntry(alias);

        if (verbose2) {
            MessageFormat form2 = new MessageFormat(
                                        resources.getString(stringTable[136]));
            Object[] source = { alias };
            System.err.println(form2.format(source));
        }
    }

    private void printCertificate(String alias, PrintStream out)
            throws Exception {

        if (storePassword == null && protectedPath == false) {
            printWarning();
        }

        if (alias == null) {
            alias = defaultAlias;
        }

        // Check to see the specified entry exists
        if (keyStore.containsAlias(alias) == false) {
            MessageFormat form = new MessageFormat(
                                        resources.getString(stringTable[38]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }

        Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

        if (cert == null) {
            MessageFormat form = new MessageFormat(
                                        resources.getString(stringTable[87]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }

        writeCertificate(cert, out);
    }

    private char[] promptPassword(String userAlias, String relatedAlias,
                                  char[] check) throws Exception {

        if (isKnownOption(storeType)) {
            return check;
        }

        if (!noPrompt) {
            int tries;
            for
                (tries = 0; tries < 3; tries++) {
                if (userAlias != null) {
                    MessageFormat form = new MessageFormat(
                                        resources.getString(stringTable[131]));
                    Object[] source = { userAlias };
                    System.err.println(form.format(source));
                } else {
                    System.err.println(resources.getString(stringTable[216]));
                }

                if (relatedAlias == null) {
                    System.err.print(resources.getString(stringTable[123]));
                } else {
                    MessageFormat form = new MessageFormat(
                                        resources.getString(stringTable[135]));
                    Object[] source = { relatedAlias };
                    System.err.print(form.format(source));
                }

                System.err.flush();
                char[] tmpPass = Password.readPassword(System.in);
                enteredPasswords.add(tmpPass);
                if (tmpPass == null) {
                    return check;
                }

                if (tmpPass.length >= 6) {
                    System.err.print
                        (resources.getString(stringTable[215]));
                    char[] confirm = Password.readPassword(System.in);
                    enteredPasswords.add(confirm);
                    if (Arrays.equals(tmpPass, confirm)) {
                        return tmpPass;
                    } else {
                        System.err.println
                            (resources.getString(stringTable[202]));
                    }
                } else {
                    System.err.println
                        (resources.getString(stringTable[127]));
                }
            }
            if (tries == 3) {
                if (command.equals(stringTable[214])) {
                    throw new Exception
                        (resources.getString(stringTable[213]));
                } else {
                    throw new Exception(resources.getString(stringTable[124]));
                }
            }
        }
        return null;
    }

    private void generateSecretKey
                (String alias, String keyAlgorithm, int keysize)
            throws Exception {

        if (alias == null) {
            alias = defaultAlias;
        }

        // Refuse to overwrite an existing entry
        if (keyStore.containsAlias(alias) == true) {
            MessageFormat form =
                                new MessageFormat(
                                        resources.getString(stringTable[298]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }

        KeyGenerator keygen = KeyGenerator.getInstance(keyAlgorithm,
                                                       providerName);
        if (keysize != -1) {
            keygen.init(keysize);
        } else if
                (stringTable[260].equalsIgnoreCase(keyAlgorithm)) {
            keygen.init(56);
        } else if
                (stringTable[296].equalsIgnoreCase(keyAlgorithm)) {
            keygen.init(168);
        } else {
            throw new Exception
                (resources.getString(stringTable[297]));
        }
        SecretKey key = keygen.generateKey();

        if (keyPassword != null) {
            if (keyPassword.length < 6) {
                throw new Exception
                    (resources.getString(stringTable[127]));
            }
        } else if (keyPassword == null) {
            keyPassword = promptPassword(alias, (String) null, storePassword);
        }

        keyStore.setKeyEntry(alias, key, keyPassword, null);
    }

    private void
        generateSecretKeys(String[] aliasList, String keyAlgorithm, int keysize)
            throws Exception {

        if (keyPassword == null) {
            keyPassword = promptPassword(alias, (String) null, storePassword);
        }

        System.err.println(resources.getString(stringTable[36]));

        for
                (String s : aliasList) {
            generateSecretKey(s, keyAlgorithm, keysize);
        }

        saveKeyStore();

        int ll = aliasList.length;

        System.err.println(ll + resources.getString(stringTable[35]));
    }



    private void generateKeyPair(String alias,
                                 String dn,
                                 String keyAlgorithm,
                                 int keysize,
                                 String sigAlgorithm)
            throws Exception {
        X500Name x500Name;

        if (keysize == -1) {
            if
                    (stringTable[122].equalsIgnoreCase(keyAlgorithm)) {
                keysize = 256;
            } else {
                keysize = 2048;
            }
        }

        if (alias == null) {
            alias = defaultAlias;
        }

        // Refuse to overwrite an existing entry
        if (keyStore.containsAlias(alias) == true) {
            MessageFormat form =
                                new MessageFormat(
                                        resources.getString(stringTable[128]));
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }

        if (sigAlgorithm == null) {
            if (keyAlgorithm.equalsIgnoreCase(stringTable[116])) {
                sigAlgorithm = stringTable[121];
            } else if (keyAlgorithm.equalsIgnoreCase(stringTable[114])) {
                sigAlgorithm = stringTable[120];
            } else if (keyAlgorithm.equalsIgnoreCase(stringTable[122])) {
                sigAlgorithm = stringTable[133];
            } else {
                throw new Exception(resources.getString(stringTable[125]));
            }
        } else {
            if (keyAlgorithm.equalsIgnoreCase(stringTable[116])) {
                if (sigAlgorithm.toLowerCase().indexOf(stringTable[130]) != -1) {
                    throw new Exception(resources.getString(stringTable[129]));
                }
            } else if
                    (keyAlgorithm.equalsIgnoreCase(stringTable[114])) {
                if (sigAlgorithm.toLowerCase().indexOf(stringTable[132]) != -1) {
                    throw new Exception(resources.getString(stringTable[129]));
                }
            }
        }

        CertAndKeyGen keypair = new CertAndKeyGen(keyAlgorithm, sigAlgorithm, 
                                        providerName);

        if (dn == null) {
            x500Name = readDistinguishedName();
        } else {
            x500Name = new X500Name(dn);
        }

        if (verbose2 == true) {
            MessageFormat form =
                new MessageFormat(resources.getString(stringTable[126]));
            Object[] source = { new Integer(keysize), keyAlgorithm,
                                sigAlgorithm, x500Name };
            System.err.println(form.format(source));
        }

        keypair.generate(keysize);
        PrivateKey privKey = keypair.getPrivateKey();

        X509Certificate[] chain = new X509Certificate[1];

        chain[0] = keypair.getSelfCert(x500Name,
                                        (long)validityDays
                                        * 24
                                        * 60
                                        * 60);

        if (isKnownOption(storeType) && keyPassword == null && storePassword != null) {
            keyPassword = storePassword;
        }

        if (!noPrompt && keyPassword == null) {
            int tries;

            for
                    (tries = 0; tries < 3 && keyPassword == null; tries++) {
                MessageFormat form1 = new MessageFormat(
                                            resources.getString(stringTable[131]));
                Object[] source1 = { alias };
                System.err.println(form1.format(source1));
                System.err.print(resources.getString(stringTable[123]));
                System.err.flush();

                keyPassword = Password.readPassword(System.in);
                if (keyPassword == null) {
                    keyPassword = storePassword;
                } else if (keyPassword.length < 6) {
                    System.err.println(
                            resources.getString(stringTable[127]));
                    keyPassword = null;
                }
            }

            if (tries == 3) {
                throw new Exception(
                        resources.getString(stringTable[124]));
            }
        }

        keyStore.setKeyEntry(alias, privKey, keyPassword, chain);
    }

    private void copyEntry(String srcAlias, String dstAlias, boolean includeKeys)
            throws Exception {
        if (srcAlias == null) {
            srcAlias = defaultAlias;
        }

        if (keyStore.containsAlias(dstAlias)) {
            MessageFormat form = new MessageFormat(
                resources.getString(stringTable[212]));
            Object[] source = { dstAlias };
            throw new Exception(form.format(source));
        }

        Object[] sourceEntry =
            getKeyStoreEntry(keyStore, srcAlias, storePassword, keyPassword);
        KeyStore.Entry entry = (KeyStore.Entry)sourceEntry[0];
        keyPassword = (char[])sourceEntry[1];

        // The entry password
        KeyStore.PasswordProtection pp = null;
        if (keyPassword != null) {
            if (includeKeys == false || isKnownOption(storeType)) {
                entryPassword = keyPassword;
            } else {
                if (entryPassword == null) {
                    entryPassword = promptPassword(dstAlias, srcAlias,
                                                   keyPassword);
                }
            }
            pp = new KeyStore.PasswordProtection(entryPassword);
        }

        keyStore.setEntry(dstAlias, entry, pp);

    }


    private void protectKeyEntry(String alias) throws Exception {

        if (alias == null) {
            alias = defaultAlias;
        }

        if (keyPassword == null) {
            keyPassword = readPassword(alias, (String)null, (char[])null);
        }

        Key key = null;
        try {
            key = keyStore.getKey(alias, keyPassword);
            if (key == null) {
                MessageFormat form =
                    new MessageFormat(resources.getString(stringTable[139]));
                Object[] source = { alias };
                System.out.println(form.format(source));
            } else {
                if (entryPassword == null) {
                    MessageFormat form =
                        new MessageFormat(resources.getString(stringTable[138]));
                    Object[] source = { alias };

                    entryPassword = readConfirmedPassword(form.format(source),
                                                          keyPassword);
                }

                keyStore.setKeyEntry(alias, key, entryPassword,
                                     keyStore.getCertificateChain(alias));

                MessageFormat form =
                    new MessageFormat(resources.getString(stringTable[137]));
                Object[] source = { alias };
                System.out.println(form.format(source));
            }
        } catch (Exception e) {
            MessageFormat form =
                    new MessageFormat(resources.getString(stringTable[139]));
            Object[] source = { alias };
            System.out.println(form.format(source));
        }
    }

    private void protectAllKeys() throws Exception {
        if (entryPassword == null) {
            entryPassword =
                readConfirmedPassword(resources.getString(stringTable[307]),
                                      keyPassword);
        }

        Enumeration aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String)aliases.nextElement();

            /*
             * Try to re-protect every Key entry.  Entries that cannot be
             * unlocked with the current key password are reported and
             * skipped.
             */
            if (keyStore.isKeyEntry(alias)) {
                try {
                    Key key = keyStore.getKey(alias, keyPassword);
                    keyStore.setKeyEntry(alias, key, entryPassword,
                                         keyStore.getCertificateChain(alias));

                    MessageFormat form =
                        new MessageFormat(resources.getString(stringTable[137]));
                    Object[] source = { alias };
                    System.out.println(form.format(source));
                } catch (Exception e) {
                    MessageFormat form =
                        new MessageFormat(resources.getString(stringTable[139]));
                    Object[] source = { alias };
                    System.out.println(form.format(source));
                }
            }
        }
    }

    /**
     * Imports the trusted identities and the private keys of signers
     * from an identity database.
     */
    private void importIdentityDatabase(InputStream is)
            throws Exception {

        Certificate[] cs = null;
        IdentityDatabase        idb = IdentityDatabase.fromStream(is);
        Enumeration en = idb.identities();

        while (en.hasMoreElements()) {
            Identity id = (Identity)en.nextElement();
            X509Certificate cert = null;
            PrivateKey privKey = null;

            if (id instanceof SystemIdentity &&
                    ((SystemIdentity)id).isTrusted() ||
            (Object) id instanceof sun.security.provider.SystemIdentity &&
                ((sun.security.provider.SystemIdentity)(Object)id).isTrusted() ||
            id instanceof SystemSigner &&
                ((SystemSigner)id).isTrusted() ||
            (Object) id instanceof sun.security.provider.SystemSigner &&
                ((sun.security.provider.SystemSigner)(Object)id).isTrusted()) {
                if (keyStore.containsAlias(id.getName())) {
                    MessageFormat messageForm = new MessageFormat(
                                resources.getString(stringTable[210]));
                    Object[] s = { id.getName() };
                    System.err.println(messageForm.format(s));
                    continue;
                }

                java.security.Certificate[] certs = id.certificates();
                if (certs != null && certs.length > 0) {

                    DerOutputStream der = new DerOutputStream();

                    certs[0].encode(der);

                    byte[] certBytes = der.toByteArray();

                    ByteArrayInputStream bais =
                                            new ByteArrayInputStream(certBytes);
                    cert =
                        (X509Certificate)certFactory.generateCertificate(bais);
                    bais.close();

                    // if a special case, self-signed cert, make sure it passes
                    if (isSelfSigned(cert)) {
                        PublicKey pubKey = cert.getPublicKey();
                        try {
                            cert.verify(pubKey);
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    // now check for a SystemSigner type and try loading
                    // the private key into the keystore as well.
                    if (id instanceof SystemSigner) {
                        MessageFormat messageForm = new MessageFormat(
                                resources.getString(stringTable[211]));
                        Object[] s = { id.getName() };
                        System.err.println(messageForm.format(s));

                        if (cs == null) {
                            cs = new Certificate[1];
                        }

                        cs[0] = cert;

                        privKey = ((SystemSigner)id).getPrivateKey();
                        keyStore.setKeyEntry(id.getName(), privKey,
                                         storePassword, cs);
                    } else {
                        keyStore.setCertificateEntry(id.getName(), cert);
                    }
                    importedAny = true;
                }
            }
        }

        if (!importedAny) {
            System.err.println(resources.getString(stringTable[209]));
        }
   }
}

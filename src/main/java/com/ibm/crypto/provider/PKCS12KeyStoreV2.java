/*
 * Implements a Java KeyStore provider that holds only private-key entries, each with an optional
 * certificate chain, and reads and writes them as a password-protected PKCS#12 PFX. Keys are
 * encrypted under a password when set (encryptKey with a fresh salt) and decrypted on each
 * engineGetKey call, so the map holds keys only in encrypted form. engineStore writes every key,
 * and each certificate of its chain, tagged with the same alias and local key id. engineLoad
 * reverses this: the local key id finds candidate certificates, and a test signature picks the
 * key's own certificate before its chain is built. Aliases are lowercased everywhere, and message,
 * algorithm and provider strings come from a static table filled when the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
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
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PKCS12KeyStoreV2 extends KeyStoreSpi {
    
    /**
     * Maps lowercased alias to its entry; only KeyEntry values are put into it in this class, and
     * writers synchronize on it.
     */
    private Map<String, Object> entries = new HashMap<>();
    
    private static Date epochDate = new Date(0L);
    /**
     * Created lazily by generateSalt and reused for later salts.
     */
    private java.security.SecureRandom random;
    /**
     * Only consulted by engineGetCertificateChain, which re-parses certificates through it when it
     * is set.
     */
    private CertificateFactory certificateFactory = null;
    /**
     * Static, so it is shared by all instances; it backs the numeric aliases generated in
     * engineLoad.
     */
    private static volatile int nameCounter = 0;
    
    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // Stays null, and the method returns null, when the alias is absent or the entry carries
        // no encrypted key.
        Key result = null;
        // Aliases are stored lowercased, so lookups lowercase too; a null alias throws
        // NullPointerException here.
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null && entry instanceof KeyEntry) {
            EncryptedPrivateKeyInfo encryptedInfo = ((KeyEntry)entry).encryptedKey;
            if (encryptedInfo != null) {
                byte[] encrKey = encryptedInfo.getEncryptedData();
                AlgorithmId algid = encryptedInfo.getAlgorithmId();
                // The salt and iteration count come from the stored algorithm identifier, so
                // decryption reuses exactly the parameters chosen at encryption or read from the
                // file.
                AlgorithmParameters algParams = algid.getAlgParameters();
                try {
                    SecretKey skey = passwordToKey(password);
                    // The cipher name comes from the stored identifier, so a key read from a
                    // loaded file decrypts with whatever PBE scheme that file recorded.
                    Cipher cipher = Cipher.getInstance(algid.getName());
                    cipher.init(Cipher.DECRYPT_MODE, skey, algParams);
                    // From here on every failure, including one caused by a wrong password, ends
                    // in the catch below as an UnrecoverableKeyException with the original as
                    // cause.
                    byte[] decrypted = cipher.doFinal(encrKey);
                    PKCS8EncodedKeySpec kspec = new PKCS8EncodedKeySpec(decrypted);
                    // Skip the version and read the key's algorithm identifier
                    DerInputStream dis = new DerValue(decrypted).toDerInputStream();
                    // PKCS#8 PrivateKeyInfo is a sequence of version, algorithm identifier and
                    // key; after skipping the version, the identifier's OID picks the KeyFactory,
                    // so an RSA OID selects an RSA factory.
                    dis.getInteger();
                    DerValue[] values = dis.getSequence(2);
                    AlgorithmId algorithmId = new AlgorithmId(values[0].getOID());
                    KeyFactory factory = KeyFactory.getInstance(algorithmId.getName());
                    result = factory.generatePrivate(kspec);
                } catch (Exception exc) {
                    exc.printStackTrace();
                    UnrecoverableKeyException exp = new UnrecoverableKeyException(strings[26] + exc.getMessage());
                    exp.initCause(exc);
                    throw exp;
                }
            }
        }
        return result;
    }
    
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] result = null;
        Object value = entries.get(alias.toLowerCase());
        // The chain array is cloned so callers cannot replace elements of the stored chain.
        if (value != null && value instanceof KeyEntry && ((KeyEntry)value).certificateChain != null)
            result = ((KeyEntry)value).certificateChain.clone();
        // Certificates are re-parsed only when a factory is set, certClass was loaded and the
        // first certificate is not of that class; the first element decides for the whole chain.
        if (result != null && certificateFactory != null && result[0] != null && 
            certClass != null && !certClass.isInstance(result[0]))
            for (int i = 0; i < result.length; i++) {
                if (result[i] != null) {
                    Certificate tempCert = result[i];
                    try {
                        byte[] encoded = result[i].getEncoded();
                        ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
                        result[i] = certificateFactory.generateCertificate(bais);
                    } catch (Exception exc) {
                        result[i] = tempCert;
                    } 
                } 
            }  
        return result;
    }
    
    @Override
    public Certificate engineGetCertificate(String alias) {
        Object entry = entries.get(alias.toLowerCase());
        // Returns the first chain element, the key's own certificate, or null when there is no key
        // entry or no chain; unlike the chain getter it neither copies nor re-parses.
        return (entry != null && entry instanceof KeyEntry) ? ((
                (((KeyEntry)entry).certificateChain == null) ? null : (
                (KeyEntry)entry).certificateChain[0])) : null;
    }
    
    @Override
    public Date engineGetCreationDate(String alias) {
        Date result = null;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null && entry instanceof KeyEntry)
            result = ((KeyEntry)entry).creationDate; 
        // A missing alias or an entry without a creation date reports the epoch (time 0) instead
        // of null.
        return (result != null) ? result : new Date(0L);
    }
    
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        // Setting, deleting, storing and loading all lock the map so they do not interleave.
        synchronized (this.entries) {
            try {
                // The entry is built fully before being put, so a failed check leaves any existing
                // entry under this alias untouched.
                KeyEntry entry = new KeyEntry(this);
                // Only private keys are accepted, and only in the two encoding formats named in
                // the string table; anything else is rejected before encryption.
                if (!(key instanceof java.security.PrivateKey))
                    throw new KeyStoreException(strings[18]); 
                if (!key.getFormat().equals(strings[22]) && !key.getFormat().equals(strings[21]))
                    throw new KeyStoreException(strings[25]); 
                // The key is encrypted immediately with the entry password; its plaintext encoding
                // is not kept.
                entry.encryptedKey = encryptKey(key.getEncoded(), password);
                if (chain != null) {
                    // A single-certificate chain skips validation; longer chains must link issuer
                    // to subject and contain no duplicates.
                    if (chain.length > 1 && !isValidChain(chain))
                        throw new KeyStoreException(strings[20]); 
                    entry.certificateChain = chain.clone();
                } 
                // The local key id is a fixed prefix followed by the current time in milliseconds,
                // encoded with the table's charset; engineLoad parses the time back as the
                // creation date and uses the id to pair the key with its certificates.
                entry.localKeyId = (strings[19] + (new Date()).getTime()).getBytes(strings[24]);
                // An existing entry under the same lowercased alias is replaced.
                this.entries.put(alias.toLowerCase(), entry);
            } catch (Exception exc) {
                KeyStoreException ksE = new KeyStoreException(strings[23] + exc);
                ksE.initCause(exc);
                throw ksE;
            } 
        } 
    }
    
    private EncryptedPrivateKeyInfo encryptKey(byte[] data, char[] password) throws IOException, NoSuchAlgorithmException, UnrecoverableKeyException {
        EncryptedPrivateKeyInfo result = null;
        try {
            // Each call makes new PBE parameters with a fresh salt, so encrypting the same key
            // twice gives different ciphertext.
            AlgorithmParameters algParams = newAlgorithmParameters(strings[6]);
            SecretKey skey = passwordToKey(password);
            Cipher cipher = Cipher.getInstance(strings[5]);
            cipher.init(Cipher.ENCRYPT_MODE, skey, algParams);
            byte[] encrypted = cipher.doFinal(data);
            // The identifier records the PBE-with-SHA-and-3-key-triple-DES-CBC OID together with
            // the encoded salt and iteration count, which engineGetKey later reads back.
            AlgorithmId algid = new AlgorithmId(PKCSOID.PBEWITHSHAAND3KEYTRIPLEDESCBC_OID, algParams
                    .getEncoded());
            result = new EncryptedPrivateKeyInfo(algid, encrypted);
        } catch (Exception e) {
            UnrecoverableKeyException uE = new UnrecoverableKeyException(strings[4] + e.getMessage());
            uE.initCause(e);
            throw uE;
        } 
        return result;
    }
    
    private AlgorithmParameters newAlgorithmParameters(String algorithm) throws IOException {
        AlgorithmParameters algParams = null;
        // A 20-byte salt and an iteration count of 1024.
        PBEParameterSpec algParamSpec = new PBEParameterSpec(generateSalt(), 1024);
        try {
            algParams = AlgorithmParameters.getInstance(algorithm);
            algParams.init(algParamSpec);
        } catch (Exception exc) {
            IOException iOE = new IOException(strings[7] + exc.getMessage());
            iOE.initCause(exc);
            throw iOE;
        } 
        return algParams;
    }
    
    private byte[] generateSalt() {
        byte[] salt = new byte[20];
        if (this.random == null)
            this.random = new java.security.SecureRandom(); 
        // generateSeed returns a new array, replacing the one allocated above.
        salt = this.random.generateSeed(20);
        return salt;
    }
    
    private SecretKey passwordToKey(char[] password) throws IOException {
        SecretKey s = null;
        try {
            PBEKeySpec pbeSpec = new PBEKeySpec(password);
            // Uses the same algorithm name as newAlgorithmParameters, so the key matches the
            // parameters callers pass to the cipher.
            SecretKeyFactory skFac = SecretKeyFactory.getInstance(strings[6]);
            s = skFac.generateSecret(pbeSpec);
        } catch (Exception exc) {
            IOException iOE = new IOException(strings[31] + exc.getMessage());
            iOE.initCause(exc);
            throw iOE;
        } 
        return s;
    }
    
    private boolean isValidChain(Certificate[] chain) {
        // Checks that each certificate's issuer equals the next one's subject; for [leaf,
        // intermediate, root] that is two comparisons. A non-X.509 element throws
        // ClassCastException, which engineSetKeyEntry rewraps.
        for (int i = 0; i < chain.length - 1; i++) {
            if (!((X509Certificate)chain[i]).getIssuerX500Principal()
                    .equals(((X509Certificate)chain[i + 1]).getSubjectX500Principal()))
                return false; 
        } 
        // Duplicates collapse in the set: [A, B, A] with A issued by B and B by A passes the name
        // check, but the set has 2 elements against a length of 3, so it returns false.
        HashSet<Certificate> set = new HashSet<Certificate>(Arrays.asList(chain));
        return (set.size() == chain.length);
    }
    
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // Pre-encoded keys are always refused; keys must go through the password-taking overload.
        throw new KeyStoreException(strings[30]);
    }
    
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // Certificate-only entries are not supported: this always throws, with one message when
        // the alias already holds a key entry and another otherwise.
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null && entry instanceof KeyEntry)
            throw new KeyStoreException(strings[16]); 
        throw new KeyStoreException(strings[17]);
    }
    
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        synchronized (this.entries) {
            // Removing an alias that is not present changes nothing.
            this.entries.remove(alias.toLowerCase());
        } 
    }
    
    @Override
    public Enumeration engineAliases() {
        // The enumeration walks the live key set, so aliases come back lowercased and in no
        // defined order.
        return Collections.enumeration(this.entries.keySet());
    }
    
    @Override
    public boolean engineContainsAlias(String alias) {
        return this.entries.containsKey(alias.toLowerCase());
    }
    
    @Override
    public int engineSize() {
        return this.entries.size();
    }
    
    @Override
    public boolean engineIsKeyEntry(String alias) {
        boolean result = false;
        Object entry = this.entries.get(alias.toLowerCase());
        if (entry != null && entry instanceof KeyEntry)
            result = true; 
        return result;
    }
    
    @Override
    public boolean engineIsCertificateEntry(String alias) {
        // Always false, since only key entries are ever put into the map.
        return false;
    }
    
    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // Linear scan that compares only each chain's first certificate; with several matches,
        // which alias comes back depends on map iteration order.
        Enumeration<String> e = Collections.enumeration(this.entries.keySet());
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            Object entry = this.entries.get(alias);
            if (entry instanceof KeyEntry && ((KeyEntry)entry).certificateChain != null && 
                ((KeyEntry)entry).certificateChain[0].equals(cert))
                return alias; 
        } 
        return null;
    }
    
    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized (this.entries) {
            // A null password is refused here, while engineLoad treats a null password as nothing
            // to load.
            if (password == null)
                throw new IllegalArgumentException(strings[1]); 
            try {
                PFX pfx = new PFX();
                Enumeration<String> e = Collections.enumeration(this.entries.keySet());
                while (e.hasMoreElements()) {
                    String alias = e.nextElement();
                    Object entry = this.entries.get(alias);
                    // Each key and every certificate of its chain carry the same alias and local
                    // key id, which is what lets engineLoad regroup them.
                    if (entry instanceof KeyEntry) {
                        pfx.addShroudedKey(((KeyEntry)entry).encryptedKey, alias, ((KeyEntry)entry).localKeyId);
                        Certificate[] chain = ((KeyEntry)entry).certificateChain;
                        if (chain != null)
                            for (int i = 0; i < chain.length; i++)
                                pfx.addCertificate(chain[i], alias, ((KeyEntry)entry).localKeyId);  
                    } 
                } 
                // Integrity protection uses the store password and is applied after all bags are
                // added, then the PFX is written out.
                pfx.protect(strings[0], password);
                pfx.encode(stream);
            } catch (Exception exc) {
                // Any failure becomes an IOException carrying the original message.
                throw new IOException(strings[2] + exc
                        .getMessage());
            } 
        } 
    }
    
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized (this.entries) {
            // With no stream or no password the call returns without reading, leaving the current
            // entries as they are.
            if (stream == null || password == null)
                return; 
            // The whole stream is read into memory before parsing.
            byte[] pfx = stream.readAllBytes();
            PFX ibmp12pfx = null;
            try {
                ibmp12pfx = new PFX(pfx);
            } catch (IOException e) {
                throw new IOException(strings[28], e);
            } 
            // The MAC is checked before any key is read, so a wrong store password fails here.
            if (!ibmp12pfx.verifyMac(password))
                throw new IOException(strings[27]); 
            EncryptedPrivateKeyInfo[] newShroudedKeys = null;
            try {
                newShroudedKeys = ibmp12pfx.getShroudedKeys(password);
            } catch (Exception exc) {
                throw new IOException(strings[29] + exc
                        .getMessage());
            } 
            // Loaded entries are merged into the existing map without clearing it, and entries
            // already put stay if a later one fails.
            if (newShroudedKeys != null)
                try {
                    for (int i = 0; i < newShroudedKeys.length; i++) {
                        KeyEntry entry = new KeyEntry(this);
                        entry.encryptedKey = newShroudedKeys[i];
                        entry.localKeyId = ibmp12pfx.getLocalKeyIdOfShroudedKey(entry.encryptedKey, password);
                        // The local key id may carry the creation time after a fixed prefix
                        String localKeyIdName = new String(entry.localKeyId, strings[24]);
                        Date creation = null;
                        // Only ids starting with the prefix engineSetKeyEntry writes are parsed;
                        // the text after the first five characters is read as milliseconds, and
                        // anything unparsable falls back to the epoch.
                        if (localKeyIdName.startsWith(strings[19])) {
                            try {
                                creation = new Date(Long.parseLong(localKeyIdName.substring(5)));
                            } catch (Exception ex) {
                                creation = null;
                            } 
                        }
                        if (creation == null)
                            creation = new Date(0L); 
                        entry.creationDate = creation;
                        // A null result means no certificate matched this key, and the entry keeps
                        // no chain.
                        Certificate[] certs = findCertificateChain(entry.encryptedKey, entry.localKeyId, password, ibmp12pfx);
                        if (certs != null)
                            entry.certificateChain = certs.clone(); 
                        // The alias is the key's friendly name if present; otherwise a generated
                        // number without a chain, or the leaf's serial number, subject and issuer
                        // concatenated. The first generated alias in the process is "1".
                        String alias = ibmp12pfx.getFriendlyNameOfShroudedKey(entry.encryptedKey, password);
                        if (alias == null)
                            if (entry.certificateChain == null) {
                                alias = nextAlias();
                            } else {
                                alias = ((X509Certificate)entry.certificateChain[0]).getSerialNumber().toString() + ((X509Certificate)entry.certificateChain[0])
                                    .getSubjectDN().toString() + ((X509Certificate)entry.certificateChain[0])
                                    .getIssuerDN().toString();
                            }  
                        // A later key with the same lowercased alias overwrites an earlier one.
                        this.entries.put(alias.toLowerCase(), entry);
                    } 
                } catch (Exception exc) {
                    // Any failure in the loop aborts the load with an IOException carrying the
                    // original message.
                    throw new IOException(strings[29] + exc
                            .getMessage());
                }  
        } 
    }
    
    private PrivateKey reencodePrivateKey(PrivateKey key) throws Exception {
        PKCS8EncodedKeySpec pkcsEnc = new PKCS8EncodedKeySpec(key
                .getEncoded());
        // Round-trips the PKCS#8 encoding through a KeyFactory of the provider named in the table,
        // so the signatures below receive a key object from that same provider.
        return KeyFactory.getInstance(key.getAlgorithm(), strings[3])
            .generatePrivate(pkcsEnc);
    }
    
    // Finds the certificate whose public key verifies a test signature made with the key, then builds its chain
    private Certificate[] findCertificateChain(EncryptedPrivateKeyInfo key, byte[] localId, char[] charPassword, PFX ibmp12pfx) throws Exception {
        Certificate[] certChain = null;
        Certificate keyCert = null;
        // Only certificates tagged with this key's local id are candidates; none means no chain.
        Certificate[] certs = ibmp12pfx.getCertificatesByLocalKeyId(charPassword, localId);
        if (certs != null) {
            // The key is decrypted with the same password used for the whole file.
            PrivateKey fullKey = reencodePrivateKey(new PrivateKeyInfo(key
                        .decrypt(charPassword)));
            String keyAlg = fullKey.getAlgorithm();
            for (Certificate cert : certs) {
                Signature signer = null;
                // The key algorithm picks one of three signature algorithms from the table; two
                // key algorithm names share the first.
                if (keyAlg.equalsIgnoreCase(strings[14]) || 
                    keyAlg.equalsIgnoreCase(strings[12])) {
                    signer = Signature.getInstance(strings[13], strings[3]);
                } else if (keyAlg.equalsIgnoreCase(strings[15])) {
                    signer = Signature.getInstance(strings[11], strings[3]);
                } else if (keyAlg.equalsIgnoreCase(strings[9])) {
                    signer = Signature.getInstance(strings[10], strings[3]);
                } 
                if (signer == null)
                    break; // no test signature for this key type: the key loads without a chain
                signer.initSign(fullKey);
                // The fixed test data is signed with the private key and verified with the
                // candidate's public key; success means the certificate holds this key's public
                // half.
                signer.update(strings[8].getBytes());
                byte[] signature = signer.sign();
                signer.initVerify(cert.getPublicKey());
                signer.update(strings[8].getBytes());
                if (signer.verify(signature)) {
                    // The first candidate that verifies is used; later ones are not tried.
                    keyCert = cert;
                    break;
                } 
            } 
        } 
        if (keyCert != null)
            try {
                // A certificate that verifies under its own public key counts as self-signed and
                // forms a one-element chain.
                keyCert.verify(keyCert.getPublicKey());
                certChain = new Certificate[] { keyCert };
            } catch (Exception selfSignedExc) {
                // Not self-signed: follow issuer names until a self-signed certificate or a loop is reached
                boolean selfSigned = false;
                Certificate leaf = keyCert;
                LinkedList<Certificate> llist = new LinkedList<>();
                llist.add(keyCert);
                Principal dn = ((X509Certificate)leaf).getIssuerDN();
                for (int i = 0; !selfSigned && i < certs.length; i++) {
                    Principal valDN = ((X509Certificate)certs[i]).getSubjectDN();
                    if (valDN.equals(dn)) {
                        // A certificate already in the list means the names loop, so building
                        // stops with the chain found so far.
                        if (!llist.isEmpty() && llist.contains(certs[i])) {
                            break;
                        }
                        llist.add(certs[i]);
                        dn = ((X509Certificate)certs[i]).getIssuerDN();
                        // Self-signed here only means subject name equals issuer name; no
                        // signature is checked.
                        if (valDN.equals(dn))
                            selfSigned = true; 
                        i = -1;
                    } 
                } 
                // If no certificate matches an issuer name, the scan runs out and the partial
                // chain is returned.
                certChain = new Certificate[llist.size()];
                for (int i = 0; i < certChain.length; i++)
                    certChain[i] = llist.get(i); 
                llist.clear();
            }  
        return certChain;
    }
    
    private String nextAlias() {
        // Because the counter is static, generated aliases keep counting across all store
        // instances in the process.
        nameCounter++;
        return String.valueOf(nameCounter);
    }
    
    /**
     * Resolved by name in the static block; null when that fails, which turns off re-parsing in
     * engineGetCertificateChain.
     */
    private static Class certClass = null;
    
    /**
     * Messages, algorithm and provider names, the charset and the key id prefix used throughout
     * the class, indexed by position and filled once when the class loads.
     */
    private static final String[] strings = new String[32];
    
    static {
        // Each table slot is filled by passing a literal through xorChars and then decodeString;
        // slots 1 to 12 go through the local chunk variables first.
        String strChunk1 = "";
        String strChunk2 = "";
        String strChunk3 = "";
        String strChunk4 = "";
        String strChunk5 = "";
        String strChunk6 = "";
        String strChunk7 = "";
        String strChunk8 = "";
        String strChunk9 = "";
        String strChunk10 = "";
        String strChunk11 = "";
        String strChunk12 = "";
        strChunk1 = decodeString(xorChars(""));
        strChunk2 = decodeString(xorChars(""));
        strChunk3 = decodeString(xorChars(""));
        strChunk4 = decodeString(xorChars(""));
        strChunk5 = decodeString(xorChars(""));
        strChunk6 = decodeString(xorChars(""));
        strChunk7 = decodeString(xorChars(""));
        strChunk8 = decodeString(xorChars(""));
        strChunk9 = decodeString(xorChars(""));
        strChunk10 = decodeString(xorChars(""));
        strChunk11 = decodeString(xorChars(""));
        strChunk12 = decodeString(xorChars(""));
        strings[0] = decodeString(xorChars(""));
        strings[1] = strChunk1;
        strings[2] = strChunk2;
        strings[3] = strChunk3;
        strings[4] = strChunk4;
        strings[5] = strChunk5;
        strings[6] = strChunk6;
        strings[7] = strChunk7;
        strings[8] = strChunk8;
        strings[9] = strChunk9;
        strings[10] = strChunk10;
        strings[11] = strChunk11;
        strings[12] = strChunk12;
        strings[13] = decodeString(xorChars(""));
        strings[14] = decodeString(xorChars(""));
        strings[15] = decodeString(xorChars(""));
        strings[16] = decodeString(xorChars(""));
        strings[17] = decodeString(xorChars(""));
        strings[18] = decodeString(xorChars(""));
        strings[19] = decodeString(xorChars(""));
        strings[20] = decodeString(xorChars(""));
        strings[21] = decodeString(xorChars(""));
        strings[22] = decodeString(xorChars(""));
        strings[23] = decodeString(xorChars(""));
        strings[24] = decodeString(xorChars(""));
        strings[25] = decodeString(xorChars(""));
        strings[26] = decodeString(xorChars(""));
        strings[27] = decodeString(xorChars(""));
        strings[28] = decodeString(xorChars(""));
        strings[29] = decodeString(xorChars(""));
        strings[30] = decodeString(xorChars(""));
        strings[31] = decodeString(xorChars(""));
        // A failure to resolve the class leaves certClass null instead of failing class
        // initialization.
        try {
            String certClassName = decodeString(xorChars(""));
            certClass = Class.forName(certClassName);
        } catch (Exception exc) {
            certClass = null;
        } 
    }
    
    private static char[] xorChars(String s) {
        // A one-character input has that character XORed with 0x41; inputs of any other length
        // come back as their characters unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] = (char)(chars[0] ^ 0x41); 
        return chars;
    }
    
    private static String decodeString(char[] chars) {
        // XORs each character with a key value chosen by its index modulo 5, so the key repeats
        // every five characters: index 7 uses the case for 7 % 5 = 2. The array passed in is
        // changed in place and the result is interned, so equal outputs share one String instance.
        char[] original = chars;
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            int keyChar;
            switch (i % 5) {
                case 0:
                    keyChar = 49;
                    break;
                case 1:
                    keyChar = 127;
                    break;
                case 2:
                    keyChar = 63;
                    break;
                case 3:
                    keyChar = 8;
                    break;
                default:
                    keyChar = 65;
                    break;
            } 
            original[i] = (char)(original[i] ^ keyChar);
        } 
        return (new String(original)).intern();
    }

    // A key entry of the store: the encrypted key, its chain, its date and its local key id.
    private static class KeyEntry {
        /**
         * The key as stored, always encrypted; engineGetKey decrypts it on each call.
         */
        EncryptedPrivateKeyInfo encryptedKey;
        /**
         * Leaf certificate first; null when the key has no chain.
         */
        Certificate[] certificateChain;
        /**
         * Set only when loading from a file; otherwise null, which engineGetCreationDate reports
         * as the epoch.
         */
        Date creationDate;
        /**
         * Links the key to its certificates inside a PFX and may carry the creation time after its
         * prefix.
         */
        byte[] localKeyId;

        KeyEntry(PKCS12KeyStoreV2 store) {
        }
    }
}

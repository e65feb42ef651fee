/*
 * Keeps private keys and certificates in memory under lower-cased aliases and reads and writes
 * them as a PKCS#12 PFX, as a KeyStoreSpi. engineLoad checks the PFX MAC, turns named and unnamed
 * keys and certificates into four kinds of entry, and re-encrypts every key with a KeyProtector
 * under the load password; engineStore recovers each key with the password it is given and writes
 * everything into a new PFX. Keys are paired with certificates by signing signingData with the
 * private key and verifying it with each certificate's public key. Chains are then extended by
 * issuer name. Messages, algorithm names, provider names and a property name come from
 * decodedStrings, filled once by the static initializer.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStoreS extends KeyStoreSpi {

    /**
     * Maps a lower-cased alias to a PrivateKeyEntry2, ShroudedKeyEntry2, TrustedCertEntry or
     * CertOnlyEntry. Each Hashtable call is synchronized on its own, and the writing methods also
     * lock this table, so a load or store runs as one unit against other writers.
     */
    private Hashtable entries = new Hashtable();
    /**
     * Set to epoch millisecond 0 in the static initializer and returned for every alias.
     */
    private static Date creationDate;
    /**
     * Bytes that buildCertChain signs with a candidate private key and verifies with each
     * certificate's public key; shared by all instances.
     */
    private static byte[] signingData;
    /**
     * Set only in engineLoad, and only when the property check passes and the provider exists;
     * while null, the certificate getters return stored objects without re-encoding them.
     */
    private CertificateFactory certFactory = null;
    /**
     * Loaded by name in the static initializer; it stays null if loading fails, and then both
     * certificate getters skip re-encoding.
     */
    private static Class certClass;
    /**
     * Twenty-two strings decoded once at class load and read by index throughout.
     */
    private static final String[] decodedStrings;

    // Decodes the string table, then the data signed when matching keys to certificates.
    static {
        // Index 0 is filled first, through the default branch, then indexes 1 to 21.
        String[] strs = new String[22];
        int len = 0;
        String encoded = "";
        // State -1 enters the default branch, which fills slot 0 and moves to state 0. Each case k
        // then fills slot k+1 and moves to state k+1, so states 0 to 20 fill slots 1 to 21.
        int state = -1;
        loop:
        while (true) {
            // Each pass decodes the current encoded value, stores it at index len, reloads encoded
            // and advances both len and state.
            String value = xorToString(xorToChars(encoded));
            switch (state) {
                case 0:
                    strs[len] = value;
                    len = 2;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    strs[len] = value;
                    len = 3;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    strs[len] = value;
                    len = 4;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    strs[len] = value;
                    len = 5;
                    encoded = "";
                    state = 4;
                    continue;
                case 4:
                    strs[len] = value;
                    len = 6;
                    encoded = "";
                    state = 5;
                    continue;
                case 5:
                    strs[len] = value;
                    len = 7;
                    encoded = "";
                    state = 6;
                    continue;
                case 6:
                    strs[len] = value;
                    len = 8;
                    encoded = "";
                    state = 7;
                    continue;
                case 7:
                    strs[len] = value;
                    len = 9;
                    encoded = "";
                    state = 8;
                    continue;
                case 8:
                    strs[len] = value;
                    len = 10;
                    encoded = "";
                    state = 9;
                    continue;
                case 9:
                    strs[len] = value;
                    len = 11;
                    encoded = "";
                    state = 10;
                    continue;
                case 10:
                    strs[len] = value;
                    len = 12;
                    encoded = "";
                    state = 11;
                    continue;
                case 11:
                    strs[len] = value;
                    len = 13;
                    encoded = "";
                    state = 12;
                    continue;
                case 12:
                    strs[len] = value;
                    len = 14;
                    encoded = "";
                    state = 13;
                    continue;
                case 13:
                    strs[len] = value;
                    len = 15;
                    encoded = "";
                    state = 14;
                    continue;
                case 14:
                    strs[len] = value;
                    len = 16;
                    encoded = "";
                    state = 15;
                    continue;
                case 15:
                    strs[len] = value;
                    len = 17;
                    encoded = "";
                    state = 16;
                    continue;
                case 16:
                    strs[len] = value;
                    len = 18;
                    encoded = "";
                    state = 17;
                    continue;
                case 17:
                    strs[len] = value;
                    len = 19;
                    encoded = "";
                    state = 18;
                    continue;
                case 18:
                    strs[len] = value;
                    len = 20;
                    encoded = "";
                    state = 19;
                    continue;
                case 19:
                    strs[len] = value;
                    len = 21;
                    encoded = "";
                    state = 20;
                    continue;
                case 20:
                    strs[len] = value;
                    // Slot 21 is the last one, so the table is published here before the second
                    // decoding stage.
                    decodedStrings = strs;
                    creationDate = new Date(0L);
                    String encoded2 = "";
                    // Second stage: the first pass (state2 -1) sets signingData, and the second
                    // pass (state2 0) loads certClass. Both exits leave the outer loop, so control
                    // never falls into the default case below.
                    int state2 = -1;
                    while (true) {
                        String encoded3 = xorToString(xorToChars(encoded2));
                        switch (state2) {
                            case 0:
                                try {
                                    certClass = Class.forName(encoded3);
                                    break loop;
                                } catch (Exception e) {
                                    // When the class cannot be loaded, certClass keeps the null
                                    // set on the previous pass, and the getters treat that as "do
                                    // not re-encode".
                                    break loop;
                                }
                            default:
                                // Turned into bytes with the platform default charset, and the
                                // same bytes are used for every signature check.
                                signingData = encoded3.getBytes();
                                certClass = null;
                                encoded2 = "";
                                state2 = 0;
                        }
                    }
                default:
                    strs[len] = value;
                    len = 1;
                    encoded = "";
                    state = 0;
            }
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Key returnVal = null;
        // Lookups lower-case the alias, so "Key1" and "key1" name one entry; a null alias throws
        // NullPointerException.
        Object entry = entries.get(alias.toLowerCase());
        // Certificate-only entries have no key, so they return null just as a missing alias does.
        if (entry == null || (entry instanceof TrustedCertEntry) || (entry instanceof CertOnlyEntry)) {
            return null;
        }
        // The caller's password must match the one the key was re-encrypted with in
        // engineSetKeyEntry or engineLoad.
        KeyProtector keyProtector = new KeyProtector(password);
        if (entry instanceof PrivateKeyEntry2) {
            byte[] encoded = ((PrivateKeyEntry2) entry).encryptedKey;
            EncryptedPrivateKeyInfo encryptedKeyInfo = null;
            try {
                // Stored bytes that cannot be parsed as an EncryptedPrivateKeyInfo are reported as
                // an unrecoverable key; the IOException itself is not attached.
                encryptedKeyInfo = new EncryptedPrivateKeyInfo(encoded);
            } catch (IOException e) {
                throw new UnrecoverableKeyException(decodedStrings[20]);
            }
            returnVal = keyProtector.recoverPrivateKey(encryptedKeyInfo);
        } else if (entry instanceof ShroudedKeyEntry2) {
            byte[] encoded2 = ((ShroudedKeyEntry2) entry).encryptedKey;
            EncryptedPrivateKeyInfo encryptedKeyInfo2 = null;
            try {
                encryptedKeyInfo2 = new EncryptedPrivateKeyInfo(encoded2);
            } catch (IOException e2) {
                throw new UnrecoverableKeyException(decodedStrings[20]);
            }
            returnVal = keyProtector.recoverPrivateKey(encryptedKeyInfo2);
        }
        return returnVal;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] returnValue = null;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            if (entry instanceof PrivateKeyEntry2 && ((PrivateKeyEntry2) entry).chain != null) {
                // A clone is returned so that callers cannot reorder or replace the stored array.
                // The certificates in it are the same objects as those stored.
                returnValue = ((PrivateKeyEntry2) entry).chain.clone();
            } else if (entry instanceof ShroudedKeyEntry2 && ((ShroudedKeyEntry2) entry).chain != null) {
                returnValue = ((ShroudedKeyEntry2) entry).chain.clone();
            }
        }
        // Re-encoding is chosen by looking only at element 0. When a factory was set at load time
        // and that element is not of certClass, every element is rebuilt from its encoding.
        if (returnValue != null && certFactory != null && returnValue[0] != null && certClass != null && !certClass.isInstance(returnValue[0])) {
            for (int i = 0; i < returnValue.length; i++) {
                if (returnValue[i] != null) {
                    Certificate oldCert = returnValue[i];
                    try {
                        byte[] encodedCert = returnValue[i].getEncoded();
                        ByteArrayInputStream bais = new ByteArrayInputStream(encodedCert);
                        returnValue[i] = certFactory.generateCertificate(bais);
                    } catch (Exception e) {
                        // If one certificate cannot be rebuilt, that element keeps its original
                        // object and the others are still converted.
                        returnValue[i] = oldCert;
                    }
                }
            }
        }
        return returnValue;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Certificate returnValue = null;
        Object entry = entries.get(alias.toLowerCase());
        if (entry != null) {
            if (entry instanceof TrustedCertEntry) {
                // Certificate entries give their single certificate; key entries give chain[0],
                // the leaf, or null when the chain is null.
                returnValue = ((TrustedCertEntry) entry).certificate;
            } else if (entry instanceof CertOnlyEntry) {
                returnValue = ((CertOnlyEntry) entry).certificate;
            } else if (entry instanceof PrivateKeyEntry2 && ((PrivateKeyEntry2) entry).chain != null) {
                returnValue = ((PrivateKeyEntry2) entry).chain[0];
            } else if (entry instanceof ShroudedKeyEntry2 && ((ShroudedKeyEntry2) entry).chain != null) {
                returnValue = ((ShroudedKeyEntry2) entry).chain[0];
            }
        }
        // Unlike the chain getter, this one re-encodes only when the certificate is an instance of
        // certClass, and it returns the original object if generation fails.
        if (returnValue != null && certFactory != null && certClass != null && certClass.isInstance(returnValue)) {
            Certificate oldCert = returnValue;
            try {
                byte[] encodedCert = returnValue.getEncoded();
                ByteArrayInputStream bais = new ByteArrayInputStream(encodedCert);
                returnValue = certFactory.generateCertificate(bais);
            } catch (Exception e) {
                returnValue = oldCert;
            }
        }
        return returnValue;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // Returns the same shared static Date for every alias, including aliases that are not
        // present.
        return creationDate;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        synchronized (entries) {
            try {
                KeyProtector keyProtector = new KeyProtector(password);
                // Only private keys are stored. The key is re-encrypted at once, so the entry
                // never holds the plain key object.
                if (key instanceof PrivateKey) {
                    PrivateKeyEntry2 entry = new PrivateKeyEntry2(this);
                    entry.encryptedKey = keyProtector.encryptWithMd5((PrivateKey) key);
                    if (chain != null) {
                        // A chain of two or more must run leaf to root with no repeats; a single
                        // certificate is accepted unchecked.
                        if (chain.length > 1 && !isChainOrdered(chain)) {
                            throw new KeyStoreException(decodedStrings[19]);
                        }
                        // A null chain is kept as null, so later chain and certificate lookups for
                        // this alias return null.
                        entry.chain = chain.clone();
                    }
                    // Any existing entry under this alias is replaced, whatever its type.
                    entries.put(alias.toLowerCase(), entry);
                } else {
                    throw new KeyStoreException("only a private key can be stored");
                }
            } catch (Exception e) {
                // Every failure, including the two KeyStoreExceptions thrown above, is rethrown
                // with only its message, so the original cause is lost.
                throw new KeyStoreException(e.getMessage());
            }
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // Keys in pre-protected form are always rejected.
        throw new KeyStoreException(decodedStrings[0]);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        synchronized (entries) {
            Object entry = entries.get(alias.toLowerCase());
            // Only a PrivateKeyEntry2 blocks the write; a shrouded key entry or a certificate
            // entry under the alias is replaced by the new trusted certificate.
            if (entry != null && (entry instanceof PrivateKeyEntry2)) {
                throw new KeyStoreException(decodedStrings[21]);
            }
            TrustedCertEntry tce = new TrustedCertEntry(this);
            tce.certificate = cert;
            entries.put(alias.toLowerCase(), tce);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        synchronized (entries) {
            // Removing an alias that is not present does nothing.
            entries.remove(alias.toLowerCase());
        }
    }

    @Override
    public Enumeration engineAliases() {
        // Returns the lower-cased keys of the table, in Hashtable order.
        return entries.keys();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias.toLowerCase());
    }

    @Override
    public int engineSize() {
        // Counts entries of all four kinds.
        return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        boolean mValue = false;
        Object entry = entries.get(alias.toLowerCase());
        // Both key entry types count, whether they came from engineSetKeyEntry or from unnamed
        // keys in engineLoad.
        if (entry != null && ((entry instanceof PrivateKeyEntry2) || (entry instanceof ShroudedKeyEntry2))) {
            mValue = true;
        }
        return mValue;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        boolean mValue = false;
        Object entry = entries.get(alias.toLowerCase());
        // Trusted entries and unnamed certificates loaded from a PFX both count as certificate
        // entries.
        if (entry != null && ((entry instanceof TrustedCertEntry) || (entry instanceof CertOnlyEntry))) {
            mValue = true;
        }
        return mValue;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        Certificate returnValue = null;
        // Scans in table order and returns the first alias whose certificate, or the leaf of its
        // chain, equals cert; key entries with a null chain are skipped.
        Enumeration e = entries.keys();
        while (e.hasMoreElements()) {
            String alias = (String) e.nextElement();
            Object entry = entries.get(alias);
            if (entry instanceof TrustedCertEntry) {
                returnValue = ((TrustedCertEntry) entry).certificate;
            } else if (entry instanceof CertOnlyEntry) {
                returnValue = ((CertOnlyEntry) entry).certificate;
            } else if (entry instanceof PrivateKeyEntry2 && ((PrivateKeyEntry2) entry).chain != null) {
                returnValue = ((PrivateKeyEntry2) entry).chain[0];
            } else if (entry instanceof ShroudedKeyEntry2 && ((ShroudedKeyEntry2) entry).chain != null) {
                returnValue = ((ShroudedKeyEntry2) entry).chain[0];
            } else {
                continue;
            }
            if (returnValue.equals(cert)) {
                return alias;
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        synchronized (entries) {
            // Checked before the try, so a null password is thrown as IllegalArgumentException
            // rather than wrapped in an IOException.
            if (password == null) {
                throw new IllegalArgumentException(decodedStrings[18]);
            }
            // Local key IDs are the decimal digits of a counter that starts at the current time in
            // milliseconds and goes up by one on each use, so every ID in one store call is
            // distinct.
            long now = new Date().getTime();
            try {
                PFX thePFX = new PFX();
                Enumeration e = entries.keys();
                while (e.hasMoreElements()) {
                    String alias = (String) e.nextElement();
                    Object entry = entries.get(alias);
                    // Shared by whichever chain branch runs for this entry.
                    int i = 0;
                    if (entry instanceof PrivateKeyEntry2) {
                        // Example: with now at 1000, the key gets ID "1000" and now becomes 1001;
                        // chain[0] is added with "1000", chain[1] with "1001", and now ends at
                        // 1003. The key and its leaf certificate therefore share an ID.
                        long j = now;
                        now = j + 1;
                        byte[] localKeyID2 = String.valueOf(j).getBytes();
                        KeyProtector keyProtector = new KeyProtector(password);
                        byte[] encoded = ((PrivateKeyEntry2) entry).encryptedKey;
                        EncryptedPrivateKeyInfo encryptedKeyInfo = new EncryptedPrivateKeyInfo(encoded);
                        // The key is recovered with the store password, so every key entry must
                        // have been protected with that same password; otherwise the exception is
                        // caught below.
                        Key key = keyProtector.recoverPrivateKey(encryptedKeyInfo);
                        thePFX.addPrivateKey((PrivateKey) key, alias, localKeyID2);
                        Certificate[] chain = ((PrivateKeyEntry2) entry).chain;
                        if (chain != null) {
                            while (i < chain.length) {
                                thePFX.addCertificate(chain[i], alias, localKeyID2);
                                long j2 = now;
                                now = j2 + 1;
                                localKeyID2 = String.valueOf(j2).getBytes();
                                i++;
                            }
                        }
                    } else if (entry instanceof ShroudedKeyEntry2) {
                        long j3 = now;
                        now = j3 + 1;
                        byte[] localKeyID3 = String.valueOf(j3).getBytes();
                        KeyProtector keyProtector2 = new KeyProtector(password);
                        byte[] encoded2 = ((ShroudedKeyEntry2) entry).encryptedKey;
                        EncryptedPrivateKeyInfo encryptedKeyInfo2 = new EncryptedPrivateKeyInfo(encoded2);
                        Key key2 = keyProtector2.recoverPrivateKey(encryptedKeyInfo2);
                        // Keys loaded without a friendly name are written back without one. Their
                        // local key IDs still tie them to their certificates.
                        thePFX.addPrivateKey((PrivateKey) key2, null, localKeyID3);
                        Certificate[] chain2 = ((ShroudedKeyEntry2) entry).chain;
                        if (chain2 != null) {
                            while (i < chain2.length) {
                                thePFX.addCertificate(chain2[i], null, localKeyID3);
                                long j4 = now;
                                now = j4 + 1;
                                localKeyID3 = String.valueOf(j4).getBytes();
                                i++;
                            }
                        }
                    } else if (entry instanceof TrustedCertEntry) {
                        long j5 = now;
                        now = j5 + 1;
                        byte[] localKeyID4 = String.valueOf(j5).getBytes();
                        // Trusted certificates keep their alias as the friendly name and get an ID
                        // of their own.
                        thePFX.addCertificate(((TrustedCertEntry) entry).certificate, alias, localKeyID4);
                    } else if (entry instanceof CertOnlyEntry) {
                        long j6 = now;
                        now = j6 + 1;
                        // Certificates loaded without a name are written without a friendly name.
                        thePFX.addCertificate(((CertOnlyEntry) entry).certificate, null, String.valueOf(j6).getBytes());
                    }
                }
                // Protection is applied to the whole PFX with the scheme named in slot 16 and the
                // store password, and only then is it encoded to the stream.
                thePFX.protect(decodedStrings[16], password);
                thePFX.encode(stream);
            } catch (Exception e2) {
                // Any failure becomes an IOException whose message is slot 17 followed by the
                // cause's message. Nothing is written if the failure happens before encode.
                throw new IOException(decodedStrings[17] + e2.getMessage());
            }
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            // The certificate factory is set up before the null checks, so it happens even when no
            // stream is given.
            String propertyValue = System.getProperty(decodedStrings[7]);
            // Compares the property value with slot 4 as strings, lexicographically; only a
            // smaller value loads the factory of type slot 1 from provider slot 5.
            if (propertyValue.compareTo(decodedStrings[4]) < 0) {
                try {
                    this.certFactory = CertificateFactory.getInstance(decodedStrings[1], decodedStrings[5]);
                } catch (NoSuchProviderException e2) {
                    this.certFactory = null;
                }
            }
        } catch (SecurityException e3) {
            // A security manager that denies the property read leaves the getters without
            // re-encoding.
            this.certFactory = null;
        }
        synchronized (entries) {
            // A null stream or password returns at once. The table is never cleared on load, so
            // entries already present stay, and loaded aliases overwrite matching ones.
            if (stream == null) {
                return;
            }
            if (password == null) {
                return;
            }
            byte[] encoding = stream.readAllBytes();
            PFX thePFX = null;
            try {
                // A parse failure keeps the cause and adds the slot 2 message.
                thePFX = new PFX(encoding);
            } catch (IOException e) {
                throw new IOException(decodedStrings[2], e);
            }
            // The MAC is checked with the password before anything is decrypted; a false result
            // stops the load with no entries added.
            if (!thePFX.verifyMac(password)) {
                throw new IOException(decodedStrings[3]);
            }
            String[] friendlies = null;
            try {
                // If friendly names cannot be read, every key and certificate goes through the
                // unnamed paths below.
                friendlies = thePFX.getFriendlyNames(password);
            } catch (Exception e4) {
                friendlies = null;
            }
            PrivateKeyInfo[] keys = null;
            EncryptedPrivateKeyInfo[] encryptedKeys = null;
            // These vectors collect everything reached by name, so the unnamed passes can subtract
            // it. assignedCerts holds the leaf of each key's chain, so those certificates are not
            // added again as certificate-only entries.
            Vector certsByNameVector = new Vector();
            Vector keysByNameVector = new Vector();
            Vector shroudedKeysByNameVector = new Vector();
            Vector assignedCerts = new Vector();
            Certificate[] certificates = null;
            try {
                certificates = thePFX.getCertificates(password);
                keys = thePFX.getPrivateKeys(password);
                encryptedKeys = thePFX.getShroudedKeys(password);
            } catch (Exception e5) {
                throw new IOException(decodedStrings[6] + e5.getMessage());
            }
            if (friendlies != null) {
                try {
                    // For each name, a plain key is used if one exists, else a shrouded key, else
                    // a certificate. Only the first key under a name becomes an entry.
                    for (int i = 0; i < friendlies.length; i++) {
                        PrivateKeyInfo[] keysByName = thePFX.getPrivateKeysByFriendlyName(password, friendlies[i]);
                        EncryptedPrivateKeyInfo[] shroudedKeysByName = thePFX.getShroudedKeysByFriendlyName(password, friendlies[i]);
                        Certificate[] certsByName = thePFX.getCertificatesByFriendlyName(password, friendlies[i]);
                        if (certsByName != null) {
                            for (int j = 0; j < certsByName.length; j++) {
                                certsByNameVector.add(certsByName[j]);
                            }
                        }
                        if (keysByName != null) {
                            for (int j2 = 0; j2 < keysByName.length; j2++) {
                                keysByNameVector.add(keysByName[j2]);
                            }
                        }
                        if (shroudedKeysByName != null) {
                            for (int j3 = 0; j3 < shroudedKeysByName.length; j3++) {
                                shroudedKeysByNameVector.add(shroudedKeysByName[j3]);
                            }
                        }
                        if (keysByName != null && keysByName.length != 0) {
                            // rebuildKey makes the key through provider slot 8 for the signature
                            // test. buildCertChain returns null when no certificate matches, and
                            // the entry then has no chain.
                            Certificate[] matchingCertificates2 = buildCertChain(rebuildKey(keysByName[0]), certificates);
                            PrivateKeyEntry2 entry = new PrivateKeyEntry2(this);
                            if (matchingCertificates2 != null) {
                                entry.chain = matchingCertificates2.clone();
                                assignedCerts.add(entry.chain[0]);
                            }
                            // The entry stores the key re-encrypted under the load password, so
                            // engineGetKey must be called with that password.
                            entry.encryptedKey = new KeyProtector(password).encryptWithMd5(keysByName[0]);
                            entries.put(friendlies[i].toLowerCase(), entry);
                        } else if (shroudedKeysByName != null && shroudedKeysByName.length != 0) {
                            // The shrouded key is decrypted with the same password that passed the
                            // MAC check, and this rebuilt key is what gets re-encrypted.
                            PrivateKey copyKey = rebuildKey(new PrivateKeyInfo(shroudedKeysByName[0].decrypt(password)));
                            Certificate[] matchingCertificates3 = buildCertChain(copyKey, thePFX.getCertificates(password));
                            PrivateKeyEntry2 entry2 = new PrivateKeyEntry2(this);
                            if (matchingCertificates3 != null) {
                                entry2.chain = matchingCertificates3.clone();
                                assignedCerts.add(entry2.chain[0]);
                            }
                            entry2.encryptedKey = new KeyProtector(password).encryptWithMd5(copyKey);
                            entries.put(friendlies[i].toLowerCase(), entry2);
                        } else {
                            Certificate[] trustedCertificates2 = certsByName;
                            if (trustedCertificates2 != null && trustedCertificates2.length != 0) {
                                TrustedCertEntry trustedCertEntry = new TrustedCertEntry(this);
                                // A name with only certificates becomes a trusted entry holding
                                // the last certificate returned for that name.
                                trustedCertEntry.certificate = trustedCertificates2[trustedCertificates2.length - 1];
                                entries.put(friendlies[i].toLowerCase(), trustedCertEntry);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure stops the load. Entries already put under earlier names stay in
                    // the table.
                    throw new IOException(decodedStrings[6] + e.getMessage());
                }
            }
            if (keys != null && keys.length != 0) {
                // With no named plain keys, every plain key is tried. It becomes a shrouded key
                // entry only if some certificate matches it; a key with no match is dropped.
                if (keysByNameVector.size() == 0) {
                    for (int i2 = 0; i2 < keys.length; i2++) {
                        try {
                            Certificate[] matchingCertificates4 = buildCertChain(rebuildKey(keys[i2]), certificates);
                            ShroudedKeyEntry2 entry3 = new ShroudedKeyEntry2(this);
                            if (matchingCertificates4 != null) {
                                entry3.chain = matchingCertificates4.clone();
                                assignedCerts.add(entry3.chain[0]);
                                entry3.encryptedKey = new KeyProtector(password).encryptWithMd5(keys[i2]);
                                // Alias = serial number + subject DN + issuer DN of the leaf,
                                // lower-cased. Example: serial 5, subject "CN=A", issuer "CN=B"
                                // gives "5cn=acn=b".
                                String alias = ((X509Certificate) entry3.chain[0]).getSerialNumber().toString() + ((X509Certificate) entry3.chain[0]).getSubjectDN().toString() + ((X509Certificate) entry3.chain[0]).getIssuerDN().toString();
                                entries.put(alias.toLowerCase(), entry3);
                            }
                        } catch (Exception e22) {
                            throw new IOException(e22.getMessage());
                        }
                    }
                } else if (keysByNameVector.size() < keys.length) {
                    // Some keys were named, so the named ones are removed from a copy by comparing
                    // encodings, and only the rest get entries.
                    Vector dupKeyVector = new Vector();
                    for (int i3 = 0; i3 < keys.length; i3++) {
                        dupKeyVector.add(keys[i3]);
                    }
                    Enumeration keysByName2 = keysByNameVector.elements();
                    while (keysByName2.hasMoreElements()) {
                        PrivateKey candidateKey = (PrivateKey) keysByName2.nextElement();
                        for (int i4 = 0; i4 < dupKeyVector.size(); i4++) {
                            if (bytesEqual(candidateKey.getEncoded(), ((PrivateKey) dupKeyVector.elementAt(i4)).getEncoded())) {
                                dupKeyVector.remove(i4);
                                // Setting the index to the size ends the inner loop, so each named
                                // key removes at most one matching copy.
                                i4 = dupKeyVector.size();
                            }
                        }
                    }
                    if (dupKeyVector.size() != 0) {
                        for (int i5 = 0; i5 < dupKeyVector.size(); i5++) {
                            try {
                                PrivateKey candidateKey2 = rebuildKey((PrivateKey) dupKeyVector.elementAt(i5));
                                Certificate[] matchingCertificates5 = buildCertChain(candidateKey2, certificates);
                                ShroudedKeyEntry2 entry4 = new ShroudedKeyEntry2(this);
                                if (matchingCertificates5 != null) {
                                    entry4.chain = matchingCertificates5.clone();
                                    assignedCerts.add(entry4.chain[0]);
                                    entry4.encryptedKey = new KeyProtector(password).encryptWithMd5(candidateKey2);
                                    String alias2 = ((X509Certificate) entry4.chain[0]).getSerialNumber().toString() + ((X509Certificate) entry4.chain[0]).getSubjectDN().toString() + ((X509Certificate) entry4.chain[0]).getIssuerDN().toString();
                                    entries.put(alias2.toLowerCase(), entry4);
                                }
                            } catch (Exception e6) {
                            }
                        }
                    }
                }
            }
            if (encryptedKeys != null && encryptedKeys.length != 0) {
                // The same passes for shrouded keys. Each is decrypted with the load password
                // before matching, and entries are named by leaf serial, subject and issuer.
                if (shroudedKeysByNameVector.size() == 0) {
                    for (int i6 = 0; i6 < encryptedKeys.length; i6++) {
                        try {
                            PrivateKeyInfo localPrivateKey = new PrivateKeyInfo(encryptedKeys[i6].decrypt(password));
                            Certificate[] matchingCertificates6 = buildCertChain(rebuildKey(localPrivateKey), certificates);
                            ShroudedKeyEntry2 entry5 = new ShroudedKeyEntry2(this);
                            if (matchingCertificates6 != null) {
                                entry5.chain = matchingCertificates6.clone();
                                assignedCerts.add(entry5.chain[0]);
                                entry5.encryptedKey = new KeyProtector(password).encryptWithMd5(localPrivateKey);
                                String alias3 = ((X509Certificate) entry5.chain[0]).getSerialNumber().toString() + ((X509Certificate) entry5.chain[0]).getSubjectDN().toString() + ((X509Certificate) entry5.chain[0]).getIssuerDN().toString();
                                entries.put(alias3.toLowerCase(), entry5);
                            }
                        } catch (Exception e23) {
                            throw new IOException(e23.getMessage());
                        }
                    }
                } else if (shroudedKeysByNameVector.size() < encryptedKeys.length) {
                    Vector tmpShroudedVector = new Vector();
                    for (int i7 = 0; i7 < encryptedKeys.length; i7++) {
                        tmpShroudedVector.add(encryptedKeys[i7]);
                    }
                    Enumeration sbn = shroudedKeysByNameVector.elements();
                    while (sbn.hasMoreElements()) {
                        EncryptedPrivateKeyInfo tmpInfo = (EncryptedPrivateKeyInfo) sbn.nextElement();
                        for (int i8 = 0; i8 < tmpShroudedVector.size(); i8++) {
                            // Shrouded keys are matched by their encrypted encodings, not by the
                            // decrypted key bytes.
                            if (bytesEqual(tmpInfo.encode(), ((EncryptedPrivateKeyInfo) tmpShroudedVector.elementAt(i8)).encode())) {
                                tmpShroudedVector.remove(i8);
                                i8 = tmpShroudedVector.size();
                            }
                        }
                    }
                    if (tmpShroudedVector.size() != 0) {
                        for (int i9 = 0; i9 < tmpShroudedVector.size(); i9++) {
                            try {
                                PrivateKey tmpKey = rebuildKey(new PrivateKeyInfo(((EncryptedPrivateKeyInfo) tmpShroudedVector.elementAt(i9)).decrypt(password)));
                                Certificate[] matchingCertificates7 = buildCertChain(tmpKey, certificates);
                                ShroudedKeyEntry2 entry6 = new ShroudedKeyEntry2(this);
                                if (matchingCertificates7 != null) {
                                    entry6.chain = matchingCertificates7.clone();
                                    assignedCerts.add(entry6.chain[0]);
                                    entry6.encryptedKey = new KeyProtector(password).encryptWithMd5(tmpKey);
                                    String alias4 = ((X509Certificate) entry6.chain[0]).getSerialNumber().toString() + ((X509Certificate) entry6.chain[0]).getSubjectDN().toString() + ((X509Certificate) entry6.chain[0]).getIssuerDN().toString();
                                    entries.put(alias4.toLowerCase(), entry6);
                                }
                            } catch (Exception e7) {
                            }
                        }
                    }
                }
            }
            if (certificates != null && certificates.length != 0) {
                // When nothing was reached by name and no key took a certificate, every
                // certificate becomes a certificate-only entry named by serial, subject and
                // issuer.
                if (certsByNameVector.size() == 0 && assignedCerts.size() == 0) {
                    for (int i10 = 0; i10 < certificates.length; i10++) {
                        try {
                            CertOnlyEntry coe = new CertOnlyEntry(this);
                            coe.certificate = certificates[i10];
                            String alias5 = ((X509Certificate) coe.certificate).getSerialNumber().toString() + ((X509Certificate) coe.certificate).getSubjectDN().toString() + ((X509Certificate) coe.certificate).getIssuerDN().toString();
                            entries.put(alias5.toLowerCase(), coe);
                        } catch (Exception e24) {
                            throw new IOException(e24.getMessage());
                        }
                    }
                } else if (certsByNameVector.size() < certificates.length) {
                    Vector dupCertVector = new Vector();
                    for (int i11 = 0; i11 < certificates.length; i11++) {
                        dupCertVector.add(certificates[i11]);
                    }
                    Enumeration certElements = certsByNameVector.elements();
                    while (certElements.hasMoreElements()) {
                        Certificate localCert = (Certificate) certElements.nextElement();
                        for (int i12 = 0; i12 < dupCertVector.size(); i12++) {
                            // A match needs both the same serial number and an identical encoding.
                            if (((X509Certificate) localCert).getSerialNumber().compareTo(((X509Certificate) dupCertVector.elementAt(i12)).getSerialNumber()) == 0 && bytesEqual(localCert.getEncoded(), ((X509Certificate) dupCertVector.elementAt(i12)).getEncoded())) {
                                dupCertVector.remove(i12);
                            }
                        }
                    }
                    if (assignedCerts.size() != 0) {
                        Enumeration ace = assignedCerts.elements();
                        while (ace.hasMoreElements()) {
                            Certificate localCert2 = (Certificate) ace.nextElement();
                            for (int i13 = 0; i13 < dupCertVector.size(); i13++) {
                                if (((X509Certificate) localCert2).getSerialNumber().compareTo(((X509Certificate) dupCertVector.elementAt(i13)).getSerialNumber()) == 0 && bytesEqual(localCert2.getEncoded(), ((X509Certificate) dupCertVector.elementAt(i13)).getEncoded())) {
                                    dupCertVector.remove(i13);
                                }
                            }
                        }
                    }
                    if (dupCertVector.size() != 0) {
                        for (int i14 = 0; i14 < dupCertVector.size(); i14++) {
                            CertOnlyEntry coe2 = new CertOnlyEntry(this);
                            coe2.certificate = (Certificate) dupCertVector.elementAt(i14);
                            // These leftovers are named by serial number and issuer DN only,
                            // without the subject.
                            String alias6 = ((X509Certificate) coe2.certificate).getSerialNumber().toString() + ((X509Certificate) coe2.certificate).getIssuerDN().toString();
                            entries.put(alias6.toLowerCase(), coe2);
                        }
                    }
                }
            }
        }
    }

    private PrivateKey rebuildKey(PrivateKey originalKey) throws Exception {
        // Rebuilds the key from its PKCS#8 encoding through the KeyFactory of provider slot 8, for
        // the key's own algorithm. It throws if that provider has no factory for the algorithm.
        PKCS8EncodedKeySpec p8Spec = new PKCS8EncodedKeySpec(originalKey.getEncoded());
        KeyFactory kf = KeyFactory.getInstance(originalKey.getAlgorithm(), decodedStrings[8]);
        return kf.generatePrivate(p8Spec);
    }

    private boolean bytesEqual(byte[] tmp1, byte[] tmp2) {
        // Arrays of different lengths differ at once; otherwise bytes are compared in order. A
        // null argument throws NullPointerException.
        if (tmp1.length != tmp2.length) {
            return false;
        }
        for (int i = 0; i < tmp1.length; i++) {
            if (tmp1[i] != tmp2[i]) {
                return false;
            }
        }
        return true;
    }

    // Finds the certificate whose public key matches the private key, then follows issuers up to a self-signed one.
    private Certificate[] buildCertChain(PrivateKey privKey, Certificate[] certs) throws Exception {
        boolean verified = false;
        Certificate rootCert = null;
        Signature sig = null;
        // The signature algorithm is picked from the key's algorithm name, compared without regard
        // to case. Slots 13 and 11 share one algorithm, and slots 12 and 9 each have their own.
        String match = privKey.getAlgorithm();
        for (int i = 0; !verified && i < certs.length; i++) {
            // For any other key algorithm sig stays null. initSign then throws
            // NullPointerException inside the try, every certificate is skipped, and the method
            // returns null.
            if (match.equalsIgnoreCase(decodedStrings[13]) || match.equalsIgnoreCase(decodedStrings[11])) {
                sig = Signature.getInstance(decodedStrings[10], decodedStrings[8]);
            } else if (match.equalsIgnoreCase(decodedStrings[12])) {
                sig = Signature.getInstance(decodedStrings[14], decodedStrings[8]);
            } else if (match.equalsIgnoreCase(decodedStrings[9])) {
                sig = Signature.getInstance(decodedStrings[15], decodedStrings[8]);
            }
            try {
                // The data is signed again for each certificate. The first certificate whose
                // public key verifies the signature is taken as the key's own certificate.
                sig.initSign(privKey);
                sig.update(signingData);
                byte[] sigbytes = sig.sign();
                sig.initVerify(certs[i].getPublicKey());
                sig.update(signingData);
                if (sig.verify(sigbytes)) {
                    verified = true;
                    rootCert = certs[i];
                }
            } catch (Exception e) {
            }
        }
        if (!verified) {
            return null;
        }
        try {
            // A certificate that verifies under its own public key is returned as a one-element
            // chain.
            rootCert.verify(rootCert.getPublicKey());
            return new Certificate[]{rootCert};
        } catch (Exception e2) {
            boolean isSelfSigned = false;
            Certificate nextCert = rootCert;
            Vector buildChain = new Vector();
            buildChain.addElement(rootCert);
            int i2 = 0;
            Principal issuerPrincipal = ((X509Certificate) nextCert).getIssuerDN();
            while (!isSelfSigned && i2 < certs.length) {
                Principal subjectPrincipal = ((X509Certificate) certs[i2]).getSubjectDN();
                if (subjectPrincipal.equals(issuerPrincipal)) {
                    // Stops if the found certificate is already in the chain, so a loop of issuers
                    // cannot run forever.
                    if (!buildChain.isEmpty() && buildChain.contains(certs[i2])) {
                        break;
                    }
                    buildChain.addElement(certs[i2]);
                    issuerPrincipal = ((X509Certificate) certs[i2]).getIssuerDN();
                    if (subjectPrincipal.equals(issuerPrincipal)) {
                        isSelfSigned = true;
                    }
                    // Resetting to -1, then incrementing, restarts the scan at index 0 for the
                    // next issuer. The loop also ends when a full scan finds no issuer.
                    i2 = -1;
                }
                i2++;
            }
            Certificate[] newCerts = new Certificate[buildChain.size()];
            for (int i3 = 0; i3 < newCerts.length; i3++) {
                newCerts[i3] = (Certificate) buildChain.elementAt(i3);
            }
            buildChain.removeAllElements();
            return newCerts;
        }
    }

    private boolean isChainOrdered(Certificate[] certs) {
        // Each certificate's issuer must equal the next one's subject. Example: [leaf, CA] passes
        // when the leaf's issuer is the CA's subject; [CA, leaf] fails. A non-X.509 element throws
        // ClassCastException.
        for (int i = 0; i < certs.length - 1; i++) {
            X509Certificate cert = (X509Certificate) certs[i];
            X509Certificate nextCert = (X509Certificate) certs[i + 1];
            if (!cert.getIssuerX500Principal().equals(nextCert.getSubjectX500Principal())) {
                return false;
            }
        }
        // Also rejects a chain that holds the same certificate twice, judged by equals and
        // hashCode.
        return new HashSet<>(Arrays.asList(certs)).size() == certs.length;
    }
    private static char[] xorToChars(String encoded) {
        // Only a one-character input is changed here, XORed with 72; longer inputs pass through
        // unchanged.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 72);
        }
        return chars;
    }

    private static String xorToString(char[] chars) {
        // Changes the given array in place; each character is XORed with a key chosen by its
        // position, cycling 1, 24, 122, 51, 72. Example: positions 0 to 5 use 1, 24, 122, 51, 72,
        // 1, and a one-character input ends XORed with 72 then 1.
        char[] working = chars;
        int len = working.length;
        for (int i = 0; i < len; i++) {
            char c = working[i];
            switch (i % 5) {
                case 0:
                    working[i] = (char) (c ^ 1);
                    break;
                case 1:
                    working[i] = (char) (c ^ 24);
                    break;
                case 2:
                    working[i] = (char) (c ^ 122);
                    break;
                case 3:
                    working[i] = (char) (c ^ 51);
                    break;
                default:
                    working[i] = (char) (c ^ 72);
                    break;
            }
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(working).intern();
    }

    // The entries of the store; each is made with the store it belongs to.
    private static class PrivateKeyEntry2 {
        /**
         * Bytes of an EncryptedPrivateKeyInfo made by encryptWithMd5 under the password given when
         * the entry was stored; engineGetKey and engineStore parse them again.
         */
        byte[] encryptedKey;
        /**
         * Leaf first; null when no chain was given or no certificate matched the key.
         */
        Certificate[] chain;

        PrivateKeyEntry2(PKCS12KeyStoreS store) {
        }
    }

    /**
     * Made only by engineLoad, for keys found without a friendly name; engineStore writes it back
     * with no name.
     */
    private static class ShroudedKeyEntry2 {
        byte[] encryptedKey;
        Certificate[] chain;

        ShroudedKeyEntry2(PKCS12KeyStoreS store) {
        }
    }

    /**
     * Comes from engineSetCertificateEntry or from a name that has only certificates; it is stored
     * with its alias as the friendly name.
     */
    private static class TrustedCertEntry {
        Certificate certificate;

        TrustedCertEntry(PKCS12KeyStoreS store) {
        }
    }

    /**
     * Holds a loaded certificate that had no name and belongs to no key's leaf; it is stored
     * without a friendly name.
     */
    private static class CertOnlyEntry {
        Certificate certificate;

        CertOnlyEntry(PKCS12KeyStoreS store) {
        }
    }
}

/*
 * Finds an issuer path from a given X.509 certificate up to a certificate whose subject and issuer
 * match, using a supplied list, then checks every signature in it and settles the root against a
 * keystore file read at construction. setCertificatePath is the entry point. It checks the list,
 * then buildPath indexes the list by subject DN and calls the recursive buildChain, which returns
 * the certificates root first. buildPath reverses them and verifies each link. It accepts the root
 * if the keystore holds it, if a keystore certificate signed it, or if it is self-signed. Results
 * stay in the chain and rootCertificate fields, read back by getCertificates and
 * getRootCertificate.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

// Builds a certificate path and checks it against the certificates of a keystore
class CertificateChainBuilder
{
    /**
     * Tracer obtained once in the static block; every method logs entry, exit and exceptions
     * through it only when it is non-null.
     */
    private static Debug debug;
    private static String debugTag;

    /**
     * When false, isTrusted returns false and buildPath skips the search for a keystore
     * certificate that signed the root.
     */
    private boolean useKeyStore = true;

    /**
     * Set by the constructor; null when the keystore file does not exist, and then no root is
     * found trusted and only a self-signed root is accepted.
     */
    private KeyStore keyStore = null;
    private String alias = null;
    /**
     * Certificates of the last built path, target first, root left out; emptied at the start of
     * setCertificatePath and replaced only when buildPath succeeds, so a failed call leaves it
     * empty.
     */
    private ArrayList chain = null;
    /**
     * Root accepted by the last successful buildPath; setCertificatePath does not reset it, so it
     * keeps an earlier value after a failed call.
     */
    private Certificate rootCertificate;

//--------------------debug flags----------
    private final static long DEBUG_ENTRY = 16384L;
//-----------------------------------------

    private static final String[] strings;

    static {
        // Texts used as debug method names, exception messages, and the keystore type and path
        // parts, each decoded once by xorDecode when the class loads.
        strings = new String[] {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
        };
        debug = Debug.getInstance(xorDecode(toXorChars("")));
        debugTag = xorDecode(toXorChars(""));
    }

    /**
     * Any failure in loadKeyStore is rethrown as an IOException carrying only the original
     * message, so the original exception type and stack are not kept.
     */
    CertificateChainBuilder() throws IOException {
        if (debug != null) {
            debug.entry(DEBUG_ENTRY, debugTag, strings[0]);
        }
        chain = new ArrayList();
        try {
            keyStore = loadKeyStore();
        } catch (Exception ex) {
            if (debug != null) {
                debug.exception(DEBUG_ENTRY, debugTag, strings[0], ex);
            }
            throw new IOException(ex.getMessage());
        }
        if (debug != null) {
            debug.exit(DEBUG_ENTRY, debugTag, strings[0]);
        }
    }

    /**
     * Depth-first search from cert towards a self-signed certificate, with subjectCerts (subject
     * DN to certificates) as the candidate issuers. On success res holds the path root first,
     * because the root is added at the deepest call and each caller appends its own cert as the
     * recursion unwinds. Example: L issued by I, issued by self-signed R; buildChain(L) verifies L
     * with I's key, recurses to I, then to R, and res ends as [R, I, L].
     */
    private boolean buildChain(X509Certificate cert, Vector res,
        Hashtable subjectCerts) {

        if (debug != null) {
            Object[] params = { cert, res, subjectCerts };
            debug.entry(DEBUG_ENTRY, debugTag, strings[6], params);
        }
        Principal subjectDN = cert.getSubjectDN();
        Principal issuerDN  = cert.getIssuerDN();
        // Check if this is a self-signed root
        if (subjectDN.equals(issuerDN)) {
            // Found the root of the path
            res.addElement(cert);
            if (debug != null) {
                debug.exit(DEBUG_ENTRY, debugTag, strings[6]);
            }
            return true;
        }
        // Get the Vector of certificates containing the Subject Matching
        // this issuerDN
        Vector certSubject = (Vector) subjectCerts.get(issuerDN);
        // subject not found, return
        if (certSubject == null) {
            // No listed certificate has this issuer as subject, so this branch fails and
            // subjectCerts is left as it was.
            return false;
        }
        // this issuer may not appear again further up the path, so that
        // certificates which sign each other end the search
        subjectCerts.remove(issuerDN);
        Enumeration subjectCertsElems = certSubject.elements();
        while (subjectCertsElems.hasMoreElements()) {
            X509Certificate subjCert =
                (X509Certificate) subjectCertsElems.nextElement();
            PublicKey subjCertPK = subjCert.getPublicKey();
            try {
                // A candidate counts as issuer only if its public key verifies cert's signature;
                // candidates with the same DN but another key are skipped.
                cert.verify(subjCertPK);
            } catch (Exception eigg) {
                // Ignore these and continue
                continue;
            }
            if (buildChain(subjCert, res, subjectCerts)) {
                // Found a valid certificate path add it
                res.addElement(cert);
                if (debug != null) {
                    debug.exit(DEBUG_ENTRY, debugTag, strings[6]);
                }
                return true;
            }
        }
        // Puts back the entry removed above so that other branches of the search can still use
        // this issuer.
        subjectCerts.put(issuerDN, certSubject);
        if (debug != null) {
            debug.exit(DEBUG_ENTRY, debugTag, strings[6]);
        }
        return false;
    }

    /**
     * Throws InvalidAlgorithmParameterException for an empty list, or for a list holding only cert
     * when cert is not self-signed; otherwise buildPath decides and may throw
     * CertificateException.
     */
    protected void setCertificatePath(X509Certificate cert, ArrayList list)
        throws Exception {

        if (debug != null) {
            Object[] params = { cert, list };
            debug.entry(DEBUG_ENTRY, debugTag, strings[4], params);
        }
        // Clear the cache
        chain.clear();
        list.trimToSize();
        Certificate[] certArray = new Certificate[list.size()];
        for (int i=0;i<list.size();i++) {
            certArray[i] = (Certificate) list.get(i);
        }
        // If empty throw an exception
        if (list.isEmpty()) {
            throw new InvalidAlgorithmParameterException(strings[3]);
        }
        // A lone certificate must be self-signed
        if (list.size() == 1) {
            // Only checked when the single entry equals cert; a single certificate of another
            // subject goes on to buildPath.
            if (certArray[0].equals(cert) && !isSelfSigned(cert)) {
                throw new InvalidAlgorithmParameterException(strings[3]);
            }
        }
        buildPath(cert,certArray);
        if (debug != null) {
            debug.exit(DEBUG_ENTRY, debugTag, strings[4]);
        }
    }

    /**
     * Throws CertificateException when no path is found, when a link fails to verify, or when the
     * root is neither trusted, signed by a keystore certificate, nor self-signed.
     */
    private void buildPath(X509Certificate cert, Certificate[] list)
        throws Exception {

        if (debug != null) {
            Object[] params = { cert, list };
            debug.entry(DEBUG_ENTRY, debugTag, strings[4], params);
        }
        int i;
        int j;
        Hashtable subjectCerts = new Hashtable();
        // Build a table of all the certificates in the
        // certificate list.  Use the subject as the key.
        for (i = 0; i < list.length; i++) {
            Principal subjectDN =
                ((X509Certificate)(list[i])).getSubjectDN();
            // Certificates with the same subject DN share one vector; a certificate equal to one
            // already listed is added only once.
            Vector vec = (Vector) subjectCerts.get(subjectDN);
            if (vec == null) {
                vec = new Vector();
                vec.addElement(list[i]);
            } else {
                if (!vec.contains(list[i])) {
                    vec.addElement(list[i]);
                }
            }
            subjectCerts.put(subjectDN, vec);
        }
        // Try to build a certificate chain.  buildChain
        // returns the certificate chain starting with the root
        // certificate.
        Vector ch = new Vector();
        Principal subjectDN = cert.getSubjectDN();
        if (buildChain(cert, ch, subjectCerts) == true) {
            // Build the certificates list with the root at the end
            j = 0;
            Certificate[] certsList = new Certificate[ch.size()];
            // Order the vector and populate the array
            for (i = ch.size() - 1; i >= 0; i--) {
                // Reverses buildChain's root-first order, so certsList[0] is cert and the last
                // element is the root: [R, I, L] becomes [L, I, R].
                certsList[j] = (Certificate) ch.elementAt(i);
                if (debug != null) {
                  debug.text(DEBUG_ENTRY, debugTag, strings[4],
                        strings[14] + j + strings[15] +
                        ((X509Certificate)certsList[j]).getSubjectDN());
                }
                j++;
            }
            // Validate all signatures in the certificate path
            for (i = 0; i < certsList.length-1; i++) {
                // Each certificate must verify with the public key of the one after it; the last
                // element has no successor, so its own signature is not checked here.
                Certificate issXCert = certsList[i+1];
                PublicKey issPK = issXCert.getPublicKey();
                try {
                    certsList[i].verify(issPK);
                } catch (Exception eigg) {
                    if (debug != null) {
                        debug.exception(DEBUG_ENTRY, debugTag, strings[4],
                                                                eigg);
                    }
                    throw new CertificateException(strings[17] +
                       eigg.getMessage());
                }
            }
            // Compare the root certificate with trusted certificates
            // found in the keystore.
            Certificate root = certsList[certsList.length-1];
            // A root that the keystore holds as it is becomes rootCertificate, and the path is
            // left unchanged.
            boolean trusted = isTrusted(root);
            if (trusted) {
                // Root is a trusted Cert save it
                rootCertificate = root;
            } else {
                boolean found = false;
                Certificate trustedRoot = null;
                // Look for a keystore certificate that signed the root
                if (useKeyStore) {
                   if (keyStore != null) {
                      Enumeration aliases = keyStore.aliases();
                      // Walks the aliases in order and stops at the first certificate whose public
                      // key verifies the root; aliases without a certificate, or whose key fails,
                      // are skipped.
                      while (aliases.hasMoreElements()) {
                         String alias = (String) aliases.nextElement();
                         trustedRoot = keyStore.getCertificate(alias);
                         if (trustedRoot != null) {
                            try {
                               root.verify(trustedRoot.getPublicKey());
                               found = true;
                               break;
                            } catch (Exception eigg) {
                               found = false;
                            }
                         }
                      }
                   }
                }
                // Found make a copy extending the chain using the
                // keystore certificate as the root
                if (found) {
                   // Appends the keystore certificate as a new root: a path of 3 becomes an array
                   // of 4 with trustedRoot in the last slot, so the former root ends up as the
                   // last element of chain.
                   Certificate[] extendedChain =
                      new Certificate[certsList.length + 1];
                   System.arraycopy(certsList,0,extendedChain,
                      0,certsList.length);
                   extendedChain[extendedChain.length - 1] =
                       trustedRoot;
                   certsList = extendedChain;
                   rootCertificate = trustedRoot;
                }
                if (!found && (isSelfSigned((X509Certificate)root))) {
                   rootCertificate = root;
                }
                if (!found && !isSelfSigned((X509Certificate)root)) {
                    // Root CA not in the keystore
                    throw new CertificateException (strings[13]);
                }
            }
            // Save the certificate path without its root
            chain = new ArrayList();
            // Copies all but the last element, so chain never contains rootCertificate; for [L, I,
            // R] chain becomes [L, I].
            for (int k = 0; k < certsList.length - 1; k++) {
                chain.add(certsList[k]);
            }
        } else {
            // No certificate path found
            throw new CertificateException(strings[16]);
        }
        if (debug != null) {
            debug.exit(DEBUG_ENTRY, debugTag, strings[4]);
        }
    }

    /**
     * Returns the field itself, not a copy, so a caller's reference sees the list cleared by the
     * next setCertificatePath.
     */
    protected List getCertificates() {
        if (debug != null) {
            debug.entry(DEBUG_ENTRY, debugTag, strings[18]);
        }
        // Return the chain if one has been built.  If not return null
        if (chain != null) {
            if (debug != null) {
                debug.exit(DEBUG_ENTRY, debugTag, strings[18]);
            }
            return chain;
        } else {
            if (debug != null) {
                debug.exit(DEBUG_ENTRY, debugTag, strings[18]);
            }
            return null;
        }
    }

    /**
     * Returns the root set by the last successful buildPath, or null if no build has succeeded
     * yet.
     */
    protected Certificate getRootCertificate() {
       if (debug != null) {
            debug.entry(DEBUG_ENTRY, debugTag, strings[1]);
        }
        Certificate cert = (X509Certificate) rootCertificate;
        if (debug != null) {
            debug.exit(DEBUG_ENTRY, debugTag, strings[1]);
        }
        return rootCertificate;
    }

    /**
     * True only when keystore use is on, the keystore exists, and getCertificateAlias finds an
     * entry whose certificate equals cert.
     */
    private boolean isTrusted(Certificate cert) throws Exception {
        if (debug != null) {
            debug.entry(DEBUG_ENTRY, debugTag, strings[5], cert);
        }
        if (!useKeyStore) {
          if (debug != null) {
              debug.exit(DEBUG_ENTRY, debugTag, strings[5]);
          }
          return false;
        }
        if (keyStore != null) {
            if (keyStore.getCertificateAlias(cert) != null) {
                if (debug != null) {
                    debug.exit(DEBUG_ENTRY, debugTag, strings[5]);
                }
                return true;
            }
        }
        if (debug != null) {
            debug.exit(DEBUG_ENTRY, debugTag, strings[5]);
        }
        return false;
    }

    /**
     * Compares subject and issuer DNs only; no signature is checked, so any certificate naming
     * itself as issuer counts as self-signed.
     */
    private boolean isSelfSigned(X509Certificate cert) {
        if (debug != null) {
            debug.entry(DEBUG_ENTRY, debugTag, strings[2], cert);
        }
        if (debug != null) {
            debug.exit(DEBUG_ENTRY, debugTag, strings[2]);
        }
        return cert.getSubjectDN().
            equals(cert.getIssuerDN());
    }

    /**
     * Builds the file path from the directory in system property strings[8] followed by three
     * fixed parts. If that property is unset, string concatenation makes the path start with the
     * text null. Returns null when the file does not exist; otherwise returns a KeyStore of type
     * strings[7] loaded from the file with a null password.
     */
    private KeyStore loadKeyStore() throws Exception {
        if (debug != null) {
            debug.entry(DEBUG_ENTRY, debugTag, strings[11]);
        }
        KeyStore ks = null;
        String slash = File.separator;
        String directoryName =
               (System.getProperty(strings[8]))   +
                 slash + strings[12] + slash + strings[10] + slash +
                 strings[9];
        File db = new File(directoryName);
        if (!db.exists()) {
            return null;
        }
        FileInputStream fis = new FileInputStream(db);
        try {
            ks = KeyStore.getInstance(strings[7]);
        } catch (KeyStoreException ignore) {
            if (debug != null) {
                debug.exception(DEBUG_ENTRY, debugTag, strings[11], ignore);
            }
            ks = KeyStore.getInstance(strings[7]);
        }
        ks.load(fis, null);
        fis.close();
        if (debug != null) {
            debug.exit(DEBUG_ENTRY, debugTag, strings[11]);
        }
        return ks;
    }



/**
 * Returns the characters of s; only when s has exactly one character is that character first XORed
 * with 101, before xorDecode applies its own value for position 0.
 */
private static char[] toXorChars(String s) {
    char[] _chars = s.toCharArray();
    if (_chars.length == 1) _chars[0] ^= (char)101;
    return _chars;
}

/**
 * XORs each character in place with one of five values picked by its index modulo 5, so index 5
 * reuses the value of index 0, then returns the interned string.
 */
private static String xorDecode(char[] _chars) { int _n=_chars.length; for (int _i=0; _i < _n; _i++) { _chars[_i] ^= (char)(_i%5 == 0?0x3b:_i%5 == 1?0xc:_i%5 == 2?0x39:_i%5 == 3?0x77:0x65); } return new String(_chars).intern(); }


}

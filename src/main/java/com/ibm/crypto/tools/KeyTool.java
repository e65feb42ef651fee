/*
 * Command-line tool that opens a keystore, runs one command chosen by a flag, and writes the
 * keystore back when that command changed it. main creates the only instance and calls run. run
 * has parseArguments fill the instance fields from the arguments, then calls run2, which checks
 * flag combinations, registers extra providers, opens and loads the keystore (prompting for its
 * password), dispatches on the command held in alias, and finishes with saveKeyStore when
 * importedAny is set. The commands generate key pairs and secret keys, print requests and
 * certificates, import and export certificates and PKCS#12 bundles, copy, move and re-protect
 * entries, pull entries from a second keystore through loadKeyStore, and move secret keys wrapped
 * under a public key through a private record file. Almost all state lives in instance fields
 * shared by these methods, and most flag names, command identifiers and message keys are read from
 * stringTable.
 */
package com.ibm.crypto.tools;

import com.ibm.crypto.provider.IdentityDatabase;
import com.ibm.crypto.provider.SystemIdentity;
import com.ibm.crypto.provider.SystemSigner;
import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcs12.CertBag;
import com.ibm.security.pkcs12.PKCS12PFX;
import com.ibm.security.pkcs12.SafeBag;
import com.ibm.security.pkcs12.ShroudedKeyBag;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.Password;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertAndKeyGen;
import com.ibm.security.x509.CertificateSerialNumber;
import com.ibm.security.x509.CertificateValidity;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Identity;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * This class manages cryptographic keys and certificates.
 */

public final class KeyTool {

    /**
     * Static, so the static failWithError can read it. When set, run prints stack traces,
     * failWithError throws a RuntimeException instead of exiting, and importEntry reports which
     * source passwords were supplied, with their values masked.
     */
    static private boolean verbose;

    /**
     * Holds the selected command, not an entry alias. Each command flag stores one stringTable
     * entry here and the last such flag wins. run2 dispatches by comparing this field with equals
     * against the same entries, and parseArguments exits through printUsageAndExit when it is
     * still null after the loop.
     */
    private String alias             = null;
    /**
     * Signature algorithm name, passed as sigAlgName to printCertRequest, generateKeyPair and
     * selfSignCertificate. When it is null, each of those picks an algorithm from the private
     * key's algorithm name.
     */
    private String dname             = null;
    /**
     * Key algorithm for generateKeyPair and generateSecretKey. When no flag gave one, run2 fills
     * it in: for key pairs the value depends on protectedPath, and for secret keys it is the fixed
     * entry stringTable[260].
     */
    private String dname2            = null;
    /**
     * Detail switch for listings and progress messages, separate from the static verbose.
     * printEntry accepts it, forceFlag or verbose as equal triggers for the long output format.
     */
    private boolean verbose2       = false;

    /**
     * -1 means that no size was given. generateKeyPair then picks 256 or 2048 from the key
     * algorithm, and generateSecretKey picks 56 or 168, or fails for any other algorithm.
     */
    private int keySize             = -1;
    /**
     * Serves several purposes. writeCertificate and exportKeyEntry wrap their output in Base64
     * between a header and a footer line, importPkcs12Entry reads that armored form through
     * readPemBody, printEntry uses its long format, and run2 refuses it together with verbose2 for
     * the listing command.
     */
    private boolean forceFlag       = false;

    /**
     * Validity of new certificates in days, 90 unless a flag sets it. run2 rejects zero or
     * negative values before it touches any keystore. generateKeyPair converts the value to
     * seconds and selfSignCertificate converts it to milliseconds.
     */
    private long validityDays        = 90L;

    /**
     * The entry alias that the command acts on. Most methods replace null with defaultAlias, the
     * delete command prompts for it, and the flag behind keyEntryPass clears it.
     */
    private String alias2            = null;
    /**
     * Range specification for generating or exporting many secret keys. splitParts cuts it into a
     * three-letter name prefix, a low hex bound and a high hex bound. The commands that use it
     * refuse it together with alias2.
     */
    private String distinguishedName = null;
    /**
     * X.500 name string. generateKeyPair uses it as the subject and asks for one interactively
     * when it is null. selfSignCertificate uses it as the new issuer and keeps the old issuer when
     * it is null.
     */
    private String distinguishedName2 = null;
    /**
     * Destination alias. It is the target of copy and move, and run2 prompts for it when it is
     * missing. importEntry uses it as the new name of the entry it brings in.
     */
    private String destAlias         = null;
    /**
     * Fallback alias used whenever no entry alias is given. The wrapped-key import and export
     * commands also use it as the alias of the key pair: its private key unwraps the secret keys
     * and its public key wraps them.
     */
    private String defaultAlias      = KeyTool.stringTable[119];
    /**
     * Has two roles. printCertRequest and the export command write through a PrintStream on this
     * path instead of standard output, while the import, identity and print-certificate commands
     * read their input from it instead of System.in.
     */
    private String inputFile         = null;
    /**
     * Location of the second keystore read by loadKeyStore. It is a URL on the protected path,
     * otherwise a file path, or noneKeystore for the hardwareStoreType type.
     */
    private String outputFile        = null;

    /**
     * Provider class names from the command line, in the order given. run2 loads and registers
     * each one before it creates the keystore instance, so the keystore type may come from one of
     * these providers.
     */
    private Vector commands          = null;

    /**
     * Maps a provider class name to the single String argument passed to its constructor. A class
     * without an entry is built with its no-argument constructor.
     */
    private final HashMap optionMap  = new HashMap();

    /**
     * Keystore type. It stays null until run2 replaces it with KeyStore.getDefaultType(). Several
     * checks compare it with hardwareStoreType, with stringTable[224] and through isKnownOption.
     */
    private String storeType         = null;

    private String destAlias2        = null;
    /**
     * Provider for KeyStore.getInstance. run2 then overwrites it with the name reported by the
     * keystore's own provider, so the later KeyGenerator, MessageDigest, Cipher and loadKeyStore
     * lookups name that provider even when no flag gave one.
     */
    private String providerName      = null;
    /**
     * Extra class path for provider classes. When it is set, run2 builds a URLClassLoader from two
     * system-property paths followed by this one.
     */
    private String classPath         = null;
    /**
     * Keystore password, from a flag or a prompt. It unlocks the keystore, is tried first for key
     * entries, stands in for missing key passwords, and protects the saved file unless keyPass is
     * set.
     */
    private char[] storePassword     = null;
    /**
     * Password that saveKeyStore uses instead of storePassword. Only the store-password command
     * fills it, from destKeyPass or from readConfirmedPassword, and writing the store with it is
     * how the store password changes.
     */
    private char[] keyPass           = null;
    /**
     * Password of the key entry being worked on. Methods that unlock a key store here whichever
     * password succeeded, so later steps of the same run reuse it. On the protected path run2
     * replaces it with the fixed entry stringTable[24] unless keyPassSame is set.
     */
    private char[] keyPassword       = null;
    /**
     * New password for entries written by copyEntry, protectKeyEntry and protectAllKeys. run2
     * copies destKeyPass into it before those commands, and the methods prompt for it when it is
     * still null.
     */
    private char[] entryPassword     = null;

    private char[] secretPassword    = null;

    /**
     * New key password given on the command line. run2 requires at least six characters for it,
     * and for isKnownOption store types it is replaced by the store password.
     */
    private char[] destKeyPass       = null;
    /**
     * Password that importEntry applies to every entry it writes. For isKnownOption types it is
     * forced to equal the store password, and on the protected path it becomes the fixed entry for
     * private keys and null for other entries.
     */
    private char[] newKeyPass        = null;
    /**
     * Password for entries of the keystore read by loadKeyStore. importEntry passes it to
     * getKeyStoreEntry as the key password to try first.
     */
    private char[] caPass            = null;

    /**
     * Location of the working keystore: a URL, a file path, or noneKeystore when no file backs it.
     * When it is missing, run2 falls back to a file name under the directory held in a system
     * property.
     */
    private String signerName       = null;
    /**
     * URL the working keystore was read from. saveKeyStore writes back through this URL's
     * connection on the protected path.
     */
    private URL sourceUrl           = null;
    private URL destUrl = null;
    /**
     * Set when storeType equals stringTable[224], ignoring case. Several commands and all
     * command-line passwords are then refused, the keystore is opened only through a URL, and key
     * entries are protected with the fixed password stringTable[24].
     */
    boolean protectedPath = false;
    /**
     * The same setting for the keystore read by loadKeyStore. Its passwords cannot be given as
     * flags, it is opened as a URL with the fixed password, and importEntry protects entries with
     * storePassword when no newKeyPass applies.
     */
    boolean destProtected = false;

    /**
     * Stream for the working keystore, or null when the file did not exist yet. run2 closes it
     * right after the first load; later checks use its non-null value only as a sign that a file
     * was read.
     */
    private InputStream inStream = null;
    private InputStream certStream = null;
    /**
     * Working keystore. run2 loads it and saveKeyStore writes it, and nearly every command reads
     * or changes it.
     */
    private KeyStore keyStore     = null;
    /**
     * True for the hardwareStoreType type. The location must then be noneKeystore, key passwords
     * cannot be given, printEntry omits creation dates, and saveKeyStore calls store(null, null).
     */
    private boolean noPrompt = false;
    /**
     * True when the location equals noneKeystore. No file is then read or written, and the
     * keystore is loaded with a null stream.
     */
    private boolean noStoreFile = false;
    /**
     * Set by the commands that change the keystore. run2 calls saveKeyStore at its end only when
     * this is true.
     */
    private boolean importedAny = false;

    /**
     * Non-interactive import. importEntry then overwrites a conflicting alias, importAllEntries
     * never asks whether to stop, importCertificate stores without asking, and chain building
     * skips the trust check and its prompt.
     */
    private boolean noPrompt2 = false;
    /**
     * When set, run2 loads the trusted certificate store through loadKeyStore2 into cacertsStore.
     * Chain building and the duplicate checks then search that store as well.
     */
    private boolean listAllAliases = false;
    /**
     * Marks that authentication happens outside the tool. run2 then refuses any store or key
     * password on the command line and does not prompt for the store password.
     */
    private boolean protectedAuth = false;
    private boolean forceOverwrite = false;
    /**
     * X.509 certificate factory. run2 creates it only for the three commands that parse
     * certificates from input, and the methods that use it are reached only from those commands.
     */
    private CertificateFactory certFactory = null;
    /**
     * Trusted certificate store. It is null when listAllAliases is off or when loadKeyStore2 finds
     * no file.
     */
    private KeyStore cacertsStore = null;

    /**
     * Serves several purposes. It allows a key password on the protected path, makes the export
     * command write a PKCS#12 bundle through exportKeyEntry, and makes the import command read
     * such a bundle through importPkcs12Entry.
     */
    private boolean keyPassSame = false;
    /**
     * Password of the keystore read by loadKeyStore. loadKeyStore prompts for it when it is null
     * and sets it to the fixed entry on the protected path.
     */
    private char[] password = null;

    /**
     * Type of the keystore read by loadKeyStore. run2 defaults it to KeyStore.getDefaultType().
     */
    private String destStoreType = null;

    /**
     * Every password array read from the console is added here, together with some given as flags.
     * The set holds char[] objects, which compare by identity, so two equal passwords read
     * separately are both kept.
     */
    private Set<char[]> enteredPasswords = new HashSet<char[]>();

    /**
     * File of wrapped secret keys read by importKeys. run2 checks that it exists and is readable
     * before calling importKeys.
     */
    private String importFile = null;

    /**
     * File written by exportKeys. run2 asks before replacing an existing file.
     */
    private String certOutputFile = null;

    /**
     * Applies the password change to every key entry. Its flag also clears alias2, and run2 then
     * calls protectAllKeys instead of protectKeyEntry.
     */
    private boolean keyEntryPass = false;

    /**
     * Parameter list of the one-String provider constructor that run2 looks up when optionMap
     * holds an argument for the class.
     */
    static private final Class [] constructorArgTypes;

    /**
     * Store type that loadKeyStore2 uses for the trusted certificate store.
     */
    private static final String defaultStoreType;
    /**
     * Location value meaning no backing file. It is used both for the working keystore and for the
     * keystore read by loadKeyStore.
     */
    private static final String noneKeystore;
    /**
     * Store type that needs no file and no prompting. It is compared ignoring case, except for the
     * prefix test in saveKeyStore.
     */
    private static final String hardwareStoreType;
    /**
     * optionOne to optionFour are the four store types that isKnownOption matches. For those types
     * key passwords are kept equal to the store password.
     */
    private static final String optionOne;
    private static final String optionTwo;
    private static final String optionThree;
    private static final String optionFour;

    private static final ResourceBundle resources;
    /**
     * Shared by every comparison of flags and typed answers. The static block sets its strength to
     * 0, so these comparisons ignore case.
     */
    private static final Collator collator;
    /**
     * Upper-case hex digits accepted by checkValidChars. Callers upper-case their input first, so
     * "1a" passes as "1A".
     */
    static char[] hexDigits;
    /**
     * Separator characters for the tokenizer in splitParts.
     */
    static String delimiters;

    /**
     * The 378 strings filled by the static block and indexed throughout the class. The same
     * entries serve as flag names, as command identifiers and as resource keys, so changing one
     * entry changes every use of it.
     */
    private static final String[] stringTable;

    /**
     * Provider name passed to sign in selfSignCertificate. Nothing in this class assigns it a
     * value.
     */
    private String sigProviderName = null;
    private boolean noPasswordPrompt = false;

    // Decodes the string constants and the string table, then sets up the shared helpers.
    static {
        // Every static string is computed here, before any instance exists. Instance field
        // initializers rely on this, because defaultAlias reads stringTable[119].
        defaultStoreType = decodeString(toXorChars(""));
        noneKeystore = decodeString(toXorChars(""));
        optionThree = decodeString(toXorChars(""));
        optionOne = decodeString(toXorChars(""));
        hardwareStoreType = decodeString(toXorChars(""));
        optionFour = decodeString(toXorChars(""));
        optionTwo = decodeString(toXorChars(""));

        // Built in a local array and assigned to the blank final field once at the end, because a
        // final field allows a single assignment. Indexes 0 to 377 are all filled.
        String[] table = new String[378];
        table[0] = decodeString(toXorChars(""));
        table[1] = decodeString(toXorChars(""));
        table[2] = decodeString(toXorChars(""));
        table[3] = decodeString(toXorChars(""));
        table[4] = decodeString(toXorChars(""));
        table[5] = decodeString(toXorChars(""));
        table[6] = decodeString(toXorChars(""));
        table[7] = decodeString(toXorChars(""));
        table[8] = decodeString(toXorChars(""));
        table[9] = decodeString(toXorChars(""));
        table[10] = decodeString(toXorChars(""));
        table[11] = decodeString(toXorChars(""));
        table[12] = decodeString(toXorChars(""));
        table[13] = decodeString(toXorChars(""));
        table[14] = decodeString(toXorChars(""));
        table[15] = decodeString(toXorChars(""));
        table[16] = decodeString(toXorChars(""));
        table[17] = decodeString(toXorChars(""));
        table[18] = decodeString(toXorChars(""));
        table[19] = decodeString(toXorChars(""));
        table[20] = decodeString(toXorChars(""));
        table[21] = decodeString(toXorChars(""));
        table[22] = decodeString(toXorChars(""));
        table[23] = decodeString(toXorChars(""));
        table[24] = decodeString(toXorChars(""));
        table[25] = decodeString(toXorChars(""));
        table[26] = decodeString(toXorChars(""));
        table[27] = decodeString(toXorChars(""));
        table[28] = decodeString(toXorChars(""));
        table[29] = decodeString(toXorChars(""));
        table[30] = decodeString(toXorChars(""));
        table[31] = decodeString(toXorChars(""));
        table[32] = decodeString(toXorChars(""));
        table[33] = decodeString(toXorChars(""));
        table[34] = decodeString(toXorChars(""));
        table[35] = decodeString(toXorChars(""));
        table[36] = decodeString(toXorChars(""));
        table[37] = decodeString(toXorChars(""));
        table[38] = decodeString(toXorChars(""));
        table[39] = decodeString(toXorChars(""));
        table[40] = decodeString(toXorChars(""));
        table[41] = decodeString(toXorChars(""));
        table[42] = decodeString(toXorChars(""));
        table[43] = decodeString(toXorChars(""));
        table[44] = decodeString(toXorChars(""));
        table[45] = decodeString(toXorChars(""));
        table[46] = decodeString(toXorChars(""));
        table[47] = decodeString(toXorChars(""));
        table[48] = decodeString(toXorChars(""));
        table[49] = decodeString(toXorChars(""));
        table[50] = decodeString(toXorChars(""));
        table[51] = decodeString(toXorChars(""));
        table[52] = decodeString(toXorChars(""));
        table[53] = decodeString(toXorChars(""));
        table[54] = decodeString(toXorChars(""));
        table[55] = decodeString(toXorChars(""));
        table[56] = decodeString(toXorChars(""));
        table[57] = decodeString(toXorChars(""));
        table[58] = decodeString(toXorChars(""));
        table[59] = decodeString(toXorChars(""));
        table[60] = decodeString(toXorChars(""));
        table[61] = decodeString(toXorChars(""));
        table[62] = decodeString(toXorChars(""));
        table[63] = decodeString(toXorChars(""));
        table[64] = decodeString(toXorChars(""));
        table[65] = decodeString(toXorChars(""));
        table[66] = decodeString(toXorChars(""));
        table[67] = decodeString(toXorChars(""));
        table[68] = decodeString(toXorChars(""));
        table[69] = decodeString(toXorChars(""));
        table[70] = decodeString(toXorChars(""));
        table[71] = decodeString(toXorChars(""));
        table[72] = decodeString(toXorChars(""));
        table[73] = decodeString(toXorChars(""));
        table[74] = decodeString(toXorChars(""));
        table[75] = decodeString(toXorChars(""));
        table[76] = decodeString(toXorChars(""));
        table[77] = decodeString(toXorChars(""));
        table[78] = decodeString(toXorChars(""));
        table[79] = decodeString(toXorChars(""));
        table[80] = decodeString(toXorChars(""));
        table[81] = decodeString(toXorChars(""));
        table[82] = decodeString(toXorChars(""));
        table[83] = decodeString(toXorChars(""));
        table[84] = decodeString(toXorChars(""));
        table[85] = decodeString(toXorChars(""));
        table[86] = decodeString(toXorChars(""));
        table[87] = decodeString(toXorChars(""));
        table[88] = decodeString(toXorChars(""));
        table[89] = decodeString(toXorChars(""));
        table[90] = decodeString(toXorChars(""));
        table[91] = decodeString(toXorChars(""));
        table[92] = decodeString(toXorChars(""));
        table[93] = decodeString(toXorChars(""));
        table[94] = decodeString(toXorChars(""));
        table[95] = decodeString(toXorChars(""));
        table[96] = decodeString(toXorChars(""));
        table[97] = decodeString(toXorChars(""));
        table[98] = decodeString(toXorChars(""));
        table[99] = decodeString(toXorChars(""));
        table[100] = decodeString(toXorChars(""));
        table[101] = decodeString(toXorChars(""));
        table[102] = decodeString(toXorChars(""));
        table[103] = decodeString(toXorChars(""));
        table[104] = decodeString(toXorChars(""));
        table[105] = decodeString(toXorChars(""));
        table[106] = decodeString(toXorChars(""));
        table[107] = decodeString(toXorChars(""));
        table[108] = decodeString(toXorChars(""));
        table[109] = decodeString(toXorChars(""));
        table[110] = decodeString(toXorChars(""));
        table[111] = decodeString(toXorChars(""));
        table[112] = decodeString(toXorChars(""));
        table[113] = decodeString(toXorChars(""));
        table[114] = decodeString(toXorChars(""));
        table[115] = decodeString(toXorChars(""));
        table[116] = decodeString(toXorChars(""));
        table[117] = decodeString(toXorChars(""));
        table[118] = decodeString(toXorChars(""));
        table[119] = decodeString(toXorChars(""));
        table[120] = decodeString(toXorChars(""));
        table[121] = decodeString(toXorChars(""));
        table[122] = decodeString(toXorChars(""));
        table[123] = decodeString(toXorChars(""));
        table[124] = decodeString(toXorChars(""));
        table[125] = decodeString(toXorChars(""));
        table[126] = decodeString(toXorChars(""));
        table[127] = decodeString(toXorChars(""));
        table[128] = decodeString(toXorChars(""));
        table[129] = decodeString(toXorChars(""));
        table[130] = decodeString(toXorChars(""));
        table[131] = decodeString(toXorChars(""));
        table[132] = decodeString(toXorChars(""));
        table[133] = decodeString(toXorChars(""));
        table[134] = decodeString(toXorChars(""));
        table[135] = decodeString(toXorChars(""));
        table[136] = decodeString(toXorChars(""));
        table[137] = decodeString(toXorChars(""));
        table[138] = decodeString(toXorChars(""));
        table[139] = decodeString(toXorChars(""));
        table[140] = decodeString(toXorChars(""));
        table[141] = decodeString(toXorChars(""));
        table[142] = decodeString(toXorChars(""));
        table[143] = decodeString(toXorChars(""));
        table[144] = decodeString(toXorChars(""));
        table[145] = decodeString(toXorChars(""));
        table[146] = decodeString(toXorChars(""));
        table[147] = decodeString(toXorChars(""));
        table[148] = decodeString(toXorChars(""));
        table[149] = decodeString(toXorChars(""));
        table[150] = decodeString(toXorChars(""));
        table[151] = decodeString(toXorChars(""));
        table[152] = decodeString(toXorChars(""));
        table[153] = decodeString(toXorChars(""));
        table[154] = decodeString(toXorChars(""));
        table[155] = decodeString(toXorChars(""));
        table[156] = decodeString(toXorChars(""));
        table[157] = decodeString(toXorChars(""));
        table[158] = decodeString(toXorChars(""));
        table[159] = decodeString(toXorChars(""));
        table[160] = decodeString(toXorChars(""));
        table[161] = decodeString(toXorChars(""));
        table[162] = decodeString(toXorChars(""));
        table[163] = decodeString(toXorChars(""));
        table[164] = decodeString(toXorChars(""));
        table[165] = decodeString(toXorChars(""));
        table[166] = decodeString(toXorChars(""));
        table[167] = decodeString(toXorChars(""));
        table[168] = decodeString(toXorChars(""));
        table[169] = decodeString(toXorChars(""));
        table[170] = decodeString(toXorChars(""));
        table[171] = decodeString(toXorChars(""));
        table[172] = decodeString(toXorChars(""));
        table[173] = decodeString(toXorChars(""));
        table[174] = decodeString(toXorChars(""));
        table[175] = decodeString(toXorChars(""));
        table[176] = decodeString(toXorChars(""));
        table[177] = decodeString(toXorChars(""));
        table[178] = decodeString(toXorChars(""));
        table[179] = decodeString(toXorChars(""));
        table[180] = decodeString(toXorChars(""));
        table[181] = decodeString(toXorChars(""));
        table[182] = decodeString(toXorChars(""));
        table[183] = decodeString(toXorChars(""));
        table[184] = decodeString(toXorChars(""));
        table[185] = decodeString(toXorChars(""));
        table[186] = decodeString(toXorChars(""));
        table[187] = decodeString(toXorChars(""));
        table[188] = decodeString(toXorChars(""));
        table[189] = decodeString(toXorChars(""));
        table[190] = decodeString(toXorChars(""));
        table[191] = decodeString(toXorChars(""));
        table[192] = decodeString(toXorChars(""));
        table[193] = decodeString(toXorChars(""));
        table[194] = decodeString(toXorChars(""));
        table[195] = decodeString(toXorChars(""));
        table[196] = decodeString(toXorChars(""));
        table[197] = decodeString(toXorChars(""));
        table[198] = decodeString(toXorChars(""));
        table[199] = decodeString(toXorChars(""));
        table[200] = decodeString(toXorChars(""));
        table[201] = decodeString(toXorChars(""));
        table[202] = decodeString(toXorChars(""));
        table[203] = decodeString(toXorChars(""));
        table[204] = decodeString(toXorChars(""));
        table[205] = decodeString(toXorChars(""));
        table[206] = decodeString(toXorChars(""));
        table[207] = decodeString(toXorChars(""));
        table[208] = decodeString(toXorChars(""));
        table[209] = decodeString(toXorChars(""));
        table[210] = decodeString(toXorChars(""));
        table[211] = decodeString(toXorChars(""));
        table[212] = decodeString(toXorChars(""));
        table[213] = decodeString(toXorChars(""));
        table[214] = decodeString(toXorChars(""));
        table[215] = decodeString(toXorChars(""));
        table[216] = decodeString(toXorChars(""));
        table[217] = decodeString(toXorChars(""));
        table[218] = decodeString(toXorChars(""));
        table[219] = decodeString(toXorChars(""));
        table[220] = decodeString(toXorChars(""));
        table[221] = decodeString(toXorChars(""));
        table[222] = decodeString(toXorChars(""));
        table[223] = decodeString(toXorChars(""));
        table[224] = decodeString(toXorChars(""));
        table[225] = decodeString(toXorChars(""));
        table[226] = decodeString(toXorChars(""));
        table[227] = decodeString(toXorChars(""));
        table[228] = decodeString(toXorChars(""));
        table[229] = decodeString(toXorChars(""));
        table[230] = decodeString(toXorChars(""));
        table[231] = decodeString(toXorChars(""));
        table[232] = decodeString(toXorChars(""));
        table[233] = decodeString(toXorChars(""));
        table[234] = decodeString(toXorChars(""));
        table[235] = decodeString(toXorChars(""));
        table[236] = decodeString(toXorChars(""));
        table[237] = decodeString(toXorChars(""));
        table[238] = decodeString(toXorChars(""));
        table[239] = decodeString(toXorChars(""));
        table[240] = decodeString(toXorChars(""));
        table[241] = decodeString(toXorChars(""));
        table[242] = decodeString(toXorChars(""));
        table[243] = decodeString(toXorChars(""));
        table[244] = decodeString(toXorChars(""));
        table[245] = decodeString(toXorChars(""));
        table[246] = decodeString(toXorChars(""));
        table[247] = decodeString(toXorChars(""));
        table[248] = decodeString(toXorChars(""));
        table[249] = decodeString(toXorChars(""));
        table[250] = decodeString(toXorChars(""));
        table[251] = decodeString(toXorChars(""));
        table[252] = decodeString(toXorChars(""));
        table[253] = decodeString(toXorChars(""));
        table[254] = decodeString(toXorChars(""));
        table[255] = decodeString(toXorChars(""));
        table[256] = decodeString(toXorChars(""));
        table[257] = decodeString(toXorChars(""));
        table[258] = decodeString(toXorChars(""));
        table[259] = decodeString(toXorChars(""));
        table[260] = decodeString(toXorChars(""));
        table[261] = decodeString(toXorChars(""));
        table[262] = decodeString(toXorChars(""));
        table[263] = decodeString(toXorChars(""));
        table[264] = decodeString(toXorChars(""));
        table[265] = decodeString(toXorChars(""));
        table[266] = decodeString(toXorChars(""));
        table[267] = decodeString(toXorChars(""));
        table[268] = decodeString(toXorChars(""));
        table[269] = decodeString(toXorChars(""));
        table[270] = decodeString(toXorChars(""));
        table[271] = decodeString(toXorChars(""));
        table[272] = decodeString(toXorChars(""));
        table[273] = decodeString(toXorChars(""));
        table[274] = decodeString(toXorChars(""));
        table[275] = decodeString(toXorChars(""));
        table[276] = decodeString(toXorChars(""));
        table[277] = decodeString(toXorChars(""));
        table[278] = decodeString(toXorChars(""));
        table[279] = decodeString(toXorChars(""));
        table[280] = decodeString(toXorChars(""));
        table[281] = decodeString(toXorChars(""));
        table[282] = decodeString(toXorChars(""));
        table[283] = decodeString(toXorChars(""));
        table[284] = decodeString(toXorChars(""));
        table[285] = decodeString(toXorChars(""));
        table[286] = decodeString(toXorChars(""));
        table[287] = decodeString(toXorChars(""));
        table[288] = decodeString(toXorChars(""));
        table[289] = decodeString(toXorChars(""));
        table[290] = decodeString(toXorChars(""));
        table[291] = decodeString(toXorChars(""));
        table[292] = decodeString(toXorChars(""));
        table[293] = decodeString(toXorChars(""));
        table[294] = decodeString(toXorChars(""));
        table[295] = decodeString(toXorChars(""));
        table[296] = decodeString(toXorChars(""));
        table[297] = decodeString(toXorChars(""));
        table[298] = decodeString(toXorChars(""));
        table[299] = decodeString(toXorChars(""));
        table[300] = decodeString(toXorChars(""));
        table[301] = decodeString(toXorChars(""));
        table[302] = decodeString(toXorChars(""));
        table[303] = decodeString(toXorChars(""));
        table[304] = decodeString(toXorChars(""));
        table[305] = decodeString(toXorChars(""));
        table[306] = decodeString(toXorChars(""));
        table[307] = decodeString(toXorChars(""));
        table[308] = decodeString(toXorChars(""));
        table[309] = decodeString(toXorChars(""));
        table[310] = decodeString(toXorChars(""));
        table[311] = decodeString(toXorChars(""));
        table[312] = decodeString(toXorChars(""));
        table[313] = decodeString(toXorChars(""));
        table[314] = decodeString(toXorChars(""));
        table[315] = decodeString(toXorChars(""));
        table[316] = decodeString(toXorChars(""));
        table[317] = decodeString(toXorChars(""));
        table[318] = decodeString(toXorChars(""));
        table[319] = decodeString(toXorChars(""));
        table[320] = decodeString(toXorChars(""));
        table[321] = decodeString(toXorChars(""));
        table[322] = decodeString(toXorChars(""));
        table[323] = decodeString(toXorChars(""));
        table[324] = decodeString(toXorChars(""));
        table[325] = decodeString(toXorChars(""));
        table[326] = decodeString(toXorChars(""));
        table[327] = decodeString(toXorChars(""));
        table[328] = decodeString(toXorChars(""));
        table[329] = decodeString(toXorChars(""));
        table[330] = decodeString(toXorChars(""));
        table[331] = decodeString(toXorChars(""));
        table[332] = decodeString(toXorChars(""));
        table[333] = decodeString(toXorChars(""));
        table[334] = decodeString(toXorChars(""));
        table[335] = decodeString(toXorChars(""));
        table[336] = decodeString(toXorChars(""));
        table[337] = decodeString(toXorChars(""));
        table[338] = decodeString(toXorChars(""));
        table[339] = decodeString(toXorChars(""));
        table[340] = decodeString(toXorChars(""));
        table[341] = decodeString(toXorChars(""));
        table[342] = decodeString(toXorChars(""));
        table[343] = decodeString(toXorChars(""));
        table[344] = decodeString(toXorChars(""));
        table[345] = decodeString(toXorChars(""));
        table[346] = decodeString(toXorChars(""));
        table[347] = decodeString(toXorChars(""));
        table[348] = decodeString(toXorChars(""));
        table[349] = decodeString(toXorChars(""));
        table[350] = decodeString(toXorChars(""));
        table[351] = decodeString(toXorChars(""));
        table[352] = decodeString(toXorChars(""));
        table[353] = decodeString(toXorChars(""));
        table[354] = decodeString(toXorChars(""));
        table[355] = decodeString(toXorChars(""));
        table[356] = decodeString(toXorChars(""));
        table[357] = decodeString(toXorChars(""));
        table[358] = decodeString(toXorChars(""));
        table[359] = decodeString(toXorChars(""));
        table[360] = decodeString(toXorChars(""));
        table[361] = decodeString(toXorChars(""));
        table[362] = decodeString(toXorChars(""));
        table[363] = decodeString(toXorChars(""));
        table[364] = decodeString(toXorChars(""));
        table[365] = decodeString(toXorChars(""));
        table[366] = decodeString(toXorChars(""));
        table[367] = decodeString(toXorChars(""));
        table[368] = decodeString(toXorChars(""));
        table[369] = decodeString(toXorChars(""));
        table[370] = decodeString(toXorChars(""));
        table[371] = decodeString(toXorChars(""));
        table[372] = decodeString(toXorChars(""));
        table[373] = decodeString(toXorChars(""));
        table[374] = decodeString(toXorChars(""));
        table[375] = decodeString(toXorChars(""));
        table[376] = decodeString(toXorChars(""));
        table[377] = decodeString(toXorChars(""));
        stringTable = table;

        verbose = false;
        // One String parameter, matching the constructor that run2 calls when optionMap holds an
        // argument for a provider class.
        constructorArgTypes = new Class [] {String.class};
        // The bundle name is computed in the same way as the table. Each user message goes through
        // resources.getString with a table entry or a literal as key, so a missing key throws
        // MissingResourceException.
        resources = ResourceBundle.getBundle(decodeString(toXorChars("")));
        collator = Collator.getInstance();
        hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        delimiters = "";
        // Strength 0 is Collator.PRIMARY. Flag names and yes/no answers compared through collator
        // therefore match regardless of case, so an upper-case flag is accepted like its
        // lower-case form.
        KeyTool.collator.setStrength(0);
    }

    /**
     * Private: the only instance is created by main.
     */
    private KeyTool() {}

    // pass arguments along to run method directly
    public static void main(String args[]) {
        new KeyTool().run(args,System.out);
    }

    /**
     * Any exception from parsing or from the command ends up here. A message goes to standard
     * output, with the stack trace as well when verbose is set, and the JVM exits with status 1.
     * The finally block overwrites the password arrays taken from the command line with spaces and
     * drops the references.
     */
    public void run(String[] args, PrintStream ps) {
        try {
            parseArguments(args);
            run2(ps);
        } catch (Exception e) {
            // An exception whose class name equals stringTable[76] is reported with the resource
            // prefix and the exception only, without the extra verbose line.
            if (e.getClass().getName().equals(stringTable[76])) {
                System.out.println(resources.getString(stringTable[77]) + e);
            } else if (verbose) {
                System.out.println(stringTable[78]);
                System.out.println(resources.getString(stringTable[77]) + e);
            } else {
                System.out.println(resources.getString(stringTable[78]) + e);
            }

            if (verbose) {
                e.printStackTrace();
            }
            System.exit(1);

        } finally {
            // clear the passwords passed in
            if (storePassword != null) {
                Arrays.fill(storePassword, ' ');
                storePassword=null;
            }
            if (keyPass != null) {
                Arrays.fill(keyPass, ' ');
                keyPass=null;
            }
            if (keyPassword != null) {
                Arrays.fill(keyPassword, ' ');
                keyPassword=null;
            }
            if (entryPassword != null) {
                Arrays.fill(entryPassword, ' ');
                entryPassword=null;
            }
            if (secretPassword != null) {
                Arrays.fill(secretPassword, ' ');
                secretPassword=null;
            }
            if (destKeyPass != null) {
                Arrays.fill(destKeyPass, ' ');
                destKeyPass=null;
            }
        }
    }

    /**
     * Consumes flags from left to right while the arguments start with '-'. A flag that takes a
     * value advances i, and when no value follows it ends in printUsageAndExit. Later flags
     * override earlier ones. An argument left over after the flags, or no command flag at all,
     * also leads to printUsageAndExit, which exits the JVM, so a normal return means alias is set.
     */
    void parseArguments(String args[]) {

        if (args.length == 0)
            printUsageAndExit();

        int i;
        for (i = 0; i < args.length && args[i].startsWith("-"); i++) {
            String flags = args[i];
            // Command flags only store a table entry in alias. Some commands accept two spellings,
            // which is why several branches test two entries.
            if (collator.compare(flags, stringTable[324]) == 0) {
                alias = stringTable[283];
            } else if (collator.compare(flags, stringTable[351]) == 0) {
                alias = stringTable[254];
            } else if (collator.compare(flags, stringTable[364]) == 0 ||
                    collator.compare(flags, stringTable[345]) == 0) {
                alias = stringTable[229];
            } else if (collator.compare(flags, stringTable[355]) == 0 ||
                    collator.compare(flags, stringTable[346]) == 0) {
                alias = stringTable[266];
            } else if (collator.compare(flags, stringTable[142]) == 0) {
                // printUsageAndExit exits the JVM, so this return is never reached.
                printUsageAndExit();
                return;
            } else if (collator.compare(flags, stringTable[369]) == 0) {
                alias = stringTable[244];
            } else if (collator.compare(flags, stringTable[356]) == 0 ||
                    collator.compare(flags, stringTable[347]) == 0) {
                alias = stringTable[219];
            } else if (collator.compare(flags, stringTable[334]) == 0) {
                alias = stringTable[214];
            } else if (collator.compare(flags, stringTable[372]) == 0) {
                alias = stringTable[264];
            } else if (collator.compare(flags, stringTable[358]) == 0) {
                alias = stringTable[238];
            } else if (collator.compare(flags, stringTable[375]) == 0) {
                alias = stringTable[253];
            } else if (collator.compare(flags, stringTable[339]) == 0) {
                alias = stringTable[281];
            } else if (collator.compare(flags, stringTable[329]) == 0) {
                alias = stringTable[222];
            } else if (collator.compare(flags, stringTable[344]) == 0) {
                alias = stringTable[275];
            } else if (collator.compare(flags, stringTable[322]) == 0) {
                alias = stringTable[267];
            } else if (collator.compare(flags, stringTable[332]) == 0) {
                alias = stringTable[256];
            } else if (collator.compare(flags, stringTable[370]) == 0) {
                alias = stringTable[257];
            } else if (collator.compare(flags, stringTable[321]) == 0) {
                alias = stringTable[218];
            } else if (collator.compare(flags, stringTable[323]) == 0 ||
                    collator.compare(flags, stringTable[363]) == 0) {
                // Pattern shared by all value flags: i moves to the value, and at the end of args
                // the usage is printed and the JVM exits.
                i++;
                if (i == args.length)
                    printUsageAndExit();
                signerName = args[i];
            } else if (collator.compare(flags, stringTable[354]) == 0 ||
                    collator.compare(flags, stringTable[340]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                storePassword = args[i].toCharArray();
            } else if (collator.compare(flags, stringTable[320]) == 0 ||
                    collator.compare(flags, stringTable[327]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                storeType = args[i];
            } else if (collator.compare(flags, stringTable[319]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                // The source keystore password is also recorded in enteredPasswords, as are caPass
                // and newKeyPass below.
                password = args[i].toCharArray();
                enteredPasswords.add(password);
            } else if (collator.compare(flags, stringTable[366]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                destStoreType = args[i];
            } else if (collator.compare(flags, stringTable[66]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                caPass = args[i].toCharArray();
                enteredPasswords.add(caPass);
            } else if (collator.compare(flags, stringTable[279]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                newKeyPass = args[i].toCharArray();
                enteredPasswords.add(newKeyPass);
            } else if (collator.compare(flags, stringTable[330]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                destAlias2 = args[i];
            } else if (collator.compare(flags, stringTable[328]) == 0 ||
                    collator.compare(flags, stringTable[352]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                providerName = args[i];
            } else if (collator.compare(flags, stringTable[376]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                classPath = args[i];
            } else if (collator.compare(flags, stringTable[221]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                keyPassword = args[i].toCharArray();
            } else if (collator.compare(flags, stringTable[276]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                destKeyPass = args[i].toCharArray();
            } else if (collator.compare(flags, stringTable[360]) == 0 ||
                    collator.compare(flags, stringTable[365]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                alias2 = args[i];
            } else if (collator.compare(flags, stringTable[349]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                distinguishedName = args[i];
            } else if (collator.compare(flags, stringTable[338]) == 0 ||
                    collator.compare(flags, stringTable[326]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                destAlias = args[i];
            } else if (collator.compare(flags, stringTable[374]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                distinguishedName2 = args[i];
            } else if (collator.compare(flags, stringTable[335]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                // Integer.parseInt throws NumberFormatException on a non-numeric size, and run
                // then reports the error and exits.
                keySize = Integer.parseInt(args[i]);
            } else if (collator.compare(flags, stringTable[357]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                dname2 = args[i];
            } else if (collator.compare(flags, stringTable[318]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                dname = args[i];
            } else if (collator.compare(flags, stringTable[359]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                // Long.parseLong is used because validityDays is a long. Malformed input fails as
                // for the key size, and a value of zero or below is refused later by run2.
                validityDays = Long.parseLong(args[i]);
            } else if (collator.compare(flags, stringTable[368]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                inputFile = args[i];
            } else if (collator.compare(flags, stringTable[337]) == 0) {
                // Clears an alias given earlier. If an alias flag appears later as well, run2
                // rejects the password command because both are set.
                alias2 = null;
                keyEntryPass = true;
            } else if (collator.compare(flags, stringTable[333]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                importFile = args[i];
            } else if (collator.compare(flags, stringTable[331]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                certOutputFile = args[i];
            } else if (collator.compare(flags, stringTable[348]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                defaultAlias = args[i];
            } else if (collator.compare(flags, stringTable[343]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                outputFile = args[i];
            } else if (collator.compare(flags, stringTable[373]) == 0 ||
                    collator.compare(flags, stringTable[341]) == 0) {
                i++;
                if (i == args.length)
                    printUsageAndExit();
                // Provider flag. The class name is queued, and if the next argument is the flag in
                // stringTable[353], the argument after that becomes the constructor argument.
                // Example: the flag, a.b.P, the separator and cfg give commands [a.b.P] and
                // optionMap {a.b.P=cfg}, with i left on cfg.
                if (commands == null)
                    commands = new Vector(3);
                commands.add(args[i]);
                // an optional value may follow the command after a separator flag
                if (args.length > i+1) {
                    String flag1 = args[i+1];
                    if (collator.compare(flag1, stringTable[353]) == 0) {
                        // A separator with nothing after it is a usage error.
                        if (args.length==i+2) {
                            printUsageAndExit();
                        }
                        String value = args[i+2];
                        optionMap.put(args[i], value);
                        i+=2;
                    }
                }
            } else if (collator.compare(flags, stringTable[371]) == 0) {
                verbose2 = true;
            } else if (collator.compare(flags, stringTable[362]) == 0) {
                verbose = true;
            } else if (collator.compare(flags, stringTable[342]) == 0) {
                forceFlag = true;
            } else if (collator.compare(flags, stringTable[361]) == 0) {
                noPrompt2 = true;
            } else if (collator.compare(flags, stringTable[367]) == 0) {
                listAllAliases = true;
            } else if (collator.compare(flags, stringTable[350]) == 0) {
                keyPassSame = true;
            } else if (collator.compare(flags, stringTable[325]) == 0) {
                protectedAuth = true;
            } else {
                // Unknown flag: the message names the flag, then the usage is printed and the JVM
                // exits.
                System.err.println(resources.getString(stringTable[336]) +
                        flags);
                printUsageAndExit();
            }
        }

        // The first argument without '-' stops the loop. Anything left over is rejected, so every
        // operand must be given as a flag value.
        if (i < args.length || alias == null)
            printUsageAndExit();
    }

  /**
   * Runs the selected command in fixed phases: check store types and flag combinations, register
   * providers, open the keystore location, create and load the keystore (prompting for its
   * password), align key passwords for isKnownOption types, dispatch on alias, and save when
   * importedAny is set. Later phases depend on fields set by earlier ones, such as inStream,
   * protectedPath, providerName and storePassword.
   */
  void run2(PrintStream out) throws Exception {
    // Protected-path store type. Seven commands are refused, and no password may come from the
    // command line except a key password together with keyPassSame. Otherwise the key password
    // becomes the fixed entry stringTable[24].
    if (storeType != null && storeType.equalsIgnoreCase(stringTable[224])) {
      protectedPath = true;

      /**
       * Not all commands are allowed for this keystore type.
       */
      if (alias.equals(stringTable[238]) ||
          alias.equals(stringTable[275]) ||
          alias.equals(stringTable[264]) ||
          alias.equals(stringTable[257]) ||
          alias.equals(stringTable[218]) ||
          alias.equals(stringTable[256]) ||
          alias.equals(stringTable[214]))
      {
        throw new Exception(resources.getString(stringTable[241]));
      }

      // The command that calls importFromSource cannot take a store or key password on this path.
      if (alias.equals(stringTable[267])
          && ((storePassword != null) || (keyPassword != null))) {
        throw new Exception(resources.getString(stringTable[265]));
      }

      /**
       * Not all passwords can be specified.
       */
      if (storePassword != null) {
        throw new Exception(resources.getString(stringTable[242]));
      }

      if (keyPassword != null && !keyPassSame) {
        throw new Exception(resources.getString(stringTable[228]));
      }

      if (!keyPassSame) {
        keyPassword = stringTable[24].toCharArray();
      }
    }

    // For a protected source store, loadKeyStore sets the passwords itself, so giving them as
    // flags is an error.
    if (destStoreType != null && destStoreType.equalsIgnoreCase(stringTable[224])) {
      destProtected = true;

      /**
       * Not all passwords can be specified.
       */
      if (password != null || caPass != null) {
        throw new Exception(resources.getString(stringTable[255]));
      }
    }

    // noneKeystore as location means that no file backs the store. The protected path needs a real
    // URL, so this combination is refused.
    if (noneKeystore.equals(signerName)) {
      if (protectedPath) {
        throw new Exception(resources.getString(stringTable[71]));
      }

      noStoreFile = true;
    }

    /**
     * Fall back to the default keystore type.
     */
    if (storeType == null) {
      storeType = KeyStore.getDefaultType();
    }

    /**
     * Destination keystore type also falls back to the default keystore type.
     */
    if (destStoreType == null) {
      destStoreType = KeyStore.getDefaultType();
    }

    // The hardwareStoreType type has no file, so its location must be noneKeystore. Any other
    // location prints the usage and exits.
    if (hardwareStoreType.equalsIgnoreCase(storeType)) {
      noPrompt = true;
    }

    if (noPrompt && !noStoreFile) {
      System.err.println(resources.getString(stringTable[272]));
      System.err.println();
      printUsageAndExit();
    }

    // For that type, the command that calls protectKeyEntry or protectAllKeys and the command that
    // sets keyPass are unsupported, and key passwords cannot be given at all.
    if (noPrompt && (alias.equals(stringTable[238]) ||
        alias.equals(stringTable[275])
    )) {
      throw new UnsupportedOperationException(resources.getString(stringTable[231]));
    }

    /*
     * Key passwords cannot be specified.
     */
    if (noPrompt && (keyPassword != null || destKeyPass != null)) {
      throw new IllegalArgumentException(resources.getString(stringTable[270]));
    }

    // isKnownOption types keep key passwords equal to the store password, so the command that
    // re-protects keys with their own password is refused.
    if (isKnownOption(storeType)) {
      if (alias.equals(stringTable[238])) {
        throw new UnsupportedOperationException(resources.getString(stringTable[248]));
      }
    }

    // With protectedAuth, every command-line password is refused.
    if (protectedAuth && !((storePassword == null) && (keyPassword == null) && (destKeyPass == null))) {
      throw new IllegalArgumentException(resources.getString(stringTable[230]));
    }

    // Checked before any keystore work, so a bad validity fails before anything is read or
    // written.
    if (validityDays <= 0) {
      throw new Exception(resources.getString(stringTable[227]));
    }

    /**
     * Register additional providers specified on the command line.
     */
    if (commands != null) {
      // Extra providers are loaded before KeyStore.getInstance, so the store type may come from
      // one of them.
      ClassLoader loader = null;
      if (classPath != null) {
        // Class path order: the paths from the system properties stringTable[245] and
        // stringTable[243], then classPath.
        URL[] urls = sun.security.tools.PathList.pathToURLs(sun.security.tools.PathList.appendPath(
            sun.security.tools.PathList.appendPath(sun.security.tools.PathList.appendPath(null,
                System.getProperty(stringTable[245])), System.getProperty(stringTable[243])),
            classPath));
        loader = new URLClassLoader(urls);
      } else {
        loader = ClassLoader.getSystemClassLoader();
      }

      Provider[] installed = Security.getProviders();
      Enumeration e = commands.elements();
      while (e.hasMoreElements()) {
        String provName = (String) e.nextElement();
        int ix = 0;
        String cn = provName;
        // Example: the class name a.b.MyProv is compared by its simple part, MyProv, with the
        // names of the installed providers.
        if ((ix = provName.lastIndexOf('.')) > 0) {
          cn = provName.substring(ix + 1);
        }
        for (ix = 0; ix < installed.length; ix++) {
          if (installed[ix].getName().equals(cn)) {
            break;
          }
        }
        // ix below installed.length means that the search loop broke on a match, and such a
        // provider is not loaded again.
        if ((ix == 0) || (ix < installed.length)) {
          continue;
        }

        Class pc = null;
        if (loader != null) {
          pc = loader.loadClass(provName);
        } else {
          pc = Class.forName(provName);
        }

        // With an optionMap entry the one-String constructor is used, otherwise newInstance with
        // no arguments. Any reflective failure propagates to run.
        String arg = (String) optionMap.get(provName);
        Object obj = null;
        if (arg == null) {
          obj = pc.newInstance();
        } else {
          Constructor cs = pc.getConstructor(constructorArgTypes);
          obj = cs.newInstance(new Object[] { arg });
        }

        // A loaded class that is not a Provider is an error naming the class.
        if (!(obj instanceof Provider)) {
          MessageFormat mf = new MessageFormat(resources.getString(stringTable[236]));
          Object[] source = { provName };
          throw new Exception(mf.format(source));
        }

        // Security.addProvider appends at the end of the preference order, so installed providers
        // still come first for lookups that do not name a provider.
        Security.addProvider((Provider) obj);
      }
    }

    // The listing command cannot combine verbose2 with forceFlag.
    if (alias.equals(stringTable[253]) && verbose2) {
      if (forceFlag) {
        System.err.println(resources.getString(stringTable[252]));
        printUsageAndExit();
      }
    }

    // The re-protect command needs exactly one of alias2 and keyEntryPass: neither, or both, is a
    // usage error.
    if (alias.equals(stringTable[238])) {
      if (alias2 == null && !keyEntryPass) {
        printUsageAndExit();
      }
    }

    if (alias.equals(stringTable[238])) {
      if (alias2 != null && keyEntryPass) {
        printUsageAndExit();
      }
    }

    // For the command that calls generateKeyPair, a key password from the command line must have
    // at least six characters. For example, "abc12", with five, is refused.
    if (alias.equals(stringTable[266])) {
      if ((keyPassword != null) && (keyPassword.length < 6)) {
        throw new Exception(resources.getString(stringTable[278]));
      }
    }

    // The same six-character minimum applies to destKeyPass for every command.
    if ((destKeyPass != null) && (destKeyPass.length < 6)) {
      throw new Exception(resources.getString(stringTable[280]));
    }

    // Every command except stringTable[281], which only prints certificates from input, opens the
    // keystore location here.
    if (!alias.equals(stringTable[281])) {
      if (protectedPath) {
        // The protected path requires an explicit location that parses as a URL.
        if (signerName == null) {
          throw new Exception(resources.getString(stringTable[240]));
        }
        try {
          sourceUrl = new URL(signerName);
          inStream = sourceUrl.openStream();
        } catch (IOException ioe) {
          // An IOException whose message contains stringTable[69] is tolerated only for the four
          // commands listed. inStream then stays null, and loading with a null stream gives an
          // empty keystore.
          if (ioe.getMessage().indexOf(stringTable[69]) > -1) {
            if (!alias.equals(stringTable[266])) {
              if (!alias.equals(stringTable[244])) {
                if (!alias.equals(stringTable[267])) {
                  if (!alias.equals(stringTable[219])) {
                    throw new Exception(resources.getString(stringTable[70]) + signerName);
                  }
                }
              }
            }
          } else {
            throw ioe;
          }
        }
      } else {
        if (signerName == null) {
          // Default location: the directory from the system property stringTable[261], the
          // platform separator, then the file name stringTable[251].
          signerName = System.getProperty(stringTable[261]) + File.separator + stringTable[251];
        }
        if (!noStoreFile) {
          try {
            try {
              // A location that does not parse as a URL is taken as a file path and turned into a
              // file URL.
              sourceUrl = new URL(signerName);
            } catch (java.net.MalformedURLException me) {
              File cf = new File(signerName);
              // An existing file of length zero is refused instead of being loaded.
              if (cf.exists() && cf.length() == 0) {
                throw new Exception(resources.getString(stringTable[277]) + signerName);
              }
              sourceUrl = cf.toURI().toURL();
            }
            // A location containing stringTable[274] is refused with a message naming it.
            if (signerName.indexOf(stringTable[274]) >= 0) {
              MessageFormat mf = new MessageFormat(resources.getString(stringTable[226]));
              Object[] source = { signerName };
              throw new Exception(mf.format(source));
            }
            inStream = sourceUrl.openStream();
          } catch (FileNotFoundException fnfe) {
            if (!alias.equals(stringTable[266])) {
              if (!alias.equals(stringTable[256])) {
                if (!alias.equals(stringTable[244])) {
                  if (!alias.equals(stringTable[267])) {
                    if (!alias.equals(stringTable[219])) {
                      throw new Exception(resources.getString(stringTable[223]) + signerName);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    if (alias.equals(stringTable[214]) ||
        alias.equals(stringTable[264])
    ) {
      // Copy and move need a destination alias. When none was given it is read from the console,
      // and an empty reply is an error.
      if (destAlias == null) {
        destAlias = readPromptedLine(stringTable[250]);
        if (destAlias.equals("")) {
          throw new Exception(resources.getString(stringTable[234]));
        }
      }
    }

    // The delete command reads the alias from the console when none was given, and an empty reply
    // is an error.
    if (alias.equals(stringTable[254])) {
      if (alias2 == null) {
        alias2 = readPromptedLine(null);
        if (alias2.equals("")) {
          throw new Exception(resources.getString(stringTable[115]));
        }
      }
    }

    /**
     * Instantiate the keystore of the requested type.
     */
    if (providerName == null) {
      // A provider named here must be registered, which is why the extra providers were added
      // above.
      keyStore = KeyStore.getInstance(storeType);
    } else {
      keyStore = KeyStore.getInstance(storeType, providerName);
    }

    /**
     * Ensure the provider name is a canonical name.
     */
    providerName = keyStore.getProvider().getName();

    /**
     * Load the keystore.
     */
    if (!noStoreFile) {
      // The first load uses whatever password is known at this point, possibly null, and a null
      // inStream gives an empty keystore. The stream is closed at once, so a reload below has to
      // open a new one.
      keyStore.load(inStream, storePassword);
      if (inStream != null) {
        inStream.close();
      }
    }
    // With no file and a known password, the keystore is initialized empty under that password.
    if (noStoreFile && (storePassword != null)) {
      keyStore.load(null, storePassword);
    } else if (!noStoreFile && (storePassword != null)) {
      // A new store, with no file read, needs a password of at least six characters.
      if (inStream == null) {
        if (storePassword.length < 6) {
          throw new Exception(resources.getString(stringTable[268]));
        }
      }
    } else if (storePassword == null) {
      // No password yet. For the commands listed, the user is prompted up to three times, unless
      // authentication is external or the path is protected.
      if (!protectedAuth && !protectedPath && (alias.equals(stringTable[283]) ||
          alias.equals(stringTable[254]) ||
          alias.equals(stringTable[266]) ||
          alias.equals(stringTable[256]) ||
          alias.equals(stringTable[219]) ||
          alias.equals(stringTable[267]) ||
          alias.equals(stringTable[214]) ||
          alias.equals(stringTable[264]) ||
          alias.equals(stringTable[222]) ||
          alias.equals(stringTable[275]) ||
          alias.equals(stringTable[238]) ||
          alias.equals(stringTable[244]) ||
          alias.equals(stringTable[257]) ||
          alias.equals(stringTable[218])))
      {
        // Each round counts as one attempt. A password under six characters is refused when a file
        // backs the store, and a new store also needs a matching confirmation. Example: "abc" is
        // refused, then "secret1" confirmed as "secret1" ends the loop after two attempts.
        int attempts = 0;
        do {
          if (alias.equals(stringTable[267])) {
            System.err.print(resources.getString(stringTable[235]));
          } else {
            System.err.print(resources.getString(stringTable[5]));
          }
          System.err.flush();
          storePassword = Password.readPassword(System.in);
          enteredPasswords.add(storePassword);
          if (storePassword == null) {
            attempts++;
          } else {
            if (!noStoreFile && storePassword.length < 6) {
              System.err.println(resources.getString(stringTable[3]));
              storePassword = null;
            }
            if (storePassword != null) {
              if (!noStoreFile && inStream == null) {
                System.err.print(resources.getString(stringTable[215]));
                char[] verifyPass = Password.readPassword(System.in);
                enteredPasswords.add(verifyPass);
                if (!java.util.Arrays.equals(storePassword, verifyPass)) {
                  System.err.println(resources.getString(stringTable[202]));
                  storePassword = null;
                }
              }
            }
            attempts++;
          }
        } while (storePassword == null && attempts < 3);
        // After three failed attempts the method returns: the command does not run and nothing is
        // saved.
        if (storePassword == null) {
          System.err.println(resources.getString(stringTable[134]));
          return;
        }
      } else if (!protectedAuth && !alias.equals(stringTable[281]) && !protectedPath) {
        System.err.print(resources.getString(stringTable[5]));
        System.err.flush();
        storePassword = Password.readPassword(System.in);
        enteredPasswords.add(storePassword);
      }
      /*
       * Reload the keystore with the password just read.
       */
      if (noStoreFile) {
        keyStore.load(null, storePassword);
      } else {
        if (inStream != null) {
          try {
            sourceUrl = new URL(signerName);
          } catch (java.net.MalformedURLException urlNative) {
            sourceUrl = new File(signerName).toURI().toURL();
          }
          inStream = sourceUrl.openStream();
          keyStore.load(inStream, storePassword);
          inStream.close();
        }
      }
    }

    // For isKnownOption types every key password given must equal the store password. Unless
    // keyEntryPass is set, a different one is replaced by the store password, with a message
    // naming the flag it came from.
    if (storePassword != null && isKnownOption(storeType)) {
      if (!keyEntryPass) {
        MessageFormat ibmFormat = new MessageFormat(resources.getString(stringTable[62]));
        if (keyPassword != null) {
          if (!java.util.Arrays.equals(storePassword, keyPassword)) {
            Object[] source = { stringTable[221] };
            System.err.println(ibmFormat.format(source));
            keyPassword = storePassword;
          }
        }
        if (destKeyPass != null) {
          if (!java.util.Arrays.equals(storePassword, destKeyPass)) {
            Object[] source = { stringTable[276] };
            System.err.println(ibmFormat.format(source));
            destKeyPass = storePassword;
          }
        }
        if (newKeyPass != null) {
          if (!java.util.Arrays.equals(storePassword, newKeyPass)) {
            Object[] source = { stringTable[279] };
            System.err.println(ibmFormat.format(source));
            newKeyPass = storePassword;
          }
        }
      }
    }

    if (alias.equals(stringTable[281])) {
      // The certificate factory serves the certificate printer, the certificate import and the
      // identity database import.
      certFactory = CertificateFactory.getInstance(stringTable[225]);
    } else if (alias.equals(stringTable[219])) {
      certFactory = CertificateFactory.getInstance(stringTable[225]);
    } else if (alias.equals(stringTable[244])) {
      certFactory = CertificateFactory.getInstance(stringTable[225]);
    }

    if (listAllAliases) {
      // Loaded before dispatch, so every chain search and duplicate check in this run can consult
      // the trusted store.
      cacertsStore = loadKeyStore2();
    }

    // Certificate request: printed to inputFile when given, otherwise to out. With verbose2 and a
    // file, a message naming the file follows.
    if (alias.equals(stringTable[283])) {
      PrintStream pstmo = out;
      if (inputFile != null) {
        pstmo = new PrintStream(new FileOutputStream(inputFile));
      }
      printCertRequest(alias2, dname, pstmo);
      if (verbose2 && inputFile != null) {
        MessageFormat mf = new MessageFormat(resources.getString(stringTable[259]));
        Object[] source = { inputFile };
        System.err.println(mf.format(source));
        System.err.println(resources.getString(stringTable[282]));
      }
    } else if (alias.equals(stringTable[254])) {
      // The caller saves afterwards, because deleting marks the keystore as changed.
      deleteAlias(alias2);
      importedAny = true;
    } else if (alias.equals(stringTable[229])) {
      // Export: with keyPassSame a PKCS#12 bundle holding the private key is written, otherwise
      // only the certificate.
      PrintStream pstmo = out;
      if (inputFile != null) {
        pstmo = new PrintStream(new FileOutputStream(inputFile));
      }
      if (keyPassSame) {
        exportKeyEntry(alias2, pstmo);
      } else {
        printCertificate(alias2, pstmo);
      }
      if (inputFile != null) {
        MessageFormat mf = new MessageFormat(resources.getString(stringTable[246]));
        Object[] source = { inputFile };
        System.err.println(mf.format(source));
      }
    } else if (alias.equals(stringTable[266])) {
      if (dname2 == null) {
        // Default key algorithm: stringTable[114] on the protected path, stringTable[116]
        // otherwise.
        dname2 = protectedPath ? stringTable[114] : stringTable[116];
      }
      generateKeyPair(alias2, distinguishedName2, dname2, keySize, dname);
      importedAny = true;
    } else if (alias.equals(stringTable[256])) {
      if (dname2 == null) {
        dname2 = stringTable[260];
      }
      // An alias and a range cannot both be given.
      if (alias2 != null) {
        if (distinguishedName != null) {
          throw new Exception(resources.getString(stringTable[271]));
        }
      }
      // Without a range one key is generated under alias2, and run2 saves at its end. With a
      // range, generateSecretKeys saves by itself and importedAny stays false, so run2 does not
      // save a second time.
      if (distinguishedName == null) {
        generateSecretKey(alias2, dname2, keySize);
        importedAny = true;
      } else {
        if (distinguishedName != null) {
          String[] cpslt = splitParts(distinguishedName);
          // splitParts gives {prefix, low, high}, parseRange checks them and returns the two
          // bounds, and expandRange turns them into the alias list.
          BigInteger[] value = parseRange(cpslt[0], cpslt[1], cpslt[2]);
          generateSecretKeys(expandRange(cpslt[0], value[0], value[1]), dname2, keySize);
        }
      }
    } else if (alias.equals(stringTable[244])) {
      InputStream ibmInputStream = System.in;
      if (inputFile != null) {
        ibmInputStream = new FileInputStream(inputFile);
      }
      // Reads the identity database from inputFile or standard input. importIdentityDatabase
      // itself sets importedAny for each entry it adds.
      importIdentityDatabase(ibmInputStream);
    } else if (alias.equals(stringTable[219])) {
      InputStream ibmInputStream = System.in;
      if (inputFile != null) {
        ibmInputStream = new FileInputStream(inputFile);
      }
      // The target alias defaults to defaultAlias. keyPassSame reads a PKCS#12 bundle, an existing
      // key entry takes the input as a certificate reply, and anything else becomes a new trusted
      // certificate.
      String cieiString = (alias2 != null) ? alias2 : defaultAlias;
      if (keyPassSame) {
        importedAny = importPkcs12Entry(cieiString, ibmInputStream);
        if (importedAny) {
          System.err.println(resources.getString(stringTable[247]));
        } else {
          System.err.println(resources.getString(stringTable[233]));
        }
      } else if (keyStore.isKeyEntry(cieiString)) {
        importedAny = importCertReply(cieiString, ibmInputStream);
        if (importedAny) {
          System.err.println(resources.getString(stringTable[269]));
        } else {
          System.err.println(resources.getString(stringTable[258]));
        }
      } else {
        importedAny = importCertificate(cieiString, ibmInputStream);
        if (importedAny) {
          System.err.println(resources.getString(stringTable[232]));
        } else {
          System.err.println(resources.getString(stringTable[220]));
        }
      }
    } else if (alias.equals(stringTable[267])) {
      // importedAny is set even when nothing was imported, so the store is saved whenever
      // importFromSource returns normally.
      importFromSource();
      importedAny = true;
    } else if (alias.equals(stringTable[214])) {
      // copyEntry uses entryPassword as the password of the copy. It comes from destKeyPass or is
      // prompted for there.
      entryPassword = destKeyPass;
      copyEntry(alias2, destAlias, true);
      importedAny = true;
    } else if (alias.equals(stringTable[264])) {
      // Move: the entry is copied under the source's own password and the original is then
      // deleted.
      if (alias2 == null) {
        alias2 = defaultAlias;
      }
      copyEntry(alias2, destAlias, false);
      if (keyStore.containsAlias(alias2)) {
        deleteAlias(alias2);
      }
      importedAny = true;
    } else if (alias.equals(stringTable[238])) {
      // Re-protection, either of one named entry through protectKeyEntry or of every key entry
      // through protectAllKeys.
      entryPassword = destKeyPass;
      if ((alias2 != null) && !keyEntryPass) {
        protectKeyEntry(alias2);
      } else if (keyEntryPass) {
        protectAllKeys();
      }
      importedAny = true;
    } else if (alias.equals(stringTable[253])) {
      if (alias2 != null) {
        // Lists one entry with the warning check on, or the whole keystore.
        printEntry(alias2, out, true);
      } else {
        printKeyStore(out);
      }
    } else if (alias.equals(stringTable[281])) {
      InputStream ibmInputStream = System.in;
      if (inputFile != null) {
        ibmInputStream = new FileInputStream(inputFile);
      }
      // Prints certificates read from inputFile or standard input; the keystore was not opened for
      // this command.
      printCertificates(ibmInputStream, out);
    } else if (alias.equals(stringTable[222])) {
      // selfSignCertificate receives distinguishedName2 as the new issuer and dname as the
      // signature algorithm.
      selfSignCertificate(alias2, distinguishedName2, dname);
      importedAny = true;
    } else if (alias.equals(stringTable[275])) {
      // Store-password change. keyPass comes from destKeyPass or from a confirmed prompt that must
      // differ from the store password, and saveKeyStore then writes with it. When keyPass was
      // prompted for and the type is isKnownOption, keyEntryPass is forced, so every key entry
      // also moves to the new password, unlocked with the old store password.
      keyPass = destKeyPass;
      if (keyPass == null) {
        if (isKnownOption(storeType) && !keyEntryPass) {
          keyEntryPass = true;
        }
        keyPass = readConfirmedPassword(stringTable[239], storePassword);
      }
      if (keyEntryPass) {
        entryPassword = keyPass;
        keyPassword = storePassword;
        protectAllKeys();
      }
      importedAny = true;
    } else if (alias.equals(stringTable[257])) {
      // Wrapped-key import. The password for the new entries is read first, then defaultAlias and
      // importFile are required, and the file must exist and be readable.
      if (keyPassword == null) {
        keyPassword = readPassword(stringTable[273], (String) null, (char[]) null);
      }
      if (defaultAlias == null || importFile == null) {
        printUsageAndExit();
      }
      if (importFile != null) {
        File file1 = new File(importFile);
        if (!file1.exists() || !file1.canRead()) {
          throw new Exception(resources.getString(stringTable[263]));
        }
      }
      importKeys(defaultAlias, importFile, keyStore);
    } else if (alias.equals(stringTable[218])) {
      // Wrapped-key export. The public key of defaultAlias wraps the secret keys, an alias and a
      // range exclude each other, and the output file is confirmed before it is replaced.
      PublicKey pk = null;
      if ((alias2 != null) && (distinguishedName != null)) {
        throw new Exception(resources.getString(stringTable[271]));
      }
      if (defaultAlias == null || certOutputFile == null) {
        printUsageAndExit();
      }
      if (defaultAlias != null) {
        if (!keyStore.containsAlias(defaultAlias)) {
          MessageFormat ibmFormat = new MessageFormat(resources.getString(stringTable[249]));
          Object[] source = { defaultAlias };
          throw new Exception(ibmFormat.format(source));
        }
        pk = getPublicKey2(defaultAlias, keyStore);
        if (pk == null) {
          MessageFormat ibmFormat = new MessageFormat(resources.getString(stringTable[237]));
          Object[] source = { defaultAlias };
          throw new Exception(ibmFormat.format(source));
        }
      }
      if (certOutputFile != null) {
        File file = new File(certOutputFile);
        // Ask before overwriting an existing output file.
        if (file.exists()) {
          // Only a reply equal to "y", ignoring case, continues. End of input or any other reply
          // returns without exporting.
          System.err.print(certOutputFile + resources.getString(stringTable[262]));
          BufferedReader ibmReader = new BufferedReader(new InputStreamReader(System.in));
          String okAnswer = null;
          try {
            okAnswer = ibmReader.readLine();
          } catch (IOException ioe) {
            throw new Exception(ioe);
          }
          if (okAnswer == null) {
            return;
          }
          if (!okAnswer.equalsIgnoreCase("y")) {
            return;
          }
        }
      }
      // Aliases to export: the expanded range, the single alias2, or one empty alias when neither
      // was given.
      String[] expanded = { "" };
      if (distinguishedName != null) {
        String[] cpslt = splitParts(distinguishedName);
        BigInteger[] value = parseRange(cpslt[0], cpslt[1], cpslt[2]);
        expanded = expandRange(cpslt[0], value[0], value[1]);
      } else if (alias2 != null) {
        expanded[0] = alias2;
      }
      exportKeys(expanded, pk, keyStore);
    }

    if (importedAny) {
      // Only commands that set importedAny reach this; the listing and printing commands leave the
      // file untouched.
      saveKeyStore();
    }
  }

  /**
   * Saves the keystore back to the place it was loaded from, after a command has changed it.
   */
  private void saveKeyStore() throws Exception {
    if (verbose2) {
      MessageFormat mf = new MessageFormat(resources.getString(stringTable[2]));
      Object[] source = { noStoreFile ? stringTable[1] : signerName };
      System.err.println(mf.format(source));

    }

    // For noPrompt types the store is asked to persist itself, with a null stream and a null
    // password.
    if (noPrompt) {
      keyStore.store(null, null);
    } else {
      // Types whose upper-case name starts with hardwareStoreType are not written at all.
      if (storeType.toUpperCase().startsWith(hardwareStoreType)) {
        return;
      }
      // Protected path: the keystore is written back through the URL connection's output stream.
      if (protectedPath) {
        OutputStream outStream = sourceUrl.openConnection().getOutputStream();
        keyStore.store(outStream, storePassword);
        outStream.close();
      } else {
        // With neither keyPass nor a store password, the user is prompted once. A null answer
        // prints a message and leaves nothing to test below, so nothing is written.
        if (keyPass == null) {
          if (storePassword == null) {
            System.err.print(resources.getString(stringTable[5]));
            storePassword = Password.readPassword(System.in);
            if (storePassword == null) {
              System.err.print(resources.getString(stringTable[3]));
            }
          } else if (storePassword != null) {
          }
        }
        // Set to 1 once the existing file accepts the password, or when there is no file yet.
        int sp = 0;
        // Before overwriting, the existing file is loaded with the store password into a second
        // keystore. Success or a missing file sets sp to 1. An IOException prints a message and
        // leaves sp at 0, so the file is not written.
        if (keyPass == null) {
          if (storePassword != null) {
            KeyStore keyStore2 = KeyStore.getInstance(storeType);
            FileInputStream ibmInputStream = null;
            try {
              ibmInputStream = new FileInputStream(signerName);
              keyStore2.load(ibmInputStream, storePassword);
              sp = 1;
            } catch (FileNotFoundException e) {
              sp = 1;
            } catch (IOException e) {
              System.err.print(resources.getString(stringTable[4]));
            } finally {
              if (ibmInputStream != null) {
                ibmInputStream.close();
              }
            }
          }
        }

        // Written when keyPass is set, which skips that check, or when the check passed. With
        // noStoreFile the stream is null and the keystore receives store(null, password).
        if (keyPass != null || sp == 1) {
          FileOutputStream fos = noStoreFile ? (FileOutputStream) null : new FileOutputStream(
              signerName);
          keyStore.store(fos, (keyPass != null) ? keyPass : storePassword);
          if (fos != null) {
            fos.close();
          }
        }
      }
    }
  }

    /**
     * Imports private key material from a PKCS#12 bundle under alias, with the bundle's
     * certificates arranged into a chain. Returns true when shrouded or plain private keys were
     * found and stored, and false when the bundle held neither. The alias must be new, and a
     * failed MAC check with keyPassword is an error.
     */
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

        // forceFlag expects Base64 text between header and footer lines. Otherwise the raw bytes
        // are read with one read of in.available() bytes.
        if (forceFlag) {
            pkcs12Bytes = readPemBody(in);
        } else {
            pkcs12Bytes = new byte[in.available()];
            in.read(pkcs12Bytes);
        }

        PKCS12PFX pkcs12PFX = new PKCS12PFX(pkcs12Bytes);

        // The same keyPassword checks the MAC, decrypts certificates and keys, and protects the
        // stored entry.
        if (pkcs12PFX.verifyMac(keyPassword) == false) {
            throw new Exception(resources.getString(stringTable[117]));
        }

        // load the certificates from the PKCS12 blob
        Certificate certs[] = pkcs12PFX.getCertificates(keyPassword, null, null);
        Certificate certChain[] = null;

        // One certificate: its chain is searched in the keystore and the trusted store, and a
        // failure throws. Several certificates: they are ordered by issuer. Without certificates
        // certChain stays null.
        if (certs != null) {
            if (certs.length == 1)
                certChain = buildChainFromStores(null, certs[0]);
            else
                certChain = orderCertificateChain(certs);
        }

        // load the shrouded keys from the PKCS12 blob
        EncryptedPrivateKeyInfo shroudedKeys[] =
            pkcs12PFX.getShroudedKeys(null, null, null);

        // Each decrypted key is rebuilt through KeyFactory with provider stringTable[111], chosen
        // by the algorithm name in its PrivateKeyInfo; other algorithms are an error. Every key
        // goes to the same alias, so with several keys only the last one remains.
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

                // On the protected path the entry uses the fixed password, not keyPassword.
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

        // Plain private keys are tried only when the bundle held no shrouded keys.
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

    /**
     * Returns the Base64-decoded body between a header line starting with stringTable[315] and the
     * next line starting with stringTable[314]. A missing header, or input that ends before the
     * footer, is an IOException. Body lines are concatenated together with their line ends and
     * handed to decodeBuffer as one string.
     */
    private byte[] readPemBody(InputStream in) throws IOException {
        long   pos     = 0;

        StringBuffer sb  = null;
        BufferedInputStream bis  = null;
        InputStreamReader reader = null;
        BufferedReader br = null;

        bis = new BufferedInputStream(in);

        try {
            // Charset named by stringTable[59], with the platform default as fallback when it is
            // unsupported.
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

    /**
     * Reads one line character by character, including its terminator. While reading it checks
     * whether the line starts with the eight characters in ca. At end of input a partial line is
     * returned only when it began with that marker, otherwise null. A CR followed by LF is
     * consumed as one line end; the extra read is undone with reset when the next character is not
     * LF.
     */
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

    /**
     * Builds and prints a signed certification request for the key entry under alias. The subject
     * name and public key come from the entry's certificate, and the private key from
     * getKeyAndPassword. When no key password was given, keyPassword keeps the one that worked.
     */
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
            // Default signature algorithm from the key algorithm: stringTable[116] or [141] keys
            // get [121], [114] keys get [120], and [122] keys get [133]; anything else is an
            // error. selfSignCertificate uses the same mapping, and generateKeyPair uses it
            // without [141].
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
        // The object returned by sign is printed to out.
        certRequest.sign(sigAlgName, privKey).print(out);
    }

    /**
     * Removes the entry, failing with a message naming the alias when it is absent. The caller
     * saves the keystore afterwards.
     */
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

    /**
     * Writes the certificate of alias, or of defaultAlias when null, through writeCertificate,
     * either raw or in Base64 as forceFlag decides. Without a store password the printWarning
     * block is shown first, except on the protected path.
     */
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

    /**
     * Asks for a new key password for userAlias, with check as the default. isKnownOption types
     * return check at once, and noPrompt returns null without asking. Up to three rounds: a null
     * read returns check, a password of six or more characters needs a matching confirmation, and
     * a shorter one is refused. Three failed rounds throw, with a message chosen by the current
     * command.
     */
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
                if (alias.equals(stringTable[214])) {
                    throw new Exception
                        (resources.getString(stringTable[213]));
                } else {
                    throw new Exception(resources.getString(stringTable[124]));
                }
            }
        }
        return null;
    }

    /**
     * Generates one secret key with providerName and stores it under alias, or defaultAlias when
     * null, without a certificate chain. The alias must be new.
     */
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
        // Key size: the one given, else 56 for stringTable[260] and 168 for stringTable[296].
        // Other algorithms need an explicit size.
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

        // A given key password must have six or more characters. Otherwise promptPassword supplies
        // one, with the store password as default. The value stays in keyPassword, so later keys
        // of a range reuse it without asking again.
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

    /**
     * Generates a key for each alias from expandRange under one shared key password, then saves
     * once and prints the count. If an alias already exists, generateSecretKey throws before the
     * save, so keys generated earlier in the same run are not written.
     */
    private void
        generateSecretKeys(String[] aliasList, String keyAlgorithm, int keysize)
            throws Exception {

        if (keyPassword == null) {
            keyPassword = promptPassword(alias2, (String) null, storePassword);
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



    /**
     * Creates a key pair through CertAndKeyGen, puts the public key in a self-signed certificate
     * valid for validityDays, and stores both as a new key entry under alias, or defaultAlias when
     * null. The subject comes from dn, or from readDistinguishedName when dn is null.
     */
    private void generateKeyPair(String alias,
                                 String dn,
                                 String keyAlgorithm,
                                 int keysize,
                                 String sigAlgorithm)
            throws Exception {
        X500Name x500Name;

        // Default key sizes: 256 for the key algorithm stringTable[122], 2048 for every other
        // algorithm.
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
            // A given signature algorithm is checked against the key. For stringTable[116] keys, a
            // lower-cased name containing stringTable[130] is refused; for stringTable[114] keys,
            // one containing stringTable[132].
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

        // getSelfCert takes the validity in seconds: 90 days gives 90 * 24 * 60 * 60 = 7,776,000.
        // validityDays is a long, so the product is computed in long arithmetic.
        chain[0] = keypair.getSelfCert(x500Name,
                                        validityDays
                                        * 24
                                        * 60
                                        * 60);

        // isKnownOption types reuse the store password as the key password.
        if (isKnownOption(storeType) && keyPassword == null && storePassword != null) {
            keyPassword = storePassword;
        }

        // Otherwise the user is prompted. A null read falls back to the store password, and a
        // password under six characters is asked for again.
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

    /**
     * Copies the entry at srcAlias, or defaultAlias when null, to dstAlias, which must be free.
     * getKeyStoreEntry unlocks the source, and its returned password replaces keyPassword. The
     * copy gets that same password when includeKeys is false or the type is isKnownOption,
     * otherwise entryPassword or a prompted one. An entry that needed no password is written
     * without protection.
     */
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


    /**
     * Re-protects one key entry with entryPassword, reading the current key password and the new
     * one when they are missing. The new one must differ from the old one and be confirmed. Any
     * failure, including a null key, prints the stringTable[139] message instead of throwing, and
     * the caller still saves.
     */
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

                // The existing chain is kept by passing it back to setKeyEntry.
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

    /**
     * Applies one new entryPassword to every key entry that opens with keyPassword. Entries that
     * fail are reported and left unchanged, and certificate entries are skipped.
     */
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

            // Only trusted identities and signers are imported. An alias already in the keystore
            // is reported and skipped.
            if (id instanceof SystemIdentity &&
                    ((SystemIdentity)id).isTrusted() ||
            id instanceof SystemSigner &&
                ((SystemSigner)id).isTrusted()) {
                if (keyStore.containsAlias(id.getName())) {
                    MessageFormat messageForm = new MessageFormat(
                                resources.getString(stringTable[210]));
                    Object[] s = { id.getName() };
                    System.err.println(messageForm.format(s));
                    continue;
                }

                java.security.Certificate[] certs = id.certificates();
                // Only the first certificate is used: it is DER-encoded and parsed again through
                // certFactory to get an X509Certificate. Identities without certificates are
                // skipped.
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
                        // Reached for self-signed certificates. One whose signature fails under
                        // its own public key makes the loop skip the whole identity.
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
                        // Signers also bring their private key. It is stored with the store
                        // password as its key password and a one-certificate chain, and the cs
                        // array is reused from one signer to the next.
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

        // importedAny is the same field that run2 checks, so this message appears only when
        // nothing at all was imported.
        if (!importedAny) {
            System.err.println(resources.getString(stringTable[209]));
        }
   }

    /**
     * Opens the source keystore named by outputFile and returns it loaded. On the protected path
     * it is read from a URL with a fixed password, otherwise from a file, or with no stream for
     * the hardwareStoreType type.
     */
    KeyStore loadKeyStore() throws Exception
    {
        InputStream in = null;
        if (destProtected) {
            if (outputFile == null) {

                throw new Exception(resources.getString(stringTable[63]));
            }
            // noneKeystore is not accepted as a location on the protected path.
            if (noneKeystore.equals(outputFile))
                throw new Exception(resources.getString(stringTable[71]));

            try {
                destUrl = new URL(outputFile);
                in = destUrl.openStream();

            } catch (IOException e) {
                // An IOException whose message contains stringTable[69] becomes an error naming
                // the location; other errors propagate unchanged.
                if (e.getMessage().indexOf(stringTable[69]) > -1)

                    throw new Exception(resources.getString(stringTable[70])+outputFile);
                else
                    throw e;
            }
            // On this path the source password is always the fixed entry stringTable[24].
            password = stringTable[24].toCharArray() ;
        } else {
            // For this store type nothing is opened and in stays null, so load below gets no
            // stream; outputFile must then equal noneKeystore or the tool fails.
            if (hardwareStoreType.equalsIgnoreCase(destStoreType))  {
                if (!noneKeystore.equals(outputFile))
                {
                    java.text.MessageFormat form = new java.text.MessageFormat(resources.getString(stringTable[65]));
                    Object[] source = {destStoreType};

                    System.err.println(form.format(source));
                    System.err.println();
                    failWithError();
                }
            } else {
                // Other types need a path. An existing empty file is refused, and a missing file
                // makes the FileInputStream constructor throw FileNotFoundException.
                if (outputFile == null)
                    throw new Exception(resources.getString(stringTable[68]));
                File kf = new File(outputFile);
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

            // Prompts for the source password when none is known. A null answer loads without a
            // password and triggers the warning block below.
            System.err.print(resources.getString(stringTable[64]));
            System.err.flush();
            password = Password.readPassword(System.in);
            enteredPasswords.add(password);
        }

        // For isKnownOption types the source key password must equal the source store password. A
        // different caPass is replaced, with a message naming the flag.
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

        // A null in, which occurs for the hardwareStoreType type, gives the store without reading
        // a stream.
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
        // With alias2 a single entry is imported. Otherwise every entry is imported, and the
        // per-entry options destAlias, caPass and newKeyPass are refused.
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
        // Target alias: destAlias when given, otherwise the source alias. errArgs always names the
        // source alias in messages.
        String nalias = (destAlias == null) ? alias : destAlias;
        final Object[] errArgs = {alias};

        // Alias conflict. With noPrompt2 a message is printed and setEntry later replaces the
        // existing entry. Otherwise a yes/no prompt follows; the result for an empty reply asks
        // for a new alias, and an empty new alias skips the entry with result 0.
        if (keyStore.containsAlias(nalias)) {
            if (noPrompt2) {
                final MessageFormat form = new MessageFormat(resources.getString(stringTable[25]));

                System.err.println(form.format(errArgs));
 
            } else {
                String reply = promptYesNo(new MessageFormat(resources.getString(stringTable[8])).format(errArgs));
                if (stringTable[10].equals(reply)) {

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
            // verbose prints whether the source passwords were supplied, masking their values.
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

            // getKeyStoreEntry returns the entry and the password that opened it, which is null
            // when none was needed. An unrecoverable key gives result 2.
            obj = getKeyStoreEntry(loadedKeyStore, alias, password, caPass);

            ksEntry = (KeyStore.Entry) obj[0];


        } catch (UnrecoverableKeyException e) {
            System.err.println(e);
            System.err.println(new MessageFormat(resources.getString(stringTable[17])).format(errArgs));
            return 2;
        }

        // Protected working store: private keys get the fixed password and other entries none,
        // whatever newKeyPass held before.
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
            // Password for the copy: newKeyPass first, else the store password for a protected
            // source, else the password that opened the source entry. With none, the entry is
            // written without protection.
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
            // Secret keys cannot go into a protected-path store, so they give result 2.
            if (protectedPath && loadedKeyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class) ) {

                    final MessageFormat form = new MessageFormat(resources.getString(stringTable[20]));

                    System.err.println(form.format(errArgs));
                    return 2;
            }
    
            // setEntry replaces any entry that has the same alias. A KeyStoreException reports the
            // alias and the cause, and gives result 2.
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
        // Imports each source entry and counts result 1 as success. After a failure the user may
        // stop, unless noPrompt2. The summary prints the successes and the rest of the total, so
        // skipped and unvisited entries count with the failures: 5 entries with 3 imported prints
        // 3 and 2.
        int totalnum = loadedKeyStore.size();
        int successnum = 0;
        int res = 0;

        for (Enumeration aliases = loadedKeyStore.aliases(); aliases.hasMoreElements(); ) {
            String alias = (String) aliases.nextElement();
            res = importEntry(loadedKeyStore, alias);
            if (res == 2) {
                 if (!noPrompt2) {
                    String reply = promptYesNo(stringTable[73]);
                    // Stops on stringTable[75], the result promptYesNo gives for the affirmative
                    // replies.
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
        // Prints one entry: a header with the alias and its creation date (no date for noPrompt
        // types), then a body that depends on the entry type. The long form, chosen by verbose2,
        // forceFlag or verbose, shows whole certificates. The short form shows a fingerprint
        // computed with algorithm stringTable[85].
        if (storePassword == null && checkWarn && !protectedPath) {
            printWarning();
        }

        if (!keyStore.containsAlias(alias)) {
            final MessageFormat form = new MessageFormat(resources.getString(stringTable[38]));
            final Object[] source = {alias};

            throw new Exception(form.format(source));
        }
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

            // Chain in the long form: each certificate is numbered from 1 and printed as details
            // (verbose2 with X.509), as toString (verbose), or encoded (otherwise). The short form
            // shows only the fingerprint of the first certificate.
            Certificate[] certChain = keyStore.getCertificateChain(alias);
            if (certChain != null) {

                if (verbose2 == true || forceFlag == true || verbose == true) {
                    out.println(resources.getString(stringTable[103])+certChain.length);

                    for (int i = 0; i < certChain.length; i++) {
                        out.println(new MessageFormat(resources.getString(stringTable[34])).format(
                                new Object[] {new Integer(i + 1)}));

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
                    out.println(resources.getString(stringTable[101])
                        + getCertificateFingerprint(stringTable[85], certChain[0]));
                 }
            }

        } else if (keyStore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {

            // Trusted certificate: details with verbose2, encoded with forceFlag, toString with
            // verbose, otherwise a label and the fingerprint.
            Certificate cert = keyStore.getCertificate(alias);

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
        // Prints the type, the provider and the entry count (a separate singular message for
        // exactly one entry), then each entry through printEntry without a second warning. The two
        // closing lines are printed after every entry when verbose2 or forceFlag is set.
        if (storePassword == null && !protectedPath) {
            printWarning();
        } else {
            out.println();
        }

        out.println(resources.getString(stringTable[313])+keyStore.getType());
        out.println(resources.getString(stringTable[308])+keyStore.getProvider().getName());
        out.println();

        final MessageFormat form = (keyStore.size() == 1) ?
                                   new MessageFormat(resources.getString(stringTable[310])) :
                                   new MessageFormat(resources.getString(stringTable[312]));

        final Object[] source = {new Integer(keyStore.size())};



        out.println((form.format(source)));

         out.println();


        for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
            printEntry(((String)aliases.nextElement()), out, false);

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

        // Parses all certificates from in. A parse error, an empty input and any non-X.509
        // certificate are each an error. Each certificate is printed through printCertificateInfo,
        // numbered only when there is more than one.
        Collection c = null;

        try {
            c = certFactory.generateCertificates(in);
        } catch (CertificateException ce) {
            throw new Exception(resources.getString(stringTable[33]), ce);
        }

        if (c.isEmpty()) {
            throw new Exception(resources.getString(stringTable[32]));
        } else {
            Certificate[] certs =
                (Certificate[])c.toArray(new Certificate[c.size()]);

            for (int i = 0; i < certs.length; i++) {
                X509Certificate x509Cert = null;
                try {
                    x509Cert = (X509Certificate) certs[i];
                } catch (ClassCastException cce) {
                    throw new Exception(resources.getString(stringTable[31]));
                }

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

        // getKeyAndPassword unlocks the key, prompting when the store password fails. The password
        // that worked is kept when keyPassword was null.
        PrivateKey privateKey = (PrivateKey) objs[0];
        if ( keyPassword == null ) {
            keyPassword = (char[]) objs[1];
        }

        // Determine the signature algorithm from the key algorithm:
        if (sigAlgName == null) {
            // Same default mapping from key algorithm to signature algorithm as printCertRequest.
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
        // The old certificate is parsed again so that its info structure, field stringTable[288],
        // can be edited and reused.
        X509CertImpl oldCertImpl = new X509CertImpl(encoded);
        X509CertInfo info = (X509CertInfo) oldCertImpl.get(stringTable[288]);

        // Determine new validity:
        Date firstDate = new Date();
        Date lastDate = new Date();
        // validityDays is a long, so the milliseconds are computed in long arithmetic: 90 days
        // adds 90 * 1000 * 24 * 60 * 60 = 7,776,000,000 ms.
        lastDate.setTime(firstDate.getTime() + validityDays*1000*24*60*60);
        CertificateValidity interval = new CertificateValidity(firstDate, lastDate);

        info.set(stringTable[291], interval);

        // Need a new serial number:
        CertificateSerialNumber serialNum =
            new CertificateSerialNumber((int)(firstDate.getTime()/1000));
        // The serial number is the current time in whole seconds, cast to int. For example,
        // 1,000,000,000,000 ms gives 1,000,000,000.
        info.set(stringTable[293], serialNum);

        // We can use either the old or new issuer name:
        X500Name issuer = null;
        // The issuer is kept or replaced, and the chosen value is then also set under field
        // stringTable[286].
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

        // The first signature only yields the algorithm identifier. It is written into info, and a
        // new certificate is built and signed again, so the signed content carries that
        // identifier.
        newCert.sign(privateKey, sigAlgName, sigProviderName);

        AlgorithmId algID = (AlgorithmId)newCert.get(stringTable[289]);
        info.set(stringTable[290], algID);

        newCert = new X509CertImpl(info);
        newCert.sign(privateKey, sigAlgName, sigProviderName);

        // The entry keeps its key and gets a one-certificate chain, protected by keyPassword or,
        // when that is null, the store password.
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
        // Replaces the chain of the key entry under alias with one built from the reply read from
        // instream. The private key is unlocked first, and the entry must already have a
        // certificate. Returns false when the user declines an untrusted chain.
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
        // A single reply certificate is completed from the stores and must carry the existing
        // public key. Several certificates are rearranged around the existing key.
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
        // Imports one X.509 certificate as a trusted entry under a new alias. A self-signed
        // certificate must verify under its own key, or cert.verify throws. Whether it is stored
        // depends on whether it is already present, whether it is self-signed, the user's replies,
        // and whether a chain to it can be built.
        if (alias == null) {

            throw new Exception(resources.getString(stringTable[115]));
        }

        if (keyStore.containsAlias(alias)) {
            final MessageFormat form = new MessageFormat(resources.getString(stringTable[113]));
            final Object[] source = {alias};

            throw new Exception(form.format(source));
        }

        X509Certificate cert = null;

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
            cert.verify(cert.getPublicKey());  // verify the self-signature
            selfSigned = true;

        }

        // check if cert already exist in keyStore
        aliasInCacerts = keyStore.getCertificateAlias(cert);
        // Already in the working store: an error on the protected path, otherwise a report and a
        // yes/no question.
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
                // A self-signed certificate is also looked up in the trusted store, with the same
                // rules.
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

        // Unless prompting is off or the reply was stringTable[75], the empty-reply result
        // declines. With no reply at all, the certificate is stored when buildChainFromStores
        // finds a chain; if that throws, it is shown and confirmed by hand.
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

            // Refused: null, under six characters, or equal to oldPasswd. For example, typing the
            // current password again costs an attempt.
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

                if (Arrays.equals(pw1, pw2)) {
                    // The confirmation copy is wiped before returning; the first copy is the
                    // result.
                    Arrays.fill(pw2, ' ');
                    return pw1;
                } else {
                    System.err.println(resources.getString(stringTable[202]));

                }
            }

            // Arrays from a failed round are wiped before the next round.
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
        // A given prompt is placed into message stringTable[207], otherwise message
        // stringTable[208] is shown. A new reader on System.in is made on each call, and readLine
        // returns null at end of input.
        if (prompt != null) {
            final MessageFormat form = new MessageFormat(resources.getString(stringTable[207]));
            final Object[] source = {prompt};

            System.err.print(form.format(source));

        } else {
            System.err.print(resources.getString(stringTable[208]));
        }
        InputStreamReader sysin = new InputStreamReader(System.in);
        BufferedReader inr = new BufferedReader(sysin);
        return inr.readLine();
    }

    /**
     * Like readPromptedLine, but prints the prompt text as given, without a resource message.
     */
    private String readLine2(String prompt) throws Exception {
        System.err.print(prompt);
        InputStreamReader sysin = new InputStreamReader(System.in);
        BufferedReader inr = new BufferedReader(sysin);
        return inr.readLine();
    }

    /**
     * Reads a password for alias up to three times. A non-null password argument acts as a
     * default: the prompt then also shows startingMsg, a null read keeps the default, and the loop
     * ends after one round. Without a default each null read retries, and three null reads throw.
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

            password = (readPw == null) ? password : readPw;

        } while (password == null && ++count < 3);

        if (password == null) {
            throw new Exception(KeyTool.resources.getString(stringTable[134]));
        }

        return password;
    }

    /**
     * Fills message stringTable[84] with subject, issuer, serial number in lower-case hex,
     * validity dates, three fingerprints (algorithms stringTable[83], [85] and [86]), signature
     * algorithm and version. A serial number of 255 appears as ff.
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
     * Compares subject and issuer names only. Callers that need the signature checked do it
     * themselves.
     */
    private boolean isSelfSigned(X509Certificate cert) {
        return cert.getSubjectDN().equals(cert.getIssuerDN());
    }

    /**
     * getCertificateAlias finds an entry holding an equal certificate. The trusted store is
     * searched only with listAllAliases.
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
     * Asks for six name parts, each defaulting to the previous answer and to stringTable[47] the
     * first time. It builds an X500Name and repeats until the confirmation matches the resource
     * stringTable[43] or the resource under key "y", compared through the case-insensitive
     * collator.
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
     * Shows the prompt and the default through message stringTable[0]. An empty line or end of
     * input returns defaultVal.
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
     * With forceFlag: header stringTable[61], the Base64 of the DER encoding, then footer
     * stringTable[60], with the marker bytes in charset stringTable[59] or the platform default.
     * Otherwise the DER bytes are written raw.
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
     * Writes the key entry under alias as a PKCS#12 bundle. The private key is encrypted with
     * keyPassword, the certificate chain (or single certificate) is encrypted with the same
     * password, both carry the alias as friendly name and a public-key digest as local key ID, and
     * a MAC with keyPassword seals the bundle. The key password is read before a null alias is
     * replaced with defaultAlias.
     */
    private void exportKeyEntry(String alias, PrintStream out) throws Exception {
        String kaString = alias;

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
        // Entries without a chain fall back to their single certificate; an entry with neither is
        // an error.
        if (chain == null) {
            // No chain: fall back to the single certificate
            chain = new Certificate[1];
            chain[0] = keyStore.getCertificate(kaString);
            if (chain[0] == null)
                throw new Exception(new MessageFormat(KeyTool.resources.getString(stringTable[87])).format(new Object[] {kaString}));
        }

        // Make sure the cipher is available
        Security.getProviders();
        // Cipher.getInstance throws here when transformation stringTable[104] is unavailable,
        // before any part of the bundle is built.
        Cipher.getInstance(stringTable[104]);

        // Put an empty PKCS12 package together
        PKCS12PFX pkcs12Data = new PKCS12PFX();

        // A hash of the public key ties the friendlyName to the key.

        PKCSAttribute localKeyID;

        // Local key ID: a digest, with algorithm stringTable[85], of the first certificate's
        // public key. The same attribute goes on the key bag and on every certificate bag, so the
        // key and its certificates can be paired.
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
        // On the protected path the key is read with the fixed password, but the bundle is still
        // encrypted with keyPassword.
        if (protectedPath) {
            privKey = (PrivateKey) keyStore.getKey(kaString, stringTable[24].toCharArray());

        } else {
            privKey = (PrivateKey) keyStore.getKey(kaString, keyPassword);
        }

        ShroudedKeyBag pkcsKey;
        EncryptedPrivateKeyInfo encryptInfo;
        SafeBag safeBag;

        // encrypt the private key with a Password-Based encryption algorithm
        PrivateKeyInfo pki = new PrivateKeyInfo(privKey.getEncoded());
        // EncryptedPrivateKeyInfo is built from keyPassword and the two algorithm entries
        // stringTable[107] and stringTable[106].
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

        // Each certificate bag gets its own attribute set holding the shared local key ID and the
        // same friendly name.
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
        // Certificates are added under password privacy with algorithm stringTable[105] and
        // keyPassword.
        pkcs12Data.addSafeBagsWithPasswordPrivacy(certBags,
                stringTable[105],
                keyPassword);

        pkcs12Data.applyMac(keyPassword);

        // Same Base64 armor as writeCertificate; without forceFlag the DER bytes are written raw.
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
     * Appends two upper-case hex digits. The byte is sign-extended, but the masks keep the right
     * bits: (byte)0xAB is -85, (-85 & 0xf0) >> 4 = 10 gives 'A', and -85 & 0x0f = 11 gives 'B'.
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
     * Joins two-digit hex pairs with colons: {0x0A, 0xFF} gives 0A:FF, and an empty array gives an
     * empty string.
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
     * Returns {entry, password} for alias. It first tries getEntry with no protection for
     * certificate and key entries, or for any entry of the hardwareStoreType type; on success the
     * returned password is null. On failure it retries with keyPass, or with storePass and then a
     * prompted password; isKnownOption and hardwareStoreType types rethrow instead of prompting.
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
                entry = keyStore.getEntry(alias, param);
            }
            keyPass = null;
        } catch (Exception e) {
            if (hardwareStoreType.equalsIgnoreCase(keyStore.getType())) {
                // No password retry for this store type
                throw e;
            }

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
     * Returns {key, password} for a private or secret key entry, and rejects other entry types.
     * Without a key password the store password is tried first and becomes the returned password
     * when it works. An UnrecoverableKeyException then leads to a prompt, or is rethrown for
     * noPrompt types.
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
     * Digests the encoded certificate through providerName, falling back to any provider when that
     * provider is unknown or lacks the algorithm, and formats the digest with toColonHex. A
     * 20-byte digest gives 20 pairs and 19 colons.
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
     * Five lines, stringTable[30], [29], [28], [27] and [30], framed by blank lines; loadKeyStore
     * prints the same block.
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
     * Orders a reply chain so that it starts with the certificate holding cert's public key and
     * each following certificate issued the one before it, then checks that every signature
     * verifies under the next key. Unless noPrompt2, the top certificate is checked for trust.
     * Returns null when the user declines an untrusted top. The array passed in is reordered in
     * place.
     */
    private Certificate[] arrangeCertificateChain(String alias, Certificate cert, Certificate[] chain)
            throws Exception {
        PublicKey key = cert.getPublicKey();

        // Find the certificate in the chain that holds the public key of cert

        int i = 0;
        while (i < chain.length && !key.equals(chain[i].getPublicKey())) {
            i++;
        }

        // None of the reply certificates carries the existing public key, so the reply does not
        // belong to this entry.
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

        // Example: [CA, EE, Int] with EE matching becomes [EE, CA, Int] after the swap. EE's
        // issuer is Int, so position 1 takes Int: [EE, Int, CA]. The last position is not
        // searched; the verification loop checks it.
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

        Certificate certificate = chain[chain.length - 1];
        // Top certificate in no store: a trusted-store certificate whose key verifies it is looked
        // for. If one is found and the top is not self-signed, that certificate is appended.
        // Otherwise the top is shown, and the empty-reply result returns null.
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
     * Builds a leaf-first chain for eeCert from the certificates in the working store and, with
     * listAllAliases, in the trusted store. It throws when no chain reaches a self-signed
     * certificate. With existingCert, eeCert must carry the same public key and must not be the
     * same certificate.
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

        // Both stores feed one table keyed by subject, so collectChain can cross between them on a
        // single path.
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

        // collectChain fills v root first, so the copy reverses it: [Root, Int, EE] becomes [EE,
        // Int, Root].
        if (collectChain((X509Certificate) eeCert, v, caHash) == true) {
            // construct the chain from the vector
            Certificate[] chain = new Certificate[v.size()];

            for (int i = 0, j = v.size() - 1; j >= 0; i++, j--) {
                chain[i] = v.elementAt(j);
            }

            return chain; // return chain from keystore or cacerts
        } else
            throw new Exception(
                    KeyTool.resources.getString(stringTable[110]));
    }

    /**
     * Depth-first search. A self-signed certificate ends the chain. Otherwise each candidate whose
     * subject equals eeCert's issuer and whose key verifies eeCert is tried recursively, and
     * eeCert is added after its parent succeeds. Returns false when no candidate exists or none
     * leads to a self-signed root.
     */
    private boolean collectChain(X509Certificate eeCert,
                                 Vector<Certificate> keyStoreChain,
                                 Hashtable<Principal, ? extends Vector<? extends Certificate>> caHash) {
        Principal eeSubject = eeCert.getSubjectDN();
        Principal parentIssuer = eeCert.getIssuerDN();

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
     * Orders the certificates of a bundle. It indexes them by subject, finds the certificate whose
     * chain through the bundle covers every certificate, and reverses that chain so the leaf comes
     * first. Each link must then verify, and the top certificate is checked for trust as in
     * arrangeCertificateChain.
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

            // Every certificate must chain to a self-signed one inside the bundle, or the import
            // fails.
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

        // Same trust check as in arrangeCertificateChain, except that the reply is compared
        // ignoring case.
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

  /**
   * Asks until the reply is recognized. Empty, resource "n" or resource stringTable[45] give
   * stringTable[10]; resource "y" or resource stringTable[43] give stringTable[75]. Matching uses
   * the case-insensitive collator, and any other reply prints stringTable[284] and asks again.
   */
  private String promptYesNo(String text)
      throws IOException
  {
    String result;

    do {
      System.err.print(text);
      System.err.flush();
      BufferedReader reader =
          new BufferedReader(new InputStreamReader(System.in));
      String customReply = reader.readLine();

      /* an empty reply counts as the first answer */
      if (collator.compare(customReply, "") == 0
          || (collator.compare(customReply, resources.getString("n")) == 0)
          || (collator.compare(customReply, resources.getString(stringTable[45])) == 0)) {
        result = stringTable[10];
      } else if (collator.compare(customReply, resources.getString("y")) == 0
              || (collator.compare(customReply, resources.getString(stringTable[43])) == 0)) {
        result = stringTable[75];
      } else {
        System.err.println(resources.getString(stringTable[284]));
        result = null;
      }
    } while (result == null);
    return result;
  }

  /**
   * Loads the trusted certificates key store, if its file exists.
   **/
  private KeyStore loadKeyStore2()
      throws Exception {
    // Path: system property stringTable[79], then stringTable[82], stringTable[80] and
    // stringTable[81], joined with the platform separator. A missing file returns null, which is
    // why callers check cacertsStore for null. The store is loaded with a null password, of type
    // defaultStoreType and from providerName when that provider offers it.
    String fs = File.separator;
    File trustedFile = new File(System.getProperty(stringTable[79]) + fs
        + stringTable[82] + fs
        + stringTable[80] + fs + stringTable[81]);

    // if the file doesn't exist, there is no key store to return
    if (!trustedFile.exists()) {
      return null;
    }

    FileInputStream trustedFileStream = new FileInputStream(trustedFile);
    char[] password = null;

    KeyStore ks;

    /* get a new keystore object */
    try {
      ks = KeyStore.getInstance(defaultStoreType, providerName);
    } catch (NoSuchProviderException e) {
      ks = KeyStore.getInstance(defaultStoreType);
    } catch (KeyStoreException f) {
      ks = KeyStore.getInstance(defaultStoreType);
    }

    ks.load(trustedFileStream, password);
    trustedFileStream.close();
    return ks;
  }

  /**
   * Collects the certificates of a key store by their subject name.
   */
  private void collectCertificatesBySubject(KeyStore keyStore,
      Hashtable result) throws Exception {
    // Groups the certificates of every alias by subject name, skipping aliases without a
    // certificate and duplicate certificates. collectChain then looks issuers up in this table.
    // Every certificate is cast to X509Certificate.
    Enumeration aliases = keyStore.aliases();
    while (aliases.hasMoreElements()) {
      String alias = (String) aliases.nextElement();
      Certificate cert = keyStore.getCertificate(alias);
      if (cert != null) {
        // keytool only processes X509 certificates ...
        Principal subjectDN = ((X509Certificate)cert).getSubjectDN();

        Vector vector = (Vector) result.get(subjectDN);

        if (vector == null) {
          vector = new Vector();
          vector.addElement(cert);
        } else if (! vector.contains(cert)) {
          vector.addElement(cert);
        }

        result.put(subjectDN, vector);
      }
    }
  }

  /**
   * Helper method that prints usage page.
   */
  private void printUsageAndExit() {
    // Prints the usage text line by line and exits with status 1. Callers rely on it never
    // returning.
    System.err.println(resources.getString(stringTable[149]));
    System.err.println(resources.getString(stringTable[171]));
    System.err.println(resources.getString(stringTable[190]));
    System.err.println(resources.getString(stringTable[150]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));
    System.err.println();
    System.err.println(resources.getString(stringTable[161]));
    System.err.println(resources.getString(stringTable[143]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));
    System.err.println();
    System.err.println(resources.getString(stringTable[151]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));
    System.err.println();
    System.err.println(resources.getString(stringTable[192]));
    System.err.println(resources.getString(stringTable[148]));
    System.err.println(resources.getString(stringTable[144]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));
    System.err.println();
    System.err.println(resources.getString(stringTable[182]));
    System.err.println(resources.getString(stringTable[189]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[143]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[169]));
    System.err.println();
    System.err.println(resources.getString(stringTable[172]));
    System.err.println(resources.getString(stringTable[168]));
    System.err.println(resources.getString(stringTable[170]));
    System.err.println(resources.getString(stringTable[156]));
    System.err.println(resources.getString(stringTable[178]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));
    System.err.println();
    System.err.println(resources.getString(stringTable[162]));
    System.err.println(resources.getString(stringTable[179]));
    System.err.println(resources.getString(stringTable[170]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));
    System.err.println();
    System.err.println(resources.getString(stringTable[142]));
    System.err.println();
    System.err.println(resources.getString(stringTable[152]));
    System.err.println(resources.getString(stringTable[191]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));
    System.err.println();
    System.err.println(resources.getString(stringTable[193]));
    System.err.println(resources.getString(stringTable[168]));
    System.err.println(resources.getString(stringTable[159]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));
    System.err.println();
    System.err.println(resources.getString(stringTable[183]));
    System.err.println(resources.getString(stringTable[187]));
    System.err.println(resources.getString(stringTable[146]));
    System.err.println(resources.getString(stringTable[157]));
    System.err.println(resources.getString(stringTable[177]));
    System.err.println(resources.getString(stringTable[167]));
    System.err.println(resources.getString(stringTable[145]));
    System.err.println(resources.getString(stringTable[147]));
    System.err.println(resources.getString(stringTable[186]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));
    System.err.println();
    System.err.println(resources.getString(stringTable[173]));
    System.err.println(resources.getString(stringTable[160]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[181]));
    System.err.println();
    System.err.println(resources.getString(stringTable[163]));
    System.err.println(resources.getString(stringTable[158]));
    System.err.println(resources.getString(stringTable[185]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));
    System.err.println();
    System.err.println(resources.getString(stringTable[153]));
    System.err.println(resources.getString(stringTable[165]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));
    System.err.println();
    System.err.println(resources.getString(stringTable[184]));
    System.err.println(resources.getString(stringTable[168]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));
    System.err.println();
    System.err.println(resources.getString(stringTable[174]));
    System.err.println();
    System.err.println(resources.getString(stringTable[164]));
    System.err.println(resources.getString(stringTable[168]));
    System.err.println(resources.getString(stringTable[180]));
    System.err.println(resources.getString(stringTable[175]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));
    System.err.println();
    System.err.println(resources.getString(stringTable[154]));
    System.err.println(resources.getString(stringTable[155]));
    System.err.println(resources.getString(stringTable[188]));
    System.err.println(resources.getString(stringTable[176]));
    System.err.println(resources.getString(stringTable[166]));

    System.err.println();
    System.exit(1);
  }

  /**
   * Helper method that prints an indication of failure and then either
   * throws or exits with status 1.
   **/
  private void failWithError() {
    // Used by loadKeyStore when the hardwareStoreType type has a location other than noneKeystore.
    // With verbose the RuntimeException reaches run, which prints it and exits.
    System.err.println(resources.getString(stringTable[89]));
    if (verbose) {
      throw new RuntimeException(stringTable[88]);
    }
    System.exit(1);
  }

  // splits the first token into its first three characters and the rest;
  // the second token, if any, becomes the third part
  private String[] splitParts(String str)
      throws Exception {

    // Example: if the tokenizer yields "abc01" and "0F", the result is {"abc", "01", "0F"}, which
    // parseRange reads as prefix, low and high bound. The first token must have at least three
    // characters, or substring throws. A missing second token leaves the third part empty, which
    // parseRange rejects.
    String[] parts = {"", "", ""};
    StringTokenizer tokens = new StringTokenizer(str, delimiters);
    String firstElement = "";

    if (tokens.hasMoreTokens()) {
      firstElement = tokens.nextToken();
    }
    if (tokens.hasMoreTokens()) {
      parts[2] = tokens.nextToken();
    }

    if (firstElement != null) {
      parts[0] = firstElement.substring(0, 3);
      parts[1] = firstElement.substring(3);
    }

    return parts;
  }

  /**
   * True when every character is an ASCII letter after lower-casing; an empty name passes.
   */
  static boolean isAlphabetic(String name) {
    char ch;
    for (int i = 0; i < name.length(); i++) {
      ch = name.toLowerCase().charAt(i);
      if (!(ch >= 'a' && ch <= 'z')) {
        return false;
      }
    }
    return true;
  }

  /**
   * Throws on the first character not in hexDigits. Callers upper-case the string first.
   */
  static void checkValidChars(String str)
      throws Exception {

    for (int cnt = 0; cnt < str.length(); ++cnt) {
      if (!isValidChar(str.charAt(cnt))) {
        throw new Exception(resources.getString(stringTable[285]));
      }
    }
  }

  static boolean isValidChar(char chr) {
    for (int cnt = 0; cnt < hexDigits.length; ++cnt) {
      if (chr == hexDigits[cnt]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Appends the bytes of the array to the buffer, one at a time.
   **/
  void appendHex(byte[] inBytes, StringBuffer inBuffer) {
    for (byte b : inBytes) {
      appendHexByte(b, inBuffer);
    }
  }

  /**
   * Builds one alias per value from start to end inclusive: the name followed by the value as 18
   * hex digits. Example: name "key", start 0x1A and end 0x1B give key00000000000000001A and
   * key00000000000000001B.
   */
  private String[] expandRange(String name, BigInteger start, BigInteger end) {

    ArrayList v = new ArrayList();

    for (BigInteger n = start; n.compareTo(end) <= 0; n = n.add(BigInteger.ONE)) {
      byte[] numBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0};  // add space for most significant byte

      StringBuffer nextEntry = new StringBuffer(name);
      byte[] exponentAsBytes = n.toByteArray();

      // toByteArray may add a leading zero byte (255 gives {0, FF}). Right-aligning into nine
      // bytes absorbs it, and parseRange has already made sure every value fits.
      System.arraycopy(exponentAsBytes, 0, numBytes, numBytes.length - exponentAsBytes.length, exponentAsBytes.length);

      appendHex(numBytes, nextEntry);
      v.add(nextEntry.toString());
    }

    String[] result = new String[v.size()];
    result = (String[]) v.toArray(result);

    return result;
  }

  /**
   * Returns {low, high} from hex strings after several checks. The prefix must be letters, both
   * bounds must be present and hex, each must fit nine bytes with a zero top byte (at most 16 hex
   * digits of value), and high must not be below low. Example: "01" and "0F" give 1 and 15, while
   * 10000000000000000 fills the top byte and is refused.
   */
  private BigInteger[] parseRange(String name, String min, String max)
      throws Exception {
    BigInteger[] itmp = {null, null};

    if (!isAlphabetic(name)) {
      throw new Exception(resources.getString(stringTable[52]));
    }

    if (min == null || min.equals("") || max == null || max.equals("")) {
      MessageFormat form = new MessageFormat(resources.getString(stringTable[50]));
      Object[] source = {name};
      throw new Exception(form.format(source));
    }

    byte[] startParts = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] endParts = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    byte[] tmp;
    byte[] endBytes;

    checkValidChars(min.toUpperCase());
    checkValidChars(max.toUpperCase());

    itmp[0] = new BigInteger(min, 16);
    tmp = itmp[0].toByteArray();

    itmp[1] = new BigInteger(max, 16);
    endBytes = itmp[1].toByteArray();

    if (tmp.length > startParts.length || endBytes.length > endParts.length) {
      throw new Exception(resources.getString(stringTable[53]));
    }

    if (itmp[1].compareTo(itmp[0]) < 0) {
      throw new Exception(resources.getString(stringTable[49]));
    }
    // right-align both values in nine-byte arrays
    System.arraycopy(tmp, 0, startParts, startParts.length - tmp.length, tmp.length);
    System.arraycopy(endBytes, 0, endParts, endParts.length - endBytes.length, endBytes.length);

    if (startParts[0] != 0 || endParts[0] != 0) {
      throw new Exception(resources.getString(stringTable[51]));
    }

    return itmp;
  }

  /**
   * Imports wrapped secret keys from a key file, unwrapping them with the
   * private key under the given alias.
   */
  private void importKeys(String myAlias, String fileName, KeyStore db)
      throws Exception {
    FileInputStream input = new FileInputStream(fileName);

    /* Read the entire file */
    int fileSize = input.available();
    // The whole file is read in one read of available() bytes. Zero available bytes is an error
    // naming the file.
    if (fileSize == 0) {
      throw new Exception(fileName + resources.getString(stringTable[54]));
    }
    byte[] fileData = new byte[fileSize];
    input.read(fileData);

    byte[] wrappedKey;
    String algorithm;
    SecretKey secKey;
    String name;

    /* Get the private key for decoding */
    PrivateKey pKey = getPrivateKey2(myAlias, db, storePassword);

    // getPrivateKey2 hides failures, so a wrong store password or a missing alias shows up only as
    // this null check.
    if (pKey == null) {
      MessageFormat form = new MessageFormat(resources.getString(stringTable[55]));
      Object[] source = {myAlias};
      throw new Exception(form.format(source));
    }

    /* Parse the encoding to get the keys */
    int numKeys = 0;
    int curIndex = 0;
    // Record layout, as written by writeKeyEntry: four big-endian length bytes, then that many
    // bytes beginning with keyEntryTag, followed by DER general strings for name and algorithm and
    // an octet string holding the wrapped key. Example: length bytes 0, 0, 0, 64 take the next 64
    // bytes.
    while (curIndex < fileSize) {
      byte[] lengthBytes = new byte[4];
      System.arraycopy(fileData, curIndex, lengthBytes, 0, 4);
      curIndex += 4;

      int length = bytesToInt(lengthBytes);

      byte[] keyData = new byte[length];
      System.arraycopy(fileData, curIndex, keyData, 0, length);
      curIndex += length;

      /* We have the data, now parse it */
      if (keyEntryTag() != keyData[0]) {
        throw new Exception(resources.getString(stringTable[58]));
      }
      DerInputStream dis = new DerInputStream(keyData, 1,
          length - 1);
      name = dis.getGeneralString();
      algorithm = dis.getGeneralString();
      wrappedKey = dis.getOctetString();

      /* Unwrap the key */
      secKey = unwrapKey(wrappedKey, algorithm, pKey, providerName);

      /* See if it is already there */
      if (db.containsAlias(name)) {
        /* Already there -- tell user and stop */
        if (numKeys > 0) {
          // We imported some good keys, so save those changes
          saveKeyStore();
        }
        // On a name that is already present, the keys imported so far have been saved just before
        // the error, so a partial import is kept.
        System.err.println(numKeys + resources.getString(stringTable[56]));
        MessageFormat form = new MessageFormat(resources.getString(stringTable[57]));
        Object[] source = {name};
        throw new Exception(form.format(source));
      }

      // New entries get keyPassword and no chain.
      db.setKeyEntry(name, secKey, keyPassword, null);
      numKeys++;
    }
    if (numKeys > 0) {
      saveKeyStore();
    }
    // saveKeyStore runs here, so run2 does not set importedAny for this command.
    System.err.println(numKeys + resources.getString(stringTable[56]));

  }

  /**
   * Writes one record in the layout that importKeys reads: the length of the DER bytes plus one
   * for the tag byte, then the tag, then the DER bytes. Example: 63 DER bytes give length 64,
   * written as 0, 0, 0, 64.
   */
  private void writeKeyEntry(String alias, PublicKey publicKey, KeyStore db,
      OutputStream os)
      throws Exception {

    byte[] wrappedKey;
    SecretKey secKey;

    // Get the key from the DB
    secKey = getSecretKey(alias, db);

    // The alias must hold a secret key readable with keyPassword, otherwise an error names it.
    if (secKey == null) {
      // No secret key under this alias
      MessageFormat form = new MessageFormat(resources.getString(stringTable[217]));
      Object[] source = {alias};
      throw new Exception(form.format(source));
    }

    // Wrap the key
    wrappedKey = wrapKey(publicKey, secKey, providerName);

    /* DER-encode the alias, the key algorithm and the wrapped key */
    DerOutputStream tag = new DerOutputStream();
    tag.putGeneralString(alias);

    tag.putGeneralString(secKey.getAlgorithm());
    tag.putOctetString(wrappedKey);

    int length = tag.toByteArray().length + 1;
    byte tagByte = keyEntryTag();

    os.write(intToBytes(length));
    os.write(tagByte);
    os.write(tag.toByteArray());

  }

  /**
   * Exports the secret keys under the given aliases to the output file,
   * each wrapped with the given public key.
   */
  private void exportKeys(String[] curAliases, PublicKey pubexportKey,
      KeyStore db)
      throws Exception {

    // Go through each name in turn
    FileOutputStream keyIO = new FileOutputStream(certOutputFile);

    // The output file is created or truncated before the loop. Aliases are written in order, and
    // one without a secret key stops the export with an error.
    for (String curAlias : curAliases) {
      writeKeyEntry(curAlias, pubexportKey, db, keyIO);
    }
    keyIO.close();
    int numKeys = curAliases.length;

    System.err.println(numKeys + resources.getString(stringTable[317]));

  }

  /**
   * Get and return secret key
   */
  private SecretKey getSecretKey(String alias, KeyStore keyStore)
      throws Exception {
    // Reads a secret key with keyPassword; a null keyPassword prints the usage and exits. Returns
    // null when the alias is absent or holds another entry type.
    SecretKey knownKey = null;

    KeyStore.PasswordProtection passProtect =
        new KeyStore.PasswordProtection(keyPassword);

    if (keyPassword == null) {
      printUsageAndExit();
    } else {
      if (keyStore.containsAlias(alias)) {
        try {
          KeyStore.Entry keyEntry = keyStore.getEntry(alias, passProtect);
          if (keyEntry instanceof KeyStore.SecretKeyEntry) {

            KeyStore.SecretKeyEntry knownKeyEntry =
                (KeyStore.SecretKeyEntry) keyEntry;
            if (knownKeyEntry != null) {
              knownKey = knownKeyEntry.getSecretKey();
            }

          }
        } catch (UnrecoverableKeyException e) {
          throw new Exception(resources.getString(stringTable[117]));
        }
      }
    }
    return knownKey;
  }

  /**
   * Gets a private key from a key store, or null if it cannot be recovered.
   */
  private PrivateKey getPrivateKey2(String aname, // Alias name
      KeyStore keyStore,      // Key store
      char[] password)    // Password
      throws Exception {
    // Any exception, including a wrong password or an entry that is not a private key, yields
    // null.
    PrivateKey pvtKey = null;

    try {
      pvtKey = (PrivateKey) keyStore.getKey(aname, password);
    } catch (Exception e) {

    }

    return pvtKey;
  }

  /**
   * Get and return public key
   */
  private PublicKey getPublicKey2(String alias, KeyStore keyStore)
      throws Exception {
    // Public key from the first certificate of a private key entry's chain, or from a trusted
    // certificate entry. Returns null for other entries or when no certificate is present.
    PublicKey knownKey = null;

    if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
      Certificate[] certChain = keyStore.getCertificateChain(alias);

      if (certChain != null) {
        knownKey = certChain[0].getPublicKey();
      }

    } else if (keyStore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
      Certificate cert = keyStore.getCertificate(alias);

      if (cert != null) {
        knownKey = cert.getPublicKey();
      }
    }

    return knownKey;
  }

  /**
   * Wrap SecretKey with exportPub's public key.
   */
  private byte[] wrapKey(PublicKey exportPub,
      SecretKey wrappedKey,
      String provider)
      throws Exception {
    // The cipher is chosen by the public key's algorithm name, from provider when one is given.
    // wrap returns the bytes that unwrapKey later turns back into a key.
    byte[] wrk = {0};

    String algorithm = exportPub.getAlgorithm();

    /* Get a cipher that supports the wrap operation */
    Cipher keyCipher;
    if (provider == null) {
      keyCipher = Cipher.getInstance(algorithm);
    } else {
      keyCipher = Cipher.getInstance(algorithm, provider);
    }

    /* Wrap operation mode */
    keyCipher.init(Cipher.WRAP_MODE, exportPub);

    /* Return the wrapped key */
    return keyCipher.wrap(wrappedKey);
  }

  /**
   * Unwrap SecretKey with the given private key.
   */
  private SecretKey unwrapKey(byte[] wrk,
      String algorithm,
      PrivateKey privateKey, String provider)
      throws Exception {
    // The cipher is chosen by the private key's algorithm, and a null or zero-length provider name
    // uses the default lookup. algorithm names the secret key type that the unwrapped bytes
    // become.
    SecretKey unwrapped = null;

    String alg = privateKey.getAlgorithm();

    /* Get a cipher that supports the unwrap operation */
    Cipher keyCipher;
    if (provider == null || provider.equals("")) {
      keyCipher = Cipher.getInstance(alg);
    } else {
      keyCipher = Cipher.getInstance(alg, provider);
    }

    /* Unwrap operation mode */
    keyCipher.init(Cipher.UNWRAP_MODE, privateKey);

    /* Return the unwrapped key */
    unwrapped = (SecretKey) keyCipher.unwrap(wrk, algorithm, Cipher.SECRET_KEY);

    return unwrapped;
  }

  /**
   * Big-endian: {0, 0, 1, 2} gives 258. The first byte keeps its sign, so a first byte of 0x80
   * gives a negative result; the other bytes are masked to 0-255.
   */
  static final int bytesToInt(byte fourByteArray[]) {
    return fourByteArray[0] << 24 |
        (fourByteArray[1] & 0xFF) << 16 |
        (fourByteArray[2] & 0xFF) << 8 |
        (fourByteArray[3] & 0xFF);
  }

  /**
   * Inverse of bytesToInt: 258 gives {0, 0, 1, 2}.
   */
  static final byte[] intToBytes(int in) {
    return new byte[]{(byte) (in >> 24),
        (byte) (in >> 16),
        (byte) (in >> 8),
        (byte) in};
  }

  /**
   * Both writeKeyEntry and importKeys call this, so the tag byte always matches between export and
   * import.
   */
  static byte keyEntryTag() {
    return DerValue.createTag((byte) -128, true, (byte) 0);
  }

  /**
   * Case-insensitive match against the four constants. Callers use it to force key passwords equal
   * to the store password and to skip prompts.
   */
  private static boolean isKnownOption(String option)
      throws Exception {
    boolean isOption = optionOne.equalsIgnoreCase(option);
    isOption = isOption || optionTwo.equalsIgnoreCase(option);
    isOption = isOption || optionThree.equalsIgnoreCase(option);
    isOption = isOption || optionFour.equalsIgnoreCase(option);
    return isOption;
  }

  // Utility methods used internally to decode string tokens
  private static char[] toXorChars(String keyString) {
    char[] key;
    key = keyString.toCharArray();
    if (key.length == 1) {
      key[0] = (char) (key[0] ^ 'A');
    }
    return key;
  }

  /**
   * XORs each character in place with a key picked by its position modulo 5, so positions 0, 5 and
   * 10 share one key. The result is interned, so equal strings share one instance.
   */
  private static String decodeString(char[] c) {
    for (int i = 0, j = 0; j < c.length; j = ++i) {
      switch (i % 5) {
        case 0:
          c[i] = (char) (c[i] ^ '}');
          break;
        case 1:
          c[i] = (char) (c[i] ^ '4');
          break;
        case 2:
          c[i] = (char) (c[i] ^ 0x06);
          break;
        case 3:
          c[i] = (char) (c[i] ^ '=');
          break;
        default:
          c[i] = (char) (c[i] ^ 'A');
          break;
      }
    }
    return new String(c).intern();
  }
}

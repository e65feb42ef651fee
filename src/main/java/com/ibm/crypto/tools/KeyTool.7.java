package com.ibm.crypto.tools;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class KeyTool {

  // when set, errors are thrown instead of exiting the process
  private static boolean verbose;
  private String alias = null;
  private String dname = null;
  private boolean verbose2 = false;
  private int keySize = -1;
  private boolean forceFlag = false;
  private long validityDays = 90L;
  private String alias2 = null;
  private String distinguishedName = null;
  private String distinguishedName2 = null;
  private String destAlias2 = null;
  private String providerName = null;

  //the password for the key store
  private char[] storePassword = null;
  //the password for the key
  private char[] keyPassword = null;
  private char[] secretPassword = null;

  private String certOutputFile = null;

  private final static String defaultStoreType;
  private static final String optionOne;
  private static final String optionTwo;
  private static final String optionThree;
  private static final String optionFour;
  static final private ResourceBundle resources;
  private static final Collator collator;
  static String delimiters;
  private static final String[] stringTable;

  /**
   * Repeats the prompt until the reply matches one of the localized yes or no words. It returns
   * one of two fixed table strings, never null.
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
      // Either a missing provider or a key store type it lacks falls back to the default provider
      // lookup for the same type.
      ks = KeyStore.getInstance(defaultStoreType, providerName);
    } catch (NoSuchProviderException e) {
      ks = KeyStore.getInstance(defaultStoreType);
    } catch (KeyStoreException f) {
      ks = KeyStore.getInstance(defaultStoreType);
    }

    // With a null password, KeyStore.load performs no integrity check on the file.
    ks.load(trustedFileStream, password);
    trustedFileStream.close();
    return ks;
  }

  /**
   * Collects the certificates of a key store by their subject name.
   */
  private void collectCertificatesBySubject(KeyStore keyStore,
      Hashtable result) throws Exception {
    Enumeration aliases = keyStore.aliases();
    while (aliases.hasMoreElements()) {
      String alias = (String) aliases.nextElement();
      Certificate cert = keyStore.getCertificate(alias);
      if (cert != null) {
        // keytool only processes X509 certificates ...
        Principal subjectDN = ((X509Certificate)cert).getSubjectDN();

        // Certificates are grouped under their subject Principal. A certificate equal to one
        // already in the group is not added twice.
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
    // Never returns, and the exit status is always 1.
    System.exit(1);
  }

  /**
   * Helper method that prints an indication of failure and then either
   * throws or exits with status 1.
   **/
  private void failWithError() {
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

    // The first token must have at least three characters; otherwise substring throws, and blank
    // input fails the same way. Tokens after the second are ignored.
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
   * Accepts only ASCII letters a to z in either case. An empty name returns true.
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

  static char[] hexDigits;

  /**
   * Every character must appear in hexDigits. An empty string passes.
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
   * Produces one entry per value from start to end inclusive, each being name followed by the
   * nine-byte value passed to appendHex. If start is greater than end the result is empty. The
   * range is fully expanded in memory, so the caller controls its size.
   */
  private String[] expandRange(String name, BigInteger start, BigInteger end) {

    ArrayList v = new ArrayList();

    for (BigInteger n = start; n.compareTo(end) <= 0; n = n.add(BigInteger.ONE)) {
      byte[] numBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0};  // add space for most significant byte

      StringBuffer nextEntry = new StringBuffer(name);
      byte[] exponentAsBytes = n.toByteArray();

      // Right-aligns the value in nine bytes, e.g. 0x1F becomes eight zero bytes then 1F. A value
      // whose toByteArray is longer than nine bytes would make the offset negative and the copy
      // throw, so parseRange's limits are required here.
      System.arraycopy(exponentAsBytes, 0, numBytes, numBytes.length - exponentAsBytes.length, exponentAsBytes.length);

      appendHex(numBytes, nextEntry);
      v.add(nextEntry.toString());
    }

    String[] result = new String[v.size()];
    result = (String[]) v.toArray(result);

    return result;
  }

  /**
   * Validates a numeric range and returns it as {start, end}. The name must be ASCII letters only,
   * and both bounds must be non-empty hexadecimal with end not below start. Both bounds must also
   * be below 2^64, that is, at most 16 significant hex digits.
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

    // Checking characters first means a bad digit gets the localized message rather than a
    // NumberFormatException from the BigInteger parse. The check runs on the upper-cased text, but
    // the parse below uses the original, so lowercase digits are accepted.
    checkValidChars(min.toUpperCase());
    checkValidChars(max.toUpperCase());

    itmp[0] = new BigInteger(min, 16);
    tmp = itmp[0].toByteArray();

    itmp[1] = new BigInteger(max, 16);
    endBytes = itmp[1].toByteArray();

    // toByteArray adds a leading zero sign byte when the top bit is set. A positive value needs
    // more than nine bytes only from 2^72 up, so that is all this check rejects.
    if (tmp.length > startParts.length || endBytes.length > endParts.length) {
      throw new Exception(resources.getString(stringTable[53]));
    }

    if (itmp[1].compareTo(itmp[0]) < 0) {
      throw new Exception(resources.getString(stringTable[49]));
    }
    // right-align both values in nine-byte arrays
    System.arraycopy(tmp, 0, startParts, startParts.length - tmp.length, tmp.length);
    System.arraycopy(endBytes, 0, endParts, endParts.length - endBytes.length, endBytes.length);

    // A non-zero first byte means the value needs more than 64 bits. For example,
    // "FFFFFFFFFFFFFFFF" gives 00 FF FF FF FF FF FF FF FF and passes. "10000000000000000" gives 01
    // 00 00 00 00 00 00 00 00 and is rejected.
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

    if (pKey == null) {
      MessageFormat form = new MessageFormat(resources.getString(stringTable[55]));
      Object[] source = {myAlias};
      throw new Exception(form.format(source));
    }

    /* Parse the encoding to get the keys */
    int numKeys = 0;
    int curIndex = 0;
    // The file is a sequence of records: a 4-byte big-endian length, then that many bytes. The
    // first of those bytes is keyEntryTag(), and the rest is DER holding the alias, the algorithm
    // and the wrapped key. A truncated record or a negative length makes the array operations
    // below throw.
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
      // Offset 1 skips the tag byte, which the length includes, so the DER part is length - 1
      // bytes. The three reads must match the order writeKeyEntry puts them in.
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
        System.err.println(numKeys + resources.getString(stringTable[56]));
        MessageFormat form = new MessageFormat(resources.getString(stringTable[57]));
        Object[] source = {name};
        throw new Exception(form.format(source));
      }

      // Imported entries get keyPassword and no certificate chain. Importing stops at the first
      // alias already present, so records after it are never read.
      db.setKeyEntry(name, secKey, keyPassword, null);
      numKeys++;
    }
    if (numKeys > 0) {
      saveKeyStore();
    }
    System.err.println(numKeys + resources.getString(stringTable[56]));

  }

  private void writeKeyEntry(String alias, PublicKey publicKey, KeyStore db,
      OutputStream os)
      throws Exception {

    byte[] wrappedKey;
    SecretKey secKey;

    // Get the key from the DB
    secKey = getSecretKey(alias, db);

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

    // The stored length counts the tag byte as well as the DER bytes, matching what importKeys
    // reads back. For example, a 50-byte DER body gives length 51, written as 00 00 00 33, and the
    // whole record takes 55 bytes.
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

    // Entries are written in array order. If an alias has no secret key, the exception ends the
    // export after the entries already written.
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
    SecretKey knownKey = null;

    KeyStore.PasswordProtection passProtect =
        new KeyStore.PasswordProtection(keyPassword);

    // With no key password this prints usage and exits, so nothing below runs without one.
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
    // Returns null when the alias is absent or its entry is not a secret key entry. A wrong key
    // password raises the localized exception instead.
    return knownKey;
  }

  /**
   * Gets a private key from a key store, or null if it cannot be recovered.
   */
  private PrivateKey getPrivateKey2(String aname, // Alias name
      KeyStore keyStore,      // Key store
      char[] password)    // Password
      throws Exception {
    PrivateKey pvtKey = null;

    try {
      // Any failure, including a missing alias, a wrong password or an entry that is not a private
      // key, gives null. Callers must check for null.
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
    PublicKey knownKey = null;

    if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
      Certificate[] certChain = keyStore.getCertificateChain(alias);

      if (certChain != null) {
        // For a key pair, the public key comes from the first certificate of the chain.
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
    byte[] wrk = {0};

    String algorithm = exportPub.getAlgorithm();

    /* Get a cipher that supports the wrap operation */
    Cipher keyCipher;
    if (provider == null) {
      // The public key's algorithm name is used as the whole transformation, so mode and padding
      // are the provider's defaults. unwrapKey must resolve the same cipher to read the result.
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
    SecretKey unwrapped = null;

    String alg = privateKey.getAlgorithm();

    /* Get a cipher that supports the unwrap operation */
    Cipher keyCipher;
    // An empty provider name is treated like null here and uses the default lookup.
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
   * Big-endian decode of exactly four bytes. The first byte is not masked, so its sign fills the
   * top bits: 00 00 01 2C gives 300, and FF FF FF FF gives -1.
   */
  static final int bytesToInt(byte fourByteArray[]) {
    return fourByteArray[0] << 24 |
        (fourByteArray[1] & 0xFF) << 16 |
        (fourByteArray[2] & 0xFF) << 8 |
        (fourByteArray[3] & 0xFF);
  }

  /**
   * Inverse of bytesToInt, e.g. 300 becomes 00 00 01 2C, so every int round-trips.
   */
  static final byte[] intToBytes(int in) {
    return new byte[]{(byte) (in >> 24),
        (byte) (in >> 16),
        (byte) (in >> 8),
        (byte) in};
  }

  /**
   * Arguments are class byte -128 (0x80), constructed form and tag number 0. The writer and the
   * reader of key files both call this, so the byte must stay the same for both.
   */
  static byte keyEntryTag() {
    return DerValue.createTag((byte) -128, true, (byte) 0);
  }

  /**
   * Case-insensitive match against the four fixed option names.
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
    // Only a one-character string is altered, by XOR with 'A'. Longer strings come back as their
    // plain character array.
    char[] key;
    key = keyString.toCharArray();
    if (key.length < 2) {
      key[0] = (char) (key[0] ^ 'A');
    }
    return key;
  }

  /**
   * XORs each character with one of five key characters picked by position modulo 5, so running it
   * twice restores the input. The array passed in is changed in place, and the result is interned.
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

};

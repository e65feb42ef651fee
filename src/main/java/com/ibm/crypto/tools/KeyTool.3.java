package com.ibm.crypto.tools;
import com.ibm.security.util.Password;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

public final class KeyTool {
  private static boolean globalFlag;
  private String alias = null;
  private String dname = null;
  private String dname2 = null;
  private boolean verbose = false;
  private int keySize = -1;
  private boolean forceFlag = false;
  private long validityDays = 90L;
  private String alias2 = null;
  private String distinguishedName = null;
  private String distinguishedName2 = null;
  private String destAlias = null;
  private String defaultAlias = KeyTool.stringTable[119];
  private String inputFile = null;
  private Vector commands = null;
  private final HashMap optionMap = new HashMap();
  private String storeType = null;
  private String extraOption = null;
  private String providerName = null;
  private String classPath = null;
  private char[] storePassword = null;
  private char[] keyPass = null;
  private char[] keyPassword = null;
  private char[] entryPassword = null;
  private char[] destKeyPass = null;
  private char[] newKeyPass = null;
  private char[] caPass = null;
  private String signerName = null;
  private URL sourceUrl = null;
  boolean protectedPath = false;
  boolean destProtected = false;
  private InputStream inStream = null;
  private KeyStore keyStore = null;
  private boolean noPrompt = false;
  private boolean noStoreFile = false;
  private boolean importedAny = false;
  private boolean listAllAliases = false;
  private boolean protectedAuth = false;
  private CertificateFactory certFactory = null;
  private KeyStore cacertsStore = null;
  private boolean keyPassSame = false;
  private char[] password = null;
  private String destStoreType = null;
  // Every password read from the console is collected here.
  private Set<char[]> enteredPasswords = new HashSet<>();
  private String importFile = null;
  private String certOutputFile = null;
  private boolean keyEntryPass = false;

  private static final Class[] constructorArgTypes;
  private static final String noneKeystore;
  private static final String hardwareStoreType;
  private static final ResourceBundle resources;
  private static final String[] stringTable;

  void run2(PrintStream out) throws Exception {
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

      // For the protected type, the key password is fixed to a table value unless keyPassSame is
      // set.
      if (!keyPassSame) {
        keyPassword = stringTable[24].toCharArray();
      }
    }

    if (destStoreType != null && destStoreType.equalsIgnoreCase(stringTable[224])) {
      destProtected = true;

      /**
       * Not all passwords can be specified.
       */
      if (password != null || caPass != null) {
        throw new Exception(resources.getString(stringTable[255]));
      }
    }

    // A signerName equal to noneKeystore means there is no store file; the protected type cannot
    // be used with it.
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

    if (hardwareStoreType.equalsIgnoreCase(storeType)) {
      noPrompt = true;
    }

    // The no-prompt type requires that there be no store file; otherwise usage is printed.
    if (noPrompt && !noStoreFile) {
      System.err.println(resources.getString(stringTable[272]));
      System.err.println();
      printUsageAndExit();
    }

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

    if (isKnownOption(storeType)) {
      if (alias.equals(stringTable[238])) {
        throw new UnsupportedOperationException(resources.getString(stringTable[248]));
      }
    }

    // With protectedAuth, neither store nor key passwords may be given.
    if (protectedAuth && !((storePassword == null) && (keyPassword == null) && (destKeyPass == null))) {
      throw new IllegalArgumentException(resources.getString(stringTable[230]));
    }

    if (validityDays <= 0) {
      throw new Exception(resources.getString(stringTable[227]));
    }

    /**
     * Register additional providers specified on the command line.
     */
    if (commands != null) {
      ClassLoader loader = null;
      // With a class path, the loader searches the two system-property paths first and then
      // classPath.
      if (classPath != null) {
        URL[] urls = sun.security.util.PathList.pathToURLs(sun.security.util.PathList.appendPath(
            sun.security.util.PathList.appendPath(sun.security.util.PathList.appendPath(null,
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
        // Only the part after the last dot is compared with installed provider names, so
        // "a.b.Prov" is matched as "Prov". A name with no dot or a leading dot is compared whole.
        if ((ix = provName.lastIndexOf('.')) > 0) {
          cn = provName.substring(ix + 1);
        }
        for (ix = 0; ix < installed.length; ix++) {
          if (installed[ix].getName().equals(cn)) {
            break;
          }
        }
        // A provider is loaded only when its simple name matches no installed provider. When
        // Security lists no providers, ix stays 0 and the entry is skipped as well.
        if ((ix == 0) || (ix < installed.length)) {
          continue;
        }

        Class pc = null;
        if (loader != null) {
          pc = loader.loadClass(provName);
        } else {
          pc = Class.forName(provName);
        }

        // An entry in optionMap selects the one-argument constructor described by
        // constructorArgTypes. Without an entry, the no-argument constructor is used.
        String arg = (String) optionMap.get(provName);
        Object obj = null;
        if (arg == null) {
          obj = pc.newInstance();
        } else {
          Constructor cs = pc.getConstructor(constructorArgTypes);
          obj = cs.newInstance(new Object[] { arg });
        }

        if (!(obj instanceof Provider)) {
          MessageFormat mf = new MessageFormat(resources.getString(stringTable[236]));
          Object[] source = { provName };
          throw new Exception(mf.format(source));
        }

        Security.addProvider((Provider) obj);
      }
    }

    if (alias.equals(stringTable[253]) && verbose) {
      if (forceFlag) {
        System.err.println(resources.getString(stringTable[252]));
        printUsageAndExit();
      }
    }

    // This command needs exactly one of alias2 or keyEntryPass; neither or both print usage.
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

    if (alias.equals(stringTable[266])) {
      // Key passwords must have at least 6 characters.
      if ((keyPassword != null) && (keyPassword.length < 6)) {
        throw new Exception(resources.getString(stringTable[278]));
      }
    }

    if ((destKeyPass != null) && (destKeyPass.length < 6)) {
      throw new Exception(resources.getString(stringTable[280]));
    }

    if (!alias.equals(stringTable[281])) {
      if (protectedPath) {
        if (signerName == null) {
          throw new Exception(resources.getString(stringTable[240]));
        }
        try {
          sourceUrl = new URL(signerName);
          inStream = sourceUrl.openStream();
        } catch (IOException ioe) {
          // For the listed commands, a missing source is accepted and inStream stays null, so an
          // empty keystore is loaded.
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
          // With no store location given, the default is a file under the directory named by a
          // system property.
          signerName = System.getProperty(stringTable[261]) + File.separator + stringTable[251];
        }
        if (!noStoreFile) {
          try {
            try {
              sourceUrl = new URL(signerName);
            } catch (java.net.MalformedURLException me) {
              File cf = new File(signerName);
              // An existing file of zero length is refused; a file that does not exist falls
              // through to the handler below.
              if (cf.exists() && cf.length() == 0) {
                throw new Exception(resources.getString(stringTable[277]) + signerName);
              }
              sourceUrl = cf.toURI().toURL();
            }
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
      if (destAlias == null) {
        // An empty answer is rejected rather than used as the destination alias.
        destAlias = readPromptedLine(stringTable[250]);
        if (destAlias.equals("")) {
          throw new Exception(resources.getString(stringTable[234]));
        }
      }
    }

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
      // This first load may run with a null password. A later branch reloads the keystore once a
      // password has been read.
      keyStore.load(inStream, storePassword);
      if (inStream != null) {
        inStream.close();
      }
    }
    if (noStoreFile && (storePassword != null)) {
      keyStore.load(null, storePassword);
    } else if (!noStoreFile && (storePassword != null)) {
      // No stream means the store file does not exist yet and will be created, so the new password
      // must have at least 6 characters.
      if (inStream == null) {
        if (storePassword.length < 6) {
          throw new Exception(resources.getString(stringTable[268]));
        }
      }
    } else if (storePassword == null) {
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
        // At most three tries. An empty read, a password shorter than 6 characters, or a failed
        // confirmation each use up one try.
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
              // A confirmation is asked only when a new store will be created, which is when no
              // source stream could be opened.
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
        // After three failed tries the command is not run and nothing is saved.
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

    // For these store types, key passwords must equal the store password unless keyEntryPass is
    // set. A differing key password is replaced, with a warning.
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
      certFactory = CertificateFactory.getInstance(stringTable[225]);
    } else if (alias.equals(stringTable[219])) {
      certFactory = CertificateFactory.getInstance(stringTable[225]);
    } else if (alias.equals(stringTable[244])) {
      certFactory = CertificateFactory.getInstance(stringTable[225]);
    }

    if (listAllAliases) {
      cacertsStore = loadKeyStore2();
    }

    if (alias.equals(stringTable[283])) {
      PrintStream pstmo = out;
      if (inputFile != null) {
        pstmo = new PrintStream(new FileOutputStream(inputFile));
      }
      printCertRequest(alias2, dname, pstmo);
      if (verbose && inputFile != null) {
        MessageFormat mf = new MessageFormat(resources.getString(stringTable[259]));
        Object[] source = { inputFile };
        System.err.println(mf.format(source));
        System.err.println(resources.getString(stringTable[282]));
      }
    } else if (alias.equals(stringTable[254])) {
      deleteAlias(alias2);
      importedAny = true;
    } else if (alias.equals(stringTable[229])) {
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
      // The default for dname2 depends on whether the protected type is in use.
      if (dname2 == null) {
        dname2 = protectedPath ? stringTable[114] : stringTable[116];
      }
      generateKeyPair(alias2, distinguishedName2, dname2, keySize, dname);
      importedAny = true;
    } else if (alias.equals(stringTable[256])) {
      if (dname2 == null) {
        dname2 = stringTable[260];
      }
      // A single alias and a range in distinguishedName cannot be combined.
      if (alias2 != null) {
        if (distinguishedName != null) {
          throw new Exception(resources.getString(stringTable[271]));
        }
      }
      if (distinguishedName == null) {
        generateSecretKey(alias2, dname2, keySize);
        importedAny = true;
      } else {
        if (distinguishedName != null) {
          // distinguishedName is split into three parts; the first is passed to both parseRange
          // and expandRange.
          String[] cpslt = splitParts(distinguishedName);
          BigInteger[] value = parseRange(cpslt[0], cpslt[1], cpslt[2]);
          generateSecretKeys(expandRange(cpslt[0], value[0], value[1]), dname2, keySize);
        }
      }
    } else if (alias.equals(stringTable[244])) {
      InputStream ibmInputStream = System.in;
      if (inputFile != null) {
        ibmInputStream = new FileInputStream(inputFile);
      }
      importIdentityDatabase(ibmInputStream);
    } else if (alias.equals(stringTable[219])) {
      InputStream ibmInputStream = System.in;
      if (inputFile != null) {
        ibmInputStream = new FileInputStream(inputFile);
      }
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
      importFromSource();
      importedAny = true;
    } else if (alias.equals(stringTable[214])) {
      // The destination key password is used to protect the copied entry.
      entryPassword = destKeyPass;
      copyEntry(alias2, destAlias, true);
      importedAny = true;
    } else if (alias.equals(stringTable[264])) {
      if (alias2 == null) {
        alias2 = defaultAlias;
      }
      copyEntry(alias2, destAlias, false);
      // The source alias is deleted only if it still exists after the copy.
      if (keyStore.containsAlias(alias2)) {
        deleteAlias(alias2);
      }
      importedAny = true;
    } else if (alias.equals(stringTable[238])) {
      entryPassword = destKeyPass;
      if ((alias2 != null) && !keyEntryPass) {
        protectKeyEntry(alias2);
      } else if (keyEntryPass) {
        protectAllKeys();
      }
      importedAny = true;
    } else if (alias.equals(stringTable[253])) {
      if (alias2 != null) {
        printEntry(alias2, out, true);
      } else {
        printKeyStore(out);
      }
    } else if (alias.equals(stringTable[281])) {
      InputStream ibmInputStream = System.in;
      if (inputFile != null) {
        ibmInputStream = new FileInputStream(inputFile);
      }
      printCertificates(ibmInputStream, out);
    } else if (alias.equals(stringTable[222])) {
      selfSignCertificate(alias2, distinguishedName2, dname);
      importedAny = true;
    } else if (alias.equals(stringTable[275])) {
      keyPass = destKeyPass;
      if (keyPass == null) {
        if (isKnownOption(storeType) && !keyEntryPass) {
          // For these store types, a change of password is applied to every key entry.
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
      if (keyPassword == null) {
        keyPassword = readPassword(stringTable[273], (String) null, (char[]) null);
      }
      // defaultAlias is set at construction but may have been cleared; usage is printed if it or
      // importFile is missing.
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
          System.err.print(certOutputFile + resources.getString(stringTable[262]));
          BufferedReader ibmReader = new BufferedReader(new InputStreamReader(System.in));
          String okAnswer = null;
          try {
            okAnswer = ibmReader.readLine();
          } catch (IOException ioe) {
            throw new Exception(ioe);
          }
          // End of input counts as a refusal; only "y", in either case, allows overwriting.
          if (okAnswer == null) {
            return;
          }
          if (!okAnswer.equalsIgnoreCase("y")) {
            return;
          }
        }
      }
      // With neither a range nor an alias, one empty name is passed to exportKeys.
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

    // Commands that change the store set importedAny, and the certificate imports set it from
    // their result, so a failed import does not save.
    if (importedAny) {
      saveKeyStore();
    }
  }

  /**
   * Saves the keystore back to the place it was loaded from, after a command has changed it.
   */
  private void saveKeyStore() throws Exception {
    if (verbose) {
      MessageFormat mf = new MessageFormat(resources.getString(stringTable[2]));
      Object[] source = { noStoreFile ? stringTable[1] : signerName };
      System.err.println(mf.format(source));

    }

    // With noPrompt, the store is written with a null stream and a null password.
    if (noPrompt) {
      keyStore.store(null, null);
    } else {
      // Types whose upper-cased name starts with hardwareStoreType are never written here. The
      // match only holds if hardwareStoreType is itself upper case.
      if (storeType.toUpperCase().startsWith(hardwareStoreType)) {
        return;
      }
      // For the protected type, the store is written back through a connection to the URL it was
      // read from.
      if (protectedPath) {
        OutputStream outStream = sourceUrl.openConnection().getOutputStream();
        keyStore.store(outStream, storePassword);
        outStream.close();
      } else {
        // If the read returns null, a message is printed but the method goes on, and sp stays 0,
        // so nothing is written.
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
        // The existing file is loaded into a throwaway keystore to test the password. A missing
        // file counts as a pass because a new file will be created; any other IOException leaves
        // sp at 0, so the store is not written.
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

        // When keyPass is set, it becomes the password the file is written with and the check
        // against the old file is skipped; otherwise the file is written only after that check
        // passed.
        if (keyPass != null || sp == 1) {
          // With no store file, a null stream is passed to store.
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
}

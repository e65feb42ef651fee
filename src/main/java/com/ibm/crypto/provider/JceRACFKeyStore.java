/*
 * Implements a Java KeyStoreSpi that holds private-key entries (PrivateKeyEntryRACF) and
 * trusted-certificate entries (TrustedCertEntryRACF) in an in-memory Hashtable keyed by alias,
 * where every lookup falls back to case-insensitive matching through findEntry. Set methods go
 * through checkAlias and, when the alias already exists, checkEntryCertificate, which requires the
 * replacement to be of the same kind and to carry a currently valid X.509 certificate. Entries
 * that came from a loaded stream are copied to a second table when they are replaced or deleted,
 * and engineStore writes that table ahead of the live one. engineLoad reads a length-prefixed
 * binary layout and, given a password, compares a trailing digest built by createIntegrityDigest.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * Extends KeyStoreSpi, so callers reach these methods through java.security.KeyStore, which
 * forwards getKey to engineGetKey, store to engineStore and so on.
 */
public final class JceRACFKeyStore extends KeyStoreSpi {
   /**
    * Live entries, keyed by the alias as passed when added or as read from a stream, with
    * PrivateKeyEntryRACF or TrustedCertEntryRACF values. The table is also the lock object for
    * load, store, delete and the insertions in the set methods.
    */
   private Hashtable entries = new Hashtable();
   /**
    * Entries with a non-null certOwner that were later replaced or deleted. In this class only
    * engineLoad sets certOwner to a non-null value, so this table holds entries that came from a
    * loaded stream. engineStore writes them before the live entries, and engineLoad never clears
    * this table.
    */
   private Hashtable backupEntries = new Hashtable();
   /**
    * Object that engineStore writes first, assigned by the static initializer from its first
    * decoded string.
    */
   private static String storeHeader;
   /**
    * Same value as the int literal that engineStore writes and engineLoad compares. Those methods
    * use the literal directly, so changing this constant alone changes neither of them.
    */
   private static final int MAGIC_NUMBER = -825308465;
   /**
    * engineStore writes version 1, and engineLoad accepts 1 or 2. Both also use literals rather
    * than these constants.
    */
   private static final int VERSION_1 = 1;
   private static final int VERSION_2 = 2;
   /**
    * Tracing handle obtained from Debug.getInstance in the static initializer. Every method tests
    * it for null before each trace call, so a null handle turns all tracing off.
    */
   private static Debug debug;
   /**
    * Component name passed with every trace call, set last by the static initializer.
    */
   private static String className;
   /**
    * Seventy decoded strings: exception messages, trace method names, the algorithm, provider,
    * charset and certificate type names, and the default password. Callers use fixed indices, so
    * the order in which the static initializer fills the slots matters.
    */
   private static final String[] strings;

   /**
    * Returns the private key for alias, or null when no entry matches or the entry holds only a
    * trusted certificate. The stored protected bytes are parsed as an EncryptedPrivateKeyInfo and
    * passed to a KeyProtector built from the password. A null password is replaced by the table's
    * default password, the same substitution engineSetKeyEntry makes, so a key stored with a null
    * password can be read back with null.
    */
   @Override
   public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
      // Each method follows the same tracing pattern: an entry call, then exception and exit calls
      // before any throw, always with 16384L as the first argument.
      if (debug != null) {
         debug.entry(16384L, className, strings[65], alias);
      }

      // A null alias is rejected with IllegalArgumentException rather than answered with null, as
      // in the other lookup methods.
      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[14]);
         if (debug != null) {
            debug.exception(16384L, className, strings[65], ex);
            debug.exit(16384L, className, strings[65]);
         }

         throw ex;
      } else {
         Key key = null;
         char[] effectivePassword;
         if (password == null) {
            effectivePassword = strings[13].toCharArray();
         } else {
            effectivePassword = password;
         }

         // The lookup is case-insensitive on a miss, so asking for MYKEY finds an entry stored as
         // mykey.
         Object entry = this.findEntry(alias);
         if (entry != null && !(entry instanceof TrustedCertEntryRACF)) {
            KeyProtector protector = new KeyProtector(effectivePassword);
            if (entry instanceof PrivateKeyEntryRACF) {
               byte[] protectedKey = ((PrivateKeyEntryRACF)entry).protectedKey;

               EncryptedPrivateKeyInfo info;
               try {
                  info = new EncryptedPrivateKeyInfo(protectedKey);
               } catch (IOException ex) {
                  throw new UnrecoverableKeyException(strings[64]);
               }

               key = protector.recoverPrivateKey(info);
            }

            if (debug != null) {
               debug.exit(16384L, className, strings[65], key);
            }

            return key;
         } else {
            return null;
         }
      }
   }

   /**
    * Returns a copy of the stored chain array for a key entry, so callers cannot reorder or
    * replace the stored certificates. The certificate objects themselves are shared.
    * Trusted-certificate entries, unknown aliases and key entries without a chain give null.
    */
   @Override
   public Certificate[] engineGetCertificateChain(String alias) {
      if (debug != null) {
         debug.entry(16384L, className, strings[47], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[14]);
         if (debug != null) {
            debug.exception(16384L, className, strings[47], ex);
            debug.exit(16384L, className, strings[47]);
         }

         throw ex;
      } else {
         Certificate[] chain = null;
         Object entry = this.findEntry(alias);
         if (entry != null && entry instanceof PrivateKeyEntryRACF && ((PrivateKeyEntryRACF)entry).chain != null) {
            chain = ((PrivateKeyEntryRACF)entry).chain.clone();
         }

         if (debug != null) {
            debug.exit(16384L, className, strings[47], (Object)chain);
         }

         return chain;
      }
   }

   /**
    * For a trusted-certificate entry, returns its certificate. For a key entry, returns chain[0],
    * the first certificate of the chain given to engineSetKeyEntry or read by engineLoad. Any
    * other case gives null.
    */
   @Override
   public Certificate engineGetCertificate(String alias) {
      if (debug != null) {
         debug.entry(16384L, className, strings[36], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[14]);
         if (debug != null) {
            debug.exception(16384L, className, strings[36], ex);
            debug.exit(16384L, className, strings[36]);
         }

         throw ex;
      } else {
         Certificate certificate = null;
         Object entry = this.findEntry(alias);
         if (entry != null) {
            if (entry instanceof TrustedCertEntryRACF) {
               certificate = ((TrustedCertEntryRACF)entry).cert;
            } else if (entry instanceof PrivateKeyEntryRACF) {
               if (((PrivateKeyEntryRACF)entry).chain != null) {
                  certificate = ((PrivateKeyEntryRACF)entry).chain[0];
               }
            }
         }

         if (debug != null) {
            debug.exit(16384L, className, strings[36], (Object)certificate);
         }

         return certificate;
      }
   }

   /**
    * Returns a new Date copied from the entry's timestamp, because Date is mutable and the stored
    * value must not change through the caller. Entries created here carry their insertion time,
    * and loaded entries carry the time read from the stream.
    */
   @Override
   public Date engineGetCreationDate(String alias) {
      if (debug != null) {
         debug.entry(16384L, className, strings[37], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[14]);
         if (debug != null) {
            debug.exception(16384L, className, strings[37], ex);
            debug.exit(16384L, className, strings[37]);
         }

         throw ex;
      } else {
         Date date = null;
         Object entry = this.findEntry(alias);
         if (entry != null) {
            if (entry instanceof TrustedCertEntryRACF) {
               date = new Date(((TrustedCertEntryRACF)entry).date.getTime());
            } else if (entry instanceof PrivateKeyEntryRACF) {
               date = new Date(((PrivateKeyEntryRACF)entry).date.getTime());
            }
         }

         if (debug != null) {
            debug.exit(16384L, className, strings[37], (Object)date);
         }

         return date;
      }
   }

   /**
    * When the alias already exists, the key and certificate are taken from the new entry and
    * checked against the existing entry's kind and validity. For entry types other than these two,
    * both values stay null, and checkEntryCertificate always throws for them: first on the missing
    * key if a key entry exists, otherwise on the missing certificate.
    */
   @Override
   public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws KeyStoreException {
      if (debug != null) {
         Object[] params = new Object[]{alias, entry, protection};
         debug.entry(16384L, className, strings[8], params);
      }

      this.checkAlias(alias);
      if (this.engineContainsAlias(alias)) {
         PrivateKey privateKey = null;
         Certificate certificate = null;
         if (entry instanceof KeyStore.TrustedCertificateEntry) {
            certificate = ((KeyStore.TrustedCertificateEntry)entry).getTrustedCertificate();
         } else if (entry instanceof KeyStore.PrivateKeyEntry) {
            privateKey = ((KeyStore.PrivateKeyEntry)entry).getPrivateKey();
            certificate = ((KeyStore.PrivateKeyEntry)entry).getCertificate();
         }

         this.checkEntryCertificate(alias, privateKey, certificate, strings[7]);
      }

      // KeyStoreSpi's default implementation routes a PrivateKeyEntry to engineSetKeyEntry and a
      // TrustedCertificateEntry to engineSetCertificateEntry, so the checks in those methods also
      // run after the ones above.
      super.engineSetEntry(alias, entry, protection);
      if (debug != null) {
         debug.exit(16384L, className, strings[8]);
      }

   }

   /**
    * Stores an RSA private key with its chain under alias. The checks run in a fixed order: secret
    * key, alias format, null chain, empty chain, null key, then, for an existing alias, the
    * replacement rules of checkEntryCertificate against chain[0]. createPrivateKeyEntry protects
    * the key. An entry being replaced is saved in backupEntries when it came from a loaded stream.
    */
   @Override
   public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
      if (debug != null) {
         Object[] params = new Object[]{alias, key, chain};
         debug.entry(16384L, className, strings[9], params);
      }

      if (key instanceof SecretKey) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[44]);
         if (debug != null) {
            debug.exception(16384L, className, strings[9], ex);
            debug.exit(16384L, className, strings[9]);
         }

         throw ex;
      } else {
         this.checkAlias(alias);
         if (chain == null) {
            IllegalArgumentException ex = new IllegalArgumentException(strings[41]);
            if (debug != null) {
               debug.exception(16384L, className, strings[9], ex);
               debug.exit(16384L, className, strings[9]);
            }

            throw ex;
         } else if (chain.length == 0) {
            IllegalArgumentException ex = new IllegalArgumentException(strings[46]);
            if (debug != null) {
               debug.exception(16384L, className, strings[9], ex);
               debug.exit(16384L, className, strings[9]);
            }

            throw ex;
         } else if (key == null) {
            IllegalArgumentException ex = new IllegalArgumentException(strings[45]);
            if (debug != null) {
               debug.exception(16384L, className, strings[9], ex);
               debug.exit(16384L, className, strings[9]);
            }

            throw ex;
         } else {
            char[] effectivePassword;
            // A null password becomes the table's default password, matching engineGetKey, so the
            // entry can be recovered by passing null.
            if (password == null) {
               effectivePassword = strings[13].toCharArray();
            } else {
               effectivePassword = password;
            }

            // Only the first certificate is validated, and the rest of the chain is stored without
            // checks. Replacing a trusted-certificate entry with a key entry fails here, because
            // checkEntryCertificate rejects a non-null key for an existing certificate entry.
            if (this.engineContainsAlias(alias)) {
               PrivateKey privateKey = (PrivateKey)key;
               Certificate certificate = chain[0];
               this.checkEntryCertificate(alias, privateKey, certificate, strings[43]);
            }

            PrivateKeyEntryRACF newEntry = null;
            // The key type test, the encryption and the table update all happen while holding the
            // entries lock, which engineStore, engineLoad and engineDeleteEntry also take.
            synchronized(this.entries) {
               // Only the RSAPrivateKey and RSAPrivateCrtKey types are accepted. A DSAPrivateKey
               // gets its own message, and every other key type gets a generic one, both as
               // KeyStoreException.
               if (!(key instanceof RSAPrivateKey) && !(key instanceof RSAPrivateCrtKey)) {
                  if (key instanceof DSAPrivateKey) {
                     KeyStoreException ex = new KeyStoreException(strings[40]);
                     if (debug != null) {
                        debug.exception(16384L, className, strings[9], ex);
                        debug.exit(16384L, className, strings[9]);
                     }

                     throw ex;
                  } else {
                     KeyStoreException ex = new KeyStoreException(strings[42]);
                     if (debug != null) {
                        debug.exception(16384L, className, strings[9], ex);
                        debug.exit(16384L, className, strings[9]);
                     }

                     throw ex;
                  }
               } else {
                  newEntry = this.createPrivateKeyEntry(alias, key, effectivePassword, chain);
                  if (newEntry != null) {
                     // The previous entry is looked up again inside the lock. A non-null certOwner
                     // marks an entry read by engineLoad, and only such entries are copied to
                     // backupEntries before being replaced.
                     Object oldEntry = this.findEntry(alias);
                     if (oldEntry != null) {
                        String certOwner = null;
                        if (oldEntry instanceof TrustedCertEntryRACF) {
                           certOwner = ((TrustedCertEntryRACF)oldEntry).certOwner;
                        } else if (oldEntry instanceof PrivateKeyEntryRACF) {
                           certOwner = ((PrivateKeyEntryRACF)oldEntry).certOwner;
                        }

                        if (certOwner != null) {
                           this.backupEntries.put(alias, oldEntry);
                        }
                     }

                     // The new entry goes in under the alias exactly as the caller spelled it.
                     this.entries.put(alias, newEntry);
                  }

                  if (debug != null) {
                     debug.exit(16384L, className, strings[9]);
                  }

               }
            }
         }
      }
   }

   /**
    * Builds a key entry stamped with the current time and with a null certOwner, which marks
    * entries created in memory rather than loaded. The key bytes come from the KeyProtector built
    * from the given password. Any Exception from that call, checked or unchecked, is wrapped in a
    * KeyStoreException with the cause kept. The chain array is cloned, so later changes to the
    * caller's array do not reach the stored entry.
    */
   private PrivateKeyEntryRACF createPrivateKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
      if (debug != null) {
         Object[] params = new Object[]{alias, key, chain};
         debug.entry(16384L, className, strings[0], params);
      }

      KeyProtector protector = new KeyProtector(password);
      PrivateKeyEntryRACF entry = new PrivateKeyEntryRACF();
      entry.alias = new String(alias);
      entry.certOwner = null;
      entry.date = new Date();

      try {
         entry.protectedKey = protector.encryptWithMd5((PrivateKey)key);
      } catch (Exception ex) {
         KeyStoreException wrapped = new KeyStoreException(strings[1], ex);
         if (debug != null) {
            debug.exception(16384L, className, strings[0], ex);
            debug.exception(16384L, className, strings[0], wrapped);
            debug.exit(16384L, className, strings[0]);
         }

         throw wrapped;
      }

      entry.chain = chain.clone();
      if (debug != null) {
         debug.exit(16384L, className, strings[0], entry);
      }

      return entry;
   }

   /**
    * Accepts aliases of 1 to 32 characters inclusive, counted in UTF-16 chars. A null alias fails
    * first, then an empty one as too short, then, for example, a 33-character alias as too long.
    * Each case throws IllegalArgumentException with its own message.
    */
   private void checkAlias(String alias) {
      if (debug != null) {
         debug.entry(16384L, className, strings[33], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[14]);
         if (debug != null) {
            debug.exception(16384L, className, strings[33], ex);
            debug.exit(16384L, className, strings[33]);
         }

         throw ex;
      } else if (alias.length() < 1) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[32]);
         if (debug != null) {
            debug.exception(16384L, className, strings[33], ex);
            debug.exit(16384L, className, strings[33]);
         }

         throw ex;
      } else if (alias.length() > 32) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[34]);
         if (debug != null) {
            debug.exception(16384L, className, strings[33], ex);
            debug.exit(16384L, className, strings[33]);
         }

         throw ex;
      } else {
         if (debug != null) {
            debug.exit(16384L, className, strings[33]);
         }

      }
   }

   /**
    * Key bytes that are already protected are never accepted. This overload always throws
    * KeyStoreException, so keys must arrive as Key objects through the other engineSetKeyEntry.
    */
   @Override
   public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      if (debug != null) {
         Object[] params = new Object[]{alias, key, chain};
         debug.entry(16384L, className, strings[9], params);
      }

      KeyStoreException ex = new KeyStoreException(strings[10]);
      if (debug != null) {
         debug.exception(16384L, className, strings[9], ex);
         debug.exit(16384L, className, strings[9]);
      }

      throw ex;
   }

   /**
    * Stores or replaces a trusted certificate under alias, all while holding the entries lock. An
    * existing alias is first checked with a null key, so replacing a key entry fails there, and
    * the new certificate must be an X509Certificate that is valid now. An existing key entry would
    * also be refused by the instanceof test further down.
    */
   @Override
   public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      if (debug != null) {
         debug.entry(16384L, className, strings[29], alias, cert);
      }

      synchronized(this.entries) {
         this.checkAlias(alias);
         Object existing = null;
         if (this.engineContainsAlias(alias)) {
            this.checkEntryCertificate(alias, (PrivateKey)existing, cert, strings[31]);
         }

         // This test matters only for a new alias, because for an existing alias
         // checkEntryCertificate has already rejected a null certificate.
         if (cert == null) {
            IllegalArgumentException ex = new IllegalArgumentException(strings[28]);
            if (debug != null) {
               debug.exception(16384L, className, strings[30], ex);
               debug.exit(16384L, className, strings[30]);
            }

            throw ex;
         } else {
            existing = this.findEntry(alias);
            if (existing == null || existing instanceof TrustedCertEntryRACF) {
               TrustedCertEntryRACF entry = new TrustedCertEntryRACF();
               entry.alias = new String(alias);
               entry.certOwner = null;
               entry.date = new Date();
               entry.cert = cert;
               // On this path existing is null or a TrustedCertEntryRACF, so the cast holds. A
               // loaded entry, one with a non-null certOwner, is kept in backupEntries before the
               // new entry replaces it.
               if (existing != null && ((TrustedCertEntryRACF)existing).certOwner != null) {
                  this.backupEntries.put(alias, existing);
               }

               this.entries.put(alias, entry);
               if (debug != null) {
                  debug.exit(16384L, className, strings[30]);
               }

            } else {
               KeyStoreException ex = new KeyStoreException(strings[27]);
               if (debug != null) {
                  debug.exception(16384L, className, strings[30], ex);
                  debug.exit(16384L, className, strings[30]);
               }

               throw ex;
            }
         }
      }
   }

   /**
    * Enforces the replacement rules for an alias that already exists. A key entry needs a key, a
    * certificate entry must not get one, and the new certificate must be a non-null
    * X509Certificate that is valid now. The certificate already stored under alias is also
    * checked, so an entry whose certificate has expired cannot be overwritten. Expiry of either
    * certificate gives KeyStoreException, while any other validity failure is wrapped in
    * RuntimeException. The operation argument names the caller in the messages.
    */
   private void checkEntryCertificate(String alias, PrivateKey key, Certificate certificate, String operation) throws KeyStoreException {
      Object unused = null;
      if (debug != null) {
         debug.entry(16384L, className, strings[61], operation);
         HexDumpEncoder encoder = new HexDumpEncoder();
      }

      // For example, engineSetCertificateEntry on an alias that holds a key entry ends here,
      // because it always passes a null key.
      if (this.engineIsKeyEntry(alias) == true && null == key) {
         KeyStoreException ex = new KeyStoreException(strings[51] + operation + strings[58] + strings[54]);
         if (debug != null) {
            debug.exception(16384L, className, strings[61], ex);
            debug.exit(16384L, className, strings[61], strings[59]);
         }

         throw ex;
      } else if (this.engineIsCertificateEntry(alias) == true && null != key) {
         KeyStoreException ex = new KeyStoreException(strings[51] + operation + strings[58] + strings[56]);
         if (debug != null) {
            debug.exception(16384L, className, strings[61], ex);
            debug.exit(16384L, className, strings[61], strings[59]);
         }

         throw ex;
      } else if (null == certificate) {
         KeyStoreException ex = new KeyStoreException(strings[51] + operation + strings[58] + strings[57]);
         if (debug != null) {
            debug.exception(16384L, className, strings[61], ex);
            debug.exit(16384L, className, strings[61], strings[59]);
         }

         throw ex;
      } else if (!(certificate instanceof X509Certificate)) {
         // Non-X.509 certificates are refused, because validity can only be checked below through
         // X509Certificate.checkValidity.
         KeyStoreException ex = new KeyStoreException(strings[55] + operation + strings[58] + strings[49]);
         if (debug != null) {
            debug.exception(16384L, className, strings[61], ex);
            debug.exit(16384L, className, strings[61], strings[59]);
         }

         throw ex;
      } else {
         // checkValidity compares the certificate's dates with the current time.
         // CertificateExpiredException gets a KeyStoreException, and anything else, such as a
         // not-yet-valid date, gets a RuntimeException.
         try {
            ((X509Certificate)certificate).checkValidity();
         } catch (Exception ex) {
            if (ex instanceof CertificateExpiredException) {
               KeyStoreException expired = new KeyStoreException(strings[51] + operation + strings[58] + strings[53]);
               if (debug != null) {
                  debug.exception(16384L, className, strings[61], expired);
                  debug.exit(16384L, className, strings[61], strings[59]);
               }

               throw expired;
            }

            RuntimeException failure = new RuntimeException(strings[48] + operation + "", ex);
            if (debug != null) {
               debug.exception(16384L, className, strings[61], failure);
               debug.exit(16384L, className, strings[61], strings[50]);
            }

            throw failure;
         }

         // The second check reads the certificate currently stored under alias through
         // engineGetCertificate, which for a key entry is chain[0] of the existing chain.
         try {
            ((X509Certificate)this.engineGetCertificate(alias)).checkValidity();
         } catch (Exception ex) {
            if (ex instanceof CertificateExpiredException) {
               KeyStoreException expired = new KeyStoreException(strings[51] + operation + strings[58] + strings[52]);
               if (debug != null) {
                  debug.exception(16384L, className, strings[61], expired);
                  debug.exit(16384L, className, strings[61], strings[59]);
               }

               throw expired;
            }

            RuntimeException failure = new RuntimeException(strings[62] + operation + "", ex);
            if (debug != null) {
               debug.exception(16384L, className, strings[61], failure);
               debug.exit(16384L, className, strings[61], strings[59]);
            }

            throw failure;
         }

         if (debug != null) {
            debug.exit(16384L, className, strings[61], strings[60]);
         }

      }
   }

   /**
    * Removes the entry that findEntry matches, which may be stored under a key with different
    * case. A loaded entry, one with a non-null certOwner, is first saved to backupEntries, so
    * engineStore still writes it. An unknown alias is ignored without an exception.
    */
   @Override
   public void engineDeleteEntry(String alias) throws KeyStoreException {
      if (debug != null) {
         debug.entry(16384L, className, strings[15], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[14]);
         if (debug != null) {
            debug.exception(16384L, className, strings[15], ex);
            debug.exit(16384L, className, strings[15]);
         }

         throw ex;
      } else {
         synchronized(this.entries) {
            Object entry = this.findEntry(alias);
            if (entry != null) {
               String certOwner = null;
               if (entry instanceof TrustedCertEntryRACF) {
                  certOwner = ((TrustedCertEntryRACF)entry).certOwner;
               } else if (entry instanceof PrivateKeyEntryRACF) {
                  certOwner = ((PrivateKeyEntryRACF)entry).certOwner;
               }

               if (certOwner != null) {
                  this.backupEntries.put(alias, entry);
               }

               // Removing through values() deletes by entry object, so the stored key goes
               // whatever its case. A remove(alias) on the table would miss an entry that was
               // matched case-insensitively.
               this.entries.values().remove(entry);
            }

            if (debug != null) {
               debug.exit(16384L, className, strings[15]);
            }

         }
      }
   }

   /**
    * Returns the Hashtable's own key enumeration: live aliases with the case they were stored
    * with, and no backup entries.
    */
   @Override
   public Enumeration engineAliases() {
      if (debug != null) {
         debug.entry(16384L, className, strings[38]);
         debug.exit(16384L, className, strings[38], this.entries.keys());
      }

      return this.entries.keys();
   }

   /**
    * Case-insensitive through findEntry, so the answer is true for A when only a is stored. The
    * set methods use this to decide whether the replacement checks apply.
    */
   @Override
   public boolean engineContainsAlias(String alias) {
      if (debug != null) {
         debug.entry(16384L, className, strings[63], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[14]);
         if (debug != null) {
            debug.exception(16384L, className, strings[63], ex);
            debug.exit(16384L, className, strings[63]);
         }

         throw ex;
      } else {
         boolean found = false;
         if (this.findEntry(alias) != null) {
            found = true;
         }

         if (debug != null) {
            debug.exit(16384L, className, strings[63], new Boolean(found));
         }

         return found;
      }
   }

   /**
    * Counts live entries only. backupEntries is excluded, although engineStore writes it.
    */
   @Override
   public int engineSize() {
      if (debug != null) {
         debug.entry(16384L, className, strings[35]);
         debug.exit(16384L, className, strings[35], this.entries.size());
      }

      return this.entries.size();
   }

   /**
    * True only for a PrivateKeyEntryRACF found by the case-insensitive lookup.
    * checkEntryCertificate uses this to require a key when such an entry is replaced.
    */
   @Override
   public boolean engineIsKeyEntry(String alias) {
      if (debug != null) {
         debug.entry(16384L, className, strings[16], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[14]);
         if (debug != null) {
            debug.exception(16384L, className, strings[16], ex);
            debug.exit(16384L, className, strings[16]);
         }

         throw ex;
      } else {
         boolean isKey = false;
         Object entry = this.findEntry(alias);
         if (entry != null && entry instanceof PrivateKeyEntryRACF) {
            isKey = true;
         }

         if (debug != null) {
            debug.exit(16384L, className, strings[16], isKey);
         }

         return isKey;
      }
   }

   /**
    * True only for a TrustedCertEntryRACF. checkEntryCertificate uses this to forbid a key when
    * such an entry is replaced.
    */
   @Override
   public boolean engineIsCertificateEntry(String alias) {
      if (debug != null) {
         debug.entry(16384L, className, strings[39], alias);
      }

      if (alias == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[14]);
         if (debug != null) {
            debug.exception(16384L, className, strings[39], ex);
            debug.exit(16384L, className, strings[39]);
         }

         throw ex;
      } else {
         boolean isCertificate = false;
         Object entry = this.findEntry(alias);
         if (entry != null && entry instanceof TrustedCertEntryRACF) {
            isCertificate = true;
         }

         if (debug != null) {
            debug.exit(16384L, className, strings[39], isCertificate);
         }

         return isCertificate;
      }
   }

   /**
    * Walks the live entries in Hashtable enumeration order and compares the argument with each
    * trusted certificate and with chain[0] of each key entry. It returns the first matching alias,
    * so certificates deeper in a chain never match. Key entries without a chain are skipped, and
    * the result is null when nothing matches. Because the call is cert.equals(certificate), a null
    * argument matches nothing.
    */
   @Override
   public String engineGetCertificateAlias(Certificate certificate) {
      if (debug != null) {
         debug.entry(16384L, className, strings[17], certificate);
      }

      Enumeration aliases = this.entries.keys();

      while(aliases.hasMoreElements()) {
         String alias = (String)aliases.nextElement();
         Certificate cert;
         Object entry = this.entries.get(alias);
         if (entry instanceof TrustedCertEntryRACF) {
            cert = ((TrustedCertEntryRACF)entry).cert;
         } else if (entry instanceof PrivateKeyEntryRACF && ((PrivateKeyEntryRACF)entry).chain != null) {
            cert = ((PrivateKeyEntryRACF)entry).chain[0];
         } else {
            continue;
         }

         if (cert.equals(certificate)) {
            if (debug != null) {
               debug.exit(16384L, className, strings[17], alias);
            }

            return alias;
         }
      }

      if (debug != null) {
         debug.exit(16384L, className, strings[17], (Object)null);
      }

      return null;
   }

   /**
    * Writes the store while holding the entries lock, in this order: the header object, the magic
    * and version ints, the backup count, the live count, each backup entry and each live entry as
    * serialized objects, then the digest value. A null password uses the default password, and a
    * non-null one is cloned before use. The stream is flushed but not closed.
    */
   @Override
   public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
      if (debug != null) {
         debug.entry(16384L, className, strings[12], stream);
      }

      if (stream == null) {
         IllegalArgumentException ex = new IllegalArgumentException(strings[11]);
         if (debug != null) {
            debug.exception(16384L, className, strings[12], ex);
            debug.exit(16384L, className, strings[12]);
         }

         throw ex;
      } else {
         synchronized(this.entries) {
            char[] effectivePassword;
            if (password == null) {
               effectivePassword = strings[13].toCharArray();
            } else {
               effectivePassword = password.clone();
            }

            MessageDigest digest = this.createIntegrityDigest(effectivePassword);
            // ObjectOutputStream wraps the DigestOutputStream, so the bytes it passes down update
            // the digest seeded with the password.
            ObjectOutputStream out = new ObjectOutputStream(new DigestOutputStream(stream, digest));
            out.writeObject(storeHeader);
            out.writeInt(-825308465);
            out.writeInt(1);
            out.writeInt(this.backupEntries.size());
            out.writeInt(this.entries.size());
            // Backup entries are written ahead of live entries. The order within each table
            // follows Hashtable enumeration.
            Enumeration keys = this.backupEntries.keys();

            Object key;
            while(keys.hasMoreElements()) {
               key = keys.nextElement();
               out.writeObject(this.backupEntries.get(key));
            }

            keys = this.entries.keys();

            while(keys.hasMoreElements()) {
               key = keys.nextElement();
               out.writeObject(this.entries.get(key));
            }

            // digest() completes the hash and resets the MessageDigest, and the resulting bytes
            // are appended after the last entry.
            out.write(digest.digest());
            out.flush();
            if (debug != null) {
               debug.exit(16384L, className, strings[12]);
            }

         }
      }
   }

   /**
    * Replaces the live entries with those read from stream. A null stream returns at once and
    * leaves the store as it was. With a null password, no digest is kept and the trailing bytes
    * are left unread. backupEntries is never touched. The expected layout is a magic int, a
    * version int, an entry count, then per entry a tag (1 for key, 2 for certificate), the alias,
    * certOwner, a timestamp and length-prefixed data.
    */
   @Override
   public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
      if (debug != null) {
         debug.entry(16384L, className, strings[26], stream);
      }

      synchronized(this.entries) {
         MessageDigest digest = null;
         DataInputStream in = null;
         CertificateFactory factory = null;
         Hashtable factories = null;
         if (stream == null) {
            return;
         } else {
            // The digest is seeded from the password before any byte is read, so the magic and
            // version ints are covered as well.
            if (password != null) {
               digest = this.createIntegrityDigest(password);
               in = new DataInputStream(new DigestInputStream(stream, digest));
            } else {
               in = new DataInputStream(stream);
            }

            int magic = in.readInt();
            int version = in.readInt();
            // Any other magic value, or a version other than 1 or 2, fails with IOException before
            // entries is cleared, so an unrecognised stream leaves the current entries in place.
            if (magic == -825308465 && (version == 1 || version == 2)) {
               // Version 1 uses one certificate factory for the whole stream. It prefers the
               // provider named in the table and falls back to any provider offering the type.
               // Version 2 creates factories lazily per type name and caches them in a small
               // Hashtable.
               if (version == 1) {
                  try {
                     factory = CertificateFactory.getInstance(strings[23], strings[21]);
                  } catch (NoSuchProviderException ex) {
                     factory = CertificateFactory.getInstance(strings[23]);
                  }
               } else {
                  // version 2 stores the certificate type with every certificate
                  factories = new Hashtable(3);
               }

               this.entries.clear();
               // The count comes straight from the stream, and each pass of the loop reads one
               // tagged entry.
               int count = in.readInt();

               for(int i = 0; i < count; ++i) {
                  switch(in.readInt()) {
                  case 1:
                     PrivateKeyEntryRACF keyEntry = new PrivateKeyEntryRACF();
                     String keyAlias = in.readUTF();
                     keyEntry.alias = new String(keyAlias);
                     keyEntry.certOwner = new String(in.readUTF());
                     keyEntry.date = new Date(in.readLong());

                     // Array lengths come from the stream, so an allocation too large for the heap
                     // is turned into IOException instead of letting OutOfMemoryError escape. The
                     // same pattern guards the chain length and each certificate length.
                     try {
                        keyEntry.protectedKey = new byte[in.readInt()];
                     } catch (OutOfMemoryError oom) {
                        throw new IOException(strings[19]);
                     }

                     in.readFully(keyEntry.protectedKey);

                     try {
                        keyEntry.chain = new Certificate[in.readInt()];
                     } catch (OutOfMemoryError oom) {
                        throw new IOException(strings[20]);
                     }

                     for(int j = 0; j < keyEntry.chain.length; ++j) {
                        // In version 2, a type name precedes each certificate. The same
                        // provider-then-default fallback applies, and the chosen factory is cached
                        // by that name.
                        if (version == 2) {
                           String certType = in.readUTF();
                           if (factories.containsKey(certType)) {
                              factory = (CertificateFactory)factories.get(certType);
                           } else {
                              try {
                                 factory = CertificateFactory.getInstance(certType, strings[21]);
                              } catch (NoSuchProviderException ex) {
                                 factory = CertificateFactory.getInstance(certType);
                              }

                              factories.put(certType, factory);
                           }
                        }

                        byte[] encoded;
                        try {
                           encoded = new byte[in.readInt()];
                        } catch (OutOfMemoryError oom) {
                           throw new IOException(strings[22]);
                        }

                        in.readFully(encoded);
                        ByteArrayInputStream certStream = new ByteArrayInputStream(encoded);
                        // factory is the last one selected: the single version 1 factory, or in
                        // version 2 the one just chosen for this certificate's type.
                        keyEntry.chain[j] = factory.generateCertificate(certStream);
                        certStream.close();
                     }

                     // Entries are keyed by the alias read from the stream, so a later entry with
                     // the same alias overwrites an earlier one.
                     this.entries.put(keyAlias, keyEntry);
                     break;
                  case 2:
                     TrustedCertEntryRACF certEntry = new TrustedCertEntryRACF();
                     String certAlias = in.readUTF();
                     certEntry.alias = new String(certAlias);
                     certEntry.certOwner = new String(in.readUTF());
                     certEntry.date = new Date(in.readLong());
                     // A trusted-certificate entry carries a single type name in version 2, read
                     // just before its certificate bytes.
                     if (version == 2) {
                        String type = in.readUTF();
                        if (factories.containsKey(type)) {
                           factory = (CertificateFactory)factories.get(type);
                        } else {
                           try {
                              factory = CertificateFactory.getInstance(type, strings[21]);
                           } catch (NoSuchProviderException ex) {
                              factory = CertificateFactory.getInstance(type);
                           }

                           factories.put(type, factory);
                        }
                     }

                     byte[] certBytes;
                     try {
                        certBytes = new byte[in.readInt()];
                     } catch (OutOfMemoryError oom) {
                        throw new IOException(strings[22]);
                     }

                     in.readFully(certBytes);
                     ByteArrayInputStream certInput = new ByteArrayInputStream(certBytes);
                     certEntry.cert = factory.generateCertificate(certInput);
                     certInput.close();
                     this.entries.put(certAlias, certEntry);
                     break;
                  // An unknown tag stops the load with IOException, and the table keeps whatever
                  // entries were read before it.
                  default:
                     throw new IOException(strings[24]);
                  }
               }

               // The stored digest is read from just after the last entry and has the length of
               // the computed one. The loop throws IOException at the first byte that differs. The
               // loaded entries are already in the table when this comparison runs.
               if (password != null) {
                  byte[] computed = digest.digest();
                  byte[] stored = new byte[computed.length];
                  in.readFully(stored);

                  for(int i = 0; i < computed.length; ++i) {
                     if (computed[i] != stored[i]) {
                        throw new IOException(strings[25]);
                     }
                  }
               }

               if (debug != null) {
                  debug.exit(16384L, className, strings[26]);
               }

            } else {
               throw new IOException(strings[18]);
            }
         }
      }
   }

   // Digest over the password (two bytes per char, high byte first) followed by a fixed text.
   private MessageDigest createIntegrityDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
      if (debug != null) {
         debug.entry(16384L, className, strings[67]);
      }

      Object instance = null;

      // Prefers the algorithm from the provider named in the table and falls back to any installed
      // provider when that one is absent. A missing algorithm still throws
      // NoSuchAlgorithmException.
      try {
         instance = MessageDigest.getInstance(strings[69], strings[21]);
      } catch (NoSuchProviderException ex) {
         instance = MessageDigest.getInstance(strings[69]);
      }

      // The array holds two bytes per char, for example ab (0x0061, 0x0062) becomes 00 61 00 62.
      // No charset is involved, so every char value is kept.
      byte[] passwordBytes = new byte[password.length * 2];
      int pos = 0;

      for(int i = 0; i < password.length; ++i) {
         passwordBytes[pos++] = (byte)(password[i] >> 8);
         passwordBytes[pos++] = (byte)password[i];
      }

      ((MessageDigest)instance).update(passwordBytes);

      // The temporary password bytes are overwritten with zeros once hashed. The caller's char
      // array is left unchanged.
      for(int i = 0; i < passwordBytes.length; ++i) {
         passwordBytes[i] = 0;
      }

      ((MessageDigest)instance).update(strings[68].getBytes(strings[66]));
      if (debug != null) {
         debug.exit(16384L, className, strings[67], instance);
      }

      return (MessageDigest)instance;
   }

   // Exact lookup first, then a case-insensitive search over all aliases.
   private Object findEntry(String alias) {
      if (debug != null) {
         debug.entry(16384L, className, strings[3], alias);
      }

      // The public callers reject a null alias before reaching here, because Hashtable.get throws
      // NullPointerException for a null key.
      Object entry = this.entries.get(alias);
      if (entry == null) {
         // The fallback walks every alias. When several aliases differ only in case, which one is
         // returned depends on Hashtable enumeration order.
         Enumeration aliases = this.entries.keys();

         while(aliases.hasMoreElements()) {
            String candidate = (String)aliases.nextElement();
            if (debug != null) {
               debug.text(16384L, className, strings[4], candidate);
            }

            if (alias.compareToIgnoreCase(candidate) == 0) {
               entry = this.entries.get(candidate);
               if (debug != null) {
                  debug.exit(16384L, className, strings[2], entry);
               }

               return entry;
            }
         }

         if (debug != null) {
            debug.exit(16384L, className, strings[5], (Object)null);
         }

         return null;
      } else {
         if (debug != null) {
            debug.exit(16384L, className, strings[6], entry);
         }

         return entry;
      }
   }

   /**
    * A one-character input has that char XORed with 69 before decodeString runs, while longer
    * inputs pass through unchanged. The returned array is the one decodeString then rewrites in
    * place.
    */
   private static char[] maskChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 69);
      }

      return chars;
   }

   // XORs each char with a key that repeats every five positions.
   private static String decodeString(char[] chars) {
      // Works in place on the given array and interns the result, so equal decoded strings share
      // one instance.
      int length = chars.length;
      char[] buffer = chars;
      for (int i = 0; length > i; i++) {
         char[] target = buffer;
         int pos = i;
         char c = target[pos];
         int key;
         // Position i uses the key chosen by i % 5, so position 7 uses the case 2 key and position
         // 10 the case 0 key.
         switch (i % 5) {
            case 0:
               key = 39;
               break;
            case 1:
               key = 11;
               break;
            case 2:
               key = 46;
               break;
            case 3:
               key = 76;
               break;
            default:
               key = 69;
               break;
         }
         target[pos] = (char)(c ^ key);
      }
      return new String(buffer).intern();
   }

   // Decodes the string table, the store header and the debug component names.
   static {
      // Seventy slots, indices 0 to 69, matching every index the methods use.
      String[] decoded = new String[70];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      // The walk starts at step 69, which sets storeHeader. The default case then fills index 0,
      // and each numbered case k fills index k+1 and moves to step k+1. Traced in full: step 69
      // sets the header, step -1 fills index 0, step 0 fills index 1, and so on until step 68
      // fills index 69.
      int step = 69;

      outer:
      while(true) {
         // Each pass decodes the current text first, and the switch then decides which field or
         // slot receives it.
         String value = decodeString(maskChars(encoded));
         switch(step) {
         case 0:
            target[index] = value;
            target = decoded;
            index = 2;
            encoded = "";
            step = 1;
            break;
         case 1:
            target[index] = value;
            target = decoded;
            index = 3;
            encoded = "";
            step = 2;
            break;
         case 2:
            target[index] = value;
            target = decoded;
            index = 4;
            encoded = "";
            step = 3;
            break;
         case 3:
            target[index] = value;
            target = decoded;
            index = 5;
            encoded = "";
            step = 4;
            break;
         case 4:
            target[index] = value;
            target = decoded;
            index = 6;
            encoded = "";
            step = 5;
            break;
         case 5:
            target[index] = value;
            target = decoded;
            index = 7;
            encoded = "";
            step = 6;
            break;
         case 6:
            target[index] = value;
            target = decoded;
            index = 8;
            encoded = "";
            step = 7;
            break;
         case 7:
            target[index] = value;
            target = decoded;
            index = 9;
            encoded = "";
            step = 8;
            break;
         case 8:
            target[index] = value;
            target = decoded;
            index = 10;
            encoded = "";
            step = 9;
            break;
         case 9:
            target[index] = value;
            target = decoded;
            index = 11;
            encoded = "";
            step = 10;
            break;
         case 10:
            target[index] = value;
            target = decoded;
            index = 12;
            encoded = "";
            step = 11;
            break;
         case 11:
            target[index] = value;
            target = decoded;
            index = 13;
            encoded = "";
            step = 12;
            break;
         case 12:
            target[index] = value;
            target = decoded;
            index = 14;
            encoded = "";
            step = 13;
            break;
         case 13:
            target[index] = value;
            target = decoded;
            index = 15;
            encoded = "";
            step = 14;
            break;
         case 14:
            target[index] = value;
            target = decoded;
            index = 16;
            encoded = "";
            step = 15;
            break;
         case 15:
            target[index] = value;
            target = decoded;
            index = 17;
            encoded = "";
            step = 16;
            break;
         case 16:
            target[index] = value;
            target = decoded;
            index = 18;
            encoded = "";
            step = 17;
            break;
         case 17:
            target[index] = value;
            target = decoded;
            index = 19;
            encoded = "";
            step = 18;
            break;
         case 18:
            target[index] = value;
            target = decoded;
            index = 20;
            encoded = "";
            step = 19;
            break;
         case 19:
            target[index] = value;
            target = decoded;
            index = 21;
            encoded = "";
            step = 20;
            break;
         case 20:
            target[index] = value;
            target = decoded;
            index = 22;
            encoded = "";
            step = 21;
            break;
         case 21:
            target[index] = value;
            target = decoded;
            index = 23;
            encoded = "";
            step = 22;
            break;
         case 22:
            target[index] = value;
            target = decoded;
            index = 24;
            encoded = "";
            step = 23;
            break;
         case 23:
            target[index] = value;
            target = decoded;
            index = 25;
            encoded = "";
            step = 24;
            break;
         case 24:
            target[index] = value;
            target = decoded;
            index = 26;
            encoded = "";
            step = 25;
            break;
         case 25:
            target[index] = value;
            target = decoded;
            index = 27;
            encoded = "";
            step = 26;
            break;
         case 26:
            target[index] = value;
            target = decoded;
            index = 28;
            encoded = "";
            step = 27;
            break;
         case 27:
            target[index] = value;
            target = decoded;
            index = 29;
            encoded = "";
            step = 28;
            break;
         case 28:
            target[index] = value;
            target = decoded;
            index = 30;
            encoded = "";
            step = 29;
            break;
         case 29:
            target[index] = value;
            target = decoded;
            index = 31;
            encoded = "";
            step = 30;
            break;
         case 30:
            target[index] = value;
            target = decoded;
            index = 32;
            encoded = "";
            step = 31;
            break;
         case 31:
            target[index] = value;
            target = decoded;
            index = 33;
            encoded = "";
            step = 32;
            break;
         case 32:
            target[index] = value;
            target = decoded;
            index = 34;
            encoded = "";
            step = 33;
            break;
         case 33:
            target[index] = value;
            target = decoded;
            index = 35;
            encoded = "";
            step = 34;
            break;
         case 34:
            target[index] = value;
            target = decoded;
            index = 36;
            encoded = "";
            step = 35;
            break;
         case 35:
            target[index] = value;
            target = decoded;
            index = 37;
            encoded = "";
            step = 36;
            break;
         case 36:
            target[index] = value;
            target = decoded;
            index = 38;
            encoded = "";
            step = 37;
            break;
         case 37:
            target[index] = value;
            target = decoded;
            index = 39;
            encoded = "";
            step = 38;
            break;
         case 38:
            target[index] = value;
            target = decoded;
            index = 40;
            encoded = "";
            step = 39;
            break;
         case 39:
            target[index] = value;
            target = decoded;
            index = 41;
            encoded = "";
            step = 40;
            break;
         case 40:
            target[index] = value;
            target = decoded;
            index = 42;
            encoded = "";
            step = 41;
            break;
         case 41:
            target[index] = value;
            target = decoded;
            index = 43;
            encoded = "";
            step = 42;
            break;
         case 42:
            target[index] = value;
            target = decoded;
            index = 44;
            encoded = "";
            step = 43;
            break;
         case 43:
            target[index] = value;
            target = decoded;
            index = 45;
            encoded = "";
            step = 44;
            break;
         case 44:
            target[index] = value;
            target = decoded;
            index = 46;
            encoded = "";
            step = 45;
            break;
         case 45:
            target[index] = value;
            target = decoded;
            index = 47;
            encoded = "";
            step = 46;
            break;
         case 46:
            target[index] = value;
            target = decoded;
            index = 48;
            encoded = "";
            step = 47;
            break;
         case 47:
            target[index] = value;
            target = decoded;
            index = 49;
            encoded = "";
            step = 48;
            break;
         case 48:
            target[index] = value;
            target = decoded;
            index = 50;
            encoded = "";
            step = 49;
            break;
         case 49:
            target[index] = value;
            target = decoded;
            index = 51;
            encoded = "";
            step = 50;
            break;
         case 50:
            target[index] = value;
            target = decoded;
            index = 52;
            encoded = "";
            step = 51;
            break;
         case 51:
            target[index] = value;
            target = decoded;
            index = 53;
            encoded = "";
            step = 52;
            break;
         case 52:
            target[index] = value;
            target = decoded;
            index = 54;
            encoded = "";
            step = 53;
            break;
         case 53:
            target[index] = value;
            target = decoded;
            index = 55;
            encoded = "";
            step = 54;
            break;
         case 54:
            target[index] = value;
            target = decoded;
            index = 56;
            encoded = "";
            step = 55;
            break;
         case 55:
            target[index] = value;
            target = decoded;
            index = 57;
            encoded = "";
            step = 56;
            break;
         case 56:
            target[index] = value;
            target = decoded;
            index = 58;
            encoded = "";
            step = 57;
            break;
         case 57:
            target[index] = value;
            target = decoded;
            index = 59;
            encoded = "";
            step = 58;
            break;
         case 58:
            target[index] = value;
            target = decoded;
            index = 60;
            encoded = "";
            step = 59;
            break;
         case 59:
            target[index] = value;
            target = decoded;
            index = 61;
            encoded = "";
            step = 60;
            break;
         case 60:
            target[index] = value;
            target = decoded;
            index = 62;
            encoded = "";
            step = 61;
            break;
         case 61:
            target[index] = value;
            target = decoded;
            index = 63;
            encoded = "";
            step = 62;
            break;
         case 62:
            target[index] = value;
            target = decoded;
            index = 64;
            encoded = "";
            step = 63;
            break;
         case 63:
            target[index] = value;
            target = decoded;
            index = 65;
            encoded = "";
            step = 64;
            break;
         case 64:
            target[index] = value;
            target = decoded;
            index = 66;
            encoded = "";
            step = 65;
            break;
         case 65:
            target[index] = value;
            target = decoded;
            index = 67;
            encoded = "";
            step = 66;
            break;
         case 66:
            target[index] = value;
            target = decoded;
            index = 68;
            encoded = "";
            step = 67;
            break;
         case 67:
            target[index] = value;
            target = decoded;
            index = 69;
            encoded = "";
            step = 68;
            break;
         case 68:
            target[index] = value;
            // strings is published only after all seventy slots are set, so no method can see a
            // partly filled table.
            strings = decoded;
            String debugEncoded = "";
            int debugStep = -1;

            // The inner walk runs twice. The first pass, at step -1, creates the Debug instance,
            // and the second, at step 0, sets className and leaves both loops through the outer
            // label.
            while(true) {
               value = decodeString(maskChars(debugEncoded));
               switch(debugStep) {
               case 0:
                  className = value;
                  break outer;
               default:
                  debug = Debug.getInstance(value);
                  debugEncoded = "";
                  debugStep = 0;
               }
            }
         // This case runs first because step starts at 69. Setting step to -1 sends the next pass
         // to the default case.
         case 69:
            storeHeader = value;
            encoded = "";
            step = -1;
            break;
         // Reached only at step -1. It fills index 0 and starts the numbered sequence at step 0.
         default:
            target[index] = value;
            target = decoded;
            index = 1;
            encoded = "";
            step = 0;
         }
      }
   }
}

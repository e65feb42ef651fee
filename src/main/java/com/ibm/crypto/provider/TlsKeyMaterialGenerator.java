/*
 * Derives session key material from a master secret, as a KeyGeneratorSpi that must be initialized
 * with a TlsKeyMaterialParameterSpec before generateKey is called. engineInit checks the spec, the
 * master secret's format and the packed protocol version, and stores them in paramSpec and
 * protocolVersion. engineGenerateKey then calls deriveKeyMaterial, which expands the master secret
 * into one key block with the TLS 1.2 PRF, the SSLv3 digest construction or the TLS 1.0 PRF,
 * chosen by version and cipher name. The block is sliced in order into client and server MAC
 * secrets, cipher keys and IVs, and expanded keys get a separate second derivation.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TlsKeyMaterialGenerator extends KeyGeneratorSpi
{
  /**
   * Filled by the static initializer through decode; its entries serve as error messages, the
   * expected key format, digest names and values compared against cipherName.
   */
  private static final String[] strings;
  private static final String errorMessage;
  private TlsKeyMaterialParameterSpec paramSpec;
  /**
   * Holds the major version in the high byte and the minor version in the low byte, so 3.1 packs
   * to 0x0301 = 769; engineInit keeps it within 768..771.
   */
  private int protocolVersion;

  public TlsKeyMaterialGenerator()
  {
    // Construction throws SecurityException when IBMJCE.verifySelfIntegrity rejects this class, so
    // no instance exists unless that check passes.
    if (!IBMJCE.verifySelfIntegrity(getClass()))
      throw new SecurityException(strings[8]);
  }

  @Override
  protected void engineInit(SecureRandom random)
  {
    // Only the spec-based engineInit is supported; the random-only and keysize-based forms always
    // throw.
    throw new InvalidParameterException(errorMessage);
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    if (!(params instanceof TlsKeyMaterialParameterSpec))
      throw new InvalidAlgorithmParameterException(errorMessage);
    this.paramSpec = ((TlsKeyMaterialParameterSpec)params);
    String format = this.paramSpec.getMasterSecret().getFormat();
    if (!strings[11].equals(format)) {
      throw new InvalidAlgorithmParameterException(strings[10]);
    }
    // Packing into one int lets the range check compare a single number: major 3, minor 3 gives
    // 3*256+3 = 771.
    this.protocolVersion = (this.paramSpec.getMajorVersion() << 8 | this.paramSpec.getMinorVersion());

    // Versions outside 768 (3.0) through 771 (3.3) are rejected, so deriveKeyMaterial only ever
    // sees these four values.
    if ((this.protocolVersion < 768) || (this.protocolVersion > 771))
      throw new InvalidAlgorithmParameterException(strings[9]);
  }

  @Override
  protected void engineInit(int keysize, SecureRandom random)
  {
    throw new InvalidParameterException(errorMessage);
  }

  @Override
  protected SecretKey engineGenerateKey() {
    // Throws when engineInit has not been called; paramSpec is assigned before the format and
    // version checks in engineInit.
    if (this.paramSpec == null) {
      throw new IllegalStateException(strings[0]);
    }
    try
    {
      return deriveKeyMaterial();
    }
    catch (GeneralSecurityException ex) {
      // engineGenerateKey cannot declare checked exceptions, so digest and PRF failures are
      // rethrown unchecked.
      throw new ProviderException(ex);
    }
  }

  private SecretKey deriveKeyMaterial() throws GeneralSecurityException {
    byte[] masterSecret = this.paramSpec.getMasterSecret().getEncoded();
    byte[] clientRandom = this.paramSpec.getClientRandom();
    byte[] serverRandom = this.paramSpec.getServerRandom();

    SecretKeySpec clientMACSecret = null;
    SecretKeySpec serverMACSecret = null;
    SecretKeySpec clientKey = null;
    IvParameterSpec clientIv = null;
    SecretKeySpec serverKey = null;
    IvParameterSpec serverIv = null;

    int macLen = this.paramSpec.getMacKeyLength();
    int expandedKeyLen = this.paramSpec.getExpandedCipherKeyLength();

    // A nonzero expanded length means the final cipher keys are derived from the key-block slices
    // rather than taken from them directly.
    boolean expandedKey = expandedKeyLen != 0;

    int keyLen = this.paramSpec.getCipherKeyLength();
    int ivLen = this.paramSpec.getIvLength();

    // Exportable ciphers derive their IVs separately, not from the key block
    int ivLenOfTotalLen = expandedKey ? 0 : ivLen;

    // The block covers both directions: macLen 20, keyLen 16 and ivLen 16 give (20+16+16)*2 = 104
    // bytes. With an expanded key the IVs are left out.
    int totalLen = (macLen + keyLen + ivLenOfTotalLen) * 2;
    byte[] block = new byte[totalLen];
    int remLen = block.length;
    MessageDigest md5 = null;
    MessageDigest sha1 = null;
    String cipherName = this.paramSpec.getCipherName();

    if (this.protocolVersion >= 771)
    {
      // Key expansion puts the server random before the client random, the reverse of the seed
      // order used elsewhere in this method.
      byte[] seed = TlsPrf.concat(serverRandom, clientRandom);

      // Version 771 uses the PRF hash algorithm, hash length and block size supplied by the spec.
      block = TlsPrf.tls12Prf(masterSecret, TlsPrf.LABEL_KEY_EXPANSION, seed, totalLen, this.paramSpec
        .getPRFHashAlg(), 
        this.paramSpec
        .getPRFHashLength(), 
        this.paramSpec
        .getPRFBlockSize());
    } else if ((this.protocolVersion < 769) && 
      (!cipherName.toString().equals(strings[5])) && 
      (!cipherName.toString().equals(strings[2])))
    {
      // SSLv3 key block: 16-byte chunks of MD5(secret + SHA1(pad + secret + randoms))
      md5 = MessageDigest.getInstance(strings[6]);
      sha1 = MessageDigest.getInstance(strings[7]);
      byte[] tmp = new byte[20];
      // Each pass fills 16 bytes using the next SSL3_CONST pad. A 104-byte block needs seven
      // passes, and the last one copies only 8 bytes.
      int n = 0; for (int remaining = remLen; remaining > 0; remaining -= 16) {
        sha1.update(TlsPrf.SSL3_CONST[n]);
        sha1.update(masterSecret);
        sha1.update(serverRandom);
        sha1.update(clientRandom);
        sha1.digest(tmp, 0, tmp.length);

        md5.update(masterSecret);
        md5.update(tmp);
        if (remaining >= 16) {
          md5.digest(block, n << 4, 16);
        } else {
          // On a short final chunk the digest goes into the 20-byte tmp first, so nothing is
          // written past the end of block.
          md5.digest(tmp, 0, 16);
          System.arraycopy(tmp, 0, block, n << 4, remaining);
        }

        n++;
      }
    } else {
      // This branch serves versions 769 and 770, and version 768 when cipherName equals strings[5]
      // or strings[2]. md5 and sha1 stay set here for the expanded-key steps below.
      md5 = MessageDigest.getInstance(strings[6]);
      sha1 = MessageDigest.getInstance(strings[7]);

      byte[] seed = TlsPrf.concat(serverRandom, clientRandom);
      block = TlsPrf.tls10Prf(masterSecret, TlsPrf.LABEL_KEY_EXPANSION, seed, totalLen, md5, sha1);
    }

    int offset = 0;

    // When cipherName contains strings[3], no MAC secrets are sliced and offset stays 0, so the
    // cipher keys start at the head of block.
    if (!cipherName.toString().contains(strings[3]))
    {
      byte[] macKeyBlock = new byte[macLen];
      System.arraycopy(block, offset, macKeyBlock, 0, macKeyBlock.length);

      offset += macKeyBlock.length;
      clientMACSecret = new SecretKeySpec(macKeyBlock, strings[4]);

      // SecretKeySpec copies the array it is given, so reusing macKeyBlock for the server secret
      // leaves the client secret unchanged.
      System.arraycopy(block, offset, macKeyBlock, 0, macKeyBlock.length);

      offset += macKeyBlock.length;
      serverMACSecret = new SecretKeySpec(macKeyBlock, strings[4]);

      // With no cipher key, the result carries only the two MAC secrets.
      if (keyLen == 0) {
        return new TlsKeyMaterialSpec(clientMACSecret, serverMACSecret);
      }
    }

    String cipherAlg = this.paramSpec.getCipherAlgorithm();

    byte[] clientKeyBlock = new byte[keyLen];
    System.arraycopy(block, offset, clientKeyBlock, 0, clientKeyBlock.length);

    offset += clientKeyBlock.length;

    byte[] serverKeyBlock = new byte[keyLen];
    System.arraycopy(block, offset, serverKeyBlock, 0, serverKeyBlock.length);

    offset += serverKeyBlock.length;

    // Non-expanded keys use the slices as they are, and the client and server IVs are then read
    // from the bytes that follow them in block.
    if (!expandedKey) {
      clientKey = new SecretKeySpec(clientKeyBlock, cipherAlg);
      serverKey = new SecretKeySpec(serverKeyBlock, cipherAlg);

      if (ivLen != 0)
      {
        byte[] ivBlock = new byte[ivLen];
        System.arraycopy(block, offset, ivBlock, 0, ivBlock.length);

        offset += ivBlock.length;
        clientIv = new IvParameterSpec(ivBlock);

        System.arraycopy(block, offset, ivBlock, 0, ivBlock.length);

        offset += ivBlock.length;
        serverIv = new IvParameterSpec(ivBlock);
      }
    } else {
      // Expanded keys are accepted only at versions 768 and 769. Higher versions throw an
      // unchecked exception that engineGenerateKey does not wrap.
      if (this.protocolVersion >= 770) {
        throw new RuntimeException(strings[1]);
      }

      if (this.protocolVersion == 769)
      {
        // At version 769 the seed puts the client random first, and each key slice is expanded to
        // expandedKeyLen bytes under its own label.
        byte[] seed = TlsPrf.concat(clientRandom, serverRandom);

        byte[] allKeys = TlsPrf.tls10Prf(clientKeyBlock, TlsPrf.LABEL_CLIENT_WRITE_KEY, seed, expandedKeyLen, md5, sha1);

        clientKey = new SecretKeySpec(allKeys, cipherAlg);

        allKeys = TlsPrf.tls10Prf(serverKeyBlock, TlsPrf.LABEL_SERVER_WRITE_KEY, seed, expandedKeyLen, md5, sha1);

        serverKey = new SecretKeySpec(allKeys, cipherAlg);

        if (ivLen != 0)
        {
          byte[] ivBlock = new byte[ivLen];

          // Both IVs come from one PRF call with a null secret that yields 2*ivLen bytes: the
          // first half goes to the client and the second half to the server.
          allKeys = TlsPrf.tls10Prf(null, TlsPrf.LABEL_IV_BLOCK, seed, ivLen << 1, md5, sha1);

          System.arraycopy(allKeys, 0, ivBlock, 0, ivLen);
          clientIv = new IvParameterSpec(ivBlock);

          System.arraycopy(allKeys, ivLen, ivBlock, 0, ivLen);
          serverIv = new IvParameterSpec(ivBlock);
        }

      }
      else {
        // At version 768, each key is the leading expandedKeyLen bytes of one md5 digest, so
        // expandedKeyLen must not exceed the digest length or arraycopy throws.
        byte[] ivBlock = new byte[expandedKeyLen];

        // md5 is never null here, because every version-768 path above creates it. Each digest()
        // call resets it before the next key is hashed.
        md5.update(clientKeyBlock);
        md5.update(clientRandom);
        md5.update(serverRandom);

        System.arraycopy(md5.digest(), 0, ivBlock, 0, expandedKeyLen);
        clientKey = new SecretKeySpec(ivBlock, cipherAlg);

        md5.update(serverKeyBlock);
        md5.update(serverRandom);
        md5.update(clientRandom);

        System.arraycopy(md5.digest(), 0, ivBlock, 0, expandedKeyLen);
        serverKey = new SecretKeySpec(ivBlock, cipherAlg);

        if (ivLen != 0)
        {
          ivBlock = new byte[ivLen];

          // The IVs hash only the two randoms: client first for the client IV and server first for
          // the server IV.
          md5.update(clientRandom);
          md5.update(serverRandom);

          System.arraycopy(md5.digest(), 0, ivBlock, 0, ivLen);
          clientIv = new IvParameterSpec(ivBlock);

          md5.update(serverRandom);
          md5.update(clientRandom);

          System.arraycopy(md5.digest(), 0, ivBlock, 0, ivLen);
          serverIv = new IvParameterSpec(ivBlock);
        }
      }

    }

    // Parts that were not derived stay null: the MAC secrets when cipherName contains strings[3],
    // and the IVs when ivLen is 0.
    return new TlsKeyMaterialSpec(clientMACSecret, serverMACSecret, clientKey, clientIv, serverKey, serverIv);
  }

  // Constant strings are stored XOR-masked with a five-value rolling key
  private static String decode(String encoded)
  {
    char[] data = encoded.toCharArray();
    for (int i1 = 0; i1 < data.length; i1++) {
      int mask;
      switch (i1 % 5) {
      case 0:
        mask = 98;
        break;
      case 1:
        mask = 110;
        break;
      case 2:
        mask = 109;
        break;
      case 3:
        mask = 93;
        break;
      default:
        mask = 112;
      }

      data[i1] = ((char)(data[i1] ^ mask));
    }
    return new String(data).intern();
  }

  static
  {
    errorMessage = decode("");
    strings = new String[] {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
    };
  }
}

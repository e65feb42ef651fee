/*
 * Computes a 48-byte master secret from a premaster secret, as a KeyGeneratorSpi that must first
 * be initialized with a TlsMasterSecretParameterSpec. engineInit checks the premaster format and
 * also accepts a PKCS11SecretKey whose encoding can be rewrapped into a SecretKeySpec, recording
 * that case in premasterConverted; it then checks the packed version. engineGenerateKey repeats
 * the rewrap when that flag is set, then runs the SSLv3 digest construction, the TLS 1.0 PRF or
 * the TLS 1.2 PRF. The result is wrapped in TlsMasterSecretKey along with any version read from
 * the premaster.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import ibm.security.internal.interfaces.TlsMasterSecret;
import ibm.security.internal.spec.TlsMasterSecretParameterSpec;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsMasterSecretGenerator extends KeyGeneratorSpi
{
  private static final String[] strings;
  private static final String errorMessage;
  private TlsMasterSecretParameterSpec paramSpec;
  private int protocolVersion;
  /**
   * Set by engineInit when the premaster had to be rewrapped, which tells engineGenerateKey to
   * rewrap it again before reading its bytes.
   */
  private boolean premasterConverted = false;

  public TlsMasterSecretGenerator()
  {
    if (!IBMJCE.verifySelfIntegrity(getClass()))
      throw new SecurityException(strings[6]);
  }

  @Override
  protected void engineInit(SecureRandom random)
  {
    throw new InvalidParameterException(errorMessage);
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    if (!(params instanceof TlsMasterSecretParameterSpec))
      throw new InvalidAlgorithmParameterException(errorMessage);
    this.paramSpec = ((TlsMasterSecretParameterSpec)params);
    String format = this.paramSpec.getPremasterSecret().getFormat();
    if (!strings[8].equals(format)) {
      // Only PKCS#11 keys whose encoding can be extracted are accepted in another format
      SecretKey pmsKey = this.paramSpec.getPremasterSecret();
      if (!(pmsKey instanceof PKCS11SecretKey))
        throw new InvalidAlgorithmParameterException(strings[7]);
      try {
        // Rewrapping reads the key's encoding. Any failure, including a null encoding that
        // SecretKeySpec rejects, becomes the same parameter error.
        pmsKey = new SecretKeySpec(pmsKey.getEncoded(), pmsKey.getAlgorithm());

        format = pmsKey.getFormat();
        if (!strings[8].equals(format))
          throw new InvalidAlgorithmParameterException(strings[7]);
        this.premasterConverted = true;
      } catch (Exception ex) {
        throw new InvalidAlgorithmParameterException(strings[7]);
      }
    }
    // Versions are packed as major*256+minor, so 3.0 gives 768, and only 768 through 771 pass the
    // check.
    this.protocolVersion = (this.paramSpec.getMajorVersion() << 8 | this.paramSpec.getMinorVersion());

    if ((this.protocolVersion < 768) || (this.protocolVersion > 771)) {
      throw new InvalidAlgorithmParameterException(strings[9]);
    }
  }

  @Override
  protected void engineInit(int keysize, SecureRandom random)
  {
    throw new InvalidParameterException(errorMessage);
  }

  @Override
  protected SecretKey engineGenerateKey() {
    if (this.paramSpec == null) {
      throw new IllegalStateException(strings[2]);
    }
    SecretKey pmsKey = this.paramSpec.getPremasterSecret();

    // The rewrap is attempted only for keys converted during engineInit. If it fails now, the
    // original key is kept and its own getEncoded output is used below.
    if ((this.premasterConverted) && ((pmsKey instanceof PKCS11SecretKey))) {
      try
      {
        pmsKey = new SecretKeySpec(pmsKey.getEncoded(), pmsKey.getAlgorithm());
      } catch (Exception ex) {
        // keep the original key
      }
    }
    byte[] premaster = pmsKey.getEncoded();

    // Both values stay -1 unless the premaster's algorithm equals strings[4]. In that case the
    // first two premaster bytes are read as major and minor.
    int majorVersion = -1;
    int minorVersion = majorVersion;

    if (pmsKey.getAlgorithm().equals(strings[4])) {
      majorVersion = premaster[0] & 0xff;
      minorVersion = premaster[1] & 0xff;
    }
    try
    {
      byte[] clientRandom = this.paramSpec.getClientRandom();
      byte[] serverRandom = this.paramSpec.getServerRandom();

      String cipherName = this.paramSpec.getCipherName();
      byte[] master;
      if ((this.protocolVersion < 769) && 
        (!cipherName.toString().equals(strings[0])) && 
        (!cipherName.toString().equals(strings[3])))
      {
        // SSLv3 master secret: three 16-byte MD5(premaster + SHA1(pad + premaster + randoms)) chunks
        int masterLen = 48;
        master = new byte[masterLen];

        MessageDigest md5 = MessageDigest.getInstance(strings[5]);
        MessageDigest sha1 = MessageDigest.getInstance(strings[1]);
        byte[] tmp = new byte[20];
        // Each of the three passes writes 16 bytes at offset n*16, filling all 48. Unlike key
        // expansion, the client random is hashed before the server random.
        for (int n = 0; n < 3; n++) {
          sha1.update(TlsPrf.SSL3_CONST[n]);
          sha1.update(premaster);
          sha1.update(clientRandom);
          sha1.update(serverRandom);
          sha1.digest(tmp, 0, tmp.length);

          md5.update(premaster);
          md5.update(tmp);
          md5.digest(master, n << 4, 16);
        }
      } else {
        // The master-secret seed puts the client random first.
        byte[] seed = TlsPrf.concat(clientRandom, serverRandom);
        // Version 771 uses the spec's PRF hash settings. Versions 769 and 770, and version 768
        // with the excepted cipher names, use tls10Prf.
        if (this.protocolVersion >= 771)
          master = TlsPrf.tls12Prf(premaster, TlsPrf.LABEL_MASTER_SECRET, seed, 48, this.paramSpec
            .getPRFHashAlg(), 
            this.paramSpec
            .getPRFHashLength(), 
            this.paramSpec
            .getPRFBlockSize());
        else
          master = TlsPrf.tls10Prf(premaster, TlsPrf.LABEL_MASTER_SECRET, seed, 48);
      }
      return new TlsMasterSecretKey(master, majorVersion, minorVersion);
    }
    catch (NoSuchAlgorithmException ex)
    {
      // A missing digest algorithm or a digest failure surfaces as an unchecked ProviderException.
      throw new ProviderException(ex);
    } catch (DigestException ex) {
      throw new ProviderException(ex);
    }
  }

  // Constant strings are stored XOR-masked with a five-value rolling key
  private static String decode(String encoded)
  {
    char[] data = encoded.toCharArray();
    for (int i1 = 0; i1 < data.length; i1++) {
      int mask;
      switch (i1 % 5) {
      case 0:
        mask = 77;
        break;
      case 1:
        mask = 72;
        break;
      case 2:
        mask = 13;
        break;
      case 3:
        mask = 11;
        break;
      default:
        mask = 48;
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
      decode("")
    };
  }

  /**
   * Holds the derived master secret together with the version read from the premaster, or -1 for
   * both when none was read. getAlgorithm and getFormat return entries from this class's own
   * string table.
   */
  static final class TlsMasterSecretKey
    implements TlsMasterSecret
  {
    private static final String[] strings;
    private byte[] key;
    private final int majorVersion;
    private final int minorVersion;

    TlsMasterSecretKey(byte[] key, int majorVersion, int minorVersion)
    {
      this.key = key;
      this.majorVersion = majorVersion;
      this.minorVersion = minorVersion;
    }

    public int getMajorVersion()
    {
      return this.majorVersion;
    }

    public int getMinorVersion()
    {
      return this.minorVersion;
    }

    @Override
    public String getAlgorithm()
    {
      return strings[1];
    }

    @Override
    public String getFormat()
    {
      return strings[0];
    }

    @Override
    public byte[] getEncoded() {
      // Returns a copy, so callers cannot change the stored secret.
      return this.key.clone();
    }

    // Constant strings are stored XOR-masked with a five-value rolling key
    private static String decode(String encoded)
    {
      char[] data = encoded.toCharArray();
      for (int i1 = 0; i1 < data.length; i1++) {
        int mask;
        switch (i1 % 5) {
        case 0:
          mask = 33;
          break;
        case 1:
          mask = 50;
          break;
        case 2:
          mask = 59;
          break;
        case 3:
          mask = 66;
          break;
        default:
          mask = 116;
        }

        data[i1] = ((char)(data[i1] ^ mask));
      }
      return new String(data).intern();
    }

    static
    {
      strings = new String[] {
        decode("ssl"),
        decode("")
      };
    }
  }
}

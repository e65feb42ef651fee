package com.ibm.crypto.provider;

import ibm.security.internal.interfaces.TlsMasterSecret;

final class TlsMasterSecretGenerator$TlsMasterSecretKey
  implements TlsMasterSecret
{
  private static final String[] strings;
  private byte[] key;
  private final int majorVersion;
  private final int minorVersion;

  TlsMasterSecretGenerator$TlsMasterSecretKey(byte[] key, int majorVersion, int minorVersion)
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

/*
 * Key generator whose constructor hands the superclass a string-table name and 64. It then throws
 * SecurityException when this class fails its integrity check. Its static block builds the
 * two-entry table before any constructor runs.
 */
package com.ibm.crypto.provider;

public final class HmacSHA256KeyGenerator extends SecretKeyGenerator 
{
  public HmacSHA256KeyGenerator()
  {
    super(strings[1], 64);
    if (!IBMJCE.verifySelfIntegrity(this.getClass()))
      throw new SecurityException(strings[0]);
  }
private static final String[] strings;

// Decodes the XOR-obfuscated string table
static {
// The first pass, M == -1, fills A[0] and sets M to 0. The second fills A[1] and breaks out.
String[] A = new String[2];
String[] target = A;
int I = 0;
String s = "";
int M = -1;
while (true) {
String S = s;
int icSize = S.toCharArray().length;
char[] cA = S.toCharArray();
for (int i = 0; icSize > i; i++) {
switch (i%5)
{
case 0: cA[i] = ((char) (cA[i]^0x45)); break;
case 1: cA[i] = ((char) (cA[i]^0x5F)); break;
case 2: cA[i] = ((char) (cA[i]^0x69)); break;
case 3: cA[i] = ((char) (cA[i]^0x28)); break;
default: cA[i] = ((char) (cA[i]^0x7A)); break;
}
}
S = new String(cA).intern();
switch (M)
{
case 0: target[I] = S; break;
default: target[I] = S; target = A; I = 1; s = ""; M = 0; continue;
}
break;
}
strings = A;
}
}

package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.util.Arrays;

class ElGamalDecrypter
{

    private BigInteger modulus;

    private BigInteger generator;

    private BigInteger cipherResult;

    private BigInteger privateKey;

    private BigInteger inverseFactor;

    static byte[] emptyBytes;

    BigInteger spareInteger;

    byte[] spareBytes;

    int spareCount;

    private static final BigInteger divisor;

    private static Debug debugger;
    private static String className;
    private boolean debugEnabled = false;
    private static final String[] strings;
    /*
     * =============================================== static initialization
     * block to utilize XOR string hiding
     */
    static
    {
	String[] table = new String[8];
	int slot = 0;
	String encoded = "";
	int step = -1;
	decodeLoop:	while (true) {
	  String decoded = decodeChars(prepareChars(encoded));
	  switch (step) {
	    case 0:	table[slot] = decoded;
			slot = 2;
			encoded = "";
			step = 1;
			continue;
	    case 1:	table[slot] = decoded;
			slot = 3;
			encoded = "";
			step = 2;
			continue;
	    case 2:	table[slot] = decoded;
			slot = 4;
			encoded = "";
			step = 3;
			continue;
	    case 3:	table[slot] = decoded;
			slot = 5;
			encoded = "";
			step = 4;
			continue;
	    case 4:	table[slot] = decoded;
			slot = 6;
			encoded = "";
			step = 5;
			continue;
	    case 5:	table[slot] = decoded;
			slot = 7;
			encoded = "";
			step = 6;
			continue;
	    case 6:	table[slot] = decoded;
			break decodeLoop;
	    default:	table[slot] = decoded;
			slot = 1;
			encoded = "";
			step = 0;
			continue;
	  }
	}
	strings = table;
	divisor = new BigInteger("");
	emptyBytes = new byte[0];
	debugger = Debug.getInstance(decodeChars(prepareChars("")));
	className = decodeChars(prepareChars(""));
    }
    /*
     * =============================================== end of static
     * initialization block to utilize XOR string hiding
     */

    public ElGamalDecrypter(BigInteger generator, BigInteger modulus)
    {

	if (debugger != null && debugEnabled)
	{
	    Object parms[] = { generator, modulus };
	    debugger.entry(16384L, className, strings[2], parms);
	    debugger.text(16384L, className, strings[2], strings[1]);
	    debugger.text(16384L, className, strings[2], strings[0]);
	}

	this.generator = generator;
	this.modulus = modulus;

	if (debugger != null && debugEnabled)
	    debugger.exit(16384L, className, strings[2]);
    }

    /**
     * Decrypts the given ciphertext.
     * 
     * @return the decryption result in an implementation-specific format.
     */
    public byte[] decrypt(byte[] cipherText)
    {

	if (debugger != null && debugEnabled)
	{
	    Object parms[] = { cipherText };
	    debugger.entry(16384L, className, strings[5], parms);
	    debugger.text(16384L, className, strings[5], strings[1]);
	    debugger.text(16384L, className, strings[5], strings[0]);
	}

	byte[] hexByte = { 0 };
	BigInteger base = privateKey.modPow(generator, modulus);
	computeInverse(base, modulus);

	cipherResult = BigIntegerUtil.toBigInteger(cipherText).multiply(
		inverseFactor);
	cipherResult = cipherResult.mod(modulus);

	byte[] plainText = cipherResult.toByteArray();
	if (plainText[0] == 2)
	{
	    if (debugger != null && debugEnabled)
		debugger.text(16384L, className, strings[5], strings[4]);

	    byte[] tmp = BigIntegerUtil.concatBytes(hexByte, plainText);
	    Arrays.fill(plainText, (byte) 0);
	    plainText = tmp;
	}

	if (debugger != null && debugEnabled)
	    debugger.exit(16384L, className, strings[5], plainText);
	return plainText;
    }

    public void setA(byte[] myPrivateKey)
    {

	if (debugger != null && debugEnabled)
	{
	    Object parms[] = { myPrivateKey };
	    debugger.entry(16384L, className, strings[7], parms);
	}

	privateKey = BigIntegerUtil.toBigInteger(myPrivateKey);

	if (debugger != null && debugEnabled)
	    debugger.exit(16384L, className, strings[7]);
    }

    private boolean isEven(BigInteger integer)
    {

	if (debugger != null && debugEnabled)
	{
	    Object parms[] = { integer };
	    debugger.entry(16384L, className, strings[3], parms);
	}
	int lowestSetBit = integer.getLowestSetBit();
	if (debugger != null && debugEnabled)
	    debugger.exit(16384L, className, strings[3]);
	return 0 != lowestSetBit;
    }

    // use the extended Euclidean algorithm to compute the inverse.
    private void computeInverse(BigInteger r0, BigInteger r)
    {
	if (debugger != null && debugEnabled)
	{
	    Object parms[] = { r0, r };
	    debugger.entry(16384L, className, strings[6], parms);
	}

	BigInteger x1 = null;
	BigInteger y1 = null;
	BigInteger x2 = null;
	BigInteger y2 = null;
	BigInteger x = null;
	BigInteger y = null;
	BigInteger newR = null;

	// before we start, we want to make sure r0 >= r
	if ((r0.compareTo(r)) == (-1))
	{
	    newR = r;
	    r = r0;
	    r0 = newR;
	}

	// first remove the common factors of 2 by wholesale
	// division by 2. The count is kept for later use as a multiplier.
	BigInteger oneTwo = BigInteger.ONE;
	while ((isEven(r0)) && (isEven(r)))
	{
	    r0 = r0.divide(divisor);
	    r = r.divide(divisor);
	    oneTwo = oneTwo.add(BigInteger.ONE);
	}

	// initialize for 'Extended Euclidean' algorithm
	x1 = BigInteger.ONE;
	y1 = BigInteger.ZERO;
	x = r0;
	x2 = r;
	y2 = r0.subtract(BigInteger.ONE);
	y = r;

	// This loop ends with the inverse derived from y1.
	while (true)
	{

	    // if x is even, then it won't be useful for finding
	    // the inverse. Divide it after adjusting x1 and y1.
	    if (isEven(x))
	    {
		if ((isEven(x1)) && (isEven(y1)))
		{
		    // no adjustment
		} else
		{
		    x1 = x1.add(r);
		    y1 = y1.add(r0);
		}
		x1 = x1.divide(divisor);
		y1 = y1.divide(divisor);
		x = x.divide(divisor);
	    }

	    // if y is even, then it won't be useful, and if it
	    // isn't, but is bigger than x, then put it into x to
	    // get ready for subtraction. That is, we want to make sure
	    // x is bigger than y before going on. If we swap, then
	    // we swap everything else too.
	    if ((isEven(y)) || ((x.compareTo(y)) == (-1)))
	    {
		newR = x1;
		x1 = x2;
		x2 = newR;
		newR = y1;
		y1 = y2;
		y2 = newR;
		newR = x;
		x = y;
		y = newR;
	    }

	    // if x is still even, iterate again.
	    if (isEven(x))
		continue;

	    // subtract y from x
	    while (((x1.compareTo(x2)) == (-1))
		    || ((y1.compareTo(y2)) == (-1)))
	    {
		x1 = x1.add(r);
		y1 = y1.add(r0);
	    }
	    x1 = x1.subtract(x2);
	    y1 = y1.subtract(y2);
	    x = x.subtract(y);

	    // once y is no longer positive, finish up
	    if (!(y.compareTo(BigInteger.ZERO) == (1)))
	    {

		// reduce the coefficients, then
		// recover the inverse from y1.
		while (((r.compareTo(x1)) != (1))
			&& ((r0.compareTo(y1)) != (1)))
		{
		    x1 = x1.subtract(r);
		    y1 = y1.subtract(r0);
		}

		x1.multiply(oneTwo);
		BigInteger scaledY1 = y1.multiply(oneTwo);
		x.multiply(oneTwo);

		inverseFactor = r0.subtract(scaledY1);
		break;
	    }
	}

	if (debugger != null && debugEnabled)
	    debugger.exit(16384L, className, strings[6]);
    }

    private static char[] prepareChars(String encoded)
    {
	char[] chars = encoded.toCharArray();
	if (chars.length == 1)
	    chars[0] ^= 0x43;
	return chars;
    }

    private static String decodeChars(char[] chars)
    {
	for (int pos = 0; pos < chars.length; pos++)
	{
	    int mask;
	    switch (pos % 5) {
	      case 0:	mask = 22; break;
	      case 1:	mask = 125; break;
	      case 2:	mask = 114; break;
	      case 3:	mask = 96; break;
	      default:	mask = 67; break;
	    }
	    chars[pos] = (char) (chars[pos] ^ mask);
	}
	return new String(chars).intern();
    }
}

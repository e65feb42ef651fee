/*
 * Performs raw RSA on byte arrays. Input bytes are read as an unsigned integer that must be below
 * the modulus, raised to the public or private exponent, and written back big-endian at exactly
 * the modulus length. Private operations are blinded with factors cached per modulus in a shared
 * WeakHashMap guarded by its own lock, and CRT keys go prime by prime with an optional re-check
 * against the public exponent. The class is a static utility and cannot be instantiated.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.BadPaddingException;

public final class RSACore
{
    private static final boolean useBlinding = true;
    /**
     * Keyed by modulus; weak keys let an entry drop once that BigInteger is no longer referenced
     * elsewhere, and all access synchronizes on the map itself.
     */
    private static final Map<BigInteger, BlindingFactor> blindingCache;

    static {
        blindingCache = new WeakHashMap<BigInteger, BlindingFactor>();
    }

    private RSACore()
    {
    }

    public static int getByteLength(BigInteger b)
    {
        // Rounds up to whole bytes: a 2048-bit modulus gives (2048 + 7) >> 3 = 256, a 1025-bit one
        // gives 129.
        int n = b.bitLength();
        n += 7;     // round up n/8
        return n >> 3;
    }

    public static int getByteLength(RSAKey key)
    {
        BigInteger modulus = key.getModulus();
        return getByteLength(modulus);
    }

    public static byte[] convert(byte m[], int offset, int len)
    {
        // The caller's array itself is returned when the range covers all of it, so callers must
        // not assume a copy.
        if ((offset == 0) && (len == m.length)) {
            return m;
        } else {
            byte[] t = new byte[len];
            System.arraycopy(m, offset, t, 0, len);
            return t;
        }
    }

    public static byte[] rsa(byte[] msg, RSAPublicKey key)
            throws BadPaddingException
    {
        BigInteger n = key.getModulus();
        BigInteger e = key.getPublicExponent();
        return publicOp(msg, n, e);
    }

    @Deprecated
    public static byte[] rsa(byte[] msg, RSAPrivateKey key) throws BadPaddingException
    {
        return rsa(msg, key, true);
    }

    public static byte[] rsa(byte[] msg, RSAPrivateKey key, boolean doBlinding)
            throws BadPaddingException
    {
        // CRT keys use crtPrivateOp and honour doBlinding; other private keys ignore the flag and
        // always go through blindedPrivateOp.
        if (key instanceof RSAPrivateCrtKey) {
            return crtPrivateOp(msg, (RSAPrivateCrtKey)key, doBlinding);
        } else {
            BigInteger n = key.getModulus();
            BigInteger d = key.getPrivateExponent();
            return blindedPrivateOp(msg, n, d);
        }
    }

    private static byte[] publicOp(byte[] msg, BigInteger n, BigInteger e)
            throws BadPaddingException
    {
        BigInteger m = toRangedInteger(msg, n);
        BigInteger c = m.modPow(e, n);
        int nLen = getByteLength(n);
        return toFixedBytes(c, nLen);
    }

    private static byte[] blindedPrivateOp(byte[] msg, BigInteger n, BigInteger d)
            throws BadPaddingException
    {
        BigInteger m = toRangedInteger(msg, n);
        BigInteger c = null;

        BlindingPair bp = getBlindingPair(null, d, n);
        // Computes ((m * r) mod n)^d mod n, then multiplies by the unblinding value mod n, so the
        // exponentiation works on the blinded product rather than on m.
        c = m.multiply(bp.blindingValue).mod(n).modPow(d, n).multiply(bp.unblindingValue).mod(n);

        int nLen = getByteLength(n);
        return toFixedBytes(c, nLen);
    }

    private static byte[] crtPrivateOp(byte[] msg, RSAPrivateCrtKey key, boolean doBlinding)
            throws BadPaddingException
    {
        BigInteger n = key.getModulus();

        BigInteger c = toRangedInteger(msg, n);
        BigInteger m = null;

        BigInteger p = key.getPrimeP();
        BigInteger q = key.getPrimeQ();
        BigInteger up = key.getPrimeExponentP();
        BigInteger uq = key.getPrimeExponentQ();
        BigInteger u = key.getCrtCoefficient();
        BigInteger e = key.getPublicExponent();

        BlindingPair bp = getBlindingPair(e, key.getPrivateExponent(), n);
        BigInteger ibase = c.multiply(bp.blindingValue).mod(n);

        BigInteger vp = ibase.modPow(up, p);
        BigInteger vq = ibase.modPow(uq, q);

        // Recombines the two residues: h = (vp - vq) * u mod p, and h * q + vq is the value mod n,
        // which is then multiplied by the unblinding value.
        BigInteger t = vp.subtract(vq);
        if (t.signum() < 0) {
            t = t.add(p);
        }
        BigInteger h = t.multiply(u).mod(p);
        BigInteger k = h.multiply(q).add(vq).multiply(bp.unblindingValue).mod(n);

        // verify the CRT result against the public exponent
        boolean checkM = doBlinding;
        // doBlinding selects only this check; blinding above is applied either way. Raising the
        // result to e must give back the input, else BadPaddingException is thrown.
        if (checkM) {
            BigInteger check = k.modPow(e, n);
            if (!c.equals(check)) {
                throw new BadPaddingException(messages[0]);
            }
        }

        m = k;
        int nLen = getByteLength(n);
        return toFixedBytes(m, nLen);
    }

    private static BigInteger toRangedInteger(byte[] msg, BigInteger bound)
            throws BadPaddingException
    {
        // Signum 1 reads msg as an unsigned big-endian magnitude, so a leading byte of 0x80 or
        // more is not taken as negative; values equal to or above the bound are rejected.
        BigInteger val = new BigInteger(1, msg);
        if (val.compareTo(bound) >= 0) {
            throw new BadPaddingException(messages[1]);
        }
        return val;
    }

    private static byte[] toFixedBytes(BigInteger i, int n)
    {
        // toByteArray is two's complement and may be one byte longer than n with a leading 0x00
        // sign byte, or shorter when the value has leading zero bytes.
        byte[] b = i.toByteArray();
        int len = b.length;
        if (len == n) {
            return b;
        }
        // For n = 256 and a value with its top bit set, toByteArray gives 257 bytes starting with
        // 0, which is dropped.
        if (len == n + 1 && b[0] == 0) {
            byte[] tmp = new byte[n];
            System.arraycopy(b, 1, tmp, 0, n);
            Arrays.fill(b, (byte)0); b = null;
            return tmp;
        }
        assert len < n;
        byte[] tmp = new byte[n];
        // Shorter arrays are right-aligned with zeros in front: value 1 with n = 4 becomes 00 00
        // 00 01.
        System.arraycopy(b, 0, tmp, n - len, len);
        Arrays.fill(b, (byte)0); b = null;
        return tmp;
    }

    private static BlindingPair getBlindingPair(BigInteger e, BigInteger d, BigInteger n) {
        BlindingPair bp = null;

        BlindingFactor bf = null;
        // The lookup holds the lock only briefly; a new BlindingFactor is built outside it, and
        // the second check keeps an entry another thread stored meanwhile.
        synchronized (RSACore.blindingCache) {
            bf = RSACore.blindingCache.get(n);
        }

        /* no BlindingFactor cached for this modulus - compute one and put it
           on the cache unless another thread already did */
        if (bf == null) {
            bf = new BlindingFactor(e, d, n);
            synchronized (RSACore.blindingCache) {
                if (RSACore.blindingCache.get(n) == null) {
                    RSACore.blindingCache.put(n, bf);
                }
            }
        }

        bp = bf.getPair(e, d, n);

        /* failed to get a BlindingPair from that BlindingFactor, dump it and
           compute a new one that replaces the cached entry */
        if (bp == null) {
            // When getPair returns null, a fresh factor is built and used for this call; it
            // replaces the cached entry only if one is still present.
            bf = new BlindingFactor(e, d, n);
            synchronized (RSACore.blindingCache) {
                if (RSACore.blindingCache.get(n) != null) {
                    RSACore.blindingCache.put(n, bf);
                }
            }
            bp = bf.getPair(e, d, n);
        }

        return bp;
    }
    
    private static final String[] messages;

    // message strings are stored XOR-masked
    static
    {
        String[] masked = { "", "" };
        String[] unmasked = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 74;
                        break;
                    case 1:
                        mask = 74;
                        break;
                    case 2:
                        mask = 10;
                        break;
                    case 3:
                        mask = 105;
                        break;
                    default:
                        mask = 61;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            unmasked[n] = new String(chars).intern();
        }
        messages = unmasked;
    }
}

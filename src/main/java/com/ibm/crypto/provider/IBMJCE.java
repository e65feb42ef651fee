/*
 * Declares a JCA provider whose constructor fills its property table with one entry per service,
 * mapping "type.algorithm" to a class name in this package. Alias entries point back at a primary
 * algorithm name. The JDK's lookup instantiates the named classes when getInstance asks for them.
 * verifySelfIntegrity compares where a given class was loaded from with where this provider was
 * loaded from.
 */
package com.ibm.crypto.provider;

import java.net.URL;
import java.security.CodeSource;
import java.security.Provider;

/**
 * The provider: registers every service class of this package with the JDK's provider framework.
 */
public final class IBMJCE extends Provider {

    /**
     * Fixed serial version for the Properties-based Provider state.
     */
    static final long serialVersionUID = 1L;

    /**
     * Prefix joined to each short class name; the trailing dot makes the result a full class name.
     */
    private static final String PACKAGE = "com.ibm.crypto.provider.";

    /**
     * Creates the provider and registers its services.
     */
    public IBMJCE() {
        // The name passed here is what getInstance(algorithm, providerName) matches.
        super("IBMJCE", "1.0", "IBMJCE provider: ciphers, keys, signatures, MACs, random numbers and keystores");

        // Each call adds its entries through put, so a repeated type and name would replace the
        // earlier class.
        service("Cipher", "AES", "AESCipher");
        service("Cipher", "AES/GCM/NoPadding", "AESGCMCipher");
        service("Cipher", "Blowfish", "BlowfishCipher");
        service("Cipher", "DES", "DESCipher");
        service("Cipher", "DES/CBC/NoPadding", "DCNP");
        // This puts Cipher.DESede mapped to the package prefix plus DESedeCipher, and
        // Alg.Alias.Cipher.TripleDES mapped to DESede, so "TripleDES" resolves to the same class.
        service("Cipher", "DESede", "DESedeCipher", "TripleDES");
        service("Cipher", "ElGamal", "ELGamalCipher");
        service("Cipher", "MARS", "Mars");
        service("Cipher", "RC2", "RC2");
        service("Cipher", "RC4", "RC4");
        service("Cipher", "ARCFOUR", "ARCFOUR");
        service("Cipher", "SEAL", "Seal");
        service("Cipher", "PBVFfttDF7OsjBG6", "PBVFfttDF7OsjBG6");
        service("Cipher", "PBEWithMD2AndTripleDES", "PBEWithMD2AndTripleDESCipher");
        service("Cipher", "PBEWithMD5AndDES", "PBEWithMD5AndDESCipher");
        service("Cipher", "PBLCznhYA3LepBW7", "PBLCznhYA3LepBW7");
        service("Cipher", "PBEWithMD5AndTripleDES", "PBEWithMD5AndTripleDESCipher");
        service("Cipher", "PBEWithSHA1AndDES", "PBEWithSHA1AndDESCipher");
        service("Cipher", "PBXIaaaIMZ1RvuNG1", "PBXIaaaIMZ1RvuNG1");
        service("Cipher", "PBEWithSHA1AndTripleDES", "PBEWithSHA1AndTripleDESCipher");
        // The primary name differs from the class name and the alias repeats the class name, so
        // both "PBXIaaaIMZ1RvuNG1_128" and "PBEWithSHAAnd128BitRC2" reach one class.
        service("Cipher", "PBXIaaaIMZ1RvuNG1_128", "PBEWithSHAAnd128BitRC2", "PBEWithSHAAnd128BitRC2");
        service("Cipher", "PBEWithSHA1AndRC4_128", "PBEWithSHAAnd128BitRC4", "PBEWithSHAAnd128BitRC4");
        service("Cipher", "PBXIaaaIMZ1RvuNG1_40", "PBEWithSHAAnd40BitRC2", "PBEWithSHAAnd40BitRC2");
        service("Cipher", "PBEWithSHA1AndRC4_40", "PBEWithSHAAnd40BitRC4", "PBEWithSHAAnd40BitRC4");
        service("Cipher", "PBEWithSHA1AndDESede", "PBEWithSHAAnd3KeyTripleDESCipher", "PBEWithSHAAnd3KeyTripleDES");
        service("Cipher", "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd2KeyTripleDESCipher");

        // ARCFOUR and RC4 key generators are separate classes here, not aliases of one entry.
        service("KeyGenerator", "ARCFOUR", "ARCFOURKeyGenerator");
        service("KeyGenerator", "RC4", "RC4KeyGenerator");
        service("KeyGenerator", "Blowfish", "BlowfishKeyGenerator");
        service("KeyGenerator", "DESede", "DESedeKeyGenerator", "TripleDES");
        service("KeyGenerator", "HmacMD2", "HmacMD2KeyGenerator");
        service("KeyGenerator", "HmacMD5", "HmacMD5KeyGenerator");
        service("KeyGenerator", "HmacSHA1", "HmacSHA1KeyGenerator");
        service("KeyGenerator", "HmacSHA224", "HmacSHA224KeyGenerator");
        service("KeyGenerator", "HmacSHA256", "HmacSHA256KeyGenerator");
        service("KeyGenerator", "HmacSHA384", "HmacSHA384KeyGenerator");
        service("KeyGenerator", "RC2", "RC2KeyGenerator");
        service("KeyGenerator", "SEAL", "SealKeyGenerator");
        service("KeyGenerator", "TlsMasterSecret", "TlsMasterSecretGenerator");
        service("KeyGenerator", "TlsKeyMaterial", "TlsKeyMaterialGenerator");

        service("SecretKeyFactory", "AES", "AESKeyFactory");
        service("SecretKeyFactory", "PBKDF2WithHmacSHA1", "PBKDF2HmacSHA1Factory");
        service("SecretKeyFactory", "PKCS5DerivedKey", "PKCS5DerivedKeyFactory");
        service("SecretKeyFactory", "RC2", "RC2SecretKeyFactory");
        service("SecretKeyFactory", "RC4", "RC4SecretKeyFactory", "ARCFOUR");
        // One key factory per PBE algorithm name, each a nested class of PBEKeyFactoryBase named
        // after it.
        for (String pbe : new String[] {"PBVFfttDF7OsjBG6", "PBEWithMD2AndTripleDES", "PBEWithMD5AndDES",
                "PBLCznhYA3LepBW7", "PBEWithMD5AndTripleDES", "PBEWithSHA1AndDES", "PBXIaaaIMZ1RvuNG1",
                "PBEWithSHA1AndTripleDES", "PBXIaaaIMZ1RvuNG1_128", "PBEWithSHA1AndRC4_128", "PBXIaaaIMZ1RvuNG1_40",
                "PBEWithSHA1AndRC4_40", "PBEWithSHA1AndDESede", "PBEWithSHAAnd2KeyTripleDES"}) {
            // The $ gives the binary name of the nested class, which loading by name requires; a
            // dot would not resolve.
            service("SecretKeyFactory", pbe, "PBEKeyFactoryBase$" + pbe);
        }

        // DiffieHellman is registered as an alias once per service type, because alias keys
        // include the type.
        service("KeyFactory", "DH", "DHKeyFactory", "DiffieHellman");
        service("KeyFactory", "DSA", "DSAKeyFactory");
        service("KeyFactory", "EC", "ECKeyFactory");
        service("KeyFactory", "RSA", "RSAKeyFactory");
        service("KeyPairGenerator", "DH", "DHKeyPairGenerator", "DiffieHellman");
        service("KeyPairGenerator", "DSA", "DSAKeyPairGenerator");
        service("KeyPairGenerator", "EC", "ECKeyPairGenerator");
        service("KeyPairGenerator", "RSA", "RSAKeyPairGenerator");
        service("KeyAgreement", "DH", "DHKeyAgreement", "DiffieHellman");
        service("KeyAgreement", "ECDH", "ECDHKeyAgreement");

        service("AlgorithmParameterGenerator", "DH", "DHParameterGenerator");
        service("AlgorithmParameterGenerator", "DSA", "DSAParameterGenerator");
        service("AlgorithmParameterGenerator", "GCM", "GCMParameterGenerator");
        service("AlgorithmParameters", "Blowfish", "BlowfishParameters");
        service("AlgorithmParameters", "DESede", "DESedeParameters", "TripleDES");
        service("AlgorithmParameters", "DSA", "DSAParameters");
        service("AlgorithmParameters", "GCM", "GCMParameters");
        service("AlgorithmParameters", "PBE", "PBEParameters");

        // These class names are short forms that don't follow the algorithm names, so the mapping
        // must be read from these lines.
        service("Signature", "NONEwithECDSA", "DatawithECDSA");
        service("Signature", "SHA256withECDSA", "SHA2withECDSA");
        service("Signature", "SHA384withECDSA", "SHA3withECDSA");
        service("Signature", "SHA512withECDSA", "SHA5withECDSA");
        service("Signature", "NONEwithRSA", "DatawithRSA");
        service("Signature", "RSASSA-PSS", "RSAPSSSignature");
        // Nested classes of RawDSASignature, again named with $.
        service("Signature", "SHA1withDSA", "RawDSASignature$SHA1withDSA");
        service("Signature", "SHA256withDSA", "RawDSASignature$SHA256withDSA");

        service("Mac", "HmacMD2", "HmacMD2");
        service("Mac", "HmacSHA1", "HmacSHA1");
        service("Mac", "HmacSHA224", "HmacSHA224");
        service("Mac", "HmacSHA256", "HmacSHA256");
        service("Mac", "HmacSHA384", "HmacSHA384");
        service("Mac", "PBM", "PBM");

        service("SecureRandom", "HASHDRBG", "HASHDRBG");
        service("SecureRandom", "SHA5DRBG", "SHA5DRBG");

        // Each keystore type maps to its own class; none is an alias of another.
        service("KeyStore", "PKCS12", "PKCS12KeyStore");
        service("KeyStore", "PKCS12S", "PKCS12KeyStoreS");
        service("KeyStore", "PKCS12V2", "PKCS12KeyStoreV2");
        service("KeyStore", "JCERACFKS", "JceRACFKeyStore");
    }

    // Registers one service class of this package under its name and aliases.
    private void service(String type, String name, String className, String... aliases) {
        // The class entry: "type.name" to the full class name.
        put(type + "." + name, PACKAGE + className);
        for (String alias : aliases) {
            // Aliases name the primary algorithm, not the class, so lookup goes through the
            // primary entry.
            put("Alg.Alias." + type + "." + alias, name);
        }
    }

    /**
     * The integrity check of the provider's classes.
     *
     * @param c the class to check.
     *
     * @return true when <code>c</code> was loaded from the same code source as this provider.
     */
    static boolean verifySelfIntegrity(Class<?> c) {
        // A class whose protection domain has no code source, such as a bootstrap class, gives
        // null and the check returns false.
        URL own = location(IBMJCE.class);
        URL other = location(c);
        // The URLs are compared as strings, which avoids URL.equals and its host name resolution.
        return own != null && other != null && own.toExternalForm().equals(other.toExternalForm());
    }

    private static URL location(Class<?> c) {
        CodeSource source = c.getProtectionDomain().getCodeSource();
        return source == null ? null : source.getLocation();
    }
}

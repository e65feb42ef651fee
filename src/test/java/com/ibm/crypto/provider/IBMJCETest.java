/*
 * Registers the IBMJCE provider for all test classes and checks its service table. Every
 * registered class must extend the JCA SPI for its service type and must pass the provider's own
 * integrity check. The other test classes call addProvider from their BeforeClass hooks.
 */
package com.ibm.crypto.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.*;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.*;
import org.junit.BeforeClass;
import org.junit.Test;

public class IBMJCETest {

    static Provider provider;

    @BeforeClass
    public static void addProvider() {
        // Adding the provider only when it is absent lets every test class call this without
        // registering a second instance; addProvider appends, so the JDK providers keep their
        // earlier places.
        if (Security.getProvider("IBMJCE") == null) {
            Security.addProvider(new IBMJCE());
        }
        provider = Security.getProvider("IBMJCE");
    }

    /**
     * Maps each service type to the SPI base class its implementations must extend; a type missing
     * from this map makes SPI.get return null, which fails the test.
     */
    static final Map<String, Class<?>> SPI = new HashMap<>();
    static {
        SPI.put("Cipher", CipherSpi.class);
        SPI.put("KeyGenerator", KeyGeneratorSpi.class);
        SPI.put("SecretKeyFactory", SecretKeyFactorySpi.class);
        SPI.put("KeyFactory", KeyFactorySpi.class);
        SPI.put("KeyPairGenerator", KeyPairGeneratorSpi.class);
        SPI.put("KeyAgreement", KeyAgreementSpi.class);
        SPI.put("AlgorithmParameterGenerator", AlgorithmParameterGeneratorSpi.class);
        SPI.put("AlgorithmParameters", AlgorithmParametersSpi.class);
        SPI.put("Signature", SignatureSpi.class);
        SPI.put("Mac", MacSpi.class);
        SPI.put("SecureRandom", SecureRandomSpi.class);
        SPI.put("KeyStore", KeyStoreSpi.class);
    }

    @Test
    public void everyRegisteredNameResolvesToItsServiceClass() throws Exception {
        // The exact count pins down the service table, so adding or removing a service means
        // changing this number.
        assertEquals(97, provider.getServices().size());
        for (Provider.Service s : provider.getServices()) {
            // Passing false loads each class without running its static initializers.
            Class<?> c = Class.forName(s.getClassName(), false, IBMJCE.class.getClassLoader());
            assertTrue(s.getType() + "." + s.getAlgorithm(), SPI.get(s.getType()).isAssignableFrom(c));
            assertTrue(s.getClassName(), IBMJCE.verifySelfIntegrity(c));
        }
        // An alias must resolve to the same implementation class as the primary name, for example
        // TripleDES to DESedeCipher.
        assertEquals("com.ibm.crypto.provider.DESedeCipher", provider.getService("Cipher", "TripleDES").getClassName());
        assertEquals("com.ibm.crypto.provider.RC4SecretKeyFactory", provider.getService("SecretKeyFactory", "ARCFOUR").getClassName());
        assertEquals("com.ibm.crypto.provider.PBEWithSHAAnd128BitRC2",
            provider.getService("Cipher", "PBEWithSHAAnd128BitRC2").getClassName());
    }

    @Test
    public void integrityCheckRefusesClassesFromOtherCodeSources() {
        // The JDK class and this test class fail the check even though the test class is in the
        // same package, while ByteAdder passes.
        assertFalse(IBMJCE.verifySelfIntegrity(String.class));
        assertFalse(IBMJCE.verifySelfIntegrity(IBMJCETest.class));
        assertTrue(IBMJCE.verifySelfIntegrity(ByteAdder.class));
    }
}

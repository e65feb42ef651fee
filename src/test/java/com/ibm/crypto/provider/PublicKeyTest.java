package com.ibm.crypto.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.*;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.*;
import org.junit.BeforeClass;
import org.junit.Test;

public class PublicKeyTest {

    @BeforeClass
    public static void addProvider() {
        IBMJCETest.addProvider();
    }

    static KeyPair jdkPair(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    @Test
    public void dsaKeyFactoryReadsAndWritesTheJdkEncodings() throws Exception {
        KeyPair jdk = jdkPair("DSA", 2048);
        DSAPublicKey jdkPublic = (DSAPublicKey) jdk.getPublic();
        DSAPrivateKey jdkPrivate = (DSAPrivateKey) jdk.getPrivate();
        DSAParams params = jdkPublic.getParams();
        KeyFactory ours = KeyFactory.getInstance("DSA", "IBMJCE");

        PublicKey built = ours.generatePublic(
            new DSAPublicKeySpec(jdkPublic.getY(), params.getP(), params.getQ(), params.getG()));
        assertArrayEquals(jdkPublic.getEncoded(), built.getEncoded());
        PrivateKey builtPrivate = ours.generatePrivate(
            new DSAPrivateKeySpec(jdkPrivate.getX(), params.getP(), params.getQ(), params.getG()));
        assertArrayEquals(jdkPrivate.getEncoded(), builtPrivate.getEncoded());

        DSAPublicKey decoded = (DSAPublicKey) ours.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded()));
        assertEquals(jdkPublic.getY(), decoded.getY());
        assertEquals(params.getQ(), decoded.getParams().getQ());
        DSAPrivateKey decodedPrivate = (DSAPrivateKey) ours.generatePrivate(new PKCS8EncodedKeySpec(jdkPrivate.getEncoded()));
        assertEquals(jdkPrivate.getX(), decodedPrivate.getX());
        assertEquals(params.getP(), decodedPrivate.getParams().getP());
        assertArrayEquals(jdkPrivate.getEncoded(), decodedPrivate.getEncoded());

        KeyFactory theirs = KeyFactory.getInstance("DSA", "SUN");
        assertEquals(jdkPublic, theirs.generatePublic(new X509EncodedKeySpec(built.getEncoded())));
    }

    @Test(expected = InvalidKeySpecException.class)
    public void dsaKeyFactoryRefusesATruncatedEncoding() throws Exception {
        byte[] encoded = jdkPair("DSA", 1024).getPublic().getEncoded();
        byte[] truncated = java.util.Arrays.copyOf(encoded, encoded.length - 3);
        KeyFactory.getInstance("DSA", "IBMJCE").generatePublic(new X509EncodedKeySpec(truncated));
    }

    @Test
    public void dsaParametersEncodeAsTheJdkDoes() throws Exception {
        DSAParams params = ((DSAPublicKey) jdkPair("DSA", 2048).getPublic()).getParams();
        AlgorithmParameters ours = AlgorithmParameters.getInstance("DSA", "IBMJCE");
        ours.init(new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
        AlgorithmParameters theirs = AlgorithmParameters.getInstance("DSA", "SUN");
        theirs.init(new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
        assertArrayEquals(theirs.getEncoded(), ours.getEncoded());

        AlgorithmParameters decoded = AlgorithmParameters.getInstance("DSA", "IBMJCE");
        decoded.init(theirs.getEncoded());
        assertArrayEquals(theirs.getEncoded(), decoded.getEncoded());
    }
}

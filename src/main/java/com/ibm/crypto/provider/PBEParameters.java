/*
 * Converts PBE parameters between a PBEParameterSpec, a DER encoding and a text form. Either
 * engineInit fills the salt and iteration count fields, and the getters read them. The variants
 * that take a format ignore it and use DER.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * The parameters of password-based encryption: PBEParameter ::= SEQUENCE { salt OCTET STRING,
 * iterationCount INTEGER }.
 */
public final class PBEParameters extends AlgorithmParametersSpi {

    private byte[] salt;
    private int iterationCount;

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (!(paramSpec instanceof PBEParameterSpec)) {
            throw new InvalidParameterSpecException("PBE parameters need a PBEParameterSpec");
        }
        salt = ((PBEParameterSpec) paramSpec).getSalt();
        iterationCount = ((PBEParameterSpec) paramSpec).getIterationCount();
    }

    protected void engineInit(byte[] encoded) throws IOException {
        DerValue value = new DerValue(encoded);
        if (value.getTag() != DerValue.tag_Sequence) {
            throw new IOException("PBE parameters are not a SEQUENCE");
        }
        // The SEQUENCE's contents are read in order through getData(), salt first and then the
        // count; any bytes left after that reject the whole input.
        salt = value.getData().getOctetString();
        iterationCount = value.getData().getInteger().intValue();
        if (value.getData().available() != 0) {
            throw new IOException("Extra data in PBE parameters");
        }
    }

    protected void engineInit(byte[] encoded, String format) throws IOException {
        engineInit(encoded);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
        // The check passes for PBEParameterSpec itself or for any supertype, such as
        // AlgorithmParameterSpec.class, and always returns a PBEParameterSpec.
        if (!specClass.isAssignableFrom(PBEParameterSpec.class)) {
            throw new InvalidParameterSpecException("PBE parameters give a PBEParameterSpec");
        }
        return new PBEParameterSpec(salt, iterationCount);
    }

    protected byte[] engineGetEncoded() throws IOException {
        // Both fields are written into an inner stream first and then wrapped with the SEQUENCE
        // tag, giving 30 len 04 len salt 02 len count.
        DerOutputStream content = new DerOutputStream();
        content.putOctetString(salt);
        content.putInteger(BigInteger.valueOf(iterationCount));
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, content);
        return out.toByteArray();
    }

    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    protected String engineToString() {
        // HexFormat.of() prints the salt as lowercase hex without separators.
        return "salt: " + java.util.HexFormat.of().formatHex(salt) + ", iteration count: " + iterationCount;
    }
}

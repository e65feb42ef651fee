/*
 * Wraps an existing SealedObject by copying it through the protected SealedObject constructor.
 * This makes the copy's protected encodedParams field readable, so it can be turned back into PBE
 * AlgorithmParameters.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;

import javax.crypto.SealedObject;

/**
 * A SealedObject whose password-based encryption parameters KeyProtector can read.
 */
final class SealedObjectForKeyProtector extends SealedObject {

    static final long serialVersionUID = 1L;

    SealedObjectForKeyProtector(SealedObject so) {
        super(so);
    }

    /**
     * The "PBE" parameters the object was sealed with, or null when there are none.
     */
    AlgorithmParameters getParameters() {
        if (encodedParams == null) {
            return null;
        }
        // Any failure to get a PBE parameters implementation or to decode the bytes returns null,
        // the same answer as when no parameters were stored, so callers cannot tell the two cases
        // apart.
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("PBE");
            params.init(encodedParams);
            return params;
        } catch (Exception e) {
            return null;
        }
    }
}

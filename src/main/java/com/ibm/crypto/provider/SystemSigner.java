/*
 * Extends the deprecated java.security.Signer with a private trust flag, which isTrusted reports;
 * the class adds no other state.
 */
package com.ibm.crypto.provider;

import java.security.Signer;

/**
 * A signer of an identity database: an identity with its private key, and a trust flag.
 */
@SuppressWarnings("removal")
public class SystemSigner extends Signer {

    static final long serialVersionUID = 1L;

    private boolean trusted;

    public boolean isTrusted() {
        return trusted;
    }
}

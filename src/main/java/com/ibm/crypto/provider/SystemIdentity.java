/*
 * Extends the deprecated java.security.Identity with a private trust flag, which isTrusted
 * reports; the class adds no other state.
 */
package com.ibm.crypto.provider;

import java.security.Identity;

/**
 * An identity of an identity database, with its certificates and a trust flag.
 */
@SuppressWarnings("removal")
public class SystemIdentity extends Identity {

    static final long serialVersionUID = 1L;

    private boolean trusted;

    public boolean isTrusted() {
        return trusted;
    }
}

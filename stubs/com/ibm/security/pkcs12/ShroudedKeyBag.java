/*
 * Stand-in for the platform's com.ibm.security.pkcs12.ShroudedKeyBag, which no registry serves: the
 * encrypted key of a PKCS#12 pkcs8ShroudedKeyBag.
 */
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

public class ShroudedKeyBag {

    final EncryptedPrivateKeyInfo key;

    public ShroudedKeyBag(EncryptedPrivateKeyInfo key) {
        this.key = key;
    }
}

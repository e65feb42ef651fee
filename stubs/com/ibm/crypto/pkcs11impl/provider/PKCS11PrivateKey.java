/*
 * Stand-in for com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey of the platform's PKCS#11 provider,
 * which no registry serves: a private key held by a PKCS#11 token.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

public interface PKCS11PrivateKey extends PrivateKey {

    boolean getSensitive();
}

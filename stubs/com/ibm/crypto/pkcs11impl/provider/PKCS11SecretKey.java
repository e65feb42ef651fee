/*
 * Stand-in for com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey of the platform's PKCS#11 provider,
 * which no registry serves: a secret key held by a PKCS#11 token.
 */
package com.ibm.crypto.pkcs11impl.provider;

import javax.crypto.SecretKey;

public interface PKCS11SecretKey extends SecretKey {

    boolean getSensitive();
}

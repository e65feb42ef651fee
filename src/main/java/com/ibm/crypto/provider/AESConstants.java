package com.ibm.crypto.provider;

/**
 * Constants of AES.
 */
interface AESConstants {

    /** The key sizes of AES in bytes, ascending. */
    int[] AES_KEYSIZES = {16, 24, 32};
}

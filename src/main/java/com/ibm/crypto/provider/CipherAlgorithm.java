package com.ibm.crypto.provider;

/**
 * Marks the classes of one kind; it has no members.
 */
interface CipherAlgorithm {
}

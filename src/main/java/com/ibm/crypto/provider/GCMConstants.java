package com.ibm.crypto.provider;

/**
 * Constants of GCM; none is used yet.
 */
interface GCMConstants {
}

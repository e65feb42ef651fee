package com.ibm.crypto.provider;

import java.util.Hashtable;

/**
 * Interface to the RACF functions, this is the JNI to the underlying code.
 */
public class RACF {
   
public native void TestLibrary();
public native int  getRecords(String prof_in,String class_in, String userid_in);
public native boolean  isTrusted(String cert_label,String userid_in, byte[] certificate);
public native int putRecords(RACFResults results, byte[] myCert, byte[] myKey, 
	 		int myKeyType, int myType, byte[] myLabel);
/*----------------*/
/*  Fields        */
/*----------------*/

public static boolean IsAvailable;
// Decode the native library name and try to load it.
static {
    String lib = "";
    char[] chars = lib.toCharArray();
    int key  = 0; 
    for (int i = 0, c = chars.length; i < c; i++) {
        switch (i % 5) {
            case 0: key = 'v'; break;
            case 1: key = '='; break;
            case 2: key = 'U'; break;
            case 3: key = 'Z'; break;
            default: key = 2; break;
        }
        chars[i] ^= key;
    }
	lib = new String(chars).intern();
    try {
        System.loadLibrary(lib);
        IsAvailable = true;
    } catch (Throwable e) {
        IsAvailable = false;
    }
}
private byte[] mycert = null;
private byte[] mykey = null;
private int mykeytype = 0;
public static final int RACF_SOFTWARE_KEY = 1;
public static final int RACF_ICSF_KEY = 2;
public static final int RACF_PCICC_KEY = 3;
public static final int RACF_PERSONAL = 8;
public static final int RACF_CERTAUTH = 2;
private Hashtable certentries = new Hashtable();
private Hashtable keyentries = new Hashtable();
private Hashtable RACFentries = new Hashtable();
public Hashtable getRACFHashtable() {
    return this.RACFentries;
}

/**
 * Sets a flag indicating if we're in debug mode.
 *
 * @param debugValue boolean indicating if we're in debug mode
 */
public void setDebug(boolean debugValue) {
    this.debug = debugValue;
}
public boolean debug = false;
}

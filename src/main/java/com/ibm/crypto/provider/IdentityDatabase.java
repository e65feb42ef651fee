/*
 * Holds identities in a name-keyed Hashtable and loads a whole database by Java deserialization
 * through fromStream, which limits the classes the stream may create.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.Identity;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A database of identities and signers, kept as a serialized object; the identities are held by name.
 */
public class IdentityDatabase implements Serializable {

    static final long serialVersionUID = 1L;

    private final Hashtable<String, Identity> identities = new Hashtable<>();

    /**
     * Reads a serialized identity database from the stream.
     */
    public static IdentityDatabase fromStream(InputStream is) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(is);
        // The filter must be set before readObject; patterns are tried left to right, ".*" admits
        // one package, ".**" a package and its subpackages, and the final "!*" rejects every other
        // class.
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                "com.ibm.crypto.provider.*;com.ibm.security.**;java.lang.*;java.util.*;java.math.*;"
                + "java.security.**;javax.security.**;sun.security.**;!*"));
        // Throws ClassCastException when the top object is of another admitted type.
        return (IdentityDatabase) ois.readObject();
    }

    public Enumeration<Identity> identities() {
        // Enumerates the live table's values, not a copy.
        return identities.elements();
    }
}

/*
 * Stand-in for the platform's ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec, which no
 * registry serves: an EC private key in its RFC 5915 encoding.
 */
package ibm.security.internal.spec;

import java.security.spec.EncodedKeySpec;

public class RFC5915ECPrivateKeyEncodedKeySpec extends EncodedKeySpec {

    public RFC5915ECPrivateKeyEncodedKeySpec(byte[] encodedKey) {
        super(encodedKey);
    }

    public String getFormat() {
        return "RFC5915";
    }
}

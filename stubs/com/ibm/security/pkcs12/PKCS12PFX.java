/*
 * Stand-in for the platform's com.ibm.security.pkcs12.PKCS12PFX, which no registry serves: a PKCS#12
 * file built bag by bag and read with filters. It shares PFX's reading; building is handed on to
 * BouncyCastle's PKCS#12 builder.
 */
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.function.Predicate;

import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;

public class PKCS12PFX extends PFX {

    private final PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();

    public PKCS12PFX() {
        super();
    }

    public PKCS12PFX(byte[] der) throws IOException {
        super(der);
    }

    private static PKCS12SafeBag[] toSafeBags(SafeBag[] bags) throws IOException, GeneralSecurityException {
        PKCS12SafeBag[] result = new PKCS12SafeBag[bags.length];
        for (int i = 0; i < bags.length; i++) {
            result[i] = bags[i].toSafeBag();
        }
        return result;
    }

    public void addSafeBags(SafeBag[] bags) throws IOException, GeneralSecurityException {
        for (PKCS12SafeBag bag : toSafeBags(bags)) {
            builder.addData(bag);
        }
    }

    public void addSafeBagsWithPasswordPrivacy(SafeBag[] bags, String pbeAlgorithm, char[] password)
        throws IOException, GeneralSecurityException {
        builder.addEncryptedData(encryptor(pbeAlgorithm, password), toSafeBags(bags));
    }

    /**
     * Closes the file with a SHA-1 MAC keyed by the password.
     */
    public void applyMac(char[] password) throws PKCSException {
        setPdu(builder.build(new BcPKCS12MacCalculatorBuilder(), password));
    }

    public byte[] encode() throws IOException {
        return getPdu().getEncoded();
    }

    // Bags with that friendlyName and localKeyID; a null filter takes any.
    private static Predicate<Bag> filter(String friendlyName, byte[] localKeyId) {
        return bag -> (friendlyName == null || friendlyName.equals(bag.friendlyName))
            && (localKeyId == null || Arrays.equals(localKeyId, bag.localKeyId));
    }

    public Certificate[] getCertificates(char[] password, String friendlyName, byte[] localKeyId)
        throws IOException, GeneralSecurityException {
        return select(password, Certificate.class, filter(friendlyName, localKeyId), new Certificate[0]);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password, String friendlyName, byte[] localKeyId)
        throws IOException, GeneralSecurityException {
        return select(password, EncryptedPrivateKeyInfo.class, filter(friendlyName, localKeyId),
            new EncryptedPrivateKeyInfo[0]);
    }

    public PrivateKeyInfo[] getPrivateKeys(char[] password, String friendlyName, byte[] localKeyId)
        throws IOException, GeneralSecurityException {
        return select(password, PrivateKeyInfo.class, filter(friendlyName, localKeyId), new PrivateKeyInfo[0]);
    }
}

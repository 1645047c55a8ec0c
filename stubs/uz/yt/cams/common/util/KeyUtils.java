// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.common.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;

/**
 * Creates and saves key stores: a PKCS#12 store of the given provider.
 */
public class KeyUtils {

    private final Provider provider;

    public KeyUtils(Provider provider) {
        this.provider = provider;
    }

    public KeyStore createKeyStore(String password) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12", provider);
        keyStore.load(null, password.toCharArray());
        return keyStore;
    }

    public void saveKeyStore(KeyStore keyStore, String path, String password) throws GeneralSecurityException, IOException {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            keyStore.store(fos, password.toCharArray());
        }
    }
}

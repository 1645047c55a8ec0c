// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * Computes digests with the algorithms of the given provider.
 */
public class MessageDigester {

    private final Provider provider;

    public MessageDigester(Provider provider) {
        this.provider = provider;
    }

    public byte[] getDigest(byte[] data, String alg) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(alg, provider).digest(data);
    }
}

// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Arrays;

import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

/**
 * Verifies GOST signatures (s followed by r, 32 bytes each) over data or over a digest computed
 * elsewhere.
 */
public class MessageVerifier {

    private static final int HALF = 32;

    private final MessageDigester digester;

    public MessageVerifier(Provider provider) {
        this.digester = new MessageDigester(provider);
    }

    public boolean verifyDigestSignature(PublicKey publicKey, byte[] signature, byte[] digest)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        if (signature.length != 2 * HALF) {
            throw new SignatureException("Signature must be " + (2 * HALF) + " bytes long");
        }
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 0, HALF));
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, HALF, 2 * HALF));
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(false, ECUtil.generatePublicKeyParameter(publicKey));
        return signer.verifySignature(digest, r, s);
    }

    public boolean verifySignature(PublicKey publicKey, byte[] signature, byte[] data, String digestAlg)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        return verifyDigestSignature(publicKey, signature, digester.getDigest(data, digestAlg));
    }
}

/*
 * Builds BouncyCastle ContentSigners that return a signature supplied up front instead of
 * computing one. Each built signer's output stream is a DigestOutputStream over a Digest that
 * ignores written bytes and gives back the preset hash on doFinal. The provider's MessageDigest is
 * looked up only to confirm that the algorithm exists, to report its name and to reset it. build()
 * uses the default digest name and build(String) uses the given one.
 */
package uz.yt.eimzo.dsv.server.plugin.pkcs7.v1.utils;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.io.DigestOutputStream;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;

import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;

public class DummyContentSignerBuilder {
    private final Provider provider;

    /**
     * Returned by the digest's doFinal and copied in full, so its length sets how many bytes are
     * written.
     */
    private final byte[] hash;
    /**
     * Returned unchanged by the getSignature of every signer this builder creates.
     */
    private final byte[] signature;

    /**
     * Digest algorithm name that build() looks up in the provider.
     */
    private static final String DEFAULT_ALG = "OZDST-1106-2009-2-A";


    public DummyContentSignerBuilder(Provider provider, byte[] hash, byte[] signature) {
        this.provider = provider;
        this.hash = hash;
        this.signature = signature;
    }

    class DummyContentSigner implements ContentSigner {
        private final DigestOutputStream dos;

        public DummyContentSigner() throws NoSuchAlgorithmException {
            this(DEFAULT_ALG);
        }

        public DummyContentSigner(String digestAlg) throws NoSuchAlgorithmException {
            // Throws NoSuchAlgorithmException when the provider lacks digestAlg; apart from the
            // reported algorithm name, this check is the argument's only effect.
            final MessageDigest digest = MessageDigest.getInstance(digestAlg, provider);
            dos = new DigestOutputStream(new Digest() {
                @Override
                public String getAlgorithmName() {
                    return digest.getAlgorithm();
                }

                @Override
                public int getDigestSize() {
                    // Fixed at 32 regardless of hash.length.
                    return 32;
                }

                // Written data is dropped here and in the overload below, so the preset hash
                // cannot depend on what the generator writes.
                @Override
                public void update(byte in) {

                }

                @Override
                public void update(byte[] in, int inOff, int len) {

                }

                @Override
                public int doFinal(byte[] out, int outOff) {
                    // Copies hash.length bytes starting at outOff; if fewer bytes remain in out,
                    // arraycopy throws IndexOutOfBoundsException.
                    System.arraycopy(hash, 0, out, outOff, hash.length);
                    return hash.length;
                }

                @Override
                public void reset() {
                    // Resets only the JCA digest, which receives no data anywhere in this class.
                    digest.reset();
                }
            });
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            // The same identifier is returned whichever digestAlg was given.
            return new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A);
        }

        @Override
        public OutputStream getOutputStream() {
            return dos;
        }

        @Override
        public byte[] getSignature() {
            try {
                return signature;
            } catch (Throwable t) {
                throw new RuntimeOperatorException("exception obtaining signature: " + t.getMessage(), t);
            }
        }
    }

    public ContentSigner build() throws NoSuchAlgorithmException {
        return new DummyContentSigner();
    }

    public ContentSigner build(String digestAlg) throws NoSuchAlgorithmException {
        return new DummyContentSigner(digestAlg);
    }
}

/*
 * DigestCalculator that reports the identifier it was given and returns a fixed digest, however
 * many bytes pass through its output stream. Through the provider below, a CMS generator records
 * an existing messageDigest value instead of a hash of the content.
 */
package uz.yt.eimzo.dsv.server.plugin.pkcs7.v1.utils;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;

public class DummyDigestCalculator implements DigestCalculator {
    private final AlgorithmIdentifier algorithmIdentifier;
    private final OutputStream outputStream;
    private final byte[] digest;

    public DummyDigestCalculator(AlgorithmIdentifier algorithmIdentifier, OutputStream outputStream, byte[] digest) {
        this.algorithmIdentifier = algorithmIdentifier;
        this.outputStream = outputStream;
        this.digest = digest;
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public byte[] getDigest() {
        return digest;
    }
}

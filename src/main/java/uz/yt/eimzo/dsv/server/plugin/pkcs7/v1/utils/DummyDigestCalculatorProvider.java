/*
 * Supplies DummyDigestCalculators for any requested digest algorithm.
 */
package uz.yt.eimzo.dsv.server.plugin.pkcs7.v1.utils;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;

public class DummyDigestCalculatorProvider implements DigestCalculatorProvider {
    private final OutputStream outputStream;
    private final byte[] digest;

    public DummyDigestCalculatorProvider(OutputStream outputStream, byte[] digest) {
        this.outputStream = outputStream;
        this.digest = digest;
    }

    @Override
    public DigestCalculator get(AlgorithmIdentifier digestAlgorithmIdentifier) throws OperatorCreationException {
        // Each call creates a new calculator that echoes the requested identifier but shares this
        // provider's stream and digest, so every algorithm yields the same bytes.
        return new DummyDigestCalculator(digestAlgorithmIdentifier, outputStream, digest);
    }
}

/*
 * ContentSigner that hands back the algorithm identifier, output stream and signature bytes given
 * at construction. Bytes written to the stream never affect getSignature, so join2Pkcs7 uses this
 * class to put an existing signature value into a rebuilt signer info without signing again.
 */
package uz.yt.eimzo.dsv.server.plugin.pkcs7.v1.utils;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;

public class DummyContentSigner implements ContentSigner {
    private final AlgorithmIdentifier algorithmIdentifier;
    private final OutputStream outputStream;
    private final byte[] signature;

    public DummyContentSigner(AlgorithmIdentifier algorithmIdentifier, OutputStream outputStream, byte[] signature) {
        this.algorithmIdentifier = algorithmIdentifier;
        this.outputStream = outputStream;
        this.signature = signature;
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
    public byte[] getSignature() {
        return signature;
    }
}

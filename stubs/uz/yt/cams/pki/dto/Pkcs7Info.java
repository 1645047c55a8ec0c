// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki.dto;

import java.util.List;

/**
 * A verified PKCS#7 document: its content and what was found for each signer.
 */
public class Pkcs7Info {

    private final byte[] document;
    private final List<Pkcs7SignerInfo> signers;

    public Pkcs7Info(byte[] document, List<Pkcs7SignerInfo> signers) {
        this.document = document;
        this.signers = signers;
    }

    public byte[] getDocument() {
        return document;
    }

    public List<Pkcs7SignerInfo> getSigners() {
        return signers;
    }

    public Pkcs7SignerInfo get(int index) {
        return signers.get(index);
    }
}

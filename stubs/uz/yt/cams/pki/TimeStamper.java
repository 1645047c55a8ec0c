// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * Adds a time stamp token to a signer of a PKCS#7 document as its unsigned attribute
 * signatureTimeStampToken.
 */
public class TimeStamper {

    private final Provider provider;

    public TimeStamper(Provider provider) {
        this.provider = provider;
    }

    public byte[] attachTimeStampToken(byte[] pkcs7, BigInteger signerSerialNumber, byte[] timeStampToken) throws CMSException, IOException {
        CMSSignedData signedData = new CMSSignedData(pkcs7);
        List<SignerInformation> signers = new ArrayList<>();
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            if (signerSerialNumber.equals(signer.getSID().getSerialNumber())) {
                AttributeTable unsigned = signer.getUnsignedAttributes() == null
                        ? new AttributeTable(new ASN1EncodableVector()) : signer.getUnsignedAttributes();
                signer = SignerInformation.replaceUnsignedAttributes(signer, unsigned.add(
                        PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, ASN1Primitive.fromByteArray(timeStampToken)));
            }
            signers.add(signer);
        }
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers)).getEncoded();
    }
}

// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki;

import java.io.IOException;
import java.security.Provider;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;

import uz.yt.cams.pki.dto.CertificateIdInfo;
import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.provider.CertificateStatusProvder;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

/**
 * Verifies as {@link DocumentVerifier} does, requires a time stamp token of each signer and asks
 * the status provider for the status of each signer's certificate.
 */
public class DocumentOnlineVerifier extends DocumentVerifier {

    private final CertificateStatusProvder certificateStatusProvder;

    public DocumentOnlineVerifier(Provider provider, TrustedCertificateProvider trustedCertificateProvider,
            CertificateStatusProvder certificateStatusProvder) {
        super(provider, trustedCertificateProvider);
        this.certificateStatusProvder = certificateStatusProvder;
    }

    public Pkcs7Info verifyPkcs7WithTimeStampAttached(byte[] pkcs7) throws CMSException, IOException, OperatorCreationException, TSPException {
        return checkStatus(verifyPkcs7Attached(pkcs7));
    }

    public Pkcs7Info verifyPkcs7WithTimeStampDetached(byte[] pkcs7, byte[] data) throws CMSException, IOException, OperatorCreationException, TSPException {
        return checkStatus(verify(new CMSSignedData(new CMSProcessableByteArray(data), pkcs7), data));
    }

    private Pkcs7Info checkStatus(Pkcs7Info info) {
        for (Pkcs7SignerInfo signer : info.getSigners()) {
            if (signer.getTimeStampTime() == null) {
                signer.fail(new Exception("Signature has no time stamp token"));
            }
            signer.setStatusValid(false);
            X509Certificate certificate = signer.getCertificate();
            if (certificate == null) {
                continue;
            }
            try {
                X509Certificate[] issuers = trustedCertificateProvider.get(new CertificateMatch(certificate.getIssuerDN().getName(), null));
                if (issuers.length == 0) {
                    throw new Exception("Issuer certificate [" + certificate.getIssuerDN().getName() + "] not found in the trust store");
                }
                CertificateIdInfo idInfo = new CertificateIdInfo(issuers[0], certificate);
                certificateStatusProvder.check(idInfo);
                signer.setStatusValid(idInfo.isStatusValid());
                if (idInfo.getRevocationTime() != null) {
                    signer.fail(new Exception("Certificate revoked at " + idInfo.getRevocationTime()));
                }
                if (idInfo.getException() != null) {
                    signer.fail(idInfo.getException());
                }
            } catch (Exception ex) {
                signer.fail(ex);
            }
        }
        return info;
    }
}

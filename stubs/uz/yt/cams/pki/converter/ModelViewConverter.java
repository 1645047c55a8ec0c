// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki.converter;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.view.Pkcs7InfoView;

/**
 * Turns verification results into their views, dates in the given format.
 */
public class ModelViewConverter {

    private final SimpleDateFormat dateFormat;

    public ModelViewConverter(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public Pkcs7InfoView get(Pkcs7Info info) {
        Pkcs7InfoView view = new Pkcs7InfoView();
        view.documentBase64 = Base64.toBase64String(info.getDocument());
        view.signers = new Pkcs7InfoView.SignerView[info.getSigners().size()];
        for (int i = 0; i < view.signers.length; i++) {
            Pkcs7SignerInfo signer = info.get(i);
            Pkcs7InfoView.SignerView signerView = new Pkcs7InfoView.SignerView();
            X509Certificate certificate = signer.getCertificate();
            if (certificate != null) {
                signerView.certificate = new Pkcs7InfoView.CertificateView();
                signerView.certificate.serialNumber = certificate.getSerialNumber().toString(16);
                signerView.certificate.subjectName = certificate.getSubjectDN().getName();
                signerView.certificate.issuerName = certificate.getIssuerDN().getName();
                signerView.certificate.validFrom = format(certificate.getNotBefore());
                signerView.certificate.validTo = format(certificate.getNotAfter());
            }
            signerView.signingTime = format(signer.getSigningTime());
            signerView.signatureVerified = signer.isSignatureVerified();
            signerView.certificateVerified = signer.isCertificateVerified();
            signerView.timeStampTime = format(signer.getTimeStampTime());
            signerView.timeStampVerified = signer.isTimeStampVerified();
            signerView.statusValid = signer.getStatusValid();
            signerView.exception = signer.getException() == null ? null : signer.getException().getMessage();
            view.signers[i] = signerView;
        }
        return view;
    }

    private String format(Date date) {
        return date == null ? null : dateFormat.format(date);
    }
}

// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A certificate and its issuer, with the status that a status provider found for it: valid, revoked
 * (with its time), or an exception where the status could not be found out.
 */
public class CertificateIdInfo {

    private final X509Certificate issuerCertificate;
    private final X509Certificate subjectCertificate;
    private boolean statusValid;
    private Date revocationTime;
    private Exception exception;

    public CertificateIdInfo(X509Certificate issuerCertificate, X509Certificate subjectCertificate) {
        this.issuerCertificate = issuerCertificate;
        this.subjectCertificate = subjectCertificate;
    }

    public X509Certificate getIssuerCertificate() {
        return issuerCertificate;
    }

    public X509Certificate getSubjectCertificate() {
        return subjectCertificate;
    }

    public boolean isStatusValid() {
        return statusValid;
    }

    public void setStatusValid(boolean statusValid) {
        this.statusValid = statusValid;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    public void setRevocationTime(Date revocationTime) {
        this.revocationTime = revocationTime;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}

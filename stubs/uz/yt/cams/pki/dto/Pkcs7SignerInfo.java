// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cms.SignerId;

/**
 * What the verifier found for one signer; exception keeps the first reason a check failed.
 */
public class Pkcs7SignerInfo {

    private final SignerId signerId;
    private final byte[] signature;
    private X509Certificate certificate;
    private Date signingTime;
    private boolean signatureVerified;
    private boolean certificateVerified;
    private Date timeStampTime;
    private boolean timeStampVerified;
    private Boolean statusValid;
    private Exception exception;

    public Pkcs7SignerInfo(SignerId signerId, byte[] signature) {
        this.signerId = signerId;
        this.signature = signature;
    }

    public SignerId getSignerId() {
        return signerId;
    }

    public byte[] getSignature() {
        return signature;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    public boolean isSignatureVerified() {
        return signatureVerified;
    }

    public void setSignatureVerified(boolean signatureVerified) {
        this.signatureVerified = signatureVerified;
    }

    public boolean isCertificateVerified() {
        return certificateVerified;
    }

    public void setCertificateVerified(boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public Date getTimeStampTime() {
        return timeStampTime;
    }

    public void setTimeStampTime(Date timeStampTime) {
        this.timeStampTime = timeStampTime;
    }

    public boolean isTimeStampVerified() {
        return timeStampVerified;
    }

    public void setTimeStampVerified(boolean timeStampVerified) {
        this.timeStampVerified = timeStampVerified;
    }

    public Boolean getStatusValid() {
        return statusValid;
    }

    public void setStatusValid(Boolean statusValid) {
        this.statusValid = statusValid;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Keeps the first reason only.
     */
    public void fail(Exception reason) {
        if (exception == null) {
            exception = reason;
        }
    }
}

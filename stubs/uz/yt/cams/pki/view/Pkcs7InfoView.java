// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki.view;

/**
 * The JSON view of a verified PKCS#7 document; dates are formatted strings.
 */
public class Pkcs7InfoView {

    public String documentBase64;
    public SignerView[] signers;

    public static class SignerView {
        public CertificateView certificate;
        public String signingTime;
        public boolean signatureVerified;
        public boolean certificateVerified;
        public String timeStampTime;
        public boolean timeStampVerified;
        public Boolean statusValid;
        public String exception;
    }

    public static class CertificateView {
        public String serialNumber;
        public String subjectName;
        public String issuerName;
        public String validFrom;
        public String validTo;
    }
}

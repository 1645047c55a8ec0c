// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki.provider;

import java.math.BigInteger;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;

import uz.yt.cams.pki.dto.CertificateIdInfo;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * Finds out the revocation status of certificates.
 */
public interface CertificateStatusProvder {

    void check(List<CertificateIdInfo> certIds);

    void check(CertificateIdInfo certId);

    BasicOCSPResp check(X509CertificateHolder issuerCertificate, BigInteger[] subjectSerialNumber, String ocspUrl) throws ProviderException;
}

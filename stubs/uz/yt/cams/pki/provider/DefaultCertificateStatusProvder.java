// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import uz.yt.cams.pki.CertificatePathBuilderValidator;
import uz.yt.cams.pki.dto.CertificateIdInfo;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * OCSP client: asks the responder named in a certificate's AIA extension over HTTP POST and
 * accepts answers signed by the issuer or by a responder that chains to the trust store. A revoked
 * certificate is marked invalid with its revocation time; an unknown status or no answer also sets
 * the exception. Requests go unsigned: the server hands in no client certificate or key in this
 * limited version.
 */
public class DefaultCertificateStatusProvder implements CertificateStatusProvder {

    private final Provider provider;
    private final TrustedCertificateProvider trustedCertificateProvider;

    public DefaultCertificateStatusProvder(Provider provider, TrustedCertificateProvider trustedCertificateProvider,
            X509CertificateHolder clientCertificate, PrivateKey clientPrivateKey) {
        this.provider = provider;
        this.trustedCertificateProvider = trustedCertificateProvider;
    }

    @Override
    public void check(List<CertificateIdInfo> certIds) {
        for (CertificateIdInfo certId : certIds) {
            check(certId);
        }
    }

    @Override
    public void check(CertificateIdInfo certId) {
        try {
            X509Certificate subject = certId.getSubjectCertificate();
            BasicOCSPResp resp = check(new JcaX509CertificateHolder(certId.getIssuerCertificate()),
                    new BigInteger[]{subject.getSerialNumber()}, getOcspUrl(subject));
            CertificateStatus status = resp.getResponses()[0].getCertStatus();
            certId.setStatusValid(status == CertificateStatus.GOOD);
            if (status instanceof RevokedStatus) {
                certId.setRevocationTime(((RevokedStatus) status).getRevocationTime());
            } else if (status != CertificateStatus.GOOD) {
                certId.setException(new Exception("Certificate status unknown"));
            }
        } catch (Exception ex) {
            certId.setStatusValid(false);
            certId.setException(ex);
        }
    }

    @Override
    public BasicOCSPResp check(X509CertificateHolder issuerCertificate, BigInteger[] subjectSerialNumber, String ocspUrl) throws ProviderException {
        try {
            DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
            OCSPReqBuilder builder = new OCSPReqBuilder();
            for (BigInteger serial : subjectSerialNumber) {
                builder.addRequest(new CertificateID(digests.get(CertificateID.HASH_SHA1), issuerCertificate, serial));
            }
            OCSPResp ocspResp = new OCSPResp(post(ocspUrl, builder.build().getEncoded(), "application/ocsp-request"));
            if (ocspResp.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new ProviderException("OCSP responder answered status " + ocspResp.getStatus());
            }
            BasicOCSPResp resp = (BasicOCSPResp) ocspResp.getResponseObject();
            X509CertificateHolder responder = resp.getCerts().length > 0 ? resp.getCerts()[0] : issuerCertificate;
            if (!responder.equals(issuerCertificate) && !chainsToTrustStore(responder)) {
                throw new ProviderException("OCSP responder certificate is not trusted");
            }
            if (!resp.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(provider).build(responder))) {
                throw new ProviderException("OCSP response signature is not valid");
            }
            SingleResp[] responses = resp.getResponses();
            if (responses.length != subjectSerialNumber.length) {
                throw new ProviderException("OCSP response does not answer the request");
            }
            return resp;
        } catch (ProviderException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ProviderException("OCSP request to " + ocspUrl + " failed: " + ex.getMessage(), ex);
        }
    }

    private boolean chainsToTrustStore(X509CertificateHolder holder) {
        try {
            new CertificatePathBuilderValidator(provider, trustedCertificateProvider).validate(
                    new JcaX509CertificateConverter().setProvider(provider).getCertificate(holder),
                    Collections.<X509Certificate>emptyList(), new Date());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static String getOcspUrl(X509Certificate certificate) throws ProviderException {
        byte[] extension = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (extension != null) {
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(
                    ASN1OctetString.getInstance(extension).getOctets());
            for (AccessDescription description : aia.getAccessDescriptions()) {
                if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod())
                        && description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return ASN1IA5String.getInstance(description.getAccessLocation().getName()).getString();
                }
            }
        }
        throw new ProviderException("Certificate names no OCSP responder");
    }

    static byte[] post(String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body);
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + " answered HTTP " + connection.getResponseCode());
        }
        try (InputStream is = connection.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            return bos.toByteArray();
        }
    }

}

// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki.provider;

import java.security.cert.X509Certificate;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * Gives the trusted root and intermediate certificates; a null match gives all of them.
 */
public interface TrustedCertificateProvider {

    X509Certificate[] get(CertificateMatch match) throws ProviderException;
}

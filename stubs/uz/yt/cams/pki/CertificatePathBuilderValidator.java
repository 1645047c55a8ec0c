// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

/**
 * Builds a PKIX path from a certificate to a trusted anchor at a given date, revocation checks
 * off, and validates it.
 */
public class CertificatePathBuilderValidator {

    private final Provider provider;
    private final TrustedCertificateProvider trustedCertificateProvider;
    private PKIXBuilderParameters params;
    private CertPath certPath;

    public CertificatePathBuilderValidator(Provider provider, TrustedCertificateProvider trustedCertificateProvider) {
        this.provider = provider;
        this.trustedCertificateProvider = trustedCertificateProvider;
    }

    public CertPath buildCertPath(X509Certificate target, List<X509Certificate> certs, Date date)
            throws GeneralSecurityException, ProviderException {
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate trusted : trustedCertificateProvider.get(null)) {
            anchors.add(new TrustAnchor(trusted, null));
        }
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(target);
        params = new PKIXBuilderParameters(anchors, selector);
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs), provider));
        params.setRevocationEnabled(false);
        params.setDate(date);
        PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX", provider).build(params);
        certPath = result.getCertPath();
        return certPath;
    }

    public void validateCertPath() throws GeneralSecurityException {
        CertPathValidator.getInstance("PKIX", provider).validate(certPath, params);
    }

    /**
     * Builds and validates the path of target through the trusted and the given certificates.
     */
    public void validate(X509Certificate target, Collection<X509Certificate> certs, Date date)
            throws GeneralSecurityException, ProviderException {
        List<X509Certificate> candidates = new ArrayList<>(Arrays.asList(trustedCertificateProvider.get(null)));
        candidates.addAll(certs);
        candidates.add(target);
        buildCertPath(target, candidates, date);
        validateCertPath();
    }
}

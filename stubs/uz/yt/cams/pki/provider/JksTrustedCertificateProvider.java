// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki.provider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.ProviderException;

/**
 * The trusted certificates of a JKS file, read once on first use and parsed through the given
 * provider.
 */
public class JksTrustedCertificateProvider implements TrustedCertificateProvider {

    private final Provider provider;
    private final String path;
    private final char[] password;
    private List<X509Certificate> certificates;

    public JksTrustedCertificateProvider(Provider provider, String path, char[] password) {
        this.provider = provider;
        this.path = path;
        this.password = password;
    }

    @Override
    public synchronized X509Certificate[] get(CertificateMatch match) throws ProviderException {
        if (certificates == null) {
            certificates = load();
        }
        List<X509Certificate> result = new ArrayList<>();
        for (X509Certificate certificate : certificates) {
            if (match == null || (certificate.getSubjectDN().getName().equals(match.getSubjectName())
                    && (match.getSerialNumber() == null || match.getSerialNumber().equals(certificate.getSerialNumber())))) {
                result.add(certificate);
            }
        }
        return result.toArray(new X509Certificate[0]);
    }

    private List<X509Certificate> load() throws ProviderException {
        try (InputStream is = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(is, password);
            List<X509Certificate> list = new ArrayList<>();
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isCertificateEntry(alias)) {
                    Certificate certificate = keyStore.getCertificate(alias);
                    list.add(converter.getCertificate(new X509CertificateHolder(certificate.getEncoded())));
                }
            }
            return list;
        } catch (Exception ex) {
            throw new ProviderException("Trust store could not be read: " + ex.getMessage(), ex);
        }
    }
}

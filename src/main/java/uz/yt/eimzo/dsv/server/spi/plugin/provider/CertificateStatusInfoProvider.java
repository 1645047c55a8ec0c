/*
 * Contract for looking up a certificate's status as an active flag, with lookup failures reported
 * through ProviderException.
 */
package uz.yt.eimzo.dsv.server.spi.plugin.provider;

import java.security.cert.X509Certificate;

import uz.yt.eimzo.dsv.server.spi.plugin.dto.CertificateStatusInfo;
import uz.yt.eimzo.dsv.server.spi.plugin.exception.ProviderException;

public interface CertificateStatusInfoProvider {

    CertificateStatusInfo get(X509Certificate certificate) throws ProviderException;
}

package uz.yt.eimzo.dsv.server.provider;

import java.security.Provider;

import uz.yt.cams.pki.TimeStamper;
import uz.yt.cams.pki.provider.CertificateStatusProvder;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.dsv.server.spi.plugin.provider.ApiKeyValidator;
import uz.yt.eimzo.dsv.server.spi.plugin.provider.CertificateStatusInfoProvider;
import uz.yt.eimzo.dsv.server.spi.plugin.provider.SignerKeyProvider;
import uz.yt.eimzo.dsv.server.spi.plugin.provider.TimeStampTokenProvider;

/**
 * Gives plugins the platform implementations they need; the server injects it through
 * setServiceProvider.
 */
public interface ServiceProvider {

    /**
     * Предоставляет платформа-имплементацию провайдера криптографических и иных функций,
     * специфичных для платформы, на которой исполняется сервис
     *
     * @return провайдер
     */
    Provider getProvider();

    /**
     * Предоставляет платформа-имплементацию провайдера информации о статусе сертификатов
     * ЭЦП.
     *
     * @return провайдер
     */
    CertificateStatusInfoProvider getCertificateStatusInfoProvider();

    /**
     * Предоставляет платформа-имплементацию провайдера для получения
     * ответов на запросы TSA
     *
     * @return провайдер
     */
    TimeStampTokenProvider getTimeStampTokenProvider();

    /**
     * Предоставляет платформа-имплементацию провайдера доверенных
     * корневых и промежуточных сертификатов.
     *
     * @return провайдер
     */
    TrustedCertificateProvider getTrustedCertificateProvider();

    /**
     * Предоставляет провайдер для получения
     * ответов на запросы OCSP
     *
     * @return провайдер
     */
    CertificateStatusProvder getCertificateStatusProvder();

    /**
     * Supplies the signing keys held by the platform.
     */
    SignerKeyProvider getSignerKeyProvider();

    /**
     * Checks API keys presented by callers.
     */
    ApiKeyValidator getApiKeyValidator();

    /**
     * Time stamping helper from the PKI library, separate from getTimeStampTokenProvider.
     */
    TimeStamper getTimeStamper();
}

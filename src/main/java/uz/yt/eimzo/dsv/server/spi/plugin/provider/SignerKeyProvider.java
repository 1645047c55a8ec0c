/*
 * Contract supplying a private key together with an X.509 certificate chain.
 */
package uz.yt.eimzo.dsv.server.spi.plugin.provider;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface SignerKeyProvider {

    PrivateKey getPrivateKey();
    X509Certificate[] getCertificateChain();
}

// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki.provider;

import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.pki.exception.ProviderException;

/**
 * Time stamp client: asks an RFC 3161 service for a token over the GOST 34.11 digest of the data.
 */
public class DefaultTimeStampTokenProvider {

    private final Provider provider;
    private final URL tsaUrl;
    private final SecureRandom random = new SecureRandom();

    public DefaultTimeStampTokenProvider(Provider provider, URL tsaUrl) {
        this.provider = provider;
        this.tsaUrl = tsaUrl;
    }

    public TimeStampToken get(byte[] data) throws ProviderException {
        try {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            byte[] digest = MessageDigest.getInstance("GOST3411", provider).digest(data);
            TimeStampRequest request = generator.generate(CryptoProObjectIdentifiers.gostR3411, digest,
                    BigInteger.valueOf(random.nextLong()));
            TimeStampResponse response = new TimeStampResponse(DefaultCertificateStatusProvder.post(
                    tsaUrl.toString(), request.getEncoded(), "application/timestamp-query"));
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new ProviderException("Time stamp service refused: " + response.getStatusString());
            }
            return response.getTimeStampToken();
        } catch (ProviderException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ProviderException("Time stamp request to " + tsaUrl + " failed: " + ex.getMessage(), ex);
        }
    }
}

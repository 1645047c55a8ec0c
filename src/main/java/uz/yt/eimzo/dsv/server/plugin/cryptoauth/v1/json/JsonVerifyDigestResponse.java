/*
 * Holds the outcome of a digest verification as a successful response: whether the check passed,
 * the signer's certificate details, and whether that certificate is active. All three are set
 * together in the constructor and are only read back through the getters.
 */
package uz.yt.eimzo.dsv.server.plugin.cryptoauth.v1.json;

import uz.yt.eimzo.dsv.server.spi.plugin.dto.CertificateInfo;
import uz.yt.eimzo.dsv.server.spi.plugin.json.JsonSuccessfulResponse;

public class JsonVerifyDigestResponse extends JsonSuccessfulResponse {
    private boolean verified;
    private CertificateInfo certificateInfo;
    private boolean certificateActive;

    public JsonVerifyDigestResponse(boolean verified, CertificateInfo certificateInfo, boolean certificateActive) {
        this.verified = verified;
        this.certificateInfo = certificateInfo;
        this.certificateActive = certificateActive;
    }

    public boolean isVerified() {
        return verified;
    }

    public CertificateInfo getCertificateInfo() {
        return certificateInfo;
    }

    public boolean isCertificateActive() {
        return certificateActive;
    }

}

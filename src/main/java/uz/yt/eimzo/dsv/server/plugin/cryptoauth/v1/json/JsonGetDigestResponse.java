/*
 * Carries a hex-encoded digest as the only field of a successful response, set once in the
 * constructor.
 */
package uz.yt.eimzo.dsv.server.plugin.cryptoauth.v1.json;

import uz.yt.eimzo.dsv.server.spi.plugin.json.JsonSuccessfulResponse;

public class JsonGetDigestResponse extends JsonSuccessfulResponse {
    private String digestHex;

    public JsonGetDigestResponse(String digestHex) {
        this.digestHex = digestHex;
    }
}

/*
 * Success response whose only added field is the time-stamp token as a Base64 string, serialized
 * by Gson under the name timeStampTokenB64.
 */
package uz.yt.eimzo.dsv.server.plugin.tsaproxy.v1.json;

import uz.yt.eimzo.dsv.server.spi.plugin.json.JsonSuccessfulResponse;

public class JsonGetTimeStampTokenResponse extends JsonSuccessfulResponse {

    private String timeStampTokenB64;

    public JsonGetTimeStampTokenResponse(String timeStampTokenB64) {
        this.timeStampTokenB64 = timeStampTokenB64;
    }

    public String getTimeStampTokenB64() {
        return timeStampTokenB64;
    }
}

/*
 * Failure response whose constructor clears the inherited success flag and records a reason text.
 */
package uz.yt.eimzo.dsv.server.spi.plugin.json;

public class JsonFailResponse extends JsonResponse {
    private String reason;

    public JsonFailResponse(String reason) {
        this.success = false;
        this.reason = reason;
    }

}

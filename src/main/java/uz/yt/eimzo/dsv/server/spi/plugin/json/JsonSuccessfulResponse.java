/*
 * Success response with success set to true; the message constructor chains to the no-argument
 * one, so the flag is always set.
 */
package uz.yt.eimzo.dsv.server.spi.plugin.json;

public class JsonSuccessfulResponse extends JsonResponse {
    private String message;

    public JsonSuccessfulResponse() {
        this.success = true;
    }

    public JsonSuccessfulResponse(String message) {
        this();
        this.message = message;
    }
}

/*
 * Failure response with success false that can also carry a class name; the one-argument
 * constructor leaves that name null.
 */
package uz.yt.eimzo.dsv.server.spi.plugin.json;

public class JsonRuntimeException extends JsonFailResponse {
    private String className;

    public JsonRuntimeException(String reason) {
        super(reason);
    }

    public JsonRuntimeException(String className, String reason) {
        super(reason);
        this.className = className;
    }
}

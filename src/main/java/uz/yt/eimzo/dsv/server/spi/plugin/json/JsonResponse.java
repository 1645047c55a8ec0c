/*
 * Base for JSON responses; each subclass sets the shared success flag in its constructor.
 */
package uz.yt.eimzo.dsv.server.spi.plugin.json;

public abstract class JsonResponse {
    protected boolean success;
}

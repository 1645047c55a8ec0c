package uz.yt.eimzo.dsv.server.spi.plugin.exception;

/**
 * Thrown by the platform providers when they cannot give what a plugin asked for.
 */
public class ProviderException extends Exception {

    public ProviderException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so that its stack trace reaches the plugin.
     */
    public ProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}

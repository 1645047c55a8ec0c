/*
 * Contract for deciding whether a supplied API key string is accepted.
 */
package uz.yt.eimzo.dsv.server.spi.plugin.provider;

public interface ApiKeyValidator {
    boolean isValid(String apiKey);
}

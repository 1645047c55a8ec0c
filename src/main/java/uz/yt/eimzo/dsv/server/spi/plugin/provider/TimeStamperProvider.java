/*
 * Interface with no methods, so implementing it requires no behaviour.
 */
package uz.yt.eimzo.dsv.server.spi.plugin.provider;

public interface TimeStamperProvider {
}

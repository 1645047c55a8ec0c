/*
 * Contract turning nonce bytes into time-stamp token bytes, or throwing ProviderException.
 */
package uz.yt.eimzo.dsv.server.spi.plugin.provider;

import uz.yt.eimzo.dsv.server.spi.plugin.exception.ProviderException;

public interface TimeStampTokenProvider {
    byte[] get(byte[] timeStampNonce) throws ProviderException;
}

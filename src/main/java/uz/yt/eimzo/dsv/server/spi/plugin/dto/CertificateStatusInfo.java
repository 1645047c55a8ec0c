/*
 * Carries a single active flag for a certificate, fixed at construction and read through isActive.
 */
package uz.yt.eimzo.dsv.server.spi.plugin.dto;

public class CertificateStatusInfo {
    private boolean active;

    public CertificateStatusInfo(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}

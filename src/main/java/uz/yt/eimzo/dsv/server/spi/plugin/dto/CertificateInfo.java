/*
 * Holds a certificate's serial number as hex text, its subject and issuer names and its validity
 * period, all set once in the constructor and exposed only through getters.
 */
package uz.yt.eimzo.dsv.server.spi.plugin.dto;

import java.util.Date;

public class CertificateInfo {
    private String serialNumberHex;
    private String subjectName;
    private String issuerName;
    /**
     * The Date objects are stored and returned as given, so any caller holding one can change this
     * record's validity period.
     */
    private Date validFrom;
    private Date validTo;

    /**
     * No argument is checked, so any field may be null.
     */
    public CertificateInfo(String serialNumberHex, String subjectName, String issuerName, Date validFrom, Date validTo) {
        this.serialNumberHex = serialNumberHex;
        this.subjectName = subjectName;
        this.issuerName = issuerName;
        this.validFrom = validFrom;
        this.validTo = validTo;
    }

    public String getSerialNumberHex() {
        return serialNumberHex;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }
}

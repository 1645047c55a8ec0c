// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki.dto;

import java.math.BigInteger;

/**
 * Selects trusted certificates by subject name and, when given, serial number.
 */
public class CertificateMatch {

    private final String subjectName;
    private final BigInteger serialNumber;

    public CertificateMatch(String subjectName, BigInteger serialNumber) {
        this.subjectName = subjectName;
        this.serialNumber = serialNumber;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }
}

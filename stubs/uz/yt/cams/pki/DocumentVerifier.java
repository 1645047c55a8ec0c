// Stand-in for the maker's PKI library (uz.yt.cams), which no registry serves: BouncyCastle does the work.
package uz.yt.cams.pki;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.cams.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;

/**
 * Verifies each signer of a PKCS#7 document: its signature, its certificate path to the trust
 * store and its time stamp token. A failed check is reported in the result, not thrown.
 */
public class DocumentVerifier {

    protected final Provider provider;
    protected final TrustedCertificateProvider trustedCertificateProvider;
    private final JcaX509CertificateConverter converter;

    public DocumentVerifier(Provider provider, TrustedCertificateProvider trustedCertificateProvider) {
        this.provider = provider;
        this.trustedCertificateProvider = trustedCertificateProvider;
        this.converter = new JcaX509CertificateConverter().setProvider(provider);
    }

    public Pkcs7Info verifyPkcs7Attached(byte[] pkcs7) throws CMSException, IOException, OperatorCreationException, TSPException {
        CMSSignedData signedData = new CMSSignedData(pkcs7);
        if (signedData.getSignedContent() == null) {
            throw new CMSException("PKCS#7 document holds no content");
        }
        return verify(signedData, (byte[]) signedData.getSignedContent().getContent());
    }

    protected Pkcs7Info verify(CMSSignedData signedData, byte[] document) throws CMSException, IOException, OperatorCreationException, TSPException {
        List<Pkcs7SignerInfo> signers = new ArrayList<>();
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            signers.add(verify(signedData.getCertificates(), signer));
        }
        return new Pkcs7Info(document, signers);
    }

    private Pkcs7SignerInfo verify(Store<X509CertificateHolder> certificates, SignerInformation signer)
            throws IOException, OperatorCreationException, TSPException {
        Pkcs7SignerInfo info = new Pkcs7SignerInfo(signer.getSID(), signer.getSignature());
        AttributeTable signedAttributes = signer.getSignedAttributes();
        Attribute signingTime = signedAttributes == null ? null : signedAttributes.get(CMSAttributes.signingTime);
        if (signingTime != null) {
            info.setSigningTime(Time.getInstance(signingTime.getAttrValues().getObjectAt(0)).getDate());
        }
        Collection<X509CertificateHolder> matches = certificates.getMatches(signer.getSID());
        if (matches.isEmpty()) {
            info.fail(new Exception("Signer certificate not found in the document"));
            return info;
        }
        X509Certificate certificate = toCertificate(matches.iterator().next(), info);
        if (certificate == null) {
            return info;
        }
        info.setCertificate(certificate);
        try {
            info.setSignatureVerified(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(certificate)));
            if (!info.isSignatureVerified()) {
                info.fail(new Exception("Signature is not valid"));
            }
        } catch (CMSException ex) {
            info.fail(ex);
        }
        Date pathDate = info.getSigningTime() == null ? new Date() : info.getSigningTime();
        AttributeTable unsignedAttributes = signer.getUnsignedAttributes();
        Attribute token = unsignedAttributes == null ? null : unsignedAttributes.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (token != null) {
            TimeStampToken timeStampToken = new TimeStampToken(ContentInfo.getInstance(token.getAttrValues().getObjectAt(0)));
            pathDate = timeStampToken.getTimeStampInfo().getGenTime();
            info.setTimeStampTime(pathDate);
            info.setTimeStampVerified(verifyTimeStamp(timeStampToken, signer.getSignature(), info));
        }
        info.setCertificateVerified(verifyPath(certificate, certificates, pathDate, info));
        return info;
    }

    private boolean verifyTimeStamp(TimeStampToken token, byte[] signature, Pkcs7SignerInfo info) throws OperatorCreationException {
        Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
        if (matches.isEmpty()) {
            info.fail(new Exception("Time stamp service certificate not found in the token"));
            return false;
        }
        X509CertificateHolder tsaCertificate = matches.iterator().next();
        try {
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(tsaCertificate));
            byte[] imprint = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId(), provider).digest(signature);
            if (!Arrays.equals(imprint, token.getTimeStampInfo().getMessageImprintDigest())) {
                info.fail(new Exception("Time stamp token does not cover the signature"));
                return false;
            }
        } catch (Exception ex) {
            info.fail(ex);
            return false;
        }
        X509Certificate certificate = toCertificate(tsaCertificate, info);
        return certificate != null && verifyPath(certificate, token.getCertificates(), token.getTimeStampInfo().getGenTime(), info);
    }

    private boolean verifyPath(X509Certificate certificate, Store<X509CertificateHolder> certificates, Date date, Pkcs7SignerInfo info) {
        try {
            List<X509Certificate> certs = new ArrayList<>();
            for (X509CertificateHolder holder : certificates.getMatches(null)) {
                certs.add(converter.getCertificate(holder));
            }
            new CertificatePathBuilderValidator(provider, trustedCertificateProvider).validate(certificate, certs, date);
            return true;
        } catch (Exception ex) {
            info.fail(new Exception("Certificate path of " + certificate.getSubjectDN().getName() + " is not valid: " + ex.getMessage(), ex));
            return false;
        }
    }

    private X509Certificate toCertificate(X509CertificateHolder holder, Pkcs7SignerInfo info) {
        try {
            return converter.getCertificate(holder);
        } catch (Exception ex) {
            info.fail(ex);
            return null;
        }
    }
}

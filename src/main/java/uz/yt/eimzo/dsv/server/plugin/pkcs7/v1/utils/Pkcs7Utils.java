/*
 * Rebuilds PKCS#7 (CMS signed data) with BouncyCastle without signing again: each method lifts
 * existing signatures and signed attributes out of parsed input and feeds them back to a generator
 * through signers and digest calculators that return fixed values. repack streams content into an
 * attached structure around the first signer of a detached one, then checks that the content
 * digest equals that signer's messageDigest attribute. join2Pkcs7 merges the signers and
 * certificates of two structures into one attached structure over the first one's content. It
 * requires exactly two signers in total with equal messageDigest values.
 */
package uz.yt.eimzo.dsv.server.plugin.pkcs7.v1.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.pkix.asn1.yt.YTObjectIdentifiers;

public class Pkcs7Utils {

    /**
     * JCA provider used for digest lookups and certificate conversion; repack needs it to offer
     * the OZDST-1106-2009-2-A digest.
     */
    private final Provider provider;

    public Pkcs7Utils(Provider provider) {
        this.provider = provider;
    }

    /**
     * Repack detached PKCS#7 to attached PKCS#7
     *
     * @param detachedP7sStream the input stream with detached PKCS#7
     * @param content           the original content that was detached earlier on the input
     * @param atachedP7sStream  the output stream with attached PKCS#7
     */

    public void repack(InputStream detachedP7sStream, InputStream content, OutputStream atachedP7sStream) throws CMSException, OperatorCreationException, IOException, NoSuchAlgorithmException, NoSuchProviderException {
        // Only the first signer is used below, so any further signers of the detached input are
        // absent from the output.
        CMSSignedData dettachedSignature = new CMSSignedData(detachedP7sStream);
        SignerInformationStore signers = dettachedSignature.getSignerInfos();
        Store certStore = dettachedSignature.getCertificates();
        Iterator i = signers.getSigners().iterator();
        if (!i.hasNext()) {
            throw new IllegalArgumentException("No signer found");
        }
        SignerInformation signer = (SignerInformation) i.next();

        // Existing signature value, returned unchanged by nonSigner so no private key is needed.
        final byte[] signature = signer.getSignature();

        AttributeTable signedAttributes = signer.getSignedAttributes();
        // Placeholder used when there are no signed attributes or no messageDigest value; the
        // final comparison then runs against it.
        byte[] signerDigest = new byte[32];
        if (signedAttributes != null) {
            Attribute messageDigestAttr = signedAttributes.get(CMSAttributes.messageDigest);
            if (messageDigestAttr != null && messageDigestAttr.getAttrValues().getObjects().hasMoreElements()) {
                // Only the first attribute value is read, and it must be an OCTET STRING or the
                // cast throws ClassCastException.
                signerDigest = ((ASN1OctetString) messageDigestAttr.getAttrValues().getObjectAt(0).toASN1Primitive()).getOctets();

            }
        }
        // The next line throws NoSuchElementException when the store holds no certificate matching
        // the signer identifier.
        Collection certCollection = certStore.getMatches(signer.getSID());
        X509CertificateHolder signCertificate = (X509CertificateHolder) certCollection.iterator().next();
        //prepare signer with signature
        ContentSigner nonSigner = new ContentSigner() {
            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                // Fixed identifier, whatever algorithm the original signer used.
                return new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A);
            }

            @Override
            public OutputStream getOutputStream() {
                // A fresh stream on each call, so whatever the generator writes is discarded and
                // the returned signature cannot depend on it.
                return new ByteArrayOutputStream();
            }

            @Override
            public byte[] getSignature() {
                return signature;
            }
        };
        // The streaming generator copies content straight to the output instead of holding it in
        // memory.
        CMSSignedDataStreamGenerator signatureGenerator = new CMSSignedDataStreamGenerator();
        // All certificates of the detached input are carried over, not only the signer's.
        signatureGenerator.addCertificates(certStore);
        JcaSignerInfoGeneratorBuilder signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build());
        // Hands back the original signed attributes, so the messageDigest value and the attribute
        // bytes the old signature covers stay as they were; freshly generated attributes would not
        // match that signature.
        signerInfoBuilder.setSignedAttributeGenerator(new SimpleAttributeTableGenerator(signedAttributes));
        signatureGenerator.addSignerInfoGenerator(signerInfoBuilder.build(nonSigner, signCertificate));

        // True encapsulates the content, which makes the output attached; bytes written to
        // signatureStream reach atachedP7sStream as they arrive.
        OutputStream signatureStream = signatureGenerator.open(atachedP7sStream, true);
        // Separate digest over the same bytes, used only for the check at the end; if the provider
        // lacks this algorithm, NoSuchAlgorithmException is thrown after the output has been
        // opened but before any content is copied.
        MessageDigest digest = MessageDigest.getInstance("OZDST-1106-2009-2-A", provider);
        DigestInputStream digestInputStream = new DigestInputStream(content, digest);
        byte[] b = new byte[1024];
        int noOfBytes = 0;
        // DigestInputStream updates digest on every read, so hashing and copying happen in one
        // pass over content.
        while ((noOfBytes = digestInputStream.read(b)) != -1) {
            signatureStream.write(b, 0, noOfBytes);
        }
        // Closing writes the trailing certificates and signer info; without it the attached output
        // is incomplete.
        signatureStream.close();
        // The check runs only after the attached output has been fully written and closed, so on a
        // mismatch the caller must discard what atachedP7sStream received.
        byte[] calculatedContentDigest = digest.digest();

        // compare signerInfo digest and content digest
        if (!Arrays.areEqual(calculatedContentDigest, signerDigest))
            throw new IllegalArgumentException("Calculated digest for content [" + Hex.toHexString(calculatedContentDigest)
                    + "] does not match signerInfo digest [" + Hex.toHexString(signerDigest) + "]");

    }

    /**
     * Joins 2 PKCS#7s with the same message digest into one attached PKCS#7
     *
     * @param pkcs7A - first encoded PKCS#7, its content is taken for the result
     * @param pkcs7B - second encoded PKCS#7
     * @return joined PKCS#7
     */

    public byte[] join2Pkcs7(final byte[] pkcs7A, final byte[] pkcs7B) throws CMSException, CertificateEncodingException, OperatorCreationException, CertificateException, IOException {
        // One messageDigest entry per signer across both inputs, A first and B second; their count
        // and equality are checked before generating.
        final List<byte[]> allHashes = new LinkedList<byte[]>();
        // A single generator collects the signer info generators and certificates of both inputs.
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        CMSSignedData sdA = new CMSSignedData(pkcs7A);
        CMSTypedData signedContentA = sdA.getSignedContent();
        // A must carry its content: for a detached A, getSignedContent returns null and this line
        // throws NullPointerException; the cast also assumes byte[] content.
        final byte[] doc = (byte[]) signedContentA.getContent();
        // The content of A becomes the content of the result; any content of B is ignored.
        CMSProcessableByteArray array = new CMSProcessableByteArray(doc);
        Store certStoreA = sdA.getCertificates();
        SignerInformationStore signersA = sdA.getSignerInfos();
        Collection cA = signersA.getSigners();
        // Every signer of A is copied, not only the first.
        for (Iterator itA = cA.iterator(); itA.hasNext(); ) {
            final SignerInformation signerA = (SignerInformation) itA.next();
            // Default kept when the signer has no messageDigest attribute value.
            byte[] signerDigestA = new byte[32];
            final AttributeTable signedAttributesA = signerA.getSignedAttributes();
            if (signedAttributesA != null) {
                Attribute messageDigestAttrA = signedAttributesA.get(CMSAttributes.messageDigest);
                if (messageDigestAttrA != null && messageDigestAttrA.getAttrValues().getObjects().hasMoreElements()) {
                    signerDigestA = ((ASN1OctetString) messageDigestAttrA.getAttrValues().getObjectAt(0).toASN1Primitive()).getOctets();

                }
            }

            // Added even when no messageDigest was found, so the size check later counts signers
            // rather than digests found.
            allHashes.add(signerDigestA);
            // prepare SignerInfoGenerator
            ByteArrayOutputStream baosDigA = new ByteArrayOutputStream();

            // The generator's digest calculator returns signerDigestA whatever is written to
            // baosDigA, so hashing doc leaves the recorded digest unchanged.
            DigestCalculatorProvider digProviderA = new DummyDigestCalculatorProvider(baosDigA, signerDigestA);
            JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilderA = new JcaSignerInfoGeneratorBuilder(digProviderA);

            // Returns the original signed attributes and ignores the generator's parameters, so
            // the exact attribute set signed by signerA is reproduced.
            signerInfoGeneratorBuilderA.setSignedAttributeGenerator(new CMSAttributeTableGenerator() {

                @Override
                public AttributeTable getAttributes(Map parameters) throws CMSAttributeTableGenerationException {
                    try {
                        return signedAttributesA;
                    } catch (Throwable t) {
                        throw new CMSAttributeTableGenerationException(t.getMessage());
                    }
                }
            });
            final AttributeTable unsinedAttributesA = signerA.getUnsignedAttributes();
            // Original unsigned attributes are copied only when present; otherwise the builder
            // keeps its own default.
            if (unsinedAttributesA != null) {

                signerInfoGeneratorBuilderA.setUnsignedAttributeGenerator(new CMSAttributeTableGenerator() {
                    @Override
                    public AttributeTable getAttributes(Map parameters) throws CMSAttributeTableGenerationException {
                        try {
                            return unsinedAttributesA;
                        } catch (Throwable t) {
                            throw new CMSAttributeTableGenerationException(t.getMessage());
                        }
                    }
                });

            }
            ByteArrayOutputStream baosSigA = new ByteArrayOutputStream();
            // Returns signerA's existing signature; the algorithm identifier is fixed rather than
            // read from signerA.
            ContentSigner contentSignerA = new DummyContentSigner(new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A), baosSigA, signerA.getSignature());
            List<X509Certificate> certChainA = new LinkedList<X509Certificate>();
            // Takes every certificate in A; the signer certificate is the one that the signer's
            // identifier names, whatever the store order.
            Collection<X509CertificateHolder> certsA = certStoreA.getMatches(null);
            for (Iterator<X509CertificateHolder> certItA = certsA.iterator(); certItA.hasNext(); ) {
                X509CertificateHolder holderA = certItA.next();
                X509Certificate cerA = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holderA);
                certChainA.add(cerA);
            }
            // The signer certificate is found by SID, and NoSuchElementException is thrown if A's
            // store lacks it.
            gen.addSignerInfoGenerator(signerInfoGeneratorBuilderA.build(contentSignerA, (X509CertificateHolder) certStoreA.getMatches(signerA.getSID()).iterator().next()));
            // The whole certificate store of A is added once for each signer of A.
            gen.addCertificates(new JcaCertStore(certChainA));
        }

        CMSSignedData sdB = new CMSSignedData(pkcs7B);
        Store certStoreB = sdB.getCertificates();
        SignerInformationStore signersB = sdB.getSignerInfos();
        Collection cB = signersB.getSigners();
        // B is handled the same way as A, but only its signers and certificates reach the result.
        for (Iterator itB = cB.iterator(); itB.hasNext(); ) {
            final SignerInformation signerB = (SignerInformation) itB.next();
            byte[] signerDigestB = new byte[32];
            final AttributeTable signedAttributesB = signerB.getSignedAttributes();
            if (signedAttributesB != null) {
                Attribute messageDigestAttrB = signedAttributesB.get(CMSAttributes.messageDigest);
                if (messageDigestAttrB != null && messageDigestAttrB.getAttrValues().getObjects().hasMoreElements()) {
                    signerDigestB = ((ASN1OctetString) messageDigestAttrB.getAttrValues().getObjectAt(0).toASN1Primitive()).getOctets();

                }
            }
            // As for A, a signer without a messageDigest still adds its default entry.
            allHashes.add(signerDigestB);
            ByteArrayOutputStream baosDigB = new ByteArrayOutputStream();

            DigestCalculatorProvider digProviderB = new DummyDigestCalculatorProvider(baosDigB, signerDigestB);
            JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilderB = new JcaSignerInfoGeneratorBuilder(digProviderB);

            signerInfoGeneratorBuilderB.setSignedAttributeGenerator(new CMSAttributeTableGenerator() {

                @Override
                public AttributeTable getAttributes(Map parameters) throws CMSAttributeTableGenerationException {
                    try {
                        return signedAttributesB;
                    } catch (Throwable t) {
                        throw new CMSAttributeTableGenerationException(t.getMessage());
                    }
                }
            });
            final AttributeTable unsinedAttributesB = signerB.getUnsignedAttributes();
            if (unsinedAttributesB != null) {

                signerInfoGeneratorBuilderB.setUnsignedAttributeGenerator(new CMSAttributeTableGenerator() {
                    @Override
                    public AttributeTable getAttributes(Map parameters) throws CMSAttributeTableGenerationException {
                        try {
                            return unsinedAttributesB;
                        } catch (Throwable t) {
                            throw new CMSAttributeTableGenerationException(t.getMessage());
                        }
                    }
                });

            }
            ByteArrayOutputStream baosSigB = new ByteArrayOutputStream();
            // Reuses signerB's existing signature under the same fixed algorithm identifier.
            ContentSigner contentSignerB = new DummyContentSigner(new AlgorithmIdentifier(YTObjectIdentifiers.uzdst_signature_1092_2009_alg_2_with_1106_2009_alg_2_param_A), baosSigB, signerB.getSignature());
            List<X509Certificate> certChainB = new LinkedList<X509Certificate>();
            Collection<X509CertificateHolder> certsB = certStoreB.getMatches(null);
            for (Iterator<X509CertificateHolder> certItB = certsB.iterator(); certItB.hasNext(); ) {
                X509CertificateHolder holderB = certItB.next();
                X509Certificate cerB = new JcaX509CertificateConverter().setProvider(provider).getCertificate(holderB);
                certChainB.add(cerB);
            }
            // NoSuchElementException if B's store has no certificate matching signerB's SID.
            gen.addSignerInfoGenerator(signerInfoGeneratorBuilderB.build(contentSignerB, (X509CertificateHolder) certStoreB.getMatches(signerB.getSID()).iterator().next()));
            gen.addCertificates(new JcaCertStore(certChainB));
        }
        // Counts signers across both inputs: one in A and one in B gives 2 and passes, two in A
        // and one in B gives 3 and is rejected; the check does not require one signer per input.
        if (allHashes.size() != 2)
            throw new IllegalArgumentException("MessageDigest not found");

        // Every entry must equal the first; entry 0 is compared with itself, which always passes.
        for (Iterator<byte[]> it = allHashes.iterator(); it.hasNext(); ) {
            byte[] next = it.next();
            if (!Arrays.areEqual(allHashes.get(0), next))
                throw new IllegalArgumentException("MessageDigests are not the same");

        }
        // True encapsulates doc, so the result is attached; each signer info is rebuilt from its
        // original attributes and signature rather than signed again.
        CMSSignedData sdjoined = gen.generate(array, true);
        return sdjoined.getEncoded();
    }
}

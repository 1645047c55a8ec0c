/*
 * Tests Pkcs7 through Application's loaded instance, with documents that StandIn signs in attached
 * or detached mode. Two signers from the trust store's PKI are issued once in setUp and shared;
 * makeAttached turns a detached signature into an attached, time-stamped document through
 * makePkcs7Attached, and the signers array of verifyPkcs7 is what most tests inspect. Failure
 * counts are read from the default Prometheus registry under the node label Application.NODENAME,
 * the same collector the plugin updates.
 */
package uz.yt.eimzo.dsv.server.plugin.pkcs7.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.prometheus.client.CollectorRegistry;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;
import uz.yt.eimzo.dsv.server.Application;
import uz.yt.eimzo.dsv.server.ServerFixture;

/**
 * Pkcs7 as Application joins it, with documents from the stand-in signing client.
 */
public class Pkcs7Test {

    /**
     * DATA ends in 0001 so that one test can swap it for 0002, same length, inside the encoded
     * document.
     */
    private static final byte[] DATA = "document content 0001".getBytes(StandardCharsets.UTF_8);
    private static final String DATA_B64 = Base64.toBase64String(DATA);
    private static Pkcs7 pkcs7;
    private static ServerFixture.Signer signerA;
    private static ServerFixture.Signer signerB;

    @BeforeClass
    public static void setUp() throws Exception {
        // plugin() starts Application and initialises the PKI before the two signers are issued
        // from it.
        pkcs7 = ServerFixture.plugin(Pkcs7.class);
        signerA = ServerFixture.newSigner(ServerFixture.PKI);
        signerB = ServerFixture.newSigner(ServerFixture.PKI);
    }

    /**
     * mode both names the data file and selects attached or detached signing; StandIn writes the
     * result beside the data file with .p7s appended.
     */
    static String sign(ServerFixture.Signer signer, byte[] data, String mode) throws Exception {
        File file = ServerFixture.write(signer.key.getParentFile(), mode + ".txt", data);
        StandIn.sign(signer.key, signer.cert, file, mode);
        return Base64.toBase64String(Files.readAllBytes(new File(file.getPath() + ".p7s").toPath()));
    }

    /**
     * Joins DATA with a detached signature of it; the pkcs7B64 field of the answer is the attached
     * document.
     */
    static String makeAttached(ServerFixture.Signer signer) throws Exception {
        return ServerFixture.json(pkcs7.makePkcs7Attached(DATA_B64, sign(signer, DATA, "detached"))).get("pkcs7B64").getAsString();
    }

    /** The document with the CA's certificate listed before the signer's. */
    static String caFirst(String pkcs7B64) throws Exception {
        // Rebuilds the document with ca.cer ahead of the certificates it already holds, keeping
        // content and signers; getMatches(null) yields every certificate in the store, and the
        // null arguments leave no CRLs or attribute certificates.
        CMSSignedData signed = new CMSSignedData(Base64.decode(pkcs7B64));
        List<X509CertificateHolder> certificates = new ArrayList<>();
        certificates.add(new X509CertificateHolder(Files.readAllBytes(new File(ServerFixture.PKI, "ca.cer").toPath())));
        certificates.addAll(signed.getCertificates().getMatches(null));
        return Base64.toBase64String(CMSSignedData.replaceCertificatesAndCRLs(signed, new CollectionStore<>(certificates), null, null).getEncoded());
    }

    /**
     * Asserts success before taking pkcs7Info.signers, so a failed answer shows its JSON instead
     * of a null pointer.
     */
    static JsonArray signers(String answer) {
        JsonObject json = ServerFixture.json(answer);
        assertTrue(answer, json.get("success").getAsBoolean());
        return json.getAsJsonObject("pkcs7Info").getAsJsonArray("signers");
    }

    @Test
    public void makeAttachedEmbedsDataAndTimeStampsTheSigner() throws Exception {
        CMSSignedData attached = new CMSSignedData(Base64.decode(makeAttached(signerA)));
        // The embedded content must be DATA, the signer must verify with signerA's certificate,
        // and the unsigned time stamp token attribute must be present.
        assertTrue(Arrays.areEqual(DATA, (byte[]) attached.getSignedContent().getContent()));
        SignerInformation signer = attached.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC")
                .build(ServerFixture.certificate(signerA.cert))));
        assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));

        // Data the detached signature doesn't cover is refused, and the reason names the digest
        // mismatch.
        JsonObject uncovered = ServerFixture.json(pkcs7.makePkcs7Attached(Base64.toBase64String("other".getBytes()), sign(signerA, DATA, "detached")));
        assertFalse(uncovered.get("success").getAsBoolean());
        assertTrue(uncovered.get("reason").getAsString().contains("does not match signerInfo digest"));
    }

    @Test
    public void verifyReportsTheTimeStampedSigner() throws Exception {
        JsonObject info = ServerFixture.json(pkcs7.verifyPkcs7(makeAttached(signerA))).getAsJsonObject("pkcs7Info");
        // documentBase64 must equal DATA_B64; serialNumber is hex as BigInteger.toString(16)
        // writes it.
        assertEquals(DATA_B64, info.get("documentBase64").getAsString());
        JsonObject signer = info.getAsJsonArray("signers").get(0).getAsJsonObject();
        assertEquals(signerA.serial.toString(16), signer.getAsJsonObject("certificate").get("serialNumber").getAsString());
        assertEquals("CN=Stand-in CA,O=Stand-in,C=UZ", signer.getAsJsonObject("certificate").get("issuerName").getAsString());
        for (String flag : new String[]{"signatureVerified", "certificateVerified", "timeStampVerified", "statusValid"}) {
            assertTrue(signer.toString(), signer.get(flag).getAsBoolean());
        }
        // timeStampTime is written as year.month.day then hours:minutes:seconds, all digits.
        assertTrue(signer.get("timeStampTime").getAsString().matches("\\d{4}\\.\\d{2}\\.\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void verifyReportsRevokedSignerNoTokenAndAlteredContent() throws Exception {
        ServerFixture.Signer revoked = ServerFixture.newSigner(ServerFixture.PKI);
        // The document is stamped before revocation and verified after it, so only the status
        // check fails, with an exception starting Certificate revoked.
        String stamped = makeAttached(revoked);
        StandIn.revoke(ServerFixture.PKI, revoked.serial);
        JsonObject signer = signers(pkcs7.verifyPkcs7(stamped)).get(0).getAsJsonObject();
        assertFalse(signer.get("statusValid").getAsBoolean());
        assertTrue(signer.get("exception").getAsString().startsWith("Certificate revoked"));

        // An attached document straight from StandIn carries no time stamp token, so
        // timeStampVerified is false with that exact exception.
        String plain = sign(signerA, DATA, "attached");
        signer = signers(pkcs7.verifyPkcs7(plain)).get(0).getAsJsonObject();
        assertFalse(signer.get("timeStampVerified").getAsBoolean());
        assertEquals("Signature has no time stamp token", signer.get("exception").getAsString());

        // ISO-8859-1 maps each byte to one char and back unchanged, so the replace alters only the
        // content bytes 0001 to 0002 at the same length, and the signature no longer matches.
        String altered = new String(Base64.decode(plain), StandardCharsets.ISO_8859_1).replace("content 0001", "content 0002");
        signer = signers(pkcs7.verifyPkcs7(Base64.toBase64String(altered.getBytes(StandardCharsets.ISO_8859_1)))).get(0).getAsJsonObject();
        assertFalse(signer.get("signatureVerified").getAsBoolean());
    }

    @Test
    public void verifyOfNoPkcs7FailsAndIsCounted() throws Exception {
        // The counter is read before and after; a Base64 value that isn't PKCS#7 must fail the
        // call and add exactly one.
        double before = failures();
        JsonObject answer = ServerFixture.json(pkcs7.verifyPkcs7(Base64.toBase64String("no pkcs7".getBytes())));
        assertFalse(answer.get("success").getAsBoolean());
        assertEquals(before + 1, failures(), 0);
    }

    @Test
    public void verifyDetachedChecksTheGivenData() throws Exception {
        // The detached signature is checked against data given separately; other data gives
        // signatureVerified false rather than a failed answer.
        String detached = sign(signerA, DATA, "detached");
        JsonObject signer = signers(pkcs7.verifyPkcs7Detached(DATA_B64, detached)).get(0).getAsJsonObject();
        assertTrue(signer.get("signatureVerified").getAsBoolean());
        assertTrue(signer.get("statusValid").getAsBoolean());
        signer = signers(pkcs7.verifyPkcs7Detached(Base64.toBase64String("other".getBytes()), detached)).get(0).getAsJsonObject();
        assertFalse(signer.get("signatureVerified").getAsBoolean());
    }

    @Test
    public void joinGivesOneDocumentWithBothSigners() throws Exception {
        String a = sign(signerA, DATA, "attached");
        String b = sign(signerB, DATA, "attached");
        // Each pair is joined and verified: once as signed, once with the CA certificate placed
        // ahead of each signer's in the certificate list.
        for (String[] pair : new String[][]{{a, b}, {caFirst(a), caFirst(b)}}) {
            JsonObject joined = ServerFixture.json(pkcs7.join2Pkcs7Attached(pair[0], pair[1]));
            JsonArray signers = signers(pkcs7.verifyPkcs7(joined.get("pkcs7B64").getAsString()));
            assertEquals(2, signers.size());
            for (int i = 0; i < 2; i++) {
                assertTrue(signers.get(i).toString(), signers.get(i).getAsJsonObject().get("signatureVerified").getAsBoolean());
            }
        }

        // Documents over different content can't be joined; the reason names the differing message
        // digests.
        JsonObject different = ServerFixture.json(pkcs7.join2Pkcs7Attached(a, sign(signerB, "other".getBytes(), "attached")));
        assertEquals("MessageDigests are not the same", different.get("reason").getAsString());
    }

    @Test
    public void createIsRefusedAndEmptyArgumentsFail() throws Exception {
        // createPkcs7 answers with className Внимание rather than creating anything; a blank,
        // empty or null argument to the other calls is refused with that argument's name.
        assertEquals("Внимание", ServerFixture.json(pkcs7.createPkcs7(DATA, null)).get("className").getAsString());
        assertEquals("Аргумент 'pkcs7B64' не определен", ServerFixture.json(pkcs7.verifyPkcs7(" ")).get("reason").getAsString());
        assertEquals("Аргумент 'dataB64' не определен", ServerFixture.json(pkcs7.verifyPkcs7Detached("", "x")).get("reason").getAsString());
        assertEquals("Аргумент 'pkcs7DetachedB64' не определен", ServerFixture.json(pkcs7.makePkcs7Attached("x", null)).get("reason").getAsString());
        assertEquals("Аргумент 'pkcs7AttachedB64B' не определен", ServerFixture.json(pkcs7.join2Pkcs7Attached("x", "")).get("reason").getAsString());
    }

    /**
     * The labelled sample is absent until the counter's first increment, so null counts as 0.
     */
    private static double failures() {
        Double value = CollectorRegistry.defaultRegistry.getSampleValue("pkcs7_verify_fail_count_total",
                new String[]{"node"}, new String[]{Application.NODENAME});
        return value == null ? 0 : value;
    }
}

/*
 * Tests TsaProxy's time stamp request against the StandIn time stamp service: the token must cover
 * the GOST 3411 digest of the signature bytes and verify with tsa.cer, and a stopped service must
 * give a failure answer and raise the failure counter by one.
 */
package uz.yt.eimzo.dsv.server.plugin.tsaproxy.v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import com.google.gson.JsonObject;

import io.prometheus.client.CollectorRegistry;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import uz.yt.eimzo.dsv.server.Application;
import uz.yt.eimzo.dsv.server.ServerFixture;

/**
 * TsaProxy as Application joins it, against the stand-in time stamp service.
 */
public class TsaProxyTest {

    /**
     * Hex of the signature sent for stamping; the digest is taken of its decoded bytes, not of the
     * hex text.
     */
    private static final String SIGNATURE_HEX = "0123456789abcdef";

    @Test
    public void tokenCoversTheSignatureAndVerifies() throws Exception {
        TsaProxy tsaProxy = ServerFixture.plugin(TsaProxy.class);
        JsonObject answer = ServerFixture.json(tsaProxy.getTimeStampTokenForSignature(SIGNATURE_HEX));
        TimeStampToken token = new TimeStampToken(new CMSSignedData(Base64.decode(answer.get("timeStampTokenB64").getAsString())));
        // The token's message imprint must equal GOST 3411 of the decoded signature bytes.
        assertArrayEquals(MessageDigest.getInstance("GOST3411", "BC").digest(Hex.decode(SIGNATURE_HEX)),
                token.getTimeStampInfo().getMessageImprintDigest());
        X509CertificateHolder tsa = new X509CertificateHolder(Files.readAllBytes(new File(ServerFixture.PKI, "tsa.cer").toPath()));
        // validate throws, failing the test, unless the token's signature verifies with the
        // certificate in tsa.cer.
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(tsa));
    }

    @Test
    public void serviceDownAnswersFailureAndCountsIt() throws Exception {
        TsaProxy tsaProxy = ServerFixture.plugin(TsaProxy.class);
        double before = failures();
        // Stopping the shared HttpServer makes the proxy's request fail; the finally block starts
        // a new one on the same port so later tests still have the services.
        ServerFixture.stopStandIn();
        try {
            JsonObject answer = ServerFixture.json(tsaProxy.getTimeStampTokenForSignature(SIGNATURE_HEX));
            assertFalse(answer.get("success").getAsBoolean());
            // The reason must name the address the proxy tried to reach.
            assertTrue(answer.get("reason").getAsString().contains("127.0.0.1:" + ServerFixture.STANDIN_PORT));
        } finally {
            ServerFixture.startStandIn();
        }
        // Checked after the restart, so a failed count leaves no other test without the services.
        assertEquals(before + 1, failures(), 0);
    }

    private static double failures() {
        // Reads the failure counter under the node label; null before the first failure counts as
        // 0.
        Double value = CollectorRegistry.defaultRegistry.getSampleValue("tst_for_signature_fail_count_total",
                new String[]{"node"}, new String[]{Application.NODENAME});
        return value == null ? 0 : value;
    }
}

/*
 * Runs Application's command-line options in child JVMs through ServerFixture.run or start, each
 * in a fresh folder, and checks what they print and write: help text, plugin API listing, key and
 * request generation with -g, key store assembly with -y, startup with -p, and the environment
 * checks. Tests that call ServerFixture.application first share one in-process Application, its
 * metrics endpoint and the StandIn services it relies on, so the OCSP and responder checks all go
 * through that single instance. Child runs merge stderr into stdout, so exception class names and
 * error messages appear in the returned text.
 */
package uz.yt.eimzo.dsv.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static uz.yt.eimzo.dsv.server.ServerFixture.PASSWORD;
import static uz.yt.eimzo.dsv.server.ServerFixture.PKI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;

import standin.StandIn;
import uz.yt.cams.pki.dto.CertificateIdInfo;

/**
 * The command-line jobs of Application, each in a child JVM, and its status calls on the server of
 * the test run.
 */
public class ApplicationTest {

    @Test
    public void helpPrintsOptionsAndEnvironmentVariables() throws Exception {
        // run waits for the child to exit and returns everything it printed, so the assertions see
        // the whole help text; a null env leaves the inherited environment unchanged.
        String out = ServerFixture.run(ServerFixture.newFolder("help"), null, "-h");
        assertTrue(out, out.contains("-y,--ytks <password>"));
        assertTrue(out, out.contains("TRUSTSTORE_FILE"));
    }

    @Test
    public void apiDocListsAllPlugins() throws Exception {
        // The three checks pick one line each for the CryptoAuth plugin heading, a Pkcs7 method
        // signature and the tsaproxy web context, so each plugin must appear in the listing.
        String out = ServerFixture.run(ServerFixture.newFolder("apidoc"), null, "-a");
        assertTrue(out, out.contains("Плагин: CryptoAuth"));
        assertTrue(out, out.contains("String join2Pkcs7Attached(String pkcs7AttachedB64A, String pkcs7AttachedB64B);"));
        assertTrue(out, out.contains("Веб-контекст: /dsvs/tsaproxy/v1"));
    }

    @Test
    public void genKeyWritesKeyAndRequestThatVerifies() throws Exception {
        File dir = ServerFixture.newFolder("genkey");
        // The request in 0.p10 must verify with the public key it carries, which ties the written
        // request to a working key pair; 0.key is only checked for being non-empty.
        ServerFixture.run(dir, null, "-g", "ECGOST3410");
        assertTrue(new File(dir, "0.key").length() > 0);
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Files.readAllBytes(new File(dir, "0.p10").toPath()));
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(request.getSubjectPublicKeyInfo())));

        // An unknown algorithm name must print the exception and leave the new folder empty, so a
        // failed -g writes no partial files.
        File unknown = ServerFixture.newFolder("genkey-unknown");
        String out = ServerFixture.run(unknown, null, "-g", "NO-SUCH-ALG");
        assertTrue(out, out.contains("NoSuchAlgorithmException"));
        assertEquals(0, unknown.list().length);
    }

    @Test
    public void ytksHoldsKeyAndChain() throws Exception {
        // application() comes first because it initialises the PKI folder with StandIn and starts
        // its services, which newSigner needs to have a certificate issued.
        ServerFixture.application();
        ServerFixture.Signer signer = ServerFixture.newSigner(PKI);
        File dir = signer.key.getParentFile();
        ServerFixture.run(dir, null, "-y", "keypass");
        // The test expects a PKCS12 file named 0.ytks, opened through the BC provider, with the
        // key under alias "default" protected by the same password as the store.
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
        try (InputStream is = new FileInputStream(new File(dir, "0.ytks"))) {
            keyStore.load(is, "keypass".toCharArray());
        }
        // The stored private key's encoding must equal the bytes of 0.key exactly.
        assertArrayEquals(Files.readAllBytes(signer.key.toPath()),
                ((PrivateKey) keyStore.getKey("default", "keypass".toCharArray())).getEncoded());
        Certificate[] chain = keyStore.getCertificateChain("default");
        // Chain order is leaf, issuing CA, root: chain[i] is compared with files[i], so a chain
        // stored in any other order fails here.
        String[] files = {"0.cer", "ca.cer", "root.cer"};
        for (int i = 0; i < files.length; i++) {
            assertArrayEquals(files[i], Files.readAllBytes(new File(dir, files[i]).toPath()), chain[i].getEncoded());
        }
    }

    @Test
    public void ytksRefusesForeignCertificateAndMissingFiles() throws Exception {
        ServerFixture.application();
        File dir = ServerFixture.newSigner(PKI).key.getParentFile();
        // Overwrites 0.cer with the certificate of a second, unrelated signer, so the key and
        // certificate in the folder no longer pair.
        Files.copy(ServerFixture.newSigner(PKI).cert.toPath(), new File(dir, "0.cer").toPath(), StandardCopyOption.REPLACE_EXISTING);
        String out = ServerFixture.run(dir, null, "-y", "keypass");
        assertTrue(out, out.contains("Сертификат не соответствует закрытому ключу."));
        assertFalse(new File(dir, "0.ytks").exists());

        // With ca.cer removed the run must name the missing file and still leave no 0.ytks behind.
        new File(dir, "ca.cer").delete();
        out = ServerFixture.run(dir, null, "-y", "keypass");
        assertTrue(out, out.contains("Файл ca.cer не найден."));
        assertFalse(new File(dir, "0.ytks").exists());
    }

    @Test
    public void startPrintsLicenceAndPublishesEachWsdl() throws Exception {
        ServerFixture.application();
        // start returns while the child is still running; the finally block destroys it whatever
        // the assertions do, so the server process doesn't outlive the test.
        Process process = ServerFixture.start(ServerFixture.newFolder("start"), null, "-p", "18183");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String first = reader.readLine();
            // The licence heading must be the very first line printed, before any endpoint
            // address.
            assertEquals("ЛИЦЕНЗИОННОЕ СОГЛАШЕНИЕ", first);
            List<String> urls = new ArrayList<>();
            // Reads until three lines end in ?wsdl; readLine gives null once the child's output
            // ends, and without the null check the loop would spin forever on a child that died
            // early.
            while (urls.size() < 3) {
                String line = reader.readLine();
                assertNotNull("ended before three endpoints were published", line);
                if (line.endsWith("?wsdl")) {
                    urls.add(line);
                }
            }
            // Sorting makes the check independent of the order the endpoints were printed in; the
            // cryptoauth address sorts first.
            Collections.sort(urls);
            assertEquals("http://127.0.0.1:18183/dsvs/cryptoauth/v1?wsdl", urls.get(0));
            for (String url : urls) {
                // Each published address must answer with a WSDL document over plain HTTP.
                String wsdl = new String(ServerFixture.readAll(new URL(url).openStream()), StandardCharsets.UTF_8);
                assertTrue(wsdl, wsdl.contains("<definitions"));
            }
        } finally {
            process.destroy();
        }
    }

    @Test
    public void startRefusesMissingOrMalformedEnvironment() throws Exception {
        Map<String, String> env = new HashMap<>();
        // A null value makes ServerFixture.start remove TRUSTSTORE_FILE from the child's
        // environment rather than set it.
        env.put("TRUSTSTORE_FILE", null);
        String out = ServerFixture.run(ServerFixture.newFolder("noenv"), env, "-p", "18184");
        assertTrue(out, out.contains("Переменная окружения TRUSTSTORE_FILE не определена."));
        // No ?wsdl line in the output means no endpoint was published after the check failed.
        assertFalse(out, out.contains("?wsdl"));

        // Clearing the map lets the second child inherit TRUSTSTORE_FILE again, so only TSA_URL,
        // set to a value that isn't a URL, is wrong.
        env.clear();
        env.put("TSA_URL", "no-url");
        out = ServerFixture.run(ServerFixture.newFolder("badenv"), env, "-p", "18184");
        assertTrue(out, out.contains("Переменная окружения TSA_URL имеет несоответствующее значение."));
    }

    @Test
    public void metricsServeThePluginsRegistry() throws Exception {
        ServerFixture.application();
        // Port 18182 is the one ServerFixture passes with -m; the three names belong to collectors
        // the plugins register in the default registry.
        String metrics = new String(ServerFixture.readAll(new URL("http://127.0.0.1:18182/metrics").openStream()), StandardCharsets.UTF_8);
        assertTrue(metrics.contains("pkcs7_verify_seconds"));
        assertTrue(metrics.contains("tst_for_signature_seconds"));
        assertTrue(metrics.contains("pkcs7_join_attacheds_fail_count"));
    }

    @Test
    public void statusCallsAskTheOcspResponder() throws Exception {
        // check(CertificateIdInfo) records the result on the object it is given, read back through
        // isStatusValid and getException.
        Application application = ServerFixture.application();
        X509Certificate ca = ServerFixture.certificate(new File(PKI, "ca.cer"));
        ServerFixture.Signer signer = ServerFixture.newSigner(PKI);
        CertificateIdInfo good = new CertificateIdInfo(ca, ServerFixture.certificate(signer.cert));
        application.check(good);
        assertTrue(good.isStatusValid());

        // The certificate in tsa.cer must come back with status not valid and an exception
        // recorded.
        CertificateIdInfo legacy = new CertificateIdInfo(ca, ServerFixture.certificate(new File(PKI, "tsa.cer")));
        application.check(legacy);
        assertFalse(legacy.isStatusValid());
        assertNotNull(legacy.getException());

        // After the signer's serial is revoked, one OCSP request for two serials goes straight to
        // the StandIn responder; the test expects answers in request order, so [0] is the revoked
        // signer and [1] is serial 10, reported good.
        StandIn.revoke(PKI, signer.serial);
        BasicOCSPResp resp = application.check(new JcaX509CertificateHolder(ca), new BigInteger[]{signer.serial, BigInteger.TEN},
                "http://127.0.0.1:" + ServerFixture.STANDIN_PORT + "/ocsp");
        assertEquals(signer.serial, resp.getResponses()[0].getCertID().getSerialNumber());
        assertTrue(resp.getResponses()[0].getCertStatus() instanceof RevokedStatus);
        assertEquals(CertificateStatus.GOOD, resp.getResponses()[1].getCertStatus());
        // A new CertificateIdInfo for the same certificate, checked through the list overload, now
        // sees the revocation.
        CertificateIdInfo revoked = new CertificateIdInfo(ca, ServerFixture.certificate(signer.cert));
        application.check(Collections.singletonList(revoked));
        assertFalse(revoked.isStatusValid());
    }

    @Test
    public void verifyResponderTrustsOnlyChainsToTheTrustStore() throws Exception {
        Application application = ServerFixture.application();
        // A certificate issued by the CA of the trust store's PKI must be accepted as a responder.
        assertTrue(application.verifyResponder(ServerFixture.certificate(ServerFixture.newSigner(PKI).cert)));
        // A second PKI set up in its own folder has a CA that doesn't chain to the trust store, so
        // its certificate is refused; a null certificate is refused too rather than throwing.
        File stranger = ServerFixture.newFolder("stranger-pki");
        StandIn.init(stranger, PASSWORD);
        assertFalse(application.verifyResponder(ServerFixture.certificate(new File(stranger, "ca.cer"))));
        assertFalse(application.verifyResponder(null));
    }
}

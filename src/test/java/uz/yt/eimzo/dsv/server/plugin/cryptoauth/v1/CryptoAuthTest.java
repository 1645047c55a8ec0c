/*
 * Tests CryptoAuth through the instance Application loaded, by direct calls and once over SOAP on
 * port 18181. setUp fetches the plugin, which also starts the shared server and StandIn services,
 * then issues one signer and signs TEXT with it; most tests share that signature and certificate.
 * Each call answers with a JSON string, parsed by ServerFixture.json, holding either result fields
 * or success false with a reason or className.
 */
package uz.yt.eimzo.dsv.server.plugin.cryptoauth.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import com.google.gson.JsonObject;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;
import uz.yt.eimzo.dsv.server.ServerFixture;

/**
 * CryptoAuth as Application joins it, against the stand-in OCSP responder.
 */
public class CryptoAuthTest {

    /**
     * TEXT is the data every signature here covers; sign writes it into each signer's folder as
     * text.txt.
     */
    private static final byte[] TEXT = "text to sign".getBytes(StandardCharsets.UTF_8);
    private static CryptoAuth cryptoAuth;
    private static ServerFixture.Signer signer;
    private static String signatureHex;

    @BeforeClass
    public static void setUp() throws Exception {
        // plugin() must run before newSigner, because it starts Application and initialises the
        // PKI that issues the signer's certificate.
        cryptoAuth = ServerFixture.plugin(CryptoAuth.class);
        signer = ServerFixture.newSigner(ServerFixture.PKI);
        signatureHex = sign(signer);
    }

    /**
     * Writes TEXT into the signer's folder and returns what StandIn.sign gives in raw mode, used
     * here as the signature in hex.
     */
    static String sign(ServerFixture.Signer signer) throws Exception {
        File text = ServerFixture.write(signer.key.getParentFile(), "text.txt", TEXT);
        return StandIn.sign(signer.key, signer.cert, text, "raw");
    }

    /**
     * The certificate file's bytes as Base64, the form passed as the last argument of
     * verifySignature and verifyDigest.
     */
    static String certB64(ServerFixture.Signer signer) throws Exception {
        return Base64.toBase64String(Files.readAllBytes(signer.cert.toPath()));
    }

    @Test
    public void getDigestOverSoapAnswersGost3411() throws Exception {
        // A hand-written SOAP envelope posted to the published endpoint; its namespace is the
        // plugin's package name reversed, and the JSON answer comes back inside the SOAP reply,
        // hence the substring check.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18181/dsvs/cryptoauth/v1").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.getOutputStream().write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + "<ns:getDigest xmlns:ns=\"http://v1.cryptoauth.plugin.server.dsv.eimzo.yt.uz/\"><dataB64>"
                + Base64.toBase64String(TEXT) + "</dataB64></ns:getDigest></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
        String answer = new String(ServerFixture.readAll(connection.getInputStream()), StandardCharsets.UTF_8);
        // The expected digest is GOST 3411 over the raw TEXT bytes, in the lower-case hex that
        // Hex.toHexString writes.
        String digest = Hex.toHexString(MessageDigest.getInstance("GOST3411", "BC").digest(TEXT));
        assertTrue(answer, answer.contains("\"digestHex\": \"" + digest + "\""));

        // An empty Base64 argument is refused as an undefined dataB64 rather than digested as
        // empty data.
        JsonObject empty = ServerFixture.json(cryptoAuth.getDigest(""));
        assertFalse(empty.get("success").getAsBoolean());
        assertEquals("Аргумент 'dataB64' не определен", empty.get("reason").getAsString());
    }

    @Test
    public void verifySignatureChecksTextSignatureAndStatus() throws Exception {
        // verified covers the signature over the data, certificateActive the OCSP status of a
        // freshly issued certificate; the serial is compared in hex without leading zeros, as
        // BigInteger.toString(16) writes it.
        JsonObject answer = ServerFixture.json(cryptoAuth.verifySignature(Base64.toBase64String(TEXT), signatureHex, certB64(signer)));
        assertTrue(answer.toString(), answer.get("verified").getAsBoolean());
        assertTrue(answer.get("certificateActive").getAsBoolean());
        assertEquals(signer.serial.toString(16), answer.getAsJsonObject("certificateInfo").get("serialNumberHex").getAsString());
        assertEquals("CN=Certificate requestor,C=UZ", answer.getAsJsonObject("certificateInfo").get("subjectName").getAsString());

        // The same signature and certificate over other text must give verified false, not a
        // failed answer.
        answer = ServerFixture.json(cryptoAuth.verifySignature(Base64.toBase64String("other text".getBytes()), signatureHex, certB64(signer)));
        assertFalse(answer.get("verified").getAsBoolean());
    }

    @Test
    public void verifyDigestChecksTheDigestFromGetDigest() throws Exception {
        // The digestHex from getDigest is passed back unchanged, so verifyDigest must accept the
        // exact form getDigest produces.
        String digest = ServerFixture.json(cryptoAuth.getDigest(Base64.toBase64String(TEXT))).get("digestHex").getAsString();
        assertTrue(ServerFixture.json(cryptoAuth.verifyDigest(digest, signatureHex, certB64(signer))).get("verified").getAsBoolean());
        // Replaces only the 64th hex character, keeping the length: a digest ending in 0 gets 1,
        // any other ends in 0. This relies on the GOST 3411 digest being 32 bytes, 64 hex
        // characters.
        String other = digest.substring(0, 63) + (digest.endsWith("0") ? "1" : "0");
        assertFalse(ServerFixture.json(cryptoAuth.verifyDigest(other, signatureHex, certB64(signer))).get("verified").getAsBoolean());
    }

    @Test
    public void badSignatureIsNotVerifiedOrFails() throws Exception {
        String digest = ServerFixture.json(cryptoAuth.getDigest(Base64.toBase64String(TEXT))).get("digestHex").getAsString();
        // Flipping the first hex digit keeps the length, so verification runs and answers false;
        // dropping the first two hex digits removes a byte, and that malformed signature fails
        // with a SignatureException.
        String flipped = (signatureHex.startsWith("0") ? "1" : "0") + signatureHex.substring(1);
        assertFalse(ServerFixture.json(cryptoAuth.verifyDigest(digest, flipped, certB64(signer))).get("verified").getAsBoolean());
        JsonObject shortSignature = ServerFixture.json(cryptoAuth.verifyDigest(digest, signatureHex.substring(2), certB64(signer)));
        assertFalse(shortSignature.get("success").getAsBoolean());
        assertEquals("SignatureException", shortSignature.get("className").getAsString());
    }

    @Test
    public void revokedCertificateIsNotActive() throws Exception {
        // A second signer is issued and revoked before the call, so its signature still verifies
        // while the certificate is reported inactive.
        ServerFixture.Signer revoked = ServerFixture.newSigner(ServerFixture.PKI);
        StandIn.revoke(ServerFixture.PKI, revoked.serial);
        JsonObject answer = ServerFixture.json(cryptoAuth.verifySignature(Base64.toBase64String(TEXT), sign(revoked), certB64(revoked)));
        assertTrue(answer.get("verified").getAsBoolean());
        assertFalse(answer.get("certificateActive").getAsBoolean());
    }

    @Test
    public void certificateOfForeignIssuerFails() throws Exception {
        // A separate PKI in its own folder issues this signer, so its chain doesn't reach the
        // trust store and the whole call fails with the chain reason instead of returning verified
        // fields.
        File foreignPki = ServerFixture.newFolder("foreign-pki");
        StandIn.init(foreignPki, ServerFixture.PASSWORD);
        ServerFixture.Signer foreign = ServerFixture.newSigner(foreignPki);
        JsonObject answer = ServerFixture.json(cryptoAuth.verifySignature(Base64.toBase64String(TEXT), sign(foreign), certB64(foreign)));
        assertFalse(answer.get("success").getAsBoolean());
        assertEquals("Цепочка сертификатов не действительна", answer.get("reason").getAsString());
    }
}

/**
 * Stand-in for the outside hosts that can't be had here: a certification centre (issues
 * certificates), an RFC 3161 time stamp service, an RFC 6960 OCSP responder and a signing
 * client making PKCS#7 documents. GOST crypto via BouncyCastle. Not part of the server.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Hex;

public final class StandIn {
    private static final String BC = "BC";
    private static final String SIG = "GOST3411withECGOST3410";
    private static final long DAY = 24L * 3600 * 1000;

    static {
        if (Security.getProvider(BC) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private StandIn() {
    }

    /** Command line entry point; see the usage text for the commands. */
    public static void main(String[] args) throws Exception {
        String cmd = args.length > 0 ? args[0] : "";
        if (cmd.equals("init") && args.length == 3) {
            init(new File(args[1]), args[2]);
        } else if (cmd.equals("issue") && args.length == 6) {
            BigInteger serial = issue(new File(args[1]), args[2], new File(args[3]), new File(args[4]),
                    Integer.parseInt(args[5]));
            if (serial == null) {
                System.err.println("request signature does not verify");
                System.exit(1);
            }
            System.out.println(serial);
        } else if (cmd.equals("revoke") && args.length == 3) {
            revoke(new File(args[1]), new BigInteger(args[2]));
        } else if (cmd.equals("serve") && args.length == 4) {
            HttpServer s = serve(new File(args[1]), args[2], Integer.parseInt(args[3]));
            System.out.println("serving on 127.0.0.1:" + s.getAddress().getPort());
        } else if (cmd.equals("sign") && args.length == 5
                && Arrays.asList("attached", "detached", "raw").contains(args[4])) {
            String hex = sign(new File(args[1]), new File(args[2]), new File(args[3]), args[4]);
            if (hex != null) {
                System.out.println(hex);
            }
        } else {
            System.err.println("usage: StandIn init DIR PASSWORD\n"
                    + "       StandIn issue DIR PASSWORD REQUEST.p10 OUTDIR PORT\n"
                    + "       StandIn revoke DIR SERIAL\n"
                    + "       StandIn serve DIR PASSWORD PORT\n"
                    + "       StandIn sign KEY CERT FILE attached|detached|raw");
            System.exit(2);
        }
    }

    // ---- certification centre ----

    /** Creates the root, CA and TSA certificates, a trust store and a key store in the directory. */
    public static void init(File dir, String password) throws Exception {
        dir.mkdirs();
        Date from = new Date(System.currentTimeMillis() - DAY);
        Date to = new Date(from.getTime() + DAY + 3653 * DAY);
        X500Name rootName = new X500Name("CN=Stand-in Root CA, O=Stand-in, C=UZ");
        KeyPair rootKp = keyPair();
        KeyPair caKp = keyPair();
        KeyPair tsaKp = keyPair();
        int caUsage = KeyUsage.keyCertSign | KeyUsage.cRLSign;
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(rootName, BigInteger.ONE, from, to, rootName,
                rootKp.getPublic());
        caExtensions(b, rootKp.getPublic(), null, caUsage);
        X509Certificate root = sign(b, rootKp.getPrivate());
        b = new JcaX509v3CertificateBuilder(root, BigInteger.valueOf(2), from, to,
                new X500Name("CN=Stand-in CA, O=Stand-in, C=UZ"), caKp.getPublic());
        caExtensions(b, caKp.getPublic(), root, caUsage);
        X509Certificate ca = sign(b, rootKp.getPrivate());
        b = new JcaX509v3CertificateBuilder(ca, BigInteger.valueOf(3), from, to,
                new X500Name("CN=Stand-in TSA, O=Stand-in, C=UZ"), tsaKp.getPublic());
        caExtensions(b, tsaKp.getPublic(), ca, KeyUsage.digitalSignature);
        b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate tsa = sign(b, caKp.getPrivate());

        write(new File(dir, "root.cer"), root.getEncoded());
        write(new File(dir, "ca.cer"), ca.getEncoded());
        write(new File(dir, "tsa.cer"), tsa.getEncoded());
        char[] pw = password.toCharArray();
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("root", root);
        trust.setCertificateEntry("ca", ca);
        store(trust, new File(dir, "truststore.jks"), pw);
        KeyStore keys = KeyStore.getInstance("PKCS12", BC);
        keys.load(null, null);
        keys.setKeyEntry("ca", caKp.getPrivate(), pw, new X509Certificate[] {ca, root});
        keys.setKeyEntry("tsa", tsaKp.getPrivate(), pw, new X509Certificate[] {tsa, ca, root});
        store(keys, new File(dir, "keys.p12"), pw);
    }

    /** Issues an end-entity certificate; returns its serial, or null if the request's signature is bad. */
    public static BigInteger issue(File dir, String password, File request, File outDir, int port) throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(read(request));
        if (!req.isSignatureValid(
                new JcaContentVerifierProviderBuilder().setProvider(BC).build(req.getSubjectPublicKeyInfo()))) {
            return null;
        }
        KeyStore keys = loadKeys(dir, password);
        X509Certificate ca = (X509Certificate) keys.getCertificate("ca");
        PrivateKey caKey = (PrivateKey) keys.getKey("ca", password.toCharArray());
        BigInteger serial = BigInteger.valueOf(2000000000L + (new SecureRandom().nextInt() & 0x7fffffffL));
        Date from = new Date(System.currentTimeMillis() - DAY);
        Date to = new Date(from.getTime() + DAY + 731 * DAY);
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(new JcaX509CertificateHolder(ca).getSubject(),
                serial, from, to, req.getSubject(), req.getSubjectPublicKeyInfo());
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
                AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier,
                        "http://127.0.0.1:" + port + "/ocsp"))));
        b.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca));
        X509Certificate cert = sign(b, caKey);
        outDir.mkdirs();
        write(new File(outDir, "0.cer"), cert.getEncoded());
        for (String n : new String[] {"root.cer", "ca.cer"}) {
            Files.copy(new File(dir, n).toPath(), new File(outDir, n).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return serial;
    }

    /** Adds the serial to the directory's list of revoked certificates. */
    public static void revoke(File dir, BigInteger serial) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "revoked.txt"), true),
                StandardCharsets.US_ASCII)) {
            w.write(serial.toString() + "\n");
        }
    }

    // ---- time stamp service and OCSP responder ----

    /** Starts the time stamp service (/tsa) and the OCSP responder (/ocsp) on 127.0.0.1 at the port. */
    public static HttpServer serve(File dir, String password, int port) throws Exception {
        final File revoked = new File(dir, "revoked.txt");
        KeyStore keys = loadKeys(dir, password);
        char[] pw = password.toCharArray();
        X509Certificate ca = (X509Certificate) keys.getCertificate("ca");
        X509Certificate tsa = (X509Certificate) keys.getCertificate("tsa");
        final X509CertificateHolder caHolder = new JcaX509CertificateHolder(ca);
        final ContentSigner ocspSigner = new JcaContentSignerBuilder(SIG).setProvider(BC)
                .build((PrivateKey) keys.getKey("ca", pw));
        final DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
        TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC).build(SIG, (PrivateKey) keys.getKey("tsa", pw), tsa),
                digests.get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.2.3.4.1"));
        tokenGen.addCertificates(new JcaCertStore(Arrays.asList(tsa, ca)));
        final TimeStampResponseGenerator tsaGen = new TimeStampResponseGenerator(tokenGen, new HashSet<ASN1ObjectIdentifier>(
                Arrays.asList(CryptoProObjectIdentifiers.gostR3411, NISTObjectIdentifiers.id_sha256)));
        final AtomicLong tsaSerial = new AtomicLong(System.currentTimeMillis());

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                if (!path.equals("/tsa") && !path.equals("/ocsp")) {
                    reply(ex, 404, "text/plain", "not found".getBytes());
                    return;
                }
                // Both paths serve only POST, so any GET gets 405. HTTP transport for OCSP also
                // defines GET requests that carry the base64-encoded request in the URL path, and
                // a full responder accepts those.
                if (!ex.getRequestMethod().equals("POST")) {
                    reply(ex, 405, "text/plain", "POST only".getBytes());
                    return;
                }
                byte[] body = readAll(ex.getRequestBody());
                if (path.equals("/tsa")) {
                    TimeStampRequest req;
                    try {
                        req = new TimeStampRequest(body);
                    } catch (Exception e) {
                        // A request that does not parse gets HTTP 400 with plain text here. An RFC
                        // 3161 service would instead answer with a time stamp reply whose status
                        // is rejection and whose failure info is badDataFormat.
                        reply(ex, 400, "text/plain", "malformed time stamp request".getBytes());
                        return;
                    }
                    TimeStampResponse resp;
                    synchronized (tsaGen) {
                        resp = tsaGen.generate(req, BigInteger.valueOf(tsaSerial.incrementAndGet()), new Date());
                    }
                    reply(ex, 200, "application/timestamp-reply", resp.getEncoded());
                } else {
                    reply(ex, 200, "application/ocsp-response", ocsp(body, caHolder, ocspSigner, digests, revoked));
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    static byte[] ocsp(byte[] body, X509CertificateHolder caHolder, ContentSigner signer, DigestCalculatorProvider digests,
            File revokedFile) throws Exception {
        OCSPReq req;
        try {
            req = new OCSPReq(body);
        } catch (Exception e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        Set<BigInteger> revoked = new HashSet<BigInteger>();
        Date revokedAt = new Date();
        if (revokedFile.isFile()) {
            // All revoked serials share one revocation time, the last modification time of
            // revoked.txt. Each later revoke therefore moves the reported time of every serial
            // already listed.
            revokedAt = new Date(revokedFile.lastModified());
            for (String line : Files.readAllLines(revokedFile.toPath(), StandardCharsets.US_ASCII)) {
                if (!line.trim().isEmpty()) {
                    revoked.add(new BigInteger(line.trim()));
                }
            }
        }
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(caHolder.getSubject()));
        for (Req r : req.getRequestList()) {
            CertificateID id = r.getCertID();
            CertificateStatus status;
            if (!id.matchesIssuer(caHolder, digests)) {
                status = new UnknownStatus();
            } else if (revoked.contains(id.getSerialNumber())) {
                // Every revoked certificate is reported with that shared time and the reason
                // keyCompromise. An RFC 6960 responder instead gives the time at which that
                // certificate was revoked and its actual reason, if one was recorded.
                status = new RevokedStatus(revokedAt, CRLReason.keyCompromise);
            } else {
                status = CertificateStatus.GOOD;
            }
            b.addResponse(id, status);
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            b.setResponseExtensions(new Extensions(nonce));
        }
        BasicOCSPResp basic = b.build(signer, new X509CertificateHolder[] {caHolder}, new Date());
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }

    // ---- signing client ----

    /** mode attached|detached writes FILE.p7s and returns null; mode raw returns the signature as lowercase hex. */
    public static String sign(File keyFile, File certFile, File file, String mode) throws Exception {
        PrivateKey key = KeyFactory.getInstance("ECGOST3410", BC).generatePrivate(new PKCS8EncodedKeySpec(read(keyFile)));
        byte[] data = read(file);
        if (mode.equals("raw")) {
            Signature s = Signature.getInstance(SIG, BC);
            s.initSign(key);
            s.update(data);
            return Hex.toHexString(s.sign());
        }
        X509Certificate cert;
        try (InputStream in = new FileInputStream(certFile)) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(in);
        }
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(
                new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                        .build(new JcaContentSignerBuilder(SIG).setProvider(BC).build(key), cert));
        gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        CMSSignedData signed = gen.generate(new CMSProcessableByteArray(data), mode.equals("attached"));
        write(new File(file.getPath() + ".p7s"), signed.toASN1Structure().getEncoded(ASN1Encoding.DER));
        return null;
    }

    // ---- helpers ----

    static KeyPair keyPair() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("ECGOST3410", BC);
        g.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
        return g.generateKeyPair();
    }

    static void caExtensions(X509v3CertificateBuilder b, PublicKey key, X509Certificate issuer, int usage) throws Exception {
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        if (usage != KeyUsage.digitalSignature) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(key));
        if (issuer != null) {
            b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(issuer));
        }
    }

    static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
        return new JcaX509CertificateConverter().setProvider(BC)
                .getCertificate(b.build(new JcaContentSignerBuilder(SIG).setProvider(BC).build(key)));
    }

    static KeyStore loadKeys(File dir, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", BC);
        try (InputStream in = new FileInputStream(new File(dir, "keys.p12"))) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    static void store(KeyStore ks, File f, char[] pw) throws Exception {
        try (OutputStream out = new FileOutputStream(f)) {
            ks.store(out, pw);
        }
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    static void write(File f, byte[] data) throws IOException {
        Files.write(f.toPath(), data);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

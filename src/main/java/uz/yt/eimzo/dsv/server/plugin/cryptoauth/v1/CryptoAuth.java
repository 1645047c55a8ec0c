/*
 * Offers three SOAP web methods: verifying a signature over a given hash, verifying a signature
 * over Base64 text, and hashing Base64 data. Each method checks its arguments with isDefined,
 * decodes its hex or Base64 input, and does the cryptography through the provider from the
 * inherited serviceProvider. Every outcome goes back as a JSON string from the one shared Gson.
 * Missing arguments give a fail response, and exceptions are logged and turned into a JSON error
 * object, never thrown to the caller.
 */
package uz.yt.eimzo.dsv.server.plugin.cryptoauth.v1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.pki.MessageDigester;
import uz.yt.cams.pki.MessageVerifier;
import uz.yt.eimzo.dsv.server.plugin.cryptoauth.v1.json.JsonGetDigestResponse;
import uz.yt.eimzo.dsv.server.plugin.cryptoauth.v1.json.JsonVerifyDigestResponse;
import uz.yt.eimzo.dsv.server.spi.plugin.AbstractEndpointPlugin;
import uz.yt.eimzo.dsv.server.spi.plugin.annotation.Arg;
import uz.yt.eimzo.dsv.server.spi.plugin.annotation.Func;
import uz.yt.eimzo.dsv.server.spi.plugin.dto.CertificateInfo;
import uz.yt.eimzo.dsv.server.spi.plugin.dto.CertificateStatusInfo;
import uz.yt.eimzo.dsv.server.spi.plugin.exception.ProviderException;
import uz.yt.eimzo.dsv.server.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.dsv.server.spi.plugin.json.JsonRuntimeException;

/**
 * Document/literal binding. Each web method takes plain string parameters named by WebParam and
 * returns JSON text instead of a structured SOAP type.
 */
@WebService
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL)
public class CryptoAuth extends AbstractEndpointPlugin {
    private static final Logger LOG = Logger.getLogger(CryptoAuth.class.getName());

    /**
     * Built once in the constructor and shared by all calls; Gson instances are thread-safe, so
     * concurrent requests may use it.
     */
    private final Gson gson;
    /**
     * Read by the constructor after this initializer has run. A subclass that changes the field
     * afterwards does not affect the Gson already built.
     */
    protected String dateFormat = "yyyy.MM.dd HH:mm:ss";
    
    /**
     * Passed to the digester and to text signature verification. verifyDigest takes a precomputed
     * hash and does not use it.
     */
    public static final String DIGEST_ALG = "OZDST-1106-2009-2";
    
    public CryptoAuth() {
        super("CryptoAuth", "v1", "Плагин предоставляет криптографические функции хеширования и ЭЦП", "/dsvs/cryptoauth/v1");

        gson = new GsonBuilder()
                .disableHtmlEscaping()
                .setPrettyPrinting()
                .setDateFormat(dateFormat)
                .create();
    }
    
    /**
     * The response holds the verification result, the certificate's serial, subject, issuer and
     * validity dates, and its status from the status provider. A valid signature made with an
     * inactive certificate still returns a normal response.
     */
    @Func(desc = "Верификация электронной цифровой подписи хеш значения по алгоритму УзДСТ 1092:2009")
    @WebMethod
    public String verifyDigest(
            @WebParam(name = "digestHex") @Arg(name = "digestHex", desc = "Хеш значение в формате HEX") String digestHex,
            @WebParam(name = "signatureHex") @Arg(name = "signatureHex", desc = "Значение электронной цифровой подписи в формате HEX") String signatureHex,
            @WebParam(name = "signerCertB64") @Arg(name = "signerCertB64", desc = "Cертификат подписавшего лица в формате BASE64") String signerCertB64
    ) {
        // Arguments are checked in parameter order, so the fail response names only the first
        // undefined one.
        if (!isDefined(digestHex)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'digestHex' не определен"));
        }
        if (!isDefined(signatureHex)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'signatureHex' не определен"));
        }
        if (!isDefined(signerCertB64)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'signerCertB64' не определен"));
        }

        try {

            // The Base64 text must decode to certificate bytes. Parsing errors thrown by the
            // holder or the converter end in the Throwable branch.
            final X509Certificate certificate                   = new JcaX509CertificateConverter().setProvider(serviceProvider.getProvider()).getCertificate(new X509CertificateHolder(Base64.decode(signerCertB64)));
            // Status is looked up before the signature check, so a ProviderException from the
            // lookup ends the call without any signature result.
            final CertificateStatusInfo certificateInfo         = serviceProvider.getCertificateStatusInfoProvider().get(certificate);
            final PublicKey publicKey                           = certificate.getPublicKey();

            final MessageVerifier verifier                      = new MessageVerifier(serviceProvider.getProvider());
            
            // The signature goes first and the digest second. A false result means the signature
            // does not match, and it is still returned as a normal response, not an error.
            boolean vr                                       = verifier.verifyDigestSignature(publicKey, Hex.decode(signatureHex), Hex.decode(digestHex));

            // The serial becomes lowercase hex without leading zeros, so serial 255 gives "ff".
            // Subject and issuer use the getSubjectDN and getIssuerDN string form.
            CertificateInfo ci                               = new CertificateInfo(
                certificate.getSerialNumber().toString(16),
                certificate.getSubjectDN().getName(),
                certificate.getIssuerDN().getName(),
                certificate.getNotBefore(),
                certificate.getNotAfter()
                );
                    
            return gson.toJson(new JsonVerifyDigestResponse(vr, ci, certificateInfo.isActive()));

        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | ProviderException ex) {
            // Logged at SEVERE with an empty message, which keeps the stack trace. The caller sees
            // only the simple class name and message, for example SignatureException and its text.
            LOG.log(Level.SEVERE, "", ex);
            return gson.toJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()));
        } catch (Throwable t) {
            // Catches everything else, including runtime decoding failures and JVM Errors, and
            // answers with the same JSON shape.
            LOG.log(Level.SEVERE, "", t);
            return gson.toJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
        }
    }

    /**
     * Same flow as verifyDigest, except that the signed data is the Base64-decoded text, passed to
     * the verifier together with DIGEST_ALG. The result reuses the digest response type.
     */
    @Func(desc = "Верификация электронной цифровой подписи текста по алгоритму УзДСТ 1092:2009")
    @WebMethod
    public String verifySignature(
            @WebParam(name = "textB64") @Arg(name = "textB64", desc = "Текст в формате BASE64") String textB64,
            @WebParam(name = "signatureHex") @Arg(name = "signatureHex", desc = "Значение электронной цифровой подписи в формате HEX") String signatureHex,
            @WebParam(name = "signerCertB64") @Arg(name = "signerCertB64", desc = "Cертификат подписавшего лица в формате BASE64") String signerCertB64
    ) {
        if (!isDefined(textB64)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'textB64' не определен"));
        }
        if (!isDefined(signatureHex)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'signatureHex' не определен"));
        }
        if (!isDefined(signerCertB64)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'signerCertB64' не определен"));
        }

        try {

            final X509Certificate certificate                   = new JcaX509CertificateConverter().setProvider(serviceProvider.getProvider()).getCertificate(new X509CertificateHolder(Base64.decode(signerCertB64)));
            final CertificateStatusInfo certificateInfo         = serviceProvider.getCertificateStatusInfoProvider().get(certificate);
            final PublicKey publicKey                           = certificate.getPublicKey();

            final MessageVerifier verifier                      = new MessageVerifier(serviceProvider.getProvider());
            
            boolean vr                                       = verifier.verifySignature(publicKey, Hex.decode(signatureHex), Base64.decode(textB64), DIGEST_ALG);

            CertificateInfo ci                               = new CertificateInfo(
                certificate.getSerialNumber().toString(16),
                certificate.getSubjectDN().getName(),
                certificate.getIssuerDN().getName(),
                certificate.getNotBefore(),
                certificate.getNotAfter()
                );
                    
            return gson.toJson(new JsonVerifyDigestResponse(vr, ci, certificateInfo.isActive()));

        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException | ProviderException ex) {
            LOG.log(Level.SEVERE, "", ex);
            return gson.toJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "", t);
            return gson.toJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
        }
    }
    
    /**
     * Hashes the Base64-decoded dataB64 with DIGEST_ALG and returns the hash as lowercase hex.
     */
    @Func(desc = "Вычислить хеш значение по алгоритму УзДСТ 1106:2009")
    @WebMethod
    public String getDigest(
            @WebParam(name = "dataB64") @Arg(name = "dataB64", desc = "Данные в формате BASE64 для которых вычисляется хеш (предворительно декодируются)") String dataB64
    ) {
        if (!isDefined(dataB64)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'dataB64' не определен"));
        }

        try {

            final MessageDigester digester              = new MessageDigester(serviceProvider.getProvider());
            final byte[] digest                         = digester.getDigest(Base64.decode(dataB64), DIGEST_ALG);

            return gson.toJson(new JsonGetDigestResponse(Hex.toHexString(digest)));

        } catch (NoSuchAlgorithmException ex) {
            // Only NoSuchAlgorithmException is caught separately. Any other failure, such as
            // malformed Base64, falls to the Throwable branch.
            LOG.log(Level.SEVERE, "", ex);
            return gson.toJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "", t);
            return gson.toJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
        }
    }
    
}

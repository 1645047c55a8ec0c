/*
 * Exposes PKCS#7 verification, repacking and joining as a plugin endpoint that is also published
 * as a document/literal SOAP web service, each operation returning a JSON string. Every operation
 * first checks its arguments and returns a fail response if one is missing. It then decodes the
 * Base64 inputs, calls the crypto helpers reached through the inherited serviceProvider, and
 * serializes the result with one shared Gson. Each operation has its own duration histogram and
 * fail counter labeled with the node name. Successful calls record their duration, while failed
 * calls only increment the counter and are logged. Creating new signatures is not offered and
 * always answers with an error.
 */
package uz.yt.eimzo.dsv.server.plugin.pkcs7.v1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.pki.DocumentOnlineVerifier;
import uz.yt.cams.pki.DocumentVerifier;
import uz.yt.cams.pki.converter.ModelViewConverter;
import uz.yt.cams.pki.dto.Pkcs7Info;
import uz.yt.eimzo.dsv.server.Application;
import uz.yt.eimzo.dsv.server.plugin.pkcs7.v1.json.JsonPkcs7Response;
import uz.yt.eimzo.dsv.server.plugin.pkcs7.v1.json.JsonVerifyPkcs7Response;
import uz.yt.eimzo.dsv.server.plugin.pkcs7.v1.utils.Pkcs7Utils;
import uz.yt.eimzo.dsv.server.spi.plugin.AbstractEndpointPlugin;
import uz.yt.eimzo.dsv.server.spi.plugin.annotation.Arg;
import uz.yt.eimzo.dsv.server.spi.plugin.annotation.Func;
import uz.yt.eimzo.dsv.server.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.dsv.server.spi.plugin.json.JsonRuntimeException;

@WebService()
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL)
public class Pkcs7 extends AbstractEndpointPlugin {

    private static final Logger LOG = Logger.getLogger(Pkcs7.class.getName());
    /**
     * Shared by all calls and built once in the constructor, so a later change to dateFormat does
     * not reach it.
     */
    private final Gson gson;

    /**
     * Pattern read by the Gson built in the constructor and by the SimpleDateFormat created on
     * each verification call.
     */
    protected String dateFormat = "yyyy.MM.dd HH:mm:ss";

    /**
     * Times a successful verifyPkcs7 call in seconds. register() adds it to the Prometheus default
     * registry, so these metric names must stay unique within the process. Buckets are cumulative:
     * a 0.3 s call is counted in the 0.5 bucket and in every larger one.
     */
    final Histogram pkcs7VerifyDurationHistogram = Histogram.build()
            .name("pkcs7_verify_seconds")
            .help("pkcs7_verify_seconds")
            .labelNames("node")
            .buckets(0.001, 0.01, 0.025, 0.05, 0.075, 0.1, 0.25, 0.5, 0.75, 1, 2.5, 5.0, 7.5, 10.0,12.5, 15.0, 17.5,20.0,25.0,30.0)
            .register();
    /**
     * Counts verifyPkcs7 calls that ended in any exception; calls rejected by the argument check
     * return early and are not counted.
     */
    final Counter pkcs7VerifyFailCounter = Counter.build().name("pkcs7_verify_fail_count").help("pkcs7_verify_fail_count").labelNames("node").register();

    /**
     * Records the length of the Base64 argument in characters, not the decoded byte size. A
     * 3000-character string lands in the 4096 bucket, and anything above 31457280 (30 × 1024 ×
     * 1024) lands only in +Inf.
     */
    final Histogram pkcs7VerifyPayloadSizeHistogram = Histogram.build()
            .name("pkcs7_verify_payload_size")
            .help("pkcs7_verify_payload_size")
            .labelNames("node")
            .buckets(1,128,512,1024, 2048, 4096, 8192, 16384, 65536, 131072, 524288, 1024*1024, 1024*1024*2, 1024*1024*5, 1024*1024*10, 1024*1024*20, 1024*1024*30)
            .register();


    /**
     * Same bucket layout as the attached verification timer, but a separate metric, so detached
     * verifications are timed on their own.
     */
    final Histogram pkcs7VerifyDetachedDurationHistogram = Histogram.build()
            .name("pkcs7_verify_detached_seconds")
            .help("pkcs7_verify_detached_seconds")
            .labelNames("node")
            .buckets(0.001, 0.01, 0.025, 0.05, 0.075, 0.1, 0.25, 0.5, 0.75, 1, 2.5, 5.0, 7.5, 10.0,12.5, 15.0, 17.5,20.0,25.0,30.0)
            .register();
    final Counter pkcs7VerifyDetachedFailCounter = Counter.build().name("pkcs7_verify_detached_fail_count")
            .help("pkcs7_verify_detached_fail_count")
            .labelNames("node")
            .register();

    /**
     * Only the length of pkcs7B64 is observed; the size of dataB64 is not recorded anywhere.
     */
    final Histogram pkcs7VerifyDetachedPayloadSizeHistogram = Histogram.build()
            .name("pkcs7_verify_detached_payload_size")
            .help("pkcs7_verify_detached_payload_size")
            .labelNames("node")
            .buckets(1,128,512,1024, 2048, 4096, 8192, 16384, 65536, 131072, 524288, 1024*1024, 1024*1024*2, 1024*1024*5, 1024*1024*10, 1024*1024*20, 1024*1024*30)
            .register();


    /**
     * Covers repacking, verification, fetching the timestamp token and attaching it, because the
     * timer starts before all four steps and stops after them.
     */
    final Histogram makePkcs7AttachedDurationHistogram = Histogram.build()
            .name("pkcs7_make_attached_seconds")
            .help("pkcs7_make_attached_seconds")
            .labelNames("node")
            .buckets(0.001, 0.01, 0.025, 0.05, 0.075, 0.1, 0.25, 0.5, 0.75, 1, 2.5, 5.0, 7.5, 10.0,12.5, 15.0, 17.5,20.0,25.0,30.0)
            .register();
    final Counter makePkcs7AttachedFailCounter = Counter.build()
            .name("pkcs7_make_attached_fail_count")
            .help("pkcs7_make_attached_fail_count")
            .labelNames("node")
            .register();


    /**
     * Times only the join itself, since that call does no verification or timestamping.
     */
    final Histogram join2pkcs7DurationHistogram = Histogram.build()
            .name("pkcs7_join_attacheds_seconds")
            .help("pkcs7_join_attacheds_seconds")
            .labelNames("node")
            .buckets(0.001, 0.01, 0.025, 0.05, 0.075, 0.1, 0.25, 0.5, 0.75, 1, 2.5, 5.0, 7.5, 10.0,12.5, 15.0, 17.5,20.0,25.0,30.0)
            .register();
    final Counter join2pkcs7FailCounter = Counter.build()
            .name("pkcs7_join_attacheds_fail_count")
            .help("pkcs7_join_attacheds_fail_count")
            .labelNames("node")
            .register();


    public Pkcs7() {
        super("Pkcs7", "v1", "Плагин предоставляет криптографические функции для подписи и верификации PKCS#7", "/dsvs/pkcs7/v1");
        this.gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().setDateFormat(dateFormat).create();
    }


    @Func(desc = "Создание PKCS#7 документа")
    @WebMethod
    public String createPkcs7(
            @WebParam(name = "document") @Arg(name = "document", desc = "Документ для подписания") byte[] document,
            @WebParam(name = "apikey") @Arg(name = "apikey", desc = "API-ключ") String apikey
    ) {
        // Both arguments are ignored. The call always returns a serialized error saying that
        // PKCS#7 creation is only possible in another module.
        return gson.toJson(new JsonRuntimeException("Внимание", "Создание PKCS#7 документа возможно только в E-IMZO модуле"));
    }


    @Func(desc = "Верификация PKCS#7 документа")
    @WebMethod
    public String verifyPkcs7(
            @WebParam(name = "pkcs7B64") @Arg(name = "pkcs7B64", desc = "Документ PKCS#7 в формате BASE64") String pkcs7B64
    ) {
        // Missing arguments are answered before any metric is touched, so they are counted neither
        // as a duration nor as a failure.
        if (!isDefined(pkcs7B64)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'pkcs7B64' не определен"));
        }

        try {
            // Observed before the timer starts, so it is recorded even for calls that later fail.
            pkcs7VerifyPayloadSizeHistogram.labels(Application.NODENAME).observe(pkcs7B64.length());
            Histogram.Timer timer = pkcs7VerifyDurationHistogram.labels(Application.NODENAME).startTimer();

            // Built per call from the inherited serviceProvider; unlike the DocumentVerifier in
            // makePkcs7Attached, it also receives a certificate status provider.
            DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(
                    serviceProvider.getProvider(),
                    serviceProvider.getTrustedCertificateProvider(),
                    serviceProvider.getCertificateStatusProvder()
            );
            // The decoded bytes go straight to the verifier; an exception raised while decoding is
            // handled by the catch blocks below like any other failure.
            Pkcs7Info info = verifier.verifyPkcs7WithTimeStampAttached(Base64.decode(pkcs7B64));
            // A fresh SimpleDateFormat per call means no formatter instance is shared between
            // concurrent requests.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            // Stopped before conversion and serialization, so those steps are not part of the
            // recorded time; if an exception is thrown earlier, the timer is never observed.
            timer.observeDuration();
            return gson.toJson(new JsonVerifyPkcs7Response(mvc.get(info)));
        } catch (CMSException | IOException | OperatorCreationException | TSPException ex) {
            pkcs7VerifyFailCounter.labels(Application.NODENAME).inc();
            LOG.log(Level.SEVERE, "", ex);
            return gson.toJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()));
        } catch (Throwable t) {
            pkcs7VerifyFailCounter.labels(Application.NODENAME).inc();
            LOG.log(Level.SEVERE, "", t);
            return gson.toJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
        }
    }



    @Func(desc = "Верификация PKCS#7 документа отделенного от данных")
    @WebMethod
    public String verifyPkcs7Detached(
            @WebParam(name = "dataB64") @Arg(name = "dataB64", desc = "Данные в формате BASE64") String dataB64,
            @WebParam(name = "pkcs7B64") @Arg(name = "pkcs7B64", desc = "Документ PKCS#7 в формате BASE64") String pkcs7B64
    ) {
        // dataB64 is checked first, so when both arguments are missing only the dataB64 message is
        // returned.
        if (!isDefined(dataB64)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'dataB64' не определен"));
        }
        if (!isDefined(pkcs7B64)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'pkcs7B64' не определен"));
        }


        try {
            pkcs7VerifyDetachedPayloadSizeHistogram.labels(Application.NODENAME).observe(pkcs7B64.length());
            Histogram.Timer timer = pkcs7VerifyDetachedDurationHistogram.labels(Application.NODENAME).startTimer();

            DocumentOnlineVerifier verifier = new DocumentOnlineVerifier(
                    serviceProvider.getProvider(),
                    serviceProvider.getTrustedCertificateProvider(),
                    serviceProvider.getCertificateStatusProvder()
            );
            // The verifier takes the signature first and the data second, the reverse of this
            // method's parameter order.
            Pkcs7Info info = verifier.verifyPkcs7WithTimeStampDetached(Base64.decode(pkcs7B64), Base64.decode(dataB64));
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            timer.observeDuration();
            return gson.toJson(new JsonVerifyPkcs7Response(mvc.get(info)));
        } catch (CMSException | IOException | OperatorCreationException | TSPException ex) {
            pkcs7VerifyDetachedFailCounter.labels(Application.NODENAME).inc();
            LOG.log(Level.SEVERE, "", ex);
            return gson.toJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()));
        } catch (Throwable t) {
            pkcs7VerifyDetachedFailCounter.labels(Application.NODENAME).inc();
            LOG.log(Level.SEVERE, "", t);
            return gson.toJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
        }
    }




    @Func(desc = "Преобразовать PKCS#7 Detached в PKCS#7 Attached")
    @WebMethod
    public String makePkcs7Attached(
            @WebParam(name = "dataB64") @Arg(name = "dataB64", desc = "Данные в формате BASE64") String dataB64,
            @WebParam(name = "pkcs7DetachedB64") @Arg(name = "pkcs7DetachedB64", desc = "Документ PKCS#7 Detached в формате BASE64") String pkcs7DetachedB64
    ) {


        if (!isDefined(dataB64)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'dataB64' не определен"));
        }
        if (!isDefined(pkcs7DetachedB64)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'pkcs7DetachedB64' не определен"));
        }


        try {
            Histogram.Timer timer = makePkcs7AttachedDurationHistogram.labels(Application.NODENAME).startTimer();
            // Streams over the decoded bytes feed Pkcs7Utils.repack, which writes the combined
            // attached PKCS#7 into atachedP7sStream.
            InputStream detachedP7sStream = new ByteArrayInputStream(Base64.decode(pkcs7DetachedB64));
            InputStream content = new ByteArrayInputStream(Base64.decode(dataB64));
            ByteArrayOutputStream atachedP7sStream = new ByteArrayOutputStream();

            Pkcs7Utils utils = new Pkcs7Utils(serviceProvider.getProvider());
            utils.repack(detachedP7sStream, content, atachedP7sStream);
            byte[] pkcs7 = atachedP7sStream.toByteArray();

            // Verified without a certificate status provider, unlike the two verify methods; the
            // result supplies the signer data needed for timestamping.
            DocumentVerifier verifier = new DocumentVerifier(
                    serviceProvider.getProvider(),
                    serviceProvider.getTrustedCertificateProvider()
            );
            Pkcs7Info info = verifier.verifyPkcs7Attached(pkcs7);

            // Only the first signer, at index 0, gets a timestamp token. The token is requested
            // over that signer's signature value and attached using that signer's serial number.
            byte[] tst = serviceProvider.getTimeStampTokenProvider().get(info.get(0).getSignature());
            pkcs7 = serviceProvider.getTimeStamper().attachTimeStampToken(
                    pkcs7,
                    info.get(0).getSignerId().getSerialNumber(),
                    tst
            );

            timer.observeDuration();
            // The response holds the repacked and timestamped PKCS#7 encoded as Base64.
            return gson.toJson(new JsonPkcs7Response(Base64.toBase64String(pkcs7)));
        } catch (CMSException | IOException | OperatorCreationException ex) {
            makePkcs7AttachedFailCounter.labels(Application.NODENAME).inc();
            LOG.log(Level.SEVERE, "", ex);
            return gson.toJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()));
        } catch (Throwable t) {
            makePkcs7AttachedFailCounter.labels(Application.NODENAME).inc();
            LOG.log(Level.SEVERE, "", t);
            return gson.toJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
        }
    }



    @Func(desc = "Объединить два PKCS#7 Attached в один PKCS#7 Attached")
    @WebMethod
    public String join2Pkcs7Attached(
            @WebParam(name = "pkcs7AttachedB64A") @Arg(name = "pkcs7AttachedB64A", desc = "Документ PKCS#7 Attached в формате BASE64") String pkcs7AttachedB64A,
            @WebParam(name = "pkcs7AttachedB64B") @Arg(name = "pkcs7AttachedB64B", desc = "Документ PKCS#7 Attached в формате BASE64") String pkcs7AttachedB64B
    ) {

        // Argument A is checked before argument B, so when both are missing only the A message is
        // returned.
        if (!isDefined(pkcs7AttachedB64A)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'pkcs7AttachedB64A' не определен"));
        }
        if (!isDefined(pkcs7AttachedB64B)) {
            return gson.toJson(new JsonFailResponse("Аргумент 'pkcs7AttachedB64B' не определен"));
        }

        try {
            Histogram.Timer timer = join2pkcs7DurationHistogram.labels(Application.NODENAME).startTimer();
            Pkcs7Utils utils = new Pkcs7Utils(serviceProvider.getProvider());
            // The two decoded documents are passed in A, B order, and the joined result is
            // returned without verification or a new timestamp.
            byte[] pkcs7 = utils.join2Pkcs7(Base64.decode(pkcs7AttachedB64A), Base64.decode(pkcs7AttachedB64B));
            timer.observeDuration();
            return gson.toJson(new JsonPkcs7Response(Base64.toBase64String(pkcs7)));
        } catch (CMSException | IOException | OperatorCreationException ex) {
            join2pkcs7FailCounter.labels(Application.NODENAME).inc();
            LOG.log(Level.SEVERE, "", ex);
            return gson.toJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()));
        } catch (Throwable t) {
            join2pkcs7FailCounter.labels(Application.NODENAME).inc();
            LOG.log(Level.SEVERE, "", t);
            return gson.toJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
        }
    }


}

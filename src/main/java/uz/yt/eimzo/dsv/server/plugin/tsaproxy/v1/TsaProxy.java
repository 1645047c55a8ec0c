/*
 * Exposes one plugin function that takes a signature value as hex, gets a time-stamp token for it
 * from the platform's TimeStampTokenProvider, and returns pretty-printed JSON holding the token in
 * Base64. Missing arguments and failures come back as JSON error objects instead of being thrown.
 * Successful calls record their latency in a Prometheus histogram and failed calls increment a
 * counter, both labelled with the node name. setServiceProvider must be called before the function
 * is used.
 */
package uz.yt.eimzo.dsv.server.plugin.tsaproxy.v1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.dsv.server.Application;
import uz.yt.eimzo.dsv.server.plugin.tsaproxy.v1.json.JsonGetTimeStampTokenResponse;
import uz.yt.eimzo.dsv.server.spi.plugin.AbstractEndpointPlugin;
import uz.yt.eimzo.dsv.server.spi.plugin.annotation.Arg;
import uz.yt.eimzo.dsv.server.spi.plugin.annotation.Func;
import uz.yt.eimzo.dsv.server.spi.plugin.exception.ProviderException;
import uz.yt.eimzo.dsv.server.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.dsv.server.spi.plugin.json.JsonRuntimeException;

@WebService
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL)
public class TsaProxy extends AbstractEndpointPlugin {

    private static final Logger LOG = Logger.getLogger(TsaProxy.class.getName());
    /**
     * Built once in the constructor and shared by every call; HTML escaping is off, so characters
     * such as '<' stay as-is in the output.
     */
    private final Gson gson;

    /**
     * Read only while the constructor builds the Gson instance, so later changes to this field do
     * not affect serialization.
     */
    protected String dateFormat = "yyyy.MM.dd HH:mm:ss";

    /**
     * Registered in the default Prometheus registry when the object is built, so a second TsaProxy
     * in the same JVM would fail on the duplicate metric name.
     */
    final Histogram tstDurationHistogram = Histogram.build()
            .name("tst_for_signature_seconds")
            .help("tst_for_signature_seconds")
            .labelNames("node")
            .buckets(0.001, 0.01, 0.025, 0.05, 0.075, 0.1, 0.25, 0.5, 0.75, 1, 2.5, 5.0, 7.5, 10.0, 12.5, 15.0, 17.5, 20.0, 25.0, 30.0)
            .register();
    /**
     * Incremented once for each failed call, in both catch branches.
     */
    final Counter tstFailCounter = Counter.build()
            .name("tst_for_signature_fail_count")
            .help("tst_for_signature_fail_count")
            .labelNames("node")
            .register();

    public TsaProxy() {
        super("TsaProxy", "v1",
                "Плагин предоставляет функции посредника Службы штампов времени",
                "/dsvs/tsaproxy/v1");
        // Runs after the field initializers, so dateFormat already holds its value here.
        this.gson = new GsonBuilder()
                .disableHtmlEscaping()
                .setPrettyPrinting()
                .setDateFormat(this.dateFormat)
                .create();
    }

    @Func(desc = "Формировать токен штампа времени для электронной цифровой подписи с алгоритмом хеширования УзДСт 1106:2009")
    @WebMethod()
    public String getTimeStampTokenForSignature(@WebParam(name = "signatureHex") @Arg(name = "signatureHex", desc = "Значение электронной цифровой подписи в формате HEX") String signatureHex) {
        // 1. Проверим, определен ли параметр signatureHex
        if (!isDefined(signatureHex)) {
            // Reached for null, empty or whitespace-only input, e.g. "  ".
            return gson.toJson(new JsonFailResponse("Аргумент 'signatureHex' не определен"));
        }

        // 2. Выполняем основную задачу
        // получение штампа времени
        try {
            // Started before the provider call so the histogram measures the full token request.
            Histogram.Timer t = tstDurationHistogram.labels(Application.NODENAME).startTimer();
            // Hex.decode throws on odd-length or non-hex input, and a null serviceProvider gives a
            // NullPointerException; both land in the Throwable branch.
            byte[] tst = serviceProvider
                    .getTimeStampTokenProvider()
                    .get(Hex.decode(signatureHex));
            // Only reached when get returns, so failed requests add no histogram sample and are
            // counted by tstFailCounter instead.
            t.observeDuration();

            return gson.toJson(new JsonGetTimeStampTokenResponse(Base64.toBase64String(tst)));
        } catch (ProviderException ex) {
            tstFailCounter.labels(Application.NODENAME).inc();
            LOG.log(Level.SEVERE, "", ex);
            // The error JSON carries only the exception's simple class name and message, e.g.
            // "ProviderException" and its text.
            return gson.toJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()));
        } catch (Throwable t) {
            tstFailCounter.labels(Application.NODENAME).inc();
            LOG.log(Level.SEVERE, "", t);
            return gson.toJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
        }
    }

}

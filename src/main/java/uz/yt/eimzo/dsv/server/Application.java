/*
 * Starts the signature-verification web service from the command line and acts as the one service
 * object that its endpoint plugins call back into. run parses the options and picks one mode:
 * help, printing plugin API docs, generating a key pair with a PKCS#10 request, packing 0.key and
 * three certificates into 0.ytks, or the default server mode. Server mode shows the licence text,
 * registers the cryptographic provider, and reads the annotated environment-variable fields
 * through pickAll. It then builds the trust store, time stamper and certificate status checker,
 * finds plugins by reflection and publishes each one as a SOAP endpoint. Plugins reach time
 * stamps, OCSP status, trust anchors and API-key checks through this object's getters, so init
 * must finish before any endpoint is published.
 */
package uz.yt.eimzo.dsv.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Endpoint;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.reflections.Reflections;

import uz.yt.cams.common.util.KeyUtils;
import uz.yt.cams.pki.CertificatePathBuilderValidator;
import uz.yt.cams.pki.TimeStamper;
import uz.yt.cams.pki.dto.CertificateIdInfo;
import uz.yt.cams.pki.dto.CertificateMatch;
import uz.yt.cams.pki.exception.ProviderException;
import uz.yt.cams.pki.provider.CertificateStatusProvder;
import uz.yt.cams.pki.provider.DefaultCertificateStatusProvder;
import uz.yt.cams.pki.provider.DefaultTimeStampTokenProvider;
import uz.yt.cams.pki.provider.JksTrustedCertificateProvider;
import uz.yt.cams.pki.provider.TrustedCertificateProvider;
import uz.yt.eimzo.dsv.server.annotation.EnvVar;
import uz.yt.eimzo.dsv.server.config.EnvVarConfig;
import uz.yt.eimzo.dsv.server.exception.EnvVarFormatException;
import uz.yt.eimzo.dsv.server.exception.EnvVarNotDefinedException;
import uz.yt.eimzo.dsv.server.provider.ServiceProvider;
import uz.yt.eimzo.dsv.server.spi.plugin.AbstractEndpointPlugin;
import uz.yt.eimzo.dsv.server.spi.plugin.EndpointPlugin;
import uz.yt.eimzo.dsv.server.spi.plugin.dto.CertificateStatusInfo;
import uz.yt.eimzo.dsv.server.spi.plugin.provider.ApiKeyValidator;
import uz.yt.eimzo.dsv.server.spi.plugin.provider.CertificateStatusInfoProvider;
import uz.yt.eimzo.dsv.server.spi.plugin.provider.SignerKeyProvider;
import uz.yt.eimzo.dsv.server.spi.plugin.provider.TimeStampTokenProvider;
import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * {@link Application} - приложение для запуска веб-сервиса DSV.
 *
 * Для запуска веб-сервиса в параметрах запуска приложения необходимо указать
 * следующие переменные окружения:
 * <UL>
 * <LI><em>TSA_URL</em>	веб-ссылка на службу штампов времени для получения токена штампа времени (TimeStampToken); </LI>
 * <LI><em>TRUSTSTORE_FILE</em> путь к файлу хранилища доверенных сертификатов (формата JKS); </LI>
 * <LI><em>TRUSTSTORE_PASSWORD</em> пароль для открытия файла хранилища доверенных сертификатов; </LI>
 * <LI><em>KEYSTORE_FILE</em> путь к файлу хранилища ключей сервиса (формата YTKS или PFX); </LI>
 * <LI><em>KEYSTORE_PASSWORD</em>	пароль для открытия файла хранилища ключей сервиса; </LI>
 * <LI><em>SIGNER_KEY_ALIAS</em> алиас ключа для клиента для ЭЦП хранящийся в хранилище ключей сервиса; </LI>
 * <LI><em>OCSP_CLIENT_KEY_ALIAS</em> алиас ключа для клиента OCSP хранящийся в хранилище ключей сервиса; </LI>
 * </UL>
 * Переменная KEYSTORE_FILE, KEYSTORE_PASSWORD, SIGNER_KEY_ALIAS, OCSP_CLIENT_KEY_ALIAS не являются обязательными для запуска веб-сервиса.
 * <p>
 * Запуск веб-сервиса осуществляется со следующими параметрами:
 * <pre>
 * java -jar dsv-server.jar -l IP_адрес -p Порт
 * </pre>
 * Параметры приложения:
 * <UL>
 * <LI><em>-l, --listen</em>: IP адрес интерфейся </LI>
 * <LI><em>-p, --port</em>: Порт сервиса </LI>
 * <LI><em>-m, --metrics-port</em>: Порт сервиса метрики prometheus </LI>
 * <LI><em>-a, --apidoc</em>:	Печать API Документация, </LI>
 * <LI><em>-g, --genkey &lt;algName&gt;</em>:	Генерировать ключ и формировать запрос на сертификат, </LI>
 * <LI><em>-h, --help</em>:	Печатать справку. </LI>
 * <LI><em>-y, --ytks &lt;password&gt;</em>:	Сформировать файл хранилища ключей (формата YTKS) из сгенерированного закрытого ключа 0.key и сертификатов root.cer, ca.cer, 0.cer (полученных от ЦРК). </LI>
 * </UL>
 */
public class Application extends EnvVarConfig
        implements TimeStampTokenProvider, CertificateStatusInfoProvider, CertificateStatusProvder, ServiceProvider, SignerKeyProvider, ApiKeyValidator {

    private static final Logger LOG = Logger.getLogger(Application.class.getName());
    private static final ResourceBundle bundle = ResourceBundle.getBundle("version");
    /**
     * Read from the version resource bundle when the class loads, so a missing bundle or key fails
     * class initialisation; a value ending in -SNAPSHOT is reported without that suffix.
     */
    public static final String VERSION = bundle.getString("version").replace("-SNAPSHOT", "");
    /**
     * Номер серийный новых сертификатов, которые начинаются с 2000000000.
     */
    private static final long NEW_CERTIFICATE_SN_START = 2000000000L;
    /**
     * Assigned only by initProvider and null until then, so each mode that loads keys or
     * certificates calls initProvider before doing so.
     */
    private Provider provider;
    private Random random = new SecureRandom();
    /**
     * Built in init from TRUSTSTORE_FILE and TRUSTSTORE_PASSWORD; status lookups, responder checks
     * and chain checks all read trust anchors from here.
     */
    private TrustedCertificateProvider trustedCertificateProvider;
    private TimeStamper timeStamper;
    /**
     * The annotated fields below are filled by pickAll during init; run reports an undefined or
     * badly formatted variable by its name and then stops.
     */
    @EnvVar(name = "TSA_URL", desc = "Веб-ссылка на службу штампов времени для получения токена штампа времени")
    private URL tsaUrl;
    @EnvVar(name = "TRUSTSTORE_FILE", desc = "Путь к файлу хранилища доверенных сертификатов (формата JKS)")
    private File trustStoreFile;
    @EnvVar(name = "TRUSTSTORE_PASSWORD", desc = "Пароль для открытия файла хранилища доверенных сертификатов")
    private String trustStorePassword;
    /**
     * The key store is looked at only when this file, KEYSTORE_PASSWORD and the file on disk are
     * all present.
     */
    @EnvVar(name = "KEYSTORE_FILE", desc = "Путь к файлу хранилища ключей сервиса (формата YTKS или PFX)", optional = true)
    private File keyStoreFile;
    @EnvVar(name = "KEYSTORE_PASSWORD", desc = "Пароль для открытия файла хранилища ключей сервиса", optional = true)
    private String keyStorePassword;
    @EnvVar(name = "SIGNER_KEY_ALIAS", desc = "Алиас ключа для клиента для ЭЦП хранящийся в хранилище ключей сервиса", optional = true)
    private String signerKeyAlias;
    @EnvVar(name = "OCSP_CLIENT_KEY_ALIAS", desc = "Алиас ключа для клиента OCSP хранящийся в хранилище ключей сервиса", optional = true)
    private String ocspClientKeyAlias;
    /**
     * While this is unset, isValid rejects every key.
     */
    @EnvVar(name = "API_KEY", desc = "API-ключ для вызова фукнций требующих авторизации", optional = true)
    private String apiKey;
    /**
     * Created in init; the check methods and the OCSP branch of get(X509Certificate) delegate to
     * it, so calling them before init throws NullPointerException.
     */
    private DefaultCertificateStatusProvder certificateStatusProvder;
    private final String[] args;
    /**
     * Replaced with a new list on each initPlugins call; run publishes or documents whatever this
     * list holds at that moment.
     */
    public static List<EndpointPlugin> PLUGINS;
    private X509Certificate responderCert = null;
    /**
     * Created only when -m is given in server mode.
     */
    private MetricsServer metricsServer;
    /**
     * Both start as null; getCertificateChain and getPrivateKey return them exactly as held.
     */
    X509Certificate[] signerCertificateChain = null;
    PrivateKey signerPrivateKey = null;

    public static String NODENAME = "localhost";

    static {
        try {
            // System.getenv returns null for an unset variable and may throw SecurityException; in
            // either case the check below sets the node name back to localhost.
            NODENAME = System.getenv("NODENAME");
        } catch (Throwable e) {

        }
        if (NODENAME == null) {
            NODENAME = "localhost";
        }

    }

    public Application(String[] args) {
        // Only stores the arguments; parsing happens in run, so constructing the object has no
        // side effects.
        this.args = args;
    }

    /**
     * Configures a fresh Bouncy Castle instance through YTProvider.configure and then registers
     * it. Algorithm lookups elsewhere pass the instance itself, but the certificate checks in
     * check(X509Certificate...) look the provider up by name, so the registration matters. If a
     * provider with the same name is already installed, Security.addProvider leaves the existing
     * one in place.
     */
    private void initProvider() {
        BouncyCastleProvider bcp = new BouncyCastleProvider();
        YTProvider.configure(bcp);
        Security.addProvider(bcp);
        provider = bcp;
    }

    /**
     * Any subtype that cannot be instantiated, for example an abstract class or one without a
     * public no-argument constructor, is logged and skipped, so one broken plugin does not stop
     * the others. Publishing order follows the iteration order of the returned set.
     */
    private void initPlugins() throws ProviderException, KeyStoreException, IOException, UnrecoverableKeyException,
            FileNotFoundException, NoSuchAlgorithmException, CertificateException {
        PLUGINS = new LinkedList<>();
        // Find all classes in package "uz.yt.eimzo.dsv.server.plugin".
        Reflections reflections = new Reflections("uz.yt.eimzo.dsv.server.plugin");
        // Find all sub types of class "AbstractEndpointPlugin".
        Set<Class<? extends AbstractEndpointPlugin>> subTypes
                = reflections.getSubTypesOf(AbstractEndpointPlugin.class);

        for (Class<? extends AbstractEndpointPlugin> pluginClass : subTypes) {
            try {
                EndpointPlugin plugin = pluginClass.newInstance();
                // Each plugin gets this object before it is listed, so it can reach the providers
                // built in init.
                plugin.setServiceProvider(this);
                PLUGINS.add(plugin);
            } catch (Throwable t) {
                LOG.log(Level.WARNING, pluginClass.getSimpleName(), t);
            }
        }
    }

    private void init() throws EnvVarNotDefinedException, EnvVarFormatException, IllegalAccessException,
            KeyStoreException, IOException, FileNotFoundException, NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException, ProviderException {
        // Must come first, because the trust store path and password used just below are set by
        // it.
        pickAll();
        trustedCertificateProvider = new JksTrustedCertificateProvider(
                provider,
                trustStoreFile.getAbsolutePath(),
                trustStorePassword.toCharArray());
        // Asks for every trusted certificate once during start-up, so any failure here stops init
        // before a plugin is created.
        trustedCertificateProvider.get(null);

        timeStamper = new TimeStamper(provider);
        X509Certificate ocspClientCertificate = null;
        PrivateKey ocspClientPrivateKey = null;
        // Neither branch reads the key store, so both OCSP client locals stay null and the status
        // provider below is built without a client certificate or key.
        if ((keyStoreFile != null) && (keyStorePassword != null) && keyStoreFile.exists()) {
            if (keyStoreFile.getName().endsWith(".pfx")) {
                LOG.log(Level.WARNING, "PFX KEYS ARE NOT SUPPORTED !!!");
            } else {
                LOG.log(Level.WARNING, "NOT SUPPORTED DUE TO LIMITED VERSION!!!");
            }
        }
        certificateStatusProvder = new DefaultCertificateStatusProvder(provider, trustedCertificateProvider,
                (ocspClientCertificate == null ? null : new X509CertificateHolder(ocspClientCertificate.getEncoded())), ocspClientPrivateKey);
        // Runs last so that plugins created here already see a populated provider, trust store and
        // status checker.
        initPlugins();
    }

    /**
     * Runs one mode per invocation, checked in the order h, a, g, y, then server. For example,
     * passing both -g and -y only generates a key. Every exception is caught and logged here, so
     * run never throws.
     */
    public void run() {
        String usage = "java -jar dsv-server.jar -l <IP_адрес> -p <Порт>";
        String envVarDesc = describeEnvVars(
                "Должны быть определены следующие переменные окружения\n", "\t", "\t - ", "(опционально) ");
        Options options = new Options().addOption(new Option("l", "listen", true, "IP адрес интерфейса (по умолчанию 127.0.0.1)"))
                .addOption(new Option("p", "port", true, "Порт сервиса (по умолчанию 8081)"))
                .addOption(new Option("m", "metrics-port", true, "Порт сервиса метрики prometheus (по умолчанию 8082)"))
                .addOption(new Option("a", "apidoc", false, "Печатать API Документацию"))
                .addOption(new Option("g", "genkey", true, "Генерировать ключ и формировать запрос на сертификат."))
                .addOption(new Option("y", "ytks", true, "Формировать файл хранилища ключей (формата YTKS) из сгенерированного закрытого ключа 0.key и сертификатов root.cer, ca.cer, 0.cer (полученных от ЦРК)."))
                .addOption(new Option("h", "help", false, "Печатать справку"));
        // Argument names only change how the help text shows these options.
        options.getOption("g").setArgName("algName");
        options.getOption("y").setArgName("password");
        HelpFormatter formatter = new HelpFormatter();
        CommandLineParser parser = new BasicParser();

        try {
            CommandLine cmd = parser.parse(options, args);
            if (cmd.hasOption('h')) {
                formatter.printHelp(usage, "", options, envVarDesc);
            } else if (cmd.hasOption('a')) {
                // Only plugin construction and getApiDoc run in this mode; provider, trust store
                // and status checker are still null.
                initPlugins();
                for (EndpointPlugin plugin : PLUGINS) {
                    System.out.println(plugin.getApiDoc());
                }
            } else if (cmd.hasOption('g')) {
                initProvider();
                genKey(cmd.getOptionValue("g"));
            } else if (cmd.hasOption('y')) {
                // Needs root.cer, ca.cer, 0.cer and 0.key in the working directory. Files are
                // checked in that order, only the first missing one is reported, and nothing is
                // written.
                initProvider();
                //ytks key store file 0.ytks
                String password = cmd.getOptionValue("y");
                if (password == null || password.isEmpty()) {
                    LOG.log(Level.WARNING, "Пароль для создания хранилища ключей не задан.");
                } else {
                    File root_cer = new File("root.cer");
                    File ca_cer = new File("ca.cer");
                    File cer = new File("0.cer");
                    File key = new File("0.key");
                    if (!root_cer.exists()) {
                        LOG.log(Level.WARNING, "Файл root.cer не найден.");
                    } else if (!ca_cer.exists()) {
                        LOG.log(Level.WARNING, "Файл ca.cer не найден.");
                    } else if (!cer.exists()) {
                        LOG.log(Level.WARNING, "Файл 0.cer не найден.");
                    } else if (!key.exists()) {
                        LOG.log(Level.WARNING, "Файл 0.key не найден.");
                    } else {
                        X509Certificate certificate = loadCert(cer);
                        X509Certificate ca_certificate = loadCert(ca_cer);
                        X509Certificate root_certificate = loadCert(root_cer);
                        // The certificates must form a signature chain leaf to CA to self-signed
                        // root before the key is even decoded.
                        if (!check(certificate, ca_certificate, root_certificate)) {
                            LOG.log(Level.WARNING, "Сертификаты недействительны.");
                        } else {
                            // 0.key is read as PKCS#8, which is the form genKey writes. The key
                            // factory takes its algorithm from the certificate's public key, so
                            // the key file must use that same algorithm.
                            PKCS8EncodedKeySpec ksprv = new PKCS8EncodedKeySpec(load(key));
                            KeyFactory kf = KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm(), provider);
                            PrivateKey privateKey = kf.generatePrivate(ksprv);
                            // A test signature confirms that 0.cer really belongs to this private
                            // key before anything is stored.
                            if (!check(certificate.getPublicKey(), privateKey)) {
                                LOG.log(Level.WARNING, "Сертификат не соответствует закрытому ключу.");
                            } else {

                                KeyUtils keyUtils = new KeyUtils(provider);
                                KeyStore keyStore = keyUtils.createKeyStore(password);
                                // The entry is stored under the alias default, with the chain
                                // ordered leaf, CA, root. The same password protects both the
                                // store and the entry.
                                keyStore.setKeyEntry("default", privateKey, password.toCharArray(), new X509Certificate[]{certificate, ca_certificate, root_certificate});
                                // Writes 0.ytks into the working directory.
                                keyUtils.saveKeyStore(keyStore, new File("0.ytks").getAbsolutePath(), password);
                            }
                        }

                    }
                }
            } else {
                // showEula exits the process if the licence text cannot be shown, so the server
                // never starts without printing it.
                showEula();
                initProvider();
                init();
                String ip = cmd.getOptionValue('l', "127.0.0.1");
                int port = Integer.valueOf(cmd.getOptionValue('p', "8081"));
                for (EndpointPlugin plugin : PLUGINS) {
                    String url = "http://" + ip + ":" + port + plugin.getContext();
                    Endpoint.publish(url, plugin);
                    LOG.info("published endpoint");
                    System.out.println(url + "?wsdl");
                }
                // The metrics server starts only when -m is present, and its port then comes from
                // that option's value.
                if (cmd.hasOption('m')) {
                    int mport = Integer.valueOf(cmd.getOptionValue('m', "8082"));

                    metricsServer = new MetricsServer(ip, mport);
                    LOG.log(Level.INFO, "published metrics port {0}", mport);

                }
            }
        } catch (ParseException | NumberFormatException ex) {
            LOG.log(Level.WARNING, "", ex);
            formatter.printHelp(usage, "", options, envVarDesc);
        } catch (EnvVarNotDefinedException ex) {
            LOG.log(Level.WARNING, String.format("Переменная окружения %s не определена.", ex.getEnvVar().name()));
        } catch (EnvVarFormatException ex) {
            LOG.log(Level.WARNING, String.format("Переменная окружения %s имеет несоответствующее значение.", ex.getEnvVar().name()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "", t);
        }
    }

    /**
     * Reads eula.txt from the class's package as UTF-8 and prints it. If the resource is missing,
     * the reader constructor gets a null stream and throws; this catch logs that failure, like any
     * other, and exits with status 1.
     */
    private void showEula() {
        try (InputStream is = Application.class.getResourceAsStream("eula.txt")) {
            int bufferSize = 1024;
            char[] buffer = new char[bufferSize];
            StringBuilder out = new StringBuilder();
            Reader in = new InputStreamReader(is, "UTF-8");
            for (;;) {
                // read returns up to 1024 chars per call and -1 at end of stream, so the loop
                // copies the whole text in chunks.
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0) {
                    break;
                }
                out.append(buffer, 0, rsz);
            }
            String text = out.toString();
            // Lowercasing with Locale.ENGLISH keeps the win match independent of the default
            // locale's case rules.
            String OS = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
            if (OS.indexOf("win") >= 0) {
                // On Windows the text is encoded as Cp866 for the console. The writer is flushed
                // but not closed, which would also close System.out.
                Writer w = new OutputStreamWriter(System.out, "Cp866");
                w.write(text);
                w.flush();
            } else {
                System.out.println(text);
            }

        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "", t);
            System.exit(1);
        }

    }

    /**
     * Signs the current date string with the default signature algorithm for the private key's
     * algorithm, then verifies that signature with the public key, so it returns true only for a
     * matching pair. The three listed checked exceptions give false; runtime exceptions propagate
     * to run's catch.
     */
    private boolean check(PublicKey pub, PrivateKey prk) {
        try {
            Signature sig = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(prk.getAlgorithm()), provider);
            sig.initSign(prk);
            // The message content does not matter; the same bytes feed both signer and verifier,
            // so the default charset has no effect.
            byte[] message = (new Date()).toString().getBytes();
            sig.update(message);
            byte[] sign = sig.sign();
            Signature ver = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(prk.getAlgorithm()), provider);
            ver.initVerify(pub);
            ver.update(message);
            return ver.verify(sign);
        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException e) {
            LOG.log(Level.WARNING, "", e);
            return false;
        }
    }

    /**
     * Checks only signatures: subject by the CA key, CA by the root key, and root by itself.
     * Validity dates and revocation are not checked. Any failure is logged and gives false.
     */
    private boolean check(X509Certificate subject, X509Certificate ca, X509Certificate root) {
        try {
            subject.verify(ca.getPublicKey(), provider.getName());
            ca.verify(root.getPublicKey(), provider.getName());
            root.verify(root.getPublicKey(), provider.getName());
            return true;
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "", t);
            return false;
        }
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks.
     */
    private byte[] load(File f) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
        }
        return bos.toByteArray();
    }

    private X509Certificate loadCert(File f) throws IOException, CertificateException {
        // X509CertificateHolder parses binary ASN.1, so the .cer files must be DER, not PEM text.
        X509CertificateHolder cert = new X509CertificateHolder(load(f));
        return new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);
    }

    /**
     * algName comes from the -g option and also selects the key parameters. The private key is
     * written as its getEncoded PKCS#8 bytes, the form the -y mode reads back, and
     * FileOutputStream overwrites any existing 0.key. The DER request goes to 0.p10 in the same
     * directory.
     */
    private void genKey(String algName) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, FileNotFoundException, IOException, OperatorCreationException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(algName, provider);
        kpg.initialize(DefaultAlgParams.getDefaultKeyParamSpec(algName));
        KeyPair kp = kpg.generateKeyPair();
        PrivateKey prk = kp.getPrivate();

        try (FileOutputStream fos = new FileOutputStream("0.key")) {
            fos.write(prk.getEncoded());
            fos.flush();
        }
        LOG.info(String.format("Закрытый ключ создан в файле %s.", "0.key"));
        PKCS10CertificationRequest req = makePkcs10(kp);
        try (FileOutputStream fos = new FileOutputStream("0.p10")) {
            fos.write(req.getEncoded());
            fos.flush();
        }
        LOG.info(String.format("Запрос на сертификат создан в файле %s.", "0.p10"));
    }

    /**
     * The subject is fixed as CN=Certificate requestor, C=UZ. The request is signed with the new
     * private key, using the default signature algorithm for the public key's algorithm.
     */
    private PKCS10CertificationRequest makePkcs10(KeyPair keyPair) throws OperatorCreationException {
        X500NameBuilder x500NameBld = new X500NameBuilder(BCStyle.INSTANCE);

        x500NameBld.addRDN(BCStyle.CN, "Certificate requestor");
        x500NameBld.addRDN(BCStyle.C, "UZ");
        X500Name subject = x500NameBld.build();
        PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(
                subject, keyPair.getPublic());
        PKCS10CertificationRequest request = requestBuilder
                .build(new JcaContentSignerBuilder(
                        DefaultAlgParams.getDefaultSignatureAlg(keyPair.getPublic().getAlgorithm())).setProvider(
                                provider).build(keyPair.getPrivate()));

        return request;
    }

    public static void main(String[] args) {
        Application app = new Application(args);
        app.run();
    }

    @Override
    public byte[] get(byte[] data) throws uz.yt.eimzo.dsv.server.spi.plugin.exception.ProviderException {
        try {
            DefaultTimeStampTokenProvider tokenProvider = new DefaultTimeStampTokenProvider(provider, tsaUrl);
            TimeStampToken tst = tokenProvider.get(data);
            return tst.getEncoded();
        } catch (uz.yt.cams.pki.exception.ProviderException | IOException ex) {
            throw new uz.yt.eimzo.dsv.server.spi.plugin.exception.ProviderException(ex.getMessage(), ex);
        }
    }

    /**
     * A null certificate gives false. Otherwise all trusted certificates plus the responder form
     * the candidate list, and a path is built and validated as of now. Any failure is logged and
     * gives false instead of propagating.
     */
    public boolean verifyResponder(X509Certificate reponder) throws ProviderException {
        if (reponder == null) {
            return false;
        }
        List<X509Certificate> chain = new LinkedList<>();
        for (X509Certificate certificate : trustedCertificateProvider.get(null)) {
            chain.add(certificate);
        }
        chain.add(reponder);
        CertificatePathBuilderValidator builderValidator = new CertificatePathBuilderValidator(provider, trustedCertificateProvider);
        try {
            builderValidator.buildCertPath(reponder, chain, new Date());
            builderValidator.validateCertPath();
            return true;
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "", t);
            return false;
        }
    }

    @Override
    public CertificateStatusInfo get(X509Certificate userCertificate) throws uz.yt.eimzo.dsv.server.spi.plugin.exception.ProviderException {
        try {
            BigInteger sn = userCertificate.getSerialNumber();
            String issuerName = userCertificate.getIssuerDN().getName();
            X509Certificate[] certs = trustedCertificateProvider.get(new CertificateMatch(issuerName, null));
            if (certs == null || certs.length == 0) {
                throw new uz.yt.eimzo.dsv.server.spi.plugin.exception.ProviderException("Сертификат издателя ["
                        + issuerName + "] не найден для проверки состояния сертификата");
            }
            boolean isActive = false;
            // для новых сертификатов пытаемся проверить статус сертификата через OCSP
            if (sn.compareTo(BigInteger.valueOf(NEW_CERTIFICATE_SN_START)) >= 0) {
                // When several trusted certificates match the issuer name, the first is used as
                // the issuer.
                CertificateIdInfo idInfo = new CertificateIdInfo(certs[0], userCertificate);
                certificateStatusProvder.check(idInfo);
                // The status provider reports failures through the info object rather than by
                // throwing, so the stored exception is rethrown here.
                if (idInfo.getException() != null) {
                    throw new uz.yt.eimzo.dsv.server.spi.plugin.exception.ProviderException(idInfo.getException().getMessage(), idInfo.getException());
                }
                isActive = idInfo.isStatusValid();
                checkCertificateChain(userCertificate);
            }
            return new CertificateStatusInfo(isActive);
        } catch (Throwable ex) {
            throw new uz.yt.eimzo.dsv.server.spi.plugin.exception.ProviderException(ex.getMessage(), ex);
        }
    }

    /**
     * Uses the same path building as verifyResponder, but on failure it logs and throws instead of
     * returning false.
     */
    private void checkCertificateChain(X509Certificate userCertificate) throws Exception {
        List<X509Certificate> chain = new LinkedList<>();
        for (X509Certificate certificate : trustedCertificateProvider.get(null)) {
            chain.add(certificate);
        }
        chain.add(userCertificate);
        CertificatePathBuilderValidator builderValidator = new CertificatePathBuilderValidator(provider, trustedCertificateProvider);
        try {
            builderValidator.buildCertPath(userCertificate, chain, new Date());
            builderValidator.validateCertPath();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "", t);
            throw new Exception("Цепочка сертификатов не действительна", t);
        }
    }

    /**
     * Splits by serial. Legacy entries are marked invalid one by one through
     * check(CertificateIdInfo), and new ones go to the status provider in a single batch call,
     * even when that batch is empty. For serials 2000000001 and 1000, the first is queried and the
     * second gets the legacy exception.
     */
    public void check(List<CertificateIdInfo> certIds) {
        List<CertificateIdInfo> newList = new LinkedList<>();
        for (CertificateIdInfo idInfo : certIds) {
            if (idInfo.getSubjectCertificate().getSerialNumber().compareTo(BigInteger.valueOf(NEW_CERTIFICATE_SN_START)) >= 0) {
                newList.add(idInfo);
            } else {
                check(idInfo);
            }
        }
        certificateStatusProvder.check(newList);
    }

    public void check(CertificateIdInfo certId) {
        // At or above 2000000000 the status comes from OCSP. Below that, the entry is marked
        // invalid and given an exception without any query.
        if (certId.getSubjectCertificate().getSerialNumber().compareTo(BigInteger.valueOf(NEW_CERTIFICATE_SN_START)) >= 0) {
            certificateStatusProvder.check(certId);
        } else {
            certId.setStatusValid(false);
            certId.setException(new Exception("Unsupported or legacy certificate"));
        }

    }

    /**
     * Delegates directly, with no serial threshold, unlike the other check methods.
     */
    public BasicOCSPResp check(X509CertificateHolder issuerCertificate, BigInteger[] subjectSerialNumber, String ocspUrl) throws ProviderException {
        return certificateStatusProvder.check(issuerCertificate, subjectSerialNumber, ocspUrl);
    }

    @Override
    public Provider getProvider() {
        return provider;
    }

    /**
     * This object implements the requested interfaces, so several getters return this, and plugin
     * calls come back into the methods above. Before init, getTimeStamper and
     * getTrustedCertificateProvider return null.
     */
    @Override
    public CertificateStatusInfoProvider getCertificateStatusInfoProvider() {
        return this;
    }

    @Override
    public TimeStampTokenProvider getTimeStampTokenProvider() {
        return this;
    }

    @Override
    public TimeStamper getTimeStamper() {
        return timeStamper;
    }

    @Override
    public TrustedCertificateProvider getTrustedCertificateProvider() {
        return trustedCertificateProvider;
    }

    @Override
    public CertificateStatusProvder getCertificateStatusProvder() {
        return this;
    }

    @Override
    public SignerKeyProvider getSignerKeyProvider() {
        return this;
    }

    @Override
    public X509Certificate[] getCertificateChain() {
        return signerCertificateChain;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return signerPrivateKey;
    }

    @Override
    public ApiKeyValidator getApiKeyValidator() {
        return this;
    }

    @Override
    public boolean isValid(String apiKey) {
        if (this.apiKey == null) {
            return false;
        }

        return this.apiKey.equals(apiKey);

    }

}

package uz.yt.eimzo.dsv.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

import standin.StandIn;
import uz.yt.eimzo.dsv.server.spi.plugin.EndpointPlugin;

/**
 * One server for the whole test run: the stand-in PKI and services of stubs/ on port 18180, and
 * Application started in this JVM (endpoints on 18181, metrics on 18182) with the environment that
 * the build sets. Command-line runs of Application go to child processes.
 */
public final class ServerFixture {

    public static final int STANDIN_PORT = 18180;
    public static final String PASSWORD = "secret";
    /**
     * The PKI is the folder of the trust-store file. If TRUSTSTORE_FILE is unset, new File(null)
     * throws and the class fails to load.
     */
    public static final File PKI = new File(System.getenv("TRUSTSTORE_FILE")).getParentFile();
    /**
     * The work folder sits beside the PKI folder.
     */
    public static final File WORK = new File(PKI.getParentFile(), "test-work");
    private static HttpServer standIn;
    private static Application application;
    private static int signers;

    /** A key from -g and its certificate from the stand-in certification centre. */
    public static final class Signer {
        public final File key;
        public final File cert;
        public final BigInteger serial;

        Signer(File dir, BigInteger serial) {
            this.key = new File(dir, "0.key");
            this.cert = new File(dir, "0.cer");
            this.serial = serial;
        }
    }

    public static synchronized Application application() throws Exception {
        if (application == null) {
            StandIn.init(PKI, PASSWORD);
            startStandIn();
            application = new Application(new String[]{"-p", "18181", "-m", "18182"});
            application.run();
        }
        return application;
    }

    public static void startStandIn() throws Exception {
        standIn = StandIn.serve(PKI, PASSWORD, STANDIN_PORT);
    }

    /**
     * Assumes startStandIn ran. stop(0) closes the listener at once, and startStandIn can serve
     * the same port again.
     */
    public static void stopStandIn() {
        standIn.stop(0);
    }

    /**
     * Returns the first loaded plugin of the given type, or fails the test if there is none.
     */
    public static <T> T plugin(Class<T> type) throws Exception {
        application();
        for (EndpointPlugin plugin : Application.PLUGINS) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not loaded");
    }

    public static JsonObject json(String answer) {
        return JsonParser.parseString(answer).getAsJsonObject();
    }

    /** A new folder under target/, so that -g and -y don't write into the project's root. */
    public static synchronized File newFolder(String name) {
        // One counter for all names keeps folders unique within the run; the third folder made
        // overall is, say, "signer-3".
        File dir = new File(WORK, name + "-" + (++signers));
        dir.mkdirs();
        return dir;
    }

    /** Runs -g in a new folder and has the stand-in certification centre of pki issue 0.cer. */
    public static Signer newSigner(File pki) throws Exception {
        File dir = newFolder("signer");
        run(dir, null, "-g", "ECGOST3410");
        // StandIn.issue writes 0.cer into dir and returns its serial.
        return new Signer(dir, StandIn.issue(pki, PASSWORD, new File(dir, "0.p10"), dir, STANDIN_PORT));
    }

    public static X509Certificate certificate(File file) throws Exception {
        return new JcaX509CertificateConverter().setProvider("BC")
                .getCertificate(new X509CertificateHolder(Files.readAllBytes(file.toPath())));
    }

    public static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Starts Application in a child JVM in dir; env entries with a null value are removed. */
    public static Process start(File dir, Map<String, String> env, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Application.class.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged into stdout so that tests can look for exception names in the printed
        // text.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        if (env != null) {
            for (Map.Entry<String, String> entry : env.entrySet()) {
                if (entry.getValue() == null) {
                    // Entries not named in env are inherited from this JVM.
                    builder.environment().remove(entry.getKey());
                } else {
                    builder.environment().put(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder.start();
    }

    /** Runs Application in a child JVM in dir to its end and gives what it printed. */
    public static String run(File dir, Map<String, String> env, String... args) throws Exception {
        Process process = start(dir, env, args);
        // Reading to the end before waitFor keeps the child from blocking on a full output pipe.
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    /**
     * Reads until end of stream and does not close it.
     */
    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            bos.write(buffer, 0, read);
        }
        return bos.toByteArray();
    }

    private ServerFixture() {
    }
}

package uz.yt.eimzo.dsv.server;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.HTTPServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Serves the default Prometheus registry, where the plugins register their metrics, over HTTP.
 */
public class MetricsServer {

    /**
     * The server is kept in a field for as long as this object lives; it serves only the default
     * registry.
     */
    private final HTTPServer server;

    public MetricsServer(String ip, int port) throws IOException {
        // Binds ip:port and starts serving here, so a port already in use surfaces as the
        // IOException.
        server = new HTTPServer(new InetSocketAddress(ip, port), CollectorRegistry.defaultRegistry);
    }
}

// The stand-in servers: plain replacements, on this machine, for the servers the mod talks to
// (Hypixel's API, Discord, the ElbeLia backend). One TLS port serves them all and routes each
// request by its Host header. They answer from files and print what they receive.
package standin.servers;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInServers {
    public static final String HYPIXEL_HOST = "api.hypixel.net";
    public static final String DISCORD_HOST = "discord.com";

    private final Server server;

    /**
     * hypixelData: the folder of plain JSON the Hypixel stand-in serves. keyStore: a PKCS12 store
     * (password "changeit") whose certificate names every host.
     */
    public StandInServers(String bindAddress, int port, Path keyStore, Path hypixelData) {
        Map<String, Handler> hosts = new LinkedHashMap<>();
        hosts.put(HYPIXEL_HOST, new HypixelStandIn(hypixelData));
        hosts.put(DISCORD_HOST, new DiscordStandIn());
        server = new Server();
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(keyStore.toString());
        tls.setKeyStorePassword("changeit");
        tls.setKeyStoreType("PKCS12");
        HttpConfiguration http = new HttpConfiguration();
        http.addCustomizer(new SecureRequestCustomizer());
        ServerConnector connector = new ServerConnector(server, tls, new HttpConnectionFactory(http));
        connector.setHost(bindAddress);
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                Handler host = hosts.get(Request.getServerName(request));
                if (host != null && host.handle(request, response, callback)) return true;
                System.out.println("[stand-in] no route for " + Request.getServerName(request) + request.getHttpURI().getPathQuery());
                send(response, callback, 404, "{\"success\":false,\"cause\":\"Not found\"}");
                return true;
            }
        });
    }

    public StandInServers start() throws Exception {
        server.start();
        return this;
    }

    public void stop() throws Exception {
        server.stop();
    }

    static void send(Response response, Callback callback, int status, String json) {
        response.setStatus(status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
        Content.Sink.write(response, true, json, callback);
    }

    /** Arguments: key store, Hypixel data folder; binds 127.0.0.1:443. Runs until killed. */
    public static void main(String[] args) throws Exception {
        new StandInServers("127.0.0.1", 443, Path.of(args[0]), Path.of(args[1])).start();
        System.out.println("[stand-in] serving " + String.join(", ", HYPIXEL_HOST, DISCORD_HOST) + " on 127.0.0.1:443");
        Thread.currentThread().join();
    }
}

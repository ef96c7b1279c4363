// The stand-in servers: plain replacements, on this machine, for the servers the mod talks to
// (Hypixel's API, Discord, the ElbeLia backend, GitHub). One TLS port serves them all and routes
// each request by its host name. They answer from files and print what they receive.
package standin.servers;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class StandInServers {
    public static final String HYPIXEL_HOST = "api.hypixel.net";
    public static final String DISCORD_HOST = "discord.com";
    public static final String BACKEND_HOST = "feed.hostedflips.example";
    public static final String GITHUB_API_HOST = "api.github.com";
    public static final String GITHUB_HOST = "github.com";

    private final Server server;
    private final BackendStandIn backend;

    /**
     * keyStore: a PKCS12 store (password "changeit") whose certificate names every host.
     * hypixelData: the folder of plain JSON the Hypixel stand-in serves. backendData: the backend's
     * link codes (accounts.json). githubData: the latest release and its fabric.mod.json.
     */
    public StandInServers(String bindAddress, int port, Path keyStore, Path hypixelData, Path backendData, Path githubData) throws Exception {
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
        backend = new BackendStandIn(backendData);
        ContextHandler backendContext = host(null, BACKEND_HOST);
        backendContext.setHandler(backend.handler(server, backendContext));
        server.setHandler(new ContextHandlerCollection(
                host(new HypixelStandIn(hypixelData), HYPIXEL_HOST),
                host(new DiscordStandIn(), DISCORD_HOST),
                backendContext,
                host(new GitHubStandIn(githubData), GITHUB_API_HOST, GITHUB_HOST)));
    }

    private static ContextHandler host(Handler handler, String... names) {
        ContextHandler context = new ContextHandler(handler, "/");
        context.setVirtualHosts(List.of(names));
        return context;
    }

    public StandInServers start() throws Exception {
        server.start();
        return this;
    }

    public BackendStandIn backend() {
        return backend;
    }

    static void send(Response response, Callback callback, int status, String json) {
        response.setStatus(status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
        Content.Sink.write(response, true, json, callback);
    }

    /**
     * Arguments: key store, Hypixel data folder, backend data folder, GitHub data folder, and a
     * named pipe whose lines are backend commands (see BackendStandIn.command). Binds
     * 127.0.0.1:443; runs until killed.
     */
    public static void main(String[] args) throws Exception {
        StandInServers servers = new StandInServers("127.0.0.1", 443, Path.of(args[0]), Path.of(args[1]), Path.of(args[2]), Path.of(args[3])).start();
        System.out.println("[stand-in] serving " + String.join(", ", HYPIXEL_HOST, DISCORD_HOST, BACKEND_HOST, GITHUB_API_HOST, GITHUB_HOST) + " on 127.0.0.1:443");
        while (true) {
            try (BufferedReader commands = Files.newBufferedReader(Path.of(args[4]))) {
                for (String line; (line = commands.readLine()) != null; ) System.out.println("[backend] " + servers.backend.command(line.strip()));
            }
        }
    }
}

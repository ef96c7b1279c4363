// Stand-in for GitHub (api.github.com and github.com): serves the latest release of
// example-maintainer/ElbeLia and its two assets, the jar and its .sha256, from a folder of plain data.
package standin.servers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The data folder holds release.json (the latest release in the API's shape: tag_name and assets
 * with name and browser_download_url) and fabric.mod.json (that release's metadata). The .jar asset
 * is a zip the stand-in builds from that metadata; the .sha256 asset is the SHA-256 of exactly those
 * bytes. Anything else answers 404.
 */
final class GitHubStandIn extends Handler.Abstract {
    static final String LATEST = "/repos/example-maintainer/ElbeLia/releases/latest";
    private final String release;
    /** Each asset's body by its browser_download_url, made once at start. */
    private final Map<String, byte[]> assets = new HashMap<>();

    GitHubStandIn(Path folder) throws Exception {
        release = Files.readString(folder.resolve("release.json"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(Files.readAllBytes(folder.resolve("fabric.mod.json")));
        }
        byte[] jar = bytes.toByteArray();
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
        for (JsonElement element : JsonParser.parseString(release).getAsJsonObject().getAsJsonArray("assets")) {
            JsonObject asset = element.getAsJsonObject();
            String name = asset.get("name").getAsString();
            String url = asset.get("browser_download_url").getAsString();
            if (name.endsWith(".jar")) assets.put(url, jar);
            if (name.endsWith(".sha256"))
                assets.put(url, (sha256 + "  " + name.substring(0, name.length() - ".sha256".length()) + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String url = "https://" + Request.getServerName(request) + request.getHttpURI().getPath();
        System.out.println("[github] " + request.getMethod() + " " + url);
        if (!"GET".equals(request.getMethod())) return false;
        if (url.equals("https://" + StandInServers.GITHUB_API_HOST + LATEST)) {
            StandInServers.send(response, callback, 200, release);
            return true;
        }
        byte[] body = assets.get(url);
        if (body == null) return false;
        // This stub serves the asset bytes directly; github.com answers a browser_download_url
        // with a redirect to its download host.
        response.setStatus(200);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/octet-stream");
        response.write(true, ByteBuffer.wrap(body), callback);
        return true;
    }
}

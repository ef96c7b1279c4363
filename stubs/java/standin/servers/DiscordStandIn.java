// Stand-in for Discord's webhook endpoint: POST /api/webhooks/{id}/{token} prints the message it
// was sent and answers as Discord does with wait=true: 200 and the created message.
package standin.servers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DiscordStandIn extends Handler.Abstract {
    private static final Pattern WEBHOOK = Pattern.compile("/api(?:/v\\d+)?/webhooks/(\\d+)/[A-Za-z0-9_-]+");
    private final AtomicLong messages = new AtomicLong(1_300_000_000_000_000_000L);

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        Matcher webhook = WEBHOOK.matcher(request.getHttpURI().getPath());
        if (!"POST".equals(request.getMethod()) || !webhook.matches()) return false;
        String body = Content.Source.asString(request);
        System.out.println("[discord] webhook " + webhook.group(1) + " got " + body);
        JsonObject message = JsonParser.parseString(body).getAsJsonObject();
        message.addProperty("id", Long.toString(messages.incrementAndGet()));
        message.addProperty("type", 0);
        message.addProperty("channel_id", "1200000000000000001");
        message.addProperty("webhook_id", webhook.group(1));
        // Always 200 with the message, ignoring wait; Discord answers 204 with no body unless
        // wait=true, and rejects a wrong token, which this never checks.
        StandInServers.send(response, callback, 200, message.toString());
        return true;
    }
}

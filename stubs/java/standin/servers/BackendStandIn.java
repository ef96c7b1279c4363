// Stand-in for the ElbeLia backend (a server that commands other machines): the account routes
// (link, sync), credential rotation, the provider socket, the hosted flip feed (relayed from
// feed.json) and the report posts (PreAPI hint, observed auction, competitor observation). It checks bearers, answers in the
// shapes the client parses, prints what it receives and relays controls typed on its input. It
// keeps no telemetry, filtering or pricing logic of its own.
package standin.servers;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class BackendStandIn {
    private final JsonObject linkCodes;
    private final com.google.gson.JsonArray feed;
    /** Device token to profile. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AtomicLong revisions = new AtomicLong();
    private volatile ProviderSocket provider;

    BackendStandIn(Path data) throws Exception {
        linkCodes = JsonParser.parseString(Files.readString(data.resolve("accounts.json"))).getAsJsonObject().getAsJsonObject("linkCodes");
        feed = JsonParser.parseString(Files.readString(data.resolve("feed.json"))).getAsJsonObject().getAsJsonArray("messages");
    }

    Handler handler(Server server, ContextHandler context) {
        WebSocketUpgradeHandler sockets = WebSocketUpgradeHandler.from(server, context, container -> {
            container.addMapping("/v1/flips", (request, response, callback) -> {
                if (profile(request.getHeaders().get(HttpHeader.AUTHORIZATION)) == null) {
                    System.out.println("[backend] flip feed refused: unknown bearer");
                    Response.writeError(request, response, callback, 401);
                    return null;
                }
                return new FeedSocket();
            });
            container.addMapping("regex|^/v1/providers/[A-Za-z0-9_-]+/socket$", (request, response, callback) -> {
                    if (profile(request.getHeaders().get(HttpHeader.AUTHORIZATION)) == null) {
                        System.out.println("[backend] provider socket refused: unknown bearer");
                        Response.writeError(request, response, callback, 401);
                        return null;
                    }
                    String path = request.getHttpURI().getPath();
                    return new ProviderSocket(path.substring("/v1/providers/".length(), path.length() - "/socket".length()));
                });
        });
        sockets.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                return post(request, response, callback);
            }
        });
        return sockets;
    }

    private String profile(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
    }

    private boolean post(Request request, Response response, Callback callback) throws Exception {
        if (!"POST".equals(request.getMethod())) return false;
        String path = request.getHttpURI().getPath();
        JsonObject body = JsonParser.parseString(Content.Source.asString(request)).getAsJsonObject();
        String profile = profile(request.getHeaders().get(HttpHeader.AUTHORIZATION));
        System.out.println("[backend] POST " + path + " " + body);
        JsonObject answer = new JsonObject();
        switch (path) {
            case "/v1/devices/link" -> {
                String code = body.get("code").getAsString();
                if (!linkCodes.has(code)) {
                    answer.addProperty("code", "link_code_unknown");
                    StandInServers.send(response, callback, 404, answer.toString());
                    return true;
                }
                String token = newToken(linkCodes.get(code).getAsString());
                answer.addProperty("deviceToken", token);
                answer.addProperty("deviceId", UUID.randomUUID().toString());
                answer.addProperty("profile", tokens.get(token));
            }
            case "/v1/account/sync" -> {
                if (profile == null) return unauthorized(response, callback);
                answer.addProperty("profile", profile);
                answer.addProperty("revision", revisions.incrementAndGet());
            }
            case "/v1/preapi/hints" -> {
                answer.addProperty("accepted", true);
                answer.addProperty("code", "accepted");
                answer.addProperty("auctionId", UUID.nameUUIDFromBytes(body.toString().getBytes()).toString().replace("-", ""));
                answer.addProperty("listingAgeMs", 1_500L);
                answer.addProperty("inBuyGrace", true);
                answer.addProperty("purchasableAt", System.currentTimeMillis() + 18_500L);
            }
            case "/v1/preapi/observed-auctions" -> {
                if (profile == null) return unauthorized(response, callback);
                answer.addProperty("accepted", true);
                answer.addProperty("code", "observed");
            }
            case "/v1/competitor-observations" -> {
                if (profile == null) return unauthorized(response, callback);
                answer.addProperty("accepted", true);
                answer.addProperty("acceptedByBackend", true);
            }
            case "/v1/devices/rotate" -> {
                if (profile == null) return unauthorized(response, callback);
                tokens.remove(request.getHeaders().get(HttpHeader.AUTHORIZATION).substring(7));
                answer.addProperty("deviceToken", newToken(profile));
                answer.addProperty("deviceId", UUID.randomUUID().toString());
                answer.addProperty("rotatedAt", System.currentTimeMillis());
                response.getHeaders().put(HttpHeader.CACHE_CONTROL, "no-store");
            }
            default -> {
                return false;
            }
        }
        StandInServers.send(response, callback, 200, answer.toString());
        return true;
    }

    private static boolean unauthorized(Response response, Callback callback) {
        StandInServers.send(response, callback, 401, "{\"code\":\"unauthorized\"}");
        return true;
    }

    private String newToken(String profile) {
        String token = "dev_" + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, profile);
        return token;
    }

    /**
     * A line typed on the stand-in's input: "snapshot [reason]" sends SNAPSHOT_REQUEST, and
     * "control ACTION [payload JSON]" sends a CONTROL_REQUEST, to the connected provider.
     */
    public String command(String line) {
        ProviderSocket socket = provider;
        if (socket == null) return "no provider is connected";
        String[] parts = line.split(" ", 3);
        JsonObject payload = new JsonObject();
        switch (parts[0]) {
            case "snapshot" -> {
                payload.addProperty("reason", parts.length > 1 ? line.substring("snapshot ".length()) : "operator_request");
                return socket.send("SNAPSHOT_REQUEST", payload, false, null);
            }
            case "control" -> {
                payload.addProperty("action", parts[1]);
                payload.add("payload", parts.length > 2 ? JsonParser.parseString(parts[2]) : new JsonObject());
                return socket.send("CONTROL_REQUEST", payload, true, null);
            }
            default -> {
                return "unknown command: " + line;
            }
        }
    }

    /**
     * One flip-feed connection: after the client's subscribe, "subscribed" and then every message of
     * feed.json with its sequence number; those the client already has (up to its lastSequence) are
     * sent again flagged as replays, as after a reconnect.
     */
    public final class FeedSocket implements Session.Listener.AutoDemanding {
        private Session session;

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
        }

        @Override
        public void onWebSocketText(String text) {
            JsonObject subscribe = JsonParser.parseString(text).getAsJsonObject();
            System.out.println("[backend] flip feed " + subscribe);
            long last = subscribe.get("lastSequence").getAsLong();
            session.sendText("{\"type\":\"subscribed\"}", org.eclipse.jetty.websocket.api.Callback.NOOP);
            for (int i = 0; i < feed.size(); i++) {
                JsonObject message = feed.get(i).getAsJsonObject().deepCopy();
                message.addProperty("sequence", i + 1);
                message.addProperty("replay", i + 1 <= last);
                session.sendText(message.toString(), org.eclipse.jetty.websocket.api.Callback.NOOP);
            }
        }
    }

    /** One provider connection: WELCOME after HELLO, an ACK for each durable frame. */
    public final class ProviderSocket implements Session.Listener.AutoDemanding {
        private final String agentId;
        private Session session;
        private long transportSequence;
        private long durableSequence;

        ProviderSocket(String agentId) {
            this.agentId = agentId;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
            provider = this;
            System.out.println("[backend] provider " + agentId + " connected");
        }

        @Override
        public void onWebSocketText(String text) {
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            String type = frame.get("eventType").getAsString();
            JsonObject payload = frame.getAsJsonObject("payload");
            switch (type) {
                case "HELLO" -> {
                    durableSequence = payload.getAsJsonObject("resume").get("lastServerSequence").getAsLong();
                    System.out.println("[backend] HELLO " + payload);
                    JsonObject welcome = new JsonObject();
                    welcome.addProperty("protocolVersion", 2);
                    welcome.addProperty("heartbeatSeconds", 20);
                    welcome.addProperty("maximumPayloadBytes", 131072);
                    welcome.addProperty("maximumQueueEvents", 2048);
                    welcome.addProperty("serverSessionId", UUID.randomUUID().toString());
                    welcome.addProperty("resumeDecision", "SNAPSHOT");
                    welcome.add("firstReplaySequence", JsonNull.INSTANCE);
                    welcome.add("lastReplaySequence", JsonNull.INSTANCE);
                    welcome.addProperty("liveAutomationAllowed", false);
                    send("WELCOME", welcome, false, null);
                }
                case "HEARTBEAT", "ACK", "NACK" -> System.out.println("[backend] " + type + " " + payload);
                default -> {
                    System.out.println("[backend] " + type + " seq=" + frame.get("sequence").getAsLong() + " " + payload);
                    JsonObject ack = new JsonObject();
                    ack.addProperty("direction", "AGENT_TO_SERVER");
                    ack.addProperty("contiguousSequence", frame.get("sequence").getAsLong());
                    ack.addProperty("eventId", frame.get("eventId").getAsString());
                    ack.addProperty("persisted", true);
                    send("ACK", ack, false, frame.get("eventId"));
                }
            }
        }

        @Override
        public void onWebSocketClose(int status, String reason) {
            if (provider == this) provider = null;
            System.out.println("[backend] provider " + agentId + " closed " + status + " " + reason);
        }

        synchronized String send(String type, JsonObject payload, boolean durable, JsonElement correlationId) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("schemaVersion", 2);
            envelope.addProperty("eventId", "srv_" + UUID.randomUUID());
            envelope.addProperty("sequence", durable ? ++durableSequence : ++transportSequence);
            envelope.addProperty("eventType", type);
            envelope.addProperty("agentId", agentId);
            envelope.addProperty("emittedAt", System.currentTimeMillis());
            envelope.add("payload", payload);
            envelope.add("correlationId", correlationId == null ? JsonNull.INSTANCE : correlationId);
            envelope.addProperty("source", "ELBELIA_BACKEND");
            envelope.addProperty("simulation", false);
            session.sendText(envelope.toString(), org.eclipse.jetty.websocket.api.Callback.NOOP);
            return "sent " + type + " " + payload;
        }
    }
}

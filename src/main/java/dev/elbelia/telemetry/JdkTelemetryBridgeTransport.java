/*
 * Provides the bridge transport on the JDK WebSocket client. connect opens the socket with bearer
 * and version headers and completes with an adapter that is both the JDK listener and the returned
 * Connection. Text fragments are reassembled up to the wire codec's frame size and passed to the
 * bridge listener; oversized messages go to its onBinary instead. Demand is manual: activate makes
 * the first request, and each later request waits until the listener's processing stage completes.
 */
package dev.elbelia.telemetry;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

final class JdkTelemetryBridgeTransport implements TelemetryBridgeTransport {
    private final HttpClient http;

    JdkTelemetryBridgeTransport(HttpClient http) { this.http = http; }

    @Override
    public CompletableFuture<Connection> connect(
            URI endpoint,
            String bearer,
            String clientVersion,
            Listener listener) {
        // The adapter exists before buildAsync because the JDK calls onOpen on it during the
        // handshake.
        Adapter adapter = new Adapter(listener);
        return http.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + bearer)
                .header("X-ElbeLia-Version", clientVersion.isBlank() ? "unknown" : clientVersion)
                .buildAsync(endpoint, adapter)
                .thenApply(socket -> {
                    // bind keeps a socket already set by onOpen; both hold the same WebSocket.
                    adapter.bind(socket);
                    return adapter;
                });
    }

    private static final class Adapter implements WebSocket.Listener, Connection {
        // Largest accepted text message; larger ones are reported as binary.
        private static final long MAX_TOTAL_BYTES = ProviderWireCodec.MAX_FRAME_BYTES;

        private final Listener listener;
        private final StringBuilder text = new StringBuilder();
        private WebSocket socket;
        private long bytes;

        private Adapter(Listener listener) { this.listener = listener; }
        private synchronized void bind(WebSocket value) {
            if (socket == null) socket = value;
        }

        @Override
        public synchronized void onOpen(WebSocket webSocket) {
            socket = webSocket;
        }

        @Override
        public synchronized void activate() {
            // onOpen here never requests, so no message arrives until activate is called after
            // connecting.
            if (socket != null) socket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // bytes is a running total across fragments, pinned at limit+1 once exceeded. After
            // that, fragments are neither measured nor kept, so a message of limit+5 bytes ends as
            // one onBinary call.
            if (bytes <= MAX_TOTAL_BYTES) {
                // length() counts chars, and UTF-8 needs at least one byte per char, so encoding
                // can be skipped for such fragments.
                if (data.length() > MAX_TOTAL_BYTES) {
                    bytes = MAX_TOTAL_BYTES + 1L;
                } else {
                    bytes = Math.min(MAX_TOTAL_BYTES + 1L,
                            bytes + data.toString().getBytes(StandardCharsets.UTF_8).length);
                }
            }
            if (bytes <= MAX_TOTAL_BYTES) {
                text.append(data);
            }
            // Non-final fragments only renew demand, without involving the listener.
            if (!last) {
                webSocket.request(1);
                return null;
            }
            String frame = bytes <= MAX_TOTAL_BYTES ? text.toString() : null;
            // The buffer and counter are reset before dispatch so the next message starts empty.
            text.setLength(0);
            bytes = 0;
            CompletionStage<Void> processed = frame == null
                    ? listener.onBinary()
                    : listener.onText(frame);
            // Demand is renewed whether processing succeeded or failed, so at most one message is
            // handled at a time.
            processed.whenComplete((ignored, error) -> webSocket.request(1));
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // Binary content is never read; each binary fragment causes one onBinary call and one
            // new request.
            listener.onBinary().whenComplete((ignored, error) -> webSocket.request(1));
            return null;
        }

        @Override
        public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
            // The JDK answers the ping itself; one request replaces the ping in the demand.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            // Pongs only renew demand.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Demand is not renewed after a close.
            listener.onClose(statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) { listener.onError(error); }

        @Override
        public CompletableFuture<Void> sendText(String value) {
            WebSocket target;
            // Only the read of socket is locked; the send runs outside the lock so it does not
            // hold up bind, onOpen or activate.
            synchronized (this) {
                target = socket;
            }
            if (target == null) {
                // Before a socket is bound, sends return a failed future instead of throwing.
                return CompletableFuture.failedFuture(
                        new IllegalStateException("transport_not_open"));
            }
            return target.sendText(value, true).thenApply(ignored -> null);
        }

        @Override
        public void close() {
            WebSocket target;
            synchronized (this) {
                target = socket;
            }
            if (target == null) return;
            // If sendClose throws synchronously, abort drops the connection without a closing
            // handshake.
            try { target.sendClose(WebSocket.NORMAL_CLOSURE, "client_reset"); }
            catch (Exception ignored) { target.abort(); }
        }
    }
}

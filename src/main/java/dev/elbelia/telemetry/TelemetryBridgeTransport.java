/*
 * Abstracts a text-message connection. connect takes an endpoint, a bearer credential, a client
 * version and a Listener for text, binary frames, close codes and errors. It completes with a
 * Connection that can send text, be activated and be closed.
 */
package dev.elbelia.telemetry;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

interface TelemetryBridgeTransport {
    CompletableFuture<Connection> connect(URI endpoint, String bearer, String clientVersion, Listener listener);

    interface Connection {
        CompletableFuture<Void> sendText(String text);
        void activate();
        void close();
    }

    interface Listener {
        CompletionStage<Void> onText(String message);
        CompletionStage<Void> onBinary();
        void onClose(int code);
        void onError(Throwable error);
    }
}

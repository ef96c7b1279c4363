/*
 * Turns flip alerts, purchase outcomes and test messages into Discord webhook JSON bodies and
 * posts them from one daemon thread. The enqueue methods read the current settings, build the body
 * up front and offer it to a 200-slot queue, returning false when the settings are not configured
 * or the queue is full. drainSafely sends at most one queued body per run, and skips the run while
 * nextSendAt lies in the future. Rate limits and retryable failures set nextSendAt, which pauses
 * the whole queue, and put the delivery back at the tail. The counters and lastError feed status.
 */
package dev.elbelia.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.elbelia.flips.FlipOpportunity;
import dev.elbelia.flips.FlipPurchaseTracker;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Bounded, asynchronous Discord webhook sink.  Failed deliveries retry with
 * exponential backoff and respect Discord rate limits.
 */
public final class DiscordFlipNotifier implements AutoCloseable {
    /**
     * Holds an already serialized body and how many sends of it have failed so far; retry returns
     * a copy with that count raised by one.
     */
    private record Delivery(String body, int attempts) {
        Delivery retry() {
            return new Delivery(body, attempts + 1);
        }
    }

    public record Status(long sent, long failed, long dropped, int queued, String lastError) {}

    private static final int MAX_QUEUE = 200;
    private final Supplier<DiscordWebhookSettings> settings;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private final ArrayBlockingQueue<Delivery> queue = new ArrayBlockingQueue<>(MAX_QUEUE);
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "elbelia-discord-webhook");
        t.setDaemon(true);
        return t;
    });
    private final AtomicLong sent = new AtomicLong(), failed = new AtomicLong(), dropped = new AtomicLong();
    /**
     * Epoch milliseconds before which drainSafely sends nothing; it is written only on the worker
     * thread.
     */
    private volatile long nextSendAt;
    private volatile String lastError = "";

    public DiscordFlipNotifier(Supplier<DiscordWebhookSettings> settings) {
        this.settings = settings;
        // Starts the drain loop at once: the first run comes after 100 ms, and each later run
        // comes 250 ms after the previous one finishes.
        worker.scheduleWithFixedDelay(this::drainSafely, 100, 250, TimeUnit.MILLISECONDS);
    }

    public boolean enqueue(FlipOpportunity flip) {
        DiscordWebhookSettings target = settings.get();
        if (!target.configured()) return false;
        // The mention choice is fixed into the body here, so a later settings change does not
        // alter alerts that are already queued.
        boolean accepted = queue.offer(new Delivery(payload(flip, target.mentionEveryone()), 0));
        if (!accepted) dropped.incrementAndGet();
        return accepted;
    }

    /** Queues a test message without requiring a real flip. */
    public boolean enqueueTest() {
        if (!settings.get().configured()) return false;
        JsonObject body = baseBody();
        body.addProperty("content", "ElbeLia Discord delivery is configured. Real alerts include taxes, profit, confidence, and the exact auction UUID.");
        return queue.offer(new Delivery(body.toString(), 0));
    }

    public boolean enqueueOutcome(FlipPurchaseTracker.Outcome outcome) {
        if (!settings.get().configured()) return false;
        JsonObject body = baseBody();
        // Only BOUGHT_SUCCESSFULLY gets the check mark; every other state gets the cross.
        String prefix = outcome.state() == FlipPurchaseTracker.State.BOUGHT_SUCCESSFULLY ? "✅ " : "❌ ";
        body.addProperty("content", prefix + outcome.message());
        boolean accepted = queue.offer(new Delivery(body.toString(), 0));
        if (!accepted) dropped.incrementAndGet();
        return accepted;
    }

    public Status status() {
        return new Status(sent.get(), failed.get(), dropped.get(), queue.size(), lastError);
    }

    private void drainSafely() {
        if (System.currentTimeMillis() < nextSendAt) return;
        Delivery delivery = queue.poll();
        if (delivery == null) return;
        DiscordWebhookSettings target = settings.get();
        // Settings are checked again at send time, so a delivery queued before the webhook was
        // disabled is counted as dropped rather than sent.
        if (!target.configured()) {
            dropped.incrementAndGet();
            lastError = "Webhook disabled while delivery was queued";
            return;
        }
        try {
            // Appends wait=true with "?" or "&", depending on whether the URL already carries a
            // query string.
            HttpRequest request = HttpRequest.newBuilder(URI.create(target.webhookUrl() + (target.webhookUrl().contains("?") ? "&" : "?") + "wait=true"))
                    .timeout(Duration.ofSeconds(8))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "ElbeLia/1.8 Discord flip notifier")
                    .POST(HttpRequest.BodyPublishers.ofString(delivery.body()))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Both 200 and 204 count as delivered and clear the last error.
            if (response.statusCode() == 200 || response.statusCode() == 204) {
                sent.incrementAndGet(); lastError = "";
            } else if (response.statusCode() == 429) {
                // The retry_after value in the 429 body pauses the whole queue, and the same
                // delivery goes back to the tail with its attempt count unchanged.
                long waitMillis = retryAfter(response.body());
                nextSendAt = System.currentTimeMillis() + waitMillis;
                if (!queue.offer(delivery)) dropped.incrementAndGet();
                lastError = "Discord rate limited; retrying";
            } else if (response.statusCode() >= 500 && retry(delivery, "Discord HTTP " + response.statusCode())) {
                return;
            } else {
                failed.incrementAndGet(); lastError = "Discord HTTP " + response.statusCode();
            }
        } catch (Exception error) {
            if (!retry(delivery, error.getClass().getSimpleName())) {
                failed.incrementAndGet(); lastError = error.getClass().getSimpleName();
            }
        }
    }

    private boolean retry(Delivery delivery, String reason) {
        // Bodies with 0 to 2 earlier failures are retried, so one body is sent at most four times.
        if (delivery.attempts() >= 3) return false;
        // Backoff doubles from 500 ms: after 0, 1 and 2 earlier failures the pause is 500, 1000
        // and 2000 ms, with a cap of 8000.
        long delay = Math.min(8_000, 500L << delivery.attempts());
        nextSendAt = System.currentTimeMillis() + delay;
        // The retry joins the tail, so bodies queued behind it are sent first once the pause ends.
        boolean queued = queue.offer(delivery.retry());
        if (!queued) dropped.incrementAndGet();
        lastError = reason + "; retry " + (delivery.attempts() + 1) + "/3";
        return queued;
    }

    static String payload(FlipOpportunity flip) {
        return payload(flip, false);
    }

    static String payload(FlipOpportunity flip, boolean mentionEveryone) {
        // The everyone body carries the mention text and allows it to ping; the base body allows
        // no mentions.
        JsonObject body = mentionEveryone ? everyoneBody() : baseBody();
        JsonObject embed = new JsonObject();
        embed.addProperty("title", clean(flip.itemName(), 200));
        embed.addProperty("color", 0x62E6C7);
        // The auction id sits in a code span as a ready-to-copy command and is cut to 40
        // characters.
        embed.addProperty("description", "`/viewauction " + clean(flip.auctionId(), 40) + "`");
        embed.addProperty("timestamp", flip.receivedAt().toString());
        JsonArray fields = new JsonArray();
        field(fields, "Buy", coins(flip.purchasePrice()), true);
        field(fields, "Target", coins(flip.targetPrice()), true);
        field(fields, "Taxes", coins(flip.estimatedFees()), true);
        field(fields, "Net profit", coins(flip.netProfit()), true);
        field(fields, "ROI", String.format(Locale.ROOT, "%.1f%%", flip.roiPercent()), true);
        field(fields, "Confidence / risk", flip.confidencePercent() + "% / " + flip.riskPercent() + "%", true);
        field(fields, "Sell time / volatility", String.format(Locale.ROOT, "%.1fh / %.1f%%", flip.estimatedSellHours(), flip.volatilityPercent()), true);
        field(fields, "Evidence", clean(flip.valuationSource(), 80) + " • " + flip.soldSamples() + " sales • " + flip.activeComparables() + " active", false);
        embed.add("fields", fields);
        JsonObject footer = new JsonObject();
        footer.addProperty("text", "ElbeLia • Verify the auction and confirm purchases manually");
        embed.add("footer", footer);
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        body.add("embeds", embeds);
        return body.toString();
    }

    private static JsonObject baseBody() {
        JsonObject body = new JsonObject();
        body.addProperty("username", "ElbeLia Flips");
        // An empty parse list stops Discord from turning any mention text in the message into a
        // ping.
        JsonObject mentions = new JsonObject(); mentions.add("parse", new JsonArray());
        body.add("allowed_mentions", mentions);
        return body;
    }

    private static JsonObject everyoneBody() {
        JsonObject body = new JsonObject();
        body.addProperty("username", "ElbeLia Flips");
        body.addProperty("content", "@everyone");
        JsonObject mentions = new JsonObject();
        JsonArray parse = new JsonArray(); parse.add("everyone");
        mentions.add("parse", parse);
        body.add("allowed_mentions", mentions);
        return body;
    }

    private static void field(JsonArray fields, String name, String value, boolean inline) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("value", value);
        field.addProperty("inline", inline);
        fields.add(field);
    }

    private static long retryAfter(String body) {
        try {
            double value = JsonParser.parseString(body).getAsJsonObject().get("retry_after").getAsDouble();
            // Values under 100 count as seconds and all others as milliseconds; the result is
            // rounded up and held between 250 ms and 60 s. For example, 1.5 gives 1500 ms, while
            // both 0.1 and 150 give 250 ms.
            return Math.clamp((long) Math.ceil(value * (value < 100 ? 1000 : 1)), 250, 60_000);
        } catch (Exception ignored) {
            // A missing field, a non-numeric value or an unparsable body falls back to a
            // one-second pause.
            return 1_000;
        }
    }

    private static String coins(long value) { return String.format(Locale.ROOT, "%,d coins", value); }

    private static String clean(String value, int max) {
        // Backticks become quotes so the code span cannot close early, and @ becomes a fullwidth
        // sign so the text cannot form a mention.
        String clean = value == null ? "" : value.replace("`", "'").replace("@", "＠").strip();
        // Text that is too long keeps max - 1 characters plus an ellipsis, so the result is
        // exactly max long: a 45-character id becomes 39 characters and "…".
        return clean.length() <= max ? clean : clean.substring(0, max - 1) + "…";
    }

    /**
     * Stops the worker and interrupts any send in progress; bodies still in the queue are not
     * sent.
     */
    @Override public void close() { worker.shutdownNow(); }
}

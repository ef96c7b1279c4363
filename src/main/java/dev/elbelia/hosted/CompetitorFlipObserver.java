/*
 * Detects COFL flip messages in chat from their click events and reports new auctions to a
 * consumer. install and observeDisplayed route displayed chat to a single active instance. parse
 * requires both a view-auction command and a flip-options dialog command for the same id. It marks
 * the flip risky when the visible text, with formatting codes removed, starts with "RISKY:".
 * observe reports the first sighting of each id, plus the first risky sighting. isRisky answers
 * from the same map until the entry expires, and both maps are pruned by age and capped in size.
 */
package dev.elbelia.hosted;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/** Recognizes COFL flip messages in displayed chat by their click commands. */
public final class CompetitorFlipObserver {
    /**
     * Checks normalized ids only: exactly 32 hex digits with no hyphens.
     */
    private static final Pattern UUID = Pattern.compile(
            "(?i)^[0-9a-f]{32}$");
    /**
     * Accepts an auction id either in compact form or in hyphenated 8-4-4-4-12 form.
     */
    private static final String COMMAND_ID =
            "([0-9a-f]{32}|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})";
    /**
     * Must match the whole stripped command, so extra arguments prevent a match.
     */
    private static final Pattern VIEW = Pattern.compile(
            "(?i)^/viewauction\\s+" + COMMAND_ID + "$");
    private static final Pattern OPTIONS = Pattern.compile(
            "(?i)^/cofl\\s+dialog\\s+flipoptions\\s+" + COMMAND_ID + "$");
    private static final long TTL_MS = 5L * 60L * 1_000L;
    private static final int MAX_TRACKED = 2_048;
    /**
     * Calling install(null) makes observeDisplayed ignore all chat.
     */
    private static volatile CompetitorFlipObserver active;

    public static void install(CompetitorFlipObserver observer) {
        active = observer;
    }

    public static void observeDisplayed(Component message) {
        CompetitorFlipObserver observer = active;
        if (observer != null) observer.observe(message);
    }
    // Diagnostic counters; no chat content is kept.
    private final AtomicLong inspected = new AtomicLong();
    private final AtomicLong recognized = new AtomicLong();
    private final AtomicLong unique = new AtomicLong();

    public String status() {
        return "chat inspected/recognized/unique "
                + inspected.get() + "/" + recognized.get() + "/" + unique.get();
    }

    private final Consumer<Observation> consumer;
    /**
     * Maps an id to its expiry time, while observed maps an id to its first-seen time. The two
     * maps are pruned differently for that reason.
     */
    private final Map<String, Long> risky = new ConcurrentHashMap<>();
    private final Map<String, Long> observed = new ConcurrentHashMap<>();

    public CompetitorFlipObserver(Consumer<Observation> consumer) {
        this.consumer = consumer;
    }

    public void observe(Component message) {
        inspected.incrementAndGet();
        parse(message).ifPresent(value -> {
            recognized.incrementAndGet();
            long now = value.observedWallUtcMs();
            prune(now);
            // putIfAbsent keeps the first-seen time, so a repeated message neither resets the age
            // nor counts as new.
            Long previous = observed.putIfAbsent(value.auctionId(), now);
            // A first RISKY message for an already seen auction is reported once more.
            boolean newlyRisky = value.risky()
                    && risky.put(value.auctionId(), now + TTL_MS) == null;
            // For example, a plain message followed by a RISKY one reaches the consumer twice. A
            // further RISKY message for the same id reaches it no more while the risky entry
            // remains.
            if (previous == null || newlyRisky) {
                unique.incrementAndGet();
                consumer.accept(value);
            }
        });
    }

    /**
     * Expired entries are removed lazily here. remove(id, expiry) leaves a newer expiry written in
     * the meantime in place.
     */
    public boolean isRisky(String auctionId) {
        String id = normalize(auctionId);
        Long expiry = risky.get(id);
        if (expiry == null) return false;
        if (expiry < System.currentTimeMillis()) {
            risky.remove(id, expiry);
            return false;
        }
        return true;
    }

    static Optional<Observation> parse(Component message) {
        if (message == null) return Optional.empty();
        String view = null;
        String options = null;
        // Scans every styled part. If several parts carry the same kind of command, the last one
        // wins.
        for (Component part : message.toFlatList()) {
            ClickEvent event = part.getStyle().getClickEvent();
            if (event == null) continue;
            String command = switch (event) {
                case ClickEvent.RunCommand run -> run.command();
                case ClickEvent.SuggestCommand suggest -> suggest.command();
                default -> null;
            };
            // Over-long commands are skipped before running any pattern against them.
            if (command == null || command.length() > 160) continue;
            command = command.strip();
            Matcher viewMatch = VIEW.matcher(command);
            if (viewMatch.matches()) view = normalize(viewMatch.group(1));
            Matcher optionsMatch = OPTIONS.matcher(command);
            if (optionsMatch.matches()) options = normalize(optionsMatch.group(1));
        }
        // A message missing either command, or whose two commands name different ids, is not a
        // flip message.
        if (view == null || !view.equals(options)) return Optional.empty();
        // Section-sign formatting codes and non-breaking spaces are removed first. For example,
        // "§cRISKY: ..." becomes "RISKY: ...".
        String text = message.getString()
                .replaceAll("(?i)\\u00a7[0-9A-FK-ORX]", "")
                .replace('\u00a0', ' ')
                .stripLeading();
        boolean risky = text.regionMatches(true, 0, "RISKY:", 0, 6);
        // Both a wall-clock time and a monotonic nanoTime are taken at parse time.
        return Optional.of(new Observation(view, risky, System.currentTimeMillis(), System.nanoTime()));
    }

    /**
     * Does nothing until either map reaches 512 entries. It then drops aged or expired entries and
     * trims each map to MAX_TRACKED.
     */
    private void prune(long now) {
        if (observed.size() < 512 && risky.size() < 512) return;
        observed.entrySet().removeIf(entry -> now - entry.getValue() > TTL_MS);
        risky.entrySet().removeIf(entry -> entry.getValue() < now);
        trim(observed);
        trim(risky);
    }

    /**
     * Removes entries in the map's iteration order, which is not insertion order, until at most
     * MAX_TRACKED remain.
     */
    private static void trim(Map<String, Long> values) {
        if (values.size() <= MAX_TRACKED) return;
        Iterator<String> iterator = values.keySet().iterator();
        while (values.size() > MAX_TRACKED && iterator.hasNext()) {
            values.remove(iterator.next());
        }
    }

    private static String normalize(String value) {
        String id = value == null ? "" : value.replace("-", "")
                .toLowerCase(Locale.ROOT);
        return UUID.matcher(id).matches() ? id : "";
    }

    public record Observation(String auctionId, boolean risky, long observedWallUtcMs, long observedMonotonicNanos) { }
}

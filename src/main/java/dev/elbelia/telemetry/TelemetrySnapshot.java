/*
 * Immutable records that together describe one observation of the client's connection, account,
 * player, inventory, open screen, scoreboard, flip queue, current flip and diagnostics. The
 * compact constructors copy each list and map, so a snapshot cannot change after it is built, and
 * record equality compares contents all the way down. Boxed components such as pingMs or yaw can
 * hold null; primitive ones always carry a value.
 */
package dev.elbelia.telemetry;

import java.util.List;
import java.util.Map;

public record TelemetrySnapshot(long observedAt, Connection connection, Account account, Player player,
                                Inventory inventory, Screen screen, List<String> scoreboard, QueueState queue,
                                ActiveFlip activeFlip, Diagnostics diagnostics) {
    public TelemetrySnapshot {
        // Unlike the nested lists, a null scoreboard stays null, so "no scoreboard" and "empty
        // scoreboard" remain different values; List.copyOf throws NullPointerException if any line
        // is null.
        scoreboard = scoreboard == null ? null : List.copyOf(scoreboard);
    }

    public record Connection(String state, String server, String island, Long pingMs) {}

    public record Account(String name, String uuid, boolean anonymized, String profile) {}

    public record Position(double x, double y, double z) {}

    public record Player(Position position, Float yaw, Float pitch, Float health, Float maxHealth,
                         Long purse, Integer selectedHotbarSlot) {}

    public record VisibleItem(int slot, String container, String itemId, String itemUuid, String displayName,
                              int count, String rarity, List<String> lore, boolean enchanted,
                              Map<String, Object> modifiers, String fingerprint, String iconKey) {
        /**
         * Null lore becomes an empty list and null modifiers an empty map; Map.copyOf throws
         * NullPointerException for a null key or value, so a modifier mapped to null fails
         * construction.
         */
        public VisibleItem {
            lore = lore == null ? List.of() : List.copyOf(lore);
            modifiers = modifiers == null ? Map.of() : Map.copyOf(modifiers);
        }
    }

    public record Inventory(long revision, int capacity, Integer selectedHotbarSlot,
                            List<VisibleItem> main, List<VisibleItem> hotbar, List<VisibleItem> armor,
                            VisibleItem offhand, List<VisibleItem> equipment, VisibleItem cursor) {
        /**
         * Each of the four item lists turns null into empty, but offhand and cursor are single
         * items and may stay null.
         */
        public Inventory {
            main = main == null ? List.of() : List.copyOf(main);
            hotbar = hotbar == null ? List.of() : List.copyOf(hotbar);
            armor = armor == null ? List.of() : List.copyOf(armor);
            equipment = equipment == null ? List.of() : List.copyOf(equipment);
        }
    }

    public record Screen(String kind, String title, Integer windowId, Integer rows, Integer columns,
                         List<VisibleItem> slots, Long openedAt) {
        public Screen {
            // Null slots become an empty list, so consumers can iterate slots without a null
            // check.
            slots = slots == null ? List.of() : List.copyOf(slots);
        }
    }

    public record QueueState(int size, boolean paused, long accepted, long filtered, long duplicates, long stale) {}

    public record ActiveFlip(String auctionId, String itemName, long buyPrice, Long targetPrice,
                             Long expectedProfit, Double roiPercent, long receivedAt) {}

    public record Diagnostics(String hostedState, Long hostedPingMs, long lastFlipAt, long reconnects,
                              long sequenceGaps, long malformedMessages, String lastError, String quickBuyState) {}
}

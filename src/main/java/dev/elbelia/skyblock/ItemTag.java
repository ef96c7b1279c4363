package dev.elbelia.skyblock;

import java.util.Locale;
import java.util.Optional;

/** SkyBlock item ids, in the form HypixelAuction keeps them. */
public final class ItemTag {
    private ItemTag() {}

    /**
     * Drops § colour codes, upper-cases with Locale.ROOT and keeps A-Z, 0-9, ':', '_' and '-', as
     * HypixelAuction does for item ids; spaces become '_'. Empty when nothing valid is left.
     */
    public static Optional<String> normalize(String value) {
        if (value == null) return Optional.empty();
        // Colour codes go first so their letter is not kept: "§aHYPERION" gives HYPERION, not
        // AHYPERION. Stripping comes before the space swap, so leading and trailing spaces never
        // become '_'.
        String tag = value.replaceAll("§.", "").strip().replace(' ', '_')
                .toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9:_-]", "");
        return tag.isEmpty() ? Optional.empty() : Optional.of(tag);
    }
}

/*
 * Decodes a base64, gzip-compressed NBT item blob into a Summary of identity and market
 * fingerprints. summary unzips the bytes, checks the root compound, then walks the tags
 * recursively through readCompound, readNamedPayload and readUnnamedPayload. All three share one
 * Holder that gathers the item ID, display name, stack count, pet exp and a sorted map of wanted
 * ExtraAttributes values. After the walk, derived count, pet level and exp-bucket entries are
 * added, and the map is joined into the exact fingerprint, filtered into the structural one and
 * scored for complexity; any failure yields an all-empty Summary.
 */
package dev.elbelia.independent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Hypixel item_bytes is gzip-compressed Minecraft NBT.  This reads the item ID,
 * display name and the ExtraAttributes fields that identify a market variant.
 */
public final class HypixelItemBytes {
    /**
     * Cap on every array or list length read by length(), so a corrupt header can't drive a huge
     * skip or loop.
     */
    private static final int MAX_COLLECTION = 1_000_000;
    private static final Set<String> SCALARS = Set.of(
            "modifier", "rarity_upgrades", "upgrade_level", "hot_potato_count",
            "dungeon_item_level", "art_of_war_count", "wood_singularity_count", "farming_for_dummies_count",
            "skin", "model", "color", "edition", "new_years_cake", "talisman_enrichment",
            "ability_scroll", "petinfo", "art_of_peace_count", "ethermerge", "mana_disintegrator_count",
            "transmission_tuner", "tuned_transmission", "jalapeno_count", "base_stat_boost_percentage",
            "unlocked_slots", "shiny", "perfect_forgeries", "silex", "polarvoid", "drill_part_engine",
            "drill_part_fuel_tank", "drill_part_upgrade_module", "cake_year", "year",
            "captured_player", "personality");
    private static final Set<String> GROUPS = Set.of(
            "enchantments", "attributes", "gems", "gemstones", "runes");
    /**
     * Keys kept in the structural fingerprint, compared after any list index is removed. Unlike
     * SCALARS it holds the derived count, pet_level and pet_exp_bucket keys and lacks modifier and
     * hot_potato_count, so those two shape only the exact fingerprint.
     */
    private static final Set<String> STRUCTURAL = Set.of(
            "count", "rarity_upgrades", "upgrade_level", "dungeon_item_level",
            "art_of_war_count", "wood_singularity_count", "farming_for_dummies_count",
            "skin", "model", "color", "edition", "new_years_cake", "talisman_enrichment",
            "ability_scroll", "petinfo", "pet_level", "pet_exp_bucket", "art_of_peace_count",
            "ethermerge", "mana_disintegrator_count", "transmission_tuner", "tuned_transmission",
            "jalapeno_count", "base_stat_boost_percentage", "unlocked_slots", "shiny",
            "perfect_forgeries", "silex", "polarvoid", "drill_part_engine", "drill_part_fuel_tank",
            "drill_part_upgrade_module", "cake_year", "year", "captured_player", "personality");
    private static final Pattern PET_LEVEL =
            Pattern.compile("(?i)\\[?LVL\\s*(\\d{1,3})\\]?");

    private HypixelItemBytes() {
    }

    /** Exact, structural, and base fingerprints plus display-only identity. */
    public record Summary(String itemId, String fingerprint, String structuralFingerprint,
                          String baseFingerprint, int complexity, String displayName) {
        public Summary {
            itemId = safe(itemId);
            fingerprint = safe(fingerprint);
            structuralFingerprint = safe(structuralFingerprint);
            baseFingerprint = safe(baseFingerprint);
            displayName = safe(displayName);
            complexity = Math.clamp(complexity, 0, 2);
        }
    }

    public static String itemId(String base64) {
        return summary(base64).itemId();
    }

    public static Summary summary(String base64) {
        // Null, blank or over two million characters returns the empty summary before any
        // decoding.
        if (base64 == null || base64.isBlank() || base64.length() > 2_000_000) return empty();
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(base64))))) {
            if (in.readUnsignedByte() != 10) return empty(); // root compound
            in.readUTF(); // root name, unused
            Holder holder = new Holder();
            // Children of the root start from an empty path, giving paths like
            // tag.extraattributes.modifier, which shortPath later trims.
            readCompound(in, 0, "", false, holder);
            // A single item adds no count key; a stack of 3 adds count=3.
            if (holder.count > 1) holder.values.put("count", Integer.toString(holder.count));
            // Must run after the walk: it uses the display name and the exp that canonicalPet
            // stored while reading petinfo.
            int petLevel = petLevel(holder.displayName, holder.petExp);
            if (petLevel > 0) holder.values.put("pet_level", Integer.toString(petLevel));
            // Exp is floored to a multiple of 250,000: 1,234,567 exp gives 4 * 250,000 =
            // 1,000,000, so close exp values share one bucket.
            if (holder.petExp > 0) holder.values.put("pet_exp_bucket",
                    Long.toString((long) holder.petExp / 250_000L * 250_000L));
            String exact = join(holder.values);
            TreeMap<String, String> structural = new TreeMap<>();
            holder.values.forEach((key, value) -> {
                // Group prefixes apply to keys already shortened by shortPath. A list entry's index
                // is set aside first, so "ability_scroll[0]" and "runes[1]" match like their list.
                String bare = key.replaceFirst("\\[\\d+]$", "");
                // The trailing dot lets a bare group key such as "runes" match the "runes."
                // prefix, like its nested keys such as "runes.x".
                String dotted = bare + ".";
                if (STRUCTURAL.contains(bare) || dotted.startsWith("attributes.")
                        || dotted.startsWith("enchantments.") || dotted.startsWith("gems.")
                        || dotted.startsWith("gemstones.") || dotted.startsWith("runes.")) {
                    structural.put(key, value);
                }
            });
            // The base fingerprint is only the stack count, e.g. "count=4", or empty for one item.
            String base = holder.count > 1 ? "count=" + holder.count : "";
            return new Summary(holder.id, exact, join(structural), base,
                    complexity(holder.values), holder.displayName);
        } catch (Exception ignored) {
            // Bad base64, a broken gzip stream, truncated data, too-deep nesting or an unknown tag
            // type all end here.
            return empty();
        }
    }

    /**
     * Reads named tags until an end tag (type 0), giving each child a lowercased dotted path. The
     * extra flag turns on at a compound named ExtraAttributes in any case and stays on for all its
     * descendants.
     */
    private static void readCompound(DataInputStream in, int depth, String path,
                                     boolean inExtra, Holder holder)
            throws IOException {
        // Depth rises by one per nesting level, so this stops recursion on data nested past 32
        // levels.
        if (depth > 32) throw new IOException("NBT too deep");
        while (true) {
            int type = in.readUnsignedByte();
            if (type == 0) return;
            String name = in.readUTF();
            String lower = name.toLowerCase(Locale.ROOT);
            boolean extra = inExtra || "extraattributes".equals(lower);
            String childPath = path.isEmpty() ? lower : path + "." + lower;
            readNamedPayload(in, type, depth + 1, childPath, lower, extra, holder);
        }
    }

    /**
     * Tag types follow NBT numbering: 1 to 6 are numbers recorded as decimal text, 8 a string, 9 a
     * list and 10 a compound. Byte, int and long arrays (7, 11, 12) are skipped by their element
     * width, so they never reach a fingerprint.
     */
    private static void readNamedPayload(DataInputStream in, int type, int depth,
                                         String path, String name, boolean extra,
                                         Holder holder)
            throws IOException {
        switch (type) {
            case 1 -> recordNumber(name, path, extra, Byte.toString(in.readByte()), holder);
            case 2 -> recordNumber(name, path, extra, Short.toString(in.readShort()), holder);
            case 3 -> recordNumber(name, path, extra, Integer.toString(in.readInt()), holder);
            case 4 -> recordNumber(name, path, extra, Long.toString(in.readLong()), holder);
            case 5 -> recordNumber(name, path, extra, Float.toString(in.readFloat()), holder);
            case 6 -> recordNumber(name, path, extra, Double.toString(in.readDouble()), holder);
            case 7 -> in.skipNBytes(length(in));
            case 8 -> recordString(name, path, extra, in.readUTF(), holder);
            case 9 -> { // list: every element is read with its index
                int child = in.readUnsignedByte();
                int count = length(in);
                for (int i = 0; i < count; i++) {
                    readUnnamedPayload(in, child, depth + 1, path, name, extra, holder, i);
                }
            }
            case 10 -> readCompound(in, depth, path, extra, holder);
            case 11 -> in.skipNBytes(length(in) * 4L);
            case 12 -> in.skipNBytes(length(in) * 8L);
            default -> throw new IOException("Unsupported NBT tag " + type);
        }
    }

    /**
     * Same dispatch as readNamedPayload for nameless list elements; scalars carry their index.
     * Compound elements reuse the list's path without an index, so their fields are keyed as
     * direct children of the list.
     */
    private static void readUnnamedPayload(DataInputStream in, int type, int depth,
                                           String path, String name, boolean extra,
                                           Holder holder, int index)
            throws IOException {
        switch (type) {
            case 1 -> recordListValue(name, path, extra, Byte.toString(in.readByte()), holder, index);
            case 2 -> recordListValue(name, path, extra, Short.toString(in.readShort()), holder, index);
            case 3 -> recordListValue(name, path, extra, Integer.toString(in.readInt()), holder, index);
            case 4 -> recordListValue(name, path, extra, Long.toString(in.readLong()), holder, index);
            case 5 -> recordListValue(name, path, extra, Float.toString(in.readFloat()), holder, index);
            case 6 -> recordListValue(name, path, extra, Double.toString(in.readDouble()), holder, index);
            case 7 -> in.skipNBytes(length(in));
            case 8 -> recordListValue(name, path, extra, in.readUTF(), holder, index);
            case 9 -> {
                int child = in.readUnsignedByte();
                int count = length(in);
                for (int i = 0; i < count; i++) {
                    readUnnamedPayload(in, child, depth + 1, path, name, extra, holder, i);
                }
            }
            case 10 -> readCompound(in, depth, path, extra, holder);
            case 11 -> in.skipNBytes(length(in) * 4L);
            case 12 -> in.skipNBytes(length(in) * 8L);
            default -> throw new IOException("Unsupported NBT tag " + type);
        }
    }

    private static void recordListValue(String name, String path, boolean extra,
                                        String value, Holder holder, int index) {
        // Path tag.extraattributes.ability_scroll with index 0 gives the key ability_scroll[0].
        if (!extra || !wanted(name, path)) return;
        // The index keeps list order in the key.
        holder.values.put(shortPath(path) + "[" + index + "]", normalize(value));
    }

    private static void recordString(String name, String path, boolean extra,
                                     String value, Holder holder) {
        // The display name is taken only outside ExtraAttributes; a later display.name replaces an
        // earlier one.
        if (!extra && (path.equals("display.name") || path.endsWith(".display.name"))) {
            holder.displayName = cleanDisplay(value);
        }
        // Only the first ExtraAttributes id string is kept, and it stays out of the value map, so
        // it never appears inside a fingerprint.
        if (extra && "id".equals(name) && holder.id.isBlank()) {
            holder.id = normalize(value);
            return;
        }
        if (extra && wanted(name, path)) {
            holder.values.put(shortPath(path),
                    "petinfo".equals(name) ? canonicalPet(value, holder) : normalize(value));
        }
    }

    private static void recordNumber(String name, String path, boolean extra,
                                     String value, Holder holder) {
        // Tag names were lowercased, so this matches the stack's Count; values below one or
        // unparseable ones become 1.
        if (!extra && "count".equals(name)) {
            try { holder.count = Math.max(1, Integer.parseInt(value)); }
            catch (NumberFormatException malformedCount) { holder.count = 1; }
        }
        if (extra && wanted(name, path)) holder.values.put(shortPath(path), value);
    }

    /**
     * True for a SCALARS name at any depth under ExtraAttributes, or for a path inside or naming a
     * GROUPS compound, e.g. tag.extraattributes.enchantments.sharpness through ".enchantments.".
     */
    private static boolean wanted(String name, String path) {
        if (SCALARS.contains(name)) return true;
        for (String group : GROUPS) if (path.contains("." + group + ".") || path.endsWith("." + group)) return true;
        return false;
    }

    /**
     * Keeps the text after the first "extraattributes.", so tag.extraattributes.gems.x becomes
     * gems.x.
     */
    private static String shortPath(String path) {
        int extra = path.indexOf("extraattributes.");
        return extra >= 0 ? path.substring(extra + "extraattributes.".length()) : path;
    }

    /** Canonical pet info built from selected keys; exp and UUID are left out. */
    private static String canonicalPet(String raw, Holder holder) {
        // Joins the listed PetInfo keys except exp in sorted order, e.g.
        // candyUsed:0,tier:LEGENDARY. If the JSON fails to parse or a chosen value is not a
        // primitive, the raw text minus any uuid field is normalized instead.
        try {
            JsonObject value = JsonParser.parseString(raw).getAsJsonObject();
            TreeMap<String, String> selected = new TreeMap<>();
            // Exp is stored first, so the holder keeps it even when the key loop throws and the
            // fallback runs.
            if (value.has("exp") && !value.get("exp").isJsonNull())
                holder.petExp = value.get("exp").getAsDouble();
            for (String key : PetInfo.PET_KEYS) {
                if ("exp".equals(key)) continue;
                if (value.has(key) && !value.get(key).isJsonNull()) {
                    selected.put(key, value.get(key).getAsString());
                }
            }
            return selected.entrySet().stream()
                    .map(e -> e.getKey() + ':' + normalize(e.getValue()))
                    .reduce((a, b) -> a + ',' + b).orElse("");
        } catch (Exception ignored) {
            return normalize(raw.replaceAll("(?i)\"uuid\"\\s*:\\s*\"[^\"]+\"", ""));
        }
    }

    private static String normalize(String value) {
        return value == null ? "" : value.strip().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private static String cleanDisplay(String value) {
        return value == null ? "" : value.replaceAll("§[0-9A-FK-ORa-fk-or]", "").strip();
    }

    /**
     * A level in the name wins, held to 1..200. Otherwise exp follows a square-root curve:
     * 6,250,000 exp gives sqrt(0.25) = 0.5, times 99 is 49.5, floored to 49, plus 1 is level 50;
     * 25,000,000 or more gives 100 and no exp gives 0.
     */
    private static int petLevel(String displayName, double exp) {
        Matcher matcher = PET_LEVEL.matcher(safe(displayName));
        if (matcher.find()) return Math.clamp(Integer.parseInt(matcher.group(1)), 1, 200);
        if (exp <= 0) return 0;
        if (exp >= 25_000_000) return 100;
        return Math.clamp(1 + (int) Math.floor(Math.sqrt(exp / 25_000_000.0) * 99), 1, 99);
    }

    /**
     * Scores 2 when any key marks a rich variant, 0 when nothing or only count was recorded, else
     * 1, e.g. just modifier gives 1. Since pet_level comes from the display name, any item named
     * with a level like "[Lvl 5]" scores 2.
     */
    private static int complexity(Map<String, String> values) {
        for (String key : values.keySet()) {
            if (key.startsWith("attributes.") || key.equals("skin") || key.equals("edition")
                    || key.equals("new_years_cake") || key.equals("petinfo")
                    || key.equals("pet_level")) return 2;
        }
        return values.isEmpty() || values.keySet().equals(Set.of("count")) ? 0 : 1;
    }

    private static String join(Map<String, String> values) {
        return values.entrySet().stream().map(e -> e.getKey() + '=' + e.getValue())
                .reduce((a, b) -> a + ';' + b).orElse("");
    }

    private static Summary empty() {
        return new Summary("", "", "", "", 0, "");
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Rejects negative lengths and any above MAX_COLLECTION before they serve as a loop bound or
     * skip size.
     */
    private static int length(DataInputStream in) throws IOException {
        int value = in.readInt();
        if (value < 0 || value > MAX_COLLECTION) throw new IOException("Invalid NBT length");
        return value;
    }

    /**
     * Mutable state for one summary call's walk; each call makes its own Holder.
     */
    private static final class Holder {
        String id = "";
        String displayName = "";
        int count = 1;
        double petExp;
        final Map<String, String> values = new TreeMap<>();
    }

    private static final class PetInfo {
        /**
         * Keys copied from petinfo JSON; exp is skipped when building the fingerprint and uuid is
         * not listed, so neither enters it.
         */
        static final Set<String> PET_KEYS = Set.of("type", "tier", "exp", "candyUsed", "heldItem", "skin");
    }
}

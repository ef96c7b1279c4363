package dev.elbelia.independent;

import java.util.Locale;

/**
 * An immutable auction view already extracted from Hypixel's base64 item_bytes.
 * Text fields are normalized on construction.
 *
 * @param uuid                   auction UUID from Hypixel
 * @param auctioneer             auctioneer UUID
 * @param itemId                 item ID read from the item's extra attributes
 * @param itemFingerprint        exact canonical item payload
 * @param structuralFingerprint  market-affecting item configuration only
 * @param baseFingerprint        base item key
 * @param itemComplexity         0 base item, 1 simple modifier, 2 rich modifier
 * @param itemName               display name without formatting codes
 * @param tier                   Hypixel rarity tier
 * @param category               Hypixel category
 * @param extra                  provider searchable metadata
 * @param lore                   cleaned provider item lore
 * @param startingBid            starting bid
 * @param start                  Unix ms start
 * @param end                    Unix ms end
 * @param bin                    whether Hypixel marks this as Buy It Now
 */
public record HypixelAuction(
        String uuid, String auctioneer, String itemId, String itemFingerprint,
        String structuralFingerprint, String baseFingerprint, int itemComplexity,
        String itemName, String tier, String category, String extra, String lore,
        long startingBid, long start, long end, boolean bin) {

    /**
     * Nulls become "" so the key methods can concatenate without null checks. itemId drops §
     * codes, is upper-cased with Locale.ROOT and keeps only A-Z, 0-9, ':', '_' and '-'; e.g. "
     * §aink sack:3" gives "INKSACK:3".
     */
    public HypixelAuction {
        uuid = safe(uuid);
        auctioneer = safe(auctioneer);
        itemId = clean(itemId).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9:_-]", "");
        itemFingerprint = safe(itemFingerprint);
        structuralFingerprint = safe(structuralFingerprint);
        baseFingerprint = safe(baseFingerprint);
        // Out-of-range values are pinned, so 5 becomes 2 and -1 becomes 0.
        itemComplexity = Math.clamp(itemComplexity, 0, 2);
        itemName = clean(itemName);
        tier = safe(tier);
        category = safe(category);
        extra = clean(extra);
        lore = clean(lore);
    }

    /**
     * Auctioneer and base fingerprint are left empty and complexity is 0. The exact fingerprint
     * also serves as the structural one, so structuralSaleKey groups exactly like exactSaleKey
     * here.
     */
    public HypixelAuction(String uuid, String itemId, String itemFingerprint, String itemName, String tier,
                          String category, String extra, String lore, long startingBid, long start,
                          long end, boolean bin) {
        this(uuid, "", itemId, itemFingerprint, itemFingerprint, "", 0, itemName, tier, category,
                extra, lore, startingBid, start, end, bin);
    }

    /** Broad grouping by item, tier and category. */
    public String baseKey() {
        // Tier and category go through token, so "§6Legendary" and "LEGENDARY" give the same part.
        return (!itemId.isBlank() ? itemId : token(itemName)) + '|' + token(tier)
                + '|' + token(category);
    }

    /** Exact variant key including tier, salient lore and extra, excluding UUID. */
    public String exactKey() {
        // This builds on saleKey, so the item fingerprint is included as well. An empty lore or
        // extra leaves an empty part between the separators.
        return saleKey() + '|' + token(tier) + '|' + salientLore(lore) + '|' + token(extra);
    }

    /** Default sale key; same as {@link #exactSaleKey()}. */
    public String saleKey() {
        return exactSaleKey();
    }

    /** Exact item-data bucket; extra and display metadata are not part of it. */
    public String exactSaleKey() {
        return marketId() + "|" + itemFingerprint;
    }

    /** Bucket keyed on the market-affecting item configuration only. */
    public String structuralSaleKey() {
        // The "|S|" and "|B|" markers keep structural and base keys apart from exact keys built on
        // the same market ID.
        return marketId() + "|S|" + structuralFingerprint;
    }

    /** Bucket keyed on the base fingerprint, without modifiers or pet level/exp. */
    public String baseSaleKey() {
        return marketId() + "|B|" + baseFingerprint;
    }

    private String marketId() {
        // Falls back to the normalized display name when no item ID is known.
        return !itemId.isBlank() ? itemId : token(itemName);
    }

    private static String salientLore(String value) {
        StringBuilder out = new StringBuilder();
        for (String line : value.split("\\R")) {
            String normalized = token(line);
            if (normalized.contains("ENCHANT") || normalized.contains("ATTRIBUTE")
                    || normalized.contains("LEVEL") || normalized.contains("RARITY UPGRADED")
                    || normalized.contains("RECOMBOBULATED") || normalized.contains("DUNGEON ITEM")
                    || normalized.contains("MASTER STAR")
                    || normalized.contains("SHINY") || normalized.contains("EDITION")
                    || line.contains("\u272a")) {
                if (!out.isEmpty()) out.append(';');
                out.append(normalized);
            }
        }
        return out.toString();
    }

    private static String clean(String value) {
        // Removes § formatting codes in either case, then trims; e.g. "§6§lHyperion " gives
        // "Hyperion".
        return safe(value).replaceAll("§[0-9A-FK-ORa-fk-or]", "").strip();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String token(String value) {
        // Each run of characters other than A-Z, 0-9 and ✪ becomes one space; e.g. "§aWise
        // Dragon's Armor" gives "WISE DRAGON S ARMOR".
        return clean(value).toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z0-9✪]+", " ")
                .strip();
    }
}

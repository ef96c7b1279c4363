/*
 * Pulls an auction identifier, in 32-hex-digit form with or without dashes, from two places: the
 * click commands of a chat message and the custom data of an item stack. fromComponent walks the
 * flattened message parts and keeps the last /viewauction identifier, but drops everything if any
 * part carries a /cofl command. fromStack copies the item's custom data tag, and fromTag searches
 * it depth-first for an auction-like key whose value is an identifier. Both paths pass the result
 * through normalize, so dashed and plain forms come out identical, and Observation.source records
 * which path found it.
 */
package dev.elbelia.hosted;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Extracts auction identifiers from chat click commands (/viewauction) and item custom data,
 * without any network I/O. Chat messages carrying /cofl commands are ignored.
 */
final class NoKeyAuctionIdentifierProbe {
    /**
     * The identifier must have whitespace or the start before the slash and whitespace or the end
     * after it, so "/viewauction <id> extra" matches but "/viewauctions <id>" does not; group 1 is
     * either form.
     */
    private static final Pattern VIEW_AUCTION = Pattern.compile("(?i)(?:^|\\s)/viewauction\\s+([0-9a-f]{32}|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})(?:\\s|$)");
    private static final Pattern COFL_COMMAND = Pattern.compile("(?i)^/cofl(?:\\s|$)");
    private static final Pattern AUCTION_ID = Pattern.compile("(?i)^[0-9a-f]{32}$|^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    /**
     * Case-insensitive, so keys such as auction_id, auctionUuid, listing-id or a bare auction all
     * qualify.
     */
    private static final Pattern AUCTION_KEY = Pattern.compile("(?i)^(?:auction|listing)[_-]?(?:id|uuid)$|^auction$");

    private NoKeyAuctionIdentifierProbe() {
    }

    /**
     * source is either "CHAT_CLICK" or "ITEM_NBT:" followed by the matching key in upper case.
     */
    record Observation(String auctionId, String source) {
    }

    static Optional<Observation> fromComponent(Component message) {
        if (message == null) {
            return Optional.empty();
        }
        // Later parts overwrite earlier ones, so the last /viewauction command in the message
        // wins.
        String viewed = null;
        boolean coflCommand = false;
        for (Component part : message.toFlatList()) {
            ClickEvent click = part.getStyle().getClickEvent();
            if (click == null) {
                continue;
            }
            // Only run and suggest click events yield a command; other kinds give null, which
            // fromViewAuctionCommand turns into empty.
            String command = switch (click) {
                case ClickEvent.RunCommand run -> run.command();
                case ClickEvent.SuggestCommand suggest -> suggest.command();
                default -> null;
            };
            // One /cofl part anywhere suppresses the whole message, even when a /viewauction part
            // comes before it.
            if (command != null && COFL_COMMAND.matcher(command.strip()).find()) {
                coflCommand = true;
                continue;
            }
            Optional<String> viewedAuction = fromViewAuctionCommand(command);
            if (viewedAuction.isPresent()) {
                viewed = viewedAuction.get();
            }
        }
        if (!coflCommand && viewed != null) {
            return Optional.of(new Observation(viewed, "CHAT_CLICK"));
        }
        return Optional.empty();
    }

    static Optional<Observation> fromStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Optional.empty();
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // The copied tag is searched from depth 0.
        return data == null || data.isEmpty() ? Optional.empty() : fromTag(data.copyTag(), 0);
    }

    static Optional<String> fromViewAuctionCommand(String command) {
        // Commands over 160 characters are rejected before the regex runs.
        if (command == null || command.length() > 160) {
            return Optional.empty();
        }
        Matcher matcher = VIEW_AUCTION.matcher(command.strip());
        // find is used rather than matches, so text may precede the command as long as whitespace
        // separates it.
        return matcher.find() ? Optional.of(normalize(matcher.group(1))) : Optional.empty();
    }

    static Optional<Observation> fromTag(CompoundTag tag, int depth) {
        // The root is depth 0, and compounds nested down to depth 8 are searched; one at depth 9
        // returns empty.
        if (tag == null || depth > 8) {
            return Optional.empty();
        }
        // The first hit in keySet order is returned. A key's own value is tested before its nested
        // content, and a matching key whose value is not an identifier is still descended into.
        for (String key : tag.keySet()) {
            Tag value = tag.get(key);
            if (value == null) {
                continue;
            }
            if (AUCTION_KEY.matcher(key).matches()) {
                Optional<String> string = value.asString();
                if (string.isPresent() && AUCTION_ID.matcher(string.get()).matches()) {
                    return Optional.of(new Observation(normalize(string.get()), "ITEM_NBT:" + key.toUpperCase(Locale.ROOT)));
                }
            }
            Optional<CompoundTag> compound = value.asCompound();
            if (compound.isPresent()) {
                Optional<Observation> nested = fromTag(compound.get(), depth + 1);
                if (nested.isPresent()) {
                    return nested;
                }
            }
            Optional<ListTag> list = value.asList();
            if (list.isPresent()) {
                // List entries that are not compounds are skipped, so identifiers stored directly
                // as list strings are not found.
                for (Tag entry : list.get()) {
                    Optional<CompoundTag> entryCompound = entry.asCompound();
                    if (entryCompound.isEmpty()) {
                        continue;
                    }
                    Optional<Observation> nested = fromTag(entryCompound.get(), depth + 1);
                    if (nested.isPresent()) {
                        return nested;
                    }
                }
            }
        }
        return Optional.empty();
    }

    private static String normalize(String id) {
        // For example, "ABCDEF01-2345-6789-ABCD-EF0123456789" becomes
        // "abcdef0123456789abcdef0123456789".
        return id.replace("-", "").toLowerCase(Locale.ROOT);
    }
}

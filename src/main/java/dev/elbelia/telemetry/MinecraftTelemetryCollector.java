/*
 * Builds one TelemetrySnapshot of the Minecraft client's current state per collect call. It covers
 * the connection and server, the account identity (optionally anonymized with a caller-supplied
 * salt), player position and stats, the player's inventory, any open chest-style container, and
 * the visible sidebar lines. The sidebar is read once and reused to find the area, profile and
 * purse by regex. Every non-empty stack becomes a VisibleItem with a SkyBlock id from custom data,
 * lore from its tooltip, modifiers parsed from name and lore, and a SHA-256 fingerprint. The
 * instance keeps state between calls (an inventory revision and the first-seen time of the open
 * container), so one collector should be reused for successive snapshots.
 */
package dev.elbelia.telemetry;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class MinecraftTelemetryCollector {
    /**
     * Group 1 is the number, with optional thousands commas and decimals, and group 2 is an
     * optional k/m/b suffix. Either an ASCII or a full-width colon is accepted, so "Purse:
     * 1,250.5k" gives "1,250.5" and "k".
     */
    private static final Pattern PURSE = Pattern.compile("(?i)purse\\s*[:：]\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*([kmb]?)");
    /**
     * Group 1 takes everything after the colon to the end of the line.
     */
    private static final Pattern PROFILE = Pattern.compile("(?i)profile\\s*[:：]\\s*(.+)");
    /**
     * Lines labelled either "area" or "island" count, and group 1 takes the rest of the line.
     */
    private static final Pattern AREA = Pattern.compile("(?i)(?:area|island)\\s*[:：]\\s*(.+)");
    /**
     * Used with matches(), so the whole lore line must be a name of 2 to 49 characters starting
     * with a letter, then whitespace and up to 8 Roman-numeral letters, as in "Mana Pool IV".
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("^([A-Za-z][A-Za-z '()-]{1,48})\\s+([IVXLCDM]{1,8})$");
    /**
     * Group 1 is the quality word and group 2 the gem type, matched case-insensitively anywhere in
     * a lore line.
     */
    private static final Pattern GEMSTONE = Pattern.compile("(?i)\\b(ROUGH|FLAWED|FINE|FLAWLESS|PERFECT)\\s+(RUBY|AMBER|TOPAZ|SAPPHIRE|AMETHYST|JADE|JASPER|OPAL|ONYX|AQUAMARINE|CITRINE|PERIDOT)\\b");
    /**
     * Brackets are optional and the level has 1 to 3 digits, so "[Lvl 100] Ender Dragon" yields
     * "100".
     */
    private static final Pattern PET_LEVEL = Pattern.compile("(?i)\\[?LVL\\s*(\\d{1,3})\\]?");
    /**
     * Used with matches(), so an id containing any other character is dropped to null rather than
     * trimmed.
     */
    private static final Pattern SKYBLOCK_ITEM_ID = Pattern.compile("[A-Za-z0-9_:-]{1,96}");
    /**
     * Like the id pattern, it must match the whole value, otherwise the uuid is discarded.
     */
    private static final Pattern ITEM_UUID = Pattern.compile("[A-Fa-f0-9-]{16,64}");
    /**
     * Caps how many container slots one screen reading keeps.
     */
    private static final int MAX_WINDOW_SLOTS = 180;

    /**
     * Advances by one each time the inventory fingerprint changes, so consumers can detect
     * inventory changes without comparing item lists.
     */
    private long inventoryRevision;
    private String inventoryFingerprint = "";
    /**
     * Holds "containerId|title" of the container last seen; it is emptied whenever no container
     * screen is open.
     */
    private String screenFingerprint = "";
    /**
     * The collect time at which the current container fingerprint was first seen, or 0 when no
     * container is open.
     */
    private long screenOpenedAt;

    /**
     * Reads the sidebar first and shares it among the area, profile and purse lookups. The queue,
     * active flip and diagnostics are passed through unchanged, and the salt is used only when
     * anonymization is enabled.
     */
    public TelemetrySnapshot collect(Minecraft client,
                                     TelemetrySettings settings,
                                     byte[] salt,
                                     TelemetrySnapshot.QueueState queue,
                                     TelemetrySnapshot.ActiveFlip activeFlip,
                                     TelemetrySnapshot.Diagnostics diagnostics) {
        long now = System.currentTimeMillis();
        List<String> scoreboard = scoreboard(client);
        // All three must be present; only then is client.level safe to use for the area fallback
        // below.
        boolean connected = client.getConnection() != null && client.player != null && client.level != null;
        String server = null;
        try {
            ServerData serverData = client.getCurrentServer();
            // Any exception while reading server data leaves server null instead of failing the
            // snapshot.
            server = serverData == null ? null : TelemetrySanitizer.text(serverData.ip, 128);
        } catch (Exception ignored) {
        }

        String area = find(scoreboard, AREA);
        // When the sidebar has no area line, the dimension identifier is used instead, giving a
        // value such as "minecraft:overworld".
        if ((area == null || area.isBlank()) && connected) {
            try {
                area = TelemetrySanitizer.text(client.level.dimension().identifier().toString(), 96);
            } catch (Exception ignored) {
            }
        }

        TelemetrySnapshot.Connection connection = new TelemetrySnapshot.Connection(
                connected ? "CONNECTED" : "DISCONNECTED",
                server,
                blankToNull(area),
                ping(client));

        String username = null;
        String uuid = null;
        if (client.getUser() != null) {
            username = TelemetrySanitizer.text(client.getUser().getName(), 64);
            try {
                uuid = client.getUser().getProfileId().toString();
            } catch (Exception ignored) {
            }
        }
        if (settings.anonymization()) {
            // The anonymized result goes through blankToNull because a missing input may come back
            // blank.
            username = blankToNull(TelemetrySanitizer.anonymize(username, salt));
            uuid = blankToNull(TelemetrySanitizer.anonymize(uuid, salt));
        }
        String profile = find(scoreboard, PROFILE);
        // The profile is anonymized only when one was found on the sidebar; otherwise it stays
        // null.
        if (settings.anonymization() && profile != null) {
            profile = TelemetrySanitizer.anonymize(profile, salt);
        }

        TelemetrySnapshot.Account account = new TelemetrySnapshot.Account(
                blankToNull(username),
                blankToNull(uuid),
                settings.anonymization(),
                blankToNull(profile));

        // The same timestamp is used as the snapshot time and as the candidate open time of a
        // container screen.
        return new TelemetrySnapshot(
                now,
                connection,
                account,
                player(client, scoreboard),
                inventory(client),
                screen(client, now),
                scoreboard,
                queue,
                activeFlip,
                diagnostics);
    }

    /**
     * Without a player, only the purse (read from the sidebar) is filled. Each reading has its own
     * try, so one failure nulls just that field.
     */
    private TelemetrySnapshot.Player player(Minecraft client, List<String> scoreboard) {
        if (client.player == null) {
            return new TelemetrySnapshot.Player(null, null, null, null, null, purse(scoreboard), null);
        }
        TelemetrySnapshot.Position position = null;
        try {
            position = new TelemetrySnapshot.Position(client.player.getX(), client.player.getY(), client.player.getZ());
        } catch (Exception ignored) {
        }
        Float yaw = null;
        Float pitch = null;
        try {
            yaw = client.player.getYRot();
            pitch = client.player.getXRot();
        } catch (Exception ignored) {
        }
        Float health = null;
        Float maxHealth = null;
        try {
            health = client.player.getHealth();
            maxHealth = client.player.getMaxHealth();
        } catch (Exception ignored) {
        }
        Integer selectedSlot = null;
        try {
            selectedSlot = client.player.getInventory().getSelectedSlot();
        } catch (Exception ignored) {
        }
        return new TelemetrySnapshot.Player(position, yaw, pitch, health, maxHealth, purse(scoreboard), selectedSlot);
    }

    /**
     * Returns null without a player. Slots 0 to 35 are mapped by SlotMapping to a region and
     * index, and HOTBAR items are kept apart from main items.
     */
    private TelemetrySnapshot.Inventory inventory(Minecraft client) {
        if (client.player == null) return null;
        List<TelemetrySnapshot.VisibleItem> mainItems = new ArrayList<>();
        List<TelemetrySnapshot.VisibleItem> hotbarItems = new ArrayList<>();
        Inventory inventory = client.player.getInventory();
        // Stops at slot 35 and also at the container size, so a smaller inventory is never read
        // past its end.
        for (int inventorySlot = 0; inventorySlot <= 35 && inventorySlot < inventory.getContainerSize(); inventorySlot++) {
            SlotMapping.Slot mapped = SlotMapping.playerInventory(inventorySlot);
            TelemetrySnapshot.VisibleItem item = item(mapped.index(), mapped.region().name(), inventory.getItem(inventorySlot), client);
            if (item != null) {
                (mapped.region() == SlotMapping.Region.HOTBAR ? hotbarItems : mainItems).add(item);
            }
        }
        List<TelemetrySnapshot.VisibleItem> armor = new ArrayList<>();
        // Head-to-feet order fixes the armor indexes as 0 to 3.
        EquipmentSlot[] equipmentSlots = new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        };
        for (int index = 0; index < equipmentSlots.length; index++) {
            TelemetrySnapshot.VisibleItem item = item(index, "ARMOR", client.player.getItemBySlot(equipmentSlots[index]), client);
            if (item != null) armor.add(item);
        }
        // Offhand and cursor use index 0 because each region holds a single stack; the cursor is
        // the stack carried by the open menu.
        TelemetrySnapshot.VisibleItem offhand = item(0, "OFFHAND", client.player.getItemBySlot(EquipmentSlot.OFFHAND), client);
        TelemetrySnapshot.VisibleItem cursor = null;
        try {
            cursor = item(0, "CURSOR", client.player.containerMenu.getCarried(), client);
        } catch (Exception ignored) {
        }

        // Hashes the string forms of every region together, so any change in any item bumps the
        // revision. On the first call the empty initial fingerprint never equals a 64-character
        // digest, so the revision becomes 1.
        String fingerprint = digest(mainItems + "|" + hotbarItems + "|" + armor + "|" + offhand + "|" + cursor);
        if (!fingerprint.equals(inventoryFingerprint)) {
            inventoryFingerprint = fingerprint;
            inventoryRevision++;
        }
        Integer selected = null;
        try {
            selected = inventory.getSelectedSlot();
        } catch (Exception ignored) {
        }
        // 36 is the fixed count of main plus hotbar slots, and List.of() fills a field this
        // collector never populates.
        return new TelemetrySnapshot.Inventory(
                Math.max(1L, inventoryRevision),
                36,
                selected,
                mainItems,
                hotbarItems,
                armor,
                offhand,
                List.of(),
                cursor);
    }

    /**
     * Only ContainerScreen menus are described; any other screen, or none, reports "NONE" and
     * resets the open-time tracking.
     */
    private TelemetrySnapshot.Screen screen(Minecraft client, long now) {
        if (client.screen instanceof ContainerScreen currentContainer) {
            String title = TelemetrySanitizer.title(currentContainer.getTitle().getString());
            ChestMenu menu = currentContainer.getMenu();
            List<Slot> containerSlots = new ArrayList<>();
            // Only the container's own slots; the player's inventory slots are skipped
            for (Slot current : menu.slots) {
                // The cap counts only kept slots, so player-inventory slots skipped below do not
                // use it up.
                if (containerSlots.size() >= MAX_WINDOW_SLOTS) break;
                if (client.player != null && current.container == client.player.getInventory()) continue;
                containerSlots.add(current);
            }
            // For a six-row chest this is 54, which drives both the classifier's rows and columns
            // and SlotMapping's window regions.
            int size = containerSlots.size();
            ContainerClassifier.Description description = ContainerClassifier.classify(title, size, true);
            List<TelemetrySnapshot.VisibleItem> items = new ArrayList<>();
            for (int visibleIndex = 0; visibleIndex < size; visibleIndex++) {
                SlotMapping.Slot mapped = SlotMapping.window(visibleIndex, size);
                TelemetrySnapshot.VisibleItem item = item(mapped.index(), mapped.region().name(), containerSlots.get(visibleIndex).getItem(), client);
                if (item != null) items.add(item);
            }
            // A new container id or a changed title starts a new open time; the same id and title
            // keep the time first recorded.
            String fingerprint = menu.containerId + "|" + title;
            if (!fingerprint.equals(screenFingerprint)) {
                screenFingerprint = fingerprint;
                screenOpenedAt = now;
            }
            return new TelemetrySnapshot.Screen(
                    description.kind().name(),
                    blankToNull(title),
                    menu.containerId,
                    description.rows(),
                    description.columns(),
                    items,
                    screenOpenedAt);
        }
        // Resetting here means the next container opened gets a fresh timestamp even if it reuses
        // the old id and title.
        screenFingerprint = "";
        screenOpenedAt = 0;
        return new TelemetrySnapshot.Screen("NONE", null, null, null, null, List.of(), null);
    }

    /**
     * Returns null for empty stacks so callers can skip them. itemId prefers the SkyBlock id and
     * falls back to the registry key, such as "minecraft:diamond_sword".
     */
    private TelemetrySnapshot.VisibleItem item(int slot, String region, ItemStack stack, Minecraft client) {
        if (stack == null || stack.isEmpty()) return null;
        String minecraftItemId = null;
        try {
            minecraftItemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        } catch (Exception ignored) {
        }
        SkyBlockIdentity skyblockIdentity = identity(stack);
        String itemId = skyblockIdentity.itemId() != null ? skyblockIdentity.itemId() : minecraftItemId;
        String name = TelemetrySanitizer.itemName(stack.getHoverName().getString());
        String rarity = null;
        try {
            rarity = TelemetrySanitizer.text(stack.getRarity().getSerializedName(), 32);
        } catch (Exception ignored) {
        }
        List<String> lore = new ArrayList<>();
        try {
            List<Component> components = stack.getTooltipLines(Item.TooltipContext.of(client.level), client.player, TooltipFlag.NORMAL);
            // skip(1) drops the first tooltip line, which in Minecraft is the item's name, already
            // held in name. At most 20 further lines are kept, and blank ones are dropped.
            for (Component component : components.stream().skip(1).limit(20).toList()) {
                String text = TelemetrySanitizer.text(component.getString(), 240);
                if (!text.isBlank()) lore.add(text);
            }
        } catch (Exception ignored) {
        }
        Map<String, Object> modifiers = modifiers(stack, name, lore);
        boolean enchanted = false;
        try {
            enchanted = stack.isEnchanted() || stack.hasFoil();
        } catch (Exception ignored) {
        }
        // The fingerprint leaves out slot and region, so identical stacks in different slots share
        // a fingerprint.
        String fingerprint = digest(itemId + "|" + skyblockIdentity.itemUuid() + "|" + name + "|" + stack.getCount() + "|" + rarity + "|" + lore + "|" + modifiers + "|" + enchanted);
        return new TelemetrySnapshot.VisibleItem(
                slot,
                region,
                blankToNull(itemId),
                blankToNull(skyblockIdentity.itemUuid()),
                name,
                Math.max(1, stack.getCount()),
                blankToNull(rarity),
                lore,
                enchanted,
                modifiers,
                fingerprint,
                blankToNull(minecraftItemId));
    }

    /**
     * Returns an immutable map that has a key only for the features actually found, so an item
     * with none gives an empty map.
     */
    private Map<String, Object> modifiers(ItemStack stack, String name, List<String> lore) {
        Map<String, Object> output = new LinkedHashMap<>();
        try {
            Map<String, Integer> enchantments = new LinkedHashMap<>();
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
                // At most 32 enchantments are recorded, keyed by registered name; blank names are
                // skipped.
                if (enchantments.size() >= 32) break;
                String enchantmentId = TelemetrySanitizer.text(entry.getKey().getRegisteredName(), 64);
                if (!enchantmentId.isBlank()) enchantments.put(enchantmentId, entry.getIntValue());
            }
            if (!enchantments.isEmpty()) output.put("enchantments", Map.copyOf(enchantments));
        } catch (Exception ignored) {
        }

        String searchable = name + "\n" + String.join("\n", lore);
        // Counts ✪ and ★ anywhere in the name and lore and caps the total at 15, so 17 stars are
        // reported as 15.
        long stars = searchable.codePoints().filter(codePoint -> codePoint == '✪' || codePoint == '★').count();
        if (stars > 0) output.put("stars", Math.min(15L, stars));
        if (searchable.toLowerCase(Locale.ROOT).contains("recombobulated")) output.put("recombobulated", true);

        Matcher petLevel = PET_LEVEL.matcher(name);
        // Only the first match in the name counts, clamped to 1..200; "Lvl 0" is reported as 1.
        // Three digits cannot overflow parseInt.
        if (petLevel.find()) output.put("petLevel", Math.clamp(Integer.parseInt(petLevel.group(1)), 1, 200));

        Map<String, String> gemstones = new LinkedHashMap<>();
        Map<String, Integer> attributes = new LinkedHashMap<>();
        for (String line : lore) {
            Matcher gemstone = GEMSTONE.matcher(line);
            // Each match maps gem type to quality, so a type seen twice keeps its last quality.
            // Collection stops once 16 types are held.
            while (gemstone.find() && gemstones.size() < 16) {
                gemstones.put(gemstone.group(2).toUpperCase(Locale.ROOT), gemstone.group(1).toUpperCase(Locale.ROOT));
            }
            Matcher attribute = ATTRIBUTE.matcher(line);
            // A numeral that evaluates to 0 is not recorded. A repeated attribute name overwrites
            // its earlier level.
            if (attribute.matches() && attributes.size() < 16) {
                int level = roman(attribute.group(2));
                if (level > 0) attributes.put(TelemetrySanitizer.text(attribute.group(1), 48), level);
            }
        }
        if (!gemstones.isEmpty()) output.put("gemstones", Map.copyOf(gemstones));
        if (!attributes.isEmpty()) output.put("attributes", Map.copyOf(attributes));
        // Both the outer map and its nested maps are immutable copies.
        return Map.copyOf(output);
    }

    /**
     * Returns null when there is no level, but an empty list when there is no sidebar objective or
     * reading fails. Hidden scores are removed, then lines are sorted highest score first with
     * ties by owner. Each line is team prefix plus owner name plus team suffix, and at most 32
     * non-blank lines are kept.
     */
    private static List<String> scoreboard(Minecraft client) {
        if (client.level == null) return null;
        List<String> lines = new ArrayList<>();
        try {
            Scoreboard scoreboard = client.level.getScoreboard();
            Objective objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
            if (objective == null) return List.of();
            List<PlayerScoreEntry> entries = new ArrayList<>(scoreboard.listPlayerScores(objective));
            entries.removeIf(PlayerScoreEntry::isHidden);
            entries.sort(Comparator.comparingInt(PlayerScoreEntry::value).reversed()
                    .thenComparing(PlayerScoreEntry::owner));
            for (PlayerScoreEntry entry : entries) {
                if (lines.size() >= 32) break;
                PlayerTeam team = scoreboard.getPlayersTeam(entry.owner());
                String visible = team == null ? "" : team.getPlayerPrefix().getString();
                visible += entry.ownerName().getString();
                visible += team == null ? "" : team.getPlayerSuffix().getString();
                visible = TelemetrySanitizer.scoreboard(visible);
                if (!visible.isBlank()) lines.add(visible);
            }
            return List.copyOf(lines);
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * The first line that parses and lands in 0..1e12 wins, and later lines are tried if one falls
     * outside. "Purse: 1,250.5k" becomes 1250.5 × 1000 = 1,250,500; with no suffix, group 2 is
     * empty and the factor is 1.
     */
    private static Long purse(List<String> scoreboard) {
        if (scoreboard == null) return null;
        for (String line : scoreboard) {
            Matcher matcher = PURSE.matcher(line);
            if (!matcher.find()) continue;
            try {
                double value = Double.parseDouble(matcher.group(1).replace(",", ""));
                value *= switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
                    case "k" -> 1_000D;
                    case "m" -> 1_000_000D;
                    case "b" -> 1_000_000_000D;
                    default -> 1D;
                };
                if (Double.isFinite(value) && value >= 0 && value <= 1_000_000_000_000D) {
                    return Math.round(value);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Returns group 1 of the first line that matches, limited to 96 characters, or null if none
     * matches or the sidebar is null.
     */
    private static String find(List<String> scoreboard, Pattern pattern) {
        if (scoreboard == null) return null;
        for (String line : scoreboard) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) return TelemetrySanitizer.text(matcher.group(1), 96);
        }
        return null;
    }

    /**
     * Looks up the player's own tab-list entry. A negative latency becomes 0, and a missing
     * player, connection or entry gives null.
     */
    private static Long ping(Minecraft client) {
        try {
            if (client.player == null || client.getConnection() == null) return null;
            PlayerInfo info = client.getConnection().getPlayerInfo(client.player.getUUID());
            return info == null ? null : Long.valueOf(Math.max(0, info.getLatency()));
        } catch (Exception ignored) {
            return null;
        }
    }

    private record SkyBlockIdentity(String itemId, String itemUuid) {
    }

    /**
     * Reads the ExtraAttributes compound, or the root tag itself when it is absent. The uuid is
     * taken from "uuid", else "item_uuid". Any failure yields both fields null.
     */
    private static SkyBlockIdentity identity(ItemStack stack) {
        try {
            CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData == null || customData.isEmpty()) return new SkyBlockIdentity(null, null);
            CompoundTag root = customData.copyTag();
            CompoundTag extra = root.getCompound("ExtraAttributes").orElse(root);
            String itemId = extra.getString("id").orElse(null);
            String itemUuid = extra.getString("uuid").or(() -> extra.getString("item_uuid")).orElse(null);
            if (itemId != null && !SKYBLOCK_ITEM_ID.matcher(itemId).matches()) itemId = null;
            if (itemUuid != null && !ITEM_UUID.matcher(itemUuid).matches()) itemUuid = null;
            return new SkyBlockIdentity(itemId, itemUuid);
        } catch (Exception ignored) {
            return new SkyBlockIdentity(null, null);
        }
    }

    private static int roman(String value) {
        int total = 0;
        int previous = 0;
        for (int index = value.length() - 1; index >= 0; index--) {
            int current = switch (value.charAt(index)) {
                case 'I' -> 1;
                case 'V' -> 5;
                case 'X' -> 10;
                case 'L' -> 50;
                case 'C' -> 100;
                case 'D' -> 500;
                case 'M' -> 1000;
                default -> 0;
            };
            total += current < previous ? -current : current;
            previous = Math.max(previous, current);
        }
        return Math.clamp(total, 0, 10_000);
    }

    /**
     * Returns 64 lowercase hex characters. A failure is rethrown rather than ignored; since item
     * and inventory call this outside any try, it would end the whole collect call.
     */
    private static String digest(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (Exception error) {
            throw new IllegalStateException("fingerprint unavailable", error);
        }
    }

    /**
     * Null, empty and whitespace-only strings all become null, so blank values reach the snapshot
     * as absent.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }
}

package dev.elbelia.telemetry;

/**
 * Translates Minecraft menu indexes into semantic regions.
 */
public final class SlotMapping {
    private SlotMapping() {
    }

    public enum Region {
        MAIN,
        HOTBAR,
        ARMOR,
        OFFHAND,
        EQUIPMENT,
        CURSOR,
        WINDOW
    }

    /**
     * HOTBAR and MAIN keep the Minecraft index, so MAIN indexes run 9 to 35, not from 0.
     */
    public record Slot(Region region, int index) {
    }

    /** Maps player-inventory slots 0-8 to the hotbar and 9-35 to the main inventory. */
    public static Slot playerInventory(int minecraftIndex) {
        if (minecraftIndex >= 0 && minecraftIndex <= 8) {
            return new Slot(Region.HOTBAR, minecraftIndex);
        }
        if (minecraftIndex >= 9 && minecraftIndex <= 35) {
            return new Slot(Region.MAIN, minecraftIndex);
        }
        throw new IllegalArgumentException("unsupported player inventory slot");
    }

    /**
     * Accepts indexes 0 to 3 only.
     */
    public static Slot armor(int index) {
        if (index < 0 || index > 3) {
            throw new IllegalArgumentException("unsupported armor slot");
        }
        return new Slot(Region.ARMOR, index);
    }

    /**
     * Single-slot regions always use index 0.
     */
    public static Slot offhand() {
        return new Slot(Region.OFFHAND, 0);
    }

    public static Slot cursor() {
        return new Slot(Region.CURSOR, 0);
    }

    /** Container slots are encoded as an index bounded by the actual menu size. */
    public static Slot window(int menuSlot, int menuSlotCount) {
        if (menuSlot < 0 || menuSlot >= menuSlotCount) {
            throw new IllegalArgumentException("window slot outside actual menu bounds");
        }
        return new Slot(Region.WINDOW, menuSlot);
    }
}

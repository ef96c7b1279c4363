/*
 * Shows a read-only view of the player's inventory, built from the latest snapshot held by the
 * telemetry provider. Slots are drawn in a grid whose geometry comes from layout(), and slotAt()
 * uses that same layout to map clicks back to slot keys. indexed() turns the snapshot into a
 * key-to-item map using the same slot keys. A click stores the chosen key in selectedSlot, and the
 * next frame shows that item's details in the inspector panel. The snapshot is read fresh on every
 * frame, so a refresh request shows up once the provider holds new data.
 */
package dev.elbelia.ui;

import dev.elbelia.telemetry.LocalTelemetryProvider;
import dev.elbelia.telemetry.TelemetrySnapshot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ElbeLiaInventoryScreen extends Screen {
    /**
     * Slot side length and spacing in pixels for the wide layout; one grid step is 34 + 3 = 37
     * pixels.
     */
    private static final int DEFAULT_SLOT = 34;
    private static final int DEFAULT_GAP = 3;
    private final Screen parent;
    private final LocalTelemetryProvider telemetry;
    /**
     * Slot key of the selected slot, or -1 when none is selected; looking up -1 in the item map
     * always yields null.
     */
    private int selectedSlot = -1;

    public ElbeLiaInventoryScreen(Screen parent, LocalTelemetryProvider telemetry) {
        super(Component.literal("ElbeLia Inventory"));
        this.parent = parent;
        this.telemetry = telemetry;
    }

    @Override
    protected void init() {
        // Both buttons sit 34 pixels above the bottom edge, inside the 46-pixel strip that the
        // inspector panel leaves free.
        addRenderableWidget(Button.builder(Component.literal("REFRESH SNAPSHOT"), button -> {
            telemetry.requestSnapshot();
            // The label stays at "SNAPSHOT REQUESTED" for as long as this button exists; it does
            // not return to its first text when new data arrives.
            button.setMessage(Component.literal("SNAPSHOT REQUESTED"));
        }).bounds(18, this.height - 34, 150, 22).build());
        addRenderableWidget(Button.builder(Component.literal("BACK"), button -> onClose())
            .bounds(this.width - 104, this.height - 34, 86, 22).build());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // A click on a slot is consumed here and never reaches the buttons; any other click falls
        // through to the default handling.
        int slot = slotAt((int) click.x(), (int) click.y());
        if (slot >= 0) {
            selectedSlot = slot;
            return true;
        }
        return super.mouseClicked(click, doubled);
    }

    /**
     * Hit-tests the click against the same layout that is drawn, checking main, hotbar, armor,
     * offhand and cursor in that order and returning the first slot key that matches, or -1.
     */
    private int slotAt(int mouseX, int mouseY) {
        Layout layout = layout(this.width, this.height);
        int gridX = layout.gridX();
        int gridY = layout.gridY();
        int slotSize = layout.slot();
        int gap = layout.gap();
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++) {
                // Main slots get keys 9 to 35; for example, row 1, column 4 gives 9 + 9 + 4 = 22.
                int slot = 9 + row * 9 + column;
                if (inside(mouseX, mouseY, gridX + column * (slotSize + gap), gridY + row * (slotSize + gap), slotSize))
                    return slot;
            }
        int hotbarY = layout.hotbarY();
        for (int column = 0; column < 9; column++)
            if (inside(mouseX, mouseY, gridX + column * (slotSize + gap), hotbarY, slotSize)) return column;
        int armorX = layout.armorX();
        for (int row = 0; row < 4; row++)
            if (inside(mouseX, mouseY, armorX, gridY + row * (slotSize + gap), slotSize))
                return 100 + row;
        if (inside(mouseX, mouseY, armorX, layout.offhandY(), slotSize)) return 104;
        if (inside(mouseX, mouseY, armorX, layout.cursorY(), slotSize)) return 110;
        return -1;
    }

    private static boolean inside(int mouseX, int mouseY, int x, int y, int size) {
        // The bounds are half-open, so a pixel on the far edge belongs to the next gap rather than
        // to the slot.
        return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        ElbeLiaUi.background(graphics, this.width, this.height);
        LocalTelemetryProvider.Status status = telemetry.status();
        TelemetrySnapshot snapshot = telemetry.snapshot();
        TelemetrySnapshot.Inventory inventory = snapshot == null ? null : snapshot.inventory();
        // The string is compared from the literal side, so a null transport state picks the second
        // color instead of throwing.
        int statusColor = "CONNECTED".equals(status.transportState())
            ? -9444439 : -734606;
        ElbeLiaUi.header(graphics, font, width, "INVENTORY TELEMETRY",
            "Read-only local Minecraft state • raw NBT never leaves the client",
            status.transportState(), ElbeLiaUi.pulse(statusColor));

        Layout layout = layout(this.width, this.height);
        // The compact layout replaces the four stat cards with one line of text because the cards
        // need roughly 716 pixels of width.
        if (layout.compact()) {
            graphics.text(font, "Provider " + status.transportState() + "  •  "
                    + itemCount(inventory) + " items  •  revision "
                    + status.revision(), 12, 66, statusColor, false);
        } else {
            ElbeLiaUi.stat(graphics, font, 18, 66, 170, "LOCAL / PROVIDER",
                status.state() + " / " + status.transportState(), statusColor);
            ElbeLiaUi.stat(graphics, font, 194, 66, 170, "REVISION",
                Long.toString(status.revision()), ElbeLiaUi.TEXT);
            ElbeLiaUi.stat(graphics, font, 370, 66, 170, "ITEMS",
                Integer.toString(itemCount(inventory)), ElbeLiaUi.TEXT);
            ElbeLiaUi.stat(graphics, font, 546, 66, 170, "SEQUENCE",
                Long.toString(status.sequence()), ElbeLiaUi.TEXT);
        }

        Map<Integer, TelemetrySnapshot.VisibleItem> items = indexed(inventory);
        int gridX = layout.gridX();
        int gridY = layout.gridY();
        int slotSize = layout.slot();
        int gap = layout.gap();
        graphics.text(font, "MAIN INVENTORY", gridX, gridY - 16,
            -11082047, true);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                int slot = 9 + row * 9 + column;
                drawSlot(graphics, items.get(slot), slot,
                    gridX + column * (slotSize + gap),
                    gridY + row * (slotSize + gap),
                    slotSize, mouseX, mouseY);
            }
        }

        int hotbarY = layout.hotbarY();
        graphics.text(font, "HOTBAR", gridX, hotbarY - 16,
            -11082047, true);
        for (int column = 0; column < 9; column++) {
            drawSlot(graphics, items.get(column), column,
                gridX + column * (slotSize + gap), hotbarY,
                slotSize, mouseX, mouseY);
        }

        int armorX = layout.armorX();
        graphics.text(font, "ARMOR / OFFHAND", armorX, gridY - 16,
            -11082047, true);
        for (int row = 0; row < 4; row++) {
            drawSlot(graphics, items.get(100 + row), 100 + row,
                armorX, gridY + row * (slotSize + gap),
                slotSize, mouseX, mouseY);
        }
        drawSlot(graphics, items.get(104), 104, armorX, layout.offhandY(),
            slotSize, mouseX, mouseY);
        drawSlot(graphics, items.get(110), 110, armorX, layout.cursorY(),
            slotSize, mouseX, mouseY);

        int panelX = layout.panelX();
        int panelY = gridY;
        // The width is held at a minimum of 1 and the height at 80, so the card stays drawable
        // when the window is narrower than the panel's x offset.
        int panelW = Math.max(1, this.width - panelX - 12);
        int panelH = Math.max(80, this.height - panelY - 46);
        ElbeLiaUi.card(graphics, panelX, panelY, panelW, panelH,
            -14853030);
        // This lookup is null when nothing is selected or when the selected slot is empty, and
        // both cases show the placeholder text.
        TelemetrySnapshot.VisibleItem selected = items.get(selectedSlot);
        int padding = layout.compact() ? 7 : 14;
        ElbeLiaUi.section(graphics, font, panelX + padding,
            panelY + 10,
            layout.compact() ? "SELECTED" : "ITEM INSPECTOR",
            selected == null ? "Select a slot" : selected.container()
                + " slot " + selected.slot());
        ElbeLiaUi.divider(graphics, panelX + padding,
            panelY + 38, Math.max(1, panelW - padding * 2));
        if (selected == null) {
            graphics.text(font, inventory == null
                    ? "Minecraft inventory is unavailable."
                    : "No item selected.",
                panelX + padding, panelY + 52,
                ElbeLiaUi.MUTED, false);
        } else {
            // Allows about 7 pixels per character; for example, a 300-pixel panel allows 42
            // characters.
            int maxChars = Math.max(5, panelW / 7);
            graphics.text(font, trim(selected.displayName(), maxChars),
                panelX + padding, panelY + 52,
                ElbeLiaUi.TEXT, true);
            if (layout.compact()) {
                graphics.text(font, trim(orUnavailable(selected.itemId()),
                        maxChars),
                    panelX + padding, panelY + 70,
                    ElbeLiaUi.MUTED, false);
                graphics.text(font, selected.count() + "x  •  "
                        + orUnavailable(selected.rarity()),
                    panelX + padding, panelY + 88,
                    ElbeLiaUi.TEXT, false);
            } else {
                row(graphics, panelX + padding, panelY + 92, "Item ID",
                    orUnavailable(selected.itemId()), ElbeLiaUi.MUTED);
                row(graphics, panelX + padding, panelY + 110, "Quantity",
                    Integer.toString(selected.count()), ElbeLiaUi.TEXT);
                row(graphics, panelX + padding, panelY + 128, "Rarity",
                    orUnavailable(selected.rarity()), ElbeLiaUi.MUTED);
                row(graphics, panelX + padding, panelY + 146, "Fingerprint",
                    trim(orUnavailable(selected.fingerprint()), 16),
                    ElbeLiaUi.LABEL);
                row(graphics, panelX + padding, panelY + 164, "Modifiers",
                    Integer.toString(selected.modifiers().size()),
                    -11082047);
            }
        }
        // The inherited render pass runs last, after all the custom drawing, so the widgets added
        // in init() are drawn over it.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    // Keys: 0-8 hotbar, 9-35 main, 100-103 armor, 104 offhand, 110 cursor.
    private Map<Integer, TelemetrySnapshot.VisibleItem> indexed(
            TelemetrySnapshot.Inventory inventory) {
        // Each render builds a new map, so the result always reflects the current snapshot.
        Map<Integer, TelemetrySnapshot.VisibleItem> result = new HashMap<>();
        if (inventory == null) return result;
        // Main and hotbar items are keyed by their own slot number, so a later hotbar entry
        // replaces a main entry that has the same number.
        inventory.main().forEach(item -> result.put(item.slot(), item));
        inventory.hotbar().forEach(item -> result.put(item.slot(), item));
        // Armor items are keyed by their position in the list, so list index 0 becomes key 100.
        for (int index = 0; index < inventory.armor().size(); index++)
            result.put(100 + index, inventory.armor().get(index));
        if (inventory.offhand() != null)
            result.put(104, inventory.offhand());
        if (inventory.cursor() != null) result.put(110, inventory.cursor());
        return result;
    }

    private static int itemCount(TelemetrySnapshot.Inventory inventory) {
        if (inventory == null) return 0;
        // The total also counts the equipment list, which has no place in the slot grid, so it can
        // exceed the number of filled slots.
        return inventory.main().size() + inventory.hotbar().size()
            + inventory.armor().size() + inventory.equipment().size()
            + (inventory.offhand() == null ? 0 : 1)
            + (inventory.cursor() == null ? 0 : 1);
    }

    private void drawSlot(
            GuiGraphicsExtractor graphics,
            TelemetrySnapshot.VisibleItem item,
            int slot,
            int x,
            int y,
            int size,
            int mouseX,
            int mouseY) {
        // A slot is highlighted when it is selected or hovered; the hover test uses the same
        // rectangle that is drawn.
        boolean selected = selectedSlot == slot;
        boolean hovered = inside(mouseX, mouseY, x, y, size);
        ElbeLiaUi.inset(graphics, x, y, size, size, selected || hovered);
        if (item != null) {
            // The name is cut to size / 7 characters; a 34-pixel slot shows 4 characters, such as
            // "Dia…".
            graphics.text(font,
                trim(item.displayName(), Math.max(1, size / 7)),
                x + 3, y + Math.max(3, size / 4), ElbeLiaUi.TEXT, false);
            // Stack counts are shown only for stacks larger than one and in slots at least 20
            // pixels wide, drawn near the bottom-right corner.
            if (item.count() > 1 && size >= 20)
                graphics.text(font, Integer.toString(item.count()),
                    x + Math.max(3, size - 14), y + size - 11,
                    ElbeLiaUi.TEXT, true);
        }
    }

    /**
     * Pixel positions shared by drawing and hit-testing: slot is the side length, gap is the
     * spacing, and panelX is where the inspector begins.
     */
    record Layout(boolean compact, int slot, int gap, int gridX, int gridY,
            int hotbarY, int armorX, int offhandY, int cursorY,
            int panelX) {
    }

    static Layout layout(int width, int height) {
        // The wide layout uses fixed positions: the hotbar is at 235, armor at x 381, offhand at
        // 274, cursor at 311 and the panel at x 441.
        boolean compact = width < 760 || height < 430;
        if (!compact) {
            int gridX = 24;
            int gridY = 112;
            int hotbarY = gridY + 3 * (DEFAULT_SLOT + DEFAULT_GAP) + 12;
            int armorX = gridX + 9 * (DEFAULT_SLOT + DEFAULT_GAP) + 24;
            int offhandY = gridY + 4 * (DEFAULT_SLOT + DEFAULT_GAP) + 14;
            return new Layout(false, DEFAULT_SLOT, DEFAULT_GAP,
                gridX, gridY, hotbarY, armorX, offhandY,
                offhandY + DEFAULT_SLOT + DEFAULT_GAP,
                armorX + DEFAULT_SLOT + 26);
        }
        int gap = 2;
        int gridX = 12;
        int gridY = 86;
        // The slot size has to fit six rows vertically and ten columns horizontally; the smaller
        // of the two is then clamped to the range 12 to 28.
        int verticalSlot = Math.max(12,
            Math.max(84, height - gridY - 46) / 6 - gap);
        int horizontalSlot = Math.max(12,
            Math.max(160, width - 52) / 10 - gap);
        // For example, a 400×300 window gives a vertical size of 168 / 6 − 2 = 26 and a horizontal
        // size of 348 / 10 − 2 = 32, so slot = 26.
        int slot = Math.clamp(
            Math.min(verticalSlot, horizontalSlot), 12, 28);
        // With slot 26, the step is 28: the hotbar is at 178, armor at x 272, offhand at 204,
        // cursor at 232 and the panel at x 308.
        int hotbarY = gridY + 3 * (slot + gap) + 8;
        int armorX = gridX + 9 * (slot + gap) + 8;
        int offhandY = gridY + 4 * (slot + gap) + 6;
        int cursorY = offhandY + slot + gap;
        return new Layout(true, slot, gap, gridX, gridY, hotbarY,
            armorX, offhandY, cursorY, armorX + slot + 10);
    }

    private void row(GuiGraphicsExtractor graphics, int x, int y, String label, String value, int color) {
        graphics.text(font, label, x, y, ElbeLiaUi.LABEL, false);
        // Values start at a fixed 112-pixel column and are cut to 42 characters, whatever the
        // panel width.
        graphics.text(font, trim(value, 42), x + 112, y, color, false);
    }

    /**
     * Both null and blank strings show as "Unavailable", so the inspector never draws an empty
     * value.
     */
    private static String orUnavailable(String value) { return value == null || value.isBlank() ? "Unavailable" : value; }

    private static String trim(String value, int max) {
        // Strings longer than max keep max − 1 characters plus an ellipsis, so the result is
        // exactly max characters long; with max 1 only "…" remains.
        return value.length() <= max ? value : value.substring(0, Math.max(0, max - 1)) + "…";
    }

    @Override
    public void onClose() { this.minecraft.setScreen(parent); }

    @Override
    public boolean isPauseScreen() { return false; }

}

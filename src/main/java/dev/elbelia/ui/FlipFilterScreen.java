/*
 * A filter editor that works on a local draft copy of the flip settings. Each button press turns
 * the draft into a Gson JSON tree, changes one property by its record component name, parses it
 * back and runs validated. Rendering reads the same tree, so labels and values always come from
 * the draft. Only SAVE touches the manager and the inbox, and both SAVE and CANCEL return to the
 * parent.
 */
package dev.elbelia.ui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import dev.elbelia.flips.FlipInbox;
import dev.elbelia.flips.FlipSettings;
import dev.elbelia.flips.FlipSettingsAudit;
import dev.elbelia.flips.FlipSettingsManager;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import java.util.List;

/**
 * Edits a draft of the flip filters with -/+ and on/off buttons. SAVE stores the draft through the
 * manager and then pushes the saved value into the inbox, so the live queue is refiltered too;
 * closing without SAVE keeps the old filters.
 */
public final class FlipFilterScreen extends Screen {
    /**
     * Gson lets one generic path read and write any FlipSettings component by its name, instead of
     * a setter per field.
     */
    private static final Gson GSON = new Gson();

    /** One editable setting: its record component, label and step; a factor step multiplies or divides. */
    private record Field(String key, String label, double step, boolean factor) {}

    /**
     * Each key must equal a FlipSettings component name as Gson writes it. An unknown key makes
     * json.get return null, and the press or the next render then throws a NullPointerException.
     */
    private static final List<Field> NUMBERS = List.of(
            new Field("minimumNetProfit", "MIN PROFIT", 2.0D, true),
            new Field("minimumRoiPercent", "MIN ROI %", 1.0D, false),
            new Field("maximumPurchasePrice", "MAX PRICE", 1_000_000.0D, false),
            new Field("minimumConfidencePercent", "MIN CONFIDENCE", 5.0D, false),
            new Field("maximumRiskPercent", "MAX RISK", 5.0D, false),
            new Field("minimumSoldSamples", "MIN SALES", 1.0D, false),
            new Field("minimumSalesPerDay", "MIN SALES/DAY", 0.5D, false),
            new Field("maximumEstimatedSellHours", "MAX SELL HOURS", 6.0D, false),
            new Field("queueSize", "QUEUE SIZE", 5.0D, false));
    /**
     * The step is unused for switches: change receives direction 0 and toggles the value instead.
     */
    private static final List<Field> SWITCHES = List.of(
            new Field("exactMatchingOnly", "EXACT ONLY", 0.0D, false),
            new Field("blockHighCompetition", "BLOCK COMPETITION", 0.0D, false),
            new Field("allowActiveMarketBootstrap", "LIVE-LISTING ESTIMATES", 0.0D, false));

    private final Screen parent;
    private final FlipInbox inbox;
    private final FlipSettingsManager settingsManager;
    private FlipSettings draft;

    public FlipFilterScreen(Screen parent, FlipInbox inbox, FlipSettingsManager settingsManager) {
        super(Component.literal("ElbeLia Filters"));
        this.parent = parent;
        this.inbox = inbox;
        this.settingsManager = settingsManager;
        // The draft starts equal to the inbox's live settings, so the header reads SAVED until the
        // first change.
        this.draft = inbox.settings();
    }

    @Override
    protected void init() {
        for (int i = 0; i < NUMBERS.size(); i++) {
            Field field = NUMBERS.get(i);
            // Number rows sit 22 px apart from y 56. The nine rows occupy y 56 to 252.
            int y = 56 + i * 22;
            addRenderableWidget(Button.builder(Component.literal(field.label() + " -"), button -> change(field, -1))
                    .bounds(width - 260, y, 118, 20).build());
            addRenderableWidget(Button.builder(Component.literal(field.label() + " +"), button -> change(field, 1))
                    .bounds(width - 136, y, 118, 20).build());
        }
        for (int i = 0; i < SWITCHES.size(); i++) {
            Field field = SWITCHES.get(i);
            // The switches share one row, 8 px below the number rows at y 262, placed 200 px apart
            // from x 18.
            addRenderableWidget(Button.builder(Component.literal(field.label()), button -> change(field, 0))
                    .bounds(18 + i * 200, 56 + NUMBERS.size() * 22 + 8, 190, 20).build());
        }
        addRenderableWidget(Button.builder(Component.literal("SAVE"), button -> {
            // The inbox receives the value the manager returns from save, not the raw draft, so
            // the queue is refiltered with what was actually stored.
            FlipSettings saved = settingsManager.save(draft);
            inbox.updateSettings(saved);
            // onClose leaves for the parent, which for FlipBrowserScreen rebuilds its rows from
            // the refiltered queue.
            onClose();
        }).bounds(18, height - 34, 100, 22).build());
        addRenderableWidget(Button.builder(Component.literal("CANCEL"), button -> onClose()).bounds(124, height - 34, 100, 22).build());
    }

    /** Steps a number by its step (or factor), or flips a switch, through the record's JSON form. */
    private void change(Field field, int direction) {
        // The record is turned into a JSON tree on every press and a new record is built from it,
        // since FlipSettings offers no per-field setters here.
        JsonObject json = GSON.toJsonTree(draft).getAsJsonObject();
        if (direction == 0) {
            json.addProperty(field.key(), !json.get(field.key()).getAsBoolean());
        } else {
            double value = json.get(field.key()).getAsDouble();
            // Factor fields multiply or divide by the step, and going up uses at least 1, so zero
            // can grow: 0 becomes 2 and then 4, and going down 4 becomes 2, 1, then 0.5. Additive
            // fields add or subtract the step, so MIN ROI % goes from 10 to 11.
            double next = field.factor() ? (direction > 0 ? Math.max(1.0D, value) * field.step() : value / field.step())
                    : value + direction * field.step();
            json.addProperty(field.key(), next);
        }
        // The parsed record passes through FlipSettings.validated, so the draft only holds values
        // that method returns.
        draft = GSON.fromJson(json, FlipSettings.class).validated();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        ElbeLiaUi.background(graphics, width, height);
        // The badge compares the draft with the inbox's current settings by equals, so stepping a
        // value away and back shows SAVED again.
        ElbeLiaUi.header(graphics, font, width, "FLIP FILTERS", "Changes apply when saved  \u2022  the queue is refiltered",
                draft.equals(inbox.settings()) ? "SAVED" : "UNSAVED", ElbeLiaUi.pulse(-734606));
        // Values are printed through the same JSON tree, so each shows as Gson's string form of
        // the component.
        JsonObject json = GSON.toJsonTree(draft).getAsJsonObject();
        for (int i = 0; i < NUMBERS.size(); i++) {
            Field field = NUMBERS.get(i);
            // Text is drawn 6 px below the top of its button row so it lines up with the -/+
            // buttons.
            graphics.text(font, field.label() + ": " + json.get(field.key()).getAsString(), 18, 62 + i * 22, ElbeLiaUi.TEXT, false);
        }
        // 56 + 9 × 22 + 36 = 290, so switch states are printed 28 px below the top of the switch
        // buttons at y 262.
        int y = 56 + NUMBERS.size() * 22 + 36;
        for (int i = 0; i < SWITCHES.size(); i++) {
            Field field = SWITCHES.get(i);
            graphics.text(font, field.label() + ": " + (json.get(field.key()).getAsBoolean() ? "ON" : "OFF"), 18 + i * 200, y, ElbeLiaUi.LABEL, false);
        }
        for (String warning : FlipSettingsAudit.warnings(draft)) {
            y += 12;
            graphics.text(font, "Warning: " + warning, 18, y, -734606, false);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // Reached from both SAVE and CANCEL. CANCEL never writes, so the old filters stay.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // False, so the game keeps running while the filters are edited.
        return false;
    }
}

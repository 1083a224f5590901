/*
 * Edits one faction held in memory as a JSON object; text boxes and clickable chips write straight
 * into it, and every edit goes through changed(), which marks it dirty and disarms the discard
 * prompt. Save sends the whole object to the server, and the outcome arrives through the
 * ClientContent.Listener callbacks showResult and contentSaved. Hit testing in mouseClicked and
 * drawing in extractRenderState use the same geometry methods and widths, so both must change
 * together. Leaving with unsaved changes takes a second Back press within CONFIRM_MS.
 */
package com.welsaren.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welsaren.network.ContentPayloads;
import com.welsaren.network.NpcNetworking;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The faction editor. Left is the faction itself; right is how it sees every
 * other faction.
 */
public class FactionEditorScreen extends Screen implements ClientContent.Listener {
    private static final int PAD = 8, ROW = 18, BUTTON_H = 14, HEADER = 26, FOOTER = 26;
    /**
     * Window in milliseconds after the first Back press during which a second press discards
     * unsaved changes, measured from discardArmedAt.
     */
    private static final long CONFIRM_MS = 3000;
    /**
     * The list order is the cycle order for left and right clicks. A stored value not in the list
     * gives indexOf -1, so a forward click lands on index 0, neutral, and a backward click on
     * floorMod(-2, 3) = 1, allied.
     */
    private static final List<String> RELATIONS = List.of("neutral", "allied", "hostile");

    private final Screen parent;
    private final @Nullable Consumer<String> onCreated;
    /**
     * Empty means the faction does not exist on the server yet. contentSaved replaces it with the
     * saved id, which turns Create into Save and the title into the id.
     */
    private String factionId;
    private final JsonObject faction;
    /**
     * Enables the Save button and makes Back ask for confirmation; cleared only by contentSaved.
     */
    private boolean dirty;
    /**
     * Set by the colour box while its text is not #RRGGBB. The last valid colour stays in the
     * JSON, but save is refused, the frame turns red and the swatch is hidden.
     */
    private boolean badColor;
    /**
     * Index into others() of the first faction shown in the right column.
     */
    private int relScroll;
    /**
     * -1 means not armed; otherwise the time of the first Back press.
     */
    private long discardArmedAt = -1;
    private Component status = Component.empty();
    private int statusColor = NpcUiTheme.BORDER_DIM;
    private final HelpLayer help = new HelpLayer();

    private FactionEditorScreen(Screen parent, String factionId, JsonObject faction, @Nullable Consumer<String> onCreated) {
        super(Component.literal("Faction"));
        this.parent = parent;
        this.factionId = factionId;
        this.faction = faction;
        this.onCreated = onCreated;
    }

    /**
     * Opens at once without asking the server: a default name and colour, marked dirty so Create
     * is enabled straight away.
     */
    public static void create(Screen parent, @Nullable Consumer<String> onCreated) {
        JsonObject f = new JsonObject();
        f.addProperty("name", "New faction");
        f.addProperty("color", "#C8A24A");
        FactionEditorScreen screen = new FactionEditorScreen(parent, "", f, onCreated);
        screen.dirty = true;
        screen.status = Component.literal("A new faction. Name it, then Create.");
        screen.statusColor = NpcUiTheme.ACCENT;
        Minecraft.getInstance().gui.setScreen(screen);
    }

    /**
     * Asks the server for the faction's JSON and opens the editor only when it arrives. The reply
     * is dropped if the player has left the parent screen meanwhile, and a reply that is not a
     * JSON object opens nothing.
     */
    public static void edit(Screen parent, String factionId) {
        ClientContent.request("faction", factionId, raw -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.gui.screen() != parent) return;
            try {
                var e = JsonParser.parseString(raw);
                if (e.isJsonObject()) mc.gui.setScreen(new FactionEditorScreen(parent, factionId, e.getAsJsonObject(), null));
            } catch (Exception ignored) {}
        });
    }

    /**
     * Any primitive is read back as text, so a stored boolean or number comes back as "true" or
     * "-50". Missing or non-primitive values give the fallback.
     */
    private String str(String k, String fallback) {
        var e = faction.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    /** The faction's relations to other factions, created when missing. */
    private JsonObject relations() {
        // A missing or non-object value is replaced by an empty object, so callers can always
        // read, add and remove on the result.
        if (!faction.has("relations") || !faction.get("relations").isJsonObject()) {
            faction.add("relations", new JsonObject());
        }
        return faction.getAsJsonObject("relations");
    }

    /**
     * Reads a JSON array into an insertion-ordered set, so duplicates collapse; a missing or
     * non-array value gives an empty set.
     */
    private Set<String> list(String key) {
        Set<String> set = new LinkedHashSet<>();
        var e = faction.get(key);
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(v -> set.add(v.getAsString()));
        return set;
    }

    private void setList(String key, Set<String> values) {
        // An empty set removes the key rather than storing an empty array.
        if (values.isEmpty()) faction.remove(key); else {
            JsonArray array = new JsonArray();
            values.forEach(array::add);
            faction.add(key, array);
        }
        changed();
    }

    private void changed() {
        dirty = true;
        discardArmedAt = -1;
    }

    private List<ContentPayloads.Entry> others() {
        // Every known faction except this one. While creating, factionId is empty, so all known
        // factions are listed.
        return ClientContent.factions().stream().filter(f -> !f.id().equals(factionId)).toList();
    }

    /* ---------------- layout ---------------- */

    private int panelW() { return Math.min(470, width - 16); }
    /**
     * The panel is capped at 470×270 and keeps an 8-pixel margin on each side. At full size the
     * left column is 227 wide, leaving 227 - 104 - 4 = 119 for controls.
     */
    private int panelH() { return Math.min(270, height - 16); }
    private int panelX() { return (width - panelW()) / 2; }
    private int panelY() { return (height - panelH()) / 2; }

    private int bodyTop() { return panelY() + HEADER; }
    private int bodyBottom() { return panelY() + panelH() - FOOTER; }
    private int leftW() { return panelW() / 2 - PAD; }
    private int labelW() { return 104; }
    private int controlX() { return panelX() + PAD + labelW(); }
    private int controlW() { return leftW() - labelW() - 4; }
    private int rowY(int i) { return bodyTop() + 4 + i * ROW; }

    private int rightX() { return panelX() + panelW() / 2 + 4; }
    private int rightW() { return panelW() / 2 - PAD - 4; }
    private int relRowY(int i) { return bodyTop() + ROW + i * ROW; }
    /**
     * Rows that fit between the first relation row and the footer, at least one. With a 270-high
     * panel, (244 - 44) / 18 = 11 rows.
     */
    private int relRows() { return Math.max(1, (bodyBottom() - relRowY(0)) / ROW); }

    private int footerY() { return panelY() + panelH() - FOOTER + 6; }

    @Override
    protected void init() {
        // Only rows 0, 1, 4 and 5 are text boxes; rows 2, 3 and 6 are chips handled in
        // mouseClicked. Since init runs again on resize, the boxes reload their text from the
        // JSON.
        box(rowY(0), str("name", ""), 48, s -> { faction.addProperty("name", s.trim()); changed(); });
        box(rowY(1), str("color", "#FFFFFF"), 7, s -> {
            String v = s.trim();
            // The colour box admits at most 7 characters, so this accepts exactly '#' and six hex
            // digits, stored upper-case.
            badColor = !v.matches("#[0-9a-fA-F]{6}");
            if (!badColor) { faction.addProperty("color", v.toUpperCase(Locale.ROOT)); changed(); }
        });
        // Both thresholds are written on every keystroke through number().
        box(rowY(4), str("hostile_below", "-50"), 4, s -> number("hostile_below", s, -50));
        box(rowY(5), str("allied_above", "50"), 4, s -> number("allied_above", s, 50));
    }

    /**
     * Clamps to -100..100 and removes the key when the value equals its default, so only
     * non-defaults are stored. For example, "150" stores 100, and "-50" in hostile_below removes
     * the key. Text that does not parse, such as a lone "-", leaves the old value and does not
     * mark the screen dirty.
     */
    private void number(String key, String s, int fallback) {
        try {
            int v = Mth.clamp(Integer.parseInt(s.trim()), -100, 100);
            if (v == fallback) faction.remove(key); else faction.addProperty(key, v);
            changed();
        } catch (NumberFormatException ignored) {
        }
    }

    private void box(int y, String value, int max, Consumer<String> responder) {
        // The 7-character limit marks the colour box, which is narrowed by 14 pixels to leave room
        // for the swatch drawn in render. The boxes have no border because frame() draws their
        // background.
        EditBox box = new EditBox(font, controlX() + 4, y + 4, controlW() - 8 - (max == 7 ? 14 : 0), 10, Component.empty());
        box.setBordered(false);
        box.setMaxLength(max);
        box.setTextColor(NpcUiTheme.TEXT);
        box.setValue(value);
        box.setResponder(responder);
        addRenderableWidget(box);
    }

    private record Button(int x, int y, int w, String label, boolean enabled, Runnable action) {
        boolean contains(double mx, double my) {
            // A disabled button never contains a point, so clicks on it fall through.
            return enabled && mx >= x && mx < x + w && my >= y && my < y + BUTTON_H;
        }
    }

    private boolean discardArmed() {
        // The arming expires on its own: after CONFIRM_MS the next Back press warns again, and the
        // label goes back to "Back".
        return discardArmedAt >= 0 && Util.getMillis() - discardArmedAt < CONFIRM_MS;
    }

    /**
     * Built right to left, Back first and Save to its left, with widths taken from the label text.
     * It is rebuilt on each call, so the longer "Discard changes?" label pushes Save leftwards.
     * Save is enabled only while dirty.
     */
    private List<Button> footer() {
        List<Button> list = new ArrayList<>();
        int right = panelX() + panelW() - PAD;
        String back = discardArmed() ? "Discard changes?" : "Back";
        int bw = font.width(back) + 14;
        list.add(new Button(right - bw, footerY(), bw, back, true, this::tryBack));
        String save = factionId.isEmpty() ? "Create" : "Save";
        int sw = font.width(save) + 18;
        list.add(new Button(right - bw - 5 - sw, footerY(), sw, save, dirty, this::save));
        return list;
    }

    private void save() {
        if (str("name", "").isBlank()) {
            showResult(false, "Give the faction a name first.");
            return;
        }
        if (badColor) {
            showResult(false, "The colour must look like #C8A24A.");
            return;
        }
        // relations() creates an empty object when it is missing, which is then removed, so an
        // empty relations map is never sent.
        if (relations().isEmpty()) faction.remove("relations");
        // A new faction sends its name in place of an id, with the final flag true. The status
        // stays "Saving…" until a listener callback replaces it.
        NpcNetworking.sendToServer(new ContentPayloads.Save("faction",
                factionId.isEmpty() ? str("name", "faction") : factionId,
                faction.toString(), factionId.isEmpty()));
        status = Component.literal("Saving…");
        statusColor = NpcUiTheme.BORDER_DIM;
    }

    private void tryBack() {
        // The first press with unsaved changes only arms and warns; a second press within the
        // window leaves. Any edit in between disarms through changed().
        if (dirty && !discardArmed()) {
            discardArmedAt = Util.getMillis();
            showResult(false, "Unsaved changes. Press Back again to throw them away.");
            // Replaces the red that showResult set with an amber for this warning.
            statusColor = 0xFFE0A048;
            return;
        }
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        // Escape ends here, so closing with unsaved edits needs the same confirmation as Back.
        tryBack();
    }

    @Override
    public void showResult(boolean ok, String message) {
        status = Component.literal(message);
        statusColor = ok ? 0xFF7FD36A : 0xFFE04848;
    }

    @Override
    public void contentSaved(String kind, String id) {
        if (!kind.equals("faction")) return;
        // Read before factionId is overwritten, so onCreated fires only for the first save of a
        // new faction.
        boolean created = factionId.isEmpty();
        factionId = id;
        dirty = false;
        if (created && onCreated != null) onCreated.accept(id);
    }

    /* ---------------- input ---------------- */

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        // A right-click (button 1) cycles the relation backwards.
        boolean back = event.button() == 1;
        // The help layer gets the first chance at a click, then the footer, then the left chips,
        // then the right rows.
        if (help.click(mx, my)) return true;

        for (Button b : footer()) if (b.contains(mx, my)) { b.action().run(); return true; }

        if (inside(mx, my, controlX(), rowY(2), controlW(), 16)) {
            // Stored as a JSON boolean, which str() reads back as "true" or "false".
            faction.addProperty("hidden", !Boolean.parseBoolean(str("hidden", "false")));
            changed();
            return true;
        }
        if (inside(mx, my, controlX(), rowY(3), controlW(), 16)) {
            int at = RELATIONS.indexOf(str("default_player_relation", "neutral"));
            String next = RELATIONS.get(Math.floorMod(at + (back ? -1 : 1), RELATIONS.size()));
            // Neutral is the default, so it is stored by removing the key.
            if (next.equals("neutral")) faction.remove("default_player_relation"); else faction.addProperty("default_player_relation", next);
            changed();
            return true;
        }
        if (inside(mx, my, controlX(), rowY(6), controlW(), 16)) {
            // The picker replaces entity_types with the chosen set; entity_tags are not edited
            // here.
            minecraft.gui.setScreen(PickListScreen.multi(this, "Mobs that count as members",
                    PickListScreen.mobOptions(), list("entity_types"),
                    picked -> setList("entity_types", new LinkedHashSet<>(picked))));
            return true;
        }

        // Right side: rival to each faction, and its relation towards each one.
        List<ContentPayloads.Entry> others = others();
        // These widths and the x positions below must match the ones in extractRenderState.
        int relW = 62, exW = 58;
        // Only the rows visible from relScroll onwards, the same range that render draws.
        for (int i = 0; i < Math.min(relRows(), others.size() - relScroll); i++) {
            String other = others.get(relScroll + i).id();
            int y = relRowY(i);
            int relX = rightX() + rightW() - relW - exW - 4;
            if (inside(mx, my, relX, y, relW, 16)) {
                // A faction with no entry counts as neutral, and choosing neutral removes the
                // entry, so the map holds only allied and hostile.
                String current = relations().has(other) ? relations().get(other).getAsString() : "neutral";
                int at = RELATIONS.indexOf(current);
                String next = RELATIONS.get(Math.floorMod(at + (back ? -1 : 1), RELATIONS.size()));
                if (next.equals("neutral")) relations().remove(other); else relations().addProperty(other, next);
                changed();
                return true;
            }
            if (inside(mx, my, rightX() + rightW() - exW, y, exW, 16)) {
                Set<String> excludes = list("excludes");
                // remove() returns false when the faction was not a rival, and then it is added,
                // so a click toggles it.
                if (!excludes.remove(other)) excludes.add(other);
                setList("excludes", excludes);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (x >= rightX()) {
            // Only the right column scrolls, one row per wheel notch, clamped so the last page
            // stays full. With 15 other factions and 11 rows, relScroll stays within 0..4.
            relScroll = Mth.clamp(relScroll - (int) Math.signum(scrollY), 0, Math.max(0, others().size() - relRows()));
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape first closes an open help layer. Otherwise the default handling runs, which
        // reaches onClose and so tryBack.
        if (event.isEscape() && help.escape()) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /* ---------------- render ---------------- */

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = panelX(), y = panelY(), w = panelW(), h = panelH();
        // Help spots are registered while drawing, between begin and the final render call, so its
        // tooltip draws above everything.
        help.begin();

        graphics.fill(x, y, x + w, y + h, NpcUiTheme.PANEL);
        graphics.outline(x, y, w, h, NpcUiTheme.BORDER);
        graphics.text(font, factionId.isEmpty() ? "New faction" : "Faction '" + factionId + "'",
                x + PAD, y + 9, NpcUiTheme.ACCENT, false);
        help.button(x + w - PAD - 12, y + 7);

        String note = "World-wide: every NPC in it sees the change";
        graphics.text(font, note, x + w - PAD - 18 - font.width(note), y + 9, NpcUiTheme.BORDER_DIM, false);
        graphics.fill(x + 4, bodyTop() - 2, x + w - 4, bodyTop() - 1, NpcUiTheme.BORDER_DIM);

        // Left: the faction itself.
        String[] labels = {"Name", "Colour", "Hidden", "Players start as", "Hostile at rep ≤", "Allied at rep ≥", "Mob members"};
        // These are help topic suffixes, not JSON keys. The order must match the labels and the
        // row indices used by init and mouseClicked.
        String[] keys = {"name", "color", "hidden", "player_relation", "hostile_below", "allied_above", "mobs"};
        for (int i = 0; i < labels.length; i++) {
            graphics.text(font, labels[i], x + PAD, rowY(i) + 4, 0xFFBFB3A0, false);
            help.spot(x + PAD, rowY(i), leftW(), 16, "faction." + keys[i],
                    i == 3 ? "faction.relation." + str("default_player_relation", "neutral") : null);
        }
        frame(graphics, rowY(0), false);
        frame(graphics, rowY(1), badColor);
        if (!badColor) {
            int rgb = 0xFFFFFF;
            // Parses the hex after '#', falling back to white, and forces full alpha for the
            // swatch.
            try { rgb = Integer.parseInt(str("color", "#FFFFFF").substring(1), 16); } catch (Exception ignored) {}
            graphics.fill(controlX() + controlW() - 12, rowY(1) + 3, controlX() + controlW() - 3, rowY(1) + 12, 0xFF000000 | rgb);
        }
        boolean hidden = Boolean.parseBoolean(str("hidden", "false"));
        chip(graphics, controlX(), rowY(2), controlW(), hidden ? "✔ Hidden from players" : "✖ Shown to players", mouseX, mouseY, NpcUiTheme.TEXT);
        String rel = str("default_player_relation", "neutral");
        chip(graphics, controlX(), rowY(3), controlW(), capital(rel) + "  ▸", mouseX, mouseY, relColor(rel));
        frame(graphics, rowY(4), false);
        frame(graphics, rowY(5), false);
        // The members are chosen in a pick list, not a box of types to spell out.
        int mobs = list("entity_types").size(), tags = list("entity_tags").size();
        chip(graphics, controlX(), rowY(6), controlW(), (mobs == 0 ? "None" : mobs + " mob" + (mobs == 1 ? "" : "s"))
                + (tags > 0 ? " +" + tags + " tag" + (tags == 1 ? "" : "s") : "") + "  …", mouseX, mouseY, NpcUiTheme.TEXT);
        int ty = rowY(7) + 4;
        for (String line : List.of("Players count as enemies at or below the", "hostile reputation, as allies at or above", "the allied one.")) {
            graphics.text(font, line, x + PAD, ty, 0xFF6E6578, false);
            ty += 10;
        }

        // Right: how it sees every other faction.
        graphics.fill(rightX() - 6, bodyTop() + 2, rightX() - 5, bodyBottom() - 2, NpcUiTheme.BORDER_DIM);
        List<ContentPayloads.Entry> others = others();
        graphics.text(font, others.isEmpty() ? "No other factions yet." : "How it sees other factions:",
                rightX(), bodyTop() + 5, 0xFFBFB3A0, false);
        int relW = 62, exW = 58;
        Set<String> excludes = list("excludes");
        // Same row range and geometry as the click loop in mouseClicked.
        for (int i = 0; i < Math.min(relRows(), others.size() - relScroll); i++) {
            var other = others.get(relScroll + i);
            int ry = relRowY(i);
            int relX = rightX() + rightW() - relW - exW - 4;
            // The faction's label is clipped to the space left of the relation chip.
            graphics.text(font, font.plainSubstrByWidth(other.label(), relX - rightX() - 4), rightX(), ry + 4, NpcUiTheme.TEXT, false);
            String r = relations().has(other.id()) ? relations().get(other.id()).getAsString() : "neutral";
            chip(graphics, relX, ry, relW, capital(r), mouseX, mouseY, relColor(r));
            boolean ex = excludes.contains(other.id());
            chip(graphics, rightX() + rightW() - exW, ry, exW, ex ? "✔ Rival" : "Rival?", mouseX, mouseY, ex ? 0xFFE0A048 : 0xFF8F8A80);
            help.spot(relX, ry, relW, 16, "faction.relation", "faction.relation." + r);
            help.spot(rightX() + rightW() - exW, ry, exW, 16, "faction.rival");
        }

        // Footer.
        graphics.fill(x + 4, bodyBottom() + 1, x + w - 4, bodyBottom() + 2, NpcUiTheme.BORDER_DIM);
        List<Button> buttons = footer();
        // The status text is cut off before the leftmost button so it never runs under it.
        int leftmost = buttons.stream().mapToInt(Button::x).min().orElse(x + w);
        graphics.text(font, font.plainSubstrByWidth(status.getString(), Math.max(0, leftmost - x - PAD * 2)),
                x + PAD, footerY() + 3, statusColor, false);
        for (Button b : buttons) {
            boolean hover = b.contains(mouseX, mouseY);
            // The armed state is detected from the label text produced by footer().
            boolean armedLook = b.label().startsWith("Discard");
            graphics.fill(b.x(), b.y(), b.x() + b.w(), b.y() + BUTTON_H, NpcUiTheme.PANEL_LIGHT);
            graphics.outline(b.x(), b.y(), b.w(), BUTTON_H, armedLook || hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
            int color = !b.enabled() ? 0xFF6E6578 : armedLook ? NpcUiTheme.ACCENT : hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT;
            graphics.centeredText(font, Component.literal(b.label()), b.x() + b.w() / 2, b.y() + 3, color);
            help.spot(b.x(), b.y(), b.w(), BUTTON_H,
                    b.label().equals("Back") || b.label().startsWith("Discard") ? "faction.back" : "faction.save");
        }

        // Drawn after the panel so the borderless edit boxes appear on top of their frames.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        help.render(graphics, font, mouseX, mouseY, width, height);
    }

    private static String capital(String s) {
        // An empty string is returned unchanged, so charAt(0) is never reached on it.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static int relColor(String relation) {
        return switch (relation) {
            case "allied" -> 0xFF7FD36A;
            case "hostile" -> 0xFFE04848;
            default -> NpcUiTheme.TEXT;
        };
    }

    private void frame(GuiGraphicsExtractor graphics, int y, boolean bad) {
        // The fill height ROW - 2 equals the 16-pixel outline.
        graphics.fill(controlX(), y, controlX() + controlW(), y + ROW - 2, NpcUiTheme.PANEL_INSET);
        graphics.outline(controlX(), y, controlW(), 16, bad ? 0xFFE04848 : NpcUiTheme.BORDER_DIM);
    }

    private void chip(GuiGraphicsExtractor graphics, int cx, int cy, int cw, String text, int mouseX, int mouseY, int color) {
        boolean hover = inside(mouseX, mouseY, cx, cy, cw, 16);
        graphics.fill(cx, cy, cx + cw, cy + ROW - 2, NpcUiTheme.PANEL_LIGHT);
        graphics.outline(cx, cy, cw, 16, hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
        // Hover colour overrides the given colour, and the text is clipped to the chip's width
        // minus padding.
        graphics.text(font, font.plainSubstrByWidth(text, cw - 6), cx + 3, cy + 4, hover ? NpcUiTheme.TEXT_HOVER : color, false);
    }
}

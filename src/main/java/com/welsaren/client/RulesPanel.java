package com.welsaren.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsaren.data.Emote;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Plain-language behaviour rows, one row per entry in the {@code rules} array:
 *
 * <pre>  ┃  When  [ Player near ▾ ]  [ 8 ] m  →  Then  [ Look at ▾ ]        ✖ </pre>
 *
 * Every dropdown is a click-to-cycle chip ({@link #step}), the value is a tiny number box, and the
 * delete {@code ✖} is a fixed glyph. This class owns nothing but geometry, paint and event routing —
 * the rules array lives with the {@link Host}, so whenever a row gains or loses a field the host
 * rebuilds its widgets.
 *
 * <p>The panel is scrollable when there are more rules than fit.
 */
final class RulesPanel {

    /**
     * What the panel needs from its screen: the rules array it edits, widget registration and the pickers.
     */
    interface Host {
        Font font();
        JsonArray rules();
        void setRules(JsonArray updated);
        void addBox(EditBox box);
        void rebuild();
        /** Open the item picker; an empty stack clears. Used by rules whose subject is an item. */
        void pickItem(String title, Consumer<ItemStack> onPicked);
        /** Open the searchable list picker for any "pick one from a catalogue" field. */
        void pickFrom(String title, List<PickListScreen.Option> options, String current,
                @Nullable Consumer<String> play,
                Consumer<String> onPicked);
    }

    private record Option(String id, String label) {}

    /** What can make a rule run. Ids are engine rule triggers; labels are plain language. */
    private static final List<Option> TRIGGERS = List.of(
            new Option("always",        "Always"),
            new Option("player_near",   "Player near"),
            new Option("entity_near",   "Mob near"),
            new Option("attacked",      "Attacked"),
            new Option("ally_attacked", "Ally attacked"),
            new Option("health_below",  "Health below"),
            new Option("time_is",       "Time is"),
            new Option("weather_is",    "Weather is"));

    /** What a rule does. Ids are what the rule stores; labels are plain language. */
    private static final List<Option> ACTIONS = List.of(
            new Option("attack",        "Attack"),
            new Option("flee",          "Flee"),
            new Option("go_home",       "Go home"),
            new Option("go_to",         "Go to"),
            new Option("follow",        "Follow"),
            new Option("stop",          "Stand still"),
            new Option("look_at",       "Look at"),
            new Option("say",           "Say"),
            new Option("play_sound",    "Play sound"),
            new Option("emit_particles","Particles"),
            new Option("use_item",      "Use item"),
            new Option("place_block",   "Place block"),
            new Option("run_command",   "Run command"),
            new Option("play_animation","Play animation"));

    /**
     * Kinds whose value comes from a picker screen rather than typed text; their key in the rule
     * has the same name as the kind.
     */
    private static boolean picked(String kind) {
        return kind.equals("sound") || kind.equals("particle") || kind.equals("animation");
    }

    /** Choose the options for a picked kind and store the result — one handler for all three. */
    private void pickExtra(int index, JsonObject rule, String kind) {
        // The picked id is written back through edit, so the rules array is replaced whole rather
        // than edited in place.
        switch (kind) {
            case "sound" -> host.pickFrom("Sound for this rule (▶ to listen)", PickListScreen.soundOptions(),
                    extraText(rule, "sound"), PickListScreen::playSound, id -> edit(index, r -> {
                        // A sound stored as an object keeps its other fields, and only its "sound"
                        // id is overwritten. An empty pick removes the whole key.
                        var current = r.get("sound");
                        if (id.isEmpty()) r.remove("sound");
                        else if (current != null && current.isJsonObject())
                            current.getAsJsonObject().addProperty("sound", id);
                        else r.addProperty("sound", id);
                    }, false));
            case "particle" -> host.pickFrom("Particles for this rule", PickListScreen.particleOptions(),
                    str(rule, "particle", ""), null, id -> edit(index, r -> put(r, "particle", id), false));
            default -> {
                // Emotes first (the friendly names), then any of this pack's custom animations.
                List<PickListScreen.Option> options = new ArrayList<>();
                // The third field tags emotes that are poses, so the picker can mark them.
                for (var e : Emote.values()) options.add(new PickListScreen.Option(e.id(), e.label(), e.isPose() ? "pose" : ""));
                PickListScreen.animationOptions(false).stream()
                        .filter(o -> o.id().startsWith("custom:")).forEach(options::add);
                host.pickFrom("Animation for this rule", options, str(rule, "animation", ""), null,
                        id -> edit(index, r -> put(r, "animation", id), false));
            }
        }
    }

    /**
     * The first entry is the fallback when a stored value is not in the list, both for display and
     * for cycling.
     */
    private static final List<String> TIMES    = List.of("day", "night");
    private static final List<String> WEATHERS = List.of("clear", "rain", "thunder");

    private static final int LINE   = 16;
    private static final int ROW_H  = 40;             // when/then line, then the if/extra/cooldown line
    private static final int HANDLE_W = 10;           // grip width, also the ✖ width
    private static final int GAP    = 4;

    private final Host host;

    private int x, y, w, h;
    private int scroll;

    /** Row being dragged to a new position, or {@code -1}. The grip is the only drag handle. */
    private int dragging = -1;
    private double dragMouseY;

    RulesPanel(Host host) { this.host = host; }

    /** Sets the panel's bounds. */
    void layout(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    /**
     * Reserves one LINE plus 6 px for the add button and help text, and never returns fewer than 1
     * row. For example, h = 200 gives (200 - 16 - 6) / 40 = 4 rows.
     */
    private int visibleRows() { return Math.max(1, (h - LINE - 6) / ROW_H); }

    private int rowY(int i) { return y + (i - scroll) * ROW_H; }

    /** The add button sits on the row right after the last visible one — inside the panel or off it. */
    private int addButtonY() { return y + Math.min(host.rules().size() - scroll, visibleRows()) * ROW_H; }

    // --- horizontal coordinates, shared by the widget and paint layers ------

    private Font font() { return host.font(); }

    private int whenLabelX()   { return x + HANDLE_W + 2; }
    private int triggerX()     { return whenLabelX() + font().width("When") + GAP; }
    private int valueX()       { return triggerX() + TRIGGER_W + GAP; }
    private int thenLabelX()   { return valueX() + VALUE_W + GAP; }
    private int actionX()      { return thenLabelX() + font().width("→ Then") + GAP; }
    private int deleteX()      { return x + w - HANDLE_W; }

    // The second line: condition first, then its kind-specific input, then the cooldown anchored right.
    private int ifLabelX()     { return whenLabelX(); }
    private int conditionX()   { return triggerX(); }
    /**
     * Anchored to the right edge, leaving room for the " s" unit drawn after the box.
     */
    private int cooldownX()    { return x + w - COOLDOWN_W - font().width(" s") - 2; }
    private int everyLabelX()  { return cooldownX() - GAP - font().width("every"); }
    private int extraX()       { return conditionX() + COND_W + GAP; }
    /**
     * Never narrower than 20 px, even when the row is too tight for the computed space.
     */
    private int extraW()       { return Math.max(20, everyLabelX() - GAP - extraX()); }

    /** String field of a rule, or {@code fallback} when absent. */
    private static String str(JsonObject rule, String key, String fallback) {
        JsonElement e = rule.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    /** Position of {@code id} in the option list, or {@code 0} when it is not there. */
    private static int indexOf(List<Option> options, String id) {
        for (int i = 0; i < options.size(); i++) if (options.get(i).id().equals(id)) return i;
        // An unknown id maps to the first option. It is then shown with that option's label, and
        // stepping forward from it lands on index 1.
        return 0;
    }

    private static String labelOf(List<Option> options, String id) {
        return options.get(indexOf(options, id)).label();
    }

    // --- the condition, shown in plain language -----------------------------

    /** The one condition this panel understands, found in a rule's {@code if} list. */
    private static String conditionChoice(JsonObject rule) {
        JsonElement conds = rule.get("if");
        if (conds == null || !conds.isJsonArray() || conds.getAsJsonArray().isEmpty()) return "";
        var list = conds.getAsJsonArray();
        // Several conditions, or a non-object entry, cannot be shown as one chip, so the whole
        // list reads as "custom".
        if (list.size() > 1 || !list.get(0).isJsonObject()) return "custom";
        JsonObject c = list.get(0).getAsJsonObject();
        String type = str(c, "type", "");
        // An absent "value" counts as true, which matches conditionFor omitting it for the
        // positive choices.
        boolean value = !c.has("value") || c.get("value").getAsBoolean();
        return switch (type) {
            case "target_relation" -> {
                String relation = str(c, "relation", "");
                if (relation.equals("allied"))  yield value ? "allied"  : "not_allied";
                if (relation.equals("hostile")) yield value ? "hostile" : "not_hostile";
                yield "custom";
            }
            // is_player's default value is true: absent means "yes, a player".
            case "is_player" -> value ? "player" : "not_player";
            case "chance" -> {
                double chance = c.has("chance") ? c.get("chance").getAsDouble() : 0.5;
                // Buckets the stored chance: ≤ 0.3 is 25%, ≤ 0.6 is 50%, anything higher is 75%.
                // An absent chance counts as 0.5. The 0.25, 0.5 and 0.75 that conditionFor writes
                // each land back in their own bucket.
                yield chance <= 0.3 ? "chance25" : chance <= 0.6 ? "chance50" : "chance75";
            }
            default -> "custom";
        };
    }

    private static final List<Option> CONDITIONS = List.of(
            new Option("",          "No condition"),
            new Option("allied",    "Target allied"),
            new Option("not_allied","Target not allied"),
            new Option("hostile",   "Target hostile"),
            new Option("not_hostile","Target not hostile"),
            new Option("player",    "Target is a player"),
            new Option("not_player","Target isn't a player"),
            new Option("chance25",  "25% of the time"),
            new Option("chance50",  "50% of the time"),
            new Option("chance75",  "75% of the time"));

    /** The condition object a chip choice stands for, or {@code null} for "no condition". */
    private static @Nullable JsonObject conditionFor(String choice) {
        JsonObject c = new JsonObject();
        switch (choice) {
            case "allied", "not_allied" -> {
                c.addProperty("type", "target_relation"); c.addProperty("relation", "allied");
                // Only the "not_" choices carry value false. The positive ones leave it out and
                // rely on the true default.
                if (choice.startsWith("not")) c.addProperty("value", false);
            }
            case "hostile", "not_hostile" -> {
                c.addProperty("type", "target_relation"); c.addProperty("relation", "hostile");
                if (choice.startsWith("not")) c.addProperty("value", false);
            }
            case "player", "not_player" -> {
                c.addProperty("type", "is_player");
                if (choice.startsWith("not")) c.addProperty("value", false);
            }
            case "chance25", "chance50", "chance75" -> {
                c.addProperty("type", "chance");
                // Strips the "chance" prefix, so "chance25" gives 25 / 100.0 = 0.25.
                c.addProperty("chance", Integer.parseInt(choice.substring(6)) / 100.0);
            }
            default -> { return null; }   // "" and anything else: no condition
        }
        return c;
    }

    // --- the action's optional extra field ----------------------------------

    /** Which optional field an action shows, or {@code ""} for none. */
    private static String extraKind(String action) {
        return switch (action) {
            case "say"            -> "text";
            case "play_sound"     -> "sound";
            case "emit_particles" -> "particle";
            case "use_item", "place_block" -> "item";
            case "go_to"          -> "pos";
            case "run_command"    -> "command";
            case "play_animation" -> "animation";
            default               -> "";
        };
    }

    private static String extraText(JsonObject rule, String kind) {
        return switch (kind) {
            case "text" -> {
                JsonElement t = rule.get("text");   // rule text is an array of lines, or a bare string
                if (t == null) yield "";
                if (t.isJsonArray()) {
                    List<String> lines = new ArrayList<>();
                    t.getAsJsonArray().forEach(e -> lines.add(e.getAsString()));
                    // Joined with " | ", the same separator writeExtra splits on, so the box text
                    // round-trips.
                    yield String.join(" | ", lines);
                }
                yield t.getAsString();
            }
            case "sound" -> {
                // Either a bare id, or an object holding the id under "sound".
                JsonElement s = rule.get("sound");
                if (s == null) yield "";
                yield s.isJsonObject() ? str(s.getAsJsonObject(), "sound", "") : s.getAsString();
            }
            case "particle" -> str(rule, "particle", "");
            case "pos" -> {
                JsonElement p = rule.get("pos");
                // Shown only when exactly three coordinates are stored; any other shape shows an
                // empty box.
                if (p == null || !p.isJsonArray() || p.getAsJsonArray().size() != 3) yield "";
                JsonArray a = p.getAsJsonArray();
                yield a.get(0).getAsString() + " " + a.get(1).getAsString() + " " + a.get(2).getAsString();
            }
            case "command" -> str(rule, "command", "");
            default -> "";
        };
    }

    /** Store typed text into the rule as the shape the engine expects. */
    private static void writeExtra(JsonObject rule, String kind, String value) {
        String v = value.trim();
        switch (kind) {
            case "text" -> {
                rule.remove("text");   // "A | B" -> ["A", "B"]; empty -> no text line
                JsonArray lines = new JsonArray();
                // "A | | B" becomes ["A", "B"], because blank pieces are dropped and the rest are
                // trimmed.
                for (String line : v.split("\\|")) if (!line.isBlank()) lines.add(line.trim());
                if (!lines.isEmpty()) rule.add("text", lines);
            }
            case "sound"    -> put(rule, "sound", v);
            case "particle" -> put(rule, "particle", v);
            case "command"  -> put(rule, "command", v);
            case "pos" -> {
                // Removed before parsing, so text that is not exactly three numbers leaves the
                // rule with no pos at all.
                rule.remove("pos");
                // Spaces and commas both separate, so "1, 64 -3" gives [1.0, 64.0, -3.0].
                String[] parts = v.split("[ ,]+");
                if (parts.length == 3) {
                    try {
                        JsonArray pos = new JsonArray();
                        for (String part : parts) pos.add(Double.parseDouble(part));
                        rule.add("pos", pos);
                    } catch (NumberFormatException ignored) {}   // mid-typing; keep waiting
                }
            }
            default -> {}
        }
    }

    private static void put(JsonObject rule, String key, String value) {
        // An empty value removes the key instead of storing "".
        if (value.isEmpty()) rule.remove(key); else rule.addProperty(key, value);
    }

    /** Which number/name slot follows the trigger chip: radius, %, time, weather, or nothing. */
    private static String valueKind(String trigger) {
        return switch (trigger) {
            case "player_near", "entity_near" -> "radius";
            case "health_below"               -> "percent";
            case "time_is"                    -> "time";
            case "weather_is"                 -> "weather";
            default                           -> "";
        };
    }

    // --- editing: every change goes through a fresh copy of the array -------

    /** A deep copy of the rules, edited and then committed whole. */
    private JsonArray copy() {
        return host.rules().deepCopy();
    }

    /** Edit one rule in place on a copy, then commit. {@code reshape} rebuilds the widgets. */
    private void edit(int index, Consumer<JsonObject> change, boolean reshape) {
        // The host's array is never mutated. Every change is made on a deep copy and committed
        // through setRules.
        JsonArray rules = copy();
        // Does nothing when the index no longer points at an object in the current array.
        if (index < 0 || index >= rules.size() || !rules.get(index).isJsonObject()) return;
        change.accept(rules.get(index).getAsJsonObject());
        host.setRules(rules);
        // A rebuild is needed only when the set of fields in the row changes. Typed edits pass
        // false.
        if (reshape) host.rebuild();
    }

    /** Create the editors for the visible rows (called from {@code rebuild}). */
    void init() {
        JsonArray rules = host.rules();
        // Widgets exist only for the visible window of rows, so scrolling has to rebuild.
        int end = Math.min(rules.size(), scroll + visibleRows());
        for (int i = scroll; i < end; i++) {
            // Non-object entries get no widgets but still keep their row slot.
            if (!rules.get(i).isJsonObject()) continue;
            final int index = i;
            final JsonObject rule = rules.get(i).getAsJsonObject();
            final int ry = rowY(i);

            // The trigger's value, when there is one — radius in metres, health as a percentage.
            String trigger = str(rule, "when", "always");
            String kind = valueKind(trigger);
            if (kind.equals("radius") || kind.equals("percent")) {
                double value = rule.has("value") && rule.get("value").isJsonPrimitive()
                        && rule.get("value").getAsJsonPrimitive().isNumber()
                        ? rule.get("value").getAsDouble()
                        : kind.equals("radius") ? 8 : 0.3;
                String shown = kind.equals("radius") ? trim(value) : trim(value * 100);
                EditBox box = box(valueX(), ry, VALUE_W, shown);
                box.setResponder(s -> {
                    try {
                        double v = Double.parseDouble(s.trim());
                        // Radius is clamped to 1..64 metres. A percentage is clamped to 1..100 and
                        // then stored as a fraction, so typing 150 stores 1.0.
                        double stored = kind.equals("radius") ? Mth.clamp(v, 1, 64) : Mth.clamp(v, 1, 100) / 100.0;
                        edit(index, r -> r.addProperty("value", stored), false);
                    } catch (NumberFormatException ignored) {}   // mid-typing: wait for a full number
                });
            }

            // The action's optional extra (text, pos, command), when it has one. A picked kind gets no
            // text box — the picker is its editor.
            String extra = extraKind(str(rule, "then", "attack"));
            // Item and picked kinds are edited by clicking their chip, so they get no text box.
            if (!extra.isEmpty() && !extra.equals("item") && !picked(extra)) {
                EditBox box = box(extraX(), ry + LINE + 2, extraW(), extraText(rule, extra));
                // Raised above box()'s default of 48 because text lines and commands run longer.
                box.setMaxLength(256);
                String hint = switch (extra) {
                    case "text"     -> "Line one | Line two";
                    case "sound"    -> "minecraft:entity.villager.yes";
                    case "particle" -> "minecraft:heart";
                    case "pos"      -> "x y z";
                    default         -> "say Hello {target_name}";
                };
                box.setHint(Component.literal(hint).withColor(0xFF6E6578));
                box.setResponder(s -> edit(index, r -> writeExtra(r, extra, s), false));
            }

            // The cooldown in whole seconds: how long before the rule can fire again. Empty
            // removes the "cooldown" key, shown as "auto".
            String cooldown = rule.has("cooldown") ? rule.get("cooldown").getAsString() : "";
            EditBox cd = box(cooldownX(), ry + LINE + 2, COOLDOWN_W, cooldown);
            cd.setHint(Component.literal("auto").withColor(0xFF6E6578));
            cd.setResponder(s -> {
                String v = s.trim();
                if (v.isEmpty()) { edit(index, r -> r.remove("cooldown"), false); return; }
                try {
                    // Clamped to 0..86,400 seconds, so at most one day.
                    int seconds = Mth.clamp(Integer.parseInt(v), 0, 86_400);
                    edit(index, r -> r.addProperty("cooldown", seconds), false);
                } catch (NumberFormatException ignored) {}   // mid-typing: wait for a full number
            });
        }
    }

    private static String trim(double value) {
        // Whole values print without decimals (8.0 → "8"), others with two places. Locale.ROOT
        // keeps the '.' that parseDouble expects.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    private EditBox box(int bx, int by, int bw, String value) {
        // Inset 3 px on each side and vertically centred in the 16 px line: (16 - 9) / 2 = 3.
        EditBox box = new EditBox(font(), bx + 3, by + (LINE - 9) / 2, bw - 6, 10,
                Component.empty());
        box.setBordered(false);
        box.setMaxLength(48);
        box.setTextColor(NpcUiTheme.TEXT);
        box.setValue(value);
        host.addBox(box);
        return box;
    }

    // --- event routing -------------------------------------------------------

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    boolean contains(double mx, double my) {
        return inside(mx, my, x, y, w, h);
    }

    boolean click(double mx, double my, int button) {
        // Options cycle per click; a right-click steps back one, so a wrong turn is one click away
        // from being undone rather than a full loop of the list.
        boolean back = button == 1;
        JsonArray rules = host.rules();
        int end = Math.min(rules.size(), scroll + visibleRows());
        for (int i = scroll; i < end; i++) {
            if (!rules.get(i).isJsonObject()) continue;
            final int index = i;
            JsonObject rule = rules.get(i).getAsJsonObject();
            int ry = rowY(i);
            // The grip starts a drag.
            if (inside(mx, my, x, ry, HANDLE_W, 2 * LINE)) {
                dragging = index;
                dragMouseY = my;
                return true;
            }
            if (inside(mx, my, deleteX(), ry, HANDLE_W, LINE)) {
                JsonArray left = copy();
                left.remove(index);
                host.setRules(left);
                // Keeps the last page full after a delete. With 5 rules and 4 visible, deleting
                // one clamps scroll to 0.
                scroll = Mth.clamp(scroll, 0, Math.max(0, left.size() - visibleRows()));
                host.rebuild();
                return true;
            }
            if (inside(mx, my, triggerX(), ry, TRIGGER_W, LINE)) {
                String next = step(TRIGGERS, str(rule, "when", "always"), back);
                edit(index, r -> {
                    r.addProperty("when", next);
                    // The old value is dropped before seeding, so a radius of 8 never carries over
                    // as a health fraction or a time.
                    r.remove("value");
                    // Seed a default value for the new trigger's slot.
                    switch (valueKind(next)) {
                        case "radius"  -> r.addProperty("value", 8);
                        case "percent" -> r.addProperty("value", 0.3);
                        case "time"    -> r.addProperty("value", "night");
                        case "weather" -> r.addProperty("value", "rain");
                        default        -> {}
                    }
                }, true);
                return true;
            }
            String vk = valueKind(str(rule, "when", "always"));
            if ((vk.equals("time") || vk.equals("weather")) && inside(mx, my, valueX(), ry, VALUE_W, LINE)) {
                List<String> values = vk.equals("time") ? TIMES : WEATHERS;
                // A value that is not in the list counts as the first entry.
                int at = Math.max(0, values.indexOf(str(rule, "value", values.get(0))));
                String next = values.get(Math.floorMod(at + (back ? -1 : 1), values.size()));
                edit(index, r -> r.addProperty("value", next), false);
                return true;
            }
            if (inside(mx, my, actionX(), ry, ACTION_W, LINE)) {
                String next = step(ACTIONS, str(rule, "then", "attack"), back);
                // Rebuilt because the extra field changes kind. The previous action's extra keys
                // stay in the rule.
                edit(index, r -> r.addProperty("then", next), true);
                return true;
            }
            // The condition chip on the second line. A rule built from a file may hold a
            // condition this panel has no words for: the first click clears it, after which
            // it cycles over the plain-language choices.
            if (inside(mx, my, conditionX(), ry + LINE + 2, COND_W, LINE)) {
                String current = conditionChoice(rule);
                // A "custom" condition always goes to "" first, whatever the direction, so the
                // file's condition list is cleared before cycling starts.
                String next = current.equals("custom") ? "" : step(CONDITIONS, current, back);
                edit(index, r -> {
                    // The whole "if" list is replaced, so a chip edit leaves at most one
                    // condition.
                    r.remove("if");
                    JsonObject c = conditionFor(next);
                    if (c != null) {
                        JsonArray list = new JsonArray();
                        list.add(c);
                        r.add("if", list);
                    }
                }, false);
                return true;
            }
            // An item chip opens the item picker; an empty pick clears the item.
            if (extraKind(str(rule, "then", "attack")).equals("item")
                    && inside(mx, my, extraX(), ry + LINE + 2, extraW(), LINE)) {
                host.pickItem("Item for this rule", stack -> edit(index, r -> {
                    if (stack.isEmpty()) r.remove("item");
                    else r.addProperty("item", BuiltInRegistries.ITEM.getKey(stack
                            .getItem()).toString());
                }, false));
                return true;
            }
            // A picker chip opens the friendly list picker (with sound preview); stepping back clears.
            String extraKind = extraKind(str(rule, "then", "attack"));
            if (picked(extraKind) && inside(mx, my, extraX(), ry + LINE + 2, extraW(), LINE)) {
                // The kind name is also the rule key, so this removes the stored sound, particle
                // or animation.
                if (back) edit(index, r -> r.remove(extraKind), false);
                else pickExtra(index, rule, extraKind);
                return true;
            }
        }
        // + add rule: placed where the next row would start, inside or off the panel.
        if (inside(mx, my, x, addButtonY(), w, LINE)) {
            JsonArray more = copy();
            JsonObject rule = new JsonObject();   // a working example, not a disabled blank
            rule.addProperty("when", "player_near");
            rule.addProperty("value", 8);
            rule.addProperty("then", "look_at");
            more.add(rule);
            host.setRules(more);
            // Scrolls to the end so that the new row is in view. With 6 rules and 4 visible,
            // scroll becomes 2.
            scroll = Math.max(0, more.size() - visibleRows());
            host.rebuild();
            return true;
        }
        return false;
    }

    /** Move to the next (previous, with {@code back}) option in a list, wrapping around. */
    private static String step(List<Option> options, String current, boolean back) {
        int at = indexOf(options, current);
        // floorMod wraps both ways: stepping back from index 0 lands on the last option.
        return options.get(Math.floorMod(at + (back ? -1 : 1), options.size())).id();
    }

    /** Follow the mouse while a row is held. */
    void drag(double my) {
        // Mouse motion is ignored unless a row is held.
        if (dragging >= 0) dragMouseY = my;
    }

    /** Drop the grabbed row. Always reports the event once a row was held. */
    boolean release() {
        if (dragging < 0) return false;
        int from = dragging;
        dragging = -1;
        // A boundary index: from is the boundary above the held row, and from + 1 is the one below
        // it.
        int to = dropIndex();
        // Dropping a row in its own slot changes nothing, so it needs no rebuild.
        if (to == from || to == from + 1) return true;
        JsonArray rules = copy();
        JsonElement moved = rules.remove(from);
        int insertAt = to > from ? to - 1 : to;   // the list shrinks once the row is lifted out
        JsonArray reordered = new JsonArray();
        // Inserts before the element now at insertAt. With A, B, C and A dropped at boundary 2,
        // the list becomes B, A, C.
        for (int i = 0; i < rules.size(); i++) {
            if (i == insertAt) reordered.add(moved);
            reordered.add(rules.get(i));
        }
        // A drop below the last row has no element to insert before, so the row is appended.
        if (insertAt >= rules.size()) reordered.add(moved);
        host.setRules(reordered);
        host.rebuild();   // widget fields are rebuilt per row, so the reorder has to rebuild them
        return true;
    }

    /**
     * Index a dropped row would take: {@code 0} is above the first row, {@code count} is below
     * the last, and anything between is the nearest row boundary.
     */
    private int dropIndex() {
        int size = host.rules().size();
        // Rounds the pointer offset to the nearest row boundary. With y = 100 and the pointer at
        // 155, (155 - 100) / 40 rounds to 1, plus scroll, clamped to 0..size.
        return Mth.clamp(scroll + (int) Math.round((dragMouseY - y) / ROW_H), 0, size);
    }

    /** Wheel scrolling when the rules are too many to show. */
    boolean scroll(double amount) {
        int max = Math.max(0, host.rules().size() - visibleRows());
        // Moves one row per wheel event, whatever the amount. A positive amount moves toward the
        // top.
        int next = Mth.clamp(scroll - (int) Math.signum(amount), 0, max);
        if (next != scroll) {
            scroll = next;
            // Rebuilds only when the window actually moved, since the widgets belong to the
            // visible rows.
            host.rebuild();
        }
        // Always consumes the wheel event, even at either end.
        return true;
    }

    /** Registers the hover-help spots for every visible field. */
    void help(HelpLayer help) {
        JsonArray rules = host.rules();
        int end = Math.min(rules.size(), scroll + visibleRows());
        for (int i = scroll; i < end; i++) {
            if (!rules.get(i).isJsonObject()) continue;
            JsonObject rule = rules.get(i).getAsJsonObject();
            int ry = rowY(i), ly = ry + LINE + 2;
            String trigger = str(rule, "when", "always");
            String action = str(rule, "then", "attack");
            help.spot(x,ry, HANDLE_W,2*LINE, "rules.drag");
            help.spot(triggerX(),ry, TRIGGER_W,LINE, "rules.trigger", "rules.trigger."+trigger);
            if (!valueKind(trigger).isEmpty())
                help.spot(valueX(),ry, VALUE_W,LINE, "rules.value");
            help.spot(actionX(),ry, ACTION_W,LINE, "rules.action", "rules.action."+action);
            help.spot(deleteX(),ry, HANDLE_W,LINE, "rules.delete");
            help.spot(conditionX(),ly, COND_W,LINE, "rules.condition");
            String extra = extraKind(action);
            if (!extra.isEmpty()) help.spot(extraX(),ly, extraW(),LINE, "rules.extra."+extra);
            help.spot(cooldownX(),ly, COOLDOWN_W,LINE, "rules.cooldown");
        }
        help.spot(x,addButtonY(), w,LINE, "rules.add");
    }

    // --- paint ---------------------------------------------------------------

    void draw(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Font font = font();
        JsonArray rules = host.rules();
        int end = Math.min(rules.size(), scroll + visibleRows());
        for (int i = scroll; i < end; i++) {
            if (!rules.get(i).isJsonObject()) continue;
            JsonObject rule = rules.get(i).getAsJsonObject();
            int ry = rowY(i);

            // Each row gets a faint fill so it reads as one unit; the held row is tinted.
            g.fill(x, ry - 2, x + w, ry + ROW_H - 6, i == dragging ? 0x30D4AF37 : 0x20000000);
            boolean grip = inside(mouseX, mouseY, x, ry, HANDLE_W, 2 * LINE);
            g.text(font, "≡", x + 2, ry + 4,
                    grip ? NpcUiTheme.ACCENT : NpcUiTheme.BORDER_DIM, false);

            // --- line 1: when X, do Y ---
            g.text(font, "When", whenLabelX(), ry + 4, 0xFFBFB3A0, false);
            String trigger = str(rule, "when", "always");
            chip(g, triggerX(), ry, TRIGGER_W, labelOf(TRIGGERS, trigger), mouseX, mouseY);

            String vk = valueKind(trigger);
            if (vk.equals("radius") || vk.equals("percent")) {
                frame(g, valueX(), ry, VALUE_W);
                String unit = vk.equals("radius") ? "m" : "%";
                g.text(font, unit, valueX() + VALUE_W - font.width(unit) - 2,
                        ry + 4, 0xFF6E6578, false);
            } else if (vk.equals("time") || vk.equals("weather")) {
                // Falls back to the first option of the list, the same fallback the click handler
                // cycles from.
                String value = str(rule, "value", vk.equals("time") ? "day" : "clear");
                chip(g, valueX(), ry, VALUE_W,
                        value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1), mouseX, mouseY);
            }

            g.text(font, "→ Then", thenLabelX(), ry + 4, 0xFFBFB3A0, false);
            chip(g, actionX(), ry, ACTION_W, labelOf(ACTIONS, str(rule, "then", "attack")), mouseX, mouseY);

            boolean delHover = inside(mouseX, mouseY, deleteX(), ry, HANDLE_W, LINE);
            g.text(font, "✖", deleteX() + 1, ry + 4,
                    delHover ? 0xFFE04848 : 0xFF8F8A80, false);

            // --- line 2: if X, play Y, every Z seconds ---
            int ly = ry + LINE + 2;
            g.text(font, "If", ifLabelX(), ly + 4, 0xFFBFB3A0, false);
            String cond = conditionChoice(rule);
            chip(g, conditionX(), ly, COND_W,
                    cond.equals("custom") ? "Custom (from file)" : labelOf(CONDITIONS, cond), mouseX, mouseY);

            // The action's optional extra field, with the item preview where that applies.
            String extra = extraKind(str(rule, "then", "attack"));
            if (extra.equals("animation")) {
                String animId = str(rule, "animation", "");
                Emote emote = Emote.byId(animId);
                chip(g, extraX(), ly, extraW(),
                        animId.isEmpty() ? "Pick an animation…"
                        : emote != null ? emote.label()
                        : "★ " + animId.substring(animId.indexOf(':') + 1), mouseX, mouseY);
            } else if (extra.equals("sound") || extra.equals("particle")) {
                String id = extraText(rule, extra);
                String shown = id.isEmpty() ? (extra.equals("sound") ? "Pick a sound…" : "Pick particles…")
                        : (extra.equals("sound") ? "♪ " : "✦ ") + id.replace("minecraft:", "");
                chip(g, extraX(), ly, extraW(), shown, mouseX, mouseY);
            } else if (extra.equals("item")) {
                String itemId = str(rule, "item", "");
                Identifier key = Identifier.tryParse(itemId);
                Item item = key == null ? null : BuiltInRegistries.ITEM
                        .getOptional(key).orElse(null);
                // Show the resolved item's name and icon rather than its id.
                String label = item == null ? "Pick an item…" : item.getDefaultInstance().getHoverName().getString();
                chip(g, extraX(), ly, extraW(), label, mouseX, mouseY);
                if (item != null)
                    g.item(item.getDefaultInstance(), extraX() + extraW() - 17, ly);
            } else if (!extra.isEmpty()) {
                frame(g, extraX(), ly, extraW());
            }

            g.text(font, "every", everyLabelX(), ly + 4, 0xFFBFB3A0, false);
            frame(g, cooldownX(), ly, COOLDOWN_W);
            g.text(font, "s", cooldownX() + COOLDOWN_W + 2, ly + 4, 0xFFBFB3A0, false);
        }

        // A full-width line where a drop would land.
        if (dragging >= 0) {
            // The 2 px line is drawn 4 px above the boundary, which falls in the gap left between
            // row fills.
            int lineY = y + (dropIndex() - scroll) * ROW_H - 4;
            g.fill(x, lineY, x + w, lineY + 2, NpcUiTheme.BORDER);
        }

        int ay = addButtonY();
        boolean addHover = inside(mouseX, mouseY, x, ay, w, LINE);
        g.fill(x, ay, x + w, ay + LINE, NpcUiTheme.PANEL_LIGHT);
        g.outline(x, ay, w, LINE, addHover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
        String add = rules.isEmpty() ? "+ Add the first rule" : "+ Add rule";
        g.text(font, add, x + (w - font.width(add)) / 2, ay + 4,
                addHover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT, false);

        // The scrolling hint appears only when some rules are off screen.
        String help = rules.size() > visibleRows()
                ? "Scroll for more · drag ≡ to reorder · rules run top to bottom"
                : "Click a choice to change it (right-click goes back) · drag ≡ to reorder";
        g.text(font, font.plainSubstrByWidth(help, w), x,
                Math.min(ay + LINE + 4, y + h - 9), 0xFF6E6578, false);
    }

    private void frame(GuiGraphicsExtractor g, int fx, int fy, int fw) {
        g.fill(fx, fy, fx + fw, fy + LINE, NpcUiTheme.PANEL_INSET);
        g.outline(fx, fy, fw, LINE, NpcUiTheme.BORDER_DIM);
    }

    private void chip(GuiGraphicsExtractor g, int cx, int cy, int cw, String label, int mouseX, int mouseY) {
        boolean hover = inside(mouseX, mouseY, cx, cy, cw, LINE);
        g.fill(cx, cy, cx + cw, cy + LINE, NpcUiTheme.PANEL_LIGHT);
        g.outline(cx, cy, cw, LINE, hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
        // A label is cut to the chip width minus its 3 px padding on each side.
        String shown = font().plainSubstrByWidth(label, cw - 6);   // never let a long name spill the row
        g.text(font(), shown, cx + 3, cy + 4, hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT, false);
    }

    // Fixed chip widths: wide enough for the longest label, never so wide the row cannot fit.
    private static final int TRIGGER_W = 74;
    private static final int VALUE_W   = 38;
    private static final int ACTION_W  = 74;
    private static final int COND_W    = 108;
    private static final int COOLDOWN_W = 26;
}

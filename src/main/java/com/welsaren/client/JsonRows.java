package com.welsaren.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The shared "row list" engine: a list of kinded, editable records written as a plain {@link JsonArray}.
 * Each row has a kind chip, a delete button and one control per field of its kind (text, whole/decimal number,
 * 0..1 chance, toggle, fixed choice, entity id, item pick, faction/NPC/quest picks, block position).
 *
 * <p>This is a helper, not a screen or widget: the host allocates bounds via {@link #layout}, forwards clicks
 * to {@link #click}, draws via {@link #draw}, and calls {@link #init} when it rebuilds its widget tree,
 * collecting the {@link EditBox boxes} through {@link Host#addBox}.
 */
final class JsonRows {

    /** The screen-side plumbing the engine calls back into. */
    interface Host {
        Font font();

        Screen screen();

        void addBox(EditBox box);

        /**
         * Called after a row is added, removed or replaced, and after a position stamp, because
         * box positions and values are fixed when the boxes are built.
         */
        void rebuild();

        /**
         * Called after every stored edit.
         */
        void changed();

        DynamicOps<JsonElement> ops();

        /** Top of the area the chrome may paint in; field boxes scroll out of it. */
        int clipTop();

        int clipBottom();

        /** Hover help for the rows' controls. */
        HelpLayer help();
    }

    /**
     * One field of a kind. {@code kind} drives the control: {@code t} text, {@code n} whole number, {@code D}
     * decimal number, {@code d} 0..1 chance held as a double (clamped on write), {@code b} toggle, {@code c} fixed
     * choice cycled through {@code options}, {@code E} the entity picker (a mob id plus the tag form),
     * {@code F}/{@code N}/{@code Q} the faction, NPC and quest pickers (a content id), {@code i} a single-item
     * pick (an item id) and {@code I} an item pick written as a full {@code ItemStack.CODEC}, {@code P} a
     * block position captured from the player.
     */
    static record Field(String key, String label, char kind, List<String> options, @Nullable String def) {
        static Field text(String key, String label) {
            return new Field(key, label, 't', List.of(), null);
        }

        static Field whole(String key, String label, @Nullable String def) {
            return new Field(key, label, 'n', List.of(), def);
        }

        static Field number(String key, String label, @Nullable String def) {
            return new Field(key, label, 'D', List.of(), def);
        }

        static Field chance(String key, String label) {
            return new Field(key, label, 'd', List.of(), "0.5");
        }

        static Field toggle(String key, String label) {
            return new Field(key, label, 'b', List.of(), "true");
        }

        static Field choice(String key, String label, String... options) {
            // Needs at least one option, because the first option becomes the default and an empty
            // array throws here.
            return new Field(key, label, 'c', List.of(options), options[0]);
        }

        static Field of(char kind, String key, String label) {
            return new Field(key, label, kind, List.of(), null);
        }
    }

    /**
     * A selectable kind. The {@code marker} field's presence (on top of {@code type == this.type}) picks this
     * kind over its siblings -- for when two kinds share a type and differ only by a field. Kinds without a
     * marker match on their type alone, and the first match wins, so a marked kind should be listed before
     * its unmarked sibling.
     */
    static record Kind(String type, String label, List<Field> fields, @Nullable String marker) {
        Kind(String type, String label, List<Field> fields) {
            this(type, label, fields, null);
        }
    }

    private final Host host;
    private final List<Kind> kinds;
    private final String addLabel;
    private final int max;

    /** The group name used in the help keys of each row's kind chip. */
    private String helpGroup = "objective";

    /** The array this list edits, and the origin and width {@link #layout} sets. */
    private Supplier<JsonArray> source = JsonArray::new;
    private int x, y, w;

    JsonRows(Host host, List<Kind> kinds, String addLabel, int max) {
        this.host = host;
        this.kinds = kinds;
        this.addLabel = addLabel;
        this.max = max;
    }

    /** Read and write a different array, so one engine can serve two lists. */
    void setSource(Supplier<JsonArray> source) { this.source = source; }

    /** Set the group name used in this list's help keys. */
    void setHelpGroup(String group) { helpGroup = group; }

    /** Register a help hover area, unless it is clipped off. */
    private void helpSpot(int sx, int sy, int sw, int sh, String key, @Nullable String valueKey) {
        if (visible(sy, sh)) host.help().spot(sx, sy, sw, sh, key, valueKey);
    }

    /** Set the list's origin and width. Height is derived from the lines, so it is not the host's to size. */
    void layout(int x, int y, int w) {
        this.x = x;
        this.y = y;
        this.w = w;
    }

    private JsonArray list() { return source.get(); }

    private @Nullable Kind kindOf(JsonObject entry) {
        var t = entry.get("type");
        // A missing or non-primitive type reads as an empty string, which matches no kind unless
        // one has an empty type.
        String type = t != null && t.isJsonPrimitive() ? t.getAsString() : "";
        return kinds.stream().filter(k -> k.type().equals(type)
                        && (k.marker() == null || entry.has(k.marker())))
                .findFirst().orElse(null);
    }

    /** Field lines, three to a row so every kind reads as one compact block; a kindless (from-file) row is just its header. */
    private static int lines(@Nullable Kind kind) {
        // Rounds up: three fields take one line, four take two, and no fields take none.
        return kind == null ? 0 : (kind.fields().size() + PER_LINE - 1) / PER_LINE;
    }

    /** A row is its 16px header plus one line per three fields, plus a small gap to the next. */
    private int blockHeight(JsonElement e) {
        var kind = e.isJsonObject() ? kindOf(e.getAsJsonObject()) : null;
        // The header takes ROW + 2, each line of up to three fields adds another ROW + 2, and a
        // 6px gap follows. A four-field kind is 18 + 2 * 18 + 6 = 60px tall, and a kindless row is
        // 18 + 6 = 24px.
        return ROW + 2 + lines(kind) * (ROW + 2) + 6;
    }

    /** Y of entry {@code index}'s header, accumulated from the rows above -- they are unequal heights. */
    private int blockY(int index) {
        int by = y;
        JsonArray list = list();
        // The size bound lets index equal the list size, which gives the add row's Y.
        for (int i = 0; i < index && i < list.size(); i++) by += blockHeight(list.get(i));
        return by;
    }

    /** Y of the add row: below every entry. */
    private int addY() { return blockY(list().size()); }

    /** This engine's share of the host's column: every entry plus the add row's line. */
    int height() { return addY() + BUTTON_H - y; }

    /** Field boxes live in the rows region; hide any that would draw in the title band or behind the buttons. */
    private boolean visible(int ry, int h) { return ry >= host.clipTop() && ry + h <= host.clipBottom(); }

    static final int ROW = 16;
    private static final int BUTTON_H = 14, PER_LINE = 3;

    /** A field's box as {x, y, width}: PER_LINE to a line inside its row's column, left of the delete button. */
    private int[] fieldBox(int blockY, int fieldIndex, int fieldCount) {
        int line = fieldIndex / PER_LINE;
        int inLine = Math.min(PER_LINE, fieldCount - line * PER_LINE);
        int col = fieldIndex % PER_LINE;
        // A short last line spreads its fields across the full width. With w = 200 and four
        // fields, the first three get fw = 186 / 3 = 62 and the fourth gets 186. The 14px held
        // back on the right is the delete button's column.
        int fw = (w - 14) / inLine;
        // The width is 3px short of fw so neighbouring boxes keep a gap between them.
        return new int[] {x + col * fw, blockY + ROW + 2 + line * (ROW + 2), fw - 3};
    }

    /** Build one edit box per text, number and position field of every typed row, writing each back into the entry's JSON. */
    void init() {
        JsonArray list = list();
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isJsonObject()) continue;
            var entry = list.get(i).getAsJsonObject();
            Kind kind = kindOf(entry);
            if (kind == null) continue;
            int by = blockY(i);
            for (int f = 0; f < kind.fields().size(); f++) {
                Field field = kind.fields().get(f);
                int[] box = fieldBox(by, f, kind.fields().size());
                switch (field.kind()) {
                    case 't', 'n', 'd', 'D' ->
                        addBox(box[0], box[1], box[2], value(entry, field.key()), field.label(),
                                s -> write(entry, field, s));
                    // The box is 30px narrower to leave room for the 28px "Here" button plus a 2px
                    // gap.
                    case 'P' -> addBox(box[0], box[1], box[2] - 30, positionText(entry, field.key()), "x y z",
                            s -> writePosition(entry, field.key(), s));
                    default -> {
                    } // pick is a button, not a box
                }
            }
        }
    }

    private void addBox(int bx, int by, int bw, String value, String hint, Consumer<String> responder) {
        // The box is inset 3px left and 4px down inside its 16px frame, and 6px narrower so the
        // text stays clear of the outline.
        var box = new EditBox(host.font(), bx + 3, by + 4, bw - 6, 10, Component.empty());
        box.setBordered(false);
        box.setMaxLength(256);
        box.setTextColor(NpcUiTheme.TEXT);
        box.setHint(Component.literal(hint).withColor(0xFF6E6578));
        box.setValue(value);
        box.setResponder(responder);
        // Visibility is decided only here, when the box is built, against the clip band at that
        // moment.
        box.visible = visible(by, ROW);
        host.addBox(box);
    }

    private static String value(JsonObject entry, String key) {
        var e = entry.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** A position's three coordinates as the one-line string its box shows; empty until the field is set. */
    private static String positionText(JsonObject entry, String key) {
        var e = entry.get(key);
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != 3) return "";
        List<String> parts = new ArrayList<>();
        e.getAsJsonArray().forEach(n -> parts.add(trim(n.getAsDouble())));
        return String.join(" ", parts);
    }

    /** Coordinates without a trailing {@code .0}; block edges read as {@code -31}, not {@code -31.0}. */
    private static String trim(double v) {
        // Locale.ROOT keeps the decimal separator a dot, so writePosition can parse the shown text
        // back. -31.0 shows as "-31" and 12.5 as "12.50".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    /** Parse the box text back into the entry's typed JSON; blank removes the key, an unparseable number leaves it untouched. */
    private void write(JsonObject entry, Field field, String raw) {
        String v = raw.trim();
        if (v.isEmpty()) entry.remove(field.key());
        else try {
            // Blank input has already deleted the key. A chance field stores "1.7" as 1.0 and "-2"
            // as 0.0.
            switch (field.kind()) {
                // Integer.parseInt rejects decimals and values beyond int range. These fall to the
                // catch and leave the stored value as it was.
                case 'n' -> entry.addProperty(field.key(), Integer.parseInt(v));
                // clamped to the 0..1 range
                case 'd' -> entry.addProperty(field.key(),
                        net.minecraft.util.Mth.clamp(Double.parseDouble(v), 0D, 1D));
                case 'D' -> entry.addProperty(field.key(), Double.parseDouble(v));
                default -> entry.addProperty(field.key(), v);
            }
        } catch (NumberFormatException ignored) {
            return; // leave the store untouched on a half-typed number
        }
        // Reached only when something was written or removed, so a rejected number never reports a
        // change.
        host.changed();
    }

    /** Split one box's {@code x y z} (spaces or commas between them) into the position array; anything else is mid-typing, untouched. */
    private void writePosition(JsonObject entry, String key, String raw) {
        // Trimming first stops a leading space from producing an empty first part; "1, 64 -3"
        // splits into three parts.
        String[] parts = raw.trim().split("[\\s,]+");
        // Only exactly three parts are stored; fewer or more are treated as still being typed.
        if (parts.length != 3) return;
        var pos = new JsonArray();
        try {
            for (String p : parts) pos.add(Double.parseDouble(p));
        } catch (NumberFormatException ignored) {
            return; // a half-typed coordinate leaves the store untouched
        }
        // The new array replaces the whole position, so all three coordinates change together.
        entry.add(key, pos);
        host.changed();
    }

    /** A blank entry carrying the kind's type and defaults, ready to be appended. */
    JsonObject newEntry(Kind kind) {
        var entry = new JsonObject();
        entry.addProperty("type", kind.type());
        for (Field field : kind.fields()) {
            if (field.def() == null) continue;
            switch (field.kind()) {
                // A whole field's default must parse as an int, or creating the entry throws.
                case 'n' -> entry.addProperty(field.key(), Integer.parseInt(field.def()));
                case 'd', 'D' -> entry.addProperty(field.key(), Double.parseDouble(field.def()));
                case 'b' -> entry.addProperty(field.key(), Boolean.parseBoolean(field.def()));
                default -> entry.addProperty(field.key(), field.def());
            }
        }
        return entry;
    }

    private static boolean inside(double mx, double my, int bx, int by, int bw, int bh) {
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    /**
     * Handle a click at {@code (mx, my)}, returning whether this engine consumed it. Covers row delete, the
     * kind chip (a right-click cycles backward), the position "Here" stamp, the picker, toggle and choice fields,
     * and the add row.
     */
    boolean click(double mx, double my, int button) {
        // A right-click (button 1) cycles the kind chip and choice fields backward and resets pick fields.
        boolean back = button == 1;
        JsonArray list = list();
        for (int i = 0; i < list.size(); i++) {
            int by = blockY(i);
            // The header's delete and kind chip take clicks while it shows; each field line below
            // goes by its own visibility.
            boolean header = visible(by, ROW);
            // Delete is tested before the object check, so rows that are not JSON objects can
            // still be removed.
            if (header && inside(mx, my, x + w - 12, by + 2, 12, 12)) {
                list.remove(i);
                host.changed();
                host.rebuild();
                // Every structural change returns at once, because the indexes and block positions
                // below it are stale once the list changes.
                return true;
            }
            if (!list.get(i).isJsonObject()) continue;
            var entry = list.get(i).getAsJsonObject();
            if (header && inside(mx, my, x, by, w - 14, ROW)) { // kind chip: cycle the same entry to the next/previous kind
                var current = kindOf(entry);
                int at = current == null ? -1 : kinds.indexOf(current);
                var next = kinds.get(Math.floorMod(at + (back ? -1 : 1), kinds.size()));
                // Cycling replaces the row with a fresh entry of the next kind, so the old field
                // values are dropped. An unknown kind (at = -1) steps forward to the first kind.
                list.set(i, newEntry(next));
                host.changed();
                host.rebuild();
                return true;
            }
            Kind kind = kindOf(entry);
            if (kind == null) continue;
            for (int f = 0; f < kind.fields().size(); f++) {
                Field field = kind.fields().get(f);
                int[] box = fieldBox(by, f, kind.fields().size());
                if (!visible(box[1], ROW)) continue;
                // The "Here" button sits in the last 28px of a position field. It is tested before
                // the generic field hit, which spans the whole box.
                if (field.kind() == 'P' && inside(mx, my, box[0] + box[2] - 28, box[1], 28, ROW)) {
                    // stamp the player's block as three coordinates -- the builder's pick-the-spot control
                    var p = net.minecraft.client.Minecraft.getInstance().player;
                    if (p != null) {
                        var pos = new JsonArray();
                        // X and Z get +0.5 to land on the block's centre, while Y stays at the
                        // block's floor level.
                        pos.add(p.getBlockX() + 0.5D);
                        pos.add(p.getBlockY());
                        pos.add(p.getBlockZ() + 0.5D);
                        entry.add(field.key(), pos);
                        host.changed();
                        host.rebuild(); // the box's value is baked in at init, so refresh
                    }
                    return true;
                }
                if (inside(mx, my, box[0], box[1], box[2], ROW) && clickField(entry, field, back))
                    return true;
            }
        }
        // Adding is refused once max entries exist. The new row takes the first kind's defaults.
        if (list.size() < max && inside(mx, my, x, addY(), w, BUTTON_H) && visible(addY(), BUTTON_H)) {
            list.add(newEntry(kinds.get(0)));
            host.changed();
            host.rebuild();
            return true;
        }
        return false;
    }

    /**
     * A field click: open a picker for a pick field (a back-click resets it instead), toggle a flag, or cycle
     * a fixed choice. Text/number/position fields are handled by their own box instead.
     */
    private boolean clickField(JsonObject entry, Field field, boolean back) {
        Screen screen = host.screen();
        switch (field.kind()) {
            case 'I', 'i' -> {
                // A back-click clears the item instead of opening the picker.
                if (back) { entry.remove(field.key()); host.changed(); return true; }
                // The picker's callback writes into the captured entry later. An empty pick clears
                // the field, 'i' stores the registry id, and 'I' stores the encoded stack. If
                // encoding fails, the old value stays but a change is still reported.
                net.minecraft.client.Minecraft.getInstance().gui.setScreen(
                        new ItemPickerScreen(screen, Component.literal("Pick an item"), stack -> {
                            if (stack.isEmpty()) entry.remove(field.key());
                            else if (field.kind() == 'i') entry.addProperty(field.key(),
                                    net.minecraft.core.registries.BuiltInRegistries.ITEM
                                    .getKey(stack.getItem()).toString());
                            else ItemStack.CODEC.encodeStart(host.ops(), stack).result()
                                    .ifPresent(json -> entry.add(field.key(), json));
                            host.changed();
                        }));
                return true;
            }
            case 'E' -> {
                if (back) {
                    // A back-click restores the field's default, or removes the key when it has
                    // none.
                    if (field.def() != null) entry.addProperty(field.key(), field.def());
                    else entry.remove(field.key());
                    host.changed();
                    return true;
                }
                java.util.List<PickListScreen.Option> options = PickListScreen.mobOptions();
                net.minecraft.client.Minecraft.getInstance().gui.setScreen(PickListScreen.single(screen,
                        "Pick a mob", options, value(entry, field.key()), null, null, id -> {
                            entry.addProperty(field.key(), id);
                            host.changed();
                        }));
                return true;
            }
            case 'F', 'N', 'Q' -> {
                if (back) {
                    if (field.def() != null) entry.addProperty(field.key(), field.def());
                    else entry.remove(field.key());
                    host.changed();
                    return true;
                }
                java.util.List<PickListScreen.Option> options = switch (field.kind()) {
                    case 'F' -> PickListScreen.fromIndex(ClientContent.factions());
                    case 'N' -> PickListScreen.fromIndex(ClientContent.npcs());
                    default -> PickListScreen.fromIndex(ClientContent.quests());
                };
                String title = switch (field.kind()) {
                    case 'F' -> "Pick a faction";
                    case 'N' -> "Pick an NPC";
                    default -> "Pick a quest";
                };
                net.minecraft.client.Minecraft.getInstance().gui.setScreen(PickListScreen.single(screen,
                        title, options, value(entry, field.key()), null, null, id -> {
                            entry.addProperty(field.key(), id);
                            host.changed();
                        }));
                return true;
            }
            case 'b' -> {
                var e = entry.get(field.key());
                // A missing or non-primitive value counts as off, so the first click turns it on.
                entry.addProperty(field.key(),
                        !(e != null && e.isJsonPrimitive() && e.getAsBoolean()));
                host.changed();
                return true;
            }
            case 'c' -> {
                // A value not among the options gives -1, so a forward click lands on the first
                // option.
                int at = field.options().indexOf(value(entry, field.key()));
                entry.addProperty(field.key(), field.options().get(
                        Math.floorMod(at + (back ? -1 : 1), field.options().size())));
                host.changed();
                return true;
            }
            default -> { return false; }
        }
    }

    /** Draw every row (kind chip, per-field controls, delete) then the add row. */
    void draw(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Font font = host.font();
        JsonArray list = list();
        for (int i = 0; i < list.size(); i++) {
            int by = blockY(i);
            // Non-object rows are drawn as an empty object with no kind. They show only a header
            // labelled " (from file)" and a delete button.
            var entry = list.get(i).isJsonObject() ? list.get(i).getAsJsonObject() : new JsonObject();
            Kind kind = kindOf(entry);
            String typeLabel = kind == null ? value(entry, "type") + " (from file)" : kind.label();
            chip(graphics, x, by, w - 14, typeLabel + "  ▸", mouseX, mouseY, NpcUiTheme.ACCENT);
            // the chip's help is keyed on the row's current type; the X has its own
            helpSpot(x, by, w - 14, ROW, "quest.row." + helpGroup, "quest." + helpGroup + "." + value(entry, "type"));
            helpSpot(x + w - 12, by + 2, 12, 12, "quest.row.delete", null);
            if (visible(by, ROW)) {
                boolean overX = inside(mouseX, mouseY, x + w - 12, by + 2, 12, 12);
                graphics.text(font, "✖", x + w - 10, by + 4,
                        overX ? 0xFFE04848 : 0xFF8F8A80, false);
            }
            if (kind == null) continue;
            for (int f = 0; f < kind.fields().size(); f++) {
                Field field = kind.fields().get(f);
                var box = fieldBox(by, f, kind.fields().size());
                helpSpot(box[0], box[1], box[2], ROW, "quest.row.field", null);
                switch (field.kind()) {
                    case 'I', 'i' -> {
                        ItemStack stack = itemIn(entry, field);
                        chip(graphics, box[0], box[1], box[2],
                                stack.isEmpty() ? "Pick item…" : "     " + stack.getHoverName().getString(),
                                mouseX, mouseY, stack.isEmpty() ? 0xFF8F8A80 : NpcUiTheme.TEXT);
                        if (!stack.isEmpty() && visible(box[1], ROW)) graphics.item(stack, box[0] + 1, box[1]);
                    }
                    // Text, number and chance fields get only a frame; their EditBox, built in
                    // init, draws the text over it.
                    default -> frame(graphics, box[0], box[1], box[2]);
                    case 'P' -> {
                        frame(graphics, box[0], box[1], box[2] - 30);
                        chip(graphics, box[0] + box[2] - 28, box[1], 28, "Here", mouseX, mouseY, NpcUiTheme.TEXT);
                    }
                    case 'b' -> {
                        var e = entry.get(field.key());
                        boolean on = e != null && e.isJsonPrimitive() && e.getAsBoolean();
                        chip(graphics, box[0], box[1], box[2], (on ? "✔ " : "✖ ") + field.label(),
                                mouseX, mouseY, NpcUiTheme.TEXT);
                    }
                    case 'c' -> chip(graphics, box[0], box[1], box[2],
                            field.label() + ": " + value(entry, field.key()), mouseX, mouseY, NpcUiTheme.TEXT);
                    case 'E', 'F', 'N', 'Q' -> {
                        String id = value(entry, field.key());
                        String shown = id.isEmpty() ? "Pick " + field.label() + "…" : switch (field.kind()) {
                            case 'F' -> ClientContent.label(ClientContent.factions(), id);
                            case 'N' -> ClientContent.label(ClientContent.npcs(), id);
                            case 'Q' -> ClientContent.label(ClientContent.quests(), id);
                            default -> mobName(id);
                        };
                        chip(graphics, box[0], box[1], box[2], shown, mouseX, mouseY,
                                id.isEmpty() ? 0xFF8F8A80 : NpcUiTheme.TEXT);
                    }
                }
            }
        }
        int ay = addY();
        helpSpot(x, ay, w, BUTTON_H, "quest.row.add", null);
        // The help spot is registered before this return, since helpSpot checks visibility itself.
        if (!visible(ay, BUTTON_H)) return;
        boolean can = list.size() < max;
        boolean hover = can && inside(mouseX, mouseY, x, ay, w, BUTTON_H);
        graphics.fill(x, ay, x + w, ay + BUTTON_H, NpcUiTheme.PANEL_LIGHT);
        graphics.outline(x, ay, w, BUTTON_H, hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
        graphics.centeredText(font, Component.literal(addLabel), x + w / 2, ay + 3,
                !can ? 0xFF6E6578 : hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT);
    }

    /** An entity id's display name; a tag ({@code #...}) or an unknown id is shown raw. */
    private static String mobName(String id) {
        // Tags are returned raw because they are not looked up in the entity registry.
        if (id.startsWith("#")) return id;
        var key = net.minecraft.resources.Identifier.tryParse(id);
        return key == null ? id : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(key)
                .map(t -> t.getDescription().getString()).orElse(id);
    }

    /** An item field's current value as a stack: a full stack for {@code I}, a bare id's default stack for {@code i}, empty when unset or unparseable. */
    private ItemStack itemIn(JsonObject entry, Field field) {
        var e = entry.get(field.key());
        if (e == null) return ItemStack.EMPTY;
        if (field.kind() == 'I')
            return ItemStack.OPTIONAL_CODEC.parse(host.ops(), e).result().orElse(ItemStack.EMPTY);
        if (!e.isJsonPrimitive()) return ItemStack.EMPTY;
        var key = net.minecraft.resources.Identifier.tryParse(e.getAsString());
        var item = key == null ? null : net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        return item == null ? ItemStack.EMPTY : item.getDefaultInstance();
    }

    /** The background cell a field's edit box draws over. */
    private void frame(GuiGraphicsExtractor graphics, int fx, int fy, int fw) {
        if (!visible(fy, ROW)) return; // clipped off: the box is hidden and must not paint over the title
        graphics.fill(fx, fy, fx + fw, fy + ROW, NpcUiTheme.PANEL_INSET);
        graphics.outline(fx, fy, fw, ROW, NpcUiTheme.BORDER_DIM);
    }

    private void chip(GuiGraphicsExtractor graphics, int cx, int cy, int cw, String text, int mouseX, int mouseY,
            int color) {
        if (!visible(cy, ROW)) return; // clipped off: a kind chip off the band must not paint over the title
        Font font = host.font();
        boolean hover = inside(mouseX, mouseY, cx, cy, cw, ROW);
        graphics.fill(cx, cy, cx + cw, cy + ROW, NpcUiTheme.PANEL_LIGHT);
        graphics.outline(cx, cy, cw, ROW, hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
        // Text is cut to the chip width less its 3px padding on each side.
        graphics.text(font, font.plainSubstrByWidth(text, cw - 6), cx + 3, cy + 4, hover ? NpcUiTheme.TEXT_HOVER : color, false);
    }
}

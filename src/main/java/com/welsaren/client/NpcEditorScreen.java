/*
 * Edits one NPC's template JSON and its own position inside a single window, with a live preview
 * model. `load()` parses the payload into `raw`, which is what gets saved, and `effective`, which
 * is what the controls show. Every template edit goes through `set()`, which writes both trees,
 * marks the screen dirty, disarms any pending save confirmation and refreshes the preview.
 * `init()` builds edit boxes only for typed fields. `hits()` recomputes the clickable rectangles
 * from the same geometry for both drawing and clicking. Saving takes a scope choice and a second
 * click within `CONFIRM_MS`, then sends `raw` with the location and the gear flag.
 */
package com.welsaren.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.welsaren.content.SkinLibrary;
import com.welsaren.custom.CustomContent;
import com.welsaren.data.Appearance;
import com.welsaren.data.ArmStyle;
import com.welsaren.data.Emote;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcEntityTypes;
import com.welsaren.network.ContentPayloads;
import com.welsaren.network.DialoguePayloads;
import com.welsaren.network.EditorResultPayload;
import com.welsaren.network.NpcNetworking;
import com.welsaren.network.OpenEditorPayload;
import com.welsaren.network.SaveNpcPayload;
import com.welsaren.network.SkinPayloads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.sdl.SDL_DialogFileFilter;
import org.lwjgl.system.MemoryUtil;

/**
 * The NPC edit window: tabs down the left, fields in the middle and a live 3D preview on the right.
 *
 * <p>Saving asks whether to update every NPC using the template or only this one, and each choice
 * needs a second click to confirm.</p>
 *
 * <p>Every control carries {@code [?]} help through one {@link HelpLayer}, which {@link RulesPanel}
 * shares.</p>
 */
public class NpcEditorScreen extends Screen {
    /**
     * Upper bounds on the panel size; `panelW()` and `panelH()` shrink below them on small
     * windows, e.g. a 400-wide window gives min(470, 400 - 16) = 384.
     */
    private static final int MAX_W = 470;
    private static final int MAX_H = 270;
    private static final int TABS_W = 82;
    private static final int TAB_STEP = 16;
    private static final int PREVIEW_W = 104;
    private static final int HEADER = 26;
    private static final int FOOTER = 26;
    private static final int ROW = 18;
    private static final int PAD = 8;
    private static final int BUTTON_H = 14;
    /**
     * Length of time a first click stays armed, checked by `armed()` and `discardArmed()` against
     * `Util.getMillis()` at read time, so no timer is needed to expire it.
     */
    private static final long CONFIRM_MS = 3000;
    /**
     * Fixed id given to the preview NPC so it does not take an id from the world's counter; the
     * disguise mob built in `updatePreview()` gets this value minus one.
     */
    private static final int PREVIEW_ENTITY_ID = -1313882880;

    /** The tabs down the left of the window. */
    private enum Tab {
        /**
         * Declaration order is layout order: each tab is drawn and hit-tested at `bodyTop() + 2 +
         * ordinal * tabStep()`, so reordering constants moves the buttons.
         */
        LOOK("Look"),
        STATS("Stats"),
        BEHAVIOUR("Behaviour"),
        RULES("AI rules"),
        GEAR("Gear"),
        INVENTORY("Inventory"),
        FACTIONS("Factions"),
        SOUNDS("Sounds"),
        ANIMATION("Animation"),
        DIALOGUE("Dialogue"),
        QUESTS("Quests"),
        LOCATION("Location"),
        LIBRARY("Library");

        /**
         * Text painted on the tab button; the help key uses the constant's lower-cased name
         * instead, e.g. "editor.tab.rules".
         */
        final String label;
        Tab(String label) { this.label = label; }

        /**
         * Gates hover, clicking and `drawFields()` for a tab; as written it answers true for each
         * constant.
         */
        boolean ready() { return true; }
    }

    /** One row of a settings tab: how it is labelled and where its value lives. */
    private sealed interface Field {
        /**
         * Shown in the left half of the row; the upload and emote-preview rows pass an empty label
         * and paint their button text across the whole row instead.
         */
        String label();
        /** Dotted path into the template JSON, or {@code ""} for {@link ButtonField}. */
        String path();
    }

    /**
     * A free-text value.
     *
     * @param optional blank means "absent" (the key is removed) instead of being stored as {@code ""}
     * @param color    the value must match {@code #RRGGBB}
     */
    private record TextField(String label, String path, String fallback, boolean optional, boolean color)
            implements Field {}

    /** A number validated against {@code min..max}; {@code whole} demands an integer. */
    private record NumberField(String label, String path, double fallback, double min, double max, boolean whole)
            implements Field {}

    /**
     * A missing value shows `fallback`; a click always stores the opposite of the shown value as
     * an explicit boolean, so the key is never removed by toggling.
     */
    private record ToggleField(String label, String path, boolean fallback) implements Field {}

    /** A value chosen by cycling. {@code noneValue} is written as key removal. */
    private record ChoiceField(String label, String path, String fallback, List<String> options, @Nullable String noneValue)
            implements Field {}

    /** A skin file from the library: cycles none -> each library file -> none. */
    private record SkinFileField(String label, String path) implements Field {}

    /** The disguise model, chosen from the mob picker. */
    private record ModelField(String label, String path) implements Field {}

    /** A clickable row; {@link #path()} is empty. */
    private record ButtonField(String label, String button, String action) implements Field {
        /**
         * `helpKey()` falls back to the action for this type, since an empty path would give every
         * button row the same key.
         */
        public String path() { return ""; }
    }

    /** One worn slot: the cell shows the item; click picks, right-click clears. */
    private record GearSlotField(String label, String path, EquipmentSlot slot) implements Field {}

    /** A sound picked from a list: a bare id or an object with a {@code "sound"} key. */
    private record SoundField(String label, String path) implements Field {}

    /** A list of display lines edited in a screen of their own. */
    private record LinesField(String label, String path, String title) implements Field {}

    /** A particle picked from a list: a bare id or an object with a {@code "particle"} key. */
    private record ParticleField(String label, String path) implements Field {}

    /** Emotes the NPC plays now and then, picked from a checked list. */
    private record EmotesField(String label, String path) implements Field {}

    /** An animation picked by name; empty clears. */
    private record AnimationField(String label, String path, boolean poses) implements Field {}

    /** What goes in each settings tab, top to bottom. */
    private static List<Field> fieldsFor(Tab tab) {
        // The list index is the row index: `init()`, `hits()`, `drawFields()` and the right-click
        // clearing in `mouseClicked()` all walk the same list and place row i at `rowY(i)`. Their
        // order must therefore stay in step everywhere. Tabs drawn by dedicated code get an empty
        // list.
        return switch (tab) {
            // Row 5 is the upload button, dispatched by its "upload" action in `hits()`; the text
            // and number rows get edit boxes in `init()`.
            case LOOK -> List.of(
                    new TextField("Name", "name", "", false, false),
                    new TextField("Name colour", "appearance.name_color", "#FFFFFF", false, true),
                    new ToggleField("Show name", "appearance.show_name", true),
                    new ModelField("Looks like", "appearance.model"),
                    new SkinFileField("Skin file", "appearance.skin_file"),
                    new ButtonField("", "Upload skin file\u2026  (or drop a PNG here)", "upload"),
                    new TextField("Skin (player name)", "appearance.skin_username", "", true, false),
                    new ChoiceField("Arms", "appearance.arms", "auto", List.of("auto", "wide", "slim"), null),
                    new NumberField("Size", "appearance.scale", 1.0, 0.25, 4.0, false)
            );
            // Each minimum and maximum is enforced by the number box responder; out-of-range text
            // marks the row red and is not written.
            case STATS -> List.of(
                    new NumberField("Health", "stats.health", 20.0, 1, 1024, false),
                    new NumberField("Strength", "stats.strength", 3.0, 0, 2048, false),
                    new NumberField("Armor", "stats.armor", 0.0, 0, 30, false),
                    new NumberField("Speed", "stats.speed", 0.30, 0, 1, false),
                    new NumberField("Knockback resist.", "stats.knockback_resistance", 0.0, 0, 1, false)
            );
            // Only the AI template sets a `noneValue`, so cycling to "none" removes the key. The
            // other choices store their first option explicitly.
            case BEHAVIOUR -> List.of(
                    new ChoiceField("AI template", "ai_template", "none",
                            List.of("none", "guard", "townsfolk", "bandit", "companion"), "none"),
                    new ChoiceField("Movement", "behavior.movement", "stationary", List.of("stationary", "wander", "patrol", "follow"), null),
                    new NumberField("Wander radius", "behavior.wander_radius", 8.0, 1, 128, true),
                    new ChoiceField("Combat", "behavior.combat", "passive", List.of("passive", "defensive", "guard", "aggressive"), null),
                    new ToggleField("Flees from danger", "behavior.flee", true),
                    new ToggleField("Can't be hurt", "behavior.invulnerable", true),
                    new ToggleField("Looks at players", "behavior.look_at_players", true),
                    new ToggleField("Respawns", "behavior.respawn", true),
                    new NumberField("Respawn after (s)", "behavior.respawn_seconds", 60.0, 1, 86400, true)
            );
            // Each path is paired with the `EquipmentSlot` that `setGear()` mirrors onto the
            // preview entity.
            case GEAR -> List.of(
                    new GearSlotField("Main hand", "equipment.main_hand", EquipmentSlot.MAINHAND),
                    new GearSlotField("Off hand", "equipment.off_hand", EquipmentSlot.OFFHAND),
                    new GearSlotField("Head", "equipment.head", EquipmentSlot.HEAD),
                    new GearSlotField("Chest", "equipment.chest", EquipmentSlot.CHEST),
                    new GearSlotField("Legs", "equipment.legs", EquipmentSlot.LEGS),
                    new GearSlotField("Feet", "equipment.feet", EquipmentSlot.FEET),
                    new NumberField("Drop chance (0\u20131)", "equipment.drop_chance", 0.0, 0, 1, false)
            );
            // Mixes sound pickers with speech settings; the two line lists open a separate
            // `LinesScreen`.
            case SOUNDS -> List.of(
                    new SoundField("Idle sound", "sounds.ambient"),
                    new SoundField("Greeting sound", "sounds.greet"),
                    new SoundField("Hurt sound", "sounds.hurt"),
                    new SoundField("Death sound", "sounds.death"),
                    new SoundField("Talking blips", "sounds.voice.sound"),
                    new NumberField("Voice pitch (0.5\u20132)", "sounds.voice.pitch", 1.0, 0.5, 2.0, false),
                    new ToggleField("Speech bubbles", "speech.bubbles", true),
                    new LinesField("Idle lines", "speech.idle", "Idle lines (said now and then near players)"),
                    new LinesField("Lines on approach", "speech.approach", "Said when a player comes near"),
                    new NumberField("Idle line every (s)", "speech.interval_seconds", 30.0, 5, 3600, true)
            );
            // `AnimationField` with `poses` true lists poses for the idle pose; the greeting emote
            // passes false for the emote list.
            case ANIMATION -> List.of(
                    new AnimationField("Idle pose", "effects.idle_pose", true),
                    new EmotesField("Idle emotes", "effects.idle_emotes"),
                    new NumberField("Emote every (s)", "effects.emote_interval_seconds", 40.0, 5, 3600, true),
                    new AnimationField("Greeting emote", "effects.greet_emote", false),
                    new ParticleField("Aura", "effects.aura"),
                    new ParticleField("On greet", "effects.on_greet"),
                    new ParticleField("On hurt", "effects.on_hurt"),
                    new ParticleField("On death", "effects.on_death"),
                    new ParticleField("Quest given", "effects.on_quest_given"),
                    new ParticleField("Quest done", "effects.on_quest_done"),
                    new ButtonField("", "\u25b6 Preview the next emote on the model", "preview_emote")
            );
            // RULES, INVENTORY, FACTIONS, QUESTS, LOCATION, LIBRARY and DIALOGUE are laid out by
            // their own branches in `init()`, `hits()` and `drawFields()`.
            default -> List.of();
        };
    }

    /**
     * The payload from the last `load()`; it supplies the entity id, the template id and the user
     * count for the save message and the title line.
     */
    private OpenEditorPayload data;
    /** The template JSON as stored; this is what gets saved. */
    private JsonObject raw;
    /** The resolved values the editor shows. */
    private JsonObject effective;

    /**
     * Switching tabs assigns this and calls `rebuildWidgets()`, which reruns `init()` for the new
     * tab's boxes.
     */
    private Tab tab = Tab.LOOK;
    /**
     * Set by `set()` and by location edits, cleared only by `load()`. It enables Save, makes
     * closing need a confirm and blocks opening the conversation.
     */
    private boolean dirty;
    /**
     * Keys of boxes whose current text was rejected: a JSON path, or "location.N" for location
     * rows. Any entry blocks Save; entries clear when the box becomes valid or on `load()`.
     */
    private final Set<String> invalid = new HashSet<>();
    /**
     * Cleared at the start of each `init()`; filled by `box()` and by the rules panel's
     * `addBox()`.
     */
    private final List<EditBox> boxes = new ArrayList<>();

    /** Mutable copy of the location being edited; not part of the template JSON. */
    private double homeX;
    /**
     * Kept outside the JSON and sent as separate save fields; `moveToPlayer()` and
     * `faceThePlayer()` overwrite these directly.
     */
    private double homeY;
    private double homeZ;
    /**
     * Stored wrapped to -180..180 by the location box responder and the move/face actions.
     */
    private float yaw;
    private float pitch;

    /**
     * When true, the footer shows Cancel plus the two scope buttons instead of Close and Save.
     */
    private boolean choosingScope;
    /**
     * -1 when nothing is armed, 0 for "all users of the template", 1 for "only this NPC"; paired
     * with `armedAt`.
     */
    private int armedScope = -1;
    private long armedAt;
    /**
     * -1 means the discard confirmation is not armed; otherwise the millisecond time of the first
     * Close.
     */
    private long discardArmedAt = -1L;
    /**
     * Footer message written by actions and by `result()`; the colour is a full ARGB value.
     */
    private Component status = Component.empty();
    private int statusColor = NpcUiTheme.BORDER_DIM;

    /** The live 3D preview entity; never added to the world. */
    private @Nullable NpcEntity preview;

    /** The hover-help layer and its [?] button. */
    private final HelpLayer help = new HelpLayer();

    /** The AI rules tab, drawn inside this window and sharing its help layer. */
    private final RulesPanel rulesPanel = new RulesPanel(new RulesPanel.Host() {
        // Hands the panel this screen's current font.
        @Override public Font font() { return font; }

        // Reads from `effective`. A missing or non-array value yields a fresh, detached array, so
        // the panel's edits only reach the JSON through `setRules()`.
        @Override public JsonArray rules() {
            JsonElement e = get(effective, "ai_rules");
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }

        // Routing through `set()` means rule edits dirty the screen and disarm a pending save like
        // any other change.
        @Override public void setRules(JsonArray rules) { set("ai_rules", rules); }

        // Registering in both `boxes` and the widget list lets the panel's boxes be dropped and
        // rebuilt with the rest on `rebuildWidgets()`.
        @Override public void addBox(EditBox box) {
            boxes.add(box);
            addRenderableWidget(box);
        }

        // Lets the panel force a full widget rebuild, for example after its rows change.
        @Override public void rebuild() { rebuildWidgets(); }

        // The chosen stack arrives through `onPick` after the picker returns to this screen.
        @Override public void pickItem(String title, Consumer<ItemStack> onPick) {
            openPicker(title, onPick);
        }

        // Opens a single-choice list parented to this editor with a "Clear" entry; `preview`, when
        // given, is called on the hovered option.
        @Override public void pickFrom(String title, List<PickListScreen.Option> options,
                String current, @Nullable Consumer<String> preview,
                Consumer<String> onPick) {
            // The list screen is given `NpcEditorScreen.this` as parent so closing it returns here
            // with state intact.
            minecraft.gui.setScreen(PickListScreen.single(
                    NpcEditorScreen.this, title, options, current, "Clear", preview, onPick));
        }
    });
    /** The live entity for a mob disguise ({@code appearance.model} set). */
    private @Nullable LivingEntity previewMob;

    /**
     * State is loaded before `init()`, so the preview and boxes see this payload's values on the
     * first build.
     */
    private NpcEditorScreen(OpenEditorPayload data) {
        super(Component.literal("Edit NPC"));
        load(data);
    }

    /** Opens the editor, or refreshes it if it (or the conversation graph above it) already shows this NPC. */
    public static void open(OpenEditorPayload payload) {
        // There are three outcomes: the editor already shows this entity, an editor for it sits
        // behind the conversation graph, or a new editor opens.
        Minecraft mc = Minecraft.getInstance();
        // Reloading in place resets `dirty`, `invalid` and the save state, so any unsaved edits on
        // this screen are replaced by the payload's values.
        if (mc.gui.screen() instanceof NpcEditorScreen screen && screen.data.entityId() == payload.entityId()) {
            screen.load(payload);
            screen.rebuildWidgets();
        } else if (mc.gui.screen() instanceof DialogueGraphScreen graph
                && graph.parentEditor() != null && graph.parentEditor().data.entityId() == payload.entityId()) {
            // The editor behind the conversation graph refreshes in place.
            graph.parentEditor().load(payload);
        } else {
            // A fresh screen: its preview entity is built in `init()`.
            mc.gui.setScreen(new NpcEditorScreen(payload));
        }
    }

    /**
     * Package-level accessors over the current payload for code outside this class.
     */
    int templateUsers() { return data.users(); }

    String templateId() { return data.template(); }

    /** Routes the server's verdict to whichever screen is showing. */
    public static void result(EditorResultPayload payload) {
        // Tried in order, and only the first matching screen type receives the verdict. Here a
        // success shows green (0xFF7FD36A) and a failure red (0xFFE04848) in the footer.
        if (Minecraft.getInstance().gui.screen() instanceof ClientContent.Listener listener) {
            listener.showResult(payload.ok(), payload.message());
        } else if (Minecraft.getInstance().gui.screen() instanceof DialogueGraphScreen) {
            DialogueGraphScreen.result(payload.ok(), payload.message());
        } else if (Minecraft.getInstance().gui.screen() instanceof NpcEditorScreen screen) {
            screen.status = Component.literal(payload.message());
            screen.statusColor = payload.ok() ? 0xFF7FD36A : 0xFFE04848;
        }
    }

    /**
     * The tab, preview entity and mob-picker state are left as they are, so a reload keeps the
     * user on the same tab.
     */
    private void load(OpenEditorPayload payload) {
        data = payload;
        // The two trees are parsed from separate strings, so edits to one start out independent of
        // the other until `set()` writes both.
        raw = parseObject(payload.rawJson());
        effective = parseObject(payload.effectiveJson());
        homeX = payload.home().x;
        homeY = payload.home().y;
        homeZ = payload.home().z;
        yaw = payload.yaw();
        pitch = payload.pitch();
        dirty = false;
        // Reset with `dirty` so a reload does not carry a stale "gear changed" flag into the next
        // save.
        gearChanged = false;
        invalid.clear();
        choosingScope = false;
        armedScope = -1;
        discardArmedAt = -1L;
    }

    /**
     * Never returns null: malformed text or a non-object top level (say an array) yields an empty
     * object, and every lookup then falls back to defaults.
     */
    private static JsonObject parseObject(String json) {
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception ignored) {
            return new JsonObject();
        }
    }

    // ---- JSON paths: one dotted path per field ----

    private static @Nullable JsonElement get(JsonObject root, String path) {
        // Walks one key per dot. It returns null as soon as a step is missing or not an object;
        // e.g. "sounds.voice.sound" gives null if "voice" holds a plain string.
        JsonElement cur = root;
        for (String key : path.split("\\.")) {
            if (cur == null || !cur.isJsonObject()) return null;
            cur = cur.getAsJsonObject().get(key);
        }
        return cur;
    }

    /** Writes a value, creating objects along the way; {@code null} means the key is absent. */
    private void set(String path, @Nullable JsonElement value) {
        // `raw` and `effective` are written together, so the display never disagrees with what
        // will be saved for any key edited here.
        put(raw, path, value);
        put(effective, path, value);
        // Disarming on every edit forces a fresh double-click after changes.
        dirty = true;        // any change cancels an armed save confirmation
        armedScope = -1;
        // Runs after each edit so the 3D model reflects unsaved values immediately.
        updatePreview();
    }

    private static void put(JsonObject root, String path, @Nullable JsonElement value) {
        // Splits the path once; every key but the last names a section that must be an object.
        String[] keys = path.split("\\.");
        JsonObject cur = root;
        for (int i = 0; i < keys.length - 1; i++) {
            JsonElement next = cur.get(keys[i]);
            // A missing or non-object section is replaced by a new empty object when writing. For
            // example, `put(root, "appearance.scale", 1.5)` on `{}` gives
            // `{"appearance":{"scale":1.5}}`.
            if (next == null || !next.isJsonObject()) {
                if (value == null) return;      // deleting inside a missing section is a no-op
                next = new JsonObject();
                cur.add(keys[i], next);
            }
            cur = next.getAsJsonObject();
        }
        // Both Java null and JSON null delete the final key; emptied parent sections are left in
        // place.
        if (value == null || value instanceof JsonNull) {
            cur.remove(keys[keys.length - 1]);
        } else {
            cur.add(keys[keys.length - 1], value);
        }
    }

    /**
     * Primitives are read with `getAsString()`, so numbers and booleans come back in text form;
     * objects, arrays and absent keys give `fallback`.
     */
    private String text(Field f, String fallback) {
        JsonElement e = get(effective, f.path());
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    /**
     * Any primitive at the path is read as a boolean; a non-primitive or missing value falls back
     * to the field's default.
     */
    private boolean bool(ToggleField f) {
        JsonElement e = get(effective, f.path());
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : f.fallback();
    }

    /**
     * Non-integral values print with up to three decimals, with trailing zeros and a bare point
     * removed: 0.3 gives "0.300" and then "0.3", and 1.23456 gives "1.235". Integral values or
     * `whole` fields print as a rounded long, e.g. 1.0 gives "1".
     */
    private static String formatNumber(double value, boolean whole) {
        if (!whole && value != Math.rint(value)) {
            String s = String.format(Locale.ROOT, "%.3f", value);
            return s.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return String.valueOf((long) Math.rint(value));
    }

    // ---- Geometry ----

    private int panelW() { return Math.min(MAX_W, width - 2 * PAD); }

    /**
     * Like the width, this keeps a PAD margin on each side when the window is smaller than
     * `MAX_H`.
     */
    private int panelH() { return Math.min(MAX_H, height - 2 * PAD); }

    /**
     * Centres the panel; every other coordinate is derived from `panelX()` and `panelY()`, so the
     * layout follows window resizes.
     */
    private int panelX() { return (width - panelW()) / 2; }

    private int panelY() { return (height - panelH()) / 2; }

    /** Left tab column; fixed-height tabs stacked from the top of the body, shrunk to fit. */
    private int tabStep() {
        // Splits the body height among the 13 tabs, capped at `TAB_STEP` and floored at 10. With
        // `panelH()` 270 the body is 218 and (218 - 4) / 13 = 16; with 200 it is 11; very short
        // windows stop at 10 and can overflow.
        return Math.max(10, Math.min(TAB_STEP, (bodyBottom() - bodyTop() - 4) / Tab.values().length));
    }

    /**
     * One pixel shorter than the step, leaving a gap between stacked tab buttons.
     */
    private int tabH() { return tabStep() - 1; }

    private int bodyTop() { return panelY() + HEADER; }

    /**
     * The footer band of height `FOOTER` sits below this line.
     */
    private int bodyBottom() { return panelY() + panelH() - FOOTER; }

    /** Middle column: label and control rows. */
    private int fieldsX() { return panelX() + TABS_W + PAD; }

    /**
     * What remains after the tab column, the preview column and two paddings. With `panelW()` 470:
     * 470 - 82 - 104 - 16 = 268, so labels get 134 and controls 134.
     */
    private int fieldsW() { return panelW() - TABS_W - PREVIEW_W - 2 * PAD; }

    /** The control box sits in the right half of a row. */
    private int controlX() { return fieldsX() + fieldsW() / 2; }

    /**
     * Uses the remainder rather than half again, so an odd width gives the extra pixel to the
     * control side.
     */
    private int controlW() { return fieldsW() - fieldsW() / 2; }

    /**
     * Rows are 18 pixels apart, starting 4 below the body top; `rowY(3)` is `bodyTop() + 58`.
     */
    private int rowY(int index) { return bodyTop() + 4 + index * ROW; }

    /** Right-hand preview column. */
    private int previewX() { return panelX() + panelW() - PREVIEW_W; }

    /**
     * The footer buttons and status line sit 6 pixels into the footer band.
     */
    private int footerY() { return panelY() + panelH() - FOOTER + 6; }

    // ---- Widget construction ----

    @Override
    protected void init() {
        // Runs on every `rebuildWidgets()`, so the box list is emptied before the current tab adds
        // its own.
        boxes.clear();
        // The preview is created only once per screen instance and survives rebuilds; it needs a
        // client level to exist.
        if (preview == null && minecraft.level != null) {
            preview = NpcEntityTypes.npc().create(minecraft.level, EntitySpawnReason.LOAD);
            if (preview != null) preview.setId(PREVIEW_ENTITY_ID);
            // Show what the real NPC wears, not the template's defaults.
            if (preview != null && minecraft.level.getEntity(data.entityId()) instanceof NpcEntity real) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    preview.setItemSlot(slot, real.getItemBySlot(slot).copy());
                }
            }
        }
        // Refreshes the appearance after (re)creation and on each rebuild, e.g. after `load()`.
        updatePreview();
        // While the mob picker is open, the tab's own boxes are not built; the early return leaves
        // only the search box.
        if (pickingMob) {
            // The mob picker's only widget is its search box; the list is drawn directly.
            EditBox search = new EditBox(font, fieldsX() + 4, bodyTop() + 8, fieldsW() - 8, 10, Component.empty());
            search.setBordered(false);
            search.setMaxLength(48);
            search.setTextColor(NpcUiTheme.TEXT);
            search.setHint(Component.literal("Search mobs\u2026").withColor(0xFF6E6578));
            search.setValue(mobSearch);
            // Each keystroke filters `filteredMobs()` and scrolls back to the top so the matches
            // are visible.
            search.setResponder(q -> { mobSearch = q; mobScroll = 0; });
            addRenderableWidget(search);
            setInitialFocus(search);
            return;
        }
        if (tab == Tab.LOCATION) {
            addLocationBoxes();
        } else if (tab == Tab.RULES) {
            // The rules panel is given the fields column plus the preview column's width, which is
            // why the preview is not drawn on that tab.
            rulesPanel.layout(fieldsX(), bodyTop() + 6,
                    panelW() - TABS_W - 2 * PAD,
                    bodyBottom() - bodyTop() - 10);
            rulesPanel.init();
        } else {
            // Only text and number rows become edit boxes; all other field types are click targets
            // from `hits()`.
            List<Field> fields = fieldsFor(tab);
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                int y = rowY(i);
                if (field instanceof TextField t) {
                    EditBox box = box(y, text(t, t.fallback()));
                    // Runs on every keystroke. Rejected text only marks the path invalid, and the
                    // JSON keeps the last accepted value until the text validates again.
                    box.setResponder(value -> {
                        String v = value.trim();
                        // Colour rows need exactly six hex digits after '#': "#A0B1C2" passes,
                        // while "#abc" or "A0B1C2" mark the row red.
                        if (t.color() && !v.matches("#[0-9a-fA-F]{6}")) {
                            invalid.add(t.path());
                            return;
                        }
                        if (t.path().equals("name") && v.isEmpty()) {
                            invalid.add(t.path());      // the name may not be blank
                            return;
                        }
                        // `optional` rows store blank as key removal, so resolution can fall back;
                        // other rows store the trimmed text.
                        invalid.remove(t.path());
                        set(t.path(), t.optional() && v.isEmpty() ? null : new JsonPrimitive(v));
                    });
                } else if (field instanceof NumberField n) {
                    // The starting value comes from `effective`, or from the field's fallback when
                    // the key is absent or not a primitive.
                    JsonElement e = get(effective, n.path());
                    double value = e != null && e.isJsonPrimitive() ? e.getAsDouble() : n.fallback();
                    EditBox box = box(y, formatNumber(value, n.whole()));
                    box.setResponder(text -> {
                        try {
                            double v = Double.parseDouble(text.trim());
                            // Range and integrality are checked together. For Wander radius, "8.5"
                            // and "200" are rejected, while "8.0" passes and is stored as the long
                            // 8.
                            if (v < n.min() || v > n.max() || (n.whole() && v != Math.rint(v))) {
                                invalid.add(n.path());
                                return;
                            }
                            invalid.remove(n.path());
                            set(n.path(), n.whole() ? new JsonPrimitive((long) v) : new JsonPrimitive(v));
                        } catch (NumberFormatException ignored) {
                            // Unparseable text such as "" or "1,5" also marks the row invalid
                            // without writing.
                            invalid.add(n.path());
                        }
                    });
                }
                // The other fields are clicked rather than typed; see hits().
            }
        }
    }

    /**
     * Borderless because `drawBoxFrame()` paints the frame behind it; the inset of 4 keeps the
     * text inside that frame.
     */
    private EditBox box(int y, String value) {
        EditBox box = new EditBox(font, controlX() + 4, y + 4, controlW() - 8, 10, Component.empty());
        box.setBordered(false);
        box.setMaxLength(64);
        box.setTextColor(NpcUiTheme.TEXT);
        box.setValue(value);
        boxes.add(box);
        addRenderableWidget(box);
        return box;
    }

    /**
     * Rows 0 to 4 edit the working location fields, not the JSON, so they never go through
     * `set()`.
     */
    private void addLocationBoxes() {
        String[] labels = {"X", "Y", "Z", "Facing (yaw)", "Head tilt (pitch)"};
        double[] values = {homeX, homeY, homeZ, yaw, pitch};
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            // Seeded with the non-whole format, so 12.5 shows as "12.5" and 100.0 as "100".
            EditBox box = box(rowY(i), formatNumber(values[i], false));
            box.setResponder(text -> {
                try {
                    double v = Double.parseDouble(text.trim());
                    // Uses "location.N" keys in `invalid`, which `drawFields()` checks to redden
                    // the frame.
                    invalid.remove("location." + index);   // location isn't part of the JSON
                    switch (index) {
                        case 0 -> homeX = v;
                        case 1 -> homeY = v;
                        case 2 -> homeZ = v;
                        // Yaw is wrapped, e.g. 270 is stored as -90, while the box keeps showing
                        // what was typed until the next rebuild.
                        case 3 -> yaw = (float) Mth.wrapDegrees(v);
                        // Pitch is clamped rather than rejected, so 120 is stored as 90.
                        default -> pitch = (float) Mth.clamp(v, -90, 90);
                    }
                    // Location edits mark the screen dirty and disarm a pending save directly,
                    // since they bypass `set()`.
                    dirty = true;
                    armedScope = -1;
                } catch (NumberFormatException ignored) {
                    invalid.add("location." + index);
                }
            });
        }
    }

    /** Pushes the current (possibly unsaved) values into the preview entity. */
    private void updatePreview() {
        // The preview only exists once `init()` has run with a client level.
        if (preview == null) {
            return;
        }
        // Each appearance value is read from `effective`, so the preview shows unsaved and
        // inherited values alike.
        String skin = textAt("appearance.skin_username", "");
        ArmStyle arms = switch (textAt("appearance.arms", "auto")) {
            case "wide" -> ArmStyle.WIDE;
            case "slim" -> ArmStyle.SLIM;
            default -> ArmStyle.AUTO;
        };
        String color = textAt("appearance.name_color", "#FFFFFF");
        JsonElement show = get(effective, "appearance.show_name");
        JsonElement scale = get(effective, "appearance.scale");
        String skinFile = textAt("appearance.skin_file", "");
        String model = textAt("appearance.model", "");
        // Invalid colours fall back to white, an absent show-name counts as shown, and scale is
        // clamped to 0.25..4 (10 becomes 4).
        Appearance look = new Appearance(
                skin.isBlank() ? Optional.empty() : Optional.of(skin),
                skinFile.isBlank() ? Optional.empty() : Optional.of(skinFile),
                model.isBlank() ? Optional.empty() : Optional.of(model),
                arms,
                color.matches("#[0-9a-fA-F]{6}") ? color : "#FFFFFF",
                show == null || show.getAsBoolean(),
                scale == null ? 1f : Mth.clamp(scale.getAsFloat(), 0.25f, 4f)
        );
        // The display name falls back to the template id when the template has no name.
        preview.previewLook(data.template(), look, textAt("name", data.template()));
        preview.previewIdlePose(textAt("effects.idle_pose", ""));
        // Rebuild the disguise mob only when the model id actually changed.
        if (model.isEmpty()) {
            previewMob = null;
            previewMobId = "";
        } else if (!model.equals(previewMobId) && minecraft.level != null) {
            previewMobId = model;
            previewMob = MobDisguises.create(minecraft.level, model, PREVIEW_ENTITY_ID - 1);
        }
    }

    /** The mob id the preview mob was built for, so keystrokes don't rebuild it needlessly. */
    private String previewMobId = "";

    /**
     * Same lookup as `text()` but keyed by a raw path, for values that have no `Field`.
     */
    private String textAt(String path, String fallback) {
        JsonElement e = get(effective, path);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    // ---- Inventory + item JSON codec ----

    private static final int INV_COLS = 9;
    private static final int INV_SLOTS = 27;
    private static final int ISLOT = 18;

    /** Sent with the save so the server knows gear or inventory was changed. */
    private boolean gearChanged;

    /**
     * Registry-aware ops are needed so item components encode and decode; this dereferences
     * `minecraft.level`, which must be loaded.
     */
    private DynamicOps<JsonElement> itemOps() {
        return minecraft.level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
    }

    /** Reads a gear slot's stored item (absent/empty means an empty hand). */
    private ItemStack stackAt(String path) {
        // Absent data or no loaded level gives an empty hand. A value that fails to parse also
        // becomes `ItemStack.EMPTY` instead of an error.
        JsonElement e = get(effective, path);
        if (e == null || minecraft.level == null) {
            return ItemStack.EMPTY;
        }
        return ItemStack.OPTIONAL_CODEC.parse(itemOps(), e).result().orElse(ItemStack.EMPTY);
    }

    /** Encodes a stack for JSON storage; an empty stack encodes to null. */
    private @Nullable JsonElement encode(ItemStack stack) {
        // Empty stacks map to null so `set()` removes the key; a failed encode also yields null
        // and so clears the slot.
        return stack.isEmpty() ? null : ItemStack.CODEC.encodeStart(itemOps(), stack).result().orElse(null);
    }

    /**
     * Writes the JSON, flags the save to carry gear, and mirrors the stack onto the preview's
     * matching slot.
     */
    private void setGear(GearSlotField field, ItemStack stack) {
        set(field.path(), encode(stack));
        gearChanged = true;
        if (preview != null) {
            preview.setItemSlot(field.slot(), stack.copy());
        }
    }

    /**
     * Entries that fail to parse or are empty are skipped. The list is therefore compact, and grid
     * slot N is the N-th surviving entry, not a fixed slot number.
     */
    private List<ItemStack> inventoryStacks() {
        List<ItemStack> stacks = new ArrayList<>();
        JsonElement e = get(effective, "inventory");
        if (e == null || !e.isJsonArray() || minecraft.level == null) {
            return stacks;
        }
        for (JsonElement item : e.getAsJsonArray()) {
            ItemStack.OPTIONAL_CODEC.parse(itemOps(), item).result()
                    .filter(s -> !s.isEmpty())
                    .ifPresent(stacks::add);
        }
        return stacks;
    }

    /**
     * Re-encodes the whole list in order; an empty result removes the "inventory" key instead of
     * storing `[]`.
     */
    private void setInventory(List<ItemStack> stacks) {
        JsonArray array = new JsonArray();
        for (ItemStack stack : stacks) {
            JsonElement json = encode(stack);
            if (json != null) {
                array.add(json);
            }
        }
        set("inventory", array.isEmpty() ? null : array);
        gearChanged = true;
    }

    private int inventoryX() { return fieldsX(); }

    /**
     * The grid starts 2 pixels below the first row's top.
     */
    private int inventoryY() { return rowY(0) + 2; }

    /** Slot under the cursor, or -1 if outside the grid. */
    private int inventorySlotAt(double mx, double my) {
        // Returns -1 outside the 9 by 3 grid. Inside, a cursor 40 pixels right and 20 down from
        // the grid origin gives row 1, column 2, slot 11.
        if (mx < inventoryX() || mx >= inventoryX() + INV_COLS * ISLOT
                || my < inventoryY() || my >= inventoryY() + 3 * ISLOT) {
            return -1;
        }
        return (int) ((my - inventoryY()) / ISLOT) * INV_COLS + (int) ((mx - inventoryX()) / ISLOT);
    }

    /** Opens the item picker and routes one choice to {@code onPick}. */
    private void openPicker(String title, Consumer<ItemStack> onPick) {
        // The picker returns to this screen and hands the chosen stack, which can be empty, to
        // `onPick`.
        minecraft.gui.setScreen(new ItemPickerScreen(this, Component.literal(title), onPick));
    }

    /**
     * A right-click past the end of the list does nothing; one on an item removes it and shifts
     * later items up.
     */
    private void clickInventory(int slot, boolean rightClick) {
        List<ItemStack> stacks = inventoryStacks();
        if (rightClick) {
            if (slot < stacks.size()) {
                stacks.remove(slot);
                setInventory(stacks);
            }
            return;
        }
        // Clicks on empty cells past the end map to the next free position. With 4 items, clicking
        // cell 10 targets index 4, titled "Inventory slot 5".
        int index = Math.min(slot, stacks.size());
        if (index >= INV_SLOTS) {
            return;
        }
        // Keep the slot's count when swapping items.
        int keepCount = index < stacks.size() ? stacks.get(index).getCount() : 1;
        openPicker("Inventory slot " + (index + 1), picked -> {
            // The inventory is read again when the pick arrives, so the write is based on the JSON
            // as it stands then.
            List<ItemStack> now = inventoryStacks();
            if (picked.isEmpty()) {
                if (index < now.size()) {
                    now.remove(index);
                }
            } else {
                // The kept count is capped by the new item's stack size: 32 carried over onto an
                // item that stacks to 16 becomes 16.
                ItemStack stack = picked.copyWithCount(Math.min(keepCount, picked.getMaxStackSize()));
                if (index < now.size()) {
                    now.set(index, stack);
                } else {
                    now.add(stack);
                }
            }
            setInventory(now);
        });
    }

    // ---- Footer buttons: hit rects shared by render and input ----

    private record Button(int x, int y, int w, Component label, boolean enabled) {
        boolean contains(double mx, double my) {
            return enabled && mx >= x && mx < x + w && my >= y && my < y + BUTTON_H;
        }
    }

    /**
     * Laid out right to left from the panel's right edge, 6 pixels apart. They are rebuilt for
     * every frame and click, so labels follow the armed state and its timeout.
     */
    private List<Button> footerButtons() {
        List<Button> buttons = new ArrayList<>();
        int right = panelX() + panelW() - PAD;
        int y = footerY();
        if (!choosingScope) {
            // The Close button's label doubles as the discard prompt while that confirmation is
            // armed.
            Component close = Component.literal(discardArmed() ? "Discard changes?" : "Close");
            int cw = font.width(close) + 16;
            buttons.add(new Button(right - cw, y, cw, close, true));
            Component save = Component.literal("Save\u2026");
            int sw = font.width(save) + 20;
            // Save is enabled only while there are unsaved changes.
            buttons.add(new Button(right - cw - 6 - sw, y, sw, save, dirty));
        } else {
            Component cancel = Component.literal("Cancel");
            int cw = font.width(cancel) + 16;
            buttons.add(new Button(right - cw, y, cw, cancel, true));
            // The armed button shows a "Confirm:" label; `pressFooter()` tells the two scope
            // buttons apart by label text.
            boolean armedOnly = armed(1);
            Component only = Component.literal(armedOnly ? "Confirm: only this NPC" : "Only this NPC");
            int ow = font.width(only) + 16;
            buttons.add(new Button(right - cw - 6 - ow, y, ow, only, true));
            boolean armedAll = armed(0);
            // The count is floored at 1 so the label never reads "All 0".
            int users = Math.max(1, data.users());
            Component all = Component.literal(armedAll
                    ? "Confirm: update " + users + " NPC" + (users == 1 ? "" : "s")
                    : "All " + users + " using '" + data.template() + "'");
            int aw = font.width(all) + 16;
            buttons.add(new Button(right - cw - 6 - ow - 6 - aw, y, aw, all, true));
        }
        return buttons;
    }

    /**
     * True only for the armed scope and only within `CONFIRM_MS`; e.g. armed at t=0, it is true at
     * 2999 ms and false at 3000 ms.
     */
    private boolean armed(int scope) {
        return armedScope == scope && Util.getMillis() - armedAt < CONFIRM_MS;
    }

    /**
     * Same timing rule as `armed()`, with -1 meaning not armed.
     */
    private boolean discardArmed() {
        return discardArmedAt >= 0 && Util.getMillis() - discardArmedAt < CONFIRM_MS;
    }

    // ---- Interactive areas in the field column (clickable rows and tab buttons) ----

    private record Hit(int x, int y, int w, int h, Runnable action) {
        /**
         * Edges are half-open, so adjacent hit boxes never both match one point.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /** Click targets for the active tab's body (tab strip and footer are handled in mouseClicked). */
    private List<Hit> hits() {
        // Recomputed on each call. `drawFields()` reads it by position for the dedicated tabs, so
        // the order of additions here must match the order it draws labels in.
        List<Hit> hits = new ArrayList<>();
        if (tab == Tab.LOCATION) {
            // Two half-width buttons on row 5, just under the five location boxes.
            int y = rowY(5) + 4;
            hits.add(new Hit(fieldsX(), y, fieldsW() / 2 - 3, 14, this::moveToPlayer));
            hits.add(new Hit(fieldsX() + fieldsW() / 2 + 3, y, fieldsW() / 2 - 3, 14, this::faceThePlayer));
            return hits;
        }
        if (tab == Tab.DIALOGUE) {
            // One full-width button on row 3 below the conversation and greeting rows.
            hits.add(new Hit(fieldsX(), rowY(3), fieldsW(), 16, this::openConversation));
            return hits;
        }
        if (tab == Tab.LIBRARY) {
            // One full-width button on row 5 below the four content counts.
            hits.add(new Hit(fieldsX(), rowY(5), fieldsW(), 16,
                () -> minecraft.gui.setScreen(new LibraryScreen(this))));
            return hits;
        }
        if (tab == Tab.QUESTS) {
            // Quest rows sit on rows 1..n, with "new" and "edit another" sharing row n+1;
            // `drawFields()` reads hits 0..n-1, then n and n+1.
            List<ContentPayloads.Entry> given = questsGiven();
            for (int i = 0; i < given.size(); i++) {
                String id = given.get(i).id();
                // Each row captures its own quest id, so the click opens that quest even if the
                // list changes before it runs.
                hits.add(new Hit(fieldsX(), rowY(i + 1), fieldsW(), 16,
                    () -> QuestBuilderScreen.edit(this, id, null)));
            }
            int after = given.size() + 1;
            // The new quest is tied to this NPC's template id.
            hits.add(new Hit(fieldsX(), rowY(after), fieldsW() / 2 - 3, 16,
                () -> QuestBuilderScreen.create(this, data.template(), null)));
            hits.add(new Hit(fieldsX() + fieldsW() / 2 + 3, rowY(after), fieldsW() / 2 - 3, 16,
                () -> minecraft.gui.setScreen(PickListScreen.single(
                    this, "Edit a quest", PickListScreen.fromIndex(ClientContent.quests()),
                    null, null, null, id -> QuestBuilderScreen.edit(this, id, null)))));
            return hits;
        }
        // Adds two hits per visible faction, toggle then edit, and then the create button.
        // `drawFields()` indexes them as i*2, i*2+1 and shown*2.
        if (tab == Tab.FACTIONS) {
            List<ContentPayloads.Entry> all = ClientContent.factions();
            // The visible rows are what is left after scrolling, capped by `factionRows()`; with
            // 12 factions, scroll 3 and 8 rows, 8 are shown.
            int shown = Math.min(all.size() - factionScroll, factionRows());
            for (int i = 0; i < shown; i++) {
                String id = all.get(factionScroll + i).id();
                int y = rowY(i + 1);
                hits.add(new Hit(fieldsX(), y, fieldsW() - 40, 16, () -> toggleFaction(id)));
                hits.add(new Hit(fieldsX() + fieldsW() - 36, y, 36, 16, () -> FactionEditorScreen.edit(this, id)));
            }
            // A newly created faction is joined automatically, unless the NPC is already a member.
            hits.add(new Hit(fieldsX(), rowY(shown + 1) + 2, fieldsW(), 16, () ->
                FactionEditorScreen.create(this, id -> {
                    if (!memberOf().contains(id)) {
                        toggleFaction(id);
                    }
                })));
            return hits;
        }
        // Generic tabs: click targets for every non-typed field row, built in the same order as
        // `fieldsFor()`.
        List<Field> fields = fieldsFor(tab);
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            int y = rowY(i);
            if (field instanceof ToggleField t) {
                // Flips the shown value, including a fallback, so an absent "Respawns" becomes an
                // explicit false on the first click.
                hits.add(new Hit(controlX(), y, controlW(), 16,
                        () -> set(t.path(), new JsonPrimitive(!bool(t)))));
            } else if (field instanceof ChoiceField c) {
                hits.add(new Hit(controlX(), y, controlW(), 16, () -> cycle(c)));
            } else if (field instanceof SkinFileField s) {
                hits.add(new Hit(controlX(), y, controlW(), 16, () -> cycleSkinFile(s)));
            } else if (field instanceof ModelField) {
                hits.add(new Hit(controlX(), y, controlW(), 16, this::openMobPicker));
            } else if (field instanceof ButtonField b && b.action().equals("upload")) {
                hits.add(new Hit(fieldsX(), y, fieldsW(), 16, this::browseForSkin));
            } else if (field instanceof ButtonField b && b.action().equals("preview_emote")) {
                hits.add(new Hit(fieldsX(), y, fieldsW(), 16, this::previewNextEmote));
            } else if (field instanceof ParticleField p) {
                // An empty pick, labelled "No particles", is passed to `setParticle()`, which
                // treats it as a clear.
                hits.add(new Hit(controlX(), y, controlW(), 16, () -> minecraft.gui.setScreen(
                    PickListScreen.single(this, p.label() + " particles",
                        PickListScreen.particleOptions(), particleId(p), "No particles", null,
                        id -> setParticle(p, id)))));
            } else if (field instanceof AnimationField an) {
                // An empty id from the "None" entry removes the key.
                hits.add(new Hit(controlX(), y, controlW(), 16, () -> minecraft.gui.setScreen(
                    PickListScreen.single(this, an.label(),
                        PickListScreen.animationOptions(an.poses()), text(an, ""), "None", null,
                        id -> set(an.path(), id.isEmpty() ? null : new JsonPrimitive(id))))));
            } else if (field instanceof EmotesField e) {
                // The stored array follows the option list's order, not the order of ticking, and
                // unticked entries are dropped.
                hits.add(new Hit(controlX(), y, controlW(), 16, () -> {
                    List<PickListScreen.Option> options = PickListScreen.animationOptions(false);
                    minecraft.gui.setScreen(PickListScreen.multi(this, "Emotes played now and then",
                        options, new LinkedHashSet<>(lines(e.path())), picked -> {
                            JsonArray array = new JsonArray();
                            for (PickListScreen.Option o : options) {
                                if (picked.contains(o.id())) {
                                    array.add(o.id());
                                }
                            }
                            set(e.path(), array);
                        }));
                }));
            } else if (field instanceof GearSlotField g) {
                // A picked stack, empty included, goes through `setGear()`, so the preview updates
                // too.
                hits.add(new Hit(controlX(), y, controlW(), 16,
                        () -> openPicker("Gear: " + g.label(), stack -> setGear(g, stack))));
            } else if (field instanceof SoundField sound) {
                // Hovered options are played with `PickListScreen::playSound` so the user can
                // listen before choosing.
                hits.add(new Hit(controlX(), y, controlW(), 16, () -> minecraft.gui.setScreen(
                    PickListScreen.single(this, sound.label() + " (\u25b6 to listen)",
                        PickListScreen.soundOptions(), soundId(sound), "No sound / default",
                        PickListScreen::playSound, id -> setSound(sound, id)))));
            } else if (field instanceof LinesField l) {
                // The lines screen returns the whole new list, which replaces the stored array.
                hits.add(new Hit(controlX(), y, controlW(), 16, () -> minecraft.gui.setScreen(
                    new LinesScreen(this, l.title(), lines(l), newLines -> {
                        JsonArray array = new JsonArray();
                        newLines.forEach(array::add);
                        set(l.path(), array);
                    }))));
            }
        }
        return hits;
    }

    /** The chosen sound id: the object's {@code "sound"} or a bare string; "" when none. */
    private String soundId(SoundField field) {
        // A sound may be stored as an object or a bare id; both forms yield the id, and anything
        // else gives "".
        JsonElement e = get(effective, field.path());
        if (e != null && e.isJsonObject()) {
            e = e.getAsJsonObject().get("sound");
        }
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** Writes a sound choice, keeping an existing object's other settings ("" clears). */
    private void setSound(SoundField field, String id) {
        // An empty id removes the key, so the NPC falls back to its default sound.
        if (id.isEmpty()) {
            set(field.path(), null);
            return;
        }
        // The stored value in `raw` is preferred, and `effective` is used only when the template
        // does not store one.
        JsonElement current = get(raw, field.path());
        if (current == null) {
            current = get(effective, field.path());
        }
        if (current != null && current.isJsonObject()) {
            // Works on a deep copy so only the sound changes and the other keys carry over:
            // `{"sound":"a","volume":0.5}` with "b" becomes `{"sound":"b","volume":0.5}`.
            JsonObject copy = current.getAsJsonObject().deepCopy();
            copy.addProperty("sound", id);
            set(field.path(), copy);
        } else {
            set(field.path(), new JsonPrimitive(id));
        }
    }

    /** Steps through the one-shot emotes, playing the next on the preview model. */
    private int previewEmoteIndex;

    /**
     * Each click plays the next one-shot emote on the preview and names it in the status line.
     */
    private void previewNextEmote() {
        List<Emote> emotes = Emote.oneShots();
        // The post-increment with modulo wraps around the list: with three emotes, clicks play 0,
        // 1, 2, 0.
        Emote emote = emotes.get(previewEmoteIndex++ % emotes.size());
        if (preview != null) {
            preview.playEmote(emote);
        }
        status = Component.literal("Preview: " + emote.label());
        statusColor = NpcUiTheme.BORDER_DIM;
    }

    /** The chosen particle id: the object's {@code "particle"} or a bare string; "" when none. */
    private String particleId(ParticleField field) {
        // Same object-or-bare-id rule as `soundId()`, keyed by "particle".
        JsonElement e = get(effective, field.path());
        if (e != null && e.isJsonObject()) {
            e = e.getAsJsonObject().get("particle");
        }
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** Writes a particle choice, keeping an existing object's other settings; a new aura gets
     *  count 1 and interval 10. */
    private void setParticle(ParticleField field, String id) {
        // Same lookup order as `setSound()`: an empty id clears, an object keeps its other keys,
        // and otherwise a new value is written.
        if (id.isEmpty()) {
            set(field.path(), null);
            return;
        }
        JsonElement current = get(raw, field.path());
        if (current == null) {
            current = get(effective, field.path());
        }
        if (current != null && current.isJsonObject()) {
            JsonObject copy = current.getAsJsonObject().deepCopy();
            copy.addProperty("particle", id);
            set(field.path(), copy);
        } else if (field.path().endsWith("aura")) {
            JsonObject aura = new JsonObject();
            aura.addProperty("particle", id);
            aura.addProperty("count", 1);
            aura.addProperty("interval", 10);
            set(field.path(), aura);
        } else {
            set(field.path(), new JsonPrimitive(id));
        }
    }

    /** The string lines stored at a path. */
    private List<String> lines(LinesField field) {
        // Delegates to the path overload shared with the emote list.
        return lines(field.path());
    }

    /**
     * Each array element is read with `getAsString()`; a missing or non-array value gives an empty
     * list.
     */
    private List<String> lines(String path) {
        List<String> list = new ArrayList<>();
        JsonElement e = get(effective, path);
        if (e != null && e.isJsonArray()) {
            e.getAsJsonArray().forEach(line -> list.add(line.getAsString()));
        }
        return list;
    }

    /** Quests this NPC gives: those whose extra is this template, at most seven. */
    private List<ContentPayloads.Entry> questsGiven() {
        // A quest counts as given by this NPC when its extra equals the template id; at most 7 are
        // listed so the rows fit the body.
        return ClientContent.quests().stream()
                .filter(q -> q.extra().equals(data.template()))
                .limit(7)
                .toList();
    }

    // ---- Factions tab ----

    private int factionScroll;

    /**
     * Rows that fit between row 1 and the body bottom, less two for the create button and hint,
     * with at least one. A 218-pixel body gives (218 - 22) / 18 - 2 = 8.
     */
    private int factionRows() {
        return Math.max(1, (bodyBottom() - rowY(1)) / ROW - 2);
    }

    /**
     * Faction ids as stored in `effective`; an empty list when absent.
     */
    private List<String> memberOf() {
        List<String> list = new ArrayList<>();
        JsonElement e = get(effective, "factions");
        if (e != null && e.isJsonArray()) {
            e.getAsJsonArray().forEach(f -> list.add(f.getAsString()));
        }
        return list;
    }

    /** Asks the server to open this NPC's conversation; refused while there are unsaved changes. */
    private void openConversation() {
        // Opening the conversation is refused while there are unsaved edits.
        if (dirty) {
            status = Component.literal("Save (or discard) your NPC changes before editing the conversation.");
            statusColor = 0xFFE0A048;
            return;
        }
        status = Component.literal("Opening the conversation\u2026");
        statusColor = NpcUiTheme.BORDER_DIM;
        // Only a request is sent; the conversation screen opens when a reply arrives.
        NpcNetworking.sendToServer(new DialoguePayloads.Request(data.entityId()));
    }

    /**
     * `remove()` returns false when the id was absent, so one call toggles membership either way.
     */
    private void toggleFaction(String id) {
        List<String> now = memberOf();
        if (!now.remove(id)) {
            now.add(id);
        }
        // The array is written even when empty, unlike the inventory, which removes its key.
        JsonArray array = new JsonArray();
        now.forEach(array::add);
        set("factions", array);
    }

    // ---- Skin files and mob disguises ----

    /** Cycles the chosen skin file: none -> each file in the skin library -> none. */
    private void cycleSkinFile(SkinFileField field) {
        // Index 0 is "" for none. A current file not found in the library gives index -1, and the
        // next pick is then none. With [a.png, b.png]: none, a.png, b.png, none.
        List<String> options = new ArrayList<>();
        options.add("");
        options.addAll(ClientSkins.library());
        int index = options.indexOf(text(field, ""));
        // Choosing none removes the key instead of storing "".
        String next = options.get((index + 1) % options.size());
        set(field.path(), next.isEmpty() ? null : new JsonPrimitive(next));
    }

    /** The open-file dialog's callback while a dialog is open; freed once it has run. */
    private static @Nullable SDL_DialogFileCallback fileCallback;

    /** Opens the system file browser to pick a skin PNG for upload. */
    private void browseForSkin() {
        // Static, so only one native dialog exists at a time across editor instances.
        if (fileCallback != null) {
            return;     // one dialog at a time; double-clicks must not stack native windows
        }
        // The callback receives a native array of UTF-8 path pointers; only the first path is
        // used.
        fileCallback = SDL_DialogFileCallback.create((userdata, fileList, filter) -> {
            String chosen = null;
            if (fileList != 0L) {    // SDL passes NULL on error
                long first = MemoryUtil.memGetAddress(fileList);
                // A zero first entry means no file was chosen, so `chosen` stays null.
                if (first != 0L) {
                    chosen = MemoryUtil.memUTF8(first);
                }
            }
            // A final copy for capture by the main-thread task below.
            String path = chosen;
            // The callback may fire off the main thread; hop before touching the GUI, and free the
            // callback after it runs (it cannot free itself mid-invocation).
            Minecraft.getInstance().execute(() -> {
                // The static slot is cleared before freeing, so `browseForSkin()` can open a new
                // dialog afterwards.
                SDL_DialogFileCallback done = fileCallback;
                fileCallback = null;
                if (done != null) {
                    done.free();
                }
                // The file is uploaded only if an editor is still showing when the task runs.
                if (path != null && Minecraft.getInstance().gui.screen() instanceof NpcEditorScreen editor) {
                    editor.uploadSkin(Path.of(path));
                }
            });
        });
        // Opens an open-file dialog with no filters, no default location and single selection,
        // attached to the game window.
        SDLDialog.SDL_ShowOpenFileDialog(fileCallback, 0L, minecraft.getWindow().handle(),
                (SDL_DialogFileFilter.Buffer) null, (CharSequence) null, false);
        status = Component.literal("Choose a 64\u00d764 skin PNG\u2026");
        statusColor = NpcUiTheme.BORDER_DIM;
    }

    /** Dropping files on the editor uploads the first PNG among them. */
    @Override
    public void onFilesDrop(List<Path> files) {
        // Only the first dropped file ending in ".png" (any case) is uploaded; other files are
        // ignored.
        files.stream()
                .filter(f -> f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                .findFirst()
                .ifPresentOrElse(this::uploadSkin, () -> {
                    status = Component.literal("Only PNG skin files can be dropped here.");
                    statusColor = 0xFFE04848;
                });
    }

    /** Sends a picked or dropped PNG to the server for the skin library. */
    private void uploadSkin(Path file) {
        // Any read or decode failure falls through to the single "couldn't read" message.
        try {
            byte[] png = Files.readAllBytes(file);
            // The size limit is checked before decoding, so oversized files are never parsed.
            if (png.length > SkinLibrary.MAX_BYTES) {
                status = Component.literal("That file is too big; skins must be PNGs under 30 KB.");
                statusColor = 0xFFE04848;
                return;
            }
            // Cheap pre-flight so a wrong-size file is rejected before it crosses the wire.
            try (NativeImage image = NativeImage.read(png)) {
                // 64 by 64 or 64 by 32 images pass; anything else is rejected with its actual
                // size, e.g. a 128 by 128 file.
                if (image.getWidth() != 64 || (image.getHeight() != 64 && image.getHeight() != 32)) {
                    status = Component.literal("Skins must be 64\u00d764 pixels (this one is "
                            + image.getWidth() + "\u00d7" + image.getHeight() + ").");
                    statusColor = 0xFFE04848;
                    return;
                }
            }
            // Sends the file name and the raw bytes; `skinLibraryChanged()` selects the new file
            // when it is called.
            NpcNetworking.sendToServer(new SkinPayloads.Upload(
                    file.getFileName().toString(), png));
            status = Component.literal("Uploading " + file.getFileName() + "\u2026");
            statusColor = NpcUiTheme.BORDER_DIM;
        } catch (Exception ignored) {
            status = Component.literal("Couldn't read that file as a PNG.");
            statusColor = 0xFFE04848;
        }
    }

    /** A freshly uploaded skin is selected at once. */
    public static void skinLibraryChanged(String added) {
        // An empty name is ignored. Selecting through `set()` marks the screen dirty, and the
        // rebuild refreshes the shown row.
        if (!added.isEmpty() && Minecraft.getInstance().gui.screen() instanceof NpcEditorScreen editor) {
            editor.set("appearance.skin_file", new JsonPrimitive(added));
            editor.rebuildWidgets();
        }
    }

    // ---- Mob disguise picker, drawn straight over the tab body ----

    private String mobSearch = "";
    /**
     * Index of the first visible row in `filteredMobs()`.
     */
    private int mobScroll;
    private static final int MOB_ROW = 12;
    private boolean pickingMob;
    /**
     * The option list captured when the picker opens; null until then.
     */
    private @Nullable List<MobDisguises.Option> mobOptions;

    /**
     * Starts from a fresh option list with an empty search and scroll at the top; the rebuild
     * swaps the tab boxes for the search box.
     */
    private void openMobPicker() {
        mobOptions = MobDisguises.options();
        pickingMob = true;
        mobSearch = "";
        mobScroll = 0;
        rebuildWidgets();
    }

    /**
     * The rebuild restores the current tab's widgets.
     */
    private void closeMobPicker() {
        pickingMob = false;
        rebuildWidgets();
    }

    /**
     * A blank query returns every option. Otherwise it keeps options whose lower-cased display
     * name contains the query, or whose id contains it as typed after lower-casing.
     */
    private List<MobDisguises.Option> filteredMobs() {
        if (mobOptions == null) {
            return List.of();
        }
        String q = mobSearch.toLowerCase(Locale.ROOT).trim();
        if (q.isEmpty()) {
            return mobOptions;
        }
        return mobOptions.stream()
                .filter(o -> o.name().getString().toLowerCase(Locale.ROOT).contains(q)
                        || o.id().contains(q))
                .toList();
    }

    /**
     * The list starts just under the search strip drawn at `bodyTop() + 4..20`.
     */
    private int pickerTop() { return bodyTop() + 24; }

    /**
     * Rows that fit the remaining body; a 218-pixel body gives (218 - 4 - 24) / 12 = 15, with at
     * least one.
     */
    private int pickerRows() {
        return Math.max(1, (bodyBottom() - 4 - pickerTop()) / MOB_ROW);
    }

    /**
     * An empty id reads "Player". Ids with the custom prefix show a star and the part after the
     * colon. Others use the entity type's description, or the raw id when the id does not parse or
     * is not registered.
     */
    private String mobName(String typeId) {
        if (typeId.isEmpty()) {
            return "Player";
        }
        if (typeId.startsWith("welsaren_custom:")) {
            return "\u2605 " + typeId.substring(typeId.indexOf(':') + 1) + " (custom model)";
        }
        Identifier key = Identifier.tryParse(typeId);
        return key == null ? typeId
                : BuiltInRegistries.ENTITY_TYPE.getOptional(key)
                        .map(t -> t.getDescription().getString())
                        .orElse(typeId);
    }

    /**
     * Steps to the next option, wrapping: Arms goes auto, wide, slim, auto. A value not in the
     * list gives index -1, so the first option comes next.
     */
    private void cycle(ChoiceField c) {
        String current = text(c, c.fallback());
        int index = c.options().indexOf(current);
        String next = c.options().get((index + 1) % c.options().size());
        set(c.path(), next.equals(c.noneValue()) ? null : new JsonPrimitive(next));
    }

    /** Sets the working location to wherever the player stands. */
    private void moveToPlayer() {
        // Snaps the location to the player. Coordinates are rounded to hundredths (12.3456 becomes
        // 12.35), yaw to whole degrees, and pitch is reset to level.
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        homeX = Math.round(player.getX() * 100.0) / 100.0;
        homeY = Math.round(player.getY() * 100.0) / 100.0;
        homeZ = Math.round(player.getZ() * 100.0) / 100.0;
        yaw = Mth.wrapDegrees(Math.round(player.getYRot()));
        pitch = 0f;
        dirty = true;
        armedScope = -1;
        // The rebuild refills the location boxes with the new values.
        rebuildWidgets();
    }

    /** Turns the working yaw to point the NPC at the player. */
    private void faceThePlayer() {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        // The NPC is turned from its working home toward the player's horizontal position.
        double dx = player.getX() - homeX;
        double dz = player.getZ() - homeZ;
        // Yaw 0 faces +Z.
        yaw = Mth.wrapDegrees(Math.round(Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        dirty = true;
        armedScope = -1;
        rebuildWidgets();
    }

    // ---- Input ----

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Handlers are tried in order: help layer, mob picker, inventory grid, right-click
        // clearing, tab strip, rules panel, row hits, footer, then the edit boxes. The first that
        // takes the click wins.
        double mx = event.x();
        double my = event.y();
        if (help.click(mx, my)) {
            return true;        // the help layer took the click
        }
        if (pickingMob) {
            // The picker covers only the fields column of the body; a click anywhere else closes
            // it without choosing.
            boolean inPicker = mx >= fieldsX() && mx < fieldsX() + fieldsW()
                    && my >= bodyTop() && my < bodyBottom();
            if (!inPicker) {
                closeMobPicker();       // clicking away cancels, Esc-style
                return true;
            }
            if (my >= pickerTop()) {
                // Converts the click height into a row and adds the scroll offset; clicks below
                // the last match are taken but do nothing.
                int index = mobScroll + (int) ((my - pickerTop()) / MOB_ROW);
                List<MobDisguises.Option> shown = filteredMobs();
                if (index < shown.size()) {
                    String id = shown.get(index).id();
                    set("appearance.model", id.isEmpty() ? null : new JsonPrimitive(id));
                    closeMobPicker();
                }
                return true;
            }
            // Clicks in the strip above the list reach the search box through the widget handling.
            return super.mouseClicked(event, doubleClick);      // the search box
        }
        // Button 1 is the right mouse button.
        boolean rightClick = event.button() == 1;
        // The inventory grid shares the tab body: left clicks pick, right clicks clear.
        if (tab == Tab.INVENTORY) {
            int slot = inventorySlotAt(mx, my);
            if (slot >= 0) {
                clickInventory(slot, rightClick);
                return true;
            }
        }
        // Right-click clears the gear, sound, particle or animation row under the cursor.
        if ((tab == Tab.GEAR || tab == Tab.SOUNDS || tab == Tab.ANIMATION) && rightClick) {
            List<Field> fields = fieldsFor(tab);
            for (int i = 0; i < fields.size(); i++) {
                // Matches the drawn control: the right half of the row, 16 pixels tall.
                boolean onControl = mx >= controlX() && mx < controlX() + controlW()
                        && my >= rowY(i) && my < rowY(i) + ROW - 2;
                if (onControl && fields.get(i) instanceof GearSlotField g) {
                    setGear(g, ItemStack.EMPTY);
                    return true;
                }
                if (onControl && fields.get(i) instanceof SoundField s) {
                    setSound(s, "");
                    return true;
                }
                if (onControl && fields.get(i) instanceof ParticleField p) {
                    setParticle(p, "");
                    return true;
                }
                if (onControl && fields.get(i) instanceof AnimationField a) {
                    set(a.path(), null);
                    return true;
                }
            }
        }
        // Tab buttons are hit-tested with the same geometry `drawTabs()` draws them with.
        for (Tab t : Tab.values()) {
            int ty = bodyTop() + 2 + t.ordinal() * tabStep();
            if (t.ready() && mx >= panelX() + 4 && mx < panelX() + TABS_W - 4
                    && my >= ty && my < ty + tabH()) {
                // Clicking the current tab is consumed without a rebuild, so typed text in its
                // boxes stays.
                if (t != tab) {
                    tab = t;
                    rebuildWidgets();
                }
                return true;
            }
        }
        // The panel gets the click only when it lies inside its area, and it can still decline.
        if (tab == Tab.RULES && rulesPanel.contains(mx, my) && rulesPanel.click(mx, my, event.button())) {
            return true;
        }
        // The first matching hit runs; hits do not overlap within a tab.
        for (Hit hit : hits()) {
            if (hit.contains(mx, my)) {
                hit.action().run();
                return true;
            }
        }
        // Footer buttons are rebuilt here, so their labels and enabled state match what was drawn.
        for (Button b : footerButtons()) {
            if (b.contains(mx, my)) {
                pressFooter(b);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Dispatches on the button's label text, so these strings must match the labels built in
     * `footerButtons()`.
     */
    private void pressFooter(Button b) {
        String label = b.label().getString();
        if (label.equals("Close") || label.equals("Discard changes?")) {
            tryClose();
        } else if (label.equals("Save\u2026")) {
            // Saving is blocked while any box holds rejected text, because that text would not be
            // in `raw`.
            if (!invalid.isEmpty()) {
                status = Component.literal("Fix the fields shown in red first.");
                statusColor = 0xFFE04848;
                return;
            }
            // Enters scope choice with nothing armed; the footer switches to the scope buttons.
            choosingScope = true;
            armedScope = -1;
            status = Component.literal("Update every NPC using this template, or only this one? Click twice to confirm.");
            statusColor = NpcUiTheme.ACCENT;
        } else if (label.equals("Cancel")) {
            choosingScope = false;
            armedScope = -1;
            status = Component.empty();
        } else {
            // Both the plain "Only this NPC" and "Confirm: only this NPC" labels give scope 1; the
            // all-users button gives 0.
            int scope = label.contains("only this") || label.startsWith("Only") ? 1 : 0;
            // A second click on the same scope within `CONFIRM_MS` saves; otherwise the click arms
            // that scope. Clicking All at t=0 and again at 2 s saves, while a second click at 3.5
            // s only re-arms.
            if (armed(scope)) {
                // Sends the stored template (`raw`), not the resolved view, with the working
                // location and the gear flag.
                NpcNetworking.sendToServer(new SaveNpcPayload(
                        data.entityId(), data.template(), raw.toString(), scope,
                        new Vec3(homeX, homeY, homeZ), yaw, pitch, gearChanged));
                choosingScope = false;
                armedScope = -1;
                status = Component.literal("Saving\u2026");
                statusColor = NpcUiTheme.BORDER_DIM;
            } else {
                armedScope = scope;
                armedAt = Util.getMillis();
            }
        }
    }

    /** Closing with unsaved changes needs a second click. */
    private void tryClose() {
        // With unsaved changes, the first close only arms the discard prompt; a second one within
        // `CONFIRM_MS` closes.
        if (dirty && !discardArmed()) {
            discardArmedAt = Util.getMillis();
            status = Component.literal("Unsaved changes. Close again to discard them.");
            statusColor = 0xFFE0A048;
            return;
        }
        // Calls the base close directly, since the override below routes back here.
        super.onClose();
    }

    @Override
    public void onClose() {
        // Every close path, including the Esc key handled by `Screen`, goes through the
        // unsaved-changes check.
        tryClose();
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drags are forwarded to the rules panel by their height only.
        if (tab == Tab.RULES) {
            rulesPanel.drag(event.y());
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // The rules panel can take the release, for example to end a drag.
        if (tab == Tab.RULES && rulesPanel.release()) {
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Esc is handled in layers: open help first, then the mob picker, and only then the
        // screen's own handling, which calls `onClose()`.
        if (event.isEscape() && help.escape()) {
            return true;       // Esc closes the help layer first, then the editor
        }
        if (pickingMob && event.isEscape()) {
            closeMobPicker();       // cancel the picker, not the whole window
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Each wheel notch moves the list 3 rows, clamped so the last page stays full.
        if (pickingMob) {
            int max = Math.max(0, filteredMobs().size() - pickerRows());
            mobScroll = Mth.clamp(mobScroll - (int) Math.signum(scrollY) * 3, 0, max);
            return true;
        }
        if (tab == Tab.RULES && rulesPanel.contains(x, y)) {
            // Over the rules panel, scrolling belongs to the panel, which reports whether it used
            // it.
            return rulesPanel.scroll(scrollY);
        }
        if (tab == Tab.FACTIONS) {
            // The faction list moves one row per notch, with the same clamp as the mob list.
            int max = Math.max(0, ClientContent.factions().size() - factionRows());
            factionScroll = Mth.clamp(factionScroll - (int) Math.signum(scrollY), 0, max);
            return true;
        }
        // Over an item, scrolling up adds 1 (or 8 with Shift) and down removes it, clamped to 1
        // and the stack maximum; 60 plus 8 on a 64-stack item gives 64.
        if (tab == Tab.INVENTORY) {
            int slot = inventorySlotAt(x, y);
            List<ItemStack> stacks = inventoryStacks();
            if (slot >= 0 && slot < stacks.size()) {
                ItemStack stack = stacks.get(slot);
                int step = minecraft.hasShiftDown() ? 8 : 1;
                // The stack was freshly parsed, so it is changed in place and then written back
                // through `setInventory()`.
                stack.setCount(Mth.clamp(stack.getCount() + (int) Math.signum(scrollY) * step, 1, stack.getMaxStackSize()));
                setInventory(stacks);
                return true;
            }
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the editor.
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // The disguise mob is never ticked by the world, so its tick count is advanced here to
        // drive its animations.
        if (previewMob != null) {
            previewMob.tickCount++;     // keeps the disguise mob animating
        }
    }

    // ---- Render ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Paint order matters: panel, header, tabs, fields, preview, footer, then widgets, then
        // help on top.
        int x = panelX();
        int y = panelY();
        int w = panelW();
        int h = panelH();

        // Help spots are collected fresh each frame; every `help.spot()` below registers an area
        // for this frame.
        help.begin();

        graphics.fill(x, y, x + w, y + h, NpcUiTheme.PANEL);
        graphics.outline(x, y, w, h, NpcUiTheme.BORDER);
        graphics.text(font, Component.literal("Edit NPC"), x + PAD, y + 9, NpcUiTheme.ACCENT, false);
        help.button(x + w - PAD - 12, y + 7);
        // Shows the template id and user count, pluralised, e.g. "template 'guard' · 3 NPCs".
        String info = "template '" + data.template() + "' \u00b7 " + data.users() + " NPC" + (data.users() == 1 ? "" : "s");
        int infoX = x + w - PAD - 18 - font.width(info);
        graphics.text(font, info,
                infoX, y + 9, NpcUiTheme.BORDER_DIM, false);
        help.spot(infoX - 2, y + 6, font.width(info) + 4, 13,
                "editor.template");
        graphics.fill(x + 4, bodyTop() - 2, x + w - 4, bodyTop() - 1, NpcUiTheme.BORDER_DIM);

        drawTabs(graphics, mouseX, mouseY);
        drawFields(graphics, mouseX, mouseY);
        if (tab != Tab.RULES) {
            drawPreview(graphics, mouseX, mouseY);
        }      // the rules tab uses the preview's space too

        graphics.fill(x + 4, bodyBottom() + 1, x + w - 4, bodyBottom() + 2, NpcUiTheme.BORDER_DIM);
        // Keep the status line clear of whatever the footer buttons cover.
        List<Button> buttons = footerButtons();
        // The status text is cut to end before the leftmost footer button, so a long message
        // cannot run under the buttons.
        int leftmost = buttons.stream().mapToInt(Button::x).min().orElse(x + w);
        String shown = font.plainSubstrByWidth(status.getString(), Math.max(0, leftmost - x - PAD * 2));
        graphics.text(font, shown, x + PAD, footerY() + 3, statusColor, false);
        for (Button b : footerButtons()) {
            boolean hover = b.contains(mouseX, mouseY);
            // Armed buttons are recognised by their "Confirm" prefix and drawn with the accent
            // colour.
            boolean armedLook = b.label().getString().startsWith("Confirm");
            graphics.fill(b.x(), b.y(), b.x() + b.w(), b.y() + BUTTON_H, NpcUiTheme.PANEL_LIGHT);
            graphics.outline(b.x(), b.y(), b.w(), BUTTON_H,
                    armedLook ? NpcUiTheme.BORDER : (hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM));
            int color = !b.enabled() ? 0xFF6E6578
                    : armedLook ? NpcUiTheme.ACCENT
                    : hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT;
            graphics.centeredText(font, b.label(), b.x() + b.w() / 2, b.y() + 3, color);
            // Help keys for the footer controls.
            String label = b.label().getString();
            // Both "Only this NPC" and "Confirm: only this NPC" end in "nly this NPC". Anything
            // unmatched gets the all-users key.
            String key = label.equals("Save\u2026") ? "editor.save"
                    : label.equals("Close") || label.startsWith("Discard") ? "editor.close"
                    : label.equals("Cancel") ? "editor.cancel"
                    : label.endsWith("nly this NPC") ? "editor.scope.only" : "editor.scope.all";
            help.spot(b.x(), b.y(), b.w(), BUTTON_H, key);
        }
        // The preview help area is skipped where the preview is not drawn (rules) or is covered by
        // the mob picker.
        if (tab != Tab.RULES && !pickingMob) {
            help.spot(previewX(), bodyTop() + 2, PREVIEW_W - 6,
                    bodyBottom() - bodyTop() - 4, "editor.preview");
        }
        if (tab == Tab.RULES) {
            rulesPanel.help(help);
        }
        // The base screen draws the edit boxes after the frames painted above, so their text sits
        // on top.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Help is drawn last so its tooltip covers everything.
        help.render(graphics, font, mouseX, mouseY, width, height);
    }

    /**
     * Uses the same tab geometry as `mouseClicked()`, so the highlight matches the clickable area.
     */
    private void drawTabs(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x = panelX() + 4;
        int w = TABS_W - 8;
        for (Tab t : Tab.values()) {
            int ty = bodyTop() + 2 + t.ordinal() * tabStep();
            boolean selected = t == tab;
            boolean hover = t.ready() && mouseX >= x && mouseX < x + w && mouseY >= ty && mouseY < ty + tabH();
            if (selected || hover) {
                graphics.fill(x, ty, x + w, ty + tabH(), NpcUiTheme.PANEL_INSET);
                graphics.outline(x, ty, w, tabH(), selected ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
            }
            int color = !t.ready() ? 0xFF6E6578 : (selected ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT);
            graphics.text(font, t.label, x + 6, ty + (tabH() - 7) / 2, color, false);
            // The help key is built from the constant name, e.g. "editor.tab.behaviour".
            help.spot(x, ty, w, tabH(), "editor.tab." + t.name().toLowerCase(Locale.ROOT));
        }
        // Column divider.
        graphics.fill(panelX() + TABS_W, bodyTop() + 2, panelX() + TABS_W + 1, bodyBottom() - 2, NpcUiTheme.BORDER_DIM);
    }

    /** The 3x9 grid of real item renders, with usage notes below it. */
    private void drawInventory(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Cells are drawn for all 27 slots, with items only in the first `stacks.size()` cells,
        // matching the compact list.
        List<ItemStack> stacks = inventoryStacks();
        int x0 = inventoryX();
        int y0 = inventoryY();
        int hovered = inventorySlotAt(mouseX, mouseY);
        help.spot(x0, y0, INV_COLS * ISLOT, 3 * ISLOT, "editor.inventory.grid");
        for (int i = 0; i < INV_SLOTS; i++) {
            int sx = x0 + (i % INV_COLS) * ISLOT;
            int sy = y0 + (i / INV_COLS) * ISLOT;
            graphics.fill(sx, sy, sx + ISLOT - 1, sy + ISLOT - 1, NpcUiTheme.PANEL_INSET);
            graphics.outline(sx, sy, ISLOT - 1, ISLOT - 1, i == hovered ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
            if (i < stacks.size()) {
                graphics.item(stacks.get(i), sx, sy);
                graphics.itemDecorations(font, stacks.get(i), sx, sy);
            }
        }
        // Below the grid: what this inventory actually *does*.
        int ty = y0 + 3 * ISLOT + 6;
        for (String line : List.of(
                "Click a slot to pick an item; right-click removes it.",
                "Scroll over an item to change the amount (Shift: by 8).",
                "NPCs drink potions and milk, eat food, swap weapons,",
                "use arrows and place torches from here.")) {
            graphics.text(font, font.plainSubstrByWidth(line, fieldsW()), x0, ty, 0xFF8F8A80, false);
            ty += 10;
        }
        // Over an item, the item tooltip replaces the help tooltip for this frame.
        if (hovered >= 0 && hovered < stacks.size()) {
            help.quiet();       // the item tooltip takes this frame
            graphics.setTooltipForNextFrame(font, stacks.get(hovered), mouseX, mouseY);
        }
    }

    /** The mob-disguise list painted straight over the tab body. */
    private void drawMobPicker(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The picker is drawn over the fields column with the search strip frame behind the search
        // box.
        int x = fieldsX();
        int w = fieldsW();
        help.spot(x, bodyTop() + 4, w, bodyBottom() - bodyTop() - 4, "editor.mobpicker");
        graphics.fill(x, bodyTop() + 4, x + w, bodyTop() + 20, NpcUiTheme.PANEL_INSET);
        graphics.outline(x, bodyTop() + 4, w, 16, NpcUiTheme.BORDER);
        List<MobDisguises.Option> shown = filteredMobs();
        String current = textAt("appearance.model", "");
        // Only rows from the scroll offset up to the visible count are drawn; row positions are
        // relative to `mobScroll`.
        int end = Math.min(shown.size(), mobScroll + pickerRows());
        for (int i = mobScroll; i < end; i++) {
            MobDisguises.Option option = shown.get(i);
            int ry = pickerTop() + (i - mobScroll) * MOB_ROW;
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= ry && mouseY < ry + MOB_ROW;
            // The current disguise is outlined and accented even when not hovered.
            boolean selected = option.id().equals(current);
            if (hover || selected) {
                graphics.fill(x, ry, x + w, ry + MOB_ROW, NpcUiTheme.PANEL_INSET);
                if (selected) {
                    graphics.outline(x, ry, w, MOB_ROW, NpcUiTheme.BORDER_DIM);
                }
            }
            String name = font.plainSubstrByWidth(option.name().getString(), w - 8);
            graphics.text(font, name, x + 4, ry + 2, selected ? NpcUiTheme.ACCENT : (hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT), false);
        }
        if (shown.isEmpty()) {
            graphics.text(font, "No mob matches.", x + 4, pickerTop() + 2, NpcUiTheme.BORDER_DIM, false);
        }
        String hint = shown.size() + " mobs \u00b7 scroll \u00b7 Esc to cancel";
        graphics.text(font, hint, x + w - font.width(hint), bodyBottom() - 10, 0xFF6E6578, false);
    }

    /** Labels and controls for the active tab's column. */
    private void drawFields(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Branches return early, so the mob picker takes precedence over every tab's content.
        if (!tab.ready()) {
            return;
        }
        if (pickingMob) {
            drawMobPicker(graphics, mouseX, mouseY);
            return;
        }
        if (tab == Tab.INVENTORY) {
            drawInventory(graphics, mouseX, mouseY);
            return;
        }
        if (tab == Tab.RULES) {
            rulesPanel.draw(graphics, mouseX, mouseY);
            return;
        }
        if (tab == Tab.LOCATION) {
            String[] labels = {"X", "Y", "Z", "Facing (yaw)", "Head tilt (pitch)"};
            for (int i = 0; i < labels.length; i++) {
                drawLabel(graphics, labels[i], rowY(i));
                // Location frames turn red using the same "location.N" keys the responders write.
                drawBoxFrame(graphics, rowY(i), invalid.contains("location." + i));
                help.spot(fieldsX(), rowY(i), fieldsW(), 16,
                        "editor.location." + new String[]{"x", "y", "z", "yaw", "pitch"}[i]);
            }
            // Indices 0 and 1 are the move and face hits added first in `hits()`.
            List<Hit> hits = hits();
            drawHitButton(graphics, hits.get(0), "Move here", mouseX, mouseY);
            drawHitButton(graphics, hits.get(1), "Face me", mouseX, mouseY);
            helpHit(hits.get(0), "editor.location.move");
            helpHit(hits.get(1), "editor.location.face");
            graphics.text(font, "Position and facing are always this NPC's own.",
                    fieldsX(), rowY(6) + 8, NpcUiTheme.BORDER_DIM, false);
            return;
        }
        if (tab == Tab.QUESTS) {
            List<ContentPayloads.Entry> given = questsGiven();
            // The heading changes depending on whether any quests are listed.
            graphics.text(font, given.isEmpty()
                            ? "This NPC doesn't give any quests yet."
                            : "Quests this NPC gives (click to edit):",
                    fieldsX(), rowY(0) + 4, 0xFFBFB3A0, false);
            List<Hit> hits = hits();
            for (int i = 0; i < given.size(); i++) {
                drawHitButton(graphics, hits.get(i), "! " + given.get(i).label(), mouseX, mouseY);
                helpHit(hits.get(i), "editor.quests.row");
            }
            // Indices n and n+1 follow the quest rows, matching the order of additions in
            // `hits()`.
            drawHitButton(graphics, hits.get(given.size()), "+ New quest\u2026", mouseX, mouseY);
            drawHitButton(graphics, hits.get(given.size() + 1), "Edit another\u2026", mouseX, mouseY);
            helpHit(hits.get(given.size()), "editor.quests.new");
            helpHit(hits.get(given.size() + 1), "editor.quests.other");
            int ty = rowY(given.size() + 2) + 6;
            for (String line : List.of(
                    "Hand quests out from the conversation: in the",
                    "dialogue graph, give a reply \"Offer quest card\"",
                    "and pick or make the quest right there.")) {
                graphics.text(font, font.plainSubstrByWidth(line, fieldsW()), fieldsX(), ty, 0xFF8F8A80, false);
                ty += 10;
            }
            return;
        }
        if (tab == Tab.FACTIONS) {
            List<ContentPayloads.Entry> all = ClientContent.factions();
            List<String> member = memberOf();
            graphics.text(font, all.isEmpty()
                            ? "No factions yet."
                            : "Tick the factions this NPC belongs to:",
                    fieldsX(), rowY(0) + 4, 0xFFBFB3A0, false);
            List<Hit> hits = hits();
            // Computed the same way as in `hits()`, so the i*2 indexing lines up.
            int shown = Math.min(all.size() - factionScroll, factionRows());
            for (int i = 0; i < shown; i++) {
                ContentPayloads.Entry faction = all.get(factionScroll + i);
                Hit toggle = hits.get(i * 2);
                Hit edit = hits.get(i * 2 + 1);
                boolean on = member.contains(faction.id());
                boolean hover = toggle.contains(mouseX, mouseY);
                graphics.fill(toggle.x(), toggle.y(), toggle.x() + toggle.w(), toggle.y() + toggle.h(),
                        on ? NpcUiTheme.PANEL_INSET : NpcUiTheme.PANEL_LIGHT);
                graphics.outline(toggle.x(), toggle.y(), toggle.w(), toggle.h(),
                        hover || on ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
                graphics.text(font, on ? "\u2611" : "\u2610", toggle.x() + 4, toggle.y() + 4,
                        NpcUiTheme.ACCENT, false);
                // The faction's extra holds its colour; a value that does not parse draws a white
                // swatch.
                int rgb = parseColor(faction.extra());
                graphics.fill(toggle.x() + 16, toggle.y() + 4, toggle.x() + 23, toggle.y() + 11,
                        0xFF000000 | rgb);
                String name = font.plainSubstrByWidth(faction.label(), toggle.w() - 32);
                graphics.text(font, name, toggle.x() + 27, toggle.y() + 4,
                        on ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT, false);
                drawHitButton(graphics, edit, "Edit", mouseX, mouseY);
                helpHit(toggle, "editor.factions.row");
                helpHit(edit, "editor.factions.edit");
            }
            drawHitButton(graphics, hits.get(shown * 2), "+ Create faction\u2026", mouseX, mouseY);
            helpHit(hits.get(shown * 2), "editor.factions.create");
            // The hint appears only when not every faction fits.
            if (all.size() > factionRows()) {
                String more = "scroll for more (" + all.size() + ")";
                graphics.text(font, more, fieldsX() + fieldsW() - font.width(more),
                        bodyBottom() - 10, 0xFF6E6578, false);
            }
            return;
        }
        if (tab == Tab.LIBRARY) {
            graphics.text(font, "Custom content on this server:", fieldsX(), rowY(0) + 4, 0xFFBFB3A0, false);
            // Four counts of custom content, one per row from row 1; particles also show the slot
            // limit, e.g. "3 of N".
            String[] kinds = {"sound", "particle", "model", "animation"};
            String[] labels = {"Sounds", "Particles", "Models", "Animation files"};
            for (int i = 0; i < kinds.length; i++) {
                int count = ClientCustom.names(kinds[i]).size();
                drawLabel(graphics, labels[i], rowY(i + 1));
                String shown = kinds[i].equals("particle") ? count + " of " + CustomContent.PARTICLE_SLOTS : String.valueOf(count);
                graphics.text(font, shown, controlX() + 5, rowY(i + 1) + 4, NpcUiTheme.TEXT, false);
                help.spot(fieldsX(), rowY(i + 1), fieldsW(), 16, "library.kind." + kinds[i]);
            }
            drawHitButton(graphics, hits().get(0), "Open the custom content library\u2026", mouseX, mouseY);
            helpHit(hits().get(0), "editor.library.open");
            int ty = rowY(7);
            for (String line : List.of(
                    "Upload your own sounds, particle pictures,",
                    "Blockbench models and animations. Everyone",
                    "on the server gets them automatically.")) {
                graphics.text(font, font.plainSubstrByWidth(line, fieldsW()), fieldsX(), ty, 0xFF8F8A80, false);
                ty += 10;
            }
            return;
        }
        if (tab == Tab.DIALOGUE) {
            // An empty conversation id changes both the row text and the button label to the
            // create wording.
            String conversation = textAt("dialogue", "");
            drawLabel(graphics, "Conversation", rowY(0));
            graphics.text(font, conversation.isEmpty() ? "none yet (greeting only)" : conversation,
                    controlX() + 5, rowY(0) + 4, conversation.isEmpty() ? 0xFF8F8A80 : NpcUiTheme.ACCENT, false);
            JsonElement greeting = get(effective, "greeting");
            // Counts the entries of a "greeting" array; any other shape counts as 0.
            int lines = greeting != null && greeting.isJsonArray() ? greeting.getAsJsonArray().size() : 0;
            drawLabel(graphics, "Greeting lines", rowY(1));
            graphics.text(font, String.valueOf(lines), controlX() + 5, rowY(1) + 4, NpcUiTheme.TEXT, false);
            drawHitButton(graphics, hits().get(0),
                    conversation.isEmpty() ? "Create a conversation\u2026" : "Open conversation graph\u2026",
                    mouseX, mouseY);
            help.spot(fieldsX(), rowY(0), fieldsW(), 16, "editor.dialogue.conversation");
            helpHit(hits().get(0), "editor.dialogue.open");
            int ty = rowY(5);
            for (String line : List.of(
                    "Boxes are what the NPC says; arrows are the",
                    "player's replies. Set starts, ends and loops,",
                    "and give rewards from a reply's \"Do\" list.")) {
                graphics.text(font, font.plainSubstrByWidth(line, fieldsW()), fieldsX(), ty, 0xFF8F8A80, false);
                ty += 10;
            }
            return;
        }
        List<Field> fields = fieldsFor(tab);
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            int y = rowY(i);
            drawLabel(graphics, field.label(), y);
            // Registers the row's help key, plus a value-specific key for choice and animation
            // rows, e.g. "field.behavior.combat.guard".
            help.spot(fieldsX(), y, fieldsW(), 16, helpKey(field),
                    field instanceof ChoiceField c ? helpKey(field) + "." + text(c, c.fallback())
                    : field instanceof AnimationField a
                        ? helpKey(field) + "." + (text(a, "").isEmpty() ? "none" : text(a, ""))
                    : null);
            // Field is sealed, so this switch must name every record type; a new field type needs
            // a case here too.
            switch (field) {
                case TextField t -> {
                    drawBoxFrame(graphics, y, invalid.contains(t.path()));
                    // A colour swatch is drawn only when the colour row is valid and its value is
                    // six-digit hex.
                    if (t.color() && !invalid.contains(t.path()) && text(t, "#FFFFFF").matches("#[0-9a-fA-F]{6}")) {
                        int rgb = Integer.parseInt(text(t, "#FFFFFF").substring(1), 16);
                        graphics.fill(controlX() + controlW() - 12, y + 3, controlX() + controlW() - 3, y + 12, 0xFF000000 | rgb);
                    }
                }
                case NumberField n -> drawBoxFrame(graphics, y, invalid.contains(n.path()));
                case ToggleField t -> {
                    boolean on = bool(t);
                    drawControl(graphics, y, mouseX, mouseY);
                    graphics.text(font, on ? "\u2714 Yes" : "\u2716 No",
                            controlX() + 5, y + 4, on ? 0xFF7FD36A : 0xFFBBBBBB, false);
                }
                case ChoiceField c -> {
                    drawControl(graphics, y, mouseX, mouseY);
                    String value = text(c, c.fallback());
                    graphics.text(font, capitalise(value), controlX() + 5, y + 4, NpcUiTheme.TEXT, false);
                    graphics.text(font, "\u25b8", controlX() + controlW() - 10, y + 4, NpcUiTheme.ACCENT, false);
                }
                case SkinFileField s -> {
                    drawControl(graphics, y, mouseX, mouseY);
                    String value = text(s, "");
                    String shown = value.isEmpty() ? "None" : font.plainSubstrByWidth(value, controlW() - 18);
                    graphics.text(font, shown, controlX() + 5, y + 4, value.isEmpty() ? 0xFFBBBBBB : NpcUiTheme.TEXT, false);
                    graphics.text(font, "\u25b8", controlX() + controlW() - 10, y + 4, NpcUiTheme.ACCENT, false);
                }
                case ModelField m -> {
                    drawControl(graphics, y, mouseX, mouseY);
                    String shown = font.plainSubstrByWidth(mobName(text(m, "")), controlW() - 18);
                    graphics.text(font, shown, controlX() + 5, y + 4, NpcUiTheme.TEXT, false);
                    graphics.text(font, "\u2026", controlX() + controlW() - 10, y + 4, NpcUiTheme.ACCENT, false);
                }
                case GearSlotField g -> {
                    drawControl(graphics, y, mouseX, mouseY);
                    // Stored gear is decoded on every frame.
                    ItemStack stack = stackAt(g.path());
                    if (stack.isEmpty()) {
                        graphics.text(font, "Empty", controlX() + 5, y + 4, 0xFF8F8A80, false);
                    } else {
                        graphics.item(stack, controlX() + 1, y);
                        String name = font.plainSubstrByWidth(stack.getHoverName().getString(), controlW() - 24);
                        graphics.text(font, name, controlX() + 20, y + 4, NpcUiTheme.TEXT, false);
                        // The item tooltip shows only over the icon cell, taking over from help.
                        if (mouseX >= controlX() && mouseX < controlX() + ISLOT
                                && mouseY >= y && mouseY < y + ROW - 2) {
                            help.quiet();
                            graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
                        }
                    }
                }
                case SoundField s -> {
                    drawControl(graphics, y, mouseX, mouseY);
                    String id = soundId(s);
                    // The "minecraft:" prefix (10 characters) is dropped for display, so
                    // "minecraft:entity.villager.ambient" shows as "entity.villager.ambient".
                    String shown = id.isEmpty() ? "Default"
                            : id.startsWith("minecraft:") ? id.substring(10) : id;
                    graphics.text(font, font.plainSubstrByWidth(shown, controlW() - 18),
                            controlX() + 5, y + 4, id.isEmpty() ? 0xFF8F8A80 : NpcUiTheme.TEXT, false);
                    graphics.text(font, "\u266a", controlX() + controlW() - 10, y + 4, NpcUiTheme.ACCENT, false);
                }
                case ParticleField p -> {
                    drawControl(graphics, y, mouseX, mouseY);
                    String id = particleId(p);
                    String shown = id.isEmpty() ? "None"
                            : id.startsWith("minecraft:") ? id.substring(10) : id;
                    graphics.text(font, font.plainSubstrByWidth(shown, controlW() - 18),
                            controlX() + 5, y + 4, id.isEmpty() ? 0xFF8F8A80 : NpcUiTheme.TEXT, false);
                    graphics.text(font, "\u2726", controlX() + controlW() - 10, y + 4, NpcUiTheme.ACCENT, false);
                }
                case AnimationField a -> {
                    drawControl(graphics, y, mouseX, mouseY);
                    String id = text(a, "");
                    // Built-in emotes show their label. Other ids show a star and the part after
                    // the first colon, or the whole id if there is no colon, since `indexOf` gives
                    // -1.
                    Emote builtIn = Emote.byId(id);
                    String shown = id.isEmpty() ? "None"
                            : builtIn != null ? builtIn.label() : "\u2605 " + id.substring(id.indexOf(':') + 1);
                    graphics.text(font, font.plainSubstrByWidth(shown, controlW() - 18),
                            controlX() + 5, y + 4, id.isEmpty() ? 0xFF8F8A80 : NpcUiTheme.TEXT, false);
                    graphics.text(font, "\u2026", controlX() + controlW() - 10, y + 4, NpcUiTheme.ACCENT, false);
                }
                case EmotesField e -> {
                    drawControl(graphics, y, mouseX, mouseY);
                    List<String> picked = lines(e.path());
                    // Emote ids are joined with commas and cut to the control width.
                    String shown = picked.isEmpty() ? "None" : String.join(", ", picked);
                    graphics.text(font, font.plainSubstrByWidth(shown, controlW() - 18),
                            controlX() + 5, y + 4, picked.isEmpty() ? 0xFF8F8A80 : NpcUiTheme.TEXT, false);
                    graphics.text(font, "\u2026", controlX() + controlW() - 10, y + 4, NpcUiTheme.ACCENT, false);
                }
                case LinesField l -> {
                    drawControl(graphics, y, mouseX, mouseY);
                    int count = lines(l).size();
                    // Shows a line count with singular or plural: "1 line", "3 lines".
                    graphics.text(font, count == 0 ? "None" : count + " line" + (count == 1 ? "" : "s"),
                            controlX() + 5, y + 4, count == 0 ? 0xFF8F8A80 : NpcUiTheme.TEXT, false);
                    graphics.text(font, "\u270e", controlX() + controlW() - 10, y + 4, NpcUiTheme.ACCENT, false);
                }
                case ButtonField b -> {
                    // Button rows span the full column width, matching their hits in `hits()`.
                    boolean hover = mouseX >= fieldsX() && mouseX < fieldsX() + fieldsW()
                            && mouseY >= y && mouseY < y + ROW - 2;
                    graphics.fill(fieldsX(), y, fieldsX() + fieldsW(), y + ROW - 2, NpcUiTheme.PANEL_LIGHT);
                    graphics.outline(fieldsX(), y, fieldsW(), 16, hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
                    String label = font.plainSubstrByWidth(b.button(), fieldsW() - 8);
                    graphics.text(font, label, fieldsX() + (fieldsW() - font.width(label)) / 2, y + 4,
                            hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT, false);
                }
            }
        }
    }

    /**
     * Registers help over exactly a hit's rectangle.
     */
    private void helpHit(Hit hit, String key) {
        help.spot(hit.x(), hit.y(), hit.w(), hit.h(), key);
    }

    /** The help key for a row. */
    private static String helpKey(Field field) {
        // Gear rows share one key, button rows use their action, and other rows use "field." plus
        // their path.
        return switch (field) {
            case GearSlotField g -> "field.gear_slot";
            case ButtonField b -> "field." + b.action();
            default -> "field." + field.path();
        };
    }

    /**
     * Accepts hex with or without '#' and keeps the low 24 bits; "#FF8800" gives 0xFF8800, and
     * unparseable text gives white.
     */
    private static int parseColor(String hex) {
        try {
            return Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16) & 0x00FFFFFF;
        } catch (NumberFormatException e) {
            return 0x00FFFFFF;
        }
    }

    /**
     * Only the first character is raised: "wander" becomes "Wander".
     */
    private static String capitalise(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Labels sit in the left half of the row, 4 pixels down.
     */
    private void drawLabel(GuiGraphicsExtractor graphics, String label, int y) {
        graphics.text(font, label, fieldsX(), y + 4, 0xFFBFB3A0, false);
    }

    /**
     * The frame is drawn behind an edit box and turns red when the row's text is invalid.
     */
    private void drawBoxFrame(GuiGraphicsExtractor graphics, int y, boolean bad) {
        graphics.fill(controlX(), y, controlX() + controlW(), y + ROW - 2, NpcUiTheme.PANEL_INSET);
        graphics.outline(controlX(), y, controlW(), 16, bad ? 0xFFE04848 : NpcUiTheme.BORDER_DIM);
    }

    /**
     * The outline lights up on hover over the same rectangle that `hits()` registers for the row.
     */
    private void drawControl(GuiGraphicsExtractor graphics, int y, int mouseX, int mouseY) {
        boolean hover = mouseX >= controlX() && mouseX < controlX() + controlW()
                && mouseY >= y && mouseY < y + ROW - 2;
        graphics.fill(controlX(), y, controlX() + controlW(), y + ROW - 2, NpcUiTheme.PANEL_LIGHT);
        graphics.outline(controlX(), y, controlW(), 16, hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
    }

    /**
     * The same hover test as the hit's click test, with the label centred in it.
     */
    private void drawHitButton(GuiGraphicsExtractor graphics, Hit hit, String label, int mouseX, int mouseY) {
        boolean hover = hit.contains(mouseX, mouseY);
        graphics.fill(hit.x(), hit.y(), hit.x() + hit.w(), hit.y() + hit.h(), NpcUiTheme.PANEL_LIGHT);
        graphics.outline(hit.x(), hit.y(), hit.w(), hit.h(), hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
        graphics.centeredText(font, Component.literal(label), hit.x() + hit.w() / 2, hit.y() + 3, hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT);
    }

    /** The live 3D preview with the NPC's name beneath. */
    private void drawPreview(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The preview box reserves 14 pixels at the bottom for the name line.
        int x = previewX();
        int top = bodyTop() + 2;
        int bottom = bodyBottom() - 2 - 14;
        graphics.fill(x, top, x + PREVIEW_W - 6, bottom + 14, NpcUiTheme.PANEL_INSET);
        graphics.outline(x, top, PREVIEW_W - 6, bottom + 14 - top, NpcUiTheme.BORDER_DIM);
        // A mob disguise shows the mob instead of the player model.
        LivingEntity shown3d = previewMob != null ? previewMob : preview;
        if (shown3d != null) {
            // Scale is fitted to the larger of height and width times 1.2. A model 1.8 tall in a
            // 192-pixel area gets 192 / 1.8 * 0.85 ≈ 90, clamped to 6..200.
            float extent = Math.max(shown3d.getBbHeight(), shown3d.getBbWidth() * 1.2f);
            int size = (int) Mth.clamp((bottom - top - 8) / Math.max(0.4f, extent) * 0.85f, 6f, 200f);
            // Passing the box's centre as the mouse position keeps the model facing forward.
            float centreX = (x + 2 + x + PREVIEW_W - 8) / 2f;
            float centreY = (top + 2 + bottom) / 2f;
            InventoryScreen.extractEntityInInventoryFollowsMouse(graphics,
                    x + 2, top + 2, x + PREVIEW_W - 8, bottom,
                    size, 0.0625f, centreX, centreY, shown3d);
        }
        // Name and colour come from the unsaved values; an invalid colour draws white.
        Component name = Component.literal(textAt("name", data.template()));
        String color = textAt("appearance.name_color", "#FFFFFF");
        int rgb = color.matches("#[0-9a-fA-F]{6}") ? Integer.parseInt(color.substring(1), 16) : 0xFFFFFF;
        String shown = font.plainSubstrByWidth(name.getString(), PREVIEW_W - 12);
        graphics.text(font, shown, x + (PREVIEW_W - 6 - font.width(shown)) / 2,
                bottom + 2, 0xFF000000 | rgb, true);
    }
}

/*
 * Edits one quest held in memory as a Gson object and sends the whole object to the server when
 * saved. The outliner on the left sets `section`, and that string decides what init builds and
 * what extractRenderState draws. "details" gets edit boxes plus clickable chips. "requires",
 * "rewards" and each "stage:N" get a JsonRows grid bound to one array of the quest, and "choose"
 * draws nine item slots handled by raw clicks. Every editor writes straight into `quest` and calls
 * changed(), which enables Save and makes Back ask for a second press. Selecting a part or
 * scrolling rebuilds the widgets.
 */
package com.welsaren.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.welsaren.network.ContentPayloads;
import com.welsaren.network.NpcNetworking;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The quest builder: an outliner of the quest's parts on the left (Details, Requires, one line per
 * stage, Rewards, Pick-one reward), the selected part's editor on the right.
 */
public class QuestBuilderScreen extends Screen implements ClientContent.Listener, JsonRows.Host {
    // -------------------------------------------------------------- layout

    private static final int TOOLBAR_H = 24;
    /**
     * Height of the bottom status bar; clipBottom and the click filter in mouseClicked both keep
     * content out of it.
     */
    private static final int STATUS_H = 14;
    /**
     * Width of the outliner column. Clicks with x below it go to the outliner, and the main column
     * starts 14 px to its right.
     */
    private static final int SIDE_W = 150;
    /**
     * Height of one field frame, chip or outliner line. Detail rows are spaced ROW + 4 = 20 px
     * apart.
     */
    private static final int ROW = 16;
    /**
     * Height of a toolbar button. Outliner lines use it plus one pixel as their hit and highlight
     * height.
     */
    private static final int BUTTON_H = 14;
    /**
     * Width kept for labels on the details page; boxes and chips start at mainX() + LABEL_W.
     */
    private static final int LABEL_W = 120;
    /** Stages per quest. */
    private static final int MAX_STAGES = 16;

    /** Size of a pick-one reward slot. */
    private static final int SLOT = 18;
    /**
     * Window for the two-step confirmations (Back with unsaved changes, a stage's ✖). After 3000
     * ms the arm lapses and the next press only arms again.
     */
    private static final long CONFIRM_MS = 3_000L;

    // -------------------------------------------------------------- kinds

    private static final List<JsonRows.Kind> OBJECTIVES = List.of(
        new JsonRows.Kind("talk", "Talk to an NPC", List.of(
            JsonRows.Field.of('N', "npc", "NPC"),
            JsonRows.Field.text("text", "journal text (optional)"))),
        new JsonRows.Kind("kill", "Kill mobs", List.of(
            new JsonRows.Field("entity", "mob", 'E', List.of(), ""),
            JsonRows.Field.whole("count", "how many", "1"),
            JsonRows.Field.text("text", "journal text (optional)")), "entity"),
        new JsonRows.Kind("kill", "Kill faction members", List.of(
            new JsonRows.Field("faction", "faction", 'F', List.of(), ""),
            JsonRows.Field.whole("count", "how many", "1"),
            JsonRows.Field.text("text", "journal text (optional)")), "faction"),
        new JsonRows.Kind("kill", "Kill NPCs", List.of(
            new JsonRows.Field("npc", "NPC", 'N', List.of(), ""),
            JsonRows.Field.whole("count", "how many", "1"),
            JsonRows.Field.text("text", "journal text (optional)")), "npc"),
        new JsonRows.Kind("collect", "Collect items", List.of(
            JsonRows.Field.of('i', "item", "item"),
            JsonRows.Field.whole("count", "how many", "1"),
            JsonRows.Field.text("text", "journal text (optional)"))),
        new JsonRows.Kind("deliver", "Bring items to an NPC", List.of(
            JsonRows.Field.of('i', "item", "item"),
            JsonRows.Field.whole("count", "how many", "1"),
            JsonRows.Field.of('N', "npc", "NPC"),
            JsonRows.Field.text("text", "journal text (optional)"))),
        new JsonRows.Kind("reach", "Go to a place", List.of(
            JsonRows.Field.of('P', "pos", "place"),
            JsonRows.Field.number("radius", "within (blocks)", "5"),
            JsonRows.Field.text("text", "journal text (optional)"))),
        new JsonRows.Kind("custom", "Ticked by dialogue", List.of(
            JsonRows.Field.text("id", "objective id"),
            JsonRows.Field.whole("count", "how many", "1"),
            JsonRows.Field.text("text", "journal text (optional)"))));

    /**
     * Reward kinds for the Rewards part. rowsInit recognises this list by reference (kinds ==
     * REWARDS) to choose the "+ Add reward" label, the number argument 12 and the "reward" help
     * group, so it must stay this one shared constant.
     */
    private static final List<JsonRows.Kind> REWARDS = List.of(
        new JsonRows.Kind("item", "Item", List.of(
            JsonRows.Field.of('I', "item", "item"))),
        new JsonRows.Kind("xp", "Experience", List.of(
            JsonRows.Field.whole("amount", "amount", "10"),
            new JsonRows.Field("levels", "levels, not points", 'b', List.of(), "false"))),
        new JsonRows.Kind("reputation", "Reputation", List.of(
            JsonRows.Field.of('F', "faction", "faction"),
            JsonRows.Field.whole("amount", "± amount", "5"))),
        new JsonRows.Kind("join_faction", "Join faction", List.of(
            JsonRows.Field.of('F', "faction", "faction"))),
        new JsonRows.Kind("set_flag", "Set flag", List.of(
            JsonRows.Field.text("flag", "flag"),
            JsonRows.Field.toggle("value", "on"))),
        new JsonRows.Kind("start_quest", "Start next quest", List.of(
            JsonRows.Field.of('Q', "quest", "quest"))),
        new JsonRows.Kind("command", "Run command", List.of(
            JsonRows.Field.text("command", "command ({player} = name)"))));

    /** Conditions a player must meet to get the quest. */
    static final List<JsonRows.Kind> CONDITIONS = List.of(
        new JsonRows.Kind("quest", "Quest state", List.of(
            JsonRows.Field.of('Q', "quest", "quest"),
            JsonRows.Field.choice("state", "state", "completed", "active", "not_started", "can_start"))),
        new JsonRows.Kind("flag", "Has flag", List.of(
            JsonRows.Field.text("flag", "flag"),
            JsonRows.Field.toggle("value", "set"))),
        new JsonRows.Kind("has_item", "Carries item", List.of(
            JsonRows.Field.of('i', "item", "item"),
            JsonRows.Field.whole("count", "how many", "1"))),
        new JsonRows.Kind("faction_member", "In faction", List.of(
            JsonRows.Field.of('F', "faction", "faction"),
            JsonRows.Field.toggle("value", "member"))),
        new JsonRows.Kind("reputation", "Reputation", List.of(
            JsonRows.Field.of('F', "faction", "faction"),
            JsonRows.Field.whole("min", "at least", "0"))),
        new JsonRows.Kind("standing", "Standing", List.of(
            JsonRows.Field.of('F', "faction", "faction"),
            JsonRows.Field.text("at_least", "at least (tier name)"))),
        new JsonRows.Kind("can_join_faction", "Can join faction", List.of(
            JsonRows.Field.of('F', "faction", "faction"))),
        new JsonRows.Kind("is_companion", "Is companion", List.of(
            JsonRows.Field.toggle("value", "yes"))),
        new JsonRows.Kind("chance", "Chance", List.of(
            JsonRows.Field.chance("chance", "0–1"))),
        new JsonRows.Kind("can_edit", "Builders only", List.of()));

    // -------------------------------------------------------------- state

    private final Screen parent;
    /** Called with the saved quest's id, for the caller to link back. */
    private final @Nullable Consumer<String> onSaved;

    /**
     * Empty while the quest has never been saved. That makes Save read "Create quest", sends the
     * title as the id with the create flag, and shows "(new)" in the title bar; contentSaved
     * replaces it.
     */
    private String questId;
    /**
     * The live model. Every editor mutates it directly, and save sends its toString().
     */
    private JsonObject quest;
    /**
     * Set by changed() and by create(), cleared only in contentSaved. It enables the Save button
     * and makes Back need confirming.
     */
    private boolean dirty;

    /** Exactly one of these is "selected" at a time - the outliner's whole job. */
    private String section = "details";
    /**
     * Pixels the main column is scrolled up. It is subtracted in mainTop(), so every row, box and
     * slot moves together; select() resets it to 0.
     */
    private int mainScroll;
    /**
     * Util.getMillis() time of the first Back press with unsaved changes, or -1 when not armed.
     * changed() clears it, so an edit made after the warning needs two presses again.
     */
    private long discardArmedAt = -1L;
    /**
     * Same scheme for deleting a stage; select() clears it, so changing part cancels a pending
     * delete.
     */
    private long deleteStageArmedAt = -1L;
    /** The stage whose delete is armed. */
    private int deleteStageArmedIndex = -1;

    /**
     * Status bar message. When it is empty, the bar shows a grey hint line fitted to the width
     * instead.
     */
    private Component status = Component.empty();
    private int statusColor = NpcUiTheme.BORDER_DIM;
    /** The active part's editor grid, created only by parts that have one. */
    private @Nullable JsonRows active;
    /** Which kind list [active] was built for - rebuilt when the selection moves to another. */
    private @Nullable List<JsonRows.Kind> activeKinds;

    /**
     * Private: create and edit are the two ways in, and both open the screen themselves.
     */
    private QuestBuilderScreen(Screen parent, String questId, JsonObject quest,
            @Nullable Consumer<String> onSaved) {
        super(Component.literal("Quest builder"));
        this.parent = parent;
        this.questId = questId;
        this.quest = quest;
        this.onSaved = onSaved;
    }

    /** A blank quest, optionally pre-pointed at the NPC that opened it. */
    public static void create(Screen parent, String giver, @Nullable Consumer<String> onSaved) {
        // Seeds a quest that already passes save's checks. It has the title "New quest" and one
        // stage holding a talk objective whose npc is the giver (an empty string when no giver is
        // passed).
        JsonObject q = new JsonObject();
        q.addProperty("title", "New quest");
        q.addProperty("description", "");
        // The giver key is stored only when non-empty; clickDetails likewise removes the key
        // rather than storing "".
        if (!giver.isEmpty()) q.addProperty("giver", giver);

        JsonArray stages = new JsonArray();
        JsonObject stage = new JsonObject();
        stage.addProperty("text", "");
        JsonArray objectives = new JsonArray();
        JsonObject talk = new JsonObject();
        talk.addProperty("type", "talk");
        talk.addProperty("npc", giver);
        objectives.add(talk);
        stage.add("objectives", objectives);
        stages.add(stage);
        q.add("stages", stages);
        q.add("rewards", new JsonArray());

        // An empty id marks the quest as new. dirty is set so Back warns even if nothing is typed
        // before leaving.
        QuestBuilderScreen screen = new QuestBuilderScreen(parent, "", q, onSaved);
        screen.dirty = true;
        screen.status = Component.literal("A new quest. Give it a title, objectives and rewards, then Save.");
        screen.statusColor = NpcUiTheme.ACCENT;
        Minecraft.getInstance().gui.setScreen(screen);
    }

    /**
     * Asks ClientContent for the quest's raw JSON and opens the builder only when the reply comes
     * in; nothing opens until then.
     */
    public static void edit(Screen parent, String questId, @Nullable Consumer<String> onSaved) {
        ClientContent.request("quest", questId, raw -> {
            Minecraft mc = Minecraft.getInstance();
            // If the player has moved to another screen while waiting, the reply is dropped
            // instead of pulling them away.
            if (mc.gui.screen() != parent) return;
            JsonObject q;
            // Malformed text and a top-level value that is not an object both end as null, and the
            // open is skipped without a message.
            try {
                JsonElement e = JsonParser.parseString(raw);
                q = e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (Exception ex) { q = null; }
            if (q == null) return;
            mc.gui.setScreen(new QuestBuilderScreen(parent, questId, q, onSaved));
        });
    }

    // ---------------------------------------------------------- the model

    private JsonArray stages() {
        // Repairs the model as a side effect: a missing or non-array "stages" is replaced by an
        // empty array, so callers can index and add without null checks.
        if (!quest.has("stages") || !quest.get("stages").isJsonArray()) {
            quest.add("stages", new JsonArray());
        }
        return quest.getAsJsonArray("stages");
    }

    private JsonObject stage(int index) {
        // Throws if the index is out of range or the element is not an object; init checks the
        // range before calling it.
        return stages().get(index).getAsJsonObject();
    }

    private JsonArray array(JsonObject o, String key) {
        // Same lazy creation for any key. Because sideEntries calls it for "requires", "rewards"
        // and "choose_one" every frame, those empty arrays end up in the quest and in what save
        // sends.
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        // A missing or non-primitive value (object, array, null) gives the fallback; a number
        // primitive comes back as its text.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    private boolean bool(String key, boolean fallback) {
        JsonElement e = quest.get(key);
        // Reads a top-level quest flag; a missing or non-primitive value gives the fallback.
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : fallback;
    }

    private int stageIndex() {
        // "stage:3" gives 3, and any other section gives -1. Stage sections are built only from
        // loop indices, so the suffix is always digits.
        return section.startsWith("stage:") ? Integer.parseInt(section.substring(6)) : -1;
    }

    // ------------------------------------------------------------- JsonRows.Host

    @Override public void changed() { dirty = true; discardArmedAt = -1L; }
    /**
     * Host callbacks let JsonRows reach this screen's font, widget list, rebuild and help layer.
     */
    @Override public Font font() { return font; }
    @Override public Screen screen() { return this; }
    @Override public void addBox(EditBox box) { addRenderableWidget(box); }
    @Override public void rebuild() { rebuildWidgets(); }

    /**
     * Item stacks need registry-aware ops to encode and decode, so these are built from the
     * current client level's registry access.
     */
    @Override
    public DynamicOps<JsonElement> ops() {
        return minecraft.level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
    }

    /**
     * One help overlay for the screen. It sees clicks and Escape first, and collects hotspots each
     * frame between begin() and render().
     */
    private final HelpLayer help = new HelpLayer();
    @Override public HelpLayer help() { return help; }

    // ------------------------------------------------------------ geometry

    @Override public int clipTop() { return TOOLBAR_H + 2; }
    /**
     * Lower edge for drawn rows, just above the status bar. Together with clipTop, anything
     * scrolled outside is hidden, not drawn.
     */
    @Override public int clipBottom() { return height - STATUS_H - 2; }

    /**
     * 164 with SIDE_W at 150.
     */
    private int mainX() { return SIDE_W + 14; }
    /**
     * Capped at 460. For example, a 500-wide window gives 500 - 164 - 12 = 324.
     */
    private int mainW() { return Math.min(width - mainX() - 12, 460); }
    /**
     * 32 at scroll 0; scrolling one notch (18 px) moves it to 14.
     */
    private int mainTop() { return TOOLBAR_H + 8 - mainScroll; }

    /**
     * At scroll 0, row 2 (the giver chip) is at 32 + 2 × 20 = 72.
     */
    private int detailRowY(int row) { return mainTop() + row * (ROW + 4); }
    /**
     * Slots sit one row plus 6 px under the pick-one header: 32 + 16 + 6 = 54 at scroll 0.
     */
    private int slotsY() { return mainTop() + ROW + 6; }

    // ------------------------------------------------------------ the UI

    @Override
    protected void init() {
        // Called when the screen opens and on every rebuildWidgets. It builds only the current
        // part's widgets, so switching part drops the previous part's edit boxes.
        int x = mainX();
        int w = mainW();
        switch (section) {
            case "details" -> {
                editBox(x + LABEL_W, detailRowY(0), w - LABEL_W, str(quest, "title", ""),
                    "Quest title", s -> { quest.addProperty("title", s); changed(); });
                // The description box sits on row 1; rows 2 and 3 hold the chips handled by
                // clickDetails and drawn by drawDetails.
                editBox(x + LABEL_W, detailRowY(1), w - LABEL_W, str(quest, "description", ""),
                    "What the journal says", s -> { quest.addProperty("description", s); changed(); });
                // row 2 is the giver chip, drawn and clicked in the custom paths below
                // row 3 is the repeatable chip, same
                editBox(x + LABEL_W, detailRowY(4), 60,
                    String.valueOf(quest.has("cooldown_minutes") ? quest.get("cooldown_minutes").getAsInt() : 0),
                    "0", s -> {
                    // Row 4 takes the wait in minutes as text and turns each change into a stored
                    // number.
                    try {
                        // Blank counts as 0, and input is clamped to 0..525600, so "-5" ends as 0.
                        // Text such as "abc" throws, and the stored value stays as it was.
                        int v = s.isBlank() ? 0 : Mth.clamp(Integer.parseInt(s.trim()), 0, 525_600);
                        // Zero removes the key, so a quest without a wait carries no
                        // cooldown_minutes at all.
                        if (v == 0) quest.remove("cooldown_minutes");
                        else quest.addProperty("cooldown_minutes", v);
                        changed();
                    } catch (NumberFormatException ignored) { /* mid-typing */ }
                });
            }
            case "requires" -> rowsInit(CONDITIONS);
            case "rewards" -> rowsInit(REWARDS);
            // The pick-one part has no widgets; its nine slots are drawn in drawChoose and clicked
            // through clickChoose.
            case "choose" -> { /* drawn fields only - clicks are paths below */ }
            default -> {
                int index = stageIndex();
                // A section whose stage no longer exists falls back to details and re-runs init so
                // something valid is built.
                if (index >= 0 && index < stages().size()) {
                    JsonObject stage = stage(index);
                    // Placed at mainTop() + 14, where the render pass draws the matching frame and
                    // help spot.
                    editBox(x, mainTop() + 14, w, str(stage, "text", ""),
                        "What to do now (optional, shown above the objectives)",
                        s -> { if (s.isBlank()) stage.remove("text"); else stage.addProperty("text", s); changed(); });
                    rowsInit(OBJECTIVES);
                } else { section = "details"; init(); return; }
            }
        }
    }

    /** The active part's editor grid - created again only when the kind list changes. */
    private void rowsInit(List<JsonRows.Kind> kinds) {
        // The grid object is kept while the kind list stays the same. Moving from stage 1 to stage
        // 2 reuses it (both use OBJECTIVES), and only setSource below rebinds it to the new
        // stage's array.
        if (active == null || activeKinds != kinds) {
            String add = kinds == OBJECTIVES ? "+ Add objective"
                : kinds == REWARDS ? "+ Add reward" : "+ Add condition";
            active = new JsonRows(this, kinds, add, kinds == OBJECTIVES ? 16 : 12);
            active.setHelpGroup(kinds == OBJECTIVES ? "objective"
                : kinds == REWARDS ? "reward" : "condition");
            activeKinds = kinds;
        }
        // The source is set again on every init so the grid always edits the array of the current
        // part.
        active.setSource(rowsSource());
        // rowsTop() already includes the scroll offset, so the grid scrolls with the rest of the
        // column.
        active.layout(mainX(), rowsTop(), mainW());
        active.init();
    }

    /** The array the active part edits. */
    private Supplier<JsonArray> rowsSource() {
        // Each supplier looks the array up when called, not once. The stage branch reads
        // stageIndex() at call time, so it assumes the section is a stage while the grid is in
        // use.
        return switch (section) {
            case "requires" -> () -> array(quest, "requires");
            case "rewards" -> () -> array(quest, "rewards");
            default -> () -> array(stage(stageIndex()), "objectives");
        };
    }

    /** Rows start under their own head: the objectives header below the stage's text field. */
    private int rowsTop() {
        // In a stage, the stage label (+2), text box (+14 to +30) and objectives header (+38) come
        // first, so rows start at +50. The other parts have only one header line.
        return section.startsWith("stage:") ? mainTop() + 50 : mainTop() + ROW;
    }

    private boolean showsRows() {
        // The parts that own a JsonRows grid: only these receive grid clicks, grid drawing and
        // column scrolling.
        return section.equals("requires") || section.equals("rewards") || section.startsWith("stage:");
    }

    private void editBox(int bx, int by, int bw, String value, String hint, Consumer<String> responder) {
        // The text sits 3 px in and 4 px down inside a 16-px frame that is drawn separately by
        // frame().
        EditBox box = new EditBox(font, bx + 3, by + 4, bw - 6, 10, Component.empty());
        box.setBordered(false);
        // Caps typed text at 512 characters per box.
        box.setMaxLength(512);
        box.setTextColor(NpcUiTheme.TEXT);
        box.setHint(Component.literal(hint).withColor(0xFF6E6578));
        // The value is set before the responder, so filling in the stored value is not seen as an
        // edit and does not mark the quest dirty.
        box.setValue(value);
        box.setResponder(responder);
        // Rows scrolled past the clip edges are hidden, not removed, so they come back on the next
        // rebuild.
        box.visible = by >= clipTop() && by + ROW <= clipBottom();
        addRenderableWidget(box);
    }
    /** One outliner line. */
    private record Entry(String section, String label, int y) { }

    /**
     * Recomputed on every frame and click so counts and positions follow the model. Lines step ROW
     * + 2 apart, with an extra ROW + 8 gap after each group: Details 32, Requires 50, Stage 1 at
     * 74, Stage 2 at 92.
     */
    private List<Entry> sideEntries() {
        List<Entry> list = new ArrayList<>();
        int y = TOOLBAR_H + 8;
        list.add(new Entry("details", "Details", y));
        y += ROW + 2;
        JsonArray requires = array(quest, "requires");
        list.add(new Entry("requires", "Who can get it (" + requires.size() + ")", y));
        y += ROW + 8;

        for (int i = 0; i < stages().size(); i++) {
            list.add(new Entry("stage:" + i,
                "Stage " + (i + 1) + " (" + array(stage(i), "objectives").size() + ")", y));
            y += ROW + 2;
        }
        // "addstage" is not a real section; mouseClicked intercepts it before select() is called.
        list.add(new Entry("addstage", "+ Add stage", y));
        y += ROW + 8;

        list.add(new Entry("rewards", "Rewards (" + array(quest, "rewards").size() + ")", y));
        y += ROW + 2;
        list.add(new Entry("choose", "Pick-one reward (" + array(quest, "choose_one").size() + ")", y));
        return list;
    }

    // -------------------------------------------------------------- toolbar

    private record Button(int x, int y, int w, String label, boolean enabled, Runnable action) {
        /**
         * A disabled button never reports a hit, so Save cannot be clicked while there are no
         * changes.
         */
        boolean contains(double mx, double my) { return enabled && mx >= x && mx < x + w && my >= y && my < y + BUTTON_H; }
    }

    /**
     * Rebuilt on each frame and click because the labels, and so the widths, change. Back is
     * rightmost, and Save sits 5 px to its left.
     */
    private List<Button> toolbar() {
        List<Button> list = new ArrayList<>();
        int right = width - 6;
        // While armed, Back reads "Discard changes?" for up to CONFIRM_MS.
        String back = discardArmed() ? "Discard changes?" : "Back";
        int bw = font.width(back) + 14;
        list.add(new Button(right - bw, 5, bw, back, true, this::tryBack));
        String save = questId.isEmpty() ? "Create quest" : "Save";
        int sw = font.width(save) + 18;
        list.add(new Button(right - bw - 5 - sw, 5, sw, save, dirty, this::save));
        return list;
    }

    private boolean discardArmed() {
        return discardArmedAt >= 0L && Util.getMillis() - discardArmedAt < CONFIRM_MS;
    }

    // ------------------------------------------------------------ save / back

    private void save() {
        String title = str(quest, "title", "").trim();
        if (title.isEmpty()) { showResult(false, "Give the quest a title first."); return; }
        for (int i = 0; i < stages().size(); i++) {
            if (array(stage(i), "objectives").isEmpty()) {
                showResult(false, "Stage " + (i + 1) + " needs at least one objective.");
                return;
            }
        }
        // A new quest sends its title as the id with the create flag set; an existing one sends
        // its stored id. The outcome comes back later through contentSaved or showResult.
        NpcNetworking.sendToServer(new ContentPayloads.Save("quest",
            questId.isEmpty() ? title : questId, quest.toString(), questId.isEmpty()));
        // Shown until the server's answer replaces it.
        status = Component.literal("Saving…");
        statusColor = NpcUiTheme.BORDER_DIM;
    }

    private void tryBack() {
        // The first press with unsaved changes only arms; a second press within CONFIRM_MS leaves.
        // With no changes it leaves at once.
        if (dirty && !discardArmed()) {
            discardArmedAt = Util.getMillis();
            showResult(false, "Unsaved changes. Press Back again to throw them away.");
            // Overrides the red that showResult just set with amber, marking a warning rather than
            // a failure.
            statusColor = 0xFFE0A048;
            return;
        }
        minecraft.gui.setScreen(parent);
    }

    /**
     * Escape and other close requests go through tryBack, so they warn about unsaved changes as
     * well.
     */
    @Override public void onClose() { tryBack(); }

    @Override
    public void showResult(boolean ok, String message) {
        status = Component.literal(message);
        statusColor = ok ? 0xFF7FD36A : 0xFFE04848;
    }

    @Override
    public void contentSaved(String kind, String id) {
        // Other content kinds are ignored. Storing the id makes later saves update this quest
        // instead of creating another.
        if (!kind.equals("quest")) return;
        questId = id;
        dirty = false;
        if (onSaved != null) onSaved.accept(id);
    }

    // -------------------------------------------------------------- input

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds: the right and bottom edges are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Checked in order: help layer, toolbar buttons, swallowing the bars, outliner, then the
     * current part's own handlers, and last super so edit boxes get focus.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        boolean right = event.button() == 1;

        if (help.click(mx, my)) return true;
        for (Button b : toolbar()) if (b.contains(mx, my)) { b.action().run(); return true; }
        // Clicks on the toolbar or status bar that miss a button are consumed here, so they never
        // reach the widgets beneath.
        if (my < TOOLBAR_H || my >= height - STATUS_H) return true;

        if (mx < SIDE_W) {
            for (Entry e : sideEntries()) {
                if (!inside(mx, my, 6, e.y(), SIDE_W - 12, BUTTON_H + 1)) continue;
                // The rightmost 20 px of a stage line is the ✖ hit area, tested before selection.
                // It reacts even when ✖ is not drawn, and deleteStage then refuses with a message.
                if (e.section().startsWith("stage:") && mx >= SIDE_W - 20) {
                    deleteStage(Integer.parseInt(e.section().substring(6)));
                    return true;
                }
                if (e.section().equals("addstage")) {
                    // Capped at MAX_STAGES; at the cap the click does nothing. The new stage
                    // starts with no objectives and is selected at once.
                    if (stages().size() < MAX_STAGES) {
                        JsonObject stage = new JsonObject();
                        stage.add("objectives", new JsonArray());
                        stages().add(stage);
                        changed();
                        select("stage:" + (stages().size() - 1));
                    }
                    return true;
                }
                select(e.section());
                return true;
            }
            // Clicks in the outliner's gaps are swallowed rather than passed to widgets.
            return true;
        }

        if (section.equals("details") && clickDetails(mx, my)) return true;
        if (section.equals("choose") && clickChoose(mx, my, right)) return true;
        // The grid gets the raw button number so it can tell right-clicks itself.
        if (showsRows() && active != null && active.click(mx, my, event.button())) return true;
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Resets the scroll and any pending stage delete. rebuildWidgets re-runs init for the new
     * part.
     */
    private void select(String next) {
        section = next;
        mainScroll = 0;
        deleteStageArmedAt = -1L;
        rebuildWidgets();
    }

    private void deleteStage(int index) {
        // The last stage can never be removed.
        if (stages().size() <= 1) { showResult(false, "A quest needs at least one stage."); return; }
        // Deletes only on a second click on the same stage within CONFIRM_MS. Clicking another
        // stage's ✖ re-arms for that one instead.
        if (deleteStageArmedAt >= 0L && Util.getMillis() - deleteStageArmedAt < CONFIRM_MS && deleteStageArmedIndex == index) {
            stages().remove(index);
            changed();
            deleteStageArmedAt = -1L;
            // Removal shifts the later indices, so the selection moves to details rather than keep
            // a section that now points at another or missing stage.
            select("details");
        } else {
            deleteStageArmedAt = Util.getMillis();
            deleteStageArmedIndex = index;
            showResult(false, "Click ✖ again to delete stage " + (index + 1) + ".");
            statusColor = 0xFFE0A048;
        }
    }

    // ---------------------------------------------------------- the details

    private boolean clickDetails(double mx, double my) {
        // Row 2 opens the giver picker, row 3 toggles repeatable and row 5 toggles abandonable.
        // Row 4 is the cooldown edit box, left to super.
        int x = mainX() + LABEL_W;
        int w = mainW() - LABEL_W;
        if (inside(mx, my, x, detailRowY(2), w, ROW)) {
            Minecraft.getInstance().gui.setScreen(PickListScreen.single(
                this, "Who gives this quest?",
                PickListScreen.fromIndex(ClientContent.npcs()), str(quest, "giver", ""), "Nobody", null,
                id -> {
                    // Choosing "Nobody" yields an empty id, which removes the key.
                    if (id.isEmpty()) quest.remove("giver");
                    else quest.addProperty("giver", id);
                    changed();
                }));
            return true;
        }
        if (inside(mx, my, x, detailRowY(3), w, ROW)) {
            // Toggles write an explicit boolean. With the defaults used, the first click on a
            // missing repeatable stores true.
            quest.addProperty("repeatable", !bool("repeatable", false));
            changed();
            return true;
        }
        if (inside(mx, my, x, detailRowY(5), w, ROW)) {
            // abandonable defaults to true, so the first click on a missing key stores false.
            quest.addProperty("abandonable", !bool("abandonable", true));
            changed();
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------- pick-one

    /**
     * The pick-one rewards as a row of nine slots: click to pick, right-click to clear, scroll for
     * the amount.
     */
    private int slotX(int i) { return mainX() + i * (SLOT + 4); }

    /**
     * Nine slots are always clickable, whatever the array size. Right-click removes only a filled
     * slot. A left-click past the end appends instead of filling that position, so items stay
     * packed from slot 0.
     */
    private boolean clickChoose(double mx, double my, boolean right) {
        JsonArray items = array(quest, "choose_one");
        for (int i = 0; i < 9; i++) {
            if (!inside(mx, my, slotX(i), slotsY(), SLOT, SLOT)) continue;
            int index = i;
            if (right) {
                if (index < items.size()) { items.remove(index); changed(); }
                return true;
            }
            Minecraft.getInstance().gui.setScreen(
                new ItemPickerScreen(this, Component.literal("Pick-one reward"), stack -> {
                    // Looked up again because the picker answers later, after this screen has been
                    // rebuilt.
                    JsonArray now = array(quest, "choose_one");
                    // An empty pick clears the slot if it exists. A stack that fails to encode
                    // changes nothing, although changed() still marks the quest dirty.
                    if (stack.isEmpty()) { if (index < now.size()) now.remove(index); }
                    else ItemStack.CODEC.encodeStart(ops(), stack).result()
                        .ifPresent(json -> { if (index < now.size()) now.set(index, json); else now.add(json); });
                    changed();
                }));
            return true;
        }
        return false;
    }

    private ItemStack chooseStack(int index) {
        JsonArray items = array(quest, "choose_one");
        if (index >= items.size()) return ItemStack.EMPTY;
        // OPTIONAL_CODEC accepts empty stacks, and any parse failure also comes back as EMPTY.
        return ItemStack.OPTIONAL_CODEC.parse(ops(), items.get(index)).result().orElse(ItemStack.EMPTY);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Over a filled pick-one slot, scrolling changes that item's count instead of scrolling
        // the page.
        if (section.equals("choose")) {
            JsonArray items = array(quest, "choose_one");
            for (int i = 0; i < 9 && i < items.size(); i++) {
                if (!inside(x, y, slotX(i), slotsY(), SLOT, SLOT)) continue;
                ItemStack stack = chooseStack(i);
                int step = minecraft.hasShiftDown() ? 8 : 1;
                // Each notch counts once whatever its size, in steps of 8 with Shift held. The
                // result is clamped to 1..max stack size: a count of 3 shift-scrolled down gives 3
                // - 8 = -5, clamped to 1.
                stack.setCount(Mth.clamp(stack.getCount() + (int) Math.signum(scrollY) * step, 1, stack.getMaxStackSize()));
                int index = i;
                ItemStack.CODEC.encodeStart(ops(), stack).result().ifPresent(j -> items.set(index, j));
                changed();
                return true;
            }
        }
        // one scroll offset for the whole main column
        if (x >= SIDE_W && showsRows() && active != null) {
            // The unscrolled grid top, plus the grid height, plus 20 px padding. For example, a
            // top of 82 and a grid of 400 give 502; in a window 300 high, max = 502 - 286 = 216.
            int content = rowsTop() + mainScroll + active.height() + 20;
            int max = Math.max(0, content - (height - STATUS_H));
            mainScroll = Mth.clamp(mainScroll - (int) Math.signum(scrollY) * 18, 0, max);
            // Rebuilt so edit boxes and grid widgets move to the new offset; the details and
            // pick-one parts never scroll.
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    // ------------------------------------------------------------- keyboard

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape goes to the help layer first.
        if (event.isEscape() && help.escape()) return true;
        // Left to Screen otherwise, whose Escape handling reaches onClose and so tryBack.
        return super.keyPressed(event);
    }

    /**
     * The world keeps running while the builder is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    // ----------------------------------------------------------- rendering

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Paint order is background, outliner, main column, toolbar, status, then super's widgets,
        // then the help overlay last so it sits above everything.
        help.begin();
        graphics.fill(0, 0, width, height, 0xF00C0614);
        graphics.fill(0, TOOLBAR_H, SIDE_W, height - STATUS_H, NpcUiTheme.PANEL);
        graphics.fill(SIDE_W, TOOLBAR_H, SIDE_W + 1, height - STATUS_H, NpcUiTheme.BORDER);

        // ---- the outliner
        boolean deleteArmed = deleteStageArmedAt >= 0L && Util.getMillis() - deleteStageArmedAt < CONFIRM_MS;
        for (Entry e : sideEntries()) {
            boolean selected = e.section().equals(section);
            boolean hover = inside(mouseX, mouseY, 6, e.y(), SIDE_W - 12, BUTTON_H + 1);
            if (selected || hover) {
                graphics.fill(6, e.y(), SIDE_W - 6, e.y() + BUTTON_H + 1, NpcUiTheme.PANEL_INSET);
                graphics.outline(6, e.y(), SIDE_W - 12, BUTTON_H + 1, selected ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
            }
            // "+ Add stage" turns grey once MAX_STAGES is reached, matching the click that no
            // longer adds one.
            int color = e.section().equals("addstage") ? (stages().size() < MAX_STAGES ? NpcUiTheme.ACCENT : 0xFF6E6578)
                : selected ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT;
            // Labels are cut 34 px short of the column width to leave room for the ✖.
            graphics.text(font, font.plainSubstrByWidth(e.label(), SIDE_W - 34), 12, e.y() + 4, color, false);
            // All stage lines share one help page.
            String sectionKey = e.section().startsWith("stage:") ? "stage" : e.section();
            help.spot(6, e.y(), SIDE_W - 12, BUTTON_H + 1, "quest.section." + sectionKey);
            // ✖ is drawn only while more than one stage exists. It turns amber on every stage
            // while any delete is armed, not only on the armed stage.
            if (e.section().startsWith("stage:") && stages().size() > 1) {
                boolean overX = inside(mouseX, mouseY, SIDE_W - 20, e.y(), 14, BUTTON_H + 1);
                graphics.text(font, "✖", SIDE_W - 17, e.y() + 4,
                    overX ? 0xFFE04848 : deleteArmed ? 0xFFE0A048 : 0xFF6E6578, false);
            }
        }

        // ---- the main column
        int x = mainX();
        int w = mainW();
        switch (section) {
            case "details" -> drawDetails(graphics, x, w, mouseX, mouseY);
            case "requires" -> label(graphics, "Players can only get this quest if all of these are true:", x, mainTop() + 2);
            case "rewards" -> label(graphics, "When the quest is done, the player gets:", x, mainTop() + 2);
            case "choose" -> drawChoose(graphics, x, mouseX, mouseY);
            default -> {
                int index = stageIndex();
                // The last stage gets a note, because finishing it completes the quest.
                label(graphics, "Stage " + (index + 1) + " of " + stages().size()
                    + (index == stages().size() - 1 ? " (finishing it completes the quest)" : ""), x, mainTop() + 2);
                frame(graphics, x, mainTop() + 14, w);
                // The help spot is added only while the box is not scrolled above the clip line.
                if (mainTop() + 14 >= clipTop()) help.spot(x, mainTop() + 14, w, ROW, "quest.stage_text");
                label(graphics, "Objectives (all must be done to reach the next stage):", x,
                    mainTop() + 38);
            }
        }
        // The grid draws after the headers so its rows lie over the column background.
        if (showsRows() && active != null) active.draw(graphics, mouseX, mouseY);

        // ---- toolbar
        graphics.fill(0, 0, width, TOOLBAR_H, NpcUiTheme.PANEL);
        graphics.fill(0, TOOLBAR_H - 1, width, TOOLBAR_H, NpcUiTheme.BORDER);
        // New quests show "(new)"; saved ones show their id.
        String title = "Quest: " + str(quest, "title", "") + (questId.isEmpty() ? "  (new)" : "  (" + questId + ")");
        graphics.text(font, font.plainSubstrByWidth(title, width - 200), 8, 8, NpcUiTheme.ACCENT, false);
        // The help button is placed 18 px left of the leftmost toolbar button.
        int leftmost = width;
        for (Button b : toolbar()) {
            leftmost = Math.min(leftmost, b.x());
            // The help key is chosen by label, so Back keeps the same page while it reads "Discard
            // changes?".
            help.spot(b.x(), b.y(), b.w(), BUTTON_H,
                b.label().equals("Back") || b.label().startsWith("Discard") ? "quest.back" : "quest.save");
        }
        help.button(leftmost - 18, 6);
        for (Button b : toolbar()) {
            boolean hover = b.contains(mouseX, mouseY);
            boolean armedLook = b.label().startsWith("Discard");
            graphics.fill(b.x(), b.y(), b.x() + b.w(), b.y() + BUTTON_H, NpcUiTheme.PANEL_LIGHT);
            graphics.outline(b.x(), b.y(), b.w(), BUTTON_H, armedLook || hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
            // Grey when disabled, accent for the armed Discard state, brighter on hover.
            int color = !b.enabled() ? 0xFF6E6578 : armedLook ? NpcUiTheme.ACCENT : hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT;
            graphics.centeredText(font, Component.literal(b.label()), b.x() + b.w() / 2, b.y() + 3, color);
        }

        // ---- status
        graphics.fill(0, height - STATUS_H, width, height, NpcUiTheme.PANEL);
        graphics.fill(0, height - STATUS_H, width, height - STATUS_H + 1, NpcUiTheme.BORDER_DIM);
        // With no message, one of the hint lines is chosen by fitting against the width less the
        // margins.
        String line = status.getString().isEmpty()
            ? NpcUiTheme.fitting(font, width - 12,
                "Pick a section on the left · chips: click to pick or step through, right-click to step back or clear · scroll for more",
                "Pick a section on the left · click chips to pick, right-click to go back or clear · scroll for more",
                "Pick a section · click chips, right-click to go back · (?) for help",
                "Pick a section · (?) for help")
            : status.getString();
        graphics.text(font, font.plainSubstrByWidth(line, width - 12), 6, height - STATUS_H + 3,
            status.getString().isEmpty() ? 0xFF6E6578 : statusColor, false);

        // super draws the edit boxes above the frames painted earlier.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        help.render(graphics, font, mouseX, mouseY, width, height);
    }

    /**
     * Row 6 stays empty, and the notes start at row 7. The help key "cooldown" is not the JSON key
     * cooldown_minutes.
     */
    private void drawDetails(GuiGraphicsExtractor graphics, int x, int w, int mouseX, int mouseY) {
        String[] labels = {"Title", "Journal text", "Given by", "Repeatable", "Wait to repeat (min)", "Can be dropped"};
        String[] keys = {"title", "description", "giver", "repeatable", "cooldown", "abandonable"};
        for (int i = 0; i < labels.length; i++) {
            label(graphics, labels[i], x, detailRowY(i) + 4);
            help.spot(x, detailRowY(i), w, ROW, "quest." + keys[i]);
        }
        frame(graphics, x + LABEL_W, detailRowY(0), w - LABEL_W);
        frame(graphics, x + LABEL_W, detailRowY(1), w - LABEL_W);

        String giver = str(quest, "giver", "");
        // Shows the NPC's label with its id, or a prompt when no giver is set.
        chip(graphics, x + LABEL_W, detailRowY(2), w - LABEL_W,
            giver.isEmpty() ? "Nobody (pick an NPC…)" : ClientContent.label(ClientContent.npcs(), giver) + "  (" + giver + ")", mouseX, mouseY);
        boolean repeat = bool("repeatable", false);
        chip(graphics, x + LABEL_W, detailRowY(3), w - LABEL_W,
            repeat ? "✔ Yes" : "✖ No", mouseX, mouseY);
        // Only 60 px wide, matching the cooldown edit box built in init.
        frame(graphics, x + LABEL_W, detailRowY(4), 60);
        boolean drop = bool("abandonable", true);
        chip(graphics, x + LABEL_W, detailRowY(5), w - LABEL_W,
            drop ? "✔ Yes" : "✖ No", mouseX, mouseY);

        int ty = detailRowY(7);
        for (String text : List.of(
                "Hand the quest out from the NPC's conversation: in the dialogue graph,",
                "give a reply the \"Offer quest card\" action (players get Accept / Decline)",
                "or \"Start quest\". Use a \"Quest state\" condition to show replies only",
                "while the quest is active, or once it's completed.")) {
            label(graphics, text, x, ty);
            ty += 11;
        }
    }

    /**
     * Always draws nine slot frames and fills only the first items.size() of them.
     */
    private void drawChoose(GuiGraphicsExtractor graphics, int x, int mouseX, int mouseY) {
        label(graphics, "The player picks ONE of these when the quest is done (on top of the rewards):", x, mainTop() + 2);
        JsonArray items = array(quest, "choose_one");
        int hovered = -1;
        for (int i = 0; i < 9; i++) {
            int sx = slotX(i);
            boolean over = inside(mouseX, mouseY, sx, slotsY(), SLOT, SLOT);
            help.spot(sx, slotsY(), SLOT, SLOT, "quest.choose.slot");
            graphics.fill(sx, slotsY(), sx + SLOT, slotsY() + SLOT, NpcUiTheme.PANEL_INSET);
            graphics.outline(sx, slotsY(), SLOT, SLOT, over ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
            if (i < items.size()) {
                ItemStack stack = chooseStack(i);
                graphics.item(stack, sx + 1, slotsY() + 1);
                graphics.itemDecorations(font, stack, sx + 1, slotsY() + 1);
                // Only filled slots count as hovered, so empty slots show no tooltip.
                if (over) hovered = i;
            }
        }
        label(graphics, "Click a slot to pick an item, right-click to remove, scroll to change the amount.",
            x, slotsY() + SLOT + 8);
        label(graphics, "Leave all slots empty for no choice.", x, slotsY() + SLOT + 20);
        if (hovered >= 0) {
            help.quiet();   // the tooltip is the item itself - a page would repeat it
            graphics.setTooltipForNextFrame(font, chooseStack(hovered), mouseX, mouseY);
        }
    }

    private void label(GuiGraphicsExtractor graphics, String text, int x, int y) {
        // Skips any text whose line would fall outside the clip band; the 8 px allows for the text
        // height.
        if (y < clipTop() || y >= clipBottom() - 8) return;
        graphics.text(font, font.plainSubstrByWidth(text, width - x - 8), x, y, 0xFFBFB3A0, false);
    }

    private void frame(GuiGraphicsExtractor graphics, int fx, int fy, int fw) {
        // Skipped whole rather than cut when any part of the frame is outside the clip band.
        if (fy < clipTop() || fy + ROW > clipBottom()) return;
        graphics.fill(fx, fy, fx + fw, fy + ROW, NpcUiTheme.PANEL_INSET);
        graphics.outline(fx, fy, fw, ROW, NpcUiTheme.BORDER_DIM);
    }

    private void chip(GuiGraphicsExtractor graphics, int cx, int cy, int cw, String text, int mouseX, int mouseY) {
        // Same clipping rule as frame(). Hover brightens both the border and the text.
        if (cy < clipTop() || cy + ROW > clipBottom()) return;
        boolean hover = inside(mouseX, mouseY, cx, cy, cw, ROW);
        graphics.fill(cx, cy, cx + cw, cy + ROW, NpcUiTheme.PANEL_LIGHT);
        graphics.outline(cx, cy, cw, ROW, hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
        graphics.text(font, font.plainSubstrByWidth(text, cw - 6), cx + 3, cy + 4, hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT, false);
    }

}

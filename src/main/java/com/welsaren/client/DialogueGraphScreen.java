package com.welsaren.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.welsaren.data.Emote;
import com.welsaren.network.DialoguePayloads;
import com.welsaren.network.NpcNetworking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The conversation graph editor, as a board rather than a form.
 *
 * Every <b>box</b> is one NPC line: a few pages of text, and any number of
 * replies. Replies carry the rest of it: what they do, what they require, and
 * which box they open next. You draw those connections by grabbing a reply's
 * port and dragging it onto another box.
 */
public class DialogueGraphScreen extends Screen {
    /** The width of a node on screen, in canvas pixels. */
    private static final int BOX_W = 150;
    /** A node's title bar. */
    private static final int HEADER = 13;
    /** How many wrapped lines of the first page the node preview shows. */
    private static final int PREVIEW_LINES = 2;
    private static final int LINE = 10;
    /** One reply's row: its text, and the port you drag a link from. */
    private static final int REPLY_ROW = 11;
    /** The toolbar and status strip, in screen pixels. */
    private static final int TOOLBAR_H = 24;
    private static final int STATUS_H = 14;
    private static final int PANEL_W = 214;
    /** Row heights for the side panel's fields. */
    private static final int ROW = 16;
    private static final int BUTTON_H = 14;
    /** Caps on replies and pages per box. */
    private static final int MAX_REPLIES = 9;
    private static final int MAX_PAGES = 6;

    /** A button that was clicked once must be clicked again within this window. */
    private static final long CONFIRM_MS = 3000L;

    private static final int COLOR_LINK = NpcUiTheme.BORDER;
    private static final int COLOR_LOOP = 0xFF4FC3B8;
    private static final int COLOR_END = 0xFFE04848;

    private final @Nullable NpcEditorScreen parent;
    private DialoguePayloads.Data data;
    private JsonObject tree = new JsonObject();
    private boolean dirty;
    /** The box whose fields are open in the side panel. */
    private @Nullable String selected;

    /** Canvas scroll, in canvas pixels: screen position is position plus this. */
    private double panX = 30;
    private double panY = 30;

    /**
     * What a mouse-down meant, decided once and carried until release. A node
     * you grab to move is the same gesture as the empty canvas you grab to pan,
     * so the <em>press</em> has to resolve it, not each motion event.
     */
    private enum Drag { NONE, PAN, BOX, LINK }
    private Drag drag = Drag.NONE;
    /** The box being moved, or the box a link is dragged <em>from</em>. */
    private @Nullable String dragNode;
    /** Which of that box's replies the link drag started on. */
    private int dragReply = -1;
    private double dragStartX, dragStartY;
    private double dragOrigX, dragOrigY;
    /** Where the cursor is right now, screen pixels; the pending link draws to it. */
    private double mouseXNow, mouseYNow;

    /** Which scope the next Save will apply to, while the chooser is open. */
    private boolean choosingScope;
    /**
     * 0 means every NPC using the conversation, 1 only this NPC, and -1 nothing armed.
     */
    private int armedScope = -1;
    private long armedAt;
    /** When the "really drop these edits" prompt was raised. */
    private long discardArmedAt = -1L;
    /** When "Delete box" was first pressed; the next press within the window deletes. */
    private long deleteArmedAt = -1L;
    private Component status = Component.empty();
    private int statusColor = NpcUiTheme.BORDER_DIM;

    /**
     * Index of the reply whose conditions or actions fill the side panel.
     * {@code -1} means the box's own fields.
     */
    private int subReply = -1;
    /**
     * "if" for conditions; any other value shows actions.
     */
    private String subKey = "";
    /** How far the side panel has scrolled. Field positions follow it. */
    private int panelScroll;

    /**
     * The name box is not bound on every keystroke: renaming on each one would
     * relink every reply mid-word. It is read when the rename button is pressed.
     */
    private String pendingName = "";

    private DialogueGraphScreen(@Nullable NpcEditorScreen parent, DialoguePayloads.Data data) {
        super(Component.literal("Conversation"));
        this.parent = parent;
        load(data);
    }

    /** Opens the conversation, replacing a graph of the same NPC if one is up. */
    public static void open(DialoguePayloads.Data payload) {
        Minecraft mc = Minecraft.getInstance();
        // A payload for the same NPC reloads the open graph in place. A payload for another NPC is
        // shown only when the NPC editor is the current screen; otherwise nothing opens.
        if (mc.gui.screen() instanceof DialogueGraphScreen existing
                && existing.data.entityId() == payload.entityId()) {
            // The server sent the conversation back: keep the builder's view
            // and their place in the tree.
            String keep = existing.selected;
            existing.load(payload);
            // The old selection survives a reload only if a box of that name still exists. Widgets
            // are rebuilt because sub-panel fields hold entry objects of the replaced tree.
            existing.selected = keep != null && existing.nodes().has(keep) ? keep : null;
            existing.rebuildWidgets();
        } else if (mc.gui.screen() instanceof NpcEditorScreen host) {
            mc.gui.setScreen(new DialogueGraphScreen(host, payload));
        }
    }

    /** The editor this came from, when dialogue was opened from one; {@code null} otherwise. */
    @Nullable
    NpcEditorScreen parentEditor() {
        return parent;
    }

    /**
     * A save result lands in the status strip in green or red. It is dropped if this screen is no
     * longer up.
     */
    public static void result(boolean ok, String message) {
        if (Minecraft.getInstance().gui.screen() instanceof DialogueGraphScreen s) {
            s.status = Component.literal(message);
            s.statusColor = ok ? 0xFF7FD36A : 0xFFE04848;
        }
    }

    /** Loads {@code payload}, and lays the boxes out if they have no positions yet. */
    private void load(DialoguePayloads.Data payload) {
        this.data = payload;
        this.dirty = false;
        this.choosingScope = false;
        this.armedScope = -1;
        this.subReply = -1;
        // A blank conversation starts from the greeting and is marked dirty at once, so Save is
        // enabled before anything is edited.
        if (payload.rawJson().isBlank()) {
            tree = newTree(payload.greeting());
            this.dirty = true; // save it to give the NPC a conversation
            this.status = Component.literal("A new conversation, started from the NPC's greeting. Save to keep it.");
            this.statusColor = NpcUiTheme.ACCENT;
        } else {
            try {
                JsonElement parsed = JsonParser.parseString(payload.rawJson());
                // JSON that parses but is not an object also starts over from the greeting.
                tree = parsed.isJsonObject() ? parsed.getAsJsonObject() : newTree(payload.greeting());
            } catch (Exception e) {
                // Unreadable JSON starts over from the greeting.
                tree = newTree(payload.greeting());
            }
        }
        // nodes() reads this key as an object with no check, so the tree must always carry one.
        if (!tree.has("nodes") || !tree.get("nodes").isJsonObject()) {
            tree.add("nodes", new JsonObject());
        }
        autoLayout();
    }

    private static JsonObject newTree(String greeting) {
        JsonObject root = new JsonObject();
        root.addProperty("start", "greet");
        JsonObject nodes = new JsonObject();
        JsonObject greet = new JsonObject();
        JsonArray pages = new JsonArray();
        // Each non-blank line of the greeting becomes a page. The fixed line is used only when
        // none is left.
        for (String line : greeting.split("\n")) if (!line.isBlank()) pages.add(line);
        if (pages.isEmpty()) pages.add("Hello, {player}.");
        greet.add("text", pages);
        JsonArray replies = new JsonArray();
        JsonObject bye = new JsonObject();
        bye.addProperty("text", "Farewell.");
        replies.add(bye);
        greet.add("replies", replies);
        nodes.add("greet", greet);
        root.add("nodes", nodes);
        return root;
    }

    private JsonObject nodes() {
        return tree.getAsJsonObject("nodes");
    }

    private @Nullable JsonObject node(@Nullable String id) {
        return id != null && nodes().has(id) && nodes().get(id).isJsonObject()
                ? nodes().getAsJsonObject(id) : null;
    }

    private String start() {
        // A missing start reads as an empty string, which autoLayout treats as no start when no
        // box has that id.
        return tree.has("start") ? tree.get("start").getAsString() : "";
    }

    // --- reading nodes ---------------------------------------------------

    private static List<String> pages(JsonObject node) {
        List<String> pages = new ArrayList<>();
        JsonElement t = node.get("text");
        // text may be one string or an array of pages. Both read back as a list.
        if (t == null) return pages;
        if (t.isJsonArray()) {
            t.getAsJsonArray().forEach(e -> pages.add(e.getAsString()));
        } else {
            pages.add(t.getAsString());
        }
        return pages;
    }

    private static void setPages(JsonObject node, List<String> pages) {
        JsonArray a = new JsonArray();
        pages.forEach(a::add);
        // An empty list is written as a single empty page, so a node never ends up with no text.
        if (a.isEmpty()) a.add("");
        node.add("text", a);
    }

    private static JsonArray replies(JsonObject node) {
        // Reading a node's replies writes an empty array into a node that has none, or has a
        // non-array there. It does not call changed(), so this fill-in never marks the tree dirty.
        if (!node.has("replies") || !node.get("replies").isJsonArray()) {
            node.add("replies", new JsonArray());
        }
        return node.getAsJsonArray("replies");
    }

    private static @Nullable String gotoOf(JsonObject reply) {
        return reply.has("goto") ? reply.get("goto").getAsString() : null;
    }

    private static String str(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    // --- positions -------------------------------------------------------

    /** The box's canvas-space position; {@code {0,0}} if it never had one. */
    private double[] pos(String id) {
        JsonObject n = node(id);
        // Anything but an array of exactly two numbers reads as the origin.
        if (n == null || !n.has("pos") || !n.get("pos").isJsonArray()
                || n.getAsJsonArray("pos").size() != 2) {
            return new double[]{0, 0};
        }
        JsonArray p = n.getAsJsonArray("pos");
        return new double[]{p.get(0).getAsDouble(), p.get(1).getAsDouble()};
    }

    private void setPos(String id, double x, double y) {
        JsonObject n = node(id);
        if (n != null) {
            JsonArray p = new JsonArray();
            // Positions are stored rounded to whole canvas pixels.
            p.add(Math.round(x));
            p.add(Math.round(y));
            n.add("pos", p);
        }
    }

    /**
     * Every tree edit goes through here, so an armed save is disarmed and the scope chooser
     * closes. A confirming second click can then never send a tree that changed after the first
     * click armed it.
     */
    private void changed() {
        dirty = true;
        armedScope = -1;
        choosingScope = false;
    }

    /**
     * Lays out boxes that have no position yet, so they stop stacking on top of
     * each other. Breadth-first from the start box means the reading order comes
     * out as reading order: opener to whatever it leads to, then onward.
     */
    private void autoLayout() {
        // Insertion order is kept so that, within one column, rows follow breadth-first discovery
        // order.
        Map<String, Integer> depth = new LinkedHashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        if (node(start()) != null) {
            depth.put(start(), 0);
            queue.add(start());
        }
        while (!queue.isEmpty()) {
            String id = queue.poll();
            JsonObject n = node(id);
            if (n == null) continue;
            for (JsonElement r : replies(n)) {
                String target = r.isJsonObject() ? gotoOf(r.getAsJsonObject()) : null;
                // Each box is visited once and keeps the depth at which it was first reached, so
                // loops in the graph end the walk and a box's column is its shortest hop count
                // from start.
                if (target != null && node(target) != null && !depth.containsKey(target)) {
                    depth.put(target, depth.get(id) + 1);
                    queue.add(target);
                }
            }
        }
        // Anything nothing leads to goes in a column of its own.
        int maxDepth = depth.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        // Boxes that start never reaches share one extra column. Example: start→a→b gives depths
        // 0, 1 and 2, so an orphan gets depth 3 and is placed at x = 690.
        for (String id : nodes().keySet()) depth.putIfAbsent(id, maxDepth + 1);

        Map<Integer, Integer> rows = new HashMap<>();
        for (var e : depth.entrySet()) {
            JsonObject n = node(e.getKey());
            // Boxes that already have a position are skipped before the row counter is bumped, so
            // rows number only the newly placed boxes in each column.
            if (n == null || n.has("pos")) continue;
            int row = rows.merge(e.getValue(), 1, Integer::sum) - 1;
            // Columns are 230 canvas pixels apart and rows 120. Example: the second new box at
            // depth 2 lands at (460, 120).
            setPos(e.getKey(), e.getValue() * 230, row * 120);
        }
    }

    private String newNodeId() {
        int n = 1;
        while (nodes().has("step_" + n)) n++;
        return "step_" + n;
    }

    private String addNode(double canvasX, double canvasY) {
        String id = newNodeId();
        JsonObject n = new JsonObject();
        JsonArray pages = new JsonArray();
        // The placeholder keeps the new box's preview from being empty.
        pages.add("…");
        n.add("text", pages);
        n.add("replies", new JsonArray());
        nodes().add(id, n);
        setPos(id, canvasX, canvasY);
        changed();
        return id;
    }

    private void deleteNode(String id) {
        // A deleted box takes its links with it: replies that pointed there lose their goto and
        // end the conversation, and openers aimed at it are dropped.
        nodes().remove(id);
        // Anything sent there goes to the end rather than pointing at nothing.
        for (String other : nodes().keySet()) {
            JsonObject n = node(other);
            if (n == null) continue;
            for (JsonElement r : replies(n)) {
                if (r.isJsonObject() && id.equals(gotoOf(r.getAsJsonObject()))) {
                    r.getAsJsonObject().remove("goto");
                }
            }
        }
        if (tree.has("openers") && tree.get("openers").isJsonArray()) {
            JsonArray kept = new JsonArray();
            tree.getAsJsonArray("openers").forEach(o -> {
                if (!o.isJsonObject() || !id.equals(str(o.getAsJsonObject(), "goto", ""))) {
                    kept.add(o);
                }
            });
            tree.add("openers", kept);
        }
        // The start moves to the first remaining box in key order. The delete button is disabled
        // while only one box exists, so this branch always finds one.
        if (id.equals(start()) && !nodes().keySet().isEmpty()) {
            tree.addProperty("start", nodes().keySet().iterator().next());
        }
        changed();
    }

    /** Renames a box, relinking everything that pointed at it. */
    private boolean renameNode(String from, String to) {
        // The new name is refused, with nothing changed, if it equals the old one, uses anything
        // but a-z, 0-9 and _, or is already taken.
        if (from.equals(to) || !to.matches("[a-z0-9_]+") || nodes().has(to)) return false;
        // The nodes object is rebuilt instead of removing and re-adding one key, so the renamed
        // box keeps its place in key order. That order decides which box draws on top, the order
        // the target button cycles through, and which box becomes start after a delete.
        JsonObject renamed = new JsonObject();
        for (var e : nodes().entrySet()) {
            renamed.add(e.getKey().equals(from) ? to : e.getKey(), e.getValue());
        }
        tree.add("nodes", renamed);
        for (String id : nodes().keySet()) {
            for (JsonElement r : replies(node(id))) {
                if (r.isJsonObject() && from.equals(gotoOf(r.getAsJsonObject()))) {
                    r.getAsJsonObject().addProperty("goto", to);
                }
            }
        }
        if (from.equals(start())) tree.addProperty("start", to);
        if (tree.has("openers") && tree.get("openers").isJsonArray()) {
            tree.getAsJsonArray("openers").forEach(o -> {
                if (o.isJsonObject() && from.equals(str(o.getAsJsonObject(), "goto", ""))) {
                    o.getAsJsonObject().addProperty("goto", to);
                }
            });
        }
        changed();
        return true;
    }

    // --- geometry --------------------------------------------------------

    /** Where the canvas ends: the side panel starts here when a box is open. */
    private int canvasRight() {
        return selected != null ? width - PANEL_W : width;
    }

    private int boxHeight(JsonObject node) {
        // Example: three replies give 13 + 20 + 4 + 33 + 4 = 74 pixels. A box with no replies
        // still reserves one row, where its "no replies" note is drawn.
        return HEADER + PREVIEW_LINES * LINE + 4 + Math.max(1, replies(node).size()) * REPLY_ROW + 4;
    }

    private int boxX(String id) {
        return (int) Math.round(pos(id)[0] + panX);
    }

    private int boxY(String id) {
        // Canvas y 0 sits directly under the toolbar.
        return (int) Math.round(pos(id)[1] + panY + TOOLBAR_H);
    }

    /** Screen position of a reply's link connector, on the box's right edge. */
    private int portX(String id) {
        return boxX(id) + BOX_W;
    }

    private int portY(String id, int reply) {
        // The centre of reply row i. Example: a box at screen y 100 puts reply 1's port at 100 +
        // 13 + 20 + 4 + 11 + 5 = 153.
        return boxY(id) + HEADER + PREVIEW_LINES * LINE + 4 + reply * REPLY_ROW + REPLY_ROW / 2;
    }

    /** The node directly under a point, if any. */
    private @Nullable String boxAt(double mx, double my) {
        // Points over the side panel, the toolbar or the status strip never hit a box.
        if (mx >= canvasRight() || my < TOOLBAR_H || my >= height - STATUS_H) return null;
        // The last match wins: a node added later is drawn on top.
        String hit = null;
        for (String id : nodes().keySet()) {
            JsonObject n = node(id);
            if (n == null) continue;
            if (mx >= boxX(id) && mx < boxX(id) + BOX_W
                    && my >= boxY(id) && my < boxY(id) + boxHeight(n)) {
                hit = id;
            }
        }
        return hit;
    }

    /** The reply whose link connector is at this point, if any. */
    private @Nullable Object[] portAt(double mx, double my) {
        if (mx >= canvasRight() || my < TOOLBAR_H) return null;
        for (String id : nodes().keySet()) {
            JsonObject n = node(id);
            if (n == null) continue;
            JsonArray rs = replies(n);
            for (int i = 0; i < rs.size(); i++) {
                // Each port answers within 5 pixels on both axes, an 11-by-11 square. The first
                // match in key order wins, unlike boxAt.
                if (Math.abs(mx - portX(id)) <= 5 && Math.abs(my - portY(id, i)) <= 5) {
                    return new Object[]{id, i};
                }
            }
        }
        return null;
    }

    // --- side panel ------------------------------------------------------

    @Override
    protected void init() {
        JsonObject n = node(selected);
        if (n == null) return;
        int x = panelX() + 8;
        int w = PANEL_W - 16;
        if (subReply >= 0) {
            initSubPanel(n, x, w);
            return;
        }
        // Each field writes back by its index, and checks that the index still
        // exists when its listener fires.
        pendingName = selected;
        EditBox name = box(x + 38, panelRowY(0), w - 38 - 18, selected, 32);
        name.setResponder(s -> pendingName = s.trim());

        List<String> pages = pages(n);
        for (int i = 0; i < pages.size(); i++) {
            final int index = i;
            EditBox page = box(x, pageRowY(i), w - 14, pages.get(i), 512);
            // The node is fetched again when the listener fires, and the index is checked, because
            // the page may have been removed since this field was built.
            page.setResponder(s -> {
                List<String> now = pages(node(selected));
                if (index < now.size()) {
                    now.set(index, s);
                    setPages(node(selected), now);
                    changed();
                }
            });
        }

        JsonArray rs = replies(n);
        for (int i = 0; i < rs.size(); i++) {
            final int index = i;
            JsonObject reply = rs.get(i).getAsJsonObject();
            EditBox text = box(x, replyRowY(i), w - 14, str(reply, "text", ""), 256);
            text.setResponder(s -> {
                JsonArray now = replies(node(selected));
                if (index < now.size()) {
                    now.get(index).getAsJsonObject().addProperty("text", s);
                    changed();
                }
            });
        }
    }

    /** A borderless edit field, hidden while scrolled out of the panel. */
    private EditBox box(int bx, int by, int bw, String value, int max) {
        EditBox box = new EditBox(font, bx + 3, by + 3, bw - 6, 10, Component.empty());
        box.setBordered(false);
        box.setMaxLength(max);
        box.setTextColor(NpcUiTheme.TEXT);
        box.setValue(value);
        if (by < TOOLBAR_H + 2 || by > height - STATUS_H - ROW) box.visible = false;
        addRenderableWidget(box);
        return box;
    }

    private int panelX() {
        return width - PANEL_W;
    }

    /**
     * Everything below the title scrolls. A box with five replies does not fit a
     * hundred and eighty pixels of panel, and squeezing it in makes the rows too
     * short to aim at.
     */
    private int panelTop() {
        return TOOLBAR_H + 4 - panelScroll;
    }

    private int panelRowY(int row) {
        return panelTop() + row * (BUTTON_H + 4);
    }

    /** A page's row, under the name row and the start/delete row. */
    private int pageRowY(int page) {
        // Panel rows are 18 pixels apart. Row 0 is the name, row 1 start/delete, row 2 the pages
        // label, and pages begin at row 3.
        return panelRowY(3 + page);
    }

    private int addPageRowY() {
        return pageRowY(pages(node(selected)).size());
    }

    /** The replies' heading, under the "add a page" button. */
    private int repliesLabelY() {
        // The replies label sits 22 pixels under the add-page button row.
        return addPageRowY() + ROW + 6;
    }

    /** A reply takes its text row, then a row with its target, If and Do buttons. */
    private int replyRowY(int reply) {
        // Each reply takes 38 pixels: a 16-pixel text row, 2 pixels, a 14-pixel button row, then 6
        // pixels of gap.
        return repliesLabelY() + 12 + reply * (ROW + 2 + BUTTON_H + 6);
    }

    private int addReplyRowY() {
        return replyRowY(replies(node(selected)).size());
    }

    /** How far the panel scrolls before it shows white space. */
    private int panelContentBottom() {
        // panelScroll is added back, so this is the content height as if unscrolled and does not
        // change as the panel scrolls. An open sub-panel ends at its own add button.
        return (subReply >= 0 ? subRowY(subList().size()) : addReplyRowY()) + ROW + 40 + panelScroll;
    }

    // --- presets ---------------------------------------------------------

    /** One field an action or condition carries, and how the panel edits it. */
    private record Field(String key, String label, char kind, List<String> options) {
        static Field text(String key, String label) { return new Field(key, label, 't', List.of()); }
        static Field number(String key, String label) { return new Field(key, label, 'n', List.of()); }
        static Field decimal(String key, String label) { return new Field(key, label, 'd', List.of()); }
        static Field toggle(String key, String label) { return new Field(key, label, 'b', List.of()); }
        static Field choice(String key, String label, String... options) {
            return new Field(key, label, 'c', List.of(options));
        }
        /** A quest, picked from what exists, or made in the builder without leaving. */
        static Field quest(String key) { return new Field(key, "quest", 'q', List.of()); }
        /** An item, picked from the registry, by id: the count stays its own field. */
        static Field item(String key) { return new Field(key, "item", 'i', List.of()); }
        /** A full stack, saved whole: for the actions that give one to the player. */
        static Field stack(String key) { return new Field(key, "item", 'I', List.of()); }
    }

    private record Kind(String type, String label, List<Field> fields) { }

    private static final List<Kind> ACTIONS = List.of(
            new Kind("give_item", "Give item", List.of(Field.stack("item"))),
            new Kind("take_item", "Take item", List.of(Field.item("item"), Field.number("count", "count"))),
            new Kind("change_reputation", "Reputation",
                    List.of(Field.text("faction", "faction"), Field.number("amount", "±"))),
            new Kind("start_quest", "Start quest", List.of(Field.quest("quest"))),
            new Kind("offer_quest", "Offer quest card", List.of(Field.quest("quest"))),
            new Kind("complete_objective", "Tick objective",
                    List.of(Field.quest("quest"), Field.text("objective", "objective"))),
            new Kind("abandon_quest", "Drop quest", List.of(Field.quest("quest"))),
            new Kind("set_flag", "Set flag", List.of(Field.text("flag", "flag"), Field.toggle("value", "on"))),
            new Kind("join_faction", "Join faction", List.of(Field.text("faction", "faction"))),
            new Kind("leave_faction", "Leave faction", List.of(Field.text("faction", "faction"))),
            new Kind("become_companion", "Become companion", List.of()),
            new Kind("dismiss_companion", "Stop following", List.of()),
            new Kind("play_sound", "Play sound", List.of(Field.text("sound", "sound id"))),
            new Kind("play_animation", "Play animation",
                    List.of(new Field("animation", "animation", 'a', List.of()))),
            new Kind("particles", "Particles",
                    List.of(new Field("particle", "particles", 'p', List.of()))),
            new Kind("run_command", "Run command", List.of(Field.text("command", "command"))));

    /** The conditions a reply can require. */
    private static final List<Kind> CONDITIONS = List.of(
            new Kind("flag", "Has flag", List.of(Field.text("flag", "flag"), Field.toggle("value", "set"))),
            new Kind("has_item", "Carries item", List.of(Field.item("item"), Field.number("count", "count"))),
            new Kind("quest", "Quest state", List.of(Field.quest("quest"),
                    Field.choice("state", "state", "can_start", "active", "completed", "not_started"))),
            new Kind("faction_member", "In faction",
                    List.of(Field.text("faction", "faction"), Field.toggle("value", "member"))),
            new Kind("reputation", "Reputation",
                    List.of(Field.text("faction", "faction"), Field.number("min", "min"))),
            new Kind("standing", "Standing",
                    List.of(Field.text("faction", "faction"), Field.text("at_least", "at least"))),
            new Kind("can_join_faction", "Can join faction", List.of(Field.text("faction", "faction"))),
            new Kind("is_companion", "Is companion", List.of(Field.toggle("value", "yes"))),
            new Kind("chance", "Chance", List.of(Field.decimal("chance", "0–1"))),
            new Kind("can_edit", "Builders only", List.of()));

    /** The kinds the open sub-panel is editing: conditions or actions. */
    private List<Kind> subKinds() {
        return subKey.equals("if") ? CONDITIONS : ACTIONS;
    }

    private @Nullable JsonObject subReplyObject() {
        JsonObject n = node(selected);
        // null once the reply's index is past the end, for example after the reply was removed.
        return n != null && subReply >= 0 && subReply < replies(n).size()
                ? replies(n).get(subReply).getAsJsonObject() : null;
    }

    private JsonArray subList() {
        JsonObject reply = subReplyObject();
        // With no valid reply this is a fresh array that is not in the tree, so additions to it
        // are lost.
        if (reply == null) return new JsonArray();
        // The list is created on the reply the first time it is opened.
        if (!reply.has(subKey) || !reply.get(subKey).isJsonArray()) {
            reply.add(subKey, new JsonArray());
        }
        return reply.getAsJsonArray(subKey);
    }

    private static @Nullable Kind kindOf(List<Kind> kinds, String type) {
        return kinds.stream().filter(k -> k.type().equals(type)).findFirst().orElse(null);
    }

    /** Where a condition or action's row sits in the sub-panel. */
    private int subRowY(int index) {
        // Each entry takes 40 pixels: its kind chip, 2 pixels, a field row, then 6 pixels of gap.
        // The first row begins 36 pixels below panelTop, under the back button and the heading.
        return panelTop() + TOOLBAR_H + 12 + index * (ROW * 2 + 8);
    }

    /**
     * Lays out the open reply's conditions or actions: a row each, carrying a
     * chip for its kind and, beneath it, a field per parameter the kind
     * declares.
     */
    private void initSubPanel(JsonObject n, int x, int w) {
        JsonArray list = subList();
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isJsonObject()) continue;
            JsonObject entry = list.get(i).getAsJsonObject();
            Kind kind = kindOf(subKinds(), str(entry, "type", ""));
            // Types not in the kind list get no fields here. They stay in the tree and are drawn
            // with "(from file)".
            if (kind == null) continue;
            int fx = x;
            int fy = subRowY(i) + ROW + 2;
            // The row width is split evenly between the kind's fields. Example: a panel field
            // width of 198 leaves 184, so two fields get 92 each, with 89-pixel boxes.
            int fieldW = (w - 14) / Math.max(1, kind.fields().size());
            for (Field field : kind.fields()) {
                // Only text and number kinds get edit boxes. Toggles, choices and pickers are
                // chips, handled in clickSubChips.
                if (field.kind() == 't' || field.kind() == 'n' || field.kind() == 'd') {
                    EditBox box = box(fx, fy, fieldW - 3, str(entry, field.key(), ""), 256);
                    box.setHint(Component.literal(field.label()).withColor(0xFF6E6578));
                    // The responder writes into the entry object captured here. Replacing the
                    // entry is followed by rebuildWidgets, which discards this box.
                    box.setResponder(s -> writeField(entry, field, s));
                }
                fx += fieldW;
            }
        }
    }

    /** Writes a text or number field back, typed as what the server reads it as. */
    private void writeField(JsonObject entry, Field field, String value) {
        String v = value.trim();
        // An emptied field removes its key rather than storing an empty string.
        if (v.isEmpty()) {
            entry.remove(field.key());
        } else if (field.kind() == 'n') {
            // Text that is not an integer leaves the last good value in place and does not mark
            // the tree dirty. Example: after "12", typing "12a" keeps 12.
            try { entry.addProperty(field.key(), Integer.parseInt(v)); }
            catch (NumberFormatException e) { return; }
        } else if (field.kind() == 'd') {
            // Decimals are clamped to 0–1. Example: "1.5" is stored as 1.0 and "-2" as 0.0.
            try { entry.addProperty(field.key(), Mth.clamp(Double.parseDouble(v), 0, 1)); }
            catch (NumberFormatException e) { return; }
        } else {
            entry.addProperty(field.key(), v);
        }
        changed();
    }

    /**
     * A fresh condition or action of {@code kind}: a type, plus each field's
     * natural resting value so what it does before anything is typed is knowable.
     */
    private static JsonObject newEntry(Kind kind) {
        JsonObject entry = new JsonObject();
        entry.addProperty("type", kind.type());
        for (Field field : kind.fields()) {
            switch (field.kind()) {
                // New toggles start on and new choices take their first option. A number field
                // gets 1 only when its key is "count"; every other field starts absent.
                case 'b' -> entry.addProperty(field.key(), true);
                case 'c' -> entry.addProperty(field.key(), field.options().get(0));
                case 'n' -> { if (field.key().equals("count")) entry.addProperty("count", 1); }
                default -> {}
            }
        }
        return entry;
    }

    // --- toolbar ---------------------------------------------------------

    /** A drawn button and what clicking it does. */
    private record Button(int x, int y, int w, String label, boolean enabled, Runnable action) {
        boolean contains(double mx, double my) {
            return enabled && mx >= x && mx < x + w && my >= y && my < y + BUTTON_H;
        }
    }

    private List<Button> toolbar() {
        List<Button> list = new ArrayList<>();
        int y = (TOOLBAR_H - BUTTON_H) / 2;
        int right = width - 6;

        if (choosingScope) {
            String cancel = "Cancel";
            int cw = font.width(cancel) + 14;
            list.add(new Button(right - cw, y, cw, cancel, true, () -> {
                choosingScope = false;
                armedScope = -1;
                status = Component.empty();
            }));
            String only = armed(1) ? "Confirm: only this NPC" : "Only this NPC";
            int ow = font.width(only) + 14;
            list.add(new Button(right - cw - 5 - ow, y, ow, only, true, () -> pressScope(1)));
            // A conversation not yet saved under an id counts the NPCs on the parent's template;
            // otherwise the count from the payload is used. The shown count is never below 1.
            int users = Math.max(1, data.dialogueId().isEmpty() && parent != null
                    ? parent.templateUsers() : data.users());
            String all = armed(0)
                    ? "Confirm: update " + users + " NPC" + (users == 1 ? "" : "s")
                    : data.dialogueId().isEmpty() ? "All " + users + " with this template"
                    : "All " + users + " using it";
            int aw = font.width(all) + 14;
            list.add(new Button(right - cw - 5 - ow - 5 - aw, y, aw, all, true, () -> pressScope(0)));
            return list;
        }

        String back = discardArmed() ? "Discard changes?" : "Back";
        int bw = font.width(back) + 14;
        list.add(new Button(right - bw, y, bw, back, true, this::tryBack));

        String save = "Save…";
        int sw = font.width(save) + 18;
        list.add(new Button(right - bw - 5 - sw, y, sw, save, dirty, () -> {
            choosingScope = true;
            armedScope = -1;
            status = Component.literal("Update the conversation for every NPC using it, "
                    + "or only this one? Click twice to confirm.");
            statusColor = NpcUiTheme.ACCENT;
        }));

        String add = "+ Box";
        int addW = font.width(add) + 14;
        int left = 8 + font.width(titleText()) + 12;
        list.add(new Button(left, y, addW, add, true, () -> {
            // Drop it near the top-left of the visible canvas.
            String id = addNode(-panX + 40 + (canvasRight() - 80) / 3.0, -panY + 40);
            selected = id;
            subReply = -1;
            panelScroll = 0;
            deleteArmedAt = -1;
            rebuildWidgets();
        }));
        return list;
    }

    private String titleText() {
        return "Conversation: " + (data.dialogueId().isEmpty() ? "(new)" : data.dialogueId());
    }

    private boolean armed(int scope) {
        // An arm lapses after CONFIRM_MS, 3000 ms, and the button label falls back to its unarmed
        // text.
        return armedScope == scope && Util.getMillis() - armedAt < CONFIRM_MS;
    }

    private boolean discardArmed() {
        return discardArmedAt >= 0 && Util.getMillis() - discardArmedAt < CONFIRM_MS;
    }

    /** The first press arms a scope; a second press within the window saves. */
    private void pressScope(int scope) {
        // The first press, or a press on the other scope, only arms. A second press on the same
        // scope within 3 seconds sends.
        if (!armed(scope)) {
            armedScope = scope;
            armedAt = Util.getMillis();
            return;
        }
        // The whole tree is sent as one JSON string. dirty stays set here; only load clears it.
        NpcNetworking.sendToServer(new DialoguePayloads.Save(data.entityId(), data.dialogueId(),
                tree.toString(), scope));
        choosingScope = false;
        armedScope = -1;
        status = Component.literal("Saving…");
        statusColor = NpcUiTheme.BORDER_DIM;
    }

    private void tryBack() {
        // With no unsaved edits Back leaves at once. With edits, the first press arms a discard
        // prompt and a second press within 3 seconds leaves.
        if (dirty && !discardArmed()) {
            discardArmedAt = Util.getMillis();
            status = Component.literal("Unsaved changes. Press Back again to throw them away.");
            statusColor = 0xFFE0A048;
            return;
        }
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        // Closing, including by Escape, goes through the same discard guard as the Back button.
        tryBack();
    }

    /** The panel buttons that are scrolled into view. */
    private List<Button> panelButtons() {
        return allPanelButtons().stream()
                .filter(b -> b.y() >= TOOLBAR_H + 2
                        && b.y() <= height - STATUS_H - BUTTON_H)
                .toList();
    }

    /** The panel's buttons and where they stand, scrolled into view or not. */
    private List<Button> allPanelButtons() {
        List<Button> list = new ArrayList<>();
        JsonObject n = node(selected);
        if (n == null) return list;
        int x = panelX() + 8;
        int w = PANEL_W - 16;

        if (subReply >= 0) {
            list.add(new Button(x, panelTop() + 4, font.width("‹ Back to box") + 12,
                    "‹ Back to box", true, () -> { subReply = -1; rebuildWidgets(); }));
            JsonArray entries = subList();
            for (int i = 0; i < entries.size(); i++) {
                final int index = i;
                list.add(new Button(x + w - 10, subRowY(i) + 2, 10, "✖", true, () -> {
                    subList().remove(index); changed(); rebuildWidgets();
                }));
            }
            String add = subKey.equals("if") ? "+ Add condition" : "+ Add reward / action";
            list.add(new Button(x, subRowY(entries.size()), w, add,
                    entries.size() < 8, () -> {
                subList().add(newEntry(subKinds().get(0))); changed(); rebuildWidgets();
            }));
            return list;
        }

        list.add(new Button(x + w - 16, panelRowY(0) + 1, 16, "✓", true, () -> {
            if (pendingName.equals(selected)) return;
            String old = selected;
            if (renameNode(old, pendingName)) {
                selected = pendingName;
                status = Component.literal("Renamed '" + old + "' to '" + pendingName + "'.");
                statusColor = NpcUiTheme.BORDER_DIM;
                rebuildWidgets();
            } else {
                status = Component.literal("Box names use a-z, 0-9 and _, and must be unique.");
                statusColor = 0xFFE04848;
            }
        }));

        boolean isStart = selected.equals(start());
        list.add(new Button(x, panelRowY(1), w / 2 - 3,
                isStart ? "★ Start box" : "Make start", !isStart, () -> {
            tree.addProperty("start", selected);
            changed();
        }));
        boolean deleteArmed = deleteArmedAt >= 0
                && Util.getMillis() - deleteArmedAt < CONFIRM_MS;
        list.add(new Button(x + w / 2 + 3, panelRowY(1), w / 2 - 3,
                deleteArmed ? "Really delete?" : "Delete box", nodes().size() > 1, () -> {
            // The window is checked again at click time, since the label was computed when the
            // list was built.
            if (deleteArmedAt >= 0 && Util.getMillis() - deleteArmedAt < CONFIRM_MS) {
                deleteNode(selected);
                selected = null;
                deleteArmedAt = -1;
                rebuildWidgets();
            } else {
                deleteArmedAt = Util.getMillis();
            }
        }));

        List<String> pages = pages(n);
        for (int i = 0; i < pages.size(); i++) {
            final int index = i;
            // The last page cannot be removed.
            list.add(new Button(x + w - 10, pageRowY(i) + 2, 10, "✖", pages.size() > 1, () -> {
                List<String> now = pages(node(selected));
                now.remove(index);
                setPages(node(selected), now);
                changed();
                rebuildWidgets();
            }));
        }
        list.add(new Button(x, addPageRowY(), w, "+ Add a page (the NPC says more)",
                pages.size() < MAX_PAGES, () -> {
            List<String> now = pages(node(selected));
            now.add("");
            setPages(node(selected), now);
            changed();
            rebuildWidgets();
        }));

        JsonArray rs = replies(n);
        for (int i = 0; i < rs.size(); i++) {
            final int index = i;
            JsonObject reply = rs.get(i).getAsJsonObject();
            int y = replyRowY(i);
            list.add(new Button(x + w - 10, y + 2, 10, "✖", true, () -> {
                replies(node(selected)).remove(index);
                changed();
                rebuildWidgets();
            }));
            int y2 = y + ROW + 2;
            String target = gotoOf(reply);
            String goLabel = "→ " + (target == null ? "End" : target);
            // Example: a field width of 198 gives third = 64. The target button is 84 wide, If is
            // 54 wide at x + 86, and Do is 56 wide at x + 142.
            int third = (w - 4) / 3;
            list.add(new Button(x, y2, third + 20, goLabel, true, () -> cycleTarget(index, false)));
            int ifCount = reply.has("if") && reply.get("if").isJsonArray()
                    ? reply.getAsJsonArray("if").size() : 0;
            int doCount = reply.has("actions") && reply.get("actions").isJsonArray()
                    ? reply.getAsJsonArray("actions").size() : 0;
            list.add(new Button(x + third + 22, y2, third - 10, "If (" + ifCount + ")", true,
                    () -> openSub(index, "if")));
            list.add(new Button(x + 2 * third + 14, y2, w - 2 * third - 14, "Do (" + doCount + ")", true,
                    () -> openSub(index, "actions")));
        }
        list.add(new Button(x, addReplyRowY(), w, "+ Add a reply", rs.size() < MAX_REPLIES, () -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("text", "…");
            replies(node(selected)).add(reply);
            changed();
            rebuildWidgets();
        }));
        return list;
    }

    /** Opens a reply's conditions or actions in the side panel. */
    private void openSub(int reply, String key) {
        subReply = reply;
        subKey = key;
        panelScroll = 0;
        rebuildWidgets();
    }

    /** Steps a reply's target one box over; the extra step reaches "the conversation ends". */
    private void cycleTarget(int reply, boolean back) {
        JsonArray rs = replies(node(selected));
        if (reply >= rs.size()) return;
        List<String> targets = new ArrayList<>();
        // null stands for End and comes first, so forward steps run End, then every box in key
        // order, then wrap back to End.
        targets.add(null);
        targets.addAll(nodes().keySet());
        JsonObject r = rs.get(reply).getAsJsonObject();
        // A goto naming no box is not in the list, so indexOf gives -1. Stepping forward then
        // lands on End, and stepping back lands on the second-to-last entry.
        int at = targets.indexOf(gotoOf(r));
        String next = targets.get(Math.floorMod(at + (back ? -1 : 1), targets.size()));
        if (next == null) r.remove("goto");
        else r.addProperty("goto", next);
        changed();
    }

    /** Handles a click on one of the sub-panel's chips; answers whether one was hit. */
    private boolean clickSubChips(double mx, double my, boolean back) {
        JsonArray list = subList();
        int x = panelX() + 8;
        int w = PANEL_W - 16;
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isJsonObject()) continue;
            JsonObject entry = list.get(i).getAsJsonObject();
            int y = subRowY(i);
            if (inside(mx, my, x, y, w - 14, ROW)) {
                // Stepping the kind starts a fresh entry: its fields belong to
                // that kind alone.
                List<Kind> kinds = subKinds();
                Kind current = kindOf(kinds, str(entry, "type", ""));
                int at = current == null ? -1 : kinds.indexOf(current);
                // A type missing from the kind list gives -1, so stepping forward picks the first
                // kind.
                Kind next = kinds.get(Math.floorMod(at + (back ? -1 : 1), kinds.size()));
                list.set(i, newEntry(next));
                changed();
                rebuildWidgets();
                return true;
            }
            Kind kind = kindOf(subKinds(), str(entry, "type", ""));
            if (kind == null) continue;
            int fx = x;
            int fy = y + ROW + 2;
            int fieldW = (w - 14) / Math.max(1, kind.fields().size());
            for (Field field : kind.fields()) {
                if (inside(mx, my, fx, fy, fieldW - 3, ROW)) {
                    switch (field.kind()) {
                        case 'b' -> {
                            // A missing toggle reads as off, so the first click turns it on.
                            entry.addProperty(field.key(), !(entry.has(field.key())
                                    && entry.get(field.key()).getAsBoolean()));
                            changed();
                            return true;
                        }
                        case 'c' -> {
                            int idx = field.options().indexOf(
                                    str(entry, field.key(), field.options().get(0)));
                            entry.addProperty(field.key(), field.options().get(
                                    Math.floorMod(idx + (back ? -1 : 1), field.options().size())));
                            changed();
                            return true;
                        }
                        // Animations and particles are picked from a list.
                        case 'a' -> {
                            minecraft.gui.setScreen(PickListScreen.single(this, "Animation",
                                    new ArrayList<>(PickListScreen.animationOptions(false)) {{
                                        addAll(PickListScreen.animationOptions(true).stream()
                                                .filter(o -> !o.id().startsWith("custom:")).toList());
                                    }},
                                    str(entry, field.key(), ""), null, null, id -> {
                                entry.addProperty(field.key(), id);
                                changed();
                            }));
                            return true;
                        }
                        case 'p' -> {
                            minecraft.gui.setScreen(PickListScreen.single(this, "Particles",
                                    PickListScreen.particleOptions(), str(entry, field.key(), ""), null, null, id -> {
                                entry.addProperty(field.key(), id);
                                changed();
                            }));
                            return true;
                        }
                        // A quest id has to match a file's exactly, so it is
                        // picked from the list rather than typed.
                        case 'q' -> {
                            pickQuest(entry, field.key());
                            return true;
                        }
                        // Saved whole, count and components included.
                        case 'I' -> {
                            pickItem(stack -> {
                                // An empty pick clears the field. Otherwise the stack is encoded
                                // whole through the codec; if encoding yields nothing, the old
                                // value stays but the tree is still marked changed.
                                if (stack.isEmpty()) entry.remove(field.key());
                                else ItemStack.CODEC.encodeStart(itemOps(), stack)
                                        .result().ifPresent(json -> entry.add(field.key(), json));
                                changed();
                            });
                            return true;
                        }
                        case 'i' -> {
                            pickItem(stack -> {
                                if (stack.isEmpty()) entry.remove(field.key());
                                else entry.addProperty(field.key(),
                                        BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                                changed();
                            });
                            return true;
                        }
                        default -> {}
                    }
                }
                fx += fieldW;
            }
        }
        return false;
    }

    /** This client's registry-aware JSON ops, for writing and reading item stacks. */
    private DynamicOps<JsonElement> itemOps() {
        return minecraft.level.registryAccess()
                .createSerializationContext(JsonOps.INSTANCE);
    }

    /** The template a quest made here is created for. */
    private String templateId() {
        return parent != null ? parent.templateId() : "";
    }

    /**
     * Picks the quest a reply hands out, with entries to edit the current one or
     * make a new one; a new quest is written into the reply once it is made.
     */
    private void pickQuest(JsonObject entry, String key) {
        String current = str(entry, key, "");
        List<PickListScreen.Option> options = new ArrayList<>();
        if (!current.isEmpty()) {
            options.add(new PickListScreen.Option("@edit",
                    "✎ Edit '" + ClientContent.label(ClientContent.quests(), current) + "'…", ""));
        }
        options.add(new PickListScreen.Option("@new", "+ New quest…", ""));
        options.addAll(PickListScreen.fromIndex(ClientContent.quests()));
        minecraft.gui.setScreen(PickListScreen.single(this, "Quest for this reply",
                options, current, null, null, id -> {
                    // The @-prefixed ids are the two extra entries added above. Every other id is
                    // a quest and is written into the entry.
                    switch (id) {
                        // Editing leaves the reply pointing at the same quest id.
                        case "@edit" -> QuestBuilderScreen.edit(this, current, null);
                        case "@new" -> QuestBuilderScreen.create(this, templateId(),
                                created -> {
                                    entry.addProperty(key, created);
                                    changed();
                                });
                        default -> {
                            entry.addProperty(key, id);
                            changed();
                        }
                    }
                }));
    }

    /**
     * The quest this reply is set to hand the player, if anything in it does.
     * Read from the reply rather than kept somewhere it could drift from.
     */
    private static @Nullable String questGiven(JsonObject reply) {
        if (!reply.has("actions") || !reply.get("actions").isJsonArray()) return null;
        for (JsonElement a : reply.getAsJsonArray("actions")) {
            if (!a.isJsonObject()) continue;
            String type = str(a.getAsJsonObject(), "type", "");
            // The first offer or start action that names a quest wins; later ones are not
            // reported.
            if (type.equals("offer_quest") || type.equals("start_quest")) {
                String quest = str(a.getAsJsonObject(), "quest", "");
                if (!quest.isEmpty()) return quest;
            }
        }
        return null;
    }

    /** Opens the item picker. */
    private void pickItem(Consumer<ItemStack> onPick) {
        minecraft.gui.setScreen(
                new ItemPickerScreen(this, Component.literal("Item for this reply"), onPick));
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // --- interaction -----------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        // The help layer sees every click first.
        if (help.click(mx, my)) return true;
        boolean right = event.button() == 1;
        mouseXNow = mx;
        mouseYNow = my;

        // Toolbar buttons are tested before the panel and canvas because they are drawn over both.
        for (Button b : toolbar()) {
            if (b.contains(mx, my)) {
                b.action().run();
                return true;
            }
        }

        // Clicks on the toolbar strip that miss every button are swallowed, so they never reach
        // the canvas beneath it.
        if (my < TOOLBAR_H) return true;

        if (selected != null && mx >= panelX()) {
            for (Button b : panelButtons()) {
                if (b.contains(mx, my)) {
                    // A right-click on a target button steps it back; handled below.
                    if (right && b.label().startsWith("→")) break;
                    b.action().run();
                    return true;
                }
            }
            // In the sub-panel, chips take the click first; a right-click steps a chip backwards.
            // Anything else goes to the edit fields.
            if (subReply >= 0 && clickSubChips(mx, my, right)) return true;
            if (subReply >= 0) return super.mouseClicked(event, doubleClick);
            if (right) {
                JsonArray rs = replies(node(selected));
                int x = panelX() + 8;
                int third = (PANEL_W - 16 - 4) / 3;
                for (int i = 0; i < rs.size(); i++) {
                    // This is the target button's rectangle from allPanelButtons: x, the second
                    // row of the reply, third + 20 wide, one button tall.
                    if (inside(mx, my, x, replyRowY(i) + ROW + 2, third + 20, BUTTON_H)) {
                        cycleTarget(i, true);
                        return true;
                    }
                }
            }
            return super.mouseClicked(event, doubleClick);
        }

        // Ports are tested before boxes. The port sits on the box's right edge and its 5-pixel
        // reach extends into the box, so a press there starts a link rather than moving the box.
        Object[] port = portAt(mx, my);
        if (port != null) {
            String id = (String) port[0];
            int reply = (Integer) port[1];
            if (right) {
                replies(node(id)).get(reply).getAsJsonObject().remove("goto");
                changed();
                status = Component.literal("That reply now ends the conversation.");
                statusColor = NpcUiTheme.BORDER_DIM;
                if (id.equals(selected)) rebuildWidgets();
                return true;
            }
            drag = Drag.LINK;
            dragNode = id;
            dragReply = reply;
            return true;
        }

        String box = boxAt(mx, my);
        if (box != null) {
            // Choosing a different box resets the sub-panel, the panel scroll and any armed
            // delete. Pressing the box that is already open keeps them.
            if (!box.equals(selected)) {
                selected = box;
                subReply = -1;
                panelScroll = 0;
                deleteArmedAt = -1;
                rebuildWidgets();
            }
            drag = Drag.BOX;
            dragNode = box;
            dragStartX = mx;
            dragStartY = my;
            // The drag keeps the canvas position at press time and adds the mouse delta to it.
            // There is no zoom, so screen pixels equal canvas pixels.
            dragOrigX = pos(box)[0];
            dragOrigY = pos(box)[1];
            return true;
        }

        drag = Drag.PAN;
        dragStartX = mx;
        dragStartY = my;
        dragOrigX = panX;
        dragOrigY = panY;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        mouseXNow = event.x();
        mouseYNow = event.y();
        switch (drag) {
            case PAN -> {
                panX = dragOrigX + (event.x() - dragStartX);
                panY = dragOrigY + (event.y() - dragStartY);
                return true;
            }
            case BOX -> {
                if (dragNode != null) {
                    setPos(dragNode, dragOrigX + (event.x() - dragStartX),
                            dragOrigY + (event.y() - dragStartY));
                    // This sets dirty directly rather than through changed(), so moving a box
                    // leaves an armed save armed. A move of 2 pixels or less, summed over both
                    // axes, does not count as an edit, though the rounded position is still
                    // written.
                    if (Math.abs(event.x() - dragStartX) + Math.abs(event.y() - dragStartY) > 2) {
                        dirty = true;
                    }
                }
                return true;
            }
            case LINK -> {
                return true; // the gesture resolves on release, over a target
            }
            default -> {
                return super.mouseDragged(event, dx, dy);
            }
        }
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        Drag was = drag;
        drag = Drag.NONE;
        if (was == Drag.PAN) {
            // A press and release less than 3 pixels apart on empty canvas counts as a click and
            // clears the selection. A longer drag only pans.
            if (Math.abs(event.x() - dragStartX) + Math.abs(event.y() - dragStartY) < 3
                    && selected != null) {
                selected = null; // a click on empty space clears the selection
                rebuildWidgets();
            }
            return true;
        }
        if (was == Drag.LINK && dragNode != null) {
            // The reply is looked up by the index recorded when the press started.
            JsonObject reply = replies(node(dragNode)).get(dragReply).getAsJsonObject();
            String target = boxAt(event.x(), event.y());
            // The release must be more than 16 pixels (summed over both axes) from the port. A
            // short drag that ends over nothing then does nothing, instead of making a box.
            boolean moved = Math.abs(event.x() - portX(dragNode))
                    + Math.abs(event.y() - portY(dragNode, dragReply)) > 16;
            // Dropping on any box links to it, including the reply's own box, which makes a loop.
            if (target != null) {
                reply.addProperty("goto", target);
                changed();
            } else if (moved && event.x() < canvasRight() && event.y() > TOOLBAR_H) {
                // Dragged into empty space: a new box is made there.
                String created = addNode(event.x() - panX, event.y() - panY - TOOLBAR_H - HEADER / 2.0);
                reply.addProperty("goto", created);
                selected = created;
                subReply = -1;
                panelScroll = 0;
                deleteArmedAt = -1;
            }
            rebuildWidgets();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Over the side panel, scrolling belongs to the panel: it holds as many
        // rows as the box has replies, and they have to be reachable.
        if (selected != null && x >= panelX()) {
            // Example: content ending at 400 on a screen 300 high leaves 400 - 286 = 114 pixels of
            // scroll.
            int maxScroll = Math.max(0, panelContentBottom()
                    - (height - STATUS_H));
            panelScroll = Mth.clamp(
                    panelScroll - (int) Math.signum(scrollY) * (BUTTON_H + 4),
                    0, maxScroll);
            rebuildWidgets();
            return true;
        }
        // The wheel pans the canvas vertically.
        panY += scrollY * 20;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape is offered to the help layer first, then steps out of a sub-panel. Only after
        // that does it reach the default handling, which closes through onClose.
        if (event.isEscape() && help.escape()) return true;
        if (event.isEscape() && subReply >= 0) {
            subReply = -1; // Escape steps out of a nested panel before leaving the screen
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(event);
    }

    /** The game keeps running behind the editor. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // --- rendering -------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        help.begin();
        help.spot(0, TOOLBAR_H, canvasRight(), height - STATUS_H - TOOLBAR_H, "graph.canvas");
        graphics.fill(0, 0, width, height, 0xF00C0614);
        // floorMod keeps the dot grid moving with the pan. Example: panX = 47 puts the first dot
        // column at x = 7.
        int gx0 = Math.floorMod((int) panX, 20);
        int gy0 = Math.floorMod((int) panY, 20);
        for (int gx = gx0; gx < canvasRight(); gx += 20) {
            for (int gy = TOOLBAR_H + gy0; gy < height - STATUS_H; gy += 20) {
                graphics.fill(gx, gy, gx + 1, gy + 1, 0x30D4AF37);
            }
        }

        // Draw order: links, boxes, the pending link, openers, then the toolbar over any canvas
        // scrolled beneath it. The panel, status strip, widgets and help follow on top.
        drawLinks(graphics);
        for (String id : nodes().keySet()) {
            drawBox(graphics, id, mouseX, mouseY);
        }
        if (drag == Drag.LINK && dragNode != null) {
            int px = portX(dragNode);
            int py = portY(dragNode, dragReply);
            drawRoute(graphics, px, py, (int) mouseXNow, (int) mouseYNow, COLOR_LINK, false);
        }

        drawOpeners(graphics);

        graphics.fill(0, 0, width, TOOLBAR_H, NpcUiTheme.PANEL);
        graphics.fill(0, TOOLBAR_H - 1, width, TOOLBAR_H, COLOR_LINK);
        graphics.text(font, titleText(), 8, (TOOLBAR_H - 8) / 2, NpcUiTheme.ACCENT, false);
        help.spot(6, (TOOLBAR_H - 14) / 2, font.width(titleText()) + 4, 14, "graph.title");
        int leftmost = width;
        for (Button b : toolbar()) {
            drawButton(graphics, b, mouseX, mouseY);
            // Only buttons on the right half count, so the left-hand "+ Box" does not move the
            // help button.
            if (b.x() > width / 2) {
                leftmost = Math.min(leftmost, b.x());
            }
        }
        // The help button sits just left of the right-hand toolbar buttons.
        help.button(leftmost - 18, 6);

        if (selected != null && node(selected) != null) {
            drawPanel(graphics, mouseX, mouseY);
        }

        graphics.fill(0, height - STATUS_H, width, height, NpcUiTheme.PANEL);
        graphics.fill(0, height - STATUS_H, width, height - STATUS_H + 1,
                NpcUiTheme.BORDER_DIM);
        Component line = status.getString().isEmpty()
                ? Component.literal(NpcUiTheme.fitting(font, width - 12,
                        "Drag boxes to move · drag empty space to pan · drag from ● to a box to connect, or into space for a new box · right-click ● to end there",
                        "Drag boxes to move · drag space to pan · drag ● to a box to connect, or into space for a new box · right-click ● ends",
                        "Drag ● onto a box to connect, or into space for a new box · right-click ● ends · (?) for help",
                        "Drag ● to connect · right-click ● ends · (?) for help"))
                : status;
        graphics.text(font, font.plainSubstrByWidth(line.getString(), width - 12),
                6, height - STATUS_H + (STATUS_H - 8) / 2, status.getString().isEmpty()
                        ? 0xFF6E6578 : statusColor, false);

        // Widgets are drawn after the panel frames so the edit fields sit on top of them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        help.render(graphics, font, mouseX, mouseY, width, height);
    }

    private final HelpLayer help = new HelpLayer();

    /**
     * An area spot, clipped to the canvas: the canvas runs under the toolbar and
     * stops at the side panel, so the full box would light up buttons it never
     * owns.
     */
    private void canvasSpot(int x, int y, int w, int h, String key) {
        int x1 = Math.min(x + w, canvasRight());
        int y0 = Math.max(y, TOOLBAR_H);
        int y1 = Math.min(y + h, height - STATUS_H);
        help.spot(x, y0, x1 - x, y1 - y0, key);
    }

    /** Which help entry a button has, read from what its label says. */
    private @Nullable String buttonHelpKey(String label) {
        // Help keys follow the label text, so a renamed label needs its match changed here too.
        if (label.equals("Save…")) return "graph.save";
        if (label.equals("Back") || label.startsWith("Discard")) return "graph.back";
        if (label.equals("+ Box")) return "graph.add_box";
        if (label.equals("Cancel")) return "graph.scope.cancel";
        if (label.toLowerCase(Locale.ROOT).contains("only this")) return "graph.scope.only";
        if (label.startsWith("All ") || label.startsWith("Confirm: update")) return "graph.scope.all";
        if (label.equals("✓")) return "graph.panel.name";
        if (label.equals("★ Start box") || label.equals("Make start")) return "graph.panel.make_start";
        if (label.equals("Delete box") || label.equals("Really delete?")) return "graph.panel.delete";
        if (label.equals("✖")) return subReply >= 0 ? "graph.sub.delete" : "graph.panel.remove";
        if (label.startsWith("+ Add a page")) return "graph.panel.add_page";
        if (label.startsWith("→")) return "graph.panel.target";
        if (label.startsWith("If (")) return "graph.panel.if";
        if (label.startsWith("Do (")) return "graph.panel.do";
        if (label.equals("+ Add a reply")) return "graph.panel.add_reply";
        if (label.startsWith("‹ Back")) return "graph.sub.back";
        if (label.startsWith("+ Add condition") || label.startsWith("+ Add reward")) return "graph.sub.add";
        return null;
    }

    private void drawBox(GuiGraphicsExtractor graphics, String id, int mouseX, int mouseY) {
        JsonObject n = node(id);
        if (n == null) return;
        int x = boxX(id);
        int y = boxY(id);
        int h = boxHeight(n);
        // Boxes lying wholly off the visible canvas are skipped.
        if (x > canvasRight() || x + BOX_W < 0 || y > height || y + h < TOOLBAR_H) return;

        boolean isStart = id.equals(start());
        boolean isSelected = id.equals(selected);
        canvasSpot(x, y, BOX_W, h, "graph.box");
        if (isStart) {
            canvasSpot(x + BOX_W - font.width("START") - 6, y + 1,
                    font.width("START") + 4, HEADER - 2, "graph.box.start");
        }
        for (int i = 0; i < replies(n).size(); i++) {
            canvasSpot(portX(id) - 5, portY(id, i) - 5, 11, 11, "graph.port");
        }
        graphics.fill(x, y, x + BOX_W, y + h, NpcUiTheme.PANEL);
        graphics.fill(x, y, x + BOX_W, y + HEADER, isStart ? 0xFF3A2A12 : NpcUiTheme.PANEL_LIGHT);
        graphics.outline(x, y, BOX_W, h,
                isSelected ? NpcUiTheme.TEXT_HOVER : isStart ? COLOR_LINK : NpcUiTheme.BORDER_DIM);
        if (isSelected) graphics.outline(x - 1, y - 1, BOX_W + 2, h + 2, COLOR_LINK);

        // 46 pixels are held back in the title when the START tag shares it.
        String shown = font.plainSubstrByWidth(id, BOX_W - (isStart ? 46 : 8));
        graphics.text(font, shown, x + 4, y + 3, NpcUiTheme.ACCENT, false);
        if (isStart) {
            graphics.text(font, "START", x + BOX_W - font.width("START") - 4, y + 3,
                    NpcUiTheme.TEXT_HOVER, false);
        }

        List<String> pages = pages(n);
        String first = pages.isEmpty() ? "" : pages.get(0);
        List<FormattedCharSequence> preview =
                font.split(Component.literal(first), BOX_W - 8);
        for (int i = 0; i < Math.min(PREVIEW_LINES, preview.size()); i++) {
            graphics.text(font, preview.get(i), x + 4, y + HEADER + 2 + i * LINE,
                    0xFFBFB3A0, false);
        }
        if (pages.size() > 1) {
            String more = "+" + (pages.size() - 1);
            graphics.text(font, more, x + BOX_W - font.width(more) - 4,
                    y + HEADER + 2 + LINE, 0xFF6E6578, false);
        }

        int sepY = y + HEADER + PREVIEW_LINES * LINE + 2;
        graphics.fill(x + 3, sepY, x + BOX_W - 3, sepY + 1, 0x40D4AF37);
        JsonArray rs = replies(n);
        if (rs.isEmpty()) {
            graphics.text(font, "(no replies: click to continue)", x + 4, sepY + 4,
                    0xFF6E6578, false);
        }
        for (int i = 0; i < rs.size(); i++) {
            JsonObject reply = rs.get(i).getAsJsonObject();
            int ry = portY(id, i) - 4;
            // A reply that hands out a quest gets a marker, with the quest named
            // on hover.
            String quest = questGiven(reply);
            int tx = x + 4;
            if (quest != null) {
                graphics.text(font, "!", tx, ry, 0xFFFFD24A, true);
                tx += font.width("!") + 3;
                if (inside(mouseX, mouseY, x, ry - 2, BOX_W - 8, REPLY_ROW)) {
                    help.quiet();
                    graphics.setTooltipForNextFrame(font,
                            Component.literal("Hands out the quest: "
                                    + ClientContent.label(ClientContent.quests(), quest)),
                            mouseX, mouseY);
                }
            }
            String text = font.plainSubstrByWidth("» " + str(reply, "text", ""),
                    BOX_W - 10 - (tx - x));
            graphics.text(font, text, tx, ry, NpcUiTheme.TEXT, false);
            // A port whose reply has conditions or actions is drawn brighter.
            boolean hasExtras = (reply.has("if") && reply.getAsJsonArray("if").size() > 0)
                    || (reply.has("actions") && reply.getAsJsonArray("actions").size() > 0);
            int px = portX(id);
            int py = portY(id, i);
            boolean hover = Math.abs(mouseX - px) <= 5 && Math.abs(mouseY - py) <= 5;
            graphics.fill(px - 3, py - 3, px + 3, py + 3,
                    hover ? NpcUiTheme.TEXT_HOVER : hasExtras ? NpcUiTheme.ACCENT : COLOR_LINK);
            graphics.fill(px - 2, py - 2, px + 2, py + 2,
                    hover ? NpcUiTheme.TEXT_HOVER : 0xFF2A1A08);
        }
    }

    /** Links, drawn beneath the boxes so the cards always read on top. */
    private void drawLinks(GuiGraphicsExtractor graphics) {
        for (String id : nodes().keySet()) {
            JsonObject n = node(id);
            if (n == null) continue;
            JsonArray rs = replies(n);
            for (int i = 0; i < rs.size(); i++) {
                String target = gotoOf(rs.get(i).getAsJsonObject());
                int px = portX(id);
                int py = portY(id, i);
                // The reply being dragged is drawn only as the pending link to the cursor.
                if (drag == Drag.LINK && id.equals(dragNode) && i == dragReply) continue;
                // A goto that names no box is drawn as END as well.
                if (target == null || node(target) == null) {
                    // "Ends the conversation" is a real answer, not an absence.
                    graphics.fill(px + 3, py, px + 14, py + 1, COLOR_END);
                    int tw = font.width("END") + 6;
                    graphics.fill(px + 14, py - 5, px + 14 + tw, py + 5, 0xFF3A1010);
                    graphics.outline(px + 14, py - 5, tw, 10, COLOR_END);
                    graphics.text(font, "END", px + 17, py - 4, COLOR_END, false);
                    continue;
                }
                int tx = boxX(target);
                int ty = boxY(target) + HEADER / 2;
                // A link that points backwards is a loop, so it is drawn apart
                // from the forward ones.
                boolean loop = pos(target)[0] <= pos(id)[0];
                drawRoute(graphics, px, py, tx, ty, loop ? COLOR_LOOP : COLOR_LINK, true);
            }
        }
    }

    /**
     * An orthogonal route: out to the right, along, and back in. When the target
     * is not to the right of the outlet, the wire goes around above both ends.
     */
    private void drawRoute(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color, boolean arrow) {
        // Each end has a 10-pixel stub. Example: x1 = 180 and x2 = 260 give out = 190, in = 250,
        // and a rail at 220. When in is not past out, the wire goes round 14 pixels above the
        // higher end.
        int out = x1 + 10;
        int in = x2 - 10;
        if (in > out) {
            // One vertical rail midway between the two ends.
            int mid = (out + in) / 2;
            hLine(graphics, x1 + 3, mid, y1, color);
            vLine(graphics, mid, y1, y2, color);
            hLine(graphics, mid, x2, y2, color);
        } else {
            // Back around, on a rail a little above the higher end.
            int bend = Math.min(y1, y2) - 14;
            // Starting 3 pixels out clears the port square, which spans 3 pixels either side.
            hLine(graphics, x1 + 3, out, y1, color);
            vLine(graphics, out, y1, bend, color);
            hLine(graphics, in, out, bend, color);
            vLine(graphics, in, bend, y2, color);
            hLine(graphics, in, x2, y2, color);
        }
        if (arrow) {
            // Three 1-pixel columns, 7, 5 and 3 pixels tall, form an arrowhead whose tip stops 2
            // pixels short of the target's edge.
            int as = 4;
            graphics.fill(x2 - as, y2 - as / 2 - 1, x2 - as + 1, y2 + as / 2 + 2, color);
            graphics.fill(x2 - as + 1, y2 - as / 2, x2 - as + 2, y2 + as / 2 + 1, color);
            graphics.fill(x2 - as + 2, y2 - as / 2 + 1, x2 - as + 3, y2 + as / 2, color);
        }
    }

    private static void hLine(GuiGraphicsExtractor g, int xa, int xb, int y, int color) {
        // The +1 makes both endpoints inclusive.
        g.fill(Math.min(xa, xb), y, Math.max(xa, xb) + 1, y + 1, color);
    }

    private static void vLine(GuiGraphicsExtractor g, int x, int ya, int yb, int color) {
        g.fill(x, Math.min(ya, yb), x + 1, Math.max(ya, yb) + 1, color);
    }

    /**
     * Marks where the conversation can open if circumstance asks. Not drawn as
     * links: it is not one, and nothing wires into them.
     */
    private void drawOpeners(GuiGraphicsExtractor graphics) {
        if (!tree.has("openers") || !tree.get("openers").isJsonArray()) return;
        Map<String, Integer> perBox = new HashMap<>();
        for (JsonElement o : tree.getAsJsonArray("openers")) {
            if (!o.isJsonObject()) continue;
            String target = str(o.getAsJsonObject(), "goto", "");
            if (node(target) == null) continue;
            // Further openers on the same box are offset sideways by the label width plus 8.
            int k = perBox.merge(target, 1, Integer::sum) - 1;
            String label = "▶ starts here if…";
            int x = boxX(target) + k * (font.width(label) + 8);
            int y = boxY(target) - 11;
            graphics.fill(x, y, x + font.width(label) + 6, y + 10, 0xFF2A1F08);
            graphics.text(font, label, x + 3, y + 1, NpcUiTheme.BORDER_DIM, false);
            canvasSpot(x, y, font.width(label) + 6, 10, "graph.opener");
        }
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int x0 = panelX();
        graphics.fill(x0, TOOLBAR_H, width, height - STATUS_H, NpcUiTheme.PANEL);
        graphics.fill(x0, TOOLBAR_H, x0 + 1, height - STATUS_H, COLOR_LINK);
        int x = x0 + 8;
        int w = PANEL_W - 16;
        JsonObject n = node(selected);

        if (subReply >= 0) {
            drawSubPanel(graphics, x, w, mouseX, mouseY);
            for (Button b : panelButtons()) {
                drawButton(graphics, b, mouseX, mouseY);
            }
            return;
        }
        label(graphics, "Box", x, panelRowY(0) + 4);
        frame(graphics, x + 38, panelRowY(0), w - 38 - 18);
        panelSpot(x, panelRowY(0), w - 18, ROW, "graph.panel.name", null);

        label(graphics, "The NPC says (one box per page):", x, panelRowY(2) + 5);
        List<String> pages = pages(n);
        for (int i = 0; i < pages.size(); i++) {
            frame(graphics, x, pageRowY(i), w - 14);
            panelSpot(x, pageRowY(i), w - 14, ROW, "graph.panel.page", null);
        }
        // "+ Add a page" is a button and drawn with the others below.

        label(graphics, "The player can reply:", x, repliesLabelY());
        JsonArray rs = replies(n);
        for (int i = 0; i < rs.size(); i++) {
            frame(graphics, x, replyRowY(i), w - 14);
            panelSpot(x, replyRowY(i), w - 14, ROW, "graph.panel.reply", null);
        }
        if (rs.isEmpty() && repliesLabelY() + 12 < height - STATUS_H) {
            graphics.text(font, "No replies: the box ends after the NPC speaks.", x,
                    repliesLabelY() + 12, 0xFF6E6578, false);
        }
        for (Button b : panelButtons()) {
            drawButton(graphics, b, mouseX, mouseY);
        }
    }

    /**
     * The nested panel a reply's If or Do button opens: which reply this is,
     * then each condition or action as a chip to step through plus the fields
     * its kind declares.
     */
    private void drawSubPanel(GuiGraphicsExtractor graphics, int x, int w, int mouseX, int mouseY) {
        JsonObject reply = subReplyObject();
        if (reply == null) return;
        String heading = subKey.equals("if") ? "Show this reply only if:" : "When picked, do:";
        label(graphics, heading, x, panelTop() + 23);
        // Which reply is being edited is on screen, not in someone's memory.
        String quoted = font.plainSubstrByWidth("» " + str(reply, "text", ""), w);
        graphics.text(font, quoted, x + font.width("‹ Back to box") + 18, panelTop() + 7,
                NpcUiTheme.TEXT, false);
        JsonArray list = subList();
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isJsonObject()) continue;
            JsonObject entry = list.get(i).getAsJsonObject();
            int y = subRowY(i);
            Kind kind = kindOf(subKinds(), str(entry, "type", ""));
            String typeLabel = kind == null ? str(entry, "type", "?") + " (from file)" : kind.label();
            chip(graphics, x, y, w - 14, typeLabel + "  ▸", mouseX, mouseY);
            panelSpot(x, y, w - 14, ROW, "graph.sub.entry",
                    (subKey.equals("if") ? "graph.if." : "graph.do.") + str(entry, "type", ""));
            if (kind == null) continue;
            int fx = x;
            int fy = y + ROW + 2;
            int fieldW = (w - 14) / Math.max(1, kind.fields().size());
            for (Field field : kind.fields()) {
                panelSpot(fx, fy, fieldW - 3, ROW, "graph.sub.field", null);
                switch (field.kind()) {
                    case 'b' -> {
                        boolean on = entry.has(field.key()) && entry.get(field.key()).getAsBoolean();
                        chip(graphics, fx, fy, fieldW - 3,
                                (on ? "✔ " : "✖ ") + field.label(), mouseX, mouseY);
                    }
                    case 'c' -> chip(graphics, fx, fy, fieldW - 3,
                            str(entry, field.key(), field.options().get(0)), mouseX, mouseY);
                    case 'a' -> {
                        // The id alone names nothing; the chip reads what the
                        // animation is, so a wave and a put-away do not look alike.
                        String anim = str(entry, field.key(), "");
                        Emote builtIn = Emote.byId(anim);
                        chip(graphics, fx, fy, fieldW - 3,
                                anim.isEmpty() ? "Pick an animation…"
                                        : builtIn != null ? builtIn.label()
                                        : "★ " + anim.substring(anim.indexOf(':') + 1), mouseX, mouseY);
                    }
                    case 'p' -> {
                        String particle = str(entry, field.key(), "");
                        chip(graphics, fx, fy, fieldW - 3,
                                particle.isEmpty() ? "Pick particles…"
                                        : "✦ " + particle.replace("minecraft:", ""), mouseX, mouseY);
                    }
                    case 'q' -> {
                        String quest = str(entry, field.key(), "");
                        chip(graphics, fx, fy, fieldW - 3,
                                quest.isEmpty() ? "Pick or make a quest…"
                                        : "! " + ClientContent.label(ClientContent.quests(), quest),
                                mouseX, mouseY);
                    }
                    case 'i', 'I' -> {
                        // The item is drawn on the chip, followed by its name.
                        ItemStack stack = itemIn(entry, field);
                        chip(graphics, fx, fy, fieldW - 3,
                                stack.isEmpty() ? "Pick item…"
                                        : "    " + stack.getHoverName().getString(), mouseX, mouseY);
                        if (!stack.isEmpty()) graphics.item(stack, fx + 1, fy);
                    }
                    default -> frame(graphics, fx, fy, fieldW - 3);
                }
                fx += fieldW;
            }
        }
        if (list.isEmpty()) {
            graphics.text(font, subKey.equals("if")
                    ? "No conditions: always shown." : "Nothing happens besides the reply.",
                    x, subRowY(0) + BUTTON_H + 6, 0xFF6E6578, false);
        }
    }

    /** The stack an item field holds, for drawing it; empty when nothing readable is set. */
    private ItemStack itemIn(JsonObject entry, Field field) {
        JsonElement e = entry.get(field.key());
        // Without a level there is no registry access to read a stack, so nothing is drawn.
        if (e == null || minecraft.level == null) return ItemStack.EMPTY;
        if (field.kind() == 'I') {
            return ItemStack.OPTIONAL_CODEC
                    .parse(itemOps(), e).result().orElse(ItemStack.EMPTY);
        }
        Identifier key = Identifier.tryParse(e.getAsString());
        Item item = key == null ? null
                : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        return item == null ? ItemStack.EMPTY : item.getDefaultInstance();
    }

    private void label(GuiGraphicsExtractor graphics, String text, int x, int y) {
        // A label is skipped once scrolled under the toolbar or within its own 8-pixel height of
        // the status strip.
        if (y < TOOLBAR_H || y >= height - STATUS_H - 8) return;
        graphics.text(font, text, x, y, 0xFFBFB3A0, false);
    }

    /** The backing of a text field, hidden when scrolled out of the panel. */
    private void frame(GuiGraphicsExtractor graphics, int fx, int fy, int fw) {
        if (fy < TOOLBAR_H || fy > height - STATUS_H - ROW) return;
        graphics.fill(fx, fy, fx + fw, fy + ROW, NpcUiTheme.PANEL_INSET);
        graphics.outline(fx, fy, fw, ROW, NpcUiTheme.BORDER_DIM);
    }

    /** A clickable chip, lit while hovered. */
    private void chip(GuiGraphicsExtractor graphics, int cx, int cy, int cw, String text,
                      int mouseX, int mouseY) {
        if (cy < TOOLBAR_H || cy > height - STATUS_H - ROW) return;
        boolean hover = inside(mouseX, mouseY, cx, cy, cw, ROW);
        graphics.fill(cx, cy, cx + cw, cy + ROW, NpcUiTheme.PANEL_LIGHT);
        graphics.outline(cx, cy, cw, ROW, hover ? COLOR_LINK : NpcUiTheme.BORDER_DIM);
        graphics.text(font, font.plainSubstrByWidth(text, cw - 6), cx + 3, cy + (ROW - 8) / 2,
                hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT, false);
    }

    private void drawButton(GuiGraphicsExtractor graphics, Button b, int mouseX, int mouseY) {
        // Scrolled under the toolbar or the status strip: not drawn.
        if (b.y() < TOOLBAR_H && b.y() > 6) return;
        if (b.y() > height - STATUS_H - BUTTON_H) return;
        boolean hover = b.contains(mouseX, mouseY);
        boolean armedLook = b.label().startsWith("Confirm") || b.label().startsWith("Really");
        graphics.fill(b.x(), b.y(), b.x() + b.w(), b.y() + BUTTON_H, NpcUiTheme.PANEL_LIGHT);
        graphics.outline(b.x(), b.y(), b.w(), BUTTON_H,
                armedLook || hover ? COLOR_LINK : NpcUiTheme.BORDER_DIM);
        int color = !b.enabled() ? 0xFF6E6578 : armedLook ? NpcUiTheme.ACCENT
                                   : b.label().equals("✖") ? hover ? 0xFFE04848 : 0xFF8F8A80
                                   : hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT;
        String text = font.plainSubstrByWidth(b.label(), b.w() - 4);
        graphics.text(font, text,
                b.x() + (b.w() - font.width(text)) / 2, b.y() + (BUTTON_H - 8) / 2, color, false);
        String key = buttonHelpKey(b.label());
        if (key != null) help.spot(b.x(), b.y(), b.w(), BUTTON_H, key);
    }

    /**
     * A side-panel help region, only while it lies fully inside the panel, with
     * an optional second key for what the widget currently holds.
     */
    private void panelSpot(int x, int y, int w, int h, String key, @Nullable String valueKey) {
        // Help regions are added only while wholly inside the panel's visible band.
        if (y < TOOLBAR_H || y + h > height - STATUS_H) return;
        help.spot(x, y, w, h, key, valueKey);
    }
}

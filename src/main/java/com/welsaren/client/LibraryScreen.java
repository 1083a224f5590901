/*
 * Shows the shared custom content of one kind at a time as a sortable list, lets the player upload
 * files through a native file dialog or by dropping them, and deletes entries after a confirming
 * second click. Rows are rebuilt from ClientCustom's manifest on every frame and every click, so
 * the screen keeps no copy of the content. The fields kind, scroll and the armed-delete pair hold
 * all the view state that both mouseClicked and extractRenderState read. Uploads are split into
 * chunks and sent to the server, and outcome messages come back through showResult into the footer
 * status line.
 */
package com.welsaren.client;

import com.welsaren.custom.CustomContent;
import com.welsaren.network.CustomPayloads;
import com.welsaren.network.NpcNetworking;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.sdl.SDL_DialogFileFilter;
import org.lwjgl.system.MemoryUtil;

/**
 * Browser for the shared custom content: sounds, particle pictures, models and
 * animation files. Files are added through a file picker or by dropping them on
 * the window, and can be deleted for everyone.
 */
public class LibraryScreen extends Screen implements ClientContent.Listener {
    /**
     * Layout constants in GUI pixels; SIDE_W is the width of the left category column, and ROW_H
     * is shared by list rows and the hit tests for the delete and play icons.
     */
    private static final int PAD = 8;
    private static final int ROW_H = 14;
    private static final int BUTTON_H = 14;
    private static final int SIDE_W = 104;
    /**
     * How long, in milliseconds, a first click on a delete icon stays armed before a second click
     * no longer deletes.
     */
    private static final long CONFIRM_MS = 3000L;

    /**
     * Parallel arrays indexed by kind: KINDS holds the manifest kind strings compared with
     * CustomContent.kindOf, and KIND_LABELS holds the tab titles.
     */
    private static final String[] KINDS = {"sound", "particle", "model", "animation"};
    private static final String[] KIND_LABELS = {"Sounds", "Particles", "Models", "Animations"};

    private final Screen parent;
    /**
     * Index of the selected tab in KINDS; scroll is the index of the first list row drawn.
     */
    private int kind;
    private int scroll;
    /**
     * Name of the row whose delete icon was clicked once, and the time of that click; together
     * they form the two-click confirmation.
     */
    private @Nullable String armedDelete;
    private long armedAt;
    private Component status = Component.empty();
    private int statusColor = NpcUiTheme.BORDER_DIM;
    private final HelpLayer help = new HelpLayer();
    /**
     * Static, so one pending file dialog is tracked across screen instances; it stays non-null
     * from opening the dialog until its result is handled, which blocks a second dialog.
     */
    private static @Nullable SDL_DialogFileCallback fileCallback;

    public LibraryScreen(Screen parent) {
        super(Component.literal("Custom content library"));
        this.parent = parent;
    }

    /**
     * Static no-op kept callable from elsewhere.
     */
    static void refresh() {
        // Nothing to do: rows are rebuilt from the manifest every frame.
    }

    /**
     * Panel is at most 460 by 290 and keeps an 8-pixel margin on smaller windows; it is centred by
     * panelX and panelY.
     */
    private int panelW() {
        return Math.min(460, width - 16);
    }

    private int panelH() {
        return Math.min(290, height - 16);
    }

    private int panelX() {
        return (width - panelW()) / 2;
    }

    private int panelY() {
        return (height - panelH()) / 2;
    }

    private int listX() {
        return panelX() + SIDE_W + PAD;
    }

    private int listW() {
        return panelW() - SIDE_W - PAD * 2;
    }

    private int listY() {
        return panelY() + 26;
    }

    private int footerY() {
        return panelY() + panelH() - PAD - BUTTON_H;
    }

    /**
     * Rows that fit between the list top and the footer, leaving 30 pixels for the tip line; at
     * least 1 so paging and clamping never divide the list into zero rows.
     */
    private int visibleRows() {
        return Math.max(1, (footerY() - 30 - listY()) / ROW_H);
    }

    /** A row in the list: one piece of content plus the files backing it. */
    private record Row(String name, String detail, List<String> paths) {}

    /**
     * Filters the manifest to the selected kind and builds one row per file, sorted by base name;
     * detail text and backing paths depend on the kind.
     */
    private List<Row> rows() {
        CustomPayloads.Manifest manifest = ClientCustom.manifest();
        String k = KINDS[kind];
        List<Row> rows = new ArrayList<>();
        for (CustomPayloads.FileEntry f : manifest.files()) {
            if (!k.equals(CustomContent.kindOf(f.path()))) continue;
            String name = CustomContent.baseName(f.path());
            // Sizes of 1 MiB and up show one decimal in MB, smaller ones are floored to KB plus
            // one, e.g. 500 bytes shows 1 KB and 2048 bytes shows 3 KB.
            String size = f.size() >= 1 << 20
                ? String.format(Locale.ROOT, "%.1f MB", f.size() / 1_048_576.0)
                : (f.size() / 1024 + 1) + " KB";
            // Mutable list so a model can add its texture, making delete remove both files.
            List<String> paths = new ArrayList<>(List.of(f.path()));
            String detail = size;
            switch (k) {
                case "particle" -> {
                    // Particle rows show the slot assigned in the manifest to the particle with
                    // the same name, or "no slot".
                    String slot = manifest.particles().stream()
                        .filter(s -> s.name().equals(name)).findFirst()
                        .map(s -> "slot " + s.slot()).orElse("no slot");
                    detail = slot + " \u00b7 " + size;
                }
                case "model" -> {
                    // A model counts as textured when a models/<name>.png file is in the manifest.
                    boolean textured = manifest.files().stream()
                        .anyMatch(t -> t.path().equals("models/" + name + ".png"));
                    detail = (textured ? "textured" : "needs " + name + ".png") + " \u00b7 " + size;
                    if (textured) paths.add("models/" + name + ".png");
                }
                case "animation" -> {
                    // Animation rows list the clip names containing this file's base name, each
                    // cut to the part after its last dot; with none found the size is shown
                    // instead.
                    List<String> clips = CustomModels.animationNames().stream()
                        .filter(n -> n.contains(name))
                        .map(n -> n.substring(n.lastIndexOf('.') + 1)).toList();
                    detail = clips.isEmpty() ? size : String.join(", ", clips);
                }
                default -> { }
            }
            rows.add(new Row(name, detail, paths));
        }
        rows.sort(Comparator.comparing(Row::name));
        return rows;
    }

    /**
     * Opens the SDL open-file dialog with no filter and multi-select on; the result arrives later
     * in the callback.
     */
    private void browse() {
        if (fileCallback != null) return;
        // The callback copies the chosen paths out of native memory before leaving, then hands the
        // rest to the client thread.
        fileCallback = SDL_DialogFileCallback.create((userdata, fileList, filter) -> {
            List<String> chosen = new ArrayList<>();
            // fileList is a null-terminated array of C string pointers; a zero list adds nothing,
            // so the dialog result is then ignored.
            if (fileList != 0L) {
                for (int i = 0; ; i++) {
                    long entry = MemoryUtil.memGetAddress(fileList + i * (long) Long.BYTES);
                    if (entry == 0L) break;
                    chosen.add(MemoryUtil.memUTF8(entry));
                }
            }
            // On the client thread the callback frees itself and clears fileCallback, which
            // re-enables browse; files are uploaded only if a library screen is still open.
            Minecraft.getInstance().execute(() -> {
                SDL_DialogFileCallback done = fileCallback;
                fileCallback = null;
                if (done != null) done.free();
                if (!chosen.isEmpty() && Minecraft.getInstance().gui.screen() instanceof LibraryScreen library) {
                    library.upload(chosen.stream().map(p -> Path.of(p)).toList());
                }
            });
        });
        SDLDialog.SDL_ShowOpenFileDialog(fileCallback, 0L, minecraft.getWindow().handle(),
            (SDL_DialogFileFilter.Buffer) null, (CharSequence) null, true);
        status = Component.literal(
            "Choose files: .ogg sounds, .png pictures, .geo.json models, .animation.json animations\u2026");
        statusColor = NpcUiTheme.BORDER_DIM;
    }

    /**
     * Window file drops take the same path as files picked in the dialog.
     */
    public void onFilesDrop(List<Path> files) {
        upload(files);
    }

    /**
     * Sends each supported file to the server as numbered chunks of CustomPayloads.UP_CHUNK bytes,
     * reporting skipped or unreadable files through showResult.
     */
    private void upload(List<Path> files) {
        List<Path> sorted = new ArrayList<>(files);
        // Sorted by order, so models go out before animations, sounds and pictures, and
        // unsupported files come last.
        sorted.sort(Comparator.comparingInt(LibraryScreen::order));
        int sent = 0;
        for (Path file : sorted) {
            String name = file.getFileName().toString();
            // Only the four known extensions rank 0 to 3; order returns 9 for anything else.
            if (order(file) > 3) {
                showResult(false, name + ": NPC Maker takes .ogg, .png, .geo.json and .animation.json files.");
                continue;
            }
            try {
                byte[] data = Files.readAllBytes(file);
                // Ceiling division, at least 1: a file of two and a half chunks sends 3 parts, and
                // an empty file still sends one empty part.
                int parts = Math.max(1, (data.length + CustomPayloads.UP_CHUNK - 1) / CustomPayloads.UP_CHUNK);
                // Files needing more than 200 chunks are refused before any part is sent.
                if (parts > 200) {
                    showResult(false, name + " is too big.");
                    continue;
                }
                for (int part = 0; part < parts; part++) {
                    int from = part * CustomPayloads.UP_CHUNK;
                    byte[] piece = Arrays.copyOfRange(data, from, Math.min(data.length, from + CustomPayloads.UP_CHUNK));
                    NpcNetworking.sendToServer(new CustomPayloads.UploadPart(name, part, parts, piece));
                }
                sent++;
            } catch (Exception e) {
                showResult(false, "Couldn't read " + name + ".");
            }
        }
        // When anything was sent this line replaces earlier per-file messages in the status line.
        if (sent > 0) {
            status = Component.literal("Uploading " + sent + " file" + (sent == 1 ? "" : "s") + "\u2026");
            statusColor = NpcUiTheme.BORDER_DIM;
        }
    }

    /** Upload order: models, animations, sounds, then pictures; anything else sorts last. */
    private static int order(Path file) {
        String n = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (n.endsWith(".geo.json")) return 0;
        if (n.endsWith(".animation.json")) return 1;
        if (n.endsWith(".ogg")) return 2;
        if (n.endsWith(".png")) return 3;
        return 9;
    }

    @Override
    public void showResult(boolean ok, String message) {
        status = Component.literal(message);
        // Green for success, red otherwise; callers can override the colour afterwards, as the
        // delete prompt does.
        statusColor = ok ? 0xFF7FD36A : 0xFFE04848;
    }

    /**
     * Half-open rectangle test: the right and bottom edges are outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private record Button(int x, int w, String label) {}

    /**
     * Footer buttons laid out left to right from the panel's left edge, each 16 pixels wider than
     * its label with 5 pixels between; built again on each call from the current font.
     */
    private List<Button> buttons() {
        List<Button> list = new ArrayList<>();
        int x = panelX() + PAD;
        for (String label : List.of("Upload files\u2026", "Back")) {
            int w = font.width(label) + 16;
            list.add(new Button(x, w, label));
            x += w + 5;
        }
        return list;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        // The help layer gets the click first, so its button and overlay take clicks over the rest
        // of the screen.
        if (help.click(mx, my)) return true;
        // Category tabs
        for (int i = 0; i < KINDS.length; i++) {
            if (inside(mx, my, panelX() + 4, listY() + i * 18, SIDE_W - 8, 15)) {
                kind = i;
                scroll = 0;
                // Switching tabs resets scrolling and drops any armed delete so it cannot carry
                // over to another kind.
                armedDelete = null;
                return true;
            }
        }
        List<Row> rows = rows();
        // Only visible rows are hit-tested; a row's y position is its index minus scroll.
        for (int i = scroll; i < Math.min(rows.size(), scroll + visibleRows()); i++) {
            Row row = rows.get(i);
            int ry = listY() + (i - scroll) * ROW_H;
            // Delete
            if (inside(mx, my, listX() + listW() - 12, ry, 12, ROW_H)) {
                // Second click on the same row within CONFIRM_MS sends one Delete per backing
                // path, e.g. a textured model sends two.
                if (row.name().equals(armedDelete) && Util.getMillis() - armedAt < CONFIRM_MS) {
                    for (String path : row.paths()) {
                        NpcNetworking.sendToServer(new CustomPayloads.Delete(path));
                    }
                    armedDelete = null;
                } else {
                    armedDelete = row.name();
                    armedAt = Util.getMillis();
                    showResult(false, "Click \u2716 again to delete '" + row.name() + "' for everyone.");
                    // Amber instead of showResult's red to mark a pending confirmation.
                    statusColor = 0xFFE0A048;
                }
                return true;
            }
            // Play button previews the sound.
            if (KINDS[kind].equals("sound")
                    && inside(mx, my, listX() + listW() - 28, ry, ROW_H, ROW_H)) {
                // Custom sounds are addressed under the welsaren_custom namespace by base name.
                PickListScreen.playSound("welsaren_custom:" + row.name());
                return true;
            }
        }
        for (Button b : buttons()) {
            if (inside(mx, my, b.x(), footerY(), b.w(), BUTTON_H)) {
                // Buttons are told apart by label, so renaming a label means changing this test
                // and the help spot too.
                if (b.label().startsWith("Upload")) browse();
                else onClose();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Each wheel notch moves two rows, up for positive scrollY, clamped to 0 through rows
        // minus visible; with 20 rows and 8 visible the range is 0 to 12.
        scroll = Mth.clamp(scroll - (int) Math.signum(scrollY) * 2, 0, Math.max(0, rows().size() - visibleRows()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape first closes the help overlay if it takes it; otherwise the default handling
        // runs.
        if (event.isEscape() && help.escape()) return true;
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Goes back to the screen that opened this one instead of closing the GUI.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // help.begin resets the spots collected below; help.render at the end draws over
        // everything, using the spots registered this frame.
        help.begin();
        int x = panelX();
        int y = panelY();
        int w = panelW();
        int h = panelH();
        graphics.fill(x, y, x + w, y + h, NpcUiTheme.PANEL);
        graphics.outline(x, y, w, h, NpcUiTheme.BORDER);
        graphics.text(font, "Custom content library", x + PAD, y + 9, NpcUiTheme.ACCENT, false);
        help.button(x + w - PAD - 12, y + 7);
        // Count of files still being downloaded, shown in amber in the header while it is above
        // zero.
        int waiting = ClientCustom.downloading();
        String note = waiting > 0
            ? "Downloading " + waiting + " file" + (waiting == 1 ? "" : "s") + "\u2026"
            : "Shared with everyone on this server";
        graphics.text(font, note, x + w - PAD - 18 - font.width(note), y + 9,
            waiting > 0 ? 0xFFE0A048 : NpcUiTheme.BORDER_DIM, false);

        graphics.fill(x + 4, listY() - 4, x + w - 4, listY() - 3, NpcUiTheme.BORDER_DIM);
        // Category tabs
        for (int i = 0; i < KINDS.length; i++) {
            int ty = listY() + i * 18;
            boolean selected = i == kind;
            boolean hover = inside(mouseX, mouseY, x + 4, ty, SIDE_W - 8, 15);
            if (selected || hover) {
                graphics.fill(x + 4, ty, x + SIDE_W - 4, ty + 15, NpcUiTheme.PANEL_INSET);
                graphics.outline(x + 4, ty, SIDE_W - 8, 15, selected ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
            }
            // Tab counts come from ClientCustom.names, not from rows(), for all four kinds.
            int count = ClientCustom.names(KINDS[i]).size();
            graphics.text(font, KIND_LABELS[i] + " (" + count + ")", x + 10, ty + 4,
                selected ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT, false);
            help.spot(x + 4, ty, SIDE_W - 8, 15, "library.kind." + KINDS[i]);
        }
        graphics.fill(x + SIDE_W, listY(), x + SIDE_W + 1, footerY() - PAD, NpcUiTheme.BORDER_DIM);

        // List
        List<Row> rows = rows();
        int lx = listX();
        int lw = listW();
        graphics.fill(lx, listY() - 1, lx + lw, listY() + visibleRows() * ROW_H + 1, NpcUiTheme.PANEL_INSET);
        help.spot(lx, listY(), lw - 30, visibleRows() * ROW_H, "library.list");
        // An armed delete that has passed CONFIRM_MS is drawn as unarmed, matching the click
        // check.
        boolean armed = armedDelete != null && Util.getMillis() - armedAt < CONFIRM_MS;
        for (int i = scroll; i < Math.min(rows.size(), scroll + visibleRows()); i++) {
            Row row = rows.get(i);
            int ry = listY() + (i - scroll) * ROW_H;
            boolean hover = inside(mouseX, mouseY, lx, ry, lw, ROW_H);
            if (hover) graphics.fill(lx, ry, lx + lw, ry + ROW_H, 0x30D4AF37);
            String name = font.plainSubstrByWidth(row.name(), lw / 2);
            graphics.text(font, name, lx + 4, ry + 3, NpcUiTheme.TEXT, false);
            // Detail text gets the width left after the name and 50 pixels kept for the icons, and
            // is dropped when that is negative.
            int detailRoom = lw - font.width(name) - 50;
            graphics.text(font, font.plainSubstrByWidth(row.detail(), Math.max(0, detailRoom)),
                lx + 12 + font.width(name), ry + 3, 0xFF8F8A80, false);
            if (KINDS[kind].equals("sound")) {
                boolean overPlay = inside(mouseX, mouseY, lx + lw - 28, ry, ROW_H, ROW_H);
                graphics.text(font, "\u25b6", lx + lw - 25, ry + 3,
                    overPlay ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.BORDER_DIM, false);
                help.spot(lx + lw - 28, ry, ROW_H, ROW_H, "library.play");
            }
            boolean overX = inside(mouseX, mouseY, lx + lw - 12, ry, 12, ROW_H);
            // The armed row keeps its delete icon red even without hover.
            boolean thisArmed = armed && row.name().equals(armedDelete);
            graphics.text(font, "\u2716", lx + lw - 10, ry + 3,
                overX || thisArmed ? 0xFFE04848 : 0xFF8F8A80, false);
            help.spot(lx + lw - 12, ry, 12, ROW_H, "library.delete");
        }
        if (rows.isEmpty()) {
            String empty = switch (KINDS[kind]) {
                case "sound" -> "No sounds yet. Upload .ogg files.";
                case "particle" -> "No particles yet. Upload .png pictures (tall strips animate).";
                case "model" -> "No models yet. Upload a .geo.json with its .png texture.";
                default -> "No animations yet. Upload .animation.json files.";
            };
            graphics.text(font, empty, lx + 4, listY() + 3, NpcUiTheme.BORDER_DIM, false);
        }
        String tip = switch (KINDS[kind]) {
            case "sound" -> "Use them in any sound picker (welsaren_custom:\u2026).";
            case "particle" -> "Use them in any particle picker. Up to 32.";
            case "model" -> "Pick them in Look \u2192 Looks like. Name the .png like the model.";
            default -> "Play them as emotes, idle poses, from rules and dialogue.";
        };
        graphics.text(font, font.plainSubstrByWidth(tip, lw), lx, listY() + visibleRows() * ROW_H + 5,
            0xFF6E6578, false);

        for (Button b : buttons()) {
            boolean hover = inside(mouseX, mouseY, b.x(), footerY(), b.w(), BUTTON_H);
            graphics.fill(b.x(), footerY(), b.x() + b.w(), footerY() + BUTTON_H, NpcUiTheme.PANEL_LIGHT);
            graphics.outline(b.x(), footerY(), b.w(), BUTTON_H, hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
            graphics.centeredText(font, Component.literal(b.label()), b.x() + b.w() / 2,
                footerY() + 3, hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT);
            help.spot(b.x(), footerY(), b.w(), BUTTON_H, b.label().startsWith("Upload") ? "library.upload" : "library.back");
        }
        // Status line, or a drop hint when there is none.
        int leftmost = buttons().get(buttons().size() - 1).x() + buttons().get(buttons().size() - 1).w() + 8;
        String shown = status.getString().isEmpty() ? "Or drop files anywhere on this screen." : status.getString();
        graphics.text(font, font.plainSubstrByWidth(shown, x + w - PAD - leftmost), leftmost, footerY() + 3,
            status.getString().isEmpty() ? 0xFF6E6578 : statusColor, false);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        help.render(graphics, font, mouseX, mouseY, width, height);
    }

}

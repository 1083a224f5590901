/*
 * Shows a centred modal panel with a search box, a scrolling option list and footer buttons, and
 * hands the result back to the caller through callbacks before returning to the parent screen. The
 * two factories decide the mode: single() sets onPick, and multi() sets onDone plus the starting
 * ticked set. The search box's responder updates term and calls refreshFiltered, which rebuilds
 * filtered and clamps scroll. rowAt and buttons() work out hit areas from the same geometry
 * helpers the render pass uses, so clicks land on what is drawn. The static factories build Option
 * lists from registries, custom content, mob disguises and a server index.
 */
package com.welsaren.client;

import com.welsaren.custom.AnimationClip;
import com.welsaren.data.Emote;
import com.welsaren.network.ContentPayloads;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * A small modal picker over a fixed option list: sound events (with a ▶ audition), particle types, mob
 * disguises, animations (with a ▶ preview) and server content ids.
 *
 * <p>Two modes - single-choice (click to pick and return) and multi-select checklist (a "Done" button
 * returns the ticked set). Either can carry a preview button per row, which plays the option instead of
 * selecting it.
 */
public class PickListScreen extends Screen {
  /** One row. {@code id} is the saved value; {@code label} is what shows; {@code detail} is dim trailing text. */
  public record Option(String id, String label, String detail) {}

  private final Screen parent;
  private final List<Option> options;
  /**
   * Id to highlight and scroll to on open; only the single-choice factory supplies it.
   */
  private final @Nullable String current;
  private final @Nullable Consumer<String> preview;
  private final @Nullable Consumer<String> onPick;
  private final @Nullable Consumer<Set<String>> onDone;
  /**
   * Copied from the caller's set so toggling never touches it; insertion order keeps the order in
   * which ids were ticked.
   */
  private final Set<String> ticked = new LinkedHashSet<>();
  /**
   * When non-null, adds a footer button that picks the empty string.
   */
  private final @Nullable String noneLabel;

  private EditBox search;
  /**
   * Kept as a field so a rebuilt screen (init runs again on resize) restores the search text.
   */
  private String term = "";
  /**
   * Index into filtered of the first visible row; always clamped to [0, filtered.size() -
   * visibleRows()].
   */
  private int scroll;
  private List<Option> filtered = List.of();
  private final HelpLayer help = new HelpLayer();

  private static final int PAD = 8;
  private static final int ROW_H = 12;
  private static final int BUTTON_H = 14;

  private PickListScreen(Screen parent, Component title, List<Option> options, @Nullable String current,
      @Nullable Consumer<String> preview, @Nullable String noneLabel, @Nullable Consumer<String> onPick,
      @Nullable Consumer<Set<String>> onDone, Set<String> ticked) {
    super(title);
    this.parent = parent;
    this.options = options;
    this.current = current;
    this.preview = preview;
    this.noneLabel = noneLabel;
    this.onPick = onPick;
    this.onDone = onDone;
    this.ticked.addAll(ticked);
  }

  /** Single-choice picker: clicking a row passes its id to {@code onPick} and returns. */
  public static PickListScreen single(Screen parent, String title, List<Option> options, @Nullable String current,
      @Nullable String noneLabel, @Nullable Consumer<String> preview, Consumer<String> onPick) {
    // No onDone and an empty ticked set, so a row click goes straight to finish().
    return new PickListScreen(parent, Component.literal(title), options, current, preview, noneLabel, onPick, null, Set.of());
  }

  /** Multi-select checklist: Done returns the ticked ids. */
  public static PickListScreen multi(Screen parent, String title, List<Option> options, Set<String> ticked,
      Consumer<Set<String>> onDone) {
    // Null current, preview, noneLabel and onPick, so there is no ▶ column and no none button, and
    // row clicks only toggle ticks.
    return new PickListScreen(parent, Component.literal(title), options, null, null, null, null, onDone, ticked);
  }

  private int panelW() {
    // Capped at 380 px, otherwise leaving an 8 px margin on each side; a 300 px wide screen gives
    // a 284 px panel.
    return Math.min(380, width - 16);
  }

  private int panelH() {
    return Math.min(320, height - 16);
  }

  private int panelX() {
    return (width - panelW()) / 2;
  }

  private int panelY() {
    return (height - panelH()) / 2;
  }

  private int listY() {
    return panelY() + 24;
  }

  private int listH() {
    // Panel height minus the 24 px header, bottom PAD, button strip and a 6 px gap; a 320 px panel
    // gives 320-24-8-14-6 = 268, so visibleRows() is 268/12 = 22.
    return panelH() - 24 - PAD - BUTTON_H - 6;
  }

  private int visibleRows() {
    // At least one row, even when a tiny screen makes listH() zero or negative.
    return Math.max(1, listH() / ROW_H);
  }

  private int buttonsY() {
    return panelY() + panelH() - PAD - BUTTON_H;
  }

  @Override
  protected void init() {
    int sw = 120;
    // Sits in the header's right corner, inside the 124 px inset box drawn in extractRenderState.
    search = new EditBox(font, panelX() + panelW() - PAD - sw, panelY() + 7, sw - 4, 10, Component.empty());
    search.setBordered(false);
    search.setMaxLength(60);
    search.setTextColor(NpcUiTheme.TEXT);
    search.setHint(Component.literal("Search…").withColor(0xFF6E6578));
    // The value is set before the responder is attached, so restoring term does not reset scroll;
    // refreshFiltered is therefore called explicitly below.
    search.setValue(term);
    search.setResponder(s -> {
      term = s;
      scroll = 0;
      refreshFiltered();
    });
    addRenderableWidget(search);
    setInitialFocus(search);
    refreshFiltered();
    // Open scrolled to the current value if it's in the list.
    if (current != null && term.isEmpty()) {
      // Keeps the last index whose id equals current, or -1 if it is not listed.
      int at = -1;
      for (int i = 0; i < filtered.size(); i++) {
        if (filtered.get(i).id().equals(current)) {
          at = i;
        }
      }
      if (at >= 0) {
        // Centres the match: at 50 with 22 visible rows and 100 options gives 50-11 = 39, within
        // the clamp range [0, 78].
        scroll = Mth.clamp(at - visibleRows() / 2, 0, Math.max(0, filtered.size() - visibleRows()));
      }
    }
  }

  private void refreshFiltered() {
    // Case-insensitive substring match on either label or id; a blank or all-space term keeps
    // every option.
    String q = term.toLowerCase(Locale.ROOT).trim();
    List<Option> out = new ArrayList<>();
    for (Option o : options) {
      if (q.isEmpty() || o.label().toLowerCase(Locale.ROOT).contains(q)
          || o.id().toLowerCase(Locale.ROOT).contains(q)) {
        out.add(o);
      }
    }
    filtered = out;
    // Stops scroll pointing past the end once the list shrinks; with 5 matches and 22 rows the
    // upper bound is 0.
    scroll = Mth.clamp(scroll, 0, Math.max(0, filtered.size() - visibleRows()));
  }

  /** The footer buttons for the active mode, laid out left to right. */
  private record Button(int x, int w, String label) {}

  /**
   * Rebuilt on every call because the Done label carries the live tick count, which changes its
   * width; each button is label width plus 14 px, with 5 px gaps.
   */
  private List<Button> buttons() {
    List<String> labels = new ArrayList<>();
    if (onDone != null) {
      labels.add("Done (" + ticked.size() + ")");
    }
    if (noneLabel != null) {
      labels.add(noneLabel);
    }
    labels.add("Cancel");
    List<Button> out = new ArrayList<>();
    int x = panelX() + PAD;
    for (String label : labels) {
      int w = font.width(label) + 14;
      out.add(new Button(x, w, label));
      x += w + 5;
    }
    return out;
  }

  /** The row index under a point, or -1. Respects the current scroll. */
  private int rowAt(double mx, double my) {
    // Excludes the side padding and anything below the last visible row, even if more options
    // exist.
    if (mx < panelX() + PAD || mx >= panelX() + panelW() - PAD || my < listY()
        || my >= listY() + visibleRows() * ROW_H) {
      return -1;
    }
    // Converts the vertical offset to a row and adds scroll; with scroll 10 and my 30 px below
    // listY() the result is 10 + 2 = 12.
    int index = scroll + (int) ((my - listY()) / ROW_H);
    return index < filtered.size() ? index : -1;
  }

  /** Left edge of the ▶ preview column on each row. */
  private int previewX() {
    // The last 14 px inside the right padding; clicks there preview rather than select.
    return panelX() + panelW() - PAD - 14;
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    double mx = event.x();
    double my = event.y();
    // The help layer gets the click first, so its overlay blocks clicks on the list underneath.
    if (help.click(mx, my)) {
      return true;
    }
    int row = rowAt(mx, my);
    if (row >= 0) {
      Option o = filtered.get(row);
      // The preview zone is checked before selection, so ▶ never picks or ticks the row.
      if (preview != null && mx >= previewX()) {
        preview.accept(o.id());
        return true;
      }
      if (onDone != null) {
        // Set.remove returns false when the id was not ticked, so one click toggles it either way.
        if (!ticked.remove(o.id())) {
          ticked.add(o.id());
        }
        return true;
      }
      finish(o.id());
      return true;
    }
    for (Button b : buttons()) {
      if (mx >= b.x() && mx < b.x() + b.w() && my >= buttonsY() && my < buttonsY() + BUTTON_H) {
        // Only multi mode adds a Done button; the parent is restored before onDone receives an
        // immutable copy of the ticks.
        if (b.label().startsWith("Done")) {
          minecraft.gui.setScreen(parent);
          onDone.accept(Set.copyOf(ticked));
        } else if (b.label().equals(noneLabel)) {
          finish("");
        } else {
          // Cancel leaves through onClose, which returns to the parent without calling any
          // callback.
          onClose();
        }
        return true;
      }
    }
    return super.mouseClicked(event, doubleClick);
  }

  private void finish(String id) {
    // The parent is back on screen before onPick runs.
    minecraft.gui.setScreen(parent);
    if (onPick != null) {
      onPick.accept(id);
    }
  }

  @Override
  public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
    // Each wheel notch moves three rows whatever its magnitude; scrolling up (positive scrollY)
    // lowers scroll.
    scroll = Mth.clamp(scroll - (int) Math.signum(scrollY) * 3, 0, Math.max(0, filtered.size() - visibleRows()));
    return true;
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    // Escape goes to the help layer first; only when help.escape() reports it did nothing does the
    // picker close.
    if (event.isEscape() && help.escape()) {
      return true;
    }
    if (event.isEscape()) {
      onClose();
      return true;
    }
    return super.keyPressed(event);
  }

  @Override
  public void onClose() {
    minecraft.gui.setScreen(parent);
  }

  @Override
  public boolean isPauseScreen() {
    // Keeps the game running in single-player while the picker is open.
    return false;
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    int x = panelX();
    int y = panelY();
    int w = panelW();
    int h = panelH();
    graphics.fill(x, y, x + w, y + h, NpcUiTheme.PANEL);
    graphics.outline(x, y, w, h, NpcUiTheme.BORDER);
    int boxX = x + w - PAD - 124;

    // Help spots are registered afresh each frame, matching the current layout and mode.
    help.begin();
    help.button(boxX - 16, y + 5);
    // The title is cut to the space left of the help button.
    graphics.text(font, font.plainSubstrByWidth(title.getString(), boxX - x - PAD - 22), x + PAD, y + 8, NpcUiTheme.ACCENT, false);
    graphics.fill(boxX, y + 4, x + w - PAD, y + 18, NpcUiTheme.PANEL_INSET);
    graphics.outline(boxX, y + 4, x + w - PAD - boxX, 14, NpcUiTheme.BORDER_DIM);
    help.spot(boxX, y + 4, x + w - PAD - boxX, 14, "picklist.search");
    int lx = x + PAD;
    int lw = w - PAD * 2;
    // The row help spot leaves out the ▶ column so that column can have its own spot.
    help.spot(lx, listY(), lw - (preview != null ? 18 : 0), visibleRows() * ROW_H,
        onDone != null ? "picklist.row_multi" : "picklist.row");
    if (preview != null) {
      help.spot(previewX(), listY(), 16, visibleRows() * ROW_H, "picklist.preview");
    }

    // Rows.
    graphics.fill(lx, listY() - 1, lx + lw, listY() + visibleRows() * ROW_H + 1, NpcUiTheme.PANEL_INSET);
    int hovered = rowAt(mouseX, mouseY);
    int end = Math.min(filtered.size(), scroll + visibleRows());
    for (int i = scroll; i < end; i++) {
      Option o = filtered.get(i);
      int ry = listY() + (i - scroll) * ROW_H;
      // A row counts as selected when it is the single-mode current value or a ticked id.
      boolean selected = o.id().equals(current) || ticked.contains(o.id());
      if (i == hovered || selected) {
        // Hover uses a stronger tint (0x40 alpha) than selection (0x20).
        graphics.fill(lx, ry, lx + lw, ry + ROW_H, i == hovered ? 0x40D4AF37 : 0x20D4AF37);
      }
      int tx = lx + 3;
      if (onDone != null) {
        graphics.text(font, ticked.contains(o.id()) ? "☑" : "☐", tx, ry + 2, NpcUiTheme.ACCENT, false);
        tx += 12;
      }
      // Reserves 20 px for the ▶ column when previews exist, 4 px otherwise.
      int textRoom = lw - (tx - lx) - (preview != null ? 20 : 4);
      String label = font.plainSubstrByWidth(o.label(), textRoom);
      graphics.text(font, label, tx, ry + 2, selected ? NpcUiTheme.ACCENT : (i == hovered ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT), false);
      int used = font.width(label) + 6;
      // Detail text is only drawn when at least 20 px remain after the label.
      if (!o.detail().isEmpty() && used < textRoom - 20) {
        graphics.text(font, font.plainSubstrByWidth(o.detail(), textRoom - used), tx + used, ry + 2, 0xFF6E6578, false);
      }
      if (preview != null) {
        boolean overPlay = i == hovered && mouseX >= previewX();
        graphics.text(font, "▶", previewX() + 3, ry + 2, overPlay ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.BORDER_DIM, false);
      }
    }
    if (filtered.isEmpty()) {
      graphics.text(font, "Nothing matches.", lx + 4, listY() + 3, NpcUiTheme.BORDER_DIM, false);
    }

    // Footer buttons.
    for (Button b : buttons()) {
      boolean hover = mouseX >= b.x() && mouseX < b.x() + b.w() && mouseY >= buttonsY()
          && mouseY < buttonsY() + BUTTON_H;
      graphics.fill(b.x(), buttonsY(), b.x() + b.w(), buttonsY() + BUTTON_H, NpcUiTheme.PANEL_LIGHT);
      graphics.outline(b.x(), buttonsY(), b.w(), BUTTON_H, hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
      graphics.centeredText(font, Component.literal(b.label()), b.x() + b.w() / 2, buttonsY() + 3,
          hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT);
    }
    String count = filtered.size() + " shown" + (preview != null ? " · ▶ plays" : "")
        + (onDone != null ? " · click to tick" : "");
    graphics.text(font, count, x + w - PAD - font.width(count), buttonsY() + 3, 0xFF6E6578, false);

    // Super draws the search box; the help cards go on top of everything.
    super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    help.render(graphics, font, mouseX, mouseY, width, height);
  }

  // ---- option factories (the vanilla registries, read client-side) ----

  /** Every sound event the client knows - registered ones and those the sound manager has loaded. */
  public static List<Option> soundOptions() {
    // A TreeSet removes ids listed by both sources and sorts them.
    Set<String> ids = new TreeSet<>();
    BuiltInRegistries.SOUND_EVENT.keySet().forEach(key -> ids.add(key.toString()));
    // Also the sound manager's list so pack-added sounds show too.
    Minecraft.getInstance().getSoundManager().getAvailableSounds().forEach(key -> ids.add(key.toString()));
    List<Option> out = new ArrayList<>();
    for (String id : ids) {
      // Labels drop the minecraft: namespace; other namespaces stay visible.
      out.add(new Option(id, id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id, ""));
    }
    return out;
  }

  /** Audition a sound id as a UI sound; unparseable ids are ignored. */
  public static void playSound(String id) {
    Identifier key = Identifier.tryParse(id);
    if (key == null) {
      return;
    }
    // Ids not in the registry get an event built on the spot, so sounds known only to the sound
    // manager still play.
    SoundEvent event = BuiltInRegistries.SOUND_EVENT.getOptional(key).orElseGet(() -> SoundEvent.createVariableRangeEvent(key));
    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, 1.0F, 1.0F));
  }

  /** Built-in animations (pose or one-shot) plus custom model animations. */
  public static List<Option> animationOptions(boolean poses) {
    List<Option> out = new ArrayList<>();
    // The poses flag chooses between pose emotes and one-shot emotes.
    for (Emote emote : poses ? Emote.poses() : Emote.oneShots()) {
      out.add(new Option(emote.id(), emote.label(), "built in"));
    }
    // Custom model animations, tagged with a "custom:" prefix.
    for (String name : CustomModels.animationNames()) {
      AnimationClip clip = CustomModels.clip(name);
      String shape = clip == null ? "custom"
          : "custom · " + (clip.loop() == AnimationClip.Loop.LOOP ? "loops" : String.format(Locale.ROOT, "%.1f s", clip.length()));
      out.add(new Option("custom:" + name, name, shape));
    }
    return out;
  }

  /** Particle types that take no extra data (simple particle types). */
  public static List<Option> particleOptions() {
    List<Option> out = new ArrayList<>();
    // Custom particles sort first, then the simple vanilla ones.
    for (String name : ClientCustom.names("particle")) {
      out.add(new Option("welsaren_custom:" + name, "★ " + name, "custom"));
    }
    for (ParticleType<?> type : BuiltInRegistries.PARTICLE_TYPE) {
      // Only SimpleParticleType entries are offered.
      if (type instanceof SimpleParticleType) {
        String id = BuiltInRegistries.PARTICLE_TYPE.getKey(type).toString();
        out.add(new Option(id, id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id, ""));
      }
    }
    // Labels starting with ★ (the custom ones) sort before all others, then everything by label
    // ignoring case.
    out.sort((p, q) -> p.label().startsWith("★") != q.label().startsWith("★")
        ? (p.label().startsWith("★") ? -1 : 1) : p.label().compareToIgnoreCase(q.label()));
    return out;
  }

  /** Every mob disguise with a non-empty id, for a disguise checklist. */
  public static List<Option> mobOptions() {
    List<Option> out = new ArrayList<>();
    for (MobDisguises.Option mob : MobDisguises.options()) {
      // Disguises with an empty id are skipped; the id doubles as the dim detail text.
      if (!mob.id().isEmpty()) {
        out.add(new Option(mob.id(), mob.name().getString(), mob.id()));
      }
    }
    return out;
  }

  /** Server-content ids as an option list, sorted by label. */
  public static List<Option> fromIndex(List<ContentPayloads.Entry> entries) {
    List<Option> out = new ArrayList<>();
    for (ContentPayloads.Entry e : entries) {
      // The id is repeated as detail so entries with similar labels can be told apart.
      out.add(new Option(e.id(), e.label(), e.id()));
    }
    out.sort((p, q) -> p.label().compareToIgnoreCase(q.label()));
    return out;
  }
}

/*
 * A modal item chooser that lists item stacks from the creative category tabs, from the creative
 * search tab and from the item registry in a scrollable grid, with a search box and three buttons.
 * init() rebuilds the tab contents and gathers the tab list and the leftover registry items, and
 * refresh() turns the selected tab and the query into the shown list. Clicks, scrolling and
 * drawing all work from the same layout methods, which derive every position from the screen size
 * and font widths, so they always agree. Picking an entry goes back to the parent screen and hands
 * the stack to the callback.
 */
package com.welsaren.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Picks an item from the creative tabs and the item registry, or takes the one the
 * player holds in hand.
 */
public class ItemPickerScreen extends Screen {

    /**
     * COLS times SLOT gives a grid 216 pixels wide, the same as MIN_PANEL_W.
     */
    private static final int COLS = 12;
    private static final int SLOT = 18;
    private static final int PAD = 8;
    private static final int TAB = 20;
    private static final int BUTTON_H = 14;

    /**
     * The screen that picking, clearing and cancelling all return to.
     */
    private final Screen parent;
    /**
     * Receives the chosen stack, or ItemStack.EMPTY from "Clear slot", after the parent screen is
     * back.
     */
    private final Consumer<ItemStack> onPick;

    private final List<CreativeModeTab> tabs = new ArrayList<>();
    /**
     * Registry items that neither the search tab nor any kept category tab lists, filled by
     * init().
     */
    private List<ItemStack> otherItems = List.of();
    /** -1 means every item (the search tab), an index into {@link #tabs} is a creative tab. */
    private int tabIndex = -1;
    /**
     * Index of the first tab entry shown after the left arrow; the "Other" entry counts as index
     * tabs.size().
     */
    private int tabScroll;

    /**
     * First grid row shown, in rows, kept in range by clampScroll().
     */
    private int scroll;

    private String search = "";
    /**
     * The filtered list that slot indices from slotAt() point into, rebuilt by refresh().
     */
    private List<ItemStack> shown = List.of();

    private final HelpLayer help = new HelpLayer();

    public ItemPickerScreen(Screen parent, Component title, Consumer<ItemStack> onPick) {
        super(title);
        this.parent = parent;
        this.onPick = onPick;
    }

    // The panel is at least as wide as the item grid, wider if the buttons need it.
    private static final int MIN_PANEL_W = 216;

    /**
     * The labels are also matched by mouseClicked's switch and by the "Use"/"Clear" prefix checks
     * in rendering, so renaming one means changing those too.
     */
    private static final List<String> BUTTON_LABELS = List.of("Use item in my hand", "Clear slot", "Cancel");
    private static final int BUTTON_GAP = 5;

    private int buttonsWidth() {
        int total = 0;
        // Each button is its text width plus 14 pixels of padding, the same width buttons() uses.
        for (String label : BUTTON_LABELS) total += font.width(label) + 14 + BUTTON_GAP;
        // Drops the gap counted after the last button.
        return total - BUTTON_GAP;
    }

    private int panelW() {
        // Adds 8 pixels of padding on each side, so with narrow buttons the panel is 216 + 16 =
        // 232 wide.
        return Math.max(MIN_PANEL_W, buttonsWidth()) + 16;
    }

    /** How many rows of items are shown at a time. @return that count */
    private int visibleRows() {
        // Reserves 120 pixels for the rest of the panel: a 300-high screen gives 180 / 18 = 10,
        // capped at 8; a 150-high screen gives 1, raised to 3.
        return Math.max(3, Math.min(8, (this.height - 120) / SLOT));
    }

    private int panelH() {
        // With 8 rows this is 22 + 20 + 6 + 144 + 8 + 14 + 8 = 222 pixels.
        return 22 /* title */ + TAB /* tabs */ + 6 + visibleRows() * SLOT + PAD + BUTTON_H + PAD;
    }

    private int panelX() {
        return (this.width - panelW()) / 2;
    }

    private int panelY() {
        return (this.height - panelH()) / 2;
    }

    private int tabsY() {
        return panelY() + 20 + 2;
    }

    private int gridX() {
        return panelX() + (panelW() - COLS * SLOT) / 2;
    }

    private int gridY() {
        return tabsY() + TAB + 6;
    }

    private int buttonsY() {
        return gridY() + visibleRows() * SLOT + PAD;
    }

    private int tabsAcross() {
        // Space left after padding, the "All" tab and 24 pixels for both arrows; a 232-wide panel
        // fits (232 - 16 - 20 - 24) / 20 = 8 tabs.
        return (panelW() - 2 * PAD - TAB - 24) / TAB;
    }

    @Override
    protected void init() {
        Minecraft mc = Minecraft.getInstance();

        // Fills the creative tabs with their items.
        if (mc.player != null && mc.level != null) {
            // Skipped when there is no player or level, and then the tabs keep whatever contents
            // they already had.
            CreativeModeTabs.tryRebuildTabContents(mc.player.connection.enabledFeatures(), true,
                    mc.level.registryAccess());
        }

        // init() runs again whenever the screen is resized, so the list is cleared to avoid
        // duplicates.
        tabs.clear();
        for (CreativeModeTab tab : CreativeModeTabs.allTabs()) {
            // Keeps only category tabs, so the search, hotbar and inventory tabs never get their
            // own entry.
            if (tab.getType() == CreativeModeTab.Type.CATEGORY && tab.shouldDisplay() && tab.hasAnyItems()) {
                tabs.add(tab);
            }
        }

        // Anything no creative tab shows is still included, as the "Other" entry.
        LinkedHashSet<String> inTabs = new LinkedHashSet<>();
        // Compares by registry id only, so an item counts as covered when any variant of it
        // appears in a tab.
        CreativeModeTabs.searchTab().getDisplayItems().forEach(s -> inTabs.add(itemId(s)));
        tabs.forEach(t -> t.getDisplayItems().forEach(s -> inTabs.add(itemId(s))));
        otherItems = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            ItemStack stack = item.getDefaultInstance();
            // Items whose default stack is empty are left out.
            if (!stack.isEmpty() && !inTabs.contains(itemId(stack))) otherItems.add(stack);
        }

        // The edit box sits 4 pixels inside the search background, which is drawn from boxX = x +
        // w - PAD - 104.
        EditBox box = new EditBox(this.font, panelX() + panelW() - PAD - 100, panelY() + 7, 96, 10, Component.empty());
        box.setBordered(false);
        box.setMaxLength(50);
        box.setTextColor(NpcUiTheme.TEXT);
        box.setHint(Component.literal("Search…").withColor(0xFF6E6578));
        // Restores the query after a resize re-runs init().
        box.setValue(search);
        // Every edit jumps back to the top row and rebuilds the list.
        box.setResponder(s -> {
            search = s;
            scroll = 0;
            refresh();
        });
        this.addRenderableWidget(box);
        this.setInitialFocus(box);

        refresh();
    }

    private void refresh() {
        // A query of only spaces counts as no search.
        String q = search.toLowerCase(Locale.ROOT).trim();

        List<ItemStack> source = new ArrayList<>();
        // With a tab selected and no search, the tab's contents appear as they do in creative.
        if (tabIndex >= 0 && q.isEmpty()) {
            // An index past the last tab is the "Other" entry.
            if (tabIndex >= tabs.size()) source.addAll(otherItems);
            else source.addAll(tabs.get(tabIndex).getDisplayItems());
        } else {
            // With a query, every source is searched whatever tab is selected; tabIndex is kept,
            // so clearing the query returns to that tab.
            LinkedHashSet<String> seen = new LinkedHashSet<>();
            for (ItemStack stack : CreativeModeTabs.searchTab().getDisplayItems()) {
                // Exact duplicates across tabs show once, but variants with different data stay
                // separate.
                if (seen.add(key(stack))) source.add(stack);
            }
            for (CreativeModeTab tab : tabs) {
                for (ItemStack stack : tab.getDisplayItems()) {
                    if (seen.add(key(stack))) source.add(stack);
                }
            }
            source.addAll(otherItems);
        }

        if (!q.isEmpty()) {
            // Matches either the shown name or the registry id, so a query such as "stone" matches
            // by id even when the name differs.
            source.removeIf(s -> !s.getHoverName().getString().toLowerCase(Locale.ROOT).contains(q)
                    && !BuiltInRegistries.ITEM.getKey(s.getItem()).toString().contains(q));
        }
        shown = source;
        // A shorter list can leave scroll past the end, so it is pulled back in.
        clampScroll();
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /** Scrollable tab entries: each creative tab, plus "Other" for uncovered items. */
    private int tabCount() {
        return tabs.size() + (otherItems.isEmpty() ? 0 : 1);
    }

    private static String key(ItemStack stack) {
        // Two of the same item with different data are different entries, a potion for poison
        // is not the same thing as a potion for healing.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + "|" + stack.getComponentsPatch();
    }

    private void clampScroll() {
        // Rounds up: 25 items give (25 + 11) / 12 = 3 rows.
        int rows = (shown.size() + COLS - 1) / COLS;
        // The furthest scroll puts the last row at the bottom; with 3 rows and 8 visible it stays
        // 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0, rows - visibleRows()));
    }

    private int slotAt(double mx, double my) {
        if (mx < gridX() || mx >= gridX() + COLS * SLOT || my < gridY() || my >= gridY() + visibleRows() * SLOT) {
            return -1;
        }
        int col = (int) ((mx - gridX()) / SLOT);
        int row = (int) ((my - gridY()) / SLOT);
        // For scroll 2, row 1, column 5 the index is 3 * 12 + 5 = 41.
        int index = (scroll + row) * COLS + col;
        // Empty cells after the last item return -1.
        return index < shown.size() ? index : -1;
    }

    /**
     * All buttons share buttonsY() and BUTTON_H, so only x and width are stored.
     */
    private record Button(int x, int w, String label) {}

    private List<Button> buttons() {
        List<Button> list = new ArrayList<>();
        int x = panelX() + PAD;
        for (String label : BUTTON_LABELS) {
            int w = this.font.width(label) + 14;
            list.add(new Button(x, w, label));
            x += w + BUTTON_GAP;
        }
        return list;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();

        // The help layer gets the click first.
        if (help.click(mx, my)) return true;

        int slot = slotAt(mx, my);
        if (slot >= 0) {
            // A single item is passed on, whatever count the tab listed.
            pick(shown.get(slot).copyWithCount(1));
            return true;
        }

        // Tab row: "All", left arrow, the visible tabs, right arrow.
        if (my >= tabsY() && my < tabsY() + TAB) {
            int x = panelX() + PAD;
            if (mx >= x && mx < x + TAB) {
                selectTab(-1);
                return true;
            }
            int arrowsX = x + TAB + 2;
            if (mx >= arrowsX && mx < arrowsX + 10) {
                // The left arrow stops at the first entry.
                tabScroll = Math.max(0, tabScroll - 1);
                return true;
            }
            int first = arrowsX + 12;
            // The loop ends at tabCount(), so a short list leaves the remaining slots unclickable.
            for (int i = 0; i < tabsAcross() && tabScroll + i < tabCount(); i++) {
                int tx = first + i * TAB;
                if (mx >= tx && mx < tx + TAB) {
                    selectTab(tabScroll + i);
                    return true;
                }
            }
            int rightArrow = first + tabsAcross() * TAB;
            if (mx >= rightArrow && mx < rightArrow + 10) {
                // The right arrow stops once the last entry is visible: with 14 entries and 8
                // across, tabScroll tops out at 6.
                tabScroll = Math.min(Math.max(0, tabCount() - tabsAcross()), tabScroll + 1);
                return true;
            }
        }

        for (Button b : buttons()) {
            if (mx >= b.x() && mx < b.x() + b.w() && my >= buttonsY() && my < buttonsY() + BUTTON_H) {
                switch (b.label()) {
                    case "Use item in my hand" -> {
                        ItemStack held = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem();
                        // With an empty hand nothing happens and the screen stays open; otherwise
                        // the stack is copied with its count.
                        if (!held.isEmpty()) pick(held.copy());
                    }
                    case "Clear slot" -> pick(ItemStack.EMPTY);
                    // "Cancel" and any other label close without picking.
                    default -> onClose();
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    private void selectTab(int index) {
        tabIndex = index;
        scroll = 0;
        refresh();
    }

    private void pick(ItemStack stack) {
        // The parent screen is restored before the callback runs, so the callback sees the parent
        // as the current screen.
        minecraft.gui.setScreen(parent);
        onPick.accept(stack);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Over the tab row it moves along the tabs, everywhere else it scrolls the grid.
        if (y >= tabsY() && y < tabsY() + TAB) {
            // Uses only the sign, so each wheel step moves one tab; scrolling up moves toward the
            // first tab.
            tabScroll = Mth.clamp(tabScroll - (int) Math.signum(scrollY), 0, Math.max(0, tabCount() - tabsAcross()));
        } else {
            // One grid row per wheel step, again by sign only.
            scroll -= (int) Math.signum(scrollY);
            clampScroll();
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape first goes to the help layer, and closes the screen only when that layer does not
        // take it.
        if (event.isEscape() && help.escape()) return true;
        if (event.isEscape()) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Returns to the parent without picking anything.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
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
        graphics.text(this.font, this.title, x + PAD, y + PAD, NpcUiTheme.ACCENT, false);

        int boxX = x + w - PAD - 104;
        // Help spots are registered again every frame after begin(), from the same layout the
        // clicks use.
        help.begin();
        help.button(boxX - 16, y + 5);
        help.spot(boxX, y + 4, x + w - PAD - boxX, 14, "picklist.search");
        help.spot(x + PAD, tabsY(), w - 2 * PAD, TAB, "itempicker.tabs");
        help.spot(gridX(), gridY(), COLS * SLOT, visibleRows() * SLOT, "itempicker.grid");
        for (Button b : buttons()) {
            if (b.label().startsWith("Use")) help.spot(b.x(), buttonsY(), b.w(), BUTTON_H, "itempicker.hand");
            else if (b.label().startsWith("Clear")) help.spot(b.x(), buttonsY(), b.w(), BUTTON_H, "itempicker.clear");
        }

        // Search box
        graphics.fill(boxX, y + 4, x + w - PAD, y + 18, NpcUiTheme.PANEL_INSET);
        graphics.outline(boxX, y + 4, x + w - PAD - boxX, BUTTON_H, NpcUiTheme.BORDER_DIM);

        // Tabs, each drawn as a slot with its icon.
        Component tabTooltip = null;
        int tx = x + PAD;
        // "All" is highlighted only with no tab selected and a blank query.
        drawTab(graphics, tx, tabIndex < 0 && search.isBlank(), null, "All", mouseX, mouseY);
        if (inside(mouseX, mouseY, tx, tabsY(), TAB, TAB)) tabTooltip = Component.literal("All items");

        int arrowsX = tx + TAB + 2;
        // The arrow is dimmed when there is nothing further left.
        graphics.text(this.font, "‹", arrowsX + 2, tabsY() + 6, tabScroll > 0 ? NpcUiTheme.ACCENT : 0xFF4A4256, false);
        int first = arrowsX + 12;
        for (int i = 0; i < tabsAcross() && tabScroll + i < tabCount(); i++) {
            int index = tabScroll + i;
            int cx = first + i * TAB;
            // A typed query overrides the tab, so no tab is highlighted while searching.
            boolean selected = tabIndex == index && search.isBlank();
            if (index < tabs.size()) {
                CreativeModeTab tab = tabs.get(index);
                drawTab(graphics, cx, selected, tab.getIconItem(), null, mouseX, mouseY);
                if (inside(mouseX, mouseY, cx, tabsY(), TAB, TAB)) tabTooltip = tab.getDisplayName();
            } else {
                drawTab(graphics, cx, selected, null, "…", mouseX, mouseY);
                if (inside(mouseX, mouseY, cx, tabsY(), TAB, TAB)) tabTooltip = Component.literal("Other (items no creative tab shows)");
            }
        }
        int rightArrow = first + tabsAcross() * TAB;
        // Lights the right arrow only while entries remain past the visible ones.
        boolean more = tabScroll + tabsAcross() < tabCount();
        graphics.text(this.font, "›", rightArrow + 2, tabsY() + 6, more ? NpcUiTheme.ACCENT : 0xFF4A4256, false);

        // The inset background extends one pixel past the grid on each side.
        graphics.fill(gridX() - 1, gridY() - 1, gridX() + COLS * SLOT + 1, gridY() + visibleRows() * SLOT + 1, NpcUiTheme.PANEL_INSET);
        int hovered = slotAt(mouseX, mouseY);
        for (int row = 0; row < visibleRows(); row++) {
            for (int col = 0; col < COLS; col++) {
                int index = (scroll + row) * COLS + col;
                // Ends the row at the list's end; every later row breaks at once too.
                if (index >= shown.size()) break;
                int sx = gridX() + col * SLOT;
                int sy = gridY() + row * SLOT;
                if (index == hovered) graphics.fill(sx, sy, sx + SLOT, sy + SLOT, 0x40D4AF37);
                // Items are 16 pixels, so a 1-pixel offset centres them in an 18-pixel slot.
                graphics.item(shown.get(index), sx + 1, sy + 1);
            }
        }
        if (shown.isEmpty()) {
            graphics.text(this.font, "Nothing matches.", gridX() + 4, gridY() + 4, NpcUiTheme.BORDER_DIM, false);
        }

        for (Button b : buttons()) {
            boolean hover = inside(mouseX, mouseY, b.x(), buttonsY(), b.w(), BUTTON_H);
            graphics.fill(b.x(), buttonsY(), b.x() + b.w(), buttonsY() + BUTTON_H, NpcUiTheme.PANEL_LIGHT);
            graphics.outline(b.x(), buttonsY(), b.w(), BUTTON_H, hover ? NpcUiTheme.BORDER : NpcUiTheme.BORDER_DIM);
            graphics.centeredText(this.font, Component.literal(b.label()), b.x() + b.w() / 2, buttonsY() + 3,
                    hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.TEXT);
        }
        // The count only shows when it fits between the title and the search box.
        String count = shown.size() + " items";
        // Right-aligns the count 22 pixels left of the search box, clear of the help button drawn
        // 16 pixels left of it.
        int countX = boxX - 22 - this.font.width(count);
        if (countX > x + PAD + this.font.width(this.title) + 6) {
            graphics.text(this.font, count, countX, y + 8, NpcUiTheme.BORDER_DIM, false);
        }

        // Widgets, the search box among them, are drawn after the panel so they sit on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // An item tooltip takes priority over a tab tooltip.
        if (hovered >= 0) {
            graphics.setTooltipForNextFrame(this.font, shown.get(hovered), mouseX, mouseY);
        } else if (tabTooltip != null) {
            graphics.setTooltipForNextFrame(this.font, tabTooltip, mouseX, mouseY);
        }
        // With help active the full overlay is drawn; otherwise only its button.
        if (help.active()) {
            help.render(graphics, font, mouseX, mouseY, this.width, this.height);
        } else {
            help.renderButtonOnly(graphics, font, mouseX, mouseY);
        }
    }

    private void drawTab(GuiGraphicsExtractor graphics, int x, boolean selected, ItemStack icon, String label, int mouseX, int mouseY) {
        boolean hover = inside(mouseX, mouseY, x, tabsY(), TAB, TAB);
        // Drawing TAB - 1 wide leaves a 1-pixel gap between neighbouring tabs.
        graphics.fill(x, tabsY(), x + TAB - 1, tabsY() + TAB, selected ? NpcUiTheme.PANEL_INSET : NpcUiTheme.PANEL_LIGHT);
        graphics.outline(x, tabsY(), TAB - 1, TAB, selected ? NpcUiTheme.BORDER : hover ? NpcUiTheme.TEXT_HOVER : NpcUiTheme.BORDER_DIM);
        if (icon != null) {
            graphics.item(icon, x + 1, tabsY() + 2);
        } else if (label != null) {
            graphics.centeredText(this.font, Component.literal(label), x + TAB / 2, tabsY() + 6, NpcUiTheme.TEXT);
        }
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open bounds, so a point on the right or bottom edge belongs to the next cell.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}

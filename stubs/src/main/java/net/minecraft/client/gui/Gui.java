// Stand-in (plain host) for the game's GUI: HUD layers, the open screen, and the host's input to it.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;
    private final Map<Identifier, HudLayer> layers = new LinkedHashMap<>();
    private @Nullable Screen screen;
    private double mouseX = -1;
    private double mouseY = -1;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public @Nullable Screen screen() {
        return screen;
    }

    /** Closes the open screen ({@code removed}), then opens the new one with the GUI size. */
    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        if (next != null) {
            System.out.println("[screen] " + next.getClass().getSimpleName());
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        } else if (old != null) {
            System.out.println("[screen] closed");
        }
    }

    /** A HUD layer, drawn every frame after those added before it. */
    public void addLayer(Identifier id, HudLayer layer) {
        layers.put(id, layer);
    }

    /** One client tick of the open screen. */
    public void tick() {
        if (screen != null) screen.tick();
    }

    /** The frame: a plain world backdrop, the HUD layers in order, the open screen, its tooltip. */
    public void renderFrame(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        int w = graphics.guiWidth(), h = graphics.guiHeight();
        graphics.fill(0, 0, w, h * 3 / 5, 0xFF7A9CC6);
        graphics.fill(0, h * 3 / 5, w, h, 0xFF5B7A3C);
        for (HudLayer layer : layers.values()) layer.render(graphics, delta);
        Screen shown = screen;
        if (shown != null) {
            int mx = (int) Math.floor(mouseX), my = (int) Math.floor(mouseY);
            shown.extractBackground(graphics, mx, my, delta.partialTick());
            shown.extractRenderState(graphics, mx, my, delta.partialTick());
        }
        graphics.extractTooltip(minecraft.font);
    }

    /** A key pressed and released on the open screen; modifier 1 holds shift meanwhile. */
    public void press(int keyCode, int modifiers) {
        if (screen == null) return;
        boolean shift = (modifiers & InputConstants.MOD_SHIFT) != 0;
        if (shift) Minecraft.setShiftDown(true);
        try {
            screen.keyPressed(new KeyEvent(keyCode, modifiers));
        } finally {
            if (shift) Minecraft.setShiftDown(false);
        }
    }

    /** Each character typed into the open screen. */
    public void type(String text) {
        text.codePoints().forEach(cp -> {
            if (screen != null) screen.charTyped(new CharacterEvent(cp));
        });
    }

    /** The mouse moved to the GUI position, pressed and released there. */
    public void click(double x, double y, int button) {
        if (screen == null) return;
        mouseX = x;
        mouseY = y;
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        Screen target = screen;
        target.mouseClicked(event, false);
        if (screen == target) target.mouseReleased(event);
    }

    /** Pressed at the first GUI position, moved to the second with the button held, released there. */
    public void drag(double x1, double y1, double x2, double y2, int button) {
        if (screen == null) return;
        Screen target = screen;
        mouseX = x1;
        mouseY = y1;
        target.mouseClicked(new MouseButtonEvent(x1, y1, button), false);
        mouseX = x2;
        mouseY = y2;
        MouseButtonEvent end = new MouseButtonEvent(x2, y2, button);
        if (screen == target) target.mouseDragged(end, x2 - x1, y2 - y1);
        if (screen == target) target.mouseReleased(end);
    }

    /** Files dropped on the window go to the open screen. */
    public void drop(java.util.List<java.nio.file.Path> files) {
        if (screen != null) screen.onFilesDrop(files);
    }

    /** The mouse moved to the GUI position and the wheel turned (positive is up). */
    public void scroll(double x, double y, double amount) {
        if (screen == null) return;
        mouseX = x;
        mouseY = y;
        screen.mouseScrolled(x, y, 0, amount);
    }

    @FunctionalInterface
    public interface HudLayer {
        void render(GuiGraphicsExtractor graphics, DeltaTracker delta);
    }
}

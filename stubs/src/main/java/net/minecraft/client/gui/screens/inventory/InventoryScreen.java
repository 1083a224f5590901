// Stand-in (plain host) for the inventory screen's entity preview: not drawn, a faint frame marks its box.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

public final class InventoryScreen {
    private InventoryScreen() {}

    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2,
            int size, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
        graphics.outline(x1, y1, x2 - x1, y2 - y1, 0x60FFFFFF);
    }
}

// Stand-in (plain host) for Fabric's HUD element registry: each element becomes a layer of the GUI,
// drawn every frame after those added before it.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    public static void addLast(Identifier id, Gui.HudLayer element) {
        Minecraft.getInstance().gui.addLayer(id, element);
    }
}

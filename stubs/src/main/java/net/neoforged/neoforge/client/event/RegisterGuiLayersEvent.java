// Stand-in (plain host) for NeoForge's HUD layer registration: each layer is drawn every frame,
// above those registered before it.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    public void registerAboveAll(Identifier id, Gui.HudLayer layer) {
        Minecraft.getInstance().gui.addLayer(id, layer);
    }
}

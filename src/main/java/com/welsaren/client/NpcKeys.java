package com.welsaren.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.welsaren.network.NpcNetworking;
import com.welsaren.network.RequestFactionsPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/** Client-side key bindings. */
public final class NpcKeys {

    /** Asks the server for the factions view. */
    public static final KeyMapping FACTIONS = new KeyMapping(
            "key.welsaren.factions", InputConstants.Type.KEYBOARD, 13,
            KeyMapping.Category.MISC);

    /** Opens the quest journal. */
    public static final KeyMapping QUESTS = new KeyMapping(
            "key.welsaren.quests", InputConstants.Type.KEYBOARD, 14,
            KeyMapping.Category.MISC);

    private NpcKeys() {}

    /** Run every client tick to detect key presses. */
    public static void onClientTick(Minecraft mc) {
        // Drains every queued press in this tick so presses made while blocked don't fire later.
        while (FACTIONS.consumeClick()) {
            // With no player in a world there is nothing to ask the server about.
            if (mc.player != null) {
                // Only ask when no other screen is in the way.
                if (mc.gui.screen() == null) {
                    NpcNetworking.sendToServer(RequestFactionsPayload.INSTANCE);
                }
            }
        }
        while (QUESTS.consumeClick()) {
            if (mc.player != null && mc.gui.screen() == null) {
                QuestJournalScreen.open();
            }
        }
        // Runs every tick whether or not a key was pressed.
        ClientQuests.tick(mc);
    }
}

package com.welsaren.dialogue;

import com.welsaren.entity.NpcEntity;
import com.welsaren.quest.QuestReward;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The inventory and command work that dialogue actions, conditions, quests and rewards share. */
public final class DialogueActions {

    private DialogueActions() {}

    /** How many of {@code item} the player carries. */
    public static int countItem(ServerPlayer player, Item item) {
        Inventory inventory = player.getInventory();
        int count = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /** Puts the stack into the inventory; what does not fit is dropped at the player. */
    public static void give(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /** Takes up to {@code count} of {@code item} out of the inventory. */
    public static void take(ServerPlayer player, Item item, int count) {
        Inventory inventory = player.getInventory();
        int left = count;
        for (int i = 0; i < inventory.getContainerSize() && left > 0; i++) {
            if (inventory.getItem(i).is(item)) left -= inventory.removeItem(i, left).getCount();
        }
        inventory.setChanged();
    }

    /**
     * The run_command action: runs as the player with full permissions and no output, as a quest's
     * command reward does. {@code {player}} becomes the player's name and {@code {npc}} the NPC's
     * UUID.
     */
    public static void runCommand(ServerPlayer player, NpcEntity npc, String command) {
        new QuestReward.Command(command.replace("{npc}", npc.getStringUUID())).give(player);
    }
}

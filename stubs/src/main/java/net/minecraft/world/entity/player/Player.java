// Stand-in (plain host) for the game's player: profile, permissions, game mode, inventory and
// experience. Its main hand is the selected hotbar slot.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    protected GameType gameType = GameType.SURVIVAL;
    protected PermissionSet permissions = PermissionSet.NO_PERMISSIONS;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public PermissionSet permissions() { return permissions; }
    public boolean isCreative() { return gameType == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    @Override public String getScoreboardName() { return gameProfile.name(); }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    /** The inventory is written with the rest, each stack with its slot (read by /data get entity). */
    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        com.google.gson.JsonArray items = new com.google.gson.JsonArray();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            com.google.gson.JsonObject item = ItemStack.CODEC.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, stack).getOrThrow().getAsJsonObject();
            item.addProperty("Slot", i);
            items.add(item);
        }
        output.json().add("Inventory", items);
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        output.putInt("XpLevel", experienceLevel);
        output.putFloat("XpP", experienceProgress);
        output.putInt("XpTotal", totalExperience);
        output.putInt("playerGameType", gameType.ordinal());
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        com.google.gson.JsonArray items = input.json().getAsJsonArray("Inventory");
        if (items != null) for (com.google.gson.JsonElement item : items) {
            int slot = item.getAsJsonObject().get("Slot").getAsInt();
            ItemStack.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, item).result().ifPresent(s -> inventory.setItem(slot, s));
        }
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
        experienceLevel = input.getIntOr("XpLevel", 0);
        experienceProgress = input.getFloatOr("XpP", 0);
        totalExperience = input.getIntOr("XpTotal", 0);
        gameType = GameType.values()[input.getIntOr("playerGameType", gameType.ordinal())];
    }

    /**
     * Unlike the game, negative points never take levels away here: progress can drop below zero
     * and totalExperience is not clamped at zero.
     */
    public void giveExperiencePoints(int points) {
        totalExperience += points;
        experienceProgress += points / (float) getXpNeededForNextLevel();
        while (experienceProgress >= 1.0f) {
            experienceProgress = (experienceProgress - 1.0f) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // The game also resets progress and total experience to zero when the level would go
        // negative; this stub only clamps the level.
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    /** Throws the stack on the ground in front of the player. */
    public @Nullable ItemEntity drop(ItemStack stack, boolean includeThrower, net.minecraft.util.Prediction prediction) {
        return drop(stack, includeThrower);
    }

    public @Nullable ItemEntity drop(ItemStack stack, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        // Unlike the game, the item gets no throw motion and no thrower, and includeThrower is
        // ignored.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }
}

// Stand-in (plain host) for the game's item: stack size, default components, and the hooks the
// game calls when it is used.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public class Item {
    private final int maxStackSize;
    private final float attackDamage;
    private final Map<DataComponentType<?>, Object> components;
    private final @Nullable ResourceKey<Item> id;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.attackDamage = properties.attackDamage;
        this.components = Map.copyOf(properties.components);
        this.id = properties.id;
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    public float getAttackDamage() { return attackDamage; }
    public Map<DataComponentType<?>, Object> components() { return components; }

    public String getDescriptionId() {
        Identifier key = id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath();
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    /** True when using this item runs to the end by itself (eating, drinking). */
    public boolean finishesOnUse() {
        return components.containsKey(DataComponents.FOOD);
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Any food takes 32 ticks here, while the game reads the time from the item's consumable
        // component.
        return stack.has(DataComponents.FOOD) ? 32 : 0;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Unlike the game, eating starts even when the player is not hungry.
        if (getUseDuration(stack, player) > 0) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Eating takes one from the stack. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Unlike the game, eating restores no hunger and takes an item even in creative mode.
        if (stack.has(DataComponents.FOOD)) stack.shrink(1);
        return stack;
    }

    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        return false;
    }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? super.toString() : key.toString();
    }

    public static class Properties {
        private int maxStackSize = 64;
        private float attackDamage;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private @Nullable ResourceKey<Item> id;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties food(net.minecraft.world.food.FoodProperties food) {
            return component(DataComponents.FOOD, food);
        }

        /** Melee damage added to the holder's own. */
        public Properties attackDamage(float damage) {
            this.attackDamage = damage;
            return this;
        }
    }
}

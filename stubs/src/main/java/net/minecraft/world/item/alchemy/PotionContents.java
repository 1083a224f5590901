// Stand-in (plain host) for the game's potion component of a potion item.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record PotionContents(Optional<Holder<Potion>> potion) {
    /**
     * Reads and writes only the potion's id, unlike the game's codec, which can also carry a
     * custom colour, effects and name.
     */
    public static final Codec<PotionContents> CODEC = Codec.STRING.comapFlatMap(name -> {
        Holder<Potion> p = Potions.BY_NAME.get(name.contains(":") ? name : "minecraft:" + name);
        return p != null ? DataResult.success(new PotionContents(Optional.of(p))) : DataResult.error(() -> "Unknown potion " + name);
    }, c -> c.potion().map(p -> "minecraft:" + p.value().name()).orElse(""));

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion));
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        return potion.map(p -> p.value().effects()).orElse(List.of());
    }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }
}

// Stand-in (plain host) for the game's item data components that the mod reads.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ResolvableProfile;

public final class DataComponents {
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType<>("enchantment_glint_override", Codec.BOOL);
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("food", FoodProperties.CODEC);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = new DataComponentType<>("potion_contents", PotionContents.CODEC);
    /**
     * The custom name is a plain String here, while the game's CUSTOM_NAME component holds a text
     * Component.
     */
    public static final DataComponentType<String> CUSTOM_NAME = new DataComponentType<>("custom_name", Codec.STRING);
    public static final DataComponentType<ResolvableProfile> PROFILE = new DataComponentType<>("profile", ResolvableProfile.CODEC);
    public static final List<DataComponentType<?>> ALL = List.of(ENCHANTMENT_GLINT_OVERRIDE, FOOD, POTION_CONTENTS, CUSTOM_NAME, PROFILE);

    private DataComponents() {}
}

// Stand-in (plain host) for the game's potions that the mod names.
package net.minecraft.world.item.alchemy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class Potions {
    static final Map<String, Holder<Potion>> BY_NAME = new LinkedHashMap<>();
    public static final Holder<Potion> HEALING = register("healing", new MobEffectInstance(MobEffects.INSTANT_HEALTH, 1));
    public static final Holder<Potion> REGENERATION = register("regeneration", new MobEffectInstance(MobEffects.REGENERATION, 900));
    public static final Holder<Potion> POISON = register("poison", new MobEffectInstance(MobEffects.POISON, 900));

    private Potions() {}

    /**
     * Potions are held directly in a name map, not registered in the game's potion registry.
     */
    private static Holder<Potion> register(String name, MobEffectInstance... effects) {
        Holder<Potion> h = Holder.direct(new Potion(name, List.of(effects)));
        BY_NAME.put("minecraft:" + name, h);
        return h;
    }
}

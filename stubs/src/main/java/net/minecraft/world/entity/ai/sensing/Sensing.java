// Stand-in (plain host) for the game's sensing; the flat world never blocks sight.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public boolean hasLineOfSight(Entity other) {
        return mob.hasLineOfSight(other);
    }
}

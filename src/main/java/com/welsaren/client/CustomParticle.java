package com.welsaren.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * A particle of one custom slot. It plays the frames of its uploaded strip, which
 * {@link ClientCustom} lists top to bottom in the slot's particle description, once in order over
 * its life, and drifts with the velocity it was spawned with.
 */
public class CustomParticle extends SingleQuadParticle {
    /** Ticks each particle lives; the frames are spread evenly over them. */
    private static final int LIFETIME = 20;

    private final SpriteSet sprites;

    protected CustomParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd, sprites.first());
        this.sprites = sprites;
        // The spawn velocity is kept exactly: no random spread, no drag and no gravity, so a
        // particle sent with speed 0.02 drifts 0.4 blocks over its life.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.friction = 1.0f;
        this.gravity = 0.0f;
        this.lifetime = LIFETIME;
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // The frame follows the age, so frame 0 shows first and the last frame as the particle dies.
        setSpriteFromAge(sprites);
    }

    /** Makes {@link CustomParticle}s for one custom slot from that slot's sprite set. */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd, RandomSource random) {
            return new CustomParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}

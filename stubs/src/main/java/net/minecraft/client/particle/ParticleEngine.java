// Stand-in (plain host) for the game's particle engine: a provider per particle type, made from the
// sprites that the type's description lists, and the live particles, ticked until they die.
package net.minecraft.client.particle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

public class ParticleEngine {
    private static final TextureAtlasSprite MISSING = new TextureAtlasSprite(Identifier.withDefaultNamespace("missingno"));

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ParticleType<?>, MutableSpriteSet> spriteSets = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final RandomSource random = RandomSource.create();

    /** Makes the type's provider at once from its sprite set, read from the class path. */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        MutableSpriteSet sprites = new MutableSpriteSet();
        sprites.load(type, path -> ParticleEngine.class.getClassLoader().getResourceAsStream(path));
        spriteSets.put(type, sprites);
        providers.put(type, registration.create(sprites));
    }

    /** Reads every sprite set again from {@code assets/<ns>/particles/<path>.json} as the given resources
     *  have them (null when absent), as a resource reload does; the providers keep their sets. */
    public void reload(Function<String, @Nullable InputStream> resources) {
        spriteSets.forEach((type, sprites) -> sprites.load(type, resources));
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> @Nullable Particle createParticle(T options, ClientLevel level, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        Particle particle = provider == null ? null : provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed, random);
        if (particle != null) particles.add(particle);
        return particle;
    }

    public void tick() {
        particles.removeIf(p -> {
            p.tick();
            return !p.isAlive();
        });
    }

    /** The host's view of the live particles. */
    public List<Particle> particles() {
        return Collections.unmodifiableList(particles);
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private static final class MutableSpriteSet implements SpriteSet {
        private List<TextureAtlasSprite> sprites = List.of();

        void load(ParticleType<?> type, Function<String, @Nullable InputStream> resources) {
            Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
            List<TextureAtlasSprite> read = new ArrayList<>();
            if (id != null) {
                try (InputStream in = resources.apply("assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json")) {
                    if (in != null) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (JsonElement name : json.getAsJsonArray("textures")) read.add(new TextureAtlasSprite(Identifier.parse(name.getAsString())));
                    }
                } catch (IOException | RuntimeException e) {
                    throw new IllegalStateException("Bad particle description for " + id, e);
                }
            }
            sprites = List.copyOf(read);
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            if (sprites.isEmpty()) return MISSING;
            // Ages 0 to lifetime are split into equal runs, one per sprite.
            int index = (int) ((long) Math.max(0, age) * sprites.size() / (Math.max(0, lifetime) + 1));
            return sprites.get(Math.min(index, sprites.size() - 1));
        }

        @Override
        public TextureAtlasSprite first() {
            return sprites.isEmpty() ? MISSING : sprites.getFirst();
        }
    }
}

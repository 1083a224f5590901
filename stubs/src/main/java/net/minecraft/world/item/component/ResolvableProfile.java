// Stand-in (plain host) for the game's player-skin profile of an entity or a head.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

import java.util.Optional;

public sealed interface ResolvableProfile {
    /**
     * Only a name is kept; the game's codec also carries an id and properties.
     */
    Codec<ResolvableProfile> CODEC = Codec.STRING.xmap(ResolvableProfile::createUnresolved, p -> p.name().orElse(""));

    Optional<String> name();

    static ResolvableProfile createUnresolved(String name) {
        return name.isEmpty() ? Static.EMPTY : new Dynamic(name);
    }

    record Static(Optional<String> name) implements ResolvableProfile {
        public static final Static EMPTY = new Static(Optional.empty());
    }

    record Dynamic(String username) implements ResolvableProfile {
        @Override
        public Optional<String> name() {
            return Optional.of(username);
        }
    }
}

// Stand-in (plain host) for the game's synched value types that the mod uses.
package net.minecraft.network.syncher;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ResolvableProfile;

public final class EntityDataSerializers {
    /**
     * Only a name here; the game's serializers also carry the network codec for each value.
     */
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>("byte");
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>("int");
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>("float");
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>("boolean");
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>("string");
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT = new EntityDataSerializer<>("optional_component");
    public static final EntityDataSerializer<ResolvableProfile> RESOLVABLE_PROFILE = new EntityDataSerializer<>("resolvable_profile");

    private EntityDataSerializers() {}
}

/*
 * Defines quest objectives as a closed set of records, each with its own map codec, and joins them
 * into one dispatch codec keyed by the "type" field. Decoding reads "type", checks it against
 * TYPES, then hands the rest of the same object to that record's codec; encoding goes the other
 * way through type(). Kill adds matches for testing a slain entity. Every record builds its
 * objectives-screen line through label, which defers to the author's text when present. NPC and
 * faction display names come from the NpcContent registries and fall back to the raw id when not
 * found.
 */
package com.welsaren.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.welsaren.content.NpcContent;
import com.welsaren.data.NpcDefinition;
import com.welsaren.entity.NpcEntity;
import com.welsaren.faction.FactionDefinition;
import com.welsaren.faction.Factions;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * What the player has to do. Each type is decoded from the quest file by its {@code type}
 * token through {@link #CODEC}.
 */
public sealed interface QuestObjective permits QuestObjective.Kill, QuestObjective.Collect,
        QuestObjective.Deliver, QuestObjective.Talk, QuestObjective.Reach, QuestObjective.Custom {

    /** The {@code type} token from the quest file. */
    String type();

    /** How many times this must be completed before it shows as done. */
    int count();

    /** The author-supplied label, overriding the generated one. */
    Optional<String> text();

    /** A readable line for the objectives screen. */
    Component label();

    /** The author-supplied label if given, otherwise {@code fallback}. */
    default Component labelOr(String fallback) {
        // The authored string is wrapped as a literal component; the fallback component is built
        // only when text is absent.
        return text().map(Component::literal).orElseGet(() -> Component.literal(fallback));
    }

    /** Kill things. The first present of npc, faction or entity identifies a victim. */
    record Kill(
            Optional<String> entity,
            Optional<String> faction,
            Optional<String> npc,
            int count,
            Optional<String> text
    ) implements QuestObjective {

        /**
         * Count defaults to 1 and must lie in 1–100000. The validate step rejects an object with
         * none of the three victim fields, so a decoded kill objective always names a victim kind.
         */
        static final MapCodec<Kill> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("entity").forGetter(Kill::entity),
                Codec.STRING.optionalFieldOf("faction").forGetter(Kill::faction),
                Codec.STRING.optionalFieldOf("npc").forGetter(Kill::npc),
                Codec.intRange(1, 100_000).optionalFieldOf("count", 1).forGetter(Kill::count),
                Codec.STRING.optionalFieldOf("text").forGetter(Kill::text)
        ).apply(i, Kill::new)).validate(k -> k.entity().isPresent() || k.faction().isPresent() || k.npc().isPresent()
                ? DataResult.success(k)
                : DataResult.error(() -> "A kill objective needs \"entity\", \"faction\" or \"npc\""));

        @Override
        public String type() {
            return "kill";
        }

        /** Whether {@code victim} counts toward this objective. */
        public boolean matches(LivingEntity victim) {
            // Order matters: npc wins over faction, and faction over entity, so later fields are
            // ignored once an earlier one is present.
            if (npc.isPresent()) {
                // Only NPC entities with a non-null instance count, and their template id must
                // equal npc exactly.
                return victim instanceof NpcEntity n
                        && n.instance() != null
                        && n.instance().template().equals(npc.get());
            }
            if (faction.isPresent()) {
                // Anyone in the faction.
                return Factions.factionsOf(victim).contains(faction.get());
            }
            String spec = entity.orElse("");
            // A leading '#' names an entity-type tag, e.g. "#minecraft:undead" tests the victim
            // against tag minecraft:undead. An unparsable id yields false rather than an error.
            if (spec.startsWith("#")) {
                Identifier tagId = Identifier.tryParse(spec.substring(1));
                return tagId != null && victim.is(TagKey.create(Registries.ENTITY_TYPE, tagId));
            }
            // Otherwise the spec is a plain entity-type id, compared with the registry key of the
            // victim's type.
            Identifier id = Identifier.tryParse(spec);
            return id != null && id.equals(BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()));
        }

        @Override
        public Component label() {
            String what;
            if (npc.isPresent()) {
                // Display name from the NPC registry, or the raw template id when it is not
                // registered.
                what = NpcContent.NPCS.get(npc.get()).map(NpcDefinition::displayName).orElse(npc.get());
            } else if (faction.isPresent()) {
                // The faction name plus " members", e.g. faction "guard" with no definition gives
                // "guard members".
                what = NpcContent.FACTIONS.get(faction.get())
                        .map(FactionDefinition::name).orElse(faction.get()) + " members";
            } else {
                String spec = entity.orElse("?");
                if (spec.startsWith("#")) {
                    // Strips the namespace and capitalizes: "#mymod:cave_spiders" becomes "Cave
                    // spiders". Without a ':', indexOf gives -1, so the whole spec is kept, '#'
                    // included.
                    String name = spec.substring(spec.indexOf(':') + 1);
                    what = Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('_', ' ');
                } else {
                    Identifier id = Identifier.tryParse(spec);
                    Optional<EntityType<?>> type = id == null
                            ? Optional.empty()
                            : BuiltInRegistries.ENTITY_TYPE.getOptional(id);
                    // Uses the entity type's translated description, falling back to the raw spec
                    // when the id doesn't parse or isn't registered.
                    what = type.map(t -> t.getDescription().getString()).orElse(spec);
                }
            }
            return labelOr("Kill " + what);
        }
    }

    /** Have this much of an item. */
    record Collect(Item item, int count, Optional<String> text) implements QuestObjective {

        /**
         * The item must be a registered item id, or decoding fails.
         */
        static final MapCodec<Collect> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(Collect::item),
                Codec.intRange(1, 100_000).optionalFieldOf("count", 1).forGetter(Collect::count),
                Codec.STRING.optionalFieldOf("text").forGetter(Collect::text)
        ).apply(i, Collect::new));

        @Override
        public String type() {
            return "collect";
        }

        @Override
        public Component label() {
            // Uses the default stack's name, so the count is not part of the label.
            return labelOr("Collect " + item.getDefaultInstance().getHoverName().getString());
        }
    }

    /** Bring this item to that NPC. */
    record Deliver(Item item, int count, String npc, Optional<String> text) implements QuestObjective {

        /**
         * Unlike Kill, npc here is required and is a single template id.
         */
        static final MapCodec<Deliver> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(Deliver::item),
                Codec.intRange(1, 100_000).optionalFieldOf("count", 1).forGetter(Deliver::count),
                Codec.STRING.fieldOf("npc").forGetter(Deliver::npc),
                Codec.STRING.optionalFieldOf("text").forGetter(Deliver::text)
        ).apply(i, Deliver::new));

        @Override
        public String type() {
            return "deliver";
        }

        @Override
        public Component label() {
            return labelOr("Bring " + item.getDefaultInstance().getHoverName().getString()
                    + " to " + npcName(npc));
        }
    }

    /** Talk to an NPC. One conversation. */
    record Talk(String npc, Optional<String> text) implements QuestObjective {

        static final MapCodec<Talk> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("npc").forGetter(Talk::npc),
                Codec.STRING.optionalFieldOf("text").forGetter(Talk::text)
        ).apply(i, Talk::new));

        @Override
        public String type() {
            return "talk";
        }

        /**
         * Fixed at one because this codec reads no count field.
         */
        @Override
        public int count() {
            return 1;
        }

        @Override
        public Component label() {
            return labelOr("Talk to " + npcName(npc));
        }
    }

    /** Get to a place, within {@code radius}, optionally in a given dimension. */
    record Reach(
            Vec3 pos,
            double radius,
            Optional<Identifier> dimension,
            Optional<String> text
    ) implements QuestObjective {

        /**
         * The radius defaults to 5.0 and must lie in 0.5–1024; the dimension stays empty when
         * omitted.
         */
        static final MapCodec<Reach> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Vec3.CODEC.fieldOf("pos").forGetter(Reach::pos),
                Codec.doubleRange(0.5, 1024.0).optionalFieldOf("radius", 5.0).forGetter(Reach::radius),
                Identifier.CODEC.optionalFieldOf("dimension").forGetter(Reach::dimension),
                Codec.STRING.optionalFieldOf("text").forGetter(Reach::text)
        ).apply(i, Reach::new));

        @Override
        public String type() {
            return "reach";
        }

        @Override
        public int count() {
            // Fixed at one because this codec reads no count field.
            return 1;
        }

        @Override
        public Component label() {
            // Coordinates are rounded to whole numbers: (10.6, 64.0, -3.2) shows as "Go to 11 64
            // -3".
            return labelOr(String.format("Go to %.0f %.0f %.0f", pos.x, pos.y, pos.z));
        }
    }

    /** Anything else, identified by its {@code id}. */
    record Custom(String id, int count, Optional<String> text) implements QuestObjective {

        static final MapCodec<Custom> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Custom::id),
                Codec.intRange(1, 100_000).optionalFieldOf("count", 1).forGetter(Custom::count),
                Codec.STRING.optionalFieldOf("text").forGetter(Custom::text)
        ).apply(i, Custom::new));

        @Override
        public String type() {
            return "custom";
        }

        @Override
        public Component label() {
            // Underscores become spaces with no capitalization: id "light_beacons" gives "light
            // beacons".
            return labelOr(id.replace('_', ' '));
        }
    }

    /**
     * Shared by Deliver and Talk. It returns the template's display name, or the raw template id
     * if that id is unregistered.
     */
    private static String npcName(String template) {
        return NpcContent.NPCS.get(template).map(NpcDefinition::displayName).orElse(template);
    }

    /**
     * Each key must equal the type() of the record its codec decodes, so that encoding picks the
     * same codec that decoding would.
     */
    Map<String, MapCodec<? extends QuestObjective>> TYPES = Map.of(
            "kill", Kill.CODEC,
            "collect", Collect.CODEC,
            "deliver", Deliver.CODEC,
            "talk", Talk.CODEC,
            "reach", Reach.CODEC,
            "custom", Custom.CODEC
    );

    /**
     * Rejects unknown tokens before dispatch and lists the known ones in the error, so TYPES::get
     * below is only reached with a present key while decoding.
     */
    Codec<String> TYPE_CODEC = Codec.STRING.validate(t -> TYPES.containsKey(t)
            ? DataResult.success(t)
            : DataResult.error(() -> "Unknown objective type '" + t + "'. Known: " + TYPES.keySet()));

    /**
     * Reads "type" with TYPE_CODEC, then decodes the remaining fields of the same object with the
     * chosen map codec.
     */
    Codec<QuestObjective> CODEC = TYPE_CODEC.dispatch("type", QuestObjective::type, TYPES::get);
}

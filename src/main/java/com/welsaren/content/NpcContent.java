/*
 * Holds the four content folders for the current world and fills them from the save directory on
 * load. Dialogues and quests are each seeded from bundled resource files before loading if their
 * folder is empty. Factions and NPCs are then loaded, and when both turned out empty a starter set
 * is written through the folders' save method, which also stores each value in memory, so no
 * second load is needed. Every folder decodes with the same registry-aware JSON ops built from the
 * server, and only the NPC folder passes file contents through a template preprocessing step
 * first.
 */
package com.welsaren.content;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.welsaren.Constants;
import com.welsaren.data.Appearance;
import com.welsaren.data.ArmStyle;
import com.welsaren.data.Behavior;
import com.welsaren.data.CombatStance;
import com.welsaren.data.Effects;
import com.welsaren.data.Equipment;
import com.welsaren.data.ItemUse;
import com.welsaren.data.MovementMode;
import com.welsaren.data.NpcDefinition;
import com.welsaren.data.SoundSpec;
import com.welsaren.data.Sounds;
import com.welsaren.data.Speech;
import com.welsaren.data.Stats;
import com.welsaren.data.Voice;
import com.welsaren.dialogue.DialogueTree;
import com.welsaren.faction.FactionDefinition;
import com.welsaren.faction.Relation;
import com.welsaren.faction.StandingTier;
import com.welsaren.quest.QuestDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Per-world content: {@code <save>/welsaren/{npcs,factions,dialogues,quests}/*.json}, one file
 * per definition. Bundled example dialogues and quests are copied into their folders while those
 * are empty; the example NPC and factions are written when both the NPC and faction folders are empty.
 */
public final class NpcContent {
    /**
     * Each NPC file is run through the preset template hook before decoding, so NPC files may be
     * shorter than the full codec shape.
     */
    public static final ContentFolder<NpcDefinition> NPCS =
            new ContentFolder<>("npc", NpcDefinition.CODEC, NpcPresets::applyTemplate);
    public static final ContentFolder<FactionDefinition> FACTIONS =
            new ContentFolder<>("faction", FactionDefinition.CODEC);
    public static final ContentFolder<DialogueTree> DIALOGUES =
            new ContentFolder<>("dialogue", DialogueTree.CODEC);
    public static final ContentFolder<QuestDefinition> QUESTS =
            new ContentFolder<>("quest", QuestDefinition.CODEC);

    /** Bundled example dialogue/quest files, copied verbatim into an empty folder. */
    private static final String[] EXAMPLE_DIALOGUES = {"dawnguard_sentry"};
    /**
     * Names map to bundled resources under /welsaren_examples/<kind>/<name>.json.
     */
    private static final String[] EXAMPLE_QUESTS = {"restless_dead"};

    private NpcContent() {
    }

    public static Path root(MinecraftServer server) {
        // All four folders live under this directory inside the world save, so content is per
        // world.
        return server.getWorldPath(LevelResource.ROOT).resolve("welsaren");
    }

    /** Loads every folder, writing the examples first where the folders are empty. */
    public static void load(MinecraftServer server) {
        Path root = root(server);
        // Wraps plain JSON ops with the server's registry access, so codecs that refer to registry
        // entries such as items can encode and decode.
        DynamicOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        // Copying happens before the matching load so the fresh example files are picked up by
        // that same load.
        copyExamplesIfEmpty(root.resolve("dialogues"), "dialogues", EXAMPLE_DIALOGUES);
        DIALOGUES.load(root.resolve("dialogues"), ops);
        copyExamplesIfEmpty(root.resolve("quests"), "quests", EXAMPLE_QUESTS);
        QUESTS.load(root.resolve("quests"), ops);
        FACTIONS.load(root.resolve("factions"), ops);
        NPCS.load(root.resolve("npcs"), ops);
        // Checked after loading, so only definitions that decoded successfully count; a world that
        // has factions but no NPCs, or the reverse, is not seeded.
        if (NPCS.isEmpty() && FACTIONS.isEmpty()) {
            writeExamples(); // seed both folders with a starter set
        }
    }

    /** Copies the bundled example files into a folder, only while that folder is still empty. */
    private static void copyExamplesIfEmpty(Path dir, String kind, String[] names) {
        try {
            // Created first so Files.list below does not fail on a new world.
            Files.createDirectories(dir);
            try (Stream<Path> existing = Files.list(dir)) {
                // Any entry at all, including non-JSON files or subfolders, counts as non-empty
                // and stops seeding.
                if (existing.findAny().isPresent()) {
                    return;
                }
            }
            for (String name : names) {
                try (InputStream in = NpcContent.class
                        .getResourceAsStream("/welsaren_examples/" + kind + "/" + name + ".json")) {
                    // A missing resource skips only that one name; the others are still copied.
                    if (in == null) {
                        Constants.LOG.warn("Bundled example {}/{} is missing from the jar", kind, name);
                        continue;
                    }
                    // Plain copy with no replace option; it relies on the folder having been empty
                    // a moment ago.
                    Files.copy(in, dir.resolve(name + ".json"));
                }
            }
        } catch (IOException e) {
            // An I/O error here stops the remaining copies for this kind only; load still goes on
            // and loads whatever did land.
            Constants.LOG.error("Could not write example {}", kind, e);
        }
    }

    private static void writeExamples() {
        // Saves run in sequence, so an I/O error on one leaves the earlier files written and skips
        // the rest.
        try {
            // Neutral to players by default; hostile to the undead and the vampire court.
            FACTIONS.save("dawnguard", FactionDefinition.of("Dawnguard", "#C8A24A",
                    List.of(), Map.of("undead", Relation.HOSTILE, "vampire_court", Relation.HOSTILE),
                    Relation.NEUTRAL, List.of("vampire_court")));
            // Built with the shorthand factory, then rebuilt: the second definition copies every
            // field and differs only in its final boolean, set to true.
            FactionDefinition undead = FactionDefinition.of("Undead", "#5A8A3C",
                    List.of("minecraft:undead"), Map.of("dawnguard", Relation.HOSTILE, "vampire_court", Relation.ALLIED),
                    Relation.HOSTILE, List.of());
            FACTIONS.save("undead", new FactionDefinition(undead.name(), undead.color(), undead.entityTypes(),
                    undead.entityTags(), undead.relations(), undead.defaultPlayerRelation(), undead.hostileBelow(),
                    undead.alliedAbove(), undead.excludes(), undead.reputationChanges(), undead.standings(), true));
            // Same rebuild pattern, this time swapping in the custom standing tiers below and
            // setting the final boolean to false.
            FactionDefinition court = FactionDefinition.of("Vampire Court", "#8B1E3F",
                    List.of(), Map.of("dawnguard", Relation.HOSTILE, "undead", Relation.ALLIED),
                    Relation.NEUTRAL, List.of("dawnguard"));
            // Custom titled standing tiers, from Elder down to Prey.
            FACTIONS.save("vampire_court", new FactionDefinition(court.name(), court.color(),
                    court.entityTypes(), court.entityTags(), court.relations(), court.defaultPlayerRelation(),
                    court.hostileBelow(), court.alliedAbove(), court.excludes(), court.reputationChanges(),
                    List.of(new StandingTier("Elder", 75, "#E8C46A"), new StandingTier("Kin", 50, "#C0397A"),
                            new StandingTier("Fledgling", 20, "#B05C8A"), new StandingTier("Guest", -19, "#BBBBBB"),
                            new StandingTier("Thrall", -49, "#8A6A7A"), new StandingTier("Prey", -100, "#E04848")),
                    false));

            // Refers to the dawnguard faction saved above and to the bundled dawnguard_sentry
            // dialogue id, which exists only if the example dialogue was copied into this world's
            // dialogues folder.
            NPCS.save("example_guard", new NpcDefinition(
                    "Dawnguard Sentry",
                    Optional.empty(),
                    new Appearance(Optional.empty(), Optional.empty(), Optional.empty(), ArmStyle.AUTO, "#C8A24A",
                            true, 1.0F),
                    new Stats(40.0, 6.0, 8.0, 0.3, 0.2),
                    new Behavior(MovementMode.STATIONARY, 8, CombatStance.GUARD, false, true, true, 60,
                            ItemUse.DEFAULT, true),
                    new Equipment(new ItemStack(Items.IRON_SWORD), new ItemStack(Items.SHIELD),
                            new ItemStack(Items.IRON_HELMET), new ItemStack(Items.IRON_CHESTPLATE), ItemStack.EMPTY,
                            new ItemStack(Items.IRON_BOOTS), 0.0F),
                    List.of(new ItemStack(Items.BOW), new ItemStack(Items.ARROW, 16),
                            PotionContents.createItemStack(Items.POTION, Potions.HEALING),
                            new ItemStack(Items.BREAD, 8), new ItemStack(Items.MILK_BUCKET),
                            new ItemStack(Items.TORCH, 16)),
                    new Sounds(Optional.empty(), Optional.of(new SoundSpec(
                                    Identifier.withDefaultNamespace("entity.villager.ambient"), 1.0F, 0.8F)),
                            Optional.empty(), Optional.empty(),
                            new Voice(Identifier.withDefaultNamespace("block.note_block.bass"),
                                    0.8F, 0.25F, true)),
                    List.of("dawnguard"),
                    Optional.of("dawnguard_sentry"), // the bundled example dialogue
                    List.of("Halt, traveller.", "The night is full of the restless dead. Stay close to the torches."),
                    new Speech(true,
                            List.of("Halt, traveller.", "Stay where I can see you."),
                            List.of("<i>Quiet tonight...</i>", "Keep your torch lit.", "I smell grave dirt on the wind."),
                            List.of("Hey! Watch it!", "Careful with that blade."),
                            true, 8, 25, 120),
                    List.of(), Effects.NONE));
            // Reached only when every save above succeeded.
            Constants.LOG.info("Wrote example NPC Maker content");
        } catch (IOException e) {
            // Files written before the failure stay on disk and in memory, and because the NPC
            // folder is then non-empty the next load will not reseed.
            Constants.LOG.error("Could not write example content", e);
        }
    }
}

/*
 * Keeps a static list of pending respawns, each a copy of an NPC instance with its dimension and a
 * due tick on the overworld game clock. load() must run first: it clears the list, sets the file
 * path and reads any saved entries, and save() does nothing before that. schedule() adds an entry
 * and writes the file. tick() places entries that are due and whose home chunk is loaded, drops
 * those whose dimension is gone, and saves only when the list changed.
 */
package com.welsaren.entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.welsaren.Constants;
import com.welsaren.content.NpcContent;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Scheduled respawns of NPCs. When the scheduled time elapses, the saved instance is placed again.
 * Pending entries survive restarts via {@code respawns.json} - a saved copy of {@link NpcInstance},
 * not a living entity reference.
 */
public final class NpcRespawns {
    /**
     * dueTick is an absolute overworld game time rather than a countdown, so a saved entry keeps
     * its deadline after a reload.
     */
    private record Pending(NpcInstance instance, ResourceKey<Level> dimension, long dueTick) {
        static final Codec<Pending> CODEC = RecordCodecBuilder.create(i -> i
                .group(
                        NpcInstance.CODEC.fieldOf("npc").forGetter(Pending::instance),
                        Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Pending::dimension),
                        Codec.LONG.fieldOf("due_tick").forGetter(Pending::dueTick))
                .apply(i, Pending::new));
    }

    private static final Codec<List<Pending>> LIST_CODEC = Pending.CODEC.listOf();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Null until load() runs; save() checks it so that writes before loading are skipped.
     */
    private static Path file;

    private NpcRespawns() {
    }

    public static void load(MinecraftServer server) {
        PENDING.clear();
        file = NpcContent.root(server).resolve("respawns.json");
        if (!Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // resultOrPartial logs the decode error and passes on whatever could still be decoded
            // instead of failing outright.
            LIST_CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader))
                    .resultOrPartial(err -> Constants.LOG.error("Invalid respawns.json: {}", err))
                    .ifPresent(PENDING::addAll);
        } catch (Exception e) {
            // Unreadable or malformed JSON leaves the list empty, since it was cleared above,
            // instead of stopping the server.
            Constants.LOG.error("Could not read {}", file, e);
        }
    }

    public static void schedule(ServerLevel level, NpcInstance instance, int seconds) {
        NpcInstance clean = instance.withOwner(Optional.empty()); // companions shouldn't resurrect bonded
        // Example: 30 seconds at overworld time 1000 gives due tick 1000 + 30*20 = 1600. The
        // overworld clock is used for every dimension, so all entries share one time base.
        long due = level.getServer().overworld().getGameTime() + seconds * 20L;
        PENDING.add(new Pending(clean, level.dimension(), due));
        // Written at once so the entry survives a restart even if no tick processes it.
        save();
    }

    /** Places whatever came due (only where the chunk is loaded). */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        long now = server.overworld().getGameTime();
        boolean changed = false;
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            // An entry becomes due once now reaches dueTick, so a due tick of 1600 fires at 1600.
            if (p.dueTick() > now) {
                continue;
            }
            ServerLevel level = server.getLevel(p.dimension());
            if (level == null) {
                Constants.LOG.warn(
                        "Dropping respawn of '{}': dimension {} no longer exists",
                        p.instance().template(),
                        p.dimension().identifier());
                it.remove();
                changed = true;
                continue;
            }
            if (!level.isLoaded(BlockPos.containing(p.instance().home()))) {
                continue; // chunk not loaded - don't force-load, retry next tick
            }
            NpcEntity.place(level, p.instance());
            // Removing through the iterator lets the list shrink inside the loop without a
            // ConcurrentModificationException.
            it.remove();
            changed = true;
        }
        if (changed) {
            save();
        }
    }

    public static void save() {
        if (file == null) {
            return;
        }
        try {
            JsonElement json = LIST_CODEC
                    .encodeStart(JsonOps.INSTANCE, PENDING)
                    .getOrThrow(IOException::new); // codec errors are wrapped so one catch handles both
            // Creates the content folder if needed before the first write.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
        } catch (IOException e) {
            Constants.LOG.error("Could not save {}", file, e);
        }
    }
}

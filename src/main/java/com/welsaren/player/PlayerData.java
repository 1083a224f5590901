/*
 * Keeps each player's flags, faction membership, reputation, active quest progress, completion
 * times, tracked quest and pending rewards in memory, and mirrors them to one JSON file per player
 * UUID. A static cache holds one instance per UUID; get loads it lazily through load, which
 * decodes the file with the codec and falls back to an empty record when the file is missing,
 * unreadable or invalid. init must run before any get or save, because it sets the folder and
 * clears the cache. Mutators write the whole record back through save; the conditional ones do so
 * only when the stored state actually changed.
 */
package com.welsaren.player;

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
import com.welsaren.faction.FactionDefinition;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * Per-player persisted quest/faction state, stored as one JSON file per
 * player ({@code <uuid>.json}) in the {@code players} folder under the
 * content root.
 *
 * <p>Holds per-objective progress, flags, faction membership and reputation,
 * active and completed quest records.</p>
 */
public final class PlayerData {

    /** Per-objective counters for one active quest. */
    public record QuestProgress(int stage, List<Integer> progress) {

        /**
         * Both fields are required here, unlike the outer record's fields, which all have
         * defaults.
         */
        public static final Codec<QuestProgress> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("stage").forGetter(QuestProgress::stage),
                Codec.INT.listOf().fieldOf("progress").forGetter(QuestProgress::progress)
        ).apply(i, QuestProgress::new));

        public int get(int objective) {
            // Indexes past the stored list read as 0, so progress [3] with objective 2 gives 0;
            // objective must not be negative, or List.get throws.
            return objective < this.progress.size() ? this.progress.get(objective) : 0;
        }
    }

    // Sets are serialized as lists; the constructor copies every decoded
    // collection into a mutable one.
    private static final Codec<PlayerData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.listOf().optionalFieldOf("flags", List.of()).forGetter(d -> List.copyOf(d.flags)),
            Codec.STRING.listOf().optionalFieldOf("factions", List.of()).forGetter(d -> List.copyOf(d.factions)),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("reputation", Map.of()).forGetter(d -> d.reputation),
            Codec.unboundedMap(Codec.STRING, QuestProgress.CODEC).optionalFieldOf("quests", Map.of()).forGetter(d -> d.quests),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("completed_quests", Map.of()).forGetter(d -> d.completedQuests),
            Codec.STRING.optionalFieldOf("tracked_quest", "").forGetter(d -> d.trackedQuest),
            Codec.STRING.listOf().optionalFieldOf("pending_rewards", List.of()).forGetter(d -> List.copyOf(d.pendingRewards))
    ).apply(i, PlayerData::new));

    /**
     * Pretty printing is only for the saved files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Entries are removed only by init, which clears the whole map, so a loaded instance stays
     * cached and shared until then.
     */
    private static final Map<UUID, PlayerData> CACHE = new HashMap<>();
    /**
     * Null until init runs; load and save both resolve files against it.
     */
    private static Path dir;

    /**
     * Sorted sets and maps keep the JSON key order stable across saves, while quests keep
     * insertion order.
     */
    private final TreeSet<String> flags;
    private final TreeSet<String> factions;
    private final TreeMap<String, Integer> reputation;
    private final LinkedHashMap<String, QuestProgress> quests;
    /** questId -> completion time. */
    private final TreeMap<String, Long> completedQuests;
    /** The tracked quest id. Empty string = untracked. */
    private String trackedQuest;
    /** Quest ids whose rewards are still pending. */
    private final LinkedHashSet<String> pendingRewards;
    /**
     * Not part of the codec; load sets it after decoding, and save uses it as the file name.
     */
    private UUID owner;

    private PlayerData(List<String> flags, List<String> factions, Map<String, Integer> reputation,
            Map<String, QuestProgress> quests, Map<String, Long> completedQuests,
            String trackedQuest, List<String> pendingRewards) {
        // Copying collapses duplicates, so a saved flag list ["b","a","a"] becomes the set {a, b}
        // and is written back as ["a","b"].
        this.pendingRewards = new LinkedHashSet<>(pendingRewards);
        this.flags = new TreeSet<>(flags);
        this.factions = new TreeSet<>(factions);
        this.reputation = new TreeMap<>(reputation);
        this.quests = new LinkedHashMap<>(quests);
        this.completedQuests = new TreeMap<>(completedQuests);
        this.trackedQuest = trackedQuest;
    }

    // =====================================================================
    //  Static store
    // =====================================================================

    public static void init(MinecraftServer server) {
        // Drops instances from a previous server before the folder is pointed at the new world's
        // content root.
        CACHE.clear();
        dir = NpcContent.root(server).resolve("players");
    }

    public static PlayerData get(ServerPlayer player) {
        // Loading happens once per UUID; later calls return the same mutable instance, so changes
        // made through it are seen by every caller.
        return CACHE.computeIfAbsent(player.getUUID(), PlayerData::load);
    }

    private static PlayerData load(UUID id) {
        // The empty default is kept when the file is absent, when decoding yields nothing, or when
        // reading throws.
        PlayerData data = new PlayerData(List.of(), List.of(), Map.of(), Map.of(), Map.of(), "", List.of());
        Path file = dir.resolve(id + ".json");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // resultOrPartial logs the decode error and still returns any partial result the
                // codec produced; only when there is none does orElse keep the empty default.
                data = CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader))
                        .resultOrPartial(err -> Constants.LOG.error("Invalid player data {}: {}", file, err))
                        .orElse(data);
            } catch (Exception e) {
                // Malformed JSON or I/O errors land here, leaving the empty default in place.
                Constants.LOG.error("Could not read {}", file, e);
            }
        }
        // Set on both the decoded and the default instance, since the codec never carries it.
        data.owner = id;
        return data;
    }

    // =====================================================================
    //  Flags
    // =====================================================================

    public boolean hasFlag(String flag) {
        return this.flags.contains(flag);
    }

    public void setFlag(String flag, boolean value) {
        // add and remove report whether the set changed, so the file is rewritten only when the
        // flag actually flips.
        if (value ? this.flags.add(flag) : this.flags.remove(flag)) {
            save();
        }
    }

    // =====================================================================
    //  Factions
    // =====================================================================

    public Set<String> factions() {
        // A read-only view, so it reflects later membership changes.
        return Collections.unmodifiableSet(this.factions);
    }

    public boolean isMember(String faction) {
        return this.factions.contains(faction);
    }

    public boolean addFaction(String faction) {
        boolean added = this.factions.add(faction);
        if (added) save();
        return added;
    }

    public boolean removeFaction(String faction) {
        boolean removed = this.factions.remove(faction);
        if (removed) save();
        return removed;
    }

    // =====================================================================
    //  Reputation
    // =====================================================================

    public int reputation(String faction) {
        return this.reputation.getOrDefault(faction, 0);
    }

    public int setReputation(String faction, int value) {
        // Values outside the faction bounds are pulled to the nearest bound before storing.
        int clamped = Mth.clamp(value, FactionDefinition.MIN_REPUTATION, FactionDefinition.MAX_REPUTATION);
        // A reputation of 0 is removed instead of stored, since reputation() already defaults to
        // 0; both calls return the previous value.
        Integer old = clamped == 0 ? this.reputation.remove(faction) : this.reputation.put(faction, clamped);
        // Going from 5 to 0 gives old 5 and saves; setting 0 on an absent faction gives old null
        // with clamped 0 and skips the save.
        if (old == null ? clamped != 0 : old != clamped) save();
        return clamped;
    }

    public Map<String, Integer> allReputation() {
        return Collections.unmodifiableMap(this.reputation);
    }

    // =====================================================================
    //  Quests
    // =====================================================================

    /** Active quests keyed by quest id. Unmodifiable view. */
    public Map<String, QuestProgress> activeQuests() {
        return Collections.unmodifiableMap(this.quests);
    }

    public Optional<QuestProgress> quest(String id) {
        return Optional.ofNullable(this.quests.get(id));
    }

    public void setQuest(String id, QuestProgress progress) {
        // Always saves, even when the same progress is put again.
        this.quests.put(id, progress);
        save();
    }

    public void removeQuest(String id) {
        if (this.quests.remove(id) != null) save();
    }

    /** Completed quests keyed by id, value = completion time. */
    public Map<String, Long> completedQuests() {
        return Collections.unmodifiableMap(this.completedQuests);
    }

    public void markCompleted(String id, long when) {
        // Overwrites any earlier completion time for the same quest.
        this.completedQuests.put(id, when);
        save();
    }

    /** Removes the completion record of a quest. */
    public void forgetCompleted(String id) {
        if (this.completedQuests.remove(id) != null) save();
    }

    public String trackedQuest() {
        return this.trackedQuest;
    }

    public void setTrackedQuest(String id) {
        // Setting the empty string untracks; an unchanged id skips the write.
        if (!this.trackedQuest.equals(id)) {
            this.trackedQuest = id;
            save();
        }
    }

    /** Quest ids whose rewards are still pending. Unmodifiable view. */
    public Set<String> pendingRewards() {
        return Collections.unmodifiableSet(this.pendingRewards);
    }

    public void setPendingReward(String quest, boolean pending) {
        // Same change-only saving as flags; the linked set keeps pending quests in the order they
        // were added.
        if (pending ? this.pendingRewards.add(quest) : this.pendingRewards.remove(quest)) save();
    }

    // =====================================================================
    //  Persistence
    // =====================================================================

    private void save() {
        try {
            // Encoding errors become IOExceptions, so they are logged by the same catch as write
            // failures.
            JsonElement json = CODEC.encodeStart(JsonOps.INSTANCE, this)
                    .getOrThrow(IOException::new);
            // The players folder may not exist before the first save.
            Files.createDirectories(dir);
            // Rewrites the whole file under the same name that load reads.
            try (Writer writer = Files.newBufferedWriter(dir.resolve(this.owner + ".json"), StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
        } catch (IOException e) {
            // Failures are only logged; the in-memory changes stay, and the next successful save
            // writes them out.
            Constants.LOG.error("Could not save player data for {}", this.owner, e);
        }
    }
}

package com.welsaren.faction;

import com.welsaren.content.NpcContent;
import com.welsaren.entity.NpcEntity;
import com.welsaren.player.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Resolves faction membership for entities and relations between arbitrary living things. */
public final class Factions {
    private Factions() {}

    /** The faction ids an entity belongs to (by registered type id or vanilla entity tag). */
    public static List<String> factionsOf(LivingEntity entity) {
        // NPCs take factions only from their definition, never from type or tag. No definition
        // means no faction.
        if (entity instanceof NpcEntity npc) {
            return npc.definition().map(d -> d.factions()).orElse(List.of());
        }
        List<String> result = new ArrayList<>();
        Identifier typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Every faction is scanned on each call; an entity may belong to several.
        for (Map.Entry<String, FactionDefinition> entry : NpcContent.FACTIONS.all().entrySet()) {
            FactionDefinition faction = entry.getValue();
            // Type ids are matched as full strings, e.g. "minecraft:zombie".
            boolean member = faction.entityTypes().contains(typeId.toString())
                    || faction.entityTags().stream().anyMatch(tag -> isInTag(entity, tag));
            if (member) result.add(entry.getKey());
        }
        return result;
    }

    /** Does the entity carry this vanilla entity tag (the {@code #} prefix is optional)? */
    private static boolean isInTag(LivingEntity entity, String tag) {
        // An unparsable tag counts as non-membership instead of throwing.
        Identifier id = Identifier.tryParse(tag.startsWith("#") ? tag.substring(1) : tag);
        return id != null && entity.is(TagKey.create(Registries.ENTITY_TYPE, id));
    }

    /**
     * Relation {@code npc} holds toward {@code target}. If either side has no
     * faction membership the result is neutral, mixed groups take their most
     * hostile relation toward the target, and players are judged by their
     * reputation and memberships.
     */
    public static Relation relation(NpcEntity npc, LivingEntity target) {
        List<String> mine = factionsOf(npc);
        // An NPC is neutral toward itself, and a factionless NPC is neutral toward everything.
        if (mine.isEmpty() || target == npc) return Relation.NEUTRAL;
        if (target instanceof ServerPlayer player) {
            return relationToPlayer(mine, player);
        }
        // Players that aren't ServerPlayer carry no reputation data here.
        if (target instanceof Player) return Relation.NEUTRAL; // non-server players
        List<String> theirs = factionsOf(target);
        if (theirs.isEmpty()) return Relation.NEUTRAL;
        Relation result = null;
        for (String a : mine) {
            for (String b : theirs) {
                // A shared faction makes that pair allied, but pairs are folded with
                // Relation.worst, so one hostile pair still decides.
                Relation pair = a.equals(b) ? Relation.ALLIED : between(a, b);
                result = result == null ? pair : Relation.worst(result, pair);
            }
        }
        // Non-null: both lists are non-empty, so the loop ran at least once.
        return result;
    }

    /**
     * How the given factions view a player. Members are allied; otherwise the
     * player is hostile if their reputation or one of their own factions is
     * hostile, allied if either is allied, and neutral else. The worst view
     * across all factions wins.
     */
    public static Relation relationToPlayer(List<String> factions, ServerPlayer player) {
        PlayerData data = PlayerData.get(player);
        Relation result = null;
        for (String id : factions) {
            Optional<FactionDefinition> def = NpcContent.FACTIONS.get(id);
            // Unknown faction ids are skipped; if none are known, the result is neutral.
            if (def.isEmpty()) continue;
            Relation view;
            // Membership overrides both reputation and the player's other factions.
            if (data.isMember(id)) {
                view = Relation.ALLIED;
            } else {
                Relation byReputation = def.get().relationForReputation(data.reputation(id));
                Relation byMembership = Relation.NEUTRAL;
                for (String theirs : data.factions()) {
                    Relation r = between(id, theirs);
                    // One hostile membership settles it; no need to scan further.
                    if (r == Relation.HOSTILE) { byMembership = Relation.HOSTILE; break; }
                    if (r == Relation.ALLIED) byMembership = Relation.ALLIED;
                }
                // Hostile from either source beats allied from the other.
                if (byMembership == Relation.HOSTILE || byReputation == Relation.HOSTILE) {
                    view = Relation.HOSTILE;
                } else if (byMembership == Relation.ALLIED || byReputation == Relation.ALLIED) {
                    view = Relation.ALLIED;
                } else {
                    view = Relation.NEUTRAL;
                }
            }
            result = result == null ? view : Relation.worst(result, view);
        }
        return result == null ? Relation.NEUTRAL : result;
    }

    /** Relation between two factions, worst-of both directions of their declared stance. */
    private static Relation between(String a, String b) {
        // A missing definition counts as neutral for that direction.
        Relation ab = NpcContent.FACTIONS.get(a).map(f -> f.relationTo(b)).orElse(Relation.NEUTRAL);
        Relation ba = NpcContent.FACTIONS.get(b).map(f -> f.relationTo(a)).orElse(Relation.NEUTRAL);
        return Relation.worst(ab, ba);
    }

    /** Should {@code npc} initiate hostility against {@code target} right now? */
    public static boolean isHostile(NpcEntity npc, LivingEntity target) {
        // Creative/spectator players are invisible to faction hostility.
        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }
        // The creative/spectator exemption is only here; relation() still reports the faction view
        // for such players.
        return relation(npc, target) == Relation.HOSTILE;
    }
}

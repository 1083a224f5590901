package com.welsaren;

import com.mojang.brigadier.CommandDispatcher;
import com.welsaren.command.NpcCommands;
import com.welsaren.content.NpcContent;
import com.welsaren.content.SkinLibrary;
import com.welsaren.custom.CustomContent;
import com.welsaren.dialogue.DialogueManager;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcRespawns;
import com.welsaren.faction.PlayerFactions;
import com.welsaren.item.NpcWandItem;
import com.welsaren.platform.Services;
import com.welsaren.player.PlayerData;
import com.welsaren.quest.QuestManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Platform-agnostic core. Loaders wire their events/registries to these hooks. */
public final class WelsaRen {

    private WelsaRen() {}

    public static void init() {
        Constants.LOG.info("{} starting on {}", Constants.MOD_NAME, Services.PLATFORM.getPlatformName());
    }

    /**
     * Runs once per server start. Respawn records loaded here are written back in
     * onServerStopping.
     */
    public static void onServerStarting(MinecraftServer server) {
        NpcContent.load(server);
        SkinLibrary.init(server);
        CustomContent.init(server);
        NpcRespawns.load(server);
        PlayerData.init(server);
    }

    /**
     * Respawn state is saved before dialogue sessions are dropped.
     */
    public static void onServerStopping(MinecraftServer server) {
        NpcRespawns.save();
        DialogueManager.clear();
    }

    /**
     * A static counter, so it keeps counting across server restarts within the same process.
     */
    private static int tickCounter;

    public static void onServerTick(MinecraftServer server) {
        tickCounter++;
        // Re-render wand markers twice a second.
        if (tickCounter % 10 == 0) {
            NpcWandItem.showMarkers(server);
        }
        // Everything below runs every 20th tick, about once per second at the normal tick rate.
        if (tickCounter % 20 != 0) return;
        NpcRespawns.tick(server);
        DialogueManager.tick(server);
        QuestManager.tick(server);
    }

    public static void onPlayerJoin(ServerPlayer player) {
        // Send the custom content manifest before anything else.
        CustomContent.sendManifest(player);
        // Clear cached quest state before syncing.
        QuestManager.forgetPlayer(player);
        QuestManager.sync(player);
        // Pending rewards are sent only after the quest sync has gone out.
        QuestManager.sendPendingRewards(player);
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        NpcCommands.register(dispatcher);
    }

    /** Player kills are reported to factions; quests also credit a companion's kills to its owner. */
    public static void onLivingDeath(LivingEntity victim, DamageSource source) {
        // The direct damage source comes first. Otherwise the last player to hurt the victim gets
        // the credit, so a death after a player's hit still counts.
        ServerPlayer killer = source.getEntity() instanceof ServerPlayer sp ? sp
                : victim.getLastHurtByPlayer() instanceof ServerPlayer sp2 ? sp2 : null;
        // Only a real player killer is reported to factions. A companion's owner is assigned after
        // that call, so the owner gets quest credit only.
        if (killer != null) {
            PlayerFactions.onKill(killer, victim);
        } else if (source.getEntity() instanceof NpcEntity npc && npc.companionOwner() instanceof ServerPlayer owner) {
            // A companion's kills count as the owner's.
            killer = owner;
        }
        // The killer may still be null here, for example when a mob is killed by another mob or by
        // the environment.
        QuestManager.onKill(victim, killer);
    }

    /** Reports damaging player attacks on living entities to the faction system. */
    public static void onLivingDamaged(LivingEntity victim, DamageSource source, float amount) {
        // Zero-damage hits and hits on an entity that is already dead are not reported.
        if (amount > 0 && victim.isAlive() && source.getEntity() instanceof ServerPlayer player) {
            PlayerFactions.onAttack(player, victim);
        }
    }
}

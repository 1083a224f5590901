/*
 * Registers two Brigadier command trees for NPC content. The first is /factions, which shows the
 * sender their own faction standings. The second is /welsaren, a permission-gated tree for
 * spawning, moving and editing NPCs and for managing templates, quests, patrol routes and player
 * factions. register builds every node, and each executes lambda forwards to a private handler
 * that reads its arguments from the CommandContext, calls into NpcContent, NpcEntity,
 * QuestManager, PlayerFactions or PlayerData, and reports through sendSuccess or sendFailure.
 * Handlers share two lookups: npcs filters a multi-entity selector down to NPCs, and singleNpc
 * requires one NPC with an instance; both throw the vanilla no-entities error otherwise.
 */
package com.welsaren.command;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.welsaren.NpcPermissions;
import com.welsaren.content.ContentFolder;
import com.welsaren.content.NpcContent;
import com.welsaren.content.NpcPresets;
import com.welsaren.data.NpcDefinition;
import com.welsaren.editor.NpcEditing;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.PatrolRoute;
import com.welsaren.faction.Factions;
import com.welsaren.faction.PlayerFactions;
import com.welsaren.item.NpcItems;
import com.welsaren.player.PlayerData;
import com.welsaren.quest.QuestManager;
import com.welsaren.text.TextTags;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.RotationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * The {@code /factions} and {@code /welsaren} commands.
 */
public final class NpcCommands {

    /**
     * Everything here is static, so the private constructor keeps the class from being
     * instantiated.
     */
    private NpcCommands() {}

    /**
     * The /welsaren requires() check applies to every subcommand beneath it. /factions is
     * registered on its own and has no requirement.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Registered outside /welsaren, so it carries no editing permission check.
        dispatcher.register(Commands.literal("factions")
                .executes(ctx -> {
                    // getPlayerOrException throws a CommandSyntaxException when the source is not
                    // a player, such as the server console, so Brigadier reports an error instead
                    // of running this.
                    PlayerFactions.sendStandings(ctx.getSource().getPlayerOrException());
                    // Brigadier treats the returned int as the result count; 1 marks a single
                    // success.
                    return 1;
                }));

        // A source that fails canEdit does not see this literal at all, so none of its branches
        // are suggested or runnable for it. The spawn branches fall back to the sender's own
        // position and rotation when those arguments are omitted. move differs: with a position
        // but no rotation it passes null, so each NPC keeps its current facing.
        dispatcher.register(Commands.literal("welsaren")
                .requires(NpcPermissions::canEdit)

                .then(Commands.literal("spawn")
                        .then(Commands.argument("template", StringArgumentType.word())
                                .suggests(TEMPLATES)
                                .executes(ctx -> spawn(ctx, ctx.getSource().getPosition(),
                                        ctx.getSource().getRotation()))
                                .then(Commands.argument("pos", Vec3Argument.vec3())
                                        .executes(ctx -> spawn(ctx, Vec3Argument.getVec3(ctx, "pos"),
                                                ctx.getSource().getRotation()))
                                        .then(Commands.argument("rotation", RotationArgument.rotation())
                                                .executes(ctx -> spawn(ctx, Vec3Argument.getVec3(ctx, "pos"),
                                                        RotationArgument.getRotation(ctx, "rotation")
                                                                .getRotation(ctx.getSource())))))))

                // Moves the same NPC instead of removing and re-spawning it; location only.
                .then(Commands.literal("move")
                        .then(Commands.argument("npcs", EntityArgument.entities())
                                .executes(ctx -> move(ctx, ctx.getSource().getPosition(),
                                        ctx.getSource().getRotation()))
                                .then(Commands.argument("pos", Vec3Argument.vec3())
                                        .executes(ctx -> move(ctx, Vec3Argument.getVec3(ctx, "pos"), null))
                                        .then(Commands.argument("rotation", RotationArgument.rotation())
                                                .executes(ctx -> move(ctx, Vec3Argument.getVec3(ctx, "pos"),
                                                        RotationArgument.getRotation(ctx, "rotation")
                                                                .getRotation(ctx.getSource())))))))

                .then(Commands.literal("remove")
                        .then(Commands.argument("npcs", EntityArgument.entities())
                                .executes(NpcCommands::remove)))

                // Makes the NPCs follow the given owner, who need not be the command's sender.
                .then(Commands.literal("companion")
                        .then(Commands.argument("npcs", EntityArgument.entities())
                                .then(Commands.argument("owner", EntityArgument.player())
                                        .executes(NpcCommands::companion))))

                .then(Commands.literal("dismiss")
                        .then(Commands.argument("npcs", EntityArgument.entities())
                                .executes(NpcCommands::dismiss)))

                .then(Commands.literal("create")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .then(Commands.literal("as")
                                        .then(Commands.argument("template", StringArgumentType.word())
                                                .suggests(AI_TEMPLATES)
                                                .then(Commands.argument("name",
                                                        StringArgumentType.greedyString())
                                                        .executes(ctx -> create(ctx,
                                                                StringArgumentType.getString(ctx, "template"))))))
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> create(ctx, null)))))

                .then(Commands.literal("list")
                        .executes(NpcCommands::list))

                .then(Commands.literal("reload")
                        .executes(NpcCommands::reload))

                // Gives the NPC Wand: right-click an NPC, then blocks, then sneak-right-click
                // the NPC to finish the route.
                .then(Commands.literal("wand")
                        .executes(NpcCommands::giveWand))

                // Re-dress and top up gear and inventory without recreating the NPC.
                .then(Commands.literal("restock")
                        .then(Commands.argument("npcs", EntityArgument.entities())
                                .executes(NpcCommands::restock)))

                .then(Commands.literal("edit")
                        .executes(ctx -> {
                            // The argument-less form needs a player, because it uses what that
                            // player is looking at.
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // A null result means the player is not aiming at an NPC, which is
                            // reported as a failure with result 0.
                            NpcEntity npc = NpcEditing.lookedAt(player);
                            if (npc == null) {
                                ctx.getSource().sendFailure(NpcEditing.nothingLookedAt());
                                return 0;
                            }
                            // The explicit form below resolves its NPC through singleNpc, so a
                            // non-NPC or an NPC without an instance fails before the editor opens.
                            NpcEditing.open(player, npc);
                            return 1;
                        })
                        .then(Commands.argument("npc", EntityArgument.entity())
                                .executes(ctx -> {
                                    // singleNpc throws when the target is not an NPC with an
                                    // instance, so open only ever receives a usable NPC.
                                    NpcEditing.open(ctx.getSource().getPlayerOrException(),
                                            singleNpc(ctx));
                                    // As on the other editor path, this returns 1 once open has
                                    // been called.
                                    return 1;
                                })))

                .then(Commands.literal("debug")
                        .then(Commands.argument("npc", EntityArgument.entity())
                                .executes(NpcCommands::debug)))

                .then(Commands.literal("quest")
                        .then(Commands.literal("list").executes(NpcCommands::questList))
                        .then(Commands.literal("info")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(NpcCommands::questInfo)))
                        .then(Commands.literal("markers")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            // Read-only, so sendSuccess below passes false and the
                                            // output is not broadcast to other operators.
                                            ServerPlayer player =
                                                    EntityArgument.getPlayer(ctx, "player");
                                            // Component.literal with the player's profile name is
                                            // sent as a header before the marker lines.
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "Quest markers for "
                                                            + player.getGameProfile().name() + ":"), false);
                                            // Each line from describeMarkers is sent as its own
                                            // chat message, in the order the list returns them.
                                            QuestManager.describeMarkers(player).forEach(line ->
                                                    ctx.getSource().sendSuccess(() -> line, false));
                                            // Returns 1 even when describeMarkers yields no lines.
                                            return 1;
                                        })))
                        .then(questCommand("start", (p, q) -> QuestManager.start(p, q, null, true),
                                "Started", "is already on that quest"))
                        .then(questCommand("abandon", (p, q) -> QuestManager.abandon(p, q, true),
                                "Abandoned", "isn't on that quest"))
                        .then(questCommand("reset", (p, q) -> { QuestManager.reset(p, q); return true; },
                                "Reset", ""))
                        .then(questCommand("complete", QuestManager::forceComplete,
                                "Completed", "isn't on that quest")
                                // Ticks off a single custom objective of a quest.
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("quest", StringArgumentType.word())
                                                .suggests(QUESTS)
                                                .then(Commands.argument("objective", StringArgumentType.word())
                                                        .executes(NpcCommands::questObjective))))))

                // Patrol routes of a single NPC; waypoints are numbered from 1.
                .then(Commands.literal("patrol")
                        .then(Commands.argument("npc", EntityArgument.entity())
                                .then(Commands.literal("list").executes(NpcCommands::patrolList))
                                .then(Commands.literal("add")
                                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                                .executes(ctx -> {
                                                    // The position comes from the pos argument, which
                                                    // supports relative coordinates resolved against the
                                                    // sender.
                                                    Vec3 pos = Vec3Argument.getVec3(ctx, "pos");
                                                    // New waypoints wait 2 seconds and look around.
                                                    return patrolEdit(ctx,
                                                            r -> r.withPoint(new PatrolRoute.Waypoint(
                                                                    pos, PatrolRoute.DEFAULT_WAIT, Optional.empty())),
                                                            "Waypoint added.");
                                                })))
                                .then(Commands.literal("clear")
                                        .executes(ctx -> patrolEdit(ctx, r -> PatrolRoute.NONE,
                                                "Patrol cleared; it stays at home.")))
                                .then(Commands.literal("mode")
                                        .then(Commands.literal("loop")
                                                .executes(ctx -> patrolEdit(ctx,
                                                        r -> r.withMode(PatrolRoute.Mode.LOOP),
                                                        "Patrol now loops.")))
                                        .then(Commands.literal("ping_pong")
                                                .executes(ctx -> patrolEdit(ctx,
                                                        r -> r.withMode(PatrolRoute.Mode.PING_PONG),
                                                        "Patrol now goes back and forth."))))
                                .then(Commands.literal("wait")
                                        .then(Commands.argument("waypoint", IntegerArgumentType.integer(1))
                                                .then(Commands.argument("seconds",
                                                        IntegerArgumentType.integer(0, 3600))
                                                        .executes(ctx -> patrolPoint(ctx, p -> p.withWait(
                                                                IntegerArgumentType.getInteger(ctx, "seconds")))))))
                                .then(Commands.literal("face")
                                        .then(Commands.argument("waypoint", IntegerArgumentType.integer(1))
                                                .then(Commands.literal("here").executes(ctx -> patrolPoint(ctx,
                                                        p -> p.withYaw(Optional.of(
                                                                ctx.getSource().getRotation().y)))))
                                                .then(Commands.literal("around").executes(ctx -> patrolPoint(ctx,
                                                        p -> p.withYaw(Optional.empty()))))
                                                .then(Commands.argument("yaw",
                                                        FloatArgumentType.floatArg(-180, 360))
                                                        .executes(ctx -> patrolPoint(ctx, p -> p.withYaw(
                                                                Optional.of(FloatArgumentType.getFloat(ctx, "yaw"))))))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("waypoint", IntegerArgumentType.integer(1))
                                                .executes(NpcCommands::patrolRemove)))))

                // Faction membership and reputation of players.
                .then(Commands.literal("faction")
                        .then(Commands.literal("list").executes(NpcCommands::factionList))
                        .then(Commands.literal("info")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(NpcCommands::factionInfo)))
                        .then(Commands.literal("join")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("faction", StringArgumentType.word())
                                                .suggests(FACTIONS)
                                                .executes(NpcCommands::factionJoin))))
                        .then(Commands.literal("leave")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("faction", StringArgumentType.word())
                                                .suggests(FACTIONS)
                                                .executes(NpcCommands::factionLeave))))
                        .then(Commands.literal("reputation")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("faction", StringArgumentType.word())
                                                .suggests(FACTIONS)
                                                .executes(ctx -> factionReputation(ctx, null, 0))
                                                .then(Commands.literal("set")
                                                        .then(Commands.argument("amount",
                                                                IntegerArgumentType.integer(-100, 100))
                                                                .executes(ctx -> factionReputation(ctx, "set",
                                                                        IntegerArgumentType.getInteger(ctx, "amount")))))
                                                .then(Commands.literal("add")
                                                        .then(Commands.argument("amount",
                                                                IntegerArgumentType.integer(-200, 200))
                                                                .executes(ctx -> factionReputation(ctx, "add",
                                                                        IntegerArgumentType.getInteger(ctx, "amount")))))))))

        );
    }

    // — wand —————————————————————————————————————————————————————————————————

    private static int giveWand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // getPlayerOrException makes the wand a player-only command; the console gets an error.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // A fresh one-item stack of the registered wand item.
        ItemStack wand = new ItemStack(NpcItems.wand());
        // Inventory.add returns false when the stack could not be placed, for example with a full
        // inventory; the wand is then dropped at the player instead of being lost.
        if (!player.getInventory().add(wand)) player.drop(wand, false, Prediction.SERVER_ONLY);
        ctx.getSource().sendSuccess(() -> Component.literal("Here's an NPC Wand. Right-click an NPC, "
                + "then right-click blocks to add patrol waypoints; sneak-right-click the NPC "
                + "to finish."), false);
        // Returns 1 after the wand has been added or dropped.
        return 1;
    }

    // — restock ——————————————————————————————————————————————————————————————

    private static int restock(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // npcs throws when the selector matches no NPCs, so restock never reports zero.
        List<NpcEntity> found = npcs(ctx);
        // Each NPC re-applies its own template's gear and inventory through NpcEntity.restock.
        found.forEach(NpcEntity::restock);
        // true broadcasts the message to other operators, as the state-changing commands in this
        // class do.
        ctx.getSource().sendSuccess(() -> Component.literal("Restocked " + found.size()
                + " NPC(s) with their template's gear and inventory"), true);
        // The result count is the number of NPCs restocked, so a selector matching three NPCs
        // returns 3.
        return found.size();
    }

    // — quests ———————————————————————————————————————————————————————————————

    private static final SuggestionProvider<CommandSourceStack> QUESTS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(NpcContent.QUESTS.all().keySet(), builder);

    /**
     * Quest actions plugged into questCommand. apply returns false when the change did not happen,
     * which questCommand turns into a failure message.
     */
    @FunctionalInterface
    private interface QuestChange {
        /**
         * questId is always an id that exists in NpcContent.QUESTS, because questCommand checks it
         * before calling.
         */
        boolean apply(ServerPlayer player, String questId);
    }

    /** Builds {@code /welsaren quest <verb> <player> <quest>}. */
    private static LiteralArgumentBuilder<CommandSourceStack> questCommand(String verb,
                                                                           QuestChange change,
                                                                           String past,
                                                                           String failure) {
        // Builds the literal, player and quest nodes and one shared executes body, so start,
        // abandon, reset and complete differ only in the change applied and their messages. For
        // complete, register hangs an objective argument under nodes with the same names.
        // Brigadier merges children that share a name, so complete player quest runs forceComplete
        // and complete player quest objective runs questObjective.
        return Commands.literal(verb)
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("quest", StringArgumentType.word())
                                .suggests(QUESTS)
                                .executes(ctx -> {
                                    // EntityArgument.getPlayer throws if the selector does not
                                    // resolve to exactly one player.
                                    ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
                                    // A single word, so quest ids cannot contain spaces.
                                    String quest = StringArgumentType.getString(ctx, "quest");
                                    // Unknown ids stop here, before the change runs.
                                    if (NpcContent.QUESTS.get(quest).isEmpty()) {
                                        // For a missing quest id, the failure points at quest
                                        // list.
                                        ctx.getSource().sendFailure(Component.literal(
                                                "No quest '" + quest + "'. See /welsaren quest list"));
                                        // Result 0 tells Brigadier and callers such as execute
                                        // store that nothing changed.
                                        return 0;
                                    }
                                    // The failure text follows the player's name; with failure
                                    // "isn't on that quest" a player named Alex sees "Alex isn't
                                    // on that quest". reset always returns true, so its empty
                                    // failure text is never shown.
                                    if (!change.apply(player, quest)) {
                                        // The failure line is the player's profile name, a space,
                                        // then the verb's failure text.
                                        ctx.getSource().sendFailure(Component.literal(
                                                player.getGameProfile().name() + " " + failure));
                                        // Result 0 when the change reports nothing happened.
                                        return 0;
                                    }
                                    // With past "Started" and quest "intro", the message reads
                                    // "Started 'intro' for Alex" and is broadcast to other
                                    // operators.
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            past + " '" + quest + "' for "
                                                    + player.getGameProfile().name()), true);
                                    // Result 1 on success.
                                    return 1;
                                })));
    }

    /** {@code /welsaren quest complete <player> <quest> <objective>} — tick off a single
     *  custom objective. */
    private static int questObjective(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Unlike questCommand, nothing here checks that the quest id exists.
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // The quest id string is read as typed.
        String quest = StringArgumentType.getString(ctx, "quest");
        // The objective word is passed through wrapped in an Optional.
        String objective = StringArgumentType.getString(ctx, "objective");
        // The result of completeCustom is not read, so this cannot tell whether anything was
        // ticked off.
        QuestManager.completeCustom(player, quest, Optional.of(objective));
        // The "(if it was on that step)" wording covers the unchecked outcome.
        ctx.getSource().sendSuccess(() -> Component.literal("Ticked off '" + objective + "' in '" + quest
                + "' for " + player.getGameProfile().name() + " (if it was on that step)"), true);
        // Always returns 1, whether or not an objective changed.
        return 1;
    }

    /**
     * Snapshot of all loaded quests taken once for the header and the lines.
     */
    private static int questList(CommandContext<CommandSourceStack> ctx) {
        // NpcContent.QUESTS.all() is read once and reused for the count and the per-quest lines.
        var all = NpcContent.QUESTS.all();
        // The header gives the number of quests.
        ctx.getSource().sendSuccess(() -> Component.literal(all.size() + " quest(s):"), false);
        // Each line shows the id in gray, the title run through TextTags.parse so its formatting
        // tags render, and the stage count in dark gray.
        all.forEach((id, def) -> ctx.getSource().sendSuccess(() -> Component.literal("  " + id + " — ")
                .withStyle(ChatFormatting.GRAY)
                .append(TextTags.parse(def.title()))
                .append(Component.literal("  (" + def.stages().size() + " stage(s))")
                        .withStyle(ChatFormatting.DARK_GRAY)), false));
        // The result count equals the number of quests, 0 when none are loaded.
        return all.size();
    }

    /**
     * Shows one player's quest state from PlayerData: a summary line, then one line per active
     * quest and one per finished quest.
     */
    private static int questInfo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The player argument must resolve to exactly one player.
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // PlayerData.get returns the stored quest and faction state used below.
        PlayerData data = PlayerData.get(player);
        // The tracking part is added only when trackedQuest is not empty, so a player who tracks
        // nothing gets just the two counts.
        ctx.getSource().sendSuccess(() -> Component.literal(
                player.getGameProfile().name() + ": active " + data.activeQuests().size()
                        + ", finished " + data.completedQuests().size()
                        + (data.trackedQuest().isEmpty() ? "" : ", tracking '" + data.trackedQuest() + "'")), false);
        // Stages are stored from 0 and shown from 1, so a quest on stage 0 with progress 2 prints
        // "stage 1, progress 2".
        data.activeQuests().forEach((id, progress) -> ctx.getSource().sendSuccess(() ->
                Component.literal("  " + id + " — stage " + (progress.stage() + 1)
                        + ", progress " + progress.progress()).withStyle(ChatFormatting.GRAY), false));
        // Only the ids of completed quests are listed; their map values are not shown.
        data.completedQuests().keySet().forEach(id -> ctx.getSource().sendSuccess(() ->
                Component.literal("  " + id + " — finished").withStyle(ChatFormatting.DARK_GRAY), false));
        // Returns 1 regardless of how many quests the player has.
        return 1;
    }

    /**
     * singleNpc throws first when the target is not an NPC with an instance.
     */
    private static int debug(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The target must be a single NPC with an instance.
        NpcEntity npc = singleNpc(ctx);
        // The header uses the NPC's label component; per its wording, lines marked with ">" are
        // the running parts of its AI.
        ctx.getSource().sendSuccess(() -> Component.empty().append(npc.label())
                .append(" AI (> = running):"), false);
        // Each line from debugLines becomes its own gray chat message.
        for (String line : npc.debugLines()) {
            // Not broadcast, since debugging changes nothing.
            ctx.getSource().sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
        }
        // Returns 1 regardless of how many lines were sent.
        return 1;
    }

    // — patrol ———————————————————————————————————————————————————————————————

    /** The single NPC named by the {@code npc} argument; fails unless it is an NPC with an
     *  instance. */
    private static NpcEntity singleNpc(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // An NPC whose instance() is null counts as not found, so every caller can use
        // npc.instance() without a null check.
        if (EntityArgument.getEntity(ctx, "npc") instanceof NpcEntity npc && npc.instance() != null) {
            // Returns the NPC only when both conditions hold.
            return npc;
        }
        // Reuses the vanilla "no entity was found" error so the failure looks like any other
        // selector miss.
        throw EntityArgument.NO_ENTITIES_FOUND.create();
    }

    /**
     * Reports an NPC's patrol route from its instance.
     */
    private static int patrolList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // singleNpc guarantees instance() is non-null below.
        NpcEntity npc = singleNpc(ctx);
        // The route object comes from the NPC's instance.
        PatrolRoute route = npc.instance().patrol();
        // An empty route means the NPC stays at home; the command returns 0 for it.
        if (route.isEmpty()) {
            // The NPC's label is followed by a no-patrol note.
            ctx.getSource().sendSuccess(() -> Component.empty().append(npc.label())
                    .append(" has no patrol; it stays at home."), false);
            // Result 0 when there is no route.
            return 0;
        }
        // The mode is printed as "looping" for LOOP and "back and forth" for any other mode.
        ctx.getSource().sendSuccess(() -> Component.empty().append(npc.label())
                .append(": " + route.points().size() + " waypoint(s), "
                        + (route.mode() == PatrolRoute.Mode.LOOP ? "looping" : "back and forth")),
                false);
        // Waypoints are printed numbered from 1, matching the numbers the wait, face and remove
        // subcommands take.
        for (int i = 0; i < route.points().size(); i++) {
            // Each waypoint is read by its zero-based index.
            PatrolRoute.Waypoint p = route.points().get(i);
            // Coordinates have one decimal and the yaw none, so a point at 10.5, 64, -3.25 waiting
            // 2 seconds with yaw 90 prints "1. 10.5 64.0 -3.3 · wait 2s · faces 90" (String.format
            // rounds -3.25 half up in magnitude). An empty yaw prints "looks around".
            final String line = String.format("  %d. %.1f %.1f %.1f · wait %ds · %s", i + 1,
                    p.pos().x, p.pos().y, p.pos().z, p.waitSeconds(),
                    p.yaw().map(y -> String.format("faces %.0f", y)).orElse("looks around"));
            // The line is copied into a final local so the lambda can capture it.
            ctx.getSource().sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
        }
        // The result count equals the number of waypoints.
        return route.points().size();
    }

    /** Applies a change to the whole route. */
    private static int patrolEdit(CommandContext<CommandSourceStack> ctx,
                                  UnaryOperator<PatrolRoute> change,
                                  String message) throws CommandSyntaxException {
        // Reads the current route, lets change produce a new one, and stores that through
        // setPatrol; change works on a PatrolRoute value and does not touch the NPC itself.
        NpcEntity npc = singleNpc(ctx);
        // The old route comes from npc.instance().patrol() and the result of change goes to
        // setPatrol.
        npc.setPatrol(change.apply(npc.instance().patrol()));
        // The NPC's label is followed by the message passed in, broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.empty().append(npc.label()).append(": " + message), true);
        // Returns 1 whenever the NPC resolves, even if change returns the same route.
        return 1;
    }

    /**
     * Applies change to one waypoint and writes the updated route back to the NPC.
     */
    private static int patrolPoint(CommandContext<CommandSourceStack> ctx,
                                   UnaryOperator<PatrolRoute.Waypoint> change)
            throws CommandSyntaxException {
        // The target must be one NPC with an instance.
        NpcEntity npc = singleNpc(ctx);
        // Reads the NPC's current route.
        PatrolRoute route = npc.instance().patrol();
        // The waypoint argument has a minimum of 1, so index is never negative and only the upper
        // bound needs checking. With 3 waypoints, waypoint 4 gives index 3, which is not below 3,
        // so it fails.
        int index = IntegerArgumentType.getInteger(ctx, "waypoint") - 1;
        // Indexes at or beyond the point count are rejected.
        if (index >= route.points().size()) {
            // The failure states how many waypoints the route has.
            ctx.getSource().sendFailure(Component.literal("It only has "
                    + route.points().size() + " waypoint(s)."));
            // Result 0 for an index out of range.
            return 0;
        }
        // withPoint with an index replaces that waypoint, unlike the one-argument withPoint used
        // by patrol add, which appends.
        npc.setPatrol(route.withPoint(index, change.apply(route.points().get(index))));
        // The success message numbers the waypoint from 1 again.
        ctx.getSource().sendSuccess(() -> Component.literal("Waypoint " + (index + 1) + " updated."), true);
        // Result 1 once the route is stored.
        return 1;
    }

    /**
     * Removes one waypoint from the NPC's route.
     */
    private static int patrolRemove(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The target must be one NPC with an instance.
        NpcEntity npc = singleNpc(ctx);
        // Reads the NPC's current route.
        PatrolRoute route = npc.instance().patrol();
        // Same 1-based to 0-based conversion and bound check as patrolPoint.
        int index = IntegerArgumentType.getInteger(ctx, "waypoint") - 1;
        // Indexes at or beyond the point count are rejected.
        if (index >= route.points().size()) {
            // The failure states how many waypoints the route has.
            ctx.getSource().sendFailure(Component.literal("It only has "
                    + route.points().size() + " waypoint(s)."));
            // Result 0 for an index out of range.
            return 0;
        }
        // The route after removal is stored through setPatrol.
        npc.setPatrol(route.withoutPoint(index));
        // The message reports the removed waypoint by its 1-based number.
        ctx.getSource().sendSuccess(() -> Component.literal("Waypoint " + (index + 1) + " removed."), true);
        // Result 1 once the route is stored.
        return 1;
    }

    // — factions —————————————————————————————————————————————————————————————

    private static final SuggestionProvider<CommandSourceStack> FACTIONS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(NpcContent.FACTIONS.all().keySet(), builder);

    /** Reports a failure when no faction has this id. */
    private static boolean factionExists(CommandContext<CommandSourceStack> ctx, String id) {
        // Sends the failure itself, so callers only need to return 0 when this is false.
        if (NpcContent.FACTIONS.get(id).isPresent()) return true;
        // The failure points the sender at faction list.
        ctx.getSource().sendFailure(Component.literal("No faction called '"
                + id + "'. Use /welsaren faction list."));
        // Returns false after reporting the unknown id.
        return false;
    }

    /**
     * Lists each loaded faction with its display name and, when set, the factions it excludes.
     */
    private static int factionList(CommandContext<CommandSourceStack> ctx) {
        // NpcContent.FACTIONS.all() is read once for the count and the lines.
        var all = NpcContent.FACTIONS.all();
        // The header gives the number of factions.
        ctx.getSource().sendSuccess(() -> Component.literal(all.size() + " faction(s):"), false);
        // Each faction gets one chat line.
        all.forEach((id, def) -> {
            // The id is gray and the name comes from PlayerFactions.name.
            MutableComponent line = Component.literal("  " + id + " — ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(PlayerFactions.name(id));
            // The exclusion note is appended only when the faction excludes others; with excludes
            // "bandits" and "rebels" it reads "(excludes bandits, rebels)".
            if (!def.excludes().isEmpty()) {
                // The excluded ids are joined with commas and shown in dark gray.
                line.append(Component.literal("  (excludes "
                        + String.join(", ", def.excludes()) + ")").withStyle(ChatFormatting.DARK_GRAY));
            }
            // The finished line is sent unbroadcast.
            ctx.getSource().sendSuccess(() -> line, false);
        });
        // The result count equals the number of factions.
        return all.size();
    }

    /**
     * Shows a player's memberships and then their reputation and standing with every loaded
     * faction, including ones they have not joined.
     */
    private static int factionInfo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The player argument must resolve to exactly one player.
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // PlayerData holds the memberships and reputation values read below.
        PlayerData data = PlayerData.get(player);
        // The header is the player's display name.
        ctx.getSource().sendSuccess(() -> Component.empty().append(player.getDisplayName()).append(":"), false);

        // Builds one line listing the player's factions.
        MutableComponent member = Component.literal("  Member of: ").withStyle(ChatFormatting.GRAY);
        // With no memberships the line reads "Member of: none".
        if (data.factions().isEmpty()) {
            member.append(Component.literal("none"));
        } else {
            // The first flag puts ", " only between names, never before the first.
            boolean first = true;
            // Each faction id is shown through PlayerFactions.name.
            for (String f : data.factions()) {
                // A comma goes before every name except the first.
                if (!first) member.append(", ");
                // The faction's display name is appended.
                member.append(PlayerFactions.name(f));
                // Cleared after the first name so later names get a separator.
                first = false;
            }
        }
        // The membership line is sent unbroadcast.
        ctx.getSource().sendSuccess(() -> member, false);

        // One line per loaded faction, not only the ones the player belongs to.
        NpcContent.FACTIONS.all().keySet().forEach(id -> {
            // The raw reputation number from PlayerData.
            int rep = data.reputation(id);
            // relationToPlayer is given a one-element list so the standing reflects this faction
            // alone; its serialized name is shown beside the raw reputation.
            String standing = Factions.relationToPlayer(List.of(id), player).getSerializedName();
            // Each line shows the faction name, then the number and standing in gray.
            ctx.getSource().sendSuccess(() -> Component.literal("  ").append(PlayerFactions.name(id))
                    .append(Component.literal(": " + rep + " (" + standing + ")")
                            .withStyle(ChatFormatting.GRAY)), false);
        });
        // The result count is the number of factions the player belongs to, so 0 means none.
        return data.factions().size();
    }

    /**
     * Adds a player to a faction through PlayerFactions.join.
     */
    private static int factionJoin(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The player argument must resolve to exactly one player.
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // The faction id is a single word as typed.
        String faction = StringArgumentType.getString(ctx, "faction");
        // The id is checked before join, so join only sees existing factions.
        if (!factionExists(ctx, faction)) return 0;

        // join reports JOINED, ALREADY_MEMBER, EXCLUDED or other values as a JoinResult.
        var result = PlayerFactions.join(player, faction);
        // Each known result gets its own message.
        switch (result) {
            // Only a successful join is broadcast to other operators.
            case JOINED -> ctx.getSource().sendSuccess(() -> Component.empty()
                    .append(player.getDisplayName()).append(" joined ")
                    .append(PlayerFactions.name(faction)), true);
            // ALREADY_MEMBER fails with no change.
            case ALREADY_MEMBER -> ctx.getSource().sendFailure(Component.literal("Already a member."));
            // EXCLUDED means a current membership conflicts with this faction's excludes list; the
            // player must leave that faction first.
            case EXCLUDED -> ctx.getSource().sendFailure(Component.literal("They belong to a faction that "
                    + faction + " excludes; remove that membership first."));
            // Any other result sends no message and falls through to a 0 result.
            default -> {
            }
        }
        // Result 1 only when the join took place.
        return result == PlayerFactions.JoinResult.JOINED ? 1 : 0;
    }

    /**
     * Removes a player from a faction through PlayerFactions.leave.
     */
    private static int factionLeave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The player argument must resolve to exactly one player.
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // The faction id is a single word as typed.
        String faction = StringArgumentType.getString(ctx, "faction");
        // No existence check here: an unknown id and a faction the player did not join both come
        // back false and give the same "Not a member" failure.
        if (!PlayerFactions.leave(player, faction)) {
            // The failure quotes the id as typed.
            ctx.getSource().sendFailure(Component.literal("Not a member of '" + faction + "'."));
            // Result 0 when nothing was left.
            return 0;
        }
        // The success message shows the faction's display name and is broadcast.
        ctx.getSource().sendSuccess(() -> Component.empty()
                .append(player.getDisplayName()).append(" left ")
                .append(PlayerFactions.name(faction)), true);
        // Result 1 once the membership is removed.
        return 1;
    }

    /** {@code mode} is null to just read; "set"/"add" change it. */
    private static int factionReputation(CommandContext<CommandSourceStack> ctx, String mode, int amount)
            throws CommandSyntaxException {
        // The player argument must resolve to exactly one player.
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        // The faction id is a single word as typed.
        String faction = StringArgumentType.getString(ctx, "faction");
        // The faction must exist before any reputation is read or changed.
        if (!factionExists(ctx, faction)) return 0;

        // PlayerData supplies the current reputation for reading and for the set delta.
        PlayerData data = PlayerData.get(player);
        // value holds whatever reputation ends up shown and returned.
        int value;
        // set is turned into a delta from the current value so both modes go through
        // changeReputation. With a current 30 and set 50, the delta is 50 - 30 = 20. The argument
        // limits are -100 to 100 for set and -200 to 200 for add.
        if ("set".equals(mode)) {
            // changeReputation receives the difference between the target and the current value.
            value = PlayerFactions.changeReputation(player, faction, amount - data.reputation(faction));
        } else if ("add".equals(mode)) {
            // add passes the amount straight through as the delta.
            value = PlayerFactions.changeReputation(player, faction, amount);
        } else {
            // A null mode only reads the stored value and changes nothing.
            value = data.reputation(faction);
        }

        // value is copied into a final local so the message lambda can capture it.
        final int shown = value;
        // The message is broadcast only when mode is non-null, so plain reads stay private to the
        // sender.
        ctx.getSource().sendSuccess(() -> Component.empty().append(player.getDisplayName())
                .append("'s reputation with ").append(PlayerFactions.name(faction)).append(": " + shown),
                mode != null);
        // The result count is the reputation itself, which can be zero or negative.
        return value;
    }

    // — spawn / edit / reload ——————————————————————————————————————————————

    /** The targeted entities that are NPCs; fails when there are none. */
    private static List<NpcEntity> npcs(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // NpcEntity.only keeps the NPCs among the selected entities; other entities in the
        // selection are ignored.
        List<NpcEntity> found =
                NpcEntity.only(EntityArgument.getEntities(ctx, "npcs"));
        // Throws when the selection has no NPCs, even if it matched other entities, so callers
        // never get an empty list.
        if (found.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        // The list is non-empty.
        return found;
    }

    /**
     * Places an NPC from a template at the given position and rotation.
     */
    private static int spawn(CommandContext<CommandSourceStack> ctx, Vec3 pos, Vec2 rotation) {
        // The template id is a single word as typed.
        String template = StringArgumentType.getString(ctx, "template");
        // Vec2 rotations hold pitch in x and yaw in y, so rotation.y is passed as the yaw and
        // rotation.x as the pitch.
        NpcEntity npc = NpcEntity.place(ctx.getSource().getLevel(), template,
                pos, rotation.y, rotation.x);

        // place returns null when no template has this id; that is reported as a failure.
        if (npc == null) {
            // The failure points the sender at list.
            ctx.getSource().sendFailure(Component.literal(
                    "No NPC template called '" + template + "'. Use /welsaren list."));
            // Result 0 when nothing was spawned.
            return 0;
        }

        // The message uses the new NPC's label and is broadcast.
        ctx.getSource().sendSuccess(
                () -> Component.literal("Spawned ").append(npc.label()), true);
        // Result 1 for the one NPC spawned.
        return 1;
    }

    /**
     * Moves every selected NPC to one position.
     */
    private static int move(CommandContext<CommandSourceStack> ctx, Vec3 pos, Vec2 rotation)
            throws CommandSyntaxException {
        // Throws before any NPC moves when the selection holds no NPCs.
        List<NpcEntity> npcs = npcs(ctx);
        // Keep the NPC's current facing when no rotation is given.
        for (NpcEntity npc : npcs) {
            // rotation is null only on the position-only branch. There each NPC keeps its own yaw
            // and pitch, while the other branches give all of them the same facing.
            float yaw = rotation != null ? rotation.y : npc.getYRot();
            // Pitch follows the same rule as yaw.
            float pitch = rotation != null ? rotation.x : npc.getXRot();
            // moveHome receives the same position for every NPC, so a multi-NPC selection ends up
            // stacked on one spot.
            npc.moveHome(pos, yaw, pitch);
        }
        // The message reports the count and is broadcast.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Moved " + npcs.size() + " NPC(s)"), true);
        // The result count equals the number of NPCs moved.
        return npcs.size();
    }

    /**
     * Removes every selected NPC from the world.
     */
    private static int remove(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        // Only NPCs from the selection are removed; other selected entities are left alone.
        List<NpcEntity> npcs = npcs(ctx);
        // Entity.discard removes each NPC from the world.
        npcs.forEach(Entity::discard);
        // The message reports the count and is broadcast.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Removed " + npcs.size() + " NPC(s)"), true);
        // The result count equals the number of NPCs removed.
        return npcs.size();
    }

    /**
     * Makes every selected NPC follow one player.
     */
    private static int companion(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // NPCs are resolved before the owner, so an empty NPC selection fails first.
        List<NpcEntity> npcs = npcs(ctx);
        // The owner argument must resolve to exactly one player.
        ServerPlayer owner = EntityArgument.getPlayer(ctx, "owner");
        // The owner is stored by UUID, so one running the command can set any online player as
        // owner.
        npcs.forEach(npc -> npc.setOwner(Optional.of(owner.getUUID())));
        // The message names the owner and is broadcast.
        ctx.getSource().sendSuccess(() -> Component.literal(npcs.size() + " NPC(s) now follow ")
                .append(owner.getDisplayName()), true);
        // The result count equals the number of NPCs given the owner.
        return npcs.size();
    }

    /**
     * Clears the owner of every selected NPC.
     */
    private static int dismiss(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws when the selection holds no NPCs.
        List<NpcEntity> npcs = npcs(ctx);
        // Optional.empty() clears the owner.
        npcs.forEach(npc -> npc.setOwner(Optional.empty()));
        // The message reports the count and is broadcast.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Dismissed " + npcs.size() + " companion(s); they stay where they are"), true);
        // The result count equals the number of NPCs dismissed.
        return npcs.size();
    }

    /**
     * Suggests the ids of the loaded NPC templates, read from the registry each time suggestions
     * are requested.
     */
    private static final SuggestionProvider<CommandSourceStack> TEMPLATES =
            (ctx, builder) -> SharedSuggestionProvider
                    .suggest(NpcContent.NPCS.all().keySet(), builder);

    /**
     * Suggests the preset names that create accepts after "as".
     */
    private static final SuggestionProvider<CommandSourceStack> AI_TEMPLATES =
            (ctx, builder) -> SharedSuggestionProvider.suggest(NpcPresets.NAMES, builder);

    /**
     * Writes a new NPC template file; aiTemplate is null for the plain form and a preset name for
     * the "as" form.
     */
    private static int create(CommandContext<CommandSourceStack> ctx, String aiTemplate) {
        // The id is a single word, later used as the template id.
        String id = StringArgumentType.getString(ctx, "id");
        // greedyString takes the rest of the input, spaces included, so the name must come last in
        // both create forms.
        String name = StringArgumentType.getString(ctx, "name");

        // Checks run in a fixed order: id format, then an existing template with that id, then the
        // preset name. An invalid id is reported even if the preset is also unknown.
        if (!ContentFolder.isValidId(id)) {
            // The failure names the allowed characters.
            ctx.getSource().sendFailure(Component.literal(
                    "Template ids may only use a-z, 0-9, _ and -"));
            // Result 0 for an invalid id.
            return 0;
        }
        // A template already loaded under this id is never overwritten.
        if (NpcContent.NPCS.get(id).isPresent()) {
            // The failure names the existing id.
            ctx.getSource().sendFailure(Component.literal(
                    "Template '" + id + "' already exists"));
            // Result 0 when the id is taken.
            return 0;
        }

        // Only the "as" form can reach this check; a null aiTemplate skips it.
        if (aiTemplate != null && !NpcPresets.NAMES.contains(aiTemplate)) {
            // The failure lists the accepted preset names.
            ctx.getSource().sendFailure(Component.literal(
                    "Unknown AI template '" + aiTemplate + "'. Choose from: "
                            + String.join(", ", NpcPresets.NAMES)));
            // Result 0 for an unknown preset.
            return 0;
        }

        // Either save can fail with an IOException, which is caught below.
        try {
            // With an AI template chosen, only the name and the template are written.
            if (aiTemplate != null) {
                // A bare JSON object with just the two properties.
                JsonObject json = new JsonObject();
                // The display name from the command.
                json.addProperty("name", name);
                // The preset name chosen after "as".
                json.addProperty("ai_template", aiTemplate);
                // saveRaw writes the JSON object as built.
                NpcContent.NPCS.saveRaw(id, json);
            } else {
                // Without a preset, a basic NpcDefinition built from the name is saved through
                // save.
                NpcContent.NPCS.save(id, NpcDefinition.basic(name));
            }
        } catch (IOException e) {
            // The exception message is passed on to the sender, and the command returns 0.
            ctx.getSource().sendFailure(Component.literal(
                    "Could not save template: " + e.getMessage()));
            // Result 0 when saving failed.
            return 0;
        }

        // kind adds the preset name in parentheses, e.g. " (guard)", or nothing for the plain
        // form.
        String kind = aiTemplate != null ? " (" + aiTemplate + ")" : "";
        // The message gives the file path and the spawn command for the new id, and is broadcast.
        ctx.getSource().sendSuccess(() -> Component.literal("Created template '" + id + "'" + kind
                + " in welsaren/npcs/" + id + ".json. Spawn it with /welsaren spawn " + id), true);
        // Result 1 once the template is saved.
        return 1;
    }

    /**
     * Lists every loaded NPC template with its display name.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        // NpcContent.NPCS.all() is read once for the empty check, the count and the lines.
        var templates = NpcContent.NPCS.all();

        // An empty registry gets a hint about create and returns 0 instead of printing a "0 NPC
        // template(s)" header.
        if (templates.isEmpty()) {
            // The hint shows the create syntax.
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "No NPC templates yet. Create one with /welsaren create <id> <name>"), false);
            // Result 0 when there are no templates.
            return 0;
        }

        // The header gives the number of templates.
        ctx.getSource().sendSuccess(() -> Component.literal(
                templates.size() + " NPC template(s):"), false);
        // Each display name is drawn in the RGB colour from the template's appearance.
        templates.forEach((id, def) -> ctx.getSource().sendSuccess(() -> Component.literal(
                "  " + id + " — ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(def.displayName())
                        .withColor(def.appearance().nameColorRgb())), false));
        // The result count equals the number of templates.
        return templates.size();
    }

    /**
     * Reloads all content and refreshes what depends on it.
     */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        // Reload all content, then refresh the NPCs that are currently loaded and resync quests.
        NpcContent.load(ctx.getSource().getServer());
        // refreshAll returns how many loaded NPCs it updated.
        int updated = NpcEntity.refreshAll(ctx.getSource().getServer());
        // Quest state is resynced after the content reload.
        QuestManager.syncAll(ctx.getSource().getServer());

        // The counts are read after the reload, so they show the new registry sizes; files that
        // failed to load show up only in the server log.
        ctx.getSource().sendSuccess(() -> Component.literal("Reloaded "
                + NpcContent.NPCS.all().size() + " NPC template(s), "
                + NpcContent.DIALOGUES.all().size() + " dialogue(s), "
                + NpcContent.QUESTS.all().size() + " quest(s), "
                + NpcContent.FACTIONS.all().size() + " faction(s); updated "
                + updated + " loaded NPC(s). Check the server log for files that failed to load."), true);
        // The result count is the number of loaded NPCs updated, not the number of files loaded.
        return updated;
    }
}

/*
 * Lets a permitted player pick an NPC with the wand and then edit its patrol route by clicking
 * blocks, with all changes made on the server. A static map from player UUID to NPC UUID holds
 * each player's selection. interactLivingEntity sets or clears that selection, and useOn reads it
 * to add or undo waypoints. showMarkers reads it on each call to keep the edit alive and draw
 * particles. A player must select an NPC before block clicks do anything, and forget drops that
 * player's entry.
 */
package com.welsaren.item;

import com.welsaren.NpcPermissions;
import com.welsaren.entity.NpcEntity;
import com.welsaren.entity.NpcInstance;
import com.welsaren.entity.PatrolRoute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/**
 * Tool for defining an NPC's patrol route.
 *
 * <ol>
 *   <li>Right-click an {@link NpcEntity} → it becomes the **selected** NPC.</li>
 *   <li>Right-click a block → append a waypoint on top of that block.</li>
 *   <li>Shift + right-click a block → remove the last waypoint.</li>
 *   <li>Shift + right-click the NPC → save the route and start it.</li>
 * </ol>
 *
 * <p>Only players allowed by {@link NpcPermissions#canEdit} may select NPCs.
 */
public class NpcWandItem extends Item {

    /**
     * Each player has at most one selection, and a new put replaces the old one. Only the NPC's
     * UUID is kept, so the entity is looked up again on every use, and it may by then be gone.
     */
    private static final Map<UUID, UUID> SELECTED = new HashMap<>();

    public NpcWandItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                                  InteractionHand hand) {
        if (!(target instanceof NpcEntity npc)) {
            return InteractionResult.PASS;
        }
        // The client only reports success; selection and route changes happen in the server branch
        // below.
        if (player.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // This check comes before the map is read or written, so a player without rights never
        // gets a selection.
        if (!NpcPermissions.canEdit(player)) {
            notice(player, Component.literal("Only operators and creative players can edit NPCs.")
                    .withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        UUID current = SELECTED.get(player.getUUID());
        // A sneak-click on the NPC that is already selected saves the route. The entry is removed
        // before finishRouteEdit runs. A sneak-click on any other NPC falls through and selects
        // that NPC instead.
        if (player.isShiftKeyDown() && npc.getUUID().equals(current)) {
            SELECTED.remove(player.getUUID());
            npc.finishRouteEdit();
            // An NPC without an instance counts as having zero waypoints, which chooses the
            // stays-at-home message.
            int count = npc.instance() == null ? 0 : npc.instance().patrol().points().size();
            player.sendSystemMessage(Component.empty()
                    .append(npc.label())
                    .append(Component.literal(
                            count == 0 ? ": no waypoints, so it stays at home."
                                    : ": patrol saved with " + count + " waypoint(s). Starting the route.")
                            .withStyle(ChatFormatting.GREEN)));
            return InteractionResult.SUCCESS_SERVER;
        }
        // Selecting a different NPC ends the previous one's route edit.
        selectedNpc(player).filter(previous -> previous != npc).ifPresent(NpcEntity::finishRouteEdit);
        SELECTED.put(player.getUUID(), npc.getUUID());
        npc.startRouteEdit(player);
        int count = npc.instance() == null ? 0 : npc.instance().patrol().points().size();
        player.sendSystemMessage(Component.literal("Editing the patrol of ")
                .append(npc.label())
                .append(Component.literal(" (" + count
                                + " waypoint(s)); it waits at home until you finish. "
                                + "Right-click blocks to add waypoints, sneak-right-click a block to undo, "
                                + "sneak-right-click the NPC to save and start the route.")
                        .withStyle(ChatFormatting.GRAY)));
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (context.getLevel().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        Optional<NpcEntity> selected = selectedNpc(player);
        if (selected.isEmpty()) {
            notice(player, Component.literal("Right-click an NPC with the wand first to choose whose patrol to edit.")
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.FAIL;
        }
        NpcEntity npc = selected.get();
        NpcInstance instance = npc.instance();
        if (instance == null) {
            return InteractionResult.FAIL;
        }
        PatrolRoute route = instance.patrol();
        if (player.isShiftKeyDown()) {
            if (route.isEmpty()) {
                notice(player, Component.literal("No waypoints to undo.").withStyle(ChatFormatting.GRAY));
                return InteractionResult.FAIL;
            }
            // This drops the last index, for example index 2 of 3. The message reads the old
            // route, so it says "Removed waypoint 3."
            PatrolRoute shortened = route.withoutPoint(route.points().size() - 1);
            npc.setPatrol(shortened);
            notice(player, Component.literal("Removed waypoint " + route.points().size() + ".")
                    .withStyle(ChatFormatting.YELLOW));
            return InteractionResult.SUCCESS_SERVER;
        }
        // The waypoint is placed at the bottom centre of the block above the one clicked. Clicking
        // (10, 64, -3) gives (10.5, 65.0, -2.5).
        BlockPos stand = context.getClickedPos().above();
        PatrolRoute.Waypoint point = new PatrolRoute.Waypoint(Vec3.atBottomCenterOf(stand), PatrolRoute.DEFAULT_WAIT, Optional.empty());
        // route still holds the old list, so size() + 1 in the message is the number of the new
        // waypoint.
        npc.setPatrol(route.withPoint(point));
        notice(player, Component.literal("Waypoint " + (route.points().size() + 1) + " added.")
                .withStyle(ChatFormatting.GREEN));
        return InteractionResult.SUCCESS_SERVER;
    }

    /** The living NPC currently selected by a player, if it exists on their level. */
    private static Optional<NpcEntity> selectedNpc(Player player) {
        UUID id = SELECTED.get(player.getUUID());
        // Only the player's own level is searched. A selected NPC in another dimension therefore
        // reads as empty, but it stays in the map.
        if (id == null || !(player.level() instanceof ServerLevel level)) {
            return Optional.empty();
        }
        Entity entity = level.getEntity(id);
        // A dead NPC, or a UUID that is not an NPC, reads as no selection.
        return entity instanceof NpcEntity npc && npc.isAlive() ? Optional.of(npc) : Optional.empty();
    }

    private static void notice(Player player, Component text) {
        if (player instanceof ServerPlayer serverPlayer) {
            // The true flag shows the text on the action bar instead of in chat.
            serverPlayer.sendSystemMessage(text, true);
        }
    }

    private static boolean holdsWand(Player player) {
        return player.getMainHandItem().getItem() instanceof NpcWandItem
                || player.getOffhandItem().getItem() instanceof NpcWandItem;
    }

    /**
     * For each player holding the wand, keeps the route edit of their selected NPC alive
     * and draws its waypoints and connecting lines with particles only that player sees.
     */
    public static void showMarkers(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!holdsWand(player)) {
                continue;
            }
            Optional<NpcEntity> selected = selectedNpc(player);
            if (selected.isEmpty() || selected.get().instance() == null) {
                continue;
            }
            // This runs before drawing for every wand holder who has a selection, so holding the
            // wand keeps the edit going.
            selected.get().touchRouteEdit(player);
            ServerLevel level = player.level();
            List<PatrolRoute.Waypoint> points = selected.get().instance().patrol().points();
            for (int i = 0; i < points.size(); i++) {
                Vec3 point = points.get(i).pos();
                // The first waypoint shows flame particles and the others show happy-villager
                // particles, in bursts of 4 drawn 0.6 above the point. Only this player is sent
                // them.
                level.sendParticles(player, i == 0 ? ParticleTypes.FLAME : ParticleTypes.HAPPY_VILLAGER,
                        true, true, point.x, point.y + 0.6, point.z, 4, 0.15, 0.3, 0.15, 0);
                // Loop routes with more than two points also join the last point back to the
                // first; with two points, the one line already links them.
                boolean closes = points.size() > 2
                        && selected.get().instance().patrol().mode() == PatrolRoute.Mode.LOOP;
                if (i + 1 < points.size() || closes) {
                    // The modulo only wraps when closes is true: with 4 points, i = 3 links to
                    // index 0.
                    Vec3 next = points.get((i + 1) % points.size()).pos();
                    // Five dots are drawn, at 1/6 to 5/6 of the way along the segment, which
                    // leaves the two ends to the waypoint markers.
                    for (int step = 1; step < 6; step++) {
                        Vec3 dot = point.lerp(next, step / 6.0);
                        level.sendParticles(player, ParticleTypes.END_ROD, true, true,
                                dot.x, dot.y + 0.3, dot.z, 1, 0, 0, 0, 0);
                    }
                }
            }
        }
    }

    /** Erase the selection memory of a player. */
    public static void forget(UUID player) {
        // Only the map entry is removed; this does not call finishRouteEdit on the NPC.
        SELECTED.remove(player);
    }
}

// Stand-in (plain host) for the few vanilla commands that the mod's content runs and that tries
// use to set the scene: give, summon, tp, time, weather, kill, gamemode.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

final class VanillaCommands {
    /** A namespaced id: everything up to the next space. */
    private static final com.mojang.brigadier.arguments.ArgumentType<String> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    };

    private VanillaCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("give").requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .then(Commands.argument("targets", EntityArgument.player())
                        .then(Commands.argument("item", ID)
                                .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "targets"), ctx.getArgument("item", String.class), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "targets"),
                                                ctx.getArgument("item", String.class), IntegerArgumentType.getInteger(ctx, "count")))))));
        d.register(Commands.literal("summon").requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .then(Commands.argument("entity", ID)
                        .executes(ctx -> summon(ctx.getSource(), ctx.getArgument("entity", String.class), ctx.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(ctx -> summon(ctx.getSource(), ctx.getArgument("entity", String.class), Vec3Argument.getVec3(ctx, "pos"))))));
        d.register(Commands.literal("tp").requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("pos", Vec3Argument.vec3()).executes(ctx -> {
                            Vec3 pos = Vec3Argument.getVec3(ctx, "pos");
                            for (Entity e : EntityArgument.getEntities(ctx, "targets")) e.teleportTo(pos.x, pos.y, pos.z);
                            ctx.getSource().sendSuccess(() -> Component.literal("Teleported to " + pos), true);
                            return 1;
                        }))));
        d.register(Commands.literal("time").requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .then(Commands.literal("set").then(Commands.argument("time", IntegerArgumentType.integer(0)).executes(ctx -> {
                    int time = IntegerArgumentType.getInteger(ctx, "time");
                    ctx.getSource().getServer().getAllLevels().forEach(l -> l.setDayTime(time));
                    ctx.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
                    return 1;
                }))));
        d.register(Commands.literal("weather").requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .then(Commands.argument("type", StringArgumentType.word()).executes(ctx -> {
                    String type = StringArgumentType.getString(ctx, "type");
                    ctx.getSource().getServer().getAllLevels().forEach(l -> l.setWeather(!type.equals("clear"), type.equals("thunder")));
                    ctx.getSource().sendSuccess(() -> Component.literal("Set the weather to " + type), true);
                    return 1;
                })));
        d.register(Commands.literal("kill").requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .then(Commands.argument("targets", EntityArgument.entities()).executes(ctx -> {
                    int n = 0;
                    for (Entity e : EntityArgument.getEntities(ctx, "targets")) {
                        if (e instanceof LivingEntity l) l.hurtServer(ctx.getSource().getLevel(), ctx.getSource().getLevel().damageSources().genericKill(), Float.MAX_VALUE);
                        else e.discard();
                        n++;
                    }
                    int killed = n;
                    ctx.getSource().sendSuccess(() -> Component.literal("Killed " + killed + " entities"), true);
                    return n;
                })));
        d.register(Commands.literal("gamemode").requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .then(Commands.argument("mode", StringArgumentType.word()).executes(ctx -> {
                    GameType mode = GameType.valueOf(StringArgumentType.getString(ctx, "mode").toUpperCase(java.util.Locale.ROOT));
                    ctx.getSource().getPlayerOrException().setGameMode(mode);
                    ctx.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + mode.name().toLowerCase(java.util.Locale.ROOT)), true);
                    return 1;
                })));
    }

    private static int give(CommandSourceStack source, ServerPlayer player, String id, int count) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(id));
        if (item == null) {
            source.sendFailure(Component.literal("Unknown item '" + id + "'"));
            return 0;
        }
        ItemStack stack = new ItemStack(item, count);
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "] to " + player.getGameProfile().name()), true);
        return 1;
    }

    private static int summon(CommandSourceStack source, String id, Vec3 pos) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(id));
        Entity entity = type == null ? null : type.create(source.getLevel(), EntitySpawnReason.COMMAND);
        if (entity == null) {
            source.sendFailure(Component.literal("Unable to summon entity '" + id + "'"));
            return 0;
        }
        entity.snapTo(pos.x, pos.y, pos.z, 0, 0);
        if (entity instanceof LivingEntity l) l.setHealth(l.getMaxHealth());
        source.getLevel().addFreshEntity(entity);
        source.sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString() + " (id " + entity.getId() + ")"), true);
        return 1;
    }
}

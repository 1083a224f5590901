// Stand-in (plain host) for the few vanilla commands that the mod's content runs and that tries
// use to set the scene: give, clear, summon, tp, time, weather, kill, gamemode, data get entity,
// damage, effect give.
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

/**
 * Eleven cut-down vanilla commands, each needing gamemaster permission; most take fewer argument
 * forms than the game's versions.
 */
final class VanillaCommands {
    /** A namespaced id: everything up to the next space. */
    private static final com.mojang.brigadier.arguments.ArgumentType<String> ID = reader -> {
        // No characters are checked; the game's id arguments reject invalid ones while parsing.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    };

    private VanillaCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> d) {
        // One player only; the game's give takes several targets.
        d.register(Commands.literal("give").requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .then(Commands.argument("targets", EntityArgument.player())
                        .then(Commands.argument("item", ID)
                                .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "targets"), ctx.getArgument("item", String.class), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "targets"),
                                                ctx.getArgument("item", String.class), IntegerArgumentType.getInteger(ctx, "count")))))));
        // Targets and item are required; the game's clear with no arguments empties the runner's
        // own inventory.
        d.register(Commands.literal("clear").requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .then(Commands.argument("targets", EntityArgument.player())
                        .then(Commands.argument("item", ID).executes(ctx -> {
                            ServerPlayer player = EntityArgument.getPlayer(ctx, "targets");
                            Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(ctx.getArgument("item", String.class)));
                            int removed = 0;
                            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                                if (item != null && player.getInventory().getItem(i).is(item)) {
                                    removed += player.getInventory().getItem(i).getCount();
                                    player.getInventory().setItem(i, ItemStack.EMPTY);
                                }
                            }
                            int count = removed;
                            if (count == 0) {
                                ctx.getSource().sendFailure(Component.literal("No items were found on player " + player.getGameProfile().name()));
                                return 0;
                            }
                            ctx.getSource().sendSuccess(() -> Component.literal("Removed " + count + " item(s) from player " + player.getGameProfile().name()), true);
                            return count;
                        }))));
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
        // Only set with plain ticks; the game's time also has add and query, named times and d, s
        // and t units.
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
                    // Any word is accepted and all but clear turn rain on; the game's weather
                    // takes only clear, rain or thunder, with an optional duration.
                    ctx.getSource().getServer().getAllLevels().forEach(l -> l.setWeather(!type.equals("clear"), type.equals("thunder")));
                    ctx.getSource().sendSuccess(() -> Component.literal("Set the weather to " + type), true);
                    return 1;
                })));
        // Targets are required; the game's kill with no argument kills the runner.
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
        d.register(Commands.literal("data").requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .then(Commands.literal("get").then(Commands.literal("entity")
                        .then(Commands.argument("target", EntityArgument.entity())
                                .executes(ctx -> dataGet(ctx.getSource(), EntityArgument.getEntity(ctx, "target"), null))
                                .then(Commands.argument("path", StringArgumentType.word())
                                        .executes(ctx -> dataGet(ctx.getSource(), EntityArgument.getEntity(ctx, "target"),
                                                StringArgumentType.getString(ctx, "path"))))))));
        d.register(Commands.literal("damage").requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("amount", com.mojang.brigadier.arguments.FloatArgumentType.floatArg(0)).executes(ctx -> {
                            Entity target = EntityArgument.getEntity(ctx, "target");
                            float amount = com.mojang.brigadier.arguments.FloatArgumentType.getFloat(ctx, "amount");
                            if (!target.hurtServer(ctx.getSource().getLevel(), ctx.getSource().getLevel().damageSources().generic(), amount)) {
                                ctx.getSource().sendFailure(Component.literal("Target either cannot take damage or the damage was blocked"));
                                return 0;
                            }
                            ctx.getSource().sendSuccess(() -> Component.literal("Applied " + amount + " damage to " + target.getName().getString()), true);
                            return 1;
                        }))));
        d.register(Commands.literal("effect").requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .then(Commands.literal("give").then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("effect", ID)
                                .executes(ctx -> effect(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"), ctx.getArgument("effect", String.class), 30))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 1000000))
                                        .executes(ctx -> effect(ctx.getSource(), EntityArgument.getEntities(ctx, "targets"),
                                                ctx.getArgument("effect", String.class), IntegerArgumentType.getInteger(ctx, "seconds"))))))));
        d.register(Commands.literal("gamemode").requires(s -> Commands.LEVEL_GAMEMASTERS.check(s.permissions()))
                .then(Commands.argument("mode", StringArgumentType.word()).executes(ctx -> {
                    // An unknown mode makes valueOf throw rather than failing to parse, and no
                    // target players can be named as in the game.
                    GameType mode = GameType.valueOf(StringArgumentType.getString(ctx, "mode").toUpperCase(java.util.Locale.ROOT));
                    ctx.getSource().getPlayerOrException().setGameMode(mode);
                    ctx.getSource().sendSuccess(() -> Component.literal("Set own game mode to " + mode.name().toLowerCase(java.util.Locale.ROOT)), true);
                    return 1;
                })));
    }

    /** Prints what the entity saves (as JSON), or the value under a dotted path in it. */
    private static int dataGet(CommandSourceStack source, Entity entity, @org.jspecify.annotations.Nullable String path) {
        com.google.gson.JsonElement data = new com.google.gson.JsonObject();
        entity.saveWithoutId(new net.minecraft.world.level.storage.ValueOutput(data.getAsJsonObject()));
        if (path != null) {
            // Dot-separated keys and numeric list indexes; the game uses its NBT path syntax and
            // prints SNBT, not JSON.
            for (String key : path.split("\\.")) {
                data = data.isJsonObject() ? data.getAsJsonObject().get(key)
                        : data.isJsonArray() && key.matches("\\d+") && Integer.parseInt(key) < data.getAsJsonArray().size()
                        ? data.getAsJsonArray().get(Integer.parseInt(key)) : null;
                if (data == null) {
                    source.sendFailure(Component.literal("Found no elements matching " + path));
                    return 0;
                }
            }
        }
        String text = data.toString();
        source.sendSuccess(() -> Component.literal(entity.getName().getString() + " has the following entity data: " + text), false);
        return 1;
    }

    private static int effect(CommandSourceStack source, java.util.Collection<? extends Entity> targets, String id, int seconds) {
        var effect = BuiltInRegistries.MOB_EFFECT.getValue(Identifier.tryParse(id));
        if (effect == null) {
            source.sendFailure(Component.literal("Can't find element '" + id + "'"));
            return 0;
        }
        int n = 0;
        for (Entity e : targets) {
            if (e instanceof LivingEntity l && l.addEffect(new net.minecraft.world.effect.MobEffectInstance(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect), seconds * 20))) n++;
        }
        int given = n;
        // Reported as success even when no target took the effect, where the game's effect give
        // fails.
        source.sendSuccess(() -> Component.literal("Applied effect " + id + " to " + given + " targets"), true);
        return n;
    }

    private static int give(CommandSourceStack source, ServerPlayer player, String id, int count) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(id));
        if (item == null) {
            source.sendFailure(Component.literal("Unknown item '" + id + "'"));
            return 0;
        }
        // The whole count goes in one stack, even past the item's stack size; the game's give
        // splits it into full stacks.
        ItemStack stack = new ItemStack(item, count);
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + id + "] to " + player.getGameProfile().name()), true);
        return 1;
    }

    /**
     * No NBT argument, and mobs skip finalizeSpawn, which the game's summon runs to set up a new
     * mob.
     */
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

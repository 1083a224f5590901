// Stand-in (plain host) for a parsed entity selector: a name or UUID, or @s @p @a @e @n with
// type, name, limit, sort=nearest|furthest and distance.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/**
 * Only the type, limit, sort, name and distance options exist here, and any other option, such as
 * tag or x, throws Unknown option, while the game accepts many more.
 */
public class EntitySelector {
    private static final DynamicCommandExceptionType UNKNOWN_OPTION = new DynamicCommandExceptionType(o -> new LiteralMessage("Unknown option '" + o + "'"));
    private static final DynamicCommandExceptionType UNKNOWN_TYPE = new DynamicCommandExceptionType(o -> new LiteralMessage("Unknown entity type '" + o + "'"));

    private final char kind;
    private final @Nullable String name;
    private @Nullable EntityType<?> type;
    private boolean typeInverted;
    private int limit = Integer.MAX_VALUE;
    private boolean nearest;
    private boolean furthest;
    private @Nullable String entityName;
    private boolean nameInverted;
    private double minDistance = 0;
    private double maxDistance = Double.MAX_VALUE;

    private EntitySelector(char kind, @Nullable String name) {
        this.kind = kind;
        this.name = name;
        if (kind == 0 || kind == 's' || kind == 'p' || kind == 'n') {
            limit = 1;
            nearest = kind != 0;
        }
    }

    public boolean playersOnly() {
        return kind == 'p' || kind == 'a' || (kind == 0 && type == EntityType.PLAYER);
    }

    public int limit() {
        return limit;
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // Any letter is taken as the kind, so @r and unknown letters act like @e here and
            // select every living entity unsorted. The game picks one random player for @r and
            // rejects unknown letters.
            char kind = reader.read();
            EntitySelector s = new EntitySelector(kind, null);
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                while (reader.canRead() && reader.peek() != ']') {
                    reader.skipWhitespace();
                    String key = reader.readUnquotedString();
                    reader.skipWhitespace();
                    reader.expect('=');
                    reader.skipWhitespace();
                    boolean inverted = reader.canRead() && reader.peek() == '!';
                    if (inverted) reader.skip();
                    int start = reader.getCursor();
                    while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') reader.skip();
                    String value = reader.getString().substring(start, reader.getCursor()).trim();
                    switch (key) {
                        case "type" -> {
                            // A #tag value fails Identifier.tryParse and throws Unknown entity
                            // type, unlike the game, which matches entity type tags.
                            Identifier id = Identifier.tryParse(value);
                            EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.getValue(id);
                            if (t == null) throw UNKNOWN_TYPE.create(value);
                            s.type = t;
                            s.typeInverted = inverted;
                        }
                        // The limit isn't range-checked here, while the game rejects limits below
                        // 1.
                        case "limit" -> s.limit = Integer.parseInt(value);
                        case "sort" -> {
                            // Only nearest and furthest are known. The game's arbitrary and random
                            // sorts, like any other word, just clear both flags here.
                            s.nearest = value.equals("nearest");
                            s.furthest = value.equals("furthest");
                        }
                        case "name" -> {
                            s.entityName = value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")
                                    ? value.substring(1, value.length() - 1) : value;
                            s.nameInverted = inverted;
                        }
                        case "distance" -> {
                            int dots = value.indexOf("..");
                            if (dots < 0) {
                                s.minDistance = s.maxDistance = Double.parseDouble(value);
                            } else {
                                if (dots > 0) s.minDistance = Double.parseDouble(value.substring(0, dots));
                                if (dots + 2 < value.length()) s.maxDistance = Double.parseDouble(value.substring(dots + 2));
                            }
                        }
                        default -> throw UNKNOWN_OPTION.create(key);
                    }
                    if (reader.canRead() && reader.peek() == ',') reader.skip();
                }
                reader.expect(']');
            }
            return s;
        }
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return new EntitySelector((char) 0, reader.getString().substring(start, reader.getCursor()));
    }

    /** The entities this selects, as seen from the source. */
    public List<Entity> findEntities(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        List<Entity> found = new ArrayList<>();
        if (kind == 0) {
            UUID uuid = null;
            try {
                uuid = UUID.fromString(name);
            } catch (IllegalArgumentException ignored) {
                // A player name, not a UUID.
            }
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
                if (p.getGameProfile().name().equals(name)) found.add(p);
            }
            if (uuid != null) {
                for (ServerLevel l : source.getServer().getAllLevels()) {
                    Entity e = l.getEntity(uuid);
                    if (e != null) found.add(e);
                }
            }
            return found;
        }
        // @s ignores every option here, so @s[type=...] still returns the executing entity,
        // whereas the game tests that entity against the filters.
        if (kind == 's') {
            if (source.getEntity() != null) found.add(source.getEntity());
            return found;
        }
        Iterable<? extends Entity> pool = kind == 'p' || kind == 'a' ? level.players() : level.getAllEntities();
        for (Entity e : pool) {
            if (!e.isAlive()) continue;
            if (type != null && (e.getType() == type) == typeInverted) continue;
            double d = Math.sqrt(e.distanceToSqr(source.getPosition()));
            if (d < minDistance || d > maxDistance) continue;
            if (entityName != null && e.getName().getString().equals(entityName) == nameInverted) continue;
            found.add(e);
        }
        if (nearest) found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(source.getPosition())));
        if (furthest) found.sort(Comparator.comparingDouble(e -> -e.distanceToSqr(source.getPosition())));
        return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
    }
}

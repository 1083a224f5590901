// Stand-in (plain host) for three parsed coordinates, each absolute or relative ("~").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public record Coordinates(Part[] parts) {
    static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
    static final SimpleCommandExceptionType INCOMPLETE_ROTATION = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 2 coordinates)"));

    record Part(boolean relative, double value, boolean hasFraction) {
        double resolve(double base, boolean center) {
            return relative ? base + value : value + (center && !hasFraction ? 0.5 : 0);
        }
    }

    /**
     * Only absolute numbers and ~ offsets are read. The game's position argument also takes ^
     * local coordinates, which fail in readDouble here.
     */
    static Coordinates parse(StringReader reader, int count) throws CommandSyntaxException {
        Part[] parts = new Part[count];
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw (count == 3 ? INCOMPLETE : INCOMPLETE_ROTATION).createWithContext(reader);
                reader.skip();
            }
            if (!reader.canRead()) throw (count == 3 ? INCOMPLETE : INCOMPLETE_ROTATION).createWithContext(reader);
            boolean relative = reader.peek() == '~';
            if (relative) reader.skip();
            int start = reader.getCursor();
            double value = relative && (!reader.canRead() || reader.peek() == ' ') ? 0 : reader.readDouble();
            parts[i] = new Part(relative, value, reader.getString().substring(start, reader.getCursor()).contains("."));
        }
        return new Coordinates(parts);
    }

    /** The position from the source's; whole x and z numbers mean the block's centre. */
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 p = source.getPosition();
        return new Vec3(parts[0].resolve(p.x, true), parts[1].resolve(p.y, false), parts[2].resolve(p.z, true));
    }

    /** The rotation, yaw then pitch, from the source's: {@code Vec2(pitch, yaw)}. */
    public Vec2 getRotation(CommandSourceStack source) {
        Vec2 r = source.getRotation();
        return new Vec2((float) parts[1].resolve(r.x, false), (float) parts[0].resolve(r.y, false));
    }
}

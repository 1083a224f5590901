package com.welsaren.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

/**
 * A patrol route: an ordered list of waypoints the NPC walks between, waiting a per-point number
 * of seconds at each. An empty route ({@link #NONE}) means no patrol.
 */
public record PatrolRoute(List<PatrolRoute.Waypoint> points, PatrolRoute.Mode mode) {
    /**
     * No points. The mode is irrelevant while the route is empty.
     */
    public static final PatrolRoute NONE = new PatrolRoute(List.of(), Mode.LOOP);

    /** Seconds idling at a waypoint when the author set no explicit {@code wait}. */
    public static final int DEFAULT_WAIT = 2;

    /** {@code loop} cycles back to the first point; {@code ping_pong} walks the reverse trip. */
    public enum Mode implements StringRepresentable {
        LOOP("loop"),
        PING_PONG("ping_pong");

        /**
         * "loop" and "ping_pong" are the names stored in files; renaming them stops saved routes
         * from decoding.
         */
        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);

        private final String name;

        Mode(final String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * @param waitSeconds idle time after arriving
     * @param yaw explicit facing held while waiting, if any
     */
    public record Waypoint(Vec3 pos, int waitSeconds, Optional<Float> yaw) {
        /**
         * Decoding accepts a wait of 0 to 3600 seconds and rejects values outside that range; a
         * missing wait becomes DEFAULT_WAIT.
         */
        public static final Codec<Waypoint> CODEC = RecordCodecBuilder.create(i -> i
                .group(
                        Vec3.CODEC.fieldOf("pos").forGetter(Waypoint::pos),
                        Codec.intRange(0, 3600)
                                .optionalFieldOf("wait", DEFAULT_WAIT)
                                .forGetter(Waypoint::waitSeconds),
                        Codec.FLOAT.optionalFieldOf("yaw").forGetter(Waypoint::yaw))
                .apply(i, Waypoint::new));

        public Waypoint withWait(int seconds) {
            return new Waypoint(pos, seconds, yaw);
        }

        public Waypoint withYaw(Optional<Float> newYaw) {
            return new Waypoint(pos, waitSeconds, newYaw);
        }
    }

    /**
     * Both fields are optional, so an empty object decodes to an empty LOOP route equal to NONE.
     */
    public static final Codec<PatrolRoute> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                            Waypoint.CODEC.listOf().optionalFieldOf("points", List.of()).forGetter(PatrolRoute::points),
                            Mode.CODEC.optionalFieldOf("mode", Mode.LOOP).forGetter(PatrolRoute::mode))
                    .apply(i, PatrolRoute::new));

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public PatrolRoute withPoint(final Waypoint point) {
        // Works on a copy and stores an immutable list, so this route stays unchanged.
        final List<Waypoint> list = new ArrayList<>(points);
        list.add(point);
        return new PatrolRoute(List.copyOf(list), mode);
    }

    /**
     * The index must be in 0 to size-1, or ArrayList throws IndexOutOfBoundsException.
     */
    public PatrolRoute withPoint(final int index, final Waypoint point) {
        final List<Waypoint> list = new ArrayList<>(points);
        list.set(index, point);
        return new PatrolRoute(List.copyOf(list), mode);
    }

    /**
     * The index has the same range; later points shift down by one.
     */
    public PatrolRoute withoutPoint(final int index) {
        final List<Waypoint> list = new ArrayList<>(points);
        list.remove(index);
        return new PatrolRoute(List.copyOf(list), mode);
    }

    public PatrolRoute withMode(final Mode newMode) {
        return new PatrolRoute(points, newMode);
    }
}

// Stand-in (plain host) for how a synched value type is carried.
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(String name) {
}

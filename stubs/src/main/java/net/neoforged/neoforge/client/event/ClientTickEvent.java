// Stand-in (plain host) for NeoForge's client tick events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** The end of a client tick. */
    public static class Post extends ClientTickEvent {
    }
}

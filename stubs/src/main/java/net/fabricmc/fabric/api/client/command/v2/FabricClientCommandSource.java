// Stand-in (plain host) for the source of a client command: feedback and errors go to the chat,
// which is printed.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    public void sendFeedback(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    public void sendError(Component message) {
        System.out.println("[chat] [failure] " + message.getString());
    }
}

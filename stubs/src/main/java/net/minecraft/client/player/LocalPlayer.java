// Stand-in (plain host) for the player on the client: follows the server player's position,
// rotation and held item each tick.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection = new ClientPacketListener();
    private final ServerPlayer serverPlayer;

    public LocalPlayer(Level level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
        sync();
    }

    /** Takes over where the server has the player. */
    public void sync() {
        snapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        setYHeadRot(serverPlayer.getYHeadRot());
        setItemSlot(EquipmentSlot.MAINHAND, serverPlayer.getMainHandItem());
        setShiftKeyDown(serverPlayer.isShiftKeyDown());
    }

    @Override
    public void setYRot(float yaw) {
        super.setYRot(yaw);
        if (serverPlayer != null) serverPlayer.setYRot(yaw);
    }

    @Override
    public void setXRot(float pitch) {
        super.setXRot(pitch);
        if (serverPlayer != null) serverPlayer.setXRot(pitch);
    }
}

// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection. A teleport moves
// the player and, when the attached client is this player's, the client's LocalPlayer too.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {

    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void teleport(double x, double y, double z, float yaw, float pitch) {
        player.setPosRaw(x, y, z);
        player.setYRot(yaw);
        player.setXRot(pitch);
        Minecraft mc = Minecraft.getInstance();
        if (mc.connection == this) {
            mc.level = player.level();
            mc.player.setPosRaw(x, y, z);
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
        }
    }
}

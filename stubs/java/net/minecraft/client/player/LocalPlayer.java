// Stand-in for Minecraft's LocalPlayer: the client's own player entity.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public class LocalPlayer extends Entity {

    public LocalPlayer(UUID uuid) {
        super(uuid);
    }
}

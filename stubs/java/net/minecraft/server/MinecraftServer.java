// Stand-in for Minecraft's MinecraftServer: three levels, the player list, the commands, and the
// tick and stopping events posted on the NeoForge bus.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    /**
     * A fixed respawn point of 0, 64, 0 with zero angles; a real server takes it from the saved
     * world.
     */
    private final LevelData.RespawnData respawnData = new LevelData.RespawnData(new BlockPos(0, 64, 0), 0.0F, 0.0F);
    private Commands commands;

    public MinecraftServer() {
        for (ResourceKey<Level> key : new ResourceKey[] {Level.OVERWORLD, Level.NETHER, Level.END}) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }


    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel findRespawnDimension() {
        return overworld();
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Builds the command tree once, letting mods register their commands. */
    public Commands getCommands() {
        // Commands are built on the first call, which posts the registration event then, whereas a
        // real server builds them when it loads.
        if (commands == null) {
            commands = new Commands();
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        }
        return commands;
    }

    /**
     * Only the Post event is posted; no Pre event is posted and no levels or players are ticked.
     */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
    }
}

// Stand-in for Minecraft's client: the local player and level while connected to a server
// player, the mouse, the options, the camera entity, the work queued for the next tick, the
// client tick and the rendered frame's camera angles.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    public Level level;
    public LocalPlayer player;
    /** The open screen, or null in game. */
    public Object screen;
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Options options = new Options();
    /** The server connection of the player this client plays, or null when disconnected. */
    public ServerGamePacketListenerImpl connection;

    private Entity cameraEntity;
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Joins the game as this server player. */
    public void connect(ServerPlayer serverPlayer) {
        connection = serverPlayer.connection;
        level = serverPlayer.level();
        player = new LocalPlayer(serverPlayer.getUUID());
        player.setPosRaw(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        cameraEntity = player;
        mouseHandler.grabMouse();
    }

    public void disconnect() {
        connection = null;
        level = null;
        player = null;
        cameraEntity = null;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    /** Queues work for the start of the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        while (!tasks.isEmpty()) {
            tasks.poll().run();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Renders one frame: the camera angles start from the camera entity's and mods may change them. */
    public ViewportEvent.ComputeCameraAngles renderFrame(float partialTick) {
        float yaw = cameraEntity == null ? 0.0F : cameraEntity.getYRot();
        float pitch = cameraEntity == null ? 0.0F : cameraEntity.getXRot();
        return NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(partialTick, yaw, pitch, 0.0F));
    }
}

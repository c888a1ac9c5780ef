/*
 * Forwards NeoForge server events to the camera command and the camera manager, and keeps no state
 * of its own. The handlers are plain static methods, so they must be subscribed to the event bus
 * elsewhere.
 */
package ElmeTec.followspot.event;

import ElmeTec.followspot.Config;
import ElmeTec.followspot.camera.CameraManager;
import ElmeTec.followspot.command.CameraCommand;

import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 公共事件分发，委托给实际处理器。
 */
public final class CommonEvents {

    private CommonEvents() {}

    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission level comes from Config at the moment commands are registered.
        CameraCommand.register(event.getDispatcher(), Config.get().commandPermissionLevel);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        CameraManager.onServerTick(event.getServer());
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        CameraManager.onServerStopping(event.getServer());
    }
}

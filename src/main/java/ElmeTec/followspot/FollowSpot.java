/*
 * Mod entry point: the constructor loads the config first, then attaches the common listeners.
 * Payload registration goes on the mod bus; command, server-tick and server-stopping handlers go
 * on the game bus. Client-only input, network and camera listeners are added only on the client
 * distribution, through a nested holder class.
 */
package ElmeTec.followspot;

import ElmeTec.followspot.camera.CameraInput;
import ElmeTec.followspot.camera.ClientCamera;
import ElmeTec.followspot.event.CommonEvents;
import ElmeTec.followspot.network.ClientNetworkHandler;
import ElmeTec.followspot.network.NetworkHandler;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(FollowSpot.MODID)
public class FollowSpot {

    public static final String MODID = "followspot";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Config.load's boolean result is ignored here because load already installs sanitized
     * defaults when it fails.
     */
    public FollowSpot(IEventBus modEventBus) {
        // 读取服务端配置（不存在时生成默认）
        Config.load();

        // --- 公共事件 ---
        modEventBus.addListener(NetworkHandler::onRegisterPayloads);
        NeoForge.EVENT_BUS.addListener(CommonEvents::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(CommonEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(CommonEvents::onServerStopping);

        // --- 仅客户端 ---
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            // The client-side classes are named only inside ClientHooks, and this call is reached
            // only when the distribution is the client.
            ClientHooks.register(modEventBus);
        }

        LOGGER.info("[Follow Spot] Mod loaded");
    }

    private static final class ClientHooks {
        private static void register(IEventBus modEventBus) {
            // Key mappings and client payload handlers go on the mod bus; the tick and
            // camera-angle handlers go on the game bus.
            modEventBus.addListener(ClientNetworkHandler::onRegisterClientPayloads);
            modEventBus.addListener(CameraInput::onRegisterKeyMappings);
            NeoForge.EVENT_BUS.addListener(ClientCamera::onClientTick);
            NeoForge.EVENT_BUS.addListener(CameraInput::onClientTick);
            NeoForge.EVENT_BUS.addListener(ClientCamera::onComputeCameraAngles);
        }
    }
}

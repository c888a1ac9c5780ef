/*
 * Declares the camera sync payload as a server-to-client packet under protocol version "1",
 * together with its codec.
 */
package ElmeTec.followspot.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 注册网络通道。S2C 用于跟随聚光灯相机状态同步。
 */
public final class NetworkHandler {

    private NetworkHandler() {}

    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // Client and server must use the same version string to connect.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(CameraSyncPayload.TYPE, CameraSyncPayload.STREAM_CODEC);
    }
}

/*
 * Registers the client-side receiver for camera sync packets and hands each received payload to
 * the client camera on the main thread.
 */
package ElmeTec.followspot.network;

import ElmeTec.followspot.camera.ClientCamera;

import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端网络处理。
 */
public final class ClientNetworkHandler {

    private ClientNetworkHandler() {}

    public static void onRegisterClientPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(CameraSyncPayload.TYPE, ClientNetworkHandler::handleSync);
    }

    private static void handleSync(final CameraSyncPayload payload, final IPayloadContext context) {
        // enqueueWork 在客户端主线程执行，回调为无参 Runnable
        context.enqueueWork(() -> ClientCamera.onSync(payload));
    }
}

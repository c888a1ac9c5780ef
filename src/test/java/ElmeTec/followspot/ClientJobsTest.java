/*
 * Checks the client side of the camera on the shared Minecraft client: a sync from the server is
 * applied only on the client's next tick and puts the client player at the camera spot, stopping
 * restores the player's own view, syncs for a player without a client change nothing, F6 frees and
 * grabs the mouse only while a camera runs and no screen is open, and two quick samples are
 * blended.
 */
package ElmeTec.followspot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ElmeTec.followspot.camera.ClientCamera;
import ElmeTec.followspot.network.CameraSyncPayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.junit.jupiter.api.Test;

class ClientJobsTest extends HostTest {

    private final Minecraft mc = Minecraft.getInstance();

    @Test
    void syncReachesTheClientCameraOnTheNextTick() {
        run("/followspot start follow Bob");
        // Only the server ticks here, not the client, so the sync is sent but still queued when
        // ClientCamera is checked.
        host.server.tickServer();
        assertFalse(ClientCamera.isActive(), "queued for the client's next tick");
        mc.tick();
        assertTrue(ClientCamera.isActive());
        assertEquals("Bob", ClientCamera.targetName());
        Vec3 camera = session().cameraPos();
        assertEquals(camera.x, mc.player.getX(), 1e-9, "the first sample jumps there");
        assertEquals(camera.y, mc.player.getY(), 1e-9);

        run("/followspot stop", "tick 1");
        assertFalse(ClientCamera.isActive());
        assertSame(mc.player, mc.getCameraEntity());
        assertEquals(0.0F, mc.renderFrame(1.0F).getYaw(), "the player's own view again");
    }

    @Test
    void syncsToPlayersWithoutAClientGoNowhere() {
        host.server.getPlayerList().op(new NameAndId(player("Bob").getGameProfile()));
        // Bob is opped so he may start a camera; its syncs go to Bob, who has no client, so
        // Alice's client stays at her spawn x 0.5.
        run("as Bob /followspot start follow Carol", "tick 3");
        assertFalse(ClientCamera.isActive());
        assertEquals(0.5, mc.player.getX(), 1e-9);
    }

    @Test
    void f6FreesAndGrabsTheMouseWhileTheCameraRuns() {
        run("key", "tick 1");
        assertTrue(mc.mouseHandler.isMouseGrabbed(), "no camera: nothing happens");

        run("/followspot start", "tick 2", "key", "tick 1");
        assertFalse(mc.mouseHandler.isMouseGrabbed());
        assertFalse(mc.options.pauseOnLostFocus);
        run("key", "tick 1");
        assertTrue(mc.mouseHandler.isMouseGrabbed());
        assertTrue(mc.options.pauseOnLostFocus);

        // Any non-null screen counts as open; it is cleared again before the assertion.
        mc.screen = new Object();
        run("key", "tick 1");
        mc.screen = null;
        assertTrue(mc.mouseHandler.isMouseGrabbed(), "a screen is open: nothing happens");

        run("key", "tick 1", "/followspot stop", "tick 1");
        assertTrue(mc.mouseHandler.isMouseGrabbed(), "stopping grabs it again");
        assertTrue(mc.options.pauseOnLostFocus);
    }

    @Test
    void secondSampleIsAveragedWithYawOnTheCircle() {
        UUID bob = player("Bob").getUUID();
        // The samples x 0 and 10, yaw 170 and -170, and pitch 10 and 30 average to x 5, yaw 180 on
        // the circle (a plain mean of the yaws gives 0) and pitch 20.
        ClientCamera.onSync(new CameraSyncPayload(true, bob, "Bob", 0, 0, 70, 0, 170F, 10F));
        ClientCamera.onSync(new CameraSyncPayload(true, bob, "Bob", 0, 10, 70, 0, -170F, 30F));
        mc.tick();
        ViewportEvent.ComputeCameraAngles frame = mc.renderFrame(1.0F);
        assertEquals(3.0, mc.player.getX(), 1e-6, "0.6 of the way to the average x 5");
        // Yaw takes the same 0.55 step as pitch: 170 + 0.55 × 10 = 175.5.
        assertEquals(175.5F, ElmeTec.followspot.camera.CameraSession.wrapDegrees(frame.getYaw()), 1e-3, "towards 180, not 0");
        assertEquals(15.5F, frame.getPitch(), 1e-3, "0.55 of the way from 10 to the average pitch 20");
        // ClientCamera's state is static, so it is turned off before the next test uses the
        // client.
        ClientCamera.onSync(CameraSyncPayload.inactive());
    }
}

package ElmeTec.followspot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import ElmeTec.followspot.camera.CameraSession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.junit.jupiter.api.Test;

class CameraJobsTest extends HostTest {

    @Test
    void modLoadWritesTheDefaultConfig() throws Exception {
        // HostTest deletes this file before every test, so the file read here was written again by
        // Config.reload.
        assertTrue(Files.readString(GAME_DIR.resolve("config/followspot.json")).contains("\"defaultMode\": \"auto\""));
        // The mod's toggle key is the first mapping registered.
        assertEquals("key.followspot.toggle_mouse", Minecraft.getInstance().options.keyMappings.get(0).getName());
    }

    @Test
    void startMakesTheOwnerASpectatorFollowingAnotherPlayer() {
        assertHas(run("/fspot start"), "Follow spot started for Alice (mode auto, target automatic).");
        String chat = run("tick 1");
        assertEquals(GameType.SPECTATOR, player("Alice").gameMode.getGameModeForPlayer());
        assertTrue(chat.startsWith("Target: "), chat);
        assertNotEquals("Alice", session().targetName());
        assertHas(chat, "Now following " + session().targetName() + ": Establishing");
        // Nine quiet ticks give no chat, because the HUD line goes to the action bar.
        assertEquals("", run("tick 9"), "the HUD stays out of the chat");
        assertTrue(player("Alice").actionBar.startsWith("Following " + session().targetName() + " | Establishing | "));
    }

    @Test
    void cameraGlidesAfterAWalkingTargetAndLooksAtIt() {
        // Bob starts at x 3.5 and moves 0.3 per tick, reaching 12.5 after 30 ticks: 9 blocks in
        // all.
        run("/followspot start follow Bob", "tick 5");
        double startX = Minecraft.getInstance().player.getX();
        ViewportEvent.ComputeCameraAngles frame = null;
        for (int i = 1; i <= 30; i++) {
            host.run("move Bob " + (3.5 + 0.3 * i) + " 64 0.5");
            frame = host.tick();
        }
        // Twenty more ticks with Bob standing still let the camera settle.
        for (int i = 0; i < 20; i++) {
            frame = host.tick();
        }
        LocalPlayer camera = Minecraft.getInstance().player;
        Vec3 bob = player("Bob").position().add(0, 1.08, 0);
        assertEquals(1, player("Alice").chat.stream().filter(line -> line.startsWith("Now following")).count(), "no cut");
        assertTrue(camera.getX() - startX > 6, "the camera moved with Bob");
        // Minecraft's yaw 0 faces +z, hence the minus 90. Bob due east (+x) gives atan2 0, so yaw
        // -90.
        double toBob = Math.toDegrees(Math.atan2(bob.z - camera.getZ(), bob.x - camera.getX())) - 90.0;
        // The difference is wrapped so that 179 and -179 count as 2 degrees apart.
        assertEquals(0.0, CameraSession.wrapDegrees((float) (frame.getYaw() - toBob)), 15.0, "camera yaw faces Bob");
        assertTrue(frame.getPitch() > 0, "the camera above Bob looks down");
    }

    @Test
    void orbitingCameraKeepsFacingItsTargetPastOneTurn() {
        // At 5 degrees per tick, 80 ticks make 400 degrees: more than one turn, so the check
        // crosses the ±180 seam.
        run("/followspot config orbitDegreesPerTick 5", "/followspot start follow Bob");
        for (int i = 1; i <= 80; i++) {
            ViewportEvent.ComputeCameraAngles frame = host.tick();
            LocalPlayer camera = Minecraft.getInstance().player;
            double toBob = Math.toDegrees(Math.atan2(player("Bob").getZ() - camera.getZ(),
                    player("Bob").getX() - camera.getX())) - 90.0;
            assertEquals(0.0, CameraSession.wrapDegrees((float) (frame.getYaw() - toBob)), 30.0, "tick " + i);
        }
    }

    @Test
    void targetSwitchesOnTimerAndWhenIdle() {
        // Alice is excluded as a target, so the timer switch can only go to the other of Bob and
        // Carol.
        run("/followspot config autoSwitchIntervalTicks 30", "/followspot start");
        host.run("tick 2");
        String first = session().targetName();
        assertHas(run("tick 30"), "Switched to " + (first.equals("Bob") ? "Carol" : "Bob") + " (timer)");

        // No one moves in the next 30 ticks, so with idle at 20 ticks the expected switch is the
        // idle one.
        run("/followspot config autoSwitchIntervalTicks 0", "/followspot config afkSwitchTicks 20");
        assertHas(run("tick 30"), "(idle)");
    }

    @Test
    void cameraFollowsTheTargetIntoAnotherDimensionAfterACoolDown() {
        run("/followspot start follow Bob", "tick 3", "move Bob 0 64 0 0 0 the_nether", "tick 1");
        assertEquals(Level.NETHER, player("Alice").level().dimension());
        // Bob returns two ticks after the camera followed him. It must still be in the nether 5
        // ticks later and back within the 20 after.
        run("move Bob 0 64 0 0 0 overworld", "tick 5");
        assertEquals(Level.NETHER, player("Alice").level().dimension(), "waits out the cool-down");
        run("tick 20");
        assertEquals(Level.OVERWORLD, player("Alice").level().dimension());
    }

    @Test
    void stopRestoresGameModeAndPlace() {
        Vec3 start = player("Alice").position();
        run("/followspot start", "tick 20");
        String chat = run("/followspot stop", "tick 1");
        assertHas(chat, "Follow spot ended.");
        assertHas(chat, "Follow spot stopped for Alice.");
        assertEquals(GameType.SURVIVAL, player("Alice").gameMode.getGameModeForPlayer());
        // The client's player is checked as well as the server's, one tick after the stop.
        assertEquals(start.x, Minecraft.getInstance().player.getX(), 1e-9);
        assertEquals(start.z, player("Alice").getZ(), 1e-9);
        assertHas(run("/followspot stop"), "Alice has no follow spot running.");
    }

    @Test
    void ownerLeavingIsRestoredAfterRejoining() {
        Vec3 start = player("Alice").position();
        run("/followspot start follow Carol", "tick 10", "leave Alice", "tick 1");
        assertNull(session());
        // The restore lands between 15 and 25 ticks after rejoining.
        run("join Alice", "tick 15");
        assertEquals(GameType.SPECTATOR, player("Alice").gameMode.getGameModeForPlayer(), "not yet");
        run("tick 10");
        assertEquals(GameType.SURVIVAL, player("Alice").gameMode.getGameModeForPlayer());
        assertEquals(start.x, player("Alice").getX(), 1e-9);
    }

    @Test
    void serverStoppingFinishesEveryCamera() {
        // Bob needs op to start his own camera, so two cameras run when the server stops.
        host.server.getPlayerList().op(new NameAndId(player("Bob").getGameProfile()));
        run("/followspot start", "as Bob /followspot start follow Carol", "tick 5");
        host.server.stopServer();
        assertEquals(GameType.SURVIVAL, player("Alice").gameMode.getGameModeForPlayer());
        assertEquals(GameType.SURVIVAL, player("Bob").gameMode.getGameModeForPlayer());
        assertNull(session());
    }
}

/*
 * Checks rules the camera keeps outside the commands: Config.sanitize clamping, a malformed config
 * file falling back to defaults, a camera spot inside stone moving up into air, a camera with no
 * target ending after the configured number of ticks and restoring the game mode, and a departed
 * target being replaced.
 */
package ElmeTec.followspot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ElmeTec.followspot.camera.CameraMode;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RulesTest extends HostTest {

    @Test
    void sanitizeClampsValuesAndFallsBackToAuto() {
        Config config = new Config();
        config.commandPermissionLevel = 9;
        config.distance = -3.0;
        config.narrowThreshold = 12.0;
        config.wideThreshold = 5.0;
        config.autoSwitchIntervalTicks = -5;
        config.stopWhenNoTargetTicks = 1;
        config.defaultMode = "orbit";
        // The wide threshold 5 is below the narrow 12, so it is raised to 13, one above; the other
        // fields are clamped into range and the unknown mode becomes auto.
        config.sanitize();
        assertEquals(4, config.commandPermissionLevel);
        assertEquals(0.5, config.distance);
        assertEquals(13.0, config.wideThreshold, "kept above the narrow threshold");
        assertEquals(0, config.autoSwitchIntervalTicks);
        assertEquals(20, config.stopWhenNoTargetTicks);
        assertEquals("auto", config.defaultMode);
        assertEquals(CameraMode.CINEMATIC, CameraMode.byId("CINEMATIC"));
    }

    @Test
    void brokenConfigFileFallsBackToDefaults() throws Exception {
        Config.get().distance = 3.0;
        Files.writeString(Config.getFile(), "{ distance: [");
        // reload answers false and puts defaults in place, dropping the 3.0 set above.
        assertFalse(Config.reload());
        assertEquals(8.0, Config.get().distance);
        assertHas(run("/followspot reload"), "Reload failed; defaults are in use.");
    }

    @Test
    void cameraSpotInsideABlockMovesToAirAbove() {
        run("/followspot start follow Bob", "tick 1");
        // Stone is laid at the camera's own block level over a 61 by 61 square around the origin,
        // so the camera spot ends up inside a block.
        int floor = (int) Math.floor(session().cameraPos().y);
        for (int x = -30; x <= 30; x++) {
            for (int z = -30; z <= 30; z++) {
                host.server.overworld().setSolid(new BlockPos(x, floor, z), true);
            }
        }
        run("tick 40");
        Vec3 camera = session().cameraPos();
        assertTrue(camera.y > floor + 1.4, "above the stone: " + camera.y);
        assertTrue(host.server.overworld().isEmptyBlock(BlockPos.containing(camera.x, camera.y, camera.z)));
    }

    @Test
    void cameraStopsWhenNoTargetIsFound() {
        run("/followspot config stopWhenNoTargetTicks 30", "leave Bob", "leave Carol", "/followspot start");
        // With the limit at 30, 29 ticks without a target send no chat and the 30th ends the
        // camera.
        assertEquals("", run("tick 29"));
        assertEquals("Searching for a target...", player("Alice").actionBar);
        assertEquals(GameType.SPECTATOR, player("Alice").gameMode.getGameModeForPlayer());
        assertHas(run("tick 1"), "Follow spot ended.");
        assertNull(session());
        assertEquals(GameType.SURVIVAL, player("Alice").gameMode.getGameModeForPlayer());
    }

    @Test
    void targetLeavingIsReplaced() {
        run("/followspot start follow Bob", "tick 5", "leave Bob");
        // Bob was locked, yet Carol, his replacement, is picked automatically, so the lock is
        // gone.
        assertHas(run("tick 1"), "The target is gone.\nTarget: Carol");
        assertEquals("Carol", session().targetName());
        assertFalse(session().targetLocked());
    }
}

/*
 * Before each test the config file is deleted and reloaded before a host is built, and afterwards
 * the server is stopped, the client ticked and the static preferred mode cleared, so no test sees
 * another's settings. Helpers look up players and Alice's session and collect chat.
 */
package ElmeTec.followspot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ElmeTec.followspot.camera.CameraManager;
import ElmeTec.followspot.camera.CameraSession;

import example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** Runs each test on the example host: the mod loaded once, a fresh server with Alice (local, op), Bob and Carol. */
abstract class HostTest {

    static final Path GAME_DIR = Path.of("target", "test-game");

    ExampleHost host;

    @BeforeAll
    static void loadMod() {
        ExampleHost.loadMod(GAME_DIR);
    }

    @BeforeEach
    void startServer() throws Exception {
        // With the file gone, reload yields the defaults the tests assert, such as distance 8.0.
        Files.deleteIfExists(Config.getFile());
        Config.reload();
        host = new ExampleHost("Alice", "Bob", "Carol");
    }

    @AfterEach
    void stopServer() {
        host.server.stopServer();
        // One client tick after the stop, as main does, before the next test's host connects.
        Minecraft.getInstance().tick();
        CameraManager.setPreferredMode(null);
    }

    ServerPlayer player(String name) {
        return host.player(name);
    }

    CameraSession session() {
        return CameraManager.get(player("Alice"));
    }

    /** Runs console lines, then returns what Alice's chat received meanwhile. */
    String run(String... lines) {
        // Only Alice's new lines are returned; other players' chat is read from their chat lists.
        int from = player("Alice").chat.size();
        for (String line : lines) {
            host.run(line);
        }
        return String.join("\n", player("Alice").chat.subList(from, player("Alice").chat.size()));
    }

    static void assertHas(String text, String expected) {
        assertTrue(text.contains(expected), () -> "expected \"" + expected + "\" in:\n" + text);
    }
}

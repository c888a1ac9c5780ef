/*
 * Drives /followspot through Alice's console lines and checks the chat each subcommand answers
 * with: status, target set, cleared and randomized, mode kept as a preference, reload, config
 * listing, getting, setting and saving, who may use which part at which permission level,
 * suggestions for modes, config keys and the fspot name, and the messages that refuse bad input.
 */
package ElmeTec.followspot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandJobsTest extends HostTest {

    /**
     * Partial commands carry no slash, and suggestions are computed for Alice's command source.
     */
    private List<String> complete(String partial) {
        return host.server.getCommands().getDispatcher()
                .getCompletionSuggestions(partial, player("Alice").createCommandSourceStack());
    }

    @Test
    void statusDescribesTheRunningCamera() {
        assertHas(run("/followspot status"), "Alice has no follow spot running.");
        // 40 ticks at 20 per second give the "Running for 2 s" in the status.
        String status = run("/followspot start follow Bob", "tick 40", "/followspot status Alice");
        assertHas(status, "=== Follow Spot ===\nCamera: Alice\nShot: Establishing\nTarget: Bob (locked)\nPosition: ");
        assertHas(status, " in minecraft:overworld\nRunning for 2 s\nOriginal game mode: Survival Mode");
    }

    @Test
    void targetIsSetClearedAndRandomized() {
        assertHas(run("/followspot start", "tick 1", "/followspot target Carol"), "Locked on Carol.");
        assertHas(run("/followspot target"), "Target: Carol (locked)");
        assertHas(run("/followspot target clear", "/followspot target"), "Target: Carol (auto)");
        // A random pick leaves no target until the next tick chooses one, here Bob.
        assertHas(run("/followspot target random", "/followspot target"), "Picking a random target.\nNo target yet");
        assertHas(run("tick 1"), "Target: Bob");
    }

    @Test
    void modeIsAPreferenceForTheNextCamera() {
        assertHas(run("/followspot mode"), "Mode: Auto");
        assertHas(run("/followspot mode side", "/followspot mode"), "Mode set to Side.\nMode: Side");
        assertHas(run("/followspot start"), "(mode side, target automatic)");
        String chat = run("/followspot mode top", "/followspot mode");
        assertHas(chat, "Mode: Top\nMode set to Top.\nMode: Side");
    }

    @Test
    void reloadReadsTheFileAgain() throws Exception {
        Files.writeString(Config.getFile(), "{\"distance\": 5.5, \"defaultMode\": \"TOP\"}");
        assertHas(run("/followspot reload"), "Reloaded followspot.json.");
        assertEquals(5.5, Config.get().distance);
        assertHas(run("/followspot start"), "(mode top, ");
    }

    @Test
    void configListsGetsSetsAndSaves() throws Exception {
        String list = run("/followspot config");
        // The config output uses § formatting codes and its own wording, so these strings are
        // matched exactly; the readme entry is left out of the list.
        assertHas(list, "§6=== 追光 Config ===\n§7afkSwitchTicks §f= §e400\n");
        assertFalse(list.contains("readme"));
        assertHas(run("/followspot config list"), "§7wideThreshold §f= §e10.0");
        assertHas(run("/followspot config maxSpeedPerTick"), "§7maxSpeedPerTick §f= §e1.2");
        // 100 comes back as 8.0, the upper bound the setter clamps to.
        assertHas(run("/followspot config maxSpeedPerTick 100"), "已设置 maxSpeedPerTick = §e8.0");
        assertHas(run("/followspot config excludeCreative yes"), "已设置 excludeCreative = §etrue");
        // Setting a key writes the file at once; the direct field change below reaches the file
        // only through config save.
        assertTrue(Files.readString(Config.getFile()).contains("\"maxSpeedPerTick\": 8.0"));
        Config.get().distance = 9.0;
        assertHas(run("/followspot config save"), "配置已保存。");
        assertTrue(Files.readString(Config.getFile()).contains("\"distance\": 9.0"));
    }

    @Test
    void onlyOpsUseTheCommandAndReloadAndConfigNeedLevelTwo() {
        host.run("as Bob /followspot start");
        // Bob is not an op, so the command is unknown to him, while Alice, the op, can still read
        // a config value.
        assertTrue(player("Bob").chat.get(0).startsWith("Unknown or incomplete command"));
        assertHas(run("/followspot config distance"), "§7distance §f= §e8.0");

        // At level 0 Bob may start a camera, yet reload stays unknown to him.
        startServerWithPermissionLevel(0);
        host.run("as Bob /followspot start");
        host.run("as Bob /followspot reload");
        assertEquals("Follow spot started for Bob (mode auto, target automatic).", player("Bob").chat.get(0));
        assertTrue(player("Bob").chat.get(1).startsWith("Unknown or incomplete command"));
    }

    private void startServerWithPermissionLevel(int level) {
        stopServer();
        Config.get().commandPermissionLevel = level;
        // The host field is replaced, so @AfterEach stops this new server; the mod is not loaded
        // again.
        host = new example.ExampleHost("Alice", "Bob", "Carol");
    }

    @Test
    void suggestionsOfferModesAndConfigKeys() {
        assertEquals(List.of("auto", "follow", "side", "top", "cinematic"), complete("followspot start "));
        assertEquals(List.of("maxSpeedPerTick", "maxTargetDistance"), complete("fspot config max"));
        // Only the short name fspot starts with fsp.
        assertEquals(List.of("fspot"), complete("fsp"));
    }

    @Test
    void mistakesAreRefusedWithAMessage() {
        assertHas(run("/followspot start orbit"), "Unknown mode: orbit. Modes: auto, follow, side, top, cinematic");
        assertHas(run("/followspot start follow Alice"), "You cannot follow yourself.");
        assertHas(run("/followspot start follow Nobody"), "No player was found");
        // None of the refused starts left a session behind.
        assertNull(session());
        assertHas(run("/followspot target"), "No follow spot is running.");
        assertHas(run("/followspot mode orbit"), "Unknown mode: orbit.");
        assertHas(run("/followspot start", "/followspot start"), "Alice already runs a follow spot.");
        assertHas(run("/followspot target Alice"), "You cannot follow yourself.");
        assertHas(run("/followspot config nothing 3"), "§c未知配置项：nothing");
        assertHas(run("/followspot config distance far"), "§c值格式错误：far");
        // The refused value leaves the default 8.0 in place.
        assertEquals(8.0, Config.get().distance);
    }
}

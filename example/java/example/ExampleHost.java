// The start: plays the host's part for Follow Spot on a console, as NeoForge and Minecraft would:
// loads the mod, runs the stand-in server with the named players and one client, and reads lines.
package example;

import ElmeTec.followspot.FollowSpot;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Each instance owns one server and its players, while the client from Minecraft.getInstance() and
 * modLoaded are static, so every host in a test run drives the same client.
 */
public final class ExampleHost {

    private static final String USAGE = "lines: /<command> | as <name> /<command> | tick [n]"
            + " | move <name> <x> <y> <z> [yaw] [pitch] [dimension] | setblock <x> <y> <z> stone|air"
            + " | leave <name> | join <name> | key | complete /<partial command> | quit";

    private static boolean modLoaded;

    public final MinecraftServer server = new MinecraftServer();
    /**
     * Keyed by the lower-cased name, so lookups ignore case; insertion order is join order, which
     * printChat follows.
     */
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    /**
     * Counts how many of each player's chat lines are already printed. leave keeps the player
     * object and join reuses it, so the count survives a rejoin and old lines are not printed
     * twice.
     */
    private final Map<ServerPlayer, Integer> printedChat = new HashMap<>();
    private final ServerPlayer local;

    /** Loads the mod as NeoForge does, once per game: its constructor, then the mod-bus registrations. */
    public static void loadMod(Path gameDir) {
        // A later call is ignored even with another gameDir, so the first directory stays in
        // force.
        if (modLoaded) {
            return;
        }
        modLoaded = true;
        FMLPaths.loadAbsolutePaths(gameDir);
        IEventBus modBus = BusBuilder.builder().build();
        new FollowSpot(modBus);
        // Posted after construction, so listeners the constructor put on modBus are there to
        // receive them: server payloads, client payloads, then key mappings built from the
        // client's options.
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterClientPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
    }

    /**
     * Starts a server with these players at spawn, a few blocks apart, in survival. The first is the
     * local op player whose client is attached.
     */
    public ExampleHost(String... names) {
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            // A name-based (MD5) UUID of "OfflinePlayer:" plus the name, so a name always maps to
            // the same id; it is case-sensitive, so "Bob" and "bob" differ.
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            ServerPlayer player = new ServerPlayer(server.overworld(), new GameProfile(id, name));
            // Block centres 3 blocks apart along x: for Alice, Bob and Carol that is x 0.5, 3.5
            // and 6.5.
            player.setPosRaw(3 * i + 0.5D, 64.0D, 0.5D);
            // A name repeated, ignoring case, replaces the earlier map entry, although both
            // players were placed on the server.
            players.put(name.toLowerCase(Locale.ROOT), player);
            server.getPlayerList().placeNewPlayer(player);
        }
        local = player(names[0]);
        server.getPlayerList().op(new NameAndId(local.getGameProfile()));
        Minecraft.getInstance().connect(local);
    }

    public ServerPlayer player(String name) {
        ServerPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    /** Runs one game tick: the server's, the client's and one rendered frame. */
    public ViewportEvent.ComputeCameraAngles tick() {
        // Server first, so what it sends is there for the client's tick, then one frame at partial
        // tick 1.0 whose camera-angle event is returned.
        server.tickServer();
        Minecraft.getInstance().tick();
        return Minecraft.getInstance().renderFrame(1.0F);
    }

    /** Handles one console line; every chat line a player received is printed after it. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            // Tested on the untrimmed line: " /followspot" fails here, matches no word below and
            // prints USAGE.
            if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(local.createCommandSourceStack(), line.trim());
            } else if (words[0].equals("as") && words.length > 2) {
                // Limit 3 keeps the command's own spaces: "as Bob /followspot start follow Carol"
                // runs "/followspot start follow Carol" as Bob.
                server.getCommands().performPrefixedCommand(player(words[1]).createCommandSourceStack(),
                        line.trim().split("\\s+", 3)[2]);
            } else if (words[0].equals("tick")) {
                ViewportEvent.ComputeCameraAngles frame = tick();
                // The first tick is outside the loop so frame is always set; the loop adds n - 1,
                // so "tick 3" runs three ticks and "tick 0" or a negative count still runs one. A
                // non-number throws NumberFormatException, caught below.
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 1; i--) {
                    frame = tick();
                }
                printChat();
                printClient(frame);
            } else if (words[0].equals("move") && words.length >= 5) {
                ServerPlayer player = player(words[1]);
                ServerLevel level = words.length > 7 ? level(words[7]) : player.level();
                // Absolute coordinates (no Relative flags); a missing yaw or pitch keeps the
                // player's current one, so "move Bob 10 70 0" moves Bob without turning him. A
                // dimension is read only as the eighth word.
                player.teleportTo(level, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), EnumSet.noneOf(Relative.class),
                        words.length > 5 ? Float.parseFloat(words[5]) : player.getYRot(),
                        words.length > 6 ? Float.parseFloat(words[6]) : player.getXRot(), false);
            } else if (words[0].equals("setblock") && words.length == 5) {
                // Always the overworld; only the word stone makes the block solid, and any other
                // fifth word, not just air, clears it.
                server.overworld().setSolid(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                        Integer.parseInt(words[3])), words[4].equals("stone"));
            } else if (words[0].equals("leave") && words.length == 2) {
                ServerPlayer player = player(words[1]);
                // The player stays in players, so a later join can place the same object again.
                server.getPlayerList().remove(player);
                if (player == local) {
                    Minecraft.getInstance().disconnect();
                }
            } else if (words[0].equals("join") && words.length == 2) {
                ServerPlayer player = player(words[1]);
                server.getPlayerList().placeNewPlayer(player);
                if (player == local) {
                    Minecraft.getInstance().connect(player);
                }
            } else if (words[0].equals("key")) {
                KeyMapping.click(InputConstants.KEY_F6);
            } else if (words[0].equals("complete") && words.length > 1) {
                // Takes everything after the first slash: "complete /fspot config max" asks for
                // "fspot config max". With no slash, indexOf gives -1 and the whole line,
                // "complete" included, is passed.
                String partial = line.substring(line.indexOf('/') + 1);
                System.out.println("suggestions: " + server.getCommands().getDispatcher()
                        .getCompletionSuggestions(partial, local.createCommandSourceStack()));
            } else {
                System.out.println(USAGE);
            }
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage() + "; " + USAGE);
        }
        printChat();
    }

    private ServerLevel level(String name) {
        // Splits at the first colon into namespace and path; without a colon the default namespace
        // is used, so "the_nether" and "minecraft:the_nether" give the same key.
        Identifier id = name.contains(":") ? Identifier.fromNamespaceAndPath(name.substring(0, name.indexOf(':')),
                name.substring(name.indexOf(':') + 1)) : Identifier.withDefaultNamespace(name);
        ServerLevel level = server.getLevel(new ResourceKey<Level>(id));
        if (level == null) {
            throw new IllegalArgumentException("no dimension " + name);
        }
        return level;
    }

    private void printChat() {
        for (ServerPlayer player : players.values()) {
            for (String text : player.chat.subList(printedChat.getOrDefault(player, 0), player.chat.size())) {
                System.out.println("[" + player.getScoreboardName() + "] " + text);
            }
            // Stored even when nothing was new, so each later call starts where the previous one
            // stopped.
            printedChat.put(player, player.chat.size());
        }
    }

    private void printClient(ViewportEvent.ComputeCameraAngles frame) {
        Minecraft mc = Minecraft.getInstance();
        // The position and dimension below come from the client's player and level, so without a
        // player only this line is printed.
        if (mc.player == null) {
            System.out.println(local.getScoreboardName() + " is not connected");
            return;
        }
        System.out.printf(Locale.ROOT, "%s at %.2f %.2f %.2f in %s | camera yaw %.1f pitch %.1f | %s | mouse %s"
                        + " | action bar \"%s\"%n",
                local.getScoreboardName(), mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                mc.level.dimension().identifier(), frame.getYaw(), frame.getPitch(),
                local.gameMode.getGameModeForPlayer().name().toLowerCase(Locale.ROOT),
                mc.mouseHandler.isMouseGrabbed() ? "grabbed" : "free", local.actionBar);
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("usage: ExampleHost <local player> [other players...]");
            return;
        }
        loadMod(Path.of("run"));
        ExampleHost host = new ExampleHost(args);
        System.out.println("Server started with " + String.join(", ", args) + "; " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Stops at end of input or at a line that is quit once trimmed; blank lines are skipped
        // instead of printing USAGE.
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            if (!line.isBlank()) {
                host.run(line);
            }
        }
        host.server.stopServer();
        Minecraft.getInstance().tick();
        host.printChat();
        System.out.println("Server stopped");
    }
}

package ElmeTec.followspot.camera;

import ElmeTec.followspot.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side owner of every active {@link CameraSession} and of the offline position-restore
 * registry.
 */
public final class CameraManager {

    /** Active sessions keyed by the camera owner's UUID (insertion-ordered). */
    private static final Map<UUID, CameraSession> SESSIONS = new LinkedHashMap<>();

    /** Pending restores for offline owners, applied a few ticks after rejoining. */
    private static final Map<UUID, PendingRestore> PENDING = new HashMap<>();

    /**
     * Sticky mode preference adopted by new sessions started without an explicit mode;
     * null until set.
     */
    private static CameraMode preferredMode = null;

    private CameraManager() {}

    public static CameraMode preferredMode() {
        return preferredMode;
    }

    /**
     * Static and not cleared in onServerStopping, so it persists until changed.
     */
    public static void setPreferredMode(CameraMode mode) {
        preferredMode = mode;
    }

    private static final class PendingRestore {
        private final CameraSession.RestoreState state;
        private int delay;

        private PendingRestore(CameraSession.RestoreState state, int delay) {
            this.state = state;
            this.delay = delay;
        }
    }

    public static CameraSession get(ServerPlayer player) {
        return player == null ? null : SESSIONS.get(player.getUUID());
    }

    /**
     * A live, read-only view of the map. Starting or stopping sessions while iterating it throws
     * ConcurrentModificationException.
     */
    public static Collection<CameraSession> sessions() {
        return Collections.unmodifiableCollection(SESSIONS.values());
    }

    /**
     * Starts (or reports) a camera for a player.
     *
     * @param player       the camera owner
     * @param mode         chosen mode, or null to use the preferred mode or else the configured default
     * @param forcedTarget explicit target, or null for automatic selection
     */
    public static Component start(ServerPlayer player, CameraMode mode, ServerPlayer forcedTarget) {
        // One session per owner. A second start leaves the existing session untouched.
        if (SESSIONS.containsKey(player.getUUID())) {
            return Component.translatable("followspot.cmd.start_already", player.getScoreboardName());
        }
        // Drops any banked restore so it cannot be applied on top of this new session.
        PENDING.remove(player.getUUID());
        CameraMode use = mode != null ? mode
                : (preferredMode != null ? preferredMode : Config.get().defaultCameraMode());
        CameraSession session = new CameraSession(player, use, forcedTarget);
        SESSIONS.put(player.getUUID(), session);
        return Component.translatable("followspot.cmd.start_ok", player.getScoreboardName(),
                use.id(),
                forcedTarget != null ? forcedTarget.getScoreboardName()
                        : Component.translatable("followspot.cmd.target_auto"));
    }

    /**
     * Stops a player's camera.
     *
     * @return a result message
     */
    public static Component stop(ServerPlayer player, boolean notify) {
        CameraSession session = SESSIONS.remove(player.getUUID());
        // Cleared even when no session exists, so stop also cancels a pending relogin restore.
        PENDING.remove(player.getUUID());
        if (session == null) {
            return Component.translatable("followspot.cmd.stop_not_active", player.getScoreboardName());
        }
        session.finish(player, notify);
        return Component.translatable("followspot.cmd.stop_ok", player.getScoreboardName());
    }

    /** Per-tick driver: restores, then ticks every active session, pruning finished ones. */
    public static void onServerTick(MinecraftServer server) {
        // The delay counts down only on ticks the owner is online. A delay of 20 is applied on the
        // 21st such tick.
        if (!PENDING.isEmpty()) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                PendingRestore pending = PENDING.get(player.getUUID());
                if (pending == null) {
                    continue;
                }
                if (pending.delay > 0) {
                    pending.delay--;
                    continue;
                }
                PENDING.remove(player.getUUID());
                // The entry is removed either way. With restoreOnRelogin off, the banked state is
                // discarded.
                if (Config.get().restoreOnRelogin) {
                    CameraSession.applyRestore(player, pending.state);
                }
            }
        }

        if (SESSIONS.isEmpty()) {
            return;
        }
        // Iterates a copy of the keys because entries are removed inside the loop.
        for (UUID id : new ArrayList<>(SESSIONS.keySet())) {
            CameraSession session = SESSIONS.get(id);
            if (session == null) {
                continue;
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(id);
            if (owner == null) {
                // Owner went offline: bank the restore and retry once they are back.
                SESSIONS.remove(id);
                // finish() is not called for an offline owner; the restore state is banked
                // instead.
                PENDING.put(id, new PendingRestore(session.restoreState(), 20));
                continue;
            }
            // tick() returning true means the session is done. It is removed before finish() runs.
            if (session.tick(server, owner)) {
                SESSIONS.remove(id);
                session.finish(owner, true);
            }
        }
    }

    /** Cleanly stops every session on server shutdown. */
    public static void onServerStopping(MinecraftServer server) {
        if (SESSIONS.isEmpty()) {
            return;
        }
        for (UUID id : new ArrayList<>(SESSIONS.keySet())) {
            // Offline owners are skipped, and PENDING is cleared below, so banked restores are not
            // kept past shutdown.
            CameraSession session = SESSIONS.remove(id);
            if (session == null) {
                continue;
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(id);
            if (owner != null) {
                session.finish(owner, false);
            }
        }
        PENDING.clear();
    }
}

package ElmeTec.followspot.camera;

import ElmeTec.followspot.Config;
import ElmeTec.followspot.network.CameraSyncPayload;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * State of a single follow-spot session. One session exists per active spectator.
 *
 * <h3>Camera movement model</h3>
 * Each tick the camera computes a <em>desired</em> position and look direction and
 * then moves toward them:
 *
 * <ul>
 *   <li><b>Framing</b> is eased with a capped step each tick; large gaps snap
 *       with a teleport instead.</li>
 *   <li><b>Motion direction</b> is taken from recent target positions into an
 *       "anchor yaw" so the shot stays consistent relative to travel direction
 *       without flipping every time the target takes a tiny sidestep.</li>
 *   <li><b>Orbit</b> shots accumulate an angle each tick, producing smooth circular
 *       movement around the target instead of discrete jumps.</li>
 *   <li><b>Target lead</b> offsets the shot anchor along the target's velocity,
 *       keeping a moving target comfortably framed.</li>
 *   <li><b>Dimension hops</b> move the owner to the target's dimension and apply
 *       a cooldown before the next hop.</li>
 * </ul>
 */
public class CameraSession {

    /** Eye height of the camera above its position, so the look angles start at the eyes. */
    private static final double CAMERA_EYE_HEIGHT = 1.62D;
    /** Lower bound of the distance beyond which the camera snaps instead of gliding. */
    private static final double TELEPORT_MIN_DISTANCE = 20.0D;
    /** Ticks to wait after moving the owner between dimensions before moving again. */
    private static final int DIMENSION_SWITCH_COOLDOWN_TICKS = 20;
    /** Number of recent target positions kept for the motion anchor. */
    private static final int POSITION_HISTORY_SIZE = 20;
    /** Travel direction must differ from the anchor by at least this much before it turns. */
    private static final float ANCHOR_HYSTERESIS_DEGREES = 15.0F;

    private final UUID ownerId;
    private final GameType originalGameType;
    private final Vec3 originalPosition;
    private final float originalYaw;
    private final float originalPitch;
    private final ResourceKey<Level> originalDimension;
    private final CameraMode preferredMode;

    private UUID targetId;
    private String targetName = "";
    private boolean targetLocked;
    private UUID lastTargetId;
    private int retargetCooldown;
    private int retargetAttemptCooldown;
    private int ticksWithoutTarget;
    private boolean finished;

    private int ticksActive;
    private int targetTicks;
    /** Previous tick's target position and the per-tick velocity derived from it. */
    private Vec3 lastTargetPos;
    private Vec3 targetVelocity = Vec3.ZERO;
    /** Ring buffer of recent target positions. */
    private final Vec3[] positionHistory = new Vec3[POSITION_HISTORY_SIZE];
    private int historyIndex = 0;
    private int historyCount = 0;
    private int afkTicks;
    private Vec3 lastPos;
    private float lastYaw;
    private float lastPitch;
    private float lastHealth = 20.0F;

    /** Which framing the session is currently in and how long it has held it. */
    private CameraShot shot;
    private CameraShot lastShot;
    private int shotTicks;
    private int shotDuration;
    private double orbitAngle;
    private double orbitSpeed;
    private double shotOffsetAngle;
    /** Direction the target is moving, used to anchor the shot. */
    private float anchorYaw;
    private boolean anchorYawReady;

    /** Cached local space width classification; -1 means uninitialized. */
    private int lastZone = -1;
    private int zoneRecheckTicks;
    /** Cooldown after moving the owner between dimensions. */
    private int dimensionSwitchCooldown = 0;

    private static final int ZONE_NARROW = 0;
    private static final int ZONE_NORMAL = 1;
    private static final int ZONE_WIDE = 2;

    /** Smoothed position/look of the camera itself (what the client packets follow). */
    private Vec3 cameraPos;
    private float cameraYaw;
    private float cameraPitch;

    /** Owner state captured before spectator mode was applied, used for restore. */
    public record RestoreState(GameType gameType, Vec3 position, float yaw, float pitch, ResourceKey<Level> dimension) {}

    /** Creates and applies a new session. Switches the owner to spectator when configured. */
    public CameraSession(ServerPlayer owner, CameraMode mode, ServerPlayer initialTarget) {
        Config cfg = Config.get();
        this.ownerId = owner.getUUID();
        this.originalGameType = owner.gameMode.getGameModeForPlayer();
        this.originalPosition = owner.position();
        this.originalYaw = owner.getYRot();
        this.originalPitch = owner.getXRot();
        this.originalDimension = owner.level().dimension();
        this.preferredMode = mode != null ? mode : cfg.defaultCameraMode();

        if (initialTarget != null) {
            this.targetId = initialTarget.getUUID();
            this.targetName = initialTarget.getScoreboardName();
            // An explicit initial target is locked. Recording it as the last target makes later
            // random picks prefer someone else.
            this.targetLocked = true;
            this.lastTargetId = this.targetId;
        }

        // An owner who is already a spectator is not touched, and the spectator mode is what gets
        // restored later.
        if (cfg.autoSpectator && this.originalGameType != GameType.SPECTATOR) {
            owner.setGameMode(GameType.SPECTATOR);
        }
    }

    public UUID ownerId() { return ownerId; }
    public CameraMode mode() { return preferredMode; }
    public String targetName() { return targetName; }
    public boolean targetLocked() { return targetLocked; }
    public int ticksActive() { return ticksActive; }
    public Vec3 cameraPos() { return cameraPos; }

    /** Snapshot of the owner's pre-session state for restoration. */
    public RestoreState restoreState() {
        return new RestoreState(originalGameType, originalPosition, originalYaw, originalPitch, originalDimension);
    }

    /** Restores the owner's position and gamemode from the captured state. */
    public static void applyRestore(ServerPlayer owner, RestoreState state) {
        Config cfg = Config.get();
        if (cfg.restorePosition) {
            MinecraftServer server = owner.level().getServer();
            ServerLevel level = server.getLevel(state.dimension());
            Vec3 position = state.position();
            float yaw = state.yaw();
            float pitch = state.pitch();
            // If the original dimension no longer exists, the owner goes to the server respawn
            // point, centred on its block.
            if (level == null) {
                level = server.findRespawnDimension();
                LevelData.RespawnData respawn = server.getRespawnData();
                BlockPos spawn = respawn.pos();
                position = new Vec3(spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D);
                yaw = respawn.yaw();
                pitch = respawn.pitch();
            }
            owner.teleportTo(level, position.x, position.y, position.z, EnumSet.noneOf(Relative.class), yaw, pitch, false);
        }
        // The game mode is restored only if the owner is still a spectator. A mode changed by
        // something else during the session is left alone.
        if (cfg.autoSpectator && owner.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
            owner.setGameMode(state.gameType());
        }
    }

    /** Tears the session down: stops the client override and restores the owner. */
    public void finish(ServerPlayer owner, boolean notify) {
        // finish is idempotent, and tick also returns true once finished, so repeated teardown
        // does no extra work.
        if (finished) {
            return;
        }
        finished = true;
        PacketDistributor.sendToPlayer(owner, CameraSyncPayload.inactive());
        applyRestore(owner, restoreState());
        if (notify) {
            owner.sendSystemMessage(Component.translatable("followspot.action.stop"));
        }
    }

    /**
     * Advances the session by one tick.
     *
     * @return {@code true} when the session has ended and should be finished this tick
     */
    public boolean tick(MinecraftServer server, ServerPlayer owner) {
        if (finished) {
            return true;
        }
        ticksActive++;
        Config cfg = Config.get();

        // The hop cooldown counts down every tick, including while searching for a target.
        if (dimensionSwitchCooldown > 0) {
            dimensionSwitchCooldown--;
        }

        ServerPlayer target = resolveTarget(server, owner, cfg);
        if (target == null) {
            ticksWithoutTarget++;
            /* Periodic reminder so missing-target sessions don't stay silent forever. */
            if (ticksWithoutTarget % 40 == 1 && cfg.showActionBar) {
                owner.sendSystemMessage(Component.translatable("followspot.action.searching"), true);
            }
            /* Keep the client on the last camera pose while searching. */
            sendSync(owner, null, cfg);
            // The session ends once the no-target streak reaches stopWhenNoTargetTicks. Any tick
            // with a target resets the streak.
            return ticksWithoutTarget >= cfg.stopWhenNoTargetTicks;
        }

        /* A target exists again; reset the no-target counter. */
        ticksWithoutTarget = 0;

        /* Follow the target into another dimension. */
        if (cfg.followAcrossDimensions) {
            ServerLevel ownerLevel = owner.level();
            ServerLevel targetLevel = target.level();
            if (ownerLevel != targetLevel) {
                if (dimensionSwitchCooldown > 0) {
                    // While the hop cooldown runs, the client is kept on the last pose, even
                    // though the target is in another dimension.
                    sendSync(owner, null, cfg);
                    return false;
                }
                moveOwnerToDimension(owner, targetLevel, target.position(), owner.getYRot(), owner.getXRot());
                dimensionSwitchCooldown = DIMENSION_SWITCH_COOLDOWN_TICKS;
                // Clearing cameraPos makes sendSync a no-op until the next tick, which then takes
                // the teleport-cut path in the new dimension.
                cameraPos = null;
                return false;
            }
        }

        Vec3 targetPos = target.position();
        if (lastTargetPos != null) {
            // Velocity is the displacement since the previous tick. It stays zero on the first
            // tick after a target change, because resetTargetState clears lastTargetPos.
            targetVelocity = targetPos.subtract(lastTargetPos);
        }
        lastTargetPos = targetPos;
        recordPosition(targetPos);
        /* Anchor the shot to travel direction so the target stays consistently framed. */
        updateMotionAnchor(target, cfg);

        // lastZone is read before getZone, because getZone overwrites it with the new
        // classification.
        int previousZone = lastZone;
        int zone = getZone(owner.level(), target);
        // Only a narrow-to-wide change forces a new establishing shot. Other zone changes leave
        // the current shot running.
        boolean narrowToWide = previousZone == ZONE_NARROW && zone == ZONE_WIDE;

        /* Pick a fresh framing on target change, on zone expansion, or on timeout. */
        if (shot == null) {
            rollShot(owner, true);
        } else if (narrowToWide) {
            rollShot(owner, true);
        } else if (++shotTicks >= shotDuration) {
            rollShot(owner, false);
        }

        /*
         * Shot anchor: the target's eyes, led by their current velocity so
         * fast-moving subjects don't drift out of frame.
         */
        Vec3 focus = target.getEyePosition().add(targetVelocity.scale(cfg.predictionTicks));

        Vec3 intendedFoot = computeIntendedCamera(cfg, focus);

        /* Avoid placing the camera inside solid blocks. */
        intendedFoot = findSafeCameraSpot(owner.level(), intendedFoot);
        // The block check works on the foot position, and the eye height is added afterwards so
        // look angles are measured from the camera's eyes.
        Vec3 intendedCam = intendedFoot.add(0.0D, CAMERA_EYE_HEIGHT, 0.0D);

        /* Desired look direction toward the subject. */
        float[] lookAt = lookAtAngles(intendedCam, resolveLookTarget(target));
        float intendedYaw = lookAt[0];
        float intendedPitch = lookAt[1];

        // The snap distance scales with the configured distance but never drops below 20.
        // normalDistance 4 gives 20, and normalDistance 10 gives 30.
        double teleportDistance = Math.max(TELEPORT_MIN_DISTANCE, cfg.normalDistance * 3.0D);
        // cameraPos is null on the first tick and after a dimension hop, so both always cut
        // instead of gliding.
        boolean teleportCut = cameraPos == null || cameraPos.distanceTo(intendedFoot) > teleportDistance;

        if (teleportCut) {
            cameraPos = intendedFoot;
            cameraYaw = intendedYaw;
            cameraPitch = intendedPitch;
            owner.connection.teleport(cameraPos.x, cameraPos.y, cameraPos.z, cameraYaw, cameraPitch);
            owner.setDeltaMovement(Vec3.ZERO);
            sendSync(owner, target, cfg);
            if (cfg.showActionBar) {
                owner.sendSystemMessage(Component.translatable("followspot.action.start",
                        targetName, shot.displayName()));
            }
        } else {
            /* Glide toward the desired state with capped smoothing. */
            cameraPos = smoothTowards(cameraPos, intendedFoot, cfg.positionSmoothing, cfg.maxSpeedPerTick);
            // Yaw blends along the shortest arc. Pitch never wraps, so it is blended linearly.
            float blend = (float) clamp01(cfg.rotationSmoothing);
            cameraYaw = lerpAngle(cameraYaw, intendedYaw, blend);
            cameraPitch = cameraPitch + (intendedPitch - cameraPitch) * blend;
            /* The owner is weightless in spectator; keep velocity zeroed to resist pushes. */
            owner.setDeltaMovement(Vec3.ZERO);
            sendSync(owner, target, cfg);
        }

        return false;
    }

    /** Stores a target position in the ring buffer. */
    private void recordPosition(Vec3 pos) {
        positionHistory[historyIndex] = pos;
        historyIndex = (historyIndex + 1) % POSITION_HISTORY_SIZE;
        if (historyCount < POSITION_HISTORY_SIZE) {
            historyCount++;
        }
    }

    /**
     * Responds to target movement by updating the anchor yaw from movement
     * displacement over recent ticks. The anchor only updates once movement exceeds
     * {@link Config#anchorMinDisplacement}, so a stationary target holds still.
     */
    private void updateMotionAnchor(ServerPlayer target, Config cfg) {
        if (historyCount < 10) {
            /* Not enough history yet; start from the target's facing. */
            if (!anchorYawReady) {
                anchorYaw = target.getYRot();
                anchorYawReady = true;
            }
            return;
        }
        // The size is added before the modulo because Java's % keeps the sign of the left operand.
        // With historyIndex 3 and historyCount 20 the oldest slot is (3 - 20 + 20) % 20 = 3 and
        // the newest is 2. With 12 samples and historyIndex 12, the oldest is slot 0.
        int oldest = (historyIndex - historyCount + POSITION_HISTORY_SIZE) % POSITION_HISTORY_SIZE;
        int newest = (historyIndex - 1 + POSITION_HISTORY_SIZE) % POSITION_HISTORY_SIZE;
        Vec3 delta = positionHistory[newest].subtract(positionHistory[oldest]);
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        if (horizontal < cfg.anchorMinDisplacement) {
            return;
        }
        // atan2(-x, z) yields Minecraft yaw, where 0 faces +Z and 90 faces -X. A delta of (0, 0,
        // 1) gives 0 degrees and a delta of (-1, 0, 0) gives 90.
        float moveYaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        if (!anchorYawReady) {
            anchorYaw = moveYaw;
            anchorYawReady = true;
            return;
        }
        // The difference is wrapped so that 350 against 10 counts as 20 degrees apart, not 340.
        float diff = Math.abs(wrapDegrees(moveYaw - anchorYaw));
        if (diff < ANCHOR_HYSTERESIS_DEGREES) {
            return;
        }
        // The anchor turns only a fraction of the gap per tick. With the anchor at 0, travel at 90
        // and a follow factor of 0.25, it moves to 22.5.
        anchorYaw = lerpAngle(anchorYaw, moveYaw, (float) cfg.anchorFollowFactor);
    }

    /** Starts a new shot: the establishing shot when forced, otherwise one picked for the preferred mode. */
    private void rollShot(ServerPlayer owner, boolean force) {
        lastShot = shot;
        if (force) {
            shot = CameraShot.ESTABLISHING;
        } else {
            shot = pickShot(owner);
        }
        shotTicks = 0;
        // The duration lies in [minTicks, maxTicks] inclusive. For example, min 60 and max 100
        // give nextInt(41), so 60 to 100 ticks. maxTicks must not be below minTicks, or nextInt
        // receives a bound of zero or less and throws.
        shotDuration = shot.minTicks()
                + owner.getRandom().nextInt(shot.maxTicks() - shot.minTicks() + 1);
        /* Per-shot state re-rolled here so framing changes feel intentional. */
        orbitSpeed = Config.get().orbitDegreesPerTick * (shot.isOrbiting() ? 1.6D : 1.0D);
        // Each shot starts its orbit at a random angle.
        orbitAngle = owner.getRandom().nextFloat() * 360.0D;
        double base = shot.baseOffsetDegrees();
        // The jitter is uniform in [-frameOffsetDegrees, +frameOffsetDegrees) around the shot's
        // base offset.
        double jitter = (owner.getRandom().nextDouble() * 2.0D - 1.0D) * Config.get().frameOffsetDegrees;
        shotOffsetAngle = base + jitter;
    }

    /** Selects a random shot from the pool associated with the preferred mode. */
    private CameraShot pickShot(ServerPlayer owner) {
        List<CameraShot> pool = new ArrayList<>();
        switch (preferredMode) {
            case FOLLOW -> { pool.add(CameraShot.FOLLOW_BACK); pool.add(CameraShot.FOLLOW_SIDE); }
            case SIDE -> { pool.add(CameraShot.SIDE_PROFILE); pool.add(CameraShot.LEADING); }
            case TOP -> pool.add(CameraShot.HIGH_ANGLE);
            case CINEMATIC -> {
                pool.add(CameraShot.ESTABLISHING); pool.add(CameraShot.SIDE_PROFILE);
                pool.add(CameraShot.LOW_ANGLE); pool.add(CameraShot.HIGH_ANGLE); pool.add(CameraShot.LEADING);
            }
            default -> { for (CameraShot s : CameraShot.values()) pool.add(s); }
        }
        /* Avoid repeating the current or previous framing. */
        pool.removeIf(s -> s == shot || s == lastShot);
        if (pool.isEmpty()) {
            pool.add(CameraShot.FOLLOW_BACK);
        }
        return pool.get(owner.getRandom().nextInt(pool.size()));
    }

    /**
     * Computes the desired camera position in world space: the shot distance away
     * from the focus, behind the anchored travel direction rotated by the shot's
     * offset (or orbit) angle, and raised by the shot height.
     */
    private Vec3 computeIntendedCamera(Config cfg, Vec3 focus) {
        double dist = resolveDistance(cfg);
        double height = resolveHeight(cfg, dist);
        double angle;
        if (shot.isOrbiting()) {
            // The orbit advances a fixed angle per tick and is kept within 360 degrees.
            orbitAngle = (orbitAngle + orbitSpeed) % 360.0D;
            angle = orbitAngle;
        } else {
            angle = shotOffsetAngle;
        }
        double yawRad = Math.toRadians(anchorYaw);

        /* Horizontal direction from anchor yaw + shot angle. */
        double backX = Math.sin(yawRad);
        double backZ = -Math.cos(yawRad);
        // A shot angle of 90 swings the camera onto (cos yaw, sin yaw). For anchorYaw 0 that is
        // the +X side of the focus.
        double rightX = Math.cos(yawRad);
        double rightZ = Math.sin(yawRad);
        double angleRad = Math.toRadians(angle);
        double adx = Math.cos(angleRad);
        double adz = Math.sin(angleRad);
        double x = focus.x + (backX * adx + rightX * adz) * dist;
        double z = focus.z + (backZ * adx + rightZ * adz) * dist;
        double y = focus.y + height;
        return new Vec3(x, y, z);
    }

    /** Distance to keep between camera and subject: a per-shot multiple of the normal distance. */
    private double resolveDistance(Config cfg) {
        double base = cfg.normalDistance;
        double distance;
        switch (shot) {
            case ESTABLISHING -> distance = base * 1.8D;
            // Close-ups never come nearer than 2.2 blocks. A base of 2 gives max(2.2, 1.4) = 2.2.
            case CLOSE_UP -> distance = Math.max(2.2D, base * 0.7D);
            case SIDE_PROFILE, LEADING -> distance = base * 1.1D;
            case LOW_ANGLE -> distance = base * 0.95D;
            case HIGH_ANGLE -> distance = base * 1.0D;
            default -> distance = base;
        }
        return distance;
    }

    /** Height of the camera above the shot anchor for the active shot. */
    private double resolveHeight(Config cfg, double dist) {
        switch (shot) {
            case ESTABLISHING -> {
                // Establishing shots rise with distance. A base of 5 gives a distance of 9 and a
                // height of 2.52.
                return dist * 0.28D;
            }
            case CLOSE_UP -> {
                return 0.8D;
            }
            case LOW_ANGLE -> {
                return 0.2D;
            }
            case HIGH_ANGLE -> {
                return Math.max(cfg.topHeight * 0.5D, dist * 1.0D);
            }
            default -> {
                // Default shots are at least 0.6 above the anchor. A distance of 4 gives 0.48,
                // which is raised to 0.6.
                return Math.max(0.6D, dist * 0.12D);
            }
        }
    }

    /** Default subject focus point: a bit up the body so framing sits above the floor. */
    private Vec3 resolveLookTarget(ServerPlayer target) {
        // A 1.8-block-tall player is framed at 1.08 blocks above the feet.
        return new Vec3(target.getX(), target.getY() + target.getBbHeight() * 0.6D, target.getZ());
    }

    /**
     * Ensures the camera is not embedded in a solid block by scanning a short
     * vertical column above and below the intended spot.
     */
    private Vec3 findSafeCameraSpot(ServerLevel level, Vec3 desired) {
        BlockPos base = BlockPos.containing(desired.x, desired.y, desired.z);
        if (level.isEmptyBlock(base)) {
            return desired;
        }
        // Up and down are tried alternately, with up first at each distance, up to 6 blocks each
        // way. The result is centred vertically in the free block. If nothing is free, the
        // original spot is kept.
        for (int dy = 1; dy <= 6; dy++) {
            BlockPos up = base.above(dy);
            if (level.isEmptyBlock(up)) {
                return new Vec3(desired.x, up.getY() + 0.5D, desired.z);
            }
            BlockPos down = base.below(dy);
            if (level.isEmptyBlock(down)) {
                return new Vec3(desired.x, down.getY() + 0.5D, desired.z);
            }
        }
        return desired;
    }

    /**
     * Classifies the local space around the subject by measuring open-air distance
     * in the four horizontal directions. The result is cached and rechecked every 20 ticks.
     */
    private int getZone(ServerLevel level, ServerPlayer target) {
        // The short-circuit skips the decrement on the first call. After a refresh to 20, the
        // counter is compared before it is decremented, so the classification reruns on the 21st
        // later call.
        if (lastZone < 0 || zoneRecheckTicks-- <= 0) {
            lastZone = classifyZone(level, target.position());
            zoneRecheckTicks = 20;
        }
        return lastZone;
    }

    /** Probes open-air distance in the four horizontal directions (up to 12 blocks). */
    private int classifyZone(ServerLevel level, Vec3 center) {
        Config cfg = Config.get();
        BlockPos base = BlockPos.containing(center.x, center.y, center.z);
        Direction[] probes = {
                Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
        };
        int minOpen = Integer.MAX_VALUE;
        for (Direction dir : probes) {
            int open = 0;
            // Only contiguous air at foot level counts. The first solid block ends the probe, and
            // the count never exceeds 12.
            for (int i = 1; i <= 12; i++) {
                if (level.isEmptyBlock(base.relative(dir, i))) {
                    open = i;
                } else {
                    break;
                }
            }
            minOpen = Math.min(minOpen, open);
        }
        if (minOpen == Integer.MAX_VALUE) {
            minOpen = 0;
        }
        // With minOpen capped at 12, a wideThreshold above 12 never classifies as wide.
        if (minOpen < cfg.narrowThreshold) {
            return ZONE_NARROW;
        }
        if (minOpen >= cfg.wideThreshold) {
            return ZONE_WIDE;
        }
        return ZONE_NORMAL;
    }

    /**
     * Moves a position a fraction of the way toward the goal, with the step
     * length capped per tick.
     */
    private static Vec3 smoothTowards(Vec3 current, Vec3 goal, double factor, double maxSpeed) {
        Vec3 delta = goal.subtract(current);
        // A remaining gap under 1e-4 blocks (1e-8 squared) is closed outright, so the camera does
        // not creep forever.
        if (delta.lengthSqr() < 1.0E-8D) {
            return goal;
        }
        /* Cap step length so even large gaps glide rather than snap. */
        Vec3 step = delta.scale(clamp01(factor));
        double len = step.length();
        double cap = Math.max(0.05D, maxSpeed);
        if (len > cap) {
            step = step.scale(cap / len);
        }
        return current.add(step);
    }

    /** Computes yaw/pitch that looks from the camera position toward a point on the subject. */
    private static float[] lookAtAngles(Vec3 cameraPos, Vec3 point) {
        double dx = point.x - cameraPos.x;
        double dy = point.y - cameraPos.y;
        double dz = point.z - cameraPos.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        /* Convert to Minecraft yaw, where 0 faces +Z. */
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        float pitch;
        if (horizontal < 1.0E-4D) {
            // When the camera is directly above or below the point, atan2 has no usable horizontal
            // part, so pitch is pinned to straight up (-90) or straight down (90).
            pitch = dy > 0.0D ? -90.0F : 90.0F;
        } else {
            pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        }
        return new float[] {yaw, pitch};
    }

    /**
     * Resolves the subject, performing a random retarget when one isn't active.
     * Returns {@code null} when no eligible subject exists this tick.
     */
    private ServerPlayer resolveTarget(MinecraftServer server, ServerPlayer owner, Config cfg) {
        if (targetId != null) {
            ServerPlayer current = server.getPlayerList().getPlayer(targetId);
            if (isValidTarget(current, owner, cfg, false)) {
                updateActivity(current, cfg);
                targetTicks++;

                /* Cooldown after a failed switch attempt, avoids spamming. */
                if (retargetAttemptCooldown > 0) {
                    retargetAttemptCooldown--;
                } else {
                    /* Automatic switching by interval or inactivity. */
                    boolean timeBased = cfg.autoSwitchIntervalTicks > 0 && !targetLocked
                            && targetTicks >= cfg.autoSwitchIntervalTicks;
                    boolean afkBased = cfg.afkSwitchTicks > 0 && !targetLocked
                            && afkTicks >= cfg.afkSwitchTicks;
                    if (timeBased || afkBased) {
                        ServerPlayer next = pickTargetExcluding(server, owner, cfg, targetId);
                        if (next != null) {
                            lastTargetId = targetId;
                            targetId = next.getUUID();
                            targetName = next.getScoreboardName();
                            resetTargetState();
                            owner.sendSystemMessage(Component.translatable(
                                    "followspot.action.target_switched", targetName,
                                    Component.translatable(timeBased ? "followspot.reason.timer" : "followspot.reason.afk")));
                            if (cfg.notifyTargetChange) {
                                owner.sendSystemMessage(Component.translatable(
                                        "followspot.action.target_changed", targetName));
                            }
                            return next;
                        }
                        /* Didn't switch this tick; back off. */
                        retargetAttemptCooldown = 40;
                    }
                }
                return current;
            }
            // The lock is dropped along with the vanished target, so any later pick is free to
            // switch. If retargetCooldown is zero, a new target is picked in this same tick.
            lastTargetId = targetId;
            targetId = null;
            targetName = "";
            targetLocked = false;
            resetTargetState();
            owner.sendSystemMessage(Component.translatable("followspot.action.target_invalid"));
        }

        if (retargetCooldown > 0) {
            retargetCooldown--;
            return null;
        }

        ServerPlayer random = pickTargetExcluding(server, owner, cfg, null);
        if (random == null) {
            // After finding nobody, the search pauses for 20 ticks before trying again.
            retargetCooldown = 20;
            return null;
        }

        targetId = random.getUUID();
        targetName = random.getScoreboardName();
        resetTargetState();
        if (cfg.notifyTargetChange) {
            owner.sendSystemMessage(Component.translatable("followspot.action.target_changed", targetName));
        }
        return random;
    }

    /** Resets per-target tracking state when the target changes. */
    private void resetTargetState() {
        targetTicks = 0;
        afkTicks = 0;
        lastTargetPos = null;
        targetVelocity = Vec3.ZERO;
        lastPos = null;
        lastHealth = 20.0F;
        anchorYawReady = false;
        historyCount = 0;
        historyIndex = 0;
        shot = null;
    }

    /** Chooses a random eligible player other than {@code exclude}, preferring fresh targets. */
    private ServerPlayer pickTargetExcluding(MinecraftServer server, ServerPlayer owner, Config cfg, UUID exclude) {
        List<ServerPlayer> eligible = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (exclude != null && player.getUUID().equals(exclude)) {
                continue;
            }
            if (cfg.excludeSelf && player.getUUID().equals(ownerId)) {
                continue;
            }
            if (cfg.excludeSpectators && player.isSpectator()) {
                continue;
            }
            if (cfg.excludeCreative && player.isCreative()) {
                continue;
            }
            if (!isValidTarget(player, owner, cfg, false)) {
                continue;
            }
            eligible.add(player);
        }
        if (eligible.isEmpty()) {
            return null;
        }
        // When there is a choice, the previous target is avoided. A sole eligible player is
        // returned even if it is the previous target.
        if (eligible.size() > 1 && lastTargetId != null) {
            List<ServerPlayer> fresh = new ArrayList<>();
            for (ServerPlayer player : eligible) {
                if (!player.getUUID().equals(lastTargetId)) {
                    fresh.add(player);
                }
            }
            if (!fresh.isEmpty()) {
                eligible = fresh;
            }
        }
        return eligible.get(owner.getRandom().nextInt(eligible.size()));
    }

    /** Returns whether a player can serve as the active subject. */
    private boolean isValidTarget(ServerPlayer target, ServerPlayer owner, Config cfg, boolean ignoreDistance) {
        if (target == null || target.isRemoved() || target.getHealth() <= 0.0F) {
            return false;
        }
        return true;
    }

    /** Tracks AFK detection using position, rotation, action and health changes. */
    private void updateActivity(ServerPlayer target, Config cfg) {
        // The first sample only seeds the baselines and counts as activity, so afkTicks starts
        // from zero.
        boolean first = lastPos == null;
        boolean active = false;
        Vec3 pos = target.position();
        // 0.0004 is a squared distance, so movement under 0.02 blocks per tick does not count as
        // activity.
        if (!first && pos.distanceToSqr(lastPos) > 0.0004D) {
            active = true;
        }
        lastPos = pos;
        float yaw = target.getYRot();
        float pitch = target.getXRot();
        if (!first) {
            float dy = Math.abs(wrapDegrees(yaw - lastYaw));
            // Pitch is bounded, so it is compared without wrapping. Yaw is wrapped so that
            // crossing the -180/180 seam is not counted as a large turn.
            float dp = Math.abs(pitch - lastPitch);
            if (dy > 0.3F || dp > 0.3F) {
                active = true;
            }
        }
        lastYaw = yaw;
        lastPitch = pitch;
        if (!first) {
            if (target.swingTime > 0) {
                active = true;
            }
            if (target.isUsingItem()) {
                active = true;
            }
            if (target.isCrouching() || target.isSprinting()) {
                active = true;
            }
            if (Math.abs(target.getHealth() - lastHealth) > 0.01F) {
                active = true;
            }
        }
        lastHealth = target.getHealth();
        if (active || first) {
            afkTicks = 0;
        } else {
            afkTicks++;
        }
    }

    /** Sends the current camera pose to the client and optionally updates the action bar. */
    private void sendSync(ServerPlayer owner, ServerPlayer target, Config cfg) {
        // Nothing is sent until the first pose exists, so the client gets no camera data before
        // the first teleport cut.
        if (cameraPos == null) {
            return;
        }
        PacketDistributor.sendToPlayer(owner, new CameraSyncPayload(
                true,
                targetId != null ? targetId : CameraSyncPayload.NIL_UUID,
                targetName,
                0,
                cameraPos.x, cameraPos.y, cameraPos.z,
                cameraYaw, clampPitch(cameraPitch)));

        // The action bar refreshes every 10 ticks. ticksActive is incremented before this runs, so
        // the first refresh is at tick 10.
        if (cfg.showActionBar && ticksActive % 10 == 0) {
            Component msg;
            if (target != null) {
                msg = Component.translatable("followspot.action.hud",
                        targetName,
                        shot == null ? Component.literal("-") : shot.displayName(),
                        fmt(cameraPos.distanceTo(target.getEyePosition())));
            } else {
                msg = Component.translatable("followspot.action.hud_no_target",
                        shot == null ? Component.literal("-") : shot.displayName());
            }
            owner.sendSystemMessage(msg, true);
        }
    }

    /** Reports the requested camera mode to the owner; the session keeps its preferred mode. */
    public void setMode(CameraMode newMode, ServerPlayer owner) {
        owner.sendSystemMessage(Component.translatable("followspot.action.mode_changed",
                newMode == null ? preferredMode.displayName() : newMode.displayName()));
    }

    /** Locks the session onto a specific player; returns false when invalid. */
    public boolean setTarget(ServerPlayer owner, ServerPlayer candidate, Config cfg) {
        if (candidate == null || !isValidTarget(candidate, owner, cfg, true)) {
            return false;
        }
        targetId = candidate.getUUID();
        targetName = candidate.getScoreboardName();
        targetLocked = true;
        lastTargetId = targetId;
        // An explicit target clears any pending search wait, so it takes effect on the next tick.
        retargetCooldown = 0;
        ticksWithoutTarget = 0;
        resetTargetState();
        owner.sendSystemMessage(Component.translatable("followspot.action.target_set", targetName));
        return true;
    }

    /** Clears the current subject so the next resolve call picks a new one. */
    public void randomizeTarget() {
        lastTargetId = targetId;
        targetId = null;
        targetName = "";
        targetLocked = false;
        retargetCooldown = 0;
        resetTargetState();
    }

    /** Unlocks a fixed subject so the session can resume random retargeting. */
    public void unlockTarget(ServerPlayer owner) {
        // The current target is kept, but it becomes eligible for timed and AFK switching again.
        targetLocked = false;
        owner.sendSystemMessage(Component.translatable("followspot.action.target_unlocked"));
    }

    /** Builds a localized status summary. */
    public List<Component> describe(ServerPlayer owner) {
        Vec3 pos = cameraPos != null ? cameraPos : owner.position();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("followspot.cmd.status.title"));
        lines.add(Component.translatable("followspot.cmd.status.player", owner.getScoreboardName()));
        lines.add(Component.translatable("followspot.cmd.status.mode", shot == null ? Component.literal("-") : shot.displayName()));
        lines.add(Component.translatable("followspot.cmd.status.target", targetName.isEmpty() ? "-" : targetName,
                targetLocked ? Component.translatable("followspot.state.locked") : Component.translatable("followspot.state.auto")));
        lines.add(Component.translatable("followspot.cmd.status.position", fmt(pos.x), fmt(pos.y), fmt(pos.z),
                owner.level().dimension().identifier().toString()));
        // Ticks are converted to whole seconds by integer division, so 59 ticks show as 2.
        lines.add(Component.translatable("followspot.cmd.status.uptime", ticksActive / 20));
        lines.add(Component.translatable("followspot.cmd.status.original",
                Component.translatable("gameMode." + originalGameType.name().toLowerCase(Locale.ROOT))));
        return lines;
    }

    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static float clampPitch(float pitch) {
        // Pitch is clamped to the valid range of -90 to 90 before it is sent.
        return pitch < -90.0F ? -90.0F : Math.min(pitch, 90.0F);
    }

    /** Interpolates two angles along the shortest arc. */
    public static float lerpAngle(float current, float target, float alpha) {
        // The difference is wrapped, so 170 toward -170 moves +20 (toward 190), not -340. The
        // result can leave [-180, 180).
        float diff = wrapDegrees(target - current);
        return current + diff * alpha;
    }

    /** Wraps an angle into the [-180, 180) range. */
    public static float wrapDegrees(float degrees) {
        // Java's % keeps the sign, so -190 % 360 is -190, which the second check turns into 170.
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /** Moves the spectating owner into another dimension at its subject's position. */
    private void moveOwnerToDimension(ServerPlayer owner, ServerLevel targetLevel, Vec3 targetPos, float yaw, float pitch) {
        owner.teleportTo(targetLevel, targetPos.x, targetPos.y, targetPos.z, EnumSet.noneOf(Relative.class), yaw, pitch, false);
    }
}

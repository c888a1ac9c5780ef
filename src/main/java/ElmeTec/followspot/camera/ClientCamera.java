/*
 * Smooths the follow camera on the client from server sync packets. onSync writes each sample into
 * a four-slot ring buffer and recomputes the desired pose as the mean position and pitch and the
 * circular mean of yaw. Each client tick, the working pose eases toward that target using the
 * client smoothing factors, then pins the local player there and keeps it as the camera entity.
 * Each frame, the view angles are interpolated between the previous and current tick values. An
 * inactive sync packet, or leaving the world, calls reset, which clears all of this state.
 */
package ElmeTec.followspot.camera;

import ElmeTec.followspot.Config;
import ElmeTec.followspot.network.CameraSyncPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side camera interpolation: averages the last few server sync samples, smooths towards
 * the result each tick, writes it onto the local player and interpolates the view angles per frame.
 *
 * @see CameraSyncPayload
 */
public final class ClientCamera {

    /** Number of sync samples kept for averaging. */
    private static final int HISTORY = 4;
    /**
     * The arrays are parallel: hIndex is the next slot to write, and hCount (at most HISTORY) is
     * how many slots hold samples. While the buffer fills, slots 0..hCount-1 are exactly the
     * samples written so far.
     */
    private static final double[] hX = new double[HISTORY];
    private static final double[] hY = new double[HISTORY];
    private static final double[] hZ = new double[HISTORY];
    private static final float[] hYaw = new float[HISTORY];
    private static final float[] hPitch = new float[HISTORY];
    private static int hIndex = 0;
    private static int hCount = 0;

    private static boolean active;
    private static boolean initialized;

    // 目标位置/角度（样本平均）
    private static Vec3 desired = Vec3.ZERO;
    private static float desiredYaw;
    private static float desiredPitch;

    // 工作位置/角度，每客户端 tick 逼近目标
    private static Vec3 current = Vec3.ZERO;
    private static float currentYaw;
    private static float currentPitch;
    private static float prevYaw;
    private static float prevPitch;

    private static String targetName = "";

    private ClientCamera() {}

    public static boolean isActive() {
        return active;
    }

    public static String targetName() {
        return targetName;
    }

    /**
     * Applies an incoming sync sample: stores it in the ring buffer and recomputes the averaged
     * target (yaw averaged on the circle).
     */
    public static void onSync(CameraSyncPayload payload) {
        // An inactive packet ends the camera instead of being stored as a sample.
        if (!payload.active()) {
            reset();
            return;
        }
        targetName = payload.targetName();
        hX[hIndex] = payload.x();
        hY[hIndex] = payload.y();
        hZ[hIndex] = payload.z();
        hYaw[hIndex] = payload.yaw();
        hPitch[hIndex] = payload.pitch();
        // After the fourth sample the index wraps to 0, so each new sample replaces the oldest
        // one.
        hIndex = (hIndex + 1) % HISTORY;
        if (hCount < HISTORY) {
            hCount++;
        }
        double sumX = 0.0;
        double sumY = 0.0;
        double sumZ = 0.0;
        double sumPitch = 0.0;
        double sumSin = 0.0;
        double sumCos = 0.0;
        // hCount is at least 1 here, so the divisions below are never by zero.
        for (int i = 0; i < hCount; i++) {
            sumX += hX[i];
            sumY += hY[i];
            sumZ += hZ[i];
            sumPitch += hPitch[i];
            // Yaw is averaged through sin/cos so that samples on either side of the seam agree:
            // 170 and -170 average arithmetically to 0, but their vector mean points to ±180.
            double radians = Math.toRadians(hYaw[i]);
            sumSin += Math.sin(radians);
            sumCos += Math.cos(radians);
        }
        desired = new Vec3(sumX / hCount, sumY / hCount, sumZ / hCount);
        desiredYaw = (float) Math.toDegrees(Math.atan2(sumSin, sumCos));
        desiredPitch = (float) (sumPitch / hCount);
        // The first sample snaps the working pose to the target so that it does not glide in from
        // Vec3.ZERO.
        if (!active) {
            // First sample: jump straight to it.
            current = desired;
            currentYaw = desiredYaw;
            currentPitch = desiredPitch;
            prevYaw = currentYaw;
            prevPitch = currentPitch;
            active = true;
            initialized = true;
        }
    }

    /** Per-tick smoothing, position pinning, and camera re-attachment. */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // Leaving the world clears the state so it cannot carry over into the next world.
            if (active) {
                reset();
            }
            return;
        }
        if (!active) {
            return;
        }

        LocalPlayer player = mc.player;
        Config cfg = Config.get();

        // The previous angles are saved before the update so that the frame interpolation spans
        // exactly this tick's step.
        prevYaw = currentYaw;
        prevPitch = currentPitch;
        if (!initialized) {
            current = desired;
            currentYaw = desiredYaw;
            currentPitch = desiredPitch;
            prevYaw = currentYaw;
            prevPitch = currentPitch;
            initialized = true;
        } else {
            Vec3 delta = desired.subtract(current);
            // A squared gap of 1e-8 means the pose is within 1e-4 blocks, which snaps to the
            // target instead of easing forever.
            if (delta.lengthSqr() > 1.0e-8) {
                // Exponential easing: with factor 0.6 and a 10-block gap, the pose moves 6 blocks
                // this tick, then 2.4 of the remaining 4 on the next tick.
                current = current.add(delta.scale(clamp01(cfg.clientPositionSmoothing)));
            } else {
                current = desired;
            }
            // Wrapping picks the short way around: from 170 toward -170 the raw difference of -340
            // becomes +20.
            float yawDiff = wrapDegrees(desiredYaw - currentYaw);
            float pitchDiff = desiredPitch - currentPitch;
            float factor = (float) clamp01(cfg.clientRotationSmoothing);
            if (Math.abs(yawDiff) < 0.05F) {
                currentYaw = desiredYaw;
            } else {
                // currentYaw is not normalized, so it can step past ±180; later differences are
                // wrapped, which keeps the easing correct.
                currentYaw += yawDiff * factor;
            }
            if (Math.abs(pitchDiff) < 0.05F) {
                currentPitch = desiredPitch;
            } else {
                currentPitch += pitchDiff * factor;
            }
        }

        // Pin the player so local movement cannot push the camera around.
        player.setPosRaw(current.x, current.y, current.z);
        player.setDeltaMovement(Vec3.ZERO);

        // The camera is re-attached each tick in case something else switched the camera entity
        // away from the player.
        if (mc.getCameraEntity() != player) {
            mc.setCameraEntity(player);
        }
    }

    /** Interpolates the smoothed angles between ticks for the rendered view. */
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!active) {
            return;
        }
        float partialTick = (float) event.getPartialTick();
        // partialTick runs from 0 to 1 between ticks; wrapping the step makes a lerp from 170 to
        // -170 pass through 180.
        float yaw = prevYaw + wrapDegrees(currentYaw - prevYaw) * partialTick;
        // Pitch is not wrapped here; it is clamped to [-90, 90] before it is applied.
        float pitch = prevPitch + (currentPitch - prevPitch) * partialTick;
        event.setYaw(yaw);
        event.setPitch(clampPitch(pitch));
        event.setRoll(0.0F);
    }

    /** Drops all state and returns the local camera to the player. */
    public static void reset() {
        active = false;
        initialized = false;
        targetName = "";
        // Old samples stay in the arrays but are ignored, since averaging reads only hCount slots
        // and writing restarts at slot 0.
        hCount = 0;
        hIndex = 0;
        CameraInput.restoreMouse();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.getCameraEntity() != mc.player) {
            mc.setCameraEntity(mc.player);
        }
    }

    private static float wrapDegrees(float angle) {
        // Java's % keeps the sign of its operand, so two corrections give the range [-180, 180):
        // 540 becomes 180, then -180.
        float wrapped = angle % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static float clampPitch(float pitch) {
        return pitch < -90.0F ? -90.0F : Math.min(pitch, 90.0F);
    }
}

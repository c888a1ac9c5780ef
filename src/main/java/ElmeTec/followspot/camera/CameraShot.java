package ElmeTec.followspot.camera;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * A camera "shot" — a framing preset. The shot decides the camera's yaw offset relative
 * to the target's facing and how long the shot holds before a cut. ESTABLISHING additionally
 * orbits over time.
 */
public enum CameraShot {
    /**
     * Each entry is (minTicks, maxTicks) with min ≤ max. At 20 ticks per second ESTABLISHING holds
     * 4 to 6.5 seconds.
     */
    ESTABLISHING(80, 130),
    FOLLOW_BACK(60, 110),
    FOLLOW_SIDE(60, 110),
    SIDE_PROFILE(60, 110),
    LEADING(50, 100),
    LOW_ANGLE(50, 90),
    HIGH_ANGLE(50, 90),
    CLOSE_UP(45, 80);

    private final int minTicks;
    private final int maxTicks;

    CameraShot(int minTicks, int maxTicks) {
        this.minTicks = minTicks;
        this.maxTicks = maxTicks;
    }

    /** @return shortest hold before a cut, in ticks */
    public int minTicks() {
        return minTicks;
    }

    /** @return longest hold before a cut, in ticks */
    public int maxTicks() {
        return maxTicks;
    }

    /** @return whether this shot slowly orbits the target over time */
    public boolean isOrbiting() {
        return this == ESTABLISHING;
    }

    /** @return the localized display name */
    public Component displayName() {
        // The key comes from the constant name, e.g. FOLLOW_BACK becomes
        // followspot.shot.follow_back. Renaming a constant changes its language key.
        return Component.translatable("followspot.shot." + name().toLowerCase(Locale.ROOT));
    }

    /**
     * Yaw offset (degrees) added to the target's facing to get the camera bearing.
     */
    public double baseOffsetDegrees() {
        // An exhaustive switch expression, so adding a constant without a case here fails to
        // compile.
        return switch (this) {
            case ESTABLISHING -> 0.0;
            case FOLLOW_BACK -> 0.0;
            case FOLLOW_SIDE -> 40.0;
            case SIDE_PROFILE -> 90.0;
            case LEADING -> 180.0;
            case LOW_ANGLE -> 30.0;
            case HIGH_ANGLE -> -20.0;
            case CLOSE_UP -> 0.0;
        };
    }
}

package ElmeTec.followspot.camera;

import java.util.Locale;
import java.util.StringJoiner;

import net.minecraft.network.chat.Component;

/**
 * A camera mode — which pool of shots the session picks from. AUTO uses every shot.
 */
public enum CameraMode {
    AUTO,
    FOLLOW,
    SIDE,
    TOP,
    CINEMATIC;

    /** @return the lower-case id used in commands and the config */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** @return the mode with this id (case-insensitive), or null when unknown */
    public static CameraMode byId(String id) {
        for (CameraMode mode : values()) {
            if (mode.id().equalsIgnoreCase(id)) {
                return mode;
            }
        }
        return null;
    }

    /** @return every id, joined by ", " */
    public static String ids() {
        StringJoiner joiner = new StringJoiner(", ");
        for (CameraMode mode : values()) {
            joiner.add(mode.id());
        }
        return joiner.toString();
    }

    /** @return the localized display name */
    public Component displayName() {
        return Component.translatable("followspot.mode." + id());
    }
}

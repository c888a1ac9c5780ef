/*
 * Holds the server-side follow-camera settings as public fields in a JSON file. One shared
 * instance is swapped out by load, which writes sanitized defaults on first run, parses an
 * existing file otherwise, and installs sanitized defaults if reading or parsing throws. Every
 * path through load runs sanitize before the object becomes visible through get. save writes
 * whatever the current instance holds, without sanitizing it first. Gson builds the object through
 * the no-argument constructor, so keys missing from the file keep the initial values declared
 * below.
 */
package ElmeTec.followspot;

import ElmeTec.followspot.camera.CameraMode;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Config holds **plain server-side config values**, not a {@code ModConfigSpec}.
 * <p>
 * The values live in a gson-mapped JSON file that is read and written directly, so they can be
 * read ({@code /followspot config get}) and edited ({@code /followspot config set}) at runtime.
 */
public class Config {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing keeps the written file readable and hand-editable; the same Gson serves both
     * load and save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "followspot.json";

    /**
     * Starts as unsanitized declared defaults until load runs; load and reload assign a new object
     * rather than mutating this one, so a Config reference held across a reload keeps the old
     * values.
     */
    private static Config instance = new Config();

    // Stored in the JSON so editing the raw file is self-documenting.
    public String readme =
            "Follow Spot camera config. Edit in-game with /followspot config, persist with"
                    + " /followspot config save.";

    // === 指令与观察 ===
    public int commandPermissionLevel = 2;
    public boolean autoSpectator = true;
    public boolean restorePosition = true;
    public boolean restoreOnRelogin = true;

    /** 目标去其它维度时，镜头是否跟随。 */
    public boolean followAcrossDimensions = true;

    /** 开始拍摄的倒计时（tick）。 */
    public int startWarmupTicks = 4;

    // === 默认镜头模式 ===
    public String defaultMode = "auto";

    // === 通用定位 ===
    public double distance = 8.0;
    public double height = 3.0;
    public double topHeight = 14.0;
    /**
     * Sanitize keeps this in [-20, 20] and keeps its sign.
     */
    public double orbitDegreesPerTick = 1.1;

    // === 防穿墙 ===
    public boolean avoidBlocks = true;
    public double keepOutDistance = 0.8;

    // === 动态运镜 ===
    public boolean dynamicShots = true;
    public int predictionTicks = 2;
    /**
     * After sanitize, wideThreshold is always at least narrowThreshold + 1, so the two bands never
     * overlap.
     */
    public double narrowThreshold = 4.0;
    public double wideThreshold = 10.0;
    public double narrowDistance = 4.5;
    public double normalDistance = 7.0;
    public double wideDistance = 12.0;
    public double frameOffsetDegrees = 20.0;
    public double anchorMinDisplacement = 1.5;
    public double anchorFollowFactor = 0.04;

    // === 服务端平滑 + 限速 ===
    public double positionSmoothing = 0.12;
    public double rotationSmoothing = 0.18;
    public double maxSpeedPerTick = 1.2;

    // === 客户端平滑 ===
    public double clientPositionSmoothing = 0.6;
    public double clientRotationSmoothing = 0.55;
    public double clientSnapDistance = 6.0;

    // === 目标搜索 ===
    public boolean excludeSelf = true;
    public boolean excludeSpectators = true;
    public boolean excludeCreative = false;
    public double maxTargetDistance = 512.0;
    /**
     * Clamped to 0..1200 ticks by sanitize.
     */
    public int retargetDelayTicks = 30;
    // === 自动切换 ===
    public int autoSwitchIntervalTicks = 1200;
    public int afkSwitchTicks = 400;
    /**
     * Sanitize gives this a floor of 20 ticks, unlike the two switch intervals above, which only
     * lose negative values.
     */
    public int stopWhenNoTargetTicks = 400;

    // === 体验 ===
    public boolean lockView = true;
    public boolean lockMovement = true;
    public boolean showActionBar = true;
    public boolean notifyTargetChange = true;

    /**
     * Returns whichever object was last installed, so callers should call this again after a
     * reload instead of caching the result.
     */
    public static Config get() { return instance; }

    /** @return the resolved config file path (for display / tooling). */
    public static Path getFile() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /** @return the parsed default camera mode. */
    public CameraMode defaultCameraMode() {
        // byId yields null for an id it does not know; this fallback also covers a defaultMode
        // changed after sanitize last ran.
        CameraMode mode = CameraMode.byId(defaultMode);
        return mode != null ? mode : CameraMode.AUTO;
    }

    /**
     * Loads the config from disk, or writes sanitized defaults on first run.
     *
     * @return whether loading (or generating the defaults) succeeded
     */
    public static boolean load() {
        Path file = getFile();
        try {
            if (!Files.exists(file)) {
                Config fresh = new Config();
                fresh.sanitize();
                // getParent is null only for a bare file name, so directory creation is skipped in
                // that case.
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                // The file is written before instance is assigned; if the write throws, the catch
                // below installs its own fallback instead of this object.
                Files.writeString(file, GSON.toJson(fresh), StandardCharsets.UTF_8);
                instance = fresh;
                LOGGER.info("[Follow Spot] Generated default config: {}", file);
                return true;
            }

            String json = Files.readString(file, StandardCharsets.UTF_8);
            // Gson returns null for empty or whitespace-only input, which the next check turns
            // into plain defaults.
            Config loaded = GSON.fromJson(json, Config.class);
            if (loaded == null) {
                loaded = new Config();
            }
            // Out-of-range values are pulled back in memory only, e.g. distance 100 becomes 64;
            // the file on disk is not rewritten here.
            loaded.sanitize();
            instance = loaded;
            LOGGER.info("[Follow Spot] Config loaded: {}", file);
            return true;
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("[Follow Spot] Failed to load config, falling back to defaults: {}",
                    exception.toString());
            Config fallback = new Config();
            fallback.sanitize();
            instance = fallback;
            return false;
        }
    }

    /** Reloads the in-memory config from disk. */
    public static boolean reload() {
        return load();
    }

    /**
     * Persists the current in-memory config to disk.
     *
     * @return whether the write succeeded
     */
    public static boolean save() {
        // Serializes instance exactly as it is, so any values set without a sanitize call are
        // persisted unclamped.
        Path file = getFile();
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, GSON.toJson(instance), StandardCharsets.UTF_8);
            LOGGER.info("[Follow Spot] Config saved: {}", file);
            return true;
        } catch (IOException e) {
            LOGGER.error("[Follow Spot] Failed to save config: {}", e.toString());
            return false;
        }
    }

    /**
     * Safety pass that clamps every value into its valid range and falls back to the
     * auto mode for an unknown default mode.
     */
    public void sanitize() {
        // Statement order matters: narrowThreshold must be clamped before it is used as the lower
        // bound for wideThreshold.
        commandPermissionLevel = clampInt(commandPermissionLevel, 0, 4);
        startWarmupTicks = clampInt(startWarmupTicks, 0, 100);
        distance = clampDouble(distance, 0.5, 64.0);
        height = clampDouble(height, -32.0, 64.0);
        topHeight = clampDouble(topHeight, 1.0, 128.0);
        orbitDegreesPerTick = clampDouble(orbitDegreesPerTick, -20.0, 20.0);
        keepOutDistance = clampDouble(keepOutDistance, 0.0, 4.0);
        positionSmoothing = clampDouble(positionSmoothing, 0.01, 1.0);
        rotationSmoothing = clampDouble(rotationSmoothing, 0.01, 1.0);
        maxSpeedPerTick = clampDouble(maxSpeedPerTick, 0.05, 8.0);
        clientPositionSmoothing = clampDouble(clientPositionSmoothing, 0.05, 1.0);
        clientRotationSmoothing = clampDouble(clientRotationSmoothing, 0.05, 1.0);
        clientSnapDistance = clampDouble(clientSnapDistance, 1.0, 64.0);
        maxTargetDistance = clampDouble(maxTargetDistance, 0.0, 100000.0);
        retargetDelayTicks = clampInt(retargetDelayTicks, 0, 1200);
        // 自动切换间隔无上限，负数规范到 0。
        autoSwitchIntervalTicks = Math.max(0, autoSwitchIntervalTicks);
        afkSwitchTicks = Math.max(0, afkSwitchTicks);
        stopWhenNoTargetTicks = clampInt(stopWhenNoTargetTicks, 20, 1000000);
        predictionTicks = clampInt(predictionTicks, 0, 10);
        narrowThreshold = clampDouble(narrowThreshold, 1.0, 20.0);
        // The lower bound follows the already-clamped narrowThreshold, e.g. narrow 25 becomes 20,
        // so wide 10 becomes 21; narrow can be at most 20, so this bound stays below 40.
        wideThreshold = clampDouble(wideThreshold, narrowThreshold + 1.0, 40.0);
        narrowDistance = clampDouble(narrowDistance, 1.0, 32.0);
        normalDistance = clampDouble(normalDistance, 1.0, 48.0);
        wideDistance = clampDouble(wideDistance, 2.0, 64.0);
        frameOffsetDegrees = clampDouble(frameOffsetDegrees, 0.0, 90.0);
        anchorMinDisplacement = clampDouble(anchorMinDisplacement, 0.1, 20.0);
        anchorFollowFactor = clampDouble(anchorFollowFactor, 0.005, 0.5);
        // Stores AUTO's canonical id so the file saves a mode that byId can resolve.
        if (CameraMode.byId(defaultMode) == null) {
            defaultMode = CameraMode.AUTO.id();
        }
    }

    private static int clampInt(int value, int min, int max) {
        // Takes min(max) first, then max(min), e.g. clampInt(7, 0, 4) gives 4 and clampInt(-3, 0,
        // 4) gives 0.
        return Math.max(min, Math.min(max, value));
    }

    private static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}

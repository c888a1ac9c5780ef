/*
 * Registers the /followspot command tree and its /fspot alias, turning chat input into calls on
 * CameraManager, the caller's CameraSession and the shared Config instance. Each handler returns 1
 * when it succeeded and 0 when it reported a failure. Most handlers work on the caller's own
 * session, so a source that is not a player makes getPlayerOrException throw. Config fields are
 * found once by reflection in the static block and then read, parsed, sanitized and saved by the
 * config handlers. The mode set through /followspot mode is stored on CameraManager for every
 * player, and effectiveDefaultMode falls back to it when the caller has no session.
 */
package ElmeTec.followspot.command;

import ElmeTec.followspot.Config;
import ElmeTec.followspot.camera.CameraManager;
import ElmeTec.followspot.camera.CameraMode;
import ElmeTec.followspot.camera.CameraSession;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

/**
 * /followspot (别名 /fspot) 指令栈。
 *
 * <p>子指令：
 * <ul>
 *   <li>start [mode] [target]</li>
 *   <li>stop [player]</li>
 *   <li>status [player]</li>
 *   <li>target [player | random | clear]</li>
 *   <li>mode [id]</li>
 *   <li>reload</li>
 *   <li>config [list | save | &lt;key&gt; [value]]</li>
 * </ul>
 *
 * <p>reload 与 config 至少需要等级 2 的权限门控；等级大于 0 时玩家需为 OP。
 */
public final class CameraCommand {

    /**
     * Suggests every CameraMode id in enum order and ignores what has been typed so far, leaving
     * Brigadier to filter the list.
     */
    private static final SuggestionProvider<CommandSourceStack> MODE_SUGGESTIONS =
            (context, builder) -> {
                for (CameraMode m : CameraMode.values()) builder.suggest(m.id());
                return builder.buildFuture();
            };

    /** 通用镜像 Config 编辑：把所有 public 非静态字段（readme 除外）按字段名暴露为 /followspot config。 */
    private static final Map<String, Field> CONFIG_FIELDS = new LinkedHashMap<>();
    /**
     * Every config key sorted alphabetically; the list and the suggestions use this order, while
     * CONFIG_FIELDS answers lookups by the exact field name.
     */
    private static final List<String> CONFIG_KEYS;
    /**
     * Case-insensitive prefix suggestions over CONFIG_KEYS, built after the key list exists.
     */
    private static final SuggestionProvider<CommandSourceStack> CONFIG_KEY_SUGGESTIONS;
    static {
        List<String> keys = new ArrayList<>();
        // getFields returns only public fields, inherited ones included, so non-public fields of
        // Config can never be edited by command.
        for (Field f : Config.class.getFields()) {
            // Static fields do not belong to the Config instance that f.get(cfg) reads, and readme
            // is kept out by name.
            if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("readme")) continue;
            CONFIG_FIELDS.put(f.getName(), f);
            keys.add(f.getName());
        }
        // Sorting gives a stable listing order, because getFields makes no promise about field
        // order.
        Collections.sort(keys);
        CONFIG_KEYS = Collections.unmodifiableList(keys);
        CONFIG_KEY_SUGGESTIONS = (ctx, builder) -> {
            // Typed text is lowercased so that "MAX" suggests a key such as "maxDistance". The
            // lookup in configGet still needs the exact case.
            String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
            for (String k : CONFIG_KEYS) {
                if (k.toLowerCase(Locale.ROOT).startsWith(remaining)) builder.suggest(k);
            }
            return builder.buildFuture();
        };
    }

    private CameraCommand() {
    }

    /**
     * Both roots get their own copy of the same tree, built with the same base permission level.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, int permission) {
        dispatcher.register(build("followspot", permission));
        dispatcher.register(build("fspot", permission));
    }

    /**
     * The whole tree is gated by level. reload and config use max(level, 2), so they stay gated
     * even when level is 0: with level 0 the root is open to everyone, but those two need level 2
     * and therefore OP.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> build(String root, int level) {
        return Commands.literal(root)
                .requires(src -> hasPermission(src, level))
                .then(Commands.literal("start")
                        .executes(ctx -> start(ctx, null, null))
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .suggests(MODE_SUGGESTIONS)
                                .executes(ctx -> start(ctx, StringArgumentType.getString(ctx, "mode"), null))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .executes(ctx -> start(ctx, StringArgumentType.getString(ctx, "mode"),
                                                EntityArgument.getPlayer(ctx, "target"))))))
                .then(Commands.literal("stop")
                        .executes(ctx -> stop(ctx, null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> stop(ctx, EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("status")
                        .executes(ctx -> status(ctx, null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> status(ctx, EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("target")
                        .executes(CameraCommand::showTarget)
                        .then(Commands.literal("random").executes(CameraCommand::randomTarget))
                        .then(Commands.literal("clear").executes(CameraCommand::clearTarget))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> setTarget(ctx, EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("mode")
                        .executes(CameraCommand::showMode)
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .suggests(MODE_SUGGESTIONS)
                                .executes(ctx -> setMode(ctx, StringArgumentType.getString(ctx, "mode")))))
                .then(Commands.literal("reload")
                        .requires(src -> hasPermission(src, Math.max(level, 2)))
                        .executes(CameraCommand::reload))
                .then(Commands.literal("config")
                        .requires(src -> hasPermission(src, Math.max(level, 2)))
                        .executes(CameraCommand::configList)
                        .then(Commands.literal("list").executes(CameraCommand::configList))
                        .then(Commands.literal("save").executes(CameraCommand::configSave))
                        .then(Commands.argument("key", StringArgumentType.word())
                                .suggests(CONFIG_KEY_SUGGESTIONS)
                                .executes(ctx -> configGet(ctx, StringArgumentType.getString(ctx, "key")))
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .executes(ctx -> configSet(ctx,
                                                StringArgumentType.getString(ctx, "key"),
                                                StringArgumentType.getString(ctx, "value"))))));
    }

    private static boolean hasPermission(CommandSourceStack src, int level) {
        // Level zero or below opens the command to every source. Any positive level, whatever its
        // value, comes down to the single OP check below.
        if (level <= 0) return true;
        if (src.getEntity() instanceof ServerPlayer sp) {
            // The OP check looks the player's profile up in the server's operator list. The level
            // number is not compared at all.
            return sp.level().getServer().getPlayerList().isOp(new NameAndId(sp.getGameProfile()));
        }
        return true; // 非玩家来源（如控制台）
    }

    // ---------------- start / stop / status ----------------

    private static int start(CommandContext<CommandSourceStack> ctx, String modeId, ServerPlayer target)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // Throws a CommandSyntaxException for sources that are not players, such as the console,
        // because a session always belongs to the caller.
        ServerPlayer player = src.getPlayerOrException();

        // A null mode is passed on unchanged to CameraManager.start when no mode argument was
        // given.
        CameraMode mode = null;
        if (modeId != null) {
            mode = CameraMode.byId(modeId);
            if (mode == null) {
                src.sendFailure(Component.translatable("followspot.cmd.unknown_mode",
                        modeId, CameraMode.ids()));
                return 0;
            }
        }
        // Players are compared by UUID, so a player cannot pick themselves as the camera target.
        if (target != null && target.getUUID().equals(player.getUUID())) {
            src.sendFailure(Component.translatable("followspot.cmd.self_target"));
            return 0;
        }
        // CameraManager.start builds the reply text itself, and this method forwards it unchanged.
        Component msg = CameraManager.start(player, mode, target);
        src.sendSuccess(() -> msg, false);
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx, ServerPlayer target) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // With no player argument the caller is used. The explicit form also works from the
        // console.
        ServerPlayer p = target != null ? target : src.getPlayerOrException();
        Component msg = CameraManager.stop(p, true);
        src.sendSuccess(() -> msg, false);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx, ServerPlayer target) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = target != null ? target : src.getPlayerOrException();
        // A null session means the player has no active camera. That still counts as success, with
        // an inactive status line.
        CameraSession s = CameraManager.get(p);
        if (s == null) {
            src.sendSuccess(() -> Component.translatable("followspot.cmd.status_inactive", p.getScoreboardName()), false);
            return 1;
        }
        // 逐行发送会话描述
        for (Component line : s.describe(p)) {
            src.sendSuccess(() -> line, false);
        }
        return 1;
    }

    // ---------------- target ----------------

    private static int showTarget(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // requireSession has already sent the no-session failure, so the method only has to return
        // 0.
        CameraSession s = requireSession(src);
        if (s == null) return 0;
        String targetName = s.targetName();
        // An empty target name means no target is chosen. Otherwise the reply also shows whether
        // the target is locked or chosen automatically.
        Component msg = targetName.isEmpty()
                ? Component.translatable("followspot.cmd.target_none")
                : Component.translatable("followspot.cmd.target_current", targetName,
                Component.translatable(s.targetLocked() ? "followspot.state.locked" : "followspot.state.auto"));
        src.sendSuccess(() -> msg, false);
        return 1;
    }

    private static int setTarget(CommandContext<CommandSourceStack> ctx, ServerPlayer target) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.getPlayerOrException();
        CameraSession s = requireSession(src);
        if (s == null) return 0;
        // Same self-target check as in start, done before the session is asked to change.
        if (target.getUUID().equals(p.getUUID())) {
            src.sendFailure(Component.translatable("followspot.cmd.self_target"));
            return 0;
        }
        // The session decides whether the target is valid using the current Config. When it
        // refuses, the failure names the rejected player.
        if (!s.setTarget(p, target, Config.get())) {
            src.sendFailure(Component.translatable("followspot.cmd.target_invalid", target.getScoreboardName()));
            return 0;
        }
        // After a successful change this method sends no message of its own.
        return 1;
    }

    private static int randomTarget(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        CameraSession s = requireSession(src);
        if (s == null) return 0;
        // The random choice is left to the session. The reply here only confirms that one was
        // requested.
        s.randomizeTarget();
        src.sendSuccess(() -> Component.translatable("followspot.cmd.target_random"), false);
        return 1;
    }

    private static int clearTarget(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.getPlayerOrException();
        CameraSession s = requireSession(src);
        if (s == null) return 0;
        // Unlocking gives target choice back to the session. It needs the player, so
        // getPlayerOrException runs before requireSession.
        s.unlockTarget(p);
        src.sendSuccess(() -> Component.translatable("followspot.cmd.target_cleared"), false);
        return 1;
    }

    // ---------------- mode ----------------

    private static int showMode(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.getPlayerOrException();
        CameraSession s = CameraManager.get(p);
        // Without a session, the reply shows the mode a new session would probably use, from
        // effectiveDefaultMode.
        CameraMode m = s != null ? s.mode() : effectiveDefaultMode();
        src.sendSuccess(() -> Component.translatable("followspot.cmd.mode_current", m.displayName()), false);
        return 1;
    }

    private static int setMode(CommandContext<CommandSourceStack> ctx, String arg) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.getPlayerOrException();
        CameraMode m = CameraMode.byId(arg);
        if (m == null) {
            src.sendFailure(Component.translatable("followspot.cmd.unknown_mode", arg, CameraMode.ids()));
            return 0;
        }
        // The preferred mode is stored on CameraManager for the whole server before the caller's
        // own session is updated, so the choice applies even when the caller has no camera
        // running.
        CameraManager.setPreferredMode(m);
        CameraSession s = CameraManager.get(p);
        // Only the caller's session changes at once. Sessions of other players are not touched
        // here.
        if (s != null) s.setMode(m, p);
        src.sendSuccess(() -> Component.translatable("followspot.cmd.mode_set", m.displayName()), false);
        return 1;
    }

    // ---------------- reload ----------------

    private static int reload(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // On failure Config.reload reports false instead of throwing, and the handler then returns
        // 0.
        if (Config.reload()) {
            Component msg = Component.translatable("followspot.cmd.reload_ok", Config.getFile().getFileName().toString());
            // The second argument true also shows the success to other operators and writes it to
            // the log, unlike the other replies here.
            src.sendSuccess(() -> msg, true);
            return 1;
        }
        src.sendFailure(Component.translatable("followspot.cmd.reload_failed"));
        return 0;
    }

    // ---------------- config（镜像 Config 字段，类型感知 set + 持久化） ----------------

    private static int configList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        Config cfg = Config.get();
        src.sendSuccess(() -> Component.literal("§6=== 追光 Config ==="), false);
        // Keys follow CONFIG_KEYS order. A field that cannot be read is skipped, so the listing
        // may show fewer keys than exist.
        for (String key : CONFIG_KEYS) {
            try {
                Field f = CONFIG_FIELDS.get(key);
                Object v = f.get(cfg);
                src.sendSuccess(() -> Component.literal("§7" + key + " §f= §e" + v), false);
            } catch (IllegalAccessException ignored) {
            }
        }
        src.sendSuccess(() -> Component.literal("§7修改：§f/followspot config <key> <value>"), false);
        return 1;
    }

    private static int configGet(CommandContext<CommandSourceStack> ctx, String key) {
        CommandSourceStack src = ctx.getSource();
        // The key must match the field name exactly, case included. A suggestion accepted as
        // offered always matches.
        Field f = CONFIG_FIELDS.get(key);
        if (f == null) {
            src.sendFailure(Component.literal("§c未知配置项：" + key));
            return 0;
        }
        try {
            Object v = f.get(Config.get());
            src.sendSuccess(() -> Component.literal("§7" + key + " §f= §e" + v), false);
            return 1;
        } catch (IllegalAccessException e) {
            src.sendFailure(Component.literal("§c无法读取：" + key));
            return 0;
        }
    }

    private static int configSet(CommandContext<CommandSourceStack> ctx, String key, String raw) {
        CommandSourceStack src = ctx.getSource();
        Field f = CONFIG_FIELDS.get(key);
        if (f == null) {
            src.sendFailure(Component.literal("§c未知配置项：" + key));
            return 0;
        }
        Config cfg = Config.get();
        try {
            // Parsing is chosen by the field's declared type. Only int, double, boolean and String
            // are accepted, and any other type is refused before anything is written.
            Class<?> t = f.getType();
            // The value argument is greedy and trimmed, so a String field gets everything after
            // the key without the outer spaces.
            String v = raw.trim();
            if (t == int.class) {
                // Integer.parseInt rejects text such as "1.5" or "abc" with NumberFormatException,
                // and that is caught below as a format error.
                f.setInt(cfg, Integer.parseInt(v));
            } else if (t == double.class) {
                f.setDouble(cfg, Double.parseDouble(v));
            } else if (t == boolean.class) {
                // For example "YES" becomes "yes" and sets true, "Off" sets false, and "maybe"
                // matches neither list and throws.
                String lv = v.toLowerCase(Locale.ROOT);
                boolean on = lv.equals("true") || lv.equals("on") || lv.equals("yes") || lv.equals("1");
                if (!on && !List.of("false", "off", "no", "0").contains(lv)) {
                    // Throwing NumberFormatException sends a bad boolean down the same
                    // format-error path as bad numbers.
                    throw new NumberFormatException(raw);
                }
                f.setBoolean(cfg, on);
            } else if (t == String.class) {
                f.set(cfg, v);
            } else {
                src.sendFailure(Component.literal("§c不支持的字段类型：" + t.getSimpleName()));
                return 0;
            }
            cfg.sanitize(); // 单项防呆
            // The field is read back after sanitize, so the reply shows the value that was
            // actually kept. A clamped number shows up as its clamped value.
            final Object actual = f.get(cfg);
            // The new value was already written to the in-memory Config before saving. When saving
            // fails, the reply is a failure, but the change in memory stays.
            if (!Config.save()) {
                src.sendFailure(Component.literal("§c保存失败，请查看日志。"));
                return 0;
            }
            src.sendSuccess(() -> Component.literal("§a[追光]§f 已设置 " + key + " = §e" + actual), false);
            return 1;
        } catch (NumberFormatException e) {
            src.sendFailure(Component.literal("§c值格式错误：" + raw));
            return 0;
        } catch (IllegalAccessException e) {
            src.sendFailure(Component.literal("§c无法访问字段：" + key));
            return 0;
        }
    }

    private static int configSave(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Writes the current in-memory Config as it stands, including changes made by config set
        // or by reload.
        if (Config.save()) {
            src.sendSuccess(() -> Component.literal("§a[追光]§f 配置已保存。"), false);
            return 1;
        }
        src.sendFailure(Component.literal("§c保存失败，请查看日志。"));
        return 0;
    }

    // ---------------- helpers ----------------

    private static CameraSession requireSession(CommandSourceStack src) throws CommandSyntaxException {
        // Shared by the target handlers. It sends the no-session failure itself, so callers only
        // return 0 on null.
        ServerPlayer p = src.getPlayerOrException();
        CameraSession s = CameraManager.get(p);
        if (s == null) {
            src.sendFailure(Component.translatable("followspot.cmd.no_session"));
            return null;
        }
        return s;
    }

    /** 当前服务器默认模式（无会话时展示用；优先 /followspot mode 设置的偏好，再退回配置项）。 */
    private static CameraMode effectiveDefaultMode() {
        // A preference set with /followspot mode takes priority. Without one, the mode comes from
        // the Config default.
        CameraMode pref = CameraManager.preferredMode();
        return pref != null ? pref : Config.get().defaultCameraMode();
    }
}

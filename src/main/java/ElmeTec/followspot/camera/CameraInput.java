/*
 * Owns the key that frees or recaptures the mouse while the follow camera is running. Each client
 * tick drains queued presses and toggles the cursor between released and grabbed. When it releases
 * the cursor it saves the pause-on-focus-loss option and turns it off. restoreMouse, which
 * ClientCamera.reset calls, undoes a pending release.
 */
package ElmeTec.followspot.camera;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * 客户端键位与鼠标释放控制。
 * <p>导演活动且没有界面打开时，按下“释放鼠标”键松开鼠标指针，再次按下恢复视角锁定。
 * {@link #restoreMouse()} 还原 pauseOnLostFocus 与鼠标锁定。
 */
public final class CameraInput {

    /** 切换鼠标释放的按键（默认 F6）。 */
    private static final KeyMapping TOGGLE_MOUSE = new KeyMapping(
            "key.followspot.toggle_mouse", InputConstants.Type.KEYSYM,
            InputConstants.KEY_F6, KeyMapping.Category.MISC);

    /** 鼠标是否处于自由指针模式 */
    private static boolean mouseReleased;

    /** 释放鼠标前的 options.pauseOnLostFocus（用于之后恢复）。 */
    private static boolean previousPauseOnLostFocus;

    private CameraInput() {}

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_MOUSE);
    }

    /** 导演活动时按下键即切换鼠标释放状态 */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Every queued press is consumed, so two presses in one tick toggle twice and cancel out.
        // Presses made while the camera is inactive or a screen is open are discarded rather than
        // deferred.
        while (TOGGLE_MOUSE.consumeClick()) {
            if (!ClientCamera.isActive() || mc.screen != null) {
                // 非导演或已有界面打开时不干预
                continue;
            }
            if (mouseReleased) {
                // 自由指针 -> 重新锁定视角
                mc.mouseHandler.grabMouse();
                mc.options.pauseOnLostFocus = previousPauseOnLostFocus;
                mouseReleased = false;
            } else {
                // 锁定 -> 自由指针
                previousPauseOnLostFocus = mc.options.pauseOnLostFocus;
                mc.options.pauseOnLostFocus = false;
                mc.mouseHandler.releaseMouse();
                mouseReleased = true;
            }
        }
    }

    /** 恢复鼠标到视角锁定状态，并还原 pauseOnLostFocus。 */
    public static void restoreMouse() {
        // The early return keeps a stale saved value from being written back when nothing was
        // released.
        if (!mouseReleased) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        mc.options.pauseOnLostFocus = previousPauseOnLostFocus;
        // The cursor is not grabbed while a screen is open, but the saved option is still restored
        // and the flag is cleared.
        if (mc.screen == null) {
            mc.mouseHandler.grabMouse();
        }
        mouseReleased = false;
    }
}

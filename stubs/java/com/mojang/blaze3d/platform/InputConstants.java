// Stand-in for blaze3d's InputConstants: key types and the GLFW code of F6.
package com.mojang.blaze3d.platform;

public final class InputConstants {

    public static final int KEY_F6 = 295;

    private InputConstants() {
    }

    public enum Type {
        KEYSYM
    }
}

// Stand-in for Minecraft's MouseHandler: whether the game holds the mouse pointer.
package net.minecraft.client;

public class MouseHandler {

    private boolean mouseGrabbed;

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }
}

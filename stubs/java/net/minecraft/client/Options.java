// Stand-in for Minecraft's Options: the one setting used, and the key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {

    public boolean pauseOnLostFocus = true;
    public final List<KeyMapping> keyMappings = new ArrayList<>();
}

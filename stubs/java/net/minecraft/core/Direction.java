// Stand-in for Minecraft's Direction: the four horizontal directions.
package net.minecraft.core;

public enum Direction {
    /**
     * There is no UP or DOWN here, unlike the game's six directions.
     */
    NORTH(0, -1),
    SOUTH(0, 1),
    WEST(-1, 0),
    EAST(1, 0);

    final int stepX;
    final int stepZ;

    Direction(int stepX, int stepZ) {
        this.stepX = stepX;
        this.stepZ = stepZ;
    }
}

// Stand-in for Minecraft's BlockPos: integer block coordinates.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /**
     * Never changes y, unlike Minecraft's, which also moves along UP and DOWN.
     */
    public BlockPos relative(Direction direction, int distance) {
        return new BlockPos(x + direction.stepX * distance, y, z + direction.stepZ * distance);
    }

    public BlockPos above(int distance) {
        return new BlockPos(x, y + distance, z);
    }

    public BlockPos below(int distance) {
        return new BlockPos(x, y - distance, z);
    }
}

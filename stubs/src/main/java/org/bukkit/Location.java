// Stand-in for the Paper API (stubs/), not the real one: only what SKHomes calls.
package org.bukkit;

public class Location implements Cloneable {

    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    /** As in Bukkit, measuring between two worlds throws. */
    public double distance(Location o) {
        // When both worlds are null this check passes and a distance is returned, whereas Bukkit
        // throws for a null world.
        if (o == null || o.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between worlds");
        }
        return Math.sqrt((x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z));
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }
}

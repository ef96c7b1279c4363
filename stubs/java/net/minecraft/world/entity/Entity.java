// Stand-in for Minecraft's Entity: a plain replacement with only the members ElbeLia calls, not the game's code.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Entity {
    private final UUID id;
    private double x;
    private double y;
    private double z;

    protected Entity(UUID id) {
        this.id = id;
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final double getZ() {
        return z;
    }

    /**
     * Always 0 here, unlike the game's actual yaw.
     */
    public float getYRot() {
        return 0.0F;
    }

    public float getXRot() {
        return 0.0F;
    }

    public UUID getUUID() {
        return id;
    }

    /** Stand-in only: where the host puts the player. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}

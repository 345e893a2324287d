// Stand-in for the game's linear interpolation handler.
package net.minecraft.world.entity;

public record LinearInterpolationHandler(Entity entity) implements InterpolationHandler {
    public static InterpolationHandler create(final Entity entity) {
        return new LinearInterpolationHandler(entity);
    }
}

// Stand-in for the game's stepped interpolation handler.
package net.minecraft.world.entity;

public record SteppedInterpolationHandler(Entity entity) implements InterpolationHandler {
    public static InterpolationHandler create(final Entity entity) {
        return new SteppedInterpolationHandler(entity);
    }
}

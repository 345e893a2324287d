// Stand-in for the game's entity movement interpolation: the kind of handler is all that is told.
package net.minecraft.world.entity;

public interface InterpolationHandler {
}

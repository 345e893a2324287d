// Stand-in for the game's living entity: it makes its interpolation handler when created and swings
// a hand. The mod's mixin is woven into this class when the loader stand-in loads it.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final InterpolationHandler interpolation;

    public LivingEntity(final Level level) {
        super(level);
        interpolation = createInterpolationHandler();
    }

    protected InterpolationHandler createInterpolationHandler() {
        return SteppedInterpolationHandler.create(this);
    }

    public InterpolationHandler interpolation() {
        return interpolation;
    }

    /** Starts the swing of the hand; the stand-in keeps no animation, so every swing starts. */
    public boolean swing(final InteractionHand hand, final SwingAnimation animation, final boolean sendToSwingingEntity) {
        return true;
    }
}

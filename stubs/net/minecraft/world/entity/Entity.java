// Stand-in for the game's entity: it lives in a level.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Entity {
    private final Level level;

    public Entity(final Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }
}

// Stand-in for the game's world: only whether it is a client world or the integrated server's.
package net.minecraft.world.level;

public class Level {
    private final boolean clientSide;

    public Level(final boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }
}

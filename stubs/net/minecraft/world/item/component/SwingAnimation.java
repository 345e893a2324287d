// Stand-in for the game's swing animation of an item: the mod passes it on untouched.
package net.minecraft.world.item.component;

public record SwingAnimation(int duration) {
}

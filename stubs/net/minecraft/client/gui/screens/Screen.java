// Stand-in for the game's screen base class: the host sizes a screen and forwards pointer, button,
// wheel and key input to it. Coordinates are in screen pixels; mouse button 0 is the left one.
package net.minecraft.client.gui.screens;

public abstract class Screen {
    protected int width;
    protected int height;

    /** Called by the host when the screen opens and on every resize. */
    public final void init(final int width, final int height) {
        this.width = width;
        this.height = height;
        init();
    }

    protected abstract void init();

    public abstract void mouseMoved(double x, double y);

    public abstract boolean mouseClicked(double x, double y, int button);

    public abstract boolean mouseReleased(double x, double y, int button);

    public abstract boolean mouseDragged(double x, double y, int button);

    public abstract boolean mouseScrolled(double x, double y, double horizontal, double vertical);

    public abstract boolean keyPressed(int key);

    public abstract boolean keyReleased(int key);
}

package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the program. Device shows one at a time: it loads and starts a screen when it is
 * set, then, every frame, passes it the input, ticks it and paints it.
 */
public abstract class Screen {
    /**
     * Drops the keys held over from the screen before, so the press that switched screens does not
     * act again on this one.
     */
    public void load() {
        Device.instance.keys = 0;
    }

    /**
     * Marks the canvas for a full repaint by the next screen.
     */
    public void unload() {
        App.screenValid = false;
    }

    /**
     * Called by Device.setScreen after load, before the screen becomes current.
     */
    public abstract boolean startScreen();

    public abstract void tick();

    public abstract void paint(Graphics graphics);

    public abstract void handleInput();

    /**
     * shown is true when the canvas shows again, and false when it is hidden or the MIDlet is
     * paused.
     */
    public abstract void handlePause(boolean shown);

    /**
     * The program is closing: no sound may outlive it.
     */
    public void exitGame() {
        App.stopMusic();
    }
}

package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The canvas and its frame loop. Each frame passes the input to the current screen, ticks it
 * (not while the host has suspended the program) and paints it.
 */
public final class Device extends Canvas implements Runnable {
    public static Device instance;
    // Keys held, one bit each: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 fire, 0x100 key 2,
    // 0x200 key 8, 0x400 key 4, 0x800 key 6, 0x1000 key 5, 0x2000 left soft, 0x4000 right soft.
    public short keys;
    public boolean suspended;
    public int frameDelay = 50;
    public boolean running;
    private final App midlet;
    private Screen screen;

    public Device(App midlet) {
        this.midlet = midlet;
    }

    /**
     * Unloads the current screen, loads the new one, then starts it. No screen is painted while
     * they change.
     */
    public void setScreen(Screen next) {
        // screen is null while the screens change, so a paint on the event thread draws nothing
        // half-loaded. The old screen unloads before the new one loads and starts.
        Screen old = this.screen;
        this.screen = null;
        if (old != null) {
            old.unload();
        }
        next.load();
        next.startScreen();
        this.screen = next;
    }

    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            // Input is passed even while suspended, so keys still reach a suspended screen.
            this.screen.handleInput();
            if (!this.suspended) {
                this.screen.tick();
            }
            repaint();
            // serviceRepaints waits for the pending paint, so this frame is painted before the
            // next tick.
            serviceRepaints();
            // A frameDelay of 50 gives at most 20 frames a second. A longer frame starts the next
            // one at once, with no catching up.
            long wait = this.frameDelay - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
        // exitGame goes to whichever screen is current when the loop ends.
        this.screen.exitGame();
    }

    protected void paint(Graphics graphics) {
        Screen current = this.screen;
        if (current != null) {
            current.paint(graphics);
        }
    }

    public void hideNotify() {
        if (this.screen != null) {
            this.screen.handlePause(false);
        }
    }

    protected void showNotify() {
        if (this.screen != null) {
            this.screen.handlePause(true);
        }
    }

    protected void keyPressed(int keyCode) {
        this.keys |= keyBits(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Clears every bit of this key, even a bit another held key also sets.
        this.keys &= ~keyBits(keyCode);
    }

    private int keyBits(int keyCode) {
        int bits = 0;
        switch (keyCode) {
            // The soft keys return before getGameAction, so they never carry a direction bit too.
            case -6:
                return 0x2000;
            case -7:
                return 0x4000;
            case KEY_NUM2:
                bits = 0x100;
                break;
            case KEY_NUM8:
                bits = 0x200;
                break;
            case KEY_NUM4:
                bits = 0x400;
                break;
            case KEY_NUM6:
                bits = 0x800;
                break;
            case KEY_NUM5:
                bits = 0x1000;
                break;
            default:
                break;
        }
        // A number key may also map to a game action, such as 2 to UP, and then both bits are set.
        // getGameAction throws IllegalArgumentException for a code that is no key, and then only
        // the number bit is kept.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return bits | 0x1;
                case DOWN:
                    return bits | 0x2;
                case LEFT:
                    return bits | 0x4;
                case RIGHT:
                    return bits | 0x8;
                case FIRE:
                    return bits | 0x10;
                default:
                    return bits;
            }
        } catch (IllegalArgumentException e) {
            return bits;
        }
    }

    /**
     * The program closes: the loop ends after this frame and the MIDlet is destroyed.
     */
    public void exit(boolean unconditional) {
        this.midlet.destroyApp(unconditional);
        this.midlet.notifyDestroyed();
    }

    /**
     * Returns a prefetched player of the resource, or null where the host refuses the type.
     */
    public Player loadSound(String path, String type) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
            if (player != null) {
                // realize and prefetch are done here, so a later start has less to do.
                player.realize();
                player.prefetch();
            }
            return player;
        } catch (IOException e) {
            return null;
        } catch (MediaException e) {
            return null;
        }
    }

    /**
     * Plays a sound from its start, loops times (-1 for ever).
     */
    public static void startSound(Object sound, int loops) {
        if (sound == null) {
            return;
        }
        Player player = (Player) sound;
        try {
            // Stopping first lets a playing sound restart from 0. setLoopCount may not be called
            // on a started player.
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loops);
            player.start();
        } catch (MediaException e) {
        }
    }

    public static void setVolume(Object sound, int level) {
        if (sound == null) {
            return;
        }
        VolumeControl control = (VolumeControl) ((Player) sound).getControl("VolumeControl");
        if (control != null) {
            // VolumeControl levels run from 0 to 100.
            control.setLevel(level);
        }
    }

    /**
     * Returns the image name + ".png", or null when it cannot be had.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(new StringBuffer().append(name).append(".png").toString());
        } catch (IOException e) {
            return null;
        }
    }
}

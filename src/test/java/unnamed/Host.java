package unnamed;

import static org.junit.Assert.assertTrue;

import app.App;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless mode, in this JVM, and presses its keys.
 */
final class Host {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Host() {
    }

    /**
     * Starts the program, as a new run of the phone would (statics that a new VM would not keep
     * are reset).
     */
    static void start() throws InterruptedException {
        Device old = Device.instance;
        App.paused = false;
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "app.App"});
        for (int i = 0; Device.instance == old || !Device.instance.running; i++) {
            wait(i);
        }
        Device.instance.frameDelay = 10;
    }

    /**
     * One step of a wait for a condition: fails after about 10 seconds.
     */
    static void wait(int step) throws InterruptedException {
        assertTrue("timed out", step < 1000);
        Thread.sleep(10);
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(count * Device.instance.frameDelay);
    }

    static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 3);
    }

    static void hold(int keyCode, int count) throws InterruptedException {
        Device.instance.keyPressed(keyCode);
        frames(count);
        Device.instance.keyReleased(keyCode);
        frames(2);
    }

    /**
     * Ends the run and starts a new one.
     */
    static void restart() throws InterruptedException {
        Device.instance.exit(true);
        start();
    }

    /**
     * A player, with its volume control, that keeps its last volume level in record[0] and counts
     * its starts in record[1].
     */
    static Player recorder(final int[] record) {
        return (Player) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class[] {Player.class, VolumeControl.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getControl")) {
                            return proxy;
                        } else if (method.getName().equals("setLevel")) {
                            record[0] = ((Integer) args[0]).intValue();
                        } else if (method.getName().equals("start")) {
                            record[1]++;
                        }
                        Class type = method.getReturnType();
                        return type == long.class ? (Object) Long.valueOf(0) : type == int.class ? (Object) Integer.valueOf(0) : null;
                    }
                });
    }

    static void pauseHost() {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
    }

    /**
     * Brings the running program, or a new run, to the main list of the menu.
     */
    static void toList() throws InterruptedException {
        if (Device.instance == null || !Device.instance.running) {
            start();
        }
        assertTrue("the menu shows", App.menuScreen.gameSprites != null);
        for (int i = 0; GameScreen.menuState != 5; i++) {
            press(GameScreen.menuState == 2 ? LEFT_SOFT : FIRE);
            wait(i);
        }
        if (App.menuScreen.queueSize != App.menuScreen.board[0]) {
            press(RIGHT_SOFT);
        }
        frames(10);
    }

    /**
     * Moves the selection of the list shown to text line item (the item id for ids below 7).
     */
    static void moveTo(int item) throws InterruptedException {
        GameScreen menu = App.menuScreen;
        for (int i = 0; menu.queueSize + menu.fallOffset != item; i++) {
            assertTrue("reaches the item", i < 10);
            press(menu.queueSize + menu.fallOffset < item ? DOWN : UP);
            frames(8);
        }
    }

    static void select(int item) throws InterruptedException {
        moveTo(item);
        press(FIRE);
    }

    /**
     * From the main list, starts a new game and waits for play, closing the popup and hints.
     */
    static GameScreen newGame() throws InterruptedException {
        select(0);
        for (int i = 0; GameScreen.gameState != 8 || App.hintVisible || App.gameScreen.phase != 0; i++) {
            if (App.hintVisible || GameScreen.gameState == 6 && App.gameScreen.popupPhase == 2) {
                press(FIRE);
            }
            wait(i);
        }
        return App.gameScreen;
    }
}

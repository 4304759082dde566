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
    /**
     * Key codes as the Device takes them; PartsTest checks which key bit each one sets.
     */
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
        // Statics outlive a run in this JVM, so the loop below waits for a Device other than the
        // previous run's, not just a running one.
        Device old = Device.instance;
        // A new VM would start unpaused, but this static keeps its value from the run before.
        App.paused = false;
        // The system class loader makes the MIDlet use the same App, Device and GameScreen classes
        // as the tests, so the tests read and write its statics directly.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "app.App"});
        for (int i = 0; Device.instance == old || !Device.instance.running; i++) {
            wait(i);
        }
        // Frame times are set short so the tests run quickly; frames(n) relies on this delay.
        Device.instance.frameDelay = 10;
    }

    /**
     * One step of a wait for a condition: fails after about 10 seconds.
     */
    static void wait(int step) throws InterruptedException {
        // 1000 steps of 10 ms is the 10 second limit.
        assertTrue("timed out", step < 1000);
        Thread.sleep(10);
    }

    static void frames(int count) throws InterruptedException {
        // This sleeps for the frame time and does not count frames; frames(8) is 80 ms with a
        // delay of 10.
        Thread.sleep(count * Device.instance.frameDelay);
    }

    /**
     * Holds the key until the loop has run a whole tick with it (or, where nothing ticks, for a few
     * frames), then lets it go.
     */
    static void press(int keyCode) throws InterruptedException {
        Device.instance.keyPressed(keyCode);
        // Waits for two changes of App.frame. The first change may only end a tick already under
        // way, so the second one proves a whole tick saw the key. Each wait gives up after 5
        // frames, so a paused loop does not hang here.
        for (int change = 0; change < 2; change++) {
            int frame = App.frame;
            for (int i = 0; App.frame == frame && i < 5; i++) {
                frames(1);
            }
        }
        Device.instance.keyReleased(keyCode);
        // Gives the loop time to see the release before another key comes.
        frames(2);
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
        // start() then waits for the new Device that replaces this one.
        Device.instance.exit(true);
        start();
    }

    /**
     * A player, with its volume control, that keeps its last volume level in record[0] and counts
     * its starts in record[1].
     */
    static Player recorder(final int[] record) {
        // getControl returns the proxy itself, so the VolumeControl it hands out reports to the
        // same record as the Player.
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
                        // long and int results get 0 because a null cannot be unboxed to a
                        // primitive; all other calls return null.
                        return type == long.class ? (Object) Long.valueOf(0) : type == int.class ? (Object) Integer.valueOf(0) : null;
                    }
                });
    }

    static void pauseHost() {
        // Pauses the MIDlet the way the host would, not through a key.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
    }

    /**
     * Brings the running program, or a new run, to the main list of the menu.
     */
    static void toList() throws InterruptedException {
        if (Device.instance == null || !Device.instance.running) {
            start();
        }
        // gameSprites is set only while the menu shows.
        if (App.menuScreen.gameSprites == null) {
            // Leaves play through the in-game pause
            untilPlay();
            press(RIGHT_SOFT);
            leave();
        }
        assertTrue("the menu shows", App.menuScreen.gameSprites != null);
        // State 2 is the sound question; LEFT_SOFT answers it and keeps the sound. FIRE skips
        // every other screen until the main list (state 5).
        for (int i = 0; GameScreen.menuState != 5; i++) {
            press(GameScreen.menuState == 2 ? LEFT_SOFT : FIRE);
            wait(i);
        }
        // A queueSize other than board[0] means a sub-list such as the options is shown;
        // RIGHT_SOFT goes back to the main list.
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
        // The selected text line is queueSize plus fallOffset. Ten presses are enough for any
        // list.
        for (int i = 0; menu.queueSize + menu.fallOffset != item; i++) {
            assertTrue("reaches the item", i < 10);
            press(menu.queueSize + menu.fallOffset < item ? DOWN : UP);
            // Eight frames let the arrow catch up with the selection.
            frames(8);
        }
    }

    static void select(int item) throws InterruptedException {
        moveTo(item);
        press(FIRE);
    }

    /**
     * Leaves the paused game for the menu, and waits out the change of screen, which drops the
     * keys pressed meanwhile.
     */
    static void leave() throws InterruptedException {
        press(LEFT_SOFT);
        frames(30);
    }

    /**
     * From the main list, starts a new game and waits for play, closing the popup and hints.
     */
    static GameScreen newGame() throws InterruptedException {
        select(0);
        // State 6 is the start of a level, where the popup shows.
        for (int i = 0; GameScreen.gameState != 6; i++) {
            wait(i);
        }
        return untilPlay();
    }

    /**
     * Waits for play, closing the popup and hints.
     */
    static GameScreen untilPlay() throws InterruptedException {
        // Play has begun only at state 8 with no hint open and the board at rest (phase 0).
        for (int i = 0; GameScreen.gameState != 8 || App.hintVisible || App.gameScreen.phase != 0; i++) {
            if (App.hintVisible || GameScreen.gameState == 6 && App.gameScreen.popupPhase == 2) {
                press(FIRE);
            }
            wait(i);
        }
        return App.gameScreen;
    }

    /**
     * Deals a board on which no two neighbours match (colours 1 to 4) but for three of colour 6 at
     * the bottom right, then sets the cells given as index, value pairs, and puts the cursor on cell
     * index cursor.
     */
    static void deal(GameScreen game, int cursor, int[] cells) throws InterruptedException {
        // The loop is suspended while the board is rewritten, and three frames let a frame already
        // under way end.
        Device.instance.suspended = true;
        frames(3);
        for (int i = 0; i < 225; i++) {
            // The colour is 1 + (column + 2 × row) % 4, so side neighbours differ by 1 and upper
            // and lower ones by 2, and none match. For example, cell 0 is 0x11, cell 1 is 0x12 and
            // cell 15 is 0x13.
            game.board[i] = (byte) (0x10 | 1 + (i % 15 + 2 * (i / 15)) % 4);
        }
        // Cells 222 to 224 are the last three of row 14.
        game.board[222] = 0x16;
        game.board[223] = 0x16;
        game.board[224] = 0x16;
        // cells holds index, value pairs; an odd length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < cells.length; i += 2) {
            game.board[cells[i]] = (byte) cells[i + 1];
        }
        // 15 columns of 15 rows make the 225 cells.
        game.columns = 15;
        game.boardX = 0;
        // For example, cursor 112 (7 × 15 + 7) is column 7, row 7.
        game.playerX = cursor % 15;
        game.playerY = cursor / 15;
        // -1 is the flag the wait below watches: the game sets a group size once it runs again on
        // the new board.
        game.groupSize = -1;
        Device.instance.suspended = false;
        for (int i = 0; game.groupSize == -1; i++) {
            wait(i);
        }
    }

    /**
     * Takes the group under the cursor and waits until the board and the bar have settled.
     */
    static void take(GameScreen game) throws InterruptedException {
        press(FIRE);
        settle(game);
    }

    static void settle(GameScreen game) throws InterruptedException {
        // The board has settled once it is at rest, no floaters move and no goal waits to be
        // shown.
        for (int i = 0; game.phase != 0 || game.floatersActive || game.goalPending; i++) {
            wait(i);
        }
    }

    /**
     * Counts the cells whose masked bits equal value. For example, count(game, 0xff, 0x16) is 3
     * right after deal() with no cells given.
     */
    static int count(GameScreen game, int mask, int value) {
        int count = 0;
        for (int i = 0; i < 225; i++) {
            if ((game.board[i] & mask) == value) {
                count++;
            }
        }
        return count;
    }
}

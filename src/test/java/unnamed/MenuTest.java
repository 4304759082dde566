/*
 * Tests for the menu that drive the running program with Host's key presses and then check statics
 * of App and GameScreen and fields of the menu screen. Each test begins with Host.toList, which
 * starts a run if none is going and brings it to the main list (menuState 5). The program runs in
 * this JVM, so statics carry over from test to test; tests that change soundMode, volume,
 * timedMode, unlockedLevels or the saved game set them back at the end. Every wait polls through
 * Host.wait, which fails after about ten seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.Test;

public class MenuTest {
    /**
     * Polls until the menu reaches the given state, failing through Host.wait on a timeout.
     */
    private static void waitMenuState(int state) throws InterruptedException {
        for (int i = 0; GameScreen.menuState != state; i++) {
            Host.wait(i);
        }
    }

    @Test
    public void soundQuestionKeepsOrTurnsOffSound() throws Exception {
        Host.toList();
        App.soundMode = 1;
        // With soundMode 1, a restart stops at menu state 2. There the left soft key keeps the
        // sound on, and the right one sets soundMode to 0.
        Host.restart();
        waitMenuState(2);
        Host.press(Host.LEFT_SOFT);
        waitMenuState(3);
        assertEquals(1, App.soundMode);
        Host.restart();
        waitMenuState(2);
        Host.press(Host.RIGHT_SOFT);
        waitMenuState(3);
        assertEquals(0, App.soundMode);
        // Setting soundMode back to 1 and then reloading gives 0, so the choice was stored when it
        // was made.
        App.soundMode = 1;
        App.loadSettings();
        assertEquals("saved", 0, App.soundMode);
        // With the sound off, a new run goes straight to state 3 and does not stop at state 2.
        Host.restart();
        Host.frames(5);
        assertEquals("not asked again", 3, GameScreen.menuState);
        App.soundMode = 1;
    }

    @Test
    public void listMovesAndOpens() throws Exception {
        Host.toList();
        GameScreen menu = App.menuScreen;
        Host.moveTo(0);
        // moveTo counts the item as queueSize plus fallOffset, so on the main list fallOffset is
        // the selected item.
        Host.press(Host.UP);
        assertEquals("stops at the top", 0, menu.fallOffset);
        for (int i = 1; i < 8; i++) {
            Host.press(Host.DOWN);
            assertEquals(i, menu.fallOffset);
            // Each item down moves walkerX by 35 pixels, so item 3 sits at 105. Eight frames later
            // scrollPos has caught up with it.
            assertEquals(i * 35, menu.walkerX);
            Host.frames(8);
            assertEquals("the arrow follows", menu.walkerX, menu.scrollPos);
        }
        Host.press(Host.DOWN);
        assertEquals("stops at the bottom", 7, menu.fallOffset);
        Host.select(3);
        Host.frames(2);
        // Once Options is open, the list starts at text line board[10].
        assertEquals("options open", menu.board[10], menu.queueSize);
        assertEquals(4, menu.moveCooldown);
    }

    @Test
    public void optionsChangeAndAreSaved() throws Exception {
        Host.toList();
        GameScreen menu = App.menuScreen;
        App.soundMode = 1;
        App.volume = 10;
        App.timedMode = false;
        Host.select(3);
        // board[10..12] are the text lines of the options. Selecting board[11] cycles soundMode 1,
        // 2, 0, 1, and selecting board[12] steps the volume 10, 50, 100.
        Host.select(menu.board[10]);
        assertTrue(App.timedMode);
        Host.select(menu.board[11]);
        assertEquals("effects", 2, App.soundMode);
        Host.select(menu.board[11]);
        assertEquals("off", 0, App.soundMode);
        Host.select(menu.board[11]);
        assertEquals("music", 1, App.soundMode);
        Host.select(menu.board[12]);
        assertEquals(50, App.volume);
        Host.select(menu.board[12]);
        assertEquals(100, App.volume);
        // The statics are scrambled and then reloaded to show that each change was saved as soon
        // as it was made.
        App.timedMode = false;
        App.volume = 10;
        App.soundMode = 0;
        App.loadSettings();
        assertTrue(App.timedMode);
        assertEquals(100, App.volume);
        assertEquals(1, App.soundMode);
        // The right soft key goes back to the main list with Options (item 3) still selected. The
        // item at board[14] does the same.
        Host.press(Host.RIGHT_SOFT);
        assertEquals("back to the main list", 0, menu.queueSize);
        assertEquals(3, menu.fallOffset);
        Host.select(3);
        Host.select(menu.board[14]);
        assertEquals(0, menu.queueSize);
        // Saving again keeps untimed play for later runs.
        App.timedMode = false;
        App.saveSettings();
    }

    @Test
    public void highScoreShowsAndReturns() throws Exception {
        Host.toList();
        Host.select(4);
        waitMenuState(9);
        // The high score screen shows two lines.
        assertEquals(2, App.lineCount);
        Host.press(Host.RIGHT_SOFT);
        waitMenuState(5);
    }

    @Test
    public void helpScrollsBetweenItsEnds() throws Exception {
        Host.toList();
        GameScreen menu = App.menuScreen;
        Host.select(5);
        waitMenuState(7);
        // The help text is wrapped to the screen width less 5. With a null font and width 0
        // nothing is wrapped, so the wrapped text has more lines.
        String[] lines = App.loadText("/help.txt", App.smallFont, App.screenWidth - 5);
        assertEquals(lines.length, App.lineCount);
        assertTrue("wrapped to the screen", App.lineCount > App.loadText("/help.txt", null, 0).length);
        // This is the lowest scroll offset: viewHeight less lineCount lines of smallFont.posX
        // each.
        int end = App.viewHeight - App.lineCount * App.smallFont.posX;
        // After 150 frames of holding, the scroll has hit its bound in each direction.
        Host.hold(Host.DOWN, 150);
        assertEquals("stops at the end", end, menu.popupX);
        Host.hold(Host.UP, 150);
        assertEquals("stops at the start", 0, menu.popupX);
        Host.press(Host.FIRE);
        waitMenuState(5);
    }

    @Test
    public void aboutScrollsByItself() throws Exception {
        Host.toList();
        GameScreen menu = App.menuScreen;
        Host.select(6);
        waitMenuState(6);
        // The about text scrolls up on its own. The menu returns to state 5 only after the text
        // has passed above the top.
        int start = menu.popupX;
        Host.frames(10);
        assertTrue(menu.popupX < start);
        waitMenuState(5);
        assertTrue(menu.popupX <= -App.lineCount * App.smallFont.posX);
    }

    @Test
    public void picturesStepAndLock() throws Exception {
        Host.toList();
        GameScreen menu = App.menuScreen;
        // With unlockedLevels 2, pictures 0 and 1 load a texture and picture 2 does not. The
        // counter stops at 0 and at 5.
        App.unlockedLevels = 2;
        Host.select(2);
        waitMenuState(10);
        Host.press(Host.LEFT);
        assertEquals("stops at the first", 0, menu.counter);
        Host.frames(2);
        assertNotNull("level 1 is unlocked", menu.bgTexture);
        Host.press(Host.RIGHT);
        Host.frames(2);
        assertEquals(1, menu.counter);
        assertNotNull(menu.bgTexture);
        Host.press(Host.RIGHT);
        Host.frames(2);
        assertEquals(2, menu.counter);
        assertNull("level 3 is locked", menu.bgTexture);
        for (int i = 0; i < 5; i++) {
            Host.press(Host.RIGHT);
        }
        assertEquals("stops at the sixth", 5, menu.counter);
        Host.press(Host.FIRE);
        waitMenuState(5);
        App.unlockedLevels = 0;
    }

    @Test
    public void continueStartsTheSavedGame() throws Exception {
        Host.toList();
        // The saved game is set up before a restart. The new run then selects Continue (item 1),
        // and FIRE loads the saved level, sub-level, score and time.
        App.savedLevel = 3;
        App.savedSubLevel = 2;
        App.savedScore = 1234;
        App.savedTime = 5000;
        App.timedMode = true;
        App.hintsSeen = -1;
        Host.restart();
        Host.toList();
        assertEquals("Continue is selected", 1, App.menuScreen.fallOffset);
        Host.press(Host.FIRE);
        for (int i = 0; GameScreen.gameState != 6; i++) {
            Host.wait(i);
        }
        assertEquals(3, GameScreen.level);
        assertEquals(2, GameScreen.subLevel);
        assertEquals(1234, GameScreen.score);
        assertEquals(5000, App.timeLeft);
        // Resets the saved values and restarts, so the run that later tests use starts from them.
        App.timedMode = false;
        App.savedLevel = 1;
        App.savedSubLevel = 1;
        Host.restart();
    }

    @Test
    public void exitEndsTheProgram() throws Exception {
        Host.toList();
        // Item 7 ends the run, and no music is left playing.
        Host.select(7);
        for (int i = 0; Device.instance.running; i++) {
            Host.wait(i);
        }
        assertNull(App.currentMusic);
    }

    @Test
    public void hostPauseStopsAndResumesMusic() throws Exception {
        Host.toList();
        App.soundMode = 2;
        App.playMusic("/title.mid", -1);
        // pauseHost calls the MIDlet's pauseApp through MIDletBridge. This stops the music and the
        // frame count, and FIRE resumes both with the same track.
        Host.pauseHost();
        assertTrue(App.paused);
        assertNull("music stops", App.currentMusic);
        int frame = App.frame;
        Host.frames(5);
        assertEquals("the menu stands still", frame, App.frame);
        Host.press(Host.FIRE);
        for (int i = 0; App.paused; i++) {
            Host.wait(i);
        }
        assertEquals("/title.mid", App.currentMusic);
        App.soundMode = 1;
    }

    @Test
    public void musicFollowsSoundAndVolume() throws Exception {
        Host.toList();
        GameScreen menu = App.menuScreen;
        App.soundMode = 1;
        App.volume = 10;
        Host.select(3);
        Host.select(menu.board[11]);
        // Effects mode keeps the title music. Off stops it and makes playMusic do nothing, and
        // music mode starts it again, which takes a few frames.
        assertEquals("effects keep the title music", "/title.mid", App.currentMusic);
        assertNotNull(App.musicPlayer);
        Host.select(menu.board[11]);
        assertNull("off stops it", App.currentMusic);
        App.playMusic("/title.mid", -1);
        assertNull("and it is not asked again", App.currentMusic);
        Host.select(menu.board[11]);
        for (int i = 0; App.currentMusic == null; i++) {
            Host.wait(i);
        }
        assertEquals("/title.mid", App.currentMusic);
        int[] record = new int[2];
        // Swaps in a recording player, so the level passed to setLevel by the volume option lands
        // in record[0].
        App.musicPlayer = Host.recorder(record);
        Host.select(menu.board[12]);
        assertEquals("the volume reaches the track", 50, record[0]);
        Host.press(Host.RIGHT_SOFT);
    }
}

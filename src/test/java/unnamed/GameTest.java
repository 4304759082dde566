/*
 * Tests that drive the whole program through Host. Each test reaches a new game, places tiles on
 * the 15x15 board (cell index row * 15 + column, given as cell and value pairs), feeds key presses
 * and frames, and asserts on the static state of GameScreen and App. Tests share that static
 * state: score, level, unlockedLevels, highScore and timedMode. Several tests reset what they
 * change at their end so the next test starts from the defaults.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.Test;

public class GameTest {
    private static GameScreen play(int soundMode) throws InterruptedException {
        Host.toList();
        // All bits set means showHint returns false for every id, so no hint interrupts play.
        App.hintsSeen = -1;
        App.soundMode = soundMode;
        return Host.newGame();
    }

    private static void waitGameState(int state) throws InterruptedException {
        // Has no bound: a state that is never reached hangs the test.
        for (int i = 0; GameScreen.gameState != state; i++) {
            Host.wait(i);
        }
    }

    @Test
    public void cursorMovesAndGroupsFallAndClose() throws Exception {
        GameScreen game = play(1);
        // Places the cursor on the centre cell, (7,7) = 112, and lists no tiles.
        Host.deal(game, 7 * 15 + 7, new int[0]);
        int frame = App.frame;
        Device.instance.keyPressed(Host.RIGHT);
        Host.frames(6);
        Device.instance.keyReleased(Host.RIGHT);
        int ticks = App.frame - frame;
        Host.frames(2);
        // The cursor moves one cell every other tick. After 6 ticks it should be at column 7 + (6
        // + 1) / 2 = 10, within one cell.
        assertTrue("one cell every other tick", Math.abs(game.playerX - 7 - (ticks + 1) / 2) <= 1);
        // Holding for 30 frames would pass the edge, so the cursor must stop at column 14, the
        // last of 15.
        Host.hold(Host.RIGHT, 30);
        assertEquals("stops at the edge", 14, game.playerX);
        Host.hold(Host.DOWN, 30);
        assertEquals(14, game.playerY);
        // A group of three in column 3, rows 12 to 14
        Host.deal(game, 13 * 15 + 3, new int[] {12 * 15 + 3, 0x15, 13 * 15 + 3, 0x15, 14 * 15 + 3, 0x15});
        assertEquals(3, game.groupSize);
        // Bit 8 of rowBits marks column 3. The shifts move rows 12, 13 and 14 into bits 12, 13 and
        // 14, so all three highlighted give 7 << 12 = 0x7000.
        assertEquals("highlighted", 7 << 12, (game.rowBits[12] & 8) << 9 | (game.rowBits[13] & 8) << 10 | (game.rowBits[14] & 8) << 11);
        // With the three tiles below taken, this tile must fall three rows to row 14.
        byte above = game.board[11 * 15 + 3];
        int score = GameScreen.score;
        Host.take(game);
        // Asserts 40 points for a group of three, and one bar step for each tile taken.
        assertEquals(score + 10 * 2 * 2, GameScreen.score);
        assertEquals("the floater fills the bar", 3, game.progress);
        assertEquals("tiles fall", above, game.board[14 * 15 + 3]);
        // After the fall, the top three cells of column 3, rows 0 to 2, are empty.
        assertEquals(0, game.board[2 * 15 + 3]);
        // A lone tile is no group
        Host.deal(game, 7 * 15 + 7, new int[0]);
        assertEquals(0, game.rowBits[7]);
        score = GameScreen.score;
        Host.press(Host.FIRE);
        assertEquals(score, GameScreen.score);
        // Column 0 as one group empties it, and the columns close up
        int[] column = new int[30];
        for (int i = 0; i < 15; i++) {
            column[2 * i] = i * 15;
            column[2 * i + 1] = 0x15;
        }
        Host.deal(game, 0, column);
        // The bottom tile of column 1 must shift into column 0 once column 0 is empty.
        byte right = game.board[14 * 15 + 1];
        Host.take(game);
        assertEquals(14, game.columns);
        assertEquals(7, game.boardX);
        assertEquals(right, game.board[14 * 15]);
        assertEquals(0, game.board[14 * 15 + 14]);
    }

    @Test
    public void bonusesApplyWithTheirSounds() throws Exception {
        GameScreen game = play(2);
        // With soundMode 2 the sampled sounds are requested as audio/amr, and the host refuses
        // that type, so the slot is null until it is replaced.
        assertNull("the host refuses audio/amr", GameScreen.sounds[0]);
        // started[i][1] is compared against how many times sound i should have started.
        int[][] started = new int[6][2];
        for (int i = 0; i < 6; i++) {
            GameScreen.sounds[i] = Host.recorder(started[i]);
        }
        // A group of six puts a bonus on a tile, and its hint shows once
        App.hintsSeen = ~0x7fc;
        // Six tiles in row 7, columns 0 to 5, form one group under the cursor at (0,7).
        Host.deal(game, 7 * 15, new int[] {7 * 15, 0x15, 7 * 15 + 1, 0x15, 7 * 15 + 2, 0x15, 7 * 15 + 3, 0x15, 7 * 15 + 4, 0x15, 7 * 15 + 5, 0x15});
        Host.press(Host.FIRE);
        assertEquals(1, started[1][1]);
        for (int i = 0; !App.hintVisible; i++) {
            Host.wait(i);
        }
        // Exactly one of the 225 cells falls in neither counted class, which is the one tile
        // carrying the bonus.
        assertEquals(1, 225 - Host.count(game, 0xf0, 0x10) - Host.count(game, 0xf0, 0));
        assertTrue((App.hintsSeen & 0x7fc) != 0);
        Host.press(Host.FIRE);
        assertFalse(App.hintVisible);
        Host.settle(game);
        // The bonus is at (7,7), the cursor on its group's other tile at (6,7)
        int cursor = 7 * 15 + 6;
        int progress = game.progress;
        // Tile 0x25 at (7,7) joins the cursor's group, and tile 0x21 sits diagonally at (8,8),
        // inside its 3x3 area.
        Host.deal(game, cursor, new int[] {cursor, 0x15, cursor + 1, 0x25, 8 * 15 + 8, 0x21});
        Host.take(game);
        // The two 3x3 areas, centred on (7,7) and (8,8), overlap in 4 cells: 9 + 9 - 4 = 14
        // cleared.
        assertEquals("a bomb clears 3x3 and sets off the next", 14, Host.count(game, 7, 0));
        assertEquals("the cleared tiles fill the bar", progress + 14, game.progress);
        assertEquals("a group pops", 1, started[0][1]);
        assertEquals("the bomb sounds", 1, started[2][1]);
        Host.deal(game, cursor, new int[] {cursor, 0x15, cursor + 1, 0x55});
        Host.take(game);
        assertEquals("stone", 7, Host.count(game, 8, 8));
        assertEquals(1, started[3][1]);
        // Surrounds the 0x65 tile with seven tiles of colour 6 at its other neighbours.
        Host.deal(game, cursor, new int[] {cursor, 0x15, cursor + 1, 0x65, 6 * 15 + 6, 0x16, 6 * 15 + 7, 0x16, 6 * 15 + 8, 0x16,
            7 * 15 + 8, 0x16, 8 * 15 + 6, 0x16, 8 * 15 + 7, 0x16, 8 * 15 + 8, 0x16});
        Host.take(game);
        assertEquals("recoloured", 3, Host.count(game, 7, 6));
        assertEquals(223, Host.count(game, 0xf8, 0x10));
        assertEquals(1, started[5][1]);
        int tiles = 0;
        // The first 15 cells are listed with value 0, so the top row starts empty. The 0x95 tile
        // must refill it: more than 208 of the 225 cells hold tiles. Up to three deals are
        // allowed.
        for (int attempt = 0; attempt < 3 && tiles <= 208; attempt++) {
            int[] cells = new int[34];
            for (int i = 0; i < 15; i++) {
                cells[2 * i] = i;
            }
            cells[30] = cursor;
            cells[31] = 0x15;
            cells[32] = cursor + 1;
            cells[33] = 0x95;
            Host.deal(game, cursor, cells);
            Host.take(game);
            tiles = 225 - Host.count(game, 7, 0);
        }
        assertTrue("new tiles drop into the top row", tiles > 208);
        assertTrue(started[4][1] > 0);
        Host.deal(game, cursor, new int[] {cursor, 0x15, cursor + 1, 0x35});
        Host.take(game);
        assertEquals("smaller groups", 1, game.lives);
        Host.deal(game, cursor, new int[] {cursor, 0x15, cursor + 1, 0x45});
        Host.take(game);
        assertEquals("larger groups", 3, game.lives);
        // Sets known values so the two bar bonuses give exact results: 20 to 27, then to 24.
        game.lives = 2;
        game.progress = 20;
        Host.deal(game, cursor, new int[] {cursor, 0x15, cursor + 1, 0x75});
        Host.take(game);
        assertEquals("progress up", 27, game.progress);
        Host.deal(game, cursor, new int[] {cursor, 0x15, cursor + 1, 0x85});
        Host.take(game);
        assertEquals("progress down", 24, game.progress);
        int score = GameScreen.score;
        Host.deal(game, cursor, new int[] {cursor, 0x15, cursor + 1, 0xa5});
        Host.take(game);
        // Asserts exactly 110 points for taking the 0xa5 bonus with its group.
        assertEquals(score + 110, GameScreen.score);
    }

    @Test
    public void hintsShowOnceAndAreSaved() throws Exception {
        Host.toList();
        App.hintsSeen = 0;
        // Starts a game from the menu with every hint unseen, so hints 11 to 15 each show once.
        Host.select(0);
        for (int id = 11; id <= 14; id++) {
            for (int i = 0; !App.hintVisible || (App.hintsSeen & 1 << id) == 0; i++) {
                // Fire dismisses the popup that shows in state 6, letting play go on to the next
                // hint.
                if (GameScreen.gameState == 6 && App.gameScreen.popupPhase == 2) {
                    Host.press(Host.FIRE);
                }
                Host.wait(i);
            }
            assertEquals(7, GameScreen.gameState);
            if (id == 14) {
                // The cursor stands on a group of two when play starts
                GameScreen game = App.gameScreen;
                // Puts a group of two under the centre cursor so the hint of play state 8 can
                // show.
                game.board[7 * 15 + 7] = 0x15;
                game.board[7 * 15 + 8] = 0x15;
            }
            Host.press(Host.FIRE);
        }
        for (int i = 0; !App.hintVisible; i++) {
            Host.wait(i);
        }
        assertEquals(8, GameScreen.gameState);
        // 0xf800 holds exactly bits 11 to 15, the five hints shown.
        assertEquals(0xf800, App.hintsSeen);
        Host.press(Host.FIRE);
        assertFalse(App.hintVisible);
        // Clearing the field and reloading proves showHint saved the bits.
        App.hintsSeen = 0;
        App.loadSettings();
        assertEquals("saved", 0xf800, App.hintsSeen);
        Host.toList();
        Host.newGame();
        assertFalse("not shown again", App.hintVisible);
    }

    @Test
    public void winningSubLevelsAndLevels() throws Exception {
        GameScreen game = play(1);
        int cursor = 7 * 15 + 6;
        Host.deal(game, cursor, new int[] {cursor, 0x15, cursor + 1, 0x15});
        int goal = game.goal;
        // Leaves the bar two short, so taking the two-tile group fills it exactly.
        game.progress = goal - 2;
        int score = GameScreen.score;
        Host.press(Host.FIRE);
        waitGameState(9);
        for (int i = 0; GameScreen.subStep < 2; i++) {
            Host.wait(i);
        }
        assertEquals("the board is cleared", 225, Host.count(game, 0xff, 0));
        for (int i = 0; GameScreen.subStep != 3; i++) {
            Host.wait(i);
        }
        Host.press(Host.FIRE);
        waitGameState(6);
        // bits counts the set bits in the low bytes of tileFlags. 51 of 64 remain set after 13 are
        // revealed.
        assertEquals("13 picture tiles are revealed", 64 - 13, bits(game.tileFlags));
        assertEquals(2, GameScreen.subLevel);
        assertTrue("a higher goal", game.goal > goal);
        assertEquals(0, game.progress);
        assertEquals("saved", 2, App.savedSubLevel);
        // The saved score includes the 10 points of the group of two.
        assertEquals(score + 10, App.savedScore);
        // The fifth sub-level completes the level; a level unlocked before stays unlocked
        App.unlockedLevels = 4;
        Host.untilPlay();
        // Sub-level 5 is the last of a level, so this win completes level 1.
        GameScreen.subLevel = 5;
        Host.deal(game, cursor, new int[] {cursor, 0x15, cursor + 1, 0x15});
        game.progress = game.goal;
        Host.press(Host.FIRE);
        for (int i = 0; GameScreen.gameState != 10; i++) {
            if (GameScreen.gameState == 9 && GameScreen.subStep == 3) {
                Host.press(Host.FIRE);
            }
            Host.wait(i);
        }
        for (int i = 0; GameScreen.subStep != 2; i++) {
            Host.wait(i);
        }
        assertEquals("the highest unlocked level", 4, App.unlockedLevels);
        // Without a key press, five frames later the game is still waiting in state 10.
        Host.frames(5);
        assertEquals("fire starts the next level", 10, GameScreen.gameState);
        Host.press(Host.FIRE);
        waitGameState(6);
        assertEquals(2, GameScreen.level);
        assertEquals(1, GameScreen.subLevel);
        assertEquals(2, App.savedLevel);
        App.unlockedLevels = 0;
    }

    @Test
    public void gameOverWhenNoGroupIsLeft() throws Exception {
        GameScreen game = play(1);
        GameScreen.score = 500;
        App.highScore = 100;
        // A vertical pair in column 4, rows 13 and 14, plus three single tiles of different
        // colours in row 14, columns 12 to 14. The pair is the only group dealt.
        Host.deal(game, 13 * 15 + 4, new int[] {13 * 15 + 4, 0x15, 14 * 15 + 4, 0x15, 222, 0x11, 223, 0x12, 224, 0x13});
        Host.press(Host.FIRE);
        waitGameState(100);
        assertEquals(1, App.savedLevel);
        assertEquals(1, App.savedSubLevel);
        assertEquals(0, App.savedScore);
        // 500 + 10 for the pair gives 510, which beats the high score of 100.
        assertEquals("the high score takes the score", 510, App.highScore);
        // The loop waits until the menu has loaded, dismissing the game-over popup whenever it
        // waits for fire.
        for (int i = 0; App.menuScreen.gameSprites == null; i++) {
            if (game.popupPhase == 2) {
                Host.press(Host.FIRE);
            }
            Host.wait(i);
        }
        assertEquals(5, GameScreen.menuState);
        GameScreen.score = 0;
        Host.select(1);
        Host.untilPlay();
        assertEquals("Continue restarts the level", 1, GameScreen.subLevel);
        assertEquals(0, GameScreen.score);
        App.highScore = 0;
    }

    @Test
    public void pausesInPlay() throws Exception {
        GameScreen game = play(1);
        assertEquals("the game's music", "/play.mid", App.currentMusic);
        // The right soft key toggles the in-game pause.
        Host.press(Host.RIGHT_SOFT);
        assertTrue(game.paused);
        int x = game.playerX;
        Host.press(Host.LEFT);
        assertEquals("play stands still", x, game.playerX);
        Host.press(Host.RIGHT_SOFT);
        assertFalse(game.paused);
        Host.deal(game, 0, new int[] {0, 0x15, 1, 0x15});
        Host.take(game);
        // A copy of the board and the score, checked after leaving to the menu and continuing.
        byte[] board = (byte[]) game.board.clone();
        int score = GameScreen.score;
        Host.press(Host.RIGHT_SOFT);
        Host.leave();
        assertTrue("the menu shows", App.menuScreen.gameSprites != null);
        assertEquals("Continue is selected", 1, App.menuScreen.fallOffset);
        Host.press(Host.FIRE);
        for (int i = 0; !"/play.mid".equals(App.currentMusic); i++) {
            Host.wait(i);
        }
        Host.frames(3);
        assertEquals(8, GameScreen.gameState);
        assertEquals(score, GameScreen.score);
        assertTrue("the same board", java.util.Arrays.equals(board, game.board));
        // A host pause must set App.paused, stop the music and ignore play keys until fire resumes
        // the game.
        Host.pauseHost();
        assertTrue(App.paused);
        assertNull(App.currentMusic);
        Host.press(Host.RIGHT);
        assertEquals("play stands still", 0, game.playerX);
        Host.press(Host.FIRE);
        for (int i = 0; App.paused; i++) {
            Host.wait(i);
        }
        assertEquals("/play.mid", App.currentMusic);
    }

    @Test
    public void endingAfterTheSixthLevel() throws Exception {
        GameScreen game = play(1);
        App.unlockedLevels = 0;
        // Level 6, sub-level 5 is the final win, which leads to the ending.
        GameScreen.level = 6;
        GameScreen.subLevel = 5;
        int cursor = 7 * 15 + 6;
        Host.deal(game, cursor, new int[] {cursor, 0x15, cursor + 1, 0x15});
        game.progress = game.goal;
        Host.press(Host.FIRE);
        for (int i = 0; GameScreen.gameState != 10 || GameScreen.subStep != 2; i++) {
            if (GameScreen.gameState == 9 && GameScreen.subStep == 3) {
                Host.press(Host.FIRE);
            }
            Host.wait(i);
        }
        assertEquals("unlocked in Pictures", 6, App.unlockedLevels);
        Host.press(Host.FIRE);
        for (int i = 0; GameScreen.menuState != 8 || App.menuScreen.bgTexture == null; i++) {
            Host.wait(i);
        }
        assertEquals("the saved game starts again", 1, App.savedLevel);
        assertEquals(0, App.savedScore);
        assertEquals(0, GameScreen.endingState);
        Host.press(Host.FIRE);
        assertEquals(1, GameScreen.endingState);
        // popupX is read as the scroll position of the ending text, and it must fall as the text
        // scrolls.
        int y = App.menuScreen.popupX;
        Host.frames(10);
        assertTrue("the text scrolls", App.menuScreen.popupX < y);
        Host.press(Host.FIRE);
        assertEquals(5, GameScreen.menuState);
        App.unlockedLevels = 0;
    }

    @Test
    public void clockRunsInTimedMode() throws Exception {
        Host.toList();
        // Set before play so the new game runs the clock.
        App.timedMode = true;
        GameScreen game = play(1);
        Host.deal(game, 7 * 15 + 6, new int[] {7 * 15 + 6, 0x15, 7 * 15 + 7, 0x15});
        int time = App.timeLeft;
        Host.frames(10);
        assertTrue("the clock advances", App.timeLeft > time);
        // In the pause the clock must not advance.
        Host.press(Host.RIGHT_SOFT);
        time = App.timeLeft;
        Host.frames(10);
        assertEquals("and stops in the pause", time, App.timeLeft);
        Host.press(Host.RIGHT_SOFT);
        game.progress = game.goal;
        Host.press(Host.FIRE);
        for (int i = 0; GameScreen.gameState != 6; i++) {
            if (GameScreen.gameState == 9 && GameScreen.subStep == 3) {
                Host.press(Host.FIRE);
            }
            Host.wait(i);
        }
        // The time is saved as it stands when the next sub-level starts, so it is larger than the
        // time read during the pause.
        assertEquals("saved at the sub-level's start", App.timeLeft, App.savedTime);
        assertTrue(App.savedTime > time);
        App.timedMode = false;
    }

    private static int bits(short[] flags) {
        int count = 0;
        for (int i = 0; i < flags.length; i++) {
            // Only the low byte of each entry is counted. The high bytes are ignored.
            count += Integer.bitCount(flags[i] & 0xff);
        }
        return count;
    }
}

/*
 * Starts a new game, deals a board with three cells of colour 5 joined at the cursor, takes them,
 * and checks that the score rises by 40.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.App;

import org.junit.Test;

public class PlayTest {
    @Test
    public void startsAndPlays() throws Exception {
        Host.toList();
        GameScreen game = Host.newGame();
        int score = GameScreen.score;
        Host.deal(game, 7 * 15 + 7, new int[] {7 * 15 + 7, 0x15, 7 * 15 + 8, 0x15, 6 * 15 + 7, 0x15});
        // Waits until the group under the cursor has been measured as three cells, closing any
        // hints.
        for (int i = 0; game.groupSize != 3 || App.hintVisible; i++) {
            if (App.hintVisible) {
                Host.press(Host.FIRE);
            }
            Host.wait(i);
        }
        Host.press(Host.FIRE);
        assertEquals(score + 40, GameScreen.score);
    }
}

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
        Device.instance.suspended = true;
        Host.frames(3);
        for (int i = 0; i < 225; i++) {
            game.board[i] = (byte) (0x10 | 1 + (i % 15 + 2 * (i / 15)) % 4);
        }
        game.board[7 * 15 + 7] = 0x15;
        game.board[7 * 15 + 8] = 0x15;
        game.board[6 * 15 + 7] = 0x15;
        game.playerX = 7;
        game.playerY = 7;
        game.groupSize = -1;
        int score = GameScreen.score;
        Device.instance.suspended = false;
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

/*
 * Unit tests for Sprite animation, movement and pools, for the wrapping done by App.loadText, and
 * for the key bits of Device. The last two first bring the program up with Host.toList.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.App;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PartsTest {
    @Test
    public void animationsPlayOnceOrLoop() {
        // Each frame lasts two advances, so the frames shown run 4, 4, 5, 5. With a last argument
        // of -1, frames becomes null after one pass; with 0 the sequence starts again at frame 4.
        Sprite once = new Sprite(0, 0, new byte[] {4, 5}, 2, -1);
        Sprite loop = new Sprite(0, 0, new byte[] {4, 5}, 2, 0);
        int[] frames = new int[4];
        for (int i = 0; i < 4; i++) {
            frames[i] = once.frame;
            once.advance();
            loop.advance();
        }
        assertArrayEquals(new int[] {4, 4, 5, 5}, frames);
        assertNull("plays once", once.frames);
        assertEquals("repeats", 4, loop.frame);
    }

    @Test
    public void aMovingSpriteLandsExactly() {
        // Positions are 8-bit fixed point. The sprite stays off its target for 21 advances and
        // lands exactly on it at the 22nd.
        Sprite sprite = new Sprite(3, 5, new byte[] {1}, 1, 0);
        sprite.moveTo(100, 221, 10);
        for (int i = 0; i < 21; i++) {
            assertTrue(sprite.posX != sprite.targetX || sprite.posY != sprite.targetY);
            sprite.advance();
        }
        sprite.advance();
        assertEquals(100 << 8, sprite.posX);
        assertEquals(221 << 8, sprite.posY);
    }

    @Test
    public void poolsSpawnOnIdleSprites() {
        Sprite[] pool = Sprite.createPool(2);
        byte[] once = {1};
        // spawn returns the index of an idle sprite, or -1 when every sprite is busy. After one
        // update the single-frame sprite that plays once has ended and frees slot 0, while the
        // looping sprite in slot 1 stays busy.
        assertEquals(0, Sprite.spawn(pool, -1, 0, 0, once, 1, -1));
        assertEquals(1, Sprite.spawn(pool, -1, 0, 0, new byte[] {1}, 1, 0));
        assertEquals("none idle", -1, Sprite.spawn(pool, -1, 0, 0, once, 1, -1));
        Sprite.updatePool(pool);
        assertEquals("the first has ended", 0, Sprite.spawn(pool, -1, 0, 0, once, 1, -1));
    }

    @Test
    public void textsWrapAtSpaces() throws Exception {
        Host.toList();
        String[] lines = App.loadText("/end.txt", App.bigFont, 72);
        for (int i = 0; i < lines.length; i++) {
            // A line may be wider than 72 pixels only if it has no space to break at.
            assertTrue(App.bigFont.stringWidth(lines[i]) <= 72 || lines[i].indexOf(' ') < 0);
        }
        assertEquals("Well", lines[0]);
        assertEquals("done!", lines[1]);
        assertEquals("", lines[2]);
        // A text that cannot be found gives an empty array.
        assertEquals("a missing text has no lines", 0, App.loadText("/none.txt", null, 0).length);
    }

    @Test
    public void keysSetAndClearTheirBits() throws Exception {
        Host.toList();
        Device device = new Device(null);
        int[] codes = {-1, -2, -3, -4, -5, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM5, -6, -7};
        int[] bits = {0x1, 0x2, 0x4, 0x8, 0x10, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000};
        for (int i = 0; i < codes.length; i++) {
            device.keyPressed(codes[i]);
            assertEquals(bits[i], device.keys & bits[i]);
        }
        device.keyPressed(Canvas.KEY_NUM1);
        // 0x7f1f is the OR of every listed bit, so KEY_NUM1 adds no bit of its own. Releasing each
        // listed key clears all the bits again.
        assertEquals(0x7f1f, device.keys);
        for (int i = 0; i < codes.length; i++) {
            device.keyReleased(codes[i]);
        }
        assertEquals(0, device.keys);
    }
}

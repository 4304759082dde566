package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of parts, a bitmap font (a sheet whose part i is the character 32 + i), or an animation
 * that plays frames of a sheet and may move. A sheet file names its image on the first line, then
 * gives one part a line: x y width height offsetX offsetY, the part's area of the image and where
 * it is drawn from the point it is given.
 */
public final class Sprite {
    public Sprite[] parts;
    // A part's image, drawn at its offset (posX, posY)
    public Image image;
    // Animations: posX and posY are pixels << 8. A sheet: posX is its tallest part, the line height.
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public byte[] frames;
    public int frame;
    public byte value;
    private int speed;
    private int delay;
    private int loop;
    private int index;
    private int timer;

    public Sprite(int frame) {
        this.frame = frame;
    }

    public Sprite(int x, int y) {
        this.posX = this.targetX = x << 8;
        this.posY = this.targetY = y << 8;
    }

    public Sprite(int x, int y, byte[] frames, int delay, int loop) {
        play(x, y, frames, delay, loop);
    }

    /**
     * The six numbers must be integers separated by single spaces. posX ends as the greatest part
     * height, a font's line height. A missing file gives no lines, and then lines[0] throws.
     */
    public Sprite loadSheet(String path) throws IOException {
        String[] lines = App.loadText(path, null, 0);
        Image sheet = Image.createImage(lines[0]);
        this.parts = new Sprite[lines.length - 1];
        int[] values = new int[6];
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            int start = 0;
            for (int n = 0; n < 6; n++) {
                int end = line.indexOf(' ', start);
                if (end < 0) {
                    end = line.length();
                }
                values[n] = Integer.parseInt(line.substring(start, end));
                start = end + 1;
            }
            Sprite part = new Sprite(0);
            // Each part is an image of its own, cut from the sheet. The sheet is not kept.
            part.image = Image.createImage(sheet, values[0], values[1], values[2], values[3], 0);
            part.posX = values[4];
            part.posY = values[5];
            this.parts[i - 1] = part;
            this.posX = Math.max(this.posX, values[3]);
        }
        return this;
    }

    public void dispose() {
        // parts is null afterwards, so the sheet cannot be drawn until it is loaded again.
        for (int i = this.parts.length - 1; i >= 0; i--) {
            this.parts[i].image = null;
        }
        this.parts = null;
    }

    public void drawFrame(Graphics graphics, int frame, int x, int y, int flags) {
        Sprite part = this.parts[frame];
        graphics.drawImage(part.image, x + part.posX, y + part.posY, Graphics.TOP | Graphics.LEFT);
    }

    public int stringWidth(String text) {
        int width = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            // Part widths are summed with no spacing. Every character must be in the sheet, from
            // 32 on.
            width += this.parts[text.charAt(i) - 32].image.getWidth();
        }
        return width;
    }

    /**
     * Anchor bits: 0 left and top, 1 horizontal centre, 2 right edge at x, 16 vertical centre, 32
     * bottom edge at y.
     */
    public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & 1) != 0) {
            // A 40 px string centred at 105 starts at 85.
            x -= stringWidth(text) >> 1;
        } else if ((anchor & 2) != 0) {
            x -= stringWidth(text);
        }
        for (int i = 0; i < text.length(); i++) {
            // Only the vertical bits are passed on, because the whole string is already placed
            // horizontally.
            drawChar(graphics, text.charAt(i), x, y, anchor & 48);
            x += this.parts[text.charAt(i) - 32].image.getWidth();
        }
    }

    public void drawChar(Graphics graphics, char c, int x, int y, int anchor) {
        Sprite part = this.parts[c - 32];
        if ((anchor & 1) != 0) {
            x -= part.image.getWidth() >> 1;
        } else if ((anchor & 2) != 0) {
            x -= part.image.getWidth();
        }
        if ((anchor & 16) != 0) {
            // Vertical placement uses the sheet's line height, not the character's, so all
            // characters of a line share one top.
            y -= this.posX >> 1;
        } else if ((anchor & 32) != 0) {
            y -= this.posX;
        }
        graphics.drawImage(part.image, x + part.posX, y + part.posY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Plays frames from the start at (x, y), standing still. delay is ticks per frame; loop 0
     * repeats for ever, -1 plays once and then sets frames to null.
     */
    public void play(int x, int y, byte[] frames, int delay, int loop) {
        this.posX = this.targetX = x << 8;
        this.posY = this.targetY = y << 8;
        this.speed = 0;
        this.frames = frames;
        this.delay = delay;
        this.loop = loop;
        this.index = 0;
        this.timer = 0;
        // The first frame shows at once, so frames must not be empty. Any loop other than -1
        // repeats.
        this.frame = frames[0];
    }

    /**
     * Moves the sprite speed pixels a tick on each axis until it stands on (x, y).
     */
    public void moveTo(int x, int y, int speed) {
        // The axes move independently: from (0, 0) to (10, 4) at speed 2, y arrives after 2 ticks
        // and x after 5.
        this.targetX = x << 8;
        this.targetY = y << 8;
        this.speed = speed << 8;
    }

    /**
     * With 3 frames and delay 2, each frame shows for 2 ticks. For loop -1, frames turns null on
     * the sixth call. A delay of 0 or 1 changes the frame on every call.
     */
    public void advance() {
        this.posX = App.approach(this.posX, this.targetX, this.speed);
        this.posY = App.approach(this.posY, this.targetY, this.speed);
        if (++this.timer < this.delay) {
            return;
        }
        this.timer = 0;
        if (++this.index == this.frames.length) {
            if (this.loop == -1) {
                this.frames = null;
                return;
            }
            this.index = 0;
        }
        this.frame = this.frames[this.index];
    }

    public static Sprite[] createPool(int size) {
        Sprite[] pool = new Sprite[size];
        for (int i = size - 1; i >= 0; i--) {
            // New sprites have no frames, so the whole pool starts idle.
            pool[i] = new Sprite(0, 0);
        }
        return pool;
    }

    public static void freePool(Sprite[] pool) {
        for (int i = pool.length - 1; i >= 0; i--) {
            // The pool cannot be used after this.
            pool[i] = null;
        }
    }

    /**
     * Plays frames on the sprite at index, or on the first idle one for index -1. Returns the index
     * used, or -1 when none is idle.
     */
    public static int spawn(Sprite[] pool, int index, int x, int y, byte[] frames, int delay, int loop) {
        if (index == -1) {
            for (index = 0; index < pool.length && pool[index].frames != null; index++) {
            }
            if (index == pool.length) {
                return -1;
            }
        }
        // A given index replaces whatever plays there, idle or not.
        pool[index].play(x, y, frames, delay, loop);
        return index;
    }

    public static void updatePool(Sprite[] pool) {
        for (int i = pool.length - 1; i >= 0; i--) {
            if (pool[i].frames != null) {
                pool[i].advance();
            }
        }
    }

    public static void paintPool(Graphics graphics, Sprite[] pool, Sprite sheet) {
        // Sprites are painted in index order, so a higher index is drawn on top. Positions are
        // shifted back from << 8 to pixels.
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].frames != null) {
                sheet.drawFrame(graphics, pool[i].frame, pool[i].posX >> 8, pool[i].posY >> 8, 0);
            }
        }
    }
}

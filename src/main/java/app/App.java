/*
 * Starts the program and holds the state and helpers that every screen shares. startApp loads the
 * saved settings, the text and the two fonts, builds the two GameScreens and the Device canvas,
 * then runs the canvas's frame loop on its own thread. Later calls only bring the running canvas
 * back. Settings are one RMS record that saveSettings and loadSettings write and read field by
 * field in the same order. prepareScreen computes the board origin that setViewport and paintHud
 * depend on. The text helpers turn UTF-8 resources into lines, keep one text page and one hint in
 * static fields for painting, and music runs through a single player.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Device;
import unnamed.GameScreen;
import unnamed.Sprite;

/**
 * The MIDlet: it starts the program, and holds the state and helpers that the screens share.
 */
public final class App extends MIDlet {
    /**
     * Made once in startApp. menuScreen is the first screen the canvas shows.
     */
    public static GameScreen menuScreen;
    public static GameScreen gameScreen;
    public static Sprite bigFont;
    public static Sprite smallFont;
    /**
     * Unwrapped lines of /texts.txt. showHint reads hint id from index 15 + id.
     */
    public static String[] texts;
    // Settings, kept in RMS. soundMode: 0 off, 1 MIDI music, 2 sampled effects.
    public static int soundMode = 1;
    /**
     * Passed to VolumeControl.setLevel, which takes 0 to 100.
     */
    public static int volume = 50;
    public static boolean vibrate;
    public static boolean timedMode;
    public static int highScore;
    /**
     * Defaults until loadSettings finds a saved record.
     */
    public static int savedLevel = 1;
    public static int savedSubLevel = 1;
    public static int savedScore;
    public static int savedTime;
    public static int unlockedLevels;
    // Bit n is set once hint n has been shown
    public static int hintsSeen;
    /**
     * prepareScreen sets the screen size equal to the canvas size, so clip areas 1 and 2 of
     * setViewport cover the same rectangle.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    // Origin of the 210x210 board. The HUD is drawn above it from y = -66, the progress bar below
    // it to y = 225.
    public static int offsetX;
    public static int offsetY;
    /**
     * prepareScreen sets this, and Screen.unload clears it so the next screen repaints everything.
     */
    public static boolean screenValid;
    public static int frame;
    public static boolean paused;
    public static int lineCount;
    /**
     * setTextPage sets these, and closeTextPage zeroes lineCount.
     */
    public static int viewHeight;
    public static boolean hintVisible;
    // Milliseconds played in timed mode, or -1 when the clock is off
    public static int timeLeft = -1;
    public static String currentMusic;
    public static Player musicPlayer;
    /**
     * One generator, shared by random and randomBelow.
     */
    private static final Random RANDOM = new Random();
    private static Sprite pageFont;
    private static String[] pageLines;
    private static int pageWidth;
    /**
     * Wrapped lines of the open hint, or null when no hint is open.
     */
    private static String[] hintLines;

    /**
     * The host may call startApp again on resume. While the loop still runs, only the canvas is
     * shown again, so no state is rebuilt.
     */
    protected void startApp() {
        if (Device.instance != null && Device.instance.running) {
            Display.getDisplay(this).setCurrent(Device.instance);
            return;
        }
        // Settings load first because the screens and sound read them.
        loadSettings();
        texts = loadText("/texts.txt", null, 0);
        // If a font sheet fails to load, the exception is swallowed and that font stays null.
        try {
            bigFont = new Sprite(0).loadSheet("/big.s");
            smallFont = new Sprite(0).loadSheet("/small.s");
        } catch (IOException e) {
        }
        // The order matters. Device.instance must exist before setScreen, because Screen.load
        // clears Device.instance.keys. running must be true before the thread starts, or run exits
        // at once.
        menuScreen = new GameScreen(0);
        gameScreen = new GameScreen();
        Device.instance = new Device(this);
        Device.instance.setFullScreenMode(true);
        Device.instance.setScreen(menuScreen);
        Device.instance.running = true;
        Display.getDisplay(this).setCurrent(Device.instance);
        new Thread(Device.instance).start();
    }

    protected void pauseApp() {
        // Reaches the current screen as handlePause(false) through the canvas's hideNotify.
        Device.instance.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        // Only stops the loop. After its last frame, run calls exitGame on the screen, which stops
        // the music.
        Device.instance.running = false;
    }

    /**
     * Reads record 1 in the exact order saveSettings writes it: nine ints and two booleans, 38
     * bytes. If a read fails, the fields read before it keep their new values and the rest keep
     * their old ones.
     */
    public static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // A fresh store has no record, so every field keeps its default.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                soundMode = in.readInt();
                volume = in.readInt();
                vibrate = in.readBoolean();
                timedMode = in.readBoolean();
                highScore = in.readInt();
                savedLevel = in.readInt();
                savedSubLevel = in.readInt();
                savedScore = in.readInt();
                savedTime = in.readInt();
                unlockedLevels = in.readInt();
                hintsSeen = in.readInt();
            }
            store.closeRecordStore();
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Serialises the same eleven fields in the order loadSettings reads them. Errors are ignored,
     * so the settings then live only in memory.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(soundMode);
            out.writeInt(volume);
            out.writeBoolean(vibrate);
            out.writeBoolean(timedMode);
            out.writeInt(highScore);
            out.writeInt(savedLevel);
            out.writeInt(savedSubLevel);
            out.writeInt(savedScore);
            out.writeInt(savedTime);
            out.writeInt(unlockedLevels);
            out.writeInt(hintsSeen);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // The first save adds the record, which takes id 1 in a new store. Later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Measures the canvas and places the screen and the board in it.
     */
    public static void prepareScreen() {
        canvasWidth = Device.instance.getWidth();
        canvasHeight = Device.instance.getHeight();
        screenWidth = canvasWidth;
        screenHeight = canvasHeight;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // Centres the 210-pixel board. For a 240-pixel width, (240 - 210) >> 1 gives 15.
        offsetX = screenWidth - 210 >> 1;
        // 291 is the 66-pixel HUD plus the 210-pixel board plus the 15-pixel bar. The block is
        // centred, then 66 is added to reach the board. For a height of 320: (320 - 291) >> 1 =
        // 14, plus 66 = 80.
        offsetY = (screenHeight - 291 >> 1) + 66;
        screenValid = true;
    }

    /**
     * Translates to the origin of area origin and clips to area clip: 1 the canvas, 2 the screen,
     * 3 the board.
     */
    public static void setViewport(Graphics graphics, int origin, int clip) {
        // Only origin 3 moves to the board. Any other origin stays at the canvas's top-left.
        int x = origin == 3 ? offsetX : 0;
        int y = origin == 3 ? offsetY : 0;
        // MIDP translate is relative, so the current translation is subtracted first to make the
        // new one absolute.
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
        // Clip rectangles are given in translated coordinates, so -x, -y maps back to the canvas
        // corner. Any clip value other than 1 or 2 clips to the board.
        switch (clip) {
            case 1:
                graphics.setClip(-x, -y, canvasWidth, canvasHeight);
                break;
            case 2:
                graphics.setClip(-x, -y, screenWidth, screenHeight);
                break;
            default:
                graphics.setClip(offsetX - x, offsetY - y, 210, 210);
                break;
        }
    }

    public static int random(int low, int high) {
        // Both bounds are inclusive: random(1, 6) is 1 + nextInt(6), which gives 1 to 6. If high <
        // low, the argument is 0 or negative and nextInt throws IllegalArgumentException.
        return low + randomBelow(high - low + 1);
    }

    public static int randomBelow(int n) {
        return RANDOM.nextInt(n);
    }

    public static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }

    /**
     * Moves value toward target by at most step.
     */
    public static int approach(int value, int target, int step) {
        // Never overshoots. approach(10, 3, 4) gives max(6, 3) = 6, and the next call gives max(2,
        // 3) = 3. Sprite uses it on fixed-point positions shifted by 8.
        return value < target ? Math.min(value + step, target) : Math.max(value - step, target);
    }

    public static int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /**
     * Returns the lines of a text resource, none when it cannot be read. With a font, each line is
     * wrapped at spaces to width.
     */
    public static String[] loadText(String path, Sprite font, int width) {
        // A missing resource gives an empty array, not null.
        InputStream in = App.class.getResourceAsStream(path);
        if (in == null) {
            return new String[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String text;
        try {
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            // The whole file is buffered byte by byte before decoding, so a multi-byte UTF-8
            // character is never split.
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return new String[0];
        }
        Vector lines = new Vector();
        int start = 0;
        // A trailing newline adds no empty last line because the loop stops at the end of the
        // text. A blank line in the middle still gives "".
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Drops a carriage return before the newline, so "a\r\nb" gives "a" and "b", the same
            // as "a\nb".
            String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
            if (font == null) {
                lines.addElement(line);
            } else {
                wrap(line, font, width, lines);
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Cuts at the last space whose prefix fits. With 6-pixel characters and a width of 30, "aa bb
     * cc" (48 pixels) splits into "aa bb" (30 pixels, which fits) and "cc". The space at each cut
     * is dropped.
     */
    private static void wrap(String line, Sprite font, int width, Vector lines) {
        while (font.stringWidth(line) > width) {
            int cut = line.lastIndexOf(' ');
            while (cut > 0 && font.stringWidth(line.substring(0, cut)) > width) {
                cut = line.lastIndexOf(' ', cut - 1);
            }
            // If no prefix fits, the line is cut at the first space, so an overlong first word
            // gets a line of its own. A line with no space is added whole even when it is too
            // wide.
            if (cut <= 0) {
                cut = line.indexOf(' ');
                if (cut < 0) {
                    break;
                }
            }
            lines.addElement(line.substring(0, cut));
            line = line.substring(cut + 1);
        }
        lines.addElement(line);
    }

    /**
     * Holds the page that paintTextPage draws until closeTextPage is called.
     */
    public static void setTextPage(Sprite font, String[] lines, int width, int height) {
        pageFont = font;
        pageLines = lines;
        pageWidth = width;
        lineCount = lines.length;
        viewHeight = height;
    }

    /**
     * Paints the text page on colour at (x, y), its lines centred and scrolled by scrollY.
     */
    public static void paintTextPage(Graphics graphics, int x, int y, int scrollY, int colour) {
        // clipRect intersects with the caller's clip, so the page stays inside both its own box
        // and the viewport.
        graphics.clipRect(x, y, pageWidth, viewHeight);
        graphics.setColor(colour);
        graphics.fillRect(x, y, pageWidth, viewHeight);
        for (int i = 0; i < lineCount; i++) {
            // Each line is centred on the page. The line height is the font sheet's posX, its
            // tallest part. A negative scrollY moves the lines up.
            pageFont.drawString(graphics, pageLines[i], x + (pageWidth >> 1), y + scrollY + i * pageFont.posX, 1);
        }
    }

    public static void closeTextPage() {
        // pageWidth and viewHeight are kept. With lineCount at 0, paintTextPage fills the box but
        // draws no line, so the null font is never used.
        pageFont = null;
        pageLines = null;
        lineCount = 0;
    }

    /**
     * Shows hint id once: returns true when it is now shown, false when it has been seen before.
     */
    public static boolean showHint(int id) {
        // One bit per id in an int, so ids run from 0 to 31.
        if ((hintsSeen & 1 << id) != 0) {
            return false;
        }
        // The hint is marked seen and saved before it opens, so it counts as seen even if the
        // program closes while it is open.
        hintsSeen |= 1 << id;
        saveSettings();
        Vector lines = new Vector();
        // 190 pixels fits inside the 200-pixel box that paintHud draws from x 5.
        wrap(texts[15 + id], smallFont, 190, lines);
        hintLines = new String[lines.size()];
        lines.copyInto(hintLines);
        hintVisible = true;
        return true;
    }

    public static void closeHint() {
        hintVisible = false;
        hintLines = null;
    }

    /**
     * Drawn last on the game screen, at the board's origin: the open hint and, in timed mode, the
     * clock, which runs while the game is played.
     */
    public static void paintHud(Graphics graphics) {
        if (hintVisible) {
            // The box height is the number of lines times the line height, plus 3 pixels above and
            // below. It is centred on y 105, the middle of the board. For three 10-pixel lines:
            // height 36, y = 105 - 18 = 87.
            int height = hintLines.length * smallFont.posX + 6;
            int y = 105 - (height >> 1);
            graphics.setColor(403712);
            graphics.fillRect(5, y, 200, height);
            for (int i = 0; i < hintLines.length; i++) {
                smallFont.drawString(graphics, hintLines[i], 105, y + 3 + i * smallFont.posX, 1);
            }
        }
        if (timeLeft != -1) {
            // The clock adds one frameDelay per painted frame, not the real time elapsed. It runs
            // only in game state 8 and while no pause or hint is showing.
            if (GameScreen.gameState == 8 && !paused && !hintVisible && !gameScreen.paused) {
                timeLeft += Device.instance.frameDelay;
            }
            // Part 6 of the game sheet is a strip of the ten digits. Each digit is a tenth of the
            // strip's width.
            Image digits = gameScreen.gameSprites.parts[6].image;
            int seconds = timeLeft / 1000;
            // Right-aligns mm ss so the seconds end at x 205. For 8-pixel digits: x = 205 - 32 - 2
            // = 171, and the seconds start at 171 + 16 + 2 = 189. y -62 falls inside the HUD,
            // which starts at -66.
            int x = 205 - 4 * digits.getWidth() / 10 - 2;
            // Only two digits are drawn, so 125 minutes shows as 25.
            drawNumber(graphics, seconds / 60, 2, x, -62, digits);
            drawNumber(graphics, seconds % 60, 2, x + 2 * digits.getWidth() / 10 + 2, -62, digits);
        }
    }

    /**
     * Draws value with digits digits, leading zeros included, from a strip of the ten digits.
     */
    public static void drawNumber(Graphics graphics, int value, int digits, int x, int y, Image digitStrip) {
        int width = digitStrip.getWidth() / 10;
        // Draws from the right. The value 7 with two digits draws 7 at i = 1 and 0 at i = 0,
        // giving 07. Digits above the count are dropped.
        for (int i = digits - 1; i >= 0; i--) {
            graphics.drawRegion(digitStrip, value % 10 * width, 0, width, digitStrip.getHeight(), 0, x + i * width, y,
                    Graphics.TOP | Graphics.LEFT);
            value /= 10;
        }
    }

    /**
     * Plays the track while sound is on. A track that is already playing is left alone.
     */
    public static void playMusic(String path, int loops) {
        // Every mode except 0 plays music. Comparing with currentMusic lets a screen call this
        // every frame without restarting the track.
        if (soundMode == 0 || path.equals(currentMusic)) {
            return;
        }
        // The old player is closed first, so only one player is ever open.
        stopMusic();
        // loadSound may return null. setVolume and startSound skip a null player, but currentMusic
        // is still set, so the same path is not tried again until stopMusic.
        musicPlayer = Device.instance.loadSound(path, "audio/midi");
        currentMusic = path;
        Device.setVolume(musicPlayer, volume);
        Device.startSound(musicPlayer, loops);
    }

    public static void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
        }
        // Clearing the path lets the next playMusic with the same track start it again.
        currentMusic = null;
    }
}

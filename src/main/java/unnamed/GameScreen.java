package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {
    /**
     * Play state read by updateGame and paintGame: 0 and 1 wait for the first paint, 2 prepares a
     * level, 3 starts a sub-level, 6 shows its intro popup, 7 offers hints, 8 is play, 9 clears
     * the board after the goal, 10 uncovers the whole picture, and 100 is game over.
     */
    public static byte gameState;
    /**
     * Step counter inside gameState 9, 10 and 100; set to 0 whenever one of those states is
     * entered.
     */
    public static byte subStep;
    /**
     * Set when the player leaves a running game for the menu; unloadAssets and loadAssets then
     * keep the board and pools, startLevel keeps gameState, and the menu's continue item skips
     * reloading saved progress.
     */
    public static boolean resuming;
    public static int spareCount;
    public static int spareFlag;
    // Board cells: low 3 bits colour, bit 3 stone, high nibble tile type or bonus
    public byte[] board;
    /**
     * One 16-bit mask per board row, bit col set per cell; marks the group under the cursor for
     * painting and the cells already visited by floodFill and hasMove.
     */
    public short[] rowBits;
    /**
     * One mask per row of the 8x8 picture grid; a set bit means that picture tile is still
     * covered.
     */
    public short[] tileFlags;
    public int playerX;
    public int playerY;
    public byte moveCooldown;
    /**
     * Minimum group size a pick needs: compared with groupSize and passed to hasMove, set to 2
     * before every removal and at each sub-level start, moved by the 48 and 64 bonuses and clamped
     * to 1..3 in collectGroup.
     */
    public int lives;
    /**
     * Size of the group under the cursor; -1 forces updateGame to recount it.
     */
    public int groupSize;
    public Sprite[] tileSprites;
    /**
     * Indexed by the high nibble of a board cell to pick the animated frame drawn for it; entries
     * 11 to 14 are also drawn directly for stones, the frame at 0,0 over the field, the player
     * cursor and the goal marker. updateGame advances all of them every tick.
     */
    public static final Sprite[] tileTypes = {new Sprite(0, 0), new Sprite(0, 0, new byte[]{1}, 3, 0),
            new Sprite(0, 0, new byte[]{0, 1, 2, 1}, 3, 0), new Sprite(0, 0, new byte[]{3}, 3, 0),
            new Sprite(0, 0, new byte[]{4}, 3, 0), new Sprite(0, 0, new byte[]{5}, 3, 0),
            new Sprite(0, 0, new byte[]{6}, 3, 0), new Sprite(0, 0, new byte[]{7}, 3, 0),
            new Sprite(0, 0, new byte[]{8}, 3, 0), new Sprite(0, 0, new byte[]{9}, 3, 0),
            new Sprite(0, 0, new byte[]{10, 11, 12, 13}, 3, 0), new Sprite(0, 0, new byte[]{4, 5}, 15, 0),
            new Sprite(0, 0, new byte[]{11, 12}, 10, 0), new Sprite(0, 0, new byte[]{41, 42, 43, 42}, 2, 0),
            new Sprite(0, 0, new byte[]{47, 48, 49, 50}, 2, 0)};
    public Sprite gameSprites;
    /**
     * Indexed by addEffect's frames argument and by direct spawns: 0 pops a tile, 1 marks a plain
     * explosion, 2 a stone blast, 3 a new bonus, dropped tile or floater, 4 a landed floater or
     * triggered bonus, 5 a recolour, 6 an uncovered picture tile and 7 a group of six or more.
     */
    public static final byte[][] effectFrames = {{0, 1, 2, 3}, {14, 15, 16, 17}, {19, 20, 21, 22, 22, 22, 22, 23, 24},
            {25, 26, 27}, {28, 29, 30}, {31, 32, 33, 32, 31}, {44, 45, 46, 24}, {51, 52, 53, 54, 55, 24}};
    public Sprite[] effects;
    public Sprite[] floaters;
    public boolean paused;
    public static byte level;
    public static byte subLevel;
    public boolean goalPending;
    public byte tileStyle;
    public static int score;
    public int progress;
    public int goal;
    public Image bgTexture;
    public Image levelImage;
    public Image backBuffer;
    public static int soundIndex;
    /**
     * Players from Device.loadSound, one per soundFiles entry; created only in soundMode 2.
     */
    public static Object[] sounds;
    public static final String[] soundFiles = {"/pop.amr", "/plop.amr", "/boom.amr", "/stone.amr", "/rain.amr", "/color.amr"};
    public String pendingMusic;
    /**
     * Popup phase: 1 sliding in, 2 holding, 3 sliding out; updatePopup returns false once phase 3
     * reaches popupEndX.
     */
    public byte popupPhase;
    public int popupX;
    public int popupEndX;
    public String leftLabel;
    public String rightLabel;
    public int popupTimer;
    /**
     * Frame lists for playAnim, drawn from santaSprite by paintAnim.
     */
    public static final byte[][] animFrames = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8}};
    public Sprite santaSprite;
    public Sprite playerSprite;
    public int currentAnim;
    public int animTimer;
    /**
     * Board animation phase: 0 idle, 1 waiting for removal effects, 2 tiles falling, 3 columns
     * shifting left.
     */
    public byte phase;
    /**
     * In play, the pixel offset of the fall or shift in progress, stepping between 7 and 14; in
     * the menu, the selected item's position in the list.
     */
    public byte fallOffset;
    /**
     * Columns still in use; drops by one each time an empty column is closed.
     */
    public byte columns;
    /**
     * Left edge of the board in pixels; grows by 7 per closed column so the narrower board stays
     * centred in the 210-pixel field.
     */
    public int boardX;
    /**
     * Ticks to wait in phase 1 before tiles fall; addEffect raises it to the run time of the
     * longest effect started.
     */
    public int settleTimer;
    public boolean floatersActive;
    public int reachCount;
    public byte queueSize;
    /**
     * Bonus cells met by floodFill in remove mode, stored as x, y, bonus triples, so 24 bytes hold
     * eight of them.
     */
    public static final byte[] queue = new byte[24];
    /**
     * Four shorts per text slot, with x, y and remaining ticks at offsets 0 to 2.
     */
    private short[] textSlots;
    public String[] texts;
    public int hoverCell;
    public int hoverTimer;
    public int blinkTimer;
    public byte cursorFrame;
    public int walkerX;
    public int walkerY;
    public int walkerDir;
    public int scrollPos;
    public int counter;
    public int rowIndex;
    /**
     * Bit flags asking paintGame to redraw parts; -1 requests everything, and bit 4 makes it draw
     * frames 7 to 9 of gameSprites once.
     */
    public short redrawFlags;
    /**
     * -1 selects menu behaviour in every dispatching method; any other value, including the
     * default 0, selects the game.
     */
    public int mode;
    public static byte menuState;
    public static byte endingState;
    public String menuMusic;
    /**
     * Scroll offset of the tiled menu background, shared by all instances and decremented by
     * paintBackground on each paint.
     */
    public static int bgOffsetX = 0;
    public static int bgOffsetY = 0;

    /**
     * Game-mode constructor: mode keeps its default 0, and a new game starts at 1-1 with zero
     * score.
     */
    public GameScreen() {
        this.pendingMusic = null;
        level = 1;
        subLevel = 1;
        score = 0;
        resuming = false;
    }

    /**
     * Plays a sampled effect only in soundMode 2, the only mode in which loadAssets fills sounds;
     * soundIndex records the last one started.
     */
    private static void playSound(int index, int loops) {
        if (App.soundMode == 2) {
            soundIndex = index;
            Device.startSound(sounds[index], loops);
            Device.setVolume(sounds[index], App.volume);
        }
    }

    /**
     * With shown true only a repaint is requested; otherwise the first call pauses the app, keeps
     * the playing music for handleGameInput to restart, stops it and suspends the device, and
     * repeat calls while paused do nothing.
     */
    public void enterPause(boolean shown) {
        if (shown) {
            App.screenValid = false;
            return;
        }
        if (!App.paused) {
            App.paused = true;
            this.pendingMusic = App.currentMusic;
            App.stopMusic();
            Device.instance.suspended = true;
        }
    }

    /**
     * A fresh start rewinds the frame counter and gameState to 0 so the level is rebuilt, while a
     * resumed game keeps its state and only clears resuming. Always returns true and forces a full
     * repaint.
     */
    public boolean startLevel() {
        this.paused = false;
        if (!resuming) {
            App.frame = 0;
            gameState = 0;
        } else {
            resuming = false;
        }
        if (App.soundMode == 1) {
            App.playMusic("/play.mid", -1);
        }
        App.screenValid = false;
        this.redrawFlags = -1;
        return true;
    }

    public final void restoreSound() {
        App.stopMusic();
    }

    /**
     * Loads six tile sheets, one per colour at index colour - 1, plus the character sheet, game
     * sheet and overlay texture; a failure is swallowed, leaving the fields after the failing load
     * unassigned.
     */
    public void loadAssets() {
        System.gc();
        this.tileSprites = new Sprite[6];
        try {
            for (int i = 0; i < 6; i++) {
                this.tileSprites[i] = new Sprite(0).loadSheet(new StringBuffer().append("/p").append(i + 1).append(".s").toString());
            }
            this.santaSprite = new Sprite(0).loadSheet("/santa.s");
            this.gameSprites = new Sprite(0).loadSheet("/game.s");
            this.bgTexture = Image.createImage("/tr50.png");
        } catch (Exception e) {
        }
        // soundIndex -1 means no effect has played yet.
        if (App.soundMode == 2) {
            soundIndex = -1;
            sounds = new Object[soundFiles.length];
            for (int i = 0; i < soundFiles.length; i++) {
                sounds[i] = Device.instance.loadSound(soundFiles[i], "audio/amr");
            }
        }
        // A fresh game allocates the 225-cell board, 15 row masks, 8 picture-tile masks and the
        // effect and floater pools.
        if (!resuming) {
            this.playerSprite = new Sprite(0, 0);
            this.effects = Sprite.createPool(32);
            this.floaters = Sprite.createPool(16);
            this.board = new byte[225];
            this.rowBits = new short[15];
            this.tileFlags = new short[8];
            allocTexts();
        }
        // Board, bit arrays and texts survive while resuming, matching unloadAssets, which does not
        // free them.
        super.load();
    }

    /**
     * Sheets, texture and sounds are released every time; when resuming, the pools, player sprite,
     * back buffer and level picture are kept along with the board, so the uncovered picture
     * survives the trip to the menu.
     */
    public void unloadAssets() {
        for (int i = 0; i < 6; i++) {
            this.tileSprites[i].dispose();
            this.tileSprites[i] = null;
        }
        this.tileSprites = null;
        this.gameSprites.dispose();
        this.gameSprites = null;
        this.bgTexture = null;
        this.santaSprite.dispose();
        this.santaSprite = null;
        if (sounds != null) {
            for (int i = 0; i < soundFiles.length; i++) {
                sounds[i] = null;
            }
            sounds = null;
        }
        if (!resuming) {
            Sprite.freePool(this.effects);
            this.effects = null;
            Sprite.freePool(this.floaters);
            this.floaters = null;
            this.playerSprite = null;
            this.board = null;
            this.rowBits = null;
            this.tileFlags = null;
            freeTexts();
            this.backBuffer = null;
            this.levelImage = null;
        }
        System.gc();
        super.unload();
    }

    /**
     * Checks input in priority order and returns after the first match: leaving an app pause,
     * closing a hint, the in-game pause menu, and finally opening that menu with 0x4000 during
     * play. Each handled case clears Device.instance.keys so updateGame cannot act on the same
     * press.
     */
    public void handleGameInput() {
        short keys = Device.instance.keys;
        if (App.paused && (keys & 0x1010) != 0) {
            // Music kept by enterPause is restarted only in soundMode 1 and is dropped either way.
            if (this.pendingMusic != null) {
                if (App.soundMode == 1) {
                    App.playMusic(this.pendingMusic, -1);
                }
                this.pendingMusic = null;
            }
            App.screenValid = false;
            this.redrawFlags = -1;
            Device.instance.keys = 0;
            App.paused = false;
            Device.instance.suspended = false;
            return;
        }
        if (App.hintVisible && (keys & 0x1010) != 0) {
            App.closeHint();
            App.screenValid = false;
            this.redrawFlags = -1;
            Device.instance.keys = 0;
            return;
        }
        // In the pause menu 0x4000 resumes play and 0x2000 leaves for the main menu with resuming
        // set and item 1 preselected; any other key is discarded.
        if (this.paused) {
            if ((keys & 0x4000) != 0) {
                App.screenValid = false;
                this.redrawFlags = -1;
                this.paused = false;
            } else if ((keys & 0x2000) != 0) {
                resuming = true;
                App.menuScreen.openMenu(0, 8, 1);
                Device.instance.setScreen(App.menuScreen);
                this.paused = false;
            }
            Device.instance.keys = 0;
            return;
        }
        if (gameState == 8 && (keys & 0x4000) != 0) {
            this.paused = true;
            Device.instance.keys = 0;
        }
    }

    /**
     * Both labels start just off the left and right edges and meet at the field centre 105.
     * Example: widths 60 and 40 give popupX -60 and popupEndX 270; the right label is drawn at 210
     * - popupX, so it enters from 270 and leaves toward -60. A timer of 0 holds the popup until a
     * key.
     */
    private void showPopup(String leftLabel, String rightLabel, int popupTimer) {
        this.leftLabel = leftLabel;
        int leftWidth = App.bigFont.stringWidth(leftLabel);
        int rightWidth;
        if (rightLabel != null) {
            this.rightLabel = rightLabel;
            rightWidth = App.bigFont.stringWidth(rightLabel);
        } else {
            rightWidth = 0;
        }
        this.popupX = -Math.max(leftWidth, rightWidth);
        this.popupEndX = 210 - this.popupX;
        this.popupTimer = popupTimer;
        this.popupPhase = 1;
    }

    /**
     * Advances one tick and returns true while the popup is visible. With a timer the hold lasts
     * that many ticks; with timer 0 it lasts until a key, and only when skippable is true, so
     * state 9 keeps its popup up while clearing and releases it later by passing true.
     */
    private boolean updatePopup(boolean skippable) {
        switch (this.popupPhase) {
            case 1:
                this.popupX = App.approach(this.popupX, 105, 20);
                if (this.popupX == 105) {
                    // Keys held during the slide are dropped so they cannot dismiss a wait-for-key
                    // popup the moment it arrives.
                    if (this.popupTimer == 0) {
                        Device.instance.keys = 0;
                    }
                    this.popupPhase = 2;
                }
                break;
            case 2:
                if (this.popupTimer == 0) {
                    if (skippable && Device.instance.keys != 0) {
                        this.popupPhase = 3;
                    }
                    break;
                }
                if (--this.popupTimer == 0) {
                    this.popupPhase = 3;
                }
                break;
            case 3:
                this.popupX = App.approach(this.popupX, this.popupEndX, 20);
                if (this.popupX == this.popupEndX) {
                    this.rightLabel = null;
                    this.leftLabel = null;
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void paintPopup(Graphics graphics) {
        if (this.leftLabel != null) {
            App.bigFont.drawString(graphics, this.leftLabel, this.popupX, 105, 1 | (this.rightLabel != null ? 32 : 16));
            if (this.rightLabel != null) {
                App.bigFont.drawString(graphics, this.rightLabel, 210 - this.popupX, 105, 1);
            }
        }
    }

    /**
     * Restarts the frames only for a different animation or when none is playing, so idle play can
     * call it every tick without restarting it. A duration of 0 never times out.
     */
    private void playAnim(int anim, int duration) {
        if (anim != this.currentAnim || this.playerSprite.frames == null) {
            this.playerSprite.play(210, 210, animFrames[anim], 3, 0);
            this.currentAnim = anim;
        }
        this.animTimer = duration;
    }

    private void stopAnim() {
        this.playerSprite.frames = null;
        this.currentAnim = -1;
        this.animTimer = 0;
    }

    /**
     * animTimer counts down only from a non-zero value; reaching 0 hides the animation.
     */
    private void updateAnim() {
        if (this.playerSprite.frames != null) {
            this.playerSprite.advance();
        }
        if (this.animTimer != 0 && --this.animTimer == 0) {
            this.playerSprite.frames = null;
        }
    }

    private void paintAnim(Graphics graphics) {
        if (this.playerSprite.frames != null) {
            this.santaSprite.drawFrame(graphics, this.playerSprite.frame, this.playerSprite.posX >> 8, this.playerSprite.posY >> 8, 0);
        }
    }

    /**
     * Acts on the 3x3 cells around (x, y), skipping cells outside the used columns and rows and
     * empty ones. Type 32 clears them, type 80 sets bit 3 to turn them to stone, type 96 gives
     * them a random colour 1..tileStyle, and any other type only plays effect 0. Cells cleared by
     * type 32 go to progress as one floater.
     */
    private void explode(int x, int y, int type) {
        int effect = 1;
        int removed = 0;
        for (int row = y - 1; row <= y + 1; row++) {
            for (int col = x - 1; col <= x + 1; col++) {
                if (col >= 0 && col < this.columns && row >= 0 && row < 15) {
                    int index = row * 15 + col;
                    byte cell = this.board[index];
                    if (cell != 0) {
                        switch (type) {
                            case 32:
                                this.board[index] = 0;
                                // A neighbour holding another type-32 bonus explodes in turn; its
                                // cell is zeroed first, so the chain cannot return to it.
                                if ((cell & ~0xf) == 32) {
                                    explode(col, row, 32);
                                } else {
                                    addEffect(col, row, 0, 2);
                                }
                                removed++;
                                effect = 1;
                                break;
                            case 80:
                                if (cell != 0) {
                                    this.board[index] |= 8;
                                }
                                effect = 2;
                                break;
                            case 96:
                                if (cell != 0) {
                                    // 0xf8 keeps bit 3 and the high nibble, so a stone or bonus
                                    // keeps its kind while only its colour changes.
                                    this.board[index] = (byte) (this.board[index] & 0xf8 | App.random(1, this.tileStyle));
                                    addEffect(col, row, 5, 2);
                                }
                                effect = -1;
                                break;
                            default:
                                addEffect(col, row, 0, 1);
                                break;
                        }
                    }
                }
            }
        }
        // effect starts at 1 and the last matching cell's case sets it; type 96 sets -1 to skip
        // the centre effect.
        if (effect != -1) {
            addEffect(x, y, effect, 2);
        }
        if (removed != 0) {
            addFloater(x, y, removed);
        }
    }

    /**
     * Applies the bonus from a cell's high nibble after floodFill removed the cell, then plays
     * effect 4 there. -128 and 112 send floaters of -5 and +5 progress, -112 drops new plain tiles
     * into empty top-row cells with chance 1 in tileStyle each, -96 adds 100 to score, 48 and 64
     * lower and raise lives, and 32, 80 and 96 call explode.
     */
    private void triggerBonus(int x, int y, int type) {
        switch (type) {
            case -128:
                addFloater(x, y, -5);
                break;
            case -112:
                for (int col = 0; col < this.columns; col++) {
                    if (this.board[col] == 0 && App.randomBelow(this.tileStyle) == 0) {
                        this.board[col] = (byte) (0x10 | App.random(1, this.tileStyle));
                        Sprite.spawn(this.effects, -1, this.boardX + col * 14 + 7, 7, effectFrames[3], 2, -1);
                    }
                }
                playSound(4, 1);
                break;
            case -96:
                score += 100;
                this.redrawFlags |= 1;
                break;
            case 32:
                explode(x, y, 32);
                playSound(2, 1);
                break;
            case 48:
                this.lives--;
                break;
            case 64:
                this.lives++;
                break;
            case 80:
                explode(x, y, 80);
                playSound(3, 1);
                break;
            case 96:
                explode(x, y, 96);
                playSound(5, 1);
                break;
            case 112:
                addFloater(x, y, 5);
                break;
            default:
                break;
        }
        addEffect(x, y, 4, 2);
    }

    /**
     * Fills every cell with a plain tile, high nibble 1, of random colour 1..colors, then restores
     * all 15 columns at the left edge and the idle phase.
     */
    private void fillBoard(int colors) {
        this.hoverCell = -1;
        for (int index = this.board.length - 1; index >= 0; index--) {
            int color = App.random(1, colors);
            this.board[index] = (byte) (color | 0x10);
        }
        this.boardX = 0;
        this.columns = 15;
        this.phase = 0;
    }

    /**
     * Starts a floater at the cell centre that flies to the progress bar and adds amount when it
     * lands. Its target x is the midpoint of old and new progress on the 196-pixel bar starting at
     * 8: progress 40 and amount 10 give (40 + 50) / 2 = 45, 45 * 196 / 225 = 39, so x 47.
     */
    private void addFloater(int x, int y, int amount) {
        int target = App.clamp(this.progress + amount, 0, 225);
        int targetX = 8 + (this.progress + target >> 1) * 196 / 225;
        int index = Sprite.spawn(this.floaters, -1, this.boardX + x * 14 + 7, y * 14 + 7, effectFrames[3], 2, 0);
        if (index != -1) {
            this.floaters[index].moveTo(targetX, 221, 10);
            this.floaters[index].value = (byte) amount;
            this.floatersActive = true;
        }
    }

    /**
     * Applies each floater's value once on arrival and replays it as the landing effect;
     * goalPending is set when the last active floater ends, so updateGame judges the goal and
     * remaining moves only after all progress has arrived.
     */
    private void updateFloaters() {
        boolean wasActive = this.floatersActive;
        Sprite.updatePool(this.floaters);
        this.floatersActive = false;
        for (int index = this.floaters.length - 1; index >= 0; index--) {
            Sprite floater = this.floaters[index];
            if (floater.frames != null) {
                this.floatersActive = true;
                if (floater.value != 0 && floater.posX == floater.targetX && floater.posY == floater.targetY) {
                    this.progress = App.clamp(this.progress + floater.value, 0, 225);
                    this.redrawFlags |= 2;
                    floater.play(floater.posX >> 8, floater.posY >> 8, effectFrames[4], 2, -1);
                    floater.value = 0;
                }
            }
        }
        if (wasActive && !this.floatersActive) {
            this.goalPending = true;
        }
    }

    /**
     * Places the effect at the cell centre, cells being 14 pixels. settleTimer becomes at least
     * the effect's run time: effect 2 has 9 frames, so with delay 2 it holds the fall for 18
     * ticks.
     */
    private void addEffect(int x, int y, int frames, int delay) {
        Sprite.spawn(this.effects, -1, this.boardX + x * 14 + 7, y * 14 + 7, effectFrames[frames], delay, -1);
        this.settleTimer = Math.max(this.settleTimer, effectFrames[frames].length * delay);
    }

    /**
     * Recursive four-way fill over cells whose low nibble equals color; a stone has bit 3 set, so
     * it never matches. Mode 1 marks and counts each cell once in rowBits; mode 2 zeroes each
     * cell, which stops revisits, queues bonus cells and pops plain ones.
     */
    private void floodFill(byte color, int x, int y, int fillMode, int pass) {
        int index = y * 15 + x;
        if ((this.board[index] & 0xf) != color) {
            return;
        }
        switch (fillMode) {
            case 1:
                if (isBitSet(this.rowBits, x, y)) {
                    return;
                }
                setBit(this.rowBits, x, y);
                this.reachCount++;
                break;
            case 2: {
                // ~7 keeps bit 3 and the high nibble; bit 3 is clear on any matched cell, so only
                // the tile kind remains and 16 means a plain tile.
                byte bonus = (byte) (this.board[index] & ~7);
                if (bonus != 16) {
                    queue[this.queueSize++] = (byte) x;
                    queue[this.queueSize++] = (byte) y;
                    queue[this.queueSize++] = bonus;
                } else {
                    addEffect(x, y, 0, 1);
                }
                this.board[index] = 0;
                break;
            }
            default:
                break;
        }
        // Neighbours are tried on the full 15x15 grid; closed columns hold only empty cells, which
        // stop the fill.
        if (x > 0) {
            floodFill(color, x - 1, y, fillMode, pass);
        }
        if (x < 14) {
            floodFill(color, x + 1, y, fillMode, pass);
        }
        if (y > 0) {
            floodFill(color, x, y - 1, fillMode, pass);
        }
        if (y < 14) {
            floodFill(color, x, y + 1, fillMode, pass);
        }
    }

    /**
     * Counts or removes the group containing (x, y), returning its size in mode 1; mode 2 returns
     * 0. Empty and stone cells change nothing. Pass 0 clears the visited marks first; pass 1, used
     * by hasMove, keeps them so each group is measured once per scan.
     */
    private int collectGroup(int x, int y, int fillMode, int pass) {
        this.reachCount = 0;
        byte cell = this.board[y * 15 + x];
        byte color = (byte) (cell & 7);
        boolean remove = false;
        switch (fillMode) {
            case 1:
                if (pass == 0) {
                    clearAllBits(this.rowBits);
                }
                break;
            case 2:
                remove = true;
                this.settleTimer = 4;
                break;
            default:
                break;
        }
        if (color != 0 && (cell & 8) == 0) {
            this.queueSize = 0;
            floodFill(color, x, y, fillMode, pass);
            // Bonuses fire only after the fill ends, so explosions see the board without the
            // removed group.
            for (int i = 0; i < this.queueSize; i += 3) {
                triggerBonus(queue[i], queue[i + 1], queue[i + 2]);
            }
            // Bonuses may have moved lives; it is held within 1..3 here.
            this.lives = App.clamp(this.lives, 1, 3);
            // A removal starts the animation: phase 1 waits settleTimer ticks for the pops, then
            // tiles fall from a 7-pixel offset.
            if (remove) {
                this.fallOffset = 7;
                this.phase = 1;
            }
        }
        return this.reachCount;
    }

    /**
     * True if some group has at least minSize cells. The marks from each count are kept, so cells
     * of an already measured group are skipped.
     */
    private boolean hasMove(int minSize) {
        clearAllBits(this.rowBits);
        int index = 0;
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 15; col++) {
                if (this.board[index++] != 0 && !isBitSet(this.rowBits, col, row) && collectGroup(col, row, 1, 1) >= minSize) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Once falling has settled, a column is empty when its bottom cell, index 210 + col, is empty;
     * returns true if any used column is.
     */
    private boolean hasEmptyColumn() {
        int index = 210 + (this.columns - 1);
        for (int col = this.columns; col != 0; col--) {
            if (this.board[index--] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the settled board one 14-pixel cell at a time; cells marked in rowBits, the selectable
     * group, shift left by App.frame & 1 so they jitter, and stones use the stone frame instead of
     * their colour sheet. The idle cursor chosen by updateHover is drawn on hoverCell, jittering
     * too if marked, and shows frame 39 on about one paint in 30.
     */
    private void paintBoard(Graphics graphics, int x, int y) {
        int index = 0;
        for (int row = 0; row < 15; row++) {
            short bits = this.rowBits[row];
            int drawX = x;
            for (int col = 0; col < 15; col++) {
                byte cell = this.board[index];
                if (cell != 0) {
                    if ((bits & 1 << col) != 0) {
                        this.tileSprites[(cell & 7) - 1].drawFrame(graphics, tileTypes[cell >> 4 & 0xf].frame, drawX - (App.frame & 1), y, 0);
                    } else if ((cell & 8) == 0) {
                        this.tileSprites[(cell & 7) - 1].drawFrame(graphics, tileTypes[cell >> 4 & 0xf].frame, drawX, y, 0);
                    } else {
                        this.gameSprites.drawFrame(graphics, tileTypes[11].frame, drawX, y, 0);
                    }
                }
                index++;
                drawX += 14;
            }
            y += 14;
        }
        if (this.hoverCell != -1) {
            int col = this.hoverCell % 15;
            int row = this.hoverCell / 15;
            if (isBitSet(this.rowBits, col, row)) {
                this.gameSprites.drawFrame(graphics, App.randomBelow(30) == 0 ? 39 : this.cursorFrame, this.boardX + col * 14 - (App.frame & 1), row * 14, 0);
                return;
            }
            this.gameSprites.drawFrame(graphics, App.randomBelow(30) == 0 ? 39 : this.cursorFrame, this.boardX + col * 14, row * 14, 0);
        }
    }

    /**
     * Draws each column from the bottom up; from the first cell with an empty cell below, that
     * cell and all above it are drawn fallOffset pixels lower, and at offset 14 each is moved down
     * one row in the board. Bottom-up order moves a cell into the gap before the cell above it is
     * reached.
     */
    private void paintFalling(Graphics graphics, int x, int y) {
        boolean moving = false;
        int index = 210;
        for (int col = 0; col < 15; col++) {
            int drawY = y + 196;
            byte offset = 0;
            for (int row = 14; row >= 0; row--) {
                byte cell = this.board[index];
                if (cell != 0) {
                    if (row < 14 && this.board[index + 15] == 0) {
                        offset = this.fallOffset;
                    }
                    if ((cell & 8) == 0) {
                        this.tileSprites[(cell & 7) - 1].drawFrame(graphics, tileTypes[cell >> 4 & 0xf].frame, x, drawY + offset, 0);
                    } else {
                        this.gameSprites.drawFrame(graphics, tileTypes[11].frame, x, drawY + offset, 0);
                    }
                    if (offset == 14) {
                        this.board[index + 15] = cell;
                        this.board[index] = 0;
                    }
                }
                drawY -= 14;
                index -= 15;
            }
            if (offset != 0) {
                moving = true;
            }
            // The inner loop leaves index at col - 15; adding 226 gives 210 + col + 1, the bottom
            // cell of the next column.
            index += 226;
            x += 14;
        }
        // While a hint is shown the offset and phase stay frozen.
        if (App.hintVisible) {
            return;
        }
        // Each row of fall takes two paints: offset 7, then 14, which commits the move and goes
        // back to 7. Once nothing falls, an empty column starts the shift phase, otherwise the
        // board is idle.
        if (moving) {
            if (this.fallOffset == 14) {
                this.fallOffset = 7;
                return;
            }
            if ((this.fallOffset += 7) >= 14) {
                this.fallOffset = 14;
                return;
            }
        } else {
            if (hasEmptyColumn()) {
                this.phase = 3;
                return;
            }
            this.phase = 0;
        }
    }

    /**
     * Columns to the right of an empty column are drawn fallOffset pixels to the left, and at
     * offset 14 their cells move one column left in the board. The caller adds fallOffset / 2 to
     * x, so the whole board also slides right by half the gap as it closes.
     */
    private void paintShifting(Graphics graphics, int x, int y) {
        int index = 210;
        int shift = 0;
        for (int col = 0; col < 15; col++) {
            boolean empty = true;
            int drawY = y + 196;
            for (int row = 14; row >= 0; row--) {
                byte cell = this.board[index];
                if (cell != 0) {
                    if ((cell & 8) == 0) {
                        this.tileSprites[(cell & 7) - 1].drawFrame(graphics, tileTypes[cell >> 4 & 0xf].frame, x + shift, drawY, 0);
                    } else {
                        this.gameSprites.drawFrame(graphics, tileTypes[11].frame, x + shift, drawY, 0);
                    }
                    if (shift == -14) {
                        this.board[index - 1] = cell;
                        this.board[index] = 0;
                    }
                    empty = false;
                }
                drawY -= 14;
                index -= 15;
            }
            index += 226;
            x += 14;
            if (empty) {
                shift = -this.fallOffset;
            }
        }
        if (App.hintVisible) {
            return;
        }
        if (this.fallOffset != 14) {
            if ((this.fallOffset += 7) >= 14) {
                this.fallOffset = 14;
                return;
            }
        } else {
            this.columns--;
            this.boardX += 7;
            if (hasEmptyColumn()) {
                this.fallOffset = 7;
                return;
            }
            this.phase = 0;
        }
    }

    /**
     * Runs from paintGame, so the removal animation advances with painting: phase 1 counts
     * settleTimer down to start the fall, and the falling and shifting painters set the next phase
     * themselves.
     */
    private void paintField(Graphics graphics, int x, int y) {
        if (this.phase == 1 && --this.settleTimer == 0) {
            this.phase = 2;
        }
        switch (this.phase) {
            case 0:
            case 1:
                paintBoard(graphics, x, y);
                break;
            case 2:
                paintFalling(graphics, x, y);
                break;
            case 3:
                paintShifting(graphics, x + (this.fallOffset >> 1), y);
                break;
            default:
                break;
        }
        updateHover();
    }

    private static void setAllBits(short[] bits) {
        for (int index = bits.length - 1; index >= 0; index--) {
            bits[index] = -1;
        }
    }

    /**
     * x is the bit within row mask y; rows here have at most 15 columns, which fit a short.
     */
    private static void setBit(short[] bits, int x, int y) {
        bits[y] |= 1 << x;
    }

    private static void clearAllBits(short[] bits) {
        for (int index = bits.length - 1; index >= 0; index--) {
            bits[index] = 0;
        }
    }

    private static void clearBit(short[] bits, int x, int y) {
        bits[y] &= ~(1 << x);
    }

    private static boolean isBitSet(short[] bits, int x, int y) {
        return (bits[y] & 1 << x) != 0;
    }

    /**
     * Tries up to five random cells in the used columns and turns the first plain tile found into
     * a bonus; if all miss, nothing happens. The roll 1..100 gives -96 for 30, 112 or -128 for 20,
     * 48 or 64 for 15, 32, -112 and 96 for 10 each and 80 for 5 of the hundred values.
     */
    private void addRandomBonus() {
        for (int attempt = 0; attempt < 5; attempt++) {
            int col = App.randomBelow(this.columns);
            int row = App.randomBelow(15);
            int index = row * 15 + col;
            if ((this.board[index] & ~0xf) == 16) {
                // Every bonus value has a zero low nibble, so or-ing it in after clearing the kind
                // keeps the colour and the cell stays selectable.
                this.board[index] &= 0xf;
                int bonus;
                int roll = App.random(1, 100);
                if (roll <= 30) {
                    bonus = -96;
                } else if (roll <= 50) {
                    bonus = App.randomBelow(2) == 0 ? 112 : -128;
                } else if (roll <= 65) {
                    bonus = App.randomBelow(2) == 0 ? 48 : 64;
                } else if (roll <= 75) {
                    bonus = 32;
                } else if (roll <= 85) {
                    bonus = -112;
                } else if (roll <= 95) {
                    bonus = 96;
                } else {
                    bonus = 80;
                }
                this.board[index] |= bonus;
                addEffect(col, row, 3, 3);
                App.showHint(bonus >> 4 & 0xf);
                return;
            }
        }
    }

    private void allocTexts() {
        this.textSlots = new short[20];
        this.texts = new String[5];
    }

    private void freeTexts() {
        this.textSlots = null;
        for (int i = 4; i >= 0; i--) {
            this.texts[i] = null;
        }
        this.texts = null;
    }

    /**
     * Takes the highest free slot of five and returns it, or -1 with nothing stored when all are
     * busy. Align 1 centres on (x, y), 2 centres on the screen in field coordinates, and 3 treats
     * (x, y) as an offset from the centre of the cursor cell.
     */
    private int addText(int x, int y, String text, int duration, int align) {
        int slot;
        for (slot = 4; slot >= 0 && this.texts[slot] != null; slot--) {
        }
        if (slot >= 0) {
            int width = App.bigFont.stringWidth(text);
            switch (align) {
                case 1:
                    x -= width >> 1;
                    y -= App.bigFont.posX >> 1;
                    break;
                case 2:
                    x = -App.offsetX + (App.screenWidth - width >> 1);
                    y = -App.offsetY + (App.screenHeight - App.bigFont.posX >> 1);
                    break;
                case 3:
                    x += this.boardX + this.playerX * 14 + 7 - (width >> 1);
                    y += this.playerY * 14 + 7 - (App.bigFont.posX >> 1);
                    break;
                default:
                    break;
            }
            this.textSlots[slot << 2] = (short) x;
            this.textSlots[(slot << 2) + 1] = (short) y;
            this.textSlots[(slot << 2) + 2] = (short) duration;
            this.texts[slot] = text;
        }
        return slot;
    }

    /**
     * The post-decrement test drops a text after duration + 1 ticks; until then it rises one pixel
     * per tick, so scoreGroup's 10-tick score shows for 11 ticks.
     */
    private void updateTexts() {
        int slot = 4;
        int base = 16;
        while (slot >= 0) {
            if (this.texts[slot] != null) {
                if (this.textSlots[base + 2]-- == 0) {
                    this.texts[slot] = null;
                } else {
                    this.textSlots[base + 1]--;
                }
            }
            slot--;
            base -= 4;
        }
    }

    private void paintTexts(Graphics graphics) {
        int slot = 4;
        int base = 16;
        while (slot >= 0) {
            if (this.texts[slot] != null) {
                App.bigFont.drawString(graphics, this.texts[slot], this.textSlots[base], this.textSlots[base + 1], 0);
            }
            slot--;
            base -= 4;
        }
    }

    private void clearTexts() {
        for (int i = 4; i >= 0; i--) {
            this.texts[i] = null;
        }
    }

    /**
     * Works only in play with the board idle. Without an idle cursor, one random cell per tick is
     * tried and a plain tile gets it for 80 to 128 ticks; while shown, it switches with chance 1
     * in 10 per tick to a frame 35..38 for 16 to 32 ticks before returning to frame 34.
     */
    private void updateHover() {
        if (gameState != 8) {
            return;
        }
        if (this.phase != 0) {
            this.hoverCell = -1;
            return;
        }
        if (this.hoverCell != -1) {
            if (this.hoverTimer-- == 0) {
                this.hoverCell = -1;
                return;
            }
            if (this.blinkTimer == 0) {
                if (App.randomBelow(10) == 0) {
                    this.cursorFrame = (byte) App.random(35, 38);
                    this.blinkTimer = App.random(16, 32);
                    return;
                }
            } else if (--this.blinkTimer == 0) {
                this.cursorFrame = 34;
                return;
            }
        } else {
            int col = App.randomBelow(this.columns);
            int row = App.randomBelow(15);
            if ((this.board[row * 15 + col] & ~0xf) == 16) {
                this.hoverCell = row * 15 + col;
                this.hoverTimer = App.random(80, 128);
                this.cursorFrame = 34;
                this.blinkTimer = 0;
            }
        }
    }

    /**
     * Loads this level's picture and covers the 210x210 back buffer with a 56x28 pattern from /bl1
     * to /bl5, level 6 reusing /bl1 since (6 - 1) % 5 + 1 = 1. An IOException leaves the buffer
     * partly drawn. All picture tiles are then marked covered and the spiral restarts at the top
     * left.
     */
    private void initLevelBackground() {
        this.levelImage = null;
        System.gc();
        try {
            this.levelImage = Image.createImage(new StringBuffer().append("/t").append(level).append(".png").toString());
            Graphics graphics = this.backBuffer.getGraphics();
            Image image = Image.createImage(new StringBuffer().append("/bl").append((level - 1) % 5 + 1).append(".png")
                    .toString());
            for (int y = -7; y < 210; y += 28) {
                for (int x = -7; x < 210; x += 56) {
                    graphics.drawImage(image, x, y, 0);
                }
            }
        } catch (IOException e) {
        }
        setAllBits(this.tileFlags);
        this.walkerY = 0;
        this.walkerX = 0;
        this.walkerDir = 0;
        // Reveal the picture parts earned in the previous sub-levels
        for (int i = 1; i < subLevel; i++) {
            // Thirteen per finished sub-level matches what state 9 uncovers, so a game continued
            // from saved progress shows the tiles already earned.
            for (int step = 0; step < 13; step++) {
                revealNext(false);
            }
        }
    }

    /**
     * Uncovers tile (tileX, tileY): tiles are 28 pixels on a grid starting at -7. The picture is
     * drawn through a clip limited to the tile, then bgTexture is tiled over it on a 32-pixel grid
     * anchored at -7. Example tileX 2: x 49, (49 + 7) & 0xe0 = 32, so drawing starts at 25 and
     * repeats at 57, covering 49..77.
     */
    private void revealTile(int tileX, int tileY, boolean effect) {
        clearBit(this.tileFlags, tileX, tileY);
        int x = -7 + tileX * 28;
        int y = -7 + tileY * 28;
        Graphics graphics = this.backBuffer.getGraphics();
        graphics.setClip(x, y, 28, 28);
        graphics.drawImage(this.levelImage, 0, 0, 0);
        int startX = (x + 7 & 0xe0) - 7;
        for (int drawY = (y + 7 & 0xe0) - 7; drawY < y + 28; drawY += 32) {
            for (int drawX = startX; drawX < x + 28; drawX += 32) {
                graphics.drawImage(this.bgTexture, drawX, drawY, 0);
            }
        }
        if (effect) {
            Sprite.spawn(this.effects, -1, x + 14, y + 14, effectFrames[6], 3, -1);
        }
    }

    // Walks a spiral over the 8x8 picture tiles
    private void revealNext(boolean effect) {
        revealTile(this.walkerX, this.walkerY, effect);
        int nextX = 0;
        int nextY = 0;
        // Tries the current direction, then one clockwise turn (0 right, 1 down, 2 left, 3 up); a
        // step is taken if it stays on the grid and lands on a covered tile. From (0,0) facing
        // right the walker reaches (7,0), finds (8,0) off the grid and turns down to (7,1).
        for (int turn = 0; turn < 2; turn++) {
            nextX = this.walkerX;
            nextY = this.walkerY;
            switch (this.walkerDir) {
                case 0:
                    nextX++;
                    break;
                case 1:
                    nextY++;
                    break;
                case 2:
                    nextX--;
                    break;
                case 3:
                    nextY--;
                    break;
                default:
                    break;
            }
            if (nextX >= 0 && nextX < 8 && nextY >= 0 && nextY < 8 && isBitSet(this.tileFlags, nextX, nextY)) {
                break;
            }
            this.walkerDir = this.walkerDir + 1 & 3;
        }
        this.walkerX = nextX;
        this.walkerY = nextY;
    }

    /**
     * Points grow with the square of the group, 10 * (size - 1)^2: 5 tiles give 160 and 10 give
     * 810. The size goes to progress as a floater, and the points rise from just above the cursor
     * cell. Groups of six or more also add a random bonus, effect 7 and animation 4 for 48 ticks.
     */
    private void scoreGroup(int size) {
        int points = 10 * (size - 1) * (size - 1);
        score += points;
        addFloater(this.playerX, this.playerY, size);
        addText(0, -14, Integer.toString(points), 10, 3);
        this.redrawFlags |= 3;
        if (size >= 6) {
            playAnim(4, 48);
            addRandomBonus();
            addEffect(this.playerX, this.playerY, 7, 2);
        }
    }

    /**
     * Advances the game one tick unless a hint or app pause is up. break update skips play,
     * effects and texts and goes to the tile animations, character animation and frame count at
     * the end; break play, used by 8 and 100, skips the hint check; the plain break of states 7
     * and 9 runs the hint check and then the updates.
     */
    public void updateGame() {
        if (App.hintVisible || App.paused) {
            return;
        }
        short keys = Device.instance.keys;
        update: {
            play: {
                switch (gameState) {
                    case 0:
                        return;
                    case 1:
                        stopAnim();
                        gameState = 2;
                        break update;
                    // Colours per level: 4 for levels 1 to 3, 5 for 4 and 5, 6 for 6; other levels
                    // leave it unchanged.
                    case 2:
                        switch (level) {
                            case 1:
                            case 2:
                            case 3:
                                this.tileStyle = 4;
                                break;
                            case 4:
                            case 5:
                                this.tileStyle = 5;
                                break;
                            case 6:
                                this.tileStyle = 6;
                                break;
                            default:
                                break;
                        }
                        clearAllBits(this.rowBits);
                        initLevelBackground();
                        this.redrawFlags = -1;
                        gameState = 3;
                        break update;
                    // Start of a sub-level: saves progress and high score, deals a new board and
                    // sets the goal as a share of the 225 cells. Example level 2, sub-level 3: 40
                    // + (5 + 2) * 4 / 3 = 49 percent, so goal 49 * 225 / 100 = 110.
                    case 3: {
                        if (score > App.highScore) {
                            App.highScore = score;
                        }
                        App.savedLevel = level;
                        App.savedSubLevel = subLevel;
                        App.savedScore = score;
                        App.savedTime = App.timeLeft;
                        App.saveSettings();
                        fillBoard(this.tileStyle);
                        stopAnim();
                        clearTexts();
                        this.playerX = 7;
                        this.playerY = 7;
                        this.lives = 2;
                        this.groupSize = -1;
                        this.progress = 0;
                        int percent = 40 + ((level - 1) * 5 + (subLevel - 1)) * 4 / 3;
                        this.goal = percent * 225 / 100;
                        System.out.println(new StringBuffer().append("%=").append(percent).append(" (").append(this.goal)
                                .append(")").toString());
                        this.goalPending = false;
                        this.floatersActive = false;
                        showPopup(App.texts[0], new StringBuffer().append(level).append("-").append(subLevel).toString(), 0);
                        gameState = 6;
                        break update;
                    }
                    case 6:
                        if (!updatePopup(true)) {
                            stopAnim();
                            this.scrollPos = 0;
                            gameState = 7;
                        }
                        break update;
                    // Falls out of the switch to the hint check below.
                    case 7:
                        break;
                    case 8:
                    case 100:
                        break play;
                    // Clear sequence: substep 1 empties one row every three ticks from the top,
                    // substep 2 uncovers 13 picture tiles one every four ticks, and substep 3 lets
                    // a key dismiss the popup, which stays up until then.
                    case 9:
                        switch (subStep) {
                            case 0:
                                clearAllBits(this.rowBits);
                                this.groupSize = -1;
                                this.hoverCell = -1;
                                showPopup(App.texts[1], App.texts[2], 0);
                                this.rowIndex = 0;
                                this.counter = 0;
                                playAnim(0, 64);
                                subStep++;
                                break;
                            case 1: {
                                updatePopup(false);
                                if (this.counter == 0) {
                                    if (this.rowIndex < 15) {
                                        int index = this.rowIndex * 15;
                                        for (int col = 0; col < 15; col++) {
                                            if (this.board[index] != 0) {
                                                addEffect(col, this.rowIndex, 0, 1);
                                                this.board[index] = 0;
                                            }
                                            index++;
                                        }
                                        playSound(0, 1);
                                        this.rowIndex++;
                                        this.counter = 2;
                                        break;
                                    }
                                    // rowIndex now counts the tiles still to uncover.
                                    this.rowIndex = 13;
                                    this.counter = 0;
                                    subStep++;
                                    break;
                                }
                                this.counter--;
                                break;
                            }
                            case 2: {
                                updatePopup(false);
                                if (this.counter == 0) {
                                    revealNext(true);
                                    this.counter = 3;
                                    this.rowIndex--;
                                } else {
                                    this.counter--;
                                }
                                if (this.rowIndex == 0) {
                                    subStep++;
                                }
                                break;
                            }
                            case 3:
                                if (!updatePopup(true)) {
                                    stopAnim();
                                    // Five sub-levels make a level; after the fifth the level is
                                    // unlocked in settings and the full picture shown, otherwise
                                    // state 3 deals the next sub-level on the same picture.
                                    if (++subLevel > 5) {
                                        App.unlockedLevels = Math.max(App.unlockedLevels, level);
                                        App.saveSettings();
                                        gameState = 10;
                                        subStep = 0;
                                    } else {
                                        gameState = 3;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Level end: substep 1 widens a square clip around the centre by 10 pixels per
                    // side each tick, painting the picture into the back buffer, and finishes
                    // after 11 ticks when the half-size passes 105; substep 2 waits for 0x1010.
                    case 10:
                        switch (subStep) {
                            case 0:
                                this.rowIndex = 0;
                                playAnim(1, 64);
                                subStep++;
                                break;
                            case 1: {
                                this.rowIndex += 10;
                                Graphics graphics = this.backBuffer.getGraphics();
                                graphics.setClip(105 - this.rowIndex, 105 - this.rowIndex, this.rowIndex << 1, this.rowIndex << 1);
                                graphics.drawImage(this.levelImage, 0, 0, 0);
                                if (this.rowIndex > 105) {
                                    subStep++;
                                }
                                break;
                            }
                            case 2:
                                if ((keys & 0x1010) != 0) {
                                    // After level 6 the saved progress is reset to a new game and
                                    // the menu shows the ending; otherwise state 2 sets up the
                                    // next level's colours and picture.
                                    if (++level > 6) {
                                        if (score > App.highScore) {
                                            App.highScore = score;
                                        }
                                        App.savedLevel = 1;
                                        App.savedSubLevel = 1;
                                        App.savedScore = 0;
                                        App.savedTime = 0;
                                        App.saveSettings();
                                        menuState = 8;
                                        Device.instance.setScreen(App.menuScreen);
                                        return;
                                    }
                                    subLevel = 1;
                                    gameState = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break update;
                    default:
                        break update;
                }
                // Hints 11 to 14 are offered in turn; while App.showHint returns true the tick
                // ends here, and play starts only once all four return false.
                if (gameState == 7) {
                    if (App.showHint(11)) {
                        return;
                    }
                    if (App.showHint(12)) {
                        return;
                    }
                    if (App.showHint(13)) {
                        return;
                    }
                    if (App.showHint(14)) {
                        return;
                    }
                    gameState = 8;
                }
            }
            // Play runs only while the board is idle, so input is ignored during falls and shifts.
            if (!this.paused && gameState == 8 && this.phase == 0) {
                if (this.goalPending) {
                    if (this.progress >= this.goal) {
                        gameState = 9;
                        subStep = 0;
                        break update;
                    }
                    // No group of at least lives cells ends the game; the save keeps the level but
                    // restarts it from sub-level 1 with zero score.
                    if (!hasMove(this.lives)) {
                        gameState = 100;
                        subStep = 0;
                        if (score > App.highScore) {
                            App.highScore = score;
                        }
                        App.savedLevel = level;
                        App.savedSubLevel = 1;
                        App.savedScore = 0;
                        App.savedTime = 0;
                        App.saveSettings();
                        break update;
                    }
                    this.groupSize = -1;
                    this.goalPending = false;
                }
                // Any key resets the idle count; past 480 idle ticks animation 2 plays with no
                // time limit.
                if (keys != 0) {
                    stopAnim();
                    this.scrollPos = 0;
                } else if (this.scrollPos > 480) {
                    playAnim(2, 0);
                } else {
                    this.scrollPos++;
                }
                int oldX = this.playerX;
                int oldY = this.playerY;
                // A move sets moveCooldown to 1, so a held key moves the cursor every second tick.
                // X is clamped to columns - 1 because closed columns are gone: with 10 columns
                // left it stops at 9.
                if (this.moveCooldown == 0) {
                    if ((keys & 0x101) != 0) {
                        this.playerY--;
                    } else if ((keys & 0x202) != 0) {
                        this.playerY++;
                    }
                    if ((keys & 0x404) != 0) {
                        this.playerX--;
                    } else if ((keys & 0x808) != 0) {
                        this.playerX++;
                    }
                    this.playerX = App.clamp(this.playerX, 0, this.columns - 1);
                    this.playerY = App.clamp(this.playerY, 0, 14);
                    if (this.playerX != oldX || this.playerY != oldY) {
                        this.moveCooldown = 1;
                    }
                } else {
                    this.moveCooldown--;
                }
                // The group is recounted only after a move or a removal, marking its cells; a
                // group too small is unmarked so it does not jitter.
                if (this.groupSize == -1 || this.playerX != oldX || this.playerY != oldY) {
                    this.groupSize = collectGroup(this.playerX, this.playerY, 1, 0);
                    if (this.groupSize >= this.lives) {
                        App.showHint(15);
                    } else {
                        clearAllBits(this.rowBits);
                    }
                }
                // lives is set to 2 before collectGroup so bonuses inside the group set the
                // requirement for the next pick. The key bits are cleared so a held key does not
                // pick again.
                if ((keys & 0x1010) != 0) {
                    if (this.groupSize >= this.lives) {
                        this.lives = 2;
                        playSound(this.groupSize >= 6 ? 1 : 0, 1);
                        collectGroup(this.playerX, this.playerY, 2, 0);
                        scoreGroup(this.groupSize);
                        this.groupSize = -1;
                    }
                    Device.instance.keys &= ~0x1010;
                }
            }
            // Effects, floaters and texts advance in states 7, 8, 9 and 100.
            Sprite.updatePool(this.effects);
            updateFloaters();
            updateTexts();
            // Game over: shows its popup with animation 3, then returns to the menu once a key
            // dismisses it.
            if (gameState == 100) {
                switch (subStep) {
                    case 0:
                        showPopup(App.texts[7], App.texts[8], 0);
                        playAnim(3, 0);
                        subStep++;
                        break;
                    case 1:
                        if (!updatePopup(true)) {
                            Device.instance.setScreen(App.menuScreen);
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Tile animations and the character animation advance even when play was skipped.
        Sprite.updatePool(tileTypes);
        updateAnim();
        App.frame++;
    }

    /**
     * Draws one frame of the game, clearing the whole canvas when the app marks the screen invalid
     * and creating the 210x210 back buffer on first use. State 0 only moves to 1 here, which lets
     * updateGame go on; states 2 and 3 draw no field.
     */
    public void paintGame(Graphics graphics) {
        if (!App.screenValid) {
            App.prepareScreen();
            App.setViewport(graphics, 1, 1);
            graphics.setColor(0);
            graphics.fillRect(0, 0, App.canvasWidth, App.canvasHeight);
            this.redrawFlags = -1;
        }
        if (this.backBuffer == null) {
            this.backBuffer = Image.createImage(210, 210);
        }
        App.setViewport(graphics, 3, 2);
        switch (gameState) {
            case 0:
                gameState = 1;
                return;
            case 1:
                return;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 100:
                // -1 includes bit 4, so every full redraw repaints these frames once; frame 10 is
                // drawn every paint.
                if ((this.redrawFlags & 4) != 0) {
                    this.gameSprites.drawFrame(graphics, 7, 0, 0, 0);
                    this.gameSprites.drawFrame(graphics, 8, 0, 0, 0);
                    this.gameSprites.drawFrame(graphics, 9, 0, 0, 0);
                    this.gameSprites.drawFrame(graphics, 10, 0, 0, 0);
                    this.redrawFlags &= ~4;
                }
                this.gameSprites.drawFrame(graphics, 10, 0, 0, 0);
                // The progress bar maps 225 cells to 196 pixels through a clip: progress 112 shows
                // 112 * 196 / 225 = 97 pixels. The goal marker uses the same scale.
                graphics.setClip(8, 218, this.progress * 196 / 225, 7);
                this.gameSprites.drawFrame(graphics, 18, 8, 218, 0);
                App.setViewport(graphics, 3, 2);
                this.gameSprites.drawFrame(graphics, 13, 8 + this.goal * 196 / 225, 218, 0);
                this.gameSprites.drawFrame(graphics, tileTypes[14].frame, 8 + this.goal * 196 / 225, 218, 0);
                App.setViewport(graphics, 3, 3);
                graphics.drawImage(this.backBuffer, 0, 0, 0);
                paintField(graphics, this.boardX, 0);
                if (gameState == 8 && this.phase == 0) {
                    this.gameSprites.drawFrame(graphics, tileTypes[13].frame, this.boardX + this.playerX * 14, this.playerY * 14, 0);
                }
                Sprite.paintPool(graphics, this.effects, this.gameSprites);
                paintTexts(graphics);
                paintAnim(graphics);
                paintPopup(graphics);
                if (gameState == 10 && subStep == 2 && (App.frame & 0xf) > 7) {
                    App.bigFont.drawString(graphics, App.texts[3], 105, 105, 17);
                }
                App.setViewport(graphics, 3, 2);
                this.gameSprites.drawFrame(graphics, tileTypes[12].frame, 0, 0, 0);
                // When lives differs from 2, frame 3 of the fourth tile sheet is drawn for 1 and
                // frame 4 for other values.
                if (this.lives != 2) {
                    this.tileSprites[3].drawFrame(graphics, this.lives == 1 ? 3 : 4, 49, -61, 0);
                }
                App.drawNumber(graphics, score, 6, 67, -62, this.gameSprites.parts[6].image);
                Sprite.paintPool(graphics, this.floaters, this.gameSprites);
                App.paintHud(graphics);
                break;
            default:
                break;
        }
        App.setViewport(graphics, 2, 2);
        // When any pause or hint is up, the bottom bar shows the three pause-menu labels while
        // this.paused is set, otherwise texts[3].
        if (this.paused || App.hintVisible || App.paused) {
            graphics.setColor(0);
            graphics.fillRect(0, App.screenHeight - App.smallFont.posX - 2, App.screenWidth, App.smallFont.posX + 2);
            if (this.paused) {
                App.smallFont.drawString(graphics, App.texts[4], 1, App.screenHeight - 1, 32);
                App.smallFont.drawString(graphics, App.texts[6], App.centerX, App.screenHeight - 1, 33);
                App.smallFont.drawString(graphics, App.texts[5], App.screenWidth - 1, App.screenHeight - 1, 34);
                return;
            }
            App.smallFont.drawString(graphics, App.texts[3], App.centerX, App.screenHeight - 1, 33);
        }
    }

    /**
     * Menu-mode constructor: mode -1 routes every dispatching method to the menu, menuState 1
     * starts with the splash, and animTimer MAX_VALUE tells paintMenu to place the arrow without
     * easing the first time.
     */
    public GameScreen(int i) {
        this.mode = -1;
        this.fallOffset = 0;
        this.menuMusic = null;
        menuState = 1;
        this.animTimer = Integer.MAX_VALUE;
        this.board = null;
        this.pendingMusic = null;
        this.leftLabel = null;
    }

    /**
     * Same as enterPause but keeps the music in menuMusic for handlePauseInput.
     */
    public final void enterPauseMenu(boolean shown) {
        if (shown) {
            App.screenValid = false;
            return;
        }
        if (!App.paused) {
            App.paused = true;
            this.menuMusic = App.currentMusic;
            App.stopMusic();
            Device.instance.suspended = true;
        }
    }

    public void handlePause(boolean shown) {
        if (this.mode != -1) {
            enterPause(shown);
            return;
        }
        enterPauseMenu(shown);
    }

    /**
     * Restarts the title music except on first entry, where state 3 starts it after the sound
     * question; arriving for the ending resets its step.
     */
    public final boolean enterMenu() {
        App.frame = 0;
        this.bgTexture = null;
        if (menuState != 1) {
            App.playMusic("/title.mid", -1);
        }
        if (menuState == 8) {
            endingState = 0;
        }
        App.screenValid = false;
        return true;
    }

    public boolean startScreen() {
        if (this.mode != -1) {
            return startLevel();
        }
        return enterMenu();
    }

    public final void loadMenu() {
        System.gc();
        try {
            this.gameSprites = new Sprite(0).loadSheet("/menu.s");
            this.texts = App.loadText("/menu.txt", null, 0);
            // board is built once and kept; each load reads the lines again and drops them again.
            if (this.board == null) {
                this.board = new byte[this.texts.length];
            }
            // Maps menu item ids to text lines; ids 7 and 13 have no line
            byte textIndex = 0;
            for (int i = 0; i < this.board.length; i++) {
                if (i == 13 || i == 7) {
                    this.board[i] = -1;
                    System.arraycopy(this.texts, textIndex + 1, this.texts, textIndex, this.texts.length - textIndex - 1);
                } else {
                    this.board[i] = textIndex++;
                }
            }
        } catch (IOException e) {
        }
        super.load();
    }

    public void load() {
        if (this.mode != -1) {
            loadAssets();
            return;
        }
        loadMenu();
    }

    /**
     * Frees the menu sheet and lines; board keeps its id map for the next load.
     */
    public final void unloadMenu() {
        this.gameSprites.dispose();
        this.gameSprites = null;
        for (int index = this.texts.length - 1; index >= 0; index--) {
            this.texts[index] = null;
        }
        this.texts = null;
        System.gc();
        super.unload();
    }

    public void unload() {
        if (this.mode != -1) {
            unloadAssets();
            return;
        }
        unloadMenu();
    }

    /**
     * Leaves an app pause on 0x1010, restarting the kept menu music when sound is on.
     */
    public final void handlePauseInput() {
        short keys = Device.instance.keys;
        if (App.paused && (keys & 0x1010) != 0) {
            if (this.menuMusic != null) {
                if (App.soundMode != 0) {
                    App.playMusic(this.menuMusic, -1);
                }
                this.menuMusic = null;
            }
            App.screenValid = false;
            Device.instance.keys = 0;
            App.paused = false;
            Device.instance.suspended = false;
        }
    }

    public void handleInput() {
        if (this.mode != -1) {
            handleGameInput();
            return;
        }
        handlePauseInput();
    }

    public void openMenu(int first, int last, int selected) {
        this.queueSize = this.board[first];
        this.moveCooldown = (byte) (this.board[last] - this.board[first] + 1);
        this.fallOffset = (byte) (this.board[selected] - this.queueSize);
        this.rowIndex = Integer.MAX_VALUE;
        this.walkerX = this.scrollPos = this.fallOffset * 35;
    }

    /**
     * Picks the soft key labels for menuState; pendingMusic holds the right label here.
     * currentAnim becomes the bar height, 0 without labels or the small font's posX + 3, and pages
     * subtract it from the screen height. In state 5 a right label appears only when the list does
     * not start at board[0].
     */
    public void updateSoftLabels() {
        int left = -1;
        int right = -1;
        switch (menuState) {
            case 2:
                left = 4;
                right = 5;
                break;
            case 5:
                left = 12;
                if (this.queueSize != this.board[0]) {
                    right = 13;
                }
                break;
            case 6:
            case 7:
            case 9:
            case 10:
                left = 12;
                right = 13;
                break;
            case 8:
                left = 12;
                break;
            default:
                break;
        }
        this.leftLabel = left != -1 ? App.texts[left] : null;
        this.pendingMusic = right != -1 ? App.texts[right] : null;
        this.currentAnim = left == -1 && right == -1 ? 0 : App.smallFont.posX + 3;
    }

    /**
     * Advances the menu one tick unless the app is paused; each path bumps App.frame once.
     */
    public final void tickMenu() {
        if (App.paused) {
            return;
        }
        short keys = Device.instance.keys;
        switch (menuState) {
            case 1:
                this.bgTexture = null;
                initSplash();
                // With sound off the sound question is skipped.
                menuState = App.soundMode == 0 ? (byte) 3 : (byte) 2;
                break;
            case 2:
                if ((keys & 0x2000) != 0) {
                    Device.instance.keys = 0;
                    menuState = 3;
                    break;
                }
                if ((keys & 0x4000) != 0) {
                    App.soundMode = 0;
                    App.saveSettings();
                    Device.instance.keys = 0;
                    menuState = 3;
                }
                break;
            case 3:
                App.playMusic("/title.mid", -1);
                // The splash ends when settled for its delay or on a key; its images are freed and
                // the key dropped before the title screen.
                if (updateSplash()) {
                    freeSplash();
                    Device.instance.keys = 0;
                    menuState = 4;
                }
                break;
            case 4:
                if ((keys & 0x3010) != 0) {
                    Device.instance.keys = 0;
                    this.bgTexture = null;
                    // Continue is preselected whenever saved progress is past 1-1.
                    if (App.savedLevel == 1 && App.savedSubLevel == 1) {
                        openMenu(0, 8, 0);
                    } else {
                        openMenu(0, 8, 1);
                    }
                    menuState = 5;
                }
                break;
            case 5:
                // The list scrolls 5 pixels per tick toward walkerX and takes input only once it
                // has arrived, so one press moves one item.
                this.scrollPos = App.approach(this.scrollPos, this.walkerX, 5);
                if (this.walkerX == this.scrollPos) {
                    if ((keys & 0x101) != 0) {
                        if (this.fallOffset > 0) {
                            this.fallOffset--;
                            this.walkerX -= 35;
                        }
                    } else if ((keys & 0x202) != 0 && this.fallOffset < this.moveCooldown - 1) {
                        this.fallOffset++;
                        this.walkerX += 35;
                    }
                    int item = this.queueSize + this.fallOffset;
                    if ((keys & 0x3010) != 0) {
                        // New game clears progress; continue loads the saved level, sub-level,
                        // score and time unless resuming, where the left game's state is still in
                        // memory. timeLeft -1 marks untimed play.
                        if (item == this.board[0]) {
                            resuming = false;
                            level = 1;
                            subLevel = 1;
                            score = 0;
                            App.timeLeft = App.timedMode ? 0 : -1;
                            App.stopMusic();
                            Device.instance.setScreen(App.gameScreen);
                        } else if (item == this.board[1]) {
                            if (!resuming) {
                                level = (byte) App.savedLevel;
                                subLevel = (byte) App.savedSubLevel;
                                score = App.savedScore;
                                App.timeLeft = App.timedMode ? App.savedTime : -1;
                            }
                            App.stopMusic();
                            Device.instance.setScreen(App.gameScreen);
                        } else if (item == this.board[2]) {
                            this.counter = 0;
                            this.rightLabel = null;
                            menuState = 10;
                        } else if (item == this.board[3]) {
                            openMenu(10, 14, 10);
                        } else if (item == this.board[14]) {
                            openMenu(0, 8, 3);
                        } else if (item == this.board[11]) {
                            // Cycles soundMode 0, 1, 2, 0 and volume 10, 50, 100, 10, saving each
                            // change.
                            switch (App.soundMode) {
                                case 0:
                                    App.soundMode++;
                                    break;
                                case 1:
                                    App.soundMode++;
                                    break;
                                case 2:
                                    App.soundMode = 0;
                                    break;
                                default:
                                    break;
                            }
                            if (App.soundMode != 0) {
                                App.playMusic("/title.mid", -1);
                            } else {
                                App.stopMusic();
                            }
                            App.saveSettings();
                        } else if (item == this.board[12]) {
                            switch (App.volume) {
                                case 10:
                                    App.volume = 50;
                                    break;
                                case 50:
                                    App.volume = 100;
                                    break;
                                case 100:
                                    App.volume = 10;
                                    break;
                                default:
                                    break;
                            }
                            if (App.musicPlayer != null) {
                                Device.setVolume(App.musicPlayer, App.volume);
                            }
                            App.saveSettings();
                        } else if (item == this.board[13]) {
                            App.vibrate = !App.vibrate;
                            App.saveSettings();
                        } else if (item == this.board[10]) {
                            App.timedMode = !App.timedMode;
                            App.saveSettings();
                        } else if (item == this.board[8]) {
                            App.stopMusic();
                            Device.instance.exit(true);
                        } else if (item == this.board[5]) {
                            System.gc();
                            App.setTextPage(App.smallFont, App.loadText("/help.txt", App.smallFont, App.screenWidth - 5), App.screenWidth, App.screenHeight - this.currentAnim);
                            Device.instance.keys = 0;
                            this.cursorFrame = 0;
                            this.popupX = 0;
                            menuState = 7;
                        } else if (item == this.board[6]) {
                            System.gc();
                            App.setTextPage(App.smallFont, App.loadText("/about.txt", App.smallFont, App.screenWidth - 5), App.screenWidth, App.screenHeight - this.currentAnim);
                            Device.instance.keys = 0;
                            this.popupX = App.screenHeight;
                            menuState = 6;
                        } else if (item == this.board[4]) {
                            System.gc();
                            App.setTextPage(App.bigFont, new String[]{App.texts[11], Integer.toString(App.highScore)}, App.screenWidth, App.screenHeight);
                            Device.instance.keys = 0;
                            this.popupX = App.screenHeight;
                            menuState = 9;
                        }
                        Device.instance.keys &= ~0x3010;
                        break;
                    }
                    // The right soft key leaves the options list for the main list, selecting the
                    // item that opened it.
                    if (this.pendingMusic != null && (keys & 0x4000) != 0) {
                        if (this.queueSize == this.board[10]) {
                            openMenu(0, 8, 3);
                        }
                        Device.instance.keys &= ~0x4000;
                    }
                }
                break;
            case 6:
            case 7:
                if ((keys & 0x7010) != 0) {
                    Device.instance.keys = 0;
                    App.closeTextPage();
                    menuState = 5;
                }
                // Help scrolls with a velocity in cursorFrame limited to -5..5 that decays by one
                // per tick toward 0; popupX stays between 0 and minus the text's overflow, so text
                // that fits cannot scroll.
                if (menuState == 7) {
                    if ((keys & 0x202) != 0 && this.cursorFrame > -5) {
                        this.cursorFrame--;
                    } else if ((keys & 0x101) != 0 && this.cursorFrame < 5) {
                        this.cursorFrame++;
                    } else {
                        this.cursorFrame -= App.sign(this.cursorFrame);
                    }
                    this.popupX += this.cursorFrame;
                    int textHeight = App.lineCount * App.smallFont.posX;
                    this.popupX = App.clamp(this.popupX, textHeight <= App.viewHeight ? 0 : -(textHeight - App.viewHeight), 0);
                    break;
                }
                // About scrolls up one pixel per tick and returns to the list once the whole text
                // has passed.
                if (menuState == 6) {
                    if (this.popupX > -App.lineCount * App.smallFont.posX) {
                        this.popupX--;
                        break;
                    }
                    menuState = 5;
                }
                break;
            // Ending: step 0 waits for a key; step 1 scrolls the text until four lines remain and
            // moves the picture 2 pixels per tick to 92 pixels below its start, and a key returns
            // to the list.
            case 8:
                switch (endingState) {
                    case 0:
                        if ((keys & 0x3010) != 0) {
                            Device.instance.keys = 0;
                            endingState++;
                        }
                        App.frame++;
                        return;
                    case 1:
                        if ((keys & 0x3010) != 0) {
                            this.bgTexture = null;
                            Device.instance.keys = 0;
                            menuState = 5;
                            App.frame++;
                            return;
                        }
                        if (this.popupX > -(App.lineCount - 4) * App.smallFont.posX) {
                            this.popupX--;
                        }
                        this.popupTimer = App.approach(this.popupTimer, App.screenHeight - this.currentAnim + 92, 2);
                        App.frame++;
                        return;
                    default:
                        App.frame++;
                        return;
                }
            case 9:
                if ((keys & 0x7010) != 0) {
                    Device.instance.keys = 0;
                    menuState = 5;
                }
                break;
            // Gallery: counter picks a level 0..5, and changing it clears the cached label and
            // picture so paintMenu rebuilds them. Every key is consumed.
            case 10:
                if ((keys & 0x404) != 0) {
                    if (this.counter > 0) {
                        this.counter--;
                        this.rightLabel = null;
                        this.bgTexture = null;
                    }
                } else if ((keys & 0x808) != 0 && this.counter < 5) {
                    this.counter++;
                    this.rightLabel = null;
                    this.bgTexture = null;
                }
                if ((keys & 0x7010) != 0) {
                    this.rightLabel = null;
                    this.bgTexture = null;
                    menuState = 5;
                }
                Device.instance.keys = 0;
                break;
            default:
                break;
        }
        App.frame++;
    }

    public void tick() {
        if (this.mode != -1) {
            updateGame();
            return;
        }
        tickMenu();
    }

    public final void paintMenu(Graphics graphics) {
        if (!App.screenValid) {
            App.prepareScreen();
            App.setViewport(graphics, 1, 1);
            graphics.setColor(0);
            graphics.fillRect(0, 0, App.canvasWidth, App.canvasHeight);
        }
        App.setViewport(graphics, 2, 2);
        updateSoftLabels();
        switch (menuState) {
            case 2:
                graphics.setColor(0);
                App.smallFont.drawString(graphics, App.texts[15], App.centerX, App.centerY, 17);
                break;
            case 3:
                paintSplash(graphics);
                break;
            case 4: {
                if (this.bgTexture == null) {
                    try {
                        this.bgTexture = Image.createImage("/intro.png");
                    } catch (IOException e) {
                    }
                }
                paintBackground(graphics);
                App.setViewport(graphics, 2, 2);
                this.gameSprites.drawFrame(graphics, 0, App.centerX, -26, 0);
                // When the intro image is taller than the space under frame 0, it is pushed down
                // by the excess.
                int offset = Math.max(0, this.bgTexture.getHeight() - (App.screenHeight - (this.gameSprites.parts[0].image.getHeight() - 26)));
                graphics.drawImage(this.bgTexture, App.centerX, App.screenHeight - this.currentAnim + offset, Graphics.HCENTER | Graphics.BOTTOM);
                if ((App.frame & 0xf) > 7) {
                    App.bigFont.drawString(graphics, App.texts[3], App.centerX, App.screenHeight, 33);
                }
                break;
            }
            case 5:
            case 9: {
                paintBackground(graphics);
                App.setViewport(graphics, 2, 2);
                this.gameSprites.drawFrame(graphics, 0, App.centerX, -26, 0);
                if (menuState == 4 && (App.frame & 0xf) > 7) {
                    App.bigFont.drawString(graphics, App.texts[3], App.centerX, App.centerY, 17);
                }
                // The list starts 5 pixels below frame 0, which is drawn at -26.
                int top = this.gameSprites.parts[0].image.getHeight() - 26 + 5;
                if (menuState == 9) {
                    int textY = top + (App.screenHeight - top >> 1);
                    graphics.setColor(403712);
                    graphics.fillRect(0, 0, App.screenWidth, App.screenHeight);
                    this.gameSprites.drawFrame(graphics, 0, App.centerX, 0, 0);
                    App.bigFont.drawString(graphics, App.texts[11], App.centerX, textY, 33);
                    App.bigFont.drawString(graphics, Integer.toString(App.highScore), App.centerX, textY, 1);
                    break;
                }
                int listHeight = App.screenHeight - top - (App.smallFont.posX + 5);
                // Bounds are computed once per openMenu: a list that fits gets equal bounds and is
                // centred, a longer one may move from showing its last item at the bottom to its
                // first at the top.
                if (this.rowIndex == Integer.MAX_VALUE) {
                    int itemsHeight = this.moveCooldown * 35;
                    if (itemsHeight < listHeight) {
                        this.playerY = this.lives = (listHeight - itemsHeight >> 1) + 17;
                    } else {
                        this.playerY = listHeight - itemsHeight + 17;
                        this.lives = 17;
                    }
                }
                // The selection is held at mid-list, then clamped. Example listHeight 200 with 8
                // items: bounds -63 and 17; item 1 (scrollPos 35) gives 100 - 35 = 65, clamped to
                // 17, and the arrow at 17 + 35 = 52 lines up with it.
                this.rowIndex = (listHeight >> 1) - this.scrollPos;
                this.rowIndex = App.clamp(this.rowIndex, this.playerY, this.lives);
                graphics.translate(0, top);
                graphics.setClip(0, 0, App.screenWidth, listHeight);
                int itemY = this.rowIndex;
                int selectedWidth = 0;
                for (int i = 0; i < this.moveCooldown; i++) {
                    int item = this.queueSize + i;
                    String s = this.texts[item];
                    // Option items get their current setting appended from further text lines.
                    if (item == this.board[11]) {
                        switch (App.soundMode) {
                            case 0:
                                s = new StringBuffer().append(s).append(this.texts[this.board[17]]).toString();
                                break;
                            case 1:
                                s = new StringBuffer().append(s).append(this.texts[this.board[19]]).toString();
                                break;
                            case 2:
                                s = new StringBuffer().append(s).append(this.texts[this.board[18]]).toString();
                                break;
                            default:
                                break;
                        }
                    } else if (item == this.board[12]) {
                        switch (App.volume) {
                            case 10:
                                s = new StringBuffer().append(s).append(this.texts[this.board[20]]).toString();
                                break;
                            case 50:
                                s = new StringBuffer().append(s).append(this.texts[this.board[21]]).toString();
                                break;
                            case 100:
                                s = new StringBuffer().append(s).append(this.texts[this.board[22]]).toString();
                                break;
                            default:
                                break;
                        }
                    } else if (item == this.board[13]) {
                        s = new StringBuffer().append(s).append(this.texts[this.board[17]]).toString();
                    } else if (item == this.board[10]) {
                        s = new StringBuffer().append(s).append(App.timedMode ? this.texts[this.board[16]] : this.texts[this.board[17]]).toString();
                    }
                    if (i == this.fallOffset) {
                        selectedWidth = App.bigFont.stringWidth(s);
                    }
                    // The highlighted frame is used only once scrolling has stopped.
                    this.gameSprites.drawFrame(graphics, i == this.fallOffset && this.walkerX == this.scrollPos ? 2 : 1, App.centerX, itemY, 0);
                    App.bigFont.drawString(graphics, s, App.centerX, itemY, 17);
                    itemY += 35;
                }
                // The arrow eases 5 pixels per paint toward the left of the selected text and bobs
                // by App.frame & 3 once there.
                this.playerX = (App.screenWidth - selectedWidth >> 1) - 5;
                if (this.animTimer == Integer.MAX_VALUE) {
                    this.animTimer = this.playerX;
                }
                this.animTimer = App.approach(this.animTimer, this.playerX, 5);
                int arrowX = this.animTimer;
                if (this.animTimer == this.playerX) {
                    arrowX -= App.frame & 3;
                }
                this.gameSprites.drawFrame(graphics, 3, arrowX, this.rowIndex + this.scrollPos, 0);
                graphics.translate(0, -top);
                break;
            }
            case 6:
            case 7:
                App.paintTextPage(graphics, 0, 0, this.popupX, 403712);
                break;
            case 8:
                // Picture and text load on the first ending paint, both starting at the top of the
                // label bar.
                if (this.bgTexture == null) {
                    try {
                        System.gc();
                        this.bgTexture = Image.createImage("/end.png");
                        App.setTextPage(App.smallFont, App.loadText("/end.txt", App.smallFont, App.screenWidth - 5), App.screenWidth, App.screenHeight - this.currentAnim);
                        Device.instance.keys = 0;
                        this.popupX = App.screenHeight - this.currentAnim;
                        this.popupTimer = App.screenHeight - this.currentAnim;
                    } catch (IOException e) {
                    }
                }
                switch (endingState) {
                    case 0:
                        graphics.setColor(403712);
                        graphics.fillRect(0, 0, App.screenWidth, App.screenHeight - this.currentAnim);
                        if ((App.frame & 0xf) > 7) {
                            App.bigFont.drawString(graphics, App.texts[14], App.centerX, App.screenHeight - this.currentAnim - this.bgTexture.getHeight() >> 1, 17);
                        }
                        break;
                    case 1:
                        App.paintTextPage(graphics, 0, 0, this.popupX, 403712);
                        break;
                    default:
                        break;
                }
                graphics.drawImage(this.bgTexture, App.centerX, this.popupTimer, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 10: {
                // Pictures load only for unlocked levels; a locked one alternates its label with
                // texts[16] every 8 frames.
                int centerY = App.screenHeight - this.currentAnim >> 1;
                if (this.rightLabel == null) {
                    this.rightLabel = new StringBuffer().append(App.texts[0]).append(" ").append(this.counter + 1).toString();
                }
                if (this.bgTexture == null && this.counter < App.unlockedLevels) {
                    System.gc();
                    this.bgTexture = Device.loadImage(new StringBuffer().append("/t").append(this.counter + 1).toString());
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, App.screenWidth, App.screenHeight);
                if (this.bgTexture != null) {
                    graphics.drawImage(this.bgTexture, App.centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
                String s = null;
                if ((App.frame & 0xf) > 7) {
                    s = this.rightLabel;
                } else if (this.bgTexture == null) {
                    s = App.texts[16];
                }
                if (s != null) {
                    App.bigFont.drawString(graphics, s, App.centerX, centerY, 17);
                }
                int wobble = App.frame & 3;
                if (this.counter > 0) {
                    App.smallFont.drawChar(graphics, '<', wobble, centerY, 16);
                }
                if (this.counter < 5) {
                    App.smallFont.drawChar(graphics, '>', App.screenWidth - wobble - 1, centerY, 18);
                }
                break;
            }
            default:
                break;
        }
        if (App.paused) {
            App.setViewport(graphics, 2, 2);
            graphics.setColor(0);
            graphics.fillRect(0, App.screenHeight - App.smallFont.posX - 2, App.screenWidth, App.smallFont.posX + 2);
            App.smallFont.drawString(graphics, App.texts[3], App.centerX, App.screenHeight - 1, 33);
            return;
        }
        if (this.leftLabel != null || this.pendingMusic != null) {
            App.setViewport(graphics, 2, 2);
            graphics.setColor(15849473);
            graphics.fillRect(0, App.screenHeight - App.smallFont.posX - 3, App.screenWidth, 1);
            graphics.setColor(7022080);
            graphics.fillRect(0, App.screenHeight - App.smallFont.posX - 2, App.screenWidth, 1);
            graphics.setColor(403712);
            graphics.fillRect(0, App.screenHeight - App.smallFont.posX - 1, App.screenWidth, App.smallFont.posX + 1);
            if (this.leftLabel != null) {
                App.smallFont.drawString(graphics, this.leftLabel, 0, App.screenHeight - 1, 32);
            }
            if (this.pendingMusic != null) {
                App.smallFont.drawString(graphics, this.pendingMusic, App.screenWidth, App.screenHeight - 1, 34);
            }
        }
    }

    public void paint(Graphics graphics) {
        if (this.mode != -1) {
            paintGame(graphics);
            return;
        }
        paintMenu(graphics);
    }

    /**
     * Reuses backBuffer and levelImage for the splash images, freed by freeSplash. The two parts
     * start 100 and 150 pixels above their rest offset 13, and blinkTimer is two seconds of ticks:
     * with a 50 ms frame delay, 2 * 20 = 40.
     */
    public void initSplash() {
        try {
            this.backBuffer = Image.createImage("/m.png");
            this.levelImage = Image.createImage("/p.png");
        } catch (Exception e) {
        }
        this.hoverCell = -100;
        this.progress = 0;
        this.walkerDir = -150;
        this.boardX = 0;
        this.blinkTimer = (int) (2L * (1000L / Device.instance.frameDelay));
    }

    public void freeSplash() {
        this.levelImage = null;
        this.backBuffer = null;
    }

    // Drops two logo parts with a bounce; true once settled and the delay ran out or a key was pressed
    public boolean updateSplash() {
        if (++this.progress > 9) {
            this.progress = 9;
        }
        if ((this.hoverCell += this.progress) > 13) {
            this.hoverCell = 13;
            // Each bounce keeps three quarters of the speed, truncated toward zero: hitting at 9
            // gives -27 / 4 = -6. The delay counts down only while both parts rest at 13 with zero
            // speed.
            this.progress = -this.progress * 3 / 4;
        }
        if (++this.boardX > 9) {
            this.boardX = 9;
        }
        if ((this.walkerDir += this.boardX) > 13) {
            this.walkerDir = 13;
            this.boardX = -this.boardX * 3 / 4;
        }
        if (this.hoverCell == 13 && this.progress == 0 && this.walkerDir == 13 && this.boardX == 0) {
            this.blinkTimer--;
        }
        if (this.blinkTimer != 0 && Device.instance.keys == 0) {
            return false;
        }
        return true;
    }

    /**
     * Both parts use the same image, 34 pixels apart, at their current drop offsets.
     */
    public void paintSplash(Graphics graphics) {
        int width = App.screenWidth;
        int height = App.screenHeight;
        int x = width - this.backBuffer.getWidth() >> 1;
        int y = height - this.backBuffer.getHeight() >> 1;
        graphics.setColor(16737792);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(this.backBuffer, x, y, 0);
        graphics.drawImage(this.levelImage, x + 103, y + this.hoverCell, 0);
        graphics.drawImage(this.levelImage, x + 137, y + this.walkerDir, 0);
    }

    /**
     * Covers the canvas with 64-pixel tiles of frame 4. Division truncates toward zero, so
     * negative offsets step one tile further back: bgOffsetX -70 gives tileX -2 and a first column
     * at 70 - 128 = -58. Decrementing the offsets moves the tiles right and down one pixel per
     * paint.
     */
    public void paintBackground(Graphics graphics) {
        int tileX = bgOffsetX / 64;
        if (bgOffsetX < 0) {
            tileX--;
        }
        int tileY = bgOffsetY / 64;
        if (bgOffsetY < 0) {
            tileY--;
        }
        int startX = -bgOffsetX + tileX * 64;
        for (int y = -bgOffsetY + tileY * 64; y < App.canvasHeight; y += 64) {
            for (int x = startX; x < App.canvasWidth; x += 64) {
                this.gameSprites.drawFrame(graphics, 4, x, y, 0);
            }
        }
        bgOffsetX--;
        bgOffsetY--;
    }

    /**
     * In game mode only the music is stopped; the menu defers to Screen.
     */
    public void exitGame() {
        if (this.mode != -1) {
            restoreSound();
            return;
        }
        super.exitGame();
    }
}

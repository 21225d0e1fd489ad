/*
 * Full-screen Nokia canvas that owns the game's display, input, sprite-font text drawing,
 * record-store saves and sound handles, and drives one game thread. That thread shows a timed
 * intro, then a loading message while GameCore is built, then runs a fixed-rate loop that calls
 * the current Screen's load() and repaints. Key events become bit flags kept in a held mask and a
 * pressed mask, which screens poll. Hiding the canvas suspends the loop and shows a resume prompt
 * until the star key is pressed, after which a remembered sound is queued once a frame countdown
 * runs out. Much of this state is static and reached through the instance field.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for the game thread started in the constructor, and CommandListener for the
 * Exit command of the fatal-error form.
 */
public class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int smallBoldBaseline = smallBoldFont.getBaselinePosition();
    /**
     * Line spacing is the font baseline plus fixed padding; for example, a small bold baseline of
     * 11 gives a spacing of 17.
     */
    public static final int smallBoldLineSpacing = smallBoldBaseline + 6;
    public static final int smallBaseline = smallFont.getBaselinePosition();
    public static final int smallLineSpacing = smallBaseline + 8;
    /**
     * For each sprite font (index 0 and 1), the inclusive range of character codes it can draw;
     * drawSpriteText skips every character outside this range.
     */
    public static final short[] charRangeStart = new short[]{ 45, 43 };
    public static final short[] charRangeEnd = new short[]{ 57, 57 };
    /**
     * One row per sprite font, indexed by character code minus that font's range start, so each
     * row holds end - start + 1 entries (13 and 15); an entry of -1 means there is no sprite frame
     * and the character is drawn with the system font.
     */
    public static final byte[][] charIndexMap = new byte[][]{
            { 10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
            { 12, -1, 11, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }
    };
    /**
     * Set in the constructor and used again by showFatalError to swap the canvas for the error
     * form.
     */
    private static Display display;
    public static InputStream resourceStream = null;
    /**
     * Controls the main loop in run(); showFatalError and stopRunning clear it, which ends the
     * loop and destroys the MIDlet.
     */
    private boolean running = false;
    /**
     * While true, and once the intro is over, paint shows only the loading message; run() clears
     * it after GameCore has become the current screen.
     */
    private boolean loadingScreen = true;
    public Screen currentScreen;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Bit mask of the action flags from getGameAction whose keys are still down; releaseKey clears
     * them.
     */
    public int heldKeys = 0;
    /**
     * Bit mask of flags pressed since they were last consumed; a release does not clear it, so a
     * short tap is still seen by consumeKeyPressed.
     */
    public int pressedKeyFlags;
    /**
     * Most recently pressed flag and the time it was pressed, used by isKeyRepeating.
     */
    public int lastKey = 0;
    public long lastKeyTime;
    /**
     * Index 0 and 1 must match the font index used by charRangeStart, charRangeEnd and
     * charIndexMap; loadSpriteFonts fills both.
     */
    public static Sprite2[] spriteFonts = new Sprite2[2];
    public static Random random = new Random();
    public static boolean[] sfxEnabled = new boolean[]{ true, true };
    public static String[] menuLabels;
    public static GameCanvas instance;
    /**
     * Chooses between the two keypad tables in getGameAction and getKeyLabel; 1 selects the
     * alternative table, any other value the default one.
     */
    public static byte keyLayout = 0;
    /**
     * A name's position here is its index into resourceData once initResourceKeys has copied this
     * array into resourceKeys.
     */
    public static String[] resourceNames = new String[]{
            "a0", "a1", "a2", "a3", "action_icons.png", "action_icons.sprite", "alpha.sprite",
            "alpha_00.png", "alpha_01.png", "archer.png", "archer.sprite", "archer_arrow.sprite",
            "archer_arrow_00.png", "archer_arrow_01.png", "archer_arrow_02.png", "archer_arrow_03.png",
            "arrow.png", "arrow.sprite", "arrow_icons.png", "arrow_icons.sprite", "big_circle.sprite",
            "big_circle_00.png", "big_circle_01.png", "bridge.sprite", "bridge_00.png", "bridge_01.png",
            "bridge_02.png", "bridge_bg.png", "buildings.sprite", "buildings_00.png", "buildings_01.png",
            "buttons.png", "buttons.sprite", "b_smoke.sprite", "b_smoke_00.png", "b_smoke_01.png",
            "b_smoke_02.png", "b_smoke_03.png", "catapult.png", "catapult.sprite", "chars.sprite",
            "chars_00.png", "chars_01.png", "chars_02.png", "chars_03.png", "chars_04.png",
            "chars_05.png", "chars_06.png", "chars_07.png", "chars_08.png", "chars_09.png",
            "chars_10.png", "chars_11.png", "crater.png", "crater.sprite", "cursor.sprite",
            "cursor_00.png", "cursor_01.png", "cursor_02.png", "cursor_03.png", "cursor_04.png",
            "cursor_05.png", "fish.sprite", "fish_00.png", "fish_01.png", "golem.png", "golem.sprite",
            "grass.sprite", "grass_00.png", "grass_01.png", "grass_02.png", "grass_03.png", "hill_bg.png",
            "hud_icons.png", "hud_icons.sprite", "hud_icons_2.png", "hud_icons_2.sprite",
            "intro0.png", "intro1.png", "intro2.png", "intro3.png", "intro4.png", "intro5.png",
            "king.sprite", "kingslash.sprite", "kingslash_00.png", "kingslash_01.png", "kingwave.png",
            "kingwave.sprite", "king_00.png", "king_01.png", "king_02.png", "king_03.png",
            "king_heads.png", "king_heads.sprite", "king_heads_back.png", "king_heads_back.sprite",
            "king_head_icons.png", "king_head_icons.sprite", "lchars.sprite", "lchars_00.png",
            "lchars_01.png", "lchars_02.png", "lchars_03.png", "lchars_04.png", "lchars_05.png",
            "lchars_06.png", "lchars_07.png", "lchars_08.png", "lchars_09.png", "lchars_10.png",
            "lchars_11.png", "lchars_12.png", "levelup.png", "levelup.sprite", "lizard.png",
            "lizard.sprite", "logo.png", "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7",
            "menu.sprite", "menu_00.png", "menu_01.png", "menu_02.png", "menu_03.png",
            "menu_04.png", "menu_05.png", "menu_06.png", "menu_07.png", "menu_icons.sprite",
            "menu_icons_00.png", "menu_icons_01.png", "menu_icons_02.png", "menu_icons_03.png",
            "menu_icons_04.png", "menu_icons_05.png", "menu_icons_06.png", "menu_icons_07.png",
            "menu_icons_08.png", "menu_icons_09.png", "mini_icons.png", "mini_icons.sprite",
            "mountain.sprite", "mountain_00.png", "mountain_01.png", "mountain_02.png",
            "mountain_bg.png", "ms_logo.png", "portraits.png", "portraits.sprite", "redspark.png",
            "redspark.sprite", "road.sprite", "road_00.png", "road_01.png", "road_02.png",
            "s0", "s1", "s10", "s11", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9",
            "side_arrow.png", "side_arrow.sprite", "skeleton.sprite", "skeleton_00.png",
            "skeleton_01.png", "skeleton_02.png", "skeleton_03.png", "skeleton_04.png",
            "skeleton_05.png", "skeleton_06.png", "skeleton_07.png", "slash.png", "slash.sprite",
            "small_circle.png", "small_circle.sprite", "small_spark.png", "small_spark.sprite",
            "smoke.png", "smoke.sprite", "soldier.png", "soldier.sprite", "spark.png", "spark.sprite",
            "spell.png", "spell.sprite", "spider.png", "spider.sprite", "status.png", "status.sprite",
            "stiles0.sprite", "stiles0_00.png", "stiles0_01.png", "stiles0_02.png", "stiles0_03.png",
            "stiles0_04.png", "stiles0_05.png", "stiles0_06.png", "stiles0_07.png", "stiles0_08.png",
            "stiles0_09.png", "stiles0_10.png", "stiles0_11.png", "stiles0_12.png", "stiles0_13.png",
            "stiles0_14.png", "stiles0_15.png", "stiles0_16.png", "stiles0_17.png", "stone.sprite",
            "tiles0.prop", "tiles0.sprite", "tiles0_00.png", "tiles0_01.png", "tiles0_02.png",
            "tiles0_03.png", "tiles0_04.png", "tiles0_05.png", "tiles0_06.png", "tiles0_07.png",
            "tiles0_08.png", "tiles0_09.png", "tiles0_10.png", "tiles0_11.png", "tiles0_12.png",
            "tiles0_13.png", "tiles0_14.png", "tiles0_15.png", "tiles0_16.png", "tiles0_17.png",
            "tiles0_18.png", "tiles0_19.png", "tiles0_20.png", "tiles0_21.png", "tiles0_22.png",
            "tiles0_23.png", "tiles0_24.png", "tiles0_25.png", "tiles0_26.png", "tiles0_27.png",
            "tiles0_28.png", "tiles0_29.png", "tiles0_30.png", "tiles0_31.png", "tiles0_32.png",
            "tiles0_33.png", "tiles0_34.png", "tiles0_35.png", "tiles0_36.png", "tombstone.png",
            "town.sprite", "town_00.png", "town_01.png", "town_02.png", "town_bg.png", "units.bin",
            "unit_icons.sprite", "unit_icons_00.png", "unit_icons_01.png", "unit_icons_02.png",
            "unit_icons_03.png", "unit_icons_04.png", "unit_icons_05.png", "unit_icons_06.png",
            "unit_icons_07.png", "unit_icons_08.png", "unit_icons_09.png", "unit_icons_10.png",
            "unit_icons_11.png", "unit_icons_12.png", "unit_icons_13.png", "unit_icons_14.png",
            "unit_icons_15.png", "unit_icons_16.png", "unit_icons_17.png", "unit_icons_18.png",
            "unit_icons_19.png", "unit_icons_20.png", "unit_icons_21.png", "unit_icons_22.png",
            "unit_icons_23.png", "water.sprite", "watermagic.png", "watermagic.sprite",
            "water_00.png", "water_01.png", "water_02.png", "wisp.png", "wisp.sprite",
            "wizard.sprite", "wizard_00.png", "wizard_01.png", "wizard_02.png", "wizard_03.png",
            "wizard_04.png", "wizard_05.png", "woods_bg.png", "wyvern.sprite", "wyvern_00.png",
            "wyvern_01.png", "wyvern_02.png", "wyvern_03.png"
    };
    /**
     * When true, hideNotify leaves the paused flag set instead of clearing it.
     */
    public boolean keepHidden;
    public boolean paused = false;
    /**
     * Sound to replay after a resume, or -1 for none; run() queues it once countdown reaches zero,
     * then resets it to -1.
     */
    public static int pendingSoundId = -1;
    public static int pendingParam;
    /**
     * Frames left before the pending sound is queued; the star key sets it to 60, which at 65 ms
     * per frame is about 3.9 seconds.
     */
    public static int countdown;
    /**
     * While set, run() skips the frame update and paint shows the resume prompt; only the star key
     * in keyPressed clears it.
     */
    public static boolean suspended = false;
    public boolean repaintPending = false;
    public boolean introRunning = true;
    public int introFrame = 0;
    public boolean anyKeyPressed = false;
    public static final String[] soundNames = new String[]{
            "main_theme", "bg_story", "bg_good", "bg_bad",
            "battle_good", "battle_bad", "victory", "gameover", "game_complete"
    };
    public static final byte[] soundFlags = new byte[]{ 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    public static Sound[] sounds;
    public static Sound currentSound;
    public static int[] layoutSizes = new int[]{ 110, 30, 27, 27 };
    public static int currentSoundId;
    public static int currentSoundParam;
    /**
     * Must be parallel to resourceKeys, since findResourceData returns the entry at the matching
     * key's index.
     */
    public static byte[][] resourceData;
    public static String[] resourceKeys;
    public static String errorText = "";
    public static final String[] unitNames = new String[]{
            "soldier", "archer.", "lizard", "wizard", "wisp",
            "spider", "golem", "catapult", "wyvern", "king_0",
            "skeleton", "unit_icons"
    };

    public GameCanvas(MIDlet midlet) {
        // instance is set before anything can fail, so static code can reach the canvas even
        // during startup.
        instance = this;
        try {
            display = Display.getDisplay(midlet);
            Screen.canvas = this;
            // Strings are loaded before the thread starts, because run() and paint read
            // Screen.getString.
            Screen.loadStrings("/lang.dat", false);
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
            display.setCurrent(this);
            new Thread(this).start();
        } catch (Exception e) {
            // Any startup exception swaps the display to the fatal-error form.
            this.showFatalError(e.toString());
        }
    }

    public static int randomBelow(int bound) {
        return randomRange(0, bound);
    }

    /**
     * max must be greater than min, since equal bounds divide by zero; for example, randomRange(3,
     * 7) gives 3 + |n| % 4, a value from 3 to 6.
     */
    public static int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    public static int randomInt() {
        return random.nextInt();
    }

    /**
     * Reads record 1 of the store named name + slot; a missing store or any read error gives null
     * instead of an exception.
     */
    public static byte[] loadRecord(String name, int slot) throws Exception {
        String recordName = name + slot;
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(recordName, false);
            data = store.getRecord(1);
        } catch (Exception e) {
        } finally {
            // If opening failed, store is still null and this close call throws, which is
            // swallowed here.
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        return data;
    }

    public static void saveRecord(String name, int slot, byte[] data) throws Exception {
        String recordName = name + slot;
        try {
            // Deleting first means the reopened store is normally empty, so the data becomes
            // record 1; the setRecord branch covers a store that still holds records.
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception ignored) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    public static int recordStoreFreeSpace(String storeName) {
        int freeSpace = 0;
        RecordStore store = null;
        try {
            // Opening with create set to true makes the store if it is absent; any failure returns
            // 0.
            store = RecordStore.openRecordStore(storeName, true);
            freeSpace = store.getSizeAvailable();
        } catch (Exception ignored) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        return freeSpace;
    }

    /**
     * Treats each character as one sprite frame wide; for example, a frame width of 6 and "123"
     * give 18.
     */
    public static int textWidth(byte font, String text) {
        return spriteFonts[font].getWidth() * text.length();
    }

    public static int fontHeight(byte font) {
        return spriteFonts[font].getHeight();
    }

    public static void setDrawColor(Graphics graphics, int color) {
        graphics.setColor(color);
    }

    /**
     * Sets the color through Nokia DirectGraphics so the top byte of color acts as alpha for the
     * fillRect that follows.
     */
    public static void fillArgbRect(Graphics graphics, int color, int x, int y, int width, int height) {
        DirectUtils.getDirectGraphics(graphics).setARGBColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public void showNotify() {
        // Clearing keys stops a key held while hidden from staying set; the screen is
        // re-initialised on every show.
        this.clearKeys();
        if (this.currentScreen != null) {
            this.currentScreen.init();
        }
    }

    public void hideNotify() {
        this.clearKeys();
        if (this.currentScreen != null) {
            // A hide while the game is unpaused suspends the loop; a sound is remembered for
            // replay only when its parameter is 0.
            if (!this.paused) {
                suspended = true;
                if (currentSound != null && currentSoundParam == 0) {
                    pendingSoundId = currentSoundId;
                    pendingParam = currentSoundParam;
                }
                stopSound();
            }
            // A paused game keeps its screen active, while an unpaused one is deactivated.
            this.currentScreen.setActive(!this.paused);
            if (!this.keepHidden) {
                this.paused = false;
            }
        } else {
            // With no screen yet (intro or loading), hiding only marks the canvas as suspended.
            suspended = true;
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public static void drawAlignedText(Graphics graphics, String text, int x, int y, int font, int align) {
        // Shifts the origin by the sprite-text size; for example, HCENTER at x = 100 with a text
        // width of 30 starts drawing at 85.
        if ((align & Graphics.RIGHT) != 0) {
            x -= textWidth((byte) font, text);
        } else if ((align & Graphics.HCENTER) != 0) {
            x -= textWidth((byte) font, text) / 2;
        }
        if ((align & Graphics.BOTTOM) != 0) {
            y -= fontHeight((byte) font);
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= fontHeight((byte) font) / 2;
        }
        drawSpriteText(graphics, text, x, y, font);
    }

    public static void drawSpriteText(Graphics graphics, String text, int x, int y, int font) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            // Characters outside the font's code range are skipped and do not move x.
            if (ch >= charRangeStart[font] && ch <= charRangeEnd[font]) {
                byte index = charIndexMap[font][ch - charRangeStart[font]];
                if (index != -1) {
                    spriteFonts[font].setFrame(index);
                    spriteFonts[font].paint(graphics, x, y);
                    x += spriteFonts[font].getWidth();
                } else {
                    // Fallback for characters without a frame: draws them one at a time in the
                    // Graphics' current font and advances by that font's width rather than the
                    // sprite width.
                    String str = new String(new byte[]{ (byte) ch });
                    graphics.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
                    x += graphics.getFont().stringWidth(str);
                }
            }
        }
    }

    public static void drawPlainText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    public void setScreen(Screen screen) {
        this.clearKeys();
        if (this.currentScreen != null) {
            this.currentScreen.setActive(false);
        }
        // The new screen is initialised before it becomes current, so paint keeps drawing the old
        // one until the new one is ready.
        screen.init();
        this.currentScreen = screen;
    }

    public void requestRepaint() {
        this.repaintPending = true;
        this.repaint();
        // serviceRepaints blocks until paint finishes, so the game thread never runs the next
        // frame step while painting.
        this.serviceRepaints();
    }

    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("No pic" + path);
            return null;
        }
    }

    public void paint(Graphics graphics) {
        // Draw states in priority order: intro logos, loading message, suspended prompt, then the
        // current screen.
        if (this.introRunning) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Frames 0 to 2 show the first logo and frames 3 to 9 the second; frame 10 is plain
            // white.
            if (this.introFrame >= 0 && this.introFrame < 3) {
                graphics.drawImage(this.loadImage("/logo1.png"), 60, 100, Graphics.LEFT | Graphics.TOP);
            }
            if (this.introFrame >= 3 && this.introFrame < 10) {
                graphics.drawImage(this.loadImage("/logo2.png"), 55, 96, Graphics.LEFT | Graphics.TOP);
            }
        } else if (this.loadingScreen) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setFont(smallBoldFont);
            graphics.setColor(0);
            graphics.drawString(Screen.getString(58), screenWidth / 2, screenHeight / 2 - 1, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (suspended) {
            graphics.setFont(smallBoldFont);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xFFFFFF);
            // Subtraction binds tighter than the shift, so y is (screenHeight - baseline) / 2; for
            // example, 208 and 12 give 98.
            graphics.drawString(Screen.getString(21), screenWidth >> 1, screenHeight - smallBoldBaseline >> 1, Graphics.HCENTER | Graphics.TOP);
        } else {
            this.currentScreen.paint(graphics);
        }
    }

    // Maps a key code to the game's action bit flags; layout 1 is the alternative keypad layout.
    public int getGameAction(int keyCode) {
        // Both keypad tables return 1, 2, 4, 8 and 16 for up, down, left, right and fire, matching
        // the fallback below; the negative codes map to GameCore's back and confirm values.
        try {
            if (keyLayout == 1) {
                switch (keyCode) {
                    case KEY_NUM1: return 1;
                    case KEY_NUM3: return 2;
                    case KEY_NUM2: return 4;
                    case KEY_NUM0: return 32;
                    case KEY_POUND: return 16;
                    case KEY_STAR: return 8;
                    case KEY_NUM9: return 64;
                    case KEY_NUM8: return 128;
                    case KEY_NUM7: return 512;
                    case KEY_NUM6: return 256;
                    case -7: return GameCore.backKey;
                    case -6: return GameCore.confirmKey;
                }
            } else {
                switch (keyCode) {
                    case KEY_NUM1: return 64;
                    case KEY_NUM3: return 128;
                    case KEY_NUM2: return 1;
                    case KEY_NUM4: return 4;
                    case KEY_NUM0: return 32;
                    case KEY_NUM5: return 16;
                    case -11:
                    case -7: return GameCore.backKey;
                    case -6: return GameCore.confirmKey;
                    case KEY_NUM9: return 512;
                    case KEY_NUM6: return 8;
                    case KEY_NUM7: return 256;
                    case KEY_NUM8: return 2;
                }
            }
            // Keys missing from the keypad table fall back to the platform's game actions;
            // anything still unknown, or any exception, yields 4096.
            switch (super.getGameAction(keyCode)) {
                case Canvas.UP:
                    return 1;
                case Canvas.DOWN:
                    return 2;
                case Canvas.LEFT:
                    return 4;
                case Canvas.RIGHT:
                    return 8;
                case Canvas.FIRE:
                    return 16;
                default:
                    return 4096;
            }
        } catch (Exception e) {
            return 4096;
        }
    }

    /**
     * The inverse of the keypad tables in getGameAction: each flag from 1 to 512 maps back to the
     * key that getGameAction turns into that flag, and the platform supplies the key's display
     * name.
     */
    public String getKeyLabel(int flag) {
        int keyCode = 0;
        if (keyLayout == 1) {
            switch (flag) {
                case 1: keyCode = KEY_NUM1; break;
                case 2: keyCode = KEY_NUM3; break;
                case 4: keyCode = KEY_NUM2; break;
                case 8: keyCode = KEY_STAR; break;
                case 16: keyCode = KEY_POUND; break;
                case 32: keyCode = KEY_NUM0; break;
                case 64: keyCode = KEY_NUM9; break;
                case 128: keyCode = KEY_NUM8; break;
                case 256: keyCode = KEY_NUM6; break;
                case 512: keyCode = KEY_NUM7; break;
            }
        } else {
            switch (flag) {
                case 1: keyCode = KEY_NUM2; break;
                case 2: keyCode = KEY_NUM8; break;
                case 4: keyCode = KEY_NUM4; break;
                case 8: keyCode = KEY_NUM6; break;
                case 16: keyCode = KEY_NUM5; break;
                case 32: keyCode = KEY_NUM0; break;
                case 64: keyCode = KEY_NUM1; break;
                case 128: keyCode = KEY_NUM3; break;
                case 256: keyCode = KEY_NUM7; break;
                case 512: keyCode = KEY_NUM9; break;
            }
        }
        return super.getKeyName(keyCode);
    }

    public void keyPressed(int keyCode) {
        this.anyKeyPressed = true;
        // While suspended, only the star key counts: it resumes the game and starts the 60-frame
        // countdown for the pending sound; every other key is dropped.
        if (suspended) {
            if (keyCode == KEY_STAR) {
                suspended = false;
                countdown = 60;
            }
        } else {
            int gameAction = this.getGameAction(keyCode);
            // The flag is recorded before the screen is called, so the screen can already read it
            // through isKeyHeld or consumeKeyPressed.
            this.pressKey(gameAction);
            if (this.currentScreen != null) {
                this.currentScreen.keyPressed(keyCode, gameAction);
            }
        }
    }

    public boolean anyKeyHeld() {
        return this.heldKeys != 0;
    }

    public void clearKeys() {
        this.heldKeys = this.lastKey = 0;
        this.pressedKeyFlags = 0;
    }

    /**
     * Reads and clears the flag in one step; for example, with flags 17 and key 16 it returns true
     * and leaves 1.
     */
    public boolean consumeKeyPressed(int key) {
        boolean wasPressed = (this.pressedKeyFlags & key) != 0;
        this.pressedKeyFlags &= ~key;
        return wasPressed;
    }

    public boolean isKeyHeld(int key) {
        return (this.heldKeys & key) != 0;
    }

    public void keyReleased(int keyCode) {
        this.releaseKey(this.getGameAction(keyCode));
    }

    public boolean isKeyRepeating(int key) {
        // True once the same key has been held for at least 400 ms; releasing that key resets
        // lastKey, so repeating stops.
        return this.lastKey == key && System.currentTimeMillis() - this.lastKeyTime >= 400L;
    }

    public void pressKey(int key) {
        this.lastKey = key;
        this.lastKeyTime = System.currentTimeMillis();
        this.heldKeys |= key;
        this.pressedKeyFlags |= key;
    }

    public void releaseKey(int key) {
        // lastKey is cleared only if the released key was the most recent one, so releasing an
        // older key does not cancel repeat detection.
        if (key == this.lastKey) {
            this.lastKey = 0;
        }
        this.heldKeys &= ~key;
    }

    public void showFatalError(String message) {
        // Stopping the loop here ends run() even while the error form is on screen.
        this.running = false;
        Form form = new Form("Fatal error!");
        form.append(message);
        form.addCommand(new Command("Exit", Command.EXIT, 1));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public void stopRunning() {
        this.running = false;
    }

    public static void loadSpriteFonts() throws Exception {
        spriteFonts[0] = new Sprite2("chars");
        spriteFonts[1] = new Sprite2("lchars");
    }

    public void run() {
        try {
            this.requestRepaint();
            // The intro advances every 200 ms and ends after frame 10, so it takes 11 frames,
            // about 2.2 seconds.
            while (this.introRunning) {
                this.repaint();
                try {
                    Thread.sleep(200L);
                } catch (Exception ignored) {
                }
                this.introFrame++;
                if (this.introFrame > 10) {
                    this.introRunning = false;
                }
            }
            this.requestRepaint();
            try {
                Thread.sleep(500L);
            } catch (Exception ignored) {
            }
            menuLabels = new String[]{ Screen.getString(25), Screen.getString(24) };
            // GameCore is built while the loading message is on screen; it becomes current before
            // loadingScreen is cleared, so paint never reaches a null screen.
            GameCore gameCore = new GameCore();
            this.requestRepaint();
            this.currentScreen = gameCore;
            this.loadingScreen = false;
            this.running = true;
            gameCore.start();
            while (this.running) {
                try {
                    long frameStart = System.currentTimeMillis();
                    if (this.isShown() && !suspended) {
                        // The pending sound waits out the countdown, which only runs while the
                        // canvas is shown and not suspended.
                        if (pendingSoundId >= 0 && --countdown <= 0) {
                            queueSound(pendingSoundId, pendingParam);
                            pendingSoundId = -1;
                        }
                        this.currentScreen.load();
                        this.requestRepaint();
                    }
                    // Aims for 65 ms per frame with at least 10 ms of sleep; for example, a 20 ms
                    // frame sleeps 45 ms and a 70 ms frame sleeps 10 ms.
                    int sleep = 65 - (int) (System.currentTimeMillis() - frameStart);
                    if (sleep < 10) {
                        sleep = 10;
                    }
                    if (sleep > 0) {
                        try {
                            Thread.sleep(sleep);
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception e) {
                    // An exception in one frame is printed and the loop goes on with the next
                    // frame.
                    e.printStackTrace();
                }
            }
            stopSound();
            // Leaving the loop ends the application; destroyApp then stops the loop and clears the
            // MIDlet's static references.
            if (GameMidlet.midlet != null) {
                GameMidlet.midlet.notifyDestroyed();
                GameMidlet.midlet.destroyApp(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.showFatalError(e.toString());
        }
    }

    public static void resetSound(int soundId) {
    }

    public static void initSounds() {
        // Allocates the four sound slots only once; later calls keep the existing sounds.
        if (sounds == null) {
            sounds = new Sound[4];
        }
    }

    public static void loadSound(int soundId) {
        try {
            // Builds the sound from the packed resource "a" + soundId with format code 1; a
            // failure leaves the slot unchanged.
            sounds[soundId] = new Sound(findResourceData("a" + soundId), 1);
        } catch (Exception ignored) {
        }
    }

    public static void stopSound() {
        try {
            // currentSoundId is reset to -1 only when a sound was actually playing.
            if (currentSound != null) {
                currentSound.stop();
                currentSound = null;
                currentSoundId = -1;
            }
        } catch (Exception ignored) {
        }
    }

    public static void setSoundState(int soundId, int param) {
    }

    public static void queueSound(int soundId, int param) {
    }

    public static void stopSoundById(int soundId) {
        try {
            // Compares by reference, so this stops playback only when the current sound is the one
            // in that slot.
            if (currentSound == sounds[soundId]) {
                currentSound.stop();
                currentSound = null;
                currentSoundId = -1;
            }
        } catch (Exception ignored) {
        }
    }

    public static void initResourceKeys() {
        if (resourceKeys == null) {
            // resourceKeys shares the resourceNames array; lookups before this call find
            // resourceKeys null.
            resourceKeys = resourceNames;
        }
    }

    public static byte[] findResourceData(String name) throws Exception {
        // Linear search; the first matching name wins, and an unknown name returns null.
        for (int i = 0; i < resourceKeys.length; i++) {
            if (name.equals(resourceKeys[i])) {
                return resourceData[i];
            }
        }
        return null;
    }

    public static void resetGame() {
    }

    public void commandAction(Command command, Displayable displayable) {
        // Used only by the fatal-error form's Exit command; it ends the MIDlet directly.
        GameMidlet.midlet.notifyDestroyed();
    }
}

/*
 * Implements one screen class that serves as many kinds of menu and information panel, chosen by
 * the byte type: a button menu with an eased selection offset, a scrolling strip of unit slots,
 * unit stat cards, word-wrapped message and list boxes, a scrollable tile map, an icon bar, a
 * left/right selector and a paged container of child panels. The constructor or a setup method
 * sizes the panel and sets type and state. processInput then runs once per tick: it reads keys
 * through Screen.canvas, advances the scroll, slide, blink and sparkle animations, and reports
 * choices to the shared static game through onMenuAction, with code 0 on confirm, 1 on back and 2
 * or 3 when the selection moves. renderTo draws only while dirty is set, so any step that changes
 * what is shown must set it. A type 15 container owns child panels, forwards input to them and
 * draws only the ones on its current page.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuPanel extends Screen {
   public Image buttonImage;
   public Image buttonSelectedImage;
   /**
    * Index 0 allows the confirm key and index 1 the back key; processInput reads these flags and
    * renderTo uses them to decide which key labels to draw.
    */
   public boolean[] keyEnabled = {false, false};
   public int margin = 5;
   public int textColor = 13553358;
   /**
    * Pixel gap used throughout the unit cards and slot strip: 1 on screens up to 143 pixels wide,
    * otherwise 2.
    */
   public static final int SPACING = GameCanvas.screenWidth <= 143 ? 1 : 2;
   /**
    * Height of a separator: a one-pixel line with SPACING above and below, so 3 or 5 pixels.
    */
   public static final int SEPARATOR_HEIGHT = SPACING * 2 + 1;
   /**
    * Lifecycle: 0 runs the opening step or slide-in, 1 turns into 3 on the next tick, 2 accepts
    * input, and 3 makes both processInput and renderTo return at once.
    */
   public byte state = 2;
   /**
    * Number of ticks between blink toggles; blinkOffset flips once each time blinkTimer reaches
    * this value.
    */
   public short blinkPeriod = 3;
   /**
    * Shared game object used for sprites, sizes and callbacks; it must be assigned before any
    * setup or input call and before constructing panels of type 15, 3, 2 or 5, whose constructor
    * branches read it.
    */
   public static GameCore game;
   public String[] items;
   public Sprite[] icons;
   /**
    * Final x after anchoring; drawX animates toward it while state is 0, and posY plays the same
    * role for y but without animation.
    */
   public int targetX;
   public int posY;
   public int width;
   public int height;
   /**
    * Vertical pitch of a text row in list types, but the horizontal pitch of one slot in type 3
    * and of one icon in type 13.
    */
   public int rowHeight;
   public Font font = GameCanvas.smallFont;
   public int selectedIndex;
   public int itemCount;
   /**
    * Toggles between 0 and 2 while blinking, and is used to hide map markers and arrows and to
    * make the container's page arrows bob by 2 pixels.
    */
   public int blinkOffset;
   public int blinkTimer;
   public int drawX;
   public int drawY;
   public byte sidePadding = 8;
   public byte type;
   /**
    * Bits 1, 2, 4 and 8 remove the top, bottom, left and right border; each removed edge also
    * removes its inset (5 pixels top and bottom, 8 left and right) from the usable area.
    */
   public int borderFlags;
   /**
    * renderTo clears this and draws nothing while it is false, so every visible change must set
    * it.
    */
   public boolean dirty = false;
   /**
    * Asks renderTo to repaint the game background first, but only while this panel is the current
    * screen.
    */
   public boolean redrawBackground = false;
   public Unit[] units;
   public int lineGap;
   public int textOffsetY;
   public byte owner;
   public byte portraitFrame = -1;
   /**
    * Index of the first item shown; in type 3 it wraps modulo itemCount so the strip scrolls in a
    * circle.
    */
   public int scrollTop;
   public int visibleCount;
   public int portraitWidth;
   /**
    * Pixel offset of a scroll still in progress; positive means content is still arriving from
    * above or the left, and processInput eases it back to 0.
    */
   public int scrollOffset;
   public String[] titleLines;
   /**
    * Milliseconds until a list or message closes itself; -1 disables the countdown, and each tick
    * takes 50 off it.
    */
   public int timeout = -1;
   public boolean blinking = true;
   public int slideSteps;
   public Unit unit;
   public boolean clearKeysOnOpen = true;
   public boolean decorated = true;
   public Screen backScreen;
   /**
    * Extra offset that centres the rows or slots inside the space left after dividing it into
    * whole rows.
    */
   public int contentOffset;
   public Sprite2[] orbiters;
   /**
    * Fade step out of 5 used to blend text and frame colours; init sets it to 4 and processInput
    * counts it back down to 0 for a fade-in.
    */
   public int highlight;
   public boolean scrollable = false;
   public Vector children;
   /**
    * Index of the focused child in a container, or -1 when none has focus yet.
    */
   public int focusIndex = -1;
   public boolean focusable;
   /**
    * When true, a container passes active input to every child instead of only the focused one.
    */
   public boolean allActive;
   public int viewColumn;
   public int viewRow;
   public int visibleColumns;
   public int visibleRows;
   public byte[][] mapTiles;
   public Vector markers;
   public int mapColumns;
   public int mapRows;
   public int gradientColor = 2370117;
   public int backgroundColor = 2370117;
   public Sprite sideIcon;
   /**
    * Optional panel painted before this one in renderTo, so it appears underneath.
    */
   public MenuPanel popup;
   public int page;
   /**
    * Highest page index that holds a child; the container draws a down arrow while page is below
    * it.
    */
   public int lastPage;
   // usable height of each of the five pages of a container panel
   public int[] pageHeights;
   public int pageHeight;
   /**
    * Left x for list rows when 0 or more; the default -1 centres each row instead.
    */
   public int textX = -1;
   /**
    * Base angle in degrees of each ring slot, spaced angleStep apart starting at 0.
    */
   public short[] angles;
   public int ringPhase;
   public int innerRadius;
   public int outerRadius;
   public int angle;
   public int halfStep;
   public int angleStep;
   public int currentAngle;
   /**
    * Remaining animation offset after a selection move; while non-zero, held keys are ignored and
    * sparkles that finish their frames are hidden.
    */
   public int rotationOffset;
   public int iconSize;
   public int iconHalf;
   public byte ringStyle;
   public Sprite2 slotSprite;

   /**
    * Resets the panel for a full redraw, re-scatters the sparkles and starts the fade-in; for a
    * container the same reset is applied to each child, but the children do not repaint the
    * background because the container already does.
    */
   public void init() {
      this.rotationOffset = 0;
      if(this.orbiters != null) {
         this.layoutOrbiters();
      }

      this.highlight = 4;
      this.dirty = true;
      this.redrawBackground = true;
      if(game != null) {
         // Asks the game to repaint as a whole, because the panel's old image may still be on
         // screen.
         game.invalidate();
      }

      if(this.popup != null) {
         this.popup.dirty = true;
      }

      if(this.type == 15) {
         for(int index = 0; index < this.children.size(); ++index) {
            MenuPanel child = (MenuPanel)this.children.elementAt(index);
            child.init();
            child.redrawBackground = false;
         }
      }

   }

   /**
    * key is 0 for confirm or 1 for back; any other value is outside the two-element array.
    */
   public void setKeyEnabled(byte key, boolean enabled) {
      this.keyEnabled[key] = enabled;
   }

   public void setBackScreen(Screen backScreen) {
      this.backScreen = backScreen;
      // Back is enabled exactly when there is a screen to return to.
      this.keyEnabled[1] = backScreen != null;
   }

   /**
    * Returns null when the image cannot be created, so the drawing code has to cope with a missing
    * button image.
    */
   public Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         System.out.println("No pic" + path);
         return null;
      }
   }

   /**
    * Sets type-specific sizes and defaults; panels made by the setup methods usually pass 0 here
    * and get their real type from the setup call.
    */
   public MenuPanel(byte type, int borderFlags) {
      this.type = type;
      this.borderFlags = borderFlags;
      this.buttonImage = this.loadImage("/pic/MainMenu.png");
      this.buttonSelectedImage = this.loadImage("/pic/MainMenu2.png");
      if(type == 15) {
         // A container's first page spans the view below the header sprite; addChild derives the
         // other pages from this value.
         this.pageHeight = game.viewHeight - game.headerSprite.getHeight();
         this.blinking = true;
      } else if(type != 0 && type != 11) {
         // Unit slot strip: lists the current player's units and works out how many slots fit
         // between the two horizontal scroll arrows.
         if(type == 3) {
            this.slotSprite = game.unitSlotSprite;
            // slotSprite must be set before initOrbiters, because the sparkles are placed inside
            // the slot sprite's bounds.
            this.initOrbiters();
            this.blinking = false;
            this.focusable = true;
            this.lineGap = GameCanvas.smallLineSpacing - GameCanvas.smallBaseline;
            this.width = game.viewWidth;
            this.height = game.unitSlotSprite.getHeight() + SEPARATOR_HEIGHT;
            // Without the bottom-border bit, 5 extra pixels leave room for the bottom inset that
            // renderTo removes.
            if((borderFlags & 2) == 0) {
               this.height += 5;
            }

            this.units = Unit.listUnits(game.currentPlayer);
            this.itemCount = this.units.length;
            int gap = 3;
            int available = this.width - game.hScrollArrows.getWidth() * 2;
            if((borderFlags & 4) == 0) {
               available -= 8;
            }

            if((borderFlags & 8) == 0) {
               available -= 8;
            }

            // Slots are counted at sprite width plus a 3-pixel gap. Example: 176 wide with
            // 10-pixel arrows gives 156, minus 16 for both side insets gives 140; 30-pixel slots
            // make 140/33 = 4 slots.
            this.visibleCount = available / (game.unitSlotSprite.getWidth() + gap);
            if(this.visibleCount > this.itemCount) {
               this.visibleCount = this.itemCount;
            }

            // The space is then divided evenly: 140/4 gives a 35-pixel pitch, and contentOffset
            // centres what is left over, here (140-140)/2 = 0.
            this.rowHeight = available / this.visibleCount;
            this.contentOffset = (available - this.rowHeight * this.visibleCount) / 2;
            this.state = 2;
         } else if(type != 2 && type != 5) {
            if(type != 7 && type == 8) {
               this.blinkPeriod = 8;
               this.keyEnabled[0] = true;
            }
         } else {
            this.blinking = false;
            this.height = 5 + SPACING + 24 + SEPARATOR_HEIGHT + game.iconFrame.getHeight() * 2 + SPACING + SPACING + 1;
            if(type == 5) {
               // Type 5 shows an existing unit, adding one more row for the experience bar; the
               // unit is the one under the game cursor.
               this.height += SEPARATOR_HEIGHT + GameCanvas.smallBaseline;
               this.unit = game.getUnitAt(game.cursorX, game.cursorY, (byte)0);
               this.selectedIndex = this.unit.unitType;
               this.owner = this.unit.owner;
               this.width = game.viewWidth;
            } else {
               this.owner = game.currentPlayer;
               this.width = game.viewWidth;
            }
         }
      } else {
         // Types 0 and 11 draw no frame and allow both confirm and back by default.
         this.decorated = false;
         this.keyEnabled[0] = true;
         this.keyEnabled[1] = true;
      }

      this.dirty = true;
   }

   /**
    * Builds a popup list holding wrapped text as wide as the game view, with no title; the -1
    * height makes it size itself to the text.
    */
   public MenuPanel subPanel(String text) {
      this.popup = new MenuPanel((byte)10, 0);
      this.popup.setupWrappedText(null, text, game.viewWidth, -1);
      return this.popup;
   }

   /**
    * Places a child in the container and updates the page table; a child that would cross a page
    * boundary shortens that page so the child starts the next one.
    */
   public void addChild(MenuPanel child, int x, int y, int anchor) {
      if(this.children == null) {
         this.children = new Vector();
      }

      // Built on the first addChild call: page 0 keeps pageHeight, and later pages lose the header
      // sprite's height, which is where the header band is drawn.
      if(this.pageHeights == null) {
         this.pageHeights = new int[5];

         for(int index = 0; index < 5; ++index) {
            this.pageHeights[index] = this.pageHeight;
            if(index > 0) {
               this.pageHeights[index] -= game.headerSprite.getHeight();
            }
         }
      }

      // The child is positioned before its y is read, so the anchor affects which page it falls
      // on.
      child.setPosition(x, y, anchor);
      int childY = child.posY;
      int pageIndex = 0;

      // a child that crosses a page boundary ends that page early
      while(pageIndex < 5) {
         // Walks down the pages subtracting their heights. Example: pages of 100, 80, 80 and a
         // child at y 150 of height 30 ends on page 1 at 50; 50 + 30 is not over 80, so page 1
         // keeps its height and lastPage becomes 1.
         if(childY >= this.pageHeights[pageIndex]) {
            childY -= this.pageHeights[pageIndex];
            ++pageIndex;
            continue;
         }

         // Example: a child at y 90 of height 20 on a 100-pixel page would cross the edge, so page
         // 0 shrinks to 90 and lastPage becomes at least 1; the child is not moved.
         if(childY + child.height > this.pageHeights[pageIndex]) {
            this.pageHeights[pageIndex] = childY;
            if(pageIndex + 1 > this.lastPage) {
               this.lastPage = pageIndex + 1;
            }
         }

         if(pageIndex > this.lastPage) {
            this.lastPage = pageIndex;
         }
         break;
      }

      // Children never read confirm or back themselves; the container handles both and reports the
      // focused index.
      child.setKeyEnabled((byte)0, false);
      child.setKeyEnabled((byte)1, false);
      this.children.addElement(child);
   }

   /**
    * Turns the panel into a scrollable map view with a 4-pixel margin on each side, showing as
    * many whole tiles as fit in maxWidth by maxHeight; tiles is indexed by column, then row.
    */
   public void setupGrid(int maxWidth, int maxHeight, byte[][] tiles, Vector markers) {
      this.borderFlags = 15;
      this.mapTiles = tiles;
      this.markers = markers;
      this.blinkPeriod = 8;
      this.keyEnabled[0] = true;
      this.blinking = true;
      this.mapColumns = tiles.length;
      this.mapRows = tiles[0].length;
      int padding = 8;
      this.width = this.mapColumns * game.tileSprites[0].getWidth() + padding;
      this.height = this.mapRows * game.tileSprites[0].getHeight() + padding;
      // Example: 8-pixel tiles, 20 columns and maxWidth 100 gives 168 > 100, so visibleColumns =
      // 92/8 = 11 and the width becomes 96.
      if(this.width > maxWidth) {
         int tileWidth = game.tileSprites[0].getWidth();
         this.visibleColumns = (maxWidth - padding) / tileWidth;
         this.width = tileWidth * this.visibleColumns + padding;
      } else {
         this.visibleColumns = this.mapColumns;
      }

      if(this.height > maxHeight) {
         int tileHeight = game.tileSprites[0].getHeight();
         this.visibleRows = (maxHeight - padding) / tileHeight;
         this.height = tileHeight * this.visibleRows + padding;
      } else {
         this.visibleRows = this.mapRows;
      }

      this.type = 8;
   }

   /**
    * Applies Graphics anchor bits to the panel size. Example: width 60 with HCENTER at x 88 gives
    * targetX 58. It needs width and height set first, so the setup methods call it after sizing.
    */
   public void setPosition(int x, int y, int anchor) {
      this.targetX = x;
      this.posY = y;
      if((anchor & Graphics.HCENTER) != 0) {
         this.targetX -= this.width >> 1;
      } else if((anchor & Graphics.RIGHT) != 0) {
         this.targetX -= this.width;
      }

      if((anchor & Graphics.VCENTER) != 0) {
         this.posY -= this.height >> 1;
      } else if((anchor & Graphics.BOTTOM) != 0) {
         this.posY -= this.height;
      }

      // The drawn position matches the target at once, so a slide-in only happens if drawX is
      // later moved to the left of targetX.
      this.drawX = this.targetX;
      this.drawY = this.posY;
   }

   /**
    * A message box: wraps text beside an optional portrait and then runs setupList; without a
    * portrait, flags 14 keep only the top border, while with one the text area shrinks by the
    * portrait width minus 8.
    */
   public void setupMessage(String text, int width, int height, byte portraitFrame, byte style) {
      this.portraitFrame = portraitFrame;
      if(portraitFrame == -1) {
         this.borderFlags = 14;
      } else {
         this.portraitWidth = game.portraitSprite.getWidth() - 8;
      }

      // The 16 pixels are the two 8-pixel side insets.
      this.items = Screen.wrapText(text, width - this.portraitWidth - 16, GameCanvas.smallFont);
      this.setupList(null, this.items, width, height);
      this.scrollable = false;
      this.type = 7;
   }

   /**
    * Lays out a vertical list with an optional wrapped title; it works out how many rows fit,
    * whether scrolling is needed and the final height, and leaves the panel as type 10 and
    * interactive.
    */
   public void setupList(String title, String[] lines, int width, int height) {
      this.blinking = false;
      this.width = width;
      this.height = height;
      this.itemCount = lines.length;
      this.selectedIndex = 0;
      this.scrollTop = 0;
      this.scrollOffset = 0;
      this.scrollable = false;
      int wrapWidth = width - this.portraitWidth - 16;
      if(title != null) {
         this.titleLines = Screen.wrapText(title, wrapWidth, GameCanvas.smallFont);
      }

      this.items = lines;
      this.rowHeight = GameCanvas.smallLineSpacing;
      this.lineGap = GameCanvas.smallLineSpacing - GameCanvas.smallBaseline;
      this.textOffsetY = this.lineGap / 2;
      int available;
      // A height of 0 or less counts rows against the full screen height.
      if(height <= 0) {
         available = screenHeight;
      } else {
         available = height;
      }

      if((this.borderFlags & 1) == 0) {
         available -= 5;
      }

      if((this.borderFlags & 2) == 0) {
         available -= 5;
      }

      if(title != null) {
         available -= this.titleLines.length * this.rowHeight;
      }

      // Example: height 60 with all borders loses 10 to the insets, leaving 50; with 14-pixel
      // rows, (50-2)/14 = 3 rows, so a 5-line list becomes scrollable.
      this.visibleCount = (available - 2) / this.rowHeight;
      if(this.visibleCount > this.items.length) {
         this.visibleCount = this.items.length;
      } else if(this.visibleCount < this.items.length) {
         this.scrollable = true;
      }

      // a negative height means the panel sizes itself to its content
      if(height < 0) {
         this.height = 0;
         if(this.titleLines != null) {
            this.height = this.titleLines.length * this.rowHeight;
         }

         this.height += this.visibleCount * this.rowHeight;
         if((this.borderFlags & 1) == 0) {
            this.height += 5;
         }

         if((this.borderFlags & 2) == 0) {
            this.height += 5;
         }

         this.height += 2;
         this.contentOffset = 1;
      } else {
         // For a fixed height, the unused space is split evenly: (50 - 3*14)/2 = 4 pixels above
         // the rows.
         this.contentOffset = (available - this.visibleCount * this.rowHeight) / 2;
      }

      this.type = 10;
      this.state = 2;
   }

   /**
    * Wraps the text to the usable width and lays it out with setupList; when the result needs
    * scrolling, it wraps again narrower by the scroll arrow width so no line runs under the scroll
    * bar, and lays out again.
    */
   public void setupWrappedText(String title, String text, int width, int height) {
      int wrapWidth = width - this.portraitWidth;
      if((this.borderFlags & 4) == 0) {
         wrapWidth -= 8;
      }

      if((this.borderFlags & 8) == 0) {
         wrapWidth -= 8;
      }

      this.items = Screen.wrapText(text, wrapWidth, GameCanvas.smallFont);
      this.setupList(title, this.items, width, height);
      if(this.scrollable) {
         this.items = Screen.wrapText(text, wrapWidth - game.vScrollArrows.getWidth(), GameCanvas.smallFont);
         this.setupList(title, this.items, width, height);
      }

   }

   /**
    * Creates three sparkle sprites and scatters them; slotSprite must already be set.
    */
   private void initOrbiters() {
      this.orbiters = new Sprite2[3];

      for(int index = 0; index < this.orbiters.length; ++index) {
         this.orbiters[index] = new Sprite2(game.sparkleSprite);
      }

      this.layoutOrbiters();
   }

   /**
    * Shows every sparkle at a random spot and frame inside the slot sprite, so they do not animate
    * in step.
    */
   public void layoutOrbiters() {
      for(int index = 0; index < this.orbiters.length; ++index) {
         this.orbiters[index].setVisible(true);
         this.orbiters[index].setPosition(GameCanvas.randomBelow(this.slotSprite.getWidth()), GameCanvas.randomBelow(this.slotSprite.getHeight()));
         this.orbiters[index].setFrame(GameCanvas.randomBelow(this.orbiters[index].getFrameCount()));
      }

   }

   /**
    * Builds the icon bar: the selected label on the left and one framed icon per item packed
    * against the right edge.
    */
   public void setupIconMenu(String[] labels, Sprite[] icons, int x, int y, int anchor) {
      this.borderFlags = 15;
      this.items = labels;
      this.icons = icons;
      this.itemCount = this.items.length;
      this.width = 0;

      for(int index = 0; index < this.itemCount; ++index) {
         int labelWidth = GameCanvas.smallFont.stringWidth(this.items[index]);
         if(labelWidth > this.width) {
            this.width = labelWidth;
         }
      }

      this.lineGap = GameCanvas.smallLineSpacing - GameCanvas.smallBaseline;
      this.textOffsetY = this.lineGap / 2;
      this.iconSize = game.iconFrame.getWidth();
      this.rowHeight = this.iconSize + this.lineGap;
      // Example: a 40-pixel widest label, 3 icons at a 20-pixel pitch and 32 more pixels gives
      // 132, capped at the screen width.
      this.width += this.itemCount * this.rowHeight;
      this.width += 32;
      if(this.width > screenWidth) {
         this.width = screenWidth;
      }

      this.height = this.iconSize;
      // Positioned after sizing, because the anchor math depends on width and height.
      this.setPosition(x, y, anchor);
      this.type = 13;
      this.state = 2;
   }

   /**
    * Builds a one-line selector that shows only the selected label between two horizontal arrows;
    * a negative height means one row as tall as the larger of a text line and an arrow, plus the
    * insets.
    */
   public void setupSimpleMenu(String[] labels, int minWidth, int height) {
      this.items = labels;
      this.itemCount = this.items.length;
      this.focusable = true;
      this.blinking = false;
      this.height = height;
      int maxWidth = 0;

      for(int index = 0; index < this.items.length; ++index) {
         int labelWidth = GameCanvas.smallFont.stringWidth(this.items[index]);
         if(labelWidth > maxWidth) {
            maxWidth = labelWidth;
         }
      }

      // Fits the widest label plus both side insets and both arrows, but never less than minWidth.
      this.width = maxWidth + 16 + game.hScrollArrows.getWidth() * 2;
      if(this.width < minWidth) {
         this.width = minWidth;
      }

      if(this.height < 0) {
         this.height = GameCanvas.smallLineSpacing;
         if(game.hScrollArrows.getHeight() > this.height) {
            this.height = game.hScrollArrows.getHeight();
         }

         if((this.borderFlags & 1) == 0) {
            this.height += 5;
         }

         if((this.borderFlags & 2) == 0) {
            this.height += 5;
         }
      }

      this.type = 14;
      this.state = 2;
   }

   /**
    * Builds a vertical button list at a position: it fits the widest label, caps height at
    * maxHeight and lets setupList decide whether it scrolls.
    */
   public void setupButtonMenu(String[] labels, int x, int y, int minWidth, int maxHeight, int anchor, int align) {
      this.items = labels;
      this.itemCount = this.items.length;
      this.lineGap = GameCanvas.smallLineSpacing - GameCanvas.smallBaseline;
      this.rowHeight = GameCanvas.smallLineSpacing;
      int maxWidth = 0;

      for(int index = 0; index < this.items.length; ++index) {
         int labelWidth = GameCanvas.smallFont.stringWidth(this.items[index]);
         if(labelWidth > maxWidth) {
            maxWidth = labelWidth;
         }
      }

      this.width = maxWidth + 4 + 16;
      if(this.width > screenWidth) {
         this.width = screenWidth;
      } else if(this.width < minWidth) {
         // When the panel is widened to minWidth and align is 4, rows are drawn from textX instead
         // of centred. Example: width 60 widened to 100 gives textX 20.
         if(align == 4) {
            this.textX = (minWidth - this.width) / 2;
         }

         this.width = minWidth;
      }

      this.height = this.rowHeight * this.items.length + this.lineGap + 16;
      if(this.height > maxHeight) {
         this.height = maxHeight;
      }

      // setupList sets type 10 and recomputes rows; the type is then changed to 11 below so the
      // rows become selectable.
      this.setupList(null, this.items, this.width, this.height);
      // A scrolling list gains the scroll arrow width, so the text area keeps its size beside the
      // scroll bar.
      if(this.width < screenWidth && this.scrollable) {
         this.width += game.vScrollArrows.getWidth();
      }

      this.type = 11;
      this.setPosition(x, y, anchor);
   }

   /**
    * Prepares a ring of items: evenly spaced angles, an inner and outer radius from the slot
    * sprite size or the given height, and sparkles; it ends in state 0 so the first tick runs the
    * opening step.
    */
   public void setupRing(String[] labels, Sprite[] icons, int x, int y, int height, int anchor, byte style) {
      this.ringStyle = style;
      this.items = labels;
      this.icons = icons;
      this.itemCount = this.items.length;
      if(style == 1) {
         this.slotSprite = game.unitSlotSprite;
      } else if(style == 2) {
         this.slotSprite = game.iconFrame;
         // Style 2 pads the list to four entries with null labels, so the spacing never drops
         // below four slots.
         if(this.itemCount < 4) {
            String[] padded = new String[4];
            System.arraycopy(this.items, 0, padded, 0, this.itemCount);
            this.items = padded;
            this.itemCount = 4;
         }
      }

      this.lineGap = GameCanvas.smallLineSpacing - GameCanvas.smallBaseline;
      this.borderFlags = 15;
      this.iconSize = this.slotSprite.getWidth();
      this.iconHalf = this.iconSize >> 1;
      this.initOrbiters();
      this.angles = new short[this.itemCount];
      // Example: 5 items give a 72-degree step, a 36-degree half step and angles 0, 72, 144, 216
      // and 288.
      this.angleStep = 360 / this.itemCount;
      this.halfStep = this.angleStep / 2;
      this.angle = this.halfStep;

      for(int index = 0; index < this.itemCount; ++index) {
         this.angles[index] = (short)(this.angleStep * index);
      }

      // radii are fixed-point values scaled by 1024
      if(this.itemCount == 1) {
         // A single item sits at the centre, so its inner radius is 0.
         this.innerRadius = 0;
      } else if(height <= 0) {
         this.innerRadius = (this.slotSprite.getWidth() << 10) / (2 * Screen.cos(45));
         this.outerRadius = this.innerRadius + this.slotSprite.getWidth() / 2;
         // With no height given, the height is derived from the ring plus a text line and 2
         // pixels.
         height = this.outerRadius * 2 + GameCanvas.smallLineSpacing + 2;
      } else {
         int maxRadius = (this.slotSprite.getWidth() << 10) / Screen.cos(this.angleStep / 2) + this.slotSprite.getHeight() / 2;
         // With a height given, the outer radius fills it after reserving a text line, but is
         // capped at maxRadius.
         this.outerRadius = (height - GameCanvas.smallLineSpacing) / 2 - 2;
         if(this.outerRadius > maxRadius) {
            this.outerRadius = maxRadius;
         }

         this.innerRadius = this.outerRadius - this.slotSprite.getHeight() / 2;
      }

      this.ringPhase = 0;
      // The width is the ring's diameter.
      this.width = this.outerRadius * 2;
      this.height = height;
      this.state = 0;
      this.setPosition(x, y, anchor);
   }

   /**
    * Returns the next child index, step away, whose focusable flag is set, wrapping at both ends.
    * When no child had focus (index -1), a forward search that runs off the end returns -1. At
    * least one child must be focusable for the loop to end.
    */
   public int nextFocusable(int step) {
      int index = this.focusIndex;
      int start = index;
      int count = this.children.size();

      do {
         index += step;
         if(index < 0) {
            index = count - 1;
         } else if(index >= this.children.size()) {
            if(start < 0) {
               return -1;
            }

            index = 0;
         }
      } while(!((MenuPanel)this.children.elementAt(index)).focusable);

      return index;
   }

   /**
    * Loading runs one active input tick.
    */
   public void load() throws Exception {
      this.processInput(true);
   }

   /**
    * One tick of a panel: it fades, reads keys when active and interactive, runs the type's
    * navigation, then blinks and advances the opening animation. Inactive children still blink and
    * animate but ignore keys.
    */
   public void processInput(boolean active) throws Exception {
      if(this.state == 3) {
         return;
      }

      // Over the last 250 ms of a list's countdown, highlight climbs each tick, fading the panel
      // out; otherwise it decays toward 0.
      if(this.type == 10 && this.timeout > 0 && this.timeout <= 250) {
         ++this.highlight;
         this.dirty = true;
      } else if(this.highlight > 0) {
         --this.highlight;
         this.dirty = true;
      }

      if(active && this.state == 2) {
         int confirm = 0;
         // Key 16 counts as confirm as well; both keys are released so one press is not seen again
         // by the screen that handles the action.
         if(this.keyEnabled[0] && (Screen.canvas.consumeKeyPressed(GameCore.confirmKey) || Screen.canvas.consumeKeyPressed(16))) {
            confirm = 1;
            Screen.canvas.releaseKey(GameCore.confirmKey);
            Screen.canvas.releaseKey(16);
         }

         if(this.type == 0 || this.type == 3) {
            for(int index = 0; index < this.orbiters.length; ++index) {
               // A sparkle that reaches its last frame is moved to a new random spot fully inside
               // the slot, unless a move is still easing, in which case it is hidden until
               // layoutOrbiters shows it again.
               if(this.orbiters[index].getFrameIndex() == this.orbiters[index].getFrameCount() - 1) {
                  if(this.rotationOffset == 0) {
                     this.orbiters[index].setPosition(GameCanvas.randomBelow(this.slotSprite.getWidth() - this.orbiters[index].getWidth()), GameCanvas.randomBelow(this.slotSprite.getHeight() - this.orbiters[index].getHeight()));
                  } else {
                     this.orbiters[index].setVisible(false);
                  }
               }

               this.orbiters[index].nextFrame();
            }

            this.dirty = true;
         }

         if(this.type == 15) {
            // Up and down keys move focus between focusable children; the page is found by walking
            // pageHeights as in addChild, and a page change calls init so everything repaints.
            if(!this.allActive && this.focusIndex >= 0) {
               if(Screen.canvas.consumeKeyPressed(1)) {
                  ((MenuPanel)this.children.elementAt(this.focusIndex)).dirty = true;
                  this.focusIndex = this.nextFocusable(-1);
                  MenuPanel child = (MenuPanel)this.children.elementAt(this.focusIndex);
                  child.dirty = true;
                  int childY = child.posY;

                  for(int pageIndex = 0; pageIndex < 5; ++pageIndex) {
                     if(childY < this.pageHeights[pageIndex]) {
                        if(this.page != pageIndex) {
                           this.init();
                           this.page = pageIndex;
                        }
                        break;
                     }

                     childY -= this.pageHeights[pageIndex];
                  }
               } else if(Screen.canvas.consumeKeyPressed(2)) {
                  ((MenuPanel)this.children.elementAt(this.focusIndex)).dirty = true;
                  this.focusIndex = this.nextFocusable(1);
                  MenuPanel child = (MenuPanel)this.children.elementAt(this.focusIndex);
                  child.dirty = true;
                  int childY = child.posY;

                  for(int pageIndex = 0; pageIndex < 5; ++pageIndex) {
                     if(childY < this.pageHeights[pageIndex]) {
                        if(this.page != pageIndex) {
                           this.init();
                           this.page = pageIndex;
                        }
                        break;
                     }

                     childY -= this.pageHeights[pageIndex];
                  }
               }
            }

            if(confirm != 0) {
               // Confirm in a container reports the focused child's index with an empty label.
               game.onMenuAction(this, this.focusIndex, "", (byte)0);
               return;
            }

            // Only the focused child gets active input unless allActive is set; the others still
            // animate.
            for(int index = 0; index < this.children.size(); ++index) {
               MenuPanel child = (MenuPanel)this.children.elementAt(index);
               if(this.allActive) {
                  child.processInput(true);
               } else {
                  child.processInput(index == this.focusIndex);
               }
            }

            this.dirty = true;
         } else if(this.type == 0) {
            if(this.state == 2) {
               this.dirty = true;
               // Key presses start a move at once; rotationOffset records the distance still to
               // animate, and the index wraps at both ends.
               if(Screen.canvas.consumeKeyPressed(1)) {
                  this.rotationOffset -= this.angleStep;
                  this.currentAngle += this.angleStep;
                  --this.selectedIndex;
                  if(this.selectedIndex < 0) {
                     this.selectedIndex = this.itemCount - 1;
                  }
               } else if(Screen.canvas.consumeKeyPressed(2)) {
                  this.rotationOffset += this.angleStep;
                  this.currentAngle -= this.angleStep;
                  if(this.currentAngle < 0) {
                     this.currentAngle += 360;
                  }

                  ++this.selectedIndex;
                  if(this.selectedIndex >= this.itemCount) {
                     this.selectedIndex = 0;
                  }
               }

               if(this.rotationOffset != 0) {
                  // Halves the remaining offset each tick. Example: 72 becomes 36, 18, 9, 5, 3, 2,
                  // 1 and then 0, when the sparkles are scattered again.
                  int step = -this.rotationOffset / 2;
                  if(step == 0) {
                     this.rotationOffset = 0;
                  } else {
                     this.rotationOffset += step;
                  }

                  if(this.rotationOffset == 0) {
                     this.layoutOrbiters();
                  }
               } else if(Screen.canvas.isKeyRepeating(4)) {
                  this.rotationOffset -= this.angleStep;
                  this.currentAngle += this.angleStep;
                  --this.selectedIndex;
                  if(this.selectedIndex < 0) {
                     this.selectedIndex = this.itemCount - 1;
                  }
               } else if(Screen.canvas.isKeyRepeating(8)) {
                  this.rotationOffset += this.angleStep;
                  this.currentAngle -= this.angleStep;
                  if(this.currentAngle < 0) {
                     this.currentAngle += 360;
                  }

                  ++this.selectedIndex;
                  if(this.selectedIndex >= this.itemCount) {
                     this.selectedIndex = 0;
                  }
               }

               if(confirm != 0) {
                  game.onMenuAction(this, this.selectedIndex, this.items[this.selectedIndex], (byte)0);
                  return;
               }
            }
         } else if(this.type != 13 && this.type != 14) {
            if(this.type == 3) {
               // Eases the slide offset, removing half of it each tick. Example: 35 becomes 18, 9,
               // 5, 3, 2, 1 and then 0 once it is below 2.
               if(this.scrollOffset != 0) {
                  if(Math.abs(this.scrollOffset) < 2) {
                     this.scrollOffset = 0;
                  } else {
                     this.scrollOffset -= this.scrollOffset / 2;
                  }

                  this.dirty = true;
               }

               if(confirm != 0) {
                  game.onMenuAction(this, this.selectedIndex, this.items[this.selectedIndex], (byte)0);
                  return;
               }

               // The strip is circular: a selection that wrapped below scrollTop is first raised
               // by itemCount so it compares correctly against the window, then reduced modulo
               // itemCount.
               if(Screen.canvas.consumeKeyPressed(4)) {
                  if(this.selectedIndex < this.scrollTop) {
                     this.selectedIndex += this.itemCount;
                  }

                  --this.selectedIndex;
                  // Stepping left past the window makes the new slot the first visible one and
                  // starts a slide of one slot pitch.
                  if(this.selectedIndex < this.scrollTop) {
                     if(this.selectedIndex < 0) {
                        this.selectedIndex += this.itemCount;
                     }

                     this.scrollTop = this.selectedIndex;
                     this.scrollOffset = -this.rowHeight;
                  }

                  this.selectedIndex %= this.itemCount;
                  game.onMenuAction(this, this.selectedIndex, null, (byte)2);
                  this.layoutOrbiters();
                  this.dirty = true;
               } else if(Screen.canvas.consumeKeyPressed(8)) {
                  if(this.selectedIndex < this.scrollTop) {
                     this.selectedIndex += this.itemCount;
                  }

                  ++this.selectedIndex;
                  if(this.selectedIndex >= this.scrollTop + this.visibleCount) {
                     this.scrollOffset = this.rowHeight;
                     this.scrollTop = (this.scrollTop + 1) % this.itemCount;
                  }

                  this.selectedIndex %= this.itemCount;
                  game.onMenuAction(this, this.selectedIndex, null, (byte)3);
                  this.layoutOrbiters();
                  this.dirty = true;
               }
            } else if(this.type != 10 && this.type != 7 && this.type != 11) {
               // Map view: arrow keys move the visible window by one tile, never past any edge of
               // the map.
               if(this.type == 8) {
                  if(Screen.canvas.consumeKeyPressed(1)) {
                     if(this.viewRow > 0) {
                        --this.viewRow;
                        this.dirty = true;
                     }
                  } else if(Screen.canvas.consumeKeyPressed(2) && this.viewRow + this.visibleRows < this.mapRows) {
                     ++this.viewRow;
                     this.dirty = true;
                  }

                  if(Screen.canvas.consumeKeyPressed(4)) {
                     if(this.viewColumn > 0) {
                        --this.viewColumn;
                        this.dirty = true;
                     }
                  } else if(Screen.canvas.consumeKeyPressed(8) && this.viewColumn + this.visibleColumns < this.mapColumns) {
                     ++this.viewColumn;
                     this.dirty = true;
                  }
               }
            } else {
               // Once the countdown reaches 0, the panel hands over to backScreen.
               if(this.timeout != -1) {
                  if(this.timeout > 0) {
                     this.timeout -= 50;
                  } else {
                     Screen.canvas.setScreen(this.backScreen);
                  }
               }

               // Eases a list scroll by a third of a row plus 1 each tick. Example: 14-pixel rows
               // move 5 pixels per tick, 14, 9, 4 and then 0.
               if(this.scrollOffset > 0) {
                  this.scrollOffset -= this.rowHeight / 3 + 1;
                  if(this.scrollOffset < 0) {
                     this.scrollOffset = 0;
                  }

                  this.dirty = true;
               } else if(this.scrollOffset < 0) {
                  this.scrollOffset += this.rowHeight / 3 + 1;
                  if(this.scrollOffset > 0) {
                     this.scrollOffset = 0;
                  }

                  this.dirty = true;
               }

               // Keys are read only when no scroll is in progress.
               if(this.scrollOffset == 0) {
                  if((this.type == 11 || this.type == 10) && confirm != 0) {
                     game.onMenuAction(this, this.selectedIndex, this.items[this.selectedIndex], (byte)0);
                     return;
                  }

                  // Messages ignore the up key; button lists move the selection, and plain lists
                  // only scroll the view.
                  if(this.type != 7 && Screen.canvas.consumeKeyPressed(1)) {
                     if(this.type == 11) {
                        --this.selectedIndex;
                        // Wrapping from the first button to the last also shows the last full
                        // window.
                        if(this.selectedIndex < 0) {
                           this.selectedIndex = this.itemCount - 1;
                           this.scrollTop = this.itemCount - this.visibleCount;
                           if(this.type == 3) {
                              this.scrollTop = this.selectedIndex;
                           }
                        } else if(this.selectedIndex < this.scrollTop) {
                           this.scrollOffset = -this.rowHeight;
                           --this.scrollTop;
                        }

                        game.onMenuAction(this, this.selectedIndex, null, (byte)2);
                        this.dirty = true;
                     } else if(this.scrollTop > 0) {
                        this.scrollOffset = -this.rowHeight;
                        --this.scrollTop;
                        this.dirty = true;
                     }

                     // Keys are cleared after a move so a key read later in this tick does not act
                     // again.
                     Screen.canvas.clearKeys();
                  }

                  // In a message the back key also pages forward, and at the end of the text it
                  // reports action 0 with index 0.
                  if(Screen.canvas.consumeKeyPressed(2) || this.type == 7 && Screen.canvas.consumeKeyPressed(GameCore.backKey)) {
                     if(this.type == 11) {
                        ++this.selectedIndex;
                        // Wrapping from the last button to the first jumps back to the top of the
                        // list.
                        if(this.selectedIndex >= this.itemCount) {
                           this.selectedIndex = 0;
                           this.scrollTop = 0;
                        } else if(this.selectedIndex >= this.scrollTop + this.visibleCount) {
                           this.scrollOffset = this.rowHeight;
                           ++this.scrollTop;
                        }

                        game.onMenuAction(this, this.selectedIndex, null, (byte)3);
                        this.dirty = true;
                     } else if(this.scrollTop + this.visibleCount < this.items.length) {
                        this.scrollOffset = this.rowHeight;
                        ++this.scrollTop;
                        this.dirty = true;
                     } else if(this.type == 7) {
                        game.onMenuAction(this, 0, null, (byte)0);
                        return;
                     }

                     Screen.canvas.clearKeys();
                  }
               }
            }
         } else if(Screen.canvas.consumeKeyPressed(4)) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
               this.selectedIndex = this.itemCount - 1;
            }

            if(this.type == 14) {
               game.onMenuAction(this, this.selectedIndex, null, (byte)2);
            }

            this.dirty = true;
         } else if(Screen.canvas.consumeKeyPressed(8)) {
            ++this.selectedIndex;
            if(this.selectedIndex >= this.itemCount) {
               this.selectedIndex = 0;
            }

            if(this.type == 14) {
               game.onMenuAction(this, this.selectedIndex, null, (byte)2);
            }

            this.dirty = true;
         } else if(confirm != 0) {
            game.onMenuAction(this, this.selectedIndex, this.items[this.selectedIndex], (byte)0);
            return;
         }

         // Back switches to backScreen when one is set, then reports code 1 with the current item,
         // or -1 when there are no items.
         if(this.state == 2 && this.keyEnabled[1]) {
            if(Screen.canvas.consumeKeyPressed(GameCore.backKey)) {
               Screen.canvas.releaseKey(GameCore.backKey);
               Screen.canvas.clearKeys();
               if(this.backScreen != null) {
                  Screen.canvas.setScreen(this.backScreen);
               }

               if(this.items != null) {
                  game.onMenuAction(this, this.selectedIndex, this.items[this.selectedIndex], (byte)1);
               } else {
                  game.onMenuAction(this, -1, null, (byte)1);
               }

               return;
            }
         }
      }

      // Blinking flips blinkOffset between 0 and 2 every blinkPeriod ticks.
      if(this.blinking && ++this.blinkTimer >= this.blinkPeriod) {
         if(this.blinkOffset == 0) {
            this.blinkOffset = 2;
         } else {
            this.blinkOffset = 0;
         }

         this.blinkTimer = 0;
         this.dirty = true;
      }

      switch(this.state) {
      case 0:
         // A panel of type 0 opens without animation, and by default drops keys still held from
         // the previous screen.
         if(this.type == 0) {
            this.state = 2;
            if(this.clearKeysOnOpen) {
               Screen.canvas.clearKeys();
            }
         } else if(this.type == 13) {
            // The icon bar halves its distance twice, then snaps. Example: from 0 to 40 it goes
            // 20, 30 and then 40.
            this.drawX += (this.targetX - this.drawX) / 2;
            ++this.slideSteps;
            if(this.slideSteps == 2) {
               this.state = 2;
               this.drawX = this.targetX;
            }
         } else {
            // Other panels cover a quarter of the distance per tick, at least 1 pixel, moving
            // right only, so they expect to start at or left of targetX. Example: 0 to 40 goes 10,
            // 17, 22, 26 and so on, until it is exact.
            int step = (this.targetX - this.drawX) / 4;
            if(step <= 0) {
               step = 1;
            }

            this.drawX += step;
            if(this.drawX == this.targetX) {
               this.state = 2;
            }
         }

         this.dirty = true;
         break;
      case 1:
         this.state = 3;
         break;
      default:
         break;
      }
   }

   /**
    * Fills a rectangle with its four corner pixels left out by overlapping two rectangles, each 1
    * pixel narrower on one axis; heights up to 2 are filled plainly.
    */
   public static void fillRoundedRect(Graphics g, int x, int y, int w, int h) {
      if(h <= 2) {
         g.fillRect(x, y, w, h);
      } else {
         g.fillRect(x, y + 1, w, h - 2);
         g.fillRect(x + 1, y, w - 2, h);
      }
   }

   public void paint(Graphics g) {
      this.renderTo(g, 0, 0, false);
   }

   /**
    * Draws the panel shifted by the translation when dirty, then clears the flag; a container
    * passes forMenuItem as true for its focused child so it gets a highlight fill.
    */
   public void renderTo(Graphics g, int translateX, int translateY, boolean forMenuItem) {
      if(this.state == 3) {
         return;
      }

      if(!this.dirty) {
         return;
      }

      this.dirty = false;
      // Type 0 draws no frame of its own, so the background is repainted behind it each time.
      if(Screen.canvas.currentScreen == this && this.redrawBackground || this.type == 0) {
         game.drawBackground(g);
      }

      this.redrawBackground = false;
      g.setClip(0, 0, screenWidth, screenHeight);
      if(this.popup != null) {
         this.popup.paint(g);
      }

      int originX = this.drawX + translateX;
      int originY = this.drawY + translateY;
      // Types 0 and 13 have no frame; the others fade the frame with the same highlight step as
      // their text.
      if(this.type != 0 && this.type != 13) {
         drawFrameWithColors(g, originX, originY, this.width, this.height, this.borderFlags, this.backgroundColor, this.gradientColor, this.highlight, 5);
         g.setClip(0, 0, screenWidth, screenHeight);
      }

      int innerWidth = this.width;
      int innerHeight = this.height;
      // Removes the border insets so drawing below starts inside the frame: 5 pixels top and
      // bottom, 8 left and right.
      if((this.borderFlags & 1) == 0) {
         innerHeight -= 5;
         originY += 5;
      }

      if((this.borderFlags & 2) == 0) {
         innerHeight -= 5;
      }

      if((this.borderFlags & 4) == 0) {
         originX += 8;
         innerWidth -= 8;
      }

      if((this.borderFlags & 8) == 0) {
         innerWidth -= 8;
      }

      g.translate(originX, originY);
      g.setFont(this.font);
      // The side icon is drawn only when there are no items, or when the first label still fits
      // after reserving twice the icon's width.
      if(this.sideIcon != null && (this.items == null || this.font.stringWidth(this.items[0]) < innerWidth - this.sideIcon.getWidth() * 2)) {
         this.sideIcon.drawAligned(g, 0, innerHeight / 2, Graphics.VCENTER | Graphics.LEFT);
      }

      if(forMenuItem) {
         g.setColor(5594742);
         fillRoundedRect(g, 0, 0, innerWidth, innerHeight);
      }

      switch(this.type) {
      case 0:
         for(int index = 0; index < this.angles.length; ++index) {
            if(this.selectedIndex == index) {
               g.drawImage(this.buttonSelectedImage, -50, -100 + 28 * index, 0);
               g.setColor(255, 255, 255);
               g.drawString(this.items[index], -28, -98 + 28 * index, 0);
            } else {
               g.drawImage(this.buttonImage, -50, -100 + 28 * index, 0);
            }

            g.setColor(255, 255, 255);
            g.drawString(this.items[index], -28, -98 + 28 * index, 0);
         }
         break;
      case 2:
      case 5:
         {
            // Unit card: the unit sprite and name on the top row, cost (type 2) or health (type 5)
            // at the right, then separators and stat cells.
            g.setClip(0, 0, innerWidth, innerHeight);
            int pad = SPACING;
            int iconWidth = game.statIcons.getWidth();
            int top = pad;
            this.unit.paint(g, -this.unit.x + pad, -this.unit.y + top);
            int centerY = top + this.unit.getHeight() / 2;
            g.setFont(GameCanvas.smallFont);
            g.setColor(this.textColor);
            GameCanvas.drawPlainText(g, this.unit.label, pad + this.unit.getWidth() + pad, centerY - GameCanvas.smallBaseline / 2, Graphics.TOP | Graphics.LEFT);
            String text;
            if(this.type == 2) {
               text = "" + this.unit.cost;
               game.goldIcon.drawFrame(g, 1, innerWidth - pad - GameCanvas.textWidth((byte)1, text), centerY, Graphics.VCENTER | Graphics.RIGHT);
            } else {
               text = "" + this.unit.health;
            }

            GameCanvas.drawAlignedText(g, text, innerWidth - pad, centerY, 1, Graphics.VCENTER | Graphics.RIGHT);
            this.lineGap = GameCanvas.smallLineSpacing - GameCanvas.smallBaseline;
            int lineY = top + (this.unit.getHeight() + SPACING);
            g.setColor(this.textColor);
            g.drawLine(pad, lineY, innerWidth - pad - pad, lineY);
            int rowY = lineY + (1 + SPACING);
            if(this.type == 5) {
               int barHeight = GameCanvas.smallBaseline;
               int barCenterY = rowY + barHeight / 2;
               int labelX = pad;
               GameCanvas.drawPlainText(g, Screen.getString(97), labelX, rowY, Graphics.TOP | Graphics.LEFT);
               int barX = labelX + (GameCanvas.smallFont.stringWidth(Screen.getString(97)) + pad);
               int barWidth = innerWidth - barX - pad - game.statIcons.getWidth() - iconWidth - pad;
               g.setColor(this.textColor);
               fillRoundedRect(g, barX, rowY, barWidth, barHeight);
               g.setColor(2370117);
               // The experience bar fill is proportional and at least 1 pixel. Example: a 60-pixel
               // bar with 15 of 40 experience fills 22 pixels.
               int filled = barWidth * this.unit.experience / this.unit.expToNextLevel();
               if(filled <= 0) {
                  filled = 1;
               }

               g.fillRect(barX + 1, rowY + 1, filled, barHeight - 2);
               int levelX = innerWidth - pad - iconWidth;
               game.statIcons.drawFrame(g, 2, levelX, barCenterY, Graphics.VCENTER | Graphics.RIGHT);
               GameCanvas.drawAlignedText(g, "" + this.unit.level, levelX, barCenterY, 0, Graphics.VCENTER | Graphics.LEFT);
               int separatorY = rowY + (barHeight + SPACING);
               g.setColor(this.textColor);
               g.drawLine(pad, separatorY, innerWidth - pad - pad, separatorY);
               rowY = separatorY + (1 + SPACING);
            }

            // Two cells share each row, with SPACING on both sides and between them.
            int cellWidth = (innerWidth - pad * 3) / 2;
            int statHeight = game.statIcons.getHeight();
            int frameHeight = game.iconFrame.getHeight();
            int halfFrame = frameHeight / 2;

            // attack and defence on the first row, movement on the second
            for(int row = 0; row < 2; ++row) {
               int barY = rowY + halfFrame - statHeight / 2;
               int cellX = pad;

               for(int column = 0; column < 2; ++column) {
                  // The second cell of the second row is skipped, leaving three stat cells.
                  if(row == 0 || column == 0) {
                     int barX = cellX + halfFrame;
                     fillRoundedRect(g, barX, barY, cellWidth - halfFrame, statHeight);
                     game.iconFrame.paint(g, cellX, rowY);
                     int stat = row * 2 + column;
                     if(stat == 0 || stat == 1) {
                        game.statIcons.drawFrame(g, stat, barX, rowY + halfFrame, Graphics.HCENTER | Graphics.VCENTER);
                     }

                     int bonus = 0;
                     if(stat == 0) {
                        // Type 5 adds the unit's attack and defence scores as a bonus, shown with
                        // trend arrow frame 1 when positive and frame 2 when negative.
                        if(this.type == 5) {
                           bonus = this.unit.attackScore(null);
                        }

                        text = (this.unit.minAttack + bonus) + "-" + (this.unit.maxAttack + bonus);
                     } else if(stat == 1) {
                        if(this.type == 5) {
                           bonus = this.unit.defenseScore(null);
                        }

                        text = "" + (this.unit.armor + bonus);
                     } else if(stat == 2) {
                        game.effectSprites[5].drawAligned(g, barX, rowY + halfFrame, Graphics.HCENTER | Graphics.VCENTER);
                        text = "" + Unit.moveBudget[this.unit.unitType];
                     }

                     GameCanvas.drawAlignedText(g, text, cellX + frameHeight + 1, rowY + halfFrame, 0, Graphics.VCENTER | Graphics.LEFT);
                     if(bonus > 0) {
                        game.trendArrows.drawFrame(g, 1, barX + cellWidth - halfFrame - 1, rowY + halfFrame, Graphics.VCENTER | Graphics.RIGHT);
                     } else if(bonus < 0) {
                        game.trendArrows.drawFrame(g, 2, barX + cellWidth - halfFrame - 1, rowY + halfFrame, Graphics.VCENTER | Graphics.RIGHT);
                     }

                     cellX += cellWidth + SPACING;
                  }
               }

               rowY += frameHeight;
            }

            int bottomY = rowY + SPACING;
            g.setColor(this.textColor);
            g.drawLine(pad, bottomY, innerWidth - pad - pad, bottomY);
            break;
         }
      case 3:
         {
            g.setClip(0, 0, innerWidth, innerHeight);
            int pad = SPACING;
            g.setColor(11515819);
            g.drawLine(SPACING, pad, innerWidth - SPACING * 2, pad);
            int centerY = pad + (1 + SPACING) + game.unitSlotSprite.getHeight() / 2;
            // The strip starts after the left arrow, shifted by the slide offset and the centring
            // offset.
            int slotX = game.hScrollArrows.getWidth() + this.scrollOffset + this.contentOffset;
            int first = this.scrollTop;
            int last = this.scrollTop + this.visibleCount;
            // During a slide, one extra slot is drawn on the side the content comes from, so no
            // gap shows.
            if(this.scrollOffset > 0) {
               --first;
               slotX -= this.rowHeight;
            } else if(this.scrollOffset < 0) {
               ++last;
            }

            for(int slot = first; slot < last; ++slot) {
               // Indices wrap both ways, so a first slot of -1 maps to the last unit.
               int index = slot % this.itemCount;
               if(index < 0) {
                  index += this.itemCount;
               }

               int slotCenterX = slotX + this.rowHeight / 2;
               if(index == this.selectedIndex) {
                  game.unitSlotSprite.drawFrame(g, 1, slotCenterX, centerY, Graphics.HCENTER | Graphics.VCENTER);
               } else {
                  game.unitSlotSprite.drawFrame(g, 0, slotCenterX, centerY, Graphics.HCENTER | Graphics.VCENTER);
               }

               Unit slotUnit = this.units[index];
               // The last argument is true when the unit costs more than the current player's
               // gold.
               slotUnit.draw(g, slotCenterX - slotUnit.x - slotUnit.getWidth() / 2, centerY - slotUnit.y - slotUnit.getHeight() / 2, slotUnit.cost > game.gold[game.currentPlayer]);
               if(index == this.selectedIndex) {
                  // Sparkles are drawn only on the selected slot, from the corner of a square the
                  // size of the slot width.
                  int sparkleX = slotCenterX - this.slotSprite.getWidth() / 2;
                  int sparkleY = centerY - this.slotSprite.getWidth() / 2;

                  for(int orbiter = 0; orbiter < this.orbiters.length; ++orbiter) {
                     this.orbiters[orbiter].drawSequence(g, sparkleX, sparkleY, Graphics.TOP | Graphics.LEFT);
                  }
               }

               slotX += this.rowHeight;
            }

            game.hScrollArrows.drawFrame(g, 0, 0, centerY, Graphics.VCENTER | Graphics.LEFT);
            game.hScrollArrows.drawFrame(g, 1, innerWidth, centerY, Graphics.VCENTER | Graphics.RIGHT);
            break;
         }
      case 7:
      case 10:
      case 11:
         {
            g.setFont(GameCanvas.smallFont);
            if(this.portraitFrame != -1) {
               game.portraitSprite.drawFrame(g, this.portraitFrame, -8, innerHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

            // Rows fill the width left of the portrait; the title is centred above them and
            // separated by a line.
            int areaWidth = innerWidth - this.portraitWidth;
            g.setClip(0, 0, areaWidth, this.height - 10);
            int listTop = 0;
            int lineY = 0;
            if(this.titleLines != null) {
               g.setColor(GameCore.blendColor(16777215, this.backgroundColor, this.highlight, 5));

               for(int line = 0; line < this.titleLines.length; ++line) {
                  GameCanvas.drawPlainText(g, this.titleLines[line], this.portraitWidth + areaWidth / 2, lineY + this.textOffsetY, Graphics.TOP | Graphics.HCENTER);
                  lineY += this.rowHeight;
               }

               g.setColor(10463131);
               g.drawLine(0, lineY, areaWidth - 1, lineY);
               listTop = lineY;
            }

            int visibleTop = lineY + this.contentOffset;
            g.setColor(this.textColor);
            int first = this.scrollTop;
            int last = this.scrollTop + this.visibleCount;
            // As in the slot strip, one extra row is drawn on the side a scroll comes from.
            if(this.scrollOffset > 0) {
               --first;
               lineY -= this.rowHeight;
            } else if(this.scrollOffset < 0) {
               ++last;
            }

            int rowY = lineY + (this.scrollOffset + this.contentOffset);
            g.setClip(this.portraitWidth, listTop, areaWidth, innerHeight - listTop);
            int rowWidth = areaWidth;
            if(this.scrollable) {
               rowWidth -= game.vScrollArrows.getWidth();
            }

            int centerX = this.portraitWidth + rowWidth / 2;

            for(int line = first; line < last; ++line) {
               // rows partly outside the list fade towards the background
               int hidden = 0;
               if(rowY < visibleTop) {
                  hidden = visibleTop - rowY;
               } else if(rowY + this.rowHeight > innerHeight - this.contentOffset) {
                  hidden = rowY + this.rowHeight - innerHeight + this.contentOffset;
               }

               int color;
               // In a button list the selected row gets a filled bar and its text blends toward
               // white instead of the text colour.
               if(this.type == 11 && line == this.selectedIndex) {
                  g.setColor(5594742);
                  fillRoundedRect(g, 0, rowY, rowWidth, this.rowHeight);
                  color = GameCore.blendColor(this.backgroundColor, 16777215, this.rowHeight - hidden, this.rowHeight);
               } else {
                  color = GameCore.blendColor(this.backgroundColor, this.textColor, this.rowHeight - hidden, this.rowHeight);
               }

               // The highlight fade is applied on top of the edge fade.
               g.setColor(GameCore.blendColor(color, this.backgroundColor, this.highlight, 5));
               if(this.textX >= 0) {
                  GameCanvas.drawPlainText(g, this.items[line], this.textX, rowY + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
               } else {
                  GameCanvas.drawPlainText(g, this.items[line], centerX, rowY + this.textOffsetY, Graphics.TOP | Graphics.HCENTER);
               }

               rowY += this.rowHeight;
            }

            if(this.scrollable) {
               int arrowHeight = game.vScrollArrows.getHeight();
               int arrowWidth = game.vScrollArrows.getWidth();
               int trackWidth = game.vScrollArrows.getWidth() / 2;
               // The scroll track sits between the two arrows. Example: a 42-pixel track with 3 of
               // 10 rows visible gives a 12-pixel thumb, moved down 4 pixels for each step of
               // scrollTop.
               int trackHeight = innerHeight - arrowHeight * 2 - 2;
               int trackX = areaWidth - (arrowWidth + trackWidth) / 2;
               if(trackHeight > 2) {
                  g.setColor(this.textColor);
                  fillRoundedRect(g, trackX, arrowHeight + 1, trackWidth, trackHeight);
                  int thumbHeight = (trackHeight - 2) * this.visibleCount / this.itemCount;
                  if(thumbHeight < 1) {
                     thumbHeight = 1;
                  }

                  g.setColor(2370117);
                  fillRoundedRect(g, trackX + 1, arrowHeight + (trackHeight - 2) * this.scrollTop / this.itemCount + 2, trackWidth - 2, thumbHeight);
                  game.vScrollArrows.drawFrame(g, 0, areaWidth - arrowWidth, 0, Graphics.TOP | Graphics.LEFT);
                  game.vScrollArrows.drawFrame(g, 1, areaWidth - arrowWidth, innerHeight, Graphics.BOTTOM | Graphics.LEFT);
               } else {
                  if(this.scrollTop > 0) {
                     game.vScrollArrows.drawFrame(g, 0, areaWidth - arrowWidth, 0, Graphics.TOP | Graphics.LEFT);
                  }

                  if(this.scrollTop + this.visibleCount < this.itemCount) {
                     game.vScrollArrows.drawFrame(g, 1, areaWidth - arrowWidth, innerHeight, Graphics.BOTTOM | Graphics.LEFT);
                  }
               }
            }

            // A message also draws a down arrow at its bottom right corner, outside the inner clip
            // and below the bottom inset when that border exists.
            if(this.type == 7) {
               g.setClip(0, 0, screenWidth, screenHeight);
               int arrowY = innerHeight;
               if((this.borderFlags & 2) == 0) {
                  arrowY += 5;
               }

               game.vScrollArrows.drawFrame(g, 1, areaWidth + this.portraitWidth, arrowY, Graphics.BOTTOM | Graphics.RIGHT);
            }
            break;
         }
      case 8:
         {
            game.drawPanelBackground(g, 0, 0, this.width, this.height);
            int tileWidth = game.tileSprites[0].getWidth();
            int tileHeight = game.tileSprites[0].getHeight();
            // Only the window from viewRow and viewColumn is drawn, starting 4 pixels in to match
            // the padding from setupGrid.
            int endRow = this.visibleRows + this.viewRow;
            int endColumn = this.visibleColumns + this.viewColumn;
            int tileY = 4;

            for(int row = this.viewRow; row < endRow; ++row) {
               int tileX = 4;

               for(int column = this.viewColumn; column < endColumn; ++column) {
                  int sprite = game.tileTypes[this.mapTiles[column][row]];
                  if(this.mapTiles[column][row] >= game.firstBuildingTile) {
                     sprite = 2 * ((this.mapTiles[column][row] - game.firstBuildingTile) / 2) + 8 + sprite - 8;
                  }

                  game.tileSprites[sprite].draw(g, tileX, tileY);
                  tileX += tileWidth;
               }

               tileY += tileHeight;
            }

            // Unit markers come from game.sprites; markers only turns them on, and they are hidden
            // whenever blinkOffset is 2, so they blink.
            if(this.markers != null && this.blinkOffset == 0) {
               int baseX = -this.viewColumn * tileWidth + 4;
               int baseY = -this.viewRow * tileHeight + 4;
               int count = game.sprites.size();

               for(int index = 0; index < count; ++index) {
                  Unit marked = (Unit)game.sprites.elementAt(index);
                  if(marked.tileX >= this.viewColumn && marked.tileX < endColumn && marked.tileY >= this.viewRow && marked.tileY < endRow) {
                     // The marker frame is chosen from the owner's player colour.
                     game.unitMarkers.drawFrame(g, game.playerColors[marked.owner] - 1, marked.tileX * tileWidth + baseX, marked.tileY * tileHeight + baseY, 0);
                  }
               }
            }

            // Scroll arrows blink with the markers and appear only on sides where more of the map
            // lies.
            if(this.blinkOffset == 0) {
               if(this.viewRow > 0) {
                  game.vScrollArrows.drawFrame(g, 0, innerWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
               }

               if(this.viewRow + this.visibleRows < this.mapRows) {
                  game.vScrollArrows.drawFrame(g, 1, innerWidth / 2, innerHeight, Graphics.BOTTOM | Graphics.HCENTER);
               }

               if(this.viewColumn > 0) {
                  game.hScrollArrows.drawFrame(g, 0, 0, innerHeight / 2, Graphics.VCENTER | Graphics.LEFT);
               }

               if(this.viewColumn + this.visibleColumns < this.mapColumns) {
                  game.hScrollArrows.drawFrame(g, 1, innerWidth, innerHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
               }
            }
            break;
         }
      case 13:
         {
            int barHeight = GameCanvas.smallLineSpacing;
            int barY = (this.height - barHeight) / 2;
            g.setColor(GameCore.blendColor(1645370, 16777215, this.highlight, 5));
            fillRoundedRect(g, 0, barY, this.width, barHeight);
            g.setFont(GameCanvas.smallFont);
            g.setColor(16777215);
            GameCanvas.drawPlainText(g, this.items[this.selectedIndex], 16, barY + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
            // Icons are laid out from the right edge leftwards, one rowHeight apart, with the
            // selected one in frame 1.
            int iconX = this.width - this.rowHeight;

            for(int index = this.itemCount - 1; index >= 0; --index) {
               if(index == this.selectedIndex) {
                  game.iconFrame.drawFrame(g, 1, iconX, 0, Graphics.TOP | Graphics.LEFT);
               } else {
                  game.iconFrame.drawFrame(g, 0, iconX, 0, Graphics.TOP | Graphics.LEFT);
               }

               this.icons[index].drawAligned(g, iconX + game.iconFrame.getWidth() / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
               iconX -= this.rowHeight;
            }
            break;
         }
      case 14:
         {
            g.setFont(GameCanvas.smallFont);
            g.setColor(GameCore.blendColor(16777215, 1645370, this.highlight, 5));
            int centerY = innerHeight / 2;
            GameCanvas.drawPlainText(g, this.items[this.selectedIndex], innerWidth / 2, (innerHeight - GameCanvas.smallBaseline) / 2, Graphics.TOP | Graphics.HCENTER);
            game.hScrollArrows.drawFrame(g, 0, 0, centerY, Graphics.VCENTER | Graphics.LEFT);
            game.hScrollArrows.drawFrame(g, 1, innerWidth, centerY, Graphics.VCENTER | Graphics.RIGHT);
            break;
         }
      case 15:
         {
            // Finds the current page's vertical range by adding page heights; every page after the
            // first is shifted up by its top and down by the header height, leaving the header
            // band free.
            int pageTop = 0;
            int shift = 0;
            int pageBottom = this.pageHeights[0];

            for(int pageIndex = 1; pageIndex <= this.page; ++pageIndex) {
               pageTop = pageBottom;
               pageBottom += this.pageHeights[pageIndex];
            }

            if(this.page > 0) {
               shift = -pageTop + game.headerSprite.getHeight();
            }

            for(int index = 0; index < this.children.size(); ++index) {
               MenuPanel child = (MenuPanel)this.children.elementAt(index);
               // A child is drawn only if its top lies within the current page.
               if(child.posY >= pageTop && child.posY < pageBottom) {
                  child.renderTo(g, 0, shift, index == this.focusIndex);
               }
            }

            g.setClip(0, 0, game.viewWidth, game.viewHeight);
            // Pages after the first cover the header band and show an up arrow that bobs with the
            // blink.
            if(this.page > 0) {
               g.setColor(2370117);
               g.fillRect(0, 0, screenWidth, game.headerSprite.getHeight());
               game.vScrollArrows.drawFrame(g, 0, game.viewWidth / 2, -this.blinkOffset, Graphics.TOP | Graphics.HCENTER);
            }

            // When more pages follow, the area under the page content is filled and a down arrow
            // is shown.
            if(this.page < this.lastPage) {
               g.setColor(2370117);
               int bottom = this.pageHeights[this.page];
               if(this.page > 0) {
                  bottom += game.headerSprite.getHeight();
               }

               g.fillRect(0, bottom, screenWidth, game.viewHeight - bottom);
               game.vScrollArrows.drawFrame(g, 1, game.viewWidth / 2, game.viewHeight + this.blinkOffset, Graphics.BOTTOM | Graphics.HCENTER);
            }
            break;
         }
      default:
         break;
      }

      g.translate(-originX, -originY);
      g.setClip(0, 0, screenWidth, screenHeight);
      // Key labels are drawn only for the current screen while it accepts input.
      if(Screen.canvas.currentScreen == this && this.state == 2) {
         if(this.keyEnabled[0]) {
            game.drawKeyLabel(g, GameCore.confirmKey, 0, game.viewHeight);
         }

         if(this.keyEnabled[1]) {
            game.drawKeyLabel(g, GameCore.backKey, 1, game.viewHeight);
         }
      }
   }

   /**
    * Draws a frame in the default colours, without a gradient and without fading.
    */
   public static void drawFrame(Graphics g, int x, int y, int w, int h, int flags) {
      drawFrameWithColors(g, x, y, w, h, flags, 2370117, 2370117, 0, 0);
   }

   /**
    * Fills the box and draws the gradient and the border tiles; the clip is narrowed to the box,
    * and callers reset it afterwards.
    */
   public static void drawFrameWithColors(Graphics g, int x, int y, int w, int h, int flags, int fillColor, int edgeColor, int currentFrame, int totalFrames) {
      Sprite2 frame = game.frameSprite;
      g.clipRect(x, y, w, h);
      g.setColor(fillColor);
      g.fillRect(x, y, w, h);
      if(edgeColor != fillColor) {
         // A vertical gradient of h/4 one-pixel lines starting 5 pixels down, each blending from
         // the edge colour to the fill, then faded toward the fill by currentFrame out of
         // totalFrames.
         int steps = h / 4;
         int lineY = y + 5;

         for(int step = 0; step < steps; ++step) {
            int color = GameCore.blendColor(edgeColor, fillColor, step, steps);
            g.setColor(GameCore.blendColor(color, fillColor, currentFrame, totalFrames));
            g.fillRect(x, lineY, w, 1);
            ++lineY;
         }
      }

      // flags bits 1, 2, 4 and 8 suppress the top, bottom, left and right edges
      if(flags != 15) {
         boolean left = (flags & 4) == 0;
         boolean right = (flags & 8) == 0;
         boolean top = (flags & 1) == 0;
         boolean bottom = (flags & 2) == 0;
         // Counts the edge tiles between the corners, rounding up for a part tile and adding one
         // for each missing side. Example: 50 wide with 8-pixel tiles and both sides drawn gives 4
         // + 1 = 5 tiles from x+8.
         int columns = w / frame.getWidth() - 2;
         if(w % frame.getWidth() != 0) {
            ++columns;
         }

         if(!left) {
            ++columns;
         }

         if(!right) {
            ++columns;
         }

         int rows = h / frame.getHeight() - 2;
         if(h % frame.getHeight() != 0) {
            ++rows;
         }

         if(!top) {
            ++rows;
         }

         if(!bottom) {
            ++rows;
         }

         int edgeX = x;
         if(left) {
            edgeX += frame.getWidth();
         }

         int bottomY = y + h - frame.getHeight();

         // Frames 1 and 6 are the top and bottom edge tiles; frames 3 and 4, drawn below, are the
         // left and right edges.
         for(int column = 0; column < columns; ++column) {
            if(top) {
               frame.drawFrame(g, 1, edgeX, y, 0);
            }

            if(bottom) {
               frame.drawFrame(g, 6, edgeX, bottomY, 0);
            }

            edgeX += frame.getWidth();
         }

         int edgeY = y;
         if(top) {
            edgeY += frame.getHeight();
         }

         int rightX = x + w - frame.getWidth();

         for(int row = 0; row < rows; ++row) {
            if(left) {
               frame.drawFrame(g, 3, x, edgeY, 0);
            }

            if(right) {
               frame.drawFrame(g, 4, rightX, edgeY, 0);
            }

            edgeY += frame.getHeight();
         }

         // Corners are drawn last, over the ends of the edges: frame 0 top left, 2 top right, 5
         // bottom left and 7 bottom right.
         if(left && top) {
            frame.drawFrame(g, 0, x, y, 0);
         }

         if(right && top) {
            frame.drawFrame(g, 2, rightX, y, 0);
         }

         if(left && bottom) {
            frame.drawFrame(g, 5, x, bottomY, 0);
         }

         if(right && bottom) {
            frame.drawFrame(g, 7, rightX, bottomY, 0);
         }
      }
   }
}

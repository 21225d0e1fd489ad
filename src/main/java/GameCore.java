/*
 * Runs a turn-based tactics battle on a grid of 24-pixel tiles, from the menus through play to the
 * computer opponent. start loads the art and opens the main menu, and onMenuAction handles every
 * menu choice by checking which stored panel raised it. A battle comes from a text map (loadMap)
 * or a binary save (loadBattle); both first call newBattle, which sizes the per-player and
 * per-tile arrays. Each frame, load updates units and effects and then follows a moving unit, runs
 * a computer step or reads keys, while paint draws the map. The mode field orders a move: MAP,
 * SELECTED after pick, MOVING, ACTION in arrived, optionally TARGET, and back to MAP in endMove,
 * which also checks for a winner.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game: its menus, the battle map, the turns and the computer player.
 */
public class GameCore extends Screen {

	/**
	 * Key codes passed to consumeKeyPressed next to the direction codes 1, 2, 4 and 8; paint
	 * labels these two keys in the bottom strip.
	 */
	public static final int confirmKey = 1024;
	public static final int backKey = 2048;

	// by terrain: 0 road, 1 grass, 2 woods, 3 hill, 4 mountain, 5 water, 6 bridge, 7 stone, 8 building
	public static final byte[] terrainMoveCost = {1, 1, 2, 2, 3, 3, 1, 2, 1};
	/**
	 * Both tables are indexed by the terrain value that tileTerrain gives for a tile, so each
	 * needs an entry for all nine terrains.
	 */
	public static final byte[] terrainDefense = {0, 5, 10, 15, 25, 0, 0, 10, 15};

	// the terrain of each tile; 26 is ruins, buildings from 27 on
	public static final byte[] tileTerrain = {0, 1, 2, 3, 4, 5, 6, 7, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0, 0, 1, 1, 2, 3, 5, 7,
			8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};
	// the frame of each tile in the overview
	public byte[] tileTypes = {0, 1, 2, 3, 4, 5, 6, 7, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 0, 0, 1, 1, 2, 3, 5, 7,
			7, 8, 9, 8, 9, 8, 9, 8, 9, 8, 9};
	// (village, castle) pairs: neutral first, then one pair a player colour
	public int firstBuildingTile = 27;
	/**
	 * Tile written by attack when a building is ruined; 26 is below firstBuildingTile, so a ruin
	 * no longer counts as a building for occupying, income or castles.
	 */
	public static final byte RUINS = 26;
	/**
	 * Gold per building each turn: index 0 for a village, 1 for a castle. For example, two
	 * villages and one castle give 30 + 30 + 50 = 110 in endTurn.
	 */
	public static final int[] income = {30, 50};

	// abilities of the units besides those Unit knows
	public static final short OCCUPY = 4;
	/**
	 * Ability bits tested with hasAbility; canAttack and planMove test the catapult bit 512
	 * inline.
	 */
	public static final short RAISE = 8;
	public static final short POISON = 16;

	// actions of the action menu
	public static final int ATTACK = 0;
	/**
	 * The action values are also offsets into the strings (label 9 + action) and indexes into
	 * actionIcons, so they must stay 0 to 3 in this order.
	 */
	public static final int TAKE = 1;
	public static final int RAISE_DEAD = 2;
	public static final int WAIT = 3;

	// what the map is doing
	public static final int MAP = 0;
	/**
	 * In MOVING, load keeps the cursor on the walking unit; in TARGET, the direction keys cycle
	 * through targets instead of moving the cursor.
	 */
	public static final int SELECTED = 1;
	public static final int MOVING = 2;
	public static final int TARGET = 3;
	public static final int ACTION = 4;

	/**
	 * Indexed by unit type: raise creates type 10 and kill creates type 11, and getUnitAt and
	 * drawing treat type 11 as the lower layer.
	 */
	public static final String[] unitFiles = {"soldier", "archer", "lizard", "wizard", "wisp", "spider",
			"golem", "catapult", "wyvern", "king", "skeleton", "tombstone"};

	public int mapWidth;
	public int mapHeight;
	public byte[][] tiles;
	/**
	 * Indexed [x][y] like tiles. pick fills moveMap, and cells above 0 count as reachable;
	 * drawBackground marks rangeMap cells equal to 127 in red.
	 */
	public byte[][] moveMap;
	public byte[][] rangeMap;

	public int playerCount;
	/**
	 * Players with equal values are allies: lastTeamStanding, canOccupy and the computer's enemy
	 * search compare these values, not player numbers.
	 */
	public byte[] teams;
	/**
	 * A colour selects a building pair in buildingOwner; playerName and getUnitSprite subtract one
	 * from it, so player colours count from 1.
	 */
	public byte[] playerColors;
	public int[] gold;
	public boolean[] human;
	public byte currentPlayer;
	public int turn;
	/**
	 * Up to four king slots per player, with kingCounts[p] of them filled; saveBattle writes
	 * kings[p][0] to kings[p][kingCounts[p] - 1] before every other unit.
	 */
	public Unit[][] kings;
	public int[] kingCounts;
	public int maxUnitType = 8;

	/**
	 * The map's units, which the code always casts to Unit; getUnitAt searches from the end, so
	 * the latest unit on a tile is found first.
	 */
	public Vector sprites = new Vector();
	public Vector effects = new Vector();
	public long currentTime;
	public Unit lastMovedUnit;
	public boolean inBattle;
	/**
	 * Stays -1 while the battle runs; once set, dismissing the message returns to the main menu.
	 */
	public int winner = -1;

	public int cursorX;
	public int cursorY;
	/**
	 * The cursor is in tiles and the view origin in pixels, so tile x starts at x * 24 - viewX on
	 * screen.
	 */
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;

	public int mode = MAP;
	public Unit selected;
	/**
	 * The picked unit's tile before it moved: back from the action menu returns it here, and
	 * canAttack compares against it for the catapult.
	 */
	public int startX;
	public int startY;
	public Unit[] targets;
	public int targetIndex;
	public int targetAction;
	public int[] actions;
	/**
	 * Frames left before the next computer step; endTurn and playComputer set it to 8.
	 */
	public int aiDelay;
	/**
	 * Set by planMove and used by arrived for the computer's attack; endMove clears it so the next
	 * unit's plan starts empty.
	 */
	public Unit aiTarget;

	public Sprite2 frameSprite;
	public Sprite2 headerSprite;
	public Sprite2 hScrollArrows;
	public Sprite2 vScrollArrows;
	public Sprite2 iconFrame;
	public Sprite2 unitSlotSprite;
	public Sprite2 sparkleSprite;
	public Sprite2 portraitSprite;
	public Sprite2 goldIcon;
	public Sprite2 statIcons;
	public Sprite2 trendArrows;
	public Sprite2 unitMarkers;
	public Sprite2 tileSheet;
	public Sprite2 dustEffect;
	public Sprite2 buffEffect;
	public Sprite2 levelEffect;
	public Sprite2[] kingIcons = new Sprite2[2];
	public Sprite2[] unitSprites = new Sprite2[12];
	public Sprite[] effectSprites;
	public Sprite[] tileSprites;
	public Sprite[] actionIcons;

	public MenuPanel mainMenu;
	public MenuPanel mapMenu;
	public MenuPanel optionsMenu;
	public MenuPanel gameMenu;
	public MenuPanel actionMenu;
	public MenuPanel buyPanel;
	public MenuPanel unitStrip;
	public MenuPanel unitCard;
	public MenuPanel message;

	/**
	 * viewHeight leaves one small bold text line at the bottom, where paint draws the two key
	 * labels from y = viewHeight.
	 */
	public void start() throws Exception {
		Screen.initTrig();
		GameCanvas.loadSpriteFonts();
		Unit.init(this);
		MenuPanel.game = this;
		frameSprite = new Sprite2("menu");
		headerSprite = new Sprite2("status");
		hScrollArrows = new Sprite2("side_arrow");
		vScrollArrows = new Sprite2("arrow");
		iconFrame = new Sprite2("buttons");
		unitSlotSprite = new Sprite2("hud_icons_2");
		sparkleSprite = new Sprite2("small_spark");
		portraitSprite = new Sprite2("portraits");
		goldIcon = new Sprite2("mini_icons");
		statIcons = new Sprite2("hud_icons");
		trendArrows = new Sprite2("arrow_icons");
		unitMarkers = new Sprite2("king_head_icons");
		kingIcons[0] = new Sprite2("king_heads");
		kingIcons[1] = new Sprite2("king_heads_back");
		effectSprites = new Sprite2("menu_icons").frames;
		actionIcons = new Sprite2("action_icons").frames;
		tileSprites = new Sprite2("stiles0").frames;
		tileSheet = new Sprite2("tiles0");
		dustEffect = new Sprite2("smoke");
		buffEffect = new Sprite2("spell");
		levelEffect = new Sprite2("levelup");
		for (int i = 0; i < unitSprites.length; i++) {
			unitSprites[i] = new Sprite2(unitFiles[i]);
		}
		viewWidth = screenWidth;
		viewHeight = screenHeight - GameCanvas.smallBoldLineSpacing;
		openMainMenu();
	}

	/**
	 * A new panel each time; onMenuAction identifies menus by reference, so mainMenu must hold the
	 * panel that is on screen. With inBattle false, drawBackground only fills the colour.
	 */
	public void openMainMenu() {
		inBattle = false;
		mainMenu = new MenuPanel((byte) 0, 0);
		mainMenu.setupRing(new String[]{getString(0), getString(1), getString(2), getString(3), getString(4)},
				null, centerX, centerY + 32, 0, 0, (byte) 1);
		Screen.canvas.setScreen(mainMenu);
	}

	// a list of buttons in the middle of the view
	public MenuPanel openList(String[] labels, Screen back) {
		// Returned so the caller can store it (mapMenu, gameMenu) for the reference checks in
		// onMenuAction.
		MenuPanel list = new MenuPanel((byte) 11, 0);
		list.setupButtonMenu(labels, centerX, viewHeight / 2, 100, viewHeight, Graphics.HCENTER | Graphics.VCENTER, 4);
		list.setBackScreen(back);
		Screen.canvas.setScreen(list);
		return list;
	}

	/**
	 * Type 10 panels return to back on action 0 through the last branch of onMenuAction.
	 */
	public void notice(String text, Screen back) {
		MenuPanel notice = new MenuPanel((byte) 10, 0).subPanel(text);
		notice.setPosition(0, viewHeight / 2, Graphics.VCENTER);
		notice.timeout = 1500;
		notice.setKeyEnabled((byte) 0, true);
		notice.setBackScreen(back);
		Screen.canvas.setScreen(notice);
	}

	public void showMessage(String text, int player) {
		message = new MenuPanel((byte) 7, 0);
		// The player's colour minus one selects the message style, as in playerName.
		message.setupMessage(text, viewWidth, -1, (byte) (playerColors[player] - 1), (byte) 0);
		message.setPosition(0, viewHeight, Graphics.BOTTOM);
		Screen.canvas.setScreen(message);
	}

	public String playerName(int player) {
		// Colour 1 gives string 93, colour 2 string 94, and so on.
		return getString(93 + playerColors[player] - 1);
	}

	/**
	 * Action 0 accepts the highlighted entry; actionMenu treats 1 as going back, and optionsMenu
	 * treats 2 as a change of selection.
	 */
	public void onMenuAction(MenuPanel panel, int index, String label, byte action) throws Exception {
		GameCanvas canvas = Screen.canvas;
		if (panel == mainMenu) {
			if (action != 0) return;
			if (index == 0) {
				mapMenu = openList(new String[]{getString(28), getString(29)}, mainMenu);
			} else if (index == 1) {
				// With no record, loadRecord gives null and string 15 is shown.
				byte[] data = GameCanvas.loadRecord("save", 0);
				if (data == null) {
					notice(getString(15), mainMenu);
				} else {
					loadBattle(new DataInputStream(new ByteArrayInputStream(data)));
					canvas.setScreen(this);
				}
			} else if (index == 2) {
				optionsMenu = new MenuPanel((byte) 14, 0);
				optionsMenu.setupSimpleMenu(new String[]{getString(19), getString(22)}, 120, -1);
				// The two option entries stand for key layouts 0 and 1, so the highlighted entry
				// is the current layout.
				optionsMenu.selectedIndex = GameCanvas.keyLayout;
				optionsMenu.setPosition(centerX, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				optionsMenu.setKeyEnabled((byte) 0, true);
				optionsMenu.setBackScreen(mainMenu);
				canvas.setScreen(optionsMenu);
			} else if (index == 3) {
				MenuPanel help = new MenuPanel((byte) 10, 0);
				help.setupWrappedText(getString(3), getString(13, true), viewWidth, viewHeight);
				help.setKeyEnabled((byte) 0, true);
				help.setBackScreen(mainMenu);
				canvas.setScreen(help);
			} else {
				// Index 4, the last entry, stops the canvas.
				canvas.stopRunning();
			}
		} else if (panel == mapMenu) {
			if (action == 0) {
				// Map entry i reads resource "/pic/m" + i and shows briefing string 30 + i; for
				// example, the second map reads /pic/m1 and shows string 31.
				InputStream in = ResourceLoader.openResource("/pic/m" + index);
				loadMap(in);
				in.close();
				showMessage(getString(30 + index), 0);
			}
		} else if (panel == optionsMenu) {
			// The layout changes as soon as the selection moves; confirming only leaves the menu.
			if (action == 2) {
				GameCanvas.keyLayout = (byte) index;
			} else if (action == 0) {
				canvas.setScreen(mainMenu);
			}
		} else if (panel == message) {
			if (winner >= 0) {
				openMainMenu();
			} else {
				canvas.setScreen(this);
			}
		} else if (panel == gameMenu) {
			if (action != 0) return;
			if (index == 0) {
				// The map becomes the screen first, so the notice that endTurn opens stays on top.
				canvas.setScreen(this);
				endTurn();
			} else if (index == 1) {
				openOverview();
			} else if (index == 2) {
				saveBattle();
			} else {
				openMainMenu();
			}
		} else if (panel == actionMenu) {
			if (action == 0) {
				// The map is set first because doAction can end in checkBattleEnd, which opens the
				// winner message.
				canvas.setScreen(this);
				doAction(actions[index]);
			} else if (action == 1) {
				// Back undoes the walk: the unit returns to its start tile and stays IDLE, so it
				// can be picked again.
				selected.setTilePosition(startX, startY);
				selected.state = Unit.IDLE;
				cursorX = startX;
				cursorY = startY;
				endSelection();
			}
		} else if (panel == buyPanel) {
			if (action == 0) {
				canvas.setScreen(this);
				buy(unitStrip.units[unitStrip.selectedIndex], cursorX, cursorY);
			}
		} else if (panel == unitStrip) {
			// The strip's highlighted unit is shown on the card below it.
			unitCard.unit = unitStrip.units[index];
			unitCard.dirty = true;
		} else if (panel.type == 10 && action == 0) {
			canvas.setScreen(panel.backScreen);
		}
	}

	//
	// The battle
	//

	public void newBattle(int players, int width, int height) {
		playerCount = players;
		teams = new byte[players];
		playerColors = new byte[players];
		gold = new int[players];
		human = new boolean[players];
		kings = new Unit[players][4];
		kingCounts = new int[players];
		mapWidth = width;
		mapHeight = height;
		tiles = new byte[width][height];
		moveMap = new byte[width][height];
		rangeMap = new byte[width][height];
		sprites.removeAllElements();
		effects.removeAllElements();
		currentPlayer = 0;
		turn = 1;
		mode = MAP;
		selected = null;
		winner = -1;
		inBattle = true;
	}

	// the map file: its size, the players (colour, team, gold, human), the tiles by rows, the units (type, owner, x, y)
	public void loadMap(InputStream in) throws Exception {
		int width = readInt(in);
		int height = readInt(in);
		// The file gives width and height before the player count, while newBattle takes the count
		// first.
		newBattle(readInt(in), width, height);
		for (int p = 0; p < playerCount; p++) {
			playerColors[p] = (byte) readInt(in);
			teams[p] = (byte) readInt(in);
			gold[p] = readInt(in);
			// Only the value 1 marks a human; any other value makes a computer player.
			human[p] = readInt(in) == 1;
		}
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				// The file lists tiles row by row, but they are stored column-major as
				// tiles[x][y].
				tiles[x][y] = (byte) readInt(in);
			}
		}
		for (int count = readInt(in); count > 0; count--) {
			Unit unit = Unit.create((byte) readInt(in), (byte) readInt(in), readInt(in), readInt(in));
			// The cursor starts on player 0's king.
			if (unit.unitType == Unit.IDX_KING && unit.owner == 0) {
				cursorX = unit.tileX;
				cursorY = unit.tileY;
			}
		}
	}

	/**
	 * Skips spaces, newlines and carriage returns, then reads decimal digits up to the first
	 * non-digit, which is consumed. For example, " 12\n" gives 12 and uses up the newline. There
	 * is no sign; at end of stream read gives -1, so the result is 0.
	 */
	public static int readInt(InputStream in) throws Exception {
		int ch = in.read();
		while (ch == ' ' || ch == '\n' || ch == '\r') {
			ch = in.read();
		}
		int value = 0;
		while (ch >= '0' && ch <= '9') {
			value = value * 10 + ch - '0';
			ch = in.read();
		}
		return value;
	}

	/**
	 * Dimensions and unit fields take one byte each and experience takes four, so each unit record
	 * is 13 bytes. Tiles are written column by column, which loadBattle reads back with readFully
	 * per column. For example, two players on a 10 by 8 map take 3 + 14 + 80 + 5 + 2 bytes before
	 * the unit records.
	 */
	public void saveBattle() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(playerCount);
		out.writeByte(mapWidth);
		out.writeByte(mapHeight);
		for (int p = 0; p < playerCount; p++) {
			out.writeByte(playerColors[p]);
			out.writeByte(teams[p]);
			out.writeInt(gold[p]);
			out.writeBoolean(human[p]);
		}
		for (int x = 0; x < mapWidth; x++) {
			out.write(tiles[x]);
		}
		out.writeInt(turn);
		out.writeByte(currentPlayer);
		// the kings first, the dead ones too, so that they keep their slots
		Vector units = new Vector();
		for (int p = 0; p < playerCount; p++) {
			for (int i = 0; i < kingCounts[p]; i++) {
				units.addElement(kings[p][i]);
			}
		}
		for (int i = 0; i < sprites.size(); i++) {
			Unit unit = (Unit) sprites.elementAt(i);
			// Kings were written above, so here they are skipped.
			if (unit.unitType != Unit.IDX_KING) units.addElement(unit);
		}
		out.writeShort(units.size());
		for (int i = 0; i < units.size(); i++) {
			Unit unit = (Unit) units.elementAt(i);
			out.writeByte(unit.unitType);
			out.writeByte(unit.owner);
			out.writeByte(unit.tileX);
			out.writeByte(unit.tileY);
			out.writeByte(unit.health);
			out.writeByte(unit.level);
			out.writeInt(unit.experience);
			out.writeByte(unit.statusFlags);
			out.writeByte(unit.poisonedBy);
			out.writeByte(unit.state);
		}
		byte[] data = bytes.toByteArray();
		// Both a lack of room and a failing write show string 23; only success shows string 16.
		if (GameCanvas.recordStoreFreeSpace("save0") < data.length) {
			notice(getString(23), this);
		} else {
			try {
				GameCanvas.saveRecord("save", 0, data);
				notice(getString(16), this);
			} catch (Exception e) {
				notice(getString(23), this);
			}
		}
	}

	/**
	 * Reads exactly the order saveBattle writes, so any change to one must be made in the other.
	 */
	public void loadBattle(DataInputStream in) throws Exception {
		newBattle(in.readByte(), in.readByte(), in.readByte());
		for (int p = 0; p < playerCount; p++) {
			playerColors[p] = in.readByte();
			teams[p] = in.readByte();
			gold[p] = in.readInt();
			human[p] = in.readBoolean();
		}
		for (int x = 0; x < mapWidth; x++) {
			in.readFully(tiles[x]);
		}
		turn = in.readInt();
		currentPlayer = in.readByte();
		for (int count = in.readShort(); count > 0; count--) {
			Unit unit = Unit.create(in.readByte(), in.readByte(), in.readByte(), in.readByte());
			unit.health = in.readByte();
			// Level and status flags are set before updateBonuses, which works from them.
			unit.setLevel(in.readByte());
			unit.experience = in.readInt();
			unit.statusFlags = in.readByte();
			unit.updateBonuses();
			unit.poisonedBy = in.readByte();
			unit.state = in.readByte();
			// A unit saved as DESTROYED is created and then removed again, as saveBattle keeps
			// dead kings in the list.
			if (unit.state == Unit.DESTROYED) unit.remove();
			// The cursor ends on the last listed unit of the current player, if that player is
			// human.
			if (human[currentPlayer] && unit.owner == currentPlayer) {
				cursorX = unit.tileX;
				cursorY = unit.tileY;
			}
		}
	}

	public byte getTerrain(int x, int y) {
		return tileTerrain[tiles[x][y]];
	}

	public boolean isBuilding(int x, int y) {
		return tiles[x][y] >= firstBuildingTile;
	}

	/**
	 * Odd offsets from firstBuildingTile are castles: tile 27 (offset 0) is a village and tile 30
	 * (offset 3) is a castle.
	 */
	public boolean isCastle(int x, int y) {
		return isBuilding(x, y) && (tiles[x][y] - firstBuildingTile) % 2 == 1;
	}

	// the player whose colour the building has, or -1
	public int buildingOwner(int x, int y) {
		if (!isBuilding(x, y)) return -1;
		// Two tiles per colour: tile 31 gives (31 - 27) / 2 = 2, the player whose colour is 2.
		int color = (tiles[x][y] - firstBuildingTile) / 2;
		for (int p = 0; p < playerCount; p++) {
			if (playerColors[p] == color) return p;
		}
		return -1;
	}

	public boolean isTeamBuilding(int x, int y, int team) {
		int owner = buildingOwner(x, y);
		return owner >= 0 && teams[owner] == team;
	}

	/**
	 * Layer 1 finds only tombstones (type 11) and layer 0 only other units, so a unit and a
	 * tombstone can share a tile.
	 */
	public Unit getUnitAt(int x, int y, byte layer) {
		for (int i = sprites.size() - 1; i >= 0; i--) {
			Unit unit = (Unit) sprites.elementAt(i);
			if (unit.tileX == x && unit.tileY == y && (unit.unitType == 11) == (layer == 1)) return unit;
		}
		return null;
	}

	public Sprite2 getUnitSprite(int color, int type) {
		Sprite2 sprite = new Sprite2(unitSprites[type]);
		// Each colour has two frames in the sheet: colour 2 uses frames 2 and 3.
		sprite.setSequence(new byte[]{(byte) (color * 2 - 2), (byte) (color * 2 - 1)});
		return sprite;
	}

	public Sprite2 addEffect(Sprite2 sprite, int x, int y, int originX, int originY, int loops, int duration) {
		Sprite2 effect = Sprite2.create(sprite, originX, originY, 0, loops, duration, (byte) 0);
		effect.setPosition(x, y);
		effects.addElement(effect);
		return effect;
	}

	public void showDamage(Unit unit, int damage) {
		// The damage text is placed 12 pixels into the unit's tile from its corner.
		Sprite2 text = Sprite2.createText("-" + damage, 0, -6, (byte) 1);
		text.setPosition(unit.x + 12, unit.y + 12);
		effects.addElement(text);
	}

	public static void clear(byte[][] map) {
		for (int x = 0; x < map.length; x++) {
			for (int y = 0; y < map[x].length; y++) {
				map[x][y] = 0;
			}
		}
	}

	//
	// One frame of play
	//

	public void load() throws Exception {
		// Units are updated before the mode checks, so a unit that stops this frame is handled in
		// this frame.
		currentTime = System.currentTimeMillis();
		GameCanvas canvas = Screen.canvas;
		for (int i = 0; i < sprites.size(); i++) {
			((Unit) sprites.elementAt(i)).update();
		}
		// Walks backwards so that removing a finished effect does not skip the next one.
		for (int i = effects.size() - 1; i >= 0; i--) {
			Sprite2 effect = (Sprite2) effects.elementAt(i);
			effect.update();
			if (!effect.active) effects.removeElementAt(i);
		}
		if (mode == MOVING) {
			cursorX = selected.tileX;
			cursorY = selected.tileY;
			if (selected.state != Unit.ONMOVE) arrived();
		} else if (!human[currentPlayer]) {
			if (--aiDelay <= 0) playComputer();
		} else if (mode == TARGET) {
			if (canvas.consumeKeyPressed(4) || canvas.consumeKeyPressed(1)) {
				// Adding length - 1 steps back with wrap-around: with 3 targets, index 0 goes to
				// 2.
				targetIndex = (targetIndex + targets.length - 1) % targets.length;
			} else if (canvas.consumeKeyPressed(8) || canvas.consumeKeyPressed(2)) {
				targetIndex = (targetIndex + 1) % targets.length;
			} else if (canvas.consumeKeyPressed(16) || canvas.consumeKeyPressed(confirmKey)) {
				if (targetAction == ATTACK) attack(selected, targets[targetIndex]);
				else raise(selected, targets[targetIndex]);
				// Returns before followCursor, since endMove has already left targeting.
				endMove();
				return;
			} else if (canvas.consumeKeyPressed(backKey)) {
				// Back from targeting reopens the action menu for the same tile.
				arrived();
				return;
			}
			cursorX = targets[targetIndex].tileX;
			cursorY = targets[targetIndex].tileY;
		} else {
			// Each axis moves at most one tile a frame and stays inside the map.
			if (keyDown(canvas, 1) && cursorY > 0) cursorY--;
			else if (keyDown(canvas, 2) && cursorY < mapHeight - 1) cursorY++;
			if (keyDown(canvas, 4) && cursorX > 0) cursorX--;
			else if (keyDown(canvas, 8) && cursorX < mapWidth - 1) cursorX++;
			if (canvas.consumeKeyPressed(16) || canvas.consumeKeyPressed(confirmKey)) {
				select();
			} else if (canvas.consumeKeyPressed(backKey)) {
				endSelection();
			} else if (mode == MAP && canvas.consumeKeyPressed(32)) {
				gameMenu = openList(new String[]{getString(5), getString(6), getString(7), getString(8)}, this);
			} else if (canvas.consumeKeyPressed(256) && getUnitAt(cursorX, cursorY, (byte) 0) != null) {
				MenuPanel card = new MenuPanel((byte) 5, 0);
				card.setPosition(0, viewHeight / 2, Graphics.VCENTER);
				card.setBackScreen(this);
				canvas.setScreen(card);
			} else if (canvas.consumeKeyPressed(512)) {
				openOverview();
			}
		}
		followCursor();
	}

	public boolean keyDown(GameCanvas canvas, int key) {
		return canvas.consumeKeyPressed(key) || canvas.isKeyRepeating(key);
	}

	public void followCursor() {
		// Scrolls only as far as needed to show the cursor tile, then clamps to the map. For
		// example, with a 176-pixel view on a 480-pixel map, cursor column 19 gives viewX = 480 -
		// 176 = 304. A map narrower than the view clamps to 0.
		int x = cursorX * 24;
		int y = cursorY * 24;
		if (x < viewX) viewX = x;
		else if (x + 24 > viewX + viewWidth) viewX = x + 24 - viewWidth;
		if (y < viewY) viewY = y;
		else if (y + 24 > viewY + viewHeight) viewY = y + 24 - viewHeight;
		viewX = Math.max(0, Math.min(viewX, mapWidth * 24 - viewWidth));
		viewY = Math.max(0, Math.min(viewY, mapHeight * 24 - viewHeight));
	}

	public void openOverview() {
		MenuPanel overview = new MenuPanel((byte) 8, 0);
		overview.setupGrid(viewWidth, viewHeight, tiles, sprites);
		overview.setPosition(centerX, viewHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		overview.setBackScreen(this);
		Screen.canvas.setScreen(overview);
	}

	// fire on the map: picks a unit, moves the picked one, or buys at a castle
	public void select() throws Exception {
		Unit unit = getUnitAt(cursorX, cursorY, (byte) 0);
		if (mode == MAP) {
			// Only the current player's IDLE units can be picked; bought and raised units are
			// COMPLETE until their owner's next turn.
			if (unit != null && unit.owner == currentPlayer && unit.state == Unit.IDLE) {
				pick(unit);
				clear(rangeMap);
				unit.computeRanges(rangeMap);
				mode = SELECTED;
			} else if (unit == null && isCastle(cursorX, cursorY) && buildingOwner(cursorX, cursorY) == currentPlayer) {
				buyPanel = new MenuPanel((byte) 15, 15);
				unitStrip = new MenuPanel((byte) 3, 0);
				unitCard = new MenuPanel((byte) 2, 0);
				unitCard.unit = unitStrip.units[0];
				buyPanel.addChild(unitStrip, 0, 0, 0);
				buyPanel.addChild(unitCard, 0, unitStrip.height, 0);
				buyPanel.focusIndex = 0;
				buyPanel.setKeyEnabled((byte) 0, true);
				buyPanel.setBackScreen(this);
				Screen.canvas.setScreen(buyPanel);
			}
		} else if (cursorX == selected.tileX && cursorY == selected.tileY) {
			arrived();
		} else if (moveMap[cursorX][cursorY] > 0 && unit == null) {
			selected.moveTo(cursorX, cursorY, true);
			mode = MOVING;
		}
	}

	// the unit about to move, and where it can go
	public void pick(Unit unit) {
		selected = unit;
		startX = unit.tileX;
		startY = unit.tileY;
		clear(moveMap);
		unit.fillMoveRange(moveMap);
	}

	public void endSelection() {
		mode = MAP;
		selected = null;
	}

	// the unit stands where it goes: the action menu, or the computer's action
	public void arrived() throws Exception {
		// The computer gets no menu: it attacks the planned target, else occupies if it can, then
		// ends the move.
		if (!human[currentPlayer]) {
			if (aiTarget != null) attack(selected, aiTarget);
			else if (canOccupy(selected)) occupy(selected);
			endMove();
			return;
		}
		// At most four actions, with WAIT always offered last.
		int[] found = new int[4];
		int count = 0;
		if (canAttack(selected)) found[count++] = ATTACK;
		if (canOccupy(selected)) found[count++] = TAKE;
		if (selected.hasAbility(RAISE) && selected.findTargets(selected.tileX, selected.tileY, (byte) 1).length > 0) {
			found[count++] = RAISE_DEAD;
		}
		found[count++] = WAIT;
		actions = new int[count];
		String[] labels = new String[count];
		Sprite[] icons = new Sprite[count];
		for (int i = 0; i < count; i++) {
			actions[i] = found[i];
			// RAISE_DEAD (2) gives string 11, "Raise".
			labels[i] = getString(9 + found[i]);
			icons[i] = actionIcons[found[i]];
		}
		actionMenu = new MenuPanel((byte) 13, 0);
		actionMenu.setupIconMenu(labels, icons, centerX, viewHeight - 2, 1 | 32);
		actionMenu.setKeyEnabled((byte) 0, true);
		actionMenu.setBackScreen(this);
		mode = ACTION;
		Screen.canvas.setScreen(actionMenu);
	}

	public boolean canAttack(Unit unit) {
		// a catapult attacks only from where it stood
		if (unit.hasAbility((short) 512) && (unit.tileX != startX || unit.tileY != startY)) return false;
		return unit.findTargets(unit.tileX, unit.tileY, (byte) 0).length > 0;
	}

	public boolean canOccupy(Unit unit) {
		// A neutral building has owner -1 and so counts as not the team's, so it can be occupied.
		return unit.hasAbility(OCCUPY) && isBuilding(unit.tileX, unit.tileY)
				&& !isTeamBuilding(unit.tileX, unit.tileY, teams[unit.owner]);
	}

	public void doAction(int action) throws Exception {
		// ATTACK searches targets on layer 0 and RAISE_DEAD searches tombstones on layer 1;
		// targeting then continues in load.
		if (action == ATTACK || action == RAISE_DEAD) {
			targetAction = action;
			targets = selected.findTargets(selected.tileX, selected.tileY, (byte) (action == ATTACK ? 0 : 1));
			targetIndex = 0;
			mode = TARGET;
			return;
		}
		if (action == TAKE) occupy(selected);
		endMove();
	}

	public void endMove() throws Exception {
		// The unit may have died to a counterattack, so finishMove runs only while it has health.
		if (selected.health > 0) selected.finishMove();
		aiTarget = null;
		endSelection();
		checkBattleEnd();
	}

	public void occupy(Unit unit) {
		// Keeps the village or castle parity and changes the colour pair: village tile 27 taken by
		// colour 2 becomes 27 + 4 + 0 = 31.
		tiles[unit.tileX][unit.tileY] = (byte) (firstBuildingTile + playerColors[unit.owner] * 2
				+ (tiles[unit.tileX][unit.tileY] - firstBuildingTile) % 2);
	}

	public void raise(Unit unit, Unit grave) {
		grave.remove();
		// The skeleton (type 10) starts COMPLETE, so it cannot be picked until its owner's next
		// turn.
		Unit.create((byte) 10, unit.owner, grave.tileX, grave.tileY).state = Unit.COMPLETE;
	}

	public void attack(Unit attacker, Unit target) {
		// A target in PLACEHOLDER state is a building; it turns to ruins and nothing fights back.
		if (target.state == Unit.PLACEHOLDER) {
			// a catapult ruins the building
			tiles[target.tileX][target.tileY] = RUINS;
			addEffect(dustEffect, target.x + 9, target.y + 9, 0, 0, 3, 100);
			return;
		}
		showDamage(target, attacker.attackUnit(target));
		attacker.shake(300);
		target.shake(300);
		// Poison is added before the death check and only to a target still alive.
		if (attacker.hasAbility(POISON) && target.health > 0) target.addStatus(Unit.POISONED);
		if (target.health <= 0) {
			kill(target);
		} else if (target.canAttackFrom(attacker, attacker.tileX, attacker.tileY)) {
			showDamage(attacker, target.attackUnit(attacker));
			if (attacker.health <= 0) kill(attacker);
		}
		// Both sides may level up; levelUp skips dead units.
		levelUp(attacker);
		levelUp(target);
	}

	public void levelUp(Unit unit) {
		if (unit.health > 0 && unit.tryLevelUp()) addEffect(levelEffect, unit.x, unit.y, 0, 0, 2, 100);
	}

	public void kill(Unit unit) {
		unit.remove();
		// A king is marked DESTROYED so that buy can bring the same unit back.
		if (unit.unitType == Unit.IDX_KING) unit.state = Unit.DESTROYED;
		// Any older tombstone on the tile is replaced by the new one.
		Unit grave = getUnitAt(unit.tileX, unit.tileY, (byte) 1);
		if (grave != null) grave.remove();
		Unit.create((byte) 11, unit.owner, unit.tileX, unit.tileY);
	}

	public void buy(Unit unit, int x, int y) {
		// Costs more than the gold the player has: notice 14 and no purchase.
		if (unit.cost > gold[currentPlayer]) {
			notice(getString(14), this);
			return;
		}
		gold[currentPlayer] -= unit.cost;
		if (unit.state == Unit.DESTROYED) {
			// a king bought back keeps his slot
			unit.health = 100;
			unit.setTilePosition(x, y);
			sprites.addElement(unit);
		} else {
			unit = Unit.create(unit.unitType, currentPlayer, x, y);
		}
		// New units are COMPLETE, so they act from their owner's next turn.
		unit.state = Unit.COMPLETE;
	}

	//
	// Turns
	//

	public boolean isOut(int player) {
		// A player is out with no units besides tombstones and no castle; villages alone do not
		// keep a player in.
		for (int i = 0; i < sprites.size(); i++) {
			Unit unit = (Unit) sprites.elementAt(i);
			if (unit.owner == player && unit.unitType != 11) return false;
		}
		for (int x = 0; x < mapWidth; x++) {
			for (int y = 0; y < mapHeight; y++) {
				if (isCastle(x, y) && buildingOwner(x, y) == player) return false;
			}
		}
		return true;
	}

	// the player whose team is the last standing, or -1
	public int lastTeamStanding() {
		int found = -1;
		for (int p = 0; p < playerCount; p++) {
			if (!isOut(p)) {
				// Two remaining players on different teams mean no winner yet. For teams {0, 0, 1}
				// with player 2 out, the result is 0. If all players are out, the result is -1.
				if (found >= 0 && teams[found] != teams[p]) return -1;
				if (found < 0) found = p;
			}
		}
		return found;
	}

	public void checkBattleEnd() {
		winner = lastTeamStanding();
		if (winner >= 0) showMessage(formatString(27, playerName(winner)), winner);
	}

	public void endTurn() {
		// Skips players who are out; the turn count rises each time play wraps to player 0.
		do {
			currentPlayer = (byte) ((currentPlayer + 1) % playerCount);
			if (currentPlayer == 0) turn++;
		} while (isOut(currentPlayer));
		for (int i = 0; i < sprites.size(); i++) {
			Unit unit = (Unit) sprites.elementAt(i);
			// Poison lasts until the player who caused it starts their next turn; blessings end
			// when their holder's owner starts a turn.
			if ((unit.statusFlags & Unit.POISONED) != 0 && unit.poisonedBy == currentPlayer) unit.removeStatus(Unit.POISONED);
			if (unit.owner == currentPlayer) {
				if ((unit.statusFlags & Unit.BLESSED) != 0) unit.removeStatus(Unit.BLESSED);
				unit.state = Unit.IDLE;
			}
		}
		for (int x = 0; x < mapWidth; x++) {
			for (int y = 0; y < mapHeight; y++) {
				// Income goes to the player whose turn starts, per building of their colour.
				if (buildingOwner(x, y) == currentPlayer) gold[currentPlayer] += income[isCastle(x, y) ? 1 : 0];
			}
		}
		endSelection();
		aiDelay = 8;
		notice(formatString(26, playerName(currentPlayer)), this);
	}

	//
	// The computer player
	//

	// one step of the computer's turn: the next unit's move, else buying and the end of the turn
	public void playComputer() throws Exception {
		// Moves one unit per step; only when none is IDLE does it buy at each free owned castle
		// the dearest unit it can afford, so later castles see less gold, and then end the turn.
		aiDelay = 8;
		for (int i = 0; i < sprites.size(); i++) {
			Unit unit = (Unit) sprites.elementAt(i);
			if (unit.owner == currentPlayer && unit.state == Unit.IDLE && unit.unitType != 11) {
				planMove(unit);
				return;
			}
		}
		for (int x = 0; x < mapWidth; x++) {
			for (int y = 0; y < mapHeight; y++) {
				if (isCastle(x, y) && buildingOwner(x, y) == currentPlayer && getUnitAt(x, y, (byte) 0) == null) {
					Unit[] offer = Unit.listUnits(currentPlayer);
					Unit best = null;
					for (int i = 0; i < offer.length; i++) {
						if (offer[i].cost <= gold[currentPlayer] && (best == null || offer[i].cost > best.cost)) best = offer[i];
					}
					if (best != null) buy(best, x, y);
				}
			}
		}
		endTurn();
	}

	public void planMove(Unit unit) throws Exception {
		pick(unit);
		cursorX = unit.tileX;
		cursorY = unit.tileY;
		int bestX = unit.tileX;
		int bestY = unit.tileY;
		// Score is the unit's attack potential minus the target's potential against it; buildings
		// (PLACEHOLDER) strike back with nothing. The highest score wins, and a catapult considers
		// only its own tile.
		int best = Integer.MIN_VALUE;
		for (int x = 0; x < mapWidth; x++) {
			for (int y = 0; y < mapHeight; y++) {
				boolean here = x == unit.tileX && y == unit.tileY;
				if (moveMap[x][y] <= 0 || !here && getUnitAt(x, y, (byte) 0) != null) continue;
				if (!here && unit.hasAbility((short) 512)) continue;
				Unit[] found = unit.findTargets(x, y, (byte) 0);
				for (int i = 0; i < found.length; i++) {
					int score = unit.attackPotential(x, y, found[i]);
					if (found[i].state != Unit.PLACEHOLDER) score -= found[i].attackPotential(found[i].tileX, found[i].tileY, unit);
					if (score > best) {
						best = score;
						aiTarget = found[i];
						bestX = x;
						bestY = y;
					}
				}
			}
		}
		if (aiTarget == null) {
			// else a building to occupy, else closer to the nearest enemy
			best = Integer.MAX_VALUE;
			for (int x = 0; x < mapWidth; x++) {
				for (int y = 0; y < mapHeight; y++) {
					// The unit's own tile stays a candidate, so it may stay put.
					if (moveMap[x][y] <= 0 || getUnitAt(x, y, (byte) 0) != null && getUnitAt(x, y, (byte) 0) != unit) continue;
					int score = distanceToEnemy(unit, x, y);
					if (unit.hasAbility(OCCUPY) && isBuilding(x, y) && !isTeamBuilding(x, y, teams[unit.owner])) {
						score = -moveMap[x][y];
					}
					if (score < best) {
						best = score;
						bestX = x;
						bestY = y;
					}
				}
			}
		}
		// Staying put goes straight to arrived; otherwise arrived runs from load once the walk
		// ends.
		if (bestX == unit.tileX && bestY == unit.tileY) {
			arrived();
		} else {
			unit.moveTo(bestX, bestY, true);
			mode = MOVING;
		}
	}

	public int distanceToEnemy(Unit unit, int x, int y) {
		// Manhattan distance to the nearest enemy unit (not a tombstone) or building not held by
		// the unit's team. From (2, 3), an enemy at (5, 1) is 3 + 2 = 5 away. With neither
		// present, the result is Integer.MAX_VALUE.
		int nearest = Integer.MAX_VALUE;
		for (int i = 0; i < sprites.size(); i++) {
			Unit other = (Unit) sprites.elementAt(i);
			if (other.unitType != 11 && teams[other.owner] != teams[unit.owner]) {
				nearest = Math.min(nearest, Math.abs(other.tileX - x) + Math.abs(other.tileY - y));
			}
		}
		for (int bx = 0; bx < mapWidth; bx++) {
			for (int by = 0; by < mapHeight; by++) {
				if (isBuilding(bx, by) && !isTeamBuilding(bx, by, teams[unit.owner])) {
					nearest = Math.min(nearest, Math.abs(bx - x) + Math.abs(by - y));
				}
			}
		}
		return nearest;
	}

	//
	// Drawing
	//

	// the map is drawn anew each frame
	public void invalidate() {
	}

	public void paint(Graphics g) {
		drawBackground(g);
		// The two soft-key labels fill the bottom strip below the map view.
		drawKeyLabel(g, confirmKey, 0, viewHeight);
		drawKeyLabel(g, backKey, 1, viewHeight);
	}

	public void drawBackground(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x243A45);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (!inBattle) return;
		g.setClip(0, 0, viewWidth, viewHeight);
		// Only tiles in view are drawn, starting from the first partly visible column and row.
		for (int x = viewX / 24; x < mapWidth && x * 24 < viewX + viewWidth; x++) {
			for (int y = viewY / 24; y < mapHeight && y * 24 < viewY + viewHeight; y++) {
				int px = x * 24 - viewX;
				int py = y * 24 - viewY;
				tileSheet.drawFrame(g, tiles[x][y], px, py, Graphics.TOP | Graphics.LEFT);
				// While a unit is picked, reachable cells get a white frame, and cells outside it
				// with range 127 get a red one.
				if (mode == SELECTED && moveMap[x][y] > 0) {
					g.setColor(0xFFFFFF);
					g.drawRect(px + 1, py + 1, 21, 21);
				} else if (mode == SELECTED && rangeMap[x][y] == 127) {
					g.setColor(0xFF4040);
					g.drawRect(px + 1, py + 1, 21, 21);
				}
			}
		}
		// Tombstones (layer 1) are drawn first so that units stand over them.
		for (int layer = 1; layer >= 0; layer--) {
			for (int i = 0; i < sprites.size(); i++) {
				Unit unit = (Unit) sprites.elementAt(i);
				if ((unit.unitType == 11) == (layer == 1)) {
					unit.draw(g, 2 - viewX, 2 - viewY, unit.state == Unit.COMPLETE);
					unit.drawHealth(g, 2 - viewX, 2 - viewY);
				}
			}
		}
		for (int i = 0; i < effects.size(); i++) {
			((Sprite2) effects.elementAt(i)).paint(g, -viewX, -viewY);
		}
		// The cursor is red while targeting and yellow otherwise; two rectangles make it two
		// pixels thick.
		g.setColor(mode == TARGET ? 0xFF4040 : 0xFFFF00);
		g.drawRect(cursorX * 24 - viewX, cursorY * 24 - viewY, 23, 23);
		g.drawRect(cursorX * 24 - viewX + 1, cursorY * 24 - viewY + 1, 21, 21);
		g.setColor(0);
		// The current player's gold sits in a black box at the top left.
		g.fillRect(0, 0, 60, 14);
		goldIcon.drawFrame(g, 1, 3, 3, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.setFont(GameCanvas.smallFont);
		g.drawString("" + gold[currentPlayer], 14, 1, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public void drawPanelBackground(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x243A45);
		g.fillRect(x, y, w, h);
	}

	public void drawKeyLabel(Graphics g, int key, int side, int y) {
		g.setColor(0);
		// Side 0 fills the left half and side 1 the right half, from y to the bottom of the
		// screen.
		g.fillRect(side * centerX, y, centerX, screenHeight - y);
		g.setColor(0xFFFFFF);
		g.setFont(GameCanvas.smallBoldFont);
		if (side == 0) g.drawString(GameCanvas.menuLabels[0], 2, y + 2, Graphics.TOP | Graphics.LEFT);
		else g.drawString(GameCanvas.menuLabels[1], screenWidth - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Blends each of the low three bytes linearly and leaves the top byte 0. For example, from
	 * 0x000000 to 0xFF0000 at step 1 of 2, red is 255 * 1 / 2 = 127, giving 0x7F0000.
	 */
	public static int blendColor(int from, int to, int step, int steps) {
		if (step <= 0) return from;
		if (step >= steps) return to;
		int color = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int a = (from >> shift) & 0xFF;
			int b = (to >> shift) & 0xFF;
			color |= (a + (b - a) * step / steps) << shift;
		}
		return color;
	}
}

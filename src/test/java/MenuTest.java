/*
 * Drives the menus through keypresses. The tests save a battle from the game menu and load it over
 * a different field, and switch the key layout in Options and read it back in Help. They also
 * scroll the map overview and pause the game on hide.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static GameCore game;

    @BeforeClass
    public static void boot() {
        Boot.start();
        game = Boot.game;
    }

    static MenuPanel panel() {
        // Returns the first MenuPanel, other than the main menu, that the game loop puts on
        // screen.
        Boot.waitFor(() -> Boot.screen() instanceof MenuPanel && Boot.screen() != game.mainMenu, 3000);
        return (MenuPanel) Boot.screen();
    }

    @Test
    public void aSavedBattleLoadsAsItWasAndNothingSavedGivesTheNotice() {
        Boot.mainMenu(1);
        // Storage starts empty because Boot runs the emulator with an in-memory record store.
        assertEquals("No saved game.", panel().items[0]);
        Boot.waitFor(() -> Boot.screen() == game.mainMenu, 3000);

        Boot.field(3, 2);
        game.tiles[2][1] = 32;
        Unit king = Boot.unit(9, 0, 0, 0);
        Unit spider = Boot.unit(5, 1, 1, 1);
        spider.health = 40;
        spider.setLevel((byte) 2);
        spider.experience = 77;
        spider.addStatus(Unit.POISONED);
        spider.state = Unit.COMPLETE;
        game.kill(king);
        game.gold[1] = 321;
        game.turn = 4;
        Boot.play();
        Boot.key(48);
        Boot.waitFor(() -> Boot.screen() == game.gameMenu, 3000);
        // Two steps down from the first game-menu item reach the save entry.
        Boot.key(56);
        Boot.key(56);
        Boot.key(53);
        assertEquals("Game saved.", panel().items[0]);
        Boot.canvas.setScreen(game.mainMenu);

        // A 1x1 field overwrites the state, so the load has something to restore.
        Boot.field(1, 1);
        Boot.mainMenu(1);
        Boot.waitFor(() -> Boot.screen() == game, 3000);
        assertEquals(3, game.mapWidth);
        assertEquals(32, game.tiles[2][1]);
        assertEquals(321, game.gold[1]);
        assertEquals(4, game.turn);
        assertEquals(2, game.sprites.size());
        // The two sprites are the spider and the dead king's layer-1 object; the ternary yields
        // null, failing the test, if layer 1 at (1,1) holds anything.
        Unit loaded = game.getUnitAt(1, 1, (byte) 1) == null ? game.getUnitAt(1, 1, (byte) 0) : null;
        assertEquals(5, loaded.unitType);
        assertEquals(40, loaded.health);
        assertEquals(2, loaded.level);
        assertEquals(77, loaded.experience);
        assertEquals(Unit.POISONED, loaded.statusFlags);
        // The -10 bonus comes back along with the loaded POISONED flag.
        assertEquals(-10, loaded.attackBonus);
        assertEquals(Unit.COMPLETE, loaded.state);
        assertEquals(Unit.DESTROYED, game.kings[0][0].state);
        assertNotNull(game.getUnitAt(0, 0, (byte) 1));
        Boot.canvas.setScreen(game.mainMenu);
    }

    @Test
    public void theAlternativeLayoutChangesTheKeysAndTheHelp() {
        Boot.mainMenu(3);
        MenuPanel help = panel();
        assertEquals(10, help.type);
        assertTrue(help.scrollable);
        String text = String.join(" ", help.items);
        assertTrue(text, text.contains("5 or fire selects"));
        assertArrayEquals(new String[]{""}, Screen.wrapText("", help.width, GameCanvas.smallFont));
        Boot.key(-7);
        Boot.mainMenu(2);
        MenuPanel options = panel();
        assertEquals(14, options.type);
        Boot.key(54);
        // Key 54 in Options switches to layout 1; -6 then leaves Options for the main menu.
        assertEquals(1, GameCanvas.keyLayout);
        Boot.key(-6);
        Boot.waitFor(() -> Boot.screen() == game.mainMenu, 3000);
        assertEquals(16, Boot.canvas.getGameAction(35));
        assertEquals(4, Boot.canvas.getGameAction(50));
        // Under layout 1, key 51 moves the selection to Help and -6 opens it, showing the changed
        // wording.
        Boot.key(51);
        assertEquals(3, game.mainMenu.selectedIndex);
        Boot.key(-6);
        text = String.join(" ", panel().items);
        assertTrue(text, text.contains("POUND or fire selects"));
        Boot.key(-7);
        // keyLayout is static, so it is reset for the tests that follow.
        GameCanvas.keyLayout = 0;
    }

    @Test
    public void theOverviewShowsTheTilesAndTheUnits() {
        Boot.field(30, 3);
        game.tiles[29][2] = 32;
        Boot.unit(0, 0, 0, 0);
        Boot.play();
        Boot.key(57);
        MenuPanel overview = panel();
        assertEquals(8, overview.type);
        // The overview shares the game's tiles and sprites objects and shows fewer than 30
        // columns, so key 54 scrolls one column.
        assertSame(game.tiles, overview.mapTiles);
        assertSame(game.sprites, overview.markers);
        assertTrue(overview.visibleColumns < 30);
        Boot.key(54);
        assertEquals(1, overview.viewColumn);
        Boot.key(-7);
        Boot.waitFor(() -> Boot.screen() == game, 3000);
        Boot.canvas.setScreen(game.mainMenu);
    }

    @Test
    public void hidingPausesAndStarGoesOn() {
        Boot.canvas.hideNotify();
        assertTrue(GameCanvas.suspended);
        // While the game is suspended, key 53 changes nothing on the main menu; key 42 resumes.
        Boot.key(53);
        assertTrue(GameCanvas.suspended);
        assertEquals(0, game.mainMenu.selectedIndex);
        Boot.key(42);
        assertFalse(GameCanvas.suspended);
    }
}

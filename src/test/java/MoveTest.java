/*
 * Checks movement. One test starts a new game from the map menu, then selects, moves, cancels and
 * waits with the king. The others use reach to see how far unit types get over rows of terrain
 * with friends or enemies in the way.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MoveTest {
    static GameCore game;

    @BeforeClass
    public static void boot() {
        Boot.start();
        game = Boot.game;
    }

    @Test
    public void newGameOpensTheMapAndAUnitMovesAndShowsItsCard() {
        Boot.mainMenu(0);
        Boot.waitFor(() -> Boot.screen() == game.mapMenu, 3000);
        assertEquals(11, game.mapMenu.type);
        Boot.key(53);
        Boot.waitFor(() -> Boot.screen() == game.message, 3000);
        assertEquals(7, game.message.type);
        assertEquals(0, game.message.portraitFrame);
        Boot.key(-7);
        Boot.waitFor(() -> Boot.screen() == game, 3000);
        assertEquals(6, game.sprites.size());
        Unit king = game.getUnitAt(2, 1, (byte) 0);
        assertEquals(Unit.IDX_KING, king.unitType);
        assertEquals(65, king.maxAttack);
        assertEquals(2, game.cursorX);

        Boot.key(53);
        assertEquals(GameCore.SELECTED, game.mode);
        assertEquals(127, game.rangeMap[2][5]);
        assertTrue(game.moveMap[2][4] > 0);
        Boot.key(56);
        Boot.key(56);
        // Two 56 presses move the cursor down to (2,3); confirming moves the king there and opens
        // the action menu.
        Boot.key(53);
        Boot.waitFor(() -> Boot.screen() == game.actionMenu, 3000);
        assertEquals(13, game.actionMenu.type);
        assertEquals(3, king.tileY);
        // Cancelling the action menu puts the king back at (2,1) and sets it to idle.
        Boot.key(-7);
        Boot.waitFor(() -> Boot.screen() == game, 3000);
        assertEquals(1, king.tileY);
        assertEquals(Unit.IDLE, king.state);

        Boot.key(53);
        Boot.key(56);
        Boot.key(53);
        Boot.waitFor(() -> Boot.screen() == game.actionMenu, 3000);
        // Only Wait is offered here, and taking it completes the king at (2,2).
        assertArrayEquals(new String[]{"Wait"}, game.actionMenu.items);
        Boot.key(53);
        Boot.waitFor(() -> king.state == Unit.COMPLETE, 3000);
        assertEquals(2, king.tileY);

        // Key 55 opens the card of the unit under the cursor, the king.
        Boot.key(55);
        Boot.waitFor(() -> Boot.screen() instanceof MenuPanel, 3000);
        MenuPanel card = (MenuPanel) Boot.screen();
        assertEquals(5, card.type);
        assertSame(king, card.unit);
        Boot.key(-7);
        Boot.waitFor(() -> Boot.screen() == game, 3000);
        Boot.canvas.setScreen(game.mainMenu);
    }

    // the tiles a unit standing at (0, 0) of a one-row field reaches
    static int reach(int type, int[] row, int friendX, int enemyX) {
        // Returns the x of the last tile in the unbroken run from x = 1 that moveMap marks
        // reachable; 0 for friendX or enemyX means none, as the mover holds x = 0.
        Boot.field(row.length, 1);
        for (int x = 0; x < row.length; x++) game.tiles[x][0] = (byte) row[x];
        if (friendX > 0) Boot.unit(0, 0, friendX, 0);
        if (enemyX > 0) Boot.unit(0, 1, enemyX, 0);
        game.pick(Boot.unit(type, 0, 0, 0));
        int last = 0;
        while (last + 1 < row.length && game.moveMap[last + 1][0] > 0) last++;
        return last;
    }

    @Test
    public void terrainCostsTheMove() {
        assertEquals(4, reach(0, new int[]{1, 1, 1, 1, 1, 1, 1}, 0, 0));
        assertEquals(2, reach(0, new int[]{1, 2, 2, 2, 1, 1, 1}, 0, 0));
        // A type-0 unit gets four grass tiles, two over tile 2 and one over tile 5.
        assertEquals(1, reach(0, new int[]{1, 5, 5, 5, 5, 1, 1}, 0, 0));
    }

    @Test
    public void lizardsSwimAndWyvernsFly() {
        assertEquals(4, reach(2, new int[]{1, 5, 5, 5, 5, 5, 5}, 0, 0));
        // Type 2 crosses tile 5 as if it were grass, and type 8 gets six tiles over tile 4.
        assertEquals(6, reach(8, new int[]{1, 4, 4, 4, 4, 4, 4, 4}, 0, 0));
    }

    @Test
    public void enemiesBlockAndFriendsArePassedButNotStoodOn() throws Exception {
        // An enemy at x = 2 stops the run at 1; a friend there does not.
        assertEquals(1, reach(0, new int[]{1, 1, 1, 1, 1, 1}, 0, 2));
        assertEquals(4, reach(0, new int[]{1, 1, 1, 1, 1, 1}, 2, 0));
        game.mode = GameCore.SELECTED;
        game.cursorX = 2;
        game.cursorY = 0;
        // Confirming on the friend's tile keeps the selection, while the free tile beyond it
        // starts the move.
        game.select();
        assertEquals(GameCore.SELECTED, game.mode);
        game.cursorX = 3;
        game.select();
        assertEquals(GameCore.MOVING, game.mode);
    }
}

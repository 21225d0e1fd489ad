/*
 * Plays turns on a field where both players are human. The tests buy at a castle and end the turn,
 * and are refused for too little gold. They also check income per building, statuses lapsing, the
 * dead king's place in the buy list, and the battle ending.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TurnTest {
    static GameCore game;

    @BeforeClass
    public static void boot() {
        Boot.start();
        game = Boot.game;
    }

    // blue's castle at (0, 0) and village at (1, 0), red's castle at (3, 0); both played by people
    static void field() {
        Boot.field(4, 2);
        game.human[1] = true;
        game.tiles[0][0] = 30;
        game.tiles[1][0] = 29;
        game.tiles[3][0] = 32;
        Boot.unit(0, 0, 0, 1);
        Boot.unit(0, 1, 3, 1);
    }

    @Test
    public void aUnitIsBoughtAndTheTurnEndsWithTheNextPlayersIncome() {
        field();
        game.cursorX = 0;
        game.cursorY = 0;
        Boot.play();
        // Confirming on the blue castle opens the buy panel with its unit strip and card; key 54
        // moves both to item 1.
        Boot.key(53);
        Boot.waitFor(() -> Boot.screen() == game.buyPanel, 3000);
        assertEquals(15, game.buyPanel.type);
        assertEquals(3, game.unitStrip.type);
        assertEquals(2, game.unitCard.type);
        Boot.key(54);
        assertSame(game.unitStrip.units[1], game.unitCard.unit);
        Boot.key(53);
        Boot.waitFor(() -> Boot.screen() == game, 3000);
        // The type-1 unit costs 250 of the 500 and arrives COMPLETE.
        Unit archer = game.getUnitAt(0, 0, (byte) 0);
        assertEquals(1, archer.unitType);
        assertEquals(Unit.COMPLETE, archer.state);
        assertEquals(250, game.gold[0]);

        Boot.key(48);
        Boot.waitFor(() -> Boot.screen() == game.gameMenu, 3000);
        // The first game-menu item ends the turn; red starts with its income, 50 for its one
        // castle, so its 500 becomes 550.
        Boot.key(53);
        Boot.waitFor(() -> Boot.screen() instanceof MenuPanel && ((MenuPanel) Boot.screen()).type == 10, 3000);
        assertEquals("Varan of Red's turn", ((MenuPanel) Boot.screen()).items[0]);
        assertEquals(1, game.currentPlayer);
        assertEquals(550, game.gold[1]);
        Boot.waitFor(() -> Boot.screen() == game, 3000);
        Boot.canvas.setScreen(game.mainMenu);
    }

    @Test
    public void buyingWithTooLittleGoldIsRefused() {
        field();
        game.gold[0] = 100;
        game.cursorX = 0;
        game.cursorY = 0;
        Boot.play();
        Boot.key(53);
        Boot.waitFor(() -> Boot.screen() == game.buyPanel, 3000);
        // Item 0 costs more than 100, so the purchase is refused and nothing changes.
        Boot.key(53);
        Boot.waitFor(() -> Boot.screen() instanceof MenuPanel && ((MenuPanel) Boot.screen()).type == 10, 3000);
        assertEquals("Not enough gold!", ((MenuPanel) Boot.screen()).items[0]);
        assertEquals(100, game.gold[0]);
        assertNull(game.getUnitAt(0, 0, (byte) 0));
        Boot.canvas.setScreen(game.mainMenu);
    }

    @Test
    public void incomeComesFromEachBuildingHeld() {
        field();
        game.tiles[2][1] = 29;
        game.tiles[2][0] = 27;
        game.endTurn();
        game.endTurn();
        assertEquals(0, game.currentPlayer);
        assertEquals(2, game.turn);
        // After a full round, blue's 500 grows by 50 for the castle and 30 for each tile-29
        // village; the tile-27 building at (2,0) adds nothing.
        assertEquals(500 + 50 + 30 + 30, game.gold[0]);
    }

    @Test
    public void statusesEndWhenTheTurnComesBackToWhoSetThem() {
        field();
        Unit blue = game.getUnitAt(0, 1, (byte) 0);
        Unit red = game.getUnitAt(3, 1, (byte) 0);
        red.addStatus(Unit.POISONED);
        blue.addStatus(Unit.BLESSED);
        blue.state = Unit.COMPLETE;
        // Both statuses survive one endTurn and lapse on the second, which also returns blue's
        // COMPLETE unit to IDLE.
        game.endTurn();
        assertEquals(Unit.POISONED, red.statusFlags);
        assertEquals(Unit.BLESSED, blue.statusFlags);
        assertEquals(Unit.COMPLETE, blue.state);
        game.endTurn();
        assertEquals(0, red.statusFlags);
        assertEquals(0, blue.statusFlags);
        assertEquals(0, blue.attackBonus);
        assertEquals(Unit.IDLE, blue.state);
    }

    @Test
    public void aDeadKingIsListedFirst() {
        field();
        Unit king = Boot.unit(9, 0, 1, 1);
        Unit[] offer = Unit.listUnits((byte) 0);
        // The list holds nine entries led by type 0; once the king dies, it heads a list of ten.
        assertEquals(9, offer.length);
        assertEquals(0, offer[0].unitType);
        game.kill(king);
        offer = Unit.listUnits((byte) 0);
        assertEquals(10, offer.length);
        assertSame(king, offer[0]);
        // Buying the king back returns it to the sprites at full health and counts it in
        // kingCounts.
        game.buy(king, 0, 0);
        assertTrue(game.sprites.contains(king));
        assertEquals(100, king.health);
        assertEquals(1, game.kingCounts[0]);
    }

    @Test
    public void theBattleEndsWhenOneTeamIsLeftAndTheMainMenuFollows() {
        field();
        game.inBattle = true;
        assertEquals(-1, game.lastTeamStanding());
        game.kill(game.getUnitAt(3, 1, (byte) 0));
        // Red keeps its castle tile after losing its unit, so no team is last until that tile
        // turns to 31.
        assertEquals(-1, game.lastTeamStanding());
        game.tiles[3][0] = 31;
        game.checkBattleEnd();
        assertEquals(0, game.winner);
        Boot.waitFor(() -> Boot.screen() == game.message, 3000);
        assertEquals("Galen of Blue has won the battle!", game.message.items[0] + " " + game.message.items[1]);
        // Closing the winner's message returns to the main menu and ends the battle.
        Boot.key(-7);
        Boot.waitFor(() -> Boot.screen() == game.mainMenu, 3000);
        assertFalse(game.inBattle);
    }
}

/*
 * Lets the computer play red's turn on an 8x3 field and waits until the turn passes back to blue.
 * It then checks what red did: attacking a blue unit it moved next to, occupying a building, or
 * buying at its castle.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ComputerTest {
    static GameCore game;

    @BeforeClass
    public static void boot() {
        Boot.start();
        game = Boot.game;
    }

    // a field where red, the computer, plays its turn
    static void field() {
        Boot.field(8, 3);
        game.currentPlayer = 1;
        // Red gets no gold, so it can buy nothing unless a test grants some, as the third test
        // does.
        game.gold[1] = 0;
        game.tiles[0][0] = 30;
        Boot.unit(9, 0, 0, 1);
    }

    @Test
    public void theComputerAttacksAUnitInItsReachAndTheHumansTurnBegins() {
        field();
        Unit blue = Boot.unit(0, 0, 3, 1);
        Unit red = Boot.unit(6, 1, 6, 1);
        Boot.play();
        Boot.waitFor(() -> game.currentPlayer == 0, 10000);
        assertTrue(blue.health < 100);
        assertEquals(1, Math.abs(red.tileX - blue.tileX) + Math.abs(red.tileY - blue.tileY));
        Boot.waitFor(() -> Boot.screen() == game, 5000);
        assertEquals(Unit.IDLE, blue.state);
        Boot.canvas.setScreen(game.mainMenu);
    }

    @Test
    public void theComputerOccupiesABuildingInItsReach() {
        field();
        game.tiles[5][2] = 27;
        Unit red = Boot.unit(0, 1, 7, 2);
        Boot.play();
        Boot.waitFor(() -> game.currentPlayer == 0, 10000);
        assertEquals(5, red.tileX);
        // Red walked two tiles left onto the tile-27 building, which became 31.
        assertEquals(31, game.tiles[5][2]);
        Boot.canvas.setScreen(game.mainMenu);
    }

    @Test
    public void theComputerBuysAtItsFreeCastle() {
        field();
        game.tiles[7][0] = 32;
        game.gold[1] = 700;
        Boot.unit(9, 1, 7, 2);
        Boot.play();
        Boot.waitFor(() -> game.currentPlayer == 0, 10000);
        Unit bought = game.getUnitAt(7, 0, (byte) 0);
        assertEquals(7, bought.unitType);
        // The type-7 unit cost red exactly the 700 it was given.
        assertEquals(0, game.gold[1]);
        Boot.canvas.setScreen(game.mainMenu);
    }
}

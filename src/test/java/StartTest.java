/*
 * Boots the MIDlet and checks the main menu's items, and that keys 56 and 50 move its selection
 * down and up, then picks Exit and waits for the midlet to clear.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesMainMenuAndExitEndsTheMidlet() {
        Boot.start();
        MenuPanel menu = Boot.game.mainMenu;
        assertFalse(Boot.canvas.introRunning);
        assertEquals(0, menu.type);
        assertArrayEquals(new String[]{"New game", "Load game", "Options", "Help", "Exit"}, menu.items);
        Boot.key(56);
        assertEquals(1, menu.selectedIndex);
        Boot.key(50);
        assertEquals(0, menu.selectedIndex);
        assertEquals(-Screen.sin(90), Screen.sin(-90));
        Boot.mainMenu(4);
        Boot.waitFor(() -> GameMidlet.midlet == null, 5000);
    }
}

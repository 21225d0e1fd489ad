import java.util.function.BooleanSupplier;

/** Boots the real MIDlet in MicroEmulator without a display, and presses its keys. */
public class Boot {
    public static GameCanvas canvas;
    public static GameCore game;

    /**
     * One emulator serves every test class in the JVM: the first call starts it, and later calls
     * return at once.
     */
    public static synchronized void start() {
        if (canvas != null) return;
        // The record store is kept in memory, so each run starts with nothing saved.
        Thread thread = new Thread(() -> org.microemu.app.Headless.main(
                new String[]{"--usesystemclassloader", "--rms", "memory", "GameMidlet"}));
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        // no game class is touched before the emulator has its device
        waitFor(() -> GameMidlet.gameCanvas != null, 30000);
        waitFor(() -> MenuPanel.game != null && MenuPanel.game.mainMenu != null
                && GameMidlet.gameCanvas.currentScreen == MenuPanel.game.mainMenu, 30000);
        canvas = GameMidlet.gameCanvas;
        game = MenuPanel.game;
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // An AssertionError, so JUnit reports a timeout as a failed test; the condition is
            // polled every 20 ms.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, giving the game loop frames to read it. */
    public static void key(int code) {
        canvas.keyPressed(code);
        // The key is held for 160 ms and followed by 100 ms, so the loop sees both the press and
        // the release.
        sleep(160);
        canvas.keyReleased(code);
        sleep(100);
    }

    public static Screen screen() {
        return canvas.currentScreen;
    }

    /** Picks item index of the main menu and confirms it. */
    public static void mainMenu(int index) {
        // After this, 56 (down) or 50 (up) is pressed until the index matches, and 53 confirms.
        waitFor(() -> screen() == game.mainMenu && game.mainMenu.state == 2, 5000);
        while (game.mainMenu.selectedIndex != index) key(game.mainMenu.selectedIndex < index ? 56 : 50);
        key(53);
    }

    /** A grass field for two players (blue human, red computer) set up while the main menu is current. */
    public static void field(int width, int height) {
        game.newBattle(2, width, height);
        // The battle only starts in play(), which sets this flag back.
        game.inBattle = false;
        for (int p = 0; p < 2; p++) {
            game.playerColors[p] = (byte) (p + 1);
            game.teams[p] = (byte) p;
            // Each side gets 500 gold; the sums in the turn tests start from this.
            game.gold[p] = 500;
        }
        game.human[0] = true;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) game.tiles[x][y] = 1;
        }
    }

    public static Unit unit(int type, int owner, int x, int y) {
        return Unit.create((byte) type, (byte) owner, x, y);
    }

    /** Hands the field to the game loop. */
    public static void play() {
        game.inBattle = true;
        canvas.setScreen(game);
    }
}

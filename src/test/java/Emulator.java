import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet once in MicroEmulator, in this process, then stops its loop so that the
 * tests drive it: keys through the canvas's key callbacks, ticks through the loop's own step.
 */
public class Emulator {
    public static final int FIRE = Canvas.KEY_NUM5, BEAM = Canvas.KEY_NUM0, SELECT = -6, BACK = -7;
    public static GameCanvas canvas;
    static Image offscreen;

    public static GameCanvas start() throws Exception {
        if (canvas == null) {
            // With the system class loader, the MIDlet's statics are the ones the tests read and
            // set.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "AppHolder"});
            // Waits at most 400 × 50 ms, 20 s, for the canvas and its first menu.
            for (int i = 0; i < 400 && (Screen.canvas == null || Screen.canvas.pendingMenu == null); i++) {
                Thread.sleep(50);
            }
            canvas = Screen.canvas;
            // The loop is stopped and joined, so from here only step, called by the tests, moves
            // the game. The canvas is shared by every test class.
            canvas.running = false;
            canvas.thread.join();
            offscreen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        }
        return canvas;
    }

    /** The start again: the first string table and the language menu. */
    public static GameCanvas languageMenu() throws Exception {
        start();
        // These statics persist across tests on the shared canvas, so each start resets them.
        GameScreen.options = new boolean[] {true, true, false};
        GameScreen.maxLevel = 0;
        Screen.loadStringTable(Resources.languageFiles[0] + ".dat");
        canvas.run();
        return canvas;
    }

    /** The main menu in the first language. */
    public static GameScreen mainMenu() throws Exception {
        languageMenu();
        press(FIRE);
        return Actor.game;
    }

    /** The planet select, opened with Start. */
    public static PlanetSelectScreen planetSelect() throws Exception {
        mainMenu();
        press(FIRE);
        return (PlanetSelectScreen) ((MenuScreen) canvas.screen).overlay;
    }

    /** The ship select of the first level, its ship flown in. */
    public static PlanetSelectScreen shipSelect() throws Exception {
        planetSelect();
        press(FIRE);
        // Thirty ticks let the ship fly in.
        tick(30);
        return (PlanetSelectScreen) ((MenuScreen) canvas.screen).overlay;
    }

    /** The first level on the ship with that index, its briefing over. */
    public static GameScreen play(int ship) throws Exception {
        return play(0, ship);
    }

    /** A level opened in the planet select and played on the ship with that index, its briefing over. */
    public static GameScreen play(int level, int ship) throws Exception {
        planetSelect();
        // Raised first, so the planet select lets RIGHT reach that level.
        GameScreen.maxLevel = level;
        for (int i = 0; i < level; i++) {
            press(code(Canvas.RIGHT));
        }
        press(FIRE);
        tick(30);
        for (int i = 0; i < ship; i++) {
            press(code(Canvas.RIGHT));
        }
        press(FIRE);
        GameScreen game = Actor.game;
        // Up to 100 SELECT presses skip the briefing.
        for (int i = 0; i < 100 && game.state != GameScreen.STATE_PLAY; i++) {
            press(SELECT);
        }
        return game;
    }

    /** Completes the level being played: its map done, no enemy left. */
    public static GameScreen complete(GameScreen game) throws Exception {
        // This is the scroll PlayTest treats as the end of the map.
        game.scroll = 24 * game.map.mapHeight;
        // No more spawns come from the map.
        game.nextSpawn = game.spawns.length;
        for (int i = 0; i < game.layerLists[2].size(); i++) {
            ((Actor) game.layerLists[2].elementAt(i)).destroy();
        }
        Emulator.tick(1);
        return game;
    }

    /** A still shot of the player's ship, of that damage, registered on the target. */
    public static Actor shootAt(Actor target, int damage) {
        Stage ship = Actor.game.playerStage;
        // Template 5 of the ship is its shot, as in HitTest.
        Actor shot = new Actor(ship.spriteTemplates[5]);
        shot.owner = ship;
        shot.damage = damage;
        shot.teleport(target.posX, target.posY);
        // Zero velocity keeps the shot on the target until the collision is checked.
        shot.setVelocity(0, 0);
        shot.register();
        return shot;
    }

    public static int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** Presses and releases a key, then runs one tick. */
    public static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        tick(1);
    }

    /** Runs ticks, painting each one as the display would. */
    public static void tick(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            canvas.step();
            // Painting every tick makes paint-time code run as it would on the device.
            canvas.paint(offscreen.getGraphics());
        }
    }
}

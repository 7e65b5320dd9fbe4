/*
 * Drives the planet and ship selects: locked and unlocked levels, the star system name being
 * revealed, switching ships, and flying the chosen ship into its level. Both selects are
 * PlanetSelectScreen overlays on a MenuScreen; in these tests overlay mode 1 is the planet list
 * and mode 0 the ship select.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SelectTest {
    static final int LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;

    @Test
    public void planetSelectMovesRefusesLockedLevelsAndGoesBack() throws Exception {
        PlanetSelectScreen planets = Emulator.planetSelect();
        GameScreen game = Actor.game;
        MenuScreen menu = planets.menu;
        assertSame(menu, Emulator.canvas.screen);
        assertArrayEquals(game.levelNames(), menu.items);
        assertNull(menu.itemOverlays[0]);
        // maxLevel is 0 after languageMenu, so level 1 carries the locked overlay, and FIRE on it
        // stays on the menu.
        assertSame(planets.lockedSprite, menu.itemOverlays[1]);
        Emulator.press(Emulator.code(RIGHT));
        assertEquals(1, planets.selectionIndex);
        Emulator.press(Emulator.FIRE);
        assertSame(menu, Emulator.canvas.screen);
        Emulator.press(Emulator.BACK);
        assertSame(game, Emulator.canvas.screen);
        assertEquals(GameScreen.STATE_MENU, game.state);
    }

    @Test
    public void planetSelectOpensUnlockedLevelsAndNamesTheSystem() throws Exception {
        PlanetSelectScreen planets = Emulator.planetSelect();
        GameScreen.maxLevel = 3;
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.code(RIGHT));
        }
        Emulator.tick(10);
        // Selection 3 gives string 39 + 3 / 3 = 40; after ten ticks its revealed part is the whole
        // string.
        assertEquals(Screen.getString(40), Screen.getString(39 + planets.selectionIndex / 3).substring(0, planets.revealedLength));
        Emulator.press(Emulator.FIRE);
        assertEquals(3, Actor.game.levelNumber);
        assertEquals(0, ((PlanetSelectScreen) ((MenuScreen) Emulator.canvas.screen).overlay).mode);
    }

    @Test
    public void shipSelectSwitchesShipsAndGoesBack() throws Exception {
        PlanetSelectScreen ships = Emulator.shipSelect();
        GameScreen game = Actor.game;
        Stage first = ships.focusSprite;
        assertEquals(0, first.mode);
        assertEquals(3, first.phase);
        assertTrue(first.hands[0].sprite.visible);
        // More than eight actors show that the demo ship has fired.
        assertTrue("the demo ship fires", game.actorList.size() > 8);
        Emulator.press(Emulator.code(RIGHT));
        assertEquals(1, ships.selectedIndex);
        // Switching ships kills the old demo ship and puts in a new one with playerMaps[1]
        // templates.
        assertTrue(first.dead);
        assertFalse(game.actorList.contains(first));
        assertTrue(game.actorList.contains(ships.focusSprite));
        assertSame(ships.playerMaps[1], ships.focusSprite.spriteTemplates);
        // join undoes the wrapping of the description lines, so they compare with string 34.
        assertEquals(Screen.getString(34), join(ships.descriptionLines));
        Emulator.press(Emulator.BACK);
        // Leaving the ship select removes every actor.
        assertTrue(game.actorList.isEmpty());
        assertEquals(1, ((PlanetSelectScreen) ((MenuScreen) Emulator.canvas.screen).overlay).mode);
    }

    @Test
    public void chosenShipFliesOffAndReachesStartLevel() throws Exception {
        PlanetSelectScreen ships = Emulator.shipSelect();
        Emulator.press(Emulator.code(RIGHT));
        Emulator.press(Emulator.code(RIGHT));
        Stage chosen = ships.focusSprite;
        Emulator.press(Emulator.FIRE);
        // FIRE sends the chosen ship upward in mode 4. Within 200 ticks that same object becomes
        // playerStage, and the briefing follows.
        assertEquals(4, chosen.mode);
        assertTrue(chosen.velY < 0);
        GameScreen game = Actor.game;
        for (int i = 0; i < 200 && game.playerStage == null; i++) {
            Emulator.tick(1);
        }
        assertSame(chosen, game.playerStage);
        assertEquals(2, game.playerIndex);
        assertEquals(GameScreen.STATE_DIALOG, game.state);
    }

    /**
     * Puts one space between lines, matching text wrapped at spaces.
     */
    static String join(String[] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(i > 0 ? " " : "").append(lines[i]);
        }
        return b.toString();
    }
}

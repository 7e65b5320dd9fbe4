/*
 * Walks the menus from the language menu by key presses: choosing a language, toggling options,
 * reading help. Emulator.languageMenu resets options to on, on, off and maxLevel to 0, so every
 * toggle below starts from those values.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenusTest {
    @Test
    public void startShowsLanguageMenuAfterLoading() throws Exception {
        GameCanvas canvas = Emulator.languageMenu();
        assertNotNull(Screen.resourceNames);
        assertNotNull(Screen.sinTable);
        // After loading, the language menu is both the pending menu and the one on screen.
        assertSame(canvas.pendingMenu, canvas.screen);
        assertArrayEquals(new String[] {"English", "Fran\u00e7ais"}, canvas.pendingMenu.items);
    }

    @Test
    public void secondLanguageOpensMainMenuInThatLanguage() throws Exception {
        GameCanvas canvas = Emulator.languageMenu();
        Emulator.press(Emulator.code(Canvas.DOWN));
        Emulator.press(Emulator.FIRE);
        // Picking the second language clears the pending menu and shows the main menu in French,
        // with languageName "fr".
        assertNull(canvas.pendingMenu);
        GameScreen game = (GameScreen) canvas.screen;
        assertEquals(GameScreen.STATE_MENU, game.state);
        assertArrayEquals(new String[] {"Jouer", "Options", "Aide", "Quitter"}, game.menu.items);
        assertEquals("fr", MenuScreen.languageName);
    }

    @Test
    public void optionsToggleWhatIsOptionOnReads() throws Exception {
        GameScreen game = Emulator.mainMenu();
        Emulator.press(Emulator.code(Canvas.DOWN));
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.STATE_OPTIONS, game.state);
        // FIRE on an option row toggles it, so option 0 goes off.
        Emulator.press(Emulator.FIRE);
        assertFalse(GameScreen.isOptionOn(0));
        Emulator.press(Emulator.code(Canvas.DOWN));
        // SELECT toggles like FIRE, so option 1 goes off.
        Emulator.press(Emulator.SELECT);
        assertFalse(GameScreen.isOptionOn(1));
        Emulator.press(Emulator.code(Canvas.DOWN));
        Emulator.press(Emulator.FIRE);
        // Two presses on option 2 turn it on and then off.
        assertTrue(GameScreen.isOptionOn(2));
        Emulator.press(Emulator.FIRE);
        assertFalse(GameScreen.isOptionOn(2));
        Emulator.press(Emulator.BACK);
        assertEquals(GameScreen.STATE_MENU, game.state);
        // The toggle survives leaving the options screen.
        assertFalse(GameScreen.isOptionOn(0));
    }

    @Test
    public void helpShowsKeyNamesAndScrolls() throws Exception {
        GameScreen game = Emulator.mainMenu();
        GameCanvas canvas = Emulator.canvas;
        Emulator.press(Emulator.code(Canvas.DOWN));
        Emulator.press(Emulator.code(Canvas.DOWN));
        Emulator.press(Emulator.FIRE);
        assertEquals(GameScreen.STATE_HELP, game.state);
        // Items are joined with spaces so the key names can be searched in one string.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < game.menu.items.length; i++) {
            text.append(game.menu.items[i]).append(' ');
        }
        assertTrue(text.toString(), text.toString().indexOf(canvas.keyName(16)) != -1);
        assertTrue(text.toString().indexOf("'" + canvas.keyName(32) + "'") != -1);
        assertTrue(text.toString().indexOf(canvas.keyName(1) + ", " + canvas.keyName(2)) != -1);
        // There are more items than fit on screen; one DOWN moves the first visible item to 1.
        assertTrue(game.menu.items.length > game.menu.visibleItemCount);
        Emulator.press(Emulator.code(Canvas.DOWN));
        assertEquals(1, game.menu.firstVisibleIndex);
        Emulator.press(Emulator.BACK);
        assertEquals(GameScreen.STATE_MENU, game.state);
    }
}

/*
 * Drives the game between levels through Emulator: the briefing dialog that opens over a newly
 * started level, the results menu after Emulator.complete with its best-score highlight and flag,
 * and how dialog text splits at speaker markers. GameScreen.bestScores and GameScreen.flagsEnabled
 * are static and shared across tests, so each test sets or restores what it relies on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BetweenLevelsTest {
    @Test
    public void briefingRevealsTurnsItsPagesAndEndsInPlay() throws Exception {
        // From the ship select, RIGHT moves to the second ship and FIRE picks it; ticks then run
        // until the briefing is up.
        Emulator.shipSelect();
        Emulator.press(Emulator.code(javax.microedition.lcdui.Canvas.RIGHT));
        Emulator.press(Emulator.FIRE);
        GameScreen game = Actor.game;
        while (game.state != GameScreen.STATE_DIALOG) {
            Emulator.tick(1);
        }
        MenuScreen dialog = (MenuScreen) Emulator.canvas.screen;
        assertSame(game, dialog.overlay);
        assertEquals(3, dialog.mode);
        assertArrayEquals(new byte[] {3, 1}, dialog.dialogSpeakers);
        assertNotNull(dialog.dialogPortraits[1]);
        // Two ticks later, four characters of the current text are expected to be revealed.
        Emulator.tick(2);
        assertEquals(4, dialog.revealChars);
        // SELECT during the reveal shows all of it, so revealChars equals the length of the last
        // visible line, at index min(items.length, visibleItemCount) - 1.
        Emulator.press(Emulator.SELECT);
        String last = dialog.items[Math.min(dialog.items.length, dialog.visibleItemCount) - 1];
        assertEquals(last.length(), dialog.revealChars);
        int pages = 0;
        // SELECT is pressed in pairs until the second line (index 1, speaker 1) is reached; the
        // ten-round cap makes a stuck dialog fail the assertion instead of looping.
        while (dialog.dialogIndex == 0 && pages++ < 10) {
            Emulator.press(Emulator.SELECT);
            Emulator.press(Emulator.SELECT);
        }
        assertEquals(1, dialog.dialogIndex);
        assertEquals(1, dialog.currentSpeaker);
        // At most twenty more presses finish the dialog, and play resumes with the game as the
        // canvas screen.
        for (int i = 0; i < 20 && game.state == GameScreen.STATE_DIALOG; i++) {
            Emulator.press(Emulator.SELECT);
        }
        assertEquals(GameScreen.STATE_PLAY, game.state);
        assertSame(game, Emulator.canvas.screen);
    }

    @Test
    public void resultsListTheShipsCountsAndOpenTheNextLevel() throws Exception {
        GameScreen game = Emulator.play(0);
        Stage ship = game.playerStage;
        ship.addScore(700);
        ship.bonusCount = 3;
        ship.hits = 2;
        ship.shotsFired = 1;
        Emulator.complete(game);
        MenuScreen results = game.menu;
        assertEquals(GameScreen.STATE_RESULTS, game.state);
        assertEquals(4, results.mode);
        assertArrayEquals(new String[] {"Score", "Enemies", "Medals", "Beams", "Lives"}, results.items);
        // Each suffix comes from a field set above: score 700, bonusCount 3 under Enemies, hits 2
        // under Medals, shotsFired 1 under Beams, and the ship's untouched 2 lives.
        assertArrayEquals(new String[] {"700", "3", "2", "1", "2"}, results.suffixes);
        assertEquals(0, results.highlightIndex);
        assertTrue(results.showFlag);
        // The menu is rebuilt from its own fields with one argument null, and button 0 is enabled
        // before FIRE. FIRE then opens the planet list (mode 1), where level 1 is unlocked and
        // level 2 still has an overlay.
        results.setDetailMenu(results.textLines[0], results.title, results.items, results.suffixes,
                results.titleIcon, null, results.flagIcon, true, 0, game);
        results.setButtonEnabled((byte) 0, true);
        Emulator.tick(1);
        Emulator.press(Emulator.FIRE);
        PlanetSelectScreen planets = (PlanetSelectScreen) ((MenuScreen) Emulator.canvas.screen).overlay;
        assertEquals(1, planets.mode);
        assertNull(planets.menu.itemOverlays[1]);
        assertNotNull(planets.menu.itemOverlays[2]);
    }

    @Test
    public void onlyABetterScoreIsHighlightedAndALostLifeHidesTheFlag() throws Exception {
        // After the reset, 500 beats the stored best and highlights row 0, while 400 on the next
        // run does not and leaves -1.
        GameScreen.bestScores[0] = 0;
        GameScreen game = Emulator.play(0);
        game.playerStage.addScore(500);
        Emulator.complete(game);
        assertEquals(0, game.menu.highlightIndex);
        game = Emulator.play(0);
        game.playerStage.addScore(400);
        game.playerStage.lives--;
        Emulator.complete(game);
        assertEquals(-1, game.menu.highlightIndex);
        assertFalse(game.menu.showFlag);
        GameScreen.flagsEnabled = false;
        game = Emulator.play(0);
        Emulator.complete(game);
        // The flag is restored before the assertion, so a failure cannot leave flags off for later
        // tests.
        GameScreen.flagsEnabled = true;
        assertFalse(game.menu.showFlag);
    }

    @Test
    public void dialogSplitsItsTextAtTheSpeakerMarkers() throws Exception {
        Emulator.mainMenu();
        MenuScreen dialog = new MenuScreen();
        // The text splits at each \dN marker, giving speakers 4, 0, 4 and the three lines between
        // them; the first speaker, 4, becomes current.
        dialog.setDialog("\\d4Halt.\\d0Who goes?\\d4Us.", 176, null);
        assertArrayEquals(new byte[] {4, 0, 4}, dialog.dialogSpeakers);
        assertArrayEquals(new String[] {"Halt.", "Who goes?", "Us."}, dialog.dialogLines);
        assertNotNull(dialog.dialogPortraits[0]);
        assertNull(dialog.dialogPortraits[1]);
        assertEquals(4, dialog.currentSpeaker);
    }
}

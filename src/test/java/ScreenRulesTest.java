/*
 * Checks static helpers of Screen and Sprite against the real resources: wrapping by font width,
 * string lookup with placeholders, the resource pack against loose files, and what sprite files
 * hold. Emulator.start is enough except for the string test, which needs the table that
 * languageMenu loads.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class ScreenRulesTest {
    @Test
    public void wrapTextBreaksAtSpacesNewlinesAndInsideLongWords() throws Exception {
        Emulator.start();
        Font f = GameCanvas.font;
        // Empty text gives a single empty line.
        assertArrayEquals(new String[] {""}, Screen.wrapText("", 100, f));
        assertArrayEquals(new String[] {"aaa bbb"}, Screen.wrapText("aaa bbb", f.stringWidth("aaa bbb"), f));
        // One pixel less than the width of "aaa bbb" makes it break at the space.
        assertArrayEquals(new String[] {"aaa", "bbb"}, Screen.wrapText("aaa bbb", f.stringWidth("aaa bbb") - 1, f));
        assertArrayEquals(new String[] {"ab", "cd"}, Screen.wrapText("ab\ncd", 500, f));
        // A word wider than the limit is cut into three pieces, each no wider than "abc", that
        // join back into the word.
        String[] cut = Screen.wrapText("abcdefgh", f.stringWidth("abc"), f);
        assertEquals("abcdefgh", cut[0] + cut[1] + cut[2]);
        for (int i = 0; i < cut.length; i++) {
            assertTrue(f.stringWidth(cut[i]) <= f.stringWidth("abc"));
        }
        String wide = "\u6f22\u5b57\u6f22\u5b57";
        // A string with no spaces that is one pixel too wide still splits into two lines.
        assertEquals(2, Screen.wrapText(wide, f.stringWidth(wide) - 1, f).length);
    }

    @Test
    public void stringsFormatByIdAndPlaceholder() throws Exception {
        Emulator.languageMenu();
        assertEquals("a, b, c and d steer", Screen.formatString(23, new String[] {"a", "b", "c", "d"}));
        assertEquals("The X key", Screen.getStringWithArg(26, "X"));
        // With false, only the first %U is replaced; with true, all of them are.
        assertEquals("x-%U-%U", Screen.replaceAll("%U-%U-%U", "%U", "x", false));
        assertEquals("x-x-x", Screen.replaceAll("%U-%U-%U", "%U", "x", true));
        // An unknown id gives "?: " followed by the id.
        assertEquals("?: 5000", Screen.getString(5000));
        assertEquals(Screen.getString(10), Screen.getStringFormatted(10, false));
        assertEquals(-1, Screen.getStringFormatted(10, true).indexOf('%'));
    }

    @Test
    public void packEntriesWinOverLooseFiles() throws Exception {
        Emulator.start();
        String[] names = Screen.resourceNames;
        byte[][] data = Screen.resourceData;
        assertTrue(Screen.loadResource("logo.png").length > 8);
        try {
            // The pack is swapped for a single entry, and the finally block restores it for other
            // tests.
            Screen.resourceNames = new String[] {"logo.png"};
            Screen.resourceData = new byte[][] {{1, 2, 3}};
            assertArrayEquals(new byte[] {1, 2, 3}, Screen.loadResource("logo.png"));
            assertEquals(3, Screen.openResource("logo.png").available());
            // A name missing from the pack still loads from the loose files.
            assertTrue(Screen.loadResource("flag.png").length > 8);
        } finally {
            Screen.resourceNames = names;
            Screen.resourceData = data;
        }
    }

    @Test
    public void spriteFileGivesFramesAnimationsAnchorsBoxesAndFlashSet() throws Exception {
        Emulator.start();
        Sprite ship = new Sprite("ship0");
        assertEquals(1, ship.frames.length);
        // ship0 has one frame of three parts, each 24 by 28.
        assertEquals(3, ship.frames[0].length);
        assertEquals(24, ship.frameWidth);
        assertEquals(28, ship.frameHeight);
        assertEquals(3, ship.sequences.length);
        ship.setAnimation(2);
        assertEquals(2, ship.sequence[0]);
        assertArrayEquals(new byte[] {4, 4, 16, 20}, ship.boxes[1]);
        Sprite shot = new Sprite(4, 10);
        // For a 4 by 10 shot, anchor -1 gives {10, 9}, which equals (24 - 4) / 2 and (28 - 10) /
        // 2.
        assertArrayEquals(new byte[] {10, -5}, ship.getAnchorOffset(3, shot));
        assertArrayEquals(new byte[] {10, 9}, ship.getAnchorOffset(-1, shot));
        Sprite enemy = new Sprite("enemy_a");
        assertEquals(2, enemy.frames.length);
        assertNotNull(enemy.frames[1][0].image);
        assertNull(enemy.boxes);
        assertArrayEquals(new byte[] {0}, enemy.sequence);
        Sprite grid = new Sprite(new ImageRegion(ship.frames[0][0], 0, 0, 256, 256), 16, 16);
        // A 256 by 256 region cut into 16 by 16 cells gives 16 * 16 = 256 frames.
        assertEquals(256, grid.getFrameCount());
    }
}

import javax.microedition.lcdui.Font;

/**
 * What the menus read that the canvas does not hold: the list row height, the small title font,
 * the soft-key bits and the string tables, one per language.
 */
public class Resources {
    /**
     * Fixed when the class loads: a later change of GameCanvas.fontHeight does not move it.
     */
    public static int rowHeight = GameCanvas.fontHeight + 4;
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int selectKey = 1024;
    public static int backKey = 2048;
    public static String[] languageFiles = {"en", "fr"};
}

import javax.microedition.lcdui.Graphics;

/**
 * Draws the score, the lives and the beam energy over a level. bonusShown marks a kill since the
 * last paint: the score is drawn in the bonus colour for that frame.
 */
public class Hud {
    public boolean bonusShown;
    public String scoreText = "0";

    public void paint(Graphics g, GameScreen game) {
        Stage ship = game.playerStage;
        // The score text is rebuilt only when repaintNeeded is set, so a score change shows after
        // that flag is raised.
        if (game.repaintNeeded) {
            scoreText = "" + ship.score;
            game.repaintNeeded = false;
        }
        g.setFont(GameCanvas.font);
        g.setColor(bonusShown ? 0xffff00 : 0xffffff);
        bonusShown = false;
        g.drawString(scoreText, 2, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString("x" + Math.max(ship.lives, 0), game.playWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
        int barY = game.playHeight - 5;
        g.setColor(0x043842);
        g.fillRect(2, barY, 52, 4);
        g.setColor(ship.energy == 100 ? 0x3be3ff : 0x1dabc4);
        // Energy 100 fills the 50 px inner bar: 60 gives 30 px. A full bar draws brighter.
        g.fillRect(3, barY + 1, ship.energy / 2, 2);
    }
}

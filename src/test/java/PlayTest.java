/*
 * Plays the first level and checks scrolling, moving and firing the ship, power-ups, scoring,
 * lives and level completion. Each test starts a fresh level with Emulator.play, then holds keys
 * or places actors and counts ticks, since the state advances only in Emulator.tick.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class PlayTest {
    @Test
    public void levelStartsScrollsAndSpawnsItsEnemies() throws Exception {
        GameScreen game = Emulator.play(0);
        assertEquals(GameScreen.STATE_PLAY, game.state);
        // Level 0 runs in tutorial mode with map 1 loaded.
        assertTrue(game.tutorialMode);
        assertEquals(1, game.map.loadedIndex);
        int scroll = game.scroll;
        Emulator.tick(60);
        // Scroll advances one per tick, so 60 ticks add 60.
        assertEquals(scroll + 60, game.scroll);
        assertTrue(game.map.objects.size() > 0);
        assertTrue(game.enemiesLeft() > 0);
        assertEquals(0, game.playerStage.mode);
    }

    @Test
    public void shipMovesFiresAndFiresTheBeam() throws Exception {
        GameScreen game = Emulator.play(0);
        Stage ship = game.playerStage;
        Emulator.tick(30);
        int x = ship.posX;
        int right = Emulator.code(Canvas.RIGHT);
        Emulator.canvas.keyPressed(right);
        Emulator.tick(5);
        Emulator.canvas.keyReleased(right);
        // Five ticks of holding RIGHT move the ship 5 * 6144; 6144 is 6 << 10, the scale of the
        // positions passed to teleport.
        assertEquals(x + 5 * 6144, ship.posX);
        Emulator.canvas.keyPressed(Emulator.FIRE);
        Emulator.tick(6);
        Emulator.canvas.keyReleased(Emulator.FIRE);
        int shots = 0;
        for (int i = 0; i < game.layerLists[1].size(); i++) {
            if (((Actor) game.layerLists[1].elementAt(i)).owner == ship) {
                shots++;
            }
        }
        // Holding FIRE for six ticks leaves two ship-owned shots in layer 1.
        assertEquals(2, shots);
        Emulator.canvas.keyPressed(Emulator.BEAM);
        Emulator.tick(5);
        Emulator.canvas.keyReleased(Emulator.BEAM);
        // Five ticks of BEAM start the beam, drop energy below 100 and add the beam to layer 1.
        // Sixty ticks later the beam is over and cleared, and shotsFired counts it once.
        assertEquals(1, ship.beamState);
        assertTrue(ship.energy < 100);
        assertTrue(game.layerLists[1].contains(ship.beam));
        Emulator.tick(60);
        assertEquals(0, ship.beamState);
        assertNull(ship.beam);
        assertEquals(1, ship.shotsFired);
    }

    @Test
    public void powerUpsRaiseThePhaseThenPay() throws Exception {
        GameScreen game = Emulator.play(0);
        Stage ship = game.playerStage;
        Emulator.tick(30);
        for (int i = 1; i <= 4; i++) {
            Actor p = ship.spawnPickup((byte) 0);
            p.setVelocity(0, 0);
            // Each pickup is placed 6 and 8 pixels into the ship sprite from its top-left corner,
            // so the next tick collects it.
            p.moveAligned(ship.sprite.x + 6, ship.sprite.y + 8, Graphics.TOP | Graphics.LEFT, true);
            Emulator.tick(1);
            assertTrue(p.dead);
            // Phase goes 1, 2, 3, 3: it caps at 3, and the fourth pickup leaves a score of 1000
            // instead.
            assertEquals(Math.min(i, 3), ship.phase);
        }
        assertTrue(ship.hands[0].sprite.visible);
        assertEquals(1000, ship.score);
    }

    @Test
    public void destroyedEnemiesScoreAndAWipedOutLanePaysItsBonus() throws Exception {
        GameScreen game = Emulator.play(0);
        Stage ship = game.playerStage;
        // Waits until all four slots of lane 0 are filled.
        while (game.laneSlots[0][3] == null) {
            Emulator.tick(1);
        }
        for (int i = 0; i < 4; i++) {
            Actor enemy = game.laneSlots[0][i];
            Emulator.shootAt(enemy, 5);
            Emulator.tick(1);
            assertTrue(enemy.dead);
        }
        assertEquals(4, ship.bonusCount);
        // Four kills at 2 * 5 + 100 each, plus the lane bonus 4 * 100 * laneKinds[0]; a power-up
        // is also expected in layer 2.
        assertEquals(4 * (2 * 5 + 100) + 4 * 100 * game.laneKinds[0], ship.score);
        boolean powerUp = false;
        for (int i = 0; i < game.layerLists[2].size(); i++) {
            Actor a = (Actor) game.layerLists[2].elementAt(i);
            powerUp |= a.faction == 2 && a.variant == 0;
        }
        assertTrue(powerUp);
    }

    @Test
    public void hitsCostLivesAndTheLastReturnsToTheMainMenu() throws Exception {
        GameScreen game = Emulator.play(0);
        Stage ship = game.playerStage;
        game.nextSpawn = game.spawns.length;
        Emulator.tick(30);
        // lives counts down 1, 0, -1. Each bullet placed on the ship costs one life and sets mode
        // 2.
        for (int lives = 1; lives >= -1; lives--) {
            Actor bullet = new Actor(game.actors[0]);
            bullet.teleport(ship.posX, ship.posY);
            bullet.register();
            Emulator.tick(1);
            assertEquals(lives, ship.lives);
            assertEquals(2, ship.mode);
            if (lives >= 0) {
                // While lives remain, mode 2 ends within 30 ticks and the ship runs template 1's
                // scripts. After 100 more ticks it is back in mode 0 and no longer blinking.
                for (int i = 0; i < 30 && ship.mode == 2; i++) {
                    Emulator.tick(1);
                }
                assertSame(ship.spriteTemplates[1].scripts, ship.scripts);
                Emulator.tick(100);
                assertEquals(0, ship.mode);
                assertFalse(ship.blinking);
            }
        }
        // After the hit that takes lives to -1, the game is back at the main menu 31 ticks later.
        Emulator.tick(31);
        assertEquals(GameScreen.STATE_MENU, game.state);
        assertSame(game, Emulator.canvas.screen);
    }

    @Test
    public void levelCompletesWhenTheMapIsDoneAndNoEnemyIsLeft() throws Exception {
        GameScreen game = Emulator.play(0);
        // Two short of 24 * mapHeight, one tick does not finish the map. The next two ticks reach
        // its end, but the registered enemy keeps play going until it is destroyed.
        game.scroll = 24 * game.map.mapHeight - 2;
        game.nextSpawn = game.spawns.length;
        Emulator.tick(1);
        assertEquals(GameScreen.STATE_PLAY, game.state);
        Actor enemy = new Actor(game.actors[10]);
        enemy.teleport(80 << 10, 40 << 10);
        enemy.register();
        Emulator.tick(2);
        assertEquals(GameScreen.STATE_PLAY, game.state);
        enemy.destroy();
        Emulator.tick(1);
        assertEquals(GameScreen.STATE_RESULTS, game.state);
        // Completing level 0 unlocks level 1.
        assertEquals(1, GameScreen.maxLevel);
    }
}

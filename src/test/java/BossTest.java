/*
 * Plays levels 2, 5 and 8 to their end on one GameScreen and checks the boss fight that follows
 * each, with the ship and its score carried over. bossAfter completes the level; shoot keeps the
 * ship alive and fires at the boss side; defeat repeats shoot and a tick until the boss dies, for
 * at most 3000 ticks.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest {
    /**
     * Set by bossAfter, and read by shoot, so bossAfter must run first.
     */
    GameScreen game;

    /** Plays the level and completes it: its map done, its enemies gone. */
    Boss bossAfter(int level) throws Exception {
        game = Emulator.play(level, 0);
        // Set just before completion; the first test checks it survives into the boss fight.
        game.playerStage.score = 1234;
        return Emulator.complete(game).boss;
    }

    /** Every fourth tick, a strong shot of the ship's on each live part of the boss side. */
    void shoot(int tick) {
        Stage ship = game.playerStage;
        // Reset on every call, so losses cannot end the game during a fight of up to 3000 ticks.
        ship.lives = 99;
        // Targets only faction-0 actors in layer 2 that are alive and visible; because the tick %
        // 4 test is in the loop condition, the whole loop is skipped on other ticks.
        for (int i = 0; tick % 4 == 0 && i < game.layerLists[2].size(); i++) {
            Actor a = (Actor) game.layerLists[2].elementAt(i);
            if (a.faction == 0 && a.health > 0 && a.sprite.visible) {
                Emulator.shootAt(a, 3);
            }
        }
    }

    void defeat(Boss boss) throws Exception {
        for (int t = 0; t < 3000 && !boss.dead; t++) {
            shoot(t);
            Emulator.tick(1);
        }
    }

    @Test
    public void levelTwoLeadsToTheFirstBossOnTheSameShipAndItsDefeatToTheResults() throws Exception {
        // Level index 2 leads to levelNumber 9 and boss mode 0.
        Boss boss = bossAfter(2);
        assertEquals(9, game.levelNumber);
        assertEquals(0, boss.mode);
        assertEquals(1234, game.playerStage.score);
        assertEquals(GameScreen.STATE_PLAY, game.state);
        Emulator.tick(1);
        assertTrue(game.actorList.contains(boss));
        Emulator.tick(80);
        // Eighty ticks after the boss appears, spawnIndex has reached 7.
        assertEquals(7, boss.spawnIndex);
        defeat(boss);
        assertTrue(boss.dead);
        for (int i = 0; i < 6; i++) {
            // Each of the six segment parts ends at -100.
            assertEquals(-100, boss.segmentParts[i].health);
        }
        Emulator.tick(1);
        assertEquals(GameScreen.STATE_RESULTS, game.state);
        // The defeat raises maxLevel from the 2 that Emulator.play set to 3.
        assertEquals(3, GameScreen.maxLevel);
    }

    @Test
    public void firstBossSwitchesPatternOnceAllIsOffScreen() throws Exception {
        Boss boss = bossAfter(2);
        int ticks = 0;
        // Capped at 1000 ticks. While pattern 4 is about to end (switchCountdown under 20), the
        // boss and all seven segments must be off screen.
        while (boss.pattern == 4 && ticks++ < 1000) {
            Emulator.tick(1);
            if (boss.pattern == 4 && boss.switchCountdown < 20) {
                assertFalse(boss.isOnScreen(boss));
                for (int i = 0; i < 7; i++) {
                    assertFalse(boss.isOnScreen(boss.segments[i]));
                }
            }
        }
        assertEquals(5, boss.pattern);
        // Pattern 5 takes its scripts from fixed templates: 5 for the body, 14 for the head, and
        // 20 for the first segment part, the last only after the first new spawn.
        assertSame(game.actors[5].scripts, boss.scripts);
        assertSame(game.actors[14].scripts, boss.head.scripts);
        assertEquals(0, boss.spawnIndex);
        Emulator.tick(7);
        assertEquals(1, boss.spawnIndex);
        assertSame(game.actors[20].scripts, boss.segmentParts[0].scripts);
    }

    @Test
    public void secondBossLosesItsLaserThenItsCore() throws Exception {
        Boss boss = bossAfter(5);
        assertEquals(1, boss.mode);
        Actor core = boss.children[2];
        // The core starts at -100, a health HitTest shows a shot cannot change.
        assertEquals(-100, core.health);
        // Health 1 against damage 3 destroys the laser in one hit. Three ticks later laserStage is
        // 1, there are still 3 children, and the core has 40 health.
        boss.laser.health = 1;
        Emulator.shootAt(boss.laser, 3);
        Emulator.tick(1);
        Emulator.tick(2);
        assertEquals(1, boss.laserStage);
        assertEquals(3, boss.children.length);
        assertEquals(40, core.health);
        defeat(boss);
        assertTrue(boss.dead);
        assertEquals(2, boss.handStates[0]);
        assertEquals(2, boss.handStates[1]);
        assertTrue(core.dead);
    }

    @Test
    public void thirdBossChangesFormTwiceBeforeItDies() throws Exception {
        Boss boss = bossAfter(8);
        assertEquals(2, boss.mode);
        // The third boss starts hidden.
        assertFalse(boss.sprite.visible);
        Emulator.tick(2);
        assertEquals(0, boss.handStates[0]);
        int stage = 0;
        for (int t = 0; t < 3000 && !boss.dead; t++) {
            shoot(t);
            Emulator.tick(1);
            if (boss.attackStage > stage) {
                stage = boss.attackStage;
                assertEquals(1, boss.children.length);
                // Each new attackStage takes both frame sets from the template pair 3 + 2 * stage
                // and 4 + 2 * stage: stage 1 uses 5 and 6, stage 2 uses 7 and 8.
                assertSame(game.actors[3 + 2 * stage].sprite.frames, boss.sprite.frames);
                assertSame(game.actors[4 + 2 * stage].sprite.frames, boss.children[0].sprite.frames);
            }
        }
        assertEquals(2, stage);
        assertTrue(boss.dead);
    }
}

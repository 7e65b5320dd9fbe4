/*
 * Calls Actor.onHit directly on unregistered actors in a started level with spawning stopped, to
 * check which hits change health, flash, score, lives, phase and drops. enemy copies a template to
 * a fixed point; shot makes a shot owned by the ship with a given damage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HitTest {
    GameScreen game;
    Stage ship;

    void play() throws Exception {
        game = Emulator.play(0);
        // Stops further spawns, so only the actors a test makes take part.
        game.nextSpawn = game.spawns.length;
        ship = game.playerStage;
        Emulator.tick(30);
    }

    Actor enemy(int template) {
        Actor a = new Actor(game.actors[template]);
        // The coordinates use the << 10 scale that teleport takes.
        a.teleport(88 << 10, 40 << 10);
        return a;
    }

    Actor shot(int damage) {
        Actor s = new Actor(ship.spriteTemplates[5]);
        s.owner = ship;
        s.damage = damage;
        return s;
    }

    @Test
    public void immuneAndHarmlessHitsChangeNothing() throws Exception {
        play();
        Actor wreck = enemy(10);
        wreck.health = -100;
        // A target already at -100 ignores even a damage-5 shot.
        wreck.onHit(shot(5));
        assertEquals(-100, wreck.health);
        Actor e = enemy(10);
        Actor shield = shot(5);
        shield.health = -50;
        e.onHit(shield);
        e.onHit(shot(0));
        Actor pickup = enemy(10);
        pickup.faction = 2;
        pickup.onHit(shot(5));
        ship.blinking = true;
        e.onHit(ship);
        // The -50-health shot, the zero-damage shot, the hit on a faction-2 actor and the blinking
        // ship's hit all leave health at 2 and set no flash.
        assertEquals(2, e.health);
        assertEquals(2, pickup.health);
        assertFalse(e.hitFlash);
        e.onHit(shot(1));
        assertEquals(1, e.health);
        assertTrue(e.hitFlash);
        // The one point of damage is worth 5 score; none of the earlier hits scored.
        assertEquals(5, ship.score);
    }

    @Test
    public void killsScoreAbsorbedDamageAndExplodeByTheirOwnDamage() throws Exception {
        play();
        Actor e = enemy(10);
        e.onHit(shot(5));
        assertTrue(e.dead);
        // Health 2 times 5, plus 100 for the kill, makes 110.
        assertEquals(2 * 5 + 100, ship.score);
        assertEquals(1, ship.bonusCount);
        assertTrue(game.hud.bonusShown);
        Actor carrier = enemy(6);
        carrier.health = 1;
        carrier.onHit(shot(1));
        // The carrier adds 5 for its single point, 100 for the kill and 200 more to the earlier
        // 110.
        assertEquals(110 + 5 + 100 + 200, ship.score);
        // After applySchedule, the kills are expected to have left two medals (faction 2, variant
        // 1) and one actor drawn with savedActors[5]'s frames.
        game.applySchedule();
        int medals = 0, large = 0;
        for (int i = 0; i < game.actorList.size(); i++) {
            Actor a = (Actor) game.actorList.elementAt(i);
            medals += a.faction == 2 && a.variant == 1 ? 1 : 0;
            large += a.sprite.frames == game.savedActors[5].sprite.frames ? 1 : 0;
        }
        assertEquals(2, medals);
        assertEquals(1, large);
        Actor mine = shot(1);
        mine.teleport(88 << 10, 40 << 10);
        // A ship shot that meets an enemy dies itself.
        mine.onHit(enemy(10));
        assertTrue(mine.dead);
    }

    @Test
    public void bulletsMeetingTheBeamAreConsumed() throws Exception {
        play();
        Actor bullet = enemy(0);
        Actor beam = new Actor(game.savedActors[3]);
        beam.faction = 3;
        bullet.onHit(beam);
        assertTrue(bullet.dead);
        assertTrue(beam.hitFlash);
        ship.beamState = 1;
        ship.onHit(enemy(0));
        // Neither beamState 1 nor mode 3 lets a bullet cost a life, so lives stay at 2.
        assertEquals(2, ship.lives);
        ship.beamState = 0;
        ship.mode = 3;
        ship.onHit(enemy(0));
        assertEquals(2, ship.lives);
    }

    @Test
    public void shipPickupsAndLosses() throws Exception {
        play();
        Actor medal = enemy(10);
        medal.faction = 2;
        medal.variant = 1;
        ship.onHit(medal);
        // Collecting a medal adds to hits.
        assertEquals(1, ship.hits);
        assertTrue(medal.dead);
        ship.setPhase(2);
        // A hit while at phase 2 costs a life, resets phase and hits, sets mode 2 and hides the
        // ship; after applySchedule, two power-ups are expected.
        ship.onHit(enemy(0));
        assertEquals(1, ship.lives);
        assertEquals(0, ship.phase);
        assertEquals(0, ship.hits);
        assertEquals(2, ship.mode);
        assertFalse(ship.sprite.visible);
        game.applySchedule();
        int powerUps = 0;
        for (int i = 0; i < game.actorList.size(); i++) {
            Actor a = (Actor) game.actorList.elementAt(i);
            powerUps += a.faction == 2 && a.variant == 0 ? 1 : 0;
        }
        assertEquals(2, powerUps);
    }
}

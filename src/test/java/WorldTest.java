/*
 * Checks, through the main-menu screen, how the templates in level0.map link to children and
 * prototypes, that register and destroy only take effect on the next updateWorld pass, and which
 * actors may hit each other.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {
    @Test
    public void actorFileLinksChildrenPrototypesScriptsAndSpawns() throws Exception {
        GameScreen game = Emulator.mainMenu();
        game.loadActors("level0.map", -1);
        Actor[] t = game.actors;
        // Template 6 lists templates 7 and 9 as children, and template 9 names 7 as its prototype.
        assertSame(t[7], t[6].children[0]);
        assertSame(t[9], t[6].children[1]);
        assertSame(t[7], t[9].prototype);
        // The copy keeps group 1 from its own template, but it shares the prototype's scripts
        // array and takes the prototype's health.
        Actor turret = new Actor(t[9]);
        assertEquals(1, turret.group);
        assertSame(t[7].scripts, turret.scripts);
        assertEquals(t[7].health, turret.health);
        // Copying the carrier copies its children too, so the copy's first child is a new actor,
        // not template 7 itself.
        Actor carrier = new Actor(t[6]);
        assertEquals(2, carrier.children.length);
        assertNotSame(t[7], carrier.children[0]);
        assertArrayEquals(new byte[] {1, 2, 1}, t[2].nextStates);
        assertEquals(0, t[2].startState);
        // Five waves of four spawns each give 20 spawns and 5 lanes.
        assertEquals(20, game.spawns.length);
        assertEquals(5, game.laneSlots.length);
        assertEquals(4, game.laneSlots[0].length);
        assertEquals(0, game.laneFlags[0]);
    }

    @Test
    public void scheduleListsAnActorOnceAndRemovesItAfterThePass() throws Exception {
        GameScreen game = Emulator.mainMenu();
        game.loadActors("level0.map", -1);
        Actor enemy = new Actor(game.actors[10]);
        enemy.teleport(80 << 10, 50 << 10);
        enemy.register();
        // A second register must not list the enemy twice, and neither call adds it to actorList
        // before updateWorld runs.
        enemy.register();
        assertFalse(game.actorList.contains(enemy));
        game.updateWorld();
        assertEquals(1, game.actorList.size());
        assertEquals(1, game.layerLists[2].size());
        enemy.destroy();
        // destroy keeps the enemy listed until the next pass removes it from both lists.
        assertTrue(game.actorList.contains(enemy));
        game.updateWorld();
        assertTrue(game.actorList.isEmpty());
        assertTrue(game.layerLists[2].isEmpty());
    }

    @Test
    public void onlyVisibleLiveActorsOfBothSidesCollide() throws Exception {
        GameScreen game = Emulator.mainMenu();
        game.loadActors("level0.map", -1);
        Actor enemy = new Actor(game.actors[4]);
        enemy.teleport(80 << 10, 50 << 10);
        enemy.register();
        Actor other = new Actor(game.actors[4]);
        other.teleport(80 << 10, 50 << 10);
        other.register();
        game.loadActors("player0.map", -1);
        Actor shot = new Actor(game.actors[5]);
        shot.teleport(80 << 10, 50 << 10);
        shot.setVelocity(0, 0);
        shot.sprite.visible = false;
        shot.register();
        game.updateWorld();
        assertEquals("same side: no hit", 3, other.health);
        assertEquals("invisible: no hit", 3, enemy.health);
        shot.sprite.visible = true;
        game.updateWorld();
        assertTrue(shot.dead);
        // The shot deals 1 damage and dies on its first hit, so the health lost by the two enemies
        // adds up to exactly 1.
        assertEquals(1, 3 - enemy.health + (3 - other.health));
    }
}

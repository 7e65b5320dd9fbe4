/*
 * Tests the actor command scripts. Each test builds actors from template 10 of level0.map,
 * replaces their scripts with hand-assembled commands, calls update tick by tick, and checks
 * velocity, heading, speed, timer, spawned actors and state. Each test starts from
 * Emulator.mainMenu with level0.map loaded into game.actors. Commands are chained so state i goes
 * to i + 1 and the last to -1, which the tests read as the script having ended.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

public class ActionScriptTest {
    GameScreen game;

    @Before
    public void level() throws Exception {
        game = Emulator.mainMenu();
        game.loadActors("level0.map", -1);
    }

    /** A command: its type, then shorts (s) and bytes (b) in the order readCommand reads them. */
    static byte[] cmd(int type, String layout, int... values) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(type);
        for (int i = 0; i < values.length; i++) {
            if (layout.charAt(i) == 's') {
                d.writeShort(values[i]);
            } else {
                d.writeByte(values[i]);
            }
        }
        return b.toByteArray();
    }

    /** An enemy of the first level running the commands one after another. */
    Actor actor(byte[]... cmds) throws Exception {
        // Template 10's own scripts are replaced by the given commands.
        Actor a = new Actor(game.actors[10]);
        a.scripts = cmds;
        a.nextStates = new byte[cmds.length];
        a.loopFlags = new byte[cmds.length];
        for (int i = 0; i < cmds.length; i++) {
            // For example, three commands give next states 1, 2 and -1.
            a.nextStates[i] = (byte) (i + 1 < cmds.length ? i + 1 : -1);
        }
        a.startState = 0;
        // 88 pixels in fixed point, 1024 units per pixel.
        a.teleport(88 << 10, 100 << 10);
        return a;
    }

    void run(Actor a, int ticks) throws Exception {
        for (int i = 0; i < ticks; i++) {
            a.update();
        }
    }

    @Test
    public void moveAndHeadingStepTowardTheirTargets() throws Exception {
        // The first command has already acted before any update: velY is -2048 at once, while velX
        // reaches 1000 in four steps of 250 before the script ends.
        Actor a = actor(cmd(0, "ssbb", 1000, -2048, 4, 0));
        assertEquals(-2048, a.velY);
        run(a, 3);
        assertEquals(750, a.velX);
        run(a, 1);
        assertEquals(1000, a.velX);
        assertEquals(-1, a.currentState);
        // Heading and speed move in steps: 60 and 2048 after two ticks, then 90 and 3072 on the
        // third, when the script ends.
        Actor h = actor(cmd(1, "sssb", 90, 30, 3072, 3));
        run(h, 2);
        assertEquals(60, h.heading);
        assertEquals(2048, h.speed);
        run(h, 1);
        assertEquals(90, h.heading);
        assertEquals(3072, h.speed);
        assertEquals(-1, h.currentState);
        // With a last byte of 0 the target is taken at once; heading 270 gives an x velocity of
        // 2048.
        Actor now = actor(cmd(1, "sssb", 270, 0, 2048, 0));
        assertEquals(270, now.heading);
        assertEquals(2048, now.velX);
        assertEquals(-1, now.currentState);
        // Velocities of 3072 and 4096 form a 3-4-5 triangle, so the speed is 5120.
        Actor diagonal = actor(cmd(0, "ssbb", 3072, 4096, 0, 0));
        assertEquals(5120, diagonal.speed);
    }

    @Test
    public void spriteCommandSetsTheTimerThatEndsTheActor() throws Exception {
        // A timer of 1 and the explode flag are set on creation; one update then kills the actor.
        Actor a = actor(cmd(2, "bbbbb", -1, 1, 1, 1, -1));
        assertEquals(1, a.timer);
        assertTrue(a.explodes);
        assertEquals(-1, a.currentState);
        run(a, 1);
        assertTrue(a.dead);
    }

    @Test
    public void spawnFiresBatchesAndZigzags() throws Exception {
        // One batch gives three faction 1 bullets among the four listed actors, owned by a and
        // headed 180, 200 and 220.
        Actor a = actor(cmd(3, "ssssbsbbsb", 180, 20, 3, 0, 0, 2048, 1, 0, 0, -1));
        run(a, 1);
        game.applySchedule();
        assertEquals(4, game.actorList.size());
        int bullets = 0;
        for (int i = 0; i < game.actorList.size(); i++) {
            Actor b = (Actor) game.actorList.elementAt(i);
            if (b.faction == 1) {
                assertEquals(180 + 20 * bullets++, b.heading);
                assertSame(a, b.owner);
            }
        }
        assertEquals(3, bullets);
        assertEquals(-1, a.currentState);

        // No bullets appear in the first two ticks. Two appear on the third tick with the state
        // still 0, and two more within three further ticks, after which the command ends.
        Actor z = actor(cmd(3, "ssssbsbbsb", -1000, 10, 2, 3, 0, 2048, 1, 0, 0, -1));
        run(z, 2);
        game.applySchedule();
        assertEquals(4, game.actorList.size());
        run(z, 1);
        game.applySchedule();
        assertEquals(6, game.actorList.size());
        assertEquals(0, z.currentState);
        run(z, 3);
        game.applySchedule();
        assertEquals(8, game.actorList.size());
        assertEquals(-1, z.currentState);
    }

    @Test
    public void homingTurnsTheShortWayToTheNearestOfTheOtherSide() throws Exception {
        // With no actor in list 1 the heading stays 180 and a last value of 0 ends the command at
        // once.
        Actor lone = actor(cmd(4, "sss", 180, 10, 0));
        assertEquals(180, lone.heading);
        assertEquals(-1, lone.currentState);
        Actor near = new Actor(game.actors[10]);
        near.teleport(150 << 10, 100 << 10);
        Actor far = new Actor(game.actors[10]);
        far.teleport(10 << 10, 100 << 10);
        // far is added first, so the turn toward near shows that the nearest actor is picked, not
        // the first listed.
        game.layerLists[1].addElement(far);
        game.layerLists[1].addElement(near);
        game.actorList.addElement(near);
        Actor a = actor(cmd(4, "sss", 180, 10, 3));
        run(a, 1);
        // The heading turns 10 degrees toward near, from 180 to 190.
        assertEquals(190, a.heading);
        run(a, 2);
        assertEquals(-1, a.currentState);
    }

    @Test
    public void bobWaitRemoveChildAndMoveToPoint() throws Exception {
        Actor a = actor(cmd(0, "ssbb", 0, 512, 0, 0), cmd(5, "sssss", 10, 0, 0, 90, 1), cmd(6, "s", 2), cmd(7, "b", 0));
        run(a, 1);
        // One tick gives velX 10 pixels in fixed point; the next command starts on the fifth tick
        // with velY 512 and velX 0.
        assertEquals(1024 * 10, a.velX);
        run(a, 3);
        assertEquals(1, a.currentState);
        run(a, 1);
        assertEquals(512, a.velY);
        assertEquals(0, a.velX);
        assertEquals(2, a.currentState);
        a.addChild(new Actor(game.actors[10]));
        // After the two-tick wait, the last command removes child 0, leaving no children.
        run(a, 2);
        assertEquals(0, a.children.length);

        // Heading 0 moves toward smaller y. At 8 pixels a tick the 80 pixels from y 100 to y 20
        // take ten ticks, so the actor stops exactly at y 20 and the command ends.
        Actor m = actor(cmd(8, "sssb", 88, 20, 8192, 2));
        run(m, 1);
        assertEquals(8192, m.speed);
        assertEquals(0, m.heading);
        run(m, 20);
        assertEquals(20 << 10, m.posY);
        assertEquals(0, m.speed);
        assertEquals(-1, m.currentState);
        // With speed 0 the actor jumps to the point on creation and the command ends.
        Actor jump = actor(cmd(8, "sssb", 30, 40, 0, 0));
        assertEquals(30 << 10, jump.posX);
        assertEquals(-1, jump.currentState);
    }
}

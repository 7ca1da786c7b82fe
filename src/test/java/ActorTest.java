import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The objects of the shipped level 1 (actors 5, 6 and 7: kind 10 shootable, kind 11 shootable
 * and respawning, kind 13 hidden until shot), worked on while the game waits in its in-game menu,
 * where no game update or paint runs.
 */
public class ActorTest {
    @Test
    public void shotsHitShootableAndHiddenObjectsAndDeadOnesRespawnOrGo() {
        GameJobsTest.start();
        GameJobsTest.menuOpen();
        Actor[] actors = GameLevel.actors;
        Actor shootable = actors[5];
        Actor respawning = actors[6];
        Actor hidden = actors[7];
        Actor[] shots = GameLevel.projectiles;
        // both targets inside the cull box, 100 units either side of the camera
        shootable.posX = GameLevel.cameraX - 102400;
        hidden.posX = GameLevel.cameraX + 102400;
        shootable.posY = hidden.posY = GameLevel.cameraY;
        for (int i = 0; i < 2; i++) {
            shots[i].state = 1;
            shots[i].kind = 9;
            shots[i].posX = actors[5 + 2 * i].posX;
            shots[i].posY = GameLevel.cameraY;
        }
        int kills = GameLevel.kills;
        GameLevel.update();
        assertEquals(0, shots[0].state);
        assertEquals(-1, shootable.state);
        assertEquals(kills + 1, GameLevel.kills);
        // without group bit 0x40 the dead one is gone
        assertNull(actors[5]);
        assertEquals(0, shots[1].state);
        assertEquals(1, hidden.state);
        respawning.posX += 4096;
        respawning.state = -1;
        hidden.state = 3;
        hidden.stamp = Dungeon.time;
        GameLevel.cleanupActors();
        assertEquals(1, respawning.state);
        assertEquals(800 << 10, respawning.posX);
        assertEquals(3, hidden.state);
        hidden.stamp--;
        GameLevel.cleanupActors();
        assertEquals(0, hidden.state);
        GameJobsTest.lose();
    }

    @Test
    public void debrisShotsAndTheShieldDrawWhileLive() {
        GameJobsTest.start();
        GameJobsTest.menuOpen();
        GameLevel.g = Image.createImage(Dungeon.screenWidth, Dungeon.screenHeight).getGraphics();
        Actor piece = GameLevel.debris[0];
        Actor shot = GameLevel.projectiles[4];
        Actor player = GameLevel.player;
        Actor shield = GameLevel.actors[GameLevel.actorCount - 1];
        piece.kind = 40;
        assertEquals(0xffa040, paint());
        piece.kind = 0;
        shot.state = 1;
        assertEquals(0xffff60, paint());
        shot.state = 0;
        assertEquals(0, paint());
        player.kind = 2;
        player.state = 4;
        paint();
        assertEquals(0, shield.state);
        GameLevel.level = 2;
        paint();
        assertEquals(90, shield.kind);
        assertEquals(1, shield.state);
        assertEquals(player.posX + 30720, shield.posX);
        assertEquals(player.posY, shield.posY);
        player.params[2] = 1;
        paint();
        assertEquals(player.posX - 30720, shield.posX);
        player.state = 1;
        paint();
        assertEquals(0, shield.state);
        GameLevel.level = 1;
        // an actor with a model: its looping action steps back past frame 0 to the last of 8, and
        // the actors after it still draw
        GameLevel.actors[5].model = player.model;
        GameLevel.actors[6].kind = 30;
        player.model.frameTime = 0;
        paint();
        assertEquals(7 << 16, player.model.frameTime);
        assertEquals(6, GameLevel.bossIndex);
        GameLevel.actors[5].model = null;
        GameLevel.actors[6].kind = 11;
        GameJobsTest.lose();
    }

    /**
     * Paints a frame and returns the colour of the last flat shape drawn in it, 0 for none.
     */
    private static int paint() {
        GameLevel.primColors[0] = 0;
        GameLevel.paint();
        return GameLevel.primColors[0];
    }
}

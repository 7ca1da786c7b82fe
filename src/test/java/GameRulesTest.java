/*
 * Calls GameLevel and CharacterModel directly to check the rules that the played tests depend on:
 * collision movement, catalogue reads, the level timer, cutscene paging, fixed-point trigonometry
 * and particle slots. Most tests run at the main menu, where no game update interferes, and swap
 * in their own data before restoring the shared static fields. The timer test instead starts a
 * level, works while its in-game menu is up and ends with lose.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * GameLevel's own rules that the game jobs rest on. Those that need no level run at the main menu,
 * where the game is not updated, and put back what they change; the timer runs in a level while
 * the game waits in its in-game menu.
 */
public class GameRulesTest {
    @Test
    public void moveActorLandsStepsOntoALowBoxAndStopsAtAWall() {
        Emulator.mainMenu();
        int[] data = GameLevel.levelData;
        int offset = GameLevel.collisionOffset;
        // a floor, a box 30 units high and a wall, in whole units
        int[] boxes = {-3000, -200, 3000, 0, 100, 0, 300, 30, 1500, 0, 1600, 600};
        GameLevel.levelData = new int[5 + boxes.length];
        // Index 3 holds the box count, and collisionOffset points at the first box, at index 5.
        GameLevel.levelData[3] = 3;
        for (int i = 0; i < boxes.length; i++) {
            GameLevel.levelData[5 + i] = boxes[i] << 10;
        }
        GameLevel.collisionOffset = 5;
        Actor actor = new Actor(null);
        // The actor spans 20 units each side of its position and 200 units up.
        actor.setBounds(-20480, 0, 20480, 204800);
        actor.posY = 2048;
        actor.velY = -4096;
        // Falling 4 units from a height of 2 lands it on the floor's top at 0, and moveActor
        // reports true.
        assertTrue(GameLevel.moveActor(actor, true));
        assertEquals(0, actor.posY);
        actor.posX = 75 << 10;
        actor.velX = 10 << 10;
        actor.velY = 0;
        // Moving from 75 to 85 puts its right edge at 105, inside the step that starts at 100, so
        // it rises onto the step's top at 30.
        GameLevel.moveActor(actor, true);
        assertEquals(85 << 10, actor.posX);
        assertEquals(30 << 10, actor.posY);
        actor.posX = 1475 << 10;
        actor.posY = 0;
        // A 10-unit move from 1475 would take its right edge from 1495 to 1505, past the wall at
        // 1500, so it stays put, hitWall is set and velX comes out as 5 units.
        GameLevel.moveActor(actor, true);
        assertTrue(GameLevel.hitWall);
        assertEquals(1475 << 10, actor.posX);
        assertEquals(5 << 10, actor.velX);
        GameLevel.levelData = data;
        GameLevel.collisionOffset = offset;
    }

    @Test
    public void catalogueReadsFindNamedEntriesAndReturnNullForAbsentOnes() {
        Emulator.mainMenu();
        // loadResource reads one named entry out of a catalogue and returns null when that name is
        // absent.
        assertArrayEquals(new byte[]{0, 0, 0, 8}, GameLevel.loadResource("/XmenAN.cat", "/debris.mtra"));
        assertNull(GameLevel.loadResource("/XmenAN.cat", "/absent.mtra"));
        String path = CharacterModel.resourcePath;
        CharacterModel.setResourcePath("/XmenLvl.cat");
        // CharacterModel reads from whichever catalogue setResourcePath last chose.
        short[] level = CharacterModel.loadShortArray("lev_02");
        // header, 8 objects of 6, 4 boxes of 4; the player's kind, the last box's right edge
        assertEquals(5 + 8 * 6 + 4 * 4, level.length);
        assertEquals(2, level[8]);
        assertEquals(2600, level[level.length - 2]);
        CharacterModel.setResourcePath("/Xmen.cat");
        assertArrayEquals(new byte[]{0, 4, 3, 0, 2, 0, 110, 4, 0, 1, 3, 1, 1, 0, 111, 5},
                CharacterModel.loadByteArray("cutlost"));
        assertNull(CharacterModel.loadByteArray("absent"));
        CharacterModel.resourcePath = path;
    }

    @Test
    public void theTimerRunsAtHalfSpeedBelowTenSecondsAndItsExpiryQueuesActionTwo() {
        GameJobsTest.start();
        GameJobsTest.menuOpen();
        Dungeon.frameTime = 100;
        GameLevel.timerActive = true;
        // At frameTime 100 a full step takes 100 ms: 10100 and 10000 each lose 100, but 9900 is
        // below ten seconds and loses only 50.
        GameLevel.timeLeft = 10100;
        int[] left = new int[3];
        for (int i = 0; i < 3; i++) {
            GameLevel.update();
            left[i] = GameLevel.timeLeft;
        }
        assertArrayEquals(new int[]{10000, 9900, 9850}, left);
        // 40 ms runs out within one 100 ms step, which queues pending action 2.
        GameLevel.timeLeft = 40;
        GameLevel.update();
        assertEquals(2, GameLevel.pendingAction);
        GameJobsTest.lose();
    }

    @Test
    public void cutsceneScriptsWalkPageByPageAndAMissingOneEndsAtOnce() {
        Emulator.mainMenu();
        boolean loaded = GameLevel.levelLoaded;
        GameLevel.levelLoaded = true;
        // cut01i: speaker 0 says text 100; after the break speaker 2, on the right, captions 101
        GameLevel.cutsceneLevel = 1;
        GameLevel.cutsceneType = 0;
        GameLevel.startCutscene();
        assertSame(GameLevel.characterModels[0], GameLevel.speaker);
        assertEquals(Dungeon.langT[100], GameLevel.bubbleText);
        assertNull(GameLevel.captionText);
        // With no key held, the first page stays as it is.
        Dungeon.keysPressed = 0;
        GameLevel.update();
        assertEquals(Dungeon.langT[100], GameLevel.bubbleText);
        Dungeon.keysPressed = 0x20000;
        GameLevel.update();
        GameLevel.update();
        assertSame(GameLevel.characterModels[2], GameLevel.speaker);
        assertEquals(1, GameLevel.speakerSide);
        assertEquals(Dungeon.langT[101], GameLevel.captionText);
        assertNull(GameLevel.bubbleText);
        Dungeon.keysPressed = 0x800;
        GameLevel.update();
        // The next update with a key held closes the last page, which also drops the loaded level.
        assertEquals(-1, GameLevel.cutsceneLevel);
        assertNull(GameLevel.script);
        assertFalse(GameLevel.levelLoaded);
        // there is no cut01f: type 2 ends at once and goes on to the lost cutscene
        GameLevel.cutsceneLevel = 1;
        GameLevel.cutsceneType = 2;
        GameLevel.startCutscene();
        assertEquals(4, GameLevel.cutsceneType);
        assertEquals(Dungeon.langT[110], GameLevel.bubbleText);
        // Reset so that no cutscene is left active for the next test.
        GameLevel.cutsceneLevel = -1;
        GameLevel.levelLoaded = loaded;
    }

    @Test
    public void anglesSinesAndCosinesGiveTheValuesTheirCommentsGive() {
        Emulator.mainMenu();
        assertEquals(95, GameLevel.angleOf(10, 10));
        assertEquals(0, GameLevel.angleOf(0, 0));
        // A quarter turn is 64 steps and 1.0 is 1024, so cosFixed(128), a half turn, gives -1024.
        assertEquals(0, GameLevel.sinFixed(0));
        assertEquals(1024, GameLevel.sinFixed(64));
        assertEquals(1024, GameLevel.cosFixed(0));
        assertEquals(0, GameLevel.cosFixed(64));
        assertEquals(-1024, GameLevel.cosFixed(128));
    }

    @Test
    public void aTypeZeroParticleRefusesAnOccupiedSlotWhereOtherTypesTakeIt() {
        Emulator.mainMenu();
        Actor player = GameLevel.player;
        // The shared player is swapped for a blank actor while particles are spawned, and restored
        // afterwards.
        GameLevel.player = new Actor(null);
        CharacterModel.particlesInitialized = false;
        CharacterModel.initParticles();
        int[] offsets = new int[6];
        for (int i = 0; i < 6; i++) {
            // i / 5 makes the first five spawns type 0 and the sixth type 1.
            offsets[i] = CharacterModel.spawnParticle(i / 5, 0, 0);
        }
        // spawns 1 to 4 take slots 0 to 3 by one cursor, 5 and 6 slots 0 and 1 by the other
        assertArrayEquals(new int[]{0, 13, 26, 39, -1, 13}, offsets);
        // Each slot starts 13 entries after the one before, and the fifth type 0 spawn gets -1
        // because the slots it may take are occupied; reinitialising clears the slots for later
        // tests.
        CharacterModel.particlesInitialized = false;
        CharacterModel.initParticles();
        GameLevel.player = player;
    }
}

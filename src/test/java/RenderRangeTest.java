import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * GameLevel's own culling in renderRange, painted through the renderer stand-in while the game
 * waits in its in-game menu.
 */
public class RenderRangeTest {
    @Test
    public void renderRangeDrawsAnObjectInViewAndSkipsOneBehindAndAsideAndOneWithoutModel() {
        GameJobsTest.start();
        GameJobsTest.menuOpen();
        // the shipped scenery's model; the next level load puts the level's own tables back
        int model = GameLevel.objModel[0];
        GameLevel.currentRanges = new int[][]{{0, 3}, {3, 3}, {3, 3}};
        int[] none = new int[3];
        GameLevel.objX = GameLevel.objY = GameLevel.objZ = GameLevel.objRotY = none;
        GameLevel.objScaleX = GameLevel.objScaleY = GameLevel.objScaleZ = GameLevel.objPolys = none;
        GameLevel.objModel = new int[]{model, model, -1};
        // isVisibleAt reads the five box values as x min, y min, z, x max, y max
        GameLevel.objBoxMinX = new int[]{-50, 1000, -50};
        GameLevel.objBoxMinY = new int[]{-50, -50, -50};
        GameLevel.objBoxZ = new int[]{0, 3000, 0};
        GameLevel.objBoxMaxX = new int[]{50, 1100, 50};
        GameLevel.objBoxMaxY = new int[]{50, 50, 50};
        // the paint snaps the camera to (0, 0, 800) looking down -Z
        GameLevel.cameraX = GameLevel.cameraY = GameLevel.cameraDistance = 0;
        GameLevel.initialized = false;
        int tested = GameLevel.testedObjects;
        int drawn = GameLevel.drawnObjects;
        GameLevel.g = Image.createImage(Dungeon.screenWidth, Dungeon.screenHeight).getGraphics();
        GameLevel.paint();
        assertEquals(800, Scene.cameraPos.z);
        assertEquals(-4096, Scene.look.z);
        assertEquals(tested + 3, GameLevel.testedObjects);
        assertEquals(drawn + 1, GameLevel.drawnObjects);
        GameJobsTest.lose();
    }
}

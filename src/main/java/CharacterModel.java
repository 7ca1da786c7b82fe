/*
 * Loads character meshes and numbered animation tables from packed resource archives, tracks one
 * actor's current action, frame time and turning angle, and draws the figure with the Micro3D API.
 * Figures, action tables, the turn target and a 30-slot particle pool are static, so every
 * instance shares them and each loadCharacter call replaces them. A typical path is loadCharacter,
 * then selectAction and resetFrame, then advanceFrame and render on each frame. render draws
 * particle slots 0–19, the shared main figure, spawns effect particles, then draws slots 20–29.
 * Camera vectors live in Scene and are shared with renderPortrait, which overwrites them.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class CharacterModel
{
    /**
     * Read by render for its facing flag (params[2]), position and height, so it must be set
     * before render runs; otherwise the resulting exception is caught and logged.
     */
    Actor actor;

    /**
     * Only bit 8 is read in this class; when it is set, spawnEffectParticles emits particles on
     * each render.
     */
    int flags;
    /**
     * loadCharacter sets mainFigure and meshFigure to the same Figure; renderAt draws only
     * mainFigure.
     */
    static Figure mainFigure = null;
    static Figure meshFigure = null;
    /**
     * Holds the partner character's mesh when partnerIndices gives one, and null otherwise.
     */
    static Figure subFigure = null;
    /**
     * Per-instance figure loaded by loadModel and drawn only by renderPortrait; the static figures
     * above are drawn by renderAt.
     */
    Figure figure = null;
    /**
     * Receives a new Light in renderFigureWithLight and renderPortrait; unlitEffect is passed to
     * renderFigureTransformed without any setup.
     */
    static Effect3D litEffect = new Effect3D();
    static Effect3D unlitEffect = new Effect3D();
    /**
     * Indexed by action number 0–16; a slot is null when the archive had no table for that action.
     * After a completed load it is the same array object as tempActionTables.
     */
    static ActionTable[] actionTables;
    static ActionTable[] tempActionTables;
    static ActionTable[] subActionTables;
    ActionTable currentActionTable;
    int currentActionIndex;
    int frameTime;
    boolean needsFrameInit;
    boolean looping;
    /**
     * Counts the slots the last load loop visited, 17 when it finishes; the partner load resets
     * and recounts it, and clearActionTables uses it as its bound.
     */
    static private int actionCount;
    private boolean facingLeft;
    /**
     * Moves toward the static targetAngle by turnStep on each renderAt call.
     */
    int currentAngle = 0;
    static int targetAngle;
    int turnStep = 512;
    /**
     * Guards the pool so that constructing further models does not wipe particles already in
     * flight.
     */
    static boolean particlesInitialized = false;
    // 30 particle slots of 13 ints each: type, x, y, vx, vy, color, size, life, frame, first frame, last frame, frame step, render flags
    static int[] particleData = new int[12 * 30 + 30];
    /**
     * Incremented on each spawn; its low four bits decide which of the two cursors picks the slot.
     */
    private static int spawnCounter;
    private static int spawnIndexB;
    private static int spawnIndexA;
    /**
     * Incremented on each spawn, even one that overwrites a live slot, and decremented when a
     * particle dies.
     */
    private static int activeParticleCount;

    static
    {
        new FigureLayout();
        new AffineTrans();
    }

    /**
     * Indexed by character number; a nonzero entry names a partner, so character 2 ("I") also
     * loads character 4 ("J").
     */
    static final int[] partnerIndices = {
        0, 0, 4, 0, 0
    };

    /**
     * Prefixes for each character's resources: index 0 gives mesh "/F_mesh.mbac", archive
     * "/XmenTF.cat" and action names "F_00" to "F_16".
     */
    static final String[] partCodes = {
        "F", "H", "I", "T", "J"
    };

    /**
     * Indexed by particle field 5. Spawns use 0–7 or 16–23 for type 0, 8–15 for type 1, 16–23 for
     * type 2 and 24–31 for type 3, all below the 35 entries.
     */
    static final int[] colorPalette = {
        -43775, -22527, -31642, -24302, -46033, -46055, -59368, -59882, -16689665, -16668417, 
        -13204225, -15556097, -13677313, -15119105, -15197953, -15329537, -14540254, -15658735, -14277082, -6776680, 
        -14145496, -12566464, -13092792, -13619152, -985839, -5265391, -32431, -3178159, -1007, -5243887, 
        -5244911, -4196847, -12517536, -294045, -239728
    };

    /**
     * Starting size of type 0 particles; with shrink -3, each draw outside level 1 takes 3 off it.
     */
    static int particleSize = 18;
    /**
     * Added to a type 0 particle's y position on each draw outside level 1; 1280 << 2 is 5120.
     */
    static int gravity = 1280 << 2;
    static int shrink = -3;

    /**
     * The canvas argument is not used; the constructor only makes sure the shared particle pool is
     * set up.
     */
    public CharacterModel(Dungeon canvas)
    {
        initParticles();
    }

    /**
     * Disposes only the per-instance figure; the static figures from loadCharacter are untouched.
     */
    public final void releaseFigure()
    {
        if(figure != null)
        {
            figure.dispose();
            figure = null;
        }
    }

    /**
     * Replaces figure with the mesh "/" + s + ".mbac" read from the "/Xhead.cat" archive. On
     * failure the error is logged, figure keeps its previous value and needsFrameInit stays as it
     * was.
     */
    final void loadModel(String s)
    {
        try
        {
            figure = new Figure(GameLevel.loadResource("/Xhead.cat", "/" + s + ".mba" + 'c'));
            needsFrameInit = true;
        }
        catch(Exception exception)
        {
            GameLevel.log("error in model.init of " + exception);
        }
    }

    /**
     * Action numbers map four to one table: actionId 13 selects table 3. A null table falls back
     * to table 0. An id of 68 or more indexes past the 17 slots and throws.
     */
    final void selectAction(int actionId, boolean looping)
    {
        this.currentActionIndex = actionId / 4;
        currentActionTable = actionTables[currentActionIndex];
        if(currentActionTable == null)
        {
            currentActionTable = actionTables[0];
            currentActionIndex = 0;
        }
        this.looping = looping;
    }

    /**
     * Needs a selected table. When set, frameTime goes to the table's frame count and the flag
     * clears, so the next advanceFrame subtracts 65536 from that end value.
     */
    final void resetFrame()
    {
        if(needsFrameInit)
        {
            frameTime = currentActionTable.getNumFrames(0);
        }
        needsFrameInit = false;
    }

    /**
     * Must be called before openResource, loadShortArray or loadByteArray, which all read this
     * path.
     */
    static void setResourcePath(String s)
    {
        resourcePath = s;
    }

    // Opens the packed resource file and skips entries until the one whose name hash matches
    private static DataInputStream openResource(String codFileName)
    throws IOException
    {
        // Archive entries are found by the String hash of "/" + name rather than by a stored name.
        int hash = ("/" + codFileName).hashCode();
        InputStream is = resourcePath.getClass().getResourceAsStream(resourcePath);
        DataInputStream in = new DataInputStream(is);
        // Skips two header ints before the first entry.
        in.readInt();
        in.readInt();
        do
        {
            // Each entry is a hash int, a length int and that many bytes. On a match the stream is
            // left at the length int, which callers read. With no match, readInt eventually throws
            // EOFException, an IOException the callers catch.
            int j = in.readInt();
            if(j != hash)
            {
                int k = in.readInt();
                in.skipBytes(k);
            } else
            {
                return in;
            }
        } while(true);
    }

    public static short[] loadShortArray(String binFileName)
    {
        short[] data = null;
        try
        {
            DataInputStream in = openResource(binFileName + ".bin");
            // The stored length counts bytes, so it is halved: 10 bytes give 5 shorts, and an odd
            // 11 also gives 5, leaving the last byte unread.
            int count = in.readInt() >> 1;
            data = new short[count];
            for(int i = 0; i < count; i++)
            {
                data[i] = in.readShort();
            }
            in.close();
        }
        catch(IOException ioexception) { }
        // Null when the stream fails before allocation; a failure while reading returns the
        // allocated array with the unread tail left at 0.
        return data;
    }

    public static byte[] loadByteArray(String binFileName)
    {
        byte[] data = null;
        try
        {
            DataInputStream in = openResource(binFileName + ".bin");
            int count = in.readInt();
            data = new byte[count];
            for(int i = 0; i < count; i++)
            {
                data[i] = in.readByte();
            }
            in.close();
        }
        catch(IOException ioexception) { }
        return data;
    }

    /**
     * Replaces the shared mesh, texture binding and action tables for one character, then loads
     * the partner's mesh and tables if partnerIndices names one. An IOException in the main part
     * is printed and the partner step still runs.
     */
    public static void loadCharacter(int charIndex)
    {
        try
        {
            // Cleared first so a character without a partner leaves no mesh from an earlier load.
            subFigure = null;
            meshFigure = new Figure(GameLevel.loadResource("/XmenMS.cat", "/" + partCodes[charIndex] + "_mesh.mbac"));
            mainFigure = meshFigure;
            // The animation archive is opened by its own path rather than through openResource,
            // and its two header ints are skipped.
            String path = "/XmenT" + partCodes[charIndex] + ".cat";
            InputStream is = path.getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(is);
            in.readInt();
            in.readInt();
            actionCount = 0;
            tempActionTables = new ActionTable[17];
            subActionTables = null;
            // Zero means the next entry hash has not been read yet.
            int lastHash = 0;
            // The shared texture is loaded once and reused by later loads and by the partner mesh.
            if(GameLevel.texture == null)
            {
                GameLevel.texture = new Texture(GameLevel.loadResource("/Xbmp.cat", "/characters.bmp"), true);
            }
            mainFigure.setTexture(GameLevel.texture);
            meshFigure.setTexture(GameLevel.texture);
            for(int i = 0; i < 17; i++)
            {
                String actionName;
                if(i < 10)
                {
                    actionName = partCodes[charIndex] + "_0" + Integer.toString(i);
                } else
                {
                    actionName = partCodes[charIndex] + "_" + Integer.toString(i);
                }
                // Action 3 of character 0 hashes "/F_03.mtra". Entries must be in action order: on
                // a mismatch the slot stays null and the same read hash is compared with the next
                // action, so an archive holding actions 0, 2 and 5 leaves slots 1, 3 and 4 null.
                int actionHash = ("/" + actionName + ".mt" + 'r' + 'a').hashCode();
                if(lastHash == 0)
                {
                    lastHash = in.readInt();
                }
                if(actionHash == lastHash)
                {
                    // readByteArray consumes the length and payload, leaving the stream at the
                    // next entry's hash.
                    tempActionTables[i] = new ActionTable(readByteArray(in));
                    lastHash = 0;
                } else
                {
                    tempActionTables[i] = null;
                }
                actionCount++;
            }
            in.close();
            // Reached only when all 17 slots were read; after an IOException, actionTables keeps
            // the previous array while tempActionTables holds the partial one.
            actionTables = tempActionTables;
        }
        catch(IOException ioexception)
        {
            System.out.println("ERROR: reading animation data of " + ioexception);
        }
        if(partnerIndices[charIndex] != 0)
        {
            try
            {
                // Allocated before the mesh is read, so a failure further on leaves a partly
                // filled or all-null array.
                subActionTables = new ActionTable[17];
                subFigure = new Figure(GameLevel.loadResource("/XmenMS.cat", "/" + partCodes[partnerIndices[charIndex]] + "_mesh.mbac"));
                String path = "/XmenT" + partCodes[partnerIndices[charIndex]] + ".cat";
                InputStream is = path.getClass().getResourceAsStream(path);
                DataInputStream in = new DataInputStream(is);
                in.readInt();
                in.readInt();
                // Resets the shared count, so after a partner load it reflects the partner's loop,
                // not the main character's.
                actionCount = 0;
                int lastHash = 0;
                if(GameLevel.texture == null)
                {
                    GameLevel.texture = new Texture(GameLevel.loadResource("/Xbmp.cat", "/characters.bmp"), true);
                }
                subFigure.setTexture(GameLevel.texture);
                for(int i = 0; i < 17; i++)
                {
                    String actionName;
                    if(i < 10)
                    {
                        actionName = partCodes[partnerIndices[charIndex]] + "_0" + Integer.toString(i);
                    } else
                    {
                        actionName = partCodes[partnerIndices[charIndex]] + "_" + Integer.toString(i);
                    }
                    int actionHash = ("/" + actionName + ".mt" + 'r' + 'a').hashCode();
                    if(lastHash == 0)
                    {
                        lastHash = in.readInt();
                    }
                    if(actionHash == lastHash)
                    {
                        subActionTables[i] = new ActionTable(readByteArray(in));
                        lastHash = 0;
                    } else
                    {
                        subActionTables[i] = null;
                    }
                    actionCount++;
                }
                in.close();
            }
            catch(IOException e)
            {
                System.out.println("ERROR: reading animation data");
            }
        }
    }

    /**
     * Reads a length-prefixed block: a byte count int followed by that many bytes.
     */
    private static byte[] readByteArray(DataInputStream in)
    throws IOException
    {
        byte[] data = null;
        int count = in.readInt();
        data = new byte[count];
        for(int i = 0; i < count; i++)
        {
            data[i] = in.readByte();
        }
        return data;
    }

    /**
     * Requires a prior load; the loop nulls slots in the shared array, which tempActionTables also
     * refers to after a completed load.
     */
    public static void clearActionTables()
    {
        for(int i = 0; i < actionCount; i++)
        {
            actionTables[i] = null;
        }
        actionTables = null;
    }

    /**
     * Returns true when no table is selected or when frameTime wraps or clamps at either end.
     */
    public final boolean advanceFrame()
    {
        if(currentActionTable == null)
        {
            return true;
        }
        boolean frameWrapped = false;
        int frameStep = 65536;
        // Moves one frame (65536) forward while needsFrameInit is set and one frame backward
        // otherwise. Both wrap branches below repeat a looping action.
        frameTime += needsFrameInit ? frameStep : -frameStep;
        // Reads the count from actionTables rather than currentActionTable; they agree while
        // actionTables is the array selectAction read from.
        int numFrames = actionTables[currentActionIndex].getNumFrames(0);
        // With a count of 655360, looping moves 655360 to 0, and non-looping clamps to 655359.
        if(frameTime >= numFrames)
        {
            if(looping)
            {
                frameTime -= numFrames;
            } else
            {
                frameTime = numFrames - 1;
            }
            frameWrapped = true;
            // Covers a frameTime still past the end after one subtraction, which can only occur on
            // the looping branch.
            if(frameTime >= numFrames)
            {
                frameTime = 0;
            }
        } else
        if(frameTime < 0)
        {
            if(looping)
            {
                frameTime += numFrames;
            } else
            {
                frameTime = 0;
            }
            frameWrapped = true;
        }
        return frameWrapped;
    }

    /**
     * section records the last step reached, so a logged error shows where render failed; any
     * exception skips the remaining steps for this frame.
     */
    final void render(Graphics g)
    {
        int section = 0;
        try
        {
            section = 10;
            facingLeft = actor.params[2] == 1;
            section = 20;
            section = 30;
            // Slots 0–19 are drawn before the figure and slots 20–29 after it, each group also
            // moving and aging its particles.
            renderParticles(0, 20);
            section = 40;
            section = 50;
            // The actor's height is passed as the z coordinate.
            renderAt(frameTime, actor.posX, actor.posY, actor.height, facingLeft);
            section = 60;
            section = 70;
            spawnEffectParticles();
            section = 80;
            renderParticles(20, 30);
            section = 90;
        }
        catch(Exception e)
        {
            GameLevel.logError("Error in Model.render() section=" + section + " of " + e);
        }
    }

    /**
     * Draws the shared main figure at the given frame of the current action, turned toward a
     * heading chosen by facingLeft.
     */
    public final void renderAt(int frame, int posX, int posY, int posZ, boolean facingLeft)
    {
        // targetAngle starts at 0. The first call snaps both values to 4096 so the figure does
        // not turn in on its first frame.
        if(targetAngle < 2048)
        {
            targetAngle = 4096;
            currentAngle = 4096;
        }
        // Since targetAngle is static and always 2048 or 4096 after this, the snap above runs only
        // on the first call of any instance; a later instance's currentAngle starts at 0 and
        // climbs 512 per call, reaching 4096 after 8 calls.
        if(facingLeft)
        {
            targetAngle = 2048;
        } else
        {
            targetAngle = 4096;
        }
        // A flip from 4096 to 2048 takes 4 calls: 3584, 3072, 2560, 2048.
        if(targetAngle > currentAngle)
        {
            currentAngle += turnStep;
        }
        if(targetAngle < currentAngle)
        {
            currentAngle -= turnStep;
        }
        mainFigure.setPosture(actionTables[currentActionIndex], 0, frame);
        // A scale of 4096 on every axis makes renderFigureTransformed skip its scale matrix.
        renderFigureTransformed(mainFigure, posX, posY, posZ, 0, currentAngle, 0, new Vector3D(4096, 4096, 4096));
    }

    /**
     * A slot is free when its life is 0 and its type is -1; only the first call does any work.
     */
    static void initParticles()
    {
        if(particlesInitialized)
            return;
        for(int i = 0; i < 30; i++)
        {
            particleData[i * 13 + 7] = 0;
            particleData[i * 13 + 0] = -1;
        }
        spawnIndexB = 0;
        spawnIndexA = 0;
        spawnCounter = 0;
        activeParticleCount = 0;
        particlesInitialized = true;
    }

    /**
     * Writes a new particle into the pool and returns its base index, slot * 13, so slot 4 returns
     * 52.
     */
    public static int spawnParticle(int type, int posX, int posY)
    {
        spawnCounter++;
        int slot;
        // Counter values 1–4 use cursor A, 5–15 cursor B, and 16–20 cursor A again, so five of
        // every sixteen spawns use A; both cursors wrap at 30 and can land on the same slot.
        if((spawnCounter & 0xf) < 5)
        {
            slot = spawnIndexA++ % 30;
        } else
        {
            slot = spawnIndexB++ % 30;
        }
        int base = slot * 13;
        // Only type 0 refuses a live slot, returning -1 after its cursor has already advanced;
        // other types overwrite whatever is there.
        if(type == 0 && particleData[base + 0] != -1)
        {
            return -1;
        }
        // A type outside 0–3 sets only fields 0–2 and keeps the slot's other fields from its
        // previous use.
        particleData[base + 0] = type;
        particleData[base + 1] = posX;
        particleData[base + 2] = posY;
        if(type == 0)
        {
            particleData[base + 9] = 4;
            particleData[base + 10] = 5;
            particleData[base + 11] = 65536;
            particleData[base + 12] = Actor.SHAPE_COMMAND;
            // The frame field is kept shifted left by 16, so adding the step of 65536 moves one
            // frame per draw.
            particleData[base + 8] = particleData[base + 9] << 16;
            if(GameLevel.player.state == 9)
                particleData[base + 5] = 16 + (GameLevel.nextNoise() & 7);
            else
                particleData[base + 5] = GameLevel.nextNoise() & 7;
            particleData[base + 4] = 0;
            particleData[base + 3] = 0;
            particleData[base + 6] = particleSize;
            // noise & 5 can only be 0, 1, 4 or 5, so life is 7, 8, 11 or 12.
            particleData[base + 7] = 7 + (GameLevel.nextNoise() & 5);
        } else
        if(type == 1)
        {
            particleData[base + 9] = 0;
            particleData[base + 10] = 3;
            particleData[base + 11] = 65536;
            particleData[base + 12] = Actor.SHAPE_COMMAND;
            particleData[base + 8] = particleData[base + 9] << 16;
            // With posX % 5 equal to 3 and viewScale 1024, size is 20; a negative posX can make
            // the remainder as low as -4.
            int size = ((17 + posX % 5) * GameLevel.viewScale) >> 10;
            // Subtraction binds tighter than shift, so this is (noise - 128) << 4, centred on
            // zero; the next line shifts the negated noise.
            particleData[base + 3] = GameLevel.nextNoise() - 128 << 4;
            particleData[base + 4] = -GameLevel.nextNoise() << 1;
            particleData[base + 5] = 8 + (GameLevel.nextNoise() & 7);
            particleData[base + 6] = size * 6;
            // The base is a multiple of 13, so slot 1 gives 13 % 9 = 4 and life 11.
            particleData[base + 7] = 7 + base % 9;
        } else
        if(type == 2)
        {
            particleData[base + 9] = 9;
            particleData[base + 10] = 16;
            particleData[base + 11] = 65536;
            particleData[base + 12] = Actor.SHAPE_COMMAND;
            particleData[base + 8] = particleData[base + 9] << 16;
            int size = ((17 + posX % 5) * GameLevel.viewScale) >> 10;
            particleData[base + 3] = GameLevel.nextNoise() - 128 << 7;
            particleData[base + 4] = GameLevel.nextNoise() << 5;
            particleData[base + 5] = 16 + (GameLevel.nextNoise() & 7);
            particleData[base + 6] = size;
            particleData[base + 7] = 10 + base % 9;
        } else
        if(type == 3)
        {
            int spriteList[] = {
                6, 8, 17, 17, 18, 18, 19, 19
            };
            // Picks an even index 0, 2, 4 or 6, giving the frame ranges 6–8, 17–17, 18–18 or
            // 19–19; a single-frame range is never advanced when drawn.
            int spriteIndex = (GameLevel.nextNoise() & 3) << 1;
            particleData[base + 9] = spriteList[spriteIndex];
            particleData[base + 10] = spriteList[spriteIndex + 1];
            particleData[base + 11] = 65536;
            particleData[base + 12] = 50332672;
            particleData[base + 8] = particleData[base + 9] << 16;
            int size = ((17 + posX % 5) * GameLevel.viewScale) >> 10;
            particleData[base + 3] = GameLevel.nextNoise() - 128 << 8;
            particleData[base + 4] = GameLevel.nextNoise() - 128 << 8;
            particleData[base + 5] = 24 + (GameLevel.nextNoise() & 7);
            particleData[base + 6] = size;
            particleData[base + 7] = 10 + base % 9;
        }
        activeParticleCount++;
        return base;
    }

    /**
     * Spawns two type 0 particles around the player, not around this model's actor, and ignores
     * slots that spawnParticle refuses.
     */
    private void spawnEffectParticles()
    {
        if((flags & 8) == 0)
        {
            return;
        }
        int particleCount = 2;
        for(int i = 0; i < particleCount; i++)
        {
            // The base offset of +15 or -15 follows the player's params[2], and a random spread is
            // added; the sum is shifted left by 10 to match the units that renderFigureTransformed
            // shifts right by 10.
            int offset = GameLevel.player.params[2] != 1 ? 15 : -15;
            offset += GameLevel.randomFixed(60) - 30;
            int posX = GameLevel.player.posX + (offset << 10);
            int posY = GameLevel.player.posY + ((GameLevel.randomFixed(200) + 25) << 10);
            spawnParticle(0, posX, posY);
        }

    }

    /**
     * Draws, moves and ages the slots from start up to end - 1; any exception is logged with the
     * last section reached and stops the pass.
     */
    private static void renderParticles(int start, int end)
    {
        int section = 0;
        try
        {
            section = 10;
            int idx = start;
            int base = idx * 13;
            while(idx < end)
            {
                section = 30;
                if(particleData[base + 7] > 0)
                {
                    section = 40;
                    int size = particleData[base + 6];
                    int type = particleData[base + 0];
                    int posX = particleData[base + 1];
                    int posY = particleData[base + 2];
                    int color = colorPalette[particleData[base + 5]];
                    section = 50;
                    // Trace with first 4 and last 5: spawn sets 4 << 16, the first draw advances
                    // to 5, and the second reaches 6, which passes 5 and resets to 4, so frames
                    // alternate 5, 4, 5, 4.
                    if(particleData[base + 9] != particleData[base + 10])
                    {
                        particleData[base + 8] += particleData[base + 11];
                        if(particleData[base + 8] >> 16 > particleData[base + 10])
                        {
                            particleData[base + 8] = particleData[base + 9] << 16;
                        }
                    }
                    section = 60;
                    GameLevel.drawPrimitive(posX, posY, size, color, particleData[base + 8] >> 16, particleData[base + 12]);
                    section = 70;
                    // Type 0 starts with zero velocity, so outside level 1 only gravity moves it.
                    if(type == 0)
                    {
                        if(GameLevel.level != 1)
                        {
                            particleData[base + 2] += gravity;
                            particleData[base + 6] += shrink;
                        }
                        particleData[base + 1] += particleData[base + 3];
                        particleData[base + 2] += particleData[base + 4];
                        // The test uses the field-6 value read before this frame's shrink. With
                        // particleSize 18 and shrink -3, the reads go 18, 15, …, 3, 0, so the
                        // particle dies on its 7th draw unless its life runs out first.
                        if(size <= 2)
                        {
                            particleData[base + 7] = 0;
                            activeParticleCount--;
                            particleData[base + 0] = -1;
                        } else
                        {
                            particleData[base + 7]--;
                            if(particleData[base + 7] <= 0)
                            {
                                activeParticleCount--;
                                particleData[base + 0] = -1;
                            }
                        }
                    } else
                    {
                        // Types 1 and 3 accelerate by GameLevel.gravity, not this class's gravity
                        // field; type 2 keeps a constant velocity.
                        if(type != 2)
                        {
                            particleData[base + 4] += GameLevel.gravity;
                        }
                        particleData[base + 1] += particleData[base + 3];
                        particleData[base + 2] += particleData[base + 4];
                        particleData[base + 7]--;
                        if(particleData[base + 7] <= 0)
                        {
                            particleData[base + 0] = -1;
                            activeParticleCount--;
                        }
                    }
                } else
                {
                    // Slots with no life left are marked free again on every pass.
                    particleData[base + 0] = -1;
                }
                idx++;
                base += 13;
            }
        }
        catch(Exception exception)
        {
            GameLevel.logError("error in particle_render() section=" + section + " of " + exception);
        }
    }

    /**
     * Places a figure in front of the shared Scene camera with perspective projection. Rotations
     * are applied in X, Y, Z order, then scale, and the translation is written directly into the
     * matrix afterward, so position is not rotated; posX 51200 becomes 50 units.
     */
    static void renderFigureTransformed(Figure figure, int posX, int posY, int posZ, int rotX, int rotY, int rotZ, Vector3D scale)
    {
        if(figure == null)
        {
            return;
        }
        AffineTrans viewTransform = new AffineTrans();
        FigureLayout layout = new FigureLayout();
        AffineTrans rotTransform = new AffineTrans();
        rotTransform.setIdentity();
        layout.setPerspective(1, 32767, 512);
        viewTransform.lookAt(Scene.cameraPos, Scene.look, Scene.up);
        AffineTrans tempTransform = new AffineTrans();
        if(rotX != 0)
        {
            tempTransform.setRotationX(rotX);
            rotTransform.mul(tempTransform);
        }
        if(rotY != 0)
        {
            tempTransform.setRotationY(rotY);
            rotTransform.mul(tempTransform);
        }
        if(rotZ != 0)
        {
            tempTransform.setRotationZ(rotZ);
            rotTransform.mul(tempTransform);
        }
        if(scale.x != 4096 || scale.y != 4096 || scale.z != 4096)
        {
            AffineTrans scaleTransform = new AffineTrans(scale.x, 0, 0, 0, 0, scale.y, 0, 0, 0, 0, scale.z, 0);
            rotTransform.mul(scaleTransform);
        }
        rotTransform.m03 += posX >> 10;
        rotTransform.m13 += posY >> 10;
        // The z translation is subtracted, so a larger posZ moves the figure the opposite way
        // along z from posX and posY on their axes.
        rotTransform.m23 -= posZ >> 10;
        viewTransform.mul(rotTransform);
        layout.setAffineTrans(viewTransform);
        Scene.renderer.renderFigure(figure, GameLevel.originX, GameLevel.originY, layout, unlitEffect);
    }

    /**
     * Unlike renderFigureTransformed, the position becomes the lookAt eye point instead of a model
     * translation, with a fixed look and up vector and a wider perspective value.
     */
    static void renderFigureWithLight(Figure figure, int posX, int posY, int posZ, int rotX, int rotY, int rotZ, Vector3D scale, Vector3D lightDir)
    {
        if(figure == null)
        {
            return;
        }
        AffineTrans viewTransform = new AffineTrans();
        FigureLayout layout = new FigureLayout();
        Vector3D lookTarget = new Vector3D(0, 0, -1024);
        Vector3D viewUp = new Vector3D(0, 4096, 0);
        Vector3D cameraPos = new Vector3D();
        layout.setPerspective(1, 32767, 682);
        AffineTrans scaleTransform = new AffineTrans(scale.x, 0, 0, 0, 0, scale.y, 0, 0, 0, 0, scale.z, 0);
        cameraPos.x = posX >> 10;
        cameraPos.y = posY >> 10;
        cameraPos.z = posZ >> 10;
        viewTransform.lookAt(cameraPos, lookTarget, viewUp);
        AffineTrans workTransform = new AffineTrans();
        // Rotations multiply onto the view matrix in X, Y, Z order, and scale is always applied
        // last, even at 4096.
        if(rotX != 0)
        {
            workTransform.setIdentity();
            workTransform.setRotationX(rotX);
            viewTransform.mul(workTransform);
        }
        if(rotY != 0)
        {
            workTransform.setIdentity();
            workTransform.setRotationY(rotY);
            viewTransform.mul(workTransform);
        }
        if(rotZ != 0)
        {
            workTransform.setIdentity();
            workTransform.setRotationZ(rotZ);
            viewTransform.mul(workTransform);
        }
        viewTransform.mul(scaleTransform);
        // Replaces the shared lit effect's light on every call, with 2000 for both intensity
        // arguments.
        litEffect.setLight(new Light(lightDir, 2000, 2000));
        layout.setAffineTrans(viewTransform);
        Scene.renderer.renderFigure(figure, GameLevel.originX, GameLevel.originY, layout, litEffect);
    }

    /**
     * Draws this instance's figure with a parallel projection sized to the screen, scaled by 3584
     * and lit from a fixed direction.
     */
    final void renderPortrait()
    {
        AffineTrans viewTransform = new AffineTrans();
        FigureLayout layout = new FigureLayout();
        layout.setParallelSize(GameLevel.screenWidth, GameLevel.screenHeight);
        layout.setCenter(GameLevel.originX, 0);
        layout.setScale(3584, 3584);
        // This overwrites the shared Scene cameraPos, look and up. Later renderFigureTransformed
        // calls keep this camera until something resets it.
        Scene.look.set(0, 0, -1024);
        Scene.up.set(0, 4096, 0);
        Scene.cameraPos.x = 0;
        Scene.cameraPos.y = 0;
        Scene.cameraPos.z = 500;
        viewTransform.lookAt(Scene.cameraPos, Scene.look, Scene.up);
        Light light = new Light(new Vector3D(0, -4096, -4096), 4096, 4096);
        litEffect.setLight(light);
        layout.setAffineTrans(viewTransform);
        // The screen offset is -cameraX horizontally and originY * 2 - cameraY * 2 vertically.
        Scene.renderer.renderFigure(figure, 0 - GameLevel.cameraX, GameLevel.originY * 2 - GameLevel.cameraY * 2, layout, litEffect);
    }

    /**
     * Read by openResource both as the resource path and as the object whose class opens it.
     */
    protected static String resourcePath;
}

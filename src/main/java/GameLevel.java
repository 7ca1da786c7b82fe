/*
 * Runs one level of a side-on 3D action game on the MascotCapsule micro3d renderer: staged
 * loading, per-frame game logic, painting, box collision, a follow camera, the HUD and scripted
 * cutscenes, with all state held in static fields. update() and paint() both branch on
 * cutsceneLevel, so a cutscene replaces play, and until levelLoaded is set updateGame only takes
 * one advanceLoading step per frame. Loading step 1 drives updateLoader, which reads textures,
 * models and per-level object tables from resource archives; later steps read the 2D level data,
 * create actors and place the camera. Positions and ratios use 10-bit fixed point, where 1024 is
 * 1.0.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameLevel {
    /**
     * Actor figures by index 0..25, filled lazily by getFigure; allocated together with motions at
     * loading step 1.
     */
    static Figure[] figures;
    /**
     * One texture shared by every figure from getFigure, loaded on the first figure load that gets
     * that far.
     */
    static Texture texture;
    static ActionTable[] motions;
    static boolean debugDraw = false;
    static Dungeon game;
    static Graphics g;
    static Random rnd = new Random();
    /**
     * Random bytes filled once in the constructor; nextNoise and randomFixed walk through them
     * with noiseIndex and wrap after 256 reads, so the sequence repeats.
     */
    static byte[] noiseTable = new byte[256];
    static int noiseIndex;
    static int screenHeight;
    static int screenWidth;
    static int originX;
    static int originY;
    /**
     * Cull rectangle, cullScale times the half-screen extents around the camera, recomputed by
     * updateCameraFollow and tested by isInCullBox.
     */
    static int cullMaxX;
    static int cullMinX;
    static int cullMaxY;
    static int cullMinY;
    /**
     * Visible world rectangle around the camera, recomputed with the cull rectangle and tested by
     * isOnScreen.
     */
    static int viewMaxX;
    static int viewMinX;
    static int viewMaxY;
    static int viewMinY;
    /**
     * Multiplier of the half-screen extents for the cull rectangle: 2, or 3 while the player is in
     * state 9.
     */
    static int cullScale = 2;
    /**
     * Current level index; Engine.levelCodes[level] gives the code used in its file names.
     */
    static int level = 1;
    /**
     * -1 means no cutscene; while it holds a level index, update and paint run the cutscene
     * instead of the game.
     */
    static int cutsceneLevel = -1;
    /**
     * Picks the script suffix in startCutscene and what endCutscene does next; types 3 and 4 use
     * fixed script names.
     */
    static int cutsceneType = 0;
    /**
     * Set whenever the cutscene page changes; drawCutscene paints only when it is set and clears
     * it.
     */
    static boolean cutsceneRedraw;
    static boolean specialReady = true;
    static boolean levelLoaded;
    static boolean timerActive;
    /**
     * Milliseconds left while timerActive; drained by updateTimers and shown by drawHud.
     */
    static int timeLeft;
    static boolean killGoalActive;
    static int goalType;
    static int killGoal;
    static int kills;
    static int actorCounter;
    static long lastRumbleTime;
    static int rumbleTick;
    static boolean rumbleEnabled;
    static int bossIndex;
    /**
     * Per-difficulty values written by applyDifficulty at loading step 19.
     */
    static int difficultyDamage;
    static int difficultyDelay;
    static int difficultyTier;
    static int difficultyHealth;
    /**
     * Nonzero once setPendingAction requests a level end: 1 leads to the outro cutscene, 2 to
     * screen 16, each after a 2000 ms message.
     */
    static int pendingAction;
    static int actionDelay;
    static int levelParam;
    static int tickCount;
    static Actor player;
    static Actor spareActor;
    static long specialTimer;
    static int spawnX;
    static int spawnY;
    static int playerKind;
    static int forcedKind;
    static boolean eventTriggered;
    static boolean eventPending;
    static boolean eventHandled;
    static int eventCounter;
    static boolean hitWall;
    static boolean grounded;
    static boolean airborne;
    static int score;
    static int bonus;
    static int combo;
    static boolean collided;
    static int gravity;
    /**
     * Six shots: slots 0..2 are hit-tested against actors in updateProjectiles, slots 3..5 only
     * move and expire; kind counts down as remaining life.
     */
    static Actor[] projectiles;
    static final int[] projectileRanges = {15360, 15360, 15360, 15360};
    static final int[] projectileDelays = {8192, 4096, 8192, 8192};
    /**
     * Five pieces; while kind is positive they move, kind drops by 8 per update as life and
     * params[0] rises by 3.
     */
    static Actor[] debris;
    /**
     * Level actors in slots 0..actorCount-8, null where the record was a setting, then seven fixed
     * actors in the last slots; see loadActors.
     */
    static Actor[] actors;
    static int actorCount;
    /**
     * Opaque colour assembled by applySetting from the level's colour records.
     */
    static int skyColor;
    static Actor[] pedestrians;
    /**
     * Shake falls by shakeAmount >> 3, an eighth, on each camera update.
     */
    static int shakeDecayShift = 3;
    static int cameraX = 0;
    static int cameraY = 0;
    /**
     * Camera distance, eased toward the wanted value and clamped to minCull..maxCull; screenScale
     * and the renderer's camera Z are derived from it.
     */
    static int cameraDistance = 1024;
    /**
     * World-to-screen factor in fixed point: viewScale over cameraDistance, times aspectScale.
     */
    static int screenScale;
    /**
     * Signed horizontal offset of the look-ahead point from the player, eased by
     * updateCameraFollow; lookX trails it more slowly for the renderer's look vector.
     */
    static int lookAheadX;
    static int lookX;
    static int aspectScale;
    static int shakeAmount = 0;
    /**
     * Current zoom in fixed point, eased 40% of the gap per camera update toward targetZoom;
     * baseZoom is the level's setting from applySetting.
     */
    static int zoom;
    static int baseZoom;
    static int targetZoom;
    static boolean speedLookAhead;
    /**
     * x, y of the player's focus point, then x, y of the look-ahead point, written by
     * setCornerPoint.
     */
    static int[] cameraPoints = new int[4];
    /**
     * 2D level data from loadLevelData: five header counts, path triples from pathOffset, object
     * records from objectsOffset and collision boxes from collisionOffset, with positions and
     * boxes in fixed point.
     */
    static int[] levelData;
    static int pathOffset;
    static int objectsOffset;
    static int collisionOffset;
    static int debugMode;
    /**
     * Cutscene bytecode: each opcode is followed by SCRIPT_OPERAND_COUNTS[opcode] operand bytes;
     * scriptPos is where the current page starts.
     */
    static byte[] script;
    static int scriptPos;
    static CharacterModel[] characterModels;
    static String[] speakerModelNames = {"f_head_a", "h_head_a", "i_head_a", "t_head_a", "d_head_a", "j_head_a", "bax",
            "ship", "group"};
    static CharacterModel speaker;
    static String captionText;
    static String bubbleText;
    static int speakerSide;
    static String timerText;
    static int timerWidth;
    static int timerHeight;
    static String goalLabel;
    static int goalWidth;
    static int goalHeight;
    static boolean showMessage;
    static Actor actorReceivingMessage;
    static boolean playerFrozen;
    static boolean introActive;
    static long actionStartTime;
    static int messageIndex;
    static int health;
    static int maxNum = 50;
    /**
     * Special meter 0..100; the special counts as ready only at exactly 100.
     */
    static int specialCharge = 0;
    static int projectileCycle = 0;
    static int bubbleWidth = 100;
    /**
     * Highest rise, 50 world units, that moveActor lets an actor step up onto a box.
     */
    static int stepHeight = 51200;
    static int cutsceneScale = 1024;
    /**
     * Operand bytes per opcode: 0 takes a speaker id, 1 and 2 a two-byte text index for caption
     * and bubble, 3 the speaker side, while 4 (page break) and 5 (end) take none.
     */
    static final byte[] SCRIPT_OPERAND_COUNTS = {1, 2, 2, 1, 0, 0};
    static int cutsceneY = 0;
    /**
     * 180, 200 and 200 world units in fixed point; focusOffsetY and lookOffsetY are reassigned on
     * every updateCameraFollow call.
     */
    static int lookAheadDistance = 184320;
    static int focusOffsetY = 204800;
    static int lookOffsetY = 204800;
    /**
     * Numerator of screenScale, divided by cameraDistance.
     */
    static int viewScale = 51200;
    static int lookAheadFactor = 2048;
    /**
     * Clamp range for cameraDistance, 75 to 2500 world units.
     */
    static int minCull = 76800;
    static int maxCull = 2560000;
    /**
     * Script name suffix for cutsceneType 0, 1 and 2.
     */
    static String[] cutsceneSuffixes = {"i", "s", "f"};
    /**
     * Level textures in the order that an object's texture number indexes loadedTextures.
     */
    static final String[] texToLoad = {"f4tex1", "f4tex2", "f4tex3"};
    /**
     * Set once a model has its texture, so applyTextures gives each model only one.
     */
    static boolean[] modelTexLoaded;
    static Figure[] models;
    static AffineTrans cameraTrans;
    static Texture[] loadedTextures;
    /**
     * Bound by loadLevel3D to the current level's rows of the level_object_* tables; renderRange
     * indexes them by object number.
     */
    static int[] objX;
    static int[] objY;
    static int[] objZ;
    static int[] objRotY;
    static int[] objModel;
    static int[] objScaleX;
    static int[] objScaleY;
    static int[] objScaleZ;
    static int[] objPolys;
    static int[] objBoxMinX;
    static int[] objBoxMinY;
    static int[] objBoxZ;
    static int[] objBoxMaxX;
    static int[] objBoxMaxY;
    static final String[] fileNames;
    /**
     * Hash of each bare file name, filled by loadModel; index p matches fileNames[p] and
     * models[p], and loadLevelObjects looks model hashes up here.
     */
    static int[] modelHashCodes;
    static Actor markerActor;
    /**
     * Current level's list of [start, end) object ranges; paintScene draws ranges 0, 1 and 2.
     */
    static int[][] currentRanges;
    static int drawnObjects;
    static int testedObjects;
    static int drawnPolys;
    static boolean initialized;
    static int cameraBaseHeight;
    static int spriteLoadProgress;
    /**
     * Read by sinFixed and cosFixed, which map a 256-step turn onto its 64 entries.
     */
    private static final short[] sinTable;
    private static Effect3D primEffect;
    private static AffineTrans primTrans;
    private static AffineTrans primResult;
    private static AffineTrans primView;
    private static FigureLayout primLayout;
    private static AffineTrans primScale;
    /**
     * Shape vertex lists: nine ints per triangle (three x, y, z points), scaled and placed by
     * drawPrimitive.
     */
    static int[] primFlash1;
    static int[] primFlash2;
    static int[] primFlash3;
    static int[] primFlash4;
    static int[] primFlash5;
    static int[] primBurst1;
    static int[] primBurst2;
    static int[] primBurst3;
    static int[] primBlast1;
    static int[] primBlast2;
    static int[] primBlast3;
    static int[] primBlast4;
    static int[] primBlast5;
    static int[] primBlast6;
    static int[] primBlast7;
    static int[] primBlast8;
    static int[] primTriangle;
    static int[] primShards;
    static int[] primShardsWide;
    static int[] primBeam1;
    static int[] primBeam2;
    static int[] primBeam3;
    static int[][] primitives;
    static int[] primNormals;
    static int[] primColors;
    static int[] primTexCoords;
    /**
     * Scratch direction reused by isVisibleAt.
     */
    static Vector3D viewDir;
    /**
     * Directions of two opposite frustum edges, built by updateCameraBasis from the look vector.
     */
    static Vector3D frustumMax;
    static Vector3D frustumMin;
    static AffineTrans rotTrans;
    /**
     * Look vector at the last frustum rebuild; updateCameraBasis recomputes only when Scene.look
     * differs from it.
     */
    static Vector3D lastLook;
    /**
     * Object tables for every level, indexed by level code and then object number; built by
     * updateLoader and bound per level by loadLevel3D.
     */
    static int[][] level_object_x;
    static int[][] level_object_y;
    static int[][] level_object_z;
    static int[][] level_object_roty;
    static int[][] level_object_model;
    static int[][] level_object_scalex;
    static int[][] level_object_scaley;
    static int[][] level_object_scalez;
    static int[][] level_object_tex;
    static int[][] level_object_polys;
    static int[][] level_object_boxminx;
    static int[][] level_object_boxminy;
    static int[][] level_object_boxz;
    static int[][] level_object_boxmaxx;
    static int[][] level_object_boxmaxy;
    /**
     * Render ranges per level code, filled by loadLevelObjects.
     */
    static int[][][] levelRanges;
    /**
     * State of the updateLoader step machine; 65535 means finished.
     */
    static int loaderStep;
    static boolean spritesLoaded;
    static int loadIndex;
    static int loadTotal;
    static int subIndex;
    static int subTotal;
    /**
     * Archive stream kept open across updateLoader calls while models or level objects are read.
     */
    static InputStream is;
    static DataInputStream dis;

    static {
        new FigureLayout();
        cameraTrans = new AffineTrans();
        new Effect3D();
        fileNames = new String[]{"bannister", "backgroundcity", "bed", "bench", "bigwin", "blackpiece", "boardbeige",
                "boarder", "boiler", "boileroom", "bridge", "building", "building01", "buildingb", "buildingc",
                "ceilingfloor", "ceilingpiece", "cobbledpave", "computer", "corricorn", "corricornb", "corricornc",
                "corridend", "corridendb", "corridendc", "corridendd", "corridende", "corridendf", "corridoor",
                "corrihatch", "corriscreen", "corriwall", "crate", "crossing", "curtain", "dangerstep", "doom",
                "doomconsole", "doomcornbl", "doomcornbr", "doomcorntl", "doomcorntr", "doomdoor", "doomeopenwall",
                "doomgirder", "doomlight", "doomopenwall", "doompillar", "doomshaft", "doomwall", "doomwallcomp",
                "doomwallend", "dooropen", "endbuilds", "farbuildingbrown", "farbuildingdark", "farbuildingreds",
                "farbuildingscraper", "farbuildingshop", "farbuildingsky", "farbuildingyellow", "farstreet", "glass",
                "girder", "grass", "grassplain", "grassverge", "hazard", "hospdoor", "hospwall", "hospwin", "labdoor",
                "labopen", "labroom", "labscreen", "labwall", "lift", "liftoutsid", "liftshaft", "lifttop", "light",
                "litgirder", "lobbychair", "lobbydesk", "lobbyfloor", "lobbygirderm", "lobbypillar", "lobbyplant",
                "lobbyroof", "lobbysky", "lobbysofa", "lobbystairs", "lobbyvase", "lockers", "medical", "parcels",
                "pavement", "pc", "pillar", "pipe", "planet", "planstars", "pobox", "radiation", "rail", "recorder",
                "rivets", "road", "scraper", "screen", "sky", "skyline", "spacedoor", "spacend", "spacescreen",
                "spaceshadow", "spacetube", "spacewall", "sprinkler", "stars", "storedoor", "streetlite", "stucco",
                "sun", "sunrisesky", "sunsetrooftop", "sunsetbuilding", "sunsetbuildings", "townhall", "walldoor",
                "wallend", "wallendlef", "wallendleft", "wallendright", "wallscreen", "waredoor", "warewall", "water",
                "waterblue", "waterbluey", "watermac"};
        // One slot per file name, so index p here lines up with fileNames[p].
        modelHashCodes = new int[fileNames.length];
        initialized = false;
        cameraBaseHeight = 174080;
        spriteLoadProgress = 0;
        // quarter sine wave, 0..1024
        sinTable = new short[]{0, 25, 50, 76, 101, 126, 151, 176, 201, 225, 250, 274, 299, 323, 346, 370, 394, 417, 440,
                462, 485, 507, 529, 550, 571, 592, 612, 632, 652, 671, 690, 709, 727, 744, 761, 778, 794, 810, 825, 840,
                854, 868, 881, 893, 905, 917, 928, 938, 948, 957, 966, 974, 982, 989, 995, 1000, 1006, 1010, 1014, 1017,
                1020, 1022, 1023, 1024};
        primEffect = null;
        primTrans = null;
        primResult = null;
        primView = null;
        primLayout = null;
        primScale = null;
        primFlash1 = new int[]{153, -73, 0, -172, -76, 0, 2, 374, 0, 153, -73, 0, 1, -213, 0, -172, -76, 0};
        primFlash2 = new int[]{174, -77, 0, 1, -191, 0, -205, -77, 0, 174, -77, 0, -205, -77, 0, 2, 324, 0};
        primFlash3 = new int[]{195, -81, 0, 1, -169, 0, -238, -77, 0, 195, -81, 0, -238, -77, 0, 2, 275, 0};
        primFlash4 = new int[]{123, 155, -2, -32, -173, -2, -164, 137, -2, 170, -137, 0, -238, -77, 0, 2, 275, 0};
        primFlash5 = new int[]{96, -55, 0, -158, -50, 0, -18, 100, 0, 179, 199, -2, -32, -263, -2, -232, 169, -2};
        primBurst1 = new int[]{-1, 4, 0, -343, 88, 0, -274, 167, 0, -44, 321, 0, -348, 90, 0, -326, 240, 0, 393, -101, 0,
                187, 176, 0, 298, 131, 0, -7, 2, 0, 188, 176, 0, 281, 131, 0, -202, -170, 0, -80, -244, 0, -18, -473, 0,
                1, 3, 0, -81, -245, 0, -184, -253, 0};
        primBurst2 = new int[]{-8, 56, 0, -381, 16, 0, -196, 148, 0, -109, 391, 0, -346, 26, 0, -349, 193, 0, 363, -141,
                0, 173, 214, 0, 334, 126, 0, -8, -42, 0, 153, 159, 0, 330, 162, 0, -296, -225, 0, -80, -278, 0, 81,
                -425, 0, -51, 5, 0, -10, -272, 0, -128, -222, 0};
        primBurst3 = new int[]{-15, 108, 0, -420, -54, 0, -119, 130, 0, -174, 462, 0, -345, -36, 0, -373, 147, 0, 333,
                -181, 0, 159, 253, 0, 371, 121, 0, -8, -87, 0, 118, 141, 0, 379, 192, 0, -390, -280, 0, -80, -313, 0,
                180, -378, 0, -104, 6, 0, 59, -300, 0, -73, -191, 0};
        primBlast1 = new int[]{-61, 581, 0, -98, 62, 0, -475, -7, 0, 390, 330, 0, -123, 64, 0, -75, 559, 0, 458, -41, 0,
                8, 155, 0, 360, 329, 0, 458, -41, 0, 2, -316, 0, 15, 160, 0, 40, 146, 0, 2, -316, 0, -465, 6, 0};
        primBlast2 = new int[]{-86, 591, 0, -117, 80, 0, -485, -13, 0, 384, 359, 0, -109, 104, 0, -98, 572, 0, 468, -35,
                0, 25, 185, 0, 359, 359, 0, 471, -43, 0, -1, -326, 0, 29, 142, 0, 21, 130, 0, -5, -323, 0, -470, 8, 0};
        primBlast3 = new int[]{-151, 614, 0, -167, 126, 0, -510, -29, 0, 367, 434, 0, -75, 202, 0, -157, 605, 0, 494,
                -18, 0, 67, 258, 0, 355, 434, 0, 504, -49, 0, -13, -352, 0, 65, 96, 0, -24, 89, 0, -26, -341, 0, -483,
                12, 0};
        primBlast4 = new int[]{-236, 644, 0, -233, 187, 0, -544, -49, 0, 345, 533, 0, -28, 332, 0, -234, 649, 0, 529, 3,
                0, 123, 355, 0, 350, 533, 0, 548, -57, 0, -27, -387, 0, 113, 35, 0, -86, 35, 0, -54, -365, 0, -499, 18,
                0};
        primBlast5 = new int[]{-322, 675, 0, -299, 248, 0, -577, -70, 0, 323, 634, 0, 17, 465, 0, -313, 694, 0, 565, 25,
                0, 180, 454, 0, 345, 633, 0, 592, -65, 0, -42, -422, 0, 162, -26, 0, -149, -18, 0, -81, -389, 0, -516,
                24, 0};
        primBlast6 = new int[]{-406, 705, 0, -364, 308, 0, -610, -90, 0, 301, 731, 0, 63, 593, 0, -389, 737, 0, 599, 46,
                0, 234, 549, 0, 340, 730, 0, 636, -72, 0, -57, -456, 0, 209, -85, 0, -210, -71, 0, -109, -413, 0, -532,
                30, 0};
        primBlast7 = new int[]{-480, 732, 0, -422, 362, 0, -639, -108, 0, 282, 818, 0, 103, 708, 0, -457, 776, 0, 629,
                66, 0, 283, 634, 0, 335, 817, 0, 674, -79, 0, -70, -487, 0, 251, -139, 0, -264, -119, 0, -133, -434, 0,
                -547, 35, 0};
        primBlast8 = new int[]{-522, 747, 0, -454, 391, 0, -655, -118, 0, 272, 866, 0, 126, 771, 0, -495, 797, 0, 646,
                76, 0, 311, 681, 0, 333, 866, 0, 696, -83, 0, -77, -504, 0, 275, -168, 0, -294, -145, 0, -146, -445, 0,
                -555, 38, 0};
        primTriangle = new int[]{299, -368, 0, -354, 0, 0, 314, 502, 0};
        primShards = new int[]{-46, 390, 0, 14, -15, 0, -436, 0, 0, -128, -293, 0, -68, 44, 0, 479, -60, 0};
        primShardsWide = new int[]{456, -236, 0, -291, -185, 0, 94, 556, 0, 114, -399, 17, -294, 207, 17, 500, 341, 17};
        primBeam1 = new int[]{1556, -621, -32, 588, -1724, -32, -2449, 2646, 17, 1556, -621, -32, 1381, -1426, 0, 588,
                -1724, -32};
        primBeam2 = new int[]{1593, -938, -32, 881, -1746, -32, -3089, 3349, 17, 1593, -938, -32, 1673, -1712, 0, 881,
                -1746, -32};
        primBeam3 = new int[]{1629, -1254, -32, 1174, -1768, -32, -3729, 4053, 17, 1629, -1254, -32, 1965, -1997, 0,
                1174, -1768, -32};
        // Shape table for drawPrimitive, indexed by its shape argument; primFlash2 appears twice,
        // at indexes 1 and 3.
        primitives = new int[][]{primFlash1, primFlash2, primFlash3, primFlash2, primFlash4, primFlash5, primBurst1,
                primBurst2, primBurst3, primBlast1, primBlast2, primBlast3, primBlast4, primBlast5, primBlast6,
                primBlast7, primBlast8, primTriangle, primShards, primShardsWide, primBeam1, primBeam2, primBeam3};
        primNormals = new int[]{0};
        primColors = new int[]{0};
        primTexCoords = new int[]{0};
        viewDir = new Vector3D();
        frustumMax = new Vector3D();
        frustumMin = new Vector3D();
        rotTrans = new AffineTrans();
        lastLook = new Vector3D(-1, -1, -1);
        loaderStep = 0;
        spritesLoaded = false;
        loadIndex = 0;
        loadTotal = 0;
        subIndex = 0;
        subTotal = 0;
    }

    public GameLevel() {
    }

    /**
     * Points currentRanges and the obj* arrays at the current level's entries in the tables built
     * by updateLoader, and creates markerActor (kind 96) on first use. An exception is printed
     * twice, once by log and once by logError, and any fields assigned before it keep their new
     * values.
     */
    private static void loadLevel3D() {
        String s = "level " + level;
        try {
            if (markerActor == null) {
                markerActor = new Actor(game);
                markerActor.kind = 96;
                markerActor.init();
            }
            currentRanges = levelRanges[level];
            objX = level_object_x[level];
            objY = level_object_y[level];
            objZ = level_object_z[level];
            objRotY = level_object_roty[level];
            objModel = level_object_model[level];
            objScaleX = level_object_scalex[level];
            objScaleY = level_object_scaley[level];
            objScaleZ = level_object_scalez[level];
            objPolys = level_object_polys[level];
            objBoxMinX = level_object_boxminx[level];
            objBoxMinY = level_object_boxminy[level];
            objBoxZ = level_object_boxz[level];
            objBoxMaxX = level_object_boxmaxx[level];
            objBoxMaxY = level_object_boxmaxy[level];
        } catch (Exception ex) {
            log("Error in load3DLevel " + s + " of " + ex);
            logError("Error in load3DLevel " + s + " of " + ex);
        }
    }

    /**
     * Turns the follow-camera state into Scene.cameraPos and Scene.look in renderer units,
     * fixed-point values shifted right by 10. X eases 15% of the gap per call: toFixedRatio(15,
     * 100) is 153, so with cameraPos.x 100 and cameraX 204800, oldX 102400 gains 102400 * 153 >>
     * 10 = 15300 and the new X is 117700 >> 10 = 114.
     */
    private static void updateCamera() {
        int oldX = Scene.cameraPos.x << 10;
        int newX = oldX + fixedMul(cameraX - oldX, toFixedRatio(15, 100));
        Scene.cameraPos.x = newX >> 10;
        Scene.cameraPos.y = cameraY >> 10;
        Scene.cameraPos.z = cameraDistance * 3 >> 10;
        // lookX eases 5% per call toward lookAheadX; the look vector points sideways by lookX and
        // forward by seven times the look-ahead size, and is normalised below.
        lookX += fixedMul(lookAheadX - lookX, toFixedRatio(5, 100));
        Scene.look.x = lookX;
        Scene.look.y = 0;
        Scene.look.z = -Math.abs(lookAheadX * 7);
        // In player state 9, or on the first call after loading, X snaps to the target and the
        // look points straight down -Z, so no easing from an old position shows.
        if (player.state == 9 || !initialized) {
            Scene.cameraPos.x = cameraX >> 10;
            Scene.look.set(0, 0, -1024);
            initialized = true;
        }
        Scene.look.unit();
        // Z is set again here: 800 plus five per world unit of camera distance beyond 180, clamped
        // to 800..1900. cameraDistance 256000 (250 units) gives offset 70 and Z 1150.
        int distance = cameraDistance >> 10;
        int offset = distance - 180;
        Scene.cameraPos.z = 800 + offset * 5;
        if (Scene.cameraPos.z < 800) {
            Scene.cameraPos.z = 800;
        }
        if (Scene.cameraPos.z > 1900) {
            Scene.cameraPos.z = 1900;
        }
        // Needs the final look vector; isVisibleAt, reached from renderRange later in paintScene,
        // reads the frustum vectors it builds.
        updateCameraBasis();
    }

    /**
     * Draws the static objects in the half-open index range currentRanges[range], skipping those
     * whose model is -1 (hash not matched at load) or null and those isVisibleAt rejects. X and Y
     * scales get 64 added; Z scale is used as stored. The counters record tests, draws and
     * polygons. An exception silently ends the rest of the range for this frame.
     */
    private static void renderRange(int range) {
        try {
            int start = currentRanges[range][0];
            int end = currentRanges[range][1];
            for (int n = start; n < end; n++) {
                testedObjects++;
                if (objModel[n] != -1 && models[objModel[n]] != null
                        && isVisibleAt(objBoxMinX[n], objBoxMinY[n], objBoxZ[n], objBoxMaxX[n], objBoxMaxY[n])) {
                    CharacterModel.renderFigureTransformed(models[objModel[n]], objX[n], objY[n], objZ[n], 0,
                            objRotY[n], 0, new Vector3D(objScaleX[n] + 64, objScaleY[n] + 64, objScaleZ[n]));
                    drawnPolys += objPolys[n];
                    drawnObjects++;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Copies screen metrics from the canvas and fills noiseTable with the low bytes of Random
     * ints; nextNoise and randomFixed read that table.
     */
    GameLevel(Dungeon canvas) {
        game = canvas;
        screenHeight = Dungeon.screenHeight;
        screenWidth = Dungeon.screenWidth;
        originX = Dungeon.halfWidth;
        originY = Dungeon.halfHeight;
        for (int i = 0; i < 256; i++) {
            noiseTable[i] = (byte) rnd.nextInt();
        }
        noiseIndex = 0;
    }

    /**
     * Per-frame entry point. While cutsceneLevel is set, the cutscene runs instead of the game.
     * The right soft key check runs in both cases and leaves for screen 6.
     */
    static void update() {
        // Counts every frame, cutscene or not; loading step 18 sets it back to 0.
        tickCount++;
        if (cutsceneLevel != -1) {
            updateCutscene();
        } else {
            updateGame();
        }
        if ((Dungeon.keysPressed & Dungeon.KEY_RIGHT_SOFT) != 0) {
            // Clears key state so the same press is not seen again after the screen change.
            Dungeon.keys.reset(0);
            Engine.requestScreen(6, 0);
            Dungeon.state = 5;
        }
    }

    /**
     * In a cutscene only drawCutscene runs. The loading overlay is drawn after the renderer is
     * released because it uses g directly.
     */
    static void paint() {
        if (cutsceneLevel != -1) {
            Scene.renderer.bind(g);
            drawCutscene();
            Scene.renderer.release(g);
            return;
        }
        // The 3D scene is flushed before the renderer is released, so queued 3D drawing lands
        // before the 2D loading overlay is drawn on top.
        Scene.renderer.bind(g);
        paintScene();
        Scene.renderer.flush();
        Scene.renderer.release(g);
        if (!levelLoaded) {
            // loading screen with progress bar
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(-1);
            g.fillRect(0, originY - 20, Dungeon.screenWidth, 40);
            g.setColor(-14671840);
            g.fillRect(0, originY - 17, Dungeon.screenWidth, 34);
            if (spriteLoadProgress != 0) {
                g.setColor(32, 32, 192);
                // spriteLoadProgress runs to 20, so the bar is screenWidth * progress / 20 wide:
                // on a 240-pixel screen, progress 10 gives 120 pixels.
                g.fillRect(0, originY - 7, screenWidth * spriteLoadProgress / 20, 7);
                g.setColor(64, 64, 224);
                g.fillRect(0, originY - 6, screenWidth * spriteLoadProgress / 20, 5);
            }
            g.setColor(-1);
            g.setFont(Dungeon.font);
            // Anchor 17 is HCENTER | TOP, centring the text on originX.
            g.drawString(Dungeon.langT[213], originX, originY, 17);
        }
    }

    /**
     * Maps cheat bits onto game state; runs on every loaded frame and at loading step 0. Bits 0x8
     * and 0x10 force player kind 1 or 0 and also set bit 0x2; with both set, 0x10 is tested last
     * and kind 0 wins. Bit 0x2 fills specialCharge and sets specialTimer to the current time; bit
     * 0x4 refills health.
     */
    private static void applyCheatFlags() {
        if ((Dungeon.cheatFlags & 8) != 0) {
            forcedKind = 1;
            Dungeon.cheatFlags |= 2;
        }
        if ((Dungeon.cheatFlags & 0x10) != 0) {
            forcedKind = 0;
            Dungeon.cheatFlags |= 2;
        }
        if ((Dungeon.cheatFlags & 2) != 0) {
            specialCharge = 100;
            specialTimer = Dungeon.time;
        }
        if ((Dungeon.cheatFlags & 4) != 0) {
            health = 100;
        }
    }

    /**
     * Game half of the frame, in a fixed order: loading, cheats, special charge, the pending level
     * end, the intro, then message and frozen states, and only in normal play updateAll and
     * updateTimers. Each special state returns early after moving the camera, so the rest of the
     * world does not update meanwhile.
     */
    private static void updateGame() {
        if (!levelLoaded) {
            advanceLoading();
            return;
        }
        applyCheatFlags();
        // In states 6 and 7 the special drains with time: specialTimer is in milliseconds and the
        // charge is timer / 100, so 5000 ms reads as 50; it stops at 0.
        if (player.state == 6 || player.state == 7) {
            specialTimer -= Dungeon.frameTime;
            specialCharge = (int) (specialTimer / 100L);
            if (specialCharge < 0) {
                specialCharge = 0;
            }
        }
        // The left soft-key label is rewritten only when readiness changes, showing text 44 only
        // while the charge is exactly 100.
        boolean wasReady = specialReady;
        if (specialCharge == 100) {
            specialReady = true;
        } else {
            specialReady = false;
        }
        if (wasReady != specialReady) {
            if (specialReady) {
                Dungeon.softKeys.setLabels(Dungeon.langT[44], Dungeon.langT[20], -1);
            } else {
                Dungeon.softKeys.setLabels("", Dungeon.langT[20], -1);
            }
        }
        // A requested end shows message 181 for action 1 or 182 for action 2; 2000 ms after
        // setPendingAction the level is unloaded and action 1 plays this level's outro cutscene
        // while action 2 moves to screen 16. The return right after matters, because player,
        // actors and shots are gone by then.
        if (pendingAction != 0) {
            showMessage = true;
            messageIndex = 181 + pendingAction - 1;
            if (Dungeon.time - actionStartTime > 2000L) {
                unloadLevel();
                switch (pendingAction) {
                    case 1:
                        cutsceneLevel = level;
                        cutsceneType = 1;
                        startCutscene();
                        break;
                    case 2:
                        Engine.requestScreen(16, 0);
                        Dungeon.state = 5;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (pendingAction == 2) {
                player.stopMoving();
            }
            updateCameraFollow();
            return;
        }
        // The intro lasts 1000 ms from loading step 0: the player falls under gravity (except kind
        // 1) with push-out collision, and nothing else updates.
        if (introActive) {
            if (Dungeon.time - actionStartTime > 1000L) {
                introActive = false;
            }
            if (player.kind != 1) {
                player.velY += gravity;
            }
            moveActor(player, true);
            updateCameraFollow();
            return;
        }
        // While a message shows, the camera follows and actorReceivingMessage, if set, gets
        // activate() each frame; with none set, nothing more runs.
        if (showMessage) {
            updateCameraFollow();
            if (actorReceivingMessage != null) {
                actorReceivingMessage.activate();
                return;
            }
        } else {
            // After 1000 ms from player.stamp the freeze ends and targetZoom goes halfway from
            // baseZoom to 1.0, since baseZoom + 1024 >> 1 parses as (baseZoom + 1024) >> 1:
            // baseZoom 1536 gives 1280.
            if (playerFrozen) {
                if (Dungeon.time - player.stamp > 1000L) {
                    playerFrozen = false;
                    targetZoom = baseZoom + 1024 >> 1;
                }
                player.stopMoving();
                updateCameraFollow();
                return;
            }
            // World update, then camera, then timers, which may request a level end that takes
            // effect on the next frame.
            updateAll();
            updateCameraFollow();
            updateTimers();
        }
    }

    /**
     * Draws a loaded frame in layers and flushes queued 3D work between them; HUD and debug boxes
     * go last. section records how far drawing got, so the single catch can log where an exception
     * struck.
     */
    private static void paintScene() {
        int section = 0;
        try {
            section = 100;
            if (!levelLoaded) {
                return;
            }
            section = 200;
            // The camera must be set before the lookAt below and before the visibility tests in
            // renderRange.
            updateCamera();
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            cameraTrans.lookAt(Scene.cameraPos, Scene.look, Scene.up);
            section = 300;
            // Ranges 0 and 1 are drawn before the actors and range 2 after them, so range 2
            // appears in front.
            renderRange(0);
            flushRender();
            section = 400;
            renderRange(1);
            flushRender();
            section = 500;
            // Besides drawing actors, this sets bossIndex, which the boss step below reads in the
            // same frame.
            updateEnemies();
            section = 600;
            updatePedestrians();
            section = 700;
            if (debris != null) {
                for (int n = 0; n < 5; n++) {
                    if (debris[n] != null && debris[n].kind > 0) {
                        debris[n].update(n);
                    }
                }
            }
            section = 900;
            // The last actor (kind 90 from loadActors) is hidden every frame and shown again only
            // by the branch below, so it appears only while that condition holds.
            if (actors != null && actors[actorCount - 1] != null) {
                actors[actorCount - 1].state = 0;
            }
            section = 1000;
            if (player != null) {
                // The facing byte is saved and, for kind 0 in states 6 and 7, replaced by the
                // direction of velX with a full turn step; it is restored after rendering so game
                // logic keeps the real facing.
                byte savedParam = player.params[2];
                player.model.turnStep = 512;
                if (player.kind == 0 && (player.state == 6 || player.state == 7)) {
                    player.model.turnStep = 1024;
                    if (player.velX >= 0) {
                        player.params[2] = 0;
                    } else {
                        player.params[2] = 1;
                    }
                }
                section = 1030;
                player.model.render(g);
                section = 1080;
                player.params[2] = savedParam;
                if (level > 1 && player.kind == 2 && player.state == 4) {
                    // shield placed in front of the player
                    actors[actorCount - 1].posX = player.posX + (player.params[2] == 0 ? 30720 : -30720);
                    actors[actorCount - 1].posY = player.posY;
                    actors[actorCount - 1].params[2] = player.params[2];
                    actors[actorCount - 1].state = 1;
                }
            }
            section = 1100;
            if (projectiles != null) {
                for (int n = 0; n < 6; n++) {
                    if (projectiles[n] != null && projectiles[n].state == 1) {
                        projectiles[n].update(n);
                    }
                }
            }
            section = 1200;
            // bossIndex stays -1 unless updateEnemies met a kind-30 actor this frame; the boss
            // uses yaw -params[1] * 16, where other figure actors use params[1] * 4.
            if (bossIndex != -1) {
                Actor boss = actors[bossIndex];
                CharacterModel.renderFigureTransformed(boss.figure, boss.posX, boss.posY, 0, 0, 0,
                        -boss.params[1] * 16, new Vector3D(4096, 4096, 4096));
            }
            section = 1300;
            flushRender();
            section = 1400;
            renderRange(2);
            section = 1600;
            flushRender();
            section = 1700;
            drawHud();
            section = 1800;
            drawDebugBoxes(g);
            section = 2000;
        } catch (Exception exception) {
            logError("error in Game_Paint() section " + section + " of " + exception);
        }
    }

    /**
     * Takes one loading step per frame; spriteLoadProgress is both the step number and the bar
     * value out of 20. Steps without a case (3 and 8..15) only move the bar. Step 20 sets
     * levelLoaded, after which updateGame stops calling here, and sets the counter to -1 so the
     * increment below leaves 0 for the next load. The collection and 80 ms pause come before every
     * step.
     */
    private static void advanceLoading() {
        System.gc();
        try {
            Thread.sleep(80L);
        } catch (Exception ex) {
        }
        switch (spriteLoadProgress) {
            case 0:
                applyCheatFlags();
                lastRumbleTime = Dungeon.time;
                specialReady = true;
                zoom = 1024;
                targetZoom = 1024;
                baseZoom = 1024;
                speedLookAhead = true;
                showMessage = false;
                playerFrozen = false;
                introActive = true;
                actionStartTime = Dungeon.time;
                eventTriggered = false;
                killGoalActive = false;
                timerActive = false;
                CharacterModel.particlesInitialized = false;
                CharacterModel.initParticles();
                break;
            case 1:
                // Blocks until updateLoader reports done. updateLoader does nothing while a screen
                // change is pending, so this loop also waits for that; spritesLoaded stays set
                // afterwards, so later level loads pass straight through.
                while (!spritesLoaded) {
                    updateLoader();
                }
                // 26 slots match the figure indices 0..25 of getFigureName.
                if (figures == null) {
                    figures = new Figure[26];
                }
                if (motions == null) {
                    motions = new ActionTable[26];
                }
                break;
            case 2:
                // setResourcePath switches the archive the CharacterModel loaders read: level data
                // here, actors at step 5 and cutscene scripts in startCutscene.
                CharacterModel.setResourcePath("/XmenLvl.cat");
                loadLevelData();
                break;
            case 4:
                // Needs updateLoader's tables from step 1; this only binds them to the current
                // level.
                loadLevel3D();
                break;
            case 5:
                CharacterModel.setResourcePath("/Xmen.cat");
                loadActors();
                break;
            case 6:
                // Needs the spawn point and player kind that loadActors set through applySetting
                // at step 5.
                startLevel();
                break;
            case 7:
                createPedestrians();
                break;
            case 16:
                player.setKind(player.kind);
                // Slots 0..2 get group 0 and are the ones updateProjectiles tests for hits; slots
                // 3..5 get group 2.
                projectiles = new Actor[6];
                for (int n = 0; n < 6; n++) {
                    Actor projectile = new Actor(game);
                    projectiles[n] = projectile;
                    projectile.state = 0;
                    if (n < 3) {
                        projectile.group = 0;
                    } else {
                        projectile.group = 2;
                    }
                }
                break;
            case 17:
                debris = new Actor[5];
                for (int n = 0; n < 5; n++) {
                    Actor piece = new Actor(game);
                    debris[n] = piece;
                    piece.params = new byte[4];
                }
                break;
            case 18:
                measureHud();
                gravity = -3072;
                tickCount = 0;
                pendingAction = 0;
                // The camera starts on the player, 150 units up, at distance 0; updateCameraFollow
                // then eases the distance and clamps it to at least minCull. aspectScale is screen
                // width over 176 in fixed point: 176 pixels give 1024, 240 give 1396. initialized
                // is cleared so updateCamera snaps on the first paint.
                cameraX = player.posX;
                cameraY = player.posY + 153600;
                cameraDistance = 0;
                aspectScale = fraction(Dungeon.screenWidth << 10, 180224);
                updateCameraFollow();
                initialized = false;
                break;
            case 19:
                // Drops keys held through loading, then activates every actor once and sets the
                // difficulty values.
                Dungeon.keysHeld = 0;
                Dungeon.keysPressed = 0;
                resetActors();
                applyDifficulty();
                break;
            case 20:
                Dungeon.softKeys.setLabels(Dungeon.langT[44], Dungeon.langT[20], -1);
                rumbleEnabled = false;
                rumbleTick = 0;
                spriteLoadProgress = -1;
                levelLoaded = true;
                break;
            default:
                break;
        }
        spriteLoadProgress++;
        // This bar is drawn straight to g; paint draws its own bar on the loading overlay.
        if (spriteLoadProgress != 0) {
            g.setColor(16711680);
            g.fillRect(0, originY - 7, screenWidth * spriteLoadProgress / 20, 14);
        }
    }

    /**
     * Frees the level: level data and actors, the player, shots, debris and action tables.
     * Afterwards player, projectiles and debris are null, so nothing may touch them until loading
     * runs again.
     */
    private static void unloadLevel() {
        clearLevelData();
        disposePlayer();
        for (int i = 0; i < 6; i++) {
            projectiles[i] = null;
        }
        projectiles = null;
        for (int i = 0; i < 5; i++) {
            debris[i].params = null;
            debris[i] = null;
        }
        debris = null;
        CharacterModel.clearActionTables();
    }

    /**
     * Records a level end; updateGame measures its 2000 ms delay from actionStartTime.
     */
    static void setPendingAction(int action) {
        pendingAction = action;
        actionDelay = level * 500;
        actionStartTime = Dungeon.time;
    }

    /**
     * Reads the file "lev_" plus the two-digit level code (code 7 gives lev_07) into levelData as
     * ints. The first five values are counts: data[0] + data[1] path triples follow from index 5,
     * then data[2] object records of data[4] / 4 ints, then data[3] boxes of four ints. Counts 2,
     * 3, 4, 1, 24 put objects at 5 + 5 * 3 = 20 and boxes at 20 + 4 * 6 = 44.
     */
    private static void loadLevelData() {
        byte code;
        String s;
        if ((code = Engine.levelCodes[level]) < 10) {
            s = "0" + code;
        } else {
            s = "" + code;
        }
        short[] data = CharacterModel.loadShortArray("lev_" + s);
        levelData = new int[data.length];
        pathOffset = 5;
        objectsOffset = 5 + (data[0] + data[1]) * 3;
        collisionOffset = objectsOffset + data[2] * (data[4] / 4);
        int i = pathOffset;
        // Path triples are copied unchanged.
        for (int n = 0; n < data[0] + data[1]; n++) {
            levelData[i] = data[i];
            i++;
            levelData[i] = data[i];
            i++;
            levelData[i] = data[i];
            i++;
        }
        // collision boxes, converted to fixed point
        for (int n = 0; n < data[3]; n++) {
            // Each box holds left, bottom, right, top, the order moveActor and drawDebugBoxes read
            // them in.
            levelData[collisionOffset + n * 4 + 0] = data[collisionOffset + n * 4 + 0];
            levelData[collisionOffset + n * 4 + 0] <<= 10;
            levelData[collisionOffset + n * 4 + 1] = data[collisionOffset + n * 4 + 1];
            levelData[collisionOffset + n * 4 + 1] <<= 10;
            levelData[collisionOffset + n * 4 + 2] = data[collisionOffset + n * 4 + 2];
            levelData[collisionOffset + n * 4 + 2] <<= 10;
            levelData[collisionOffset + n * 4 + 3] = data[collisionOffset + n * 4 + 3];
            levelData[collisionOffset + n * 4 + 3] <<= 10;
        }
        // In object records only fields 1 and 2, the position, are shifted to fixed point; field 0
        // is the kind and the rest are copied as raw parameters.
        int stride = data[4] / 4;
        for (int n = 0; n < data[2]; n++) {
            levelData[objectsOffset + n * stride + 0] = data[objectsOffset + n * stride + 0];
            for (int m = 0; m < stride - 3; m++) {
                levelData[objectsOffset + n * stride + 3 + m] = data[objectsOffset + n * stride + 3 + m];
            }
            levelData[objectsOffset + n * stride + 1] = data[objectsOffset + n * stride + 1];
            levelData[objectsOffset + n * stride + 1] <<= 10;
            levelData[objectsOffset + n * stride + 2] = data[objectsOffset + n * stride + 2];
            levelData[objectsOffset + n * stride + 2] <<= 10;
        }
        // The counts are copied last and the offsets recomputed from them, giving the same values
        // as those computed from data above.
        levelData[0] = data[0];
        levelData[1] = data[1];
        levelData[2] = data[2];
        levelData[3] = data[3];
        levelData[4] = data[4];
        pathOffset = 5;
        objectsOffset = 5 + (levelData[0] + levelData[1]) * 3;
        collisionOffset = objectsOffset + levelData[2] * (levelData[4] / 4);
    }

    private static void clearLevelData() {
        levelData = null;
        clearActors();
    }

    /**
     * Four kind-93 actors kept for the whole level and positioned by placePedestrians.
     */
    private static void createPedestrians() {
        pedestrians = new Actor[4];
        for (int i = 0; i < 4; i++) {
            pedestrians[i] = new Actor(game);
            pedestrians[i].kind = 93;
            pedestrians[i].init();
        }
    }

    /**
     * Animates and draws each placed pedestrian. frame advances by frameSpeed * 64 per call; once
     * it passes the motion's frame count the pedestrian resets and hides, so each placement plays
     * once. A pedestrian with no motion stays shown.
     */
    private static void updatePedestrians() {
        for (int i = 0; i < 4; i++) {
            Actor actor;
            if ((actor = pedestrians[i]).state == 1) {
                if (actor.motion != null) {
                    actor.figure.setPosture(actor.motion, 0, actor.frame);
                    actor.frame += actor.frameSpeed * 65536 >> 10;
                    if (actor.frame > actor.motion.getNumFrames(0)) {
                        actor.frame = 0;
                        actor.state = 0;
                    }
                }
                CharacterModel.renderFigureTransformed(actor.figure, actor.posX, actor.posY, 0, 0, 0,
                        actor.params[1] * 4, new Vector3D(4096, 4096, 4096));
            }
        }
    }

    /**
     * Scatters all four pedestrians from x, y and restarts them. randomFixed(n) gives 0..n-1, so
     * rangeX 800 offsets by 0 to 799 world units, and frameSpeed comes out as 2048, 3072 or 4096.
     */
    static void placePedestrians(int x, int y, int rangeX, int rangeY) {
        for (int i = 0; i < 4; i++) {
            Actor actor;
            (actor = pedestrians[i]).posX = x + (randomFixed(rangeX) << 10);
            actor.posY = y + (randomFixed(rangeY) << 10);
            actor.frameSpeed = (randomFixed(3) + 2) * 1024;
            actor.state = 1;
            actor.frame = 0;
        }
    }

    /**
     * Builds actors from the object records. Records of kind 9 or less change settings through
     * applySetting and leave their slot null; the rest become actors with position, a 60-unit
     * square box and the remaining record fields as parts. Seven fixed actors fill the last slots:
     * kind 90 last, then 91 to 95, and 97 at actorCount - 7.
     */
    private static void loadActors() {
        int stride = levelData[4] / 4;
        // Opaque black; colour records 3 to 5 add their channels to it.
        skyColor = -16777216;
        actorCount = 7 + levelData[2];
        actors = new Actor[actorCount];
        for (int i = 0; i < actorCount - 7; i++) {
            int kind;
            // kinds up to 9 are level settings rather than actors
            if ((kind = levelData[objectsOffset + i * stride + 0]) <= 9) {
                applySetting(i, stride);
            } else {
                actors[i] = new Actor(game);
                actors[i].kind = kind;
                actors[i].posX = levelData[objectsOffset + i * stride + 1];
                actors[i].posY = levelData[objectsOffset + i * stride + 2];
                actors[i].setBounds(-30720, -30720, 30720, 30720);
                actors[i].parts = new int[stride - 3];
                for (int j = 0; j < stride - 3; j++) {
                    actors[i].parts[j] = levelData[objectsOffset + i * stride + 3 + j];
                }
                actors[i].init();
            }
        }
        actors[actorCount - 1] = new Actor(game);
        actors[actorCount - 1].kind = 90;
        actors[actorCount - 1].init();
        actors[actorCount - 2] = new Actor(game);
        actors[actorCount - 2].kind = 91;
        actors[actorCount - 2].init();
        actors[actorCount - 3] = new Actor(game);
        actors[actorCount - 3].kind = 92;
        actors[actorCount - 3].init();
        actors[actorCount - 4] = new Actor(game);
        actors[actorCount - 4].kind = 93;
        actors[actorCount - 4].init();
        actors[actorCount - 5] = new Actor(game);
        actors[actorCount - 5].kind = 94;
        actors[actorCount - 5].init();
        actors[actorCount - 6] = new Actor(game);
        actors[actorCount - 6].kind = 95;
        actors[actorCount - 6].init();
        actors[actorCount - 7] = new Actor(game);
        actors[actorCount - 7].kind = 97;
        actors[actorCount - 7].init();
    }

    /**
     * Applies one settings object; stride is the record stride.
     */
    private static void applySetting(int i, int stride) {
        switch (levelData[objectsOffset + i * stride + 0]) {
            case 0: // player spawn
                spawnX = levelData[objectsOffset + i * stride + 1];
                spawnY = levelData[objectsOffset + i * stride + 2];
                playerKind = levelData[objectsOffset + i * stride + 3];
                // The forcing cheats replace the spawn record's kind with forcedKind.
                if ((Dungeon.cheatFlags & 8) == 0 && (Dungeon.cheatFlags & 0x10) == 0) {
                    break;
                }
                playerKind = forcedKind;
                return;
            case 1: // camera zoom
                // Zoom is a percentage with 0 read as 100; 150 gives base and target 1536.
                zoom = levelData[objectsOffset + i * stride + 3 + 0];
                speedLookAhead = levelData[objectsOffset + i * stride + 3 + 1] == 1;
                if (zoom == 0) {
                    zoom = 100;
                }
                baseZoom = targetZoom = (zoom << 10) / 100;
                return;
            case 2:
                levelParam = levelData[objectsOffset + i * stride + 3];
                break;
            case 3: // red
                // & 0xf8 keeps the top five bits of the channel, so 255 becomes 248; channels add
                // rather than replace, so a repeated record adds again.
                skyColor += (levelData[objectsOffset + i * stride + 3] & 0xf8) << 16;
                return;
            case 4: // green
                skyColor += (levelData[objectsOffset + i * stride + 3] & 0xf8) << 8;
                return;
            case 5: // blue
                skyColor += levelData[objectsOffset + i * stride + 3] & 0xf8;
                return;
            default:
                break;
        }
    }

    /**
     * Zeroes actorCounter and calls activate on every non-null actor; runs on each normal frame
     * from updateAll and once at loading step 19.
     */
    private static void resetActors() {
        actorCounter = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]) != null) {
                actor.activate();
            }
        }
    }

    /**
     * Releases each actor's figure and arrays and drops the actors array; reached through
     * clearLevelData when the level is unloaded.
     */
    private static void clearActors() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].parts = null;
                actors[i].bounds = null;
                if (actors[i].model != null) {
                    actors[i].model.releaseFigure();
                }
                if (actors[i].figure != null) {
                    actors[i].figure = null;
                }
                actors[i] = null;
            }
        }
        actors = null;
    }

    /**
     * Actors in state -1 respawn when group bit 0x40 is set and are removed otherwise; actors in
     * state 3 are deactivated once Dungeon.time passes their stamp.
     */
    static void cleanupActors() {
        for (int index = 0; index < actorCount; index++) {
            Actor actor;
            if ((actor = actors[index]) != null) {
                if (actor.state == -1) {
                    if ((actor.group & 0x40) != 0) {
                        actor.respawn();
                    } else {
                        actors[index].model = null;
                        actors[index].params = null;
                        actors[index] = null;
                    }
                } else if (actor.state == 3 && Dungeon.time > actor.stamp) {
                    actor.deactivate();
                }
            }
        }
    }

    /**
     * Runs from paintScene: advances and draws every actor in state 1, and every kind-32 actor in
     * any state, when isActive. Model actors render through their CharacterModel; figure actors
     * draw only when parts[0] is not -2 or params[3] bit 0 is set. A kind-30 actor is not drawn
     * here, but its index goes to bossIndex; with several, the last one wins.
     */
    private static void updateEnemies() {
        if (actors == null) {
            return;
        }
        bossIndex = -1;
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]) != null && (actor.state == 1 || actor.kind == 32)) {
                if (actor.model != null && actor.model.currentActionTable != null) {
                    actor.model.advanceFrame();
                }
                if (actor.isActive()) {
                    if (actor.model != null) {
                        actor.model.renderAt(actor.model.frameTime, actor.posX, actor.posY, actor.height, false);
                        continue;
                    }
                    if (actor.figure != null) {
                        int visibleFlag = actor.params[3] & 1;
                        if (actor.parts[0] != -2 || visibleFlag != 0) {
                            if (actor.kind == 30) {
                                bossIndex = i;
                            } else {
                                if (actor.motion != null) {
                                    actor.figure.setPosture(actor.motion, 0, actor.frame);
                                    // One frame (65536) per paint; kinds 91, 92, 93 and 95 hide at
                                    // the end of their motion, other kinds loop.
                                    actor.frame += 65536;
                                    if (actor.frame > actor.motion.getNumFrames(0)) {
                                        actor.frame = 0;
                                        if (actor.kind == 91 || actor.kind == 92 || actor.kind == 93
                                                || actor.kind == 95) {
                                            actor.state = 0;
                                        }
                                    }
                                }
                                // Yaw 2048 is half of micro3d's 4096-unit turn, so params[2] == 1
                                // draws the figure facing the other way.
                                CharacterModel.renderFigureTransformed(actor.figure, actor.posX, actor.posY, 0, 0,
                                        actor.params[2] == 1 ? 2048 : 0, actor.params[1] * 4,
                                        new Vector3D(4096, 4096, 4096));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the player kind from the spawn records (kind 0), the last one winning, lets the
     * forcing cheats override it, then loads that character; startLevel calls it once the player's
     * model exists.
     */
    private static void loadPlayerCharacter() {
        int stride = levelData[4] / 4;
        for (int i = 0; i < levelData[2]; i++) {
            if (levelData[objectsOffset + i * stride + 0] == 0) {
                playerKind = levelData[objectsOffset + i * stride + 3];
            }
        }
        if ((Dungeon.cheatFlags & 8) != 0 || (Dungeon.cheatFlags & 0x10) != 0) {
            playerKind = forcedKind;
        }
        CharacterModel.loadCharacter(playerKind);
    }

    /**
     * Overlay drawn only when debugDraw is set: collision boxes in white, the player's box red or
     * green by debugMode, markerActor's box in cyan, and a blue reach box 45 world units each side
     * (70 for kind 1) and 200 high. Height is bottom minus top because screen Y grows downward.
     */
    private static void drawDebugBoxes(Graphics graphics) {
        if (debugDraw) {
            graphics.setColor(-1);
            for (int i = 0; i < levelData[3]; i++) {
                int left = worldToScreenX(levelData[collisionOffset + i * 4 + 0]) >> 10;
                int bottom = worldToScreenY(levelData[collisionOffset + i * 4 + 1]) >> 10;
                int right = worldToScreenX(levelData[collisionOffset + i * 4 + 2]) >> 10;
                int top = worldToScreenY(levelData[collisionOffset + i * 4 + 3]) >> 10;
                graphics.drawRect(left, top, right - left, -(top - bottom));
            }
            if (debugMode == 1) {
                graphics.setColor(-65536);
            } else {
                graphics.setColor(-16711936);
            }
            int left = worldToScreenX(player.posX + player.bounds[0]) >> 10;
            int bottom = worldToScreenY(player.posY + player.bounds[1]) >> 10;
            int right = worldToScreenX(player.posX + player.bounds[2]) >> 10;
            int top = worldToScreenY(player.posY + player.bounds[3]) >> 10;
            graphics.drawRect(left, top, right - left, -(top - bottom));
            graphics.setColor(-16711681);
            int markerLeft = worldToScreenX(markerActor.posX + markerActor.bounds[0]) >> 10;
            int markerBottom = worldToScreenY(markerActor.posY + markerActor.bounds[1]) >> 10;
            int markerRight = worldToScreenX(markerActor.posX + markerActor.bounds[2]) >> 10;
            int markerTop = worldToScreenY(markerActor.posY + markerActor.bounds[3]) >> 10;
            graphics.drawRect(markerLeft, markerTop, markerRight - markerLeft, -(markerTop - markerBottom));
            graphics.setColor(-16776961);
            int halfWidth = player.kind != 1 ? 46080 : 71680;
            int reachLeft = worldToScreenX(player.posX + -halfWidth) >> 10;
            int reachBottom = worldToScreenY(player.posY + 0) >> 10;
            int reachRight = worldToScreenX(player.posX + halfWidth) >> 10;
            int reachTop = worldToScreenY(player.posY + 204800) >> 10;
            graphics.drawRect(reachLeft, reachTop, reachRight - reachLeft, -(reachTop - reachBottom));
        }
    }

    /**
     * Creates the player at the spawn point. The model and its back-link exist before
     * loadPlayerCharacter, and params before setup. Kind 1 gets model flags 9, every other kind 1.
     * The shared selection state on Actor is cleared, and health, charge and the shot cycle
     * restart.
     */
    private static void startLevel() {
        int modelFlags;
        switch (playerKind) {
            case 0:
                modelFlags = 1;
                break;
            case 1:
                modelFlags = 9;
                break;
            case 2:
                modelFlags = 1;
                break;
            default:
                modelFlags = 1;
                break;
        }
        Actor actor = new Actor(game);
        player = actor;
        actor.kind = playerKind;
        actor.model = new CharacterModel(game);
        actor.model.actor = actor;
        loadPlayerCharacter();
        actor.posX = spawnX;
        actor.posY = spawnY;
        actor.params = new byte[4];
        actor.group = 0;
        actor.model.flags = modelFlags;
        actor.setup();
        setPlayerBounds(actor);
        actor.model.advanceFrame();
        Actor.selectedId = -1;
        Actor.selectedFlag = false;
        Actor.selectedIndex = -1;
        Actor.selectedTarget = null;
        health = 100;
        projectileCycle = 0;
        health = 100;
        specialCharge = 0;
    }

    private static void disposePlayer() {
        player.model.releaseFigure();
        player.model = null;
        player.params = null;
        player = null;
    }

    /**
     * Moves an actor by its velocity against the collision boxes and returns whether it was pushed
     * up onto one. collided is set on any touch and hitWall on a horizontal push-back. With
     * pushOut false, any box touching the moved bounds puts the actor back and returns false.
     * Otherwise, box by box, vertical overlap is resolved before horizontal, and velocity is
     * rewritten from the distance kept.
     */
    static boolean moveActor(Actor actor, boolean pushOut) {
        int pull = 0;
        collided = false;
        hitWall = false;
        boolean onGround = false;
        int scaleBy;
        // Only the player's move scales with frame time: frameTime / 40 in fixed point, so 40 ms
        // gives 1024 and 60 ms gives 1536, capped at 2048 (80 ms). Other actors move one velocity
        // per call.
        if (actor == player) {
            if (actor.kind != 1) {
                pull = gravity;
            }
            int frameScale = fraction(Dungeon.frameTime << 10, 40960);
            scaleBy = frameScale * 1024 >> 10;
        } else {
            scaleBy = 1024;
        }
        if (scaleBy > 2048) {
            scaleBy = 2048;
        }
        int moveX = actor.velX * scaleBy >> 10;
        int moveY = actor.velY * scaleBy >> 10;
        // A long frame also adds the gravity of the time beyond one step: with scale 1536 and velY
        // -10240, moveY is -15360 plus -3072 * 512 >> 10 = -1536, giving -16896.
        if (scaleBy > 1024 && pull != 0) {
            moveY += pull * (scaleBy - 1024) >> 10;
        }
        int oldX = actor.posX;
        int oldY = actor.posY;
        actor.posY += moveY;
        actor.posX += moveX;
        int left = actor.posX + actor.bounds[0];
        int bottom = actor.posY + actor.bounds[1];
        int right = actor.posX + actor.bounds[2];
        int top = actor.posY + actor.bounds[3];
        for (int n = 0; n < levelData[3]; n++) {
            int base = collisionOffset + n * 4;
            int boxLeft = levelData[base + 0];
            int boxBottom = levelData[base + 1];
            int boxRight = levelData[base + 2];
            int boxTop = levelData[base + 3];
            // Touching edges count here; the pushes below need strict overlap, so an actor resting
            // on a box is marked collided but not moved.
            if (left <= boxRight && right >= boxLeft && bottom <= boxTop && top >= boxBottom) {
                if (!pushOut) {
                    actor.posX = oldX;
                    actor.posY = oldY;
                    return false;
                }
                // The vertical push goes against the motion: moving up, the top goes under the
                // box; otherwise the bottom goes onto the box top. Falling with moveY -10240 and
                // the bottom 4096 below the box top, push 4096 fits inside the move, so moveY
                // becomes -6144 and the actor lands.
                if (left < boxRight && right > boxLeft && bottom < boxTop && top > boxBottom) {
                    int push;
                    if (moveY > 0) {
                        push = boxBottom - top;
                    } else {
                        push = boxTop - bottom;
                    }
                    if (Math.abs(push) <= Math.abs(moveY)) {
                        moveY += push;
                        actor.posY = oldY + moveY;
                        left = actor.posX + actor.bounds[0];
                        bottom = actor.posY + actor.bounds[1];
                        right = actor.posX + actor.bounds[2];
                        top = actor.posY + actor.bounds[3];
                        if (push > 0) {
                            onGround = true;
                        }
                    } else if (push > 0 && push < stepHeight) {
                        // try stepping up onto the box
                        actor.posY = oldY + push;
                        // Bounds are recomputed after each position change because the overlap
                        // tests that follow read them.
                        left = actor.posX + actor.bounds[0];
                        bottom = actor.posY + actor.bounds[1];
                        right = actor.posX + actor.bounds[2];
                        top = actor.posY + actor.bounds[3];
                        boolean searching = true;
                        // If the lifted bounds overlap any box, the step is abandoned and the actor
                        // goes back to where it started this call. The test is strict, as for the
                        // pushes, since the lifted bounds always rest on the box stepped onto.
                        for (int m = 0; m < levelData[3] && searching; m++) {
                            int stepBase = collisionOffset + m * 4;
                            boxLeft = levelData[stepBase + 0];
                            boxBottom = levelData[stepBase + 1];
                            boxRight = levelData[stepBase + 2];
                            boxTop = levelData[stepBase + 3];
                            if (left < boxRight && right > boxLeft && bottom < boxTop && top > boxBottom) {
                                actor.posX = oldX;
                                actor.posY = oldY;
                                left = actor.posX + actor.bounds[0];
                                bottom = actor.posY + actor.bounds[1];
                                right = actor.posX + actor.bounds[2];
                                top = actor.posY + actor.bounds[3];
                                searching = false;
                            }
                        }
                    }
                }
                // The horizontal test uses the bounds left by the vertical step; on a push X
                // returns to its start value and moveX is shortened by the push, which sets the
                // velocity written at the end.
                if (left < boxRight && right > boxLeft && bottom < boxTop && top > boxBottom) {
                    int push;
                    if (moveX > 0) {
                        push = boxLeft - right;
                    } else {
                        push = boxRight - left;
                    }
                    if (Math.abs(push) <= Math.abs(moveX)) {
                        moveX += push;
                        actor.posX = oldX;
                        left = actor.posX + actor.bounds[0];
                        bottom = actor.posY + actor.bounds[1];
                        right = actor.posX + actor.bounds[2];
                        top = actor.posY + actor.bounds[3];
                        hitWall = true;
                    }
                }
                collided = true;
            }
        }
        // Velocity back in per-step units, moveX * 1024 / scale, so a shortened move also slows
        // the actor.
        actor.velX = fraction(moveX, scaleBy);
        actor.velY = fraction(moveY, scaleBy);
        return onGround;
    }

    private static void updateProjectiles() {
        for (int i = 0; i < 3; i++) {
            Actor projectile;
            if ((projectile = projectiles[i]).state == 1) {
                projectile.posX += projectile.velX;
                projectile.posY += projectile.velY;
                // Only level actors before the seven fixed ones are tested, and only inside the
                // cull rectangle. A target passing hasFlags(target, 1, 8) must also accept the hit
                // through bumps; one passing hasFlags(target, 0, 16) is switched to state 1. A
                // shot that hits stops, but the loop still runs over the remaining targets.
                for (int j = 0; j < actorCount - 7; j++) {
                    Actor target;
                    if (Actor.hasFlags(target = actors[j], 1, 8)) {
                        if (isInCullBox(target.posX, target.posY) && projectile.hitBy(target)
                                && target.bumps(projectile)) {
                            projectile.state = 0;
                            projectileCycle = (projectileCycle + 1) % 3;
                        }
                    } else if (Actor.hasFlags(target, 0, 16) && isInCullBox(target.posX, target.posY)
                            && projectile.hitBy(target)) {
                        projectile.state = 0;
                        target.state = 1;
                    }
                }
                // kind is the shot's remaining life in updates; at 0 the shot ends and
                // projectileCycle advances modulo 3, as on a hit.
                projectile.kind--;
                if (projectile.kind <= 0) {
                    projectile.state = 0;
                    projectileCycle = (projectileCycle + 1) % 3;
                }
            }
        }
        for (int i = 3; i < 6; i++) {
            Actor projectile;
            if ((projectile = projectiles[i]).state == 1) {
                projectile.posX += projectile.velX;
                projectile.posY += projectile.velY;
                projectile.kind--;
                if (projectile.kind <= 0) {
                    projectile.state = 0;
                }
            }
        }
    }

    /**
     * World update for normal play: stopMoving on the player, shots, debris, then activate on
     * every actor and removal or respawn of finished ones. Animation and drawing happen in
     * paintScene.
     */
    private static void updateAll() {
        player.stopMoving();
        updateProjectiles();
        for (int i = 0; i < 5; i++) {
            Actor piece;
            if ((piece = debris[i]).kind > 0) {
                piece.posX += piece.velX;
                piece.posY += piece.velY;
                piece.kind -= 8;
                piece.params[0] += 3;
            }
        }
        resetActors();
        cleanupActors();
    }

    /**
     * Loads and caches a figure on first use; figures and motions must already be allocated
     * (loading step 1). The shared texture is loaded only once. On failure nothing is cached, so
     * the next call tries again.
     */
    static Figure getFigure(int index) {
        if (figures[index] == null) {
            String name = getFigureName(index);
            try {
                figures[index] = new Figure(loadResource("/XmenMS.cat", "/" + name + ".mbac"));
                if (texture == null) {
                    texture = new Texture(loadResource("/Xbmp.cat", "/characters.bmp"), true);
                }
                figures[index].setTexture(texture);
                byte[] data;
                // With no .mtra entry the motion stays null; the animation code checks motion
                // before setPosture.
                if ((data = loadResource("/XmenAN.cat", "/" + name + ".mtra")) != null) {
                    motions[index] = new ActionTable(data);
                } else {
                    motions[index] = null;
                }
            } catch (Exception ex) {
            }
        }
        return figures[index];
    }

    /**
     * Maps figure indices to file names; 8..10, 11..13 and 14..16 share the three floater models,
     * and 0 or any index above 25 gives null.
     */
    private static String getFigureName(int index) {
        String name;
        switch (index) {
            case 1:
            case 2:
            case 3:
                name = "bot_floater_" + index + "_1";
                break;
            case 4:
                name = "pickup";
                break;
            case 5:
                name = "powerup";
                break;
            case 6:
                name = "health";
                break;
            case 7:
                name = "arrow";
                break;
            case 8:
            case 9:
            case 10:
                name = "bot_floater_1_1";
                break;
            case 11:
            case 12:
            case 13:
                name = "bot_floater_2_1";
                break;
            case 14:
            case 15:
            case 16:
                name = "bot_floater_3_1";
                break;
            case 17:
                name = "doom";
                break;
            case 18:
                name = "debris";
                break;
            case 19:
                name = "forcefield";
                break;
            case 20:
                name = "I_forcefire";
                break;
            case 21:
                name = "H_explosion";
                break;
            case 22:
                name = "explosion";
                break;
            case 23:
                name = "bot_fire";
                break;
            case 24:
                name = "player_hit";
                break;
            case 25:
                name = "H_fireball";
                break;
            default:
                return null;
        }
        return name;
    }

    /**
     * Edges are inclusive; this tests the visible rectangle, while isInCullBox tests the larger
     * cull rectangle.
     */
    static boolean isOnScreen(int x, int y) {
        if (x > viewMaxX) {
            return false;
        }
        if (x < viewMinX) {
            return false;
        }
        if (y < viewMinY) {
            return false;
        }
        if (y > viewMaxY) {
            return false;
        }
        return true;
    }

    static boolean isInCullBox(int x, int y) {
        if (x > cullMaxX) {
            return false;
        }
        if (x < cullMinX) {
            return false;
        }
        if (y < cullMinY) {
            return false;
        }
        if (y > cullMaxY) {
            return false;
        }
        return true;
    }

    /**
     * World X to screen X, both in fixed point; callers shift by 10 for pixels. With screenScale
     * 1024 and originX 120, a point 10 units right of cameraX gives 10240 + 122880, pixel 130.
     */
    private static int worldToScreenX(int x) {
        return ((x - cameraX) * screenScale >> 10) + (originX << 10);
    }

    /**
     * Y is negated because world Y points up and screen Y down.
     */
    private static int worldToScreenY(int y) {
        return ((-y + cameraY) * screenScale >> 10) + (originY << 10);
    }

    /**
     * Stores point corner (0 or 1) as an x, y pair in cameraPoints.
     */
    private static void setCornerPoint(int x, int y, int corner) {
        cameraPoints[0 + corner * 2] = x;
        cameraPoints[1 + corner * 2] = y;
    }

    /**
     * Moves the camera target toward the midpoint of the player's focus point and a look-ahead
     * point, eases the distance so both fit, and from that derives screenScale and the view and
     * cull rectangles. Each value moves a fixed share of its gap per call: zoom 40%, look-ahead
     * 20%, X 30%, Y 40%, distance 60%.
     */
    private static void updateCameraFollow() {
        zoom += fixedMul(targetZoom - zoom, toFixedRatio(4, 10));
        int distToEgo;
        // Look-ahead is 180 units ahead, or 100 units behind in state 9; with speedLookAhead the
        // larger of |velX| and |velY| is added twice over, lookAheadFactor being 2048.
        if (player.state != 9) {
            distToEgo = lookAheadDistance;
        } else {
            distToEgo = -102400;
        }
        if (speedLookAhead) {
            int speed = Math.abs(player.velX);
            int speedY;
            if ((speedY = Math.abs(player.velY)) > speed) {
                speed = speedY;
            }
            distToEgo += speed * lookAheadFactor >> 10;
        }
        // Eased as a magnitude, then signed by the facing byte; kind 0 in states 6 and 7 takes the
        // sign of velX instead.
        lookAheadX = Math.abs(lookAheadX);
        lookAheadX += fixedMul(distToEgo - lookAheadX, toFixedRatio(2, 10));
        if (player.params[2] == 1) {
            lookAheadX = -lookAheadX;
        }
        if ((player.state == 7 || player.state == 6) && player.kind == 0) {
            lookAheadX = player.velX < 0 ? -Math.abs(lookAheadX) : Math.abs(lookAheadX);
        }
        // Vertical offsets: 30 units in state 9, 200 units normally, and on level codes 5 and 7
        // the look point sits at -posY / 5.
        if (player.state == 9) {
            lookOffsetY = 30720;
            focusOffsetY = 30720;
        } else if (Engine.levelCodes[level] != 5 && Engine.levelCodes[level] != 7) {
            lookOffsetY = 204800;
            focusOffsetY = 204800;
        } else {
            focusOffsetY = 204800;
            lookOffsetY = -(player.posY / 5);
        }
        setCornerPoint(player.posX, player.posY + focusOffsetY, 0);
        setCornerPoint(lookAheadX + player.posX, player.posY + lookOffsetY, 1);
        int x1 = cameraPoints[0];
        int y1 = cameraPoints[1];
        int x2 = cameraPoints[2];
        int y2 = cameraPoints[3];
        int midX = (x1 + x2) / 2;
        cameraX += fixedMul(midX - cameraX, toFixedRatio(3, 10));
        int midY = (y1 + y2) / 2;
        cameraY += fixedMul(midY - cameraY, toFixedRatio(4, 10));
        // While shakeAmount exceeds 1024, Y swings by it times the sine of the clock and it loses
        // an eighth per call; X jitters by (nextNoise() - 128) << 10 >> 3, from -16 to just under
        // 16 units.
        if (shakeAmount > 1024) {
            cameraY += shakeAmount * sinFixed((int) Dungeon.time) >> 10;
            shakeAmount -= shakeAmount >> shakeDecayShift;
            cameraX += nextNoise() - 128 << 10 >> 3;
        }
        // The distance fits the larger span between the two points, scaled by zoom and clamped to
        // 75..2500 units.
        int spanX = x2 - x1;
        int spanY = y2 - y1;
        int span = Math.abs(spanX) > Math.abs(spanY) ? Math.abs(spanX) : Math.abs(spanY);
        int wanted = clamp(zoom * span >> 10, minCull, maxCull);
        cameraDistance += fixedMul(wanted - cameraDistance, toFixedRatio(6, 10));
        cameraDistance = clamp(cameraDistance, minCull, maxCull);
        // cameraDistance 256000 gives 51200 * 1024 / 256000 = 204, unchanged by aspectScale 1024;
        // a half width of 88 pixels then spans 90112 * 1024 / 204 = 452327, about 442 world units
        // each side.
        screenScale = fraction(viewScale, cameraDistance);
        screenScale = screenScale * aspectScale >> 10;
        cullScale = player.state == 9 ? 3 : 2;
        int halfW = fraction(Dungeon.halfWidth << 10, screenScale);
        viewMaxX = halfW;
        viewMinX = halfW;
        cullMaxX = halfW;
        cullMinX = halfW;
        viewMinX = cameraX - viewMinX;
        viewMaxX = cameraX + viewMaxX;
        // The cull rectangle is cullScale times as wide and tall as the view, around the same
        // centre.
        cullMinX = cameraX - cullMinX * cullScale;
        cullMaxX = cameraX + cullMaxX * cullScale;
        int halfH = fraction(Dungeon.halfHeight << 10, screenScale);
        viewMinY = halfH;
        viewMaxY = halfH;
        cullMinY = halfH;
        cullMaxY = halfH;
        viewMinY = cameraY - viewMinY;
        viewMaxY = cameraY + viewMaxY;
        cullMinY = cameraY - cullMinY * cullScale;
        cullMaxY = cameraY + cullMaxY * cullScale;
    }

    /**
     * Measures the timer label on the sample text " 00:00" so its box fits every time drawHud
     * prints; heights come from the font.
     */
    private static void measureHud() {
        timerWidth = stringWidth(Dungeon.font, Dungeon.langT[209] + " 00:00");
        timerHeight = Dungeon.font.getHeight();
        goalHeight = Dungeon.font.getHeight();
    }

    /**
     * Sets damage, delay, tier and health values for difficulty 0, 1 or 2; other values change
     * nothing. Only when a kill goal of type 2 is active is the goal scaled: down a fifth on 0 and
     * up a fifth on 2, so 25 becomes 20 or 30; difficulty 1 leaves it.
     */
    private static void applyDifficulty() {
        boolean boosted = killGoalActive && goalType == 2;
        switch (Dungeon.bsMenu.difficulty) {
            case 0:
                difficultyDamage = 5;
                difficultyDelay = 21;
                difficultyTier = 1;
                difficultyHealth = 40;
                if (boosted) {
                    killGoal -= killGoal / 5;
                    return;
                }
                break;
            case 1:
                difficultyDamage = 10;
                difficultyDelay = 34;
                difficultyTier = 2;
                difficultyHealth = 80;
                return;
            case 2:
                difficultyDamage = 15;
                difficultyDelay = 51;
                difficultyTier = 3;
                difficultyHealth = 100;
                if (boosted) {
                    killGoal += killGoal / 5;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts the timer down, checks the kill goal and, on level 1, drives the rumble. Below ten
     * seconds the timer drains at half speed; once negative it requests level end 2, and reaching
     * the kill goal requests end 1.
     */
    private static void updateTimers() {
        if (timerActive) {
            if (timeLeft / 1000 < 10) {
                timeLeft -= Dungeon.frameTime / 2;
            } else {
                timeLeft -= Dungeon.frameTime;
            }
            if (timeLeft < 0) {
                setPendingAction(2);
            }
        }
        if (killGoalActive && kills >= killGoal) {
            setPendingAction(1);
        }
        // More than 10000 ms after lastRumbleTime a shake starts, and lastRumbleTime moves up to
        // 4000 ms into the future, so shakes come 10 to 14 s apart.
        if (level == 1 && rumbleEnabled) {
            if (Dungeon.time - lastRumbleTime > 10000L) {
                lastRumbleTime = Dungeon.time + randomFixed(4000);
                shakeAmount = Actor.shakeStrength;
            }
            // A falling particle is spawned on every fourth call, 400 units either side of the
            // player and 501 to 700 units above, with a fall speed of 25 to 34 units and an equal
            // sideways drift.
            rumbleTick++;
            if ((rumbleTick & 3) != 0) {
                return;
            }
            int offsetX = randomFixed(800) - 400 << 10;
            int offsetY = randomFixed(200) - 700 << 10;
            int fallSpeed = -(randomFixed(10) + 25) << 10;
            int driftSpeed = -fallSpeed;
            int particle;
            // A result of -1 means no particle was given, and nothing is written.
            if ((particle = CharacterModel.spawnParticle(0, player.posX + offsetX, player.posY - offsetY)) == -1) {
                return;
            }
            int life = 8 + randomFixed(14);
            int variant = (randomFixed(99) & 1) == 0 ? 1 : 0;
            CharacterModel.particleData[particle + 5] = 33 + variant;
            CharacterModel.particleData[particle + 6] = 25;
            CharacterModel.particleData[particle + 7] = life;
            CharacterModel.particleData[particle + 3] = driftSpeed;
            CharacterModel.particleData[particle + 4] = fallSpeed;
            CharacterModel.particleData[particle + 9] = 20;
            CharacterModel.particleData[particle + 10] = 22;
            CharacterModel.particleData[particle + 11] = 65536;
            CharacterModel.particleData[particle + 12] = Actor.SHAPE_COMMAND;
            CharacterModel.particleData[particle + 8] = CharacterModel.particleData[particle + 9] << 16;
        }
    }

    /**
     * Black frame, white box and black text with anchor 20 (TOP | LEFT); the frame reaches 4
     * pixels beyond width and height.
     */
    private static void drawLabel(Font font, String text, int x, int y, int width, int height) {
        g.setFont(font);
        g.setColor(-16777216);
        g.fillRect(x - 4, y - 4, width + 8, height + 8);
        g.setColor(-1);
        g.fillRect(x - 2, y - 2, width + 4, height + 4);
        g.setColor(-16777216);
        g.drawString(text, x + 1, y + 1, 20);
    }

    /**
     * Sizes a caption 120 pixels wide from the line count returned by the first drawWrappedText
     * call, places it by position (0 top right, 1 top left, 2 top centre, any other value keeps x
     * and y), then draws frame and text. drawHud passes 3, so its x and y stand.
     */
    private static void drawCaption(Font font, String text, int x, int y, int position) {
        int lines = Engine.drawWrappedText(text, font, 0, 0, 118, 999, 0, font.getHeight(), 3);
        int boxHeight = font.getHeight() * lines;
        switch (position) {
            case 0:
                x = screenWidth - 120 - 9;
                y = 9;
                break;
            case 1:
                x = 9;
                y = 9;
                break;
            case 2:
                x = screenWidth - 120 >> 1;
                y = 9;
                break;
            default:
                break;
        }
        g.setFont(font);
        g.setColor(-16777216);
        g.fillRect(x - 4, y - 4, 128, boxHeight + 8);
        g.setColor(-1);
        g.fillRect(x - 2, y - 2, 124, boxHeight + 4);
        g.setColor(-16777216);
        Engine.drawWrappedText(text, font, x + 1, y + 1, 118, 999, 0, font.getHeight(), 0);
    }

    /**
     * Line count for bubble text wrapped to the bubble width less 10, used to size drawBubble.
     */
    private static int countLines(String text, Font font) {
        return Engine.drawWrappedText(text, font, 0, 0, bubbleWidth - 10, 999, 0, font.getHeight(), 3);
    }

    /**
     * Speech bubble whose bottom centre is at x, y, sized from lines; side 0 or 1 picks which way
     * the tail arc points and any other value draws none. The clip is reset to the whole screen
     * first.
     */
    private static void drawBubble(String text, int x, int y, int side, int lines) {
        int boxHeight = lines * Dungeon.font.getHeight() + 12;
        int left = x - (bubbleWidth >> 1);
        int top = y - boxHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRoundRect(left - 2, top - 2, bubbleWidth + 4, boxHeight + 4, 30, 30);
        g.setColor(16777215);
        g.fillRoundRect(left, top, bubbleWidth, boxHeight, 30, 30);
        g.setColor(16777215);
        // speech bubble tail
        switch (side) {
            case 0:
                g.fillArc(left - (bubbleWidth >> 1) - 15, top + boxHeight - 20 - 25, bubbleWidth, 40, -70, 40);
                break;
            case 1:
                g.fillArc(left + (bubbleWidth >> 1) + 15, top + boxHeight - 20 - 25, bubbleWidth, 40, 210, 40);
                break;
            default:
                break;
        }
        g.setColor(0);
        Engine.drawWrappedText(text, Dungeon.font, left + 4, top + 8, bubbleWidth - 8, 999, 0,
                Dungeon.font.getHeight(), 1);
    }

    /**
     * Sums per-character widths and adds 1, so an empty string measures 1.
     */
    static int stringWidth(Font font, String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.charWidth(text.charAt(i));
        }
        width++;
        return width;
    }

    /**
     * Draws cell (column, row) of a sprite sheet by clipping to a width-by-height window at x, y
     * and shifting the image so that cell falls inside. Images wholly off screen are skipped;
     * above the top edge the clip starts at 0 and drops the hidden rows. The clip is reset to the
     * whole screen after.
     */
    private static void drawImageFrame(int image, int width, int height, int x, int y, int column, int row) {
        if (x >= -width && x <= screenWidth && y >= -height && y <= screenHeight) {
            int offsetX = column * width;
            int offsetY = row * height;
            if (y < 0) {
                g.setClip(x, 0, width, height + y);
            } else {
                g.setClip(x, y, width, height);
            }
            g.drawImage(Dungeon.images[image], x - offsetX, y - offsetY, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * HUD bar along the bottom, then timer, kill counter, special meter, the character frame with
     * its health meter, and any message.
     */
    private static void drawHud() {
        boolean timerVisible = true;
        g.setColor(33, 43, 94);
        g.fillRect(0, screenHeight - 20, screenWidth, 20);
        g.drawImage(Dungeon.images[4], originX, screenHeight, 33);
        if (timerActive) {
            // blink during the last ten seconds
            if (timeLeft / 1000 < 10 && timeLeft % 300 < 100) {
                timerVisible = false;
            }
            if (timerVisible) {
                // timeLeft 75400 gives 75 seconds, 1 minute and 15 left, printed " 01:15"; minutes
                // always get a leading 0, and while blinking the text is hidden when timeLeft %
                // 300 is below 100.
                int seconds = timeLeft / 1000;
                int minutes = seconds / 60;
                int rest = seconds - minutes * 60;
                int units = rest % 10;
                int tens = (rest - units) / 10;
                timerText = Dungeon.langT[209];
                timerText = timerText + " 0" + minutes + ":" + tens + "" + units;
                drawLabel(Dungeon.font, timerText, Dungeon.screenWidth - timerWidth - 4, 30, timerWidth,
                        timerHeight);
            }
        }
        if (killGoalActive) {
            // Remaining kills, killGoal minus kills.
            String label = goalLabel + ": " + (killGoal - kills);
            drawLabel(Dungeon.font, label, 10, 160, goalWidth, goalHeight);
        }
        // The special meter flashes for the first half of each 256 ms (time & 0xff below 127) when
        // full, or when below 20 in states 6 and 7; full flashes in one colour and low in red.
        boolean steady = true;
        if ((Dungeon.time & 0xffL) < 127L
                && (specialCharge == 100 || (player.state == 6 || player.state == 7) && specialCharge < 20)) {
            steady = false;
        }
        drawImageFrame(3, 82, 26, 7, 0, 0, 0);
        g.setColor(87, 87, 87);
        if (!steady) {
            if (specialCharge == 100) {
                g.setColor(-6247700);
            } else {
                g.setColor(-65536);
            }
            g.fillRect(27, 9, 56, 9);
            g.setColor(87, 87, 87);
        } else {
            // Grey covers the used part from the right of the 56-pixel bar: charge 75 gives 14
            // pixels starting at x 69.
            int used = (100 - specialCharge) * 56 / 100;
            g.fillRect(83 - used, 9, used, 9);
        }
        // Character frame row player.kind + 1; the health meter then greys its lost part from x 93
        // the same way.
        drawImageFrame(3, 82, 26, 91, 0, 0, player.kind + 1);
        int lost = (100 - health) * 56 / 100;
        g.fillRect(93, 9, lost, 9);
        if (showMessage) {
            String message = Dungeon.langT[messageIndex];
            drawCaption(Dungeon.font, message, 12, 55, 3);
        }
    }

    /**
     * Loads and starts a cutscene script. Types 3 and 4 use fixed names; the others use "cut", the
     * level code in two digits and suffix i, s or f by type, so code 4 with type 1 gives cut04s. A
     * null script goes straight to endCutscene and its follow-up. updateCutscene runs once to
     * build the first page before the soft keys change.
     */
    static void startCutscene() {
        String prefix = "cut";
        cutsceneRedraw = true;
        String name;
        switch (cutsceneType) {
            case 3:
                name = "cutwon";
                break;
            case 4:
                name = "cutlost";
                break;
            default:
                if (Engine.levelCodes[cutsceneLevel] < 10) {
                    prefix = prefix + "0";
                }
                name = prefix + Engine.levelCodes[cutsceneLevel] + cutsceneSuffixes[cutsceneType];
                break;
        }
        CharacterModel.setResourcePath("/Xmen.cat");
        script = CharacterModel.loadByteArray(name);
        if (script == null) {
            endCutscene();
            return;
        }
        characterModels = new CharacterModel[16];
        // Pre-scans to end marker 5 and loads every speaker model, so dialog pages never load a
        // model mid-scene. Opcodes must be 0..5 and speaker ids must index speakerModelNames
        // (0..8).
        for (int pos = 0; script[pos] != 5; pos += SCRIPT_OPERAND_COUNTS[script[pos]] + 1) {
            if (script[pos] == 0) {
                byte id = script[pos + 1];
                if (characterModels[id] == null) {
                    CharacterModel model = new CharacterModel(game);
                    characterModels[id] = model;
                    model.loadModel(speakerModelNames[id]);
                    model.flags = 1;
                }
            }
        }
        scriptPos = 0;
        updateCutscene();
        Dungeon.softKeys.setLabels(Dungeon.langT[7], Dungeon.langT[20], -1);
    }

    /**
     * Drops the script and speakers and clears cutsceneLevel so update and paint return to the
     * game, then acts by type: 0 clears levelLoaded so the level loads next; 1 goes to screen 16;
     * 2 starts the "cutlost" cutscene as type 4; 3 and 4 end the game for screens 21 and 1, with
     * nextState 15.
     */
    private static void endCutscene() {
        script = null;
        if (characterModels != null) {
            for (int i = 0; i < 16; i++) {
                if (characterModels[i] != null) {
                    characterModels[i] = null;
                }
            }
        }
        speaker = null;
        bubbleText = null;
        captionText = null;
        cutsceneLevel = -1;
        switch (cutsceneType) {
            case 0:
                levelLoaded = false;
                return;
            case 1:
                Engine.requestScreen(16, 0);
                Dungeon.state = 5;
                return;
            case 2:
                cutsceneLevel = 1;
                cutsceneType = 4;
                startCutscene();
                return;
            case 3:
                Dungeon.gameActive = false;
                Engine.requestScreen(21, 0);
                Dungeon.state = 5;
                Dungeon.nextState = 15;
                return;
            case 4:
                Dungeon.gameActive = false;
                Engine.requestScreen(1, 0);
                Dungeon.state = 5;
                Dungeon.nextState = 15;
                break;
            default:
                break;
        }
    }

    /**
     * Drives the cutscene script. Away from a page break (4) or the end (5), it runs instructions
     * up to the next one, setting the speaker, caption, bubble and side for the page. At a break
     * it waits for FIRE, the left soft key or 5: on 4 it steps past the break, and on 5 it ends the
     * cutscene.
     */
    private static void updateCutscene() {
        if (script[scriptPos] != 4 && script[scriptPos] != 5) {
            cutsceneRedraw = true;
            captionText = null;
            bubbleText = null;
            speakerSide = 0;
            int pos;
            // Stops at a break or the end without consuming it, so the next call waits for a key
            // there.
            for (pos = scriptPos; script[pos] != 5 && script[pos] != 4; pos += SCRIPT_OPERAND_COUNTS[script[pos]] + 1) {
                switch (script[pos]) {
                    case 0:
                        speaker = characterModels[script[pos + 1]];
                        break;
                    case 1:
                        captionText = Dungeon.langT[toShort(script[pos + 1], script[pos + 2])];
                        break;
                    case 2:
                        bubbleText = Dungeon.langT[toShort(script[pos + 1], script[pos + 2])];
                        break;
                    case 3:
                        speakerSide = script[pos + 1];
                        break;
                    default:
                        break;
                }
            }
            scriptPos = pos;
            return;
        }
        if ((Dungeon.keysPressed & (Dungeon.KEY_FIVE | Dungeon.KEY_LEFT_SOFT | Dungeon.KEY_FIRE)) != 0) {
            Dungeon.keys.reset(0);
            if (script[scriptPos] == 5) {
                endCutscene();
            } else {
                // A break has no operands, so one step passes it; the next call builds the
                // following page.
                scriptPos++;
            }
            cutsceneRedraw = true;
        }
    }

    /**
     * Paints only after a page change. Side 0 puts camera X at 55 and shifts the bubble 31 pixels
     * right; side 1 mirrors both. screenScale is set to cutsceneScale, and updateCameraFollow
     * recomputes it in play. A black strip of font height plus 3 is cleared at the bottom, and the
     * bubble's bottom sits 22 pixels above the screen bottom.
     */
    private static void drawCutscene() {
        if (!cutsceneRedraw) {
            return;
        }
        cutsceneRedraw = false;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        screenScale = cutsceneScale;
        int bubbleOffset;
        if (speakerSide == 0) {
            bubbleOffset = 31;
            cameraX = 55;
            cameraY = cutsceneY;
        } else {
            bubbleOffset = -31;
            cameraX = -55;
            cameraY = cutsceneY;
        }
        if (speaker != null) {
            speaker.renderPortrait();
            Scene.renderer.flush();
        }
        int barHeight = Dungeon.font.getHeight() + 3;
        g.setColor(0);
        g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
        if (bubbleText != null) {
            drawBubble(bubbleText, originX + bubbleOffset, screenHeight - 22, speakerSide,
                    countLines(bubbleText, Dungeon.font));
        }
        if (captionText != null) {
            drawCaption(Dungeon.font, captionText, 5, 5, speakerSide);
        }
    }

    /**
     * Direction of (dx, dy): the octant gives a base of 1024 per 45 degrees and the ratio of the
     * shorter to the longer leg fills in the rest, linear in that ratio rather than a true
     * arctangent, then the degrees are lifted by 90 and scaled by 255 / 360. Traced: (1, 0) gives
     * 127, (0, 1) 63, (-1, 0) 255, (0, -1) 191, and (0, 0) 0.
     */
    static int angleOf(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int octant;
        int part;
        if (dx < 0) {
            if (dy > 0) {
                if (absX < absY) {
                    octant = 1024;
                    part = 1024 - fraction(absX, absY);
                } else {
                    octant = 0;
                    part = fraction(absY, absX);
                }
            } else if (absX < absY) {
                octant = 6144;
                part = fraction(absX, absY);
            } else {
                octant = 7168;
                part = 1024 - fraction(absY, absX);
            }
        } else if (dy > 0) {
            if (absX < absY) {
                octant = 2048;
                part = fraction(absX, absY);
            } else {
                octant = 3072;
                part = 1024 - fraction(absY, absX);
            }
        } else if (absX < absY) {
            octant = 5120;
            part = 1024 - fraction(absX, absY);
        } else {
            octant = 4096;
            part = fraction(absY, absX);
        }
        int degrees = (part + octant) * 45 >> 10;
        degrees -= 90;
        if (degrees < 0) {
            degrees += 360;
        }
        degrees += 90;
        return degrees * 255 / 360;
    }

    /**
     * Sine on a 256-step turn with 1024 as 1.0: adding 192, a quarter turn back, reuses the cosine
     * lookup. sinFixed(0) reads sinTable[0] = 0 and sinFixed(64) reads sinTable[63] = 1024.
     */
    protected static final int sinFixed(int angle) {
        int index = (angle + 192) & 0xff;
        if (index < 64) {
            return sinTable[63 - index];
        }
        if (index < 128) {
            return -sinTable[index - 64];
        }
        if (index < 192) {
            return -sinTable[191 - index];
        }
        return sinTable[index - 192];
    }

    /**
     * Cosine on a 256-step turn: each quarter reads the 64-entry table forwards or backwards with
     * that quarter's sign. cosFixed(0) is 1024, cosFixed(64) is 0 and cosFixed(128) is -1024.
     */
    protected static final int cosFixed(int angle) {
        int index = angle & 0xff;
        if (index < 64) {
            return sinTable[63 - index];
        }
        if (index < 128) {
            return -sinTable[index - 64];
        }
        if (index < 192) {
            return -sinTable[191 - index];
        }
        return sinTable[index - 192];
    }

    /**
     * Joins two script bytes, high first, into a 16-bit value. Java bytes are signed, so a low
     * byte with its top bit set is negative and 256 is added back: high 1 and low 0x90 (-112) give
     * 256 - 112 + 256 = 400, that is 0x190.
     */
    private static short toShort(byte high, byte low) {
        if ((low & 0x80) != 0) {
            return (short) ((high << 8) + low + 256);
        }
        return (short) ((high << 8) + low);
    }

    /**
     * Next table byte as 0..255; advances the shared index that randomFixed also uses.
     */
    static int nextNoise() {
        return noiseTable[noiseIndex++ & 0xff] + 128;
    }

    /**
     * Integer in 0..range-1 for positive range: range * v / 256 rounded down, v being the next
     * table byte as 0..255. randomFixed(4000) with v 128 gives 2000.
     */
    static int randomFixed(int range) {
        return ((range << 10) * (noiseTable[noiseIndex++ & 0xff] + 128) >> 8) >> 10;
    }

    static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Product of two 10-bit fixed-point values taken through a long so large positions do not
     * overflow: fixedMul(3072, 512) is 1536, that is 3.0 * 0.5.
     */
    static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 10);
    }

    /**
     * Ratio in 10-bit fixed point, numerator * 1024 / denominator computed in long; a zero
     * denominator counts as 1. fraction(1, 4) is 256.
     */
    static int fraction(int numerator, int denominator) {
        long value = numerator;
        if (denominator == 0) {
            denominator = 1;
        }
        return (int) ((value << 10) / denominator);
    }

    /**
     * Ratio of two small integers in fixed point; truncation makes toFixedRatio(15, 100) 153
     * rather than 153.6.
     */
    private static int toFixedRatio(int numerator, int denominator) {
        return fraction(numerator << 10, denominator << 10);
    }

    /**
     * Finds one entry in a resource archive: after a skipped leading int and an entry count, each
     * entry is a name hash, a length and that many bytes. The first entry whose hash equals
     * name.hashCode() is returned, hash equality alone deciding; others are skipped by length. No
     * match, or an IOException, gives null.
     */
    static byte[] loadResource(String archive, String name) {
        byte[] data = null;
        try {
            // getClass() of a String literal is String, and the leading slash makes the archive
            // path absolute within the application's resources.
            InputStream stream = archive.getClass().getResourceAsStream(archive);
            DataInputStream input;
            (input = new DataInputStream(stream)).readInt();
            int entries = input.readInt();
            for (int i = 0; i < entries; i++) {
                if (name.hashCode() == input.readInt()) {
                    int length;
                    data = new byte[length = input.readInt()];
                    for (int j = 0; j < length; j++) {
                        data[j] = input.readByte();
                    }
                    input.close();
                    return data;
                }
                input.skipBytes(input.readInt());
            }
            input.close();
            return data;
        } catch (IOException ex) {
        }
        return data;
    }

    /**
     * Draws one shape from primitives as triangles at world point x, y (fixed point) with a size,
     * colour and command. The effect, transforms and layout are made on the first call and reused;
     * each call builds translation times scale, with scale 100 + size * 8 (size 10 gives 180),
     * multiplies it by the current camera view and renders vertices.length / 9 triangles in one
     * colour.
     */
    static void drawPrimitive(int x, int y, int size, int color, int shape, int command) {
        if (primEffect == null) {
            primEffect = new Effect3D();
            primEffect.setShadingType(0);
            primEffect.setTransparency(true);
            primTrans = new AffineTrans();
            primTrans.setIdentity();
            primTrans.lookAt(Scene.cameraPos, Scene.look, Scene.up);
            primResult = new AffineTrans();
            primView = new AffineTrans();
            primScale = new AffineTrans(screenScale / 20, 0, 0, 0, 0, screenScale / 20, 0, 0, 0, 0, screenScale / 20, 0);
            primLayout = new FigureLayout();
            primLayout.setPerspective(1, 32767, 512);
            primLayout.setAffineTrans(primTrans);
        }
        primTrans.setIdentity();
        primScale.setIdentity();
        primResult.setIdentity();
        primTrans.m03 += x >> 10;
        primTrans.m13 += y >> 10;
        int scale = 100 + (size << 3);
        primScale.m22 = scale;
        primScale.m11 = scale;
        primScale.m00 = scale;
        primTrans.mul(primScale);
        primView.lookAt(Scene.cameraPos, Scene.look, Scene.up);
        primResult.mul(primView, primTrans);
        primLayout.setPerspective(1, 32767, 512);
        primLayout.setAffineTrans(primResult);
        primColors[0] = color;
        int[] vertices = primitives[shape];
        Scene.renderer.renderPrimitives(null, originX, originY, primLayout, primEffect, command, vertices.length / 9,
                vertices, primNormals, primTexCoords, primColors);
    }

    private static void flushRender() {
        Scene.renderer.flush();
    }

    /**
     * Rough frustum test on an object's box at depth z: the direction to the max-X, min-Y corner
     * is compared with frustumMax and the direction to the min-X, max-Y corner with frustumMin,
     * component by component, and failing either side culls. Reads the vectors updateCameraBasis
     * built for the current look.
     */
    private static boolean isVisibleAt(int minX, int minY, int z, int maxX, int maxY) {
        int depth = z - Scene.cameraPos.z;
        viewDir.set(maxX - Scene.cameraPos.x, minY - Scene.cameraPos.y, depth);
        viewDir.unit();
        if (viewDir.x < frustumMax.x) {
            return false;
        }
        if (viewDir.y > frustumMax.y) {
            return false;
        }
        viewDir.set(minX - Scene.cameraPos.x, maxY - Scene.cameraPos.y, depth);
        viewDir.unit();
        if (viewDir.x > frustumMin.x) {
            return false;
        }
        if (viewDir.y < frustumMin.y) {
            return false;
        }
        return true;
    }

    /**
     * Builds the two frustum edge directions by turning the look vector 204 units (about 18
     * degrees of micro3d's 4096-unit turn) around Y and then X, once each way; skipped while the
     * look matches the one from the last rebuild.
     */
    private static void updateCameraBasis() {
        if (lastLook.equals(Scene.look)) {
            return;
        }
        lastLook.set(Scene.look);
        rotTrans.setIdentity();
        rotTrans.rotationY(204);
        frustumMax = rotTrans.transform(Scene.look);
        rotTrans.setIdentity();
        rotTrans.rotationX(204);
        frustumMax = rotTrans.transform(frustumMax);
        frustumMax.unit();
        rotTrans.setIdentity();
        rotTrans.rotationY(-204);
        frustumMin = rotTrans.transform(Scene.look);
        rotTrans.setIdentity();
        rotTrans.rotationX(-204);
        frustumMin = rotTrans.transform(frustumMin);
        frustumMin.unit();
    }

    /**
     * Box relative to the feet: 27 world units each side for kind 3, 20 for other kinds, 200 units
     * tall.
     */
    private static void setPlayerBounds(Actor actor) {
        if (actor.kind == 3) {
            actor.setBounds(-27648, 0, 27648, 204800);
            return;
        }
        actor.setBounds(-20480, 0, 20480, 204800);
    }

    /**
     * Reads every level resource in small steps, one per call, on loaderStep: textures (10, 20),
     * the model archive (30, 40), per-level object tables (50, 60) and model textures (70, 80),
     * then 65535 sets spritesLoaded. Nothing happens while a screen change is pending. An
     * exception is logged with the counters and leaves loaderStep unchanged, so the same step runs
     * again next call.
     */
    static void updateLoader() {
        if (Engine.nextScreen < 0 && Engine.nextScreenParam < 0 && Engine.transitionStep == 0) {
            try {
                switch (loaderStep) {
                    case 0:
                        spritesLoaded = false;
                        loaderStep = 10;
                        break;
                    case 10:
                        loadIndex = 0;
                        loadTotal = texToLoad.length;
                        loaderStep = 20;
                        createTextures(texToLoad.length);
                        break;
                    case 20:
                        loadTexture(loadIndex, texToLoad[loadIndex]);
                        loadIndex++;
                        if (loadIndex == loadTotal) {
                            loaderStep = 30;
                        }
                        break;
                    case 30:
                        loadIndex = 0;
                        loaderStep = 40;
                        loadTotal = openModels();
                        if (loadTotal != fileNames.length) {
                            logError("Model names length and total files not matching");
                        }
                        break;
                    case 40:
                        loadModel(loadIndex);
                        loadIndex++;
                        if (loadIndex == loadTotal) {
                            dis.close();
                            dis = null;
                            loaderStep = 50;
                        }
                        break;
                    case 50:
                        // Level tables are read from index 1 on; slot 0 is not read.
                        loadIndex = 1;
                        loadTotal = openLevels();
                        loaderStep = 60;
                        break;
                    case 60:
                        loadLevelObjects(loadIndex);
                        loadIndex++;
                        if (loadIndex == loadTotal) {
                            dis.close();
                            dis = null;
                            loaderStep = 70;
                        }
                        break;
                    case 70:
                        loadIndex = 1;
                        loadTotal = Engine.levelCodes.length;
                        subTotal = getObjectCount(loadIndex);
                        subIndex = 0;
                        loaderStep = 80;
                        break;
                    case 80:
                        // Each call textures at most one model and returns where to continue, or
                        // subTotal once the level is done.
                        subIndex = applyTextures(loadIndex, subIndex, subTotal);
                        if (subIndex == subTotal) {
                            loadIndex++;
                            if (loadIndex != loadTotal) {
                                subTotal = getObjectCount(loadIndex);
                                subIndex = 0;
                                break;
                            }
                            loaderStep = 65535;
                        }
                        break;
                    case 65535:
                        spritesLoaded = true;
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                logError("Error in " + loaderStep + " of " + ex + " blCount=" + loadIndex + " blCount2=" + subIndex
                        + " blTotal=" + loadTotal + " blTotal2=" + subTotal);
            }
        }
    }

    /**
     * Allocates the texture slots only once; later calls keep the existing array.
     */
    private static void createTextures(int count) {
        if (loadedTextures == null) {
            loadedTextures = new Texture[count];
        }
    }

    /**
     * Loads a bitmap texture from the bitmap archive into this step's slot; updateLoader calls it
     * with index equal to loadIndex.
     */
    private static void loadTexture(int index, String name) {
        loadedTextures[loadIndex] = new Texture(loadResource("/Xbmp.cat", "/" + name + ".bmp"), true);
        if (loadedTextures[index] == null) {
            System.out.println("not Loaded texture map");
        }
    }

    /**
     * Finds the next object in from..to whose model has no texture yet, gives that model the
     * object's texture and returns the following index, or to when none is left. A model keeps the
     * texture of the first object seen using it; later objects sharing the model do not change it.
     */
    private static int applyTextures(int levelIndex, int from, int to) {
        for (int i = from; i < to; i++) {
            if (!modelTexLoaded[level_object_model[levelIndex][i]]) {
                models[level_object_model[levelIndex][i]].setTexture(loadedTextures[level_object_tex[levelIndex][i]]);
                modelTexLoaded[level_object_model[levelIndex][i]] = true;
                return i + 1;
            }
        }
        return to;
    }

    /**
     * Opens the model archive and keeps its stream in dis for loadModel; allocates models and the
     * texture flags, skips one header int and returns the entry count.
     */
    private static int openModels() throws IOException {
        is = "/XmenMods.cat".getClass().getResourceAsStream("/XmenMods.cat");
        dis = new DataInputStream(is);
        models = new Figure[fileNames.length];
        modelTexLoaded = new boolean[fileNames.length];
        dis.readInt();
        return dis.readInt();
    }

    /**
     * Reads the next archive entry's hash and matches it against "/" + name + ".mbac" for each
     * known name. A match stores the bare name's hash in modelHashCodes, where loadLevelObjects
     * looks it up, and builds the Figure from the entry's bytes. With no match a message is
     * printed and nothing more is read.
     */
    private static void loadModel(int index) {
        try {
            int hash = dis.readInt();
            for (int i = 0; i < fileNames.length; i++) {
                if (("/" + fileNames[i] + ".mbac").hashCode() == hash) {
                    modelHashCodes[i] = fileNames[i].hashCode();
                    int length;
                    byte[] data = new byte[length = dis.readInt()];
                    for (int j = 0; j < length; j++) {
                        data[j] = dis.readByte();
                    }
                    models[i] = new Figure(data);
                    modelTexLoaded[i] = false;
                    return;
                }
            }
            System.out.println(" model " + index + " is not loaded !!!!");
        } catch (Exception exception) {
            logError("Error Model(" + index + ") section " + 0 + " of " + exception);
        }
    }

    /**
     * Allocates the outer per-level tables with one slot per level code, opens the 3D level
     * archive into dis and skips two header ints.
     */
    private static int openLevels() throws IOException {
        level_object_x = new int[Engine.levelCodes.length][];
        level_object_y = new int[Engine.levelCodes.length][];
        level_object_z = new int[Engine.levelCodes.length][];
        level_object_roty = new int[Engine.levelCodes.length][];
        level_object_model = new int[Engine.levelCodes.length][];
        level_object_scalex = new int[Engine.levelCodes.length][];
        level_object_scaley = new int[Engine.levelCodes.length][];
        level_object_scalez = new int[Engine.levelCodes.length][];
        level_object_tex = new int[Engine.levelCodes.length][];
        level_object_polys = new int[Engine.levelCodes.length][];
        level_object_boxminx = new int[Engine.levelCodes.length][];
        level_object_boxminy = new int[Engine.levelCodes.length][];
        level_object_boxz = new int[Engine.levelCodes.length][];
        level_object_boxmaxx = new int[Engine.levelCodes.length][];
        level_object_boxmaxy = new int[Engine.levelCodes.length][];
        levelRanges = new int[Engine.levelCodes.length][][];
        is = "/XmenLev3d.cat".getClass().getResourceAsStream("/XmenLev3d.cat");
        dis = new DataInputStream(is);
        dis.readInt();
        dis.readInt();
        return Engine.levelCodes.length;
    }

    private static int getObjectCount(int levelIndex) {
        return level_object_x[levelIndex].length;
    }

    /**
     * Reads one level's block from dis and stores it under the level code. A range count and sizes
     * come first and become back-to-back half-open ranges: sizes 3, 5, 2 give [0, 3), [3, 8), [8,
     * 10) and 10 objects. Each object then holds 15 ints: model hash, position, rotation, scale,
     * texture, polygon count and culling box.
     */
    private static void loadLevelObjects(int index) throws IOException {
        byte code;
        String name;
        if ((code = Engine.levelCodes[index]) < 10) {
            name = "lev0" + code;
        } else {
            name = "lev" + code;
        }
        dis.readInt();
        dis.readInt();
        int rangeCount = dis.readInt();
        levelRanges[code] = new int[rangeCount][2];
        int total = 0;
        for (int i = 0; i < rangeCount; i++) {
            int size = dis.readInt();
            levelRanges[code][i][0] = total;
            levelRanges[code][i][1] = total + size;
            total += size;
        }
        int count = total;
        level_object_x[code] = new int[count];
        level_object_y[code] = new int[count];
        level_object_z[code] = new int[count];
        level_object_roty[code] = new int[count];
        level_object_model[code] = new int[count];
        level_object_scalex[code] = new int[count];
        level_object_scaley[code] = new int[count];
        level_object_scalez[code] = new int[count];
        level_object_tex[code] = new int[count];
        level_object_polys[code] = new int[count];
        level_object_boxminx[code] = new int[count];
        level_object_boxminy[code] = new int[count];
        level_object_boxz[code] = new int[count];
        level_object_boxmaxx[code] = new int[count];
        level_object_boxmaxy[code] = new int[count];
        for (int j = 0; j < count; j++) {
            int modelHash = dis.readInt();
            level_object_x[code][j] = dis.readInt();
            level_object_y[code][j] = dis.readInt();
            // Z and the Y rotation are stored negated.
            level_object_z[code][j] = -dis.readInt();
            level_object_roty[code][j] = -dis.readInt();
            level_object_scalex[code][j] = dis.readInt();
            level_object_scaley[code][j] = dis.readInt();
            level_object_scalez[code][j] = dis.readInt();
            level_object_tex[code][j] = dis.readInt();
            level_object_polys[code][j] = dis.readInt();
            level_object_boxminx[code][j] = dis.readInt();
            level_object_boxminy[code][j] = dis.readInt();
            level_object_boxz[code][j] = dis.readInt();
            level_object_boxmaxx[code][j] = dis.readInt();
            level_object_boxmaxy[code][j] = dis.readInt();
            // The model hash is looked up in modelHashCodes, and setting p past the end stops at
            // the first match. An unmatched hash is logged and stored as -1, which renderRange
            // skips.
            boolean foundModel = false;
            for (int p = 0; p < fileNames.length; p++) {
                if (modelHashCodes[p] == modelHash) {
                    level_object_model[code][j] = p;
                    p = fileNames.length + 1;
                    foundModel = true;
                }
            }
            if (!foundModel) {
                logError("missing model from level " + code + " hash code:" + modelHash + " 0x"
                        + Integer.toHexString(modelHash));
                level_object_model[code][j] = -1;
            }
        }
    }

    /**
     * Both log and logError print to standard output.
     */
    static void log(String s) {
        System.out.println(s);
    }

    static void logError(String s) {
        System.out.println(s);
    }
}

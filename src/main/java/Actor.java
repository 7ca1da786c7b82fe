import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;

/**
 * One object of a level: a level actor, the player, a shot, a piece of debris, a pedestrian or one
 * of the fixed slots. Positions and velocities are 10-bit fixed point like the rest of the game.
 * States: 1 shown and active, 0 hidden, 3 waiting for its stamp, -1 dead.
 */
public final class Actor {
    /**
     * Command word the flat shapes are drawn with, as for the particles.
     */
    static final int SHAPE_COMMAND = 50332704;
    static int selectedId = -1;
    static boolean selectedFlag;
    static int selectedIndex = -1;
    static Actor selectedTarget;
    /**
     * A quake starts at this strength and loses 1/8 per frame: 8192, 7168, 6272.
     */
    static int shakeStrength = 8192;
    int kind;
    int state;
    int posX;
    int posY;
    int velX;
    int velY;
    int height;
    int frame;
    int frameSpeed;
    int group;
    long stamp;
    /**
     * [0] debris size, [1] turn, [2] facing (1 is left), [3] bit 0 shows an actor whose parts[0]
     * is -2.
     */
    byte[] params;
    /**
     * The level record's fields after kind and position: [0] -2 hides the actor, [1] group bits.
     */
    int[] parts;
    /**
     * left, bottom, right, top, relative to the position.
     */
    int[] bounds;
    CharacterModel model;
    Figure figure;
    ActionTable motion;
    private int startX;
    private int startY;

    Actor(Dungeon canvas) {
    }

    /**
     * Gives a kind its figure and motion. Level kinds 10..27 use figures 1..18 and other level
     * kinds the figure 17; the fixed kinds 90..95 and 97 use figures 19..25, 90 being the force
     * field shield; kind 96 is the marker, which only has bounds. Level actors start shown unless
     * group bit 16 keeps them hidden until a shot reveals them; the fixed kinds start hidden.
     */
    void init() {
        if (params == null) {
            params = new byte[4];
        }
        if (parts == null) {
            parts = new int[3];
        } else {
            group = parts[1];
        }
        if (kind == 96) {
            setBounds(-30720, -30720, 30720, 30720);
        } else {
            int index = kind >= 90 ? (kind == 97 ? 25 : kind - 71) : (kind < 28 ? kind - 9 : 17);
            figure = GameLevel.getFigure(index);
            motion = GameLevel.motions[index];
        }
        state = kind >= 90 || (group & 16) != 0 ? 0 : 1;
        startX = posX;
        startY = posY;
    }

    void setBounds(int left, int bottom, int right, int top) {
        bounds = new int[]{left, bottom, right, top};
    }

    /**
     * Makes a new player active, standing still and facing right.
     */
    void setup() {
        state = 1;
        params[2] = 0;
        stamp = Dungeon.time;
        stopMoving();
        setKind(kind);
    }

    /**
     * Sets the player's kind and starts that character's first action.
     */
    void setKind(int newKind) {
        kind = newKind;
        model.selectAction(0, true);
    }

    void stopMoving() {
        velX = 0;
        velY = 0;
    }

    boolean isActive() {
        return state == 1;
    }

    void deactivate() {
        state = 0;
    }

    /**
     * Puts the actor back where and as it started.
     */
    void respawn() {
        posX = startX;
        posY = startY;
        stopMoving();
        frame = 0;
        state = 1;
    }

    /**
     * One update of an active actor: it is counted and moves by its velocity.
     */
    void activate() {
        if (isActive()) {
            GameLevel.actorCounter++;
            posX += velX;
            posY += velY;
        }
    }

    static boolean hasFlags(Actor actor, int actorState, int groupBits) {
        return actor != null && actor.state == actorState && (actor.group & groupBits) != 0;
    }

    /**
     * True when this shot's position lies within the target's bounds.
     */
    boolean hitBy(Actor target) {
        return posX >= target.posX + target.bounds[0] && posX <= target.posX + target.bounds[2]
                && posY >= target.posY + target.bounds[1] && posY <= target.posY + target.bounds[3];
    }

    /**
     * A shootable actor hit by a shot dies and counts as a kill; the shot stops.
     */
    boolean bumps(Actor shot) {
        state = -1;
        stamp = Dungeon.time;
        GameLevel.kills++;
        return true;
    }

    /**
     * Draws a live shot (slot n; the player's shots 0..2 as flashes, the others as a triangle) or
     * a piece of debris, which grows with params[0].
     */
    void update(int n) {
        if (params != null) {
            GameLevel.drawPrimitive(posX, posY, params[0], 0xffa040, 18, SHAPE_COMMAND);
        } else {
            GameLevel.drawPrimitive(posX, posY, 4, 0xffff60, n < 3 ? n : 17, SHAPE_COMMAND);
        }
    }
}

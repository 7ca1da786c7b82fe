/*
 * Plays whole game flows through the emulator by key events and checks GameLevel, Dungeon and
 * BSMenu state along the way. start, play and fireUntil get a fresh game running, menuOpen and
 * back switch between the level and the in-game menu, and lose ends any game at the main menu so
 * the next test can begin there. Each test begins with start or a main-menu choice and finishes
 * with lose or a wait for the main menu. saved reads the stored level that the Continue item
 * resumes.
 */
import com.jalderia.bsmenu2midp2.sony.BSMenu;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The game jobs, each played from GoldenWarrior3D's start by key events. What the files hold no
 * logic for (a timer, a won or lost level) is set in GameLevel's own fields while the game waits in
 * its in-game menu, where no game update runs.
 */
public class GameJobsTest {
    /**
     * A new game at the difficulty as found, through the intro, until the level runs.
     */
    static void start() {
        // Item 15 of the menu's words starts a game; the second FIRE takes whatever choice the
        // next screen shows.
        Emulator.choose(Emulator.mainMenu().words[15]);
        Emulator.press(Emulator.FIRE);
        play();
    }

    /**
     * Pages through the cutscene and waits until the level it leads to runs past its intro.
     */
    static void play() {
        // Canvas type 2 is the game screen, and the cutscene is over once cutsceneLevel is back to
        // -1.
        fireUntil("the cutscene's end", () -> GameLevel.cutsceneLevel == -1 && Emulator.canvas.type == 2);
        // levelLoaded alone is not enough: the player must exist and the level's intro must have
        // ended before a test can touch the level.
        Emulator.waitFor("the level to run",
                () -> GameLevel.levelLoaded && GameLevel.player != null && !GameLevel.introActive);
    }

    /**
     * Presses FIRE in the game, once the last press was taken, until the condition holds.
     */
    static void fireUntil(String what, Emulator.Condition condition) {
        Emulator.waitFor(what, () -> {
            // A press is sent only on the game screen and only once Dungeon.keysPressed shows the
            // previous one consumed, so presses neither pile up nor land on a menu; the condition
            // is tested again after the press.
            if (!condition.holds() && Emulator.canvas.type == 2 && Dungeon.keysPressed == 0) {
                Emulator.press(Emulator.FIRE);
            }
            return condition.holds();
        });
    }

    static boolean inMenu() {
        // Canvas type 9 shows a menu, and currentDisplayable tells the in-game menu apart from the
        // main one.
        return Emulator.canvas.type == 9 && Emulator.menu.currentDisplayable == BSMenu.IN_GAME_MENU;
    }

    static void menuOpen() {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the in-game menu", GameJobsTest::inMenu);
    }

    static void back() {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the game", () -> Emulator.canvas.type == 2);
    }

    /**
     * Loses the game with no score (the lost cutscene) and goes back to the main menu.
     */
    static void lose() {
        if (!inMenu()) {
            menuOpen();
        }
        // A zero score keeps the game out of the top score table, so it ends at the main menu and
        // not in the name entry.
        GameLevel.score = 0;
        // Type 4 at level 1 is the lost cutscene; it is started while the in-game menu is up, then
        // back returns to the game so FIRE can page through it.
        GameLevel.cutsceneLevel = 1;
        GameLevel.cutsceneType = 4;
        GameLevel.startCutscene();
        back();
        // Leaving canvas type 2 marks the end of the game.
        fireUntil("the end of the game", () -> Emulator.canvas.type != 2);
        Emulator.mainMenu();
    }

    /**
     * The level held in store "s", or -1 without one.
     */
    static int saved() {
        try {
            // Opening with false throws when store s does not exist, and the catch turns that, or
            // a missing record, into -1; the level is the first byte of record 1.
            RecordStore store = RecordStore.openRecordStore("s", false);
            int level = store.getRecord(1)[0];
            store.closeRecordStore();
            return level;
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void newGamePagesTheIntroLoadsTheLevelAndTheCameraFollowsThePlayerDown() {
        Emulator.choose(Emulator.mainMenu().words[15]);
        Emulator.press(Emulator.FIRE);
        // Cutscene level 1 on the game screen is the first level's intro.
        Emulator.waitFor("the intro", () -> Emulator.canvas.type == 2 && GameLevel.cutsceneLevel == 1);
        assertEquals(Dungeon.langT[100], GameLevel.bubbleText);
        assertNull(GameLevel.captionText);
        fireUntil("the second page", () -> GameLevel.captionText != null);
        assertEquals(Dungeon.langT[101], GameLevel.captionText);
        assertNull(GameLevel.bubbleText);
        assertEquals(1, GameLevel.speakerSide);
        // The loading bar is caught while levelLoaded is still false and spriteLoadProgress has
        // passed 1.
        fireUntil("GameLevel's loading bar", () -> !GameLevel.levelLoaded && GameLevel.spriteLoadProgress > 1);
        Emulator.waitFor("the level", () -> GameLevel.levelLoaded);
        Actor player = GameLevel.player;
        // The player starts above the floor and falls to posY 0; positions are in 1024ths of a
        // unit.
        assertTrue(player.posY > 0);
        Emulator.waitFor("the player on lev_01's floor", () -> player.posY == 0 && !GameLevel.introActive);
        // 102400 is 100 units and 204800 is 200, so the camera stays within 100 units of the
        // player across and settles 200 units above it, to within one unit.
        Emulator.waitFor("the camera to follow", () -> Math.abs(GameLevel.cameraX - player.posX) < 102400
                && Math.abs(GameLevel.cameraY - player.posY - 204800) < 1024);
        assertEquals(Dungeon.langT[20], Dungeon.rightLabel);
        lose();
    }

    @Test
    public void inGameMenuPausesResumesShowsInstructionsAndQuitsToContinue() throws Exception {
        start();
        BSMenu menu = Emulator.menu;
        menuOpen();
        Emulator.choose(menu.words[12]);
        Emulator.waitFor("the paused game", () -> Emulator.canvas.type == 2 && Emulator.canvas.paused);
        assertEquals(menu.words[22], menu.inGameMenuStrings[0]);
        // tickCount staying equal across 200 ms shows that no update runs while paused.
        int ticks = GameLevel.tickCount;
        Emulator.pause(200);
        assertEquals(ticks, GameLevel.tickCount);
        menuOpen();
        Emulator.choose(menu.words[22]);
        // More than ten new ticks show updates running again, after which the first item is back
        // to words[12].
        Emulator.waitFor("the game to run again", () -> Emulator.canvas.type == 2 && GameLevel.tickCount > ticks + 10);
        assertEquals(menu.words[12], menu.inGameMenuStrings[0]);
        menuOpen();
        Emulator.choose(menu.words[6]);
        Emulator.waitFor("the instructions", () -> Emulator.canvas.type == 10);
        // SOFT_RIGHT leaves the instructions, canvas type 10, for the in-game menu, not for the
        // game.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the in-game menu", GameJobsTest::inMenu);
        back();
        menuOpen();
        Emulator.choose(menu.words[20]);
        Emulator.mainMenu();
        // Quitting saves the level and puts words[1] at the top of the main menu.
        assertEquals(menu.words[1], ((String[]) ((Object[]) Emulator.canvas.contents)[1])[0]);
        assertEquals(1, saved());
        // The store and the menu item are removed by hand so later tests start with no saved game
        // and no Continue item.
        RecordStore.deleteRecordStore("s");
        menu.mainMenuStrings = menu.removeString(menu.mainMenuStrings, menu.words[1]);
        // the credits and back build the main menu anew
        Emulator.choose(menu.words[2]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.mainMenu();
    }

    @Test
    public void continueLoadsTheLevelSavedOnQuitting() {
        start();
        menuOpen();
        // The level set before quitting is the one written to store s.
        GameLevel.level = 2;
        Emulator.choose(Emulator.menu.words[20]);
        // words[1], at the top of the menu after quitting, resumes the saved game.
        Emulator.choose(Emulator.mainMenu().words[1]);
        Emulator.waitFor("the saved level", () -> Emulator.canvas.type == 2 && GameLevel.levelLoaded
                && GameLevel.player != null);
        assertEquals(2, GameLevel.level);
        // lev_02's player
        assertEquals(2, GameLevel.player.kind);
        lose();
    }

    @Test
    public void aTimeOutReplaysTheLevelAndAWonLevelLeadsToTheNext() {
        start();
        menuOpen();
        // 200 ms on the clock runs out soon after the game is back; expiry shows text 182 and
        // reloads level 1 under progress bar type 5.
        GameLevel.timerActive = true;
        GameLevel.timeLeft = 200;
        back();
        Emulator.waitFor("text 182", () -> GameLevel.showMessage && GameLevel.messageIndex == 182);
        Emulator.waitFor("the level again", () -> Emulator.menu.progressBarType == 5 && GameLevel.levelLoaded
                && GameLevel.player != null && !GameLevel.introActive);
        assertEquals(1, GameLevel.level);
        menuOpen();
        // Pending action 1 ends the level as won at the game's next update.
        GameLevel.setPendingAction(1);
        back();
        Emulator.waitFor("the won cutscene", () -> GameLevel.cutsceneType == 1
                && Dungeon.langT[102].equals(GameLevel.bubbleText));
        // FIRE pages through the won cutscene until the intro of level 2 starts.
        fireUntil("the next level's intro", () -> GameLevel.cutsceneLevel == 2);
        play();
        assertEquals(2, GameLevel.level);
        assertEquals(2, GameLevel.player.kind);
        lose();
    }

    @Test
    public void theGameEndsInTheNameEntryWhenTheScoreEntersTheTableElseInTheMainMenu() throws Exception {
        start();
        BSMenu menu = Emulator.menu;
        // Copies are kept so the real table can be put back after the name entry writes into it.
        int[] scores = menu.topScores.clone();
        String[] names = menu.topScoreNames.clone();
        menuOpen();
        // store "s" and Continue, as leaving a game leaves them
        RecordStore store = RecordStore.openRecordStore("s", true);
        store.addRecord(new byte[]{2}, 0, 1);
        store.closeRecordStore();
        menu.mainMenuStrings = menu.insertString(menu.mainMenuStrings, menu.words[1], 0);
        // At level 2 a won level leads to cutscene type 3, and a score 500 above the current top
        // enters the table in first place.
        GameLevel.level = 2;
        GameLevel.score = scores[0] + 500;
        GameLevel.setPendingAction(1);
        back();
        fireUntil("the won cutscene", () -> GameLevel.cutsceneType == 3);
        fireUntil("the name entry", () -> Emulator.canvas.type == 11);
        // three letters, then OK
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.FIRE);
        }
        // Canvas type 3 shows the table with the new entry.
        Emulator.waitFor("the new top score", () -> Emulator.canvas.type == 3);
        Emulator.press(Emulator.FIRE);
        Emulator.mainMenu();
        assertEquals(scores[0] + 500, menu.topScores[0]);
        assertEquals("AAA", menu.topScoreNames[0]);
        // Ending the game this way removes the Continue item and store s that were set up above.
        assertEquals(-1, menu.stringIndex(menu.mainMenuStrings, menu.words[1]));
        assertEquals(-1, saved());
        menu.topScores = scores;
        menu.topScoreNames = names;
        Emulator.choose(menu.words[15]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the intro", () -> Emulator.canvas.type == 2 && GameLevel.cutsceneLevel == 1);
        lose();
        // assertSame shows that the zero-score game left the table array untouched.
        assertSame(scores, menu.topScores);
        assertEquals(scores[0], menu.topScores[0]);
    }
}

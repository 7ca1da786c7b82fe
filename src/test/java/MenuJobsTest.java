/*
 * Drives the canvas's menu screens by pressing keys through Emulator and checks what each screen
 * holds in canvas.contents. contents is an Object array whose slots the helpers pick apart: slot 1
 * is the item array, slot 2 the selection cell or text, slot 3 the command rows, and slot 4 the
 * item widths or scroll state. @Before fetches the shared menu and canvas at the main menu, and
 * @After waits for the main menu again, so each test must leave whatever screen it opened. Tests
 * that change shared scores or the static transition type put them back in finally blocks.
 */
import com.jalderia.bsmenu2midp2.sony.BSCanvas;
import com.jalderia.bsmenu2midp2.sony.BSMenu;

import java.util.function.IntSupplier;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The menu jobs of the canvas (start, menus, toggles, top scores, instructions, credits, language,
 * name entry, transitions), each driven by keys from the main menu of the running GoldenWarrior3D.
 */
public class MenuJobsTest {
    private BSMenu menu;
    private BSCanvas canvas;

    @Before
    public void atMainMenu() {
        menu = Emulator.mainMenu();
        canvas = menu.canvas;
    }

    @After
    public void backAtMainMenu() {
        // Waiting here keeps the next test from starting before the main menu is back.
        mainMenuShown();
    }

    /**
     * The result depends on which screen type is showing at the time of the call, since each type
     * fills the slots differently.
     */
    private Object shown(int i) {
        return ((Object[]) canvas.contents)[i];
    }

    /**
     * The selected index is element 0 of the int array in slot 2 of a menu screen.
     */
    private int selected() {
        return ((int[]) shown(2))[0];
    }

    /**
     * Text of command row i in slot 3; the tests read rows 0 and 1 and expect each row to start
     * with a String.
     */
    private String positiveLabel(int i) {
        return (String) ((Object[][]) shown(3))[i][0];
    }

    private void shows(int type) {
        Emulator.waitFor("screen type " + type, () -> canvas.type == type);
    }

    /**
     * Slot 1 is checked as well as type 9 because the type alone does not tell the main menu from
     * other item lists, such as the difficulty list.
     */
    private void mainMenuShown() {
        Emulator.waitFor("the main menu items", () -> canvas.type == 9 && shown(1) == menu.mainMenuStrings);
        Emulator.mainMenu();
    }

    /**
     * Gives 0, 1 or 2, the number of the two menus (main and in-game) that contain label. The
     * toggle test sums two labels, so a total of 4 means both labels are in both menus and 0 means
     * neither is.
     */
    private int labels(String label) {
        return (menu.stringIndex(menu.mainMenuStrings, label) >= 0 ? 1 : 0) + (menu.stringIndex(menu.inGameMenuStrings, label) >= 0 ? 1 : 0);
    }

    @Test
    public void startRunsTheLoadThenTheTitleFramesThenTheMainMenu() {
        // What BSMenu's constructor asks for, handed to the canvas loop as commandAction does
        menu.progressBarType = 8;
        // The load goes through the progress bar first, with the frame shower queued to follow it.
        menu.progressBarNextDisplayable = BSMenu.FRAME_SHOWER;
        menu.nextDisplayable = BSMenu.PROGRESS_BAR;
        canvas.threadRunning = false;
        shows(1);
        assertNull("the frames the load built were taken", menu.titleScreens);
        assertEquals(2, ((Image[][]) shown(0)).length);
        int[] t = (int[]) shown(2);
        long start = System.currentTimeMillis();
        // t is the live array from slot 2, so the lambda sees it advance; the check on elapsed
        // time means the first title frame stays up for over two seconds.
        Emulator.waitFor("the second title screen", () -> t[0] == 1);
        assertTrue(System.currentTimeMillis() - start > 2000);
        Emulator.press(Emulator.FIRE);
        mainMenuShown();
        assertEquals(0, selected());
        assertEquals("New game", menu.mainMenuStrings[0]);
    }

    @Test
    public void menuSelectionMovesWrapsAndChooses() {
        // UP from item 0 wraps to the last item, and DOWN from the last item wraps back to 0.
        Emulator.press(Emulator.UP);
        assertEquals(menu.mainMenuStrings.length - 1, selected());
        Emulator.press(Emulator.DOWN);
        assertEquals(0, selected());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        assertEquals("a vertical menu moves by up and down only", 1, selected());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SOFT_LEFT);
        assertSame(menu.difficultyMenuStrings, shown(1));
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void newGameOffersTheDifficultiesAndGoesBack() {
        // The difficulty list opens with the current difficulty selected. Leaving by SOFT_RIGHT
        // must keep that difficulty even after DOWN moved the selection.
        int difficulty = menu.difficulty;
        Emulator.choose(menu.words[15]);
        assertSame(menu.difficultyMenuStrings, shown(1));
        assertEquals(difficulty, selected());
        assertEquals(menu.words[38], positiveLabel(0));
        assertEquals(menu.words[0], positiveLabel(1));
        Emulator.press(Emulator.DOWN);
        // The modulo covers the wrap: from the last of three items, (2 + 1) % 3 = 0.
        assertEquals((difficulty + 1) % menu.difficultyMenuStrings.length, selected());
        Emulator.press(Emulator.SOFT_RIGHT);
        assertSame(menu.mainMenuStrings, shown(1));
        assertEquals(difficulty, menu.difficulty);
    }

    @Test
    public void soundAndVibrationTogglesSwapTheirLabels() {
        // words[26]/[27] and [33]/[34] are the two labels of each toggle, picked by the current
        // state, so the test works whichever way the settings start. Choosing the swapped labels
        // at the end restores both settings.
        boolean sound = canvas.soundOn, vibrate = canvas.vibrateOn;
        String soundLabel = menu.words[sound ? 26 : 27], vibrateLabel = menu.words[vibrate ? 33 : 34];
        String soundOther = menu.words[sound ? 27 : 26], vibrateOther = menu.words[vibrate ? 34 : 33];
        // The index is taken before the toggle so the relabel can be checked in place at the same
        // position.
        int i = menu.stringIndex(menu.mainMenuStrings, soundLabel);
        Emulator.choose(soundLabel);
        Emulator.choose(vibrateLabel);
        assertEquals(!sound, canvas.soundOn);
        assertEquals(!vibrate, canvas.vibrateOn);
        assertEquals(soundOther, ((String[]) shown(1))[i]);
        // Index 1 of an item's slot 4 entry must match the new label's bsfStringWidth, so the
        // widths follow a relabel.
        assertEquals(canvas.bsfStringWidth(soundOther), ((int[][]) shown(4))[i][1]);
        assertEquals(4, labels(soundOther) + labels(vibrateOther));
        assertEquals(0, labels(soundLabel) + labels(vibrateLabel));
        Emulator.choose(soundOther);
        Emulator.choose(vibrateOther);
        assertEquals(sound, canvas.soundOn);
        assertEquals(vibrate, canvas.vibrateOn);
        assertEquals(4, labels(soundLabel) + labels(vibrateLabel));
    }

    @Test
    public void topScoresShowTheTableAndGoBack() {
        // A change in topScoreNewEntryLocationFrame is taken as proof that the table has been
        // painted at least once.
        Emulator.choose(menu.words[31]);
        shows(3);
        assertEquals(menu.words[31], shown(1));
        int frame = menu.topScoreNewEntryLocationFrame;
        Emulator.waitFor("the table painted", () -> menu.topScoreNewEntryLocationFrame != frame);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    /**
     * Slot 2 is compared by identity with the page's array, and only on type 10.
     */
    private void page(int p) {
        Emulator.waitFor("instructions page " + p, () -> canvas.type == 10 && shown(2) == menu.instructionsFormStrings[p]);
    }

    @Test
    public void instructionsPageOnAndBackAndScroll() {
        // Opening, leaving and reopening the instructions checks that a reopen starts again at
        // page 0.
        Emulator.choose(menu.words[6]);
        page(0);
        Emulator.press(Emulator.SOFT_RIGHT);
        mainMenuShown();
        Emulator.choose(menu.words[6]);
        page(0);
        assertEquals(menu.words[8], positiveLabel(1));
        // f is the live scroll state: f[0] is the offset in pixels and f[1] the text height. end
        // is the largest offset, the text height less the screen height minus two font rows; for
        // example, a text of 600, a screen of 320 and a row of 20 give end = 600 - 280 = 320.
        int[] f = (int[]) shown(4);
        int row = menu.bsfClosestFont.getHeight(), end = f[1] - (canvas.getHeight() - 2 * row);
        assertTrue("page 1 is longer than the screen", end > row);
        // UP at offset 0 stays at 0, and each DOWN adds one row.
        Emulator.press(Emulator.UP);
        assertEquals(0, f[0]);
        Emulator.press(Emulator.DOWN);
        assertEquals(row, f[0]);
        // One more press than reaching end needs, so the check shows the offset stops at end; with
        // end 320 and row 20, the first DOWN plus 17 more presses would make 360 without the stop.
        for (int i = 0; i <= end / row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(end, f[0]);
        // UP from end moves back by a full row, so the offset is held at end itself and not at a
        // multiple of the row.
        Emulator.press(Emulator.UP);
        assertEquals(end - row, f[0]);
        // FIRE moves to the next page and SOFT_RIGHT moves back one page.
        Emulator.press(Emulator.FIRE);
        page(1);
        Emulator.press(Emulator.SOFT_RIGHT);
        page(0);
        // On the last page, row 1 reads words[10] instead of words[8], and FIRE there must lead
        // back to the main menu for @After.
        int last = menu.instructionsFormStrings.length - 1;
        for (int p = 1; p <= last; p++) {
            Emulator.press(Emulator.FIRE);
            page(p);
        }
        assertEquals(menu.words[10], positiveLabel(1));
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void creditsShowAndGoBack() {
        // Credits reuse the type 10 text screen. Their text fits on the screen, so DOWN leaves the
        // offset at 0, and only SOFT_RIGHT leaves the screen.
        Emulator.choose(menu.words[2]);
        shows(10);
        assertEquals(menu.words[2], shown(1));
        assertEquals(menu.creditsString, shown(2));
        Emulator.press(Emulator.DOWN);
        assertEquals("a short text does not scroll", 0, ((int[]) shown(4))[0]);
        Emulator.press(Emulator.FIRE);
        assertEquals("FIRE does not take the negative command", 10, canvas.type);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void languageMenuReloadsTheWords() {
        // Choosing the language already in use returns with the words unchanged. Choosing the
        // other one reloads the words and writes 13 to progressBarType, which is reset to 0 first
        // so the test can see that write. The test treats the two languages as 0 and 1.
        int found = menu.language;
        String word15 = menu.words[15];
        Emulator.choose(menu.words[39]);
        assertEquals(found, selected());
        Emulator.press(Emulator.FIRE);
        mainMenuShown();
        assertEquals("the language in use goes straight back", word15, menu.words[15]);
        menu.progressBarType = 0;
        Emulator.choose(menu.words[39]);
        Emulator.choose(menu.languageMenuStrings[1 - found]);
        Emulator.waitFor("the other words", () -> !word15.equals(menu.words[15]));
        mainMenuShown();
        assertEquals(13, menu.progressBarType);
        // After a reload, the first main menu item is rebuilt from the new words[15].
        assertEquals(menu.words[15], menu.mainMenuStrings[0]);
        Emulator.choose(menu.words[39]);
        Emulator.choose(menu.languageMenuStrings[found]);
        Emulator.waitFor("the words back", () -> word15.equals(menu.words[15]));
        mainMenuShown();
    }

    @Test
    public void nameEntryAfterTheGameEndsEntersTheTable() {
        // Copies are taken before the game ends so the finally block can restore the shared table;
        // canvas.score is reset there as well.
        int[] scores = menu.topScores.clone();
        String[] names = menu.topScoreNames.clone();
        try {
            // One more than the best score, so the new entry must take location 0 and push the old
            // first entry to 1.
            canvas.score = scores[0] + 1;
            menu.commandAction(canvas.GAME_ENDED, canvas);
            shows(11);
            assertEquals(0, menu.topScoreNewEntryLocation);
            // LEFT from the first letter wraps to the last one in textEntryChars. Three RIGHTs
            // then land on index 2 (last, 0, 1, 2), and three FIREs enter that letter three times.
            Emulator.press(Emulator.LEFT);
            assertEquals(menu.textEntryChars.length - 1, menu.textEntrySelectedLetter);
            for (int i = 0; i < 3; i++) {
                Emulator.press(Emulator.RIGHT);
            }
            for (int i = 0; i < 3; i++) {
                Emulator.press(Emulator.FIRE);
            }
            assertEquals("CCC", shown(2));
            // With three letters, row 0 reads words[41]. SOFT_RIGHT deletes a letter and brings
            // back words[38]; then RIGHT moves to the next letter, FIRE adds it and the second
            // FIRE confirms CCD.
            assertEquals(menu.words[41], positiveLabel(0));
            Emulator.press(Emulator.SOFT_RIGHT);
            assertEquals("CC", shown(2));
            assertEquals(menu.words[38], positiveLabel(0));
            Emulator.press(Emulator.RIGHT);
            Emulator.press(Emulator.FIRE);
            Emulator.press(Emulator.FIRE);
            shows(3);
            assertEquals(canvas.score, menu.topScores[0]);
            assertEquals("CCD", menu.topScoreNames[0]);
            assertEquals(scores[0], menu.topScores[1]);
            assertEquals(names[0], menu.topScoreNames[1]);
            // Two frame changes are awaited, so the new entry has been repainted more than once.
            for (int blink = 0; blink < 2; blink++) {
                int frame = menu.topScoreNewEntryLocationFrame;
                Emulator.waitFor("the new entry blinking", () -> menu.topScoreNewEntryLocationFrame != frame);
            }
            Emulator.press(Emulator.FIRE);
            mainMenuShown();
            assertEquals(-1, menu.topScoreNewEntryLocation);
        } finally {
            // The values are copied back into the same arrays rather than assigning the clones, so
            // anything holding those array references sees them restored.
            System.arraycopy(scores, 0, menu.topScores, 0, scores.length);
            System.arraycopy(names, 0, menu.topScoreNames, 0, names.length);
            canvas.score = 0;
        }
    }

    @Test
    public void transitionsBringTheNextScreenIn() {
        // For each transition, the supplier reads its progress and ends holds its finished value:
        // the shift is read as -xOffSet ending at 0, and the fades as amounts ending at 255.
        int[] types = {BSMenu.TRANSITION_SHIFT, BSMenu.TRANSITION_FADE, BSMenu.TRANSITION_CROSSFADE};
        IntSupplier[] fields = {() -> -canvas.xOffSet, () -> canvas.fadeAmount, () -> canvas.crossFadeAmount};
        int[] ends = {0, 255, 255};
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        try {
            for (int i = 0; i < 3; i++) {
                // Waiting for zero offsets keeps a shift left over from the previous round from
                // counting for this one.
                Emulator.waitFor("the main menu settled", () -> canvas.xOffSet == 0 && canvas.yOffSet == 0);
                BSMenu.transitionType = types[i];
                // Moves to the credits item, whose type 10 screen is the one the transition brings
                // in.
                while (!menu.words[2].equals(menu.mainMenuStrings[selected()])) {
                    Emulator.press(Emulator.DOWN);
                }
                // Pressed without Emulator.press's pause, so the first frames are seen
                display.keyPressed(Emulator.FIRE);
                display.keyReleased(Emulator.FIRE);
                IntSupplier field = fields[i];
                int end = ends[i];
                // seen[0] keeps the lowest progress value seen on the credits screen and seen[1]
                // the largest xOffSet + yOffSet. The wait ends only after the value was below its
                // end and then reached it, so a screen that appears already finished does not
                // pass.
                int[] seen = {end, 0};
                Emulator.waitFor("the credits coming in by transition " + types[i], () -> {
                    if (canvas.type == 10) {
                        seen[0] = Math.min(seen[0], field.getAsInt());
                        seen[1] = Math.max(seen[1], canvas.xOffSet + canvas.yOffSet);
                    }
                    return canvas.type == 10 && seen[0] < end && field.getAsInt() == end;
                });
                // Only the shift may move the screen; for both fades seen[1] must stay 0.
                assertEquals("shifted", i == 0, seen[1] > 0);
                Emulator.press(Emulator.SOFT_RIGHT);
                mainMenuShown();
            }
        } finally {
            // The transition type is static and outlives this test, so it is put back to shift.
            BSMenu.transitionType = BSMenu.TRANSITION_SHIFT;
        }
    }
}

/*
 * Sets language, sound, difficulty and the first top score entry to values other than the current
 * ones, then chooses the exit item. The test waits until record store d holds one record, spoils
 * the in-memory fields and calls loadMIDLet, so each value can only come back by being read from
 * the store.
 */
import com.jalderia.bsmenu2midp2.sony.BSCanvas;
import com.jalderia.bsmenu2midp2.sony.BSMenu;

import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Exit saves the settings and scores in record store "d", and the next start reads them back. Exit
 * destroys the MIDlet, so this class must sort after every other test class.
 */
public class SettingsSavedOnExitTest {
    @Test
    public void exitSavesTheSettingsAndScoresTheNextStartReads() {
        BSMenu menu = Emulator.mainMenu();
        BSCanvas canvas = menu.canvas;
        // Settings other than those a start without the record gives
        int language = 1 - menu.language;
        Emulator.choose(menu.words[39]);
        Emulator.choose(menu.languageMenuStrings[language]);
        // Choosing a language reloads the words before the main menu returns, so the test waits
        // for both.
        Emulator.waitFor("the other language", () -> menu.language == language && canvas.type == 9
                && ((Object[]) canvas.contents)[1] == menu.mainMenuStrings);
        Emulator.mainMenu();
        // Only sound is flipped; vibrate stays as it is and is still checked after the reload.
        boolean sound = !canvas.soundOn, vibrate = canvas.vibrateOn;
        Emulator.choose(menu.words[sound ? 27 : 26]);
        menu.difficulty = 2;
        menu.topScores[0] = 4321;
        menu.topScoreNames[0] = "XYZ";
        int[] scores = menu.topScores.clone();
        String[] names = menu.topScoreNames.clone();
        // words[21] is the exit item. The store is opened without being created, and any exception
        // counts as not written yet.
        Emulator.choose(menu.words[21]);
        Emulator.waitFor("record d", () -> {
            try {
                RecordStore store = RecordStore.openRecordStore("d", false);
                int records = store.getNumRecords();
                store.closeRecordStore();
                return records == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // Wrong values and a null topScores let the asserts pass only if loadMIDLet restores them.
        menu.language = 1 - language;
        menu.difficulty = 0;
        menu.topScores = null;
        menu.loadMIDLet(new Gauge("", false, 100, 0));
        assertEquals(language, menu.language);
        assertEquals(2, menu.difficulty);
        assertEquals(sound, canvas.soundOn);
        assertEquals(vibrate, canvas.vibrateOn);
        assertArrayEquals(scores, menu.topScores);
        assertArrayEquals(names, menu.topScoreNames);
        // The sound item must carry the label for the saved state, at an index above 0.
        assertTrue(menu.stringIndex(menu.mainMenuStrings, menu.words[sound ? 26 : 27]) > 0);
    }
}

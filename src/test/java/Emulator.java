import com.jalderia.bsmenu2midp2.sony.BSCanvas;
import com.jalderia.bsmenu2midp2.sony.BSMenu;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts GoldenWarrior3D once per test run in MicroEmulator without a display and drives it as a
 * player would, by key events. Every test starts and ends at the main menu.
 */
final class Emulator {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    static BSMenu menu;
    static BSCanvas canvas;

    /**
     * Starts the MIDlet when it is not running yet and waits until the main menu is shown.
     */
    static synchronized BSMenu mainMenu() {
        if (menu == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GoldenWarrior3D"});
            waitFor("the MIDlet starts", () -> BSCanvas.bsMenu != null);
            menu = BSCanvas.bsMenu;
            canvas = menu.canvas;
            waitFor("the title frames", () -> canvas.type == 1);
            press(FIRE);
            press(FIRE);
        }
        waitFor("the main menu", () -> canvas.type == 9 && menu.currentDisplayable == BSMenu.MAIN_MENU
                && canvas.threadRunning && menu.nextDisplayable == 0);
        return menu;
    }

    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        pause(120);
    }

    /**
     * Moves the menu on screen to the item with this text and presses FIRE on it.
     */
    static void choose(String item) {
        String[] items = (String[]) ((Object[]) canvas.contents)[1];
        int target = menu.stringIndex(items, item);
        if (target < 0) {
            fail("no menu item " + item);
        }
        while (((int[]) ((Object[]) canvas.contents)[2])[0] != target) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

import com.jalderia.bsmenu2midp2.sony.BSMenu;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void startLeadsThroughTheTitleToTheMainMenu() {
        BSMenu menu = Emulator.mainMenu();
        assertEquals("New game", menu.words[15]);
    }
}

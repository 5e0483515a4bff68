import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: up and down wrap over the five languages; fire loads the chosen one's texts and opens the main menu. */
public class LanguageTest
{
    @Test
    public void choosingALanguageOpensTheMainMenuInIt() throws Exception
    {
        GameHost game = GameHost.start();
        // Up from the first language wraps to the last, index 4, and down wraps back to 0.
        game.press(GameHost.UP);
        assertEquals(4, game.get("menuCursor"));
        game.press(GameHost.DOWN);
        assertEquals(0, game.get("menuCursor"));
        // Up and then fire choose index 4, Italiano, so the Italian texts load.
        game.press(GameHost.UP, GameHost.FIRE);

        assertEquals(GameHost.MAIN_MENU, game.state());
        String[] texts = (String[]) game.get("texts");
        assertEquals("Gioca", texts[20]);
        assertEquals("Uscire dalla partita?", texts[37]);
        assertArrayEquals(new String[] { "", "Esci" }, (String[]) game.get("softKeyLabels"));
    }
}

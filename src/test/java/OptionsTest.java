/*
 * Opens options on a fresh MIDlet and walks the four entries, checking that each value wraps at
 * both ends and that the highlight in gameState[4] wraps too.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: up and down go over the four options, left and right change them, right soft goes back. */
public class OptionsTest
{
    @Test
    public void eachOptionChangesWithLeftAndRight() throws Exception
    {
        GameHost game = GameHost.start();
        game.press(GameHost.FIRE, GameHost.RIGHT, GameHost.FIRE);
        assertEquals(GameHost.OPTIONS, game.state());

        // Background: three styles
        game.press(GameHost.LEFT, GameHost.LEFT);
        assertEquals(2, game.get("tileStyle"));
        game.press(GameHost.LEFT);
        assertEquals(0, game.get("tileStyle"));
        game.press(GameHost.RIGHT);
        assertEquals(2, game.get("tileStyle"));

        // Card back: four styles
        game.press(GameHost.DOWN, GameHost.RIGHT);
        assertEquals(3, game.get("backStyle"));
        game.press(GameHost.LEFT);
        assertEquals(0, game.get("backStyle"));

        game.press(GameHost.DOWN, GameHost.LEFT);
        assertEquals(1, game.get("soundMode"));
        game.press(GameHost.RIGHT);
        assertEquals(0, game.get("soundMode"));

        game.press(GameHost.DOWN, GameHost.RIGHT);
        assertEquals(1, game.get("vibrationOff"));
        game.press(GameHost.LEFT);
        assertEquals(0, game.get("vibrationOff"));

        // Down from the fourth entry wraps to 0.
        game.press(GameHost.DOWN);
        assertEquals(0, game.ints("gameState")[4]);
        game.press(GameHost.UP);
        assertEquals(3, game.ints("gameState")[4]);

        game.press(GameHost.RIGHT_SOFT);
        assertEquals(GameHost.MAIN_MENU, game.state());
    }
}

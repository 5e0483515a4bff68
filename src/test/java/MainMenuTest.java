/*
 * Runs one fresh MIDlet through the main menu, from the language choice to the exit that writes
 * record store SF, reading the highlight from gameState[4].
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: left and right switch Play and Options, fire opens the chosen one, right soft exits and saves. */
public class MainMenuTest
{
    @Test
    public void theMainMenuOpensOptionsAndPlayAndExitSaves() throws Exception
    {
        GameHost game = GameHost.start();
        game.press(GameHost.FIRE, GameHost.RIGHT);
        assertEquals(1, game.ints("gameState")[4]);
        game.press(GameHost.RIGHT);
        assertEquals(0, game.ints("gameState")[4]);
        // Left from entry 0 wraps to entry 1, the entry whose fire opens options.
        game.press(GameHost.LEFT, GameHost.FIRE);
        assertEquals(GameHost.OPTIONS, game.state());

        game.press(GameHost.RIGHT_SOFT, GameHost.FIRE);
        assertEquals(GameHost.GAME, game.state());

        game.settle();
        // The first right soft pauses play; the second is the pause menu's Menu key.
        game.press(GameHost.RIGHT_SOFT, GameHost.RIGHT_SOFT);
        assertEquals(GameHost.MAIN_MENU, game.state());
        game.set("bestScore", 321);
        game.exit();
        assertArrayEquals(new int[] { 321, 0, 0, 0, 0 }, GameHost.savedRecord());
    }
}

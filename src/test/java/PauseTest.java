/*
 * Plays one game and opens the pause menu several times, judging each entry by canvas fields and
 * the tune last logged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 6: right soft pauses; the pause menu deals again, toggles sound and vibration, resumes and ends the game. */
public class PauseTest
{
    @Test
    public void thePauseMenuTogglesDealsResumesAndEnds() throws Exception
    {
        GameHost game = GameHost.play();
        game.press(GameHost.RIGHT_SOFT);
        assertEquals(GameHost.PAUSE, game.state());
        assertArrayEquals(new String[] { "Resume", "Menu" }, (String[]) game.get("softKeyLabels"));

        // Up from the first entry lands on the vibration entry, a second up on the sound entry.
        game.press(GameHost.UP, GameHost.LEFT);
        assertEquals(1, game.get("vibrationOff"));
        game.press(GameHost.RIGHT);
        assertEquals(0, game.get("vibrationOff"));
        game.press(GameHost.UP, GameHost.LEFT);
        assertEquals(1, game.get("soundMode"));
        // Sound off leaves the player stopped; sound on starts it again with tune 1, the play
        // tune.
        assertNotEquals(Player.STARTED, game.playerState());
        game.press(GameHost.RIGHT);
        assertEquals(0, game.get("soundMode"));
        assertEquals(1, game.tune());
        assertEquals(Player.STARTED, game.playerState());

        game.press(GameHost.LEFT_SOFT);
        assertEquals(GameHost.GAME, game.state());

        // Fire on the first entry deals again
        game.press(GameHost.RIGHT_SOFT);
        // piles is the canvas's own array, so the copy made before fire can be compared with the
        // same array after the new deal.
        int[][][] piles = game.piles();
        int[] stock = Arrays.copyOf(piles[0][0], 31);
        game.press(GameHost.FIRE);
        assertEquals(GameHost.GAME, game.state());
        assertEquals(31, game.pileSizes()[0][0]);
        assertFalse(Arrays.equals(stock, Arrays.copyOf(piles[0][0], 31)));

        game.settle();
        // Right soft pauses, and the pause menu's right soft opens the main menu, which plays tune
        // 0.
        game.press(GameHost.RIGHT_SOFT, GameHost.RIGHT_SOFT);
        assertEquals(GameHost.MAIN_MENU, game.state());
        assertEquals(0, game.tune());
    }
}

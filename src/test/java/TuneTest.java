import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 9: tune 0 in the menus and 1 in play, both looping; sound off stops the tune, sound on starts it again. */
public class TuneTest
{
    @Test
    public void menusAndPlayLoopTheirTunesAndTheSoundOptionStopsAndRestartsThem() throws Exception
    {
        GameHost game = GameHost.start();
        game.press(GameHost.FIRE);
        // Fire chooses English; the main menu plays tune 0 with loop count -1.
        assertEquals(0, game.tune());
        assertEquals(Player.STARTED, game.playerState());
        assertEquals(-1, game.loops());

        // Options, down to the sound entry, off and on again
        game.press(GameHost.RIGHT, GameHost.FIRE, GameHost.DOWN, GameHost.DOWN, GameHost.LEFT);
        // Right and fire open options, and two downs reach the sound entry; left turns sound off.
        assertNotEquals(Player.STARTED, game.playerState());
        // Turning sound on restarts the menu tune, not the play one.
        game.press(GameHost.RIGHT);
        assertEquals(0, game.tune());
        assertEquals(Player.STARTED, game.playerState());

        // Back to the main menu and into play
        game.press(GameHost.RIGHT_SOFT, GameHost.FIRE);
        assertEquals(GameHost.GAME, game.state());
        assertEquals(1, game.tune());
        assertEquals(Player.STARTED, game.playerState());
        assertEquals(-1, game.loops());
    }
}

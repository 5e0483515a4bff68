import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 8: what the exit saves is what the next start loads. */
public class SavedProgressTest
{
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void theNextStartLoadsWhatTheExitSaved() throws Exception
    {
        // With --rms file the host keeps record stores in files under the user's home folder
        System.setProperty("user.home", home.getRoot().getPath());
        // user.home is set before the first start, so record files from other runs are not loaded.
        GameHost game = GameHost.start("--rms", "file");
        game.press(GameHost.FIRE, GameHost.RIGHT, GameHost.FIRE);
        // Tile style left once, back style left twice, sound and vibration left once each.
        game.press(GameHost.LEFT, GameHost.DOWN, GameHost.LEFT, GameHost.LEFT, GameHost.DOWN, GameHost.LEFT, GameHost.DOWN, GameHost.LEFT);
        // Back to the main menu, where exit() presses right soft.
        game.press(GameHost.RIGHT_SOFT);
        game.set("bestScore", 345);
        game.exit();
        // bestScore comes first; the back style, the only 2, is fourth.
        assertArrayEquals(new int[] { 345, 1, 1, 2, 1 }, GameHost.savedRecord());

        // The second start reads the same folder.
        GameHost next = GameHost.start("--rms", "file");
        assertEquals(345, next.get("bestScore"));
        assertEquals(1, next.get("soundMode"));
        assertEquals(1, next.get("tileStyle"));
        assertEquals(2, next.get("backStyle"));
        assertEquals(1, next.get("vibrationOff"));
    }
}

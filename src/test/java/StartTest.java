/*
 * Starts a fresh MIDlet and checks what it holds on reaching the start menu: its five language
 * names, 90 sprite slots and the logo image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: the host starts the MIDlet, which shows its splash and then the start menu. */
public class StartTest
{
    @Test
    public void startReachesTheStartMenuWithItsResourcesLoaded() throws Exception
    {
        GameHost game = GameHost.start();

        assertEquals(GameHost.START_MENU, game.state());
        assertArrayEquals(new String[] { "English", "Deutsch", "Français", "Español", "Italiano" }, (String[]) game.get("menuItems"));
        Object[] sprites = (Object[]) game.get("sprites");
        assertEquals(90, sprites.length);
        // Every slot must be filled; a null names its index in the failure message.
        for (int i = 0; i < sprites.length; i++)
            assertNotNull("sprite " + i, sprites[i]);
        assertNotNull(game.get("logoImage"));
    }
}

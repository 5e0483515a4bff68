import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 5: the deal, the stock, a move made by keys, left soft before and after the first move, and a game the host pauses and resumes. */
public class PlayTest
{
    @Test
    public void dealTurnAndMoveACardByKeys() throws Exception
    {
        GameHost game = GameHost.start();
        // Fire chooses English; the deal is already in place in the main menu.
        game.press(GameHost.FIRE);

        // The deal: 31 on the stock, 1 to 6 on the tableau piles with only the top card up
        int[][] sizes = game.pileSizes();
        int[][][] piles = game.piles();
        assertEquals(31, sizes[0][0]);
        // card & 0xFF is at most 12 | 3 << 4 = 0x3C. 31 + 21 (1 + 2 + ... + 6) cards fill 52
        // slots, so finding all 52 also rules out duplicates.
        boolean[] dealt = new boolean[0x40];
        for (int i = 0; i < 31; i++)
            dealt[piles[0][0][i] & 0xFF] = true;
        for (int col = 0; col < 6; col++)
        {
            assertEquals(col + 1, sizes[col][1]);
            for (int i = 0; i <= col; i++)
            {
                assertEquals(i == col, (piles[col][1][i] & 0xF000) != 0);
                dealt[piles[col][1][i] & 0xFF] = true;
            }
        }
        for (int suit = 0; suit < 4; suit++)
            for (int rank = 0; rank < 13; rank++)
                assertTrue(dealt[(suit << 4) | rank]);

        // Play; left soft before the first move deals again
        game.press(GameHost.FIRE);
        game.settle();
        // The fire above chose Play; the stock is copied only after the deal has settled.
        int[] stock = Arrays.copyOf(piles[0][0], 31);
        game.press(GameHost.LEFT_SOFT);
        assertEquals(31, sizes[0][0]);
        assertFalse(Arrays.equals(stock, Arrays.copyOf(piles[0][0], 31)));
        game.settle();

        // Before the first move neither the clock nor the time penalty runs
        int[] gameState = game.ints("gameState");
        int score = game.score();
        // 25 frames pass with the clock at 0 and the score unchanged.
        game.frames(25);
        assertEquals(0, gameState[21]);
        assertEquals(score, game.score());

        // Stock 8 of clubs over a hidden card; 9 of hearts on pile 0, 4 of hearts on pile 2
        game.press(GameHost.RIGHT_SOFT);
        int[][][] layout = GameHost.emptyPiles();
        // Row 0 holds the stock at pile 0, the waste at pile 1 and the foundations at piles 2 to
        // 5; row 1 is the tableau. Bottom card first, so the 8 of clubs is on top.
        layout[0][0] = new int[] { GameHost.down(5, 2), GameHost.down(7, 1) };
        layout[0][1] = new int[] { GameHost.down(3, 3), GameHost.up(8, 0) };
        layout[2][1] = new int[] { GameHost.up(3, 0) };
        game.arrange(layout);
        // Left soft resumes; fire turns the 8 of clubs face up onto the waste.
        game.press(GameHost.LEFT_SOFT, GameHost.FIRE);
        assertEquals(1, sizes[0][0]);
        assertEquals(GameHost.up(7, 1), piles[1][0][sizes[1][0] - 1]);
        // Turning that card is the first move, so the clock starts.
        game.waitFor(() -> gameState[21] > 0);

        // Select the waste; the cursor skips pile 2 and stops on pile 0, where fire drops the card
        game.press(GameHost.RIGHT, GameHost.FIRE, GameHost.DOWN);
        assertEquals("0,1", game.cursor());
        // A waste card moved onto the tableau scores 5.
        assertEquals(5, game.scoreChangeOf(GameHost.FIRE));
        game.settle();
        assertEquals(0, sizes[1][0]);
        assertArrayEquals(new int[] { GameHost.down(3, 3), GameHost.up(8, 0), GameHost.up(7, 1) }, Arrays.copyOf(piles[0][1], sizes[0][1]));

        // After the first move left soft sends the cursor to the stock
        game.press(GameHost.LEFT_SOFT);
        assertEquals("0,0", game.cursor());
        assertNotEquals(0, gameState[28]);
    }

    @Test
    public void theHostResumesTheGameInProgress() throws Exception
    {
        GameHost game = GameHost.play();
        game.press(GameHost.FIRE);
        // play() has settled; fire on the stock turns one card, 31 to 30.
        assertEquals(30, game.pileSizes()[0][0]);

        // The host pauses the MIDlet and resumes it, as the window does when it is minimised and restored
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        Thread resume = new Thread(() -> {
            try
            {
                host.startApp();
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        });
        resume.setDaemon(true);
        resume.start();
        // Joined with a limit, so a startApp that blocks fails the assert below instead of hanging
        // the test.
        resume.join(5000);
        assertFalse("startApp returns on resume", resume.isAlive());
        assertSame(game.canvas, GameHost.display().getCurrent());

        // Turning another card shows that the game loop runs again after the resume.
        game.press(GameHost.FIRE);
        assertEquals(29, game.pileSizes()[0][0]);
    }
}

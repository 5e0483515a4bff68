/*
 * Shares one game across all tests: startPlaying starts it once, and each test pauses it, lays out
 * every pile with arrange, resumes and plays keys. The score and options an earlier test leaves
 * stay set, so tests that depend on them set those fields while paused.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the play rests on, each played through keys on piles laid out while the game is paused. */
public class RulesTest
{
    private static GameHost game;

    @BeforeClass
    public static void startPlaying() throws Exception
    {
        game = GameHost.play();
    }

    /** Pauses the game and lays out the piles; resume() plays on. */
    private static void pauseWith(int[][][] layout) throws Exception
    {
        if (game.state() == GameHost.GAME)
        {
            // settle first so no card is moving or about to move on its own when the piles are
            // overwritten.
            game.settle();
            game.press(GameHost.RIGHT_SOFT);
        }
        // Any state but play or pause fails here, since arrange runs only while the loop leaves
        // the piles alone.
        assertEquals(GameHost.PAUSE, game.state());
        game.arrange(layout);
    }

    private static void resume() throws Exception
    {
        game.press(GameHost.LEFT_SOFT);
        // Waits for automatic moves the new layout allows before the test presses keys.
        game.settle();
    }

    private static boolean[][] canDrop()
    {
        return (boolean[][]) game.get("canDrop");
    }

    /** The piles the selection may go to, as col,row pairs. */
    private static String targets()
    {
        StringBuilder targets = new StringBuilder();
        for (int col = 0; col < 6; col++)
            for (int row = 0; row < 2; row++)
                if (canDrop()[col][row])
                    targets.append(col).append(',').append(row).append(' ');
        // trim drops the last space; an empty string means no target.
        return targets.toString().trim();
    }

    @Test
    public void tableauTakesTheOtherColourOneRankLowerAndKingsOnEmptyPiles() throws Exception
    {
        int[][][] layout = GameHost.emptyPiles();
        layout[0][1] = new int[] { GameHost.up(6, 1) };      // 7 of clubs
        layout[1][1] = new int[] { GameHost.up(7, 0) };      // 8 of hearts
        layout[2][1] = new int[] { GameHost.up(7, 3) };      // 8 of spades
        layout[3][1] = new int[] { GameHost.up(8, 2) };      // 9 of diamonds
        layout[5][1] = new int[] { GameHost.up(12, 1) };     // king of clubs
        pauseWith(layout);
        resume();

        // arrange leaves the cursor on the stock, so down reaches tableau pile 0 and fire takes
        // the 7 of clubs.
        game.press(GameHost.DOWN, GameHost.FIRE);
        // Only the red 8 one rank up takes it, not the black 8 or the 9; the selected pile is
        // listed too.
        assertEquals("0,1 1,1", targets());
        game.press(GameHost.RIGHT, GameHost.FIRE);
        assertArrayEquals(new int[] { GameHost.up(7, 0), GameHost.up(6, 1) }, Arrays.copyOf(game.piles()[1][1], game.pileSizes()[1][1]));

        game.press(GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.FIRE);
        // Targets are the empty piles 0 and 4 plus the selected pile 5: the king of clubs, which
        // empty piles take.
        assertEquals("0,1 4,1 5,1", targets());
    }

    @Test
    public void foundationsTakeTheirOwnSuitAceFirstThenOneRankUp() throws Exception
    {
        int[][][] layout = GameHost.emptyPiles();
        layout[2][0] = new int[] { GameHost.up(0, 0) };      // ace of hearts
        layout[4][0] = new int[] { GameHost.up(0, 2) };      // ace of diamonds
        layout[0][1] = new int[] { GameHost.up(1, 0) };      // 2 of hearts
        layout[1][1] = new int[] { GameHost.up(1, 1) };      // 2 of clubs
        layout[2][1] = new int[] { GameHost.up(2, 0) };      // 3 of hearts
        pauseWith(layout);
        resume();

        game.press(GameHost.DOWN, GameHost.FIRE);
        // Only the ace of hearts takes the 2 of hearts; the ace of diamonds, though red, does not.
        assertEquals("0,1 2,0", targets());
        game.press(GameHost.UP);
        assertEquals("2,0", game.cursor());
        assertEquals(5, game.scoreChangeOf(GameHost.FIRE));
        game.settle();
        assertEquals(2, game.pileSizes()[2][0]);

        // The 3 of hearts may follow the 2; the 2 of clubs has no ace to go on
        game.press(GameHost.DOWN, GameHost.FIRE);
        assertEquals("2,0 2,1", targets());
        // Fire on the selected pile drops the card back; left and fire then take the 2 of clubs,
        // whose only other target is the red 3.
        game.press(GameHost.FIRE, GameHost.LEFT, GameHost.FIRE);
        assertEquals("1,1 2,1", targets());
    }

    @Test
    public void automaticMovesWaitForTheNeighbouringFoundations() throws Exception
    {
        int[][][] layout = GameHost.emptyPiles();
        layout[0][0] = new int[] { GameHost.down(1, 3), GameHost.down(1, 1) };
        layout[2][0] = new int[] { GameHost.up(0, 0), GameHost.up(1, 0) };
        for (int suit = 1; suit < 4; suit++)
            layout[2 + suit][0] = new int[] { GameHost.up(0, suit) };
        layout[0][1] = new int[] { GameHost.up(2, 0) };      // 3 of hearts
        pauseWith(layout);
        resume();
        int[][] sizes = game.pileSizes();
        assertEquals(1, sizes[0][1]);

        // The 2 of clubs goes up by itself; the 3 of hearts waits for the 2 of spades
        game.press(GameHost.FIRE);
        game.settle();
        assertEquals(2, sizes[3][0]);
        // Pile 0 still holds the 3 of hearts: it waits while either black foundation lacks its 2.
        assertEquals(1, sizes[0][1]);
        game.press(GameHost.FIRE);
        game.settle();
        assertEquals(2, sizes[5][0]);
        assertEquals(3, sizes[2][0]);
        assertEquals(0, sizes[0][1]);
    }

    @Test
    public void theScoreStaysWithin0And999() throws Exception
    {
        int[][][] layout = GameHost.emptyPiles();
        layout[1][0] = new int[] { GameHost.up(1, 0) };
        layout[2][0] = new int[] { GameHost.up(0, 0) };
        pauseWith(layout);
        game.ints("gameState")[22] = 995;
        resume();
        // Right reaches the waste, fire takes the 2 of hearts, right reaches the hearts
        // foundation; 995 + 5 = 1000 is held at 999.
        game.press(GameHost.RIGHT, GameHost.FIRE, GameHost.RIGHT);
        game.scoreChangeOf(GameHost.FIRE);
        assertEquals(999, game.score());

        layout = GameHost.emptyPiles();
        layout[1][0] = new int[] { GameHost.up(5, 1) };
        pauseWith(layout);
        game.ints("gameState")[22] = 20;
        // gameState[23] = 1 counts the waste as turned back once, so fire on the empty stock costs
        // 30: 20 - 30 = -10, held at 0.
        game.ints("gameState")[23] = 1;
        resume();
        game.scoreChangeOf(GameHost.FIRE);
        assertEquals(0, game.score());
    }

    @Test
    public void turningTheWasteBackIsFreeTheFirstTimeThenCosts30() throws Exception
    {
        int[][][] layout = GameHost.emptyPiles();
        int[] waste = { GameHost.up(5, 1), GameHost.up(6, 2) };
        layout[1][0] = waste;
        pauseWith(layout);
        game.ints("gameState")[22] = 700;
        game.ints("gameState")[23] = 0;
        resume();

        assertEquals(0, game.scoreChangeOf(GameHost.FIRE));
        // The waste goes back face down in reverse, its old bottom card now the stock's top.
        assertArrayEquals(new int[] { GameHost.down(6, 2), GameHost.down(5, 1) }, Arrays.copyOf(game.piles()[0][0], game.pileSizes()[0][0]));
        assertEquals(0, game.pileSizes()[1][0]);
        // Two fires turn both cards again, rebuilding the waste in its first order.
        game.press(GameHost.FIRE, GameHost.FIRE);
        assertArrayEquals(waste, Arrays.copyOf(game.piles()[1][0], game.pileSizes()[1][0]));
        assertEquals(-30, game.scoreChangeOf(GameHost.FIRE));
    }

    @Test
    public void upAndDownChangeHowManyCardsAreTaken() throws Exception
    {
        int[][][] layout = GameHost.emptyPiles();
        layout[0][1] = new int[] { GameHost.down(4, 1), GameHost.up(12, 0), GameHost.up(11, 1), GameHost.up(10, 0) };
        pauseWith(layout);
        resume();
        // Both arrays belong to the canvas, so they show each change without being read again.
        int[] taken = ((int[][]) game.get("faceUpCounts"))[0];
        int[] pile = game.piles()[0][1];

        game.press(GameHost.DOWN, GameHost.FIRE);
        assertEquals(3, taken[1]);
        // Bits under 0xF00 mark the king at pile[1] as taken.
        assertTrue((pile[1] & 0xF00) != 0);
        assertTrue(canDrop()[1][1]);
        game.press(GameHost.DOWN);
        assertEquals(2, taken[1]);
        assertFalse((pile[1] & 0xF00) != 0);
        assertTrue((pile[2] & 0xF00) != 0);
        // Without the king, empty pile 1 no longer takes the move.
        assertFalse(canDrop()[1][1]);
        // Down stops at one card: two downs from 2 leave 1.
        game.press(GameHost.DOWN, GameHost.DOWN);
        assertEquals(1, taken[1]);
        game.press(GameHost.UP);
        assertEquals(2, taken[1]);
    }

    @Test
    public void fireOnAPileWithNoMoveVibratesOnlyWhileVibrationIsOn() throws Exception
    {
        int[][][] layout = GameHost.emptyPiles();
        layout[0][1] = new int[] { GameHost.up(4, 0) };
        pauseWith(layout);
        // Vibration is turned on while paused, whatever earlier tests left.
        game.set("vibrationOff", 0);
        resume();
        game.press(GameHost.DOWN);
        assertTrue(game.pressSeeing(GameHost.FIRE, "vibrateRequested"));
        assertEquals(-1, game.ints("gameState")[10]);

        // Pause, up to the vibration entry, left turns it off, left soft resumes.
        game.press(GameHost.RIGHT_SOFT, GameHost.UP, GameHost.LEFT, GameHost.LEFT_SOFT);
        assertEquals(1, game.get("vibrationOff"));
        assertFalse(game.pressSeeing(GameHost.FIRE, "vibrateRequested"));
    }
}

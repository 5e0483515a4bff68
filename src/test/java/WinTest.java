import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 7: the last card onto the foundations opens the result screen; the best score only rises. */
public class WinTest
{
    /** All but the king of suit 3 on the foundations, that king on the stock. */
    private static void arrangeOneMoveFromAWin(GameHost game)
    {
        int[][][] layout = GameHost.emptyPiles();
        layout[0][0] = new int[] { GameHost.down(12, 3) };
        for (int suit = 0; suit < 4; suit++)
        {
            // Suit 3 holds ranks 0 to 11; its king, rank 12, is the only card on the stock.
            layout[2 + suit][0] = new int[suit == 3 ? 12 : 13];
            for (int rank = 0; rank < layout[2 + suit][0].length; rank++)
                layout[2 + suit][0][rank] = GameHost.up(rank, suit);
        }
        // Called in the main menu, where the game loop leaves the piles alone.
        game.arrange(layout);
    }

    @Test
    public void theLastCardOpensTheResultScreen() throws Exception
    {
        GameHost game = GameHost.start();
        game.press(GameHost.FIRE);
        game.set("bestScore", 500);
        arrangeOneMoveFromAWin(game);
        // Fire opens Play on the laid-out piles. The next fire turns the king, which goes up by
        // itself and ends the game.
        game.press(GameHost.FIRE, GameHost.FIRE);
        game.waitForState(GameHost.RESULT);

        int score = game.score();
        assertEquals(710, score, 6);
        assertEquals(score, game.get("bestScore"));
        assertEquals(3, game.tune());
        assertEquals(Player.STARTED, game.playerState());
        // The result tune plays once, unlike the looping menu and play tunes.
        assertEquals(1, game.loops());

        game.press(GameHost.FIRE);
        assertEquals(GameHost.MAIN_MENU, game.state());
        assertEquals(0, game.tune());

        // A lower score leaves the best score and picks the tune for scores from 100 to 299
        arrangeOneMoveFromAWin(game);
        // Set in the main menu; Play keeps it.
        game.ints("gameState")[22] = 200;
        game.press(GameHost.FIRE, GameHost.FIRE);
        game.waitForState(GameHost.RESULT);
        // 200 is below the best score, so the best score stays.
        assertEquals(score, game.get("bestScore"));
        assertEquals(5, game.tune());
    }
}

package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Mini-game 1, 火海救援, from challenge mode: a round lost by doing nothing, then retried and won. */
public class FireTest
{
    /** Steer the hose (2, 4, 6, 8) to a burning window, one that can be put out (mode 1) first. */
    static int spray()
    {
        int best = -1;
        for (int c = 0; c < 12; c++)
            if (GameEngine.cellGrid[c] != 0 && (best < 0 || GameEngine.cellGrid[c] >> 24 < GameEngine.cellGrid[best] >> 24))
                best = c;
        if (best < 0)
            return 0;
        // The high word of cursorPosition is x and the low word is y.
        int dx = GameEngine.fromFixedPoint((int) (GameEngine.cursorPosition >> 32)) - (39 + 31 * (best & 3));
        // Windows sit four to a row, at x 39 + 31 per column and y 56 + 52 per row. For example,
        // cell 6 is at (101, 108).
        int dy = GameEngine.fromFixedPoint((int) GameEngine.cursorPosition) - (56 + 52 * (best >> 2));
        // Within 4 pixels counts as on target. x is lined up before y.
        return dx < -4 ? '6' : dx > 4 ? '4' : dy < -4 ? '8' : dy > 4 ? '2' : 0;
    }

    @Test
    public void idleRoundIsLostSprayingRoundIsWon() throws Exception
    {
        HeartTest.enter(1);
        assertEquals(73, HeartTest.play(() -> 0));
        assertFalse(GameEngine.roundPassed);
        assertTrue(GameEngine.roundScore < GameEngine.requiredScore);
        assertEquals(200, GameEngine.requiredScore);     // table 11 c0 x 50
        Emu.waitFor(() -> GameEngine.currentIndex == 66, 10000);

        for (int i = 0; i < 5 && GameEngine.currentIndex == 66; i++)
            Emu.key(-5);                               // (更多, then) 重试
        for (int i = 0; i < 5 && GameEngine.currentIndex == 16; i++)
            Emu.key(-5);
        assertEquals(71, HeartTest.play(FireTest::spray));
        assertTrue(GameEngine.roundPassed);
        assertTrue(GameEngine.roundScore + " points", GameEngine.roundScore >= GameEngine.requiredScore);
    }
}

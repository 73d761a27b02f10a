package game;

import static org.junit.Assert.*;

import java.util.function.IntSupplier;

import org.junit.Test;

/** Mini-game 2, 拯救心脏, from challenge mode: a round lost by doing nothing, then retried and won.
 *  Its enter and play steps serve EscortTest and FireTest too. */
public class HeartTest
{
    /** Writes "gamedata" as saveSaveData does, with byte 5 (story finished, challenge open) set,
     *  boots, and opens game g from the challenge list; returns once its countdown (69) starts. */
    static void enter(int g) throws Exception
    {
        Emu.clearStores();
        byte[] rec = new byte[37];
        rec[5] = 1;
        Emu.put("gamedata", rec);
        Emu.toMenu();
        // One step down from the first row of the main menu reaches 挑战模式.
        Emu.key(-2);
        Emu.key(-5);                                   // 挑战模式 -> 64
        for (int i = 0; i < g; i++)
            Emu.key(-2);
        Emu.key(-5);                                   // -> intro 16
        // This presses at most five times and stops as soon as the intro screen leaves.
        for (int i = 0; i < 5 && GameEngine.currentIndex == 16; i++)
            Emu.key(-5);                               // 更多, then 确定
        Emu.waitFor(() -> GameEngine.currentIndex == 69, 10000);
    }

    /** Plays one round: asks the player for a key once per game tick; returns the state after play. */
    static int play(IntSupplier player) throws Exception
    {
        Emu.waitFor(() -> GameEngine.currentIndex == 70, 10000);
        // The player is asked only when roundTick changes, so it never presses twice in one tick.
        // A tick shorter than the 2 ms poll can be skipped.
        for (int tick = -1; GameEngine.currentIndex == 70; Thread.sleep(2))
            if (GameEngine.roundTick != tick)
            {
                tick = GameEngine.roundTick;
                int key = player.getAsInt();
                if (key != 0)
                    Emu.key(key);
            }
        // In these tests the state after play is 71 for a passed round and 73 for a failed one.
        return GameEngine.currentIndex;
    }

    /** Pump ('5') where a patient lies under the cursor, else step towards the nearest one. */
    static int pump()
    {
        int f = Unit.cursorSlot;
        // '5' is the digit key code 53.
        if (Unit.getCellState(f) == 2)
            return '5';
        // At each distance the left side is checked first, so a tie moves left.
        for (int d = 1; d < 5; d++)
            if (f - d >= 0 && Unit.getCellState(f - d) == 2)
                return -3;
            else if (f + d < 5 && Unit.getCellState(f + d) == 2)
                return -4;
        return 0;
    }

    @Test
    public void idleRoundIsLostPumpingRoundIsWon() throws Exception
    {
        enter(2);
        assertEquals(73, play(() -> 0));
        assertFalse(GameEngine.roundPassed);
        assertTrue(GameEngine.roundScore < GameEngine.requiredScore);
        assertEquals(200, GameEngine.requiredScore);     // (table 13 c0 + 1) x 50
        Emu.waitFor(() -> GameEngine.currentIndex == 66, 10000);

        for (int i = 0; i < 5 && GameEngine.currentIndex == 66; i++)
            Emu.key(-5);                               // (更多, then) 重试
        for (int i = 0; i < 5 && GameEngine.currentIndex == 16; i++)
            Emu.key(-5);
        assertEquals(71, play(HeartTest::pump));
        assertTrue(GameEngine.roundPassed);
        assertTrue(GameEngine.roundScore + " points", GameEngine.roundScore >= GameEngine.requiredScore);
    }
}

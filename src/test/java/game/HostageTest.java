package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Mini-game 3 (人质危机) from challenge mode; its helpers also drive FallTest and WheelchairTest. */
public class HostageTest
{
    /**
     * Runnable cannot throw checked exceptions, so the step lambdas need this interface.
     */
    interface Player { void step() throws Exception; }

    /**
     * Boots with challenge mode unlocked the way the game finds it: a "gamedata" record in
     * saveSaveData's layout (7 bytes, then 6 x [medal byte, int best score]) with byte 5 (the unlock
     * flag) set. Then 挑战模式, the game's row in the list, and its intro (state 16).
     */
    static void enter(int game) throws Exception
    {
        Emu.clearStores();
        // 37 bytes = 7 header bytes + 6 games x (1 medal byte + 4 score bytes).
        byte[] record = new byte[37];
        record[5] = 1;
        Emu.put("gamedata", record);
        Emu.toMenu();
        Emu.key(-2);                                        // 挑战模式
        Emu.key(-5);
        Emu.waitFor(() -> GameEngine.currentIndex == 64, 5000);
        // The list cursor starts on row 0, so the game's number of presses down reaches its row.
        for (int i = 0; i < game; i++)
            Emu.key(-2);
        Emu.key(-5);
        Emu.waitFor(() -> GameEngine.currentIndex == 16, 5000);
        assertEquals(game, GameEngine.currentGame);
        assertEquals("返回", GameEngine.getSecondaryLabel());
    }

    /** Intro (更多, 确定), loading, countdown (69), play (70). */
    static void start() throws Exception
    {
        // Up to 5 presses, 200 ms apart, stopping as soon as the intro is left.
        for (int i = 0; i < 5 && GameEngine.currentIndex == 16; i++, Thread.sleep(200))
            Emu.key(-5);
        Emu.waitFor(() -> GameEngine.currentIndex == 69, 10000);
        Emu.waitFor(() -> GameEngine.currentIndex == 70, 10000);
    }

    /** 帮助 shows the game's help (27), 关闭 goes back; 菜单 pauses (8), 返回 goes back; the round runs only in play. */
    static void helpAndPause() throws Exception
    {
        for (int[] step : new int[][] {{-7, 27}, {-5, 70}, {-6, 8}, {-6, 70}})
        {
            Emu.key(step[0]);
            Emu.waitFor(() -> GameEngine.currentIndex == step[1], 3000);
            // Lets the new state settle before sampling; over the next 400 ms the tick must
            // advance in play (70) and only there.
            Thread.sleep(100);
            int t = GameEngine.roundTick;
            Thread.sleep(400);
            assertEquals(step[1] == 70, GameEngine.roundTick > t);
        }
    }

    /** Plays the round to its end; returns the next state (71 passed, 73 run over). */
    static int finish(Player player) throws Exception
    {
        // After 90 s the loop gives up and returns 70, so the caller's assert fails instead of
        // hanging.
        long end = System.currentTimeMillis() + 90000;
        while (GameEngine.currentIndex == 70 && System.currentTimeMillis() < end)
            player.step();
        return GameEngine.currentIndex;
    }

    /**
     * The round's end against level 0's target (table column 0 x 50). Passed: the tally (71) leads
     * to level 2 (72). Lost: the result (66), where (更多 and) 重试 go back to the intro.
     */
    static void result(int table, boolean passed) throws Exception
    {
        assertEquals(passed, GameEngine.roundPassed);
        assertEquals(GameEngine.getTableValue(table, 0, 0) * 50, GameEngine.requiredScore);
        // On failure the message shows the score against the target, e.g. "120 / 150".
        assertEquals(GameEngine.roundScore + " / " + GameEngine.requiredScore, passed, GameEngine.roundScore >= GameEngine.requiredScore);
        Emu.waitFor(() -> GameEngine.currentIndex == (passed ? 72 : 66), 10000);
        // On the result screen the key is pressed up to 5 times (更多, then 重试).
        for (int i = 0; i < 5 && GameEngine.currentIndex == 66; i++, Thread.sleep(200))
            Emu.key(-7);
        if (passed)
            assertEquals(1, GameEngine.roundIndex);
        else
            Emu.waitFor(() -> GameEngine.currentIndex == 16, 3000);
    }

    /** Waits for the next game tick. */
    static void tick() throws Exception
    {
        int t = GameEngine.roundTick;
        long end = System.currentTimeMillis() + 1000;
        // Returns after 1 s even if no tick came, so callers outside play cannot hang.
        while (GameEngine.roundTick == t && System.currentTimeMillis() < end)
            Thread.sleep(5);
    }

    static void tap(int key) throws Exception { Emu.key(key); tick(); }

    /**
     * The sight's cell as this test tracks it; the test moves the sight to the top left first, so
     * 0, 0 holds.
     */
    private int col, row, hostageShot, robberShot;

    /** Moves the sight to a standing hostage (or robber) and fires once; keys: left, right, up, down, fire. */
    private void shoot(boolean hostage, int... keys) throws Exception
    {
        for (int c = 0; c < 12; c++)
        {
            // Cell value: bits 0-2 kind (3 is a hostage), bit 3 skips the cell, bits 4-11 age.
            // E.g. 0x153 is kind 3, age 21, skipped as older than 20.
            int v = GameEngine.cellGrid[c], kind = v & 7, age = v >> 4 & 0xff;
            if (v == 0 || (v & 8) != 0 || hostage != (kind == 3) || age > 20)
                continue;
            // 12 cells in 4 columns: cell c is column c & 3, row c >> 2; e.g. c = 6 is column 2,
            // row 1.
            for (; col != (c & 3); col += col < (c & 3) ? 1 : -1)
                tap(keys[col < (c & 3) ? 1 : 0]);
            for (; row != c >> 2; row += row < c >> 2 ? 1 : -1)
                tap(keys[row < c >> 2 ? 3 : 2]);
            for (int i = 0; i < 6; i++)
                tick();
            int before = GameEngine.roundScore;
            tap(keys[4]);
            // Only the exact score change counts: -5 x table(9,4,2) for a hostage, +5 x
            // table(9,4,0) for a robber.
            if (GameEngine.roundScore - before == -5 * GameEngine.getTableValue(9, 4, 2))
                hostageShot++;
            if (GameEngine.roundScore - before == 5 * GameEngine.getTableValue(9, 4, 0))
                robberShot++;
            return;
        }
        // No target this time; waiting one tick keeps finish from spinning.
        tick();
    }

    @Test
    public void shootingHostagesLosesAndShootingRobbersPassesTheRound() throws Exception
    {
        enter(3);
        start();
        helpAndPause();
        // Three presses left and two up reach the top left cell, matching col = row = 0.
        for (int key : new int[] {-3, -3, -3, -1, -1})     // the sight to the top left cell
            tap(key);
        // The lost round fires with the number keys (52 left, 54 right, 50 up, 56 down, 53 fire),
        // the passed round with the arrow codes, so both key sets are driven.
        assertEquals(73, finish(() -> shoot(true, 52, 54, 50, 56, 53)));
        assertTrue(hostageShot > 0);
        result(14, false);
        start();
        assertEquals(71, finish(() -> shoot(false, -3, -4, -1, -2, -5)));
        assertTrue(robberShot >= 4);
        result(14, true);
    }
}

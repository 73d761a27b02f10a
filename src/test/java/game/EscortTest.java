package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Mini-game 0, 护送动物, from challenge mode: a round lost by doing nothing, then retried and won. */
public class EscortTest
{
    /** Block the car nearest to the animals' road: in its lane, on the side it comes from. */
    static int block()
    {
        int target = -1, best = 999, f = Unit.cursorSlot;
        for (Actor a = GameEngine.firstActor(); a != null; a = a.findActiveNext())
        {
            int vy = GameEngine.lowWord(a.moveStep);
            if (a.layer != 11 || GameEngine.highWord(a.moveStep) != 0 || Math.abs(vy) > 10000)
                continue;                              // not a car, or one already bounced off
            // The position is converted from fixed point to pixels, then shifted by 72.
            int y = GameEngine.fromFixedPoint(GameEngine.lowWord(a.position)) - 72;
            // Cars moving down (vy > 0) map to slots 0-3 by variant, and cars moving up to 4-7. d
            // is the distance left: 67 - y from above, y - 125 from below.
            int spot = ((Unit) a).variant + (vy > 0 ? 0 : 4), d = vy > 0 ? 67 - y : y - 125;
            // A car less than 15 away can be chosen only in the cursor's slot. That slot also gets
            // 40 off its distance, so a car there at d 30 scores -10 and beats another at 25.
            if (d > (spot == f ? 0 : 15) && d - (spot == f ? 40 : 0) < best)
            {
                best = d - (spot == f ? 40 : 0);
                target = spot;
            }
        }
        // No key is sent while the marker is in state 1.
        if (target < 0 || target == f || GameEngine.escortMarker.state == 1)
            return 0;
        // The slots form two rows of four. The column (slot % 4) is matched first, then the row.
        // For example, from slot 1 to slot 6 the first key is -4, right.
        return f % 4 < target % 4 ? -4 : f % 4 > target % 4 ? -3 : f < 4 ? -2 : -1;
    }

    @Test
    public void idleRoundIsLostBlockingRoundIsWon() throws Exception
    {
        HeartTest.enter(0);
        long start = System.currentTimeMillis();
        Emu.waitFor(() -> GameEngine.currentIndex == 70, 10000);
        assertTrue(System.currentTimeMillis() - start < 4000);   // 注意, 准备, 开始!: a second each
        // This waits until play is under way, so help opens in the middle of the round.
        Emu.waitFor(() -> GameEngine.roundTick > 20, 10000);

        Emu.key(-7);                                   // 帮助: play stops
        assertEquals(27, GameEngine.currentIndex);
        int tick = GameEngine.roundTick;
        // While help is open roundTick must not move, which proves that play has stopped.
        Thread.sleep(500);
        assertEquals(tick, GameEngine.roundTick);
        Emu.key(-5);                                   // 关闭
        assertEquals(70, GameEngine.currentIndex);
        Emu.key(-6);                                   // 菜单: pause
        assertEquals(8, GameEngine.currentIndex);
        Emu.key(-6);                                   // 返回
        assertEquals(70, GameEngine.currentIndex);

        assertEquals(73, HeartTest.play(() -> 0));
        assertFalse(GameEngine.roundPassed);
        assertTrue(GameEngine.roundScore < GameEngine.requiredScore);
        assertEquals(200, GameEngine.requiredScore);     // table 15 c0 x 50
        Emu.waitFor(() -> GameEngine.currentIndex == 66, 10000);

        for (int i = 0; i < 5 && GameEngine.currentIndex == 66; i++)
            Emu.key(-5);                               // (更多, then) 重试
        for (int i = 0; i < 5 && GameEngine.currentIndex == 16; i++)
            Emu.key(-5);
        assertEquals(71, HeartTest.play(EscortTest::block));
        assertTrue(GameEngine.roundPassed);
        assertTrue(GameEngine.roundScore + " points", GameEngine.roundScore >= GameEngine.requiredScore);
    }
}

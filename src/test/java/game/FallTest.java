package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Mini-game 4 (高空坠落) from challenge mode: jumpers left to fall lose the run, jumpers bounced to safety pass the round. */
public class FallTest
{
    /**
     * Moves the trampoline (lane 0-4) one step toward the next landing: a jumper falling from
     * window lane l lands on lane l at t = (l + 1) * 13 + 41, a bouncing one on lane from + jump - 1
     * at t = 5 + jump * 9 (cellGrid[l] = from << 24 | jump << 20 | mode << 16 | t).
     */
    private static void catchNext(int left, int right) throws Exception
    {
        int soonest = Integer.MAX_VALUE, lane = -1;
        for (int l = 0; l < 4; l++)
        {
            // For example, lane 0 holding from 1, jump 2, mode 2 and t 20 is due in 5 + 18 - 20 =
            // 3 ticks, on lane 1 + 2 - 1 = 2.
            int c = GameEngine.cellGrid[l], jump = c >> 20 & 15, mode = c >> 16 & 15, t = c & 0xffff;
            int due = mode == 1 ? (l + 1) * 13 + 41 - t : 5 + jump * 9 - t;
            // Landings up to 3 ticks overdue still count, so the trampoline keeps heading to a
            // catch that is under way.
            if ((mode == 1 || mode == 2) && due >= -3 && due < soonest)
            {
                soonest = due;
                // The unsigned shift keeps a high "from" byte from turning negative.
                lane = mode == 1 ? l : (c >>> 24) + jump - 1;
            }
        }
        if (lane >= 0 && lane != GameEngine.catcherLane)
            HostageTest.tap(lane < GameEngine.catcherLane ? left : right);
        else
            HostageTest.tick();
    }

    @Test
    public void missedJumpersLoseAndBouncedJumpersPassTheRound() throws Exception
    {
        HostageTest.enter(4);
        HostageTest.start();
        HostageTest.helpAndPause();
        assertEquals(73, HostageTest.finish(HostageTest::tick));
        HostageTest.result(10, false);
        HostageTest.start();
        assertEquals(71, HostageTest.finish(() -> catchNext(52, 54)));
        HostageTest.result(10, true);
    }
}

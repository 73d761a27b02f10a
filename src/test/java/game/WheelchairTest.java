package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** Mini-game 5 (轮椅冲撞) from challenge mode: standing still loses the run, pushing patients to the ambulance passes the round. */
public class WheelchairTest
{
    /**
     * Turns a packed fixed-point position into pixels relative to the world origin; x is the high
     * word, y the low word.
     */
    private static int x(long pos) { return GameEngine.fromFixedPoint(GameEngine.highWord(pos) - GameEngine.worldOriginX); }

    private static int y(long pos) { return GameEngine.fromFixedPoint(GameEngine.lowWord(pos) - GameEngine.worldOriginY); }

    private int going, delivered;

    /**
     * The chair rolls on in the last direction pressed. With a patient aboard it heads for the
     * ambulance (the turret enabled by table 12 column 2), otherwise for the nearest patient
     * waiting on the right; it picks, toward the target, a direction that keeps clear of the cars
     * over the next 8 ticks.
     */
    private void push() throws Exception
    {
        Unit chair = GameEngine.wheelchairUnit;
        Field f = Unit.class.getDeclaredField("locked");
        f.setAccessible(true);
        boolean carrying = f.getBoolean(chair);
        // The target stays at (170, 102) when no actor matches.
        int px = x(chair.position), py = y(chair.position), tx = 170, ty = 102, near = Integer.MAX_VALUE;
        Vector cars = new Vector();
        for (Actor a = GameEngine.firstActor(); a != null; a = a.findActiveNext())
            if (a.layer == 11)
                cars.add(new int[] {x(a.position), y(a.position), GameEngine.lowWord(a.moveStep) > 0 ? 3 : -3});
            else if (carrying && a.layer == 18 && (((Unit) a).variant & Unit.enabledTurretMask) != 0)
            {
                tx = 30;
                ty = y(a.position);
            }
            else if (!carrying && a.layer == 20 && Math.abs(x(a.position) - px) + Math.abs(y(a.position) - py) < near)
            {
                near = Math.abs(x(a.position) - px) + Math.abs(y(a.position) - py);
                tx = x(a.position);
                ty = y(a.position);
            }
        // Each entry is {dx, dy, key}: the first two head toward the target, the other four try
        // every direction as a fallback.
        int[][] dirs = {{0, ty < py ? -1 : 1, ty < py ? -1 : -2}, {tx < px ? -1 : 1, 0, tx < px ? -3 : -4},
                {0, -1, -1}, {0, 1, -2}, {-1, 0, -3}, {1, 0, -4}};
        // Starts with the vertical move if more than 3 px off in y, else the horizontal if more
        // than 3 px off in x, else only the fallbacks.
        for (int d = Math.abs(ty - py) > 3 ? 0 : Math.abs(tx - px) > 3 ? 1 : 2; d < dirs.length; d++)
        {
            boolean clear = true;
            for (int k = 1; k <= 8; k++)
                for (Object o : cars)
                {
                    int[] c = (int[]) o;
                    // The chair is taken to move 4 px per tick; clear means at least 20 px apart
                    // in x or 28 in y at every tick 1 to 8. At k = 8 the chair has moved 32 px.
                    clear &= Math.abs(c[0] - (px + 4 * k * dirs[d][0])) >= 20 || Math.abs(c[1] + c[2] * k - (py + 4 * k * dirs[d][1])) >= 28;
                }
            if (clear)
            {
                // Presses only on a change of direction or when the chair's state is 0, since the
                // chair keeps rolling the last way pressed.
                if (dirs[d][2] != going || chair.state == 0)
                    HostageTest.tap(going = dirs[d][2]);
                else
                    HostageTest.tick();
                return;
            }
        }
        HostageTest.tick();
    }

    @Test
    public void standingStillLosesAndDeliveringPatientsPassesTheRound() throws Exception
    {
        HostageTest.enter(5);
        HostageTest.start();
        HostageTest.helpAndPause();
        // Only ticking, with no key pressed: the score stays 0 and the run ends (73).
        assertEquals(73, HostageTest.finish(HostageTest::tick));
        assertEquals(0, GameEngine.roundScore);
        HostageTest.result(12, false);
        HostageTest.start();
        assertEquals(71, HostageTest.finish(() -> {
            int before = GameEngine.roundScore;
            push();
            // A delivery raises the score by exactly 5 x (table(9,2,1) + 2 x sceneVariant); any
            // other change is not counted.
            if (GameEngine.roundScore - before == 5 * (GameEngine.getTableValue(9, 2, 1) + 2 * GameEngine.sceneVariant))
                delivered++;
        }));
        assertTrue(delivered >= 2);
        HostageTest.result(12, true);
    }
}

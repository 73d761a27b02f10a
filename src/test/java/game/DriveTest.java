package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class DriveTest
{
    /** Presses the key until the game is in the state (screens take a moment to accept keys). */
    private static void keyTo(int code, int state) throws Exception
    {
        // The loop makes 30 tries, 200 ms apart, and so gives up after about 6 s. The failure
        // message lists the states that were seen.
        for (int i = 0; i < 30 && GameEngine.currentIndex != state; i++)
        {
            Emu.key(code);
            Thread.sleep(200);
        }
        assertEquals(Emu.states.toString(), state, GameEngine.currentIndex);
    }

    @Test
    public void pickVehicleAndEmergencyDriveThereAndReachTheMiniGame() throws Exception
    {
        Emu.toMenu();
        keyTo(-5, 31);                     // 故事模式
        while (GameEngine.currentIndex == 31)
        {
            Emu.key(-5);                   // 新游戏, then the day title times out
            Thread.sleep(200);
        }
        Emu.waitFor(() -> GameEngine.currentIndex == 24, 20000);    // dialogue
        keyTo(-6, 35);                     // 跳过: briefing
        keyTo(-5, 10);                     // the map

        // Left/right pick the vehicle (the first emergency of day 1 is a police one).
        int police = GameEngine.vehicleChoice;
        Emu.key(-4);
        // Each change is awaited, so the second key starts from the choice the first one made.
        Emu.waitFor(() -> GameEngine.vehicleChoice == police + 1, 2000);
        Emu.key(-3);
        Emu.waitFor(() -> GameEngine.vehicleChoice == police, 2000);
        keyTo(-5, 11);                     // its emergencies
        keyTo(-5, 12);                     // drive there

        // These are read before accelerating, so the frame count covers the whole drive.
        int start = GameEngine.tickCount;
        int route = GameEngine.getRouteLength();
        assertTrue(route > 0);
        Emu.press(-1);                     // hold UP to accelerate
        Emu.waitFor(() -> Vehicle.player.velocity >= 30, 10000);
        Emu.waitFor(() -> GameEngine.currentIndex != 12, 90000);
        Emu.release(-1);
        assertEquals(13, GameEngine.currentIndex);                 // arrived (item 46)
        // At most twice the full-speed time (15 a frame): far below the 2560 frames to expiry.
        assertTrue(GameEngine.tickCount - start + " frames", GameEngine.tickCount - start < 2 * route / 15 + 100);

        Emu.waitFor(() -> GameEngine.currentIndex == 14, 10000);   // the car stops: 开始行动!
        assertEquals(0, Vehicle.player.velocity);
        keyTo(-5, 16);                                              // the mini-game intro
        assertEquals("逃跑", GameEngine.getSecondaryLabel());
    }

    /** The traffic list stays in y order at both ends, and its last car blocks its band. */
    @Test
    public void trafficListKeepsItsOrder()
    {
        Vehicle keep = Vehicle.player;
        try
        {
            Vehicle.player = new Vehicle(3);       // y 0, 8 high
            Vehicle near = new Vehicle(3), far = new Vehicle(3), behind = new Vehicle(3);
            near.y = 300;
            far.y = 400;
            behind.y = -50;
            Vehicle.addVehicle(near);
            Vehicle.addVehicle(far);
            Vehicle.addVehicle(behind);
            // behind has the lowest y, so although it was added last it goes in front of the
            // player.
            assertSame(far, near.next);
            assertSame(Vehicle.player, behind.next);
            // The query is made at far's band: far is the last car in the list and must still
            // block it.
            assertFalse(Vehicle.isPathClear(395, 20));
        }
        finally
        {
            // The shared player is restored so that later tests in the same JVM see the game's
            // own.
            Vehicle.player = keep;
        }
    }
}

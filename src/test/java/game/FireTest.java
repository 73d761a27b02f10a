package game;

import static org.junit.Assert.*;

import java.util.function.IntSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Mini-game 1, 火海救援, from challenge mode: a round lost by doing nothing, then retried and won. */
public class FireTest
{
    /** Writes "gamedata" as saveSaveData does, with byte 5 (story finished, challenge open) set,
     *  boots, and opens game g from the challenge list; returns once its countdown (69) starts. */
    static void enter(int g) throws Exception
    {
        Emu.clearStores();
        byte[] rec = new byte[37];
        rec[5] = 1;
        RecordStore rs = RecordStore.openRecordStore("gamedata", true);
        rs.addRecord(rec, 0, rec.length);
        rs.closeRecordStore();
        Emu.toMenu();
        Emu.key(-2);
        Emu.key(-5);                                   // 挑战模式 -> 64
        for (int i = 0; i < g; i++)
            Emu.key(-2);
        Emu.key(-5);                                   // -> intro 16
        for (int i = 0; i < 5 && GameEngine.currentIndex == 16; i++)
            Emu.key(-5);                               // 更多, then 确定
        Emu.waitFor(() -> GameEngine.currentIndex == 69, 10000);
    }

    /** Plays one round: asks the player for a key once per game tick; returns the state after play. */
    static int play(IntSupplier player) throws Exception
    {
        Emu.waitFor(() -> GameEngine.currentIndex == 70, 10000);
        for (int tick = -1; GameEngine.currentIndex == 70; Thread.sleep(2))
            if (GameEngine.hitZ != tick)
            {
                tick = GameEngine.hitZ;
                int key = player.getAsInt();
                if (key != 0)
                    Emu.key(key);
            }
        return GameEngine.currentIndex;
    }

    /** Steer the hose (2, 4, 6, 8) to a burning window, one that can be put out (mode 1) first. */
    static int spray()
    {
        int best = -1;
        for (int c = 0; c < 12; c++)
            if (GameEngine.cellGrid[c] != 0 && (best < 0 || GameEngine.cellGrid[c] >> 24 < GameEngine.cellGrid[best] >> 24))
                best = c;
        if (best < 0)
            return 0;
        int dx = GameEngine.fromFixedPoint((int) (GameEngine.randomSeedA >> 32)) - (39 + 31 * (best & 3));
        int dy = GameEngine.fromFixedPoint((int) GameEngine.randomSeedA) - (56 + 52 * (best >> 2));
        return dx < -4 ? '6' : dx > 4 ? '4' : dy < -4 ? '8' : dy > 4 ? '2' : 0;
    }

    @Test
    public void idleRoundIsLostSprayingRoundIsWon() throws Exception
    {
        enter(1);
        assertEquals(73, play(() -> 0));
        assertFalse(GameEngine.autoPlay);
        assertTrue(GameEngine.cameraY2 < GameEngine.minSurvival);
        assertEquals(200, GameEngine.minSurvival);     // table 11 c0 x 50
        Emu.waitFor(() -> GameEngine.currentIndex == 66, 10000);

        for (int i = 0; i < 5 && GameEngine.currentIndex == 66; i++)
            Emu.key(-5);                               // (更多, then) 重试
        for (int i = 0; i < 5 && GameEngine.currentIndex == 16; i++)
            Emu.key(-5);
        assertEquals(71, play(FireTest::spray));
        assertTrue(GameEngine.autoPlay);
        assertTrue(GameEngine.cameraY2 + " points", GameEngine.cameraY2 >= GameEngine.minSurvival);
    }
}

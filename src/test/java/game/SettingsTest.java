package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest
{
    /** The "gamedata" record (saveSaveData's layout): sound, assisted driving, saved story, game 0's medal and best score. */
    static byte[] gamedata(int sound, int assist, int story, int medal, int best) throws Exception
    {
        // Bytes 2, 3 and 4 are sound, saved story and assisted driving; game g's medal is at 7 +
        // 5g and its best score at 8 + 5g, low byte first. E.g. 1234 = 0x4D2 gives r[8] = 0xD2,
        // r[9] = 0x04.
        byte[] r = new byte[37];
        r[2] = (byte) sound;
        r[3] = (byte) story;
        r[4] = (byte) assist;
        for (int g = 0; g < 6; g++)
        {
            r[7 + 5 * g] = (byte) (g == 0 ? medal : 0);
            // Games without a best score hold Integer.MIN_VALUE, stored as 00 00 00 80.
            int v = g == 0 ? best : Integer.MIN_VALUE;
            for (int b = 0; b < 4; b++)
                r[8 + 5 * g + b] = (byte) (v >> 8 * b);
        }
        return r;
    }


    /** The state of the game's music player (SoundPlayer.player). */
    static int music() throws Exception
    {
        Field f = SoundPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return ((Player) f.get(null)).getState();
    }

    static void select(int row) throws Exception
    {
        while (GameEngine.getListCursor() != row)
            Emu.key(-2);
        Emu.key(-5);
    }

    static void reset() throws Exception
    {
        // 重置游戏 is row 2 of the settings list.
        select(2);
        Emu.waitFor(() -> GameEngine.currentIndex == 61, 3000);
        Emu.waitFor(() -> GameEngine.getPrimaryLabel() != null, 5000);
        assertEquals("是", GameEngine.getPrimaryLabel());
        assertEquals("否", GameEngine.getSecondaryLabel());
        Thread.sleep(1100);     // a stale save step would end the saving screen at once
        Emu.key(-7);
        // The saving screen (65) ends by itself and returns to settings (6).
        Emu.waitFor(() -> GameEngine.currentIndex == 65, 3000);
        Emu.waitFor(() -> GameEngine.currentIndex == 6, 5000);
    }

    @Test
    public void toggleResetAndKeepSettings() throws Exception
    {
        // Settings saved by an earlier run: sound off, assisted driving off, a story, a medal.
        Emu.clearStores();
        byte[] before = gamedata(0, 0, 1, 1, 1234);
        Emu.put("gamedata", before);
        Emu.toMenu();

        select(5);
        Emu.waitFor(() -> GameEngine.currentIndex == 6, 3000);
        String[] list = {"声音", "辅助驾驶", "重置游戏"};
        assertEquals(list.length, GameEngine.getListSize());
        for (int i = 0; i < list.length; i++)
            assertEquals(list[i], GameEngine.getListItemName(i));
        assertEquals("选择", GameEngine.getPrimaryLabel());
        assertEquals("返回", GameEngine.getSecondaryLabel());
        // Both come back unchecked (a check mark is flag bit 0).
        assertEquals(0x10000000, GameEngine.getListItemFlags(0));
        assertEquals(0x10000000, GameEngine.getListItemFlags(1));

        select(0);
        assertEquals(0x10000001, GameEngine.getListItemFlags(0));
        assertEquals(Player.STARTED, music());
        select(0);
        assertEquals(0x10000000, GameEngine.getListItemFlags(0));
        assertNotEquals(Player.STARTED, music());
        select(1);
        assertEquals(0x10000001, GameEngine.getListItemFlags(1));
        assertTrue(GameEngine.assistedDriving);

        // Reset clears the story, medals and scores, sets the defaults and saves; sound is kept.
        reset();
        // Sound stays as toggled (off), assisted driving goes back to 1, and story, medal and
        // score are cleared.
        assertArrayEquals(gamedata(0, 1, 0, 0, Integer.MIN_VALUE), Emu.record("gamedata"));
        // Sound on, then reset again: the saved sound byte must now be 1.
        select(0);
        reset();
        assertArrayEquals(gamedata(1, 1, 0, 0, Integer.MIN_VALUE), Emu.record("gamedata"));

        select(1);
        assertFalse(GameEngine.assistedDriving);
        Emu.key(-6);
        Emu.waitFor(() -> GameEngine.currentIndex == 18, 3000);
        // The system closes the MIDlet (MicroEmulator's Close MIDlet): the settings are saved.
        MIDletBridge.getMIDletAccess(Emu.midlet).destroyApp(true);
        assertArrayEquals(gamedata(1, 0, 0, 0, Integer.MIN_VALUE), Emu.record("gamedata"));
    }
}

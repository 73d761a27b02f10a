/*
 * Drives mini-game 0 from challenge mode through a system pause and the in-game pause menu,
 * checking that music stops with the pause and resumes with it, what the menu lists and toggles,
 * and that 离开 then 是 ends the run. The helpers wait up to five seconds for a state, move the list
 * cursor with key -2 before selecting with -5, and read the music player's state through
 * SettingsTest.music.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.Test;

public class PauseTest
{
    static void at(int state) throws Exception
    {
        Emu.waitFor(() -> GameEngine.currentIndex == state, 5000);
    }

    static void select(int row) throws Exception
    {
        while (GameEngine.getListCursor() != row)
            Emu.key(-2);
        Emu.key(-5);
    }

    static boolean playing() throws Exception
    {
        return SettingsTest.music() == Player.STARTED;
    }

    @Test
    public void pauseMenuAndSystemPauseInAMiniGame() throws Exception
    {
        // gamedata of a finished story (challenge mode open), sound on, assisted driving on.
        Emu.clearStores();
        // Record bytes 2, 4 and 5 are set to 1; all other bytes stay zero.
        byte[] r = new byte[37];
        r[2] = 1;
        r[4] = 1;
        r[5] = 1;
        Emu.put("gamedata", r);
        Emu.toMenu();
        select(1);
        at(64);
        select(0);
        at(16);
        // Key -5 steps through the intro, with at most 20 presses so a stuck intro cannot loop
        // forever.
        for (int i = 0; i < 20 && GameEngine.currentIndex == 16; i++)
            Emu.key(-5);
        Emu.waitFor(() -> GameEngine.currentIndex == 70, 15000);
        assertTrue(playing());

        // The system hides the game: paused, silent; shown again it shows the 暂停/继续 bar.
        Display display = Display.getDisplay(Emu.midlet);
        Displayable game = display.getCurrent();
        display.setCurrent(new Form(""));
        Emu.waitFor(() -> GameEngine.isPaused(), 2000);
        assertFalse(playing());
        display.setCurrent(game);
        Emu.drain();
        Thread.sleep(300);
        assertTrue(GameEngine.isPaused());
        // Pixels are row-major on a 176-wide screen, so 150 * 176 + 5 is x 5, y 150.
        int[] px = Emu.pixels(Emu.paint());
        assertEquals(0xFF000000, px[150 * 176 + 5]);
        assertEquals(0xFFCCCCCC, px[138 * 176 + 88]);
        // Key -3 must not end the pause; key 53 does.
        Emu.key(-3);
        assertTrue(GameEngine.isPaused());
        Emu.key(53);
        assertFalse(GameEngine.isPaused());
        assertTrue(playing());
        assertEquals(70, GameEngine.currentIndex);

        // 菜单: the pause menu.
        Emu.key(-6);
        at(8);
        String[] list = {"帮助", "声音", "辅助驾驶", "离开", "退出"};
        assertEquals(list.length, GameEngine.getListSize());
        for (int i = 0; i < list.length; i++)
            assertEquals(list[i], GameEngine.getListItemName(i));
        assertEquals("选择", GameEngine.getPrimaryLabel());
        assertEquals("返回", GameEngine.getSecondaryLabel());
        // Sound started on, so the first select clears flag bit 0 and stops the music, and the
        // second sets the bit again.
        select(1);
        assertEquals(0x10000000, GameEngine.getListItemFlags(1));
        assertFalse(playing());
        select(1);
        assertEquals(0x10000001, GameEngine.getListItemFlags(1));
        // Assisted driving also started on, so one select turns it off.
        select(2);
        assertFalse(GameEngine.assistedDriving);
        assertEquals(0x10000000, GameEngine.getListItemFlags(2));
        // 退出 and 离开 each open a confirm state (29 and 28), and -6 returns from both to the pause
        // menu.
        select(4);
        at(29);
        Emu.key(-6);
        at(8);
        select(3);
        at(28);
        Emu.key(-6);
        at(8);
        // Leaving the menu resumes the round, which may already have reached its end and moved on
        // to 71 or 72.
        Emu.key(-6);
        int back = GameEngine.currentIndex;
        assertTrue(back == 70 || back == 71 || back == 72);

        // 离开 and 是 end the run.
        Emu.key(-6);
        at(8);
        select(3);
        at(28);
        // Key -7 on the 离开 confirm ends the run, giving state 73.
        Emu.key(-7);
        at(73);
    }
}

package game;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class ExitTest
{
    static void at(int state) throws Exception
    {
        Emu.waitFor(() -> GameEngine.currentIndex == state, 5000);
    }

    /** A tap at the bottom of the screen (the soft key corners). */
    static void tap(int x) throws Exception
    {
        DisplayAccess d = MIDletBridge.getMIDletAccess(Emu.midlet).getDisplayAccess();
        // y 200 lies at the bottom edge of the 208-pixel-high screen.
        d.pointerPressed(x, 200);
        d.pointerReleased(x, 200);
        Emu.drain();
    }

    /** True when the /last.png dialog is drawn (its dark upper half). */
    static boolean dialog() throws Exception
    {
        // The pause gives the screen time to change before it is painted.
        Thread.sleep(100);
        // This reads pixel (5, 40) of the 176-pixel-wide image: 40 x 176 + 5 = 7045.
        return Emu.pixels(Emu.paint())[40 * 176 + 5] == 0xFF282626;
    }

    @Test
    public void moreGamesThenExitWithTheGamesPage() throws Exception
    {
        Emu.clearStores();
        // A saved story (day 2, $1,600 earned on day 1) that this run never sets up: exit keeps it.
        byte[] e = new byte[74];
        e[0] = 1; e[1] = 0x40; e[2] = 0x06; e[5] = 100; e[9] = 0x40; e[10] = 0x06;
        e[37] = 18; e[38] = 41;
        Emu.put("emmagf", e);
        Emu.toMenu();
        assertFalse(dialog());

        // 更多游戏 (row 2) opens the dialog; 返回 closes it.
        while (GameEngine.getListCursor() != 2)
            Emu.key(-2);
        Emu.key(-5);
        assertTrue(GameEngine.bannerShown);
        assertTrue(dialog());
        Emu.key(-6);
        assertFalse(GameEngine.bannerShown);
        assertFalse(dialog());

        // 退出 by tapping the corners: the left one is 退出 / 否, the right one 是.
        tap(10);
        at(29);
        assertEquals(GameTexts.texts[61], HelpTest.page());
        tap(10);
        at(18);
        tap(10);
        at(29);
        tap(150);
        at(22);
        assertTrue(GameEngine.exitDialogShown);
        assertTrue(dialog());
        String[] stores = RecordStore.listRecordStores();
        // Nothing has been saved yet while the exit question is showing.
        assertTrue(stores == null || !Arrays.asList(stores).contains("gamedata"));

        // 是 opens the games page and exits: saved, then notifyDestroyed.
        Emu.key(-7);
        // The MIDlet context goes away once notifyDestroyed has run.
        Emu.waitFor(() -> MIDletBridge.getMIDletContext(Emu.midlet) == null, 5000);
        assertEquals(Arrays.asList("http://portal.example/gamecms/go/jpgd"), Emu.urls);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("gamedata"));
        // The saved story record comes back byte for byte, unchanged.
        assertArrayEquals(e, Emu.record("emmagf"));
    }
}

/*
 * Boots the MIDlet to the main menu and checks the order of the opening screens, the menu's six
 * entries and soft keys, cursor movement, and that painting produces more than one colour.
 */
package game;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import splash.SplashScreen;

public class StartTest
{
    @Test
    public void bootShowsSplashTitleSoundQuestionThenMainMenu() throws Exception
    {
        Emu.toMenu();
        assertTrue(Emu.first instanceof SplashScreen);
        Vector s = Emu.states;
        // indexOf gives -1 when a state never appeared, so the check also requires both states to
        // have been recorded.
        int title = s.indexOf(new Integer(30)), question = s.indexOf(new Integer(19));
        assertTrue(s.toString(), title >= 0 && title < question);
        assertEquals(18, GameEngine.currentIndex);

        String[] list = {"故事模式", "挑战模式", "更多游戏", "帮助", "关于", "设置"};
        assertEquals(list.length, GameEngine.getListSize());
        for (int i = 0; i < list.length; i++)
            assertEquals(list[i], GameEngine.getListItemName(i));
        assertEquals("选择", GameEngine.getPrimaryLabel());
        assertEquals("退出", GameEngine.getSecondaryLabel());

        Emu.key(-2);
        assertEquals(1, GameEngine.getListCursor());
        Emu.key(-1);
        assertEquals(0, GameEngine.getListCursor());

        int[] px = Emu.pixels(Emu.paint());
        boolean drawn = false;
        // Any pixel that differs from the first one counts as drawn content.
        for (int i = 1; i < px.length && !drawn; i++)
            drawn = px[i] != px[0];
        assertTrue(drawn);
    }
}

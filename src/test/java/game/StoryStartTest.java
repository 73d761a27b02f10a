package game;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Story mode from the main menu: 继续游戏, 重新开始一天 and 新游戏 each reach the city map. The saved story
 * (day 2 under way) is written before boot as the records saveSaveData writes after a mission.
 */
public class StoryStartTest
{
    static void await(int state) throws Exception
    {
        Emu.waitFor(() -> GameEngine.currentIndex == state, 20000);
        Integer s = new Integer(state);             // and for Emu to record it, as it polls
        // Waits up to 1 s until Emu's recorded list ends with the state.
        for (int i = 0; i < 100 && (Emu.states.isEmpty() || !s.equals(Emu.states.lastElement())); i++)
            Thread.sleep(10);
    }

    static List list()
    {
        List l = new ArrayList();
        for (int i = 0; i < GameEngine.getListSize(); i++) l.add(GameEngine.getListItemName(i));
        return l;
    }

    /** Moves the list cursor down to the entry and selects it. */
    static void pick(String entry) throws Exception
    {
        // At most 8 presses, then selects whatever the cursor is on.
        for (int n = 0; n < 8 && !entry.equals(GameEngine.getListItemName(GameEngine.getListCursor())); n++)
            Emu.key(-2);
        // Clearing here makes each expected state list start with the state the selection leads
        // to.
        Emu.states.clear();
        Emu.key(-5);
    }

    /** From the map: 菜单, 离开, 是; back at the main menu. */
    static void leaveMap() throws Exception
    {
        Emu.waitFor(() -> "菜单".equals(GameEngine.getSecondaryLabel()), 5000);
        Emu.key(-6);
        await(8);
        pick("离开");
        await(28);
        Emu.key(-5);
        await(18);
    }

    /** Opens the story menu and picks the entry. */
    static void story(String entry) throws Exception
    {
        pick("故事模式");
        await(31);
        assertEquals(Arrays.asList("继续游戏", "重新开始一天", "新游戏"), list());
        pick(entry);
    }

    @Test
    public void continueRestartDayAndNewGameEachReachTheMap() throws Exception
    {
        Emu.clearStores();
        // gamedata: day under way (1), days reached, sound, saved story, assisted driving
        byte[] g = new byte[37];
        // Bytes 0 to 4 as the comment above lists them.
        g[0] = 1; g[1] = 1; g[2] = 1; g[3] = 1; g[4] = 1;
        // 0x80 at 11 + 5i is the top byte of Integer.MIN_VALUE stored low byte first, the "no best
        // score" value.
        for (int i = 0; i < 6; i++) g[11 + 5 * i] = (byte) 0x80;   // best scores: none
        Emu.put("gamedata", g);
        // emmagf: day 2 (index 1), $300, 500 ticks gone, one police emergency at point 0, car at base
        byte[] e = new byte[74];
        e[0] = 1; e[1] = 44; e[2] = 1; e[5] = (byte) 244; e[6] = 1;
        e[37] = 18; e[38] = 41; e[42] = 1; e[43] = 1;
        Emu.put("emmagf", e);
        Emu.toMenu();

        story("继续游戏");                           // straight to the map, day 2
        await(10);
        // 继续游戏 goes through 34 straight to the map (10), with no title or dialogue.
        assertEquals("[34, 10]", Emu.states.toString());
        assertEquals(1, GameEngine.dayIndex);
        leaveMap();

        story("重新开始一天");                        // confirm (texts[66]), then day 2 from its start
        await(33);
        Emu.key(-5);
        await(23);                                  // day title: 第二天
        assertEquals(1, GameEngine.dayIndex);
        await(24);
        Emu.key(-6);                                // 跳过
        await(35);
        while (GameEngine.currentIndex == 35)
            Emu.key(-5);
        await(10);
        assertEquals("[33, 34, 23, 24, 35, 10]", Emu.states.toString());
        leaveMap();

        story("新游戏");                             // confirm (texts[65]), then day 1
        await(32);
        Emu.key(-5);
        await(23);
        assertEquals(0, GameEngine.dayIndex);
        await(24);
        Emu.waitFor(() -> GameEngine.getSecondaryLabel() != null, 5000);   // the soft keys follow the state
        assertEquals("跳过", GameEngine.getSecondaryLabel());
        // The pager types each line; 更多 reveals or turns pages, 确定 gives the next line (action 33).
        List faces = new ArrayList();
        while (GameEngine.currentIndex == 24)
        {
            // 确定 shows once per finished line, so one portrait is recorded per line.
            boolean ok = "确定".equals(GameEngine.getPrimaryLabel());
            if (ok)
                faces.add(new Integer(GameEngine.getDialoguePortrait(true)));
            if (ok || TextPager.hasMore())
            {
                Emu.key(-5);
                // Waits two frames so the labels reflect the press; sampling sooner could count
                // the same line twice.
                int frame = GameEngine.frameNumber;   // the keys are updated on the next frames
                Emu.waitFor(() -> GameEngine.frameNumber > frame + 1, 5000);
            }
            Thread.sleep(20);
        }
        // Day 1 has 10 lines; table 16 column 12 gives their portraits.
        assertEquals("[1, 2, 0, 3, 1, 2, 0, 3, 1, 2]", faces.toString());
        await(35);
        assertTrue(GameEngine.messageBuffer.toString().contains("今天挣够$1,500"));   // the tip and target
        while (GameEngine.currentIndex == 35)
            Emu.key(-5);
        await(10);
        assertEquals("[32, 34, 23, 24, 35, 10]", Emu.states.toString());
    }
}

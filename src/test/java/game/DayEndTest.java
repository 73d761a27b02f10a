package game;

import static game.StoryStartTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * The end of day 7: day result, day-end menu, story end, challenge mode unlocked, all saved. The
 * precondition, day 7 ten ticks before its end with $5,000 earned, is written before boot as the
 * records the game saved when it was last closed; 继续游戏 resumes from them.
 */
public class DayEndTest
{
    @Test
    public void lastDayEndsInSuccessThenStoryEndUnlocksChallenge() throws Exception
    {
        Emu.clearStores();
        byte[] g = new byte[37];
        g[0] = 1; g[1] = 6; g[2] = 1; g[3] = 1; g[4] = 1;     // day under way, saved story; locked
        for (int i = 0; i < 6; i++) g[11 + 5 * i] = (byte) 0x80;   // best scores: none
        Emu.put("gamedata", g);
        // emmagf: day 7 (index 6), $5,000 (0x1388), 3830 ticks (0x0EF6) gone, $2,000 on each day
        // before, car at the police base, one police emergency
        byte[] e = new byte[74];
        // $5,000 is 0x1388, stored low byte first in bytes 1-2; the ticks are stored the same way
        // in bytes 5-6.
        e[0] = 6; e[1] = (byte) 0x88; e[2] = 0x13; e[5] = (byte) 0xF6; e[6] = 0x0E;
        for (int d = 0; d < 6; d++)
        {
            // Each earlier day takes four bytes from byte 9, and $2,000 is 0x07D0, low byte first.
            e[9 + 4 * d] = (byte) 0xD0;
            e[10 + 4 * d] = 0x07;
        }
        e[37] = 18; e[38] = 41; e[42] = 1; e[43] = 1;
        Emu.put("emmagf", e);
        Emu.toMenu();

        pick("挑战模式");                             // story not finished: locked (texts[60])
        await(63);
        Emu.key(-5);
        await(18);

        story("继续游戏");
        await(10);
        // 确定 appears only after a moment; a key pressed earlier would be lost.
        Emu.waitFor(() -> "确定".equals(GameEngine.getPrimaryLabel()), 5000);
        Emu.key(-5);                                // the police car, its emergency, drive
        await(11);
        Emu.key(-5);
        await(37);                                  // the day's time runs out at once: 一天的工作结束了!
        Emu.key(-5);
        await(40);
        // $500 is the $5,000 earned less the $4,500 target. $17,000 is 6 x $2,000 from the earlier
        // days plus today's $5,000.
        assertTrue(GameEngine.messageBuffer.toString(), GameEngine.messageBuffer.toString()
                .startsWith("今日目标: {r}$4,500|结余: {r}$5,000|{r}--------|日常结余: {r}$500||总额: {r}$17,000"));
        // Fire steps through the result pages until the day-end menu appears.
        while (GameEngine.currentIndex == 40)
            Emu.key(-5);
        await(44);
        assertEquals(Arrays.asList("继续游戏", "重新开始一天", "主菜单"), list());
        assertTrue(GameEngine.isDayCleared());           // drawn as 成功, under the name of day 7
        assertEquals(7, Emu.record("emmagf")[0]);       // saved: day 7 done
        assertEquals(2, Emu.record("gamedata")[0]);

        pick("继续游戏");                             // after day 7: the ending, then the story end
        await(25);
        Emu.key(-6);                                // 跳过
        await(41);
        assertTrue(GameEngine.messageBuffer.toString(), GameEngine.messageBuffer.toString()
                .contains("周工作目标：{r}$21,000|总和：{r}$17,000|最好的一周: {r}||【挑战模式】开启！"));
        while (GameEngine.currentIndex == 41)
            Emu.key(-5);
        await(18);
        assertEquals(1, Emu.record("gamedata")[5]);     // challenge mode unlocked and saved
        pick("挑战模式");
        await(64);
    }
}

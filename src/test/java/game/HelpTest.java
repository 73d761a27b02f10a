package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class HelpTest
{
    /**
     * Menu entries are texts 42 to 48 and their pages are 51 to 57, so entry i opens page T[51 +
     * i]; a mini-game's help is T[54 + game].
     */
    static final String[] T = GameTexts.texts;

    static void at(int state) throws Exception
    {
        Emu.waitFor(() -> GameEngine.currentIndex == state, 5000);
    }

    static void select(int row, int state) throws Exception
    {
        // Steps down until the cursor reaches the row, so the row must exist in the list.
        while (GameEngine.getListCursor() != row)
            Emu.key(-2);
        Emu.key(-5);
        at(state);
    }

    /** The text the open page shows (TextPager.text). */
    static String page() throws Exception
    {
        // Reads the private static field by reflection; renaming it makes getDeclaredField throw.
        Field f = TextPager.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    /** Turns the pages with 更多 until 关闭 shows, closes the text, waits for state back; returns the page count. */
    static int readAndClose(int back) throws Exception
    {
        int pages = 1;
        // The cap of 20 pages ends the loop if 更多 never goes away, so the asserts below fail
        // instead of the test hanging.
        for (; "更多".equals(GameEngine.getPrimaryLabel()) && pages < 20; pages++)
            Emu.key(-7);
        assertEquals("关闭", GameEngine.getPrimaryLabel());
        assertFalse(TextPager.hasMore());
        Emu.key(-5);
        at(back);
        return pages;
    }

    @Test
    public void helpAboutStoryAndMiniGameHelp() throws Exception
    {
        // gamedata of a player who reached day 2 and finished the story: progress 1, challenge open.
        Emu.clearStores();
        // 37 bytes is the gamedata layout (7 + 6 x 5); byte 2 is sound, byte 5 the challenge
        // unlock.
        byte[] r = new byte[37];
        r[1] = 1;
        r[2] = 1;
        r[5] = 1;
        Emu.put("gamedata", r);
        Emu.toMenu();

        select(3, 53);
        assertEquals(3 + 4, GameEngine.getListSize());
        assertEquals("选择", GameEngine.getPrimaryLabel());
        assertEquals("返回", GameEngine.getSecondaryLabel());
        for (int i = 0; i < 7; i++)
        {
            assertEquals(T[42 + i], GameEngine.getListItemName(i));
            select(i, 55);
            assertEquals(T[51 + i], page());
            int pages = readAndClose(53);
            // Only the first topic is required to run over more than one page.
            if (i == 0)
                assertTrue(pages > 1);
        }
        Emu.key(-6);
        at(18);

        select(4, 57);
        assertEquals(T[77], page());
        assertEquals("返回", GameEngine.getSecondaryLabel());
        Emu.key(-6);
        at(18);

        // A mini-game's help: challenge mode, 人质危机, 帮助 during the countdown.
        select(1, 64);
        select(3, 16);
        // The intro takes several presses (更多, then 确定); at most 20 are tried.
        for (int i = 0; i < 20 && GameEngine.currentIndex == 16; i++)
            Emu.key(-5);
        at(69);
        Emu.key(-7);
        at(27);
        assertEquals(T[54 + 3], page());
        readAndClose(69);

        // The story's help, from the pause menu: 操作 and 故事模式.
        Emu.key(-6);
        at(8);
        select(0, 1);
        assertEquals(2, GameEngine.getListSize());
        // Each pair is {entry text, page text}: the pause menu lists 操作 (T[44]) first, then 故事模式
        // (T[42]).
        int[][] topics = {{44, 53}, {42, 51}};
        for (int i = 0; i < 2; i++)
        {
            assertEquals(T[topics[i][0]], GameEngine.getListItemName(i));
            select(i, 3);
            assertEquals(T[topics[i][1]], page());
            readAndClose(1);
        }
        Emu.key(-6);
        at(8);

        // A line that ends on the first of two spaces takes both, and no letter of the next word.
        int w = Renderer.fontCharWidth(0, 'a') + Renderer.fontCharWidth(0, 'b') + 1;
        assertEquals(4, GameEngine.measureLine(0, w, "ab  cd", 0));
    }
}

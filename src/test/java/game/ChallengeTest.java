package game;

import static game.StoryStartTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Challenge mode with the story finished: the gamedata record written before boot has the unlock
 * flag that the story end saves (the locked message is checked in DayEndTest, before that end).
 * 拯救心脏 is played: round 1 passed, round 2 not played so it fails, then the result; the best
 * score is saved when the game is closed.
 */
public class ChallengeTest
{
    @Test
    public void aRoundPassedAndOneFailedGiveTheResultAndASavedBestScore() throws Exception
    {
        Emu.clearStores();
        byte[] g = new byte[37];
        g[1] = 7; g[2] = 1; g[4] = 1; g[5] = 1;           // week done, challenge mode unlocked
        for (int i = 0; i < 6; i++) g[11 + 5 * i] = (byte) 0x80;   // best scores: none
        Emu.put("gamedata", g);
        Emu.toMenu();

        pick("挑战模式");
        await(64);
        assertEquals(Arrays.asList("护送动物", "火海救援", "拯救心脏", "人质危机", "高空坠落", "轮椅冲撞"), list());
        pick("拯救心脏");
        await(16);
        assertTrue(GameEngine.messageBuffer.toString().contains("高分榜|{h}{c}(无)"));
        while (GameEngine.currentIndex == 16)
            Emu.key(-5);
        await(70);
        // Round 1 by the game's rules: take the cursor to a patient ready for treatment (cell
        // state 2) and press fire to treat it.
        while (GameEngine.currentIndex == 70)
        {
            int target = -1;
            // This finds the ready cell nearest the cursor. On a tie the lower cell wins, because
            // the comparison is strict.
            for (int c = 0; c < 5; c++)
                if (Unit.getCellState(c) == 2 && (target < 0 || Math.abs(c - Unit.cursorSlot) < Math.abs(target - Unit.cursorSlot)))
                    target = c;
            if (target >= 0)
                Emu.key(target < Unit.cursorSlot ? -3 : target > Unit.cursorSlot ? -4 : -5);
            // Waiting 60 ms between keys gives the game time to take each step before the next
            // decision.
            Thread.sleep(60);
        }
        await(72);                                   // passed: the next round
        await(70);
        // The list is cleared so that it holds only the states that follow round 2.
        Emu.states.clear();
        Emu.waitFor(() -> GameEngine.currentIndex == 66, 60000);   // round 2 untouched: it fails
        await(66);
        // 73 is the failed round, then 66 is the result screen.
        assertEquals("[73, 66]", Emu.states.toString());
        String result = GameEngine.messageBuffer.toString();
        assertTrue(result, result.contains("新的高分！") && result.contains("你达到了第2级"));
        while (!"重试".equals(GameEngine.getPrimaryLabel()))
            Emu.key(-5);
        assertEquals("退出", GameEngine.getSecondaryLabel());
        Emu.key(-6);
        await(64);

        MIDletBridge.getMIDletAccess(Emu.midlet).destroyApp(true);   // closing saves gamedata
        byte[] b = Emu.record("gamedata");
        // Bytes 18-21 hold the best score, low byte first. The top byte is left unmasked so that a
        // negative score keeps its sign.
        int best = b[18] & 0xFF | (b[19] & 0xFF) << 8 | (b[20] & 0xFF) << 16 | b[21] << 24;
        // The game writes the score with thousands separators and puts a minus sign before the
        // dollar sign.
        assertTrue(result, result.contains("高分榜: {r}" + (best < 0 ? "-$" : "$") + String.format("%,d", Math.abs(best))));
        assertEquals(0, b[17]);                      // no medal for a failed run
    }
}

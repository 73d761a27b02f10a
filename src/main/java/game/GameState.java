package game;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState implements Runnable {

  static boolean lastScreenActive;
  static boolean finished;
  static Image bannerImage;
  static __Entry currentEntry;
  static final byte[] keyBufferB = new byte[28];
  private static long packedParams = combine(readParam(17), readParam(172));
  protected static GameScreen canvas;
  static GameState instance;
  public static final Object lock;
  public static SoundPlayer soundPlayer;
  protected static Graphics graphics;
  private static int soundMode;
  private static boolean loaded;
  private static DataInputStream imageStream;
  private static long lastFrameTime;
  private static boolean started;
  static byte[][] pageData;
  static int frameCount;
  private static long idleTime;
  private static long lastKeyTime;
  private static long startTime;
  private static int cursorX;
  private static int cursorY;
  static int[] stageValues;
  private static int[] itemCounts;
  private static int[] itemValues;
  static int cursorX4;
  static int cursorX5;
  private static int selectedStage;
  private static Thread[] threads;
  /**
   * Volatile because the pause and resume calls and the worker threads read it from different
   * threads. 1 means running and 2 means paused.
   */
  static volatile int gameStatus;
  static long[] mapSizes;
  private static int[] choices;
  private static final Jitter timer;
  static int currentIndex;
  private static int pendingKey;
  private static int[] slots;
  private static int scoreValue;
  private static int bestDistance;
  static boolean dirty;
  static boolean dirty2;
  private static Dialog activePanel;
  private static int livesLeft;
  private static int bonusTimer;
  private static boolean choiceMade;
  private static boolean jumpHeld;
  static boolean busy2;
  private static boolean busy;
  private static int[] argSlots;
  private static Entity selectedEntity;
  private static byte activeKey;
  static Image backBuffer;
  static StringBuffer messageBuffer;
  static boolean soundOn;
  static final byte[] headerBytes;
  static boolean gameOver;
  static final byte[] byteData;
  static char[] charBuffer;
  private static long[] keyStates;
  static int cameraX2;
  static int cameraY2;
  static long totalTime;
  private static boolean flagK;
  private static int[] bestScores;
  static byte difficultyLevel;
  static int coins;
  static int levelCount;
  static int[] cellStates;
  static byte[][] sequenceData;
  static byte optionLevel;

  /**
   * True once slot thread has been cleared or replaced by another thread.
   */
  private static boolean isOtherThread(int thread) {
    synchronized (threads) {
      return threads[thread] != Thread.currentThread();
    }
  }

  private static boolean isSlotFree(int i) {
    synchronized (threads) {
      return threads[0] == null;
    }
  }

  private static void clearThread(int i) {
    synchronized (threads) {
      threads[i] = null;
    }
  }

  /**
   * The thread is registered under the lock before it starts, so isOtherThread(i) is false when
   * that thread runs it.
   */
  private static void startThread(int i, int priority) {
    Thread thread = new Thread(instance);
    thread.setPriority(priority);
    synchronized (threads) {
      threads[i] = thread;
    }
    thread.start();
  }

  // Fills the per-state table (from index 1) and enters the first state.
  static final void initLevelData() {
    clearSlots();
    // Index 0 is left untouched. The 74 values fill indices 1 to 74, so the array needs at least
    // 75 entries.
    int i = 1;
    mapSizes[i++] = 288L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 512L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 24L;
    mapSizes[i++] = 637534496L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 18371051808L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 385L;
    mapSizes[i++] = 257L;
    mapSizes[i++] = 192L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 1L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 65793L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 34791752736L;
    mapSizes[i++] = 24L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 135169L;
    mapSizes[i++] = 135169L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 512L;
    mapSizes[i++] = 24L;
    mapSizes[i++] = 24L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 3670304L;
    mapSizes[i++] = 24L;
    mapSizes[i++] = 24L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 1L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 1L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 1L;
    mapSizes[i++] = 1L;
    mapSizes[i++] = 1L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 8591507488L;
    mapSizes[i++] = 24L;
    mapSizes[i++] = 1L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 1L;
    mapSizes[i++] = 1L;
    mapSizes[i++] = 1L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 206158430208L;
    mapSizes[i++] = 288L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 512L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 256L;
    mapSizes[i++] = 256L;
    mapSizes[i++] = 256L;
    mapSizes[i++] = 1L;
    mapSizes[i++] = 24L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 1L;
    mapSizes[i++] = 288L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 49152L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 262272L;
    mapSizes[i++] = 262272L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 262272L;
    mapSizes[i++] = 0L;
    mapSizes[i++] = 1L;
    changeState(51, false);
  }

  static final void updateDisplay() {
    if (soundPlayer != null && soundMode != 0) {
      SoundPlayer.stop(SoundPlayer.currentSound);
    }
    if (lastScreenActive || finished) {
      if (soundMode != 0) {
        SoundPlayer.play(SoundPlayer.currentSound);
      }
      markDirty(true);
      return;
    } else {
      synchronized (lock) {
        if (canvas != null) {
          canvas.paintLoading();
        }
      }
      return;
    }
  }

  static final void pauseGame() {
    SoundPlayer.stopAll();
    if (lastScreenActive || finished) {
      return;
    }
    // Only a running game (status 1) can become paused (2). Sound is still stopped for every other
    // status.
    if (gameStatus == 1) {
      gameStatus = 2;
      idleTime = 0L;
      clearHeldKeys();
      markDirty(true);
      timer.pause();
      // Clearing slot 3 pairs with resumeGame, which starts a fresh thread in that slot at
      // priority 1.
      clearThread(3);
    }
  }

  static final boolean isPaused() {
    if (gameStatus == 2) {
      return true;
    } else {
      return false;
    }
  }

  static final void resumeGame() {
    // Idle time and held keys are reset even when the game is not paused.
    idleTime = 0L;
    clearHeldKeys();
    if (gameStatus == 2) {
      gameStatus = 1;
      timer.resume();
      startThread(3, 1);
      loaded = false;
      markDirty(true);
      canvas.paintLoading();
    }
  }

  static final int getElapsed() {
    return timer.elapsed();
  }

  /**
   * Returns the fraction of this state's time window that has passed, measured from scoreValue.
   * For a start of 1000, a deadline of 5000 and an elapsed time of 3000, this is fraction(2000,
   * 4000).
   */
  static final int getProgress() {
    return fraction(timer.elapsed() - scoreValue, bestDistance - scoreValue);
  }

  static final int getCurrentIndex() {
    return currentIndex;
  }

  static final String getPrimaryLabel() {
    int i;
    // -128 marks an empty slot. Slot 0 falls back to slot 5, and the text index is offset by 3.
    if ((i = slots[0]) == -128) {
      i = slots[5];
    }
    if (i == -128) {
      return null;
    } else {
      return GameTexts.texts[i + 3];
    }
  }

  static final String getSecondaryLabel() {
    int i;
    // Slot 1 falls back to slot 3, using the same -128 empty marker.
    if ((i = slots[1]) == -128) {
      i = slots[3];
    }
    if (i == -128) {
      return null;
    } else {
      return GameTexts.texts[i + 3];
    }
  }

  private static boolean activateSlot(int i) {
    if ((i = slots[i]) == -128) {
      return false;
    } else {
      activateItem(i);
      return true;
    }
  }

  private static void recordChoice(int value) {
    choices[currentIndex] = value;
    markDirty(false);
  }

  /**
   * dirty2 is sticky: passing false never clears it.
   */
  static final void markDirty(boolean flag) {
    dirty = true;
    dirty2 = dirty2 || flag;
  }

  static final void resetTimer() {
    timer.reset();
  }

  /**
   * Switches to state i and rebuilds its panel or choice list. When flag is false, argSlots[i]
   * records the state we came from. The final markDirty forces a full redraw only if the state
   * really changed.
   */
  static final void changeState(int i, boolean flag) {
    int j = currentIndex;
    if (!flag) {
      argSlots[i] = j;
    }
    busy = true;
    int k = getTileValue(0, currentIndex, 0);
    // The top byte of the old state's word is emitted only once per state visit. choiceMade is
    // reset after the switch, so the new state can emit its own.
    if (!choiceMade) {
      emitByte(k >>> 24);
      choiceMade = true;
    }
    emitByte(k >> 8 & 0xff);
    if (activePanel != null) {
      Dialog.closeActive();
    }
    activePanel = null;
    livesLeft = 0;
    bonusTimer = 0;
    clearSlots();
    cursorX = 0;
    cursorY = 0;
    // State 5 is never entered directly. It unlinks the world's first entity and lands on 17
    // instead.
    if (i == 5) {
      i = 17;
      unlinkSprite(World.current.firstEntity);
    }
    // State 20 redirects to 22 and marks the game finished. If the banner image fails to load,
    // bannerImage is left as it was.
    if (i == 20) {
      i = 22;
      finished = true;
      try {
        bannerImage = Image.createImage("/last.png");
      } catch (Exception _ex) {
      }
    }
    currentIndex = i;
    choiceMade = false;
    busy2 = false;
    jumpHeld = false;
    // Bits 16-23 of the new state's word are emitted on entry, and bits 8-15 of the old one on
    // exit.
    emitByte(getTileValue(0, currentIndex, 0) >> 16 & 0xff);
    // The low byte of column 2 picks the state kind: 1 shows a text panel, 2 shows a choice list.
    if ((k = getTileValue(0, currentIndex, 2) & 0xff) == 1) {
      Dialog panel = getCurrentStage();
      String s;
      // A nonzero byte in bits 16-23 of column 2 selects text 59 + k. Only zero falls through to
      // the per-state builders below.
      if ((k = getTileValue(0, currentIndex, 2) >> 16 & 0xff) != 0) {
        s = lookupText(59 + k);
      } else {
        switch (currentIndex) {
          case 35:
            GameLoader.setStatusText(lookupText(92 + coins));
            replaceToken(messageBuffer, 1, lookupText(109));
            replaceToken(
                messageBuffer,
                0,
                formatDigits(getCapacity(coins))
            );
            s = messageBuffer.toString();
            break;
          case 12:
          case 13:
          case 36:
          case 38:
            s = buildLabelText();
            break;
          case 27:
            s = lookupText(54 + (gameOver ? cameraX2 : selectedStage));
            break;
          case 16:
            if (gameOver) {
              s = lookupText(101 + cameraX2);
              break;
            }
            GameLoader.setStatusText(lookupText(99));
            replaceToken(
                messageBuffer,
                0,
                formatDigits(bestScores[cameraX2])
            );
            s = messageBuffer.toString();
            break;
          case 10:
            s = buildSelectedText();
            break;
          case 11:
            s = buildDistanceText();
            break;
          case 24:
          case 25:
            s = getStageLabel();
            break;
          case 40:
            GameLoader.setStatusText(lookupText(110));
            int j1 = getCapacity(coins);
            replaceToken(messageBuffer, 0, formatDigits(j1));
            replaceToken(
                messageBuffer,
                1,
                formatDigits(levelCount)
            );
            replaceToken(
                messageBuffer,
                2,
                formatDigits(levelCount - j1)
            );
            int l1 = sumRange(cellStates, coins - 1, levelCount);
            replaceToken(messageBuffer, 4, formatDigits(l1));
            replaceToken(messageBuffer, 5, "");
            s = messageBuffer.toString();
            break;
          case 3:
            s = lookupText((cursorX4 == 0 ? 53 : 51));
            break;
          case 41:
            int k1 = sumRange(cellStates, 6, 0);
            int i2 = 0;
            for (int i3 = 0; i3 < 7; i3++) {
              i2 += getCapacity(i3);
            }

            int token = 0;
            GameLoader.setStatusText(lookupText(112));
            replaceToken(messageBuffer, token++, formatDigits(i2));
            replaceToken(messageBuffer, token++, formatDigits(k1));
            if (flagK) {
              replaceToken(
                  messageBuffer,
                  token++,
                  (new StringBuffer()).append("||").append(lookupText(113))
                      .toString()
              );
            }
            // Any placeholder up to 4 left unused is blanked, so the optional suffix can shift the
            // tokens that follow.
            for (; token <= 4; token++) {
              replaceToken(messageBuffer, token, "");
            }

            s = messageBuffer.toString();
            break;
          case 46:
            GameLoader.setStatusText(lookupText(108));
            // formatNumber returns the first digit's offset, and the digits run up to index 11. If
            // it returns 9, two characters are used.
            int c10 = formatNumber(levelCount - cameraY2, charBuffer, false);
            replaceToken(
                messageBuffer,
                0,
                String.valueOf(charBuffer, c10, 11 - c10)
            );
            c10 = formatNumber(cameraY2, charBuffer, false);
            replaceToken(
                messageBuffer,
                1,
                String.valueOf(charBuffer, c10, 11 - c10)
            );
            c10 = formatNumber(levelCount, charBuffer, false);
            replaceToken(
                messageBuffer,
                2,
                String.valueOf(charBuffer, c10, 11 - c10)
            );
            c10 = formatNumber(getCapacity(coins), charBuffer, false);
            replaceToken(
                messageBuffer,
                3,
                String.valueOf(charBuffer, c10, 11 - c10)
            );
            c10 = formatNumber(
                levelCount - getTileValue(16, coins, 6),
                charBuffer,
                false
            );
            replaceToken(
                messageBuffer,
                4,
                String.valueOf(charBuffer, c10, 11 - c10)
            );
            s = messageBuffer.toString();
            break;
          case 55:
            s = lookupText(51 + cursorX5);
            break;
          case 57:
            GameLoader.setStatusText(lookupText(77));
            s = messageBuffer.toString();
            // s has already been copied out, so the grown buffer can be replaced. This keeps one
            // long message from holding a large buffer.
            if (messageBuffer.capacity() > 100) {
              messageBuffer = new StringBuffer(100);
            }
            break;
          case 66:
            s = buildStatusText();
            break;
          default:
            s = null;
            break;
        }
      }
      panel.setText(s);
      activePanel = panel;
    } else if (k == 2) {
      livesLeft = getModeSize();
      // The stored choice is clamped to the last entry. With a size of 0 the clamp yields -1.
      if ((bonusTimer = getModeValue()) >= livesLeft) {
        setModeValue(bonusTimer = livesLeft - 1);
      }
    }
    refreshQueue();
    timer.restart();
    scoreValue = timer.elapsed();
    // The deadline is bestDistance = scoreValue + the top 16 bits of column 1. With a start of
    // 1000 and a field of 4000, it is 5000. A zero field means no limit (Integer.MAX_VALUE). If
    // the condition fails, the previous deadline is kept.
    if (checkCondition(lookupSlot(38) & 0xff)) {
      if ((k = getTileValue(0, currentIndex, 1) >>> 16) > 0) {
        bestDistance = scoreValue + k;
      } else {
        bestDistance = 0x7fffffff;
      }
    }
    busy = false;
    markDirty(j != i);
  }

  private static final boolean pressSlot(int i) {
    if (slots[i] != -128) {
      activateSlot(i);
      // Held keys are cleared so the same press does not fire the slot again.
      clearHeldKeys();
      return true;
    } else {
      return false;
    }
  }

  static final void setPendingKey(int key) {
    pendingKey = key;
  }

  static final boolean handlePendingKey() {
    // -1 means no key is pending. activateItem resets it before acting.
    if (pendingKey != -1) {
      return activateItem(pendingKey);
    }
    return false;
  }

  // Keeps the current choice in range, then runs the action bound to the item.
  private static boolean activateItem(int item) {
    pendingKey = -1;
    if (livesLeft > 0) {
      int previous = bonusTimer;
      // The current choice is wrapped into 0..livesLeft-1 each time. It is written back only when
      // wrapping changed it.
      if ((bonusTimer = wrapIndex(bonusTimer, livesLeft, true)) != previous) {
        markDirty(false);
        setModeValue(bonusTimer);
      }
    }
    // An item that matches the open panel's key is consumed by the panel and never reaches the
    // slot table.
    if (activePanel != null && activePanel.getKey() == item) {
      activePanel.select();
      onPanelSelected();
      return true;
    }
    int index = currentIndex;
    int slot;
    // The slot word packs a condition in the low byte, an emitted byte in bits 8-15 and an opcode
    // from bit 16 up.
    if (!checkCondition((slot = lookupSlot(item)) & 0xff)) {
      return false;
    }
    emitByte(slot >> 8 & 0xff);
    // If emitting the byte switched the state, the opcode belongs to the old state and is not run.
    if (index == currentIndex) {
      return runOpcode(slot >> 16);
    }
    return false;
  }
}

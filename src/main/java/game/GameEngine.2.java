package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameEngine implements Runnable {
    static boolean lastScreenActive;
    static boolean finished;
    static Image bannerImage;
    private static boolean isLoading;
    private static boolean paused;
    static Scene scene;
    static final byte[] tempBytes = new byte[28];
    static final int fixedA = toFixedPoint(51);
    static final int fixedB = toFixedPoint(146);
    static final long packedA = packLong(24, 102);
    static final long packedB = packLong(151, 102);
    static int screenMode;
    protected static GameCanvas canvas;
    static GameEngine instance;
    public static final Object lock;
    public static SoundPlayer soundPlayer;
    public static String[] texts;
    protected static Graphics graphics;
    private static int audioMode;
    private static boolean busy;
    static int[] workValues;
    protected static final byte[] keyMap;
    private static DataInputStream imageStream;
    private static boolean started;
    private static boolean stopped;
    private static boolean visible;
    private static boolean ready;
    static byte[][] imageBanks;
    static byte[][] imageHeaders;
    private static int pngLength;
    private static byte[] pixelBuffer;
    private static boolean bufferValid;
    private static long idleTicks;
    private static long lastTime;
    private static long elapsedA;
    private static long elapsedB;
    private static long accumulator;
    private static long heldKeysNegRelease;
    private static int cursorX;
    private static int cursorY;
    private static int cursorX2;
    private static int actionKey;
    static int[][] mapData;
    static int[] mapSizes;
    private static int[] flags;
    static final Dialog[] entities;
    private static int[] itemValues;
    static int activeItem;
    static int activeThreads;
    private static int[] choices;
    private static final Clock timer;
    static int currentIndex;
    private static int levelIndex;
    private static byte slotState;
    static Image backgroundImage;
    static boolean fadeActive;
    static boolean loaded;
    private static byte progressValue;
    private static byte baseX;
    private static byte baseY;
    private static byte fadeMode;
    private static byte animFrame;
    private static byte animSpeed;
    static int tickCount;
    private static boolean allCleared;
    private static boolean extraUnlocked;
    private static boolean[] cleared;
    private static int[] bestScores;
    static byte settingValue;
    static int difficultyLevel;
    static int coins;
    static int chorusLevel;
    static int[] cellStates;
    static byte bassPattern;
    static byte[] cellIndexMap;
    static byte[] levelIndices;
    private static int[] levelScores;
    static byte menuText;

    /**
     * Reads header bytes 3..4 as an unsigned big-endian 16-bit value. Example: 0x01, 0x20 gives
     * 288.
     */
    private static int getSpriteHeight(int id) {
        byte[] data = imageHeaders[id];
        return ((data[3] & 255) << 8) | (data[4] & 255);
    }
    private static int getSpriteDataSize(int id) {
        byte[] data = imageBanks[id];
        // The first two bytes of a bank give the offset of its table. The value read here sits 2
        // bytes past that offset.
        int pos = ((data[0] & 255) << 8) | (data[1] & 255);
        return ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255);
    }

    private static int getSpriteFrameValue(int id, int frame) {
        byte[] data = imageBanks[id];
        int pos = ((data[0] & 255) << 8) | (data[1] & 255);

        // Frame entries are 2 bytes each and start 4 bytes past the table offset. Example: frame 3
        // is read at pos + 10.
        int idx = pos + 4 + (frame << 1);
        return ((data[idx] & 255) << 8) | (data[idx + 1] & 255);
    }

    /**
     * With cached false, a 2-byte length and that many PNG bytes are read into keyMap. With cached
     * true, keyMap and pngLength from the previous load are reused, so nothing may overwrite
     * keyMap in between; saveSaveData also uses it as scratch.
     */
    private static final Image loadImageFromBuffer(boolean cached, byte[] compressed) {
        try {
            // 读取数据 (如果没有缓存)
            if (!cached) {
                // pngLength = 当前 PNG 的长度
                pngLength = imageStream.readUnsignedShort();

                readFully(imageStream, keyMap, 0, pngLength);

                bufferValid = true;
            }

            // 逐块扫描 PNG 直到 IEND，替换 PLTE 块的数据
            int pos = 8;
            // Scanning starts at 8, past the PNG signature. Each chunk is a 4-byte length, a
            // 4-byte type, the data and a 4-byte CRC. If the terminating type is never found,
            // readIntBE runs past keyMap and the exception goes to rethrow.
            while (readIntBE(pos + 4) != 1229278788) {
                int start = pos;
                int length = readIntBE(start);
                start += 4;
                int chunkType = readIntBE(start);
                start += 4;
                if (chunkType == 1347179589) {
                    int end = start + length;

                    // 保存原始数据 (含 CRC)
                    if (!cached) {
                        // The old chunk data and its CRC are kept only on a fresh read. A cached
                        // call reuses the copy already held.
                        pixelBuffer = new byte[length + 4];
                        System.arraycopy(keyMap, start, pixelBuffer, 0, length + 4);
                    }

                    // 写入新的调色板数据
                    System.arraycopy(compressed, 0, keyMap, start, length);

                    // 重新计算 CRC
                    int crc = (int) GameEngine.crc32(keyMap, end - length - 4, length + 4);
                    // The CRC is stored big-endian, so the low byte goes into end + 3 and the high
                    // byte into end.
                    for (int i = 3; i >= 0; i--) {
                        keyMap[end + i] = (byte) crc;
                        crc >>>= 8;
                    }

                    start = end + 4;
                } else {
                    start += length + 4;
                }

                pos = start;
            }

            // 生成图片
            return Image.createImage(keyMap, 0, pngLength);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private static final int readIntBE(int offset) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result = result << 8 | keyMap[offset++] & 0xff;
        }
        return result;
    }

    /**
     * Game actions are checked in the order UP, DOWN, LEFT, RIGHT and the first match wins, so a
     * vertical press beats a horizontal one. The result is one bit: 1, 4, 8 or 2.
     */
    static final int getMoveDirection() {
        return isPressed(1) ? 1
                : isPressed(6) ? 4
                : isPressed(2) ? 8
                : isPressed(5) ? 2
                : 0;
    }

    static final int getPressedDirection() {
        int direction = 0;
        if (isPressed(1)) {
            direction = 1;
        } else if (isPressed(6)) {
            direction = 4;
        } else if (isPressed(2)) {
            direction = 8;
        } else if (isPressed(5)) {
            direction = 2;
        }
        return direction;
    }

    static final boolean isKeyHeld(int keyCode) {
        if (keyCode >= 0) return ((elapsedA & (1L << keyCode)) > 0L);
        return ((elapsedB & (1L << (-keyCode))) > 0L);
    }

    static final boolean isPressed(int nKey) {

        return ((idleTicks & (1L << nKey)) > 0L);
    }

    static final void clearPressed() {
        idleTicks = 0L;
    }

    static final void clearHeldKeys() {
        elapsedA = 0L;
        elapsedB = 0L;
    }

    static final int getRepeatKey(int keyCode, int fallback) {

        int now = timer.now();
        int keyIndex = cursorX;
        int previous = cursorY;
        return (keyCode == keyIndex && (keyIndex < previous || now - keyIndex < 800)) ? -keyIndex : keyIndex;
    }

    static final void clearReleasedKeys() {
        // Releases that arrived in the same counter step as their press are applied here. A press
        // and release within one step therefore still shows as pressed for one step.
        idleTicks &= ~lastTime;
        lastTime = 0L;

        elapsedA &= ~accumulator;
        accumulator = 0L;

        elapsedB &= ~heldKeysNegRelease;
        heldKeysNegRelease = 0L;
    }

    static final void onKeyPressed(int nKey) {
        int mappedKey = mapKeyCode(nKey);
        int nAction = mapKeyToAction(mappedKey);

        // While the banner is up, every key is consumed. 1025 sets loading and pause, and 1024
        // drops the banner and forces a redraw.
        if (lastScreenActive) {
            if (mappedKey == 1025) {
                isLoading = true;
                paused = true;
            } else if (mappedKey == 1024) {
                lastScreenActive = false;

                bannerImage = null;
                markDirty(true);
            }
            return;
        }

        if (finished) {
            if (mappedKey == 1025) {
                isLoading = true;
                paused = true;
            } else if (mappedKey == 1024) {
                isLoading = false;
                paused = true;
            }
            return;
        }

        // On screen 18 with choice 2, fire or 1025 shows the last-screen banner. If the image
        // fails to load, bannerImage stays null but the flag is still set, so 1024 can still
        // dismiss it.
        if (currentIndex == 18 && !isPaused() && choices[currentIndex] == 2 && (nAction == 8 || mappedKey == 1025)) {
            lastScreenActive = true;
            try {
                bannerImage = Image.createImage("/last.png");
            } catch (Exception e) {
            }
            return;
        }

        synchronized (GameEngine.lock) {
            // This snapshot lets onKeyReleased tell whether activeThreads has moved since the
            // press. It decides between clearing the key at once and deferring the release.
            cursorX2 = activeThreads;
            if (mappedKey == 0) {
                return;
            } else {
                cursorX = timer.now();

                // Only codes -63..63 are tracked as held keys, with negative codes stored by
                // magnitude in elapsedB. 1024 and 1025 are handled below without a held bit.
                if (mappedKey >= 0 && mappedKey <= 63) {
                    elapsedA |= (1L << mappedKey);
                    accumulator &= ~(1L << mappedKey);
                } else if (mappedKey < 0 && mappedKey >= -63) {
                    elapsedB |= (1L << -mappedKey);
                    heldKeysNegRelease &= ~(1L << -mappedKey);
                }

                int key = mappedKey;
                int nCaught;

                // While paused, only 1025, actionKey or 53 resume the game, yet every key is
                // consumed. The select sound plays only with audio on and outside the listed
                // screens.
                if (isPaused()) {
                    if (key == 1025 || key == actionKey || key == 53) {
                        if (currentIndex != 17 && currentIndex != 74) {
                            if (currentIndex != 34 && currentIndex != 8 && currentIndex != 1) {
                                if (currentIndex != 3 && currentIndex != 49 && currentIndex != 28
                                        && currentIndex != 16 && currentIndex != 68 && currentIndex != 27
                                        && currentIndex != 29 && currentIndex != 46 && currentIndex != 47
                                        && currentIndex != 40 && currentIndex != 41 && currentIndex != 43
                                        && currentIndex != 20 && currentIndex != 21 && currentIndex != 22
                                        && currentIndex != 44 && currentIndex != 45 && currentIndex != 42
                                        && audioMode != 0) {

                                    SoundPlayer.play(SoundPlayer.selectSound);
                                }
                            }
                        }

                        resumeGame();
                        markDirty(true);
                    }

                    nCaught = 1;
                } else if (key == 1025) {
                    // A soft key first tries its primary slot, then its fallback slot.
                    if (!activateSlot(0)) {
                        activateSlot(5);
                    }
                    nCaught = 1;
                } else if (key == 1024) {
                    if (!activateSlot(1)) {
                        activateSlot(3);
                    }
                    nCaught = 1;
                } else if (key == 0) {
                    activateSlot(3);
                    nCaught = 1;
                } else {
                    nCaught = 0;
                }

                if (nCaught != 0) {
                    return;
                }

                // Action bits feed isPressed. Setting one also cancels any release still waiting
                // for clearReleasedKeys.
                if (nAction != 0) {
                    idleTicks |= (1L << nAction);
                    lastTime &= ~(1L << nAction);
                }

                if (activatePending()) {
                    return;
                } else {
                    // levelIndex is the option count. On the listed screens, up or down changes
                    // the choice, and a change consumes the key.
                    if (levelIndex != 0) {
                        int currentChoice = choices[currentIndex];
                        int nextChoice = currentChoice;
                        switch (currentIndex) {
                            case 6:
                            case 8:
                            case 31:
                            case 18:
                            case 44:
                                nextChoice = wrapSelection(currentChoice, levelIndex, true);
                        }

                        if (nextChoice != currentChoice) {
                            recordChoice(nextChoice);

                            nCaught = 1;
                        } else {
                            nCaught = 0;
                        }
                    } else {
                        nCaught = 0;
                    }

                    if (nCaught != 0) {
                        return;
                    } else {
                        if (nAction != 0) {
                            if ((nAction == 8 && consumeSlot(5)) || (nAction == 0 && consumeSlot(4)) || activateItem(-nAction)) {
                                return;
                            }
                        }

                        activateItem(39);
                    }
                }
            }
        }
    }

    static final void onKeyReleased(int nKey) {
        int mappedKey = mapKeyCode(nKey);

        synchronized (GameEngine.lock) {
            if (mappedKey == 0) {
                return;
            }

            // 记录松开的时间
            cursorY = timer.now();

            // 按下后已过了一帧则立即清除，否则留到 clearReleasedKeys 再清除
            if (activeThreads > cursorX2) {
                if (mappedKey >= 0 && mappedKey <= 63) {
                    elapsedA &= ~(1L << mappedKey);
                } else if (mappedKey < 0 && mappedKey >= -63) {
                    elapsedB &= ~(1L << (-mappedKey));
                }
            } else {
                if (mappedKey >= 0 && mappedKey <= 63) {
                    accumulator |= (1L << mappedKey);
                } else if (mappedKey < 0 && mappedKey >= -63) {
                    heldKeysNegRelease |= (1L << (-mappedKey));
                }
            }

            int nAction = mapKeyToAction(mappedKey);

            if (nAction != 0) {
                if (activeThreads > cursorX2) {
                    idleTicks &= ~(1L << nAction);
                } else {
                    lastTime |= (1L << nAction);
                }
            }
        }
    }

    /**
     * Valid selections are 0..count-1. With wrap set, stepping past either end jumps to the other
     * end; otherwise the selection clamps. Example: count 4, selection 3, step +1 gives 0 with
     * wrap and 3 without. Pressed actions are cleared only on a move, so one press moves one step.
     */
    private static int wrapSelection(int selection, int count, boolean wrap) {
        int step = dirY(getMoveDirection());
        count--;
        if (step != 0) {
            selection += step;
            if (selection < 0) {
                selection = wrap ? count : 0;
            }

            if (selection > count) {
                selection = wrap ? 0 : count;
            }

            clearPressed();
        }

        return selection;
    }

    private static int mapKeyToAction(int nKey) {

        // 0 映射为 FIRE (8)，1024/1025 不对应任何动作
        if (nKey == 0) {
            return 8;
        }

        if (nKey == 1024) {
            return 0;
        }
        if (nKey == 1025) {
            return 0;
        }
        return ((Canvas) canvas).getGameAction(nKey);
    }

    /**
     * Only the first record is read. A missing or empty store, or any exception, falls back to
     * applyStateByName. The "gamedata" layout is 37 bytes: 7 single bytes, then 6 of (1 flag +
     * 4-byte int). The "emmagf" layout is 74 bytes.
     */
    static final void loadSaveData(String path) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(path, false);
            if (recordStore == null) {
                applyStateByName(path);
                return;
            }
            if (recordStore.getNumRecords() == 0) {
                applyStateByName(path);
                return;
            }
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()) {
                byte[] data = recordEnum.nextRecord();
                System.arraycopy(data, 0, keyMap, 0, data.length);
            }

            byte[] data = keyMap;

            if (path.equals("gamedata")) {
                int p = 0;
                settingValue = data[p++];
                progressValue = data[p++];
                audioMode = data[p++];
                loaded = data[p++] != 0;
                fadeActive = data[p++] != 0;
                allCleared = data[p++] != 0;
                extraUnlocked = data[p++] != 0;
                for (int i = 0; i < 6; i++) {
                    cleared[i] = data[p++] != 0;
                    // Ints are little-endian. Each shifted byte is masked so sign extension cannot
                    // leak into higher bits. Example: bytes 0x10, 0x27, 0, 0 give 10000.
                    bestScores[i] =
                            (data[p++] & 0xff) |
                                    (data[p++] << 8 & 0xff00) |
                                    (data[p++] << 16 & 0xff0000) |
                                    (data[p++] << 24 & 0xff000000);
                }
            } else if (path.equals("emmagf")) {
                int p = 0;
                difficultyLevel = data[p++];
                coins =
                        (data[p++] & 0xff) |
                                (data[p++] << 8 & 0xff00) |
                                (data[p++] << 16 & 0xff0000) |
                                (data[p++] << 24 & 0xff000000);
                // chorusLevel is saved as tickCount - chorusLevel and restored against the current
                // tickCount, so only the gap is kept. Example: saved at tickCount 100 with
                // chorusLevel 40 stores 60, and loading at tickCount 10 gives -50.
                chorusLevel = tickCount - (
                        (data[p++] & 0xff) |
                                (data[p++] << 8 & 0xff00) |
                                (data[p++] << 16 & 0xff0000) |
                                (data[p++] << 24 & 0xff000000)
                );
                for (int i = 0; i < 7; i++) {
                    cellStates[i] =
                            (data[p++] & 0xff) |
                                    (data[p++] << 8 & 0xff00) |
                                    (data[p++] << 16 & 0xff0000) |
                                    (data[p++] << 24 & 0xff000000);
                }

                baseX = data[p++];
                baseY = data[p++];
                animFrame = data[p++];
                animSpeed = data[p++];
                fadeMode = data[p++];

                bassPattern = data[p++];
                menuText = data[p++];

                for (int i = 0; i < 5; i++) {
                    cellIndexMap[i] = data[p++];
                    levelIndices[i] = data[p++];

                    levelScores[i] =
                            (data[p++] & 0xff) |
                                    (data[p++] << 8 & 0xff00) |
                                    (data[p++] << 16 & 0xff0000) |
                                    (data[p++] << 24 & 0xff000000);
                }
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            applyStateByName(path);
        }
    }

    /**
     * The field order must match loadSaveData exactly. The first record is overwritten, or one is
     * added. Any other path writes a zero-length record, and failures are ignored.
     */
    static final void saveSaveData(String path) {
        try {
            int size = 0;
            byte[] data = keyMap;

            int p = 0;

            if (path.equals("gamedata")) {
                data[p++] = (byte) settingValue;
                data[p++] = (byte) progressValue;
                data[p++] = (byte) audioMode;
                data[p++] = (byte) (loaded ? 1 : 0);
                data[p++] = (byte) (fadeActive ? 1 : 0);
                data[p++] = (byte) (allCleared ? 1 : 0);
                data[p++] = (byte) (extraUnlocked ? 1 : 0);
                for (int i = 0; i < 6; i++) {
                    data[p++] = (byte) (cleared[i] ? 1 : 0);
                    p = writeIntLE(data, p, bestScores[i]);
                }
                size = p;
            } else if (path.equals("emmagf")) {
                data[p++] = (byte) difficultyLevel;
                p = writeIntLE(data, p, coins);
                p = writeIntLE(data, p, tickCount - chorusLevel);
                for (int i = 0; i < 7; i++) {
                    p = writeIntLE(data, p, cellStates[i]);
                }

                data[p++] = baseX;
                data[p++] = baseY;
                data[p++] = animFrame;
                data[p++] = animSpeed;
                data[p++] = fadeMode;
                data[p++] = bassPattern;
                data[p++] = menuText;
                for (int i = 0; i < 5; i++) {
                    data[p++] = cellIndexMap[i];
                    data[p++] = levelIndices[i];
                    p = writeIntLE(data, p, levelScores[i]);
                }
                size = p;
            }

            RecordStore recordStore = RecordStore.openRecordStore(path, true);

            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(keyMap, 0, size);
            } else {
                RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
                if (recordEnum.hasNextElement()) {
                    recordStore.setRecord(recordEnum.nextRecordId(), keyMap, 0, size);
                } else {
                    recordStore.addRecord(keyMap, 0, size);
                }
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Only the low byte is taken each time, so the arithmetic shift of a negative value does no
     * harm. Example: 10000 becomes 0x10, 0x27, 0x00, 0x00.
     */
    private static int writeIntLE(byte[] b, int p, int v) {
        b[p++] = (byte) v;
        v >>= 8;
        b[p++] = (byte) v;
        v >>= 8;
        b[p++] = (byte) v;
        v >>= 8;
        b[p++] = (byte) v;
        return p;
    }

    static final int getTileValue(int layer, int row, int col) {
        // Each layer is row-major with mapSizes[layer] entries per row. Example: width 5, row 2,
        // col 3 reads index 13.
        return mapData[layer][mapSizes[layer] * row + col];
    }

    private static int divideFixed(int dividend, int divisor) {
        // The result is the quotient in 1/4096 units. Example: 3 / 4 gives 3072. The long keeps
        // the shift from overflowing, and a zero divisor throws ArithmeticException.
        return (int) (((long) dividend << 12) / divisor);
    }

    /**
     * The table is built once and must stay ascending for the binary search. The target is shifted
     * left by 4 before comparing. The search stops at an entry within 572 of it. If low meets high
     * first, that mid is returned even when it is farther off; for target 0 the result is index 0.
     */
    private static int findScaleIndex(int target) {
        if (flags == null) {
            flags = new int[]{
                    0, 1144, 2289, 3435, 4583,
                    5734, 6888, 8047, 9210, 10380,
                    11556, 12739, 13930, 15130, 16340,
                    17560, 18792, 20036, 21294, 22566,
                    23853, 25157, 26478, 27818, 29179,
                    30560, 31964, 33392, 34846, 36327,
                    37837, 39378, 40951, 42560, 44205,
                    45889, 47615, 49385, 51202, 53070,
                    54991, 56970, 59009, 61113, 63287, 65536
            };
        }

        // 二分查找与 target 相差小于 572 的表项
        target <<= 4;
        int low = 0;
        int high = flags.length - 1;
        int mid = (high + low) / 2;
        int diff;
        while ((diff = abs(flags[mid] - target)) >= 572) {
            if (flags[mid] > target) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
            mid = (low + high) / 2;
            if (low >= high) {
                break;
            }
        }

        return mid;
    }

    static final boolean isWithinRadius(int x1, int y1, int x2, int y2, int radius) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        // Longs keep the squares from overflowing int. The boundary counts as inside: (0,0) to
        // (3,4) with radius 5 gives 25 <= 25, which is true.
        long radiusSq = (long) radius;

        return (dx * dx + dy * dy <= radiusSq * radiusSq);
    }

    /**
     * Returns null for a missing or unreadable image, so callers must check for null.
     */
    static final Image loadImageSafe(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void restart() {
        clearThread(3);
    }

    static final Dialog getCurrentStage() {
        // Column 2 of row currentIndex in layer 0 holds a stage only when its low byte is 1. Bits
        // 8..15 then index entities. Example: 0x0301 gives entities[3].
        int mapData = getTileValue(0, currentIndex, 2);

        if ((mapData & 255) != 1) {
            return null;
        }
        int stageId = mapData >> 8 & 255;
        Dialog stage = entities[stageId];
        return stage;
    }


}

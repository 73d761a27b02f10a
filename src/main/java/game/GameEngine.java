package game;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements Runnable {

    static boolean lastScreenActive;

    static boolean finished;

    static Image bannerImage;

    private static boolean isLoading;

    private static boolean paused;

    static __Entry currentEntry;

    static Renderer currentLevel;

    static final byte[] keyBufferA = new byte[28];

    static final byte[] keyBufferB = new byte[28];

    private static long baseTime = packLong(toFixedPoint(17), toFixedPoint(172));

    static final int gameWidth = toFixedPoint(51);

    static final int gameHeight = toFixedPoint(146);

    static final int tileSize = toFixedPoint(25);

    static final int frameDelay = toFixedPoint(20);

    static final long keyMaskA = packLong(24, 102);

    static final long initialTimer = packLong(151, 102);

    static int frameCounter;

    protected static GameScreen canvas;

    static GameEngine instance;

    public static final Object lock;

    public static SoundPlayer currentScreen;

    public static String[] labels;

    public static int[] midiLengths;

    protected static Graphics graphics;

    private static int audioMode;

    private static int soundStateSaved;

    private static int lastSound;

    private static boolean loaded;

    private static int[] sinTable;

    static int[] loadStats;

    /**
     * keyMap is a shared scratch buffer. loadResource, readResourceLength and the image loaders
     * all overwrite it, so its contents only hold until the next load.
     */
    protected static final byte[] keyMap;

    private static DataInputStream imageStream;

    private static int imageMask;

    private static int imageIndex;

    private static int firstImageFrom;

    private static int lastImageTo;

    private static boolean fontsLoaded;

    private static boolean fadeActive;

    private static boolean isInitialized;

    private static boolean dataLoaded2;

    private static long lastCheckTime;

    private static boolean inputLocked;

    private static boolean isGameOver;

    private static boolean finished2;

    private static int currentStateA;

    private static int currentStateB;

    private static int currentStateC;

    static byte[][] imageBanks;

    static byte[][] imageHeaders;

    static byte[][] pageData;

    static int pageCount;

    static Image[] imageCache;

    static byte[] flagBuffer;

    static int flagCount;

    private static int imageType;

    private static int imageWidth;

    private static int imageHeight;

    private static int imageLength;

    private static byte[] pixelBuffer;

    private static boolean bufferValid;

    static Font[] fonts;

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

    static final TextPager[] entities;

    private static String[] labels2;

    static char separator;

    private static int[] buffer;

    static int cursorX4;

    static int cursorX5;

    private static int selectedIndex;

    private static Thread[] threads;

    static int activeThreads;

    static volatile int gameStatus;

    static long[] frameTimes;

    private static int[] choices;

    private static final RandomSource timer;

    static int currentIndex;

    private static int lastIndex;

    private static int[] slots;

    private static int[] itemCounts;

    private static int levelIndex;

    private static int scoreValue;

    private static int bestDistance;

    static int coins2;

    static boolean dirty;

    static boolean dirty2;

    private static TextPager activePanel;

    private static int livesLeft;

    private static int bonusTimer;

    private static boolean fireHeld;

    private static boolean jumpHeld;

    static boolean busy2;

    private static boolean busy;

    private static int baseLevel;

    private static int[] argSlots;

    private static Actor currentAction;

    private static boolean inMenu;

    private static byte[] grid;

    private static Actor[] spriteList;

    private static byte activeKey;

    private static int selectedRow;

    static Image backBuffer;

    static Graphics graphics2;

    static StringBuffer messageBuffer;

    static boolean soundOn;

    static boolean dataLoaded;

    private static byte anchorX;

    private static boolean fadeOut;

    private static boolean fadeIn;

    private static int cameraX;

    private static int cameraY;

    private static boolean isPaused;

    static boolean gameOverFlag;

    static int msgCount;

    static int selectedIndex2;

    static final String[] labelNames;

    static final byte[] byteData;

    private static boolean hasChanged;

    static Actor player;

    private static byte baseX;

    private static byte baseY;

    private static byte fadeMode;

    static byte agentX;

    static byte agentY;

    private static byte animFrame;

    private static byte animSpeed;

    static boolean gameOver;

    private static boolean cheatEnabled;

    static final byte[] headerBytes;

    static final byte[] keyMapB;

    static int tickCount;

    private static boolean boardDirty;

    static final RandomSource clock;

    private static int phase;

    static PooledActor[] entities2;

    static int difficulty;

    static boolean fastMode;

    static char[] charBuffer;

    private static int bitBuffer;

    private static int bitCount;

    private static final int originY;

    private static final int originX;

    private static int[] activeLanes;

    private static long[] laneStartTimes;

    private static long[] keyStates;

    private static int[] laneSpeeds;

    private static int levelRow;

    private static int maxRank;

    static final RandomSource clock2;

    static int cameraX2;

    static int cameraY2;

    private static int bestTime;

    static int levelIndex2;

    static int minSurvival;

    static int cameraX3;

    static boolean autoPlay;

    static int cameraY3;

    private static int elapsedBonus;

    static int originX2;

    static int originY2;

    static int hitZ;

    private static int fadeLevel;

    static int bulletCount;

    static int[] cellGrid;

    private static boolean exitRequested;

    static int lastSpawnTick;

    static int currentMode;

    private static int maxMode;

    static int queuedCount;

    static int activeCount;

    static int lastRow;

    static boolean bossSpawned;

    static int hitCount;

    private static byte[] doorStates;

    static Unit bullets;

    static long randomSeedA;

    static long randomSeedB;

    static int activeSlots;

    static int extraBlocks;

    static int goalZ;

    static int battleTimer;

    static int hitState;

    static int draws;

    static long checkpoint;

    public static int lives;

    static Unit gameSession;

    static Unit pendingAction;

    private int pauseDelay = 20;

    static int mapWidth;

    static int mapHeight;

    static int mapDepth;

    static int mapRows;

    static int mapOffset;

    static int mapOrigin;

    private static int smoothX;

    private static int smoothY;

    private static int offsetX;

    private static int offsetY;

    private static int cursorX3;

    private static int stageE;

    private static int stageF;

    private static int stageG;

    private static int stageH;

    private static int stageI;

    private static int stageJ;

    static int cursorSpeedX;

    static int cursorPosX;

    static int cursorPosY;

    static int activeCount2;

    static int deaths;

    static int cooldownZ;

    static int expireAge;

    static short[] shortsA;

    static short[] shortsB;

    static int rowSpan;

    static int colSpan;

    static int rowOffset;

    static int colOffset;

    static int pathIndex;

    static int pathLength;

    static int pathStep;

    static int pathCount;

    static int frameIndex;

    static int beatCounter;

    static int beatTotal;

    static int[] frameSizes;

    static int beatInterval;

    static Unit controller;

    private static boolean flagK;

    private static boolean flagL;

    private static boolean[] mutedChannels;

    private static int[] bestScores;

    private static int menuFlags;

    static int pendingStep;

    static byte currentSlot;

    static int loadPhase;

    static byte difficultyLevel;

    static int coins;

    static int levelCount;

    static int loadResult;

    static int chorusLevel;

    static int delayLevel;

    private static boolean flagM;

    private static boolean flagN;

    static int[] cellStates;

    private static boolean channelMuted;

    private static boolean flagP;

    private static int cursorIndex;

    private static int cursorEnd;

    private static long lastKey;

    private static final int[] levelThresholds;

    private static byte[][] levelCounts;

    static byte[][] cellTypes;

    static byte[][] bassSequences;

    static byte bassPattern;

    static byte[] cellIndexMap;

    static byte[] levelIndices;

    private static int[] levelScores;

    private static int nextCheck;

    static byte menuText;

    private static long lastPosition;

    static int baseRow;

    static int scrollY;

    private static int trackLoop;

    private static int trackLoopEnd;

    static int tempo;

    static int tempoBase;

    static int gridRow;

    static int gridColumn;

    static boolean needsReset;

    static int clampOffset;

    private static long lastTick;

    static int beatCount;

    static int barCount;

    public static boolean allCleared;

    static {
        int[] keyCodes = {111, 72, 33, -6};
        frameCounter = 70;
        lock = new Object();
        labels = new String[]{"/res000.mid", "/res001.mid", "/res002.mid", "/res003.mid",
                "/res004.mid", "/res005.mid", "/res006.mid", "/res007.mid",
                "/res008.mid", "/blank.mid"};
        midiLengths = new int[]{1964, 324, 1239, 5547, 2876, 3442, 5329, 2220, 576, 148};
        audioMode = 1;
        soundStateSaved = 1;
        lastSound = -1;
        sinTable = new int[91];
        // Builds the quarter sine table (16.16 fixed point) by stepping a rotation in 8.24 fixed point
        sinTable[0] = 0;
        // 2555 is (1 − cos 1°)·2^24 and 292802 is sin 1°·2^24, so each pass turns (x, y) by one
        // degree. After 90 passes, sinTable[j] holds sin j° with 65536 meaning 1.0.
        int x = 0;
        int y = 16777216;
        int COSINE_DELTA = 2555;
        int SINE_DELTA = 292802;
        for (int j = 0; j < 90; ) {
            int prevY = y;
            // The x update below needs the value y had before this turn, which is why it is kept
            // in prevY.
            y -= (int) ((long) COSINE_DELTA * (long) y >> 24) +
                    (int) ((long) SINE_DELTA * (long) x >> 24);
            x += (int) ((long) SINE_DELTA * (long) prevY >> 24) -
                    (int) ((long) COSINE_DELTA * (long) x >> 24);
            j++;
            // Shifting right by 8 turns 8.24 into 16.16, so sinTable[30] is about 32768 and
            // sinTable[90] is about 65536.
            sinTable[j] = x >> 8;
        }
        loadStats = new int[2];
        keyMap = new byte[13380];
        inputLocked = false;
        imageBanks = new byte[70][];
        fonts = new Font[2];
        actionKey = -5;
        entities = new TextPager[4];
        threads = new Thread[4];
        gameStatus = 0;
        frameTimes = new long[75];
        choices = new int[75];
        timer = new RandomSource(null);
        currentIndex = 0;
        lastIndex = -1;
        slots = new int[6];
        itemCounts = new int[16];
        // Starting at Integer.MAX_VALUE makes any first distance smaller.
        bestDistance = Integer.MAX_VALUE;
        busy = false;
        baseLevel = -128;
        argSlots = new int[75];
        grid = new byte[8800];
        spriteList = new Actor[32];
        backBuffer = null;
        graphics2 = null;
        messageBuffer = new StringBuffer(100);
        labelNames = new String[15];
        byteData = new byte[15];
        headerBytes = new byte[3];
        keyMapB = new byte[3];
        tickCount = 0;
        clock = new RandomSource(timer);
        entities2 = new PooledActor[64];
        charBuffer = new char[11];
        bitBuffer = RandomSource.nextInt();
        bitCount = 0;
        originY = toFixedPoint(1) / 16;
        originX = toFixedPoint(1) / 16;
        activeLanes = new int[10];
        laneStartTimes = new long[10];
        keyStates = new long[10];
        laneSpeeds = new int[10];
        clock2 = new RandomSource(timer);
        cellGrid = new int[12];
        lastSpawnTick = 0;
        currentMode = -1;
        maxMode = 0;
        lastRow = -1;
        bossSpawned = false;
        doorStates = new byte[4];
        stageE = 45;
        frameSizes = new int[4];
        mutedChannels = new boolean[6];
        bestScores = new int[6];
        cellStates = new int[7];
        levelThresholds = new int[]{853, 1706};
        int[] timings = {600, 200};
        levelCounts = new byte[3][4];
        cellTypes = new byte[3][];
        bassSequences = new byte[3][];
        cellIndexMap = new byte[5];
        levelIndices = new byte[5];
        levelScores = new int[5];
        int[] lightColors = {5598651, 16772812, 12661043};
        int[] darkColors = {17612, 16777215, 15073280};
        int[] baseColors = {204, 13421772, 13369344};
        int[] brightColors = {255, 16777215, 16711680};
        int[] accentColors = {13931341, 2312591};
    }

    GameEngine(__Entry entry) {
        // The resource loaders reach resources through instance.getClass(). Any load attempted
        // before this constructor runs ends in an exception, which the loaders swallow.
        instance = this;
        currentEntry = entry;
        currentLevel = new Renderer();
    }

    public static final void tickScreen() {
        if (currentScreen != null)
            SoundPlayer.update();
    }

    private static void handleScreenEvent(int event) {
        if (currentScreen != null && audioMode != 0) {
            SoundPlayer.prepare(event);
            SoundPlayer.play(event);
        }
    }

    private static void setPaused(boolean pause) {
        // This only acts when the requested state differs from the current one (audioMode > 0).
        // Because of that, a repeated false cannot overwrite the saved mode with 0. True restores
        // the saved mode, and false saves it and mutes.
        if (pause != audioMode > 0) {
            if (pause) {
                audioMode = soundStateSaved;
            } else {
                soundStateSaved = audioMode;
                audioMode = 0;
            }
        }

    }

    /**
     * Negative indexes mean no text and return null.
     */
    private static String lookupText(int index) {
        return index < 0 ? null : GameTexts.texts[index];
    }

    static final int signum(int value) {
        if (value == 0)
            return 0;
        if (value < 0)
            return -1;
        else
            return 1;
    }

    static final int abs(int i) {
        return i >= 0 ? i : -i;
    }

    static final int max(int i, int j) {
        return i <= j ? j : i;
    }

    static final int min(int i, int j) {
        return i >= j ? j : i;
    }

    /**
     * This assumes j ≤ k: clamp(5, 0, 3) is 3 and clamp(−2, 0, 3) is 0.
     */
    static final int clamp(int i, int j, int k) {
        return i < j ? j : i <= k ? i : k;
    }

    static final int cosScaled(int angle, int scale) {
        return sinScaled(angle + 90, scale);
    }

    static final int sinScaled(int angle, int scale) {
        // The angle is normalized to 0..359 first, so negative angles work. The table has 91
        // entries because 180 − 90 indexes sinTable[90].
        angle %= 360;
        if (angle < 0)
            angle += 360;
        long value = 0L;
        switch (angle / 90) {
            case 0:
                value = sinTable[angle];
                break;
            case 1:
                value = sinTable[180 - angle];
                break;

            case 2:
                value = -sinTable[angle - 180];
                break;

            case 3:
                value = -sinTable[360 - angle];
                break;
        }
        // The product is taken in long before the 16.16 shift, so sinScaled(30, 100) = 100·32768
        // >> 16 = 50. Negative results round toward minus infinity.
        return (int) (value * scale >> 16);
    }

    /**
     * bound must be positive, because zero throws ArithmeticException.
     */
    static final int randomBelow(int bound) {
        return abs(RandomSource.nextInt()) % bound;
    }

    // Replaces each "{token}" placeholder (up to three digits) with the replacement text.
    static final void replaceToken(StringBuffer sb, int token, String replacement) {
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '{') {
                int value = 0;
                int j = i + 1;
                while (j < i + 4 && j < sb.length()) {
                    int b = sb.charAt(j) - 48;
                    if (b < 0 || b >= 10) {
                        // A non-digit whose code is 48 + 77 = 125 is '}', so "{12}" matches token
                        // 12. "{}" matches token 0, and a fourth digit ends the scan with no
                        // replacement.
                        if (b == 77 && value == token) {
                            sb.delete(i, ++j);
                            sb.insert(i, replacement);
                            // Jumping past the inserted text means placeholders inside the
                            // replacement are never expanded.
                            i += replacement.length() - 1;
                        }
                        break;
                    }
                    value = value * 10 + b;
                    j++;

                }
            }
        }
    }

    /**
     * Bit 0x2 gives +1 and bit 0x8 gives −1, so setting both cancels to 0. dirY does the same with
     * 0x4 and 0x1.
     */
    static final int dirX(int i) {
        return ((i & 0x2) == 0 ? 0 : 1) + ((i & 0x8) == 0 ? 0 : -1);
    }

    static final int dirY(int i) {
        return ((i & 0x4) == 0 ? 0 : 1) + ((i & 0x1) == 0 ? 0 : -1);
    }

    // A vector is stored as one long: x in the high word, y in the low word.
    static long packLong(int high, int low) {
        // The low word is masked so a negative y does not fill the high word with ones. For
        // example, packLong(1, −1) is 0x00000001FFFFFFFF.
        return (long) high << 32 | (long) low & 0xffffffffL;
    }

    static int highWord(long value) {
        return (int) (value >> 32);
    }

    static int lowWord(long value) {
        return (int) (value);
    }

    /**
     * Each word is added on its own and wraps independently, so a carry out of y never changes x.
     * The same holds for subFixed and mulFixed.
     */
    static long addFixed(long a, long b) {
        return (long) ((int) (a >> 32) + (int) (b >> 32)) << 32 | ((long) ((int) (a) + (int) (b)) & 0xffffffffL);
    }

    static long subFixed(long a, long b) {
        return (long) ((int) (a >> 32) - (int) (b >> 32)) << 32 | ((long) ((int) (a) - (int) (b)) & 0xffffffffL);
    }

    static long mulFixed(long a, int b) {
        return (long) ((int) (a >> 32) * b) << 32 | ((long) ((int) (a) * b) & 0xffffffffL);
    }

    /**
     * Both words are truncated toward zero, and a zero divisor throws ArithmeticException.
     */
    private static long divFixed(long a, int b) {
        return (long) ((int) (a >> 32) / b) << 32 | ((long) ((int) (a) / b) & 0xffffffffL);
    }

    static boolean isWithinRadius(long point, int radius) {
        long x = highWord(point);
        long y = lowWord(point);
        // The squares are taken in long so large components do not overflow. A point exactly on
        // the radius counts as outside.
        return x * x + y * y < (long) radius * (long) radius;
    }

    static final long rotateVector(long vector, int angle) {
        int x = highWord(vector);
        int y = lowWord(vector);
        return packLong(cosScaled(angle, x) - sinScaled(angle, y), cosScaled(angle, y) + sinScaled(angle, x));
    }

    // Returns the direction of the vector in degrees (0..359).
    static final int angleOf(long vector) {
        int x = highWord(vector);
        int y = lowWord(vector);
        // A zero vector falls into this branch and yields 270.
        if (x == 0) {
            if (y > 0)
                return 90;
            else
                return 270;
        }
        if (y == 0) {
            if (x > 0)
                return 0;
            else
                return 180;
        }
        // The helper only ever receives the smaller magnitude over the larger, a ratio of at most
        // 1. The sign tests then fold the result into the right octant. Equal magnitudes take the
        // else branches.
        int absX = abs(x);
        int absY = abs(y);
        if (x > 0) {
            if (y > 0) {
                if (absX > absY)
                    return findScaleIndex(divideFixed(absY, absX));
                else
                    return 90 - findScaleIndex(divideFixed(absX, absY));
            }
            if (absX > absY)
                return 360 - findScaleIndex(divideFixed(absY, absX));
            else
                return 270 + findScaleIndex(divideFixed(absX, absY));
        }
        if (y > 0) {
            if (absX > absY)
                return 180 - findScaleIndex(divideFixed(absY, absX));
            else
                return 90 + findScaleIndex(divideFixed(absX, absY));
        }
        if (absX > absY)
            return 180 + findScaleIndex(divideFixed(absY, absX));
        else
            return 270 - findScaleIndex(divideFixed(absX, absY));
    }

    // Starts the sequence on the first call; later calls report whether it has finished.
    private static boolean stepSequence(int step) {
        if (!isGameOver) {
            isGameOver = true;
            finished2 = false;
            currentStateA = step;
            currentStateB = -1;
            currentStateC = -1;
            loadStats[0] = 1;
            loadStats[1] = 0;
        } else {
            // While the worker in slot 0 is still busy, this reports false and does not restart
            // it.
            if (!isSlotFree(0))
                return false;
            // Once finished2 is set, this clears isGameOver and returns true, so the next call
            // starts a fresh sequence.
            if (finished2) {
                isGameOver = false;
                return true;
            }
        }
        // A new sequence begins with loadStats[0] = 1 and loadStats[1] = 0. loadNextImage
        // increments loadStats[1] for each image stored.
        startThread(0, 10);
        return false;
    }

    static final int loadResource(String name) {
        int count = 0;
        // A missing resource throws inside this block and is swallowed, so the caller sees 0
        // bytes.
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(name));
            count = readFully(dis, keyMap, 0, 13380);
            dis.close();
        } catch (Exception exception) {

        }
        return count;
    }

    private static int readResourceLength(String name, int h, boolean scaled) {
        int length = 0;
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(name));
            // The file starts with a 2-byte big-endian length. That value is returned even if
            // fewer bytes were actually read.
            length = dis.readUnsignedShort();
            if (length > 0)
                readFully(dis, keyMap, 0, length);
            dis.close();
        } catch (Exception exception) {

        }
        return length;
    }

    static final int readFully(DataInputStream dis, byte[] buffer, int offset, int length) throws IOException {
        int pos = 0;
        int read = 0;
        do {
            // Each count is added at the start of the next pass, so the −1 returned at end of
            // stream is never added. When the buffer fills, one extra zero-length read runs and
            // returns 0. The result can be less than length.
            pos += read;
            read = dis.read(buffer, 0 + pos, length - pos);
        } while (pos < length && read > 0);
        return pos;
    }

    /**
     * The slot stays null until loadNextImage has stored that frame's image.
     */
    static final Image getImage(int bank, int frameIndex) {
        int spriteValue = getSpriteFrameValue(bank, frameIndex);
        return imageCache[spriteValue];
    }

    private static boolean finishImageLoading() {
        // Skipped entries cost nothing, but the loop stops after the first image actually loaded,
        // so each call decodes at most one image. The work is spread over repeated calls until
        // imageIndex reaches flagCount.
        for (boolean loadedAny = false; imageIndex < flagCount && !loadedAny; loadedAny = loadNextImage()) {

        }

        if (imageIndex == flagCount) {
            try {
                imageStream.close();
            } catch (Exception exception) {

            }
            imageStream = null;

            for (int i = 0; i < 70; i++) {
                int spriteSize;
                if (needsImage(i) && (spriteSize = getSpriteDataSize(i)) > 0) {
                    Image image = imageCache[getSpriteFrameValue(i, 0)];
                    byte[] header = imageBanks[i];

                    int size = spriteSize;
                    byte[] bytes3 = imageBanks[i];
                    int value;
                    int count;
                    // Header bytes 0–1 are a big-endian value. Any value other than 7 gives (value
                    // − 7) / 4 frames, so 47 gives 10. For 7, bytes 6 and 7 divide the image size:
                    // a 64×32 image with 16 and 16 gives 4·2 = 8, and a zero in byte 6 means the
                    // data size is used as the count.
                    if ((value = (imageBanks[i][0] & 0xFF) << 8 | bytes3[1] & 0xFF) != 7) {
                        count = (value - 7) / 4;
                    } else {
                        int columns = bytes3[6] & 0xFF;
                        int rows = bytes3[7] & 0xFF;
                        count = (columns == 0) ? size : (image.getWidth() / columns) * (image.getHeight() / rows);
                    }

                    // The count is stored in one byte, so counts above 255 wrap.
                    header[8] = (byte) count;
                }
            }

            System.out.println("OK");

            return true;
        }
        return false;
    }

    private static boolean loadNextImage() {
        boolean loadedAny = false;
        try {
            int spriteHeight = getSpriteHeight(imageIndex);

            // Moving to a different file invalidates the cached pixel data, so a shared bank is
            // never assumed across files.
            if (imageIndex != 0 && spriteHeight != getSpriteHeight(imageIndex - 1)) {
                bufferValid = false;
            }

            boolean sameBank = sharesImageBank(spriteHeight, imageIndex);

            if (flagBuffer[imageIndex] == 1 && imageCache[imageIndex] == null) {
                if (!sameBank) {
                    if (imageStream != null) {
                        imageStream.close();
                    }
                    imageStream = new DataInputStream(instance.getClass().getResourceAsStream("/images" + spriteHeight));
                    // The first 5 bytes of each images file are skipped, and the type byte that
                    // follows is read only when the file is opened. Every later entry of the same
                    // file reuses that imageType.
                    imageStream.skipBytes(5);
                }

                Image[] images = imageCache;
                int index = imageIndex;
                boolean cached = sameBank;

                if (!sameBank) {
                    imageType = imageStream.readUnsignedByte();
                }

                Image image = null;

                if (imageType == 2) {
                    boolean cached2 = cached;
                    int width = ((imageHeaders[imageIndex][0] & 0xFF) << 8) | (imageHeaders[imageIndex][1] & 0xFF);
                    int compression = imageHeaders[imageIndex][2] & 0xFF;

                    if (!cached2) {
                        imageWidth = imageStream.readUnsignedShort();
                        imageHeight = imageStream.readUnsignedShort();

                        pixelBuffer = new byte[imageWidth * imageHeight];
                        bufferValid = true;

                        readFully(imageStream, pixelBuffer, 0, imageWidth * imageHeight);
                    }

                    // The value in header bytes 0–1 selects the default palette. A nonzero high
                    // nibble of byte 2, from 1 to pageCount, overrides it with pageData[nibble −
                    // 1].
                    byte[] palette = pageData[width];

                    if ((compression & 0xF0) != 0) {
                        int paletteIndex;
                        if ((paletteIndex = (compression & 0xF0) >> 4) > 0 && paletteIndex <= pageCount) {
                            palette = pageData[paletteIndex - 1];
                        }
                        // Only the low nibble of byte 2 is passed on to writePng.
                        compression &= 0xFFFFFF0F;
                    }

                    int length = writePng(keyMap, pixelBuffer, imageWidth, imageHeight, palette, compression, true);
                    byte[] data = keyMap;
                    int size = length;
                    image = Image.createImage(data, 0, size);
                }

                // Any type other than 2 reaches here with image still null. These entries are
                // either built from a palette page or read as a length-prefixed encoded image into
                // keyMap.
                if (image == null) {
                    int headerByte;
                    int bankIndex;
                    if ((bankIndex = ((headerByte = imageHeaders[imageIndex][2] & 0xFF) & 0xF0) >> 4) > 0 && bankIndex <= pageCount) {
                        image = loadImageFromBuffer(cached, pageData[bankIndex - 1]);
                    } else {
                        if (!cached) {
                            imageLength = imageStream.readUnsignedShort();

                            readFully(imageStream, keyMap, 0, imageLength);

                            bufferValid = true;
                            pixelBuffer = null;
                        } else if (pixelBuffer != null) {
                            System.arraycopy(pixelBuffer, 0, keyMap, 41, pixelBuffer.length);
                        }

                        byte[] data = keyMap;
                        int size2 = imageLength;
                        image = Image.createImage(data, 0, size2);
                    }
                }

                loadStats[1]++;
                images[index] = image;
                loadedAny = true;
            }
        } catch (Exception exception) {
        }

        // imageIndex advances even when the entry was skipped or its load threw. A failed image
        // leaves its imageCache slot null and is not retried.
        imageIndex++;
        return loadedAny;
    }

    private static boolean needsImage(int index) {
        return (index > 4 && imageBanks[index] != null ? 1 : 0) != 0 &&
                ((getTileValue(6, index, 0) & imageMask) != 0 || firstImageFrom <= index && index <= lastImageTo);
    }

    // True when the previous image of the same file is still in the shared buffer.
    private static boolean sharesImageBank(int spriteHeight, int index) {
        // This walks back over the run of consecutive entries from the same file. It is true if
        // any earlier one in the run was loaded, which means the stream is already open and
        // positioned inside that file. The recursion depth grows with the length of the run.
        return bufferValid && index > 0 && spriteHeight == getSpriteHeight(index - 1) &&
                (imageCache[index - 1] != null || sharesImageBank(spriteHeight, index - 1));
    }
}

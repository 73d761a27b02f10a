package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all game state in static fields and runs the numbered actions that drive menus, loading
 * and the six mini-games chosen by currentGame 0 to 5.
 */
public final class GameEngine implements Runnable {
    static Image bannerImage;
    private static boolean isLoading;
    private static boolean paused;
    static __Entry currentEntry;
    static Renderer currentLevel;
    static final byte[] keyBufferA = new byte[28];
    static final byte[] keyBufferB = new byte[28];
    private static long baseTime = packLong(toFixedPoint(17), toFixedPoint(172));
    static final int gameHeight = toFixedPoint(146);
    static final long initialTimer = packLong(151, 102);
    static int frameCounter;
    static GameEngine instance;
    public static SoundPlayer currentScreen;
    private static int audioMode;
    static int[] loadStats;
    protected static final byte[] tableBytes;
    private static int imageMask;
    private static boolean fontsLoaded;
    private static boolean fadeActive;
    private static boolean dataLoaded2;
    private static boolean finished2;
    private static long idleTicks;
    private static long heldKeysNegRelease;
    static final TextPager[] entities;
    static char separator;
    private static int selectedIndex;
    static int activeThreads;
    private static int[] choices;
    private static final RandomSource timer;
    static int currentIndex;
    // Id of the action to run next.
    private static int lastIndex;
    private static int[] slots;
    private static TextPager activePanel;
    private static boolean busy;
    private static boolean inMenu;
    static Graphics graphics2;
    static boolean soundOn;
    static boolean dataLoaded;
    private static byte maxStage;
    private static boolean isPaused;
    private static boolean fadeIn;
    private static int requestMode;
    private static boolean levelDataPending;
    static boolean gameOverFlag;
    static int busyCount;
    private static boolean hasChanged;
    static Actor player;
    private static byte baseX;
    private static byte baseY;
    private static byte loadedSlot;
    private static byte loadedCellType;
    private static byte loadedBassSequence;
    static boolean gameOver;
    private static boolean cheatEnabled;
    static final byte[] headerBytes;
    private static boolean boardDirty;
    static final RandomSource clock;
    private static int phase;
    static int difficulty;

    // Moving lane objects: in-use flag, position, velocity and speed for each of the ten slots.
    private static int[] activeLanes;
    private static long[] laneStartTimes;
    private static long[] keyStates;
    private static int[] laneSpeeds;
    private static int levelRow;
    private static int stageState;
    static final RandomSource clock2;
    static int currentGame;
    static int roundScore;
    private static int totalScore;
    static int roundIndex;
    static int requiredScore;
    static int roundLength;
    static boolean roundPassed;
    static int menuItemCount;
    private static int elapsedBonus;
    static int originX;
    static int originY;
    static int roundTick;
    private static int finishTick;
    static int timeLeft;
    static int[] cellGrid;
    private static boolean exitRequested;
    static int lastSpawnTick;
    static int lastLane;
    private static int laneRepeats;
    static int spawnedCount;
    static int activeCount;
    static int lastRow;
    static boolean allCleared;
    static int hitCount;
    private static byte[] doorStates;
    static Unit bullets;
    static long randomSeedA;
    static long randomSeedB;
    static int activeSlots;
    static int extraBlocks;
    static int targetCell;
    static int battleTimer;
    static int hitState;
    static int draws;
    static long checkpoint;
    public static int lives;
    static Unit gameSession;
    private int pauseDelay = 20;
    static int maxSpawns;
    static int spawnKind;
    static int spawnChance;
    static int periodA;
    static int periodB;
    static int periodC;
    private static int offsetX;
    private static int offsetY;
    private static int cursorColumn;
    static int cursorRow;
    static int cursorPosX;
    static int cursorPosY;
    static int liveTargets;
    static int recoil;
    static int shakeTimer;
    static int expireAge;
    static short[] shortsA;
    static short[] shortsB;
    static int waveScrollA;
    static int waveTimerA;
    static int waveTimerB;
    static int waveFromA;
    static int waveToA;
    static int waveFromB;
    static int waveToB;
    static int waveScrollB;
    static int playerLane;
    static int waveScrollC;
    static int[] frameSizes;
    static int beatInterval;
    static Unit controller;
    private static boolean resetPending;
    private static boolean allClearedFlag;
    private static boolean[] cleared;
    private static int[] bestScores;
    private static int menuFlags;
    static int shortcutSlot;
    static byte currentSlot;
    static int loadPhase;
    static byte difficultyLevel;
    static int stageIndex;
    static int levelCount;
    static int messageStartTime;
    private static boolean stageCleared;
    private static boolean overlayOpen;
    static int[] stageResults;
    private static boolean proceedFlag;
    private static boolean optionHeld;
    private static int selectedStage;
    private static int pageIndex;
    private static long lastKey;
    static byte[][] cellTypes;
    static byte[][] bassSequences;
    static byte[] cellIndexMap;
    static boolean needsReset;
    static int hitLevel;
    private static long lastTick;
    static int clampOffset;
    static int barCount;

    // Runs the action with the given id.
    private static final void dispatchAction(int index) {
        switch (index) {
            case 1:
                // This toggles audioMode between 0 and 1. Turning it on while currentIndex is 6
                // also switches to state 0.
                if (audioMode == 0) {
                    audioMode = 1;
                    if (currentIndex == 6) {
                        switchState(0);
                    }
                } else {
                    audioMode = 0;
                    tickScreen();
                }
                markDirty(false);
                break;

            case 2:
                isPaused = true;
                setPaused(true);
                break;

            case 3:
                isPaused = false;
                setPaused(false);
                break;

            case 4:
                break;

            case 5:
                if (player.active) {
                    shortcutSlot = 0;
                } else {
                    shortcutSlot = 1;
                }
                if (proceedFlag) {
                    switchState(2);
                    break;
                }
                switchState(3);
                break;

            case 6: {
                // Bit 8 is read as up and bit 2 as down; pressing both applies both steps.
                int keys = getPressedDirection() | readInput(false);
                boolean up = (keys & 8) != 0;
                boolean down = (keys & 2) != 0;
                if (up || down) {
                    // The range is 0-3 with the player active and 1-3 otherwise, the same lower
                    // bound action 5 uses as its default. Stepping past either end wraps to the
                    // other end.
                    if (down && ++shortcutSlot > 3) {
                        shortcutSlot = player.active ? 0 : 1;
                    }
                    if (up && --shortcutSlot < (player.active ? 0 : 1)) {
                        shortcutSlot = 3;
                    }
                    TextPager textpager;
                    if ((textpager = getCurrentStage()) != null) {
                        textpager.setText(buildSelectedText());
                    }
                    markDirty(true);
                    idleTicks = 0L;
                    clearHeldKeys();
                }
                break;
            }

            case 7:
                currentSlot = cycleSlot(readCurrentIndex(), 0, 1);
                break;

            case 8: {
                int keys = getPressedDirection() | readInput(false);
                boolean up = (keys & 8) != 0;
                boolean down = (keys & 2) != 0;
                // Cycling needs more than one slot; dirX(keys) gives the direction of the step.
                if (slotCount(readCurrentIndex()) > 1 && (up || down)) {
                    currentSlot = cycleSlot(readCurrentIndex(), currentSlot, dirX(keys));
                    TextPager textpager;
                    if ((textpager = getCurrentStage()) != null) {
                        textpager.setText(buildSlotText());
                    }
                    markDirty(true);
                    idleTicks = 0L;
                    clearHeldKeys();
                }
                break;
            }

            case 9:
                optionHeld = true;
                break;

            case 10:
                optionHeld = false;
                break;

            case 11:
                GameLoader.initPosition();
                currentLevel.buildBackdrop();
                clampOffset = levelCount;
                break;

            case 12:
                Vehicle.updateAll(false);
                break;

            case 13:
                instance.resetState();
                break;

            case 14:
                tickScreen();
                phase = 0;
                loadStats[0] = 3;
                loadStats[1] = 1;
                break;

            case 15: {
                instance.resetState();
                int i = 0;
                int lowest = Integer.MAX_VALUE;
                while (i < 28) {
                    byte first = (byte) (abs(sinScaled(i * 36, 6)) + 6);
                    byte second = (byte) (abs(sinScaled(i * 45, 15)) + abs(cosScaled(i * 76, 19)));
                    keyBufferA[i] = first;
                    keyBufferB[i] = second;
                    i++;
                    if (second < lowest) {
                        lowest = second;
                    }
                }
                // Lowering by one makes the smallest nonzero entry 1. With a minimum of 4,
                // subtracting 3 turns 4 into 1 and 10 into 7. With a minimum of 0, the other
                // entries shift up by 1 and zeros stay 0.
                lowest--;
                for (int j = 0; j < 28; j++) {
                    if (keyBufferB[j] != 0) {
                        keyBufferB[j] -= lowest;
                    }
                }
                break;
            }

            case 16:
                if (stepSequence(2)) {
                    lastIndex = 42;
                }
                break;

            case 17:
                requestMode = 1;
                // requestMode stays 1 while the sequence runs. On completion, levelDataPending
                // hands the load to action 18, which performs it once.
                if (stepSequence(1)) {
                    requestMode = 0;
                    levelDataPending = true;
                    lastIndex = 42;
                }
                break;

            case 18:
                // & binds before |, so the argument is 6 combined with imageMask with bit 22
                // cleared.
                if (stepSequence(6 | imageMask & ~0x400000)) {
                    if (levelDataPending) {
                        loadLevelData();
                        levelDataPending = false;
                    }
                    lastIndex = 42;
                }
                break;

            case 19:
                break;

            case 20:
                clock.start();
                switchState(3);
                break;

            case 21:
                clock.stop();
                break;

            case 22:
                clock.reset();
                break;

            case 23:
                removeAllSprites();
                break;

            case 24:
                if (isPhaseOne()) {
                    saveSaveData("gamedata");
                } else if (isPhaseTimedOut()) {
                    lastIndex = 42;
                }
                advancePhase();
                break;

            case 25:
                updatePhase();
                break;

            case 26:
                gameOver = true;
                break;

            case 27:
                tickScreen();
                break;

            case 28:
                switchState(0);
                break;

            case 29:
                selectedStage = 7;
                pageIndex = 0;
                resetSession();
                switchState(2);
                break;

            case 30:
                selectedStage = stageIndex;
                pageIndex = 0;
                // Stage 0 starts from 0; later stages start from the result that action 46 stored
                // for the previous stage.
                if (stageIndex == 0) {
                    clampOffset = 0;
                } else {
                    clampOffset = stageResults[stageIndex - 1];
                }
                resetSession();
                switchState(2);
                break;

            case 31:
                clock.tick();
                tick(false, false);
                break;

            case 32:
                needsReset = false;
                clock.reset();
                if (selectedStage < 7) {
                    clampOffset = levelCount;
                }
                break;

            case 33:
                pageIndex++;
                showPage();
                break;

            case 34:
                exitRequested = false;
                // A game-over run keeps its scores; otherwise totalScore gets the no-score marker
                // that action 65 checks.
                if (!gameOver) {
                    roundScore = 0;
                    totalScore = Integer.MIN_VALUE;
                }
                roundPassed = false;
                break;

            case 35:
                fadeIn = false;
                resetLevel();
                break;

            case 36:
                fadeIn = false;
                break;

            case 37:
                messageStartTime = 0;
                gameOverFlag = false;
                clock.start();
                player.state = 2;
                idleTicks = 0L;
                clearHeldKeys();
                break;

            case 38:
                clock.stop();
                gameOverFlag = true;
                player.state = 0;
                break;

            case 39:
                clock.tick();
                tick(false, true);
                updateMessages();
                // This waits until busyCount is 0 and either player.timestamp is 0 or progress
                // passes 5000. The message timer starts only once, and the text is cleared at that
                // moment.
                if (!(busyCount > 0) && (player.timestamp == 0L || getProgress() > 5000)) {
                    if (messageStartTime == 0) {
                        messageStartTime = clock.now();
                        TextPager textpager;
                        if ((textpager = getCurrentStage()) != null) {
                            textpager.setText("");
                        }
                    }
                    if (scaleMessageAlpha(clock.now() - messageStartTime) == 69) {
                        lastIndex = 42;
                    }
                }
                break;

            case 40: {
                // Shift binds before |, so stageIndex 2 gives 0x12 | 0x80 = 0x92.
                int mask = 0x12 | 32 << stageIndex;
                requestMode = 2;
                if (stepSequence(mask | 0xffbfffff)) {
                    requestMode = 0;
                    // loadPhase 0 or 1, or difficultyLevel 2-4, proceeds to action 49; anything
                    // else goes to action 48.
                    if (loadPhase == 0 || loadPhase == 1) {
                        proceedFlag = true;
                        lastIndex = 49;
                        break;
                    }
                    if (difficultyLevel == 2 || difficultyLevel == 3 || difficultyLevel == 4) {
                        proceedFlag = true;
                        lastIndex = 49;
                        break;
                    }
                    proceedFlag = false;
                    lastIndex = 48;
                }
                break;
            }

            case 41: {
                int mask = 0x12 | 32 << stageIndex;
                if (stepSequence(mask | 0xffbfffff)) {
                    lastIndex = 42;
                }
                break;
            }

            case 42:
                clock.tick();
                tick(true, true);
                break;

            case 43:
                loadPhase = 1;
                break;

            case 44:
                loadPhase = 2;
                break;

            case 45:
                loadPhase = 0;
                break;

            case 46:
                // This is an assignment: stageCleared keeps the result for action 49. A clear
                // records levelCount for this stage, advances stageIndex and raises maxStage to
                // match.
                if (stageCleared = isStageComplete()) {
                    stageResults[stageIndex] = levelCount;
                    if (++stageIndex > maxStage) {
                        maxStage = (byte) stageIndex;
                    }
                }
                break;

            case 47:
                dataLoaded = false;
                resetPending = true;
                break;

            case 48:
                switchState(7);
                break;

            case 49:
                // A cleared stage sets difficulty 2 and an uncleared one 3; action 40 proceeds on
                // either.
                if (stageCleared) {
                    difficultyLevel = 2;
                    break;
                }
                difficultyLevel = 3;
                break;

            case 50:
                difficultyLevel = 1;
                break;

            case 51: {
                proceedFlag = false;
                boolean reload;
                int level;
                // Shortcut 0 continues on player.layer. Shortcuts 1-3 load level shortcut - 1 and
                // force a reload.
                if (shortcutSlot == 0) {
                    reload = false;
                    level = player.layer;
                } else {
                    reload = true;
                    level = shortcutSlot - 1;
                }
                if (!player.active || reload) {
                    GameLoader.startLevelAt(level);
                    reload = true;
                }
                GameLoader.initPosition();
                // The grid is rebuilt only on a reload, or when the slot, cell type or bass
                // sequence differs from loadedSlot, loadedCellType or loadedBassSequence.
                if (reload || loadedSlot != currentSlot
                        || cellTypes[readCurrentIndex()][cellIndexMap[currentSlot]] != loadedCellType
                        || bassSequences[readCurrentIndex()][cellIndexMap[currentSlot]] != loadedBassSequence) {
                    setGridCell(currentSlot, cellTypes[readCurrentIndex()][cellIndexMap[currentSlot]],
                            bassSequences[readCurrentIndex()][cellIndexMap[currentSlot]]);
                    GameLoader.startLevel(baseX, baseY);
                }
                clampOffset = levelCount;
                break;
            }

            case 52:
                overlayOpen = true;
                break;

            case 53:
                overlayOpen = false;
                GameLoader.initPosition();
                currentLevel.buildBackdrop();
                roundScore = 0;
                break;

            case 54:
                showScreen(0);
                break;

            case 55:
                switchState(1);
                break;

            case 56:
                barCount = -1;
                soundOn = !soundOn;
                break;

            case 57:
                soundOn = true;
                break;

            case 63:
                resetBoard(false);
                resetStage();
                updatePhase();
                break;

            case 64:
                currentGame = selectedIndex;
                break;

            case 65: {
                menuFlags = 0;
                // Integer.MIN_VALUE marks a run with no finished round, as set by action 34. A tie
                // with the best score still counts as a new best and sets flag 2.
                if (totalScore != Integer.MIN_VALUE && totalScore >= bestScores[currentGame]) {
                    bestScores[currentGame] = totalScore;
                    menuFlags |= 2;
                }
                // Flag 1 means the game is cleared for the first time. Flag 4 means this clear
                // completes all six, which can happen only once because allClearedFlag stays set.
                // Flag 8 means the game was already cleared.
                if (roundPassed) {
                    if (!cleared[currentGame]) {
                        cleared[currentGame] = true;
                        boolean allDone;
                        if (!allClearedFlag) {
                            allDone = true;
                            for (int i = 0; i < 6; i++) {
                                if (!cleared[i]) {
                                    allDone = false;
                                    break;
                                }
                            }
                        } else {
                            allDone = false;
                        }
                        if (allDone) {
                            for (int i = 0; i < 6; i++) {
                                cleared[i] = true;
                            }
                            allClearedFlag = true;
                            menuFlags |= 4;
                            break;
                        }
                        menuFlags |= 1;
                        break;
                    }
                    menuFlags |= 8;
                }
                break;
            }

            case 66:
                menuItemCount = 6;
                gameOver = false;
                break;

            case 67:
                clock2.tick();
                break;

            case 68:
                // Outside game-over mode, ten passed rounds finish the run.
                if (!gameOver && roundIndex >= 10) {
                    roundPassed = true;
                    lastIndex = 50;
                    break;
                }
                clock2.tick();
                if (getProgress() > 4500) {
                    finishTick = roundTick;
                    lastIndex = 54;
                }
                break;

            case 69:
                setupStage();
                break;

            case 70:
                tickScreen();
                break;

            case 71:
                resetClock();
                fadeIn = true;
                tickScreen();
                break;

            case 72:
                exitRequested = false;
                break;

            case 73:
                exitRequested = true;
                idleTicks = 0L;
                clearHeldKeys();
                break;

            case 74:
                roundPassed = false;
                roundScore = 0;
                totalScore = 0;
                roundTick = 0;
                timeLeft = 0;
                if (!gameOver) {
                    roundIndex = 0;
                    roundLength = levelWidth();
                }
                if (gameOver) {
                    Vehicle.updateAllVehicles();
                }
                removeAllSprites();
                hitLevel = 0;
                clampOffset = Integer.MAX_VALUE;
                // The clip is reset to the full 198 x 234 area before the selected game draws its
                // board.
                if (graphics2 != null) {
                    graphics2.setClip(0, 0, 198, 234);
                }
                GameLoader.initPosition();
                removeAllSprites();
                if (!gameOver) {
                    roundIndex = 0;
                }
                switch (currentGame) {
                    case 0:
                        currentLevel.drawBoard();
                        lastLane = -1;
                        spawnedCount = 0;
                        activeCount = 0;
                        hitCount = 0;
                        lastRow = -1;
                        allCleared = false;
                        lastSpawnTick = 0;
                        bullets = Unit.createMarker(instance);
                        spawnItems();
                        break;

                    case 1: {
                        int length = cellGrid.length;
                        while (--length >= 0) {
                            cellGrid[length] = 0;
                        }
                        randomSeedA = 1032072051572736L;
                        randomSeedB = 1032072051572736L;
                        activeSlots = 0;
                        currentLevel.drawSideBars();
                        break;
                    }

                    case 2:
                        currentLevel.drawMainScreen();
                        gameSession = Unit.spawnDefault(instance);
                        break;

                    case 3: {
                        int length = cellGrid.length;
                        while (--length >= 0) {
                            cellGrid[length] = 0;
                        }
                        graphics2.setColor(13493499);
                        graphics2.fillRect(0, 0, 198, 234);
                        int hillOffset = readBits(4);
                        graphics2.setColor(12303274);
                        currentLevel.drawHills(graphics2, 0, 170, hillOffset + 6);
                        graphics2.setColor(8947831);
                        currentLevel.drawHills(graphics2, 0, 170, hillOffset);
                        currentLevel.drawPanelBg(graphics2, 153);
                        currentLevel.drawBoardFrame(graphics2);
                        break;
                    }

                    case 4:
                        // (204 + 1 - 28) / 4 gives 44 samples per wave.
                        shortsA = new short[Renderer.waveLength = (max(204, 176) + 1 - 28) / 4];
                        shortsB = new short[Renderer.waveLength];
                        waveScrollA = 0;
                        waveScrollB = 0;
                        waveScrollC = 0;
                        waveTimerA = 0;
                        waveTimerB = 45;
                        waveFromA = 2048;
                        waveToA = 2816;
                        waveFromB = 2048;
                        waveToB = 2816;
                        currentLevel.drawMainScreen();
                        // Each wave blends towards a new random height every 90 degrees of phase.
                        for (int i = 0; i < Renderer.waveLength; i++) {
                            // The timer runs 90, 60, 30, 0 and then resets, so each target spans
                            // four samples. Wave B starts at 45 to run out of step with A.
                            if ((waveTimerA -= 30) < 0) {
                                waveTimerA = 90;
                                waveFromA = waveToA;
                                // + binds before <<, so each height is (roll % 5 + 7) * 256, from
                                // 1792 to 2816 for a nonnegative roll. The starting 2048 and 2816
                                // are 8 and 11 in those units.
                                waveToA = readBits(7) % 5 + 7 << 8;
                            }
                            if ((waveTimerB -= 30) < 0) {
                                waveTimerB = 90;
                                waveFromB = waveToB;
                                waveToB = readBits(7) % 5 + 7 << 8;
                            }
                            // The >> 8 applies to the product before from is added.
                            shortsA[i] = (short) (waveFromA + ((waveToA - waveFromA) * cosScaled(waveTimerA, 255) >> 8));
                            shortsB[i] = (short) (waveFromB + ((waveToB - waveFromB) * cosScaled(waveTimerB, 255) >> 8));
                        }
                        playerLane = 3;
                        break;

                    case 5:
                        currentLevel.drawField(graphics2);
                        controller = Unit.createPlayer(instance);
                        break;

                    default:
                        break;
                }
                // stageState 1 marks a round as set up. Action 75 resets it to 0, action 80 sets 2
                // and action 82 sets 4.
                stageState = 1;
                setupStage();
                break;

            case 75:
                GameLoader.resetPlayer();
                removeAllSprites();
                if (gameOver) {
                    hitLevel = getHitLevel();
                    player.setScreenPosition(0, 0);
                    lastTick = 0L;
                    lastTick = divFixed(addFixed(player.timestamp, lastTick), 2);
                    setLastKey(addFixed(player.position, mulFixed(lastTick, 3)));
                    updateGridView();
                }
                clampOffset = Integer.MAX_VALUE;
                if (graphics2 != null) {
                    graphics2.setClip(0, 0, 198, 234);
                }
                clampOffset = levelCount;
                if (gameOver) {
                    int selection = wrapSelection(elapsedBonus, roundPassed, false);
                    if (!roundPassed) {
                        roundScore = selection;
                    }
                    clampOffset = levelCount;
                }
                if (currentGame == 4) {
                    shortsA = null;
                    shortsB = null;
                }
                // This drops the per-game object created in action 74, so the next setup of that
                // game creates a new one.
                switch (currentGame) {
                    case 0:
                        bullets = null;
                        break;

                    case 2:
                        gameSession = null;
                        break;

                    case 5:
                        controller = null;
                        break;

                    default:
                        break;
                }
                stageState = 0;
                // All ten lane slots are freed, so game 2 starts with none in use.
                for (int i = 0; i < 10; i++) {
                    activeLanes[i] = 0;
                }
                break;

            case 76:
                switchState(8);
                break;

            case 77:
                resetLevel();
                break;

            case 78:
                instance.resetState();
                levelRow = randomBelow(3);
                break;

            case 79: {
                // The mask sets bits 13 + currentGame and 19 + levelRow. Games 0-5 use bits 13-18,
                // so they never overlap the row bits.
                int mask = 0x1002 | 8192 << currentGame | 524288 << levelRow;
                if (stepSequence(mask | 0xffbfffff)) {
                    lastIndex = 42;
                }
                break;
            }

            case 80:
                clock2.start();
                stageState = 2;
                break;

            case 81:
                resetClock();
                break;

            case 82:
                clock2.reset();
                stageState = 4;
                break;

            case 83:
                roundTick++;
                clock2.tick();
                // timeLeft is finishTick + roundLength - roundTick. The round ends on the first
                // run where it goes negative.
                if ((timeLeft = finishTick + roundLength - roundTick) < 0) {
                    totalScore += roundScore;
                    // In game-over mode every round counts as passed and goes to action 50 without
                    // advancing roundIndex. Otherwise a pass moves on to the next round through
                    // action 52.
                    roundPassed = gameOver || roundScore >= requiredScore;
                    if (!gameOver && roundPassed) {
                        roundIndex++;
                        if (!gameOver) {
                            roundLength = levelWidth();
                        }
                        lastIndex = 52;
                        break;
                    }
                    lastIndex = 50;
                    break;
                }
                updateSprites();
                switch (currentGame) {
                    case 0:
                        // Spawning stops once spawnedCount reaches this round's quota. Otherwise
                        // spawns are at least 10 ticks apart and need a roll under 20.
                        if (getTileValue(15, roundIndex, 1) > spawnedCount) {
                            if (lastSpawnTick + 10 <= roundTick && readBits(7) < 20) {
                                int lane;
                                // Pick a random lane, allowing the same lane at most twice in a row.
                                while ((lane = RandomSource.nextValue() & 3) == lastLane && laneRepeats >= 1) {
                                }
                                if (lane == lastLane) {
                                    laneRepeats++;
                                } else {
                                    lastLane = lane;
                                    laneRepeats = 0;
                                }
                                int speed = toFixedPoint(randomBelow(2)) + 6007;
                                long velocity = packLong(0, speed);
                                int startY = -toFixedPoint(17);
                                boolean fromBottom;
                                // A lane's direction is chosen on its first spawn and kept in
                                // doorStates (1 means from the bottom, -1 from the top). Later
                                // spawns in that lane reuse it.
                                if (doorStates[lane] == 0) {
                                    if (readBits(1) == 0) {
                                        doorStates[lane] = 1;
                                        fromBottom = true;
                                    } else {
                                        doorStates[lane] = -1;
                                        fromBottom = false;
                                    }
                                } else if (doorStates[lane] == 1) {
                                    fromBottom = true;
                                } else {
                                    fromBottom = false;
                                }
                                if (fromBottom) {
                                    velocity = packLong(0, -speed);
                                    // Upward objects start 17 below the 204-high field with
                                    // negative y speed; downward ones start 17 above it.
                                    startY = toFixedPoint(204) + toFixedPoint(17);
                                }
                                // The lane centre x is lane * 31 + 40; for example, lane 2 is at
                                // 102.
                                long position = packLong(toFixedPoint(lane * 31 + 25 + 15) + originX, startY + originY);
                                spawnedCount++;
                                Unit.spawnChild(instance, position, velocity, lane);
                                lastSpawnTick = roundTick;
                            }
                        }
                        if (5 > activeCount) {
                            spawnItems();
                        }
                        break;

                    case 1: {
                        // The constant is split per half: (int)(2730L >> 32) is 0 and (int)2730L
                        // is 2730, so this subtracts (0, 2730) from randomSeedA and leaves x
                        // unchanged.
                        randomSeedA = subFixed(randomSeedA, packLong(clamp((int) (2730L >> 32), 0, toFixedPoint(176)),
                                clamp((int) 2730L, 0, toFixedPoint(204))));
                        // The high 32 bits hold x, clamped to 0..toFixedPoint(176); the low 32
                        // bits hold y, clamped to 0..toFixedPoint(204).
                        randomSeedA = packLong(clamp((int) (randomSeedA >> 32), 0, toFixedPoint(176)),
                                clamp((int) randomSeedA, 0, toFixedPoint(204)));
                        int keys = readInput(false) | getPressedDirection();
                        if (keys != 0) {
                            // 93823560581120 is 21845 shifted into the high word, so each
                            // direction step moves x and y by 21845 each.
                            randomSeedA = addFixed(addFixed(randomSeedA, dirX(keys) * 93823560581120L), dirY(keys) * 21845L);
                        }
                        // randomSeedB follows randomSeedA by a fifteenth of the distance each tick.
                        long step = divFixed(packLong((int) (randomSeedB >> 32) - (int) (randomSeedA >> 32),
                                (int) randomSeedB - (int) randomSeedA), 15);
                        long moved = subFixed(randomSeedB, step);
                        randomSeedB = packLong(clamp((int) (moved >> 32), 0, toFixedPoint(176)),
                                clamp((int) moved, 0, toFixedPoint(204)));
                        int cell = cellGrid.length;
                        while (--cell >= 0) {
                            int value;
                            if ((value = cellGrid[cell]) != 0) {
                                // Entry layout: bits 24 and up are the mode, bits 16-23 the linked
                                // neighbour cell, bits 0-15 the age; 0 means empty.
                                int mode = value >> 24;
                                int link = value >> 16 & 0xff;
                                int age = value & 0xffff;
                                if (mode == 1) {
                                    // Mode 1 becomes mode 2 at age 58 and mode 2 returns to 1 at
                                    // age 88. A mode 1 cell reaching 292 costs points, and the
                                    // continue skips the write-back below, leaving the entry to
                                    // releaseSlot.
                                    if (++age == 58) {
                                        mode = 2;
                                    } else if (age == 292) {
                                        releaseSlot(cell);
                                        // The cell index is row << 2 | column. For example, cell 6
                                        // is column 2, row 1, giving x = 28 + 62 + 2 + 11 = 103
                                        // and y = 96.
                                        int x = 28 + 31 * (cell & 3) + 2;
                                        int y = 44 + 52 * (cell >> 2);
                                        x += 11;
                                        addScore(packLong(toFixedPoint(x) + originX, toFixedPoint(y) + originY), -getTileValue(9, 1, 3));
                                        continue;
                                    }
                                }
                                if (mode == 2 && ++age == 88) {
                                    mode = 1;
                                }
                                if (age > 128) {
                                    int target;
                                    // A link of 0 means none, so a neighbour picked at cell 0 is
                                    // picked again on the next run.
                                    if ((target = cellGrid[cell] >> 16 & 0xff) == 0) {
                                        int column;
                                        int row;
                                        // The step goes up on a roll of 0, left on 1 and right
                                        // otherwise, and retries until it lands inside the four
                                        // columns. Rows only decrease, so only the top edge needs
                                        // checking.
                                        do {
                                            column = cell & 3;
                                            row = cell >> 2;
                                            int direction;
                                            if ((direction = readBits(2)) == 0) {
                                                row--;
                                            } else if (direction == 1) {
                                                column--;
                                            } else {
                                                column++;
                                            }
                                        } while (column < 0 || column > 3 || row < 0);
                                        target = row << 2 | column;
                                    }
                                    if (cellGrid[target] == 0 && readBits(7) == 8) {
                                        // 16777233 is 1 << 24 | 17: mode 1, no link, age 17.
                                        cellGrid[target] = 16777233;
                                        activeSlots++;
                                    }
                                    link = target;
                                }
                                cellGrid[cell] = mode << 24 | link << 16 | age;
                            }
                        }
                        int previousDraws = draws;
                        instance.updateSlot(fromFixedPoint((int) (randomSeedB >> 32)) + 4, fromFixedPoint((int) randomSeedB) - 1, 135);
                        instance.updateSlot(fromFixedPoint((int) (randomSeedB >> 32)) + 4, fromFixedPoint((int) randomSeedB) + 8, 45);
                        instance.updateSlot(fromFixedPoint((int) (randomSeedB >> 32)), fromFixedPoint((int) randomSeedB) - 1, 225);
                        instance.updateSlot(fromFixedPoint((int) (randomSeedB >> 32)), fromFixedPoint((int) randomSeedB) + 8, 315);
                        // The penalty fires only on the run where draws drops from -40 or above to
                        // below -40 while the target cell is empty. draws is then pinned at -50
                        // and climbs back by one per run.
                        if (previousDraws >= -40 && draws < -40 && cellGrid[targetCell] == 0) {
                            draws = -50;
                            addScore(packLong((int) (randomSeedB >> 32) + originX, (int) randomSeedB + originY), -getTileValue(9, 1, 2));
                        }
                        if (hitState == 1 && targetCell != -1 && (cellGrid[targetCell] & 0xffff) > 58 && hitState == 1) {
                            hitState = 2;
                            battleTimer = roundTick;
                            int x = 28 + 31 * (targetCell & 3) + 2;
                            int y = 44 + 52 * (targetCell >> 2);
                            addScore(packLong(toFixedPoint(x + 11) + originX, toFixedPoint(y) + originY), -getTileValue(9, 1, 2));
                        }
                        if (extraBlocks < getTileValue(11, roundIndex, 1)) {
                            int newCell = readBits(7);
                            if (activeSlots == 0) {
                                // With no active slots, a nonnegative roll is cut to 0-9, the
                                // range the placement test below accepts.
                                newCell %= 10;
                            }
                            if (newCell < 10 && targetCell != newCell && cellGrid[newCell] == 0) {
                                // 33554490 is 2 << 24 | 58: a mode 2 cell starting at age 58.
                                cellGrid[newCell] = 33554490;
                                extraBlocks++;
                                activeSlots++;
                            }
                        } else if (roundTick - battleTimer >= 12 && activeSlots == 0 && (hitState == 3 || hitState == 2)) {
                            GameLoader.resetGame();
                        }
                        if (draws < 0) {
                            draws++;
                            break;
                        }
                        if (draws < -50) {
                            draws = -50;
                        }
                        break;
                    }

                    case 2: {
                        // pauseDelay is restored to 20 after every run, so a change to it lasts
                        // for one spawn check. With no lives the delay is dropped entirely.
                        int delay = instance.pauseDelay;
                        if (lives == 0) {
                            delay = 0;
                        }
                        // At most one unit spawns per run, and only while lives is under
                        // maxSpawns. checkpoint moves even when spawnAtCell returns null, so a
                        // failed spawn waits a full delay.
                        if (roundTick > checkpoint + delay && lives < maxSpawns) {
                            long position = addFixed(baseTime, packLong(originX, originY));
                            Unit unit = Unit.spawnAtCell(instance, position, readBits(14) % 100 < spawnChance, spawnKind);
                            checkpoint = roundTick;
                            if (unit != null) {
                                lives++;
                            }
                        }
                        instance.pauseDelay = 20;
                        // Lane objects are rolled far more often in the first 20 ticks, with a
                        // threshold of 30 instead of 4.
                        if (readBits(7) < (roundTick < 20 ? 30 : 4)) {
                            int row = readBits(6) % 3;
                            // Rows 0, 1 and 2 map to y 27, 68 and 109.
                            int y = row * 41 + 27;
                            long lanePosition = packLong(toFixedPoint(35), toFixedPoint(y));
                            int kind = readBits(2);
                            // Kind 3 is folded into kind 0, so the lane speed is 3 for kinds 0 and
                            // 3, 2 for kind 1 and 1 for kind 2.
                            if (kind == 3) {
                                kind = 0;
                            }
                            long laneVelocity = packLong(toFixedPoint(2 + randomBelow(2)), 0);
                            int laneSpeed = 3 - kind;
                            int freeLane = -1;
                            for (int i = 0; i < 10; i++) {
                                if (activeLanes[i] == 0) {
                                    freeLane = i;
                                    break;
                                }
                            }
                            // When all ten slots are in use, the new lane object is dropped.
                            if (freeLane != -1) {
                                activeLanes[freeLane] = 1;
                                laneStartTimes[freeLane] = lanePosition;
                                keyStates[freeLane] = laneVelocity;
                                laneSpeeds[freeLane] = laneSpeed;
                            }
                        }
                        break;
                    }

                    case 3: {
                        // Adding the common multiple leaves each remainder test unchanged.
                        // addSlot(n) fires whenever roundTick - 2 is a multiple of its period, so
                        // periodA 3 fires on ticks 2, 5, 8.
                        int step = roundTick + lcm(lcm(periodA, periodB), periodC) - 2;
                        if (step % periodA == 0) {
                            addSlot(1);
                        }
                        if (step % periodB == 0) {
                            addSlot(2);
                        }
                        if (step % periodC == 0) {
                            addSlot(3);
                        }
                        shakeTimer--;
                        // Cell layout: bits 0-3 kind and flags, bits 4-11 age.
                        for (int cell = 0; cell < cellGrid.length; cell++) {
                            if ((cellGrid[cell] & 0xf) != 0) {
                                int age = (cellGrid[cell] & 0xff0) >> 4;
                                age++;
                                // When a kind 2 cell reaches expireAge, it costs points, shifts
                                // both view offsets by a random amount and starts a 7-tick shake.
                                if ((cellGrid[cell] & 0xf) == 2 && age == expireAge) {
                                    int column = cell & 3;
                                    int row = cell >> 2;
                                    int x = 28 + column * 31 + 2;
                                    int y = 44 + row * 52;
                                    x += 11;
                                    offsetX += readBits(11) - 1024;
                                    offsetY += readBits(11) - 1024;
                                    addScore(packLong(originX + toFixedPoint(88 - (88 - cursorPosX >> 2)), originY + toFixedPoint(177)),
                                            -getTileValue(9, 4, 3));
                                    PooledActor.spawn(42, 0, 0L, packLong(originX + toFixedPoint(x), originY + toFixedPoint(y + 14 + 9)),
                                            0, randomBelow(360));
                                    shakeTimer = 7;
                                }
                                // Kind 2 is removed past age 46 and other kinds past 30. A removed
                                // cell then reads 0 in the shot check below, so it never fires.
                                if (age > ((cellGrid[cell] & 0xf) == 2 ? 46 : 30)) {
                                    cellGrid[cell] = 0;
                                    liveTargets--;
                                } else {
                                    cellGrid[cell] = cellGrid[cell] & ~0xff0 | age << 4;
                                }
                                // A hit-flagged cell (bit 3) that is not kind 3 fires a shot when
                                // its age reaches 15. Kind 4 uses the higher tile value.
                                if ((cellGrid[cell] & 8) != 0 && (cellGrid[cell] & 7) != 3 && age == 15) {
                                    int column = cell & 3;
                                    int row = cell >> 2;
                                    int x = 28 + column * 31 + 2;
                                    int y = 44 + row * 52;
                                    x += 11;
                                    y += 16;
                                    PooledActor.spawnShot(originX + toFixedPoint(x), originY + toFixedPoint(y),
                                            getTileValue(9, 4, (cellGrid[cell] & 7) == 4 ? 1 : 0) * 5);
                                }
                            }
                        }
                        if (isFirePressed()) {
                            int aimX = cursorPosX;
                            int aimY = cursorPosY;
                            offsetY -= 250;
                            // Each shot adds 2 recoil, capped at 5. Recoil drains by 1 on every
                            // run without fire.
                            if ((recoil += 2) > 5) {
                                recoil = 5;
                            }
                            int hitCell = findSlot(aimX, aimY);
                            boolean missed = true;
                            int cellValue;
                            // A hit needs an occupied cell whose top lies more than 2 above the
                            // aim point. A cell that already carries the hit flag takes the shot
                            // with no effect.
                            if (hitCell != -1 && (cellValue = cellGrid[hitCell]) != 0 && slotTop(hitCell) < aimY - 2) {
                                missed = false;
                                if ((cellValue & 8) == 0) {
                                    int column = hitCell & 3;
                                    int row = hitCell >> 2;
                                    int x = 28 + column * 31 + 2;
                                    int y = 44 + row * 52;
                                    x += 11;
                                    int newAge;
                                    // Kinds 1 and 2 score and restart at age 2; every other kind
                                    // costs points and restarts at 15. Both cases set the hit
                                    // flag.
                                    if ((cellValue & 7) != 1 && (cellValue & 7) != 2) {
                                        newAge = 15;
                                        addScore(packLong(originX + toFixedPoint(x), originY + toFixedPoint(y)), -getTileValue(9, 4, 2));
                                    } else {
                                        newAge = 2;
                                        roundScore += getTileValue(9, 4,
                                                (cellValue & 7) == 2 && (cellGrid[hitCell] & 0xff0) >> 4 > 32 ? 1 : 0) * 5;
                                    }
                                    // A kind 2 cell older than 32 is rewritten as kind 4 and
                                    // scores with the higher tile value.
                                    if ((cellValue & 7) == 2 && (cellGrid[hitCell] & 0xff0) >> 4 > 32) {
                                        cellGrid[hitCell] = cellGrid[hitCell] & ~0xfff | newAge << 4 | 4 | 8;
                                    } else {
                                        cellGrid[hitCell] = cellGrid[hitCell] & ~0xff0 | newAge << 4 | 8;
                                    }
                                }
                            }
                            if (missed) {
                                if (hitCell == -1) {
                                    // A miss on empty space leaves a mark only for aim x from 12
                                    // to 164.
                                    if (aimX > 11 && aimX < 165) {
                                        graphics2.setColor(8406609);
                                        graphics2.fillRect(aimX - 1, aimY - 1, 2, 2);
                                        graphics2.setColor(13421772);
                                        graphics2.drawLine(aimX, aimY, aimX, aimY);
                                        PooledActor.spawnParticle(packLong(originX + toFixedPoint(aimX), originY + toFixedPoint(aimY)), 13421772);
                                        PooledActor.spawnParticle(packLong(originX + toFixedPoint(aimX), originY + toFixedPoint(aimY)), 8406609);
                                    }
                                } else {
                                    graphics2.setColor(0);
                                    graphics2.drawLine(aimX - 1, aimY - 1, aimX - 1, aimY - 1);
                                    graphics2.setColor(10066329);
                                    graphics2.drawLine(aimX, aimY, aimX, aimY);
                                    PooledActor.spawnParticle(packLong(originX + toFixedPoint(aimX), originY + toFixedPoint(aimY)), 13421772);
                                }
                            }
                        } else if (recoil > 0) {
                            recoil--;
                        }
                        int keys = readInput(false) | getPressedDirection();
                        // The idle counter and held keys are cleared on every run while this game
                        // is active, whether or not a key is down.
                        idleTicks = 0L;
                        clearHeldKeys();
                        if (keys != 0) {
                            // The cursor is kept within columns 0-3 and rows 0-2.
                            cursorColumn = clamp(cursorColumn + dirX(keys), 0, 3);
                            cursorRow = clamp(cursorRow + dirY(keys), 0, 2);
                        }
                        break;
                    }

                    case 4: {
                        int keys = readInput(false) | getPressedDirection();
                        idleTicks = 0L;
                        clearHeldKeys();
                        if (keys != 0) {
                            if ((keys & 8) != 0) {
                                // playerLane stays within 0-4; up moves it toward 0.
                                if (--playerLane < 0) {
                                    playerLane = 0;
                                }
                            } else if ((keys & 2) != 0 && ++playerLane > 4) {
                                playerLane = 4;
                            }
                        }
                        // A new beat starts on ticks 1, 1 + beatInterval, and so on.
                        if ((roundTick - 1) % beatInterval == 0) {
                            assignSlot(0);
                        }
                        // Only the low 16 bits of the first four cells count up; the high bits are
                        // kept.
                        for (int i = 0; i < 4; i++) {
                            if (cellGrid[i] != 0) {
                                cellGrid[i] = cellGrid[i] & ~0xffff | (cellGrid[i] & 0xffff) + 1;
                            }
                        }
                        break;
                    }

                    case 5:
                        // This uses the same lane rule as game 0. The & 3 keeps lanes within 0-3
                        // whatever the sign of nextValue.
                        if (roundTick % getTileValue(12, roundIndex, 1) == 0) {
                            int lane;
                            while ((lane = RandomSource.nextValue() & 3) == lastLane && laneRepeats >= 1) {
                            }
                            if (lane == lastLane) {
                                laneRepeats++;
                            } else {
                                lastLane = lane;
                                laneRepeats = 0;
                            }
                            long velocity = packLong(0, 8106);
                            int startY = -toFixedPoint(17);
                            // Even lanes travel upward from below the field; odd lanes travel
                            // downward from above.
                            if ((lane & 1) == 0) {
                                velocity = packLong(0, -8106);
                                startY = toFixedPoint(204) + toFixedPoint(17);
                            }
                            long position = packLong(toFixedPoint(lane * 31 + 25 + 15) + originX, startY + originY);
                            Unit.spawnChild(instance, position, velocity, lane);
                            lastSpawnTick = roundTick;
                        }
                        // Mines appear on ticks 30, 110, 190 and so on.
                        if ((roundTick - 30) % 80 == 0) {
                            Unit.createMine(instance);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 84:
                idleTicks = 0L;
                clearHeldKeys();
                if (timeLeft < roundLength) {
                    // This counts timeLeft up toward roundLength by a sixth of the gap, at least
                    // 1. From 0 with a roundLength of 300 it goes 50, then 91.
                    timeLeft += max((roundLength - timeLeft) / 6, 1);
                }
                if (getProgress() > 2900) {
                    finishTick = roundTick;
                    lastIndex = 51;
                }
                break;

            case 85:
                if (timeLeft < roundLength) {
                    // This works the same way with a quarter of the gap, moving on to action 53
                    // instead of 51.
                    timeLeft += max((roundLength - timeLeft) / 4, 1);
                }
                if (getProgress() > 2900) {
                    finishTick = roundTick;
                    lastIndex = 53;
                }
                break;

            default:
                break;
        }
    }
}

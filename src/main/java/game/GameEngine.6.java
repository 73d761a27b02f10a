package game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements Runnable {
    static Image bannerImage;
    private static boolean cheatEnabled;
    static Renderer currentLevel;
    static final byte[] keyBufferA = new byte[28];
    static final int gameHeight = toFixedPoint(146);
    static final long keyMaskA = packLong(24, 102);
    static int difficulty;
    static GameEngine instance;
    private static boolean fontsLoaded;
    static int[] loadStats;
    protected static final byte[] keyMap;
    private static boolean boardDirty;
    private static boolean hasChanged;
    private static long lastTick;
    static final Entity[] entities;
    static char lastChar;
    private static Thread[] threads;
    private static int[] slots;
    private static final RandomSource timer;
    private static int lastIndex;
    private static int[] choices;
    private static int[] itemCounts;
    static int menuIndex;
    private static boolean isPaused;
    private static Actor currentAction;
    private static byte[] grid;
    static Graphics graphics2;
    static boolean dataLoaded;
    private static byte fadeMode;
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static boolean fadeActive;
    private static boolean busy;
    static Actor player;
    private static byte markerX;
    private static byte markerY;
    private static byte goalIndex;
    static byte mapX;
    static byte mapY;
    private static byte goalX;
    private static byte goalY;
    static boolean inGoldenSection;
    private static boolean loaded;
    static final byte[] headerBytes;
    static final byte[] keyMapB;
    static int frameCounter;
    private static boolean raceFinished;
    static final RandomSource clock;
    private static int phase;
    static PooledActor[] entities2;
    static int pooledCount;
    private static int bitBuffer;
    private static int bitCount;
    private static final int originY;
    private static final int originX;
    private static int[] activeLanes;
    private static long[] laneStartTimes;
    private static long[] keyStates;
    private static int[] laneSpeeds;
    private static int maxRank;
    static final RandomSource clock2;
    static int cameraX2;
    static int cameraY2;
    static int levelIndex2;
    static int minSurvival;
    static int cameraX3;
    static int cameraY3;
    private static int lastGoal;
    static int originX2;
    static int originY2;
    static int hitZ;
    static int[] cellGrid;
    static int lastSpawnTick;
    static int currentMode;
    static int queuedCount;
    static int activeCount;
    static int lastRow;
    static boolean bossSpawned;
    static int hitCount;
    private static byte[] doorStates;
    static Unit bullets;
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
    static Unit controller;
    static int mapWidth;
    static int mapHeight;
    static int mapDepth;
    static int mapScaleA;
    static int mapOffset;
    static int mapOrigin;
    static int activeCount2;
    static int deaths;
    static int cooldownZ;
    static int expireAge;
    static int beatTotal;
    static int[] frameSizes;
    static int beatInterval;
    static Unit leadTurret;
    static int coins;
    static int raceStartFrame;
    static int[] levelScores;
    private static byte[][] levelCounts;
    static byte[][] cellTypes;
    static byte[][] cellValues;
    static byte goalCount;
    static byte[] goalGames;
    private static int[] goalTimers;
    private static int raceDuration;
    static int baseRow;

    /** Loads the "/levels" table once and unpacks the per-group counts and entries. */
    static final void loadLevels() {
        if (!loaded) {
            loadResource("/levels", 0, false);
            int index = 0;
            int pos = 2;
            for (int col = 0; col < 4; col++) {
                // The table is read from keyMap starting at offset 2. Counts come column by
                // column, three groups per column.
                levelCounts[0][col] = keyMap[pos];
                pos++;
                levelCounts[1][col] = keyMap[pos];
                pos++;
                levelCounts[2][col] = keyMap[pos];
                pos++;
            }
            for (int group = 0; group < 3; group++) {
                int total = 0;
                for (int col = 0; col < 3; col++) {
                    total += levelCounts[group][col];
                }
                cellTypes[group] = new byte[total];
                cellValues[group] = new byte[total];
            }
            // Column 3 must not exceed the sum of columns 0..2 for a group, or this fill indexes
            // past the array and throws.
            int maxCount = max(levelCounts[0][3], max((int) levelCounts[1][3], (int) levelCounts[2][3]));
            for (int entry = 0; entry < maxCount; entry++) {
                for (int group = 0; group < 3; group++) {
                    if (entry < levelCounts[group][3]) {
                        cellTypes[group][entry] = -1;
                        cellValues[group][entry] = -1;
                    }
                }
            }
            for (int group = 0; group < 3; group++) {
                int total = levelCounts[group][0] + levelCounts[group][1] + levelCounts[group][2];
                // Each entry is a (type, value) byte pair, and the entries cover all of the
                // prefilled slots.
                for (int entry = 0; entry < total; entry++) {
                    cellTypes[group][entry] = keyMap[pos];
                    pos++;
                    cellValues[group][entry] = keyMap[pos];
                    pos++;
                }
            }
            // Three (header, keyMapB) byte pairs follow the entries.
            int tail = pos;
            for (int group = 0; group < 3; group++) {
                headerBytes[group] = keyMap[tail++];
                keyMapB[group] = keyMap[tail++];
            }
            GameLoader.prepareLevels();
            // The flag is set only after prepareLevels returns, so a failure leaves it false and
            // the next call loads again.
            loaded = true;
        }
    }

    /**
     * Advances the driving stage by one frame: input, speed and lateral drift of
     * the car, camera easing, map marker movement and the arrival check.
     */
    private static void updateRace(boolean running, boolean controllable) {
        raceFinished = false;
        if (running) {
            // After 3840 frames since raceStartFrame, lastIndex is set to 47 every frame.
            if ((frameCounter - raceStartFrame >= 3840 ? 1 : 0) != 0) {
                int timeoutState = 47;
                lastIndex = 47;
            }
            frameCounter++;
            advanceTrack();
            if (controllable) {
                if (!raceFinished) {
                    for (int goal = 0; goal < goalCount; goal++) {
                        goalTimers[goal]++;
                        int elapsed;
                        // Once a goal timer reaches 2560, a pooled actor is spawned at the car on
                        // every following frame.
                        if ((elapsed = goalTimers[goal]) >= 2560) {
                            int sprite;
                            int spriteId = sprite = spriteFor(goal, false, true);
                            int px = toFixedPoint(Race.car.getX()) + originX2;
                            int py = toFixedPoint(Race.car.getY()) + originY2;
                            int lifetime = 2000;
                            PooledActor.spawn(45, 0, 0L, packLong(px, py), 2000, spriteId);
                        }
                    }
                    if (frameCounter >= raceDuration) {
                        endRound(true);
                    }
                }
                int keypad;
                int input = (keypad = readKeypadDirections(true)) | readDirectionBits();
                if (isKeyDown(53) || isActionDown(8)) {
                    input |= 1;
                }
                // Shifting applies to the product, giving an 8.8 target of throttleInput * 7.
                Race.targetThrottle = throttleInput(input) * 7 << 8;
                // Throttle closes 80/256 of the gap each frame. A target of 1792 from 0 gives 560
                // on the first frame.
                Race.throttle += (Race.targetThrottle - Race.throttle) * 80 >> 8;
                if (!Race.holdLateral) {
                    // lateralFixed is 8.8 fixed point and car.lateral is its integer part. Drift
                    // is scaled by throttle, so a car with no throttle does not drift.
                    Race.lateralFixed -= ((256 - cosScaled(cosScaled(70 - abs(Race.car.velocity) * 90 / 40, 90), 256)) * Race.throttle >> 8) * 18 / 12;
                    Race.car.lateral = Race.lateralFixed >> 8;
                    int edge = Race.car.lateral - (Race.car.getWidth() >> 1);
                    int spare = 0;
                    // edge is the car's left side, car.lateral minus half its width. It is clamped
                    // to -58..58, and lateralFixed is rewritten only when the clamp moved it.
                    if (edge < -58) {
                        edge = -58;
                    } else if (edge > 58) {
                        edge = 58;
                    }
                    if (edge != Race.car.lateral - (Race.car.getWidth() >> 1)) {
                        Race.car.lateral = edge + (Race.car.getWidth() >> 1);
                        Race.lateralFixed = Race.car.lateral << 8;
                    }
                    // Off road means the left side lies beyond 58 minus half the width. While off
                    // road, a forward speed above 20 loses one per frame until it reaches 20.
                    if ((Race.offRoad = edge < -(58 - (Race.car.getWidth() >> 1)) || edge > 58 - (Race.car.getWidth() >> 1)) && Race.car.velocity > 20) {
                        if (Race.car.velocity < 0) {
                            if (Race.car.velocity < -15) {
                                Race.car.velocity++;
                            }
                        } else if (Race.car.velocity > 20) {
                            Race.car.velocity--;
                        }
                    }
                } else {
                    Race.holdLateral = false;
                }
                Race.braking = false;
                Race.reversing = false;
                if (input != 0) {
                    int brake;
                    // Input that pushes against the current motion counts as braking and is
                    // tripled. Input with the other sign, or any input from standstill, marks
                    // reversing.
                    if (sign(brake = brakeInput(input)) == sign(Race.car.velocity)) {
                        Race.braking = true;
                        brake *= 3;
                    } else if (brake != 0) {
                        Race.reversing = true;
                        Race.reversed = true;
                    }
                    int previous = Race.car.velocity;
                    Race.car.velocity -= brake;
                    // Stop instead of flipping direction in a single step.
                    if (previous != 0 && sign(previous) != sign(Race.car.velocity)) {
                        Race.car.velocity = 0;
                    }
                    // Throttle from a standstill nudges the speed to 1 so the car starts moving
                    // forward.
                    if (throttleInput(input) != 0 && Race.car.velocity == 0) {
                        Race.car.velocity++;
                    }
                    Race.car.velocity = clamp(Race.car.velocity, -30, 40);
                }
                Race.update();
                finishStep();
            }
        }
        Race.targetCameraX = (Race.car.lateral - (Race.car.getWidth() >> 1) << 8) / 62 * 22 >> 9;
        Race.targetCameraY = Race.car.distance + (204 - (Race.car.getHeight() >> 1)) * Race.car.velocity / 80;
        // The camera eases by 70/256 of the gap per frame. Lines 266 and 273 use the same rate for
        // y.
        Race.cameraX += (Race.targetCameraX - Race.cameraX) * 70 >> 8;
        // Shake the camera while driving off the road.
        if (Race.car.velocity != 0 && Race.offRoad && (frameCounter & 1) == 0) {
            Race.cameraX += Race.car.lateral < 0 ? 1 : -1;
            Race.cameraY += (clock.nextInt() & 3) - 2;
        }
        Race.cameraY += (Race.targetCameraY - Race.cameraY) * 70 >> 8;
        if (player.state == 2) {
            Race.update();
        }
        if (routeLength() != 0) {
            // Progress is a 16.16 fraction of the route, and steps is that fraction of routeLength
            // / 52. With routeLength 520 and distance 260: progress 32768, steps = 10 * 32768 >>
            // 16 = 5.
            int progress = (Race.car.distance << 16) / routeLength();
            int steps = abs(routeLength() / 52 * progress >> 16);
            // The walk starts from mapX/mapY every frame, so the marker position is recomputed and
            // never accumulated.
            byte stepX = mapX;
            byte stepY = mapY;
            int dx = goalX - stepX;
            int dy = goalY - stepY;
            // Walk the marker towards the goal, x first, then y.
            for (; steps > 0; steps--) {
                if (stepX != goalX) {
                    if (dx < 0) {
                        stepX--;
                    } else {
                        stepX++;
                    }
                } else if (stepY != goalY) {
                    if (dy < 0) {
                        stepY--;
                    } else {
                        stepY++;
                    }
                }
            }
            moveMarker(stepX, stepY);
        }
        if (running && gridDistance(markerX, markerY, goalX, goalY) <= 0) {
            byte reached;
            lastGoal = reached = goalIndex;
            cameraX2 = goalGames[reached];
            // A coin count of 6 uses level index 5; other counts are used as they are.
            if (coins == 6) {
                levelIndex2 = coins - 1;
            } else {
                levelIndex2 = coins;
            }
            // The time bonus falls linearly after 853 ticks: 720 at up to 853, 480 at 1706, and
            // 240 at 2559. Past that the value keeps falling, below 240.
            cameraX3 = 240 + 480 * (1706 - max(0, goalTimers[reached] - 853)) / 1706;
            cameraY3 = randomBelow(7);
            raceFinished = true;
            int arrivedState = 46;
            lastIndex = 46;
        }
    }

    /** Maps the keypad digits to direction bits: 1 up, 2 right, 4 down, 8 left. */
    static int readKeypadDirections(boolean diagonals) {
        int bits = 0;
        // Key codes 49..57 are the digits '1'..'9'. Corner digits add their diagonal bits only
        // when diagonals is set.
        if (diagonals && isKeyDown(55) || isKeyDown(56) || diagonals && isKeyDown(57)) {
            bits = 4;
        }
        if (diagonals && isKeyDown(49) || isKeyDown(50) || diagonals && isKeyDown(51)) {
            bits |= 1;
        }
        if (diagonals && isKeyDown(51) || isKeyDown(54) || diagonals && isKeyDown(57)) {
            bits |= 2;
        }
        if (diagonals && isKeyDown(49) || isKeyDown(52) || diagonals && isKeyDown(55)) {
            bits |= 8;
        }
        return bits;
    }

    static boolean isFirePressed() {
        // Key '5' or action 8 counts as fire, the same test the race uses for its fire bit.
        if (!isActionDown(8) && !isKeyDown(53)) {
            return false;
        }
        return true;
    }

    /**
     * Writes the amount right-aligned into the buffer as digits with thousands
     * separators and a '$' sign, prefixed by '-' or, if requested, '+'.
     * Returns the index of the first written character.
     */
    static int formatMoney(int amount, char[] out, boolean showPlus) {
        // The separator is the first character of text 115, so that text must not be empty.
        char separator = getText(115).charAt(0);
        int value = abs(amount);
        int digits = 0;
        // Characters are written backwards from the end of out, which must hold every digit,
        // separator and sign. For -1234567 with ',' as separator, the end reads "-$1,234,567" and
        // the index of '-' is returned. An amount of 0 gives "$0".
        int pos = out.length;
        if (value == 0) {
            pos--;
            out[pos] = '0';
        }
        for (; value > 0; value /= 10) {
            if (digits != 0 && digits % 3 == 0) {
                pos--;
                out[pos] = separator;
            }
            digits++;
            pos--;
            out[pos] = (char) (48 + value % 10);
        }
        pos--;
        out[pos] = '$';
        if (amount < 0) {
            pos--;
            out[pos] = '-';
        } else if (showPlus) {
            pos--;
            out[pos] = '+';
        }
        return pos;
    }

    private void resetState() {
        tickScreen();
        phase = 0;
        // The counters restart with loadStats[0] at 3 and loadStats[1] at 0.
        loadStats[0] = 3;
        loadStats[1] = 0;
    }

    private static boolean isPhaseOne() {
        if (phase == 1) {
            return true;
        }
        return false;
    }

    private static boolean isPhaseTimedOut() {
        if (phase > 1 && getProgress() > 1000) {
            return true;
        }
        return false;
    }

    private static void advancePhase() {
        if (phase < 2) {
            // Only the first two phases add to loadStats[1].
            loadStats[1]++;
        }
        phase++;
    }

    private static void updatePhase() {
        // Phase 1 sets dataLoaded and saves both records. A later phase with progress over 1000
        // sets lastIndex to 42.
        if (isPhaseOne()) {
            dataLoaded = true;
            saveSaveData("gamedata");
            saveSaveData("emmagf");
        } else if (isPhaseTimedOut()) {
            int index = 42;
            lastIndex = 42;
        }
        advancePhase();
    }

    /**
     * Reads count bits (count &lt;= 31) LSB-first from the shared bit buffer,
     * refilling it from RandomSource.nextGlobal when the current word runs out.
     */
    static final int readBits(int count) {
        // When fewer than count bits are left in the 31-bit word, a new word is fetched and
        // bitCount becomes the number of bits taken from it. With bitCount 29 and count 5 that is
        // 5 - (31 - 29) = 3. The result is masked, so it is never negative.
        int result = bitBuffer >> bitCount & (1 << count) - 1;
        // Only 31 bits of each word are used, so the buffer counts as empty past bit 31 rather
        // than 32.
        if (bitCount + count > 31) {
            bitBuffer = RandomSource.nextGlobal();
            bitCount = count - (31 - bitCount);
            result |= bitBuffer & (1 << bitCount) - 1;
        } else {
            bitCount += count;
        }
        return result;
    }

    /** Removes the first pooled actor until no pooled actors remain. */
    static void runTasks() {
        // The loop ends only if removeFromWorld lowers pooledCount.
        while (pooledCount != 0) {
            entities2[0].removeFromWorld();
        }
    }

    static final int readInt() {
        return RandomSource.nextGlobal();
    }

    /**
     * Draws up to 10 moving sprites inside the given clip column. When flag is
     * set each one is moved first; sprites that leave the screen are retired.
     */
    static final void drawSlots(Graphics graphics, int x, int y, int width, int height, boolean flag) {
        Renderer.saveClip(graphics);
        // The clip spans the given column at full height 204, starting from y 0.
        Renderer.setClipRect(graphics, x, 0, width, 204);
        boolean spin = flag;
        Graphics gfx = graphics;
        for (int i5 = 0; i5 < 10; i5++) {
            switch (activeLanes[i5]) {
                case 1:
                    {
                        {
                            boolean spinSlot = spin;
                            int lane = i5;
                            Graphics pen = gfx;
                            long packed = keyStates[lane];
                            long packed2 = packed;
                            long packed3 = packed;
                            // Positions are packed with x in the high 32 bits and y in the low 32
                            // bits.
                            int px = (int) (packed >> 32);
                            long packed4 = packed2;
                            int py = (int) packed2;
                            // The step is clamped to x >= 0 and y <= 0 relative to originX/originY
                            // before it is added to the lane position.
                            int ax = max(0, px - originX);
                            int by = min(0, py - originY);
                            if (spinSlot) {
                                long laneTime = laneStartTimes[lane];
                                long target;
                                long summed = addFixed(target = packLong(ax, by), laneTime);
                                laneStartTimes[lane] = summed;
                                keyStates[lane] = target;
                            }
                            long t1;
                            long t2;
                            currentLevel.drawImageId(pen, 39, fromFixedPoint((int) ((t1 = laneStartTimes[lane]) >> 32)), fromFixedPoint((int) (t2 = laneStartTimes[lane])), laneSpeeds[lane]);
                            int one = 1;
                            int lane2 = i5;
                            long laneTime2 = laneStartTimes[lane2];
                            long laneTime3 = laneTime2;
                            long laneTime4 = laneTime2;
                            int sx = fromFixedPoint((int) (laneTime2 >> 32));
                            long laneTime5 = laneTime3;
                            int sy;
                            // A lane is retired once its y passes 224, its x passes 196, or either
                            // goes negative.
                            if ((sy = fromFixedPoint((int) laneTime2)) > 224 || sx > 196) {
                                activeLanes[lane2] = 0;
                            }
                            if (sx >= 0 && sy >= 0) {
                                break;
                            }
                            activeLanes[lane2] = 0;
                            break;
                        }
                    }
                default:
                    break;
            }
        }
        currentLevel.restoreClip(graphics);
    }

    public static boolean isLevelComplete() {
        if (maxRank != 0) {
            return true;
        }
        return false;
    }

    private static int levelWidth() {
        if (levelIndex2 == 9) {
            return 720;
        }
        // Shifting applies to the sum. Level index 3 gives (20 + 5) << 4 = 400, and index 9 is
        // fixed at 720.
        return 20 + 5 * (levelIndex2 / 2) << 4;
    }

    private static void resetClock() {
        clock2.reset();
        maxRank = 3;
    }

    /**
     * Re-initializes the per-stage state. Dispatches on cameraX2, the kind of
     * stage; each case resets the fields its stage uses.
     */
    private static void setupStage() {
        hitZ = 0;
        cameraY2 = 0;
        switch (cameraX2) {
            case 0:
                minSurvival = getTileValue(15, levelIndex2, 0) * 50;
                updateObjects();
                {
                    queuedCount = 0;
                    activeCount = 0;
                    hitCount = 0;
                    lastRow = -1;
                    bossSpawned = false;
                    lastSpawnTick = 0;
                    bullets.setPhase(0);
                }
                break;
            case 1:
                minSurvival = getTileValue(11, levelIndex2, 0) * 50;
                updateObjects();
                GameLoader.resetGame();
                break;
            case 2:
                {
                    // This stage adds 50 per level pair on top of the tile value. Level index 3
                    // adds 100.
                    minSurvival = (getTileValue(13, levelIndex2, 0) * 50) + ((1 + (levelIndex2 / 2)) * 50);
                    currentLevel.drawBackdrop(graphics2, true);
                    currentLevel.drawSidePanel(graphics2);
                    currentLevel.drawCardRows(graphics2);
                    Unit.stateBits = 0;
                    {
                        // A failed removal is ignored, and controller is cleared either way.
                        try {
                            if (controller != null) {
                                controller.removeFromWorld();
                            }
                        } catch (Exception ex) {
                        }
                        controller = null;
                        updateObjects();
                    }
                    mapWidth = getTileValue(13, levelIndex2, 1);
                    mapHeight = getTileValue(13, levelIndex2, 2);
                    mapDepth = getTileValue(13, levelIndex2, 3);
                    checkpoint = 0L;
                    lives = 0;
                    {
                        long facing = Unit.facingOf(Unit.facing);
                        if (Unit.getState(Unit.facing) != 2) {
                            facing = mulFixed(facing, FixedPoints.scaleD);
                        }
                        gameSession.moveTo(facing);
                    }
                }
                break;
            case 3:
                {
                    minSurvival = getTileValue(14, levelIndex2, 0) * 50;
                    int idx = cellGrid.length;
                    while (--idx >= 0) {
                        cellGrid[idx] = 0;
                    }
                    activeCount2 = 0;
                    cooldownZ = 0;
                    deaths = 0;
                    {
                        // Each tile value is scaled by 16/10. A tile value of 5 gives 8.
                        mapScaleA = (getTileValue(14, levelIndex2, 1) << 4) / 10;
                        mapOffset = (getTileValue(14, levelIndex2, 2) << 4) / 10;
                        mapOrigin = (getTileValue(14, levelIndex2, 3) << 4) / 10;
                        // The value is three quarters of mapOffset, halved and added to 30, and
                        // capped at 32. For mapOffset 8: (4 + 2) >> 1 = 3, so 33 becomes 32.
                        expireAge = min(32, 30 + ((mapOffset >> 1) + (mapOffset >> 2) >> 1));
                    }
                }
                break;
            case 4:
                minSurvival = getTileValue(10, levelIndex2, 0) * 50;
                updateObjects();
                beatTotal = -2;
                for (int i7 = 0; i7 < 4; i7++) {
                    cellGrid[i7] = 0;
                    Renderer.arrowPos[i7] = 0;
                    frameSizes[i7] = 0;
                }
                beatInterval = getTileValue(10, levelIndex2, 1);
                assignSlot(28);
                break;
            case 5:
                {
                    minSurvival = getTileValue(12, levelIndex2, 0) * 50;
                    currentMode = -1;
                    {
                        updateObjects();
                        Unit.slotMask = 0;
                        Unit.spawnCount = 0;
                        Unit.createTurret(instance, 0);
                        Unit.createTurret(instance, 1);
                        Unit.createTurret(instance, 2);
                        Unit.variantMask = (byte) getTileValue(12, levelIndex2, 2);
                        leadTurret.resetPosition();
                        leadTurret.setLocked(true);
                        lastSpawnTick = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes every live Actor except those on layers 9, 12 and 17. The next
     * pointer is read before each removal.
     */
    public static final void updateObjects() {
        Actor cursor = currentAction;
        while (cursor != null) {
            Actor actor = cursor;
            cursor = cursor.findActiveNext();
            // Actors on layers 9, 12 and 17 survive the sweep.
            if (actor.layer != 9 && actor.layer != 12 && actor.layer != 17) {
                actor.removeFromWorld();
            }
        }
    }

    /** Adds five points per unit to the stage score and shows them at the packed position. */
    static void addScore(long pos, int amount) {
        int points = amount * 5;
        cameraY2 += points;
        long posCopy = pos;
        long posCopy2 = pos;
        // The high word is passed first and the low word second.
        PooledActor.spawnShot((int) (pos >> 32), (int) pos, points);
    }

    /** Spawns the waves whose interval divides the current tick and counts the spawned items. */
    static final void spawnItems() {
        int items = 0;
        // A wave with tile value n spawns every 720 / (n + 1) ticks, counted from tick 3. For n =
        // 2 that is ticks 3, 243, 483 and so on.
        if (getTileValue(15, levelIndex2, 3) != 0 && (hitZ - 3) % (720 / (getTileValue(15, levelIndex2, 3) + 1)) == 0) {
            Unit.spawnWave(instance, 15);
            // This wave counts as one item whatever spawnWave returns.
            items = 1;
        }
        if (getTileValue(15, levelIndex2, 2) != 0 && (hitZ - 3) % (720 / (getTileValue(15, levelIndex2, 2) + 1)) == 0) {
            items += Unit.spawnWave(instance, 14);
        }
        if (getTileValue(15, levelIndex2, 4) != 0 && (hitZ - 3) % (720 / (getTileValue(15, levelIndex2, 4) + 1)) == 0) {
            if (coins == 2) {
                items += Unit.spawnWave(instance, 15);
            } else {
                items += Unit.spawnWave(instance, 13);
            }
        }
        activeCount += items;
    }

    /**
     * Removes the unit and decrements the queued count. Its door state is
     * cleared unless another layer-11 unit with the same variant is still live.
     */
    final void unlinkObject(Unit unit) {
        Unit self = unit;
        int variant = unit.variant;
        Actor cursor = currentAction;
        while (true) {
            if (cursor == null) {
                doorStates[variant] = 0;
                break;
            }
            Unit other;
            Unit match;
            // Finding any other live layer-11 unit with the same variant stops the scan and keeps
            // the door state.
            if (cursor instanceof Unit && (other = (Unit) cursor).layer == 11 && !cursor.equals(self) && (match = (Unit) cursor).variant == variant) {
                break;
            }
            cursor = cursor.findActiveNext();
        }
        unit.removeFromWorld();
        // The queued count drops even when the door state was kept.
        queuedCount--;
    }

    /** Removes the unit and decrements the active count. */
    static void removeActor(Unit unit) {
        unit.removeFromWorld();
        activeCount--;
    }

    static void setCheckpoint(long pos, boolean reverse) {
        long posCopy = pos;
        int y = fromFixedPoint((int) (pos >> 32)) - baseRow;
        long posCopy2 = pos;
        hitCount = (int) pos;
        lastRow = (y - 25) / 31;
        bossSpawned = reverse;
    }

    public static final boolean checkpointCrossed(long pos, boolean reverse) {
        long posCopy = pos;
        int y = fromFixedPoint((int) (pos >> 32)) - baseRow;
        long posCopy2 = pos;
        int x = (int) pos;
        // Integer division truncates toward zero, so y - 25 anywhere in -30..30 maps to row 0. A y
        // of 87 gives row 2.
        int row = (y - 25) / 31;
        // A crossing needs the same row as the checkpoint and a low word beyond hitCount in the
        // stored direction. Forward means greater, reverse means smaller.
        int hit = x > hitCount && !bossSpawned ? 1 : 0;
        if (reverse) {
            hit = x < hitCount && bossSpawned ? 1 : 0;
        }
        if (row == lastRow && hit != 0) {
            return true;
        }
        return false;
    }

    public static int getRewardA() {
        return getTileValue(9, 5, 0);
    }

    public static int getRewardC() {
        return getTileValue(9, 5, 2);
    }

    public static int getRewardB() {
        return getTileValue(9, 5, 1);
    }

    /**
     * Ticks the cell under (x, y): a counting cell of kind 1 loses one step and
     * scores once it runs out; every fourth tick a particle is emitted there.
     */
    private void updateSlot(int x, int y, int lane) {
        int slot;
        if ((slot = findSlot(x, y)) == -1) {
            return;
        }
        int value = cellGrid[slot];
        // While hitState is 1, an empty goal cell lowers draws on every tick it is checked.
        if (hitState == 1 && slot == goalZ && value == 0) {
            draws--;
        }
        if (value == 0) {
            return;
        }
        // Cell layout: kind in the top byte, sub value in the next byte, counter in the low 16 bits.
        int kind = value >> 24;
        int sub = value >> 16 & 0xff;
        int count = value & 0xffff;
        if (kind == 1) {
            // The counter ends the cell when it reaches 0 and also when it lands on exactly 58.
            // Any other positive count is written back with kind and sub unchanged.
            if (--count > 0 && count != 58) {
                cellGrid[slot] = kind << 24 | sub << 16 | count;
            } else {
                releaseSlot2(slot);
                // With no active slots left and every extra block placed, a bonus of one reward
                // per extra block is scored at the goal cell. Its x is the cell's left edge plus
                // 11, the middle of the 22-wide cell, and its y is the row top.
                if (activeSlots == 0 && extraBlocks == getTileValue(11, levelIndex2, 1) && hitState != 2) {
                    int i8 = goalZ & 3;
                    int i9 = goalZ >> 2;
                    int i10 = 28 + (i8 * 31) + 2;
                    int i11 = 44 + (i9 * 52);
                    i10 += 11;
                    addScore(packLong(originX2 + toFixedPoint(i10), originY2 + toFixedPoint(i11)), getTileValue(9, 1, 1) * extraBlocks);
                }
                addScore(packLong(toFixedPoint(x) + originX2, toFixedPoint(y) + originY2), getTileValue(9, 1, 0));
            }
        }
        // Particles are emitted every fourth tick whatever the cell holds.
        if ((hitZ & 3) == 0) {
            long anchor = packLong(toFixedPoint(x) + originX2, toFixedPoint(y) + originY2);
            // readBits(5) is 0..31, so speed is 6..10.
            int speed = 6 + readBits(5) % 5;
            int i9 = 65;
            int i10 = lane;
            long l1 = anchor;
            int i11;
            int i12 = sinScaled(i11 = i10 + RandomSource.nextGlobal() % 65, speed) + speed;
            // The velocity packs the x part in the high 16 bits and the y part in the low 16, each
            // offset by speed.
            PooledActor.spawn(46, 0, 0L, l1, speed, cosScaled(i11, speed) + speed << 16 | i12);
        }
    }

    /**
     * Frees the cell and decrements the count of active slots. When the last one
     * is freed with all extra blocks placed, the stage enters its closing state.
     */
    private static void releaseSlot2(int slot) {
        activeSlots--;
        cellGrid[slot] = 0;
        if (activeSlots == 0 && hitState == 1 && extraBlocks == getTileValue(11, levelIndex2, 1)) {
            hitState = 3;
            // battleTimer records the tick at which the stage entered state 3.
            battleTimer = hitZ;
        }
    }

    /** Maps a screen point to a cell of the 4x3 grid as (row << 2 | col), or -1 if none. */
    static final int findSlot(int x, int y) {
        for (int col = 0; col < 4; col++) {
            // Cells are 22 wide starting at x = 30 + 31 * col and 32 tall starting at y = 44 + 52
            // * row. The bounds are strict, so edges and gaps return -1. The point (40, 100) gives
            // row 1, col 0, which is 4.
            int left = 28 + (col * 31) + 2;
            if (x > left && x < left + 22) {
                for (int row = 0; row < 3; row++) {
                    int top = 44 + (row * 52);
                    if (y > top && y < top + 32) {
                        return (row << 2) | col;
                    }
                }
            }
        }
        return -1;
    }

}

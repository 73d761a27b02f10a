package game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements Runnable{

    static Image bannerImage;
    private static boolean pausedFlag;
    private static boolean startedFlag;
    static final byte[] keyBufferB = new byte[28];
    static final int frameDelay = toFixedPoint(20);
    static int currentState;
    public static Scene scene;
    private static boolean inputLocked;
    private static boolean redrawPending;
    private static boolean hudVisible;
    private static boolean menuOpen;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean gameOver;
    private static long timestamp;
    static long[] frameTimes;
    private static int lastIndex;
    private static int[] cellBuffer;
    static boolean screenDirty;
    private static TextPager pager;
    private static int[] valueTable;
    private static Unit[] units;
    static Graphics graphics2;
    static StringBuffer messageBuffer;
    private static byte phase;
    static int frameCount;
    static final String[] labelNames;
    static Unit player;
    private static byte baseX;
    private static byte baseY;
    private static byte fadeMode;
    private static byte animFrame;
    private static byte animSpeed;
    static final byte[] stepBaseX;
    static final byte[] headerBytes;
    static int tickCount;
    static final RandomSource clock;
    static int pendingCount;
    static char[] charBuffer;
    private static int[] rowOffsets;
    private static long[] timestamps;
    static final RandomSource clock2;
    static int cameraX2;
    static int cameraY2;
    private static int bestTime;
    static int levelIndex2;
    static int originX2;
    static int originY2;
    static int hitZ;
    static int[] cellGrid;
    private static boolean waiting;
    static int keyState;
    static Sprite mainSprite;
    static int timer;
    private static int smoothX;
    private static int smoothY;
    private static int offsetX;
    private static int offsetY;
    private static int stageE;
    private static int stageF;
    private static int stageG;
    private static int stageH;
    private static int stageI;
    private static int stageJ;
    private static int cursorX3;
    static int cursorSpeedX;
    static int cursorPosX;
    static int cursorPosY;
    static int filledCells;
    static int[] frameSizes;
    static Sprite overlaySprite;
    private static int[] bestScores;
    private static int menuFlags;
    static int pendingStep;
    static byte currentSlot;
    static byte previousSlot;
    static int coins;
    static int levelCount;
    static int chorusLevel;
    private static boolean _isLoading;
    static int[] cellStates;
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
    static boolean _needsRefresh;
    static int clampOffset;
    private static long lastTick;
    static int smoothedValue;
    public static boolean debugMode;

    private static int removeSlot(int var0, boolean var1, boolean var2) {
        int var3 = var0 == fadeMode?1:0;
        int var5;
        if(!var1) {
            // Shift binds looser than addition, so this is (9 + r) << 1, not 9 + (r << 1). With r
            // = 3 the penalty is (12 << 1) * 25 = 600, so -600 is returned and added to
            // levelCount.
            int var4 = 9 + randomBelow(7) << 1;
            var5 = -(var4 * 25);
        } else {
            ++menuText;
            var5 = cameraY2;
        }

        if(var2 && !var1 && var3 == 0) {
            byte var6 = typeOf(levelIndices[var0]);
            addMessage(lookupText(116), var6);
        }

        // Slots after var0 move down one place in all three parallel arrays. fadeMode is pulled
        // down with its slot so it keeps pointing at the same entry.
        for(int var7 = var0 + 1; var7 < bassPattern; ++var7) {
            levelScores[var7 - 1] = levelScores[var7];
            cellIndexMap[var7 - 1] = cellIndexMap[var7];
            levelIndices[var7 - 1] = levelIndices[var7];
            if(fadeMode == var7) {
                setFadeParams((byte)(fadeMode - 1), animFrame, animSpeed);
            }
        }

        --bassPattern;
        if(!var1 && var3 != 0) {
            lastIndex = 45;
        }

        // Removing a slot can drop the count below the minimum in column 7, so one replacement is
        // spawned straight away.
        if(bassPattern < getTileValue(16, coins, 7)) {
            spawnOneUnit(var2);
        }

        levelCount += var5;
        return var5;
    }

    static boolean isStageComplete() {
        return levelCount >= getCapacity(coins);
    }

    static final void spawnInitialUnits() {
        int var0 = getTileValue(16, coins, 7);
        for(int var1 = 0; var1 < var0; ++var1) {
            spawnOneUnit(false);
        }
    }

    static final void spawnOneUnit(boolean var0) {
        int var2;
        if(tickCount <= chorusLevel + '\u0f00' - 2560 || coins == 0 && menuText < 3) {
            var2 = getTileValue(16, coins, 8);
        } else {
            var2 = 5;
        }

        if(bassPattern < var2) {
            byte var3;
            int var5;
            if(coins == 0 && menuText < 3) {
                if(menuText == 0) {
                    var3 = 0;
                } else if(menuText == 1) {
                    var3 = 2;
                } else {
                    var3 = 1;
                }
            } else {
                var5 = randomBelow(100);

                int var4;
                // Columns 0..6 act as cumulative thresholds for a roll out of 100. var4 stops at
                // the first column whose value exceeds the roll, or at 7 if none does.
                for(var4 = 0; var4 <= 6 && var5 >= getTileValue(16, coins, var4); ++var4) {
                    ;
                }

                var3 = (byte)var4;
            }

            var5 = typeOf(var3);
            int var7 = clamp(coins / 2, 0, 2);
            int var8 = 0;

            for(int var6 = 0; var6 <= var7; ++var6) {
                var8 += levelCounts[var5][var6];
            }

            var2 = -1;

            // pick a cell of that type that is free and not too close to the base
            while(true) {
                // This loop only ends once it draws a candidate that no slot of this type already
                // holds and that lies more than 5 from the base on at least one axis. At least one
                // such cell must exist.
                int var9 = randomBelow(var8);
                boolean var10 = false;

                for(int var11 = 0; var11 < bassPattern; ++var11) {
                    if(typeOf(levelIndices[var11]) == var5 && cellIndexMap[var11] == var9) {
                        var10 = true;
                        break;
                    }
                }

                if(!var10 && (abs(cellTypes[var5][var9] - baseX) > 5 || abs(bassSequences[var5][var9] - baseY) > 5)) {
                    var2 = var9;
                }

                if(var2 != -1) {
                    cellIndexMap[bassPattern] = (byte)var2;
                    levelIndices[bassPattern] = var3;
                    levelScores[bassPattern] = 0;
                    var9 = cellTypes[var5][var2];
                    int var12 = bassSequences[var5][var2];
                    ++bassPattern;
                    if(var0) {
                        GameLoader.setStatusText(lookupText(141 + var5));
                        // The message id follows the cell position. Inside x 40..70 and y 25..55
                        // it is 136. The left wedge bounded by the two lines gives 140 and the
                        // right wedge gives 138. Anything else gives 137 when y <= 25 and 139
                        // otherwise.
                        replaceToken(messageBuffer, 0, lookupText(var9 >= 40 && var9 <= 70 && var12 >= 25 && var12 <= 55?136:(var9 <= 40 && !isBelowLine(var9, var12, 0, 0, 40, 25) && isBelowLine(var9, var12, 0, 80, 40, 55)?140:(var9 >= 70 && !isBelowLine(var9, var12, 70, 25, 110, 0) && isBelowLine(var9, var12, 70, 55, 110, 80)?138:(var12 <= 25?137:139)))));
                        addMessage(messageBuffer.toString(), (byte)var5);
                    }
                    break;
                }
            }
        }

        int var13 = tickCount > chorusLevel + '\u0f00' - 2560?1:0;
        // Example: column 9 = 5 and a random 4 give 16 * 9 = 144 ticks. Past the 1280-tick mark
        // this becomes 48.
        nextCheck = tickCount + 16 * (getTileValue(16, coins, 9) + randomBelow(11)) / (var13 != 0?3:1);
    }

    static final byte typeOf(int var0) {
        // 0 and 3 map to type 0, 2 and 5 map to type 1, and every other value maps to type 2.
        return (byte)(var0 == 0 || var0 == 3?0:(var0 == 2 || var0 == 5?1:2));
    }

    static final int getHitLevel(int var0) {
        var0 = levelScores[var0];

        int var1;
        // The result is 1 below levelThresholds[0], 2 below levelThresholds[1], and 3 otherwise.
        for(var1 = 1; var1 < 3 && var0 >= levelThresholds[var1 - 1]; ++var1) {
            ;
        }

        return var1;
    }

    /**
     * The search starts at the neighbour of var1 in direction var2. It keeps stepping until a slot
     * of type var0 turns up, so at least one such slot must exist. If var1 is the only match, var1
     * is returned.
     */
    private static byte findSlotOfType(int var0, int var1, int var2) {
        int var3;
        for(var3 = wrapSlot(var1, var2); typeOf(levelIndices[var3]) != var0; var3 = wrapSlot(var3, var2)) {
        }

        return (byte)var3;
    }

    // steps through the slots, wrapping around at both ends
    private static final int wrapSlot(int var0, int var1) {
        // Any overshoot lands on the far end instead of wrapping modulo the count, so this only
        // keeps the order for steps of 1 or -1.
        int var2 = var0 + var1;
        if(var2 < 0) {
            return bassPattern - 1;
        }

        if(var2 >= bassPattern) {
            return 0;
        }

        return var2;
    }

    private static int sumRange(int[] var0, int var1, int var2) {
        // var1 is an inclusive last index. Entries equal to Integer.MIN_VALUE count as empty and
        // are skipped.
        for(int var3 = 0; var3 <= var1; ++var3) {
            if(var0[var3] != Integer.MIN_VALUE) {
                var2 += var0[var3];
            }
        }

        return var2;
    }

    private static String getLabel0() {
        String var0 = labelNames[0];
        return var0 == null?"":var0;
    }

    static void setLastKey(long var0) {
        int var2 = (int)(var0 >> 32);
        long var3 = makePosition(clamp(var2, 240298, 693590), clamp((int)var0, 278528, 753664));
        if(var3 == lastPosition) {
            return;
        }

        lastPosition = var3;
    }

    static final void updateGridView() {
        trackLoop = fromFixedPoint((int)(lastPosition >> 32));
        trackLoopEnd = fromFixedPoint((int)lastPosition);
        baseRow = trackLoop - 88;
        scrollY = trackLoopEnd - 102;
        tempo = scrollY / 18;
        tempoBase = computeGridRow(tempo, scrollY, 204 - clampOffset);
        gridRow = baseRow / 18;
        gridColumn = computeGridRow(gridRow, baseRow, 176);
        // Clamping to 0 comes after the row indices are computed, so gridRow and tempo still see
        // negative offsets.
        baseRow = max(baseRow, 0);
        scrollY = max(scrollY, 0);
    }

    static final int toTileX(long var0) {
        // A coordinate of 49152 maps to 18. Multiplying before dividing keeps precision but
        // overflows above about 119 million.
        return (int)(var0 >> 32) * 18 / 49152;
    }

    static final int toTileY(long var0) {
        return (int)var0 * 18 / 49152;
    }

    /**
     * This is the ceiling of the span left after the partial first cell. Example: var1 = 20 and
     * var2 = 176 leave 16 in the first cell, then 160 / 18 rounded up is 9, so var0 + 9 is
     * returned.
     */
    private static int computeGridRow(int var0, int var1, int var2) {
        int var3 = var2 - (18 - var1 % 18);
        int var4 = var3 / 18;
        if(var3 % 18 != 0) {
            ++var4;
        }

        return var0 + var4;
    }

    static final int getTotalScore() {
        return levelCount;
    }

    public static void addScore(int var0, int var1, int var2) {
        levelCount += var2;
        PooledActor.spawnShot(var0, var1, var2);
    }

    static final int smoothValue(int var0) {
        // Integer.MAX_VALUE means unset, and the first sample is taken as it is. After that the
        // value moves a quarter of the gap per call and snaps when within 3. Example: from 0
        // toward 100 it goes 25, 43, and so on.
        if(smoothedValue == Integer.MAX_VALUE) {
            smoothedValue = var0;
        }

        if(smoothedValue != var0) {
            if(abs(smoothedValue - var0) <= 3) {
                smoothedValue = var0;
            } else {
                smoothedValue += var0 - smoothedValue >> 2;
            }
        }

        return smoothedValue;
    }

    static final void setSmoothedValue(int var0) {
        smoothedValue = var0;
    }

    static final void resetStage() {
        coins = 0;
        levelCount = 0;
        chorusLevel = 0;

        for(int var2 = 0; var2 < 7; ++var2) {
            cellStates[var2] = 0;
        }

        if(player != null && player.active) {
            player.removeFromWorld();
        }

        bassPattern = 0;
        menuText = 0;
    }

    public static boolean isReady() {
        return _isLoading;
    }

    private static void resetSession() {
        lastKey = 0L;
        _needsRefresh = true;
        clock.reset();
        removeAllSprites();
        refreshMode();
    }

    private static void refreshMode() {
        int var0;
        int var1;
        if(cursorIndex < 7) {
            var0 = getTileValue(16, cursorIndex, 10);
            var1 = getTileValue(16, cursorIndex, 11);
        } else {
            // Cursor indices of 7 and above have no table row and use this fixed cell.
            var0 = 61;
            var1 = 29;
        }

        long var2 = cellPosition(var0, var1);
        // The view is rebuilt only when the target cell changes. lastKey is written last, so a
        // change is still detected if an earlier step throws.
        if(lastKey != var2) {
            runTasks();
            lastTick = 0L;
            setLastKey(var2);
            updateGridView();
            lastKey = var2;
        }

        TextPager var4;
        if((var4 = getCurrentStage()) != null) {
            var4.setText(getStageLabel());
        }

        markDirty(true);
    }

    private static String getStageLabel() {
        return lookupText(thresholdFor(cursorIndex) + cursorEnd);
    }

    static int getTierIndex(boolean var0) {
        int var1;
        if(cursorIndex < 7) {
            var1 = getTileValue(16, cursorIndex, 12);
        } else {
            var1 = 136942619;
        }

        int var2 = 7;

        // For cursorEnd 2 the mask is 7 << 6 = 448. With var0 set, values 4..7 fold down to 0..3.
        for(int var3 = 0; var3 < cursorEnd; ++var3) {
            var2 <<= 3;
        }

        // each tier is packed into three bits
        var1 = (var1 & var2) >> cursorEnd * 3;
        return var0 && var1 >= 4?var1 - 4:var1;
    }

    static int getCapacity(int var0) {
        return getTileValue(16, var0, 6);
    }

    private static void addToRandomCell(int var0) {
        // At most 11 of the 12 cells are ever filled, so the retry loop below always finds an
        // empty cell.
        if(filledCells >= 11) {
            return;
        }

        int var1;
        do {
            var1 = readBits(7) % 12;
        } while(cellGrid[var1] != 0);

        ++filledCells;
        // The random part is stored from bit 24 up, so var0 must stay below bit 24.
        int var2 = var0 | randomBelow(3) << 24;
        cellGrid[var1] = var2;
    }

    static final void assignSlot(int var0) {
        int var1 = 0;
        int var2 = 0;

        // Up to three random lanes out of four are tried. var2 records which lanes have been
        // drawn, and bit value 15 means all four were seen.
        while(var2 != 15 && var1 < 3) {
            int var3 = readBits(2);
            var2 |= 1 << var3;
            ++var1;
            if(cellGrid[var3] == 0) {
                int var4 = Integer.MAX_VALUE;
                int var5 = 4;

                // smallest distance to any other occupied lane
                while(--var5 >= 0) {
                    if(var5 != var3 && frameSizes[var5] != 0) {
                        // The depth of lane n is hitZ + (n + 1) * 13 + 41. Lane 0 is hitZ + 54 and
                        // lane 3 is hitZ + 93. A lane is taken only if it is at least 5 away from
                        // every other occupied lane.
                        var4 = min(abs(frameSizes[var5] - (hitZ + ((var3 + 1) * 13 + 31 + 10))), var4);
                    }
                }

                if(var4 >= 5) {
                    cellGrid[var3] = 65536 | var0;
                    frameSizes[var3] = hitZ + ((var3 + 1) * 13 + 31 + 10);
                    return;
                }
            }
        }
    }

    static final void updateCamera() {
        // These are two chained smoothing stages in 8.8 fixed point. Each frame keeps 110/256 of
        // the gap on x and 130/256 of the gap on y.
        offsetX = (cursorX3 << 8) + ((offsetX - (cursorX3 << 8)) * 110 >> 8);
        offsetY = (cursorSpeedX << 8) + ((offsetY - (cursorSpeedX << 8)) * 130 >> 8);
        smoothX = offsetX + ((smoothX - offsetX) * 110 >> 8);
        smoothY = offsetY + ((smoothY - offsetY) * 130 >> 8);
        int var1 = 7168 + smoothX * 31 + 512;
        int var2 = 11264 + smoothY * 52;
        // The constant offsets add up to 10496 on x and 17408 on y, which is 41 and 68 pixels
        // after the final >> 8.
        var1 = var1 + 2816;
        var2 = var2 + 6144;
        // Counting down by 15 from 90 goes negative on the seventh call, so a new jitter target is
        // chosen every 7 calls. The cosine term then blends from the old target to the new one.
        stageE -= 15;
        if(stageE < 0) {
            stageE = 90;
            stageG = stageI;
            stageI = readBits(12) % 1024 - 512;
        }

        stageF -= 15;
        if(stageF < 0) {
            stageF = 90;
            stageH = stageJ;
            stageJ = readBits(12) % 1024 - 512;
        }

        var1 += stageG + ((stageI - stageG) * cosScaled(stageE, 255) >> 8);
        var2 += stageH + ((stageJ - stageH) * cosScaled(stageF, 255) >> 8);
        cursorPosX = var1 >> 8;
        cursorPosY = var2 >> 8;
    }

    static final int getSlotX(int var0) {
        // Every four slots form a column, 52 pixels apart, starting at 44. The low 3 bits hold a
        // kind, bit 3 is a flag, and bits 4..11 hold a counter. Example: counter 2 without the
        // flag gives (2 * 28) >> 2 = 14.
        int var1 = 44 + 52 * (var0 >> 2);
        int var2 = cellGrid[var0];
        int var3 = var2 & 7;
        int var4 = (var2 & 4080) >> 4;
        int var5 = 0;
        if((var2 & 8) != 0) {
            if(var3 == 1 || var3 == 2 || var3 == 4) {
                int var6 = 28 - (30 - var4) + 1;
                var5 = var6 + (var6 >> 2);
            }
        } else {
            if(var4 < 4) {
                var5 = ((4 - var4) * 28) >> 2;
            }

            if((var2 & 8) == 0 && (var3 == 2 || var3 == 4)) {
                if(var4 > 42) {
                    var5 = ((4 - (46 - var4)) * 28) >> 2;
                }
            } else if(var4 > 26) {
                var5 = ((4 - (30 - var4)) * 28) >> 2;
            }
        }

        return var1 + var5;
    }

    static final void drawSparkles(long var0) {
        int var2 = fromFixedPoint((int)(var0 >> 32) - originX2);
        int var3 = fromFixedPoint((int)var0 - originY2) - fromFixedPoint(frameDelay / 2);
        int var4 = fromFixedPoint(frameDelay) * 200 >> 8;
        int var5 = var4 * 190 >> 8;

        for(int var6 = 0; var6 < 4; ++var6) {
            int var7 = readBits(12) % 360;
            int var8 = readBits(12) % 156 + 100;
            int var9 = var2 + sinScaled(var7, var4 * var8 >> 8);
            int var10 = var3 + cosScaled(var7, var5 * var8 >> 8);

            // var6 & 3 sets the number of lines. Particle 0 draws none, particles 1 and 2 draw
            // one, and particle 3 draws two before the break.
            for(int var11 = var6 & 3; var11 > 0; --var11) {
                int var12 = readBits(2) == 1?8963586:10149383;
                graphics2.setColor(var12);
                Renderer.drawHLine(graphics2, var9 - var11, var10--, var9 + var11 - 1);
                if(var11 == 2) {
                    break;
                }
            }
        }

    }

    static final void clearSlots2() {
        bassPattern = 0;
    }

    static final int getSelectedUnitType() {
        // pendingStep 0 means the player's layer. Any other value n selects type n - 1.
        return pendingStep == 0?player.layer:pendingStep - 1;
    }

    static final int countSlotsOfType(int var0) {
        int var1 = 0;

        for(int var2 = 0; var2 < bassPattern; ++var2) {
            if(typeOf(levelIndices[var2]) == var0) {
                ++var1;
            }
        }

        return var1;
    }

    public static int getPrimaryBonus() {
        return getTileValue(9, 3, 2);
    }

    public static int getSecondaryBonus() {
        return getTileValue(9, 3, 0);
    }

    private static int thresholdFor(int var0) {
        if(var0 == 0) {
            return 152;
        } else if(var0 == 1) {
            return 162;
        } else if(var0 == 2) {
            return 168;
        } else if(var0 == 3) {
            return 174;
        } else if(var0 == 4) {
            return 178;
        } else if(var0 == 5) {
            return 183;
        } else if(var0 == 6) {
            return 190;
        } else {
            return var0 == 7?195:206;
        }
    }

    private static int mapKeyCode(int var0) {
        // -6 passes through only in debugMode and otherwise becomes 1024. 21 and -21 become 1024.
        // 22, -22 and -7 become 1025. All other codes are unchanged.
        return var0 == -6?(debugMode?-6:1024):((var0 != -21 && var0 != 21)?((var0 != 22 && var0 != -22 && var0 != -7)?var0:1025):1024);
    }

    private static void applyStateByName(String var0) {
        if(var0.equals("gamedata")) {
            resetState(true);
        } else if(var0.equals("emmagf")) {
            resetStage();
        }

    }

    private static String buildStatusText() {
        GameLoader.setStatusText(lookupText(100));
        replaceToken(messageBuffer, 0, formatDigits(bestTime));
        replaceToken(messageBuffer, 1, formatDigits(bestScores[cameraX2]));
        int var0 = 2;
        // Tokens 2..4 are filled in the order the flags are found, and any unused ones are blanked
        // by the loop below. Token 9 shows the level as a 1-based number.
        if((menuFlags & 1) == 0 && (menuFlags & 8) == 0 && (menuFlags & 4) == 0) {
            replaceToken(messageBuffer, var0++, new StringBuffer().append("||").append(lookupText(123)).toString());
            replaceToken(messageBuffer, 9, String.valueOf(levelIndex2 + 1));
        }

        if((menuFlags & 2) != 0) {
            replaceToken(messageBuffer, var0++, new StringBuffer().append("||").append(lookupText(119)).toString());
        }

        if((menuFlags & 1) != 0) {
            replaceToken(messageBuffer, var0++, new StringBuffer().append("||").append(lookupText(120)).toString());
        }

        if((menuFlags & 8) != 0) {
            replaceToken(messageBuffer, var0++, new StringBuffer().append("||").append(lookupText(121)).toString());
        }

        if((menuFlags & 4) != 0) {
            replaceToken(messageBuffer, var0++, new StringBuffer().append("||").append(lookupText(122)).toString());
        }

        for(; var0 <= 4; ++var0) {
            replaceToken(messageBuffer, var0, "");
        }

        return messageBuffer.toString();
    }

    private static String formatDigits(int var0) {
        int var1 = formatNumber(var0, charBuffer, false);
        // Digits are right-aligned so they end at index 11, which makes the length 11 - start.
        // Integer.MIN_VALUE marks no value and shows text 124.
        return var0 != Integer.MIN_VALUE?String.valueOf(charBuffer, var1, 11 - var1):lookupText(124);
    }

    private static String buildSelectedText() {
        int var0 = getSelectedUnitType();
        GameLoader.setStatusText(lookupText(pendingStep == 0?var0 + 133:var0 + 130));
        replaceToken(messageBuffer, 0, String.valueOf(countSlotsOfType(var0)));
        return messageBuffer.toString();
    }

    private static String buildDistanceText() {
        GameLoader.setStatusText(lookupText(127 + getSelectedUnitType()));
        byte var1;
        byte var2;
        if(pendingStep == 0) {
            var1 = baseX;
            var2 = baseY;
        } else {
            var1 = stepBaseX[pendingStep - 1];
            var2 = headerBytes[pendingStep - 1];
        }

        byte var0 = cellTypes[getSelectedUnitType()][cellIndexMap[currentSlot]];
        byte var3 = bassSequences[getSelectedUnitType()][cellIndexMap[currentSlot]];
        replaceToken(messageBuffer, 0, String.valueOf(computeDistance(var1, var2, var0, var3)));
        return messageBuffer.toString();
    }

    // Manhattan distance in cell units
    private static int computeDistance(int var0, int var1, int var2, int var3) {
        // Example: cells 3 and 4 apart give 7 * 52 = 364.
        return (abs(var2 - var0) + abs(var3 - var1)) * 52;
    }

    /**
     * The unchecked generic cast lets a checked exception be thrown without declaring it. The
     * return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable var0) throws T {
        throw (T) var0;
    }
}

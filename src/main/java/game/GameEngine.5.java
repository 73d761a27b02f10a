package game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine implements Runnable {
    static Image bufferImage;
    private static boolean isLoading;
    static __Entry currentEntry;
    private static long startPosition = packLong(pixelsToWorld(17), pixelsToWorld(172));
    public static GameScreen currentScreen;
    private static int audioMode;
    private static boolean stateFlag;
    private static boolean modeFlag;
    private static boolean eventFlag;
    static byte[][] imageBanks;
    static Image[] imageCache;
    private static boolean idleFlag;
    static Font[] fonts;
    private static long elapsedA;
    private static long heldKeysNegRelease;
    static int[][] mapData;
    static int[] mapSizes;
    private static String[] stringTable;
    private static int[] itemValues;
    static int originX;
    static int originY;
    static volatile int gameStatus;
    static long[] slotBits;
    private static int[] choices;
    private static final RandomSource timer;
    static int currentIndex;
    private static int[] slots;
    private static int[] itemCounts;
    private static int activeItemCount;
    private static int moveLimit;
    static int moveCount;
    private static TextPager activePanel;
    private static boolean entryScriptRun;
    private static boolean entryEventRun;
    static boolean levelStarted;
    private static boolean slotsLocked;
    private static int baseLevel;
    private static int[] argSlots;
    private static Actor currentAction;
    private static boolean inMenu;
    private static byte[] grid;
    private static Actor[] spriteList;
    private static byte activeKey;
    private static int selectedRow;
    static Graphics graphics;
    static boolean soundOn;
    static boolean dataLoaded;
    private static byte anchorX;
    private static boolean fadeOut;
    private static boolean fadeIn;
    static boolean gameOverFlag;
    static int msgCount;
    static int selectedIndex2;
    static final String[] labelNames;
    static final byte[] byteData;
    private static boolean hasChanged;
    private static byte baseX;
    private static byte baseY;
    private static byte fadeMode;
    static byte agentX;
    static byte agentY;
    private static byte animFrame;
    private static byte animSpeed;
    static boolean gameOver;
    static final byte[] keyMapB;
    static final RandomSource clock;
    static int selectedUnit;
    private static int levelRow;
    static int[] extraValues;
    private static boolean exitRequested;
    static long randomSeedB;
    private static boolean flagK;
    private static boolean allCleared;
    private static boolean[] cleared;
    private static int[] bestScores;
    private static int menuFlags;
    static byte difficultyLevel;
    static int coins;
    private static boolean flagM;
    private static boolean flagN;
    private static boolean channelSolo;
    private static int cursorIndex;
    private static int cursorEnd;
    private static long lastKey;
    static byte messageType;

    private static final boolean runOpcode(int arg) {
        switch (arg) {
            case 0x00:
                return false;
            case -1:
                exitGame();
                break;
            case -2:
                activateItem(itemCounts[choices[currentIndex]]);
                break;
            case -3:
                return true;
            case -4:
                changeState(argSlots[currentIndex], true);
                break;
            default:
                // Scripted opcode: run the first branch whose condition holds.
                if (arg >= 75) {
                    // Scripted opcodes start at 75. Row arg-75 of table 2 gives the first row of
                    // table 3, and each table-3 word packs a condition in bits 0-7, an action in
                    // bits 8-15 and a follow-up opcode in bits 16-31. For example, 0x004B0312
                    // tests condition 18, queues action 3, then runs opcode 75. The scan has no
                    // upper bound, so every chain must end with a row whose condition holds, such
                    // as 0 or 18.
                    for (int i = getTileValue(2, arg - 75, 0); ; i++) {
                        int packed = getTileValue(3, i, 0);
                        if (checkCondition(packed & 0xFF)) {
                            queueAction((packed >> 8) & 0xFF);
                            runOpcode(packed >>> 16);
                            return true;
                        }
                    }
                } else {
                    changeState(arg, false);
                }
                break;
        }
        return true;
    }

    private static final void exitGame() {
        currentIndex = 0;
        clearSlots();
        saveSaveData("gamedata");
        if (isLoading) {
            System.out.println("need connection");
            // Failures are ignored so the app still exits.
            try {
                ((MIDlet) currentEntry).platformRequest("http://portal.example/gamecms/go/jpgd");
            } catch (Exception e) {
            }
        }

        // MIDP's notifyDestroyed does not call destroyApp, so cleanup is called explicitly first.
        currentEntry.destroyApp(true);
        ((MIDlet) currentEntry).notifyDestroyed();
    }

    private static final boolean checkCondition(int arg) {
        boolean result = true;

        // Codes 0 and unknown codes stay true, 12 is always false and 18 is always true. Only the
        // low 7 bits select the test.
        switch (arg & 0x7F) {
            case 1:
                result = flagN;
                break;
            case 2:
                result = channelSolo;
                break;
            case 3:
                result = countSlotsOfType(getSelectedUnitType()) > 0;
                break;
            case 4: {
                int start = getSpriteWidth(cursorIndex);
                int end = getSpriteWidth(cursorIndex + 1);
                // True when the cursor is on the last entry of its range. With start 10 and end
                // 14, cursorEnd must be 3.
                result = cursorEnd == end - start - 1;
                break;
            }
            case 5:
                result = isLevelComplete();
                break;
            case 6:
                result = fadeIn;
                break;
            case 7:
                result = coins >= 7;
                break;
            case 8:
                result = dataLoaded;
                break;
            case 9:
                result = flagM;
                break;
            case 10:
                result = difficultyLevel == 2 || difficultyLevel == 1 || difficultyLevel == 4;
                break;
            case 11:
                result = soundOn;
                break;
            case 12:
                result = false;
                break;
            case 13:
                result = menuFlags != 0;
                break;
            case 14:
                result = flagK;
                break;
            case 15:
                result = gameOver;
                break;
            case 16:
                result = allCleared;
                break;
            case 17:
                result = exitRequested;
                break;
            case 18:
                result = true;
                break;
            default:
                break;
        }

        // Values above 127 negate the condition.
        return arg > 127 ? !result : result;
    }

    static final void advanceTimer() {
        timer.advance();
    }

    static final void updateLevel() {
        // Fires on every update while the move count is at or over the limit.
        if (moveCount >= moveLimit) {
            activateItem(38);
        }
        // Table 0, word 0: the low byte is the per-frame action and the top byte runs once after
        // the level starts. Word 1, bits 8-15, is a start event, where 255 means none.
        int entry = getTileValue(0, currentIndex, 0);
        queueAction(entry & 0xFF);
        if (levelStarted) {
            if (!entryScriptRun) {
                entryScriptRun = true;
                queueAction(entry >>> 24);
            }
            if (!entryEventRun) {
                entryEventRun = true;
                int event = getTileValue(0, currentIndex, 1) >> 8 & 0xFF;
                if (event != 255) {
                    startEvent(event, 1);
                }
            }
        }
        if (activePanel != null) {
            activePanel.update();
            syncPanelSelection();
        }
    }

    private static void syncPanelSelection() {
        if (activePanel != null) {
            int selection = activePanel.getSelectedItem();
            if (baseLevel != selection) {
                unequipItem(slots[0]);
                unequipItem(slots[5]);
                // -128 from the panel means nothing is selected, so the level's own item set is
                // restored.
                if (selection != -128) {
                    baseLevel = selection;
                    equipItem(selection);
                } else {
                    baseLevel = -128;
                    refreshSlots();
                }
                markDirty(true);
            }
        }
    }

    static final void refreshSlots() {
        if (!slotsLocked) {
            int bit = 0;
            long mask = slotBits[currentIndex];
            boolean changed;
            // Scans the level's item bits and rebuilds only when an item's state disagrees with
            // its condition.
            while (true) {
                if (mask == 0L) {
                    changed = false;
                    break;
                }
                if (mask % 2L != 0L) {
                    if (checkCondition(getSlotCondition(bit) & 0xFF)) {
                        if (!isEquipped(bit)) {
                            changed = true;
                            break;
                        }
                    } else if (isEquipped(bit)) {
                        changed = true;
                        break;
                    }
                }
                bit++;
                mask >>= 1;
            }
            if (!changed) {
                return;
            }
            clearSlots();
            rebuildSlots();
            markDirty(true);
        }
    }

    private static final int getSlotCondition(int bit) {
        // Level index in the low 16 bits and bit number above, so level 3, bit 2 gives 0x20003.
        int key = currentIndex | bit << 16;
        int rows = mapData[4].length / mapSizes[4];
        int found = -1;
        for (int row = 0; row < rows; row++) {
            if (getTileValue(4, row, 0) == key) {
                found = row;
                break;
            }
        }
        // Unlisted bits get condition 0, which checkCondition treats as always true.
        if (found == -1) {
            return 0;
        }
        return getTileValue(4, found, 1);
    }

    private static final void rebuildSlots() {
        int bit = 0;
        for (long mask = slotBits[currentIndex]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L && checkCondition(getSlotCondition(bit) & 0xFF)) {
                equipItem(bit);
            }
            // Moves item 35 to list position 2. The count does not change, so this relies on 35
            // having just been appended as the last entry.
            if (bit == 35) {
                for (int i = activeItemCount; i > 1; i--) {
                    itemCounts[i] = itemCounts[i - 1];
                }
                itemCounts[2] = bit;
            }
            bit++;
        }
        int choice = choices[currentIndex];
        if (choice > 0 && choice > activeItemCount - 1) {
            choices[currentIndex] = activeItemCount - 1;
        }
        // -128 means "none", and it forces the next sync to re-equip the panel's selection.
        baseLevel = -128;
        syncPanelSelection();
    }

    private static void equipItem(int item) {
        int slot = getTileValue(1, item, 0);
        // Slot type 2 is the variable list in itemCounts. Other types hold a single item in
        // slots[type].
        if (slot == 2) {
            itemCounts[activeItemCount++] = item;
            return;
        }
        slots[slot] = item;
    }

    private static void unequipItem(int item) {
        if (item == -128) {
            return;
        }
        int slot = getTileValue(1, item, 0);
        if (slot == 2) {
            for (int i = 0; i < activeItemCount; i++) {
                if (itemCounts[i] == item) {
                    // Shifts the rest of the array left to close the gap.
                    System.arraycopy(itemCounts, i + 1, itemCounts, i, itemCounts.length - (i + 1));
                    activeItemCount--;
                    return;
                }
            }
            return;
        }
        slots[slot] = -128;
    }

    // For list items (slot type 2) this is true when the item is absent from the list.
    private static final boolean isEquipped(int item) {
        int slot = getTileValue(1, item, 0);
        if (slot == 2) {
            boolean found = false;
            for (int i = 0; i < activeItemCount; i++) {
                if (itemCounts[i] == item) {
                    found = true;
                    break;
                }
            }
            return !found;
        }
        return slots[slot] == item;
    }

    static final void clearSlots() {
        activeItemCount = 0;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -128;
        }
    }

    static final int pixelsToWorld(int pixels) {
        // 18 pixels make one 49152-unit cell. Multiplying first keeps precision, and 17 px becomes
        // 46421 after truncation. The product leaves int range above 43690 px.
        return pixels * 49152 / 18;
    }

    static final int worldToPixels(int units) {
        return units * 18 / 49152;
    }

    static final Actor firstActor() {
        return currentAction;
    }

    private static void updateSprites() {
        inMenu = false;
        Actor sprite = currentAction;
        while (sprite != null) {
            // next is taken before update() because update() may remove this sprite from the list.
            Actor next = sprite.findActiveNext();
            Actor initialSprite = sprite;
            sprite.update();
            if (initialSprite.active) {
                initialSprite.reset();
            }
            sprite = next;
        }
    }

    static final void removeAllSprites() {
        // Loops until the list is empty, so removeFromWorld must unlink the head or this never
        // ends.
        while (currentAction != null) {
            currentAction.removeFromWorld();
        }
    }

    static final void addSprite(Actor sprite) {
        Actor s = sprite;
        // At 31 sprites, the first dead sprite is removed to free a slot. If none is dead, the new
        // sprite is not added.
        if (selectedRow >= 31) {
            Actor sprite2 = currentAction;
            while (sprite2 != null) {
                Actor next = sprite2.findActiveNext();
                if (sprite2.isDead()) {
                    sprite2.removeFromWorld();
                    break;
                }
                sprite2 = next;
            }
        }
        boolean added = false;
        if (selectedRow < 31) {
            Actor spriteRef = s;
            // Searches round-robin from the last used slot, wrapping at 31. The selectedRow < 31
            // check guarantees a free slot exists.
            while (spriteList[activeKey] != null) {
                activeKey++;
                if (activeKey == 31) {
                    activeKey = 0;
                }
            }
            spriteList[activeKey] = spriteRef;
            // Grid bytes of zero or more are map data, and negative bytes name sprites as
            // -(slot+1). Slot 0 is stored as -1 and slot 30 as -31, and spriteAt and removeSprite
            // undo this.
            spriteRef.cellX = (byte) (-(activeKey + 1));
            selectedRow++;
            updateSpriteCell(s);
            added = true;
        }
        if (added) {
            linkSprite(sprite, null, currentAction);
            sprite.active = true;
            Actor.instanceCount++;
        }
    }

    static final void removeSprite(Actor sprite) {
        Actor spriteRef = sprite;
        placeSprite(sprite, spriteRef.getScreenX(), spriteRef.getScreenY());
        spriteList[-(spriteRef.cellX + 1)] = null;
        selectedRow--;
        unlinkSprite(sprite);
        spriteRef.active = false;
        spriteRef.prev = null;
        spriteRef.next = null;
        Actor.instanceCount--;
    }

    static final void linkSprite(Actor sprite, Actor prev, Actor next) {
        int priority = sprite.getPriority();
        // Keeps the list in ascending priority. Walking forward from the head puts a new sprite
        // ahead of existing sprites with the same priority.
        while (next != null && next.getPriority() < priority) {
            prev = next;
            next = next.findActiveNext();
        }
        while (prev != null && prev.getPriority() > priority) {
            next = prev;
            prev = prev.findActivePrev();
        }
        Actor.link(prev, sprite);
        Actor.link(sprite, next);
        if (prev == null) {
            currentAction = sprite;
        }
    }

    static final void unlinkSprite(Actor sprite) {
        if (sprite == currentAction) {
            currentAction = sprite.findActiveNext();
        }
        Actor.link(sprite.findActivePrev(), sprite.findActiveNext());
    }

    static final Actor spriteAt(byte index) {
        return spriteList[-(index + 1)];
    }

    static final void moveSprite(Actor sprite, long pos) {
        int oldPixelX = sprite.getScreenX();
        int oldPixelY = sprite.getScreenY();
        int oldCellX = pixelToCell((int) (pos >> 32));
        int oldCellY = pixelToCell((int) pos);
        // Relinks the grid chains only when the cell changes. Moves within a cell do not touch the
        // grid.
        if (oldPixelX != oldCellX || oldPixelY != oldCellY) {
            placeSprite(sprite, oldCellX, oldCellY);
            updateSpriteCell(sprite);
        }
    }

    private static final void updateSpriteCell(Actor sprite) {
        int cellX = sprite.getScreenX();
        int cellY = sprite.getScreenY();
        // Pushes the sprite onto the front of its cell's chain. The old grid byte is saved in
        // cellY and restored once the last sprite leaves. Cells outside the 19x21 area save 0 as
        // the old byte.
        byte cellValue = cellX >= 0 && cellX < 19 && cellY >= 0 && cellY < 21 ? grid[cellY * 19 + cellX] : (byte) 0;
        (sprite).cellY = cellValue;
        setGridCell(cellX, cellY, sprite.cellX);
    }

    /**
     * Sprites sharing a cell form a chain that starts at the grid byte and continues through each
     * sprite's cellY. This walks to the sprite's predecessor and splices the sprite out, so the
     * sprite must already be in the chain for the cell it is given.
     */
    private static final void placeSprite(Actor sprite, int cellX, int cellY) {
        Actor s1 = spriteInCell(cellX, cellY);
        Actor s3 = null;
        while (s1 != sprite) {
            s3 = s1;
            s1 = s1.nextInCell();
        }
        if (s3 == null) {
            setGridCell(cellX, cellY, sprite.cellY);
        } else {
            (s3).cellY = sprite.cellY;
        }
        (sprite).cellY = 0;
    }

    private static int cellCenter(int cell) {
        // 24576 is half a cell, so cell 2 is centred at 122880.
        return cell * 49152 + 24576;
    }

    static final long cellPosition(int gridX, int gridY) {
        return packLong(cellCenter(gridX), cellCenter(gridY));
    }

    static final int pixelToCell(int pos) {
        // Integer division truncates toward zero, so negative positions are shifted down one cell
        // first. For example, -1 maps to cell -1 and 49152 maps to cell 1.
        return pos < 0 ? (pos - 49152) / 49152 : pos / 49152;
    }

    static final Actor spriteInCell(int cellX, int cellY) {
        if (cellX < 0 || cellX >= 19 || cellY < 0 || cellY >= 80) {
            return null;
        }

        byte index = grid[cellY * 19 + cellX];

        if (index >= 0) {
            return null;
        }

        return spriteAt(index);
    }

    private static final void setGridCell(int cellX, int cellY, byte value) {
        grid[cellY * 19 + cellX] = value;
    }

    private static void resetLevel() {
        handleScreenEvent(4 + levelRow);
    }

    private static void resetState(boolean reset) {
        dataLoaded = false;
        difficultyLevel = 0;
        anchorX = 0;
        soundOn = true;
        flagK = false;
        allCleared = false;
        for (int i = 0; i < 6; i++) {
            cleared[i] = false;
            // MIN_VALUE marks a stage with no best score yet.
            bestScores[i] = Integer.MIN_VALUE;
        }
        if (reset) {
            audioMode = fadeOut ? 1 : 0;
        }
    }

    private static boolean isBelowLine(int x, int y, int x1, int y1, int x2, int y2) {
        // x1 and x2 must differ, or the division throws ArithmeticException.
        return (x - x1) * (y2 - y1) / (x2 - x1) > y - y1;
    }

    private static void addMessage(String messageD, byte messageDuration) {
        // At most 15 messages are queued, and further ones are dropped.
        if (msgCount >= 15) {
            return;
        }
        labelNames[msgCount] = messageD;
        byteData[msgCount] = messageDuration;
        msgCount++;
    }

    /**
     * selectedIndex2 is 0 when idle, -1 for the one call after a message ends, and otherwise the
     * start time in ms. Each message lasts 2600 ms, and the screen is marked dirty once it is past
     * 300 ms.
     */
    private static void updateMessages() {
        TextPager textLabel = null;
        if (selectedIndex2 == -1) {
            selectedIndex2 = 0;
            return;
        }
        if (msgCount <= 0) {
            return;
        }
        if (selectedIndex2 == 0) {
            if (gameOverFlag) {
                selectedIndex2 = clock.millis();
                hasChanged = false;
                if ((textLabel = getCurrentStage()) != null) {
                    textLabel.setText(getLabel0());
                }
            }

        } else {
            int aMinusActivated = clock.millis() - selectedIndex2;
            if (aMinusActivated >= 300 && aMinusActivated <= 2300) {
                if (!hasChanged) {
                    markDirty(true);
                    hasChanged = true;
                }
            } else if (aMinusActivated >= 2600) {
                int i = 1;

                while (i < msgCount) {
                    labelNames[i - 1] = labelNames[i];
                    byteData[i - 1] = byteData[i];
                    i++;
                }

                labelNames[msgCount - 1] = null;
                msgCount--;
                selectedIndex2 = -1;
            }
        }
    }

    static final int scaleMessageAlpha(int arg0) {
        return clamp(arg0 * 69 / 300, 0, 69);
    }

    static final int getMessageOffset() {
        if (msgCount > 0) {
            int messageDuration = clamp(clock.millis() - selectedIndex2, 0, 2600);
            if (messageDuration < 300) {
                return scaleMessageAlpha(messageDuration) - 13;
            }
            // The banner slides in over 300 ms, from -13 to 56, holds until 2300 ms, then slides
            // back out. At 150 ms and at 2450 ms the offset is 34-13=21, and at 2600 ms it is -13.
            return messageDuration < 2300 ? 56 : scaleMessageAlpha(300 - (messageDuration - 300 - 2000)) - 13;
        }
        return 0;
    }

    static final int computeFade() {
        return computeDistance(agentX, agentY, animFrame, animSpeed);
    }

    static final byte getFadeIn() {
        return baseX;
    }

    static final byte getFadeOut() {
        return baseY;
    }

    static final void setFade(byte fadeIn, byte fadeOut) {
        baseX = fadeIn;
        baseY = fadeOut;
    }

    private static void setFadeParams(byte mode, byte frame, byte speed) {
        fadeMode = mode;
        animFrame = frame;
        animSpeed = speed;
    }

    static void buildStripeLevel(int stageIndex, int len) {
        int spawnDistance = 0;
        while (spawnDistance < len) {
            // Clearing bits 0-7 and bit 11 snaps start rows to coarse steps, so 1000 becomes 768.
            // One pattern is built per 2100 units, so len 5000 gives 3.
            int segment = 260 + (randomBelow(len) & ~0x8ff);
            int lane = (RandomSource.nextInt() & 3);
            int y = segment;
            int x2 = ((3 - lane) * 31) - 31 - 15 - 1;

            // Steps down one 31-unit row until the band is free. There is no limit, so free space
            // must exist further down.
            while (!Vehicle.isPathClear(y - 31, 124)) {
                y += 31;
            }

            int x3 = 62 - lane * 31;
            int x4 = x3 - 31;
            int medianPoint = (x3 + x4) >> 1;

            placeTile(x3, y);
            placeTile(x4, y);
            placeTile(medianPoint, y - 31);
            placeTile(medianPoint, y + 31);

            Vehicle sprite = new Vehicle(5);
            sprite.x = x2 + (sprite.getWidth() >> 2) + (RandomSource.nextInt() & 3);
            sprite.y = y + (sprite.getWidth() >> 2) - (RandomSource.nextInt() & 3);
            Vehicle.addVehicle(sprite);
            spawnDistance += 2100;
        }
    }

    static void buildDotLevel(int stageIndex, int len) {
        int spawnDistance = 0;
        while (spawnDistance < len) {
            // Rounds the start row down to a multiple of 16, so 1000 becomes 992.
            int segment = 260 + (randomBelow(len) & ~0xf);
            int lane = RandomSource.nextInt() & 3;
            placeBlock(segment, lane);
            if ((RandomSource.nextInt() & 1) == 0) {
                // For lane 3, lane+1 is 4, which placeBlock rejects, so only one block is placed.
                placeBlock(segment, lane + 1);
            }
            spawnDistance += 1800;
        }
    }

    static void buildPairLevel(int stageIndex, int len) {
        int spawnDistance = 0;
        while (spawnDistance < len) {
            int y = 260 + randomBelow(len);
            boolean flip = randomBelow(100) < 50;
            int x = ((flip ? 0 : 2) * 31) - 31 - 15 - 2 + (new Vehicle(2).getWidth() >> 1);

            while (!Vehicle.isPathClear(y - 124, 496)) {
                y += 31;
            }

            for (int i = 0; i < 3; i++) {
                Vehicle vehicleA = new Vehicle(2);
                vehicleA.collided = true;
                vehicleA.x = x;
                vehicleA.y = y + RandomSource.nextInt() % 2;
                vehicleA.movingRight = flip;
                Vehicle.addVehicle(vehicleA);

                Vehicle vehicleB = new Vehicle(2);
                vehicleB.collided = true;
                vehicleB.x = x + 31;
                vehicleB.y = y + RandomSource.nextInt() % 2;
                vehicleB.movingRight = flip;
                Vehicle.addVehicle(vehicleB);

                // Rows of a group are 1.25 vehicle heights apart, so height 40 gives 50.
                int spacing = (vehicleB.getHeight() + (vehicleB.getHeight() >> 2));
                y += spacing;
            }
            spawnDistance += 3000;
        }
    }

    static void buildDiagonalLevel(int stageIndex, int len) {
        int spawnDistance = 0;
        while (spawnDistance < len) {
            int angle = 260 + randomBelow(len);
            int lane = (RandomSource.nextInt() & 3);
            int y = angle;
            Vehicle sprite = new Vehicle(2);
            sprite.x = ((3 - lane) * 31) - 31 - 15 - 1 + (sprite.getWidth() >> 1);
            sprite.y = (y);
            (sprite).movingRight = lane > 1;
            Vehicle.addVehicle(sprite);

            // Shift the vehicle along its lane until it no longer collides.
            boolean collided2;
            do {
                if (!(collided2 = sprite.checkCollisions(false))) {
                    (sprite).y += lane < 2 ? -sprite.getHeight() : sprite.getHeight();
                    sprite.insertSorted();
                    collided2 = sprite.checkCollisions(false);
                }
                if (collided2) {
                    (sprite).y += lane < 2 ? -sprite.getHeight() << 1 : sprite.getHeight();
                    sprite.insertSorted();
                }
            } while (collided2);
            spawnDistance += 300;
        }
    }

    private static void placeBlock(int y, int direction) {
        if (direction < 0 || direction > 3) {
            return;
        }

        Vehicle sprite = new Vehicle(3);
        int x2 = ((3 - direction) * 31) - 31 - 15 - 2 + (sprite.getWidth() >> 1);
        int y2 = y;
        while (true) {
            if (Vehicle.isPathClear(y2 - 31, 124)) {
                sprite.x = x2;
                sprite.y = y2 + RandomSource.nextInt() % 2;
                Vehicle.addVehicle(sprite);
                return;
            }
            y2 += 31;
        }
    }

    private static void placeTile(int x, int y) {
        Vehicle sprite = new Vehicle(4);
        sprite.x = x;
        sprite.y = y;
        Vehicle.addVehicle(sprite);
    }
}

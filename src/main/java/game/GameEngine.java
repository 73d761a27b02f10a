/*
 * Runs a Java ME game as one class of static state. Worker threads load images and save records, a
 * repaint thread drives frames, and key callbacks fill bit masks of held keys and game actions.
 * Screens are driven by tables: changeState reads table 0 for a screen's entry, exit, once and
 * per-frame action ids. activateItem maps an item through table 4 to a condition, an action for
 * dispatchAction and an opcode for runOpcode. The actions run a driving map where emergencies
 * spawn and age, and six minigames that share cellGrid. Vectors pack two 32-bit halves into one
 * long, in fixed point where 49152 units make 18 pixels.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that worker threads can run the static tasks through the single instance
 * that the constructor stores.
 */
public final class GameEngine implements Runnable {

    /**
     * While true, onKeyPressed swallows every key. Mapped code 1025 sets openPortalOnExit and
     * shuttingDown, and 1024 clears this flag and bannerImage and asks for a full redraw.
     * updateDisplay also replays the current sound and redraws while it is set.
     */
    static boolean bannerShown;

    /**
     * Set by changeState when state 20 is requested, which is redirected to 22. While true,
     * onKeyPressed turns 1025 into an exit with openPortalOnExit set, turns 1024 into an exit
     * without it, and swallows every other key.
     */
    static boolean exitDialogShown;

    /**
     * Loaded from /last.png when the banner or the exit dialog appears. A failed load leaves the
     * old value, and dismissing the banner sets it to null.
     */
    static Image bannerImage;

    /**
     * Read by exitGame after the settings save. When true, the platform is asked to open a fixed
     * address before the application is destroyed.
     */
    private static boolean openPortalOnExit;

    /**
     * When set, the repaint thread stops and the game exits.
     */
    private static boolean shuttingDown;

    /**
     * The application entry object. exitGame calls its destroyApp and then casts it to MIDlet for
     * platformRequest and notifyDestroyed.
     */
    static __Entry currentEntry;

    /**
     * Shared Renderer created by the constructor. The actions use it to draw boards, backdrops,
     * skylines and images into backGraphics.
     */
    static Renderer renderer;

    /**
     * Filled by action 15 with 28 values of abs(sinScaled(i * 36, 6)) + 6, so each one lies
     * between 6 and 12.
     */
    static final byte[] skylineWidths = new byte[28];

    /**
     * Filled by action 15 from two summed sine magnitudes, then shifted so that the smallest
     * nonzero height becomes 1.
     */
    static final byte[] skylineHeights = new byte[28];

    /**
     * Packed fixed-point spawn point for game 2 at pixel (17, 172). The game 2 update adds
     * worldOriginX and worldOriginY before spawning a unit there.
     */
    private static long patientSpawnPoint = packLong(toFixedPoint(17), toFixedPoint(172));

    /**
     * Pixel values stored through toFixedPoint, like cellGridY, cellWidth and cellHeight, so 51
     * pixels become 51 * 49152 / 18 = 139264 units.
     */
    static final int cellGridX = toFixedPoint(51);

    static final int cellGridY = toFixedPoint(146);

    static final int cellWidth = toFixedPoint(25);

    /**
     * drawSparkles converts this 20-pixel height back with fromFixedPoint to size the sparkle
     * radius and to lift the centre by half a cell.
     */
    static final int cellHeight = toFixedPoint(20);

    /**
     * Unlike the constants above, these packed points do not go through toFixedPoint, so their
     * halves are the plain numbers 24, 151 and 102.
     */
    static final long leftEdgePoint = packLong(24, 102);

    static final long rightEdgePoint = packLong(151, 102);

    /**
     * Time budget of one frame in milliseconds.
     */
    static int frameTime;

    /**
     * Receives paint calls from the repaint loop, updateDisplay and resumeGame, and its
     * getGameAction maps raw key codes inside mapKeyToAction.
     */
    protected static GameScreen canvas;

    /**
     * Static reference to the single engine instance.
     */
    static GameEngine instance;

    /**
     * Synchronisation object shared by the worker threads.
     */
    public static final Object lock;

    /**
     * Only tested for null before sound calls. The playback calls themselves are static
     * SoundPlayer methods.
     */
    public static SoundPlayer soundPlayer;

    /**
     * Ten track resource names. midiLengths holds one number for each entry, in the same order.
     */
    public static String[] midiPaths;

    public static int[] midiLengths;

    protected static Graphics graphics;

    /**
     * Sound mode shown by the options menu (0 = off).
     */
    private static int audioMode;

    /**
     * setSoundEnabled copies audioMode here when muting and copies it back when sound is switched
     * on again, so a nonzero mode survives a mute.
     */
    private static int soundStateSaved;

    private static int lastSound;

    private static boolean loaded;

    /**
     * Sine of 0 to 90 whole degrees in 16.16 fixed point, built by the static initializer.
     * sinScaled mirrors every other angle into this range.
     */
    private static int[] sinTable;

    /**
     * Load progress: [0] = total items to load, [1] = items loaded so far.
     */
    static int[] loadStats;

    /**
     * Shared scratch space that loadResource, readResourceLength, the image loaders, loadSaveData
     * and saveSaveData all overwrite, so its contents only hold until the next such call.
     */
    protected static final byte[] scratchBuffer;

    /**
     * Stream over the current /images<n> file. It stays open between loadNextImage calls so that
     * consecutive entries of one file are read in order, and finishImageLoading closes it and sets
     * it to null.
     */
    private static DataInputStream imageStream;

    /**
     * Load-request state that the current images were loaded for.
     */
    private static int imageMask;

    /**
     * Next imageCache entry for loadNextImage to examine. The loader thread sets it to 0 whenever
     * the load request changes.
     */
    private static int imageIndex;

    /**
     * Together with lastImageTo, an inclusive bank range that needsImage accepts besides the
     * table-6 mask. runLoadSequence requests -1 for both ends, a range that matches no bank.
     */
    private static int firstImageFrom;

    private static int lastImageTo;

    /**
     * fontsLoaded, imagesDecoded, isInitialized and pendingLoadsDone are the four flags the loader
     * thread works through. Its work loop runs while any of them is false.
     */
    private static boolean fontsLoaded;

    /**
     * True once all images needed for the current state are loaded.
     */
    private static boolean imagesDecoded;

    private static boolean isInitialized;

    /**
     * True once all pending resource loads have been processed.
     */
    private static boolean pendingLoadsDone;

    /**
     * System time at which the current load cycle began. A finished cycle reports done only after
     * 1000 ms have passed since then.
     */
    private static long loadCycleStartTime;

    /**
     * True while a load cycle is in progress.
     */
    private static boolean loadCycleStarted;

    /**
     * True from the runLoadSequence call that starts a sequence until the call that sees
     * loadSequenceDone.
     */
    private static boolean loadSequenceActive;

    /**
     * Set once the background loader has finished its work.
     */
    private static boolean loadSequenceDone;

    /**
     * Requested load state; a change triggers a new image load.
     */
    private static int requestedImageMask;

    /**
     * requestedImageFrom and requestedImageTo are copied into firstImageFrom and lastImageTo when
     * the loader thread notices a changed request.
     */
    private static int requestedImageFrom;

    private static int requestedImageTo;

    /**
     * Seventy bank descriptors. Bytes 0-1 hold an offset, the two bytes at offset + 2 hold the
     * frame count, and from offset + 4 each frame has two bytes giving its imageCache key.
     * finishImageLoading writes a count into byte 8.
     */
    static byte[][] imageBanks;

    /**
     * One header per imageCache entry. Bytes 0-1 select the default palette, byte 2 holds a
     * palette nibble and the writePng mode, and bytes 3-4 give the n of the /images<n> file that
     * holds the entry.
     */
    static byte[][] imageHeaders;

    /**
     * Palette data arrays. The high nibble n of header byte 2 picks palettes[n - 1] when n lies in
     * 1..paletteCount.
     */
    static byte[][] palettes;

    static int paletteCount;

    /**
     * Cache of decoded Image objects indexed by page key.
     */
    static Image[] imageCache;

    /**
     * Marks which pages are needed by the current state.
     */
    static byte[] imageNeeded;

    /**
     * Number of entries in imageNeeded and imageCache.
     */
    static int imageCount;

    /**
     * Type byte read at the start of each run of entries from one file. Type 2 means raw palette
     * indices that writePng wraps into a PNG; any other type means encoded image bytes.
     */
    private static int imageType;

    /**
     * Size of the raw type-2 image held in pixelBuffer, reused by later entries of the same file.
     */
    private static int imageWidth;

    private static int imageHeight;

    /**
     * Length of the encoded image held in scratchBuffer. Cached loads pass it to Image.createImage
     * again.
     */
    private static int imageLength;

    /**
     * Holds the raw pixel indices for type 2. After a palette swap it holds the original palette
     * data and CRC, and after a plain encoded load it is null.
     */
    private static byte[] pixelBuffer;

    /**
     * True while pixelBuffer or scratchBuffer still hold the previous entry's data. A change of
     * file number clears it, and sharesImageBank requires it.
     */
    private static boolean bufferValid;

    /**
     * Fonts used by the UI.
     */
    static Font[] fonts;

    /**
     * One bit per game action, with action n at bit n. It is set on press and cleared on release,
     * by clearPressed, or by handlers that consume a move.
     */
    private static long pressedActions;

    /**
     * Actions released in the same frame as their press. clearReleasedKeys removes them from
     * pressedActions later, so a short tap is still seen for one frame.
     */
    private static long releasedActions;

    /**
     * One bit per mapped key code from 0 to 63. Negative codes use heldNegativeKeys at bit -code.
     */
    private static long heldKeys;

    private static long heldNegativeKeys;

    /**
     * Keys released in the frame of their press, waiting for clearReleasedKeys. heldKeysNegRelease
     * does the same for negative codes.
     */
    private static long releasedKeys;

    private static long heldKeysNegRelease;

    /**
     * rootClock times of the last press and release. changeState resets both to 0, and
     * getRepeatKey compares them.
     */
    private static int lastPressTime;

    private static int lastReleaseTime;

    /**
     * frameNumber at the last press. A release in a later frame clears the key at once, while a
     * release in the same frame is deferred.
     */
    private static int pressFrame;

    /**
     * Key code that resumes a paused game, as do 1025 and KEY_NUM5.
     */
    private static int selectKeyCode;

    /**
     * Data tables, each a flat row-major int array. The matching dbTableColumns entry gives the
     * row width, and getTableValue reads them.
     */
    static int[][] dbTables;

    static int[] dbTableColumns;

    /**
     * Tangent of 0 to 45 whole degrees as 16.16 values, built on first use by findScaleIndex. The
     * last entry, 65536, is 1.0.
     */
    private static int[] tanTable;

    /**
     * Four text pagers. getStatePanel picks one of them with bits 8-15 of table 0 column 2.
     */
    static final TextPager[] entities;

    /**
     * Texts registered as containing underscore-joined words.
     */
    private static String[] joinedTexts;

    /**
     * Layout tag kind found by scanTagType ('l', 'c', 'i' or 0).
     */
    static char tagKind;

    /**
     * Lookup table for crc32.
     */
    private static int[] crcTable;

    /**
     * Cursor of menu screen 1, kept apart from listChoices.
     */
    static int gameHelpCursor;

    /**
     * Cursor of menu screen 53, kept apart from listChoices.
     */
    static int helpCursor;

    /**
     * Cursor of menu screen 64. Action 64 copies it into currentGame, and screen 27's text uses it
     * outside story mode.
     */
    private static int challengeCursor;

    /**
     * Registered worker threads.
     */
    private static Thread[] threads;

    /**
     * Counts the iterations of the repaint loop.
     */
    static int frameNumber;

    /**
     * isPaused tests for 2. pauseGame moves 1 to 2 and resumeGame moves 2 to 1, and it starts at
     * 0. It is volatile because several threads read it.
     */
    static volatile int gameStatus;

    /**
     * For each screen, bit n set means item n may appear there. refreshSlots and rebuildSlots
     * equip such an item only while its table-4 condition holds.
     */
    static long[] stateItemMasks;

    /**
     * Selected value per menu screen.
     */
    private static int[] listChoices;

    /**
     * Timer behind screen time, key timing and getProgress. storyClock and roundClock are created
     * from it, pauseGame stops it and resumeGame starts it.
     */
    private static final RandomSource rootClock;

    /**
     * Index of the current menu screen.
     */
    static int currentIndex;

    // Id of the action to run next.
    private static int pendingKey;

    /**
     * Six single-item slots, each -128 when empty. Key 1025 activates slot 0 or else slot 5, key
     * 1024 activates slot 1 or else slot 3, and a fire press uses slot 5.
     */
    private static int[] slots;

    /**
     * Item ids of the current menu.
     */
    private static int[] itemIds;

    /**
     * Number of valid entries at the front of itemIds.
     */
    private static int itemCount;

    /**
     * rootClock time when the current screen was entered. getProgress and stateDeadline both count
     * from it.
     */
    private static int stateStartTime;

    /**
     * Absolute rootClock time at which updateLevel starts firing item 38. Integer.MAX_VALUE means
     * no limit.
     */
    private static int stateDeadline;

    static int stateTime;

    static boolean dirty;

    static boolean redrawAll;

    /**
     * Pager of the current screen when its table-0 type byte is 1. changeState closes and replaces
     * it, and updateLevel updates it every frame.
     */
    private static TextPager activePanel;

    /**
     * Item count and cursor of the current list screen. changeState sets them for type-2 screens,
     * and activateItem wraps the cursor into range.
     */
    private static int listSize;

    private static int listCursor;

    /**
     * Guards the action in the top byte of table 0 word 0, so it runs once per visit: after the
     * first draw, or on leaving the screen if that comes first.
     */
    private static boolean onceActionDone;

    /**
     * Set once the screen's music track has been started after its first draw.
     */
    private static boolean musicStarted;

    /**
     * updateLevel runs the once action and starts the music only after this becomes true, and
     * changeState clears it on every switch.
     */
    static boolean stateDrawn;

    /**
     * True inside changeState, which makes refreshSlots return at once while the slots are half
     * rebuilt.
     */
    private static boolean changingState;

    /**
     * Key last reported by activePanel, or -128 when there is none. syncPanelSelection compares
     * against it to detect a change.
     */
    private static int panelSelection;

    /**
     * For each screen, the screen it was entered from. Opcode -4 returns there with goingBack set,
     * so the entry is not overwritten.
     */
    private static int[] returnStates;

    /**
     * Head of the live actor list, kept in ascending getPriority order by linkSprite.
     */
    private static Actor firstSprite;

    private static boolean inMenu;

    /**
     * Per-cell bytes with a row stride of 19. A nonnegative value is plain cell data, and a
     * negative value -(slot + 1) names the first sprite in that cell.
     */
    private static byte[] grid;

    /**
     * Slot table for live actors. addSprite uses indices 0 to 30 and stores -(slot + 1) in the
     * actor's cellX.
     */
    private static Actor[] spriteSlots;

    /**
     * Round-robin cursor where addSprite starts looking for a free slot.
     */
    private static byte nextSpriteSlot;

    private static int spriteSlotCount;

    /**
     * Off-screen back-buffer image used as the drawing target.
     */
    static Image backBuffer;

    /**
     * Graphics context bound to the back-buffer image.
     */
    static Graphics backGraphics;

    /**
     * Shared text buffer. Callers run GameLoader.setStatusText, then replaceToken fills its {n}
     * placeholders, and toString takes the result.
     */
    static StringBuffer messageBuffer;

    /**
     * Whether assisted driving is on.
     */
    static boolean assistedDriving;

    /**
     * True when the game continues from saved data.
     */
    static boolean storySaved;

    /**
     * Highest day reached, saved in the settings record. The item count of screen 53 grows with
     * it.
     */
    private static byte maxDay;

    /**
     * Whether sound was accepted at the prompt. resetState(true) turns it into audioMode 1 or 0.
     */
    private static boolean soundAccepted;

    /**
     * Read by condition 6. Action 71 sets it, and actions 35 and 36 clear it.
     */
    private static boolean fadeIn;

    /**
     * Resource loads requested for the next load cycle (bit 0 = game data, bit 1 = level setup).
     */
    private static int requestedLoads;

    /**
     * Resource loads still to do (bit 0 = game data, bit 1 = level setup, bit 2 = back buffer).
     */
    private static int pendingLoads;

    /**
     * Set when action 17's load finishes. Action 18 then calls loadLevels once and clears it.
     */
    private static boolean levelDataPending;

    /**
     * When false, updateMessages keeps queued messages waiting. Action 37 clears it, and action 38
     * and the level setup set it.
     */
    static boolean messagesEnabled;

    /**
     * Count of queued entries in messageTexts and messageTypes, at most 15. Entry 0 is the one on
     * screen.
     */
    static int msgCount;

    static int messageStartTime;

    static final String[] messageTexts;

    static final byte[] messageTypes;

    /**
     * Makes updateMessages mark the screen dirty only once per message.
     */
    private static boolean messageRedrawn;

    /**
     * Player actor. The loader thread creates it once as a PooledActor on layer 0 and reuses it
     * for later levels.
     */
    static Actor player;

    /**
     * Current map marker cell. updateRace walks it from the route start toward targetMapX and
     * targetMapY, and both halves are saved in the story record.
     */
    private static byte mapX;

    private static byte mapY;

    /**
     * Index into the emergency arrays of the current route's goal. removeEmergency shifts it down
     * when an earlier slot is removed.
     */
    private static byte targetEmergency;

    /**
     * Route start cell. getRouteLength measures from here to targetMapX and targetMapY.
     */
    static byte routeStartX;

    static byte routeStartY;

    private static byte targetMapX;

    private static byte targetMapY;

    /**
     * Set by action 26 and cleared by action 66. It selects story rules over challenge rules in
     * the round actions.
     */
    static boolean storyMode;

    private static boolean levelsLoaded;

    /**
     * Three start cells, one per unit type, read from /levels. buildDistanceText measures from
     * them when vehicleChoice is 1 to 3.
     */
    static final byte[] stationX;

    static final byte[] stationY;

    /**
     * Driving frames counted by updateRace. The day times out once this is 3840 past dayStartTick.
     */
    static int tickCount;

    /**
     * Set by updateRace in the frame the route target is reached, and cleared at the start of the
     * next call.
     */
    private static boolean hasArrived;

    /**
     * Timer for the driving and dialogue screens. updateMessages and the overlays measure their
     * milliseconds against it.
     */
    static final RandomSource storyClock;

    /**
     * Position in the save sequence. Step 1 writes, steps 0 and 1 advance the progress bar, and
     * later steps wait for 1000 ms of screen time.
     */
    private static int saveStep;

    /**
     * Up to 64 pooled actors, with pooledCount of them live.
     */
    static PooledActor[] actorPool;

    static int pooledCount;

    static boolean poolReady;

    /**
     * Eleven-character output buffer for formatNumber, which fills it from the right.
     */
    static char[] charBuffer;

    /**
     * Holds 31 random bits from RandomSource.nextInt. bitCount of them have already been consumed
     * by readBits.
     */
    private static int bitBuffer;

    private static int bitCount;

    /**
     * One sixteenth of a pixel in fixed point: toFixedPoint(1) is 2730, and 2730 / 16 = 170 units.
     * drawDrifters subtracts it from a drifter's velocity halves on each move.
     */
    private static final int drifterLiftY;

    private static final int drifterDragX;

    // Moving lane objects: in-use flag, position, velocity and image frame for each of the ten
    // slots.
    private static int[] drifterActive;

    private static long[] drifterPositions;

    private static long[] drifterVelocities;

    private static int[] drifterFrames;

    /**
     * Rolled as 0, 1 or 2 by action 78. It picks music track 4 + roundTheme and bit 19 +
     * roundTheme of the load mask in action 79.
     */
    private static int roundTheme;

    private static int roundState;

    /**
     * Timer for the minigame rounds. Action 80 starts it, and actions 81 and 82 reset it.
     */
    static final RandomSource roundClock;

    /**
     * Minigame number from 0 to 5. The emergency kind sets it on arrival, and action 64 sets it
     * from challengeCursor.
     */
    static int currentGame;

    /**
     * Points of the current round. runScore sums round scores over a challenge run, and
     * Integer.MIN_VALUE there stands for no score.
     */
    static int roundScore;

    private static int runScore;

    /**
     * Row of the per-game tables 9 to 15 used for the current round. It also counts passed rounds
     * in a challenge run.
     */
    static int roundIndex;

    /**
     * Score the round must reach to pass outside story mode. setupStage sets it from a table value
     * times 50.
     */
    static int requiredScore;

    /**
     * Round duration in ticks. Action 83 ends the round once roundTick passes roundStartTick +
     * roundLength.
     */
    static int roundLength;

    static boolean roundPassed;

    static int sceneVariant;

    /**
     * Emergency slot reached by the last drive. Action 75 removes it with the round's result.
     */
    private static int arrivedEmergency;

    /**
     * World offset added to fixed-point positions derived from pixels, whenever actors and score
     * popups are spawned.
     */
    static int worldOriginX;

    static int worldOriginY;

    /**
     * Ticks since the round was set up. Action 83 advances it, and the spawn timers compare
     * against it.
     */
    static int roundTick;

    private static int roundStartTick;

    /**
     * Ticks remaining, roundStartTick + roundLength - roundTick. Actions 84 and 85 also refill it
     * toward roundLength.
     */
    static int timeLeft;

    /**
     * Twelve cells indexed row << 2 | column, forming a 4 by 3 grid of windows. Each game packs
     * its own state into the ints, and game 4 uses only the first four as lanes.
     */
    static int[] cellGrid;

    /**
     * Read by condition 17. Action 73 sets it, and actions 34 and 72 clear it.
     */
    private static boolean exitRequested;

    /**
     * Tick of the last spawn, together with the last lane picked and how often it repeated in a
     * row. Games 0 and 5 share these fields.
     */
    static int lastSpawnTick;

    static int lastLane;

    private static int laneRepeats;

    /**
     * Units spawned in game 0 that are still counted. unlinkObject lowers it.
     */
    static int spawnedCount;

    /**
     * Items from spawnWaves still alive. removeActor lowers it, and action 83 spawns more when it
     * drops below 5.
     */
    static int activeCount;

    /**
     * Lane row, low-word position and direction of the last checkpoint, which checkpointCrossed
     * compares against.
     */
    static int checkpointLane;

    static boolean checkpointReverse;

    static int checkpointY;

    /**
     * Spawn direction per lane in game 0: 0 unset, 1 from the bottom, -1 from the top.
     * unlinkObject clears a lane's entry when its last unit goes.
     */
    private static byte[] laneDirections;

    static Unit escortMarker;

    /**
     * Packed fixed-point cursor for game 1, clamped to 0..176 by 0..204 pixels. sprayPosition
     * trails behind it.
     */
    static long cursorPosition;

    static long sprayPosition;

    /**
     * Burning cells currently in cellGrid for game 1. removeFire lowers it.
     */
    static int fireCount;

    /**
     * Fires added by the spawner in this round. Once it reaches table 11 column 1, no more are
     * added.
     */
    static int extraFires;

    /**
     * Cell index of game 1's victim. sprayCell and action 83 compare cell indices against it.
     */
    static int victimWindow;

    static int victimStateTick;

    /**
     * From 1 it moves to 2 when the fire in its cell passes age 58, or to 3 when the last fire
     * goes out after every extra fire has spawned. victimStateTick records the tick of the change.
     */
    static int victimState;

    /**
     * Drops by one for each spray tick on the victim's empty window, and climbs back by one per
     * update while negative.
     */
    static int victimSoak;

    /**
     * roundTick of the last spawn attempt in game 2. The next attempt needs roundTick above it
     * plus the spawn delay.
     */
    static long lastPatientTick;

    /**
     * Units spawned in game 2 and not yet removed, capped by maxPatients.
     */
    public static int patientCount;

    static Unit heartCursor;

    static Unit hoveredUnit;

    /**
     * Instance field, reset to 20 after every spawn check in the game 2 branch of action 83.
     */
    private int patientSpawnDelay = 20;

    /**
     * Game 2 limits from table 13: the maximum live units, the fuse passed to each spawn, and the
     * percent of spawns that get the slow flag.
     */
    static int maxPatients;

    static int patientFuse;

    static int slowFusePercent;

    /**
     * Game 3 spawn periods in ticks, computed as the table value * 16 / 10. spawnFigure(1), (2)
     * and (3) fire on their multiples.
     */
    static int spawnPeriodA;

    static int spawnPeriodB;

    static int spawnPeriodC;

    /**
     * updateCrosshair state. offsetX and offsetY follow the aim in 8.8 cell units, smoothX and
     * smoothY follow those, and the sway fields add a random drift.
     */
    private static int smoothX;

    private static int smoothY;

    private static int offsetX;

    private static int offsetY;

    private static int swayPhaseX;

    private static int swayPhaseY;

    private static int swayFromX;

    private static int swayFromY;

    private static int swayToX;

    private static int swayToY;

    /**
     * Target window column (0 to 3) and row (0 to 2) of game 3's aim. Each direction press moves
     * it by one.
     */
    private static int aimColumn;

    static int aimRow;

    /**
     * Crosshair pixel position written by updateCrosshair and read when firing.
     */
    static int crosshairX;

    static int crosshairY;

    /**
     * Occupied cells in game 3. spawnFigure stops at 11, so at least one of the 12 cells stays
     * free for its retry loop.
     */
    static int figureCount;

    /**
     * Gun kick from 0 to 5. Each shot raises it by 2, and each tick without fire lowers it by 1.
     */
    static int recoil;

    /**
     * Counts down every tick. It is set to 7 when an unhit kind-2 figure reaches expireAge.
     */
    static int shakeTimer;

    /**
     * Age at which an unhit kind-2 figure in game 3 costs points, capped at 32.
     */
    static int expireAge;
    // The hostage game's gun rests at this offset; recoil is added to it.
    static int aimBase;

    /**
     * Game 4 wave heights in 8.8 pixels, one short per column. Action 74 allocates
     * Renderer.waveLength entries, and action 75 drops both arrays.
     */
    static short[] leftWave;

    static short[] rightWave;

    static int waveScroll;

    static int waveHead;

    /**
     * Blend state of the two waves. The phase steps from 90 down to 0, and each pass blends from
     * the From height to the To height.
     */
    static int leftWavePhase;

    static int rightWavePhase;

    static int leftWaveFrom;

    static int leftWaveTo;

    static int rightWaveFrom;

    static int rightWaveTo;

    static int puffScroll;

    /**
     * Game 4 catcher lane from 0 to 4, moved by left and right.
     */
    static int catcherLane;

    static int lastCatchTick;

    /**
     * For each lane, the roundTick at which its jumper lands. spawnJumper keeps new landings at
     * least 5 ticks apart.
     */
    static int[] jumperLandTicks;

    /**
     * Ticks between jumper spawns in game 4, from table 10 column 1. The loader thread resets it
     * to 0.
     */
    static int jumperInterval;

    static Unit wheelchairUnit;

    private static boolean challengeUnlocked;

    private static boolean allGamesCleared;

    /**
     * Cleared flag and best score for each challenge game, with Integer.MIN_VALUE marking no
     * score. Both are saved in the settings record.
     */
    private static boolean[] gamesCleared;

    private static int[] bestScores;

    /**
     * Bits set by action 65: 1 for a first clear, 2 for a new best, 4 for all six cleared, 8 for
     * already cleared.
     */
    private static int resultFlags;

    /**
     * 0 keeps the current vehicle and uses type player.layer. Values 1 to 3 choose unit type
     * vehicleChoice - 1, starting from its station.
     */
    static int vehicleChoice;

    /**
     * Emergency slot selected on the dispatch screen. Action 51 makes it the route target.
     */
    static byte selectedEmergency;

    /**
     * How the game starts: 0 = new game, 1 = load saved game, other = continue.
     */
    static int startMode;

    /**
     * Day state saved with the settings. Action 50 sets 1, action 49 sets 2 for a cleared day or 3
     * otherwise, and loading a saved game turns 2 into 4.
     */
    static byte dayStatus;

    /**
     * Story day from 0 to 6, and 7 once all days are done (condition 7). It is the row used in
     * table 16.
     */
    static int dayIndex;

    /**
     * Story money. removeEmergency and addScore(int, int, int) change it.
     */
    static int earnings;

    /**
     * Target read from table 16 column 6 for dayIndex.
     */
    static int dayTarget;

    /**
     * tickCount at which the day began. It is saved as the gap tickCount - dayStartTick.
     */
    static int dayStartTick;

    /**
     * storyClock time when action 39's overlay began, or 0 before that.
     */
    static int overlayStartTime;

    private static boolean dayCleared;

    private static boolean flagN;

    static int[] dayResults;

    /**
     * True when the driving screen was reached at the start of a day. Action 5 picks its sound
     * from it.
     */
    private static boolean atDayStart;

    private static boolean flagP;

    /**
     * Day whose dialogue is shown, with 7 for the ending, and the line within it. The texts come
     * from firstDialogueText.
     */
    private static int dialogueDay;

    private static int dialogueLine;

    /**
     * Packed cell position the dialogue view was last centred on. Resetting it to 0 forces a
     * rebuild.
     */
    private static long dialogueViewTarget;

    /**
     * Age limits of emergency urgency: below 853 is level 1, below 1706 is level 2, and anything
     * older is 3. updateRace reuses 853 and 1706 for the round length.
     */
    private static final int[] levelThresholds;

    /**
     * Four counts per unit type from /levels. Columns 0-2 count points in three areas, and column
     * 3 is read separately.
     */
    private static byte[][] mapPointCounts;

    /**
     * Map x and y of each point per unit type, indexed by emergencyPoints.
     */
    static byte[][] mapPointX;

    static byte[][] mapPointY;

    /**
     * Active emergencies, at most 5, kept packed at the front of the three parallel arrays.
     */
    static byte emergencyCount;

    /**
     * For each active emergency: the map point index within its type, the minigame kind, and the
     * age in driving frames.
     */
    static byte[] emergencyPoints;

    static byte[] emergencyKinds;

    private static int[] emergencyAges;

    /**
     * tickCount at which spawnEmergency is called again.
     */
    private static int nextSpawnTick;

    /**
     * Emergencies won in this day. Day 0's first three use fixed kinds.
     */
    static byte emergenciesHandled;

    /**
     * Packed fixed-point view centre, clamped by setViewCenter. updateView derives the pixel
     * window from it.
     */
    private static long viewCenter;

    static int viewLeft;

    static int viewTop;

    private static int viewCenterX;

    private static int viewCenterY;

    /**
     * Range of 18-pixel rows and columns that the view covers.
     */
    static int firstVisibleRow;

    static int lastVisibleRow;

    static int firstVisibleColumn;

    static int lastVisibleColumn;

    /**
     * True between startDialogue and action 32.
     */
    static boolean inDialogue;

    /**
     * Pixels taken off the bottom of the view for the message banner.
     */
    static int bottomInset;

    /**
     * Packed lead by which the view moves ahead of the player, used times three.
     */
    private static long viewLead;

    /**
     * Amount shown on screen, eased toward its target by smoothValue. Integer.MAX_VALUE makes the
     * next call jump straight to the target.
     */
    static int displayedAmount;

    static int drawnListCursor;

    /**
     * When true, raw key -6 keeps its own code instead of becoming soft key 1024.
     */
    public static boolean keyMinus6MapsToDown;

    static {
        int[] keyCodes = {111, 72, 33, -6};
        // The repaint loop waits at least frameTime minus the draw time, and the loader thread
        // uses it as its time budget per pass.
        frameTime = 70;
        lock = new Object();
        midiPaths = new String[]{"/res000.mid", "/res001.mid", "/res002.mid", "/res003.mid",
                "/res004.mid", "/res005.mid", "/res006.mid", "/res007.mid",
                "/res008.mid", "/blank.mid"};
        midiLengths = new int[]{1964, 324, 1239, 5547, 2876, 3442, 5329, 2220, 576, 148};
        audioMode = 1;
        soundStateSaved = 1;
        lastSound = -1;
        // Holds 91 entries so that index 90 exists for sinScaled's mirrored lookups.
        sinTable = new int[91];
        // Builds the quarter sine table (16.16 fixed point) by stepping a rotation in 8.24 fixed point
        sinTable[0] = 0;
        // The rotation starts at (x, y) = (0, 1.0) in 8.24 fixed point, so x traces the sine and y
        // the cosine.
        int x = 0;
        // 16777216 is 1 << 24, the value 1.0 in 8.24 fixed point.
        int y = 16777216;
        int COSINE_DELTA = 2555;
        int SINE_DELTA = 292802;
        for (int j = 0; j < 90; ) {
            // y is updated first, so its old value is kept for the x update, and both updates use
            // the values from before the step.
            int prevY = y;
            y -= (int) ((long) COSINE_DELTA * (long) y >> 24) +
                    (int) ((long) SINE_DELTA * (long) x >> 24);
            x += (int) ((long) SINE_DELTA * (long) prevY >> 24) -
                    (int) ((long) COSINE_DELTA * (long) x >> 24);
            j++;
            // The shift by 8 turns 8.24 into 16.16, the format sinScaled expects when it
            // multiplies by scale and shifts right by 16.
            sinTable[j] = x >> 8;
        }
        loadStats = new int[2];
        // loadResource reads up to 13380 bytes, so this size caps every resource read whole.
        scratchBuffer = new byte[13380];
        loadCycleStarted = false;
        imageBanks = new byte[70][];
        fonts = new Font[2];
        selectKeyCode = -5;
        entities = new TextPager[4];
        threads = new Thread[4];
        gameStatus = 0;
        stateItemMasks = new long[75];
        listChoices = new int[75];
        rootClock = new RandomSource(null);
        currentIndex = 0;
        pendingKey = -1;
        slots = new int[6];
        itemIds = new int[16];
        // No deadline applies until changeState computes one.
        stateDeadline = Integer.MAX_VALUE;
        changingState = false;
        // -128 means no selection, the same marker used for empty slots.
        panelSelection = -128;
        returnStates = new int[75];
        grid = new byte[8800];
        // Has 32 entries, but addSprite wraps at 31 and keeps the count below 31.
        spriteSlots = new Actor[32];
        backBuffer = null;
        backGraphics = null;
        messageBuffer = new StringBuffer(100);
        messageTexts = new String[15];
        messageTypes = new byte[15];
        stationX = new byte[3];
        stationY = new byte[3];
        tickCount = 0;
        storyClock = new RandomSource(rootClock);
        actorPool = new PooledActor[64];
        charBuffer = new char[11];
        // The unsigned shift clears the sign bit, leaving 31 usable random bits.
        bitBuffer = RandomSource.nextInt() >>> 1;
        bitCount = 0;
        // toFixedPoint(1) is 2730, so both constants are 170 units.
        drifterLiftY = toFixedPoint(1) / 16;
        drifterDragX = toFixedPoint(1) / 16;
        drifterActive = new int[10];
        drifterPositions = new long[10];
        drifterVelocities = new long[10];
        drifterFrames = new int[10];
        roundClock = new RandomSource(rootClock);
        cellGrid = new int[12];
        lastSpawnTick = 0;
        lastLane = -1;
        laneRepeats = 0;
        checkpointLane = -1;
        checkpointReverse = false;
        laneDirections = new byte[4];
        // Starting y at 45 while x starts at 0 offsets the two sway cycles by half a segment.
        swayPhaseY = 45;
        jumperLandTicks = new int[4];
        gamesCleared = new boolean[6];
        bestScores = new int[6];
        dayResults = new int[7];
        levelThresholds = new int[]{853, 1706};
        int[] timings = {600, 200};
        mapPointCounts = new byte[3][4];
        mapPointX = new byte[3][];
        mapPointY = new byte[3][];
        emergencyPoints = new byte[5];
        emergencyKinds = new byte[5];
        emergencyAges = new int[5];
        int[] lightColors = {5598651, 16772812, 12661043};
        int[] darkColors = {17612, 16777215, 15073280};
        int[] baseColors = {204, 13421772, 13369344};
        int[] brightColors = {255, 16777215, 16711680};
        int[] accentColors = {13931341, 2312591};
    }

    /**
     * Stores itself in instance. The static code uses it as the Runnable for worker threads and as
     * the class to load resources from.
     */
    GameEngine(__Entry entry) {
        instance = this;
        currentEntry = entry;
        renderer = new Renderer();
    }

    /**
     * Stops every track through SoundPlayer, unless no player was set.
     */
    public static final void stopSound() {
        if (soundPlayer != null)
            SoundPlayer.stopAll();
    }

    /**
     * Plays nothing while audioMode is 0 or no player exists. Otherwise it prepares the track and
     * then starts it.
     */
    private static void playSound(int track) {
        if (soundPlayer != null && audioMode != 0) {
            SoundPlayer.prepare(track);
            SoundPlayer.play(track);
        }
    }

    /**
     * Does nothing when the requested state already matches audioMode > 0. Muting saves the mode
     * in soundStateSaved and unmuting restores it, so a mode of 2 comes back as 2.
     */
    private static void setSoundEnabled(boolean audioOn) {
        if (audioOn != audioMode > 0) {
            if (audioOn) {
                audioMode = soundStateSaved;
            } else {
                soundStateSaved = audioMode;
                audioMode = 0;
            }
        }

    }

    /**
     * A negative index gives null instead of reading GameTexts.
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

    static final int abs(int value) {
        return value >= 0 ? value : -value;
    }

    static final int max(int i, int j) {
        return i <= j ? j : i;
    }

    static final int min(int i, int j) {
        return i >= j ? j : i;
    }

    /**
     * This assumes low ≤ high: clamp(5, 0, 3) is 3 and clamp(−2, 0, 3) is 0.
     */
    static final int clamp(int value, int low, int high) {
        return value < low ? low : value <= high ? value : high;
    }

    static final int cosScaled(int angle, int scale) {
        return sinScaled(angle + 90, scale);
    }

    /**
     * Normalises the angle into 0..359, so -30 becomes 330, then mirrors it into the quarter
     * table.
     */
    static final int sinScaled(int angle, int scale) {
        angle %= 360;
        if (angle < 0)
            angle += 360;
        long value = 0L;
        // The quadrant picks the mirror: 100 reads sinTable[80], 200 reads -sinTable[20], and 300
        // reads -sinTable[60].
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
        // Scales the 16.16 sine by scale. At 30 degrees sinTable holds about 32768, so scale 256
        // gives 128.
        return (int) (value * scale >> 16);
    }

    /**
     * bound must be positive. The remainder of the absolute random value then lies in 0..bound -
     * 1.
     */
    static final int randomBelow(int bound) {
        return abs(RandomSource.nextInt()) % bound;
    }

    // Replaces each "{token}" placeholder (up to three digits) with the replacement text.
    static final void replaceToken(StringBuffer sb, int token, String replacement) {
        // Scans the whole buffer. After a replacement, i moves past the inserted text so it is not
        // scanned again.
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '{') {
                int value = 0;
                int j = i + 1;
                // At most four characters after '{' are checked: up to three digits and the
                // closing brace.
                while (j < i + 5 && j < sb.length()) {
                    int digit = sb.charAt(j) - 48;
                    if (digit < 0 || digit >= 10) {
                        // A non-digit ends the number, and a difference of 77 from '0' is '}',
                        // which closes the placeholder. Example: with token 1, "a{1}b" becomes
                        // "aXb" for the replacement X. A placeholder with another number stays in
                        // place.
                        if (digit == 77 && value == token) {
                            sb.delete(i, ++j);
                            sb.insert(i, replacement);
                            i += replacement.length() - 1;
                        }
                        break;
                    }
                    value = value * 10 + digit;
                    j++;

                }
            }
        }
    }

    /**
     * Bit 2 counts +1 and bit 8 counts -1, so with both set the result is 0.
     */
    static final int dirX(int direction) {
        return ((direction & 0x2) == 0 ? 0 : 1) + ((direction & 0x8) == 0 ? 0 : -1);
    }

    /**
     * Bit 4 counts +1, meaning down, and bit 1 counts -1, meaning up. With both set the result is
     * 0.
     */
    static final int dirY(int direction) {
        return ((direction & 0x4) == 0 ? 0 : 1) + ((direction & 0x1) == 0 ? 0 : -1);
    }

    // A vector is stored as one long: x in the high word, y in the low word.
    static long packLong(int high, int low) {
        // The low word is masked so that a negative y does not fill the high word with sign bits.
        return (long) high << 32 | (long) low & 0xffffffffL;
    }

    static int highWord(long value) {
        return (int) (value >> 32);
    }

    static int lowWord(long value) {
        return (int) (value);
    }

    /**
     * Adds the two halves separately as ints, so a carry out of y never reaches x.
     */
    static long addFixed(long a, long b) {
        return (long) ((int) (a >> 32) + (int) (b >> 32)) << 32 | ((long) ((int) (a) + (int) (b)) & 0xffffffffL);
    }

    static long subFixed(long a, long b) {
        return (long) ((int) (a >> 32) - (int) (b >> 32)) << 32 | ((long) ((int) (a) - (int) (b)) & 0xffffffffL);
    }

    /**
     * Scales both halves by b as ints, and each half wraps on int overflow.
     */
    static long mulFixed(long a, int b) {
        return (long) ((int) (a >> 32) * b) << 32 | ((long) ((int) (a) * b) & 0xffffffffL);
    }

    // Least common multiple of two positive periods.
    private static int lcm(int a, int b) {
        // Euclid's loop leaves the greatest common divisor in a. For 4 and 6 that is 2, giving 24
        // / 2 = 12. The product is taken first, so it must fit in an int.
        int product = a * b;
        while (b != 0) {
            int rest = a % b;
            a = b;
            b = rest;
        }
        return product / a;
    }

    /**
     * Divides each half by b with integer division, truncating toward zero. b must not be 0.
     */
    private static long divFixed(long a, int b) {
        return (long) ((int) (a >> 32) / b) << 32 | ((long) ((int) (a) / b) & 0xffffffffL);
    }

    /**
     * Strict test: a point exactly on the radius counts as outside, unlike the five-argument
     * overload.
     */
    static boolean isWithinRadius(long point, int radius) {
        long x = highWord(point);
        long y = lowWord(point);
        return x * x + y * y < (long) radius * (long) radius;
    }

    /**
     * Rotation by angle degrees, x' = x cos - y sin and y' = y cos + x sin, using the table-based
     * sine and cosine.
     */
    static final long rotateVector(long vector, int angle) {
        int x = highWord(vector);
        int y = lowWord(vector);
        return packLong(cosScaled(angle, x) - sinScaled(angle, y), cosScaled(angle, y) + sinScaled(angle, x));
    }

    // Returns the direction of the vector in degrees (0..359).
    static final int angleOf(long vector) {
        int x = highWord(vector);
        int y = lowWord(vector);
        // Vectors on an axis are handled first, so no division by zero happens. (0, 0) returns
        // 270.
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
        // In each quadrant the smaller magnitude is divided by the larger, which keeps the ratio
        // in 0..1 and the lookup in 0..45 degrees. Example: (100, 50) gives divideFixed 2048,
        // which findScaleIndex turns into 27.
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
    private static boolean runLoadSequence(int step) {
        if (!loadSequenceActive) {
            loadSequenceActive = true;
            loadSequenceDone = false;
            requestedImageMask = step;
            requestedImageFrom = -1;
            requestedImageTo = -1;
            // Shows one outstanding item until the loader thread replaces the count.
            loadStats[0] = 1;
            loadStats[1] = 0;
        } else {
            // While the loader thread still occupies slot 0, the call only reports not done. If
            // the slot is free but the sequence is not done, the code below starts a new loader
            // thread.
            if (!isSlotFree(0))
                return false;
            // Once loadSequenceDone is set, this clears loadSequenceActive and returns true, so the next call
            // starts a fresh sequence.
            if (loadSequenceDone) {
                loadSequenceActive = false;
                return true;
            }
        }
        // Reached on the first call, and whenever slot 0 is free before the sequence completes.
        startThread(0, 10);
        return false;
    }

    /**
     * Reads up to 13380 bytes of the resource into scratchBuffer and returns the count. Any
     * failure before readFully returns, including a missing resource, returns 0.
     */
    static final int loadResource(String name) {
        int count = 0;
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(name));
            count = readFully(dis, scratchBuffer, 0, 13380);
            dis.close();
        } catch (Exception exception) {

        }
        return count;
    }

    /**
     * The resource starts with an unsigned 2-byte length, and that many bytes follow, landing at
     * scratchBuffer[0]. The length is returned even if reading the bytes fails, and 0 is returned
     * on an earlier failure.
     */
    private static int readResourceLength(String name, int h, boolean scaled) {
        int length = 0;
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(name));
            length = dis.readUnsignedShort();
            if (length > 0)
                readFully(dis, scratchBuffer, 0, length);
            dis.close();
        } catch (Exception exception) {

        }
        return length;
    }

    /**
     * Repeats read until length bytes have arrived or a read returns 0 or -1. It returns the
     * number of bytes actually stored from data[offset].
     */
    static final int readFully(DataInputStream dis, byte[] data, int offset, int length) throws IOException {
        int pos = 0;
        int read = 0;
        // The previous read's count is added at the top of the next pass, so a final -1 is never
        // added.
        do {
            pos += read;
            read = dis.read(data, offset + pos, length - pos);
        } while (pos < length && read > 0);
        return pos;
    }

    /**
     * May return null when the frame's image has not been loaded for the current request.
     */
    static final Image getImage(int bank, int frame) {
        return imageCache[getSpriteFrameValue(bank, frame)];
    }

    private static boolean finishImageLoading() {
        // Skipped entries cost nothing, but the loop stops after the first image actually loaded,
        // so each call decodes at most one image. The work is spread over repeated calls until
        // imageIndex reaches imageCount.
        for (boolean loadedAny = false; imageIndex < imageCount && !loadedAny; loadedAny = loadNextImage()) {

        }

        // Once every entry has been examined, the file stream is closed and each needed bank gets
        // its frame count written into descriptor byte 8.
        if (imageIndex == imageCount) {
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

                    byte[] bank = imageBanks[i];
                    int value;
                    int count;
                    // If the descriptor offset is not 7, the count is (offset - 7) / 4, so offset
                    // 15 gives 2. With offset 7 it is the first frame's size divided by descriptor
                    // bytes 6 and 7. A 64 by 32 image with bytes 16 and 16 gives 4 * 2 = 8. If
                    // byte 6 is 0, the bank's frame count is used instead.
                    if ((value = (imageBanks[i][0] & 0xFF) << 8 | bank[1] & 0xFF) != 7) {
                        count = (value - 7) / 4;
                    } else {
                        int columns = bank[6] & 0xFF;
                        int rows = bank[7] & 0xFF;
                        count = (columns == 0) ? spriteSize : (image.getWidth() / columns) * (image.getHeight() / rows);
                    }

                    header[8] = (byte) count;
                }
            }

            System.out.println("OK");

            // Returning true lets the loader thread set imagesDecoded.
            return true;
        }
        return false;
    }

    /**
     * Examines the entry at imageIndex and decodes it when it is needed and not cached. It
     * advances imageIndex by one in every case, including after a caught exception, so a failing
     * entry stays null and is skipped.
     */
    private static boolean loadNextImage() {
        boolean loadedAny = false;
        try {
            // Header bytes 3-4 give the n of the /images<n> file that holds this entry.
            int spriteHeight = getSpriteHeight(imageIndex);

            // A file different from the previous entry's invalidates the shared buffers.
            if (imageIndex != 0 && spriteHeight != getSpriteHeight(imageIndex - 1)) {
                bufferValid = false;
            }

            // True when the previous entry came from the same file and its data is still buffered.
            // Such an entry reuses that data instead of reading the stream.
            boolean sameBank = sharesImageBank(spriteHeight, imageIndex);

            // Entries that are not needed, or already cached, cost nothing beyond the index step.
            if (imageNeeded[imageIndex] == 1 && imageCache[imageIndex] == null) {
                if (!sameBank) {
                    if (imageStream != null) {
                        imageStream.close();
                    }
                    imageStream = new DataInputStream(instance.getClass().getResourceAsStream("/images" + spriteHeight));
                    // Skips the 5-byte file header before the first entry.
                    imageStream.skipBytes(5);
                }

                Image[] images = imageCache;
                int index = imageIndex;
                boolean cached = sameBank;

                if (!sameBank) {
                    // The type byte is read only at the start of a run, and later entries of the
                    // run keep the earlier imageType.
                    imageType = imageStream.readUnsignedByte();
                }

                Image image = null;

                if (imageType == 2) {
                    int defaultPalette = ((imageHeaders[imageIndex][0] & 0xFF) << 8) | (imageHeaders[imageIndex][1] & 0xFF);
                    int compression = imageHeaders[imageIndex][2] & 0xFF;

                    if (!cached) {
                        imageWidth = imageStream.readUnsignedShort();
                        imageHeight = imageStream.readUnsignedShort();

                        // The buffer is allocated once per run, and its content stays valid for
                        // the cached entries that follow.
                        pixelBuffer = new byte[imageWidth * imageHeight];
                        bufferValid = true;

                        readFully(imageStream, pixelBuffer, 0, imageWidth * imageHeight);
                    }

                    // The value in header bytes 0–1 selects the default palette. A nonzero high
                    // nibble of byte 2, from 1 to paletteCount, overrides it with palettes[nibble −
                    // 1].
                    byte[] palette = palettes[defaultPalette];

                    if ((compression & 0xF0) != 0) {
                        int paletteIndex;
                        if ((paletteIndex = (compression & 0xF0) >> 4) > 0 && paletteIndex <= paletteCount) {
                            palette = palettes[paletteIndex - 1];
                        }
                        // Only the rotation and flip bits remain for writePng. Example: 0x25 picks
                        // palettes[1] when paletteCount is at least 2, and passes mode 5, a
                        // quarter rotation plus a horizontal flip.
                        compression &= 0xFFFFFF0F;
                    }

                    // writePng builds a complete PNG in scratchBuffer, overwriting whatever an
                    // earlier encoded load left there.
                    int length = writePng(scratchBuffer, pixelBuffer, imageWidth, imageHeight, palette, compression, true);
                    image = Image.createImage(scratchBuffer, 0, length);
                }

                // Any type other than 2 reaches here with image still null. These entries are
                // either built from a palette page or read as a length-prefixed encoded image into
                // scratchBuffer.
                if (image == null) {
                    int headerByte;
                    int paletteIndex;
                    // A palette nibble in 1..paletteCount routes the entry through
                    // loadImageFromBuffer, which patches the palette chunk of the buffered PNG.
                    if ((paletteIndex = ((headerByte = imageHeaders[imageIndex][2] & 0xFF) & 0xF0) >> 4) > 0 && paletteIndex <= paletteCount) {
                        image = loadImageFromBuffer(cached, palettes[paletteIndex - 1]);
                    } else {
                        if (!cached) {
                            imageLength = imageStream.readUnsignedShort();

                            readFully(imageStream, scratchBuffer, 0, imageLength);

                            bufferValid = true;
                            pixelBuffer = null;
                        } else if (pixelBuffer != null) {
                            // Offset 41 is where palette data begins when the palette chunk
                            // follows the 8-byte signature and the 25-byte header chunk.
                            // pixelBuffer here holds the palette bytes and CRC saved by
                            // loadImageFromBuffer, so the buffered PNG gets its original palette
                            // back.
                            System.arraycopy(pixelBuffer, 0, scratchBuffer, 41, pixelBuffer.length);
                        }

                        image = Image.createImage(scratchBuffer, 0, imageLength);
                    }
                }

                // Counts toward the progress display, whose total the loader thread computed.
                loadStats[1]++;
                images[index] = image;
                loadedAny = true;
            }
        } catch (Exception exception) {
        }

        imageIndex++;
        return loadedAny;
    }

    /**
     * Banks 0 to 4, and banks without a descriptor, are not loaded. Other banks load when their
     * table-6 column-0 bits overlap imageMask, or when their index lies in
     * firstImageFrom..lastImageTo.
     */
    private static boolean needsImage(int index) {
        return (index > 4 && imageBanks[index] != null ? 1 : 0) != 0 &&
                ((getTableValue(6, index, 0) & imageMask) != 0 || firstImageFrom <= index && index <= lastImageTo);
    }

    // True when the previous image of the same file is still in the shared buffer.
    private static boolean sharesImageBank(int spriteHeight, int index) {
        // The recursion steps back over predecessors of the same file whose cache entry is null,
        // until it finds a loaded one or reaches index 0.
        return bufferValid && index > 0 && spriteHeight == getSpriteHeight(index - 1) &&
                (imageCache[index - 1] != null || sharesImageBank(spriteHeight, index - 1));
    }

    /**
     * Reads header bytes 3-4 big-endian. loadNextImage appends the value to /images to name the
     * file.
     */
    private static int getSpriteHeight(int id) {
        byte[] data = imageHeaders[id];
        return ((data[3] & 255) << 8) | (data[4] & 255);
    }
    /**
     * The two bytes at the descriptor offset + 2 give the bank's frame count.
     */
    private static int getSpriteDataSize(int id) {
        byte[] data = imageBanks[id];
        int pos = ((data[0] & 255) << 8) | (data[1] & 255);
        return ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255);
    }

    /**
     * Frame keys start at offset + 4, two bytes each, so with offset 7 frame 1 reads bytes 13 and
     * 14.
     */
    private static int getSpriteFrameValue(int id, int frame) {
        byte[] data = imageBanks[id];
        int pos = ((data[0] & 255) << 8) | (data[1] & 255);

        int idx = pos + 4 + (frame << 1);
        return ((data[idx] & 255) << 8) | (data[idx + 1] & 255);
    }

    /**
     * With cached false, a 2-byte length and that many PNG bytes are read into scratchBuffer. With cached
     * true, scratchBuffer and imageLength from the previous load are reused, so nothing may overwrite
     * scratchBuffer in between; saveSaveData also uses it as scratch.
     */
    private static final Image loadImageFromBuffer(boolean cached, byte[] palette) {
        try {
            // 读取数据 (如果没有缓存)
            if (!cached) {
                // imageLength = 当前 PNG 的长度
                imageLength = imageStream.readUnsignedShort();

                readFully(imageStream, scratchBuffer, 0, imageLength);

                bufferValid = true;
            }

            // 逐块扫描 PNG 直到 IEND，替换 PLTE 块的数据
            int pos = 8;
            // Scanning starts at 8, past the PNG signature. Each chunk is a 4-byte length, a
            // 4-byte type, the data and a 4-byte CRC. If the terminating type is never found,
            // readIntBE runs past scratchBuffer and the exception goes to rethrow.
            while (readIntBE(pos + 4) != 1229278788) {
                // start walks through the chunk: past the length, then past the type, then past
                // the data and CRC.
                int start = pos;
                int length = readIntBE(start);
                start += 4;
                int chunkType = readIntBE(start);
                start += 4;
                // Only the palette chunk is rewritten, and every other chunk is skipped whole.
                if (chunkType == 1347179589) {
                    int end = start + length;

                    // 保存原始数据 (含 CRC)
                    if (!cached) {
                        // The untouched palette data and CRC are kept, so that a later plain entry
                        // of the same file can restore them in loadNextImage.
                        pixelBuffer = new byte[length + 4];
                        System.arraycopy(scratchBuffer, start, pixelBuffer, 0, length + 4);
                    }

                    // 写入新的调色板数据
                    System.arraycopy(palette, 0, scratchBuffer, start, length);

                    // 重新计算 CRC
                    int crc = (int) GameEngine.crc32(scratchBuffer, end - length - 4, length + 4);
                    // The CRC covers the type and the data, which is why it starts at end - length
                    // - 4. It is written big-endian into the 4 bytes at end.
                    for (int i = 3; i >= 0; i--) {
                        scratchBuffer[end + i] = (byte) crc;
                        crc >>>= 8;
                    }

                    start = end + 4;
                } else {
                    start += length + 4;
                }

                pos = start;
            }

            // 生成图片
            return Image.createImage(scratchBuffer, 0, imageLength);
        } catch (Throwable undeclared) {
            // rethrow lets checked stream exceptions escape without a throws clause.
            // loadNextImage's catch then swallows them.
            throw rethrow(undeclared);
        }
    }

    /**
     * Reads a big-endian int from scratchBuffer at offset.
     */
    private static final int readIntBE(int offset) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result = result << 8 | scratchBuffer[offset++] & 0xff;
        }
        return result;
    }

    /**
     * Reports one direction bit, preferring up, then down, left and right. Diagonals come from
     * readKeypadDirections instead.
     */
    static final int getMoveDirection() {
        return isPressed(Canvas.UP) ? 1
                : isPressed(Canvas.DOWN) ? 4
                : isPressed(Canvas.LEFT) ? 8
                : isPressed(Canvas.RIGHT) ? 2
                : 0;
    }

    /**
     * Same priority order and result as getMoveDirection.
     */
    static final int getPressedDirection() {
        int direction = 0;
        if (isPressed(Canvas.UP)) {
            direction = 1;
        } else if (isPressed(Canvas.DOWN)) {
            direction = 4;
        } else if (isPressed(Canvas.LEFT)) {
            direction = 8;
        } else if (isPressed(Canvas.RIGHT)) {
            direction = 2;
        }
        return direction;
    }

    /**
     * Negative codes are looked up by magnitude in heldNegativeKeys.
     */
    static final boolean isKeyHeld(int keyCode) {
        if (keyCode >= 0) return ((heldKeys & (1L << keyCode)) > 0L);
        return ((heldNegativeKeys & (1L << (-keyCode))) > 0L);
    }

    static final boolean isPressed(int action) {

        return ((pressedActions & (1L << action)) > 0L);
    }

    /**
     * Forgets every pressed action bit without touching held keys.
     */
    static final void clearPressed() {
        pressedActions = 0L;
    }

    static final void clearHeldKeys() {
        heldKeys = 0L;
        heldNegativeKeys = 0L;
    }

    /**
     * Returns -pressTime when sinceTime equals the last press time and the key was released after
     * it or was pressed under 800 ms ago. Otherwise it returns the last press time. Example:
     * pressed at 1000, not released, now 1500, gives -1000.
     */
    static final int getRepeatKey(int sinceTime, int delay) {

        int now = rootClock.elapsed();
        int pressTime = lastPressTime;
        int releaseTime = lastReleaseTime;
        return (sinceTime == pressTime && (pressTime < releaseTime || now - pressTime < 800)) ? -pressTime : pressTime;
    }

    /**
     * Applies the releases that onKeyReleased deferred because they arrived in the same frame as
     * their press.
     */
    static final void clearReleasedKeys() {
        pressedActions &= ~releasedActions;
        releasedActions = 0L;

        heldKeys &= ~releasedKeys;
        releasedKeys = 0L;

        heldNegativeKeys &= ~heldKeysNegRelease;
        heldKeysNegRelease = 0L;
    }

    static final void onKeyPressed(int nKey) {
        // mapKeyCode folds soft keys into 1024 and 1025 before anything else looks at the code.
        int mappedKey = mapKeyCode(nKey);
        int nAction = mapKeyToAction(mappedKey);

        // While the banner is up, every key is consumed. 1025 sets openPortalOnExit and
        // shuttingDown, and 1024 drops the banner and forces a redraw.
        if (bannerShown) {
            if (mappedKey == 1025) {
                openPortalOnExit = true;
                shuttingDown = true;
            } else if (mappedKey == 1024) {
                bannerShown = false;

                bannerImage = null;
                markDirty(true);
            }
            return;
        }

        if (exitDialogShown) {
            if (mappedKey == 1025) {
                openPortalOnExit = true;
                shuttingDown = true;
            } else if (mappedKey == 1024) {
                openPortalOnExit = false;
                shuttingDown = true;
            }
            return;
        }

        // On screen 18 with choice 2 selected, fire or 1025 opens the banner instead of going
        // through normal handling.
        if (currentIndex == 18 && !isPaused() && listChoices[currentIndex] == 2 && (nAction == Canvas.FIRE || mappedKey == 1025)) {
            bannerShown = true;
            try {
                bannerImage = Image.createImage("/last.png");
            } catch (Exception e) {
            }
            return;
        }

        // Everything below runs under lock, the monitor the loader thread holds while it works and
        // the preloader holds while it leaves the splash.
        synchronized (GameEngine.lock) {
            // This snapshot lets onKeyReleased tell whether frameNumber has moved since the
            // press. It decides between clearing the key at once and deferring the release.
            pressFrame = frameNumber;
            if (mappedKey == 0) {
                return;
            } else {
                lastPressTime = rootClock.elapsed();

                // Only codes -63..63 are tracked as held keys, with negative codes stored by
                // magnitude in heldNegativeKeys. 1024 and 1025 are handled below without a held bit.
                if (mappedKey >= 0 && mappedKey <= 63) {
                    heldKeys |= (1L << mappedKey);
                    releasedKeys &= ~(1L << mappedKey);
                } else if (mappedKey < 0 && mappedKey >= -63) {
                    heldNegativeKeys |= (1L << -mappedKey);
                    heldKeysNegRelease &= ~(1L << -mappedKey);
                }

                int key = mappedKey;
                int nCaught;

                // While paused, only 1025, selectKeyCode or 53 resume the game, yet every key is
                // consumed. The select sound plays only with audio on and outside the listed
                // screens.
                if (isPaused()) {
                    // Only these keys resume the game, and other keys are swallowed while paused.
                    if (key == 1025 || key == selectKeyCode || key == Canvas.KEY_NUM5) {
                        if (currentIndex != 17 && currentIndex != 74) {
                            if (currentIndex != 34 && currentIndex != 8 && currentIndex != 1) {
                                if (currentIndex != 3 && currentIndex != 49 && currentIndex != 28
                                        && currentIndex != 16 && currentIndex != 68 && currentIndex != 27
                                        && currentIndex != 29 && currentIndex != 46 && currentIndex != 47
                                        && currentIndex != 40 && currentIndex != 41 && currentIndex != 43
                                        && currentIndex != 20 && currentIndex != 21 && currentIndex != 22
                                        && currentIndex != 44 && currentIndex != 45 && currentIndex != 42
                                        && audioMode != 0) {

                                    SoundPlayer.play(SoundPlayer.currentSound);
                                }
                            }
                        }

                        resumeGame();
                        markDirty(true);
                    }

                    nCaught = 1;
                } else if (key == 1025) {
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

                // The game action is recorded even when a pending key or a list move then consumes
                // the press.
                if (nAction != 0) {
                    pressedActions |= (1L << nAction);
                    releasedActions &= ~(1L << nAction);
                }

                // A queued pendingKey runs first, and consumes the key when it handles it.
                if (handlePendingKey()) {
                    return;
                } else {
                    // itemCount is the option count. On the listed screens, up or down changes
                    // the choice, and a change consumes the key.
                    if (itemCount != 0) {
                        int currentChoice = listChoices[currentIndex];
                        int nextChoice = currentChoice;
                        // Only screens 6, 8, 18, 31 and 44 move their choice with up and down
                        // here, and the choice wraps past either end.
                        switch (currentIndex) {
                            case 6:
                            case 8:
                            case 31:
                            case 18:
                            case 44:
                                nextChoice = wrapSelection(currentChoice, itemCount, true);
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
                            // Fire activates slot 5 when it holds an item. Otherwise the item
                            // whose id is the negated game action is tried, such as -8 for FIRE.
                            if ((nAction == Canvas.FIRE && pressSlot(5)) || (nAction == 0 && pressSlot(4)) || activateItem(-nAction)) {
                                return;
                            }
                        }

                        // Item 39 gets every press that no earlier handler consumed.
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
            lastReleaseTime = rootClock.elapsed();

            // 按下后已过了一帧则立即清除，否则留到 clearReleasedKeys 再清除
            if (frameNumber > pressFrame) {
                if (mappedKey >= 0 && mappedKey <= 63) {
                    heldKeys &= ~(1L << mappedKey);
                } else if (mappedKey < 0 && mappedKey >= -63) {
                    heldNegativeKeys &= ~(1L << (-mappedKey));
                }
            } else {
                if (mappedKey >= 0 && mappedKey <= 63) {
                    releasedKeys |= (1L << mappedKey);
                } else if (mappedKey < 0 && mappedKey >= -63) {
                    heldKeysNegRelease |= (1L << (-mappedKey));
                }
            }

            // Action bits follow the same rule: cleared at once after a frame has passed,
            // otherwise deferred through releasedActions.
            int nAction = mapKeyToAction(mappedKey);

            if (nAction != 0) {
                if (frameNumber > pressFrame) {
                    pressedActions &= ~(1L << nAction);
                } else {
                    releasedActions |= (1L << nAction);
                }
            }
        }
    }

    /**
     * Moves by dirY of the current press, -1 for up and +1 for down. With count 4, selection 3
     * plus down becomes 0 when wrap is set and stays 3 otherwise. Pressed actions are cleared
     * after a move so that one press moves once.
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
            return Canvas.FIRE;
        }

        if (nKey == 1024) {
            return 0;
        }
        if (nKey == 1025) {
            return 0;
        }
        // Other codes are mapped by the canvas, so canvas must be set before keys arrive.
        return ((Canvas) canvas).getGameAction(nKey);
    }

    /**
     * Only the first record is read. A missing or empty store, or any exception, falls back to
     * applyDefaults. The "gamedata" layout is 37 bytes: 7 single bytes, then 6 of (1 flag +
     * 4-byte int). The "emmagf" layout is 74 bytes.
     */
    static final void loadSaveData(String path) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(path, false);
            if (recordStore == null) {
                applyDefaults(path);
                return;
            }
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                applyDefaults(path);
                return;
            }
            // Only the first enumerated record is read. It is copied into scratchBuffer, so the
            // next image or save call overwrites it.
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()) {
                byte[] data = recordEnum.nextRecord();
                System.arraycopy(data, 0, scratchBuffer, 0, data.length);
            }

            byte[] data = scratchBuffer;

            if (path.equals("gamedata")) {
                int p = 0;
                dayStatus = data[p++];
                maxDay = data[p++];
                audioMode = data[p++];
                storySaved = data[p++] != 0;
                assistedDriving = data[p++] != 0;
                challengeUnlocked = data[p++] != 0;
                allGamesCleared = data[p++] != 0;
                for (int i = 0; i < 6; i++) {
                    gamesCleared[i] = data[p++] != 0;
                    // Four-byte ints are stored little-endian, and masking each shifted byte
                    // removes sign extension.
                    bestScores[i] =
                            (data[p++] & 0xff) |
                                    (data[p++] << 8 & 0xff00) |
                                    (data[p++] << 16 & 0xff0000) |
                                    (data[p++] << 24 & 0xff000000);
                }
            } else if (path.equals("emmagf")) {
                int p = 0;
                dayIndex = data[p++];
                earnings =
                        (data[p++] & 0xff) |
                                (data[p++] << 8 & 0xff00) |
                                (data[p++] << 16 & 0xff0000) |
                                (data[p++] << 24 & 0xff000000);
                // dayStartTick is saved as tickCount - dayStartTick and restored against the current
                // tickCount, so only the gap is kept. Example: saved at tickCount 100 with
                // dayStartTick 40 stores 60, and loading at tickCount 10 gives -50.
                dayStartTick = tickCount - (
                        (data[p++] & 0xff) |
                                (data[p++] << 8 & 0xff00) |
                                (data[p++] << 16 & 0xff0000) |
                                (data[p++] << 24 & 0xff000000)
                );
                for (int i = 0; i < 7; i++) {
                    dayResults[i] =
                            (data[p++] & 0xff) |
                                    (data[p++] << 8 & 0xff00) |
                                    (data[p++] << 16 & 0xff0000) |
                                    (data[p++] << 24 & 0xff000000);
                }

                // Seven single bytes follow: the marker, the target cell, the target slot, the
                // emergency count and the handled count.
                mapX = data[p++];
                mapY = data[p++];
                targetMapX = data[p++];
                targetMapY = data[p++];
                targetEmergency = data[p++];

                emergencyCount = data[p++];
                emergenciesHandled = data[p++];

                // All five emergency slots of point, kind and little-endian age are read,
                // including those beyond emergencyCount.
                for (int i = 0; i < 5; i++) {
                    emergencyPoints[i] = data[p++];
                    emergencyKinds[i] = data[p++];

                    emergencyAges[i] =
                            (data[p++] & 0xff) |
                                    (data[p++] << 8 & 0xff00) |
                                    (data[p++] << 16 & 0xff0000) |
                                    (data[p++] << 24 & 0xff000000);
                }
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Any exception, including one from a record shorter than the layout, falls back to
            // applyDefaults for this path.
            applyDefaults(path);
        }
    }

    /**
     * Builds the same layout that loadSaveData reads, in scratchBuffer, then writes it as the
     * store's first record, ignoring failures. This overwrites the data that cached image loads
     * reuse.
     */
    static final void saveSaveData(String path) {
        try {
            int size = 0;
            byte[] data = scratchBuffer;

            int p = 0;

            if (path.equals("gamedata")) {
                data[p++] = dayStatus;
                data[p++] = maxDay;
                data[p++] = (byte) audioMode;
                data[p++] = (byte) (storySaved ? 1 : 0);
                data[p++] = (byte) (assistedDriving ? 1 : 0);
                data[p++] = (byte) (challengeUnlocked ? 1 : 0);
                data[p++] = (byte) (allGamesCleared ? 1 : 0);
                for (int i = 0; i < 6; i++) {
                    data[p++] = (byte) (gamesCleared[i] ? 1 : 0);
                    p = writeIntLE(data, p, bestScores[i]);
                }
                // size is 37 for gamedata: 7 bytes plus 6 times (1 + 4).
                size = p;
            } else if (path.equals("emmagf")) {
                data[p++] = (byte) dayIndex;
                p = writeIntLE(data, p, earnings);
                p = writeIntLE(data, p, tickCount - dayStartTick);
                for (int i = 0; i < 7; i++) {
                    p = writeIntLE(data, p, dayResults[i]);
                }

                data[p++] = mapX;
                data[p++] = mapY;
                data[p++] = targetMapX;
                data[p++] = targetMapY;
                data[p++] = targetEmergency;
                data[p++] = emergencyCount;
                data[p++] = emergenciesHandled;
                for (int i = 0; i < 5; i++) {
                    data[p++] = emergencyPoints[i];
                    data[p++] = emergencyKinds[i];
                    p = writeIntLE(data, p, emergencyAges[i]);
                }
                // size is 74: 1 + 4 + 4 + 28 + 7 + 5 times 6.
                size = p;
            }

            RecordStore recordStore = RecordStore.openRecordStore(path, true);

            // An empty store gets a new record. Otherwise the first enumerated record is replaced.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(scratchBuffer, 0, size);
            } else {
                RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
                if (recordEnum.hasNextElement()) {
                    recordStore.setRecord(recordEnum.nextRecordId(), scratchBuffer, 0, size);
                } else {
                    recordStore.addRecord(scratchBuffer, 0, size);
                }
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes value little-endian at p and returns p + 4.
     */
    private static int writeIntLE(byte[] data, int p, int value) {
        data[p++] = (byte) value;
        value >>= 8;
        data[p++] = (byte) value;
        value >>= 8;
        data[p++] = (byte) value;
        value >>= 8;
        data[p++] = (byte) value;
        return p;
    }

    static final int getTableValue(int layer, int row, int col) {
        // Each layer is row-major with dbTableColumns[layer] entries per row. Example: width 5, row 2,
        // col 3 reads index 13.
        return dbTables[layer][dbTableColumns[layer] * row + col];
    }

    /**
     * Ratio in 4.12 fixed point, so 1 becomes 4096 and 0.5 becomes 2048. divisor must not be 0.
     */
    private static int divideFixed(int dividend, int divisor) {
        return (int) (((long) dividend << 12) / divisor);
    }

    private static int findScaleIndex(int target) {
        if (tanTable == null) {
            tanTable = new int[]{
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
        // The shift above turns the 4.12 ratio into 16.16 to match the table. The index returned
        // is the angle in degrees. Example: 2048 becomes 32768, and the search closes on index 27
        // after 25 and 26 fall short.
        int low = 0;
        int high = tanTable.length - 1;
        int mid = (high + low) / 2;
        int diff;
        while ((diff = abs(tanTable[mid] - target)) >= 572) {
            if (tanTable[mid] > target) {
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

    /**
     * Inclusive test on the squared distance, computed in long so that large coordinates do not
     * overflow.
     */
    static final boolean isWithinRadius(int x1, int y1, int x2, int y2, int radius) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        long longRadius = (long) radius;

        return (dx * dx + dy * dy <= longRadius * longRadius);
    }

    /**
     * Returns null instead of throwing when the image cannot be created.
     */
    static final Image loadImageSafe(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clearing slot 3 makes the repaint loop see isOtherThread(3) and leave after its current
     * frame.
     */
    public static void restart() {
        clearThread(3);
    }

    static final TextPager getStatePanel() {
        // Low byte 1 in table 0 column 2 marks a panel screen, and bits 8-15 then select one of
        // the four pagers.
        int tile = getTableValue(0, currentIndex, 2);

        if ((tile & 255) != 1) {
            return null;
        }
        int stageId = tile >> 8 & 255;
        return entities[stageId];
    }

    /**
     * Find the length of the next wrapped line within text.
     * Handles hyphen and underscore breaking and the '|' forced line break.
     *
     * @param fontIndex font passed to Renderer.fontCharWidth
     * @param maxWidth  maximum pixel width per line
     * @param text      full text string
     * @param start     index where the line starts
     * @return number of characters consumed (including trailing spaces), 0 if empty
     */
    static final int measureLine(int fontIndex, int maxWidth, String text, int start) {
        int textLength;
        if ((textLength = text.length()) < 1
                || start >= textLength) {
            return 0;
        }

        int breakAt = -1; // Last usable break position
        int pos = start;

        boolean forceBreak = false;
        char ch;

        // Sets tagKind from the nearest layout tag before start, so an indent tag starts the width
        // at 17.
        scanTagType(text, start - 2);

        // Indented lines start 17px in
        int width = 'i' == tagKind ? 17 : 0;

        while (!forceBreak && width < maxWidth && pos < textLength) {
            ch = text.charAt(pos);

            if (ch == '{') {
                pos++;
                // Skip the tag; a 't' inside it moves to the next 17px tab stop
                while (ch != '}'
                        && pos < textLength) {
                    ch = text.charAt(pos);
                    if (ch == 't') {
                        // Moves to the next multiple of 17, so width 20 becomes 34 and 34 becomes
                        // 51.
                        width = ((width / 17) + 1) * 17;
                    }
                    pos++;
                }
                // The character after '}' is measured here, and pos moves past it at the bottom of
                // the loop.
                if (pos < textLength) {
                    ch = text.charAt(pos);
                    width += Renderer.fontCharWidth(fontIndex, ch);
                }
            } else {
                width += Renderer.fontCharWidth(fontIndex, ch);
            }
            int nextChar;

            if (ch == ' '
                    || ch == '\t') {
                // No break before a digit that follows a digit, nor before ':', '?' or '!'
                if (pos < textLength - 1) {
                    nextChar = text.charAt(pos + 1);
                    if (nextChar >= '0'
                            && nextChar <= '9') {
                        if (pos > 0) {
                            char prevChar = text.charAt(pos - 1); // Preceding char (for digit check)
                            if (prevChar < '0'
                                    || prevChar > '9') {
                                breakAt = pos;
                            }
                        }
                    } else if (nextChar != ':'
                            && nextChar != '?'
                            && nextChar != '!') {
                        breakAt = pos;
                    }

                } else {
                    breakAt = pos;
                }
            } else if (ch == '-'
                    && width < maxWidth) {
                // Record break position after hyphens while width remains
                breakAt = pos;
            } else if (ch == '_'
                    && width < maxWidth) {
                breakAt = pos;
                // Remember texts that contain underscore-joined words
                String word = text;
                if (joinedTexts == null) {
                    joinedTexts = new String[20];
                }
                for (nextChar = 0; nextChar < 20; nextChar++) {
                    if (joinedTexts[nextChar] == null) {
                        joinedTexts[nextChar] = word;
                        break;
                    }
                    if (joinedTexts[nextChar].equals(word)) {
                        break;
                    }
                }
                // The underscore itself takes no width
                width -= Renderer.fontCharWidth(fontIndex, ch);
            } else if (ch == '|') {
                forceBreak = true;
            } else if (width <= 0
                    || width >= maxWidth) {
                // Character does not fit; the line ends before it
                continue;
            }
            pos++;
        }

        // Consume the spaces/tabs that follow the line
        if (!forceBreak && pos < textLength) {
            ch = text.charAt(pos);
            if (ch == ' '
                    || ch == '\t') {
                while ((ch == ' '
                        || ch == '\t') && ++pos < textLength) {
                    ch = text.charAt(pos);
                }
                return pos - start;
            }
            // When the line stopped on a non-space, a recorded break moves the end to just after
            // it. With no break, the line ends where the width ran out.
            if (breakAt > -1) {
                pos = breakAt + 1;
            }
        }
        return pos - start;
    }


    /**
     * Find the next layout tag {kind} at index >= startFrom within a text string.
     *
     * @param str       text to search
     * @param kind      tag kind character
     * @param startFrom minimum search index
     * @param endAt     exclusive end boundary
     * @return index of the tag, or -1 if not found
     */
    static final int indexOfTag(String str, char kind, int startFrom, int endAt) {
        int idx = str.indexOf('{', startFrom);
        // Only three-character tags of '{', kind and '}' that end before endAt match.
        while (idx >= startFrom
                && idx < endAt - 2) {
            if (str.charAt(idx + 1) == kind
                    && str.charAt(idx + 2) == '}') {
                return idx;
            }
            idx = str.indexOf('{', idx + 3);
        }
        return -1;
    }

    /**
     * Returns true if text was registered as containing underscore-joined words
     * and has an underscore within [pos, pos + len).
     *
     * @param text text to check
     * @param pos  first index of the range
     * @param len  length of the range
     * @return true if the range holds a joining underscore
     */
    static final boolean isJoinedWord(String text, int pos, int len) {
        if (joinedTexts == null) {
            return false;
        }
        for (int i = 0; i < 20; i++) {
            if (joinedTexts[i] == null) {
                return false;
            }
            if (joinedTexts[i].equals(text)) {
                int uPos;
                return (uPos = text.indexOf('_', pos)) >= 0 && uPos < pos + len;
            }
        }
        return false;
    }

    /**
     * Scans backward from pos (inclusive) for the nearest layout tag {l}, {c} or {i}
     * and stores its kind in tagKind; a '|' line break or no tag stores 0.
     *
     * @param text full text string.
     * @param pos  index to start scanning from.
     */
    static final void scanTagType(String text, int pos) {
        while (pos >= 0) {
            char ch = text.charAt(pos);
            if (ch == '|') {
                tagKind = '\0';
                return;
            }
            if (ch == '}'
                    && pos > 1
                    && text.charAt(pos - 2) == '{') {
                char kind;
                if ((kind = text.charAt(pos - 1)) == 'l'
                        || kind == 'c'
                        || kind == 'i') {
                    tagKind = kind;
                    return;
                }
            }
            pos--;
        }
        tagKind = '\0';
    }

    /**
     * Create a TextPager that pages by paragraph.
     *
     * @return a new TextPager with pageByParagraph=true
     */
    public static TextPager createParagraphPager() {
        TextPager pager;
        (pager = new TextPager(0)).pageByParagraph = true;
        return pager;
    }

    /**
     * Build a complete PNG file (signature + IHDR + PLTE + tRNS + IDAT + IEND) into outputBuf.
     *
     * @param outputBuf     output byte array
     * @param imageData     palette indices, one byte per pixel
     * @param width         image width
     * @param height        image height
     * @param palette       PLTE chunk data
     * @param mode          bit 0-1: rotation; bit 2: horizontal flip; bit 3: vertical flip
     * @param isTransparent unused
     * @return total PNG file size in bytes
     */
    private static int writePng(byte[] outputBuf, byte[] imageData, int width, int height,
                                byte[] palette, int mode, boolean isTransparent) {

        int pos, chunkStart, posA, posB;

        // PNG signature
        pos = writeIntBE(outputBuf, 0, -1991225785);
        pos = writeIntBE(outputBuf, pos, 218765834);

        // IHDR chunk: 8-bit indexed colour, no interlace
        pos = writeIntBE(outputBuf, pos, 13);
        chunkStart = pos;
        pos = writeIntBE(outputBuf, pos, 1229472850);
        pos = writeIntBE(outputBuf, pos, width);
        pos = writeIntBE(outputBuf, pos, height);
        pos = writeIntBE(outputBuf, pos, 134414336);
        outputBuf[pos++] = 0;
        // Each CRC covers the chunk type and data, starting at chunkStart just after the length
        // field.
        pos = writeIntBE(outputBuf, pos, (int) crc32(outputBuf, chunkStart, pos - chunkStart));

        // PLTE chunk
        pos = writeIntBE(outputBuf, pos, palette.length);
        chunkStart = pos;
        pos = writeIntBE(outputBuf, pos, 1347179589);
        for (int i = 0; i < palette.length; i++) {
            outputBuf[pos++] = palette[i];
        }
        pos = writeIntBE(outputBuf, pos, (int) crc32(outputBuf, chunkStart, pos - chunkStart));

        // tRNS chunk: palette entry 0 is fully transparent
        pos = writeIntBE(outputBuf, pos, 1);
        chunkStart = pos;
        pos = writeIntBE(outputBuf, pos, 1951551059);
        outputBuf[pos++] = 0;
        pos = writeIntBE(outputBuf, pos, (int) crc32(outputBuf, chunkStart, pos - chunkStart));

        // Apply rotation and flips when mode is non-zero
        byte[] pixels;
        // Mode 0 uses imageData as it is, while any other mode works on a copy.
        if (mode == 0) {
            pixels = imageData;
        } else {
            pixels = new byte[width * height];
            switch (mode & 3) {
                case 1:
                    // Case 1 writes source row posA, column posB to row height - 1 - posB, column
                    // posA. Case 3 uses the mirrored formula.
                    for (posA = 0; posA < height; posA++) {
                        for (posB = 0; posB < width; posB++) {
                            pixels[(height - posB - 1) * width + posA] = imageData[posA * width + posB];
                        }
                    }
                    break;
                case 2:
                    // 180° rotation
                    for (posA = 0; posA < height; posA++) {
                        for (posB = 0; posB < width; posB++) {
                            pixels[(height - posA - 1) * width + (width - posB - 1)] = imageData[posA * width + posB];
                        }
                    }
                    break;
                case 3:
                    for (posA = 0; posA < height; posA++) {
                        for (posB = 0; posB < width; posB++) {
                            pixels[posB * width + (width - posA - 1)] = imageData[posA * width + posB];
                        }
                    }
                    break;
                default:
                    // No rotation; start from original data
                    System.arraycopy(imageData, 0, pixels, 0, width * height);
                    break;
            }
            // Vertical flip (bit 3)
            if ((mode & 8) != 0) {
                for (posA = 0; posA < width; posA++) {
                    for (posB = 0; posB < height / 2; posB++) {
                        int idx1 = posB * width + posA;
                        int idx2 = (height - posB - 1) * width + posA;
                        byte temp = pixels[idx1];
                        pixels[idx1] = pixels[idx2];
                        pixels[idx2] = temp;
                    }
                }
            }
            // Horizontal flip (bit 2)
            if ((mode & 4) != 0) {
                for (posA = 0; posA < height; posA++) {
                    for (posB = 0; posB < width / 2; posB++) {
                        int idx1 = posA * width + posB;
                        int idx2 = posA * width + width - posB - 1;
                        byte temp = pixels[idx1];
                        pixels[idx1] = pixels[idx2];
                        pixels[idx2] = temp;
                    }
                }
            }
        }

        // IDAT chunk: one stored zlib block holding filter-0 rows
        int rawLength = pixels.length + height;
        pos = writeIntBE(outputBuf, pos, rawLength + 11);
        chunkStart = pos;
        pos = writeIntBE(outputBuf, pos, 1229209940);
        outputBuf[pos++] = 120;
        outputBuf[pos++] = -38; // zlib header
        outputBuf[pos++] = 1; // final stored block
        // The length and its ones' complement, low byte first, as a stored block needs. One block
        // holds at most 65535 bytes.
        outputBuf[pos++] = (byte) rawLength;
        outputBuf[pos++] = (byte) (rawLength >>> 8);
        outputBuf[pos++] = (byte) (rawLength ^ 255);
        outputBuf[pos++] = (byte) ((rawLength >>> 8) ^ 255);

        // Raw rows with filter byte (0 = None) prepended to each row
        int dataStart = pos;
        for (int j = 0; j < height; j++) {
            outputBuf[pos++] = 0;
            System.arraycopy(pixels, j * width, outputBuf, pos, width);
            pos += width;
        }

        // Adler-32 checksum over raw row data
        int remaining = pos - dataStart;
        int readPos = dataStart;
        int sumA = 1;
        int sumB = 0;
        while (remaining > 0) {
            // 5552 is the zlib bound on bytes summed before the modulo, which keeps sumB within
            // int range.
            int runLength = remaining < 5552 ? remaining : 5552;
            remaining -= runLength;
            while (runLength-- > 0) {
                sumA += outputBuf[readPos++] & 255;
                sumB += sumA;
            }
            sumA %= 65521;
            sumB %= 65521;
        }
        // Adler-32 is written as B << 16 | A, big-endian.
        pos = writeIntBE(outputBuf, pos, sumB << 16 | sumA);
        pos = writeIntBE(outputBuf, pos, (int) crc32(outputBuf, chunkStart, pos - chunkStart));

        // IEND chunk
        pos = writeIntBE(outputBuf, pos, 0);
        chunkStart = pos;
        pos = writeIntBE(outputBuf, pos, 1229278788);
        return writeIntBE(outputBuf, pos, (int) crc32(outputBuf, chunkStart, pos - chunkStart));
    }

    /**
     * Write an int as four big-endian bytes.
     *
     * @param buf      byte array
     * @param writePos position in buf
     * @param value    value to write
     * @return {@code writePos} advanced by four
     */
    private static int writeIntBE(byte[] buf, int writePos, int value) {
        buf[writePos++] = (byte) (value >> 24);
        buf[writePos++] = (byte) (value >>> 16);
        buf[writePos++] = (byte) (value >>> 8);
        buf[writePos++] = (byte) value;
        return writePos;
    }

    /**
     * CRC32.
     *
     * @param b   byte array
     * @param off start offset
     * @param len length
     * @return CRC value
     */
    private static long crc32(byte[] b, int off, int len) {
        // Reflected CRC-32 whose table is built on the first call. The result comes back as an
        // unsigned value in a long.
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            int i, j, v;
            for (i = 0; i < 256; i++) {
                v = i;
                for (j = 7; j >= 0; j--) {
                    if ((v & 1) != 0) {
                        v = (int) (0xEDB88320L ^ (v >>> 1));
                    } else {
                        v >>>= 1;
                    }
                }
                crcTable[i] = v;
            }
        }

        while (--len >= 0) {
            // Each byte selects a table entry with the low byte of the running value, which is
            // then shifted right by 8.
            crc = crcTable[(crc ^ b[off++]) & 255] ^ (crc >>> 8);
        }
        return ~crc & 0xffffffffL;
    }

    /**
     * Get the selected value of the current menu screen.
     *
     * @return current value of the selected option
     */
    public static final int getListCursor() {
        // Screens 1, 53 and 64 keep their own cursors. Every other screen indexes listChoices by
        // its screen number, so that array must cover the highest such screen index.
        switch (currentIndex) {
            case 1:
                return gameHelpCursor;
            case 53:
                return helpCursor;
            case 64:
                return challengeCursor;
            default:
                return listChoices[currentIndex];
        }
    }

    /**
     * Set the selected value of the current menu screen.
     *
     * @param val new value
     */
    private static void setListCursor(int val) {
        // The old value is read before the write so refreshSlots runs only on a real change.
        // Setting the same value again triggers nothing further.
        int oldValue = getListCursor();
        switch (currentIndex) {
            case 1:
                gameHelpCursor = val;
                break;
            case 53:
                helpCursor = val;
                break;
            case 64:
                challengeCursor = val;
                break;
            default:
                recordChoice(val);
                break;
        }
        // Apply side-effects when the value changes
        if (val != oldValue) {
            refreshSlots();
        }
    }

    /**
     * Get the number of selectable items on the current menu screen.
     *
     * @return item count
     */
    public static final int getListSize() {
        switch (currentIndex) {
            case 1:
                return 2;

            case 53:
                // Screen 53 has 3 fixed entries plus maxDay + 3 more, capped at 6.
                // maxDay 0 gives 6 items, 2 gives 8, and 3 or more gives 9; allGamesCleared
                // always gives 9.
                return 3 + min(allGamesCleared ? 6 : maxDay + 3, 6);

            case 64:
                return 6;
            default:
                return itemCount;
        }
    }

    /**
     * Get the display flags of a menu item.
     *
     * @param index item index
     * @return flags for the item at index (0 = none)
     */
    public static final int getListItemFlags(int index) {
        switch (currentIndex) {
            case 1:
            case 53:
                return 0;

            case 64:
                if (gamesCleared[index]) {
                    // Cleared challenge games get the flag word with bits 30 and 0 set.
                    return 1073741825;
                } else {
                    return 0;
                }
            default:
                break;
        }
        int itemId;
        if (currentIndex == 18) {
            // Screen 18 shows item numbers 0, 1, 5, 2, 3 and so on, so index 3 gives 0x40000000 |
            // 2.
            if (index < 2) {
                return 0x40000000 | index;
            }
            if (index == 2) {
                return 1073741829;
            }
            return 0x40000000 | (index - 1);
        }

        // An index above itemCount yields the id -128, which matches neither the sound item (25)
        // nor the assisted-driving item (26) and so gets flags 0. For those two items, the current
        // setting is ORed in below the 0x10000000 flag.
        if ((itemId = itemCount < index ? -128 : itemIds[index])
                == 25) {
            return 0x10000000 | audioMode;        // Sound mode
        }
        if (itemId == 26) {
            return 0x10000000 | (assistedDriving ? 1 : 0);        // Assisted driving toggle
        }
        return 0;
    }

    /**
     * Get the display name of a menu item.
     *
     * @param index item index
     * @return name string for this item
     */
    public static final String getListItemName(int index) {
        switch (currentIndex) {
            case 1:
                // Screen 1 shows text 44 for the first item and 42 for the second. Screens 53 and
                // 64 read consecutive texts starting at 42 and 45.
                return lookupText(index == 0 ? 44 : 42);
            case 53:
                return lookupText(index + 42);
            case 64:
                return lookupText(index + 45);
            default:
                break;
        }
        // Generic menu: itemIds[] maps this item to a text entry
        return GameTexts.texts[itemIds[index] + 3];
    }

    /**
     * Worker thread entry point. Runs the task assigned to the calling thread's slot.
     */
    public final void run() {
        // Every worker thread runs this method, and its slot in threads decides which task it
        // performs.
        int threadIndex;
        // Find the slot of the calling thread
        synchronized (threads) {
            Thread currentThread = Thread.currentThread();
            threadIndex = -1;
            for (int i = 0; i < 4; i++) {
                if (threads[i] == currentThread) {
                    threadIndex = i;
                    break;
                }
            }
            if (threadIndex == -1) {
                return;        // Unknown thread — ignore
            }
        }

        try {
            try {
                // Slot 0 loads, slot 2 preloads at start-up, and slot 3 repaints. Any other slot
                // does nothing.
                switch (threadIndex) {
                    case 0:
                        // Background resource loader
                        while (true) {
                            synchronized (lock) {
                                // Leaving when the slot was cleared or given to a newer thread
                                // lets a new request start a fresh loader.
                                if (isOtherThread(0)) {
                                    break;
                                }
                                // Snapshot the load-request parameters
                                int stateA = requestedImageMask;
                                int stateB = requestedImageFrom;
                                int stateC = requestedImageTo;
                                final long now = System.currentTimeMillis();

                                // A new cycle turns requestedLoads into pendingLoads and counts
                                // the steps for the progress bar, and a missing back buffer adds
                                // one more.
                                if (!loadCycleStarted) {
                                    loadCycleStartTime = now;
                                    int dirtyCount = 0;        // Number of loads to do this cycle
                                    if ((requestedLoads & 2) != 0) {
                                        pendingLoads |= 2;
                                        dirtyCount++;
                                    }
                                    if ((requestedLoads & 1) != 0) {
                                        pendingLoads |= 1;
                                        dirtyCount++;
                                    }
                                    // If the back-buffer is missing, re-create it
                                    if (backBuffer == null) {
                                        pendingLoads |= 4;
                                        dirtyCount++;
                                    }
                                    requestedLoads = 0;

                                    pendingLoadsDone = dirtyCount == 0;
                                    if (!pendingLoadsDone) {
                                        loadStats[0] = dirtyCount;    // Total items to process
                                        loadStats[1] = 0;    // Items completed so far
                                    }
                                    loadCycleStarted = true;
                                }

                                boolean done;
                                // An unchanged request means the work continues, while a changed
                                // one recomputes the needed pages below.
                                if (stateA == imageMask
                                        && stateB == firstImageFrom
                                        && stateC == lastImageTo) {
                                    if (!fontsLoaded
                                            || !imagesDecoded
                                            || !isInitialized
                                            || !pendingLoadsDone) {
                                        // Do load steps until the frame's time budget is used up
                                        int budget = frameTime;
                                        boolean worked;
                                        // Each step runs with lock held. The loop ends when
                                        // nothing is left or frameTime ms have passed since now,
                                        // and the outer loop then takes the lock again.
                                        do {
                                            if (!imagesDecoded) {
                                                imagesDecoded = finishImageLoading();
                                                worked = true;
                                            } else if (!isInitialized) {
                                                isInitialized = true;
                                                worked = true;
                                            } else if (!fontsLoaded) {
                                                fontsLoaded = true;
                                                worked = true;
                                            } else if (!pendingLoadsDone) {
                                                // Process the next pending load
                                                if ((pendingLoads & 1) != 0) {
                                                    // Pending loads run one per step in this order: the
                                                    // settings record, then level setup, then the back
                                                    // buffer.
                                                    loadSaveData("gamedata");
                                                    pendingLoads &= ~1;
                                                    loadStats[1]++;
                                                } else if ((pendingLoads & 2) != 0) {
                                                    if (player == null) {
                                                        player = new PooledActor(instance, -1);
                                                        player.layer = 0;
                                                        Vehicle.player = new Vehicle(1);
                                                        System.gc();
                                                    }
                                                    // Re-initialise the per-level state
                                                    jumperInterval = 0;
                                                    loadLevels();
                                                    // messageTexts must have at least 15 entries.
                                                    for (int j = 0; j < 15; j++) {
                                                        messageTexts[j] = null;
                                                    }
                                                    msgCount = 0;
                                                    messageStartTime = -1;
                                                    messagesEnabled = true;
                                                    emergenciesHandled = 0;
                                                    displayedAmount = Integer.MAX_VALUE;
                                                    // startMode 0 starts a fresh story, resets the
                                                    // player and saves settings marking no saved story.
                                                    if (startMode == 0) {
                                                        resetStory();
                                                        GameLoader.resetPlayer();
                                                        storySaved = false;
                                                        saveSaveData("gamedata");
                                                    } else if (startMode == 1) {
                                                        loadSaveData("emmagf");
                                                        if (player.active) {
                                                            player.removeFromWorld();
                                                        }

                                                        // A saved day that was cleared is moved back one day
                                                        // and marked 4. The loaded day's result is then
                                                        // zeroed, dayStatus set to 1, and both records
                                                        // saved.
                                                        if (dayStatus == 2) {
                                                            dayStatus = 4;
                                                            dayIndex--;
                                                        }
                                                        dayResults[dayIndex] = 0;
                                                        GameLoader.resetPlayer();
                                                        storySaved = true;
                                                        dayStatus = 1;
                                                        saveSaveData("gamedata");
                                                        saveSaveData("emmagf");
                                                    } else {
                                                        loadSaveData("emmagf");
                                                        if (emergenciesHandled == 0) {
                                                            spawnEmergency(false);
                                                        }
                                                        if (dayStatus != 2 && dayStatus != 3) {
                                                            dayTarget = getDayTarget(dayIndex);
                                                        } else {
                                                            GameLoader.resetPlayer();
                                                        }
                                                        if (dayStatus == 2) {
                                                            storySaved = true;
                                                            dayStatus = 4;
                                                            saveSaveData("gamedata");
                                                            saveSaveData("emmagf");
                                                        }
                                                    }
                                                    pendingLoads &= ~2;
                                                    loadStats[1]++;
                                                } else if ((pendingLoads & 4) != 0) {
                                                    if (backBuffer == null) {
                                                        // The back buffer is 198 by 234 pixels, the size the
                                                        // clip resets in actions 74 and 75 use.
                                                        backGraphics = (backBuffer = Image.createImage(198, 234)).getGraphics();
                                                    }
                                                    pendingLoads &= ~4;
                                                    loadStats[1]++;
                                                }
                                                pendingLoadsDone = pendingLoads == 0;
                                                worked = true;
                                            } else {
                                                worked = false; // Nothing left to do
                                            }
                                        } while (worked && System.currentTimeMillis() - now < budget);
                                        done = false;
                                    } else if (now - loadCycleStartTime >= 1000L) {
                                        loadCycleStarted = false;
                                        done = true;
                                    } else {
                                        done = false;
                                    }
                                } else {
                                    // Remember the new load state
                                    imageMask = stateA;
                                    firstImageFrom = stateB;
                                    lastImageTo = stateC;
                                    // Restart the progress counters if the last cycle was complete
                                    if (pendingLoadsDone) {
                                        loadStats[0] = 0;
                                        loadStats[1] = 0;
                                    }
                                    int loadCount = 0;

                                    // Clear the mark table, then mark the pages needed by every slot
                                    for (int i = 0; i < imageCount; i++) {
                                        imageNeeded[i] = 0;
                                    }
                                    // 70 slots are checked, and every key from getSpriteFrameValue
                                    // must be below imageCount.
                                    for (int i = 0; i < 70; i++) {
                                        if (needsImage(i)) {
                                            int frameCount = getSpriteDataSize(i);
                                            for (int frame = 0; frame < frameCount; frame++) {
                                                int key = getSpriteFrameValue(i, frame);
                                                imageNeeded[key] = 1;
                                            }
                                        }
                                    }

                                    // Free cached images no longer needed and count those still to load
                                    for (int i = 0; i < imageCount; i++) {
                                        if (imageNeeded[i] == 0) {
                                            imageCache[i] = null;
                                        } else if (imageCache[i] == null) {
                                            loadCount++; // Needs loading
                                        }
                                    }

                                    imageIndex = 0;
                                    // imagesDecoded and storySaved are set here, so only
                                    // finishImageLoading and the pending resource loads remain.
                                    imagesDecoded = loadCount == 0;
                                    isInitialized = true;
                                    fontsLoaded = true;
                                    // Accumulate the total items needed for the progress display
                                    loadStats[0] += loadCount;
                                    // Collect anything that may have been freed above
                                    System.gc();
                                    done = false;
                                }

                                if (done) {
                                    // Setting loadSequenceDone under lock lets runLoadSequence
                                    // finish the sequence once this thread's slot is free.
                                    loadSequenceDone = true;
                                    break;
                                }
                            }
                        }
                        break;

                    case 2:
                        // Start-up preloader
                        try {
                            // A short delay before the fonts, outfits and pagers are set up.
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                        fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

                        GameLoader.loadOutfits();
                        // Registers four pagers under ids 0 to 3, and ids 1 and 3 page by
                        // paragraph.
                        GameLoader.addPager(new TextPager(0), 0, 2815110554583126L, 1, 0, 12);
                        GameLoader.addPager(createParagraphPager(), 1, 12104076842172444L, 1, 1, -128);
                        GameLoader.addPager(new TextPager(2), 2, 12104076842172444L, 1, 1, 12);
                        GameLoader.addPager(createParagraphPager(), 3, 15481776561127452L, 1, 1, -128);
                        // Keep the splash up for about three seconds in total
                        int waitRemaining = 3000 - getProgress();
                        if (waitRemaining >= 100) {
                            try {
                                Thread.sleep(waitRemaining);
                            } catch (Exception e) {
                            }
                        }
                        synchronized (lock) {
                            // Item 44 runs under lock like key input, which moves on from the
                            // splash screen.
                            activateItem(44);
                        }
                        break;

                    case 3:
                        // Repaint loop
                        while (!isOtherThread(3)
                                && !shuttingDown) {
                            final long startTime = System.currentTimeMillis();
                            // frameNumber lets onKeyReleased tell whether a frame has passed since
                            // the press.
                            frameNumber++;
                            final long drawStart = System.currentTimeMillis();
                            final int elapsed = (int) (drawStart - startTime);
                            canvas.paintLoading();
                            // Waits at least 10 ms, spinning with yield, then sleeps another 10
                            // ms.
                            int waitMs = max(10, frameTime - elapsed);        // Time until the next frame
                            do {
                                Thread.yield();
                            } while (System.currentTimeMillis() - drawStart < waitMs);
                            try {
                                Thread.sleep(10L);
                            } catch (Exception e) {
                            }
                        }
                        // exitGame runs on this thread once shuttingDown ends the loop.
                        if (shuttingDown) {
                            exitGame();
                        }
                        break;

                    default:
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
        }

        // Release this thread's slot unless it was taken over
        synchronized (threads) {
            // A thread that was replaced leaves the new owner's slot alone.
            if (!isOtherThread(threadIndex)) {
                clearThread(threadIndex);
            }
        }
    }

    // Runs the action with the given id.
    private static final void dispatchAction(int action) {
        // Action ids come from table words: the bytes of table 0 word 0, and bits 8-15 of item
        // words. Unknown ids do nothing.
        switch (action) {
            case 1:
                // This toggles audioMode between 0 and 1. Turning it on while currentIndex is 6
                // also starts track 0.
                if (audioMode == 0) {
                    audioMode = 1;
                    if (currentIndex == 6) {
                        playSound(0);
                    }
                } else {
                    audioMode = 0;
                    stopSound();
                }
                markDirty(false);
                break;

            case 2:
                // Accepting or declining the sound prompt records the choice for resetState and
                // switches audio on or off.
                soundAccepted = true;
                setSoundEnabled(true);
                break;

            case 3:
                soundAccepted = false;
                setSoundEnabled(false);
                break;

            case 4:
                break;

            case 5:
                // Starts the dispatch choice at 0, the current vehicle, when the player is in the
                // world, and at 1 otherwise. The sound depends on atDayStart.
                if (player.active) {
                    vehicleChoice = 0;
                } else {
                    vehicleChoice = 1;
                }
                if (atDayStart) {
                    playSound(2);
                    break;
                }
                playSound(3);
                break;

            case 6: {
                // Bit 8 (left) steps back and bit 2 (right) forward; pressing both applies both.
                int keys = getPressedDirection() | readKeypadDirections(false);
                boolean left = (keys & 8) != 0;
                boolean right = (keys & 2) != 0;
                if (left || right) {
                    // The range is 0..3 with an active player and 1..3 without. From 3, right
                    // wraps to the lowest value, and from the lowest, left wraps to 3.
                    if (right && ++vehicleChoice > 3) {
                        vehicleChoice = player.active ? 0 : 1;
                    }
                    if (left && --vehicleChoice < (player.active ? 0 : 1)) {
                        vehicleChoice = 3;
                    }
                    TextPager textpager;
                    if ((textpager = getStatePanel()) != null) {
                        textpager.setText(buildAlertCountText());
                    }
                    markDirty(true);
                    pressedActions = 0L;
                    clearHeldKeys();
                }
                break;
            }

            case 7:
                // The search begins at the slot after 0 and wraps, so slot 0 is checked last.
                selectedEmergency = findEmergencyOfType(getSelectedUnitType(), 0, 1);
                break;

            case 8: {
                int keys = getPressedDirection() | readKeypadDirections(false);
                boolean left = (keys & 8) != 0;
                boolean right = (keys & 2) != 0;
                // Cycles only when more than one emergency of the type exists, and dirX gives -1
                // for left and +1 for right.
                if (countEmergenciesOfType(getSelectedUnitType()) > 1 && (left || right)) {
                    selectedEmergency = findEmergencyOfType(getSelectedUnitType(), selectedEmergency, dirX(keys));
                    TextPager textpager;
                    if ((textpager = getStatePanel()) != null) {
                        textpager.setText(buildDistanceText());
                    }
                    markDirty(true);
                    pressedActions = 0L;
                    clearHeldKeys();
                }
                break;
            }

            case 9:
                flagP = true;
                break;

            case 10:
                flagP = false;
                break;

            case 11:
                // Resets the map position, rebuilds the backdrop and shows earnings without
                // easing.
                GameLoader.initPosition();
                renderer.buildBackdrop();
                displayedAmount = earnings;
                break;

            case 12:
                Vehicle.resetCar(false);
                break;

            case 13:
                instance.resetState();
                break;

            case 14:
                stopSound();
                saveStep = 0;
                // Like resetState, except that the progress bar starts with one of three steps
                // done.
                loadStats[0] = 3;
                loadStats[1] = 1;
                break;

            case 15: {
                instance.resetState();
                int i = 0;
                int lowest = Integer.MAX_VALUE;
                while (i < 28) {
                    // Widths lie in 6..12, and heights are the sum of two sine magnitudes, at most
                    // 15 + 19 = 34.
                    byte first = (byte) (abs(sinScaled(i * 36, 6)) + 6);
                    byte second = (byte) (abs(sinScaled(i * 45, 15)) + abs(cosScaled(i * 76, 19)));
                    skylineWidths[i] = first;
                    skylineHeights[i] = second;
                    i++;
                    if (second < lowest) {
                        lowest = second;
                    }
                }
                // Subtracting lowest - 1 makes the smallest height 1, so a lowest of 5 subtracts
                // 4. A lowest of 0 instead adds 1 to every nonzero height.
                lowest--;
                for (int j = 0; j < 28; j++) {
                    if (skylineHeights[j] != 0) {
                        skylineHeights[j] -= lowest;
                    }
                }
                break;
            }

            case 16:
                // Loads the images of mask 2, then moves on through item 42.
                if (runLoadSequence(2)) {
                    pendingKey = 42;
                }
                break;

            case 17:
                requestedLoads = 1;
                // requestedLoads stays 1 while the sequence runs. On completion, levelDataPending
                // hands the load to action 18, which performs it once.
                if (runLoadSequence(1)) {
                    requestedLoads = 0;
                    levelDataPending = true;
                    pendingKey = 42;
                }
                break;

            case 18:
                // Keeps the current mask except bit 0x400000, and adds bits 2 and 4.
                if (runLoadSequence(6 | imageMask & ~0x400000)) {
                    if (levelDataPending) {
                        loadLevels();
                        levelDataPending = false;
                    }
                    pendingKey = 42;
                }
                break;

            case 19:
                break;

            case 20:
                // Starting, stopping and resetting storyClock paces the driving and message
                // timers.
                storyClock.start();
                playSound(3);
                break;

            case 21:
                storyClock.stop();
                break;

            case 22:
                storyClock.reset();
                break;

            case 23:
                removeAllSprites();
                break;

            case 24:
                // After resetState the calls go: step 0 bumps progress, step 1 saves and bumps
                // again, and later steps wait until 1000 ms into the screen before queueing item
                // 42.
                if (isSaveStepDue()) {
                    saveSaveData("gamedata");
                } else if (isSaveFinished()) {
                    pendingKey = 42;
                }
                advanceSaveStep();
                break;

            case 25:
                runSaveAllStep();
                break;

            case 26:
                storyMode = true;
                break;

            case 27:
                stopSound();
                break;

            case 28:
                playSound(0);
                break;

            case 29:
                dialogueDay = 7;
                dialogueLine = 0;
                startDialogue();
                playSound(2);
                break;

            case 30:
                dialogueDay = dayIndex;
                dialogueLine = 0;
                if (dayIndex == 0) {
                    displayedAmount = 0;
                } else {
                    displayedAmount = dayResults[dayIndex - 1];
                }
                startDialogue();
                playSound(2);
                break;

            case 31:
                storyClock.tick();
                // Runs the view and map marker update without advancing the race.
                updateRace(false, false);
                break;

            case 32:
                inDialogue = false;
                storyClock.reset();
                if (dialogueDay < 7) {
                    // Only day dialogues restore the earnings display, and the ending (day 7)
                    // leaves it unchanged.
                    displayedAmount = earnings;
                }
                break;

            case 33:
                dialogueLine++;
                // Condition 4 reports when the last line of the day is reached.
                showDialogueLine();
                break;

            case 34:
                exitRequested = false;
                // A story run keeps its scores; otherwise runScore gets the no-score marker
                // that action 65 checks.
                if (!storyMode) {
                    roundScore = 0;
                    runScore = Integer.MIN_VALUE;
                }
                roundPassed = false;
                break;

            case 35:
                fadeIn = false;
                playRoundMusic();
                break;

            case 36:
                fadeIn = false;
                break;

            case 37:
                overlayStartTime = 0;
                messagesEnabled = false;
                storyClock.start();
                // player.state 2 also makes updateRace refresh nearby vehicles every frame.
                player.state = 2;
                pressedActions = 0L;
                clearHeldKeys();
                break;

            case 38:
                storyClock.stop();
                messagesEnabled = true;
                player.state = 0;
                break;

            case 39:
                storyClock.tick();
                updateRace(false, true);
                updateMessages();
                // This waits until no banner is showing (action 37 lets no queued one start) and
                // either player.moveStep is 0 or progress passes 5000. The message timer starts
                // only once, and the text is cleared at that moment.
                if (!(messageStartTime > 0) && (player.moveStep == 0L || getProgress() > 5000)) {
                    if (overlayStartTime == 0) {
                        overlayStartTime = storyClock.elapsed();
                        TextPager textpager;
                        if ((textpager = getStatePanel()) != null) {
                            textpager.setText("");
                        }
                    }
                    if (scaleMessageAlpha(storyClock.elapsed() - overlayStartTime) == 69) {
                        pendingKey = 42;
                    }
                }
                break;

            case 40: {
                int mask = 0x12 | 32 << dayIndex;
                // requestedLoads 2 asks the loader thread for the level setup step.
                requestedLoads = 2;
                if (runLoadSequence(mask | 0xffbfffff)) {
                    requestedLoads = 0;
                    // startMode 0 or 1, or dayStatus 2-4, proceeds to action 49; anything
                    // else goes to action 48.
                    if (startMode == 0 || startMode == 1) {
                        atDayStart = true;
                        pendingKey = 49;
                        break;
                    }
                    if (dayStatus == 2 || dayStatus == 3 || dayStatus == 4) {
                        atDayStart = true;
                        pendingKey = 49;
                        break;
                    }
                    atDayStart = false;
                    pendingKey = 48;
                }
                break;
            }

            case 41: {
                int mask = 0x12 | 32 << dayIndex;
                if (runLoadSequence(mask | 0xffbfffff)) {
                    pendingKey = 42;
                }
                break;
            }

            case 42:
                storyClock.tick();
                // A full race frame: time, input, emergency ageing and the arrival check.
                updateRace(true, true);
                break;

            case 43:
                // Modes read by the loader thread: 1 loads the saved story, 2 continues it, and 0
                // starts a new one.
                startMode = 1;
                break;

            case 44:
                startMode = 2;
                break;

            case 45:
                startMode = 0;
                break;

            case 46:
                // This is an assignment: dayCleared keeps the result for action 49. A clear
                // records earnings for this stage, advances dayIndex and raises maxDay to
                // match.
                if (dayCleared = isDayTargetMet()) {
                    dayResults[dayIndex] = earnings;
                    if (++dayIndex > maxDay) {
                        maxDay = (byte) dayIndex;
                    }
                }
                break;

            case 47:
                storySaved = false;
                challengeUnlocked = true;
                break;

            case 48:
                playSound(7);
                break;

            case 49:
                // A cleared stage sets dayStatus 2 and an uncleared one 3; action 40 proceeds on
                // either.
                if (dayCleared) {
                    dayStatus = 2;
                    break;
                }
                dayStatus = 3;
                break;

            case 50:
                dayStatus = 1;
                break;

            case 51: {
                atDayStart = false;
                boolean reload;
                int level;
                // vehicleChoice 0 keeps the player's current layer and position. Otherwise the
                // level for type vehicleChoice - 1 is started and the grid rebuilt.
                if (vehicleChoice == 0) {
                    reload = false;
                    level = player.layer;
                } else {
                    reload = true;
                    level = vehicleChoice - 1;
                }
                // A player not in the world forces a fresh start even with choice 0.
                if (!player.active || reload) {
                    GameLoader.startLevelAt(level);
                    reload = true;
                }
                GameLoader.initPosition();
                // The grid is rebuilt only on a reload, or when the selected emergency or its map point
                // differs from targetEmergency, targetMapX or targetMapY.
                if (reload || targetEmergency != selectedEmergency
                        || mapPointX[getSelectedUnitType()][emergencyPoints[selectedEmergency]] != targetMapX
                        || mapPointY[getSelectedUnitType()][emergencyPoints[selectedEmergency]] != targetMapY) {
                    setTarget(selectedEmergency, mapPointX[getSelectedUnitType()][emergencyPoints[selectedEmergency]],
                            mapPointY[getSelectedUnitType()][emergencyPoints[selectedEmergency]]);
                    GameLoader.startLevel(mapX, mapY);
                }
                displayedAmount = earnings;
                break;
            }

            case 52:
                flagN = true;
                break;

            case 53:
                flagN = false;
                GameLoader.initPosition();
                renderer.buildBackdrop();
                roundScore = 0;
                break;

            case 54:
                setPendingKey(0);
                break;

            case 55:
                playSound(1);
                break;

            case 56:
                drawnListCursor = -1;
                assistedDriving = !assistedDriving;
                break;

            case 57:
                assistedDriving = true;
                break;

            case 63:
                // Resets saved progress but keeps audioMode, clears the story and runs one save
                // step.
                resetState(false);
                resetStory();
                runSaveAllStep();
                break;

            case 64:
                currentGame = challengeCursor;
                break;

            case 65: {
                resultFlags = 0;
                // A tie with the best score still sets flag 2.
                if (runScore != Integer.MIN_VALUE && runScore >= bestScores[currentGame]) {
                    bestScores[currentGame] = runScore;
                    resultFlags |= 2;
                }
                // Flag 1 means the game is cleared for the first time. Flag 4 means this clear
                // completes all six, which can happen only once because allGamesCleared stays set.
                // Flag 8 means the game was already cleared.
                if (roundPassed) {
                    if (!gamesCleared[currentGame]) {
                        gamesCleared[currentGame] = true;
                        boolean allDone;
                        if (!allGamesCleared) {
                            allDone = true;
                            for (int i = 0; i < 6; i++) {
                                if (!gamesCleared[i]) {
                                    allDone = false;
                                    break;
                                }
                            }
                        } else {
                            allDone = false;
                        }
                        if (allDone) {
                            for (int i = 0; i < 6; i++) {
                                gamesCleared[i] = true;
                            }
                            allGamesCleared = true;
                            resultFlags |= 4;
                            break;
                        }
                        resultFlags |= 1;
                        break;
                    }
                    resultFlags |= 8;
                }
                break;
            }

            case 66:
                sceneVariant = 6;
                storyMode = false;
                break;

            case 67:
                roundClock.tick();
                break;

            case 68:
                // Outside story mode, ten passed rounds finish the run.
                if (!storyMode && roundIndex >= 10) {
                    roundPassed = true;
                    pendingKey = 50;
                    break;
                }
                roundClock.tick();
                // The countdown shows texts 144-146 (注意, 准备, 开始!) a second each, or one
                // 3000 ms level overlay in challenge mode.
                if (getProgress() > 2900) {
                    roundStartTick = roundTick;
                    pendingKey = 54;
                }
                break;

            case 69:
                setupStage();
                break;

            case 70:
                stopSound();
                break;

            case 71:
                resetClock();
                fadeIn = true;
                stopSound();
                break;

            case 72:
                exitRequested = false;
                break;

            case 73:
                exitRequested = true;
                pressedActions = 0L;
                clearHeldKeys();
                break;

            case 74:
                roundPassed = false;
                roundScore = 0;
                runScore = 0;
                roundTick = 0;
                timeLeft = 0;
                if (!storyMode) {
                    roundIndex = 0;
                    roundLength = challengeRoundLength();
                }
                if (storyMode) {
                    Vehicle.detachAllButPlayer();
                }
                removeAllSprites();
                bottomInset = 0;
                displayedAmount = Integer.MAX_VALUE;
                if (backGraphics != null) {
                    backGraphics.setClip(0, 0, 198, 234);
                }
                GameLoader.initPosition();
                removeAllSprites();
                if (!storyMode) {
                    roundIndex = 0;
                }
                switch (currentGame) {
                    case 0:
                        renderer.drawBoard();
                        lastLane = -1;
                        spawnedCount = 0;
                        activeCount = 0;
                        checkpointY = 0;
                        checkpointLane = -1;
                        checkpointReverse = false;
                        lastSpawnTick = 0;
                        escortMarker = Unit.createMarker(instance);
                        spawnWaves();
                        break;

                    case 1: {
                        int cell = cellGrid.length;
                        while (--cell >= 0) {
                            cellGrid[cell] = 0;
                        }
                        cursorPosition = 1032072051572736L;
                        sprayPosition = 1032072051572736L;
                        fireCount = 0;
                        renderer.drawSideBars();
                        break;
                    }

                    case 2:
                        renderer.drawMainScreen();
                        heartCursor = Unit.createCursor(instance);
                        break;

                    case 3: {
                        int cell = cellGrid.length;
                        while (--cell >= 0) {
                            cellGrid[cell] = 0;
                        }
                        backGraphics.setColor(13493499);
                        backGraphics.fillRect(0, 0, 198, 234);
                        int hillOffset = readBits(4);
                        backGraphics.setColor(12303274);
                        renderer.drawSkyline(backGraphics, 0, 170, hillOffset + 6);
                        backGraphics.setColor(8947831);
                        renderer.drawSkyline(backGraphics, 0, 170, hillOffset);
                        renderer.drawSideGradient(backGraphics, 153);
                        renderer.drawBoardFrame(backGraphics);
                        break;
                    }

                    case 4:
                        leftWave = new short[Renderer.waveLength = (max(204, 176) + 1 - 28) / 4];
                        rightWave = new short[Renderer.waveLength];
                        waveHead = 0;
                        puffScroll = 0;
                        lastCatchTick = 0;
                        leftWavePhase = 0;
                        rightWavePhase = 45;
                        leftWaveFrom = 2048;
                        leftWaveTo = 2816;
                        rightWaveFrom = 2048;
                        rightWaveTo = 2816;
                        renderer.drawMainScreen();
                        // Each wave blends towards a new random height every 90 degrees of phase.
                        for (int i = 0; i < Renderer.waveLength; i++) {
                            if ((leftWavePhase -= 30) < 0) {
                                leftWavePhase = 90;
                                leftWaveFrom = leftWaveTo;
                                leftWaveTo = readBits(7) % 5 + 7 << 8;
                            }
                            if ((rightWavePhase -= 30) < 0) {
                                rightWavePhase = 90;
                                rightWaveFrom = rightWaveTo;
                                rightWaveTo = readBits(7) % 5 + 7 << 8;
                            }
                            leftWave[i] = (short) (leftWaveFrom + ((leftWaveTo - leftWaveFrom) * cosScaled(leftWavePhase, 255) >> 8));
                            rightWave[i] = (short) (rightWaveFrom + ((rightWaveTo - rightWaveFrom) * cosScaled(rightWavePhase, 255) >> 8));
                        }
                        catcherLane = 3;
                        break;

                    case 5:
                        renderer.drawField(backGraphics);
                        wheelchairUnit = Unit.createPlayer(instance);
                        break;

                    default:
                        break;
                }
                // roundState 1 marks a round as set up. Action 75 resets it to 0, action 80 sets 2
                // and action 82 sets 4.
                roundState = 1;
                setupStage();
                break;

            case 75:
                GameLoader.initPool();
                removeAllSprites();
                if (storyMode) {
                    bottomInset = getMessageOffset();
                    player.setScreenPosition(0, 0);
                    viewLead = 0L;
                    viewLead = divFixed(addFixed(player.moveStep, viewLead), 2);
                    setViewCenter(addFixed(player.position, mulFixed(viewLead, 3)));
                    updateView();
                }
                displayedAmount = Integer.MAX_VALUE;
                if (backGraphics != null) {
                    backGraphics.setClip(0, 0, 198, 234);
                }
                displayedAmount = earnings;
                if (storyMode) {
                    int selection = removeEmergency(arrivedEmergency, roundPassed, false);
                    if (!roundPassed) {
                        roundScore = selection;
                    }
                    displayedAmount = earnings;
                }
                if (currentGame == 4) {
                    leftWave = null;
                    rightWave = null;
                }
                switch (currentGame) {
                    case 0:
                        escortMarker = null;
                        break;

                    case 2:
                        heartCursor = null;
                        break;

                    case 5:
                        wheelchairUnit = null;
                        break;

                    default:
                        break;
                }
                roundState = 0;
                for (int i = 0; i < 10; i++) {
                    drifterActive[i] = 0;
                }
                break;

            case 76:
                playSound(8);
                break;

            case 77:
                playRoundMusic();
                break;

            case 78:
                instance.resetState();
                roundTheme = randomBelow(3);
                break;

            case 79: {
                // The mask sets bits 13 + currentGame and 19 + roundTheme. Games 0-5 use bits 13-18,
                // so they never overlap the row bits.
                int mask = 0x1002 | 8192 << currentGame | 524288 << roundTheme;
                if (runLoadSequence(mask | 0xffbfffff)) {
                    pendingKey = 42;
                }
                break;
            }

            case 80:
                roundClock.start();
                roundState = 2;
                break;

            case 81:
                resetClock();
                break;

            case 82:
                roundClock.reset();
                roundState = 4;
                break;

            case 83:
                roundTick++;
                roundClock.tick();
                // timeLeft is roundStartTick + roundLength - roundTick. The round ends on the first
                // run where it goes negative.
                if ((timeLeft = roundStartTick + roundLength - roundTick) < 0) {
                    runScore += roundScore;
                    // In story mode every round counts as passed and goes to action 50 without
                    // advancing roundIndex. Otherwise a pass moves on to the next round through
                    // action 52.
                    roundPassed = storyMode || roundScore >= requiredScore;
                    if (!storyMode && roundPassed) {
                        roundIndex++;
                        if (!storyMode) {
                            roundLength = challengeRoundLength();
                        }
                        pendingKey = 52;
                        break;
                    }
                    pendingKey = 50;
                    break;
                }
                updateSprites();
                switch (currentGame) {
                    case 0:
                        if (getTableValue(15, roundIndex, 1) > spawnedCount) {
                            if (lastSpawnTick + 10 <= roundTick && readBits(7) < 20) {
                                int lane;
                                // Pick a random lane, allowing the same lane at most twice in a row.
                                while ((lane = RandomSource.nextInt() & 3) == lastLane && laneRepeats >= 1) {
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
                                // laneDirections (1 means from the bottom, -1 from the top). Later
                                // spawns in that lane reuse it.
                                if (laneDirections[lane] == 0) {
                                    if (readBits(1) == 0) {
                                        laneDirections[lane] = 1;
                                        fromBottom = true;
                                    } else {
                                        laneDirections[lane] = -1;
                                        fromBottom = false;
                                    }
                                } else if (laneDirections[lane] == 1) {
                                    fromBottom = true;
                                } else {
                                    fromBottom = false;
                                }
                                if (fromBottom) {
                                    velocity = packLong(0, -speed);
                                    startY = toFixedPoint(204) + toFixedPoint(17);
                                }
                                long position = packLong(toFixedPoint(lane * 31 + 25 + 15) + worldOriginX, startY + worldOriginY);
                                spawnedCount++;
                                Unit.spawnChild(instance, position, velocity, lane);
                                lastSpawnTick = roundTick;
                            }
                        }
                        if (5 > activeCount) {
                            spawnWaves();
                        }
                        break;

                    case 1: {
                        // The constant is split per half: (int)(2730L >> 32) is 0 and (int)2730L
                        // is 2730, so this subtracts (0, 2730) from cursorPosition and leaves x
                        // unchanged.
                        cursorPosition = subFixed(cursorPosition, packLong(clamp((int) (2730L >> 32), 0, toFixedPoint(176)),
                                clamp((int) 2730L, 0, toFixedPoint(204))));
                        cursorPosition = packLong(clamp((int) (cursorPosition >> 32), 0, toFixedPoint(176)),
                                clamp((int) cursorPosition, 0, toFixedPoint(204)));
                        int keys = readKeypadDirections(false) | getPressedDirection();
                        if (keys != 0) {
                            cursorPosition = addFixed(addFixed(cursorPosition, dirX(keys) * 93823560581120L), dirY(keys) * 21845L);
                        }
                        // sprayPosition follows cursorPosition by a fifteenth of the distance each tick.
                        long step = divFixed(packLong((int) (sprayPosition >> 32) - (int) (cursorPosition >> 32),
                                (int) sprayPosition - (int) cursorPosition), 15);
                        long moved = subFixed(sprayPosition, step);
                        sprayPosition = packLong(clamp((int) (moved >> 32), 0, toFixedPoint(176)),
                                clamp((int) moved, 0, toFixedPoint(204)));
                        int cell = cellGrid.length;
                        while (--cell >= 0) {
                            int value;
                            if ((value = cellGrid[cell]) != 0) {
                                int mode = value >> 24;
                                int link = value >> 16 & 0xff;
                                int age = value & 0xffff;
                                if (mode == 1) {
                                    // Mode 1 becomes mode 2 at age 58 and mode 2 returns to 1 at
                                    // age 88. A mode 1 cell reaching 292 costs points, and the
                                    // continue skips the write-back below, leaving the entry to
                                    // removeFire.
                                    if (++age == 58) {
                                        mode = 2;
                                    } else if (age == 292) {
                                        removeFire(cell);
                                        int x = 28 + 31 * (cell & 3) + 2;
                                        int y = 44 + 52 * (cell >> 2);
                                        x += 11;
                                        addScore(packLong(toFixedPoint(x) + worldOriginX, toFixedPoint(y) + worldOriginY), -getTableValue(9, 1, 3));
                                        continue;
                                    }
                                }
                                if (mode == 2 && ++age == 88) {
                                    mode = 1;
                                }
                                if (age > 128) {
                                    int target;
                                    if ((target = cellGrid[cell] >> 16 & 0xff) == 0) {
                                        int column;
                                        int row;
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
                                        cellGrid[target] = 16777233;
                                        fireCount++;
                                    }
                                    link = target;
                                }
                                cellGrid[cell] = mode << 24 | link << 16 | age;
                            }
                        }
                        int previousSoak = victimSoak;
                        instance.sprayCell(fromFixedPoint((int) (sprayPosition >> 32)) + 4, fromFixedPoint((int) sprayPosition) - 1, 135);
                        instance.sprayCell(fromFixedPoint((int) (sprayPosition >> 32)) + 4, fromFixedPoint((int) sprayPosition) + 8, 45);
                        instance.sprayCell(fromFixedPoint((int) (sprayPosition >> 32)), fromFixedPoint((int) sprayPosition) - 1, 225);
                        instance.sprayCell(fromFixedPoint((int) (sprayPosition >> 32)), fromFixedPoint((int) sprayPosition) + 8, 315);
                        // The penalty fires only on the run where victimSoak drops from -40 or
                        // above to below -40 while the target cell is empty. victimSoak is then
                        // pinned at -50 and climbs back by one per run.
                        if (previousSoak >= -40 && victimSoak < -40 && cellGrid[victimWindow] == 0) {
                            victimSoak = -50;
                            addScore(packLong((int) (sprayPosition >> 32) + worldOriginX, (int) sprayPosition + worldOriginY), -getTableValue(9, 1, 2));
                        }
                        if (victimState == 1 && victimWindow != -1 && (cellGrid[victimWindow] & 0xffff) > 58 && victimState == 1) {
                            victimState = 2;
                            victimStateTick = roundTick;
                            int x = 28 + 31 * (victimWindow & 3) + 2;
                            int y = 44 + 52 * (victimWindow >> 2);
                            addScore(packLong(toFixedPoint(x + 11) + worldOriginX, toFixedPoint(y) + worldOriginY), -getTableValue(9, 1, 2));
                        }
                        if (extraFires < getTableValue(11, roundIndex, 1)) {
                            int newCell = readBits(7);
                            if (fireCount == 0) {
                                // While fireCount is 0, a nonnegative roll is cut to 0-9, the
                                // range the placement test below accepts.
                                newCell %= 10;
                            }
                            if (newCell < 10 && victimWindow != newCell && cellGrid[newCell] == 0) {
                                cellGrid[newCell] = 33554490;
                                extraFires++;
                                fireCount++;
                            }
                        } else if (roundTick - victimStateTick >= 12 && fireCount == 0 && (victimState == 3 || victimState == 2)) {
                            GameLoader.resetGame();
                        }
                        if (victimSoak < 0) {
                            victimSoak++;
                            break;
                        }
                        if (victimSoak < -50) {
                            victimSoak = -50;
                        }
                        break;
                    }

                    case 2: {
                        // patientSpawnDelay is restored to 20 after every run, so a change to it lasts
                        // for one spawn check. With patientCount at 0 the delay is dropped
                        // entirely.
                        int delay = instance.patientSpawnDelay;
                        if (patientCount == 0) {
                            delay = 0;
                        }
                        // At most one unit spawns per run, and only while patientCount is under
                        // maxPatients. lastPatientTick moves even when spawnAtCell returns null, so
                        // a failed spawn waits a full delay.
                        if (roundTick > lastPatientTick + delay && patientCount < maxPatients) {
                            long position = addFixed(patientSpawnPoint, packLong(worldOriginX, worldOriginY));
                            Unit unit = Unit.spawnAtCell(instance, position, readBits(14) % 100 < slowFusePercent, patientFuse);
                            lastPatientTick = roundTick;
                            if (unit != null) {
                                patientCount++;
                            }
                        }
                        instance.patientSpawnDelay = 20;
                        if (readBits(7) < (roundTick < 20 ? 30 : 4)) {
                            int row = readBits(6) % 3;
                            int y = row * 41 + 27;
                            long lanePosition = packLong(toFixedPoint(35), toFixedPoint(y));
                            int kind = readBits(2);
                            // Kind 3 is folded into kind 0, so the image frame is 3 for kinds 0 and
                            // 3, 2 for kind 1 and 1 for kind 2.
                            if (kind == 3) {
                                kind = 0;
                            }
                            long laneVelocity = packLong(toFixedPoint(2 + randomBelow(2)), 0);
                            int frame = 3 - kind;
                            int freeLane = -1;
                            for (int i = 0; i < 10; i++) {
                                if (drifterActive[i] == 0) {
                                    freeLane = i;
                                    break;
                                }
                            }
                            if (freeLane != -1) {
                                drifterActive[freeLane] = 1;
                                drifterPositions[freeLane] = lanePosition;
                                drifterVelocities[freeLane] = laneVelocity;
                                drifterFrames[freeLane] = frame;
                            }
                        }
                        break;
                    }

                    case 3: {
                        // Adding the common multiple leaves each remainder test unchanged.
                        // spawnFigure(n) fires whenever roundTick - 2 is a multiple of its period, so
                        // spawnPeriodA 3 fires on ticks 2, 5, 8.
                        int step = roundTick + lcm(lcm(spawnPeriodA, spawnPeriodB), spawnPeriodC) - 2;
                        if (step % spawnPeriodA == 0) {
                            spawnFigure(1);
                        }
                        if (step % spawnPeriodB == 0) {
                            spawnFigure(2);
                        }
                        if (step % spawnPeriodC == 0) {
                            spawnFigure(3);
                        }
                        shakeTimer--;
                        // Cell layout: bits 0-3 kind and flags, bits 4-11 age.
                        for (int cell = 0; cell < cellGrid.length; cell++) {
                            if ((cellGrid[cell] & 0xf) != 0) {
                                int age = (cellGrid[cell] & 0xff0) >> 4;
                                age++;
                                if ((cellGrid[cell] & 0xf) == 2 && age == expireAge) {
                                    int column = cell & 3;
                                    int row = cell >> 2;
                                    int x = 28 + column * 31 + 2;
                                    int y = 44 + row * 52;
                                    x += 11;
                                    offsetX += readBits(11) - 1024;
                                    offsetY += readBits(11) - 1024;
                                    addScore(packLong(worldOriginX + toFixedPoint(88 - (88 - crosshairX >> 2)), worldOriginY + toFixedPoint(177)),
                                            -getTableValue(9, 4, 3));
                                    PooledActor.spawn(42, 0, 0L, packLong(worldOriginX + toFixedPoint(x), worldOriginY + toFixedPoint(y + 14 + 9)),
                                            0, randomBelow(360));
                                    shakeTimer = 7;
                                }
                                if (age > ((cellGrid[cell] & 0xf) == 2 ? 46 : 30)) {
                                    cellGrid[cell] = 0;
                                    figureCount--;
                                } else {
                                    cellGrid[cell] = cellGrid[cell] & ~0xff0 | age << 4;
                                }
                                if ((cellGrid[cell] & 8) != 0 && (cellGrid[cell] & 7) != 3 && age == 15) {
                                    int column = cell & 3;
                                    int row = cell >> 2;
                                    int x = 28 + column * 31 + 2;
                                    int y = 44 + row * 52;
                                    x += 11;
                                    y += 16;
                                    PooledActor.spawnScorePopup(worldOriginX + toFixedPoint(x), worldOriginY + toFixedPoint(y),
                                            getTableValue(9, 4, (cellGrid[cell] & 7) == 4 ? 1 : 0) * 5);
                                }
                            }
                        }
                        if (isFirePressed()) {
                            int aimX = crosshairX;
                            int aimY = crosshairY;
                            offsetY -= 250;
                            if ((recoil += 2) > 5) {
                                recoil = 5;
                            }
                            int hitCell = windowAt(aimX, aimY);
                            boolean missed = true;
                            int cellValue;
                            if (hitCell != -1 && (cellValue = cellGrid[hitCell]) != 0 && getFigureTop(hitCell) < aimY - 2) {
                                missed = false;
                                if ((cellValue & 8) == 0) {
                                    int column = hitCell & 3;
                                    int row = hitCell >> 2;
                                    int x = 28 + column * 31 + 2;
                                    int y = 44 + row * 52;
                                    x += 11;
                                    int newAge;
                                    if ((cellValue & 7) != 1 && (cellValue & 7) != 2) {
                                        newAge = 15;
                                        addScore(packLong(worldOriginX + toFixedPoint(x), worldOriginY + toFixedPoint(y)), -getTableValue(9, 4, 2));
                                    } else {
                                        newAge = 2;
                                        roundScore += getTableValue(9, 4,
                                                (cellValue & 7) == 2 && (cellGrid[hitCell] & 0xff0) >> 4 > 32 ? 1 : 0) * 5;
                                    }
                                    if ((cellValue & 7) == 2 && (cellGrid[hitCell] & 0xff0) >> 4 > 32) {
                                        cellGrid[hitCell] = cellGrid[hitCell] & ~0xfff | newAge << 4 | 4 | 8;
                                    } else {
                                        cellGrid[hitCell] = cellGrid[hitCell] & ~0xff0 | newAge << 4 | 8;
                                    }
                                }
                            }
                            if (missed) {
                                if (hitCell == -1) {
                                    if (aimX > 11 && aimX < 165) {
                                        backGraphics.setColor(8406609);
                                        backGraphics.fillRect(aimX - 1, aimY - 1, 2, 2);
                                        backGraphics.setColor(13421772);
                                        backGraphics.drawLine(aimX, aimY, aimX, aimY);
                                        PooledActor.spawnSparks(packLong(worldOriginX + toFixedPoint(aimX), worldOriginY + toFixedPoint(aimY)), 13421772);
                                        PooledActor.spawnSparks(packLong(worldOriginX + toFixedPoint(aimX), worldOriginY + toFixedPoint(aimY)), 8406609);
                                    }
                                } else {
                                    backGraphics.setColor(0);
                                    backGraphics.drawLine(aimX - 1, aimY - 1, aimX - 1, aimY - 1);
                                    backGraphics.setColor(10066329);
                                    backGraphics.drawLine(aimX, aimY, aimX, aimY);
                                    PooledActor.spawnSparks(packLong(worldOriginX + toFixedPoint(aimX), worldOriginY + toFixedPoint(aimY)), 13421772);
                                }
                            }
                        } else if (recoil > 0) {
                            recoil--;
                        }
                        int keys = readKeypadDirections(false) | getPressedDirection();
                        pressedActions = 0L;
                        clearHeldKeys();
                        if (keys != 0) {
                            aimColumn = clamp(aimColumn + dirX(keys), 0, 3);
                            aimRow = clamp(aimRow + dirY(keys), 0, 2);
                        }
                        break;
                    }

                    case 4: {
                        int keys = readKeypadDirections(false) | getPressedDirection();
                        pressedActions = 0L;
                        clearHeldKeys();
                        if (keys != 0) {
                            if ((keys & 8) != 0) {
                                // catcherLane stays within 0-4; up moves it toward 0.
                                if (--catcherLane < 0) {
                                    catcherLane = 0;
                                }
                            } else if ((keys & 2) != 0 && ++catcherLane > 4) {
                                catcherLane = 4;
                            }
                        }
                        // A new jumper spawns on ticks 1, 1 + jumperInterval, and so on.
                        if ((roundTick - 1) % jumperInterval == 0) {
                            spawnJumper(0);
                        }
                        for (int i = 0; i < 4; i++) {
                            if (cellGrid[i] != 0) {
                                cellGrid[i] = cellGrid[i] & ~0xffff | (cellGrid[i] & 0xffff) + 1;
                            }
                        }
                        break;
                    }

                    case 5:
                        // This uses the same lane rule as game 0. The & 3 keeps lanes within 0-3
                        // whatever the sign of RandomSource.nextInt().
                        if (roundTick % getTableValue(12, roundIndex, 1) == 0) {
                            int lane;
                            while ((lane = RandomSource.nextInt() & 3) == lastLane && laneRepeats >= 1) {
                            }
                            if (lane == lastLane) {
                                laneRepeats++;
                            } else {
                                lastLane = lane;
                                laneRepeats = 0;
                            }
                            long velocity = packLong(0, 8106);
                            int startY = -toFixedPoint(17);
                            if ((lane & 1) == 0) {
                                velocity = packLong(0, -8106);
                                startY = toFixedPoint(204) + toFixedPoint(17);
                            }
                            long position = packLong(toFixedPoint(lane * 31 + 25 + 15) + worldOriginX, startY + worldOriginY);
                            Unit.spawnChild(instance, position, velocity, lane);
                            lastSpawnTick = roundTick;
                        }
                        if ((roundTick - 30) % 80 == 0) {
                            Unit.createMine(instance);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 84:
                pressedActions = 0L;
                clearHeldKeys();
                if (timeLeft < roundLength) {
                    timeLeft += max((roundLength - timeLeft) / 6, 1);
                }
                if (getProgress() > 2900) {
                    roundStartTick = roundTick;
                    pendingKey = 51;
                }
                break;

            case 85:
                if (timeLeft < roundLength) {
                    timeLeft += max((roundLength - timeLeft) / 4, 1);
                }
                if (getProgress() > 2900) {
                    roundStartTick = roundTick;
                    pendingKey = 53;
                }
                break;

            default:
                break;
        }
    }

    private static final boolean runOpcode(int opcode) {
        switch (opcode) {
            case 0x00:
                return false;
            case -1:
                exitGame();
                break;
            case -2:
                activateItem(itemIds[listChoices[currentIndex]]);
                break;
            case -3:
                return true;
            case -4:
                changeState(returnStates[currentIndex], true);
                break;
            default:
                // Scripted opcode: run the first branch whose condition holds.
                if (opcode >= 75) {
                    // Scripted opcodes start at 75. Row opcode-75 of table 2 gives the first row of
                    // table 3, and each table-3 word packs a condition in bits 0-7, an action in
                    // bits 8-15 and a follow-up opcode in bits 16-31. For example, 0x004B0312
                    // tests condition 18, queues action 3, then runs opcode 75. The scan has no
                    // upper bound, so every chain must end with a row whose condition holds, such
                    // as 0 or 18.
                    for (int i = getTableValue(2, opcode - 75, 0); ; i++) {
                        int packed = getTableValue(3, i, 0);
                        if (checkCondition(packed & 0xFF)) {
                            dispatchAction((packed >> 8) & 0xFF);
                            runOpcode(packed >>> 16);
                            return true;
                        }
                    }
                } else {
                    changeState(opcode, false);
                }
                break;
        }
        return true;
    }

    private static final void exitGame() {
        currentIndex = 0;
        clearSlots();
        saveSaveData("gamedata");
        if (openPortalOnExit) {
            System.out.println("need connection");
            try {
                ((MIDlet) currentEntry).platformRequest("http://portal.example/gamecms/go/jpgd");
            } catch (Exception e) {
            }
        }

        currentEntry.destroyApp(true);
        ((MIDlet) currentEntry).notifyDestroyed();
    }

    private static final boolean checkCondition(int condition) {
        boolean result = true;

        switch (condition & 0x7F) {
            case 1:
                result = flagN;
                break;
            case 2:
                result = flagP;
                break;
            case 3:
                result = countEmergenciesOfType(getSelectedUnitType()) > 0;
                break;
            case 4: {
                int start = firstDialogueText(dialogueDay);
                int end = firstDialogueText(dialogueDay + 1);
                // True when the cursor is on the last entry of its range. With start 10 and end
                // 14, dialogueLine must be 3.
                result = dialogueLine == end - start - 1;
                break;
            }
            case 5:
                result = isRoundActive();
                break;
            case 6:
                result = fadeIn;
                break;
            case 7:
                result = dayIndex >= 7;
                break;
            case 8:
                result = storySaved;
                break;
            case 9:
                result = dayCleared;
                break;
            case 10:
                result = dayStatus == 2 || dayStatus == 1 || dayStatus == 4;
                break;
            case 11:
                result = assistedDriving;
                break;
            case 12:
                result = false;
                break;
            case 13:
                result = resultFlags != 0;
                break;
            case 14:
                result = challengeUnlocked;
                break;
            case 15:
                result = storyMode;
                break;
            case 16:
                result = allGamesCleared;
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
        return condition > 127 ? !result : result;
    }

    static final void advanceTimer() {
        rootClock.tick();
    }

    static final void updateLevel() {
        // Fires on every update while stateTime has reached stateDeadline.
        if (stateTime >= stateDeadline) {
            activateItem(38);
        }
        // Table 0, word 0: the low byte is the per-frame action and the top byte runs once after
        // the level starts. Word 1, bits 8-15, is the music track, where 255 means none.
        int entry = getTableValue(0, currentIndex, 0);
        dispatchAction(entry & 0xFF);
        if (stateDrawn) {
            if (!onceActionDone) {
                onceActionDone = true;
                dispatchAction(entry >>> 24);
            }
            if (!musicStarted) {
                musicStarted = true;
                int track = getTableValue(0, currentIndex, 1) >> 8 & 0xFF;
                if (track != 255) {
                    playSound(track);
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
            int selection = activePanel.getKey();
            if (panelSelection != selection) {
                unequipItem(slots[0]);
                unequipItem(slots[5]);
                if (selection != -128) {
                    panelSelection = selection;
                    equipItem(selection);
                } else {
                    panelSelection = -128;
                    refreshSlots();
                }
                markDirty(true);
            }
        }
    }

    static final void refreshSlots() {
        if (!changingState) {
            int bit = 0;
            long mask = stateItemMasks[currentIndex];
            boolean changed;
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
        int key = currentIndex | bit << 16;
        int rows = dbTables[4].length / dbTableColumns[4];
        int found = -1;
        for (int row = 0; row < rows; row++) {
            if (getTableValue(4, row, 0) == key) {
                found = row;
                break;
            }
        }
        if (found == -1) {
            return 0;
        }
        return getTableValue(4, found, 1);
    }

    private static final void rebuildSlots() {
        int bit = 0;
        for (long mask = stateItemMasks[currentIndex]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L && checkCondition(getSlotCondition(bit) & 0xFF)) {
                equipItem(bit);
            }
            // Moves item 35, when it has just been appended as the last entry, to list position 2.
            if (bit == 35 && itemCount > 0 && itemIds[itemCount - 1] == bit) {
                for (int i = itemCount; i > 1; i--) {
                    itemIds[i] = itemIds[i - 1];
                }
                itemIds[2] = bit;
            }
            bit++;
        }
        int choice = listChoices[currentIndex];
        if (choice > 0 && choice > itemCount - 1) {
            listChoices[currentIndex] = itemCount - 1;
        }
        panelSelection = -128;
        syncPanelSelection();
    }

    private static void equipItem(int item) {
        int slot = getTableValue(1, item, 0);
        // Slot type 2 is the variable list in itemIds. Other types hold a single item in
        // slots[type].
        if (slot == 2) {
            itemIds[itemCount++] = item;
            return;
        }
        slots[slot] = item;
    }

    private static void unequipItem(int item) {
        if (item == -128) {
            return;
        }
        int slot = getTableValue(1, item, 0);
        if (slot == 2) {
            for (int i = 0; i < itemCount; i++) {
                if (itemIds[i] == item) {
                    System.arraycopy(itemIds, i + 1, itemIds, i, itemIds.length - (i + 1));
                    itemCount--;
                    return;
                }
            }
            return;
        }
        slots[slot] = -128;
    }

    // For list items (slot type 2) this is true when the item is in the list.
    private static final boolean isEquipped(int item) {
        int slot = getTableValue(1, item, 0);
        if (slot == 2) {
            boolean found = false;
            for (int i = 0; i < itemCount; i++) {
                if (itemIds[i] == item) {
                    found = true;
                    break;
                }
            }
            return found;
        }
        return slots[slot] == item;
    }

    static final void clearSlots() {
        itemCount = 0;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -128;
        }
    }

    static final int toFixedPoint(int pixels) {
        return pixels * 49152 / 18;
    }

    static final int fromFixedPoint(int units) {
        return units * 18 / 49152;
    }

    static final Actor firstActor() {
        return firstSprite;
    }

    private static void updateSprites() {
        inMenu = false;
        Actor sprite = firstSprite;
        while (sprite != null) {
            Actor next = sprite.findActiveNext();
            sprite.update();
            if (sprite.active) {
                sprite.reset();
            }
            sprite = next;
        }
    }

    static final void removeAllSprites() {
        while (firstSprite != null) {
            firstSprite.removeFromWorld();
        }
    }

    static final void addSprite(Actor sprite) {
        // At 31 sprites, the first expendable sprite is removed to free a slot. If none is
        // expendable, the new sprite is not added.
        if (spriteSlotCount >= 31) {
            Actor cursor = firstSprite;
            while (cursor != null) {
                Actor next = cursor.findActiveNext();
                if (cursor.isExpendable()) {
                    cursor.removeFromWorld();
                    break;
                }
                cursor = next;
            }
        }
        boolean added = false;
        if (spriteSlotCount < 31) {
            // Searches round-robin from the last used slot, wrapping at 31. The spriteSlotCount < 31
            // check guarantees a free slot exists.
            while (spriteSlots[nextSpriteSlot] != null) {
                nextSpriteSlot++;
                if (nextSpriteSlot == 31) {
                    nextSpriteSlot = 0;
                }
            }
            spriteSlots[nextSpriteSlot] = sprite;
            sprite.cellX = (byte) (-(nextSpriteSlot + 1));
            spriteSlotCount++;
            updateSpriteCell(sprite);
            added = true;
        }
        if (added) {
            linkSprite(sprite, null, firstSprite);
            sprite.active = true;
            Actor.instanceCount++;
        }
    }

    static final void removeSprite(Actor sprite) {
        placeSprite(sprite, sprite.getScreenX(), sprite.getScreenY());
        spriteSlots[-(sprite.cellX + 1)] = null;
        spriteSlotCount--;
        unlinkSprite(sprite);
        sprite.active = false;
        sprite.prev = null;
        sprite.next = null;
        Actor.instanceCount--;
    }

    static final void linkSprite(Actor sprite, Actor prev, Actor next) {
        int priority = sprite.getPriority();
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
            firstSprite = sprite;
        }
    }

    static final void unlinkSprite(Actor sprite) {
        if (sprite == firstSprite) {
            firstSprite = sprite.findActiveNext();
        }
        Actor.link(sprite.findActivePrev(), sprite.findActiveNext());
    }

    static final Actor spriteAt(byte index) {
        return spriteSlots[-(index + 1)];
    }

    static final void moveSprite(Actor sprite, long oldPos) {
        int newCellX = sprite.getScreenX();
        int newCellY = sprite.getScreenY();
        int oldCellX = pixelToCell((int) (oldPos >> 32));
        int oldCellY = pixelToCell((int) oldPos);
        if (newCellX != oldCellX || newCellY != oldCellY) {
            placeSprite(sprite, oldCellX, oldCellY);
            updateSpriteCell(sprite);
        }
    }

    private static final void updateSpriteCell(Actor sprite) {
        int cellX = sprite.getScreenX();
        int cellY = sprite.getScreenY();
        byte cellValue = cellX >= 0 && cellX < 19 && cellY >= 0 && cellY < 21 ? grid[cellY * 19 + cellX] : (byte) 0;
        sprite.cellY = cellValue;
        setGridCell(cellX, cellY, sprite.cellX);
    }

    private static final void placeSprite(Actor sprite, int cellX, int cellY) {
        Actor current = spriteInCell(cellX, cellY);
        Actor previous = null;
        while (current != sprite) {
            previous = current;
            current = current.nextInCell();
        }
        if (previous == null) {
            setGridCell(cellX, cellY, sprite.cellY);
        } else {
            previous.cellY = sprite.cellY;
        }
        sprite.cellY = 0;
    }

    private static int cellCenter(int cell) {
        return cell * 49152 + 24576;
    }

    static final long cellPosition(int gridX, int gridY) {
        return packLong(cellCenter(gridX), cellCenter(gridY));
    }

    static final int pixelToCell(int pos) {
        // Integer division truncates toward zero, so negative positions are shifted down by one
        // cell less one unit first. For example, -1 and -49152 map to cell -1 and 49152 to cell 1.
        return pos < 0 ? (pos - 49151) / 49152 : pos / 49152;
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

    private static void playRoundMusic() {
        playSound(4 + roundTheme);
    }

    private static void resetState(boolean reset) {
        storySaved = false;
        dayStatus = 0;
        maxDay = 0;
        assistedDriving = true;
        challengeUnlocked = false;
        allGamesCleared = false;
        for (int i = 0; i < 6; i++) {
            gamesCleared[i] = false;
            bestScores[i] = Integer.MIN_VALUE;
        }
        if (reset) {
            audioMode = soundAccepted ? 1 : 0;
        }
    }

    private static boolean isBelowLine(int x, int y, int x1, int y1, int x2, int y2) {
        return (x - x1) * (y2 - y1) / (x2 - x1) > y - y1;
    }

    private static void addMessage(String text, byte kind) {
        if (msgCount >= 15) {
            return;
        }
        messageTexts[msgCount] = text;
        messageTypes[msgCount] = kind;
        msgCount++;
    }

    /**
     * messageStartTime is 0 when idle, -1 for the one call after a message ends, and otherwise the
     * start time in ms. Each message lasts 2600 ms, and the screen is marked dirty once it is past
     * 300 ms.
     */
    private static void updateMessages() {
        TextPager pager = null;
        if (messageStartTime == -1) {
            messageStartTime = 0;
            return;
        }
        if (msgCount <= 0) {
            return;
        }
        if (messageStartTime == 0) {
            if (messagesEnabled) {
                messageStartTime = storyClock.elapsed();
                messageRedrawn = false;
                if ((pager = getStatePanel()) != null) {
                    pager.setText(getFirstMessage());
                }
            }

        } else {
            int elapsed = storyClock.elapsed() - messageStartTime;
            if (elapsed >= 300 && elapsed <= 2300) {
                if (!messageRedrawn) {
                    markDirty(true);
                    messageRedrawn = true;
                }
            } else if (elapsed >= 2600) {
                int i = 1;

                while (i < msgCount) {
                    messageTexts[i - 1] = messageTexts[i];
                    messageTypes[i - 1] = messageTypes[i];
                    i++;
                }

                messageTexts[msgCount - 1] = null;
                msgCount--;
                messageStartTime = -1;
            }
        }
    }

    static final int scaleMessageAlpha(int elapsed) {
        return clamp(elapsed * 69 / 300, 0, 69);
    }

    static final int getMessageOffset() {
        if (msgCount > 0) {
            int elapsed = clamp(storyClock.elapsed() - messageStartTime, 0, 2600);
            if (elapsed < 300) {
                return scaleMessageAlpha(elapsed) - 13;
            }
            return elapsed < 2300 ? 56 : scaleMessageAlpha(300 - (elapsed - 300 - 2000)) - 13;
        }
        return 0;
    }

    static final int getRouteLength() {
        return computeDistance(routeStartX, routeStartY, targetMapX, targetMapY);
    }

    static final byte getMapX() {
        return mapX;
    }

    static final byte getMapY() {
        return mapY;
    }

    static final void setMapPosition(byte x, byte y) {
        mapX = x;
        mapY = y;
    }

    private static void setTarget(byte slot, byte targetX, byte targetY) {
        targetEmergency = slot;
        targetMapX = targetX;
        targetMapY = targetY;
    }

    static void placeDebrisPatches(int stageIndex, int len) {
        int spawnDistance = 0;
        while (spawnDistance < len) {
            int startY = 260 + (randomBelow(len) & ~0x8ff);
            int lane = (RandomSource.nextInt() & 3);
            int y = startY;
            int laneX = ((3 - lane) * 31) - 31 - 15 - 1;

            while (!Vehicle.isPathClear(y - 31, 124)) {
                y += 31;
            }

            int rightX = 62 - lane * 31;
            int leftX = rightX - 31;
            int midX = (rightX + leftX) >> 1;

            placeDebris(rightX, y);
            placeDebris(leftX, y);
            placeDebris(midX, y - 31);
            placeDebris(midX, y + 31);

            Vehicle vehicle = new Vehicle(5);
            vehicle.x = laneX + (vehicle.getWidth() >> 2) + (RandomSource.nextInt() & 3);
            vehicle.y = y + (vehicle.getWidth() >> 2) - (RandomSource.nextInt() & 3);
            Vehicle.addVehicle(vehicle);
            spawnDistance += 2100;
        }
    }

    static void placeBarriers(int stageIndex, int len) {
        int spawnDistance = 0;
        while (spawnDistance < len) {
            int startY = 260 + (randomBelow(len) & ~0xf);
            int lane = RandomSource.nextInt() & 3;
            placeBarrier(startY, lane);
            if ((RandomSource.nextInt() & 1) == 0) {
                // For lane 3, lane+1 is 4, which placeBarrier rejects, so only one block is placed.
                placeBarrier(startY, lane + 1);
            }
            spawnDistance += 1800;
        }
    }

    static void placeCarConvoys(int stageIndex, int len) {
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
                vehicleA.movingForward = flip;
                Vehicle.addVehicle(vehicleA);

                Vehicle vehicleB = new Vehicle(2);
                vehicleB.collided = true;
                vehicleB.x = x + 31;
                vehicleB.y = y + RandomSource.nextInt() % 2;
                vehicleB.movingForward = flip;
                Vehicle.addVehicle(vehicleB);

                int spacing = (vehicleB.getHeight() + (vehicleB.getHeight() >> 2));
                y += spacing;
            }
            spawnDistance += 3000;
        }
    }

    static void placeTrafficCars(int stageIndex, int len) {
        int spawnDistance = 0;
        while (spawnDistance < len) {
            int startY = 260 + randomBelow(len);
            int lane = (RandomSource.nextInt() & 3);
            Vehicle vehicle = new Vehicle(2);
            vehicle.x = ((3 - lane) * 31) - 31 - 15 - 1 + (vehicle.getWidth() >> 1);
            vehicle.y = startY;
            vehicle.movingForward = lane > 1;
            Vehicle.addVehicle(vehicle);

            // Shift the vehicle along its lane until it no longer collides.
            boolean collided;
            do {
                if (!(collided = vehicle.checkCollisions(false))) {
                    vehicle.y += lane < 2 ? -vehicle.getHeight() : vehicle.getHeight();
                    vehicle.insertSorted();
                    collided = vehicle.checkCollisions(false);
                }
                if (collided) {
                    vehicle.y += lane < 2 ? -vehicle.getHeight() << 1 : vehicle.getHeight();
                    vehicle.insertSorted();
                }
            } while (collided);
            spawnDistance += 300;
        }
    }

    private static void placeBarrier(int startY, int lane) {
        if (lane < 0 || lane > 3) {
            return;
        }

        Vehicle vehicle = new Vehicle(3);
        int x = ((3 - lane) * 31) - 31 - 15 - 2 + (vehicle.getWidth() >> 1);
        int y = startY;
        while (true) {
            if (Vehicle.isPathClear(y - 31, 124)) {
                vehicle.x = x;
                vehicle.y = y + RandomSource.nextInt() % 2;
                Vehicle.addVehicle(vehicle);
                return;
            }
            y += 31;
        }
    }

    private static void placeDebris(int x, int y) {
        Vehicle tile = new Vehicle(4);
        tile.x = x;
        tile.y = y;
        Vehicle.addVehicle(tile);
    }

    /** Loads the "/levels" table once and unpacks the per-group counts and entries. */
    static final void loadLevels() {
        if (!levelsLoaded) {
            readResourceLength("/levels", 0, false);
            int index = 0;
            int pos = 2;
            for (int col = 0; col < 4; col++) {
                // The table is read from scratchBuffer starting at offset 2. Counts come column by
                // column, three groups per column.
                mapPointCounts[0][col] = scratchBuffer[pos];
                pos++;
                mapPointCounts[1][col] = scratchBuffer[pos];
                pos++;
                mapPointCounts[2][col] = scratchBuffer[pos];
                pos++;
            }
            for (int group = 0; group < 3; group++) {
                int total = 0;
                for (int col = 0; col < 3; col++) {
                    total += mapPointCounts[group][col];
                }
                mapPointX[group] = new byte[total];
                mapPointY[group] = new byte[total];
            }
            int maxCount = max(mapPointCounts[0][3], max(mapPointCounts[1][3], mapPointCounts[2][3]));
            for (int entry = 0; entry < maxCount; entry++) {
                for (int group = 0; group < 3; group++) {
                    if (entry < mapPointCounts[group][3]) {
                        mapPointX[group][entry] = -1;
                        mapPointY[group][entry] = -1;
                    }
                }
            }
            for (int group = 0; group < 3; group++) {
                int total = mapPointCounts[group][0] + mapPointCounts[group][1] + mapPointCounts[group][2];
                for (int entry = 0; entry < total; entry++) {
                    mapPointX[group][entry] = scratchBuffer[pos];
                    pos++;
                    mapPointY[group][entry] = scratchBuffer[pos];
                    pos++;
                }
            }
            // Three (stationX, stationY) byte pairs follow the entries.
            int tail = pos;
            for (int group = 0; group < 3; group++) {
                stationX[group] = scratchBuffer[tail++];
                stationY[group] = scratchBuffer[tail++];
            }
            GameLoader.initPool();
            // The flag is set only after initPool returns, so a failure leaves it false and
            // the next call loads again.
            levelsLoaded = true;
        }
    }

    /**
     * Advances the driving stage by one frame: input, speed and lateral drift of
     * the car, camera easing, map marker movement and the arrival check.
     */
    private static void updateRace(boolean running, boolean controllable) {
        hasArrived = false;
        if (running) {
            // After 3840 frames since dayStartTick, pendingKey is set to 47 every frame.
            if ((tickCount - dayStartTick >= 3840 ? 1 : 0) != 0) {
                int timeoutState = 47;
                pendingKey = 47;
            }
            tickCount++;
            updateSprites();
            if (controllable) {
                if (!hasArrived) {
                    for (int goal = 0; goal < emergencyCount; goal++) {
                        emergencyAges[goal]++;
                        if (emergencyAges[goal] >= 2560) {
                            int penalty = removeEmergency(goal, false, true);
                            int px = toFixedPoint(Vehicle.player.getScreenX()) + worldOriginX;
                            int py = toFixedPoint(Vehicle.player.getScreenY()) + worldOriginY;
                            int lifetime = 2000;
                            PooledActor.spawn(45, 0, 0L, packLong(px, py), 2000, penalty);
                        }
                    }
                    if (tickCount >= nextSpawnTick) {
                        spawnEmergency(true);
                    }
                }
                int input = readKeypadDirections(true) | getPressedDirection();
                if (isKeyHeld(Canvas.KEY_NUM5) || isPressed(Canvas.FIRE)) {
                    input |= 1;
                }
                // Shifting applies to the product, giving an 8.8 target of dirX(input) * 7.
                Vehicle.targetSteer = dirX(input) * 7 << 8;
                // Steer closes 80/256 of the gap each frame. A target of 1792 from 0 gives 560
                // on the first frame.
                Vehicle.steer += (Vehicle.targetSteer - Vehicle.steer) * 80 >> 8;
                if (!Vehicle.holdLateral) {
                    // lateralFixed is 8.8 fixed point and car.x is its integer part. Drift
                    // is scaled by steer, so a car with no steer does not drift.
                    Vehicle.lateralFixed -= ((256 - cosScaled(cosScaled(70 - abs(Vehicle.player.velocity) * 90 / 40, 90), 256)) * Vehicle.steer >> 8) * 18 / 12;
                    Vehicle.player.x = Vehicle.lateralFixed >> 8;
                    int edge = Vehicle.player.x - (Vehicle.player.getWidth() >> 1);
                    // edge is the car's left side, car.x minus half its width. It is clamped
                    // to -58..58, and lateralFixed is rewritten only when the clamp moved it.
                    if (edge < -58) {
                        edge = -58;
                    } else if (edge > 58) {
                        edge = 58;
                    }
                    if (edge != Vehicle.player.x - (Vehicle.player.getWidth() >> 1)) {
                        Vehicle.player.x = edge + (Vehicle.player.getWidth() >> 1);
                        Vehicle.lateralFixed = Vehicle.player.x << 8;
                    }
                    if ((Vehicle.offRoad = edge < -(58 - (Vehicle.player.getWidth() >> 1)) || edge > 58 - (Vehicle.player.getWidth() >> 1)) && Vehicle.player.velocity > 20) {
                        if (Vehicle.player.velocity < 0) {
                            if (Vehicle.player.velocity < -15) {
                                Vehicle.player.velocity++;
                            }
                        } else if (Vehicle.player.velocity > 20) {
                            Vehicle.player.velocity--;
                        }
                    }
                } else {
                    Vehicle.holdLateral = false;
                }
                Vehicle.braking = false;
                Vehicle.reversing = false;
                if (input != 0) {
                    int brake;
                    if (signum(brake = dirY(input)) == signum(Vehicle.player.velocity)) {
                        Vehicle.braking = true;
                        brake *= 3;
                    } else if (brake != 0) {
                        Vehicle.reversing = true;
                        Vehicle.reversed = true;
                    }
                    int previous = Vehicle.player.velocity;
                    Vehicle.player.velocity -= brake;
                    // Stop instead of flipping direction in a single step.
                    if (previous != 0 && signum(previous) != signum(Vehicle.player.velocity)) {
                        Vehicle.player.velocity = 0;
                    }
                    // Steering from a standstill nudges the speed to 1 so the car starts moving
                    // forward.
                    if (dirX(input) != 0 && Vehicle.player.velocity == 0) {
                        Vehicle.player.velocity++;
                    }
                    Vehicle.player.velocity = clamp(Vehicle.player.velocity, -30, 40);
                }
                Vehicle.updateNearby();
                updateMessages();
            }
        }
        Vehicle.targetCameraX = (Vehicle.player.x - (Vehicle.player.getWidth() >> 1) << 8) / 62 * 22 >> 9;
        Vehicle.targetCameraY = Vehicle.player.y + (204 - (Vehicle.player.getHeight() >> 1)) * Vehicle.player.velocity / 80;
        // The camera eases by 70/256 of the gap per frame, and y below uses the same rate.
        Vehicle.originX += (Vehicle.targetCameraX - Vehicle.originX) * 70 >> 8;
        // Shake the camera while driving off the road.
        if (Vehicle.player.velocity != 0 && Vehicle.offRoad && (tickCount & 1) == 0) {
            Vehicle.originX += Vehicle.player.x < 0 ? 1 : -1;
            Vehicle.originY += (storyClock.nextInt() & 3) - 2;
        }
        Vehicle.originY += (Vehicle.targetCameraY - Vehicle.originY) * 70 >> 8;
        if (player.state == 2) {
            Vehicle.updateNearby();
        }
        if (getRouteLength() != 0) {
            // Progress is a 16.16 fraction of the route, and steps is that fraction of getRouteLength()
            // / 52. With a route length of 520 and distance 260: progress 32768, steps = 10 * 32768 >>
            // 16 = 5.
            int progress = (Vehicle.player.y << 16) / getRouteLength();
            int steps = abs(getRouteLength() / 52 * progress >> 16);
            byte stepX = routeStartX;
            byte stepY = routeStartY;
            int dx = targetMapX - stepX;
            int dy = targetMapY - stepY;
            // Walk the marker towards the goal, x first, then y.
            for (; steps > 0; steps--) {
                if (stepX != targetMapX) {
                    if (dx < 0) {
                        stepX--;
                    } else {
                        stepX++;
                    }
                } else if (stepY != targetMapY) {
                    if (dy < 0) {
                        stepY--;
                    } else {
                        stepY++;
                    }
                }
            }
            setMapPosition(stepX, stepY);
        }
        if (running && computeDistance(mapX, mapY, targetMapX, targetMapY) <= 0) {
            byte reached;
            arrivedEmergency = reached = targetEmergency;
            currentGame = emergencyKinds[reached];
            // Day 6 uses round index 5; other days are used as they are.
            if (dayIndex == 6) {
                roundIndex = dayIndex - 1;
            } else {
                roundIndex = dayIndex;
            }
            roundLength = 240 + 480 * (1706 - max(0, emergencyAges[reached] - 853)) / 1706;
            sceneVariant = randomBelow(7);
            hasArrived = true;
            int arrivedState = 46;
            pendingKey = 46;
        }
    }

    /** Maps the keypad digits to direction bits: 1 up, 2 right, 4 down, 8 left. */
    static int readKeypadDirections(boolean diagonals) {
        int bits = 0;
        if (diagonals && isKeyHeld(Canvas.KEY_NUM7) || isKeyHeld(Canvas.KEY_NUM8) || diagonals && isKeyHeld(Canvas.KEY_NUM9)) {
            bits = 4;
        }
        if (diagonals && isKeyHeld(Canvas.KEY_NUM1) || isKeyHeld(Canvas.KEY_NUM2) || diagonals && isKeyHeld(Canvas.KEY_NUM3)) {
            bits |= 1;
        }
        if (diagonals && isKeyHeld(Canvas.KEY_NUM3) || isKeyHeld(Canvas.KEY_NUM6) || diagonals && isKeyHeld(Canvas.KEY_NUM9)) {
            bits |= 2;
        }
        if (diagonals && isKeyHeld(Canvas.KEY_NUM1) || isKeyHeld(Canvas.KEY_NUM4) || diagonals && isKeyHeld(Canvas.KEY_NUM7)) {
            bits |= 8;
        }
        return bits;
    }

    static boolean isFirePressed() {
        if (!isPressed(Canvas.FIRE) && !isKeyHeld(Canvas.KEY_NUM5)) {
            return false;
        }
        return true;
    }

    /**
     * Writes the amount right-aligned into the buffer as digits with thousands
     * separators and a '$' sign, prefixed by '-' or, if requested, '+'.
     * Returns the index of the first written character.
     */
    static int formatNumber(int amount, char[] out, boolean showPlus) {
        char separator = lookupText(115).charAt(0);
        int value = abs(amount);
        int digits = 0;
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
        stopSound();
        saveStep = 0;
        loadStats[0] = 3;
        loadStats[1] = 0;
    }

    private static boolean isSaveStepDue() {
        if (saveStep == 1) {
            return true;
        }
        return false;
    }

    private static boolean isSaveFinished() {
        if (saveStep > 1 && getProgress() > 1000) {
            return true;
        }
        return false;
    }

    private static void advanceSaveStep() {
        if (saveStep < 2) {
            loadStats[1]++;
        }
        saveStep++;
    }

    private static void runSaveAllStep() {
        // Phase 1 sets storySaved and saves both records. A later phase with progress over 1000
        // sets pendingKey to 42.
        if (isSaveStepDue()) {
            storySaved = true;
            saveSaveData("gamedata");
            saveSaveData("emmagf");
        } else if (isSaveFinished()) {
            int timeoutState = 42;
            pendingKey = 42;
        }
        advanceSaveStep();
    }

    /**
     * Reads count bits (count &lt;= 31) LSB-first from the shared bit buffer,
     * refilling it from RandomSource.nextInt when the current word runs out.
     */
    static final int readBits(int count) {
        // When fewer than count bits are left in the 31-bit word, a new word is fetched and
        // bitCount becomes the number of bits taken from it, placed above the old ones. With
        // bitCount 29 and count 5 that is 5 - (31 - 29) = 3. The result is masked, so it is never
        // negative.
        int result = bitBuffer >> bitCount & (1 << count) - 1;
        if (bitCount + count > 31) {
            bitBuffer = RandomSource.nextInt() >>> 1;
            bitCount = count - (31 - bitCount);
            result |= (bitBuffer & (1 << bitCount) - 1) << count - bitCount;
        } else {
            bitCount += count;
        }
        return result;
    }

    /** Removes the first pooled actor until no pooled actors remain. */
    static void clearActorPool() {
        while (pooledCount != 0) {
            actorPool[0].removeFromWorld();
        }
    }

    static final int randomInt() {
        return RandomSource.nextInt();
    }

    /**
     * Draws up to 10 moving sprites inside the given clip column. When move is
     * set each one is moved first; sprites that leave the screen are retired.
     */
    static final void drawDrifters(Graphics graphics, int x, int y, int width, int height, boolean move) {
        Renderer.saveClip(graphics);
        Renderer.setClipRect(graphics, x, 0, width, 204);
        for (int lane = 0; lane < 10; lane++) {
            switch (drifterActive[lane]) {
                case 1:
                    {
                        {
                            long velocity = drifterVelocities[lane];
                            int vx = (int) (velocity >> 32);
                            int vy = (int) velocity;
                            // The step is clamped to x >= 0 and y <= 0 relative to drifterDragX/drifterLiftY
                            // before it is added to the lane position.
                            int stepX = max(0, vx - drifterDragX);
                            int stepY = min(0, vy - drifterLiftY);
                            if (move) {
                                long position = drifterPositions[lane];
                                long step;
                                drifterPositions[lane] = addFixed(step = packLong(stepX, stepY), position);
                                drifterVelocities[lane] = step;
                            }
                            renderer.drawImageId(graphics, 39, fromFixedPoint((int) (drifterPositions[lane] >> 32)), fromFixedPoint((int) drifterPositions[lane]), drifterFrames[lane]);
                            long position = drifterPositions[lane];
                            int sx = fromFixedPoint((int) (position >> 32));
                            int sy;
                            if ((sy = fromFixedPoint((int) position)) > 224 || sx > 196) {
                                drifterActive[lane] = 0;
                            }
                            if (sx >= 0 && sy >= 0) {
                                break;
                            }
                            drifterActive[lane] = 0;
                            break;
                        }
                    }
                default:
                    break;
            }
        }
        renderer.restoreClip(graphics);
    }

    public static boolean isRoundActive() {
        if (roundState != 0) {
            return true;
        }
        return false;
    }

    private static int challengeRoundLength() {
        if (roundIndex == 9) {
            return 720;
        }
        return 20 + 5 * (roundIndex / 2) << 4;
    }

    private static void resetClock() {
        roundClock.reset();
        roundState = 3;
    }

    /**
     * Re-initializes the per-stage state. Dispatches on currentGame, the kind of
     * stage; each case resets the fields its stage uses.
     */
    private static void setupStage() {
        roundTick = 0;
        roundScore = 0;
        switch (currentGame) {
            case 0:
                requiredScore = getTableValue(15, roundIndex, 0) * 50;
                clearStageActors();
                {
                    spawnedCount = 0;
                    activeCount = 0;
                    checkpointY = 0;
                    checkpointLane = -1;
                    checkpointReverse = false;
                    lastSpawnTick = 0;
                    escortMarker.setPhase(0);
                }
                break;
            case 1:
                requiredScore = getTableValue(11, roundIndex, 0) * 50;
                clearStageActors();
                GameLoader.resetGame();
                break;
            case 2:
                {
                    requiredScore = (getTableValue(13, roundIndex, 0) * 50) + ((1 + (roundIndex / 2)) * 50);
                    renderer.drawBackdrop(backGraphics, true);
                    renderer.drawSidePanel(backGraphics);
                    renderer.drawCardRows(backGraphics);
                    Unit.stateBits = 0;
                    {
                        // A failed removal is ignored, and hoveredUnit is cleared either way.
                        try {
                            if (hoveredUnit != null) {
                                hoveredUnit.removeFromWorld();
                            }
                        } catch (Exception ex) {
                        }
                        hoveredUnit = null;
                        clearStageActors();
                    }
                    maxPatients = getTableValue(13, roundIndex, 1);
                    patientFuse = getTableValue(13, roundIndex, 2);
                    slowFusePercent = getTableValue(13, roundIndex, 3);
                    lastPatientTick = 0L;
                    patientCount = 0;
                    {
                        long startPos = Unit.cellPosition(Unit.cursorSlot);
                        if (Unit.getCellState(Unit.cursorSlot) != 2) {
                            startPos = addFixed(startPos, FixedPoints.cellOffset);
                        }
                        heartCursor.moveTo(startPos);
                    }
                }
                break;
            case 3:
                {
                    requiredScore = getTableValue(14, roundIndex, 0) * 50;
                    int idx = cellGrid.length;
                    while (--idx >= 0) {
                        cellGrid[idx] = 0;
                    }
                    figureCount = 0;
                    shakeTimer = 0;
                    recoil = 0;
                    {
                        spawnPeriodA = (getTableValue(14, roundIndex, 1) << 4) / 10;
                        spawnPeriodB = (getTableValue(14, roundIndex, 2) << 4) / 10;
                        spawnPeriodC = (getTableValue(14, roundIndex, 3) << 4) / 10;
                        // The value is three quarters of spawnPeriodB, halved and added to 30, and
                        // capped at 32. For spawnPeriodB 8: (4 + 2) >> 1 = 3, so 33 becomes 32.
                        expireAge = min(32, 30 + ((spawnPeriodB >> 1) + (spawnPeriodB >> 2) >> 1));
                    }
                }
                break;
            case 4:
                requiredScore = getTableValue(10, roundIndex, 0) * 50;
                clearStageActors();
                lastCatchTick = -2;
                for (int lane = 0; lane < 4; lane++) {
                    cellGrid[lane] = 0;
                    Renderer.jumperPos[lane] = 0;
                    jumperLandTicks[lane] = 0;
                }
                jumperInterval = getTableValue(10, roundIndex, 1);
                spawnJumper(28);
                break;
            case 5:
                {
                    requiredScore = getTableValue(12, roundIndex, 0) * 50;
                    lastLane = -1;
                    {
                        clearStageActors();
                        Unit.mineSlotMask = 0;
                        Unit.mineCount = 0;
                        Unit.createTurret(instance, 0);
                        Unit.createTurret(instance, 1);
                        Unit.createTurret(instance, 2);
                        Unit.enabledTurretMask = (byte) getTableValue(12, roundIndex, 2);
                        wheelchairUnit.resetPosition();
                        wheelchairUnit.setLocked(true);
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
    public static final void clearStageActors() {
        Actor cursor = firstSprite;
        while (cursor != null) {
            Actor actor = cursor;
            cursor = cursor.findActiveNext();
            if (actor.layer != 9 && actor.layer != 12 && actor.layer != 17) {
                actor.removeFromWorld();
            }
        }
    }

    /** Adds five points per unit to the stage score and shows them at the packed position. */
    static void addScore(long pos, int amount) {
        int points = amount * 5;
        roundScore += points;
        PooledActor.spawnScorePopup((int) (pos >> 32), (int) pos, points);
    }

    /** Spawns the waves whose interval divides the current tick and counts the spawned items. */
    static final void spawnWaves() {
        int items = 0;
        if (getTableValue(15, roundIndex, 3) != 0 && (roundTick - 3) % (720 / (getTableValue(15, roundIndex, 3) + 1)) == 0) {
            Unit.spawnWave(instance, 15);
            items = 1;
        }
        if (getTableValue(15, roundIndex, 2) != 0 && (roundTick - 3) % (720 / (getTableValue(15, roundIndex, 2) + 1)) == 0) {
            items += Unit.spawnWave(instance, 14);
        }
        if (getTableValue(15, roundIndex, 4) != 0 && (roundTick - 3) % (720 / (getTableValue(15, roundIndex, 4) + 1)) == 0) {
            if (dayIndex == 2) {
                items += Unit.spawnWave(instance, 15);
            } else {
                items += Unit.spawnWave(instance, 13);
            }
        }
        activeCount += items;
    }

    /**
     * Removes the unit and decrements spawnedCount. Its laneDirections entry is
     * cleared unless another layer-11 unit with the same variant is still live.
     */
    final void unlinkObject(Unit unit) {
        int variant = unit.variant;
        Actor cursor = firstSprite;
        while (true) {
            if (cursor == null) {
                laneDirections[variant] = 0;
                break;
            }
            // Finding any other live layer-11 unit with the same variant stops the scan and keeps
            // its laneDirections entry.
            if (cursor instanceof Unit && ((Unit) cursor).layer == 11 && !cursor.equals(unit) && ((Unit) cursor).variant == variant) {
                break;
            }
            cursor = cursor.findActiveNext();
        }
        unit.removeFromWorld();
        // spawnedCount drops even when the laneDirections entry was kept.
        spawnedCount--;
    }

    /** Removes the unit and decrements the active count. */
    static void removeActor(Unit unit) {
        unit.removeFromWorld();
        activeCount--;
    }

    static void setCheckpoint(long pos, boolean reverse) {
        int screenX = fromFixedPoint((int) (pos >> 32)) - viewLeft;
        checkpointY = (int) pos;
        checkpointLane = (screenX - 25) / 31;
        checkpointReverse = reverse;
    }

    public static final boolean checkpointCrossed(long pos, boolean reverse) {
        int screenX = fromFixedPoint((int) (pos >> 32)) - viewLeft;
        int posY = (int) pos;
        // Integer division truncates toward zero, so screenX - 25 anywhere in -30..30 maps to
        // row 0. A screenX of 87 gives row 2.
        int row = (screenX - 25) / 31;
        // A crossing needs the same row as the checkpoint and a low word beyond checkpointY in the
        // stored direction. Forward means greater, reverse means smaller.
        int hit = posY > checkpointY && !checkpointReverse ? 1 : 0;
        if (reverse) {
            hit = posY < checkpointY && checkpointReverse ? 1 : 0;
        }
        if (row == checkpointLane && hit != 0) {
            return true;
        }
        return false;
    }

    public static int getEscortPassPoints() {
        return getTableValue(9, 5, 0);
    }

    public static int getHitPenalty() {
        return getTableValue(9, 5, 2);
    }

    public static int getLaunchPoints() {
        return getTableValue(9, 5, 1);
    }

    /**
     * Ticks the cell under (x, y): a counting cell of kind 1 loses one step and
     * scores once it runs out; every fourth tick a particle is emitted there.
     */
    private void sprayCell(int x, int y, int baseAngle) {
        int slot;
        if ((slot = windowAt(x, y)) == -1) {
            return;
        }
        int value = cellGrid[slot];
        // While victimState is 1, an empty goal cell lowers victimSoak on every tick it is checked.
        if (victimState == 1 && slot == victimWindow && value == 0) {
            victimSoak--;
        }
        if (value == 0) {
            return;
        }
        // Cell layout: kind in the top byte, sub value in the next byte, counter in the low 16 bits.
        int kind = value >> 24;
        int sub = value >> 16 & 0xff;
        int count = value & 0xffff;
        if (kind == 1) {
            if (--count > 0 && count != 58) {
                cellGrid[slot] = kind << 24 | sub << 16 | count;
            } else {
                removeFire(slot);
                // When fireCount is 0 and extraFires has reached its limit, a bonus of one reward
                // per extra fire (extraFires in all) is scored at the goal cell. Its x is the
                // cell's left edge plus 11, the middle of the 22-wide cell, and its y is the row
                // top.
                if (fireCount == 0 && extraFires == getTableValue(11, roundIndex, 1) && victimState != 2) {
                    int col = victimWindow & 3;
                    int row = victimWindow >> 2;
                    int bonusX = 28 + (col * 31) + 2;
                    int bonusY = 44 + (row * 52);
                    bonusX += 11;
                    addScore(packLong(worldOriginX + toFixedPoint(bonusX), worldOriginY + toFixedPoint(bonusY)), getTableValue(9, 1, 1) * extraFires);
                }
                addScore(packLong(toFixedPoint(x) + worldOriginX, toFixedPoint(y) + worldOriginY), getTableValue(9, 1, 0));
            }
        }
        if ((roundTick & 3) == 0) {
            long anchor = packLong(toFixedPoint(x) + worldOriginX, toFixedPoint(y) + worldOriginY);
            int speed = 6 + readBits(5) % 5;
            int angle;
            int vy = sinScaled(angle = baseAngle + RandomSource.nextInt() % 65, speed) + speed;
            PooledActor.spawn(46, 0, 0L, anchor, speed, cosScaled(angle, speed) + speed << 16 | vy);
        }
    }

    /**
     * Frees the cell and decrements fireCount. When fireCount reaches 0 with
     * extraFires at its limit, the stage enters its closing state.
     */
    private static void removeFire(int slot) {
        fireCount--;
        cellGrid[slot] = 0;
        if (fireCount == 0 && victimState == 1 && extraFires == getTableValue(11, roundIndex, 1)) {
            victimState = 3;
            // victimStateTick records the tick at which the stage entered state 3.
            victimStateTick = roundTick;
        }
    }

    /** Maps a screen point to a cell of the 4x3 grid as (row << 2 | col), or -1 if none. */
    static final int windowAt(int x, int y) {
        for (int col = 0; col < 4; col++) {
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

    private static int removeEmergency(int slot, boolean won, boolean announce) {
        int isTarget = slot == targetEmergency?1:0;
        int points;
        if(!won) {
            // Shift binds looser than addition, so this is (9 + r) << 1, not 9 + (r << 1). With r
            // = 3 the penalty is (12 << 1) * 25 = 600, so -600 is returned and added to
            // earnings.
            int penaltySteps = 9 + randomBelow(7) << 1;
            points = -(penaltySteps * 25);
        } else {
            ++emergenciesHandled;
            points = roundScore;
        }

        if(announce && !won && isTarget == 0) {
            byte type = typeOf(emergencyKinds[slot]);
            addMessage(lookupText(116), type);
        }

        // Later slots move down one place in all three parallel arrays. targetEmergency is pulled
        // down with its slot so it keeps pointing at the same entry.
        for(int i = slot + 1; i < emergencyCount; ++i) {
            emergencyAges[i - 1] = emergencyAges[i];
            emergencyPoints[i - 1] = emergencyPoints[i];
            emergencyKinds[i - 1] = emergencyKinds[i];
            if(targetEmergency == i) {
                setTarget((byte)(targetEmergency - 1), targetMapX, targetMapY);
            }
        }

        --emergencyCount;
        if(!won && isTarget != 0) {
            pendingKey = 45;
        }

        if(emergencyCount < getTableValue(16, dayIndex, 7)) {
            spawnEmergency(announce);
        }

        earnings += points;
        return points;
    }

    static boolean isDayTargetMet() {
        return earnings >= getDayTarget(dayIndex);
    }

    static final void spawnInitialEmergencies() {
        int count = getTableValue(16, dayIndex, 7);
        for(int i = 0; i < count; ++i) {
            spawnEmergency(false);
        }
    }

    static final void spawnEmergency(boolean announce) {
        int limit;
        if(tickCount <= dayStartTick + 3840 - 2560 || dayIndex == 0 && emergenciesHandled < 3) {
            limit = getTableValue(16, dayIndex, 8);
        } else {
            limit = 5;
        }

        if(emergencyCount < limit) {
            byte game;
            if(dayIndex == 0 && emergenciesHandled < 3) {
                if(emergenciesHandled == 0) {
                    game = 0;
                } else if(emergenciesHandled == 1) {
                    game = 2;
                } else {
                    game = 1;
                }
            } else {
                int roll = randomBelow(100);

                int pick;
                // Columns 0..6 act as cumulative thresholds for a roll out of 100. pick stops at
                // the first column whose value exceeds the roll, or at 7 if none does.
                for(pick = 0; pick <= 6 && roll >= getTableValue(16, dayIndex, pick); ++pick) {
                    ;
                }

                game = (byte)pick;
            }

            int type = typeOf(game);
            int lastCol = clamp(dayIndex / 2, 0, 2);
            int cellCount = 0;

            for(int col = 0; col <= lastCol; ++col) {
                cellCount += mapPointCounts[type][col];
            }

            int cell = -1;

            // pick a cell of that type that is free and not too close to the base
            while(true) {
                int candidate = randomBelow(cellCount);
                boolean taken = false;

                for(int i = 0; i < emergencyCount; ++i) {
                    if(typeOf(emergencyKinds[i]) == type && emergencyPoints[i] == candidate) {
                        taken = true;
                        break;
                    }
                }

                if(!taken && (abs(mapPointX[type][candidate] - mapX) > 5 || abs(mapPointY[type][candidate] - mapY) > 5)) {
                    cell = candidate;
                }

                if(cell != -1) {
                    emergencyPoints[emergencyCount] = (byte)cell;
                    emergencyKinds[emergencyCount] = game;
                    emergencyAges[emergencyCount] = 0;
                    int cellX = mapPointX[type][cell];
                    int cellY = mapPointY[type][cell];
                    ++emergencyCount;
                    if(announce) {
                        GameLoader.setStatusText(lookupText(141 + type));
                        replaceToken(messageBuffer, 0, lookupText(cellX >= 40 && cellX <= 70 && cellY >= 25 && cellY <= 55?136:(cellX <= 40 && !isBelowLine(cellX, cellY, 0, 0, 40, 25) && isBelowLine(cellX, cellY, 0, 80, 40, 55)?140:(cellX >= 70 && !isBelowLine(cellX, cellY, 70, 25, 110, 0) && isBelowLine(cellX, cellY, 70, 55, 110, 80)?138:(cellY <= 25?137:139)))));
                        addMessage(messageBuffer.toString(), (byte)type);
                    }
                    break;
                }
            }
        }

        int late = tickCount > dayStartTick + 3840 - 2560?1:0;
        nextSpawnTick = tickCount + 16 * (getTableValue(16, dayIndex, 9) + randomBelow(11)) / (late != 0?3:1);
    }

    static final byte typeOf(int game) {
        return (byte)(game == 0 || game == 3?0:(game == 2 || game == 5?1:2));
    }

    static final int getUrgency(int slot) {
        int age = emergencyAges[slot];

        int level;
        for(level = 1; level < 3 && age >= levelThresholds[level - 1]; ++level) {
            ;
        }

        return level;
    }

    /**
     * The search starts at the neighbour of start in direction step. It keeps stepping until a slot
     * of the given type turns up, so at least one such slot must exist. If start is the only match,
     * start is returned.
     */
    private static byte findEmergencyOfType(int type, int start, int step) {
        int slot;
        for(slot = wrapEmergencyIndex(start, step); typeOf(emergencyKinds[slot]) != type; slot = wrapEmergencyIndex(slot, step)) {
        }

        return (byte)slot;
    }

    // steps through the slots, wrapping around at both ends
    private static final int wrapEmergencyIndex(int slot, int step) {
        int next = slot + step;
        if(next < 0) {
            return emergencyCount - 1;
        }

        if(next >= emergencyCount) {
            return 0;
        }

        return next;
    }

    private static int sumRange(int[] values, int last, int sum) {
        // last is an inclusive last index. Entries equal to Integer.MIN_VALUE count as empty and
        // are skipped.
        for(int i = 0; i <= last; ++i) {
            if(values[i] != Integer.MIN_VALUE) {
                sum += values[i];
            }
        }

        return sum;
    }

    private static String getFirstMessage() {
        String label = messageTexts[0];
        return label == null?"":label;
    }

    static void setViewCenter(long pos) {
        int x = (int)(pos >> 32);
        long clamped = packLong(clamp(x, 240298, 693590), clamp((int)pos, 278528, 753664));
        if(clamped == viewCenter) {
            return;
        }

        viewCenter = clamped;
    }

    static final void updateView() {
        viewCenterX = fromFixedPoint((int)(viewCenter >> 32));
        viewCenterY = fromFixedPoint((int)viewCenter);
        viewLeft = viewCenterX - 88;
        viewTop = viewCenterY - 102;
        firstVisibleRow = viewTop / 18;
        lastVisibleRow = lastCoveredCell(firstVisibleRow, viewTop, 204 - bottomInset);
        firstVisibleColumn = viewLeft / 18;
        lastVisibleColumn = lastCoveredCell(firstVisibleColumn, viewLeft, 176);
        // Clamping to 0 comes after the row and column indices are computed, so firstVisibleRow and
        // firstVisibleColumn still see negative offsets.
        viewLeft = max(viewLeft, 0);
        viewTop = max(viewTop, 0);
    }

    static final int toPixelX(long pos) {
        return (int)(pos >> 32) * 18 / 49152;
    }

    static final int toPixelY(long pos) {
        return (int)pos * 18 / 49152;
    }

    /**
     * This is the ceiling of the span left after the partial first cell. Example: offset = 20 and
     * span = 176 leave 16 in the first cell, then 160 / 18 rounded up is 9, so firstRow + 9 is
     * returned.
     */
    private static int lastCoveredCell(int firstRow, int offset, int span) {
        int remaining = span - (18 - offset % 18);
        int rows = remaining / 18;
        if(remaining % 18 != 0) {
            ++rows;
        }

        return firstRow + rows;
    }

    static final int getTotalScore() {
        return earnings;
    }

    public static void addScore(int x, int y, int amount) {
        earnings += amount;
        PooledActor.spawnScorePopup(x, y, amount);
    }

    static final int smoothValue(int target) {
        if(displayedAmount == Integer.MAX_VALUE) {
            displayedAmount = target;
        }

        if(displayedAmount != target) {
            if(abs(displayedAmount - target) <= 3) {
                displayedAmount = target;
            } else {
                displayedAmount += target - displayedAmount >> 2;
            }
        }

        return displayedAmount;
    }

    static final void setSmoothedValue(int value) {
        displayedAmount = value;
    }

    static final void resetStory() {
        dayIndex = 0;
        earnings = 0;
        dayStartTick = 0;

        for(int i = 0; i < 7; ++i) {
            dayResults[i] = 0;
        }

        if(player != null && player.active) {
            player.removeFromWorld();
        }

        emergencyCount = 0;
        emergenciesHandled = 0;
    }

    public static boolean isDayCleared() {
        return dayCleared;
    }

    private static void startDialogue() {
        dialogueViewTarget = 0L;
        inDialogue = true;
        storyClock.reset();
        removeAllSprites();
        showDialogueLine();
    }

    private static void showDialogueLine() {
        int cellX;
        int cellY;
        if(dialogueDay < 7) {
            cellX = getTableValue(16, dialogueDay, 10);
            cellY = getTableValue(16, dialogueDay, 11);
        } else {
            cellX = 61;
            cellY = 29;
        }

        long target = cellPosition(cellX, cellY);
        // The view is rebuilt only when the target cell changes. dialogueViewTarget is written last, so a
        // change is still detected if an earlier step throws.
        if(dialogueViewTarget != target) {
            clearActorPool();
            viewLead = 0L;
            setViewCenter(target);
            updateView();
            dialogueViewTarget = target;
        }

        TextPager pager;
        if((pager = getStatePanel()) != null) {
            pager.setText(getDialogueText());
        }

        markDirty(true);
    }

    private static String getDialogueText() {
        return lookupText(firstDialogueText(dialogueDay) + dialogueLine);
    }

    static int getDialoguePortrait(boolean foldHigh) {
        int bits;
        if(dialogueDay < 7) {
            bits = getTableValue(16, dialogueDay, 12);
        } else {
            bits = 136942619;
        }

        int mask = 7;

        // For dialogueLine 2 the mask is 7 << 6 = 448. With foldHigh set, 4..7 fold down to 0..3.
        for(int i = 0; i < dialogueLine; ++i) {
            mask <<= 3;
        }

        // each tier is packed into three bits
        bits = (bits & mask) >> dialogueLine * 3;
        return foldHigh && bits >= 4?bits - 4:bits;
    }

    static int getDayTarget(int stage) {
        return getTableValue(16, stage, 6);
    }

    private static void spawnFigure(int kind) {
        if(figureCount >= 11) {
            return;
        }

        int cell;
        do {
            cell = readBits(7) % 12;
        } while(cellGrid[cell] != 0);

        ++figureCount;
        // The random part is stored from bit 24 up, so kind must stay below bit 24.
        int value = kind | randomBelow(3) << 24;
        cellGrid[cell] = value;
    }

    static final void spawnJumper(int kind) {
        int tries = 0;
        int seen = 0;

        // Up to three random lanes out of four are tried. seen records which lanes have been
        // drawn, and bit value 15 means all four were seen.
        while(seen != 15 && tries < 3) {
            int lane = readBits(2);
            seen |= 1 << lane;
            ++tries;
            if(cellGrid[lane] == 0) {
                int nearest = Integer.MAX_VALUE;
                int other = 4;

                // smallest distance to any other occupied lane
                while(--other >= 0) {
                    if(other != lane && jumperLandTicks[other] != 0) {
                        // The depth of lane n is roundTick + (n + 1) * 13 + 41. Lane 0 is roundTick + 54 and
                        // lane 3 is roundTick + 93. A lane is taken only if it is at least 5 away from
                        // every other occupied lane.
                        nearest = min(abs(jumperLandTicks[other] - (roundTick + ((lane + 1) * 13 + 31 + 10))), nearest);
                    }
                }

                if(nearest >= 5) {
                    cellGrid[lane] = 65536 | kind;
                    jumperLandTicks[lane] = roundTick + ((lane + 1) * 13 + 31 + 10);
                    return;
                }
            }
        }
    }

    static final void updateCrosshair() {
        offsetX = (aimColumn << 8) + ((offsetX - (aimColumn << 8)) * 110 >> 8);
        offsetY = (aimRow << 8) + ((offsetY - (aimRow << 8)) * 130 >> 8);
        smoothX = offsetX + ((smoothX - offsetX) * 110 >> 8);
        smoothY = offsetY + ((smoothY - offsetY) * 130 >> 8);
        int x = 7168 + smoothX * 31 + 512;
        int y = 11264 + smoothY * 52;
        x = x + 2816;
        y = y + 6144;
        swayPhaseX -= 15;
        if(swayPhaseX < 0) {
            swayPhaseX = 90;
            swayFromX = swayToX;
            swayToX = readBits(12) % 1024 - 512;
        }

        swayPhaseY -= 15;
        if(swayPhaseY < 0) {
            swayPhaseY = 90;
            swayFromY = swayToY;
            swayToY = readBits(12) % 1024 - 512;
        }

        x += swayFromX + ((swayToX - swayFromX) * cosScaled(swayPhaseX, 255) >> 8);
        y += swayFromY + ((swayToY - swayFromY) * cosScaled(swayPhaseY, 255) >> 8);
        crosshairX = x >> 8;
        crosshairY = y >> 8;
    }

    static final int getFigureTop(int slot) {
        int top = 44 + 52 * (slot >> 2);
        int value = cellGrid[slot];
        int kind = value & 7;
        int counter = (value & 4080) >> 4;
        int offset = 0;
        if((value & 8) != 0) {
            if(kind == 1 || kind == 2 || kind == 4) {
                int step = 28 - (30 - counter) + 1;
                offset = step + (step >> 2);
            }
        } else {
            if(counter < 4) {
                offset = ((4 - counter) * 28) >> 2;
            }

            if((value & 8) == 0 && (kind == 2 || kind == 4)) {
                if(counter > 42) {
                    offset = ((4 - (46 - counter)) * 28) >> 2;
                }
            } else if(counter > 26) {
                offset = ((4 - (30 - counter)) * 28) >> 2;
            }
        }

        return top + offset;
    }

    static final void drawSparkles(long pos) {
        int cx = fromFixedPoint((int)(pos >> 32) - worldOriginX);
        int cy = fromFixedPoint((int)pos - worldOriginY) - fromFixedPoint(cellHeight / 2);
        int radiusX = fromFixedPoint(cellHeight) * 200 >> 8;
        int radiusY = radiusX * 190 >> 8;

        for(int i = 0; i < 4; ++i) {
            int angle = readBits(12) % 360;
            int scale = readBits(12) % 156 + 100;
            int px = cx + sinScaled(angle, radiusX * scale >> 8);
            int py = cy + cosScaled(angle, radiusY * scale >> 8);

            // i & 3 sets the number of lines. Particle 0 draws none, particles 1 and 2 draw
            // one, and particle 3 draws two before the break.
            for(int half = i & 3; half > 0; --half) {
                int color = readBits(2) == 1?8963586:10149383;
                backGraphics.setColor(color);
                Renderer.drawHLine(backGraphics, px - half, py--, px + half - 1);
                if(half == 2) {
                    break;
                }
            }
        }

    }

    static final void clearEmergencies() {
        emergencyCount = 0;
    }

    static final int getSelectedUnitType() {
        // vehicleChoice 0 means the player's layer. Any other value n selects type n - 1.
        return vehicleChoice == 0?player.layer:vehicleChoice - 1;
    }

    static final int countEmergenciesOfType(int type) {
        int count = 0;

        for(int i = 0; i < emergencyCount; ++i) {
            if(typeOf(emergencyKinds[i]) == type) {
                ++count;
            }
        }

        return count;
    }

    public static int getPatientLostPenalty() {
        return getTableValue(9, 3, 2);
    }

    public static int getPatientSavedPoints() {
        return getTableValue(9, 3, 0);
    }

    private static int firstDialogueText(int index) {
        if(index == 0) {
            return 152;
        } else if(index == 1) {
            return 162;
        } else if(index == 2) {
            return 168;
        } else if(index == 3) {
            return 174;
        } else if(index == 4) {
            return 178;
        } else if(index == 5) {
            return 183;
        } else if(index == 6) {
            return 190;
        } else {
            return index == 7?195:206;
        }
    }

    private static int mapKeyCode(int keyCode) {
        // -6 passes through only while keyMinus6MapsToDown and otherwise becomes 1024. 21 and -21 become 1024.
        // 22, -22 and -7 become 1025. All other codes are unchanged.
        return keyCode == -6?(keyMinus6MapsToDown?-6:1024):((keyCode != -21 && keyCode != 21)?((keyCode != 22 && keyCode != -22 && keyCode != -7)?keyCode:1025):1024);
    }

    private static void applyDefaults(String name) {
        if(name.equals("gamedata")) {
            resetState(true);
        } else if(name.equals("emmagf")) {
            resetStory();
        }

    }

    private static String buildChallengeResultText() {
        GameLoader.setStatusText(lookupText(100));
        replaceToken(messageBuffer, 0, formatDigits(runScore));
        replaceToken(messageBuffer, 1, formatDigits(bestScores[currentGame]));
        int token = 2;
        if((resultFlags & 1) == 0 && (resultFlags & 8) == 0 && (resultFlags & 4) == 0) {
            replaceToken(messageBuffer, token++, new StringBuffer().append("||").append(lookupText(123)).toString());
            replaceToken(messageBuffer, 9, String.valueOf(roundIndex + 1));
        }

        if((resultFlags & 2) != 0) {
            replaceToken(messageBuffer, token++, new StringBuffer().append("||").append(lookupText(119)).toString());
        }

        if((resultFlags & 1) != 0) {
            replaceToken(messageBuffer, token++, new StringBuffer().append("||").append(lookupText(120)).toString());
        }

        if((resultFlags & 8) != 0) {
            replaceToken(messageBuffer, token++, new StringBuffer().append("||").append(lookupText(121)).toString());
        }

        if((resultFlags & 4) != 0) {
            replaceToken(messageBuffer, token++, new StringBuffer().append("||").append(lookupText(122)).toString());
        }

        for(; token <= 4; ++token) {
            replaceToken(messageBuffer, token, "");
        }

        return messageBuffer.toString();
    }

    private static String formatDigits(int value) {
        int start = formatNumber(value, charBuffer, false);
        return value != Integer.MIN_VALUE?String.valueOf(charBuffer, start, 11 - start):lookupText(124);
    }

    private static String buildAlertCountText() {
        int type = getSelectedUnitType();
        GameLoader.setStatusText(lookupText(vehicleChoice == 0?type + 133:type + 130));
        replaceToken(messageBuffer, 0, String.valueOf(countEmergenciesOfType(type)));
        return messageBuffer.toString();
    }

    private static String buildDistanceText() {
        GameLoader.setStatusText(lookupText(127 + getSelectedUnitType()));
        byte fromX;
        byte fromY;
        if(vehicleChoice == 0) {
            fromX = mapX;
            fromY = mapY;
        } else {
            fromX = stationX[vehicleChoice - 1];
            fromY = stationY[vehicleChoice - 1];
        }

        byte toX = mapPointX[getSelectedUnitType()][emergencyPoints[selectedEmergency]];
        byte toY = mapPointY[getSelectedUnitType()][emergencyPoints[selectedEmergency]];
        replaceToken(messageBuffer, 0, String.valueOf(computeDistance(fromX, fromY, toX, toY)));
        return messageBuffer.toString();
    }

    // Manhattan distance in cell units
    private static int computeDistance(int x1, int y1, int x2, int y2) {
        return (abs(x2 - x1) + abs(y2 - y1)) * 52;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

  /**
   * True once the thread in slot has been cleared or replaced by another thread.
   */
  private static boolean isOtherThread(int slot) {
    synchronized (threads) {
      return threads[slot] != Thread.currentThread();
    }
  }

  private static boolean isSlotFree(int slot) {
    synchronized (threads) {
      return threads[slot] == null;
    }
  }

  private static void clearThread(int slot) {
    synchronized (threads) {
      threads[slot] = null;
    }
  }

  /**
   * The thread is registered under the lock before it starts, so isOtherThread(slot) is false
   * when that thread runs it.
   */
  private static void startThread(int slot, int priority) {
    Thread thread = new Thread(instance);
    thread.setPriority(priority);
    synchronized (threads) {
      threads[slot] = thread;
    }
    thread.start();
  }

  // Fills the per-state table (from index 1) and enters the first state.
  static final void initStates() {
    clearSlots();
    int i = 1;
    stateItemMasks[i++] = 288L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 512L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 24L;
    stateItemMasks[i++] = 637534496L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 18371051808L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 385L;
    stateItemMasks[i++] = 257L;
    stateItemMasks[i++] = 192L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 1L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 65793L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 34791752736L;
    stateItemMasks[i++] = 24L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 135169L;
    stateItemMasks[i++] = 135169L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 512L;
    stateItemMasks[i++] = 24L;
    stateItemMasks[i++] = 24L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 3670304L;
    stateItemMasks[i++] = 24L;
    stateItemMasks[i++] = 24L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 1L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 1L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 1L;
    stateItemMasks[i++] = 1L;
    stateItemMasks[i++] = 1L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 8591507488L;
    stateItemMasks[i++] = 24L;
    stateItemMasks[i++] = 1L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 1L;
    stateItemMasks[i++] = 1L;
    stateItemMasks[i++] = 1L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 206158430208L;
    stateItemMasks[i++] = 288L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 512L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 256L;
    stateItemMasks[i++] = 256L;
    stateItemMasks[i++] = 256L;
    stateItemMasks[i++] = 1L;
    stateItemMasks[i++] = 24L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 1L;
    stateItemMasks[i++] = 288L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 49152L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 262272L;
    stateItemMasks[i++] = 262272L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 262272L;
    stateItemMasks[i++] = 0L;
    stateItemMasks[i++] = 1L;
    changeState(51, false);
  }

  // Sound is set up with the canvas (GameLoader.initCanvas); nothing is left to do here.
  static final void initAudio() {
  }

  // Fills the state tables, enters state 51, starts the preloader and the repaint loop.
  static final void initGame() {
    initStates();
    startThread(2, 5);
    resumeGame();
  }

  static final void updateDisplay() {
    if (soundPlayer != null && audioMode != 0) {
      SoundPlayer.stopAll();
    }
    if (bannerShown || exitDialogShown) {
      if (audioMode != 0) {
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
    if (bannerShown || exitDialogShown) {
      return;
    }
    if (gameStatus == 1) {
      gameStatus = 2;
      pressedActions = 0L;
      clearHeldKeys();
      markDirty(true);
      rootClock.stop();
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
    pressedActions = 0L;
    clearHeldKeys();
    if (gameStatus == 2) {
      gameStatus = 1;
      rootClock.start();
      startThread(3, 1);
      loaded = false;
      markDirty(true);
      canvas.paintLoading();
    }
  }

  static final int getElapsed() {
    return rootClock.elapsed();
  }

  /**
   * Returns the fraction of this state's time window that has passed, measured from stateStartTime.
   * For a start of 1000, a deadline of 5000 and an elapsed time of 3000, this is fraction(2000,
   * 4000).
   */
  static final int getProgress() {
    return min(rootClock.elapsed() - stateStartTime, stateDeadline - stateStartTime);
  }

  static final int getCurrentIndex() {
    return currentIndex;
  }

  static final String getPrimaryLabel() {
    int item;
    if ((item = slots[0]) == -128) {
      item = slots[5];
    }
    if (item == -128) {
      return null;
    } else {
      return GameTexts.texts[item + 3];
    }
  }

  static final String getSecondaryLabel() {
    int item;
    if ((item = slots[1]) == -128) {
      item = slots[3];
    }
    if (item == -128) {
      return null;
    } else {
      return GameTexts.texts[item + 3];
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
    listChoices[currentIndex] = value;
    markDirty(false);
  }

  /**
   * redrawAll is sticky: passing false never clears it.
   */
  static final void markDirty(boolean full) {
    dirty = true;
    redrawAll = redrawAll || full;
  }

  static final void resetTimer() {
    rootClock.reset();
  }

  /**
   * Switches to state and rebuilds its panel or choice list. When goingBack is false,
   * returnStates[state] records the state we came from. The final markDirty forces a full redraw
   * only if the state really changed.
   */
  static final void changeState(int state, boolean goingBack) {
    int previous = currentIndex;
    if (!goingBack) {
      returnStates[state] = previous;
    }
    changingState = true;
    int field = getTableValue(0, currentIndex, 0);
    // The top byte of the old state's word is emitted only once per state visit. onceActionDone is
    // reset after the switch, so the new state can emit its own.
    if (!onceActionDone) {
      dispatchAction(field >>> 24);
      onceActionDone = true;
    }
    dispatchAction(field >> 8 & 0xff);
    if (activePanel != null) {
      TextPager.closeActive();
    }
    activePanel = null;
    listSize = 0;
    listCursor = 0;
    clearSlots();
    lastPressTime = 0;
    lastReleaseTime = 0;
    if (state == 5) {
      state = 17;
      unlinkSprite(firstActor());
    }
    if (state == 20) {
      state = 22;
      exitDialogShown = true;
      try {
        bannerImage = Image.createImage("/last.png");
      } catch (Exception _ex) {
      }
    }
    currentIndex = state;
    onceActionDone = false;
    stateDrawn = false;
    musicStarted = false;
    dispatchAction(getTableValue(0, currentIndex, 0) >> 16 & 0xff);
    if ((field = getTableValue(0, currentIndex, 2) & 0xff) == 1) {
      TextPager panel = getStatePanel();
      String text;
      // A nonzero byte in bits 16-23 of column 2 selects text 59 + field. Only zero falls
      // through to the per-state builders below.
      if ((field = getTableValue(0, currentIndex, 2) >> 16 & 0xff) != 0) {
        text = lookupText(59 + field);
      } else {
        switch (currentIndex) {
          case 35:
            GameLoader.setStatusText(lookupText(92 + dayIndex));
            replaceToken(messageBuffer, 1, lookupText(109));
            replaceToken(
                messageBuffer,
                0,
                formatDigits(getDayTarget(dayIndex))
            );
            text = messageBuffer.toString();
            break;
          case 12:
          case 13:
          case 36:
          case 38:
            text = getFirstMessage();
            break;
          case 27:
            text = lookupText(54 + (storyMode ? currentGame : challengeCursor));
            break;
          case 16:
            if (storyMode) {
              text = lookupText(101 + currentGame);
              break;
            }
            GameLoader.setStatusText(lookupText(99));
            replaceToken(
                messageBuffer,
                0,
                formatDigits(bestScores[currentGame])
            );
            text = messageBuffer.toString();
            break;
          case 10:
            text = buildAlertCountText();
            break;
          case 11:
            text = buildDistanceText();
            break;
          case 24:
          case 25:
            text = getDialogueText();
            break;
          case 40:
            GameLoader.setStatusText(lookupText(110));
            int capacity = getDayTarget(dayIndex);
            replaceToken(messageBuffer, 0, formatDigits(capacity));
            replaceToken(
                messageBuffer,
                1,
                formatDigits(earnings)
            );
            replaceToken(
                messageBuffer,
                2,
                formatDigits(earnings - capacity)
            );
            int total = sumRange(dayResults, dayIndex - 1, earnings);
            replaceToken(messageBuffer, 4, formatDigits(total));
            replaceToken(messageBuffer, 5, "");
            text = messageBuffer.toString();
            break;
          case 3:
            text = lookupText((gameHelpCursor == 0 ? 53 : 51));
            break;
          case 41:
            int resultTotal = sumRange(dayResults, 6, 0);
            int capacityTotal = 0;
            for (int stage = 0; stage < 7; stage++) {
              capacityTotal += getDayTarget(stage);
            }

            int token = 0;
            GameLoader.setStatusText(lookupText(112));
            replaceToken(messageBuffer, token++, formatDigits(capacityTotal));
            replaceToken(messageBuffer, token++, formatDigits(resultTotal));
            if (challengeUnlocked) {
              replaceToken(
                  messageBuffer,
                  token++,
                  (new StringBuffer()).append("||").append(lookupText(113))
                      .toString()
              );
            }
            for (; token <= 4; token++) {
              replaceToken(messageBuffer, token, "");
            }

            text = messageBuffer.toString();
            break;
          case 46:
            GameLoader.setStatusText(lookupText(108));
            int start = formatNumber(earnings - roundScore, charBuffer, false);
            replaceToken(
                messageBuffer,
                0,
                String.valueOf(charBuffer, start, 11 - start)
            );
            start = formatNumber(roundScore, charBuffer, false);
            replaceToken(
                messageBuffer,
                1,
                String.valueOf(charBuffer, start, 11 - start)
            );
            start = formatNumber(earnings, charBuffer, false);
            replaceToken(
                messageBuffer,
                2,
                String.valueOf(charBuffer, start, 11 - start)
            );
            start = formatNumber(getDayTarget(dayIndex), charBuffer, false);
            replaceToken(
                messageBuffer,
                3,
                String.valueOf(charBuffer, start, 11 - start)
            );
            start = formatNumber(
                earnings - getTableValue(16, dayIndex, 6),
                charBuffer,
                false
            );
            replaceToken(
                messageBuffer,
                4,
                String.valueOf(charBuffer, start, 11 - start)
            );
            text = messageBuffer.toString();
            break;
          case 55:
            text = lookupText(51 + helpCursor);
            break;
          case 57:
            GameLoader.setStatusText(lookupText(77));
            text = messageBuffer.toString();
            // text has already been copied out, so the grown buffer can be replaced. This keeps one
            // long message from holding a large buffer.
            if (messageBuffer.capacity() > 100) {
              messageBuffer = new StringBuffer(100);
            }
            break;
          case 66:
            text = buildChallengeResultText();
            break;
          default:
            text = null;
            break;
        }
      }
      panel.setText(text);
      activePanel = panel;
    } else if (field == 2) {
      listSize = getListSize();
      if ((listCursor = getListCursor()) >= listSize) {
        setListCursor(listCursor = listSize - 1);
      }
    }
    rebuildSlots();
    rootClock.tick();
    stateStartTime = rootClock.elapsed();
    // The deadline is stateDeadline = stateStartTime + the top 16 bits of column 1. With a start of
    // 1000 and a field of 4000, it is 5000. A zero field means no limit (Integer.MAX_VALUE). If
    // the condition fails, the previous deadline is kept.
    if (checkCondition(getSlotCondition(38) & 0xff)) {
      if ((field = getTableValue(0, currentIndex, 1) >>> 16) > 0) {
        stateDeadline = stateStartTime + field;
      } else {
        stateDeadline = Integer.MAX_VALUE;
      }
    }
    changingState = false;
    markDirty(previous != state);
  }

  private static final boolean pressSlot(int slot) {
    if (slots[slot] != -128) {
      activateSlot(slot);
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
    if (pendingKey != -1) {
      return activateItem(pendingKey);
    }
    return false;
  }

  // Keeps the current choice in range, then runs the action bound to the item.
  private static boolean activateItem(int item) {
    pendingKey = -1;
    if (listSize > 0) {
      int previous = listCursor;
      // The current choice is wrapped into 0..listSize-1 each time. It is written back only when
      // wrapping changed it.
      if ((listCursor = wrapSelection(listCursor, listSize, true)) != previous) {
        markDirty(false);
        setListCursor(listCursor);
      }
    }
    if (activePanel != null && activePanel.getKey() == item) {
      activePanel.select();
      syncPanelSelection();
      return true;
    }
    int state = currentIndex;
    int word;
    if (!checkCondition((word = getSlotCondition(item)) & 0xff)) {
      return false;
    }
    dispatchAction(word >> 8 & 0xff);
    if (state == currentIndex) {
      return runOpcode(word >> 16);
    }
    return false;
  }
}

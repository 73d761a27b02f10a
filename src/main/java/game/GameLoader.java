/*
 * Loads binary resources into GameEngine's static tables and resets the engine's per-day,
 * per-round and per-route state. The loading thread calls initCanvas and then loadDatabase in
 * turn, and the other methods rebuild the route, score state, fire round and actor pool. No state
 * lives in this class: each method reads and writes GameEngine fields directly and relies on its
 * callers to run things in the right order.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameLoader {
    /**
     * Clears the grid and both fire counts, then moves the victim to a random window out of 12 and
     * restarts its state at the current round tick with no soak.
     */
    static void resetGame() {
        for(int i = GameEngine.cellGrid.length; --i >= 0; GameEngine.cellGrid[i] = 0) {
        }

        GameEngine.fireCount = 0;
        GameEngine.extraFires = 0;
        // This is the window under the spray position, with both packed words converted out of
        // fixed point; the victim may not start there.
        int excluded = GameEngine.windowAt(GameEngine.fromFixedPoint(GameEngine.highWord(GameEngine.sprayPosition)), GameEngine.fromFixedPoint(GameEngine.lowWord(GameEngine.sprayPosition)));

        int choice;
        // Draws again until the pick differs from both the previous victim window and the excluded
        // one.
        do {
            choice = GameEngine.randomBelow(12);
        } while(GameEngine.victimWindow == choice || excluded == choice);

        GameEngine.victimWindow = choice;
        GameEngine.victimStateTick = GameEngine.roundTick;
        GameEngine.victimState = 1;
        GameEngine.victimSoak = 0;
    }

    /**
     * Parses /db from scratchBuffer into one flat row-major int array per table, storing each
     * table's column count alongside it. After three skipped bytes come a table count, then for
     * each table a column count, one byte width per column, a two-byte big-endian row count and
     * the values.
     */
    static final void loadDatabase() {
        GameEngine.loadResource("/db");
        int pos = 3;
        byte tableCount = GameEngine.scratchBuffer[pos++];
        GameEngine.dbTables = new int[tableCount][];
        GameEngine.dbTableColumns = new int[tableCount];

        for(int table = 0; table < tableCount; ++table) {
            byte columnCount = GameEngine.scratchBuffer[pos++];
            byte[] columnBytes = new byte[columnCount];

            for(int column = 0; column < columnCount; ++column) {
                columnBytes[column] = GameEngine.scratchBuffer[pos++];
            }

            int rowCount = (GameEngine.scratchBuffer[pos++] & 255) << 8 | GameEngine.scratchBuffer[pos++] & 255;
            int[] values = new int[rowCount * columnCount];
            int valueIndex = 0;

            for(int row = 0; row < rowCount; ++row) {
                for(int column = 0; column < columnCount; ++column) {
                    int value = 0;

                    // big-endian value; only the first byte keeps its sign
                    for(int b = 0; b < columnBytes[column]; ++b) {
                        value <<= 8;
                        int next = GameEngine.scratchBuffer[pos++];
                        // Example: bytes 0xFF 0x10 give -1, then -256 after the shift, then -240.
                        // Masking the later bytes stops their sign bits from overwriting the high
                        // bits.
                        if(b > 0) {
                            next &= 255;
                        }

                        value |= next;
                    }

                    values[valueIndex++] = value;
                }
            }

            GameEngine.dbTables[table] = values;
            GameEngine.dbTableColumns[table] = columnCount;
        }

    }

    /**
     * Prepares the first sound track, creates the single GameScreen and probes key code -6.
     * Failures in sound setup and in the probe are caught, so startup goes on.
     */
    static final void initCanvas() {
        try {
            if((GameEngine.soundPlayer = new SoundPlayer(GameEngine.midiPaths, GameEngine.midiLengths)) != null) {
                SoundPlayer.prepare(0);
            }
        } catch (Exception e) {
        }

        Display.getDisplay(GameEngine.currentEntry);
        if(GameEngine.canvas == null) {
            GameEngine.canvas = GameScreen.getInstance();
        }

        try {
            // Sets keyMinus6MapsToDown when the platform reports key code -6 as game action DOWN.
            if(GameEngine.canvas.getGameAction(-6) == GameScreen.DOWN) {
                GameEngine.keyMinus6MapsToDown = true;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Reads /outfits in three sections: outfits stored in imageBanks by id, palettes of three-byte
     * parts, and five-byte image headers, with imageNeeded and imageCache sized to match. An
     * exception stops reading and leaves the sections read so far in place.
     */
    static final void loadOutfits() {
        try {
            DataInputStream in = new DataInputStream(GameEngine.instance.getClass().getResourceAsStream("/outfits"));
            in.skipBytes(3);
            int outfitCount = in.readUnsignedShort();

            int i;
            for(i = 0; i < outfitCount; ++i) {
                int outfitId = in.readUnsignedShort();
                int headerLength = in.readUnsignedShort();
                byte[] header = new byte[headerLength];
                GameEngine.readFully(in, header, 0, headerLength);
                int entryCount = in.readUnsignedShort();
                byte[] entries = new byte[entryCount << 1];
                GameEngine.readFully(in, entries, 0, entryCount << 1);
                // Each outfit is repacked as the header length, the header, the entry count and
                // the two-byte entries, with lengths high byte first. A 5-byte header with 3
                // entries needs 5 + 4 + 6 = 15 bytes.
                byte[] outfit = new byte[headerLength + 4 + (entryCount << 1)];
                GameEngine.imageBanks[outfitId] = outfit;
                outfit[0] = (byte)(headerLength >> 8);
                outfit[1] = (byte)headerLength;
                System.arraycopy(header, 0, outfit, 2, headerLength);
                outfit[headerLength + 2] = (byte)(entryCount >> 8);
                outfit[headerLength + 3] = (byte)entryCount;
                System.arraycopy(entries, 0, outfit, headerLength + 4, entryCount << 1);
            }

            GameEngine.paletteCount = in.readUnsignedShort();
            GameEngine.palettes = new byte[GameEngine.paletteCount][];

            for(i = 0; i < GameEngine.paletteCount; ++i) {
                int partCount = in.readUnsignedShort();
                byte[] sprite = new byte[partCount * 3];
                GameEngine.readFully(in, sprite, 0, partCount * 3);
                GameEngine.palettes[i] = sprite;
            }

            GameEngine.imageCount = in.readUnsignedShort();
            GameEngine.imageHeaders = new byte[GameEngine.imageCount][];
            GameEngine.imageNeeded = new byte[GameEngine.imageCount];
            GameEngine.imageCache = new Image[GameEngine.imageCount];

            for(i = 0; i < GameEngine.imageCount; ++i) {
                byte[] frame = new byte[5];
                GameEngine.readFully(in, frame, 0, 5);
                GameEngine.imageHeaders[i] = frame;
            }

            in.close();
        } catch (Exception e) {
        }

    }

    /**
     * Always passes 1 as the pager's body font; the fourth argument is not read.
     */
    static final void addPager(TextPager pager, int slot, long bounds, int unused, int headingFont, int index) {
        pager.setup(bounds, 1, headingFont, index);
        GameEngine.entities[slot] = pager;
    }

    /**
     * Resets the car and adds two type-7 vehicles at the smallest and largest int y. It then
     * places the day's obstacles, given 260 and the route length minus 520, followed by traffic
     * and 12 roadside vehicles. Days 5 and 6 get all three obstacle kinds, and day values outside
     * 1 to 6 get none.
     */
    static final void startLevel(byte mapX, byte mapY) {
        if(!GameEngine.player.active) {
            GameEngine.player.setScreenPosition(0, 0);
        }

        GameEngine.routeStartX = mapX;
        GameEngine.routeStartY = mapY;
        GameEngine.setMapPosition(GameEngine.routeStartX, GameEngine.routeStartY);
        Vehicle.resetCar(true);
        Vehicle vehicle;
        (vehicle = new Vehicle(7)).y = Integer.MIN_VALUE;
        Vehicle.addVehicle(vehicle);
        (vehicle = new Vehicle(7)).y = Integer.MAX_VALUE;
        Vehicle.addVehicle(vehicle);
        int spawnY = GameEngine.getRouteLength() - 520;
        switch(GameEngine.dayIndex) {
        case 1:
            GameEngine.placeBarriers(260, spawnY);
            break;
        case 2:
            GameEngine.placeDebrisPatches(260, spawnY);
            break;
        case 3:
            GameEngine.placeCarConvoys(260, spawnY);
            break;
        case 4:
            GameEngine.placeCarConvoys(260, spawnY);
            break;
        case 5:
        case 6:
            GameEngine.placeCarConvoys(260, spawnY);
            GameEngine.placeDebrisPatches(260, spawnY);
            GameEngine.placeBarriers(260, spawnY);
        }

        GameEngine.placeTrafficCars(260, spawnY);

        for(int i = 0; i < 12; ++i) {
            (vehicle = new Vehicle(6)).x = (RandomSource.nextInt() & 1) == 0?80:-80;
            vehicle.y = GameEngine.abs(RandomSource.nextInt() % GameEngine.getRouteLength());
            Vehicle.addVehicle(vehicle);
        }

    }

    static final void startLevelAt(int station) {
        GameEngine.player.layer = station;
        startLevel(GameEngine.stationX[station], GameEngine.stationY[station]);
    }

    /**
     * Reads dayIndex for the new target, so dayIndex must already name the new day.
     */
    static final void resetPlayer() {
        GameEngine.earnings = 0;
        GameEngine.dayStartTick = GameEngine.tickCount;
        GameEngine.overlayStartTime = 0;
        GameEngine.clearEmergencies();
        GameEngine.spawnInitialEmergencies();
        GameEngine.dayTarget = GameEngine.getDayTarget(GameEngine.dayIndex);
    }

    /**
     * The view centre sits at the origin plus (88, 102), which is half of GameScreen's 176 by 204
     * size.
     */
    public static void initPosition() {
        GameEngine.worldOriginX = GameEngine.toFixedPoint(72);
        GameEngine.worldOriginY = GameEngine.toFixedPoint(72);
        GameEngine.setViewCenter(GameEngine.packLong(GameEngine.worldOriginX + GameEngine.toFixedPoint(88), GameEngine.worldOriginY + GameEngine.toFixedPoint(102)));
        GameEngine.updateView();
    }

    /**
     * Only the first call creates the 64 pooled actors, each told its own slot; later calls clear
     * the pool and keep those objects.
     */
    static void initPool() {
        if(GameEngine.poolReady) {
            GameEngine.clearActorPool();
        } else {
            for(int i = 63; i >= 0; --i) {
                GameEngine.actorPool[i] = new PooledActor(GameEngine.instance, i);
            }

            GameEngine.pooledCount = 0;
            GameEngine.poolReady = true;
        }

    }

    static void setStatusText(String status) {
        GameEngine.messageBuffer.setLength(0);
        if(status != null) {
            GameEngine.messageBuffer.append(status);
        }

    }
}

package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameLoader {
    static void resetGame() {
        for(int i = GameEngine.flags.length; --i >= 0; GameEngine.flags[i] = 0) {
        }

        GameEngine.stateA = 0;
        GameEngine.stateB = 0;
        // Picks a value from 0–11 that differs from both the previous choice and the slot worked
        // out from the seed data.
        int excluded = GameEngine.pickSlot(GameEngine.hashOf(GameEngine.digestA(GameEngine.seedData)), GameEngine.hashOf(GameEngine.digestB(GameEngine.seedData)));

        int choice;
        do {
            choice = GameEngine.random(12);
        } while(GameEngine.lastChoice == choice || excluded == choice);

        GameEngine.lastChoice = choice;
        GameEngine.mode = GameEngine.defaultMode;
        GameEngine.stateL = 1;
        GameEngine.stateM = 0;
    }

    static final void loadDatabase() {
        GameEngine.loadResource("/db");
        // The first 3 bytes are skipped. Then come the table count and, per table, the byte width
        // of each column, a big-endian 16-bit row count, and the values row by row.
        int pos = 3;
        byte tableCount = GameEngine.dbData[pos++];
        GameEngine.tables = new int[tableCount][];
        GameEngine.tableWidths = new int[tableCount];

        for(int table = 0; table < tableCount; ++table) {
            byte columnCount = GameEngine.dbData[pos++];
            byte[] columnBytes = new byte[columnCount];

            for(int column = 0; column < columnCount; ++column) {
                columnBytes[column] = GameEngine.dbData[pos++];
            }

            int rowCount = (GameEngine.dbData[pos++] & 255) << 8 | GameEngine.dbData[pos++] & 255;
            int[] values = new int[rowCount * columnCount];
            int valueIndex = 0;

            for(int row = 0; row < rowCount; ++row) {
                for(int column = 0; column < columnCount; ++column) {
                    int value = 0;

                    // big-endian value; only the first byte keeps its sign
                    for(int b = 0; b < columnBytes[column]; ++b) {
                        value <<= 8;
                        int next = GameEngine.dbData[pos++];
                        if(b > 0) {
                            next &= 255;
                        }

                        value |= next;
                    }

                    values[valueIndex++] = value;
                }
            }

            GameEngine.tables[table] = values;
            GameEngine.tableWidths[table] = columnCount;
        }

    }

    static final void initCanvas() {
        try {
            // Sound failures are ignored, so the game still starts without audio.
            if((GameEngine.sound = new SoundPlayer(GameEngine.soundDataA, GameEngine.soundDataB)) != null) {
                SoundPlayer.start(0);
            }
        } catch (Exception e) {
        }

        Display.getDisplay(GameEngine.midlet);
        if(GameEngine.screen == null) {
            GameEngine.screen = GameScreen.getInstance();
        }

        try {
            // Sets rightSoftKeyMapped when the platform reports key code -6 as game action 6.
            if(GameEngine.screen.getGameAction(-6) == 6) {
                GameEngine.rightSoftKeyMapped = true;
            }
        } catch (Exception e) {
        }

    }

    static final void loadOutfits() {
        try {
            // A read error stops loading silently, which can leave later tables unset.
            DataInputStream in = new DataInputStream(GameEngine.engine.getClass().getResourceAsStream("/outfits"));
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
                // Repacked as a 2-byte length, the header, a 2-byte entry count, then 2 bytes per
                // entry.
                byte[] outfit = new byte[headerLength + 4 + (entryCount << 1)];
                GameEngine.outfits[outfitId] = outfit;
                outfit[0] = (byte)(headerLength >> 8);
                outfit[1] = (byte)headerLength;
                System.arraycopy(header, 0, outfit, 2, headerLength);
                outfit[headerLength + 2] = (byte)(entryCount >> 8);
                outfit[headerLength + 3] = (byte)entryCount;
                System.arraycopy(entries, 0, outfit, headerLength + 4, entryCount << 1);
            }

            GameEngine.spriteCount = in.readUnsignedShort();
            GameEngine.sprites = new byte[GameEngine.spriteCount][];

            for(i = 0; i < GameEngine.spriteCount; ++i) {
                int partCount = in.readUnsignedShort();
                // Three bytes per sprite part.
                byte[] sprite = new byte[partCount * 3];
                GameEngine.readFully(in, sprite, 0, partCount * 3);
                GameEngine.sprites[i] = sprite;
            }

            GameEngine.frameCount = in.readUnsignedShort();
            GameEngine.frames = new byte[GameEngine.frameCount][];
            GameEngine.frameFlags = new byte[GameEngine.frameCount];
            GameEngine.images = new Image[GameEngine.frameCount];

            for(i = 0; i < GameEngine.frameCount; ++i) {
                byte[] frame = new byte[5];
                GameEngine.readFully(in, frame, 0, 5);
                GameEngine.frames[i] = frame;
            }

            in.close();
        } catch (Exception e) {
        }

    }

    static final void addActor(TextPager pager, int slot, long anchor, int unused, int x2, int index) {
        pager.setup(anchor, 1, x2, index);
        GameEngine.textPagers[slot] = pager;
    }

    static final void startLevel(byte levelA, byte levelB) {
        if(!GameEngine.level.loaded) {
            GameEngine.level.open(0, 0);
        }

        GameEngine.levelA = levelA;
        GameEngine.levelB = levelB;
        GameEngine.loadLevel(GameEngine.levelA, GameEngine.levelB);
        Vehicle.updateAll(true);
        Vehicle vehicle;
        (vehicle = new Vehicle(7)).y = -2147483648;
        Vehicle.addVehicle(vehicle);
        (vehicle = new Vehicle(7)).y = 2147483647;
        Vehicle.addVehicle(vehicle);
        int spawnY = GameEngine.viewBottom() - 520;
        switch(GameEngine.mapType) {
        case 1:
            GameEngine.spawnRowB(260, spawnY);
            break;
        case 2:
            GameEngine.spawnRowA(260, spawnY);
            break;
        case 3:
            GameEngine.spawnRowC(260, spawnY);
            break;
        case 4:
            GameEngine.spawnRowC(260, spawnY);
            break;
        case 5:
        case 6:
            GameEngine.spawnRowC(260, spawnY);
            GameEngine.spawnRowA(260, spawnY);
            GameEngine.spawnRowB(260, spawnY);
        }

        GameEngine.spawnRowD(260, spawnY);

        for(int i = 0; i < 12; ++i) {
            (vehicle = new Vehicle(6)).x = (RandomSource.nextInt() & 1) == 0?80:-80;
            vehicle.y = GameEngine.xPos(RandomSource.nextInt() % GameEngine.viewBottom());
            Vehicle.addVehicle(vehicle);
        }

    }

    static final void startLevelAt(int levelIndex) {
        GameEngine.level.levelIndex = levelIndex + 0;
        startLevel(GameEngine.levelATable[levelIndex], GameEngine.levelBTable[levelIndex]);
    }

    static final void resetPlayer() {
        GameEngine.playerAnim = 0;
        GameEngine.playerStart = GameEngine.startX;
        GameEngine.pendingTimer = 0;
        GameEngine.resetScores();
        GameEngine.resetEntities();
        GameEngine.playerBase = GameEngine.baseFor(GameEngine.mapType);
    }

    public static void initPosition() {
        GameEngine.originX = GameEngine.scaled(72);
        GameEngine.originY = GameEngine.scaled(72);
        GameEngine.setCameraPos(GameEngine.packPos(GameEngine.originX + GameEngine.scaled(88), GameEngine.originY + GameEngine.scaled(102)));
        GameEngine.refreshView();
    }

    static void initPool() {
        // The first call creates 64 actors indexed 0–63; later calls reset the pool.
        if(GameEngine.poolReady) {
            GameEngine.resetPool();
        } else {
            for(int i = 63; i >= 0; --i) {
                GameEngine.pool[i] = new PooledActor(GameEngine.engine, i);
            }

            GameEngine.pooledCount = 0;
            GameEngine.poolReady = true;
        }

    }

    static void setStatusText(String status) {
        GameEngine.statusText.setLength(0);
        if(status != null) {
            GameEngine.statusText.append(status);
        }

    }
}

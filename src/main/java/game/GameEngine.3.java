package game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game engine. Implements Runnable to run image loading and
 * supporting tasks on separate threads.
 */
public final class GameEngine implements Runnable {

    static Image screenImage;

    /**
     * When set, the repaint thread stops and the game exits.
     */
    private static boolean exitRequested;

    static Renderer renderer;

    static final int gameHeight = toFixedPoint(146);

    /**
     * Time budget of one frame in milliseconds.
     */
    static int frameTime;

    protected static GameScreen canvas;

    /**
     * Static reference to the single engine instance.
     */
    static GameEngine instance;

    /**
     * Synchronisation object shared by the worker threads.
     */
    public static final Object lock;

    public static String[] stringTable;

    public static int[] valueTable;

    protected static Graphics graphics;

    /**
     * Music volume shown by the options menu.
     */
    private static int audioMode;

    /**
     * Load progress: [0] = total items to load, [1] = items loaded so far.
     */
    static int[] loadStats;

    /**
     * Load-request state that the current images were loaded for.
     */
    private static int loadedStateA;

    /**
     * Reset to 0 whenever a new load state is taken.
     */
    private static int progress;

    private static int loadedStateB;

    private static int loadedStateC;

    private static boolean dataLoaded;

    /**
     * True once all images needed for the current state are loaded.
     */
    private static boolean imageLoadFinished;

    private static boolean imageDecoded;

    /**
     * True once all pending resource loads have been processed.
     */
    private static boolean resourcesReady;

    private static long lastCheckTime;

    /**
     * True while a load cycle is in progress.
     */
    private static boolean loadCycleStarted;

    /**
     * Set once the background loader has finished its work.
     */
    private static boolean loaderDone;

    /**
     * Requested load state; a change triggers a new image load.
     */
    private static int currentStateA;

    private static int currentStateB;

    private static int currentStateC;

    static byte[][] imageHeaders;

    static byte[][] pageData;

    static int pageCount;

    /**
     * Cache of decoded Image objects indexed by page key.
     */
    static Image[] imageCache;

    /**
     * Marks which pages are needed by the current state.
     */
    static byte[] flagBuffer;

    /**
     * Number of entries in flagBuffer and imageCache.
     */
    static int flagCount;

    private static boolean active;

    /**
     * Fonts used by the UI.
     */
    static Font[] fonts;

    private static long lastTimestamp;

    /**
     * Texts registered as containing underscore-joined words.
     */
    private static String[] joinedWords;

    /**
     * Layout tag kind found by scanTagType ('l', 'c', 'i' or 0).
     */
    static char tagKind;

    /**
     * Lookup table for crc32.
     */
    private static int[] crcTable;

    /**
     * Cursor of menu screen 1, kept apart from optionValues.
     */
    static int screen1Cursor;

    /**
     * Cursor of menu screen 53, kept apart from optionValues.
     */
    static int screen53Cursor;

    private static int screen64Cursor;

    /**
     * Registered worker threads.
     */
    private static Thread[] threads;

    /**
     * Counts the iterations of the repaint loop.
     */
    static int paintCount;

    /**
     * Selected value per menu screen.
     */
    private static int[] optionValues;

    /**
     * Index of the current menu screen.
     */
    static int currentScreen;

    /**
     * Item ids of the current menu.
     */
    private static int[] itemIds;

    /**
     * Returned as the size of every menu screen other than 1, 53 and 64.
     */
    private static int itemCount;

    static boolean dirty;

    static boolean busy;

    private static int[] scratchValues;

    /**
     * Off-screen back-buffer image used as the drawing target.
     */
    static Image backBuffer;

    /**
     * Graphics context bound to the back-buffer image.
     */
    static Graphics backGraphics;

    /**
     * Whether the sound is on.
     */
    static boolean soundOn;

    /**
     * True when the game continues from saved data.
     */
    static boolean gameResumed;

    private static byte progressLevel;

    /**
     * Resource loads requested for the next load cycle (bit 0 = game data, bit 1 = level setup).
     */
    private static int requestedLoads;

    /**
     * Resource loads still to do (bit 0 = game data, bit 1 = level setup, bit 2 = back buffer).
     */
    private static int pendingLoads;

    static boolean gameOverFlag;

    static int msgCount;

    static int selectedIndex2;

    /**
     * The level setup clears the first 15 entries.
     */
    static final String[] labelNames;

    static Actor player;

    static final byte[] headerBytes;

    static final RandomSource random;

    static int scrollOffset;

    private static boolean fullUnlock;

    private static boolean[] cleared;

    /**
     * How the game starts: 0 = new game, 1 = load saved game, other = continue.
     */
    static int startMode;

    static byte saveState;

    static int stageIndex;

    static int stageValue;

    static int[] stageStates;

    static byte spawnState;

    static int countdown;

    /**
     * Find the length of the next wrapped line within text.
     * Handles hyphen and underscore breaking and the '|' forced line break.
     *
     * @param fontIndex font passed to Renderer.charWidth2
     * @param maxWidth  maximum pixel width per line
     * @param text      full text string
     * @param start     index where the line starts
     * @return number of characters consumed (including trailing spaces), 0 if empty
     */
    static final int measureLine(int fontIndex, int maxWidth, String text, int start) {
        // tagKind is shared static state that scanTagType overwrites on every call. The indent
        // decision therefore comes from the layout tag in force before this line.
        int textLength;
        if ((textLength = text.length()) < 1
                || start >= textLength) {
            return 0;
        }

        int breakAt = -1; // Last usable break position
        int pos = start;

        boolean forceBreak = false;
        char ch;

        // Scanning begins two characters before start. With start below 2 nothing is scanned and
        // tagKind becomes 0, so the line gets no indent.
        scanTagType(text, start - 2);

        // Indented lines start 17px in
        int width = 'i' == tagKind ? 17 : 0;

        // Space, tab, hyphen and underscore are consumed even when they push width past maxWidth.
        // Only other characters are left for the next line.
        while (!forceBreak && width < maxWidth && pos < textLength) {
            ch = text.charAt(pos);

            if (ch == '{') {
                pos++;
                // Skip the tag; a 't' inside it moves to the next 17px tab stop
                while (ch != '}'
                        && pos < textLength) {
                    ch = text.charAt(pos);
                    if (ch == 't') {
                        // Tab stops fall every 17 pixels: width 20 moves to 34, width 0 moves to
                        // 17.
                        width = ((width / 17) + 1) * 17;
                    }
                    pos++;
                }
                // After a tag, ch holds the character following the closing brace, and the break
                // rules below then apply to it. A tag that runs to the end of the text adds no
                // width.
                if (pos < textLength) {
                    ch = text.charAt(pos);
                    width += Renderer.charWidth2(fontIndex, ch);
                }
            } else {
                width += Renderer.charWidth2(fontIndex, ch);
            }
            int numToC;

            if (ch == ' '
                    || ch == '\t') {
                // No break before a digit that follows a digit, nor before ':', '?' or '!'
                if (pos < textLength - 1) {
                    numToC = text.charAt(pos + 1);
                    // A space between two digits, as in 10 000, is not a break point, so grouped
                    // numbers stay on one line.
                    if (numToC >= '0'
                            && numToC <= '9') {
                        if (pos > 0) {
                            char cTmpB = text.charAt(pos - 1); // Preceding char (for digit check)
                            if (cTmpB < '0'
                                    || cTmpB > '9') {
                                breakAt = pos;
                            }
                        }
                    } else if (numToC != ':'
                            && numToC != '?'
                            && numToC != '!') {
                        breakAt = pos;
                    }

                } else {
                    // A space that is the last character of the text is always a break point.
                    breakAt = pos;
                }
            } else if (ch == '-'
                    && width < maxWidth) {
                // Record break position after hyphens while width remains
                breakAt = pos;
            } else if (ch == '_'
                    && width < maxWidth) {
                // The underscore is a break point, but its width is removed below, so it counts as
                // zero width when the line does not break there.
                breakAt = pos;
                // Remember texts that contain underscore-joined words
                String word = text;
                if (joinedWords == null) {
                    joinedWords = new String[20];
                }
                // At most 20 distinct texts are registered, and once all slots are taken new texts
                // are not recorded. The whole text is stored, not just the word.
                for (numToC = 0; numToC < 20; numToC++) {
                    if (joinedWords[numToC] == null) {
                        joinedWords[numToC] = word;
                        break;
                    }
                    if (joinedWords[numToC].equals(word)) {
                        break;
                    }
                }
                // The underscore itself takes no width
                width -= Renderer.charWidth2(fontIndex, ch);
            } else if (ch == '|') {
                // The '|' is still consumed by the increment below and counted in the returned
                // length.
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
                        || ch == '\t') && pos < textLength) {
                    ch = text.charAt(pos);
                    pos++;
                }
                return pos - start;
            }
            // When the line overflowed inside a word, it is cut just after the last space, hyphen
            // or underscore. With no break point, the word is split where the width ran out.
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
        // A tag is exactly three characters "{k}" and must end before endAt. With endAt 8, a tag
        // at index 5 is found but one at index 6 is not. A '{' that starts no matching tag is
        // skipped together with the next two characters.
        int idx = str.indexOf('{', startFrom);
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
        if (joinedWords == null) {
            return false;
        }
        // Slots are filled in order and never cleared, so the first empty slot ends the search.
        for (int i = 0; i < 20; i++) {
            if (joinedWords[i] == null) {
                return false;
            }
            if (joinedWords[i].equals(text)) {
                int uPos;
                // Only the first underscore at or after pos is checked, and it must lie before pos
                // + len.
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
        // pos must be below text.length(). A negative pos skips the loop and stores 0.
        while (pos >= 0) {
            char ch = text.charAt(pos);
            // A '|' line break ends the search, so a forced break resets the layout to none.
            if (ch == '|') {
                tagKind = '\0';
                return;
            }
            if (ch == '}'
                    && pos > 1
                    && text.charAt(pos - 2) == '{') {
                char kind;
                // Tags of other kinds, such as {t}, are passed over and the search continues.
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
     * Create a TextPager with wrapping enabled.
     *
     * @return a new TextPager with wrap=true
     */
    public static TextPager createEnabledRecord() {
        TextPager record;
        (record = new TextPager(0)).wrap = true;
        return record;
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

        // outputBuf must hold 93 bytes of fixed chunk overhead plus the palette length and
        // rawLength. A 16x8 image with a 12-byte palette needs 93 + 12 + 136 = 241 bytes. Nothing
        // is compressed, so the size grows linearly with the pixel count.
        int pos, chunkStart, posA, posB;

        // PNG signature
        pos = writeIntBE(outputBuf, 0, -1991225785);
        pos = writeIntBE(outputBuf, pos, 218765834);

        // IHDR chunk: 8-bit indexed colour, no interlace
        pos = writeIntBE(outputBuf, pos, 13);
        // chunkStart is taken after the length field, so each CRC covers the chunk type and data
        // but not the length, as PNG requires.
        chunkStart = pos;
        pos = writeIntBE(outputBuf, pos, 1229472850);
        pos = writeIntBE(outputBuf, pos, width);
        pos = writeIntBE(outputBuf, pos, height);
        // This packs the four one-byte IHDR fields that follow width and height: bit depth, colour
        // type, compression and filter. The zero byte written next is the interlace method.
        pos = writeIntBE(outputBuf, pos, 134414336);
        outputBuf[pos++] = 0;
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
        // Mode 0 reads the input directly. Any other mode works on a copy, so imageData itself is
        // never modified.
        if (mode == 0) {
            pixels = imageData;
        } else {
            pixels = new byte[width * height];
            switch (mode & 3) {
                case 1:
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
                // Reached when only the flip bits 2 and 3 are set.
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
        // The chunk length is rawLength plus 11: two zlib header bytes, five stored-block header
        // bytes and four Adler-32 bytes. For a 16x8 image rawLength is 128 + 8 = 136, so 147 is
        // written.
        pos = writeIntBE(outputBuf, pos, rawLength + 11);
        chunkStart = pos;
        pos = writeIntBE(outputBuf, pos, 1229209940);
        outputBuf[pos++] = 120;
        outputBuf[pos++] = -38; // zlib header
        outputBuf[pos++] = 1; // final stored block
        // A stored block keeps its length in two bytes, so rawLength must stay below 65536. Only
        // the low 16 bits are written here and in the complement that follows.
        outputBuf[pos++] = (byte) rawLength;
        outputBuf[pos++] = (byte) (rawLength >>> 8);
        // Deflate requires the stored-block header to repeat the length as its ones' complement,
        // low byte first.
        outputBuf[pos++] = (byte) (rawLength ^ 255);
        outputBuf[pos++] = (byte) ((rawLength >>> 8) ^ 255);

        // Raw rows with filter byte (0 = None) prepended to each row
        int dataStart = pos;
        // Every row gets its own filter byte, which is why rawLength adds height to the pixel
        // count.
        for (int j = 0; j < height; j++) {
            outputBuf[pos++] = 0;
            System.arraycopy(pixels, j * width, outputBuf, pos, width);
            pos += width;
        }

        // Adler-32 checksum over raw row data
        int remaining = pos - dataStart;
        int idx = dataStart;
        int sumA = 1;
        int sumB = 0;
        while (remaining > 0) {
            // 5552 is the longest run whose sums cannot overflow 32 bits before the modulo. This
            // lets the sums be reduced once per run instead of once per byte.
            int chunk = remaining < 5552 ? remaining : 5552;
            remaining -= chunk;
            while (chunk-- > 0) {
                sumA += outputBuf[idx++] & 255;
                sumB += sumA;
            }
            // 65521 is the largest prime below 65536, the Adler-32 modulus.
            sumA %= 65521;
            sumB %= 65521;
        }
        // Adler-32 is stored big-endian with the second sum in the high half. It covers the raw
        // rows including their filter bytes, not the zlib header.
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
        // The byte cast keeps only the low eight bits, so the signed shift on the top byte gives
        // the same result as an unsigned one.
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
        // The CRC starts at all ones and is inverted at the end, as in the standard CRC-32 used by
        // PNG and zlib.
        int crc = -1;
        // The table is built on the first call and reused afterwards.
        if (crcTable == null) {
            crcTable = new int[256];
            int i, j, v;
            for (i = 0; i < 256; i++) {
                v = i;
                for (j = 7; j >= 0; j--) {
                    if ((v & 1) != 0) {
                        // 0xEDB88320 is the reflected CRC-32 polynomial, so bits are processed low
                        // bit first.
                        v = (int) (0xEDB88320L ^ (v >>> 1));
                    } else {
                        v >>>= 1;
                    }
                }
                crcTable[i] = v;
            }
        }

        while (--len >= 0) {
            crc = crcTable[(crc ^ b[off++]) & 255] ^ (crc >>> 8);
        }
        // The result is masked into a long so it is never negative. Callers cast it back to int to
        // write the four bytes.
        return ~crc & 0xffffffffL;
    }

    /**
     * Get the selected value of the current menu screen.
     *
     * @return current value of the selected option
     */
    public static final int getModeValue() {
        // Screens 1, 53 and 64 keep their own cursors. Every other screen indexes optionValues by
        // its screen number, so that array must cover the highest such screen index.
        switch (currentScreen) {
            case 1:
                return screen1Cursor;
            case 53:
                return screen53Cursor;
            case 64:
                return screen64Cursor;
            default:
                return optionValues[currentScreen];
        }
    }

    /**
     * Set the selected value of the current menu screen.
     *
     * @param val new value
     */
    private static void setModeValue(int val) {
        // The old value is read before the write so applyKeyMask runs only on a real change.
        // Setting the same value again triggers nothing further.
        int oldValue = getModeValue();
        switch (currentScreen) {
            case 1:
                screen1Cursor = val;
                break;
            case 53:
                screen53Cursor = val;
                break;
            case 64:
                screen64Cursor = val;
                break;
            default:
                recordChoice(val);
                break;
        }
        // Apply side-effects when the value changes
        if (val != oldValue) {
            applyKeyMask();
        }
    }

    /**
     * Get the number of selectable items on the current menu screen.
     *
     * @return item count
     */
    public static final int getModeSize() {
        switch (currentScreen) {
            case 1:
                return 2;

            case 53:
                // Screen 53 has 3 fixed entries plus progressLevel + 3 more, capped at 6.
                // progressLevel 0 gives 6 items, 2 gives 8, and 3 or more gives 9; fullUnlock
                // always gives 9.
                return 3 + min(fullUnlock ? 6 : progressLevel + 3, 6);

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
    public static final int getModeFlags(int index) {
        switch (currentScreen) {
            case 1:
            case 53:
                return 0;

            case 64:
                // cleared needs an entry for each of the six items of screen 64. 1073741825 equals
                // 0x40000000 | 1.
                if (cleared[index]) {
                    return 1073741825;
                } else {
                    return 0;
                }
            default:
                break;
        }
        int itemId;
        // Screen 18 skips one value. Indexes 0 and 1 map to 0 and 1, index 2 maps to 5, and index
        // 3 onward maps to index - 1, so 3 gives 2.
        if (currentScreen == 18) {
            if (index < 2) {
                return 0x40000000 | index;
            }
            if (index == 2) {
                return 1073741829;
            }
            return 0x40000000 | (index - 1);
        }

        // An index above itemCount yields the id -128, which matches neither audio item and so
        // gets flags 0. For the two audio items, the current setting is ORed in below the
        // 0x10000000 flag.
        if ((itemId = itemCount < index ? -128 : itemIds[index])
                == 25) {
            return 0x10000000 | audioMode;        // Music volume
        }
        if (itemId == 26) {
            return 0x10000000 | (soundOn ? 1 : 0);        // Sound toggle
        }
        return 0;
    }

    /**
     * Get the display name of a menu item.
     *
     * @param index item index
     * @return name string for this item
     */
    public static final String getModeName(int index) {
        // Screen 1 shows text 44 for index 0 and text 42 for any other index. Generic menus read
        // GameTexts.texts at the item id plus 3.
        switch (currentScreen) {
            case 1:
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
        // Only slots 0, 2 and 3 have tasks. A thread in slot 1 does nothing and releases its slot.
        // A thread not found in the first four slots returns without touching any slot.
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
                switch (threadIndex) {
                    case 0:
                        // Background resource loader
                        while (true) {
                            // Each pass holds lock for the whole load step, so other threads that
                            // take lock never see a half-finished step.
                            synchronized (lock) {
                                if (isLoaderStopped()) {
                                    break;
                                }
                                // Snapshot the load-request parameters
                                int stateA = currentStateA;
                                int stateB = currentStateB;
                                int stateC = currentStateC;
                                final long now = System.currentTimeMillis();

                                // A cycle starts by moving requestedLoads into pendingLoads.
                                // Requests made after this point stay in requestedLoads until the
                                // next cycle. A missing back buffer is always added.
                                if (!loadCycleStarted) {
                                    lastCheckTime = now;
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

                                    // With nothing to load, the progress counters keep their old
                                    // values.
                                    resourcesReady = dirtyCount == 0;
                                    if (!resourcesReady) {
                                        loadStats[0] = dirtyCount;    // Total items to process
                                        loadStats[1] = 0;    // Items completed so far
                                    }
                                    loadCycleStarted = true;
                                }

                                boolean done;
                                // A matching state means loading continues. Any difference goes to
                                // the else branch, which first recomputes the needed pages.
                                if (stateA == loadedStateA
                                        && stateB == loadedStateB
                                        && stateC == loadedStateC) {
                                    if (!dataLoaded
                                            || !imageLoadFinished
                                            || !imageDecoded
                                            || !resourcesReady) {
                                        // Do load steps until the frame's time budget is used up
                                        int budget = frameTime;
                                        boolean worked;
                                        do {
                                            if (!imageLoadFinished) {
                                                imageLoadFinished = finishImageLoading();
                                                worked = true;
                                            } else if (!imageDecoded) {
                                                imageDecoded = true;
                                                worked = true;
                                            } else if (!dataLoaded) {
                                                dataLoaded = true;
                                                worked = true;
                                            } else if (!resourcesReady) {
                                                // Process the next pending load
                                                if ((pendingLoads & 1) != 0) {
                                                    loadSaveData("gamedata");
                                                    pendingLoads &= ~1;
                                                    loadStats[1]++;
                                                } else if ((pendingLoads & 2) != 0) {
                                                    // The player and vehicle are created only once, and
                                                    // later level setups reuse them.
                                                    if (player == null) {
                                                        player = new PooledActor(instance, -1);
                                                        player.layer = 0;
                                                        Vehicle.player = new Vehicle(1);
                                                        System.gc();
                                                    }
                                                    // Re-initialise the per-level state
                                                    scrollOffset = 0;
                                                    loadLevelData();
                                                    // labelNames must have at least 15 entries.
                                                    for (int j = 0; j < 15; j++) {
                                                        labelNames[j] = null;
                                                    }
                                                    msgCount = 0;
                                                    selectedIndex2 = -1;
                                                    gameOverFlag = true;
                                                    spawnState = 0;
                                                    countdown = Integer.MAX_VALUE;
                                                    // startMode 0 starts over and writes fresh game
                                                    // data. Mode 1 rebuilds from "emmagf" and writes
                                                    // both records. Any other value continues from
                                                    // "emmagf".
                                                    if (startMode == 0) {
                                                        resetStage();
                                                        GameLoader.resetPlayer();
                                                        gameResumed = false;
                                                        saveSaveData("gamedata");
                                                    } else if (startMode == 1) {
                                                        loadSaveData("emmagf");
                                                        if (player.active) {
                                                            player.removeFromWorld();
                                                        }

                                                        stageStates[stageIndex] = 0;
                                                        if (saveState == 2) {
                                                            saveState = 4;
                                                            stageIndex--;
                                                        }
                                                        GameLoader.resetPlayer();
                                                        gameResumed = true;
                                                        saveState = 1;
                                                        saveSaveData("gamedata");
                                                        saveSaveData("emmagf");
                                                    } else {
                                                        loadSaveData("emmagf");
                                                        if (spawnState == 0) {
                                                            spawnOneUnit(false);
                                                        }
                                                        if (saveState != 2 && saveState != 3) {
                                                            stageValue = getCapacity(stageIndex);
                                                        } else {
                                                            GameLoader.resetPlayer();
                                                        }
                                                        if (saveState == 2) {
                                                            gameResumed = true;
                                                            saveState = 4;
                                                            saveSaveData("gamedata");
                                                            saveSaveData("emmagf");
                                                        }
                                                    }
                                                    pendingLoads &= ~2;
                                                    loadStats[1]++;
                                                } else if ((pendingLoads & 4) != 0) {
                                                    // The buffer is created only if still missing, so a
                                                    // later cycle never replaces an existing one.
                                                    if (backBuffer == null) {
                                                        backGraphics = (backBuffer = Image.createImage(198, 234)).getGraphics();
                                                    }
                                                    pendingLoads &= ~4;
                                                    loadStats[1]++;
                                                }
                                                resourcesReady = pendingLoads == 0;
                                                worked = true;
                                            } else {
                                                worked = false; // Nothing left to do
                                            }
                                        } while (worked && System.currentTimeMillis() - now < budget);
                                        done = false;
                                    } else if (now - lastCheckTime >= 1000L) {
                                        loadCycleStarted = false;
                                        done = true;
                                    } else {
                                        done = false;
                                    }
                                } else {
                                    // Remember the new load state
                                    loadedStateA = stateA;
                                    loadedStateB = stateB;
                                    loadedStateC = stateC;
                                    // Restart the progress counters if the last cycle was complete
                                    if (resourcesReady) {
                                        loadStats[0] = 0;
                                        loadStats[1] = 0;
                                    }
                                    int loadCount = 0;

                                    // Clear the mark table, then mark the pages needed by every slot
                                    for (int i = 0; i < flagCount; i++) {
                                        flagBuffer[i] = 0;
                                    }
                                    // 70 slots are checked, and every key from getSpriteFrameValue
                                    // must be below flagCount.
                                    for (int i = 0; i < 70; i++) {
                                        if (needsImage(i)) {
                                            int pageCount2 = getSpriteDataSize(i);
                                            for (int p = 0; p < pageCount2; p++) {
                                                int key = getSpriteFrameValue(i, p);
                                                flagBuffer[key] = 1;
                                            }
                                        }
                                    }

                                    // Free cached images no longer needed and count those still to load
                                    for (int i = 0; i < flagCount; i++) {
                                        // Pages no longer needed are dropped even if already
                                        // decoded, and a later state that needs them loads them
                                        // again.
                                        if (flagBuffer[i] == 0) {
                                            imageCache[i] = null;
                                        } else if (imageCache[i] == null) {
                                            loadCount++; // Needs loading
                                        }
                                    }

                                    progress = 0;
                                    // imageDecoded and dataLoaded are set here, so only
                                    // finishImageLoading and the pending resource loads remain.
                                    imageLoadFinished = loadCount == 0;
                                    imageDecoded = true;
                                    dataLoaded = true;
                                    // Accumulate the total items needed for the progress display
                                    loadStats[0] += loadCount;
                                    // Collect anything that may have been freed above
                                    System.gc();
                                    done = false;
                                }

                                if (done) {
                                    loaderDone = true;
                                    break;
                                }
                            }
                        }
                        break;

                    case 2:
                        // Start-up preloader
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        fonts[0] = Font.getFont(0, 1, 8);
                        fonts[1] = Font.getFont(0, 0, 8);

                        GameLoader.loadOutfits();
                        GameLoader.addActor(new TextPager(0), 0, 2815110554583126L, 1, 0, 12);
                        GameLoader.addActor(createEnabledRecord(), 1, 12104076842172444L, 1, 1, -128);
                        GameLoader.addActor(new TextPager(2), 2, 12104076842172444L, 1, 1, 12);
                        GameLoader.addActor(createEnabledRecord(), 3, 15481776561127452L, 1, 1, -128);
                        // Keep the splash up for about three seconds in total
                        int waitRemaining = 3000 - getProgress();
                        // With less than 100 ms left, no sleep is done.
                        if (waitRemaining >= 100) {
                            try {
                                Thread.sleep(waitRemaining);
                            } catch (Exception e) {
                            }
                        }
                        // activateItem runs under lock, like the loader's work.
                        synchronized (lock) {
                            activateItem(44);
                        }
                        break;

                    case 3:
                        // Repaint loop
                        while (!isOtherThread(3)
                                && !exitRequested) {
                            final long startTime = System.currentTimeMillis();
                            paintCount++;
                            final long drawStart = System.currentTimeMillis();
                            // startTime and drawStart are read back to back, so elapsed is about 0
                            // and waitMs is about max(10, frameTime), counted from before
                            // paintLoading. With frameTime 40 a pass takes about 40 ms, or longer
                            // if painting does, plus the 10 ms sleep.
                            final int elapsed = (int) (drawStart - startTime);
                            canvas.paintLoading();
                            int waitMs = max(10, frameTime - elapsed);        // Time until the next frame
                            do {
                                Thread.yield();
                            } while (System.currentTimeMillis() - drawStart < waitMs);
                            try {
                                Thread.sleep(10L);
                            } catch (Exception e) {
                            }
                        }
                        if (exitRequested) {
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
            // The slot is cleared only if this thread still owns it.
            if (!isOtherThread(threadIndex)) {
                clearThread(threadIndex);
            }
        }
    }

}

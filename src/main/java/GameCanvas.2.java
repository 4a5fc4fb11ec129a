import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

/**
 * A full-screen Nokia canvas. The loaders decode large arrays, turn them into images, drop the
 * arrays and call System.gc to keep peak memory down.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    private static int viewScale = 13000;

    public int offsetY;

    private int heading = 0;

    public int mapWidth;

    private long startTime;

    private short[] loadProgress;

    private byte[][] colorMap;

    private byte comboCount = 0;

    private int elapsedMillis;

    private int[][] cellStates;

    private byte currentPhase = 11;

    public short[][][] animations;

    private int viewHeight;

    private int posX = 0;

    private byte[][] frameDelays;

    private byte[][] rowTable;

    private byte[][][] animTable;

    private short bonusCount;

    private short bestTime2;

    private short bonus;

    public short[] columnHeights;

    private byte[] fontData;

    private byte[] gridCache;

    private byte[][][] fontGlyphs;

    private byte[] tileAnimFrames;

    public short[] dashOffsets;

    private Image[] bannerImages;

    public short[] frames;

    private short[][] labelSprites;

    private byte animState;

    private byte[][][] frameSizes;

    public byte[][] sampleBlocks;

    public short[] arcTable;

    private byte[][][] altImages;

    private byte buttonState;

    public short[] backgroundPixels;

    private byte hudVisible;

    private byte inputState;

    public byte[][] defaultImages;

    public byte[][] bgLayers;

    public byte[][][] bgFrames;

    public short[][] mapGrid;

    public short[] amplitudes;

    public byte[][][] altFrames;

    public byte[][][] animFrames2;

    public byte[][][] crowdFrames;

    private byte[][] particleData;

    private Image[] uiImages;

    private int screenWidth;

    public byte[] codes;

    public byte[][][] dataTable;

    public byte[] enemyState;

    private long hintDeadline;

    private byte dotSize;

    public byte[][] lineTable;

    private int screenHeight;

    private short[][] spriteFrames;

    private byte bottomBarHeight;

    public byte[][][] imageData;

    public int cameraY;

    public short[] cellIndices;

    /**
     * Decodes one palette-indexed frame into dest[destIndex]. Each pixel is one unsigned byte that
     * indexes a short colour. With readPalette false, sharedPalette is used and the stream stays
     * open for the caller to read further frames. Any exception is only printed, which can leave
     * dest partly filled.
     */
    private void readShortFrames(DataInputStream stream, int skip, short[][] dest, short[] sharedPalette, int destIndex, boolean allocate, boolean readPalette) {
        short[] palette = null;
        try {
            if (readPalette) {
                palette = new short[stream.readUnsignedByte()];
                for (int p = 0; p < palette.length; p++) {
                    palette[p] = stream.readShort();
                }
            } else {
                palette = sharedPalette;
            }
            stream.skipBytes(skip);
            // Width times height, both read as signed shorts. A zero size reads no pixels. A
            // negative size fails the allocation and lands in the catch.
            int pixelCount = stream.readShort() * stream.readShort();
            // With allocate false, dest[destIndex] must already exist and hold at least pixelCount
            // entries.
            if (allocate) {
                dest[destIndex] = new short[pixelCount];
            }
            for (int p = 0; p < pixelCount; p++) {
                int index2 = stream.readUnsignedByte();
                dest[destIndex][p] = palette[index2];
            }
            // The stream is closed only when this call read the palette itself.
            if (readPalette) {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadMenuAssets() {
        short[][] buffer = new short[4][];
        loadProgress[1] = (short) (loadProgress[1] + 10);
        DataInputStream stream = openResource("/m.s");
        readShortRow(stream, buffer, 3, true);
        loadProgress[1] = (short) (loadProgress[1] + 5);
        readShortFrames(stream, 0, spriteFrames, buffer[3], 4, true, false);
        loadProgress[1] = (short) (loadProgress[1] + 5);
        readShortFrames(stream, 0, spriteFrames, buffer[3], 5, true, false);
        loadProgress[1] = (short) (loadProgress[1] + 5);
        readShortFrames(stream, 0, spriteFrames, buffer[3], 6, true, false);
        loadProgress[1] = (short) (loadProgress[1] + 5);
        // The palette is needed only for the three frame reads above.
        buffer[3] = null;
        try {
            stream.close();
            stream = null;
        } catch (Exception e) {

        }

        // -16777216 is 0xFF000000, an opaque black fill. Format 444 means 12-bit RGB shorts, so
        // spriteFrames[4] must hold screenWidth*127 values. The frame is dropped right after
        // drawing to free memory.
        uiImages[4] = DirectUtils.createImage(screenWidth, 127, -16777216);
        DirectUtils.getDirectGraphics(uiImages[4].getGraphics()).drawPixels(spriteFrames[4], false, 0, screenWidth, 0, 0, screenWidth, 127, 0, 444);
        spriteFrames[4] = null;
        loadProgress[1] = (short) (loadProgress[1] + 5);
        uiImages[5] = DirectUtils.createImage(screenWidth, 127, -16777216);
        DirectUtils.getDirectGraphics(uiImages[5].getGraphics()).drawPixels(spriteFrames[5], false, 0, screenWidth, 0, 0, screenWidth, 127, 0, 444);
        spriteFrames[5] = null;
        loadProgress[1] = (short) (loadProgress[1] + 5);
        uiImages[6] = DirectUtils.createImage(screenWidth, 127, -16777216);
        DirectUtils.getDirectGraphics(uiImages[6].getGraphics()).drawPixels(spriteFrames[6], false, 0, screenWidth, 0, 0, screenWidth, 127, 0, 444);
        spriteFrames[6] = null;
        loadProgress[1] = (short) (loadProgress[1] + 5);
        stream = openResource("/mp.s");
        readShortRow(stream, buffer, 3, true);
        readShortFrames(stream, 0, buffer, buffer[3], 1, true, false);
        loadProgress[1] = (short) (loadProgress[1] + 5);
        readShortFrames(stream, 0, buffer, buffer[3], 0, true, false);
        loadProgress[1] = (short) (loadProgress[1] + 5);
        buffer[3] = null;

        try {
            stream.close();
        } catch (Exception e) {

        }
        buffer[2] = new short[2480];
        loadProgress[1] = (short) (loadProgress[1] + 2);
        int index = 0;

        while (index < 10) {
            // index/5 picks source buffer 0 or 1, and index%5 picks one of five 124x20 strips of
            // 2480 shorts. Example: index 7 reads buffer[1] from offset 4960.
            copyShortsStrided(buffer[index / 5], buffer[2], 2480 * (index % 5), 124, -1, 124, 124);
            uiImages[9 + index] = Image.createImage(124, 20);
            DirectUtils.getDirectGraphics(uiImages[9 + index].getGraphics()).drawPixels(buffer[2], false, 0, 124, 0, 0, 124, 20, 0, 444);
            index++;
        }

        buffer = (short[][]) null;
        loadProgress[1] = (short) (loadProgress[1] + 4);
        fontData = new byte[]{25, 17, 37, 57, 77, 97};
        offsetY = 0;
        try {
            stream.close();
            stream = null;
        } catch (Exception e) {

        }
        System.gc();
        // Rounds progress up to the next multiple of 100. The steps above add 61, so a start of 0
        // ends at 100.
        loadProgress[1] = (short) (loadProgress[1] - loadProgress[1] % 100 + 100);
    }

    private void initDialogText() {
        rowTable = new byte[8][];
        rowTable = new byte[8][];
        rowTable[0] = new byte[]{8, 3, 16, 0, 43, 14, 10, 14, 13, 25, 5, 13, 0};
        rowTable[1] = new byte[]{15, 5, 16, 5, 8, 3, 16, 0, 18, 27};
        rowTable[2] = new byte[]{2, 5, 16, 13, 19, 18, 27, 17, 30, 43, 2, 43, 12, 5, 13, 29};
        rowTable[3] = new byte[]{42, 39, 36, 39, 17, 13, 5, 26, 5, 38, 8, 5, 39, 2, 38, 8, 7};
        rowTable[4] = new byte[]{44, 39, 36, 39, 15, 14, 2, 14, 16, 14, 18, 39, 38, 0, 12, 5, 2, 14};
        rowTable[5] = new byte[]{45, 39, 36, 39, 38, 0, 7, 0, 27, 39, 2, 39, 8, 3, 16, 19};
        rowTable[6] = new byte[]{46, 39, 36, 39, 15, 14, 2, 14, 16, 14, 18, 39, 38, 0, 15, 16, 0, 2, 14};
        rowTable[7] = new byte[]{48, 39, 36, 39, 17, 13, 5, 26, 5, 38, 8, 5, 39, 2, 2, 5, 16, 21};
    }

    /**
     * Releases the images built in loadMenuAssets.
     */
    private void releaseLevelData() {
        int index = 0;

        while (index < 10) {
            uiImages[9 + index] = null;
            ++index;
        }

        uiImages[4] = null;
        uiImages[5] = null;
        uiImages[6] = null;
        spriteFrames[16] = null;
        spriteFrames[17] = null;
        fontData = null;
        fontGlyphs = (byte[][][]) null;
        System.gc();
    }

    public void initHud() {
        colorMap = new byte[2][];
        colorMap[0] = new byte[]{-1, -1, -1};
        // Only the call that finds hintDeadline at 0 builds the hint and gives it 5 seconds. Any
        // other call sets -1, which is not 0, so later calls also skip the hint.
        if (hintDeadline == 0L) {
            colorMap[1] = new byte[]{19, 16, 14, 2, 5, 13, 27, 43, 43, 43};
            // Digits are stored as 31 plus the digit. Example: comboCount 11 gives 12, which
            // writes 32 and 33 into slots 8 and 9. Below 10 only slot 8 is written, and slot 9
            // keeps 43. The two-digit branch covers up to 99.
            byte nextCombo = (byte) (comboCount + 1);
            if (nextCombo < 10) {
                colorMap[1][8] = (byte) (31 + nextCombo % 10);
            } else {
                colorMap[1][8] = (byte) (31 + nextCombo / 10);
                colorMap[1][9] = (byte) (31 + nextCombo % 10);
            }

            hintDeadline = System.currentTimeMillis() + 5000L;
        } else {
            hintDeadline = -1L;
        }

        dashOffsets = new short[]{1, 1, 2, 2, 3, 4, 4, 5, 5, 5, 4, 4, 3, 2, 2, 1};
        frames = new short[]{7, 7, 8, 9, 10, 10, 11, 11, 12, 11, 11, 10, 10, 9, 8, 7};
        bestTime2 = 4;
    }

    public void clearHudArrays() {
        colorMap = (byte[][]) null;
        dashOffsets = null;
        frames = null;
    }

    /**
     * Nulls every array the level loaders fill, so nothing from the previous level stays
     * reachable.
     */
    public void releaseAllData() {
        backgroundPixels = null;
        sampleBlocks = (byte[][]) null;
        mapGrid = (short[][]) null;
        defaultImages = (byte[][]) null;
        bgLayers = (byte[][]) null;
        dataTable = (byte[][][]) null;
        crowdFrames = (byte[][][]) null;
        bgFrames = (byte[][][]) null;
        animFrames2 = (byte[][][]) null;
        altFrames = (byte[][][]) null;
        altImages = (byte[][][]) null;
        particleData = (byte[][]) null;
        imageData = (byte[][][]) null;
        labelSprites = (short[][]) null;
        bannerImages = null;
        columnHeights = null;
        lineTable = (byte[][]) null;
        arcTable = null;
        amplitudes = null;
        enemyState = null;
        codes = null;
        cellIndices = null;
        clearHudArrays();
        releaseTables();
        animations = (short[][][]) null;
    }

    public void loadGameData() {
        int stride = 0;
        int consumed = 0;
        int blockSize = 1028;

        try {
            loadProgress[1] = 10;
            sampleBlocks = new byte[26][];
            mapGrid = new short[8][];
            DataInputStream stream = openResource("/g.s");
            readShortRow(stream, mapGrid, 0, true);

            try {
                for (int index = 0; index < gridCache.length; ++index) {
                    ++loadProgress[1];
                    sampleBlocks[gridCache[index]] = new byte[1024];
                    // Each block in /g.s takes 1028 bytes, and consumed counts the bytes already
                    // passed. The skip is the gap from there to the target block. Example for
                    // gridCache {3, 5}: skip 3084, consumed becomes 4112, then skip 5*1028-4112 =
                    // 1028. This needs gridCache in rising order with no duplicates, because a
                    // negative skip moves nothing.
                    stride = gridCache[index] * blockSize - consumed;
                    stream.skipBytes(stride);
                    if (gridCache[index] != 0 && gridCache[index] != 25) {
                        readByteRow(stream, 0, sampleBlocks, gridCache[index], false);
                    } else {
                        byte animId = gridCache[index];
                        byte[][] blockBuffer = new byte[1][];
                        readByteRow(stream, 0, blockBuffer, 0, true);
                        if (gridCache[index] == 0) {
                            // Block 0 is always followed by block 1. The next gridCache entry is
                            // consumed here without being looked at, and block 1 is read in its
                            // place.
                            ++index;
                            sampleBlocks[1] = new byte[1024];
                            readByteRow(stream, 0, sampleBlocks, 1, false);
                            // Counts the extra block 1 so the next skip starts from the right
                            // place.
                            stride += blockSize;
                        }

                        // Uses animId, not gridCache[index], because index may have moved on at
                        // the step above. The base block picked through tileAnimFrames must
                        // already be filled at this point.
                        maskTiles(sampleBlocks[tileAnimFrames[animId == 0 ? 0 : 1]], blockBuffer[0], sampleBlocks[animId]);
                        blockBuffer = (byte[][]) null;
                    }

                    consumed += stride + blockSize;
                }

                stream.close();
                stream = null;
            } catch (Exception e) {

            }

            loadProgress[1] += 5;
            loadTileTables();
            initSizeTables();
            initFrames();
            loadWorldFrames();
            this.loadProgress[1] = 90;
            columnHeights = new short[88];
            buildRowTable(12, 220, 32);
            arcTable = new short[88];
            amplitudes = new short[88];
            enemyState = new byte[88];
            codes = new byte[88];
            cellIndices = new short[88];
            initHud();
            initTrigTables();
            cellStates[1][0] = 45;
            cellStates[1][1] = 45;
            cellStates[1][2] = screenHeight - 65;
            cellStates[1][3] = screenHeight - 65;
            // A scratch pixel area 98 rows high across the full screen width.
            backgroundPixels = new short[screenWidth * 98];
            bonusCount = 15;
            loadProgress[1] = 100;
            System.gc();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a 1024-entry map filled with -1 and writes 0..count-1 into a rectangle rowLength wide
     * that starts at startOffset and moves rowStride per row. Example (0, 367, 12, 120, 32): ten
     * rows, the last entry at 367+9*32+11 = 666. Counts up to 127 keep every value distinct from
     * -1.
     */
    private void buildSheetMask(int index, int startOffset, int rowLength, int count, int rowStride) {
        int col = 0;
        int offset = startOffset;
        particleData[index] = new byte[1024];
        int p;
        for (p = 0; p < particleData[index].length; p++) {
            particleData[index][p] = -1;
        }
        p = 0;
        while (p < count) {
            particleData[index][col + offset] = (byte) p;
            if (++col == rowLength) {
                col = 0;
                offset += rowStride;
            }
            p++;
        }
    }

    private void loadWorldFrames() {
        DataInputStream stream = null;
        animations = new short[4][][];
        animations[0] = new short[3][];
        animations[1] = new short[3][];
        animations[2] = new short[3][];
        animations[3] = new short[2][];
        for (int groupIndex = 0; groupIndex < 4; groupIndex++) {
            for (int partIndex = 0; partIndex < 3; partIndex++) {
                animations[groupIndex][partIndex] = new short[frameSizes[groupIndex][partIndex][0] * frameSizes[groupIndex][partIndex][1]];
                // Group 3 has only two parts, so the loop stops before writing index 2.
                if (groupIndex == 3 && partIndex == 1) {
                    break;
                }
            }
        }
        // Slot 1 holds the shared palette for all five reads, and slot 0 receives each decoded
        // sheet in turn.
        short[][] tempBuffer = new short[2][];
        // 读取 w.s 文件
        stream = openResource("/w.s");
        readShortRow(stream, tempBuffer, 1, true);
        // 读取并拷贝第一组
        readShortFrames(stream, 0, tempBuffer, tempBuffer[1], 0, true, false);
        // Each source sheet is split into parts of the sizes in frameSizes, read as width and
        // height. 61, 51 and 58 are the sheet widths.
        copyShortsStrided(tempBuffer[0], animations[0][0], 14, frameSizes[0][0][0], -1, frameSizes[0][0][0], 61);
        copyShortsStrided(tempBuffer[0], animations[0][1], 122, frameSizes[0][1][0], -1, frameSizes[0][1][0], 61);
        copyShortsStrided(tempBuffer[0], animations[0][2], 366, frameSizes[0][2][0], -1, frameSizes[0][2][0], 61);
        tempBuffer[0] = null;
        // 读取并拷贝第二组
        readShortFrames(stream, 0, tempBuffer, tempBuffer[1], 0, true, false);
        copyShortsStrided(tempBuffer[0], animations[1][0], 8, frameSizes[1][0][0], -1, frameSizes[1][0][0], 51);
        copyShortsStrided(tempBuffer[0], animations[1][1], 2275, frameSizes[1][1][0], -1, frameSizes[1][1][0], 51);
        copyShortsStrided(tempBuffer[0], animations[1][2], 2142, frameSizes[1][2][0], -1, frameSizes[1][2][0], 51);
        tempBuffer[0] = null;
        // 读取并拷贝第三组
        readShortFrames(stream, 0, tempBuffer, tempBuffer[1], 0, true, false);
        copyShortsStrided(tempBuffer[0], animations[2][0], 0, frameSizes[2][0][0], -1, frameSizes[2][0][0], 58);
        copyShortsStrided(tempBuffer[0], animations[2][1], 2707, frameSizes[2][1][0], -1, frameSizes[2][1][0], 58);
        copyShortsStrided(tempBuffer[0], animations[2][2], 2681, frameSizes[2][2][0], -1, frameSizes[2][2][0], 58);
        tempBuffer[0] = null;
        // 读取并拷贝第四组
        readShortFrames(stream, 0, tempBuffer, tempBuffer[1], 0, true, false);
        copyShortsStrided(tempBuffer[0], animations[3][0], 0, frameSizes[3][0][0], -1, frameSizes[3][0][0], frameSizes[3][0][0]);
        tempBuffer[0] = null;
        // 读取并拷贝第五组
        readShortFrames(stream, 0, tempBuffer, tempBuffer[1], 0, true, false);
        copyShortsStrided(tempBuffer[0], animations[3][1], 0, frameSizes[3][1][0], -1, frameSizes[3][1][0], frameSizes[3][1][0]);
        try {
            stream.close();
            stream = null;
        } catch (Exception ignore) { }
        stream = null;
        tempBuffer = null;
    }

    private void loadTileTables() {
        bgLayers = new byte[23][];
        bgLayers[0] = new byte[]{20, 22};
        bgLayers[1] = new byte[]{16, 22};
        bgLayers[2] = new byte[]{30, 22};
        bgLayers[3] = new byte[]{70, 50};
        bgLayers[4] = new byte[]{90, 29};
        bgLayers[5] = new byte[]{53, 70};
        bgLayers[6] = new byte[]{66, 57};
        bgLayers[7] = new byte[]{63, 82};
        bgLayers[8] = new byte[]{77, 48};
        bgLayers[9] = new byte[]{57, 44};
        bgLayers[10] = new byte[]{54, 72};
        bgLayers[11] = new byte[]{21, 48};
        bgLayers[12] = new byte[]{21, 48};
        bgLayers[13] = new byte[]{46, 38};
        bgLayers[14] = new byte[]{66, 22};
        bgLayers[15] = new byte[]{59, 22};
        bgLayers[16] = new byte[]{44, 29};
        bgLayers[17] = new byte[]{13, 13};
        bgLayers[18] = new byte[]{21, 43};
        bgLayers[19] = new byte[]{27, 40};
        bgLayers[20] = new byte[]{28, 18};
        bgLayers[21] = new byte[]{12, 10};
        bgLayers[22] = new byte[]{15, 20};
        defaultImages = new byte[20][];
        int index = 0;
        while (index < 17) {
            // Only indexes 0 to 16 are sized here. Indexes 17 to 19 are sized further down from
            // bgLayers[21].
            defaultImages[index] = new byte[bgLayers[index][0] * bgLayers[index][1]];
            ++index;
        }

        loadProgress[1] += 5;
        byte[][] chunk = new byte[1][];
        DataInputStream stream = openResource("/h.s");
        readShortRow(stream, mapGrid, 1, true);
        readByteRow(stream, 0, chunk, 0, true);

        int sheetWidth = 66;
        // Sheet width 66 is 20+16+30, so the three images lie side by side in one row.
        copyBytesStrided(chunk[0], defaultImages[0], 0, 20, -1, 20, sheetWidth);
        copyBytesStrided(chunk[0], defaultImages[1], 20, 16, -1, 16, sheetWidth);
        copyBytesStrided(chunk[0], defaultImages[2], 36, 30, -1, 30, sheetWidth);
        chunk[0] = null;
        readByteRow(stream, 0, defaultImages, 3, false);
        readByteRow(stream, 0, defaultImages, 4, false);
        readByteRow(stream, 0, defaultImages, 5, false);
        readByteRow(stream, 0, defaultImages, 6, false);
        readByteRow(stream, 0, defaultImages, 7, false);
        readByteRow(stream, 0, defaultImages, 8, false);
        readByteRow(stream, 0, defaultImages, 9, false);
        readByteRow(stream, 0, defaultImages, 10, false);
        loadProgress[1] += 3;
        // Each chunk is dropped before the next read so only one sheet is held at a time.
        readByteRow(stream, 0, chunk, 0, true);

        altImages = new byte[2][3][];

        int part;
        for (index = 0; index < 2; ++index) {
            for (part = 0; part < 3; ++part) {
                // Part sizes come from bgLayers entries 18 to 20.
                altImages[index][part] = new byte[bgLayers[18 + part][0] * bgLayers[18 + part][1]];
            }
        }

        // 97 is 21+21+27+28. The offsets step across the sheet, and the alternate parts start a
        // few rows down.
        sheetWidth = 97;
        copyBytesStrided(chunk[0], defaultImages[11], 0, 21, -1, 21, sheetWidth);
        copyBytesStrided(chunk[0], altImages[0][0], 5 * sheetWidth + 21, 21, -1, 21, sheetWidth);
        copyBytesStrided(chunk[0], altImages[0][1], 8 * sheetWidth + 42, 27, -1, 27, sheetWidth);
        copyBytesStrided(chunk[0], altImages[0][2], 30 * sheetWidth + 69, 28, -1, 28, sheetWidth);
        chunk[0] = null;
        readByteRow(stream, 0, chunk, 0, true);
        copyBytesStrided(chunk[0], defaultImages[12], 0, 21, -1, 21, sheetWidth);
        copyBytesStrided(chunk[0], altImages[1][0], 5 * sheetWidth + 21, 21, -1, 21, sheetWidth);
        copyBytesStrided(chunk[0], altImages[1][1], 8 * sheetWidth + 42, 27, -1, 27, sheetWidth);
        copyBytesStrided(chunk[0], altImages[1][2], 30 * sheetWidth + 69, 28, -1, 28, sheetWidth);
        chunk[0] = null;
        readByteRow(stream, 0, chunk, 0, true);
        sheetWidth = 59;
        copyBytesStrided(chunk[0], defaultImages[13], 0, 46, -1, 46, sheetWidth);
        // defaultImages[13] is 46x38, so defaultImages[15] starts on row 38 directly below it.
        copyBytesStrided(chunk[0], defaultImages[15], sheetWidth * 38, 59, -1, 59, sheetWidth);
        chunk[0] = null;
        loadProgress[1] += 3;
        defaultImages[17] = new byte[bgLayers[21][0] * bgLayers[21][1]];
        defaultImages[18] = new byte[bgLayers[21][0] * bgLayers[21][1]];
        defaultImages[19] = new byte[bgLayers[21][0] * bgLayers[21][1]];
        readByteRow(stream, 0, chunk, 0, true);
        // Three 12-wide frames side by side, giving a sheet width of 36.
        copyBytesStrided(chunk[0], defaultImages[17], 0, 12, -1, 12, 36);
        copyBytesStrided(chunk[0], defaultImages[18], 12, 12, -1, 12, 36);
        copyBytesStrided(chunk[0], defaultImages[19], 24, 12, -1, 12, 36);
        particleData = new byte[2][];
        buildSheetMask(0, 367, 12, defaultImages[17].length, 32);
        buildSheetMask(1, 357, 12, defaultImages[17].length, 32);
        chunk[0] = null;
        readByteRow(stream, 0, defaultImages, 16, false);
        loadProgress[1] += 3;
        imageData = new byte[3][][];
        imageData[0] = new byte[][]{{0, 1, 5, 2, 3, 4, 5, 6}};
        imageData[1] = new byte[7][];
        imageData[1][0] = new byte[]{27, 27};
        imageData[1][1] = new byte[]{19, 27};
        imageData[1][2] = new byte[]{20, 27};
        imageData[1][3] = new byte[]{27, 27};
        imageData[1][4] = new byte[]{19, 27};
        imageData[1][5] = new byte[]{2, 27};
        imageData[1][6] = new byte[]{19, 27};
        imageData[2] = new byte[7][];
        readByteRow(stream, 304, chunk, 0, true);
        // 133 is the sum of the widths 27+19+20+27+19+2+19 at the offsets used below.
        sheetWidth = 133;

        for (part = 0; part < imageData[2].length; ++part) {
            imageData[2][part] = new byte[imageData[1][part][0] * imageData[1][part][1]];
        }

        copyBytesStrided(chunk[0], imageData[2][0], 0, imageData[1][0][0], -1, imageData[1][0][0], sheetWidth);
        copyBytesStrided(chunk[0], imageData[2][1], 27, imageData[1][1][0], -1, imageData[1][1][0], sheetWidth);
        copyBytesStrided(chunk[0], imageData[2][2], 46, imageData[1][2][0], -1, imageData[1][2][0], sheetWidth);
        copyBytesStrided(chunk[0], imageData[2][3], 66, imageData[1][3][0], -1, imageData[1][3][0], sheetWidth);
        copyBytesStrided(chunk[0], imageData[2][4], 93, imageData[1][4][0], -1, imageData[1][4][0], sheetWidth);
        copyBytesStrided(chunk[0], imageData[2][5], 112, imageData[1][5][0], -1, imageData[1][5][0], sheetWidth);
        copyBytesStrided(chunk[0], imageData[2][6], 114, imageData[1][6][0], -1, imageData[1][6][0], sheetWidth);
        loadProgress[1] += 3;
        chunk = (byte[][]) null;

        readByteRow(stream, 0, defaultImages, 14, false);
        try {
            stream.close();
            stream = null;
        } catch (Exception e) {

        }
        short[][] pixelBuffers = new short[2][];
        sheetWidth = 59;
        stream = openResource("/h.s");
        readShortRow(stream, pixelBuffers, 1, true);
        // /h.s is opened again from its start, and the 39648-byte skip reaches the frame wanted
        // here.
        readShortFrames(stream, 39648, pixelBuffers, pixelBuffers[1], 0, true, false);
        labelSprites = new short[2][];
        labelSprites[0] = new short[bgLayers[17][0] * bgLayers[17][1]];
        copyShortsStrided(pixelBuffers[0], labelSprites[0], 46, 13, -1, 13, sheetWidth);
        pixelBuffers[0] = null;
        labelSprites[1] = new short[bgLayers[22][0] * bgLayers[22][1]];
        // labelSprites[1] is allocated just above as 15x20, because allocate is false.
        readShortFrames(stream, 1644, labelSprites, pixelBuffers[1], 1, false, false);
        try {
            stream.close();
            stream = null;
        } catch (Exception e) {

        }
        pixelBuffers = (short[][]) null;
        loadProgress[1] += 3;
        pixelBuffers = new short[3][];
        stream = openResource("/tk.s");
        readShortRow(stream, pixelBuffers, 2, true);
        readShortFrames(stream, 0, pixelBuffers, pixelBuffers[2], 0, true, false);
        readShortFrames(stream, 2047, pixelBuffers, pixelBuffers[2], 1, true, false);
        try {
            stream.close();
            stream = null;
        } catch (Exception e) {

        }
        stream = null;
        pixelBuffers[2] = null;

        bannerImages = new Image[2];
        bannerImages[0] = DirectUtils.createImage(176, 63, -16777216);
        DirectUtils.getDirectGraphics(bannerImages[0].getGraphics()).drawPixels(pixelBuffers[0], false, 0, 176, 0, 0, 176, 63, 0, 444);
        bannerImages[1] = DirectUtils.createImage(5, 8, -16777216);
        // This one keeps alpha. Format 4444 is ARGB shorts, unlike the opaque 444 banner.
        DirectUtils.getDirectGraphics(bannerImages[1].getGraphics()).drawPixels(pixelBuffers[1], true, 0, 5, 0, 0, 5, 8, 0, 4444);
        pixelBuffers = (short[][]) null;
    }

    private void loadTextTable() {
        DataInputStream stream = openResource("/t.b");

        try {
            // 跳过文件头（2 字节）
            stream.skipBytes(2);
            // 读取大行数
            int tGSize = stream.readShort();
            // 创建大行表（下标 1 开始）
            this.animTable = new byte[tGSize + 1][][];
            // 遍历大行
            for (int r = 1; r < this.animTable.length; r++) {
                // 读取中行数
                int numMRows = stream.readShort();
                // 创建中行表
                this.animTable[r] = new byte[numMRows][];
                // 遍历中行
                for (int s = 0; s < this.animTable[r].length; s++) {
                    // 读取小行长度
                    short smallRowLength = stream.readShort();
                    // 创建小行数据
                    this.animTable[r][s] = new byte[smallRowLength];
                    // 读取字符
                    for (int c = 0; c < this.animTable[r][s].length; c++) {
                        this.animTable[r][s][c] = stream.readByte();
                    }
                }
            }
            stream.close();
            stream = null;
            // 每项的宽度，以及由宽度累加得到的起始偏移
            this.frameDelays = new byte[2][];
            this.frameDelays[0] = new byte[]{5, 5, 4, 4, 5, 5, 7, 4, 5, 5, 5, 4, 5, 5, 5, 5, 5, 4, 5, 4, 7, 5, 5, 2, 1, 5, 6, 6, 6, 4, 4, 6, 4, 1, 2, 1, 3, 5, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
            this.frameDelays[1] = new byte[this.frameDelays[0].length];
            int i = 1;
            int j = 0;
            while (i < this.frameDelays[1].length) {
                this.frameDelays[1][i] = (byte) (this.frameDelays[1][j] + this.frameDelays[0][j]);
                i++;
                j++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

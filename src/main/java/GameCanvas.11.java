import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable
{
    private int fps;
    private long startTime;
    public int maxViewDepth;
    public short[][] mapGrid;
    public byte[][] sampleBlocks;
    public short[] columnHeights;
    public short[] arcTable;
    public short[] amplitudes;
    public byte[] enemyState;
    public byte[] codes;
    public short[] cellIndices;
    public byte[] flags;
    public byte[] entityStates;
    public byte[] elementTypes;
    public short[][] bounds;
    public short[] depthTable;
    public short[] heights;
    private byte animPhase;
    public short[] channelMap;
    public byte[][][] crowdFrames;
    public byte[][][] bgFrames;
    public byte[][][] dataTable;
    public short[][] enemyStats;
    /**
     * Per-entry pose counter. The ranges used are: below 4, 4 to 11, 12 to 19, and 20 and above.
     * Poses 20 and up are capped three steps in.
     */
    private byte[] doorTimer;
    private byte[][][] offsets;
    private byte offsetX;
    private byte baseline;
    private byte[][] exhaustData;
    private byte[] cellSprite;

    private void drawEntry(Graphics graphics, DirectGraphics directGraphics, int index)
    {
        byte frameWidth = 0;
        byte frameHeight = 0;
        byte[][] points = (byte[][])null;
        // Colour in the 4444 format passed to drawPixels. Every tint below keeps the top nibble at
        // 0xF.
        int tint = 61440;
        int frameOffset = 0;
        // Screen row of the sprite's top edge. The health bar is placed above it.
        int pivotOrigin = this.bounds[this.channelMap[index]][3] + 43 + this.baseline;
        byte elementType = this.elementTypes[this.channelMap[index]];

        try
        {
            // the flag at slot 6 tints the sprite for a single frame
            if (this.enemyStats[index][6] == 1)
            {
                switch (elementType)
                {
                    case 0:
                        tint = 63744;
                        break;
                    case 1:
                        tint = 62720;
                        break;
                    case 2:
                        tint = 64512;
                        break;
                    case 3:
                        tint = 64000;
                        break;
                    default:
                        break;
                }

                // Resetting to -1 means the tint is used again only once slot 6 is set back to 1.
                this.enemyStats[index][6] = -1;
            }

            if (elementType != 0 && elementType != 2)
            {
                if (elementType == 1)
                {
                    int frameIndex;
                    if (this.doorTimer[index] >= 20)
                    {
                        // For example, timer 21 gives frame 12. Frames 11 to 13 cover timers 20
                        // and above.
                        frameIndex = this.doorTimer[index] - 20 + 11;
                        if (frameIndex > 13)
                        {
                            frameIndex = 13;
                        }
                    }
                    else if (this.doorTimer[index] < 4)
                    {
                        // Timers 0 to 3 map to frames 0, 1, 2, 1.
                        frameIndex = (this.doorTimer[index] & 1) == 1 ? 1 : (int)this.doorTimer[index];
                    }
                    else
                    {
                        // Timers 4 to 11 map to frames 3 to 6 and timers 12 to 19 to frames 7 to
                        // 10. For example, timer 9 gives 0 + 1 + 3 = 4.
                        frameIndex = (this.doorTimer[index] < 12 ? 0 : 4) + (this.doorTimer[index] & 3) + 3;
                    }

                    points = new byte[1][];
                    points[0] = this.dataTable[elementType][frameIndex];
                    frameWidth = this.crowdFrames[elementType][frameIndex][0];
                    frameHeight = this.crowdFrames[elementType][frameIndex][1];
                }
                else if (elementType == 3)
                {
                    // Types 3 and 1 share slot 1 of offsets and bgFrames. This does not clash
                    // because type 1 never builds a composite frame. Types 0 and 2 index those
                    // tables by elementType directly.
                    int typeIndex = elementType - 2;
                    if (this.doorTimer[index] >= 20)
                    {
                        int step = this.doorTimer[index] - 20;
                        if (step > 3)
                        {
                            step = 3;
                        }

                        // In this branch points is the whole frame table and frameOffset (13 to
                        // 16) carries the pose. The composed branches use a single frame with
                        // frameOffset 0.
                        int frameIndex = 2 + step;
                        frameOffset = frameIndex + 11;
                        frameWidth = this.crowdFrames[elementType][frameIndex][0];
                        frameHeight = this.crowdFrames[elementType][frameIndex][1];
                        points = this.dataTable[elementType];
                    }
                    else
                    {
                        byte bodyFrame;
                        int baseFrame;
                        int overlayFrame;
                        int offsetRow;
                        int offsetCol;
                        int overlaySize;
                        int bodyWidth;
                        int splitRow;
                        int padX;
                        int padRows;
                        if (this.doorTimer[index] < 4)
                        {
                            bodyFrame = this.doorTimer[index];
                            baseFrame = 6 + bodyFrame;
                            overlayFrame = 2;
                            offsetRow = 2;
                            offsetCol = this.doorTimer[index];
                            overlaySize = 8;
                            bodyWidth = 31;
                            splitRow = this.doorTimer[index] == 0 ? 14 : 13;
                            padX = 1;
                            if (this.doorTimer[index] == 1)
                            {
                                padRows = 2;
                            }
                            else
                            {
                                padRows = 0;
                            }
                        }
                        else
                        {
                            bodyFrame = this.doorTimer[index] < 12 ? (byte)3 : (byte)4;
                            offsetCol = this.doorTimer[index] - 4 & 3;
                            padRows = 0;
                            splitRow = 13;
                            padX = 0;
                            if (this.doorTimer[index] < 12)
                            {
                                baseFrame = 0;
                                overlayFrame = offsetCol + 5;
                                offsetRow = 0;
                                overlaySize = offsetCol;
                                bodyWidth = 37;
                            }
                            else
                            {
                                baseFrame = 1;
                                overlayFrame = offsetCol + 9;
                                offsetRow = 1;
                                overlaySize = offsetCol + 4;
                                bodyWidth = 31;
                            }
                        }

                        frameWidth = this.crowdFrames[elementType][baseFrame][0];
                        frameHeight = this.crowdFrames[elementType][baseFrame][1];
                        // Rows are laid out frameWidth apart in the destination, so a narrower
                        // body is placed with padX columns and padRows rows of zero padding. For
                        // example, padRows 2 and padX 1 start the copy at 1 + 2 * frameWidth.
                        int topOffset = padRows * frameWidth;
                        int col = 0;
                        int col2 = 0;
                        int dest = padX + topOffset;
                        int dest2 = dest + splitRow * frameWidth;
                        points = new byte[1][frameWidth * frameHeight];
                        int length = this.dataTable[elementType][bodyFrame].length;
                        int start = splitRow * bodyWidth;
                        int src = 0;

                        // copy the body in two halves, split at splitRow
                        for (int src2 = start; src2 < length; src2++)
                        {
                            points[0][col + dest] = this.dataTable[elementType][bodyFrame][src];
                            points[0][col2 + dest2] = this.dataTable[elementType][bodyFrame][src2];
                            if (++col == bodyWidth)
                            {
                                col = 0;
                                dest += frameWidth;
                            }

                            if (++col2 == bodyWidth)
                            {
                                col2 = 0;
                                dest2 += frameWidth;
                            }

                            src++;
                        }

                        frameOffset = 0;
                        byte overlayX = this.offsets[typeIndex][offsetRow][offsetCol];
                        int overlayTop = this.offsets[typeIndex][3][offsetRow] * frameWidth;
                        byte overlayWidth = this.bgFrames[typeIndex][overlaySize][0];
                        int overlayDest = overlayTop + overlayX;
                        int overlayHalf = this.bgFrames[typeIndex][overlaySize][1] >> 1;
                        int overlayDest2 = overlayDest + overlayHalf * frameWidth;
                        int overlayStart = overlayHalf * this.bgFrames[typeIndex][overlaySize][0];
                        int overlayEnd = this.bgFrames[typeIndex][overlaySize][1] * this.bgFrames[typeIndex][overlaySize][0];
                        int overlayCol = 0;
                        int overlayCol2 = 0;
                        int overlaySrc = 0;

                        for (int overlaySrc2 = overlayStart; overlaySrc2 < overlayEnd; overlaySrc2++)
                        {
                            // Top-half overlay pixels are written only where the mapGrid[1] entry
                            // for that byte has its top four bits all set. Otherwise the body
                            // pixel underneath is kept. Bottom-half pixels always overwrite.
                            if ((this.mapGrid[1][this.dataTable[elementType][overlayFrame][overlaySrc] & 0xff] & 0xf000) == 61440)
                            {
                                points[0][overlayCol + overlayDest] = this.dataTable[elementType][overlayFrame][overlaySrc];
                            }

                            points[0][overlayCol2 + overlayDest2] = this.dataTable[elementType][overlayFrame][overlaySrc2];
                            if (++overlayCol == overlayWidth)
                            {
                                overlayCol = 0;
                                overlayDest += frameWidth;
                            }

                            if (++overlayCol2 == overlayWidth)
                            {
                                overlayCol2 = 0;
                                overlayDest2 += frameWidth;
                            }

                            overlaySrc++;
                        }

                        // health bar above the sprite
                        int barWidth = (this.bounds[this.channelMap[index]][1] << 12) / frameWidth * 28 >> 12;
                        if (barWidth < 4)
                        {
                            barWidth = 4;
                        }

                        int barHeight = this.heights[this.channelMap[index]] >> 4;
                        if (barHeight < 2)
                        {
                            barHeight = 2;
                        }
                        else if (barHeight > 5)
                        {
                            barHeight = 5;
                        }

                        // The bar ends just above pivotOrigin. For example, barHeight 4 places its
                        // top 4 + 2 + 2 = 8 pixels up.
                        int barY = pivotOrigin - (barHeight + (barHeight >> 1) + 2);
                        int barX = this.bounds[this.channelMap[index]][0] - (barWidth >> 1) + this.offsetX;
                        graphics.setColor(0);
                        graphics.drawRect(barX, barY, barWidth, barHeight);
                        // drawRect covers width + 1 pixels. Stepping in by one and shrinking by
                        // one keeps the fill inside the outline.
                        barX++;
                        barY++;
                        barWidth--;
                        barHeight--;
                        // Health fraction in 12-bit fixed point: hp 30 of 120 on a 27-pixel
                        // interior gives (122880 / 120) * 27 >> 12 = 6. A zero at index 16 throws
                        // ArithmeticException, which the catch below swallows, so the sprite is
                        // not drawn for this entry.
                        int filled = (this.enemyStats[index][0] << 12) / this.enemyStats[index][16] * barWidth >> 12;
                        // Any positive health still shows at least one pixel.
                        if (filled == 0 && this.enemyStats[index][0] > 0)
                        {
                            filled = 1;
                        }

                        graphics.setColor(16711680);
                        graphics.fillRect(barX, barY, filled, barHeight);
                        graphics.setColor(255);
                        graphics.fillRect(barX + filled, barY, barWidth - filled, barHeight);
                    }
                }
            }
            else if (this.doorTimer[index] >= 20)
            {
                int step = this.doorTimer[index] - 20;
                if (step > 3)
                {
                    step = 3;
                }

                int frameIndex = 2 + step;
                // frameOffset runs from 15 to 18 here, for timers 20 and above.
                frameOffset = frameIndex + 13;
                frameWidth = this.crowdFrames[elementType][frameIndex][0];
                frameHeight = this.crowdFrames[elementType][frameIndex][1];
                points = this.dataTable[elementType];
            }
            else
            {
                byte bodyFrame;
                int baseFrame;
                int overlayFrame;
                int offsetRow;
                int offsetCol;
                int overlaySize;
                byte bodyWidth;
                int padRows;
                if (this.doorTimer[index] < 4)
                {
                    bodyFrame = this.doorTimer[index];
                    baseFrame = 6 + bodyFrame;
                    overlayFrame = 4;
                    offsetRow = 2;
                    offsetCol = this.doorTimer[index];
                    overlaySize = 8;
                    bodyWidth = this.crowdFrames[elementType][baseFrame][0];
                    if (elementType == 0)
                    {
                        if (this.doorTimer[index] == 1)
                        {
                            padRows = 2;
                        }
                        else if (this.doorTimer[index] > 1)
                        {
                            padRows = 3;
                        }
                        else
                        {
                            padRows = 0;
                        }
                    }
                    else if (this.doorTimer[index] == 2)
                    {
                        padRows = 8;
                    }
                    else if (this.doorTimer[index] == 3)
                    {
                        padRows = 2;
                    }
                    else
                    {
                        padRows = 0;
                    }
                }
                else
                {
                    bodyFrame = this.doorTimer[index] < 12 ? (byte)5 : (byte)6;
                    offsetCol = this.doorTimer[index] - 4 & 3;
                    padRows = 0;
                    if (this.doorTimer[index] < 12)
                    {
                        baseFrame = 0;
                        overlayFrame = offsetCol + 7;
                        offsetRow = 0;
                        overlaySize = offsetCol;
                        bodyWidth = this.crowdFrames[elementType][baseFrame][0];
                    }
                    else
                    {
                        baseFrame = 1;
                        overlayFrame = offsetCol + 11;
                        offsetRow = 1;
                        overlaySize = offsetCol + 4;
                        // Type 0 uses a fixed body width of 41 for these poses instead of the
                        // frame width.
                        bodyWidth = elementType == 0 ? (byte)41 : this.crowdFrames[elementType][baseFrame][0];
                    }
                }

                frameWidth = this.crowdFrames[elementType][baseFrame][0];
                frameHeight = this.crowdFrames[elementType][baseFrame][1];
                int topOffset = padRows * frameWidth;
                points = new byte[1][frameWidth * frameHeight];
                int length = this.dataTable[elementType][bodyFrame].length;
                int halfRows = this.crowdFrames[elementType][baseFrame][2] >> 1;
                int dest = topOffset;
                int dest2 = dest + halfRows * frameWidth;
                int start = halfRows * bodyWidth;
                int col = 0;
                int col2 = 0;
                int src = 0;

                // copy the body in two halves, split at halfRows
                for (int src2 = start; src2 < length; src2++)
                {
                    points[0][col + dest] = this.dataTable[elementType][bodyFrame][src];
                    points[0][col2 + dest2] = this.dataTable[elementType][bodyFrame][src2];
                    if (++col == bodyWidth)
                    {
                        col = 0;
                        dest += frameWidth;
                    }

                    if (++col2 == bodyWidth)
                    {
                        col2 = 0;
                        dest2 += frameWidth;
                    }

                    src++;
                }

                frameOffset = 0;
                byte overlayX = this.offsets[elementType][offsetRow][offsetCol];
                int overlayTop = this.offsets[elementType][3][offsetRow] * frameWidth;
                byte overlayWidth = this.bgFrames[elementType][overlaySize][0];
                int overlayDest = overlayTop + overlayX;
                int overlayHalf = this.bgFrames[elementType][overlaySize][1] >> 1;
                int overlayDest2 = overlayDest + overlayHalf * frameWidth;
                int overlayStart = overlayHalf * this.bgFrames[elementType][overlaySize][0];
                int overlayEnd = this.bgFrames[elementType][overlaySize][1] * this.bgFrames[elementType][overlaySize][0];
                int overlayCol = 0;
                int overlayCol2 = 0;
                int overlaySrc = 0;

                for (int overlaySrc2 = overlayStart; overlaySrc2 < overlayEnd; overlaySrc2++)
                {
                    if ((this.mapGrid[1][this.dataTable[elementType][overlayFrame][overlaySrc] & 0xff] & 0xf000) == 61440)
                    {
                        points[0][overlayCol + overlayDest] = this.dataTable[elementType][overlayFrame][overlaySrc];
                    }

                    points[0][overlayCol2 + overlayDest2] = this.dataTable[elementType][overlayFrame][overlaySrc2];
                    if (++overlayCol == overlayWidth)
                    {
                        overlayCol = 0;
                        overlayDest += frameWidth;
                    }

                    if (++overlayCol2 == overlayWidth)
                    {
                        overlayCol2 = 0;
                        overlayDest2 += frameWidth;
                    }

                    overlaySrc++;
                }
            }

            int halfWidth = this.bounds[this.channelMap[index]][1] >> 1;
            // A new array is all zero, so with format 4444 every pixel that drawSpriteColumn does
            // not write has alpha 0 and stays transparent. Occluded columns therefore leave gaps
            // in the sprite.
            short[] result = new short[this.bounds[this.channelMap[index]][1] * this.heights[this.channelMap[index]]];
            // 8.8 fixed-point step through the source frame
            int step = (frameWidth << 8) / this.bounds[this.channelMap[index]][1];
            int srcX = 0;
            // these poses are sampled right to left
            if (this.doorTimer[index] > 7 && this.doorTimer[index] < 12 || this.doorTimer[index] > 15 && this.doorTimer[index] < 20)
            {
                // Starting at step * (width - 1) and walking back makes the first screen column
                // sample the last source column.
                srcX = step * this.bounds[this.channelMap[index]][1] - step;
                step = -step;
            }

            int x = -halfWidth;
            int column = 0;
            int destColumn = 0;
            while (column < this.bounds[this.channelMap[index]][1])
            {
                int screenX = this.bounds[this.channelMap[index]][0] + x;
                // The upper limit matches arcTable indexed by screenX >> 1, so arcTable needs at
                // least 88 entries. The entity column is drawn only when its depth is less than
                // that arc value plus 30.
                if (screenX >= 0 && screenX <= 174)
                {
                    if (this.depthTable[this.channelMap[index]] < this.arcTable[screenX >> 1] + 30)
                    {
                        drawSpriteColumn(destColumn, 0, srcX >> 8, this.heights[this.channelMap[index]], frameOffset, points, frameWidth, frameHeight, result, tint, this.bounds[this.channelMap[index]][1], elementType + 3);
                    }
                }
                else
                {
                    // The decrement cancels the increment below, so destColumn advances only for
                    // columns that fall on screen.
                    destColumn--;
                }

                x++;
                column++;
                destColumn++;
                srcX += step;
            }

            directGraphics.drawPixels(result, true, 0, this.bounds[this.channelMap[index]][1], this.bounds[this.channelMap[index]][0] - halfWidth + this.offsetX, pivotOrigin, this.bounds[this.channelMap[index]][1],
                    this.heights[this.channelMap[index]], 0, 4444);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("------");
        }
    }

    private void drawAll()
    {
        int length = this.arcTable.length;
        byte edgeSprite = 0;
        byte edgeType = 0;

        for (int column = 0; column < length; column++)
        {
            // Centres a column of height h within 100 rows. For example, h 60 gives (100 - 60) >>
            // 1 = 20.
            int top = 100 - this.columnHeights[column] >> 1;
            boolean hasEdge = false;
            int next2 = column + 2;
            if (next2 < length)
            {
                int next = column + 1;
                int tolerance = this.columnHeights[next] >> 3;
                // flatten single-column spikes and dips
                if (this.columnHeights[column] - this.columnHeights[next] > tolerance && this.columnHeights[next2] - this.columnHeights[next] > tolerance || this.columnHeights[column] < this.columnHeights[next] && this.columnHeights[next2] < this.columnHeights[next])
                {
                    // This writes back into columnHeights, so the smoothed value feeds both this
                    // column's next comparison and its own top on the next iteration.
                    this.columnHeights[next] = this.columnHeights[column];
                    // State is copied only when the middle column differs from both sides.
                    if (this.enemyState[next] != this.enemyState[column] && this.enemyState[next] != this.enemyState[next2])
                    {
                        this.enemyState[next] = this.enemyState[column];
                    }
                }
            }

            // -1 in cellSprite means the cell has no edge sprite.
            if (this.cellSprite[this.cellIndices[column]] != -1 && this.codes[column] == this.exhaustData[this.cellSprite[this.cellIndices[column]]][2])
            {
                hasEdge = true;
                edgeSprite = this.exhaustData[this.cellSprite[this.cellIndices[column]]][1];
                // For states outside 1 to 4, edgeType keeps the value from the last column that
                // had an edge.
                switch (this.entityStates[this.exhaustData[this.cellSprite[this.cellIndices[column]]][0]])
                {
                    case 1:
                    case 2:
                    case 3:
                        edgeType = 17;
                        break;
                    case 4:
                        // Bit 0 of the entity flags chooses between the two state-4 edges.
                        edgeType = (byte)((this.flags[this.exhaustData[this.cellSprite[this.cellIndices[column]]][0]] & 1) == 1 ? 19 : 18);
                        break;
                    default:
                        break;
                }
            }

            // Each column is two pixels wide, matching the screenX >> 1 lookup into arcTable in
            // drawEntry. edgeSprite and edgeType may be stale when hasEdge is false.
            drawTileEdges(column << 1, top, this.amplitudes[column], this.columnHeights[column], this.enemyState[column], this.sampleBlocks, hasEdge, edgeSprite, edgeType);
        }
    }

}

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    private static int focalLength = 13000;
    private int heading = 0;
    private int screenWidth;
    private int screenHeight;
    private int posX = 0;
    private int posY = 0;
    private byte animState;
    private short coinCount;
    private short bonusCount;
    private long startTime2;
    private long startTime;
    public DirectGraphics directGraphics;
    public int cameraX;
    public int cameraY;
    private byte difficulty;
    public int mapWidth;
    public int mapHeight;
    private short[][] spriteFrames;
    public int[] cellTypes;
    public byte[][] damageTable;
    public byte[] levelValid;
    public short[] columnHeights;
    public short[] arcTable;
    public short[] amplitudes;
    public byte[] enemyState;
    public byte[] codes;
    public short[] cellIndices;
    public byte[] animFrames;
    public byte[] entityFlags;
    public byte[][] bgLayers;
    public short[] cellTileIndex;
    private byte[] fontData;
    private short bonusTimer2;
    private int elapsedMillis;
    private byte highlightIndex;
    private byte comboCount = 0;
    private int controlMode;
    private Image[] uiImages;
    private short[][] hudFrames;
    private byte[][] markerPositions;
    private short[][] gearTable;
    private short[][] backdropSprites;
    private short[][] hudSprites;
    private byte[][] gearRanges;
    private byte bonusState;
    private byte ambientLight;
    private short[][] labelSprites;
    private boolean isInitialized;
    private byte dotSize;
    private byte[][] deltaTable;
    public int[] tanTable;
    public short[] sinTable;
    public int[] stepTable;
    public short[] nearScaleTable;
    public short[] cotangentTable;

    // Casts one ray per screen column against the cell grid, testing vertical and
    // horizontal grid lines separately, and stores the nearest hit for each column.
    public void castColumns() {
        // Cells are 128 units square: & 127 gives the offset within a cell and >> 7 the cell
        // index.
        int cellSize = 128;
        int startAngle = this.heading;
        int colHitX = 0;
        int rowHitY = 0;
        int rowHitX = 0;
        int colHitY = 0;
        int halfColumns = 44;
        // For heading in 0..359 this negates it into 0..359; heading 0 gives 360, wrapped to 0.
        int viewAngle = 360 - this.heading;
        int lastColDepth = -1;
        int lastRowDepth = -1;
        if (viewAngle >= 360) {
            viewAngle -= 360;
        }

        startAngle += 44;
        if (startAngle < 0) {
            startAngle += 360;
        } else if (startAngle >= 360) {
            startAngle -= 360;
        }

        int rayAngle = startAngle;
        // There are 88 columns one degree apart. Column -44 casts at heading + 44 and the last at
        // heading - 43. Results go to index column + 44, so per-column arrays need at least 88
        // entries.
        for (int column = -halfColumns; column < halfColumns; column++) {
            // The sideways origin offset follows the column but is held at ±42 for the outermost
            // columns.
            int lateral = Math.abs(column) < 42 ? column : (column < 0) ? -42 : 42;
            // Steps the origin 2 units back along the ray and lateral units sideways. The tables
            // are scaled by 4096, hence >> 12 applied to the whole sum, since + binds tighter than
            // >>.
            int originX = this.posX + (-(cosine(rayAngle) << 1) + lateral * this.sinTable[rayAngle] >> 12);
            int originY = this.posY + (-(this.sinTable[rayAngle] << 1) - lateral * cosine(rayAngle) >> 12);
            int complementAngle = 90 - rayAngle;
            if (complementAngle < 0) {
                complementAngle += 360;
            } else if (complementAngle >= 360) {
                complementAngle -= 360;
            }

            int quadrantAngle;
            int rowStepY;
            int rowY;
            int rowX;
            int rowCellOffset;
            int colEdgeAdjust;
            int colYDir;
            if (rayAngle >= 0 && rayAngle < 180) {
                if (rayAngle >= 90) {
                    quadrantAngle = 90 - (rayAngle - 90);
                } else {
                    quadrantAngle = rayAngle;
                }
                rowStepY = cellSize;
                if (originY < 0) {
                    // Finds the first horizontal grid line above originY. 200 gives 200 + (128 -
                    // 72) = 256, and -200 gives -200 + 72 = -128. A positive originY already on a
                    // line moves a whole cell, so 128 gives 256.
                    rowY = originY + (Math.abs(originY) & 127);
                } else {
                    rowY = originY + (rowStepY - Math.abs(originY & 127));
                }
                int rowOffset = (rowY - originY) * ((rayAngle > 90) ? -this.tanTable[360 - complementAngle] : this.tanTable[complementAngle]);
                // Converts back from 12-bit fixed point. A negative offset gets 4096 added first,
                // so the flooring >> ends one step nearer originX.
                rowX = rowOffset + ((originX << 12) + ((rowOffset < 0) ? 4096 : 0)) >> 12;
                if ((rayAngle % 45) == 0 && (rayAngle % 90) != 0) {
                    ++rowX;
                }

                // With y increasing, rowCellOffset -1 tests the cell above the line. colEdgeAdjust
                // and colYDir follow the ray's y direction.
                rowCellOffset = -1;
                colEdgeAdjust = 1;
                colYDir = 1;
            } else {
                if (rayAngle < 270) {
                    quadrantAngle = rayAngle - 180;
                } else {
                    quadrantAngle = 90 - (rayAngle - 270);
                }
                rowStepY = -cellSize;
                if (originY <= 0) {
                    rowY = originY + (rowStepY + (Math.abs(originY) & 127));
                } else {
                    rowY = originY - Math.abs(originY & 127);
                }
                int rowOffset = (rowY - originY) * ((rayAngle >= 270) ? this.tanTable[complementAngle] : -this.tanTable[360 - complementAngle]);
                rowX = rowOffset + ((originX << 12) + ((rowOffset < 0) ? 4096 : 0)) >> 12;
                rowCellOffset = 0;
                colYDir = -1;
                if ((rayAngle % 45) == 0 && (rayAngle % 90) != 0) {
                    ++rowX;
                }

                colEdgeAdjust = -1;
            }

            int colStepX;
            int colX;
            int colY;
            int colCellOffset;
            int rowXDir;
            int rowEdgeAdjust;
            if (rayAngle >= 90 && rayAngle < 270) {
                colStepX = -cellSize;
                if (originX <= 0) {
                    colX = originX + (colStepX + (Math.abs(originX) & 127));
                } else {
                    colX = originX - Math.abs(originX & 127);
                }
                int colOffset = this.tanTable[(rayAngle >= 180) ? (rayAngle - 180) : rayAngle] * (colX - originX);
                colY = colOffset + ((originY << 12) + ((colOffset < 0) ? 4096 : 0)) >> 12;
                colCellOffset = -1;
                rowXDir = -1;
                if ((rayAngle % 45) == 0 && (rayAngle % 90) != 0) {
                    ++colY;
                }

                rowEdgeAdjust = -1;
            } else {
                colStepX = cellSize;
                if (originX < 0) {
                    colX = originX + (Math.abs(originX) & 127);
                } else {
                    colX = originX + (colStepX - Math.abs(originX & 127));
                }
                int colOffset = this.tanTable[(rayAngle >= 270) ? (rayAngle - 180) : rayAngle] * (colX - originX);
                colY = colOffset + ((originY << 12) + ((colOffset < 0) ? 4096 : 0)) >> 12;
                colCellOffset = 0;
                rowXDir = 1;
                if ((rayAngle % 45) == 0 && (rayAngle % 90) != 0) {
                    ++colY;
                }

                rowEdgeAdjust = 1;
            }

            int pending = 2;
            boolean colDone = false;
            boolean rowDone = false;
            // 2^30 stands for no hit yet. Both distances are always overwritten before the loop
            // ends, since pending reaches 0 only after both tests stop.
            int colDist = 1073741824;
            int rowDist = 1073741824;
            int colCell = 0;
            int rowCell = 0;

            // The loop ends only when both the vertical-line test and the horizontal-line test
            // have found a stopping cell. The clamps below keep every index inside the grid, so a
            // ray leaving the map keeps testing border cells, and termination relies on those
            // cells stopping it.
            while (pending > 0) {
                if (!colDone) {
                    int cellRow;
                    // Rows count down from the top edge of a map centred on the origin. With
                    // mapHeight 16, y = 1024 is row 0 and y = 0 is row 8.
                    if (Math.abs(colY % 128) == 0) {
                        // On an exact grid line the row is taken one unit further along the ray's
                        // y direction, so the cell being entered is tested.
                        cellRow = (this.mapHeight >> 1) * 128 - (colY + colEdgeAdjust) >> 7;
                    } else {
                        cellRow = (this.mapHeight >> 1) * 128 - colY >> 7;
                    }

                    // Past the top edge the row is forced to 0 and x is pinned to a side edge, so
                    // the test lands on a border cell.
                    if (colY > (this.mapHeight >> 1) * 128) {
                        cellRow = 0;
                        colX = (colX > 0) ? ((this.mapWidth >> 1) * 128) : (-(this.mapWidth >> 1) * 128);
                    }

                    int clampedRow = (cellRow >= this.mapHeight) ? (this.mapHeight - 1) : ((cellRow < 0) ? 0 : cellRow);
                    // colCellOffset is -1 when x decreases, so the cell beyond the line is tested.
                    // With mapWidth 16, x = -1024 is column 0.
                    int cellColumn = (colX + (this.mapWidth >> 1) * 128 >> 7) + colCellOffset;
                    int clampedColumn = (cellColumn >= this.mapWidth) ? (this.mapWidth - 1) : ((cellColumn < 0) ? 0 : cellColumn);
                    colCell = clampedRow * this.mapWidth + clampedColumn;
                    // Cells of type >= 0 always stop the ray. Type -15 is probed half a step
                    // further, at mid-cell, and stops it only where the offset along the edge lies
                    // within animFrames of the sides chosen by bits 5-6 of entityFlags. Mode 1
                    // blocks near both ends and mode 2 near the low end only. Otherwise the saved
                    // position is restored and stepping goes on.
                    if (this.cellTypes[colCell] >= 0 || this.cellTypes[colCell] == -15) {
                        int angleIndex = normalizeAngle(rayAngle);
                        boolean passThrough = this.cellTypes[colCell] == -15;
                        int savedY = colY;
                        int savedX = colX;
                        if (passThrough) {
                            colY += colYDir * this.stepTable[quadrantAngle + 90] >> 1;
                            colX += colStepX >> 1;
                            int offset = Math.abs(colY & 127);
                            if (((this.entityFlags[this.cellTileIndex[colCell]] >> 5) & 3) == 1 && (offset <= this.animFrames[this.cellTileIndex[colCell]] || offset >= 128 - this.animFrames[this.cellTileIndex[colCell]])
                                    || ((this.entityFlags[this.cellTileIndex[colCell]] >> 5) & 3) == 2 && offset <= this.animFrames[this.cellTileIndex[colCell]]) {
                                passThrough = false;
                            } else {
                                colY = savedY;
                                colX = savedX;
                            }
                        }

                        if (!passThrough) {
                            if (angleIndex >= 9) {
                                // From angleIndex 9 up, |dy| is scaled by nearScaleTable with 8
                                // fraction bits. Below that, the x span is used as it stands.
                                colDist = Math.abs(Math.abs(colY - originY) * this.nearScaleTable[angleIndex]) >> 8;
                            } else {
                                colDist = Math.abs(colX - originX);
                            }

                            colHitX = colX;
                            colHitY = colY;
                            colDone = true;
                            --pending;
                        }
                    }

                    if (!colDone) {
                        colY += colYDir * this.stepTable[quadrantAngle + 90];
                        colX += colStepX;
                    }
                }

                if (!rowDone) {
                    int cellRow = ((this.mapHeight >> 1) * 128 - rowY >> 7) + rowCellOffset;
                    int clampedRow = (cellRow >= this.mapHeight) ? (this.mapHeight - 1) : ((cellRow < 0) ? 0 : cellRow);
                    int cellColumn;
                    if (rowX % 128 == 0) {
                        cellColumn = (this.mapWidth >> 1) * 128 + (rowX + rowEdgeAdjust) >> 7;
                    } else {
                        cellColumn = (this.mapWidth >> 1) * 128 + rowX >> 7;
                    }

                    if (rowX < -(this.mapWidth >> 1) * 128) {
                        cellColumn = 0;
                        rowX = -(this.mapWidth >> 1) * 128;
                        rowY = (rowY > 0) ? ((this.mapHeight >> 1) * 128) : (-(this.mapHeight >> 1) * 128);
                    }

                    int clampedColumn = (cellColumn >= this.mapWidth) ? (this.mapWidth - 1) : ((cellColumn < 0) ? 0 : cellColumn);
                    rowCell = clampedRow * this.mapWidth + clampedColumn;
                    if (this.cellTypes[rowCell] >= 0 || this.cellTypes[rowCell] == -15) {
                        int angleIndex = normalizeAngle(rayAngle);
                        boolean solid = this.cellTypes[rowCell] >= 0;
                        int savedX = rowX;
                        int savedY = rowY;
                        if (!solid) {
                            rowX += rowXDir * this.stepTable[quadrantAngle] >> 1;
                            rowY += rowStepY >> 1;
                            int offset = Math.abs(rowX & 127);
                            if (((this.entityFlags[this.cellTileIndex[rowCell]] >> 5) & 3) == 1 && (offset <= this.animFrames[this.cellTileIndex[rowCell]] || offset >= 128 - this.animFrames[this.cellTileIndex[rowCell]])
                                    || ((this.entityFlags[this.cellTileIndex[rowCell]] >> 5) & 3) == 2 && offset <= this.animFrames[this.cellTileIndex[rowCell]]) {
                                solid = true;
                            } else {
                                rowX = savedX;
                                rowY = savedY;
                            }
                        }

                        if (solid) {
                            // This mirrors the column case: up to angleIndex 81, |dx| is scaled by
                            // cotangentTable, and above it the y span is used as it stands.
                            if (angleIndex <= 81) {
                                rowDist = Math.abs((rowX - originX) * this.cotangentTable[angleIndex]) >> 8;
                            } else {
                                rowDist = Math.abs(rowY - originY);
                            }

                            rowHitY = rowY;
                            rowHitX = rowX;
                            rowDone = true;
                            --pending;
                        }
                    }

                    if (!rowDone) {
                        rowX += rowXDir * this.stepTable[quadrantAngle];
                        rowY += rowStepY;
                    }
                }
            }

            // A column hit wins when it is strictly nearer, or when the row distance is zero. A
            // zero column distance falls to the row branch at the end, so the middle branch only
            // sees equal distances.
            if (colDist > 0 && colDist < Math.abs(rowDist) || rowDist == 0) {
                // Texture column 0..31 is the position along the 128-unit face divided by 4.
                this.amplitudes[column + halfColumns] = (short) ((colHitY & 127) >> 2);
                // Rotates the offset from the player by viewAngle and keeps the component along
                // the view direction as depth, in the same 4096-scaled fixed point.
                colHitX = ((colHitX - this.posX) * cosine(viewAngle) >> 12) - ((colHitY - this.posY) * this.sinTable[viewAngle] >> 12);
                // Height comes from depth along the view direction, not ray length: depth 600
                // gives 13000 / 650 = 20. The +50 keeps the divisor positive for depths above -50.
                // The >> 1 << 1 makes the height even, so 13000 / 550 = 23 becomes 22.
                this.columnHeights[column + halfColumns] = (short) (focalLength / (colHitX + 50) >> 1 << 1);
                this.arcTable[column + halfColumns] = (short) colHitX;
                // cellIndices and arcTable are short, so cell indices and depths must fit in 16
                // bits.
                this.cellIndices[column + halfColumns] = (short) colCell;
                if (this.cellTypes[colCell] == -15) {
                    this.enemyState[column + halfColumns] = (byte) (this.entityFlags[this.cellTileIndex[colCell]] & 31);
                    this.codes[column + halfColumns] = -1;
                    if (((this.entityFlags[this.cellTileIndex[colCell]] >> 5) & 3) == 1) {
                        if (this.amplitudes[column + halfColumns] <= 16) {
                            // For -15 cells in mode 1, columns up to 16 are raised and those above
                            // are lowered by 16 - animFrames / 4. Other modes add 31 - animFrames
                            // / 4, so animFrames 64 adds 15.
                            this.amplitudes[column + halfColumns] += 16 - (this.animFrames[this.cellTileIndex[colCell]] >> 2);
                        } else {
                            this.amplitudes[column + halfColumns] -= 16 - (this.animFrames[this.cellTileIndex[colCell]] >> 2);
                        }
                    } else {
                        this.amplitudes[column + halfColumns] += 31 - (this.animFrames[this.cellTileIndex[colCell]] >> 2);
                    }
                } else {
                    // A solid cell's cellTypes holds one byte per face. Column hits with x
                    // decreasing read bits 8-15, and with x increasing bits 24-31. Row hits read
                    // bits 16-23 with y increasing and bits 0-7 with y decreasing. codes records
                    // the face (1, 3, 2, 0), or -1 for a -15 cell.
                    this.enemyState[column + halfColumns] = (byte) ((colCellOffset == -1) ? ((this.cellTypes[colCell] >> 8) & 255) : ((this.cellTypes[colCell] >> 24) & 255));
                    this.codes[column + halfColumns] = (byte) ((colCellOffset == -1) ? 1 : 3);
                }

                lastColDepth = colHitX;
                lastRowDepth = -1;
            } else if (colDist != 0 && (rowDist <= 0 || rowDist >= Math.abs(colDist))) {
                // On a tie the column repeats the hit kind of the column before it, so a ray
                // through a grid corner keeps its neighbour's face. The first column, or one whose
                // neighbour wrote nothing, writes nothing and keeps whatever these arrays already
                // held.
                if (colDist > 0 && colDist == rowDist && column > -halfColumns) {
                    if (lastColDepth != -1) {
                        this.amplitudes[column + halfColumns] = (short) ((colHitY & 127) >> 2);
                        colHitX = ((colHitX - this.posX) * cosine(viewAngle) >> 12) - ((colHitY - this.posY) * this.sinTable[viewAngle] >> 12);
                        this.columnHeights[column + halfColumns] = (short) (focalLength / (colHitX + 50) >> 1 << 1);
                        this.arcTable[column + halfColumns] = (short) colHitX;
                        this.cellIndices[column + halfColumns] = (short) colCell;
                        if (this.cellTypes[colCell] == -15) {
                            this.enemyState[column + halfColumns] = (byte) (this.entityFlags[this.cellTileIndex[colCell]] & 31);
                            this.codes[column + halfColumns] = -1;
                            if (((this.entityFlags[this.cellTileIndex[colCell]] >> 5) & 3) == 1) {
                                if (this.amplitudes[column + halfColumns] <= 16) {
                                    this.amplitudes[column + halfColumns] += 16 - (this.animFrames[this.cellTileIndex[colCell]] >> 2);
                                } else {
                                    this.amplitudes[column + halfColumns] -= 16 - (this.animFrames[this.cellTileIndex[colCell]] >> 2);
                                }
                            } else {
                                this.amplitudes[column + halfColumns] += 31 - (this.animFrames[this.cellTileIndex[colCell]] >> 2);
                            }
                        } else {
                            this.enemyState[column + halfColumns] = (byte) ((colCellOffset == -1) ? ((this.cellTypes[colCell] >> 8) & 255) : ((this.cellTypes[colCell] >> 24) & 255));
                            this.codes[column + halfColumns] = (byte) ((colCellOffset == -1) ? 1 : 3);
                        }

                        lastColDepth = colHitX;
                        lastRowDepth = -1;
                    } else if (lastRowDepth != -1) {
                        this.amplitudes[column + halfColumns] = (short) ((rowHitX & 127) >> 2);
                        rowHitX = ((rowHitX - this.posX) * cosine(viewAngle) >> 12) - ((rowHitY - this.posY) * this.sinTable[viewAngle] >> 12);
                        this.columnHeights[column + halfColumns] = (short) (focalLength / (rowHitX + 50) >> 1 << 1);
                        this.arcTable[column + halfColumns] = (short) rowHitX;
                        this.cellIndices[column + halfColumns] = (short) rowCell;
                        if (this.cellTypes[rowCell] == -15) {
                            this.enemyState[column + halfColumns] = (byte) (this.entityFlags[this.cellTileIndex[rowCell]] & 31);
                            this.codes[column + halfColumns] = -1;
                            if (((this.entityFlags[this.cellTileIndex[rowCell]] >> 5) & 3) == 1) {
                                if (this.amplitudes[column + halfColumns] <= 16) {
                                    this.amplitudes[column + halfColumns] += 16 - (this.animFrames[this.cellTileIndex[rowCell]] >> 2);
                                } else {
                                    this.amplitudes[column + halfColumns] -= 16 - (this.animFrames[this.cellTileIndex[rowCell]] >> 2);
                                }
                            } else {
                                this.amplitudes[column + halfColumns] += 31 - (this.animFrames[this.cellTileIndex[rowCell]] >> 2);
                            }
                        } else {
                            this.enemyState[column + halfColumns] = (byte) ((rowCellOffset == -1) ? ((this.cellTypes[rowCell] >> 16) & 255) : (this.cellTypes[rowCell] & 255));
                            this.codes[column + halfColumns] = (byte) ((rowCellOffset == -1) ? 2 : 0);
                        }

                        lastColDepth = -1;
                        lastRowDepth = rowHitX;
                    }
                }
            } else {
                this.amplitudes[column + halfColumns] = (short) ((rowHitX & 127) >> 2);
                rowHitX = ((rowHitX - this.posX) * cosine(viewAngle) >> 12) - ((rowHitY - this.posY) * this.sinTable[viewAngle] >> 12);
                this.columnHeights[column + halfColumns] = (short) (focalLength / (rowHitX + 50) >> 1 << 1);
                this.arcTable[column + halfColumns] = (short) rowHitX;
                this.cellIndices[column + halfColumns] = (short) rowCell;
                if (this.cellTypes[rowCell] == -15) {
                    this.enemyState[column + halfColumns] = (byte) (this.entityFlags[this.cellTileIndex[rowCell]] & 31);
                    this.codes[column + halfColumns] = -1;
                    if (((this.entityFlags[this.cellTileIndex[rowCell]] >> 5) & 3) == 1) {
                        if (this.amplitudes[column + halfColumns] <= 16) {
                            this.amplitudes[column + halfColumns] += 16 - (this.animFrames[this.cellTileIndex[rowCell]] >> 2);
                        } else {
                            this.amplitudes[column + halfColumns] -= 16 - (this.animFrames[this.cellTileIndex[rowCell]] >> 2);
                        }
                    } else {
                        this.amplitudes[column + halfColumns] += 31 - (this.animFrames[this.cellTileIndex[rowCell]] >> 2);
                    }
                } else {
                    this.enemyState[column + halfColumns] = (byte) ((rowCellOffset == -1) ? ((this.cellTypes[rowCell] >> 16) & 255) : (this.cellTypes[rowCell] & 255));
                    this.codes[column + halfColumns] = (byte) ((rowCellOffset == -1) ? 2 : 0);
                }

                lastColDepth = -1;
                lastRowDepth = rowHitX;
            }

            // Heights are held to 12..220 whatever the depth; depth 0 gives 260, stored as 220.
            if (this.columnHeights[column + halfColumns] < 12) {
                this.columnHeights[column + halfColumns] = 12;
            } else if (this.columnHeights[column + halfColumns] > 220) {
                this.columnHeights[column + halfColumns] = 220;
            }

            // Wraps below 0 back to 359.
            --rayAngle;
            if (rayAngle < 0) {
                rayAngle += 360;
            }
        }
    }

    /**
     * Clears the band from y 43 to black, then fills two 49-pixel strips at y 45 and 94, restoring
     * the caller's colour.
     */
    private void drawBackground(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(0, 43, this.screenWidth, 102);
        graphics.setColor(8750469);
        graphics.fillRect(0, 45, this.screenWidth, 49);
        graphics.setColor(3815994);
        graphics.fillRect(0, 94, this.screenWidth, 49);
        graphics.setColor(color);
    }

    private void clearArea(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(0, 43, this.screenWidth, 102);
        graphics.setColor(color);
    }

    /**
     * Draws from start to the end of the array. Negative codes are skipped without advancing, and
     * code 43 advances without drawing. A glyph is a 9-row cut of deltaTable[0] pixels from a
     * 256-pixel-wide ARGB 4444 strip, at the unsigned offset deltaTable[1]. The pen then moves
     * width + 1.
     */
    private void drawGlyphRun(Graphics graphics, DirectGraphics dg, byte[] glyphs, int x, int y, int anchor, int start, int sprite) {

        for(int glyphCount = 0; start < glyphs.length; ++glyphCount) {
            if (glyphs[start] >= 0) {
                if (glyphs[start] != 43) {
                    dg.drawPixels(this.spriteFrames[sprite], true,
                            this.deltaTable[1][glyphs[start]] & 255,
                            256, x, y,
                            this.deltaTable[0][glyphs[start]], 9, 0,
                            4444);
                }

                x += this.deltaTable[0][glyphs[start]] + 1;
            }

            ++start;
        }

    }

    /**
     * Draws a non-negative value right-aligned, reserving 6 pixels per digit, so 123 starts at
     * rightX - 18. Zero needs the direct path because the counting loop finds no digits for it.
     * Negative values draw nothing.
     */
    private void drawNumber(Graphics graphics, DirectGraphics dg, int value, int rightX, int y, int anchor, int sprite) {
        byte digitCount = 0;
        byte[] digits;
        int divisor;
        if (value >= 0 && value < 2) {
            digitCount = 1;
            digits = new byte[digitCount];
            digits[0] = (byte)(31 + value);
        } else {

            for(int power = 1; power <= value; ++digitCount) {
                power *= 10;
            }

            digits = new byte[digitCount];
            int index = 0;

            for(divisor = 1; index < digitCount; divisor *= 10) {
                digits[(digitCount - index) - 1] = (byte)(31 + (value / divisor) % 10);
                ++index;
            }
        }

        this.drawGlyphRun(graphics, dg, digits, rightX - digitCount * 6, y, anchor, 0, sprite);
    }

    private void drawHud(Graphics graphics) {
        // Builds "MM:SS" as glyph codes, with digit d as 31 + d and the separator 42 at index 2.
        // 754000 ms gives 754 s, that is 12 minutes 34 seconds. Only two minute digits are kept,
        // so the tens code stays a digit only below 100 minutes.
        byte[] timeText = new byte[5];
        int seconds = this.elapsedMillis / 1000;
        timeText[2] = 42;
        int part = 0;
        int unit = 60;
        int pos = 0;
        while (part < 2) {
            timeText[pos] = (byte)(31 + seconds / unit / 10);
            timeText[pos + 1] = (byte)(31 + seconds / unit % 10);
            pos += 3;
            seconds %= unit;
            ++part;
            unit /= 60;
        }

        int blinkPhase;
        // While bonusState is 1 the timer is hidden in the first 400 ms of each second (phases
        // 0..3). This does not apply at elapsedMillis 0 or while isInitialized is set.
        if (this.bonusState == 1) {
            blinkPhase = this.elapsedMillis / 100 % 10;
            if (blinkPhase >= 4 || this.elapsedMillis == 0 || this.isInitialized) {
                blinkPhase = -1;
            }
        } else {
            blinkPhase = -1;
        }

        if (blinkPhase == -1) {
            this.drawGlyphRun(graphics, this.directGraphics, timeText, 73, 20, 0, 0, 7);
        }

        if (this.comboCount != 1 && this.comboCount != 10) {
            int dotY = 21;
            int dotX = 47;

            // Dots land at x 47, 59, 112 and 124; the extra 41 after slot 1 splits them into two
            // pairs. Slot 0 never takes the damage colour.
            for(int slot = 0; slot < 4; ++slot) {
                int dotColor;
                if (this.levelValid[slot] != -1) {
                    if (slot != 0 && this.damageTable[slot][1] + this.damageTable[slot][4] <= 0) {
                        dotColor = 11929865;
                    } else {
                        dotColor = 368660;
                    }
                } else {
                    dotColor = 10461087;
                }

                graphics.setColor(dotColor);
                graphics.fillArc(dotX, dotY, this.dotSize, this.dotSize, 0, 360);
                dotX += 12;
                if (slot == 1) {
                    dotX += 41;
                }
            }
        }

        int barY = this.screenHeight - 60;
        int barX = 16;
        // bonusTimer2 is a percentage, so 50 fills 72 of the 144 pixels. Values outside 0..100
        // give a fill wider than the bar or a negative one.
        int filled = 144 * this.bonusTimer2 / 100;
        graphics.setColor(16450051);
        graphics.fillRect(barX, barY, filled, 2);
        graphics.setColor(255);
        graphics.fillRect(barX + filled, barY, 144 - filled, 2);
        if (this.controlMode == 1) {
            int coinX;
            // drawNumber aligns on its right edge, so moving that edge per digit count centres the
            // number. One, two and three digits start at 114, 112 and 109.
            if (this.coinCount > 99) {
                coinX = 127;
            } else if (this.coinCount > 9) {
                coinX = 124;
            } else {
                coinX = 120;
            }

            this.drawNumber(graphics, this.directGraphics, this.coinCount, coinX, 183, 0, 7);
            // animState picks the frame, its size from markerPositions and its position from
            // gearTable rows 0-1. The second sprite uses hudSprites[animState + 3] with gearRanges
            // and rows 2-3. Width doubles as scan length, so frames are stored unpadded.
            this.directGraphics.drawPixels(this.hudFrames[this.animState],
                    true, 0,
                    this.markerPositions[this.animState][0],
                    this.gearTable[0][this.animState],
                    this.gearTable[1][this.animState],
                    this.markerPositions[this.animState][0], this.markerPositions[this.animState][1],
                    0, 4444);
            this.directGraphics.drawPixels(this.hudSprites[this.animState + 3],
                    true, 0,
                    this.gearRanges[this.animState][0],
                    this.gearTable[2][this.animState],
                    this.gearTable[3][this.animState],
                    this.gearRanges[this.animState][0],
                    this.gearRanges[this.animState][1],
                    0, 4444);
            if ((this.comboCount == 5 || this.comboCount == 7) && this.labelSprites != null) {
                int labelX;
                // Two-digit values move the right edge 6 pixels, one digit slot in drawNumber's
                // layout.
                if (this.ambientLight > 9) {
                    labelX = 12;
                } else {
                    labelX = 6;
                }

                // Negative values are shown as 0.
                byte shownValue = this.ambientLight >= 0 ? this.ambientLight : (byte) 0;

                int labelIndex;
                int layerIndex;
                int labelY;
                if (this.comboCount == 5) {
                    labelIndex = 0;
                    layerIndex = 17;
                    labelY = 48;
                } else {
                    labelIndex = 1;
                    layerIndex = 22;
                    labelY = 47;
                }
                this.directGraphics.drawPixels(this.labelSprites[labelIndex],
                        true, 0,
                        this.bgLayers[layerIndex][0], 3, labelY,
                        this.bgLayers[layerIndex][0], this.bgLayers[layerIndex][1],
                        0, 4444);
                int numberY;
                if (this.comboCount == 5) {
                    labelX += 23;
                    numberY = 51;
                } else {
                    labelX += 25;
                    numberY = 52;
                }

                this.drawNumber(graphics, this.directGraphics, shownValue, labelX, numberY, 0, 7);
            }
        }

    }

    /**
     * Copies a full screen of 444 RGB pixels without transparency, so backdropSprites[0] needs
     * screenWidth * screenHeight entries.
     */
    private void drawBackdrop(Graphics graphics) {
        this.directGraphics.drawPixels(this.backdropSprites[0],
                false, 0,
                this.screenWidth, 0, 0,
                this.screenWidth, this.screenHeight,
                0,
                444);
    }

    private void clearBand(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(0, 34, this.screenWidth, 127);
        graphics.setColor(color);
    }

    /**
     * Anchor 20 is TOP | LEFT. Item i uses uiImages[9 + i], or uiImages[14 + i] when it equals
     * highlightIndex. fontData[0] is the shared x and fontData[1..5] the y offsets below 34.
     */
    private void drawMenuItems(Graphics graphics) {
        graphics.drawImage(this.uiImages[4], 0, 34, 20);

        for(int item = 0; item < 5; ++item) {
            graphics.drawImage(this.uiImages[item + 9 + (item == this.highlightIndex ? 5 : 0)], this.fontData[0], this.fontData[item + 1] + 34, 20);
        }

    }

    private void drawTitle(Graphics graphics, DirectGraphics dg) {
        graphics.drawImage(this.uiImages[6], 0, 34, 20);
    }
}

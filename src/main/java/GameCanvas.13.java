import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public int offsetY;
    private int screenWidth;
    private int screenHeight;
    private int posY = 0;
    private short bonus;
    private byte animState;
    private byte phase;
    private short coinCount;
    private short displayLimit;
    private short bonusCount;
    private long startTime2;
    private long startTime;
    private byte carState;
    public DirectGraphics directGraphics;
    private byte bottomBarHeight;
    private short currentTile;
    public int cameraX;
    public int cameraY;
    public short cameraAngle;
    public int mapWidth;
    private short[][] spriteFrames;
    public int[] cellTypes;
    public short[] backgroundPixels;
    public byte[][][] imageData;
    public short[] dashOffsets;
    public short[] frames;
    public byte[] flags;
    public byte[] elementTypes;
    public short[] cellTileIndex;
    private byte animPhase;
    private byte[] doorTimer;
    public short[][][] animations;
    private byte[][] colorMap;
    private byte[][] bonusGrid;
    private int[][] cellStates;
    private byte[][] itemTypes;
    private int animFrame;
    private int selectedIndex = -1;
    private byte highlightIndex;
    private byte fadeState;
    private byte currentState = -1;
    private byte comboCount = 0;
    private int overlayColor;
    private byte fadeLevel;
    private int controlMode;
    private int coinCount2;
    private int bonusTimer;
    private int currentA;

    private int bestTime;
    private int actionCount;
    private int escapedCount;

    private boolean hasTarget;
    private Image[] uiImages;
    private boolean hintVisible = false;
    private byte[][] enemyRoutes;
    private Image backBuffer;
    private Graphics backGraphics;

    private DirectGraphics backDirect;
    private byte musicState;

    private Image backgroundImage;
    private int frameDelay = -1;

    private byte[][][] frameSizes;
    private byte turnDir;
    private short[][] hudSprites;
    private byte[][] hudSizes;
    private short[][] sidebarRects;
    private byte cameraMode;
    private byte cooldown;
    private byte offsetX;
    private byte baseline;
    private byte[] cellFlags2;
    private short cursorIndex;
    private byte difficulty2;
    private long hintDeadline;
    private byte animStage;
    private byte animProgress;
    private byte dyingFlag;
    private byte effectValue;
    private Image[] bannerImages;
    private short[][] fontSprites;
    private byte[][][] animTable;
    private byte animSet;

    private byte clearedRows;

    private Random random;
    private int[][] colorPalette;
    private short[][] backgroundTiles;
    private short[][] bonusData;
    private byte buttonState;
    private byte hintY;

    private short[] loadProgress;
    private boolean isInitialized;

    private byte gameOver;
    private byte[][] frameDelays;

    /**
     * The fade level must stay within 0..15, since higher bits are shifted out of the int; the RGB
     * part is always black, so fadeLevel 8 gives alpha 0x8F.
     */
    private void drawOverlay(Graphics graphics) {
        // fade level goes into the high nibble of the alpha byte
        int tint = (fadeLevel << 4 | 0xf) << 24;
        directGraphics.fillPolygon(cellStates[0], 0, cellStates[1], 0, 4, tint);
    }

    private void drawMainMenu(Graphics graphics, DirectGraphics DirectGraphics) {
        int color2 = graphics.getColor();
        int[][] quads = new int[2][4];
        int offsety = 34;
        graphics.setColor(0);
        graphics.fillRect(0, offsety, screenWidth, screenHeight - bottomBarHeight - offsety);
        for (int i = 0, j = 0; i < 3; i++, j++) {
            // Shift binds looser than minus, so this centres the row: (screenWidth - glyphs*6) >>
            // 1. A width of 176 with 10 glyphs gives 58, then 2 or 3 is added.
            int posX = (screenWidth - bonusGrid[j % 3].length * 6 >> 1) + (i == 1 ? 2 : 3);
            // Row 0 sits at y 74, and rows 1 and 2 sit at 96 and 111.
            int posY = i == 0 ? 40 + offsety : i * 15 + 40 + offsety + 7;
            int rgb = i == 0 ? 17 << 24 : 170 << 24;
            drawGlyphRun(graphics, DirectGraphics, bonusGrid[j % 3], posX, posY, 0, 0, 11);
            // Menu rows other than the highlighted one get a black box with alpha 170, (length+2)
            // glyphs wide and 9 pixels tall. A highlightIndex of 0 means row 1.
            if (i > 0 && i - 1 != highlightIndex) {

                quads[0][0] = posX;
                quads[0][1] = posX + (bonusGrid[j % 3].length + 2) * 6;
                quads[0][2] = posX + (bonusGrid[j % 3].length + 2) * 6;
                quads[0][3] = posX;

                quads[1][0] = posY;
                quads[1][1] = posY;
                quads[1][2] = posY + 9;
                quads[1][3] = posY + 9;

                DirectGraphics.fillPolygon(quads[0], 0, quads[1], 0, 4, rgb);
            }
        }
        graphics.setColor(color2);
        quads = (int[][]) null;
    }

    private void drawStatsScreen(Graphics graphics, DirectGraphics DirectGraphics) {
        int offsety = 34;
        clearBand(graphics);
        int posX = (screenWidth - (itemTypes[5].length + 1) * 6 >> 1) + 2;
        // Below 11, this shows the level number counted from 1 and the per-level counters; from 11
        // on, it shows two fixed lines and the other three counters.
        if (comboCount < 11) {
            drawGlyphRun(graphics, DirectGraphics, itemTypes[5], posX, offsety + 20, 0, 0, 11);
            // The number moves one glyph further right once comboCount + 1 reaches 10.
            drawNumber(graphics, DirectGraphics, comboCount + 1, posX + (itemTypes[5].length + (comboCount < 9 ? 3 : 4)) * 6, offsety + 20, 0, 11);
        } else {
            posX = (screenWidth - enemyRoutes[0].length * 6 >> 1) + 2;
            drawGlyphRun(graphics, DirectGraphics, enemyRoutes[0], posX, offsety + 10, 0, 0, 11);
            posX = (screenWidth - enemyRoutes[1].length * 6 >> 1) + 2;
            drawGlyphRun(graphics, DirectGraphics, enemyRoutes[1], posX, offsety + 32, 0, 0, 11);
        }

        // Labels are itemTypes[2] up to length-3, placed 12 pixels apart.
        for (int i = 2, offset = 0; i < itemTypes.length - 2; i++, offset++) {
            drawGlyphRun(graphics, DirectGraphics, itemTypes[i], 20, offsety + 50 + offset * 12, 1, 0, 11);
        }
        drawNumber(graphics, DirectGraphics, comboCount < 11 ? currentA : escapedCount, 155, offsety + 50, 0, 11);
        drawNumber(graphics, DirectGraphics, comboCount < 11 ? bonusTimer : actionCount, 155, offsety + 61, 0, 11);
        drawNumber(graphics, DirectGraphics, comboCount < 11 ? coinCount2 : bestTime, 155, offsety + 72, 0, 11);
        drawGlyphRun(graphics, DirectGraphics, itemTypes[0], screenWidth - itemTypes[0].length * 6 >> 1, offsety + 95, 0, 0, 11);

    }

    private void drawPlayerSprite(Graphics graphics, DirectGraphics directGraphics) {
        int turnround = 0;
        int posX = screenWidth - cameraX + dashOffsets[bonus] + bonusCount;
        int posY = screenHeight - (63 + cameraY) + frames[bonus] + displayLimit;
        // A negative horizontal offset (dashOffsets plus bonusCount) is clamped to zero. The next
        // check does the same for the vertical offset above the 63-row baseline.
        if (posX + cameraX < screenWidth) {
            posX = screenWidth - cameraX;
        }
        if (posY + cameraY + 63 < screenHeight) {
            posY = screenHeight - cameraY - 63;
        }
        // Format 4444 is 16-bit ARGB with one short per pixel. frameSizes[state][frame] holds
        // {width, height}, and the scan length equals the width.
        directGraphics.drawPixels(animations[animState][phase], true, 0, frameSizes[animState][phase][0],
                posX, posY, frameSizes[animState][phase][0], frameSizes[animState][phase][1], 0, 4444);
        switch (animState) {
            case 0:
                turnround = 0;
                break;
            case 1:
            case 2:
                turnround = 1;
                break;
            case 3:
                turnround = 0;
                break;
            default:
                break;
        }
        // For a positive turnDir, frame turnDir of the same animation is drawn on top, nudged by
        // fixed per-state offsets that apply only to this second draw.
        if (turnDir > 0) {
            switch (animState) {
                case 0:
                    posY -= 1;
                    break;
                case 1:
                    if (turnDir == 1) {
                        posX -= 19;
                        posY -= 2;
                    } else {
                        posX -= 31;
                        posY -= 4;
                    }
                    break;
                case 2:
                    if (turnDir == 1) {
                        posX -= 10;
                        posY -= 1;
                    } else {
                        posX -= 16;
                        posY -= 5;
                    }
                    break;
                case 3:
                    break;
            }
            directGraphics.drawPixels(animations[animState][turnDir], true, 0, frameSizes[animState][turnDir][0], posX, posY, frameSizes[animState][turnDir][0], frameSizes[animState][turnDir][1],
                    0, 4444);
        }
        // Only states 1 and 2 draw the 12x12 bonusData[0] marker at (buttonState, hintY).
        if (turnround != 0) {
            directGraphics.drawPixels(bonusData[0], true, 0, 12, buttonState, hintY, 12, 12, 0, 4444);
        }
    }

    private void drawPanel(Graphics graphics) {
        int color = graphics.getColor();
        int lastNum = 102;
        // The panel width is 7/4 of its height: a dyingFlag of 40 gives 70 x 40. It is centred
        // horizontally and around row 94 (43 + 102/2).
        int inRange = dyingFlag * 7 >> 2;
        int lastNumLast = 0;
        int posX = (screenWidth >> 1) - (inRange >> 1);
        int posY = 43 + (lastNum >> 1) - (dyingFlag >> 1);
        graphics.setColor(0);
        graphics.fillRect(posX, posY, inRange, dyingFlag);
        graphics.setColor(16777215);
        graphics.drawRect(posX, posY, inRange, dyingFlag);
        if (gameOver == 2) {
            posY += 9;
            if (controlMode == 0) {
                int a = 0;
                // A controlMode of 0 lists bonusGrid rows from index 3 on, 10 pixels apart.
                for (int i = 3; i < bonusGrid.length; i++, a++) {
                    drawText(graphics, bonusGrid[i], posX + 6, posY + a * 10);
                }
            } else {
                byte[][] glyphRows = new byte[][]{{(byte) 15, (byte) 0, (byte) 19, (byte) 7, (byte) 0}};
                drawGlyphRun(graphics, directGraphics, glyphRows[0], posX + 16, posY + 4, 0, 0, 11);
                glyphRows = (byte[][]) null;
            }
        }

        graphics.setColor(color);
    }

    private void drawDots(Graphics graphics) {
        int color2 = graphics.getColor();
        int y2 = 102;
        int x2 = 0;
        for (int i = 0; i < backgroundTiles.length; ++i) {
            // Each backgroundTiles entry holds x, y below row 43, and two palette indexes. A
            // zero-length line plots one pixel.
            graphics.setColor(colorPalette[backgroundTiles[i][2]][backgroundTiles[i][4]]);
            int calcy = 43 + backgroundTiles[i][1];
            graphics.drawLine(backgroundTiles[i][0], calcy, backgroundTiles[i][0], calcy);
        }
        graphics.setColor(color2);
    }

    private void drawText(Graphics graphics, byte[] chars, int x, int y) {
        int x2 = x;
        // -1 ends the glyph list
        for (int i = 0; i < chars.length && chars[i] != -1; i++) {
            // Glyph c is frameDelays[0][c] wide and starts frameDelays[1][c] pixels into a
            // 227-wide, 9-tall font strip. The mask reads that start as 0..255. Glyphs are spaced
            // 1 pixel apart.
            directGraphics.drawPixels(fontSprites[0], true, frameDelays[1][chars[i]] & 0xFF, 227, x2, y, frameDelays[0][chars[i]], 9, 0, 4444);
            x2 += frameDelays[0][chars[i]] + 1;
        }
    }

    private void drawBanner(Graphics graphics) {
        int x2 = 0;
        int y2 = screenHeight - animProgress;
        int x3 = 163;
        int y3 = y2 + 6;
        int y4 = 43;
        int x4 = 0;
        int y5 = 0;
        // The banner rises from the bottom by animProgress rows.
        graphics.drawImage(bannerImages[0], x2, y2, 20);
        if (animStage == 1 || animStage == 4) {
            // This shows dyingFlag lines of animTable[0], starting at line clearedRows, 12 pixels
            // apart.
            int b = clearedRows;
            for (int i = 0; i < dyingFlag; i++) {
                drawText(graphics, animTable[0][b], 15, y2 + i * 12 + 11);
                b++;
            }

            // Scroll arrows and the bar appear only when effectValue exceeds the number of visible
            // lines.
            if (dyingFlag < effectValue) {
                int color = graphics.getColor();
                // Each arrow shows a 5x4 window of bannerImages[1]. The upper one shows rows 0..3;
                // the lower one, 49 rows down, is drawn 4 rows higher so that rows 4..7 show.
                graphics.setClip(x3, y3, 5, 4);
                graphics.drawImage(bannerImages[1], x3, y3, 20);
                y3 += 49;
                graphics.setClip(x3, y3, 5, 4);
                graphics.translate(0, -4);
                graphics.drawImage(bannerImages[1], x3, y3, 20);
                graphics.translate(0, 4);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                ++x3;
                y2 += 11;
                graphics.setColor(5592405);
                graphics.fillRect(x3, y2, 3, y4);
                graphics.setColor(14020848);
                // Thumb size and position use 1/32 fixed point. With 4 visible lines of 10,
                // thumbHeight = (128/10)*43>>5 = 16, and with clearedRows 6, thumbOffset =
                // (1376/10)*6>>5 = 25.
                int thumbRatio = (dyingFlag << 5) / effectValue;
                int trackRatio = (y4 << 5) / effectValue;
                int thumbHeight = thumbRatio * y4 >> 5;
                int thumbOffset = trackRatio * clearedRows >> 5;
                // On the last page, truncation can leave the thumb short of the track end, so it
                // is snapped to the bottom: 25 becomes 27 in the example above.
                if (clearedRows == animTable[animSet].length - dyingFlag && thumbHeight + thumbOffset < y4) {
                    thumbOffset = y4 - thumbHeight;
                }

                graphics.fillRect(x3, y2 + thumbOffset, 3, thumbHeight);
                graphics.setColor(color);
            }
        }

    }

    private void drawNoise(Graphics graphics) {
        int x2 = 40;
        int y2 = 168;
        int lineLength = 34;
        int y3 = 30;
        int color = graphics.getColor();
        graphics.setColor(16777215);

        for (int i = 0; i < 2; i++) {
            int x3 = x2;
            int y4 = y2 + i * 13;
            int j = 0;
            for (int k = 0; j < lineLength; k++) {
                // nextInt can be negative and % keeps the sign, so abs gives stepX 0..2 and stepY
                // 0..3.
                int stepX = Math.abs(random.nextInt() % 3);
                int stepY = Math.abs(random.nextInt() % 4);
                // Even iterations peak upward and odd ones downward. Each iteration goes out to
                // stepY and back, so it starts and ends on the baseline.
                if (k % 2 == 0) {
                    stepY = -stepY;
                }
                // This clamp keeps the total horizontal length at exactly 34. stepX can be 0, so
                // an iteration may add no width.
                if (j + stepX >= lineLength) {
                    stepX = lineLength - j;
                }
                graphics.drawLine(x3, y4, x3 + stepX, y4 + stepY);
                j += stepX;
                x3 += stepX;
                if (j >= lineLength) {
                    break;
                }
                if (j + stepX >= lineLength) {
                    stepX = lineLength - j;
                }
                graphics.drawLine(x3, y4 + stepY, x3 + stepX, y4);
                j += stepX;
                x3 += stepX;
            }
        }
        graphics.setColor(color);
    }

    private void drawCellGrid(Graphics graphics) {
        int color2 = graphics.getColor();
        int cellColor = 0;
        int cellCount = 81;
        int x2 = 0;
        int y2 = 0;
        int x3 = 44;
        int y3 = 162;
        int index = cursorIndex;
        // This is a 9x9 minimap. Cell (x2, y2) reads map index cursorIndex + x2 + y2*mapWidth, so
        // cursorIndex + 8 + 8*mapWidth must be a valid index. Each cell is a 3x3 block starting at
        // (44, 162).
        for (int i = 0; i < cellCount; ++i) {
            int b = index + x2 + y2 * mapWidth;
            // Checks run in priority order: the current tile wins, then cellTypes -20, then
            // cellFlags2 -2 and -15, then cellTypes -3 and -30.
            if (b == currentTile) {
                cellColor = 16711680;
            } else if (cellTypes[b] == -20) {
                if (doorTimer[cellTileIndex[b]] == 24) {
                    cellColor = 7209388;
                } else {
                    cellColor = 255;
                }
            } else if (cellFlags2[b] == -2) {
                cellColor = 3355443;
            } else if (cellFlags2[b] == -15) {
                if (flags[cellTileIndex[b]] <= 2 || flags[cellTileIndex[b]] > 4) {
                    cellColor = 16777215;
                } else {
                    cellColor = 15921265;
                }
            } else if (cellTypes[b] == -3) {
                if (elementTypes[cellTileIndex[b]] == 13) {
                    cellColor = 16759296;
                } else if (elementTypes[cellTileIndex[b]] == 14) {
                    cellColor = 229849;
                } else if (elementTypes[cellTileIndex[b]] <= 5 || elementTypes[cellTileIndex[b]] >= 16 && elementTypes[cellTileIndex[b]] < 18) {
                    cellColor = 1412358;
                }
            } else if (cellTypes[b] == -30) {
                cellColor = 229849;
            }
            // A value of 0 means no match, and the cell is left undrawn. The reset stops a -3 cell
            // whose element type matches none of the tests from reusing the previous cell's
            // colour.
            if (cellColor != 0) {
                graphics.setColor(cellColor);
                graphics.fillRect(x3 + (x2 * 3), y3 + (y2 * 3), 3, 3);
                cellColor = 0;
            }
            ++x2;
            if (x2 == 9) {
                x2 = 0;
                ++y2;
            }
        }
        graphics.setColor(color2);
    }

    public void paint(Graphics graphics) {
        int posY = 0;
        int savedColor = graphics.getColor();
        // The DirectGraphics is fetched once, from the first Graphics painted, and then reused.
        if (directGraphics == null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            directGraphics = DirectUtils.getDirectGraphics(graphics);
        }

        try {
            // A frameDelay of 1 draws only the loading bar. loadProgress[0] is the outline width
            // and loadProgress[1] the fill width; the second style halves the fill.
            if (frameDelay == 1) {
                if (fadeState != 8 && fadeState != -2) {
                    graphics.setColor(16777215);
                    graphics.drawRect(37, 164, loadProgress[0], 6);
                    graphics.setColor(16711680);
                    graphics.fillRect(39, 166, loadProgress[1], 3);
                } else {
                    graphics.setColor(8077575);
                    graphics.drawRect(37, 185, loadProgress[0], 9);
                    graphics.setColor(16641634);
                    graphics.fillRect(39, 187, loadProgress[1] >> 1, 6);
                }
            } else {
                if (selectedIndex == 0) {
                    if (backgroundImage != null) {
                        directGraphics.drawImage(backgroundImage, 0, 0, 20, 0);
                    } else {

                        switch (fadeState) {
                            case -4:
                            case -3:
                            case 3:
                                if (musicState == 0) {
                                    switch (fadeState) {
                                        case -4:
                                            drawMainMenu(graphics, directGraphics);
                                            break;
                                        case -3:
                                            drawStatsScreen(graphics, directGraphics);
                                            break;
                                        case 3:
                                            drawTitle(graphics, directGraphics);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (musicState > 0) {
                                    // musicState works as a cache flag: 0 draws straight to the
                                    // screen every frame, above 0 renders once into backBuffer and
                                    // drops to -1, and -1 only blits that buffer. Anything that
                                    // changes this screen must set it above 0 again, or the old
                                    // image stays.
                                    backGraphics.translate(0, -34);
                                    // Translating by -34 puts screen row 34 at buffer row 0,
                                    // matching the blit at y 34.
                                    switch (fadeState) {
                                        case -4:
                                            drawMainMenu(backGraphics, backDirect);
                                            break;
                                        case -3:
                                            drawStatsScreen(backGraphics, backDirect);
                                            break;
                                        case 3:
                                            drawTitle(backGraphics, backDirect);
                                            break;
                                        default:
                                            break;
                                    }
                                    backGraphics.translate(0, 34);
                                    musicState = -1;
                                } else {
                                    graphics.drawImage(backBuffer, 0, 34, 20);
                                }
                                break;
                            case -2:
                                drawBackdrop(graphics);
                                break;
                            case -1:
                                drawMenuItems(graphics);
                                break;
                            case 2:
                                graphics.drawImage(uiImages[5], 0, 34, 20);
                                break;
                        }

                        if (fadeState != -2) {
                            if (uiImages[0] != null) {

                                graphics.drawImage(uiImages[0], 0, 0, 20);
                                graphics.drawImage(uiImages[3], 0, screenHeight - bottomBarHeight, 20);
                            }

                            // The side panels slide apart by offsetY and are skipped once it
                            // reaches 88.
                            if (offsetY < 88) {
                                graphics.drawImage(uiImages[1], -offsetY, 34, 20);
                                graphics.drawImage(uiImages[2], 88 + offsetY, 34, 20);
                            }

                            // The HUD sprite rises one pixel per unit of offsetY. At 0 it sits at
                            // screenHeight - 1, and it is fully shown once offsetY equals its
                            // height.
                            posY = screenHeight - (hudSizes[cameraMode][1] + 1);
                            if (offsetY <= hudSizes[cameraMode][1]) {
                                posY += hudSizes[cameraMode][1] - offsetY;
                            }
                            directGraphics.drawPixels(hudSprites[cameraMode], true, 0, hudSizes[cameraMode][0], 1, posY, hudSizes[cameraMode][0], hudSizes[cameraMode][1], 0, 4444);
                        }
                    }
                } else if (selectedIndex >= 1) {

                    if (musicState == 0) {
                        if (controlMode == 1) {
                            drawBackground(graphics);

                            // Play-area drawing is clipped to the 98 rows starting at 45; the clip
                            // is reset after the player sprite.
                            graphics.setClip(0, 45, screenWidth, 98);
                            // The background is shifted by offsetX and baseline; the draws below
                            // refill the uncovered strips with the unshifted pixels of those same
                            // columns or rows.
                            directGraphics.drawPixels(backgroundPixels, true, 0, screenWidth, offsetX, 45 + baseline, screenWidth, 98, 0, 4444);
                            if (baseline > 0) {
                                directGraphics.drawPixels(backgroundPixels, true, 0, screenWidth, 0, 46, screenWidth, baseline - 1, 0, 4444);
                            }

                            if (offsetX > 0) {
                                directGraphics.drawPixels(backgroundPixels, true, 0, screenWidth, 0, 45 + baseline, offsetX, 98, 0, 4444);
                            } else if (offsetX < 0) {
                                directGraphics.drawPixels(backgroundPixels, true, screenWidth + offsetX, screenWidth, screenWidth + offsetX, 45 + baseline, -offsetX, 97, 0, 4444);
                            }

                            if (hasTarget) {
                                drawElements(graphics, directGraphics);

                                drawStoneList(graphics, directGraphics);
                            }
                            drawPlayerSprite(graphics, directGraphics);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        } else {
                            clearArea(graphics);
                            drawDots(graphics);
                            drawStoneList(graphics, directGraphics);
                        }

                    } else if (musicState > 0) {
                        // Same caching as the menus, but this buffer starts at screen row 43, and
                        // the cached copy is drawn without the offsetX and baseline shift.
                        backGraphics.translate(0, -43);
                        if (controlMode == 1) {
                            drawBackground(backGraphics);

                            backDirect.drawPixels(backgroundPixels, true, 0, screenWidth, 0, 45, screenWidth, 98, 0, 4444);
                            if (hasTarget) {
                                drawElements(backGraphics, backDirect);
                            }
                            drawPlayerSprite(backGraphics, backDirect);
                        } else {
                            clearArea(backGraphics);
                            drawDots(backGraphics);
                            drawStoneList(backGraphics, backDirect);
                        }

                        backGraphics.translate(0, 43);
                        backGraphics.setColor(0);
                        // Buffer rows 100 and 101 land on screen rows 143 and 144, just below the
                        // play band.
                        backGraphics.fillRect(0, 100, screenWidth, 2);
                        musicState = -1;
                    } else {
                        graphics.drawImage(backBuffer, 0, 43, 20);
                    }

                    // The play area is tinted with overlayColor while cameraAngle or cooldown is
                    // positive.
                    if (cameraAngle > 0 || cooldown > 0) {
                        directGraphics.fillPolygon(cellStates[0], 0, cellStates[1], 0, 4, overlayColor);
                    }
                    graphics.drawImage(uiImages[7], 0, 0, 20);

                    if (controlMode == 1) {
                        // The bottom panel and the minimap or noise are skipped once animProgress
                        // reaches 63, the panel's height.
                        if (animProgress < 63) {
                            graphics.drawImage(uiImages[8], 0, screenHeight - 63, 20);
                            if (difficulty2 == 1) {
                                drawCellGrid(graphics);
                            } else {
                                drawNoise(graphics);
                            }
                        }
                        drawHud(graphics);
                    } else {
                        graphics.drawImage(uiImages[19], 0, screenHeight - 63, 20);
                        drawHud(graphics);
                        directGraphics.drawPixels(spriteFrames[13 + turnDir], true, 0, sidebarRects[turnDir][0], sidebarRects[turnDir][2], sidebarRects[turnDir][3], sidebarRects[turnDir][0],
                                sidebarRects[turnDir][1], 0, 4444);
                    }

                    posY = screenHeight - hudSizes[3][1];
                    directGraphics.drawPixels(hudSprites[7], true, 0, hudSizes[3][0], 0, posY, hudSizes[3][0], hudSizes[3][1], 0, 4444);
                    directGraphics.drawPixels(hudSprites[7], true, 0, hudSizes[3][0], screenWidth - hudSizes[3][0], posY, hudSizes[3][0], hudSizes[3][1], 0, 4444);

                    // These are drawn after the HUD so the banner, panel and messages stay on top.
                    if (animStage > 0) {
                        drawBanner(graphics);
                    }

                    if (isInitialized) {
                        drawPanel(graphics);
                    }

                    // A value of -1 means no hint is shown.
                    if (hintDeadline != -1L) {
                        drawGlyphRun(graphics, directGraphics, colorMap[1], 60, 73, 0, 0, 11);
                    }

                    if (animFrame == 2) {
                        directGraphics.fillPolygon(cellStates[0], 0, cellStates[1], 0, 4, overlayColor);
                        // Both messages are centred using the length of itemTypes[1].
                        drawGlyphRun(graphics, directGraphics, carState == 1 ? itemTypes[1] : itemTypes[6], (screenWidth - itemTypes[1].length * 6 >> 1) - 4, 73, 0, 0, 11);
                    }
                }

                // The top bar moves up once offsetY passes 54 (60 puts it at y -6). The bottom bar
                // stays at 161 until offsetY passes 41, then sits at screenHeight - (88 -
                // offsetY).
                if (selectedIndex != 0 && currentState != -1 && currentState != -11 && currentState != -10) {
                    if (carState == 0) {
                        graphics.drawImage(uiImages[1], -offsetY, 34, 20);
                        graphics.drawImage(uiImages[2], 88 + offsetY, 34, 20);
                    }
                    graphics.drawImage(uiImages[0], 0, offsetY > 54 ? 54 - offsetY : 0, 20);
                    graphics.drawImage(uiImages[3], 0, offsetY > 41 ? screenHeight - (88 - offsetY) : 161, 20);
                } else if (hintVisible) {
                    drawOverlay(graphics);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        graphics.setColor(savedColor);
    }
}

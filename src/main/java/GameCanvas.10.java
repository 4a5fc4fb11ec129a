import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas
  extends FullCanvas
  implements Runnable {
  private static int cameraPlaneDist = 13000;
  private int heading = 0;
  private int posX = 0;
  private int posY = 0;
  private short scrollCompensation;
  private short impulse;
  private long startTime;
  private long lastFrameTime;
  public int score;
  public int[] cellTypes;
  public byte[][][] imageData;
  public byte exitIndex;
  public short[] arcTable;
  public byte[] itemCounts;
  public byte activeCount;
  public byte[][] bgLayers;
  public byte[] elementTypes;
  public short[] carXs;
  public short[] activeSpriteIds;
  public short[] drawList;
  public short[][] positions;
  public short[][] bounds;
  public short[] cellTileIndex;
  public int angleScale;
  public short[] depthTable;
  public short[] heights;
  public byte[][] defaultImages;
  public byte[][][] animFrames2;
  public short[][] activeEffects;
  public byte[][][] altFrames;
  public short[] channelMap;
  public byte[][][] crowdFrames;
  public short[][] enemyStats;
  private byte[] doorTimer;
  private int selectedIndex = -1;
  private boolean hasTarget;
  private byte offsetX;
  private byte baseline;
  private byte[][] carPalette;
  private byte[][][] altImages;
  public short[] sinTable;
  public short[] atanTable;

  public void updateObjects() {
    int minAngle = this.heading - 44;
    int maxAngle = this.heading + 44;
    int elementType = 0;
    int visibleCount = 0;
    byte wrap = 0;
    short s = 0;

    // The view spans heading ±44 degrees. If the left edge is negative, both edges move up by 360,
    // so maxAngle can run past 360.
    if (minAngle < 0) {
      minAngle += 360;
      maxAngle += 360;
    }
    // When the view crosses 0 degrees, angles below wrap get 360 added at line 117. Example:
    // heading 10 gives minAngle 326 and maxAngle 414, so wrap is 54. An element at 20 degrees
    // becomes 380 and falls inside the view.
    if (maxAngle > 360) {
      wrap = (byte)(maxAngle - 360);
    }

    // heading 0 would give 360, which is folded back to 0 so the table index stays in range.
    int inverseHeading = 360 - this.heading;

    if (inverseHeading >= 360) {
      inverseHeading -= 360;
    }

    // Any exception ends the whole pass, including the sort, and leaves the lists as far as they
    // got.
    try {
      for (int index = 0; index < this.activeCount; index++) {

        if (this.elementTypes[index] != 18 && this.elementTypes[index] != -1) {

          int dx = this.positions[0][index] - this.posX;
          int dy = this.positions[1][index] - this.posY;

          int absDx = Math.abs(dx);
          int absDy = Math.abs(dy);
          // Zero distances become 1 so neither division below can divide by zero.
          if (absDx == 0)
            absDx = 1;
          if (absDy == 0)
            absDy = 1;

          // angle of the element as seen from the camera, in degrees
          int angle;
          if (absDx >= absDy) {
            // The smaller side is divided by the larger one, so the ratio is 0..1024 and atanTable
            // needs 1025 entries. The table gives 0..45 degrees, and the else branch mirrors it to
            // 45..90.
            int ratio = (absDy << 10) / absDx;
            angle = this.atanTable[ratio];
          } else {
            int ratio = (absDx << 10) / absDy;
            angle = 90 - this.atanTable[ratio];
          }

          short baseAngle = (short)angle;
          // This turns the first-quadrant angle into 0..359 using the signs of dx and dy.
          if (dy < 0) {
            if (dx < 0) {
              angle += 180;
            } else {
              angle = 360 - angle;
            }
          } else if (dx < 0) {
            angle = 180 - angle;
          }

          // position relative to the camera, rotated into view space
          int relX = dx + (-(cosine(this.heading) << 1) + (baseAngle - 44) * this.sinTable[this.heading] >> 12);
          int relY = dy + (-(this.sinTable[this.heading] << 1) - (baseAngle - 44) * cosine(this.heading) >> 12);
          int depth = (relX * cosine(inverseHeading) >> 12) - (relY * this.sinTable[inverseHeading] >> 12);
          this.depthTable[index] = (short)depth;

          if (angle < wrap) {
            angle += 360;
          }
          if (angle >= minAngle && angle <= maxAngle) {

            this.hasTarget = true;

            // In Java, '-' binds tighter than '<<', so this is (maxAngle - angle) << 12, divided
            // by angleScale. The edge of the view at maxAngle maps to x 0, and the result is
            // clamped to the 176-pixel width, 0..175.
            int screenX = (maxAngle - angle << 12) / this.angleScale;

            if (screenX < 0) {
              screenX = 0;
            } else if (screenX > 175) {
              screenX = 175;
            }

            // Height falls off inversely with depth and is rounded down to an even number.
            // Example: depth 80 gives 13000/130 = 100.
            this.heights[index] = (short)(cameraPlaneDist / (depth + 50) >> 1 << 1);
            int width;

            if (this.cellTypes[this.carXs[index]] == -3) {

              // Top y centres a sprite of this height in a 100-pixel band, offset by 4. Whenever
              // the height shrinks from h to s below, top grows by h - s so the bottom edge stays
              // on the ground. Example: h 80 gives top 14; shrinking to 20 moves top to 74, and
              // the bottom stays at 94.
              this.bounds[index][3] = (short)((100 - this.heights[index] >> 1) + 4);

              if (this.elementTypes[index] < 3 || this.elementTypes[index] == 15 || this.elementTypes[index] == 16) {

                s = this.heights[index];
                if (this.elementTypes[index] == 15) {
                  this.bounds[index][3] += s - (s * 3 >> 2);
                  s = (short)(s * 3 >> 2);
                }
                // Types 0-2 and 16 keep a quarter of the height. Type 15 first drops to 3/4, so it
                // ends at 3/16.
                this.bounds[index][3] += s - (s >> 2);
                s = (short)(s >> 2);
                this.heights[index] = s;
              } else if (this.elementTypes[index] < 6 || this.elementTypes[index] == 13 || this.elementTypes[index] == 17 || this.elementTypes[index] == 14) {

                if (this.elementTypes[index] == 14) {
                  this.bounds[index][3] += 2;
                }
                s = (short)(this.heights[index] / 3);
                if (s > 25) {
                  // Above the cap of 25, only a quarter of the excess lowers the top, so capped
                  // sprites sit a little higher.
                  this.bounds[index][3] += s - 25 >> 2;
                  s = 25;
                }
                this.bounds[index][3] += this.heights[index] - s;
                this.heights[index] = s;
              } else if (this.elementTypes[index] < 11) {

                this.bounds[index][3] += 4;
                s = (short)(this.heights[index] * 2 / 3);
                // bgLayers[t] holds {width, height}. Beyond 2/3 of the bitmap height, only a
                // quarter of the excess is kept, and the result never exceeds the bitmap height.
                int limit = this.bgLayers[this.elementTypes[index]][1] * 2 / 3;
                if (s > limit) {
                  int reduced = limit + (s - limit >> 2);
                  if (reduced > this.bgLayers[this.elementTypes[index]][1]) {
                    reduced = this.bgLayers[this.elementTypes[index]][1];
                  }
                  this.bounds[index][3] += s - reduced >> 2;
                  s = (short)reduced;
                }
                // Far sprites are raised by depth/256 pixels. Example: depth 1024 lifts one by 4.
                if (depth > 384) {
                  this.bounds[index][3] -= depth >> 8;
                }
                this.bounds[index][3] += (this.heights[index] - s) * 3 >> 2;
                this.heights[index] = s;
              }

              if (this.elementTypes[index] == 17) {
                width = this.imageData[1][this.imageData[0][0][this.exitIndex]][0] * this.heights[index] / this.imageData[1][this.imageData[0][0][this.exitIndex]][1];
              } else {
                // Width keeps the bitmap's aspect ratio. Example: a 20x40 bitmap drawn 30 high is
                // 15 wide.
                width = this.bgLayers[this.elementTypes[index]][0] * this.heights[index] / this.bgLayers[this.elementTypes[index]][1];
              }

            } else if (this.cellTypes[this.carXs[index]] == -30) {

              this.bounds[index][3] = (short)((100 - this.heights[index] >> 1) + 4);

              elementType = this.elementTypes[index];

              if (this.carPalette[this.cellTileIndex[this.carXs[index]]][2] > 0) {

                // This variant offset must match the one drawElement computes for b3, or the size
                // and the bitmap will come from different entries.
                elementType += this.carPalette[this.cellTileIndex[this.carXs[index]]][2] + ((this.elementTypes[index] == 11) ? 6 : 5);

                switch (this.carPalette[this.cellTileIndex[this.carXs[index]]][2]) {
                  case 1:
                    s = (short)(this.heights[index] * 9 / 10);
                    break;
                  case 2:
                    s = (short)(this.heights[index] * 4 / 5);
                    break;
                  case 3:
                    s = (short)(this.heights[index] * 3 / 8);
                    break;
                  default:
                    break;
                }

                this.bounds[index][3] += this.heights[index] - s;
                this.heights[index] = s;
              }

              if (this.heights[index] > 100) {
                this.bounds[index][3] += this.heights[index] - 100 >> 1;
                this.heights[index] = 100;
              }
              width = this.bgLayers[elementType][0] * this.heights[index] / this.bgLayers[elementType][1];

            } else {

              byte frameSet = this.elementTypes[this.channelMap[this.cellTileIndex[this.carXs[index]]]];
              if (frameSet == 1) {

                int level = 0;
                if (this.doorTimer[this.cellTileIndex[this.carXs[index]]] >= 20) {
                  level = this.doorTimer[this.cellTileIndex[this.carXs[index]]] - 20;
                  if (level > 2) {
                    level = 2;
                  }
                  elementType = level + 11;
                } else if (this.doorTimer[this.cellTileIndex[this.carXs[index]]] < 4) {
                  elementType = (this.doorTimer[this.cellTileIndex[this.carXs[index]]] & 0x1) == 1 ? 1 : (int)this.doorTimer[this.cellTileIndex[this.carXs[index]]];
                } else {
                  elementType = ((this.doorTimer[this.cellTileIndex[this.carXs[index]]] < 12) ? 0 : 4) + (this.doorTimer[this.cellTileIndex[this.carXs[index]]] & 0x3) + 3;
                }

                // (100-h)/2 + h/2 is the full-height bottom minus half the height. After the
                // height is halved, the bottom edge is unchanged.
                this.bounds[index][3] = (short)((100 - this.heights[index] >> 1) + (this.heights[index] >> 1) + 4);
                this.heights[index] >>= 1;
                if (this.heights[index] > 50) {
                  this.bounds[index][3] += this.heights[index] - 50 >> 1;
                  this.heights[index] = 50;
                }
                if (depth > 384) {
                  this.bounds[index][3] -= depth >> 8;
                }
                switch (level) {
                  case 1:
                    s = (short)(this.heights[index] * 3 >> 2);
                    break;
                  case 2:
                    s = (short)(this.heights[index] / 3);
                    break;
                  default:
                    s = this.heights[index];
                    break;
                }
                this.bounds[index][3] += this.heights[index] - s;
                this.heights[index] = s;
                width = this.crowdFrames[frameSet][elementType][0] * this.heights[index] / this.crowdFrames[frameSet][elementType][1];

              } else {

                if (this.doorTimer[this.cellTileIndex[this.carXs[index]]] >= 20) {

                  int level = this.doorTimer[this.cellTileIndex[this.carXs[index]]] - 20;
                  short overflow = 0;

                  if (level > 3) {
                    level = 3;
                  }
                  elementType = 2 + level;

                  if (this.heights[index] > 100) {
                    overflow = (short)(this.heights[index] - 100 >> 1);
                    this.heights[index] = 100;
                  } else if (this.heights[index] < 14) {
                    this.heights[index] = 14;
                  }

                  this.bounds[index][3] = (short)((100 - this.heights[index] >> 1) + overflow + 4);

                  if (depth > 384) {
                    this.bounds[index][3] -= depth >> 8;
                  }
                  switch (level) {
                    case 1:
                      s = (short)(this.heights[index] * 2 / 3);
                      break;
                    case 2:
                      s = (short)(this.heights[index] >> 1);
                      break;
                    case 3:
                      s = (short)(this.heights[index] / 5);
                      break;
                    default:
                      s = this.heights[index];
                      break;
                  }
                  this.bounds[index][3] += this.heights[index] - s;
                  this.heights[index] = s;
                } else {

                  if (this.doorTimer[this.cellTileIndex[this.carXs[index]]] < 4) {
                    elementType = 6 + this.doorTimer[this.cellTileIndex[this.carXs[index]]];
                  } else {
                    elementType = (this.doorTimer[this.cellTileIndex[this.carXs[index]]] < 12) ? 0 : 1;
                  }

                  if (this.heights[index] > 100) {
                    this.heights[index] = 100;
                  } else if (this.heights[index] < 18) {
                    this.heights[index] = 18;
                  }
                  this.bounds[index][3] = (short)((100 - this.heights[index] >> 1) + 4);
                }
                width = this.crowdFrames[frameSet][elementType][0] * this.heights[index] / this.crowdFrames[frameSet][elementType][1];
              }
            }

            if (width > 0) {

              int leftEdge = screenX - (width >> 1);
              int rightEdge = leftEdge + width;
              // arcTable holds one wall depth per two screen columns (index x/2, 0..87). A sprite
              // is listed only if its left or right edge column lies in front of the wall there.
              if ((leftEdge >= 0 && leftEdge <= 175 && this.arcTable[leftEdge >> 1] > depth) || (rightEdge >= 0 && rightEdge <= 175 && this.arcTable[rightEdge >> 1] > depth)) {

                // This marks the enemy as seen. The turning code below only acts on enemies marked
                // this way.
                if (this.cellTypes[this.carXs[index]] == -20) {
                  this.enemyStats[this.cellTileIndex[this.carXs[index]]][5] = 1;
                }

                // The visible ids are packed from slot 0. Readers stop at the first -1, and slots
                // past visibleCount are not cleared here.
                this.activeSpriteIds[visibleCount] = (short)index;
                this.bounds[index][0] = (short)screenX;
                this.bounds[index][1] = (short)width;
                visibleCount++;
              }
            }

            // turn visible enemies according to how their angle and distance changed
            if (this.cellTypes[this.carXs[index]] == -20 && this.doorTimer[this.cellTileIndex[this.carXs[index]]] < 20 && this.enemyStats[this.cellTileIndex[this.carXs[index]]][5] == 1 && this.doorTimer[this.cellTileIndex[this.carXs[index]]] > 3) {

              if (this.enemyStats[this.cellTileIndex[this.carXs[index]]][10] > angle) {

                if (this.doorTimer[this.cellTileIndex[this.carXs[index]]] < 8 || (this.doorTimer[this.cellTileIndex[this.carXs[index]]] > 11 && this.doorTimer[this.cellTileIndex[this.carXs[index]]] < 16)) {
                  this.doorTimer[this.cellTileIndex[this.carXs[index]]] = (byte)((this.doorTimer[this.cellTileIndex[this.carXs[index]]] < 8) ? 8 : 16);
                }

              } else if (this.enemyStats[this.cellTileIndex[this.carXs[index]]][10] < angle && (
                this.doorTimer[this.cellTileIndex[this.carXs[index]]] > 7 && this.doorTimer[this.cellTileIndex[this.carXs[index]]] < 12 ||
                this.doorTimer[this.cellTileIndex[this.carXs[index]]] > 15)) {
                this.doorTimer[this.cellTileIndex[this.carXs[index]]] = (byte)((this.doorTimer[this.cellTileIndex[this.carXs[index]]] > 15) ? 12 : 4);
              }

              if (this.enemyStats[this.cellTileIndex[this.carXs[index]]][11] < depth && this.doorTimer[this.cellTileIndex[this.carXs[index]]] < 12) {
                // A larger distance than last pass moves 4..11 to 12..19 at the same offset, and a
                // smaller one moves it back. Example: 9 becomes ((9-4)&7)+12 = 17, and 17 becomes
                // 9.
                this.doorTimer[this.cellTileIndex[this.carXs[index]]] = (byte)((this.doorTimer[this.cellTileIndex[this.carXs[index]]] - 4 & 0x7) + 12);
              } else if (this.enemyStats[this.cellTileIndex[this.carXs[index]]][11] > depth && this.doorTimer[this.cellTileIndex[this.carXs[index]]] > 11) {
                this.doorTimer[this.cellTileIndex[this.carXs[index]]] = (byte)((this.doorTimer[this.cellTileIndex[this.carXs[index]]] - 4 & 0x7) + 4);
              }
            }
          }

          // Angle and distance are stored for every enemy, even ones out of view, so the next pass
          // compares against this one. Slot 11 stores the absolute depth but is compared with the
          // signed depth.
          if (this.cellTypes[this.carXs[index]] == -20) {
            this.enemyStats[this.cellTileIndex[this.carXs[index]]][11] = (short)Math.abs(depth);
            this.enemyStats[this.cellTileIndex[this.carXs[index]]][10] = (short)angle;
          }
        }
      }

      // sort the visible elements from far to near
      for (int k = 0; k < this.activeCount - 1; k++) {
        for (int next = k + 1; next < this.activeCount; next++) {
          if (this.activeSpriteIds[next] == -1)
            break;
          if (this.depthTable[this.activeSpriteIds[next]] > this.depthTable[this.activeSpriteIds[k]]) {
            short s1 = this.activeSpriteIds[next];
            this.activeSpriteIds[next] = this.activeSpriteIds[k];
            this.activeSpriteIds[k] = s1;
          }
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
      System.out.println("_elementsType  " + elementType);
    }
  }

  private void drawStoneList(Graphics graphics, DirectGraphics directGraphics) {
    // The list holds at most 120 entries, ending at -1. Each entry has its own catch, so one
    // failing draw does not skip the rest.
    for (byte b = 0; b < 120; b++) {
      try {
        if (this.drawList[b] == -1) {
          break;
        }
        drawStone(graphics, directGraphics, this.drawList[b]);
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }

  public void drawElements(Graphics graphics, DirectGraphics directGraphics) {
    for (int i = 0; i < this.activeCount; i++) {
      if (this.activeSpriteIds[i] == -1) {
        break;
      }
      short id = this.activeSpriteIds[i];
      // Only -3 and -30 cells are drawn as plain sprites. Enemies are passed to drawEntry by cell
      // tile index, not by element index.
      if (this.cellTypes[this.carXs[id]] == -3 || this.cellTypes[this.carXs[id]] == -30) {
        drawElement(graphics, directGraphics, id);
      } else if (this.cellTypes[this.carXs[id]] == -20) {
        drawEntry(graphics, directGraphics, this.cellTileIndex[this.carXs[id]]);
      }
    }
  }

  public void drawStone(Graphics graphics, DirectGraphics directGraphics, int index) {
    try {
      // A zero width skips the draw, which also keeps the step division below from dividing by
      // zero.
      if (this.activeEffects[index][11] == 0)
        return;
      int halfWidth = this.activeEffects[index][11] >> 1;
      int frameSet = 0;
      if (this.activeEffects[index][16] == -10) {
        if (this.activeEffects[index][9] > 0) {
          frameSet = 3;
        } else {
          frameSet = 4;
        }
      } else if (this.activeEffects[index][16] == -1) {
        frameSet = 5 + this.activeEffects[index][17];
      } else {
        switch (this.elementTypes[this.channelMap[this.activeEffects[index][16]]]) {
          case 0:
            frameSet = 0;
            break;
          case 3:
            frameSet = 1;
            break;
          case 2:
            frameSet = 2;
            break;
          default:
            break;
        }
      }

      byte frameWidth = this.altFrames[frameSet][this.activeEffects[index][15]][0];
      byte frameHeight = this.altFrames[frameSet][this.activeEffects[index][15]][1];

      // The buffer starts as zeros, so columns that are skipped stay fully transparent in the 4444
      // ARGB format passed to drawPixels.
      short[] pixels = new short[this.activeEffects[index][11] * this.activeEffects[index][10]];
      // The step is 8.8 fixed point, in source columns per drawn column. Example: a 16-wide frame
      // drawn 32 wide gives 128, so each source column is used twice.
      int step = (frameWidth << 8) / this.activeEffects[index][11];
      int source = 0;
      int offset;
      int column;
      for (offset = -halfWidth, column = 0; column < this.activeEffects[index][11]; column++, offset++, source += step) {
        int x = offset + this.activeEffects[index][14];
        // Kind -1, or [9] equal to -2, is drawn even behind walls.
        if (x < 0 || x > 175 || (this.activeEffects[index][16] != -1 && this.activeEffects[index][12] >= this.arcTable[x >> 1] && this.activeEffects[index][9] != -2)) {
          continue;
        }
        drawTileColumn(column, 0, source >> 8, this.activeEffects[index][10], this.activeEffects[index][15], this.animFrames2[frameSet], frameWidth, frameHeight, pixels, 61440, this.activeEffects[index][11], 2);
      }
      // 43 is the view's top offset on screen. drawElement uses the same offset.
      directGraphics.drawPixels(pixels, true, 0, this.activeEffects[index][11], this.activeEffects[index][14] - halfWidth, this.activeEffects[index][13] + 43, this.activeEffects[index][11], this.activeEffects[index][10], 0, 4444);
      pixels = null;
    } catch (Exception exception) {
      exception.printStackTrace();
      System.out.println("draw stone  " + this.activeEffects[index][11] + "  " + index);
    }
  }

  public void drawElement(Graphics graphics, DirectGraphics directGraphics, int index) {
    byte frameWidth = -1;
    byte frameHeight = -1;
    boolean customImage = false;
    int tint = -4096;
    byte[][] images = new byte[1][];

    if (this.cellTypes[this.carXs[index]] == -30) {
      // The -3277 tint is one-shot, because the flag is cleared as soon as it is read.
      if (this.carPalette[this.cellTileIndex[this.carXs[index]]][1] == 1) {
        tint = -3277;
        this.carPalette[this.cellTileIndex[this.carXs[index]]][1] = 0;
      }

      if (this.carPalette[this.cellTileIndex[this.carXs[index]]][2] > 0) {
        byte b = (byte)(this.elementTypes[index] - 11);
        images[0] = this.altImages[b][this.carPalette[this.cellTileIndex[this.carXs[index]]][2] - 1];

        byte b3 = (byte)(this.elementTypes[index] + this.carPalette[this.cellTileIndex[this.carXs[index]]][2] + ((b == 0) ? 6 : 5));

        frameWidth = this.bgLayers[b3][0];
        frameHeight = this.bgLayers[b3][1];
        customImage = true;
      }
    } else if (this.bounds[index][2] == 1) {
      tint = -3277;
    }

    if (this.elementTypes[index] == 17) {
      frameWidth = this.imageData[1][this.imageData[0][0][this.exitIndex]][0];
      frameHeight = this.imageData[1][this.imageData[0][0][this.exitIndex]][1];
      images[0] = this.imageData[2][this.imageData[0][0][this.exitIndex]];
      customImage = true;
    }

    if (!customImage) {
      images[0] = this.defaultImages[this.elementTypes[index]];
      byte b = this.elementTypes[index];
      frameWidth = this.bgLayers[b][0];
      frameHeight = this.bgLayers[b][1];
    }

    int halfWidth = this.bounds[index][1] >> 1;

    short[] pixels = new short[this.bounds[index][1] * this.heights[index]];
    // bounds[1] is never 0 here, because updateObjects lists only sprites with width > 0.
    int step = (frameWidth << 8) / this.bounds[index][1];

    int source = 0;
    int offset;
    int column;
    for (offset = -halfWidth, column = 0; column < this.bounds[index][1]; column++, offset++, source += step) {
      int x = this.bounds[index][0] + offset;
      // The 20-unit margin lets a sprite slightly behind a wall column still be drawn there.
      if (x < 0 || x > 175 || this.depthTable[index] >= this.arcTable[x >> 1] + 20) {
        continue;
      }
      drawTileColumn(column, 0, source >> 8, this.heights[index], 0, images, frameWidth, frameHeight, pixels, tint, this.bounds[index][1], 1);
    }

    directGraphics.drawPixels(pixels, true, 0, this.bounds[index][1], this.bounds[index][0] - halfWidth + this.offsetX, this.bounds[index][3] + 43 + this.baseline, this.bounds[index][1], this.heights[index], 0, 4444);
    pixels = null;
    images = (byte[][])null;
  }
}

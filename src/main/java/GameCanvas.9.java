import com.nokia.mid.ui.FullCanvas;

public class GameCanvas extends FullCanvas implements Runnable {

    // Numerator of the distance-to-size scaling of effects
    private static int spriteScale = 13000;

    // Simulation state
    private long startTime;

    // Yaw heading in degrees (0-359)
    private int heading = 0;

    // Per-projectile runtime state
    public short[][] activeEffects;

    // Projectile pool slots currently in use
    private short bestTime2;

    private short bonus;

    // Size ratios per effect type and frame: [type][frame][numerator, denominator]
    public byte[][][] altFrames;
    public short[] frames;

    private byte animState;
    private byte phase;

    private byte turnDir;

    private int posX = 0;
    private int posY = 0;

    private int columnCount;
    private byte animTick;
    private byte comboCount = 0;
    private byte pendingEffect;

    public short[] drawList;
    public short[][] bounds;

    // 0 = idle, 1..3 = transition phases
    private byte busyState;
    private byte ambientLight;
    private byte hudVisible;

    public int offsetY;

    private short currentTile;

    public int cameraX;
    public int cameraY;
    private short coinCount;
    private short displayLimit;
    private short bonusCount;
    private long startTime2;

    // Frame sizes per state: [state][phase][x, y]
    private byte[][][] frameSizes;
    public int angleScale;

    // ---- Projectile draw-order indices ----
    private int selectedIndex = -1;
    // Set when an effect lies inside the view cone
    private boolean hasTarget;

    public short[][][] enemies;

    // ---- Trig lookup tables ----
    public short[] sinTable;
    public short[] atanTable;

    public byte[] levelValid;

    private int screenWidth;
    private byte proj2Height;

    // Moves the active effects, puts the visible ones into drawList and sorts it by depth, farthest first
    private void updateDrawList() {
        int visibleCount = 0;
        // The view cone is 88 degrees wide. The angles below are compared with these bounds
        // directly, in the range 0 to 359.
        int fovMin = heading - 44;
        int fovMax = heading + 44;
        // This mirrors the heading for the depth rotation. A heading of 0 gives 0, not 360, so the
        // table index stays in 0..359.
        int viewAngle = 360 - heading;
        if (viewAngle >= 360) {
            viewAngle -= 360;
        }
        int worldWidth = 880;
        int worldHeight = 510;
        int marginX = 300;
        int marginY = 160;
        int left = posX - marginX;
        int right = posX + marginX;
        if (right > worldWidth) {
            // A negative right edge marks a view that crosses the far X edge of the world, just as
            // a negative left edge marks one crossing the near edge. Bottom works the same way for
            // Y.
            right = -right;
        }
        int top = posY - marginY;
        int bottom = posY + marginY;
        if (bottom > worldHeight) {
            bottom = -bottom;
        }
        for (int slot = 0; slot < bestTime2; slot++) {
            try {
                if (activeEffects[slot] == null) {
                    createEffect(slot);
                }
                activeEffects[slot][5] += activeEffects[slot][7];
                int effectX = activeEffects[slot][4];
                int effectY = activeEffects[slot][5];
                int wrapWidth = 880;
                int wrapHeight = 510;
                int wrapMarginX = 320;
                int wrapMarginY = 160;
                // Wrap positions across the world edges when the view straddles them
                if (left < 0 || right <= 0) {
                    if (posX < wrapMarginX && activeEffects[slot][4] > wrapWidth - wrapMarginX) {
                        effectX -= wrapWidth;
                    }
                    if (posX > wrapWidth - wrapMarginX && activeEffects[slot][4] < wrapMarginX) {
                        effectX += wrapWidth;
                    }
                    if (effectX != activeEffects[slot][4]) {
                        activeEffects[slot][4] = (short) effectX;
                    }
                }
                if (top < 0 || bottom <= 0) {
                    if (posY < wrapMarginY && activeEffects[slot][5] > wrapHeight - wrapMarginY) {
                        effectY -= wrapHeight;
                    }
                    if (posY > wrapHeight - wrapMarginY && activeEffects[slot][5] < wrapMarginY) {
                        effectY += wrapHeight;
                    }
                }
                int dx = effectX - posX;
                int dy = effectY - posY;
                int absDx = Math.abs(dx);
                int absDy = Math.abs(dy);
                // Both differences are raised to at least 1 so the divisions below never divide by
                // zero.
                if (absDx == 0) {
                    absDx = 1;
                }
                if (absDy == 0) {
                    absDy = 1;
                }
                int angle;
                if (absDx >= absDy) {
                    // Dividing the smaller difference by the larger keeps the ratio in 0..1024, so
                    // atanTable must hold 1025 entries. For example, absDx 100 and absDy 50 give
                    // index 512.
                    int ratio = (absDy << 10) / absDx;
                    angle = atanTable[ratio];
                } else {
                    int ratio = (absDx << 10) / absDy;
                    angle = 90 - atanTable[ratio];
                }
                // The first-quadrant angle (0..90) is mapped into 0..359 by the signs of dx and
                // dy.
                if (dy < 0) {
                    if (dx < 0) {
                        angle += 180;
                    } else {
                        angle = 360 - angle;
                    }
                } else if (dx < 0) {
                    angle = 180 - angle;
                }
                // sinTable is scaled by 4096, so the shift by 12 undoes that scale. With dx 100,
                // dy 0 and a cosine of 4096, depth is 100.
                int depth = (dx * cosine(viewAngle) >> 12) - (dy * sinTable[viewAngle] >> 12);
                if (!checkEffectHit(slot, depth, absDx, absDy)) {
                    activeEffects[slot][22] = -1;
                    drawList[slot] = -1;
                    // This frame counter cycles 0, 1, 2, 3 and advances every frame, whether or
                    // not the effect is visible.
                    activeEffects[slot][15] = (short) (activeEffects[slot][15] + 1 & 3);
                    activeEffects[slot][12] = (short) depth;
                    if (angle >= fovMin && angle <= fovMax) {
                        hasTarget = true;
                        // An angle equal to fovMax gives screen X 0, so larger angles are drawn
                        // further left. The result is clamped to the 0..174 screen width.
                        int screenX = (fovMax - angle << 12) / angleScale;
                        if (screenX < 0) {
                            screenX = 0;
                        } else if (screenX > 174) {
                            screenX = 174;
                        }
                        // Size falls with distance and is capped at 30. Depth 0 gives 13000/50 =
                        // 260, which is capped to 30, and depth 200 gives 13000/450 = 28.
                        activeEffects[slot][10] = (short) (spriteScale / (Math.abs(depth << 1) + 50));
                        if (activeEffects[slot][10] > 30) {
                            activeEffects[slot][10] = 30;
                        }
                        if (activeEffects[slot][6] == 1) {
                            // Effects of type 1 pulse through scales of 3/4, 4/5, 5/4 and 3/2 as
                            // the frame counter cycles.
                            switch (activeEffects[slot][15]) {
                                case 0:
                                    activeEffects[slot][10] = (short) (activeEffects[slot][10] * 3 >> 2);
                                    break;
                                case 1:
                                    activeEffects[slot][10] = (short) ((activeEffects[slot][10] << 2) / 5);
                                    break;
                                case 2:
                                    activeEffects[slot][10] = (short) (activeEffects[slot][10] * 5 >> 2);
                                    break;
                                case 3:
                                    activeEffects[slot][10] = (short) (activeEffects[slot][10] * 3 >> 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Effect types are offset by 5 into altFrames.
                        int frameType = activeEffects[slot][17] + 5;
                        int width = altFrames[frameType][activeEffects[slot][15]][0] * activeEffects[slot][10]
                                / altFrames[frameType][activeEffects[slot][15]][1];
                        // Vertical position: smaller (farther) effects sit lower, the height in
                        // [21] adds 1 per 32 units, and the player's Y is subtracted.
                        activeEffects[slot][13] = (short) ((100 - activeEffects[slot][10] >> 1)
                                + (activeEffects[slot][21] >> 5) + 6);
                        activeEffects[slot][13] -= posY;
                        if (width > 0) {
                            int startX = screenX - (width >> 1);
                            int endX = startX + width;
                            // An effect is listed only if at least one horizontal edge lies in
                            // 0..174 and at least one vertical edge lies in 0..102.
                            if (startX >= 0 && startX <= 174 || endX >= 0 && endX <= 174) {
                                int startY = activeEffects[slot][13] - (activeEffects[slot][10] >> 1);
                                int endY = startY + activeEffects[slot][10];
                                if (startY >= 0 && startY <= 102 || endY >= 0 && endY <= 102) {
                                    drawList[visibleCount] = (short) slot;
                                    activeEffects[slot][14] = (short) screenX;
                                    activeEffects[slot][11] = (short) width;
                                    activeEffects[slot][22] = 0;
                                    visibleCount++;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure in one slot is logged and the loop moves on to the remaining slots.
                e.printStackTrace();
                System.out.println(new StringBuffer().append(slot).append("  ").append(activeEffects[slot])
                        .append("  erroe").toString());
            }
        }
        // Sorts the list by descending depth so far effects are drawn first. The inner scan stops
        // at the first -1 entry.
        for (int i = 0; i < bestTime2 - 1; i++) {
            for (int j = i + 1; j < bestTime2 && drawList[j] != -1; j++) {
                if (activeEffects[drawList[j]][12] > activeEffects[drawList[i]][12]) {
                    short swap = drawList[j];
                    drawList[j] = drawList[i];
                    drawList[i] = swap;
                }
            }
        }
    }

    // =========================================================================
    // updateState2 — per-frame update of the transition state machine.
    // Returns whether a repaint is needed.
    // =========================================================================
    public boolean updateState2() {
        int zoomIndex = 0;
        int bgState = 0;
        int prevState = 0;
        int fireCooldown = 0;
        int nextGameState = 0;
        int roadState = 0;
        int curTileFrames = 0;

        boolean needRepaint = updatePlayerMove();

        // ---- Idle sprite animation ----
        if (needRepaint) {
            // The idle frame advances only when the player moved, and wraps to 0 at the end of
            // frames.
            int np = ++bonus;
            if (np == frames.length) {
                bonus = 0;
            }
        }

        if (busyState > 0) {
            if (busyState == 1) {
                // State 3 is a firing sequence. Tick 0 raises the offset, tick 1 lowers it and
                // fires, tick 2 raises it to columnCount, and tick 3 lowers it back to 0.
                if (animState == 3) {
                    if (animTick == 0) {
                        if (displayLimit == 0) {
                            displayLimit += 12;
                            bonusCount += 8;
                            animTick = 1;
                        }
                    } else if (animTick == 1) {
                        if (displayLimit <= 0) {
                            tickMovement(false);
                            roadState = 0;
                            // Spawn a projectile in the first free slot
                            while (roadState < 120) {
                                if (activeEffects[roadState] == null) {
                                    // The target lies 384 units ahead and the start point 16 units
                                    // ahead. With heading 0 and a cosine of 4096, the projectile
                                    // starts at posX + 16 and aims at posX + 384.
                                    int projRange = (int) (512 * 0.75f);
                                    int sx = projRange * cosine(heading) >> 12;
                                    int sy = projRange * sinTable[heading] >> 12;
                                    int tx = posX + sx;
                                    int ty = posY + sy;

                                    int muzzleLen = 4 * 4;
                                    int vx = muzzleLen * cosine(heading);
                                    int vy = muzzleLen * sinTable[heading];

                                    initEntry((short) roadState,
                                            (short) (posX + (vx >> 12)),
                                            (short) (posY + (vy >> 12)),
                                            tx, ty, currentTile, (byte) 1, 4);
                                    break;
                                } else {
                                    ++roadState;
                                }
                            }
                            cameraX = frameSizes[animState][1][0];
                            cameraY = frameSizes[animState][1][1];
                            // columnCount is the height the next tick grows the offset towards.
                            columnCount = cameraY;
                            phase = 1;
                            animTick = 2;
                            displayLimit -= 4;
                            bonusCount += 4;
                        } else {
                            displayLimit -= 12;
                            bonusCount -= 8;
                        }
                    } else if (animTick == 2) {
                        if (displayLimit < columnCount) {
                            displayLimit += 12;
                            bonusCount += 6;
                        } else {
                            phase = 0;
                            cameraX = frameSizes[animState][0][0];
                            cameraY = frameSizes[animState][0][1];
                            columnCount = cameraY;
                            animTick = 3;
                            displayLimit += 4;
                            bonusCount -= 4;
                            // With no coins left, the level transition starts. An invalid entry in
                            // levelValid falls back to 0.
                            if (coinCount == 0) {
                                displayLimit = (short) columnCount;
                                busyState = 2;
                                hudVisible = (byte) (animState - 1);
                                if (levelValid[hudVisible] == -1) {
                                    hudVisible = 0;
                                }
                            }
                        }
                    } else if (animTick == 3) {
                        if (displayLimit > 0) {
                            displayLimit -= 12;
                            bonusCount -= 6;
                        }
                        if (displayLimit <= 0) {
                            animTick = 0;
                            displayLimit = 0;
                            bonusCount = 0;
                            busyState = 0;
                        }
                    }
                } else {
                    // The other states run a turn sequence: the offset goes 0, -4, -6, then rises
                    // by 3 per frame back to 0.
                    if (animTick == 0) {
                        if (displayLimit == 0) {
                            tickMovement(true);
                            turnDir = 1;
                            displayLimit -= 4;
                            if (animState == 0) {
                                bonusCount -= 4;
                            } else {
                                bonusCount += 2;
                            }
                        } else if (displayLimit < 0 && displayLimit > -6) {
                            turnDir = 2;
                            displayLimit = -6;
                            if (animState != 0) {
                                bonusCount += 2;
                            }
                        } else if (displayLimit == -6) {
                            animTick = 1;
                            if (animState == 0) {
                                turnDir = 1;
                            }
                        }
                    } else if (animTick == 1) {
                        if (displayLimit < 0) {
                            displayLimit += 3;
                            if (animState == 0 && bonusCount < 0) {
                                bonusCount += 2;
                                turnDir = 2;
                            } else if (animState != 0) {
                                bonusCount -= 2;
                                turnDir = -1;
                            }
                        }
                        if (displayLimit >= 0) {
                            busyState = 0;
                            turnDir = -1;
                            animTick = 0;
                            displayLimit = 0;
                            bonusCount = 0;
                            if (coinCount == 0) {
                                busyState = 2;
                                hudVisible = (byte) (animState - 1);
                                if (levelValid[hudVisible] == -1) {
                                    hudVisible = 0;
                                }
                            }
                            // This runs only while ambientLight is 0. The decrement stops it from
                            // repeating on later frames.
                            if (comboCount == 5 && ambientLight == 0) {
                                pendingEffect = (byte) 8;
                                resetGrid();
                                --ambientLight;
                            }
                        }
                    }
                }
            } else if (busyState == 2 && displayLimit <= columnCount) {
                displayLimit += 8;
                bonusCount += 4;
                if (displayLimit >= columnCount) {
                    nextGameState = 1;
                    busyState = 3;
                    if (hudVisible != -1) {
                        // For example, animState 3 leads to hudVisible 2, and here to animState 1.
                        animState = (byte) (hudVisible - 1);
                        hudVisible = -1;
                    }
                    // nextGameState is always 1 at this point, so changeLevel gets true.
                    changeLevel(nextGameState != 0);
                }
            } else if (busyState == 3 && displayLimit > 0) {
                displayLimit -= 8;
                bonusCount -= 4;
                if (displayLimit <= 0) {
                    busyState = 0;
                    displayLimit = 0;
                    bonusCount = 0;
                }
            }
        }

        // Enemy animation runs every frame, even during a transition, and its result is combined
        // with the move result.
        boolean enemyMoved = updateAnimations();
        if (enemyMoved) {
            needRepaint = true;
        }
        return needRepaint;
    }
}

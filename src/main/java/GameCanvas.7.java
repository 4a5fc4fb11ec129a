import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;

/**
 * Full-screen Nokia canvas holding the world step: projectiles, enemy units, splash damage and
 * damage to the player.
 */
public class GameCanvas extends FullCanvas implements Runnable{
	private static int viewScale = 13000;
	public int cameraY;
	private int heading = 0;
	private int posX = 0;
	private int posY = 0;
	private byte animState;
	private short healthDelta;
	private long startTime;
	private short currentTile;
	public int cameraX;
	public int offsetY;
	public short cameraAngle;
	public int mapWidth;
	public int mapHeight;
	public int[] map;
	public byte[][] damageTable;
	public short[] arcTable;
	public byte[] entityStates;
	public byte[] unitDirection;
	public byte[] elementTypes;
	public short[] carXs;
	public short[] drawList;
	public short[][] posData;
	public short[][] elementLife;
	public short[] cellMap;
	public int angleScale;
	public short[][] bullet;
	public byte[][][] perspectiveMap;
	private short bestTime2;
	public byte enemyCount;
	public short[] unitElement;
	public short[][] enemyStats;
	public long[] doorMask;
	private byte[] unitTimer;
	private int selectedIndex = -1;
	private short bonusTimer2;
	private byte comboCount = 0;
	private int overlayColor;
	private byte[][] directionOffsets;
	private int coinCount2;
	private int currentA;
	private int bestTime;
	private int escapedCount;
	private boolean hasTarget;
	private Hashtable cellUnitMap;
	private byte cooldown;
	private byte endingStage;
	private boolean gameOver2;
	private byte[] cellTypes;
	private byte difficulty2;
	private byte countdown;
	private byte resetCode;
	private byte[][] obstacleStates;
	private Random random;
	private byte keepScreenOn;
	public short[] sinTable;
	public short[] atanTable;

	private void causeDamage(int damage) {
		bonusTimer2 -= damage;
		if(bonusTimer2 > 0) {
			// Vibration length grows by 20 per 5 damage, is clamped to 60..127 and then doubled.
			// Damage 12 gives 40, which is raised to 60, so 120 ms.
			cameraAngle = (short)(damage / 5 * 20);
			if(cameraAngle > 127)
				cameraAngle = 127;
			else if(cameraAngle < 60)
				cameraAngle = 60;
		} else {
			// Health never goes below zero. In this branch the vibration below reuses the last
			// stored strength.
			bonusTimer2 = 0;
			handleState(3);
		}

		// Exceptions from the vibration call are ignored so that damage handling still finishes.
		try {
			DeviceControl.startVibra(50, cameraAngle << 1);
		} catch (Exception e) {
		}		
	}

	private void applySplashDamage(int pos){
		// This covers the 3x3 block around pos. With mapWidth 10 and pos 23 it spans columns 2..4
		// and rows 1..3. Cells off the map are skipped.
		int start = pos % mapWidth - 1;
		int end = start + 3;
		int lineStart = (pos / mapWidth) - 1;
		int lineEnd = lineStart + 3;
		for(int line = lineStart; line < lineEnd; line++){
			for(int col = start; col < end; col++){
				int currentPos = line * mapWidth + col;
    			if(line < 0 || col < 0 || col >= mapWidth || line >= mapHeight){
    				continue;
				}
    			// Only living units (timer under 20) are hit. Zero health sets flag [15], which
    			// updateUnits consumes; otherwise the hit flag [6] is set.
    			if(map[currentPos] == -20 && unitTimer[cellMap[currentPos]] < 20){
    				enemyStats[cellMap[currentPos]][0] -= damageTable[animState][0];
					if(enemyStats[cellMap[currentPos]][0] <= 0){
						enemyStats[cellMap[currentPos]][15] = 1;
    				} else {
						enemyStats[cellMap[currentPos]][6] = 1;
					}
    			} else if(map[currentPos] == -30){
    				// An obstacle with [2] set takes no further damage.
    				if(obstacleStates[cellMap[currentPos]][2] == 0){
	    				obstacleStates[cellMap[currentPos]][0] -= damageTable[animState][0];
	    				obstacleStates[cellMap[currentPos]][1] = 1;
	    				if(obstacleStates[cellMap[currentPos]][0] <= 0){
	    					obstacleStates[cellMap[currentPos]][2] = 1;
	    				}
    				}
    			} else if((comboCount == 5) && (map[currentPos] == -3) && (elementTypes[cellMap[currentPos]] == 13)){
    				elementLife[cellMap[currentPos]][2] = 1;
    			} else if(currentPos == currentTile){
    				causeDamage(damageTable[animState][0]);
    			}
			}
		}
	}

	private boolean updateProjectile(int index, int angle, int xA, int yA) {
		boolean result = false;
		// A negative step count means the flight is over; the switch then acts on frame [15].
		if(bullet[index][9] < 0){
			int pos = 0;
			switch(bullet[index][15]){
				case 0:
					// Each frame-0 pass spends one from [24] and copies this projectile into the
					// first null slot of 120. If no slot is free, no fragment spawns. Offset [22]
					// falls in -7..7 and [23] in -5..0.
					bullet[index][24]--;
					if(bullet[index][24] > 0){
						// spawn the next fragment in the first free slot
						for(pos = 0; pos < 120; pos++){
							if(bullet[pos] == null){
								initEntry((short)pos, bullet[index][0], bullet[index][1], bullet[index][2], bullet[index][3], bullet[index][16], (byte)1, bullet[index][24]);
								bullet[pos][4] = bullet[index][4];
								bullet[pos][5] = bullet[index][5];
								bullet[pos][8] = bullet[index][8];
								bullet[pos][9] = bullet[index][9];
								bullet[pos][15] = -1;
								bullet[pos][18] = bullet[index][18];
								bullet[pos][19] = bullet[index][19];
								bullet[pos][22] = (short)(random.nextInt() % 8);
								bullet[pos][23] = (short)(-Math.abs(random.nextInt() % 6));
								break;
							}
						}
					}
					break;
				case 1:
					if(bullet[index][24] == 3){
						applySplashDamage(getIndex(bullet[index][4],bullet[index][5]));
					}
					break;
				case 3:
					result = true;
					break;
			}
		} else {
			if(bullet[index][9] == 0){
				if(bullet[index][20] == 1){
					bullet[index][9] = 6;
				} else {
					// On the first call the step count comes from depth: 200 gives (200>>6)+1 = 4
					// steps, and type 1 always takes 6. The velocities truncate, so the end point
					// can fall short of the target by up to steps-1 units per axis.
					bullet[index][9] = (short)((Math.abs(angle) >> 6) + 1);
					if(bullet[index][9] == 0){
						bullet[index][9] = 1;
					}
				}
				bullet[index][6] = (short)((bullet[index][2] - bullet[index][4]) / bullet[index][9]);
				bullet[index][7] = (short)((bullet[index][3] - bullet[index][5]) / bullet[index][9]);
			} else {
				if(bullet[index][9] > 0){
					if(bullet[index][20] == 1){
						// The previous position is kept so that a wall hit can put the projectile
						// back there.
						bullet[index][22] = bullet[index][4];
						bullet[index][23] = bullet[index][5];
					}
					bullet[index][4] += bullet[index][6];
					bullet[index][5] += bullet[index][7];
					bullet[index][8]++;
				}
			}

			if(bullet[index][20] == 1){
				if(bullet[index][9] > 0){
					// [18] moves toward 0 by 8 per step. [19] drops by 4 per step until it reaches
					// -6, then rises by 5.
					bullet[index][18] -= 8;
					if(bullet[index][18] < 0){
						bullet[index][18] = 0;
					}
					if(bullet[index][21] == 1){
						bullet[index][19] -= 4;
						if(bullet[index][19] <= -6){
							bullet[index][21] = -1;
						}
					} else if(bullet[index][21] == -1){
						bullet[index][19] += 5;
					}
					if(bullet[index][8] == bullet[index][9]){
						bullet[index][9] = -1;
						bullet[index][15] = -1;
					}
				}
			} else {
				// xA and yA are absolute distances to the player. Within 60 on both axes, the
				// shooter's [1] damages the player.
				if(bullet[index][8] > bullet[index][9] || ((xA <= 60) && (yA <= 60))){
					if((xA <= 60) && (yA <= 60))
						causeDamage(enemyStats[bullet[index][16]][1]);
					result = true;
				}
			}

			if(!result){
				short tile = getIndex(bullet[index][4],bullet[index][5]);
				// Walls and doors not in state 2 stop projectiles. Type 1 instead returns to its
				// last position with state -2.
				if((0 <= map[tile]) || ((map[tile] == -15) && (entityStates[cellMap[tile]] != 2))){
					if(bullet[index][20] == 1){
						bullet[index][9] = -2;
						bullet[index][15] = -1;
						bullet[index][4] = bullet[index][22];
						bullet[index][5] = bullet[index][23];
						bullet[index][22] = 0;
						bullet[index][23] = 0;
					} else {
						result = true;
					}
				}
			}
		}
		if(result){
			// keepScreenOn goes from 0 to -1, so this reset fires only once.
			if((bullet[index][20] == 1) && (bullet[index][24] == 0) && (comboCount == 5) && (keepScreenOn == 0)){
				resetCode = 8;
				resetGrid();
				keepScreenOn--;
			}
			bullet[index] = null;
		}
		return result;
	}

	// Moves every active projectile, projects it into the view and queues the visible ones for drawing.
	private void updateTurrets() {
		int dxx;
		int dyy;
		int degree2;
		int degree;
		int dx;
		int dy;
		int dyEx;
		int degree2Ex;
		int xEx;
		int startAngle = 0;
		int endAngle;
		short refAngle = 0;
		int x0Info = 0;
		int xAInfo = 0;
		int degreeInfo = 0;
		byte shootIndex = 0;
		int drawCount = 0;
		int index;

		// The view cone is heading ±44. Heading 350 gives 306..394 with zeroAngle 34, so a
		// projectile at 10 degrees is tested as 370.
		int angle = heading - 44;
		int angle2 = heading + 44;
		byte zeroAngle = 0;
		if(angle < 0){
			angle += 360;
			angle2 += 360;
		}
		if(angle2 > 360){
			zeroAngle = (byte)(angle2 - 360);
		}
		int angleIndex = 0;
		for(index = 0; index < bestTime2; index++, angleIndex = index){
			if(bullet[angleIndex] == null)
				continue;
			degree2Ex = 360 - bullet[angleIndex][17];
			if(degree2Ex >= 360){
				degree2Ex -= 360;
			}

			dx = bullet[angleIndex][4] - posX;
			dy = bullet[angleIndex][5] - posY;
			dxx = Math.abs(dx);
			dyy = Math.abs(dy);
			// Zero distances are raised to 1 so the divisions stay defined.
			if(dxx == 0){
				dxx = 1;
			}
			if(dyy == 0){
				dyy = 1;
			}

			// The index is the smaller distance over the larger, times 1024, so it stays in
			// 0..1024. For example, dx 100 and dy 50 give 512.
			if(dxx >= dyy){
				degree2 = (dyy << 10) / dxx;
				degree = atanTable[degree2];
			} else {
				degree2 = (dxx << 10) / dyy;
				degree = atanTable[degree2];
				degree = 90 - degree;
			}
			xEx = (short)degree;

			if(dy < 0){
				if(dx < 0){
					degree += 180;
				} else {
					degree = 360 - degree;
				}
			} else if(dx < 0){
				degree = 180 - degree;
			}
			if(degree < zeroAngle){
				degree = degree + 360;
			}

			// The trig tables are fixed point with 12 fractional bits, and the shift applies to
			// the whole sum.
			xAInfo = dx + (-(cos(bullet[angleIndex][17]) << 1) + (xEx - 44) * sinTable[bullet[angleIndex][17]] >> 12);

			dyEx = dy + (-(sinTable[bullet[angleIndex][17]] << 1) - (xEx - 44) * cos(bullet[angleIndex][17]) >> 12);

			// depth of the projectile relative to the viewer
			xEx = ((xAInfo * cos(degree2Ex)) >> 12) - ((dyEx * sinTable[degree2Ex]) >> 12);

			if(updateProjectile(angleIndex, xEx, dxx, dyy)){
				continue;
			}

			bullet[angleIndex][12] = (short)xEx;
			if(bullet[angleIndex][16] == -10){
				if(bullet[angleIndex][9] > 0){
					// In flight the frames cycle 0..2. After landing they cycle 0..3 starting from
					// -1; & binds after +.
					if(bullet[angleIndex][15] == -1){
						bullet[angleIndex][15] = 0;
					} else {
						bullet[angleIndex][15] = (short)((bullet[angleIndex][15] + 1) % 3);
					}
				} else {

					if((bullet[angleIndex][24] == 4) && (bullet[angleIndex][15] == -1) && (cooldown <= 0)){
						// nextInt() may be negative, but both outcomes still occur. gameOver2 is
						// forced true afterwards.
						gameOver2 = (random.nextInt() % 2 != 0);
						endingStage = (byte)(gameOver2 ? 4 : 0);
						gameOver2 = true;
						if(difficulty2 == -1){
							difficulty2 = 0;
						}

						overlayColor = 0xffffff;
						cooldown = 6;
					}
					bullet[angleIndex][15] = (short)(bullet[angleIndex][15] + 1 & 3);
				}
			} else {
				switch(elementTypes[unitElement[bullet[angleIndex][16]]]){
					case 0:
						if(bullet[angleIndex][15] == 3){
							bullet[angleIndex][15] = 1;
						} else if (unitTimer[bullet[angleIndex][16]] < 2 && bullet[angleIndex][15] == 0) {
							bullet[angleIndex][15] = (short)(unitTimer[bullet[angleIndex][16]] - 1);
						} else {
							bullet[angleIndex][15]++;
						}
						break;
					case 1:
						break;
					case 2:
						if(bullet[angleIndex][15] == 3){
							bullet[angleIndex][15]--;
						} else if(bullet[angleIndex][15] == 2){
							bullet[angleIndex][15]++;
						} else if (unitTimer[bullet[angleIndex][16]] < 20) {
							bullet[angleIndex][15] = (short)(unitTimer[bullet[angleIndex][16]] - 1);
						} else {
							bullet[angleIndex][15]++;
						}
						break;
					case 3:
						bullet[angleIndex][15] = (short)((bullet[angleIndex][15] + 1) % 3);
						break;
				}
			}

			try{

	            if ((degree < angle) || (degree > angle2)){
	            	continue;
				}
	            degreeInfo = degree;

				hasTarget = true;
				// Column 0 is the angle2 edge, and the shift applies to the difference.
				x0Info = (angle2 - degreeInfo << 12) / angleScale;
	            if (x0Info < 0){
					x0Info = 0;
				} else if (x0Info > 174){
					x0Info = 174;
				}

				int extWidth = 0;
				refAngle = 0;
				// For example, depth 100 gives 13000/350 = 37 and depth 0 gives 260, before the
				// clamps.
				bullet[angleIndex][10] = (short)(viewScale / ((Math.abs(xEx * 3) + 50)));

				if(bullet[angleIndex][16] == -10){
					if(bullet[angleIndex][9] > 0){
						if(bullet[angleIndex][10] > 30){
							bullet[angleIndex][10] = 30;
					        if(bullet[angleIndex][15] == 2){
					        	bullet[angleIndex][10] = (short)((bullet[angleIndex][10] << 2) / 5);
					        }
						}
						shootIndex = 3;
					} else {
						switch(bullet[angleIndex][15]){
							case 0:
								// The explosion frames scale the size by 6/5, 8/5, 2 and 2.
								// extWidth is the growth; it is halved and then raises the sprite.
								extWidth = (bullet[angleIndex][10] * 6) / 5;
								extWidth = (short)(extWidth - bullet[angleIndex][10]);
								bullet[angleIndex][10] = (short)((bullet[angleIndex][10] * 6) / 5);
								break;
							case 1:
								extWidth = (bullet[angleIndex][10] << 3) / 5;
								extWidth = (short)(extWidth - bullet[angleIndex][10]);
								bullet[angleIndex][10] = (short)((bullet[angleIndex][10] << 3) / 5);
								break;
							case 2:
								extWidth = (bullet[angleIndex][10] << 1);
								extWidth = (short)(extWidth - bullet[angleIndex][10]);
								bullet[angleIndex][10] = (short)(bullet[angleIndex][10] << 1);
								break;
							case 3:
								extWidth = (bullet[angleIndex][10] << 1);
								extWidth = (short)(extWidth - bullet[angleIndex][10]);
								bullet[angleIndex][10] = (short)(bullet[angleIndex][10] << 1);
								break;
						}

						// Past 60 the size is capped and the lift is dropped.
						if(bullet[angleIndex][10] > 60){
							extWidth = 0;
							bullet[angleIndex][10] = 60;
						}
						shootIndex = 4;
						extWidth >>= 1;
					}
					startAngle = bullet[angleIndex][10] * perspectiveMap[shootIndex][bullet[angleIndex][15]][0] / perspectiveMap[shootIndex][bullet[angleIndex][15]][1];
					if((bullet[angleIndex][24] < 4) && (bullet[angleIndex][9] == -2)){
						refAngle = bullet[angleIndex][22];
						extWidth -= bullet[angleIndex][23];
					} else {
						refAngle = 0;
					}
				} else {
					switch(elementTypes[unitElement[bullet[angleIndex][16]]]){
						case 0:
							if ((bullet[angleIndex][15] == 0) && (bullet[angleIndex][10] > 10))
								bullet[angleIndex][10] = 10;
							else if ((bullet[angleIndex][15] == 1) && (bullet[angleIndex][10] > 14))
								bullet[angleIndex][10] = 14;
							else if (bullet[angleIndex][10] > 24)
								bullet[angleIndex][10] = 24;
							startAngle = bullet[angleIndex][10] * perspectiveMap[2][bullet[angleIndex][15]][0] / perspectiveMap[2][bullet[angleIndex][15]][1];
							break;
						case 1:
							break;
						case 2:
							if ((bullet[angleIndex][15] == 0) && (bullet[angleIndex][10] > 10))
								bullet[angleIndex][10] = 10;
							else if ((bullet[angleIndex][15] == 1) && (bullet[angleIndex][10] > 16))
								bullet[angleIndex][10] = 16;
							else if (bullet[angleIndex][10] > 30)
								bullet[angleIndex][10] = 30;
							startAngle = bullet[angleIndex][10];
							break;
						case 3:
							if (bullet[angleIndex][10] > 30)
								bullet[angleIndex][10] = 30;
							startAngle = bullet[angleIndex][10] * perspectiveMap[1][bullet[angleIndex][15]][0] / perspectiveMap[1][bullet[angleIndex][15]][1];
							break;
					}
				}
				// Size 40 gives ((100-40)>>1) + 6 = 36, and the arc height [19] is then added.
				bullet[angleIndex][13] = (short)(100 - bullet[angleIndex][10] >> 1) ;
				bullet[angleIndex][13] += 6;
				bullet[angleIndex][13] += bullet[angleIndex][19];
				bullet[angleIndex][13] -= extWidth;

				if(startAngle > 0){

					// arcTable is indexed at half column resolution. A sprite is drawn when either
					// edge is on screen and nearer than the stored depth.
					endAngle = x0Info - (startAngle >> 1);
					int endAngle2 = endAngle + startAngle;
					// skip when both edges are hidden behind nearer geometry
					if (((endAngle < 0) || (endAngle > 174) || (arcTable[endAngle >> 1] <= xEx)) && ((endAngle2 < 0) || (endAngle2 > 174) || (arcTable[endAngle2 >> 1] <= xEx))) {
						continue;
					}
					drawList[drawCount] = (short)angleIndex;
					bullet[angleIndex][14] = (short)(x0Info + bullet[angleIndex][18] + refAngle);
					bullet[angleIndex][11] = (short)startAngle;
					drawCount++;
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public short chooseDirection(int x, int y, short direction, int unit){
		int angle = 0;
		int degree = 0;
	    int dx = posX - x;
	    int dy = posY - y;
	    int dxx = Math.abs(dx);
	    int dyy = Math.abs(dy);

	    // When the point shares a row or column with the player, the direction comes back
	    // unchanged.
	    if((dxx == 0) || (dyy == 0)){
	    	return direction;
	    }
	    if(dxx >= dyy){
	        degree = (dyy << 10) / dxx;
	        degree = atanTable[degree];
	    } else {
	        degree = (dxx << 10) / dyy;
	    	degree = 90 - atanTable[degree];
	    }

	    if(dy < 0){
	    	if(dx < 0){
	    		degree += 180;
	    	} else {
	    		degree = 360 - degree;
	    	}
	    } else if(dx < 0){
	    	degree = 180 - degree;
	    }

		// pick the quadrant opposite to the unit's facing angle
		angle = enemyStats[unit][10] - 180;
		if(angle < 0){
			angle += 360;
		}
		// Facing 45 becomes 225, giving direction 3; facing 200 becomes 20, giving direction 1.
		if((angle >= 0) && (angle < 90)){
			direction = (short)1;
		} else if((angle >= 90) && (angle < 180)){
			direction = (short)2;
		} else if((angle >= 180) && (angle < 270)){
			direction = (short)3;
		} else if(angle >= 270){
			direction = (short)0;
		}
		return direction;
	}

	private void updateUnits() {
		int tmp;
		int direction = -1;
		int x;
		boolean flag = false;
		boolean reversed = false;
		long tick = System.currentTimeMillis();
		int unit = 0;
		int currentX = 0;
		// One exception ends processing for every remaining unit in this call.
		try {
			for(unit = 0; unit < enemyCount; unit++) {
				x = carXs[unitElement[unit]];
				// The death flag set by splash damage starts the death sequence at timer 20.
				if(enemyStats[unit][15] == 1){
					unitTimer[unit] = 20;
					enemyStats[unit][15] = -1;
					enemyStats[unit][5] = -1;
					continue;
				}
				if (unitTimer[unit] < 20){

					if(enemyStats[unit][8] != -1){
						updateUnitTimer(tick, unit);
						enemyStats[unit][5] = -1;
						continue;
					}
					tmp = 0;
					byte howMove = 0;
					if((enemyStats[unit][12] == cellTypes[currentTile]) && (cellTypes[currentTile] != -1)){
						int startAngle;
						int endAngle;
						if(elementTypes[unitElement[unit]] == 1){
							startAngle = 96;
							endAngle = 64;
						} else {
							startAngle = 120;
							endAngle = 90;
						}

						// Above startAngle (but under 280) the unit takes chooseDirection's
						// result; below endAngle it takes the reverse of it.
						if ((enemyStats[unit][11] < 280) && (enemyStats[unit][11] > startAngle)) {
							direction = chooseDirection(posData[0][unitElement[unit]], posData[1][unitElement[unit]], enemyStats[unit][4], unit);
							enemyStats[unit][4] = (short)direction;
						} else if (enemyStats[unit][11] < endAngle) {
							enemyStats[unit][4] = chooseDirection(posData[0][unitElement[unit]], posData[1][unitElement[unit]], enemyStats[unit][4], unit);
							enemyStats[unit][4] = (short) ((enemyStats[unit][4] + 2) & 3);
						} else if ((enemyStats[unit][11] >= endAngle) && (enemyStats[unit][11] <= startAngle)){
							// Between the two limits the unit stops to act. Its timer is saved in
							// [8], which holds it at line 556, and doorMask is set [3]*100 + 1 ms
							// before this tick.
							enemyStats[unit][13] = 1;
							enemyStats[unit][8] = unitTimer[unit];
							enemyStats[unit][7] = currentTile;
							unitTimer[unit] = 0;
							doorMask[unit] = tick - (enemyStats[unit][3] * 100) - 1;
							continue;
						}
					}
					do {
						flag = false;

							shiftColumn(enemyStats[unit][4], unitElement[unit], enemyStats[unit][2]);
							int worldX = posData[0][unitElement[unit]] + (mapWidth << 6) + directionOffsets[enemyStats[unit][4]][0];
							// Coordinates are centred on the map, y grows upward and a cell is 128
							// units wide. With mapWidth 16, x = 0 lands at 1024, which is column
							// 8. The shift applies to the whole sum.
							currentX = ((mapHeight << 6) - posData[1][unitElement[unit]] + directionOffsets[enemyStats[unit][4]][1] >> 7) * mapWidth + (worldX >> 7);

							// The unit is blocked when it enters a different cell that is neither
							// empty (-1) nor a door, or a door whose entityStates entry is not 2.
							if(((carXs[unitElement[unit]] != currentX) && ((map[currentX] != -1) && (map[currentX] != -15))) || ((map[currentX] == -15) && (entityStates[cellMap[currentX]] != 2))){
								flag = true;
								shiftColumn((enemyStats[unit][4] + 2) % 4, unitElement[unit], enemyStats[unit][2]);
								// On the first collision the parity of the current second picks
								// the turning sense. After four turns howMove is 4, which also
								// skips the map update below.
								if(howMove == 0){
									reversed = (System.currentTimeMillis() / 1000) % 2 == 1;
								} else if (howMove > 3){
									break;
								}
								enemyStats[unit][4] = (short)rotateDirection(enemyStats[unit][4], reversed);
								tmp = 1;
								howMove++;
							}
					}while(flag);

					enemyStats[unit][12] = (short)cellTypes[currentX];

					// The timer stays inside its own block of four while the low two bits step. 6
					// becomes 7, 7 wraps to 4 and 9 becomes 10. For timers 0..3 the arithmetic
					// shift gives -1, so they cycle 0..3.
					tmp = (unitTimer[unit] - 4) >> 2;
					tmp <<= 2;
					tmp += 4;
					unitTimer[unit] = (byte)(((unitTimer[unit] + 1) & 0x3) + tmp);

					if (howMove < 4){
						Short oldShort = new Short((short)x);
						flag = false;
						// The door is remembered before the unit overwrites the cell with -20.
						// That way it can be restored as -15 with its own index when the unit
						// leaves.
						if (map[currentX] == -15){
							cellUnitMap.put(new Short((short) currentX), new Short(cellMap[currentX]));
						}
						if ((x != currentX) && (cellUnitMap.containsKey(oldShort))){
							map[x] = -15;
							cellMap[x] = ((Short)cellUnitMap.remove(oldShort)).shortValue();
							flag = true;
						}
						if (!flag){
							map[x] = -1;
							cellMap[x] = -1;
						}
						map[currentX] = -20;
						cellMap[currentX] = (short)unit;
						carXs[unitElement[unit]] = (short)currentX;
						oldShort = null;
					}
					if (enemyStats[unit][5] == 1){
						if(elementTypes[unitElement[unit]] != 1)
							updateUnitTimer(tick, unit);
					}
				} else {
					// The death sequence advances one step per call, and type 1 skips 23. At 24
					// the unit is counted once, because the timer stops changing there.
					if(unitTimer[unit] >= 20 && unitTimer[unit] < 24 ){
						unitTimer[unit]++;
						if(elementTypes[unitElement[unit]] == 1){
							if(unitTimer[unit] == 23)
								unitTimer[unit] = 24;
						}
						if(unitTimer[unit] == 24){
							enemyStats[unit][7] = -1;
							enemyStats[unit][12] = -1;
							enemyStats[unit][13] = -1;
							enemyStats[unit][15] = -1;

							currentA++;
							escapedCount++;
							coinCount2 += enemyStats[unit][14];
							bestTime += enemyStats[unit][14];

							if(elementTypes[unitElement[unit]] == 3){
								countdown--;
								// Only the type-3 death that brings countdown to exactly zero
								// resets the grid with code 13.
								if(countdown == 0){
									resetCode = 13;
									resetGrid();
								}
							}

							Short oldShort = new Short((short)x);
							flag = false;
							if ((x != currentX) && (cellUnitMap.containsKey(oldShort))){
								map[x] = -15;
								cellMap[x] = ((Short)cellUnitMap.remove(oldShort)).shortValue();
								elementTypes[unitElement[unit]] = -1;
							}
							oldShort = null;
						}
					}
				}
				enemyStats[unit][5] = -1;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}

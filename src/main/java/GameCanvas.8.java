import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public class GameCanvas extends FullCanvas implements Runnable {
	
	private static int viewScale = 0x32c8;
	private int heading  = 0; // the yaw angle in degrees
	private int screenWidth;
	private int screenHeight;
	private int posX   = 0; // offset from the center of the map
	private int posY  = 0;
	private byte animState;
	private short displayLimit;
	private short bonusCount;
	private long startTime2;
	private long startTime;
	private short currentTile; // the tile under the player
	public int frameCounter;
	public short cameraAngle;
	private byte difficulty;
	private byte carSpeedLevel;
	private byte forwardDir;
	private int turnStep;
	private int moveSpeed;
	private boolean fastMode = false;
	public int mapWidth;  // The width and height of the map in tiles
	public int mapHeight;
	public int[] cellTypes;
	public short[][] mapGrid;
	public byte tileCount;
	public byte[] flags;
	public byte[] effectTimers;
	public byte[] animFrames;
	public byte[] entityStates;
	public byte[] entityFlags;
	public byte[] elementTypes;
	public short[] drawList;
	public short[] cellTileIndex;
	public byte[][][] animFrames2;
	public short[][] activeEffects;
	public byte[][][] altFrames;
	private short bestTime2;
	private byte animPhase;
	public short[][][] animations;
	private byte[][] bonusGrid;
	private int[][] cellStates;
	private int selectedIndex = -1;
	private int elapsedMillis;
	private byte currentPhase = 0xb;
	private byte turnDir;
	private byte animTick;
	private byte tileDirty;
	private byte animProgress;
	private byte dyingFlag;
	private Random random;
	private int[][] colorPalette;
	private short[][] backgroundTiles;
	private short[] loadProgress;
	private byte dotSize;
	/**
	 * Indexed by whole degrees 0..359, with values scaled by 4096.
	 */
	public short[] sinTable;
	
	/**
	 * Per-entity cycle: state 1 lowers animFrames to 0, then state 2 counts effectTimers down to
	 * 0, then state 3 raises animFrames to 64 or 127, then state 4 holds. Returns true if any
	 * entity was in state 1 or 3.
	 */
	public boolean updateAnimations() {
		boolean updated = false;
		
		if(effectTimers != null) {
			
			for(int index = 0; index < entityStates.length; index++) {
				// Bits 5-6 of entityFlags pick the speed. A value of 1 steps by 8 toward a limit
				// of 64; any other value steps by 16 toward 127.
				int step = (entityFlags[index]>>5)&0x3;
				
				if(entityStates[index] == 1) {
					
					// The 8 and 16 steps are stored in a byte, so from 127 the 16-step path runs
					// 127, 111, ..., 15, -1. Reaching zero or below sets it to exactly 0, starts
					// state 2 and loads a 90-tick timer.
					if(animFrames[index] <= 0) {
						animFrames[index] = 0;
						entityStates[index] = 2;
						effectTimers[index] = 90;
					} else {
						if(step == 1) {
							animFrames[index] -= 8;
						} else {
							animFrames[index] -= 16;
						}
					}
				
					updated = true;
				} else if(entityStates[index] == 3) {
					int start = (step == 1)? 64 : 127;
					
					if(animFrames[index] >= start) {
						animFrames[index] = (byte) start;
						entityStates[index] = 4;
					} else {
						if(step == 1) {
							animFrames[index] += 8;
						} else {
							animFrames[index] += 16;
							// Only the 16-step path can pass 127. The byte wraps negative (112 +
							// 16 gives -128), so any result of zero or less means the limit was
							// overshot, and it is clamped back to 127.
							if(animFrames[index] <= 0) {
								animFrames[index] = (byte) start;
							}
						}
					}
				
					updated = true;
				} else if(entityStates[index] == 2) {
					
					if(effectTimers[index] == 0) {
						entityStates[index] = 3;
					} else if(effectTimers[index] > 0) {
						effectTimers[index]--;
					}
				}
				
			}
		}
		
		return updated;
	}
	
	/**
	 * A cell blocks movement when its cellType is 0 or more, or when it is -15 and its entity is
	 * not in state 2. Touching a -15 cell whose flags are at most 2 and whose state is 3 or more
	 * restarts it at state 1.
	 */
	public boolean updatePlayerMove() {
		int streeingX = 0; int streeingY = 0;
		int offsetX = 0; int offsetY = 0;
		int tmpX = 0; int tmpY = 0;
		int originX = 0; int originY = 0;
		int changes = 0;
		boolean updated = false;
	
		if(forwardDir == 1) {
			streeingY = moveSpeed;
		} else if(forwardDir == -1) {
			streeingY = -moveSpeed;
		}
		
		if(difficulty == 1) {
			streeingX = moveSpeed;
		} else if(difficulty == -1) {
			streeingX = -moveSpeed;
		}
		
		if(carSpeedLevel != 0) {
			// carSpeedLevel 1 turns by -turnStep, any other non-zero value by +turnStep. A single
			// wrap keeps heading in [0,360) only while turnStep is under 360, which sinTable
			// indexing requires.
			heading += (carSpeedLevel==1)? (-turnStep): (turnStep);
		
			// Angles should be normalized to [0,360)
			if(heading >= 360) {
				heading -= 360;
			} else if(heading < 0) {
				heading += 360;
			}
		
			updated = true;
		}
		
		if(streeingX == 0 && streeingY == 0) {
			// The player is stationary
			
			if ((cellTypes[currentTile] == -15) && (flags[cellTileIndex[currentTile]] <= 2) && (entityStates[cellTileIndex[currentTile]] >= 3)) {
				entityStates[cellTileIndex[currentTile]] = 1;
			}
			
		} else {
			// Rotate the movement vector by the heading
			
			int distance = streeingX * cosine(heading)-streeingY*sinTable[heading];
			// sinTable and cosine are scaled by 4096, which the >>12 below removes. Map units are
			// 128 per tile, so tile index = (y >> 7) * mapWidth + (x >> 7).
			int angle  = streeingY*cosine(heading) + streeingX*sinTable[heading];
			
			// so this next section translates the location of the camera (which is the center of the model) into a position on the map
			originX = posX + (mapWidth << 6);
			// Map Y is flipped, because posY grows toward row 0. With mapHeight 16, posY 0 gives
			// 1024, the map's vertical centre.
			originY = (mapHeight << 6) - posY;
			// the new position in map space
			tmpX = originX + (distance >> 0xc);
			tmpY = originY - (angle >> 0xc);

			changes = (tmpY >> 7)*mapWidth + (tmpX >> 7);
			
			// Element 18 ends the move at once through handleState(2). Position and currentTile
			// are left unchanged.
			if(cellTypes[changes] == -3) {
				if(elementTypes[cellTileIndex[changes]] == 18) {
					handleState(2);
					return true;
				}
				applyUnitEffect(cellTileIndex[changes]);
			}

			// The target tile is blocked
			if ((cellTypes[changes] >= 0) || (cellTypes[changes] == -15) && (entityStates[cellTileIndex[changes]] != 2)) {
				int distSqA = 0; int distSqB = 0;
				
				if ((cellTypes[changes] == -15) && (flags[cellTileIndex[changes]] <= 2) && (entityStates[cellTileIndex[changes]] >= 3)) {
					entityStates[cellTileIndex[changes]] = (byte)1;
				}
				
				offsetX = (changes%mapWidth) << 7;
				offsetY = (changes/mapWidth) << 7;
				
				// The correction puts the player 46 units outside the blocked tile on the side it
				// came from, one more than the 45-unit radius. Example: moving right into a tile
				// at offsetX 256 leaves tmpX at 210.
				if(tmpX > originX) {
					streeingX = -(tmpX - offsetX + 45 + 1);
				}
				else if(originX >= tmpX) {
					streeingX = offsetX + 128 - tmpX + 45 + 1;
				}
				
				if(tmpY > originY) {
					streeingY = -(tmpY - offsetY + 45 + 1);
				}
				else if(originY >= tmpY) {
					streeingY = offsetY + 128 - tmpY + 45 + 1;
				}
				
				distSqA = Math.abs(streeingX);
				distSqB = Math.abs(streeingY);
				
				// Push out along the axis with the smaller correction first
				if(distSqA > distSqB) {
					tmpY += streeingY;
				} else {
					tmpX += streeingX;
				}
				
				changes = (tmpY >> 7)*mapWidth + (tmpX >> 7);
				
				// The first axis still lands in a blocked cell, so undo it and try the other axis
				// instead.
				if ((cellTypes[changes] >= 0) || (cellTypes[changes] == -15) && (entityStates[cellTileIndex[changes]] != 2)) {
					
					if(distSqA > distSqB) {
						tmpY -= streeingY;
						tmpX += streeingX;
					} else {
						tmpX -= streeingX;
						tmpY += streeingY;
					}
					
					changes = (tmpY >> 7)*mapWidth + (tmpX >> 7);
					// If both single-axis pushes are blocked, apply both corrections together.
					if ((cellTypes[changes] >= 0) || (cellTypes[changes] == -15) && (entityStates[cellTileIndex[changes]] != 2)) {
						if(distSqA > distSqB) {
							tmpY += streeingY;
						} else {
							tmpX += streeingX;
						}
					}

				}
				fastMode = true;
			}
			
			changes = (tmpY >> 7)*mapWidth + (tmpX >> 7);
			// Neighbours in row-major order: left, right, above and below the tile now under the
			// player.
			int curTile = changes-1;
			int curTileX = changes+1;
			int curTileY = changes-mapWidth;
			int curTileB = changes+mapWidth;
			
			int lastX = 0;
			int lastY = 0;
			
			// Only valid while map coordinates are non-negative. For those values, &0x7f is the
			// offset inside the tile, 0..127.
			int xRem = Math.abs(tmpX)&0x7f;
			int yRem = Math.abs(tmpY)&0x7f;
			int chx = 0;
			int chy = 0;
			
			// 45 is the player's radius. Within 45 units of a tile edge, the neighbour on that
			// side is tested. 83 is 128 - 45, the matching threshold for the right and lower
			// edges. Example: xRem 40 gives lastX 6, which moves xRem to 46.
			if(xRem <= 45) {
				if((cellTypes[curTile] < 0) && ((cellTypes[curTile] != -15) || (entityStates[cellTileIndex[curTile]] == 2))) {
					chx = -1;
				} else {
					if ((cellTypes[curTile] == -15) && (flags[cellTileIndex[curTile]] <= 2) && (entityStates[cellTileIndex[curTile]] >= 3)) {
						entityStates[cellTileIndex[curTile]] = (byte)1;
					}
					// The distance to push back out of the wall
					lastX = 45-xRem+1;
					chx = 1;
				}
			} else if(xRem >= 83) {
				if((cellTypes[curTileX] < 0) && ((cellTypes[curTileX] != -15) || (entityStates[cellTileIndex[curTileX]] == 2))) {
					chx = -1;
				} else {
					if ((cellTypes[curTileX] == -15) && (flags[cellTileIndex[curTileX]] <= 2) && (entityStates[cellTileIndex[curTileX]] >= 3)) {
						entityStates[cellTileIndex[curTileX]] = (byte)1;
					}
					// The distance to push back out of the wall
					lastX = -(45-(128-xRem)+1);
					chx = 1;
				}
			}
			
			if(yRem <= 45) {
				if((cellTypes[curTileY] < 0) && ((cellTypes[curTileY] != -15) || (entityStates[cellTileIndex[curTileY]] == 2))) {
					chy = -1;
				} else {
					if ((cellTypes[curTileY] == -15) && (flags[cellTileIndex[curTileY]] <= 2) && (entityStates[cellTileIndex[curTileY]] >= 3)) {
						entityStates[cellTileIndex[curTileY]] = (byte)1;
					}
					// The distance to push back out of the wall
					lastY = 45-yRem+1;
					chy = 1;
				}
			} else if(yRem >= 83) {
				if((cellTypes[curTileB] < 0) && ((cellTypes[curTileB] != -15) || (entityStates[cellTileIndex[curTileB]] == 2))) {
					chy = -1;
				} else {
					if ((cellTypes[curTileB] == -15) && (flags[cellTileIndex[curTileB]] <= 2) && (entityStates[cellTileIndex[curTileB]] >= 3)) {
						entityStates[cellTileIndex[curTileB]] = (byte)1;
					}
					// The distance to push back out of the wall
					lastY = -(45-(128-yRem)+1);
					chy = 1;
				}
			}
			
			// Both side neighbours are free: check the diagonal neighbour
			if(chx<0 && chy<0) {
				if(xRem <= 45) {
					--changes;
				} else {
					++changes;
				}
				if(yRem <= 45) {
					changes -= mapWidth;
				} else {
					changes += mapWidth;
				}
				
				// Only cellTypes of 0 or more count here, so a -15 cell on the diagonal never
				// pushes. The push goes along the axis with less travel this frame, and it
				// replaces the side pushes, which are cleared.
				if (((cellTypes[changes] >= 0))) {
					int distSqA;
					int distSqB;
					
					if(xRem <= 45) {
						distSqA = Math.abs(originX-tmpX);
					} else {
						distSqA = -Math.abs(originX-tmpX);
					}
					if(yRem <= 45) {
						distSqB = Math.abs(originY-tmpY);
					} else {
						distSqB = -Math.abs(originY-tmpY);
					}
					
					if(Math.abs(distSqA) < Math.abs(distSqB)) {
						tmpY += distSqB;
					} else {
						tmpX += distSqA;
					}
					lastX = 0;
					lastY = 0;
				}
			}

			if(lastX != 0) {
				tmpX += lastX;
				fastMode = true;
			} 
			
			if(lastY != 0) {
				tmpY += lastY;
				fastMode = true;
			}

			// This runs after the blocked-target branch may have set fastMode, so fastMode ends
			// true only if a side push was applied.
			if(lastY == 0 && lastX == 0) {
				fastMode = false;
			}
			
			// convert back to offsets from the center of the map
			posX = tmpX - (mapWidth << 6);
			posY = (mapHeight << 6) - tmpY;
			
			short tile = (short)tileIndex(posX, posY);
				
			// setCursorIndex runs and tileDirty resets only when the player crosses into a
			// different tile.
			if(tile != currentTile) {
				currentTile = tile;
				setCursorIndex(currentTile);
				tileDirty = 0;
			}
			updated = true;
			 	
		}

		return updated;
	}
	
	private void resetLevelData() {
		mapGrid = null;
		bonusGrid = null;
 		animFrames2 = null;
 		altFrames = null;
		colorPalette = null;
		animTick = 0;
		dyingFlag = 0;
		animProgress = 0;
		
		backgroundTiles = null;
		
		clearHudArrays();
		releaseTables();
	}
	
	private void initLevelState() {
		// loadProgress[1] reports loading as a percentage, from 10 up to 100.
		loadProgress[1] = 10;
		mapGrid = new short[7][];
		
		startTime = System.currentTimeMillis();
		bestTime2 = 60;
		displayLimit = 510;
		bonusCount = (short) (screenWidth*5);
		
		initFrames();
		loadProgress[1] = 50;
		initDialogText();
		initHud();
		loadProgress[1] = 60;
		initTrigTables();
		
		loadProgress[1] = 80;
		
		cellStates[1][0] = 43;
		cellStates[1][1] = 43;
		cellStates[1][2] = screenHeight - 63;
		cellStates[1][3] = screenHeight - 63;
		
		// Four palettes of four RGB colours. A particle's field 2 (0..3) picks the palette and
		// field 4 the colour.
		colorPalette = new int[4][];
		colorPalette[0] = new int[]{6024, 7702764, 11256319, 14280703};
		colorPalette[1] = new int[]{6553702, 12529100, 15886079, 16366591};
		colorPalette[2] = new int[]{10065408, 16513681, 16776900, 16316639};
		colorPalette[3] = new int[]{6052956, 9211020, 12895428, 15724527};
		
		// 100 particles with 12 fields each. Field 5 = 1 marks every one as moving.
		backgroundTiles = new short[100][12];
		
		for(int index = 0; index < backgroundTiles.length; index++) {
			backgroundTiles[index][5] = (short) 1;
		}
		
		loadProgress[1] = 100;
		
	}
	
	private void updateParticleDirs() {
		// Local 102 shadows the screenHeight field. The particle area is always 102 pixels high.
		int screenHeight = 102;
		int midWidth = screenWidth>>1;
		int midHeight =  screenHeight>>1;
		
		for(int p = 0; p < (backgroundTiles.length); p++) {
			// Each particle is pushed away from the center of the screen
			if(backgroundTiles[p][0] > midWidth) {
				backgroundTiles[p][6] = (short) Math.abs(backgroundTiles[p][6]);
			} else {
				backgroundTiles[p][6] = (short) -Math.abs(backgroundTiles[p][6]);
			}
			
			if(backgroundTiles[p][1] > midHeight) {
				backgroundTiles[p][7] = (short) Math.abs(backgroundTiles[p][7]);
			} else {
				backgroundTiles[p][7] = (short) -Math.abs(backgroundTiles[p][7]);
			}
		}
		
	}
	
	private void updateEnemies(short[][] particles) {
		int screenHeight = 102;
		int spread1 = 0x10;
		int midWidth = screenWidth>>1;
		int midHeight = screenHeight>>1;
		
		// the particles are shifted with the movement of the car
		int shiftX = ((turnDir<2)? moveSpeed: -moveSpeed) >> 3;
		// Particles drift against the car's motion. Horizontal drift is moveSpeed/8 and vertical
		// drift is turnStep/4.
		int shiftY = ((difficulty<1)? turnStep: -turnStep) >> 2;
		
		for(int p = 0; p < particles.length; p++) {
			
			// Fields per particle: 0,1 position; 2 palette; 3 phase; 4 colour index; 5 moving
			// flag; 6,7 velocity; 8,9 position times 16; 10 speed band 1..3.
			switch(particles[p][3]) {
				case -1:
					// Step back through the colours, then respawn or restart
					if(particles[p][4] >= 0) {
						particles[p][4]--;
						if(particles[p][4] < 0) {
							particles[p][4] = 0;
							// Still particles jump to a new place. Moving particles stay on their
							// path and fade in again.
							if(particles[p][5] != 1) {
								particles[p][3] = 2;
							} else {
								particles[p][3] = 1;
							}
						}
					}
					break;
					
				case 0:
				case 2:
					// Pick a new location and color to 
					// simulate a new particle spawning
					particles[p][0] = (short)(Math.abs(random.nextInt()) % screenWidth);
					particles[p][1] = (short)(Math.abs(random.nextInt()) % 102);
		
					particles[p][2] = (short)(random.nextInt()&3);
					
					if(particles[p][3] == 0) {
						// Spawn new particles
						 particles[p][3] = (short) (((random.nextInt()&1) == 1)? 1: -1);
						 particles[p][4] = (short)(Math.abs(random.nextInt()) % colorPalette[particles[p][2]].length);
					} else {
						// Respawn particles
						 particles[p][3] = 1;
					}
					
					// If appropriate, generate a velocity vector
					if(particles[p][5] == 1) {
						
						int baseX;
						int baseY;
						
						// Particles near the center start slower
						if(particles[p][0] > midWidth-30 && particles[p][0] < midWidth+30) {
							baseX = 4;
							baseY = 2;
							particles[p][10] = 1;
						} else if(particles[p][0] > midWidth-60 && particles[p][0] < midWidth+60) {
							baseX = 16;
							baseY = 8;
							particles[p][10] = 2;
						} else {
							baseX = 30;
							baseY = 15;
							particles[p][10] = 3;
						}
						
						particles[p][6] = (short)((Math.abs(random.nextInt())%spread1)+baseX);
						particles[p][6] = (short)((particles[p][0] > midWidth)? particles[p][6]: -particles[p][6]);
						particles[p][7] = (short)((Math.abs(random.nextInt())%spread1)+baseY);
						// 51 is midHeight for the fixed 102-pixel height.
						particles[p][7] = (short)((particles[p][1] > 51)? particles[p][7]: -particles[p][7]);
						
						// Position is kept in 1/16 pixel so that velocities smaller than 16 still
						// move it.
						particles[p][8] = (short)(particles[p][0]<<4);
						particles[p][9] = (short)(particles[p][1]<<4);
					} 
					
					break;
					
				case 1:
					// Step forward through the colours, then fade back
					if(particles[p][4] < colorPalette[particles[p][2]].length) {
						particles[p][4]+= 1;
						
						if(particles[p][4] == colorPalette[particles[p][2]].length) {
							particles[p][4] = (short)(colorPalette[particles[p][2]].length - 1);
							particles[p][3] = -1;
						}
						
					}
					break;
					
				default:
					break;
			}
			
			if(particles[p][5] == 1) {
				particles[p][8] += particles[p][6];
				particles[p][9] += particles[p][7];
				
				particles[p][0] = (short)(particles[p][8]>>4);
				particles[p][1] = (short)(particles[p][9]>>4);
				
				// Shift with the movement of the car
				particles[p][0] += shiftX;
				particles[p][8] += (short)(shiftX<<4);
				
				// The wrap distance is a fixed 180 horizontally and 106 vertically, independent of
				// screenWidth.
				if(particles[p][0] < 0) {
					particles[p][0] += 180;
					particles[p][8] += 180<<4;
					// Wrap around horizontally and point the particle outwards
					if(particles[p][0] > midWidth) {
						particles[p][6] = (short) Math.abs(particles[p][6]);
					} else {
						particles[p][6] = (short) -Math.abs(particles[p][6]);
					}
				} else if(particles[p][0] >= screenWidth) {
					particles[p][0] -= 180;
					particles[p][8] -= 180<<4;
					if(particles[p][0] > midWidth) {
						particles[p][6] = (short) Math.abs(particles[p][6]);
					} else {
						particles[p][6] = (short) -Math.abs(particles[p][6]);
					}
				}
						
				particles[p][1] += shiftY;
				particles[p][9] += (short)(shiftY<<4);
				
				if(particles[p][1] < 0) {
					particles[p][1] += 106;
					particles[p][9] += 106<<4;
					
					// Wrap around vertically and point the particle outwards
					if(particles[p][1] > midHeight) {
						particles[p][7] = (short) Math.abs(particles[p][7]);
					} else {
						particles[p][7] = (short) -Math.abs(particles[p][7]);
					}
				} else if(particles[p][1] >= screenHeight) {
					particles[p][1] -= 106;
					particles[p][9] -= 106<<4;
					
					if(particles[p][1] > midHeight) {
						particles[p][7] = (short) Math.abs(particles[p][7]);
					} else {
						particles[p][7] = (short) -Math.abs(particles[p][7]);
					}
				}
				
				// The band only rises, 1 to 2 inside ±60 of the centre and 2 to 3 outside it, so
				// particles speed up as they move outward and never slow down.
				if((particles[p][0] > midWidth-60 && particles[p][0] < midWidth+60)) {
					if(particles[p][10] == 1) {
						particles[p][10]+= 1;
						particles[p][6] += (particles[p][6] > 0)? 10: -10;
						particles[p][7] += (particles[p][7] > 0)? 6: -6;
					}
					
				} else {
					if(particles[p][10] == 2) {
						particles[p][10] += 1;
						particles[p][6] += (particles[p][6] > 0)? 20: -20;
						particles[p][7] += (particles[p][7] > 0)? 12: -12;
					}
				}
				
				// If the particle left the screen, respawn it right away
				if((particles[p][0] < 0 || particles[p][0] > screenWidth)
						|| (particles[p][1] < 0 || particles[p][1] > screenHeight)) {
					
					particles[p][3] = 2;
					// Repeat this index so that case 2 respawns the particle in the same frame.
					p--;
				}
				
			} 
			
		}
	}
	
	private boolean updateProjectile2(int p, int offset, int saveX, int saveY) {
		boolean over = false;
		int tx = 0, ty = 0;
		
		if(activeEffects[p][0x9] == 0) {
			activeEffects[p][0x9] = (short)(Math.abs(offset)>>5);
			if(activeEffects[p][0x9] == 0) {
				activeEffects[p][0x9] = (short)1;
			}
			// The first call sets the step count to |offset|/32, at least 1. Example: offset 200
			// gives 6 steps, and field 7 becomes (field 3 - field 5) / 7.
			activeEffects[p][7] = (short)(
					(activeEffects[p][3]-activeEffects[p][5])/(activeEffects[p][0x9]+1)
			);
		} else if(activeEffects[p][0x9] > 0 && activeEffects[p][6] == 0) {
			// Each later step adds the drift (0x13) to the lateral position (0x15) and counts the
			// step in field 8.
			activeEffects[p][0x15] += activeEffects[p][0x13];
			activeEffects[p][0x8]++;
		} else if(activeEffects[p][6] == 1 && activeEffects[p][0xf] == 3) {
			over = true;
		}
		
		if(activeEffects[p][6] == 0 && (activeEffects[p][0x8] > activeEffects[p][0x9] || offset < 0)) {
			over = true;
		}
		
		// spawnProjectile sets 0x16 to -1, so the hit test runs only after that field is set to
		// something else.
		if(activeEffects[p][0x16] != -1) {
			tx = activeEffects[p][0xd] + (activeEffects[p][0xa]>>1);
			if(tx >= 34 && tx <= 68) {
				ty = activeEffects[p][0xe] - (activeEffects[p][0xb]>>1);
				if(ty >= 65 && ty <= 111) {
					// we hit some part of the center of the car
					if(offset < 128) {
						
						takeDamage(activeEffects[p][0x14]);
						
						over = true;
					}
				}
			}
		}
		
		if(over) {
			// The slot is refilled at once, so a projectile count stays constant. initEntry must
			// recreate activeEffects[index], because it is written right after.
			activeEffects[p] = null;
			drawList[p] = -1;
			spawnProjectile(p);
		}
		
		return over;
	}
	
	private void spawnProjectile(int index) {
		int marginA = 900;
		int spanX;
		int baseX;
		int baseLateral;
		int spanLateral;
		int spanDrift;
		
		// Phase 0 spawns exactly at posX and posY (every % 1 is 0), phase 1 within a band around
		// the player, and other phases across a fixed wide range.
		switch(animPhase) {
			case 0: 
				spanX = 1;
				baseX = posX;
				baseLateral = posY;
				spanLateral = 1;
				spanDrift = 1;
				break;
				
			case 1:
				spanX = 384;
				baseX = posX;
				baseLateral = posY;
				spanLateral = 96;
				spanDrift = 64;
				break;
				
			default:
				spanX = 880;
				baseX = 0;
				baseLateral = 0;
				spanLateral = 510;
				spanDrift = 96;
				break;
		}
		
		animPhase++;
		
		if(animPhase > 150) {
			animPhase = 0;
		}
		
		int valX = Math.abs(random.nextInt()%spanX)+baseX;

		initEntry((short)index, 
				(short)valX, 
				(short)(marginA + Math.abs(random.nextInt() % 460)), 
				(short)valX, 
				0, 
				-1, (byte)2, 0);
		
		activeEffects[index][0xf] = (short)(random.nextInt()&3);
		activeEffects[index][0x11] = (short)(Math.abs(random.nextInt())%3);
		
		// The lateral position is stored times 32. Remainder of nextInt can be negative, so it
		// spreads both sides of baseLateral.
		activeEffects[index][0x12] = (short)((random.nextInt()%spanLateral+baseLateral)<<5);
		activeEffects[index][0x15] = activeEffects[index][0x12];
		activeEffects[index][0x13] = (short)(Math.abs(random.nextInt())%spanDrift);
		// The drift takes the sign of the lateral position, so projectiles move further from
		// centre.
		activeEffects[index][0x13] = (short)((activeEffects[index][0x12] < 0)? -activeEffects[index][0x13]: activeEffects[index][0x13]);
		
		// Type 0, 1, 2 deals 3, 4, 5 damage on a hit.
		switch(activeEffects[index][0x11]) {
			case 0:
				activeEffects[index][0x14] = (short)(3);
				break;
			case 1:
				activeEffects[index][0x14] = (short)(4);
				break;
			case 2:
				activeEffects[index][0x14] = (short)(5);
				break;
			default:
				break;
		}
		
		activeEffects[index][0x16] = -1;
		
	}
}

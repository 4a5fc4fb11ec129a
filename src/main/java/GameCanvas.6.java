import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;

public class GameCanvas extends FullCanvas implements Runnable {

    private int viewHeight;
    private int screenWidth;
    private int cameraX = 0;
    private int cameraY = 0;

    private byte bonusCount;
    private byte difficulty, musicState, brakeLevel;
    private byte uiState, fadeState;
    private byte comboCount = 0;
    private byte clearedRows;
    private int frameSkip;
    private int colCounter;

    public int mapWidth, mapHeight;
    public int baseX, baseY;

    public int[] cellTypes;
    public byte[][][] imageData, dataTable;
    /**
     * Per weapon, as used here: [0] damage per hit, [1] clip, [2] clip size, [3] reserve cap, [4]
     * reserve, [5] horizontal widening, [6] range in steps of 8 depth.
     */
    public byte[][] damageTable;
    public byte[] levelValid, flags, effectTimers, animFrames, elementTypes;
    public byte[] entityStates, entityFlags;
    public byte elementCount;
    public short[] carXs, activeSpriteIds, drawList, channelMap;
    public short[][] positions, bounds, enemyStats, activeEffects;
    public short[] cellTileIndex;

    private byte animPhase;
    public byte enemyCount;

    public short[] depthTable;
    public long[] doorMask;
    private byte[] doorTimer;
    private int animFrame;
    private int selectedIndex = -1;
    private short bonusTimer2;
    private long battleTimer;
    private int elapsedMillis;
    private byte highlightIndex;
    public int offsetY;

    private short storedCount;
    private long startTime;
    private long startTime2;
    private byte busyState;
    private byte carState;
    private short currentTile;
    private byte currentPhase = 11;

    private boolean gamePaused;
    private byte difficulty2;
    private int overlayColor;
    private int fadeDirection;
    private byte fadeLevel;

    private int bonusTimer;
    private int actionCount;
    // Cheat input: two fixed keys, then a two-digit code confirmed with '*'
    private byte[] cheatBuffer;
    private byte cheatIndex;
    private Hashtable cellUnitMap;
    private int frameDelay = -1;
    private byte cooldown;
    private byte currentState = -1;

    private int controlMode;
    private byte endingStage;
    private boolean gameOver2;
    private short cursorIndex;
    private byte animState;
    private byte animStage;
    private byte dyingFlag;
    private byte effectValue;
    private short coinCount;
    private byte[][][] animTable;
    private byte animRow;
    private byte cellColumn;
    private byte cellRow;
    private byte[][] carPalette;
    private byte inputState;
    private short[] enemyTypeIndex;
    private byte carSpeedLevel;
    private int hintDirection;
    private byte bonusState;
    private short actionPoints;
    private byte ambientLight;
    private byte gameOver;
    private byte bonusState2;
    
    private boolean applyUnitEffect(int unit) {
        boolean applied = false;
        byte unitId = this.elementTypes[unit];
        new Short((short) unit);
        
        switch(unitId) {
            case 0:
            case 1:
                if (this.busyState == 0) {
                    // Unit types 0 and 1 refill weapons 1 and 2.
                    int weapon = unitId - 0 + 1;
                    short refill = this.damageTable[weapon][2];
                    // Refill only while clip plus reserve is below clip size plus reserve cap. A
                    // full clip's worth is added, the overflow moves into reserve, and reserve is
                    // capped. Example: size 10, cap 30, clip 4, reserve 20 gives clip 10, reserve
                    // 24.
                    if (this.damageTable[weapon][1] + this.damageTable[weapon][4] < this.damageTable[weapon][2] + this.damageTable[weapon][3]) {
                        damageTable[weapon][1] += refill;
                        if (this.damageTable[weapon][1] > this.damageTable[weapon][2]) {
                            damageTable[weapon][4] += (byte) (this.damageTable[weapon][1] - this.damageTable[weapon][2]);
                            damageTable[weapon][1] = this.damageTable[weapon][2];
                        }
                        if (this.damageTable[weapon][4] > this.damageTable[weapon][3]) {
                            damageTable[weapon][4] = this.damageTable[weapon][3];
                        }
                        // coinCount mirrors clip plus reserve of the held weapon, so it is
                        // recomputed only when the refilled weapon is the one in hand.
                        if (this.animState == weapon) {
                            this.coinCount = (short) (this.damageTable[this.animState][1] + this.damageTable[this.animState][4]);
                        }
                        applied = true;
                    }
                }
                break;

           
            case 2:
                // Adds 50 but never goes past 100, and nothing applies at 100. Example: 70 becomes
                // 100.
                if (this.bonusTimer2 < 100) {
                    this.bonusTimer2 += 50;
                    if (this.bonusTimer2 > 100) {
                        this.bonusTimer2 = 100;
                    }
                    applied = true;
                }
                break;
            
            case 3:
            case 4: {
                byte weapon = (byte) (unitId - 2);
                // Types 3 and 4 unlock weapons 1 and 2 only while still -1. If the held weapon is
                // lower, busyState 2 and bonusCount record the new weapon.
                if (this.levelValid[weapon] == -1 && this.busyState == 0) {
                    if (this.animState < weapon) {
                        busyState = 2;
                        bonusCount = weapon;
                    }
                    levelValid[weapon] = 1;
                    applied = true;
                }
                // apply the matching refill type too, restoring the original type if that did nothing
                elementTypes[unit] = (byte) (0 + (unitId - 3));
                if(!applyUnitEffect(unit)) {
                    elementTypes[unit] = unitId;
                }
                break;
            }
            
            case 5: {
                byte weapon = (byte) (unitId - 2);
                if (this.busyState == 0) {
                    if (this.levelValid[weapon] == -1) {
                        if (this.animState < weapon) {
                            busyState = 2;
                            bonusCount = weapon;
                        }
                        levelValid[weapon] = 1;
                        applied = true;
                    }
                    // Type 5 both unlocks and refills weapon 3. Both steps sit under the single
                    // busyState check above, so the refill still runs after the unlock sets
                    // busyState to 2.
                    short refill = this.damageTable[weapon][2];
                    if (this.damageTable[weapon][1] + this.damageTable[weapon][4] < this.damageTable[weapon][2] + this.damageTable[weapon][3]) {
                        damageTable[weapon][1] += refill;
                        if (this.damageTable[weapon][1] > this.damageTable[weapon][2]) {
                            damageTable[weapon][4] += (byte) (this.damageTable[weapon][1] - this.damageTable[weapon][2]);
                            damageTable[weapon][1] = this.damageTable[weapon][2];
                        }
                        if (this.damageTable[weapon][4] > this.damageTable[weapon][3]) {
                            damageTable[weapon][4] = this.damageTable[weapon][3];
                        }
                        if (this.animState == weapon) {
                            this.coinCount = (short) (this.damageTable[this.animState][1] + this.damageTable[this.animState][4]);
                        }
                        applied = true;
                    }
                }
                break;
            }
            
            case 16:
                // With bonusState -1 the points go to elapsedMillis. Otherwise they push
                // battleTimer later, and while bonusState is 0 battleTimer may not run ahead of
                // the current time.
                if (this.bonusState == -1) {
                    this.elapsedMillis += this.actionPoints;
                    this.hintDirection += this.actionPoints;
                } else {
                    this.battleTimer += (long) this.actionPoints;
                    this.hintDirection += this.actionPoints;
                    if (this.bonusState == 0 && this.battleTimer > System.currentTimeMillis()) {
                        this.battleTimer = System.currentTimeMillis();
                    }
                }
                applied = true;
            break;
            case 17:
                switch(this.comboCount) {
                   case 2:
                       // Pairs with the -30 panel action for comboCount 2. Each side sets
                       // hintDirection (2 here, 1 there) if the other has not happened yet, so the
                       // cell 81 change fires once both have occurred, in either order.
                       if(hintDirection == 1) {
                    	   cellTypes[81] = -3;
                    	   flags[cellTileIndex[49]] = 5;
                    	   hintDirection = 0;
                       } else {
                    	   hintDirection = 2;
                       }
                   break;
                   case 8:
                	   flags[cellTileIndex[477]] = 1;
                   break;
                }
               // No break follows, so control runs into default, which only breaks.
               applied = true;
            
            default:
                break;
        }
        
        // A unit is consumed only when it applied, is not already -1, and its cell is -3. A cell
        // with a cellUnitMap entry becomes -15 and takes the stored tile index. The entry is
        // removed, so this happens once per cell.
        if (applied && this.elementTypes[unit] != -1 && this.cellTypes[this.carXs[unit]] == -3) {
            ++this.bonusTimer;
            ++this.actionCount;
            this.elementTypes[unit] = -1;
            Short cellKey = new Short(this.carXs[unit]);
            if (this.cellUnitMap.containsKey(cellKey)) {
                this.cellTypes[this.carXs[unit]] = -15;
                this.cellTileIndex[this.carXs[unit]] = (Short) this.cellUnitMap.remove(cellKey);
                this.animFrames[this.cellTileIndex[this.carXs[unit]]] = 1;
                this.entityStates[this.cellTileIndex[this.carXs[unit]]] = 2;
                this.effectTimers[this.cellTileIndex[this.carXs[unit]]] = 120;
            } else {
                this.cellTypes[this.carXs[unit]] = -1;
            }
        }
        
        return applied;
    }
    
    private void updateUnitTimer(long now, int index) {
        boolean resetTimer = false;
        // enemyStats[index][3] is the wait after doorMask in tenths of a second (5 → 500 ms).
        // doorMask moves only when the cycle restarts or the type-1 tile changes, so once the wait
        // has passed every call advances the counters.
        if (this.doorMask[index] + (long) (this.enemyStats[index][3] * 100) < now) {
            // For types 0 and 2, after more than 10 ticks doorTimer goes to 1 and an effect spawns
            // in the first free activeEffects slot (none if all 120 are taken). It then climbs by
            // one per call to 3, and 3 restarts the cycle. A doorTimer above 3 is parked in [8]
            // and replaced by 0.
            if (this.elementTypes[this.channelMap[index]] == 0 || this.elementTypes[this.channelMap[index]] == 2) {
                enemyStats[index][9]++;
                if (doorTimer[index] > 3) {
                    enemyStats[index][8] = (short)doorTimer[index];
                    doorTimer[index] = 0;
                } else if (doorTimer[index] == 0) { 
                    if (enemyStats[index][9] > 10) {
                        doorTimer[index] = 1;
                        for (byte slot = 0; slot < 120; slot++)
                            if (activeEffects[slot] == null) {
                                initEntry((short)slot, positions[0][channelMap[index]], positions[1][channelMap[index]], cameraX, cameraY, index, (byte)0, 0);
                                break;
                            }
                    } 
                } else if (doorTimer[index] < 3 && enemyStats[index][9] >= 11) {
                    doorTimer[index] = (byte)(doorTimer[index] + 1);
                    if (doorTimer[index] > 3)
                        doorTimer[index] = 3; 
                } else if (doorTimer[index] == 3) {
                		resetTimer = true; 
                }
                
            } else if (this.elementTypes[this.channelMap[index]] == 1) {
                // Type 1 acts only while enemyStats[index][7] matches currentTile. Otherwise it
                // restores the parked doorTimer from [8], sets [8] and [7] to -1 and restarts the
                // wait.
                if (this.enemyStats[index][7] != this.currentTile) {
                    doorTimer[index] = (byte)enemyStats[index][8]; enemyStats[index][8] = -1;
               
                    if (this.enemyStats[index][13] == 1)
                    	enemyStats[index][13] = -1; 
           
                    doorMask[index] = now; enemyStats[index][9] = 0; enemyStats[index][7] = -1;
                } else {
                    this.enemyStats[index][9]++;
                    // Tick sequence: count 3 sets doorTimer 1; count 4 deals damage (skipped when
                    // bonusState2 is 0 or more) and sets 2; count 5 drops back to 1; count 6
                    // restarts the cycle.
                    if (this.doorTimer[index] == 0) {
                        if (this.enemyStats[index][9] == 3)
                        	doorTimer[index] = 1; 
                    } else if (this.doorTimer[index] == 1) {
                        if (this.enemyStats[index][9] == 4) {
                            if (this.bonusState2 <= -1)
                                takeDamage(this.enemyStats[index][1]);
                            doorTimer[index] = (byte)(doorTimer[index] + 1);
                        } else {
                            resetTimer = true; 
                        }
                    } else if (this.doorTimer[index] == 2) {
                   		doorTimer[index] = 1;
                    }
                }
            } else if (this.elementTypes[this.channelMap[index]] == 3) {
                // Type 3 parks any doorTimer above 1 and spawns after 10 ticks like types 0 and 2.
                // It then holds doorTimer 1 until the count passes 15.
                this.enemyStats[index][9]++;
                if (doorTimer[index] > 1) {
                    enemyStats[index][8] = (short)doorTimer[index];
                    doorTimer[index] = 0;
                } else if (this.doorTimer[index] == 0) {
                    if (this.enemyStats[index][9] > 10) {
                        doorTimer[index] = 1;
                        for (byte slot = 0; slot < 120; slot++)
                            if (activeEffects[slot] == null) {
                            	initEntry((short)slot, positions[0][channelMap[index]], positions[1][channelMap[index]], cameraX, cameraY, index, (byte)0, 0);
                            	break;
                            } 
                    } 
                } else if (this.enemyStats[index][9] > 15) {
                	resetTimer = true;
                } 
            }
        } 
        
        if (resetTimer) {
        	doorMask[index] = now; enemyStats[index][9] = 0;
            // This reduces to [13] being 1 with [11] in 64..96. In that case doorTimer restarts
            // from 0 and the parked [8] is kept. Otherwise the parked value is restored and a [13]
            // of 1 becomes -1.
            if (enemyStats[index][13] == 1 && (enemyStats[index][13] != 1 || enemyStats[index][11] >= 64 && enemyStats[index][11] <= 96)) {
            	doorTimer[index] = 0;
            } else {
                doorTimer[index] = (byte)enemyStats[index][8]; enemyStats[index][8] = -1;
                if (enemyStats[index][13] == 1)
                    enemyStats[index][13] = -1; 
            } 
        } 
    }
    
    private void finishTurn() {
        for (int i = 0; i < enemyCount; ++i) {
            enemyStats[i][15] = 1;
        }
        switch(comboCount) {
            case 5:
                // comboCount 5 also marks every type-13 element as hit. ambientLight -1 satisfies
                // the comboCount 5 condition in the panel's default action.
                for (int i = 0; i < elementCount; ++i) {
                    if (elementTypes[i] == 13) {
                        bounds[i][2] = 1;
                    }
                }
                animRow = 8;
                resetGrid();
                ambientLight = -1;
                break;
            default:
                break;
        }
        
    }
    
    private void applyAreaDamage( ) {
        int centerX = this.screenWidth >> 1;
        boolean inRange = false;
        
        // Any exception from a lookup ends the pass; it is printed and not rethrown.
        try { 
            // The sprite list ends at its first negative entry or at the array end.
            for (int n = 0; n < this.activeSpriteIds.length && this.activeSpriteIds[n] >= 0; n++) {
                short tileIndex = this.cellTileIndex[this.carXs[this.activeSpriteIds[n]]];
                if (tileIndex > -1) {
                    int left = this.bounds[this.activeSpriteIds[n]][0] - (this.bounds[this.activeSpriteIds[n]][1] >> 1);
                    // Depth must be at most weapon field 6 times 8, so a range of 5 allows depth
                    // 40.
                    if (this.depthTable[this.activeSpriteIds[n]] <= this.damageTable[this.animState][6] << 3) {
                        // doorTimer is indexed by the enemy's tile index here, so an enemy can be
                        // hit only while its doorTimer is below 20.
                        if (this.cellTypes[this.carXs[this.activeSpriteIds[n]]] == -20 && this.doorTimer[this.cellTileIndex[this.carXs[this.activeSpriteIds[n]]]] < 20) {
                            inRange = true;
                        } else if (this.cellTypes[this.carXs[this.activeSpriteIds[n]]] == -30) {
                            inRange = true;
                        } else if (this.comboCount == 5 && this.cellTypes[this.carXs[this.activeSpriteIds[n]]] == -3 && this.elementTypes[this.activeSpriteIds[n]] == 13) {
                            inRange = true;
                        } 
                    } 
                    // The sprite's span, widened by weapon field 5 on each side, must straddle the
                    // screen's horizontal centre. Example: centre 50 and width 20 give left 40, so
                    // with widening 3 a hit needs 37 < centerX < 63.
                    if (inRange && left - this.damageTable[this.animState][5] < centerX && left + this.bounds[this.activeSpriteIds[n]][1] + this.damageTable[this.animState][5] > centerX) {
                        switch(this.cellTypes[this.carXs[this.activeSpriteIds[n]]]) {
                            case -30:
                                // carPalette row: [0] hit points, [1] set on each hit, [2] set to
                                // 1 once [0] drops to 0 or below. After that, hits do nothing.
                                if (this.carPalette[tileIndex][2] == 0) {
                                    this.carPalette[tileIndex][0] -= this.damageTable[this.animState][0];
                                    this.carPalette[tileIndex][1] = 1;
                                    if (this.carPalette[tileIndex][0] <= 0) {
                                        this.carPalette[tileIndex][2] = 1;
                                        break;
                                    } 
                                } 
                                // Returning here ends the pass just as a break would, and a target
                                // already at [2] 1 absorbs the shot.
                                return; 
                            case -20:
                                this.enemyStats[tileIndex][0] -= this.damageTable[this.animState][0];
                                // A survivor gets [6] set. An enemy at 0 or below gets [15], the
                                // same flag finishTurn sets for every enemy.
                                if (this.enemyStats[tileIndex][0] > 0) {
                                    this.enemyStats[tileIndex][6] = 1;
                                    break;
                                } 
                                this.enemyStats[tileIndex][15] = 1;
                                break;
                            case -3:
                                bounds[activeSpriteIds[n]][2] = 1;
                            break;
                        } 
                        // Only the first sprite in list order that passes both checks is hit per
                        // call.
                        break;
                    } 
                    // inRange lives outside the loop, so it must be cleared before the next
                    // sprite.
                    inRange = false;
                } 
            } 
            
        } catch (Exception e) { e.printStackTrace(); }
        
    }
    
    private void startGameOver() {
        if(cooldown <= 0) {
    		// cooldown 14 makes repeat calls do nothing until it is back to 0 or below.
    		this.endingStage = 3; gameOver2 = true; this.difficulty2 = (byte)-1;
    		this.overlayColor = 0; cooldown = 14;
    	}
    }
    
    private void tickMovement(boolean hitCheck) {
    	// Weapon 0 spends no ammunition. Other weapons spend one round before any hit is resolved.
    	if(this.animState > 0) {
    		this.damageTable[this.animState][1]--; this.coinCount--;
    		if(this.damageTable[this.animState][1] == 0) {
    			// Reload takes the smaller of clip size and reserve: size 10 with reserve 4 gives
    			// clip 4, reserve 0. With an empty reserve the clip stays 0. Clip and coinCount
    			// drop together, so their sum match with coinCount is kept.
    			byte reload = this.damageTable[this.animState][2] <= this.damageTable[this.animState][4] ? this.damageTable[this.animState][2] : this.damageTable[this.animState][4];
                damageTable[this.animState][1] = reload;
                this.damageTable[this.animState][4] -= reload;
                
        	}
    	}
    	
    	if(hitCheck) applyAreaDamage();
    }
    
    private void handleCheatCode(int key) {
        // The first two keys must match cheatBuffer[0] and [1]. A match is consumed; a mismatch
        // resets and the key falls through to normal controls.
        if (this.cheatIndex < 2) {
                if (key == this.cheatBuffer[this.cheatIndex]) {
                        this.cheatIndex = (byte)(this.cheatIndex + 1);
                        return;
                }
                this.cheatIndex = 0;
        } else if ((this.cheatIndex == 2 && (key == 48 || key == 57)) || (this.cheatIndex == 3 && key >= 48 && key <= 57)) {
                this.cheatBuffer[this.cheatIndex] = (byte)key;
                this.cheatIndex = (byte)(this.cheatIndex + 1);
        } else if (this.cheatIndex == 4) {
                if (key == 42) {
                        // With that first digit, codes under 11 are 00–09, so currentPhase becomes
                        // -1 to 8.
                        int code = (this.cheatBuffer[2] - 48) * 10 + (this.cheatBuffer[3] - 48);
                        if (code < 11) {
                                this.currentPhase = (byte)(code - 1); getElapsedSeconds();
                                this.currentState = -9;
                                this.musicState = 1; this.brakeLevel = 7;
                                clearTimers();
                        } else {
                                switch(code) {
                                case 90:
                                case 94:
                                case 98:
                                        if (controlMode == 1 && this.busyState == 0) {
                                            // Subtraction binds before the shift, so 90 → 1, 94 →
                                            // 2, 98 → 3. The weapon is filled to clip size and
                                            // reserve cap.
                                            int weapon = (code - 90 >> 2) + 1;
                                            this.damageTable[weapon][1] = this.damageTable[weapon][2];
                                            this.damageTable[weapon][4] = this.damageTable[weapon][3];
                                            if (weapon == this.animState) {
                                                coinCount = (short)(this.damageTable[weapon][1] + this.damageTable[weapon][4]);
                                            }
                                        }
                                    break;
                                case 99:
                                	this.bonusTimer2 = 100;
                                break;
                                case 91:
                                	handleState(2);
                                break;
                                case 92:
                                	handleState(3);
                                break;
                                case 93:
                                	finishTurn();
                                break;
                                case 95:
                                case 96:
                                case 97:
                                        if (controlMode == 1) {
                                            // 95, 96, 97 unlock weapons 1, 2, 3.
                                            code -= 94;
                                            levelValid[code] = 1;
                                        }
                                    break;
                                }
                        }
                }
                // Any key after the second digit ends the sequence and is swallowed. Only '*' (42)
                // runs the code.
                this.cheatIndex = 0;
                this.cheatBuffer[2] = -1; this.cheatBuffer[3] = -1;
                return;
        } else {
        	// An invalid digit clears the buffer, and the key is then handled as a normal control.
        	this.cheatIndex = 0;
            this.cheatBuffer[2] = -1; this.cheatBuffer[3] = -1;
        }
        
        if(this.cheatIndex == 0) {
        	// FullCanvas key codes: -1 to -4 up, down, left, right; -5 centre soft key; -6, -7
        	// left and right soft keys; 48–57 are '0'–'9'.
        	if(this.controlMode == 0) {
        		switch(key) {
        			case -7:
        				this.gamePaused = true;
        		    	this.gameOver = 1; this.musicState = 1;
        		    	this.hintDirection = -this.hintDirection; 
        		    	this.dyingFlag = 2; this.effectValue = 64;
        			break;
                case 54:
                case -4:
                	// In this mode left/right arm colCounter and up/down arm frameSkip.
                	// keyReleased clears the same pairs.
                	this.carSpeedLevel = 1; this.colCounter = 30;
                break;
                case 52:
                case -3:
                	this.carSpeedLevel = -1; this.colCounter = 30;
                break;
                case 50:
                case -1:
                	this.difficulty = 1; this.frameSkip = 15;
                break;

                case 56:
                case -2:
                	this.difficulty = -1; this.frameSkip = 15;
                break;
                
                case -6:
                	this.currentState = -6; this.musicState = 1; this.brakeLevel = 7;
                    this.offsetY = 88;
                break;
        		}
        	} else {
        		switch(key) {
        		case -7:
        			if(this.animStage <= 0 && this.busyState == 0 && this.cooldown == 0) {
                    this.gamePaused = true; this.gameOver = 1;
                    this.musicState = 1; this.dyingFlag = 2;
                    this.effectValue = 36;
	        			if(bonusState == 1) {
		                    this.hintDirection = -this.hintDirection;
	        			} else {
	        		         this.bonusState = -1;
	        			}
        			}
        		break;
                case 52:
                case -3:
                	this.carSpeedLevel = -1;
                break;
                case 54:
                case -4:
                	this.carSpeedLevel = 1;
                break;
                case 50:
                case -1:
                	this.difficulty = 1;
                break;
                case 56:
                case -2:
                	this.difficulty = -1;
                break;
                case 49:
                    this.inputState = 1;
                break;
                case 51:
                    this.inputState = -1;
                break;
                case 55:
                	if(this.busyState == 0) {
                        this.busyState = 2;
                    }
                break;
                case -5:
                case 53:
                	if(this.busyState == 0) {
                	       long now = System.currentTimeMillis();
	                	   boolean canFire = true;
	                	   // A shot needs 800 ms since the last one and at least one round: a shot
	                	   // at 1000 allows the next after 1800.
	                	   if (this.startTime2 + 800L < now) {
		                       if (this.coinCount <= 0) {
		                           canFire = false;
		                       }
		                       if (canFire) {
		                           this.startTime2 = now;
		                           this.busyState = 1;
		                       }
                	   }
                   }
                break;
                case -6:
                	clearTimers();
                	this.inputState = 0; this.difficulty = 0;
                    this.carSpeedLevel = 0; currentState = -6;
                    musicState = 1; brakeLevel = 7; this.offsetY = 88;
                break;
                }
        		// In mode 1 the pairing is reversed: up/down and keys 1–3 arm colCounter,
        		// left/right arm frameSkip.
        		if ((key >= 49 && key <= 51) || key == 56 || key == -1 || key == -2) {
                    this.colCounter = 30;
        		} else if(key == 52 || key == 54 || key == -3 || key == -4) {
        			this.frameSkip = 15;
        		}
        	}
        }
    }


	private void handleMenuKey(int key) {
		boolean startFade = false;
    	boolean disableAnim = false;
    	if(this.fadeState == -3) {
    		if(key == -6 || key == -5 || key == 53) {
	        	if(this.comboCount == 11) {
	        		this.deleteSavedLevel();
	                this.highlightIndex = 1;
	                this.currentState = -14;
	                this.brakeLevel = 7; this.offsetY = 88;
	                musicState = 1;
	        	} else if(this.carState == 1) {
		            this.currentState = -9; 
		            this.brakeLevel = 7;
		            this.musicState = 1;
	        	} else {
	                this.currentState = -10; startFade = true;
	        	}
    		}
    	} else if(this.fadeState == -4) {
    		
    		switch(key) {
    		case -2:
    		case -1:
    		case 50:
    		case 56:
    			// Toggles between 0 and 1, assuming highlightIndex is one of them.
    			this.highlightIndex = (byte)(1 - this.highlightIndex);
    		break;
    		case -6:
    		case -5:
    		case 53:
        		this.currentState = -11;
                this.brakeLevel = 7; 
                this.musicState = 1;
        	break;
    		}
    	} else {
    		switch(key) {
		    case -6:
		    case -5:
		    case 53:
		    	// fadeState 2 or 3 overrides the highlighted entry.
		    	if(this.fadeState == 3 || this.fadeState == 2) {
	                this.currentState = -8;
	                this.brakeLevel = 7; 
	                this.musicState = 1;
	                break;
	            } 
                switch(this.highlightIndex) {
                case 0:
                case 1:
                	this.currentState = -7;
                	break;
                case 2:
                case 3:
	                this.currentState = -16;
	                break;
                case 4:
	                this.currentState = -13;
	                break;
                }
	            this.brakeLevel = 7; 
	        break;
            case -2:
            case 56:
                if(this.fadeState == -1) {
                	// Down wraps 4 → 0. Up adds 4 modulo 5, so 0 → 4 without going negative.
                	this.highlightIndex = (byte)((this.highlightIndex + 1) % 5);
                } else disableAnim = true;
            break;
            case -1:
            case 50:
            	if(this.fadeState == -1) {
	            	this.highlightIndex = (byte)((this.highlightIndex + 4) % 5);
            	} else disableAnim = true;
            break;
            default:
            	disableAnim = true;
            break;
    		}
    	}
    	
    	if(startFade) {
        	this.fadeLevel = 0; this.fadeDirection = 1;
        }
    	// Keys that changed nothing skip the repaint. serviceRepaints blocks until the paint is
    	// done.
    	if(!disableAnim) {
    		repaint();
    		serviceRepaints();
    	}
	}

    private void handlePanelKey(int key) {
    	if(animStage == 1) {
    		switch(key) {
	    	case -1:
	    	case 50:
	    		if(this.clearedRows > 0)
	    			this.clearedRows--;
	    	break;
	    	case -2:
	    	case 56:
	    		// Scrolling stops at the row count minus dyingFlag.
	    		if(clearedRows < animTable[animRow].length - dyingFlag)
	    			this.clearedRows++;
	    	break;
	    	case -6:
	    	case -5:
	    	case 53:
				switch(this.cellTypes[this.currentTile]) {
					case -30:
						switch(this.comboCount) {
							case 2:
							if(this.hintDirection > 1) {
								cellTypes[81] = -3;
								flags[cellTileIndex[49]] = 5;
								hintDirection = 0;
							} else this.hintDirection = 1;
								// This runs after either branch above.
								this.flags[cellTileIndex[507]] = 2;
							break;
							case 0:
								switch(elementTypes[enemyTypeIndex[cellTileIndex[this.currentTile]]]) {
			        			case 12:
			        				this.cellTypes[510] = -3;
			                		this.entityStates[cellTileIndex[507]] = 3;
			                    	this.flags[cellTileIndex[507]] = 4; this.hintDirection = 0;
			                    	// Advances [4] from 3 to 4 once; a repeat press finds 4 and
			                    	// leaves it.
			                    	if(this.carPalette[cellTileIndex[this.currentTile]][4] == 3) {
			                    		this.carPalette[cellTileIndex[this.currentTile]][4]++;
			                    	}
			        			break;
			        			case 11:
			        				this.flags[cellTileIndex[653]] = 2;
			        				this.difficulty2 = (byte)1; this.hintDirection = -1;
			        				if(this.carPalette[cellTileIndex[this.currentTile]][4] == 1) {
			                    		this.carPalette[cellTileIndex[this.currentTile]][4]++;
			                    	}
			        			break;
			        			}
		        			break;
						case 4:
							this.cellTypes[81] = -3;
	            			this.flags[cellTileIndex[49]] = 6;
						break;
						}
					break;
					default:
					if( (this.comboCount == 3 && this.bonusState2 < -1) ||
							(this.comboCount == 5 && this.ambientLight <= 0)) {
						this.bonusState = 1;
				        // battleTimer becomes a deadline hintDirection milliseconds from now.
				        this.battleTimer = System.currentTimeMillis() + (long)this.hintDirection;
				        this.cellTypes[819] = -3;
	                    this.flags[cellTileIndex[851]] = 6;
					}
					break;
				}
				// Closing the panel drops animTable[0]. Stage 4 writes into it, so it must be
				// rebuilt before that stage runs again.
				this.animStage = 3; this.animTable[0] = null;
	    	break;
    		}
    	} else if(this.animStage == 4) {
	    	synchronized(this) {
	            switch(key) {
	            case -6:
	            case -5:
	            case 53: {
	            	// show the rest of the text at once
	            	for(int row = this.cellRow; row < this.animTable[this.animRow].length; row++) {
	            		for(int col = this.cellColumn; col < this.animTable[this.animRow][row].length; col++) {
	            			this.animTable[0][row][col] = this.animTable[this.animRow][row][col];
	            		}
	            		this.cellColumn = 0;
	            	}
	            	this.cellColumn = 0; this.cellRow = 0;
	            	// With dyingFlag 4 or more this scrolls to the last four rows: 10 rows gives
	            	// 6.
	            	this.clearedRows = (byte)(this.dyingFlag < 4 ? 0 : this.animTable[this.animRow].length - 4);
	                this.animStage = 1;
		        }
		    	break;
	            }
	        }    		
    	}
    }
	
    
	public void keyPressed(int key) {
		// Keys are ignored while frameDelay is nonzero, while a state change is pending, and in
		// fadeState -2.
		if(this.frameDelay != 0 || this.currentState != -1) return;
		if (fadeState == -2) return;
		if(this.animFrame == 1) {
			if(this.animStage > 0) {
				handlePanelKey(key);
			} else if(this.gamePaused) {
			  if(this.gameOver == 2)
	                this.gameOver = -1;
			} else {
				// Cheat and movement keys apply only while bonusState2 is -1 or lower.
				if(this.bonusState2 <= -1)
					handleCheatCode(key);
			}
		} else if(this.animFrame == 0) {
	        handleMenuKey(key);
		}
	}

    
    public void keyRepeated(int key) {
    	if(this.animFrame == 1) {
            // Only the fire key repeats, and only when not busy; keyPressed still enforces the 800
            // ms gap.
            if(this.busyState == 0 && (key == 53 || key == -5))
            	keyPressed(key);
    	}
    }
     
    
    
    public void keyReleased(int key) {
        if(this.animFrame == 1) {
	        if(this.controlMode == 1) {
	            switch(key) {
	            case 52:
	            case 54:
	            case -3:
	            case -4:
                    this.carSpeedLevel = 0;
                break;
	            case -2:
	            case -1:
	            case 50:
	            case 56:
            		this.difficulty = 0; 
            		// colCounter survives while key 1 or 3 is still held, and line 807 does the
            		// reverse.
            		if(this.inputState == 0) this.colCounter = 0;
		        break;
	            case 49:
	            case 51:
            		this.inputState = 0; 
            		if(difficulty == 0) this.colCounter = 0;
		        break;
	            }
	            
	            if (key == 52 || key == 54 || key == -3 || key == -4) {
	            	this.frameSkip = 0;
	    		}
	        } else {
		        switch(key) {
		        case 54:
		        case -4:
		        case 52:
		        case -3:
		        	this.colCounter = 0;
		            this.carSpeedLevel = 0;
            		updateParticleDirs();
		        break;

		        case -2:
		        case -1:
		        case 50:
		        case 56:
		        	this.frameSkip = 0;
		        	this.difficulty = 0; updateParticleDirs();
		        break;
		        }
	        }
	    }
    }
    
    
    
    private void setCursorIndex(int cell) {
    	// Top-left of a 9×9 window centred on the cell, clamped inside the map. Example: width 20,
    	// cell 58 (column 18, row 2) gives column 11, row 0, cursorIndex 11. Maps under 9 in
    	// either direction give a negative start.
    	int column = cell % this.mapWidth - 4;
    	int row = cell / this.mapWidth - 4;
    	
    	if(column < 0) {
    		column = 0;
    	} else if(column + 9 > this.mapWidth) {
    		column = this.mapWidth - 9;
    	}
    	
    	if(row < 0) {
    		row = 0;
    	} else if(row + 9 > this.mapHeight) {
    		row = this.mapHeight - 9;
    	}
    	
    	this.cursorIndex = (short)(row * this.mapWidth + column);
    }
    
    
}

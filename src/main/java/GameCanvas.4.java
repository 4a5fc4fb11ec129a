import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameCanvas extends FullCanvas implements Runnable {
    private int startAngle = 0;
    private int tickCount = 0;
    private int stepCount = 0;
    private short moveTimer;
    private byte selectedLevel;
    private byte menuState;
    private byte highlightedLevel;
    private short targetValue;
    private short markerY;
    private short markerX;
    private long lastUpdateTime;
    private byte blinkState;
    private byte actionState;
    private short actionTimer;
    public int gameState;
    public short selectedIndex;
    private byte keyState;
    private byte lastKey;
    private byte comboState;
    private int scoreCount;
    private int bonusCount;
    public int mapWidth;
    public int mapHeight;
    public int[] cellTypes;
    public byte[][] damageTable;
    public byte[] levelValid;
    public byte[] flags;
    public byte[] effectTimers;
    public byte[] animFrames;
    public byte[] entityStates;
    public byte[] entityFlags;
    public byte activeCount;
    public byte[][] bgLayers;
    public byte[] elementTypes;
    public short[] carFlags;
    public short[] activeFlags;
    public short[][] carValues;
    public short[][] oppositeStates;
    private byte[] comparisonBuffer1;
    private byte[] comparisonBuffer2;
    public short[] cellTileIndex;
    public short[] randomStates;
    public short[] stepDirections;
    public byte enemyCount;
    public short[] fadeDirection;
    public short[][] enemyStats;
    public long[] doorMask;
    private byte[] doorTimer;
    private byte[][] resultTexts;
    private int frameRate;
    private short timerState;
    private long cycleTime;
    private int elapsedMillis;
    private byte menuMode;
    private byte screenMode;
    private byte gameMode = 0;
    private int missionIndex;
    private byte[] flashTiles;
    private byte[][] gridOffsets;
    private int bestTime;
    private int deadCount;
    private int escapedCount;
    private byte[][] extraTexts;
    private long totalTime;
    private byte angleStep;
    private byte warningState;
    private byte hintState;
    private byte messageIndex;
    private byte[] cellFlags;
    private RecordStore recordStore = null;
    private byte[] visitedCells;
    private byte progressFlag;
    private long lastEventTime;
    private byte speedLevel;
    private byte fireState;
    private byte modeOption;
    private byte[][] playerStats;
    private short[] enemyTypeIndex;
    private byte idleCounter;
    private int timeLimit;
    private byte targetIndex;
    private byte ambientLight;
    private byte viewState;
    private byte weaponState;
    private byte exitState;
    private byte pendingAction;

    private void disposeEnemyLists() {
        // The counts are zeroed together with the arrays, so loops bounded by them do not reach
        // the released arrays.
        this.activeCount = 0;
        this.enemyCount = 0;
        this.idleCounter = 0;
        this.ambientLight = 0;
        this.cellTileIndex = null;
        this.cellTypes = null;
        this.cellFlags = null;
        this.comparisonBuffer2 = null;
        this.comparisonBuffer1 = null;
        this.effectTimers = null;
        this.animFrames = null;
        this.entityStates = null;
        this.entityFlags = null;
        this.flags = null;
        this.elementTypes = null;
        this.carFlags = null;
        this.activeFlags = null;
        this.carValues = (short[][])null;
        this.oppositeStates = (short[][])null;
        this.enemyStats = (short[][])null;
        this.fadeDirection = null;
        this.doorMask = null;
        this.doorTimer = null;
        this.gridOffsets = (byte[][])null;
        this.flashTiles = null;
        this.randomStates = null;
        this.stepDirections = null;
    }

    public void reset() {
        this.tickCount = 0;
        this.stepCount = 0;
        this.lastKey = 0;
        this.keyState = 0;
        this.comboState = 0;
        this.actionTimer = 0;
        this.scoreCount = 0;
        this.bonusCount = 0;
        this.moveTimer = 0;
        this.elapsedMillis = 0;
        this.selectedIndex = -1;
        this.actionState = 0;
        this.fireState = 0;
        this.targetIndex = -1;
        this.timeLimit = -1;
        // This sets the start point for timing this round.
        this.cycleTime = System.currentTimeMillis();
        this.markerX = 0;
        this.markerY = 0;
        this.blinkState = 0;
        this.menuState = 0;
        this.warningState = 0;
        this.hintState = 0;
        this.messageIndex = -1;
        this.speedLevel = 1;
        this.lastEventTime = 0L;
        this.pendingAction = -1;
        // In mission 1 the angle counts down from 0. In every other mission it counts up from 90.
        if (this.missionIndex == 1) {
            this.angleStep = -1;
            this.startAngle = 0;
        } else {
            this.startAngle = 90;
            this.angleStep = 1;
        }
    }

    private int updateTime() {
        long elapsed = 0L;
        switch(this.gameMode) {
            // timed modes report the time left rather than the time spent
            case 1:
            case 3:
            case 5:
            case 11:
                // Time left is timeLimit minus time spent. This is added to totalTime the same way
                // as time spent in the other modes.
                elapsed = this.timeLimit - this.elapsedMillis;
                break;
            default:
                elapsed = this.elapsedMillis;
        }

        this.totalTime += elapsed;
        // Integer division truncates, so 1999 ms gives 1 second.
        int seconds = (int)(elapsed / 1000L);
        return seconds;
    }

    private void createTimeTexts() {
        this.resultTexts = new byte[7][];
        this.resultTexts[0] = new byte[]{2, 16, 5, 12, 30, 43, 8, 3, 16, 26, 42, 43, 31, 42, 31, 31, 42, 31, 31};
        this.resultTexts[1] = new byte[]{19, 16, 14, 2, 5, 13, 27, 43, 15, 16, 14, 9, 4, 5, 13};
        this.resultTexts[2] = new byte[]{15, 16, 14, 18, 8, 2, 13, 8, 10, 8};
        this.resultTexts[3] = new byte[]{28, 11, 5, 12, 5, 13, 18, 26};
        this.resultTexts[4] = new byte[]{14, 25, 10, 8};
        this.resultTexts[5] = new byte[]{19, 16, 14, 2, 5, 13, 27};
        this.resultTexts[6] = new byte[]{12, 8, 17, 17, 8, 30, 43, 15, 16, 14, 2, 0, 11, 5, 13, 0};
        int seconds = this.updateTime();
        // updateTime has already added this round's time to totalTime, so mode 11 shows the
        // running total including this round. Swapping these two steps would drop the current
        // round.
        if(this.gameMode == 11) {
            seconds = (int)(this.totalTime / 1000L);
        }

        // writes h:mm:ss into the first line as font glyph indices (digit 0 is glyph 31)
        int part = 0;
        int unit = 3600;
        // Hours get one digit at index 12, and index 13 is skipped. Minutes go to 14 and 15, index
        // 16 is skipped, and seconds go to 17 and 18. For 3725 s that is 1, 02 and 05. Only the
        // ones digit of the hours is written.
        for(int pos = 0; part < 3; part++) {
            if(part == 0) {
                this.resultTexts[0][12 + pos] = (byte)(31 + seconds / unit % 10);
                pos += 2;
            } else {
                this.resultTexts[0][12 + pos] = (byte)(31 + seconds / unit / 10);
                this.resultTexts[0][13 + pos] = (byte)(31 + seconds / unit % 10);
                pos += 3;
            }

            seconds %= unit;
            unit /= 60;
        }

    }

    private void disposeTime() {
        this.resultTexts = (byte[][])null;
        // extraTexts is released only in mode 11. In other modes it is kept.
        if(this.gameMode == 11) {
            this.extraTexts = (byte[][])null;
        }

    }

    private void disposeTileLists() {
        this.damageTable = (byte[][])null;
        this.levelValid = null;
        this.selectedLevel = -1;
        this.highlightedLevel = -1;
    }

    // copies a block of rows; rowCount == -1 fills the whole destination
    private void copy2Arrays(byte[] source,byte[] dest,int srcOffset,int rowLength,int rowCount,int destStride,int srcStride) {
        int column = 0;
        int srcRowStart = 0;
        int destRowStart = 0;
        if(rowCount == -1) {
            // The loop below counts elements, not rows, so rowCount becomes rows times rowLength.
            // With -1 the row count comes from the destination: dest.length 20, destStride 5,
            // rowLength 3 gives 4 rows, so 12 elements.
            rowCount = dest.length / destStride * rowLength;
        } else {
            rowCount *= rowLength;
        }

        for(int n = 0; n < rowCount; ++n) {
            dest[column + destRowStart] = source[srcOffset + column + srcRowStart];
            if(++column == rowLength) {
                column = 0;
                srcRowStart += srcStride;
                destRowStart += destStride;
            }
        }
    }

    /**
     * Same as copy2Arrays but for shorts. rowCount == -1 fills the whole destination.
     */
    private void copy2ShortArrays(short[] source,short[] dest,int srcOffset,int rowLength,int rowCount,int destStride,int srcStride) {
        int column = 0;
        int srcRowStart = 0;
        int destRowStart = 0;
        if(rowCount == -1) {
            rowCount = dest.length / destStride * rowLength;
        } else {
            rowCount *= rowLength;
        }

        for(int n = 0; n < rowCount; ++n) {
            dest[column + destRowStart] = source[srcOffset + column + srcRowStart];
            if(++column == rowLength) {
                column = 0;
                srcRowStart += srcStride;
                destRowStart += destStride;
            }
        }
    }

    private void initPlayers() {
        // One row per idleCounter, so enemyTypeIndex must hold at least idleCounter entries in the
        // default case.
        this.playerStats = new byte[this.idleCounter][6];

        for(int index = 0; index < this.idleCounter; ++index) {
            this.playerStats[index][0] = 50;
            switch(this.gameMode) {
                case 2:
                    this.playerStats[index][4] = 5;
                    break;
                case 4:
                    this.playerStats[index][4] = 7;
                    break;
                case 6:
                    this.playerStats[index][4] = 9;
                    break;
                case 7:
                    this.playerStats[index][4] = 10;
                    this.playerStats[index][5] = 1;
                    break;
                default:
                    if(this.elementTypes[this.enemyTypeIndex[index]] == 11) {
                        this.playerStats[index][4] = 1;
                    } else {
                        this.playerStats[index][4] = 3;
                    }
            }
        }

    }

    private void initAI() {
        this.enemyStats = new short[this.enemyCount][];

        for(int index = 0; index < this.enemyCount; ++index) {
            int statCount = 16;
            // Type 3 gets a seventeenth slot. Slot 16 holds a copy of its starting value in slot
            // 0, which is 2300.
            if(this.elementTypes[this.fadeDirection[index]] == 3) {
                ++statCount;
            }

            this.enemyStats[index] = new short[statCount];
            // A type other than 0 to 3 leaves these slots at zero. Only the -1 slots below are
            // still set for it.
            switch(this.elementTypes[this.fadeDirection[index]]) {
                case 0:
                    this.enemyStats[index][0] = 50;
                    this.enemyStats[index][1] = 15;
                    this.enemyStats[index][2] = 20;
                    this.enemyStats[index][3] = 40;
                    this.enemyStats[index][14] = 30;
                    break;
                case 1:
                    this.enemyStats[index][0] = 40;
                    this.enemyStats[index][1] = 10;
                    this.enemyStats[index][2] = 30;
                    this.enemyStats[index][3] = 10;
                    this.enemyStats[index][14] = 25;
                    break;
                case 2:
                    this.enemyStats[index][0] = 100;
                    this.enemyStats[index][1] = 30;
                    this.enemyStats[index][2] = 25;
                    this.enemyStats[index][3] = 50;
                    this.enemyStats[index][14] = 60;
                    break;
                case 3:
                    this.enemyStats[index][0] = 2300;
                    this.enemyStats[index][1] = 35;
                    this.enemyStats[index][2] = 25;
                    this.enemyStats[index][3] = 50;
                    this.enemyStats[index][14] = 100;
                    this.enemyStats[index][16] = this.enemyStats[index][0];
            }

            // The current second modulo 4 gives a starting value from 0 to 3.
            this.enemyStats[index][4] = (short)((byte)((int)(System.currentTimeMillis() / 1000L % 4L)));
            this.enemyStats[index][5] = -1;
            this.enemyStats[index][6] = -1;
            this.enemyStats[index][7] = -1;
            this.enemyStats[index][8] = -1;
            this.enemyStats[index][15] = -1;
            // This reads the region labels, so fillCellRegions must have run before initAI.
            this.enemyStats[index][12] = (short)this.cellFlags[this.cellIndex(this.carValues[0][this.fadeDirection[index]],this.carValues[1][this.fadeDirection[index]])];
        }

        // These are the four sign combinations of ±90.
        this.gridOffsets = new byte[4][2];
        this.gridOffsets[0][0] = 90;
        this.gridOffsets[0][1] = 90;
        this.gridOffsets[1][0] = 90;
        this.gridOffsets[1][1] = -90;
        this.gridOffsets[2][0] = -90;
        this.gridOffsets[2][1] = -90;
        this.gridOffsets[3][0] = -90;
        this.gridOffsets[3][1] = 90;
    }

    // gives the label to the cell and to every unlabelled (-2) cell connected to it, diagonals included
    private void floodFillCells(byte[] cells,int index,byte label) {
        int firstColumn = index % this.mapWidth - 1;
        int lastColumn = firstColumn + 3;
        int firstRow = index / this.mapWidth - 1;
        int lastRow = firstRow + 3;
        // The label is set before the neighbours are scanned, so the recursion never comes back to
        // this cell. Recursion depth grows with the size of the region.
        cells[index] = label;

        for(int row = firstRow; row < lastRow; ++row) {
            for(int column = firstColumn; column < lastColumn; ++column) {
                int neighbour = row * this.mapWidth + column;
                // The column bounds test is needed because row * mapWidth + column would otherwise
                // wrap onto the neighbouring row at the map edge. The label must never be -2, or a
                // cell could be entered again.
                if(row >= 0 && column >= 0 && column < this.mapWidth && row < this.mapHeight && neighbour != index && cells[neighbour] == -2) {
                    this.floodFillCells(cells,neighbour,label);
                }
            }
        }

    }

    private void revealCells(int index) {
        int firstColumn = index % this.mapWidth - 1;
        int lastColumn = firstColumn + 3;
        int firstRow = index / this.mapWidth - 1;
        int lastRow = firstRow + 3;
        if(this.cellTypes[index] == -15) {
            this.visitedCells[index] = -15;
        } else {
            this.visitedCells[index] = -1;
        }

        for(int row = firstRow; row < lastRow; ++row) {
            for(int column = firstColumn; column < lastColumn; ++column) {
                int neighbour = row * this.mapWidth + column;
                // A value of 0 means not yet visited. Cells with a negative type keep spreading
                // the reveal, type -15 included. Cells with a non-negative type are marked -2 and
                // stop the spread there.
                if(row >= 0 && column >= 0 && column < this.mapWidth && row < this.mapHeight && neighbour != index && this.visitedCells[neighbour] == 0) {
                    if(this.cellTypes[neighbour] < 0) {
                        this.revealCells(neighbour);
                    } else {
                        this.visitedCells[neighbour] = -2;
                    }
                }
            }
        }

    }

    // numbers the connected regions of open cells; blocked cells and type -15 get -1
    private void fillCellRegions() {
        byte region = 0;

        for(int index = 0; index < this.cellFlags.length; ++index) {
            if(this.cellTypes[index] >= 0 || this.cellTypes[index] == -15) {
                this.cellFlags[index] = -1;
                continue;
            }

            this.cellFlags[index] = -2;
        }

        // This pass may only start after every cell has been marked above, because the flood fill
        // follows -2 cells only. Labels count up from 0 in scan order.
        for(int index = 0; index < this.cellFlags.length; ++index) {
            if(this.cellFlags[index] == -2) {
                this.floodFillCells(this.cellFlags,index,region);
                ++region;
            }
        }

    }

    private boolean openRms() throws RecordStoreException {
        boolean hasRecords = false;

        try {
            // With createIfNecessary true a missing store is created. The result is true only when
            // a record already exists. The store stays open, and the caller has to close it.
            this.recordStore = RecordStore.openRecordStore("titaniumLevelInfo", true);
            if(this.recordStore.getNumRecords() > 0) {
                hasRecords = true;
            }
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        }

        return hasRecords;
    }

    private void closeRms() throws RecordStoreException {
        try {
            this.recordStore.closeRecordStore();
            System.gc();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }

    }

    private void deleteRms() {
        boolean hasRecords = false;

        try {
            hasRecords = this.openRms();
            // The store has to be closed first, because deleteRecordStore fails on a store that is
            // still open. An empty store is left in place.
            this.closeRms();
            if(hasRecords) {
                RecordStore.deleteRecordStore("titaniumLevelInfo");
                this.recordStore = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean loadRms() {
        boolean hasRecords = false;

        try {
            hasRecords = this.openRms();
            if(hasRecords) {
                // This reads record ID 1, the first one saveRms adds. The read order and the field
                // widths must match saveRms exactly. That is 31 bytes: 1+8+2+2+2+1+2+1, plus 3 for
                // each of the 4 levels.
                byte[] record = this.recordStore.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(byteStream);
                this.gameMode = dataStream.readByte();
                this.totalTime = dataStream.readLong();
                // A short is read back sign-extended, so only -32768 to 32767 survive a save and
                // load.
                this.bestTime = dataStream.readShort();
                this.escapedCount = dataStream.readShort();
                this.deadCount = dataStream.readShort();
                this.selectedLevel = dataStream.readByte();
                this.timerState = dataStream.readShort();
                this.progressFlag = dataStream.readByte();

                for(int level = 0; level < 4; ++level) {
                    // levelValid needs at least 4 entries and each damageTable row needs at least
                    // 5, so this must not run after disposeTileLists.
                    this.levelValid[level] = dataStream.readByte();
                    this.damageTable[level][1] = dataStream.readByte();
                    this.damageTable[level][4] = dataStream.readByte();
                }

                dataStream.close();
                byteStream.close();
                dataStream = null;
                byteStream = null;
            }

            this.closeRms();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasRecords;
    }

    private void saveRms() {
        try {
            this.openRms();
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeByte(this.gameMode);
            dataStream.writeLong(this.totalTime);
            dataStream.writeShort(this.bestTime);
            dataStream.writeShort(this.escapedCount);
            dataStream.writeShort(this.deadCount);
            dataStream.writeByte(this.selectedLevel);
            dataStream.writeShort(this.timerState);
            dataStream.writeByte(this.progressFlag);

            for(int level = 0; level < 4; ++level) {
                dataStream.writeByte(this.levelValid[level]);
                dataStream.writeByte(this.damageTable[level][1]);
                dataStream.writeByte(this.damageTable[level][4]);
            }

            dataStream.flush();
            byte[] data = byteStream.toByteArray();
            // The store holds a single record. It is added on the first save and overwritten as ID
            // 1 after that.
            if(this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(data,0,data.length);
            } else {
                this.recordStore.setRecord(1,data,0,data.length);
            }

            dataStream.close();
            byteStream.close();
            dataStream = null;
            byteStream = null;
            this.closeRms();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

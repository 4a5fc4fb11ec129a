import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Hashtable;

public class GameCanvas extends FullCanvas implements Runnable {
  public int offsetY;
  
  private int heading = 0;
  
  private int screenWidth;
  
  private int screenHeight;
  
  private int posX = 0;
  
  private int posY = 0;
  
  /**
   * Per-tile animation frame counts. Each is 0 to 15 because it is unpacked from a 4-bit nibble.
   */
  private byte[] tileAnimFrames;
  
  private byte animState;
  
  private byte phase;
  
  private short coinCount;
  
  private short segmentSize;
  
  private short bonusCount;
  
  private long startTime;
  
  private int columnCount;
  
  private byte busyState;
  
  private byte carState;
  
  public DirectGraphics directGraphics;
  
  private short currentTile;
  
  public int cameraX;
  
  public int cameraY;
  
  public short cameraAngle;
  
  private byte difficulty;
  
  private byte keyFlags;
  
  private byte inputState;
  
  private boolean flipScreen = false;
  
  public int mapWidth;
  
  public int mapHeight;
  
  public byte spriteCount;
  
  /**
   * One entry per map cell, row-major. -1 is open, 0 is border, a negative value is a negated item
   * type, and a non-negative value is a packed type 2 record.
   */
  public int[] cellTypes;
  
  public short[] backgroundPixels;
  
  public short[][] mapGrid;
  
  public byte[][][] imageData;
  
  public byte exitIndex;
  
  public byte[][] damageTable;
  
  public byte[] levelValid;
  
  public short[] arcTable;
  
  public short[] amplitudes;
  
  public byte[] flags;
  
  public byte[] effectTimers;
  
  public byte[] animFrames;
  
  public byte[] entityStates;
  
  public byte[] entityFlags;
  
  public byte activeCount;
  
  public byte[][] mapRows;
  
  public byte[] elementTypes;
  
  public short[] carXs;
  
  public short[] activeSpriteIds;
  
  public short[][] positions;
  
  public short[][] bounds;
  
  public short[] cellTileIndex;
  
  public short[] depthTable;
  
  public short[] heights;
  
  public byte[][] defaultImages;
  
  private byte spinPhase;
  
  public byte enemyCount;
  
  public short[] channelMap;
  
  public long[] doorMask;
  
  private byte[] doorTimer;
  
  private int[][] cellStates;
  
  private int animFrame;
  
  private int selectedIndex = -1;
  
  private short hintY;
  
  private int elapsedMillis;
  
  private byte updateCameraRate;
  
  private byte fadeState;
  
  private byte currentState = -1;
  
  private byte brakeLevel;
  
  private byte comboCount = 0;
  
  private byte currentPhase = 11;
  
  private int overlayColor;
  
  private byte timer;
  
  private int controlMode;
  
  /**
   * Sorted merge of the level's wall image list with the four defaults 21 to 24, with no repeats.
   */
  private byte[] gridCache;
  
  private int coinCount2;
  
  private int bonusTimer;
  
  private int currentA;
  
  private boolean fastMode;
  
  private Hashtable cellUnitMap;
  
  private byte[][] enemyRoutes;
  
  private byte musicState;
  
  private byte[][][] frameSizes;
  
  private byte turnDir;
  
  private byte animTick;
  
  private byte cameraMode;
  
  private byte[] cellFlags;
  
  private byte[] cellFlags2;
  
  private byte hintScaleX;
  
  private byte hintScaleY;
  
  private short[] enemyTypeIndex;
  
  private byte idleCounter;
  
  private int hintDirection;
  
  private byte bonusState;
  
  private byte ambientLight;
  
  private byte exitFlag;
  
  private byte[][] exhaustData;
  
  private byte[] cellSprite;
  
  private byte[][] particleData;
  
  private short[][] backgroundTiles;
  
  private byte hotspotX;
  
  private byte hotspotY;
  
  public byte[][] rowTable;
  
  /**
   * Rebuilds every per-cell and per-object array from a level file. A read error is only printed,
   * and the patches and border pass below still run on whatever was filled in.
   */
  public void loadMap(String levelfile) {
    DataInputStream dos = new DataInputStream(getClass().getResourceAsStream(levelfile));
    // Half of the 128-unit cell size, so object positions land on cell centres.
    int XNUDGE = 64;
    int YNUDGE = 64;
    int YAWNUDGE = 0;
    int AIRANGLE = 0;
    int AIRHEIGHT = 0;
    byte short_wall_image = 21;
    byte[] sequence_a = new byte[4];
    this.fastMode = false;
    if (this.cellUnitMap == null) {
      this.cellUnitMap = new Hashtable();
    } else {
      this.cellUnitMap.clear();
    } 
    if (this.gridCache != null)
      this.gridCache = null; 
    // default wall images, merged below with the level's own sorted list
    for (int j = 0; j < 4; j++)
      sequence_a[j] = (byte)(short_wall_image + j); 
    this.cellFlags2 = null;
    this.cellSprite = null;
    this.exitIndex = -1;
    try {
      this.mapWidth = dos.readByte();
      this.mapHeight = dos.readByte();
      this.posX = dos.readShort();
      this.posY = dos.readShort();
      this.heading = dos.readShort();
      this.currentTile = tileIndex(this.posX, this.posY);
      short n_items = dos.readShort();
      this.spriteCount = dos.readByte();
      this.activeCount = dos.readByte();
      this.enemyCount = dos.readByte();
      this.exitFlag = dos.readByte();
      // The level's list must be ascending for the merge below to stay sorted.
      byte n_sequence_a = dos.readByte();
      byte[] orig_sequence_a = new byte[n_sequence_a];
      short a_total = 0;
      for (int i = 0; i < n_sequence_a; i++) {
        orig_sequence_a[i] = dos.readByte();
        byte a = (byte)(orig_sequence_a[i] - short_wall_image);
        // A default that the level also lists is marked 127, so it is skipped rather than emitted
        // twice.
        if (a >= 0 && a < 4) {
          sequence_a[a] = Byte.MAX_VALUE;
          a_total++;
        } 
      } 
      // Example: level list {3, 22, 30} drops default 22, giving 3 + 4 - 1 = 6 entries: 3, 21, 22,
      // 23, 24, 30.
      byte n_total = (byte)(n_sequence_a + 4 - a_total);
      this.gridCache = new byte[n_total];
      int k = 0;
      int m = 0;
      // Two-list merge. When a list runs out, its last slot is set to 127 (Byte.MAX_VALUE), so
      // image ids must stay below 127.
      for (int l = 0; l < n_total; l++) {
        byte next_b;
        if (sequence_a[m] == Byte.MAX_VALUE) {
          m++;
          if (m == sequence_a.length)
            m--; 
        } 
        if (orig_sequence_a[k] < sequence_a[m]) {
          next_b = orig_sequence_a[k];
          k++;
          if (k == orig_sequence_a.length) {
            k--;
            orig_sequence_a[k] = Byte.MAX_VALUE;
          } 
        } else {
          next_b = sequence_a[m];
          m++;
          if (m == sequence_a.length) {
            m--;
            sequence_a[m] = Byte.MAX_VALUE;
          } 
        } 
        this.gridCache[l] = next_b;
      } 
      this.tileAnimFrames = null;
      this.tileAnimFrames = new byte[dos.readByte()];
      int b;
      // two 4-bit frame counts are packed into each byte
      for (b = 0; b < this.tileAnimFrames.length; b++) {
        byte animFrameCount = dos.readByte();
        // High nibble first: 0x35 gives 3 then 5. With an odd count, the last byte's low nibble is
        // ignored.
        this.tileAnimFrames[b] = (byte)(animFrameCount >> 4 & 0xF);
        if (++b < this.tileAnimFrames.length)
          this.tileAnimFrames[b] = (byte)(animFrameCount & 0xF); 
      } 
      // Enemies share the active-object arrays, so those arrays are sized for both.
      this.activeCount = (byte)(this.activeCount + this.enemyCount);
      this.cellTypes = new int[this.mapWidth * this.mapHeight];
      this.cellTileIndex = new short[this.mapWidth * this.mapHeight];
      this.cellFlags = new byte[this.mapWidth * this.mapHeight];
      this.cellFlags2 = new byte[this.mapWidth * this.mapHeight];
      this.cellSprite = new byte[this.mapWidth * this.mapHeight];
      if (this.spriteCount > 0) {
        this.effectTimers = new byte[this.spriteCount];
        this.animFrames = new byte[this.spriteCount];
        this.entityStates = new byte[this.spriteCount];
        this.entityFlags = new byte[this.spriteCount];
        this.flags = new byte[this.spriteCount];
      } 
      if (this.exitFlag > 0)
        this.exhaustData = new byte[this.exitFlag][4]; 
      if (this.activeCount > 0) {
        this.activeSpriteIds = new short[this.activeCount];
        this.elementTypes = new byte[this.activeCount];
        this.carXs = new short[this.activeCount];
        this.depthTable = new short[this.activeCount];
        this.heights = new short[this.activeCount];
        this.bounds = new short[this.activeCount][4];
        this.positions = new short[2][this.activeCount];
        if (this.enemyCount > 0) {
          this.channelMap = new short[this.enemyCount];
          this.doorMask = new long[this.enemyCount];
          this.doorTimer = new byte[this.enemyCount];
        } 
        for (int z = 0; z < this.activeSpriteIds.length; ) {
          this.activeSpriteIds[z] = -1;
          z++;
        } 
      } 
      for (int d = 0; d < this.enemyCount; ) {
        this.doorTimer[d] = 4;
        d++;
      } 
      for (int e = 0; e < this.cellTypes.length; e++) {
        this.cellTypes[e] = -1;
        this.cellSprite[e] = -1;
      } 
      int channel_index = 0, act_index = 0, ei = 0, sh = 0;
      for (b = 0; b < n_items; b++) {
        int y;
        int x;
        int neighbours;
        // low 10 bits: cell index, next 5 bits: negated cell type
        short xy = dos.readShort();
        // Ten bits address at most 1024 cells.
        int xx = xy & 0x3FF;
        int item = xy >> 10 & 0x1F;
        // Item types are kept negative, apart from the non-negative packed values of type 2.
        item = -item;
        if (item == -2) {
          // packed 5-bit components plus an extra byte in the top bits
          int temp = dos.readShort();
          // Each 5-bit field is widened into its own byte of the int: bits 10-14 go to byte 2,
          // bits 5-9 to byte 1, and bits 0-4 to byte 0. The next byte's low 5 bits go to byte 3.
          this.cellTypes[xx] = (temp >> 10 & 0x1F) << 16 | (temp >> 5 & 0x1F) << 8 | temp & 0x1F;
          this.cellTypes[xx] = this.cellTypes[xx] | (dos.readByte() & 0x1F) << 24;
          continue;
        } 
        this.cellTypes[xx] = item;
        // Every other record carries one parameter byte. It is sign-extended here, but only its
        // masked bit fields are used.
        xy = (short)dos.readByte();
        // Bits 0-2 choose base 21-23 flagged 0x20, or 24 flagged 0x40. Bits 3-4 choose flags, bit
        // 5 says neighbour bytes follow, and bits 6-7 count them (0 to 3). channel_index must stay
        // below spriteCount.
        if (this.cellTypes[xx] == -15) {
          switch (xy & 0x7) {
            case 0:
            case 1:
            case 2:
              this.entityFlags[channel_index] = (byte)(21 + (xy & 0x7));
              this.entityFlags[channel_index] = (byte)(this.entityFlags[channel_index] | 0x20);
              this.animFrames[channel_index] = 64;
              break;
            case 3:
              this.entityFlags[channel_index] = 24;
              this.entityFlags[channel_index] = (byte)(this.entityFlags[channel_index] | 0x40);
              this.animFrames[channel_index] = Byte.MAX_VALUE;
              break;
          } 
          switch ((xy >> 3) & 0x3) {
            case 0:
              this.flags[channel_index] = 2;
              break;
            case 1:
              this.flags[channel_index] = 4;
              break;
            case 2:
              this.flags[channel_index] = 3;
              break;
          } 
          this.entityStates[channel_index] = 4;
          this.cellTileIndex[xx] = (short)channel_index;
          if ((xy >> 5 & 0x1) == 1) {
            neighbours = xy >> 6 & 0x3;
            // Neighbour byte layout: bit 0 steps in x, bit 1 sets its direction (0 right, 1 left),
            // bit 2 steps a row, and bit 3 sets its direction (0 down, 1 up). Bits 4 and 5-6 go
            // into exhaustData. sh must stay below exitFlag.
            for (int nb = 0; nb < neighbours; nb++) {
              byte tempn = dos.readByte();
              int abs_index = xx;
              int xinc = tempn & 0x1;
              int xdir = tempn >> 1 & 0x1;
              y = tempn >> 2 & 0x1;
              x = tempn >> 3 & 0x1;
              if (xinc == 1)
                abs_index += (xdir == 0) ? 1 : -1; 
              if (y == 1)
                abs_index += (x == 0) ? this.mapWidth : -this.mapWidth; 
              this.cellSprite[abs_index] = (byte)sh;
              this.exhaustData[sh][0] = (byte)channel_index;
              this.exhaustData[sh][1] = (byte)(tempn >> 4 & 0x1);
              this.exhaustData[sh][2] = (byte)(tempn >> 5 & 0x3);
              sh++;
            } 
          } 
          channel_index++;
          continue;
        } 
        if (this.cellTypes[xx] == -3 || this.cellTypes[xx] == -20) {
          // Origin at the map centre, y upward, 128 units per cell. Example: on a 32x32 map, cell
          // 40 (column 8, row 1) gives x = (8 - 16) * 128 + 64 = -960 and y = (16 - 1) * 128 - 64
          // = 1856.
          this.positions[0][act_index] = (short)((xx % this.mapWidth - (this.mapWidth >> 1)) * 128 + XNUDGE);
          this.positions[1][act_index] = (short)(((this.mapHeight >> 1) - xx / this.mapWidth) * 128 - YNUDGE);
          this.carXs[act_index] = (short)xx;
          this.elementTypes[act_index] = (byte)xy;
          if (this.cellTypes[xx] == -20) {
            // ei must stay below enemyCount.
            this.channelMap[ei] = (short)act_index;
            this.cellTileIndex[xx] = (short)ei;
            ei++;
          } else if (this.elementTypes[act_index] == 11 || this.elementTypes[act_index] == 12) {
            // The array grows by one with a full copy each time. The cell is retyped -30, so it no
            // longer matches -3.
            short[] temp_ei;
            if (this.idleCounter > 0) {
              temp_ei = new short[this.enemyTypeIndex.length + 1];
              for (int u = 0; u < this.enemyTypeIndex.length; u++)
                temp_ei[u] = this.enemyTypeIndex[u]; 
              this.enemyTypeIndex = null;
              this.enemyTypeIndex = temp_ei;
              temp_ei = null;
            } else {
              this.enemyTypeIndex = new short[1];
            } 
            this.enemyTypeIndex[this.idleCounter] = (short)act_index;
            this.cellTileIndex[xx] = (short)this.idleCounter;
            this.cellTypes[xx] = -30;
            this.idleCounter++;
            if (this.comboCount == 7)
              this.ambientLight++; 
          } else {
            if (this.comboCount == 5 && xy == 13)
              this.ambientLight++; 
            if (xy == 17)
              this.exitIndex = 0; 
            this.cellTileIndex[xx] = (short)act_index;
          } 
          act_index++;
        } 
      } 
      dos.close();
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("load map");
    } 
    // Per-level patches to fixed cell indices. The level's map must hold at least 958 cells for
    // these to be in range.
    switch (this.comboCount) {
      case 0:
        this.cellTypes[510] = -1;
        break;
      case 2:
      case 4:
        if (this.comboCount == 2)
          this.flags[this.cellTileIndex[507]] = 4; 
        this.cellTypes[81] = -1;
        break;
      case 3:
      case 5:
        this.cellTypes[819] = -1;
        break;
      case 6:
        this.flags[this.cellTileIndex[55]] = 8;
        break;
      case 8:
        this.flags[this.cellTileIndex[957]] = 8;
        break;
    } 
    markRegion(this.currentTile);
    setCursorIndex(this.currentTile);
    // open cells on the top and bottom rows become solid border
    for (int y = 0; y < this.mapWidth; y++) {
      // The loop variable is the column. idx is the same column on the last row.
      int idx = (this.mapHeight - 1) * this.mapWidth + y;
      if (this.cellTypes[y] == -1)
        this.cellTypes[y] = 0; 
      if (this.cellTypes[idx] == -1)
        this.cellTypes[idx] = 0; 
    } 
    // same for the left and right columns
    int width = this.mapWidth - 1;
    for (int x = 0; x < this.mapHeight; x++) {
      int idx = x * this.mapWidth;
      if (this.cellTypes[idx] == -1)
        this.cellTypes[idx] = 0; 
      if (this.cellTypes[idx + width] == -1)
        this.cellTypes[idx + width] = 0; 
    } 
    labelRegions();
  }
  
  /**
   * Inverse of the position formula in loadMap. Example on a 32x32 map: (-960, 1856) gives x 1088
   * >> 7 = 8 and y 192 >> 7 = 1, which is cell 40.
   */
  private short tileIndex(int x, int y) {
    x += this.mapWidth << 6;
    y = (this.mapHeight << 6) - y;
    return (short)((y >> 7) * this.mapWidth + (x >> 7));
  }
  
  /**
   * Steps animState through 0..3, skipping entries whose levelValid is -1 or whose columns 1 plus
   * 4 sum to zero or less. Passing either end lands on 0 and stops.
   */
  public void changeLevel(boolean forward) {
    int i = 0;
    boolean search = true;
    do {
      if (forward) {
        this.animState = (byte)(this.animState + 1);
      } else {
        this.animState = (byte)(this.animState - 1);
      } 
      if (this.animState == 4 || this.animState < 0) {
        this.animState = 0;
        search = false;
        continue;
      } 
      this.coinCount = (short)(this.damageTable[this.animState][1] + this.damageTable[this.animState][4]);
      if (this.levelValid[this.animState] != -1 && this.coinCount > 0)
        search = false; 
    } while (search);
    // Entry 0 always gets 999, whatever its table values.
    if (this.animState == 0) {
      this.coinCount = 999;
    } else {
      this.coinCount = (short)(this.damageTable[this.animState][1] + this.damageTable[this.animState][4]);
    } 
    this.cameraX = this.frameSizes[this.animState][0][0];
    this.cameraY = this.frameSizes[this.animState][0][1];
    this.turnDir = (byte)((this.coinCount > 0) ? 0 : 1);
    this.animTick = 0;
    this.phase = 0;
    this.columnCount = this.cameraY;
    this.segmentSize = (short)this.cameraY;
    // + binds before <<, so this is (segmentSize / 4 + (segmentSize % 8 != 0 ? 1 : 0)) * 2. For
    // example, 20 gives (5 + 1) * 2 = 12 and 16 gives 8.
    this.bonusCount = (short)((this.segmentSize >> 2) + ((this.segmentSize % 8 != 0) ? 1 : 0) << 1);
  }
  
  public void allocTileBuffers() {
    this.backgroundPixels = null;
    this.arcTable = null;
    this.amplitudes = null;
    // 17248 = 176 * 98: 176-pixel rows, and drawTileEdges clamps to 98 rows.
    this.backgroundPixels = new short[17248];
    this.arcTable = new short[88];
    this.amplitudes = new short[88];
  }
  
  /**
   * Writes into the flags argument, which shadows the field. The front tile is used where its
   * palette entry's top nibble is 0xF, the same test drawTileColumn applies before drawing;
   * otherwise the back tile is used.
   */
  public void maskTiles(byte[] backTiles, byte[] frontTiles, byte[] flags) {
    for (int y = 0; y < flags.length; y++) {
      if ((this.mapGrid[0][frontTiles[y] & 0xFF] >> 12 & 0xF) == 15) {
        flags[y] = frontTiles[y];
      } else {
        flags[y] = backTiles[y];
      } 
    } 
  }
  
  /**
   * increment is 8.8 fixed point, colTile source rows over colLength pixels; 32 over 64 gives 128,
   * half a source row per pixel. The loop runs colLength / 2 + 1 times, so the centre can be
   * written twice. Pixels whose top nibble is not 0xF leave dest unchanged, and opposite is ORed
   * in.
   */
  public void drawTileColumn(int offset, int x, int tileOffset, int colLength, int tileID, byte[][] tile, int colPos, int colTile, short[] dest, int opposite, int marker, int step) {
    int destOffset1 = 0;
    int destOffset2 = 0;
    int increment = (colTile << 8) / colLength;
    int index1 = 0;
    int index2 = increment * (colLength - 1);
    int pixelTile = 0;
    int pixelUnder = 0;
    int destIndex = 0;
    int xMirror = x + colLength - 1;
    int destTile = offset + x * marker;
    int destUnder = offset + xMirror * marker;
    // draws from both ends towards the middle
    for (int a = colLength >> 1; a >= 0; a--, index1 += increment, index2 -= increment) {
      try {
        destOffset1 = tileOffset + (index1 >> 8) * colPos;
        destOffset2 = tileOffset + (index2 >> 8) * colPos;
        pixelTile = this.mapGrid[step][tile[tileID][destOffset1] & 0xFF];
        pixelUnder = this.mapGrid[step][tile[tileID][destOffset2] & 0xFF];
        if ((pixelTile & 0xF000) == 61440)
          dest[destTile] = (short)(pixelTile | opposite); 
        if ((pixelUnder & 0xF000) == 61440)
          dest[destUnder] = (short)(pixelUnder | opposite); 
        destTile += marker;
        destUnder -= marker;
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println(tile[tileID].length + "  " + destOffset1 + "  " + destOffset2);
      } 
    } 
  }
  
  /**
   * Each step writes two source samples, each doubled horizontally, on two rows at each end, then
   * moves both ends two rows (352) inward. Rows in rowTable[rise] index source rows 32 bytes wide,
   * and rise = (len - 12) / 2.
   */
  public void drawTileEdges(int edgeOffset, int x, int tileOffset, int len, byte tileID, byte[][] tile, boolean doRain, byte frameID, byte overlayID) {
    int j = x + len;
    int i1 = 0;
    int j1 = 0;
    int index1 = 0;
    int index2 = 0;
    int rise = len - 12 >> 1;
    int t = 0;
    // Clips the start row to 0. The end row is clipped to 97, inside the 98-row buffer.
    if (x <= 0) {
      t = 0;
      x = 0;
    } 
    if (j >= 97)
      j = 97; 
    if (len > 98)
      len = 98; 
    // rows are 176 pixels wide: x * 176
    int vert1 = edgeOffset + (x << 7) + (x << 5) + (x << 4);
    int vert2 = edgeOffset + (j << 7) + (j << 5) + (j << 4);
    int stop = len - 1;
    for (int i = t; i <= stop + 1; i += 2, stop -= 2) {
      try {
        i1 = tileOffset + (this.rowTable[rise][i] << 5);
        j1 = tileOffset + (this.rowTable[rise][stop] << 5);
        this.backgroundPixels[vert1] = this.mapGrid[0][tile[tileID][i1] & 0xFF];
        this.backgroundPixels[vert1 + 1] = this.mapGrid[0][tile[tileID][i1] & 0xFF];
        this.backgroundPixels[vert2] = this.mapGrid[0][tile[tileID][j1] & 0xFF];
        this.backgroundPixels[vert2 + 1] = this.mapGrid[0][tile[tileID][j1] & 0xFF];
        if (doRain) {
          // -1 means no overlay. Otherwise palette 1 replaces the pixel.
          if (this.particleData[frameID][i1] != -1) {
            this.backgroundPixels[vert1] = this.mapGrid[1][this.defaultImages[overlayID][this.particleData[frameID][i1]] & 0xFF];
            this.backgroundPixels[vert1 + 1] = this.mapGrid[1][this.defaultImages[overlayID][this.particleData[frameID][i1]] & 0xFF];
          } 
          if (this.particleData[frameID][j1] != -1) {
            this.backgroundPixels[vert2] = this.mapGrid[1][this.defaultImages[overlayID][this.particleData[frameID][j1]] & 0xFF];
            this.backgroundPixels[vert2 + 1] = this.mapGrid[1][this.defaultImages[overlayID][this.particleData[frameID][j1]] & 0xFF];
          } 
        } 
        index1 = tileOffset + (this.rowTable[rise][i + 1] << 5);
        index2 = tileOffset + (this.rowTable[rise][stop - 1] << 5);
        this.backgroundPixels[vert1 + 176] = this.mapGrid[0][tile[tileID][index1] & 0xFF];
        this.backgroundPixels[vert1 + 177] = this.mapGrid[0][tile[tileID][index1] & 0xFF];
        this.backgroundPixels[vert2 - 176] = this.mapGrid[0][tile[tileID][index2] & 0xFF];
        this.backgroundPixels[vert2 - 175] = this.mapGrid[0][tile[tileID][index2] & 0xFF];
        if (doRain) {
          if (this.particleData[frameID][index1] != -1) {
            this.backgroundPixels[vert1 + 176] = this.mapGrid[1][this.defaultImages[overlayID][this.particleData[frameID][index1]] & 0xFF];
            this.backgroundPixels[vert1 + 177] = this.mapGrid[1][this.defaultImages[overlayID][this.particleData[frameID][index1]] & 0xFF];
          } 
          if (this.particleData[frameID][index2] != -1) {
            this.backgroundPixels[vert2 - 176] = this.mapGrid[1][this.defaultImages[overlayID][this.particleData[frameID][index2]] & 0xFF];
            this.backgroundPixels[vert2 - 175] = this.mapGrid[1][this.defaultImages[overlayID][this.particleData[frameID][index2]] & 0xFF];
          } 
        } 
        vert1 += 352;
        vert2 -= 352;
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println(i + "  " + stop + "  " + j + "  " + len + "  " + vert2 + "  " + this.rowTable[rise].length);
      } 
    } 
  }
  
  /**
   * Called by the platform when the canvas is hidden.
   */
  public void hideNotify() {
    this.inputState = 0;
    this.difficulty = 0;
    this.keyFlags = 0;
    this.currentState = -6;
    this.musicState = 1;
    this.brakeLevel = 7;
    this.offsetY = 88;
  }
  
  private void handleState(int state) {
    // State 2 sets carState 1 and higher states set -1. Finishing comboCount 10 with carState 1
    // moves to 11 and loads both route tables.
    if (state >= 2) {
      clearTimers();
      this.animFrame = 2;
      this.cameraAngle = -1;
      this.overlayColor = 0;
      this.musicState = 1;
      this.carState = (byte)((state == 2) ? 1 : -1);
      this.cellStates[1][0] = 0;
      this.cellStates[1][1] = 0;
      this.cellStates[1][2] = this.screenHeight;
      this.cellStates[1][3] = this.screenHeight;
      this.brakeLevel = 7;
      this.currentState = -5;
      if (this.comboCount == 10 && this.carState == 1) {
        this.comboCount = 11;
        this.enemyRoutes = new byte[2][];
        this.enemyRoutes[0] = new byte[] { 15, 14, 7, 4, 16, 0, 2, 11, 5, 13, 8, 30 };
        this.enemyRoutes[1] = new byte[] { 16, 5, 7, 19, 11, 27, 18, 0, 18, 26, 42 };
      } 
      updateTimeLabel();
    } else if (state == 1) {
      this.animFrame = 0;
      this.selectedIndex = 0;
      this.fadeState = -3;
      this.cameraMode = 2;
      this.musicState = 0;
      this.brakeLevel = 0;
      this.offsetY = 88;
      this.currentState = -1;
    } else if (state == 0) {
      // Advances to the next level. Reaching 11 wraps to 0 and releases instead of loading.
      // fadeState is -5 while the work runs and -1 after.
      clearTimeLabels();
      this.comboCount = (byte)(this.comboCount + 1);
      this.currentA = 0;
      this.bonusTimer = 0;
      this.coinCount2 = 0;
      if (this.comboCount < 11) {
        saveLevel();
        this.fadeState = -5;
        updateGameState(0);
        this.animFrame = 1;
        this.selectedIndex = 1;
        this.fadeState = -1;
      } else {
        this.comboCount = 0;
        this.fadeState = -5;
        clearEnemyData();
        reset();
        updateGameState(-1);
        this.fadeState = -1;
      } 
    } 
  }
  
  private int rotateDirection(int dir, boolean turnRight) {
    // Adding 3 instead of subtracting 1 keeps the result in 0..3; 0 turning left gives 3.
    return (turnRight ? ((dir + 1) % 4) : ((dir + 3) % 4));
  }
  
  private void updateGameState(int nextState) {
    if (nextState >= 0) {
      if (nextState == 0) {
        if (this.comboCount == 1 || this.comboCount == 10) {
          this.controlMode = 0;
        } else {
          this.controlMode = 1;
        } 
        // Old level data is dropped and collected before loadMap allocates, so the old and new
        // data never have to fit at once.
        releaseLevelData();
        releaseAllData();
        clearEnemyData();
        reset();
        resetLevelData();
        System.gc();
        if (this.controlMode == 1) {
          this.currentPhase = (byte)((this.comboCount > 0) ? (this.comboCount - 1) : 0);
          // The file is named by the previous comboCount, so comboCount 4 loads "3.m".
          loadMap((new StringBuffer()).append(Integer.toString(this.currentPhase)).append(".m").toString());
          this.currentPhase = 11;
          initEnemyStats();
          initEnemyAnim();
        } 
        // Levels 1, 3, 5 and 10 start elapsedMillis at 120000. Others start at 0 and also clear
        // bonusState.
        switch (this.comboCount) {
          case 1:
            this.hintDirection = 120000;
            break;
          case 3:
            this.hintDirection = 120000;
            break;
          case 5:
            this.hintDirection = 120000;
            break;
          case 10:
            this.hintDirection = 120000;
            this.hintY = 100;
            break;
          default:
            this.hintDirection = 0;
            this.bonusState = 0;
            break;
        } 
        this.elapsedMillis = this.hintDirection;
      } 
      if (this.controlMode == 1) {
        loadGameData();
        castColumns();
        updateObjects();
        drawAll();
      } else {
        initLevelState();
        collectVisible();
        updateEnemies(this.backgroundTiles);
      } 
    } else {
      // A negative nextState only releases data.
      releaseAllData();
    } 
  }
  
  public void initTables() {
    this.damageTable = new byte[4][7];
    this.damageTable[0][0] = 15;
    this.damageTable[0][1] = 0;
    this.damageTable[0][2] = 0;
    this.damageTable[0][3] = 56;
    this.damageTable[0][4] = 99;
    this.damageTable[0][5] = 12;
    this.damageTable[0][6] = 12;
    this.damageTable[1][0] = 30;
    this.damageTable[1][1] = 8;
    this.damageTable[1][2] = 8;
    this.damageTable[1][3] = 56;
    this.damageTable[1][4] = 0;
    this.damageTable[1][5] = 15;
    this.damageTable[1][6] = 60;
    this.damageTable[2][0] = 50;
    this.damageTable[2][1] = 12;
    this.damageTable[2][2] = 12;
    this.damageTable[2][3] = 84;
    this.damageTable[2][4] = 0;
    this.damageTable[2][5] = 20;
    this.damageTable[2][6] = 80;
    this.damageTable[3][0] = 70;
    this.damageTable[3][1] = 0;
    this.damageTable[3][2] = 4;
    this.damageTable[3][3] = 20;
    this.damageTable[3][4] = 0;
    this.damageTable[3][5] = 20;
    this.damageTable[3][6] = 0;
    this.coinCount = (short)this.damageTable[0][1];
    // Only entry 0 is valid at first, so changeLevel always lands on 0 until other entries are
    // set.
    this.levelValid = new byte[4];
    for (int i = 1; i < this.levelValid.length; i++)
      this.levelValid[i] = -1; 
  }
}

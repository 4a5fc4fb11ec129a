import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameCanvas extends FullCanvas implements Runnable
{
	static javax.microedition.midlet.MIDlet midlet;
	private static int distanceLimit = 13000;
	public int offsetY;
	private int frameCount = 0;
	private int screenWidth;
	private int viewHeight;
	private int screenHeight;
	private int scrollX = 0;
	private int scrollY = 0;
	private byte[] keyStates;
	private short currentSpeed;
	private byte currentGear;
	private byte pauseFlag;
	private byte soundFlag;
	private int posX;
	private int posY;
	private int heading;
	private long startTime;
	private long lastFrameTime;
	private int elapsedTime;
	private byte lapCount;
	private byte raceRank;
	public DirectGraphics directGraphics;
	private byte bottomBarHeight;
	private short fuelLevel;
	public int weaponWidth;
	public int weaponHeight;
	public short damageFlash;
	private byte menuCursor;
	private byte menuPage;
	private byte selectedCar;
	private byte selectedTrack;
	private int score;
	private int highScore;
	private boolean isPaused = false;
	public int viewX;
	public int viewY;
	public byte viewMode;
	private short[][] spriteFrames;
	public int[] roadOffsets;
	public short[] roadCurves;
	public short[][] roadSegments;
	public byte[][] segmentTypes;
	public byte[][][] trackLayout;
	public byte trackIndex;
	public short[] objectPosX;
	public short[] objectPosY;
	public byte[][] objectFrames;
	public byte[] objectTypes;
	public short[] opponentX;
	public short[] opponentY;
	public short[] opponentSpeed;
	public byte[] opponentLane;
	public byte[] opponentState;
	public short[] opponentDistance;
	public byte[] opponentCar;
	public byte[] opponentFrame;
	public byte[] opponentDamage;
	public byte[] opponentGear;
	public byte[] opponentFlags;
	public byte opponentCount;
	public byte[][] laneTable;
	public byte[] laneWidths;
	public short[] sceneryX;
	public short[] sceneryY;
	public short[] drawList;
	public short[][] sceneryFrames;
	public short[][] sceneryImages;
	private byte[] sceneryTypes;
	private byte[] sceneryFlags;
	public short[] horizonData;
	public int angleScale;
	public short[] depthTable;
	public short[] scaleTable;
	public byte[][] lineTable;
	public byte[][][] shapeData;
	public short[][] bullet;
	public byte[][][] effectFrames;
	private short effectTimer;
	private byte effectCount;
	public byte weatherType;
	public short[] weatherData;
	public byte[][][] carShapes;
	public byte[][][] carColors;
	public byte[][][] carParts;
	public short[][] carStats;
	public long[] bestTimes;
	private byte[] unlockFlags;
	public short[][][] trackPoints;
	private byte[][] textLines;
	private byte[] textBuffer;
	private byte[][][] textPages;
	private byte textPage;
	private byte textLine;
	private byte[][] menuItems;
	private int[][] tintPolygon;
	private byte[][] menuLabels;
	private int currentScreen;
	private int paintMode = -1;
	private byte bossesLeft;
	private long countdownStart;
	private int raceTime;
	private byte nextState;
	private byte screenState;
	private byte previousState = -1;
	private byte stateStep;
	private boolean isGameOver;
	private byte soundIndex = 0;
	private byte soundVolume = 11;
	private int messageTimer;
	private byte messageIndex;
	private byte messageType;
	private int controlMode;
	private byte[] recordData;
	private byte[][] recordTable;
	private int loadStep;
	private int lapTime;
	private int bestLapTime;
	private long totalTime;
	private int checkpointTime;
	private int checkpointIndex;
	private boolean isRacing;
	private Image[] uiImages;
	private short[][] hudFrames;
	private byte[][] hudFrameSizes;
	private short[][] hudPositions;
	private byte[] cheatBuffer;
	private byte cheatIndex;
	private boolean cheatEnabled = false;
	private boolean needsRepaint;
	private Hashtable textTable;
	private byte[][] textData;
	private long keyTime;
	private Image backBuffer;
	private Graphics backGraphics;
	private DirectGraphics backDirect;
	private byte keyCode;
	private Image backgroundImage;
	private int frameDelay = -1;
	private byte[] progLicense;
	private byte progpwType;
	private short progPW;
	private short progHS;
	private byte[][][] weaponSizes;
	private byte turnDir;
	private byte animDelay;
	private Image[][] carImages;
	private short[][] backdropSprites;
	private byte[][][] overlayOffsets;
	private short[][] hudSprites;
	private byte[][] hudSizes;
	private byte[][] weaponIconSizes;
	private short[][] cockpitRects;
	private byte softKeyLabel;
	private byte shakeTimer;
	private byte shakeForce;
	private boolean isShaking;
	private byte crashTimer;
	private byte crashState;
	private byte[] saveData;
	private RecordStore rs = null;
	private byte[] settingsData;
	private short money;
	private byte upgradeLevel;
	private long pauseTime;
	private byte helpPage;
	private byte helpLine;
	private byte aboutLine;
	private byte blinkTimer;
	private byte blinkState;
	private Image[] sceneryImageSet;
	private short[][] fontSprites;
	private byte[][][] fontMetrics;
	private byte fontHeight;
	private byte fontSpacing;
	private byte resultIndex;
	private byte resultPage;
	private byte[][] resultTable;
	private byte[][][] trackObjects;
	private short[] trackLengths;
	private byte trackCount;
	private int trackPosition;
	private byte moveKey;
	private Random random;
	private byte turnDirection;
	private short[][] pathData;
	private byte pathIndex;
	private byte[][] signTable;
	private byte[] signTypes;
	private byte[][] signFrames;
	private Thread gameThread;
	private short timeBonus;
	private int[][] projectionTable;
	private short[][] skylineData;
	private short[][] crosshair;
	private byte crosshairX;
	private byte crosshairY;
	private short[] loadProgress;
	private boolean gamePaused;
	private byte panelState;
	private byte labelOffset;
	private byte dotSize;
	private byte[][] colorTable;
	private byte[][] smallFontMetrics;
	public int[] tanTable;
	public short[] sinTable;
	public int[] stepTable;
	public short[] sineRaw;
	public short[] atanTable;
	public byte[][] rowTable;
	public short[] nearScaleTable;
	public short[] cotangentTable;
    public int mapWidth;
    private byte[][] hintGlyphs;
    private byte currentLevel = 0;
    private int elapsedMillis;
    private byte pendingLevel = 11;
    public short[][][] weaponSprites;
    private byte[][] bigFontMetrics;
    private byte[][] dialogGlyphs;
    private byte[][][] pages;
    private short weaponX;
    private short slotCount;
    private short bobIndex;
    public short[] columnHeights;
    private byte[] menuOffsets;
    private byte[] wallImageIds;
    private byte[][][] fontGlyphs;
    private byte[] tileAnimFrames;
    public short[] bobX;
    private Image[] bannerImages;
    public short[] bobY;
    private short[][] labelSprites;
    private byte heldWeapon;
    public byte[][] wallTextures;
    public short[] columnDepths;
    private byte[][][] altImages;
    public short[] backgroundPixels;
    private byte nextWeapon = -1;
    private byte strafeKey;
    public byte[][] elementImages;
    public byte[][] elementSizes;
    public byte[][][] enemyOverlaySizes;
    public short[][] palettes;
    public short[] textureColumns;
    public byte[][][] effectSizes;
    public byte[][][] effectImages;
    public byte[][][] enemySizes;
    private byte[][] overlayMasks;
    public byte[] columnFaces;
    public byte[][][] enemyImages;
    public byte[] columnTextures;
    private long hintDeadline;
    public byte[][][] imageData;
    public short[] columnCells;
    private byte weaponFrame;
    private short weaponY;
    private byte weaponAction;
    private byte levelResult;
    private short currentTile;
    private byte turnKey;
    private int turnStep;
    private int moveStep;
    public int mapHeight;
    public int[] cellTypes;
    public byte[][] weaponStats;
    public byte[] weaponUnlocked;
    public byte[] doorKinds;
    public byte[] doorHoldTimers;
    public byte[] doorClosure;
    public byte[] doorStates;
    public byte[] doorFlags;
    public byte elementCount;
    public byte[] elementTypes;
    public short[] elementCells;
    public short[] visibleElements;
    public short[][] positions;
    public short[][] bounds;
    private byte[] comparisonBuffer1;
    private byte[] comparisonBuffer2;
    public short[] cellTileIndex;
    public short[] heights;
    public byte enemyCount;
    public short[] enemyElements;
    public short[][] enemyStats;
    public long[] enemyActionTimes;
    private byte[] enemyTimers;
    private byte[][] resultTexts;
    private short playerHealth;
    private long clockBase;
    private byte[][] lookOffsets;
    private int totalScore;
    private int totalItems;
    private int totalKills;
    private byte[][] endGlyphs;
    private byte warningState;
    private byte hintState;
    private byte[] cellRegions;
    private RecordStore recordStore = null;
    private byte[] revealMarks;
    private byte mapState;
    private byte fireState;
    private byte[][] terminals;
    private short[] terminalElements;
    private byte terminalCount;
    private int timeLimit;
    private byte clockMode;
    private byte targetsLeft;
    private byte bonusState2;
  private short ammoCount;
  private int weaponTargetY;
  public byte doorCount;
  public byte exitIndex;
  private byte pendingState = -1;
  private byte brakeLevel;
  private int overlayColor;
  private int levelScore;
  private int levelItems;
  private int levelKills;
  private Hashtable cellUnitMap;
  private byte cacheState;
  private byte weaponStep;
  private byte edgeCount;
  private byte[][] edgeRecords;
  private byte[] cellEdges;
  private short[][] flightParticles;
    private byte firstLine;
    private short spawnPhase;
    private byte highlightIndex;
    private long lastShotTime;
    private int fadeDirection;
    private byte fadeLevel;
    private byte cooldown;
    private byte shakeKind;
    private boolean shakePending;
    private short mapWindowCell;
    private byte bannerStage;
    private byte panelSize;
    private byte panelTargetSize;
    private byte bannerPage;
    private byte typeColumn;
    private byte typeRow;
	private static int focalLength = 13000;
	private boolean hasTarget;
	private boolean fastMode = false;
	private byte tileDirty;
	private byte bannerRise;
	private int[][] particlePalettes;
  private byte offsetX;
  private byte baseline;
    private boolean hintVisible = false;

	public GameCanvas() {
		screenWidth = 176;
		viewHeight = 128;
		screenHeight = 208;

		// 360448 is 176 * 2048, so on this 176-pixel screen angleScale is 2048.
		angleScale = 360448 / screenWidth;

		initSineTable();
		offsetY = 0;
		controlMode = 1;
		gamePaused = false;
		panelState = 0;

		try {
			random = new Random();

			overlayOffsets = new byte[4][][];
			overlayOffsets[0] = new byte[][] { { 18, 12, 13, 23 },
				{ 13, 17, 17, 21 }, { 11, 9, 3, 9 },
				{ 32, 33, 31 } };
			overlayOffsets[1] = new byte[][] { { 6, 13, 10, 4 },
				{ 5, 11, 11, 11 }, { 0, 0 },
				{ 25, 24, 29 } };
			overlayOffsets[2] = new byte[][] { { 12, 1, 11, 13 },
				{ 11, 17, 6, 15 }, { 12, 12, 6, 9 },
				{ 28, 30, 29 } };
			progLicense = new byte[] { 11, 14, 0, 3, 8, 13, 6, 44, 44, 44 };
			progpwType = 7;

			// Subtraction binds before the shift: (176 - 8 * 6) >> 1 = 64, the x that centres
			// (length - 2) six-pixel cells.
			progPW = (short) (screenWidth - ((progLicense.length - 2) * 6) >> 1);
			progHS = 160;

			uiImages = new Image[20];
			hudFrames = new short[4][];
			loadProgress = new short[] { 103, 0 };
			hudSprites = new short[8][];
			hudSizes = new byte[4][2];
			weaponIconSizes = new byte[4][2];
			cockpitRects = new short[3][4];
			hudPositions = new short[][] { { 102, 101, 95, 108 },
				{ 164, 162, 162, 162 },
				{ 102, 100, 92, 98 },
				{ 196, 193, 196, 196 } };
			spriteFrames = new short[18][];
			carImages = new Image[3][];

			cockpitRects[0][0] = 142; cockpitRects[0][1] = 59; cockpitRects[0][3] = 148;
			cockpitRects[1][0] = 119; cockpitRects[1][1] = 55; cockpitRects[1][3] = 152;
			cockpitRects[2][0] = 98; cockpitRects[2][1] = 59; cockpitRects[2][3] = 148;

			hudSizes[0][0] = 33; hudSizes[0][1] = 7;
			hudSizes[1][0] = 37; hudSizes[1][1] = 9;
			hudSizes[2][0] = 44; hudSizes[2][1] = 7;
			hudSizes[3][0] = 9; hudSizes[3][1] = 7;

			weaponIconSizes[0][0] = 33; weaponIconSizes[0][1] = 9;
			weaponIconSizes[1][0] = 38; weaponIconSizes[1][1] = 12;
			weaponIconSizes[2][0] = 55; weaponIconSizes[2][1] = 7;
			weaponIconSizes[3][0] = 42; weaponIconSizes[3][1] = 9;

			hudFrameSizes = new byte[4][2];
			hudFrameSizes[0][0] = 33; hudFrameSizes[0][1] = 12;
			hudFrameSizes[1][0] = 35; hudFrameSizes[1][1] = 17;
			hudFrameSizes[2][0] = 45; hudFrameSizes[2][1] = 17;
			hudFrameSizes[3][0] = 18; hudFrameSizes[3][1] = 17;

			softKeyLabel = 0;
			// 47 is both the height of uiImages[3] and the row count of spriteFrames[3] (176 * 47
			// = 8272).
			bottomBarHeight = 48 - 1;
			timeBonus = 30000;

			weaponSizes = new byte[4][][];

			weaponSizes[0] = new byte[3][2];
			weaponSizes[0][0][0] = 48 - 1; weaponSizes[0][0][1] = 55 - 1;
			weaponSizes[0][1][0] = 15 - 1; weaponSizes[0][1][1] = 5 - 1;
			weaponSizes[0][2][0] = 15 - 1; weaponSizes[0][2][1] = 6 - 1;

			weaponSizes[1] = new byte[3][2];
			weaponSizes[1][0][0] = 44 - 1; weaponSizes[1][0][1] = 44 - 1;
			weaponSizes[1][1][0] = 21 - 1; weaponSizes[1][1][1] = 8 - 1;
			weaponSizes[1][2][0] = 32 - 1; weaponSizes[1][2][1] = 10 - 1;

			weaponSizes[2] = new byte[3][2];
			weaponSizes[2][0][0] = 47 - 1; weaponSizes[2][0][1] = 47 - 1;
			weaponSizes[2][1][0] = 20 - 1; weaponSizes[2][1][1] = 13 - 1;
			weaponSizes[2][2][0] = 27 - 1; weaponSizes[2][2][1] = 19 - 1;

			weaponSizes[3] = new byte[2][2];
			weaponSizes[3][0][0] = 47 - 1; weaponSizes[3][0][1] = 51 - 1;
			weaponSizes[3][1][0] = 43 - 1; weaponSizes[3][1][1] = 55 - 1;
			isGameOver = false;
			crosshair = new short[1][];
			cheatBuffer = new byte[5];
			cheatBuffer[0] = 42; cheatBuffer[1] = 35; cheatBuffer[2] = 0; cheatBuffer[3] = 0;
			cheatBuffer[4] = 42;
			cheatIndex = 0;
			tintPolygon = new int[2][4];
			tintPolygon[0][1] = screenWidth;
			tintPolygon[0][2] = screenWidth;
			tintPolygon[1][2] = screenHeight;
			tintPolygon[1][3] = screenHeight;

			spriteFrames[7] = new short[2560];
			spriteFrames[11] = new short[2560];
			readShortFrames(openResource("/p.s"), 0, spriteFrames, null, 7, false, true);

			// pixels whose top nibble is fully set are marked with -1 in the second copy
			for (int iq = 0; iq < spriteFrames[7].length; iq++) {
				if ((spriteFrames[7][iq] & 0xf000) == 0xf000) {
					spriteFrames[11][iq] = -1;
				}
			}

			smallFontMetrics = new byte[2][];

			smallFontMetrics[0] = new byte[]{6, 6, 5, 5, 7, 6, 8, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 6, 5, 8, 6, 6, 8, 9, 6, 7, 5, 5, 7, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 2, 3};

			smallFontMetrics[1] = new byte[smallFontMetrics[0].length];

			// second row holds the running offsets of the widths in the first row
			for (int repPos2 = 1, repPos1 = 0; repPos2 < smallFontMetrics[1].length; repPos2++, repPos1++) {
				smallFontMetrics[1][repPos2] = (byte) (smallFontMetrics[1][repPos1] + smallFontMetrics[0][repPos1]);
			}

			fontSprites = new short[1][2043];

			readShortFrames(openResource("/tk.s"), 0x2B54, fontSprites, null, 0, false, true);

			short[][] imagesFileData = new short[1][0];

			readShortFrames(openResource("/l.s"), 0, imagesFileData, null, 0, true, true);

			backgroundImage = Image.createImage(screenWidth, screenHeight);

			DirectUtils.getDirectGraphics(backgroundImage.getGraphics()).drawPixels(imagesFileData[0], false, 0, screenWidth, 0, 0, screenWidth, screenHeight, 0, 444);

			imagesFileData = null;

			currentScreen = 0;
			paintMode = 0;

			screenState = 8;
			// compareTo gives 0 only for the exact string MIDP-1.0; every other profile gets 4.
			if (System.getProperty("microedition.profiles").compareTo("MIDP-1.0") == 0) {
				dotSize = 5;
			} else {
				dotSize = 4;
			}

			System.gc();

			frameDelay = 1000;

			// Started as the last step, so all fields set above are in place when run begins. If
			// anything above throws, the thread is never started.
			gameThread = new Thread(this);
			gameThread.start();

		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("!!!");
		}
	}

	private void loadAssets() {
		short[][] imagesFileData = new short[2][];

		// Each size is width * height of the image or strip built from it. For example, 5984 = 176
		// * 34, 11176 = 88 * 127, 8272 = 176 * 47, and 8378, 6545 and 5782 are the three
		// cockpitRects width * height products.
		spriteFrames[0] = new short[5984];
		spriteFrames[1] = new short[11176];
		spriteFrames[2] = new short[11176];
		spriteFrames[3] = new short[8272];
		spriteFrames[9] = new short[7568];
		spriteFrames[10] = new short[11088];
		spriteFrames[12] = new short[11088];
		spriteFrames[13] = new short[8378];
		spriteFrames[14] = new short[6545];
		spriteFrames[15] = new short[5782];

		loadProgress[1] = 10;

		readShortFrames(openResource("/z.s"), 0, imagesFileData, null, 0, true, true);
		// Start offsets follow the unpacked /z.s layout: 5984 skips the 176 * 34 block, 6072 is 88
		// further on, and 28336 = 5984 + 176 * 127.
		copyShortsStrided(imagesFileData[0], spriteFrames[0], 0, screenWidth, -1, screenWidth, screenWidth);
		copyShortsStrided(imagesFileData[0], spriteFrames[1], 5984, 88, -1, 88, screenWidth);
		copyShortsStrided(imagesFileData[0], spriteFrames[2], 6072, 88, -1, 88, screenWidth);
		copyShortsStrided(imagesFileData[0], spriteFrames[3], 28336, screenWidth, -1, screenWidth, screenWidth);

		loadProgress[1] = 20;

		imagesFileData[0] = null;
		DataInputStream input = openResource("/zg.s");
		// This row is shared by every frame read from /zg.s, so it must stay until the last frame
		// is read.
		readShortRow(input, imagesFileData, 1, true);

		readShortFrames(input, 0, imagesFileData, imagesFileData[1], 0, true, false);
		copyShortsStrided(imagesFileData[0], spriteFrames[9], 0, screenWidth, -1, screenWidth, screenWidth);
		imagesFileData[0] = null;

		readShortFrames(input, 0, imagesFileData, imagesFileData[1], 0, true, false);
		copyShortsStrided(imagesFileData[0], spriteFrames[10], 0, screenWidth, -1, screenWidth, screenWidth);
		imagesFileData[0] = null;

		loadProgress[1] = 30;

		readShortFrames(input, 0, imagesFileData, imagesFileData[1], 0, true, false);
		copyShortsStrided(imagesFileData[0], spriteFrames[12], 0, screenWidth, -1, screenWidth, screenWidth);
		imagesFileData[0] = null;

		readShortFrames(input, 0, imagesFileData, imagesFileData[1], 0, true, false);
		copyShortsStrided(imagesFileData[0], spriteFrames[13], 0, cockpitRects[0][0], -1, cockpitRects[0][0], cockpitRects[0][0]);
		imagesFileData[0] = null;

		loadProgress[1] = 40;

		readShortFrames(input, 0, imagesFileData, imagesFileData[1], 0, true, false);
		copyShortsStrided(imagesFileData[0], spriteFrames[14], 0, cockpitRects[1][0], -1, cockpitRects[1][0], cockpitRects[1][0]);
		imagesFileData[0] = null;

		readShortFrames(input, 0, imagesFileData, imagesFileData[1], 0, true, false);
		copyShortsStrided(imagesFileData[0], spriteFrames[15], 0, cockpitRects[2][0], -1, cockpitRects[2][0], cockpitRects[2][0]);
		imagesFileData[0] = null;
		// Released only after the final /zg.s frame; /p.s reads its own row next.
		imagesFileData[1] = null;

		loadProgress[1] = 50;
		try {
			input.close();
			DataInputStream input2 = openResource("/p.s");

			readShortRow(input2, imagesFileData, 1, true);

			readShortFrames(input2, 2308, spriteFrames, imagesFileData[1], 8, true, false);

			readShortFrames(input2, 0, hudSprites, imagesFileData[1], 0, true, false);

			readShortFrames(input2, 0, hudSprites, imagesFileData[1], 1, true, false);

			readShortFrames(input2, 0, hudSprites, imagesFileData[1], 2, true, false);

			readShortFrames(input2, 0, hudSprites, imagesFileData[1], 7, true, false);
			loadProgress[1] = 60;
			readShortFrames(input2, 0, hudSprites, imagesFileData[1], 3, true, false);

			readShortFrames(input2, 0, hudSprites, imagesFileData[1], 4, true, false);

			readShortFrames(input2, 0, hudSprites, imagesFileData[1], 5, true, false);

			readShortFrames(input2, 0, hudSprites, imagesFileData[1], 6, true, false);

			readShortFrames(input2, 0, crosshair, imagesFileData[1], 0, true, false);
			input2.close();
			loadProgress[1] = 70;

			// (176 - 12) >> 1 = 82, centring a 12-pixel item.
			crosshairX = (byte) (screenWidth - 12 >> 1);
			crosshairY = 88;

			imagesFileData = null;

			uiImages[0] = Image.createImage(screenWidth, 34);
			DirectUtils.getDirectGraphics(uiImages[0].getGraphics()).drawPixels(spriteFrames[0], false, 0, screenWidth, 0, 0, screenWidth, 34, 0, 444);
			// Each pixel array is dropped as soon as its image exists, keeping the peak heap low.
			spriteFrames[0] = null;

			uiImages[1] = Image.createImage(88, 127);
			DirectUtils.getDirectGraphics(uiImages[1].getGraphics()).drawPixels(spriteFrames[1], false, 0, 88, 0, 0, 88, 127, 0, 444);
			spriteFrames[1] = null;

			uiImages[2] = Image.createImage(88, 127);
			DirectUtils.getDirectGraphics(uiImages[2].getGraphics()).drawPixels(spriteFrames[2], false, 0, 88, 0, 0, 88, 127, 0, 444);
			spriteFrames[2] = null;

			uiImages[3] = Image.createImage(screenWidth, bottomBarHeight);
			DirectUtils.getDirectGraphics(uiImages[3].getGraphics()).drawPixels(spriteFrames[3], false, 0, screenWidth, 0, 0, screenWidth, bottomBarHeight, 0, 444);

			spriteFrames[3] = null;
			loadProgress[1] = 80;
			
			uiImages[7] = Image.createImage(screenWidth, 43);
			DirectUtils.getDirectGraphics(uiImages[7].getGraphics()).drawPixels(spriteFrames[9], false, 0, screenWidth, 0, 0, screenWidth, 43, 0, 444);
			spriteFrames[9] = null;

			uiImages[8] = Image.createImage(screenWidth, 63);
			DirectUtils.getDirectGraphics(uiImages[8].getGraphics()).drawPixels(spriteFrames[10], false, 0, screenWidth, 0, 0, screenWidth, 63, 0, 444);
			spriteFrames[10] = null;
			
			uiImages[19] = Image.createImage(screenWidth, 63);
			DirectUtils.getDirectGraphics(uiImages[19].getGraphics()).drawPixels(spriteFrames[12], false, 0, screenWidth, 0, 0, screenWidth, 63, 0, 444);
			spriteFrames[12] = null;
			loadProgress[1] = 90;

			// Sizes are hudFrameSizes width * height: 396 = 33 * 12, 595 = 35 * 17, 765 = 45 *
			// 17, 306 = 18 * 17. The source stride is 78, so offset 33 follows the 33-wide strip,
			// and 1326 = 78 * 17 begins the second band.
			hudFrames[0] = new short[396];
			copyShortsStrided(spriteFrames[8], hudFrames[0], 0, 33, -1, 33, 78);

			hudFrames[1] = new short[595];
			copyShortsStrided(spriteFrames[8], hudFrames[1], 1326, 35, -1, 35, 78);

			hudFrames[2] = new short[765];
			copyShortsStrided(spriteFrames[8], hudFrames[2], 33, 45, -1, 45, 78);

			hudFrames[3] = new short[306];
			copyShortsStrided(spriteFrames[8], hudFrames[3], 1361, 18, -1, 18, 78);

			imagesFileData = null;

			// Released only after all four hudFrames copies have read from it.
			spriteFrames[8] = null;

			loadBackdrop();

			backBuffer = Image.createImage(176, 129);
			backGraphics = backBuffer.getGraphics();
			backDirect = DirectUtils.getDirectGraphics(backGraphics);

			bullet = new short[120][];
			drawList = new short[120];
			loadProgress[1] = 100;  
			loadMenuAssets();
			loadTextTable();
			// Reached only when every step above succeeds; after an exception, screenState keeps
			// its earlier value.
			screenState = -2;

		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("init Game");
		}
	}

	public void initSineTable() {
		readSineTable();

		sinTable = new short[360];

		// sineRaw must hold at least 91 values (0 to 90 degrees), because sineRaw[90] is read when
		// iq is 0. The second quadrant mirrors the first, and the lower half negates them. For
		// example, sinTable[100] = sineRaw[80] and sinTable[200] = -sineRaw[20].
		for (int iq = 0; iq < 90; iq++) {
			sinTable[iq] = sineRaw[iq];
			sinTable[90 + iq] = sineRaw[90 - iq];
			sinTable[180 + iq] = (short) (-sineRaw[iq]);
			sinTable[270 + iq] = (short) (-sineRaw[90 - iq]);
		}

		// The raw quarter table is dropped here, so initTrigTables has to read /s.b again rather
		// than reuse it.
		sineRaw = null;
	}

	/**
	 * Skips a 4-byte header, then reads a short count and that many shorts. On error, sineRaw may
	 * be left partly filled.
	 */
	private void readSineTable() {
		DataInputStream input = openResource("/s.b");
		try {
			input.skipBytes(4);
			sineRaw = new short[input.readShort()];

			for (int iq = 0; iq < sineRaw.length; iq++) {
				sineRaw[iq] = input.readShort();
			}

			input.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only the tables from initTrigTables are dropped; sinTable is kept. initTrigTables must run
	 * again before these are used.
	 */
	public void releaseTables() {
		tanTable = null;
		stepTable = null;
		nearScaleTable = null;
		cotangentTable = null;
		atanTable = null;
	}

	public void initTrigTables() {
		readSineTable();
		
		DataInputStream input = openResource("/i.b");
		try {
			input.skipBytes(4);
			tanTable = new int[input.readShort()];
			for (int repPos2 = 0; repPos2 < tanTable.length; repPos2++) {
				tanTable[repPos2] = input.readInt();
			}
			input.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		stepTable = new int[181];

		// Indexes 0 and 90 are never written and stay 0, so there is no division by the entry at
		// tanTable[0]. tanTable needs at least 90 entries.
		for (int repPos2 = 1; repPos2 < 90; repPos2++) {
			stepTable[repPos2] = 0x80000 / tanTable[repPos2];
		}

		for (int repPos2 = 91; repPos2 < 180; repPos2++) {
			stepTable[repPos2] = tanTable[repPos2 - 90] * 128 >> 12;
		}

		stepTable[180] = 0;
		nearScaleTable = new short[91];
		// Starts at 1 because the sine of 0 is zero; nearScaleTable[0] stays 0.
		for (int repPos2 = 1; repPos2 < nearScaleTable.length; repPos2++) {
			nearScaleTable[repPos2] = (short) (0x100000 / sineRaw[repPos2]);
		}

		cotangentTable = new short[91];
		// Stops at 89, so cotangentTable[90] stays 0 where the cosine is zero.
		for (int repPos2 = 0; repPos2 < nearScaleTable.length - 1; repPos2++) {
			cotangentTable[repPos2] = (short) (0x100000 / cosine(repPos2));
		}
		buildAngleIndex();
		// sineRaw is freed only after nearScaleTable has read it.
		sineRaw = null;
	}

	/**
	 * Maps every input from 0 to 1024 to the index of the last breakpoint not above it, so results
	 * run 0..45. For example, atanTable[100] is 5 because 90 <= 100 < 108. The breakpoints must
	 * rise strictly, because idx advances at most one step per input. idx + 1 never passes 45,
	 * because the last breakpoint is exactly 1024.
	 */
	public void buildAngleIndex() {
		int idx = 0;

		short idction[] = new short[] { 0, 18, 36, 54, 72, 90, 108, 126, 144,
			162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373, 393,
			414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691,
			717, 744, 772, 800, 829, 859, 890, 922, 955, 989, 1024 };
		int iangle;
		atanTable = new short[1025];
		for (iangle = 0; iangle <= 1024; iangle++) {
			if (iangle >= idction[idx + 1]) {
				idx++;
			}
			atanTable[iangle] = (short) idx;
		}
		idction = null;
	}

	/**
	 * Builds (end - start) / 2 + 1 rows. Row i scales each j by width / (2i + start), so start
	 * must be positive to avoid dividing by zero at i = 0. Entries at or above width are marked
	 * -1. width should stay at or below 128 so that stored values stay non-negative as bytes.
	 */
	public void buildRowTable(int start, int end, int width) {
		int dt = (end - start >> 1) + 1;
		int i,j;
		byte[] row = new byte[(dt << 1) + 12];
		int w = 0;
		int wi = 0;

		rowTable = new byte[dt][];
		for (i = 0; i < dt; i++) {
			for (j = 0; j < (dt << 1) + 12; j++) {
				int val = j * width / ((i << 1) + start);

				if (val < width) {
					row[j] = (byte) val;

					// Only the first 98 in-range entries are kept; wi counts the ones past that.
					if (w < 98) {
						w++;
					} else {
						wi++;
					}
				} else {
					row[j] = -1;
				}
			}

			// The surplus is reduced by 2 and halved to give the start of the kept window. With
			// 110 in-range entries, wi goes 12, then 10, then 5, and row[5..102] is copied.
			if (wi != 0) {
				wi -= 2;
			}

			rowTable[i] = new byte[w];

			for (j = 0, wi >>= 1; j < w; j++, wi++) {
				rowTable[i][j] = row[wi];
			}
			wi = w = 0;
		}

		row = null;

	}

	/**
	 * Folds 0..359 onto 0..90 by mirroring and drops the sign, so 200 gives 20 and 300 gives 60.
	 * Inputs outside 0..359 come back unchanged.
	 */
	public int normalizeAngle(final int angle) {
		int i = angle;

		if (i >= 90 && i < 180) {
			i = 180 - i;
		} else if (i >= 180 && i < 270) {
			i -= 180;
		} else if (i >= 270 && i < 360) {
			i = 360 - i;
		}

		return i;
	}

	/**
	 * Valid for angles 0..359. Angles above 90 are shifted down by 360 so the index stays inside
	 * sinTable. For example, cosine(0) reads sinTable[90], and cosine(180) reads sinTable[90 +
	 * 180] = sinTable[270].
	 */
	public int cosine(int angle) {
		if (angle > 90) {
			angle -= 360;
		}

		return sinTable[90 - angle];
	}

	private void loadBackdrop() {
		backdropSprites = new short[1][];
		readShortFrames(openResource("/t.s"), 0, backdropSprites, null, 0,
				true, true);
	}

	private void releaseBackdrop() {
		backdropSprites = null;
	}

	/**
	 * getResourceAsStream returns null for a missing path. The wrapper is still built, so the
	 * failure only shows on the first read, inside the caller's catch.
	 */
	private DataInputStream openResource(String path) {
		return new DataInputStream(getClass().getResourceAsStream(path));
	}

	/**
	 * The count is one unsigned byte, 0..255. When alloc is false, data[i] must already hold at
	 * least that many entries. Errors are only printed and can leave the row partly filled.
	 */
	private void readShortRow(DataInputStream input, short[][] data, int i,
			boolean alloc) {
		try {
			int size = input.readUnsignedByte();
			if (alloc) {
				data[i] = new short[size];
			}

			for (int j = 0; j < size; j++) {
				data[i][j] = input.readShort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The element count is rows * cols from two header shorts read after skipping offset bytes. As
	 * in readShortRow, errors are only printed.
	 */
	private void readByteRow(DataInputStream input, int offset, byte[][] data,
			int i, boolean alloc) {
		try {
			input.skipBytes(offset);
			final short rows = input.readShort();
			final short cols = input.readShort();
			final int size = rows * cols;

			if (alloc) {
				data[i] = new byte[rows * cols];
			}

			for (int j = 0; j < size; j++) {
				data[i][j] = input.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


/**
 * A full-screen Nokia canvas. The loaders decode large arrays, turn them into images, drop the
 * arrays and call System.gc to keep peak memory down.
 */

    /**
     * Decodes one palette-indexed frame into dest[destIndex]. Each pixel is one unsigned byte that
     * indexes a short colour. With readPalette false, sharedPalette is used and the stream stays
     * open for the caller to read further frames. Any exception is only printed, which can leave
     * dest partly filled.
     */
    private void readShortFrames(DataInputStream stream, int skip, short[][] dest, short[] sharedPalette, int destIndex, boolean allocate, boolean readPalette) {
        short[] palette = null;
        try {
            if (readPalette) {
                palette = new short[stream.readUnsignedByte()];
                for (int p = 0; p < palette.length; p++) {
                    palette[p] = stream.readShort();
                }
            } else {
                palette = sharedPalette;
            }
            stream.skipBytes(skip);
            // Width times height, both read as signed shorts. A zero size reads no pixels. A
            // negative size fails the allocation and lands in the catch.
            int pixelCount = stream.readShort() * stream.readShort();
            // With allocate false, dest[destIndex] must already exist and hold at least pixelCount
            // entries.
            if (allocate) {
                dest[destIndex] = new short[pixelCount];
            }
            for (int p = 0; p < pixelCount; p++) {
                int index2 = stream.readUnsignedByte();
                dest[destIndex][p] = palette[index2];
            }
            // The stream is closed only when this call read the palette itself.
            if (readPalette) {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadMenuAssets() {
        short[][] buffer = new short[4][];
        loadProgress[1] = (short) (loadProgress[1] + 10);
        DataInputStream stream = openResource("/m.s");
        readShortRow(stream, buffer, 3, true);
        loadProgress[1] = (short) (loadProgress[1] + 5);
        readShortFrames(stream, 0, spriteFrames, buffer[3], 4, true, false);
        loadProgress[1] = (short) (loadProgress[1] + 5);
        readShortFrames(stream, 0, spriteFrames, buffer[3], 5, true, false);
        loadProgress[1] = (short) (loadProgress[1] + 5);
        readShortFrames(stream, 0, spriteFrames, buffer[3], 6, true, false);
        loadProgress[1] = (short) (loadProgress[1] + 5);
        // The palette is needed only for the three frame reads above.
        buffer[3] = null;
        try {
            stream.close();
            stream = null;
        } catch (Exception e) {

        }

        // -16777216 is 0xFF000000, an opaque black fill. Format 444 means 12-bit RGB shorts, so
        // spriteFrames[4] must hold screenWidth*127 values. The frame is dropped right after
        // drawing to free memory.
        uiImages[4] = DirectUtils.createImage(screenWidth, 127, -16777216);
        DirectUtils.getDirectGraphics(uiImages[4].getGraphics()).drawPixels(spriteFrames[4], false, 0, screenWidth, 0, 0, screenWidth, 127, 0, 444);
        spriteFrames[4] = null;
        loadProgress[1] = (short) (loadProgress[1] + 5);
        uiImages[5] = DirectUtils.createImage(screenWidth, 127, -16777216);
        DirectUtils.getDirectGraphics(uiImages[5].getGraphics()).drawPixels(spriteFrames[5], false, 0, screenWidth, 0, 0, screenWidth, 127, 0, 444);
        spriteFrames[5] = null;
        loadProgress[1] = (short) (loadProgress[1] + 5);
        uiImages[6] = DirectUtils.createImage(screenWidth, 127, -16777216);
        DirectUtils.getDirectGraphics(uiImages[6].getGraphics()).drawPixels(spriteFrames[6], false, 0, screenWidth, 0, 0, screenWidth, 127, 0, 444);
        spriteFrames[6] = null;
        loadProgress[1] = (short) (loadProgress[1] + 5);
        stream = openResource("/mp.s");
        readShortRow(stream, buffer, 3, true);
        readShortFrames(stream, 0, buffer, buffer[3], 1, true, false);
        loadProgress[1] = (short) (loadProgress[1] + 5);
        readShortFrames(stream, 0, buffer, buffer[3], 0, true, false);
        loadProgress[1] = (short) (loadProgress[1] + 5);
        buffer[3] = null;

        try {
            stream.close();
        } catch (Exception e) {

        }
        buffer[2] = new short[2480];
        loadProgress[1] = (short) (loadProgress[1] + 2);
        int index = 0;

        while (index < 10) {
            // index/5 picks source buffer 0 or 1, and index%5 picks one of five 124x20 strips of
            // 2480 shorts. Example: index 7 reads buffer[1] from offset 4960.
            copyShortsStrided(buffer[index / 5], buffer[2], 2480 * (index % 5), 124, -1, 124, 124);
            uiImages[9 + index] = Image.createImage(124, 20);
            DirectUtils.getDirectGraphics(uiImages[9 + index].getGraphics()).drawPixels(buffer[2], false, 0, 124, 0, 0, 124, 20, 0, 444);
            index++;
        }

        buffer = null;
        loadProgress[1] = (short) (loadProgress[1] + 4);
        menuOffsets = new byte[]{25, 17, 37, 57, 77, 97};
        offsetY = 0;
        try {
            stream.close();
            stream = null;
        } catch (Exception e) {

        }
        System.gc();
        // Rounds progress up to the next multiple of 100. The steps above add 61, so a start of 0
        // ends at 100.
        loadProgress[1] = (short) (loadProgress[1] - loadProgress[1] % 100 + 100);
    }

    private void initDialogText() {
        dialogGlyphs = new byte[8][];
        dialogGlyphs = new byte[8][];
        dialogGlyphs[0] = new byte[]{8, 3, 16, 0, 43, 14, 10, 14, 13, 25, 5, 13, 0};
        dialogGlyphs[1] = new byte[]{15, 5, 16, 5, 8, 3, 16, 0, 18, 27};
        dialogGlyphs[2] = new byte[]{2, 5, 16, 13, 19, 18, 27, 17, 30, 43, 2, 43, 12, 5, 13, 29};
        dialogGlyphs[3] = new byte[]{42, 39, 36, 39, 17, 13, 5, 26, 5, 38, 8, 5, 39, 2, 38, 8, 7};
        dialogGlyphs[4] = new byte[]{44, 39, 36, 39, 15, 14, 2, 14, 16, 14, 18, 39, 38, 0, 12, 5, 2, 14};
        dialogGlyphs[5] = new byte[]{45, 39, 36, 39, 38, 0, 7, 0, 27, 39, 2, 39, 8, 3, 16, 19};
        dialogGlyphs[6] = new byte[]{46, 39, 36, 39, 15, 14, 2, 14, 16, 14, 18, 39, 38, 0, 15, 16, 0, 2, 14};
        dialogGlyphs[7] = new byte[]{48, 39, 36, 39, 17, 13, 5, 26, 5, 38, 8, 5, 39, 2, 2, 5, 16, 21};
    }

    /**
     * Releases the images built in loadMenuAssets.
     */
    private void releaseLevelData() {
        int index = 0;

        while (index < 10) {
            uiImages[9 + index] = null;
            ++index;
        }

        uiImages[4] = null;
        uiImages[5] = null;
        uiImages[6] = null;
        spriteFrames[16] = null;
        spriteFrames[17] = null;
        menuOffsets = null;
        fontGlyphs = null;
        System.gc();
    }

    public void initHud() {
        hintGlyphs = new byte[2][];
        hintGlyphs[0] = new byte[]{-1, -1, -1};
        // Only the call that finds hintDeadline at 0 builds the hint and gives it 5 seconds. Any
        // other call sets -1, which is not 0, so later calls also skip the hint.
        if (hintDeadline == 0L) {
            hintGlyphs[1] = new byte[]{19, 16, 14, 2, 5, 13, 27, 43, 43, 43};
            // Digits are stored as 31 plus the digit. Example: currentLevel 11 gives 12, which
            // writes 32 and 33 into slots 8 and 9. Below 10 only slot 8 is written, and slot 9
            // keeps 43. The two-digit branch covers up to 99.
            byte nextCombo = (byte) (currentLevel + 1);
            if (nextCombo < 10) {
                hintGlyphs[1][8] = (byte) (31 + nextCombo % 10);
            } else {
                hintGlyphs[1][8] = (byte) (31 + nextCombo / 10);
                hintGlyphs[1][9] = (byte) (31 + nextCombo % 10);
            }

            hintDeadline = System.currentTimeMillis() + 5000L;
        } else {
            hintDeadline = -1L;
        }

        bobX = new short[]{1, 1, 2, 2, 3, 4, 4, 5, 5, 5, 4, 4, 3, 2, 2, 1};
        bobY = new short[]{7, 7, 8, 9, 10, 10, 11, 11, 12, 11, 11, 10, 10, 9, 8, 7};
        slotCount = 4;
    }

    public void clearHudArrays() {
        hintGlyphs = null;
        bobX = null;
        bobY = null;
    }

    /**
     * Nulls every array the level loaders fill, so nothing from the previous level stays
     * reachable.
     */
    public void releaseAllData() {
        backgroundPixels = null;
        wallTextures = null;
        palettes = null;
        elementImages = null;
        elementSizes = null;
        enemyImages = null;
        enemySizes = null;
        enemyOverlaySizes = null;
        effectImages = null;
        effectSizes = null;
        altImages = null;
        overlayMasks = null;
        imageData = null;
        labelSprites = null;
        bannerImages = null;
        columnHeights = null;
        lineTable = null;
        columnDepths = null;
        textureColumns = null;
        columnTextures = null;
        columnFaces = null;
        columnCells = null;
        clearHudArrays();
        releaseTables();
        weaponSprites = null;
    }

    public void loadGameData() {
        int stride = 0;
        int consumed = 0;
        int blockSize = 1028;

        try {
            loadProgress[1] = 10;
            wallTextures = new byte[26][];
            palettes = new short[8][];
            DataInputStream stream = openResource("/g.s");
            readShortRow(stream, palettes, 0, true);

            try {
                for (int index = 0; index < wallImageIds.length; ++index) {
                    ++loadProgress[1];
                    wallTextures[wallImageIds[index]] = new byte[1024];
                    // Each block in /g.s takes 1028 bytes, and consumed counts the bytes already
                    // passed. The skip is the gap from there to the target block. Example for
                    // wallImageIds {3, 5}: skip 3084, consumed becomes 4112, then skip 5*1028-4112 =
                    // 1028. This needs wallImageIds in rising order with no duplicates, because a
                    // negative skip moves nothing.
                    stride = wallImageIds[index] * blockSize - consumed;
                    stream.skipBytes(stride);
                    if (wallImageIds[index] != 0 && wallImageIds[index] != 25) {
                        readByteRow(stream, 0, wallTextures, wallImageIds[index], false);
                    } else {
                        byte animId = wallImageIds[index];
                        byte[][] blockBuffer = new byte[1][];
                        readByteRow(stream, 0, blockBuffer, 0, true);
                        if (wallImageIds[index] == 0) {
                            // Block 0 is always followed by block 1. The next wallImageIds entry is
                            // consumed here without being looked at, and block 1 is read in its
                            // place.
                            ++index;
                            wallTextures[1] = new byte[1024];
                            readByteRow(stream, 0, wallTextures, 1, false);
                            // Counts the extra block 1 so the next skip starts from the right
                            // place.
                            stride += blockSize;
                        }

                        // Uses animId, not wallImageIds[index], because index may have moved on at
                        // the step above. The base block picked through tileAnimFrames must
                        // already be filled at this point.
                        maskTiles(wallTextures[tileAnimFrames[animId == 0 ? 0 : 1]], blockBuffer[0], wallTextures[animId]);
                        blockBuffer = null;
                    }

                    consumed += stride + blockSize;
                }

                stream.close();
                stream = null;
            } catch (Exception e) {

            }

            loadProgress[1] += 5;
            loadTileTables();
            initSizeTables();
            initFrames();
            loadWorldFrames();
            this.loadProgress[1] = 90;
            columnHeights = new short[88];
            buildRowTable(12, 220, 32);
            columnDepths = new short[88];
            textureColumns = new short[88];
            columnTextures = new byte[88];
            columnFaces = new byte[88];
            columnCells = new short[88];
            initHud();
            initTrigTables();
            tintPolygon[1][0] = 45;
            tintPolygon[1][1] = 45;
            tintPolygon[1][2] = screenHeight - 65;
            tintPolygon[1][3] = screenHeight - 65;
            // A scratch pixel area 98 rows high across the full screen width.
            backgroundPixels = new short[screenWidth * 98];
            weaponX = 15;
            loadProgress[1] = 100;
            System.gc();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a 1024-entry map filled with -1 and writes 0..count-1 into a rectangle rowLength wide
     * that starts at startOffset and moves rowStride per row. Example (0, 367, 12, 120, 32): ten
     * rows, the last entry at 367+9*32+11 = 666. Counts up to 127 keep every value distinct from
     * -1.
     */
    private void buildSheetMask(int index, int startOffset, int rowLength, int count, int rowStride) {
        int col = 0;
        int offset = startOffset;
        overlayMasks[index] = new byte[1024];
        int p;
        for (p = 0; p < overlayMasks[index].length; p++) {
            overlayMasks[index][p] = -1;
        }
        p = 0;
        while (p < count) {
            overlayMasks[index][col + offset] = (byte) p;
            if (++col == rowLength) {
                col = 0;
                offset += rowStride;
            }
            p++;
        }
    }

    private void loadWorldFrames() {
        DataInputStream stream = null;
        weaponSprites = new short[4][][];
        weaponSprites[0] = new short[3][];
        weaponSprites[1] = new short[3][];
        weaponSprites[2] = new short[3][];
        weaponSprites[3] = new short[2][];
        for (int groupIndex = 0; groupIndex < 4; groupIndex++) {
            for (int partIndex = 0; partIndex < 3; partIndex++) {
                weaponSprites[groupIndex][partIndex] = new short[weaponSizes[groupIndex][partIndex][0] * weaponSizes[groupIndex][partIndex][1]];
                // Group 3 has only two parts, so the loop stops before writing index 2.
                if (groupIndex == 3 && partIndex == 1) {
                    break;
                }
            }
        }
        // Slot 1 holds the shared palette for all five reads, and slot 0 receives each decoded
        // sheet in turn.
        short[][] tempBuffer = new short[2][];
        // 读取 w.s 文件
        stream = openResource("/w.s");
        readShortRow(stream, tempBuffer, 1, true);
        // 读取并拷贝第一组
        readShortFrames(stream, 0, tempBuffer, tempBuffer[1], 0, true, false);
        // Each source sheet is split into parts of the sizes in weaponSizes, read as width and
        // height. 61, 51 and 58 are the sheet widths.
        copyShortsStrided(tempBuffer[0], weaponSprites[0][0], 14, weaponSizes[0][0][0], -1, weaponSizes[0][0][0], 61);
        copyShortsStrided(tempBuffer[0], weaponSprites[0][1], 122, weaponSizes[0][1][0], -1, weaponSizes[0][1][0], 61);
        copyShortsStrided(tempBuffer[0], weaponSprites[0][2], 366, weaponSizes[0][2][0], -1, weaponSizes[0][2][0], 61);
        tempBuffer[0] = null;
        // 读取并拷贝第二组
        readShortFrames(stream, 0, tempBuffer, tempBuffer[1], 0, true, false);
        copyShortsStrided(tempBuffer[0], weaponSprites[1][0], 8, weaponSizes[1][0][0], -1, weaponSizes[1][0][0], 51);
        copyShortsStrided(tempBuffer[0], weaponSprites[1][1], 2275, weaponSizes[1][1][0], -1, weaponSizes[1][1][0], 51);
        copyShortsStrided(tempBuffer[0], weaponSprites[1][2], 2142, weaponSizes[1][2][0], -1, weaponSizes[1][2][0], 51);
        tempBuffer[0] = null;
        // 读取并拷贝第三组
        readShortFrames(stream, 0, tempBuffer, tempBuffer[1], 0, true, false);
        copyShortsStrided(tempBuffer[0], weaponSprites[2][0], 0, weaponSizes[2][0][0], -1, weaponSizes[2][0][0], 58);
        copyShortsStrided(tempBuffer[0], weaponSprites[2][1], 2707, weaponSizes[2][1][0], -1, weaponSizes[2][1][0], 58);
        copyShortsStrided(tempBuffer[0], weaponSprites[2][2], 2681, weaponSizes[2][2][0], -1, weaponSizes[2][2][0], 58);
        tempBuffer[0] = null;
        // 读取并拷贝第四组
        readShortFrames(stream, 0, tempBuffer, tempBuffer[1], 0, true, false);
        copyShortsStrided(tempBuffer[0], weaponSprites[3][0], 0, weaponSizes[3][0][0], -1, weaponSizes[3][0][0], weaponSizes[3][0][0]);
        tempBuffer[0] = null;
        // 读取并拷贝第五组
        readShortFrames(stream, 0, tempBuffer, tempBuffer[1], 0, true, false);
        copyShortsStrided(tempBuffer[0], weaponSprites[3][1], 0, weaponSizes[3][1][0], -1, weaponSizes[3][1][0], weaponSizes[3][1][0]);
        try {
            stream.close();
            stream = null;
        } catch (Exception ignore) { }
        stream = null;
        tempBuffer = null;
    }

    private void loadTileTables() {
        elementSizes = new byte[23][];
        elementSizes[0] = new byte[]{20, 22};
        elementSizes[1] = new byte[]{16, 22};
        elementSizes[2] = new byte[]{30, 22};
        elementSizes[3] = new byte[]{70, 50};
        elementSizes[4] = new byte[]{90, 29};
        elementSizes[5] = new byte[]{53, 70};
        elementSizes[6] = new byte[]{66, 57};
        elementSizes[7] = new byte[]{63, 82};
        elementSizes[8] = new byte[]{77, 48};
        elementSizes[9] = new byte[]{57, 44};
        elementSizes[10] = new byte[]{54, 72};
        elementSizes[11] = new byte[]{21, 48};
        elementSizes[12] = new byte[]{21, 48};
        elementSizes[13] = new byte[]{46, 38};
        elementSizes[14] = new byte[]{66, 22};
        elementSizes[15] = new byte[]{59, 22};
        elementSizes[16] = new byte[]{44, 29};
        elementSizes[17] = new byte[]{13, 13};
        elementSizes[18] = new byte[]{21, 43};
        elementSizes[19] = new byte[]{27, 40};
        elementSizes[20] = new byte[]{28, 18};
        elementSizes[21] = new byte[]{12, 10};
        elementSizes[22] = new byte[]{15, 20};
        elementImages = new byte[20][];
        int index = 0;
        while (index < 17) {
            // Only indexes 0 to 16 are sized here. Indexes 17 to 19 are sized further down from
            // elementSizes[21].
            elementImages[index] = new byte[elementSizes[index][0] * elementSizes[index][1]];
            ++index;
        }

        loadProgress[1] += 5;
        byte[][] chunk = new byte[1][];
        DataInputStream stream = openResource("/h.s");
        readShortRow(stream, palettes, 1, true);
        readByteRow(stream, 0, chunk, 0, true);

        int sheetWidth = 66;
        // Sheet width 66 is 20+16+30, so the three images lie side by side in one row.
        copyBytesStrided(chunk[0], elementImages[0], 0, 20, -1, 20, sheetWidth);
        copyBytesStrided(chunk[0], elementImages[1], 20, 16, -1, 16, sheetWidth);
        copyBytesStrided(chunk[0], elementImages[2], 36, 30, -1, 30, sheetWidth);
        chunk[0] = null;
        readByteRow(stream, 0, elementImages, 3, false);
        readByteRow(stream, 0, elementImages, 4, false);
        readByteRow(stream, 0, elementImages, 5, false);
        readByteRow(stream, 0, elementImages, 6, false);
        readByteRow(stream, 0, elementImages, 7, false);
        readByteRow(stream, 0, elementImages, 8, false);
        readByteRow(stream, 0, elementImages, 9, false);
        readByteRow(stream, 0, elementImages, 10, false);
        loadProgress[1] += 3;
        // Each chunk is dropped before the next read so only one sheet is held at a time.
        readByteRow(stream, 0, chunk, 0, true);

        altImages = new byte[2][3][];

        int part;
        for (index = 0; index < 2; ++index) {
            for (part = 0; part < 3; ++part) {
                // Part sizes come from elementSizes entries 18 to 20.
                altImages[index][part] = new byte[elementSizes[18 + part][0] * elementSizes[18 + part][1]];
            }
        }

        // 97 is 21+21+27+28. The offsets step across the sheet, and the alternate parts start a
        // few rows down.
        sheetWidth = 97;
        copyBytesStrided(chunk[0], elementImages[11], 0, 21, -1, 21, sheetWidth);
        copyBytesStrided(chunk[0], altImages[0][0], 5 * sheetWidth + 21, 21, -1, 21, sheetWidth);
        copyBytesStrided(chunk[0], altImages[0][1], 8 * sheetWidth + 42, 27, -1, 27, sheetWidth);
        copyBytesStrided(chunk[0], altImages[0][2], 30 * sheetWidth + 69, 28, -1, 28, sheetWidth);
        chunk[0] = null;
        readByteRow(stream, 0, chunk, 0, true);
        copyBytesStrided(chunk[0], elementImages[12], 0, 21, -1, 21, sheetWidth);
        copyBytesStrided(chunk[0], altImages[1][0], 5 * sheetWidth + 21, 21, -1, 21, sheetWidth);
        copyBytesStrided(chunk[0], altImages[1][1], 8 * sheetWidth + 42, 27, -1, 27, sheetWidth);
        copyBytesStrided(chunk[0], altImages[1][2], 30 * sheetWidth + 69, 28, -1, 28, sheetWidth);
        chunk[0] = null;
        readByteRow(stream, 0, chunk, 0, true);
        sheetWidth = 59;
        copyBytesStrided(chunk[0], elementImages[13], 0, 46, -1, 46, sheetWidth);
        // elementImages[13] is 46x38, so elementImages[15] starts on row 38 directly below it.
        copyBytesStrided(chunk[0], elementImages[15], sheetWidth * 38, 59, -1, 59, sheetWidth);
        chunk[0] = null;
        loadProgress[1] += 3;
        elementImages[17] = new byte[elementSizes[21][0] * elementSizes[21][1]];
        elementImages[18] = new byte[elementSizes[21][0] * elementSizes[21][1]];
        elementImages[19] = new byte[elementSizes[21][0] * elementSizes[21][1]];
        readByteRow(stream, 0, chunk, 0, true);
        // Three 12-wide frames side by side, giving a sheet width of 36.
        copyBytesStrided(chunk[0], elementImages[17], 0, 12, -1, 12, 36);
        copyBytesStrided(chunk[0], elementImages[18], 12, 12, -1, 12, 36);
        copyBytesStrided(chunk[0], elementImages[19], 24, 12, -1, 12, 36);
        overlayMasks = new byte[2][];
        buildSheetMask(0, 367, 12, elementImages[17].length, 32);
        buildSheetMask(1, 357, 12, elementImages[17].length, 32);
        chunk[0] = null;
        readByteRow(stream, 0, elementImages, 16, false);
        loadProgress[1] += 3;
        imageData = new byte[3][][];
        imageData[0] = new byte[][]{{0, 1, 5, 2, 3, 4, 5, 6}};
        imageData[1] = new byte[7][];
        imageData[1][0] = new byte[]{27, 27};
        imageData[1][1] = new byte[]{19, 27};
        imageData[1][2] = new byte[]{20, 27};
        imageData[1][3] = new byte[]{27, 27};
        imageData[1][4] = new byte[]{19, 27};
        imageData[1][5] = new byte[]{2, 27};
        imageData[1][6] = new byte[]{19, 27};
        imageData[2] = new byte[7][];
        readByteRow(stream, 304, chunk, 0, true);
        // 133 is the sum of the widths 27+19+20+27+19+2+19 at the offsets used below.
        sheetWidth = 133;

        for (part = 0; part < imageData[2].length; ++part) {
            imageData[2][part] = new byte[imageData[1][part][0] * imageData[1][part][1]];
        }

        copyBytesStrided(chunk[0], imageData[2][0], 0, imageData[1][0][0], -1, imageData[1][0][0], sheetWidth);
        copyBytesStrided(chunk[0], imageData[2][1], 27, imageData[1][1][0], -1, imageData[1][1][0], sheetWidth);
        copyBytesStrided(chunk[0], imageData[2][2], 46, imageData[1][2][0], -1, imageData[1][2][0], sheetWidth);
        copyBytesStrided(chunk[0], imageData[2][3], 66, imageData[1][3][0], -1, imageData[1][3][0], sheetWidth);
        copyBytesStrided(chunk[0], imageData[2][4], 93, imageData[1][4][0], -1, imageData[1][4][0], sheetWidth);
        copyBytesStrided(chunk[0], imageData[2][5], 112, imageData[1][5][0], -1, imageData[1][5][0], sheetWidth);
        copyBytesStrided(chunk[0], imageData[2][6], 114, imageData[1][6][0], -1, imageData[1][6][0], sheetWidth);
        loadProgress[1] += 3;
        chunk = null;

        readByteRow(stream, 0, elementImages, 14, false);
        try {
            stream.close();
            stream = null;
        } catch (Exception e) {

        }
        short[][] pixelBuffers = new short[2][];
        sheetWidth = 59;
        stream = openResource("/h.s");
        readShortRow(stream, pixelBuffers, 1, true);
        // /h.s is opened again from its start, and the 39648-byte skip reaches the frame wanted
        // here.
        readShortFrames(stream, 39648, pixelBuffers, pixelBuffers[1], 0, true, false);
        labelSprites = new short[2][];
        labelSprites[0] = new short[elementSizes[17][0] * elementSizes[17][1]];
        copyShortsStrided(pixelBuffers[0], labelSprites[0], 46, 13, -1, 13, sheetWidth);
        pixelBuffers[0] = null;
        labelSprites[1] = new short[elementSizes[22][0] * elementSizes[22][1]];
        // labelSprites[1] is allocated just above as 15x20, because allocate is false.
        readShortFrames(stream, 1644, labelSprites, pixelBuffers[1], 1, false, false);
        try {
            stream.close();
            stream = null;
        } catch (Exception e) {

        }
        pixelBuffers = null;
        loadProgress[1] += 3;
        pixelBuffers = new short[3][];
        stream = openResource("/tk.s");
        readShortRow(stream, pixelBuffers, 2, true);
        readShortFrames(stream, 0, pixelBuffers, pixelBuffers[2], 0, true, false);
        readShortFrames(stream, 2047, pixelBuffers, pixelBuffers[2], 1, true, false);
        try {
            stream.close();
            stream = null;
        } catch (Exception e) {

        }
        stream = null;
        pixelBuffers[2] = null;

        bannerImages = new Image[2];
        bannerImages[0] = DirectUtils.createImage(176, 63, -16777216);
        DirectUtils.getDirectGraphics(bannerImages[0].getGraphics()).drawPixels(pixelBuffers[0], false, 0, 176, 0, 0, 176, 63, 0, 444);
        bannerImages[1] = DirectUtils.createImage(5, 8, -16777216);
        // This one keeps alpha. Format 4444 is ARGB shorts, unlike the opaque 444 banner.
        DirectUtils.getDirectGraphics(bannerImages[1].getGraphics()).drawPixels(pixelBuffers[1], true, 0, 5, 0, 0, 5, 8, 0, 4444);
        pixelBuffers = null;
    }

    private void loadTextTable() {
        DataInputStream stream = openResource("/t.b");

        try {
            // 跳过文件头（2 字节）
            stream.skipBytes(2);
            // 读取大行数
            int tGSize = stream.readShort();
            // 创建大行表（下标 1 开始）
            this.pages = new byte[tGSize + 1][][];
            // 遍历大行
            for (int r = 1; r < this.pages.length; r++) {
                // 读取中行数
                int numMRows = stream.readShort();
                // 创建中行表
                this.pages[r] = new byte[numMRows][];
                // 遍历中行
                for (int s = 0; s < this.pages[r].length; s++) {
                    // 读取小行长度
                    short smallRowLength = stream.readShort();
                    // 创建小行数据
                    this.pages[r][s] = new byte[smallRowLength];
                    // 读取字符
                    for (int c = 0; c < this.pages[r][s].length; c++) {
                        this.pages[r][s][c] = stream.readByte();
                    }
                }
            }
            stream.close();
            stream = null;
            // 每项的宽度，以及由宽度累加得到的起始偏移
            this.bigFontMetrics = new byte[2][];
            this.bigFontMetrics[0] = new byte[]{5, 5, 4, 4, 5, 5, 7, 4, 5, 5, 5, 4, 5, 5, 5, 5, 5, 4, 5, 4, 7, 5, 5, 2, 1, 5, 6, 6, 6, 4, 4, 6, 4, 1, 2, 1, 3, 5, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
            this.bigFontMetrics[1] = new byte[this.bigFontMetrics[0].length];
            int i = 1;
            int j = 0;
            while (i < this.bigFontMetrics[1].length) {
                this.bigFontMetrics[1][i] = (byte) (this.bigFontMetrics[1][j] + this.bigFontMetrics[0][j]);
                i++;
                j++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	/**
	 * Requires drawList, bullet and palettes to exist. bullet must be at least as
	 * long as drawList, since the loop is bounded by drawList.length.
	 */
	private void initFrames() {
		for (int i = 0; i < drawList.length; i++) {
			bullet[i] = null;
			drawList[i] = -1;
		}
		effectSizes = new byte[8][][];
		effectImages = new byte[8][][];
		effectSizes[0] = new byte[4][];
		effectSizes[0][0] = new byte[]{7, 8};
		effectSizes[0][1] = new byte[]{24, 15};
		effectSizes[0][2] = new byte[]{25, 14};
		effectSizes[0][3] = new byte[]{22, 20};
		effectSizes[1] = new byte[3][];
		effectSizes[1][0] = new byte[]{23, 20};
		effectSizes[1][1] = new byte[]{20, 23};
		effectSizes[1][2] = new byte[]{23, 20};
		effectSizes[2] = new byte[4][];
		effectSizes[2][0] = new byte[]{9, 8};
		effectSizes[2][1] = new byte[]{12, 12};
		effectSizes[2][2] = new byte[]{17, 20};
		effectSizes[2][3] = new byte[]{17, 20};
		effectSizes[3] = new byte[3][];
		effectSizes[3][0] = new byte[]{27, 31};
		effectSizes[3][1] = new byte[]{25, 31};
		effectSizes[3][2] = new byte[]{34, 26};
		effectSizes[4] = new byte[4][];
		effectSizes[4][0] = new byte[]{21, 18};
		effectSizes[4][1] = new byte[]{25, 21};
		effectSizes[4][2] = new byte[]{41, 31};
		effectSizes[4][3] = new byte[]{38, 30};
		effectSizes[5] = new byte[4][];
		effectSizes[5][0] = new byte[]{24, 23};
		effectSizes[5][1] = new byte[]{23, 23};
		effectSizes[5][2] = new byte[]{24, 23};
		effectSizes[5][3] = new byte[]{23, 23};
		effectSizes[6] = new byte[4][];
		effectSizes[6][0] = new byte[]{24, 24};
		effectSizes[6][1] = new byte[]{24, 24};
		effectSizes[6][2] = new byte[]{24, 24};
		effectSizes[6][3] = new byte[]{24, 24};
		effectSizes[7] = new byte[4][];
		effectSizes[7][0] = new byte[]{24, 24};
		effectSizes[7][1] = new byte[]{24, 24};
		effectSizes[7][2] = new byte[]{24, 24};
		effectSizes[7][3] = new byte[]{24, 24};
		for (int i = 0; i < effectImages.length; i++) {
			effectImages[i] = new byte[effectSizes[i].length][];
			for (int j = 0; j < effectImages[i].length; j++) {
				// Each buffer holds width × height bytes from the matching effectSizes pair. For
				// example, {7, 8} gives 56 bytes, so the width passed to copyBytesStrided below
				// must equal the pair's first value.
				effectImages[i][j] = new byte[effectSizes[i][j][0] * effectSizes[i][j][1]];
			}
		}
		byte[][] mapData = new byte[1][];
		DataInputStream input = openResource("/f.s");
		readShortRow(input, palettes, 2, true);
		// The stream is read strictly in sequence: one short row into palettes[2], then eight byte
		// sheets in effectImages order. Reordering these blocks misreads the resource.
		readByteRow(input, 0, mapData, 0, true);
		int srcWidth = 78;
		// Offsets are row × srcWidth + column in the sheet just read. This frame starts at row 6,
		// column 0, which is byte 468 of a 78-wide sheet. The last frame of this sheet ends at
		// column 56 + 22 = 78.
		copyBytesStrided(mapData[0], effectImages[0][0], srcWidth * 6, 7, -1, 7, srcWidth);
		copyBytesStrided(mapData[0], effectImages[0][1], srcWidth * 3 + 7, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], effectImages[0][2], srcWidth * 3 + 31, 25, -1, 25, srcWidth);
		copyBytesStrided(mapData[0], effectImages[0][3], srcWidth * 0 + 56, 22, -1, 22, srcWidth);
		// Dropping the reference before the next read means the previous sheet no longer needs to
		// stay reachable while the next one loads.
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 66;
		copyBytesStrided(mapData[0], effectImages[1][0], srcWidth * 0 + 0, 23, -1, 23, srcWidth);
		copyBytesStrided(mapData[0], effectImages[1][1], srcWidth * 0 + 23, 20, -1, 20, srcWidth);
		copyBytesStrided(mapData[0], effectImages[1][2], srcWidth * 0 + 43, 23, -1, 23, srcWidth);
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 55;
		copyBytesStrided(mapData[0], effectImages[2][0], srcWidth * 5, 9, -1, 9, srcWidth);
		copyBytesStrided(mapData[0], effectImages[2][1], srcWidth * 4 + 9, 12, -1, 12, srcWidth);
		copyBytesStrided(mapData[0], effectImages[2][2], srcWidth * 0 + 21, 17, -1, 17, srcWidth);
		copyBytesStrided(mapData[0], effectImages[2][3], srcWidth * 0 + 38, 17, -1, 17, srcWidth);
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 86;
		copyBytesStrided(mapData[0], effectImages[3][0], srcWidth * 0 + 0, 27, -1, 27, srcWidth);
		copyBytesStrided(mapData[0], effectImages[3][1], srcWidth * 0 + 27, 25, -1, 25, srcWidth);
		copyBytesStrided(mapData[0], effectImages[3][2], srcWidth * 5 + 52, 34, -1, 34, srcWidth);
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 126;
		copyBytesStrided(mapData[0], effectImages[4][0], srcWidth * 13, 21, -1, 21, srcWidth);
		copyBytesStrided(mapData[0], effectImages[4][1], srcWidth * 10 + 21, 25, -1, 25, srcWidth);
		copyBytesStrided(mapData[0], effectImages[4][2], srcWidth * 0 + 46, 41, -1, 41, srcWidth);
		copyBytesStrided(mapData[0], effectImages[4][3], srcWidth * 0 + 87, 38, -1, 38, srcWidth);
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 94;
		copyBytesStrided(mapData[0], effectImages[5][0], srcWidth * 0 + 0, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], effectImages[5][1], srcWidth * 0 + 24, 23, -1, 23, srcWidth);
		copyBytesStrided(mapData[0], effectImages[5][2], srcWidth * 0 + 47, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], effectImages[5][3], srcWidth * 0 + 71, 23, -1, 23, srcWidth);
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 96;
		// Four 24-wide frames side by side fill the 96-byte row exactly. Sheets 5 and 1 do the
		// same with 24 + 23 + 24 + 23 = 94 and 23 + 20 + 23 = 66.
		copyBytesStrided(mapData[0], effectImages[6][0], srcWidth * 0 + 0, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], effectImages[6][1], srcWidth * 0 + 24, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], effectImages[6][2], srcWidth * 0 + 48, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], effectImages[6][3], srcWidth * 0 + 72, 24, -1, 24, srcWidth);
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 96;
		copyBytesStrided(mapData[0], effectImages[7][0], srcWidth * 0 + 0, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], effectImages[7][1], srcWidth * 0 + 24, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], effectImages[7][2], srcWidth * 0 + 48, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], effectImages[7][3], srcWidth * 0 + 72, 24, -1, 24, srcWidth);
		mapData[0] = null;
		// A failed close is ignored because every frame has already been copied out.
		try {
			input.close();
		} catch (Exception ex) {
		}
		input = null;
	}

	/**
	 * posX and posY here are the parameters, which hide the posX field. heading is the field,
	 * captured when the entry is created.
	 */
	private void initEntry(short slot, short posX, short posY, int entryType, int width, int entrySize, byte entryMode, int birthTime) {
		int entryWidth = 0;
		// The mode fixes the array length, and mode 1 writes up to index 24 so it needs all 25
		// slots. Any other mode leaves the length at 0, so the first store throws
		// ArrayIndexOutOfBoundsException.
		switch (entryMode) {
			case 0:
				entryWidth = 21;
				break;
			case 1:
				entryWidth = 25;
				break;
			case 2:
				entryWidth = 23;
				break;
		}
		// The slot's previous array is replaced, not reused, so any state it held is discarded.
		bullet[slot] = new short[entryWidth];
		bullet[slot][0] = posX;
		bullet[slot][1] = posY;
		bullet[slot][2] = (short) entryType;
		bullet[slot][3] = (short) width;
		// Slots 4 and 5 start equal to slots 0 and 1. Indices 6 to 14 are left at zero in every
		// mode.
		bullet[slot][4] = posX;
		bullet[slot][5] = posY;
		// Mode 1 always stores -10 here and ignores entrySize.
		bullet[slot][16] = (short) (entryMode == 1 ? -10 : entrySize);
		bullet[slot][17] = (short) (heading);
		if (entryMode == 1) {
			bullet[slot][15] = -1;
			bullet[slot][18] = 38;
			bullet[slot][19] = 5;
			bullet[slot][20] = 1;
			bullet[slot][21] = 1;
			bullet[slot][22] = posX;
			bullet[slot][23] = posY;
			// The cast keeps only the low 16 bits, so a birthTime of 40000 is stored as -25536.
			bullet[slot][24] = (short) birthTime;
		}
	}

	/**
	 * Builds the size tables and cuts each of the four "/e<i>.s" sheets into enemyImages buffers,
	 * filling palettes rows 3 to 6 along the way. palettes and loadProgress must already be
	 * allocated.
	 */
	private void initSizeTables() {

		// Entries hold either two or three bytes. The two-byte entries repeat values found in
		// frameSizes: enemySizes[0][2..5] equal frameSizes[0][15..18], and enemySizes[1] equals
		// frameSizes[1].
		enemySizes = new byte[4][][];
		enemySizes[0] = new byte[10][];
		enemySizes[0][0] = new byte[]{52, 60, 45};
		enemySizes[0][1] = new byte[]{47, 60, 33};
		enemySizes[0][2] = new byte[]{53, 60};
		enemySizes[0][3] = new byte[]{51, 44};
		enemySizes[0][4] = new byte[]{50, 25};
		enemySizes[0][5] = new byte[]{45, 15};
		enemySizes[0][6] = new byte[]{55, 60, 41};
		enemySizes[0][7] = new byte[]{54, 60, 39};
		enemySizes[0][8] = new byte[]{41, 60, 44};
		enemySizes[0][9] = new byte[]{54, 60, 40};

		enemySizes[1] = new byte[14][];
		enemySizes[1][0] = new byte[]{56, 39};
		enemySizes[1][1] = new byte[]{61, 39};
		enemySizes[1][2] = new byte[]{60, 39};
		enemySizes[1][3] = new byte[]{57, 40};
		enemySizes[1][4] = new byte[]{60, 40};
		enemySizes[1][5] = new byte[]{60, 40};
		enemySizes[1][6] = new byte[]{60, 40};
		enemySizes[1][7] = new byte[]{60, 39};
		enemySizes[1][8] = new byte[]{56, 41};
		enemySizes[1][9] = new byte[]{60, 40};
		enemySizes[1][10] = new byte[]{57, 41};
		enemySizes[1][11] = new byte[]{60, 38};
		enemySizes[1][12] = new byte[]{57, 33};
		enemySizes[1][13] = new byte[]{51, 19};

		enemySizes[2] = new byte[10][];
		enemySizes[2][0] = new byte[]{46, 73, 35};
		enemySizes[2][1] = new byte[]{45, 73, 38};
		enemySizes[2][2] = new byte[]{42, 71};
		enemySizes[2][3] = new byte[]{45, 47};
		enemySizes[2][4] = new byte[]{40, 39};
		enemySizes[2][5] = new byte[]{37, 16};
		enemySizes[2][6] = new byte[]{46, 73, 37};
		enemySizes[2][7] = new byte[]{46, 73, 37};
		enemySizes[2][8] = new byte[]{34, 73, 33};
		enemySizes[2][9] = new byte[]{38, 73, 37};

		enemySizes[3] = new byte[8][];
		enemySizes[3][0] = new byte[]{44, 59, 26};
		enemySizes[3][1] = new byte[]{42, 60, 27};
		enemySizes[3][2] = new byte[]{39, 57};
		enemySizes[3][3] = new byte[]{39, 44};
		enemySizes[3][4] = new byte[]{40, 23};
		enemySizes[3][5] = new byte[]{36, 12};
		enemySizes[3][6] = new byte[]{32, 59, 29};
		enemySizes[3][7] = new byte[]{32, 59, 27};


		// Each pair's first value is the width passed to the copies below. The row counts 19, 14,
		// 19 and 17 must match the number of copy calls in the matching branch. Byte literals
		// above 127 would not compile, so no dimension can exceed that.
		byte[][][] frameSizes = new byte[4][][];

		frameSizes[0] = new byte[19][];
		frameSizes[0][0] = new byte[]{55, 41};
		frameSizes[0][1] = new byte[]{54, 39};
		frameSizes[0][2] = new byte[]{41, 44};
		frameSizes[0][3] = new byte[]{54, 40};
		frameSizes[0][4] = new byte[]{32, 29};
		frameSizes[0][5] = new byte[]{52, 45};
		frameSizes[0][6] = new byte[]{41, 33};
		frameSizes[0][7] = new byte[]{24, 28};
		frameSizes[0][8] = new byte[]{31, 28};
		frameSizes[0][9] = new byte[]{37, 28};
		frameSizes[0][10] = new byte[]{24, 28};
		frameSizes[0][11] = new byte[]{34, 27};
		frameSizes[0][12] = new byte[]{26, 27};
		frameSizes[0][13] = new byte[]{24, 27};
		frameSizes[0][14] = new byte[]{23, 27};
		frameSizes[0][15] = new byte[]{53, 60};
		frameSizes[0][16] = new byte[]{51, 44};
		frameSizes[0][17] = new byte[]{50, 25};
		frameSizes[0][18] = new byte[]{45, 15};

		frameSizes[1] = new byte[14][];
		frameSizes[1][0] = new byte[]{56, 39};
		frameSizes[1][1] = new byte[]{61, 39};
		frameSizes[1][2] = new byte[]{60, 39};
		frameSizes[1][3] = new byte[]{57, 40};
		frameSizes[1][4] = new byte[]{60, 40};
		frameSizes[1][5] = new byte[]{60, 40};
		frameSizes[1][6] = new byte[]{60, 40};
		frameSizes[1][7] = new byte[]{60, 39};
		frameSizes[1][8] = new byte[]{56, 41};
		frameSizes[1][9] = new byte[]{60, 40};
		frameSizes[1][10] = new byte[]{57, 41};
		frameSizes[1][11] = new byte[]{60, 38};
		frameSizes[1][12] = new byte[]{57, 33};
		frameSizes[1][13] = new byte[]{51, 19};

		frameSizes[2] = new byte[19][];
		frameSizes[2][0] = new byte[]{46, 37};
		frameSizes[2][1] = new byte[]{46, 37};
		frameSizes[2][2] = new byte[]{34, 33};
		frameSizes[2][3] = new byte[]{38, 37};
		frameSizes[2][4] = new byte[]{25, 44};
		frameSizes[2][5] = new byte[]{46, 35};

		frameSizes[2][6] = new byte[]{45, 38};
		frameSizes[2][7] = new byte[]{28, 45};
		frameSizes[2][8] = new byte[]{35, 45};
		frameSizes[2][9] = new byte[]{35, 45};
		frameSizes[2][10] = new byte[]{16, 45};
		frameSizes[2][11] = new byte[]{26, 43};
		frameSizes[2][12] = new byte[]{26, 43};
		frameSizes[2][13] = new byte[]{37, 43};
		frameSizes[2][14] = new byte[]{30, 43};
		frameSizes[2][15] = new byte[]{42, 71};
		frameSizes[2][16] = new byte[]{45, 47};
		frameSizes[2][17] = new byte[]{40, 39};
		frameSizes[2][18] = new byte[]{37, 16};

		frameSizes[3] = new byte[17][];
		frameSizes[3][0] = new byte[]{31, 29};
		frameSizes[3][1] = new byte[]{31, 27};
		frameSizes[3][2] = new byte[]{31, 30};
		frameSizes[3][3] = new byte[]{37, 26};
		frameSizes[3][4] = new byte[]{31, 27};
		frameSizes[3][5] = new byte[]{38, 34};
		frameSizes[3][6] = new byte[]{28, 34};
		frameSizes[3][7] = new byte[]{26, 34};
		frameSizes[3][8] = new byte[]{36, 34};
		frameSizes[3][9] = new byte[]{30, 36};
		frameSizes[3][10] = new byte[]{31, 36};
		frameSizes[3][11] = new byte[]{20, 36};
		frameSizes[3][12] = new byte[]{18, 36};
		frameSizes[3][13] = new byte[]{39, 57};
		frameSizes[3][14] = new byte[]{39, 44};
		frameSizes[3][15] = new byte[]{40, 23};
		frameSizes[3][16] = new byte[]{36, 12};

		// These rows repeat frameSizes entries, so edit both together. enemyOverlaySizes[0] is
		// frameSizes[0][7..14] plus [0][4]. enemyOverlaySizes[1] is frameSizes[3][5..12] plus [3][2].
		// enemyOverlaySizes[2] is frameSizes[2][7..14] plus [2][4].
		enemyOverlaySizes = new byte[3][9][];

		enemyOverlaySizes[0][0] = new byte[]{24, 28};
		enemyOverlaySizes[0][1] = new byte[]{31, 28};
		enemyOverlaySizes[0][2] = new byte[]{37, 28};
		enemyOverlaySizes[0][3] = new byte[]{24, 28};
		enemyOverlaySizes[0][4] = new byte[]{34, 27};
		enemyOverlaySizes[0][5] = new byte[]{26, 27};
		enemyOverlaySizes[0][6] = new byte[]{24, 27};
		enemyOverlaySizes[0][7] = new byte[]{23, 27};
		enemyOverlaySizes[0][8] = new byte[]{32, 29};

		enemyOverlaySizes[1][0] = new byte[]{38, 34};
		enemyOverlaySizes[1][1] = new byte[]{28, 34};
		enemyOverlaySizes[1][2] = new byte[]{26, 34};
		enemyOverlaySizes[1][3] = new byte[]{36, 34};
		enemyOverlaySizes[1][4] = new byte[]{30, 36};
		enemyOverlaySizes[1][5] = new byte[]{31, 36};
		enemyOverlaySizes[1][6] = new byte[]{20, 36};
		enemyOverlaySizes[1][7] = new byte[]{18, 36};
		enemyOverlaySizes[1][8] = new byte[]{31, 30};

		enemyOverlaySizes[2][0] = new byte[]{28, 45};
		enemyOverlaySizes[2][1] = new byte[]{35, 45};
		enemyOverlaySizes[2][2] = new byte[]{35, 45};
		enemyOverlaySizes[2][3] = new byte[]{16, 45};
		enemyOverlaySizes[2][4] = new byte[]{26, 43};
		enemyOverlaySizes[2][5] = new byte[]{26, 43};
		enemyOverlaySizes[2][6] = new byte[]{37, 43};
		enemyOverlaySizes[2][7] = new byte[]{30, 43};
		enemyOverlaySizes[2][8] = new byte[]{25, 44};
		enemyImages = new byte[4][][];
		// The fixed count of 4 matches the lengths of enemyImages and frameSizes.
		for (int i = 0; i < 4; i++) {
			byte[][] pixelBuffer = new byte[1][];
			DataInputStream stream = openResource(new StringBuffer().append("/e").append(i).append(".s").toString());
			// Sheet i fills palettes row 3 + i; row 2 was already taken by "/f.s" in initFrames.
			readShortRow(stream, palettes, 3 + i, true);
			readByteRow(stream, 0, pixelBuffer, 0, true);
			enemyImages[i] = new byte[frameSizes[i].length][];
			for (int j = 0; j < frameSizes[i].length; j++) {
				// For example, frameSizes[0][0] = {55, 41} gives a 2255-byte buffer.
				enemyImages[i][j] = new byte[frameSizes[i][j][0] * frameSizes[i][j][1]];
			}
			// Progress advances by 3 here, 3 mid-branch and 3 after close. That is 9 per sheet and
			// 36 across the four sheets.
			loadProgress[1] += 3;
			if (i == 0) {
				int srcWidth = 168;
				// Row 81, column 104 of a 168-wide sheet gives offset 13608 + 104 = 13712. The
				// rightmost frames in this sheet end at 144 + 24 = 168.
				copyBytesStrided(pixelBuffer[0], enemyImages[i][0], srcWidth * 81 + 104, 55, -1, 55, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][1], srcWidth * 139 + 0, 54, -1, 54, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][2], srcWidth * 100 + 54, 41, -1, 41, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][3], srcWidth * 122 + 95, 54, -1, 54, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][4], srcWidth * 144 + 54, 32, -1, 32, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][5], srcWidth * 34 + 0, 52, -1, 52, srcWidth);

				copyBytesStrided(pixelBuffer[0], enemyImages[i][6], srcWidth * 0 + 0, 41, -1, 41, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][7], srcWidth * 27 + 52, 24, -1, 24, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][8], srcWidth * 27 + 76, 31, -1, 31, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][9], srcWidth * 27 + 107, 37, -1, 37, srcWidth);
				loadProgress[1] += 3;
				copyBytesStrided(pixelBuffer[0], enemyImages[i][10], srcWidth * 27 + 144, 24, -1, 24, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][11], srcWidth * 0 + 41, 34, -1, 34, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][12], srcWidth * 0 + 75, 26, -1, 26, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][13], srcWidth * 0 + 101, 24, -1, 24, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][14], srcWidth * 0 + 125, 23, -1, 23, srcWidth);

				copyBytesStrided(pixelBuffer[0], enemyImages[i][15], srcWidth * 79 + 0, 53, -1, 53, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][16], srcWidth * 56 + 53, 51, -1, 51, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][17], srcWidth * 55 + 104, 50, -1, 50, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][18], srcWidth * 163 + 104, 45, -1, 45, srcWidth);
			} else if (i == 1) {
				// The rightmost frame in row 0 ends at 357 + 57 = 414, the sheet width.
				int srcWidth = 414;
				copyBytesStrided(pixelBuffer[0], enemyImages[i][0], srcWidth * 0 + 233, 56, -1, 56, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][1], srcWidth * 0 + 289, 61, -1, 61, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][2], srcWidth * 39 + 237, 60, -1, 60, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][3], srcWidth * 41 + 0, 57, -1, 57, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][4], srcWidth * 41 + 57, 60, -1, 60, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][5], srcWidth * 41 + 117, 60, -1, 60, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][6], srcWidth * 41 + 177, 60, -1, 60, srcWidth);
				loadProgress[1] += 3;
				copyBytesStrided(pixelBuffer[0], enemyImages[i][7], srcWidth * 0 + 0, 60, -1, 60, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][8], srcWidth * 0 + 60, 56, -1, 56, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][9], srcWidth * 0 + 116, 60, -1, 60, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][10], srcWidth * 0 + 176, 57, -1, 57, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][11], srcWidth * 39 + 297, 60, -1, 60, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][12], srcWidth * 0 + 357, 57, -1, 57, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][13], srcWidth * 32 + 361, 51, -1, 51, srcWidth);
			} else if (i == 2) {
				int srcWidth = 166;
				copyBytesStrided(pixelBuffer[0], enemyImages[i][0], srcWidth * 88 + 0, 46, -1, 46, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][1], srcWidth * 88 + 46, 46, -1, 46, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][2], srcWidth * 96 + 92, 34, -1, 34, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][3], srcWidth * 90 + 126, 38, -1, 38, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][4], srcWidth * 129 + 134, 25, -1, 25, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][5], srcWidth * 0 + 0, 46, -1, 46, srcWidth);

				copyBytesStrided(pixelBuffer[0], enemyImages[i][6], srcWidth * 45 + 0, 45, -1, 45, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][7], srcWidth * 0 + 46, 28, -1, 28, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][8], srcWidth * 0 + 74, 35, -1, 35, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][9], srcWidth * 0 + 109, 35, -1, 35, srcWidth);
				loadProgress[1] += 3;
				copyBytesStrided(pixelBuffer[0], enemyImages[i][10], srcWidth * 0 + 144, 16, -1, 16, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][11], srcWidth * 45 + 45, 26, -1, 26, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][12], srcWidth * 45 + 71, 26, -1, 26, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][13], srcWidth * 45 + 97, 37, -1, 37, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][14], srcWidth * 45 + 134, 30, -1, 30, srcWidth);

				copyBytesStrided(pixelBuffer[0], enemyImages[i][15], srcWidth * 125 + 0, 42, -1, 42, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][16], srcWidth * 149 + 42, 45, -1, 45, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][17], srcWidth * 157 + 87, 40, -1, 40, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][18], srcWidth * 180 + 127, 37, -1, 37, srcWidth);
			} else if (i == 3) {
				// The rightmost frame ends at 129 + 36 = 165, the sheet width.
				int srcWidth = 165;
				copyBytesStrided(pixelBuffer[0], enemyImages[i][0], srcWidth * 70 + 101, 31, -1, 31, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][1], srcWidth * 70 + 132, 31, -1, 31, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][2], srcWidth * 40 + 134, 31, -1, 31, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][3], srcWidth * 0 + 0, 37, -1, 37, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][4], srcWidth * 34 + 0, 31, -1, 31, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][5], srcWidth * 0 + 37, 38, -1, 38, srcWidth);

				copyBytesStrided(pixelBuffer[0], enemyImages[i][6], srcWidth * 0 + 75, 28, -1, 28, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][7], srcWidth * 0 + 103, 26, -1, 26, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][8], srcWidth * 0 + 129, 36, -1, 36, srcWidth);
				loadProgress[1] += 3;
				copyBytesStrided(pixelBuffer[0], enemyImages[i][9], srcWidth * 34 + 31, 30, -1, 30, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][10], srcWidth * 34 + 61, 31, -1, 31, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][11], srcWidth * 34 + 92, 20, -1, 20, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][12], srcWidth * 34 + 112, 18, -1, 18, srcWidth);

				copyBytesStrided(pixelBuffer[0], enemyImages[i][13], srcWidth * 70 + 0, 39, -1, 39, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][14], srcWidth * 83 + 39, 39, -1, 39, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][15], srcWidth * 104 + 78, 40, -1, 40, srcWidth);
				copyBytesStrided(pixelBuffer[0], enemyImages[i][16], srcWidth * 115 + 118, 36, -1, 36, srcWidth);
			}
			pixelBuffer = null;
			try {
				stream.close();
			} catch (Exception ex) {
			}
			stream = null;
			loadProgress[1] += 3;
		}
		// frameSizes is only needed to size the buffers; enemyImages keeps the result.
		frameSizes = null;
	}

    private void clearEnemyData() {
        // The counts are zeroed together with the arrays, so loops bounded by them do not reach
        // the released arrays.
        this.elementCount = 0;
        this.enemyCount = 0;
        this.terminalCount = 0;
        this.targetsLeft = 0;
        this.cellTileIndex = null;
        this.cellTypes = null;
        this.cellRegions = null;
        this.comparisonBuffer2 = null;
        this.comparisonBuffer1 = null;
        this.doorHoldTimers = null;
        this.doorClosure = null;
        this.doorStates = null;
        this.doorFlags = null;
        this.doorKinds = null;
        this.elementTypes = null;
        this.elementCells = null;
        this.visibleElements = null;
        this.positions = null;
        this.bounds = null;
        this.enemyStats = null;
        this.enemyElements = null;
        this.enemyActionTimes = null;
        this.enemyTimers = null;
        this.lookOffsets = null;
        this.wallImageIds = null;
        this.depthTable = null;
        this.heights = null;
    }

    public void reset() {
        this.posX = 0;
        this.posY = 0;
        this.turnKey = 0;
        this.moveKey = 0;
        this.strafeKey = 0;
        this.currentTile = 0;
        this.turnStep = 0;
        this.moveStep = 0;
        this.bobIndex = 0;
        this.elapsedMillis = 0;
        this.damageFlash = -1;
        this.levelResult = 0;
        this.fireState = 0;
        this.clockMode = -1;
        this.timeLimit = -1;
        // This sets the start point for timing this round.
        this.clockBase = System.currentTimeMillis();
        this.weaponX = 0;
        this.weaponY = 0;
        this.weaponAction = 0;
        this.weaponFrame = 0;
        this.warningState = 0;
        this.hintState = 0;
        this.messageIndex = -1;
        this.bossesLeft = 1;
        this.hintDeadline = 0L;
        this.bonusState2 = -1;
        // In mission 1 the angle counts down from 0. In every other mission it counts up from 90.
        if (this.controlMode == 1) {
            this.turnDir = -1;
            this.heading = 0;
        } else {
            this.heading = 90;
            this.turnDir = 1;
        }
    }

    private int updateTime() {
        long elapsed = 0L;
        switch(this.currentLevel) {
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

    private void updateTimeLabel() {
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
        if(this.currentLevel == 11) {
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

    private void clearTimeLabels() {
        this.resultTexts = null;
        // endGlyphs is released only at level 11. At other levels it is kept.
        if(this.currentLevel == 11) {
            this.endGlyphs = null;
        }

    }

    private void disposeTileLists() {
        this.weaponStats = null;
        this.weaponUnlocked = null;
        this.heldWeapon = -1;
        this.nextWeapon = -1;
    }

    // copies a block of rows; rowCount == -1 fills the whole destination
    private void copyBytesStrided(byte[] source,byte[] dest,int srcOffset,int rowLength,int rowCount,int destStride,int srcStride) {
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
    private void copyShortsStrided(short[] source,short[] dest,int srcOffset,int rowLength,int rowCount,int destStride,int srcStride) {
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

    private void initEnemyAnim() {
        // One row per terminalCount, so terminalElements must hold at least terminalCount entries in the
        // default case.
        this.terminals = new byte[this.terminalCount][6];

        for(int index = 0; index < this.terminalCount; ++index) {
            this.terminals[index][0] = 50;
            switch(this.currentLevel) {
                case 2:
                    this.terminals[index][4] = 5;
                    break;
                case 4:
                    this.terminals[index][4] = 7;
                    break;
                case 6:
                    this.terminals[index][4] = 9;
                    break;
                case 7:
                    this.terminals[index][4] = 10;
                    this.terminals[index][5] = 1;
                    break;
                default:
                    if(this.elementTypes[this.terminalElements[index]] == 11) {
                        this.terminals[index][4] = 1;
                    } else {
                        this.terminals[index][4] = 3;
                    }
            }
        }

    }

    private void initEnemyStats() {
        this.enemyStats = new short[this.enemyCount][];

        for(int index = 0; index < this.enemyCount; ++index) {
            int statCount = 16;
            // Type 3 gets a seventeenth slot. Slot 16 holds a copy of its starting value in slot
            // 0, which is 2300.
            if(this.elementTypes[this.enemyElements[index]] == 3) {
                ++statCount;
            }

            this.enemyStats[index] = new short[statCount];
            // A type other than 0 to 3 leaves these slots at zero. Only the -1 slots below are
            // still set for it.
            switch(this.elementTypes[this.enemyElements[index]]) {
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
            // This reads the region labels, so labelRegions must have run before initEnemyStats.
            this.enemyStats[index][12] = (short)this.cellRegions[this.tileIndex(this.positions[0][this.enemyElements[index]],this.positions[1][this.enemyElements[index]])];
        }

        // These are the four sign combinations of ±90.
        this.lookOffsets = new byte[4][2];
        this.lookOffsets[0][0] = 90;
        this.lookOffsets[0][1] = 90;
        this.lookOffsets[1][0] = 90;
        this.lookOffsets[1][1] = -90;
        this.lookOffsets[2][0] = -90;
        this.lookOffsets[2][1] = -90;
        this.lookOffsets[3][0] = -90;
        this.lookOffsets[3][1] = 90;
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
            this.revealMarks[index] = -15;
        } else {
            this.revealMarks[index] = -1;
        }

        for(int row = firstRow; row < lastRow; ++row) {
            for(int column = firstColumn; column < lastColumn; ++column) {
                int neighbour = row * this.mapWidth + column;
                // A value of 0 means not yet visited. Cells with a negative type keep spreading
                // the reveal, type -15 included. Cells with a non-negative type are marked -2 and
                // stop the spread there.
                if(row >= 0 && column >= 0 && column < this.mapWidth && row < this.mapHeight && neighbour != index && this.revealMarks[neighbour] == 0) {
                    if(this.cellTypes[neighbour] < 0) {
                        this.revealCells(neighbour);
                    } else {
                        this.revealMarks[neighbour] = -2;
                    }
                }
            }
        }

    }

    // numbers the connected regions of open cells; blocked cells and type -15 get -1
    private void labelRegions() {
        byte region = 0;

        for(int index = 0; index < this.cellRegions.length; ++index) {
            if(this.cellTypes[index] >= 0 || this.cellTypes[index] == -15) {
                this.cellRegions[index] = -1;
                continue;
            }

            this.cellRegions[index] = -2;
        }

        // This pass may only start after every cell has been marked above, because the flood fill
        // follows -2 cells only. Labels count up from 0 in scan order.
        for(int index = 0; index < this.cellRegions.length; ++index) {
            if(this.cellRegions[index] == -2) {
                this.floodFillCells(this.cellRegions,index,region);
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

    private void deleteSavedLevel() {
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
                // This reads record ID 1, the first one saveLevel adds. The read order and the field
                // widths must match saveLevel exactly. That is 31 bytes: 1+8+2+2+2+1+2+1, plus 3 for
                // each of the 4 levels.
                byte[] record = this.recordStore.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(byteStream);
                this.currentLevel = dataStream.readByte();
                this.totalTime = dataStream.readLong();
                // A short is read back sign-extended, so only -32768 to 32767 survive a save and
                // load.
                this.totalScore = dataStream.readShort();
                this.totalKills = dataStream.readShort();
                this.totalItems = dataStream.readShort();
                this.heldWeapon = dataStream.readByte();
                this.playerHealth = dataStream.readShort();
                this.mapState = dataStream.readByte();

                for(int level = 0; level < 4; ++level) {
                    // weaponUnlocked needs at least 4 entries and each weaponStats row needs at least
                    // 5, so this must not run after disposeTileLists.
                    this.weaponUnlocked[level] = dataStream.readByte();
                    this.weaponStats[level][1] = dataStream.readByte();
                    this.weaponStats[level][4] = dataStream.readByte();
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

    private void saveLevel() {
        try {
            this.openRms();
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeByte(this.currentLevel);
            dataStream.writeLong(this.totalTime);
            dataStream.writeShort(this.totalScore);
            dataStream.writeShort(this.totalKills);
            dataStream.writeShort(this.totalItems);
            dataStream.writeByte(this.heldWeapon);
            dataStream.writeShort(this.playerHealth);
            dataStream.writeByte(this.mapState);

            for(int level = 0; level < 4; ++level) {
                dataStream.writeByte(this.weaponUnlocked[level]);
                dataStream.writeByte(this.weaponStats[level][1]);
                dataStream.writeByte(this.weaponStats[level][4]);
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
  
  /**
   * Rebuilds every per-cell and per-object array from a level file. A read error is only printed,
   * and the patches and border pass below still run on whatever was filled in.
   */
  public void loadMap(String levelfile) {
    DataInputStream dos = new DataInputStream(getClass().getResourceAsStream(levelfile));
    // Half of the 128-unit cell size, so object positions land on cell centres.
    int XNUDGE = 64;
    int YNUDGE = 64;
    byte short_wall_image = 21;
    byte[] sequence_a = new byte[4];
    this.needsRepaint = false;
    if (this.cellUnitMap == null) {
      this.cellUnitMap = new Hashtable();
    } else {
      this.cellUnitMap.clear();
    } 
    if (this.wallImageIds != null)
      this.wallImageIds = null; 
    // default wall images, merged below with the level's own sorted list
    for (int j = 0; j < 4; j++)
      sequence_a[j] = (byte)(short_wall_image + j); 
    this.revealMarks = null;
    this.cellEdges = null;
    this.exitIndex = -1;
    try {
      this.mapWidth = dos.readByte();
      this.mapHeight = dos.readByte();
      this.posX = dos.readShort();
      this.posY = dos.readShort();
      this.heading = dos.readShort();
      this.currentTile = tileIndex(this.posX, this.posY);
      short n_items = dos.readShort();
      this.doorCount = dos.readByte();
      this.elementCount = dos.readByte();
      this.enemyCount = dos.readByte();
      this.edgeCount = dos.readByte();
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
      this.wallImageIds = new byte[n_total];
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
        if (n_sequence_a > 0 && orig_sequence_a[k] < sequence_a[m]) {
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
        this.wallImageIds[l] = next_b;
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
      this.elementCount = (byte)(this.elementCount + this.enemyCount);
      this.cellTypes = new int[this.mapWidth * this.mapHeight];
      this.cellTileIndex = new short[this.mapWidth * this.mapHeight];
      this.cellRegions = new byte[this.mapWidth * this.mapHeight];
      this.revealMarks = new byte[this.mapWidth * this.mapHeight];
      this.cellEdges = new byte[this.mapWidth * this.mapHeight];
      if (this.doorCount > 0) {
        this.doorHoldTimers = new byte[this.doorCount];
        this.doorClosure = new byte[this.doorCount];
        this.doorStates = new byte[this.doorCount];
        this.doorFlags = new byte[this.doorCount];
        this.doorKinds = new byte[this.doorCount];
      } 
      if (this.edgeCount > 0)
        this.edgeRecords = new byte[this.edgeCount][4]; 
      if (this.elementCount > 0) {
        this.visibleElements = new short[this.elementCount];
        this.elementTypes = new byte[this.elementCount];
        this.elementCells = new short[this.elementCount];
        this.depthTable = new short[this.elementCount];
        this.heights = new short[this.elementCount];
        this.bounds = new short[this.elementCount][4];
        this.positions = new short[2][this.elementCount];
        if (this.enemyCount > 0) {
          this.enemyElements = new short[this.enemyCount];
          this.enemyActionTimes = new long[this.enemyCount];
          this.enemyTimers = new byte[this.enemyCount];
        } 
        for (int z = 0; z < this.visibleElements.length; ) {
          this.visibleElements[z] = -1;
          z++;
        } 
      } 
      for (int d = 0; d < this.enemyCount; ) {
        this.enemyTimers[d] = 4;
        d++;
      } 
      for (int e = 0; e < this.cellTypes.length; e++) {
        this.cellTypes[e] = -1;
        this.cellEdges[e] = -1;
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
        // Bits 0-2 choose base 21-23 flagged 0x20, or 24 flagged 0x40. Bits 3-4 choose its doorKinds entry, bit
        // 5 says neighbour bytes follow, and bits 6-7 count them (0 to 3). channel_index must stay
        // below doorCount.
        if (this.cellTypes[xx] == -15) {
          switch (xy & 0x7) {
            case 0:
            case 1:
            case 2:
              this.doorFlags[channel_index] = (byte)(21 + (xy & 0x7));
              this.doorFlags[channel_index] = (byte)(this.doorFlags[channel_index] | 0x20);
              this.doorClosure[channel_index] = 64;
              break;
            case 3:
              this.doorFlags[channel_index] = 24;
              this.doorFlags[channel_index] = (byte)(this.doorFlags[channel_index] | 0x40);
              this.doorClosure[channel_index] = Byte.MAX_VALUE;
              break;
          } 
          switch ((xy >> 3) & 0x3) {
            case 0:
              this.doorKinds[channel_index] = 2;
              break;
            case 1:
              this.doorKinds[channel_index] = 4;
              break;
            case 2:
              this.doorKinds[channel_index] = 3;
              break;
          } 
          this.doorStates[channel_index] = 4;
          this.cellTileIndex[xx] = (short)channel_index;
          if ((xy >> 5 & 0x1) == 1) {
            neighbours = xy >> 6 & 0x3;
            // Neighbour byte layout: bit 0 steps in x, bit 1 sets its direction (0 right, 1 left),
            // bit 2 steps a row, and bit 3 sets its direction (0 down, 1 up). Bits 4 and 5-6 go
            // into edgeRecords. sh must stay below edgeCount.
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
              this.cellEdges[abs_index] = (byte)sh;
              this.edgeRecords[sh][0] = (byte)channel_index;
              this.edgeRecords[sh][1] = (byte)(tempn >> 4 & 0x1);
              this.edgeRecords[sh][2] = (byte)(tempn >> 5 & 0x3);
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
          this.elementCells[act_index] = (short)xx;
          this.elementTypes[act_index] = (byte)xy;
          if (this.cellTypes[xx] == -20) {
            // ei must stay below enemyCount.
            this.enemyElements[ei] = (short)act_index;
            this.cellTileIndex[xx] = (short)ei;
            ei++;
          } else if (this.elementTypes[act_index] == 11 || this.elementTypes[act_index] == 12) {
            // The array grows by one with a full copy each time. The cell is retyped -30, so it no
            // longer matches -3.
            short[] temp_ei;
            if (this.terminalCount > 0) {
              temp_ei = new short[this.terminalElements.length + 1];
              for (int u = 0; u < this.terminalElements.length; u++)
                temp_ei[u] = this.terminalElements[u]; 
              this.terminalElements = null;
              this.terminalElements = temp_ei;
              temp_ei = null;
            } else {
              this.terminalElements = new short[1];
            } 
            this.terminalElements[this.terminalCount] = (short)act_index;
            this.cellTileIndex[xx] = (short)this.terminalCount;
            this.cellTypes[xx] = -30;
            this.terminalCount++;
            if (this.currentLevel == 7)
              this.targetsLeft++; 
          } else {
            if (this.currentLevel == 5 && xy == 13)
              this.targetsLeft++; 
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
    switch (this.currentLevel) {
      case 0:
        this.cellTypes[510] = -1;
        break;
      case 2:
      case 4:
        if (this.currentLevel == 2)
          this.doorKinds[this.cellTileIndex[507]] = 4; 
        this.cellTypes[81] = -1;
        break;
      case 3:
      case 5:
        this.cellTypes[819] = -1;
        break;
      case 6:
        this.doorKinds[this.cellTileIndex[55]] = 8;
        break;
      case 8:
        this.doorKinds[this.cellTileIndex[957]] = 8;
        break;
    } 
    revealCells(this.currentTile);
    setMapWindow(this.currentTile);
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
   * Steps heldWeapon through 0..3, skipping entries whose weaponUnlocked is -1 or whose columns 1 plus
   * 4 sum to zero or less. Passing either end lands on 0 and stops.
   */
  public void changeWeapon(boolean forward) {
    boolean search = true;
    do {
      if (forward) {
        this.heldWeapon = (byte)(this.heldWeapon + 1);
      } else {
        this.heldWeapon = (byte)(this.heldWeapon - 1);
      } 
      if (this.heldWeapon == 4 || this.heldWeapon < 0) {
        this.heldWeapon = 0;
        search = false;
        continue;
      } 
      this.ammoCount = (short)(this.weaponStats[this.heldWeapon][1] + this.weaponStats[this.heldWeapon][4]);
      if (this.weaponUnlocked[this.heldWeapon] != -1 && this.ammoCount > 0)
        search = false; 
    } while (search);
    // Entry 0 always gets 999, whatever its table values.
    if (this.heldWeapon == 0) {
      this.ammoCount = 999;
    } else {
      this.ammoCount = (short)(this.weaponStats[this.heldWeapon][1] + this.weaponStats[this.heldWeapon][4]);
    } 
    this.weaponWidth = this.weaponSizes[this.heldWeapon][0][0];
    this.weaponHeight = this.weaponSizes[this.heldWeapon][0][1];
    this.turnDir = (byte)((this.ammoCount > 0) ? 0 : 1);
    this.weaponStep = 0;
    this.weaponFrame = 0;
    this.weaponTargetY = this.weaponHeight;
    this.weaponY = (short)this.weaponHeight;
    // + binds before <<, so this is (weaponY / 4 + (weaponY % 8 != 0 ? 1 : 0)) * 2. For
    // example, 20 gives (5 + 1) * 2 = 12 and 16 gives 8.
    this.weaponX = (short)((this.weaponY >> 2) + ((this.weaponY % 8 != 0) ? 1 : 0) << 1);
  }
  
  public void allocTileBuffers() {
    this.backgroundPixels = null;
    this.columnDepths = null;
    this.textureColumns = null;
    // 17248 = 176 * 98: 176-pixel rows, and drawTileEdges clamps to 98 rows.
    this.backgroundPixels = new short[17248];
    this.columnDepths = new short[88];
    this.textureColumns = new short[88];
  }
  
  /**
   * Writes into destTiles. The front tile is used where its palette entry's top nibble is 0xF,
   * the same test drawTileColumn applies before drawing; otherwise the back tile is used.
   */
  public void maskTiles(byte[] backTiles, byte[] frontTiles, byte[] destTiles) {
    for (int y = 0; y < destTiles.length; y++) {
      if ((this.palettes[0][frontTiles[y] & 0xFF] >> 12 & 0xF) == 15) {
        destTiles[y] = frontTiles[y];
      } else {
        destTiles[y] = backTiles[y];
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
    int xMirror = x + colLength - 1;
    int destTile = offset + x * marker;
    int destUnder = offset + xMirror * marker;
    // draws from both ends towards the middle
    for (int a = colLength >> 1; a >= 0; a--, index1 += increment, index2 -= increment) {
      try {
        destOffset1 = tileOffset + (index1 >> 8) * colPos;
        destOffset2 = tileOffset + (index2 >> 8) * colPos;
        pixelTile = this.palettes[step][tile[tileID][destOffset1] & 0xFF];
        pixelUnder = this.palettes[step][tile[tileID][destOffset2] & 0xFF];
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
        this.backgroundPixels[vert1] = this.palettes[0][tile[tileID][i1] & 0xFF];
        this.backgroundPixels[vert1 + 1] = this.palettes[0][tile[tileID][i1] & 0xFF];
        this.backgroundPixels[vert2] = this.palettes[0][tile[tileID][j1] & 0xFF];
        this.backgroundPixels[vert2 + 1] = this.palettes[0][tile[tileID][j1] & 0xFF];
        if (doRain) {
          // -1 means no overlay. Otherwise palette 1 replaces the pixel.
          if (this.overlayMasks[frameID][i1] != -1) {
            this.backgroundPixels[vert1] = this.palettes[1][this.elementImages[overlayID][this.overlayMasks[frameID][i1]] & 0xFF];
            this.backgroundPixels[vert1 + 1] = this.palettes[1][this.elementImages[overlayID][this.overlayMasks[frameID][i1]] & 0xFF];
          } 
          if (this.overlayMasks[frameID][j1] != -1) {
            this.backgroundPixels[vert2] = this.palettes[1][this.elementImages[overlayID][this.overlayMasks[frameID][j1]] & 0xFF];
            this.backgroundPixels[vert2 + 1] = this.palettes[1][this.elementImages[overlayID][this.overlayMasks[frameID][j1]] & 0xFF];
          } 
        } 
        index1 = tileOffset + (this.rowTable[rise][i + 1] << 5);
        index2 = tileOffset + (this.rowTable[rise][stop - 1] << 5);
        this.backgroundPixels[vert1 + 176] = this.palettes[0][tile[tileID][index1] & 0xFF];
        this.backgroundPixels[vert1 + 177] = this.palettes[0][tile[tileID][index1] & 0xFF];
        this.backgroundPixels[vert2 - 176] = this.palettes[0][tile[tileID][index2] & 0xFF];
        this.backgroundPixels[vert2 - 175] = this.palettes[0][tile[tileID][index2] & 0xFF];
        if (doRain) {
          if (this.overlayMasks[frameID][index1] != -1) {
            this.backgroundPixels[vert1 + 176] = this.palettes[1][this.elementImages[overlayID][this.overlayMasks[frameID][index1]] & 0xFF];
            this.backgroundPixels[vert1 + 177] = this.palettes[1][this.elementImages[overlayID][this.overlayMasks[frameID][index1]] & 0xFF];
          } 
          if (this.overlayMasks[frameID][index2] != -1) {
            this.backgroundPixels[vert2 - 176] = this.palettes[1][this.elementImages[overlayID][this.overlayMasks[frameID][index2]] & 0xFF];
            this.backgroundPixels[vert2 - 175] = this.palettes[1][this.elementImages[overlayID][this.overlayMasks[frameID][index2]] & 0xFF];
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
    this.strafeKey = 0;
    this.moveKey = 0;
    this.turnKey = 0;
    this.pendingState = -6;
    this.cacheState = 1;
    this.brakeLevel = 7;
    this.offsetY = 88;
  }
  
  private void handleState(int state) {
    // State 2 sets levelResult 1 and higher states set -1. Finishing currentLevel 10 with levelResult 1
    // moves to 11 and loads both route tables.
    if (state >= 2) {
      clearTimers();
      this.currentScreen = 2;
      this.damageFlash = -1;
      this.overlayColor = 0;
      this.cacheState = 1;
      this.levelResult = (byte)((state == 2) ? 1 : -1);
      this.tintPolygon[1][0] = 0;
      this.tintPolygon[1][1] = 0;
      this.tintPolygon[1][2] = this.screenHeight;
      this.tintPolygon[1][3] = this.screenHeight;
      this.brakeLevel = 7;
      this.pendingState = -5;
      if (this.currentLevel == 10 && this.levelResult == 1) {
        this.currentLevel = 11;
        this.endGlyphs = new byte[2][];
        this.endGlyphs[0] = new byte[] { 15, 14, 7, 4, 16, 0, 2, 11, 5, 13, 8, 30 };
        this.endGlyphs[1] = new byte[] { 16, 5, 7, 19, 11, 27, 18, 0, 18, 26, 42 };
      } 
      updateTimeLabel();
    } else if (state == 1) {
      this.currentScreen = 0;
      this.paintMode = 0;
      this.screenState = -3;
      this.softKeyLabel = 2;
      this.cacheState = 0;
      this.brakeLevel = 0;
      this.offsetY = 88;
      this.pendingState = -1;
    } else if (state == 0) {
      // Advances to the next level. Reaching 11 wraps to 0 and releases instead of loading.
      // screenState is -5 while the work runs and -1 after.
      clearTimeLabels();
      this.currentLevel = (byte)(this.currentLevel + 1);
      this.levelKills = 0;
      this.levelItems = 0;
      this.levelScore = 0;
      if (this.currentLevel < 11) {
        saveLevel();
        this.screenState = -5;
        updateGameState(0);
        this.currentScreen = 1;
        this.paintMode = 1;
        this.screenState = -1;
      } else {
        this.currentLevel = 0;
        this.screenState = -5;
        clearEnemyData();
        reset();
        updateGameState(-1);
        this.screenState = -1;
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
        if (this.currentLevel == 1 || this.currentLevel == 10) {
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
          this.pendingLevel = (byte)((this.currentLevel > 0) ? (this.currentLevel - 1) : 0);
          // The file is named by the previous currentLevel, so currentLevel 4 loads "3.m".
          loadMap((new StringBuffer()).append(Integer.toString(this.pendingLevel)).append(".m").toString());
          this.pendingLevel = 11;
          initEnemyStats();
          initEnemyAnim();
        } 
        // Levels 1, 3, 5 and 10 start elapsedMillis at 120000. Others start at 0 and also clear
        // clockMode.
        switch (this.currentLevel) {
          case 1:
            this.timeLimit = 120000;
            break;
          case 3:
            this.timeLimit = 120000;
            break;
          case 5:
            this.timeLimit = 120000;
            break;
          case 10:
            this.timeLimit = 120000;
            this.playerHealth = 100;
            break;
          default:
            this.timeLimit = 0;
            this.clockMode = 0;
            break;
        } 
        this.elapsedMillis = this.timeLimit;
      } 
      if (this.controlMode == 1) {
        loadGameData();
        castColumns();
        updateObjects();
        drawAll();
      } else {
        initLevelState();
        collectVisible();
        updateParticles(this.flightParticles);
      } 
    } else {
      // A negative nextState only releases data.
      releaseAllData();
    } 
  }
  
  public void initTables() {
    this.weaponStats = new byte[4][7];
    this.weaponStats[0][0] = 15;
    this.weaponStats[0][1] = 0;
    this.weaponStats[0][2] = 0;
    this.weaponStats[0][3] = 56;
    this.weaponStats[0][4] = 99;
    this.weaponStats[0][5] = 12;
    this.weaponStats[0][6] = 12;
    this.weaponStats[1][0] = 30;
    this.weaponStats[1][1] = 8;
    this.weaponStats[1][2] = 8;
    this.weaponStats[1][3] = 56;
    this.weaponStats[1][4] = 0;
    this.weaponStats[1][5] = 15;
    this.weaponStats[1][6] = 60;
    this.weaponStats[2][0] = 50;
    this.weaponStats[2][1] = 12;
    this.weaponStats[2][2] = 12;
    this.weaponStats[2][3] = 84;
    this.weaponStats[2][4] = 0;
    this.weaponStats[2][5] = 20;
    this.weaponStats[2][6] = 80;
    this.weaponStats[3][0] = 70;
    this.weaponStats[3][1] = 0;
    this.weaponStats[3][2] = 4;
    this.weaponStats[3][3] = 20;
    this.weaponStats[3][4] = 0;
    this.weaponStats[3][5] = 20;
    this.weaponStats[3][6] = 0;
    this.ammoCount = (short)this.weaponStats[0][1];
    // Only entry 0 is valid at first, so changeWeapon always lands on 0 until other entries are
    // set.
    this.weaponUnlocked = new byte[4];
    for (int i = 1; i < this.weaponUnlocked.length; i++)
      this.weaponUnlocked[i] = -1; 
  }
    
    private boolean applyUnitEffect(int unit) {
        boolean applied = false;
        byte unitId = this.elementTypes[unit];
        
        switch(unitId) {
            case 0:
            case 1:
                if (this.weaponAction == 0) {
                    // Unit types 0 and 1 refill weapons 1 and 2.
                    int weapon = unitId - 0 + 1;
                    short refill = this.weaponStats[weapon][2];
                    // Refill only while clip plus reserve is below clip size plus reserve cap. A
                    // full clip's worth is added, the overflow moves into reserve, and reserve is
                    // capped. Example: size 10, cap 30, clip 4, reserve 20 gives clip 10, reserve
                    // 24.
                    if (this.weaponStats[weapon][1] + this.weaponStats[weapon][4] < this.weaponStats[weapon][2] + this.weaponStats[weapon][3]) {
                        weaponStats[weapon][1] += refill;
                        if (this.weaponStats[weapon][1] > this.weaponStats[weapon][2]) {
                            weaponStats[weapon][4] += (byte) (this.weaponStats[weapon][1] - this.weaponStats[weapon][2]);
                            weaponStats[weapon][1] = this.weaponStats[weapon][2];
                        }
                        if (this.weaponStats[weapon][4] > this.weaponStats[weapon][3]) {
                            weaponStats[weapon][4] = this.weaponStats[weapon][3];
                        }
                        // ammoCount mirrors clip plus reserve of the held weapon, so it is
                        // recomputed only when the refilled weapon is the one in hand.
                        if (this.heldWeapon == weapon) {
                            this.ammoCount = (short) (this.weaponStats[this.heldWeapon][1] + this.weaponStats[this.heldWeapon][4]);
                        }
                        applied = true;
                    }
                }
                break;

           
            case 2:
                // Adds 50 but never goes past 100, and nothing applies at 100. Example: 70 becomes
                // 100.
                if (this.playerHealth < 100) {
                    this.playerHealth += 50;
                    if (this.playerHealth > 100) {
                        this.playerHealth = 100;
                    }
                    applied = true;
                }
                break;
            
            case 3:
            case 4: {
                byte weapon = (byte) (unitId - 2);
                // Types 3 and 4 unlock weapons 1 and 2 only while still -1. If the held weapon is
                // lower, weaponAction 2 and weaponX record the new weapon.
                if (this.weaponUnlocked[weapon] == -1 && this.weaponAction == 0) {
                    if (this.heldWeapon < weapon) {
                        weaponAction = 2;
                        nextWeapon = weapon;
                    }
                    weaponUnlocked[weapon] = 1;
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
                if (this.weaponAction == 0) {
                    if (this.weaponUnlocked[weapon] == -1) {
                        if (this.heldWeapon < weapon) {
                            weaponAction = 2;
                            nextWeapon = weapon;
                        }
                        weaponUnlocked[weapon] = 1;
                        applied = true;
                    }
                    // Type 5 both unlocks and refills weapon 3. Both steps sit under the single
                    // weaponAction check above, so the refill still runs after the unlock sets
                    // weaponAction to 2.
                    short refill = this.weaponStats[weapon][2];
                    if (this.weaponStats[weapon][1] + this.weaponStats[weapon][4] < this.weaponStats[weapon][2] + this.weaponStats[weapon][3]) {
                        weaponStats[weapon][1] += refill;
                        if (this.weaponStats[weapon][1] > this.weaponStats[weapon][2]) {
                            weaponStats[weapon][4] += (byte) (this.weaponStats[weapon][1] - this.weaponStats[weapon][2]);
                            weaponStats[weapon][1] = this.weaponStats[weapon][2];
                        }
                        if (this.weaponStats[weapon][4] > this.weaponStats[weapon][3]) {
                            weaponStats[weapon][4] = this.weaponStats[weapon][3];
                        }
                        if (this.heldWeapon == weapon) {
                            this.ammoCount = (short) (this.weaponStats[this.heldWeapon][1] + this.weaponStats[this.heldWeapon][4]);
                        }
                        applied = true;
                    }
                }
                break;
            }
            
            case 16:
                // With clockMode -1 the points go to elapsedMillis. Otherwise they push
                // clockBase later, and while clockMode is 0 clockBase may not run ahead of
                // the current time.
                if (this.clockMode == -1) {
                    this.elapsedMillis += this.timeBonus;
                    this.timeLimit += this.timeBonus;
                } else {
                    this.clockBase += (long) this.timeBonus;
                    this.timeLimit += this.timeBonus;
                    if (this.clockMode == 0 && this.clockBase > System.currentTimeMillis()) {
                        this.clockBase = System.currentTimeMillis();
                    }
                }
                applied = true;
            break;
            case 17:
                switch(this.currentLevel) {
                   case 2:
                       // Pairs with the -30 panel action for currentLevel 2. Each side sets
                       // timeLimit (2 here, 1 there) if the other has not happened yet, so the
                       // cell 81 change fires once both have occurred, in either order.
                       if(timeLimit == 1) {
                    	   cellTypes[81] = -3;
                    	   doorKinds[cellTileIndex[49]] = 5;
                    	   timeLimit = 0;
                       } else {
                    	   timeLimit = 2;
                       }
                   break;
                   case 8:
                	   doorKinds[cellTileIndex[477]] = 1;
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
        if (applied && this.elementTypes[unit] != -1 && this.cellTypes[this.elementCells[unit]] == -3) {
            ++this.levelItems;
            ++this.totalItems;
            this.elementTypes[unit] = -1;
            Short cellKey = new Short(this.elementCells[unit]);
            if (this.cellUnitMap.containsKey(cellKey)) {
                this.cellTypes[this.elementCells[unit]] = -15;
                this.cellTileIndex[this.elementCells[unit]] = (Short) this.cellUnitMap.remove(cellKey);
                this.doorClosure[this.cellTileIndex[this.elementCells[unit]]] = 1;
                this.doorStates[this.cellTileIndex[this.elementCells[unit]]] = 2;
                this.doorHoldTimers[this.cellTileIndex[this.elementCells[unit]]] = 120;
            } else {
                this.cellTypes[this.elementCells[unit]] = -1;
            }
        }
        
        return applied;
    }
    
    private void updateUnitTimer(long now, int index) {
        boolean resetTimer = false;
        // enemyStats[index][3] is the wait after enemyActionTimes in tenths of a second (5 → 500 ms).
        // enemyActionTimes moves only when the cycle restarts or the type-1 tile changes, so once the wait
        // has passed every call advances the counters.
        if (this.enemyActionTimes[index] + (long) (this.enemyStats[index][3] * 100) < now) {
            // For types 0 and 2, after more than 10 ticks enemyTimers goes to 1 and an effect spawns
            // in the first free bullet slot (none if all 120 are taken). It then climbs by
            // one per call to 3, and 3 restarts the cycle. A enemyTimers above 3 is parked in [8]
            // and replaced by 0.
            if (this.elementTypes[this.enemyElements[index]] == 0 || this.elementTypes[this.enemyElements[index]] == 2) {
                enemyStats[index][9]++;
                if (enemyTimers[index] > 3) {
                    enemyStats[index][8] = (short)enemyTimers[index];
                    enemyTimers[index] = 0;
                } else if (enemyTimers[index] == 0) { 
                    if (enemyStats[index][9] > 10) {
                        enemyTimers[index] = 1;
                        for (byte slot = 0; slot < 120; slot++)
                            if (bullet[slot] == null) {
                                initEntry((short)slot, positions[0][enemyElements[index]], positions[1][enemyElements[index]], posX, posY, index, (byte)0, 0);
                                break;
                            }
                    } 
                } else if (enemyTimers[index] < 3 && enemyStats[index][9] >= 11) {
                    enemyTimers[index] = (byte)(enemyTimers[index] + 1);
                    if (enemyTimers[index] > 3)
                        enemyTimers[index] = 3; 
                } else if (enemyTimers[index] == 3) {
                		resetTimer = true; 
                }
                
            } else if (this.elementTypes[this.enemyElements[index]] == 1) {
                // Type 1 acts only while enemyStats[index][7] matches currentTile. Otherwise it
                // restores the parked enemyTimers from [8], sets [8] and [7] to -1 and restarts the
                // wait.
                if (this.enemyStats[index][7] != this.currentTile) {
                    enemyTimers[index] = (byte)enemyStats[index][8]; enemyStats[index][8] = -1;
               
                    if (this.enemyStats[index][13] == 1)
                    	enemyStats[index][13] = -1; 
           
                    enemyActionTimes[index] = now; enemyStats[index][9] = 0; enemyStats[index][7] = -1;
                } else {
                    this.enemyStats[index][9]++;
                    // Tick sequence: count 3 sets enemyTimers 1; count 4 deals damage (skipped when
                    // bonusState2 is 0 or more) and sets 2; count 5 drops back to 1; count 6
                    // restarts the cycle.
                    if (this.enemyTimers[index] == 0) {
                        if (this.enemyStats[index][9] == 3)
                        	enemyTimers[index] = 1; 
                    } else if (this.enemyTimers[index] == 1) {
                        if (this.enemyStats[index][9] == 4) {
                            if (this.bonusState2 <= -1)
                                causeDamage(this.enemyStats[index][1]);
                            enemyTimers[index] = (byte)(enemyTimers[index] + 1);
                        } else {
                            resetTimer = true; 
                        }
                    } else if (this.enemyTimers[index] == 2) {
                   		enemyTimers[index] = 1;
                    }
                }
            } else if (this.elementTypes[this.enemyElements[index]] == 3) {
                // Type 3 parks any enemyTimers above 1 and spawns after 10 ticks like types 0 and 2.
                // It then holds enemyTimers 1 until the count passes 15.
                this.enemyStats[index][9]++;
                if (enemyTimers[index] > 1) {
                    enemyStats[index][8] = (short)enemyTimers[index];
                    enemyTimers[index] = 0;
                } else if (this.enemyTimers[index] == 0) {
                    if (this.enemyStats[index][9] > 10) {
                        enemyTimers[index] = 1;
                        for (byte slot = 0; slot < 120; slot++)
                            if (bullet[slot] == null) {
                            	initEntry((short)slot, positions[0][enemyElements[index]], positions[1][enemyElements[index]], posX, posY, index, (byte)0, 0);
                            	break;
                            } 
                    } 
                } else if (this.enemyStats[index][9] > 15) {
                	resetTimer = true;
                } 
            }
        } 
        
        if (resetTimer) {
        	enemyActionTimes[index] = now; enemyStats[index][9] = 0;
            // This reduces to [13] being 1 with [11] in 64..96. In that case enemyTimers restarts
            // from 0 and the parked [8] is kept. Otherwise the parked value is restored and a [13]
            // of 1 becomes -1.
            if (enemyStats[index][13] == 1 && (enemyStats[index][13] != 1 || enemyStats[index][11] >= 64 && enemyStats[index][11] <= 96)) {
            	enemyTimers[index] = 0;
            } else {
                enemyTimers[index] = (byte)enemyStats[index][8]; enemyStats[index][8] = -1;
                if (enemyStats[index][13] == 1)
                    enemyStats[index][13] = -1; 
            } 
        } 
    }
    
    private void finishTurn() {
        for (int i = 0; i < enemyCount; ++i) {
            enemyStats[i][15] = 1;
        }
        switch(currentLevel) {
            case 5:
                // currentLevel 5 also marks every type-13 element as hit. targetsLeft -1 satisfies
                // the currentLevel 5 condition in the panel's default action.
                for (int i = 0; i < elementCount; ++i) {
                    if (elementTypes[i] == 13) {
                        bounds[i][2] = 1;
                    }
                }
                bannerPage = 8;
                openBanner();
                targetsLeft = -1;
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
            for (int n = 0; n < this.visibleElements.length && this.visibleElements[n] >= 0; n++) {
                short tileIndex = this.cellTileIndex[this.elementCells[this.visibleElements[n]]];
                if (tileIndex > -1) {
                    int left = this.bounds[this.visibleElements[n]][0] - (this.bounds[this.visibleElements[n]][1] >> 1);
                    // Depth must be at most weapon field 6 times 8, so a range of 5 allows depth
                    // 40.
                    if (this.depthTable[this.visibleElements[n]] <= this.weaponStats[this.heldWeapon][6] << 3) {
                        // enemyTimers is indexed by the enemy's tile index here, so an enemy can be
                        // hit only while its enemyTimers is below 20.
                        if (this.cellTypes[this.elementCells[this.visibleElements[n]]] == -20 && this.enemyTimers[this.cellTileIndex[this.elementCells[this.visibleElements[n]]]] < 20) {
                            inRange = true;
                        } else if (this.cellTypes[this.elementCells[this.visibleElements[n]]] == -30) {
                            inRange = true;
                        } else if (this.currentLevel == 5 && this.cellTypes[this.elementCells[this.visibleElements[n]]] == -3 && this.elementTypes[this.visibleElements[n]] == 13) {
                            inRange = true;
                        } 
                    } 
                    // The sprite's span, widened by weapon field 5 on each side, must straddle the
                    // screen's horizontal centre. Example: centre 50 and width 20 give left 40, so
                    // with widening 3 a hit needs 37 < centerX < 63.
                    if (inRange && left - this.weaponStats[this.heldWeapon][5] < centerX && left + this.bounds[this.visibleElements[n]][1] + this.weaponStats[this.heldWeapon][5] > centerX) {
                        switch(this.cellTypes[this.elementCells[this.visibleElements[n]]]) {
                            case -30:
                                // terminals row: [0] hit points, [1] set on each hit, [2] set to
                                // 1 once [0] drops to 0 or below. After that, hits do nothing.
                                if (this.terminals[tileIndex][2] == 0) {
                                    this.terminals[tileIndex][0] -= this.weaponStats[this.heldWeapon][0];
                                    this.terminals[tileIndex][1] = 1;
                                    if (this.terminals[tileIndex][0] <= 0) {
                                        this.terminals[tileIndex][2] = 1;
                                        break;
                                    } 
                                } 
                                // Returning here ends the pass just as a break would, and a target
                                // already at [2] 1 absorbs the shot.
                                return; 
                            case -20:
                                this.enemyStats[tileIndex][0] -= this.weaponStats[this.heldWeapon][0];
                                // A survivor gets [6] set. An enemy at 0 or below gets [15], the
                                // same flag finishTurn sets for every enemy.
                                if (this.enemyStats[tileIndex][0] > 0) {
                                    this.enemyStats[tileIndex][6] = 1;
                                    break;
                                } 
                                this.enemyStats[tileIndex][15] = 1;
                                break;
                            case -3:
                                bounds[visibleElements[n]][2] = 1;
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
    		this.shakeKind = 3; shakePending = true; this.mapState = -1;
    		this.overlayColor = 0; cooldown = 14;
    	}
    }
    
    private void tickMovement(boolean hitCheck) {
    	// Weapon 0 spends no ammunition. Other weapons spend one round before any hit is resolved.
    	if(this.heldWeapon > 0) {
    		this.weaponStats[this.heldWeapon][1]--; this.ammoCount--;
    		if(this.weaponStats[this.heldWeapon][1] == 0) {
    			// Reload takes the smaller of clip size and reserve: size 10 with reserve 4 gives
    			// clip 4, reserve 0. With an empty reserve the clip stays 0. Clip and ammoCount
    			// drop together, so their sum match with ammoCount is kept.
    			byte reload = this.weaponStats[this.heldWeapon][2] <= this.weaponStats[this.heldWeapon][4] ? this.weaponStats[this.heldWeapon][2] : this.weaponStats[this.heldWeapon][4];
                weaponStats[this.heldWeapon][1] = reload;
                this.weaponStats[this.heldWeapon][4] -= reload;
                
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
                        // With that first digit, codes under 11 are 00–09, so pendingLevel becomes
                        // -1 to 8.
                        int code = (this.cheatBuffer[2] - 48) * 10 + (this.cheatBuffer[3] - 48);
                        if (code < 11) {
                                this.pendingLevel = (byte)(code - 1); updateTime();
                                this.pendingState = -9;
                                this.cacheState = 1; this.brakeLevel = 7;
                                clearTimers();
                        } else {
                                switch(code) {
                                case 90:
                                case 94:
                                case 98:
                                        if (controlMode == 1 && this.weaponAction == 0) {
                                            // Subtraction binds before the shift, so 90 → 1, 94 →
                                            // 2, 98 → 3. The weapon is filled to clip size and
                                            // reserve cap.
                                            int weapon = (code - 90 >> 2) + 1;
                                            this.weaponStats[weapon][1] = this.weaponStats[weapon][2];
                                            this.weaponStats[weapon][4] = this.weaponStats[weapon][3];
                                            if (weapon == this.heldWeapon) {
                                                ammoCount = (short)(this.weaponStats[weapon][1] + this.weaponStats[weapon][4]);
                                            }
                                        }
                                    break;
                                case 99:
                                	this.playerHealth = 100;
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
                                            weaponUnlocked[code] = 1;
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
        		    	this.panelState = 1; this.cacheState = 1;
        		    	this.timeLimit = -this.timeLimit; 
        		    	this.panelSize = 2; this.panelTargetSize = 64;
        			break;
                case 54:
                case -4:
                	// In this mode left/right arm moveStep and up/down arm turnStep.
                	// keyReleased clears the same pairs.
                	this.turnKey = 1; this.moveStep = 30;
                break;
                case 52:
                case -3:
                	this.turnKey = -1; this.moveStep = 30;
                break;
                case 50:
                case -1:
                	this.moveKey = 1; this.turnStep = 15;
                break;

                case 56:
                case -2:
                	this.moveKey = -1; this.turnStep = 15;
                break;
                
                case -6:
                	this.pendingState = -6; this.cacheState = 1; this.brakeLevel = 7;
                    this.offsetY = 88;
                break;
        		}
        	} else {
        		switch(key) {
        		case -7:
        			if(this.bannerStage <= 0 && this.weaponAction == 0 && this.cooldown == 0) {
                    this.gamePaused = true; this.panelState = 1;
                    this.cacheState = 1; this.panelSize = 2;
                    this.panelTargetSize = 36;
	        			if(clockMode == 1) {
		                    this.timeLimit = -this.timeLimit;
	        			} else {
	        		         this.clockMode = -1;
	        			}
        			}
        		break;
                case 52:
                case -3:
                	this.turnKey = -1;
                break;
                case 54:
                case -4:
                	this.turnKey = 1;
                break;
                case 50:
                case -1:
                	this.moveKey = 1;
                break;
                case 56:
                case -2:
                	this.moveKey = -1;
                break;
                case 49:
                    this.strafeKey = 1;
                break;
                case 51:
                    this.strafeKey = -1;
                break;
                case 55:
                	if(this.weaponAction == 0) {
                        this.weaponAction = 2;
                    }
                break;
                case -5:
                case 53:
                	if(this.weaponAction == 0) {
                	       long now = System.currentTimeMillis();
	                	   boolean canFire = true;
	                	   // A shot needs 800 ms since the last one and at least one round: a shot
	                	   // at 1000 allows the next after 1800.
	                	   if (this.lastShotTime + 800L < now) {
		                       if (this.ammoCount <= 0) {
		                           canFire = false;
		                       }
		                       if (canFire) {
		                           this.lastShotTime = now;
		                           this.weaponAction = 1;
		                       }
                	   }
                   }
                break;
                case -6:
                	clearTimers();
                	this.strafeKey = 0; this.moveKey = 0;
                    this.turnKey = 0; pendingState = -6;
                    cacheState = 1; brakeLevel = 7; this.offsetY = 88;
                break;
                }
        		// In mode 1 the pairing is reversed: up/down and keys 1–3 arm moveStep,
        		// left/right arm turnStep.
        		if ((key >= 49 && key <= 51) || key == 56 || key == -1 || key == -2) {
                    this.moveStep = 30;
        		} else if(key == 52 || key == 54 || key == -3 || key == -4) {
        			this.turnStep = 15;
        		}
        	}
        }
    }


	private void handleMenuKey(int key) {
		boolean startFade = false;
    	boolean disableAnim = false;
    	if(this.screenState == -3) {
    		if(key == -6 || key == -5 || key == 53) {
	        	if(this.currentLevel == 11) {
	        		this.deleteSavedLevel();
	                this.highlightIndex = 1;
	                this.pendingState = -14;
	                this.brakeLevel = 7; this.offsetY = 88;
	                cacheState = 1;
	        	} else if(this.levelResult == 1) {
		            this.pendingState = -9; 
		            this.brakeLevel = 7;
		            this.cacheState = 1;
	        	} else {
	                this.pendingState = -10; startFade = true;
	        	}
    		}
    	} else if(this.screenState == -4) {
    		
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
        		this.pendingState = -11;
                this.brakeLevel = 7; 
                this.cacheState = 1;
        	break;
    		}
    	} else {
    		switch(key) {
		    case -6:
		    case -5:
		    case 53:
		    	// screenState 2 or 3 overrides the highlighted entry.
		    	if(this.screenState == 3 || this.screenState == 2) {
	                this.pendingState = -8;
	                this.brakeLevel = 7; 
	                this.cacheState = 1;
	                break;
	            } 
                switch(this.highlightIndex) {
                case 0:
                case 1:
                	this.pendingState = -7;
                	break;
                case 2:
                case 3:
	                this.pendingState = -16;
	                break;
                case 4:
	                this.pendingState = -13;
	                break;
                }
	            this.brakeLevel = 7; 
	        break;
            case -2:
            case 56:
                if(this.screenState == -1) {
                	// Down wraps 4 → 0. Up adds 4 modulo 5, so 0 → 4 without going negative.
                	this.highlightIndex = (byte)((this.highlightIndex + 1) % 5);
                } else disableAnim = true;
            break;
            case -1:
            case 50:
            	if(this.screenState == -1) {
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
    	if(bannerStage == 1) {
    		switch(key) {
	    	case -1:
	    	case 50:
	    		if(this.firstLine > 0)
	    			this.firstLine--;
	    	break;
	    	case -2:
	    	case 56:
	    		// Scrolling stops at the row count minus panelSize.
	    		if(firstLine < pages[bannerPage].length - panelSize)
	    			this.firstLine++;
	    	break;
	    	case -6:
	    	case -5:
	    	case 53:
				switch(this.cellTypes[this.currentTile]) {
					case -30:
						switch(this.currentLevel) {
							case 2:
							if(this.timeLimit > 1) {
								cellTypes[81] = -3;
								doorKinds[cellTileIndex[49]] = 5;
								timeLimit = 0;
							} else this.timeLimit = 1;
								// This runs after either branch above.
								this.doorKinds[cellTileIndex[507]] = 2;
							break;
							case 0:
								switch(elementTypes[terminalElements[cellTileIndex[this.currentTile]]]) {
			        			case 12:
			        				this.cellTypes[510] = -3;
			                		this.doorStates[cellTileIndex[507]] = 3;
			                    	this.doorKinds[cellTileIndex[507]] = 4; this.timeLimit = 0;
			                    	// Advances [4] from 3 to 4 once; a repeat press finds 4 and
			                    	// leaves it.
			                    	if(this.terminals[cellTileIndex[this.currentTile]][4] == 3) {
			                    		this.terminals[cellTileIndex[this.currentTile]][4]++;
			                    	}
			        			break;
			        			case 11:
			        				this.doorKinds[cellTileIndex[653]] = 2;
			        				this.mapState = 1; this.timeLimit = -1;
			        				if(this.terminals[cellTileIndex[this.currentTile]][4] == 1) {
			                    		this.terminals[cellTileIndex[this.currentTile]][4]++;
			                    	}
			        			break;
			        			}
		        			break;
						case 4:
							this.cellTypes[81] = -3;
	            			this.doorKinds[cellTileIndex[49]] = 6;
						break;
						}
					break;
					default:
					if( (this.currentLevel == 3 && this.bonusState2 < -1) ||
							(this.currentLevel == 5 && this.targetsLeft <= 0)) {
						this.clockMode = 1;
				        // clockBase becomes a deadline timeLimit milliseconds from now.
				        this.clockBase = System.currentTimeMillis() + (long)this.timeLimit;
				        this.cellTypes[819] = -3;
	                    this.doorKinds[cellTileIndex[851]] = 6;
					}
					break;
				}
				// Closing the panel drops pages[0]. Stage 4 writes into it, so it must be
				// rebuilt before that stage runs again.
				this.bannerStage = 3; this.pages[0] = null;
	    	break;
    		}
    	} else if(this.bannerStage == 4) {
	    	synchronized(this) {
	            switch(key) {
	            case -6:
	            case -5:
	            case 53: {
	            	// show the rest of the text at once
	            	for(int row = this.typeRow; row < this.pages[this.bannerPage].length; row++) {
	            		for(int col = this.typeColumn; col < this.pages[this.bannerPage][row].length; col++) {
	            			this.pages[0][row][col] = this.pages[this.bannerPage][row][col];
	            		}
	            		this.typeColumn = 0;
	            	}
	            	this.typeColumn = 0; this.typeRow = 0;
	            	// With panelSize 4 or more this scrolls to the last four rows: 10 rows gives
	            	// 6.
	            	this.firstLine = (byte)(this.panelSize < 4 ? 0 : this.pages[this.bannerPage].length - 4);
	                this.bannerStage = 1;
		        }
		    	break;
	            }
	        }    		
    	}
    }
	
    
	public void keyPressed(int key) {
		// Keys are ignored while frameDelay is nonzero, while a state change is pending, and in
		// screenState -2.
		if(this.frameDelay != 0 || this.pendingState != -1) return;
		if (screenState == -2) return;
		if(this.currentScreen == 1) {
			if(this.bannerStage > 0) {
				handlePanelKey(key);
			} else if(this.gamePaused) {
			  if(this.panelState == 2)
	                this.panelState = -1;
			} else {
				// Cheat and movement keys apply only while bonusState2 is -1 or lower.
				if(this.bonusState2 <= -1)
					handleCheatCode(key);
			}
		} else if(this.currentScreen == 0) {
	        handleMenuKey(key);
		}
	}

    
    public void keyRepeated(int key) {
    	if(this.currentScreen == 1) {
            // Only the fire key repeats, and only when not busy; keyPressed still enforces the 800
            // ms gap.
            if(this.weaponAction == 0 && (key == 53 || key == -5))
            	keyPressed(key);
    	}
    }
     
    
    
    public void keyReleased(int key) {
        if(this.currentScreen == 1) {
	        if(this.controlMode == 1) {
	            switch(key) {
	            case 52:
	            case 54:
	            case -3:
	            case -4:
                    this.turnKey = 0;
                break;
	            case -2:
	            case -1:
	            case 50:
	            case 56:
            		this.moveKey = 0; 
            		// moveStep survives while key 1 or 3 is still held, and the release of key 1 or 3
            		// below does the reverse.
            		if(this.strafeKey == 0) this.moveStep = 0;
		        break;
	            case 49:
	            case 51:
            		this.strafeKey = 0; 
            		if(moveKey == 0) this.moveStep = 0;
		        break;
	            }
	            
	            if (key == 52 || key == 54 || key == -3 || key == -4) {
	            	this.turnStep = 0;
	    		}
	        } else {
		        switch(key) {
		        case 54:
		        case -4:
		        case 52:
		        case -3:
		        	this.moveStep = 0;
		            this.turnKey = 0;
            		updateParticleDirs();
		        break;

		        case -2:
		        case -1:
		        case 50:
		        case 56:
		        	this.turnStep = 0;
		        	this.moveKey = 0; updateParticleDirs();
		        break;
		        }
	        }
	    }
    }
    
    
    
    private void setMapWindow(int cell) {
    	// Top-left of a 9×9 window centred on the cell, clamped inside the map. Example: width 20,
    	// cell 58 (column 18, row 2) gives column 11, row 0, mapWindowCell 11. Maps under 9 in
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
    	
    	this.mapWindowCell = (short)(row * this.mapWidth + column);
    }
    
    

/**
 * Full-screen Nokia canvas holding the world step: projectiles, enemy units, splash damage and
 * damage to the player.
 */

	private void causeDamage(int damage) {
		playerHealth -= damage;
		if(playerHealth > 0) {
			// Vibration length grows by 20 per 5 damage, is clamped to 60..127 and then doubled.
			// Damage 12 gives 40, which is raised to 60, so 120 ms.
			damageFlash = (short)(damage / 5 * 20);
			if(damageFlash > 127)
				damageFlash = 127;
			else if(damageFlash < 60)
				damageFlash = 60;
		} else {
			// Health never goes below zero. In this branch the vibration below reuses the last
			// stored strength.
			playerHealth = 0;
			handleState(3);
		}

		// Exceptions from the vibration call are ignored so that damage handling still finishes.
		try {
			DeviceControl.startVibra(50, damageFlash << 1);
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
    			if(cellTypes[currentPos] == -20 && enemyTimers[cellTileIndex[currentPos]] < 20){
    				enemyStats[cellTileIndex[currentPos]][0] -= weaponStats[heldWeapon][0];
					if(enemyStats[cellTileIndex[currentPos]][0] <= 0){
						enemyStats[cellTileIndex[currentPos]][15] = 1;
    				} else {
						enemyStats[cellTileIndex[currentPos]][6] = 1;
					}
    			} else if(cellTypes[currentPos] == -30){
    				// An obstacle with [2] set takes no further damage.
    				if(terminals[cellTileIndex[currentPos]][2] == 0){
	    				terminals[cellTileIndex[currentPos]][0] -= weaponStats[heldWeapon][0];
	    				terminals[cellTileIndex[currentPos]][1] = 1;
	    				if(terminals[cellTileIndex[currentPos]][0] <= 0){
	    					terminals[cellTileIndex[currentPos]][2] = 1;
	    				}
    				}
    			} else if((currentLevel == 5) && (cellTypes[currentPos] == -3) && (elementTypes[cellTileIndex[currentPos]] == 13)){
    				bounds[cellTileIndex[currentPos]][2] = 1;
    			} else if(currentPos == currentTile){
    				causeDamage(weaponStats[heldWeapon][0]);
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
						applySplashDamage(tileIndex(bullet[index][4],bullet[index][5]));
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
				short tile = tileIndex(bullet[index][4],bullet[index][5]);
				// Walls and doors not in state 2 stop projectiles. Type 1 instead returns to its
				// last position with state -2.
				if((0 <= cellTypes[tile]) || ((cellTypes[tile] == -15) && (doorStates[cellTileIndex[tile]] != 2))){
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
			// targetsLeft goes from 0 to -1, so this reset fires only once.
			if((bullet[index][20] == 1) && (bullet[index][24] == 0) && (currentLevel == 5) && (targetsLeft == 0)){
				bannerPage = 8;
				openBanner();
				targetsLeft--;
			}
			bullet[index] = null;
		}
		return result;
	}

	// Moves every active projectile, projects it into the view and queues the visible ones for drawing.
	private void updateProjectiles() {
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
		for(index = 0; index < slotCount; index++, angleIndex = index){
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
			xAInfo = dx + (-(cosine(bullet[angleIndex][17]) << 1) + (xEx - 44) * sinTable[bullet[angleIndex][17]] >> 12);

			dyEx = dy + (-(sinTable[bullet[angleIndex][17]] << 1) - (xEx - 44) * cosine(bullet[angleIndex][17]) >> 12);

			// depth of the projectile relative to the viewer
			xEx = ((xAInfo * cosine(degree2Ex)) >> 12) - ((dyEx * sinTable[degree2Ex]) >> 12);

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
						// nextInt() may be negative, but both outcomes still occur. shakePending is
						// forced true afterwards.
						shakePending = (random.nextInt() % 2 != 0);
						shakeKind = (byte)(shakePending ? 4 : 0);
						shakePending = true;
						if(mapState == -1){
							mapState = 0;
						}

						overlayColor = 0xffffff;
						cooldown = 6;
					}
					bullet[angleIndex][15] = (short)(bullet[angleIndex][15] + 1 & 3);
				}
			} else {
				switch(elementTypes[enemyElements[bullet[angleIndex][16]]]){
					case 0:
						if(bullet[angleIndex][15] == 3){
							bullet[angleIndex][15] = 1;
						} else if (enemyTimers[bullet[angleIndex][16]] < 2 && bullet[angleIndex][15] == 0) {
							bullet[angleIndex][15] = (short)(enemyTimers[bullet[angleIndex][16]] - 1);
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
						} else if (enemyTimers[bullet[angleIndex][16]] < 20) {
							bullet[angleIndex][15] = (short)(enemyTimers[bullet[angleIndex][16]] - 1);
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
				bullet[angleIndex][10] = (short)(focalLength / ((Math.abs(xEx * 3) + 50)));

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
					startAngle = bullet[angleIndex][10] * effectSizes[shootIndex][bullet[angleIndex][15]][0] / effectSizes[shootIndex][bullet[angleIndex][15]][1];
					if((bullet[angleIndex][24] < 4) && (bullet[angleIndex][9] == -2)){
						refAngle = bullet[angleIndex][22];
						extWidth -= bullet[angleIndex][23];
					} else {
						refAngle = 0;
					}
				} else {
					switch(elementTypes[enemyElements[bullet[angleIndex][16]]]){
						case 0:
							if ((bullet[angleIndex][15] == 0) && (bullet[angleIndex][10] > 10))
								bullet[angleIndex][10] = 10;
							else if ((bullet[angleIndex][15] == 1) && (bullet[angleIndex][10] > 14))
								bullet[angleIndex][10] = 14;
							else if (bullet[angleIndex][10] > 24)
								bullet[angleIndex][10] = 24;
							startAngle = bullet[angleIndex][10] * effectSizes[2][bullet[angleIndex][15]][0] / effectSizes[2][bullet[angleIndex][15]][1];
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
							startAngle = bullet[angleIndex][10] * effectSizes[1][bullet[angleIndex][15]][0] / effectSizes[1][bullet[angleIndex][15]][1];
							break;
					}
				}
				// Size 40 gives ((100-40)>>1) + 6 = 36, and the arc height [19] is then added.
				bullet[angleIndex][13] = (short)(100 - bullet[angleIndex][10] >> 1) ;
				bullet[angleIndex][13] += 6;
				bullet[angleIndex][13] += bullet[angleIndex][19];
				bullet[angleIndex][13] -= extWidth;

				if(startAngle > 0){

					// columnDepths is indexed at half column resolution. A sprite is drawn when either
					// edge is on screen and nearer than the stored depth.
					endAngle = x0Info - (startAngle >> 1);
					int endAngle2 = endAngle + startAngle;
					// skip when both edges are hidden behind nearer geometry
					if (((endAngle < 0) || (endAngle > 174) || (columnDepths[endAngle >> 1] <= xEx)) && ((endAngle2 < 0) || (endAngle2 > 174) || (columnDepths[endAngle2 >> 1] <= xEx))) {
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
			direction = 1;
		} else if((angle >= 90) && (angle < 180)){
			direction = 2;
		} else if((angle >= 180) && (angle < 270)){
			direction = 3;
		} else if(angle >= 270){
			direction = 0;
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
				x = elementCells[enemyElements[unit]];
				// The death flag set by splash damage starts the death sequence at timer 20.
				if(enemyStats[unit][15] == 1){
					enemyTimers[unit] = 20;
					enemyStats[unit][15] = -1;
					enemyStats[unit][5] = -1;
					continue;
				}
				if (enemyTimers[unit] < 20){

					if(enemyStats[unit][8] != -1){
						updateUnitTimer(tick, unit);
						enemyStats[unit][5] = -1;
						continue;
					}
					tmp = 0;
					byte howMove = 0;
					if((enemyStats[unit][12] == cellRegions[currentTile]) && (cellRegions[currentTile] != -1)){
						int startAngle;
						int endAngle;
						if(elementTypes[enemyElements[unit]] == 1){
							startAngle = 96;
							endAngle = 64;
						} else {
							startAngle = 120;
							endAngle = 90;
						}

						// Above startAngle (but under 280) the unit takes chooseDirection's
						// result; below endAngle it takes the reverse of it.
						if ((enemyStats[unit][11] < 280) && (enemyStats[unit][11] > startAngle)) {
							direction = chooseDirection(positions[0][enemyElements[unit]], positions[1][enemyElements[unit]], enemyStats[unit][4], unit);
							enemyStats[unit][4] = (short)direction;
						} else if (enemyStats[unit][11] < endAngle) {
							enemyStats[unit][4] = chooseDirection(positions[0][enemyElements[unit]], positions[1][enemyElements[unit]], enemyStats[unit][4], unit);
							enemyStats[unit][4] = (short) ((enemyStats[unit][4] + 2) & 3);
						} else if ((enemyStats[unit][11] >= endAngle) && (enemyStats[unit][11] <= startAngle)){
							// Between the two limits the unit stops to act. Its timer is saved in
							// [8], which updateUnitTimer holds until the player leaves this cell, and enemyActionTimes is set [3]*100 + 1 ms
							// before this tick.
							enemyStats[unit][13] = 1;
							enemyStats[unit][8] = enemyTimers[unit];
							enemyStats[unit][7] = currentTile;
							enemyTimers[unit] = 0;
							enemyActionTimes[unit] = tick - (enemyStats[unit][3] * 100) - 1;
							continue;
						}
					}
					do {
						flag = false;

							stepElement(enemyStats[unit][4], enemyElements[unit], enemyStats[unit][2]);
							int worldX = positions[0][enemyElements[unit]] + (mapWidth << 6) + lookOffsets[enemyStats[unit][4]][0];
							// Coordinates are centred on the map, y grows upward and a cell is 128
							// units wide. With mapWidth 16, x = 0 lands at 1024, which is column
							// 8. The shift applies to the whole sum.
							currentX = ((mapHeight << 6) - positions[1][enemyElements[unit]] + lookOffsets[enemyStats[unit][4]][1] >> 7) * mapWidth + (worldX >> 7);

							// The unit is blocked when it enters a different cell that is neither
							// empty (-1) nor a door, or a door whose doorStates entry is not 2.
							if(((elementCells[enemyElements[unit]] != currentX) && ((cellTypes[currentX] != -1) && (cellTypes[currentX] != -15))) || ((cellTypes[currentX] == -15) && (doorStates[cellTileIndex[currentX]] != 2))){
								flag = true;
								stepElement((enemyStats[unit][4] + 2) % 4, enemyElements[unit], enemyStats[unit][2]);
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

					enemyStats[unit][12] = (short)cellRegions[currentX];

					// The timer stays inside its own block of four while the low two bits step. 6
					// becomes 7, 7 wraps to 4 and 9 becomes 10. For timers 0..3 the arithmetic
					// shift gives -1, so they cycle 0..3.
					tmp = (enemyTimers[unit] - 4) >> 2;
					tmp <<= 2;
					tmp += 4;
					enemyTimers[unit] = (byte)(((enemyTimers[unit] + 1) & 0x3) + tmp);

					if (howMove < 4){
						Short oldShort = new Short((short)x);
						flag = false;
						// The door is remembered before the unit overwrites the cell with -20.
						// That way it can be restored as -15 with its own index when the unit
						// leaves.
						if (cellTypes[currentX] == -15){
							cellUnitMap.put(new Short((short) currentX), new Short(cellTileIndex[currentX]));
						}
						if ((x != currentX) && (cellUnitMap.containsKey(oldShort))){
							cellTypes[x] = -15;
							cellTileIndex[x] = ((Short)cellUnitMap.remove(oldShort)).shortValue();
							flag = true;
						}
						if (!flag){
							cellTypes[x] = -1;
							cellTileIndex[x] = -1;
						}
						cellTypes[currentX] = -20;
						cellTileIndex[currentX] = (short)unit;
						elementCells[enemyElements[unit]] = (short)currentX;
						oldShort = null;
					}
					if (enemyStats[unit][5] == 1){
						if(elementTypes[enemyElements[unit]] != 1)
							updateUnitTimer(tick, unit);
					}
				} else {
					// The death sequence advances one step per call, and type 1 skips 23. At 24
					// the unit is counted once, because the timer stops changing there.
					if(enemyTimers[unit] >= 20 && enemyTimers[unit] < 24 ){
						enemyTimers[unit]++;
						if(elementTypes[enemyElements[unit]] == 1){
							if(enemyTimers[unit] == 23)
								enemyTimers[unit] = 24;
						}
						if(enemyTimers[unit] == 24){
							enemyStats[unit][7] = -1;
							enemyStats[unit][12] = -1;
							enemyStats[unit][13] = -1;
							enemyStats[unit][15] = -1;

							levelKills++;
							totalKills++;
							levelScore += enemyStats[unit][14];
							totalScore += enemyStats[unit][14];

							if(elementTypes[enemyElements[unit]] == 3){
								bossesLeft--;
								// Only the type-3 death that brings bossesLeft to exactly zero
								// resets the grid with code 13.
								if(bossesLeft == 0){
									bannerPage = 13;
									openBanner();
								}
							}

							Short oldShort = new Short((short)x);
							flag = false;
							if ((x != currentX) && (cellUnitMap.containsKey(oldShort))){
								cellTypes[x] = -15;
								cellTileIndex[x] = ((Short)cellUnitMap.remove(oldShort)).shortValue();
								elementTypes[enemyElements[unit]] = -1;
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
	
	/**
	 * Per-entity cycle: state 1 lowers doorClosure to 0, then state 2 counts doorHoldTimers down to
	 * 0, then state 3 raises doorClosure to 64 or 127, then state 4 holds. Returns true if any
	 * entity was in state 1 or 3.
	 */
	public boolean updateDoors() {
		boolean updated = false;
		
		if(doorHoldTimers != null) {
			
			for(int index = 0; index < doorStates.length; index++) {
				// Bits 5-6 of doorFlags pick the speed. A value of 1 steps by 8 toward a limit
				// of 64; any other value steps by 16 toward 127.
				int step = (doorFlags[index]>>5)&0x3;
				
				if(doorStates[index] == 1) {
					
					// The 8 and 16 steps are stored in a byte, so from 127 the 16-step path runs
					// 127, 111, ..., 15, -1. Reaching zero or below sets it to exactly 0, starts
					// state 2 and loads a 90-tick timer.
					if(doorClosure[index] <= 0) {
						doorClosure[index] = 0;
						doorStates[index] = 2;
						doorHoldTimers[index] = 90;
					} else {
						if(step == 1) {
							doorClosure[index] -= 8;
						} else {
							doorClosure[index] -= 16;
						}
					}
				
					updated = true;
				} else if(doorStates[index] == 3) {
					int start = (step == 1)? 64 : 127;
					
					if(doorClosure[index] >= start) {
						doorClosure[index] = (byte) start;
						doorStates[index] = 4;
					} else {
						if(step == 1) {
							doorClosure[index] += 8;
						} else {
							doorClosure[index] += 16;
							// Only the 16-step path can pass 127. The byte wraps negative (112 +
							// 16 gives -128), so any result of zero or less means the limit was
							// overshot, and it is clamped back to 127.
							if(doorClosure[index] <= 0) {
								doorClosure[index] = (byte) start;
							}
						}
					}
				
					updated = true;
				} else if(doorStates[index] == 2) {
					
					if(doorHoldTimers[index] == 0) {
						doorStates[index] = 3;
					} else if(doorHoldTimers[index] > 0) {
						doorHoldTimers[index]--;
					}
				}
				
			}
		}
		
		return updated;
	}
	
	/**
	 * A cell blocks movement when its cellTypes entry is 0 or more, or when it is -15 and its entity is
	 * not in state 2. Touching a -15 cell whose doorKinds entry is at most 2 and whose state is 3 or more
	 * restarts it at state 1.
	 */
	public boolean updatePlayerMove() {
		int streeingX = 0; int streeingY = 0;
		int offsetX = 0; int offsetY = 0;
		int tmpX = 0; int tmpY = 0;
		int originX = 0; int originY = 0;
		int changes = 0;
		boolean updated = false;
	
		if(strafeKey == 1) {
			streeingY = moveStep;
		} else if(strafeKey == -1) {
			streeingY = -moveStep;
		}
		
		if(moveKey == 1) {
			streeingX = moveStep;
		} else if(moveKey == -1) {
			streeingX = -moveStep;
		}
		
		if(turnKey != 0) {
			// turnKey 1 turns by -turnStep, any other non-zero value by +turnStep. A single
			// wrap keeps heading in [0,360) only while turnStep is under 360, which sinTable
			// indexing requires.
			heading += (turnKey==1)? (-turnStep): (turnStep);
		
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
			
			if ((cellTypes[currentTile] == -15) && (doorKinds[cellTileIndex[currentTile]] <= 2) && (doorStates[cellTileIndex[currentTile]] >= 3)) {
				doorStates[cellTileIndex[currentTile]] = 1;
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
			if ((cellTypes[changes] >= 0) || (cellTypes[changes] == -15) && (doorStates[cellTileIndex[changes]] != 2)) {
				int distSqA = 0; int distSqB = 0;
				
				if ((cellTypes[changes] == -15) && (doorKinds[cellTileIndex[changes]] <= 2) && (doorStates[cellTileIndex[changes]] >= 3)) {
					doorStates[cellTileIndex[changes]] = 1;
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
				if ((cellTypes[changes] >= 0) || (cellTypes[changes] == -15) && (doorStates[cellTileIndex[changes]] != 2)) {
					
					if(distSqA > distSqB) {
						tmpY -= streeingY;
						tmpX += streeingX;
					} else {
						tmpX -= streeingX;
						tmpY += streeingY;
					}
					
					changes = (tmpY >> 7)*mapWidth + (tmpX >> 7);
					// If both single-axis pushes are blocked, apply both corrections together.
					if ((cellTypes[changes] >= 0) || (cellTypes[changes] == -15) && (doorStates[cellTileIndex[changes]] != 2)) {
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
				if((cellTypes[curTile] < 0) && ((cellTypes[curTile] != -15) || (doorStates[cellTileIndex[curTile]] == 2))) {
					chx = -1;
				} else {
					if ((cellTypes[curTile] == -15) && (doorKinds[cellTileIndex[curTile]] <= 2) && (doorStates[cellTileIndex[curTile]] >= 3)) {
						doorStates[cellTileIndex[curTile]] = 1;
					}
					// The distance to push back out of the wall
					lastX = 45-xRem+1;
					chx = 1;
				}
			} else if(xRem >= 83) {
				if((cellTypes[curTileX] < 0) && ((cellTypes[curTileX] != -15) || (doorStates[cellTileIndex[curTileX]] == 2))) {
					chx = -1;
				} else {
					if ((cellTypes[curTileX] == -15) && (doorKinds[cellTileIndex[curTileX]] <= 2) && (doorStates[cellTileIndex[curTileX]] >= 3)) {
						doorStates[cellTileIndex[curTileX]] = 1;
					}
					// The distance to push back out of the wall
					lastX = -(45-(128-xRem)+1);
					chx = 1;
				}
			}
			
			if(yRem <= 45) {
				if((cellTypes[curTileY] < 0) && ((cellTypes[curTileY] != -15) || (doorStates[cellTileIndex[curTileY]] == 2))) {
					chy = -1;
				} else {
					if ((cellTypes[curTileY] == -15) && (doorKinds[cellTileIndex[curTileY]] <= 2) && (doorStates[cellTileIndex[curTileY]] >= 3)) {
						doorStates[cellTileIndex[curTileY]] = 1;
					}
					// The distance to push back out of the wall
					lastY = 45-yRem+1;
					chy = 1;
				}
			} else if(yRem >= 83) {
				if((cellTypes[curTileB] < 0) && ((cellTypes[curTileB] != -15) || (doorStates[cellTileIndex[curTileB]] == 2))) {
					chy = -1;
				} else {
					if ((cellTypes[curTileB] == -15) && (doorKinds[cellTileIndex[curTileB]] <= 2) && (doorStates[cellTileIndex[curTileB]] >= 3)) {
						doorStates[cellTileIndex[curTileB]] = 1;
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
			
			short tile = tileIndex(posX, posY);
				
			// setMapWindow runs and tileDirty resets only when the player crosses into a
			// different tile.
			if(tile != currentTile) {
				currentTile = tile;
				setMapWindow(currentTile);
				tileDirty = 0;
			}
			updated = true;
			 	
		}

		return updated;
	}
	
	private void resetLevelData() {
		palettes = null;
		dialogGlyphs = null;
 		effectImages = null;
 		effectSizes = null;
		particlePalettes = null;
		weaponStep = 0;
		panelSize = 0;
		bannerRise = 0;
		
		flightParticles = null;
		
		clearHudArrays();
		releaseTables();
	}
	
	private void initLevelState() {
		// loadProgress[1] reports loading as a percentage, from 10 up to 100.
		loadProgress[1] = 10;
		palettes = new short[7][];
		
		startTime = System.currentTimeMillis();
		slotCount = 60;
		weaponY = 510;
		weaponX = (short) (screenWidth*5);
		
		initFrames();
		loadProgress[1] = 50;
		initDialogText();
		initHud();
		loadProgress[1] = 60;
		initTrigTables();
		
		loadProgress[1] = 80;
		
		tintPolygon[1][0] = 43;
		tintPolygon[1][1] = 43;
		tintPolygon[1][2] = screenHeight - 63;
		tintPolygon[1][3] = screenHeight - 63;
		
		// Four palettes of four RGB colours. A particle's field 2 (0..3) picks the palette and
		// field 4 the colour.
		particlePalettes = new int[4][];
		particlePalettes[0] = new int[]{6024, 7702764, 11256319, 14280703};
		particlePalettes[1] = new int[]{6553702, 12529100, 15886079, 16366591};
		particlePalettes[2] = new int[]{10065408, 16513681, 16776900, 16316639};
		particlePalettes[3] = new int[]{6052956, 9211020, 12895428, 15724527};
		
		// 100 particles with 12 fields each. Field 5 = 1 marks every one as moving.
		flightParticles = new short[100][12];
		
		for(int index = 0; index < flightParticles.length; index++) {
			flightParticles[index][5] = 1;
		}
		
		loadProgress[1] = 100;
		
	}
	
	private void updateParticleDirs() {
		// Local 102 shadows the screenHeight field. The particle area is always 102 pixels high.
		int screenHeight = 102;
		int midWidth = screenWidth>>1;
		int midHeight =  screenHeight>>1;
		
		for(int p = 0; p < (flightParticles.length); p++) {
			// Each particle is pushed away from the center of the screen
			if(flightParticles[p][0] > midWidth) {
				flightParticles[p][6] = (short) Math.abs(flightParticles[p][6]);
			} else {
				flightParticles[p][6] = (short) -Math.abs(flightParticles[p][6]);
			}
			
			if(flightParticles[p][1] > midHeight) {
				flightParticles[p][7] = (short) Math.abs(flightParticles[p][7]);
			} else {
				flightParticles[p][7] = (short) -Math.abs(flightParticles[p][7]);
			}
		}
		
	}
	
	private void updateParticles(short[][] particles) {
		int screenHeight = 102;
		int spread1 = 0x10;
		int midWidth = screenWidth>>1;
		int midHeight = screenHeight>>1;
		
		// the particles are shifted with the movement of the player
		int shiftX = ((turnDir<2)? moveStep: -moveStep) >> 3;
		// Particles drift against the player's motion. Horizontal drift is moveStep/8 and vertical
		// drift is turnStep/4.
		int shiftY = ((moveKey<1)? turnStep: -turnStep) >> 2;
		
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
						 particles[p][4] = (short)(Math.abs(random.nextInt()) % particlePalettes[particles[p][2]].length);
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
					if(particles[p][4] < particlePalettes[particles[p][2]].length) {
						particles[p][4]+= 1;
						
						if(particles[p][4] == particlePalettes[particles[p][2]].length) {
							particles[p][4] = (short)(particlePalettes[particles[p][2]].length - 1);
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
				
				// Shift with the movement of the player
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
	
	private boolean checkEffectHit(int p, int offset, int saveX, int saveY) {
		boolean over = false;
		int tx = 0, ty = 0;
		
		if(bullet[p][0x9] == 0) {
			bullet[p][0x9] = (short)(Math.abs(offset)>>5);
			if(bullet[p][0x9] == 0) {
				bullet[p][0x9] = 1;
			}
			// The first call sets the step count to |offset|/32, at least 1. Example: offset 200
			// gives 6 steps, and field 7 becomes (field 3 - field 5) / 7.
			bullet[p][7] = (short)(
					(bullet[p][3]-bullet[p][5])/(bullet[p][0x9]+1)
			);
		} else if(bullet[p][0x9] > 0 && bullet[p][6] == 0) {
			// Each later step adds the drift (0x13) to the lateral position (0x15) and counts the
			// step in field 8.
			bullet[p][0x15] += bullet[p][0x13];
			bullet[p][0x8]++;
		} else if(bullet[p][6] == 1 && bullet[p][0xf] == 3) {
			over = true;
		}
		
		if(bullet[p][6] == 0 && (bullet[p][0x8] > bullet[p][0x9] || offset < 0)) {
			over = true;
		}
		
		// spawnProjectile sets 0x16 to -1, so the hit test runs only after that field is set to
		// something else.
		if(bullet[p][0x16] != -1) {
			tx = bullet[p][0xd] + (bullet[p][0xa]>>1);
			if(tx >= 34 && tx <= 68) {
				ty = bullet[p][0xe] - (bullet[p][0xb]>>1);
				if(ty >= 65 && ty <= 111) {
					// we hit some part of the center of the player
					if(offset < 128) {
						
						causeDamage(bullet[p][0x14]);
						
						over = true;
					}
				}
			}
		}
		
		if(over) {
			// The slot is refilled at once, so a projectile count stays constant. initEntry must
			// recreate bullet[index], because it is written right after.
			bullet[p] = null;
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
		switch(spawnPhase) {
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
		
		spawnPhase++;
		
		if(spawnPhase > 150) {
			spawnPhase = 0;
		}
		
		int valX = Math.abs(random.nextInt()%spanX)+baseX;

		initEntry((short)index, 
				(short)valX, 
				(short)(marginA + Math.abs(random.nextInt() % 460)), 
				(short)valX, 
				0, 
				-1, (byte)2, 0);
		
		bullet[index][0xf] = (short)(random.nextInt()&3);
		bullet[index][0x11] = (short)(Math.abs(random.nextInt())%3);
		
		// The lateral position is stored times 32. Remainder of nextInt can be negative, so it
		// spreads both sides of baseLateral.
		bullet[index][0x12] = (short)((random.nextInt()%spanLateral+baseLateral)<<5);
		bullet[index][0x15] = bullet[index][0x12];
		bullet[index][0x13] = (short)(Math.abs(random.nextInt())%spanDrift);
		// The drift takes the sign of the lateral position, so projectiles move further from
		// centre.
		bullet[index][0x13] = (short)((bullet[index][0x12] < 0)? -bullet[index][0x13]: bullet[index][0x13]);
		
		// Type 0, 1, 2 deals 3, 4, 5 damage on a hit.
		switch(bullet[index][0x11]) {
			case 0:
				bullet[index][0x14] = 3;
				break;
			case 1:
				bullet[index][0x14] = 4;
				break;
			case 2:
				bullet[index][0x14] = 5;
				break;
			default:
				break;
		}
		
		bullet[index][0x16] = -1;
		
	}

    // Moves the active effects, puts the visible ones into drawList and sorts it by depth, farthest first
    private void collectVisible() {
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
        for (int slot = 0; slot < slotCount; slot++) {
            try {
                if (bullet[slot] == null) {
                    spawnProjectile(slot);
                }
                bullet[slot][5] += bullet[slot][7];
                int effectX = bullet[slot][4];
                int effectY = bullet[slot][5];
                int wrapWidth = 880;
                int wrapHeight = 510;
                int wrapMarginX = 320;
                int wrapMarginY = 160;
                // Wrap positions across the world edges when the view straddles them
                if (left < 0 || right <= 0) {
                    if (posX < wrapMarginX && bullet[slot][4] > wrapWidth - wrapMarginX) {
                        effectX -= wrapWidth;
                    }
                    if (posX > wrapWidth - wrapMarginX && bullet[slot][4] < wrapMarginX) {
                        effectX += wrapWidth;
                    }
                    if (effectX != bullet[slot][4]) {
                        bullet[slot][4] = (short) effectX;
                    }
                }
                if (top < 0 || bottom <= 0) {
                    if (posY < wrapMarginY && bullet[slot][5] > wrapHeight - wrapMarginY) {
                        effectY -= wrapHeight;
                    }
                    if (posY > wrapHeight - wrapMarginY && bullet[slot][5] < wrapMarginY) {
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
                    bullet[slot][22] = -1;
                    drawList[slot] = -1;
                    // This frame counter cycles 0, 1, 2, 3 and advances every frame, whether or
                    // not the effect is visible.
                    bullet[slot][15] = (short) (bullet[slot][15] + 1 & 3);
                    bullet[slot][12] = (short) depth;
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
                        bullet[slot][10] = (short) (focalLength / (Math.abs(depth << 1) + 50));
                        if (bullet[slot][10] > 30) {
                            bullet[slot][10] = 30;
                        }
                        if (bullet[slot][6] == 1) {
                            // Effects of type 1 pulse through scales of 3/4, 4/5, 5/4 and 3/2 as
                            // the frame counter cycles.
                            switch (bullet[slot][15]) {
                                case 0:
                                    bullet[slot][10] = (short) (bullet[slot][10] * 3 >> 2);
                                    break;
                                case 1:
                                    bullet[slot][10] = (short) ((bullet[slot][10] << 2) / 5);
                                    break;
                                case 2:
                                    bullet[slot][10] = (short) (bullet[slot][10] * 5 >> 2);
                                    break;
                                case 3:
                                    bullet[slot][10] = (short) (bullet[slot][10] * 3 >> 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Effect types are offset by 5 into effectSizes.
                        int frameType = bullet[slot][17] + 5;
                        int width = effectSizes[frameType][bullet[slot][15]][0] * bullet[slot][10]
                                / effectSizes[frameType][bullet[slot][15]][1];
                        // Vertical position: smaller (farther) effects sit lower, the height in
                        // [21] adds 1 per 32 units, and the player's Y is subtracted.
                        bullet[slot][13] = (short) ((100 - bullet[slot][10] >> 1)
                                + (bullet[slot][21] >> 5) + 6);
                        bullet[slot][13] -= posY;
                        if (width > 0) {
                            int startX = screenX - (width >> 1);
                            int endX = startX + width;
                            // An effect is listed only if at least one horizontal edge lies in
                            // 0..174 and at least one vertical edge lies in 0..102.
                            if (startX >= 0 && startX <= 174 || endX >= 0 && endX <= 174) {
                                int startY = bullet[slot][13] - (bullet[slot][10] >> 1);
                                int endY = startY + bullet[slot][10];
                                if (startY >= 0 && startY <= 102 || endY >= 0 && endY <= 102) {
                                    drawList[visibleCount] = (short) slot;
                                    bullet[slot][14] = (short) screenX;
                                    bullet[slot][11] = (short) width;
                                    bullet[slot][22] = 0;
                                    visibleCount++;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure in one slot is logged and the loop moves on to the remaining slots.
                e.printStackTrace();
                System.out.println(new StringBuffer().append(slot).append("  ").append(bullet[slot])
                        .append("  erroe").toString());
            }
        }
        // Sorts the list by descending depth so far effects are drawn first. The inner scan stops
        // at the first -1 entry.
        for (int i = 0; i < slotCount - 1; i++) {
            for (int j = i + 1; j < slotCount && drawList[j] != -1; j++) {
                if (bullet[drawList[j]][12] > bullet[drawList[i]][12]) {
                    short swap = drawList[j];
                    drawList[j] = drawList[i];
                    drawList[i] = swap;
                }
            }
        }
    }

    // =========================================================================
    // updatePlay — per-frame update of a walking level: the player's move, the weapon bob,
    // the weapon action and the doors.
    // Returns whether a repaint is needed.
    // =========================================================================
    public boolean updatePlay() {
        int slot = 0;

        boolean needRepaint = updatePlayerMove();

        // ---- Weapon bob ----
        if (needRepaint) {
            // The bob advances only when the player moved, and wraps to 0 at the end of bobY.
            if (++bobIndex == bobY.length) {
                bobIndex = 0;
            }
        }

        if (weaponAction > 0) {
            if (weaponAction == 1) {
                // State 3 is a firing sequence. Tick 0 raises the offset, tick 1 lowers it and
                // fires, tick 2 raises it to weaponTargetY, and tick 3 lowers it back to 0.
                if (heldWeapon == 3) {
                    if (weaponStep == 0) {
                        if (weaponY == 0) {
                            weaponY += 12;
                            weaponX += 8;
                            weaponStep = 1;
                        }
                    } else if (weaponStep == 1) {
                        if (weaponY <= 0) {
                            tickMovement(false);
                            slot = 0;
                            // Spawn a projectile in the first free slot
                            while (slot < 120) {
                                if (bullet[slot] == null) {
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

                                    initEntry((short) slot,
                                            (short) (posX + (vx >> 12)),
                                            (short) (posY + (vy >> 12)),
                                            tx, ty, currentTile, (byte) 1, 4);
                                    break;
                                } else {
                                    ++slot;
                                }
                            }
                            weaponWidth = weaponSizes[heldWeapon][1][0];
                            weaponHeight = weaponSizes[heldWeapon][1][1];
                            // weaponTargetY is the height the next tick grows the offset towards.
                            weaponTargetY = weaponHeight;
                            weaponFrame = 1;
                            weaponStep = 2;
                            weaponY -= 4;
                            weaponX += 4;
                        } else {
                            weaponY -= 12;
                            weaponX -= 8;
                        }
                    } else if (weaponStep == 2) {
                        if (weaponY < weaponTargetY) {
                            weaponY += 12;
                            weaponX += 6;
                        } else {
                            weaponFrame = 0;
                            weaponWidth = weaponSizes[heldWeapon][0][0];
                            weaponHeight = weaponSizes[heldWeapon][0][1];
                            weaponTargetY = weaponHeight;
                            weaponStep = 3;
                            weaponY += 4;
                            weaponX -= 4;
                            // With no coins left, the level transition starts. An invalid entry in
                            // weaponUnlocked falls back to 0.
                            if (ammoCount == 0) {
                                weaponY = (short) weaponTargetY;
                                weaponAction = 2;
                                nextWeapon = (byte) (heldWeapon - 1);
                                if (weaponUnlocked[nextWeapon] == -1) {
                                    nextWeapon = 0;
                                }
                            }
                        }
                    } else if (weaponStep == 3) {
                        if (weaponY > 0) {
                            weaponY -= 12;
                            weaponX -= 6;
                        }
                        if (weaponY <= 0) {
                            weaponStep = 0;
                            weaponY = 0;
                            weaponX = 0;
                            weaponAction = 0;
                        }
                    }
                } else {
                    // The other states run a turn sequence: the offset goes 0, -4, -6, then rises
                    // by 3 per frame back to 0.
                    if (weaponStep == 0) {
                        if (weaponY == 0) {
                            tickMovement(true);
                            turnDir = 1;
                            weaponY -= 4;
                            if (heldWeapon == 0) {
                                weaponX -= 4;
                            } else {
                                weaponX += 2;
                            }
                        } else if (weaponY < 0 && weaponY > -6) {
                            turnDir = 2;
                            weaponY = -6;
                            if (heldWeapon != 0) {
                                weaponX += 2;
                            }
                        } else if (weaponY == -6) {
                            weaponStep = 1;
                            if (heldWeapon == 0) {
                                turnDir = 1;
                            }
                        }
                    } else if (weaponStep == 1) {
                        if (weaponY < 0) {
                            weaponY += 3;
                            if (heldWeapon == 0 && weaponX < 0) {
                                weaponX += 2;
                                turnDir = 2;
                            } else if (heldWeapon != 0) {
                                weaponX -= 2;
                                turnDir = -1;
                            }
                        }
                        if (weaponY >= 0) {
                            weaponAction = 0;
                            turnDir = -1;
                            weaponStep = 0;
                            weaponY = 0;
                            weaponX = 0;
                            if (ammoCount == 0) {
                                weaponAction = 2;
                                nextWeapon = (byte) (heldWeapon - 1);
                                if (weaponUnlocked[nextWeapon] == -1) {
                                    nextWeapon = 0;
                                }
                            }
                            // This runs only while targetsLeft is 0. The decrement stops it from
                            // repeating on later frames.
                            if (currentLevel == 5 && targetsLeft == 0) {
                                bannerPage = 8;
                                openBanner();
                                --targetsLeft;
                            }
                        }
                    }
                }
            } else if (weaponAction == 2 && weaponY <= weaponTargetY) {
                weaponY += 8;
                weaponX += 4;
                if (weaponY >= weaponTargetY) {
                    weaponAction = 3;
                    if (nextWeapon != -1) {
                        // For example, heldWeapon 3 leads to nextWeapon 2, and here to heldWeapon 1.
                        heldWeapon = (byte) (nextWeapon - 1);
                        nextWeapon = -1;
                    }
                    changeWeapon(true);
                }
            } else if (weaponAction == 3 && weaponY > 0) {
                weaponY -= 8;
                weaponX -= 4;
                if (weaponY <= 0) {
                    weaponAction = 0;
                    weaponY = 0;
                    weaponX = 0;
                }
            }
        }

        // The doors move every frame, even during a weapon action, and their result is combined
        // with the move result.
        boolean doorMoved = updateDoors();
        if (doorMoved) {
            needRepaint = true;
        }
        return needRepaint;
    }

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
    // When the view crosses 0 degrees, angles below wrap get 360 added in the loop below. Example:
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
      for (int index = 0; index < this.elementCount; index++) {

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
            this.heights[index] = (short)(focalLength / (depth + 50) >> 1 << 1);
            int width;

            if (this.cellTypes[this.elementCells[index]] == -3) {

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
                // elementSizes[t] holds {width, height}. Beyond 2/3 of the bitmap height, only a
                // quarter of the excess is kept, and the result never exceeds the bitmap height.
                int limit = this.elementSizes[this.elementTypes[index]][1] * 2 / 3;
                if (s > limit) {
                  int reduced = limit + (s - limit >> 2);
                  if (reduced > this.elementSizes[this.elementTypes[index]][1]) {
                    reduced = this.elementSizes[this.elementTypes[index]][1];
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
                width = this.elementSizes[this.elementTypes[index]][0] * this.heights[index] / this.elementSizes[this.elementTypes[index]][1];
              }

            } else if (this.cellTypes[this.elementCells[index]] == -30) {

              this.bounds[index][3] = (short)((100 - this.heights[index] >> 1) + 4);

              elementType = this.elementTypes[index];

              if (this.terminals[this.cellTileIndex[this.elementCells[index]]][2] > 0) {

                // This variant offset must match the one drawElement computes for b3, or the size
                // and the bitmap will come from different entries.
                elementType += this.terminals[this.cellTileIndex[this.elementCells[index]]][2] + ((this.elementTypes[index] == 11) ? 6 : 5);

                switch (this.terminals[this.cellTileIndex[this.elementCells[index]]][2]) {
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
              width = this.elementSizes[elementType][0] * this.heights[index] / this.elementSizes[elementType][1];

            } else {

              byte frameSet = this.elementTypes[this.enemyElements[this.cellTileIndex[this.elementCells[index]]]];
              if (frameSet == 1) {

                int level = 0;
                if (this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] >= 20) {
                  level = this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] - 20;
                  if (level > 2) {
                    level = 2;
                  }
                  elementType = level + 11;
                } else if (this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] < 4) {
                  elementType = (this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] & 0x1) == 1 ? 1 : (int)this.enemyTimers[this.cellTileIndex[this.elementCells[index]]];
                } else {
                  elementType = ((this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] < 12) ? 0 : 4) + (this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] & 0x3) + 3;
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
                width = this.enemySizes[frameSet][elementType][0] * this.heights[index] / this.enemySizes[frameSet][elementType][1];

              } else {

                if (this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] >= 20) {

                  int level = this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] - 20;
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

                  if (this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] < 4) {
                    elementType = 6 + this.enemyTimers[this.cellTileIndex[this.elementCells[index]]];
                  } else {
                    elementType = (this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] < 12) ? 0 : 1;
                  }

                  if (this.heights[index] > 100) {
                    this.heights[index] = 100;
                  } else if (this.heights[index] < 18) {
                    this.heights[index] = 18;
                  }
                  this.bounds[index][3] = (short)((100 - this.heights[index] >> 1) + 4);
                }
                width = this.enemySizes[frameSet][elementType][0] * this.heights[index] / this.enemySizes[frameSet][elementType][1];
              }
            }

            if (width > 0) {

              int leftEdge = screenX - (width >> 1);
              int rightEdge = leftEdge + width;
              // columnDepths holds one wall depth per two screen columns (index x/2, 0..87). A sprite
              // is listed only if its left or right edge column lies in front of the wall there.
              if ((leftEdge >= 0 && leftEdge <= 175 && this.columnDepths[leftEdge >> 1] > depth) || (rightEdge >= 0 && rightEdge <= 175 && this.columnDepths[rightEdge >> 1] > depth)) {

                // This marks the enemy as seen. The turning code below only acts on enemies marked
                // this way.
                if (this.cellTypes[this.elementCells[index]] == -20) {
                  this.enemyStats[this.cellTileIndex[this.elementCells[index]]][5] = 1;
                }

                // The visible ids are packed from slot 0. Readers stop at the first -1, and slots
                // past visibleCount are not cleared here.
                this.visibleElements[visibleCount] = (short)index;
                this.bounds[index][0] = (short)screenX;
                this.bounds[index][1] = (short)width;
                visibleCount++;
              }
            }

            // turn visible enemies according to how their angle and distance changed
            if (this.cellTypes[this.elementCells[index]] == -20 && this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] < 20 && this.enemyStats[this.cellTileIndex[this.elementCells[index]]][5] == 1 && this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] > 3) {

              if (this.enemyStats[this.cellTileIndex[this.elementCells[index]]][10] > angle) {

                if (this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] < 8 || (this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] > 11 && this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] < 16)) {
                  this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] = (byte)((this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] < 8) ? 8 : 16);
                }

              } else if (this.enemyStats[this.cellTileIndex[this.elementCells[index]]][10] < angle && (
                this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] > 7 && this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] < 12 ||
                this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] > 15)) {
                this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] = (byte)((this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] > 15) ? 12 : 4);
              }

              if (this.enemyStats[this.cellTileIndex[this.elementCells[index]]][11] < depth && this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] < 12) {
                // A larger distance than last pass moves 4..11 to 12..19 at the same offset, and a
                // smaller one moves it back. Example: 9 becomes ((9-4)&7)+12 = 17, and 17 becomes
                // 9.
                this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] = (byte)((this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] - 4 & 0x7) + 12);
              } else if (this.enemyStats[this.cellTileIndex[this.elementCells[index]]][11] > depth && this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] > 11) {
                this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] = (byte)((this.enemyTimers[this.cellTileIndex[this.elementCells[index]]] - 4 & 0x7) + 4);
              }
            }
          }

          // Angle and distance are stored for every enemy, even ones out of view, so the next pass
          // compares against this one. Slot 11 stores the absolute depth but is compared with the
          // signed depth.
          if (this.cellTypes[this.elementCells[index]] == -20) {
            this.enemyStats[this.cellTileIndex[this.elementCells[index]]][11] = (short)Math.abs(depth);
            this.enemyStats[this.cellTileIndex[this.elementCells[index]]][10] = (short)angle;
          }
        }
      }

      // sort the visible elements from far to near
      for (int k = 0; k < this.elementCount - 1; k++) {
        for (int next = k + 1; next < this.elementCount; next++) {
          if (this.visibleElements[next] == -1)
            break;
          if (this.depthTable[this.visibleElements[next]] > this.depthTable[this.visibleElements[k]]) {
            short s1 = this.visibleElements[next];
            this.visibleElements[next] = this.visibleElements[k];
            this.visibleElements[k] = s1;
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
    for (int i = 0; i < this.elementCount; i++) {
      if (this.visibleElements[i] == -1) {
        break;
      }
      short id = this.visibleElements[i];
      // Only -3 and -30 cells are drawn as plain sprites. Enemies are passed to drawEntry by cell
      // tile index, not by element index.
      if (this.cellTypes[this.elementCells[id]] == -3 || this.cellTypes[this.elementCells[id]] == -30) {
        drawElement(graphics, directGraphics, id);
      } else if (this.cellTypes[this.elementCells[id]] == -20) {
        drawEntry(graphics, directGraphics, this.cellTileIndex[this.elementCells[id]]);
      }
    }
  }

  public void drawStone(Graphics graphics, DirectGraphics directGraphics, int index) {
    try {
      // A zero width skips the draw, which also keeps the step division below from dividing by
      // zero.
      if (this.bullet[index][11] == 0)
        return;
      int halfWidth = this.bullet[index][11] >> 1;
      int frameSet = 0;
      if (this.bullet[index][16] == -10) {
        if (this.bullet[index][9] > 0) {
          frameSet = 3;
        } else {
          frameSet = 4;
        }
      } else if (this.bullet[index][16] == -1) {
        frameSet = 5 + this.bullet[index][17];
      } else {
        switch (this.elementTypes[this.enemyElements[this.bullet[index][16]]]) {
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

      byte frameWidth = this.effectSizes[frameSet][this.bullet[index][15]][0];
      byte frameHeight = this.effectSizes[frameSet][this.bullet[index][15]][1];

      // The buffer starts as zeros, so columns that are skipped stay fully transparent in the 4444
      // ARGB format passed to drawPixels.
      short[] pixels = new short[this.bullet[index][11] * this.bullet[index][10]];
      // The step is 8.8 fixed point, in source columns per drawn column. Example: a 16-wide frame
      // drawn 32 wide gives 128, so each source column is used twice.
      int step = (frameWidth << 8) / this.bullet[index][11];
      int source = 0;
      int offset;
      int column;
      for (offset = -halfWidth, column = 0; column < this.bullet[index][11]; column++, offset++, source += step) {
        int x = offset + this.bullet[index][14];
        // Kind -1, or [9] equal to -2, is drawn even behind walls.
        if (x < 0 || x > 175 || (this.bullet[index][16] != -1 && this.bullet[index][12] >= this.columnDepths[x >> 1] && this.bullet[index][9] != -2)) {
          continue;
        }
        drawTileColumn(column, 0, source >> 8, this.bullet[index][10], this.bullet[index][15], this.effectImages[frameSet], frameWidth, frameHeight, pixels, 61440, this.bullet[index][11], 2);
      }
      // 43 is the view's top offset on screen. drawElement uses the same offset.
      directGraphics.drawPixels(pixels, true, 0, this.bullet[index][11], this.bullet[index][14] - halfWidth, this.bullet[index][13] + 43, this.bullet[index][11], this.bullet[index][10], 0, 4444);
      pixels = null;
    } catch (Exception exception) {
      exception.printStackTrace();
      System.out.println("draw stone  " + this.bullet[index][11] + "  " + index);
    }
  }

  public void drawElement(Graphics graphics, DirectGraphics directGraphics, int index) {
    byte frameWidth = -1;
    byte frameHeight = -1;
    boolean customImage = false;
    int tint = -4096;
    byte[][] images = new byte[1][];

    if (this.cellTypes[this.elementCells[index]] == -30) {
      // The -3277 tint is one-shot, because the flag is cleared as soon as it is read.
      if (this.terminals[this.cellTileIndex[this.elementCells[index]]][1] == 1) {
        tint = -3277;
        this.terminals[this.cellTileIndex[this.elementCells[index]]][1] = 0;
      }

      if (this.terminals[this.cellTileIndex[this.elementCells[index]]][2] > 0) {
        byte b = (byte)(this.elementTypes[index] - 11);
        images[0] = this.altImages[b][this.terminals[this.cellTileIndex[this.elementCells[index]]][2] - 1];

        byte b3 = (byte)(this.elementTypes[index] + this.terminals[this.cellTileIndex[this.elementCells[index]]][2] + ((b == 0) ? 6 : 5));

        frameWidth = this.elementSizes[b3][0];
        frameHeight = this.elementSizes[b3][1];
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
      images[0] = this.elementImages[this.elementTypes[index]];
      byte b = this.elementTypes[index];
      frameWidth = this.elementSizes[b][0];
      frameHeight = this.elementSizes[b][1];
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
      if (x < 0 || x > 175 || this.depthTable[index] >= this.columnDepths[x >> 1] + 20) {
        continue;
      }
      drawTileColumn(column, 0, source >> 8, this.heights[index], 0, images, frameWidth, frameHeight, pixels, tint, this.bounds[index][1], 1);
    }

    directGraphics.drawPixels(pixels, true, 0, this.bounds[index][1], this.bounds[index][0] - halfWidth + this.offsetX, this.bounds[index][3] + 43 + this.baseline, this.bounds[index][1], this.heights[index], 0, 4444);
    pixels = null;
    images = null;
  }

    private void drawEntry(Graphics graphics, DirectGraphics directGraphics, int index)
    {
        byte frameWidth = 0;
        byte frameHeight = 0;
        byte[][] points = null;
        // Colour in the 4444 format passed to drawPixels. Every tint below keeps the top nibble at
        // 0xF.
        int tint = 61440;
        int frameOffset = 0;
        // Screen row of the sprite's top edge. The health bar is placed above it.
        int pivotOrigin = this.bounds[this.enemyElements[index]][3] + 43 + this.baseline;
        byte elementType = this.elementTypes[this.enemyElements[index]];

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
                    if (this.enemyTimers[index] >= 20)
                    {
                        // For example, timer 21 gives frame 12. Frames 11 to 13 cover timers 20
                        // and above.
                        frameIndex = this.enemyTimers[index] - 20 + 11;
                        if (frameIndex > 13)
                        {
                            frameIndex = 13;
                        }
                    }
                    else if (this.enemyTimers[index] < 4)
                    {
                        // Timers 0 to 3 map to frames 0, 1, 2, 1.
                        frameIndex = (this.enemyTimers[index] & 1) == 1 ? 1 : (int)this.enemyTimers[index];
                    }
                    else
                    {
                        // Timers 4 to 11 map to frames 3 to 6 and timers 12 to 19 to frames 7 to
                        // 10. For example, timer 9 gives 0 + 1 + 3 = 4.
                        frameIndex = (this.enemyTimers[index] < 12 ? 0 : 4) + (this.enemyTimers[index] & 3) + 3;
                    }

                    points = new byte[1][];
                    points[0] = this.enemyImages[elementType][frameIndex];
                    frameWidth = this.enemySizes[elementType][frameIndex][0];
                    frameHeight = this.enemySizes[elementType][frameIndex][1];
                }
                else if (elementType == 3)
                {
                    // Types 3 and 1 share slot 1 of offsets and enemyOverlaySizes. This does not clash
                    // because type 1 never builds a composite frame. Types 0 and 2 index those
                    // tables by elementType directly.
                    int typeIndex = elementType - 2;
                    if (this.enemyTimers[index] >= 20)
                    {
                        int step = this.enemyTimers[index] - 20;
                        if (step > 3)
                        {
                            step = 3;
                        }

                        // In this branch points is the whole frame table and frameOffset (13 to
                        // 16) carries the pose. The composed branches use a single frame with
                        // frameOffset 0.
                        int frameIndex = 2 + step;
                        frameOffset = frameIndex + 11;
                        frameWidth = this.enemySizes[elementType][frameIndex][0];
                        frameHeight = this.enemySizes[elementType][frameIndex][1];
                        points = this.enemyImages[elementType];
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
                        if (this.enemyTimers[index] < 4)
                        {
                            bodyFrame = this.enemyTimers[index];
                            baseFrame = 6 + bodyFrame;
                            overlayFrame = 2;
                            offsetRow = 2;
                            offsetCol = this.enemyTimers[index];
                            overlaySize = 8;
                            bodyWidth = 31;
                            splitRow = this.enemyTimers[index] == 0 ? 14 : 13;
                            padX = 1;
                            if (this.enemyTimers[index] == 1)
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
                            bodyFrame = this.enemyTimers[index] < 12 ? (byte)3 : (byte)4;
                            offsetCol = this.enemyTimers[index] - 4 & 3;
                            padRows = 0;
                            splitRow = 13;
                            padX = 0;
                            if (this.enemyTimers[index] < 12)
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

                        frameWidth = this.enemySizes[elementType][baseFrame][0];
                        frameHeight = this.enemySizes[elementType][baseFrame][1];
                        // Rows are laid out frameWidth apart in the destination, so a narrower
                        // body is placed with padX columns and padRows rows of zero padding. For
                        // example, padRows 2 and padX 1 start the copy at 1 + 2 * frameWidth.
                        int topOffset = padRows * frameWidth;
                        int col = 0;
                        int col2 = 0;
                        int dest = padX + topOffset;
                        int dest2 = dest + splitRow * frameWidth;
                        points = new byte[1][frameWidth * frameHeight];
                        int length = this.enemyImages[elementType][bodyFrame].length;
                        int start = splitRow * bodyWidth;
                        int src = 0;

                        // copy the body in two halves, split at splitRow
                        for (int src2 = start; src2 < length; src2++)
                        {
                            points[0][col + dest] = this.enemyImages[elementType][bodyFrame][src];
                            points[0][col2 + dest2] = this.enemyImages[elementType][bodyFrame][src2];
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
                        byte overlayX = this.overlayOffsets[typeIndex][offsetRow][offsetCol];
                        int overlayTop = this.overlayOffsets[typeIndex][3][offsetRow] * frameWidth;
                        byte overlayWidth = this.enemyOverlaySizes[typeIndex][overlaySize][0];
                        int overlayDest = overlayTop + overlayX;
                        int overlayHalf = this.enemyOverlaySizes[typeIndex][overlaySize][1] >> 1;
                        int overlayDest2 = overlayDest + overlayHalf * frameWidth;
                        int overlayStart = overlayHalf * this.enemyOverlaySizes[typeIndex][overlaySize][0];
                        int overlayEnd = this.enemyOverlaySizes[typeIndex][overlaySize][1] * this.enemyOverlaySizes[typeIndex][overlaySize][0];
                        int overlayCol = 0;
                        int overlayCol2 = 0;
                        int overlaySrc = 0;

                        for (int overlaySrc2 = overlayStart; overlaySrc2 < overlayEnd; overlaySrc2++)
                        {
                            // Top-half overlay pixels are written only where the palettes[1] entry
                            // for that byte has its top four bits all set. Otherwise the body
                            // pixel underneath is kept. Bottom-half pixels always overwrite.
                            if ((this.palettes[1][this.enemyImages[elementType][overlayFrame][overlaySrc] & 0xff] & 0xf000) == 61440)
                            {
                                points[0][overlayCol + overlayDest] = this.enemyImages[elementType][overlayFrame][overlaySrc];
                            }

                            points[0][overlayCol2 + overlayDest2] = this.enemyImages[elementType][overlayFrame][overlaySrc2];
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
                        int barWidth = (this.bounds[this.enemyElements[index]][1] << 12) / frameWidth * 28 >> 12;
                        if (barWidth < 4)
                        {
                            barWidth = 4;
                        }

                        int barHeight = this.heights[this.enemyElements[index]] >> 4;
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
                        int barX = this.bounds[this.enemyElements[index]][0] - (barWidth >> 1) + this.offsetX;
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
            else if (this.enemyTimers[index] >= 20)
            {
                int step = this.enemyTimers[index] - 20;
                if (step > 3)
                {
                    step = 3;
                }

                int frameIndex = 2 + step;
                // frameOffset runs from 15 to 18 here, for timers 20 and above.
                frameOffset = frameIndex + 13;
                frameWidth = this.enemySizes[elementType][frameIndex][0];
                frameHeight = this.enemySizes[elementType][frameIndex][1];
                points = this.enemyImages[elementType];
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
                if (this.enemyTimers[index] < 4)
                {
                    bodyFrame = this.enemyTimers[index];
                    baseFrame = 6 + bodyFrame;
                    overlayFrame = 4;
                    offsetRow = 2;
                    offsetCol = this.enemyTimers[index];
                    overlaySize = 8;
                    bodyWidth = this.enemySizes[elementType][baseFrame][0];
                    if (elementType == 0)
                    {
                        if (this.enemyTimers[index] == 1)
                        {
                            padRows = 2;
                        }
                        else if (this.enemyTimers[index] > 1)
                        {
                            padRows = 3;
                        }
                        else
                        {
                            padRows = 0;
                        }
                    }
                    else if (this.enemyTimers[index] == 2)
                    {
                        padRows = 8;
                    }
                    else if (this.enemyTimers[index] == 3)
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
                    bodyFrame = this.enemyTimers[index] < 12 ? (byte)5 : (byte)6;
                    offsetCol = this.enemyTimers[index] - 4 & 3;
                    padRows = 0;
                    if (this.enemyTimers[index] < 12)
                    {
                        baseFrame = 0;
                        overlayFrame = offsetCol + 7;
                        offsetRow = 0;
                        overlaySize = offsetCol;
                        bodyWidth = this.enemySizes[elementType][baseFrame][0];
                    }
                    else
                    {
                        baseFrame = 1;
                        overlayFrame = offsetCol + 11;
                        offsetRow = 1;
                        overlaySize = offsetCol + 4;
                        // Type 0 uses a fixed body width of 41 for these poses instead of the
                        // frame width.
                        bodyWidth = elementType == 0 ? (byte)41 : this.enemySizes[elementType][baseFrame][0];
                    }
                }

                frameWidth = this.enemySizes[elementType][baseFrame][0];
                frameHeight = this.enemySizes[elementType][baseFrame][1];
                int topOffset = padRows * frameWidth;
                points = new byte[1][frameWidth * frameHeight];
                int length = this.enemyImages[elementType][bodyFrame].length;
                int halfRows = this.enemySizes[elementType][baseFrame][2] >> 1;
                int dest = topOffset;
                int dest2 = dest + halfRows * frameWidth;
                int start = halfRows * bodyWidth;
                int col = 0;
                int col2 = 0;
                int src = 0;

                // copy the body in two halves, split at halfRows
                for (int src2 = start; src2 < length; src2++)
                {
                    points[0][col + dest] = this.enemyImages[elementType][bodyFrame][src];
                    points[0][col2 + dest2] = this.enemyImages[elementType][bodyFrame][src2];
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
                byte overlayX = this.overlayOffsets[elementType][offsetRow][offsetCol];
                int overlayTop = this.overlayOffsets[elementType][3][offsetRow] * frameWidth;
                byte overlayWidth = this.enemyOverlaySizes[elementType][overlaySize][0];
                int overlayDest = overlayTop + overlayX;
                int overlayHalf = this.enemyOverlaySizes[elementType][overlaySize][1] >> 1;
                int overlayDest2 = overlayDest + overlayHalf * frameWidth;
                int overlayStart = overlayHalf * this.enemyOverlaySizes[elementType][overlaySize][0];
                int overlayEnd = this.enemyOverlaySizes[elementType][overlaySize][1] * this.enemyOverlaySizes[elementType][overlaySize][0];
                int overlayCol = 0;
                int overlayCol2 = 0;
                int overlaySrc = 0;

                for (int overlaySrc2 = overlayStart; overlaySrc2 < overlayEnd; overlaySrc2++)
                {
                    if ((this.palettes[1][this.enemyImages[elementType][overlayFrame][overlaySrc] & 0xff] & 0xf000) == 61440)
                    {
                        points[0][overlayCol + overlayDest] = this.enemyImages[elementType][overlayFrame][overlaySrc];
                    }

                    points[0][overlayCol2 + overlayDest2] = this.enemyImages[elementType][overlayFrame][overlaySrc2];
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

            int halfWidth = this.bounds[this.enemyElements[index]][1] >> 1;
            // A new array is all zero, so with format 4444 every pixel that drawTileColumn does
            // not write has alpha 0 and stays transparent. Occluded columns therefore leave gaps
            // in the sprite.
            short[] result = new short[this.bounds[this.enemyElements[index]][1] * this.heights[this.enemyElements[index]]];
            // 8.8 fixed-point step through the source frame
            int step = (frameWidth << 8) / this.bounds[this.enemyElements[index]][1];
            int srcX = 0;
            // these poses are sampled right to left
            if (this.enemyTimers[index] > 7 && this.enemyTimers[index] < 12 || this.enemyTimers[index] > 15 && this.enemyTimers[index] < 20)
            {
                // Starting at step * (width - 1) and walking back makes the first screen column
                // sample the last source column.
                srcX = step * this.bounds[this.enemyElements[index]][1] - step;
                step = -step;
            }

            int x = -halfWidth;
            int column = 0;
            int destColumn = 0;
            while (column < this.bounds[this.enemyElements[index]][1])
            {
                int screenX = this.bounds[this.enemyElements[index]][0] + x;
                // The upper limit matches columnDepths indexed by screenX >> 1, so columnDepths needs at
                // least 88 entries. The entity column is drawn only when its depth is less than
                // that arc value plus 30.
                if (screenX >= 0 && screenX <= 174)
                {
                    if (this.depthTable[this.enemyElements[index]] < this.columnDepths[screenX >> 1] + 30)
                    {
                        drawTileColumn(destColumn, 0, srcX >> 8, this.heights[this.enemyElements[index]], frameOffset, points, frameWidth, frameHeight, result, tint, this.bounds[this.enemyElements[index]][1], elementType + 3);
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

            // The buffer starts at the first column on screen, so a sprite cut by the left edge is
            // drawn from x 0.
            directGraphics.drawPixels(result, true, 0, this.bounds[this.enemyElements[index]][1], Math.max(0, this.bounds[this.enemyElements[index]][0] - halfWidth) + this.offsetX, pivotOrigin, this.bounds[this.enemyElements[index]][1],
                    this.heights[this.enemyElements[index]], 0, 4444);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("------");
        }
    }

    private void drawAll()
    {
        int length = this.columnDepths.length;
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
                    if (this.columnTextures[next] != this.columnTextures[column] && this.columnTextures[next] != this.columnTextures[next2])
                    {
                        this.columnTextures[next] = this.columnTextures[column];
                    }
                }
            }

            // -1 in cellEdges means the cell has no edge sprite.
            if (this.cellEdges[this.columnCells[column]] != -1 && this.columnFaces[column] == this.edgeRecords[this.cellEdges[this.columnCells[column]]][2])
            {
                hasEdge = true;
                edgeSprite = this.edgeRecords[this.cellEdges[this.columnCells[column]]][1];
                // For states outside 1 to 4, edgeType keeps the value from the last column that
                // had an edge.
                switch (this.doorStates[this.edgeRecords[this.cellEdges[this.columnCells[column]]][0]])
                {
                    case 1:
                    case 2:
                    case 3:
                        edgeType = 17;
                        break;
                    case 4:
                        // Bit 0 of the entity flags chooses between the two state-4 edges.
                        edgeType = (byte)((this.doorKinds[this.edgeRecords[this.cellEdges[this.columnCells[column]]][0]] & 1) == 1 ? 19 : 18);
                        break;
                    default:
                        break;
                }
            }

            // Each column is two pixels wide, matching the screenX >> 1 lookup into columnDepths in
            // drawEntry. edgeSprite and edgeType may be stale when hasEdge is false.
            drawTileEdges(column << 1, top, this.textureColumns[column], this.columnHeights[column], this.columnTextures[column], this.wallTextures, hasEdge, edgeSprite, edgeType);
        }
    }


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
                    // within doorClosure of the sides chosen by bits 5-6 of doorFlags. Mode 1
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
                            if (((this.doorFlags[this.cellTileIndex[colCell]] >> 5) & 3) == 1 && (offset <= this.doorClosure[this.cellTileIndex[colCell]] || offset >= 128 - this.doorClosure[this.cellTileIndex[colCell]])
                                    || ((this.doorFlags[this.cellTileIndex[colCell]] >> 5) & 3) == 2 && offset <= this.doorClosure[this.cellTileIndex[colCell]]) {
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
                            if (((this.doorFlags[this.cellTileIndex[rowCell]] >> 5) & 3) == 1 && (offset <= this.doorClosure[this.cellTileIndex[rowCell]] || offset >= 128 - this.doorClosure[this.cellTileIndex[rowCell]])
                                    || ((this.doorFlags[this.cellTileIndex[rowCell]] >> 5) & 3) == 2 && offset <= this.doorClosure[this.cellTileIndex[rowCell]]) {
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
                this.textureColumns[column + halfColumns] = (short) ((colHitY & 127) >> 2);
                // Rotates the offset from the player by viewAngle and keeps the component along
                // the view direction as depth, in the same 4096-scaled fixed point.
                colHitX = ((colHitX - this.posX) * cosine(viewAngle) >> 12) - ((colHitY - this.posY) * this.sinTable[viewAngle] >> 12);
                // Height comes from depth along the view direction, not ray length: depth 600
                // gives 13000 / 650 = 20. The +50 keeps the divisor positive for depths above -50.
                // The >> 1 << 1 makes the height even, so 13000 / 550 = 23 becomes 22.
                this.columnHeights[column + halfColumns] = (short) (focalLength / (colHitX + 50) >> 1 << 1);
                this.columnDepths[column + halfColumns] = (short) colHitX;
                // columnCells and columnDepths are short, so cell indices and depths must fit in 16
                // bits.
                this.columnCells[column + halfColumns] = (short) colCell;
                if (this.cellTypes[colCell] == -15) {
                    this.columnTextures[column + halfColumns] = (byte) (this.doorFlags[this.cellTileIndex[colCell]] & 31);
                    this.columnFaces[column + halfColumns] = -1;
                    if (((this.doorFlags[this.cellTileIndex[colCell]] >> 5) & 3) == 1) {
                        if (this.textureColumns[column + halfColumns] <= 16) {
                            // For -15 cells in mode 1, columns up to 16 are raised and those above
                            // are lowered by 16 - doorClosure / 4. Other modes add 31 - doorClosure
                            // / 4, so doorClosure 64 adds 15.
                            this.textureColumns[column + halfColumns] += 16 - (this.doorClosure[this.cellTileIndex[colCell]] >> 2);
                        } else {
                            this.textureColumns[column + halfColumns] -= 16 - (this.doorClosure[this.cellTileIndex[colCell]] >> 2);
                        }
                    } else {
                        this.textureColumns[column + halfColumns] += 31 - (this.doorClosure[this.cellTileIndex[colCell]] >> 2);
                    }
                } else {
                    // A solid cell's cellTypes holds one byte per face. Column hits with x
                    // decreasing read bits 8-15, and with x increasing bits 24-31. Row hits read
                    // bits 16-23 with y increasing and bits 0-7 with y decreasing. columnFaces records
                    // the face (1, 3, 2, 0), or -1 for a -15 cell.
                    this.columnTextures[column + halfColumns] = (byte) ((colCellOffset == -1) ? ((this.cellTypes[colCell] >> 8) & 255) : ((this.cellTypes[colCell] >> 24) & 255));
                    this.columnFaces[column + halfColumns] = (byte) ((colCellOffset == -1) ? 1 : 3);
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
                        this.textureColumns[column + halfColumns] = (short) ((colHitY & 127) >> 2);
                        colHitX = ((colHitX - this.posX) * cosine(viewAngle) >> 12) - ((colHitY - this.posY) * this.sinTable[viewAngle] >> 12);
                        this.columnHeights[column + halfColumns] = (short) (focalLength / (colHitX + 50) >> 1 << 1);
                        this.columnDepths[column + halfColumns] = (short) colHitX;
                        this.columnCells[column + halfColumns] = (short) colCell;
                        if (this.cellTypes[colCell] == -15) {
                            this.columnTextures[column + halfColumns] = (byte) (this.doorFlags[this.cellTileIndex[colCell]] & 31);
                            this.columnFaces[column + halfColumns] = -1;
                            if (((this.doorFlags[this.cellTileIndex[colCell]] >> 5) & 3) == 1) {
                                if (this.textureColumns[column + halfColumns] <= 16) {
                                    this.textureColumns[column + halfColumns] += 16 - (this.doorClosure[this.cellTileIndex[colCell]] >> 2);
                                } else {
                                    this.textureColumns[column + halfColumns] -= 16 - (this.doorClosure[this.cellTileIndex[colCell]] >> 2);
                                }
                            } else {
                                this.textureColumns[column + halfColumns] += 31 - (this.doorClosure[this.cellTileIndex[colCell]] >> 2);
                            }
                        } else {
                            this.columnTextures[column + halfColumns] = (byte) ((colCellOffset == -1) ? ((this.cellTypes[colCell] >> 8) & 255) : ((this.cellTypes[colCell] >> 24) & 255));
                            this.columnFaces[column + halfColumns] = (byte) ((colCellOffset == -1) ? 1 : 3);
                        }

                        lastColDepth = colHitX;
                        lastRowDepth = -1;
                    } else if (lastRowDepth != -1) {
                        this.textureColumns[column + halfColumns] = (short) ((rowHitX & 127) >> 2);
                        rowHitX = ((rowHitX - this.posX) * cosine(viewAngle) >> 12) - ((rowHitY - this.posY) * this.sinTable[viewAngle] >> 12);
                        this.columnHeights[column + halfColumns] = (short) (focalLength / (rowHitX + 50) >> 1 << 1);
                        this.columnDepths[column + halfColumns] = (short) rowHitX;
                        this.columnCells[column + halfColumns] = (short) rowCell;
                        if (this.cellTypes[rowCell] == -15) {
                            this.columnTextures[column + halfColumns] = (byte) (this.doorFlags[this.cellTileIndex[rowCell]] & 31);
                            this.columnFaces[column + halfColumns] = -1;
                            if (((this.doorFlags[this.cellTileIndex[rowCell]] >> 5) & 3) == 1) {
                                if (this.textureColumns[column + halfColumns] <= 16) {
                                    this.textureColumns[column + halfColumns] += 16 - (this.doorClosure[this.cellTileIndex[rowCell]] >> 2);
                                } else {
                                    this.textureColumns[column + halfColumns] -= 16 - (this.doorClosure[this.cellTileIndex[rowCell]] >> 2);
                                }
                            } else {
                                this.textureColumns[column + halfColumns] += 31 - (this.doorClosure[this.cellTileIndex[rowCell]] >> 2);
                            }
                        } else {
                            this.columnTextures[column + halfColumns] = (byte) ((rowCellOffset == -1) ? ((this.cellTypes[rowCell] >> 16) & 255) : (this.cellTypes[rowCell] & 255));
                            this.columnFaces[column + halfColumns] = (byte) ((rowCellOffset == -1) ? 2 : 0);
                        }

                        lastColDepth = -1;
                        lastRowDepth = rowHitX;
                    }
                }
            } else {
                this.textureColumns[column + halfColumns] = (short) ((rowHitX & 127) >> 2);
                rowHitX = ((rowHitX - this.posX) * cosine(viewAngle) >> 12) - ((rowHitY - this.posY) * this.sinTable[viewAngle] >> 12);
                this.columnHeights[column + halfColumns] = (short) (focalLength / (rowHitX + 50) >> 1 << 1);
                this.columnDepths[column + halfColumns] = (short) rowHitX;
                this.columnCells[column + halfColumns] = (short) rowCell;
                if (this.cellTypes[rowCell] == -15) {
                    this.columnTextures[column + halfColumns] = (byte) (this.doorFlags[this.cellTileIndex[rowCell]] & 31);
                    this.columnFaces[column + halfColumns] = -1;
                    if (((this.doorFlags[this.cellTileIndex[rowCell]] >> 5) & 3) == 1) {
                        if (this.textureColumns[column + halfColumns] <= 16) {
                            this.textureColumns[column + halfColumns] += 16 - (this.doorClosure[this.cellTileIndex[rowCell]] >> 2);
                        } else {
                            this.textureColumns[column + halfColumns] -= 16 - (this.doorClosure[this.cellTileIndex[rowCell]] >> 2);
                        }
                    } else {
                        this.textureColumns[column + halfColumns] += 31 - (this.doorClosure[this.cellTileIndex[rowCell]] >> 2);
                    }
                } else {
                    this.columnTextures[column + halfColumns] = (byte) ((rowCellOffset == -1) ? ((this.cellTypes[rowCell] >> 16) & 255) : (this.cellTypes[rowCell] & 255));
                    this.columnFaces[column + halfColumns] = (byte) ((rowCellOffset == -1) ? 2 : 0);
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
     * code 43 advances without drawing. A glyph is a 9-row cut of smallFontMetrics[0] pixels from a
     * 256-pixel-wide ARGB 4444 strip, at the unsigned offset smallFontMetrics[1]. The pen then moves
     * width + 1.
     */
    private void drawGlyphRun(Graphics graphics, DirectGraphics dg, byte[] glyphs, int x, int y, int anchor, int start, int sprite) {

        for(int glyphCount = 0; start < glyphs.length; ++glyphCount) {
            if (glyphs[start] >= 0) {
                if (glyphs[start] != 43) {
                    dg.drawPixels(this.spriteFrames[sprite], true,
                            this.smallFontMetrics[1][glyphs[start]] & 255,
                            256, x, y,
                            this.smallFontMetrics[0][glyphs[start]], 9, 0,
                            4444);
                }

                x += this.smallFontMetrics[0][glyphs[start]] + 1;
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
        // While clockMode is 1 the timer is hidden in the first 400 ms of each second (phases
        // 0..3). This does not apply at elapsedMillis 0 or while gamePaused is set.
        if (this.clockMode == 1) {
            blinkPhase = this.elapsedMillis / 100 % 10;
            if (blinkPhase >= 4 || this.elapsedMillis == 0 || this.gamePaused) {
                blinkPhase = -1;
            }
        } else {
            blinkPhase = -1;
        }

        if (blinkPhase == -1) {
            this.drawGlyphRun(graphics, this.directGraphics, timeText, 73, 20, 0, 0, 7);
        }

        if (this.currentLevel != 1 && this.currentLevel != 10) {
            int dotY = 21;
            int dotX = 47;

            // Dots land at x 47, 59, 112 and 124; the extra 41 after slot 1 splits them into two
            // pairs. Slot 0 never takes the damage colour.
            for(int slot = 0; slot < 4; ++slot) {
                int dotColor;
                if (this.weaponUnlocked[slot] != -1) {
                    if (slot != 0 && this.weaponStats[slot][1] + this.weaponStats[slot][4] <= 0) {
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
        // playerHealth is a percentage, so 50 fills 72 of the 144 pixels. Values outside 0..100
        // give a fill wider than the bar or a negative one.
        int filled = 144 * this.playerHealth / 100;
        graphics.setColor(16450051);
        graphics.fillRect(barX, barY, filled, 2);
        graphics.setColor(255);
        graphics.fillRect(barX + filled, barY, 144 - filled, 2);
        if (this.controlMode == 1) {
            int coinX;
            // drawNumber aligns on its right edge, so moving that edge per digit count centres the
            // number. One, two and three digits start at 114, 112 and 109.
            if (this.ammoCount > 99) {
                coinX = 127;
            } else if (this.ammoCount > 9) {
                coinX = 124;
            } else {
                coinX = 120;
            }

            this.drawNumber(graphics, this.directGraphics, this.ammoCount, coinX, 183, 0, 7);
            // heldWeapon picks the frame, its size from hudFrameSizes and its position from
            // hudPositions rows 0-1. The second sprite uses hudSprites[heldWeapon + 3] with weaponIconSizes
            // and rows 2-3. Width doubles as scan length, so frames are stored unpadded.
            this.directGraphics.drawPixels(this.hudFrames[this.heldWeapon],
                    true, 0,
                    this.hudFrameSizes[this.heldWeapon][0],
                    this.hudPositions[0][this.heldWeapon],
                    this.hudPositions[1][this.heldWeapon],
                    this.hudFrameSizes[this.heldWeapon][0], this.hudFrameSizes[this.heldWeapon][1],
                    0, 4444);
            this.directGraphics.drawPixels(this.hudSprites[this.heldWeapon + 3],
                    true, 0,
                    this.weaponIconSizes[this.heldWeapon][0],
                    this.hudPositions[2][this.heldWeapon],
                    this.hudPositions[3][this.heldWeapon],
                    this.weaponIconSizes[this.heldWeapon][0],
                    this.weaponIconSizes[this.heldWeapon][1],
                    0, 4444);
            if ((this.currentLevel == 5 || this.currentLevel == 7) && this.labelSprites != null) {
                int labelX;
                // Two-digit values move the right edge 6 pixels, one digit slot in drawNumber's
                // layout.
                if (this.targetsLeft > 9) {
                    labelX = 12;
                } else {
                    labelX = 6;
                }

                // Negative values are shown as 0.
                byte shownValue = this.targetsLeft >= 0 ? this.targetsLeft : (byte) 0;

                int labelIndex;
                int layerIndex;
                int labelY;
                if (this.currentLevel == 5) {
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
                        this.elementSizes[layerIndex][0], 3, labelY,
                        this.elementSizes[layerIndex][0], this.elementSizes[layerIndex][1],
                        0, 4444);
                int numberY;
                if (this.currentLevel == 5) {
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
     * highlightIndex. menuOffsets[0] is the shared x and menuOffsets[1..5] the y offsets below 34.
     */
    private void drawMenuItems(Graphics graphics) {
        graphics.drawImage(this.uiImages[4], 0, 34, 20);

        for(int item = 0; item < 5; ++item) {
            graphics.drawImage(this.uiImages[item + 9 + (item == this.highlightIndex ? 5 : 0)], this.menuOffsets[0], this.menuOffsets[item + 1] + 34, 20);
        }

    }

    private void drawTitle(Graphics graphics, DirectGraphics dg) {
        graphics.drawImage(this.uiImages[6], 0, 34, 20);
    }

    /**
     * The fade level must stay within 0..15, since higher bits are shifted out of the int; the RGB
     * part is always black, so fadeLevel 8 gives alpha 0x8F.
     */
    private void drawOverlay(Graphics graphics) {
        // fade level goes into the high nibble of the alpha byte
        int tint = (fadeLevel << 4 | 0xf) << 24;
        directGraphics.fillPolygon(tintPolygon[0], 0, tintPolygon[1], 0, 4, tint);
    }

    private void drawMainMenu(Graphics graphics, DirectGraphics directGraphics) {
        int color2 = graphics.getColor();
        int[][] quads = new int[2][4];
        int offsety = 34;
        graphics.setColor(0);
        graphics.fillRect(0, offsety, screenWidth, screenHeight - bottomBarHeight - offsety);
        for (int i = 0, j = 0; i < 3; i++, j++) {
            // Shift binds looser than minus, so this centres the row: (screenWidth - glyphs*6) >>
            // 1. A width of 176 with 10 glyphs gives 58, then 2 or 3 is added.
            int posX = (screenWidth - dialogGlyphs[j % 3].length * 6 >> 1) + (i == 1 ? 2 : 3);
            // Row 0 sits at y 74, and rows 1 and 2 sit at 96 and 111.
            int posY = i == 0 ? 40 + offsety : i * 15 + 40 + offsety + 7;
            int rgb = i == 0 ? 17 << 24 : 170 << 24;
            drawGlyphRun(graphics, directGraphics, dialogGlyphs[j % 3], posX, posY, 0, 0, 11);
            // Menu rows other than the highlighted one get a black box with alpha 170, (length+2)
            // glyphs wide and 9 pixels tall. A highlightIndex of 0 means row 1.
            if (i > 0 && i - 1 != highlightIndex) {

                quads[0][0] = posX;
                quads[0][1] = posX + (dialogGlyphs[j % 3].length + 2) * 6;
                quads[0][2] = posX + (dialogGlyphs[j % 3].length + 2) * 6;
                quads[0][3] = posX;

                quads[1][0] = posY;
                quads[1][1] = posY;
                quads[1][2] = posY + 9;
                quads[1][3] = posY + 9;

                directGraphics.fillPolygon(quads[0], 0, quads[1], 0, 4, rgb);
            }
        }
        graphics.setColor(color2);
        quads = null;
    }

    private void drawStatsScreen(Graphics graphics, DirectGraphics directGraphics) {
        int offsety = 34;
        clearBand(graphics);
        int posX = (screenWidth - (resultTexts[5].length + 1) * 6 >> 1) + 2;
        // Below 11, this shows the level number counted from 1 and the per-level counters; from 11
        // on, it shows two fixed lines and the other three counters.
        if (currentLevel < 11) {
            drawGlyphRun(graphics, directGraphics, resultTexts[5], posX, offsety + 20, 0, 0, 11);
            // The number moves one glyph further right once currentLevel + 1 reaches 10.
            drawNumber(graphics, directGraphics, currentLevel + 1, posX + (resultTexts[5].length + (currentLevel < 9 ? 3 : 4)) * 6, offsety + 20, 0, 11);
        } else {
            posX = (screenWidth - endGlyphs[0].length * 6 >> 1) + 2;
            drawGlyphRun(graphics, directGraphics, endGlyphs[0], posX, offsety + 10, 0, 0, 11);
            posX = (screenWidth - endGlyphs[1].length * 6 >> 1) + 2;
            drawGlyphRun(graphics, directGraphics, endGlyphs[1], posX, offsety + 32, 0, 0, 11);
        }

        // Labels are resultTexts[2] up to length-3, placed 12 pixels apart.
        for (int i = 2, offset = 0; i < resultTexts.length - 2; i++, offset++) {
            drawGlyphRun(graphics, directGraphics, resultTexts[i], 20, offsety + 50 + offset * 12, 1, 0, 11);
        }
        drawNumber(graphics, directGraphics, currentLevel < 11 ? levelKills : totalKills, 155, offsety + 50, 0, 11);
        drawNumber(graphics, directGraphics, currentLevel < 11 ? levelItems : totalItems, 155, offsety + 61, 0, 11);
        drawNumber(graphics, directGraphics, currentLevel < 11 ? levelScore : totalScore, 155, offsety + 72, 0, 11);
        drawGlyphRun(graphics, directGraphics, resultTexts[0], screenWidth - resultTexts[0].length * 6 >> 1, offsety + 95, 0, 0, 11);

    }

    private void drawPlayerSprite(Graphics graphics, DirectGraphics directGraphics) {
        int turnround = 0;
        int posX = screenWidth - weaponWidth + bobX[bobIndex] + weaponX;
        int posY = screenHeight - (63 + weaponHeight) + bobY[bobIndex] + weaponY;
        // A negative horizontal offset (bobX plus weaponX) is clamped to zero. The next
        // check does the same for the vertical offset above the 63-row baseline.
        if (posX + weaponWidth < screenWidth) {
            posX = screenWidth - weaponWidth;
        }
        if (posY + weaponHeight + 63 < screenHeight) {
            posY = screenHeight - weaponHeight - 63;
        }
        // Format 4444 is 16-bit ARGB with one short per pixel. weaponSizes[state][frame] holds
        // {width, height}, and the scan length equals the width.
        directGraphics.drawPixels(weaponSprites[heldWeapon][weaponFrame], true, 0, weaponSizes[heldWeapon][weaponFrame][0],
                posX, posY, weaponSizes[heldWeapon][weaponFrame][0], weaponSizes[heldWeapon][weaponFrame][1], 0, 4444);
        switch (heldWeapon) {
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
            switch (heldWeapon) {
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
            directGraphics.drawPixels(weaponSprites[heldWeapon][turnDir], true, 0, weaponSizes[heldWeapon][turnDir][0], posX, posY, weaponSizes[heldWeapon][turnDir][0], weaponSizes[heldWeapon][turnDir][1],
                    0, 4444);
        }
        // Only states 1 and 2 draw the 12x12 crosshair[0] marker at (crosshairX, crosshairY).
        if (turnround != 0) {
            directGraphics.drawPixels(crosshair[0], true, 0, 12, crosshairX, crosshairY, 12, 12, 0, 4444);
        }
    }

    private void drawPanel(Graphics graphics) {
        int color = graphics.getColor();
        int lastNum = 102;
        // The panel width is 7/4 of its height: a panelSize of 40 gives 70 x 40. It is centred
        // horizontally and around row 94 (43 + 102/2).
        int inRange = panelSize * 7 >> 2;
        int posX = (screenWidth >> 1) - (inRange >> 1);
        int posY = 43 + (lastNum >> 1) - (panelSize >> 1);
        graphics.setColor(0);
        graphics.fillRect(posX, posY, inRange, panelSize);
        graphics.setColor(16777215);
        graphics.drawRect(posX, posY, inRange, panelSize);
        if (panelState == 2) {
            posY += 9;
            if (controlMode == 0) {
                int a = 0;
                // A controlMode of 0 lists dialogGlyphs rows from index 3 on, 10 pixels apart.
                for (int i = 3; i < dialogGlyphs.length; i++, a++) {
                    drawText(graphics, dialogGlyphs[i], posX + 6, posY + a * 10);
                }
            } else {
                byte[][] glyphRows = new byte[][]{{(byte) 15, (byte) 0, (byte) 19, (byte) 7, (byte) 0}};
                drawGlyphRun(graphics, directGraphics, glyphRows[0], posX + 16, posY + 4, 0, 0, 11);
                glyphRows = null;
            }
        }

        graphics.setColor(color);
    }

    private void drawDots(Graphics graphics) {
        int color2 = graphics.getColor();
        for (int i = 0; i < flightParticles.length; ++i) {
            // Fields 0 and 1 of a flightParticles entry hold x and y below row 43, field 2 the
            // palette and field 4 the colour in it. A zero-length line plots one pixel.
            graphics.setColor(particlePalettes[flightParticles[i][2]][flightParticles[i][4]]);
            int calcy = 43 + flightParticles[i][1];
            graphics.drawLine(flightParticles[i][0], calcy, flightParticles[i][0], calcy);
        }
        graphics.setColor(color2);
    }

    private void drawText(Graphics graphics, byte[] chars, int x, int y) {
        int x2 = x;
        // -1 ends the glyph list
        for (int i = 0; i < chars.length && chars[i] != -1; i++) {
            // Glyph c is bigFontMetrics[0][c] wide and starts bigFontMetrics[1][c] pixels into a
            // 227-wide, 9-tall font strip. The mask reads that start as 0..255. Glyphs are spaced
            // 1 pixel apart.
            directGraphics.drawPixels(fontSprites[0], true, bigFontMetrics[1][chars[i]] & 0xFF, 227, x2, y, bigFontMetrics[0][chars[i]], 9, 0, 4444);
            x2 += bigFontMetrics[0][chars[i]] + 1;
        }
    }

    private void drawBanner(Graphics graphics) {
        int x2 = 0;
        int y2 = screenHeight - bannerRise;
        int x3 = 163;
        int y3 = y2 + 6;
        int y4 = 43;
        // The banner rises from the bottom by bannerRise rows.
        graphics.drawImage(bannerImages[0], x2, y2, 20);
        if (bannerStage == 1 || bannerStage == 4) {
            // This shows panelSize lines of pages[0], starting at line firstLine, 12 pixels
            // apart.
            int b = firstLine;
            for (int i = 0; i < panelSize; i++) {
                drawText(graphics, pages[0][b], 15, y2 + i * 12 + 11);
                b++;
            }

            // Scroll arrows and the bar appear only when panelTargetSize exceeds the number of visible
            // lines.
            if (panelSize < panelTargetSize) {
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
                // thumbHeight = (128/10)*43>>5 = 16, and with firstLine 6, thumbOffset =
                // (1376/10)*6>>5 = 25.
                int thumbRatio = (panelSize << 5) / panelTargetSize;
                int trackRatio = (y4 << 5) / panelTargetSize;
                int thumbHeight = thumbRatio * y4 >> 5;
                int thumbOffset = trackRatio * firstLine >> 5;
                // On the last page, truncation can leave the thumb short of the track end, so it
                // is snapped to the bottom: 25 becomes 27 in the example above.
                if (firstLine == pages[bannerPage].length - panelSize && thumbHeight + thumbOffset < y4) {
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
        int index = mapWindowCell;
        // This is a 9x9 minimap. Cell (x2, y2) reads map index mapWindowCell + x2 + y2*mapWidth, so
        // mapWindowCell + 8 + 8*mapWidth must be a valid index. Each cell is a 3x3 block starting at
        // (44, 162).
        for (int i = 0; i < cellCount; ++i) {
            int b = index + x2 + y2 * mapWidth;
            // Checks run in priority order: the current tile wins, then cellTypes -20, then
            // revealMarks -2 and -15, then cellTypes -3 and -30.
            if (b == currentTile) {
                cellColor = 16711680;
            } else if (cellTypes[b] == -20) {
                if (enemyTimers[cellTileIndex[b]] == 24) {
                    cellColor = 7209388;
                } else {
                    cellColor = 255;
                }
            } else if (revealMarks[b] == -2) {
                cellColor = 3355443;
            } else if (revealMarks[b] == -15) {
                if (doorKinds[cellTileIndex[b]] <= 2 || doorKinds[cellTileIndex[b]] > 4) {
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
                if (screenState != 8 && screenState != -2) {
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
                if (paintMode == 0) {
                    if (backgroundImage != null) {
                        directGraphics.drawImage(backgroundImage, 0, 0, 20, 0);
                    } else {

                        switch (screenState) {
                            case -4:
                            case -3:
                            case 3:
                                if (cacheState == 0) {
                                    switch (screenState) {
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
                                } else if (cacheState > 0) {
                                    // cacheState works as a cache flag: 0 draws straight to the
                                    // screen every frame, above 0 renders once into backBuffer and
                                    // drops to -1, and -1 only blits that buffer. Anything that
                                    // changes this screen must set it above 0 again, or the old
                                    // image stays.
                                    backGraphics.translate(0, -34);
                                    // Translating by -34 puts screen row 34 at buffer row 0,
                                    // matching the blit at y 34.
                                    switch (screenState) {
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
                                    cacheState = -1;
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

                        if (screenState != -2) {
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
                            posY = screenHeight - (hudSizes[softKeyLabel][1] + 1);
                            if (offsetY <= hudSizes[softKeyLabel][1]) {
                                posY += hudSizes[softKeyLabel][1] - offsetY;
                            }
                            directGraphics.drawPixels(hudSprites[softKeyLabel], true, 0, hudSizes[softKeyLabel][0], 1, posY, hudSizes[softKeyLabel][0], hudSizes[softKeyLabel][1], 0, 4444);
                        }
                    }
                } else if (paintMode >= 1) {

                    if (cacheState == 0) {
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

                    } else if (cacheState > 0) {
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
                        cacheState = -1;
                    } else {
                        graphics.drawImage(backBuffer, 0, 43, 20);
                    }

                    // The play area is tinted with overlayColor while damageFlash or cooldown is
                    // positive.
                    if (damageFlash > 0 || cooldown > 0) {
                        directGraphics.fillPolygon(tintPolygon[0], 0, tintPolygon[1], 0, 4, overlayColor);
                    }
                    graphics.drawImage(uiImages[7], 0, 0, 20);

                    if (controlMode == 1) {
                        // The bottom panel and the minimap or noise are skipped once bannerRise
                        // reaches 63, the panel's height.
                        if (bannerRise < 63) {
                            graphics.drawImage(uiImages[8], 0, screenHeight - 63, 20);
                            if (mapState == 1) {
                                drawCellGrid(graphics);
                            } else {
                                drawNoise(graphics);
                            }
                        }
                        drawHud(graphics);
                    } else {
                        graphics.drawImage(uiImages[19], 0, screenHeight - 63, 20);
                        drawHud(graphics);
                        directGraphics.drawPixels(spriteFrames[13 + turnDir], true, 0, cockpitRects[turnDir][0], cockpitRects[turnDir][2], cockpitRects[turnDir][3], cockpitRects[turnDir][0],
                                cockpitRects[turnDir][1], 0, 4444);
                    }

                    posY = screenHeight - hudSizes[3][1];
                    directGraphics.drawPixels(hudSprites[7], true, 0, hudSizes[3][0], 0, posY, hudSizes[3][0], hudSizes[3][1], 0, 4444);
                    directGraphics.drawPixels(hudSprites[7], true, 0, hudSizes[3][0], screenWidth - hudSizes[3][0], posY, hudSizes[3][0], hudSizes[3][1], 0, 4444);

                    // These are drawn after the HUD so the banner, panel and messages stay on top.
                    if (bannerStage > 0) {
                        drawBanner(graphics);
                    }

                    if (gamePaused) {
                        drawPanel(graphics);
                    }

                    // A value of -1 means no hint is shown.
                    if (hintDeadline != -1L) {
                        drawGlyphRun(graphics, directGraphics, hintGlyphs[1], 60, 73, 0, 0, 11);
                    }

                    if (currentScreen == 2) {
                        directGraphics.fillPolygon(tintPolygon[0], 0, tintPolygon[1], 0, 4, overlayColor);
                        // Both messages are centred using the length of resultTexts[1].
                        drawGlyphRun(graphics, directGraphics, levelResult == 1 ? resultTexts[1] : resultTexts[6], (screenWidth - resultTexts[1].length * 6 >> 1) - 4, 73, 0, 0, 11);
                    }
                }

                // The top bar moves up once offsetY passes 54 (60 puts it at y -6). The bottom bar
                // stays at 161 until offsetY passes 41, then sits at screenHeight - (88 -
                // offsetY).
                if (paintMode != 0 && pendingState != -1 && pendingState != -11 && pendingState != -10) {
                    if (levelResult == 0) {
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

	// Opens the text banner on page bannerPage: an empty page of the same shape is typed into pages[0].
	private void openBanner() {
		synchronized (this) {
			byte[][] src = pages[bannerPage];
			byte[][] typed = new byte[src.length][];
			for (int r = 0; r < src.length; r++) {
				typed[r] = new byte[src[r].length];
				for (int c = 0; c < typed[r].length; c++)
					typed[r][c] = -1;
			}
			pages[0] = typed;
			typeRow = 0;
			typeColumn = 0;
			firstLine = 0;
			panelTargetSize = (byte)src.length;
			panelSize = (byte)Math.min(4, src.length);
			bannerStage = 2;
		}
	}

	// Moves one element a step in one of the four diagonal directions of lookOffsets (world y points up).
	private void stepElement(int direction, int element, int speed) {
		positions[0][element] += (lookOffsets[direction][0] > 0) ? speed : -speed;
		positions[1][element] += (lookOffsets[direction][1] > 0) ? -speed : speed;
	}

	// Stops the play-only timers that paint reads.
	private void clearTimers() {
		cooldown = 0;
		hintDeadline = -1;
	}

	// The game thread: start-up, then one pass every 100 ms that carries out a pending state or plays a frame.
	public void run() {
		try {
			if (!startUp())
				return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		while (true) {
			long t0 = System.currentTimeMillis();
			try {
				if (this.pendingState != -1) {
					if (!transition())
						break;
				} else if (this.currentScreen == 1) {
					playFrame(t0);
				}
				frame(t0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		midlet.notifyDestroyed();
	}

	private void frame(long t0) {
		repaint();
		serviceRepaints();
		long wait = 100 - (System.currentTimeMillis() - t0);
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
	}

	// Splash with the loading bar, the backdrop, then the main menu with the doors opening.
	private boolean startUp() throws InterruptedException {
		repaint();
		serviceRepaints();
		this.frameDelay = 1;
		repaint();
		serviceRepaints();
		loadAssets();
		repaint();
		serviceRepaints();
		if (this.screenState != -2)
			return false;
		this.backgroundImage = null;
		this.frameDelay = 1000;
		repaint();
		serviceRepaints();
		Thread.sleep(1000);
		this.screenState = -1;
		this.softKeyLabel = 0;
		this.cacheState = 0;
		releaseBackdrop();
		openDoors();
		this.frameDelay = 0;
		this.pendingState = -1;
		return true;
	}

	private void closeDoors() {
		while (this.offsetY > 0) {
			long t0 = System.currentTimeMillis();
			this.offsetY = Math.max(0, this.offsetY - 8);
			frame(t0);
		}
	}

	private void openDoors() {
		while (this.offsetY < 88) {
			long t0 = System.currentTimeMillis();
			this.offsetY = Math.min(88, this.offsetY + 8);
			frame(t0);
		}
	}

	private void finish(int state) {
		this.brakeLevel = 0;
		if (this.pendingState == state)
			this.pendingState = -1;
	}

	// Only the loading bar is drawn while frameDelay is 1, so released data is never painted.
	private void showBar() {
		this.frameDelay = 1;
		repaint();
		serviceRepaints();
	}

	private void startLevel() {
		this.levelResult = 0;
		this.hintDeadline = 0;
		this.loadProgress[1] = 0;
		showBar();
		handleState(0);
		// The weapon in hand is set up as the weapon switch sets it up.
		if (this.controlMode == 1) {
			this.weaponAction = 3;
			this.heldWeapon--;
			changeWeapon(true);
		}
		repaint();
		serviceRepaints();
		this.frameDelay = 0;
		this.cacheState = 0;
	}

	private void backToMenu() {
		this.loadProgress[1] = 0;
		showBar();
		loadMenuAssets();
		repaint();
		serviceRepaints();
		this.frameDelay = 0;
		this.paintMode = 0;
		this.currentScreen = 0;
		this.screenState = -1;
		this.softKeyLabel = 0;
		this.cacheState = 0;
	}

	private void levelEnded() {
		closeDoors();
		handleState(1);
	}

	// Carries out pendingState; false only when the game exits.
	private boolean transition() {
		int state = this.pendingState;
		switch (state) {
		case -5:
			levelEnded();
			break;
		case -6:
			if (this.currentScreen == 2) {
				levelEnded();
			} else if (this.currentScreen == 0) {
				this.cacheState = 0;
				finish(-6);
			} else {
				closeDoors();
				if (this.dialogGlyphs == null)
					initDialogText();
				this.paintMode = 0;
				this.currentScreen = 0;
				this.screenState = -4;
				this.softKeyLabel = 0;
				this.cacheState = 0;
				this.highlightIndex = 0;
				openDoors();
				finish(-6);
			}
			break;
		case -7:
			closeDoors();
			initTables();
			if (this.highlightIndex == 0 && loadRms()) {
				this.currentLevel--;
			} else {
				this.currentLevel = -1;
				this.playerHealth = 100;
				this.heldWeapon = 0;
				this.totalTime = 0;
				this.totalScore = 0;
				this.totalKills = 0;
				this.totalItems = 0;
			}
			startLevel();
			openDoors();
			rebaseClock(System.currentTimeMillis());
			finish(-7);
			break;
		case -8:
			closeDoors();
			this.screenState = -1;
			this.softKeyLabel = 0;
			this.cacheState = 0;
			openDoors();
			finish(-8);
			break;
		case -9:
			closeDoors();
			if (this.pendingLevel != 11) {
				this.currentLevel = this.pendingLevel;
				this.pendingLevel = 11;
			}
			startLevel();
			openDoors();
			rebaseClock(System.currentTimeMillis());
			finish(-9);
			break;
		case -10:
			this.hintVisible = true;
			while (this.fadeLevel < 15) {
				long t0 = System.currentTimeMillis();
				this.fadeLevel += this.fadeDirection;
				frame(t0);
			}
			if (!loadRms())
				this.playerHealth = 100;
			this.currentLevel--;
			startLevel();
			this.offsetY = 88;
			this.fadeDirection = -1;
			while (this.fadeLevel > 0) {
				long t0 = System.currentTimeMillis();
				this.fadeLevel += this.fadeDirection;
				frame(t0);
			}
			this.hintVisible = false;
			rebaseClock(System.currentTimeMillis());
			finish(-10);
			break;
		case -11:
			closeDoors();
			if (this.highlightIndex == 0) {
				this.paintMode = 1;
				this.currentScreen = 1;
				this.cacheState = 0;
				this.offsetY = 88;
				this.strafeKey = 0;
				this.moveKey = 0;
				this.turnKey = 0;
				this.moveStep = 0;
				this.turnStep = 0;
				rebaseClock(System.currentTimeMillis());
			} else {
				clearEnemyData();
				reset();
				updateGameState(-1);
				disposeTileLists();
				this.gamePaused = false;
				this.panelState = 0;
				backToMenu();
				openDoors();
			}
			finish(-11);
			break;
		case -13:
			closeDoors();
			return false;
		case -14:
			closeDoors();
			showBar();
			handleState(0);
			disposeTileLists();
			backToMenu();
			openDoors();
			finish(-14);
			break;
		case -16:
			closeDoors();
			this.screenState = this.highlightIndex;
			this.softKeyLabel = 1;
			this.cacheState = 0;
			openDoors();
			finish(-16);
			break;
		default:
			finish(state);
			break;
		}
		return true;
	}

	private void playFrame(long now) {
		if (this.gamePaused) {
			// The pause panel opens and closes 8 rows a frame; the world stays frozen.
			if (this.panelState == 1) {
				this.panelSize = (byte)Math.min(this.panelSize + 8, this.panelTargetSize);
				if (this.panelSize >= this.panelTargetSize)
					this.panelState = 2;
			} else if (this.panelState == -1) {
				this.panelSize -= 8;
				if (this.panelSize <= 2) {
					this.gamePaused = false;
					this.panelState = 0;
					this.cacheState = 0;
					restoreClock(now);
				}
			}
			return;
		}
		clockStep(now);
		if (this.currentScreen != 1)
			return;
		if (this.controlMode == 1) {
			if (this.bannerStage > 0) {
				bannerStep();
			} else {
				boolean walls = updatePlay();
				if (this.currentScreen != 1)
					return;
				if (this.tileDirty == 0) {
					this.tileDirty = 1;
					if (this.cellTypes[this.currentTile] == -30) {
						int t = this.cellTileIndex[this.currentTile];
						if (this.terminals[t][2] == 0) {
							this.bannerPage = this.terminals[t][4];
							openBanner();
						}
					}
				}
				updateUnits();
				if (walls) {
					allocTileBuffers();
					castColumns();
					drawAll();
				}
				this.hasTarget = false;
				for (int i = 0; i < this.visibleElements.length; i++)
					this.visibleElements[i] = -1;
				updateObjects();
				for (int i = 0; i < this.drawList.length; i++)
					this.drawList[i] = -1;
				updateProjectiles();
				if (this.currentScreen != 1)
					return;
				upkeep();
			}
		} else {
			this.turnDir = (byte)(this.turnKey + 1);
			this.posX -= ((this.turnDir < 2) ? this.moveStep : -this.moveStep) >> 3;
			this.posY -= ((this.moveKey < 1) ? this.turnStep : -this.turnStep) >> 2;
			this.posX = (this.posX % 880 + 880) % 880;
			this.posY = (this.posY % 510 + 510) % 510;
			collectVisible();
			if (this.currentScreen != 1)
				return;
			updateParticles(this.flightParticles);
		}
		if (this.damageFlash > 0)
			this.damageFlash -= 20;
		if (this.cooldown > 0)
			this.cooldown--;
		if (this.hintDeadline > 0 && now > this.hintDeadline)
			this.hintDeadline = -1;
	}

	// The text banner rises, types its page, waits for the keys, then sinks.
	private void bannerStep() {
		switch (this.bannerStage) {
		case 2:
			this.bannerRise = (byte)Math.min(63, this.bannerRise + 9);
			if (this.bannerRise == 63)
				this.bannerStage = 4;
			break;
		case 4:
			synchronized (this) {
				if (this.bannerStage == 4)
					typeGlyphs(4);
			}
			break;
		case 3:
			this.bannerRise = (byte)Math.max(0, this.bannerRise - 9);
			if (this.bannerRise == 0)
				this.bannerStage = 0;
			break;
		}
	}

	private void typeGlyphs(int count) {
		byte[][] src = this.pages[this.bannerPage];
		for (int n = 0; n < count && this.typeRow < src.length; ) {
			if (this.typeColumn < src[this.typeRow].length) {
				this.pages[0][this.typeRow][this.typeColumn] = src[this.typeRow][this.typeColumn];
				this.typeColumn++;
				n++;
			} else {
				this.typeRow++;
				this.typeColumn = 0;
			}
		}
		if (this.typeRow < src.length) {
			this.firstLine = (byte)Math.max(0, this.typeRow - this.panelSize + 1);
		} else {
			this.typeRow = 0;
			this.typeColumn = 0;
			this.firstLine = (byte)(this.panelSize < 4 ? 0 : src.length - 4);
			this.bannerStage = 1;
		}
	}

	// Element 17's animation, the destroyed terminals' stages and the targets left in levels 5 and 7.
	private void upkeep() {
		if (this.exitIndex >= 0)
			this.exitIndex = (byte)((this.exitIndex + 1) % 8);
		for (int t = 0; t < this.terminalCount; t++) {
			if (this.terminals[t][2] == 1 || this.terminals[t][2] == 2)
				this.terminals[t][2]++;
		}
		if (this.targetsLeft > 0) {
			int left = 0;
			if (this.currentLevel == 5) {
				for (int i = 0; i < this.elementCount; i++) {
					if (this.elementTypes[i] == 13 && this.bounds[i][2] != 1)
						left++;
				}
				this.targetsLeft = (byte)left;
			} else if (this.currentLevel == 7) {
				for (int t = 0; t < this.terminalCount; t++) {
					if (this.terminals[t][2] == 0)
						left++;
				}
				this.targetsLeft = (byte)left;
			}
		}
	}

	// Level clock: a countdown to clockBase (flight levels, and clockMode 1) or a count-up from it.
	private void clockStep(long now) {
		if (this.controlMode == 0 || this.clockMode == 1) {
			this.elapsedMillis = (int)Math.max(0, this.clockBase - now);
			if (this.elapsedMillis == 0)
				handleState(this.controlMode == 0 ? 2 : 3);
		} else if (this.clockMode == 0) {
			this.elapsedMillis = (int)(now - this.clockBase);
		}
	}

	private void rebaseClock(long now) {
		if (this.controlMode == 0 || this.clockMode == 1)
			this.clockBase = now + this.elapsedMillis;
		else if (this.clockMode == 0)
			this.clockBase = now - this.elapsedMillis;
	}

	// Undoes what the pause key did to the clock.
	private void restoreClock(long now) {
		if (this.controlMode == 0 || this.clockMode == 1)
			this.timeLimit = -this.timeLimit;
		else if (this.clockMode == -1 && this.currentLevel != 3 && this.currentLevel != 5)
			this.clockMode = 0;
		rebaseClock(now);
	}
}

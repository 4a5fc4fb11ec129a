import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable
{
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
	private short posX;
	private short posY;
	private short heading;
	private long startTime;
	private long lastFrameTime;
	private int elapsedTime;
	private byte lapCount;
	private byte raceRank;
	public DirectGraphics directGraphics;
	private byte bottomBarHeight;
	private short fuelLevel;
	public int cameraX;
	public int cameraY;
	public short cameraAngle;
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
	public short[][] activeEffects;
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
	private int[][] cellStates;
	private byte[][] menuLabels;
	private int indexHelpMenu;
	private int indexSaveResume = -1;
	private short countdown;
	private long countdownStart;
	private int raceTime;
	private byte nextState;
	private byte motionState;
	private byte previousState = -1;
	private byte stateStep;
	private boolean isGameOver;
	private byte soundIndex = 0;
	private byte soundVolume = 11;
	private int messageTimer;
	private int messageIndex;
	private byte messageType;
	private int gameStatus;
	private byte[] recordData;
	private byte[][] recordTable;
	private int loadStep;
	private int lapTime;
	private int bestLapTime;
	private int totalTime;
	private int checkpointTime;
	private int checkpointIndex;
	private boolean isRacing;
	private Image[] uiImages;
	private short[][] hudFrames;
	private byte[][] markerPositions;
	private short[][] gearTable;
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
	private int time = -1;
	private byte[] progLicense;
	private byte progpwType;
	private short progPW;
	private short progHS;
	private byte[][][] frameSizes;
	private byte animFrame;
	private byte animDelay;
	private Image[][] carImages;
	private short[][] backdropSprites;
	private byte[][][] respawnTicker;
	private short[][] hudSprites;
	private byte[][] hudSizes;
	private byte[][] gearRanges;
	private short[][] sidebarRects;
	private byte cameraMode;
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
	private byte difficulty;
	private Random random;
	private byte turnDirection;
	private short[][] pathData;
	private byte pathIndex;
	private byte[][] signTable;
	private byte[] signTypes;
	private byte[][] signFrames;
	private Thread gameThread;
	private short actionPoints;
	private int[][] projectionTable;
	private short[][] skylineData;
	private short[][] bonusData;
	private byte cursorX;
	private byte cursorY;
	private short[] loadProgress;
	private boolean hasData;
	private byte indexLabelActive;
	private byte labelOffset;
	private byte dotSize;
	private byte[][] colorTable;
	private byte[][] progCheck;
	public int[] tanTable;
	public short[] sinTable;
	public int[] stepTable;
	public short[] sineRaw;
	public short[] atanTable;
	public byte[][] rowTable;
	public short[] nearScaleTable;
	public short[] cotangentTable;

	public GameCanvas() {
		screenWidth = 176;
		viewHeight = 128;
		screenHeight = 208;

		// 360448 is 176 * 2048, so on this 176-pixel screen angleScale is 2048.
		angleScale = 360448 / screenWidth;

		InitTrig();
		offsetY = 0;
		gameStatus = 1;
		hasData = false;
		indexLabelActive = 0;

		try {
			random = new Random();

			respawnTicker = new byte[4][][];
			respawnTicker[0] = new byte[][] { { 18, 12, 13, 23 },
				{ 13, 17, 17, 21 }, { 11, 9, 3, 9 },
				{ 32, 33, 31 } };
			respawnTicker[1] = new byte[][] { { 6, 13, 10, 4 },
				{ 5, 11, 11, 11 }, { 0, 0 },
				{ 25, 24, 29 } };
			respawnTicker[2] = new byte[][] { { 12, 1, 11, 13 },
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
			gearRanges = new byte[4][2];
			sidebarRects = new short[3][4];
			gearTable = new short[][] { { 102, 101, 95, 108 },
				{ 164, 162, 162, 162 },
				{ 102, 100, 92, 98 },
				{ 196, 193, 196, 196 } };
			spriteFrames = new short[18][];
			carImages = new Image[3][];

			sidebarRects[0][0] = 142; sidebarRects[0][1] = 59; sidebarRects[0][3] = 148;
			sidebarRects[1][0] = 119; sidebarRects[1][1] = 55; sidebarRects[1][3] = 152;
			sidebarRects[2][0] = 98; sidebarRects[2][1] = 59; sidebarRects[2][3] = 148;

			hudSizes[0][0] = 33; hudSizes[0][1] = 7;
			hudSizes[1][0] = 37; hudSizes[1][1] = 9;
			hudSizes[2][0] = 44; hudSizes[2][1] = 7;
			hudSizes[3][0] = 9; hudSizes[3][1] = 7;

			gearRanges[0][0] = 33; gearRanges[0][1] = 9;
			gearRanges[1][0] = 38; gearRanges[1][1] = 12;
			gearRanges[2][0] = 55; gearRanges[2][1] = 7;
			gearRanges[3][0] = 42; gearRanges[3][1] = 9;

			markerPositions = new byte[4][2];
			markerPositions[0][0] = 33; markerPositions[0][1] = 12;
			markerPositions[1][0] = 35; markerPositions[1][1] = 17;
			markerPositions[2][0] = 45; markerPositions[2][1] = 17;
			markerPositions[3][0] = 18; markerPositions[3][1] = 17;

			cameraMode = 0;
			// 47 is both the height of uiImages[3] and the row count of spriteFrames[3] (176 * 47
			// = 8272).
			bottomBarHeight = 48 - 1;
			actionPoints = 30000;

			frameSizes = new byte[4][][];

			frameSizes[0] = new byte[3][2];
			frameSizes[0][0][0] = 48 - 1; frameSizes[0][0][1] = 55 - 1;
			frameSizes[0][1][0] = 15 - 1; frameSizes[0][1][1] = 5 - 1;
			frameSizes[0][2][0] = 15 - 1; frameSizes[0][2][1] = 6 - 1;

			frameSizes[1] = new byte[3][2];
			frameSizes[1][0][0] = 44 - 1; frameSizes[1][0][1] = 44 - 1;
			frameSizes[1][1][0] = 21 - 1; frameSizes[1][1][1] = 8 - 1;
			frameSizes[1][2][0] = 32 - 1; frameSizes[1][2][1] = 10 - 1;

			frameSizes[2] = new byte[3][2];
			frameSizes[2][0][0] = 47 - 1; frameSizes[2][0][1] = 47 - 1;
			frameSizes[2][1][0] = 20 - 1; frameSizes[2][1][1] = 13 - 1;
			frameSizes[2][2][0] = 27 - 1; frameSizes[2][2][1] = 19 - 1;

			frameSizes[3] = new byte[2][2];
			frameSizes[3][0][0] = 47 - 1; frameSizes[3][0][1] = 51 - 1;
			frameSizes[3][1][0] = 43 - 1; frameSizes[3][1][1] = 55 - 1;
			isGameOver = false;
			bonusData = new short[1][];
			cheatBuffer = new byte[5];
			cheatBuffer[0] = 42; cheatBuffer[1] = 35; cheatBuffer[2] = 0; cheatBuffer[3] = 0;
			cheatBuffer[4] = 42;
			cheatIndex = 0;
			cellStates = new int[2][4];
			cellStates[0][1] = screenWidth;
			cellStates[0][2] = screenWidth;
			cellStates[1][2] = screenHeight;
			cellStates[1][3] = screenHeight;

			spriteFrames[7] = new short[2560];
			spriteFrames[11] = new short[2560];
			readShortFrames(openResource("/p.s"), 0, spriteFrames, null, 7, false, true);

			// pixels whose top nibble is fully set are marked with -1 in the second copy
			for (int iq = 0; iq < spriteFrames[7].length; iq++) {
				if ((spriteFrames[7][iq] & 0xf000) == 0xf000) {
					spriteFrames[11][iq] = -1;
				}
			}

			progCheck = new byte[2][];

			progCheck[0] = new byte[]{6, 6, 5, 5, 7, 6, 8, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 6, 5, 8, 6, 6, 8, 9, 6, 7, 5, 5, 7, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 2, 3};

			progCheck[1] = new byte[progCheck[0].length];

			// second row holds the running offsets of the widths in the first row
			for (int repPos2 = 1, repPos1 = 0; repPos2 < progCheck[1].length; repPos2++, repPos1++) {
				progCheck[1][repPos2] = (byte) (progCheck[1][repPos1] + progCheck[0][repPos1]);
			}

			fontSprites = new short[1][2043];

			readShortFrames(openResource("/tk.s"), 0x2B54, fontSprites, null, 0, false, true);

			short[][] imagesFileData = new short[1][0];

			readShortFrames(openResource("/l.s"), 0, imagesFileData, null, 0, true, true);

			backgroundImage = Image.createImage(screenWidth, screenHeight);

			DirectUtils.getDirectGraphics(backgroundImage.getGraphics()).drawPixels(imagesFileData[0], false, 0, screenWidth, 0, 0, screenWidth, screenHeight, 0, 444);

			imagesFileData = (short[][]) null;

			indexHelpMenu = 0;
			indexSaveResume = 0;

			motionState = 8;
			// compareTo gives 0 only for the exact string MIDP-1.0; every other profile gets 4.
			if (System.getProperty("microedition.profiles").compareTo("MIDP-1.0") == 0) {
				dotSize = 5;
			} else {
				dotSize = 4;
			}

			System.gc();

			time = 1000;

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
		// sidebarRects width * height products.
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
		copyShortsStrided(imagesFileData[0], spriteFrames[13], 0, sidebarRects[0][0], -1, sidebarRects[0][0], sidebarRects[0][0]);
		imagesFileData[0] = null;

		loadProgress[1] = 40;

		readShortFrames(input, 0, imagesFileData, imagesFileData[1], 0, true, false);
		copyShortsStrided(imagesFileData[0], spriteFrames[14], 0, sidebarRects[1][0], -1, sidebarRects[1][0], sidebarRects[1][0]);
		imagesFileData[0] = null;

		readShortFrames(input, 0, imagesFileData, imagesFileData[1], 0, true, false);
		copyShortsStrided(imagesFileData[0], spriteFrames[15], 0, sidebarRects[2][0], -1, sidebarRects[2][0], sidebarRects[2][0]);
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

			readShortFrames(input2, 0, bonusData, imagesFileData[1], 0, true, false);
			loadProgress[1] = 70;

			// (176 - 12) >> 1 = 82, centring a 12-pixel item.
			cursorX = (byte) (screenWidth - 12 >> 1);
			cursorY = 88;

			imagesFileData = (short[][]) null;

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

			// Sizes are markerPositions width * height: 396 = 33 * 12, 595 = 35 * 17, 765 = 45 *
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

			imagesFileData = (short[][]) null;

			// Released only after all four hudFrames copies have read from it.
			spriteFrames[8] = null;

			loadTrackData();

			backBuffer = Image.createImage(176, 129);
			backGraphics = backBuffer.getGraphics();
			backDirect = DirectUtils.getDirectGraphics(backGraphics);

			activeEffects = new short[120][];
			drawList = new short[120];
			loadProgress[1] = 100;  
			loadMenuAssets();
			loadTextTable();
			// Reached only when every step above succeeds; after an exception, motionState keeps
			// its earlier value.
			motionState = -2;

		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("init Game");
		}
	}

	public void InitTrig() {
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
		int filler = 0;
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

	private void loadTrackData() {
		backdropSprites = new short[1][];
		readShortFrames(openResource("/t.s"), 0, backdropSprites, null, 0,
				true, true);
	}

	private void releaseTrackData() {
		backdropSprites = (short[][]) null;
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

}
